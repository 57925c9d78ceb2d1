/*
 * Runnable that asks the sheet view to prefetch the previous page, passing false and null, but
 * only while the document manager reports the document open.
 */
package jp.co.dalvozo.mcbook.sheet;

import jp.co.dalvozo.mcbook.MeclDocumentManager;

final class PrefetchPreviousTask implements Runnable {
    final SheetView sheetView;

    PrefetchPreviousTask(SheetView v) {
        this.sheetView = v;
    }

    @Override
    public final void run() {
        MeclDocumentManager meclWrapper = sheetView.meclWrapper;
        boolean isValid = meclWrapper.isOpened();
        if (!isValid) {
            return;
        }
        sheetView.prefetchPrevious(false, null);
    }
}
