/*
 * Parses rows that link a sync file and a sound file to a range of text pointers. hasSoundAt tests
 * whether the range of any row overlaps a given range.
 */
package jp.co.dalvozo.mcbook.data;

import java.util.ArrayList;
import java.util.Arrays;

public final class SyncTable {
	public static final class SyncEntry {
		public String syncFileName;
		public String soundFileName;
		public int startTextPointer;
		public int endTextPointer;

		@Override
		public final String toString() {
			return "[syncFileName=" + syncFileName + ", soundFileName="
					+ soundFileName + ", startTextPointer=" + startTextPointer
					+ ", endTextPointer=" + endTextPointer + "]";
		}
	}

	public SyncEntry[] items = null;

	public SyncTable(String text) {
		ArrayList<SyncEntry> list = new ArrayList<SyncEntry>();

		String[] lines = text.split("(\r\n|\r|\n)");
		if (lines != null) {
			for (int i = 2; i < lines.length; i++) {
				String line = lines[i];
				String[] cols = line.split("\t", -1);
				SyncEntry item = new SyncEntry();
				try {
					item.syncFileName = cols[0];
					item.soundFileName = cols[1];
					item.startTextPointer = TableUtil.parseIntOr(cols[2], 0);
					item.endTextPointer = TableUtil.parseIntOr(cols[3], 0);
				} catch (IndexOutOfBoundsException e) {
				}
				list.add(item);
			}
		}

		items = list.toArray(new SyncEntry[list.size()]);
	}

	/**
	 * Scans items in file order and stops at the first overlap. A row's end is exclusive but the
	 * query end is inclusive. For a row from 100 to 200, the query 50 to 100 matches because 100
	 * <= 100, while 200 to 300 does not because 200 < 200 fails. Returns false when there are no
	 * rows.
	 */
	public final boolean hasSoundAt(int startTextPointer, int endTextPointer) {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].startTextPointer <= endTextPointer
						&& startTextPointer < items[i].endTextPointer)
					return true;
			}
		}
		return false;
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + "]";
	}
}
