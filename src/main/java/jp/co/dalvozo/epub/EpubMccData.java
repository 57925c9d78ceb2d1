/*
 * Collects the inputs for MCC output for one EPUB: the ordered document paths, settings blocks, an
 * in-memory byte buffer of MCC data with its package-document offset, href-to-position lookups,
 * font tables, and embedded image, audio and video maps. Its collections are synchronized
 * wrappers, and the sorted ones iterate keys in ascending order. getLastDoc reads the final entry
 * of docList, so at least one document must be recorded first; on an empty list it throws
 * IndexOutOfBoundsException. closeDataStream closes the buffer and swallows any IOException.
 */
package jp.co.dalvozo.epub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

// EPUBからMCC情報
public final class EpubMccData {

	// コンストラクタ  =========================================================================================================
	
	public EpubMccData() {
	}
	
	// EPUBのドキュメント構成  =========================================================================================================

	final List<String> docList = Collections.synchronizedList(new ArrayList<String>());

	// 最終ドキュメントPATH取得
	public final String getLastDoc() { return docList.get(docList.size()-1); }
	
	// MCCデータ  =========================================================================================================
	
	// MCC設定
	public McbookSettings mcbookSettings = null;
	/**
	 * Plain holder of raw byte blocks, each null until assigned. The three setting blocks are
	 * package-private, while the file-content blocks are public.
	 */
	public static final class McbookSettings  {
		byte[] viewSettingData=null, formSettingData=null, compSettingData=null;			// 各種設定ブロック
		public byte[] userData=null, ttsParamData=null, ttsUserDicData=null;		// user.dat、tts_param.tbl、tts_userDic.dat の内容
		public byte[] vtmlParamData=null, vtmlUserDicData=null;								// vtml_param.tbl、vtml_userDic.dat の内容
	}
	
	/**
	 * Bytes accumulate in memory, and the final field keeps the same buffer for the object's whole
	 * lifetime.
	 */
	final ByteArrayOutputStream mccDataStream = new ByteArrayOutputStream();	// MCCデータ
	/**
	 * Byte offset inside mccDataStream at which the package-document data begins; it is 0 until
	 * set.
	 */
	int mccDataOffset = 0;														// MCC内OPF開始オフセット位置
	public boolean mccDataFile = false;											// MCCをファイル化したか否か
	
	// コンテント情報  =========================================================================================================
	
	final Map<String,Integer> hrefPosMap = Collections.synchronizedMap(new LinkedHashMap<String,Integer>());	// HREF→位置のマップ
	
	// フォント情報  =========================================================================================================
	
	public SortedMap<String, EpubMccFontData> availableFontMap = Collections.synchronizedSortedMap(new TreeMap<String, EpubMccFontData>());	// 使用可フォントデータ
	/**
	 * Sorted by integer key, so iteration runs from the lowest key up. mccFontFamilyMap below is
	 * ordered the same way.
	 */
	final SortedMap<Integer, EpubMccFontData> mccFontMap = Collections.synchronizedSortedMap(new TreeMap<Integer, EpubMccFontData>());		// OPF内のフォントデータリスト
	final SortedMap<Integer, String> mccFontFamilyMap = Collections.synchronizedSortedMap(new TreeMap<Integer, String>());					// OPF内のフォント・ファミリーデータリスト

	// フォント設定テーブル  =========================================================================================================
	
	public String viewSettingTbl = null;				// ViewSettingTable
	public String formSettingTbl = null;				// FormSettingTable
	public String compSettingTbl = null;				// ComponentSettingTable
	/**
	 * Null when the EPUB has no paragraph styles, and charStyleTbl likewise for character styles,
	 * so readers must null-check both.
	 */
	public String paragStyleTbl = null;					// MCC形式のパラグラフスタイルテーブル　（無い場合はnull）
	public String charStyleTbl = null;					// MCC形式の文字スタイルテーブル　（無い場合はnull）

	// 埋め込み画像配列  =========================================================================================================

	final Map<String, ImageData> mccImageMap = Collections.synchronizedMap(new LinkedHashMap<String, ImageData>());

	// 動画・音声配列
	final Map<String, String> mccAudioMap = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	final Map<String, String> mccVideoMap = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	
	// 出力  =========================================================================================================
	
    @Override
    public final String toString() {
    	// Concatenating mccDataStream calls ByteArrayOutputStream.toString, which decodes the
    	// whole buffered MCC data with the platform default charset, so this string can be large.
    	return "EPUBMccData [docList=" + docList + ", mccDataStream=" + mccDataStream +", mccDataOffset=" + mccDataOffset +", mccDataFile=" + mccDataFile
    			 + ", hrefPosMap=" + hrefPosMap
    			 + ", availableFontMap=" + availableFontMap + ", mccFontMap=" + mccFontMap + ", mccFontFamilyMap=" + mccFontFamilyMap
    			 + ", viewSettingTbl=" + viewSettingTbl + ", formSettingTbl=" + formSettingTbl + ", compSettingTbl=" + compSettingTbl
    			  + ", paragStyleTbl=" + paragStyleTbl + ", charStyleTbl=" + charStyleTbl
    			 + ", mccImageMap=" + mccImageMap + ", mccAudioMap=" + mccAudioMap  + ", mccVideoMap=" + mccVideoMap
    			+ ", mcbookSettings=" + mcbookSettings  + "]";
    }
    
	// MCCデータをCLOSE
	public final void closeDataStream() {
		try {
			mccDataStream.close() ;
		} catch (IOException e) {
		}
	}

}
