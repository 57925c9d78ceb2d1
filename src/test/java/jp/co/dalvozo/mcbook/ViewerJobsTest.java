/*
 * Drives the viewer the way a finger or a key would, then checks what changed on the page and in
 * the viewer's state. Each test opens a generated EPUB through ViewerBook and feeds it synthetic
 * touch events, key events and clicks through the small helpers here. Every helper ends by
 * advancing the main looper, so that posted work, gesture timeouts and dialogs settle before the
 * asserts run. The helpers share no state beyond the main looper's clock, and
 * ViewerLinksSearchTest reuses several of them. Positions are compared as text numbers read from
 * the sheet or found by the book's text engine, so the asserts do not depend on page size.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import jp.co.dalvozo.mcbook.preferences.Highlight;
import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mcbook.widget.ColorPickerView;
import jp.co.dalvozo.mcbook.widget.MCBookGestureGuideView;
import jp.co.dalvozo.mcbook.widget.PageSelector;
import jp.co.dalvozo.mcbook.widget.ViewerMenu;

/**
 * Page turning, menus, bookmarks and markers of the viewer, driven on an imported EPUB as a user drives them, behind the licensing
 * error the stand-in licence server always gives (its dialog stays up; the page lies behind it).
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {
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
     * Moves the main looper's clock forward by millis and runs each task that falls due in that
     * span; timed UI work such as gesture timeouts only happens through calls like this.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sends one event with the given down time and the current event time; giving every event of a
     * stroke the same down time makes the view treat them as one gesture. The event goes back to
     * the pool after dispatch, so nothing may keep a reference to it.
     */
    static void touch(View view, int action, float x, float y, long down) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger down and up, then the wait that confirms a single tap. */
    static void tap(View view, float x, float y) {
        // The finger stays down only 50 ms, far less than the 1000 ms that select holds for a long
        // press, and the trailing second lets any single-tap timer fire before the next assert.
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down);
        idle(50);
        touch(view, MotionEvent.ACTION_UP, x, y, down);
        idle(1000);
    }

    /** A quick horizontal stroke from x1 to x2. */
    static void swipe(View view, float x1, float x2, float y) {
        // The four moves land at a quarter, a half, three quarters and all of the way, 10 ms
        // apart, which makes a fast stroke; for x1 800 and x2 200 they land at 650, 500, 350 and
        // 200.
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x1, y, down);
        for (int i = 1; i <= 4; i++) {
            idle(10);
            touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y, down);
        }
        touch(view, MotionEvent.ACTION_UP, x2, y, down);
        idle(1000);
    }

    /** A long press on a character selects it (a sentence where the engine finds one); letting go opens the selection menu. */
    static void select(MainActivity viewer, int textNo) {
        SheetView sheet = viewer.sheetView;
        // The press lands at the centre of the character's first selection rectangle, so the
        // character must be on the current page. Holding 1000 ms before the up lets the long-press
        // timer fire; the last 500 ms gives the selection menu time to show.
        Rect at = sheet.getSelectionRects(textNo, textNo, null)[0];
        long down = SystemClock.uptimeMillis();
        touch(sheet, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), down);
        idle(1000);
        touch(sheet, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), down);
        idle(500);
    }

    /** The text number of a piece of the book's text, as the engine finds it. */
    static int textNo(MainActivity viewer, String piece) {
        // findText returns a negative value when the piece is absent; the piece is also the
        // failure message, so a failed lookup names the text it looked for.
        int[] hit = new int[2];
        assertTrue(piece, viewer.bookData.mapper.mecl.findText(piece, 0, hit, false, false, false) >= 0);
        return hit[0];
    }

    /**
     * A full press, down then up, as hardware sends it, followed by a second for whatever the key
     * starts to settle.
     */
    static void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(1000);
    }

    /**
     * Fails at once when the id is absent under root instead of failing later on null; returns the
     * view so the caller can inspect it after the click.
     */
    static View click(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull(view);
        view.performClick();
        idle(500);
        return view;
    }

    /**
     * The newest dialog Robolectric has seen, checked to be still showing, so a dialog that was
     * already dismissed never passes for the current one.
     */
    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static View decor(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** The Menu key shows the bars; the bar's menu button opens the right-hand menu; its item id is clicked. */
    static void rightMenuItem(MainActivity viewer, int item) {
        // The Menu key toggles the bars, so it is pressed only while they are hidden; pressing it
        // while they are shown would hide them instead.
        if (!viewer.menuView.isShown()) {
            key(viewer, KeyEvent.KEYCODE_MENU);
        }
        click(viewer.menuView, R.id.mor_menu_list);
        // The row is looked up by the menu item id inside the menu dialog. A row with a checkbox
        // is toggled through it; any other row is clicked on its last child.
        ViewGroup row = (ViewGroup) decor(latestDialog()).findViewById(item);
        View checkbox = row.findViewById(R.id.mor_config_item_checkbox);
        (checkbox != null ? checkbox : row.getChildAt(row.getChildCount() - 1)).performClick();
        idle(1000);
    }

    // ---- page turning and its guides ----

    @Test
    public void pagesTurnByTapSwipeAndSliderAndHistoryGoesBack() throws Exception {
        MainActivity viewer = ViewerBook.open("turn");
        SheetView sheet = viewer.sheetView;
        // first and second hold the head text numbers of two adjacent pages, so each gesture below
        // can be checked against them.
        int first = sheet.getTextPositionHead();
        int w = sheet.getWidth(), h = sheet.getHeight();

        // A tap 3 px from the right edge turns forward and one 3 px from the left edge turns back;
        // a right-to-left swipe and a left-to-right swipe do the same.
        tap(sheet, w - 3, h / 2);
        int second = sheet.getTextPositionHead();
        assertTrue(second > first);
        tap(sheet, 3, h / 2);
        assertEquals(first, sheet.getTextPositionHead());
        swipe(sheet, w * 0.8f, w * 0.2f, h / 2);
        assertEquals(second, sheet.getTextPositionHead());
        swipe(sheet, w * 0.2f, w * 0.8f, h / 2);
        assertEquals(first, sheet.getTextPositionHead());

        // The slider's progress is a text number, so setting it to where "Morning came" starts
        // must land on the page that begins there.
        int morning = textNo(viewer, "Morning came");
        assertTrue(viewer.getPreviewText(morning).startsWith("Morning came"));
        key(viewer, KeyEvent.KEYCODE_MENU);
        assertTrue(viewer.menuView.isShown());
        PageSelector slider = (PageSelector) viewer.menuView.findViewById(R.id.mor_menu_page_selector);
        // onStartTrackingTouch and onStopTrackingTouch bracket setProgress the way a finger's drag
        // would.
        viewer.menuView.onStartTrackingTouch(slider);
        slider.setProgress(morning);
        viewer.menuView.onStopTrackingTouch(slider);
        idle(1000);
        assertTrue(MainActivityTest.pageText(viewer).startsWith("Morning came"));

        // The slider jump was recorded in the history: back returns to the first page, and forward
        // returns to the Morning page.
        click(viewer.menuView, R.id.mor_menu_history_back_btn);
        assertEquals(first, sheet.getTextPositionHead());
        click(viewer.menuView, R.id.mor_menu_history_forward_btn);
        assertTrue(MainActivityTest.pageText(viewer).startsWith("Morning came"));
    }

    /**
     * The viewer's first draw, before any sheet is shown, leaves the guide pending; the first sheet
     * shown then gets it when it is a page of pictures only: it points to the next page. A book
     * opened at a text page gets none.
     */
    @Test
    public void gestureGuidePointsToTheNextPageWhenTheBookOpensAtAPicturePage() throws Exception {
        File epub = EpubBookTest.epub(context.getCacheDir(), "guide.epub", true);
        // The book is converted into a cache and opened directly with the engine at 480 by 800
        // pixels and 160 dpi, only to read the top text number of sheet 2; the engine is released
        // before the viewer opens the same book there.
        assertEquals(0, EpubBookTest.createCache(context, epub, "guidescan"));
        MeclDocumentManager doc = new MeclDocumentManager();
        assertEquals(0, doc.open(CacheFiles.getCacheDirFor(context, "guidescan").getAbsolutePath(), null, 480, 800, 160, null));
        assertEquals(0, doc.initialize());
        assertEquals(0, doc.setDataSource(doc.getViewerInfo().getContentDir(0), -1, -1));
        doc.setBookform(doc.loadBookform());
        int picture = doc.getSheetInfoBySheetNo(2).getTopTextNo();
        doc.release();

        MCBookViewerOptions options = new MCBookViewerOptions();
        options.openingPosition = picture;
        MainActivity viewer = ViewerBook.open(epub, "guide", options).get();
        // The test relies on that sheet being pictures only, as this assert checks.
        assertTrue(viewer.sheetView.isImageOnlyPage());
        // The guide's text sits in a private field of its foreground view; ViewerBook.field walks
        // up the class chain to read it.
        assertEquals(context.getString(R.string.mor_gesture_guide_next_page), ViewerBook.field(ViewerBook.<jp.co.dalvozo.mcbook.widget.MCBookGestureGuideView>field(viewer, "gestureGuideView").getForeGroundView(), "text"));

        // A second book opened at its default position starts on text, so the same field stays
        // empty.
        MainActivity atText = ViewerBook.open("guidetext");
        assertFalse(atText.sheetView.isImageOnlyPage());
        assertEquals("", ViewerBook.field(ViewerBook.<jp.co.dalvozo.mcbook.widget.MCBookGestureGuideView>field(atText, "gestureGuideView").getForeGroundView(), "text"));
    }

    /**
     * A long press on the page-turn strip collapses the audio menu and shows the fast-forward guide
     * at the finger; far to the side it pauses and says so; letting go hides it.
     */
    @Test
    public void fastForwardGuideFollowsTheFingerOnTheTurnStrip() throws Exception {
        MainActivity viewer = ViewerBook.open(ViewerLinksSearchTest.soundBook(context.getCacheDir()), "fastguide", new MCBookViewerOptions()).get();
        // The audio button is a nested class of SheetLayout, looked up by its binary name.
        // Clicking it expands the audio menu, so the long press below can be seen to collapse it.
        ViewerBook.click(ViewerBook.find(viewer.sheetView, Class.forName("jp.co.dalvozo.mcbook.sheet.SheetLayout$AudioButton").asSubclass(View.class)));
        assertTrue(viewer.audioMenuView.isExpanded());
        SheetView sheet = viewer.sheetView;
        MCBookGestureGuideView guide = ViewerBook.field(viewer, "gestureGuideView");
        int w = sheet.getWidth(), h = sheet.getHeight();
        long down = SystemClock.uptimeMillis();
        // Held 1000 ms at 3 px from the right edge, the press becomes a long press on the turn
        // strip.
        touch(sheet, MotionEvent.ACTION_DOWN, w - 3, h / 2, down);
        idle(1000);
        assertFalse(viewer.audioMenuView.isExpanded());
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(context.getString(R.string.mor_gesture_guide_fast_forward_pause), ViewerBook.field(guide.getForeGroundView(), "text"));
        // Moving the same finger to the left edge switches the text to resume, with no idle in
        // between.
        touch(sheet, MotionEvent.ACTION_MOVE, 3, h / 2, down);
        assertEquals(context.getString(R.string.mor_gesture_guide_fast_forward_resume), ViewerBook.field(guide.getForeGroundView(), "text"));
        touch(sheet, MotionEvent.ACTION_UP, 3, h / 2, down);
        idle(500);
        assertEquals(View.INVISIBLE, guide.getVisibility());
        // A swipe moves it along with the finger.
        swipe(sheet, w * 0.7f, w * 0.3f, h / 2);
        Rect on = new Rect();
        sheet.getGlobalVisibleRect(on);
        // The guide is centred on the finger's last x in screen coordinates: with the sheet's left
        // at 0, w 480 and a guide 100 px wide, 0.3w is 144 and the left margin is 144 - 50 = 94.
        assertEquals(on.left + (int) (w * 0.3f) - guide.getWidth() / 2, ((android.widget.FrameLayout.LayoutParams) guide.getLayoutParams()).leftMargin);
    }

    // ---- menus ----

    @Test
    @Config(shadows = LoadedWebView.class)
    public void menuKeyShowsTheBarsAndTheRightMenuRunsItsItems() throws Exception {
        // The Menu key shows and then hides the bars; a tap in the middle of the page shows them
        // too.
        MainActivity viewer = ViewerBook.open("menus");
        key(viewer, KeyEvent.KEYCODE_MENU);
        assertTrue(viewer.menuView.isShown());
        key(viewer, KeyEvent.KEYCODE_MENU);
        assertFalse(viewer.menuView.isShown());
        tap(viewer.sheetView, viewer.sheetView.getWidth() / 2, viewer.sheetView.getHeight() / 2);
        assertTrue(viewer.menuView.isShown());

        // Each item is run through the right-hand menu dialog; the orientation item asks for
        // portrait and the invert item flips the sheet.
        rightMenuItem(viewer, ViewerMenu.MENU_ORIENTATION);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());
        rightMenuItem(viewer, ViewerMenu.MENU_INVERT);
        assertTrue(viewer.sheetView.isFlipped());
        rightMenuItem(viewer, ViewerMenu.MENU_SEARCH);
        // The search panel is the parent of the search field, so its visibility is what the user
        // sees.
        assertEquals(View.VISIBLE, ((View) viewer.findViewById(R.id.mor_search_word).getParent()).getVisibility());
        rightMenuItem(viewer, ViewerMenu.MENU_CONFIG);
        assertNotNull(ViewerBook.find(decor(latestDialog()), jp.co.dalvozo.mcbook.widget.ConfigView.class));
        // Dismissed so that the next latestDialog call returns the new menu dialog and not this
        // one.
        latestDialog().dismiss();

        rightMenuItem(viewer, ViewerMenu.MENU_HELP); // the page loads (LoadedWebView), then its dialog shows
        WebView help = (WebView) decor(latestDialog()).findViewById(R.id.mor_help_webview);
        // The help page is loaded as data, so the shadow's record of the last loadDataWithBaseURL
        // call holds its HTML.
        assertTrue(shadowOf(help).getLastLoadDataWithBaseURL().data.contains("<html"));
        latestDialog().dismiss();

        rightMenuItem(viewer, ViewerMenu.MENU_INFO);
        View info = decor(latestDialog());
        // The title and author come from the test EPUB's metadata.
        assertEquals("Lanterns", ((TextView) info.findViewById(R.id.mor_info_title)).getText().toString());
        assertEquals("A. Writer", ((TextView) info.findViewById(R.id.mor_info_author)).getText().toString());
    }

    /** A WebView that finishes loading the data it is given, as the platform's does. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Runs the client's page-load callbacks before the data is recorded, which the default
            // shadow does not do, so code that waits for the page to finish goes on to show its
            // dialog.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    // ---- bookmarks ----

    @Test
    public void bookmarksAreAddedListedRenamedJumpedToAndDeleted() throws Exception {
        MainActivity viewer = ViewerBook.open("bookmarks");
        SheetView sheet = viewer.sheetView;
        int w = sheet.getWidth(), h = sheet.getHeight();
        // Two right-edge taps reach the third page, whose head text number is what the bookmark
        // must store.
        tap(sheet, w - 3, h / 2);
        tap(sheet, w - 3, h / 2);
        int third = sheet.getTextPositionHead();
        key(viewer, KeyEvent.KEYCODE_MENU);
        click(viewer.menuView, R.id.mor_menu_add_bookmark_btn);
        assertEquals(1, viewer.bookmarks.size());
        assertEquals(third, viewer.bookmarks.get(0).position);
        assertEquals(context.getString(R.string.mor_bookmark_resist_completed), ShadowToast.getTextOfLatestToast());

        // The ribbon at the top right corner of the page: rename in its dialog, saved on Back.
        int size = context.getResources().getDimensionPixelSize(R.dimen.mor_userdata_bookmark_icon_size);
        int right = context.getResources().getDimensionPixelSize(R.dimen.mor_userdata_bookmark_icon_right_margin);
        int top = context.getResources().getDimensionPixelSize(R.dimen.mor_userdata_bookmark_icon_top_margin);
        // The tap lands on the centre of the ribbon icon: for an icon 48 px wide with margins of 8
        // on a sheet 480 px wide, at (448, 32).
        tap(sheet, w - right - size / 2, top + size / 2);
        Dialog dialog = latestDialog();
        ((EditText) decor(dialog).findViewById(R.id.mor_bookmark_dialog_label)).setText("Picture");
        // cancel acts as Back, which is where the dialog saves the edited label.
        dialog.cancel();
        idle(500);
        assertEquals("Picture", viewer.bookmarks.get(0).label);

        // Listed on the menu slider: dragged up onto the bookmark row, it offers the nearest
        // bookmark with a preview of its text, and jumps there when let go.
        tap(sheet, 3, h / 2);
        tap(sheet, 3, h / 2);
        // Two left-edge taps return to the book's start, text number 0.
        assertEquals(0, sheet.getTextPositionHead());
        key(viewer, KeyEvent.KEYCODE_MENU);
        PageSelector slider = (PageSelector) viewer.menuView.findViewById(R.id.mor_menu_page_selector);
        Rect bar = new Rect(), row = new Rect();
        slider.getGlobalVisibleRect(bar);
        long down = SystemClock.uptimeMillis();
        touch(slider, MotionEvent.ACTION_DOWN, 10, bar.height() / 2, down);
        idle(100);
        viewer.menuView.findViewById(R.id.mor_menu_slider_bookmark).getGlobalVisibleRect(row);
        // Touch coordinates are local to the slider, so the bookmark row's global centre is
        // shifted by the bar's global top; a row centred at y 700 over a bar starting at 760 gives
        // -60, which is above the bar.
        touch(slider, MotionEvent.ACTION_MOVE, 10, row.centerY() - bar.top, down);
        idle(100);
        // The preview holds text of the bookmarked page.
        assertTrue(((TextView) viewer.menuView.findViewById(R.id.mor_menu_slider_quick_access_preview_text)).getText().toString().contains("Morning came"));
        touch(slider, MotionEvent.ACTION_UP, 10, row.centerY() - bar.top, down);
        idle(1000);
        assertEquals(third, sheet.getTextPositionHead());
        // The Menu key hides the bars again before the ribbon is tapped.
        key(viewer, KeyEvent.KEYCODE_MENU);

        tap(sheet, w - right - size / 2, top + size / 2);
        click(decor(latestDialog()), R.id.mor_bookmark_dialog_delete);
        assertTrue(viewer.bookmarks.isEmpty());
        assertEquals(context.getString(R.string.mor_remove_bookmark_completed), ShadowToast.getTextOfLatestToast());
    }

    // ---- selection and markers ----

    /** A second long press moves the nearer end of the selection to it, on text without "。" too. */
    @Test
    public void aSecondLongPressWidensTheSelection() throws Exception {
        MainActivity viewer = ViewerBook.open("widen");
        SheetView sheet = viewer.sheetView;
        // Two letters at least ten apart, off the page-turn zones (1 and 2) where a long press fast-forwards.
        int[] letters = {-1, -1};
        // Steps by two text numbers from the page head to its tail until two letters are found; a
        // character with no selection rectangle counts as zone 1 and is skipped. The second letter
        // must lie at least 20 text numbers after the first. If fewer than two are found, a -1 is
        // left in letters.
        for (int t = sheet.getTextPositionHead(), n = 0; n < 2 && t <= sheet.getTextPositionTail(); t += 2) {
            Rect[] at = sheet.getSelectionRects(t, t, null);
            int zone = (at != null && at.length > 0) ? sheet.getSheetTapArea().handleTouch(sheet, at[0].centerX(), at[0].centerY(), sheet.getWidth(), sheet.getHeight()) : 1;
            // The character must be exactly one letter, so spaces and punctuation are passed over.
            if (zone != 1 && zone != 2 && viewer.bookData.mapper.mecl.getTextRangeStr(t, t, false).matches("\\p{L}") && (n == 0 || t - letters[0] >= 20)) {
                letters[n++] = t;
            }
        }
        select(viewer, letters[0]);
        select(viewer, letters[1]);
        jp.co.dalvozo.mcbook.interfaces.SelectionController selection = sheet.getSheetSelection();
        // The first press may have widened to a sentence, so only its start is bounded; the second
        // press sets the end exactly.
        assertTrue(selection.getSelectedStartPosition() <= letters[0]);
        assertEquals(letters[1], selection.getSelectedEndPosition());
    }

    @Test
    public void selectedTextIsMarkedThenRecolouredAndDeletedFromTheMarkerMenu() throws Exception {
        MainActivity viewer = ViewerBook.open("markers");
        // Away from the page-turn strips at the edges, where a long press fast-forwards instead.
        int start = textNo(viewer, "was lit");
        select(viewer, start);
        jp.co.dalvozo.mcbook.widget.PopupSelectionMenuView selection = ViewerBook.find(viewer.findViewById(R.id.mor_popup_layout),
                jp.co.dalvozo.mcbook.widget.PopupSelectionMenuView.class);
        assertEquals(View.VISIBLE, selection.getVisibility());
        click(selection, R.id.mor_select_menu_marker);
        // Read once; the asserts below on the same list rely on it being the listener's live list,
        // which the recolouring and the deletion change.
        List<Highlight> markers = viewer.userdataListener.getHighlights();
        assertEquals(1, markers.size());
        assertEquals(start, markers.get(0).startPosition);
        assertTrue(markers.get(0).text, markers.get(0).text.startsWith("w"));
        assertEquals(viewer.bookData.viewSettings.markerColor, markers.get(0).color);

        // A first tap clears the selection; a tap on the marked text then opens the marker menu.
        Rect word = viewer.sheetView.getSelectionRects(start, start, null)[0];
        tap(viewer.sheetView, word.centerX(), word.centerY());
        assertFalse(viewer.sheetView.getSheetSelection().hasSelection());
        tap(viewer.sheetView, word.centerX(), word.centerY());
        assertEquals(View.VISIBLE, viewer.markerMenuView.getVisibility());
        ColorPickerView picker = (ColorPickerView) viewer.markerMenuView.findViewById(R.id.mor_color_picker);
        // Item 2 of the picker's adapter must be a colour other than the marker's, or the
        // recolouring could not be seen.
        int pick = 2;
        int color = (Integer) picker.getAdapter().getItem(pick);
        assertTrue(color != markers.get(0).color);
        // performItemClick with the adapter's own view runs the picker's item listener as a tap on
        // that colour would.
        picker.performItemClick(picker.getAdapter().getView(pick, null, picker), pick, pick);
        idle(500);
        assertEquals(color, markers.get(0).color);

        tap(viewer.sheetView, word.centerX(), word.centerY());
        click(viewer.markerMenuView, R.id.mor_marker_menu_delete);
        assertTrue(markers.isEmpty());
    }
}
