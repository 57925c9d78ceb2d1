/*
 * Overlay that divides the sheet width into two edge tap bands, each settings.tapAreaRatio percent
 * wide. It classifies touches into band codes and paints the bands translucently only between
 * onTouchBegin and onTouchEnd.
 */
package jp.co.dalvozo.mcbook.sheet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import jp.co.dalvozo.mcbook.interfaces.SheetTouchHandler;
import jp.co.dalvozo.mcbook.preferences.ViewSettings;

public class SheetTapAreaRatioView extends View implements SheetTouchHandler {
    /**
     * Blue fill at alpha 101 of 255, so the sheet stays visible beneath it.
     */
    private final static int areaColor = Color.argb(101, 0, 134, 205);

    private final ViewSettings settings;
    private final Rect rect = new Rect();
    private final Paint paint = new Paint();

    public SheetTapAreaRatioView(Context context, ViewSettings settings) {
        super(context);
        this.settings = settings;
        paint.setColor(areaColor);
        setVisibility(INVISIBLE);
    }

    /*
     * SheetTouchHandler
     */

    @Override
    public final int handleTouch(SheetView sheet, int x, int y, int w, int h) {
        // Example: w 1000 and ratio 20 give tapWidth 200; with direction 1, x 150 returns 1, x 850
        // returns 2 and x 500 returns 3, and any other direction swaps 1 and 2.
        int tapWidth = w * settings.tapAreaRatio / 100;
        // Without a sheet, direction defaults to 1.
        int direction = sheet != null ? sheet.getDirection() : 1;
        if (x < tapWidth) {
            if (direction == 1) {
                return 1;
            } else {
                return 2;
            }
        } else if (x >= w - tapWidth) {
            if (direction == 1) {
                return 2;
            } else {
                return 1;
            }
        }
        return 3;
    }

    @Override
    public void onTouchBegin() {
        setVisibility(VISIBLE);
    }

    @Override
    public void onTouchEnd() {
        setVisibility(INVISIBLE);
    }

    @Override
    public void cancelTouch() {
        // Only redraws; onTouchEnd handles visibility.
        postInvalidate();
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Uses the same formula as handleTouch, so the painted bands match the hit regions.
        int tapWidth = w * settings.tapAreaRatio / 100;

        rect.set(0, 0, tapWidth, h);
        canvas.drawRect(rect, paint);

        rect.set(w - tapWidth, 0, w, h);
        canvas.drawRect(rect, paint);
    }
}
