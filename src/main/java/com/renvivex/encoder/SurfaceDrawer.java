/*
 * Runs a GL draw loop. Frames from a camera or a virtual display land in a SurfaceTexture over an
 * external texture. Each pass copies that texture into every enabled SurfaceTarget, rotated by the
 * target's angle. A pass runs when a frame arrives, and a delayed MSG_DRAW on a separate
 * HandlerThread repeats it every 300 ms when no frames come. Each target maps in targetEncoders to
 * the object made from its Surface by l().a, and target changes are passed as Runnables to a(...).
 * c() builds the texture and the helper thread and reports onTaskStart; d() releases them and
 * reports onTaskStop.
 */
package com.renvivex.encoder;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import com.renvivex.camera.Broadcaster;
import com.renvivex.target.SurfaceTarget;
import com.serenegiant.d.f;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class SurfaceDrawer extends f {

    private static final String TAG = "com.renvivex.libscreencamera." + SurfaceDrawer.class.getSimpleName();
    private static final int MSG_DRAW = 0x123;
    private static final int MSG_NONE = -1;
    private static final int FRAME_DELAY_MS = 300;

    /**
     * Refreshed from the SurfaceTexture on each pass. It is copied into mvpMatrix before each
     * target's rotation is applied, so targets do not affect one another.
     */
    private final float[] textureMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private int width;
    private int height;
    private TextureRenderer renderer;
    /**
     * Set by scheduleDraw's task just before drawTask runs. drawTask clears it after reading.
     */
    private boolean frameAvailable;
    private HandlerThread drawThread;
    private Handler drawHandler;
    private SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            scheduleDraw();
        }
    };
    private StateCallback callback;

    /**
     * Targets are drawn in HashMap order. An enabled target gets onStart and is drawn; a disabled
     * one gets onEnd on every pass. Finally the next MSG_DRAW is posted 300 ms ahead.
     */
    private Runnable drawTask = new Runnable() {
        @Override
        public void run() {
            if (frameAvailable) {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(textureMatrix);
            }
            frameAvailable = false;
            for (SurfaceTarget surfaceTarget : targetEncoders.keySet()) {
                FrameCallback frameCallback = surfaceTarget.getCallback();
                if (surfaceTarget.isEnabled()) {
                    if (frameCallback != null) {
                        frameCallback.onStart();
                    }
                    drawTarget(surfaceTarget);
                } else if(frameCallback != null) {
                    frameCallback.onEnd();
                }
            }
            p();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glFlush();
            drawHandler.sendEmptyMessageDelayed(MSG_DRAW, FRAME_DELAY_MS);
        }
    };

    /**
     * Keyed by SurfaceTarget identity; attachTarget and removeTarget keep at most one entry per
     * target.
     */
    private HashMap<SurfaceTarget, com.serenegiant.d.b.c> targetEncoders;

    public SurfaceDrawer(com.serenegiant.d.b.b_2 sharedContext, int flags, int width, int height) {
        super(sharedContext, flags);
        initState(width, height);
    }

    public void setCallback(StateCallback callback) {
        this.callback = callback;
    }

    /**
     * Removing the pending MSG_DRAW restarts the 300 ms timer, so while frames keep arriving the
     * timed redraw does not fire in between.
     */
    public void scheduleDraw() {
        e(MSG_DRAW);
        drawHandler.removeMessages(MSG_DRAW);
        b(MSG_DRAW, new Runnable() {
            @Override
            public void run() {
                frameAvailable = true;
                drawTask.run();
            }
        });
    }

    public void addTarget(final SurfaceTarget surfaceTarget) {
        a(new Runnable() {
            @Override
            public void run() {
                attachTarget(surfaceTarget);
            }
        });
    }

    /**
     * Unlike addTarget, this ignores null and blocks the caller for up to one second until the
     * target is attached.
     */
    public void addTargetSafe(final SurfaceTarget surfaceTarget) {
        if (surfaceTarget != null) {
            runAndWait(new Runnable() {
                @Override
                public void run() {
                    attachTarget(surfaceTarget);
                }
            });
        }
    }

    /**
     * A target that is already attached, or whose surface is null or invalid, is skipped, so a
     * repeated add does nothing. A draw is scheduled at once so the new target gets a frame.
     */
    private void attachTarget(SurfaceTarget surfaceTarget) {
        if (targetEncoders != null && !targetEncoders.containsKey(surfaceTarget)) {
            Surface surface = surfaceTarget.getSurface();
            if (surface != null && surface.isValid()) {
                p();
                com.serenegiant.d.b.c encoder = l().a(surface);
                targetEncoders.put(surfaceTarget, encoder);
                scheduleDraw();
            }
        }
    }

    /**
     * The target's Surface is released along with its entry. A removed target needs a new surface
     * before it can be attached again, because attachTarget rejects invalid surfaces.
     */
    public void removeTarget(final SurfaceTarget surfaceTarget) {
        a(new Runnable() {
            @Override
            public void run() {
                if (targetEncoders != null && targetEncoders.size() != 0 && targetEncoders.containsKey(surfaceTarget)) {
                    targetEncoders.get(surfaceTarget).d();
                    surfaceTarget.getSurface().release();
                    targetEncoders.remove(surfaceTarget);
                }
            }
        });
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void releaseTargets() {
        a(new Runnable() {
            @Override
            public void run() {
                if (targetEncoders != null && targetEncoders.size() != 0) {
                    Iterator<SurfaceTarget> iterator = targetEncoders.keySet().iterator();
                    while (iterator.hasNext()) {
                        SurfaceTarget surfaceTarget = iterator.next();
                        targetEncoders.get(surfaceTarget).d();
                        surfaceTarget.getSurface().release();
                        iterator.remove();
                    }
                }
            }
        });
    }

    @Override
    protected void c() {
        Broadcaster.notifyListeners(TAG, "draw task on start");
        drawThread = new HandlerThread(TAG);
        drawThread.start();
        drawHandler = new Handler(drawThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DRAW) {
                    scheduleDraw();
                }
            }
        };
        renderer = new TextureRenderer(true);
        textureId = renderer.createTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setDefaultBufferSize(width, height);
        surfaceTexture.setOnFrameAvailableListener(frameListener);
        if (callback != null) {
            callback.onTaskStart();
        }

        p();
    }

    /**
     * Blocks the caller for up to one second while the drawer thread applies the new buffer size.
     */
    public void setSize(final int width, final int height) {
        runAndWait(new Runnable() {
            @Override
            public void run() {
                SurfaceDrawer.this.width = width;
                SurfaceDrawer.this.height = height;
                surfaceTexture.setDefaultBufferSize(SurfaceDrawer.this.width, SurfaceDrawer.this.height);
            }
        });
    }

    @Override
    protected boolean a(Exception e) {
        boolean needRel = true;
        int errCode = 8;
        if (e.getMessage() != null && e.getMessage().contains("createWindowSurface failed")) {
            needRel = false;
            errCode = 15;
        }
        if (callback != null) {
            callback.onDrawerError(errCode, "drawer task error: " + e);
        }
        if (needRel) {
            d();
        }
        return needRel;
    }

    @Override
    protected void d() {
        Broadcaster.notifyListeners(TAG, "draw task on stop");
        p();
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
        }
        releaseResources();
        if (callback != null) {
            callback.onTaskStop();
            callback = null;
        }
        GLES20.glFlush();
        drawHandler.removeMessages(MSG_DRAW);
        drawThread.quit();
    }

    @Override
    protected Object a(int what, int arg1, int arg2, Object obj) {
        if (what == MSG_DRAW) {
            Runnable task = (Runnable) obj;
            task.run();
        }
        return null;
    }

    private void initState(int width, int height) {
        targetEncoders = new HashMap<>();
        this.width = width;
        this.height = height;
    }

    private void releaseResources() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null, null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        frameListener = null;
        drawTask = null;
    }

    /**
     * Angles other than 0, 90, 180 and 270 draw nothing. The texture matrix is rotated about -z by
     * the angle, then shifted back into the unit texture square: for 90 by -1 on x, for 180 by -1
     * on both axes, for 270 by -1 on y, and not at all for 0.
     */
    private void drawTarget(SurfaceTarget surfaceTarget) {
        int rotation = surfaceTarget.getRotation();
        if (isValidRotation(rotation)) {
            com.serenegiant.d.b.c encoder = targetEncoders.get(surfaceTarget);
            encoder.a();
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            System.arraycopy(textureMatrix, 0, mvpMatrix, 0, textureMatrix.length);
            Matrix.rotateM(mvpMatrix, 0, rotation, 0f, 0f, -1f);
            applyRotation(rotation);
            renderer.draw(textureId, mvpMatrix, 0);
            encoder.b();
        }
    }

    private boolean isValidRotation(int rotation) {
        return rotation == 0 || 90 == rotation || 180 == rotation || 270 == rotation;
    }

    private void applyRotation(int rotation) {
        switch (rotation) {
            case 90:
                Matrix.translateM(mvpMatrix, 0, -1, 0, 0);
                break;
            case 180:
                Matrix.translateM(mvpMatrix, 0, -1, -1, 0);
                break;
            case 270:
                Matrix.translateM(mvpMatrix, 0, 0, -1, 0);
                break;
        }
    }

    // Queues the task on the drawer thread and waits up to one second for it to finish.
    private void runAndWait(final Runnable task) {
        // waiting starts true. It is checked under the lock, so a task that finishes before wait()
        // is not waited on.
        final Object lock = new Object();
        final AtomicBoolean waiting = new AtomicBoolean(true);
        a(new Runnable() {
            @Override
            public void run() {
                task.run();
                synchronized (lock) {
                    waiting.set(false);
                    lock.notifyAll();
                }
            }
        });
        // If the task takes longer than one second, the caller goes on while the task still runs.
        // An interrupt ends the wait and sets the thread's interrupt flag again.
        synchronized (lock) {
            try {
                if (waiting.get()) {
                    lock.wait(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void h() {
        e(MSG_NONE);
        e(MSG_DRAW);
        releaseTargets();
        a(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().interrupt();
                SurfaceDrawer.super.h();
            }
        });
    }

    /**
     * onTaskStart is called from c(), onTaskStop from d() and onDrawerError from a(Exception).
     */
    public interface StateCallback {
        void onTaskStart();
        void onTaskStop();
        void onDrawerError(int code, String reason);
    }

    /**
     * onStart is called before each draw of an enabled target, and onEnd on each pass while the
     * target is disabled.
     */
    public interface FrameCallback {
        void onStart();
        void onEnd();
    }

}
