package jp.co.dalvozo.mecl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap creation and decoding that gives null instead of failing when memory runs out. With
 * inJustDecodeBounds set, the decoders fill only the options and return null, as BitmapFactory
 * does.
 */
public final class BitmapUtils
{
	private BitmapUtils()
	{
	}

	public static Bitmap createBitmap(int width, int height, Bitmap.Config config)
	{
		try {
			return Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap createScaledBitmap(Bitmap src, int width, int height)
	{
		try {
			return Bitmap.createScaledBitmap(src, width, height, true);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap decodeByteArray(byte[] data, int offset, int length)
	{
		return decodeByteArray(data, offset, length, null);
	}

	public static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options options)
	{
		try {
			return BitmapFactory.decodeByteArray(data, offset, length, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap decodeResource(Resources res, int id)
	{
		return decodeResource(res, id, null);
	}

	public static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options)
	{
		try {
			return BitmapFactory.decodeResource(res, id, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Largest power of two that keeps the decoded image at least as large as the requested size
	 * on both sides. For example 4000x3000 into 1000x700 gives 4.
	 */
	public static int getBitmapSampleSize(int width, int height, int reqWidth, int reqHeight)
	{
		int sampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}
}
