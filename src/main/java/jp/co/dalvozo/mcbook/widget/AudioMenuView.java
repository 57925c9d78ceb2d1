/*
 * Floating audio control panel that switches between a collapsed tab and an expanded panel. The
 * panel holds play/pause, stop, a three-second rewind, a position bar and a speed bar, all driving
 * the MediaController2 in audioMedia. A self-reposting progressUpdater keeps the position bar and
 * time text current, and updatePlayState refreshes the label and play/pause icon and restarts that
 * loop. The seeking flag ties a drag on the position bar to a pause at drag start and a resume at
 * drag end. applyLayout moves three children between a wide and a narrow RelativeLayout
 * arrangement, at construction and on each configuration change.
 */
package jp.co.dalvozo.mcbook.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.interfaces.MediaController2;
import jp.co.dalvozo.mcbook.content.ViewerUtils;

public class AudioMenuView extends FrameLayout implements View.OnClickListener {
	/**
	 * Cached reflective handle to Configuration.isLayoutSizeAtLeast, looked up on first need and
	 * shared by all instances.
	 */
	private static Method layoutSizeMethod = null;

	/**
	 * Null until setAudioMedia; the listeners and refresh methods check it before touching the
	 * player.
	 */
	public MediaController2 audioMedia = null;
	/**
	 * Records which arrangement applyLayout last applied. Because it starts at true, a wide
	 * configuration at construction leaves the inflated layout as it is, and only a narrow one
	 * rearranges it.
	 */
	private boolean wideLayout = true;
	/**
	 * True only between a drag start on the position bar while media was playing and the end of
	 * that drag.
	 */
	private boolean seeking = false;

	public AudioMenuView(Context context) {
		super(context);

		// Inflates the panel into this view; applyLayout must come after it because it looks the
		// children up by id.
		inflate(getContext(), R.layout.mor_audio_menu, this);
		applyLayout(getResources().getConfiguration());

		findViewById(R.id.mor_layout_audio_menu_expand_toggle).setOnClickListener(this);
		findViewById(R.id.mor_layout_audio_menu_collapse).setOnClickListener(this);
		findViewById(R.id.mor_btn_audio_menu_pause).setOnClickListener(this);
		findViewById(R.id.mor_btn_audio_menu_stop).setOnClickListener(this);
		findViewById(R.id.mor_btn_audio_menu_three_rewind).setOnClickListener(this);
		((SeekBar)findViewById(R.id.mor_seekbar_audio_menu_position)).setOnSeekBarChangeListener(positionSeekListener);
		((SeekBar)findViewById(R.id.mor_seekbar_audio_menu_rate)).setOnSeekBarChangeListener(rateSeekListener);
		// Consumes every touch on the expanded panel, so taps on its empty parts stop here instead
		// of reaching views beneath it.
		findViewById(R.id.mor_layout_audio_menu_expand).setOnTouchListener(blockTouchListener);
		// Buttons and bars also cancel a pending auto-collapse when pressed, so the panel does not
		// shrink under the user's finger.
		findViewById(R.id.mor_btn_audio_menu_pause).setOnTouchListener(buttonTouchListener);
		findViewById(R.id.mor_btn_audio_menu_stop).setOnTouchListener(buttonTouchListener);
		findViewById(R.id.mor_btn_audio_menu_three_rewind).setOnTouchListener(buttonTouchListener);
		findViewById(R.id.mor_seekbar_audio_menu_position).setOnTouchListener(buttonTouchListener);
		findViewById(R.id.mor_seekbar_audio_menu_rate).setOnTouchListener(buttonTouchListener);
	}

	private void applyLayout(Configuration c) {
		// Wide means an xlarge screen or any orientation other than portrait; for example, a phone
		// in landscape is wide and a phone in portrait is narrow.
		final boolean wide = isLargeScreen(c) || c.orientation != Configuration.ORIENTATION_PORTRAIT;
		// Skipping an unchanged arrangement avoids resetting layout params on every configuration
		// change.
		if ( wide == wideLayout ) return;

		View v;
		RelativeLayout.LayoutParams params;
		// Wide: pause sits on the left below the toggle, the position block fills the same row
		// between pause and the center spacer, and stop sits right of the center spacer.
		if ( wide ) {
			v = findViewById(R.id.mor_btn_audio_menu_pause);
			if ( v != null ) {
				params =  new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT
				);

				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.BELOW, R.id.mor_layout_audio_menu_expand_toggle);
				v.setLayoutParams(params);
			}

