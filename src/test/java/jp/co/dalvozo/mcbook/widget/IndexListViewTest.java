/*
 * Builds an IndexListView from BookTables parsed from tab-separated text and a PreferenceStore
 * stub, then walks its four tabs. On the contents tab it checks labels, the percent shown for the
 * current position, and the positions that item clicks report. On the other tabs it checks the
 * bookmark and marker rows and the memo tab's text. The view remembers which tab was shown last,
 * and a view built with no tables opens on bookmarks. themed() and tables() are shared with the
 * other widget tests.
 */
package jp.co.dalvozo.mcbook.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.dalvozo.mcbook.ViewerPanelsTest;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.data.BookTables;
import jp.co.dalvozo.mcbook.data.NoteTable;
import jp.co.dalvozo.mcbook.data.TocTable;
import jp.co.dalvozo.mcbook.interfaces.PreferenceStore;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.Highlight;
import jp.co.dalvozo.mcbook.preferences.Note;

/** The index dialog's tabs: contents (with notes), bookmarks, markers, memos. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ViewerPanelsTest.PlainTabHost.class, ViewerPanelsTest.PlainTabSpec.class})
public class IndexListViewTest {

	/** User data as the viewer hands it over. */
	static class UserData implements PreferenceStore {
		/**
		 * The getters hand out these lists, which the test fills. Every mutator ignores its call,
		 * and getNoteText always returns "noted text", which the marker row then shows.
		 */
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		List<Highlight> highlights = new ArrayList<Highlight>();
		List<Note> notes = new ArrayList<Note>();
		public List<Bookmark> getBookmarks() { return bookmarks; }
		public void setHighlightColor(int highlightIndex, int color) {}
		public void addBookmark(int position) {}
		public List<Note> getNotes() { return notes; }
		public void updateNote(int index, String label, String comment) {}
		public void setBookmarkLabel(int index, String label) {}
		public String getNoteText(int headCharPos, int tailCharPos) { return "noted text"; }
		public void removeHighlight(int index) {}
		public List<Highlight> getHighlights() { return highlights; }
		public void addNote(int start, int end, String label, String text, String comment) {}
		public void addHighlight(int start, int end, int color) {}
		public void removeBookmark(int index) {}
		public void removeNote(int index) {}
	}

	// An activity set up and given the app theme, so widgets that read theme attributes can
	// inflate.
	static Activity themed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(R.style.Dalvozo_Theme);
		return activity;
	}

	// Each table text gets two header lines, "h", before the tab-separated rows passed in.
	static BookTables tables(String toc, String notes) {
		BookTables tables = new BookTables("/nonexistent", "0001", null);
		tables.linkMokujiTable = new TocTable("h\nh\n" + toc);
		tables.noteTable = new NoteTable("h\nh\n" + notes);
		return tables;
	}

	@Test
	public void tabsListContentsNotesAndUserData() {
		// Collects each position that onPageSelected reports, in click order.
		final List<Integer> selected = new ArrayList<Integer>();
		UserData data = new UserData();
		data.bookmarks.add(new Bookmark(500, "mark"));
		data.highlights.add(new Highlight(300, 310, Highlight.markerColors[0], null));
		Activity activity = themed();
		// The current position 550 of last position 1000 is what the "Now: 55.0%" label reports,
		// 550 / 1000.
		IndexListView view = new IndexListView(activity, 550, 1000,
				tables("a\t0\tChapter 1\nb\t400\tChapter 2", "n\t1200\t1300\tNote A\t0"),
				new IndexListView.IndexSelectionListener() {
					public void onPageSelected(int position) { selected.add(position); }
					public void onItemSelected(int position) {}
				}, data);

		assertEquals(4, view.getTabWidget().getTabCount());
		view.setCurrentTabByTag("toc");
		ListView toc = (ListView) view.findViewById(1).findViewById(R.id.list);
		// Three rows: the two chapters and the note.
		assertEquals(3, toc.getAdapter().getCount());
		@SuppressWarnings("unchecked")
		Map<String, String> second = (Map<String, String>) toc.getAdapter().getItem(1);
		assertEquals("Chapter 2", second.get("label"));
		assertEquals("Now: 55.0%", second.get("now"));
		toc.performItemClick(null, 1, 1);
		toc.performItemClick(null, 2, 2);
		// Row 1 reports Chapter 2's start, 400, and row 2 reports the note's start, 1200.
		assertEquals(Arrays.asList(400, 1200), selected);

		view.setCurrentTabByTag("bookmark");
		ListView bookmarks = (ListView) view.findViewById(2).findViewById(R.id.list);
		assertEquals(View.VISIBLE, view.findViewById(2).getVisibility());
		// Showing the bookmark tab hides the contents list.
		assertEquals(View.INVISIBLE, view.findViewById(1).getVisibility());
		@SuppressWarnings("unchecked")
		Map<String, String> bookmark = (Map<String, String>) bookmarks.getAdapter().getItem(0);
		assertEquals("mark", bookmark.get("title"));
		// The bookmark at 500 lies after Chapter 2's start at 400, so its row names that chapter.
		assertEquals("Chapter 2", bookmark.get("text"));
		@SuppressWarnings("unchecked")
		Map<String, Object> marker = (Map<String, Object>) ((ListView) view.findViewById(3).findViewById(R.id.list)).getAdapter().getItem(0);
		assertEquals("noted text", marker.get("text"));
		// With no notes stored, the memo tab shows its text view.
		assertEquals(View.VISIBLE, ((TextView) view.findViewById(4).findViewById(R.id.text)).getVisibility());

		// The contents tab was the last one shown; a book without contents shows its bookmarks.
		view.setCurrentTabByTag("toc");
		// A current position of 0, no tables and no listener.
		IndexListView next = new IndexListView(activity, 0, 1000, null, null, new UserData());
		assertEquals("bookmark", next.getCurrentTabTag());
		assertEquals(View.VISIBLE, next.findViewById(2).getVisibility());
	}
}
