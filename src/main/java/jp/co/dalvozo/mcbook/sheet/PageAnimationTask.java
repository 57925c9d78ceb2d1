/*
 * Runnable that does nothing unless the document manager reports the document open and a page
 * animator exists; otherwise it lays out the sheet items again and restarts the animator on the
 * page cache's current page.
 */
package jp.co.dalvozo.mcbook.sheet;

import jp.co.dalvozo.mcbook.MeclDocumentManager;

final class PageAnimationTask implements Runnable {
    final SheetView sheetView;

    PageAnimationTask(SheetView v) {
        this.sheetView = v;
    }

    @Override
    public final void run() {
        MeclDocumentManager meclWrapper = sheetView.meclWrapper;
        boolean isValid = meclWrapper.isOpened();
        if (!isValid) {
            return;
        }
        if (sheetView.pageAnimator != null) {
            sheetView.layoutSheetItems();
            sheetView.pageAnimator.setEffectPage(sheetView.pageCache.getCurrentPage());
            sheetView.pageAnimator.updatePage(true);
        }
    }
}
