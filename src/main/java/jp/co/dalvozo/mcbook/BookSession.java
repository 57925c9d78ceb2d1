/*
 * Holds the reader state that several screens share: book tables, app configuration, drawing
 * parameters, view and display settings, and the document manager. Only config is filled in when
 * the object is built.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;

import java.io.InputStream;

import jp.co.dalvozo.mcbook.data.BookData2;
import jp.co.dalvozo.mcbook.data.BookTables;
import jp.co.dalvozo.mcbook.preferences.DisplaySettings;
import jp.co.dalvozo.mcbook.preferences.ViewSettings;
import jp.co.dalvozo.mcbook.sheet.SheetParams;

/**
 * 複数の Activity ・ Fragment 、などから参照されるリーダー状態を保持する
 * データ構造です。
 */
public final class BookSession {

	@SuppressWarnings("unused")
	private BookData2 viewer = null;

	/**
	 * 表示する書籍の環境設定が定義されます。
	 */
	BookTables tables = null;

	/**
	 * アプリケーションごとの個別の設定が定義されます。
	 */
	AppInfo config = null;

	/**
	 * 描画パラメーターが含まれます。
	 */
	final SheetParams sheet = new SheetParams();

	/**
	 * Starts with default settings, and the other screens read and change it.
	 */
	ViewSettings viewSettings = new ViewSettings();

	DisplaySettings viewState = new DisplaySettings();

	/**
	 * Stays null until some other code assigns a document manager.
	 */
	MeclDocumentManager mapper = null;

	/**
	 * <b>mor_config</b>リソースから初期値をロードし<b>AppInfo</b>を初期化します。
	 *
	 * @param context <b>mor_config</b>から初期値をロードするためのコンテキスト
	 */
	public BookSession(Context context) {

		// AppInfoデータの取得・設定
		InputStream assetsStream = context.getResources().openRawResource(
				R.raw.mor_config);
		// AppInfo is built from the raw mor_config resource stream, so a new session always begins
		// with those values.
		config = new AppInfo(assetsStream);
	}

}
