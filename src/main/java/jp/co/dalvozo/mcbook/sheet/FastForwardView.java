/*
 * An overlay that turns a touch gesture into fast-forward and rewind steps. A controller calls
 * startFastForward with the touch x, then seekRange as the finger moves. seekRange maps the
 * position along the bar to a signed acceleration and a mode. A self-posting tick every 100 ms
 * turns acceleration times elapsed time into whole steps for the FastForwardListener. setPosition
 * and setSpeed store the display state and refresh the labels only when a value changed.
 * dispatchDraw and the inner IndicatorView draw the arrows, progress bar and speed arc from that
 * state, and reset stops the tick and fades the view out.
 */
package jp.co.dalvozo.mcbook.sheet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.interfaces.FastForwardController;
import jp.co.dalvozo.mcbook.interfaces.PageContent;
import jp.co.dalvozo.mcbook.interfaces.PageSurface;
import jp.co.dalvozo.mcbook.content.ViewerUtils;

public class FastForwardView extends LinearLayout implements FastForwardController
{
	/**
	 * These are static, so every instance shares these drawing scratch objects, and IndicatorView
	 * also reuses arcRect.
	 */
	private static Paint paint = new Paint();
	private static RectF arcRect = new RectF();
	private static Rect rect = new Rect();
	
	private final float density;
	private final int accentColor;
	private final int disabledColor;
	private final int textColor;
	
	private final int strokeWidth;

	/**
	 * Lies in [-1, 1] as computed by seekRange; its sign picks the arrows and the arc direction.
	 */
	private float speed = 0.0f;
	/**
	 * Display state passed to setSpeed; it takes the same values as mode and selects the label
	 * text and the dimmed drawing.
	 */
	private int state = 0;
	private int position = 0;
	private int headlineIndex = 0;
	private int maxPosition = 0;
	private int page = 0;
	private boolean popup = false;
	
	private final IndicatorView indicatorView;
	private PageSurface sheetViewCallback = null;
	private FastForwardListener fastForwardCallback = null;
	private PageContent contentTableCallback = null;
	
	// 0: fast forward, 1: fast rewind, 2 and 3: paused
	private int mode = 0;
	private float acceleration = 0.0f;
	/**
	 * Holds the fractional steps carried between ticks; after each tick only the fraction remains,
	 * strictly between -1 and 1.
	 */
	private float accumulator = 0.0f;
	private long lastTime = 0L;
	/**
	 * Touch x at the start of the gesture; moving more than 75 dp to either side of it selects a
	 * paused mode.
	 */
	private int anchorX = 0;
	
	private final Runnable tickRunnable = new Runnable() {
		
		@Override
		public void run()
		{
			long currentTime = System.currentTimeMillis();
			if(currentTime != lastTime) {
				if(mode == 0 || mode == 1) {
					// Example: an acceleration of 316.2 over a 100 ms gap adds 31.62, giving 31
					// steps and carrying 0.62. In the paused modes nothing is added, and the
					// leftover fraction alone never reaches a whole step.
					accumulator += (acceleration * (currentTime - lastTime)) / 1000f;
				}
				lastTime = currentTime;
			}
			
			int steps = 0;
			while(accumulator >= 1f) {
				accumulator -= 1f;
				steps++;
			}
			while(accumulator <= -1f) {
				accumulator += 1f;
				steps--;
			}
			
			// The listener is called on every tick, with 0 when no whole step has built up.
			if(fastForwardCallback != null)
				fastForwardCallback.onFastForwardSteps(steps);
			
			// The runnable reschedules itself, so it runs until reset or startFastForward removes it.
			postDelayed(tickRunnable, 100);
		}
	};
	
	public FastForwardView(Context context)
	{
		this(context, null);
	}

	public FastForwardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		density = context.getResources().getDisplayMetrics().density;
		
		accentColor = ViewerUtils.getThemeColor(context, R.attr.mcbookAccentColor);
		disabledColor = ViewerUtils.getThemeColor(context, R.attr.mcbookDisabledColor);
		textColor = ViewerUtils.getThemeColor(context, android.R.attr.textColorPrimary);
		
		strokeWidth = getResources().getDimensionPixelSize(R.dimen.mor_fastforward_stroke_width);
		
		inflate(context, R.layout.mor_fast_forward, this);
		
