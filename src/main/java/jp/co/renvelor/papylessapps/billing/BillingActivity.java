/*
 * Runs one point purchase from start to end. onCreate reads the payment page URL and item id, or
 * the repost request, and binds the in-app billing service. Once the service connects, a
 * chk_session post goes to the payment server. On success, startIab checks billing support and
 * either launches the buy flow or reposts an owned but unconsumed purchase. The purchase is posted
 * as send_data or re_send_data, and in the background it is consumed when the server accepted it,
 * already had it or asks for consumption. Every end path goes through endBilling, whose dialog
 * finishes the activity.
 */
package jp.co.renvelor.papylessapps.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.TextView;

import app.game.rentaapps.R;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.util.labHelper.IabResult;
import jp.co.renvelor.papylessapps.util.labHelper.Purchase;

/**
 * [概要]
 * ポイント購入画面。
 * 1. 決済サーバーでセッションを確認（chk_session）
 * 2. GooglePlayのアプリ内課金で購入
 * 3. 購入情報を決済サーバーへ送信（send_data / 再送は re_send_data）し、付与されたら消費する
 * 購入後、サーバーの確認が取れるまでは papy_purchase_flg を残し、REPOST_REQ で再送する。
 */
public class BillingActivity extends Activity
{
    private static final String TAG = BillingActivity.class.getSimpleName();

    // Intent extra
    public static final String INTENT_KEY_URL = "URL_CODE";
    /**
     * A repost is requested only when this extra equals INTENT_VAL_REPOST exactly; any other value
     * means a normal purchase.
     */
    public static final String INTENT_KEY_REPOST = "REPOST_REQ";
    public static final String INTENT_VAL_REPOST = "REUQEST_REPOST";

    // 決済開始ページ（再送の場合の送信先）
    private static final String PAY_URL = "https://bill.bookshop.example/ecs5/164/sc/pay_st.cgi";
    // 決済開始ページのURLで商品IDを渡すパラメータ名
    private static final String PAY_URL_PARAM_ITEM = "item_id";

    // アプリ内課金 API 3
    private static final int IAB_API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Lets onActivityResult tell the purchase flow's result apart from any other.
     */
    private static final int REQUEST_CODE_PURCHASE = 10001;

    /**
     * Set on connect and cleared on disconnect; the session-check result path checks it for null
     * before calling startIab.
     */
    private IInAppBillingService billing_service = null;
    private boolean flg_bound = false;
    private boolean flg_repost = false;
    /**
     * Target of every POST and of the cookie lookup; it keeps the default when a repost comes
     * without a URL.
     */
    private String pay_url = PAY_URL;
    /**
     * Stays empty when the URL has no item_id query parameter.
     */
    private String item_id = "";
    /**
     * Collects the session check, purchase, consume and send results across the whole flow.
     */
    private PapyBillingResult bill_result = new PapyBillingResult();
    private TextView text_view;

    private ServiceConnection service_conn = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The session check is posted with no purchase, so its body is only the mode.
            billing_service = IInAppBillingService.Stub.asInterface(service);
            // セッション確認
            new AsyncPost(null).execute(PapyPostResult.DO_ASYNC_TYPE_CHK_SESSION);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            billing_service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        text_view = (TextView) findViewById(R.id.BillingView_Text);

        Intent intent = getIntent();
        // URL_CODE は他の画面ではint だが、ここでは決済開始ページのURL（String）
        String url = intent.getStringExtra(INTENT_KEY_URL);
        // Read before the URL check, so that a repost without a URL still goes on to bind the
        // service.
        flg_repost = INTENT_VAL_REPOST.equals(intent.getStringExtra(INTENT_KEY_REPOST));
        if (url != null)
        {
            pay_url = url;
            // For example, a URL whose query has item_id=p100 gives item_id "p100".
            String item = Uri.parse(url).getQueryParameter(PAY_URL_PARAM_ITEM);
            item_id = (item == null) ? "" : item;
        }
        else if (!flg_repost)
        {
            // Returning here skips binding, so flg_bound stays false and onDestroy unbinds
            // nothing.
            endBilling("決済情報がありません。");
            return;
        }

        text_view.setText("決済の確認中です。しばらくお待ちください。");

        Intent service_intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        service_intent.setPackage("com.android.vending");
        // Records whether binding succeeded so that onDestroy only unbinds a connection that
        // exists.
        flg_bound = bindService(service_intent, service_conn, Context.BIND_AUTO_CREATE);
        if (!flg_bound)
        {
            endBilling("この端末ではアプリ内課金を利用できません。");
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (flg_bound)
        {
            unbindService(service_conn);
            flg_bound = false;
        }
    }

