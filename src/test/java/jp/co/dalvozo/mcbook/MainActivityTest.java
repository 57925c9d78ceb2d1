/*
 * Drives MainActivity under Robolectric with intents built by ViewerBook.showViewer, then checks
 * the page it lays out, the alert it shows and the result code it sets. Each test writes an EPUB
 * into the app cache dir with EpubBookTest.epub and starts it with launch, which runs the activity
 * through setup and then advances the main looper five simulated seconds. The shown text is read
 * back through pageText. Alerts are checked through shownAlert, which takes the latest AlertDialog
 * and requires it to be showing, and press, which clicks a button and drains the looper so the
 * click's effects land before the next assertion. setUp calls ViewerBook.prepare before every
 * test, ahead of any intent being built.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.dalvozo.mcbook.sheet.SheetView;

/**
 * MCBookViewer.showViewer opens an EPUB in MainActivity; the launch steps and their errors. The
 * licence check (step 9, queued by step 3 before step 5 opens the engine) always refuses here, so
 * each launch that reaches it ends at the licensing error; the page is laid out behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Application context shared by the helpers and tests for cache directories, string resources
     * and the cache manager.
     */
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ViewerBook.prepare();
    }

    /** The intent showViewer starts the viewer with. */
    Intent showViewer(File epub, String id, Integer openingPosition) {
        // A null openingPosition leaves the start to the viewer; only
        // readOpeningPositionOpensThere passes a value, a byte offset into the text.
        MCBookViewerOptions options = new MCBookViewerOptions();
        options.openingPosition = openingPosition;
        return ViewerBook.showViewer(epub, id, options);
    }

    /**
     * setup() takes the activity through create, start, resume and visible before the looper is
     * advanced, so the launch steps run as they would on a device.
     */
    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idling in ten half-second steps rather than once lets work that earlier steps post with
        // a delay also come due within the five seconds.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return controller;
    }

    /**
     * Asks the text mapper for the range between the sheet's head and tail, so the result is
     * exactly what the page covers. sheetView stays null until the launch steps lay out a page, so
     * calling this earlier throws.
     */
    static String pageText(MainActivity viewer) {
        SheetView sheet = viewer.sheetView;
        return viewer.bookData.mapper.mecl.getTextRangeStr(sheet.getTextPositionHead(), sheet.getTextPositionTail(), false);
    }

    /**
     * Only the most recent dialog is checked, so an earlier alert hidden under it is not seen; the
     * test fails if none was ever created or the latest one was dismissed.
     */
    static AlertDialog shownAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static String message(AlertDialog dialog) {
        // getMessage returns a CharSequence, hence toString before comparing with resource
        // strings.
        return shadowOf(dialog).getMessage().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs whatever the click posted, so finish() and any result change are visible to the
        // caller's next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String licensingError() {
        // Builds the expected text the same way the viewer must: the licensing error format,
        // filled with the invalid-public-key reason that every launch here meets.
        return context.getString(R.string.mor_alert_message_licensing_error,
                context.getString(R.string.mor_alert_message_licensing_error_invalid_public_key));
    }

    @Test
    public void importedBookOpensToItsFirstPageBehindTheLicensingError() throws Exception {
        // true builds a well-formed archive; brokenArchiveGives103 passes false for one that fails
        // to unpack.
        File epub = EpubBookTest.epub(context.getCacheDir(), "lanterns.epub", true);
        // MIN_VALUE marks "callback never ran", so the later check for 0 proves the import both
        // finished and succeeded.
        int[] imported = {Integer.MIN_VALUE};
        new MCBookCacheManager(context).createCache(null, Uri.fromFile(epub), "book1", "1", 0, code -> imported[0] = code);
        // The import's result code reaches the listener through the main looper, so it is read
        // only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, imported[0]);

        MainActivity viewer = launch(showViewer(epub, "book1", null)).get();
        String page = pageText(viewer);
        // trim drops trailing layout whitespace; the first page holds both lines of the first
        // chapter, and the next assertion shows nothing of the second chapter spills onto it.
        assertEquals("The lantern was lit at dusk.\nA second lantern1 burned.", page.trim());
        assertFalse(page, page.contains("Morning"));

        AlertDialog licence = shownAlert();
        assertEquals(licensingError(), message(licence));
        // The positive button is Quit: it finishes the activity and leaves the result as
        // RESULT_CANCELED.
        press(licence, AlertDialog.BUTTON_POSITIVE);
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
    }

    /** The shell passes the downloaded EPUB without importing it: the viewer unpacks it before opening. */
    @Test
    public void epubNotYetImportedIsUnpackedBeforeTheEngineOpensIt() throws Exception {
        File epub = EpubBookTest.epub(context.getCacheDir(), "fresh.epub", true);
        MainActivity viewer = launch(showViewer(epub, "fresh", null)).get();
        // aText.dat under the book's cache folder is the unpacked text; that it exists shows
        // unpacking ran during the launch.
        assertTrue(new File(CacheFiles.getCacheDirFor(context, "fresh"), "0001/Text/aText.dat").exists());
        assertTrue(pageText(viewer).contains("lantern was lit at dusk."));
        assertEquals(licensingError(), message(shownAlert()));
    }

    @Test
    public void reopeningStartsAtTheSavedPosition() throws Exception {
        File epub = EpubBookTest.epub(context.getCacheDir(), "lanterns.epub", true);
        ActivityController<MainActivity> first = launch(showViewer(epub, "reopened", null));
        SheetView sheet = first.get().sheetView;
        int top = sheet.getTextPositionHead();
        // Two page turns reach the third page, where the Morning chapter starts.
        sheet.showNextPage();
        sheet.showNextPage();
        // Two simulated seconds let page layout and the head position settle before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int third = sheet.getTextPositionHead();
        assertTrue(third > top);
        assertTrue(pageText(first.get()).contains("Morning came"));
        // The licensing error's only way out: Quit finishes, onPause saves the position.
        press(shownAlert(), AlertDialog.BUTTON_POSITIVE);
        // Driving the first activity to destroy makes the second launch read the position back
        // from storage rather than share state with the first.
        first.pause().stop().destroy();

        MainActivity again = launch(showViewer(epub, "reopened", null)).get();
        // Same id and a null opening position: the saved head wins over the first page.
        assertEquals(third, again.sheetView.getTextPositionHead());
        assertTrue(pageText(again).contains("Morning came"));
    }

    @Test
    public void missingContentIdGives101() throws Exception {
        File epub = EpubBookTest.epub(context.getCacheDir(), "lanterns.epub", true);
        Intent intent = showViewer(epub, "noid", null);
        // The extra is removed after the intent is built, so only the missing id differs from a
        // valid launch.
        intent.removeExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID");
        MainActivity viewer = launch(intent).get();
        AlertDialog alert = shownAlert();
        assertEquals(context.getString(R.string.mor_alert_invalid_param), message(alert));
        // The result 101 is already set while the alert is still up; pressing OK only finishes.
        assertEquals(101, shadowOf(viewer).getResultCode());
        press(alert, AlertDialog.BUTTON_POSITIVE);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void contentIdOutsideTheCacheGives101() throws Exception {
        File epub = EpubBookTest.epub(context.getCacheDir(), "lanterns.epub", true);
        // An id that climbs out of the cache folder gets the same invalid-parameter alert and 101
        // as a missing id.
        MainActivity viewer = launch(showViewer(epub, "../outside", null)).get();
        assertEquals(context.getString(R.string.mor_alert_invalid_param), message(shownAlert()));
        assertEquals(101, shadowOf(viewer).getResultCode());
    }

    @Test
    public void readOpeningPositionOpensThere() throws Exception {
        File epub = EpubBookTest.epub(context.getCacheDir(), "lanterns.epub", true);
        assertEquals(0, EpubBookTest.createCache(context, epub, "opening"));
        String text = EpubBookTest.table(new File(CacheFiles.getCacheDirFor(context, "opening"), "0001/Text/aText.dat"));
        // A text number is the byte offset in the UTF-16LE text.
        int morning = text.indexOf("Morning came") * 2;
        // For example, a match at character 60 is passed as 120, and the page then starts exactly
        // there rather than at the start of the page containing it.
        MainActivity viewer = launch(showViewer(epub, "opening", morning)).get();
        assertTrue(pageText(viewer), pageText(viewer).startsWith("Morning came"));
    }

    @Test
    public void storagePermissionDeniedGives107() throws Exception {
        // With both storage permissions denied, the viewer asks for them at launch with request
        // code 1.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        File epub = EpubBookTest.epub(context.getCacheDir(), "lanterns.epub", true);
        MainActivity viewer = launch(showViewer(epub, "denied", null)).get();
        assertEquals(1, shadowOf(viewer).getLastRequestedPermission().requestCode);
        // The test answers the request itself with one denied grant (-1 is PERMISSION_DENIED); the
        // viewer then shows the denial alert and sets 107.
        viewer.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {-1});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.mor_alert_storage_permission_denied), message(shownAlert()));
        assertEquals(107, shadowOf(viewer).getResultCode());
    }

    @Test
    public void brokenArchiveGives103() throws Exception {
        // false yields an archive that cannot be unpacked, which the viewer reports as invalid
        // content with 103.
        File epub = EpubBookTest.epub(context.getCacheDir(), "broken.epub", false);
        MainActivity viewer = launch(showViewer(epub, "broken", null)).get();
        AlertDialog alert = shownAlert();
        assertEquals(context.getString(R.string.mor_alert_invalid_content), message(alert));
        assertEquals(103, shadowOf(viewer).getResultCode());
        press(alert, AlertDialog.BUTTON_POSITIVE);
        assertTrue(viewer.isFinishing());
    }

    /** Step 6 parks its next step while the splash still runs; the splash's end runs it (step 2). */
    @Test
    public void stepParkedDuringTheSplashRunsWhenItEnds() throws Exception {
        File epub = EpubBookTest.epub(context.getCacheDir(), "lanterns.epub", true);
        // The first task the viewer starts is its splash: it is held back until the steps have run.
        java.util.List<Runnable> held = new java.util.ArrayList<>();
        // The first task is kept and every later one runs at once, so the launch steps proceed
        // while the splash never ends.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (held.isEmpty()) {
                held.add(task);
            } else {
                task.run();
            }
        });
        MainActivity viewer = launch(showViewer(epub, "splash", null)).get();
        // Exactly one task is held and there is no sheet yet: the step that would lay out the page
        // is waiting on the splash.
        assertEquals(1, held.size());
        assertEquals(null, viewer.sheetView);
        // Running the held splash by hand ends it; the same five seconds of idling as launch then
        // lets the parked step lay out the page.
        held.get(0).run();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(pageText(viewer).contains("lantern was lit at dusk."));
    }

    @Test
    public void clearUserDataDropsTheSavedPosition() throws Exception {
        File epub = EpubBookTest.epub(context.getCacheDir(), "lanterns.epub", true);
        ActivityController<MainActivity> first = launch(showViewer(epub, "cleared", null));
        first.get().sheetView.showNextPage();
        first.get().sheetView.showNextPage();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(pageText(first.get()).contains("Morning came"));
        press(shownAlert(), AlertDialog.BUTTON_POSITIVE);
        first.pause().stop().destroy();

        MCBookViewerOptions options = new MCBookViewerOptions();
        // clearPreferenceFlg makes the viewer drop the id's saved position before opening, so the
        // book starts on its first page instead of the Morning page saved by the first run.
        options.clearPreferenceFlg = true;
        MainActivity again = ViewerBook.open(epub, "cleared", options).get();
        assertTrue(pageText(again).contains("lantern was lit at dusk."));
    }

    /**
     * The viewer's own Back handling (onKeyDown/onKeyUp), behind the licensing error: with nothing
     * open over the page, Back ends the viewer with its result code.
     */
    @Test
    public void backEndsTheViewerWithItsResultCode() throws Exception {
        File epub = EpubBookTest.epub(context.getCacheDir(), "lanterns.epub", true);
        MainActivity viewer = launch(showViewer(epub, "back", null)).get();
        // Dispatching straight to the activity sends both halves of Back past the licensing dialog
        // to the viewer's own key handlers.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
    }

    /** The licensing error's Back (cancel) ends the viewer too. */
    @Test
    public void backOnTheLicensingErrorEndsTheViewer() throws Exception {
        File epub = EpubBookTest.epub(context.getCacheDir(), "lanterns.epub", true);
        MainActivity viewer = launch(showViewer(epub, "cancel", null)).get();
        // cancel() is what Back does on a cancellable dialog; this path has to finish the viewer
        // just as Quit does.
        shownAlert().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
    }
}
