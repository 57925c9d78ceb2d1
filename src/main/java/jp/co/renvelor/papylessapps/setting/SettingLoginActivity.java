/*
 * Shows a login form, fills it from credentials stored encrypted in the local database, and on
 * submit posts them to the site's login endpoint in a background task. On success it hands the
 * session cookies and a return URL to the in-app web viewer. onCreate builds that return URL from
 * an explicit extra or from cookies passed in, and keeps it only if isSiteUrl accepts it. The
 * incoming cookies are kept in arr_intent_cookie and later merged with the server's Set-Cookie
 * headers. onPause writes the checkbox states and the encrypted field contents back to the
 * database.
 */
package jp.co.renvelor.papylessapps.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.game.rentaapps.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.encrypt.PapyEncryptor;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBManager;
import jp.co.renvelor.papylessapps.notify.PapyNotifyDataManager;
import jp.co.renvelor.papylessapps.notify.PapySendPushDataIntentService;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;

public class SettingLoginActivity extends Activity {
	private static final String TAG = SettingLoginActivity.class.getSimpleName();

	/**
	 * Loaded from the user row in onCreate and holds the save flags, the encrypted id and
	 * password, and the key; onPause and both crypt helpers read it, so it must be set before the
	 * first pause.
	 */
	private LoginSetting  login_setting;

	private EditText	edit_text_mail,edit_text_pass;
	private Button   	button_back,button_login;
	private TextView 	text_join,text_unknown_pass;
	private CheckBox 	check_box_mail,check_box_pass;

	/**
	 * These defaults are replaced from string resources in onCreate; isSiteUrl compares against
	 * their hosts, so the replacement must happen before back_url is checked.
	 */
	private String LOGIN_RET_READ = "https://books.example/sc/jump/read/";
	private String LOGIN_RET_READSET = "https://books.example/sc/jump/read_set/";
	private String LOGIN_RET_RENT = "https://books.example/sc/frm/rent/";
	/**
	 * Newline-joined Set-Cookie values built by setCookie and sent to the web viewer as the
	 * SET_COOKIE extra.
	 */
	String cookiestr = "";
	private String back_url = "";
	private String login_cookie = "";
	private String userAgentString;
	public static final String KEY_BACK_URL = "back_url";
	public static final String KEY_LOGIN_COOKIE = "login_cookie";

	public static final String LOGIN_COOKIE_PREF_NAME = "papyLoginCookie";

	/**
	 * Codes that pick the dialog message in alertLoginFailer; only LOGIN_ERR_FAILER can show text
	 * sent by the server.
	 */
	private static final int LOGIN_ERR_INPUT_ID = 1;
	private static final int LOGIN_ERR_INPUT_PASS = 2;
	private static final int LOGIN_ERR_FAILER = 3;
	private static final int LOGIN_ERR_NO_CONNECT_SERVICE = 4;
	private static final int LOGIN_ERR_NO_CONNECTED = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//URL
		LOGIN_RET_READ = getString( R.string.url_login_ret_read );
		LOGIN_RET_READSET = getString( R.string.url_login_ret_readset );
		LOGIN_RET_RENT = getString( R.string.url_login_ret_rent );

		userAgentString = PapylessCommClass.getAppBrowserUA(getApplicationContext());



		
		Intent intent = getIntent();


