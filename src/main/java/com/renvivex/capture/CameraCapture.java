/*
 * Shows the camera preview on a TextureView and feeds the same frames to a video encoder. Both
 * outputs go through one SurfaceDrawer, which draws to a preview SurfaceTarget and an encode
 * SurfaceTarget. Everything starts in onSurfaceTextureAvailable. It picks portrait or landscape
 * from the view's shape and opens camera 0 at a matching preview size, which also creates the
 * drawer and starts its thread. On the first pass it builds the encoder and the encode target,
 * attaches the preview target and starts the codec. When the drawer thread reports onTaskStart,
 * the camera preview is pointed at the drawer's SurfaceTexture. In portrait, every size handed to
 * the encoder has its width and height swapped.
 */
package com.renvivex.capture;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;

import com.renvivex.resource.CaptureException;
import com.renvivex.camera.Broadcaster;
import com.renvivex.camera.CameraUtils;
import com.renvivex.encoder.BaseCapture;
import com.renvivex.target.Size;
import com.renvivex.target.SurfaceTarget;

import java.util.HashMap;

public class CameraCapture extends BaseCapture implements TextureView.SurfaceTextureListener {

    private static final String TAG = "com.renvivex.libscreencamera." + CameraCapture.class.getSimpleName();
    private static final float SQRT2 = (float) Math.sqrt(2);
    private static final int ROTATION_270 = 270;
    private static final int ROTATION_0 = 0;
    private static final int DEFAULT_MAX_SIZE = 1080;

    /**
     * Set to 270 for a portrait view and 0 for a landscape one in onSurfaceTextureAvailable.
     * Targets take this value only when they are created.
     */
    private int rotation = ROTATION_270;
    /**
     * Stays true until startIfPending has started the codec once; reset sets it back to true.
     */
    private boolean pendingStart = true;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    /**
     * Preview size the camera chose. It is also the drawer's buffer size and the encoder's source
     * size.
     */
    private int selectedWidth;
    private int selectedHeight;
    private SurfaceTarget previewTarget;
    private SurfaceTarget encodeTarget;
    private ReadyListener readyListener;
    /**
     * 289 keeps outWidth x outHeight as the encoder target; any other value shrinks each side by
     * the square root of 2 (see computeWidth).
     */
    private int ratioMode;
    private int outWidth;
    private int outHeight;
    private boolean portrait;
    private int maxEdge;
    /**
     * Handed to createEncoder in setupEncoder, then emptied once an encoder exists.
     */
    private HashMap<String, Integer> encoderParams;

    /**
     * Only stores values; nothing is opened until the TextureView's surface becomes available. The
     * shorter constructors fill in 1080 for maxEdge and null for params.
     */
    public CameraCapture(int ratioMode, int outWidth, int outHeight, int maxEdge, HashMap<String, Integer> params) {
        this.ratioMode = ratioMode;
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        this.maxEdge = maxEdge;
        this.encoderParams = params;
    }

    public CameraCapture(int ratioMode, int outWidth, int outHeight) {
        this(ratioMode, outWidth, outHeight, DEFAULT_MAX_SIZE);
    }

    public CameraCapture(int ratioMode, int outWidth, int outHeight, int maxEdge) {
        this(ratioMode, outWidth, outHeight, maxEdge, null);
    }

    public CameraCapture(int ratioMode, int outWidth, int outHeight, HashMap<String, Integer> params) {
        this(ratioMode, outWidth, outHeight, DEFAULT_MAX_SIZE, params);
    }

    public SurfaceTarget getPreviewTarget() {
        return previewTarget;
    }

    public SurfaceTarget getEncodeTarget() {
        return encodeTarget;
    }

    public void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    /**
     * The new mode applies through computeWidth and computeHeight, swapped in portrait. The
     * encoder is then restarted through refreshEncodeTarget.
     */
    public void setRatioMode(int ratioMode) {
        this.ratioMode = ratioMode;
        if (encoder != null && portrait) {
            encoder.setTargetSize(computeHeight(), computeWidth());
        } else if (encoder != null) {
            encoder.setTargetSize(computeWidth(), computeHeight());
        }
        refreshEncodeTarget();
    }

    /**
     * Detaches the encode target before restarting the encoder; onEncoderReady later attaches it
     * again with the encoder's new input surface. Does nothing before the encoder exists.
     */
    public void refreshEncodeTarget() {
        if (encoder != null) {
            drawer.removeTarget(encodeTarget);
            encoder.start();
        }
    }

