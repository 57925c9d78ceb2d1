package jp.co.dalvozo.mcbook.interfaces;

import android.graphics.Canvas;

public interface PreviewController {

    interface PreviewListener {
        int getPreviewCharCID();
        /**
         * Draws a preview character into the given box. _dispCid is the CID shown, _orgCid the
         * original one.
         */
        void drawPreviewChar(Canvas _canvas, int _x, int _y, int _w, int _h, int _dispCid, int _orgCid);
        void onPreviewSelected(int cid);
    }

    void clearPreview();

    /**
     * showPreview and hidePreview take the CID of the preview character.
     */
    void showPreview(int cid);

    void hidePreview(int cid);

    int getDefaultPreviewCID();

    String getDefaultPreviewCIDString();

}