    /**
     * [概要] セッション確認後、購入（または未付与の購入の再送）を始めます
     */
    private void startIab()
    {
        try
        {
            // Support is checked before either path, so a repost also needs inapp billing.
            int response = billing_service.isBillingSupported(IAB_API_VERSION, getPackageName(), ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                bill_result.purchase_iab_result = new IabResult(response, "アプリ内課金を利用できません。");
                endBilling(bill_result.purchase_iab_result.getMessage());
                return;
            }
            // A repost needs no buy intent; it sends what the store already holds.
            if (flg_repost)
            {
                repostPurchase();
                return;
            }
            // The session id from chk_session becomes the developer payload, and AsyncPost later
            // sends it back as ss_id.
            Bundle buy = billing_service.getBuyIntent(IAB_API_VERSION, getPackageName(), item_id,
                    ITEM_TYPE_INAPP, bill_result.chk_ss_async_result.ss_id);
            // A missing RESPONSE_CODE counts as an error here.
            response = buy.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
            // Instead of failing, an owned item is reposted so that the server can grant the
            // points and the purchase can be consumed.
            if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
            {
                // 購入済みで未消費の商品がある
                repostPurchase();
                return;
            }
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                bill_result.purchase_iab_result = new IabResult(response, "購入は完了していません。");
                endBilling(bill_result.purchase_iab_result.getMessage());
                return;
            }
            PendingIntent buy_intent = buy.getParcelable("BUY_INTENT");
            // The result comes back through onActivityResult under REQUEST_CODE_PURCHASE.
            startIntentSenderForResult(buy_intent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
        }
        catch (RemoteException | IntentSender.SendIntentException e)
        {
            e.printStackTrace();
            endBilling("アプリ内課金でエラーが発生しました。");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_PURCHASE)
        {
            return;
        }
        // Null data counts as an error, but data without a RESPONSE_CODE extra counts as OK.
        int response = (data == null) ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bill_result.purchase_iab_result = new IabResult(response, "購入は完了していません。");
        // A cancelled flow has a resultCode other than RESULT_OK and ends here, even when the
        // response code is OK.
        if (resultCode != RESULT_OK || response != BILLING_RESPONSE_RESULT_OK)
        {
            endBilling(bill_result.purchase_iab_result.getMessage());
            return;
        }
        sendPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"),
                PapyPostResult.DO_ASYNC_TYPE_SEND_DATA);
    }

    /**
     * [概要] 購入済みで未消費の商品を決済サーバーへ再送します
     */
    private void repostPurchase() throws RemoteException
    {
        // With a null continuation token, this returns the first page of owned inapp items.
        Bundle owned = billing_service.getPurchases(IAB_API_VERSION, getPackageName(), ITEM_TYPE_INAPP, null);
        ArrayList<String> data_list = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> sign_list = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The response code decides first; on failure, the lists read above are not used.
        if (owned.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR) != BILLING_RESPONSE_RESULT_OK)
        {
            endBilling("購入情報を取得できませんでした。");
            return;
        }
        // An empty list means nothing is waiting for points, so the saved flag is removed before
        // ending.
        if (data_list == null || data_list.isEmpty())
        {
            // 未消費の購入が無いので、残っているフラグは不要
            PapyBillingManager.delete_billing_flag(getApplicationContext());
            endBilling("ポイント未付与の決済情報はありませんでした。");
            return;
        }
        // Only the first owned purchase is sent; any others stay owned and can be sent by a later
        // repost.
        sendPurchase(data_list.get(0), sign_list.get(0), PapyPostResult.DO_ASYNC_TYPE_RE_SEND_DATA);
    }

    /**
     * Parses the purchase, saves its SKU and purchase time as the flag before any network call so
     * that a failed post leaves the flag for a later repost, then posts the data asynchronously
     * under the given mode.
     */
    private void sendPurchase(String purchase_data, String signature, String type)
    {
        try
        {
            // Null purchase data or a missing signature surfaces as one of the caught exceptions
            // and ends the flow.
            bill_result.purchase = new Purchase(ITEM_TYPE_INAPP, purchase_data, signature);
        }
        catch (JSONException | NullPointerException e)
        {
            e.printStackTrace();
            endBilling("購入情報を読み取れませんでした。");
            return;
        }
        // サーバーの確認が取れるまでフラグを残す
        PapyBillingManager.write_billing_flag(getApplicationContext(), bill_result.purchase.getSku(),
                String.valueOf(bill_result.purchase.getPurchaseTime()));
        text_view.setText("決済情報を送信しています。しばらくお待ちください。");
        // A new task is made for each post, since an AsyncTask runs only once.
        new AsyncPost(bill_result.purchase).execute(type);
    }

    /**
     * [概要] 決済サーバーとの通信（送信後、付与済みなら購入を消費）
     */
    private class AsyncPost extends AsyncTask<String, Void, PapyPostResult>
    {
        /**
         * Null for the session check; otherwise, it is the purchase to send and perhaps consume.
         */
        private final Purchase purchase;

        AsyncPost(Purchase _purchase)
        {
            purchase = _purchase;
        }

        @Override
        protected PapyPostResult doInBackground(String... params)
        {
            PapyPostResult res = new PapyPostResult();
            res.type = params[0];
            // With a purchase, the body becomes mode=<type>&ss_id=…&purchase_data=…&signature=…,
            // with each value URL-encoded as UTF-8.
            String body = "mode=" + res.type;
            try
            {
                if (purchase != null)
                {
                    body += "&ss_id=" + URLEncoder.encode(purchase.getDeveloperPayload(), "UTF-8")
                            + "&purchase_data=" + URLEncoder.encode(purchase.getOriginalJson(), "UTF-8")
                            + "&signature=" + URLEncoder.encode(purchase.getSignature(), "UTF-8");
                }
                postToServer(res, body);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Nothing is consumed after a failed post; postToServer sets flg_connect only
                // after reading the whole reply.
                return res;
            }
            // Consumption runs here, off the main thread, and only for the three server outcomes
            // that mean the points are or should be granted.
            if (purchase != null && (res.chk_result() || res.chk_already_exists() || res.chk_force_cosume()))
            {
                try
                {
                    int response = billing_service.consumePurchase(IAB_API_VERSION, getPackageName(), purchase.getToken());
                    bill_result.consume_iab_result = new IabResult(response, "consume");
                    if (response == BILLING_RESPONSE_RESULT_OK)
                    {
                        // The flag is removed only after a successful consume; otherwise it stays
                        // so that a repost can retry.
                        PapyBillingManager.delete_billing_flag(getApplicationContext());
                    }
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(PapyPostResult res)
        {
            // No dialog is shown once the activity is finishing.
            if (isFinishing())
            {
                return;
            }
            if (res.type.equals(PapyPostResult.DO_ASYNC_TYPE_CHK_SESSION))
            {
                bill_result.chk_ss_async_result = res;
                // The session must succeed and the service must still be connected; otherwise, the
                // flow ends with the error message.
                if (res.chk_result() && billing_service != null)
                {
                    startIab();
                }
                else
                {
                    endBilling(getErrorMessage(res));
                }
                return;
            }
            // Every type other than the session check is a purchase send, whether first or
            // repeated.
            bill_result.send_data_async_result = res;
            if (res.chk_result())
            {
                endBilling("ポイントを付与しました。");
            }
            else if (res.chk_already_exists())
            {
                endBilling("この決済のポイントは付与済みです。");
            }
            else
            {
                // Failure to confirm is reported, but the flag stays, so the purchase can be sent
                // again later.
                endBilling(getErrorMessage(res) + "\nポイントが付与されていない場合は、時間をおいて再度確認してください。");
            }
        }
    }

    /**
     * [概要] 決済サーバーへPOSTし、応答（key=value の行）を結果に入れます
     */
    private void postToServer(PapyPostResult res, String body) throws IOException
    {
        // Each post opens its own connection to pay_url.
        HttpURLConnection con = (HttpURLConnection) new URL(pay_url).openConnection();
        try
        {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);
            con.setRequestProperty("User-Agent", PapylessCommClass.getAppBrowserUA(getApplicationContext()));
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Cookies that WebView holds for pay_url are attached so the server sees the same
            // session as its web pages.
            String cookie = CookieManager.getInstance().getCookie(pay_url);
            if (cookie != null)
            {
                con.setRequestProperty("Cookie", cookie);
            }
            OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
            out.write(body);
            out.close();

            // HttpURLConnection.getInputStream throws for error statuses, so those replies leave
            // by IOException after the status is stored.
            res.async_status_code = String.valueOf(con.getResponseCode());
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null)
            {
                // Splits on the first "=" only, so "msg=a=b" gives key msg and value "a=b"; lines
                // without "=" and unknown keys are skipped, and a repeated key keeps its last
                // value.
                String[] items = line.trim().split("=", 2);
                if (items.length < 2)
                {
                    continue;
                }
                if (items[0].equals("result")) { res.result = items[1]; }
                else if (items[0].equals("status")) { res.status = items[1]; }
                else if (items[0].equals("code")) { res.code = items[1]; }
                else if (items[0].equals("msg")) { res.msg = items[1]; }
                else if (items[0].equals("ss_id")) { res.ss_id = items[1]; }
                else if (items[0].equals("flg_consume")) { res.flg_consume = items[1]; }
            }
            br.close();
            // Set only after the whole reply has been read without error.
            res.flg_connect = true;
        }
        finally
        {
            // Runs on success and on IOException, and the exception still propagates.
            con.disconnect();
        }
    }

    private String getErrorMessage(PapyPostResult res)
    {
        // The order is: no connection, then the server's own msg, then a generic text with the
        // detail from get_msg_test.
        if (!res.flg_connect)
        {
            return "決済サーバーに接続できませんでした。通信状態をご確認ください。";
        }
        if (res.msg.length() > 0)
        {
            return res.msg;
        }
        return "決済処理でエラーが発生しました。(" + res.get_msg_test() + ")";
    }

    /**
     * [概要] 結果を表示し、OKで画面を閉じます
     */
    private void endBilling(String message)
    {
        Log.d(TAG, "endBilling:" + message);
        text_view.setText(message);
        // The dialog cannot be cancelled, so OK is the only way to leave, and it finishes the
        // activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.pg_dialog_confirm));
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                finish();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
