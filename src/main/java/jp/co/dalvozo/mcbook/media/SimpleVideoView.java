/*
 * Shows a local video file on a SurfaceView through an Android MediaPlayer and acts as the
 * MediaPlayerControl for a MediaController. Two integer codes track playback: currentState is what
 * the player has reached, and targetState is what callers asked for. Because of this, start(),
 * pause() and seekTo() calls made before the player is ready are stored and applied later.
 * openVideo() works only once both a URI and a surface exist, so setVideoUri and surfaceCreated
 * both call it. It prepares asynchronously, and playback begins in onPrepared if the surface
 * already has the video's size, or in surfaceChanged once it does.
 */
package jp.co.dalvozo.mcbook.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 動画再生クラス
 *
 */
public class SimpleVideoView extends SurfaceView implements MediaController.MediaPlayerControl {
	// media player state
	SurfaceHolder surfaceHolder;
	/**
	 * Null until openVideo builds one and again after the surface is destroyed; most methods test
	 * isInPlaybackState before touching it.
	 */
	MediaPlayer mediaPlayer;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    /**
     * Cached by getDuration once positive; -1 means unknown and makes the next call query the
     * player.
     */
    private int duration;
	private MediaController mediaController;
    private int bufferPercentage;
	/**
	 * Codes used: 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed and -1 error;
	 * 6, 7 and 8 are only compared in surfaceCreated.
	 */
	int currentState = 0;// STATE_IDLE;
	/**
	 * Set by start and pause even when the player cannot act yet; onPrepared and surfaceChanged
	 * begin playback only when it is 3.
	 */
	int targetState = 0;// STATE_IDLE;
    private Uri videoUri;
    /**
     * Filled by seekTo while no playback state is reached, applied in onPrepared or
     * surfaceChanged, and cleared by a seek that runs or by a new URI.
     */
    private int seekWhenPrepared;    // 再生初期化時用のシークバーの位置
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Last size reported by surfaceChanged; compared with the video size to decide whether
     * playback can start without waiting for another size change.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
	
    // callbacks
	private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener_default = new MediaPlayer.OnBufferingUpdateListener()
	{
 		@Override
 		public void onBufferingUpdate(MediaPlayer mp, int percent)
 		{
			bufferPercentage = percent;
		}
	};
	
	private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// Both codes become 5, which still counts as a playback state, so the controller and
			// start() keep working for a replay.
			currentState = 5;//STATE_PLAYBACK_COMPLETED;
			targetState = 5;//STATE_PLAYBACK_COMPLETED;
			if (mediaController != null)
			{
				mediaController.hide();
			}
			
