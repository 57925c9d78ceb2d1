/*
 * Collects static Android helpers for the viewer: theme attribute lookup, orientation locking,
 * string cleanup, quiet closing, and a screen wake lock with a timed release. The wake lock, its
 * Handler and the permission cache are static, shared by all callers, and each is created lazily
 * on first use. acquireWakeLock posts a delayed release on the Handler, and each later acquire
 * cancels any pending release before scheduling its own. releaseWakeLock can also be called
 * directly.
 */
package jp.co.dalvozo.mcbook.content;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources.Theme;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.TypedValue;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;

public final class ViewerUtils {

    /**
     * new Handler() binds to the calling thread's Looper, so the first acquire that reaches it
     * must run on a thread that has one, such as the main thread.
     */
    private static Handler handler;
    /**
     * A single lock for the whole process, created once and reused; releasing it does not discard
     * it.
     */
    private static WakeLock wakeLock;


    /**
     * リソースIDを取得する.
     * @param context コンテキスト
     * @param resid テーマ属性ID
     * @return リソースID
     */
    public static int getThemeResourceId(Context context, int resid) {
        TypedValue typedValue = new TypedValue();
        Theme theme = context.getTheme();
        // Passing true resolves references, so an attribute pointing at a resource yields that
        // resource's ID; resourceId is 0 when the attribute holds a literal value or is undefined.
        theme.resolveAttribute(resid, typedValue, true);
        return typedValue.resourceId;
    }

    /**
     * タブや改行を削除する.
     * @param str 文字列
     * @return 変換後文字列
     */
    public static String stripLineBreaks(String str) {
        str = str.replace("\t", "");
        str = str.replace("\r", "");
        str = str.replace("\n", "");
        return str;
    }

    /**
     * Kept as one shared instance so removeCallbacks can find and cancel a pending release.
     */
    private static final Runnable releaseRunnable = new Runnable() {
        @Override
        public final void run() {
            releaseWakeLock();
        }
    };

    public static void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Locks to whichever of portrait or landscape the current configuration reports; any other
     * value leaves the requested orientation unchanged.
     */
    public static void lockCurrentOrientation(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        switch (configuration.orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        }
    }

    public static void acquireWakeLock(Context context, long timeout) {
        // The lock is created only if the app declares WAKE_LOCK; without it the method does
        // nothing.
        if (wakeLock == null && hasPermission(context, "android.permission.WAKE_LOCK")) {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "DalvozoViewer");
        }

        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                // Acquired without its own timeout; the delayed callback below is what ends it.
                wakeLock.acquire();
            }

            if (handler == null) {
                handler = new Handler();
            }
            // Cancels a release scheduled by an earlier call, so the new timeout replaces the old
            // one.
            handler.removeCallbacks(releaseRunnable);

            // A negative timeout holds the lock until releaseWakeLock is called directly.
            if (timeout >= 0L) {
                handler.postDelayed(releaseRunnable, timeout);
            }
        }
    }

    /**
     * 引数の<code>Closeble</code>を可能な限り閉じる.
     * @param closeable クローズ対象の<code>Closeble</code>
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Keys are the permissions the app requests in its manifest, and the values are unused. The
     * map is filled once and not refreshed afterwards.
     */
    private static HashMap<String, Object> permissionCache;

    /**
     * Answers whether the manifest requests the permission, not whether it was granted at runtime.
     * If the package lookup fails, the cache stays empty and every query returns false.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (permissionCache == null) {
            permissionCache = new HashMap<>();

            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_PERMISSIONS);

                if (packageInfo != null && packageInfo.requestedPermissions != null) {
                    for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                        permissionCache.put(packageInfo.requestedPermissions[i], null);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return permissionCache.containsKey(permission);
    }

    @SuppressWarnings("deprecation")
    public static int getThemeColor(Context context, int resid) {
        TypedValue typedValue = new TypedValue();
        Theme theme = context.getTheme();
        theme.resolveAttribute(resid, typedValue, true);
        // A resource reference is loaded as a colour through the theme; otherwise data already
        // holds the colour value inline.
        if (typedValue.resourceId != 0) {
            return CompatUtils.getColorCompat(context.getResources(), typedValue.resourceId, context.getTheme());
        } else {
            return typedValue.data;
        }
    }

    /**
     * Removes only the space character, not tabs or other whitespace.
     */
    public static String removeSpaces(String str) {
        return str.replace(" ", "");
    }

    public static void unlockOrientation(Activity activity) {
        // UNSPECIFIED hands orientation back to the system, undoing lockCurrentOrientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
