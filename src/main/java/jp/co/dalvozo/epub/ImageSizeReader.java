/*
 * Static helpers for screen and image measurements. setContext must be called with a Context
 * before getDensityDpi, which reads the density of the default display. getImageSize reads an
 * image's pixel size from a ContentSource without decoding its pixels. Both measuring methods are
 * synchronized on the class, so their calls run one at a time.
 */
package jp.co.dalvozo.epub;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.dalvozo.mcbook.content.ContentSource;

public final class ImageSizeReader {

    static final String RELAXED_FEATURE = Xml.FEATURE_RELAXED;

    private static Context appContext = null;

    /**
     * デバイスの実際のピクセル密度を返す
     *
     * @return デバイスの１インチ内のピクセル数 (dpi)
     */
    public static synchronized int getDensityDpi() {
        final Display disp = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final DisplayMetrics dm = new DisplayMetrics();
        disp.getMetrics(dm);
        // A reported density of zero or less falls back to DisplayMetrics.DENSITY_DEFAULT.
        return (dm.densityDpi > 0) ? dm.densityDpi : DisplayMetrics.DENSITY_DEFAULT;
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    static synchronized int[] getImageSize(ContentSource contentSource, String fileName) {

        int[] size = {0, 0};
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeStream fill only outWidth and outHeight, so no bitmap
        // memory is allocated.
        options.inJustDecodeBounds = true;

        InputStream inputStream = null;
        try {
            inputStream = contentSource.open(fileName, null);
            if (null != inputStream) {
                inputStream = new BufferedInputStream(inputStream);
                BitmapFactory.decodeStream(inputStream, null, options);
                // The result stays {0, 0} when the stream can't be opened, when decoding throws or
                // runs out of memory, or when either dimension is 0. Callers get no exception in
                // any of these cases.
                if (0 != options.outWidth && 0 != options.outHeight) {
                    size[0] = options.outWidth;
                    size[1] = options.outHeight;
                }
            }
        } catch (Exception e) {
            // reach next line...
        } catch (OutOfMemoryError e) {
            // reach next line...
        } finally {
            // The finally block closes the stream and disconnects the source on every path,
            // including errors.
            try {
                if (null != inputStream) inputStream.close();
            } catch (IOException ignore) {}
            contentSource.disconnect();
        }

        return size;
    }
}
