package jp.co.dalvozo.mcbook;

import android.net.Uri;

/**
 * ビューワが内部で発行するメッセージを受け取るためのリスナです。
 */
public interface MCBookViewerListener
{
	/** 追加されたユーザーデータ */
	public static final int			USERDATA_ACTION_ADDED	= 0;
	/** 削除されたユーザーデータ */
	public static final int			USERDATA_ACTION_DELETE	= 1;
	/** 変更されたユーザーデータ */
	public static final int			USERDATA_ACTION_MODIFIED= 2;
	
	/**
	 * ビューワ内でユーザーデータが変更されたときに呼び出されます。
	 * @param uri 対象のURI
	 * @param contentId コンテンツID
	 * @param action 変更種別 USERDATA_ACTION_ADDEDは追加 USERDATA_ACTION_DELETEは削除 USERDATA_ACTION_MODIFIEDは変更
	 * @param userdata 変更されたユーザーデータ
	 */
	void onUserdataChanged			(Uri uri, String contentId, int action, MCBookUserdataContainer userdata);
}
