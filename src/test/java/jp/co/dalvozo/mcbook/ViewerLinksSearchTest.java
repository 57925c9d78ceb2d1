/*
 * Checks notes, search, the web and share actions and link words in the viewer, driven by taps,
 * key events and dialog buttons on EPUBs opened through ViewerBook. Gestures and idling come from
 * ViewerJobsTest and the alert lookup from MainActivityTest; the helpers here find the selection
 * menu, press dialog buttons and fill in the note dialog. Two builders write EPUBs into the cache
 * directory: one whose first page is an SVG picture with two link areas, and one whose first
 * chapter holds link words to a chapter, the web, a picture, a sound and a video. Each dialog step
 * idles the main looper, so the next dialog is showing before it is read.
 */
package jp.co.dalvozo.mcbook;

import static jp.co.dalvozo.mcbook.ViewerJobsTest.click;
import static jp.co.dalvozo.mcbook.ViewerJobsTest.decor;
import static jp.co.dalvozo.mcbook.MainActivityTest.shownAlert;
import static jp.co.dalvozo.mcbook.ViewerBook.find;
import static jp.co.dalvozo.mcbook.ViewerBook.open;
import static jp.co.dalvozo.mcbook.ViewerJobsTest.idle;
import static jp.co.dalvozo.mcbook.ViewerJobsTest.select;
import static jp.co.dalvozo.mcbook.ViewerJobsTest.tap;
import static jp.co.dalvozo.mcbook.ViewerJobsTest.textNo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.dalvozo.mcbook.preferences.Note;
import jp.co.dalvozo.mcbook.sheet.SeparationImageView;
import jp.co.dalvozo.mcbook.widget.AudioMenuView;
import jp.co.dalvozo.mcbook.widget.FloatWindowView;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mcbook.widget.PopupSelectionMenuView;
import jp.co.dalvozo.mcbook.widget.SearchView;
import jp.co.dalvozo.mcbook.widget.ViewerMenu;

