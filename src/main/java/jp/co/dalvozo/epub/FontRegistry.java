/*
 * Builds a registry of OpenType and TrueType fonts and maps the font list reported by a native
 * library onto it. The constructor scans the configured directories. registerWebFonts adds fonts
 * listed in the package manifest, and resolveFontFaces adds fonts named by the @font-face rules
 * that parseFontFaces collected from CSS. Each opened font is indexed in fontsByName by its
 * fontFile and in fontsByPath by every name built from its naming table, and a fixed table
 * supplies preferred display names. loadNativeFonts needs nativeFonts and fontConfig to be
 * assigned first; it fills fontConfig's index-to-font and index-to-local-source maps, falling back
 * to keyword matching.
 */
package jp.co.dalvozo.epub;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import jp.co.dalvozo.mccimportepub.MccFont;

public final class FontRegistry {
	/**
	 * File suffixes handed to FileUtils.collectFiles when loadFontDirs scans each directory.
	 */
	public static final String[] FONT_EXTENSIONS = new String[] { ".otf", ".ttf" };

	/**
	 * Each row holds three names for one font in columns 0 to 2. initNameTable indexes the row
	 * under all three, and lookupName returns column 2 as the preferred display name. The last two
	 * columns are not read in this class.
	 */
	private static final String[][] FONT_NAME_TABLE = new String[][] {
		{ "RyuminPr6N-Light",       "A-OTF Ryumin Pr6N L-KL",           "リュウミン L",              Integer.toString(0), Integer.toString(2) },
		{ "FutoMinA101Pr6N-Bold",   "A-OTF Futo Min A101 Pr6N Bold",    "太ミンA101 Bold",           Integer.toString(0), Integer.toString(2) },
		{ "MidashiMinPr6N-MA31",    "A-OTF Midashi Mi MA31 Pr6N MA31",  "見出ミンMA31",              Integer.toString(0), Integer.toString(2) },
		{ "ShinGoPr6N-Light",       "A-OTF Shin Go Pr6N L",             "新ゴ L",                    Integer.toString(0), Integer.toString(2) },
		{ "GothicMB101Pr6N-Light",  "A-OTF Gothic MB101 Pr6N L",        "ゴシックMB101 L",           Integer.toString(0), Integer.toString(2) },
		{ "GothicBBBPr6N-Medium",   "A-OTF Gothic BBB Pr6N Medium",     "中ゴシックBBB Med",         Integer.toString(0), Integer.toString(2) },
		{ "FutoGoB101Pr6N-Bold",    "A-OTF Futo Go B101 Pr6N Bold",     "太ゴB101 Bold",             Integer.toString(0), Integer.toString(2) },
		{ "MidashiGoPr6N-MB31",     "A-OTF Midashi Go MB31 Pr6N MB31",  "見出ゴMB31",                Integer.toString(0), Integer.toString(2) },
		{ "ShinMGoPr6N-Light",      "A-OTF Shin Maru Go Pr6N L",        "新丸ゴ L",                  Integer.toString(0), Integer.toString(2) },
		{ "RyuminStd-Light-KS",     "A-OTF Ryumin Std L-KS",            "リュウミン 小がなL",        Integer.toString(1), Integer.toString(2) },
		{ "RyuminStd-Light-KO",     "A-OTF Ryumin Std L-KO",            "リュウミン オールドがなL",  Integer.toString(1), Integer.toString(2) },
		{ "AntiqueStd-ANL",         "A-OTF Antique Std AN L",           "アンチック AN L",           Integer.toString(1), Integer.toString(2) },
		{ "GotMB101Std-Lig-KS",     "A-OTF Gothic MB101 Std L-KS",      "ゴシックMB101 小がなL",     Integer.toString(1), Integer.toString(2) },
		{ "NtodayStd-Light-KL",     "A-OTF Neotoday Std L-KL",          "ネオツデイ 大がな L",       Integer.toString(1), Integer.toString(2) },
		{ "NtodayStd-Light-KS",     "A-OTF Neotoday Std L-KS",          "ネオツデイ 小がな L",       Integer.toString(1), Integer.toString(2) },
		{ "MaruTodayStd-Light",     "A-OTF Maru Today Std L",           "丸ツデイ L",                Integer.toString(1), Integer.toString(2) },
		{ "MaruAntiStd-Light",      "A-OTF Maru Antique Std L",         "丸アンチック L",            Integer.toString(1), Integer.toString(2) },
		{ "LalapopStd-Light",       "A-OTF LalapopStd L",               "ららぽっぷ L",              Integer.toString(1), Integer.toString(2) }
	};

