/*
 * Builds a ConfigView from a ViewerInfo whose validity flags say which settings the book allows,
 * with Box holders standing in for the viewer's values. The test opens the main list and checks
 * which rows exist and that a row can reveal a hidden one. A choice dialog must write its value
 * into the holder and show its label, and the bar icon must bring back the main list.
 */
package jp.co.dalvozo.mcbook.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.config.ConfigValue;
import jp.co.dalvozo.mecl.ViewerInfo;

/** The settings panel built from what the book allows, editing the viewer's values. */
@RunWith(RobolectricTestRunner.class)
public class ConfigViewTest {

	/**
	 * Holds the value in a plain field, so the test can read what the panel stored.
	 */
	static class Box<T> implements ConfigValue<T> {
		T value;
		Box(T value) { this.value = value; }
		public T getValue() { return value; }
		public void setValue(T value) { this.value = value; }
	}

	/**
	 * Each row id names a wrapper group whose second child is the clickable row; a missing id
	 * gives null.
	 */
	private static View row(ConfigView config, int id) {
		ViewGroup wrapper = (ViewGroup) config.findViewById(id);
		return wrapper == null ? null : wrapper.getChildAt(1);
	}

	private static String title(ConfigView config) {
		return ((TextView) config.findViewById(R.id.mor_config_bar_text)).getText().toString();
	}

	@Test
	public void panelOffersWhatTheBookAllowsAndStoresChoices() {
		// Fourteen flags, all zero except the ones set below.
		int[] validity = new int[14];
		validity[0] = 1;  // direction
		validity[4] = 1;  // background
		validity[5] = 1;  // auto column
		validity[6] = 1;  // plain background
		validity[7] = 1;  // background image 1
		validity[9] = 1;  // background image 3
		validity[10] = 1; // inverted
		validity[13] = 1; // line spacing
		ViewerInfo info = new ViewerInfo(null);
		// The second array of 22 values is left all zero.
		info.set(validity, new int[22]);

		Box<Integer> background = new Box<Integer>(0);
		Box<Integer> lineSpacing = new Box<Integer>(17);
		ConfigView config = new ConfigView(IndexListViewTest.themed(), info, null, null, false);
		config.setValueControllers(new Box<Integer>(1), new Box<Boolean>(false), new Box<Boolean>(true), new Box<Boolean>(true),
				new Box<Integer>(1), new Box<Integer>(0), new Box<Integer>(10), lineSpacing, new Box<Integer>(10),
				background, new Box<Integer>(1), new Box<Integer>(30), new Box<Integer>(0), new Box<Integer>(0));
		config.init();
		config.showMainList();

		assertEquals("Settings", title(config));
		assertNotNull(row(config, 1));
		// Rows 3 and 10 are absent because their settings were not allowed.
		assertNull(row(config, 3));
		assertNull(row(config, 10));
		// Row 9 stays hidden until row 7 is clicked.
		assertEquals(View.GONE, config.findViewById(9).getVisibility());
		row(config, 7).performClick();
		assertEquals(View.VISIBLE, config.findViewById(9).getVisibility());

		row(config, 5).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter labels = choice.getListView().getAdapter();
		// Four labels are offered, from the allowed background kinds.
		assertEquals(4, labels.getCount());
		assertEquals("Image 2", labels.getItem(2));
		assertEquals("Inverted", labels.getItem(3));
		shadowOf(choice).clickOnItem(3);
		// The list position 3 stores the value 4, so the stored value is not the list position.
		assertEquals(Integer.valueOf(4), background.value);
		assertEquals("Inverted", ((TextView) row(config, 5).findViewById(R.id.mor_config_item_textview2)).getText().toString());

		row(config, 15).performClick();
		assertEquals(View.VISIBLE, config.findViewById(17).getVisibility());
		// Clicking row 15 reveals row 17, whose value text reads "0.7".
		assertEquals("0.7", ((TextView) config.findViewById(17).findViewById(R.id.mor_config_item_textview_value)).getText().toString());
		config.findViewById(R.id.mor_config_bar_icon).performClick();
		assertEquals("Settings", title(config));
		assertEquals(View.VISIBLE, config.mainList.getVisibility());
	}
}
