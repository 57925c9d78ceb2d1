package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Opens the test EPUB in MainActivity as the host does (MCBookViewer.showViewer); the licensing error stays up over it. */
final class ViewerBook {
    static ActivityController<MainActivity> open(String id, MCBookViewerOptions options) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File epub = EpubBookTest.epub(context.getCacheDir(), id + ".epub", true);
        options.contentId = id;
        options.contentVersion = "1";
        assertEquals(0, MCBookViewer.showViewer(host, 100, Uri.fromFile(epub), options));
        return MainActivityTest.launch(shadowOf(host).getNextStartedActivityForResult().intent);
    }

    static MainActivity open(String id) throws Exception {
        return open(id, new MCBookViewerOptions()).get();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
