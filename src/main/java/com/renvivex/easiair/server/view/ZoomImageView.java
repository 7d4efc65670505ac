/*
 * Keeps three pieces of state (scale, centre fractions and rotation) and turns them into the image
 * matrix in updateMatrix. That method rebuilds the matrix from scratch every time, so repeated
 * calls do not compound. It runs after each scaleTo or rotation change, after a new drawable, and
 * after a size change. Gestures pass through zoomByUser, which turns the touch point into
 * fractions, stores the values through scaleTo and then notifies the listener. Direct calls to
 * scaleTo and the rotation setters apply their values without notifying anyone.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放、旋转的图片View。The image is fitted to the view at scale 1, then scaled about a centre
 * point given as fractions of the view (0.5, 0.5 is the middle), then rotated about the view's
 * middle. Pinch and double tap (min, mid, max in turn) change the scale and are reported to the
 * OnScaleListener with the same centre fractions and scale that scaleTo takes.
 */
public class ZoomImageView extends ImageView {

    public interface OnScaleListener {
        void onScaleChanged(double centerX, double centerY, double scale);
    }

    private final Matrix drawMatrix = new Matrix();
    private final RectF drawableRect = new RectF();
    private final RectF viewRect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;

    private OnScaleListener onScaleListener;
    private boolean touchable = true;
    private float minScale = 1f;
    private float midScale = 1.75f;
    private float maxScale = 3f;
    private double scale = 1;
    private double centerX = 0.5;
    private double centerY = 0.5;
    private float rotation;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // MATRIX scale type makes ImageView draw with the matrix given to setImageMatrix; other
        // scale types would compute their own.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the current scale by this step's factor and clamps it to the min and
                // max; e.g. scale 2.8 times a factor of 1.2 gives 3.36, which is clamped to 3.
                double target = Math.max(minScale, Math.min(maxScale, scale * detector.getScaleFactor()));
                zoomByUser(detector.getFocusX(), detector.getFocusY(), target);
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Below mid goes to mid, from mid up to just under max goes to max, and at max or
                // above wraps to min; with the defaults that is 1, then 1.75, then 3, then 1
                // again.
                double target = scale < midScale ? midScale : scale < maxScale ? maxScale : minScale;
                zoomByUser(e.getX(), e.getY(), target);
                return true;
            }
        });
    }

    public void setOnScaleListener(OnScaleListener listener) {
        onScaleListener = listener;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setMidScale(float midScale) {
        this.midScale = midScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public float getMinScale() {
        return minScale;
    }

    public double getScale() {
        return scale;
    }

    /**
     * Values are stored as given, with no clamping to the min or max scale.
     */
    public void scaleTo(double centerX, double centerY, double scale) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.scale = scale;
        updateMatrix();
    }

    public void setRotationTo(float degrees) {
        // Java's % keeps the sign, so the angle stays strictly between -360 and 360; e.g. -450
        // becomes -90.
        rotation = degrees % 360;
        updateMatrix();
    }

    public void setRotationBy(float degrees) {
        setRotationTo(rotation + degrees);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Rebuilds the fit for the new drawable's intrinsic size and keeps the current scale,
        // centre and rotation. Before the view has a size, updateMatrix returns early and
        // onSizeChanged applies the matrix later.
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch disabled or no drawable shown, events get ImageView's normal handling and
        // neither gesture changes the scale.
        if (!touchable || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        // Both detectors see every event. Returning true claims the gesture, so the later move and
        // up events keep arriving.
        return true;
    }

    private void zoomByUser(float focusX, float focusY, double target) {
        // An unmeasured view would turn the focus point into infinite fractions, so the gesture is
        // ignored.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        scaleTo(focusX / getWidth(), focusY / getHeight(), target);
        if (onScaleListener != null) {
            // Reports the values just stored, so the listener gets the clamped or cycled scale
            // rather than the raw gesture factor.
            onScaleListener.onScaleChanged(centerX, centerY, scale);
        }
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Without a content area or a drawable, or when the drawable has no intrinsic size (such
        // as a plain colour), the previous matrix stays in place.
        if (drawable == null || width <= 0 || height <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        drawableRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        viewRect.set(0, 0, width, height);
        // CENTER keeps the drawable's aspect ratio, scales it to fit inside the content area, and
        // centres it with bars on the spare sides.
        drawMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        // The centre fractions become content pixels; e.g. a 1000×500 area with centre (0.25, 0.5)
        // and scale 2 zooms about (250, 250), which stays fixed on screen.
        drawMatrix.postScale((float) scale, (float) scale, (float) (centerX * width), (float) (centerY * height));
        // Rotation is applied after the zoom and always pivots on the middle of the area, whatever
        // the zoom centre is.
        drawMatrix.postRotate(rotation, width / 2f, height / 2f);
        setImageMatrix(drawMatrix);
    }
}
