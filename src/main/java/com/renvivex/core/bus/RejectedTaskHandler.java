/*
 * Rejection policy for the bus executors: a rejected FutureTask is cancelled with interruption
 * allowed, and any other rejected Runnable, such as a DispatchTask, is dropped silently.
 */
package com.renvivex.core.bus;

import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

class RejectedTaskHandler implements RejectedExecutionHandler {

    final EventBus bus;

    RejectedTaskHandler(EventBus bus) {
        this.bus = bus;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        if (r instanceof FutureTask) {
            ((FutureTask<?>) r).cancel(true);
        }
    }
}
