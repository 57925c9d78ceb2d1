/*
 * Wraps Android framework calls whose availability or signature depends on the API level, choosing
 * by Build.VERSION.SDK_INT. On older levels each wrapper either falls back to an older call or
 * does nothing. Several wrappers also catch NoSuchMethodError, so a framework that lacks the
 * method does not crash the caller. The only state is a cached reflective Method for the plugin
 * setting below API 8, and the methods can be called in any order.
 */
package jp.co.dalvozo.mcbook.content;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.widget.ImageView;

import java.lang.reflect.Method;

public final class CompatUtils {

    /**
     * Below API 11 the call is skipped, so the visibility flags have no effect there.
     */
    public static void setSystemUiVisibilityCompat(View view, int visibility) {
        if (Build.VERSION.SDK_INT >= 11) {
            try {
                view.setSystemUiVisibility(visibility);
            } catch (NoSuchMethodError e) {
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static void setBackgroundCompat(View view, Drawable background) {
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void setPluginStateCompat(WebSettings settings, PluginState state) {
        if (Build.VERSION.SDK_INT >= 8) {
            try {
                settings.setPluginState(state);
            } catch (NoSuchMethodError e) {
            }
        } else {
            try {
                // The Method is looked up on first use and cached in the static field declared
                // below.
                if (setPluginsEnabledMethod == null)
                    setPluginsEnabledMethod = WebSettings.class.getMethod("setPluginsEnabled",
                            boolean.class);

                setPluginsEnabledMethod.invoke(settings,
                        state != PluginState.OFF);
            } catch (Exception e) {
            }
        }
    }

    private static Method setPluginsEnabledMethod;

    /**
     * alpha runs 0 to 255 in both paths; setImageAlpha from API 16, setAlpha(int) before.
     */
    public static void setImageAlphaCompat(ImageView imageView, int alpha) {
        try {
            if (Build.VERSION.SDK_INT >= 16) {
                imageView.setImageAlpha(alpha);
            } else {
                imageView.setAlpha(alpha);
            }
        } catch (NoSuchMethodError e) {
        }
    }

    /**
     * Returns false below API 24 or when the method is missing, so callers treat those devices as
     * not in multi-window mode.
     */
    public static boolean isInMultiWindowModeCompat(Activity activity) {
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                return activity.isInMultiWindowMode();
            } catch (NoSuchMethodError e) {
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawableCompat(Resources resources, int id, Theme theme) {
        if (Build.VERSION.SDK_INT >= 21) {
            return resources.getDrawable(id, theme);
        } else {
            return resources.getDrawable(id);
        }
    }

    public static void setLayerTypeCompat(View view, int layerType) {
        if (Build.VERSION.SDK_INT >= 11) {
            try {
                // Passes a null Paint, so the layer is drawn with default paint.
                view.setLayerType(layerType, null);
            } catch (NoSuchMethodError e) {
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static int getColorCompat(Resources resources, int id, Theme theme) {
        if (Build.VERSION.SDK_INT >= 23) {
            return resources.getColor(id, theme);
        } else {
            return resources.getColor(id);
        }
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtmlCompat(String html) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * The tint only applies from API 21; earlier levels keep the untinted background.
     */
    public static void setBackgroundTintCompat(View view, ColorStateList tint) {
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                view.setBackgroundTintList(tint);
            } catch (NoSuchMethodError e) {
            }
        }
    }

    public static void setFitsSystemWindowsCompat(View view, boolean fitSystemWindows) {
        if (Build.VERSION.SDK_INT >= 14) {
            try {
                view.setFitsSystemWindows(fitSystemWindows);
            } catch (NoSuchMethodError e) {
            }
        }
    }

    /**
     * Takes effect only from API 21; on older levels the status bar colour is left as it is.
     */
    public static void setStatusBarColorCompat(Window window, int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                window.setStatusBarColor(color);
            } catch (NoSuchMethodError e) {
            }
        }
    }
}
