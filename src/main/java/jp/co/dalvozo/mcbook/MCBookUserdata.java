/*
 * Holds one piece of reader data (a current position, bookmark, marker or memo) as nullable public
 * fields. Which fields are required depends on the type fixed at construction. checkValue tests
 * that the fields for that type are present, and isAlmostEqualTo compares that type's content
 * fields while ignoring UUID and timeStamp. isExactlyEqualTo compares those two as well. The type
 * constants are distinct powers of two, from 1 to 8.
 */
package jp.co.dalvozo.mcbook;

import java.io.Serializable;
import java.util.Date;

public class MCBookUserdata implements Serializable {
	/** 現在位置 */
	public static final int USERDATA_TYPE_CURRENT_POSITION	= 1;
	/** しおり */
	public static final int USERDATA_TYPE_BOOKMARKS		= 2;
	/** マーカー */
	public static final int USERDATA_TYPE_MARKERS			= 4;
	/** メモ */
	public static final int USERDATA_TYPE_MEMOS			= 8;

	/**
	 * Fixed at construction; a value other than the four constants makes checkValue and
	 * isAlmostEqualTo return false and toString print UNKNOWN.
	 */
	private final int		type				;
	/**
	 * The version fields, like positionLabelString, hashiraString and honbunString, are neither
	 * checked by checkValue nor compared by the equality methods; only toString reads them.
	 */
	public	Integer			version				= null;
	public	String			applicationVersion	= null;
	public	String			viewerVersion		= null;
	public	String			mccDataVersion		= null;
	public	String			UUID				= null;
	public	Date			timeStamp			= null;
	public	Integer			textPosition		= null;
	public	Integer			textPositionTail	= null;
	public	String			title				= null;
	public	String			comment				= null;
	public	Integer			colorRed			= null;
	public	Integer			colorGreen			= null;
	public	Integer			colorBlue			= null;
	public	String			positionLabelString	= null;
	public	String			hashiraString		= null;
	public	String			honbunString		= null;

