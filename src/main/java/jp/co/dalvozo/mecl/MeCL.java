/*
 * Wraps a native layout and rendering engine loaded from the "mecl" library. Each instance holds
 * an opaque native handle made by a constructor, and nearly every method passes that handle and
 * its own arguments straight to a native call. A Java-side state field tracks the lifecycle: idle,
 * then initialized (initializeDoc), then data set (setDataSource*), then composited
 * (compositeBy*). Many methods reject calls made before the stage they need. One static lock is
 * shared by all instances and by the static helpers, so the native calls inside synchronized
 * blocks run one at a time across the whole process. Several helpers call native code twice, first
 * to learn a size and then to fill a buffer of that size.
 */
package jp.co.dalvozo.mecl;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.InvalidKeyException;
import java.util.Locale;

public class MeCL {
	/**
	 * Bounds on the rounded screen diagonal (pixels divided by dpi) used by the asset-based
	 * constructor. A diagonal of 5 or less is small, 6 or 7 is medium, and anything larger is
	 * large.
	 */
	public static final int DISPLAY_SIZE_THRESHOLD_SMALL = 5;
	public static final int DISPLAY_SIZE_THRESHOLD_MIDIUM = 7;
	/**
	 * Size-class codes. The constructors pass the chosen one as the mediumType argument of
	 * nativeInitializeRootPath.
	 */
	public static final int DISPLAY_SIZE_TYPE_SMALL = 0;
	public static final int DISPLAY_SIZE_TYPE_MIDIUM = 1;
	public static final int DISPLAY_SIZE_TYPE_LARGE = 2;
	
	/**
	 * Lifecycle stages. Their numeric order matters, because guards compare with < and <= (for
	 * example state < STATE_COMPOSITED). Renumbering them would change which calls are accepted.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_INITIALIZED = 1;
	public static final int STATE_SET_DATA = 2;
	public static final int STATE_COMPOSITED = 3;
	
	/**
	 * A single monitor shared by every instance and by the static helpers. A locked native call on
	 * one instance therefore blocks locked calls on all the others too.
	 */
	private static Object lock = new Object();

	/**
	 * The native engine handle passed as the first argument of each instance native call. It holds
	 * the constructor's result and is set back to 0 by release().
	 */
	long handle = 0;
	/**
	 * Records the last argument accepted by a setDataSource* method. For setDataSourceText it
	 * holds the mccVer string, not the data.
	 */
	String dataSource = null;
	/**
	 * Decides which native gaiji call getGaijiImage uses. The asset-based constructor never
	 * assigns it, so it stays 0 there.
	 */
	private int magMode = 0;
	/**
	 * The sheet number last handed to nativeCompositionBySheetNo. It stays -1 until the first
	 * composition, and it is updated even when that composition then fails.
	 */
	private int sheetNo = -1;
	/**
	 * A 15-slot buffer that nativeCompositionBySheetNo fills. The same array is passed to every
	 * composition and then to the SheetInfo built from it.
	 */
	private int[] compositionInfo = new int[15];

	private int dpi;
	private int displayWidth;
	private int displayHeight;
	/**
	 * Package-visible layout size. initializeDoc and updateDisplaySize keep it equal to the
	 * display size, while updateAreaSize changes it alone.
	 */
	int areaWidth;
	int areaHeight;
	/**
	 * -1 until a constructor picks one of the DISPLAY_SIZE_TYPE_* codes.
	 */
	int displaySizeType = -1;

	private int state = STATE_IDLE;

	/**
	 * Stays null until setContentFileManager is called. existsContentFile and prepareContentFile
	 * then fall back to false and -1.
	 */
	private IContentFileManager contentFileManager = null;

	static {
		// If the library cannot be loaded, the UnsatisfiedLinkError is swallowed so the class
		// still loads. Each later native call then raises its own link error, and checkVersionCode
		// catches that and reports false.
		try {
			System.loadLibrary("mecl");
			MeCL.nativeClassInit();
		} catch (UnsatisfiedLinkError e) {
			// ネイティブライブラリが読み込めない場合は無視する
		}
	}
	
	/**
	 * Table-driven constructor. It does no version or shop-id check. It fixes the display and area
	 * sizes at 10 by 10 with the small size class, so a later initializeDoc() with no arguments
	 * starts the document at that size.
	 */
	public MeCL(String rootPath, int dpi, int magMode, int maxSplitFont, MeCLTables tables) {
		this.dpi = dpi;
		this.magMode = magMode;
		displayWidth = 10;
		areaWidth = 10;
		displayHeight = 10;
		areaHeight = 10;
		displaySizeType = DISPLAY_SIZE_TYPE_SMALL;

		// Opens the engine with no AssetManager, passing the caller's magMode and maxSplitFont
		// plus the six setting strings read from the tables object.
		handle = nativeInitializeRootPath(
				rootPath, 
				null,
				displaySizeType,
				magMode,
				maxSplitFont,
				tables.getViewerSetting(),
				tables.getFormSetting(),
				tables.getCompSetting(),
				tables.getParagStyle(),
				tables.getCharStyle(),
				tables.getFont());
		// This needs the handle, so it must come after nativeInitializeRootPath. It passes 1
		// straight to nativeSetDisableMihiraki.
		setDisableMihiraki(1);
	}

	/**
	 * Asset-based constructor. It derives the size class from the physical diagonal and passes no
	 * tables, with magMode 0. A native version code other than the supported one throws
	 * UnsupportedVersionException before anything is opened.
	 */
	public MeCL(String rootPath, AssetManager am, int displayWidth, int displayHeight, int dpi, String hashShopId)
			throws InvalidKeyException, IOException, UnsupportedVersionException {
		if (!checkVersionCode()) {
			throw new UnsupportedVersionException();
		}
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		this.dpi = dpi;

		// Diagonal in pixels divided by dpi. For example, 1080 by 1920 gives sqrt(1166400 +
		// 3686400) = 2202.9, and 2202.9 / 320 = 6.88.
		double displaySize = Math.sqrt(Math.pow(displayWidth, 2) + Math.pow(displayHeight, 2));
		displaySize /= this.dpi;

		BigDecimal displaySizeDecimal = new BigDecimal(displaySize);
		// Rounds half-up to one decimal, then intValue drops the fraction. So 6.88 becomes 6.9 and
		// then 6 (medium). 5.96 becomes 6.0 and then 6 (medium), while 5.94 becomes 5.9 and then 5
		// (small).
		displaySize = displaySizeDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).intValue();
		if (displaySize <= DISPLAY_SIZE_THRESHOLD_SMALL) {
			displaySizeType = DISPLAY_SIZE_TYPE_SMALL;
		} else if (displaySize <= DISPLAY_SIZE_THRESHOLD_MIDIUM) {
			displaySizeType = DISPLAY_SIZE_TYPE_MIDIUM;
		} else {
			displaySizeType = DISPLAY_SIZE_TYPE_LARGE;
		}

		// Unlike the other constructor, this opens the engine with an AssetManager, magMode 0, no
		// split-font limit and null tables.
		this.handle = nativeInitializeRootPath(rootPath, am, displaySizeType, 0, 0, null, null, null, null, null, null);

