/*
 * Parses pairs of mcc file name and original file name. The rows are kept in items and indexed in
 * itemMap by original file name, so a caller can look up the mcc name that belongs to an original
 * one.
 */
package jp.co.dalvozo.mcbook.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class FileNameMapTable {
	public static final class FileNameMapEntry {
		public String mccFileName = null;
		public String originalFileName = null;

		@Override
		public final String toString() {
			return "[mccFileName=" + mccFileName + ", originalFileName="
					+ originalFileName + "]";
		}
	}

	private FileNameMapEntry[] items = null;

	/**
	 * When two rows share an original file name, the later row replaces the earlier one here,
	 * while both rows stay in items.
	 */
	public HashMap<String, FileNameMapEntry> itemMap = new HashMap<String, FileNameMapEntry>();

	public FileNameMapTable(String text) {
		ArrayList<FileNameMapEntry> list = new ArrayList<FileNameMapEntry>();

		String[] lines = text.split("(\r\n|\r|\n)");
		if (lines != null) {
			for (int i = 2; i < lines.length; i++) {
				String line = lines[i];
				String[] cols = line.split("\t", -1);
				FileNameMapEntry item = new FileNameMapEntry();
				try {
					item.mccFileName = cols[0];
					item.originalFileName = cols[1];
				} catch (IndexOutOfBoundsException e) {
				}
				list.add(item);

				// A row with only one column has a null originalFileName, which HashMap accepts as
				// a key.
				itemMap.put(item.originalFileName, item);
			}
		}

		items = list.toArray(new FileNameMapEntry[list.size()]);
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + ", mItemMap=" + itemMap
				+ "]";
	}
}
