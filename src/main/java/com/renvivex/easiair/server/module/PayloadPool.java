/*
 * Process-wide holder of one PayloadDataPool that keeps up to 60 idle frames; each static method
 * delegates to it.
 */
package com.renvivex.easiair.server.module;

import com.renvivex.easiair.server.device.Frame;

/**
 * 数据池
 *
 */
public class PayloadPool {

    private static PayloadDataPool pool;

    static {
        pool = new PayloadDataPool(60);
    }

    /**
     * 获取池子中的对象
     *
     */
    public static Frame obtain() {
        return pool.obtain();
    }

    /**
     * 回收到池子中
     *
     * @param data
     */
    public static void recycle(Frame data) {
        pool.recycle(data);
    }

    /**
     * 清空现有数据
     */
    public static void clear() {
        pool.clear();
    }
}
