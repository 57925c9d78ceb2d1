/*
 * Collects the options for showing a content in the viewer: which content to show, cache and
 * preference resets, where to start reading, and display and tap behaviour. It also carries an
 * optional MCBookViewerSetting and a listener for reader-data changes. Every field is public with
 * a default, so callers set only what they need, and toString joins the fields into one debug
 * string.
 */
package jp.co.dalvozo.mcbook;

public class MCBookViewerOptions {
	/** 表示するコンテンツのID */
	public	String								contentId				= null;
	/** 表示するコンテンツのバージョン */
	public	String								contentVersion			= null;
	/** 書店ID */
	public	String								shopId					= null;
	/** 実行前にキャッシュをクリアするかどうか */
	public	boolean								clearCacheFlg			= false;
	/** 実行前に設定をクリアするかどうか */
	public	boolean								clearPreferenceFlg		= false;
	/** 前回の終了位置から表示を開始するかどうか */
	public	boolean								continueFlg				= true;
	/** 表示を開始する位置 */
	public  Integer								openingPosition			= null;
	/** 互換表示モード */
	public  int									compatibilityMode		= 0;
	/** スマートフォンで見開き表示を行うかどうか */
	public  boolean								spreadWithSmartphone	= false;
	/** 共有機能を有効にするかどうか */
	public  boolean								shareEnabled			= true;

	/** 閉じるボタンを上部に表示するかどうか */
	public  boolean								closeButtonOnTop		= false;

	/** 左・中央・右のタップエリアを使用するかどうか */
	public  boolean								useLeftCenterRightTapArea = true;

	/** 引用符を自動で置換するかどうか */
	public  boolean								autoRepQuote            = true;

	/** ePubデータ内の埋め込みフォントを使用するかどうか */
	public  boolean								useEpubEmbeddedFont		= false;

	/** 見開き中央の画像を画面に合わせて表示するかどうか */
	public  boolean								fitPageSpreadCenterImageToScreen	= false;

	/** DRMを更新するかどうか */
	public  boolean								updateDRM				= false;

	/** ビューワの設定 */
	public MCBookViewerSetting					mcbookViewerSetting		= null;
	/** ユーザーデータ（現在位置、しおり、マーカー、メモ）の変更を受け取るリスナー */
	public MCBookViewerListener					mcbookViewerListener	= null;
	
	/**
	 * The setting and listener are concatenated through their own toString, so a listener that
	 * does not override it prints as its class name and hash.
	 */
	@Override
	public String toString() {
		return "MCBookViewerOptions"
			+ " [contentId="						+ contentId
			+ ", contentVersion="					+ contentVersion
			+ ", shopId="							+ shopId
			+ ", clearCacheFlg="					+ clearCacheFlg
			+ ", clearPreferenceFlg="				+ clearPreferenceFlg
			+ ", continueFlg="						+ continueFlg
			+ ", openingPosition="					+ openingPosition
			+ ", compatibilityMode="				+ compatibilityMode
			+ ", spreadWithSmartphone="				+ spreadWithSmartphone
			+ ", shareEnabled="						+ shareEnabled
			+ ", useLeftCenterRightTapArea="		+ useLeftCenterRightTapArea
			+ ", autoRepQuote="						+ autoRepQuote
			+ ", useEpubEmbeddedFont="				+ useEpubEmbeddedFont
			+ ", mcbookViewerSetting="				+ mcbookViewerSetting
			+ ", mcbookViewerListener="				+ mcbookViewerListener
			+ "]";
	}
}
