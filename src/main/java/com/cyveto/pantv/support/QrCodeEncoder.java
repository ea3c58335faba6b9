/*
 * Turns a string into a QR code bitmap. ZXing encodes the string as UTF-8 into a bit matrix, and
 * each set module becomes an opaque black pixel and each clear one a white pixel.
 */
package com.cyveto.pantv.support;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

/**
 * 使用谷歌的zxing开源库生成二维码
 */
public class QrCodeEncoder {
	
	/**
	 * 生成二维码bitmap
	 */
	public static Bitmap encodeQrCode(String content, int widthPix, int heightPix) throws WriterException {

		Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
		hst.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 设置字符编码
		BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hst);

		// 下面这里按照二维码的算法，逐个生成二维码的图片，
		// 两个for循环是图片横列扫描的结果
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Pixels are stored row by row, so (x, y) sits at y*width + x. With width 200, the
			// point (3, 2) is index 403.
			int xMatrix = y * width;
			for (int x = 0; x < width; x++) {

				if (matrix.get(x, y))
					pixels[xMatrix + x] = 0xff000000;
				else
					pixels[xMatrix + x] = Color.WHITE;
			}
		}
		// ARGB_8888 keeps the full 32-bit colours written into pixels.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

}
