/*
 * Shows an HTML page in a WebView inside a full-screen AlertDialog and can scroll to a named
 * anchor once the page has loaded. startLocalHtmlDialog stores the anchor, configures the WebView
 * and its client, chooses the URL and shows the dialog. The client's onPageFinished reads the
 * anchor field, jumps to it and then clears it. When a load fails on a URL with a fragment,
 * loadUrl moves the fragment into that same field and reloads without it, so the two callbacks
 * share that state.
 */
package jp.co.renvelor.papylessapps.help;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.game.rentaapps.R;

import jp.co.renvelor.papylessapps.common.PapylessCommClass;

public class LocalHtmlDialog {

	private WebView webView;
	/**
	 * Fragment to jump to after the next finished page load; an empty string means no jump.
	 */
	private String anchor = "";
	private static final String TAG = LocalHtmlDialog.class.getSimpleName();

	public void startLocalHtmlDialog(Context mContext,View view, String start_url,String anchor) {
		this.anchor = anchor;

		this.webView = (WebView) view.findViewById(R.id.HelpDialog_webview_main);
		this.webView.requestFocus();

		// webview用にUserAgentをカスタマイズ
		String userAgent = this.webView.getSettings().getUserAgentString()+" "
										+PapylessCommClass.APP_CLIENT_NAME
										+PapylessCommClass.getAppVersionName(mContext);
		this.webView.getSettings().setUserAgentString(userAgent);

		// WebView Settings
		WebSettings websettings = this.webView.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setSaveFormData(false);
		websettings.setSavePassword(false);
		//ズーム
		websettings.setSupportZoom(true);
		websettings.setBuiltInZoomControls(true);
		websettings.setLoadWithOverviewMode(true);	//小さい画面のモバイル端末の場合は縮小して表示する
		websettings.setUseWideViewPort(true);		//viewportタグが設定されているものは、その指定通りに表示する
		
		//ファイルURLへのアクセスを禁止する
		websettings.setAllowFileAccess(false);
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				//anchorが指定されている場合はそこまで移動
				if(!LocalHtmlDialog.this.anchor.equals("")){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						// evaluateJavascript exists only from API 19 (KITKAT); older versions run
						// the same script through a javascript: URL. Setting location.hash scrolls
						// to the element with that name.
						view.evaluateJavascript("javascript:location.hash=\""+LocalHtmlDialog.this.anchor+"\"", null);
					}
					else
					{
						view.loadUrl("javascript:location.hash=\"" + LocalHtmlDialog.this.anchor + "\"");
					}
					Log.d(TAG, "anchor="+LocalHtmlDialog.this.anchor);
					
				}else{
					Log.d(TAG, "anchor is not set="+LocalHtmlDialog.this.anchor);
				}
				// Clearing the anchor makes the jump happen once, so later pages opened from links
				// inside the dialog do not jump again.
				LocalHtmlDialog.this.anchor = "";
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				// If the failing URL has a fragment, it is split off and stored as the anchor, and the page
				// is reloaded without it. onPageFinished then jumps to the anchor.
				if (failingUrl != null && failingUrl.indexOf("#") != -1) {
					loadUrl(failingUrl);
				}
			}
		});

		// The default URL is the help URL resource with the anchor appended directly to it.
		String url = mContext.getString(R.string.com_help_url) + this.anchor;

		// start_urlがなければヘルプのurlへ遷移
		if(start_url.length() > 10){
			url = start_url;
		}
		this.webView.loadUrl(url);

		AlertDialog alertDialog = new AlertDialog.Builder(mContext)
						.setView(view)
						.setPositiveButton("閉じる", null)
						.create();
		// FLAG_FULLSCREEN hides the status bar while the dialog is shown.
		alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
										 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		alertDialog.show();
	}

	/**
	 * URLからアンカーを切り出して保持し、アンカーを除いたURLを読み込む
	 * @param failingUrl 読み込みに失敗したURL
	 */
	private void loadUrl(String failingUrl){
		String new_url = failingUrl;
		// For example "page.html#faq" stores "faq" as the anchor and loads "page.html"; the
		// reloaded URL has no '#', so a second failure does not come back here through
		// onReceivedError.
		int sharp_pos = failingUrl.indexOf("#");
		if(sharp_pos == -1){
			this.anchor = "";
		}else{
			this.anchor = failingUrl.substring(sharp_pos+1);
			Log.d(TAG, "anchor set="+this.anchor);
			new_url = failingUrl.substring(0,sharp_pos);
		}
		this.webView.loadUrl(new_url);
	}

}
