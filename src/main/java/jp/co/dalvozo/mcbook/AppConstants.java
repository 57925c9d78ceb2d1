package jp.co.dalvozo.mcbook;

import java.util.Locale;

/**
 * ライブラリ全体で使う定数
 */
public final class AppConstants {
	/**
	 * 書式化 (数値・SQL 文・ファイル名) に使うロケール
	 */
	public static final Locale LOCALE = Locale.US;

	/**
	 * EPUB 変換の禁則オプション（ConvertOptions.kinsoku）。null のときは Bookform の値をそのまま使う
	 */
	public static final Integer MAX_WIDTH = null;

	/**
	 * EPUB 変換の論理ハイフンオプション。null のときは Bookform の値をそのまま使う
	 */
	public static final Boolean LOGIC_HYPHEN = null;

	/**
	 * 画面点灯を保つ時間 (ミリ秒)。null のときは WakeLock を取らない
	 */
	public static final Long wakeLockTimeout = null;

	private AppConstants() {
	}
}
