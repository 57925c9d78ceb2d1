/*
 * Runnable that, while the document manager reports the document open, refreshes the sheet and
 * then runs the optional callback; a closed document skips both steps, and a null callback is
 * skipped.
 */
package jp.co.dalvozo.mcbook.sheet;

import jp.co.dalvozo.mcbook.MeclDocumentManager;

final class RefreshThenRunTask implements Runnable {
    final SheetView sheetView;
    final Runnable callback;

    RefreshThenRunTask(SheetView v, Runnable r) {
        this.sheetView = v;
        this.callback = r;
    }

    @Override
    public final void run() {
        MeclDocumentManager meclWrapper = sheetView.meclWrapper;
        final boolean isValid = meclWrapper.isOpened();
        if (isValid) {
            sheetView.refreshSheet();

            if (callback != null) {
                callback.run();
            }
        }
    }
}
