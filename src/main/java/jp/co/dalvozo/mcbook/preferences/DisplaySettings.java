/*
 * Mutable holder of reader display options, each field set to its default, plus a static lookup
 * from a web search index to a URL template. Callers read and write the public fields directly;
 * toString prints each field under an m-prefixed name.
 */
package jp.co.dalvozo.mcbook.preferences;

import android.graphics.Color;

public final class DisplaySettings {

	private static final String[] webSearchUrls;

	static {
		// Each template holds a single %s where the search query goes, and the index passed to
		// getWebSearchUrl picks the entry.
		webSearchUrls = new String[] {
				"https://www.google.co.jp/m/search?q=%s&ie=UTF-8&oe=UTF-8&hl=ja",
				"https://search.yahoo.co.jp/search?ei=UTF-8&p=%s"
		};
	}

	public int fontSize = 120;
	public int lineFeed = 10;
	public int charFeed = 10;
	public int kanjiFont = 0;
	public int kanaFont = -1;
	public int romanFont = -1;
	public int textColor = Color.BLACK;
	public int direction = 1;
	public int ruby = 1;
	public int autoColumn = 1;
	public int disableMihiraki = 0;
	public int background = 0;
	public boolean nega = false;
	public int pageEffect = 1;
	public int webSearch = 0;
	public int audioBookSpeaker = -1;
	public int audioBookSpeed = 0;

	/**
	 * An out-of-range index falls back to entry 0, so -1 and 2 both return the first template and
	 * a bad index never throws.
	 */
	public static String getWebSearchUrl(int webSearch) {
		if (webSearch < 0 || webSearch >= webSearchUrls.length) {
			webSearch = 0;
		}
		return webSearchUrls[webSearch];
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("mFontSize" + "=" + fontSize);
		sb.append(", ");
		sb.append("mLineFeed" + "=" + lineFeed);
		sb.append(", ");
		sb.append("mCharFeed" + "=" + charFeed);
		sb.append(", ");
		sb.append("mKanjiFont" + "=" + kanjiFont);
		sb.append(", ");
		sb.append("mKanaFont" + "=" + kanaFont);
		sb.append(", ");
		sb.append("mRomanFont" + "=" + romanFont);
		sb.append(", ");
		sb.append("mTextColor" + "=" + textColor);
		sb.append(", ");
		sb.append("mDirection" + "=" + direction);
		sb.append(", ");
		sb.append("mRuby" + "=" + ruby);
		sb.append(", ");
		sb.append("mAutoColumn" + "=" + autoColumn);
		sb.append(", ");
		sb.append("mDisableMihiraki" + "=" + disableMihiraki);
		sb.append(", ");
		sb.append("mBackground" + "=" + background);
		sb.append(", ");
		sb.append("mNega" + "=" + nega);
		sb.append(", ");
		sb.append("mPageEffect" + "=" + pageEffect);
		sb.append(", ");
		sb.append("mWebSearch" + "=" + webSearch);
		sb.append(", ");
		sb.append("mAudioBookSpeaker" + "=" + audioBookSpeaker);
		sb.append(", ");
		sb.append("mAudioBookSpeed" + "=" + audioBookSpeed);
		sb.append("}");
		return sb.toString();
	}
}
