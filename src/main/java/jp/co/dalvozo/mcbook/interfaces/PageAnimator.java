/*
 * Contract for a page-turn animation driven by touch start, move and end, with finish, cancel and
 * update calls, an effect page bitmap and a sheet flag.
 */
package jp.co.dalvozo.mcbook.interfaces;

import android.graphics.Bitmap;

public abstract interface PageAnimator {

    /**
     * Told when the animation ends, when a flip finishes and in which direction, and of progress
     * as an int.
     */
    public static abstract interface AnimationListener {
        public abstract void onAnimationEnd();
        public abstract void onAnimationFinished(boolean forward);
        public abstract void onProgress(int progress);
    }

    void setPageAnimationListener(AnimationListener listener);

    boolean isAnimating();
    boolean finishFlip();
    boolean cancelFlip();

    boolean updatePage(boolean animate);

    boolean onTouchStart(float x, float y);
    boolean onTouchMove(float x, float y);

    boolean onTouchEnd();
    boolean cancelTurn();

    void setEffectPage(Bitmap background);
    boolean isEffectVisible();

    void setSheetFlag(boolean isVisible);
}
