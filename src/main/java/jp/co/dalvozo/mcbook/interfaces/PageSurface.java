/*
 * Exposes a page's view and its layout state: text position offset, landscape, flipped, direction
 * and background bitmap.
 */
package jp.co.dalvozo.mcbook.interfaces;

import android.graphics.Bitmap;
import android.view.View;

public interface PageSurface
{
    public abstract View getView(); 
    public abstract int getTextPositionOffset();
    public abstract boolean isLandscape(); 
    public abstract boolean isFlipped();
    public abstract int getDirection();
    public abstract Bitmap getBackgroundBitmap();
}
