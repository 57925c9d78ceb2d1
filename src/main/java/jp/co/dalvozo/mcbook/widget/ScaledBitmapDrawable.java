/*
 * Draws a bitmap stretched into the drawable's bounds, with filtering and anti-aliasing. On the
 * first draw with non-empty bounds it may replace the bitmap with a copy scaled to the bounds;
 * nothing is drawn until such a draw happens.
 */
package jp.co.dalvozo.mcbook.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import jp.co.dalvozo.mecl.BitmapUtils;

public final class ScaledBitmapDrawable extends Drawable {

    private final Paint paint = new Paint();
    private final Rect bounds = new Rect();
    private Bitmap bitmap = null;
    private boolean prepared = false;

    public ScaledBitmapDrawable(Bitmap bmp) {
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        bitmap = bmp;
    }

    @Override
    public final void draw(Canvas canvas) {
        copyBounds(bounds);
        if (!prepared && bounds.width() > 0 && bounds.height() > 0) {
            // Scales only when the bitmap is more than twice the bounds in both directions, e.g.
            // 1000x800 into 400x300 is scaled, but into 600x300 it is not.
            if (bitmap.getWidth() / 2 > bounds.width() && bitmap.getHeight() / 2 > bounds.height()) {
                bitmap = BitmapUtils.createScaledBitmap(bitmap, bounds.width(), bounds.height());
            }
            prepared = true;
        }
        if (prepared)
            canvas.drawBitmap(bitmap, null/*src*/, bounds, paint);
    }

    @Override
    public final int getOpacity() {
        return 0;
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
    }
}
