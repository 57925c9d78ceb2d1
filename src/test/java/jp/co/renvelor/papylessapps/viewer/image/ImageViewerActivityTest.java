package jp.co.renvelor.papylessapps.viewer.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Debug;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;

import app.game.rentaapps.R;
import jp.co.renvelor.papylessapps.LocalBooks;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.help.HelpImageActivity;

/** Image viewer: pages from the stored book, turning and reopening at the last page, direction switch, settings result, help image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ImageViewerActivityTest.ProcessMemory.class)
public class ImageViewerActivityTest {

	/** The viewer reads its process memory; Robolectric's ActivityManager answers null, a device one entry per pid. */
	@Implements(ActivityManager.class)
	public static class ProcessMemory extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			return new Debug.MemoryInfo[] {new Debug.MemoryInfo()};
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	private ActivityController<ImageViewerActivity> shown;

	private ImageViewerActivity open(int pages) throws Exception {
		if (pages > 0) {
			LocalBooks.store(app, "9-100-1", "Book", pages, LocalBooks.UNLIMITED);
		}
		Intent intent = new Intent(app, ImageViewerActivity.class).putExtra("prd_id", "9-100-1").putExtra("start_from", "bookshelf");
		shown = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return shown.get();
	}

	private static String counter(Activity viewer) {
		return ((TextView) viewer.findViewById(R.id.seek_no_text)).getText().toString();
	}

	private static int shownPageWidth(Activity viewer) {
		shadowOf(Looper.getMainLooper()).idle();
		ImageViewTouchViewPager pager = viewer.findViewById(R.id.view_pager);
		View page = ((CustomPagerAdapterImage) pager.getAdapter()).getCurrentView();
		return ((BitmapDrawable) ((ImageView) page).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void showsPagesAndTurnsThem() throws Exception {
		ImageViewerActivity viewer = open(3);
		assertEquals("1/3", counter(viewer));
		assertEquals(10, shownPageWidth(viewer));
		viewer.findViewById(R.id.right_button).performClick();
		assertEquals("2/3", counter(viewer));
		assertEquals(20, shownPageWidth(viewer));

		shown.pause().stop().destroy();
		viewer = open(0);
		assertEquals("2/3", counter(viewer));
		assertEquals(20, shownPageWidth(viewer));
	}

	@Test
	public void verticalDirectionIsShownAndKept() throws Exception {
		ImageViewerActivity viewer = open(3);
		viewer.findViewById(R.id.view_vertical_Button).performClick();
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.vertical_list).getVisibility());
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.view_pager).getVisibility());
		assertEquals("vertical", PapyDataManager.getReadDirection(app));

		viewer = open(0);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.vertical_list).getVisibility());
	}

	@Test
	public void verticalSwitchAndBackKeepThePageOnBothOpeningSides() throws Exception {
		for (int openlr = 0; openlr <= 1; openlr++) {
			LocalBooks.store(app, "9-100-1", "Book", 5, LocalBooks.UNLIMITED, openlr);
			app.getSharedPreferences("co_renvelor_app_data", 0).edit().clear().commit();
			ImageViewerActivity viewer = open(0);
			for (int i = 0; i < 3; i++) {
				viewer.findViewById(openlr == 0 ? R.id.right_button : R.id.left_button).performClick();
			}
			assertEquals("4/5", counter(viewer));
			viewer.findViewById(R.id.view_vertical_Button).performClick();
			assertEquals("4/5", counter(viewer));
			shadowOf(Looper.getMainLooper()).idle();
			viewer.findViewById(R.id.view_lateral_Button).performClick();
			assertEquals("4/5", counter(viewer));
			assertEquals(40, shownPageWidth(viewer));
			shown.pause().stop().destroy();
		}
	}

	@Test
	public void onlyChangedSettingsRestartTheViewer() throws Exception {
		ImageViewerActivity viewer = open(3);
		viewer.findViewById(R.id.ViewerImage_Button_setting).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(viewer).getNextStartedActivityForResult();
		ViewerImageSettings settings = Robolectric.buildActivity(ViewerImageSettings.class, asked.intent).setup().get();
		settings.findViewById(R.id.ViewerImageSettings_Button_back).performClick();
		shadowOf(viewer).receiveResult(asked.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertFalse(viewer.isFinishing());

		viewer.findViewById(R.id.ViewerImage_Button_setting).performClick();
		asked = shadowOf(viewer).getNextStartedActivityForResult();
		settings = Robolectric.buildActivity(ViewerImageSettings.class, asked.intent).setup().get();
		settings.findViewById(R.id.ViewerImageSettings_RadioButton_fit_off).performClick();
		settings.findViewById(R.id.ViewerImageSettings_Button_back).performClick();
		assertEquals(2, app.getSharedPreferences("co_renvelor_app_data", 0).getInt("img_view_fit", -1));

		shadowOf(viewer).receiveResult(asked.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertTrue(viewer.isFinishing());
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals("9-100-1", restart.getStringExtra("prd_id"));
	}


	@Test
	public void helpShowsTheHelpImage() throws Exception {
		ImageViewerActivity viewer = open(3);
		viewer.findViewById(R.id.ViewerImage_Button_help).performClick();
		Intent help = shadowOf(app).getNextStartedActivity();
		HelpImageActivity image = Robolectric.buildActivity(HelpImageActivity.class, help).setup().get();
		assertNotNull(((ImageView) image.findViewById(R.id.HelpImageVew)).getDrawable());
		image.findViewById(R.id.help_back_button).performClick();
		assertTrue(image.isFinishing());
	}

	@Test
	public void turningPastTheLastPageStaysOnIt() throws Exception {
		ImageViewerActivity viewer = open(1);
		viewer.findViewById(R.id.right_button).performClick();
		assertEquals("1/1", counter(viewer));
	}
}
