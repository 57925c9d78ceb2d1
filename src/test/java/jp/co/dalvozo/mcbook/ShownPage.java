package jp.co.dalvozo.mcbook;

/** The text of the page the viewer shows, for callers outside the viewer's package. */
public final class ShownPage {
    public static String of(MainActivity viewer) {
        return viewer.bookData.mapper.mecl.getTextRangeStr(viewer.sheetView.getTextPositionHead(),
                viewer.sheetView.getTextPositionTail(), false);
    }
}
