package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mcbook.widget.PageSelector;

/**
 * Jobs 1-4 of the viewer, driven on an imported EPUB as a user drives them, behind the licensing
 * error the stand-in licence server always gives (its dialog stays up; the page lies behind it).
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
    }

    /** The lanterns book opened through MCBookViewer.showViewer. */
    static MainActivity open(Context context, String id) throws Exception {
        File epub = EpubBookTest.epub(context.getCacheDir(), id + ".epub", true);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MCBookViewerOptions options = new MCBookViewerOptions();
        options.contentId = id;
        options.contentVersion = "1";
        assertEquals(0, MCBookViewer.showViewer(host, 100, Uri.fromFile(epub), options));
        return MainActivityTest.launch(shadowOf(host).getNextStartedActivityForResult().intent).get();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void touch(View view, int action, float x, float y, long down) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger down and up, then the wait that confirms a single tap. */
    static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down);
        idle(50);
        touch(view, MotionEvent.ACTION_UP, x, y, down);
        idle(1000);
    }

    /** A quick horizontal stroke from x1 to x2. */
    static void swipe(View view, float x1, float x2, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x1, y, down);
        for (int i = 1; i <= 4; i++) {
            idle(10);
            touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y, down);
        }
        touch(view, MotionEvent.ACTION_UP, x2, y, down);
        idle(1000);
    }

    /** A long press on the first character of the range, dragged to its last: the selection menu opens. */
    static void select(MainActivity viewer, int start, int end) {
        SheetView sheet = viewer.sheetView;
        Rect from = sheet.getSelectionRects(start, start, null)[0];
        Rect to = sheet.getSelectionRects(end, end, null)[0];
        long down = SystemClock.uptimeMillis();
        touch(sheet, MotionEvent.ACTION_DOWN, from.left + 2, from.centerY(), down);
        idle(1000);
        touch(sheet, MotionEvent.ACTION_MOVE, (from.left + to.right) / 2, to.centerY(), down);
        idle(20);
        touch(sheet, MotionEvent.ACTION_MOVE, to.right - 2, to.centerY(), down);
        idle(20);
        touch(sheet, MotionEvent.ACTION_UP, to.right - 2, to.centerY(), down);
        idle(500);
    }

    /** The text number of a piece of the book's text, as the engine finds it. */
    static int textNo(MainActivity viewer, String piece) {
        int[] hit = new int[2];
        assertTrue(piece, viewer.bookData.mapper.mecl.findText(piece, 0, hit, false, false, false) >= 0);
        return hit[0];
    }

    static View click(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull(view);
        view.performClick();
        idle(500);
        return view;
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    // ---- job 1 ----

    @Test
    public void pagesTurnByTapSwipeAndSliderAndHistoryGoesBack() throws Exception {
        MainActivity viewer = open(context, "turn");
        SheetView sheet = viewer.sheetView;
        int first = sheet.getTextPositionHead();
        int w = sheet.getWidth(), h = sheet.getHeight();

        tap(sheet, w - 3, h / 2);
        System.out.println("DBG after tap head=" + sheet.getTextPositionHead() + " menu=" + viewer.menuView.isShown());
        int second = sheet.getTextPositionHead();
        assertTrue(second > first);
        tap(sheet, 3, h / 2);
        assertEquals(first, sheet.getTextPositionHead());
        swipe(sheet, w * 0.8f, w * 0.2f, h / 2);
        assertEquals(second, sheet.getTextPositionHead());
        swipe(sheet, w * 0.2f, w * 0.8f, h / 2);
        assertEquals(first, sheet.getTextPositionHead());

        int morning = textNo(viewer, "Morning came");
        assertTrue(viewer.getPreviewText(morning).startsWith("Morning came"));
        PageSelector slider = (PageSelector) viewer.menuView.findViewById(R.id.mor_menu_page_selector);
        viewer.menuView.onStartTrackingTouch(slider);
        slider.setProgress(morning);
        viewer.menuView.onStopTrackingTouch(slider);
        idle(1000);
        assertTrue(MainActivityTest.pageText(viewer).startsWith("Morning came"));

        click(viewer.menuView, R.id.mor_menu_history_back_btn);
        assertEquals(first, sheet.getTextPositionHead());
        click(viewer.menuView, R.id.mor_menu_history_forward_btn);
        assertTrue(MainActivityTest.pageText(viewer).startsWith("Morning came"));
    }
}
