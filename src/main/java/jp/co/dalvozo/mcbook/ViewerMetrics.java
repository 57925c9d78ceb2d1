package jp.co.dalvozo.mcbook;

import android.content.Context;

/**
 * 画面に合わせた表示寸法
 */
public final class ViewerMetrics {
	private ViewerMetrics() {
	}

	/**
	 * 1 ポイントを 1/72 インチとしたとき、72 ポイントの文字の画素数を返します。
	 * 文字サイズ (ポイント) × この値 / 72 が画面上の文字の画素数になる。
	 *
	 * @param context DisplayMetrics を取得する為のコンテキスト
	 * @return 画面の dpi
	 */
	public static float getBaseFontSize(Context context) {
		return BookUtils.getScreenDpi(context);
	}
}
