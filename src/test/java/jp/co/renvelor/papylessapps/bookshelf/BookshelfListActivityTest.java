/*
 * Drives BookshelfListActivity under Robolectric to check that shelves can be added, renamed,
 * moved and deleted, and that deleting a shelf leaves the books on shelf 1 in the database. Each
 * test opens the screen with open and reads rows through rows, which first idles the main looper
 * so that posted list updates have produced child views. Dialogs are answered with ok, and shelf
 * reads a shelf's book ids straight from PapyDBAdapter's relation data, so assertions check stored
 * state and not only the screen.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.game.rentaapps.R;
import jp.co.renvelor.papylessapps.LocalBooks;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;

/** Shelf list: add, rename, reorder and delete shelves (moving books onto a shelf: BookshelfActivityTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookshelfListActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private BookshelfListActivity list;

	/**
	 * setup() creates, starts and resumes the activity; list is replaced, so the helpers below
	 * always act on the most recently opened screen.
	 */
	private void open(Intent intent) {
		list = Robolectric.buildActivity(BookshelfListActivity.class, intent).setup().get();
	}

	private ListView rows() {
		// Idling runs queued main-thread work, so the row children reflect the latest adapter
		// change before anything is read.
		shadowOf(Looper.getMainLooper()).idle();
		return list.findViewById(R.id.EditShelf_ListView_main);
	}

	/**
	 * getChildAt indexes laid-out child views, so the row asked for must be one that is on screen.
	 */
	private String name(int row) {
		return ((TextView) rows().getChildAt(row).findViewById(R.id.ListViewColShelf_Text_title)).getText().toString();
	}

	private void click(int row, int button) {
		rows().getChildAt(row).findViewById(button).performClick();
	}

	/**
	 * Confirms the latest alert dialog; with text it first assumes the dialog's view is an
	 * EditText and fills it, and with null it only confirms, as the delete question needs.
	 */
	private static void ok(String text) {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		if (text != null) {
			((EditText) dialog.getView()).setText(text);
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click lets the dialog's handler update the list before the caller reads
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens and closes its own adapter on each call; the map returned by getAllRelationData is
	 * looked up by shelf id.
	 */
	private String[] shelf(int id) {
		PapyDBAdapter db = new PapyDBAdapter(app).open();
		String[] ids = db.getAllRelationData().get(id);
		db.close();
		return ids;
	}

	@Test
	public void addAndRenameShelves() {
		open(new Intent(app, BookshelfListActivity.class));
		// The list already has two rows, so the added shelf appears as row 2.
		list.findViewById(R.id.EditShelf_Button_add_shelf).performClick();
		ok("Comics");
		assertEquals("Comics", name(2));

		// Edit mode shows the per-row buttons that the rename, reorder and delete steps click.
		list.findViewById(R.id.EditShelf_Button_edit).performClick();
		click(2, R.id.ListViewColShelf_Button_change_name);
		ok("Manga");
		assertEquals("Manga", name(2));
	}

	@Test
	public void reorderAndDeleteShelves() throws Exception {
		// A book is stored first, so shelf 1 has content whose survival can be checked after the
		// delete.
		LocalBooks.store(app, "9-100-1", "A", 1, LocalBooks.UNLIMITED);
		open(new Intent(app, BookshelfListActivity.class));
		list.findViewById(R.id.EditShelf_Button_add_shelf).performClick();
		ok("Comics");
		list.findViewById(R.id.EditShelf_Button_edit).performClick();
		// Moving row 1 down swaps it with row 2, which puts "Comics" at row 1.
		click(1, R.id.ListViewColShelf_Button_order_down);
		assertEquals("Comics", name(1));

		// Deleting "Comics" leaves two rows, with the default new shelf back at row 1 and its book
		// id unchanged.
		click(1, R.id.ListViewColShelf_Button_del);
		ok(null);
		assertEquals(2, rows().getCount());
		assertEquals(app.getString(R.string.com_new_shelf), name(1));
		assertArrayEquals(new String[] {"9-100-1"}, shelf(1));
	}

	@Test
	public void idsThatStartOtherIdsAreKeptApart() throws Exception {
		// Each id here is a prefix of another ("9-100" of all, "9-100-1" of "9-100-12"), so any
		// matching of ids by prefix would move or drop the wrong books.
		LocalBooks.store(app, "9-100-1", "A", 1, LocalBooks.UNLIMITED);
		LocalBooks.store(app, "9-100-12", "B", 1, LocalBooks.UNLIMITED);
		LocalBooks.store(app, "9-100-2", "C", 1, LocalBooks.UNLIMITED);
		LocalBooks.store(app, "9-100", "D", 1, LocalBooks.UNLIMITED);
		assertEquals(4, shelf(1).length);

		// The extras name shelf 1 and a comma-ended list of checked ids; clicking row 1 picks that
		// row's shelf for "9-100-1".
		open(new Intent(app, BookshelfListActivity.class).putExtra("shelf_id", 1).putExtra("checked_item", "9-100-1,"));
		rows().performItemClick(rows().getChildAt(1), 1, 1);
		open(new Intent(app, BookshelfListActivity.class));
		list.findViewById(R.id.EditShelf_Button_edit).performClick();
		click(1, R.id.ListViewColShelf_Button_del);
		ok(null);
		// After that shelf is deleted, shelf 1 again holds exactly four ids, so no prefix-sharing
		// id was lost or counted twice.
		assertEquals(4, shelf(1).length);
	}
}
