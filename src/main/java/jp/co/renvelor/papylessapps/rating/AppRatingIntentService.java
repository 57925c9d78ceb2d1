/*
 * Sends one request per incoming intent to the rating server, and the kind of request comes from
 * the integer extra under APP_RATING_SERVICE_INTENT_KEY_TYPE: fetch the rating dialog settings, or
 * post a rating, feedback or store-dialog answer. onHandleIntent checks connectivity and loads the
 * stored PapyAppRatingSetting. It gathers the user ID, UUID, user agent and a device string, then
 * calls connectToServer, which builds the URL and form body for the type and leaves the reply text
 * in result_json. The handler parses that text with chkResultGetSetting or chkResultSendResult, or
 * sets a status directly, and saves the setting through PapyAppRatingSettingManager.
 * bloadConnectEnd then reads the setting back to broadcast which dialog comes next.
 */
package jp.co.renvelor.papylessapps.rating;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.renvelor.papylessapps.common.PapyAppLog;
import jp.co.renvelor.papylessapps.common.PapyAppLogManager;
import jp.co.renvelor.papylessapps.common.PapyUserData;
import jp.co.renvelor.papylessapps.common.PapyUserDataManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * レビュー表示のための初期データ取得サービス.
 */
public class AppRatingIntentService extends IntentService {
    private static final String TAG = AppRatingIntentService.class.getSimpleName();

    /**
     * Request kinds carried in the intent extra. Each one selects one script name in
     * connectToServer, one set of POST fields and one error status. Any other value, including the
     * default -1 when the extra is absent, ends the handler before anything is sent.
     */
    public static final int TYPE_GET_SETTING = 1;
    public static final int TYPE_SEND_RATING =2;
    public static final int TYPE_SEND_FEEDBACK =3;
    public static final int TYPE_SEND_STORE_DIALOG = 4;
    public static final String APP_RATING_SERVICE_INTENT_KEY_TYPE = "intent_type";

    // サーバーのパス
    private static final String SERVER_PATH = "https://review-tracker.example/app_review/sc";
    /**
     * Script names appended to SERVER_PATH after a slash, one per request type.
     */
    private static final String CGI_GET_SETTING = "is_show_app_rating.php";
    private static final String CGI_SEND_RATING_RESULT = "receive_rating.php";
    private static final String CGI_RECEIVE_FEEDBACK = "receive_feedback.php";
    private static final String CGI_STORE_DIALOG_LOG = "log_appstore_dialogue.php";



    /**
     * Reply text from the latest connectToServer call. It is kept in a field because the handler
     * reads it after the call returns. connectToServer clears it first, so a failed call cannot
     * leave an earlier reply behind.
     */
    private String result_json = "";

    /**
     * Return values of connectToServer. The handler only compares the result with
     * CONNECT_RESULT_SUCCESS and logs any other value.
     */
    private static final String CONNECT_RESULT_STATUS_ERROR = "status_error";
    private static final String CONNECT_RESULT_MALFORMED_URL_EXCEPTION = "MalformedURLException";
    private static final String CONNECT_RESULT_IOEXCEPTION = "IOException";
    private static final String CONNECT_RESULT_SUCCESS = "success";


    /**
     * The no-argument constructor is the one the Android framework calls when it starts the
     * service; the string names the worker thread.
     */
    public AppRatingIntentService() {
        super("GetRatingTimingIntentService");
    }

    public AppRatingIntentService(String name) {
        super(name);
    }

