/*
 * Plays a media file through an IMediaPlayer back end, using an OpenSL ES player on Android 2.3
 * and later and a MediaPlayer wrapper below that. It reports start, stop and error events to one
 * optional PlayerListener. play() does the whole set-up: it resets the back end, rewires the
 * callbacks, reapplies the stored rate, then opens, prepares, seeks and starts. The prepared,
 * paused and completed flags are kept beside the back end, and several getters read them instead
 * of asking the player.
 */
package jp.co.dalvozo.mcbook.media;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.MediaController;

import java.io.IOException;

import jp.co.dalvozo.mcbook.interfaces.MediaController2;
import jp.co.dalvozo.opensles.IMediaPlayer;
import jp.co.dalvozo.opensles.MediaPlayerWrapper;
import jp.co.dalvozo.opensles.OpenSLESPlayer;

/*
 * 動画・音声再生クラス
 */
public class MediaPlay extends MediaController implements MediaController2 {
	/**
	 * May stay null; every notification below checks it first, so events are dropped when no
	 * listener is set.
	 */
	private MediaController2.PlayerListener mediaEventListener = null;	// イベントリスナー

	/**
	 * Joined to each path in play() by plain concatenation with no separator added, so "/books/"
	 * and "a.mp3" open "/books/a.mp3".
	 */
	private String basePath = "";

	private String path = "";
	private boolean repeat = false;
	private boolean continuous = false;
	private float playbackRate = 1.0F;
	/**
	 * Set by play() just before prepare() and cleared only by reset(); getCurrentPosition and
	 * getDuration return -1 while it is false.
	 */
	private boolean prepared = false;
	/**
	 * Set only when pause() stopped a playing back end; play, resume and stop clear it, and
	 * isActive counts it as active.
	 */
	private boolean paused = false;
	private boolean completed = false;
	private int textNo = -1;

	private IMediaPlayer player = null;
	
	/**
	 * Sets completed before stop(), so isCompleted() already reports true by the time the listener
	 * receives onStop.
	 */
	final private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(IMediaPlayer mp) {
			completed = true;
			stop();
		}
	};
	/**
	 * Returns true, marking the error handled, only when a listener exists; otherwise it returns
	 * false and leaves the error to the back end.
	 */
	final private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(IMediaPlayer mp, int what, int extra) {
			if (mediaEventListener != null) {
				mediaEventListener.onError(MediaPlay.this, what);
				return true;
			}
			return false;
		}
	};

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public MediaPlay(Context context){
		super(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Android 2.3 以上の場合のみOopenSLESのパラメータを設定する
			player = new OpenSLESPlayer();
		} else {
			player = new MediaPlayerWrapper();
		}
	}
	
	// ベースとなるファイルパスを設定する
	public void setBasePath(String path) {
		basePath = path;
	}
	public void setContinuous(boolean continuous) {
		this.continuous = continuous;	// 未実装
	}
	public void setMediaEventListener(MediaController2.PlayerListener listener) {
		mediaEventListener = listener;
	}
	@Override
	public void setRect(View paretnView, Rect rect) {
		// TODO 実装要
	}
	@Override
	public int getType() {
		return 1;
	}
	@Override
	public boolean isCompleted() {
		// 再生が完了したか
		return completed;
	}
	
	@Override
	public void seekTo(int pos) {
		if (player != null) {
			player.seekTo(pos);
		}
	}
	@Override
	public void play(String path, int pos, boolean loop, int textNo) {
		// Cleared first so a finished earlier file does not still report completed while the new
		// one loads.
		completed = false;
		// Stop
		if (player != null && isPlaying()) {
			player.stop();
		}
		
		this.textNo = textNo;
		this.path = path;
		// The loop argument is stored in repeat, which isLooping() returns.
		this.repeat = loop;

		// The back end is null after release(); it is rebuilt with the same SDK-level choice as
		// the constructor.
		if (player == null) {
			player = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? new OpenSLESPlayer() : new MediaPlayerWrapper();
		}
		// Reset drops the previous source, so the listeners and the stored playbackRate are
		// applied again for each new file.
		player.reset();
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		player.setPlaybackRate(playbackRate);
		try {
			player.setDataSource(basePath + path);
			prepared = true;
			player.prepare();
			// A pos of zero or below starts from the beginning without a seek.
			if (pos > 0) player.seekTo(pos);
			player.start();
			if (mediaEventListener != null) mediaEventListener.onStart(this);
		} catch (IOException e) {
			e.printStackTrace();
			// Both failure kinds reach the listener as code 1, while errors raised later by the
			// back end pass through errorListener with their own codes.
			if (mediaEventListener != null) mediaEventListener.onError(this, 1);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			if (mediaEventListener != null) mediaEventListener.onError(this, 1);
		}
		paused = false;
	}
	@Override
	public boolean isFullScreen() {
		return false;
	}
	@Override
	public void pause() {
		if (player != null && isPlaying()) {
			player.pause();
			paused = true;
			if (mediaEventListener != null) mediaEventListener.onStop(this);
		}
	}
	@Override
	public void resume() {
		// This resumes through player.start() and reports onStart. It also clears completed.
		completed = false;
		if (player != null) {
			try {
				player.start();
				if (mediaEventListener != null) mediaEventListener.onStart(this);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		paused = false;
	}
	@Override
	public void stop() {
		// onStop is sent even when nothing is playing, so the completion callback still produces
		// onStop after playback has ended.
		if (player != null && isPlaying()) {
			player.stop();
		}
		paused = false;
		if (mediaEventListener != null) mediaEventListener.onStop(this);
	}
	@Override
	public boolean isLooping() {
		return repeat;
	}
	@Override
	public boolean isActive() {
		return player != null && (isPlaying() || paused);
	}
	@Override
	public boolean isPlaying() {
		if (player != null) {
			try {
				return player.isPlaying();
			} catch (IllegalStateException e) {
				return false;
			}
		} else {
			return false;
		}
	}
	@Override
	public boolean isPaused() {
		return paused;
	}
	@Override
	public int getCurrentPosition() {
		// Returns -1 until play() sets prepared. reset() clears it again.
		if (prepared && player != null) {
			return player.getCurrentPosition();
		} else {
			return -1;
		}
	}
	@Override
	public int getDuration() {
		if (prepared && player != null) {
			return player.getDuration();
		} else {
			return -1;
		}
	}
	@Override
	public float getMaxPlaybackRate() {
		if (player != null) {
			return player.getMaxPlaybackRate();
		} else {
			return 1.0F;
		}
	}
	@Override
	public float getMinPlaybackRate() {
		if (player != null) {
			return player.getMinPlaybackRate();
		} else {
			return 1.0F;
		}
	}
	@Override
	public String getPath() {
		return path;
	}
	@Override
	public float getPlaybackRate() {
		return playbackRate;
	}
	@Override
	public int getTextNo() {
		return textNo;
	}
	@Override
	public void reset() {
		// Resets the player but keeps it. release() below releases it and sets it to null, after
		// which the getters return -1, 1.0F or false.
		if (player != null) {
			player.reset();
			prepared = false;
		}
	}
	@Override
	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
	@Override
	public void setPlaybackRate(float rate) {
		// Kept even with no back end, so play() applies it to the next back end it resets or
		// creates.
		playbackRate = rate;
		if (player != null) player.setPlaybackRate(playbackRate);
	}
}
