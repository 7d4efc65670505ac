/*
 * Base view that keeps a max and a progress value and draws them as a circular arc, for subclasses
 * that call drawStyle from their own drawing code. The accessors are synchronized, and setProgress
 * requests a redraw through postInvalidate, which may be called off the UI thread.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    public static final int STYLE_STROKE = 0;
    public static final int STYLE_FILL = 1;

    protected int max;
    protected int progress;

    public CircleProgressView(Context context) {
        super(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public synchronized int getMax() {
        return max;
    }

    /**
     * A negative max throws; zero is accepted and makes drawStyle draw nothing.
     */
    public synchronized void setMax(int max) {
        if(max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    public synchronized int getProgress() {
        return progress;
    }

    /**
     * Negative progress throws, and a value above max is clamped, so with max 100 a call with 150
     * stores 100.
     */
    public synchronized void setProgress(int progress) {
        if(progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if(progress > max) {
            progress = max;
        }
        if(progress <= max){
            this.progress = progress;
            postInvalidate();
        }
    }

    /**
     * The arc starts at 270 degrees (the top) and sweeps 360 * progress / max in integer
     * arithmetic, so 33 of 100 gives 11880 / 100 = 118 degrees. STROKE draws only the outline arc,
     * while FILL draws a filled wedge to the centre and skips progress 0. Any other style value
     * draws nothing.
     */
    protected void drawStyle(Paint paint, int style, Canvas canvas, RectF rect){
        switch (style){
            case STYLE_STROKE: {
                paint.setStyle(Paint.Style.STROKE);
                if(max > 0) {
                    canvas.drawArc(rect, 270, 360 * progress / max, false, paint);
                }
                break;
            }
            case STYLE_FILL: {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                if(progress != 0 && max > 0) {
                    canvas.drawArc(rect, 270, 360 * progress / max, true, paint);
                }
                break;
            }
        }
    }

}
