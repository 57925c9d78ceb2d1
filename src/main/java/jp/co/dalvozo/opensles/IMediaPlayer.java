package jp.co.dalvozo.opensles;

import java.io.IOException;

/**
 * Audio player as the media classes use it. Positions and durations are in milliseconds, playback
 * rates are factors (1.0 = normal speed).
 */
public interface IMediaPlayer {

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    /**
     * Returns true when the error was handled.
     */
    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    int getCurrentPosition();
    int getDuration();
    float getMaxPlaybackRate();
    float getMinPlaybackRate();
    float getPlaybackRate();
    boolean isPlaying();
    void pause();
    void prepare() throws IOException;
    void release();
    void reset();
    void seekTo(int msec);
    void setDataSource(String path) throws IOException;
    void setOnCompletionListener(OnCompletionListener l);
    void setOnErrorListener(OnErrorListener l);
    void setPlaybackRate(float rate);
    void start();
    void stop();
}
