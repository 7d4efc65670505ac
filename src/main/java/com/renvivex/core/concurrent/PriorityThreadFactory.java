/*
 * Thread factory for the bus executors. Each thread is a PriorityThread named
 * "PriorityThreadFactory-<prefix>-<n>", with n counting from 0 in each factory, and the stored
 * prefix and priority decide that thread's priority.
 */
package com.renvivex.core.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory {

    private final AtomicInteger threadCount = new AtomicInteger();
    /**
     * Used for prefixes other than the two pool names.
     */
    public static final int DEFAULT_PRIORITY = 3;
    final String namePrefix;
    final int priority;

    public PriorityThreadFactory(String name) {
        namePrefix = name;
        priority = DEFAULT_PRIORITY;
    }

    public PriorityThreadFactory(String name, int priority) {
        namePrefix = name;
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new PriorityThread(this, r, "PriorityThreadFactory-" + namePrefix + "-"
                + threadCount.getAndIncrement());
    }
}
