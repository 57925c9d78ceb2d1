/*
 * Contract for a media player: play starts a path at a position, optionally looping, tagged with a
 * text number. The other methods control playback; query state, position and duration; place the
 * player in a rectangle of a parent view; and get or set the playback rate along with its minimum
 * and maximum.
 */
package jp.co.dalvozo.mcbook.interfaces;

import android.graphics.Rect;
import android.view.View;

public abstract interface MediaController2 {

    /**
     * Playback events, each passing the controller that raised them; onError adds an int reason.
     */
    public interface PlayerListener {
        void onPrepared(MediaController2 mediaController);
        void onCompletion(MediaController2 mediaController);
        void onError(MediaController2 mediaController, int reason);
        void onStart(MediaController2 mediaController);
        void onStop(MediaController2 mediaController);
    }

    //basic behaviors for play
    public abstract void play(String path, int position, boolean loop, int textNo);
    public abstract void release();
    public abstract void resume();
    public abstract void pause();
    public abstract void stop();
    public abstract void reset();

    public abstract String getPath();
    public abstract int getTextNo();
    public abstract int getType();

    public abstract int getCurrentPosition();
    public abstract int getDuration();
    public abstract void seekTo(int destMSec);

    public abstract boolean isPlaying();
    public abstract boolean isFullScreen();
    public abstract boolean isActive();
    public abstract boolean isCompleted();
    public abstract boolean isPaused();
    public abstract boolean isLooping();

    public abstract void setRect(View parentView, Rect rect);

    public abstract void setPlaybackRate(float rate);
    public abstract float getPlaybackRate();
    public abstract float getMinPlaybackRate();
    public abstract float getMaxPlaybackRate();

}
