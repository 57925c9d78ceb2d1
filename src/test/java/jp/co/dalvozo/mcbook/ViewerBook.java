package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
        return open(EpubBookTest.epub(RuntimeEnvironment.getApplication().getCacheDir(), id + ".epub", true), id, options);
    }

    static ActivityController<MainActivity> open(File epub, String id, MCBookViewerOptions options) throws Exception {
        prepare();
        return MainActivityTest.launch(showViewer(epub, id, options));
    }

    /** What the viewer needs of the test runtime: AsyncTasks run at once and storage is granted. */
    static void prepare() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
    }

    /** The intent showViewer starts the viewer with, from a new host. */
    static Intent showViewer(File epub, String id, MCBookViewerOptions options) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        options.contentId = id;
        options.contentVersion = "1";
        assertEquals(0, MCBookViewer.showViewer(host, 100, Uri.fromFile(epub), options));
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    static MainActivity open(String id) throws Exception {
        return open(id, new MCBookViewerOptions()).get();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /** The first view of this type under root (depth first). */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A private field (also an inherited one), for what a user sees on screen. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (java.util.Arrays.stream(type.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) {
            type = type.getSuperclass();
        }
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
