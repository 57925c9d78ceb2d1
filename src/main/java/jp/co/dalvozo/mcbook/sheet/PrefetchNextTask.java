package jp.co.dalvozo.mcbook.sheet;

/**
 * Prefetches the next page when run, and is skipped if meclWrapper has become invalid.
 */
final class PrefetchNextTask implements Runnable {
    final SheetView sheetView;

    PrefetchNextTask(SheetView v) {
        this.sheetView = v;
    }

    @Override
    public final void run() {
        MeclWrapper meclWrapper = sheetView.meclWrapper;
        boolean isValid = meclWrapper.isValid();
        if (!isValid) {
            return;
        }
        sheetView.prefetchNext(false, null);
    }
}
