/*
 * Pool of reusable Frame objects built on SimplePool, with every method synchronized on the
 * instance. obtain never returns null: when the pool is empty it releases a new Frame and takes it
 * back out. So count only limits how many recycled frames are kept idle.
 */
package com.renvivex.easiair.server.module;

import android.support.v4.util.Pools;

import com.renvivex.easiair.server.device.Frame;
import com.renvivex.log.Logger;

/**
 * 数据池
 *
 */
public class PayloadDataPool {

    private static final String POOL_TAG = "BasePayLoadDataPool";

    private Pools.SimplePool<Frame> pool;

    public PayloadDataPool(int count){
        pool = new Pools.SimplePool<Frame>(count);
    }

    /**
     * 获取池子中的对象
     *
     * @return
     */
    public synchronized Frame obtain() {
        Frame frame = pool.acquire();
        while (frame == null) {
            pool.release(new Frame());
            frame = pool.acquire();
            if (frame == null) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Logger.f(POOL_TAG, "obtain", e);
                }
                Logger.f(POOL_TAG, "obtain is null");
            }
        }
        return frame;
    }

    /**
     * 回收到池子中
     *
     * @param data
     */
    public synchronized void recycle(Frame data) {
        pool.release(data);
    }

    /**
     * 清空现有数据
     */
    public synchronized void clear() {
        // Drains the pool by acquiring until it is empty; the frames taken out are dropped, not
        // reused.
        Frame payload = pool.acquire();
        while (payload != null) {
            payload = pool.acquire();
        }
    }
}
