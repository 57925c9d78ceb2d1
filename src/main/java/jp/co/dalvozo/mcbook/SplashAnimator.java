package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewAnimator;

/**
 * Frame holding a ViewAnimator that switches between two image views. The bitmaps array has one
 * slot per view.
 */
class SplashAnimator extends FrameLayout {
    Bitmap[] bitmaps = new Bitmap[2];
    ViewAnimator flipper;
    ImageView[] imageViews = new ImageView[2];

    public SplashAnimator(Context context) {
        this(context, null, 0);
    }

    public SplashAnimator(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.flipper = new ViewAnimator(context, attributeSet);
        int i2 = 0;
        while (true) {
            int i3 = i2;
            if (i3 < this.imageViews.length) {
                this.imageViews[i3] = new ImageView(context, attributeSet, 0);
                // FIT_XY stretches the image to fill the view and ignores its aspect ratio.
                this.imageViews[i3].setScaleType(ImageView.ScaleType.FIT_XY);
                // Each view's id equals its index in imageViews, and getTargetIndex depends on
                // that.
                this.imageViews[i3].setId(i3);
                this.flipper.addView(this.imageViews[i3]);
                i2 = i3 + 1;
            } else {
                addView(this.flipper);
                return;
            }
        }
    }

    // Index of the image view after the current one, wrapping around to the first.
    final int getTargetIndex() {
        // Uses the id as an index. With two views, index 0 goes to 1, and 1 goes back to 0.
        int id = this.flipper.getCurrentView().getId();
        if (id < this.imageViews.length - 1) {
            id++;
            return id;
        }
        return 0;
    }

    @Override
    public void finalize() {
    }

    /**
     * Recycles and nulls every held bitmap. Because the slots are nulled, a second call does
     * nothing. Recycled bitmaps must not be drawn again.
     */
    public final void recycleBitmaps() {
        if (this.bitmaps != null) {
            int i = 0;
            while (true) {
                int i2 = i;
                if (i2 < this.bitmaps.length) {
                    if (this.bitmaps[i2] != null) {
                        this.bitmaps[i2].recycle();
                        this.bitmaps[i2] = null;
                    }
                    i = i2 + 1;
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
