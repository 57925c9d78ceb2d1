package jp.co.dalvozo.mcbook.interfaces;

import android.view.View;

public abstract interface GestureHandler {
    /**
     * The duration is passed alongside both velocity components.
     */
    public abstract boolean onMoveBy(int velocityX, int velocityY, int duration);
    /**
     * minVelocity is passed in alongside the velocities.
     */
    public abstract boolean onFlingDispatch(int velocityX, int velocityY, int minVelocity);
    public abstract boolean isDragging();
    public abstract boolean isGestureEnabled();
    public abstract boolean setHighlighted(View view, boolean highlighted);
}
