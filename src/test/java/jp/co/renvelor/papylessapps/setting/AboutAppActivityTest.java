/*
 * Opens AboutAppActivity and checks that its label shows "Version:" directly followed by the
 * version name, with no space, and that the OK button finishes the screen.
 */
package jp.co.renvelor.papylessapps.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.game.rentaapps.R;

/** About: shows the app's version from the manifest, OK closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutAppActivityTest {

	@Test
	public void showsVersionAndCloses() {
		AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
		assertEquals("Version:2.5.0", ((TextView) about.findViewById(R.id.AboutApp_Text_version)).getText().toString());
		about.findViewById(R.id.AboutApp_Button_ok).performClick();
		assertTrue(about.isFinishing());
	}
}
