/*
 * Decouples event producers from the consumer: offer puts events on an unbounded blocking queue,
 * and one background thread takes them in arrival order and passes each to the RecordConsumer.
 * dispatch skips the queue and calls the consumer on the caller's thread. The worker starts in the
 * constructor; after shutdown the fields are null, so offer and dispatch must not be called again.
 */
package com.renvivex.analytics.core;

import com.renvivex.analytics.core.event.Event;
import com.renvivex.util.LogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 消息队列
 */
public class EventQueue {

    private LinkedBlockingQueue queue;
    private RecordConsumer consumer;
    private Worker worker;
    private ExecutorService executor;
    private Future workerFuture;

    /**
     * 构造属性
     *
     * @param consumer 消息处理
     */
    public EventQueue(RecordConsumer consumer) {
        // With no capacity given, the bound is Integer.MAX_VALUE, so offer fails only once that
        // many events are waiting.
        queue = new LinkedBlockingQueue();
        this.consumer = consumer;
        worker = new Worker(queue, consumer);
        executor = Executors.newSingleThreadExecutor();
        // Submitting here starts the worker at once, so events offered right after construction
        // are consumed.
        workerFuture = executor.submit(worker);
    }

    public void shutdown() {
        if (workerFuture != null) {
            // Cancelling with interruption wakes the worker blocked in take, which makes run leave
            // its loop.
            workerFuture.cancel(true);
            workerFuture = null;
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        worker = null;
        if (queue != null) {
            queue.clear();
            queue = null;
        }
        consumer = null;
    }

    public void offer(Object event) {
        // offer never blocks; a refused event is only logged and then dropped.
        if (!queue.offer(event)) {
            LogUtils.logError("record error");
        }
    }

    /**
     * Unlike offer, the consumer handles the event before this method returns.
     */
    public void dispatch(Event event) {
        consumer.consume(event);
    }

    class Worker implements Runnable {

        private BlockingQueue queue;
        private RecordConsumer consumer;

        Worker(BlockingQueue queue, RecordConsumer consumer) {
            this.queue = queue;
            this.consumer = consumer;
        }

        @Override
        public void run() {
            while (true) {
                boolean interrupted = false;
                // 阻塞式获取消息
                try {
                    consume(queue.take());
                } catch (InterruptedException e) {
                    LogUtils.logError("CustomerRunnable take", e);
                    // Restoring the interrupt flag before leaving the loop keeps the executor's
                    // thread in an interrupted state.
                    interrupted = true;
                    Thread.currentThread().interrupt();
                }
                if (interrupted) {
                    break;
                }
            }
        }

        private void consume(Object event) {
            consumer.consume(event);
        }
    }
}
