/*
 * Holds one search hit as plain public fields: the text position, the matched text, its position
 * label and hashiraString. Only code in this package can create one, because the constructor is
 * package-private.
 */
package jp.co.dalvozo.mcbook;

/**
 * 検索結果を表します。
 */
public class MCBookSearchResult {
	/** テキストID。先頭は0 */
	public int textPosition = 0;
	
	/** 検索結果の文字列 */
	public String resultString = null;
	
	/** テキストIDを表す文字列 */
	public String positionLabelString = null;

	/** 柱の文字列 */
	public String hashiraString = null;
	
	/**
	 * コンストラクタ
	 */
	MCBookSearchResult() {
	}

	/**
	 * 検索結果のデバッグ用文字列を返します。
	 * @return 検索結果のデバッグ用文字列
	 */
	@Override
	public String toString() {
		return "MCBookSearchResult [textPosition=" + textPosition + ", resultString=" + resultString
			+ ", positionLabelString=" + positionLabelString + ", hashiraString=" + hashiraString + "]";
	}
}
