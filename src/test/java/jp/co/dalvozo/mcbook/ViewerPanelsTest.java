package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import jp.co.dalvozo.mcbook.widget.IndexListView;

/** The viewer's index, settings and info panels, opened from its menus over an open book. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ViewerPanelsTest.PlainTabHost.class, ViewerPanelsTest.PlainTabSpec.class})
public class ViewerPanelsTest {
    /** Robolectric's TabHost stand-in finds its TabWidget only in an Activity's content, not in a Dialog: the real TabHost runs instead. */
    @Implements(android.widget.TabHost.class)
    public static class PlainTabHost extends ShadowViewGroup {
    }

    @Implements(android.widget.TabHost.TabSpec.class)
    public static class PlainTabSpec {
    }

    @Test
    public void indexDialogJumpsToAContentsEntryAndListsTheBookmark() throws Exception {
        MainActivity viewer = ViewerBook.open("index");
        ViewerBook.click(viewer.menuView.findViewById(R.id.mor_menu_add_bookmark_btn));
        ViewerBook.click(viewer.menuView.findViewById(R.id.mor_menu_show_index_btn));
        assertTrue(viewer.indexDialog.isShowing());
        IndexListView index = (IndexListView) viewer.indexDialog.findViewById(android.R.id.tabhost).getParent();
        ListView toc = (ListView) index.findViewById(1).findViewById(R.id.list);
        @SuppressWarnings("unchecked")
        Map<String, String> morning = (Map<String, String>) toc.getAdapter().getItem(1);
        assertEquals("Morning", morning.get("label"));

        index.setCurrentTabByTag("bookmark");
        ListView bookmarks = (ListView) index.findViewById(2).findViewById(R.id.list);
        assertEquals(1, bookmarks.getAdapter().getCount());

        toc.performItemClick(null, 1, 1);
        ViewerBook.idle();
        assertFalse(viewer.indexDialog.isShowing());
        assertTrue(MainActivityTest.pageText(viewer), MainActivityTest.pageText(viewer).startsWith("Morning came"));
    }
}
