/*
 * Paints a sheet's background and foreground onto a Canvas using SheetParams and draw parameters.
 * It is told when the sheet changes, along with its width, and receives touches with their
 * coordinates.
 */
package jp.co.dalvozo.mcbook.interfaces;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import jp.co.dalvozo.mcbook.sheet.SheetParams;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetInfo;

public interface SheetPainter
{
    public abstract void drawBackground(Canvas canvas, SheetParams renderer, SheetDrawUtils.SheetDrawParams params);
    public abstract void drawForeground(Canvas canvas, SheetInfo sheetInfo, SheetParams renderer, SheetDrawUtils.SheetDrawParams params);
    public abstract boolean onSheetChanged(SheetInfo sheetInfo, int width);
    public abstract boolean onSheetTouch(View vidw, MotionEvent event, int x, int y); 
}
