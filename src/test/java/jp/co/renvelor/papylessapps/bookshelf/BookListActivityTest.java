/*
 * Exercises the list view of stored books, with books written to app storage and the database by
 * LocalBooks before the activity is built. A tap on a row opens a confirmation dialog. Confirming
 * starts the image viewer, unless the rental ended while the dialog was open. Edit mode's delete
 * button removes the book's row, its database entry and its files.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.game.rentaapps.R;
import jp.co.renvelor.papylessapps.LocalBooks;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.viewer.image.ImageViewerActivity;

/** Book list: open a book after confirming, delete a book in edit mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookListActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Idles the main looper first, so the adapter's rows exist before they are clicked or counted.
	 */
	private ListView rows(BookListActivity list) {
		shadowOf(Looper.getMainLooper()).idle();
		return list.findViewById(R.id.BookList_ListView_main);
	}

	/**
	 * Presses the positive button of the newest dialog and runs what that posts. It fails with a
	 * NullPointerException if no dialog was shown.
	 */
	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensTheConfirmedBook() throws Exception {
		LocalBooks.store(app, "9-100-1", "Book", 2, LocalBooks.UNLIMITED);
		BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();
		rows(list).performItemClick(rows(list).getChildAt(0), 0, 0);
		// The dialog's message is the pg_dialog_readbook string filled in with the book's title.
		assertEquals(app.getString(R.string.pg_dialog_readbook, "Book"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ok();
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("9-100-1", viewer.getStringExtra("prd_id"));
	}

	@Test
	public void deletesABookInEditMode() throws Exception {
		LocalBooks.store(app, "9-100-1", "A", 1, LocalBooks.UNLIMITED);
		LocalBooks.store(app, "9-100-2", "B", 1, LocalBooks.UNLIMITED);
		BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();
		list.findViewById(R.id.BookList_Button_edit).performClick();
		rows(list).getChildAt(0).findViewById(R.id.ListViewColBook_Button_del).performClick();
		ok();
		// One row is left, and the database and files below agree, with the first row's book gone.
		assertEquals(1, rows(list).getCount());
		PapyDBAdapter db = new PapyDBAdapter(app).open();
		assertEquals(1, db.getBookCount());
		db.close();
		assertFalse(app.getFileStreamPath("9-100-1.idx").exists());
	}

	@Test
	public void aRentalEndingWhileConfirmingIsToldNotOpened() throws Exception {
		// Formats in JST, the zone in which the stored rental end is written.
		SimpleDateFormat jst = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		jst.setTimeZone(TimeZone.getTimeZone("JST"));
		// The rental ends four seconds from now, so it is still running when the row is tapped.
		long end = System.currentTimeMillis() + 4000;
		LocalBooks.store(app, "9-100-1", "Book", 1, jst.format(new Date(end)));
		BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();
		rows(list).performItemClick(rows(list).getChildAt(0), 0, 0);
		// The stored end has whole-second precision, so this sleeps until 1.2 s after that second.
		// For example, now=10,300 ms gives end 14,300, truncated to 14,000, plus 1,200, which is a
		// wait to 15,200 ms.
		Thread.sleep(Math.max(0, end / 1000 * 1000 + 1200 - System.currentTimeMillis()));
		ok();
		// Confirming after the end starts nothing and shows a toast about the ended rental
		// instead.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The rental period ended on "));
	}
}
