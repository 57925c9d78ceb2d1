/*
 * Plain mutable import options: a dpi, a fit-axis choice and a strict-mode flag.
 */
package jp.co.dalvozo.mccimportepub;

public final class EpubImportSettings {
	/** 1インチあたりのドット数[dpi] (default:160dpi…Android基準) */
	public int dpi = 160;
	/** 縮小時に横幅(true)、高さ(false)を基準 */
	public boolean fitWidth = true;
	/** 厳密モードで取り込む */
	public boolean strictMode = false;
}
