/*
 * Registers two notification channels, one for information notices and one for follow-up volumes.
 * Each has default importance, and its id, name and description come from string resources. Below
 * Android O the method returns without doing anything.
 */
package jp.co.renvelor.papylessapps.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.game.rentaapps.R;

/**
 * 通知チャンネルを管理するクラス
 */
public class PapyNotifyManager {

	/**
	 * お知らせ用と続刊用の通知チャンネルを作成する（Android O 以降のみ）。
	 * 既にあるチャンネルを再度作成しても名前と説明が更新されるだけ。
	 * @param context
	 */
	public static void setNotificationChannel(Context context){
		// Channel APIs exist only from API 26, so earlier systems skip registration entirely.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The id string identifies the channel, so notifications must be posted with this same
		// resource value to land in it.
		NotificationChannel info = new NotificationChannel(
				context.getString(R.string.notification_id_renta_info),
				context.getString(R.string.notification_name_renta_info),
				NotificationManager.IMPORTANCE_DEFAULT);
		info.setDescription(context.getString(R.string.notification_desc_renta_info));
		nm.createNotificationChannel(info);

		NotificationChannel zokkan = new NotificationChannel(
				context.getString(R.string.notification_id_renta_zokkan),
				context.getString(R.string.notification_name_renta_zokkan),
				NotificationManager.IMPORTANCE_DEFAULT);
		zokkan.setDescription(context.getString(R.string.notification_desc_renta_zokkan));
		nm.createNotificationChannel(zokkan);
	}
}
