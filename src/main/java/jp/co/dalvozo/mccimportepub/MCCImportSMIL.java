package jp.co.dalvozo.mccimportepub;

/**
 * Native SMIL media-overlay importer (library "mccimportepub", loaded by MCCImportEPUB). It
 * collects sync elements from the overlays and the text positions they point at, and builds the
 * sound tables from them.
 */
public final class MCCImportSMIL {

    public long handle = 0;

    /** settings: table version, flags. Returns the handle, 0 on failure. */
    public native long nativeOpen(int[] settings);
    public native void nativeClose(long handle);
    /** Starts and ends one overlay document. */
    public native void nativeStart(long handle);
    public native void nativeEnd(long handle);
    /** startTag 1 or 0; returns 1 when the element was taken. attrs are name/value pairs. */
    public native int nativeVisitSMIL(long handle, String tagName, String[] attrs, int startTag);
    public native void nativeAddSyncElement(long handle, String[] attrs, int textPosition, int flag);
    /** Builds the tables; count[0] receives the number of pages. */
    public native void nativeCreateTables(long handle, int[] count);
    public native void nativeGetSyncTable(long handle, String[] table);
    public native void nativeGetSyncResult(long handle, byte[][] result, int page);

    /**
     * Registers a text element (attributes with file-qualified ids) at a text byte position. flag
     * bit 0 marks a start tag, bit 31 the first element after text became ready.
     */
    public void addSyncElement(StringPair[] attrs, int textPosition, int flag) {
        if (handle != 0) {
            nativeAddSyncElement(handle, StringPair.flatten(attrs), textPosition, flag);
        }
    }
}
