/*
 * Copies the engine's latest composition into Java objects when constructed: the sheet number, its
 * first and last text numbers, a last-page flag, and tables of images with their caption heights,
 * audio, video, HTML pages, gaiji, raw character ints, lines, boxes and backgrounds. Each table is
 * read by asking first for a count with null buffers, then allocating count times the per-entry
 * size and filling it; if either call returns 0 or less, that table stays null and its accessors
 * report 0 or null. The engine reference and sheet number are kept because drawing code and
 * getUsedFontNoList call the engine again later.
 */
package jp.co.dalvozo.mecl;

/**
 * What one composition produced. The engine keeps only its latest composition, so every element
 * table is read here, while this sheet is the composed one; later compositions leave it intact.
 * Tables are read with the engine's two-pass calls (count with a null buffer, then fill), with
 * -1 as the index meaning "the sheet itself" rather than an image caption.
 */
public class SheetInfo
{
	/**
	 * Package-visible so SheetDrawUtils can rasterize this sheet's characters and captions through
	 * the same engine.
	 */
	final MeCL mecl;
	/**
	 * Handed to the engine's character rasterizing by SheetDrawUtils.drawSheetInfoCharacters.
	 */
	final int sheetNo;
	private final int topTextNo;
	private final int lastTextNo;
	private final boolean lastPage;

	private SheetImgInfo[] imgs = null;
	private int[] captionHeights = null;
	private SheetAudioInfo[] audios = null;
	private SheetVideoInfo[] videos = null;
	private SheetWPageInfo[] wpages = null;
	/**
	 * Kept as flat ints, SheetCharInfo.INT_MEMBER_NUM per character; SheetCharInfo objects are
	 * only built on lookup.
	 */
	private int[] chars = null;
	/**
	 * These four arrays are read directly by SheetDrawUtils and are null when the engine reports
	 * no entries.
	 */
	SheetGaijiInfo[] gaijis = null;
	SheetLineInfo[] lines = null;
	SheetRectInfo[] rects = null;
	SheetBgInfo[] bgs = null;

	/**
	 * compositionInfo and height are the composition's own results; the tables below are asked
	 * for separately.
	 */
	SheetInfo(MeCL mecl, int[] compositionInfo, int height)
	{
		this.mecl = mecl;
		// Read first, because the text range and the last-page flag are derived from it.
		sheetNo = mecl.getSheetNo();
		topTextNo = mecl.getTopTextNoFromSheetNo(sheetNo);
		lastTextNo = mecl.getLastTextNoFromSheetNo(sheetNo);
		// For example, with a sheet count of 5, sheet number 5 or any higher number counts as the
		// last page.
		lastPage = sheetNo >= mecl.getSheetCount();

		// First pass: null buffers, so only the image count comes back.
		int total = mecl.getImgInfo(null, null);
		if (total > 0) {
			int[] nums = new int[total * SheetImgInfo.INT_MEMBER_NUM];
			String[] strs = new String[total * SheetImgInfo.STRING_MEMBER_NUM];
			if (mecl.getImgInfo(nums, strs) > 0) {
				// The fit rule is fixed at construction; since isHonto is false, it follows the
				// static spread-centre setting as it is at that moment.
				boolean fitLarge = SheetDrawUtils.isHonto() || SheetDrawUtils.isFitPageSpreadCenterImageToScreen();
				imgs = new SheetImgInfo[total];
				captionHeights = new int[total];
				for (int i = 0; i < total; i++) {
					imgs[i] = new SheetImgInfo(mecl, fitLarge, i, nums, i * SheetImgInfo.INT_MEMBER_NUM, strs, i * SheetImgInfo.STRING_MEMBER_NUM);
					// Caption heights are asked for per index right after the table, while the
					// engine still holds this composition.
					captionHeights[i] = mecl.getCaptionHeight(i);
				}
			}
		}

		total = mecl.getAudioInfo(null, null);
		if (total > 0) {
			int[] nums = new int[total * SheetAudioInfo.INT_MEMBER_NUM];
			String[] strs = new String[total * SheetAudioInfo.STRING_MEMBER_NUM];
			if (mecl.getAudioInfo(nums, strs) > 0) {
				audios = new SheetAudioInfo[total];
				for (int i = 0; i < total; i++)
					audios[i] = new SheetAudioInfo(nums, i * SheetAudioInfo.INT_MEMBER_NUM, strs, i * SheetAudioInfo.STRING_MEMBER_NUM);
			}
		}

		total = mecl.getVideoInfo(null, null);
		if (total > 0) {
			int[] nums = new int[total * SheetVideoInfo.INT_MEMBER_NUM];
			String[] strs = new String[total * SheetVideoInfo.STRING_MEMBER_NUM];
			if (mecl.getVideoInfo(nums, strs) > 0) {
				videos = new SheetVideoInfo[total];
				for (int i = 0; i < total; i++)
					videos[i] = new SheetVideoInfo(nums, i * SheetVideoInfo.INT_MEMBER_NUM, strs, i * SheetVideoInfo.STRING_MEMBER_NUM);
			}
		}

		total = mecl.getWPageInfo(null, null);
		if (total > 0) {
			int[] nums = new int[total * SheetWPageInfo.INT_MEMBER_NUM];
			String[] strs = new String[total * SheetWPageInfo.STRING_MEMBER_NUM];
			if (mecl.getWPageInfo(nums, strs) > 0) {
				wpages = new SheetWPageInfo[total];
				for (int i = 0; i < total; i++)
					wpages[i] = new SheetWPageInfo(nums, i * SheetWPageInfo.INT_MEMBER_NUM, strs, i * SheetWPageInfo.STRING_MEMBER_NUM);
			}
		}

		// Gaiji use -1 as the index for the sheet itself; captions have their own gaiji read
		// through SheetImgInfo.
		total = mecl.getGaijiInfo(-1, null, null);
		if (total > 0) {
			int[] nums = new int[total * SheetGaijiInfo.INT_MEMBER_NUM];
			String[] strs = new String[total * SheetGaijiInfo.STRING_MEMBER_NUM];
			if (mecl.getGaijiInfo(-1, nums, strs) > 0) {
				gaijis = new SheetGaijiInfo[total];
				for (int i = 0; i < total; i++)
					gaijis[i] = new SheetGaijiInfo(mecl, nums, i * SheetGaijiInfo.INT_MEMBER_NUM, strs, i * SheetGaijiInfo.STRING_MEMBER_NUM);
			}
		}

		chars = readTable(CHARS, SheetCharInfo.INT_MEMBER_NUM);
		// 9 ints per line; for example, 3 lines give 27 ints, and 27 / 9 recovers 3 entries.
		int[] nums = readTable(LINES, 9);
		if (nums != null) {
			lines = new SheetLineInfo[nums.length / 9];
			for (int i = 0; i < lines.length; i++)
				lines[i] = new SheetLineInfo(nums, i * 9);
		}
		// Boxes are 18 ints each, matching what SheetRectInfo reads plus its unread tail.
		nums = readTable(RECTS, 18);
		if (nums != null) {
			rects = new SheetRectInfo[nums.length / 18];
			for (int i = 0; i < rects.length; i++)
				rects[i] = new SheetRectInfo(nums, i * 18);
		}
		// Backgrounds are read 15 ints apiece from the same kind of flat table.
		nums = readTable(BGS, 15);
		if (nums != null) {
			bgs = new SheetBgInfo[nums.length / 15];
			for (int i = 0; i < bgs.length; i++)
				bgs[i] = new SheetBgInfo(nums, i * 15);
		}
	}

