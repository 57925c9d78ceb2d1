package jp.co.dalvozo.mcbook;

/**
 * 履歴ボタンの状態
 */
public interface HistoryState {
	/**
	 * @return 戻る位置があれば true
	 */
	boolean canGoBack();

	/**
	 * @return 進む位置があれば true
	 */
	boolean canGoForward();
}
