package jp.co.renvelor.papylessapps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;

/**
 * Stores an image book as a finished download leaves it: <prd_id>.idx ("page,offset,length"),
 * <prd_id>.res (the pages joined), <prd_id>.jpg (cover), the DB row on shelf 1 and the new mark.
 * Page i (from 1) is a PNG 10*i pixels wide, so a shown page tells its number by its width, and
 * 200 high, taller than wide as a book's page is, so one row of the vertical list fills the screen.
 */
public class LocalBooks {

	public static final String UNLIMITED = "9999-12-31 23:00:00";

	public static void store(Context c, String prdId, String title, int pages, String rentalEnd) throws Exception {
		store(c, prdId, title, pages, rentalEnd, 0);
	}

	/** openlr 0 opens from the left (pages in the pager's order), 1 from the right. */
	public static void store(Context c, String prdId, String title, int pages, String rentalEnd, int openlr) throws Exception {
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		StringBuilder idx = new StringBuilder();
		for (int i = 1; i <= pages; i++) {
			byte[] png = image(10 * i, 200, Bitmap.CompressFormat.PNG);
			idx.append(i).append(',').append(res.size()).append(',').append(png.length).append('\n');
			res.write(png);
		}
		write(c, prdId + ".idx", idx.toString().getBytes("UTF-8"));
		write(c, prdId + ".res", res.toByteArray());
		write(c, prdId + ".jpg", image(30, 40, Bitmap.CompressFormat.JPEG));
		PapyDBAdapter db = new PapyDBAdapter(c).open();
		db.setNewBookData(prdId, title, "jpg", openlr, pages, "", "1", 1, rentalEnd, "");
		db.close();
		new PapyDataManager().saveNewBookData(c, prdId);
	}

	private static byte[] image(int w, int h, Bitmap.CompressFormat format) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(format, 90, out);
		return out.toByteArray();
	}

	private static void write(Context c, String name, byte[] data) throws Exception {
		FileOutputStream out = c.openFileOutput(name, Context.MODE_PRIVATE);
		out.write(data);
		out.close();
	}
}
