/*
 * Groups reader data by kind: a single current position plus arrays of bookmarks, markers and
 * memos, each null until set. toString prints the arrays through Arrays.toString, which shows a
 * null array as null.
 */
package jp.co.dalvozo.mcbook;

import java.io.Serializable;
import java.util.Arrays;

/**
 * ユーザーデータ一式を操作するためのクラスです。
 */
public class MCBookUserdataContainer implements Serializable {
	/** 現在位置 */
	public MCBookUserdata currentPosition = null;
	/** しおり */
	public MCBookUserdata[] bookmarks = null;
	/** マーカー */
	public MCBookUserdata[] markers = null;
	/** メモ */
	public MCBookUserdata[] memos = null;
	
	/** コンストラクタ */
	public MCBookUserdataContainer() {
	}
	
	/**
	 * ユーザーデータ一式のデバッグ用文字列を取得します。
	 * @return ユーザーデータ一式のデバッグ用文字列
	 */
	@Override
	public String toString() {
		return "MCBookUserdataContainer [currentPosition=" + currentPosition
			+ ", bookmarks=" + Arrays.toString(bookmarks)
			+ ", markers=" + Arrays.toString(markers)
			+ ", memos=" + Arrays.toString(memos)
			+ "]";
	}
}
