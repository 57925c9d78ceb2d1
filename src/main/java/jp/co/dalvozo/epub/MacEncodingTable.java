package jp.co.dalvozo.epub;

import java.util.HashMap;
import java.util.Map;

/**
 * Encodings of the font 'name' table strings, per platform and keyed by encoding ID. Each entry is
 * { platform, encoding, Java charset }; "null" as charset means the strings are not decoded.
 */
final class MacEncodingTable {

	final Map<Integer, String[]> unicodeNames = new HashMap<Integer, String[]>();	// platform 0
	final Map<Integer, String[]> macNames = new HashMap<Integer, String[]>();		// platform 1
	final Map<Integer, String[]> isoNames = new HashMap<Integer, String[]>();		// platform 2
	final Map<Integer, String[]> windowsNames = new HashMap<Integer, String[]>();	// platform 3

	MacEncodingTable() {
		for (int id = 0; id <= 6; id++) {
			put(unicodeNames, "Unicode", id, "Unicode", "UTF-16BE");
		}
		put(macNames, "Macintosh", 0, "Roman", "x-MacRoman");
		put(macNames, "Macintosh", 1, "Japanese", "Shift_JIS");
		put(macNames, "Macintosh", 2, "Chinese (Traditional)", "Big5");
		put(macNames, "Macintosh", 3, "Korean", "EUC-KR");
		put(macNames, "Macintosh", 4, "Arabic", "x-MacArabic");
		put(macNames, "Macintosh", 5, "Hebrew", "x-MacHebrew");
		put(macNames, "Macintosh", 6, "Greek", "x-MacGreek");
		put(macNames, "Macintosh", 7, "Russian", "x-MacCyrillic");
		put(macNames, "Macintosh", 25, "Chinese (Simplified)", "GB2312");
		put(isoNames, "ISO", 0, "7-bit ASCII", "US-ASCII");
		put(isoNames, "ISO", 1, "ISO 10646", "UTF-16BE");
		put(isoNames, "ISO", 2, "ISO 8859-1", "ISO-8859-1");
		put(windowsNames, "Windows", 0, "Symbol", "UTF-16BE");
		put(windowsNames, "Windows", 1, "Unicode BMP", "UTF-16BE");
		put(windowsNames, "Windows", 2, "ShiftJIS", "Shift_JIS");
		put(windowsNames, "Windows", 3, "PRC", "GBK");
		put(windowsNames, "Windows", 4, "Big5", "Big5");
		put(windowsNames, "Windows", 5, "Wansung", "EUC-KR");
		put(windowsNames, "Windows", 6, "Johab", "x-Johab");
		put(windowsNames, "Windows", 10, "Unicode full repertoire", "UTF-16BE");
	}

	private static void put(Map<Integer, String[]> map, String platform, int id, String encoding, String charset) {
		map.put(id, new String[] { platform, encoding, charset });
	}
}
