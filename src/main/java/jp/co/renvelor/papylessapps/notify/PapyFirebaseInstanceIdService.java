/*
 * Reacts to a refreshed Firebase instance token by making sure the notification channel exists,
 * comparing the new token with the stored one, and deciding whether to start
 * PapySendPushDataIntentService. A stored token that is missing or different is replaced and
 * marked unsent, and sending starts only when a user code is stored. An unchanged token starts
 * sending only when the stored data is still marked unsent and a user code exists.
 */
package jp.co.renvelor.papylessapps.notify;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class PapyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = PapyFirebaseInstanceIdService.class.getSimpleName();

    /**
     * トークン更新時に保存データを更新し、必要であれば送信サービスを起動する
     */
    @Override
    public void onTokenRefresh() {
        Log.d(TAG,"onTokenRefresh");

        PapyNotifyManager.setNotificationChannel(getApplicationContext());
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if (refreshedToken != null) {

            boolean isSendData = false;
            // getNotifyData may already have swapped in the current token and set the unsent flag,
            // in which case the tokens compare equal and the else branch decides from that flag.
            PapyNotifyData data = PapyNotifyDataManager.getNotifyData(this.getApplicationContext());
            if(data.getDevToken().length() < 1 ||
                    !data.getDevToken().equals(refreshedToken)){

                // 新データを保存する
                PapyNotifyDataManager.saveDevTokenData(this.getApplicationContext(), refreshedToken);
                //notsendフラグを立てる
                PapyNotifyDataManager.saveNotSendFlg(this.getApplicationContext(), true);
                //USC存在時のみ送信する
                if(data.getUsc().length() > 0) {
                    isSendData = true;
                }
            }else{
                // データ存在のみを確認する
                Log.d(TAG,"old data exists.\n");
                //未送信の場合のみ、送信する
                if(data.getFlgNotSend() &&
                        data.getUsc().length() > 0){
                    isSendData = true;
                }
            }

            if(isSendData) {
                //送信サービスを起動する
                Intent intent = new Intent(getApplicationContext(), PapySendPushDataIntentService.class);
                startService(intent);
            }
        }
    }
}