			v = findViewById(R.id.mor_layout_audio_menu_position);
			if ( v != null ) {
				params =  new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT
				);

				params.addRule(RelativeLayout.RIGHT_OF, R.id.mor_btn_audio_menu_pause);
				params.addRule(RelativeLayout.LEFT_OF, R.id.mor_view_audio_menu_center);
				params.addRule(RelativeLayout.ALIGN_TOP, R.id.mor_btn_audio_menu_pause);
				v.setLayoutParams(params);
			}

			v = findViewById(R.id.mor_btn_audio_menu_stop);
			if ( v != null ) {
				params =  new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT
				);

				params.addRule(RelativeLayout.ALIGN_TOP, R.id.mor_btn_audio_menu_pause);
				params.addRule(RelativeLayout.RIGHT_OF, R.id.mor_view_audio_menu_center);
				v.setLayoutParams(params);
			}

		} else {
			// Narrow: the position block spans the full width under the toggle, and pause and stop
			// sit side by side beneath it.
			v = findViewById(R.id.mor_btn_audio_menu_pause);
			if ( v != null ) {
				params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT
				);

				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.BELOW, R.id.mor_layout_audio_menu_position);
				v.setLayoutParams(params);
			}

			v = findViewById(R.id.mor_layout_audio_menu_position);
			if ( v != null ) {
				params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT
				);

				params.addRule(RelativeLayout.BELOW, R.id.mor_layout_audio_menu_expand_toggle);
				v.setLayoutParams(params);
			}

			v = findViewById(R.id.mor_btn_audio_menu_stop);
			if ( v != null ) {
				params =  new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT
				);

				params.addRule(RelativeLayout.ALIGN_TOP, R.id.mor_btn_audio_menu_pause);
				params.addRule(RelativeLayout.RIGHT_OF, R.id.mor_btn_audio_menu_pause);
				v.setLayoutParams(params);
			}
		}

		// Recorded only after the params are set, so the early return above compares against the
		// arrangement actually in place.
		wideLayout = wide;
	}

	@SuppressLint("InlinedApi")
	private static boolean isLargeScreen(Configuration c) {
		Boolean isLargeScreen = null;

		// Older platforms read the size bits directly, and this test matches only an xlarge layout
		// size.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
			isLargeScreen = (c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

		} else {
			try {
				// Reflection lets this run where isLayoutSizeAtLeast is absent; the method is
				// looked up once and then reused.
				if ( layoutSizeMethod == null ) {
					layoutSizeMethod = Configuration.class.getMethod("isLayoutSizeAtLeast", int.class);
				}

				if ( layoutSizeMethod != null ) {
					isLargeScreen = (Boolean)layoutSizeMethod.invoke(c, Configuration.SCREENLAYOUT_SIZE_XLARGE);
				}

			} catch (Exception e) {}
		}

		// Any reflection failure leaves this null, which falls through to false, so the screen is
		// treated as not large.
		if ( isLargeScreen != null ) {
			return isLargeScreen;
		}

		return false;
	}

	/**
	 * Collapses the panel when run; expand, collapse and a press on a control remove any pending
	 * posting of it from this view's queue.
	 */
	public final Runnable autoCollapseTask = new Runnable() {
		@Override
		public final void run() {
			collapse();
		}
	};

	private final OnTouchListener blockTouchListener = new OnTouchListener() {
		@Override
		public final boolean onTouch(View view, MotionEvent event) {
			return true;
		}
	};

	private final OnTouchListener buttonTouchListener = new OnTouchListener() {
		@Override
		public final boolean onTouch(View view, MotionEvent event) {
			// ボタン操作中は自動的に縮小しない
			if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
				removeCallbacks(autoCollapseTask);
			}

			// Returns false for buttons and seek bars so their own click and drag handling still
			// runs; any other view consumes the event here.
			return !( view instanceof Button || view instanceof ImageButton || view instanceof SeekBar );
		}
	};

	private final SeekBar.OnSeekBarChangeListener positionSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Also called when updateSeekBar sets progress; fromUser is false then, so only the
			// time text is refreshed. Progress is in milliseconds because the bar's max is the
			// duration.
			if ( fromUser && audioMedia != null ) {
				audioMedia.seekTo(progress);
			}

			View v = findViewById(R.id.mor_text_audio_menu_position);
			if ( v instanceof TextView && audioMedia != null ) {
				TextView textView = (TextView)v;
				int position = audioMedia.getCurrentPosition();
				int duration = audioMedia.getDuration();

				// インジケータが英数字の上に乗って見難くなるので、文字の位置は右か左の前後側へ表示
				if ( position <= duration / 2 ) {
					// 前半は文字を右側へ寄せる
					textView.setGravity(Gravity.RIGHT);

				} else {
					// 後半は文字を左側へ寄せる
					textView.setGravity(Gravity.LEFT);
				}

				// Splits millisecond values into minutes and seconds, e.g. 125500 ms gives 2 and
				// 5. The four values go to the format string in current-then-total order.
				int currentMinute = position / 1000 / 60;
				int currentSecond = position / 1000 % 60;
				int totalMinute = duration / 1000 / 60;
				int totalSecond = duration / 1000 % 60;

				textView.setText( getResources().getString( R.string.mor_audio_position_format,
						currentMinute, currentSecond, totalMinute, totalSecond
				));
			}
		}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {
			// シーク中は一時停止し、シーク終了時に再開する
			if ( audioMedia != null && audioMedia.isPlaying() ) {
				// Set only if the media was playing, so the drag-end call runs only after this
				// pause.
				seeking = true;
				audioMedia.pause();
			}
		}

		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {
			// Without this check, a drag begun while paused would resume playback when the drag
			// ends.
			if ( seeking ) {
				if ( audioMedia != null ) {
					// Same call the pause button makes when the media is not playing.
					audioMedia.resume();
				}

				seeking = false;
			}
		}
	};

	private final SeekBar.OnSeekBarChangeListener rateSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if ( fromUser && audioMedia != null ) {
				// Progress counts tenths above the minimum rate, e.g. a minimum of 0.5 with
				// progress 7 gives 1.2. setPlaybackRate then clamps the value and refreshes the
				// labels.
				setPlaybackRate(audioMedia.getMinPlaybackRate() + progress / 10.0f);
			}
		}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

	private final Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// With no media the runnable neither updates nor reposts, so the loop ends until
			// updatePlayState restarts it.
			if ( audioMedia != null ) {
				updateSeekBar();

				View v = findViewById(R.id.mor_text_audio_menu_position);
				if ( v instanceof TextView ){
					TextView textView = (TextView)v;
					int position = audioMedia.getCurrentPosition();
					int duration = audioMedia.getDuration();

					// インジケータが英数字の上に乗って見難くなるので、文字の位置は右か左の前後側へ表示
					if ( position <= duration / 2 ) {
						// 前半は文字を右側へ寄せる
						textView.setGravity(Gravity.RIGHT);

					} else {
						// 後半は文字を左側へ寄せる
						textView.setGravity(Gravity.LEFT);
					}

					int currentMinute = position / 1000 / 60;
					int currentSecond = position / 1000 % 60;
					int totalMinute = duration / 1000 / 60;
					int totalSecond = duration / 1000 % 60;

					textView.setText( getResources().getString(R.string.mor_audio_position_format,
							currentMinute, currentSecond, totalMinute, totalSecond
					));
				}

				// Reposting picks the next interval from the current play and visibility state, so
				// the loop slows or stops by itself.
				scheduleProgressUpdate();
			}
		}
	};

	/**
	 * Every 50 ms while playing and every 200 ms while not playing but shown. Otherwise nothing
	 * is posted and the refresh loop ends. Removing first keeps at most one pending update.
	 */
	private void scheduleProgressUpdate() {
		if (audioMedia != null && audioMedia.isPlaying()) {
			// 準備完了している場合は短い間隔で更新
			removeCallbacks(progressUpdater);
			postDelayed(progressUpdater, 50);

		} else if (isShown()) {
			// 非表示の場合は更新不要
			removeCallbacks(progressUpdater);
			postDelayed(progressUpdater, 200);
		}
	}

	private void updateSeekBar() {
		View v = findViewById(R.id.mor_seekbar_audio_menu_position);
		if ( v instanceof SeekBar ) {
			SeekBar seekBar = (SeekBar)v;
			// The position bar works in milliseconds, with max as the duration and progress as the
			// current position. A negative value from the player resets the bar to 0 of 1.
			int position = audioMedia.getCurrentPosition();
			int duration = audioMedia.getDuration();

			if ( position >= 0 && duration >= 0 ) {
				seekBar.setMax(duration);
				seekBar.setProgress(position);

			} else {
				seekBar.setMax(1);
				seekBar.setProgress(0);
			}
		}
	}

	public final void expand() {
		// Cancels a pending auto-collapse so an earlier posting does not undo this expand.
		removeCallbacks(autoCollapseTask);
		View v = findViewById(R.id.mor_layout_audio_menu_expand);
		// The visibility checks make repeated calls no-ops, so each slide animation plays only on
		// an actual change.
		if ( v instanceof View && v.getVisibility() != View.VISIBLE ) {
			v.setVisibility(View.VISIBLE);
			v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mor_audio_menu_slide_in_bottom));
		}

		v = findViewById(R.id.mor_layout_audio_menu_collapse);
		if ( v instanceof View && v.getVisibility() == View.VISIBLE ) {
			// INVISIBLE rather than GONE keeps the tab's space in the layout.
			v.setVisibility(View.INVISIBLE);
			v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mor_audio_menu_slide_out_top));
		}

		// Raises this view above its siblings in the parent so the expanded panel draws over them.
		bringToFront();
	}

	public final void collapse() {
		removeCallbacks(autoCollapseTask);
		View v = findViewById(R.id.mor_layout_audio_menu_expand);
		if ( v instanceof View && v.getVisibility() == View.VISIBLE ) {
			v.setVisibility(View.INVISIBLE);
			v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mor_audio_menu_slide_out_bottom));
		}

		v = findViewById(R.id.mor_layout_audio_menu_collapse);
		if ( v instanceof View && v.getVisibility() != View.VISIBLE ) {
			v.setVisibility(View.VISIBLE);
			v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mor_audio_menu_slide_in_top));
		}
	}

	/**
	 * Read from the panel's visibility, so this is false while collapsed or when the panel is
	 * absent.
	 */
	public final boolean isExpanded() {
		View v = findViewById(R.id.mor_layout_audio_menu_expand);
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	public final void updatePlayState() {
		if ( audioMedia != null ) {
			boolean isPlaying = audioMedia.isPlaying();

			View v = findViewById(R.id.mor_text_audio_menu_label);
			if ( v instanceof TextView ) {
				TextView textView = (TextView)v;
				// The paused label needs an active player that is not playing and no drag in progress; a
				// drag-induced pause keeps the normal label.
				textView.setText(
					audioMedia.isActive() && !audioMedia.isPlaying() && !seeking
					? R.string.mor_menu_audio_label_paused
					: R.string.mor_menu_audio_label
				);
			}

			v = findViewById(R.id.mor_btn_audio_menu_pause);
			if ( v instanceof ImageButton ) {
				ImageButton imageButton = (ImageButton)v;
				// A drag-induced pause still shows the pause icon, because playback resumes when
				// that drag ends.
				imageButton.setImageResource(ViewerUtils.getThemeResourceId(
						getContext(),
						isPlaying || seeking
						? R.attr.mcbookPauseIcon
						: R.attr.mcbookPlayIcon
				));
			}

			// Also restarts the progress loop, which may have stopped while hidden or not
			// playing.
			scheduleProgressUpdate();
		}
	}

	@Override
	public boolean isShown() {
		// Replaces the default check: the view counts as shown when either the panel or the tab is
		// visible, which lets scheduleProgressUpdate keep refreshing while paused.
		return   findViewById(R.id.mor_layout_audio_menu_expand).getVisibility() == View.VISIBLE ||
				 findViewById(R.id.mor_layout_audio_menu_collapse).getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		// The toggle inside the expanded panel collapses it, and the collapsed tab expands it.
		if ( id == R.id.mor_layout_audio_menu_expand_toggle ) {
			collapse();

		} else if ( id == R.id.mor_layout_audio_menu_collapse ) {
			expand();

		} else if ( id == R.id.mor_btn_audio_menu_pause ) {
			// One button for both directions: pause when playing, otherwise resume().
			if ( audioMedia != null ) {
				if ( audioMedia.isPlaying() ) {
					audioMedia.pause();

				} else {
					audioMedia.resume();
				}
			}

		} else if ( id == R.id.mor_btn_audio_menu_stop ) {
			if ( audioMedia != null ) {
				audioMedia.stop();
			}

		} else if ( id == R.id.mor_btn_audio_menu_three_rewind ) {
			if ( audioMedia != null ) {
				// Steps back 3000 ms and clamps at 0, e.g. 2000 ms gives -1000, which is sent as
				// 0.
				int position = audioMedia.getCurrentPosition() - 3000;
				if ( position <= 0 ) position = 0;
				audioMedia.seekTo(position);
				// Refreshes the bar at once instead of waiting for the next progressUpdater run.
				updateSeekBar();
			}
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration editor) {
		// Rearranges the children for the new orientation or screen size before calling the
		// superclass.
		applyLayout(editor);
		super.onConfigurationChanged(editor);
	}

	public void setAudioMedia(MediaController2 media) {
		audioMedia = media;
		if ( audioMedia != null ) {
			// Feeds the player's current rate through setPlaybackRate, so it is clamped and the
			// rate labels and bar are filled in.
			setPlaybackRate(audioMedia.getPlaybackRate());
		}
	}

	public void setPlaybackRate(float rate) {
		if ( audioMedia != null ) {
			float minRate = audioMedia.getMinPlaybackRate();
			float maxRate = audioMedia.getMaxPlaybackRate();
			// Clamps to the player's range before applying, e.g. 3.0 with a maximum of 2.0 becomes
			// 2.0.
			if ( rate < minRate ) rate = minRate;
			if ( rate > maxRate ) rate = maxRate;
			audioMedia.setPlaybackRate(rate);

			View v = findViewById(R.id.mor_text_audio_menu_rate_min);
			if ( v instanceof TextView ) {
				((TextView)v).setText( getResources().getString(
						R.string.mor_menu_audio_speed_value_format, minRate
				));
			}

			v = findViewById(R.id.mor_text_audio_menu_rate_max);
			if ( v instanceof TextView ) {
				((TextView)v).setText( getResources().getString(
						R.string.mor_menu_audio_speed_value_format, maxRate
				));
			}

			v = findViewById(R.id.mor_text_audio_menu_rate);
			if ( v instanceof TextView ) {
				((TextView)v).setText( getResources().getString(
						R.string.mor_menu_audio_speed_value_format, rate
				));
			}

			SeekBar seekBar;
			v = findViewById(R.id.mor_seekbar_audio_menu_rate);
			if ( v instanceof SeekBar ) {
				seekBar = (SeekBar)v;
				// The bar works in tenths offset by the minimum: with a range of 0.5 to 2.0 and a
				// rate of 1.0, max is 20-5=15 and progress is 10-5=5. Setting progress here has
				// fromUser false, so rateSeekListener does not call back into this method.
				int max = Math.round(maxRate * 10);
				int min = Math.round(minRate * 10);
				int progress = Math.round(rate * 10);
				seekBar.setMax(max - min);
				seekBar.setProgress(progress - min);
			}
		}
	}
}
