/*
 * Renders frames that arrive on a SurfaceTexture bound to an OpenGL ES texture onto a primary
 * output surface and, when the callback allows, a secondary one, fitting the image into the output
 * with its aspect ratio kept. c() creates the drawer, texture and SurfaceTexture. Each
 * frame-available notification sets frameAvailable and calls requestDraw, which hands the shared
 * FrameRenderer to a; FrameRenderer latches the frame, draws the primary output and then possibly
 * the secondary one. Output surfaces and source size are changed through Runnables passed to that
 * same method. d() releases everything and reports the stop to the callback.
 */
package com.renvivex.easiair.server.surface;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.renvivex.log.Logger;
import com.serenegiant.d.f;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Surface 绘制任务.
 */
public class SurfaceDrawTask extends f {
    private static final String TAG = "SurfaceDrawTask";

    private int width;
    private int height;

    private SurfaceTexture surfaceTexture;

    // OpenGL ES 纹理和变换矩阵.
    private int textureId;
    /**
     * texMatrix is refilled from the SurfaceTexture on each new frame; mvpMatrix is a per-draw
     * copy that rotation may alter without touching texMatrix.
     */
    private final float[] texMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    private GlTextureDrawer drawer;
    private int rotation;
    private int mirrorRotation;
    private com.serenegiant.d.b.c primarySurface;
    private SurfaceTexture.OnFrameAvailableListener frameListener;
    /**
     * Set by each frame-available notification and consumed by FrameRenderer, which latches a new
     * image only when it is true.
     */
    private boolean frameAvailable;

    private float clearRed;
    private float clearGreen;
    private float clearBlue;
    /**
     * True from the moment a frame is latched until the secondary output is drawn, so the
     * secondary output gets at most one draw per latched frame.
     */
    private boolean hasFrame;
    private com.serenegiant.d.b.c secondarySurface;
    private FrameRenderer renderTask;
    private DrawCallback callback;

    private int sourceWidth;
    private int sourceHeight;

    private int fitWidth;
    private int fitHeight;
    private int offsetX;
    private int offsetY;

