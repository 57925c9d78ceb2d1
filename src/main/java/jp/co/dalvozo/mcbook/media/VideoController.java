/*
 * Builds an overlay bar of video controls from a layout resource that the owner drives. The owner
 * fades the bar in and out, swaps the play icon, sets the seek bar range, and receives clicks and
 * seek changes through its own listeners. After each layout change the bar uses a long row of
 * controls, or a short one when the view is narrower than 200 dp. Times are shown as minutes and
 * seconds by formatTime.
 */
package jp.co.dalvozo.mcbook.media;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.AppConstants;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.content.ViewerUtils;

/**
 * 動画再生時のレイアウトクラス
 *
 */
public class VideoController extends LinearLayout {
	/**
	 * Screen density factor that turns the 200 dp threshold into pixels; at density 2.0 the short
	 * layout is used below 400 px.
	 */
	private final float density;

	final ImageButton fullscreenButton;
	private final ImageButton playButton;
	final SeekBar seekBar;
	final TextView currentPositionText;
	final TextView totalPositionText;
	final TextView compositePositionText;

	private final LinearLayout longLayout;
	private final LinearLayout shortLayout;
	private final LinearLayout controlsLayout;

	private final Runnable layoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (controlsLayout != null) {
				// Runs posted after layout, when getWidth() already returns the new width.
				if (getWidth() < (density * 200)) {
					longLayout.setVisibility(View.INVISIBLE);
					shortLayout.setVisibility(View.VISIBLE);
				} else {
					longLayout.setVisibility(View.VISIBLE);
					shortLayout.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	boolean controlsShown = false;

	public VideoController(Context context) {
		super(context);

		density = context.getResources().getDisplayMetrics().density;

		controlsLayout = (LinearLayout)inflate(context, R.layout.mor_video_controller, null);
		// Consumes every touch on the bar so it is not passed on to enclosing views.
		controlsLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		controlsLayout.setVisibility(View.INVISIBLE);

		longLayout = (LinearLayout)controlsLayout.findViewById(R.id.mor_video_controller_switch_layout_long);
		shortLayout = (LinearLayout)controlsLayout.findViewById(R.id.mor_video_controller_switch_layout_short);
		playButton = (ImageButton)controlsLayout.findViewById(R.id.mor_video_controller_play);
		fullscreenButton = (ImageButton)controlsLayout.findViewById(R.id.mor_video_controller_fullscreen);
		currentPositionText = (TextView)controlsLayout.findViewById(R.id.mor_video_controller_current_position);
		currentPositionText.setText(formatTime(0));
		seekBar = (SeekBar)controlsLayout.findViewById(R.id.mor_video_controller_seekbar);
		totalPositionText = (TextView)controlsLayout.findViewById(R.id.mor_video_controller_total_position);
		totalPositionText.setText(formatTime(0));
		compositePositionText = (TextView)controlsLayout.findViewById(R.id.mor_video_controller_composite_position);
		compositePositionText.setText(String.format(AppConstants.LOCALE, "%s/%s", formatTime(0), formatTime(0)));

		RelativeLayout.LayoutParams	layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(controlsLayout, layoutParams);
	}

	/**
	 * Negative input prints 00:00, and minutes are not wrapped into hours: 125500 ms gives 125 s,
	 * so "02:05", while 3725000 ms gives "62:05".
	 */
	static String formatTime(int millisecond) {
		int min = 0;
		int sec = 0;

		if (millisecond >= 0) {
			sec = (millisecond / 1000) % 60;
			min = (millisecond / 1000) / 60;
		}

		return String.format(AppConstants.LOCALE, "%02d:%02d", min, sec);
	}

	public final void setControlsShown(boolean shown) {
		controlsShown = shown;
		if (shown) {
			// Only a real change of visibility starts the 200 ms fade, so repeated calls with the
			// same value only update controlsShown.
			if (controlsLayout.getVisibility() != View.VISIBLE) {
				controlsLayout.setVisibility(View.VISIBLE);
				controlsLayout.clearAnimation();
				AlphaAnimation animation = new AlphaAnimation(0, 1);
				animation.setDuration(200);
				controlsLayout.startAnimation(animation);
			}
		} else {
			if (controlsLayout.getVisibility() != View.INVISIBLE) {
				controlsLayout.setVisibility(View.INVISIBLE);
				controlsLayout.clearAnimation();
				AlphaAnimation animation = new AlphaAnimation(1, 0);
				animation.setDuration(200);
				controlsLayout.startAnimation(animation);
			}
		}
	}

	public final void updatePlayButton(boolean playing) {
		// The pause icon is shown while playing and the play icon otherwise, both looked up from
		// the current theme.
		if (playing) {
			playButton.setImageResource(ViewerUtils.getThemeResourceId(getContext(), R.attr.mcbookPauseIcon));
		} else {
			playButton.setImageResource(ViewerUtils.getThemeResourceId(getContext(), R.attr.mcbookPlayIcon));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			post(layoutRunnable);
		}
	}

	public void setDuration(int duration) {
		// The seek bar then runs from 0 to this value, in whatever unit the caller uses.
		seekBar.setMax(duration);
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		// Both buttons share the given listener; the bar itself gets no click listener from this
		// call.
		playButton.setOnClickListener(listener);
		fullscreenButton.setOnClickListener(listener);
	}

	public void setOnSeekBarChnageListener(SeekBar.OnSeekBarChangeListener listener) {
		seekBar.setOnSeekBarChangeListener(listener);
	}
}