	public final EpubContext context;
	public final EpubContext.ConvertOptions options;
	/**
	 * Maps a directory path to the source type that openFont receives for every font file found
	 * beneath it.
	 */
	private final Map<String,Integer> fontDirs;
	/**
	 * The constructor leaves this null, and loadNativeFonts dereferences it without a check, so it
	 * must be assigned before that call.
	 */
	public EpubImporter nativeFonts;
	/**
	 * Supplies the two maps loadNativeFonts fills, and like nativeFonts it must be set before that
	 * call.
	 */
	public EpubMccData fontConfig;
	private Map<String,List<CssFontFace>> fontFaceRules;
	private Map<String,EpubMccFontData> fontsByPath;
	/**
	 * Keyed by fontFile. registerFont skips a font whose key is already present, and openFont
	 * checks it before reading a file.
	 */
	public SortedMap<String,EpubMccFontData> fontsByName;
	/**
	 * Holds paths openFont has already attempted, whether or not they parsed, so a file that
	 * failed is never read twice.
	 */
	private Set<String> loadedPaths;
	/**
	 * Holds web font paths already handled by registerWebFonts or resolveFontFaces.
	 */
	private Set<String> seenPaths;
	private Set<String> seenFamilies;
	/**
	 * Maps a whitespace-collapsed name to its FONT_NAME_TABLE row.
	 */
	private Map<String,String[]> nameIndex;
	private FontReader fontReader;

	/**
	 * Order matters here. initNameTable must run before loadFontDirs, because registering a font
	 * reaches nameIndex through resolveName. fontReader must exist before openFont uses it. All
	 * collections are synchronized wrappers.
	 */
	public FontRegistry(EpubContext context, Map<String,Integer> fontDirs, EpubContext.ConvertOptions options) {
		this.context = context;
		this.options = options;
		this.fontDirs = fontDirs;
		nativeFonts = null;
		fontConfig = null;
		fontFaceRules = Collections.synchronizedMap(new LinkedHashMap<String,List<CssFontFace>>());
		fontsByPath = Collections.synchronizedMap(new LinkedHashMap<String,EpubMccFontData>());
		fontsByName = Collections.synchronizedSortedMap(new TreeMap<String,EpubMccFontData>());
		loadedPaths = Collections.synchronizedSet(new HashSet<String>());
		seenPaths = Collections.synchronizedSet(new HashSet<String>());
		seenFamilies = Collections.synchronizedSet(new HashSet<String>());

		initNameTable();
		fontReader = new FontReader();
		loadFontDirs();
	}

	/**
	 * Picks the display name for a candidate. A name found in FONT_NAME_TABLE yields that row's
	 * display name. With no current display name, the candidate itself is used. Otherwise the
	 * current name's table entry wins if it has one; failing that, the candidate is ranked against
	 * the record behind the current name. A null result means keep the current name.
	 */
	private String resolveName(EpubMccFontData fontInfo, String name, int nameId, int platformId, int languageId, boolean suffix) {
		String preferredName = lookupName(name);

		if (preferredName == null) {
			if (fontInfo.fontDisplayName != null) {
				preferredName = lookupName(fontInfo.fontDisplayName);

				if (preferredName == null) {
					// buildName sets fontDisplayName and fontDisplayNameRecords[0] together, so
					// slot 0 is filled whenever a display name exists.
					int _nameId = fontInfo.fontDisplayNameRecords[0].nameID;
					int _platformId = fontInfo.fontDisplayNameRecords[0].platformID;
					int _languageId = fontInfo.fontDisplayNameRecords[0].languageID;
					// Ranks the candidate against the current record. Id 16 with a suffix always
					// wins. Id 16 without a suffix wins only over a suffix-less 16. Id 1 with a
					// suffix wins over anything but 16. Id 1 without a suffix wins only over a
					// suffix-less 1. Id 4 wins over anything but 16, 1 or 4, and id 6 wins over
					// anything but 16, 1, 4 or 6. For example, a 1+2 pair replaces a name built
					// from id 4.
					boolean flag1 = ((nameId == 16 && suffix) || (nameId == 16 && !suffix ? (_nameId == 16 && fontInfo.fontDisplayNameRecords[1] == null) : (nameId == 1 && suffix ? (_nameId != 16) : (nameId == 1 && !suffix ? (_nameId != 16 && _nameId == 1 && fontInfo.fontDisplayNameRecords[1] == null) : (nameId == 4 ? (_nameId != 16 && _nameId != 1 && _nameId != 4) : (nameId == 6 && (_nameId != 16 && _nameId != 1 && _nameId != 4 && _nameId != 6)))))));
					boolean flag2 = isPreferredCmap(platformId, languageId, _platformId, _languageId);

					// Both alternatives require flag1, so the candidate replaces the current name
					// exactly when flag1 holds.
					if ((flag1 && flag2) || (flag1 && !flag2)) preferredName = name;
				}
			} else {
				// With no display name yet, the first name built always becomes it.
				preferredName = name;
			}
		}

		return preferredName;
	}

