/*
 * Parses a tab-separated list of content name and directory name pairs into items, in file order,
 * skipping the first two lines.
 */
package jp.co.dalvozo.mcbook.data;

import java.util.ArrayList;
import java.util.Arrays;

public final class DirectoryTable {
	public static final class DirectoryItem {
		public String contentName = null;
		public String dirName = null;

		@Override
		public final String toString() {
			return "[contentName=" + contentName + ", dirName=" + dirName + "]";
		}
	}

	/**
	 * An empty array, never null, when the text has fewer than three lines.
	 */
	public DirectoryItem[] items = null;

	public DirectoryTable(String text) {
		ArrayList<DirectoryItem> list = new ArrayList<DirectoryItem>();

		String[] lines = text.split("(\r\n|\r|\n)");
		if (lines != null) {
			for (int i = 2; i < lines.length; i++) {
				String line = lines[i];
				// A blank line in the middle of the text gives one empty column, so contentName
				// becomes "" and dirName stays null.
				String[] cols = line.split("\t", -1);
				DirectoryItem item = new DirectoryItem();
				try {
					item.contentName = cols[0];
					item.dirName = cols[1];
				} catch (IndexOutOfBoundsException e) {
				}
				list.add(item);
			}
		}

		items = list.toArray(new DirectoryItem[list.size()]);
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + "]";
	}
}
