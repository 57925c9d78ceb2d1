/*
 * Parses area rows into items in file order, skipping the first two lines of the text. Each row
 * gives an id, an href, a shape kind and a float rectangle of x, y, width and height.
 */
package jp.co.dalvozo.mcbook.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public final class SvgAreaTable {
	public static final class SvgArea {
		/**
		 * 9 is both the field default and the alternative value passed to parseIntOr for column 0.
		 */
		public int areaId = 9;
		public String href = null;
		public int kind = 0;
		public float x = 0f;
		public float y = 0f;
		public float width = 0f;
		public float height = 0f;

		@Override
		public final String toString() {
			return "[id=" + areaId + ", href=" + href + ", kind=" + kind
					+ ", x=" + x + ", y=" + y + ", width=" + width + ", height="
					+ height + "]";
		}
	}

	public SvgArea[] items = null;

	public SvgAreaTable(String text) {
		ArrayList<SvgArea> list = new ArrayList<SvgArea>();

		String[] lines = text.split("(\r\n|\r|\n)");
		if (lines != null) {
			for (int i = 2; i < lines.length; i++) {
				String line = lines[i];
				String[] cols = line.split("\t", -1);
				SvgArea item = new SvgArea();
				try {
					item.areaId = TableUtil.parseIntOr(cols[0], 9);
					item.href = cols[1];
					// kind is 1 only when column 2 is exactly "rect", and 0 for any other text.
					// TextUtils.equals also accepts null.
					item.kind = TextUtils.equals(cols[2], "rect") ? 1 : 0;
					// Coordinates go through TableUtil.parseFloatOr with 0f as the alternative,
					// and a short row leaves the missing ones at 0f.
					item.x = TableUtil.parseFloatOr(cols[3], 0f);
					item.y = TableUtil.parseFloatOr(cols[4], 0f);
					item.width = TableUtil.parseFloatOr(cols[5], 0f);
					item.height = TableUtil.parseFloatOr(cols[6], 0f);
				} catch (IndexOutOfBoundsException e) {
				}
				list.add(item);
			}
		}

		items = list.toArray(new SvgArea[list.size()]);
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + "]";
	}
}
