/*
 * Describes a rectangular area by an id and its left-top and right-bottom corners in screen
 * pixels, and converts it to and from a 9-byte message. In the message each coordinate is rescaled
 * to a 0..32767 frame and stored as two bytes, low byte first. The byte-array constructor decodes
 * using a width and height passed by the caller. convertNoTouchAreaToByte encodes using a cached
 * screen size, which it measures from the display unless setScreenSize has already fixed it. Both
 * directions go through accurateDiv, which rounds the ratio to three decimals before it is
 * multiplied.
 */
package com.renvivex.libmcuservice.model;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

import com.renvivex.libmcuservice.constant.IOsdConstants;

import java.io.Serializable;
import java.math.BigDecimal;

public class NoTouchArea implements Serializable {
    public byte mId = IOsdConstants.NO_TOUCH_AREA_DEFAULT_ID_VALUE;// 区域id，默认-2
    public int mLeftTopX; // 窗口左上角点的X坐标
    public int mLeftTopY; // 窗口左上角点的Y坐标
    public int mRightBottomX; // 窗口右下角点的X坐标
    public int mRightBottomY; // 窗口右下角点的Y坐标
    /**
     * Opaque attachment, only stored and returned; it takes no part in the byte encoding or
     * toString, but serializing this instance also serializes it.
     */
    private Object mExtraMsg;
    /**
     * Upper bound of the frame into which screen coordinates are scaled.
     */
    public static final int TOUCH_FRAME_MAX_COORDINATE = 32767;
    private static final long serialVersionUID = -1L;
    /**
     * {0, 0} means not yet measured; only convertNoTouchAreaToByte reads it.
     */
    private int[] mScreenSize = {0, 0};

    // 框选区域
    public NoTouchArea(byte areaId, int leftTopX, int leftTopY, int rightBottomX,
                       int rightBottomY) {
        mId = areaId;
        mLeftTopX = leftTopX;
        mLeftTopY = leftTopY;
        mRightBottomX = rightBottomX;
        mRightBottomY = rightBottomY;
    }

    // 框选区域
    public NoTouchArea(int leftTopX, int leftTopY, int rightBottomX,
                       int rightBottomY) {
        // mId keeps its field default here.
        mLeftTopX = leftTopX;
        mLeftTopY = leftTopY;
        mRightBottomX = rightBottomX;
        mRightBottomY = rightBottomY;
    }

    /**
     * @param msg    byte[] data
     * @param pScreenWidth screen.width
     * @param pScreenHeight screen.height
     */
    public NoTouchArea(byte[] msg, int pScreenWidth, int pScreenHeight) {
        Log.d("OsdConverUtils", "pScreenWidth: " + pScreenWidth + " pScreenHeight: " + pScreenHeight);
        // Any other length leaves the id at its default and all corners at 0. Byte 0 is the id;
        // each coordinate follows as low then high byte, e.g. msg[1]=0xFF, msg[2]=0x3F gives
        // 16383, ratio 0.500, times width 1920 is 960.
        if (msg.length == 9) {
            mId = msg[0];
            mLeftTopX = convertToScreenFrameCoordinate(changeHighLowBitToInt(msg[2], msg[1]), pScreenWidth);
            mLeftTopY = convertToScreenFrameCoordinate(changeHighLowBitToInt(msg[4], msg[3]), pScreenHeight);
            mRightBottomX = convertToScreenFrameCoordinate(changeHighLowBitToInt(msg[6], msg[5]), pScreenWidth);
            mRightBottomY = convertToScreenFrameCoordinate(changeHighLowBitToInt(msg[8], msg[7]), pScreenHeight);
        }
    }

    public void setId(byte id) {
        mId = id;
    }

    /**
     * Pins the size to 1920x1080 so measureScreenSize skips the display query.
     */
    public void setScreenSize() {
        mScreenSize = new int[]{1920, 1080};
    }

    /**
     * WIN_CORNERS: id leftTopXL leftTopXH leftTopYL leftTopYH rightBottomXL rightBottomXH
     * rightBottomYL rightBottomYH
     *
     * @param context the context
     * @return byte[]
     */
    public byte[] convertNoTouchAreaToByte(Context context) {
        // Must run before the scaling below: with a zero size accurateDiv would divide by zero.
        measureScreenSize(context);
        // Same layout as the byte constructor reads: id at 0, left-top X/Y at 1-4, right-bottom
        // X/Y at 5-8. E.g. X 960 on width 1920 scales to 16383 and is stored as FF 3F.
        byte[] arrayAreaByte = new byte[9];
        arrayAreaByte[0] = mId;
        int leftTopXLen = 2;
        byte[] leftTopXArray = changeIntToByteArrays(
                leftTopXLen, convertToTouchFrameCoordinate(mLeftTopX, mScreenSize[0]));
        System.arraycopy(leftTopXArray, 0, arrayAreaByte, 1, leftTopXLen);

        int leftTopYLen = 2;
        byte[] leftTopYArray = changeIntToByteArrays(
                leftTopYLen, convertToTouchFrameCoordinate(mLeftTopY, mScreenSize[1]));
        System.arraycopy(leftTopYArray, 0, arrayAreaByte, 3, leftTopYLen);

        int rightBottomXLen = 2;
        byte[] rightBottomXArray = changeIntToByteArrays(
                rightBottomXLen, convertToTouchFrameCoordinate(mRightBottomX, mScreenSize[0]));
        System.arraycopy(rightBottomXArray, 0, arrayAreaByte, 5, rightBottomXLen);

        int rightBottomYLen = 2;
        byte[] rightBottomYArray = changeIntToByteArrays(
                rightBottomYLen, convertToTouchFrameCoordinate(mRightBottomY, mScreenSize[1]));
        System.arraycopy(rightBottomYArray, 0, arrayAreaByte, 7, rightBottomYLen);
        printHexString(arrayAreaByte, "OsdService");
        return arrayAreaByte;
    }

