/*
 * Loads one book's metadata by reading three tab-separated table files under bookPath through
 * TableUtil.readTextFile with the given AssetManager, then parses each file into its table class.
 * A table whose text comes back null stays null, so callers must check bookInfo and contents
 * before they use them.
 */
package jp.co.dalvozo.mcbook.data;

import android.content.res.AssetManager;

import java.io.File;

public final class BookData2 {
	public String bookPath = null;
	public BookInfoTable bookInfo = null;
	public DirectoryTable contents = null;
	private FontTable fontTable = null;

	public BookData2(String bookPath, AssetManager assetManager) {
		this.bookPath = bookPath;

		File dir = new File(bookPath);

		File file = new File(dir, "bookInfo.tbl");
		String text = TableUtil.readTextFile(file.getPath(), assetManager);
		if (text != null) {
			bookInfo = new BookInfoTable(text);
		}

		file = new File(dir, "contents.tbl");
		text = TableUtil.readTextFile(file.getPath(), assetManager);
		if (text != null) {
			contents = new DirectoryTable(text);
		}

		// The font table sits in a Fonts subdirectory, unlike the other two tables, which sit
		// directly in the book directory.
		file = new File(dir, "Fonts/font.tbl");
		text = TableUtil.readTextFile(file.getPath(), assetManager);
		if (text != null) {
			fontTable = new FontTable(text);
		}
	}

	@Override
	public final String toString() {
		return "[mBookPath=" + bookPath + ", mBookInfoTable=" + bookInfo
				+ ", mContentsTable=" + contents + ", mFontTable=" + fontTable
				+ "]";
	}
}
