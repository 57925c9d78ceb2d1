/*
 * Checks where the splash activity sends the user, by launching it with different intents and
 * stored state and reading the first activity it starts. route() builds the splash and runs one
 * second of the main looper. It then takes the next started intent from the application's queue.
 * Settings saved with saveStartTabSetting persist within a test, so each later route() sees the
 * setting saved just before it.
 */
package jp.co.renvelor.papylessapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.co.renvelor.papylessapps.bookshelf.BookshelfActivity;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.download.DLStartActivity;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;

/** Splash routing: the start-screen setting, the return from a download start, push and deep links. */
@RunWith(RobolectricTestRunner.class)
public class MainSplashActivityTest {

	/**
	 * Shared by every route() call, so each call reads the same started-activity queue.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Returns null when the splash starts nothing within one second, as when it shows a dialog
	 * instead.
	 */
	private Intent route(Intent start) {
		Robolectric.buildActivity(MainSplashActivity.class, start).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void startTabSettingChoosesTheFirstScreen() {
		// With no start-tab setting saved, the splash opens the vertical-comic page of the web
		// viewer.
		Intent next = route(new Intent(app, MainSplashActivity.class));
		assertEquals(WebViewerPapyless.class.getName(), next.getComponent().getClassName());
		assertEquals(WebViewerPapyless.WEB_VIEW_URL_CODE_TATECOMI, next.getIntExtra("URL_CODE", -1));

		// Setting 2 picks the bookshelf and setting 1 the free page, as the following two routes
		// check.
		PapyDataManager.saveStartTabSetting(app, 2);
		next = route(new Intent(app, MainSplashActivity.class));
		assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());

		PapyDataManager.saveStartTabSetting(app, 1);
		next = route(new Intent(app, MainSplashActivity.class));
		assertEquals(WebViewerPapyless.WEB_VIEW_URL_CODE_FREE, next.getIntExtra("URL_CODE", -1));
	}

	/**
	 * The given string is stored as the previously run version before the launch. The dialog
	 * record is cleared so that getLatestAlertDialog sees only a dialog from this launch.
	 */
	private Intent routeAfterVersion(String previous) throws Exception {
		try (FileOutputStream out = app.openFileOutput(PapylessCommClass.FILE_NAME_VERSION, 0)) {
			out.write(previous.getBytes("UTF-8"));
		}
		ShadowAlertDialog.reset();
		return route(new Intent(app, MainSplashActivity.class));
	}

	/** This build is 2.5.0: its notice is for updates from before 2.5.0 only. */
	@Test
	public void versionNoticeOnlyForUpdatesFromBefore250() throws Exception {
		// A previous version above 2.5.0 gets no notice, and the splash routes straight on.
		Intent next = routeAfterVersion("2.6.1");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(WebViewerPapyless.class.getName(), next.getComponent().getClassName());

		// From 2.4.9 the notice is shown, and the splash starts nothing while it waits, so route()
		// returns null.
		next = routeAfterVersion("2.4.9");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(next);
	}

	@Test
	public void returnFromDownloadStartOpensTheFirstShelf() {
		Intent next = route(new Intent(app, MainSplashActivity.class).putExtra("from", "dl_start"));
		assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
		// The shelf is opened with sort_no 0.
		assertEquals(0, next.getIntExtra("sort_no", -1));
	}

	@Test
	public void pushExtrasOpenTheirUrlInTheStore() {
		String url = "https://www.bookstore.example/renta/sc/frm/item/123/";
		Intent next = route(new Intent(app, MainSplashActivity.class)
				.putExtra("title", "t").putExtra("body", "b").putExtra("url", url));
		assertEquals(WebViewerPapyless.class.getName(), next.getComponent().getClassName());
		// The push's URL goes into SET_URL, and URL_CODE tells the viewer to open that URL.
		assertEquals(WebViewerPapyless.WEB_VIEW_URL_CODE_SET, next.getIntExtra("URL_CODE", -1));
		assertEquals(url, next.getStringExtra("SET_URL"));

		// A push without a usable URL opens the first screen.
		next = route(new Intent(app, MainSplashActivity.class)
				.putExtra("title", "t").putExtra("body", "b").putExtra("url", ""));
		assertEquals(WebViewerPapyless.class.getName(), next.getComponent().getClassName());
		assertEquals(WebViewerPapyless.WEB_VIEW_URL_CODE_TATECOMI, next.getIntExtra("URL_CODE", -1));
	}

	@Test
	public void contentDeepLinkStartsTheDownload() {
		// A host under the store's domain with this path is passed on to DLStartActivity with the
		// link as its data and "top" as its from extra.
		Uri link = Uri.parse("https://dre.books.example/sc/android.cgi?go=x");
		Intent next = route(new Intent(Intent.ACTION_VIEW, link));
		assertEquals(DLStartActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(link, next.getData());
		assertEquals("top", next.getStringExtra("from"));

		// A host outside the store's domains that merely holds "dre" opens the first screen.
		next = route(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dre.elsewhere.test/sc/android.cgi?go=x")));
		assertEquals(WebViewerPapyless.class.getName(), next.getComponent().getClassName());
		// Here the link is dropped: the viewer gets no data.
		assertNull(next.getData());
	}

	@Test
	public void finishFlagEndsTheApp() {
		// Only create() is run. The flag makes the splash finish during onCreate, before it routes
		// anywhere.
		MainSplashActivity splash = Robolectric.buildActivity(MainSplashActivity.class,
				new Intent(app, MainSplashActivity.class).putExtra("flg_end", 1)).create().get();
		assertTrue(splash.isFinishing());
	}
}