/**
 * Notes, search and links of the viewer, driven on an imported EPUB behind the licensing
 * error the stand-in licence server always gives.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerLinksSearchTest {
    Context context;

    /**
     * Runs before every test, so each one has the viewer's runtime needs in place before it opens
     * a book.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ViewerBook.prepare();
    }

    /**
     * find walks the popup layout depth first and returns null when no PopupSelectionMenuView is
     * under it.
     */
    static PopupSelectionMenuView selectionMenu(MainActivity viewer) {
        return find(viewer.findViewById(R.id.mor_popup_layout), PopupSelectionMenuView.class);
    }

    /**
     * button is one of AlertDialog's BUTTON_ constants; idling lets the dismissal, and whatever
     * the button starts (such as another dialog), settle.
     */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(500);
    }

    /**
     * Sets both fields of the note dialog and confirms with the positive button; it serves both
     * for adding a note and for editing one.
     */
    static void fill(AlertDialog dialog, String label, String comment) {
        ((EditText) decor(dialog).findViewById(R.id.mor_memo_dialog_label)).setText(label);
        ((EditText) decor(dialog).findViewById(R.id.mor_memo_dialog_comment)).setText(comment);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    // ---- notes ----

    @Test
    public void noteIsAddedFromASelectionViewedFromTheTextEditedAndDeleted() throws Exception {
        MainActivity viewer = open("notes");
        int start = textNo(viewer, "was lit");
        select(viewer, start);
        click(selectionMenu(viewer), R.id.mor_select_menu_memo);
        AlertDialog add = shownAlert();
        // The label starts as the date, as a bookmark's does.
        assertTrue(((EditText) decor(add).findViewById(R.id.mor_memo_dialog_label)).getText().length() > 0);
        fill(add, "Lamp", "A brass lamp.");
        // Kept as a reference; the later asserts rely on it being the live list the viewer
        // changes.
        List<Note> notes = viewer.memos;
        assertEquals(1, notes.size());
        assertEquals("Lamp", notes.get(0).label);
        assertEquals("A brass lamp.", notes.get(0).comment);
        // The note's text starts at the pressed character, the "w" of "was lit".
        assertTrue(notes.get(0).text.startsWith("w"));

        // The first tap clears the selection, the next one on the noted text shows the note.
        Rect at = viewer.sheetView.getSelectionRects(start, start, null)[0];
        tap(viewer.sheetView, at.centerX(), at.centerY());
        tap(viewer.sheetView, at.centerX(), at.centerY());
        AlertDialog shown = shownAlert();
        assertEquals("Lamp", ((TextView) decor(shown).findViewById(R.id.mor_memo_dialog_label)).getText().toString());
        assertEquals("A brass lamp.", ((TextView) decor(shown).findViewById(R.id.mor_memo_dialog_comment)).getText().toString());

        // The edit button in the shown note's title opens a dialog that fill completes, replacing
        // the label and comment while the noted text stays.
        click(decor(shown), R.id.mor_memo_dialog_title_edit);
        fill(shownAlert(), "Lantern", "Lit at dusk.");
        assertEquals("Lantern", notes.get(0).label);
        assertEquals("Lit at dusk.", notes.get(0).comment);
        assertTrue(notes.get(0).text.startsWith("w"));

        tap(viewer.sheetView, at.centerX(), at.centerY());
        // Delete asks for confirmation, and only the positive button removes the note.
        click(decor(shownAlert()), R.id.mor_memo_dialog_title_delete);
        press(shownAlert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(notes.isEmpty());
    }

    // ---- search ----

    @Test
    public void searchListsHitsJumpsAndReturnsAndASelectionGoesToTheWebOrIsShared() throws Exception {
        MainActivity viewer = open("search");
        int top = viewer.sheetView.getTextPositionHead();
        ViewerJobsTest.rightMenuItem(viewer, ViewerMenu.MENU_SEARCH);
        EditText word = (EditText) viewer.findViewById(R.id.mor_search_word);
        word.setText("lantern");
        // A full Enter press, down then up, on the word field starts the search.
        word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ListView results = (ListView) viewer.findViewById(R.id.mor_search_result_list);
        // The list is built on a worker thread and posted.
        for (int i = 0; i < 50 && (results.getAdapter() == null || results.getAdapter().getCount() == 0); i++) {
            // Up to 50 rounds, each with a real 100 ms sleep so the worker thread can run and 100
            // ms of looper time so its posted result is delivered; the loop stops as soon as the
            // list has rows, after about five seconds at worst.
            Thread.sleep(100);
            idle(100);
        }
        assertEquals(3, results.getAdapter().getCount());
        // Position 2 is the last of the three hits, so the counter reads "3 / 3" and the page
        // shown is the one that begins with "Morning came".
        results.performItemClick(null, 2, 2);
        idle(1000);
        assertEquals("3 / 3", ((TextView) viewer.findViewById(R.id.mor_search_hit_count)).getText().toString());
        assertTrue(MainActivityTest.pageText(viewer).startsWith("Morning came"));
        // The return button is looked up under itself, which works because a view's findViewById
        // matches its own id.
        click(viewer.findViewById(R.id.mor_search_return), R.id.mor_search_return);
        assertEquals(top, viewer.sheetView.getTextPositionHead());
        // Back hides the result list, then the search panel.
        ViewerJobsTest.key(viewer, KeyEvent.KEYCODE_BACK);
        ViewerJobsTest.key(viewer, KeyEvent.KEYCODE_BACK);
        assertEquals(View.INVISIBLE, find(viewer.findViewById(R.id.mor_menu_layout), SearchView.class).getVisibility());
        assertTrue(!viewer.isFinishing());

        int start = textNo(viewer, "was lit");
        select(viewer, start);
        // The selected text as the mapper gives it; both the web intent and the share intent must
        // carry it.
        String selected = viewer.bookData.mapper.getTextByPosition(start, start, -1);
        click(selectionMenu(viewer), R.id.mor_select_menu_web);
        AlertDialog confirm = shownAlert();
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        Intent web = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString(), web.getDataString().contains(selected));

        select(viewer, start);
        click(selectionMenu(viewer), R.id.mor_select_menu_share);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // The chooser wraps the SEND intent in EXTRA_INTENT, so the text is read from the inner
        // intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(selected));
    }

    // ---- links ----

    /** A tap on the first character of a word of the page. */
    static void tapWord(MainActivity viewer, String word) {
        // The word must be on the current page, because its rectangle comes from the sheet.
        int at = textNo(viewer, word);
        Rect rect = viewer.sheetView.getSelectionRects(at, at, null)[0];
        tap(viewer.sheetView, rect.centerX(), rect.centerY());
    }

    @Test
    public void linkWordsGoToTheWebToAPictureAVideoASoundInsideTheBookAndToANote() throws Exception {
        MainActivity viewer = ViewerBook.open(soundBook(context.getCacheDir()), "links", new MCBookViewerOptions()).get();
        tapWord(viewer, "Lamps");
        AlertDialog confirm = shownAlert();
        assertEquals(context.getString(R.string.mor_alert_connect_to_site, "https://example.org/lamps"), shadowOf(confirm).getMessage().toString());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        Intent web = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/lamps", web.getDataString());

        tapWord(viewer, "Picture");
        // A picture link opens the picture in a view inside the popup layout, without leaving the
        // viewer.
        assertNotNull(find(viewer.findViewById(R.id.mor_popup_layout), SeparationImageView.class));

        tapWord(viewer, "Clip");
        Intent video = shadowOf(viewer).getNextStartedActivity();
        // The video goes to the viewer's own player activity.
        assertEquals(SimpleVideoActivity.class.getName(), video.getComponent().getClassName());
        // The film is copied out of the book for the player.
        assertTrue(video.getData().getPath(), new File(video.getData().getPath()).isFile());

        // The sound plays under the audio menu, which pauses, resumes and stops it.
        tapWord(viewer, "Bell");
        AudioMenuView menu = viewer.audioMenuView;
        assertTrue(menu.isExpanded());
        assertTrue(viewer.audioMedia.isPlaying());
        // The pause button toggles: a first click pauses and a second one resumes.
        click(menu, R.id.mor_btn_audio_menu_pause);
        assertFalse(viewer.audioMedia.isPlaying());
        click(menu, R.id.mor_btn_audio_menu_pause);
        assertTrue(viewer.audioMedia.isPlaying());
        click(menu, R.id.mor_btn_audio_menu_stop);
        assertFalse(viewer.audioMedia.isPlaying());

        // Note sits in the second chapter, so it is tapped only after Onward has turned there.
        tapWord(viewer, "Onward");
        assertTrue(MainActivityTest.pageText(viewer).startsWith("Morning came"));

        tapWord(viewer, "Note");
        FloatWindowView note = find(viewer.findViewById(R.id.mor_root_layout), FloatWindowView.class);
        assertNotNull(note);
        assertEquals(View.VISIBLE, note.getVisibility());
    }

    /** The test book with a first page that is an SVG picture holding two link areas: its left half goes to the second chapter, its right half to the web. */
    static File svgBook(File dir) throws Exception {
        File file = new File(dir, "svg.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The map item carries properties="svg" in the manifest, as EPUB requires for
            // documents holding SVG, and the spine puts it first so it is the opening page.
            EpubBookTest.begin(zip, true, "<dc:identifier id=\"id\">urn:test:3</dc:identifier><dc:title>Map</dc:title>",
                    "<item id=\"map\" href=\"map.xhtml\" media-type=\"application/xhtml+xml\" properties=\"svg\"/>"
                    + "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"pic\" href=\"images/pic.png\" media-type=\"image/png\"/>",
                    "<spine><itemref idref=\"map\"/><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine>");
            EpubBookTest.put(zip, "OEBPS/nav.xhtml", EpubBookTest.xhtml("<nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">Dusk</a></li>"
                    + "<li><a href=\"ch2.xhtml\">Morning</a></li></ol></nav>"));
            // The viewBox is 400 by 300, and each link rectangle covers one half of it at full
            // height.
            EpubBookTest.put(zip, "OEBPS/map.xhtml", EpubBookTest.xhtml("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" viewBox=\"0 0 400 300\">"
                    + "<image width=\"400\" height=\"300\" xlink:href=\"images/pic.png\"/>"
                    + "<a xlink:href=\"ch2.xhtml\"><rect x=\"0\" y=\"0\" width=\"200\" height=\"300\"/></a>"
                    + "<a xlink:href=\"https://example.org/map\"><rect x=\"200\" y=\"0\" width=\"200\" height=\"300\"/></a></svg>"));
            EpubBookTest.put(zip, "OEBPS/ch1.xhtml", EpubBookTest.xhtml(EpubBookTest.CH1));
            EpubBookTest.put(zip, "OEBPS/ch2.xhtml", EpubBookTest.xhtml(EpubBookTest.CH2));
            EpubBookTest.put(zip, "OEBPS/images/pic.png", EpubBookTest.png());
        }
        return file;
    }

    @Test
    public void svgLinkAreasGoWhereTheirLinksPoint() throws Exception {
        MainActivity viewer = ViewerBook.open(svgBook(context.getCacheDir()), "svg", new MCBookViewerOptions()).get();
        // A tap on the right half of the picture, then on the left.
        Rect picture = viewer.sheetView.getCurrentSheetInfo().getImgInfo(0).getImgRect();
        tap(viewer.sheetView, picture.left + picture.width() * 3 / 4, picture.centerY());
        AlertDialog confirm = shownAlert();
        assertEquals(context.getString(R.string.mor_alert_connect_to_site, "https://example.org/map"), shadowOf(confirm).getMessage().toString());
        // The negative button closes the confirmation without leaving, so the second tap is made
        // on the same page.
        press(confirm, AlertDialog.BUTTON_NEGATIVE);

        tap(viewer.sheetView, picture.left + picture.width() / 4, picture.centerY());
        idle(1000);
        assertTrue(MainActivityTest.pageText(viewer).startsWith("Morning came"));
    }

    /**
     * A book whose first page holds a link word of each kind (to the next chapter, the web, a picture, the sound and the
     * video) and a sound (three seconds of silence, audio/bell.wav), with a video (video/clip.mp4) after it; then the
     * lanterns' second chapter with a link word to its note, and the picture.
     */
    static File soundBook(File dir) throws Exception {
        File file = new File(dir, "sound.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Only the two chapters are in the spine; the picture, sound and video are reached
            // through links and embedded elements.
            EpubBookTest.begin(zip, true, "<dc:identifier id=\"id\">urn:test:2</dc:identifier><dc:title>Bells</dc:title>",
                    "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"pic\" href=\"images/pic.png\" media-type=\"image/png\"/>"
                    + "<item id=\"bell\" href=\"audio/bell.wav\" media-type=\"audio/wav\"/>"
                    + "<item id=\"clip\" href=\"video/clip.mp4\" media-type=\"video/mp4\"/>",
                    "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine>");
            EpubBookTest.put(zip, "OEBPS/nav.xhtml", EpubBookTest.xhtml("<nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">Bell</a></li></ol></nav>"));
            EpubBookTest.put(zip, "OEBPS/ch1.xhtml", EpubBookTest.xhtml("<p><a href=\"ch2.xhtml\">Onward</a> <a href=\"https://example.org/lamps\">Lamps</a> "
                    + "<a href=\"images/pic.png\">Picture</a> <a href=\"audio/bell.wav\">Bell</a> "
                    + "<a href=\"video/clip.mp4\">Clip</a></p><p>The bell rang.</p><p><audio src=\"audio/bell.wav\" controls=\"controls\"></audio></p>"
                    + "<video src=\"video/clip.mp4\" controls=\"controls\" width=\"320\" height=\"240\"></video>"));
            // epub:type="noteref" marks Note as a note reference, which the links test expects to
            // open a float window.
            EpubBookTest.put(zip, "OEBPS/ch2.xhtml", EpubBookTest.xhtml(EpubBookTest.CH2
                    + "<p><a epub:type=\"noteref\" href=\"#fn1\">Note</a></p><p><img src=\"images/pic.png\" alt=\"pic\"/></p>"));
            EpubBookTest.put(zip, "OEBPS/images/pic.png", EpubBookTest.png());
            EpubBookTest.put(zip, "OEBPS/audio/bell.wav", ViewerMediaHostTest.wav(3.0));
            // Sixteen bytes, enough for the file to exist; the tests only check that it is copied
            // out and handed to the player activity.
            EpubBookTest.put(zip, "OEBPS/video/clip.mp4", new byte[16]);
        }
        return file;
    }

    @Test
    public void soundLinksPlayTheBooksSound() throws Exception {
        MainActivity viewer = ViewerBook.open(soundBook(context.getCacheDir()), "sound", new MCBookViewerOptions()).get();
        // Takes the first name in the audio table; the book declares one sound.
        String name = viewer.bookTables.audioTable.itemMap.keySet().iterator().next();
        // The anchor touch goes straight to the listener at (10, 10), skipping hit testing on the
        // page.
        viewer.anchorListener.onAnchorTouch(viewer.sheetView, new AnchorInfo(name, 4, -1), 10, 10);
        idle(500);
        String path = viewer.audioMedia.getPath();
        // Copied out of the cache under its own name, and playing (isPlaying asks the player).
        assertTrue(path, new File(path).isFile());
        assertTrue(viewer.audioMedia.isPlaying());
    }
}
