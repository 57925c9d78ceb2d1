package jp.co.dalvozo.mcbook.interfaces;

import android.graphics.Rect;

import jp.co.dalvozo.mcbook.sheet.SheetPage;
import jp.co.dalvozo.mecl.SheetInfo;

public interface PageRenderer
{
    /**
     * Parameters are passed in the order offset, height, width.
     */
    public abstract void drawPage(PageSurface surface, int offset, int height, int width);
    public abstract void drawOverlay(PageSurface surface, int offset, int height, int width);
    public abstract boolean handleSelection(PageSurface surface, SelectionController controller);
    public abstract void clearSelectionFor(PageSurface surface, SelectionController controller);
    public abstract void releaseSelection(PageSurface surface, SelectionController controller);
    public abstract void releasePage();
    public abstract void clearPage();
    public abstract void invalidatePage(PageSurface surface);
    public abstract void bindSheet(PageSurface surface, SheetInfo sheet);

    public abstract boolean isPageVisible(PageSurface surface);
    public abstract boolean isPageDrawable(PageSurface surface);
    /**
     * pos_result_out is an output array that receives the hit position.
     */
    public abstract boolean hitTest(PageSurface surface, int x, int y, int mode, int[] pos_result_out);
    
    /**
     * index picks an entry from pages, and rect gives the drawing area.
     */
    public abstract void renderImages(SheetPage[] pages, int index, Rect rect);
    
}
