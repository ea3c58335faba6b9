/*
 * Bitmap helpers for scaling, sampled decoding from content URIs, overlaying one bitmap on
 * another, dp/px conversion, building android.resource URIs and capturing a view.
 * decodeSampledBitmap drives the main path: openImageStream supplies a stream, and a bounds-only
 * decode fills in the source size. calculateInSampleSize turns that size into a sampling factor,
 * and a second stream is decoded through decodeStreamWithRetry, which lowers memory use after each
 * OutOfMemoryError. The other methods work on their own, except that overlayBitmapFromBottomRight
 * uses dpToPx for its margins.
 */
package com.valvavia.base.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;

import com.valvavia.base.app.BaseApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

	private static final String TAG = "ImageUtil";
	
	private static final boolean DEBUG_ENABLED = true;

	public static Bitmap scaleBitmap(Bitmap bMap, float scaleWidth,
			float scaleHeight) {
		Bitmap resizedBitmap = null;
		int width = 0;
		int height = 0;
		// A null input skips scaling and comes back as null. The factors apply per axis, so 0.5f
		// and 0.5f turn 400x300 into 200x150.
		if (bMap != null) {
			width = bMap.getWidth();
			height = bMap.getHeight();

			Matrix matrix = new Matrix();

			// resize the bit map
			matrix.setScale(scaleWidth, scaleHeight);

			// recreate the new Bitmap
			resizedBitmap = Bitmap.createBitmap(bMap, 0, 0, width, height,
					matrix, true);
		}
		// Falls back to the original bitmap if no scaled copy was produced.
		if (resizedBitmap != null) {
			return resizedBitmap;
		}
		return bMap;
	}
	
	/**
	 * 图片选项配置
	 * @param options   配置对象
	 * @param reqWidth  目标宽
	 * @param reqHeight 目标高
	 * @return inSampleSize
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		 // outWidth and outHeight must already hold the source size, as left by a decode with
		 // inJustDecodeBounds set. A request of -1 for one side means that side is unconstrained.
		 int height = options.outHeight;
		 int width = options.outWidth;
		 int inSampleSize = 1;
		 float wRate = (float)width / (float)reqWidth;
		 float hRate = (float)height / (float)reqHeight;
		 
		LogUtil.debug(TAG, "<File: ImageUtil  Func: calculateInSampleSize> Bitmap height : " + height + "      Bitmap  width : " + width );
		LogUtil.debug(TAG, "<File: ImageUtil  Func: calculateInSampleSize> Requst height : " + reqHeight + "      Request width : " + reqWidth );

		// Only the height is given. For example, a 3000-pixel-tall image requested at 1000 gives
		// hRate 3.0 and a factor of 3.
		if(reqWidth == -1 && reqHeight > 0) {
			inSampleSize = Math.round(hRate);
		}
		if(reqWidth > 0 && reqHeight == -1) {
			inSampleSize = Math.round(wRate);
		}

		if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight||width > reqWidth)) {
			LogUtil.debug(TAG, "<File: ImageUtil  Func: calculateInSampleSize> wRate : " + wRate+ "    hRate : " + hRate);

			// Both sides are given and the image is larger, so the larger ratio wins and both
			// sides fit. For example, 4000x3000 into 1000x1000 gives wRate 4.0 and hRate 3.0, so
			// the factor is 4; an image within both bounds keeps 1.
			if( wRate > hRate){
				inSampleSize = Math.round(wRate);
			}else{
				inSampleSize = Math.round(hRate);
			}
		}
		
		 LogUtil.debug(TAG, "<File: ImageUtil  Func: calculateInSampleSize> inSampleSize : " + inSampleSize);
		return inSampleSize;
	}

	public static Bitmap decodeBitmapResource(Context context, int resId) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at full resolution with no sampling.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(context.getResources(), resId,
				options);
	}

	/**
	 * Makes up to 8 attempts, doubling inSampleSize after each OutOfMemoryError (1, 2, 4, ...) so
	 * later attempts need less memory; returns null if every attempt fails. The stream is buffered
	 * and marked, so each retry reads the image from its start again.
	 */
	private static Bitmap decodeStreamWithRetry(InputStream inputStream,
			BitmapFactory.Options options) {
		int count = 8;
		boolean isOOM = true;
		Bitmap bitmap = null;
		inputStream = new BufferedInputStream(inputStream);
		inputStream.mark(Integer.MAX_VALUE);

		while (isOOM && count > 0) {
			try {
				bitmap = BitmapFactory.decodeStream(inputStream, null, options);
				isOOM = false;
			} catch (java.lang.OutOfMemoryError e) {
				LogUtil.error(TAG,
						"<File: ImageUtil  Func: compressBitmap> OutOfMemoryError.  count : "
								+ count);
				// Each retry halves the linear resolution of the previous attempt, which needs
				// about a quarter of the pixel memory.
				options.inSampleSize = options.inSampleSize * 2;
				if (null != bitmap && !bitmap.isRecycled()) {
					bitmap.recycle();
					bitmap = null;
				}
				// Requests a collection and pauses, so memory from the failed attempt can be
				// reclaimed before the next decode.
				System.gc();
				// 睡眠100ms
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				try {
					// Rewinds to the mark set before the loop. The Integer.MAX_VALUE read limit
					// keeps the mark valid however far the failed decode read.
					inputStream.reset();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				--count;
			}
		}
		return bitmap;
	}

	private static Bitmap overlayBitmap(Bitmap firstBitmap,
			Bitmap secondBitmap, int x, int y) {
		if (firstBitmap == null) {
			return null;
		}
		// The result is a new ARGB_8888 bitmap the size of the first image, so any part of the
		// second image beyond those bounds is clipped.
		Bitmap canvasBitmap = Bitmap.createBitmap(firstBitmap.getWidth(),
				firstBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBitmap);
		canvas.drawBitmap(firstBitmap, 0, 0, null);
		canvas.drawBitmap(secondBitmap, x, y, null);
		canvas.save();
		canvas.restore();
		return canvasBitmap;
	}

	public static Bitmap overlayBitmapFromBottomRight(Context context,
			Bitmap firstBitmap, Bitmap secondBitmap, int rightMargin,
			int bottomMargin) {
		// Places the second bitmap so that its right and bottom edges sit the given dp margins
		// inside the first. At density 2, a 200-wide first bitmap, a 50-wide second bitmap and a
		// 10dp margin give x = 200 - 50 - 20 = 130.
		return overlayBitmap(
				firstBitmap,
				secondBitmap,
				firstBitmap.getWidth() - secondBitmap.getWidth()
						- dpToPx(context, rightMargin),
				firstBitmap.getHeight() - secondBitmap.getHeight()
						- dpToPx(context, bottomMargin));
	}

	/**
	 * Synchronized on the class, so only one sampled decode runs at a time.
	 */
	public synchronized static Bitmap decodeSampledBitmap(
			ContentResolver tContentResolver, Uri uri, int widgth, int hight) {

		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		InputStream inputStream = openImageStream(tContentResolver, uri);
		if (null != inputStream) {
			try {
				// With inJustDecodeBounds true, this reads only the image header into options and
				// returns no pixels.
				BitmapFactory.decodeStream(inputStream, null, options);
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			return null;
		}

		// 计算 inSampleSize
		options.inSampleSize = calculateInSampleSize(options, widgth, hight);
		options.inJustDecodeBounds = false;

		// A fresh stream is opened because the bounds pass read and closed the first one. If this
		// open fails, the method returns null.
		inputStream = openImageStream(tContentResolver, uri);
		if (null != inputStream) {
			try {
				bitmap = decodeStreamWithRetry(inputStream, options);
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * dp转px
	 * @param dp
	 * @return
	 */
	public static int dpToPxDefault(float dp) {
		return dpToPx(BaseApplication.getInstance(),dp);
	}

	/**
	 * dp转px
	 * @param mContext
	 * @param dp
	 * @return
	 */
	public static int dpToPx(Context mContext, float dp) {
		float scaledDensity = mContext.getResources().getDisplayMetrics().density;
		// Adding 0.5f before truncating rounds a positive result to the nearest integer: 3dp at
		// density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dp * scaledDensity + 0.5f);
	}

	private static InputStream openImageStream(
			ContentResolver tContentResolver, Uri uri) {
		InputStream inputStream = null;
		LogUtil.debug(TAG,
				"<File: ImageUtil  Func: getImageInputStream> uri : " + uri);
		try {
			inputStream = tContentResolver.openInputStream(uri);
		} catch (Exception e) {
			LogUtil.error(TAG,
					"<File: ImageUtil  Func: getImageInputStream> FileNotFoundException, input is null.");
			e.printStackTrace();
		}
		return inputStream;
	}

	/**
	 * 得到指定资源的uri
	 * 
	 * @param pContext
	 * @param iResId
	 * @return
	 */
	public static Uri getResourceUri(Context pContext, int iResId) {
		Uri uri = null;
		try {
			// A restricted context for the app's own package supplies the Resources used to name
			// the resource's package, type and entry.
			Context res = pContext.createPackageContext(
					pContext.getPackageName(), Context.CONTEXT_RESTRICTED);
			Resources r = res.getResources();
			String packageName = res.getPackageName();
			String resPackageName = r.getResourcePackageName(iResId);
			String resTypeName = r.getResourceTypeName(iResId);
			String resEntryName = r.getResourceEntryName(iResId);
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE);
			builder.encodedAuthority(packageName);
			builder.appendEncodedPath(resTypeName);
			// 资源不属于本应用包时带上资源所在包名
			if (!packageName.equals(resPackageName)) {
				builder.appendEncodedPath(resPackageName + ":" + resEntryName);
			} else {
				builder.appendEncodedPath(resEntryName);
			}
			uri = builder.build();
		} catch (Exception e) {
			// 资源不存在时返回 null
		}
		LogUtil.debug(TAG, "uri : " + uri);
		return uri;
	}

	public static int pxToDp(Context pContext, float fPx) {
		final float ldensity = pContext.getResources().getDisplayMetrics().density;
		LogUtil.debug(TAG, "<func: px2dp> denisty:" + ldensity);
		// The same rounding as dpToPx in reverse: 9px at density 2 is 4.5, plus 0.5 gives 5.
		return (int) (fPx / ldensity + 0.5f);
	}

	// 截图布局
	public static Bitmap captureViewBitmap(View view) {
		// Turns on the view's drawing cache, builds it and returns the cache's bitmap.
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

}
