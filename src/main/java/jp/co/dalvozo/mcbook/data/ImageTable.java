/*
 * Parses image rows of mcc file name, original file name, dpi, width and height. The rows go into
 * items and into itemMap keyed by original file name, and the first two lines of the text are
 * skipped.
 */
package jp.co.dalvozo.mcbook.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class ImageTable {
	public static final class ImageEntry {
		public String mccFileName = null;
		public String originalFileName = null;
		/**
		 * Stays 160 only when the row has fewer than three columns. Once column 2 exists, the
		 * value comes from parseIntOr with 72 as its alternative.
		 */
		public int dpi = 160;
		public int width = 0;
		public int height = 0;

		@Override
		public final String toString() {
			return "[mccFileName=" + mccFileName + ", originalFileName="
					+ originalFileName + ", dpi=" + dpi + ", width=" + width
					+ ", height=" + height + "]";
		}
	}

	public ImageEntry[] items = null;

	/**
	 * A later row with the same original file name replaces the earlier one here, while both
	 * remain in items.
	 */
	public HashMap<String, ImageEntry> itemMap = new HashMap<String, ImageEntry>();

	public ImageTable(String text) {
		ArrayList<ImageEntry> list = new ArrayList<ImageEntry>();

		String[] lines = text.split("(\r\n|\r|\n)");
		if (lines != null) {
			for (int i = 2; i < lines.length; i++) {
				String line = lines[i];
				String[] cols = line.split("\t", -1);
				ImageEntry item = new ImageEntry();
				try {
					item.mccFileName = cols[0];
					item.originalFileName = cols[1];
					item.dpi = TableUtil.parseIntOr(cols[2], 72);
					// Width and height use 0 as the alternative value. A four-column row sets
					// width and leaves height at 0.
					item.width = TableUtil.parseIntOr(cols[3], 0);
					item.height = TableUtil.parseIntOr(cols[4], 0);
				} catch (IndexOutOfBoundsException e) {
				}
				list.add(item);

				itemMap.put(item.originalFileName, item);
			}
		}

		items = list.toArray(new ImageEntry[list.size()]);
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + ", mItemMap=" + itemMap
				+ "]";
	}
}
