/*
 * Manages a read-aloud panel in two states: an expanded panel with play/pause, stop and a
 * playback-rate slider, or a collapsed tab. Clicking the toggle or the tab swaps the two with
 * slide animations. Button and slider actions go straight to the ReadAloudControl given to
 * setAudioBook, and play starts from the text range the TextSource reports. Icons, enabled states
 * and the blink change only when updateControls is called. hideRunnable can be posted to collapse
 * the panel later; showMenu, hideMenu or pressing a control cancels a pending one.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.interfaces.TextSource;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.content.ViewerUtils;
import jp.co.dalvozo.mcbook.readaloud.ReadAloudControl;

public class AudioBookMenuView extends FrameLayout implements View.OnClickListener {
	private TextSource sheetController;
	private ReadAloudControl audioBook;
	
	private Animation blinkAnimation;
	
	public AudioBookMenuView(Context context) {
		super(context);
		
		this.audioBook = null;
		this.blinkAnimation = null;
		
		inflate(getContext(), R.layout.mor_audiobook_menu, this);
		
		findViewById(R.id.mor_layout_audiobook_menu_expand_toggle).setOnClickListener(this);
		findViewById(R.id.mor_layout_audiobook_menu_collapse).setOnClickListener(this);
		findViewById(R.id.mor_btn_audiobook_menu_pause).setOnClickListener(this);
		findViewById(R.id.mor_btn_audiobook_menu_stop).setOnClickListener(this);
		((SeekBar)findViewById(R.id.mor_seekbar_audiobook_menu_rate)).setOnSeekBarChangeListener(this.rateChangeListener);
		
		findViewById(R.id.mor_layout_audiobook_menu_expand).setOnTouchListener(this.consumeTouchListener);
		findViewById(R.id.mor_btn_audiobook_menu_pause).setOnTouchListener(this.autoHideTouchListener);
		findViewById(R.id.mor_btn_audiobook_menu_stop).setOnTouchListener(this.autoHideTouchListener);
		findViewById(R.id.mor_seekbar_audiobook_menu_rate).setOnTouchListener(this.autoHideTouchListener);
	}
	
	public final void showMenu() {
		// A pending auto-hide is removed first so it cannot collapse the menu just opened; the
		// instanceof test also acts as the null check for a missing view.
		removeCallbacks(hideRunnable);
		View v = findViewById(R.id.mor_layout_audiobook_menu_expand);
		if (v instanceof View) {
			// The animation runs only on a real state change, so repeated calls do not replay the
			// slide.
			if (v.getVisibility() != View.VISIBLE) {
				v.setVisibility(View.VISIBLE);
				
				v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mor_audio_menu_slide_in_bottom));
			}
		}
		
		v = findViewById(R.id.mor_layout_audiobook_menu_collapse);
		if (v instanceof View) {
			if (v.getVisibility() == View.VISIBLE) {
				v.setVisibility(View.INVISIBLE);
				
				v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mor_audio_menu_slide_out_top));
			}
		}
		
		// Raised above sibling views so nothing covers the expanded panel.
		bringToFront();
	}
	
	/**
	 * Mirror of showMenu: hides the panel, brings back the collapsed tab and cancels any pending
	 * auto-hide.
	 */
	public final void hideMenu() {
		removeCallbacks(hideRunnable);
		View v = findViewById(R.id.mor_layout_audiobook_menu_expand);
		if (v instanceof View) {
			if (v.getVisibility() == View.VISIBLE) {
				v.setVisibility(View.INVISIBLE);
				
				v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mor_audio_menu_slide_out_bottom));
			}
		}
		
		v = findViewById(R.id.mor_layout_audiobook_menu_collapse);
		if (v instanceof View) {
			if (v.getVisibility() != View.VISIBLE) {
				v.setVisibility(View.VISIBLE);
				
				v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mor_audio_menu_slide_in_top));
			}
		}
	}
	
	/**
	 * Does nothing until a book is set.
	 */
	public final void updateControls() {
		if (this.audioBook != null)
		{
			View v = findViewById(R.id.mor_text_audiobook_menu_label);
			if (v instanceof TextView) {
				((TextView)v).setText(this.audioBook.isPaused() ?
					R.string.mor_menu_audiobook_label_paused : R.string.mor_menu_audiobook_label);
			}
			
			ImageButton pauseButton = (ImageButton)findViewById(R.id.mor_btn_audiobook_menu_pause);
			if (pauseButton != null) {
				// When not stopped, the button is enabled. If not playing, it shows play at full
				// alpha and blinks only when paused. If playing and seekable, it shows pause. If
				// playing but not seekable, it shows play dimmed to 128 yet stays enabled.
				boolean enableBlink = false;
				// While stopped, pause and stop are disabled and dimmed to alpha 128.
				if (this.audioBook.isStopped()) {
					pauseButton.setEnabled(false);
					pauseButton.setImageResource(ViewerUtils.getThemeResourceId(this.getContext(), R.attr.mcbookPlayIcon));
					CompatUtils.setImageAlphaCompat(pauseButton, 128);
				}
				else {
					pauseButton.setEnabled(true);
					if (!this.audioBook.isPlaying()) {
						pauseButton.setImageResource(ViewerUtils.getThemeResourceId(this.getContext(), R.attr.mcbookPlayIcon));
						CompatUtils.setImageAlphaCompat(pauseButton, 255);
						enableBlink = this.audioBook.isPaused() ? true : false;
					}
					else if (this.audioBook.canSeek()) {
						pauseButton.setImageResource(ViewerUtils.getThemeResourceId(this.getContext(), R.attr.mcbookPauseIcon));
						CompatUtils.setImageAlphaCompat(pauseButton, 255);
					}
					else {
						pauseButton.setImageResource(ViewerUtils.getThemeResourceId(this.getContext(), R.attr.mcbookPlayIcon));
						CompatUtils.setImageAlphaCompat(pauseButton, 128);
					}
				}
				
				if (enableBlink) {
					// The blink is built and started once and then left running, so repeated calls
					// while paused do not restart it. Leaving the paused state clears it and drops
					// the object, so the next pause starts a fresh one.
					if (this.blinkAnimation == null) {
						this.blinkAnimation = new AlphaAnimation(1.0f, 0.25f);
						this.blinkAnimation.setInterpolator(new AccelerateInterpolator());
						this.blinkAnimation.setDuration(1000);
						this.blinkAnimation.setRepeatCount(Animation.INFINITE);
						this.blinkAnimation.setRepeatMode(Animation.REVERSE);
						
						pauseButton.startAnimation(this.blinkAnimation);
					}
				}
				else if (this.blinkAnimation != null) {
					this.blinkAnimation = null;
					
					pauseButton.clearAnimation();
				}
			}
			
			ImageButton stopButton = (ImageButton)this.findViewById(R.id.mor_btn_audiobook_menu_stop);
			if (stopButton != null) {
				if (this.audioBook.isStopped()) {
					stopButton.setEnabled(false);
					CompatUtils.setImageAlphaCompat(stopButton, 128);
				}
				else {
					stopButton.setEnabled(true);
					CompatUtils.setImageAlphaCompat(stopButton, 255);
				}
			}
			
			// When minimum and maximum are equal there is nothing to choose, so the rate row and
			// its label are hidden.
			if (this.audioBook.getMinPlaybackRate() == this.audioBook.getMaxPlaybackRate()) {
				findViewById(R.id.mor_layout_audiobook_menu_rate).setVisibility(View.GONE);
				findViewById(R.id.mor_text_audiobook_menu_rate).setVisibility(View.GONE);
			}
		}
	}
	
	public void setAudioBook(ReadAloudControl audioBook) {
		this.audioBook = audioBook;
		if (this.audioBook != null) {
			// Pushes the book's current rate through setPlaybackRate, which clamps it and fills
			// the labels and slider.
			setPlaybackRate((float)this.audioBook.getPlaybackRate());
		}
	}
	
	public void setSheetController(TextSource sheetController) {
		this.sheetController = sheetController;
	}
	
	public void setPlaybackRate(float rate) {
		if (this.audioBook != null) {
			float minRate = (float)this.audioBook.getMinPlaybackRate();
			float maxRate = (float)this.audioBook.getMaxPlaybackRate();
			
			// Clamped into the book's range before it is applied and shown.
			if (rate < minRate) rate = minRate;
			if (rate > maxRate) rate = maxRate;
			
			this.audioBook.setPlaybackRate(rate);
			
			View v = findViewById(R.id.mor_text_audiobook_menu_rate_min);
			if (v instanceof TextView) {
				((TextView)v).setText(this.getResources().getString(R.string.mor_menu_audio_speed_value_format, minRate));
			}
			
			v = findViewById(R.id.mor_text_audiobook_menu_rate_max);
			if (v instanceof TextView) {
				((TextView)v).setText(this.getResources().getString(R.string.mor_menu_audio_speed_value_format, maxRate));
			}
			
			v = findViewById(R.id.mor_text_audiobook_menu_rate);
			if (v instanceof TextView) {
				((TextView)v).setText(this.getResources().getString(R.string.mor_menu_audio_speed_value_format, rate));
			}
			
			v = findViewById(R.id.mor_seekbar_audiobook_menu_rate);
			if (v instanceof SeekBar) {
				SeekBar seekBar = (SeekBar)v;
				// The slider counts tenths above the minimum. With min 0.5, max 2.0 and rate 1.25
				// the steps are 5, 20 and 13 (12.5 rounds up), giving max 15 and progress 8. The
				// listener maps 8 back to 0.5 + 0.8 = 1.3.
				int maxStep = Math.round(maxRate * (float)10);
				int minStep = Math.round(minRate * (float)10);
				//現在値も小数点第一位で丸める
				int roundStep = Math.round(rate * (float)10);
				//現在値の設定
				seekBar.setMax(maxStep - minStep);
				// Progress set from code arrives with fromUser false, so the change listener does
				// not call back into this method.
				seekBar.setProgress(roundStep - minStep);
				
			}
		}
	}
	
	@Override
	public boolean isShown() {
		// True when either the expanded panel or the collapsed tab is visible, judged only by
		// those two children.
		return findViewById(R.id.mor_layout_audiobook_menu_expand).getVisibility() == View.VISIBLE ||
				findViewById(R.id.mor_layout_audiobook_menu_collapse).getVisibility() == View.VISIBLE;
	}
	
	public boolean isExpanded() {
		View v = findViewById(R.id.mor_layout_audiobook_menu_expand);
		// True only while the expanded panel is visible; a missing panel counts as collapsed.
		return (v != null) && (v.getVisibility() == View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.mor_layout_audiobook_menu_expand_toggle) {
			this.hideMenu();
		}
		else if (id == R.id.mor_layout_audiobook_menu_collapse) {
			this.showMenu();
		}
		else if (id == R.id.mor_btn_audiobook_menu_pause) {
			// Play/pause needs both the book and the text source; when not playing, it plays from
			// the head and tail text positions the source reports.
			if ((this.audioBook != null) && (this.sheetController != null)) {
				if (!this.audioBook.isPlaying()) {
					this.audioBook.playFrom(
							this.sheetController.getTextPositionHead(),
							this.sheetController.getTextPositionTail(), false);
				}
				else {
					this.audioBook.pause();
				}
			}
		}
		else if (id == R.id.mor_btn_audiobook_menu_stop) {
			if (this.audioBook != null) this.audioBook.stop();
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hideMenu();
		}
	};
	
	/**
	 * Consumes every touch on the expanded panel, so none are left unhandled to pass to what lies
	 * behind it.
	 */
	private final OnTouchListener consumeTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	
	private final OnTouchListener autoHideTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				removeCallbacks(hideRunnable);
				break;
			}
			// Returns false for buttons and the slider so their own touch handling still runs; a
			// press only cancels a pending auto-hide.
			return !(v instanceof Button) && !(v instanceof ImageButton) && !(v instanceof SeekBar);
		}
	};
	
	private final SeekBar.OnSeekBarChangeListener rateChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && (audioBook != null)) {
				// Only user drags are applied: progress becomes the minimum plus progress tenths,
				// which setPlaybackRate clamps and shows.
				setPlaybackRate((float)audioBook.getMinPlaybackRate() + (float)progress / 10);
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};
	
}
