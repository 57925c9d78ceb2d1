/*
 * Describes one font for MCC output: its index, source file and format, and display name with
 * name-table records and aliases. It also holds the glyph set type, the paths of derived data
 * files, and flags for whether the font was used and whether it is an EPUB web font. Instances are
 * mutable field bags; the three-argument constructor builds an entry known only by index, name and
 * typeface.
 */
package jp.co.dalvozo.epub;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

// フォント設定に必要な情報
final class EpubMccFontData {

	public int index = 0;						// フォントインデックス
	public String fontFile = null;				// フォントファイル
	public int fontFormat = 0;					// フォント形式
	public int location = 0;					// フォントの場所による分類
	public boolean use = false;					// 使用済か否か
	public FontReader.FontFile.NameTable namingTable = null;		// Naming Table (各言語名のフォントオリジナル名)
	public String fontDisplayName = null;		// フォント表示名
	/**
	 * The array reference is final, but its two slots start null and are filled in place.
	 */
	public final FontReader.FontFile.NameTable.NameRecord[] fontDisplayNameRecords = {null, null};		// fontDisplayNameのname records

	public final Set<String> fontDisplayAliasNameSet = Collections.synchronizedSortedSet(new TreeSet<String>());	// 上記フォント表示名のエイリアス名（任意で複数）
	/**
	 * -1 means not set; the three-argument constructor stores its typeface argument here.
	 */
	public int glyphSetType = -1;						// グリフセット種別（-1:未設定）
	public String fontDataFile = null;					// フォント・データ・ファイルPATH
	public String tmhDataFile = null;					// tmhデータファイルPATH
	public String tmvDataFile = null;					// tmvデータファイルPATH
	public String romanPichFile = null;					// 欧文ピッチファイル
	public boolean webFont = false;						// EPUB内のフォント（Webフォント）か否か
	
	public EpubMccFontData() {
	}
	
	/**
	 * Sets location to 2, where the no-argument constructor leaves it at 0; file paths and the
	 * name table stay null.
	 */
	public EpubMccFontData( final int index, final String fontDisplayName, final int typeface ) {
		this.location = 2;
		this.index = index;
		this.fontDisplayName = fontDisplayName;
		glyphSetType = typeface;
	}
	
	@Override
	public final String toString() {
		return "EPUBMccFontData [index=" + index + ", fontFile=" + fontFile + ", fontFormat=" + fontFormat + ", location=" + location + ", use=" + use
				+ ", namingTable=" + namingTable + ", fontDisplayName=" + fontDisplayName + ", fontDisplayNameRecords=" + Arrays.toString(fontDisplayNameRecords) + ", fontDisplayAliasNameSet=" + fontDisplayAliasNameSet
				+ ", glyphSetType=" + glyphSetType + ", fontDataFile=" + fontDataFile
				+ ", tmhDataFile=" + tmhDataFile + ", tmvDataFile=" + tmvDataFile + ", romanPichFile=" + romanPichFile + "]";
	}
}
