/*
 * Gesture callbacks: a move with the fast-forward status, a fling with its velocity, hiding the
 * guide, and view highlighting, each returning a boolean.
 */
package jp.co.dalvozo.mcbook.interfaces;

import android.view.View;

public abstract interface GestureHandler {
    public abstract boolean onMoveBy(int x, int y, int fastForwardStatus);
    public abstract boolean onFlingDispatch(int x, int y, int velocity);
    public abstract boolean hideGuide();
    public abstract boolean hideGuideNow();
    public abstract boolean setHighlighted(View view, boolean highlighted);
}
