/*
 * Drives the viewer's panels through their own buttons over a book opened by ViewerBook, then
 * reads the viewer's fields and Robolectric's dialog, toast and view shadows to check the outcome.
 * Each test opens a book, clicks a menu button to reach a panel, acts on a row, list or dialog,
 * and runs the main looper before reading results, because jumps, redraws and toasts are posted
 * rather than done inline. Font tests first create folders through FontManager.fontDir so the
 * viewer finds those fonts as installed. The two nested shadow classes are registered in the
 * class-level @Config, so they apply to every test here.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.IndexListView;
import jp.co.dalvozo.mcbook.widget.ViewerMenu;
import shopserver.ShopServer;

/** The viewer's index, settings and info panels, opened from its menus over an open book. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ViewerPanelsTest.PlainTabHost.class, ViewerPanelsTest.PlainTabSpec.class})
public class ViewerPanelsTest {
    /** Robolectric's TabHost stand-in finds its TabWidget only in an Activity's content, not in a Dialog: the real TabHost runs instead. */
    @Implements(android.widget.TabHost.class)
    public static class PlainTabHost extends ShadowViewGroup {
    }

    // Paired with PlainTabHost: it declares no behaviour of its own, so TabSpec calls also go to
    // the real framework class.
    @Implements(android.widget.TabHost.TabSpec.class)
    public static class PlainTabSpec {
    }

    @Test
    public void indexDialogJumpsToAContentsEntryAndListsTheBookmark() throws Exception {
        MainActivity viewer = ViewerBook.open("index");
        // Adding a bookmark before the index opens gives the bookmark tab exactly the one entry
        // counted below.
        ViewerBook.click(viewer.menuView.findViewById(R.id.mor_menu_add_bookmark_btn));
        ViewerBook.click(viewer.menuView.findViewById(R.id.mor_menu_show_index_btn));
        assertTrue(viewer.indexDialog.isShowing());
        // The search starts from the dialog's decor view because the index lives in the dialog's
        // window, not in the activity's content.
        IndexListView index = ViewerBook.find(viewer.indexDialog.getWindow().getDecorView(), IndexListView.class);
        // Tab content ids 1 and 2 each hold a list with the same id R.id.list, so the search must
        // start from the tab's own view to get the right list.
        ListView toc = (ListView) index.findViewById(1).findViewById(R.id.list);
        // Row 1 of the contents adapter is a map whose "label" key holds the entry's title.
        @SuppressWarnings("unchecked")
        Map<String, String> morning = (Map<String, String>) toc.getAdapter().getItem(1);
        assertEquals("Morning", morning.get("label"));

        index.setCurrentTabByTag("bookmark");
        ListView bookmarks = (ListView) index.findViewById(2).findViewById(R.id.list);
        assertEquals(1, bookmarks.getAdapter().getCount());

        // Clicking position 1 with id 1 chooses the Morning entry; the jump and the dialog's
        // dismissal only show after idle() runs the posted work.
        toc.performItemClick(null, 1, 1);
        ViewerBook.idle();
        assertFalse(viewer.indexDialog.isShowing());
        // The page text doubles as the failure message, so a wrong jump shows where the page
        // landed.
        assertTrue(MainActivityTest.pageText(viewer), MainActivityTest.pageText(viewer).startsWith("Morning came"));
    }

    /** A config list row: the item's own view is the last child of the row that carries its id. */
    static View item(View list, int id) {
        ViewGroup row = (ViewGroup) list.findViewById(id);
        // getChildCount() - 1 picks the last child; a row with no children gives index -1, and
        // getChildAt then returns null.
        return row.getChildAt(row.getChildCount() - 1);
    }

    @Test
    public void fontAndTextSizeBySettingsAndTextSizeByPinch() throws Exception {
        // An installed download is registered with the engine beside the bundled font.
        File gothic = new File(new FontManager(RuntimeEnvironment.getApplication(), null).fontDir(6));
        // The folder and the file mor_006 must both be newly made, or the && fails the assert, so
        // the files area must not already hold them.
        assertTrue(gothic.mkdirs() && new File(gothic, "mor_006").createNewFile());
        MainActivity viewer = ViewerBook.open("settings");
        ViewerBook.click(viewer.menuView.findViewById(R.id.mor_menu_list));
        // The settings dialog is reached from the menu list through the row with id
        // ViewerMenu.MENU_CONFIG in the bookmark view's config list.
        ViewerBook.click(item(ViewerBook.<ViewerMenu>field(viewer, "bookmarkView").configView, ViewerMenu.MENU_CONFIG));
        assertTrue(ViewerBook.<Dialog>field(viewer, "configDialog").isShowing());
        ConfigView config = ViewerBook.field(viewer, "configView");
        // kanjiFont starts at 1; choosing entry 1 of the font dialog below sets it to 6, the id
        // whose folder was made above.
        assertEquals(1, viewer.sheetView.getParams().kanjiFont);
        // Row 11 of the main list, then row 12 of the font list, lead to the font choice dialog
        // read next.
        ViewerBook.click(item(config.mainList, 11));
        ViewerBook.click(item(config.fontList, 12));
        AlertDialog fonts = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\u4e2d\u30b4\u30b7\u30c3\u30af BBB", fonts.getListView().getAdapter().getItem(1));
        shadowOf(fonts).clickOnItem(1);
        assertEquals(6, viewer.sheetView.getParams().kanjiFont);

        // The height of the selection rectangle around the word lantern measures the laid-out
        // character size before and after the change.
        int lantern = ViewerJobsTest.textNo(viewer, "lantern");
        int small = viewer.sheetView.getSelectionRects(lantern, lantern, null)[0].height();
        SeekBar size = (SeekBar) item(config.mainList, 2).findViewById(R.id.mor_config_item_seekbar);
        // The listener is called as a user drag would call it: progress 9 is level 14 less the
        // slider's offset of 5, and the viewer stores the level times ten, 140, as charactorSize.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 14 - 5, true);
        assertEquals(140, viewer.sheetView.getParams().charactorSize);
        // The page is laid out anew in the larger characters.
        assertTrue(viewer.sheetView.getSelectionRects(lantern, lantern, null)[0].height() > small);

        // Two fingers spread apart on the page: the size level grows with the span.
        long t = SystemClock.uptimeMillis();
        // The first finger goes down alone at y 300; pinch sends one pointer for ACTION_DOWN and
        // two for every other action.
        pinch(viewer.sheetView, MotionEvent.ACTION_DOWN, t, 300, 300);
        // Pointer index 1 is packed into the action's index bits, so the second finger joins at y
        // 400, a span of 100.
        pinch(viewer.sheetView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, 300, 400);
        // Ten moves, 20 ms apart, each push both fingers 20 further apart, ending at y 100 and
        // 600: a span of 500, five times the start.
        for (int i = 1; i <= 10; i++) {
            pinch(viewer.sheetView, MotionEvent.ACTION_MOVE, t + 20 * i, 300 - 20 * i, 400 + 20 * i);
        }
        // Lifting the second finger 220 ms after the start ends the gesture at the final span.
        pinch(viewer.sheetView, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 220, 100, 600);
        ViewerBook.idle();
        // This spread raises the level from 14 to 16, and the same size is also written into the
        // book's sheet settings in bookData.
        assertEquals(16, viewer.sheetView.getParams().charactorSize / 10);
        assertEquals(160, viewer.bookData.sheet.charactorSize);
    }

    /** "Image 1" chosen for the background in the settings is drawn under the page. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void backgroundImageChosenInTheSettingsIsDrawnUnderThePage() throws Exception {
        MainActivity viewer = ViewerBook.open("paper");
        ViewerBook.click(viewer.menuView.findViewById(R.id.mor_menu_list));
        ViewerBook.click(item(ViewerBook.<ViewerMenu>field(viewer, "bookmarkView").configView, ViewerMenu.MENU_CONFIG));
        ViewerBook.click(item(ViewerBook.<ConfigView>field(viewer, "configView").mainList, 5));
        AlertDialog backgrounds = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Image 1", backgrounds.getListView().getAdapter().getItem(1));
        shadowOf(backgrounds).clickOnItem(1);
        ViewerBook.idle();
        // The background image is scaled into a 1x1 bitmap to get one colour to compare with the
        // page.
        Bitmap paper = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        android.graphics.drawable.Drawable image = viewer.getResources().getDrawable(R.drawable.mor_mcbvbg1);
        image.setBounds(0, 0, 1, 1);
        image.draw(new Canvas(paper));
        // The whole sheet view is drawn into a bitmap of its own size; the NATIVE graphics mode
        // makes these draw calls yield real pixels.
        Bitmap page = Bitmap.createBitmap(viewer.sheetView.getWidth(), viewer.sheetView.getHeight(), Bitmap.Config.ARGB_8888);
        viewer.sheetView.draw(new Canvas(page));
        // The pixel 2 in from the left edge at half height is compared as hex strings, so a
        // mismatch shows both colours.
        assertEquals(Integer.toHexString(paper.getPixel(0, 0)), Integer.toHexString(page.getPixel(2, page.getHeight() / 2)));
    }

    // Builds a MotionEvent with pointers at x 200 and y0 and y1, then dispatches it to the view as
    // a real touch would arrive.
    static void pinch(View view, int action, long time, float y0, float y1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer gets id 1 because both ids default to 0, and the two pointers in one
        // event need different ids.
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = coords[1].x = 200;
        coords[0].y = y0;
        coords[1].y = y1;
        // For ACTION_DOWN only the first entry of each array is used, so y1 is ignored.
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        // Down and event times are equal, with no meta or button state and precision 1 on both
        // axes.
        MotionEvent event = MotionEvent.obtain(time, time, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once it has been dispatched, so it must not be
        // used afterwards.
        event.recycle();
    }

    @Test
    public void viewerInfoFromBookInfoShowsVersionsAndTheLicenceTexts() throws Exception {
        MainActivity viewer = ViewerBook.open("info");
        ViewerBook.click(viewer.menuView.findViewById(R.id.mor_menu_list));
        // MENU_INFO opens the book info dialog, whose about-viewer button opens the viewer info
        // dialog read next.
        ViewerBook.click(item(ViewerBook.<ViewerMenu>field(viewer, "bookmarkView").configView, ViewerMenu.MENU_INFO));
        ViewerBook.click(ShadowDialog.getLatestDialog().findViewById(R.id.mor_info_about_viewer));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(viewer.getString(R.string.mor_viewer_version_format, viewer.getString(R.string.mor_viewer_version)),
                ((TextView) info.findViewById(R.id.mor_info_viewer_version)).getText().toString());
        // Only the label at the start of the user id line is checked, not the id that follows it.
        assertTrue(((TextView) info.findViewById(R.id.mor_info_user_id)).getText().toString().startsWith(viewer.getString(R.string.mor_user_id)));
        ViewerBook.click(info.findViewById(R.id.mor_info_license));
        String licence = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mor_license_freetype)).getText().toString();
        // The FreeType notice must follow its header directly; the whole licence text is the
        // failure message.
        assertTrue(licence, licence.startsWith(viewer.getString(R.string.mor_license_ftl_header) + "Portions of this software are copyright (C) The FreeType Project"));
        // The second licence text is only checked to be non-empty.
        assertFalse(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mor_license_hts)).getText().toString().isEmpty());
    }

    /**
     * The download view lists the fonts the viewer can fetch; Download fetches the archive from the
     * font server (the shop server stand-in, which holds its own archive, not the maker's): the
     * checksum the viewer knows refuses it.
     */
    @Test
    public void fontDownloadFromTheMenuFetchesTheArchiveAndChecksIt() throws Exception {
        // The local server must be running before the viewer asks it for the archive.
        ShopServer.start();
        MainActivity viewer = ViewerBook.open("fonts");
        ViewerBook.click(viewer.menuView.findViewById(R.id.mor_menu_download_font_layout));
        ConfigView config = ViewerBook.field(viewer, "configView");
        assertEquals(View.VISIBLE, config.fontDownloadView.getVisibility());
        // fontItemViews is keyed by font id; pressing Download in the row for id 6 starts the
        // fetch.
        ViewerBook.click(config.fontItemViews.get(6).view.findViewById(R.id.mor_font_item_download));
        String damaged = viewer.getString(R.string.mor_alert_error_md5);
        // Polls at most 20 times, 100 ms apart, about 2 s in all: the sleep gives the download
        // thread time, and idle() runs the toast it posts to the main looper.
        for (int i = 0; i < 20 && !ShadowToast.showedToast(damaged); i++) {
            Thread.sleep(100);
            ViewerBook.idle();
        }
        // The latest toast must be the checksum error itself, not some later message.
        assertEquals(damaged, ShadowToast.getTextOfLatestToast());
    }

    /** Of two installed fonts, Delete marks only the font of its own row for deletion at exit, and Undo takes that back. */
    @Test
    public void fontDeleteAndUndoMarkTheFontOfTheirRow() throws Exception {
        // The %03d pattern names the files mor_006 and mor_051, so both fonts count as installed.
        FontManager dirs = new FontManager(RuntimeEnvironment.getApplication(), null);
        for (int id : new int[] {6, 51}) {
            File dir = new File(dirs.fontDir(id));
            assertTrue(dir.mkdirs() && new File(dir, String.format("mor_%03d", id)).createNewFile());
        }
        MainActivity viewer = ViewerBook.open("fontdelete");
        ViewerBook.click(viewer.menuView.findViewById(R.id.mor_menu_download_font_layout));
        ConfigView config = ViewerBook.field(viewer, "configView");
        // The activity's own FontManager is read, not the one built above, because the marks are
        // set on its font records.
        FontManager fonts = ViewerBook.field(viewer, "fontDownloadHelper");
        View bold = config.fontItemViews.get(51).view;
        ViewerBook.click(bold.findViewById(R.id.mor_font_item_delete));
        // verified is set on font 51 only, so the click touched its own row's font and left font 6
        // alone.
        assertTrue(fonts.findFont(51).verified);
        assertFalse(fonts.findFont(6).verified);
        // After Delete, the row shows its Undo button.
        assertEquals(View.VISIBLE, bold.findViewById(R.id.mor_font_item_delete_cancel).getVisibility());
        ViewerBook.click(bold.findViewById(R.id.mor_font_item_delete_cancel));
        // Undo clears the mark, and the row's Delete button is visible again.
        assertFalse(fonts.findFont(51).verified);
        assertEquals(View.VISIBLE, bold.findViewById(R.id.mor_font_item_delete).getVisibility());
    }
}
