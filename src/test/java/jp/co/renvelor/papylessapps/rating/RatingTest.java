/*
 * Drives the app rating flow against ShopServer through WebViewerPapyless and the rating dialogs.
 * Opening the store's top screen queues AppRatingIntentService to fetch the rating setting; run
 * executes each queued service on the test thread and idles, and the status in
 * PapyAppRatingSettingManager's setting file shows how far the flow got. rateAtTheTop saves a user
 * id, fetches the setting, triggers the star question on the top page, rotates the screen, and
 * answers it. The tests show that two stars leads to AppRatingFeedbackDialogActivity and five
 * stars to AppRatingGooglePlayDialogActivity, each posting its answer through another queued
 * service.
 */
package jp.co.renvelor.papylessapps.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.game.rentaapps.R;
import jp.co.renvelor.papylessapps.ShopSession;
import jp.co.renvelor.papylessapps.common.PapyUserData;
import jp.co.renvelor.papylessapps.common.PapyUserDataManager;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;
import shopserver.ShopServer;

/** The rating request is fetched from the rating server and stored; the rating dialogs post the answers. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() {
		ShopServer.start();
	}

	private void run(Intent service) {
		// Failing here makes a service that was never queued show up as an assertion failure
		// rather than a NullPointerException.
		assertNotNull(service);
		Robolectric.buildIntentService(AppRatingIntentService.class, service).create().get().onHandleIntent(service);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** As a user the app knows: the store screen fetches the rating setting, the next one asks at the shop's top page. */
	private void rateAtTheTop(String userId, float stars) {
		// The user id is saved before the store opens; the tests use 1024 and 2048.
		PapyUserData user = PapyUserDataManager.getUserData(app);
		user.setLatestUserID(userId);
		PapyUserDataManager.saveUserData(app, user);
		Robolectric.buildActivity(WebViewerPapyless.class, new Intent(app, WebViewerPapyless.class).putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_TOP)).setup();
		run(ShopSession.nextService(AppRatingIntentService.class));
		PapyAppRatingSetting stored = PapyAppRatingSettingManager.readRatingSettingFile(app);
		// The fetched setting must be stored as waiting to show the dialog, with id r2026a and
		// timing "top".
		assertEquals(PapyAppRatingSetting.RATING_STATUS_WAIT_SHOW_DIALOG, stored.getRatingStatus());
		assertEquals("r2026a", stored.getRatingId());
		assertEquals("top", stored.getRatingTiming());

		ActivityController<WebViewerPapyless> store = Robolectric.buildActivity(WebViewerPapyless.class,
				new Intent(app, WebViewerPapyless.class).putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_TOP)).setup();
		WebView web = store.get().findViewById(R.id.Webview_PapyWebView_main);
		// Starting a page load on the top URL triggers the question, and idling lets it be shown.
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://main.bookshop.example/?top", null);
		shadowOf(Looper.getMainLooper()).idle();
		// After recreation the latest dialog must still carry the question, so it survives the
		// screen turning.
		store.recreate(); // the screen turns while the question is shown
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please rate the bookshop app.", shadowOf(ask).getMessage().toString());
		((RatingBar) ask.findViewById(R.id.daialog_rating_RatingBar)).setRating(stars);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The answer is posted by another queued service, after which the status becomes
		// SEND_RATING.
		run(ShopSession.nextService(AppRatingIntentService.class));
		assertEquals(PapyAppRatingSetting.RATING_STATUS_SEND_RATING, PapyAppRatingSettingManager.readRatingSettingFile(app).getRatingStatus());
	}

	@Test
	public void lowRatingAsksForFeedbackAndPostsIt() {
		rateAtTheTop("1024", 2);
		// Two stars opens the feedback dialog activity, which the test must build itself.
		Intent host = shadowOf(app).getNextStartedActivity();
		assertEquals(AppRatingFeedbackDialogActivity.class.getName(), host.getComponent().getClassName());
		Robolectric.buildActivity(AppRatingFeedbackDialogActivity.class, host).setup();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What should we improve?(200文字以内)", shadowOf(feedback).getMessage().toString());
		((EditText) feedback.findViewById(R.id.daialog_rating_feedback_EditText)).setText("Bigger page numbers");
		feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Posting the feedback stores its id f2026a and leaves the status at SEND_RATING.
		run(ShopSession.nextService(AppRatingIntentService.class));
		PapyAppRatingSetting done = PapyAppRatingSettingManager.readRatingSettingFile(app);
		assertEquals("f2026a", done.getFeedbackId());
		assertEquals(PapyAppRatingSetting.RATING_STATUS_SEND_RATING, done.getRatingStatus());
	}

	@Test
	public void highRatingOffersTheStoreAndLogsTheAnswer() {
		rateAtTheTop("2048", 5);
		Intent host = shadowOf(app).getNextStartedActivity();
		assertEquals(AppRatingGooglePlayDialogActivity.class.getName(), host.getComponent().getClassName());
		Robolectric.buildActivity(AppRatingGooglePlayDialogActivity.class, host).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining the store offer is still posted and moves the status to SEND_STORE_DIALOG.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		run(ShopSession.nextService(AppRatingIntentService.class));
		assertEquals(PapyAppRatingSetting.RATING_STATUS_SEND_STORE_DIALOG, PapyAppRatingSettingManager.readRatingSettingFile(app).getRatingStatus());
	}
}