	/**
	 * Returns the joined name even when resolveName rejects it as the display name, so addNames
	 * still registers it as an alias. When it is accepted, the display name and both source
	 * records are updated together.
	 */
	private String buildName(EpubMccFontData fontInfo, FontReader.FontFile.NameTable.NameRecord prefixRecord, FontReader.FontFile.NameTable.NameRecord suffixRecord) {
		String fontName = null;

		if (prefixRecord != null) {
			String nameValue = prefixRecord.nameValue;
			int nameId = prefixRecord.nameID;
			int platformId = prefixRecord.platformID;
			int encodingId = prefixRecord.encodingID;
			int languageId = prefixRecord.languageID;
			boolean suffix = (suffixRecord != null);

			if (suffix) {
				// Prefix and suffix join only when platform, encoding and language all agree. For
				// example, "X" and "Bold" from matching records give "X Bold"; otherwise the
				// result is null and nothing changes.
				if (platformId == suffixRecord.platformID && encodingId == suffixRecord.encodingID && languageId == suffixRecord.languageID)
					fontName = String.format("%s %s", prefixRecord.nameValue, suffixRecord.nameValue);
			} else {
				fontName = nameValue;
			}

			if (fontName != null) {
				String displayName = resolveName(fontInfo, fontName, nameId, platformId, languageId, suffix);

				if (displayName != null) {
					fontInfo.fontDisplayName = displayName;
					fontInfo.fontDisplayNameRecords[0] = prefixRecord;
					fontInfo.fontDisplayNameRecords[1] = suffixRecord;
				}
			}
		}

		return fontName;
	}