		ViewGroup indicatorLayout = (ViewGroup)findViewById(R.id.mor_fast_forward_indicator);
		indicatorView = new IndicatorView(context);
		indicatorLayout.addView(indicatorView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Starts hidden; startFastForward shows it.
		setVisibility(INVISIBLE);
	}

	private void updateViews()
	{
		View view;

		view = findViewById(R.id.mor_fast_forward_indicator_text);
		if (view instanceof TextView)
		{
			int resId;
			switch (state)
			{
			case 1:
				resId = R.string.mor_fast_rewind;
				break;
			case 0:
				resId = R.string.mor_fast_forward;
				break;
			case 2:
			case 3:
				resId = R.string.mor_fast_paused;
				break;
			default:
				resId = R.string.mor_fast_forward;
				break;
			}

			((TextView) view).setText(resId);
		}

		// In popup mode the text rows are hidden by setPopup, so they are not refilled.
		if (popup == false)
		{
			view = findViewById(R.id.mor_fast_forward_percent);
			if (view instanceof TextView)
			{
				String format;
				float percent = (float) position * 100f / (float) maxPosition;

				// Rounding to tenths sends 99.95 and above to the maximum string; for example,
				// 9996 of 10000 is 99.96, and 999.6 rounds to 1000.
				if (Math.round(percent * 10f) == 1000)
					format = getResources().getString(R.string.mor_fast_position_percent_max);
				else
					format = getResources().getString(R.string.mor_fast_position_percent_format, percent);

				((TextView) view).setText(format);
			}

			view = findViewById(R.id.mor_fast_forward_page);
			if (view instanceof TextView)
			{
				String text = getResources().getString(R.string.mor_fast_position_page_format, page);
				((TextView) view).setText(text);
			}
			
			view = findViewById(R.id.mor_fast_forward_headline);
			if(view instanceof TextView)
			{
				String text = null;
				if(contentTableCallback != null)
					text = contentTableCallback.getHeadlineText(headlineIndex, headlineIndex);
				((TextView)view).setText(text);
			}
		}
		
		// Redraws both this view and the ring, because dispatchDraw and IndicatorView both read
		// the changed state.
		postInvalidate();
		indicatorView.postInvalidate();
	}
	
	@Override
	public void reset()
	{
		removeCallbacks(tickRunnable);
		// Fades out only when shown, so repeated reset calls do not replay the animation.
		if(getVisibility() == VISIBLE)
		{
			setVisibility(INVISIBLE);

			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(200);
			startAnimation(animation);
		}
	}
	
	@Override
	public void startFastForward(int touchX)
	{
		removeCallbacks(tickRunnable);
		
		// Clears motion left from an earlier gesture, so the new one starts still, in mode 0.
		acceleration = 0f;
		accumulator = 0f;
		lastTime = System.currentTimeMillis();
		anchorX = touchX;
		mode = 0;
		
		setSpeed(acceleration, 0);
		
		if (getVisibility() != VISIBLE)
		{
			setVisibility(VISIBLE);

			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(200);
			startAnimation(animation);
		}
		
		// Runs the first tick at once; the removeCallbacks above keeps a single chain of ticks
		// alive.
		post(tickRunnable);
	}
	
