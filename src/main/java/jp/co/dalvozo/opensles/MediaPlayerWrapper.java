/*
 * Adapts the platform MediaPlayer to IMediaPlayer by delegating each call to one player that the
 * wrapper creates and owns. Playback-rate queries always report 1.0 and setting a rate does
 * nothing. Listeners are wrapped so that callbacks receive this wrapper and not the platform
 * player, so callers work only with the IMediaPlayer type.
 */
package jp.co.dalvozo.opensles;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * IMediaPlayer over the platform MediaPlayer, for systems without OpenSL ES. The platform player
 * of those systems has no rate control, so the rate stays 1.0.
 */
public class MediaPlayerWrapper implements IMediaPlayer {
    /**
     * Created with the wrapper; release must be called through the wrapper to free it.
     */
    private final MediaPlayer player = new MediaPlayer();

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    /**
     * Minimum and maximum are both 1.0, so a caller clamping to this range can only ever pick
     * normal speed.
     */
    @Override
    public float getMaxPlaybackRate() {
        return 1.0f;
    }

    @Override
    public float getMinPlaybackRate() {
        return 1.0f;
    }

    @Override
    public float getPlaybackRate() {
        return 1.0f;
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void prepare() throws IOException {
        player.prepare();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public void reset() {
        player.reset();
    }

    @Override
    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener l) {
        // Null clears the platform listener; otherwise the wrapper passes itself, not mp, so the
        // listener sees the same object it registered on.
        player.setOnCompletionListener(l == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                l.onCompletion(MediaPlayerWrapper.this);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener l) {
        player.setOnErrorListener(l == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The listener's result is passed through, so true tells the platform player that
                // the error was handled.
                return l.onError(MediaPlayerWrapper.this, what, extra);
            }
        });
    }

    /**
     * The rate is ignored, matching getPlaybackRate, which stays 1.0.
     */
    @Override
    public void setPlaybackRate(float rate) {
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void stop() {
        player.stop();
    }
}
