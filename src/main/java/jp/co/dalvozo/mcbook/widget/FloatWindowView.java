/*
 * Dims the whole screen with a translucent overlay and centres on it a panel inflated from a
 * layout, with a title bar, a close button and a content frame that callers fill through
 * getContentLayout. show fades the overlay in over 250 ms. hide is reached from the close button,
 * from a touch-down on the dim area, or from callers; it hides the view, calls the listener's
 * onHideStart, fades out and posts onHideEnd once the fade ends. setSize and setMargins size and
 * place the panel relative to the content area, correcting for the padding of the content's
 * background drawable, and setNega switches between light and dark colour schemes.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.content.CompatUtils;

public class FloatWindowView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {
	private final float density;
	
	private final LinearLayout floatWindow;
	
	/**
	 * Alpha 64 of 255 gives a quarter-opaque black shade over whatever lies behind; the Nega
	 * colours are the white counterparts used by setNega(true).
	 */
	private static int dimColor = Color.argb(64, 0, 0, 0); 
	private static int dimColorNega = Color.argb(64, 255, 255, 255);
	
	private static int textColor = Color.argb(255, 0, 0, 0); 
	private static int textColorNega = Color.argb(255, 255, 255, 255);	
	
	/**
	 * While null, hide still runs its fade but sends no callbacks; both call sites check for null.
	 */
	private FloatWindowListener eventListener = null;
	
	public FloatWindowView(Context context) {
		super(context);

		density = context.getResources().getDisplayMetrics().density;
					
		setBackgroundColor(dimColor);
		

		// フローティングウィンドウ
		floatWindow = (LinearLayout) inflate(context, R.layout.mor_floatwindow, null);	
		// Consuming every touch on the panel keeps taps inside it from reaching this view's
		// onTouchEvent, which would close the window.
		floatWindow.setOnTouchListener(this);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(floatWindow, params);
		
		// タイトル
		CompatUtils.setBackgroundCompat(floatWindow.findViewById(R.id.mor_floatwindow_title_layout), CompatUtils.getDrawableCompat(getResources(), R.drawable.mor_roundrect_white, getContext().getTheme()));
		
		View view = floatWindow.findViewById(R.id.mor_floatwindow_title);
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			textView.setTextColor(textColor);
		}
		
		view = floatWindow.findViewById(R.id.mor_floatwindow_close);
		view.setOnClickListener(this);

		// コンテンツ
		CompatUtils.setBackgroundCompat(floatWindow.findViewById(R.id.mor_floatwindow_content), CompatUtils.getDrawableCompat(getResources(), R.drawable.mor_roundrect_white, getContext().getTheme()));
	}
	
	public final void show() {
		// The visibility check turns repeated show calls into no-ops, so a visible window does not
		// restart its fade.
		if (getVisibility() != VISIBLE) {
			setVisibility(VISIBLE);
			
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(250);
			
			startAnimation(animation);
		}		
	}
	
	public final void hide() {
		if (getVisibility() == VISIBLE) {
			// Visibility changes before the fade starts, so a second hide call during the fade
			// does nothing, and show can act again at once.
			setVisibility(INVISIBLE);
			
			if (eventListener != null) {
				eventListener.onHideStart();
			}
			
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(250);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {	
					// Posting runs onHideEnd on a later turn of the UI thread's queue instead of
					// inside the animation callback.
					post(new Runnable() {
						@Override
						public void run() {
							if (eventListener != null) {
								eventListener.onHideEnd();
							}
						}
					});
				}
			});
			
			startAnimation(animation);
		}
	}
	
	public FrameLayout getContentLayout() {
		// The cast requires the layout's content view to be a FrameLayout.
		return (FrameLayout) floatWindow.findViewById(R.id.mor_floatwindow_content);		
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.mor_floatwindow_close) {
			hide();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN hides. Returning true still consumes the rest of the gesture, so
		// nothing behind the overlay receives it.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			hide();
			break;
		}
		
		return true;
	}
	
	public void setFloatWindowEventListener(FloatWindowListener listener) {
		eventListener = listener;
	}
	
	public void setMargins(int left, int top, int right, int bottom) {
		LayoutParams params = (LayoutParams) floatWindow.getLayoutParams();
		Rect padding = new Rect(0, 0, 0, 0);
		
		View view = floatWindow.findViewById(R.id.mor_floatwindow_content);
		if (view != null) {
			Drawable background = view.getBackground();
			if (background != null) {
				background.getPadding(padding);
			}
		}

		// Subtracting the padding makes the inset count from inside the content background's
		// padding; for example, left 40 with padding.left 8 gives a margin of 32.
		params.setMargins(left - padding.left, top - padding.top, right - padding.right, bottom - padding.bottom);
		floatWindow.setLayoutParams(params);
	}
	
	public void setNega(boolean nega) {
		// setSize and setMargins read the padding of the content background at call time, so
		// calling them before this swap leaves values based on the old drawable.
		setBackgroundColor(nega?dimColorNega:dimColor);
		
		View view = floatWindow.findViewById(R.id.mor_floatwindow_close);
		if (view instanceof ImageButton) {
			ImageButton button = (ImageButton) view;

			if (nega) {
				button.setImageResource(R.drawable.mor_ic_close);				
			} else {
				button.setImageResource(R.drawable.mor_ic_close_light);
			}
		}
		
		view = floatWindow.findViewById(R.id.mor_floatwindow_title_layout);
		if (view != null) {
			if (nega) {
				view.setBackgroundResource(R.drawable.mor_roundrect_black);
			} else {
				view.setBackgroundResource(R.drawable.mor_roundrect_white);
			}
		}
		
		view = floatWindow.findViewById(R.id.mor_floatwindow_content);
		if (view != null) {
			if (nega) {
				view.setBackgroundResource(R.drawable.mor_roundrect_black);
			} else {
				view.setBackgroundResource(R.drawable.mor_roundrect_white);
			}
		}
		
		view = floatWindow.findViewById(R.id.mor_floatwindow_title);
		if (view instanceof TextView) {
			TextView textToneCurve = (TextView) view;
			if (nega) {
				textToneCurve.setTextColor(textColorNega);
			} else {
				textToneCurve.setTextColor(textColor);
			}
		}
	}
	
	public void setSize(int width, int height) {
		LayoutParams params = (LayoutParams) floatWindow.getLayoutParams();
		Rect padding = new Rect(0, 0, 0, 0);
		
		View view = floatWindow.findViewById(R.id.mor_floatwindow_content);
		if (view != null) {
			Drawable background = view.getBackground();
			if (background != null) {
				background.getPadding(padding);
			}
		}
		
		
		// The requested size is the content's inner size; for example, width 300 with left and
		// right padding of 8 each gives a panel width of 316.
		params.width  = width  + padding.left + padding.right;
		params.height = height + padding.top  + padding.bottom;
		floatWindow.setLayoutParams(params);
	}
	
	public void setTitle(String title) {
		View view = floatWindow.findViewById(R.id.mor_floatwindow_title);
		if (view instanceof TextView) {
			((TextView) view).setText(title);		
		}
	}
	
	
	/**
	 * hide calls onHideStart as soon as it starts the fade and onHideEnd after the fade has
	 * finished.
	 */
	public static interface FloatWindowListener {
		public void onHideStart();
		public void onHideEnd();
	}
}
