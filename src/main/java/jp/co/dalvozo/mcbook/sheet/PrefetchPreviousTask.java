package jp.co.dalvozo.mcbook.sheet;

/**
 * Prefetches the previous page when run, and is skipped if meclWrapper has become invalid.
 */
final class PrefetchPreviousTask implements Runnable {
    final SheetView sheetView;

    PrefetchPreviousTask(SheetView v) {
        this.sheetView = v;
    }

    @Override
    public final void run() {
        MeclWrapper meclWrapper = sheetView.meclWrapper;
        boolean isValid = meclWrapper.isValid();
        if (!isValid) {
            return;
        }
        sheetView.prefetchPrevious(false, null);
    }
}
