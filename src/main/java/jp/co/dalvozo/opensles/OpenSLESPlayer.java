/*
 * Wraps a native audio player behind IMediaPlayer by passing an opaque player handle to static
 * native methods. One native engine handle is shared by all instances and counted in
 * engineRefCount, so the release that takes the count to 0 frees it. The on* entry points post
 * their work onto mainHandler's thread; the URI and buffer-queue ones hand the event back to
 * native code unless the handle has become 0. Prefetch bits gathered from callbacks decide whether
 * a release first pauses briefly. A stall check 500 ms after each prefetch event can rebuild the
 * player as kind 1 and replay the same source. The expected order is setDataSource, prepare,
 * start; reset or release clears the source so setDataSource may be called again.
 */
package jp.co.dalvozo.opensles;

import android.os.Build;
import android.os.Handler;

public class OpenSLESPlayer implements IMediaPlayer {
    /**
     * Shared by all instances: counts players created on engineHandle, and release() frees the
     * engine when it drops to 0 or below.
     */
    private static int engineRefCount = 0;
    private static long engineHandle = 0;
    /**
     * Handler() binds to the Looper of the thread that constructs this player, so every posted
     * callback and timer below runs on that thread.
     */
    private final Handler mainHandler = new Handler();
    private long playerHandle = 0;
    private String dataSource = null;
    private int playerKind = 0;
    /**
     * Playback rate in thousandths (1000 = 1.0x), remembered so each prefetch event can apply it
     * to the native player again.
     */
    private int storedRate = 1000;
    /**
     * False after prepare() and true once a completion has been delivered; only while it is true
     * does seekTo() record a target for start() to apply again.
     */
    private boolean seekable = false;
    /**
     * Seek target in ms saved by seekTo() while seekable; -1 means there is none.
     */
    private int pendingSeek = -1;
    /**
     * Set on callback threads and read by the stall check, which treats false as no buffer-queue
     * callback since the source was set.
     */
    private volatile boolean bufferQueued =false;
    /**
     * Bit set of ITF_PREFETCHSTATUS_* values ORed in by prefetch callbacks; writes go through
     * prefetchLock because |= is a read-modify-write.
     */
    private volatile int prefetchStatus = 0;
    private final Object prefetchLock = new Object();
    private boolean started = false;
    /**
     * True while releasePlayerSafely() is pausing; prefetch callbacks that arrive then record
     * their bits but post nothing.
     */
    private volatile boolean releasing = false;
    private IMediaPlayer.OnCompletionListener completionListener = null;
    private IMediaPlayer.OnErrorListener errorListener = null;

    static {
        // A failed load is swallowed so the class still loads; the native methods then fail with
        // UnsatisfiedLinkError only when first called.
        try {
            System.loadLibrary("mecl");
        } catch (UnsatisfiedLinkError e) {
        }
    }

    private static native long createEngine(int api_level);
    private static native void releaseEngine(long handle);
    private static native long createPlayer2(long handle, int type);
    private static native void releasePlayer(long handle);
    private static native void setCallback(long handle, OpenSLESPlayer obj);
    private static native void setDataSource(long handle, String path);
    private static native void setPlaying(long handle, boolean playing);
    private static native void setPosition(long handle, int msec);
    private static native void setPlaybackRate(long handle, int rate);
    private static native void onURIPlayerPlayCallback(long handle, int event);
    private static native void onURIPlayerPrefetchCallback(long handle, int status);
    private static native void onURIPlayerBufferQueueCallback(long handle);
    private static native void onBufferQueuePlayerBufferQueueCallback(long handle);
    private static native boolean getPlaying(long handle);
    private static native int getPosition(long handle);
    private static native int getDuration(long handle);
    private static native int getPlaybackRate(long handle);
    private static native int getMinPlaybackRate(long handle);
    private static native int getMaxPlaybackRate(long handle);

    @Override
    public synchronized int getCurrentPosition() {
        return playerHandle != 0 ? getPosition(playerHandle) : 0;
    }

    @Override
    public synchronized int getDuration() {
        return playerHandle != 0 ? getDuration(playerHandle) : 0;
    }

    @Override
    public synchronized float getMaxPlaybackRate() {
        // Native rates are in thousandths, e.g. 2000 gives 2.0f; with no player the 1000 fallback
        // gives 1.0f.
        return (playerHandle != 0 ? getMaxPlaybackRate(playerHandle) : 1000) / 1000.0f;
    }

    @Override
    public synchronized float getMinPlaybackRate() {
        return (playerHandle != 0 ? getMinPlaybackRate(playerHandle) : 1000) / 1000.0f;
    }

    @Override
    public synchronized float getPlaybackRate() {
        return (playerHandle != 0 ? getPlaybackRate(playerHandle) : 1000) / 1000.0f;
    }
    
    public int getPlayerKind (){
        return playerKind;
    }

    @Override
    public synchronized boolean isPlaying() {
        return playerHandle != 0 ? getPlaying(playerHandle) : false;
    }


