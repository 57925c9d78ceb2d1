package jp.co.renvelor.papylessapps.viewer.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.game.rentaapps.R;
import jp.co.dalvozo.mcbook.CacheFiles;
import jp.co.dalvozo.mcbook.MainActivity;
import jp.co.dalvozo.mcbook.ShownPage;
import jp.co.dalvozo.mcbook.provider.Database;
import jp.co.renvelor.papylessapps.ProcessMemoryPart;
import jp.co.renvelor.papylessapps.WebViewPart;
import jp.co.renvelor.papylessapps.bookshelf.BookListActivity;
import jp.co.renvelor.papylessapps.bookshelf.BookshelfActivity;
import jp.co.renvelor.papylessapps.common.PapyAppLogManager;
import jp.co.renvelor.papylessapps.common.PapyViewerManager;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.download.DLContentsIntentService;
import jp.co.renvelor.papylessapps.data.download.DLStartActivity;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBManager;
import shopserver.ShopServer;

/** An EPUB downloaded from the shop server stand-in is opened from the shelf in the viewer library, and deleted again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WebViewPart.class, ProcessMemoryPart.class })
public class MCCViewerActivityTest {

	private static final String PRD = "9-2002-1";
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() {
		ShopServer.start();
	}

	@Before
	public void setUp() {
		// The viewer's database handle is static: each test's app folder needs its own.
		Database.reset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The store's content link, OK on the question, then the download service it starts. */
	private void download() throws Exception {
		Robolectric.buildActivity(DLStartActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://dcs.bookshop.example/sc/dc/csrv.cgi?pid=1-2002-1&br_id=1"))).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		WebViewPart.load(WebViewPart.last());
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(DLContentsIntentService.class, service).create().handleIntent();
		idle();
		assertTrue(app.getFileStreamPath(PRD + ".epubx").exists());
		// Drops the screens the download went through.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	/** Taps the first book on the first shelf; returns what was started. */
	private Intent tapFirstBook() {
		BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
		idle();
		ViewGroup pager = shelf.findViewById(R.id.BookShelf_ViewPager_main);
		GridView grid = pager.getChildAt(0).findViewById(R.id.gridview);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private static ActivityController<MainActivity> launch(Intent intent) {
		ActivityController<MainActivity> viewer = Robolectric.buildActivity(MainActivity.class, intent).setup();
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		return viewer;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void downloadedEpubOpensFromTheShelfAtItsFirstPageAndItsReturnIsRecorded() throws Exception {
		download();
		// The reader's last size in the shell's preferences goes to the viewer, which keeps it.
		app.getSharedPreferences("papyViewerSetting", 0).edit().putInt("characterSize", 14).commit();
		Intent open = tapFirstBook();
		assertEquals(MCCViewerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(PRD, open.getStringExtra("prd_id"));

		MCCViewerActivity mcc = Robolectric.buildActivity(MCCViewerActivity.class, open).setup().get();
		ShadowActivity.IntentForResult started = shadowOf(mcc).getNextStartedActivityForResult();
		assertEquals(100, started.requestCode);
		assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(app.getFileStreamPath(PRD + ".epubx")), started.intent.getData());
		assertEquals(PRD, started.intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID"));
		assertEquals(Arrays.asList(PRD), Arrays.asList(PapyDataManager.getBookHistory(app, "read")));
		assertEquals(1, PapyAppLogManager.getAppLog(app).getCountReadItemAppViewer());
		String track = "";
		for (File f : app.getFilesDir().listFiles()) {
			if (f.getName().matches("(work_)?trck_.+\\.log")) {
				track += String.join("\n", Files.readAllLines(f.toPath())) + "\n";
			}
		}
		// A track line is "<time>-<kind>-<book>", the book being the prd_id's middle number in hex (2002).
		assertTrue(track, track.matches("(?s).*[0-9a-f]+-5-7d2\n.*"));

		ActivityController<MainActivity> viewer = launch(started.intent);
		String page = ShownPage.of(viewer.get());
		assertTrue(page, page.startsWith("The Harbour\nThe boats came in one by one"));
		View decor = viewer.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/shelf-epub-first-page.png")) {
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}

		// The licence refuses; its Quit ends the viewer, which keeps its settings on the way out.
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(licence.isShowing());
		licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		viewer.pause().stop().destroy();
		SharedPreferences prefs = app.getSharedPreferences("papyViewerSetting", 0);
		prefs.edit().clear().commit();
		shadowOf(mcc).receiveResult(started.intent, shadowOf(viewer.get()).getResultCode(), null);
		idle();
		assertEquals(14, prefs.getInt("characterSize", -1));
		assertTrue(mcc.isFinishing());
	}

	@Test
	public void deletingTheBookClearsTheViewersCache() throws Exception {
		download();
		Intent open = tapFirstBook();
		MCCViewerActivity mcc = Robolectric.buildActivity(MCCViewerActivity.class, open).setup().get();
		ActivityController<MainActivity> viewer = launch(shadowOf(mcc).getNextStartedActivityForResult().intent);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		viewer.pause().stop().destroy();
		File cache = CacheFiles.getCacheDirFor(app, PRD);
		assertTrue(cache.isDirectory());

		BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();
		idle();
		list.findViewById(R.id.BookList_Button_edit).performClick();
		idle();
		android.widget.ListView rows = list.findViewById(R.id.BookList_ListView_main);
		rows.getChildAt(0).findViewById(R.id.ListViewColBook_Button_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(cache.exists());
		assertFalse(app.getFileStreamPath(PRD + ".epubx").exists());
	}

	@Test
	public void rentalPastItsEndIsRefusedBeforeTheViewer() throws Exception {
		download();
		PapyDBAdapter db = new PapyDBAdapter(app).open();
		BookData book = PapyDBManager.convertCursorToBookData(db.getBookData(PRD));
		db.updateBookData(PRD, book.getTitle(), book.getExt(), 0, book.getPageMax(), "", "", "2001-01-01 00:00:00", "");
		book = PapyDBManager.convertCursorToBookData(db.getBookData(PRD));
		db.close();
		assertNull(tapFirstBook());
		// The stored end is Japan time; it is shown in the device's zone.
		SimpleDateFormat jst = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		jst.setTimeZone(TimeZone.getTimeZone("JST"));
		String end = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(jst.parse("2001-01-01 00:00:00"));
		AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.pg_dialog_limit_over, "Short Tales", end),
				shadowOf(told).getMessage().toString());
		// The reading-history path goes straight to PapyViewerManager, which refuses with a toast.
		assertFalse(new PapyViewerManager().startViewer(app, book));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.pg_dialog_limit_over3, end), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBookWithoutItsFileIsToldAndNoViewerOpens() {
		Intent open = new Intent(app, MCCViewerActivity.class).putExtra("prd_id", "9-3003-1").putExtra("version", "1");
		MCCViewerActivity mcc = Robolectric.buildActivity(MCCViewerActivity.class, open).setup().get();
		assertNull(shadowOf(mcc).getNextStartedActivityForResult());
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.pg_mcc_viewer_no_contents2), ShadowToast.getTextOfLatestToast());
		assertTrue(mcc.isFinishing());
	}
}
