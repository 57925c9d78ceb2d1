/*
 * Reads the mcc-to-original file name pairs of a table text, skipping the first two lines. The
 * pairs go into items in file order and into itemMap keyed by originalFileName.
 */
package jp.co.dalvozo.mcbook.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class FileNameTable {
	public static final class FileNameEntry {
		public String mccFileName = null;
		public String originalFileName = null;

		@Override
		public final String toString() {
			return "[mccFileName=" + mccFileName + ", originalFileName="
					+ originalFileName + "]";
		}
	}

	private FileNameEntry[] items = null;

	/**
	 * Keyed by originalFileName. A duplicate key keeps only the last row with that name, and a
	 * one-column row is stored under the null key.
	 */
	public HashMap<String, FileNameEntry> itemMap = new HashMap<String, FileNameEntry>();

	public FileNameTable(String text) {
		ArrayList<FileNameEntry> list = new ArrayList<FileNameEntry>();

		String[] lines = text.split("(\r\n|\r|\n)");
		if (lines != null) {
			for (int i = 2; i < lines.length; i++) {
				String line = lines[i];
				String[] cols = line.split("\t", -1);
				FileNameEntry item = new FileNameEntry();
				try {
					item.mccFileName = cols[0];
					item.originalFileName = cols[1];
				} catch (IndexOutOfBoundsException e) {
				}
				list.add(item);

				// Runs after list.add, so every row reaches items even when its key is already in
				// the map.
				itemMap.put(item.originalFileName, item);
			}
		}

		items = list.toArray(new FileNameEntry[list.size()]);
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + ", mItemMap=" + itemMap
				+ "]";
	}
}