    /**
     * Frees the native player, but if playback was started and the prefetch bits do not yet hold
     * both UNDERFLOW and SUFFICIENTDATA, it pauses up to 200 ms first. It leaves playerHandle
     * unchanged, so callers must zero it afterwards.
     */
    private void releasePlayerSafely() {
        if (playerHandle != 0) {
            // 再生開始後で Prefetch ステータスが揃っていなければ、解放前に少し待つ
            if(started && ((prefetchStatus & ITF_PREFETCHSTATUS_UNDERFLOW) == 0
                    || (prefetchStatus & ITF_PREFETCHSTATUS_SUFFICIENTDATA) == 0)){
                releasing = true;
                try{
                    synchronized(this){
                        // wait() releases this object's monitor, which the calling synchronized
                        // methods hold, for the length of the pause; an interrupt just ends the
                        // pause early.
                        wait(200);
                    }
                }catch(InterruptedException e){
                }
                releasing = false;
            }
            releasePlayer(playerHandle);
        }
    }
    
    /**
     * Creates the shared engine on first use from the SDK level, then a kind 0 player; the count
     * grows only when the player handle is nonzero.
     */
    public OpenSLESPlayer() {
        synchronized (this) {
            if (engineHandle == 0) {
                engineHandle = createEngine(android.os.Build.VERSION.SDK_INT);
                engineRefCount = 0;
            }
            playerHandle = createPlayer2(engineHandle, this.playerKind);
            if (playerHandle != 0) {
                setCallback(playerHandle, this);
                ++engineRefCount;
            }
        }
    }
    
    /**
     * Resets per-source state without touching the native player: the kind goes back to 0, buffer
     * and prefetch tracking are cleared, started becomes false, and any pending stall check is
     * cancelled. Passing null lets setDataSource() accept a new path.
     */
    private void clearAndSetSource(String path) {
        dataSource = path;
        playerKind = 0;
        bufferQueued = false;
        synchronized (prefetchLock) { prefetchStatus = 0; }
        started = false;
        mainHandler.removeCallbacks(stallRecoveryRunnable);
    }

    @Override
    public synchronized void pause() {
        if (playerHandle != 0) {
            setPlaying(playerHandle, false);
        }
    }

    @Override
    public synchronized void prepare() {
        if (playerHandle != 0) {
            if (dataSource == null) {
                    throw new IllegalStateException();
            }
            // 読み込み済みの情報がクリアされるので
            seekable = false;
            setDataSource(playerHandle, dataSource);
        }
    }

    @Override
    public synchronized void release() {
        // Clearing first makes started false, so releasePlayerSafely() skips its wait.
        clearAndSetSource(null);
        if (playerHandle != 0) {
            releasePlayerSafely();
            playerHandle = 0;
            --engineRefCount;
        }
        // Only the release that brings the shared count to 0 or below frees the engine.
        if (engineHandle != 0 && engineRefCount <= 0) {
            releaseEngine(engineHandle);
            engineHandle = 0;
        }
    }

    @Override
    public synchronized void reset() {
        clearAndSetSource(null);
        if (playerHandle != 0 && engineHandle != 0) {
            releasePlayerSafely();
            playerHandle = 0;
            // Recreated as kind 0, since clearAndSetSource() has just reset playerKind; if
            // creation fails the count is lowered and the handle stays 0, so later calls do
            // nothing.
            playerHandle = createPlayer2(engineHandle, this.playerKind);
            if (playerHandle != 0) {
                setCallback(playerHandle, this);
            } else {
                --engineRefCount;
            }
        }
    }

    @Override
    public synchronized void seekTo(int msec) {
        if (playerHandle != 0) {
            if(seekable){
                // Example: after completion, seekTo(0) stores 0, so start() sets position 0 again
                // before playing and then sets the target back to -1.
                pendingSeek = msec;
            }
            setPosition(playerHandle, msec);
        }
    }

    @Override
    public synchronized void setDataSource(String path) {
        // 1回しか呼ばないのがお約束なので明示的な reset() が必要
        if (dataSource != null) {
            throw new IllegalStateException();
        }
        stop();
        clearAndSetSource("file://" + path);
    }

