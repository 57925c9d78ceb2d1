package jp.co.renvelor.papylessapps.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.game.rentaapps.R;
import jp.co.renvelor.papylessapps.MainSplashActivity;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.help.HelpActivity;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;

/** Settings: start screen, clear the download cache, help menu, local help dialog, finish the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private SettingActivity open() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void startScreenChoiceIsStored() {
		open().findViewById(R.id.SettingTextView_main_settings).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.setting_stpage_shelf), dialog.getListView().getAdapter().getItem(3));
		shadowOf(dialog).clickOnItem(3);
		ok();
		assertEquals(2, PapyDataManager.getStartTabSetting(app));
	}

	@Test
	public void clearCacheEndsTheDownloadsInProgress() {
		new PapyDataManager().saveNowDLBookData(app, "9-100-1");
		open().findViewById(R.id.SettingTextView_about_clear_cache).performClick();
		ClearCacheActivity clear = Robolectric.buildActivity(ClearCacheActivity.class, next()).setup().get();
		assertTrue(shadowOf((android.view.ViewGroup) clear.findViewById(android.R.id.content)).innerText().contains("Empties the list of unfinished downloads"));
		clear.findViewById(R.id.CCache_Button_clear_cache).performClick();
		ok();
		assertTrue(new PapyDataManager().getNowDLBookArray(app).isEmpty());
		assertEquals("DLキャッシュをクリアしました", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpMenuOpensItsPages() {
		open().findViewById(R.id.SettingTextVew_help).performClick();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next()).setup().get();
		help.findViewById(R.id.HelpHTML_TextView_web_qanda).performClick();
		Intent web = next();
		assertEquals(WebViewerPapyless.class.getName(), web.getComponent().getClassName());
		assertEquals(WebViewerPapyless.WEB_VIEW_URL_CODE_Q_AND_A, web.getIntExtra("URL_CODE", -1));
		help.findViewById(R.id.HelpHTML_TextView_clear_dl_cash).performClick();
		assertEquals(ClearCacheActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void modelChangeHelpShowsTheLocalPage() {
		open().findViewById(R.id.SettingTextView_about_model_change).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		WebView page = dialog.findViewById(R.id.HelpDialog_webview_main);
		assertEquals("file:///android_asset/help/localHTML_model_change.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void finishAppEndsItThroughTheSplash() {
		open().findViewById(R.id.SettingTextView_end_app).performClick();
		ok();
		Intent end = next();
		assertEquals(MainSplashActivity.class.getName(), end.getComponent().getClassName());
		assertTrue((end.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(Robolectric.buildActivity(MainSplashActivity.class, end).create().get().isFinishing());
	}
}
