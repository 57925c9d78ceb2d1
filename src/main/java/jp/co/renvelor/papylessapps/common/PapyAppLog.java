/*
 * Plain in-memory record of app usage: install and last-use timestamps, launch counters per screen
 * and viewer, item counters, and the state of the review, feedback and rating prompts. Every field
 * starts at zero or an empty string. The getters and setters store and return values exactly as
 * given, with no validation, counting or persistence. Callers must do any incrementing, resetting
 * or saving themselves.
 */
package jp.co.renvelor.papylessapps.common;

/**
 * PAPY appデータクラス
 *
 */

public class PapyAppLog {

	private final static String TAG = PapyAppLog.class.getSimpleName();

	/**
	 * Both timestamps are long values that stay 0 until a setter runs.
	 */
	private long date_install = 0;		// 初回に起動したアプリのインストール日時
	private long date_last_use = 0;		// 最終利用日時(アプリ起動)

	private int launch_count_shop = 0;					// shopアプリ起動回数
	private int launch_count_bookshelf = 0;			// Bookshelfアプリ起動回数
	private int launch_count_free = 0;					// Free起動回数
	private int launch_count_setting = 0;				// Setting起動回数
	private int launch_count_app_image_viewer = 0;		// ImageViewerアプリ起動回数
	private int launch_count_app_epub_viewer = 0;		// EpubViewerアプリ起動回数
	/**
	 * These daily counters carry no date of their own, so the caller must decide when a new day
	 * resets them.
	 */
	private int launch_count_today_app_image_viewer = 0;		// ImageViewerアプリ当日分起動回数
	private int launch_count_today_app_epub_viewer = 0;			// EpubViewerアプリ当日分起動回数

	private int count_review_item = 0;		// レビュー済アイテムカウント
	private int count_read_item = 0;			// 閲覧済アイテムカウント
	private int count_read_free_item = 0;	// 無料作品閲覧済アイテムカウント
	private int count_read_smpl_item = 0;	// サンプル作品閲覧済アイテムカウント
	private int count_download_item = 0;	// ダウンロード済アイテムカウント
	private int count_bookshelf = 0;			// ブックシェルフに登録済みの作品数

	private int count_read_item_app_viewer = 0;		// アプリ内ビューアで閲覧済アイテムカウント
	private int count_read_item_today = 0;				// 閲覧済アイテムカウント当日分
	/**
	 * This date is kept apart from count_read_item_today, so starting a new day means setting
	 * both, each through its own setter.
	 */
	private long count_read_item_today_date = 0;	// 閲覧済アイテムカウント当日分の日付

	private long dialog_show_date = 0;		// ダイアログを表示した日時

	private String last_review_btn = "";			// 最後に押したボタン
	private long last_review_date = 0;				// 最後にRentaレビュー催促ダイアログを表示した日時
	private int review_select_no_count = 0;		// Rentaレビュー催促ダイアログの「レビューしない」選択回数
	private int review_select_yes_count = 0;	// Rentaレビュー催促ダイアログの「レビューする」選択回数
	private int review_select_skip_count = 0;	// Rentaレビュー催促ダイアログの「あとで報告する」選択回数

	private int feedback_select_no_count = 0;		// フィードバック質問ダイアログの「いいえ」選択回数
	private int feedback_select_yes_count = 0;	// フィードバック質問ダイアログの「はい」選択回数

	private long last_ask_rating_setting_date = 0;		// 最終アプリ評価確認日時

	private String json_log_launch_app = "";		// アプリの起動履歴

	/*
	 * 
	 * インストール日時
	 * 
	 */
	public long getDateInstall() {
		return this.date_install;
	}

	/**
	 * Stores the timestamp as given; nothing here checks it against the last-use time.
	 */
	public void setDateInstall(long date_ins) {
		this.date_install = date_ins;
	}


	/*
	 * 
	 * 最終利用日時
	 * 
	 */
	public long getDateLastuse() {
		return this.date_last_use;
	}

	public void setDateLastuse(long date_last_use) {
		this.date_last_use = date_last_use;
	}


	/*
	 * 
	 * shop アプリ起動回数
	 * 
	 */
	public int getLaunchCountShop() {
		return launch_count_shop;
	}

	/**
	 * Each launch counter setter overwrites the value, so recording a launch means reading the
	 * getter, adding one and setting the result.
	 */
	public void setLaunchCountShop(int count) {
		this.launch_count_shop = count;
	}


	/*
	 * 
	 * bookshelf アプリ起動回数
	 * 
	 */
	public int getLaunchCountBookshelf() {
		return launch_count_bookshelf;
	}

	public void setLaunchCountBookshelf(int count) {
		this.launch_count_bookshelf = count;
	}



	/*
	 * 
	 * free アプリ起動回数
	 * 
	 */
	public int getLaunchCountFree() {
		return launch_count_free;
	}

	public void setLaunchCountFree(int count) {
		this.launch_count_free = count;
	}



	/*
	 * 
	 * setting アプリ起動回数
	 * 
	 */
	public int getLaunchCountSetting() {
		return launch_count_setting;
	}

	public void setLaunchCountSetting(int count) {
		this.launch_count_setting = count;
	}

	
	/*
	 * 
	 * ImageViewer アプリ起動回数取得
	 * 
	 */
	public int getLaunchCountAppImageViewer() {
		return launch_count_app_image_viewer;
	}

	public void setLaunchCountAppImageViewer(int count) {
		this.launch_count_app_image_viewer = count;
	}


	/*
	 * 
	 * EpubViewer アプリ起動回数取得
	 * 
	 */
	public int getLaunchCountAppEpubViewer() {
		return launch_count_app_epub_viewer;
	}

	public void setLaunchCountAppEpubViewer(int count) {
		this.launch_count_app_epub_viewer = count;
	}


