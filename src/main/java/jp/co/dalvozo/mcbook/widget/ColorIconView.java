/*
 * View that draws a filled circle in the color given to setColor, centered and inset by the
 * padding dimension. While the view is selected, the circle sits over a translucent rounded
 * rectangle that fills the view. ColorPickerView uses one for each grid cell.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jp.co.dalvozo.mcbook.R;

public class ColorIconView extends View {
	private final static int SELECTED_COLOR = Color.argb(180, 0, 128, 255);

	private final Paint paint = new Paint();
	private final RectF bounds = new RectF();
	/**
	 * Starts at 0, whose alpha is zero, so the circle is invisible until setColor is called.
	 */
	private int color = 0;

	private final int padding;
	private final int cornerRadius;

	public ColorIconView(Context context) {
		this(context, null);
	}

	public ColorIconView(Context context, AttributeSet attrs) {
		this(context, attrs , 0);
	}

	public ColorIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		padding = getResources().getDimensionPixelSize(R.dimen.mor_color_icon_padding);
		cornerRadius = getResources().getDimensionPixelSize(R.dimen.mor_selectable_roundrect_radius);

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(3);
	}

	public int getColor() {
		return color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Drawing background
		final int width = getWidth();
		final int height = getHeight();

		// The selection highlight fills the whole view with rounded corners before the circle is
		// drawn over it.
		if ( isSelected() ) {
			bounds.set(0, 0, width, height);
			paint.setColor(SELECTED_COLOR);
			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
		}

		// Drawing circle
		final int diameter = Math.min(width, height) - padding * 2;
		final int radius = diameter / 2;
		final int cx = width / 2 - radius;
		final int cy = height / 2 - radius;
		bounds.set(cx, cy, cx + diameter, cy + diameter);
		paint.setColor(color);
		canvas.drawOval(bounds, paint);
	}

	public void setColor(int color) {
		this.color = color;
		// Requests a redraw so the new color shows.
		invalidate();
	}
}
