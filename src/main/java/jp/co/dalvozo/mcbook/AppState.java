package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.data.BookData2;

/**
 * 複数の Activity から参照される、開いている書籍の状態を保持します。
 */
public final class AppState {
	private static final AppState instance = new AppState();

	/**
	 * 開いている書籍のテーブル
	 */
	public BookData2 bookData = null;

	/**
	 * 開いている書籍のドキュメント
	 */
	public MeclDocumentManager documentManager = null;

	private AppState() {
	}

	public static AppState getInstance() {
		return instance;
	}
}
