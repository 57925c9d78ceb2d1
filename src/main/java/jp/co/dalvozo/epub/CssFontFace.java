/*
 * Parses the body of a CSS @font-face rule into a font family, a list of src entries and a numeric
 * weight and style. parse splits the text into declarations on ';' and splits each at its first
 * ':'. It updates local values, so a later duplicate declaration overrides an earlier one.
 * CssSrc.findAttribute pulls the url, local and format arguments out of each comma-separated src
 * item. A CssFontFace is built only at the end, and cssPath is not filled in here.
 */
package jp.co.dalvozo.epub;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jp.co.dalvozo.mcbook.content.ViewerUtils;

public final class CssFontFace
{
	/**
	 * Weights follow the numeric CSS scale; styles are coded 0 (normal, the int default), 1 and 2.
	 */
	public static int normalWeight = 400;
	public static int boldWeight = 700;
	
	public static int normalStyle;
	public static int italicStyle = 1;
	public static int obliqueStyle = 2;
	
	public String cssPath = null;
	public String fontFamily = null;
	public List<CssSrc> srcList = null;
	public int fontWeight = normalWeight;
	public int fontStyle = normalStyle;
	
	public static final class CssSrc
	{
		public String url = null;
		public String format = null;
		public String local = null;
		
		/**
		 * Finds key, then the first '(' after it and the next ')', and returns the text between
		 * them: the part inside the first pair of double or single quotes, or else the text with
		 * spaces removed. It returns null if any of the three is missing. For url("a.ttf") and key
		 * url, the inner text "a.ttf" splits on the double quote into an empty string and a.ttf,
		 * so the result is a.ttf.
		 */
		static String findAttribute(String src, String key)
		{
			int start, start2, stop;
			start = src.indexOf(key);
			if (start >= 0) {
				start2 = src.indexOf("(", start + key.length());
				if (start2 >= 0) {
					stop = src.indexOf(")", start2 + 1);
					if (stop >= 0) {
						src = src.substring(start2 + 1, stop);
						String[] elements = src.split("\"");
						if (elements.length > 1) {
							// "..." で括られている場合
							return elements[1];
						} else {
							elements = src.split("'");
							if (elements.length > 1) {
								// '...' で括られている場合
								return elements[1];
							} else {
								return ViewerUtils.removeSpaces(src);
							}
						}
					}
				}
			}
			return null;
		}

		@Override
		public final String toString() {
			return "Src [url=" + url + ", format=" + format + ", local="
					+ local + "]";
		}
	}

	public static CssFontFace parse(final String str)
	{
		CssFontFace fontface = null;

		if (str != null && str.length() > 0) {
			
			String fontFamily = null;
			List<CssSrc> srcList = Collections.synchronizedList(new LinkedList<CssSrc>());
			int fontWeight = normalWeight;
			int fontStyle = normalStyle;
			
			String[] lines = ViewerUtils.stripLineBreaks(str).split(";");
			for (int i = 0; i < lines.length; i++) {
				String elem = lines[i];
				int ri = elem.indexOf(":");
				if (ri >= 0) {
					String key = elem.substring(0, ri).trim();
					String value = elem.substring(ri + 1, elem.length()).trim();

					if (key.equals("font-family")) {
						String fontFamilyName;
						// Splitting on the double quote puts the first quoted run at index 1, e.g.
						// "Foo Bar", serif gives Foo Bar; unquoted values lose their spaces.
						String[] elements = value.split("\"");
						if (elements.length > 1) {
							// "..." で括られている場合
							fontFamilyName = elements[1];
						} else {
							elements = value.split("'");
							if (elements.length > 1) {
								// '...' で括られている場合
								fontFamilyName = elements[1];
							} else {
								fontFamilyName = ViewerUtils.removeSpaces(value);
							}
						}
						if (fontFamilyName != null && fontFamilyName.length() > 0) {
							fontFamily = fontFamilyName.trim();
							if (fontFamily.startsWith("\"") || fontFamily.startsWith("'"))
								fontFamily = fontFamily.substring(1, fontFamily.length());
							if (fontFamily.endsWith("\"") || fontFamily.endsWith("'"))
								fontFamily = fontFamily.substring(0, fontFamily.length() - 1);
						}
					} else if (key.equals("src")) {
						// Each comma-separated item becomes one CssSrc; an item in which none of
						// url, local or format is found is dropped.
						String[] elements = value.split(",");
						if (elements.length > 0) {
							for (int j = 0; j < elements.length; j++) {
								String src = elements[j];
								CssSrc css = new CssSrc();
								String result;
								if ((result = css.findAttribute(src, "url")) != null) {
									css.url = result;
								}
								if ((result = css.findAttribute(src, "local")) != null) {
									css.local = result;
								}
								if ((result = css.findAttribute(src, "format")) != null) {
									css.format = result;
								}
								
								if (css.url == null && css.local == null && css.format == null) {
									css = null;
								}
								
								if(css != null) {
									srcList.add(css);
								}
							}
						}
					} else if (key.equals("font-weight")) {
						// Only the exact lowercase keywords and the nine numeric values change the
						// weight; bolder, lighter and anything else keep the previous value.
						if (value.equals("normal")) {
							fontWeight = normalWeight;
						} else if (value.equals("bold")) {
							fontWeight = boldWeight;
						} else if (value.equals("bolder") || value.equals("lighter")) {
							// nop
						} else if (value.equals("100")) {
							fontWeight = 100;
						} else if (value.equals("200")) {
							fontWeight = 200;
						} else if (value.equals("300")) {
							fontWeight = 300;
						} else if (value.equals("400")) {
							fontWeight = 400;
						} else if (value.equals("500")) {
							fontWeight = 500;
						} else if (value.equals("600")) {
							fontWeight = 600;
						} else if (value.equals("700")) {
							fontWeight = 700;
						} else if (value.equals("800")) {
							fontWeight = 800;
						} else if (value.equals("900")) {
							fontWeight = 900;
						}
					} else if (key.equals("font-style")) {
						if (value.equals("normal")) {
							fontStyle = normalStyle;
						} else if (value.equals("italic")) {
							fontStyle = italicStyle;
						} else if (value.equals("oblique")) {
							fontStyle = obliqueStyle;
						}
					}
				}
			}
			
			// srcList is never null here, so a result is returned whenever a font-family was
			// found, even with no src entries; null or empty input, or a missing family, gives
			// null.
			if (fontFamily != null && srcList != null) {
				fontface = new CssFontFace();
				fontface.fontFamily = fontFamily;
				fontface.srcList = srcList;
				fontface.fontWeight = fontWeight;
				fontface.fontStyle = fontStyle;
			}
		}
		
		return fontface;
	}

	@Override
	public final String toString() {
		return "CSSFontFace [cssPath=" + cssPath + ", fontFamily=" + fontFamily
				+ ", srcList=" + srcList + ", fontWeight=" + fontWeight
				+ ", fontStyle=" + fontStyle + "]";
	}
	
}