    /**
     * IntentService runs this on its single worker thread, one intent at a time. Because of that,
     * the blocking network call and the shared result_json field are never used by two requests at
     * once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG,"AppRatingIntent:onHandleIntent");

        //ネットワーク状態をチェックしてオンラインでない場合はそのまま終了する
        ConnectivityManager cm =  (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline, and nothing is sent. When a network exists, the
        // states CONNECTED and UNKNOWN both go ahead; CONNECTING, DISCONNECTED and the other
        // states stop here.
        NetworkInfo infos = cm.getActiveNetworkInfo();
        if (infos != null) {
            if (infos.getState() != NetworkInfo.State.CONNECTED && infos.getState() != NetworkInfo.State.UNKNOWN) {
                return;
            }
        } else {
            return;
        }

        // -1 is the default when the extra is missing, so it doubles as the no-type marker and can
        // never be a valid request type.
        int type = intent.getIntExtra(APP_RATING_SERVICE_INTENT_KEY_TYPE, -1);

        if (type == -1) {
            Log.e(TAG, "type is null.");
            return;
        } else {
            Log.d(TAG, "type = " + type);
        }

        // The stored setting is loaded before branching. The send types post values recorded in it
        // (button, star, feedback text, store date), and every error path saves it back with a new
        // status.
        PapyAppRatingSetting rating_setting = PapyAppRatingSettingManager.readRatingSettingFile(this);

        // 通信を始めたタイミングを更新
        if (type == TYPE_GET_SETTING) {
            Log.d(TAG, "get_setting");
            //その後、サーバーに確認に行くべきかをチェックし、行く必要が無ければ終了
            boolean isContinue = PapyAppRatingSettingManager.isAskRatingSetting(this, rating_setting);
            // PapyAppRatingSettingManager decides from the stored setting whether to ask the
            // server again. When it says no, the handler returns without saving or broadcasting.
            if (!isContinue) {
                return;
            }
            //サーバーに行くべき場合はエラー時のステータスを一応立てておく
            rating_setting = new PapyAppRatingSetting(PapyAppRatingSetting.RATING_STATUS_ERROR_GET_SETTING);
            // For a settings fetch, the loaded object is replaced by a fresh one preset to the
            // get-setting error. If anything below stops before a success status is set, the saved
            // setting therefore already records a failed fetch. The connection time is stamped
            // now.
            rating_setting.setLastTimeConnectServer(System.currentTimeMillis());

        } else if ((type == TYPE_SEND_RATING) || (type == TYPE_SEND_FEEDBACK) || type == TYPE_SEND_STORE_DIALOG) {
            // Send requests keep the loaded setting unchanged, since its result fields make up the
            // POST body.
            Log.d(TAG,"send_result");
        } else {
            //そもそも呼ばないはずだがエラーログを残し、終了
            Log.e(TAG,"type is wrong.");
            return;
        }

        // ユーザーID、UUIDとUAを設定
        String user_agent = PapylessCommClass.getAppBrowserUA(this);
        PapyUserData papy_user_data = PapyUserDataManager.getUserData(this);
        String uid = papy_user_data.getLatestUserID();
        String uu_id = papy_user_data.getUUID();

        //ユーザーIDが取得できていない場合はそのまま終了とする
        if (uid.length() < 1 || Integer.parseInt(uid) < 1) {
            // An empty ID, or one that parses to zero or below, is treated as no user. The status
            // saved here is the get-setting error for every request type, and no broadcast
            // follows.
            Log.e(TAG,"uid is empty");
            rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_GET_SETTING);
            PapyAppRatingSettingManager.saveRatingSetting(this,rating_setting);
            return;
        }

        // device_str joins model, OS release and app version with hyphens, so hyphens inside the
        // model name become underscores first and keep the three parts separable. For example,
        // model AB-12 on release 9 with version 3.1 gives AB_12-9-3.1.
        String device_str = Build.MODEL.replaceAll("-", "_");
        device_str += "-" + Build.VERSION.RELEASE;
        device_str += "-" + PapylessCommClass.getAppVersionName(getApplicationContext());

        // 接続開始時間を先に記録
        if (type == TYPE_GET_SETTING) {
            // The fetch start time is written to the app log before connecting, so it is recorded
            // whether the request then succeeds or fails.
            PapyAppLogManager.setStringPapyLog(this, "last_ask_lating_setting_data",String.valueOf(System.currentTimeMillis()));
        }

        //レビュー用のデータを取得する
        String connect_result = connectToServer(type, user_agent, uid, uu_id, device_str, rating_setting);

        // Any result other than success is mapped to the error status for the request type and
        // saved, and no broadcast is sent. The non-success results are an HTTP status other than
        // 200, a bad URL, or an I/O failure including a timeout.
        if (!connect_result.equals(CONNECT_RESULT_SUCCESS)) {
            Log.e(TAG, "SERVER CONNECT ERROR:" + connect_result);

            if (type == TYPE_GET_SETTING) {
                rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_GET_SETTING);
            } else if (type == TYPE_SEND_RATING) {
                rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_SEND_RATING);
            } else if (type == TYPE_SEND_FEEDBACK) {
                rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_SEND_FEEDBACK);
            } else if (type == TYPE_SEND_STORE_DIALOG) {
                rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_SEND_STORE_DIALOG);
            }

            PapyAppRatingSettingManager.saveRatingSetting(this,rating_setting);
            return;
        }

        // A 200 reply with no body lines leaves result_json empty. That case is handled exactly
        // like a connection failure.
        if (result_json.length() < 1){
            Log.e(TAG, "SERVER CONNECT ERROR:json is empty");

            if (type == TYPE_GET_SETTING) {
                rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_GET_SETTING);
            } else if (type == TYPE_SEND_RATING) {
                rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_SEND_RATING);
            } else if (type == TYPE_SEND_FEEDBACK) {
                rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_SEND_FEEDBACK);
            } else if (type == TYPE_SEND_STORE_DIALOG) {
                rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_SEND_STORE_DIALOG);
            }

            PapyAppRatingSettingManager.saveRatingSetting(this,rating_setting);

            return;
        }

        // 取得したレビュー用データが正しいか否かを確認する
        if (type == TYPE_GET_SETTING) {
            // Only the fetch and rating replies are parsed. For feedback and store-dialog sends,
            // any non-empty reply counts as success.
            chkResultGetSetting(result_json, rating_setting);
        } else if (type == TYPE_SEND_RATING){
            chkResultSendResult(result_json, rating_setting);
        } else if (type == TYPE_SEND_FEEDBACK) {
            // A successful feedback send is saved as RATING_STATUS_SEND_RATING; the store-dialog
            // send has its own success status.
            rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_SEND_RATING);
            PapyAppRatingSettingManager.saveRatingSetting(this, rating_setting);
        } else if (type == TYPE_SEND_STORE_DIALOG) {
            rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_SEND_STORE_DIALOG);
            PapyAppRatingSettingManager.saveRatingSetting(this, rating_setting);
        }


        //blowadへ通信終了を通知する
        bloadConnectEnd(type);

    }

    /**
     * インスタンスが破棄された時に実行されるメソッド.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks for a garbage collection as the service ends. The runtime is free to ignore this
        // hint.
        System.gc();
    }

    /**
     * サーバーとの通信処理.
     * @return 通信結果、成功の場合はSUCCESSを返却する
     */
    private String connectToServer(int type, String user_agent, String uid, String uu_id, String device_str, PapyAppRatingSetting rating_setting) {
        // Builds the URL from SERVER_PATH plus the script for the type, posts a form body with
        // identifying headers, and reads the reply into result_json. It returns
        // CONNECT_RESULT_SUCCESS only after a 200 reply has been read to its end. The finally
        // block disconnects on every exit path.
        Log.d(TAG, "connectToServer:");
        // 前回の通信結果が残らないようにする
        result_json = "";
        HttpURLConnection con = null;
        try {
            String url_path = SERVER_PATH;
            if (type == TYPE_GET_SETTING) {
                url_path += "/" + CGI_GET_SETTING;
            } else if (type == TYPE_SEND_RATING) {
                url_path += "/" + CGI_SEND_RATING_RESULT;
            } else if (type == TYPE_SEND_FEEDBACK) {
                url_path += "/" + CGI_RECEIVE_FEEDBACK;
            } else if (type == TYPE_SEND_STORE_DIALOG) {
                url_path += "/" + CGI_STORE_DIALOG_LOG;
            }


            URL url = new URL(url_path);

            con = (HttpURLConnection)url.openConnection();
            // Ten-second limits for connecting and for each read. A timeout throws a subclass of
            // IOException, which ends as CONNECT_RESULT_IOEXCEPTION.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);

            //UAの設定
            con.setRequestProperty("User-Agent", user_agent);

            // POSTメソッドによるデータ送信
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply reaches the status check below and counts
            // as an error.
            con.setInstanceFollowRedirects(false);
            // 送信するデータの識別コードを設定します。
            con.setRequestProperty("x-hd-uid", Integer.toHexString(Integer.parseInt(uid)));
            // The user ID header carries the decimal ID rewritten in hex; for example, "255"
            // becomes "ff". The UUID and device string are sent unchanged.
            con.setRequestProperty("x-hd-vuuid", uu_id);
            con.setRequestProperty("x-hd-device",device_str);

            // Headers and method must be set before connect(); after this point only the body can
            // still be written.
            con.connect();

            // サーバーへのデータ書き込み
            String post_data = "";
            //setting取得の場合はアプリのログ、結果送信の場合はrating_settingのデータを送る
            if (type == TYPE_GET_SETTING) {
                post_data = getPostDataGetSetting();
            } else if (type == TYPE_SEND_RATING) {
                // Rating send: the ID, star value and button from the stored setting. The star is
                // a float, so it appears in the body as, for example, 4.0.
                post_data = "rating_id=" + rating_setting.getRatingId();
                post_data += "&rating=" + rating_setting.getResultRatingStar();
                post_data += "&button=" + rating_setting.getResultRatingButton();
            } else if (type == TYPE_SEND_FEEDBACK) {
                post_data = "feedback_id=" + rating_setting.getFeedbackId();
                post_data += "&button=" + rating_setting.getResultFeedbackButton();
                // Only the feedback text is URL-encoded, so characters such as & or = typed by the
                // user cannot split the form fields. String.valueOf turns a null text into the
                // word null before encoding.
                post_data += "&feedback=" + URLEncoder.encode(String.valueOf(rating_setting.getResultFeedbackText()), "UTF-8");
            } else if (type == TYPE_SEND_STORE_DIALOG) {
                post_data = "rating_id=" + rating_setting.getRatingId();
                long date_long = rating_setting.getResultGoogleplayDate();
                // The stored date is in milliseconds; dividing by 1000 and casting gives Unix
                // seconds. For example, 1500000000123 becomes 1500000000.
                post_data += "&date=" + (int)(date_long/1000);
                post_data += "&button=" + rating_setting.getResultGoogleplayButton();
            }

            OutputStream os = null;


            try {
                // The body is written as UTF-8 bytes. The finally block closes the stream even
                // when writing fails, and that failure then reaches the outer IOException handler.
                os = con.getOutputStream();
                os.write(post_data.getBytes("UTF-8"));
                os.flush();
                Log.d("debug","flush");
            }
            finally {
                if (os != null) {
                    os.close();
                }
            }

            //　サーバーとの通信を確立
            int result = con.getResponseCode();
            // HTTP 200以外はエラー
            if(result != HttpURLConnection.HTTP_OK) {
                // getResponseCode sends the request and waits for the status line. Any status but
                // 200 returns CONNECT_RESULT_STATUS_ERROR without reading the body.
                Log.e(TAG, "URL status is "  + result);
                return CONNECT_RESULT_STATUS_ERROR;
            }

            Map<String, List<String>> header = con.getHeaderFields();
            String header_str = null;
            for (String key: header.keySet()) {
                header_str += key + "：" + header.get(key) + "\r\n";
            }

            // This is reached only for a 200 reply, so the stream is the response body.
            InputStream in = con.getInputStream();

            try {
                InputStreamReader inReader = new InputStreamReader(in, "UTF-8");
                BufferedReader bufReader = new BufferedReader(inReader);
                String line = null;
                // 1行ずつテキストを読み込む
                StringBuffer result_str = new StringBuffer();

                // Each line read replaces result_json, so with a multi-line reply only the last
                // line reaches the JSON parser. The reply is handled as a single line.
                while((line = bufReader.readLine()) != null) {
                    result_str.append(line);
                    //1行で返ってくるものだけを扱う
                    result_json = line;
                }
            }
            finally {
                in.close();
            }

            con.disconnect();
            return CONNECT_RESULT_SUCCESS;
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            return CONNECT_RESULT_MALFORMED_URL_EXCEPTION;
        }
        catch (IOException e){
            e.printStackTrace();
            return CONNECT_RESULT_IOEXCEPTION;
        }
        finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Builds the form body for a settings fetch from the app usage log. It sends the read, review
     * and bookshelf counts, the install and last-review dates in seconds, the weekly use count,
     * the app version, the locale, and the yes, no and skip tallies. Values are appended without
     * URL encoding.
     */
    private String getPostDataGetSetting() {
        String send_data = "";

        PapyAppLog papy_app_log = PapyAppLogManager.getAppLog(this);

        // tttt=1 opens the body, so every later field can begin with &.
        send_data = "tttt=1";

        // get_setting用の変数を追加
        //read_app_count
        send_data += "&read_app_count=" + papy_app_log.getCountReadItemAppViewer();

        //read_app_count_today
        send_data += "&read_app_count_today=" + papy_app_log.getCountReadItemToday();

        //review_count_at_app
        send_data += "&review_count_at_app=" + papy_app_log.getCountReviewItem();

        //app_install_date
        long date_long = papy_app_log.getDateInstall();
        // Milliseconds to seconds; for example, 1500000000000 becomes 1500000000.
        int date_int = (int)(date_long / 1000);
        send_data += "&app_install_date=" + date_int;

        //week_app_use_count
        int week_count = PapyAppLogManager.getAppUseCount(this,7);
        // A negative weekly count from the log manager is sent as 0.
        if (week_count < 0) { week_count = 0;}
        send_data += "&week_app_use_count=" + week_count;

        //app_bookshelf_count
        send_data += "&app_bookshelf_count=" + papy_app_log.getCountBookshelf();

        //app_ver
        send_data += "&app_ver=" + PapylessCommClass.getAppVersionName(this);

        //locale
        send_data += "&locale=" + Locale.getDefault().toString();

        //last_review_btn
        send_data += "&last_review_btn=" + papy_app_log.getLastReviewBtn();

        //last_review_date
        long date_long_review = papy_app_log.getLastReviewDate();
        // Same milliseconds-to-seconds conversion; a stored date of 0 is sent as 0.
        int date_int_review = (int)(date_long_review / 1000);
        send_data += "&last_review_date=" + date_int_review;

        //review_select_no_count
        send_data += "&review_select_no_count=" + papy_app_log.getReviewSelectNoCount();

        //review_select_yes_count
        send_data += "&review_select_yes_count=" + papy_app_log.getReviewSelectYesCount();

        //review_select_skip_count
        send_data += "&review_select_skip_count=" + papy_app_log.getReviewSelectSkipCount();

        //feedback_select_no_count
        send_data += "&feedback_select_no_count=" + papy_app_log.getFeedbackSelectNoCount();

        //feedback_select_yes_count
        send_data += "&feedback_select_yes_count=" + papy_app_log.getFeedbackSelectYesCount();

        return send_data;
    }

    /**
     * 結果をチェック、成功の場合は判定してsettingを保存する
     *
     * @param result_items
     */
    private void chkResultGetSetting(String result_items, PapyAppRatingSetting rating_setting) {
        // Parses the settings reply and saves the setting with exactly one status. FAILURE with an
        // err_message starting Spent_time gives the wait-next-dialog error. Any other FAILURE, a
        // missing or false show, a missing required field, or a JSON error gives the get-setting
        // error. Every other reply gives RATING_STATUS_WAIT_SHOW_DIALOG.
        Log.d(TAG, "chkResultGetSetting");

        boolean is_success_setting = false;

        try {
            JSONObject jsonObj = new JSONObject(result_items);

            //result resultが失敗している場合、理由が何故か判断し、エラーとして処理を終了させる
            if (!jsonObj.isNull("result") && jsonObj.getString("result").equalsIgnoreCase("FAILURE")) {
               // result is compared without regard to case. A reply with no result key goes on to
               // the show check.
               if (!jsonObj.isNull("err_message") && jsonObj.getString("err_message").startsWith("Spent_time")) {
                   //ダイアログを出してはいけない時間とサーバーから言われた場合の対処
                   rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_WAIT_NEXT_DIALOR);
                   PapyAppRatingSettingManager.saveRatingSetting(this,rating_setting);
                   return;
               } else {
                   rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_GET_SETTING);
                   PapyAppRatingSettingManager.saveRatingSetting(this, rating_setting);
                   return;
               }
            }

            //showが無いかfalseの場合はエラーとして返す
            if (jsonObj.isNull("show")) {
                // A missing or null show and a show of false both end as the get-setting error. If
                // show is neither a boolean nor a true/false string, getBoolean throws, and the
                // catch below saves the same error.
                rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_GET_SETTING);
                PapyAppRatingSettingManager.saveRatingSetting(this, rating_setting);
                return;
            } else {
                if (!jsonObj.getBoolean("show")) {
                    rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_GET_SETTING);
                    PapyAppRatingSettingManager.saveRatingSetting(this, rating_setting);
                    return;
                }
            }

            // id
            if (!jsonObj.isNull("rating_id")) {
                // rating_id sets the flag to true, and message, timing and the three button labels
                // can only clear it. Success therefore needs all six fields present; title alone
                // is optional and defaults to empty.
                rating_setting.setRatingId(jsonObj.getString("rating_id"));
                is_success_setting = true;
            } else {
                is_success_setting = false;
            }

            //message
            if (!jsonObj.isNull("message")) {
                rating_setting.setRatingMessage(jsonObj.getString("message"));
            } else {
                is_success_setting = false;
            }
            //title
            if (!jsonObj.isNull("title")) {
                rating_setting.setRatingTitle(jsonObj.getString("title"));
            } else {
                rating_setting.setRatingTitle("");
            }

            //timing
            if (!jsonObj.isNull("timing")) {
                rating_setting.setRatingTiming(jsonObj.getString("timing"));
            } else {
                is_success_setting = false;
            }
            //yes_button
            if (!jsonObj.isNull("yes_button")) {
                rating_setting.setRatingYesButton(jsonObj.getString("yes_button"));
            } else {
                is_success_setting = false;
            }
            //skip_button
            if (!jsonObj.isNull("skip_button")) {
                rating_setting.setRatingSkipButton(jsonObj.getString("skip_button"));
            } else {
                is_success_setting = false;
            }
            //no_button
            if (!jsonObj.isNull("no_button")) {
                rating_setting.setRatingNoButton(jsonObj.getString("no_button"));
            } else {
                is_success_setting = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_GET_SETTING);
            PapyAppRatingSettingManager.saveRatingSetting(this,rating_setting);
            return;
        }

        if (is_success_setting) {
            rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_WAIT_SHOW_DIALOG);
        } else {
            rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_GET_SETTING);
        }
        PapyAppRatingSettingManager.saveRatingSetting(this,rating_setting);
    }

    /**
     * rating送信結果をチェックし、判定してsettingを保存する
     * @param result_items サーバーから返却されたJSON文字列
     */
    private void chkResultSendResult(String result_items, PapyAppRatingSetting rating_setting) {
        // Parses the reply to a rating send. A missing, false or non-boolean show saves the
        // send-rating error. With a star of 3 or more nothing else is read, and the send counts as
        // success.
        Log.d(TAG, "chkResultSendResult");
        //showが無いかfalseの場合はエラーとして終了する
        try {
            JSONObject jsonObj = new JSONObject(result_items);

            if (jsonObj.isNull("show")) {
                rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_SEND_RATING);
                PapyAppRatingSettingManager.saveRatingSetting(this, rating_setting);
                return;
            } else {
                if (!jsonObj.getBoolean("show")) {
                    rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_SEND_RATING);
                    PapyAppRatingSettingManager.saveRatingSetting(this, rating_setting);
                    return;
                }
            }

            //ratingが3以上の場合はここで成功として処理を終わらせる
            boolean is_success_setting = true;

            //ratingが3未満の場合はfeedbackダイアログのデータを保存する
            if (rating_setting.getResultRatingStar() < 3) {
                is_success_setting = false;

                // feedback
                if (!jsonObj.isNull("feedback_id")) {
                    rating_setting.setFeedbackId(jsonObj.getString("feedback_id"));
                    is_success_setting = true;
                }
                //message
                if (!jsonObj.isNull("message")) {
                    rating_setting.setFeedbackMessage(jsonObj.getString("message"));
                } else {
                    is_success_setting = false;
                }
                //place_holder
                if (!jsonObj.isNull("place_holder")) {
                    rating_setting.setFeedbackPlaceHolder(jsonObj.getString("place_holder"));
                } else {
                    rating_setting.setFeedbackPlaceHolder("");
                }
                //title
                if (!jsonObj.isNull("title")) {
                    rating_setting.setFeedbackTitle(jsonObj.getString("title"));
                } else {
                    rating_setting.setFeedbackTitle("");
                }

                //yes_button
                if (!jsonObj.isNull("yes_button")) {
                    rating_setting.setFeedbackYesButton(jsonObj.getString("yes_button"));
                } else {
                    is_success_setting = false;
                }
                //skip_button
                if (!jsonObj.isNull("skip_button")) {
                    rating_setting.setFeedbackSkipButton(jsonObj.getString("skip_button"));
                } else {
                    is_success_setting = false;
                }
                //no_button
                if (!jsonObj.isNull("no_button")) {
                    rating_setting.setFeedbackNoButton(jsonObj.getString("no_button"));
                } else {
                    is_success_setting = false;
                }
            }


            if (is_success_setting) {
                rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_SEND_RATING);
            } else {
                rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_SEND_RATING);
            }
            PapyAppRatingSettingManager.saveRatingSetting(this,rating_setting);

        } catch (JSONException e) {
            e.printStackTrace();
            rating_setting.setRatingStatus(PapyAppRatingSetting.RATING_STATUS_ERROR_SEND_RATING);
            PapyAppRatingSettingManager.saveRatingSetting(this,rating_setting);
            return;
        }
    }

    /**
     * 通信終了をブロードキャストで通知
     */
    private void bloadConnectEnd(int type) {
        // Reads the saved setting back through PapyAppRatingSettingManager instead of using the
        // handler's object. Only TYPE_SEND_RATING produces a broadcast, and it is sent whatever
        // status the reply check saved; the other types return without sending.
        Log.d(TAG, "bloadConnectEnd");
        PapyAppRatingSetting rating_setting = PapyAppRatingSettingManager.readRatingSettingFile(this);
        if (rating_setting == null) {
            return;
        }

        // Receivers match on this action string. The extras carry the dialog choice and an update
        // marker.
        Intent broadcastIntent = new Intent("co.renvelor.papylessapps.rating");
        if (type == TYPE_SEND_RATING) {
            // yes with a star below 3 asks for the feedback dialog, and yes with 3 or more asks
            // for the store dialog. skip, no or any other button gives the thank-you dialog; for
            // example, yes with 4.0 gives dialog_google.
            if (rating_setting.getResultRatingButton().equals(PapyAppRatingSetting.RATING_BUTTON_RESULT_YES)) {
                if (rating_setting.getResultRatingStar() < 3) {
                    //ユーザーの評価が低い場合はフィードバックのダイアログを表示させる
                    broadcastIntent.putExtra("dialog_type", "dialog_feedback");
                } else if (rating_setting.getResultRatingStar() >= 3) {
                    // ユーザーの評価が高い場合はレビュー誘導ダイアログを表示させる
                    broadcastIntent.putExtra("dialog_type", "dialog_google");
                }
            } else {
                //yes以外が選択された場合はお礼のダイアログを表示させる
                broadcastIntent.putExtra("dialog_type", "dialog_thnk");
            }
            broadcastIntent.putExtra("key_rating_setting_update", "rating_setting_update");
            sendBroadcast(broadcastIntent);
        }
    }
}
