/*
 * Holds viewer settings in three groups of nullable fields: current values, default values and
 * whether each item appears in the menu. Every field is a wrapper type starting at null, so null
 * can mean not set, as distinct from false or 0. All fields are Integer, Boolean or Float, so the
 * whole object can be serialized, and toString gathers the fields into one debug string.
 */
package jp.co.dalvozo.mcbook;

import java.io.Serializable;

/**
 * ビューワの設定情報値を操作するためのクラスです。
 */
public class MCBookViewerSetting implements Serializable {

	/**
	 * Reads the fields at call time, so it can be called at any point, and null fields print as
	 * null.
	 */
	@Override
	public String toString() {
		return "MCBookViewerSetting { "
			+ "compositionDirection="				+ compositionDirection
			+ ", showRuby="							+ showRuby
			+ ", autoColumns="						+ autoColumns
			+ ", noSpread="							+ noSpread
			+ ", backgroundImageNumber="			+ backgroundImageNumber
			+ ", characterSize="					+ characterSize
			+ ", lineFeed="							+ lineFeed
			+ ", characterFeed="					+ characterFeed
			+ ", pageFeedEffectNumber="				+ pageFeedEffectNumber
			+ ", searchWebSiteNumber="				+ searchWebSiteNumber
			+ ", deviceRotation="					+ deviceRotation
			+ ", defaultCompositionDirection="		+ defaultCompositionDirection
			+ ", defaultShowRuby="					+ defaultShowRuby
			+ ", defaultAutoColumns="				+ defaultAutoColumns
			+ ", defaultNoSpread="					+ defaultNoSpread
			+ ", defaultBackgroundImageNumber="		+ defaultBackgroundImageNumber
			+ ", defaultCharacterSize="				+ defaultCharacterSize
			+ ", defaultLineFeed="					+ defaultLineFeed
			+ ", defaultCharacterFeed="				+ defaultCharacterFeed
			+ ", defaultPageFeedEffectNumber="		+ defaultPageFeedEffectNumber
			+ ", defaultSearchWebSiteNumber="		+ defaultSearchWebSiteNumber
			+ ", defaultDeviceRotation="			+ defaultDeviceRotation
			+ ", menuCompositionDirection="			+ menuCompositionDirection
			+ ", menuShowRuby="						+ menuShowRuby
			+ ", menuAutoColumns="					+ menuAutoColumns
			+ ", menuNoSpread="						+ menuNoSpread
			+ ", menuBackgroundImageNumber="		+ menuBackgroundImageNumber
			+ ", menuFont="							+ menuFont
			+ ", menuCharacterSize="				+ menuCharacterSize
			+ ", menuPageFeedEffectNumber="			+ menuPageFeedEffectNumber
			+ ", menuSearchWebSiteNumber="			+ menuSearchWebSiteNumber
			+ ", menuTapArea="						+ menuTapArea
			+ " }";
	}

	/**
	 * Current values: choices such as composition direction, background image, page effect and
	 * search site are stored as Integer numbers, while line and character spacing and brightness
	 * are Float.
	 */
	public	Integer compositionDirection			= null;		// ビューワ設定：縦/横組み
	public	Boolean showRuby						= null;		// ビューワ設定：ルビ表示
	public	Boolean	autoColumns						= null;		// ビューワ設定：多段組自動設定
	public	Boolean	noSpread						= null;		// ビューワ設定：見開き表示非表示
	public	Integer backgroundImageNumber			= null;		// ビューワ設定：背景画像
	public	Integer characterSize					= null;		// ビューワ設定：文字サイズ
	public	Float	lineFeed						= null;		// ビューワ設定：行間
	public	Float	characterFeed					= null;		// ビューワ設定：字間
	public	Boolean showStatusbar					= null;		// ビューワ設定：ステータスバーの表示有無
	public	Boolean showGestureGuide				= null;		// ビューワ設定：ジェスチャガイドの表示有無
	public	Boolean showMemoIcon					= null;		// ビューワ設定：メモアイコンの表示有無
	public	Integer pageFeedEffectNumber			= null;		// ビューワ設定：ページ送り効果
	public	Integer searchWebSiteNumber				= null;		// ビューワ設定：検索サイト
	public	Boolean deviceRotation					= null;		// ビューワ設定：デバイスの自動回転設定
	public	Float	brightness						= null;		// ビューワ設定：画面の明るさ
	
	/**
	 * The defaults mirror the current-value fields one to one in name and type, except that
	 * showStatusbar, showGestureGuide, showMemoIcon and brightness have no default field.
	 */
	public	Integer	defaultCompositionDirection		= null;		// 既定値：縦/横組み
	public	Boolean	defaultShowRuby					= null;		// 既定値：ルビ表示
	public	Boolean	defaultAutoColumns				= null;		// 既定値：多段組自動設定
	public	Boolean	defaultNoSpread					= null;		// 既定値：見開き表示非表示
	public	Integer	defaultBackgroundImageNumber	= null;		// 既定値：背景画像
	public	Integer defaultCharacterSize			= null;		// 既定値：文字サイズ
	public	Float	defaultLineFeed					= null;		// 既定値：行間
	public	Float	defaultCharacterFeed			= null;		// 既定値：字間
	public	Integer defaultPageFeedEffectNumber		= null;		// 既定値：ページ送り効果
	public	Integer defaultSearchWebSiteNumber		= null;		// 既定値：検索サイト
	public	Boolean defaultDeviceRotation			= null;		// 既定値：デバイス回転有無
	/**
	 * Menu fields are all Boolean, even for items whose value is numeric such as
	 * menuBackgroundImageNumber, since they only say whether that item is offered. menuFont and
	 * menuTapArea have no matching value field, and deviceRotation, lineFeed, characterFeed and
	 * brightness have no menu field.
	 */
	public	Boolean	menuCompositionDirection		= null;		// メニュー表示：縦/横組み
	public	Boolean	menuShowRuby					= null;		// メニュー表示：ルビ表示
	public	Boolean	menuAutoColumns					= null;		// メニュー表示：多段組自動設定
	public	Boolean	menuNoSpread					= null;		// メニュー表示：見開き表示非表示
	public	Boolean	menuBackgroundImageNumber		= null;		// メニュー表示：背景画像
	public	Boolean	menuFont						= null;		// メニュー表示：フォント
	public	Boolean	menuCharacterSize				= null;		// メニュー表示：文字サイズ
	public	Boolean	menuShowStatusbar				= null;		// メニュー表示：ステータスバーの表示有無
	public	Boolean	menuShowGestureGuide			= null;		// メニュー表示：ジェスチャーガイドの表示有無
	public	Boolean menuShowMemoIcon	   			= null;		// メニュー表示：メモアイコンの表示有無
	public	Boolean	menuPageFeedEffectNumber		= null;		// メニュー表示：ページ送り効果
	public	Boolean	menuSearchWebSiteNumber			= null;		// メニュー表示：検索サイト
	public	Boolean	menuTapArea						= null;		// メニュー表示：タップエリア
}
