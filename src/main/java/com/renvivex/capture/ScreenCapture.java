/*
 * Mirrors the screen into a video encoder. A MediaProjection virtual display renders into the
 * SurfaceDrawer's SurfaceTexture, and the drawer redraws each frame onto an encode target that
 * holds the encoder's input surface. The constructor builds the encoder and the drawer at the
 * original screen size and starts a handler thread for display callbacks; the drawer thread is
 * started through the inherited startCapture. When that thread reports onTaskStart, the virtual
 * display and the encode target are created and the codec starts. changeRotation detaches the
 * display and restarts the encoder with a new source size, and onEncoderReady then resizes the
 * display and the drawer and reconnects both surfaces.
 */
package com.renvivex.capture;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.renvivex.resource.CaptureException;
import com.renvivex.camera.Broadcaster;
import com.renvivex.encoder.BaseCapture;
import com.renvivex.target.Size;
import com.renvivex.target.SurfaceTarget;

import java.util.HashMap;

public class ScreenCapture extends BaseCapture {

    private static final String TAG = "com.renvivex.libscreencamera." + ScreenCapture.class.getSimpleName();
    private static final int ROTATION_1 = 1;
    private static final int DEFAULT_MAX_SIZE = 1080;

    private MediaProjection projection;
    /**
     * Wraps the drawer's SurfaceTexture so the virtual display can render into it. It is replaced
     * in onEncoderReady after each encoder restart.
     */
    private Surface inputSurface;
    private VirtualDisplay virtualDisplay;
    /**
     * Started in the constructor, and quit when construction fails or in stop.
     */
    private HandlerThread captureThread = new HandlerThread(TAG);
    private Handler captureHandler;
    private SurfaceTarget encodeTarget;

    /**
     * If the encoder cannot be built, the handler thread is quit before CaptureException is
     * thrown, and no drawer is created. The shorter constructors fill in 1080 for maxEdge and null
     * for params.
     */
    public ScreenCapture(MediaProjection mp, int orgWidth, int orgHeight, int outWidth, int outHeight,
                         int maxEdge, HashMap<String, Integer> params) throws CaptureException {
        Broadcaster.notifyListeners(TAG, "init ScreenRecorder: " + outWidth + ", " + outHeight);
        projection = mp;
        captureThread.start();
        captureHandler = new Handler(captureThread.getLooper());
        encoder = createEncoder(new Size(orgWidth, orgHeight), new Size(outWidth, outHeight), maxEdge, params);
        if (encoder == null) {
            captureThread.quit();
            throw new CaptureException();
        }
        drawer = createDrawer(orgWidth, orgHeight);
        drawer.setCallback(this);
    }

    public ScreenCapture(MediaProjection mp, int orgWidth, int orgHeight, int outWidth, int outHeight) throws CaptureException {
        this(mp, orgWidth, orgHeight, outWidth, outHeight, DEFAULT_MAX_SIZE);
    }

    public ScreenCapture(MediaProjection mp, int orgWidth, int orgHeight, int outWidth, int outHeight,
                         int maxEdge) throws CaptureException {
        this(mp, orgWidth, orgHeight, outWidth, outHeight, maxEdge, null);
    }

    public ScreenCapture(MediaProjection mp, int orgWidth, int orgHeight, int outWidth, int outHeight,
                         HashMap<String, Integer> params) throws CaptureException {
        this(mp, orgWidth, orgHeight, outWidth, outHeight, DEFAULT_MAX_SIZE, params);
    }

    public SurfaceTarget getEncodeTarget() {
        return encodeTarget;
    }

    /**
     * The display's surface is cleared before inputSurface is released, so the display does not
     * write into a released surface. The encode target is disabled so the drawer skips it until
     * onEncoderReady enables it again.
     */
    public void changeRotation(int w, int h) {
        Broadcaster.notifyListeners(TAG, "change rotation: " + w + ", " + h);
        virtualDisplay.setSurface(null);
        if (inputSurface != null) {
            inputSurface.release();
        }
        if (encodeTarget != null) {
            encodeTarget.setEnabled(false);
        }
        encoder.setSource(new Size(w, h));
        resetTarget();
    }

    /**
     * Removing the target before encoder.start keeps the drawer from drawing into the old input
     * surface; onEncoderReady adds the target back.
     */
    public void resetTarget() {
        drawer.removeTarget(encodeTarget);
        encoder.start();
    }

    public void setEncodeRotation(int rotation) {
        if (isValidRotation(rotation) && encodeTarget != null) {
            encodeTarget.setRotation(rotation);
        }
    }

    public void enableEncode() {
        if (encodeTarget != null) {
            encodeTarget.setEnabled(true);
        }
    }

    public void disableEncode() {
        if (encodeTarget != null) {
            encodeTarget.setEnabled(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        releaseDisplay();
    }

    @Override
    public void stop() {
        super.stop();
        captureThread.quit();
        stopProjection();
        encodeTarget = null;
    }

    @Override
    public void onTaskStart() {
        if (drawer.getWidth() != 0) {
            try {
                inputSurface = new Surface(drawer.getSurfaceTexture());
                setupVirtualDisplay(inputSurface, drawer.getWidth(), drawer.getHeight());
            } catch (Exception e) {
                notifyError(7, "create virtual display error: " + e);
                stop();
                return;
            }
            encodeTarget = new SurfaceTarget();
            encodeTarget.setSurface(encoder.getInputSurface());
            encodeTarget.setRotation(0);
            encodeTarget.setEnabled(true);
            encodeTarget.setCallback(this);
            drawer.addTarget(encodeTarget);
            startEncoder();
        } else {
            notifyError(8, "surface width is 0");
        }
        super.onTaskStart();
    }

    @Override
    public void onTaskStop() {
        super.onTaskStop();
        if (inputSurface != null) {
            inputSurface.release();
        }
        releaseDisplay();
    }

    @Override
    public void onEncoderReady() {
        if (virtualDisplay == null || drawer == null || drawer.getSurfaceTexture() == null) return;
        virtualDisplay.resize(encoder.getSourceSize().width, encoder.getSourceSize().height, 1);
        drawer.setSize(encoder.getSourceSize().width, encoder.getSourceSize().height);
        inputSurface = new Surface(drawer.getSurfaceTexture());
        virtualDisplay.setSurface(inputSurface);
        encodeTarget.setSurface(encoder.getInputSurface());
        encodeTarget.setEnabled(true);
        drawer.addTargetSafe(encodeTarget);
        notifySize();
    }

    private void setupVirtualDisplay(Surface inputSurface, int w, int h) {
        Broadcaster.notifyListeners(TAG, "setupVirtualDisplay: " + w + ", " + h);
        // Density 1 with AUTO_MIRROR. Display callbacks go to captureHandler's thread. Android 14+
        // refuses the display unless a projection callback is registered first.
        projection.registerCallback(new MediaProjection.Callback() {}, captureHandler);
        virtualDisplay = projection.createVirtualDisplay(TAG, w, h, 1, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, inputSurface, null, captureHandler);
    }

    /** onStop() and onTaskStop() run on the encoder's and the drawer's threads; one releases. */
    private synchronized void releaseDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    /**
     * Setting the field to null makes a second call do nothing.
     */
    private void stopProjection() {
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }

}
