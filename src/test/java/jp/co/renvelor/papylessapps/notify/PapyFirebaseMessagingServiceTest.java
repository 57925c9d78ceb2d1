/*
 * Feeds a RemoteMessage built from a data bundle to PapyFirebaseMessagingService, then checks the
 * notification it posts and follows the tap into WebViewerPapyless. The WebViewPart shadow lets
 * the WebView's load be served by ShopServer, so the test checks both the URL the WebView was
 * given and the page it loaded.
 */
package jp.co.renvelor.papylessapps.notify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.game.rentaapps.R;
import jp.co.renvelor.papylessapps.WebViewPart;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;
import shopserver.ShopServer;

/** A push message is posted as a notification; tapping it opens its URL in the store, which the shop serves. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewPart.class)
public class PapyFirebaseMessagingServiceTest {

	@BeforeClass
	public static void server() {
		ShopServer.start();
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void messageIsNotifiedAndItsTapOpensTheUrl() throws Exception {
		String url = "https://www.bookstore.example/renta/sc/frm/item/123/";
		Bundle data = new Bundle();
		data.putString("title", "New volume");
		data.putString("body", "Out today");
		data.putString("url", url);
		// The "id" value becomes the notification id, and the notification is looked up under 7
		// below.
		data.putString("id", "7");
		// notify_type "zokkan" selects the notification_id_renta_zokkan channel.
		data.putString("notify_type", "zokkan");
		Robolectric.setupService(PapyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(7);
		assertEquals("New volume", shadowOf(n).getContentTitle());
		assertEquals("Out today", shadowOf(n).getContentText());
		assertEquals(app.getString(R.string.notification_id_renta_zokkan), n.getChannelId());

		// Sending the content intent acts as the user's tap; the activity it starts is read from
		// the application shadow.
		n.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(WebViewerPapyless.class.getName(), open.getComponent().getClassName());
		WebViewerPapyless store = Robolectric.buildActivity(WebViewerPapyless.class, open).setup().get();
		WebView page = store.findViewById(R.id.Webview_PapyWebView_main);
		// Both the URL handed to the WebView and the one loaded through WebViewPart must equal the
		// message's url unchanged.
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		assertEquals(url, WebViewPart.load(page));
	}
}
