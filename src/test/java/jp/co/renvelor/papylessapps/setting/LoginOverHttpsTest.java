/*
 * Drives SettingLoginActivity against ShopServer: login fills the mail and password, ticks both
 * remember boxes and taps login, and each test waits for the outcome with ShopSession.waitFor
 * instead of reading it at once. A right password starts WebViewerPapyless with the shop's cookies
 * or return URL and finishes the login screen, while a wrong one shows the shop's message in a
 * dialog and starts nothing.
 */
package jp.co.renvelor.papylessapps.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;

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
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;
import shopserver.ShopServer;

/** Login posts the credentials to the shop over HTTPS; the right password hands the cookies on. */
@RunWith(RobolectricTestRunner.class)
public class LoginOverHttpsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() {
		ShopServer.start();
	}

	private ActivityController<SettingLoginActivity> login(String mail, String password) {
		return login(new Intent(RuntimeEnvironment.getApplication(), SettingLoginActivity.class), mail, password);
	}

	/**
	 * The intent is passed in so that a test can add extras such as KEY_LOGIN_COOKIE.
	 */
	private ActivityController<SettingLoginActivity> login(Intent start, String mail, String password) {
		ActivityController<SettingLoginActivity> screen = Robolectric.buildActivity(SettingLoginActivity.class, start).setup();
		((EditText) screen.get().findViewById(R.id.SettingLoginEdtiView_mail)).setText(mail);
		((EditText) screen.get().findViewById(R.id.SettingLoginEdtiView_pass)).setText(password);
		((CheckBox) screen.get().findViewById(R.id.SettingLoginCheckBox_mail)).setChecked(true);
		((CheckBox) screen.get().findViewById(R.id.SettingLoginCheckBox_pass)).setChecked(true);
		screen.get().findViewById(R.id.SettingLoginButton_login).performClick();
		return screen;
	}

	@Test
	public void rightPasswordGivesTheStoreItsCookiesAndIsStoredEncrypted() throws Exception {
		ActivityController<SettingLoginActivity> screen = login("reader@bookshop.example", "lamp-at-the-window");
		Intent store = ShopSession.waitFor(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(WebViewerPapyless.class.getName(), store.getComponent().getClassName());
		String cookies = store.getStringExtra("SET_COOKIE");
		// The cookie must include USC1 made of 24 letters followed by 1024.
		assertTrue(cookies, cookies.matches("(?s).*USC1=[A-Za-z]{24}1024;.*"));
		assertTrue(screen.get().isFinishing());

		// The stored row is read only after the screen has been paused.
		screen.pause();
		PapyDBAdapter db = new PapyDBAdapter(app);
		db.open();
		Cursor user = db.getUserData();
		user.moveToFirst();
		String storedMail = user.getString(PapyDBAdapter.USER_NO_MAIL);
		String storedPass = user.getString(PapyDBAdapter.USER_NO_PASS);
		user.close();
		db.close();
		// Stored values must be non-empty and must not contain the plain text, yet a fresh login
		// screen shows them decoded again.
		assertFalse(storedMail.isEmpty() || storedMail.contains("reader@"));
		assertFalse(storedPass.isEmpty() || storedPass.contains("lamp"));
		SettingLoginActivity again = Robolectric.buildActivity(SettingLoginActivity.class).setup().get();
		assertEquals("reader@bookshop.example", ((EditText) again.findViewById(R.id.SettingLoginEdtiView_mail)).getText().toString());
		assertEquals("lamp-at-the-window", ((EditText) again.findViewById(R.id.SettingLoginEdtiView_pass)).getText().toString());
	}

	/** A rental number that is no int leaves the way back to the shop's return cookie. */
	@Test
	public void cookieWithAnOversizedRentalNumberReturnsToTheShopsPage() throws Exception {
		login(new Intent(app, SettingLoginActivity.class).putExtra(SettingLoginActivity.KEY_LOGIN_COOKIE,
				"renta_ser=12345678901; papy_ret=https%253A%252F%252Fbooks.example%252Fsc%252Fjump%252Fread%252F"),
				"reader@bookshop.example", "lamp-at-the-window");
		Intent store = ShopSession.waitFor(() -> shadowOf(app).getNextStartedActivity());
		assertEquals("https://books.example/sc/jump/read/", store.getStringExtra("SET_URL"));
	}

	@Test
	public void wrongPasswordShowsTheShopsMessage() throws Exception {
		login("reader@bookshop.example", "wrong");
		AlertDialog shown = ShopSession.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Progress dialogs are skipped, so the login's own progress dialog is not taken for
			// the shop's message.
			return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog) ? d : null;
		});
		assertEquals("The mail address or the password is not right.", shadowOf(shown).getMessage().toString());
		assertNotNull(shown);
		// A failed login must not start any activity.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}
}
