/*
 * Contract for text and image selection on a sheet. Callers set or extend the range by position or
 * touch point, test points against it, and drive dragging, pressing, a magnifier, scrolling and
 * search state. SelectionRenderer supplies what selection needs from the sheet: word ranges, the
 * text number at a point, selection rectangles, sheet images, alt text and drawing.
 */
package jp.co.dalvozo.mcbook.interfaces;

import android.graphics.Canvas;
import android.graphics.Rect;

import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;

public interface SelectionController
{
    /**
     * getWordRange returns a start and end pair of text positions, while getSelectionRects turns a
     * start and end range into screen rectangles for drawing.
     */
    public static interface SelectionRenderer
    {
       /**
        * The start and end of the word around position, searched from topTextNo, the page head.
        */
       public abstract int[] getWordRange(int position, int topTextNo);
       public abstract int getTextNoAt(int x, int y);
       public abstract SheetInfo getCurrentSheetInfo();
       /**
        * charPositions is the selection's text positions array, or null.
        */
       public abstract Rect[] getSelectionRects(int start, int end, int[] charPositions);
       public abstract SheetImgInfo getSheetImage(int index, int locale);
       public abstract MeCL.FindAlttextResult findAltText(int pos);
       public abstract void drawSelection(Canvas canvas, SheetInfo sheet,SheetDrawUtils.SheetDrawParams params);
    }

    public abstract void setDragging(boolean isDragging);
    public abstract boolean isImageSelection();
    public abstract void clearSelectionState();
    public abstract int getSelectionStartDistanceThreshould();
    public abstract Rect getSelectionBaseRect();
    public abstract void setSelection(int start, int end);
    public abstract int getSelectedStartPosition();
    public abstract int getSelectedEndPosition();
    public abstract boolean isInSelection(int x, int y);
    public abstract boolean hasSelection();
    public abstract void extendSelection(int x, int y);

    public abstract void setMagnifyingPoint(int x, int y);
    public abstract void setMagnifier(int x, int y);
    public abstract void setPressing(boolean isDown);
    public abstract void setScrollInfo(int startX, int startY, float scaleFactor);
    public abstract void setSearching(boolean isSearching);
}
