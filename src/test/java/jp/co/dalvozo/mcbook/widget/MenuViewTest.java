/*
 * Drives a MenuView with a Text stub at position 250 and a section table with the ranges 0 to 400
 * and 400 to 1000. The test checks the position label and the slider, and that letting go of the
 * slider reports a jump to its progress. History buttons must be enabled as the HistoryState says,
 * and menu button clicks must reach the listener in order.
 */
package jp.co.dalvozo.mcbook.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dalvozo.mcbook.HistoryState;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.data.BookTables;
import jp.co.dalvozo.mcbook.data.TextRangeTable;
import jp.co.dalvozo.mcbook.interfaces.TextSource;
import jp.co.dalvozo.mcbook.sheet.SheetPage;

/** The viewer's menu bars: position slider and text, history buttons, menu buttons. */
@RunWith(RobolectricTestRunner.class)
public class MenuViewTest {

	/**
	 * Every position getter returns the same field, and the last text position is fixed at 1000.
	 */
	static class Text implements TextSource {
		int position;
		public void jumpToLinkLabel(String label) {}
		public void redrawCurrentPage() {}
		public boolean isSpread() { return true; }
		public boolean turnToPreviousPage() { return false; }
		public int getDisplayTextPosition() { return position; }
		public int getTextPositionHead() { return position; }
		public int getTextPositionTail() { return position; }
		public int getLastTextPosition() { return 1000; }
		public boolean turnToNextPage() { return false; }
		public ArrayList<SheetPage> getSheetImages() { return null; }
	}

	@Test
	public void menuShowsThePositionInTheFirstSectionAndReportsItsButtons() {
		final List<String> calls = new ArrayList<String>();
		MenuView menu = new MenuView(IndexListViewTest.themed());
		assertFalse(menu.isShown());

		Text text = new Text();
		text.position = 250;
		menu.setSheetController(text);
		BookTables tables = IndexListViewTest.tables("a\t0\tChapter 1", "");
		// Two sections, 0 to 400 and 400 to 1000, after the two header lines.
		tables.sectionTable = new TextRangeTable("h\nh\ns\t0\t400\ns\t400\t1000");
		menu.setContentTables(tables);
		// The slider's maximum is the length of the first section, 400.
		menu.pageSelector.setMax(menu.getSectionLength());
		menu.syncPosition();
		// Position 250 in a first section 400 long gives 250 / 400 = 62.5%.
		assertEquals("62.5%", ((TextView) menu.findViewById(R.id.mor_menu_position_text)).getText().toString());
		assertEquals(250, menu.pageSelector.getPagePosition());

		menu.setOnSliderEventListener(new MenuView.SliderEventListener() {
			public boolean onPositionSelected(int position) { calls.add("jump " + position); return true; }
			public String getPreviewText(int position) { return null; }
		});
		menu.pageSelector.setProgress(300);
		// Letting go of the slider at progress 300 reports "jump 300" to the listener.
		menu.onStopTrackingTouch(menu.pageSelector);

		menu.updateHistoryButtons(new HistoryState() {
			public boolean canGoBack() { return true; }
			public boolean canGoForward() { return false; }
		});
		assertTrue(menu.findViewById(R.id.mor_menu_history_back_btn).isEnabled());
		assertFalse(menu.findViewById(R.id.mor_menu_history_forward_btn).isEnabled());

		menu.setMenuViewEventListener(new MenuView.MenuEventListener() {
			public void onShowIndex() { calls.add("index"); }
			public void onHome() { calls.add("home"); }
			public void onAddBookmark() { calls.add("bookmark"); }
			public void onList() { calls.add("list"); }
			public void onDownloadFont() { calls.add("font"); }
			public void onHistoryBack() { calls.add("back"); }
			public void onHistoryForward() { calls.add("forward"); }
		});
		menu.findViewById(R.id.mor_menu_show_index_btn).performClick();
		menu.findViewById(R.id.mor_menu_add_bookmark_btn).performClick();
		menu.findViewById(R.id.mor_menu_history_back_btn).performClick();
		// Only the clicked buttons appear, in click order, after the slider's jump.
		assertEquals(Arrays.asList("jump 300", "index", "bookmark", "back"), calls);
	}
}
