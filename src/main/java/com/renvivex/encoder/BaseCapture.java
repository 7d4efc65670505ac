/*
 * Holds the drawer and the encoder for a capture source and passes their events on. Encoder
 * output, config and errors and drawer errors go to the EncoderCallback listener. Per-target frame
 * start and end go to frameCallback, and encoded sizes go to sizeListener. Subclasses build the
 * parts with createEncoder and createDrawer, run the drawer on its own thread with startCapture
 * and start the codec with startEncoder. The finished flag records that the encoder has stopped,
 * so a drawer task that starts after that is shut down at once.
 */
package com.renvivex.encoder;

import android.os.Handler;

import com.renvivex.camera.Broadcaster;
import com.renvivex.encode.EncoderCallback;
import com.renvivex.target.Size;

import java.util.HashMap;

public abstract class BaseCapture implements VideoEncoder.EncoderListener, SurfaceDrawer.FrameCallback,
        SurfaceDrawer.StateCallback {

    private static final String TAG = "com.renvivex.libscreencamera." + BaseCapture.class.getSimpleName();

    protected SurfaceDrawer drawer;
    protected VideoEncoder encoder;
    private boolean finished;
    protected EncoderCallback listener;
    protected SurfaceDrawer.FrameCallback frameCallback;
    protected VideoEncoder.SizeListener sizeListener;

    /**
     * This object is registered as the encoder listener, so onConfig, onFrame, onEncoderError and
     * onStop arrive here. The builder may return null, and callers check for that.
     */
    protected VideoEncoder createEncoder(Size size, Size target, int maxEdge, HashMap<String, Integer> params) {
        return new VideoEncoder.Builder()
                .withSourceSize(size)
                .withTargetSize(target)
                .withMaxEdge(maxEdge)
                .withExtraParams(params)
                .withListener(this)
                .build();
    }

    /**
     * Resets finished, so a new drawer is not shut down because of an earlier encoder stop.
     */
    protected SurfaceDrawer createDrawer(int width, int height) {
        Broadcaster.notifyListeners(TAG, "encoder size: " + width + ", " + height);
        finished = false;
        return new SurfaceDrawer(null, 0, width, height);
    }

    protected void startEncoder() {
        if (encoder != null) {
            encoder.startCodec();
        }
    }

    protected void notifyError(int errCode, String reason) {
        if (listener != null) {
            listener.onError(errCode, reason);
        }
    }

    /**
     * Does nothing until both the encoder and a size listener exist. setSizeListener calls it at
     * once, so a listener set late still gets the current size.
     */
    protected void notifySize() {
        if (encoder != null && sizeListener != null) {
            sizeListener.onSizeChanged(encoder.getEncodedSize().width, encoder.getEncodedSize().height);
        }
    }

    protected boolean isValidRotation(int rotation) {
        return rotation == 0 || 90 == rotation || 180 == rotation || 270 == rotation;
    }

    public void setSizeListener(VideoEncoder.SizeListener sizeListener) {
        this.sizeListener = sizeListener;
        notifySize();
    }

    public void setListener(EncoderCallback listener) {
        this.listener = listener;
    }

    public void setFrameCallback(SurfaceDrawer.FrameCallback callback) {
        this.frameCallback = callback;
    }

    public void setParams(HashMap<String, Integer> params) {
        if (encoder != null) {
            encoder.setExtraParams(params);
        }
    }

    public void resize(int newWidth, int newHeight) {
        if (encoder != null) {
            encoder.setTargetSize(newWidth, newHeight);
        }
    }

    /**
     * The drawer is a Runnable that runs on a new thread; it must already exist.
     */
    public void startCapture() {
        new Thread(drawer, TAG + "capture").start();
    }

    /**
     * After the flush, a draw is scheduled 300 ms later through a Handler tied to the calling
     * thread's Looper, so this must be called on a Looper thread.
     */
    public void startRecording() {
        if (encoder != null) {
            encoder.flush();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (drawer != null) {
                        drawer.scheduleDraw();
                    }
                }
            }, 300);
        }
    }

    /**
     * The listeners are cleared first so no callbacks reach the caller during teardown. The
     * encoder field is kept; subclasses set it to null themselves.
     */
    public void stop() {
        listener = null;
        frameCallback = null;
        if (encoder != null) {
            encoder.stop();
        }
        if (drawer != null) {
            drawer.h();
        }
    }


    @Override
    public void onConfig(byte[] sps, int size) {
        if (listener != null) {
            listener.onConfig(sps, size);
        }
    }

    @Override
    public void onFrame(byte[] data, int size) {
        if (listener != null) {
            listener.onOutput(data, size);
        }
    }

    @Override
    public void onEncoderError(int errCode, String reason) {
        if (listener != null) {
            listener.onError(errCode, reason);
        }
    }

    @Override
    public void onStop() {
        Broadcaster.notifyListeners(TAG, "Video record finished");
        finished = true;
    }

    @Override
    public void onTaskStart() {
        Broadcaster.notifyListeners(TAG, "on task start: " + finished + ", " + (drawer != null));
        if (finished && drawer != null) {
            drawer.h();
            onTaskStop();
        }
    }

    @Override
    public void onTaskStop() {
    }

    @Override
    public void onDrawerError(int errCode, String reason) {
        if (listener != null) {
            listener.onError(errCode, reason);
        }
    }

    @Override
    public void onStart() {
        if (frameCallback != null) {
            frameCallback.onStart();
        }
    }

    @Override
    public void onEnd() {
        if (frameCallback != null) {
            frameCallback.onEnd();
        }
    }
}
