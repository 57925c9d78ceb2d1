/*
 * Wraps one MeCL document engine for the viewer and turns its exceptions into status codes or
 * neutral return values. open builds the engine and stores the display size and dpi, and
 * initialize must come after it because it uses them without a null check. Most methods return a
 * fallback value when no document is open and run engine calls under this object's monitor. The
 * alt-text list is cached under its own lock, and getSentenceRange caches found period positions.
 * release drops the engine and every cache so that a later open starts empty.
 */
package jp.co.dalvozo.mcbook;

import android.content.res.AssetManager;
import android.graphics.Rect;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.MeCL.FindAlttextResult;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.UnsupportedVersionException;
import jp.co.dalvozo.mecl.ViewerInfo;

public final class MeclDocumentManager
{
	// ###############################################
	// ##          定数
	// ###############################################
	public static final int SUCCESS = 0;
	/**
	 * Status codes returned by open, initialize, setDataSource and setTextDataSource.
	 */
	public static final int FILE_ERROR = 1;
	public static final int IO_ERROR = 2;
	public static final int KEY_ERROR = 3;
	public static final int VERSION_ERROR = 4;

	// ###############################################
	// ##          メンバー変数
	// ###############################################
	public MeCL mecl = null;

	/**
	 * Filled on the first getAlttextResults call and cleared by release; guarded by alttextLock,
	 * not by this object's monitor.
	 */
	private MeCL.FindAlttextResult[] alttextResults = null;
	private final Object alttextLock = new Object();

	/**
	 * Built on the first getViewerInfo call and reused until release sets it back to null.
	 */
	private ViewerInfo viewerInfo;

	/**
	 * Saved by open and passed to initializeDoc in initialize.
	 */
	private int displayWidth;
	private int displayHeight;
	private int dpi;

	/**
	 * Positions after each "。" found by getSentenceRange, kept in ascending order across calls so
	 * later searches can start past text already scanned.
	 */
	private ArrayList<Integer> periodPositions = new ArrayList<Integer>();

	// #####################################################
	// ##          初期化
	// #####################################################
	public int open(String fileName, AssetManager assets, int width, int height, int dpi, String deviceId) {
		displayWidth = width;
		displayHeight = height;
		// The dpi is kept for initialize to pass on to initializeDoc.
		this.dpi = dpi;
		// An empty deviceId becomes null, so both "" and null reach the MeCL constructor as null;
		// any other value passes through unchanged.
		String key = (deviceId != null && deviceId.length() == 0) ? null : deviceId;

		try {
			// If the constructor throws, mecl is not assigned and the matching error code is
			// returned; open never returns FILE_ERROR.
			mecl = new MeCL(fileName, assets, width, height, dpi, key);
		} catch (InvalidKeyException e) {
			return KEY_ERROR;
		} catch (IOException e) {
			return IO_ERROR;
		} catch (UnsupportedVersionException e) {
			return VERSION_ERROR;
		}
		// Runs after mecl is assigned, so the isOpened check in setDisplaySize passes and the
		// engine gets the same size it was built with.
		setDisplaySize(width, height);

		if (isOpened()) {
			synchronized (this) {
				mecl.setPlatformMedia(0);
			}
		}

		return SUCCESS;
	}

	/**
	 * Needs a successful open first: mecl is used without a check. A nonzero result from
	 * initializeDoc or an IllegalStateException gives FILE_ERROR.
	 */
	public int initialize() {
		synchronized (this) {
			try {
				if (mecl.initializeDoc(displayWidth, displayHeight, dpi) == 0) {
					return SUCCESS;
				} else {
					return FILE_ERROR;
				}
			} catch (IOException e) {
				return IO_ERROR;
			} catch (IllegalStateException e) {
				return FILE_ERROR;
			}
		}
	}

	// #####################################################
	// ##          メンバーメソッド
	// #####################################################
	public int getUserId() {
		synchronized (this) {
			return mecl.getUserId();
		}
	}

	/**
	 * Unlike most accessors, this calls the engine without taking the monitor.
	 */
	public int getStripCommandLength(int id, int index) {
		if (!isOpened()) {
			return -1;
		}
		return mecl.getStripCommandLength(id, index);
	}

