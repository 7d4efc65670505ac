package com.renvivex.analytics.core;

/**
 * 消息消费者
 */
public interface RecordConsumer {

    /**
     * 处理消息
     *
     * @param event 消息内容
     */
    void consume(Object event);
}
