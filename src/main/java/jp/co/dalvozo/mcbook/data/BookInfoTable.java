/*
 * Parses book metadata text into a BookInfo with nineteen string fields. The text is split into
 * lines and the first two lines are skipped. Each remaining line is split on tabs and copied
 * column by column into a new BookInfo, and only the first such row is kept in item.
 */
package jp.co.dalvozo.mcbook.data;

import java.util.ArrayList;

public final class BookInfoTable {
	/**
	 * A field stays null when its column is missing from the row.
	 */
	public static final class BookInfo {
		public String bookName = null;
		public String bookNameYomi = null;
		public String authorName1 = null;
		public String authorName1Yomi = null;
		public String authorName2 = null;
		public String authorName2Yomi = null;
		public String publisherName = null;
		public String publisherNameYomi = null;
		public String keyword = null;
		public String target = null;
		public String genre = null;
		public String coverImageFileName = null;
		public String thumbnailImageFileName = null;
		public String idType = null;
		public String id = null;
		public String modifiedDate = null;
		public String tocTitle = null;
		public String ncxOutput = null;
		public String xhtmlTitleChange = null;

		@Override
		public final String toString() {
			return "[bookName=" + bookName + ", bookNameYomi=" + bookNameYomi
					+ ", authorName1=" + authorName1 + ", authorName1Yomi="
					+ authorName1Yomi + ", authorName2=" + authorName2
					+ ", authorName2Yomi=" + authorName2Yomi
					+ ", publisherName=" + publisherName
					+ ", publisherNameYomi=" + publisherNameYomi + ", keyword="
					+ keyword + ", target=" + target + ", genre=" + genre
					+ ", coverImageFileName=" + coverImageFileName
					+ ", thumbnailImageFileName=" + thumbnailImageFileName
					+ ", idType=" + idType + ", id=" + id + ", modifiedDate="
					+ modifiedDate + ", tocTitle=" + tocTitle + ", ncxOutput="
					+ ncxOutput + ", xhtmlTitleChange=" + xhtmlTitleChange
					+ "]";
		}
	}

	/**
	 * First data row of the text, or null when the text has fewer than three lines.
	 */
	public BookInfo item = null;

	public BookInfoTable(String text) {
		ArrayList<BookInfo> list = new ArrayList<BookInfo>();

		// Accepts CRLF, CR or LF line endings. String.split drops trailing empty strings, so blank
		// lines at the end of the text produce no rows.
		String[] lines = text.split("(\r\n|\r|\n)");
		if (lines != null) {
			// The index starts at 2, so the first two lines are never parsed.
			for (int i = 2; i < lines.length; i++) {
				String line = lines[i];
				// Limit -1 keeps empty and trailing columns, so "a\t\t" gives three columns, not
				// one.
				String[] cols = line.split("\t", -1);
				BookInfo item = new BookInfo();
				// A short row throws at its first missing column. Fields assigned before that
				// point keep their values, and the row is still added. For example, a row with 3
				// columns sets bookName through authorName1 and leaves the rest null.
				try {
					item.bookName = cols[0];
					item.bookNameYomi = cols[1];
					item.authorName1 = cols[2];
					item.authorName1Yomi = cols[3];
					item.authorName2 = cols[4];
					item.authorName2Yomi = cols[5];
					item.publisherName = cols[6];
					item.publisherNameYomi = cols[7];
					item.keyword = cols[8];
					item.target = cols[9];
					item.genre = cols[10];
					item.coverImageFileName = cols[11];
					item.thumbnailImageFileName = cols[12];
					item.idType = cols[13];
					item.id = cols[14];
					item.modifiedDate = cols[15];
					item.tocTitle = cols[16];
					item.ncxOutput = cols[17];
					item.xhtmlTitleChange = cols[18];
				} catch (IndexOutOfBoundsException e) {
				}
				list.add(item);
			}
		}

		if (list.size() > 0) {
			item = list.get(0);
		}
	}

	@Override
	public final String toString() {
		return "[mItem=" + item + "]";
	}
}