		// Filled below with every trimmed "name=value" piece of the incoming cookie string;
		// AsyncLogin.doLogin later merges these into the login cookies.
		arr_intent_cookie = new ArrayList<String>();
		back_url = intent.getStringExtra(KEY_BACK_URL);
		if (back_url == null) {
			back_url = "";
		}else{
			Log.d(TAG,"back_url_i="+back_url);
		}
		login_cookie = intent.getStringExtra(KEY_LOGIN_COOKIE);
		if (login_cookie == null) {
			login_cookie = "";
		}else{
			Log.d(TAG,"cookie="+login_cookie);
			// Pieces are split on ";" and then "="; a piece with no "=", or with nothing after "="
			// (split drops the trailing empty string), is neither parsed nor kept, and a value
			// containing "=" is cut at its second "=".
			String[] work_cookie = login_cookie.split(";");
			int i = 0;
			String renta_ser = "";
			String papy_ret = "";
			while (i < work_cookie.length) {
				String cookie_one = work_cookie[i];
				if(cookie_one != null && cookie_one.isEmpty() == false){
					cookie_one = cookie_one.trim();
					if(cookie_one.indexOf("=") != -1){
						String[] items =  cookie_one.split("=");
						if(items.length >= 2){
							items[0] = items[0].trim();
							items[1] = items[1].trim();
							if(items.length > 1){
								if(!items[1].equals("")){
									items[1] = items[1].trim();
								}
							}
							if(items.length > 1){
								if(items[0].equals("papy_ret")){
									// Needs at least two characters; decoding twice turns a doubly
									// percent-encoded value into plain text, and if a decode
									// throws, papy_ret keeps whatever the previous step produced.
									if(items[1].length() > 1){
										papy_ret = items[1];
										try {
											Log.d(TAG,"back_url_c_1="+papy_ret);
											papy_ret = URLDecoder.decode(papy_ret, "UTF-8");
											papy_ret = URLDecoder.decode(papy_ret, "UTF-8");
											Log.d(TAG,"back_url_c="+papy_ret);
										} catch (UnsupportedEncodingException e1) {
											e1.printStackTrace();
										} catch (IllegalArgumentException e1) {
											e1.printStackTrace();
										}
									}
								}
							}
							if(items.length > 1){
								if(items[0].equals("renta_ser")){
									if(items[1].length() > 1){
										try {
											renta_ser = URLDecoder.decode(items[1], "UTF-8");
										} catch (UnsupportedEncodingException e1) {
											e1.printStackTrace();
										} catch (IllegalArgumentException e1) {
											e1.printStackTrace();
										}
									}
								}
							}
							arr_intent_cookie.add(cookie_one);
						}
					}
				}
				i++;
			}
			Log.d(TAG,"renta_ser="+renta_ser+",papy_ret="+papy_ret);
			// An explicit back_url extra wins; otherwise renta_ser is tried first and papy_ret
			// only if that produced nothing. Examples: "s123" gives READSET?series_id=123, "p45"
			// gives READSET?pack_id=45, "678" gives READ?prd_tid=9-678, and "x1" throws
			// NumberFormatException so the papy_ret fallback applies.
			if(back_url.length() < 1){
				if(renta_ser.length() > 0){
					String renta_ser2 = renta_ser.substring(0,1);
					if(renta_ser2.equals("s") || renta_ser2.equals("p")){
						renta_ser = renta_ser.substring(1);
						String renta_ser_key = "series_id";
						if(renta_ser2.equals("p")){
							renta_ser_key = "pack_id";
						}
						back_url = LOGIN_RET_READSET + "?"+renta_ser_key+"="+renta_ser;
					}else{
						try {
							// The range check rejects zero, negatives and values of 999999999 or
							// more, leaving back_url empty for them.
							if (Integer.parseInt(renta_ser) > 0 && Integer.parseInt(renta_ser) < 999999999) {
								back_url = LOGIN_RET_READ + "?prd_tid=9-"+renta_ser;
							}
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
						}
					}
				}
				if(back_url.length() < 1){
					if(papy_ret.length() > 0){
						back_url = 	papy_ret;
					}
				}
				Log.d(TAG,"back_url="+back_url);
			}
		}
		// A back_url from either source that fails isSiteUrl is cleared, so the web viewer then
		// opens without a SET_URL.
		if(back_url.length() > 0 && !isSiteUrl(back_url)){
			Log.d(TAG,"back_url ignored");
			back_url = "";
		}
		// Only an exact match of the rent base URL gets the query added; a rent URL that already
		// carries a query is left as is.
		if(back_url.equals(LOGIN_RET_RENT)){
			back_url = LOGIN_RET_RENT + "?rct=2";
		}

		// Android requires requestWindowFeature before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_setting_login);

		setViews();
		setListeners();

