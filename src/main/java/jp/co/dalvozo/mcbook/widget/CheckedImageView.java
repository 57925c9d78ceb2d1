/*
 * Image view that flips a checked flag on each click and exposes it as the state_checked drawable
 * state, so state-list drawables can show it. setChecked and toggle change the same flag directly.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckedImageView extends ImageView
	implements View.OnClickListener, Checkable
{
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
	private boolean checked = false;
	OnCheckedChangeListener listener = null;

	public CheckedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void onClick(View v) {
		// Flips the flag and rebuilds the drawable state so the image redraws for the new state.
		checked = !checked;
		refreshDrawableState();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Reserves one extra slot for state_checked, which is filled only while checked.
		final int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public void setChecked(boolean value) {
		checked = value;
		refreshDrawableState();
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		setClickable(true);
		this.listener = listener;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	public interface OnCheckedChangeListener {}
}
