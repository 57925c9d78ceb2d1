/*
 * Parses rows into start and end text pointers, reading columns 1 and 2 and ignoring column 0,
 * then rounds both down to an even value.
 */
package jp.co.dalvozo.mcbook.data;

import java.util.ArrayList;
import java.util.Arrays;

public final class TextRangeTable {
	public static final class TextRange {
		public int startTextPointer = 0;
		public int endTextPointer = 0;

		@Override
		public final String toString() {
			return "[startTextPointer=" + startTextPointer + ", endTextPointer="
					+ endTextPointer + "]";
		}
	}

	public TextRange[] items = null;

	public TextRangeTable(String text) {
		ArrayList<TextRange> list = new ArrayList<TextRange>();

		String[] lines = text.split("(\r\n|\r|\n)");
		if (lines != null) {
			for (int i = 2; i < lines.length; i++) {
				String line = lines[i];
				String[] cols = line.split("\t", -1);
				TextRange item = new TextRange();
				try {
					item.startTextPointer = TableUtil.parseIntOr(cols[1], 0);
					item.endTextPointer = TableUtil.parseIntOr(cols[2], 0);
					// Integer division truncates toward zero, so 7 becomes 6 and -3 becomes -2. A
					// row with exactly two columns throws at cols[2] before this point, so its
					// start keeps the raw value, for example 7.
					item.startTextPointer = (item.startTextPointer / 2) * 2;
					item.endTextPointer = (item.endTextPointer / 2) * 2;
				} catch (IndexOutOfBoundsException e) {
				}
				list.add(item);
			}
		}

		items = list.toArray(new TextRange[list.size()]);
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + "]";
	}
}