    /**
     * 创建 Surface 绘制任务.
     *
     * @param parent 父类构造参数
     * @param id     父类构造参数
     * @param width  Surface 宽度
     * @param height Surface 高度
     */
    public SurfaceDrawTask(com.serenegiant.d.b.b_2 parent, int id, int width, int height) {
        super(parent, id);

        frameListener = new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                // 这个调用的线程是不确定. 因此需要投递到当前线程.
                a(new Runnable() {
                    @Override
                    public void run() {
                        frameAvailable = true;
                        requestDraw();
                    }
                });
            }
        };
        renderTask = new FrameRenderer();
        this.width = width;
        this.height = height;
    }

    /**
     * 配置清除色, 即背景填充的颜色.
     *
     * @param color 填充的背景颜色
     */
    public void setClearColor(int color) {
        // The alpha of the color is dropped because drawFrame clears with alpha 1; for example a
        // red channel of 128 becomes 128 / 255, about 0.502.
        clearRed = Color.red(color) / 255f;
        clearGreen = Color.green(color) / 255f;
        clearBlue = Color.blue(color) / 255f;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    protected void c() {
        Logger.info(TAG, "draw task on start");
        drawer = new GlTextureDrawer(true);
        textureId = drawer.createTexture();

        // The SurfaceTexture is built on the texture just created, so the drawer must exist first,
        // and its default buffer size matches the output width and height.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setDefaultBufferSize(width, height);
        surfaceTexture.setOnFrameAvailableListener(frameListener);

        if (callback != null) {
            callback.onDrawStart();
        }

        // Forcing frameAvailable makes the first render call updateTexImage and draw without
        // waiting for a producer's frame.
        frameAvailable = true;
        requestDraw();
    }

    @Override
    protected boolean a(Exception e) {
        Logger.error(TAG, "drawer task error: ", e);
        d();
        return true;
    }

    @Override
    protected void d() {
        Logger.info(TAG, "draw task on stop");
        p();
        releaseResources();
        if (callback != null) {
            callback.onDrawStop();
        }
    }

    /**
     * Each resource is released once and set to null, so a repeated call skips it; the frame
     * listener is detached before the SurfaceTexture is released so that no further notifications
     * arrive.
     */
    private void releaseResources() {
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null, null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (secondarySurface != null) {
            secondarySurface.d();
            secondarySurface = null;
        }
        if (primarySurface != null) {
            primarySurface.d();
            primarySurface = null;
        }
        frameListener = null;
        renderTask = null;
    }

    /**
     * 内部不使用.
     */
    @Override
    protected Object a(int i, int i1, int i2, Object o) {
        return null;
    }

    /**
     * 请求进行绘制.
     */
    public void requestDraw() {
        a(renderTask);
    }

    /**
     * 获取接收帧数据的 SurfaceTexture.
     *
     * @return 接收帧数据的 SurfaceTexture.
     */
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * 设置主输出 Surface, 每有新帧就绘制.
     *
     * @param surface 输出 Surface.
     * @param degree  旋转过的角度.
     * @param ratio   未使用.
     */
    public void setPrimarySurface(final Surface surface, int degree, float ratio) {
        // The rotation is stored at once while the surface swap runs inside the Runnable; the
        // previous output is released before it is replaced, and a null surface just clears the
        // primary output.
        rotation = degree;
        a(new Runnable() {
            @Override
            public void run() {
                if (primarySurface != null) {
                    primarySurface.d();
                }
                if (surface == null) {
                    primarySurface = null;

                } else {
                    primarySurface = l().a(surface);
                }
            }
        });
    }

    /**
     * 设置副输出 Surface, 回调允许时绘制.
     *
     * @param surface 输出 Surface.
     * @param degree  旋转过的角度.
     */
    public void setSecondarySurface(final Surface surface, int degree) {
        mirrorRotation = degree;
        a(new Runnable() {
            @Override
            public void run() {
                if (secondarySurface != null) {
                    secondarySurface.d();
                }
                secondarySurface = l().a(surface);
            }
        });
    }

    public void setCallback(DrawCallback callback) {
        this.callback = callback;
    }

    /**
     * 屏幕大小发生变化, 重新设置.
     *
     * @param newWidth  新的宽度
     * @param newHeight 新的高度
     */
    public void resize(final int newWidth, final int newHeight) {
        // 第一次同步等待执行, 更新大小后重绘.
        runAndWait(new Runnable() {
            @Override
            public void run() {
                // Size change and redraw happen in one Runnable, and the caller waits up to 1000
                // ms for it before the second redraw is passed on without waiting.
                width = newWidth;
                height = newHeight;
                if (primarySurface != null) {
                    drawFrame(primarySurface, rotation, false);
                }
            }
        });
        // 第二次只是为了重绘而已.
        a(new Runnable() {
            @Override
            public void run() {
                if (primarySurface != null) {
                    drawFrame(primarySurface, rotation, false);
                }
            }
        });
    }

    /**
     * 设置视频源大小, 绘制时据此计算显示区域.
     *
     * @param srcWidth  新视频源宽度
     * @param srcHeight 新视频源高度
     */
    public void setSourceSize(final int srcWidth, final int srcHeight) {
        a(new Runnable() {
            @Override
            public void run() {
                sourceWidth = srcWidth;
                sourceHeight = srcHeight;
            }
        });
    }

    /**
     * Scales the source by the smaller of the width and height ratios and centres it; for a 1920
     * by 1080 output and a 1280 by 1024 source the ratio is 1080 / 1024 = 1.0546875, giving a 1350
     * by 1080 area at offset 285, 0.
     */
    private void calculateViewport(int sourceWidth, int sourceHeight) {
        float ratio = Math.min(((float) width) / sourceWidth, ((float) height)/ sourceHeight);
        fitWidth = (int) (sourceWidth * ratio);
        fitHeight = (int) (sourceHeight * ratio);
        offsetX = (width - fitWidth) / 2;
        offsetY = (height - fitHeight) / 2;
    }

    /**
     * 绘制具体实现.
     *
     * @param targetSurface 目标绘制 Surface
     */
    private void drawFrame(com.serenegiant.d.b.c targetSurface, int degree, boolean mirrord) {
        targetSurface.a();
        // 背景默认显示黑色.
        GLES20.glClearColor(clearRed, clearGreen, clearBlue, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Rotation works on a copy so texMatrix stays as the SurfaceTexture reported it for the
        // next draw.
        System.arraycopy(texMatrix, 0, mvpMatrix, 0, texMatrix.length);
        // Only 270 degrees is handled: the copy is rotated about the negative z axis and shifted
        // by -1 on y; any other degree draws with the unrotated matrix.
        if (degree == 270) {
            Matrix.rotateM(mvpMatrix, 0, degree, 0, 0, -1);
            Matrix.translateM(mvpMatrix, 0, 0, -1, 0);
        }
        // Secondary draws skip the viewport calculation and keep the viewport that is already set.
        if (!mirrord) {
            calculateViewport(sourceWidth, sourceHeight);
            // 重设视窗.
            GLES20.glViewport(offsetX, offsetY, fitWidth, fitHeight);
        }
        drawer.draw(textureId, mvpMatrix, 0);

        targetSurface.b();
    }

    /**
     * 运行并等待.
     *
     * @param task 待执行的任务
     */
    private void runAndWait(final Runnable task) {
        final Object lock = new Object();
        // The flag is checked under the lock, so if the task has already finished the caller does
        // not wait at all, and the 1000 ms timeout lets the caller continue even when the task
        // never runs.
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
        synchronized (lock) {
            try {
                if (waiting.get()) {
                    lock.wait(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The interrupt status is restored after the wait is cut short.
                Thread.currentThread().interrupt();
            }
        }
    }

    private class FrameRenderer implements Runnable {

        @Override
        public void run() {
            // Reading and clearing the flag together means a render with no new notification since
            // the last one skips updateTexImage and the primary draw.
            final boolean newFrame = frameAvailable;
            frameAvailable = false;
            if (newFrame) {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(texMatrix);
                hasFrame = true;
                if (primarySurface != null) {
                    drawFrame(primarySurface, rotation, false);
                }
            }
            // The secondary output is drawn only when the callback agrees and a frame has been
            // latched since the last secondary draw; hasFrame is cleared first so the next render
            // does not repeat it.
            if (callback != null && hasFrame && callback.shouldDrawSecondary()) {
                hasFrame = false;
                if (callback != null) {
                    callback.onSecondaryFrame();
                }
                if (secondarySurface != null) {
                    drawFrame(secondarySurface, mirrorRotation, true);
                }
            }
            p();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glFlush();
        }
    }

    /**
     * onDrawStart is called at the end of c() once the SurfaceTexture exists, onDrawStop at the
     * end of d(), and shouldDrawSecondary on each render while a latched frame is waiting for the
     * secondary output.
     */
    public interface DrawCallback {

        /**
         * 有新帧时询问是否绘制副输出 Surface.
         */
        boolean shouldDrawSecondary();

        void onDrawStart();

        void onDrawStop();

        /**
         * 即将绘制副输出 Surface.
         */
        void onSecondaryFrame();
    }
}
