/*
 * Checks that the device token and the USC are registered with the shop through
 * PapySendPushDataIntentService, which the test runs directly on the intent that login or a token
 * refresh queued. Results are read from PapyNotifyDataManager: after a send, the old USC and old
 * token equal the current ones and the not-send flag is cleared; a refused send keeps the flag
 * set.
 */
package jp.co.renvelor.papylessapps.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.renvelor.papylessapps.ShopSession;
import shopserver.ShopServer;

/** The device token and the user's USC cookie are registered with the shop, again on a new token. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() {
		ShopServer.start();
	}

	private void tokenRefresh() {
		Robolectric.buildService(PapyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
	}

	private void send(Intent intent) {
		Robolectric.buildIntentService(PapySendPushDataIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	@Test
	public void loginAndTokenRefreshRegisterTheDevice() throws Exception {
		// Before any login, a token refresh must not queue a send.
		tokenRefresh();
		assertNull(ShopSession.nextService(PapySendPushDataIntentService.class));

		ShopSession.logIn("second@bookshop.example", "harbour-boats-7");
		send(ShopSession.nextService(PapySendPushDataIntentService.class));
		PapyNotifyData sent = PapyNotifyDataManager.getNotifyData(app);
		// The USC the shop issues for this account ends in 2048.
		assertTrue(sent.getUsc().endsWith("2048"));
		// Old values equal to the current ones record that this pair was the one sent.
		assertEquals(sent.getUsc(), sent.getOldUsc());
		assertEquals(sent.getDevToken(), sent.getOldDevToken());
		assertFalse(sent.getFlgNotSend());

		// Firebase renews the device token
		Files.write(new File(app.getFilesDir(), "firebase_iid_token").toPath(), "renewed-device-token-2".getBytes());
		tokenRefresh();
		send(ShopSession.nextService(PapySendPushDataIntentService.class));
		PapyNotifyData resent = PapyNotifyDataManager.getNotifyData(app);
		assertEquals("renewed-device-token-2", resent.getOldDevToken());
		assertFalse(resent.getFlgNotSend());
	}

	@Test
	public void aUscTheShopNeverGaveIsRefusedAndKeptForLater() {
		tokenRefresh();
		// This USC, 24 letters followed by 77, was never issued by the shop, so the send is
		// refused.
		PapyNotifyDataManager.saveUscData(app, "ABCDEFGHIJKLMNOPQRSTUVWX77");
		PapyNotifyDataManager.saveNotSendFlg(app, true);
		send(new Intent(app, PapySendPushDataIntentService.class));
		PapyNotifyData data = PapyNotifyDataManager.getNotifyData(app);
		assertTrue(data.getFlgNotSend());
		// The flag stays set and the old USC differs from the current one, which keeps the data
		// for a later send.
		assertNotEquals(data.getUsc(), data.getOldUsc());
	}
}