	/**
	 * Heuristically maps a free-form font name to a fixed entry, or returns null when no keyword
	 * matches. Specific families are tested before the generic gothic and mincho fallbacks.
	 */
	static EpubMccFontData matchFontInfo(String fontName) {
		EpubMccFontData fontInfo = null;
		// Lowercasing leaves the Japanese keywords unchanged, and every test below ignores case
		// anyway.
		fontName = fontName.toLowerCase();
		int pos;

		// Weight is judged only on the text after the keyword. For example, if that remainder is
		// "pr6n-light", no heavy, bold or medium word matches, so "Light" selects the entry with
		// index 1.
		if ((pos = indexOfIgnoreCase(fontName, "リュウミン")) >= 0 || (pos = indexOfIgnoreCase(fontName, "Ryumin")) >= 0) {
			String fontWeight = fontName.substring(pos);

			if (containsIgnoreCase(fontWeight, "Ultra") || containsIgnoreCase(fontWeight, "ExHeavy") || containsIgnoreCase(fontWeight, "Heavy")) {
				fontInfo = new EpubMccFontData(53, "リュウミン U", 2);
			} else if (containsIgnoreCase(fontWeight, "ExBold") || containsIgnoreCase(fontWeight, "Bold") || containsIgnoreCase(fontWeight, "Medium")) {
				fontInfo = new EpubMccFontData(51, "リュウミン B", 2);
			} else if (containsIgnoreCase(fontWeight, "Regular") || containsIgnoreCase(fontWeight, "Light")) {
				fontInfo = new EpubMccFontData(1, "リュウミン L", 0);
			} else if (containsIgnoreCase(fontWeight, "U") || containsIgnoreCase(fontWeight, "EH") || containsIgnoreCase(fontWeight, "H")) {
				fontInfo = new EpubMccFontData(53, "リュウミン U", 2);
			} else if (containsIgnoreCase(fontWeight, "EB") || containsIgnoreCase(fontWeight, "B") || containsIgnoreCase(fontWeight, "M")) {
				fontInfo = new EpubMccFontData(51, "リュウミン B", 2);
			} else {
				fontInfo = new EpubMccFontData(1, "リュウミン L", 0);
			}
		} else if (containsIgnoreCase(fontName, "A101") && (containsIgnoreCase(fontName, "太ミン") || containsIgnoreCase(fontName, "FutoMin"))) {
			fontInfo = new EpubMccFontData(2, "太ミンA101", 0);
		} else if (containsIgnoreCase(fontName, "MA31") && (containsIgnoreCase(fontName, "見出ミン") || containsIgnoreCase(fontName, "MidashiMin"))) {
			fontInfo = new EpubMccFontData(3, "見出ミンMA31", 0);
		} else if ((pos = indexOfIgnoreCase(fontName, "新ゴ")) >= 0 || (pos = indexOfIgnoreCase(fontName, "ShinGo")) >= 0) {
			String fontWeight = fontName.substring(pos);

			if (containsIgnoreCase(fontWeight, "Ultra") || containsIgnoreCase(fontWeight, "ExHeavy") || containsIgnoreCase(fontWeight, "Heavy") || containsIgnoreCase(fontWeight, "ExBold") || containsIgnoreCase(fontWeight, "Bold") || containsIgnoreCase(fontWeight, "Medium")) {
				fontInfo = new EpubMccFontData(54, "新ゴ M", 2);
			} else if (containsIgnoreCase(fontWeight, "Regular") || containsIgnoreCase(fontWeight, "Light")) {
				fontInfo = new EpubMccFontData(4, "新ゴ L", 0);
			} else if (containsIgnoreCase(fontWeight, "U") || containsIgnoreCase(fontWeight, "EH") || containsIgnoreCase(fontWeight, "H") || containsIgnoreCase(fontWeight, "EB") || containsIgnoreCase(fontWeight, "B") || containsIgnoreCase(fontWeight, "M")) {
				fontInfo = new EpubMccFontData(54, "新ゴ M", 2);
			} else {
				fontInfo = new EpubMccFontData(4, "新ゴ L", 0);
			}
		} else if (containsIgnoreCase(fontName, "MB101") && (containsIgnoreCase(fontName, "ゴシック") || containsIgnoreCase(fontName, "Gothic"))) {
			if ((pos = indexOfIgnoreCase(fontName, "MB101")) >= 0) {
				String fontWeight = fontName.substring(pos);

				if (containsIgnoreCase(fontWeight, "Ultra") || containsIgnoreCase(fontWeight, "Heavy") || containsIgnoreCase(fontWeight, "Bold")) {
					fontInfo = new EpubMccFontData(58, "ゴシックMB101 B", 2);
				} else if (containsIgnoreCase(fontWeight, "DeBold") || containsIgnoreCase(fontWeight, "Medium")) {
					fontInfo = new EpubMccFontData(55, "ゴシックMB101 M", 2);
				} else if (containsIgnoreCase(fontWeight, "Regular") || containsIgnoreCase(fontWeight, "Light")) {
					fontInfo = new EpubMccFontData(5, "ゴシックMB101 L", 0);
				} else if (containsIgnoreCase(fontWeight, "U") || containsIgnoreCase(fontWeight, "H") || containsIgnoreCase(fontWeight, "B")) {
					fontInfo = new EpubMccFontData(58, "ゴシックMB101 B", 2);
				} else if (containsIgnoreCase(fontWeight, "DB") || containsIgnoreCase(fontWeight, "M")) {
					fontInfo = new EpubMccFontData(55, "ゴシックMB101 M", 2);
				} else {
					fontInfo = new EpubMccFontData(5, "ゴシックMB101 L", 0);
				}
			}
		} else if (containsIgnoreCase(fontName, "BBB") && (containsIgnoreCase(fontName, "中ゴシック") || containsIgnoreCase(fontName, "Gothic"))) {
			fontInfo = new EpubMccFontData(6, "中ゴシックBBB", 0);
		} else if (containsIgnoreCase(fontName, "B101") && (containsIgnoreCase(fontName, "太ゴ") || containsIgnoreCase(fontName, "FutoGo"))) {
			fontInfo = new EpubMccFontData(7, "太ゴB101", 0);
		} else if (containsIgnoreCase(fontName, "MB31") && (containsIgnoreCase(fontName, "見出ゴ") || containsIgnoreCase(fontName, "MidashiGo"))) {
			fontInfo = new EpubMccFontData(8, "見出ゴMB31", 0);
		} else if ((pos = indexOfIgnoreCase(fontName, "新丸ゴ")) >= 0 || (pos = indexOfIgnoreCase(fontName, "ShinMGo")) >= 0) {
			String fontWeight = fontName.substring(pos);

			if (containsIgnoreCase(fontWeight, "Ultra") || containsIgnoreCase(fontWeight, "Heavy") || containsIgnoreCase(fontWeight, "Bold") || containsIgnoreCase(fontWeight, "DeBold") || containsIgnoreCase(fontWeight, "Medium")) {
				fontInfo = new EpubMccFontData(59, "新丸ゴ M", 2);
			} else if (containsIgnoreCase(fontWeight, "Regular") || containsIgnoreCase(fontWeight, "Light")) {
				fontInfo = new EpubMccFontData(9, "新丸ゴ L", 0);
			} else if (containsIgnoreCase(fontWeight, "U") || containsIgnoreCase(fontWeight, "H") || containsIgnoreCase(fontWeight, "B") || containsIgnoreCase(fontWeight, "DB") || containsIgnoreCase(fontWeight, "M")) {
				fontInfo = new EpubMccFontData(59, "新丸ゴ M", 2);
			} else {
				fontInfo = new EpubMccFontData(9, "新丸ゴ L", 0);
			}
		} else if (containsIgnoreCase(fontName, "ゴシック") || containsIgnoreCase(fontName, "Gothic") || containsIgnoreCase(fontName, "sans")) {
			fontInfo = new EpubMccFontData(6, "中ゴシックBBB", 0);
		} else if (containsIgnoreCase(fontName, "明朝") || containsIgnoreCase(fontName, "Mincho") || containsIgnoreCase(fontName, "serif")) {
			fontInfo = new EpubMccFontData(1, "リュウミン L", 0);
		}

		return fontInfo;
	}

