/*
 * Decodes image files into display-sized bitmaps, rotates them by EXIF orientation, writes them as
 * JPEG, computes how a bitmap fits a view, and extracts video frames as thumbnails. The decode
 * paths first read only the bounds with inJustDecodeBounds, then pick an inSampleSize against a
 * 1920 by 1080 limit. Thumbnails flow from getThumbnail to loadThumbnail to createVideoThumbnail,
 * which stores its result in a path-keyed cache of soft references. Every cache method is static
 * synchronized and so shares the ImageUtils.class lock.
 */
package com.renvivex.easiair.server.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

import com.renvivex.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 图像处理类
 *
 */
public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();
    private static final float MAX_WIDTH = 1920;
    private static final float MAX_HEIGHT = 1080;
    /**
     * The garbage collector may clear soft references, and null bitmaps are stored too, so a
     * present key can still yield null; each lookup checks get() before use.
     */
    private static final Map<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
    private static final int THUMBNAIL_SIZE = 480;

    private ImageUtils() {
    }

    /**
     * 是否是长图
     */
    public static boolean isPortrait(String filePath) {
        // Reads only the header and allocates no pixels; a square image returns false.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath,options);
        return options.outHeight > options.outWidth;
    }


    /**
     * Compares the longer side with MAX_WIDTH and the shorter with MAX_HEIGHT, so orientation does
     * not matter, then takes the larger of the two smallest divisors that fit, using integer
     * division. For 4000 by 3000, 4000/3 is 1333 and 3000/3 is 1000, so both loops stop at 3 and
     * the result is 3. The result is 1 when nothing exceeds the limits, otherwise at least 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options) {
        int max = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
        int min = options.outWidth < options.outHeight ? options.outWidth : options.outHeight;
        int wSample;
        int hSample;
        int sample;
        if (max <= MAX_WIDTH && min <= MAX_HEIGHT) {
            sample = 1;
        } else {
            for (wSample = 2; max / wSample > MAX_WIDTH; ++wSample) {
            }
            for (hSample = 2; min / hSample > MAX_HEIGHT; ++hSample) {
            }
            sample = wSample > hSample ? wSample : hSample;
        }
        return sample;
    }

    /**
     * 读取指定大小的缩略图
     * @param filePath 文件路径
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     * @return 图片
     */
    public static Bitmap decodeSampledBitmap(String filePath, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Ratios are rounded, not floored, and the thumbnail floor below can lower the result. For
        // a 4000 by 3000 file with a 200 by 200 target, ratios 20 and 15 give 20. Since 4000/20 is
        // under 480, the floor becomes 4000/480 = 8. Since 3000/8 is under 480, it becomes
        // 3000/480 = 6. As 4000/6 is not above 1920, the final sample size is 6.
        int widthRatio = Math.round((float) options.outWidth / maxWidth);
        int heightRatio = Math.round((float) options.outHeight / maxHeight);
        int inSampleSize = Math.max(widthRatio, heightRatio);
        inSampleSize = inSampleSize >= 1 ? inSampleSize : 1;
        // 尽量保证采样后的宽高不小于 THUMBNAIL_SIZE
        int thumbnailSampleSize = inSampleSize;
        if (options.outWidth / thumbnailSampleSize < THUMBNAIL_SIZE) {
            thumbnailSampleSize = options.outWidth / THUMBNAIL_SIZE;
            thumbnailSampleSize = thumbnailSampleSize >= 1 ? thumbnailSampleSize : 1;
        }
        if (options.outHeight / thumbnailSampleSize < THUMBNAIL_SIZE) {
            thumbnailSampleSize = options.outHeight / THUMBNAIL_SIZE;
            thumbnailSampleSize = thumbnailSampleSize >= 1 ? thumbnailSampleSize : 1;
        }

        // 宽高仍同时超出最大尺寸时，沿用按目标尺寸计算的采样率
        if (!((options.outWidth / thumbnailSampleSize > MAX_WIDTH) && (options.outHeight / thumbnailSampleSize > MAX_HEIGHT))) {
            inSampleSize = thumbnailSampleSize;
        }

        options.inSampleSize = inSampleSize > 1 ? inSampleSize : 1;
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inDither = false;
        // RGB_565 stores two bytes per pixel and drops alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmapTemp = null;
        try {
            bitmapTemp = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError e) {
            Logger.f(TAG, "getBitmapFromFile OOM", e);
        }
        // A failed or out-of-memory decode yields a 1 by 1 placeholder, so this method never
        // returns null and callers see a tiny bitmap instead of a failure.
        if (bitmapTemp == null) {
            bitmapTemp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return bitmapTemp;
    }

    /**
     * 图片旋转
     * @param bitmap 图片
     * @param rotationDegree 旋转度数
     * @return 目标图片
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotationDegree) {
        // Ownership rule: once the rotated copy is created, the input is recycled and must not be
        // used again; with zero degrees, a null input or a failed copy, the same object comes back
        // unrecycled.
        if (rotationDegree != 0 && bitmap != null) {
            Bitmap bitmapTmp = null;
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate((float) rotationDegree);

            try {
                bitmapTmp = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
            } catch (OutOfMemoryError e) {
                Logger.f(TAG, "rotateBitmap OOM", e);
            } catch (NullPointerException e) {
                Logger.f(TAG, "rotateBitmap error", e);
            } catch (RuntimeException e) {
                Logger.f(TAG, "rotateBitmap error", e);
            }

            if (bitmapTmp != null) {
                bitmap.recycle();
                bitmap = bitmapTmp;
            }
        }
        return bitmap;
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        // Writes JPEG at quality 100 over any file at path; null arguments do nothing, and errors
        // are only logged, so the caller gets no result.
        if (bitmap != null && path != null) {
            File cacheFile = new File(path);
            FileOutputStream outStream = null;

            try {
                outStream = new FileOutputStream(cacheFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.close();
                // Nulling after the close means the finally block closes the stream only when the
                // write or this close threw first.
                outStream = null;
            } catch (FileNotFoundException e) {
                Logger.f(TAG, "compressAndSaveFile error", e);
            } catch (IOException e) {
                Logger.f(TAG, "compressAndSaveFile error", e);
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        Logger.f(TAG, "compressAndSaveFile close io error", e);
                    }
                }

            }

        }
    }

    public static Rect computeCropRect(int bitmapWidth, int bitmapHeight, float viewWidth, float viewHeight) {
        // Returns the centred rectangle the bitmap occupies when scaled uniformly to fit inside
        // the view. For a 1000 by 500 bitmap in an 800 by 800 view the scale is 0.8, giving left
        // 0, top 200, right 800, bottom 600.
        Rect rect = new Rect();
        float scale = viewWidth / (float) bitmapWidth;
        float yScale = viewHeight / (float) bitmapHeight;
        // 取较小的缩放比例
        if (!(scale < yScale)) {
            scale = yScale;
        }

        rect.left = (int) ((viewWidth - scale * (float) bitmapWidth) / 2.0F);
        rect.top = (int) ((viewHeight - scale * (float) bitmapHeight) / 2.0F);
        rect.right = (int) ((float) viewWidth - (float) rect.left);
        rect.bottom = (int) ((float) viewHeight - (float) rect.top);
        return rect;
    }

    /**
     * @param displayWidth  显示宽度
     * @param displayHeight 显示高度
     */
    public static Matrix computeFitMatrix(Bitmap bitmap, float displayWidth, float displayHeight) {
        // Builds the same fit as computeCropRect as a scale-then-translate matrix; a null bitmap
        // gives the identity matrix.
        Matrix matrix = new Matrix();

        if (bitmap != null) {
            float xScale = displayWidth / (float) bitmap.getWidth();
            float yScale = displayHeight / (float) bitmap.getHeight();
            float scale = xScale < yScale ? xScale : yScale;
            matrix.postScale(scale, scale);
            matrix.postTranslate((displayWidth - (float) bitmap.getWidth() * scale) / 2.0F, (displayHeight - (float) bitmap.getHeight() * scale) / 2.0F);
        }

        return matrix;
    }

    public static float computeScale(Bitmap bitmap, float displayWidth, float displayHeight) {
        // Returns the fit scale after a quarter turn, with width and height swapped, divided by
        // the current fit scale; the bitmap must be non-null. For a 1600 by 900 bitmap on a 1600
        // by 900 display the fit is 1 and the turned fit is min(1600/900, 900/1600) = 0.5625, so
        // 0.5625 is returned.
        float xScale = displayWidth / (float) bitmap.getWidth();
        float yScale = displayHeight / (float) bitmap.getHeight();

        float fitScale = xScale < yScale ? xScale : yScale;

        xScale = displayWidth / (float) bitmap.getHeight();
        yScale = displayHeight / (float) bitmap.getWidth();

        float scale = xScale < yScale ? xScale : yScale;

        return scale / fitScale;
    }

    public static int getExifOrientation(String filepath) {
        // Maps EXIF orientation values 3, 6 and 8 to 180, 90 and 270 degrees for rotateBitmap; a
        // missing tag, any other value, or an unreadable file returns 0.
        int degree = 0;
        ExifInterface exif;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException e) {
            Logger.f(TAG, "getExifOrientation error", e);
            return degree;
        }

        int orientation = exif.getAttributeInt("Orientation", 1);
        switch (orientation) {
            case 3:
                degree = 180;
                break;
            case 6:
                degree = 90;
                break;
            case 8:
                degree = 270;
                break;
            default:
                break;
        }

        return degree;
    }

    /**
     * 获取缩略图
     * 如果缓存中存在，则直接返回缓存的缩略图
     * 否则读取缩略图，并放入缓存中
     *
     * @param filePath  缩略图文件位置
     * @param maxSize   压缩最小尺寸
     * @param useCache  是否使用缓存
     * @return 图片
     */
    public static synchronized Bitmap loadThumbnail(String filePath, int maxSize, boolean useCache) throws IOException {
        // The cache is consulted only when useCache is true; on a miss, a cleared reference or a
        // cached null, the frame is extracted again.
        if (useCache && bitmapCache.containsKey(filePath) && bitmapCache.get(filePath).get() != null) {
            return bitmapCache.get(filePath).get();
        } else {
            return createVideoThumbnail(filePath, maxSize, useCache);
        }
    }

    /**
     * 获取缩略图
     * 如果缓存中存在，则读取缓存中存储的缩略图
     * 否则读取，写入缓存中
     * 该接口处理互斥
     * @param filePath
     *            文件路径
     * @param maxSize
     *            压缩最小尺寸
     */
    public static synchronized Bitmap getThumbnail(String filePath, int maxSize, boolean useCache) throws IOException {
        Bitmap result = null;
        if (useCache && bitmapCache.containsKey(filePath) && bitmapCache.get(filePath).get() != null) {
            result = bitmapCache.get(filePath).get();
        } else {
            // The method already holds the ImageUtils.class monitor, and Java monitors are
            // reentrant, so this block nests on the same lock.
            synchronized (ImageUtils.class) {
                result = loadThumbnail(filePath, maxSize, useCache);
            }
        }
        return result;
    }

    /**
     * 获取内存中缓存的图片
     */
    public static synchronized Bitmap getCachedBitmap(String filePath) {
        // Looks up without loading: null when the path was never cached, its stored bitmap was
        // null, or the soft reference was cleared.
        if (bitmapCache.containsKey(filePath)) {
            return bitmapCache.get(filePath).get();
        }
        return null;
    }

    /**
     * 获取视频的缩略图
     *
     * @param filePath 缩略图文件位置
     * @param maxSize  压缩最小尺寸
     */
    private static Bitmap createVideoThumbnail(String filePath, int maxSize, boolean useCache) throws IOException {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(filePath);
            bitmap = retriever.getFrameAtTime();
            if (bitmap != null) {
                if (bitmap.getWidth() > maxSize && bitmap.getHeight() > maxSize) {
                    float scale;
                    if (bitmap.getWidth() < bitmap.getHeight()) {
                        // Integer division happens before widening to float: for 1920 by 1080 with
                        // maxSize 480, the shorter side gives 1080/480 = 2, so the frame becomes
                        // 960 by 540. Only frames with both sides over maxSize are scaled.
                        scale = bitmap.getWidth() / maxSize;
                    } else {
                        scale = bitmap.getHeight() / maxSize;
                    }

                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) ((float) bitmap.getWidth() / scale), (int) ((float) bitmap.getHeight() / scale), false);
                }
            }
        } catch (IllegalArgumentException e) {
            Logger.f(TAG, "doGetThumbnailFromVideoFile error", e);
        } catch (RuntimeException e) {
            // A RuntimeException during scaling leaves the unscaled frame in bitmap, while out of
            // memory discards it.
            Logger.f(TAG, "doGetThumbnailFromVideoFile error", e);
        } catch (OutOfMemoryError e) {
            Logger.f(TAG, "doGetThumbnailFromVideoFile OOM", e);
            bitmap = null;
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException e) {
                Logger.f(TAG, "doGetThumbnailFromVideoFile error", e);
            }
        }

        if (useCache) {
            // A null result is cached as well, and the get() checks in the lookups treat it as a
            // miss.
            bitmapCache.put(filePath, new SoftReference<Bitmap>(bitmap));
        }
        return bitmap;
    }
}
