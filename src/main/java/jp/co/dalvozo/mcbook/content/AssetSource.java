/*
 * Reads files from the Android app's asset store, reaching Context.getAssets and AssetManager.open
 * only through reflection. The constructor resolves the asset manager and its open method once.
 * open then prefixes each path with "assets/" and returns a stream, or null when either lookup
 * failed or the asset cannot be opened. exists and the inherited readAll both go through open, and
 * closeResource drops the manager so later opens return null.
 */
package jp.co.dalvozo.mcbook.content;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class AssetSource extends ContentSource {

    /**
     * Both stay null if appContext is null or any reflective step throws; open checks both before
     * using them.
     */
    private Object assetManager = null;
    private Method openAssetMethod = null;

    public AssetSource(SourceOwner owner, Object appContext) {
        super(owner);

        if (appContext != null) {
            try {
                // Calls appContext.getAssets() reflectively; an argument that is not a Context
                // makes invoke throw, and the catch below leaves both fields null.
                assetManager = Class.forName("android.content.Context").getMethod("getAssets").invoke(appContext);
                openAssetMethod = Class.forName("android.content.res.AssetManager").getMethod("open", String.class);
            } catch (ClassNotFoundException
                    | SecurityException
                    | NoSuchMethodException
                    | IllegalArgumentException
                    | IllegalAccessException
                    | InvocationTargetException e) {
            }
        }
    }

    @Override
    public final InputStream open(String path, int[] length) {
        if (assetManager == null || openAssetMethod == null) {
            return null;
        }

        InputStream stream = null;
        // Each lookup is relative to an "assets/" folder, e.g. "mimetype" becomes
        // "assets/mimetype".
        path = "assets/" + path;
        int len = 0;

        try {
            // To report a length, the asset is opened once just to count its bytes by skipping to
            // the end, then opened again, because the first stream is used up by the skipping.
            if (length != null) {
                InputStream stream2 = (InputStream)openAssetMethod.invoke(assetManager, path);
                if (stream2 != null) {
                    long n = 0L;
                    // skip returns 0 at end of stream, which ends the loop; the running sum is the
                    // asset's byte count.
                    while ((n = stream2.skip(Integer.MAX_VALUE)) > 0) {
                    	len += n;
                    }
                    stream2.close();
                }
            }

            stream = (InputStream)openAssetMethod.invoke(assetManager, path);

            // If opening throws, length[0] keeps the caller's value (readAll passes -1, meaning
            // unknown).
            if (length != null) {
                length[0] = len;
            }
        } catch (IOException
                | IllegalArgumentException
                | IllegalAccessException
                | InvocationTargetException e) {
        }

        return stream;
    }

    @Override
    public final boolean isRemote() {
        return false;
    }

    @Override
    public final boolean exists(String name) {
        InputStream stream = open(name, null);
        if (stream != null) {
            ViewerUtils.closeQuietly(stream);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean isSeekable() {
        return true;
    }

    @Override
    public final void disconnect() {
    }

    @Override
    public final void closeResource() {
        // Only the manager is cleared; with it null, open returns null and exists returns false
        // from then on.
        assetManager = null;
    }
}
