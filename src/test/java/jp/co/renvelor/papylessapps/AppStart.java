/*
 * Launches the app from its splash activity and follows each activity it starts, up to eight
 * screens. Each screen's decor view is laid out at 720x1280, drawn into a bitmap and written as a
 * PNG. Its visible texts and WebView URLs are then printed depth-first. The screens come one after
 * another because each activity is built from the intent the previous one started. The walk stops
 * when no activity is started, or when the started intent has no component.
 */
package jp.co.renvelor.papylessapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import jp.co.renvelor.papylessapps.data.PapyDataManager;

/**
 * Starts the app as a device would: the manifest's launcher Activity under Robolectric, then each
 * screen it routes to. Saves a PNG of each screen in target/screens and prints its visible texts.
 * Not a test (its name is outside surefire's patterns): run it with `mvn -q test -Dtest=AppStart`,
 * and `-Dstart.tab=2` to set the start-screen setting to the shelf first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Started before any activity is built, because setup() runs the splash's lifecycle
		// straight away.
		shopserver.ShopServer.start();
		String tab = System.getProperty("start.tab");
		if (tab != null && !tab.isEmpty()) {
			// An empty or absent property leaves the stored setting alone. A value that is not an
			// integer throws NumberFormatException before the app starts.
			PapyDataManager.saveStartTabSetting(RuntimeEnvironment.getApplication(), Integer.parseInt(tab));
		}
		Activity activity = Robolectric.buildActivity(MainSplashActivity.class).setup().get();
		for (int screen = 1; activity != null && screen <= 8; screen++) {
			show(activity, screen);
			// Runs delayed main-looper work due within two seconds of shadow time, so a splash
			// that routes after a delay has started its next activity before the check below.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			// Each call takes one intent off the application's started-activity queue and returns
			// null when the queue is empty, which ends the walk.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null || next.getComponent() == null) {
				break;
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			// Building from the started intent itself hands its extras and data to the next
			// screen.
			activity = Robolectric.buildActivity(cls, next).setup().get();
		}
	}

	private static void show(Activity activity, int screen) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = 720, h = 1280;
		// Exact specs force this size whatever the emulated display reports, so every PNG has the
		// same dimensions.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// For example, the first screen becomes target/screens/1-MainSplashActivity.png. A rerun
		// overwrites files of the same name.
		File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen " + screen + ": " + activity.getClass().getName() + " -> " + png.getPath());
		printTexts(root);
	}

	private static void printTexts(View view) {
		// INVISIBLE and GONE both stop here, so the whole subtree of a hidden view is skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			System.out.println("   [web] " + shadowOf((WebView) view).getLastLoadedUrl());
		}
		// Buttons and EditTexts are TextViews too, so their labels and contents are printed as
		// well. Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
