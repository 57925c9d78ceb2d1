package jp.co.dalvozo.mcbook.interfaces;

import jp.co.dalvozo.mcbook.sheet.SheetView;

public abstract interface SheetTouchHandler
{
    /**
     * Takes the touch point and the view's width and height, and returns an int result.
     */
    public abstract int handleTouch(SheetView sheetView, int x, int y, int width, int height);
    public abstract void onTouchBegin();
    public abstract void onTouchEnd();
    public abstract void cancelTouch();
    public abstract int getType();
}
