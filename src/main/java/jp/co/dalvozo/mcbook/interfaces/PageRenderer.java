/*
 * Receives page events, most of them with the PageSurface they occurred on: guide moves with
 * fast-forward status, flings and scrolls with velocity, selection start, drag end and clearing
 * through a SelectionController, taps, the back key, touch down and sheet readiness.
 */
package jp.co.dalvozo.mcbook.interfaces;

import android.graphics.Rect;

import jp.co.dalvozo.mcbook.sheet.SheetPage;
import jp.co.dalvozo.mecl.SheetInfo;

public interface PageRenderer
{
    public abstract void onGuideMove(PageSurface surface, int x, int y, int fastForwardStatus);
    public abstract void onPageFling(PageSurface surface, int x, int y, int velocity);
    public abstract boolean onSelectionStart(PageSurface surface, SelectionController controller);
    public abstract void clearSelectionFor(PageSurface surface, SelectionController controller);
    public abstract void onSelectionDragEnd(PageSurface surface, SelectionController controller);
    public abstract void onSelectionCleared();
    public abstract void onTouchDown();
    public abstract void hideGuide(PageSurface surface);
    public abstract void onSheetReady(PageSurface surface, SheetInfo sheet);

    public abstract boolean onBackKey(PageSurface surface);
    public abstract boolean onTap(PageSurface surface);
    /**
     * overscroll is an output array for the implementation; it may be null.
     */
    public abstract boolean onPageScroll(PageSurface surface, int x, int y, int velocity, int[] overscroll);
    
    /**
     * Gets the sheet pages, the index of the tapped one and a Rect for an image tap, without a
     * surface.
     */
    public abstract void onImageTap(SheetPage[] pages, int index, Rect rect);
    
}
