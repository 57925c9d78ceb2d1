/*
 * Parses table of contents rows of label, text pointer and title, sorts them by ascending text
 * pointer and stores them in items. findByTextPointer depends on that order to find the entry that
 * covers a position, and findByLabel scans for a label.
 */
package jp.co.dalvozo.mcbook.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public final class TocTable {
	public static final class TocEntry {
		public String label = null;
		public int textPointer = 0;
		public String title = null;

		@Override
		public final String toString() {
			return "[label=" + label + ", textPointer=" + textPointer
					+ ", title=" + title + "]";
		}
	}

	public TocEntry[] items = null;

	public TocTable(String text) {
		ArrayList<TocEntry> list = new ArrayList<TocEntry>();

		String[] lines = text.split("(\r\n|\r|\n)");
		if (lines != null) {
			for (int i = 2; i < lines.length; i++) {
				String line = lines[i];
				String[] cols = line.split("\t", -1);
				TocEntry item = new TocEntry();
				try {
					item.label = cols[0];
					item.textPointer = TableUtil.parseIntOr(cols[1], 0);
					item.title = cols[2];
				} catch (IndexOutOfBoundsException e) {
				}
				list.add(item);
			}
		}
		// Collections.sort is stable, so entries with equal pointers keep file order.
		Collections.sort(list, new Comparator<TocEntry>() {
			@Override
			public final int compare(TocEntry lhs, TocEntry rhs) {
				return lhs.textPointer - rhs.textPointer;
			}
		});

		items = list.toArray(new TocEntry[list.size()]);
	}

	/** 指定した位置の直前のエントリを返す */
	public final TocEntry findByTextPointer(final int textPointer) {
		if (items != null) {
			int lastIndex = -1;
			for (int i = 0; i < items.length; i++) {
				if (textPointer >= items[i].textPointer) {
					lastIndex = i;
				} else
					break;
			}
			if (lastIndex >= 0 && lastIndex < items.length)
				return items[lastIndex];
		}
		return null;
	}

	/** 指定したラベルのエントリを返す */
	public final TocEntry findByLabel(final String label) {
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (label.equals(items[i].label))
					return items[i];
			}
		}
		return null;
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + "]";
	}
}
