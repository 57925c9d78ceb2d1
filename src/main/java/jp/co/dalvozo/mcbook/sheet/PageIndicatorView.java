/*
 * Draws a 16 by 4 dp marker along the bottom edge whose place shows textPosition as a fraction of
 * lastTextPosition. It is measured from the right edge when layoutDirection is 1 and from the left
 * otherwise. The view starts invisible and holds a fade-out animation that waits 800 ms and then
 * fades over 800 ms.
 */
package jp.co.dalvozo.mcbook.sheet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class PageIndicatorView extends View
{
	private final static int defaultColor = Color.argb(128, 160, 160, 160);

	float layoutDirection = 1.0f;
	
	int textPosition = 0;
	/**
	 * Starts at 1, so the offset division has a nonzero divisor before setLastTextPosition is
	 * called.
	 */
	private int lastTextPosition = 1;

	private final Paint paint;
	private final RectF indicatorRect = new RectF();

	private final float density;

	final Animation fadeAnimation;

	public PageIndicatorView(Context context)
	{
		super(context);

		density = context.getResources().getDisplayMetrics().density;

		setVisibility(INVISIBLE);

		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeAnimation.setStartOffset(800);
		fadeAnimation.setDuration(800);
		
		setDrawingCacheEnabled(true);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int top, width, height, left, right;
		
		top = Math.round(density * 4);
		width = Math.round(density * 16);
		height = top;
		
		left = getWidth();
		
		// Example: width 320 and textPosition 50 of 200 give offset 80, so left is 240 with
		// layoutDirection 1 and 80 otherwise.
		final int offset = Math.round((float)getWidth() * textPosition / lastTextPosition);
		if(layoutDirection == 1.0f)
			left = left - offset;
		else
			left = offset;

		paint.setColor(defaultColor);

		right = left + width;
		// A marker that would run past the right edge is pinned there; with layoutDirection 1 and
		// textPosition 0, left equals the width, so the marker sits flush right.
		if (right > getWidth())
			indicatorRect.set(getWidth() - width, getHeight() - height, getWidth(), getHeight()); // right
		else
			indicatorRect.set(left, getHeight() - height, right, getHeight());
		canvas.drawRect(indicatorRect, paint);

	}

	public void setLastTextPosition(int textPosition)
	{
		lastTextPosition = textPosition;
	}
}
