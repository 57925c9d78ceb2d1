/*
 * Plays a local video file inside a rectangle of a parent view, with a controller bar,
 * pinch-to-fullscreen and swipe requests passed to a callback. setRect attaches the view to a
 * parent and lays it out at the given bounds. play stores the media path and start offset, then
 * preparePlayer builds the MediaPlayer and a SurfaceView. Because the surface is created
 * asynchronously, preparePlayer may defer itself through pendingStart until surfaceCreated, then
 * prepares synchronously; playback begins only after both onPrepared and onVideoSizeChanged have
 * arrived. release tears down the player and surface, detaches the view and hides it.
 */
package jp.co.dalvozo.mcbook.media;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import jp.co.dalvozo.mcbook.AppConstants;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.SwipeDetector;
import jp.co.dalvozo.mcbook.interfaces.MediaController2;
import jp.co.dalvozo.mcbook.interfaces.ViewportController;
import jp.co.dalvozo.mcbook.content.ViewerUtils;

/**
 * The view registers itself as the listener for its own MediaPlayer, surface holder, controller
 * clicks and seek bar, so the playback state in the fields below is read and changed from these
 * callbacks and from runnables posted to this view.
 */
public class VideoMediaView extends RelativeLayout implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaController2 {
    // イベント
    private MediaController2.PlayerListener mediaEventListener = null;
    // パネル
    private ViewportController panelController = null;
    // コールバック
    private VideoMediaViewCallback callback = null;
    // メディアプレイヤー
    private MediaPlayer mediaPlayer = null;
    // サーフェス
    private SurfaceView surfaceView = null;
    // サーフェスホルダ
    private SurfaceHolder surfaceHolder = null;
    // 進捗ビュー
    private LinearLayout progressView = null;
    // 親ビュー
    private ViewGroup parentView = null;
    // 表示範囲
    private Rect bounds = null;
    // テキスト番号
    private int textNo = -1;
    // 開始位置
    private int startPosition = 0;
    // BASEPATH
    private String basePath = "";
    // メディアパス
    private String mediaPath = "";
    // 連続再生
    private boolean continuous = false;
    // タッチ可能
    private boolean touchable = false;
    // ズーム中
    private boolean pinching = false;
    // 初期ズーム距離
    private float initialPinchDistance = 0;
    // データソース設定済み
    private boolean dataSourceSet = false;
    // サーフェス準備完了
    private boolean surfaceReady = false;
    // 保留中のスタート
    private boolean pendingStart = false;
    // 準備完了
    private boolean prepared = false;
    // ビデオサイズ把握済み
    private boolean videoSizeKnown = false;
    // ビデオの幅
    private int videoWidth = 0;
    // ビデオの高さ
    private int videoHeight = 0;
    // 全画面表示
    private boolean fullScreen = false;
    // アニメーション中
    private boolean animating = false;
    // 密度
    private final float density;
    // コントローラ
    private final VideoController controller;

    /**
     * Builds a 200 ms decelerating animation that makes a view already laid out at `to` appear to
     * start at `from`. On each axis it either scales from the from/to size ratio up to 1 around a
     * pivot that lines the scaled edge up with from's edge, or, when the sizes match, only
     * translates by the offset. Example: from (100,50)-(300,200) and to (0,0)-(400,300) give
     * scaleX 0.5 and pivotX 400*100/200 = 200, and 200*(1-0.5) = 100 = from.left; pivotY is
     * 300*50/150 = 100.
     */
    private static Animation createTransitionAnimation(Rect from, Rect to) {
        float scaleX = (float) from.width() / to.width();
        float scaleY = (float) from.height() / to.height();
        float pivotX;
        float pivotY;
        float fromX;
        float fromY;
        if (from.width() != to.width()) {
            fromX = 0;
            // The pivot solves pivot*(1 - scale) = from.left - to.left, so local x 0 sits on
            // from's left edge in the first frame.
            pivotX = to.width() * (from.left - to.left) / (to.width() - from.width());
        } else {
            fromX = from.left - to.left;
            pivotX = to.centerX();
        }
        if (from.height() != to.height()) {
            fromY = 0;
            pivotY = to.height() * (from.top - to.top) / (to.height() - from.height());
        } else {
            fromY = from.top - to.top;
            pivotY = to.centerY();
        }
        // fromX and fromY are nonzero only on an axis whose scale is 1, so the division leaves
        // them unchanged there; on scaled axes the pivot alone places the view.
        TranslateAnimation moveAnimation = new TranslateAnimation(fromX / scaleX, 0, fromY / scaleY, 0);
        ScaleAnimation scaleAnimation = new ScaleAnimation(scaleX, 1, scaleY, 1, pivotX, pivotY);
        // true makes both child animations share the interpolator set below.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(moveAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setDuration(200);
        animationSet.setInterpolator(new DecelerateInterpolator());
        return animationSet;
    }

