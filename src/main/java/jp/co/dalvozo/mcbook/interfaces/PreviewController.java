package jp.co.dalvozo.mcbook.interfaces;

import android.graphics.Canvas;

public interface PreviewController {

    interface PreviewListener {
        int getPreviewCharCID();
        /**
         * Draws the preview character _cid into the given box in _color.
         */
        void drawPreviewChar(Canvas _canvas, int _cid, int _x, int _y, int _w, int _h, int _color);
        void onPreviewSelected(int cid);
    }

    void clearPreview();

    /**
     * showPreview and hidePreview take the font size level.
     */
    void showPreview(int level);

    void hidePreview(int level);

    int getDefaultPreviewCID();

    String getDefaultPreviewCIDString();

}