    @Override
    public synchronized void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    @Override
    public synchronized void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        errorListener = l;
    }

    @Override
    public synchronized void setPlaybackRate(float rate) {
        if (playerHandle != 0) {
            // Rounds to thousandths, e.g. 1.25f becomes 1250; nothing is stored while there is no
            // player.
            storedRate = Math.round(rate * 1000.0f);
            setPlaybackRate(playerHandle, storedRate);
        }
    }

    @Override
    public synchronized void start() {
        if (playerHandle != 0) {
            if(seekable && pendingSeek >= 0){
                setPosition(playerHandle, pendingSeek);
                pendingSeek = -1;
            }
            setPlaying(playerHandle, true);
            started = true;
        }
    }

    @Override
    public synchronized void stop() {
        // Rebuilds the native player with the current playerKind but keeps dataSource, so
        // prepare() and start() can run again; if creation fails the count is lowered and the
        // handle stays 0.
        if (playerHandle != 0 && engineHandle != 0) {
            releasePlayerSafely();
            playerHandle = 0;
            playerHandle = createPlayer2(engineHandle, this.playerKind);
            if (playerHandle != 0) {
                setCallback(playerHandle, this);
                mainHandler.removeCallbacks(stallRecoveryRunnable);
            } else {
                --engineRefCount;
            }
        }
    }

    /**
     * Called on whatever thread invokes it; the native call is deferred to mainHandler's thread
     * and dropped if the player was released in the meantime.
     */
    public void onBufferQueuePlayerBufferQueueCallback() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (OpenSLESPlayer.this) {
                    if (playerHandle != 0) {
                        onBufferQueuePlayerBufferQueueCallback(playerHandle);
                    }
                }
            }
        });
        
    }
    
    public void onCompletion() {
        // 100ミリ秒遅らせて完了を通知する
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (OpenSLESPlayer.this) {
                    // Completion turns on target recording in seekTo() and drops any old target
                    // before the listener runs.
                    seekable = true;
                    pendingSeek = -1;
                    
                    if (completionListener != null) {
                        completionListener.onCompletion(OpenSLESPlayer.this);
                    }
                }
            }
        }, 100);
        // The stall check is cancelled at once, 100 ms before the listener is told.
        mainHandler.removeCallbacks(stallRecoveryRunnable);
    }

    public void onError(final int what, final int extra) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (OpenSLESPlayer.this) {
                    if (errorListener != null) {
                        errorListener.onError(OpenSLESPlayer.this, what, extra);
                    }
                }
            }
        });
        mainHandler.removeCallbacks(stallRecoveryRunnable);
    }

    public void onURIPlayerBufferQueueCallback() {
        // Set on the calling thread before posting, so the stall check sees it even if the posted
        // forward has not yet run.
        bufferQueued = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (OpenSLESPlayer.this) {
                    if (playerHandle != 0) {
                        onURIPlayerBufferQueueCallback(playerHandle);
                    }
                }
            }
        });
    }

    public void onURIPlayerPlayCallback(final int event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (OpenSLESPlayer.this) {
                    if (playerHandle != 0) {
                        onURIPlayerPlayCallback(playerHandle, event);
                    }
                }
            }
        });
    }

    public void onURIPlayerPrefetchCallback(final int status) {
        // Bits accumulate until clearAndSetSource() or the stall check zeroes them, e.g.
        // SUFFICIENTDATA (0x01) then UNDERFLOW (0x02) leave 0x03.
        synchronized (prefetchLock) { prefetchStatus |= status; }

        // 解放待ちの間は通知しない
        if (releasing) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (OpenSLESPlayer.this) {
                    if (playerHandle != 0) {
                        // The stored rate is applied again on every prefetch event, before the
                        // status is forwarded.
                        setPlaybackRate(playerHandle, storedRate);
                        onURIPlayerPrefetchCallback(playerHandle, status);
                    }
                    // 500ミリ秒後に再生状態を確認する
                    mainHandler.removeCallbacks(stallRecoveryRunnable);
                    mainHandler.postDelayed(stallRecoveryRunnable, 500);
                }
            }
        });
    }

    /**
     * Resumes playback 50 ms after the last seek callback; onURIPlayerSeekCallback restarts this
     * timer on each call, so a burst of seek callbacks resumes playback once.
     */
    private final Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (OpenSLESPlayer.this) {
                if (playerHandle != 0) {
                    setPlaying(playerHandle, true);
                }
            }
        }
    };

    private Runnable stallRecoveryRunnable;
            
    {        
        stallRecoveryRunnable = new Runnable() {
            @Override
            public void run() {
                // isPlaying() takes the instance lock; the switch below needs kind 0, no
                // buffer-queue callback yet, a source, and active playback.
                boolean isPlaying = isPlaying();
                String  thisDataSource = dataSource;

                // バッファキューのコールバックが来ないまま再生中なら、プレイヤー種別を切り替えて再生し直す
                if (playerKind == 0 && !bufferQueued && thisDataSource != null && isPlaying) {
                    playerKind = 1;
                    synchronized (prefetchLock) { prefetchStatus = 0; }
                    // started is cleared before stop() so the old player is freed without the 200
                    // ms wait; stop() then builds a kind 1 player, prepare() sets the kept source
                    // again, and start() plays it.
                    started = false;
                    stop();
                    prepare();
                    start();
                }
            }
        };
    }
    public void onURIPlayerSeekCallback(int status, int position) {
        mainHandler.removeCallbacks(seekRunnable);
        mainHandler.postDelayed(seekRunnable, 50);
    }

    /**
     * These bits are tested in releasePlayerSafely(), and both must be present for a started
     * player to be released without waiting.
     */
    private static final int ITF_PREFETCHSTATUS_SUFFICIENTDATA = 0x01;
    private static final int ITF_PREFETCHSTATUS_UNDERFLOW = 0x02;

}