			if (completionListener != null)
			{
				// The caller's listener receives the mediaPlayer field rather than the mp
				// argument.
				completionListener.onCompletion(mediaPlayer);
			}
		}
	};
	
	private MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener()
	{
		@Override
		public boolean onError(MediaPlayer mp, int frameworkError, int implError)
		{
			currentState = -1; //STATE_ERROR;
			targetState = -1; //STATE_ERROR;
			if (mediaController != null)
			{
				mediaController.hide();
			}
			
			// If an error handler has been supplied, use it and finish.
			if (errorListener != null)
			{
				if (errorListener.onError(mediaPlayer, frameworkError, implError))
				{
					return true;
 				}
			}
			
			// Returns true in every case, whatever the caller's listener answers.
			return true;
		}
	};
	
	private MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			// Set before the steps below so that seekTo and start, which check isInPlaybackState,
			// act at once instead of being deferred again.
			currentState = 2;//STATE_PREPARED;
			
 			if (preparedListener != null)
			{
 				preparedListener.onPrepared(mediaPlayer);
			}
			if (mediaController != null)
			{
				mediaController.setEnabled(true);
			}
			
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();

			int seekToPosition = seekWhenPrepared;
			if (seekToPosition != 0)
			{
				// A seek stored before preparation runs now, and seekTo clears seekWhenPrepared
				// because the player is in a playback state.
				seekTo(seekToPosition);
			}
			
			if ((videoWidth != 0) && (videoHeight != 0))
			{
				SurfaceHolder holder = getHolder();
				// A fixed size different from the current surface size leads to surfaceChanged,
				// and that callback starts playback.
				holder.setFixedSize(videoWidth, videoHeight);
				if ((surfaceWidth == videoWidth) && (surfaceHeight == videoHeight))
				{
					// We didn't actually change the size (it was already at the size
					// we need), so we won't get a "surface changed" callback, so
					// start the video here instead of in the callback.
					if (targetState == 3)//STATE_PLAYING)
					{
						start();
						if (mediaController != null)
						{
							mediaController.show();
						}
					}
					else if (!isPlaying() && ((seekToPosition != 0) || (getCurrentPosition() > 0)))
					{
						if (mediaController != null)
						{
							mediaController.show(0);
						}
					}
				}
			}
			else
			{
				// We don't know the video size yet, but should start anyway.
				// The video size might be reported to us later.
				if (targetState == 3)//STATE_PLAYING)
				{
					start();
				}
			}
		}
	};
	
	private MediaPlayer.OnVideoSizeChangedListener internalVideoSizeListener = new MediaPlayer.OnVideoSizeChangedListener()
	{
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
		{
			// The size is read back from the player, and a zero width or height leaves the holder
			// size unchanged.
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			if ((videoWidth != 0) && (videoHeight != 0))
			{
				getHolder().setFixedSize(videoWidth, videoHeight);
			}
		}
	};
	
    // Sets the surfaceview lifecycle callbacks
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
    	@Override
    	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    	{
    		surfaceWidth = w;
    		surfaceHeight = h;
    		// Playback starts here only if a start was requested and the new surface matches the
    		// video, e.g. a 640x360 video after setFixedSize gets a 640x360 callback; other sizes
    		// wait for a later callback.
    		boolean isValidState =  (targetState == 3);//STATE_PLAYING);
    		boolean hasValidSize = (videoWidth == w) && (videoHeight == h);
    		
			if ((mediaPlayer != null) && isValidState && hasValidSize)
    		{
        		if (seekWhenPrepared != 0)
    			{
        			seekTo(seekWhenPrepared);
    			}
    			// If the player is still preparing, start() only keeps targetState at 3, and
    			// onPrepared starts playback later.
    			start();
    			if (mediaController != null)
    			{
    				mediaController.show();
    			}
    		}
    	}
    	
    	@Override
    	public void surfaceCreated(SurfaceHolder holder)
    	{
    		surfaceHolder = holder;
	    	
    		// Only when currentState is 6 and targetState is 7 is the existing player reattached
    		// to the new surface; in any other state the video is opened again from videoUri.
    		if ((mediaPlayer != null) && (currentState == 6) && (targetState == 7))
    		{
    			mediaPlayer.setDisplay(surfaceHolder);
    			if ((surfaceHolder == null) && (currentState == 6))
    			{
    				targetState = 7;//STATE_SUSPENDED_UNSUPPORTED;
    			}
    			else if ((mediaPlayer != null) && (currentState == 6))
    			{
    			}
    			else if (currentState == 8)//STATE_RESUME_UNSUPPORTED)
    			{
    				openVideo();
    			}
    		}
    		else
    		{
    			openVideo();
    		}
    	}
    	
    	@Override
    	public void surfaceDestroyed(SurfaceHolder holder)
    	{
    		// after we return from this we can't use the surface any more
    		if (isInPlaybackState())
    		{
    			// Stop runs only in a playback state, but release runs whenever a player exists,
    			// since the surface is unusable after this returns.
    			mediaPlayer.stop();
    		}
    		
    		if (mediaPlayer != null)
    		{
    			mediaPlayer.release();
    			mediaPlayer = null;
    			// targetState is left alone, so a start requested earlier still applies when
    			// surfaceCreated reopens the video.
    			currentState = 0;//STATE_IDLE;
    		}
    		
    		surfaceHolder = null;
    	}
    };
    
    public SimpleVideoView(Context context)
    {
        this(context, null);
    }
	
    public SimpleVideoView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
	
    public SimpleVideoView(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);
		
        videoWidth = 0;
        videoHeight = 0;
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Focus is requested so that onKeyDown receives the media keys handled below.
        requestFocus();
        currentState = 0;//STATE_IDLE;
        targetState = 0;//STATE_IDLE;
    }
	
    public void setVideoFile(File file)
    {
        setVideoUri(Uri.fromFile(file));
    }
	
	// ビデオファイルのパスを設定する
    public void setVideoPath(String path)
    {
    	File f = new File(path);
        setVideoFile(f);
    }
	
    public void setVideoUri(Uri uri)
    {
        videoUri = uri;
        // Only file URIs pass, because openVideo opens videoUri.getPath() with a FileInputStream.
        if (!uri.getScheme().equals("file"))
        {
        	throw new IllegalArgumentException("uri is not file.");
        }
    	
        // A new video starts from the beginning unless seekTo is called after this, which stores
        // the position while the player prepares.
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }
	
    private void openVideo()
    {
        // Whichever of setVideoUri and surfaceCreated comes second does the actual opening.
        if ((videoUri == null) || (surfaceHolder == null))
        {
            // not ready for playback just yet, will try again later
            return;
        }
		
        // An existing player is released and replaced, but targetState is kept.
        if (mediaPlayer != null)
        {
			// we shouldn't clear the target state, because somebody might
			// have called start() previously
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = 0;//mCurrentState = STATE_IDLE;
        }
		
        try
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener_default);
            // The buffer level starts again at 0 for each new player and is updated by the
            // buffering callback.
            bufferPercentage = 0;
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(internalVideoSizeListener);
			
            // Left unknown until getDuration asks the prepared player.
            duration = -1;
            FileInputStream fis = new FileInputStream(videoUri.getPath());
            try
            {
                FileDescriptor fd = fis.getFD();
                // The stream is closed in the finally block as soon as setDataSource returns or
                // throws.
                mediaPlayer.setDataSource(fd);
            }
            finally
            {
                fis.close();
            }
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // prepareAsync returns at once; internalPreparedListener continues when preparation
            // ends, and state 1 keeps isInPlaybackState false until then.
            mediaPlayer.prepareAsync();
            currentState = 1;//mCurrentState = STATE_PREPARING;
            // Attached now but left disabled, since the player is preparing; onPrepared enables
            // it.
            attachMediaController();
        }
        catch (IllegalArgumentException ex)
        {
             // A failure to open or set the source is reported like a player error with
             // MEDIA_ERROR_UNKNOWN, so the caller's error listener sees it too.
             currentState = -1;//mCurrentState = STATE_ERROR;
             targetState = -1;//mTargetState = STATE_ERROR;
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        catch (IOException ex)
        {
             currentState = -1;//mCurrentState = STATE_ERROR;
             targetState = -1;//mTargetState = STATE_ERROR;
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }
	
    public void setMediaController(MediaController controller)
    {
    	// The old controller is hidden so it does not stay on screen after being replaced.
    	if (mediaController != null)
    	{
        	mediaController.hide();
    	}
    	
        mediaController = controller;
        attachMediaController();
    }
    
    private void attachMediaController()
    {
        if ((mediaPlayer != null) && (mediaController != null))
        {
            mediaController.setMediaPlayer(this);
            // The controller anchors to the parent view when there is one, otherwise to this view.
            View anchorView = getParent() instanceof View ? (View) getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(isInPlaybackState());
        }
    }
	
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
    {
        preparedListener = listener;
    }
	
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        completionListener = listener;
    }
	
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
    {
        errorListener = listener;
    }
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if ((videoWidth > 0) && (videoHeight > 0))
        {
            // Keeps the video's aspect ratio by shrinking one side: for a 1920x1080 video in
            // 1000x1000, 1920*1000 exceeds 1000*1080, so height becomes 1000*1080/1920 = 562 after
            // integer division.
            if ((videoWidth * height) > (width * videoHeight))
            {
                height = (width * videoHeight) / videoWidth;
            }
            else if ((videoWidth * height) < (width * videoHeight))
            {
                width = (height * videoWidth) / videoHeight;
            }
        }
		
        setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH)
    {
    	super.onSizeChanged(w, h, oldW, oldH);
    	
        // Hiding and showing again lays the controller out against the new size.
        if (mediaController != null && mediaController.isShowing())
        {
        	mediaController.hide();
        	mediaController.show();
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (isInPlaybackState())
        {
            toggleMediaController();
        }
		
        // Returning false leaves the event unconsumed.
        return false;
    }
	
    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
        if (isInPlaybackState())
        {
            toggleMediaController();
        }
		
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back, volume, menu and call keys skip the controller logic below and go straight to the
        // default handling.
        boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK &&
				    					keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
										keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
										keyCode != KeyEvent.KEYCODE_MENU&&
										keyCode != KeyEvent.KEYCODE_CALL &&
										keyCode != KeyEvent.KEYCODE_ENDCALL;
		
        if (isInPlaybackState() && isKeyCodeSupported && (mediaController != null))
        {
            // Headset hook and play/pause toggle playback and consume the key, showing the
            // controller when pausing and hiding it when starting.
            if ((keyCode == KeyEvent.KEYCODE_HEADSETHOOK) ||
			    (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
            {
                if (mediaPlayer.isPlaying())
                {
                    pause();
                    mediaController.show();
                }
                else
                {
                    start();
                    mediaController.hide();
                }
				
                return true;
            }
			else if ((keyCode == KeyEvent.KEYCODE_MEDIA_STOP) && mediaPlayer.isPlaying())
            {
                pause();
                mediaController.show();
            }
            else
            {
                toggleMediaController();
            }
        }
        
		return super.onKeyDown(keyCode, event);
    }
	
	private void toggleMediaController()
	{
        if (mediaController != null)
        {
            if (mediaController.isShowing())
            {
                mediaController.hide();
            }
            else
            {
	            mediaController.show();
            }
        }
	}
	
    private boolean isInPlaybackState()
    {
        // True whenever a player exists and currentState is none of -1, 0 and 1, so prepared,
        // playing, paused and completed all count.
        return (mediaPlayer != null) &&
		    (currentState != -1) &&//mCurrentState != STATE_ERROR) &&
		    (currentState != 0) &&//mCurrentState != STATE_IDLE) &&
		    (currentState != 1);//mCurrentState != STATE_PREPARING);
    }
	
	///////////////////////////////////////////////////
	// Media Controller methods
	///////////////////////////////////////////////////
	    
    @Override
    public boolean canPause()
    {
        return true;
    }
    
    @Override
    public boolean canSeekBackward()
    {
        return true;
    }
    
    @Override
    public boolean canSeekForward()
    {
        return true;
    }
    
    @Override
    public int getAudioSessionId()
    {
        return 0;
    }
    
    @Override
    public int getBufferPercentage()
    {
        if (mediaPlayer != null)
        {
	        return bufferPercentage;
        }
		
        return 0;
    }
    
    @Override
    public int getCurrentPosition()
    {
        if (isInPlaybackState())
        {
            return mediaPlayer.getCurrentPosition();
        }
		
        return 0;
    }
    
    @Override
    public int getDuration()
    {
        if (isInPlaybackState())
        {
            if (duration > 0)
            {
                return duration;
            }
            
            // A result of zero or below is returned but not kept as cached, so the next call asks
            // the player again.
            duration = mediaPlayer.getDuration();
            return duration;
        }
		
        // Outside playback the cache is dropped, so a reopened video reports its own duration.
        duration = -1;
        return duration;
    }
	
    @Override
    public boolean isPlaying()
    {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }
	
    @Override
    public void pause()
    {
        if (isInPlaybackState())
        {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
                // currentState changes only if the player was playing, but targetState becomes 4
                // in every case, so a start still waiting for preparation will not run.
                currentState = 4;//mCurrentState = STATE_PAUSED;
            }
        }
		
        targetState = 4;//mTargetState = STATE_PAUSED;
    }
	
    @Override
    public void seekTo(int millisecond)
    {
        if (isInPlaybackState())
    	{
    		mediaPlayer.seekTo(millisecond);
    		seekWhenPrepared = 0;
    	}
    	else
    	{
    		// Stored for onPrepared or surfaceChanged; a later call before preparation overwrites
    		// it.
    		seekWhenPrepared = millisecond;
    	}
    }
    
    @Override
    public void start()
    {
        if (isInPlaybackState())
        {
            mediaPlayer.start();
            currentState = 3;//mCurrentState = STATE_PLAYING;
        }
		
        // Set even when the player is not ready, so onPrepared or surfaceChanged starts playback
        // later.
        targetState = 3;//mTargetState = STATE_PLAYING;
    }
}