	@Override
	public void seekRange(int position, int touchX)
	{
		final int direction;
		if(sheetViewCallback != null)
			direction = sheetViewCallback.getDirection();
		else
			direction = 1;
		
		final float acceleration;
		final float speed;
		final int barLength = getWidth();
		final int neutralRange = Math.round(density * 10f);
		final int x1 = barLength / 2;
		final int forwardRange = x1 - neutralRange;
		
		// Left of x1 - neutralRange, acceleration is positive, falling from 10^2.5 at 0 to 1 near
		// the middle. Within neutralRange of the middle it is 0. To the right it is negative,
		// growing to -10^2.5 at the bar end and staying there past the end.
		if(position < 0)
		{
			acceleration = (float) Math.pow(10, 2.5);
		}
		else if(position >= forwardRange)
		{
			if(position > barLength)
			{
				acceleration = -(float) Math.pow(10, 2.5);
			}
			else if(position <= x1 + neutralRange)
			{
				acceleration = 0f;
			}
			else
			{
				// The -1.0 + 1.0 cancel out, so the exponent runs from 0 at the edge of the
				// neutral band to about 2.5 at the bar end.
				acceleration = -(float) Math.pow(10, (position - x1 - neutralRange) * 2.5 / forwardRange + -1.0 + 1.0);
			}
		}
		else
		{
			// The exponent is 2.5 - position * 2.5 / forwardRange. Example: width 400 px at
			// density 2 gives neutralRange 20, x1 200 and forwardRange 180, so position 90 gives
			// 10^1.25, about 17.8.
			acceleration = (float) Math.pow(10, 1.5 - position * 2.5 / forwardRange + 1.0);
		}

		// Maps the magnitude onto [-1, 1] with the opposite sign: 17.8 gives -0.5 and 316.2 gives
		// -1.
		if(acceleration > 0f)
			speed = -(float) Math.log10(acceleration) / 2.5f;
		else if(acceleration < 0f)
			speed = (float) Math.log10(-acceleration) / 2.5f;
		else
			speed = 0f;

		this.acceleration = acceleration;
		// A reversed direction flips only the stored acceleration, so steps run the other way
		// while speed and the drawn arrows keep their sign.
		if(direction != 1)
			this.acceleration *= -1;
		
		final int mode;
		// Moving past 75 dp on either side of the anchor selects mode 2 or 3; acceleration is
		// still stored, but the tick ignores it in those modes.
		if(touchX < anchorX - Math.round(density * 75f))
			mode = 2;
		else if(touchX > anchorX + Math.round(density * 75f))
			mode = 3;
		else if(this.acceleration >= 0)
			mode = 0;
		else
			mode = 1;
		this.mode = mode;
		
		// mode is also passed as the display state.
		setSpeed(speed, mode);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		// Child rectangles come back from getChildVisibleRect in global coordinates, so this
		// view's global origin is subtracted to draw them locally.
		getGlobalVisibleRect(rect);
		int translateX = rect.left;
		int translateY = rect.top;
		
		float margin;
		float size;
		

		final View indicatorLayout = findViewById(R.id.mor_fast_forward_indicator_layout);
		final View indicatorView = findViewById(R.id.mor_fast_forward_indicator);
		rect.set(indicatorView.getLeft(), indicatorView.getTop(), indicatorView.getRight(), indicatorView.getBottom());
		getChildVisibleRect(indicatorLayout, rect, null);
		rect.offset(-translateX, -translateY);
		
		paint.reset();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth((float)strokeWidth);
		
		// A negative speed draws two left arrows at the top left; a positive speed draws two right
		// arrows at the indicator layout's right edge, the second shifted by one arrow size.
		// Nothing is drawn when paused or stopped.
		if(state != 2 && state != 3 && speed < 0.0f)
		{
			margin = getResources().getDimension(R.dimen.mor_fastforward_indicator_arrow_margin);
			size = getResources().getDimension(R.dimen.mor_fastforward_indicator_arrow_size);
			arcRect.set(0, 0, size, size);
			arcRect.offset(margin, margin);
			SheetDrawHelper.drawLeftArrow(canvas, arcRect, textColor);
			arcRect.offset(size, 0);
			SheetDrawHelper.drawLeftArrow(canvas, arcRect, textColor);
		}
		if(state != 2 && state != 3 && speed > 0.0f)
		{
			margin = getResources().getDimension(R.dimen.mor_fastforward_indicator_arrow_margin);
			size = getResources().getDimension(R.dimen.mor_fastforward_indicator_arrow_size);
			arcRect.set(0, 0, size, size);
			arcRect.offset(indicatorLayout.getWidth() - margin - size, margin);
			SheetDrawHelper.drawRightArrow(canvas, arcRect, textColor);
			arcRect.offset(-size, 0);
			SheetDrawHelper.drawRightArrow(canvas, arcRect, textColor);
		}
		
		final View layout;
		layout = findViewById(R.id.mor_fast_forward_layout);
		// The progress bar is not drawn while its layout is hidden.
		if (layout.getVisibility() != View.VISIBLE)
			return;
		
		final int direction;
		if(sheetViewCallback != null)
			direction = sheetViewCallback.getDirection();
		else
			direction = 1;
		
		final View bar = findViewById(R.id.mor_fast_forward_bar);
		rect.set(bar.getLeft(), bar.getTop(), bar.getRight(), bar.getBottom());
		getChildVisibleRect(layout, rect, null);
		rect.offset(-translateX, -translateY);
		
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(accentColor);
		
		// Example: position 25 of 100 on a 200 px bar fills the right 50 px in direction 1 (startX
		// = left + 150), otherwise the left 50 px.
		final float percent = position * 100f / maxPosition;
		final float startX;
		final float endX;
		if(direction == 1)
		{
			startX = rect.left + (int)(rect.width() * (1 - percent / 100f));
			endX = rect.right;
		}
		else
		{
			startX = rect.left;
			endX = rect.left + (int)(rect.width() * (percent / 100f));
		}
		rect.left = (int)startX;
		rect.right = (int)endX;
		canvas.drawRect(rect, paint);
	}
	
