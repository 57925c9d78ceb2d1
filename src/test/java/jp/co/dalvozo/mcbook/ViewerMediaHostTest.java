/*
 * Robolectric tests that open the viewer on a book and check how it exchanges bookmarks with a
 * host, picks a sub-content, plays read-aloud and in-page media, and shows a note in the float
 * window. The static helpers build the fixtures: imported runs the shell's cache import and
 * returns the book folder, wav makes silent WAV bytes, and overlaid writes an EPUB 3 whose
 * chapters are timed against one sound file. Each test opens the viewer under its own book id in
 * the app's cache dir, then drives views and posted work through the ViewerBook helpers. The
 * config swaps the tab host and tab spec for the plain shadows from ViewerPanelsTest.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import jp.co.dalvozo.mcbook.interfaces.MediaController2;
import jp.co.dalvozo.mcbook.interfaces.SheetController;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.readaloud.ReadAloudController;
import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mcbook.widget.IndexListView;

/** Read-aloud, media in a page, the table and float windows, user data shared with the host, sub-contents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ViewerPanelsTest.PlainTabHost.class, ViewerPanelsTest.PlainTabSpec.class})
public class ViewerMediaHostTest {

    @Test
    public void userDataChangesGoToTheHostAndTheHostsChangesAndCloseReachTheViewer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Object[]> changes = new ArrayList<>();
        MCBookViewerOptions options = new MCBookViewerOptions();
        // The listener drops the uri and keeps id, action and container of each call in order, so
        // the asserts below can read the calls by position.
        options.mcbookViewerListener = (uri, id, action, container) -> changes.add(new Object[] {id, action, container});
        MainActivity viewer = ViewerBook.open("host", options).get();

        // Adding a bookmark from the menu must fire the listener exactly once, with the ADDED
        // action and a container whose first bookmark holds the page's head text position.
        ViewerBook.click(viewer.menuView.findViewById(R.id.mor_menu_add_bookmark_btn));
        assertEquals(1, changes.size());
        assertEquals("host", changes.get(0)[0]);
        assertEquals(MCBookViewerListener.USERDATA_ACTION_ADDED, changes.get(0)[1]);
        MCBookUserdataContainer sent = (MCBookUserdataContainer) changes.get(0)[2];
        assertEquals(Integer.valueOf(viewer.sheetView.getTextPositionHead()), sent.bookmarks[0].textPosition);

        // A bookmark as a host would make it: its own UUID, a timestamp and text position 60.
        MCBookUserdata bookmark = new MCBookUserdata(MCBookUserdata.USERDATA_TYPE_BOOKMARKS);
        bookmark.UUID = "b1";
        bookmark.timeStamp = new Date();
        bookmark.textPosition = 60;
        bookmark.title = "From the host";
        MCBookUserdataContainer data = new MCBookUserdataContainer();
        data.bookmarks = new MCBookUserdata[] {bookmark};
        Uri uri = Uri.fromFile(new File(context.getCacheDir(), "host.epub"));
        // A return of 0 is what this test expects from setUserdata for the cache-dir uri of the
        // book opened above.
        assertEquals(0, MCBookViewer.setUserdata(context, uri, "host", null, data, true, false));
        // The change reaches the viewer through posted work, so the looper has to run before the
        // list is read.
        ViewerBook.idle();
        // Only the host's bookmark is listed afterwards, so the one added from the menu is not
        // kept next to it.
        List<Bookmark> shown = viewer.userdataListener.getBookmarks();
        assertEquals(1, shown.size());
        assertEquals("From the host", shown.get(0).label);
        // The overwrite alert's message is the bookmark-specific string followed by the shared
        // body string.
        AlertDialog alert = MainActivityTest.shownAlert();
        assertEquals(context.getString(R.string.mor_userdata_overwrite_alert_bookmark) + context.getString(R.string.mor_userdata_overwrite_alert_body),
                MainActivityTest.message(alert));

        // Closing through the static API is posted too; the activity only reports finishing after
        // the idle.
        MCBookViewer.closeViewer(context);
        ViewerBook.idle();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void bookWithSubContentsOpensTheOnePickedInTheContentList() throws Exception {
        // A second content: the imported one with other words of the same length.
        File book = imported("parts");
        // Files.walk is depth-first and yields each folder before its entries, so every target
        // folder already exists when its files are copied. The walk's first path is 0001 itself:
        // relativize gives an empty path, resolve returns 0002, and Files.copy of a folder creates
        // 0002 empty.
        File second = new File(book, "0002");
        java.nio.file.Path first = new File(book, "0001").toPath();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(first)) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
                Files.copy(f, second.toPath().resolve(first.relativize(f).toString()));
            }
        }
        File text = new File(second, "Text/aText.dat");
        // The text data is UTF-16LE, so it is decoded, edited and written back in that same
        // encoding.
        String words = new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_16LE).replace("lantern", "candles");
        Files.write(text.toPath(), words.getBytes(StandardCharsets.UTF_16LE));
        File contents = new File(book, "contents.tbl");
        // The new contents row is the part name, a tab, then the folder name, ended by CRLF, in
        // the table's UTF-16LE encoding.
        String table = new String(Files.readAllBytes(contents.toPath()), StandardCharsets.UTF_16LE) + "Part two\t0002\r\n";
        Files.write(contents.toPath(), table.getBytes(StandardCharsets.UTF_16LE));

        MainActivity viewer = ViewerBook.open("parts", new MCBookViewerOptions()).get();
        // With two rows in the contents table, opening the viewer starts the content list for a
        // result.
        ShadowActivity.IntentForResult list = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(ContentListActivity.class.getName(), list.intent.getComponent().getClassName());
        // The chooser is built from the same intent the viewer sent; its adapter rows are maps
        // keyed by "name", and row 1 is the part added above.
        ContentListActivity chooser = Robolectric.buildActivity(ContentListActivity.class, list.intent).setup().get();
        ListView rows = (ListView) chooser.findViewById(R.id.mor_content_list);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Part two", ((Map<?, ?>) rows.getAdapter().getItem(1)).get("name"));
        rows.performItemClick(null, 1, 1);
        assertTrue(chooser.isFinishing());

        // The chooser's result code and data are handed back to the viewer by hand, against the
        // request intent.
        shadowOf(viewer).receiveResult(list.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Ten idle rounds give the load of the picked content time to run through its posted
        // steps.
        for (int i = 0; i < 10; i++) {
            ViewerBook.idle();
        }
        // The replaced word can only come from folder 0002, so this proves the second content is
        // on the page; the page text is the failure message.
        assertTrue(MainActivityTest.pageText(viewer), MainActivityTest.pageText(viewer).contains("The candles was lit at dusk."));
    }

    /** Imports the test EPUB as the shell does, for the version the viewer is then opened with; returns the book folder. */
    static File imported(String id) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File epub = EpubBookTest.epub(context.getCacheDir(), id + ".epub", true);
        // Makes AsyncTasks run at once on the calling thread, so the import finishes inside
        // createCache and the idle.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // MIN_VALUE marks that the callback never ran, so a missing callback fails the assert
        // instead of reading as success 0.
        int[] imported = {Integer.MIN_VALUE};
        // The arguments carry the book's uri, its id and the version "1" the viewer is later
        // opened with.
        new MCBookCacheManager(context).createCache(null, Uri.fromFile(epub), id, "1", 0, code -> imported[0] = code);
        ViewerBook.idle();
        assertEquals(0, imported[0]);
        return CacheFiles.getCacheDirFor(context, id);
    }

    /** Silence as a WAV file: 16 kHz 16-bit mono, seconds long. */
    static byte[] wav(double seconds) throws Exception {
        // 16000 Hz, 16 bits, one channel, signed, little-endian.
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(16000, 16, 1, true, false);
        // All-zero samples are silence; two bytes per sample, so wav(2.0) gives 32000 samples and
        // 64000 bytes.
        byte[] pcm = new byte[(int) (seconds * 16000) * 2];
        java.io.ByteArrayOutputStream wav = new java.io.ByteArrayOutputStream();
        // The frame count is pcm.length / 2, since one mono 16-bit frame is two bytes.
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(pcm), format, pcm.length / 2),
                javax.sound.sampled.AudioFileFormat.Type.WAVE, wav);
        return wav.toByteArray();
    }

    /**
     * The lanterns as an EPUB 3 whose chapters have media overlays, both read from voice.wav (two seconds of silence):
     * the first chapter in its first second, the second in the next.
     */
    static File overlaid(File dir) throws Exception {
        File file = new File(dir, "synced.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The manifest ties each chapter to its SMIL through media-overlay and lists the image
            // and voice.wav as resources.
            EpubBookTest.begin(zip, true, "<dc:identifier id=\"id\">urn:test:5</dc:identifier><dc:title>Lanterns read</dc:title>",
                    "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"s1\"/>"
                    + "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"s2\"/>"
                    + "<item id=\"s1\" href=\"ch1.smil\" media-type=\"application/smil+xml\"/>"
                    + "<item id=\"s2\" href=\"ch2.smil\" media-type=\"application/smil+xml\"/>"
                    + "<item id=\"pic\" href=\"images/pic.png\" media-type=\"image/png\"/>"
                    + "<item id=\"voice\" href=\"voice.wav\" media-type=\"audio/wav\"/>",
                    "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine>");
            EpubBookTest.put(zip, "OEBPS/nav.xhtml", EpubBookTest.xhtml("<nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">Dusk</a></li></ol></nav>"));
            for (int i = 1; i <= 2; i++) {
                EpubBookTest.put(zip, "OEBPS/ch" + i + ".xhtml", EpubBookTest.xhtml("<div id=\"t\">" + (i == 1 ? EpubBookTest.CH1 : EpubBookTest.CH2) + "</div>"));
                // One par per chapter links its div "t" to a clip of voice.wav: for i = 1 the clip
                // runs 0s to 1s, for i = 2 it runs 1s to 2s.
                EpubBookTest.put(zip, "OEBPS/ch" + i + ".smil", ("<smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body><par><text src=\"ch" + i
                        + ".xhtml#t\"/><audio src=\"voice.wav\" clipBegin=\"" + (i - 1) + "s\" clipEnd=\"" + i + "s\"/></par></body></smil>").getBytes(StandardCharsets.UTF_8));
            }
            EpubBookTest.put(zip, "OEBPS/images/pic.png", EpubBookTest.png());
            // Two seconds of sound cover both chapters' clips.
            EpubBookTest.put(zip, "OEBPS/voice.wav", wav(2.0));
        }
        return file;
    }

    @Test
    public void audioSyncedBookPlaysWithItsTextFollowedAndTheMenuPausesAndStopsIt() throws Exception {
        MainActivity viewer = ViewerBook.open(overlaid(RuntimeEnvironment.getApplication().getCacheDir()), "synced", new MCBookViewerOptions()).get();
        // The message shows which controller the viewer picked if it is not read-aloud.
        assertTrue(String.valueOf(viewer.audioBook), viewer.audioBook instanceof ReadAloudController);
        assertTrue(MainActivityTest.pageText(viewer).contains("lantern was lit at dusk."));

        // On a stopped controller the pause button starts playback.
        ViewerBook.click(viewer.audioBookMenuView.findViewById(R.id.mor_btn_audiobook_menu_pause));
        ViewerBook.idle();
        // A second and a half in (the click waited half a second too).
        ViewerBook.idle();
        assertTrue(viewer.audioBook.isPlaying());
        // By now the second chapter's clip, from 1s, is playing, so the page has moved to chapter
        // two's text.
        assertTrue(MainActivityTest.pageText(viewer), MainActivityTest.pageText(viewer).startsWith("Morning came"));

        // A second click on the same button pauses, and stop then leaves the controller neither
        // playing nor paused.
        ViewerBook.click(viewer.audioBookMenuView.findViewById(R.id.mor_btn_audiobook_menu_pause));
        assertTrue(viewer.audioBook.isPaused());
        ViewerBook.click(viewer.audioBookMenuView.findViewById(R.id.mor_btn_audiobook_menu_stop));
        assertFalse(viewer.audioBook.isPlaying());
        assertFalse(viewer.audioBook.isPaused());
    }

    /** On a book with two sound entries that follow one another (two sentences, each read from a sound of its own), Pause holds the place and Play goes on from it. */
    @Test
    public void audiobookPauseHoldsThePlaceAndPlayGoesOnFromIt() throws Exception {
        File epub = new File(RuntimeEnvironment.getApplication().getCacheDir(), "paused.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            EpubBookTest.begin(zip, true, "<dc:identifier id=\"id\">urn:test:6</dc:identifier><dc:title>Two voices</dc:title>",
                    "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"s1\"/>"
                    + "<item id=\"s1\" href=\"ch1.smil\" media-type=\"application/smil+xml\"/>"
                    + "<item id=\"one\" href=\"one.wav\" media-type=\"audio/wav\"/><item id=\"two\" href=\"two.wav\" media-type=\"audio/wav\"/>",
                    "<spine><itemref idref=\"c1\"/></spine>");
            EpubBookTest.put(zip, "OEBPS/nav.xhtml", EpubBookTest.xhtml("<nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">Dusk</a></li></ol></nav>"));
            EpubBookTest.put(zip, "OEBPS/ch1.xhtml", EpubBookTest.xhtml("<p><span id=\"a\">The lantern was lit.</span><span id=\"b\">The bell rang.</span></p>"));
            StringBuilder smil = new StringBuilder("<smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body>");
            for (String part : new String[] {"a", "b"}) {
                String sound = part.equals("a") ? "one.wav" : "two.wav";
                // Each sentence span gets its own par and its own two-second WAV, so the SMIL
                // holds two sound entries that follow one another.
                smil.append("<par><text src=\"ch1.xhtml#").append(part).append("\"/><audio src=\"").append(sound).append("\" clipBegin=\"0s\" clipEnd=\"2s\"/></par>");
                EpubBookTest.put(zip, "OEBPS/" + sound, wav(2.0));
            }
            EpubBookTest.put(zip, "OEBPS/ch1.smil", smil.append("</body></smil>").toString().getBytes(StandardCharsets.UTF_8));
        }
        MainActivity viewer = ViewerBook.open(epub, "paused", new MCBookViewerOptions()).get();
        View pause = viewer.audioBookMenuView.findViewById(R.id.mor_btn_audiobook_menu_pause);
        // The first click starts playback, the second pauses it.
        ViewerBook.click(pause);
        ViewerBook.click(pause);
        MediaController2 player = ViewerBook.field(viewer.audioBook, "player");
        // Position and path are taken while paused, to compare after resuming.
        int at = player.getCurrentPosition();
        String first = player.getPath();
        // Running the looper while paused must not move playback on to the second sound.
        ViewerBook.idle();
        assertTrue(viewer.audioBook.isPaused());
        assertFalse(viewer.audioBook.isPlaying());
        assertEquals(first, player.getPath());

        // performClick is used here rather than ViewerBook.click, so no extra time passes before
        // the checks.
        pause.performClick();
        assertTrue(viewer.audioBook.isPlaying());
        assertEquals(first, player.getPath());
        // Position at least the paused one, and above zero, shows playback went on from the held
        // place rather than from the start.
        assertTrue(player.getCurrentPosition() >= at && at > 0);
    }

    /**
     * The book's footnote is a section of its own (unlisted in the contents): a bookmark the host put
     * in it, picked in the index, shows the note in the float window over the page.
     */
    @Test
    public void bookmarkedNoteOpensInTheFloatWindow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File book = imported("float");
        // The aside's text stays in the page too; the note section holds it again, last.
        int note = EpubBookTest.table(new File(book, "0001/Text/aText.dat")).lastIndexOf("Made of brass") * 2;
        MCBookUserdata bookmark = new MCBookUserdata(MCBookUserdata.USERDATA_TYPE_BOOKMARKS);
        bookmark.UUID = "n1";
        bookmark.timeStamp = new Date();
        bookmark.textPosition = note;
        bookmark.title = "Brass";
        MCBookUserdataContainer data = new MCBookUserdataContainer();
        data.bookmarks = new MCBookUserdata[] {bookmark};
        // The bookmark is stored before the viewer opens, so it comes from the saved user data.
        assertEquals(0, MCBookViewer.setUserdata(context, Uri.fromFile(new File(context.getCacheDir(), "float.epub")), "float", null, data, false, false));

        MainActivity viewer = ViewerBook.open("float");
        // The bookmarks tab is chosen by tag; its list sits under the view with id 2 inside the
        // index.
        ViewerBook.click(viewer.menuView.findViewById(R.id.mor_menu_show_index_btn));
        IndexListView index = ViewerBook.find(viewer.indexDialog.getWindow().getDecorView(), IndexListView.class);
        index.setCurrentTabByTag("bookmark");
        ListView bookmarks = (ListView) index.findViewById(2).findViewById(R.id.list);
        bookmarks.performItemClick(null, 0, 0);
        // Four idle rounds let the jump from the bookmark run its posted steps.
        for (int i = 0; i < 4; i++) {
            ViewerBook.idle();
        }
        // The float window's controller sits in the field named searchController.
        SheetController floating = ViewerBook.field(viewer, "searchController");
        SheetView sheet = floating.getSheetView();
        assertEquals(View.VISIBLE, sheet.getVisibility());
        // Reads the text between the float sheet's head and tail positions through the wrapper's
        // document.
        String text = ViewerBook.<MeclDocumentManager>field(floating, "wrapper").mecl.getTextRangeStr(sheet.getTextPositionHead(), sheet.getTextPositionTail(), false);
        assertEquals("Made of brass.", text.trim());
        // The main page still shows the chapter start, so the note opened over it, not in its
        // place.
        assertTrue(MainActivityTest.pageText(viewer).contains("lantern was lit at dusk."));

        // Closed, the note's sheet is no longer kept by the window's pre-draw listeners. The faded
        // window is detached as a device's next frame does it, which Robolectric's animations skip.
        View window = ViewerBook.field(floating, "floatWindow");
        ViewerBook.click(viewer.findViewById(R.id.mor_floatwindow_close));
        // finishAnimatingView is a hidden ViewGroup method; it is reached by reflection and called
        // with no animation on the float window layer.
        java.lang.reflect.Method finish = android.view.ViewGroup.class.getDeclaredMethod("finishAnimatingView", View.class, android.view.animation.Animation.class);
        finish.setAccessible(true);
        finish.invoke(viewer.findViewById(R.id.mor_main_float_window_layer), window, null);
        assertFalse(sheet.isAttachedToWindow());
        // The decor's ViewTreeObserver keeps pre-draw listeners in a holder whose mData list is
        // searched for the sheet's observer.
        Object preDraw = ViewerBook.field(viewer.getWindow().getDecorView().getViewTreeObserver(), "mOnPreDrawListeners");
        assertFalse(ViewerBook.<List<?>>field(preDraw, "mData").contains(ViewerBook.field(sheet, "preDrawObserver")));
    }

    /** A book shows no audio tab until a sound plays: a tap at the tab's place opens no player. */
    @Test
    public void audioTabShowsOnceASoundPlays() throws Exception {
        File epub = ViewerLinksSearchTest.soundBook(RuntimeEnvironment.getApplication().getCacheDir());
        MainActivity viewer = ViewerBook.open(epub, "audiotab", new MCBookViewerOptions()).get();
        View tab = viewer.audioMenuView.findViewById(R.id.mor_layout_audio_menu_collapse);
        android.graphics.Rect at = new android.graphics.Rect();
        tab.getGlobalVisibleRect(at);
        // A tap at the centre of where the tab sits, before any sound has played.
        ViewerJobsTest.tap(viewer.getWindow().getDecorView(), at.centerX(), at.centerY());
        assertFalse(viewer.audioMenuView.isExpanded());

        // AudioButton is a nested SheetLayout class, looked up by name and found in the sheet's
        // views.
        ViewerBook.click(ViewerBook.find(viewer.sheetView, Class.forName("jp.co.dalvozo.mcbook.sheet.SheetLayout$AudioButton").asSubclass(View.class)));
        assertTrue(viewer.audioMenuView.isExpanded());
        // After 3.5 seconds of running, the collapse tab is visible.
        ViewerJobsTest.idle(3500);
        assertEquals(View.VISIBLE, tab.getVisibility());
    }

    /** The page's own audio button plays its sound under the audio menu; a tap on the video of the next page plays it in the page. */
    @Test
    public void audioButtonInThePagePlaysUnderTheAudioMenu() throws Exception {
        File epub = ViewerLinksSearchTest.soundBook(RuntimeEnvironment.getApplication().getCacheDir());
        MainActivity viewer = ViewerBook.open(epub, "pagesound", new MCBookViewerOptions()).get();
        // The in-page audio button both expands the audio menu and starts the audio player.
        ViewerBook.click(ViewerBook.find(viewer.sheetView, Class.forName("jp.co.dalvozo.mcbook.sheet.SheetLayout$AudioButton").asSubclass(View.class)));
        assertTrue(viewer.audioMenuView.isExpanded());
        assertTrue(viewer.audioMedia.isPlaying());

        viewer.sheetView.showNextPage();
        ViewerBook.idle();
        // VideoContainer is a nested SheetLayout class, looked up by name on the next page.
        View video = ViewerBook.find(viewer.sheetView, Class.forName("jp.co.dalvozo.mcbook.sheet.SheetLayout$VideoContainer").asSubclass(View.class));
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up at (5, 5), 50 ms apart, make a tap on the video.
        video.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        video.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(viewer.videoMedia.isActive());
        // The player's path is the failure message and must end with the clip's file name.
        assertTrue(viewer.videoMedia.getPath(), viewer.videoMedia.getPath().endsWith("clip.mp4"));
    }
}
