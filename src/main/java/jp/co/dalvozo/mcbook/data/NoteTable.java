/*
 * Parses note rows into NoteEntry objects. Every row goes into noteMap under the key "note:" plus
 * its label, while items keeps only the rows whose listView is 0, in file order. findByPointer
 * searches the map, so it also finds rows that are left out of items.
 */
package jp.co.dalvozo.mcbook.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class NoteTable {
	public static final class NoteEntry {
		public String label = null;
		public int startPointer = 0;
		public int endPointer = 0;
		public String title = null;
		public int listView = 0;

		@Override
		public final String toString() {
			return "[label=" + label + ", startPointer=" + startPointer
					+ ", endPointer=" + endPointer + ", title=" + title
					+ ", listView=" + listView + "]";
		}
	}

	public NoteEntry[] items = null;

	/**
	 * For a label abc the key is "note:abc". A repeated label keeps only the last row.
	 */
	public HashMap<String, NoteEntry> noteMap = new HashMap<String, NoteEntry>();

	public NoteTable(String text) {
		ArrayList<NoteEntry> list = new ArrayList<NoteEntry>();

		String[] lines = text.split("(\r\n|\r|\n)");
		if (lines != null) {
			for (int i = 2; i < lines.length; i++) {
				String line = lines[i];
				String[] cols = line.split("\t", -1);
				NoteEntry item = new NoteEntry();
				try {
					item.label = cols[0];
					item.startPointer = TableUtil.parseIntOr(cols[1], 0);
					item.endPointer = TableUtil.parseIntOr(cols[2], 0);
					item.title = cols[3];
					item.listView = TableUtil.parseIntOr(cols[4], 0);
				} catch (IndexOutOfBoundsException e) {
				}
				noteMap.put("note:" + item.label, item);
				// A row with listView 0, or with fewer than five columns, appears in items; any
				// non-zero value keeps it out.
				if (item.listView == 0)
					list.add(item);
			}
		}

		items = list.toArray(new NoteEntry[list.size()]);
	}

	/** 指定した位置を含むエントリを返す */
	public final NoteEntry findByPointer(final int textPointer) {
		// Each range is half-open: start 10 and end 20 contain 19 but not 20. HashMap iteration
		// order is unspecified, so when ranges overlap, any matching entry may be returned.
		for (final NoteEntry entry : noteMap.values()) {
			if (textPointer >= entry.startPointer
					&& textPointer < entry.endPointer)
				return entry;
		}
		return null;
	}

	@Override
	public final String toString() {
		return "[mVisibleItems=" + Arrays.toString(items) + ", mNoteMap="
				+ noteMap + "]";
	}
}
