package jp.co.dalvozo.mccimportepub;

import java.io.InputStream;

import jp.co.dalvozo.mecl.Bookform;

/**
 * Binding of the EPUB markup importer in the native library "mccimportepub". nativeHandle is the
 * open importer and bookformHandle the layout parameters it converts against; 0 means not open.
 * Tag conversions take the attributes flattened as name/value pairs (StringPair.flatten) and the
 * character state as the 13 ints of CharacterState.
 */
public class MCCImportEPUB {

    public long nativeHandle = 0;
    public long bookformHandle = 0;
    /** Converter of the importer's settings into viewer tables. */
    public final MCCConvMeCLtoV2 meclConverter = new MCCConvMeCLtoV2();

    static {
        // As with the engine, a missing library only shows once a native method is called.
        try {
            NativeLoader.load();
        } catch (UnsatisfiedLinkError e) {
        }
    }

    /** settings: dpi, strict mode (0/1). Returns the importer handle, 0 on failure. */
    public native long nativeOpen(int[] settings);
    public native void nativeClose(long handle);
    public native long nativeNewBookform();
    public native void nativeReleaseBookform(long bookformHandle);
    public native int[] nativeGetBookform(long bookformHandle);
    public native void nativeSetBookform(long bookformHandle, int[] values);

    /**
     * Pre-pass over html and body tags. args: bookform handle, internal handle (written back),
     * first page, media page, spread position, previous spread position, start, depend first page,
     * spread none to odd, language, depend guide, and slot 11 for the return value.
     */
    public native String nativePreProc(long handle, String tagName, String[] attrs, long[] args, int startTag);
    /** tagFlag: bit 0 start tag, bit 1 text follows. state is read and written back, slot 12 is the result. */
    public native String nativeConvTag(long handle, String tagName, String[] attrs, int[] state, int tagFlag);
    /** Markup opening (begin 1) or closing (begin 0) a run of text in the given state. */
    public native String nativeEffectiveElement(long handle, int[] state, int begin, int afterNote);
    public native String nativeNewlineMarkup(long handle, int[] state);
    public native void nativeSetCSS(long handle, String css);
    /** Font families the converted styles use: count when both arrays are null. */
    public native int nativeGetFontList(long handle, String[] familyNames, int[] fontIndexes);
    /** Engine language code of a language tag, or a negative value when unknown. */
    public native int nativeMCCUtilAnalyzeLangCode(String language);

    /** Greater than 0 when the markup file holds a page the engine lays out as media. */
    public native int detectPrimary(String markupPath);
    public native int detectSecondary(String markupPath);
    /**
     * Optimizes UTF-16LE markup into outputPath. positions are rewritten to output positions;
     * params: level, then 0/1 for the standard rules and extended rules 1 to 14. Greater than 0 on
     * success, -1 when memory runs out.
     */
    public native int optimizeTextFile(String inputPath, String outputPath, int[] positions, int[] params);
    /** Converts markup of length bytes into the engine's text data file. */
    public native int convertTextFile(String datPath, String srcPath, int length);

    /** Contents of a settings archive stream (da2), as zip bytes. */
    public static native byte[] nativeReadDa2StreamBytes(InputStream in);
    /** Number the importer gave a link target. */
    public static native int getLinkIndex(String link);

    public final String newlineMarkup(CharacterState state) {
        int[] values = new int[13];
        state.toArray(values);
        String markup = nativeNewlineMarkup(nativeHandle, values);
        state.fromArray(values);
        return markup;
    }

    public final Bookform getBookform() {
        return new Bookform(nativeGetBookform(bookformHandle));
    }

    public final void setBookform(Bookform bookform) {
        nativeSetBookform(bookformHandle, bookform.toArray());
    }

    public final void closeImporter() {
        if (nativeHandle != 0) {
            nativeClose(nativeHandle);
            nativeHandle = 0;
        }
    }

    /**
     * Closes the importer and the settings converter; the bookform is left to the caller.
     */
    public final void releaseNative() {
        closeImporter();
        meclConverter.close();
    }
}
