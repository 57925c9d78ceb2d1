/*
 * Parses the tab-separated video table text into an array of rows and a map from original file
 * name to row, skipping the two header lines.
 */
package jp.co.dalvozo.mcbook.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 動画テーブル
 */
public final class VideoTable {

	/**
	 * 動画構造体クラス
	 */
	public static final class VideoItem {
		public String mccFileName = null;
		public String originalFileName = null;

		@Override
		public String toString() {
			StringBuilder obj = new StringBuilder();

			obj.append("[");

			obj.append("mccFileName=");
			obj.append(mccFileName);
			obj.append(", ");
			obj.append("originalFileName=");
			obj.append(originalFileName);

			obj.append("]");

			return obj.toString();
		}
	}

	private VideoItem[] items = null;
	// 元ファイル名をキーとするマップ
	public HashMap<String, VideoItem> itemMap = new HashMap<String, VideoItem>();

	public VideoTable(String data) {

		ArrayList<VideoItem> items = new ArrayList<VideoItem>();

		String[] lines = data.split("(\r\n|\r|\n)");
		if (lines != null) {

			// 先頭2行は読み飛ばし、3行目から読む
			for (int i = 2; i < lines.length; i++) {

				// タブ区切り
				String[] parts = lines[i].split("\t", -1);

				// データ構築
				VideoItem item = new VideoItem();

				try {

					// A row with fewer columns keeps null in the missing fields but is still
					// added, so a null original name becomes a null map key.
					item.mccFileName = parts[0]; // 1列目は MCCファイル名
					item.originalFileName = parts[1]; // 二列目は 元ファイル名

				} catch (IndexOutOfBoundsException e) {}

				items.add(item);
				// Rows that share an original file name overwrite each other in the map, so the
				// last one wins, while items keeps all of them.
				itemMap.put(item.originalFileName, item);
			}
		}

		this.items = items.toArray(new VideoItem[items.size()]);
	}

	@Override
	public String toString() {
		StringBuilder obj = new StringBuilder();
		obj.append("[");
		obj.append("mItems=");
		obj.append(Arrays.toString(this.items));
		obj.append(", ");
		obj.append("mItemMap=");
		obj.append(this.itemMap);
		obj.append("]");
		return obj.toString();
	}
}