    /**
     * A RuntimeException from the camera is reported as error 11 instead of being thrown.
     */
    public void autoFocus() {
        if (camera != null) {
            try {
                camera.autoFocus(null);
            } catch (RuntimeException e) {
                notifyError(11, "auto focus exception: " + e);
            }
        }
    }

    /**
     * Mode 273 selects torch and 274 selects off. Any other mode leaves the flash mode as it is
     * but still writes the parameters back. A failed write is reported as error 12.
     */
    public void setFlashlight(int mode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (mode == 273) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else if (mode == 274) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            try {
                camera.setParameters(parameters);
            } catch (Exception e) {
                notifyError(12, "set flashlight " + mode + " error: " + e);
            }
        }
    }

    /**
     * Angles other than 0, 90, 180 and 270 are ignored, as are calls made before the preview
     * target exists.
     */
    public void setPreviewRotation(int rotation) {
        if (isValidRotation(rotation) && previewTarget != null) {
            previewTarget.setRotation(rotation);
        }
    }

    public void setEncodeRotation(int rotation) {
        if (isValidRotation(rotation) && encodeTarget != null) {
            encodeTarget.setRotation(rotation);
        }
    }

    public void enablePreview() {
        if (previewTarget != null) {
            previewTarget.setEnabled(true);
        }
    }

    public void disablePreview() {
        if (previewTarget != null) {
            previewTarget.setEnabled(false);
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

    /**
     * Unlike BaseCapture.startCapture, this does not start the drawer thread, because startCamera
     * already did. It only enables drawing to the encoder and starts the codec, so the encode
     * target must already exist.
     */
    @Override
    public void startCapture() {
        encodeTarget.setEnabled(true);
        startEncoder();
    }

    @Override
    public void onTaskStart() {
        super.onTaskStart();
        try {
            Broadcaster.notifyListeners(TAG, "start preview");
            camera.setPreviewTexture(drawer.getSurfaceTexture());
            camera.startPreview();
        } catch (Exception e) {
            notifyError(13, "start preview error: " + e);
        }
    }

    /**
     * The camera is closed first so no frames arrive during teardown. The encoder is set to null
     * so super.stop skips it; super.stop still clears the listeners and shuts the drawer down.
     */
    @Override
    public void stop() {
        closeCamera();
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }
        super.stop();
    }

    /**
     * For example, a 1080x1920 view is taller than wide, so portrait is true and rotation is 270.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        previewWidth = width;
        previewHeight = height;
        if (width < height) {
            rotation = ROTATION_270;
            portrait = true;
        } else {
            rotation = ROTATION_0;
            portrait = false;
        }
        if (camera == null) {
            startCamera();
        }
        // Opening failed (startCamera already reported it), so nothing else is set up and
        // pendingStart stays true.
        if (camera == null) {
            return;
        }
        // The encoder and encode target are built only on the first pass. When the view comes back
        // later, only a new preview target is created. If building fails, error 14 is reported,
        // but the preview is still set up.
        if (previewTarget == null) {
            try {
                setupEncoder();
                setupEncodeTarget();
            } catch (CaptureException ce) {
                notifyError(14,  ce.toString());
            }
        }
        setupPreviewTarget(surface);
        startIfPending();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * The preview target is detached, which also releases its Surface. Returning true lets the
     * TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (drawer != null) {
            drawer.removeTarget(previewTarget);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Called after each encoder restart. setSurface releases the encode target's old surface
     * before it takes the new input surface. notifySize then reports the new encoded size.
     */
    @Override
    public void onEncoderReady() {
        encodeTarget.setSurface(encoder.getInputSurface());
        encodeTarget.setEnabled(true);
        drawer.addTarget(encodeTarget);
        notifySize();
    }

    /**
     * The requested size is passed as is, not through computeWidth, and is swapped in portrait. It
     * is also stored, so a later setRatioMode starts from it.
     */
    @Override
    public void resize(int newWidth, int newHeight) {
        outWidth = newWidth;
        outHeight = newHeight;
        if (portrait) {
            super.resize(newHeight, newWidth);
        } else {
            super.resize(newWidth, newHeight);
        }
    }

    /**
     * The source is the camera's selected preview size and the target is the computed output size;
     * both are swapped in portrait. For example, a 1920x1080 preview becomes a 1080x1920 source.
     */
    private void setupEncoder() throws CaptureException {
        if (portrait) {
            encoder = createEncoder(new Size(selectedHeight, selectedWidth), new Size(computeHeight(), computeWidth()), maxEdge, encoderParams);
        } else {
            encoder = createEncoder(new Size(selectedWidth, selectedHeight), new Size(computeWidth(), computeHeight()), maxEdge, encoderParams);
        }
        if (encoder == null) {
            throw new CaptureException();
        } else {
            if (encoderParams != null) {
                encoderParams.clear();
            }
            notifySize();
        }
    }

    /**
     * The target starts disabled, so nothing is drawn to the encoder until startCapture or
     * onEncoderReady enables it. Its callback is this object, which passes per-frame onStart and
     * onEnd calls on to frameCallback.
     */
    private void setupEncodeTarget() {
        if (encodeTarget != null) {
            drawer.removeTarget(encodeTarget);
        }
        encodeTarget = new SurfaceTarget();
        encodeTarget.setSurface(encoder.getInputSurface());
        encodeTarget.setRotation(rotation);
        encodeTarget.setEnabled(false);
        encodeTarget.setCallback(this);
        drawer.addTarget(encodeTarget);
    }

    /**
     * Each call wraps the view's SurfaceTexture in a new Surface. Removing the old target first
     * also releases that target's surface.
     */
    private void setupPreviewTarget(SurfaceTexture texture) {
        if (previewTarget != null) {
            drawer.removeTarget(previewTarget);
        }
        previewTarget = new SurfaceTarget();
        Surface surface = new Surface(texture);
        previewTarget.setSurface(surface);
        previewTarget.setRotation(rotation);
        previewTarget.setEnabled(true);
        drawer.addTarget(previewTarget);
    }

    /**
     * The camera is stored in the field before any step that can throw, so startCamera's
     * closeCamera can still release it. The drawer is created at the selected preview size so its
     * texture buffers match the camera frames.
     */
    private Camera openCamera(int previewWidth, int previewHeight) throws Exception {
        Camera camera = Camera.open(0);
        this.camera = camera;
        Camera.Parameters params = camera.getParameters();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, cameraInfo);
        // Width and height are passed in swapped order.
        Camera.Size size = CameraUtils.findBestPreviewSize(
                params.getSupportedPreviewSizes(), previewHeight, previewWidth);
        selectedWidth = size.width;
        selectedHeight = size.height;
        params.setPreviewSize(selectedWidth, selectedHeight);
        drawer = createDrawer(selectedWidth, selectedHeight);
        drawer.setCallback(this);
        camera.setParameters(params);
        if (!CameraUtils.hasPermission(camera)) {
            throw new Exception("need camera permission");
        }
        return camera;
    }

    /**
     * After any failure, including a missing permission, error 10 is reported and the camera is
     * closed. The camera field is then null, so onSurfaceTextureAvailable returns early.
     */
    private void startCamera() {
        try {
            Broadcaster.notifyListeners(TAG, "createCamera");
            camera = openCamera(previewWidth, previewHeight);
            super.startCapture();
        } catch (Exception e) {
            notifyError(10, "create camera error: " + e);
            closeCamera();
        }
    }

    /**
     * The preview is stopped before release. A release error is reported as 9, and the field is
     * cleared either way.
     */
    private void closeCamera() {
        if (camera != null) {
            Broadcaster.notifyListeners(TAG, "destroyCamera");
            camera.stopPreview();
            try {
                camera.release();
            } catch (Exception e) {
                notifyError(9, "camera release exception: " + e);
            }
            camera = null;
        }
    }

    /**
     * Returns to the initial state: the next time a surface becomes available, the codec starts
     * again and readyListener fires again.
     */
    private void reset() {
        pendingStart = true;
        closeCamera();
        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }
        if (drawer != null) {
            drawer.h();
        }
    }

    /**
     * Runs once per pending cycle, and readyListener is told only after the codec has been
     * started.
     */
    private void startIfPending() {
        if (pendingStart) {
            startEncoder();
            pendingStart = false;
            if (readyListener != null) {
                readyListener.onReady();
            }
        }
    }

    /**
     * Example: with outWidth 1280 and any mode other than 289, the result is (int)(1280 / 1.41421)
     * = 905; computeHeight turns 720 into 509.
     */
    private int computeWidth() {
        return ratioMode == 289 ? outWidth : (int) (outWidth / SQRT2);
    }

    private int computeHeight() {
        return ratioMode == 289 ? outHeight : (int) (outHeight / SQRT2);
    }

    /**
     * Notified from startIfPending, once the codec has been started for the first time.
     */
    public interface ReadyListener {
        void onReady();
    }

}
