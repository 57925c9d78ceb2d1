/*
 * Turns each incoming Firebase data message into a system notification that opens the web viewer
 * on the message's URL. Values are read from the data map with fallbacks: title, id (taken from
 * the date when absent), notify type (which selects the channel), body (required; the message is
 * dropped without it) and url. A receive event is logged to Firebase Analytics before the
 * notification is built and posted under the id, so a later message with the same id replaces it.
 */
package jp.co.renvelor.papylessapps.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import app.game.rentaapps.R;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.Map;

import jp.co.renvelor.papylessapps.common.PapyFirebaseCommDef;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;

public class PapyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = PapyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived");

        super.onMessageReceived(message);

        PapyNotifyManager.setNotificationChannel(getApplicationContext());

        // Only the data payload is read; a notification payload's title and body are not used
        // here.
        Map<String,String> data = message.getData();

        String notify_title="";
        int notify_id;
        String notify_type = "";
        String notfy_channel_id = "";

        String notify_message="";
        String url = "";
        String image = "";
        String view_style = "";
        //notify title
        if(data.containsKey("title")){
            notify_title = data.get("title");
        }else{
            notify_title = "Renta!からのお知らせ";
        }

        //id
        if(data.containsKey("id")){
            // The id serves both as the notification id and as the PendingIntent request code
            // below.
            notify_id = Integer.parseInt(data.get("id"));
        }else{
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH counts from 0, so March 5 gives 2 * 100 + 5 = 205; every message
            // without an id on the same day gets the same id and replaces the previous one.
            notify_id = (cal.get(Calendar.MONTH) * 100) + cal.get(Calendar.DAY_OF_MONTH);
        }

        //notify_type
        if(data.containsKey("notify_type")){
            notify_type = data.get("notify_type");
        }else{
            notify_type = "campaign";
        }

        //Channel id
        notfy_channel_id = getString(R.string.notification_id_renta_info);

        // Only the type "zokkan", in any letter case, uses the second channel; every other type,
        // including the default "campaign", stays on the info channel.
        if(notify_type.equalsIgnoreCase("zokkan")){
            notfy_channel_id = getString(R.string.notification_id_renta_zokkan);
        }

        //notify_message
        if(data.containsKey("body")){
            notify_message = data.get("body");
        }else{
            Log.e(TAG,"body is empty");
            // Returning here comes before the analytics event, so a message without a body is
            // neither shown nor counted.
            return;
        }

        //view_style
        if(data.containsKey("view_style")) {
            view_style = data.get("view_style");
        }

        //URL
        if(data.containsKey("url")){
            url = data.get("url");
        }else{
            url="http://news.example/";
        }

        //image
        if(data.containsKey("image")){
            image = data.get("image");
        }

        //通知受信イベントを記録
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(PapyFirebaseMessagingService.this);
        Bundle log_params = new Bundle();
        mFirebaseAnalytics.logEvent(PapyFirebaseCommDef.FBKEY_NOTIFY_RECEIVE, log_params);

        // WEB_VIEW_URL_CODE_SET tells the web viewer to load the URL given in SET_URL, and
        // INTENT_FROM marks the launch as coming from a notification.
        Intent intent = new Intent(this, WebViewerPapyless.class);
        intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
        intent.putExtra("SET_URL", url);
        intent.putExtra("INTENT_FROM", "from_notify");

        // The notification id is the request code, so FLAG_UPDATE_CURRENT only replaces the extras
        // of the notification with the same id. Each shown notification opens its own message's URL.
        PendingIntent pintent = PendingIntent.getActivity(this, notify_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification =null;

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this,notfy_channel_id)
                    .setContentTitle((notify_title == null) ? "":notify_title)
                    .setContentText((notify_message == null) ? "":notify_message)
                    .setSmallIcon(R.drawable.ic_stat_android_3)
                    .setColor(ContextCompat.getColor(this,R.color.renta_green))
                    .setLargeIcon(BitmapFactory.decodeResource(getApplication().getResources(),R.drawable.icon_papy))
                    .setAutoCancel(true)
                    .setContentIntent(pintent)
                    .build();


        }else {
            notification = new Notification.Builder(this)
                    .setContentTitle((notify_title == null) ? "":notify_title)
                    .setContentText((notify_message == null) ? "":notify_message)
                    .setSmallIcon(R.drawable.ic_stat_android_3)
                    .setColor(ContextCompat.getColor(this,R.color.renta_green))
                    .setLargeIcon(BitmapFactory.decodeResource(getApplication().getResources(),R.drawable.icon_papy))
                    .setAutoCancel(true)
                    .setContentIntent(pintent)
                    .build();

        }
        nm.notify(notify_id,notification);

    }
}
