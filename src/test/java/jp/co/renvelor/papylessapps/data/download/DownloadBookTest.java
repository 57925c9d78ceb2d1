/*
 * Runs a store download end to end against ShopServer, from a content link through stored files,
 * the database row, progress broadcasts and the screens that follow. The download helper opens
 * DLStartActivity on an ACTION_VIEW intent, confirms its question, checks the page loaded through
 * the WebViewPart shadow, then takes the DLContentsIntentService intent the activity queued and
 * runs it synchronously. The two-argument form lets a test pass a subclass of the service that
 * rewrites its intent or intercepts its broadcasts. Expected sizes, page counts and bytes come
 * from the stub files under stubs/server/data/books.
 */
package jp.co.renvelor.papylessapps.data.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.game.rentaapps.R;
import jp.co.renvelor.papylessapps.ProcessMemoryPart;
import jp.co.renvelor.papylessapps.WebViewPart;
import jp.co.renvelor.papylessapps.bookshelf.BookshelfActivity;
import jp.co.renvelor.papylessapps.bookshelf.SortableListViewLayout;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBManager;
import jp.co.renvelor.papylessapps.viewer.image.ImageViewerActivity;
import shopserver.ShopServer;

/** A store content link downloads a book from the shop server stand-in; a refused one shows the error. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WebViewPart.class, ProcessMemoryPart.class })
public class DownloadBookTest {

	private final Application app = RuntimeEnvironment.getApplication();

	// The shop server is started once for the class, before any test runs.
	@BeforeClass
	public static void server() {
		ShopServer.start();
	}

	private DLStartActivity download(String link) throws Exception {
		return download(link, new DLContentsIntentService());
	}

	/** DLStartActivity for the link: OK on its question, the WebView part, then the service it starts, run by the given one. */
	private DLStartActivity download(String link, DLContentsIntentService runner) throws Exception {
		// The link is passed as intent data, as if it had been tapped in a browser.
		DLStartActivity start = Robolectric.buildActivity(DLStartActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the click handler run and the page load start before the WebView is
		// inspected.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(WebViewPart.load(WebViewPart.last()).contains("/sc/view_pack/"));
		// The activity does not run the download itself; the started service intent is taken from
		// the application shadow and checked to be DLContentsIntentService.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DLContentsIntentService.class.getName(), service.getComponent().getClassName());
		// create() then a direct onHandleIntent call runs the whole download on the test thread on
		// the given instance, so overrides in that instance take effect.
		IntentServiceController.of(runner, service).create().get().onHandleIntent(service);
		shadowOf(Looper.getMainLooper()).idle();
		return start;
	}

	// The tests that expect nothing stored assert that this returns null.
	private BookData bookRow(String prdId) {
		PapyDBAdapter db = new PapyDBAdapter(app);
		db.open();
		BookData book = PapyDBManager.convertCursorToBookData(db.getBookData(prdId));
		db.close();
		return book;
	}

	@Test
	public void imageBookIsStoredShelvedAndShown() throws Exception {
		DLStartActivity start = download("https://dcs.bookshop.example/sc/dc/csrv.cgi?pid=1-1001-1&br_id=1");
		// The stored product id differs from the pid in the link, for example 1-1001-1 becomes
		// 9-1001-1.
		String prd = "9-1001-1";

		long pages = 0;
		// The .res file must hold every page byte, so its length equals the sum of the stub page
		// sizes.
		for (File page : new File("stubs/server/data/books/" + prd + "/pages").listFiles()) {
			pages += page.length();
		}
		assertEquals(pages, app.getFileStreamPath(prd + ".res").length());
		assertTrue(app.getFileStreamPath(prd + ".jpg").length() > 0);
		// The .idx file has one line per page, three here, matching getPageMax below.
		assertEquals(3, java.nio.file.Files.readAllLines(app.getFileStreamPath(prd + ".idx").toPath()).size());
		Intent progress = null;
		// Only the last "contents" broadcast is kept, so saved_size equal to contents_size shows
		// the transfer reported itself complete.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("contents".equals(sent.getStringExtra("res_type"))) {
				progress = sent;
			}
		}
		assertEquals(pages, progress.getLongExtra("saved_size", -1));
		assertEquals(pages, progress.getLongExtra("contents_size", -1));
		BookData book = bookRow(prd);
		assertEquals("The Lighthouse Keeper", book.getTitle());
		assertEquals(3, book.getPageMax());
		assertEquals("jpg", book.getExt());

		// Finishing the download closes DLStartActivity and starts BookshelfActivity.
		assertTrue(start.isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(BookshelfActivity.class.getName(), next.getComponent().getClassName());
		BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup pager = shelf.findViewById(R.id.BookShelf_ViewPager_main);
		// The pager's first child is the first shelf, and the new book must be its first entry.
		SortableListViewLayout first = (SortableListViewLayout) pager.getChildAt(0);
		assertEquals(prd, first.getBookDataMap().get(0).get("book_data").getBookData().getPrdID());

		GridView grid = first.findViewById(R.id.gridview);
		// Tapping grid item 0 must open ImageViewerActivity for the same prd_id.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(prd, open.getStringExtra("prd_id"));
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager shown = viewer.findViewById(R.id.view_pager);
		assertTrue(shown.getAdapter().getCount() > 0);
		// A bitmap found anywhere in the pager shows that a page was actually decoded from the
		// stored file.
		assertNotNull(findBitmap(shown));
	}

	@Test
	public void epubBookIsStoredWhole() throws Exception {
		download("https://dcs.bookshop.example/sc/dc/csrv.cgi?pid=1-2002-1&br_id=1");
		String prd = "9-2002-1";
		byte[] epub = java.nio.file.Files.readAllBytes(new File("stubs/server/data/books/" + prd + "/book.epub").toPath());
		// An epub is kept as one .epubx file that is byte for byte the same as the book.epub stub.
		assertTrue(java.util.Arrays.equals(epub, java.nio.file.Files.readAllBytes(app.getFileStreamPath(prd + ".epubx").toPath())));
		BookData book = bookRow(prd);
		assertEquals("Short Tales", book.getTitle());
		assertEquals("epub", book.getExt());
		assertEquals("9999-12-31 23:00:00", book.getRentalEndJST());
		// checkDLEnd returning true means the download is recorded as finished.
		assertTrue(new PapyDataManager().checkDLEnd(app, prd));
	}

	@Test
	public void downloadPageWithoutQueryIsStored() throws Exception {
		download("https://dcs.bookshop.example/sc/dc/csrv.cgi?pid=1-2002-1&br_id=1", new DLContentsIntentService() {
			@Override
			protected void onHandleIntent(Intent intent) {
				// Strips the query, so "...csrv?pid=1" becomes "...csrv", to check that a download
				// URL without a query still stores the book.
				super.onHandleIntent(intent.putExtra("dl_url", intent.getStringExtra("dl_url").replaceFirst("\\?.*", "")));
			}
		});
		assertEquals("Short Tales", bookRow("9-2002-1").getTitle());
		assertTrue(app.getFileStreamPath("9-2002-1.epubx").exists());
	}

	/** The download list is cleared (the cache clear in the settings) once the content starts to arrive. */
	@Test
	public void downloadStoppedDuringTheContentIsNotKept() throws Exception {
		download("https://dcs.bookshop.example/sc/dc/csrv.cgi?pid=1-1001-1&br_id=1", new DLContentsIntentService() {
			@Override
			public void sendBroadcast(Intent intent) {
				if ("contents".equals(intent.getStringExtra("res_type"))) {
					// forceDLEnd runs at the first content broadcast, so the list is cleared in
					// mid-transfer and neither the row nor the .res file may remain.
					new PapyDataManager().forceDLEnd(this);
				}
				super.sendBroadcast(intent);
			}
		});
		assertNull(bookRow("9-1001-1"));
		assertFalse(app.getFileStreamPath("9-1001-1.res").exists());
	}

	@Test
	public void refusedDownloadShowsTheErrorAndLeavesNothing() throws Exception {
		// The server refuses pid 1-9999-1; the error dialog must show, and no row, .idx or .res
		// may be left.
		download("https://dcs.bookshop.example/sc/dc/csrv.cgi?pid=1-9999-1&br_id=1");
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown.isShowing());
		assertEquals(app.getString(R.string.pg_dlstart_dl_pre_err), shadowOf(shown).getTitle().toString());
		assertNull(bookRow("9-9999-1"));
		assertFalse(app.getFileStreamPath("9-9999-1.idx").exists());
		assertFalse(app.getFileStreamPath("9-9999-1.res").exists());

		// A content link on a host outside the store's domains is refused before anything loads.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(DLStartActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://dcs.elsewhere.test/sc/dc/csrv.cgi?pid=1-1001-1&br_id=1"))).setup();
		// A host outside the store's domains gets a toast and no question dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.pg_dlstart_wrong_url)));
	}

	// Searches depth first and returns the first bitmap drawable it finds in an ImageView, or null
	// when the tree has none.
	private static android.graphics.Bitmap findBitmap(View view) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
			return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				android.graphics.Bitmap found = findBitmap(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
