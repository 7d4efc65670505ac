/*
 * Runs the H.264 decoder into the SurfaceTexture of a SurfaceDrawTask renderer on its own thread,
 * which then draws onto a display SurfaceTexture supplied later. configure starts the renderer and
 * blocks on this object's monitor until onDrawStart publishes the renderer's texture as the
 * codec's target; onSurfaceReady, run on the decoder's handler thread, waits the same way before
 * giving the renderer a Surface over the display texture. surfaceReady together with notifyAll
 * forms the handshake between the two threads.
 */
package com.renvivex.easiair.server.decoder;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.renvivex.easiair.server.surface.SurfaceDrawTask;
import com.renvivex.log.Logger;

/**
 * 基于textureView
 */
public class SurfaceVideoDecoder extends VideoDecoder implements SurfaceDrawTask.DrawCallback {

    private SurfaceDrawTask renderer;

    private boolean surfaceReady;

    private SurfaceTexture displayTexture;

    public void createRenderer(int rotation, int bgColor) {
        // Must run before configure, setBackgroundColor, setViewport or notifySize, which all use
        // renderer.
        renderer = new SurfaceDrawTask(null, 0, rotation, bgColor);
        renderer.setCallback(this);
    }

    /**
     * Blocks until onDrawStart supplies the renderer's SurfaceTexture, so the codec is
     * configured to draw into it.
     */
    @Override
    public void configure(int width, int height) {
        synchronized (this) {
            new Thread(renderer, getClass().getName()).start();

            try {
                wait();
            } catch (InterruptedException e) {
                Logger.e(tag, "init interrupted", e);
            }
        }

        // Runs only after the wait, so the base class wraps the renderer's texture when it
        // configures the codec.
        super.configure(width, height);
    }

    public void setBackgroundColor(int color) {
        renderer.setClearColor(color);
    }

    public void setViewport(int x, int y) {
        // Sizes of zero or less are ignored.
        if (x > 0 && y > 0) {
            renderer.resize(x, y);
        }
    }

    @Override
    protected void onSurfaceReady() {
        synchronized (this) {
            if (!surfaceReady) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Logger.e(tag, "setSurfaceIntoTask interrupted", e);
                }
            }
        }
        if (renderer != null) {
            Surface surface = null;
            // A null display texture still reaches the renderer, as a null primary surface.
            if (displayTexture != null) {
                surface = new Surface(displayTexture);
            }
            renderer.setPrimarySurface(surface, 0, 1f);
        }
    }

    @Override
    public void onDrawStart() {
        synchronized (this) {
            surfaceTexture = renderer.getSurfaceTexture();
            surfaceReady = true;
            notifyAll();
        }
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture st) {
        // Unlike the base method, the codec's texture is left as is; only the display target is
        // recorded before the handler calls onSurfaceReady.
        displayTexture = st;
        handler.sendMessage(handler.obtainMessage(MSG_SET_SURFACE));
    }

    @Override
    protected void notifySize(int width, int height) {
        renderer.setSourceSize(width, height);
        super.notifySize(width, height);
    }

    @Override
    public void onDrawStop() {
        // Later onSurfaceReady or releaseMediaCodec calls wait again for the next onDrawStart.
        surfaceReady = false;
    }

    @Override
    public void onSecondaryFrame() {
    }

    @Override
    public boolean shouldDrawSecondary() {
        return false;
    }

    @Override
    public void releaseMediaCodec() {
        super.releaseMediaCodec();
        // The renderer's h() call happens only once drawing has started.
        if (!surfaceReady) {
            synchronized (this) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Logger.e(tag, "releaseMediaCodec interrupted", e);
                }
            }
        }
        renderer.h();
    }

}