    /**
     * @param length long len,低字节在前，高字节在后
     * @param n      int n
     * @return byte[]
     */
    private static byte[] changeIntToByteArrays(int length, int n) {
        // Length 0 or less returns null; length 2 is little-endian, e.g. 16383 gives {0xFF, 0x3F};
        // any other positive length fills only b[0] with the low byte and leaves the rest zero.
        byte[] b = (length <= 0) ? null : new byte[length];
        if (length > 0) {
            if (length == 2) {
                b[1] = (byte) ((n >>> 8) & 0xFF);
                b[0] = (byte) (n & 0xFF);
            } else {
                b[0] = (byte) (n & 0xFF);
            }
            printHexString(b, "OsdService");
        }
        return b;
    }

    public Object getExtraMsg() {
        return mExtraMsg;
    }

    public void setExtraMsg(Object extraMsg) {
        mExtraMsg = extraMsg;
    }

    @Override
    public String toString() {
        return "mAreaId: " + mId + " mLeftTop: (" + mLeftTopX + "," + mLeftTopY
                + ") mRightBottom:(" + mRightBottomX + "," + mRightBottomY + ")";
    }

    /**
     * Prints each byte as two lowercase hex digits followed by a space to standard output, then a
     * blank line.
     */
    public static void printHexString(byte[] b, String tag) {
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            System.out.print(hex + " ");
        }
        System.out.println("\n");
    }

    /**
     * 屏幕坐标转32767坐标系.
     *
     * @param coordinate   the coordinate
     * @param screenAttach the screen attach
     * @return int
     */
    private int convertToTouchFrameCoordinate(int coordinate, int screenAttach) {
        // The factor is rounded first and the product truncated: width 1920 gives 32767/1920 =
        // 17.066, and 17.066 * 960 = 16383.36 becomes 16383.
        int touchCoordinate = (int) (
                accurateDiv(TOUCH_FRAME_MAX_COORDINATE, screenAttach, 3) * coordinate);
        // The clamp goes to 32762, five below the maximum; e.g. X 1921 on width 1920 gives 32783
        // and is replaced.
        if (touchCoordinate > TOUCH_FRAME_MAX_COORDINATE) {// 防止出现超过32767的坐标
            touchCoordinate = TOUCH_FRAME_MAX_COORDINATE - 5;
        }
        // Negative screen coordinates give negative products, which are floored to 0.
        if (touchCoordinate < 0) {
            touchCoordinate = 0;
        }
        return touchCoordinate;
    }

    /**
     * 32767坐标系转屏幕坐标.
     *
     * @param touchAttachCoordinate the coordinate
     * @return int
     */
    private int convertToScreenFrameCoordinate(int touchAttachCoordinate, int screenAttach) {
        // The ratio keeps three decimals, so the result moves in steps of one thousandth of the
        // dimension; 32767 maps to 1.000, the full width or height.
        return (int) (accurateDiv(
                touchAttachCoordinate, TOUCH_FRAME_MAX_COORDINATE, 3) * screenAttach);
    }

    private void measureScreenSize(Context context) {
        // Once both dimensions are non-zero the cached size is reused, so the display is queried
        // at most once while it reports a non-zero size.
        if (mScreenSize[0] != 0 && mScreenSize[1] != 0) {
            return;
        }
        Point point = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealSize gives the full display size, including areas covered by system bars.
        windowManager.getDefaultDisplay().getRealSize(point);
        mScreenSize[0] = point.x;
        mScreenSize[1] = point.y;
    }

    /**
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指
     * 定精度，以后的数字四舍五入。
     *
     * @param v1    被除数
     * @param v2    除数
     * @param scale 表示表示需要精确到小数点以后几位。
     * @return 两个参数的商
     */
    private static double accurateDiv(double v1, double v2, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        // Going through Double.toString builds the decimal value as printed rather than the exact
        // binary expansion; HALF_UP then rounds to the given scale.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();

    }

    /**
     * 高位 低位 合成short
     */
    public static int changeHighLowBitToInt(byte high, byte low) {
        // Only the low byte is masked, so a high byte with its top bit set gives a negative
        // result, e.g. high 0x80, low 0x00 yields -32768; high 0x3F, low 0xFF yields 16383.
        return (high << 8) + (low & 0xFF);
    }
}
