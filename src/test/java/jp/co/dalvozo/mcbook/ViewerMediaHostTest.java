package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.dalvozo.mcbook.interfaces.SheetController;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mcbook.widget.IndexListView;
import jp.co.dalvozo.mcbook.readaloud.ReadAloudController;

/** Read-aloud, media in a page, the table and float windows, user data shared with the host, sub-contents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ViewerPanelsTest.PlainTabHost.class, ViewerPanelsTest.PlainTabSpec.class})
public class ViewerMediaHostTest {

    @Test
    public void userDataChangesGoToTheHostAndTheHostsChangesAndCloseReachTheViewer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Object[]> changes = new ArrayList<>();
        MCBookViewerOptions options = new MCBookViewerOptions();
        options.mcbookViewerListener = (uri, id, action, container) -> changes.add(new Object[] {id, action, container});
        MainActivity viewer = ViewerBook.open("host", options).get();

        ViewerBook.click(viewer.menuView.findViewById(R.id.mor_menu_add_bookmark_btn));
        assertEquals(1, changes.size());
        assertEquals("host", changes.get(0)[0]);
        assertEquals(MCBookViewerListener.USERDATA_ACTION_ADDED, changes.get(0)[1]);
        MCBookUserdataContainer sent = (MCBookUserdataContainer) changes.get(0)[2];
        assertEquals(Integer.valueOf(viewer.sheetView.getTextPositionHead()), sent.bookmarks[0].textPosition);

        MCBookUserdata bookmark = new MCBookUserdata(MCBookUserdata.USERDATA_TYPE_BOOKMARKS);
        bookmark.UUID = "b1";
        bookmark.timeStamp = new Date();
        bookmark.textPosition = 60;
        bookmark.title = "From the host";
        MCBookUserdataContainer data = new MCBookUserdataContainer();
        data.bookmarks = new MCBookUserdata[] {bookmark};
        Uri uri = Uri.fromFile(new File(context.getCacheDir(), "host.epub"));
        assertEquals(0, MCBookViewer.setUserdata(context, uri, "host", null, data, true, false));
        ViewerBook.idle();
        List<Bookmark> shown = viewer.userdataListener.getBookmarks();
        assertEquals(1, shown.size());
        assertEquals("From the host", shown.get(0).label);
        AlertDialog alert = MainActivityTest.shownAlert();
        assertEquals(context.getString(R.string.mor_userdata_overwrite_alert_bookmark) + context.getString(R.string.mor_userdata_overwrite_alert_body),
                MainActivityTest.message(alert));

        MCBookViewer.closeViewer(context);
        ViewerBook.idle();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void bookWithSubContentsOpensTheOnePickedInTheContentList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File epub = EpubBookTest.epub(context.getCacheDir(), "parts.epub", true);
        // Imported as the shell does it, for the version the viewer is then opened with.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        int[] imported = {Integer.MIN_VALUE};
        new MCBookCacheManager(context).createCache(null, Uri.fromFile(epub), "parts", "1", 0, code -> imported[0] = code);
        ViewerBook.idle();
        assertEquals(0, imported[0]);
        // A second content: the imported one with other words of the same length.
        File book = CacheFiles.getCacheDirFor(context, "parts");
        File second = new File(book, "0002");
        java.nio.file.Path first = new File(book, "0001").toPath();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(first)) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
                Files.copy(f, second.toPath().resolve(first.relativize(f).toString()));
            }
        }
        File text = new File(second, "Text/aText.dat");
        String words = new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_16LE).replace("lantern", "candles");
        Files.write(text.toPath(), words.getBytes(StandardCharsets.UTF_16LE));
        File contents = new File(book, "contents.tbl");
        String table = new String(Files.readAllBytes(contents.toPath()), StandardCharsets.UTF_16LE) + "Part two\t0002\r\n";
        Files.write(contents.toPath(), table.getBytes(StandardCharsets.UTF_16LE));

        MainActivity viewer = ViewerBook.open("parts", new MCBookViewerOptions()).get();
        ShadowActivity.IntentForResult list = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(ContentListActivity.class.getName(), list.intent.getComponent().getClassName());
        ContentListActivity chooser = Robolectric.buildActivity(ContentListActivity.class, list.intent).setup().get();
        ListView rows = (ListView) chooser.findViewById(R.id.mor_content_list);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Part two", ((Map<?, ?>) rows.getAdapter().getItem(1)).get("name"));
        rows.performItemClick(null, 1, 1);
        assertTrue(chooser.isFinishing());

        shadowOf(viewer).receiveResult(list.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        for (int i = 0; i < 10; i++) {
            ViewerBook.idle();
        }
        assertTrue(MainActivityTest.pageText(viewer), MainActivityTest.pageText(viewer).contains("The candles was lit at dusk."));
    }

    /** Imports the test EPUB as the shell does, for the version the viewer is then opened with; returns the book folder. */
    static File imported(String id) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File epub = EpubBookTest.epub(context.getCacheDir(), id + ".epub", true);
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        int[] imported = {Integer.MIN_VALUE};
        new MCBookCacheManager(context).createCache(null, Uri.fromFile(epub), id, "1", 0, code -> imported[0] = code);
        ViewerBook.idle();
        assertEquals(0, imported[0]);
        return CacheFiles.getCacheDirFor(context, id);
    }

    /** A book table as the engine's tables are written: UTF-16 with its byte order mark, a version line and a header line. */
    static void table(File file, String rows) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("\uFEFF2.0.400.200\r\nheader\r\n" + rows).getBytes(StandardCharsets.UTF_16LE));
    }

    /** Silence as a WAV file: 16 kHz 16-bit mono, seconds long. */
    static void wav(File file, double seconds) throws Exception {
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(16000, 16, 1, true, false);
        byte[] pcm = new byte[(int) (seconds * 16000) * 2];
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(pcm), format, pcm.length / 2),
                javax.sound.sampled.AudioFileFormat.Type.WAVE, file);
    }

    @Test
    public void audioSyncedBookPlaysWithItsTextFollowedAndTheMenuPausesAndStopsIt() throws Exception {
        File book = imported("synced");
        File text = new File(book, "0001/Text/aText.dat");
        int end = (int) text.length();
        int morning = EpubBookTest.table(text).indexOf("Morning came") * 2;
        // One sound file for the content: the first page is read in its first second, the second page in the next.
        table(new File(book, "0001/Sound/sound.tbl"), "sync.dat\tvoice.wav\t0\t" + end + "\r\n");
        java.nio.ByteBuffer sync = java.nio.ByteBuffer.allocate(40).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        sync.putInt(morning).putInt(0).putInt(0).putInt(100).putInt(0);
        sync.putInt(end - morning).putInt(0).putInt(100).putInt(100).putInt(morning);
        Files.write(new File(book, "0001/Sound/sync.dat").toPath(), sync.array());
        wav(new File(book, "0001/Sound/voice.wav"), 2.0);
        MainActivity viewer = ViewerBook.open("synced", new MCBookViewerOptions()).get();
        assertTrue(String.valueOf(viewer.audioBook), viewer.audioBook instanceof ReadAloudController);
        assertTrue(MainActivityTest.pageText(viewer).contains("lantern was lit at dusk."));

        ViewerBook.click(viewer.audioBookMenuView.findViewById(R.id.mor_btn_audiobook_menu_pause));
        ViewerBook.idle();
        // A second and a half in (the click waited half a second too).
        ViewerBook.idle();
        assertTrue(viewer.audioBook.isPlaying());
        assertTrue(MainActivityTest.pageText(viewer), MainActivityTest.pageText(viewer).startsWith("Morning came"));

        ViewerBook.click(viewer.audioBookMenuView.findViewById(R.id.mor_btn_audiobook_menu_pause));
        assertTrue(viewer.audioBook.isPaused());
        ViewerBook.click(viewer.audioBookMenuView.findViewById(R.id.mor_btn_audiobook_menu_stop));
        assertFalse(viewer.audioBook.isPlaying());
        assertFalse(viewer.audioBook.isPaused());
    }

    /** The book's footnotes are a section of their own: picking the note in the index shows it in the float window over the page. */
    @Test
    public void noteFromTheIndexOpensInTheFloatWindow() throws Exception {
        MainActivity viewer = ViewerBook.open("float");
        ViewerBook.click(viewer.menuView.findViewById(R.id.mor_menu_show_index_btn));
        IndexListView index = ViewerBook.find(viewer.indexDialog.getWindow().getDecorView(), IndexListView.class);
        ListView toc = (ListView) index.findViewById(1).findViewById(R.id.list);
        System.out.println("DBG " + viewer.bookData2.noteTable + " / " + viewer.bookData2.linkMokujiTable + " / " + EpubBookTest.table(new File(CacheFiles.getCacheDirFor(viewer, "float"), "0001/Info/note.tbl")));
        assertEquals(3, toc.getAdapter().getCount());
        toc.performItemClick(null, 2, 2);
        for (int i = 0; i < 4; i++) {
            ViewerBook.idle();
        }
        SheetController floating = ViewerBook.field(viewer, "searchController");
        SheetView note = floating.getSheetView();
        assertEquals(View.VISIBLE, note.getVisibility());
        String text = ViewerBook.<MeclDocumentManager>field(floating, "wrapper").mecl.getTextRangeStr(note.getTextPositionHead(), note.getTextPositionTail(), false);
        assertEquals("Made of brass.", text.trim());
        assertTrue(MainActivityTest.pageText(viewer).contains("lantern was lit at dusk."));
    }
}
