package jp.co.renvelor.papylessapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.game.rentaapps.R;
import jp.co.renvelor.papylessapps.setting.SettingLoginActivity;

/** Test helpers: waiting for the app's background work, and logging in through the app's login screen. */
public class ShopSession {

	/** Runs the main looper until what() answers non-null (10 s at most). */
	public static <T> T waitFor(Supplier<T> what) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T got = what.get();
			if (got != null) {
				return got;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Logs in on SettingLoginActivity; returns the store screen it opens (with the shop's cookies). */
	public static Intent logIn(String mail, String password) throws InterruptedException {
		Activity login = Robolectric.buildActivity(SettingLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.SettingLoginEdtiView_mail)).setText(mail);
		((EditText) login.findViewById(R.id.SettingLoginEdtiView_pass)).setText(password);
		login.findViewById(R.id.SettingLoginButton_login).performClick();
		return waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The next started service of that class (others started before it are passed over), or null. */
	public static Intent nextService(Class<?> service) {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(service.getName())) {
				return next;
			}
		}
		return null;
	}
}
