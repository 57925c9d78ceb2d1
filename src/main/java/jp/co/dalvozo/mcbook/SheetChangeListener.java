/*
 * Passes page updates from a SheetView to a Handler as message what=2, carrying a
 * PendingSheetChange. It acts only while enabled is true and zipStream is non-null. Updates for a
 * sheet whose current info reports a WPageCount above zero are delayed 500 ms. All other updates
 * are queued with no delay.
 */
package jp.co.dalvozo.mcbook;

import android.os.Handler;
import android.os.Message;

import java.util.zip.ZipOutputStream;

import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mecl.SheetInfo;

final class SheetChangeListener implements SheetView.PageUpdatedListener {
    private boolean         enabled;
    private Handler         handler;
    private ZipOutputStream zipStream;

    @Override
    public final void onPageUpdated(SheetView view, int currentPageIndex, int totalPageCount, int sheetIndex) {
        if (!enabled || zipStream == null) {
            return;
        }
        final long delay = 500;
        final Message msg = handler.obtainMessage(2, new PendingSheetChange(view, currentPageIndex, totalPageCount, sheetIndex));
        SheetInfo currentSheetInfo = view.getCurrentSheetInfo();
        long latency = 0;
        // When the current sheet info is null or its WPageCount is 0, latency stays 0 and the
        // message is sent at once.
        if (currentSheetInfo != null && currentSheetInfo.getWPageCount() > 0) {
            latency = delay;
        }
        handler.sendMessageDelayed(msg, latency);
    }
    
    /**
     * Holds the four arguments of onPageUpdated until the handler processes the message. x
     * receives currentPageIndex and y receives totalPageCount.
     */
    final class PendingSheetChange {
        private SheetView view;
        private int x;
        private int y;
        private int index;
        
        public PendingSheetChange(SheetView view, int x, int y, int index) {
            this.view = view;
            this.x = x;
            this.y = y;
            this.index = index;
        }
    }
}
