/*
 * Holds one table-of-contents entry as public fields; the package-private constructor means only
 * this package creates instances.
 */
package jp.co.dalvozo.mcbook;

/**
 * 目次のデータを表します。
 */
public class MCBookIndexData {
	/** テキストID。先頭は0 */
	public int textPosition = 0;
	
	/** 目次項目のラベル */
	public String title = null;
	
	/**
	 * コンストラクタ
	*/
	MCBookIndexData() {
	}
	
	/**
	 * 目次データのデバッグ用文字列を返します。
	 * @return 目次データのデバッグ用文字列
	 */
	@Override
	public String toString() {
		return "MCBookIndexData [textPosition=" + textPosition + ", title=" + title + "]";
	}
}
