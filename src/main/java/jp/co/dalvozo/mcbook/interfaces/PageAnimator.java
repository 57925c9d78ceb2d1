package jp.co.dalvozo.mcbook.interfaces;

import android.graphics.Bitmap;

public abstract interface PageAnimator {

    public static abstract interface AnimationListener {
        public abstract void onAnimationEnd();
        /**
         * forward gives the direction in which the finished turn went.
         */
        public abstract void onAnimationFinished(boolean forward);
        /**
         * progress reports how far the animation has run.
         */
        public abstract void onProgress(int progress);
    }

    void setPageAnimationListener(AnimationListener listener);

    boolean isAnimating();
    boolean canTurnForward();
    boolean canTurnBackward();

    boolean setTurnEnabled(boolean enabled);

    boolean onTouchStart(float x, float y);
    boolean onTouchMove(float x, float y);

    boolean finishTurn();
    boolean cancelTurn();

    /**
     * Takes the bitmap used as the effect page's background.
     */
    void setEffectPage(Bitmap background);
    boolean isEffectVisible();

    void setSheetFlag(boolean isVisible);
}
