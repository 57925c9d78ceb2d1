package jp.co.renvelor.papylessapps;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's part of a WebView in tests (Robolectric's WebView loads nothing): remembers the last
 * WebView the app loaded a URL into, and loads that URL from the shop server stand-in as a WebView
 * would (store cookies sent, redirects followed), then tells the app's WebViewClient the page
 * started and finished at the URL it ended on; a page the server refuses (4xx, 5xx) throws. Register with @Config(shadows = WebViewPart.class).
 */
@Implements(WebView.class)
public class WebViewPart extends ShadowWebView {

	private static WebView last;

	@RealObject
	private WebView real;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		last = real;
	}

	public static WebView last() {
		return last;
	}

	/** Loads the last URL given to the WebView; returns the URL of the page it ends on. */
	public static String load(WebView view) throws IOException {
		String url = shadowOf(view).getLastLoadedUrl();
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		con.setRequestProperty("User-Agent", view.getSettings().getUserAgentString());
		try (InputStream in = con.getInputStream()) {
			in.readAllBytes();
		}
		String end = con.getURL().toString();
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, end, null);
		client.onPageFinished(view, end);
		return end;
	}
}
