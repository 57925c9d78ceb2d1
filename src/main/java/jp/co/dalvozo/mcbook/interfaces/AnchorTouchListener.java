/*
 * Callback given the view, the AnchorInfo and the touch point when an anchor is touched.
 */
package jp.co.dalvozo.mcbook.interfaces;

import android.view.View;

import jp.co.dalvozo.mecl.AnchorInfo;

public interface AnchorTouchListener {
    public boolean onAnchorTouch(View view, AnchorInfo anchorInfo, float x, float y);
}
