/*
 * Parses figure rows of text position, file name, title and caption into items in file order,
 * skipping the first two lines of the text.
 */
package jp.co.dalvozo.mcbook.data;

import java.util.ArrayList;
import java.util.Arrays;

public final class FigureTable {
	public static final class FigureEntry {
		public int textPosition = 0;
		public String fileName = null;
		public String title = null;
		public String caption = null;

		@Override
		public final String toString() {
			return "[textPosition=" + textPosition + ", fileName=" + fileName
					+ ", title=" + title + ", caption=" + caption + "]";
		}
	}

	public FigureEntry[] items = null;

	public FigureTable(String text) {
		ArrayList<FigureEntry> list = new ArrayList<FigureEntry>();

		String[] lines = text.split("(\r\n|\r|\n)");
		if (lines != null) {
			for (int i = 2; i < lines.length; i++) {
				String line = lines[i];
				String[] cols = line.split("\t", -1);
				FigureEntry item = new FigureEntry();
				try {
					// The position goes through TableUtil.parseIntOr with 0 as its alternative
					// value. The string columns after it are copied unchanged.
					item.textPosition = TableUtil.parseIntOr(cols[0], 0);
					item.fileName = cols[1];
					item.title = cols[2];
					item.caption = cols[3];
				} catch (IndexOutOfBoundsException e) {
				}
				list.add(item);
			}
		}

		// Rows are neither sorted nor deduplicated. items keeps file order and is an empty array
		// when there are no data rows.
		items = list.toArray(new FigureEntry[list.size()]);
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + "]";
	}
}
