/*
 * Draws a text label in a rounded, shadowed box whose horizontal center follows currentValue as a
 * fraction of maxValue, mirrored when the direction is right-to-left. onDraw measures the label
 * each frame to size the box and keeps the box inside the view. It then fills the background and
 * draws the text over it. The setters store their values, and the position, range and direction
 * setters also ask for a redraw through postInvalidate.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PositionLabelView extends View {

	/**
	 * Translucent black used for the box's drop shadow.
	 */
	private static final int  shadowColor = Color.argb(0x40, 0x00, 0x00, 0x00);

	private final boolean enabled = false;
	private final String  tag     = "PositionLineView";

	private final float density;
	private Paint paint;

	private RectF bounds;

	private int currentValue;
	private int maxValue;

	private String label;

	private int direction;

	private int labelTextColor;
	private int labelBackgroundColor;

	public PositionLabelView(Context context) {
		this(context, null);
	}

	public PositionLabelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PositionLabelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.paint = new Paint();

		this.bounds = new RectF();

		// Both start at -1, so onDraw draws nothing until setCurrentValue gives a non-negative
		// value within the range.
		this.currentValue = -1;
		this.maxValue     = -1;

		this.label     = null;
		this.direction = View.LAYOUT_DIRECTION_RTL;

		this.labelTextColor       = Color.WHITE;
		this.labelBackgroundColor = Color.argb(0xb4, 0x00, 0x80, 0xff);

		this.density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Skips drawing when there is no label or the value lies outside 0..maxValue. With
		// maxValue 0 only value 0 gets through, which is why the percent below guards against a
		// zero divisor.
		if (this.label == null
			|| this.currentValue < 0
			|| this.currentValue > this.maxValue)
			return;

		float width  = getWidth();

		int paddingLeft   = getPaddingLeft();
		int paddingRight  = getPaddingRight();

		int   innerWidth  = (int)(width - paddingLeft - paddingRight);

		int   radius      = Math.round(2.0f * this.density);
		int   margin      = Math.round(1.0f * this.density);

		this.paint.reset();

		// ラベル
		{
			this.paint.setAntiAlias(true);

			this.paint.setTextSize(14.0f * this.density);

			int length = this.label.length();

			float[] width_chars = new float[ length ];
			this.paint.getTextWidths(this.label, width_chars);

			float totalWidth = 0.0f;
			for (int i = 0; i < length; ++i) {
				totalWidth += width_chars[i];
			}

			int totalViewWidth = Math.round(totalWidth);

			// Example: current 25, max 100 and innerWidth 300 give percent 25 and offsetX 75. In
			// RTL the offset is 300 - 75 = 225, so the box centers at paddingLeft + 225.
			float percent = (this.maxValue == 0) ? 0.0f : (float)this.currentValue * 100.0f / (float)this.maxValue;
			float offsetX = percent * (float)innerWidth / 100.0f;
			// Half the box width: the text width halved with integer division, plus one margin of
			// padding on each side.
			float dirX    = (margin + totalViewWidth / 2);
			float offset  = (this.direction == View.LAYOUT_DIRECTION_RTL)
				? ((float)innerWidth - offsetX)
				: offsetX;
			float bx      = (float)paddingLeft + offset;

			// Box height is the font's line height (descent minus the negative ascent) plus one
			// margin above and one below.
			this.bounds.set(
				bx - dirX,
				0,
				bx + dirX,
				this.paint.descent() - this.paint.ascent() + margin * 2
				);

			// 右端
			if (this.bounds.right > width) {
				// Moves the box left until its right edge meets the view edge. The left check runs
				// afterwards, so a box wider than the view ends up pinned at x = 0.
				this.bounds.offset(width - this.bounds.right, 0);
			}
			// 左端
			if (this.bounds.left <= 0) {
				this.bounds.offset(-this.bounds.left, 0);
			}

			this.paint.setColor(this.labelBackgroundColor);
			this.paint.setStyle(Paint.Style.FILL);
			this.paint.setShadowLayer(2.0f * this.density, 2.0f * this.density, 2.0f * this.density, PositionLabelView.shadowColor);
			canvas.drawRoundRect(this.bounds, radius, radius, this.paint);

			// The reset clears the background's fill style and shadow so they are not applied to
			// the text. Anti-aliasing and text size must then be set again.
			this.paint.reset();

			this.paint.clearShadowLayer();
			this.paint.setAntiAlias(true);

			this.paint.setTextSize(14.0f * this.density);
			this.paint.setColor(this.labelTextColor);
			// The baseline is the box top plus margin minus the negative ascent. This puts the
			// text's top one margin below the box top and its left edge one margin inside the box.
			canvas.drawText(this.label, this.bounds.left + margin, this.bounds.top + margin - this.paint.ascent(), this.paint);
		}
	}

	/**
	 * 現在位置を設定する。
	 * 
	 * @param currentValue 現在位置
	 */
	public void setCurrentValue(int currentValue) {
		this.currentValue = currentValue;

		postInvalidate();
	}

	/**
	 * ページ捲りの方向を設定する。
	 * 
	 * @param direction 方向 (View.LAYOUT_DIRECTION_RTL or View.LAYOUT_DIRECTION_LTR)
	 */
	public void setDirection(int direction) {
		this.direction = direction;

		postInvalidate();
	}

	/**
	 * ラベルテキストを設定する。
	 * 
	 * @param label ラベル
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * ラベル背景色を設定する。
	 * 
	 * @param labelBackgroundColor 色
	 */
	public void setLabelBackgroundColor(int labelBackgroundColor) {
		this.labelBackgroundColor = labelBackgroundColor;
	}

	/**
	 * ラベルテキスト色を設定する。
	 * 
	 * @param labelTextColor 色
	 */
	public void setLabelTextColor(int labelTextColor) {
		this.labelTextColor = labelTextColor;
	}

	/**
	 * 範囲を設定する。
	 * 
	 * @param maxValue 最大値
	 */
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;

		postInvalidate();
	}

}
