package jp.co.dalvozo.mcbook.interfaces;

public interface FastForwardController {
    public static interface FastForwardListener {
        void onStatusChanged(int status);
    }

    /**
     * Takes two speeds, the current position and the end position.
     */
    public abstract void setPosition(int speed1, int speed2, int pos, int end);

    public abstract void reset();

    /**
     * The speed is given in characters per minute.
     */
    public abstract void setSpeed2(int chars_per_minute);

    /**
     * from_pos and to_pos are text positions.
     */
    public abstract void seekRange(int from_pos, int to_pos);

    public abstract int getFastForwardStatus();
}