		// Loaded after the views are bound because setViewSetting writes straight into them.
		PapyDBAdapter dbAdapter = new PapyDBAdapter(getApplicationContext());
		dbAdapter.open();
		Cursor cur = dbAdapter.getUserData();
		login_setting = PapyDBManager.convertCursorToLoginSetting(this,cur);
		cur.close();
		dbAdapter.close();
		setViewSetting();
	}

	/**
	 * Accepts only http or https URLs that have a host. The host is compared case-insensitively
	 * with the hosts of the three return URLs, then with the fixed site domain or any subdomain of
	 * it. The leading dot in the suffix test means a host that merely ends with the domain's
	 * letters does not match; "javascript:" URLs have no host and are rejected.
	 */
	private boolean isSiteUrl(String url)
	{
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		for (String base : new String[]{LOGIN_RET_READ, LOGIN_RET_READSET, LOGIN_RET_RENT}) {
			String baseHost = Uri.parse(base).getHost();
			if (baseHost != null && host.equalsIgnoreCase(baseHost)) {
				return true;
			}
		}
		return host.equals("books.example") || host.endsWith(".books.example");
	}

	private void setViews()
	{
		edit_text_mail = (EditText)findViewById(R.id.SettingLoginEdtiView_mail);
		edit_text_pass = (EditText)findViewById(R.id.SettingLoginEdtiView_pass);
		button_back = (Button)findViewById(R.id.SettingLoginButton_back);
		button_login = (Button)findViewById(R.id.SettingLoginButton_login);
		text_join = (TextView)findViewById(R.id.SettingLoginTextView_join);
		text_unknown_pass = (TextView)findViewById(R.id.SettingLoginTextView_unknown_pass);
		check_box_mail = (CheckBox)findViewById(R.id.SettingLoginCheckBox_mail);
		check_box_pass = (CheckBox)findViewById(R.id.SettingLoginCheckBox_pass);
	}

	private void setListeners()
	{
		button_back.setOnClickListener(new SettingButtonClickListener() );
		button_login.setOnClickListener(new SettingButtonClickListener() );
		text_join.setOnClickListener(new SettingButtonClickListener() );
		text_unknown_pass.setOnClickListener(new SettingButtonClickListener() );
		// Done on the keyboard runs the same path as the login button; returning true for every
		// action consumes all editor events.
		edit_text_pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					doLogin();
				}
				return true;
			}
		});
	}

	/**
	 * Stored values that are empty, or a missing key, leave the matching field blank.
	 */
	private void setViewSetting()
	{
		check_box_mail.setChecked(login_setting.getSaveId());
		check_box_pass.setChecked(login_setting.getSavePass());
		String str = "";
		str = getDecryption(login_setting.getIdEnc());
		edit_text_mail.setText(str);
		str = getDecryption(login_setting.getPassEnc());
		edit_text_pass.setText(str);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs on every pause, including when leaving for the web viewer. setNewKey is called before
	 * encrypting, so both fields are encrypted with the key it leaves in login_setting and are
	 * stored together with the checkbox flags.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		login_setting.setSaveId(check_box_mail.isChecked());
		login_setting.setSavePass(check_box_pass.isChecked());
		PapyLoginSettingManager.setNewKey(login_setting);
		String str = "";
		str = getEncryption(edit_text_mail.getText().toString());
		login_setting.setIdEnc(str);
		str = getEncryption(edit_text_pass.getText().toString());
		login_setting.setPassEnc(str);
		PapyLoginSettingManager.setSettingDataDB(getApplicationContext(), login_setting);

	}

	/**
	 * Text is turned into ISO-8859-1 bytes, encrypted, and mapped back one byte per char as
	 * ISO-8859-1, so the ciphertext survives being kept in a String. Returns an empty string when
	 * there is no key or when encryption throws.
	 */
	private String getEncryption(String str)
	{
		String result = "";
		byte[] data ={};
		byte[] data_result ={};

		Key key = login_setting.getKey();
		if(key == null){
			return result;
		}
		try {
			data = str.getBytes("iso-8859-1");
			data_result = PapyEncryptor.encrypt(data,login_setting.getKey());
			str = new String(data_result,"iso-8859-1");
			result = str;
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * Mirror of getEncryption; empty input returns an empty string before the key is even looked
	 * at, and any failure also yields an empty string.
	 */
	private String getDecryption(String str)
	{
		String result = "";
		byte[] data ={};
		byte[] data_result ={};
		if(str.length() < 1){
			return result;
		}

		Key key = login_setting.getKey();
		if(key == null){
			return result;
		}
		try {
			data = str.getBytes("iso-8859-1");
			data_result = PapyEncryptor.decrypt(data,login_setting.getKey());
			str = new String(data_result,"iso-8859-1");
			result = str;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * One listener class shared by all four views, dispatching on view id; the join and
	 * forgotten-password links open the web viewer at a URL taken from resources.
	 */
	private class SettingButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch(v.getId())
			{
				case R.id.SettingLoginButton_back:
				{
					finish();
				}
				break;

				case R.id.SettingLoginButton_login:
				{
					doLogin();
				}
				break;

				case R.id.SettingLoginTextView_join:
				{
					intent = new Intent( SettingLoginActivity.this.getApplicationContext(), WebViewerPapyless.class);
					intent.putExtra("URL_CODE",WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
					intent.putExtra("SET_URL",getString( R.string.url_join_ent));
					startActivity( intent );
				}
				break;

				case R.id.SettingLoginTextView_unknown_pass:
				{
					intent = new Intent( SettingLoginActivity.this.getApplicationContext(), WebViewerPapyless.class);
					intent.putExtra("URL_CODE",WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
					intent.putExtra("SET_URL",getString( R.string.url_forget));
					startActivity( intent );
				}
				break;

				default:
				break;
			}

		}
	}

	/**
	 * Checks run in order: no active network, not connected, empty id, then empty password, and at
	 * most one error dialog is shown per call. A network state of UNKNOWN is let through. Returns
	 * true only when the background login task has been started.
	 */
	private boolean doLogin() {
		String id_str = edit_text_mail.getText().toString();
		String pass_str = edit_text_pass.getText().toString();
		/* ネットワーク接続チェック（AndroidManifest.xml要)*/
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        if (info == null) {
            Log.d(TAG, "no network:");
            alertLoginFailer(LOGIN_ERR_NO_CONNECT_SERVICE);
            return false;
        }
        if (info.getState() == NetworkInfo.State.CONNECTED || info.getState() == NetworkInfo.State.UNKNOWN) {
        } else {
        	Log.d(TAG, "not connected:");
            alertLoginFailer(LOGIN_ERR_NO_CONNECTED);
            return false;
        }
		if (id_str.length() < 1) {
			alertLoginFailer(LOGIN_ERR_INPUT_ID);
		} else if (pass_str.length() < 1) {
			alertLoginFailer(LOGIN_ERR_INPUT_PASS);
		} else {
			new AsyncLogin(this).execute(id_str,pass_str);
			return true;
		}
		return false;
	}

	private void alertLoginFailer(int err_no) {
		alertLoginFailer(err_no,"");
	}

	/**
	 * err_str replaces the default message only for LOGIN_ERR_FAILER and is ignored for the other
	 * codes; an unknown code gives a dialog with a title and no message.
	 */
	private void alertLoginFailer(int err_no,String err_str) {
		AlertDialog.Builder builder = new AlertDialog.Builder (this);
		builder.setTitle(getString(R.string.pg_login_err_dlg_title));

		if (err_no == LOGIN_ERR_INPUT_ID) {
			builder.setMessage(getString(R.string.pg_login_err_input_id));
		} else if (err_no == LOGIN_ERR_INPUT_PASS) {
			builder.setMessage(getString(R.string.pg_login_err_input_pass));
		} else if (err_no == LOGIN_ERR_NO_CONNECT_SERVICE) {
			builder.setMessage(getString(R.string.pg_login_err_network1));
		} else if (err_no == LOGIN_ERR_NO_CONNECTED) {
			builder.setMessage(getString(R.string.pg_login_err_network2));
		} else if (err_no == LOGIN_ERR_FAILER) {
			String def_msg = getString(R.string.pg_login_err_def);
			if(err_str.length() > 0){
				def_msg = err_str;
			}else{
			}
			builder.setMessage(def_msg);
		}

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
    	    }
        });
		builder.create().show();
	}

	/**
	 * Example: ["a=1; path=/", "b=2"] becomes "a=1; path=/\nb=2\n"; an empty list gives an empty
	 * string.
	 */
	private void setCookie(List<String> cookies) {
		cookiestr = "";
		for (String cookie : cookies) {
			cookiestr += cookie + "\n";
		}
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP reuses a viewer already on the back stack. Without a back_url the
	 * viewer receives only the cookie extra, and finish removes this login screen from the stack.
	 */
	private void startWebView() {
		Intent intent;
		/** WebViewer */
		intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("SET_COOKIE", cookiestr);
		if(back_url.length() > 0){
			intent.putExtra("URL_CODE",WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
			intent.putExtra("SET_URL",back_url);
		}
		startActivity(intent);
		finish();
	}
	
	/**
	 * Initialized here and replaced with a fresh list in onCreate before parsing.
	 */
	private ArrayList<String> arr_intent_cookie = new ArrayList<String>();

	/**
	 * onPreExecute shows a cancellable spinner and doInBackground runs the HTTP login.
	 * onPostExecute, on the UI thread, then shows an error or forwards the cookies. Cancelling the
	 * spinner calls cancel(true), so onCancelled runs instead of onPostExecute.
	 */
	public class AsyncLogin extends AsyncTask<String, Void, List<String>> implements DialogInterface.OnCancelListener {

		private ProgressDialog dialog;
		private Context context;
		private String TAG_PAPY = "__PapyApp__";
		/**
		 * Set in doInBackground and read in onPostExecute; login_err_msg is filled from the
		 * response body when the server sends one.
		 */
		private boolean flg_login_success = false;
		private String login_status = "";
		private String login_code = "";
		private ArrayList<String> mLoginCookies;
		private String login_err_msg = "";

		public AsyncLogin(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			Log.d(TAG_PAPY, "onPreExecute");
			super.onPreExecute();

			dialog = new ProgressDialog(context);
			dialog.setTitle("Sign in");
			dialog.setMessage(getString(R.string.pg_now_logging));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(this);
			dialog.setMax(100);
			dialog.setProgress(0);
			dialog.show();
		}

		/**
		 * str[0] is the id and str[1] the password, in the order passed to execute in the outer
		 * doLogin.
		 */
		@Override
		protected List<String> doInBackground(String... str) {
			if (doLogin(str[0], str[1])) {
				Log.d(TAG_PAPY, "login sccess");
				dialog.setProgress(100);
				dialog.dismiss();
				flg_login_success = true;
			} else {
				flg_login_success = false;
				Log.d(TAG_PAPY, "login error");
			}
			return mLoginCookies;
		}

		@Override
		protected void onPostExecute(List<String> addCookies) {
			super.onPostExecute(addCookies);
			dialog.setProgress(100);
			dialog.dismiss();
			if ( !flg_login_success ) {
				alertLoginFailer(LOGIN_ERR_FAILER,login_err_msg);
			} else {
				setCookie(addCookies);
				startWebView();
			}
		}

		/**
		 * Posts a form body of mode, id and pw, URL-encoded as UTF-8, with the chk and USC1=off
		 * cookies preset. A 200, 201, 301 or 302 response has its cookies and body processed; any
		 * other status returns false at once. The result is true only when the server sets a USC1
		 * cookie whose value is neither empty nor "off".
		 */
		private boolean doLogin(String id,String pass) {
			boolean res = false;

			HttpsURLConnection connection = null;

			String access_url = getString( R.string.url_login);
			String id_str = id;
			String pass_str = pass;
			String user_agent_str = userAgentString;
			String use_for = "";
			mLoginCookies = new ArrayList<String>();
			String usc_val = null;
			ArrayList<String> check_cookie = new ArrayList<String>();
			String Key = "";
			String Value = "";

			try {
				URL apiurl = new URL(access_url);
				connection = (HttpsURLConnection) apiurl.openConnection();

				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				//おまじない
				connection.setRequestProperty("Cookie", "chk=0; USC1=off;");
				connection.setRequestProperty("User-Agent",user_agent_str);


				use_for = "mode=std&id="+URLEncoder.encode(id_str, "UTF-8")+"&pw="+URLEncoder.encode(pass_str, "UTF-8");
				OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
				out.write(use_for);
				out.close();

				/*
				 * レスポンスの以下の情報を取得
				 *  ・Set-Cookie
				 * 	・レスポンスコード
				 */
				int code = connection.getResponseCode();
				Log.d(TAG,"status=" + code);
				switch (code) {
					case HttpURLConnection.HTTP_OK:
					case HttpURLConnection.HTTP_CREATED:
					case HttpURLConnection.HTTP_MOVED_PERM:
					case HttpURLConnection.HTTP_MOVED_TEMP:
						// cookieを返す
						List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
						if(cookies != null){
							for(String value : cookies){
								mLoginCookies.add(value);
								Key = value;
								Value = "";
								
								if(value.contains(";")){
									String[] cookie_arr = value.split(";");
									String cookie_item = cookie_arr[0];
									Key = cookie_item;
									if(cookie_item.contains("=")){
										String[] cookie_item_arr = cookie_item.split("=");
										Key = cookie_item_arr[0];
										if(cookie_item_arr.length > 1){
											Value = cookie_item_arr[1];
										}
									}
								}else if(value.contains("=")){
									String[] cookie_arr = value.split("=");
									Key = cookie_arr[0];
									if(cookie_arr.length > 1){
										Value = cookie_arr[1];
									}
								}
								
								// check_cookie records every name the server set, so the merge
								// below does not add an incoming cookie of the same name.
								if(!check_cookie.contains(Key)){
									check_cookie.add(Key);
								}
								// The received USC1 value is checked against the stored one; only
								// a new-login result saves it and starts the push-data service.
								if(Key.equalsIgnoreCase("USC1")){
									usc_val = Value;
									int usc_result = 0;
									String usc = PapyNotifyDataManager.getNotifyData(getApplicationContext()).getUsc();
									usc_result = PapyNotifyDataManager.checkUsc(usc,usc_val);
									// 新規ログインと判定された時だけ USC を保存してプッシュ情報を送信する
									if(usc_result == PapyNotifyDataManager.USC_CHK_RESULT_NEWLOGIN ){
										PapyNotifyDataManager.saveUscData(getApplicationContext(),usc_val);

										Log.d(TAG,"SendPush:service_start");
										Intent intent = new Intent(getApplicationContext(), PapySendPushDataIntentService.class);
										startService(intent);
									}
								}
							}
						}
						
						// Incoming cookies whose names the server did not set are added with root
						// path and site-wide domain attributes so the web viewer sends them too.
						// An incoming USC1 is never copied, so the server's login state is the one
						// that counts.
						String[] check_cookie_split1 = null;
						for(int i=0; i < arr_intent_cookie.size(); i++){
							String str_intent_cookie = arr_intent_cookie.get(i);
							check_cookie_split1 = str_intent_cookie.split("=");
							check_cookie_split1[0] = check_cookie_split1[0].trim();
							check_cookie_split1[1] = check_cookie_split1[1].trim();
							if(!check_cookie.contains(check_cookie_split1[0])){
								if(check_cookie_split1[0].equals("USC1")){
									continue;
								}
								str_intent_cookie = check_cookie_split1[0] + "=" + check_cookie_split1[1] + ";path=/;domain=.books.example";
								mLoginCookies.add(str_intent_cookie);
							}
						}
						// usc_val holds the last USC1 value in the headers; with no USC1 header,
						// or "off", the login counts as failed even on a 200.
						if (usc_val != null && usc_val.length() >= 1 ) {
							if (usc_val.equals("off") == false ) {
								Log.e(TAG, "Login OK!");
								res = true;
							} else {
								Log.d(TAG,"logout");
							}
						} else {
							Log.d(TAG,"none USC1");
						}
						String key="Location";
						Object location;
						location = connection.getHeaderField(key);
						if(location != null){
							Log.e(TAG, "header=" + location);
						}
						// After a line starting with "<result>", any "key=value" line whose key is
						// err_msg (case-insensitive) sets login_err_msg. The split limit of 2
						// keeps any "=" inside the message, and the last such line wins.
						InputStream inputstream = connection.getInputStream();
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputstream,"UTF-8"));
						String line;
						int result_flg = 0;
						while ((line = bufferedReader.readLine()) != null) {
							if(line.startsWith("<result>")){
								result_flg = 1;
							}else if (result_flg == 1) {
								if(line.indexOf("=") != -1){
									String[] items = line.split("=",2);
									String err_key = items[0];
									String err_message = items[1];
									if(err_key.equalsIgnoreCase("err_msg")){
										login_err_msg = err_message;
									}
								}
							}
						}
						if(inputstream != null){
							inputstream.close();
						}
					break;
					default:
					return res;
				}
			} catch (MalformedURLException err) {
				err.printStackTrace();
			} catch (ProtocolException err) {
				err.printStackTrace();
			} catch (IOException err) {
				err.printStackTrace();
			} finally {
				// Runs on every exit, including the early return for other status codes and any
				// IOException.
				if (connection != null) {
					connection.disconnect();
				}
			}

			return res;
		}

		/**
		 * Runs instead of onPostExecute after cancel(true), so the spinner is dismissed here.
		 */
		protected void onCancelled() {
			Log.d(TAG_PAPY, "onCancelled");
			dialog.dismiss();
		}

		protected void onPostExecute(Long result) {
			Log.d(TAG_PAPY, "onPostExecute - " + result);
			dialog.dismiss();
		}

		/**
		 * Triggered by back or an outside tap on the cancellable spinner; cancel(true) may
		 * interrupt the background thread during the request.
		 */
		public void onCancel(DialogInterface dialog) {
			Log.d(TAG_PAPY, "Dialog onCancell... calling cancel(true)");
			cancel(true);
		}
	}

}