		// Only a native result of 0 accepts the shop id. -1 and every other value throw
		// InvalidKeyException.
		switch (nativeCheckShopId(this.handle, hashShopId)) {
		case 0:
			break;
		case -1:
		default:
			throw new InvalidKeyException();
		}
	}

	/**
	 * The static helpers also synchronize on the shared lock, so they wait for any instance-level
	 * locked native call in progress.
	 */
	public static byte[] GetEncryptFileBytes(String fileName, int magMode) {
		synchronized (lock) {
			return nativeGetEncryptFileBytes(fileName, magMode);
		}
	}

	public static int WriteEncryptFile(String srcFileName, String destFileName, int magMode) {
		synchronized (lock) {
			return nativeDecodeFileToFile(srcFileName, destFileName, magMode);
		}
	}

	/**
	 * A null dataOut asks native code for the image size only. getImage relies on this for its
	 * first pass.
	 */
	private int loadImage(String path, byte[] dataOut) {
		synchronized (lock) {
			return nativeGetImage(handle, path, dataOut);
		}
	}

	/**
	 * Never returns normally. Callers place it where execution must stop. The five status values
	 * are formatted as three hex numbers followed by two decimal numbers.
	 */
	private void throwErrorStatus() {
		int[] stat = nativeGetDetailErrStatus(handle);
		throw new IllegalStateException(
				String.format("error status: 0x%X,0x%X,0x%X,%d,%d", stat[0], stat[1], stat[2], stat[3], stat[4]));
	}

	/**
	 * ネイティブライブラリのバージョンコードを確認する.<br>
	 * 
	 * @return true : 一致, false : 不一致.
	 */
	public static boolean checkVersionCode() {
		try {
			// The Java declarations here match native version 12. Any other value is logged with
			// both numbers and treated as unsupported.
			int versionCode = nativeGetVersionCode();
			if (versionCode == 12) {
				return true;
			} else {
				Log.e("MeCL", String.format(Locale.ENGLISH, "version code mismatch(%d, %d)", 12, versionCode));
				return false;
			}
		} catch (Error e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 文字コードを変換する.
	 * 
	 * @param srcText
	 *            変換する文字列
	 * @param srcCode
	 *            変換元文字コード
	 * @param dstCode
	 *            変換先文字コード
	 * @return 変換結果
	 */
	public static int convertMCC(String srcText, int srcCode, int dstCode) {
		synchronized (lock) {
			return nativeConvertMCC(srcText, srcCode, dstCode);
		}
	}

	public static int decodeMcryptStreamToStream(InputStream inputStream, OutputStream outputStream) {
		synchronized (lock) {
			return nativeDecodeMcryptStreamToStream(inputStream, outputStream);
		}
	}

	public static int decodeStreamToFile(InputStream inputStream, String dstFileName, int flag) {
		synchronized (lock) {
			return nativeDecodeStreamToFile(inputStream, dstFileName, flag);
		}
	}

	public static String decodeTimedProductKey(String encodeKey) {
		synchronized (lock) {
			return nativeDecodeTimedProductKey(encodeKey);
		}
	}

	public static String encodeUID(String magaUid) {
		synchronized (lock) {
			return nativeEncodeMCMagazineUID(magaUid);
		}
	}

	public static void finalizeClass() {
		synchronized (lock) {
			nativeFinalizeClass();
		}
	}

	/**
	 * Unlike most static helpers, this runs without taking the shared lock.
	 */
	public static void freePointer(long sotaVectorHandle) {
		nativeFreePointer(sotaVectorHandle);
	}

	public static String getOriginalName(String magazineCode, String issueNum, String wisePath, String fileName) {
		// Cuts anything after the last ".dat". For "abc.dat.tmp", lastIndexOf gives 3, so the name
		// becomes "abc.dat". Names that already end in ".dat", or that have no ".dat" at all, pass
		// through unchanged.
		if (!fileName.endsWith(".dat")) {
			int index = fileName.lastIndexOf(".dat");
			if (index >= 0)
				fileName = fileName.substring(0, index) + ".dat";
		}

		return nativeGetOrgFileName(magazineCode, issueNum, wisePath, fileName);
	}
	
	/**
	 * Works on raw bytes with no handle and without the lock, so it needs no instance.
	 */
	public static int[] getViewerDefaultValueOnMemory(byte[] magData, byte[] defaultValue) {
		return nativeGetViewerDefaultValueOnMemory(magData, defaultValue);
	}

	public static int[] getViewerValidityOnMemory(byte[] magData) {
		return nativeGetViewerValidityOnMemory(magData);
	}

	public static byte[] readMcryptInputStream(InputStream inputStream, int flag) {
		synchronized (lock) {
			return nativeReadMcryptInputStream(inputStream, flag);
		}
	}

	/**
	 * Stores Android resources in native code through a static call. It takes no lock.
	 */
	public static void setResources(Resources res) {
		nativeSetResources(res);
	}

	/**
	 * Unicodeの文字列をEUC-JPに変換する.
	 * 
	 * @param str
	 *            Unicode の文字列
	 * @return EUC-JPの文字列(byte配列)
	 */
	public static byte[] unicodeToEUCJP(String str) {
		return nativeUnicodeToEUCJP(str);
	}

	/**
	 * Unicodeの文字列をSJISに変換する.
	 * 
	 * @param str
	 *            Unicode の文字列
	 * @return SJISの文字列(byte配列)
	 */
	public static byte[] unicodeToSJIS(String str) {
		return nativeUnicodeToSJIS(str);
	}

	/**
	 * Frees the engine behind a handle. release() wraps it and then clears the Java-side handle
	 * and state.
	 */
	private native void nativeRelease(long handle);

	private native String nativeGetLinkTitle(long handle, String srcLinkAnchorLabel, int dstLang);

	/**
	 * 行情報を取得する.<br>
	 * 
	 * @param lineNo
	 *            行番号
	 * @param metricsInfo
	 *            行情報を格納する配列
	 */
	private native int nativeGetLineInfo(long handle, int lineNo, int[] metricsInfo);

	private native int nativeGetSheetUsedFontNoList(long handle, int[] sheetUsedFontNoList);
	private native int nativeGetCharInfo(long handle, int logCharNo, int[] charInfo);
	native int[] nativeGetCharInfoByTextNo(long handle, int textNo);
	private native int nativeGetFrameBgInfo(long handle, int[] frameBgInfo);
	private native int nativeGetImage(long handle, String pictureLocation, byte[] b);
	private native int nativeGetImgInfo(long handle, int[] imgInfo, String[] imgInfoStr);
	private native int nativeGetRefImageInfo(long handle, String refImageTarget, int index, String[] refImageInfo);
	private native int[] nativeGetLinkPos(long handle, String anchorLabel, int[] linkPos);
	private native String nativeGetBookInfo(long handle, int labelNo);
	private native int nativeGetSheetCount(long handle);
	private native int nativeGetTopTextNoFromSheetNo(long handle, int sheetNo);
	private native int nativeGetLastTextNoFromSheetNo(long handle, int sheetNo);

	private native String nativeGetUtf16Text(long handle, String srcStr);

	private static native String nativeDecodeTimedProductKey(String timedPCode);

	private native int nativeGetVideoInfo(long handle, int[] lpMagaVideoInfo, String[] lpVideoSrc);

	private native int nativeGetMihiraki(long handle);
	private native String nativeGetMccVersion(long handle);
	private native int[] nativeGetViewerOverrideValue(long handle, String fontFolderPath, String licenseKey);

	private native int nativeCheckShopId(long handle, String id);
	private native int nativeInitializeDoc(long handle, int displayWidth, int displayHeight, int dpi);
	private native int nativeSizeThatFits(long handle, int areaWidth, int areaHeight, int viewerTypeFlag, int linkColorFlag, int dispModeFlag, int[] outArray);
	private native int nativeCompositionBySheetNo(long handle, int sheetNo, int[] lpBmpCompositionExtendInfo);
	private native int nativeGetStripCommandLength(long handle, int textNo, int surrogateTableNum);
	private native int nativeGetCaptionHeight(long handle, int sheetNo);
	private static native byte[] nativeGetEncryptFileBytes(String fullPath, int flag);
	private native int nativeGetGaijiImage(long handle, String rootPath, String gaijiUrl, byte[] imageData);
	private native int nativeGetGaijiImageMag(long handle, String rootPath, String fileDataCode, byte[] imageData);
	private native int nativeGetGaijiInfo(long handle, int gaijiNo, int[] gaijiInfo, String[] gaijiString);
	private native int nativeGetRectInfo(long handle, int index, int[] rectInfo);
	private native int nativeGetWPageInfo(long handle, int[] pageNumInfo, String[] pageNumString);
	private native int nativeSetBookform(long handle, int[] bookformTable);
	private native int[] nativeLoadBookform(long handle);
	private native int nativeSearchFullText(long handle, String text, int[] textNo, int[] offset, int searchMode);
	private native int nativeSetTargetContent(long handle, String srcPath, int magType, int flag);
	private native int nativeRasterizeChar(long handle, int[] textDrawArea, int sheetNo, int x, int y, int baseVPos, float scale, int[] color, int flag);
	private native int nativeRasterizeSingleChar(long handle, int[] textDrawArea, int sheetNo, int x, int y, int[] colorDefinitionTable, int lowerCipherAnchor, int hakuGojiAnchor);
	private native int nativeRasterizeSingleChar2(long handle, int[] outArray, int sheetNo, int x, int y, int baseVPos, float scale, int[] charInfo, int displayKeikei);
	private native int nativeGetTextRangeRect(long handle, int startTextNo, int endTextNo, int[] textOffset, int[] rangeTopLeftBottomRight);
	private native String nativeGetTextByTextPosition(long handle, int top, int bottom, int textNo, int typeOfReturnString);
	private native String nativeGetTextByTextPosition2(long handle, int top, int bottom, int textNo, int typeOfReturnString, int flag);
	private native void nativeSetViewerType(long handle, int viewerType);
	private native void nativeSetPlatformMedia(long handle, int media);
	private native void nativeUpdateDisplaySize(long handle, int width, int height);
	private native void nativeUpdateAreaSize(long handle, int width, int height);

	private native int nativeExpandPaperSize(long handle);
	private native int nativeGetFrameLineInfo(long handle, int[] frameLineInfo);
	private native int[] nativeGetTableTextNoFromPos(long handle, int x, int y, int sheetNo, int[] textNoArray);
	private native int nativeGetSheetCharCID(long handle, int index);
	private native int nativeAddStorageFont(long handle, String fontLabel, String fontFilename,
			int startType, int targetFlags, int nonspaceHeight, int curveFlags, int embedFlags,
			int startMode, int addType, int ttcIndex, int maelViewFlag);
	private native int nativeAddRawFont(long handle, String fontLabel, int[] fontInfo,
			int startType, int targetFlags, int nonspaceHeight, int curveFlags, int embedFlags,
			int startMode, int addType, int ttcIndex, int maelViewFlag);
	private native int nativeAddStorageFont2(long handle, String fontLabel, 
			String fontFilename, String fontFilename2, String fontFilename3, String fontFilename4,
			int startType, int targetFlags, int nonspaceHeight, int curveFlags, int embedFlags, int maelViewFlag);
	private native int nativeAddStorageSplitFonts(long handle, String fontLabel, String fontFilename,
			int startType, int targetFlags, int nonspaceHeight, int curveFlags, int embedFlags, int startMode,
			int addType, int ttcIndex, int maelViewFlag);
	/**
	 * Returns the handle that both constructors store.
	 */
	private native long nativeInitializeRootPath(String sotaBookRootPath, AssetManager am, int mediumType, int magMode, int maxSplitFontNum, String viewerSettingTable, String bookformValueTable, String compExtraspaceLineVPosTable, String paragraphStyleTable, String characterStyleTable, String fontTable);
	private native int nativeGetCharBgInfo(long handle, int sheetNo, int[] charBgInfo);
	private native int nativeGetUserId(long handle);
	native int[] nativeGetFontInfo(long handle, int[] outCIDno);
	native String nativeGetFontLabel(long handle, int fontNo);
	private native int nativeSetTargetContentMag(long handle, String magPath);
	private native int nativeSetTargetContentText(long handle, String magData);
	private native int nativeRasterizeCaptionChar(long handle, int[]data, int sheetNo);
	private native int nativeGetCharPos(long handle, int sheetNo, int charNo);
	private native int nativeGetCharPosForHontoSpeech(long handle, int sheetNo, int charNo);
	native int nativeGetContentNum(long handle);
	native int nativeGetContentSize(long handle, int contentNo);
	private native int nativeTextNoFromPos(long handle, int x, int y);
	private native int nativeGetSheetNoFromTextNo(long handle, int textNo);
	private static native int nativeGetVersionCode();
	private native int[] nativeGetV2TextPositionArray(long handle, int[] searchPositions);
	private native int nativeFindText(long handle, String text, int begin, int[] result, int searchMode, int surrogatePair, int kana);
	private native String nativeGetContentOriginalText(long handle, String filename);
	private native String nativeGetAnchorInfo(long handle, int anchorId, int lang, int[] anchorInfo);
	private native int nativeGetColorByAnchorID(long handle, int anchorId, int colorType);
	private native int nativeGetGroupImageCount(long handle, String rootPath, String boxCode);
	private native int nativeGetLinkPosFromLabel(long handle, String altLabel);
	private native int nativeGetGroupImage(long handle, String rootPath, String boxCode, int imgNo, byte[] buffer, int flag);
	private native int nativeGetAudioInfo(long handle, int[] audioInfo, String[] audioInfoStr);
	native String nativeGetContentDir(long handle, int contentNo);
	native String nativeGetContentName(long handle, int contentNo);
	private native byte[] nativeGetDecryptedBytesFromFile(long handle, String filename);
	private native int nativeWriteDecryptedFileFromFile(long handle, String srcFileName, String dstFileName);
	private native int nativeFindAlttext(long handle, int textNum, int findType, int dispCommandType, int[] findResult);
	private native int[] nativeFindAllAlttext(long handle, int dispCommandType);
	private native String nativeGetReadableText(long handle, int startSheetNo, int endSheetNo, int readableCharReturnMode, int[] textNoArray);
	private native String nativeGetReadableTextForHontoSpeech(long handle, int startSheetNo, int endSheetNo, int readableCharReturnMode, int[] textNoArray);
	private native void nativeSetAvailableFontFlag(long handle, int availableFontFlag);
	native int[] nativeGetViewerDefaultValue(long handle);
	private native static int[] nativeGetViewerDefaultValueOnMemory(byte[] mccData, byte[] defaultValues);
	native int[] nativeGetViewerValidity(long handle);
	private native static int[] nativeGetViewerValidityOnMemory(byte[] mccData);
	native String nativeGetCapString(long handle, int textNo);
	private native int[] nativeGetDetailErrStatus(long handle);
	private native void nativeSetCalcSpaceMultiplyingFactor(long handle, double factor);
	private native void nativeSetLinkColors(long handle, int defaultLinkColor, int visitedLinkColor, int readingLinkColor);
	private native void nativeSetDisableMihiraki(long handle, int disableMihiraki);
	private native void nativeSetDisableLinkColor(long handle, int disableLinkColor);
	private native void nativeSetInheritCharColor(long handle, int inheritCharColor);
	private native void nativeSetDisableModifyCharColor(long handle, int disableModifyCharColor);
	private static native String nativeGetOrgFileName(String magazineCode, String issueNum, String wisePath, String fileName);
	private static native byte[] nativeReadMcryptInputStream(InputStream inputStream, int flag);
	private static native void nativeClassInit();
	private static native int nativeConvertMCC(String srcText, int srcCode, int dstCode);
	private static native void nativeFinalizeClass();
	private static native void nativeFreePointer(long sotaVectorHandle);
	private static native void nativeSetResources(Resources res);
	private static native byte[] nativeUnicodeToEUCJP(String str);
	private static native byte[] nativeUnicodeToSJIS(String str);
	private static native int nativeDecodeMcryptStreamToStream(InputStream inputStream, OutputStream outputStream);
	private static native int nativeDecodeStreamToFile(InputStream inputStream, String dstFileName, int flag);
	private static native String nativeEncodeMCMagazineUID(String magaUID);
	private static native int nativeDecodeFileToFile(String srcFileName, String dstFileName, int flag);

	/**
	 * These package-level accessors forward the handle without the shared lock or any state check.
	 */
	final int getLineInfo(int lineNo, int[] metricsInfo) {
		return nativeGetLineInfo(handle, lineNo, metricsInfo);
	}
	/**
	 * Always passes -1 as the logical character number, and the caller's array receives the
	 * result.
	 */
	final int getCharInfo(int[] metricsInfo) {
		return nativeGetCharInfo(handle, -1, metricsInfo);
	}
	final int getSheetUsedFontNoList(int[] sheetUsedFontNoList) {
		synchronized (lock) {
			return nativeGetSheetUsedFontNoList(handle, sheetUsedFontNoList);
		}
	}
	final int getSheetCharCid(int logCharNo) {
		synchronized (lock) {
			return nativeGetSheetCharCID(handle, logCharNo);
		}
	}
	/**
	 * Two-pass read: the first call with a null buffer returns the needed length, and the second
	 * fills a buffer of exactly that size. A non-positive result from either pass yields null.
	 * groupMode is forwarded as the native flag on both passes.
	 */
	final byte[] getGroupImage(String rootPath, String boxCode, int imgNo, int groupMode) {
		int length = nativeGetGroupImage(handle, rootPath, boxCode, imgNo, null, groupMode);
		if (length <= 0) {
			return null;
		}
		byte[] buffer = new byte[length];
		if (nativeGetGroupImage(handle, rootPath, boxCode, imgNo, buffer, groupMode) <= 0) {
			return null;
		}
		return buffer;
	}
	final int getGaijiInfo(int gaijiNo, int[] gaijiInfo, String[] gaijiString) {
		return nativeGetGaijiInfo(handle, gaijiNo, gaijiInfo, gaijiString);
	}
	final int getRefImageInfo(String fileName, int index, String[] refImageInfo) {
		return nativeGetRefImageInfo(handle, fileName, index, refImageInfo);
	}
	final int getAudioInfo(int[] audioInfo, String[] audioInfoStr) {
		return nativeGetAudioInfo(handle, audioInfo, audioInfoStr);
	}
	final int getGroupImageCount(String rootPath, String boxCode) {
		return nativeGetGroupImageCount(handle, rootPath, boxCode);
	}
	/**
	 * In magMode 0 rootPath is passed whole. Otherwise everything from its last "/" is cut, so
	 * "a/b/c.png" becomes "a/b". A rootPath with no "/" makes substring(0, -1) throw
	 * StringIndexOutOfBoundsException.
	 */
	final int getGaijiImage(String rootPath, String gaijiFile, byte[] imageData) {
		int result = -1;

		if (this.magMode == 0) {
			result = nativeGetGaijiImage(this.handle, rootPath, gaijiFile, imageData);
		} else {
			String magNo = rootPath.substring(0, rootPath.lastIndexOf("/"));
			result = nativeGetGaijiImageMag(this.handle, magNo, gaijiFile, imageData);
		}

		return result;
	}
	final int rasterizeCaptionChar(int[] textDrawArea, int sheetNo) {
		synchronized (lock) {
			return nativeRasterizeCaptionChar(handle, textDrawArea, sheetNo);
		}
	}
	final int getCaptionHeight(int sheetNo) {
		synchronized (lock) {
			return nativeGetCaptionHeight(handle, sheetNo);
		}
	}
	final int getRectInfo(int index, int[] rectInfo) {
		return nativeGetRectInfo(handle, index, rectInfo);
	}
	final int getWPageInfo(int[] charCIDInfo, String[] pageNumInfo) {
		return nativeGetWPageInfo(handle, charCIDInfo, pageNumInfo);
	}
	/**
	 * Holds the shared lock for the whole flatten-and-rasterize sequence.
	 */
	final int rasterizeChar(int[] textDrawArea, int sheetNo, int x, int y, int baseVPos, float scale, RangeColor[] colorDefinitionTable, boolean lowerCipherAnchorType) {
		synchronized (lock) {
			int[] colorDefinitionLongArray = null;
			// Flattens the colour table into triplets of start, end and colour. Two RangeColor
			// entries become six ints, [s0, e0, c0, s1, e1, c1]. A null table is passed as null.
			if (colorDefinitionTable != null) {
				// 1色につき start, end, color の3要素
				colorDefinitionLongArray = new int[colorDefinitionTable.length * 3];
				for (int i = 0; i < colorDefinitionTable.length; i++) {
					colorDefinitionLongArray[i * 3] = colorDefinitionTable[i].mStart;
					colorDefinitionLongArray[i * 3 + 1] = colorDefinitionTable[i].mEnd;
					colorDefinitionLongArray[i * 3 + 2] = colorDefinitionTable[i].mColor;
				}
			}
			// lowerCipherAnchorType is sent as the final flag, 1 for true and 0 for false.
			return nativeRasterizeChar(handle, textDrawArea, sheetNo, x, y, baseVPos, scale, colorDefinitionLongArray, lowerCipherAnchorType ? 1 : 0);
		}
	}

	@SuppressWarnings("unused")
	public int getPitchCallback(long cipher64, long fontBinary, int fontNo, int sheetNo, int charIndex, int sheetWidth, int sheetHeight,
								 int rangeAttr, int charPitch) {
		return SheetDrawUtils.getPitch(fontNo, sheetNo, charIndex, sheetWidth != 0, sheetHeight != 0, rangeAttr != 0, charPitch);
	}

	public int getSheetCount() {
		synchronized (lock) {
			return nativeGetSheetCount(handle);
		}
	}
	final String getUtf16Text(String srcStr) {
		return nativeGetUtf16Text(handle, srcStr);
	}
	final int getImgInfo(int[] info, String[] string) {
		return nativeGetImgInfo(handle, info, string);
	}

	final int getVideoInfo(int[] videoParams, String[] videoAccessInfo) {
		return nativeGetVideoInfo(handle, videoParams, videoAccessInfo);
	}

	final int getCharBgInfo(int index, int[] charBgInfo) {
		return nativeGetCharBgInfo(handle, index, charBgInfo);
	}

	final int getFrameLineInfo(int[] frameLineInfo) {
		return nativeGetFrameLineInfo(handle, frameLineInfo);
	}

	final int getFrameBgInfo(int[] frameBgInfo) {
		return nativeGetFrameBgInfo(handle, frameBgInfo);
	}

	/**
	 * 文字列を含む指定領域の矩形を返す
	 */
	public Rect[] getTextRangeArea(int startSheetNo, int endSheetNo, int[] textOffset, String[] text) {
		// Only valid after a composition. Otherwise it throws IllegalStateException.
		synchronized (lock) {
			if (state < STATE_COMPOSITED) {
				throw new IllegalStateException(String.format("state = " + state));
			}
			// The native call writes offsets into this array, and they are read back below as the
			// start and end for nativeGetTextRangeStr. So a two-slot array is supplied when the
			// caller passes none.
			if (textOffset == null) {
				textOffset = new int[2];
			}
			// First pass with a null buffer returns only the rectangle count. Zero or a negative
			// value means no rectangles, and the method returns null.
			int rectCount = nativeGetTextRangeRect(handle, startSheetNo, endSheetNo, textOffset, null);
			if (rectCount <= 0) {
				return null;
			}
			final int VALUE_PER_RECT = 4;	// left, top, right, bottom
			// The second pass fills four ints per rectangle. For three rectangles it fills 12
			// values in the order left, top, right, bottom.
			int[] rectValues = new int[rectCount * VALUE_PER_RECT];
			nativeGetTextRangeRect(handle, startSheetNo, endSheetNo, textOffset, rectValues);
			Rect[] rects = new Rect[rectCount];

			int valueIndex = 0;
			for (int i = 0; i < rectCount; i++) {
				int r, l, t, b;
				l = rectValues[valueIndex++];
				t = rectValues[valueIndex++];
				r = rectValues[valueIndex++];
				b = rectValues[valueIndex++];
				rects[i] = new Rect(l, t, r, b);
			}
			// The optional text slot receives the string between the two offsets. It is set to an
			// empty string rather than null when native code returns nothing.
			if (text != null) {
				text[0] = nativeGetTextRangeStr(handle, textOffset[0], textOffset[1], 0);
				if (text[0] == null) {
					text[0] = new String("");
				}
			}
			return rects;
		}
	}

	/**
	 * 指定範囲の文字列を取得する
	 */
	public String getTextRangeStr(int startSheetNo, int endSheetNo, boolean dispCommand) {
		// Unlike getTextRangeArea, this takes no lock and does no state check. dispCommand becomes
		// 1 or 0.
		return nativeGetTextRangeStr(handle, startSheetNo, endSheetNo, (dispCommand == true) ? 1 : 0);
	}
	private native String nativeGetTextRangeStr(long handle, int startSheetNo, int endSheetNo, int dispCommand);

	/**
	 * Only in the idle state are these values stored and the native document created. Display and
	 * area sizes are set equal, and the new dpi is used.
	 */
	public int initializeDoc(int areaWidth, int areaHeight, int dpi) throws IOException {
		synchronized (lock) {
			int result = 0;
			if (this.state == STATE_IDLE) {
				this.displayWidth = areaWidth;
				this.areaWidth = areaWidth;
				this.displayHeight = areaHeight;
				this.areaHeight = areaHeight;
				this.dpi = dpi;

				result = nativeInitializeDoc(this.handle, this.displayWidth, this.displayHeight, dpi);
				// A non-zero native result leaves the state idle and throws, so the next call can
				// try initialization again.
				if (result != 0) {
					throw new IllegalStateException(String.format("state = " + state));
				}
				this.state = STATE_INITIALIZED;
			} else {
				// Once past idle, this only resizes. The dpi argument is ignored and the method
				// returns 0.
				updateDisplaySize(areaWidth, areaHeight);
			}

			return (result);
		}
	}

	public int SizeThatFits(int width, int height, int viewerTypeFlag, int linkColorFlag, int dispModeFlag, int[] outArray) {
		synchronized (lock) {
			// Forwards all arguments to the native size calculation unchanged, under the shared
			// lock. The out array receives the native results.
			return nativeSizeThatFits(handle, width, height, viewerTypeFlag, linkColorFlag, dispModeFlag, outArray);
		}
	}

	public byte[] getImage(String imageName) {
		// First pass with a null buffer returns the image size. A size of 0 or less means there is
		// no image.
		int result = loadImage(imageName, null);
		if (result <= 0) {
			return null;
		}
		byte[] pictImage = new byte[result];
		// Second pass fills a buffer of exactly the reported size. A non-positive result here also
		// yields null.
		result = loadImage(imageName, pictImage);
		if (result <= 0) {
			return null;
		}

		return pictImage;
	}

	public void setViewerType(int viewerTypeFlag) {
		nativeSetViewerType(handle, viewerTypeFlag);
	}

	public void setPlatformMedia(int platformMediaType) {
		nativeSetPlatformMedia(handle, platformMediaType);
	}

	public int getSheetNo() {
		return sheetNo;
	}

	final String getBookInfo(int labelNo) {
		return nativeGetBookInfo(handle, labelNo);
	}

	final int[] getLinkPos(String anchorLabel, int[] linkPos) {
		return nativeGetLinkPos(handle, anchorLabel, linkPos);
	}

	final String getLinkTitle(String srcLinkAnchorLabel, int dstLang) {
		return nativeGetLinkTitle(handle, srcLinkAnchorLabel, dstLang);
	}

	/**
	 * アンカー情報を取得
	 * 
	 * @return 該当するアンカーが無い場合は null
	 */
	public AnchorInfo getAnchorInfo(int anchorIndex, int anchorType) {
		synchronized (lock) {
			// Requires a composed sheet. Native code fills three ints, of which only the first two
			// go into the AnchorInfo.
			if (state < STATE_COMPOSITED) {
				throw new IllegalStateException(String.format("state = " + state));
			}
			int[] anchorValues = new int[3];
			String result = nativeGetAnchorInfo(handle, anchorIndex, anchorType, anchorValues);
			if (result == null) {
				return null;
			}
			return new AnchorInfo(result, anchorValues[0], anchorValues[1]);
		}
	}

	public int getColorByAnchorID(int anchorId, int colorType) {
		return nativeGetColorByAnchorID(handle, anchorId, colorType);
	}

	public String getReadableText(int startSheetNo, int endSheetNo, boolean dispCommand, int[]textNo){
		return nativeGetReadableText( handle, startSheetNo, endSheetNo, (dispCommand == true) ? 1 : 0, textNo);
	}

	public String getReadableTextForHontoSpeech(int startSheetNo, int endSheetNo, boolean dispCommand, int[]textNo){
		return nativeGetReadableTextForHontoSpeech( handle, startSheetNo, endSheetNo, (dispCommand == true) ? 1 : 0, textNo);
	}

	public int findAlttext(int startTextNo, boolean readableCharReturnMode, boolean dispCommand, int[] findResult) {
		return nativeFindAlttext(handle, startTextNo, (readableCharReturnMode == true) ? 1 : 0, (dispCommand == true) ? 1 : 0, findResult);
	}
	
	public static class FindAlttextResult {
		/**
		 * Codes for targetCommandType, telling what kind of command an alt text belongs to.
		 */
		public static int MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_UNKNOWN = 0;
		public static int MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_IMG = 1;
		public static int MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_GAIJI = 2;

		public int alttextBeginTextNo;
		public int alttextEndTextNo;
		public int targetCommandType;	// MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_*
		public int targetCommandBeginTextNo;
		public int targetCommandEndTextNo;

		public FindAlttextResult(int alttextBeginTextNo, int alttextEndTextNo, int targetCommandType, int targetCommandBeginTextNo, int targetCommandEndTextNo) {
			this.alttextBeginTextNo = alttextBeginTextNo;
			this.alttextEndTextNo = alttextEndTextNo;
			this.targetCommandType = targetCommandType;
			this.targetCommandBeginTextNo = targetCommandBeginTextNo;
			this.targetCommandEndTextNo = targetCommandEndTextNo;
		}

		@Override
		public String toString() {
			return "[alttextBeginTextNo=" + alttextBeginTextNo+", alttextEndTextNo=" + alttextEndTextNo + ", targetCommandType=" + targetCommandType + ", targetCommandBeginTextNo=" + targetCommandBeginTextNo + ", targetCommandEndTextNo=" + targetCommandEndTextNo + "]";
		}
	}
	
	public FindAlttextResult[] findAllAlttext(boolean dispCommand) {
		// Native code returns five ints per match, in the constructor's field order. Ten ints give
		// two results. A count that is not a multiple of five loses its remainder through integer
		// division, so 12 ints also give two results.
		int[] results = nativeFindAllAlttext(handle, dispCommand ? 1 : 0);
		FindAlttextResult[] ret = null;
		if (results != null) {
			ret = new FindAlttextResult[results.length / 5];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = new FindAlttextResult(results[i * 5 + 0], results[i * 5 + 1], results[i * 5 + 2], results[i * 5 + 3], results[i * 5 + 4]);
			}
		}
		// null when native code returns no array, rather than an empty array.
		return ret;
	}

	/**
	 * Initializes with the stored sizes and dpi. After the table-driven constructor that means 10
	 * by 10. In any state past idle it does nothing and returns 0.
	 */
	public int initializeDoc() {
		synchronized (lock) {
			int result = 0;
			if (this.state == STATE_IDLE) {
				result = nativeInitializeDoc(this.handle, this.displayWidth, this.displayHeight, this.dpi);
				if (result != 0) {
					throw new IllegalStateException(String.format("state = " + state));
				}
				this.state = STATE_INITIALIZED;
			}

			return (result);
		}
	}
	public void updateAreaSize(int areaWidth, int areaHeight) {
		// This early return happens outside the lock and before the state check, so repeating the
		// current size never throws, even while idle.
		if (areaWidth == this.areaWidth && areaHeight == this.areaHeight) {
			return;
		}
		synchronized (lock) {
			if (state <= STATE_IDLE) {
				throw new IllegalStateException(String.format("state = " + state));
			}
			// Changes only the layout area. The display size is left as it was.
			this.areaWidth = areaWidth;
			this.areaHeight = areaHeight;

			nativeUpdateAreaSize(this.handle, areaWidth, areaHeight);
		}
	}

	/**
	 * Besides the display size, this also resets the area size to match it, undoing any earlier
	 * updateAreaSize.
	 */
	public void updateDisplaySize(int displayWidth, int displayHeight) {
		if (displayWidth == this.displayWidth && displayHeight == this.displayHeight) {
			return;
		}
		synchronized (lock) {
			if (state <= STATE_IDLE) {
				throw new IllegalStateException(String.format("state = " + state));
			}
			// The Java-side fields are updated before the native call, so they reflect the request
			// even if native code rejects it.
			this.displayWidth = displayWidth;
			this.areaWidth = displayWidth;
			this.displayHeight = displayHeight;
			this.areaHeight = displayHeight;

			nativeUpdateDisplaySize(this.handle, displayWidth, displayHeight);
		}
	}

	public void setDataSource(String path) throws FileNotFoundException {
		// -1 is forwarded for both the target command type and the user info.
		setDataSource(path, -1, -1);
	}
	public void setDataSource(String path, int targetCommandType, int userInfo) throws FileNotFoundException {
		synchronized (lock) {
			// Accepted from any state past idle, including composited. A successful call moves the
			// state back to STATE_SET_DATA, so the sheet must be composed again.
			if (state == STATE_IDLE) {
				throw new IllegalStateException(String.format("state = " + state));
			}

			// Stored before the native call, so after a FileNotFoundException this still holds the
			// rejected path while the state is left unchanged.
			this.dataSource = path;
			if (nativeSetTargetContent(handle, path, targetCommandType, userInfo) != 0) {
				throw new FileNotFoundException();
			}
			this.state = STATE_SET_DATA;
		}
	}
	public void setDataSourceMag(String magPath) throws FileNotFoundException {
		synchronized (lock) {
			if (state == STATE_IDLE) {
				throw new IllegalStateException(String.format("state = " + state));
			}

			this.dataSource = magPath;
			if (nativeSetTargetContentMag(handle, magPath) != 0) {
				throw new FileNotFoundException();
			}
			this.state = STATE_SET_DATA;
		}
	}
	public void setDataSourceText(String mccVer, String magData) throws FileNotFoundException {
		synchronized (lock) {
			if (state == STATE_IDLE) {
				throw new IllegalStateException(String.format("state = " + state));
			}

			// Only magData reaches native code. The version string is what gets stored as the data
			// source.
			this.dataSource = mccVer;
			if (nativeSetTargetContentText(handle, magData) != 0) {
				throw new FileNotFoundException();
			}
			this.state = STATE_SET_DATA;
		}
	}

	public SheetInfo compositeBySheetNo(int sheetNo) {
		synchronized (lock) {
			if (state < STATE_SET_DATA) {
				throw new IllegalStateException(String.format("state = " + state));
			}
			// A sheet number of 0 or less selects the last sheet, that is, the sheet count. An
			// empty document returns null instead of composing.
			if (sheetNo <= 0) {
				sheetNo = nativeGetSheetCount(handle);
				if (sheetNo <= 0) {
					return (null);
				}
			}
			int sheetHeight = nativeCompositionBySheetNo(handle, sheetNo, compositionInfo);
			// A native result of -2 triggers one retry using the sheet count as the sheet number.
			if (sheetHeight == -2) {
				sheetNo = nativeGetSheetCount(handle);
				if (sheetNo <= 0) {
					return (null);
				}
				sheetHeight = nativeCompositionBySheetNo(handle, sheetNo, compositionInfo);
			}
			// Recorded before the height is checked, so getSheetNo reports the attempted sheet
			// even when composition failed and throwErrorStatus threw.
			this.sheetNo = sheetNo;
			if (sheetHeight <= 0) {
				throwErrorStatus();
			}
			// SheetInfo receives the shared compositionInfo array, which the next composition
			// fills again.
			SheetInfo sheetInfo = new SheetInfo(this, compositionInfo, sheetHeight);

			this.state = STATE_COMPOSITED;

			return (sheetInfo);
		}
	}

	public SheetInfo compositeByTextNo(int textNo) {
		synchronized (lock) {
			if (state < STATE_SET_DATA) {
				throw new IllegalStateException(String.format("state = " + state));
			}
			// A negative text number is clamped to 0, the start of the text.
			if (textNo < 0) {
				textNo = 0;
			}
			int sheetNo;
			sheetNo = nativeGetSheetNoFromTextNo(handle, textNo);
			if (sheetNo <= 0) {
				throwErrorStatus();
			}
			// Re-entering the same monitor is allowed, so compositeBySheetNo runs its own checks
			// and sheet fallback under the lock already held.
			SheetInfo sheetInfo = compositeBySheetNo(sheetNo);

			this.state = STATE_COMPOSITED;

			return (sheetInfo);
		}
	}

	public void setCalcSpaceMultiplyingFactor(double factor) {
		nativeSetCalcSpaceMultiplyingFactor(handle, factor);
	}
	
	public void setLinkColors(int defaultLinkColor, int visitedLinkColor, int readingLinkColor) {
		// The colours go both to the Java-side drawing helper and to the native engine, so both
		// renderers stay in step.
		SheetDrawUtils.setLinkColor(defaultLinkColor, visitedLinkColor, readingLinkColor);
		nativeSetLinkColors(handle, defaultLinkColor, visitedLinkColor, readingLinkColor);
	}
	
	public void setDisableMihiraki(int enable) {
		nativeSetDisableMihiraki(handle, enable);
	}
	
	public void setDisableLinkColor(boolean isEnable) {
		// Updates the Java drawing helper first and then native code, where the flag is 1 for true
		// and 0 for false.
		SheetDrawUtils.setDisableLinkColor(isEnable);
		nativeSetDisableLinkColor(handle, isEnable ? 1 : 0);
	}
	
	public void setInheritCharColor(boolean isEnable) {
		nativeSetInheritCharColor(handle, isEnable ? 1 : 0);
	}
	
	public void setDisableModifyCharColor(boolean isEnable) {
		nativeSetDisableModifyCharColor(handle, isEnable ? 1 : 0);
	}

	public int searchFullText(String srcStr, int[] textNo, int[] offset) {
		// Plain, non-regular-expression search.
		return searchFullText(srcStr, textNo, offset, false);
	}

	/**
	 * 全文検索を行う
	 * 
	 * @param srcStr
	 *            検索する文字列
	 */
	public int searchFullText(String srcStr, int[] textNo, int[] offset, boolean isRegExp) {
		// Requires data to be set. This check runs without the shared lock, and isRegExp becomes
		// the native search mode, 1 or 0.
		if (state < STATE_SET_DATA) {
			throw new IllegalStateException(String.format("state = " + state));
		}
		return nativeSearchFullText(handle, srcStr, textNo, offset, isRegExp ? 1 : 0);
	}

	public int findText(String text, int begin, int[] result, boolean searchMode, boolean surrogatePair, boolean kana) {
		// Each boolean option is sent as 1 or 0. The check and the call take no lock.
		if (state < STATE_SET_DATA) {
			throw new IllegalStateException(String.format("state = " + state));
		}
		return nativeFindText(handle, text, begin, result, searchMode ? 1 : 0, surrogatePair ? 1 : 0, kana ? 1 : 0);
	}

	public String getContentOriginalText(String filePath) {
		return nativeGetContentOriginalText(handle, filePath);
	}

	public int expandPaperSize() {
		synchronized (lock) {
			return nativeExpandPaperSize(handle);
		}
	}

	public int getLinkPosFromLabel(String anchorLabel) {
		synchronized (lock) {
			if (state < STATE_SET_DATA) {
				throw new IllegalStateException(String.format("state = " + state));
			}

			return nativeGetLinkPosFromLabel(handle, anchorLabel);
		}
	}

	public String getContentSubstring(int seqNo, int offsetFromHead) {
		return nativeGetContentSubstring(handle, seqNo, offsetFromHead);
	}

	private native String nativeGetContentSubstring(long handle, int seqNo, int offsetFromHead);

	public String getTextByTextPosition(int textNo, int offset, int length, boolean convertToHalfWidth) {
		// The three ints are forwarded positionally, and convertToHalfWidth becomes the final 1 or
		// 0 flag.
		return nativeGetTextByTextPosition(handle, textNo, offset, length, convertToHalfWidth ? 1 : 0);
	}

	/**
	 * 指定位置の文字列を取得する
	 */
	public String getTextByTextPosition(int textNo, int offset, int length, boolean convertToHalfWidth, boolean getGetsuName) {
		// The same as the overload above, plus getGetsuName as an extra trailing 1 or 0 flag
		// passed to a separate native entry.
		return nativeGetTextByTextPosition2(handle, textNo, offset, length, convertToHalfWidth ? 1 : 0, getGetsuName ? 1 : 0);
	}

	public byte[] getDecryptedBytesFromFile(String srcPath) {
		synchronized (lock) {
			return nativeGetDecryptedBytesFromFile(handle, srcPath);
		}
	}

	public int writeDecryptedFileFromFile(String srcPath, String dstPath) {
		synchronized (lock) {
			return nativeWriteDecryptedFileFromFile(handle, srcPath, dstPath);
		}
	}

	public void updateBookform(Bookform bookform) {
		synchronized (lock) {
			// Needs an initialized engine. The bookform is sent as the int array from toArray().
			if (state <= STATE_IDLE) {
				throw new IllegalStateException(String.format("state = " + state));
			}
			nativeSetBookform(handle, bookform.toArray());
		}
	}

	public int[] loadMccBookform() {
		return nativeLoadBookform(handle);
	}

	/**
	 * 指定したsheetNoに含まれる文字の最終charNoを得る
	 */
	public int getLastTextNoFromSheetNo(int sheetNo) {
		synchronized (lock) {
			return nativeGetLastTextNoFromSheetNo(handle, sheetNo);
		}
	}

	/**
	 * Returns the native result directly, with the caller's array passed through.
	 */
	public int[] getTableTextNoFromPos(int xPos, int yPos, int sheerNo, int[] textNoArray) {
		synchronized (lock) {
			return nativeGetTableTextNoFromPos(handle, xPos, yPos, sheerNo, textNoArray);
		}
	}

	public int getSheetNoFromTextNo(int textNo) {
		synchronized (lock) {
			return nativeGetSheetNoFromTextNo(handle, textNo);
		}
	}

	public int[] getV2TextPositionArray(int[] textNoCallback) {
		synchronized (lock) {
			return nativeGetV2TextPositionArray(handle, textNoCallback);
		}
	}

	public int addStorageFont(String fontName, String fontPath, int magazineCode, int charSetFlag,
			int pitchNormalize, int inlineNormalize, int enableDorikaeshiOutFont,
			int quality, int shapingSource, int fontIndex,
			int enableMaelViewForParallel) {
		synchronized (lock) {
			// Arguments are forwarded in position order, so each Java parameter lines up with the
			// native parameter in the same place, whatever its name.
			return nativeAddStorageFont(handle, fontName, fontPath,
					magazineCode, charSetFlag, pitchNormalize, inlineNormalize, enableDorikaeshiOutFont,
					quality, shapingSource, fontIndex, enableMaelViewForParallel);
		}
	}
	
	public int addStorageFont(String fontLabel, String bContour, String bEmbed, String iBContour, String iEmbed,
			int startType, int targetFlags, int nonspaceHeight, int curveFlags, int overlapHilightFlag, int maelViewFlag) {
		synchronized (lock) {
			// Takes four font file paths instead of one and forwards them in order to
			// nativeAddStorageFont2.
			return nativeAddStorageFont2(handle, fontLabel, bContour, bEmbed, iBContour, iEmbed,
					startType, targetFlags, nonspaceHeight, curveFlags, overlapHilightFlag, maelViewFlag);
		}
	}

	public int addStorageSplitFonts(String fontLabel, String fontPath, int magazineCode, int charSetFlag,
			int pitchNormalize, int inlineNormalize, int enableDorikaeshiOutFont,
			int quality, int shapingSource, int fontIndex,
			int enableMaelViewForParallel) {
		synchronized (lock) {
			return nativeAddStorageSplitFonts(handle, fontLabel, fontPath,
					magazineCode, charSetFlag, pitchNormalize, inlineNormalize, enableDorikaeshiOutFont,
					quality, shapingSource, fontIndex, enableMaelViewForParallel);
		}
	}
	
	public int addRawFont(String fontLabel, int[] fontInfo,
			int magazineCode, int charSetFlag,
			int pitchNormalize, int inlineNormalize, int enableDorikaeshiOutFont,
			int quality, int shapingSource, int fontIndex,
			int enableMaelViewForParallel) {
		synchronized (lock) {
			return nativeAddRawFont(handle, fontLabel, fontInfo,
					magazineCode, charSetFlag, pitchNormalize, inlineNormalize, enableDorikaeshiOutFont,
					quality, shapingSource, fontIndex, enableMaelViewForParallel);
		}
	}

	public void release() {
		synchronized (lock) {
			// After this, the state guards reject stage-dependent calls. Methods without a guard
			// still pass the zeroed handle to native code.
			nativeRelease(handle);
			this.handle = 0;
			this.state = STATE_IDLE;
		}
	}

	public int getStripCommandLength(int strip_text_no, int targetCommandType) {
		return nativeGetStripCommandLength(handle, strip_text_no, targetCommandType);
	}

	public int getCharPos(int charNo, int mode) {
		// Needs data set. Both ints are forwarded in order without taking the lock.
		if (state < STATE_SET_DATA) {
			throw new IllegalStateException(String.format("state = " + state));
		}

		return nativeGetCharPos(handle, charNo, mode);
	}

	public int getCharPosForHontoSpeech(int lineCount, int surrogateTableNum) {
		if (state < STATE_SET_DATA) {
			throw new IllegalStateException(String.format("state = " + state));
		}

		return nativeGetCharPosForHontoSpeech(handle, lineCount, surrogateTableNum);
	}

	/**
	 * 指定したsheetNoに含まれる文字の最初のcharNoを得る
	 */
	public int getTopTextNoFromSheetNo(int sheetNo) {
		synchronized (lock) {
			return nativeGetTopTextNoFromSheetNo(handle, sheetNo);
		}
	}

	/**
	 * 指定座標にあるテキスト番号を得る
	 */
	public int getTextNoFromPos(int x, int y) {
		synchronized (lock) {
			// Hit testing needs a composed sheet, so it throws in any earlier state.
			if (state < STATE_COMPOSITED) {
				throw new IllegalStateException(String.format("state = " + state));
			}
			return nativeTextNoFromPos(handle, x, y);
		}
	}

	public int rasterizeSingleChar(int[] textDrawArea, int sheetNo, int x, int y, int[] colorDefinitionTable,
			int isLowerCipherVirticalANchor, int isHakuGojiAnchor) {
		// Unlike most guarded methods, this reports an early call by returning -1 instead of
		// throwing.
		if (state < STATE_SET_DATA) {
			return (-1);
		}

		return nativeRasterizeSingleChar(handle, textDrawArea, sheetNo, x, y,
						colorDefinitionTable, isLowerCipherVirticalANchor, isHakuGojiAnchor);
	}

	public int rasterizeSingleChar2(int[] outArray, int sheetNo, int x, int y, int baseVPos, float scale, SheetCharInfo sheetCharInfo, int displayKeikei) {
		if (state < STATE_SET_DATA) {
			return (-1);
		}
		
		// Packs the 21 fields a through u of sheetCharInfo, in that order, into a fresh int array
		// for native code.
		return nativeRasterizeSingleChar2(handle, outArray, sheetNo, x, y, baseVPos, scale,
					new int[] {
							sheetCharInfo.a, sheetCharInfo.b, sheetCharInfo.c, sheetCharInfo.d,
							sheetCharInfo.e, sheetCharInfo.f, sheetCharInfo.g, sheetCharInfo.h,
							sheetCharInfo.i, sheetCharInfo.j, sheetCharInfo.k, sheetCharInfo.l,
							sheetCharInfo.m, sheetCharInfo.n, sheetCharInfo.o, sheetCharInfo.p,
							sheetCharInfo.q, sheetCharInfo.r, sheetCharInfo.s, sheetCharInfo.t, sheetCharInfo.u,
				 }, displayKeikei);
	}

	private static native void nativeSetCallback(MeCL mecl);

	/**
	 * Lets the app supply file checks and preparation, which existsContentFile and
	 * prepareContentFile delegate to when a manager is set.
	 */
	public interface IContentFileManager {
		/**
		 * @return 存在する場合はtrue、存在しなければfalse
		 */
		boolean existsContentFile(String path);
		/**
		 * @return -1: 失敗、0: 成功
		 */
		int prepareContentFile(String path);
	}

    public void setContentFileManager(IContentFileManager manager) {
        contentFileManager = manager;
    }

    public boolean existsContentFile(String path) {
    	if (contentFileManager != null) {
    		return contentFileManager.existsContentFile(path);
    	}

		// With no manager set, every path is reported as missing.
		return false;
    }

    public int prepareContentFile(String path) {
    	if (contentFileManager != null) {
    		return contentFileManager.prepareContentFile(path);
    	}

		// With no manager set, preparation reports failure (-1).
		return -1;
    }
	
	public String getMccVersion() {
		return nativeGetMccVersion(handle);
	}
	
	public int[] getViewerOverrideValue(String fontFolderPath, String licenseKey) {
		return nativeGetViewerOverrideValue(handle, fontFolderPath, licenseKey);
	}
	
	public boolean isMihiraki() {
		// Any non-zero native value counts as true.
		return nativeGetMihiraki(handle) != 0;
	}
	
	public int getState() {
		return state;
	}

	public int getUserId() {
		return nativeGetUserId(handle);
	}

	public void setAvailableFontFlag(int availableFontFlag) {
		nativeSetAvailableFontFlag(handle, availableFontFlag);
	}

    public void enableCJK() {
		SheetDrawUtils.enableCJK();
    	// Enables CJK handling in SheetDrawUtils first, then registers this instance with native
    	// code through the static nativeSetCallback.
    	nativeSetCallback( this);
    }
}
