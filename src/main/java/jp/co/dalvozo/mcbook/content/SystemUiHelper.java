/*
 * Sets an Android window's system UI visibility from two flag sets: baseFlags, the layout flags
 * alone, and systemUiFlags, which also hide bars. apply builds both from the immersive request and
 * sets one on the decor view. pause falls back to baseFlags and cancels any pending reapplyTask,
 * while applyDelayed posts reapplyTask to restore systemUiFlags. pause and reapplyTask change
 * flags only when applied and needsReapply are both true. The Handler binds to the constructing
 * thread's Looper, so the helper must be created on such a thread.
 */
package jp.co.dalvozo.mcbook.content;

import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;

public final class SystemUiHelper {

    public boolean immersiveMode = false;
    public boolean hideNavigation = false;

    private int baseFlags = 0;
    int systemUiFlags = 0;

    View decorView = null;
    public View contentView = null;

    private boolean lightStatusBar = false;
    public boolean applied = false;
    public boolean suspended = false;
    public boolean needsReapply = false;
    private boolean initialized = false;

    final Handler handler = new Handler();

    /**
     * JELLY_BEAN is API 16, the level that added the fullscreen and layout flags used for
     * immersive mode.
     */
    public static boolean isApi16OrLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return true;
        }
        return false;
    }

    /**
     * KITKAT is API 19, the level that added SYSTEM_UI_FLAG_IMMERSIVE_STICKY.
     */
    private static boolean isKitKatOrLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return true;
        }
        return false;
    }

    /**
     * Keeps SYSTEM_UI_FLAG_LIGHT_STATUS_BAR the same in both flag sets, so switching between them
     * never drops the lightStatusBar setting.
     */
    private void updateFlags() {
        if (lightStatusBar) {
            baseFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            systemUiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            baseFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            systemUiFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
    }

    /**
     * Example: with immersive true on a later API, the first call makes baseFlags LAYOUT_STABLE |
     * LAYOUT_FULLSCREEN and adds FULLSCREEN to systemUiFlags, but sets only baseFlags. A second
     * apply sets systemUiFlags unless suspended.
     */
    public void apply(Window window, boolean immersive) {
        decorView = window.getDecorView();

        immersiveMode = immersive;
        if (!isApi16OrLater()) {
            immersiveMode = false;
        }

        hideNavigation = false; // The navigation bar is not hidden.
        if (!isKitKatOrLater()) {
            hideNavigation = false;
        }

        // With nothing to hide, only SYSTEM_UI_FLAG_LIGHT_STATUS_BAR can be set. applied stays
        // false, so the content view stops fitting system windows.
        if (!immersiveMode && !hideNavigation) {
            baseFlags = 0;
            systemUiFlags = 0;
            updateFlags();
            CompatUtils.setSystemUiVisibilityCompat(decorView, baseFlags);
            initialized = true;
            applied = false;
        } else {
            baseFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (immersiveMode) {
                baseFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            if (hideNavigation) {
                baseFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            }

            systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (immersiveMode) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN; // hide the status bar
            }
            if (hideNavigation) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
            }
            updateFlags();

            // The first time only the base flags are applied.
            if (!initialized) {
                CompatUtils.setSystemUiVisibilityCompat(decorView, baseFlags);
                initialized = true;
            } else {
                // While paused, only the base flags are kept so the bars stay visible.
                CompatUtils.setSystemUiVisibilityCompat(decorView, suspended ? baseFlags : systemUiFlags);
            }

            applied = true;
        }

        updateContentPadding();
    }

    /**
     * Takes effect at once after apply has set decorView; before that, the setting is only stored
     * and merged in by the next apply.
     */
    public void setLightStatusBar(boolean enable) {
        lightStatusBar = enable;
        updateFlags();
        if (decorView != null) {
            CompatUtils.setSystemUiVisibilityCompat(decorView, suspended ? baseFlags: systemUiFlags);
        }
    }

    /**
     * Clears padding, then lets the system fit content to the system windows only while hiding
     * flags are applied.
     */
    public void updateContentPadding() {
        if (contentView != null) {
            contentView.setPadding(0, 0, 0, 0);
            if (applied) {
                CompatUtils.setFitsSystemWindowsCompat(contentView, true);
            } else {
                CompatUtils.setFitsSystemWindowsCompat(contentView, false);
            }
        }
    }

    /**
     * Removing the pending task first means repeated calls restart the delay instead of queuing
     * several reapplies.
     */
    public void applyDelayed(long delayMillis) {
        suspended = false;
        handler.removeCallbacks(reapplyTask);
        handler.postDelayed(reapplyTask, delayMillis);
    }

    /**
     * Cancelling the pending task keeps a paused helper from hiding the bars again later.
     */
    public void pause() {
        suspended = true;
        if (applied && needsReapply) {
            CompatUtils.setSystemUiVisibilityCompat(decorView, baseFlags);
        }
        handler.removeCallbacks(reapplyTask);
    }

    final Runnable reapplyTask = new Runnable() {
        @Override
        public final void run() {
            suspended = false;
            if (applied && needsReapply) {
                CompatUtils.setSystemUiVisibilityCompat(decorView, systemUiFlags);
            }
            handler.removeCallbacks(reapplyTask);
        }
    };
}
