/*
 * Parses font rows into FontEntry objects. Each row has five string columns naming the font and
 * its font and pitch files, then two integer columns for kind and font number. The first two lines
 * of the text are skipped, and rows keep file order.
 */
package jp.co.dalvozo.mcbook.data;

import java.util.ArrayList;
import java.util.Arrays;

public final class FontTable {
	public static final class FontEntry {
		public String fontName = null;
		public String fontFileName = null;
		public String horizontalPitchFileName = null;
		public String verticalPitchFileName = null;
		public String romanPitchFileName = null;
		public int kind = 0;
		public int fontNo = 0;

		@Override
		public final String toString() {
			return "[fontName=" + fontName + ", fontFileName=" + fontFileName
					+ ", horizontalPitchFileName=" + horizontalPitchFileName
					+ ", verticalPitchFileName=" + verticalPitchFileName
					+ ", romanPitchFileName=" + romanPitchFileName + ", kind="
					+ kind + ", fontNo=" + fontNo + "]";
		}
	}

	/**
	 * An empty array when the text has no data rows.
	 */
	private FontEntry[] items = null;

	public FontTable(String text) {
		ArrayList<FontEntry> list = new ArrayList<FontEntry>();

		String[] lines = text.split("(\r\n|\r|\n)");
		if (lines != null) {
			for (int i = 2; i < lines.length; i++) {
				String line = lines[i];
				String[] cols = line.split("\t", -1);
				FontEntry item = new FontEntry();
				try {
					item.fontName = cols[0];
					item.fontFileName = cols[1];
					item.horizontalPitchFileName = cols[2];
					item.verticalPitchFileName = cols[3];
					item.romanPitchFileName = cols[4];
					// kind and fontNo are converted with TableUtil.parseIntOr, passing 0 as the
					// alternative. A row with six columns sets kind but leaves fontNo at its field
					// default of 0.
					item.kind = TableUtil.parseIntOr(cols[5], 0);
					item.fontNo = TableUtil.parseIntOr(cols[6], 0);
				} catch (IndexOutOfBoundsException e) {
				}
				list.add(item);
			}
		}

		items = list.toArray(new FontEntry[list.size()]);
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + "]";
	}
}
