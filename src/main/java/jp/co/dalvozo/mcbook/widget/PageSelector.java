/*
 * A seek bar for picking a page that can run in either reading direction. On API 14 and later,
 * setDirection(1) mirrors the whole bar with a 180° Y-axis rotation. On older releases
 * setDirection(1) keeps the bar unrotated and instead inverts the mapping between progress and
 * page position. It also marks the drawable state checked so the mor_pageselector drawable can
 * show the reversed look.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.content.CompatUtils;

public class PageSelector extends SeekBar {

	public PageSelector(Context context) {
		this(context, null, android.R.attr.seekBarStyle);
	}

	public PageSelector(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public PageSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Forces software rendering for this view on API 24 and later.
		if (Build.VERSION.SDK_INT >= 24) {
			CompatUtils.setLayerTypeCompat(this, View.LAYER_TYPE_SOFTWARE);
		}
		
		if (Build.VERSION.SDK_INT < 14) {
			setProgressDrawable(CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_pageselector, context.getTheme()));
		}
	}

	public int getDirection() {
		return direction;
	}

	public int getPagePosition() {
		int progress = getProgress();
		// Only set below API 14; e.g. with max 100, a progress of 70 is reported as page 30, and
		// setPagePosition(30) sets progress 70.
		if (reversed) {
			progress = getMax() - progress;
		}
		return progress;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		// The extra slot reserved above holds state_checked, added whenever direction is 1;
		// setDirection refreshes the state explicitly only below API 14.
		if (direction == 1) {
			mergeDrawableStates(drawableState, PageSelector.checkedStateSet);
		}
		return drawableState;
	}

	public void setDirection(int direction) {
		this.direction = direction;
		// On API 14+ the flip is visual only, so reversed stays false and progress equals page
		// position.
		if (Build.VERSION.SDK_INT >= 14) {
			if (this.direction == 1) {
				setRotationY(180);
				mirrored = true;
			} else {
				setRotationY(0);
				mirrored = false;
			}
		} else {
			if (this.direction == 1) {
				reversed = true;
			} else {
				reversed = false;
			}
			refreshDrawableState();
		}
	}

	public void setPagePosition(int position) {
		if (reversed) {
			position = getMax() - position;
		}
		setProgress(position);
	}

	private static final int[] checkedStateSet = { android.R.attr.state_checked };
	private int direction = 0;
	private boolean reversed = false;
	boolean mirrored = false;

}