	@Override
	public int getFastForwardStatus()
	{
		// Returns 0 forward, 1 rewind, or 2 or 3 paused, as set by seekRange; startFastForward
		// resets it to 0.
		return mode;
	}

	public void setContentTableCallback(PageContent contentTable)
	{
		contentTableCallback = contentTable;
	}
	
	public void setFastForwardCallback(FastForwardListener callback)
	{
		fastForwardCallback = callback;
	}

	/**
	 * Uses GONE, so the text row and the bar take no space; updateViews then skips the text.
	 */
	public void setPopup(boolean enabled)
	{
		popup = enabled;
		
		int visibility = popup ? GONE : VISIBLE;
		
		View layout = findViewById(R.id.mor_fast_forward_text_layout);
		// instanceof also turns away a null result from findViewById.
		if(layout instanceof View)
			layout.setVisibility(visibility);
		
		View bar = findViewById(R.id.mor_fast_forward_bar);
		if(bar instanceof View)
			bar.setVisibility(visibility);
	}

	@Override
	public void setPosition(int position, int textPosition, int maxPosition, int page)
	{
		boolean refresh = false;

		if (this.position != position)
		{
			this.position = position;
			refresh = true;
		}

		if (headlineIndex != textPosition)
		{
			headlineIndex = textPosition;
			refresh = true;
		}

		if (this.maxPosition != maxPosition)
		{
			this.maxPosition = maxPosition;
			refresh = true;
		}

		if (this.page != page)
		{
			this.page = page;
			refresh = true;
		}

		// Refreshes only when at least one value changed, which avoids redundant text and redraw
		// work.
		if (refresh)
			updateViews();
	}

	public void setSheetViewCallback(PageSurface callback)
	{
		sheetViewCallback = callback;
	}

	public void setSpeed(float speed, int state)
	{
		boolean refresh = false;

		if (this.speed != speed)
		{
			this.speed = speed;

			refresh = true;
		}
		
		if (this.state != state)
		{
			this.state = state;

			refresh = true;
		}

		if (refresh)
			updateViews();
	}
	
	/**
	 * Draws a ring with an arc whose length and side show the current speed.
	 */
	public class IndicatorView extends View
	{
		private final Paint paint = new Paint();
		private final Rect rect = new Rect();
		
		private IndicatorView(Context context)
		{
			super(context, null, 0);
			setWillNotDraw(false);
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			final int margin, strokeAlpha, centerX, centerY, radius;
			
			// Taking half the stroke off the radius keeps the stroke inside the view's bounds.
			margin = strokeWidth / 2;
			// Half alpha marks the paused modes.
			strokeAlpha = (state == 2 || state == 3) ? 128 : 255;
			
			paint.reset();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth((float)strokeWidth);
			rect.set(0, 0, getWidth(), getHeight());
			centerX = Math.round(rect.centerX());
			centerY = Math.round(rect.centerY());
			radius = Math.min(rect.width(), rect.height()) / 2 - margin;
			paint.setColor(disabledColor);
			paint.setAlpha(strokeAlpha);
			canvas.drawCircle(centerX, centerY, radius, paint);
			if(speed != 0f)
			{
				paint.setStrokeCap(Paint.Cap.SQUARE);
				paint.setColor(accentColor);
				paint.setAlpha(strokeAlpha);
				arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
				// The sweep starts at the top (270 degrees) and runs clockwise for a positive
				// speed, counter-clockwise for a negative one; speed -0.5 draws a quarter circle
				// toward the left.
				canvas.drawArc(arcRect, 270.0f, speed * 180.0f, false, paint);
			}
			
			super.onDraw(canvas);
		}
	}
}
