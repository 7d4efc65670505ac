package com.renvivex.easiair.server.module;

import com.renvivex.easiair.server.device.Frame;

/**
 * One static pool is shared by all callers. obtain takes a Frame from it, and recycle hands one
 * back for reuse.
 */
public class VideoFramePool {

    private static PayloadDataPool pool = new PayloadDataPool(20);

    public static Frame obtain() {
        return pool.obtain();
    }

    public static void recycle(Frame frame) {
        pool.recycle(frame);
    }

    public static void clear(){
        pool.clear();
    }

}
