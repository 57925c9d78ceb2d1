/*
 * Decodes page images out of one shared byte buffer and joins two pages side by side. Each index
 * entry is a comma-separated line whose fields hold the page number, byte offset and byte length.
 * createBitmapImage finds the entry with getImageIndexData and passes its offset and length to
 * createImage.
 */
package jp.co.renvelor.papylessapps.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

public class ImageFactory {
	
	private final static String TAG = ImageFactory.class.getSimpleName();


	public static Bitmap createBitmapImage(byte[] data, String[] index_data, int page) {

		String[] page_data = getImageIndexData(index_data, page);		

		if(page_data == null) {
			return null;		// error
		}

		return createImage(data, Integer.parseInt(page_data[1]), Integer.parseInt(page_data[2]));
	}

	/**
	 * Any Throwable from decoding, including out-of-memory errors, yields null, the same result as
	 * bytes that cannot be decoded.
	 */
	public static Bitmap createImage(byte[] data, int offset, int length) {

		Bitmap jpeg = null;

		try {
			jpeg = BitmapFactory.decodeByteArray(data, offset, length);
		} catch (Throwable e) {
			jpeg = null;
		}

		return jpeg;
	}


	/**
	 * The entry is taken by position, page - 1, so page 3 reads index_data[2]; if its first field
	 * is not 3, null is returned.
	 */
	public static String[] getImageIndexData(String[] index_data, int page) {

		String[] data = index_data[page - 1].split(",");
		if(Integer.parseInt(data[0]) != page) {
			return null;		// error
		}

		return data;
	}


	public static Bitmap composeBitmapImageHorizon(Bitmap bmp0, Bitmap bmp1) {
		
		int width0 = bmp0.getWidth();
		int height0 = bmp0.getHeight();
		int width1 = bmp1.getWidth();
		int height1 = bmp1.getHeight();
		
		int max_width = Math.max(width0, width1);
		int max_height = Math.max(height0, height1);
		Log.d(TAG, "max_size="+max_width+", "+max_height);

		// Each page gets a slot as wide as the wider page; with pages of 600x800 and 500x900 the
		// result is 1200x900.
		Bitmap bmp = Bitmap.createBitmap(max_width*2, max_height, Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bmp);

		int x0 = (max_width - width0) / 2;
		int y0 = (max_height - height0) / 2;
		// Each page is centred in its slot: here the left page lands at 0,50 and the right at
		// 650,0.
		int x1 = max_width + (max_width - width1) / 2;			// 右ページを開始座標に
		int y1 = (max_height - height1) / 2;
		
		Paint paint = null;
		canvas.drawBitmap(bmp0, x0, y0, paint);
		canvas.drawBitmap(bmp1, x1, y1, paint);
		
		return bmp;
	}
}
