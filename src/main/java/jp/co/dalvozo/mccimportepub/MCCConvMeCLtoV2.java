package jp.co.dalvozo.mccimportepub;

/**
 * Native converter from the importer's layout settings to the viewer's setting tables (library
 * "mccimportepub", loaded by MCCImportEPUB). Each conversion returns the table text, or null when
 * it has nothing to give.
 */
public final class MCCConvMeCLtoV2 {

    public long handle = 0;

    public native long nativeOpen();
    public native void nativeClose(long handle);
    public native String nativeConvViewSetting(long handle, long bookformHandle, int danMode, int verticalWriting, int spreadView);
    public native String nativeConvFormSetting(long handle, long bookformHandle);
    public native String nativeConvCompSetting(long handle, long bookformHandle);
    public native String nativeConvParagStyle(long handle, long importHandle, long bookformHandle);
    public native String nativeConvCharStyle(long handle, long importHandle, long bookformHandle);

    final void close() {
        if (handle != 0) {
            nativeClose(handle);
            handle = 0;
        }
    }
}