	/**
	 * Table selectors for fillTable; the default branch makes BGS and any unknown value read
	 * backgrounds.
	 */
	private static final int CHARS = 0;
	private static final int LINES = 1;
	private static final int RECTS = 2;
	private static final int BGS = 3;

	/**
	 * Returns null when the count is 0 or less or the fill call fails; otherwise the array holds
	 * exactly count times stride ints.
	 */
	private int[] readTable(int kind, int stride)
	{
		int total = fillTable(kind, null);
		if (total <= 0)
			return null;
		int[] nums = new int[total * stride];
		// Second pass with a real buffer sized from the first.
		return fillTable(kind, nums) > 0 ? nums : null;
	}

	private int fillTable(int kind, int[] nums)
	{
		switch (kind) {
		case CHARS:
			return mecl.getCharInfo(nums);
		case LINES:
			return mecl.getLineInfo(-1, nums);
		case RECTS:
			return mecl.getRectInfo(-1, nums);
		default:
			return mecl.getCharBgInfo(-1, nums);
		}
	}

	public int getTopTextNo()
	{
		return topTextNo;
	}

	public int getLastTextNo()
	{
		return lastTextNo;
	}

	public boolean isLastPage()
	{
		return lastPage;
	}

	public int getImgCount()
	{
		return imgs != null ? imgs.length : 0;
	}

	public SheetImgInfo getImgInfo(int idx)
	{
		return (imgs == null || idx < 0 || idx >= imgs.length) ? null : imgs[idx];
	}

	/**
	 * Full height of the caption text of image idx, which may exceed the caption area the image
	 * reports.
	 */
	public int getCaptionHeight(int idx)
	{
		return (captionHeights == null || idx < 0 || idx >= captionHeights.length) ? 0 : captionHeights[idx];
	}

	public int getAudioCount()
	{
		return audios != null ? audios.length : 0;
	}

	public SheetAudioInfo getAudioInfo(int idx)
	{
		return (audios == null || idx < 0 || idx >= audios.length) ? null : audios[idx];
	}

	public int getVideoCount()
	{
		return videos != null ? videos.length : 0;
	}

	public SheetVideoInfo getVideoInfo(int idx)
	{
		return (videos == null || idx < 0 || idx >= videos.length) ? null : videos[idx];
	}

	public int getWPageCount()
	{
		return wpages != null ? wpages.length : 0;
	}

	public SheetWPageInfo getWPageInfo(int idx)
	{
		return (wpages == null || idx < 0 || idx >= wpages.length) ? null : wpages[idx];
	}

	/**
	 * Null when no character of this sheet has the text number.
	 */
	public SheetCharInfo getCharInfoByTextNo(int textNo)
	{
		if (chars != null) {
			// Steps one character at a time and tests its first int, the text number; the first
			// match wins and a new SheetCharInfo is built on each call.
			for (int i = 0; i < chars.length; i += SheetCharInfo.INT_MEMBER_NUM) {
				if (chars[i] == textNo)
					return new SheetCharInfo(chars, i);
			}
		}
		return null;
	}

	public SheetGaijiInfo getGaijiInfoByTextNo(int textNo)
	{
		if (gaijis != null) {
			for (SheetGaijiInfo gaiji : gaijis) {
				// Returns the first gaiji with that text number, the same object on every call.
				if (gaiji.getTextNo() == textNo)
					return gaiji;
			}
		}
		return null;
	}

	/**
	 * Asks the engine for the per-font character counts of its composed sheet, indexed by font
	 * number; call it while this sheet is the latest composition.
	 */
	public int getUsedFontNoList(int[] fontCounts)
	{
		return mecl.getSheetUsedFontNoList(fontCounts);
	}
}