	/**
	 * コンストラクタ
	 * @param type ユーザーデータのタイプ（しおり、現在位置、マーカー、メモ）
	 */
	public MCBookUserdata(int type) {
		this.type = type;
	}
	/**
	 * ユーザーデータの値が正しく設定されているかチェックします。
	 * @return 正しく設定されている場合にtrue
	 */
	public boolean checkValue() {
		boolean result = false;

		// Each type requires UUID, timeStamp and textPosition; bookmarks add title, markers add
		// textPositionTail, title and the three colours, and memos add textPositionTail, title and
		// comment. For example, a marker whose colorBlue is still null fails.
		switch (type) {
		case USERDATA_TYPE_BOOKMARKS		:
			if (	(UUID != null)
				&&	(timeStamp != null)
				&&	(textPosition != null)
				&&	(title != null)
			){
				result = true ;
			}
			break ;

		case USERDATA_TYPE_CURRENT_POSITION	:
			if (	(UUID != null)
				&&	(timeStamp != null)
				&&	(textPosition != null)
			){
				result = true ;
			}
			break ;

		case USERDATA_TYPE_MARKERS			:
			if (	(UUID != null)
				&&	(timeStamp != null)
				&&	(textPosition != null)
				&&	(textPositionTail != null)
				&&	(title != null)
				&&	(colorRed != null)
				&&	(colorGreen != null)
				&&	(colorBlue != null)
			){
				result = true ;
			}
			break ;

		case USERDATA_TYPE_MEMOS			:
			if (	(UUID != null)
				&&	(timeStamp != null)
				&&	(textPosition != null)
				&&	(textPositionTail != null)
				&&	(title != null)
				&&	(comment != null)
			){
				result = true ;
			}
			break ;
		}

		return result ;
	}
	/**
	 * ユーザーデータのタイプを取得します
	 * @return ユーザーデータのタイプ（しおり、現在位置、マーカー、メモ）
	 */
	public int getType() {
		return type ;
	}
	/**
	 * ユーザーデータ同士の比較を行います。
	 * timestampとUUIDの検査を除き、値が等しい場合にtrue
	 * @return ユーザーデータ同士の比較の結果
	 */
	public boolean isAlmostEqualTo(MCBookUserdata userdata) {
		boolean result = false ;

		// The comparison uses only this object's type and the fields checkValue requires besides
		// UUID and timeStamp. The argument's type is not compared, so a current position matches a
		// bookmark that has the same textPosition.
		switch (type) {
		case USERDATA_TYPE_BOOKMARKS		:
			if (	(textPosition				.equals(userdata.textPosition))
				&&	(title						.equals(userdata.title))
			)	result = true ;
			break ;

		case USERDATA_TYPE_CURRENT_POSITION	:
			if (	(textPosition				.equals(userdata.textPosition))
			)	result = true ;
			break ;

		case USERDATA_TYPE_MARKERS			:
			if (	(textPosition				.equals(userdata.textPosition))
				&&	(textPositionTail			.equals(userdata.textPositionTail))
				&&	(title						.equals(userdata.title))
				&&	(colorRed					.equals(userdata.colorRed))
				&&	(colorGreen					.equals(userdata.colorGreen))
				&&	(colorBlue					.equals(userdata.colorBlue))
			)	result = true ;
			break ;

		case USERDATA_TYPE_MEMOS			:
			if (	(textPosition				.equals(userdata.textPosition))
				&&	(textPositionTail			.equals(userdata.textPositionTail))
				&&	(title						.equals(userdata.title))
				&&	(comment					.equals(userdata.comment))
			)	result = true ;
			break ;
		}

		return result ;
	}
	/**
	 * ユーザーデータ同士の全項目を比較します。
	 * timestampとUUIDの検査も含み、値が等しい場合にtrue
	 * @return ユーザーデータ同士の比較の結果
	 */
	public boolean isExactlyEqualTo(MCBookUserdata userdata) {
		boolean result = false ;

		// Because of the && order, UUID and timeStamp are compared only after isAlmostEqualTo
		// succeeds; timeStamp uses Date.equals, so both dates must hold the same millisecond
		// value.
		if (	(isAlmostEqualTo(userdata))
			&&	(UUID						.equals(userdata.UUID))
			&&	(timeStamp					.equals(userdata.timeStamp))
		)	return true ;

		return result ;
	}
	/**
	 * ユーザーデータのデバッグ用文字列を返します。
	 * @return ユーザーデータのデバッグ用文字列
	 */
	@Override
	public String toString() {
		return "MCBookUserdata ["
			+ "type="					+ ((type == USERDATA_TYPE_CURRENT_POSITION	)	? "USERDATA_TYPE_CURRENT_POSITION"
												: ((type == USERDATA_TYPE_BOOKMARKS		)	? "USERDATA_TYPE_BOOKMARKS"
												: ((type == USERDATA_TYPE_MARKERS		)	? "USERDATA_TYPE_MARKERS"
												: ((type == USERDATA_TYPE_MEMOS			)	? "USERDATA_TYPE_MEMOS"	: "UNKNOWN" ))))
			+ ", version="				+ version
			+ ", applicationVersion="	+ applicationVersion
			+ ", viewerVersion="		+ viewerVersion
			+ ", mccDataVersion="		+ mccDataVersion
			+ ", UUID="					+ UUID
			+ ", timeStamp="			+ timeStamp
			+ ", textPosition="			+ textPosition
			+ ", textPositionTail="		+ textPositionTail
			+ ", title="				+ title
			+ ", comment="				+ comment
			+ ", colorRed="				+ colorRed
			+ ", colorGreen="			+ colorGreen
			+ ", colorBlue="			+ colorBlue
			+ ", positionLabelString="	+ positionLabelString
			+ ", hashiraString="		+ hashiraString
			+ ", honbunString="			+ honbunString
			+ "]";
	}
}
