/*
 * Thread built by PriorityThreadFactory. run calls Process.setThreadPriority on itself before the
 * pool's runnable starts, so the value applies to every task this thread later executes.
 */
package com.renvivex.core.concurrent;

import android.os.Process;

/**
 * 线程优先级在执行线程里设置
 */
class PriorityThread extends Thread {
    final PriorityThreadFactory factory;

    PriorityThread(PriorityThreadFactory pool, Runnable r, String name) {
        super(r, name);
        factory = pool;
    }

    /**
     * core 优先级略高，helper 默认，其它使用工厂指定的优先级
     */
    @Override
    public void run() {
        if ("CorePoolExecutor".equals(factory.namePrefix)) {
            // On Android a lower value means a higher priority, so -1 is just above the default of
            // 0.
            Process.setThreadPriority(-1);
        } else if ("HelperPoolExecutor".equals(factory.namePrefix)) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        } else {
            Process.setThreadPriority(factory.priority);
        }
        super.run();
    }
}
