/*
 * Encodes a text string as a square QR code bitmap, optionally with a logo painted over its
 * center. The public createQrCode overloads fill in defaults (200 pixels, error correction level
 * M, no logo) and all end in the four-argument version. That version scales the logo, computes its
 * centered rectangle, builds the ZXing hints and hands off to renderBitmap. Encoder failures are
 * logged and give a null result instead of an exception.
 */
package com.renvivex.commons.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QRUtil {

	private static final String TAG = "QRUtil";

	private QRUtil() {}

	/**
	 * Level M lets a reader recover roughly 15% of damaged modules, while the logo scaled by
	 * getScaleLogo covers at most a fifth of each side, so at most 4% of the area.
	 */
	private static final ErrorCorrectionLevel DEFAULT_ERROR_CORRECTION_LEVEL = ErrorCorrectionLevel.M;
	public static final int DEFAULT_QR_SIZE = 200;

	private static final String UTF_8 = "utf-8";

	/**
	 * With a zero margin the modules fill the bitmap to its edges, leaving no white border around
	 * the code.
	 */
	private static final int DEFAULT_MARGIN = 0;

	/**
	 * 生成二维码
	 * 
	 * @param content
	 * @return
	 */
	public static Bitmap createQrCode(final String content) {
		return createQrCode(content, DEFAULT_QR_SIZE);
	}

	/**
	 * 生成二维码
	 * 
	 * @param content
	 * @param size -- 二维码大小
	 * @return
	 */
	public static Bitmap createQrCode(final String content, int size) {
		return createQrCode(content, size, DEFAULT_ERROR_CORRECTION_LEVEL);
	}

	/**
	 * 生成二维码
	 * 
	 * @param content
	 * @param size -- 二维码大小
	 * @param errorCorrectionLevel -- 二维码纠错等级
	 * @return
	 */
	public static Bitmap createQrCode(final String content, int size, ErrorCorrectionLevel errorCorrectionLevel) {
		return createQrCode(content, size, null, errorCorrectionLevel);
	}

	/**
	 * 生成二维码
	 * 
	 * @param content
	 * @param size -- 二维码大小
	 * @param logo -- 二维码中间包含的LOGO
	 * @return
	 */
	public static Bitmap createQrCode(final String content, int size, Bitmap logo) {
		return createQrCode(content, size, logo, DEFAULT_ERROR_CORRECTION_LEVEL);
	}

	/**
	 * 生成二维码
	 * 
	 * @param content
	 * @param size -- 二维码大小
	 * @param logo -- 二维码中间包含的LOGO
	 * @param errorCorrectionLevel -- 二维码纠错等级
	 * @return
	 */
	public static Bitmap createQrCode(final String content, int size, Bitmap logo, ErrorCorrectionLevel errorCorrectionLevel) {

		Bitmap result = null;

		// Empty or null content yields null without touching the encoder.
		if (TextUtils.isEmpty(content)) {
			return result;
		}

		try {

			// Scale logo
			logo = getScaleLogo(logo, size);

			int logoW = 0;
			int logoH = 0;
			// With no logo the width and height stay 0, so the rectangle test in renderBitmap
			// never matches and these center values go unused.
			int logoL = size / 2;
			int logoT = size / 2;

			if (logo != null) {
				logoW = logo.getWidth();
				logoH = logo.getHeight();
				// Example: size 200 and a 40x20 scaled logo give left 80 and top 90.
				logoL = (size - logoW) / 2; // center
				logoT = (size - logoH) / 2; // center
			}

			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, UTF_8);
			hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
			hints.put(EncodeHintType.MARGIN, DEFAULT_MARGIN);

			result = renderBitmap(content, size, logo, logoL, logoT, logoW, logoH, hints);

		} catch (WriterException e) {
			RLog.e(TAG, e);
		}

		return result;

	}

	private static Bitmap renderBitmap(final String content, int size, Bitmap logo, int logoL, int logoT, int logoW, int logoH, Map<EncodeHintType, Object> hints) throws WriterException {
		QRCodeWriter writer = new QRCodeWriter();
		BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints);

		int[] pixels = new int[size * size];

		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Inside the logo rectangle the logo pixel wins, but a pixel value of exactly 0
				// (fully transparent black in ARGB) falls back to the QR module beneath, so
				// transparent logo areas still show the code.
				if (x >= logoL && x < logoL + logoW && y >= logoT && y < logoT + logoH) {
					int logoX = x - logoL;
					int logoY = y - logoT;
					int pixelColor = logo == null ? 0 : logo.getPixel(logoX, logoY);
					if (pixelColor == 0) {
						pixelColor = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
					}
					pixels[y * size + x] = pixelColor;
				} else {
					pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
		}

		// Pixels are laid out row by row with stride size, matching the y * size + x index used
		// above.
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, size, 0, 0, size, size);

		return result;
	}

	private static Bitmap getScaleLogo(Bitmap logo, int size) {
		if (logo == null) {
			return null;
		} else {
			Matrix m = new Matrix();
			// The factors fit the logo into a fifth of the QR size while keeping its aspect ratio:
			// size 200 and a 100x50 logo give sx 0.4, sy 0.8 and min 0.4, so the result is 40x20.
			float sx = (float) 1 * size / 5 / logo.getWidth();
			float sy = (float) 1 * size / 5 / logo.getHeight();
			float s = Math.min(sx, sy);
			m.postScale(s, s);
			return Bitmap.createBitmap(logo, 0, 0, logo.getWidth(), logo.getHeight(), m, true);
		}
	}

}