	/*
	 * 
	 * ImageViewer アプリ当日分起動回数取得
	 * 
	 */
	public int getLaunchCountTodayAppImageViewer() {
		return launch_count_today_app_image_viewer;
	}

	public void setLaunchCountTodayAppImageViewer(int count) {
		this.launch_count_today_app_image_viewer = count;
	}


	/*
	 * 
	 * Epub Viewer アプリ当日分起動回数取得
	 * 
	 */
	public int getLaunchCountTodayAppEpubViewer() {
		return launch_count_today_app_epub_viewer;
	}

	public void setLaunchCountTodayAppEpubViewer(int count) {
		this.launch_count_today_app_epub_viewer = count;
	}


	/*
	 * 
	 * レビューしたアイテムカウント
	 * 
	 */
	public int getCountReviewItem() {
		return this.count_review_item;
	}

	/**
	 * Item counts are replaced, not incremented, and no range is enforced, so a negative value is
	 * kept as passed.
	 */
	public void setCountReviewItem(int count) {
		this.count_review_item = count;
	}


	/*
	 * 
	 * 閲覧したアイテムカウント取得
	 * 
	 */
	public int getCountReadItem() {
		return this.count_read_item;
	}

	public void setCountReadItem(int count) {
		this.count_read_item = count;
	}	


	/*
	 * 
	 * 無料作品を閲覧したアイテムカウント取得
	 * 
	 */
	public int getCountReadFreeItem() {
		return this.count_read_free_item;
	}

	public void setCountReadFreeItem(int count) {
		this.count_read_free_item = count;
	}	


	/*
	 * 
	 * サンプル作品を閲覧したアイテムカウント取得
	 * 
	 */
	public int getCountReadSmplItem() {
		return this.count_read_smpl_item;
	}

	/**
	 * Pairs with getCountReadSmplItem, although the letter case in the two names differs.
	 */
	public void setCountReadsmplItem(int count) {
		this.count_read_smpl_item = count;
	}


	/*
	 * 
	 * ダウンロード済アイテムカウント取得
	 * 
	 */
	public int getCountDownloadItem() {
		return this.count_download_item;
	}

	public void setCountDownloadItem(int count) {
		this.count_download_item = count;
	}	





	/*
	 * 
	 * bookshelfに登録済みのアイテムカウント取得
	 * 
	 */
	public int getCountBookshelf() {
		return this.count_bookshelf;
	}

	/**
	 * The bookshelf count is stored directly and is not derived from the download or read counts.
	 */
	public void setCountBookshelf(int count) {
		this.count_bookshelf = count;
	}	



	/*
	 * 
	 * アプリ内ビューアで閲覧したアイテムカウント取得
	 * 
	 */
	public int getCountReadItemAppViewer() {
		return this.count_read_item_app_viewer;
	}

	public void setCountReadItemAppViewer(int count) {
		this.count_read_item_app_viewer = count;
	}


	/*
	 * 
	 * 当日分の閲覧済アイテムカウント取得
	 * 
	 */
	public int getCountReadItemToday() {
		return this.count_read_item_today;
	}

	public void setCountReadItemToday(int count) {
		this.count_read_item_today = count;
	}


	/*
	 * 
	 * ↑当日分の閲覧済アイテムカウントを記録した日付
	 * 
	 */
	public long getCountReadItemTodayDate() {
		return this.count_read_item_today_date;
	}

	/**
	 * Setting this date leaves count_read_item_today unchanged.
	 */
	public void setCountReadItemTodayDate(long date) {
		this.count_read_item_today_date = date;
	}





	public long getDialogShowDate() {
		return this.dialog_show_date;
	}

	/**
	 * Stores whatever long the caller passes; no other field here changes with it.
	 */
	public void setDialogShowDate(long date) {
		this.dialog_show_date = date;
	}

	public String getLastReviewBtn() {
		return this.last_review_btn;
	}

	/**
	 * Accepts null as well, in which case the getter returns null instead of the initial empty
	 * string.
	 */
	public void setLastReviewBtn(String str) {
		this.last_review_btn = str;
	}

	public long getLastReviewDate() {
		return this.last_review_date;
	}

	/**
	 * Independent of dialog_show_date; each date is updated only by its own setter.
	 */
	public void setLastReviewDate(long date) {
		this.last_review_date = date;
	}

	/**
	 * The three review-choice counters are independent, and no total across them is kept here.
	 */
	public int getReviewSelectNoCount() {
		return this.review_select_no_count;
	}

	public void setReviewSelectNoCount(int count) {
		this.review_select_no_count = count;
	}

	public int getReviewSelectYesCount() {
		return this.review_select_yes_count;
	}

	public void setReviewSelectYesCount(int count) {
		this.review_select_yes_count = count;
	}

	public int getReviewSelectSkipCount() {
		return this.review_select_skip_count;
	}

	public void setReviewSelectSkipCount(int count) {
		this.review_select_skip_count = count;
	}

	/**
	 * Feedback answers are counted apart from the review choices.
	 */
	public int getFeedbackSelectNoCount() {
		return this.feedback_select_no_count;
	}

	public void setFeedbackSelectNoCount(int count) {
		this.feedback_select_no_count = count;
	}

	public int getFeedbackSelectYesCount() {
		return this.feedback_select_yes_count;
	}

	public void setFeedbackSelectYesCount(int count) {
		this.feedback_select_yes_count = count;
	}

	public long getLastAskRatingSettingDate() {
		return this.last_ask_rating_setting_date;
	}

	/**
	 * Like every other date here, this one stays 0 until set.
	 */
	public void setLastAskRatingSettingDate(long date) {
		this.last_ask_rating_setting_date = date;
	}


}