    /**
     * Applies the current mode to this view's layout params: fullscreen fills the parent with zero
     * margins, and windowed mode sizes the view to bounds and offsets it through margins, which
     * only take effect when the params are MarginLayoutParams. With animated set and the view
     * visible, the controller bar is hidden during the transition and animating blocks swipes
     * until it ends.
     */
    private void updateLayout(boolean animated) {
        if (fullScreen) {
            // Entering fullscreen closes the panel's popups and menu and locks its scrolling, when
            // a panel controller has been set.
            if (panelController != null) {
                panelController.closePopups();
                panelController.setScrollLocked(true);
                panelController.closeMenuView();
            }
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginLayoutParams.leftMargin = 0;
                marginLayoutParams.topMargin = 0;
                marginLayoutParams.rightMargin = 0;
                marginLayoutParams.bottomMargin = 0;
            }
            setLayoutParams(layoutParams);
            if (animated && getVisibility() == View.VISIBLE) {
                ViewParent parent = getParent();
                // The parent's size is the target rectangle; without a View parent this view's own
                // size is used.
                View view = parent instanceof View ? (View) parent : this;
                Rect newBounds = new Rect(0, 0, view.getWidth(), view.getHeight());
                // No animation runs when the old bounds already equal the full area.
                if (!newBounds.equals(bounds)) {
                    controller.setVisibility(View.INVISIBLE);
                    Animation animation = createTransitionAnimation(bounds, newBounds);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        public final void onAnimationEnd(Animation animation) {
                            animating = false;
                            controller.setVisibility(View.VISIBLE);
                        }

                        public final void onAnimationRepeat(Animation animation) {
                        }

                        public final void onAnimationStart(Animation animation) {
                        }
                    });
                    animating = true;
                    startAnimation(animation);
                }
            }
        } else {
            // null bounds in windowed mode leaves nowhere to show the video, so the player and
            // view are released.
            if (bounds != null) {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width = bounds.width();
                layoutParams.height = bounds.height();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    marginLayoutParams.leftMargin = bounds.left;
                    marginLayoutParams.topMargin = bounds.top;
                    marginLayoutParams.rightMargin = 0;
                    marginLayoutParams.bottomMargin = 0;
                }
                setLayoutParams(layoutParams);
                if (animated && getVisibility() == View.VISIBLE) {
                    // setLayoutParams only requests a layout, so getWidth and getHeight here still
                    // give the fullscreen size, and the animation shrinks from that area into
                    // bounds.
                    Rect newBounds = new Rect(0, 0, getWidth(), getHeight());
                    if (!newBounds.equals(bounds)) {
                        controller.setVisibility(View.INVISIBLE);
                        Animation animation = createTransitionAnimation(newBounds, bounds);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            public final void onAnimationEnd(Animation animation) {
                                animating = false;
                                controller.setVisibility(View.VISIBLE);
                            }

                            public final void onAnimationRepeat(Animation animation) {
                            }

                            public final void onAnimationStart(Animation animation) {
                            }
                        });
                        animating = true;
                        startAnimation(animation);
                    }
                }
            } else {
                release();
            }
        }
    }

    /**
     * Fits the video inside this view keeping its aspect ratio, centred, treating each side of the
     * view as at least 160 px. Example: a view of 800x600 and a video of 1280x720 give scale
     * min(0.625, 0.833) = 0.625 and an 800x450 surface. Until the video size is known both sizes
     * are 0, so the surface gets 0x0.
     */
    private void updateSurfaceSize() {
        if (surfaceView != null) {
            int parentWidth = getWidth();
            int parentHeight = getHeight();
            float scale = 1.0f;
            if (videoWidth > 0 && videoHeight > 0) {
                int w = Math.max(parentWidth, 160);
                int h = Math.max(parentHeight, 160);
                scale = Math.min((float) w / videoWidth, (float) h / videoHeight);
            }
            int scaledWidth = Math.round(videoWidth * scale);
            int scaledHeight = Math.round(videoHeight * scale);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Acts only while a surface exists. Layout and callback change only on an actual change, but
     * the fullscreen button icon is refreshed on every call. callback is called without a null
     * check, so it must be set before any toggle.
     */
    private void setFullScreen(boolean enabled) {
        if (surfaceView != null) {
            if (fullScreen != enabled) {
                fullScreen = enabled;
                updateLayout(true);
                callback.onFullScreenToggled(fullScreen);
            }
            if (fullScreen) {
                controller.fullscreenButton.setImageResource(ViewerUtils.getThemeResourceId(controller.getContext(), R.attr.mcbookFullscreenExitIcon));
                return;
            }
            controller.fullscreenButton.setImageResource(ViewerUtils.getThemeResourceId(controller.getContext(), R.attr.mcbookFullscreenIcon));
        }
    }

    /**
     * Refreshes the position texts and seek bar from the player, clamping the position to the seek
     * bar maximum, and reschedules itself every 250 ms only while playing; once paused or
     * completed the loop stops until startPlayback posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (mediaPlayer == null) {
                return;
            }
            VideoController controller = VideoMediaView.this.controller;
            int position = mediaPlayer.getCurrentPosition();
            int maxPosition = controller.seekBar.getMax();
            if (position > maxPosition) {
                position = maxPosition;
            }
            controller.compositePositionText.setText(String.format(AppConstants.LOCALE, "%s/%s", VideoController.formatTime(position), VideoController.formatTime(maxPosition)));
            controller.currentPositionText.setText(VideoController.formatTime(position));
            controller.totalPositionText.setText(VideoController.formatTime(maxPosition));
            // setProgress here reaches onProgressChanged with fromUser false, so it does not seek
            // the player.
            controller.seekBar.setProgress(position);
            if (mediaPlayer.isPlaying()) {
                postDelayed(progressUpdater, 250);
            }
        }
    };

    Thread worker = null;

    /**
     * The view starts GONE and preparePlayer makes it visible. The controller bar is added first,
     * pinned to the bottom, and is raised again when the surface is added.
     */
    public VideoMediaView(Context context) {
        super(context);

        density = context.getResources().getDisplayMetrics().density;

        setVisibility(View.GONE);

        // All field initializers, including gestureDetector = null and both listeners, run before
        // this constructor body, so the detector assigned here is kept and the listeners passed to
        // it already exist.
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        gestureDetector.setOnDoubleTapListener(doubleTapListener);

        controller = new VideoController(getContext());
        controller.setOnClickListener(this);
        controller.setOnSeekBarChnageListener(this);

        RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(controller, layoutParams);
    }

    private GestureDetector gestureDetector = null;
    /**
     * onLayout posts this, so the surface is resized after the layout pass has given this view its
     * new size.
     */
    private final Runnable layoutUpdater = new Runnable() {
        @Override
        public final void run() {
            updateSurfaceSize();
        }
    };
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public final boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Swipes are ignored in fullscreen, during a transition and without a callback;
            // returning false leaves the event unconsumed.
            if (e1 != null && e2 != null && !fullScreen && !animating && callback != null) {
                // スワイプ検出
                int swipeDirection = SwipeDetector.detect(getContext(), e1, e2, velocityX, velocityY);
                // A SwipeDetector result of 21 asks the callback for the previous item and 22 for
                // the next; any other result is not treated as a swipe.
                if (swipeDirection == 21) {
                    callback.onPreviousRequested();
                    return true;
                } else if (swipeDirection == 22) {
                    callback.onNextRequested();
                    return true;
                }
            }
            return false;
        }

        @Override
        public final void onLongPress(MotionEvent e) {
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Compares the current distance between the first two pointers with the baseline
            // recorded in onTouchEvent. Spreading by more than 60 dp enters fullscreen and
            // pinching by more exits; pinching is cleared so one gesture toggles at most once.
            // Example at density 2: the threshold is 120 px, so from a 200 px baseline, passing
            // 320 enters and dropping below 80 exits.
            if (pinching && e2 != null && e2.getPointerCount() >= 2) {
                float dx = e2.getX(1) - e2.getX(0);
                float dy = e2.getY(1) - e2.getY(0);
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                if (distance > initialPinchDistance + Math.round(density * 60)) {
                    setFullScreen(true);
                    pinching = false;
                } else if (distance < initialPinchDistance - Math.round(density * 60)) {
                    setFullScreen(false);
                    pinching = false;
                }
            }
            return false;
        }

        @Override
        public final void onShowPress(MotionEvent e) {
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    };
    private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public final boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        // Single taps are confirmed only once a double tap is ruled out, so each tap toggles the
        // controller bar once; returning true consumes it.
        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            VideoController controller = VideoMediaView.this.controller;
            if (!controller.controlsShown) {
                controller.setControlsShown(true);
            } else {
                controller.setControlsShown(false);
            }
            return true;
        }
    };

    @Override
    public final void seekTo(int msec) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(msec);
        }
    }

    /**
     * Stores the continuity flag, text number and start offset before preparing, since
     * preparePlayer reads startPosition and mediaPath and may defer until the surface exists. The
     * path is basePath + media, so setBasePath must come first. An IllegalStateException from the
     * player is reported to the listener with code 1.
     */
    @Override
    public final void play(String media, int start, boolean continuous, int textNo) {
        try {
            this.continuous = continuous;
            this.textNo = textNo;
            this.startPosition = start;
            setMedia(basePath + media);
            preparePlayer();
        } catch (IllegalStateException e) {
            if (mediaEventListener != null) {
                mediaEventListener.onError(VideoMediaView.this, 1);
            }
        }
    }

    @Override
    public final boolean isFullScreen() {
        // Reports fullscreen only while visible, so a released view never reads as fullscreen even
        // though release leaves the flag as it was.
        return isActive() && fullScreen;
    }

    @Override
    public final void pause() {
        // The play button switches to its paused look whenever a player exists, even if it was not
        // playing.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            controller.updatePlayButton(false);
        }
    }

    @Override
    public final void resume() {
        if (mediaPlayer != null) {
            // Unlike startPlayback, this starts the player without updating the play button or
            // starting the progress loop.
            mediaPlayer.start();
        }
    }

    @Override
    public final void stop() {
        release();
    }

    @Override
    public final boolean isActive() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public final boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public final boolean isPaused() {
        // True whenever a player exists but is not playing, including while waiting for the
        // surface or preparing.
        return mediaPlayer != null && !mediaPlayer.isPlaying();
    }

    @Override
    public final boolean isCompleted() {
        return false;
    }

    @Override
    public final void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }

    /**
     * pendingStart is cleared first so a queued surfaceCreated post does not prepare again. The
     * player is stopped and detached from the display before release, then the reference is
     * dropped so later calls see no player. The surface is removed only when the view was attached
     * to a parent, so the next preparePlayer builds a fresh surface and waits for surfaceCreated.
     */
    @Override
    public final void release() {
        pendingStart = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.setDisplay(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (parentView != null) {
            parentView.removeView(this);
            parentView = null;
            // サーフェスを除去
            removeView(surfaceView);
            surfaceView = null;
            surfaceHolder = null;
        }
        setVisibility(View.GONE);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Preparing is posted rather than run here so it happens after this callback returns, and
        // only if a start is still pending then.
        surfaceReady = true;
        post(new Runnable() {
            @Override
            public final void run() {
                if (pendingStart) {
                    preparePlayer();
                }
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Needs mediaPath and startPosition set. The first pass creates the player and a surface; if
     * the surface is not yet created it sets pendingStart, shows a centred progress view and
     * returns, and surfaceCreated calls back in. The next pass binds the display, loads the file
     * and prepares synchronously, seeking to startPosition; playback itself begins from onPrepared
     * or onVideoSizeChanged.
     */
    public final void preparePlayer() {
        // Stops any running transition so the view shows at its laid-out position.
        clearAnimation();
        setVisibility(View.VISIBLE);
        // プレイヤなし
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
        }
        // サーフェス表示
        if (surfaceView != null) {
            surfaceView.setVisibility(View.VISIBLE);
        }
        // An opaque black background fills the area around the letterboxed surface.
        setBackgroundColor(Color.argb(0xFF, 0x00, 0x00, 0x00));
        // サーフェスなし
        if (surfaceView == null) {
            // フラグをクリア
            surfaceReady = false;
            // A new surface restarts both flags, so its creation and the video size are awaited
            // again.
            videoSizeKnown = false;
            // サーフェスを作成
            surfaceView = new SurfaceView(getContext());
            surfaceView.setId(1);
            LayoutParams layoutParams;
            // The surface stays 1x1 until the video size is known and updateSurfaceSize replaces
            // these params.
            layoutParams = new LayoutParams(1, 1);
            addView(surfaceView, layoutParams);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // コントローラを最前面に持ってくる
            controller.bringToFront();
        }
        // サーフェス準備完了待ち
        if (!surfaceReady) {
            pendingStart = true;
            // プログレスビューなし
            if (progressView == null) {
                progressView = (LinearLayout) View.inflate(getContext(), R.layout.mor_progress, null);
                RelativeLayout.LayoutParams layoutParams;
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                // Each margin is minus 36 dp on every side, for example -72 px at density 2.
                int margin = -Math.round(density * 36);
                layoutParams.setMargins(margin, margin, margin, margin);
                addView(progressView, layoutParams);
            }
            progressView.setVisibility(View.VISIBLE);
            return;
        }
        // Cleared so that a later surfaceCreated post does not prepare a second time.
        pendingStart = false;
        if (surfaceHolder != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
        // フラグを設定
        dataSourceSet = true;
        // dataSourceSet is set just before this so the prepare and size events that follow are
        // accepted. reset returns the player to its idle state, which lets setDataSource be called
        // again for a replay or a new file.
        mediaPlayer.reset();
        try {
            // データソース設定
            FileInputStream fileInputStream = new FileInputStream(mediaPath);
            // The stream is closed right after setDataSource, which the FileDescriptor form
            // allows; a path that cannot be opened throws IOException, reported to the listener
            // with code 1.
            try {
                FileDescriptor fileDescriptor = fileInputStream.getFD();
                mediaPlayer.setDataSource(fileDescriptor);
            } finally {
                fileInputStream.close();
            }
            // プログレス
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            // 準備
            mediaPlayer.prepare();
            // prepare has already blocked until the file is ready; this seek makes playback begin
            // at startPosition, and the duration is handed to the controller for its seek bar.
            mediaPlayer.seekTo(startPosition);
            controller.setDuration(mediaPlayer.getDuration());
        } catch (IllegalStateException e) {
            if (mediaEventListener != null) {
                mediaEventListener.onError(VideoMediaView.this, 1);
            }
        } catch (IOException e) {
            if (mediaEventListener != null) {
                mediaEventListener.onError(VideoMediaView.this, 1);
            }
        }
    }

    /**
     * Runs once the player is both prepared and sized, again on continuous completion, and from
     * the play button. It fixes the surface buffer to the video size, starts the player if it is
     * not already playing, then starts the 250 ms progress loop and shows the controls.
     */
    public final void startPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        if (surfaceHolder != null) {
            surfaceHolder.setFixedSize(videoWidth, videoHeight);
        }
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        controller.updatePlayButton(true);
        postDelayed(progressUpdater, 250);
        controller.setControlsShown(true);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mor_video_controller_play) {
            // Both buttons act through a post so the change runs after click dispatch finishes.
            // Before a data source is set, or after release, the play button prepares the player
            // instead of toggling it.
            post(new Runnable() {
                @Override
                public final void run() {
                    if (dataSourceSet && mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            pause();
                        } else {
                            startPlayback();
                        }
                    } else {
                        preparePlayer();
                    }
                }
            });
        } else if (id == R.id.mor_video_controller_fullscreen) {
            post(new Runnable() {
                @Override
                public final void run() {
                    setFullScreen(!fullScreen);
                }
            });
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With continuous set, playback starts again; otherwise the player is paused, the controls
        // are shown and fullscreen is left.
        if (continuous) {
            startPlayback();
        } else {
            pause();
            controller.setControlsShown(true);
            setFullScreen(false);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled; with no listener this returns
        // false, and MediaPlayer then calls onCompletion.
        boolean result = false;
        if (mediaEventListener != null) {
            mediaEventListener.onError(this, what);
            result = true;
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The surface is resized only when this view's bounds actually changed.
        if (changed) {
            post(layoutUpdater);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Events from a player whose data source was not set through preparePlayer are ignored.
        if (!dataSourceSet) {
            return;
        }
        prepared = true;
        // Playback needs both this callback and onVideoSizeChanged; whichever arrives second
        // starts it.
        if (prepared && videoSizeKnown) {
            startPlayback();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mediaPlayer == null) {
            return;
        }
        // Only user drags seek; programmatic updates from the progress loop are skipped.
        if (fromUser) {
            mediaPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When touchable is false the event is left for views beneath. When true, every event is
        // consumed so the detector keeps receiving the whole gesture.
        if (touchable) {
            gestureDetector.onTouchEvent(ev);
            // モーションイベント
            switch (ev.getAction()) {
                // getAction is read unmasked, so this constant matches the second pointer going
                // down; the distance stored here is the pinch baseline that onScroll measures
                // against.
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    // ズーム開始
                    if (ev.getPointerCount() >= 2) {
                        float dx = ev.getX(1) - ev.getX(0);
                        float dy = ev.getY(1) - ev.getY(0);
                        initialPinchDistance = (float) Math.sqrt(dx * dx + dy * dy);
                    }
                    pinching = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // ズーム解除
                    pinching = false;
                    break;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (!dataSourceSet) {
            return;
        }
        videoSizeKnown = true;
        // The size is stored before updateSurfaceSize so the surface fits the new dimensions;
        // playback then starts if prepare has already completed.
        videoWidth = width;
        videoHeight = height;
        updateSurfaceSize();
        if (prepared && videoSizeKnown) {
            startPlayback();
        }
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setContinuous(boolean continuous) {
    }

    public void setMedia(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setMediaEventListener(MediaController2.PlayerListener listener) {
        this.mediaEventListener = listener;
    }

    public void setPanelController(ViewportController controller) {
        this.panelController = controller;
    }

    @Override
    public void setPlaybackRate(float playbackRate) {
    }

    /**
     * Attaches to a new parent only when non-null bounds arrive, first releasing from a different
     * earlier parent, and each new attach leaves fullscreen.
     */
    @Override
    public void setRect(View parentView, Rect bounds) {
        // 別の親にアタッチ済みで矩形あり
        if (this.parentView != null && this.parentView != parentView && bounds != null) {
            // 解放
            release();
        }
        // 矩形あり
        if (this.parentView == null && bounds != null) {
            // アタッチ
            if (parentView instanceof ViewGroup) {
                // Only a ViewGroup can hold this view; for any other parent, parentView stays
                // null.
                this.parentView = ((ViewGroup) parentView);
                this.parentView.addView(this);
            }
            // フルスクリーン解除
            fullScreen = false;
        }
        // This is false when parentView is not a ViewGroup, and also when bounds is null for a
        // different parent. In those cases the call changes nothing. A null bounds for the current
        // parent leads updateLayout to release().
        if (this.parentView == parentView) {
            // The layout is applied without animation and the view is raised above its siblings.
            this.bounds = bounds;
            updateLayout(false);
            bringToFront();
        }
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setVideoMediaViewCallback(VideoMediaViewCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        // Returns -1 when there is no player, for example after release.
        return -1;
    }

    @Override
    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        // -1 when no player exists, the same as getCurrentPosition.
        return -1;
    }

    @Override
    public float getMaxPlaybackRate() {
        return 1;
    }

    @Override
    public float getMinPlaybackRate() {
        return 1;
    }

    @Override
    public String getPath() {
        return mediaPath;
    }

    @Override
    public float getPlaybackRate() {
        return 1;
    }

    @Override
    public int getTextNo() {
        return textNo;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public final boolean isLooping() {
        return false;
    }

    /**
     * Must be set through setVideoMediaViewCallback before swipes or fullscreen toggles. next and
     * previous come from flings outside fullscreen, and onFullScreenToggled reports each actual
     * change made in setFullScreen.
     */
    public interface VideoMediaViewCallback {
        public void onNextRequested();

        public void onPreviousRequested();

        public void onFullScreenToggled(boolean fullScreen);
    }
}
