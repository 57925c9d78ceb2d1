/*
 * Parses group name and directory name rows into items and into a map keyed by group name, which
 * findGroup uses for lookups.
 */
package jp.co.dalvozo.mcbook.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class GroupTable {
	public static final class GroupEntry {
		public String groupName = null;
		public String directoryName = null;
		/**
		 * The constructor leaves this null.
		 */
		public ImageTable mccContentImage = null;

		@Override
		public final String toString() {
			return "[groupName=" + groupName + ", directoryName="
					+ directoryName + ", mccContentImage=" + mccContentImage
					+ "]";
		}
	}

	GroupEntry[] items = null;

	private HashMap<String, GroupEntry> itemMap = new HashMap<String, GroupEntry>();

	public GroupTable(String text) {
		ArrayList<GroupEntry> list = new ArrayList<GroupEntry>();

		String[] lines = text.split("(\r\n|\r|\n)");
		if (lines != null) {
			for (int i = 2; i < lines.length; i++) {
				String line = lines[i];
				String[] cols = line.split("\t", -1);
				GroupEntry item = new GroupEntry();
				try {
					item.groupName = cols[0];
					item.directoryName = cols[1];
				} catch (IndexOutOfBoundsException e) {
				}
				list.add(item);

				// A repeated group name replaces the earlier entry in the map, so findGroup
				// returns the last row with that name.
				itemMap.put(item.groupName, item);
			}
		}

		items = list.toArray(new GroupEntry[list.size()]);
	}

	/**
	 * Returns null when no row has that name. No key in the map is null, because split always
	 * yields column 0.
	 */
	public final GroupEntry findGroup(final String groupName) {
		return itemMap.get(groupName);
	}

	@Override
	public final String toString() {
		return "[mItems=" + Arrays.toString(items) + ", mItemMap=" + itemMap
				+ "]";
	}
}
