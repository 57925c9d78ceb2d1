package jp.co.dalvozo.mcbook.sheet;

/**
 * Runs the same previous-page prefetch as PrefetchPreviousTask, and is skipped when meclWrapper
 * has become invalid.
 */
final class PrefetchPreviousAltTask implements Runnable {
    final SheetView sheetView;

    PrefetchPreviousAltTask(SheetView v) {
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
