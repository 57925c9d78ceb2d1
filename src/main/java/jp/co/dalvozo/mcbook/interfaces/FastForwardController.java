package jp.co.dalvozo.mcbook.interfaces;

public interface FastForwardController {
    public static interface FastForwardListener {
        void onFastForwardSteps(int steps);
    }

    /**
     * Takes the displayed text position, the head text position, the last text position and the
     * sheet number.
     */
    public abstract void setPosition(int position, int textPosition, int maxPosition, int page);

    public abstract void reset();

    /**
     * touchX is where the finger starts the fast forward.
     */
    public abstract void startFastForward(int touchX);

    /**
     * Both are x coordinates: position sets the speed along the bar, and touchX pauses when it
     * is far from where the fast forward started.
     */
    public abstract void seekRange(int position, int touchX);

    public abstract int getFastForwardStatus();
}
