package jp.co.dalvozo.mcbook.interfaces;

import android.graphics.Canvas;
import android.graphics.Rect;

import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;

public interface SelectionController
{
    public static interface SelectionRenderer
    {
       /**
        * direction selects which way character positions are collected from textStartPosition.
        */
       public abstract int[] getCharPositions(int textStartPosition, int direction);
       public abstract int getCharWidth(int textStartPosition, int direction);
       public abstract SheetInfo getCurrentSheetInfo();
       /**
        * charPositions is the array returned by getCharPositions.
        */
       public abstract Rect[] getSelectionRects(int start, int end, int[] charPositions);
       public abstract SheetImgInfo getSheetImage(int index, int locale);
       public abstract MeCL.FindAlttextResult findAltText(int pos);
       public abstract void drawSelection(Canvas canvas, SheetInfo sheet,SheetDrawUtils.SheetDrawParams params);
    }

    public abstract void setDragging(boolean isDragging);
    public abstract boolean isSelecting();
    public abstract void clearSelectionState();
    /**
     * Distance a touch must move before a selection starts; the name is spelled as declared.
     */
    public abstract int getSelectionStartDistanceThreshould();
    public abstract Rect getSelectionBaseRect();
    /**
     * start and end are text positions, read back by getSelectedStartPosition and
     * getSelectedEndPosition.
     */
    public abstract void setSelection(int start, int end);
    public abstract int getSelectedStartPosition();
    public abstract int getSelectedEndPosition();
    /**
     * isInSelection and extendSelection take view coordinates.
     */
    public abstract boolean isInSelection(int x, int y);
    public abstract boolean hasSelection();
    public abstract void extendSelection(int x, int y);

    public abstract void setMagnifyingPoint(int textPosition, int page_display_direction);
    public abstract void setMagnifier(int diff_x, int diff_y);
    public abstract void setPressing(boolean isDown);
    /**
     * startX and startY give the scroll origin, and scaleFactor the current zoom.
     */
    public abstract void setScrollInfo(int startX, int startY, float scaleFactor);
    public abstract void setSearching(boolean isSearching);
}
