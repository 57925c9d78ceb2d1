/*
 * Holds two image views, each stretching its image to fill the view, inside a ViewAnimator inside
 * this FrameLayout, for switching between two images. getTargetIndex names the view after the one
 * currently shown, wrapping to 0. The bitmaps array has room for two bitmaps. recycleBitmaps
 * recycles and clears each non-null entry, and those bitmaps can't be drawn afterwards.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewAnimator;

class SplashAnimator extends FrameLayout {
    Bitmap[] bitmaps = new Bitmap[2];
    ViewAnimator flipper;
    ImageView[] imageViews = new ImageView[2];

    public SplashAnimator(Context context) {
        this(context, null, 0);
    }

    public SplashAnimator(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // The same attribute set goes to the animator and to each image view.
        this.flipper = new ViewAnimator(context, attributeSet);
        int index = 0;
        while (true) {
            if (index < this.imageViews.length) {
                this.imageViews[index] = new ImageView(context, attributeSet, 0);
                this.imageViews[index].setScaleType(ImageView.ScaleType.FIT_XY);
                // Each view's id equals its index in imageViews, and getTargetIndex depends on
                // that.
                this.imageViews[index].setId(index);
                this.flipper.addView(this.imageViews[index]);
                index++;
            } else {
                addView(this.flipper);
                return;
            }
        }
    }

    // Index of the image view after the current one, wrapping around to the first.
    final int getTargetIndex() {
        int id = this.flipper.getCurrentView().getId();
        // With two views, id 0 gives 1 and id 1 wraps to 0.
        if (id < this.imageViews.length - 1) {
            id++;
            return id;
        }
        return 0;
    }

    @Override
    public void finalize() {
    }

    public final void recycleBitmaps() {
        if (this.bitmaps != null) {
            int index = 0;
            while (true) {
                if (index < this.bitmaps.length) {
                    if (this.bitmaps[index] != null) {
                        this.bitmaps[index].recycle();
                        // Clearing the slot makes a later call skip it instead of recycling the
                        // same bitmap twice.
                        this.bitmaps[index] = null;
                    }
                    index++;
                } else {
                    return;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
