/*
 * Drives point purchases through the login screen, the store's web viewer and BillingActivity
 * against a locally started shop server. A logged-in store screen is built first. Its cookies are
 * also given to the billing host. Each billing screen's outcome is read from the first dialog that
 * is neither a progress dialog nor the phrase told() skips. The in-app billing service's paid flag
 * and the JVM cookie handler are static. They are reset around each test so that one test's
 * purchase or session does not reach the next.
 */
package jp.co.renvelor.papylessapps.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.net.CookieHandler;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.game.rentaapps.R;
import jp.co.renvelor.papylessapps.ShopSession;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;
import shopserver.ShopServer;

/** Buying points: the session is checked with the shop's billing server; unpaid purchases are reported. */
@RunWith(RobolectricTestRunner.class)
public class PointsPurchaseTest {

	/**
	 * Its item_id, point_500, is the same product the last test buys through the billing service.
	 */
	private static final String PAY = "https://bill.bookshop.example/ecs5/164/sc/pay_st.cgi?item_id=point_500";
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() {
		// Started once for the class, before any test logs in.
		ShopServer.start();
	}

	@Before
	public void newProcess() {
		// the download service sets the JVM-wide cookie handler; on a device it ends with the app's process
		CookieHandler.setDefault(null);
	}

	@After
	public void unpaid() {
		// The flag is static in InAppBillingStandIn, so it would otherwise carry a paid purchase
		// into the next test.
		InAppBillingStandIn.paid = false;
	}

	/** The store screen of a logged-in user (it holds the shop's cookies). */
	private WebViewerPapyless loggedInStore() throws Exception {
		// The intent the login screen starts carries the shop's cookies in SET_COOKIE as
		// newline-separated cookie strings.
		Intent store = ShopSession.logIn("reader@bookshop.example", "lamp-at-the-window");
		// Robolectric's cookie store matches hosts exactly; a device's also gives the shop's
		// ".bookshop.example" cookies to bill.bookshop.example
		for (String cookie : store.getStringExtra("SET_COOKIE").split("\n")) {
			CookieManager.getInstance().setCookie("https://bill.bookshop.example/", cookie);
		}
		// Built from the login's intent so that the store screen gets those extras.
		return Robolectric.buildActivity(WebViewerPapyless.class, store).setup().get();
	}

	/**
	 * Waits up to ten seconds, through ShopSession.waitFor, for the first showing alert with a
	 * message. Progress dialogs are passed over, as are messages holding the phrase tested below.
	 * It returns that message, and a timeout throws AssertionError.
	 */
	private String told(Intent billing) throws Exception {
		Robolectric.buildActivity(BillingActivity.class, billing).setup();
		AlertDialog shown = ShopSession.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog) && shadowOf(d).getMessage() != null
					&& !shadowOf(d).getMessage().toString().contains("決済の確認") ? d : null;
		});
		return shadowOf(shown).getMessage().toString();
	}

	@Test
	public void unpaidPurchaseIsReportedAfterTheSessionCheck() throws Exception {
		WebViewerPapyless store = loggedInStore();
		WebView web = store.findViewById(R.id.Webview_PapyWebView_main);
		// Handing PAY to the WebViewClient, as a tapped link would, is what starts
		// BillingActivity.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAY);
		Intent billing = shadowOf(app).getNextStartedActivity();
		assertTrue(told(billing).startsWith("購入は完了していません。"));
		// The purchase was reported unfinished, so no billing flag is left to retry.
		assertFalse(PapyBillingManager.is_exists_billing_flag(app));
	}

	@Test
	public void withoutALoginTheShopRefusesTheSession() throws Exception {
		// No cookies reach the billing host in this test, and the shop's refusal arrives as this
		// English message.
		assertEquals("Please log in to the shop again.", told(new Intent(app, BillingActivity.class).putExtra("URL_CODE", PAY)));
	}

	@Test
	public void anUnconfirmedPurchaseIsPostedAgain() throws Exception {
		// Google Play completed a purchase whose points the shop never confirmed
		InAppBillingStandIn.paid = true;
		IInAppBillingService play = IInAppBillingService.Stub.asInterface(null);
		// Records a purchase in the billing service under an earlier session, unconsumed.
		play.getBuyIntent(3, app.getPackageName(), "point_500", "inapp", "earlier-session");
		// Saves the local flag that marks the purchase as not yet confirmed by the shop, timed
		// now.
		PapyBillingManager.write_billing_flag(app, "point_500", String.valueOf(System.currentTimeMillis()));

		// Logging in and opening the store is enough to bring up the question about the
		// unconfirmed purchase.
		loggedInStore();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().startsWith("ポイント付与の確認が取れていない決済がありました。"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posts, which starts the repost activity.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent repost = shadowOf(app).getNextStartedActivity();
		assertEquals("REUQEST_REPOST", repost.getStringExtra("REPOST_REQ"));
		assertEquals("ポイントを付与しました。", told(repost));
		assertFalse(PapyBillingManager.is_exists_billing_flag(app));
		// The purchase was consumed once the shop confirmed it, so the service lists no owned
		// purchases.
		assertTrue(play.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}
}
