package jp.co.dalvozo.mcbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.ContentSources;
import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mcbook.content.ViewerUtils;
import jp.co.dalvozo.mcbook.data.BookTables;
import jp.co.dalvozo.mcbook.data.GroupTable;
import jp.co.dalvozo.mcbook.data.ImageTable;

/**
 * 書籍コンテンツ内のファイル (外字・画像など) を ContentSource から読み込む.
 * パスは書籍のルートからの相対パスで、各読み込みは失敗すると null を返す.
 */
final class ContentFiles {

	private ContentFiles() {
	}

	/**
	 * 外字画像を読み込む. ContentSource が無い場合は bookPath 配下のファイルを読む.
	 */
	static byte[] readGaiji(ContentSource source, String bookPath, String filePath) {
		if (source != null) {
			return source.readAll(filePath);
		}
		return FileUtils.readBytes(new File(bookPath, filePath));
	}

	/**
	 * 画像グループテーブルからグループを探す. テーブルが無ければ null.
	 */
	static GroupTable.GroupEntry findImageGroup(BookTables tables, String groupName) {
		if (tables == null || tables.imageGroupTable == null) {
			return null;
		}
		return tables.imageGroupTable.findGroup(groupName);
	}

	/**
	 * グループ内の画像 (Image/&lt;directoryName&gt;/ の下) を読み込む.
	 */
	static byte[] readImageEntry(ContentSource source, BookTables tables, String directoryName, ImageTable.ImageEntry entry) {
		if (source == null || tables == null || entry == null) {
			return null;
		}
		String path;
		if (source.mimetypeFound) {
			path = entry.originalFileName;
		} else {
			path = ContentSources.resolveRelativePath(tables.contentDir + "/Image/" + directoryName + "/", entry.mccFileName);
		}
		return source.readAll(path);
	}

	/**
	 * グループ名と番号で画像を読み込む.
	 */
	static byte[] readImage(ContentSource source, BookTables tables, String groupName, int index) {
		GroupTable.GroupEntry group = findImageGroup(tables, groupName);
		if (group == null || group.mccContentImage == null || group.mccContentImage.items == null
				|| index < 0 || index >= group.mccContentImage.items.length) {
			return null;
		}
		return readImageEntry(source, tables, group.directoryName, group.mccContentImage.items[index]);
	}

	/**
	 * 画像テーブル (Image/image.tbl) に登録された名前で画像を読み込む. 登録が無ければ null.
	 */
	static byte[] readFile(ContentSource source, BookTables tables, String fileName) {
		if (source == null || tables == null || tables.imageTable == null || fileName == null) {
			return null;
		}
		// A file at the top of Image/ is read as an entry of a group with no directory.
		return readImageEntry(source, tables, "", tables.imageTable.itemMap.get(fileName));
	}

	/**
	 * テーブルを通さず、コンテンツディレクトリからの相対パスとしてそのまま読み込む.
	 */
	static byte[] readAltFile(ContentSource source, BookTables tables, String fileName) {
		if (source == null || tables == null || fileName == null) {
			return null;
		}
		return readContentBytes(source, tables.contentDir, fileName);
	}

	/**
	 * コンテンツディレクトリからの相対パスで読み込む.
	 */
	static byte[] readContentBytes(ContentSource source, String contentDir, String path) {
		if (source == null || path == null) {
			return null;
		}
		return source.readAll(ContentSources.resolveRelativePath(contentDir != null ? contentDir + "/" : "", path));
	}

	/**
	 * 書籍ルートからの相対パスのファイルを dest へ書き出す. 読めない場合は何もしない.
	 */
	static void copyContentFile(ContentSource source, File dest, String path) {
		if (source == null) {
			return;
		}
		byte[] data = source.readAll(path);
		if (data == null) {
			return;
		}
		FileUtils.createParentDirs(dest);
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(dest);
			output.write(data);
		} catch (IOException e) {
			ViewerUtils.closeQuietly(output);
			dest.delete();
		} finally {
			ViewerUtils.closeQuietly(output);
		}
	}
}
