/*
 * Hosts the store's web pages in one WebView inside a drawer layout, with a top bar (back,
 * forward, reload), a bottom tab bar and a left drawer menu. onCreate picks the start address from
 * the URL_CODE extra, and onResume looks up the views, wires the listeners, rebuilds the drawer,
 * applies cookies passed in the intent, and creates and loads the WebView on its first run. The
 * WebViewClient routes each navigation: payment, download, login, mail, device-scheme and external
 * links go to other activities, intents or dialogs, while store pages stay in the view, select a
 * bottom tab and may trigger the rating dialog. The static flg_read flag, set by chk_flg_read for
 * reader hosts, is shared with the static PapyWebView and menu helpers so the bars stay hidden
 * while reading. A broadcast receiver, registered in onResume and unregistered in onPause, opens
 * the rating follow-up screens and reloads the rating setting.
 */
package jp.co.renvelor.papylessapps.webviewer;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.game.rentaapps.R;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.renvelor.papylessapps.MainSplashActivity;
import jp.co.renvelor.papylessapps.billing.BillingActivity;
import jp.co.renvelor.papylessapps.billing.PapyBillingManager;
import jp.co.renvelor.papylessapps.bookshelf.BookListActivity;
import jp.co.renvelor.papylessapps.bookshelf.BookshelfActivity;
import jp.co.renvelor.papylessapps.common.PapyAppDataManager;
import jp.co.renvelor.papylessapps.common.PapyAppLogManager;
import jp.co.renvelor.papylessapps.common.PapyFirebaseCommDef;
import jp.co.renvelor.papylessapps.common.PapyLog;
import jp.co.renvelor.papylessapps.common.PapyUserData;
import jp.co.renvelor.papylessapps.common.PapyUserDataManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.download.DLStartActivity;
import jp.co.renvelor.papylessapps.data.track.TrackLogManager;
import jp.co.renvelor.papylessapps.help.HelpActivity;
import jp.co.renvelor.papylessapps.help.LocalHtmlDialog;
import jp.co.renvelor.papylessapps.notify.PapyNotifyData;
import jp.co.renvelor.papylessapps.notify.PapyNotifyDataManager;
import jp.co.renvelor.papylessapps.notify.PapySendPushDataIntentService;
import jp.co.renvelor.papylessapps.rating.AppRatingFeedbackDialogActivity;
import jp.co.renvelor.papylessapps.rating.AppRatingGooglePlayDialogActivity;
import jp.co.renvelor.papylessapps.rating.PapyAppRatingSetting;
import jp.co.renvelor.papylessapps.rating.PapyAppRatingSettingManager;
import jp.co.renvelor.papylessapps.rating.RatingDialog;
import jp.co.renvelor.papylessapps.setting.SettingActivity;
import jp.co.renvelor.papylessapps.setting.SettingLoginActivity;

/**
 * Tab buttons and drawer entries start new instances of this same activity with a different
 * URL_CODE extra instead of loading a new address into the current view, so each tab switch adds
 * an activity to the task and back navigation returns to the previous tab's instance.
 */
public class WebViewerPapyless extends FragmentActivity {

    static private final String TAG = WebViewerPapyless.class.getSimpleName();

    /**
     * Intent extra keys read in onCreate: SET_URL carries the address used when URL_CODE is 5
     * (SET), SET_COOKIE carries newline-separated cookie strings that onResume applies, and
     * URL_CODE normally carries an int page code, although the payment branch of the client reuses
     * the same key to pass a full URL string to BillingActivity.
     */
    public static final String WEB_VIEW_URL_SET_NAME = "SET_URL";
    public static final String WEB_VIEW_SET_COOKIE_NAME = "SET_COOKIE";
    public static final String WEB_VIEW_URL_CODE_NAME = "URL_CODE";

    // set while a reader server page is shown
    private static boolean flg_read = false;

    // URL_CODE
    public static final int WEB_VIEW_URL_CODE_TOP = 1;
    /**
     * onCreate maps codes 2 to 10 to their pages; TOP (1), a missing extra and any unknown value
     * all fall to the final else branch, which opens the top page and writes the shop-tab track
     * log.
     */
    public static final int WEB_VIEW_URL_CODE_LIBRARY = 2;
    public static final int WEB_VIEW_URL_CODE_HELP = 3;
    public static final int WEB_VIEW_URL_CODE_MAIL = 4;
    public static final int WEB_VIEW_URL_CODE_SET = 5;
    public static final int WEB_VIEW_URL_CODE_FREE = 6;
    public static final int WEB_VIEW_URL_CODE_HELP_TOP = 7;
    public static final int WEB_VIEW_URL_CODE_Q_AND_A = 8;
    public static final int WEB_VIEW_URL_CODE_HELP_POINT = 9;
    public static final int WEB_VIEW_URL_CODE_TATECOMI = 10;


    /**
     * When INTENT_FROM equals from_notify exactly, onCreate logs the notification-open event to
     * Firebase Analytics with an empty bundle before choosing the start page.
     */
    public static final String WEB_VIEW_INTENT_FROM = "INTENT_FROM";
    public static final String WEB_VIEW_INTENT_FROM_VAL_NOTIFY = "from_notify";

    /**
     * onCreate sets flg_st_tuto when FLG_TUTO equals TUTO_ST ignoring case, for example "tuto_st"
     * also matches; onResume clears the flag again on its next run.
     */
    public static final String FLG_ST_TUTORIAL_NAME = "FLG_TUTO";
    public static final String TUTORIAL_ST = "TUTO_ST";

    private Button back_button;
    private Button forward_button;
    private Button reload_button;
    /**
     * These three layouts are static so the static bottomMenueVisible and the static
     * PapyWebView.onTouchEvent can reach them; getViews reassigns them on each resume, so they
     * point at the views of whichever instance resumed last.
     */
    private static LinearLayout layout_top;
    private static LinearLayout bottom_layout;
    private static LinearLayout bottom_pull_layout;

    /**
     * Bottom tab buttons; onPageStarted disables and makes unclickable the one that matches the
     * current page, so the active tab cannot be pressed again, and re-enables the other three.
     */
    private ImageButton shop_button;
    private ImageButton tatecomi_button;
    private ImageButton cloud_button;
    private ImageButton free_button;

    /**
     * Shown in place of the bottom bar when it is collapsed; tapping it runs
     * bottomMenueVisible(true), which brings the full bar back and hides this handle.
     */
    private ImageButton pull_button;

    /**
     * Its visibility doubles as the loading state: the reload button reloads when the bar is GONE
     * or INVISIBLE and stops loading when it is visible, and webMenuwOn shows it during loads
     * while onPageFinished hides it.
     */
    private ProgressBar reload_progress_bar;

    /**
     * Set by onReceivedError for negative error codes; onPageFinished then shows the not-found
     * view, and onPageStarted clears it for any URL that failure_url does not end with. The reload
     * button clears it directly.
     */
    private boolean mIsFailure = false;

    /**
     * URL of the last page whose load failed with a negative code; compared with endsWith in
     * onPageStarted and emptied by the reload button so a manual retry restores the main view.
     */
    private String failure_url = "";

    private boolean flg_st_tuto = false;

    //left menue
    private ArrayList<LeftMenueData> left_menue_items = new ArrayList<LeftMenueData>();

    /**
     * Drawer layout and its list; webMenuwOn locks the drawer closed while reading and unlocks it
     * otherwise, and the back key closes it before any history step.
     */
    private DrawerLayout mDrawer;
    private LeftMenueAdaptor left_adaptor;
    private ListView mDrawerList;

    /**
     * Newline-separated cookie strings from the SET_COOKIE extra; onResume applies them once and
     * then empties the field so later resumes do not apply them again.
     */
    private String cookie_str;

    /**
     * Start address; onCreate overwrites this default with the server top page built from
     * resources before the URL_CODE switch picks the final value.
     */
    private String show_url = "https://main.bookshop.example";
    /**
     * Page code read from the intent in onCreate, defaulting to TOP when the extra is absent.
     */
    private int set_url_code = WEB_VIEW_URL_CODE_TOP;


    //WebView
    private PapyWebView webView;
    /**
     * Second view loaded once with a fixed not-found page and shown in place of the main view
     * after a connection failure; it is created in onResume before the main view so the client
     * callbacks can toggle it.
     */
    private WebView webView_not_found;
    /**
     * Cleared at the start of each overridden navigation and set when a link is handed elsewhere
     * or stopped; while it is true, a reader URL does not hide the menus, so the bars stay usable
     * after a hand-off.
     */
    private boolean flg_stop_webview_loading = false;

    /**
     * Starts at -1 and is set by onPageStarted to the tab of the current page; onResume re-saves
     * it only when it is positive, so an instance that never showed a tabbed page leaves the saved
     * value alone.
     */
    private int last_tab = -1;

    /**
     * Push-notification data (token, USC, pending-send flag) loaded in onCreate and reloaded
     * before account pages and after a USC change, so the headers and checks use the stored
     * values.
     */
    private PapyNotifyData notify_data = new PapyNotifyData();

    /**
     * Guards the USC1 cookie check so onPageFinished runs it at most once per instance; onCreate
     * sets it true when a USC is already saved, which skips the check entirely for that instance.
     */
    private boolean flg_checked_usc = false;
    /**
     * Rating setting whose timing decides which page opens the rating dialog; loaded in onCreate,
     * reloaded in onResume when null, and replaced when the rating broadcast asks for an update.
     */
    private PapyAppRatingSetting rating_setting = null;


    /**
     * Limits the rating dialog to one showing per activity instance; reset only in onCreate.
     */
    private boolean showed_rating_dialog = false;
    /**
     * Kind of reader page opened last ("smpl", "free" or "read"), so the item_navi rating timings
     * can fire on the item page that follows; cleared in onCreate and onResume so a reader visit
     * does not carry across a resume.
     */
    private String before_read_cgi_name = "";

