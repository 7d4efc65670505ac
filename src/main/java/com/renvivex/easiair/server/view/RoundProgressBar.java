/*
 * Circular progress view that draws a full background ring and then hands the progress drawing to
 * drawStyle from CircleProgressView, using the same rectangle. The constructor reads colors, ring
 * width, maximum and style from layout attributes. Their fallbacks are half-transparent black,
 * white, 7 dp, 100 and stroke style. The setters only store values and don't invalidate, so
 * changes show at the next redraw.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.renvivex.easiair.server.ViewStyles;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.screensharepro.server.R;

public class RoundProgressBar extends CircleProgressView {
    private static final int DEFAULT_ROUND_WIDTH = 7;
    private static final int DEFAULT_MAX = 100;
    private Rect rect = new Rect();
    private RectF rectF = new RectF();
    private Paint paint = new Paint();
    private int circleColor;
    private int circleProgressColor;
    private float roundWidth;
    private int roundStyle;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by index, in the styleable's order: ring color, progress color, ring
        // width, max, round style.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, ViewStyles.Styleable.RoundProgressBar);
        circleColor = mTypedArray.getColor(0,
                getResources().getColor(R.color.black_alpha_50));
        circleProgressColor = mTypedArray.getColor(1,
                getResources().getColor(R.color.white));
        roundWidth = mTypedArray.getDimension(2, SystemUtil.dpToPx(DEFAULT_ROUND_WIDTH));
        // max is inherited from CircleProgressView.
        max = mTypedArray.getInteger(3, DEFAULT_MAX);
        roundStyle = mTypedArray.getInt(4, CircleProgressView.STYLE_STROKE);

        // Recycled only after all five values are read; the TypedArray must not be used after
        // this.
        mTypedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The parent draws first, so anything it paints lies under the ring.
        super.onDraw(canvas);
        getDrawingRect(rect);
        // The stroke is centered on the arc path, so the rectangle is inset by half the stroke
        // width to keep the ring inside the view. For example, a 14 px width gives a 7 px inset on
        // each side.
        int offsetUnit = (int) (roundWidth / 2);
        rectF.set(rect.left + offsetUnit, rect.top + offsetUnit, rect.right - offsetUnit, rect.bottom - offsetUnit);
        paint.setColor(circleColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setAntiAlias(true);
        // A 360-degree arc without center lines draws the whole background ring.
        canvas.drawArc(rectF, 0, 360, false, paint);
        paint.setStrokeWidth(roundWidth);

        // The paint is still in stroke mode with the ring width, and is reused for the progress
        // with only the color changed.
        paint.setColor(circleProgressColor);
        // roundStyle is read only from the layout attributes.
        drawStyle(paint, roundStyle, canvas, rectF);
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public int getCircleProgressColor() {
        return circleProgressColor;
    }

    public void setCircleProgressColor(int circleProgressColor) {
        this.circleProgressColor = circleProgressColor;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }
}
