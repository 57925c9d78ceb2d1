/*
 * Moves a gesture guide so that it is centred on a given point, nudged upward, and shows a
 * fast-forward pause or resume message according to the phase.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import jp.co.dalvozo.mcbook.R;

public class MCBookGestureGuideView extends GestureGuideView {
	private final float density2;
	
	public MCBookGestureGuideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Screen density, used to turn the upward nudge into pixels.
		density2 = context.getResources().getDisplayMetrics().density;
	}
	
	public final void moveGuide(int x, int y, int phase) {
		// Raises the point by 16 dp; for example, at density 2.0 y drops by 32 px.
		y += Math.round(density2 * -16.0F);
		
		int w = getWidth();
		int h = getHeight();
		FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams)getLayoutParams();
		// Clearing gravity lets the margins alone place the view.
		lparams.gravity = 0;
		lparams.setMargins(x - (w / 2),
						   y - (h / 2),
						   getWidth() - (x + (w / 2)),
						   getHeight() - (y + (h / 2)));
		setLayoutParams(lparams);
		
		// Phases 2 and 3 show the resume text with different arguments, and every other phase
		// shows the pause text.
		switch (phase) {
		default:
			setInfo(getResources().getString(R.string.mor_gesture_guide_fast_forward_pause), 2, 10, null);
			break;
		case 2:
			setInfo(getResources().getString(R.string.mor_gesture_guide_fast_forward_resume), 2, 8, null);
			break;
		case 3:
			setInfo(getResources().getString(R.string.mor_gesture_guide_fast_forward_resume), 2, 2, null);
			break;
		}
	}
}