	/**
	 * Returns null when cancelled, when analysis throws (the exception is swallowed), or when the
	 * path was already attempted and no entry is found. findFont with a null path looks the path
	 * up in fontsByName, where registerFont keys entries by fontFile.
	 */
	private EpubMccFontData openFont(String path, int sourceType) {
		if (context.cancelled) return null;
		EpubMccFontData fontInfo = findFont(null, path);
		boolean loaded = loadedPaths.contains(path);

		if (fontInfo == null && !loaded) {
			try {
				FontReader.FontFile fontFile = null;

				// Web font paths, which use source type 3 from registerWebFonts and
				// resolveFontFaces, are resolved against "." before analysis; directory fonts are
				// passed as they are.
				if (sourceType == 3) {
					String parentDir = EpubContext.resolveRelativePath(".", path);
					fontFile = fontReader.analyze(context.fileReader, parentDir, 3);
				} else {
					fontFile = fontReader.analyze(context.fileReader, path, 3);
				}

				if (fontFile != null) {
					fontInfo = new EpubMccFontData();
					fontInfo.fontFile = fontFile.fontFile;
					fontInfo.fontFormat = fontFile.fontFileFormat;
					fontInfo.namingTable = fontFile.nameTable;
					fontInfo.glyphSetType = 11;
					fontInfo.location = sourceType;
				}
			} catch (Exception e) {}
		}

		// The path is recorded even on failure, so each path is analysed at most once.
		loadedPaths.add(path);
		return fontInfo;
	}

	/**
	 * Also adds the key to the font's alias set, so the font carries every name it is reachable
	 * under.
	 */
	private void putFontPath(String path, EpubMccFontData fontInfo) {
		fontInfo.fontDisplayAliasNameSet.add(path);
		fontsByPath.put(path, fontInfo);
	}

	/**
	 * Name records are added in the order 1+2, 4, 6, then 16+17. Because resolveName ranks each
	 * candidate against the record behind the current display name, this order decides which
	 * display name survives.
	 */
	private void registerFont(EpubMccFontData fontInfo) {
		if (findFont(null, fontInfo.fontFile) == null) {
			if (fontInfo.namingTable != null) {
				Map<Integer,List<FontReader.FontFile.NameTable.NameRecord>> recordsMap = fontInfo.namingTable.recordsByNameId;
				addNames(fontInfo, recordsMap.get(1), recordsMap.get(2));
				addNames(fontInfo, recordsMap.get(4), null);
				addNames(fontInfo, recordsMap.get(6), null);
				addNames(fontInfo, recordsMap.get(16), recordsMap.get(17));
			}
			putByName(fontInfo.fontFile, fontInfo);
		}
	}

	/**
	 * Each prefix record is registered alone and then paired with every suffix record. Pairs whose
	 * platform, encoding or language differ yield null and are skipped. Cancellation can stop this
	 * midway, leaving the font partly indexed.
	 */
	private void addNames(EpubMccFontData fontInfo, List<FontReader.FontFile.NameTable.NameRecord> prefixRecords, List<FontReader.FontFile.NameTable.NameRecord> suffixRecords) {
		if (prefixRecords != null) {
			for (FontReader.FontFile.NameTable.NameRecord recP : prefixRecords) {
				if (context.cancelled) return;
				String prefixName = buildName(fontInfo, recP, null);
				putFontPath(prefixName, fontInfo);

				if (suffixRecords != null) {
					for (FontReader.FontFile.NameTable.NameRecord recS : suffixRecords) {
						if (context.cancelled) return;
						String name = buildName(fontInfo, recP, recS);
						if (name != null) putFontPath(name, fontInfo);
					}
				}
			}
		}
	}

