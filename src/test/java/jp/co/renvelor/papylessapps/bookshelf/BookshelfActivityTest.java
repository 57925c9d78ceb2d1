/*
 * Covers the bookshelf screen with books stored by LocalBooks: paging between shelves, opening a
 * book, drag reordering, edit-mode delete and move, and help. shelf() reads a shelf's book ids
 * back from the database's relation map. So each test checks the stored order and membership, not
 * just what the views show. Moving books goes through BookshelfListActivity, whose result the test
 * hands back to the shelf by hand with receiveResult.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.game.rentaapps.R;
import jp.co.renvelor.papylessapps.LocalBooks;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.viewer.image.ImageViewerActivity;

/** Bookshelf: shelves, open a stored image book, drag to reorder, edit mode delete and move (through the shelf list), help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookshelfActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Returns the book ids in the shelf's stored order, or null when the map has no entry for that
	 * shelf id, as with an emptied shelf.
	 */
	private String[] shelf(int id) {
		PapyDBAdapter db = new PapyDBAdapter(app).open();
		String[] ids = db.getAllRelationData().get(id);
		db.close();
		return ids;
	}

	/**
	 * Idles the main looper before the lookup, so the grid's cells have been created.
	 */
	private static GridView grid(View root) {
		shadowOf(Looper.getMainLooper()).idle();
		return root.findViewById(R.id.gridview);
	}

	/**
	 * The event's position is the cell's centre in its parent's coordinates, and it is dispatched
	 * to target, not to the cell.
	 */
	private static void touch(View target, int action, View cell) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
				cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0);
		target.dispatchTouchEvent(e);
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsShelvesAndATapOpensTheBookOnce() throws Exception {
		LocalBooks.store(app, "9-100-1", "Book", 3, LocalBooks.UNLIMITED);
		BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
		assertEquals(app.getString(R.string.com_main_shelfname), ((Button) shelf.findViewById(R.id.ShelfButton_title)).getText().toString());
		BookshelfActivity.BookshelfViewPager pager = shelf.findViewById(R.id.BookShelf_ViewPager_main);
		// Two pages: the main shelf, and the shelf of new books whose title shows after paging to
		// it.
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		assertEquals(app.getString(R.string.com_new_shelf), ((Button) shelf.findViewById(R.id.ShelfButton_title)).getText().toString());
		pager.setCurrentItem(0);

		GridView grid = grid(pager.getChildAt(0));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("9-100-1", viewer.getStringExtra("prd_id"));
		// A single tap must start the viewer once only, so the queue is empty after the first
		// intent.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anUnfinishedDownloadOpensAsItIsAfterItsNotice() throws Exception {
		LocalBooks.store(app, "9-100-1", "Book", 3, LocalBooks.UNLIMITED);
		// Truncates the pages file to zero bytes, which makes the stored book look like an
		// unfinished download.
		app.openFileOutput("9-100-1.res", 0).close();
		BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
		GridView grid = grid(((BookshelfActivity.BookshelfViewPager) shelf.findViewById(R.id.BookShelf_ViewPager_main)).getChildAt(0));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Nothing starts until the notice is confirmed.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("This book is not fully downloaded. Open it as it is?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ok();
		assertEquals(ImageViewerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dragReordersTheShelf() throws Exception {
		LocalBooks.store(app, "9-100-1", "A", 1, LocalBooks.UNLIMITED);
		LocalBooks.store(app, "9-100-2", "B", 1, LocalBooks.UNLIMITED);
		ActivityController<BookshelfActivity> c = Robolectric.buildActivity(BookshelfActivity.class).setup();
		View page = ((BookshelfActivity.BookshelfViewPager) c.get().findViewById(R.id.BookShelf_ViewPager_main)).getChildAt(0);
		GridView grid = grid(page);
		// The sequence is: finger down on the first cell, a long click to start the drag, then
		// release over the second cell.
		touch(page, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		touch(page, MotionEvent.ACTION_UP, grid.getChildAt(1));
		// The order is read from the database after pausing, so the assertion checks what the
		// activity stored by then.
		c.pause();
		assertArrayEquals(new String[] {"9-100-1", "9-100-2"}, shelf(1));
	}

	@Test
	public void editModeDeletesAndMovesCheckedBooks() throws Exception {
		LocalBooks.store(app, "9-100-1", "A", 1, LocalBooks.UNLIMITED);
		LocalBooks.store(app, "9-100-2", "B", 1, LocalBooks.UNLIMITED);
		BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
		shelf.findViewById(R.id.ShelfButton_edit).performClick();
		GridView grid = grid(shelf.findViewById(R.id.BookShelf_SortableListView_edit));
		// In edit mode a click checks the cell. The assertion below shows that the first cell held
		// 9-100-2.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		shelf.findViewById(R.id.BookShelf_Button_edit_delete).performClick();
		ok();
		assertArrayEquals(new String[] {"9-100-1"}, shelf(1));
		// Deleting removes the book's files as well as its shelf entry.
		assertFalse(app.getFileStreamPath("9-100-2.res").exists());

		grid = grid(shelf.findViewById(R.id.BookShelf_SortableListView_edit));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		shelf.findViewById(R.id.BookShelf_Button_edit_move).performClick();
		// The move button starts BookshelfListActivity for a result, and the test builds that
		// activity from the same intent.
		Intent move = shadowOf(shelf).getNextStartedActivityForResult().intent;
		BookshelfListActivity list = Robolectric.buildActivity(BookshelfListActivity.class, move).setup().get();
		ListView rows = list.findViewById(R.id.EditShelf_ListView_main);
		shadowOf(Looper.getMainLooper()).idle();
		// Row 1 is chosen as the target shelf, and it ends up as shelf id 2.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		// Robolectric does not return results between separately built activities, so the list's
		// result is delivered to the shelf here.
		shadowOf(shelf).receiveResult(move, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// Shelf 1 now has no entry at all, and its only book sits on shelf 2.
		assertNull(shelf(1));
		assertArrayEquals(new String[] {"9-100-1"}, shelf(2));
	}

	@Test
	public void helpOpensAtTheShelfSection() {
		BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class).setup().get();
		shelf.findViewById(R.id.ShelfButton_help).performClick();
		// Help opens as a dialog whose WebView loads the local help page.
		WebView page = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.HelpDialog_webview_main);
		assertEquals("file:///android_asset/help/localHTML.html", shadowOf(page).getLastLoadedUrl());
		// Robolectric's WebView never finishes a load, so the finish callback is called by hand.
		// It is what scrolls to the section.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		// The page is moved to the shelf section by setting location.hash to #shelf.
		assertEquals("javascript:location.hash=\"#shelf\"", shadowOf(page).getLastEvaluatedJavascript());
	}
}
