/*
 * Parses label and text position pairs into items in file order, skipping the first two lines of
 * the text.
 */
package jp.co.dalvozo.mcbook.data;

import java.util.ArrayList;
import java.util.Arrays;

public final class LabelTable {
	public static final class LabelEntry {
		/**
		 * A row with only one column leaves textPos at 0.
		 */
		public String label;
		public int textPos;

		@Override
		public final String toString() {
			return "[label=" + label + ", textPos=" + textPos + "]";
		}
	}

	public LabelEntry[] items = null;

	public LabelTable(String text) {
		ArrayList<LabelEntry> list = new ArrayList<LabelEntry>();

		String[] lines = text.split("(\r\n|\r|\n)");
		if (lines != null) {
			for (int i = 2; i < lines.length; i++) {
				String line = lines[i];
				String[] cols = line.split("\t", -1);
				LabelEntry item = new LabelEntry();
				try {
					item.label = cols[0];
					// Converted with TableUtil.parseIntOr, passing 0 as the alternative.
					item.textPos = TableUtil.parseIntOr(cols[1], 0);
				} catch (IndexOutOfBoundsException e) {
				}
				list.add(item);
			}
		}

		items = list.toArray(new LabelEntry[list.size()]);
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + "]";
	}
}
