/*
 * Sends the stored device token and USC to the push endpoint of the server named in resources, as
 * a form-encoded POST. The service first loads the saved notification data. It stops when the
 * token is shorter than two characters, or when nothing is forced, pending or changed. The
 * previous values are sent alongside the current ones. Only a 200 or 201 reply records the current
 * values as the old ones, clears the pending flag and stores the send time. The connection is
 * disconnected in every case.
 */
package jp.co.renvelor.papylessapps.notify;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import app.game.rentaapps.R;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.renvelor.papylessapps.common.PapylessCommClass;

/**
 * 端末トークンとUSCをショップサーバーへ送信するサービス。
 * 送信に成功したら、送った値を old_dev_token / old_usc に残し、未送信フラグを下ろす。
 * extra "resend"=true の場合は、変更が無くても送信する。
 */
public class PapySendPushDataIntentService extends IntentService {

	private static final String TAG = PapySendPushDataIntentService.class.getSimpleName();
	public static final String INTENT_KEY_RESEND = "resend";
	private static final int CONNECTION_TIME_OUT = 10000;

	public PapySendPushDataIntentService() {
		super("PapySendPushDataIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is treated as an ordinary, non-forced send.
		boolean resend = intent != null && intent.getBooleanExtra(INTENT_KEY_RESEND, false);

		PapyNotifyData data = PapyNotifyDataManager.getNotifyData(getApplicationContext());
		// A token of zero or one character counts as absent, and nothing is sent.
		if(data == null || data.getDevToken().length() < 2){
			Log.w(TAG, "no device token");
			return;
		}
		// 未送信フラグが無く、前回送った値から変わっていなければ送らない
		if(!resend && !data.getFlgNotSend()
				&& data.getDevToken().equals(data.getOldDevToken())
				&& data.getUsc().equals(data.getOldUsc())){
			Log.d(TAG, "already sent");
			return;
		}

		String target_url = getString(R.string.papy_server) + getString(R.string.path_push);
		HttpURLConnection con = null;
		try {
			// Each value is URL-encoded as UTF-8, so characters such as & or = inside a token
			// cannot split the form fields.
			String send_data = "dev_token=" + URLEncoder.encode(data.getDevToken(), "UTF-8")
					+ "&old_dev_token=" + URLEncoder.encode(data.getOldDevToken(), "UTF-8")
					+ "&usc=" + URLEncoder.encode(data.getUsc(), "UTF-8")
					+ "&old_usc=" + URLEncoder.encode(data.getOldUsc(), "UTF-8");

			con = (HttpURLConnection) new URL(target_url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setConnectTimeout(CONNECTION_TIME_OUT);
			con.setReadTimeout(CONNECTION_TIME_OUT);
			con.setRequestProperty("User-Agent", PapylessCommClass.getAppBrowserUA(this));
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
			out.write(send_data);
			// The body must be fully written and closed before getResponseCode, which completes
			// the request and reads the reply.
			out.close();

			int statusCode = con.getResponseCode();
			// Any other status leaves the saved data and pending flag untouched, so a later run
			// sees the same state as this one.
			if(statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED){
				// 送信済みの値を保存する
				data.setOldDev_token(data.getDevToken());
				data.setOldUsc(data.getUsc());
				PapyNotifyDataManager.saveNotifyData(getApplicationContext(), data);
				PapyNotifyDataManager.saveNotSendFlg(getApplicationContext(), false);
				PapyNotifyDataManager.saveLastSendPushDataTime(getApplicationContext());
			}else{
				Log.w(TAG, "StatusCode=" + statusCode);
			}
		} catch (IOException e) {
			// On a network failure nothing stored is changed either; the error is only printed.
			e.printStackTrace();
		} finally {
			if(con != null){
				con.disconnect();
			}
		}
	}
}
