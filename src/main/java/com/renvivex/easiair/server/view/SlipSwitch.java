/*
 * Bitmap on/off switch sized to the "on" image; it can be tapped to toggle or dragged to one side.
 * Touch events move thumbX to the finger position. onDraw then picks the background by whether
 * thumbX is past half the width, and places the thumb under the finger while dragging or at one
 * end otherwise. On release, handleTouchUp settles the state and calls the listener only if the
 * state changed. setSwitchState changes the state without calling the listener.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvivex.screensharepro.server.R;

/*********
 * 类的功能描述:滑动开关view
 *******/
public class SlipSwitch extends View {
    private Bitmap onBitmap;
    private Bitmap offBitmap;
    /**
     * Becomes true once a move strays more than 5 px from the touch-down point; it decides whether
     * release toggles or snaps by position.
     */
    private boolean dragging = false;
    private boolean checked = false;
    private final int mode = 3;
    /**
     * Finger x while touching, and 0 or the image width at rest.
     */
    private float thumbX;
    private Bitmap thumbBitmap;
    private Rect rightRect;
    private Rect leftRect;
    private SwitchListener listener;
    private float thumbY;
    private float downX;

    public SlipSwitch(Context context) {
        super(context);
        loadBitmaps();
    }

    public SlipSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadBitmaps();
    }

    private void loadBitmaps() {
        onBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.icon_switch_on);
        offBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.icon_switch_off);
        thumbBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.icon_switch_thumb);
        // Thumb-sized rectangles at the right and left ends of the track; only their left edges
        // are used when drawing.
        rightRect = new Rect(offBitmap.getWidth() - thumbBitmap.getWidth(), 0, offBitmap.getWidth(), thumbBitmap
                .getHeight());
        leftRect = new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
        // Centers the thumb vertically; integer division drops the half pixel, e.g. (30 - 25) / 2
        // = 2.
        thumbY = (onBitmap.getHeight() - thumbBitmap.getHeight()) / 2;
    }

    public void setSwitchState(boolean checked) {
        this.checked = checked;
        if (this.checked) {
            thumbX = onBitmap.getWidth();
        } else {
            thumbX = 0;
        }
        invalidate();
    }

    public boolean getSwitchState() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Matrix matrix = new Matrix();
        Paint paint = new Paint();
        float x = 0;
        // The background flips at the middle: for a 100 px image, thumbX under 50 draws off, and
        // 50 or more draws on.
        if (thumbX < onBitmap.getWidth() / 2) {
            canvas.drawBitmap(offBitmap, matrix, paint);
        } else {
            canvas.drawBitmap(onBitmap, matrix, paint);
        }
        if (dragging) {
            if (thumbX > onBitmap.getWidth()) {
                x = onBitmap.getWidth() - thumbBitmap.getWidth();
            } else {
                // While dragging, the thumb is centered on the finger; the clamp below keeps it on
                // the track.
                x = thumbX - thumbBitmap.getWidth() / 2;
            }
        } else {
            if (checked) {
                // At rest the thumb is placed 3 px inward from the end rectangle for the current
                // state.
                x = rightRect.left - 3;
            } else {
                x = leftRect.left + 3;
            }
        }
        // Keeps the thumb within the track: x ranges from 0 to the image width minus the thumb
        // width.
        if (x < 0) {
            x = 0;
        } else if (x > onBitmap.getWidth() - thumbBitmap.getWidth()) {
            x = onBitmap.getWidth() - thumbBitmap.getWidth();
        }

        canvas.drawBitmap(thumbBitmap, x, thumbY, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs; the view is exactly the size of the on image.
        setMeasuredDimension(onBitmap.getWidth(), onBitmap.getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down only records the position and returns true, which is needed to receive the
                // move and up events; no redraw happens yet.
                downX = x;
                thumbX = downX;
                return true;
            case MotionEvent.ACTION_MOVE:
                thumbX = event.getX();
                // Movement over 5 px from the down point turns a tap into a drag; smaller jitter
                // still toggles on release.
                if (Math.abs(thumbX - downX) > 5) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                handleTouchUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Cancel drops the drag and parks thumbX at the end matching the unchanged state.
                thumbX = checked ? onBitmap.getWidth() : 0f;
                break;
        }
        invalidate();
        return true;
    }

    private void handleTouchUp(MotionEvent event) {
        boolean lastChecked = checked;
        // A tap flips the state and parks thumbX at the matching end.
        if (!dragging) {
            checked = !checked;
            if (checked) {
                thumbX = onBitmap.getWidth();
            } else {
                thumbX = 0f;
            }
            if (listener != null && lastChecked != checked) {
                listener.onSwitchChanged(checked);
            }
        } else {
            // A drag settles by where the finger is released: for a 100 px image, release at x 50
            // or more means on.
            if (event.getX() >= onBitmap.getWidth() / 2) {
                checked = true;

            } else {
                checked = false;
            }
            if (listener != null && lastChecked != checked) {
                listener.onSwitchChanged(checked);
            }
            // dragging is cleared so that the redraw following this call places the thumb at its
            // resting position.
            dragging = false;
        }
    }

    public void setOnSwitchListener(SwitchListener listener) {
        this.listener = listener;
    }

    public interface SwitchListener {
        public void onSwitchChanged(boolean isOn);
    }
}
