package jp.co.renvelor.papylessapps.webviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.iid.FirebaseInstanceId;

import app.game.rentaapps.R;
import jp.co.renvelor.papylessapps.billing.BillingActivity;
import jp.co.renvelor.papylessapps.data.download.DLStartActivity;
import jp.co.renvelor.papylessapps.notify.PapyFirebaseInstanceIdService;
import jp.co.renvelor.papylessapps.setting.SettingLoginActivity;
import shopserver.ShopServer;

/** The store screen's handling of the links on the shop's pages. */
@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private WebViewerPapyless store;
	private WebView web;

	@BeforeClass
	public static void server() {
		ShopServer.start();
	}

	/** The links on the shop's top page, as the server serves it. */
	private static List<String> storeLinks() throws Exception {
		String page;
		try (InputStream in = new URL("https://www.bookshop.example/").openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		List<String> links = new ArrayList<>();
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		while (m.find()) {
			links.add(m.group(1).replace("&amp;", "&"));
		}
		return links;
	}

	/** What the store screen starts when the WebView is sent to the URL. */
	private Intent tap(String url) {
		if (store == null) {
			store = Robolectric.buildActivity(WebViewerPapyless.class, new Intent(app, WebViewerPapyless.class).putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_TOP)).setup().get();
			web = store.findViewById(R.id.Webview_PapyWebView_main);
			while (shadowOf(app).getNextStartedActivity() != null) {
			}
		}
		assertTrue(url, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void shopLinksOpenTheirScreens() throws Exception {
		List<String> links = storeLinks();
		String content = links.get(0);
		Intent download = tap(content);
		assertEquals(DLStartActivity.class.getName(), download.getComponent().getClassName());
		assertEquals(content, download.getData().toString());

		String login = links.get(links.size() - 1);
		assertTrue(login, login.endsWith("/login.cgi"));
		assertEquals(SettingLoginActivity.class.getName(), tap(login).getComponent().getClassName());
		Intent loginBack = tap(login + "?tgt=" + java.net.URLEncoder.encode("https://www.bookshop.example/renta/sc/frm/rent/", "UTF-8"));
		assertEquals("https://www.bookshop.example/renta/sc/frm/rent/", loginBack.getStringExtra("back_url"));
		// An empty return URL still opens the login, with no way back.
		Intent noBack = tap(login + "?tgt=");
		assertEquals(SettingLoginActivity.class.getName(), noBack.getComponent().getClassName());
		assertEquals(null, noBack.getStringExtra("back_url"));

		String pay = "https://bill.bookshop.example/ecs5/164/sc/pay_st.cgi?item_id=point_500";
		Intent billing = tap(pay);
		assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
		assertEquals(pay, billing.getStringExtra("URL_CODE"));
	}

	@Test
	public void mailAndOtherSitesGoToTheirApps() {
		Intent mail = tap("mailto:support@bookshop.example");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@bookshop.example", mail.getData().toString());
		Intent outside = tap("https://twitter.com/bookshop");
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://twitter.com/bookshop", outside.getData().toString());
	}

	@Test
	public void accountPageIsLoadedWithThePushHeaders() {
		// Firebase hands the app its device token first
		Robolectric.buildService(PapyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
		String account = "https://www.bookshop.example/renta/sc/account.cgi";
		tap(account);
		assertEquals(account, shadowOf(web).getLastLoadedUrl());
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		assertNotNull(headers);
		assertEquals(FirebaseInstanceId.getInstance().getToken(), headers.get("X_HD_DEV_TKN"));
		assertEquals(32, headers.get("X_HD_TKN_HASH").length());
		assertTrue(headers.containsKey("X_HD_DEV_NOTIFICATION_ENABLED"));
	}
}