	/**
	 * Has no isOpened check, so mecl must already be set.
	 */
	public int decryptFileTo(String input, String output) {
		return mecl.writeDecryptedFileFromFile(input, output);
	}

	public int[] getTextPositions(int[] sheetNos) {
		if (!isOpened()) {
			return null;
		}

		synchronized (this) {
			return mecl.getV2TextPositionArray(sheetNos);
		}
	}

	/**
	 * Returns 0 when no document is open and -1 when the engine throws; otherwise it returns the
	 * engine's result. getSentenceRange reads find[0] and find[1] as the match's begin and end.
	 */
	public int findText(String in, int start, int[] find, boolean _case, boolean searchRuby, boolean searchTag) {
		synchronized (this) {
			if (!isOpened()) {
				return 0;
			}

			int findpos = -1;
			try {
				findpos = mecl.findText(in, start, find, _case, searchRuby, searchTag);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			return findpos;
		}
	}

	/**
	 * Returns 0 both when no document is open and when the engine throws.
	 */
	public int searchFullText(String in, int[] otxtno, int[] opos) {
		synchronized (this) {
			if (!isOpened()) {
				return 0;
			}

			int findpos = 0;
			try {
				findpos = mecl.searchFullText(in, otxtno, opos, true);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			return findpos;
		}
	}

	public SheetInfo getSheetInfoByTextNo(int textNo) {
		if (!isOpened()) {
			return null;
		}

		synchronized (this) {
			try {
				return mecl.compositeByTextNo(textNo);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	public int getTextNoFromPosition(int x, int y) {
		if (!isOpened()) {
			return -1;
		}

		synchronized (this) {
			try {
				return mecl.getTextNoFromPos(x, y);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return -1;
			}
		}
	}

	/**
	 * Not synchronized. Returns 0 when no document is open and -1 when the engine throws.
	 */
	public int getCharPosition(int textNo, int mode) {
		if (!isOpened()) {
			return 0;
		}

		int i = -1;
		try {
			i = mecl.getCharPos(textNo, mode);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return i;
	}

	public int getLinkPosition(String linkLabel) {
		if (!isOpened()) {
			return -1;
		}

		synchronized (this) {
			int i = -1;
			try {
				i = mecl.getLinkPosFromLabel(linkLabel);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			return i;
		}
	}

	public void setDisplaySize(int width, int height) {
		if (!isOpened()) {
			return;
		}

		synchronized (this) {
			try {
				mecl.updateDisplaySize(width, height);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	public void setBookform(Bookform bookform) {
		if (!isOpened()) {
			return;
		}

		synchronized (this) {
			try {
				mecl.updateBookform(bookform);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	public void setMihirakiDisabled(int isDisabled) {
		if (!isOpened()) {
			return;
		}

		synchronized (this) {
			mecl.setDisableMihiraki(isDisabled);
		}
	}

	/**
	 * Reports true when no document is open.
	 */
	public boolean isMihiraki() {
		if (!isOpened()) {
			return true;
		}

		synchronized (this) {
			return mecl.isMihiraki();
		}
	}

	/**
	 * No isOpened check: it fails if mecl is null.
	 */
	public Bookform loadBookform() {
		int[] params = mecl.loadMccBookform();
		return new Bookform(params);
	}

	/**
	 * When no document is open this returns 0, the same value as SUCCESS.
	 */
	public int setDataSource(String fileName, int format, int option) {
		if (!isOpened()) {
			return 0;
		}

		synchronized (this) {
			try {
				mecl.setDataSource(fileName, format, option);
			} catch (FileNotFoundException e) {
				return FILE_ERROR;
			} catch (IllegalStateException e) {
				return FILE_ERROR;
			}
			return SUCCESS;
		}
	}

	public int setTextDataSource(String dirPath, String encStrdata) {
		if (!isOpened()) {
			return 0;
		}

		synchronized (this) {
			try {
				mecl.setDataSourceText(dirPath, encStrdata);
			} catch (FileNotFoundException e) {
				return FILE_ERROR;
			} catch (IllegalStateException e) {
				return FILE_ERROR;
			}
			return SUCCESS;
		}
	}

	/**
	 * Forwards the caller's values and fills the remaining engine arguments with fixed values.
	 */
	public int addRawFont(String fontName, int[] resIds, int tmhResId, int tmvResId, int pitResId, int firstCode, int lastCode) {
		synchronized (this) {
			return mecl.addRawFont(fontName, resIds, tmhResId, tmvResId, pitResId, 0, 1, firstCode, lastCode, 1, 0);
		}
	}

	public void addSplitFonts(String fontName, String pathPattern, int tmhResId, int tmvResId, int pitResId, int flags, int fontNo) {
		synchronized (this) {
			mecl.addStorageSplitFonts(fontName, pathPattern, tmhResId, tmvResId, pitResId, flags, fontNo, 231, 100, 1, 0);
		}
	}

	public int expandPaperSize() {
		synchronized (this) {
			return mecl.expandPaperSize();
		}
	}

	public AnchorInfo getAnchorInfo(int x, int y) {
		if (!isOpened()) {
			return null;
		}

		synchronized (this) {
			try {
				return mecl.getAnchorInfo(x, y);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	public SheetInfo getSheetInfoBySheetNo(int sheetNo) {
		if (!isOpened()) {
			return null;
		}

		synchronized (this) {
			try {
				return mecl.compositeBySheetNo(sheetNo);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Returns null both when no document is open and when the engine throws.
	 */
	public Rect[] getTextRects(int begin, int end, int[] startSheetNo) {
		if (!isOpened()) {
			return null;
		}

		synchronized (this) {
			Rect[] result_rect = null;
			try {
				return mecl.getTextRangeArea(begin, end, startSheetNo, null);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return result_rect;
			}
		}
	}

	/**
	 * Not synchronized. Returns null when no document is open or when the engine throws, and
	 * getSentenceRange checks for that null.
	 */
	private String getTextInRange(int begin, int end) {
		if (!isOpened()) {
			return null;
		}

		String findtext = null;
		try {
			findtext = mecl.getTextRangeStr(begin, end, false);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		return findtext;
	}

	public String getTextByPosition(int position, int previous, int next) {
		if (!isOpened()) {
			return null;
		}

		// 位置が代替テキスト付きコマンドの範囲内かを判定
		FindAlttextResult[] results = getAlttextResults();
		// The first gaiji entry whose target range (inclusive) holds position moves the read to
		// its alt-text start; matching entries of other types are skipped. Example: target
		// 100..102 with alt text at 500 turns position 101 into 500.
		if (results != null) {
			for (FindAlttextResult res : results) {
				if (position < res.targetCommandBeginTextNo || position > res.targetCommandEndTextNo) {
					continue;
				}

				if (res.targetCommandType == MeCL.FindAlttextResult.MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_GAIJI) {
					// 外字でaltが指定されている場合はそっちを返す
					position = res.alttextBeginTextNo;
					break;
				}
			}
		}

		String findtext = null;
		try {
			findtext = mecl.getTextByTextPosition(position, previous, next, true);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		return findtext;
	}

	public FindAlttextResult[] getAlttextResults() {
		if (!isOpened()) {
			return null;
		}

		// If findAllAlttext returns null, the cache stays empty and the next call asks the engine
		// again.
		synchronized (alttextLock) {
			if (alttextResults == null) {
				alttextResults = mecl.findAllAlttext(true);
			}
		}

		return alttextResults;
	}

	public FindAlttextResult getAlttextResultAt(int textPosition) {
		FindAlttextResult[] results = getAlttextResults();
		if (results != null) {
			for (FindAlttextResult res : results) {
				// Both ranges are inclusive, and the first entry in array order that matches
				// either range is returned.
				if ((textPosition >= res.targetCommandBeginTextNo && textPosition <= res.targetCommandEndTextNo) ||
						(textPosition >= res.alttextBeginTextNo && textPosition <= res.alttextEndTextNo)) {
					return res;
				}
			}
		}

		return null;
	}

	public ViewerInfo getViewerInfo() {
		if (!isOpened()) {
			return null;
		}

		if (viewerInfo == null) {
			synchronized (this) {
				viewerInfo = new ViewerInfo(mecl);
			}
		}

		return viewerInfo;
	}

	public int[] getTableTextNos(int findStart, int findEnd, int sheetNoCount, int[] sheetNos) {
		synchronized (this) {
			return mecl.getTableTextNoFromPos(findStart, findEnd, sheetNoCount, sheetNos);
		}
	}

	public int getSheetNoFromTextNo(int textNo) {
		synchronized (this) {
			return mecl.getSheetNoFromTextNo(textNo);
		}
	}

	public boolean isOpened() {
		return (mecl != null);
	}

	/**
	 * Clears the engine and all three caches in one block; the alt-text cache is reset under its
	 * own lock to match getAlttextResults.
	 */
	public void release() {
		synchronized (this) {
			if (mecl != null) {
				mecl.release();
			}
			mecl = null;
			synchronized (alttextLock) {
				alttextResults = null;
			}
			viewerInfo = null;
			periodPositions.clear();
		}
	}

	/**
	 * Finds the word that contains text position start by scanning forward from end for a "。" that
	 * closes at or after start. It returns the engine range of that word, {start,start} for a
	 * one-character segment, or null when no period, text or match is found.
	 */
	public int[] getSentenceRange(final int start, int end) {
		int findpos = 0, pos = 0;

		// 一番近い句点を検索
		for (Integer p : periodPositions) {
			// Picks the last cached period at or before start. Example: cache [10,40,80] with
			// start 50 gives pos 40.
			if (p > start) {
				break;
			}
			pos = p;
		}

		// Moves the scan start up to that period, so with pos 40 and end 0 the search begins at 40
		// instead of rescanning earlier text.
		if (end < pos) {
			end = pos;
		}

		final String pattern = "。";

		int[] findresult = new int[2];
		String text = null;
		// For each period found, text holds the stretch from end to the period's end.
		while ((findpos = findText(pattern, end, findresult, true, true, false)) >= 0) {
			text = getTextInRange(end, findresult[1]);

			// 見つかった句点の位置を昇順で記録
			boolean isCachedInPos = false;
			// The list is sorted, so the duplicate check can stop at the first larger value; a new
			// position is appended and then the list is re-sorted.
			for (Integer p : periodPositions) {
				if (p.intValue() == findpos) {
					isCachedInPos = true;
					break;
				} else if (p > findpos) {
					break;
				}
			}

			if (!isCachedInPos) {
				periodPositions.add(findpos);
				Collections.sort(periodPositions, new Comparator<Integer>() {
					public int compare(Integer a, Integer b) {
						return a.intValue() - b.intValue();
					}
				});
			}

			// A period that ends before start moves the scan to that period; the loop stops at the
			// first period whose end reaches start.
			if (text == null || findresult[1] < start) {
				end = findpos;
			} else {
				break;
			}
		}

		// No period at or after end gives null.
		if (findpos < 0) {
			return null;
		}

		// sentenceTail runs from start to the period's end, and its offset inside text is start's
		// offset from end. Example: text covering 40..60 and start 50 give a 10-character tail at
		// index 10.
		String sentenceTail = getTextInRange(start, findresult[1]);
		if (sentenceTail == null) {
			return null;
		}

		// Null or no match gives null.
		int index = text.lastIndexOf(sentenceTail);
		if (index == -1) {
			return null;
		}

		int[] wordRange = { index, index };

		BreakIterator word;
		Locale current = Locale.JAPANESE;
		word = BreakIterator.getWordInstance(current);
		word.setText(text);

		// Widens wordRange to the word-break segment that contains index. For example, index 5
		// inside a segment [3,7) gives wordRange {3,7}.
		for (int n = 0, width = word.next(); width != -1; n = width, width = word.next()) {
			if (wordRange[0] >= n && wordRange[0] < width) {
				wordRange[0] = n;
				wordRange[1] = width;
				break;
			}
		}

		// A segment exactly one character wide returns {start,start} without a second search.
		if (wordRange[1] - wordRange[0] == 1) {
			return new int[] { start, start };
		}

		String findkey = text.substring(wordRange[0], wordRange[1]);

		int[] result = null;
		// Searches for the word from end. A match that ends before start moves end past it using
		// getCharPosition with mode 2. The first match that reaches start is returned only if it
		// begins at or before start; otherwise the result is null.
		while ((findpos = findText(findkey,	end, findresult, true, true, false)) >= 0) {
			if (findresult[1] < start) {
				end = getCharPosition(findresult[0], 2);
				continue;
			}
			if (start >= findresult[0]) {
				result = new int[] { findresult[0], findresult[1] };
			}
			break;
		}

		return result;
	}

}