	/**
	 * Only the preferred pair (3, 1041) gets its own test, which accepts platform 3 with any
	 * language other than 1041. Every other preferred pair also accepts platform 1 with a language
	 * other than 11.
	 */
	private static boolean isPreferredCmap(int preferred1, int preferred2, int candidate1, int candidate2) {
		boolean rc = false;

		if (preferred1 == 3 && preferred2 == 1041) {
			rc = (candidate1 == 3 && candidate2 != 1041);
		} else if (preferred1 == 1 && preferred2 == 11) {
			rc = ((candidate1 == 3 && candidate2 != 1041) || (candidate1 == 1 && candidate2 != 11));
		} else {
			rc = ((candidate1 == 3 && candidate2 != 1041) || (candidate1 == 1 && candidate2 != 11));
		}

		return rc;
	}

	private String lookupName(String fontName) {
		String resolvedName = null;

		if (fontName != null) {
			// Runs of spaces collapse to one, as initNameTable did for the keys; for example, "A
			// B" finds the row stored under "A B".
			fontName = fontName.replaceAll("[ ]+", " ");
			String[] names = nameIndex.get(fontName);
			if (names != null) resolvedName = names[2];
		}

		return resolvedName;
	}

	private void putByName(String fontName, EpubMccFontData fontInfo) {
		fontsByName.put(fontName, fontInfo);
	}

	private static boolean containsIgnoreCase(String text, String s) {
		return (text.toLowerCase().indexOf(s.toLowerCase()) >= 0);
	}

	// returns the position just after the match, or a negative value
	private static int indexOfIgnoreCase(String text, String s) {
		int pos = text.toLowerCase().indexOf(s.toLowerCase());
		// Adding the length gives the index after the match. For text "abcde" and s "bc" the
		// result is 3, and substring(3) is "de".
		if (pos >= 0) pos += s.length();
		return pos;
	}

	/**
	 * Splits a CSS-style family list on commas, trims and unquotes each piece, and drops empty
	 * pieces. For example, "\"A\", 'B' ," gives [A, B].
	 */
	private static List<String> splitNames(String familyName) {
		List<String> names = new LinkedList<String>();
		String[] splitted = familyName.split(",");

		if (splitted != null) {
			for (String name : splitted) {
				String rc = unquote(name.trim());
				if (rc.length() > 0) names.add(rc);
			}
		} else {
			String rc = unquote(familyName.trim());
			if (rc.length() > 0) names.add(rc);
		}

		return names;
	}

	private void initNameTable() {
		// Runs once. A row's three names all map to that row, and a name repeated across rows maps
		// to the later row.
		if (nameIndex == null) {
			nameIndex = Collections.synchronizedMap(new LinkedHashMap<String,String[]>());
			String postscriptName, familyName, displayName;

			for (int i = 0; i < FONT_NAME_TABLE.length; i++) {
				postscriptName = FONT_NAME_TABLE[i][0];
				familyName = FONT_NAME_TABLE[i][1];
				displayName = FONT_NAME_TABLE[i][2];
				postscriptName = postscriptName.replaceAll("[ ]+", " ");
				familyName = familyName.replaceAll("[ ]+", " ");
				displayName = displayName.replaceAll("[ ]+", " ");
				nameIndex.put(postscriptName, FONT_NAME_TABLE[i]);
				nameIndex.put(familyName, FONT_NAME_TABLE[i]);
				nameIndex.put(displayName, FONT_NAME_TABLE[i]);
			}
		}
	}

