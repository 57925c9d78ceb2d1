/*
 * Parses label and table name pairs into items in file order, skipping the first two lines of the
 * text.
 */
package jp.co.dalvozo.mcbook.data;

import java.util.ArrayList;
import java.util.Arrays;

public final class LinkTable {
	public static final class LinkEntry {
		public String label = null;
		public String tableName = null;
		/**
		 * The constructor leaves this null; only label and tableName are read from the text.
		 */
		public SvgAreaTable linkSVGArea = null;

		@Override
		public final String toString() {
			return "[label=" + label + ", tableName=" + tableName
					+ ", linkSVGArea=" + linkSVGArea + "]";
		}
	}

	public LinkEntry[] items = null;

	public LinkTable(String text) {
		ArrayList<LinkEntry> list = new ArrayList<LinkEntry>();

		String[] lines = text.split("(\r\n|\r|\n)");
		if (lines != null) {
			for (int i = 2; i < lines.length; i++) {
				String line = lines[i];
				String[] cols = line.split("\t", -1);
				// Columns after the second are ignored, and a one-column row keeps tableName null.
				LinkEntry item = new LinkEntry();
				try {
					item.label = cols[0];
					item.tableName = cols[1];
				} catch (IndexOutOfBoundsException e) {
				}
				list.add(item);
			}
		}

		items = list.toArray(new LinkEntry[list.size()]);
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + "]";
	}
}