    /**
     * One client instance serves the main view, so its three fields below persist across
     * navigations within this activity.
     */
    private WebViewClient myWebViewClient = new WebViewClient() {
        private String mFailingUrl;
        // Product id taken from a view_auth URL, or emptied when the URL does not have the
        // expected shape; it keeps its previous value for URLs that are not view_auth pages.
        private String auth_prd_id = "";
        // Non-empty only between the first account.cgi request, which is reloaded with
        // notification headers, and that reload; when the reload arrives here with the field set
        // it passes through and the field is cleared, which prevents an endless reload loop.
        private String last_account_url = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading_url=" + url);
            // Cleared for each new navigation so an earlier hand-off does not keep the menus
            // visible on a later reader page.
            flg_stop_webview_loading = false;

            // Payment start pages open BillingActivity, which receives the full URL under the
            // URL_CODE key; the page is not loaded here.
            if (url.startsWith("https://bill.bookshop.example/ecs5/164/sc/pay_st.cgi")) {
                Intent billing_intent = new Intent(getApplicationContext(), BillingActivity.class);
                billing_intent.putExtra(WEB_VIEW_URL_CODE_NAME, url);
                startActivity(billing_intent);
                return true;
            }
            // Page-driven request to check for payments whose points were not granted; shows the
            // manual repost dialog instead of loading anything.
            if (url.startsWith("renta://chk_pay")) {
                show_billing_repost_dialog(REPOST_TYPE_MANUAL);
                return true;
            }

            // url without query
            String server_url;
            int query_pos = url.indexOf("?");
            if (query_pos == -1) {
                server_url = url;
            } else {
                server_url = url.substring(0, query_pos);
            }

            // chk_flg_read clears flg_read and sets it again for reader or download hosts; that
            // flag then decides whether the bars are hidden (reader, nothing stopped) or shown.
            flg_read = false;
            if (chk_flg_read(url, auth_prd_id, true)) {
                return true;
            }
            if (flg_read && !flg_stop_webview_loading) {
                webMenuwOn(false);
            } else {
                webMenuwOn(true);
            }

            String back_url = "";
            if ((server_url.indexOf(".comicvault.example") != -1 && url.indexOf("view_auth") != -1) ||
                    (server_url.indexOf(".bookshop.example") != -1 && url.indexOf("view_auth") != -1)) {
                String[] url_parts = url.split("/");
                if (url_parts.length > 7 && url_parts[4].equals("view_auth")) {
                    auth_prd_id = url_parts[6];
                } else {
                    auth_prd_id = "";
                }
            }

            // Three custom app schemes are opened with ACTION_VIEW from the WebView's context; the
            // URL is passed unchanged to the target app.
            if (url.startsWith("control-auoneidsetting://") ||
                    url.startsWith("ast-servicestart://") ||
                    url.startsWith("auonemkt://")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                view.getContext().startActivity(intent);
                return true;
            }

            // Payment-app links are not followed; a dialog with only the back button appears,
            // because an empty url_for_dialog leaves out the browser button. This check must
            // precede the general intent: test, which would also match the first prefix.
            if (url.startsWith("intent://https//www.webmoney.ne.jp/") || url.startsWith("webmoneyapp://")) {
                Log.d(TAG, "webmoney");
                startBrowserCheckDialog(getString(R.string.pg_webview_webmoney), "");
                webMenuwOn(true);
                return true;
            }

            // Any other intent: link shows the generic caution dialog and restores the bars
            // instead of launching the intent.
            if (url.startsWith("intent:")) {
                Log.d(TAG, "intent://");
                startBrowserCheckDialog(getString(R.string.pg_webview_intent), "");
                webMenuwOn(true);
                return true;
            }

            // market: links show their own caution dialog and are not opened.
            if (url.startsWith("market:")) {
                Log.d(TAG, "market");
                startBrowserCheckDialog(getString(R.string.pg_webview_market), "");
                webMenuwOn(true);
                return true;
            }

            // mailto: links open a mail composer with ACTION_SENDTO, then the current page is
            // reloaded and the bars restored.
            Intent mail_intent = null;
            if (url.startsWith("mailto:")) {
                Uri uri = Uri.parse(url);
                mail_intent = new Intent(Intent.ACTION_SENDTO, uri);
            }
            if (mail_intent != null) {
                startActivity(mail_intent);
                webView.reload();
                webMenuwOn(true);
                return true;
            }

            // Phone, map, content and sdcard file links are not opened; a service caution dialog
            // is shown instead.
            if (url.startsWith("tel:") || url.startsWith("geo:") ||
                    url.startsWith("content:") || url.startsWith("file:///sdcard")) {
                Log.d(TAG, "other:");
                startBrowserCheckDialog(getString(R.string.pg_webview_service), "");
                webMenuwOn(true);
                return true;
            }

            // Opens this app's system details screen, where notification permission can be
            // changed; NEW_TASK is added and the page does not load.
            if (url.startsWith("rentaapp://jump_app_notification_setting")) {
                Intent setting_intent = new Intent();
                setting_intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                setting_intent.addCategory(Intent.CATEGORY_DEFAULT);
                setting_intent.setData(Uri.parse("package:" + getPackageName()));
                setting_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(setting_intent);
                return true;
            }

            Log.d(TAG, "check_server=" + server_url);
            // Listed external hosts, plus two fixed top-page addresses on the store domain, open
            // in the default browser. Host tests use server_url so a host name inside the query
            // does not match, while the two fixed addresses are compared against the full URL
            // because their query is part of the match.
            if (server_url.indexOf("play.google.com") != -1 ||
                    server_url.indexOf("plus.google.com") != -1 ||
                    server_url.indexOf("m.google.com/app/plus/") != -1 ||
                    server_url.indexOf("m.youtube.com") != -1 ||
                    server_url.indexOf(".mixi.jp") != -1 ||
                    server_url.indexOf(".facebook.com") != -1 ||
                    server_url.indexOf("twitter.com") != -1 ||
                    server_url.indexOf("upppi.com") != -1 ||
                    server_url.indexOf("bookstore.yahoo.co.jp") != -1 ||
                    server_url.indexOf("line.me") != -1 ||
                    server_url.indexOf("www.tumblr.com") != -1 ||
                    server_url.indexOf("audio.bookshop.example") != -1 ||
                    url.startsWith("http://www.bookshop.example/cnt/?ic=a-p1000c2cf1&pg=/act/top/") ||
                    url.startsWith("https://www.bookshop.example/cnt/?ic=a-p1000c2cf1&pg=/act/top/")) {
                // external service: open in the browser
                Log.d(TAG, "server is external:" + server_url);
                // Loading is stopped and flg_stop_webview_loading set so the bars remain visible
                // for this view after the browser takes over.
                webView.stopLoading();
                flg_stop_webview_loading = true;
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                webMenuwOn(true);
                return true;
            }

            // URLs containing "dre" anywhere together with a view_pack path on either store domain
            // hand the URL to DLStartActivity; mFailingUrl is cleared, the load stopped and the
            // bars hidden as in reader mode.
            if ((url.indexOf("dre") != -1 && url.indexOf("comicvault.example/sc/view_pack") != -1) ||
                    (url.indexOf("dre") != -1 && url.indexOf("bookshop.example/sc/view_pack") != -1)) {
                Intent dl_intent = new Intent(WebViewerPapyless.this, DLStartActivity.class);
                dl_intent.setData(Uri.parse(url));
                startActivity(dl_intent);
                Log.d(TAG, "download url0:" + url);
                mFailingUrl = null;
                webView.stopLoading();
                flg_read = true;
                webMenuwOn(false);
                return true;
            }

            // Download hosts with br_id=1 as a later parameter, or any URL whose query begins with
            // br_id=1, are also handed to DLStartActivity and put the bars into reader mode.
            if (((url.indexOf("dcs.comicvault.example") != -1 || url.indexOf("dcs.bookshop.example") != -1)
                    && url.indexOf("&br_id=1") != -1) || url.indexOf("?br_id=1") != -1) {
                Intent dl_intent = new Intent(WebViewerPapyless.this, DLStartActivity.class);
                dl_intent.setData(Uri.parse(url));
                startActivity(dl_intent);
                Log.d(TAG, "download url02:" + url);
                webView.stopLoading();
                flg_read = true;
                webMenuwOn(false);
                return true;
            }

            if (url.startsWith("renta://") &&
                    (url.indexOf("dcs.comicvault.example") != -1 || url.indexOf("dcs.bookshop.example") != -1) &&
                    url.equals(mFailingUrl)) {
                Intent dl_intent = new Intent(WebViewerPapyless.this, DLStartActivity.class);
                dl_intent.setData(Uri.parse(url));
                startActivity(dl_intent);
                Log.d(TAG, "download url03:" + url);
                webView.stopLoading();
                flg_stop_webview_loading = true;
                return true;
            }

            // Login pages without mode=off open SettingLoginActivity. With a tgt= parameter the
            // decoded target becomes back_url if it stays on the store domain and no cookie is
            // passed; without one the cookies stored for the URL are passed when longer than one
            // character.
            if (url.indexOf(".bookshop.example") != -1 && url.indexOf("login.cgi") != -1) {
                Log.d(TAG, "start_login=" + url);
                if (url.indexOf("mode=off") == -1) {
                    String login_cookie;
                    if (url.indexOf("tgt=") != -1) {
                        Log.d(TAG, "back_url is exist");
                        int param_pos = url.indexOf("?");
                        if (param_pos >= 0) {
                            // The split starts at "?", so the first element keeps it; for example
                            // "?a=1&tgt=x" gives ["?a=1", "tgt=x"]. indexOf rather than startsWith
                            // lets the first element match too, and the loop stops at the first
                            // hit.
                            String[] params = url.substring(param_pos).split("&");
                            for (int i = 0; i < params.length; i++) {
                                String param = params[i];
                                if (param.indexOf("tgt=") != -1) {
                                    // Limit -1 keeps a trailing empty value, so "tgt=" gives an
                                    // empty back_url instead of an index error; a value with its
                                    // own "=" is cut at the first one, e.g. "tgt=a=b" gives "a".
                                    back_url = param.split("=", -1)[1];
                                    try {
                                        back_url = URLDecoder.decode(back_url, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                    // A return target outside the store domain, or an empty one,
                                    // is dropped so the login screen gets no back_url.
                                    if (back_url.indexOf(".bookshop.example") == -1) {
                                        back_url = "";
                                    }
                                    Log.d(TAG, "back_url is " + back_url);
                                    break;
                                }
                            }
                        }
                        login_cookie = "";
                    } else {
                        // getCookie can return null when no cookies exist; the length check below
                        // handles that case.
                        login_cookie = CookieManager.getInstance().getCookie(url);
                    }

                    Intent login_intent = new Intent(getApplicationContext(), SettingLoginActivity.class);
                    if (back_url.length() > 0) {
                        login_intent.putExtra("back_url", back_url);
                    }
                    if (login_cookie != null && login_cookie.length() > 1) {
                        login_intent.putExtra("login_cookie", login_cookie);
                    }
                    startActivity(login_intent);
                    webView.stopLoading();
                    flg_stop_webview_loading = true;
                    return true;
                }
            }

            // Page request to resend the notification settings; the dialog receives the account
            // URL that preceded it, and the field is cleared so the next account page gets the
            // header reload again.
            if (url.startsWith("rentaapp://recover_dev_tkn")) {
                show_notify_token_repost_dialog(url, last_account_url);
                last_account_url = "";
                return true;
            }

            // The first account.cgi request records the URL and reloads it with notification
            // headers. When a push-data send is pending and a token longer than one character
            // exists, the send service starts and the UI thread sleeps one second before the
            // reload. The reload re-enters here with last_account_url set, clears it and falls
            // through to a normal load.
            if (url.indexOf(".bookshop.example") != -1 && url.indexOf("account.cgi") != -1) {
                // reload the account page once with the notify headers
                if (last_account_url.length() < 1) {
                    last_account_url = url;
                    notify_data = PapyNotifyDataManager.getNotifyData(getApplicationContext());
                    if (notify_data.getFlgNotSend() && notify_data.getDevToken().length() > 1) {
                        Intent intent = new Intent(getApplicationContext(), PapySendPushDataIntentService.class);
                        startService(intent);
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {}
                    }
                    Map extra_hed_add = getNtoifyExtraHeaders(notify_data);
                    webView.loadUrl(url, extra_hed_add);
                    return true;
                }
                last_account_url = "";
            }
            // No rule matched, so the WebView loads the URL itself.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(TAG, "onPageStarted:start_url=" + url);

            if (!failure_url.endsWith(url)) {
                mIsFailure = false;
                webView.setVisibility(View.VISIBLE);
                webView_not_found.setVisibility(View.GONE);
            }

            if (webView.canGoBack()) {
                back_button.setEnabled(true);
            } else {
                back_button.setEnabled(false);
            }
            if (webView.canGoForward()) {
                forward_button.setEnabled(true);
            } else {
                forward_button.setEnabled(false);
            }

            // Reader and download host pages leave the tab selection and saved last tab unchanged.
            boolean is_read_server =
                    (url.startsWith("http://dre") && url.indexOf("comicvault.example") != -1) ||
                    (url.startsWith("http://dre") && url.indexOf("bookshop.example") != -1) ||
                    (url.indexOf("emr") != -1 && url.indexOf(".bookshop.example") != -1 && url.indexOf("read.cgi") != -1) ||
                    (url.startsWith("http://dcs") && url.indexOf(".comicvault.example") != -1) ||
                    (url.startsWith("http://dcs") && url.indexOf(".bookshop.example") != -1) ||
                    (url.startsWith("https://dre") && url.indexOf("comicvault.example") != -1) ||
                    (url.startsWith("https://dre") && url.indexOf("bookshop.example") != -1) ||
                    (url.startsWith("https://dcs") && url.indexOf(".comicvault.example") != -1) ||
                    (url.startsWith("https://dcs") && url.indexOf(".bookshop.example") != -1);

            // select the bottom tab for the page
            if (!is_read_server) {
                // The first matching rule wins: rental and pack pages select the cloud tab, the
                // free path resource the free tab, the tatecomi path resource the tatecomi tab,
                // and any other page the shop tab. The chosen button is disabled, the others
                // enabled, and the tab id saved as the last tab.
                if (url.indexOf("bookshop.example/renta/sc/frm/rent") != -1 ||
                        url.indexOf("comicvault.example/sc/view_pack") != -1 ||
                        url.indexOf("bookshop.example/sc/view_pack") != -1) {
                    //cloud
                    shop_button.setEnabled(true);
                    shop_button.setClickable(true);
                    free_button.setEnabled(true);
                    free_button.setClickable(true);
                    tatecomi_button.setEnabled(true);
                    tatecomi_button.setClickable(true);
                    cloud_button.setEnabled(false);
                    cloud_button.setClickable(false);
                    last_tab = PapylessCommClass.TAB_ID_RENT;
                    PapyDataManager.saveLastTabID(getApplicationContext(), last_tab);
                } else if (url.indexOf("bookshop.example" + getString(R.string.path_48rental)) != -1) {
                    //free
                    shop_button.setEnabled(true);
                    shop_button.setClickable(true);
                    free_button.setEnabled(false);
                    free_button.setClickable(false);
                    tatecomi_button.setEnabled(true);
                    tatecomi_button.setClickable(true);
                    cloud_button.setEnabled(true);
                    cloud_button.setClickable(true);
                    last_tab = PapylessCommClass.TAB_ID_FREE;
                    PapyDataManager.saveLastTabID(getApplicationContext(), last_tab);
                } else if (url.indexOf("bookshop.example" + getString(R.string.path_tatecomi)) != -1) {
                    //tatecomi
                    shop_button.setEnabled(true);
                    shop_button.setClickable(true);
                    free_button.setEnabled(true);
                    free_button.setClickable(true);
                    tatecomi_button.setEnabled(false);
                    tatecomi_button.setClickable(false);
                    cloud_button.setEnabled(true);
                    cloud_button.setClickable(true);
                    last_tab = PapylessCommClass.TAB_ID_TATECOMI;
                    PapyDataManager.saveLastTabID(getApplicationContext(), last_tab);
                } else {
                    //shop
                    shop_button.setEnabled(false);
                    shop_button.setClickable(false);
                    free_button.setEnabled(true);
                    free_button.setClickable(true);
                    tatecomi_button.setEnabled(true);
                    tatecomi_button.setClickable(true);
                    cloud_button.setEnabled(true);
                    cloud_button.setClickable(true);
                    last_tab = PapylessCommClass.TAB_ID_SHOP;
                    PapyDataManager.saveLastTabID(getApplicationContext(), last_tab);
                }
            }

            // Recomputes reader mode for the actual page, which also covers redirects and history
            // steps that did not pass through shouldOverrideUrlLoading.
            flg_read = false;
            chk_flg_read(url, auth_prd_id, false);
            if (flg_read && !flg_stop_webview_loading) {
                webMenuwOn(false);
            } else {
                webMenuwOn(true);
            }

            // Usage counters: a read.cgi page counts only with &mode=rent, and read_free.cgi and
            // smpl.cgi each add to their own counter.
            if (url.indexOf("bookshop.example/renta/sc/read.cgi") != -1) {
                if (url.indexOf("&mode=rent") != -1) {
                    PapyAppLogManager.addCountPapyLog(getApplicationContext(), "count_read_item");
                }
            } else if (url.indexOf("bookshop.example/renta/sc/read_free.cgi") != -1) {
                PapyAppLogManager.addCountPapyLog(getApplicationContext(), "count_read_free_item");
            } else if (url.indexOf("bookshop.example/renta/sc/smpl.cgi") != -1) {
                PapyAppLogManager.addCountPapyLog(getApplicationContext(), "count_read_smpl_item");
            }

            // A review page with /commit/ in its path on either host counts as one written review.
            if ((url.startsWith("http://main.bookshop.example/renta/sc/frm/review/") ||
                    url.startsWith("https://main.bookshop.example/renta/sc/frm/review/") ||
                    url.startsWith("http://checkr.bookshop.example/renta/sc/frm/review/") ||
                    url.startsWith("https://checkr.bookshop.example/renta/sc/frm/review/")) &&
                    url.indexOf("/commit/") != -1) {
                PapyAppLogManager.addCountPapyLog(getApplicationContext(), "count_review_item");
            }

            // Leaving the account page clears the marker so the next visit to an account page is
            // again reloaded with headers.
            if (url.indexOf(".bookshop.example") == -1 || url.indexOf("account.cgi") == -1) {
                last_account_url = "";
            }

            // The rating dialog is considered only when the setting exists and allows showing;
            // showRatingDialog then limits it to one per instance.
            if (rating_setting != null && rating_setting.isShowRatingDialog()) {
                if (isShowRatingDialogURL(rating_setting, url)) {
                    showRatingDialog(rating_setting);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The main view was already hidden in onReceivedError; this shows the not-found view
            // again in case a later page start hid it.
            if (mIsFailure) {
                webView_not_found.setVisibility(View.VISIBLE);
            }

            if (webView.canGoBack()) {
                back_button.setEnabled(true);
            } else {
                back_button.setEnabled(false);
            }
            if (webView.canGoForward()) {
                forward_button.setEnabled(true);
            } else {
                forward_button.setEnabled(false);
            }

            // Hides the spinner and restores the refresh icon, which the reload button reads as
            // "not loading".
            reload_progress_bar.setVisibility(View.GONE);
            reload_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.papy_ic_menu_refresh));

            if (url.startsWith("renta://")) {
                Log.d(TAG, "finish_url:" + url);
            }

            // check the USC1 cookie once
            if (!flg_checked_usc) {
                // The flag is set before reading cookies, so the check is not repeated even when
                // the first finished page carries no USC1 cookie.
                flg_checked_usc = true;
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) {
                    String[] cookie_rows = cookies.split(";");
                    for (int i = 0; i < cookie_rows.length; i++) {
                        String cookie = cookie_rows[i].trim();
                        if (cookie.startsWith("USC1=")) {
                            // Limit 2 keeps any "=" inside the value; for example "USC1=ab=cd"
                            // gives "ab=cd".
                            String usc = cookie.split("=", 2)[1];
                            // With a pending send, a new login or a value that differs from the
                            // stored USC is saved, the notify data reloaded and the push-data
                            // service started; a match sends nothing.
                            if (notify_data.getFlgNotSend()) {
                                int usc_result = PapyNotifyDataManager.checkUsc(notify_data.getUsc(), usc);
                                if (usc_result == PapyNotifyDataManager.USC_CHK_RESULT_NEWLOGIN ||
                                        usc_result == PapyNotifyDataManager.USC_CHK_RESULT_IS_NOTMATCH) {
                                    PapyNotifyDataManager.saveUscData(getApplicationContext(), usc);
                                    notify_data = PapyNotifyDataManager.getNotifyData(getApplicationContext());
                                    Log.d(TAG, "SendPush:service_start");
                                    Intent intent = new Intent(getApplicationContext(), PapySendPushDataIntentService.class);
                                    startService(intent);
                                } else if (usc_result == PapyNotifyDataManager.USC_CHK_RESULT_IS_MATCH) {
                                    // nothing to send
                                }
                            }

                            // Characters from index 24 on are taken as the user id, so a
                            // 30-character value gives a 6-character id and a value of 24 or fewer
                            // characters is skipped. When the stored id is "0", the saved rating
                            // setting file is deleted and the last-ask log reset before the new id
                            // is stored.
                            if (usc.length() > 24) {
                                String user_id = usc.substring(24);
                                PapyUserData user_data = PapyUserDataManager.getUserData(getApplicationContext());
                                if (user_data.getLatestUserID().equals("0")) {
                                    File rating_file = getFileStreamPath("papy_rating_setting");
                                    if (rating_file.exists()) {
                                        rating_file.delete();
                                    }
                                    PapyAppLogManager.setStringPapyLog(getApplicationContext(), "last_ask_lating_setting_data", "0");
                                }
                                // The id is written only when it differs, so repeated pages do not
                                // rewrite the user data.
                                if (!user_data.getLatestUserID().equals(user_id)) {
                                    Log.d(TAG, "over write luid:" + user_data.getLatestUserID() + "to" + user_id);
                                    user_data.setLatestUserID(user_id);
                                    PapyUserDataManager.saveUserData(getApplicationContext(), user_data);
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            mFailingUrl = failingUrl;
            if (errorCode < 0) {
                mIsFailure = true;
                webView.setVisibility(View.GONE);
                webView_not_found.setVisibility(View.VISIBLE);
                failure_url = failingUrl;
                webMenuwOn(true);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showed_rating_dialog = false;
        before_read_cgi_name = "";

        // A saved USC means the cookie check in onPageFinished is skipped; with a pending send and
        // a non-empty token the push-data service starts at once.
        notify_data = PapyNotifyDataManager.getNotifyData(getApplicationContext());
        if (notify_data.getUsc().length() == 0) {
            flg_checked_usc = false;
        } else {
            flg_checked_usc = true;
            if (notify_data.getFlgNotSend() && notify_data.getDevToken().length() > 0) {
                Intent intent = new Intent(getApplicationContext(), PapySendPushDataIntentService.class);
                startService(intent);
            }
        }

        // Page addresses are formed by joining the server string resource with path resources, so
        // switching servers needs only the resource changes.
        String server = getString(R.string.papy_server);

        String path_jump_item = getString(R.string.path_jump_item);
        String path_top = getString(R.string.path_top);
        String WEB_VIEW_URL_TOP = server + path_top;

        String path_top_browser = getString(R.string.path_top_browser);
        String path_rent = getString(R.string.path_rent);
        String WEB_VIEW_URL_LIBRARY = server + path_rent + "?rct=2";

        String path_help = getString(R.string.path_help);
        String WEB_VIEW_URL_HELP = server + path_help;

        String path_qanda = getString(R.string.path_qanda);
        String WEB_VIEW_URL_QANDA = server + path_qanda;

        String path_48rental = getString(R.string.path_48rental);
        String WEB_VIEW_URL_FREE = server + path_48rental;

        String path_tatecomi = getString(R.string.path_tatecomi);
        String WEB_VIEW_URL_TATECOMI = server + path_tatecomi;

        String path_inquiry = getString(R.string.path_inquiry);
        String WEB_VIEW_URL_INQUIRY = server + path_inquiry;

        String path_list = getString(R.string.path_list);
        String path_help_point = getString(R.string.path_help_point);
        String WEB_VIEW_URL_HELP_POINT = server + path_help_point;

        String WEB_VIEW_URL_HELP_TOP = server + "/renta/sc/frm/page/help/help.htm";

        show_url = WEB_VIEW_URL_TOP;

        Intent intent = getIntent();
        // Reads the tutorial flag from the intent; getStringExtra gives null when absent, which
        // the null check treats as no tutorial.
        String pram_flg_tuto = intent.getStringExtra(FLG_ST_TUTORIAL_NAME);
        if ((pram_flg_tuto != null) && (pram_flg_tuto.equalsIgnoreCase(TUTORIAL_ST)))  {
            flg_st_tuto = true;
        }

        String intent_from = intent.getStringExtra(WEB_VIEW_INTENT_FROM);
        if ((intent_from != null) && (intent_from.equals(WEB_VIEW_INTENT_FROM_VAL_NOTIFY))) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            mFirebaseAnalytics.logEvent(PapyFirebaseCommDef.FBKEY_NOTIFY_OPEN, bundle);
        }

        // A missing URL_CODE gives TOP; the branches below pick the page and, for tab pages, write
        // the tab-selection track log.
        set_url_code = intent.getIntExtra(WEB_VIEW_URL_CODE_NAME, WEB_VIEW_URL_CODE_TOP);
        // Check URL
        if (set_url_code == WEB_VIEW_URL_CODE_LIBRARY) {
            //cloud
            show_url = WEB_VIEW_URL_LIBRARY;
            TrackLogManager.writeTrackLog(getApplicationContext(), TrackLogManager.TNO_SEL_TAB_RENT, "");

        } else if (set_url_code == WEB_VIEW_URL_CODE_HELP) {
            show_url = WEB_VIEW_URL_HELP;
        } else if (set_url_code == WEB_VIEW_URL_CODE_Q_AND_A) {
            show_url = WEB_VIEW_URL_QANDA;
        } else if (set_url_code == WEB_VIEW_URL_CODE_HELP_TOP) {
            show_url = WEB_VIEW_URL_HELP_TOP;
        } else if (set_url_code == WEB_VIEW_URL_CODE_FREE) {
            //free
            show_url = WEB_VIEW_URL_FREE;
            PapyUserData suspend_pud = PapyUserDataManager.getUserData(this);
            String hash_url = suspend_pud.getUserIDHashURL_Enc();
            TrackLogManager.writeTrackLog(getApplicationContext(), TrackLogManager.TNO_SEL_TAB_RNTL, "");
        } else if (set_url_code == WEB_VIEW_URL_CODE_TATECOMI) {
            //tatecomi
            show_url = WEB_VIEW_URL_TATECOMI;
            TrackLogManager.writeTrackLog(getApplicationContext(), TrackLogManager.TAB_SEL_TATE, "");
        } else if (set_url_code == WEB_VIEW_URL_CODE_MAIL) {
            show_url = WEB_VIEW_URL_INQUIRY;
        } else if (set_url_code == WEB_VIEW_URL_CODE_SET) {
            // With SET and no SET_URL extra, the top page set above is kept.
            String str_tmp = intent.getStringExtra(WEB_VIEW_URL_SET_NAME);
            if(str_tmp != null) {
                show_url = str_tmp;
            }
        } else if (set_url_code == WEB_VIEW_URL_CODE_HELP_POINT) {
            show_url = WEB_VIEW_URL_HELP_POINT;
        } else {
            TrackLogManager.writeTrackLog(getApplicationContext(), TrackLogManager.TNO_SEL_TAB_SHOP, "");

        }
        Log.d(TAG, "show_url=" + show_url);

        // Sends queued track logs in the background, after the tab-selection log above was
        // written.
        TrackLogManager.startAsyncTrack(getApplicationContext());


        cookie_str = intent.getStringExtra(WebViewerPapyless.WEB_VIEW_SET_COOKIE_NAME);


        // The window feature must be requested before setContentView, otherwise the platform
        // throws when content already exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Title no
        setContentView(R.layout.activity_webview);


        // A leftover billing flag asks the user to recheck payments, unless the start page is
        // itself on the billing path, where the billing flow is already running.
        if(PapyBillingManager.is_exists_billing_flag(getApplicationContext())) {
            PapyLog.elog_debug(TAG, "biling flag is exists");
            if(!show_url.startsWith("https://bill.bookshop.example/ecs5/164")) {
                show_billing_repost_dialog("find_flg");
            }
        }

        rating_setting = PapyAppRatingSettingManager.getRatingSetting(getApplicationContext());

    }

    @Override
    protected void onResume() {
        super.onResume();

        before_read_cgi_name = "";

        if (rating_setting == null) {
            rating_setting = PapyAppRatingSettingManager.getRatingSetting(getApplicationContext());
        }

        if (flg_st_tuto) {
            flg_st_tuto = false;
        }

        // ------------------------------------------------------------------------------------------------
        // for automatic update of Rating Setting.
        registerReceiver(receiver, new IntentFilter("co.renvelor.papylessapps.rating"));
        // Sets RESULT_OK with a fixed extra, which a caller that started this activity for a
        // result receives when it finishes.
        Intent intent = new Intent();
        intent.putExtra("123", "123");
        this.setResult(RESULT_OK, intent);
        // ------------------------------------------------------------------------------------------------

        getViews();
        // The listeners need the button fields filled by getViews just before.
        setListners();

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_menu_list);
        // This adapter starts with the field's current list; setLeftMenue below rebuilds the list
        // and installs a new adapter for it.
        left_adaptor = new LeftMenueAdaptor(this, R.layout.activity_bookshelf, left_menue_items);
        mDrawerList.setAdapter(left_adaptor);
        // The click handler reads left_menue_items by position, so that list must be the one the
        // adapter shows; setLeftMenue keeps the two the same object.
        setListViwListner();

        if (last_tab > 0) {
            PapyDataManager.saveLastTabID(getApplicationContext(), last_tab);
        }

        // writeDailyPing reports whether a daily ping was written; only then are the queued logs
        // sent again.
        if(TrackLogManager.writeDailyPing(getApplicationContext())) {
            // Send TrackLog by async
            TrackLogManager.startAsyncTrack(getApplicationContext());
        }

        PapyAppLogManager.chkTodayAppUse(getApplicationContext());
        setLeftMenue();

        // Check Cookie from Intent
        if(cookie_str != null && cookie_str.length() > 1) {
            // Each cookie string is set for the store domain and flushed, then the thread sleeps
            // one second before the page loads below; cookie_str is emptied so a later resume does
            // not apply the cookies twice.
            CookieManager.getInstance().setAcceptCookie(true);

            // For example "a=1\nb=2" sets the two cookies "a=1" and "b=2".
            String tmp_cookie[] = cookie_str.split("\n");

            for(int i = 0 ; i < tmp_cookie.length; i++) {
                CookieManager.getInstance().setCookie(".bookshop.example", tmp_cookie[i]);
                CookieManager.getInstance().flush();
            }

            SystemClock.sleep(1000L);

            cookie_str = "";
        }


        // The not-found view is created and loaded only once; it stays hidden until a load fails.
        if(webView_not_found == null) {
            webView_not_found = (WebView)findViewById(R.id.Webview_PapyWebView_main_not_found);
            webView_not_found.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            String url_not_found = getString(R.string.com_not_found_url);
            webView_not_found.loadUrl(url_not_found);
            webView_not_found.setVisibility(View.GONE);
        }


        // The main view is set up and loaded only on the first resume; a later resume keeps the
        // page and its history.
        if(webView == null) {

            webView = (PapyWebView) findViewById(R.id.Webview_PapyWebView_main);
            // Scroll
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            webView.setWebViewClient(myWebViewClient);
            webView.setVisibility(View.VISIBLE);

            // Back and forward start disabled and are synced by the page callbacks once history
            // exists.
            back_button.setEnabled(false);
            forward_button.setEnabled(false);

            webView.requestFocus();

            // The app client name and version are appended to the default user agent; the
            // unmodified agent is stored once when none is saved and it is longer than five
            // characters.
            String ua = webView.getSettings().getUserAgentString();
            String mod_ua = ua + " " + PapylessCommClass.APP_CLIENT_NAME + PapylessCommClass.getAppVersionName(this);
            webView.getSettings().setUserAgentString(mod_ua);

            String ua_suspend = PapyAppDataManager.getUA(getApplicationContext());
            if( (ua_suspend == null || ua_suspend.length() < 1) && ua.length() > 5) {
                PapyAppDataManager.setUA(getApplicationContext(), ua);
            }

            // JavaScript is on, file access and form-data saving are off, and wide viewport with
            // overview mode fits pages to the screen width.
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(false);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

            webView.setWebChromeClient(new WebChromeClient());

            webSettings.setBuiltInZoomControls(false);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setSaveFormData(false);

            webView.loadUrl(show_url);

        } else {
            // Reapplies reader mode from the current URL and shows the bars in their idle state,
            // since no load is starting on a resume.
            chk_flg_read(webView.getUrl(), "", false);
            if(flg_read && !flg_stop_webview_loading) {
                webMenuwOn(false, true);
            } else {
                webMenuwOn(true, true);
            }
        }
    }

    /**
     * Form used by the page callbacks, where a load may be running, so the loading state (spinner,
     * close icon) is shown when the bars are on.
     */
    private void webMenuwOn(boolean is_on) {
        webMenuwOn(is_on, false);
    }

    /**
     * On: shows the top and bottom bars and unlocks the drawer; is_finsh picks the idle state
     * (refresh icon, no spinner) or the loading state (close icon, spinner). Off: hides both bars
     * and the pull handle and locks the drawer closed, so reader pages get the full screen.
     */
    private void webMenuwOn(boolean is_on, boolean is_finsh) {
        if(is_on) {
            layout_top.setVisibility(View.VISIBLE);
            bottomMenueVisible(true);
            if (is_finsh) {
                this.reload_progress_bar.setVisibility(View.GONE);
                this.reload_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.papy_ic_menu_refresh));
            } else {
                this.reload_progress_bar.setVisibility(View.VISIBLE);
                this.reload_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.papy_ic_menu_close_clear));
            }
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED );
        } else {
            layout_top.setVisibility(View.GONE);
            bottomMenueVisible(false);
            bottom_pull_layout.setVisibility(View.GONE);
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // ----------------------------------------------------------------------------------------------------
        // for automatic update of Rating Setting.
        // ----------------------------------------------------------------------------------------------------
        unregisterReceiver(receiver);
        // ----------------------------------------------------------------------------------------------------

        CookieManager.getInstance().flush();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
    /**
     * Looks up the bars and buttons from the current layout and expands the bottom bar; the static
     * layout fields now refer to this instance's views.
     */
    private void getViews() {
        layout_top = (LinearLayout) findViewById(R.id.linearLayoutTop);

        reload_progress_bar = (ProgressBar)findViewById(R.id.WebView_Progress_reload);
        this.reload_progress_bar.setVisibility(View.GONE);

        back_button = (Button) findViewById(R.id.back_button);
        forward_button = (Button) findViewById(R.id.forward_button);
        reload_button = (Button) findViewById(R.id.reload_button);

        shop_button = (ImageButton) findViewById(R.id.menue_shop_button);
        tatecomi_button = (ImageButton) findViewById(R.id.menue_tatecomi_button);
        cloud_button = (ImageButton) findViewById(R.id.menue_cloud_button);
        free_button = (ImageButton) findViewById(R.id.menue_free_button);
        pull_button = (ImageButton) findViewById(R.id.menue_pull_menue_button);
        bottom_layout = (LinearLayout) findViewById(R.id.menue_bottom_linearLayout);
        bottom_pull_layout = (LinearLayout) findViewById(R.id.menue_bottom_linearLayout_pull);
        bottomMenueVisible(true);
    }

    /**
     * One listener class for all buttons, choosing the action from the clicked view's id.
     */
    class ButtonClickListener implements
            View.OnClickListener {

        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.back_button:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                    break;

                case R.id.WebviewButton_lmenue:
                    mDrawer.openDrawer(Gravity.LEFT);
                    break;

                case R.id.forward_button:
                    if (webView.canGoForward()) {
                        webView.goForward();
                    }
                    break;

                case R.id.reload_button:
                    // A hidden spinner means no load is running, so the button reloads and clears
                    // the failure state; a visible spinner means the button stops the load.
                    if (reload_progress_bar.getVisibility() == View.GONE ||
                            reload_progress_bar.getVisibility() == View.INVISIBLE) {

                        mIsFailure = false;
                        failure_url = "";
                        String reload_url = webView.getUrl();

                        // update token -----------------------------------------------------
                        if(reload_url.indexOf(".bookshop.example") != -1 && reload_url.indexOf("account.cgi") != -1) {
                            notify_data = PapyNotifyDataManager.getNotifyData(getApplicationContext());
                            Map extra_hed_add = getNtoifyExtraHeaders(notify_data);
                            webView.loadUrl(reload_url, extra_hed_add);
                        } else {
                            webView.reload();
                        }
                        //-------------------------------------------------------------------
                    } else {
                        webView.stopLoading();
                    }
                    break;

                // Tab buttons start a new instance of this activity with the tab's page code
                // rather than loading the page here.
                case R.id.menue_shop_button:
                    //shop
                    Intent shop_intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                    shop_intent.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME, WebViewerPapyless.WEB_VIEW_URL_CODE_TOP);
                    startActivity(shop_intent);
                    break;

                case R.id.menue_tatecomi_button:
                    //tatecomi
                    Intent tatecomi_intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                    tatecomi_intent.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME, WebViewerPapyless.WEB_VIEW_URL_CODE_TATECOMI);
                    startActivity(tatecomi_intent);
                    break;

                case R.id.menue_cloud_button:
                    Intent cloud_intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                    cloud_intent.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME, WebViewerPapyless.WEB_VIEW_URL_CODE_LIBRARY);
                    startActivity(cloud_intent);
                    break;

                case R.id.menue_free_button:
                    Intent free_intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                    free_intent.putExtra(WebViewerPapyless.WEB_VIEW_URL_CODE_NAME, WebViewerPapyless.WEB_VIEW_URL_CODE_FREE);
                    startActivity(free_intent);

                    break;

                // Opens the bookshelf screen.
                case R.id.menue_library_button:
                    Intent library_intent = new Intent(getApplicationContext(), BookshelfActivity.class);
                    startActivity(library_intent);
                    break;

                case R.id.menue_pull_menue_button:
                    bottomMenueVisible(true);
                    break;


            }

        }
    }

    /**
     * Static so the layout can inflate it by class name without an outer instance; it reaches the
     * activity only through the static flg_read and bottom-bar fields.
     */
    public static class PapyWebView extends WebView {

        /**
         * old_y stores the Y position of the latest touch event.
         */
        private float old_y = 0;
        private int drag_dir = 1;

        public PapyWebView(Context context) {
            super(context);
        }

        public PapyWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public PapyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public String getUrl() {
            return super.getUrl();
        }
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                if(!flg_read) {
                    bottomMenueVisible(true);
                }
            }
            old_y = event.getY();
            return super.onTouchEvent(event);
        }
    }

    private void setListners() {

        back_button.setOnClickListener(new ButtonClickListener());

        Button mb = (Button) findViewById(R.id.WebviewButton_lmenue);
        mb.setOnClickListener(new ButtonClickListener());

        forward_button.setOnClickListener(new ButtonClickListener());
        reload_button.setOnClickListener(new ButtonClickListener());

        shop_button.setOnClickListener(new ButtonClickListener());
        tatecomi_button.setOnClickListener(new ButtonClickListener());
        cloud_button.setOnClickListener(new ButtonClickListener());
        free_button.setOnClickListener(new ButtonClickListener());
        pull_button.setOnClickListener(new ButtonClickListener());

        ImageButton tatecomi_button = (ImageButton) findViewById(R.id.menue_tatecomi_button);
        tatecomi_button.setOnClickListener(new ButtonClickListener());

        ImageButton cloud_button = (ImageButton) findViewById(R.id.menue_library_button);
        cloud_button.setOnClickListener(new ButtonClickListener());

    }



    //--------------------------------------------------
    // Left menue for Drawer
    //--------------------------------------------------
    private static final int LMENUE_BAR1 = 0;
    /**
     * LMENUE_BAR1, LMENUE_INTENT, LMENUE_FUNC and LMENUE_BOOK go in LeftMenueData.type and choose
     * the kind of row; the LMENUE_ID_ values go in menue_id and pick the action in the drawer
     * click handler.
     */
    private static final int LMENUE_ID_BAR = 0;

    private static final int LMENUE_INTENT = 1;

    private static final int LMENUE_FUNC = 2;

    private static final int LMENUE_BOOK = 3;
    private static final int LMENUE_ID_BOOKLIST = 1;
    private static final int LMENUE_ID_BOOKNONE = 11;

    private static final int LMENUE_ID_BOOK = 10;
    private static final int LMENUE_ID_SHOP = 4;
    private static final int LMENUE_ID_RENT = 5;
    private static final int LMENUE_ID_FREE = 6;
    private static final int LMENUE_ID_SHELF = 7;
    private static final int LMENUE_ID_SETTINGS = 8;
    private static final int LMENUE_ID_END = 9;
    private static final int LMENUE_ID_READ_CLEAR = 12;
    private static final int LMENUE_ID_LOGIN = 13;
    private static final int LMENUE_ID_JOIN = 14;
    private static final int LMENUE_ID_WEBHELP = 15;
    private static final int LMENUE_ID_SUPPORT = 16;
    private static final int LMENUE_ID_SHOWHELP = 3;
    private static final int LMENUE_ID_INTHELP = 20;
    private static final int LMENUE_ID_SHOWHELP_MCHANGE = 21;
    private static final int LMENUE_ID_SHOWHELP_POINT = 22;


    /**
     * One drawer row: type selects the click behaviour, menue_id the action, id a book id used for
     * the cover file name, img_name a drawable name, and show_type the row layout.
     */
    private static class LeftMenueData {
        private int menue_id;
        private int type = 0; //0:menue_bar, 1:intent, 2:function, 3:book
        private String id = "";
        private String menue_name;
        private String img_name;
        private int show_type = 0; //0:bar, 1:menue text with icon, 2:text, 3:menue text without arrow
        /**
         * false makes isEnabled report the row as not clickable, as for the heading bar.
         */
        private boolean can_touch = true;
        private LeftMenueData(
                int type, int menue_id, String id, String menue_name, String img_name, int show_type, boolean can_touch
        ) {
            this.type = type;
            this.id = id;
            this.menue_name = menue_name;
            this.img_name = img_name;
            this.menue_id = menue_id;
            this.show_type = show_type;
            this. can_touch = can_touch;
        }
    }

    /**
     * Child views of one drawer row, kept as the row's tag so recycled rows skip findViewById.
     */
    private static class LeftMenueViewholder {
        LinearLayout menue_text_layout;
        TextView menue_bar;
        TextView menue_text;
        TextView menue_text_name;
        ImageView menue_img;
        ImageView menue_img_right_arrow;
    }

    /**
     * Adapter for the drawer list; the items field is the same list passed to the base class.
     */
    public class LeftMenueAdaptor extends ArrayAdapter<LeftMenueData> {

        private LayoutInflater inflater;
        ArrayList<LeftMenueData> items;

        public LeftMenueAdaptor(Context context, int textViewResourceId, ArrayList<LeftMenueData> items) {
            // Passes 0 as the resource because getView inflates its own row layout;
            // textViewResourceId is not used.
            super(context, 0, items);
            this.items = items;
            inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LeftMenueData item = null;

            if (items != null && items.size() >= position) {
                item = items.get(position);
            }

            LeftMenueViewholder holder;

            // A recycled row without a holder tag is treated like no row and a new one is
            // inflated.
            if (convertView != null && convertView.getTag() != null){
                holder = (LeftMenueViewholder)convertView.getTag();
            } else {
                holder = new LeftMenueViewholder();
                convertView = inflater.inflate(R.layout.listview_col_leftmenue, null);
                holder.menue_text_layout = (LinearLayout)convertView.findViewById(R.id.ListViewColLeftmenue_LinearLayout_menue_name);
                holder.menue_bar = (TextView)convertView.findViewById(R.id.istViewColLeftmenue_TextView_menu_bar);
                holder.menue_text = (TextView)convertView.findViewById(R.id.istViewColLeftmenue_TextView_menu_text);
                holder.menue_text_name = (TextView)convertView.findViewById(R.id.ListViewColLeftmenue_TextView_menue_name);
                holder.menue_img = (ImageView)convertView.findViewById(R.id.ListViewColLeftmenue_ImageView_menue_img);
                holder.menue_img_right_arrow = (ImageView)convertView.findViewById(R.id.ListViewColLeftmenue_ImageView_right_arrow);

                convertView.setTag(holder);
            }

            String img_str = "";
            int menue_type = 0;
            int menue_id = 0;
            String book_id = "";
            if (items != null && items.size() >= position) {
                holder.menue_text_name.setText(item.menue_name);
                holder.menue_text.setText(item.menue_name);
                holder.menue_bar.setText(item.menue_name);

                if (item.img_name.length() > 0) {
                    img_str = item.img_name;
                }

                menue_type = item.type;
                book_id = item.id;
                menue_id = item.menue_id;
            }

            // Without an icon name, book rows other than BOOKNONE show the private file "<id>.jpg"
            // as cover, falling back to the no-image drawable when the file is missing; other rows
            // hide the image. An icon name is resolved as a drawable by name, e.g.
            // "bar_icon_setting", and an unknown name (id 0) leaves the previous image.
            if (img_str.length() < 1) {

                if (menue_type == LMENUE_BOOK && menue_id != LMENUE_ID_BOOKNONE) {
                    holder.menue_img.setVisibility(View.VISIBLE);

                    //Cover
                    String cover_file_name = book_id + ".jpg";

                    boolean is_exists_cover = false;
                    FileInputStream cover_fis = null;
                    if (getContext().getFileStreamPath(cover_file_name).exists()) {
                        try {
                            cover_fis = getContext().openFileInput(cover_file_name);
                            Bitmap cover_bmp = BitmapFactory.decodeStream(cover_fis);
                            cover_fis.close();
                            holder.menue_img.setImageBitmap(cover_bmp);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        is_exists_cover = true;
                    } else {
                        Log.d(TAG, "cover=" + cover_file_name + "is not exists");
                    }
                    if (!is_exists_cover) {
                        holder.menue_img.setImageDrawable(
                                convertView.getContext().getResources().getDrawable(R.drawable.papy_image_noimage)
                        );
                    }
                } else {
                    holder.menue_img.setVisibility(View.GONE);
                }
            } else {
                holder.menue_img.setVisibility(View.VISIBLE);
                int resource_id = getResources().getIdentifier(img_str, "drawable", getPackageName());
                if (resource_id != 0) {
                    holder.menue_img.setImageResource(resource_id);
                }
            }


            // show_type 0 shows the heading bar, 1 the name row with icon, 2 the plain text, 3 the
            // name row with its right arrow hidden, and other values the plain text.
            if (item != null) {
                if (item.show_type == 0) {
                    //bar
                    holder.menue_bar.setVisibility(View.VISIBLE);
                    holder.menue_text_layout.setVisibility(View.GONE);
                    holder.menue_text.setVisibility(View.GONE);
                } else if (item.show_type == 1) {
                    //menue text with icon
                    holder.menue_bar.setVisibility(View.GONE);
                    holder.menue_text_layout.setVisibility(View.VISIBLE);
                    holder.menue_text.setVisibility(View.GONE);
                } else if (item.show_type == 2) {
                    //text
                    holder.menue_bar.setVisibility(View.GONE);
                    holder.menue_text_layout.setVisibility(View.GONE);
                    holder.menue_text.setVisibility(View.VISIBLE);
                } else if (item.show_type == 3) {
                    //Menue_line
                    holder.menue_bar.setVisibility(View.GONE);
                    holder.menue_text_layout.setVisibility(View.VISIBLE);
                    holder.menue_text.setVisibility(View.GONE);
                    holder.menue_img_right_arrow.setVisibility(View.GONE);
                } else {
                    holder.menue_bar.setVisibility(View.GONE);
                    holder.menue_text_layout.setVisibility(View.GONE);
                    holder.menue_text.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            final LeftMenueData item = getItem(position);
            return item.can_touch;
        }


    }


    /**
     * Rebuilds the drawer from scratch on each resume: a heading bar, six intent rows and one
     * finish row, then installs a new adapter on the new list so the list and the click handler's
     * source are the same object.
     */
    private void setLeftMenue() {

        left_menue_items = new ArrayList<LeftMenueData>();

        left_menue_items.add(new LeftMenueData(LMENUE_BAR1, LMENUE_ID_BAR,"", "メニュー", "", 0, false));
        left_menue_items.add(new LeftMenueData(LMENUE_INTENT, LMENUE_ID_SETTINGS,"", getString(R.string.sidem_m_settings), "bar_icon_setting", 1, true));
        left_menue_items.add(new LeftMenueData(LMENUE_INTENT, LMENUE_ID_LOGIN,"", "ログイン/新規登録", "bar_icon_login", 1, true));
        left_menue_items.add(new LeftMenueData(LMENUE_INTENT, LMENUE_ID_INTHELP,"", getString(R.string.sidem_help), "bar_icon_help", 1, true));
        left_menue_items.add(new LeftMenueData(LMENUE_INTENT, LMENUE_ID_SHOWHELP_MCHANGE,"", getString(R.string.sidem_help_mchange), "bar_icon_devchng", 1, true));
        left_menue_items.add(new LeftMenueData(LMENUE_INTENT, LMENUE_ID_SHOWHELP_POINT,"", getString(R.string.sidem_help_point_help), "bar_icon_devchng", 1, true));
        left_menue_items.add(new LeftMenueData(LMENUE_INTENT, LMENUE_ID_SUPPORT,"", getString(R.string.sidem_support), "bar_icon_mail", 1, true));

        left_menue_items.add(new LeftMenueData(LMENUE_FUNC, LMENUE_ID_END,"", getString(R.string.sidem_finish), "bar_icon_fin", 1, true));


        left_adaptor = new LeftMenueAdaptor(this, R.layout.activity_bookshelf, left_menue_items);
        mDrawerList.setAdapter(left_adaptor);
    }

    /**
     * Returns false without a list view; otherwise installs the click handler and returns true.
     * Book rows do nothing, intent rows close the drawer and open their screen, and function rows
     * close the drawer and, for END, ask to finish.
     */
    private boolean setListViwListner() {
        Log.d(TAG, "setListViwListner");
        if (mDrawerList == null) {
            return false;
        }
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                LeftMenueViewholder holder = (LeftMenueViewholder) view.getTag();

                // The row is taken by position from the field, which matches the adapter's list
                // because setLeftMenue sets both together.
                LeftMenueData item = left_menue_items.get(position);
                String str_data_f_pos = item.menue_name;
                if (item.type == LMENUE_BOOK) {
                    // nothing to do for books
                } else if (item.type == LMENUE_INTENT) {
                    mDrawer.closeDrawer(Gravity.LEFT);
                    switch (item.menue_id) {
                    case LMENUE_ID_BOOKLIST:
                        Intent intent = new Intent(getApplicationContext(), BookListActivity.class);
                        startActivity(intent);
                        break;

                    case LMENUE_ID_SHOP:
                        intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                        intent.putExtra(WEB_VIEW_URL_CODE_NAME,  WEB_VIEW_URL_CODE_TOP);
                        startActivity(intent);
                        break;

                    case LMENUE_ID_RENT:
                        intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                        intent.putExtra(WEB_VIEW_URL_CODE_NAME,  WEB_VIEW_URL_CODE_LIBRARY);
                        startActivity(intent);
                        break;

                    case LMENUE_ID_FREE:
                        intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                        intent.putExtra(WEB_VIEW_URL_CODE_NAME,  WEB_VIEW_URL_CODE_FREE);
                        startActivity(intent);
                        break;

                    case LMENUE_ID_SHELF:
                        startActivity(new Intent(getApplicationContext(), BookshelfActivity.class));
                        break;

                        case LMENUE_ID_SETTINGS:
                            startActivity(new Intent(getApplicationContext(), SettingActivity.class));
                            break;

                        case LMENUE_ID_LOGIN:
                            startActivity(new Intent(getApplicationContext(), SettingLoginActivity.class));
                            break;

                        case LMENUE_ID_JOIN:
                            intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                            intent.putExtra(WEB_VIEW_URL_CODE_NAME,  WEB_VIEW_URL_CODE_SET);
                            intent.putExtra(WEB_VIEW_URL_SET_NAME,  getString(R.string.url_join_ent));
                            startActivity(intent);
                            break;

                        case LMENUE_ID_INTHELP:
                            startActivity(new Intent(getApplicationContext(), HelpActivity.class));
                            break;

                        // Shows a bundled asset page in a dialog instead of a new activity.
                        case LMENUE_ID_SHOWHELP_MCHANGE:
                            startLocalHtmlDialog("file:///android_asset/help/localHTML_model_change.html", "");
                            break;

                        case LMENUE_ID_SHOWHELP_POINT:
                            intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                            intent.putExtra(WEB_VIEW_URL_CODE_NAME,  WEB_VIEW_URL_CODE_HELP_POINT);
                            startActivity(intent);
                            break;

                        case LMENUE_ID_WEBHELP:
                            intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                            intent.putExtra(WEB_VIEW_URL_CODE_NAME,  WEB_VIEW_URL_CODE_HELP_TOP);
                            startActivity(intent);
                            break;

                        case LMENUE_ID_SUPPORT:
                            intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                            intent.putExtra(WEB_VIEW_URL_CODE_NAME,  WEB_VIEW_URL_CODE_MAIL);
                            startActivity(intent);
                            break;
                    }

                } else if(item.type == LMENUE_FUNC) {
                    mDrawer.closeDrawer(Gravity.LEFT);
                    if(item.menue_id == LMENUE_ID_END) {
                        //finish
                        show_end_check_dialog();
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDrawer.isDrawerOpen(Gravity.LEFT)) {
                mDrawer.closeDrawers();
                return true;
            } else if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                this.finish();
                return true;
            }
        }
        return false;
    }



    //ヘルプ表示用ダイアログ



    private void startLocalHtmlDialog(String tmp_html_url, String title) {
        // レイアウトXMLからViewオブジェクトを生成
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflates the help dialog layout; LocalHtmlDialog shows the asset page in it, and the
        // title argument is not forwarded.
        View dialogView = inflater.inflate(R.layout.dialog_help_html,(ViewGroup) findViewById(R.id.HelpDialog_LinearLayout_main));

        WebView webView = (WebView)dialogView.findViewById(R.id.HelpDialog_webview_main);

        LocalHtmlDialog alertDialog_tmp = new LocalHtmlDialog();
        alertDialog_tmp.startLocalHtmlDialog(this, dialogView, tmp_html_url, "");

    }


    // sets flg_read when the url is on a reader server
    private boolean chk_flg_read(String url, String string_prd_id, boolean is_override) {
        // Clears flg_read, then sets it for reader or download hosts. The regex matches http or
        // https hosts starting with "dre" or letters plus "-dre", optional letters and at least
        // one digit before a store domain, e.g. hosts beginning "dre12." or "ab-dre5."; the string
        // tests add dre and dcs prefixes and test1 hosts. A null URL leaves it false.
        flg_read = false;
        if(url == null) {
            return false;
        }
        final Pattern URL_SERVER_PATTERN_CNT = Pattern.compile("^http[s]*://([a-z]+-dre|dre)[a-z]*[0-9]+.(comicvault.example|bookshop.example)");
        boolean is_chk = URL_SERVER_PATTERN_CNT.matcher(url).find();

        if (
            is_chk ||
            (url.startsWith("http://dre") && url.indexOf("comicvault.example") != -1) ||
            (url.startsWith("http://dre") && url.indexOf("bookshop.example") != -1) ||
            (url.startsWith("http://dcs") && url.indexOf("comicvault.example") != -1) ||
            (url.startsWith("http://dcs") && url.indexOf("bookshop.example") != -1) ||
            (url.indexOf("http://test1.") != -1 && url.indexOf("comicvault.example") != -1) ||
            (url.startsWith("https://dre") && url.indexOf("comicvault.example") != -1) ||
            (url.startsWith("https://dre") && url.indexOf("bookshop.example") != -1) ||
            (url.startsWith("https://dcs") && url.indexOf("comicvault.example") != -1) ||
            (url.startsWith("https://dcs") && url.indexOf("bookshop.example") != -1) ||
            (url.indexOf("https://test1.") != -1 && url.indexOf("comicvault.example") != -1)
            ) {
            Log.d(TAG, "server is dre:" + url);
            flg_read = true;
        }

        // The result is false on every path; callers read flg_read instead.
        return false;


    }

    /**
     * Static so PapyWebView can call it; exactly one of the full bottom bar and the pull handle is
     * visible after the call.
     */
    private static void bottomMenueVisible(boolean open) {
        if(open) {
            bottom_layout.setVisibility(View.VISIBLE);
            bottom_pull_layout.setVisibility(View.GONE);
        } else {
            bottom_layout.setVisibility(View.GONE);
            bottom_pull_layout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * True when the bottom bar is hidden or invisible.
     */
    private static boolean isCloseMenue() {
       boolean ret_val = false;
        if(bottom_layout.getVisibility() != View.VISIBLE) {
            ret_val = true;
        }
        return ret_val;
    }

    private void startBrowserCheckDialog(String caution, final String url_for_dialog) {

        // Dialogの生成
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(getString(R.string.pg_dialog_confirm));
        alertDialog.setMessage(caution);

        if(url_for_dialog.length() > 7) {

            alertDialog.setPositiveButton(
                    getString(R.string.pg_webview_start_blowser),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Uri uri = Uri.parse(url_for_dialog);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });
        }

        alertDialog.setNegativeButton(
                getString(R.string.pg_webview_stblow_back),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.create().show();

    }

    /**
     * Asks whether to open the item page in the browser with the sound-content message.
     */
    private void startSoundCheckDialog(String item_name , boolean flg_sample) {
        startBrowserCheckDialog(item_name, flg_sample, getString(R.string.pg_webview_sound_contents));
    }

    /**
     * Same dialog with the tatecomi message.
     */
    private void startTatekomiCheckDialog(String item_name , boolean flg_sample) {
        startBrowserCheckDialog(item_name, flg_sample, getString(R.string.pg_webview_tatekomimove_contents));
    }

    /**
     * The positive button opens the jump-item page in the browser; an item name longer than one
     * character adds prd_id, plus smpl=1 for samples, e.g. "ab12" with sample gives
     * "<jump>?prd_id=ab12&smpl=1".
     */
    private void startBrowserCheckDialog(String item_name , boolean flg_sample, String message) {

        String server = getString(R.string.papy_server);
        String path_rent = getString(R.string.path_rent);
        String path_top_browser = getString(R.string.path_top_browser);
        final String WEB_VIEW_URL_JUMP_ITEM = server + getString(R.string.path_jump_item);


        // Dialogの生成
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.pg_dialog_confirm));

        alertDialog.setMessage(message);

        alertDialog.setPositiveButton(
                getString(R.string.pg_webview_open_browser_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String uri_str = WEB_VIEW_URL_JUMP_ITEM;
                        if(item_name.length() > 1) {
                            uri_str += "?prd_id=" + item_name;
                            if(flg_sample) {
                                uri_str += "&smpl=1";
                            }
                        }
                        Uri uri = Uri.parse(uri_str);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                    }
                });
        alertDialog.setNegativeButton(
                getString(R.string.pg_webview_cancel_browser_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        alertDialog.setCancelable(true);

        alertDialog.create().show();
    }

    // ----------------------------------------------------------------------------------------------------
    // for send_push_data
    // ----------------------------------------------------------------------------------------------------
    private Map getNtoifyExtraHeaders(PapyNotifyData in_notify_data) {
        // Builds the three headers sent with account pages: the device token, an MD5 of the token
        // followed by a fixed suffix, and whether notifications are enabled for this app as "TRUE"
        // or "FALSE".
        Map<String,String> extra_headers = new HashMap<String,String>();
        //X_HD_DEV_TKN
        extra_headers.put("X_HD_DEV_TKN", in_notify_data.getDevToken());
        //X_HD_TKN_HASH
        String tmp_hash_base = in_notify_data.getDevToken() + "TOKEN_HASH_SALT_PLACEHOLDER";
        String tmp_hash = PapylessCommClass.md5(tmp_hash_base);
        extra_headers.put("X_HD_TKN_HASH", tmp_hash);

        //X_HD_DEV_NOTIFICATION_ENABLED
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        // areNotificationsEnabled reflects the app-level notification switch in system settings,
        // which the notification-settings link lets the user change.
        if (notificationManagerCompat.areNotificationsEnabled()) {
            // 通知が有効の場合
            extra_headers.put("X_HD_DEV_NOTIFICATION_ENABLED", "TRUE");
        } else {
            // 通知が無効の場合
            extra_headers.put("X_HD_DEV_NOTIFICATION_ENABLED", "FALSE");
        }

        return extra_headers;
    }

    /**
     * OK starts MainSplashActivity with CLEAR_TOP and flg_end=1, which removes the activities
     * above it when it is already in the task; Cancel and back do nothing.
     */
    private void show_end_check_dialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.pg_dialog_confirm));
        alertDialog.setMessage(getString(R.string.pg_dialog_finish_app));

        alertDialog.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent end_intend = new Intent(getApplicationContext(), MainSplashActivity.class);
                        end_intend.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        end_intend.putExtra("flg_end", 1);
                        startActivity(end_intend);
                    }
                });
        alertDialog.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        alertDialog.setCancelable(true);
        alertDialog.create().show();

    }

    /**
     * "find_flg" gives the heading about a payment without confirmed points; any other value, such
     * as REPOST_TYPE_MANUAL, gives the manual-check heading. Confirm opens BillingActivity with
     * the REPOST_REQ extra.
     */
    private void show_billing_repost_dialog(String from) {
        String message_head = "";
        if(from.equals("find_flg")) {
            message_head = "ポイント付与の確認が取れていない決済がありました。\n\n";
        } else {
            //manual
            message_head = "ポイント未付与の決済情報が無いか、確認を行います。";
        }

        String message_body = "今から、決済の確認処理を行いますか？";

        String message = message_head + message_body;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.pg_dialog_confirm));
        alertDialog.setMessage(message);

        alertDialog.setPositiveButton(
                "確認する",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent end_intend = new Intent(getApplicationContext(), BillingActivity.class);
                        end_intend.putExtra("REPOST_REQ", "REUQEST_REPOST");
                        startActivity(end_intend);
                    }
                });
        alertDialog.setNegativeButton(
                "キャンセル",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        alertDialog.setCancelable(true);
        alertDialog.create().show();
    }


    /**
     * Values for the from argument of show_billing_repost_dialog.
     */
    private static final String REPOST_TYPE_MANUAL = "manual";
    private static final String REPOST_TYPE_FIND_FLG = "find_flg";

    /**
     * Confirm reloads the stored notify data; with a token longer than one character it starts the
     * push-data service with resend=true and sleeps two seconds on the UI thread before reporting
     * success, otherwise it reports an error. The account URL captured before the caller cleared
     * its field is passed on to the result dialog.
     */
    private void show_notify_token_repost_dialog(final String url, final String last_account_url) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.pg_dialog_confirm));

        String message = "再度、通知の設定情報をサーバーへ送信します\n※通信の状態をご確認下さい";
        alertDialog.setMessage(message);


        alertDialog.setPositiveButton(
                "送信する",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //ここで送信処理
                        notify_data = PapyNotifyDataManager.getNotifyData(getApplicationContext());
                        String end_str = "";
                        String end_msg_type = "";
                        if(notify_data.getDevToken().length() > 1) {
                            Intent intent = new Intent(getApplicationContext(), PapySendPushDataIntentService.class);
                            intent.putExtra("resend", true);
                            startService(intent);
                            try {
                                Thread.sleep(2000);
                            } catch (Exception ex) {}

                            end_msg_type = "SUCCESS";
                            end_str = "設定情報を送信しました。設定が反映されない場合は、通信状態を確認の上、再度お試し下さい。";
                        } else {
                            end_msg_type = "ERROR";
                            end_str = "設定情報の取得に失敗しました。\n再度お試しいただいても同じエラーが発生する場合は、アプリ・端末の再起動を行いしばらくお待ちいただいてからお試し下さい。";
                        }

                        show_notify_token_repost_end_dialog(end_msg_type, end_str, url, last_account_url);
                    }
                });
        alertDialog.setNegativeButton(
                "キャンセル",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        alertDialog.setCancelable(true);
        alertDialog.create().show();
    }

    /**
     * Not cancelable; OK on SUCCESS loads the account jump page on the server of last_account_url,
     * choosing the checkr host when that URL contains it and the main host otherwise, including
     * when it is empty. An ERROR result only closes the dialog.
     */
    private void show_notify_token_repost_end_dialog(String type, String message, final String url, final String last_account_url) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.pg_dialog_confirm));
        alertDialog.setMessage(message);

        alertDialog.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(type.equals("SUCCESS")) {
                            // reload the account page of the server of last_account_url
                            String reload_url = "https://main.bookshop.example/renta/sc/jump/account";
                            if(last_account_url.contains("checkr.bookshop.example")) {
                                reload_url = "https://checkr.bookshop.example/renta/sc/jump/account";
                            }

                            webView.loadUrl(reload_url);
                        }
                        return;
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.create().show();
    }


    // ----------------------------------------------------------------------------------------------------
    // -------------------------------------
    // for Show Rating Dialog
    // -------------------------------------
    private void showRatingDialog(PapyAppRatingSetting rating_setting) {

        // Shows the rating DialogFragment with tag "test" at most once per activity instance.
        Log.d(TAG, "showRatingDialog()");
        if (showed_rating_dialog) {
            return;
        }
        showed_rating_dialog = true;

        // Show Rating Dialog
        RatingDialog rationDialog = RatingDialog.newInstance();
        rationDialog.setRatingSetting(rating_setting);
        rationDialog.show(getSupportFragmentManager(), "test");

    }

    /**
     * Matches the URL against the rule named by the setting's timing, ignoring case, on the main
     * or checkr host over http or https. The item_navi timings work in two steps: a reader page
     * stores its kind in before_read_cgi_name, and a later item_navi page fires when the kind
     * matches; item_navi_smpl also fires on smpl=1. "app_read_end" and unknown timings give false
     * here.
     */
    private boolean isShowRatingDialogURL(PapyAppRatingSetting ratingSetting, String url) {

        boolean isShowDialog = false;

        if (ratingSetting.getRatingTiming().equalsIgnoreCase("top")) {
            if (url.startsWith("http://main.bookshop.example/?")        || url.startsWith("http://main.bookshop.example?") ||
                url.startsWith("https://main.bookshop.example/?")       || url.startsWith("https://main.bookshop.example?") ||
                url.equals("http://main.bookshop.example")              || url.equals("https://main.bookshop.example") ||
                url.startsWith("http://checkr.bookshop.example/?")      || url.startsWith("http://checkr.bookshop.example?") ||
                url.startsWith("https://checkr.bookshop.example/?")     || url.startsWith("https://checkr.bookshop.example?") ||
                url.equals("http://checkr.bookshop.example")            || url.equals("https://checkr.bookshop.example")) {
                Log.d(TAG, "is_top:" + url);
                return true;
            }
        } else if (ratingSetting.getRatingTiming().equalsIgnoreCase("all_free")) {
            if (url.startsWith("http://main.bookshop.example/renta/sc/app_page.cgi") ||
                url.startsWith("https://main.bookshop.example/renta/sc/app_page.cgi") ||
                url.startsWith("http://checkr.bookshop.example/renta/sc/app_page.cgi") ||
                url.startsWith("https://checkr.bookshop.example/renta/sc/app_page.cgi") ||
                url.startsWith("http://main.bookshop.example/renta/sc/frm/page/topics/c_freeall.htm") ||
                url.startsWith("https://main.bookshop.example/renta/sc/frm/page/topics/c_freeall.htm") ||
                url.startsWith("http://checkr.bookshop.example/renta/sc/frm/page/topics/c_freeall.htm") ||
                url.startsWith("https://checkr.bookshop.example/renta/sc/frm/page/topics/c_freeall.htm") ) {
                Log.d(TAG, "is_all_free:" + url);
                return true;
            }
        } else if (ratingSetting.getRatingTiming().equalsIgnoreCase("mypage")) {
            if (url.startsWith("http://main.bookshop.example/renta/sc/frm/mypage") ||
                url.startsWith("https://main.bookshop.example/renta/sc/frm/mypage") ||
                url.startsWith("http://checkr.bookshop.example/renta/sc/frm/mypage") ||
                url.startsWith("https://checkr.bookshop.example/renta/sc/frm/mypage")) {
                Log.d(TAG, "is_mypage:" + url);
                return true;
            }
        } else if (ratingSetting.getRatingTiming().equalsIgnoreCase("item_navi_smpl") ||
                ratingSetting.getRatingTiming().equalsIgnoreCase("item_navi_free") ||
                ratingSetting.getRatingTiming().equalsIgnoreCase("item_navi_read")) {
            if (url.startsWith("http://main.bookshop.example/renta/sc/item_navi.cgi") ||
                url.startsWith("https://main.bookshop.example/renta/sc/item_navi.cgi") ||
                url.startsWith("http://checkr.bookshop.example/renta/sc/item_navi.cgi") ||
                url.startsWith("https://checkr.bookshop.example/renta/sc/item_navi.cgi")) {


                // An item_navi page that does not fire clears the stored kind, so only the item
                // page right after a reader page can trigger.
                if (ratingSetting.getRatingTiming().equalsIgnoreCase("item_navi_smpl")) {
                    if (url.indexOf("&smpl=1") != -1 || before_read_cgi_name.equals("smpl")) {
                        Log.d(TAG, "item_navi:is_smpl:" + url);
                        return true;
                    }
                } else if (ratingSetting.getRatingTiming().equalsIgnoreCase("item_navi_free")) {
                    if (before_read_cgi_name.equals("free")) {
                        Log.d(TAG, "item_navi:is_free:" + url);
                        return true;
                    }
                } else if (ratingSetting.getRatingTiming().equalsIgnoreCase("item_navi_read")) {
                    if (before_read_cgi_name.equals("read")) {
                        Log.d(TAG, "item_navi:is_read" + url);
                        return true;
                    }
                }
                before_read_cgi_name = "";
            } else if (url.startsWith("http://main.bookshop.example/renta/sc/smpl.cgi") ||
                    url.startsWith("https://main.bookshop.example/renta/sc/smpl.cgi") ||
                    url.startsWith("http://checkr.bookshop.example/renta/sc/smpl.cgi") ||
                    url.startsWith("https://checkr.bookshop.example/renta/sc/smpl.cgi")) {
                before_read_cgi_name = "smpl";
                Log.d(TAG, "set_smpl:" + url);

            } else if (url.startsWith("http://main.bookshop.example/renta/sc/read_free.cgi") ||
                    url.startsWith("https://main.bookshop.example/renta/sc/read_free.cgi") ||
                    url.startsWith("http://checkr.bookshop.example/renta/sc/read_free.cgi") ||
                    url.startsWith("https://checkr.bookshop.example/renta/sc/read_free.cgi")) {
                before_read_cgi_name = "free";
                Log.d(TAG, "set_free:" + url);

            } else if (url.startsWith("http://checkr.bookshop.example/renta/sc/read.cgi") ||
                    url.startsWith("https://checkr.bookshop.example/renta/sc/read.cgi") ||
                    ((url.startsWith("http://rcs")
                    && url.indexOf("/renta/sc/read.cgi") != -1) ||
                    (url.startsWith("https://rcs")
                    && url.indexOf("/renta/sc/read.cgi") != -1))) {

                // "?mode=rent" or "&mode=rent" marks a rental read; other read.cgi pages clear the
                // kind.
                if (url.indexOf("?mode=rent") != -1 || url.indexOf("&mode=rent") != -1) {
                    before_read_cgi_name = "read";
                    Log.d(TAG, "set_read:" + url);
                } else {
                    before_read_cgi_name = "";
                }

            } else if (url.indexOf("jump.cgi") == -1 &&
                    !url.startsWith("http://main.bookshop.example") &&
                    !url.startsWith("https://main.bookshop.example") &&
                    !url.startsWith("http://checkr.bookshop.example") &&
                    !url.startsWith("https://checkr.bookshop.example")) {

                before_read_cgi_name = "";

            }
        } else if (ratingSetting.getRatingTiming().equalsIgnoreCase("stamp_visit")) {
            if (url.startsWith("http://main.bookshop.example/renta/sc/frm/stamp") ||
                    url.startsWith("https://main.bookshop.example/renta/sc/frm/stamp") ||
                    url.startsWith("http://checkr.bookshop.example/renta/sc/frm/stamp") ||
                    url.startsWith("https://checkr.bookshop.example/renta/sc/frm/stamp")) {
                Log.d(TAG, "is_stamp:" + url);
                return true;
            }
        } else if (ratingSetting.getRatingTiming().equalsIgnoreCase("review_write")) {
            if (url.startsWith("http://main.bookshop.example/renta/sc/frm/review/") ||
                    url.startsWith("https://main.bookshop.example/renta/sc/frm/review/") ||
                    url.startsWith("http://checkr.bookshop.example/renta/sc/frm/review/") ||
                    url.startsWith("https://checkr.bookshop.example/renta/sc/frm/review/")) {
                if (url.indexOf("/commit/") != -1) {
                    Log.d(TAG, "is_review_commit:" + url);
                    return true;
                }
            }
        } else if (ratingSetting.getRatingTiming().equalsIgnoreCase("app_read_end")) {
            //ここではREAD_ENDの抽出は行わない
        }

        // Reached when no rule returned true; the value stays false.
        return isShowDialog;
    }

    /**
     * Starts the store rating activity through a PendingIntent with request code 0 and no flags; a
     * cancelled intent is only printed.
     */
    private void showGooglaPlayDialog() {
        Log.d(TAG, "showGooglaPlayDialog()");

        Intent intent = new Intent(getApplicationContext(), AppRatingGooglePlayDialogActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same launch path for the feedback activity.
     */
    private void showFeedbackDialog() {
        Log.d(TAG, "showFeedbackDialog()");

        Intent intent = new Intent(getApplicationContext(), AppRatingFeedbackDialogActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

    }


    private void showToast(String show_msg) {
        showToast(show_msg, "short");
    }

    /**
     * "long" selects LENGTH_LONG and any other value the short length; the toast uses the
     * application context.
     */
    private void showToast(String show_msg, String length) {
        int length_code = Toast.LENGTH_SHORT;
        if(length.equals("long")) {
            length_code = Toast.LENGTH_LONG;
        }
        Toast toast = Toast.makeText(
                getApplicationContext(),
                show_msg,
                length_code
        );
        toast.setGravity(8, 0, 0);
        toast.show();

    }

    //****************************************************************
    // For BroadCast for Rating
    //****************************************************************

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "onReceive");

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals("co.renvelor.papylessapps.rating")) {
                String dialog_type = intent.getStringExtra("dialog_type");

                if (dialog_type == null) {
                    Log.e(TAG, "intent result is null");
                } else if (dialog_type.equals("dialog_google")) {
                    //show_dialog
                    Log.d(TAG, "dialog google play");
                    showGooglaPlayDialog();
                } else if (dialog_type.equals("dialog_feedback")) {
                    //show_dialog
                    Log.d(TAG, "dialog feedback");
                    showFeedbackDialog();
                } else if (dialog_type.equals("dialog_thnk")) {
                    Log.d(TAG, "dialog thnk");
                }

                String str_update_setting = intent.getStringExtra("key_rating_setting_update");
                Log.d(TAG, "str_update_setting=" + str_update_setting);
                if(str_update_setting != null && str_update_setting.equals("rating_setting_update")) {
                    // Get Latest
                    getRatingSetting();
                }
            }
        }
    };

    /**
     * Replaces the cached setting with the stored one; isShowRatingDialogURL reads this field on
     * the next page start.
     */
    private void getRatingSetting() {
        Log.d(TAG, "getRatingSetting");
        rating_setting = PapyAppRatingSettingManager.getRatingSetting(getApplicationContext());
    }


}
