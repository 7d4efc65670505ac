/*
 * Glide bitmap transformation that draws a bitmap onto an ARGB_8888 bitmap of the same size, with
 * its corners rounded by a fixed radius. The constructors turn a dp value into pixels once.
 * transform hands the source to roundBitmap, and getId adds the radius to the cache key so that
 * different radii never share a cached result.
 */
package com.renvivex.easiair.server.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * 圆角图片处理
 */

public class RoundedCornersTransformation extends BitmapTransformation {

    /**
     * Per instance, so each transformation keeps its own radius. The value is in
     * pixels, not dp.
     */
    private float radius = 0;

    /**
     * Radius of corners to be modified in the bitmap returned by this transform.
     */
    public RoundedCornersTransformation(Context context) {
        this(context, 3);        //默认圆角3dp
    }

    /**
     * Custom radius, in dp.
     *
     * @param dp radius in dp
     */
    public RoundedCornersTransformation(Context context, int dp) {
        super(context);
        // The density comes from the system display metrics, not from the context passed in; for
        // example, 3 dp at density 2.0 gives a 6 px radius.
        radius = dp * Resources.getSystem().getDisplayMetrics().density;
    }


    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are ignored, so the result always has the source's own width and
        // height.
        return roundBitmap(pool, toTransform);
    }

    @Override
    public String getId() {
        return "RoundedCornersTransformation" + radius;
    }

    private Bitmap roundBitmap(BitmapPool pool, Bitmap source) {
        if (source == null) {
            return null;
        } else {
            // A pooled bitmap of the same size is reused when the pool has one; otherwise a new
            // bitmap is allocated.
            Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            // The CLAMP shader paints source pixels at their own coordinates. Only the rounded
            // rectangle over the full bounds is drawn, so pixels outside the corner curves are
            // never painted.
            paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            RectF rectF = new RectF(0, 0, source.getWidth(), source.getHeight());
            canvas.drawRoundRect(rectF, radius, radius, paint);
            return result;
        }
    }
}