	/**
	 * Strips at most one leading and one trailing quote, each tested on its own. For example,
	 * "\"A'" becomes "A", and a lone quote becomes "".
	 */
	private static String unquote(String value) {
		String s = value.trim();
		if (s.startsWith("\"") || s.startsWith("'")) s = s.substring(1, s.length());
		if (s.endsWith("\"") || s.endsWith("'")) s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * A non-null path wins, and the name is consulted only when path is null, so callers pass one
	 * argument and null for the other.
	 */
	private EpubMccFontData findFont(String path, String name) {
		EpubMccFontData fontInfo = null;

		if (path != null) {
			fontInfo = fontsByPath.get(path);
		} else if (name != null) {
			fontInfo = fontsByName.get(name);
		}

		return fontInfo;
	}

	/**
	 * A missing directory yields no files. Any exception abandons the rest of that directory, but
	 * the loop goes on to the next one.
	 */
	private void loadFontDirs() {
		if (fontDirs != null && fontDirs.size() > 0) {
			Set<Map.Entry<String,Integer>> fontDirEntrySet = fontDirs.entrySet();

			for (Map.Entry<String,Integer> entry : fontDirEntrySet) {
				if (context.cancelled) return;
				String fontDir = entry.getKey();
				Integer sourceType = entry.getValue();

				try {
					String[] extensions = FONT_EXTENSIONS;
					// A sorted map, so the collected files are opened in key order.
					Map<String,File> fileMap = Collections.synchronizedSortedMap(new TreeMap<String,File>());
					File f = new File(fontDir);
					if (f.exists()) FileUtils.collectFiles(f, true, extensions, fileMap);

					for (Map.Entry<String,File> entryFile : fileMap.entrySet()) {
						File insideFile = entryFile.getValue();
						if (context.cancelled) return;

						if (insideFile.isFile()) {
							EpubMccFontData fontInfo = openFont(insideFile.getAbsolutePath(), sourceType.intValue());
							if (fontInfo != null) registerFont(fontInfo);
						}
					}
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Each src url is resolved against the directory of the CSS file that declared the rule. A
	 * path that opens is registered as a web font and bound to the rule's family, unless another
	 * rule already bound that family. Paths that fail are still marked seen.
	 */
	public final void resolveFontFaces() {
		EpubMccFontData fontInfo;
		Set<Map.Entry<String,List<CssFontFace>>> fontFaceRuleEntrySet = fontFaceRules.entrySet();

		for (Map.Entry<String,List<CssFontFace>> ruleEntry : fontFaceRuleEntrySet) {
			List<CssFontFace> fontFaceList = ruleEntry.getValue();

			for (CssFontFace fontFace : fontFaceList) {
				if (fontFace.srcList == null) continue;

				for (CssFontFace.CssSrc src : fontFace.srcList) {
					if (src.url == null) continue;
					String cssDirPath = new File(fontFace.cssPath).getParent();
					String fontPath = FileUtils.combinePath(cssDirPath, src.url);

					if (!seenPaths.contains(fontPath)) {
						fontInfo = openFont(fontPath, 3);

						if (fontInfo != null) {
							fontInfo.webFont = true;
							registerFont(fontInfo);

							if (fontFace.fontFamily != null) {
								// an already bound family leaves this path unmarked
								if (seenFamilies.contains(fontFace.fontFamily)) continue;
								fontInfo.webFont = true;
								putFontPath(fontFace.fontFamily, fontInfo);
								seenFamilies.add(fontFace.fontFamily);
							}
						}

						seenPaths.add(fontPath);
					}
				}
			}
		}
	}

	final void parseFontFaces(String css, String cssFile) {
		if (css == null) return;
		int pos = css.indexOf("@font-face");
		int pos2;

		while(pos >= 0) {
			// Skips the ten characters of "@font-face", so the next search starts after this
			// keyword.
			pos += 10;
			int start = css.indexOf("{", pos);

			if (start >= 0) {
				start++;
				pos2 = css.indexOf("}", start);

				if (pos2 >= 0) {
					CssFontFace fontFace = CssFontFace.parse(css.substring(start, pos2));
					fontFace.cssPath = cssFile;
					List<CssFontFace> fontFaceList = fontFaceRules.get(cssFile);

					if (fontFaceList == null) {
						fontFaceList = Collections.synchronizedList(new LinkedList<CssFontFace>());
						fontFaceRules.put(cssFile, fontFaceList);
					}

					fontFaceList.add(fontFace);
				}
			}

			pos = css.indexOf("@font-face", pos);
		}
	}

	/**
	 * Opens every manifest item whose media type matches the pattern, such as
	 * "application/x-font-ttf". A type like "font/otf" lacks the "application/" prefix and is
	 * skipped. Each href is attempted once, whether or not it opens.
	 */
	public final void registerWebFonts(ContentAnalyzer.PackageDocument.Manifest manifest) {
		if (context.cancelled) return;
		Set<Map.Entry<String,ContentAnalyzer.PackageDocument.ManifestItem>> itemEntries = manifest.itemsById.entrySet();
		EpubMccFontData fontInfo;

		for (Map.Entry<String,ContentAnalyzer.PackageDocument.ManifestItem> entry : itemEntries) {
			if (context.cancelled) return;
			ContentAnalyzer.PackageDocument.ManifestItem mi = entry.getValue();
			String mediaType = mi.mediaType;

			if (mediaType != null && mediaType.toLowerCase().matches("application/(.)*font(.)*")) {
				if (!seenPaths.contains(mi.href)) {
					fontInfo = openFont(mi.href, 3);

					if (fontInfo != null) {
						fontInfo.webFont = true;
						registerFont(fontInfo);
					}

					seenPaths.add(mi.href);
				}
			}
		}
	}

	public final void loadNativeFonts() {
		if (context.cancelled) return;
		EpubImporter lib = nativeFonts;
		MccFont[] mccFonts;
		int fontCount;

		// the first call only reports how many fonts there are
		if (!lib.context.cancelled && (fontCount = lib.nativeGetFontList(lib.nativeHandle, null, null)) > 0) {
			String[] fontNames = new String[fontCount];
			int[] fontIndexes = new int[fontCount];
			// Only the first listedCount entries, as reported by the filling call, become MccFont
			// objects.
			int listedCount = lib.nativeGetFontList(lib.nativeHandle, fontNames, fontIndexes);
			mccFonts = new MccFont[listedCount];

			for (int i = 0; i < listedCount; i++) {
				mccFonts[i] = new MccFont(fontNames[i], fontIndexes[i]);
			}
		} else {
			mccFonts = null;
		}

		if (mccFonts != null && mccFonts.length > 0) {
			Map<Integer,EpubMccFontData> fontMap = fontConfig.mccFontMap;
			int mccFontIndex;
			EpubMccFontData fontInfo;
			MccFont mccFont;
			List<String> names;
			boolean flag;

			// For each native font, its family names are tried in order. A registered font found
			// in fontsByPath wins; otherwise the first name matchFontInfo recognises is used.
			for (int i = 0; i < mccFonts.length; i++) {
				mccFont = mccFonts[i];
				if (context.cancelled) return;
				mccFontIndex = mccFont.index;
				names = splitNames(mccFont.familyName);
				flag = false;

				for (String name : names) {
					if (context.cancelled) return;
					fontInfo = findFont(name, null);

					if (fontInfo != null) {
						// Only a font found by name gets the native index written into it; a
						// matched font keeps the index its constructor set.
						fontInfo.index = mccFontIndex;
						fontMap.put(mccFontIndex, fontInfo);
						flag = true;
						break;
					}

					fontInfo = matchFontInfo(name);

					if (fontInfo != null) {
						fontMap.put(mccFontIndex, fontInfo);
						flag = true;
						break;
					}
				}

				// The keyword alone leaves an empty remainder after the match, so matchFontInfo
				// takes the first branch's default case. Every native font therefore ends up with
				// some entry.
				if (!flag && (fontInfo = matchFontInfo("リュウミン")) != null) fontMap.put(mccFontIndex, fontInfo);
			}

			Map<Integer,String> fontFamilyMap = fontConfig.mccFontFamilyMap;
			CssFontFace fontFace;
			String fontFamily;
			List<CssFontFace> fontFaceList;
			Set<Map.Entry<String,List<CssFontFace>>> fontFaceRuleEntrySet;
			StringBuilder srcList;

			// For each native font, the first family name that equals some rule's fontFamily
			// decides the entry.
			for (int i = 0; i < mccFonts.length; i++) {
				mccFont = mccFonts[i];
				mccFontIndex = mccFont.index;
				names = splitNames(mccFont.familyName);

				for (String name : names) {
					fontFace = null;
					fontFamily = null;
					fontFaceRuleEntrySet = fontFaceRules.entrySet();
					srcList = new StringBuilder();

					search:
					for (Map.Entry<String,List<CssFontFace>> ruleEntry : fontFaceRuleEntrySet) {
						if (ruleEntry == null) continue;
						fontFaceList = ruleEntry.getValue();
						if (fontFaceList == null) continue;

						for (CssFontFace temp : fontFaceList) {
							// This is an exact, case-sensitive comparison, unlike the matching in
							// matchFontInfo.
							if (temp.fontFamily != null && temp.fontFamily.equals(name)) {
								fontFace = temp;
								break search;
							}
						}
					}

					if (fontFace == null) continue;

					if (fontFace.srcList != null) {
						for (CssFontFace.CssSrc src : fontFace.srcList) {
							if (src.local != null) {
								if (srcList.length() > 0) srcList.append(",");
								// Each local source is quoted and comma-joined; for example,
								// sources A and B give "\"A\",\"B\"".
								srcList.append(String.format("\"%s\"", src.local));
							}
						}

						if (srcList.length() > 0) fontFamily = srcList.toString();
					}

					// Null is stored when the rule has no local sources. A native font whose names
					// match no rule gets no entry at all.
					fontFamilyMap.put(mccFontIndex, fontFamily);
					break;
				}
			}
		}
	}
}
