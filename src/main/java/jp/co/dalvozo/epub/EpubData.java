/*
 * Holds the state of one EPUB import as public mutable fields. These cover where the content comes
 * from, where converted files go, the results of the container, package, table-of-contents and MCC
 * analysis stages, and whether conversion is done. Other code fills the fields in. They start
 * null, false or at a default, and toString dumps all of them in one line.
 */
package jp.co.dalvozo.epub;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

//EPUB全体の情報
public final class EpubData {

	// EPUB全体の情報  =========================================================================================================
	
	public URI contentUri = null;												//コンテンツのURI
	public String convRootDir = null;											//変換先のルートディレクトリ
	public String convBookDir = null;											//変換先のEPUBディレクトリ
	/**
	 * When true (the default), output goes into a per-book directory under convRootDir rather than
	 * straight into convRootDir.
	 */
	public boolean isBookNameDir = true;										//convRootDirの下にEPUBの名前のディレクトリを作成するか否か
	/**
	 * Wrapped for synchronized access and backed by a LinkedHashMap, so iteration follows
	 * insertion order. Code that iterates it must still hold the map's lock.
	 */
	public final Map<String,Integer> deviceFontPathMap = Collections.synchronizedMap(new LinkedHashMap<String,Integer>());	//端末のシステムフォントの（パス,index）のリスト
	public ContainerAnalyzer.ContainerResult    epubContainerResult = null;		//container.xml解析結果
	public ContentAnalyzer.PackageDocument      epubContentResult = null;		//コンテント解析結果
	public TocParser.Toc                        epubTocResult = null;			//目次解析結果
	public EpubMccData epubMccResult = null;									//MCC解析結果
	public boolean isConverted = false;											//変換済か否か
	
	// コンストラクタ  =========================================================================================================
	
	public EpubData() {
	}
	
	// 出力  =========================================================================================================
	
    @Override
    public final String toString() {
    	return "EPUBData [contentUri=" + contentUri + ", convRootDir=" + convRootDir
				+ ", convBookDir=" + convBookDir + ", isBookNameDir=" + isBookNameDir + ", deviceFontPathMap=" + deviceFontPathMap
				+ ", isConverted=" + isConverted + ", epubContainerResult=" + epubContainerResult + ", epubContentResult=" + epubContentResult
				+ ", epubTocResult=" + epubTocResult + ", epubMccResult=" + epubMccResult
				+ ", displayDensityDpi=" + displayDensityDpi + ", mccFile=" + mccFile + "]";
    }
	
	private int displayDensityDpi = 160;		// ディスプレイのDPI(初期値160)

	private String mccFile = null;				// MCCファイル名
}
