// Stand-in for libcommon's EglTask (obfuscated as com.serenegiant.d.f): a request loop on its own thread with an EGL context current.
package com.serenegiant.d;

import com.serenegiant.d.b.b;
import com.serenegiant.d.b.b_2;

import java.util.concurrent.LinkedBlockingDeque;

public abstract class f implements Runnable {

    private static final int REQUEST_QUIT = -9;
    private static final int REQUEST_RUN = -8;

    private final LinkedBlockingDeque<Object[]> queue = new LinkedBlockingDeque<>();
    private final b_2 sharedContext;
    private b egl;
    private volatile boolean running = true;

    public f(b_2 sharedContext, int flags) {
        this.sharedContext = sharedContext;
    }

    /** onStart, on the task's thread with the context current. */
    protected abstract void c();

    /** onStop, on the task's thread. */
    protected abstract void d();

    /** onError: returning true ends the task. */
    protected abstract boolean a(Exception e);

    /** processRequest for requests offered with b(int, Object). */
    protected abstract Object a(int what, int arg1, int arg2, Object obj);

    @Override
    public void run() {
        egl = new b(sharedContext);
        boolean stop = false;
        try {
            c();
        } catch (Exception e) {
            stop = a(e);
        }
        while (running && !stop) {
            Object[] request;
            try {
                request = queue.take();
            } catch (InterruptedException e) {
                break;
            }
            int what = (Integer) request[0];
            if (what == REQUEST_QUIT) {
                break;
            }
            try {
                if (what == REQUEST_RUN) {
                    ((Runnable) request[1]).run();
                } else {
                    a(what, 0, 0, request[1]);
                }
            } catch (Exception e) {
                stop = a(e);
            }
        }
        running = false;
        if (!stop) {
            d();
        }
        egl.c();
    }

    /** queueEvent */
    public void a(Runnable task) {
        if (running) {
            queue.offer(new Object[]{REQUEST_RUN, task});
        }
    }

    /** offer */
    public void b(int what, Object obj) {
        if (running) {
            queue.offer(new Object[]{what, obj});
        }
    }

    /** removeRequest */
    public void e(int what) {
        for (Object[] request : queue) {
            if ((Integer) request[0] == what) {
                queue.remove(request);
            }
        }
    }

    /** makeCurrent */
    protected void p() {
        egl.makeDefault();
    }

    /** getEgl */
    protected b l() {
        return egl;
    }

    /** release: ends the loop; onStop runs on the task's thread. */
    public void h() {
        queue.clear();
        queue.offerFirst(new Object[]{REQUEST_QUIT, null});
    }
}
