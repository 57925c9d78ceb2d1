/*
 * Draws a filled downward-pointing triangle whose apex touches the bottom of the view. The apex's
 * x comes from currentValue over maxValue and is mirrored for right-to-left direction. Each
 * constructor sets the same defaults, and nothing is drawn until a value between 0 and maxValue is
 * set. The position, range and direction setters request a redraw.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class PositionMarkView extends View {

	private final boolean enabled = false;
	private final String  tag     = "PositionLineView";

	private Paint paint;

	private Path path;

	private int currentValue;
	private int maxValue;

	private int direction;

	private int markColor;

	public PositionMarkView(Context context) {
		super(context);

		this.paint = new Paint();

		this.path  = new Path();

		this.currentValue = -1;
		this.maxValue     = -1;

		this.direction = View.LAYOUT_DIRECTION_RTL;

		this.markColor = Color.WHITE;
	}

	public PositionMarkView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.paint = new Paint();

		this.path  = new Path();

		this.currentValue = -1;
		this.maxValue     = -1;

		this.direction = View.LAYOUT_DIRECTION_RTL;

		this.markColor = Color.WHITE;
	}

	public PositionMarkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.paint = new Paint();

		this.path  = new Path();

		this.currentValue = -1;
		this.maxValue     = -1;

		this.direction = View.LAYOUT_DIRECTION_RTL;

		this.markColor = Color.WHITE;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The initial -1 values keep the mark hidden. With maxValue 0 only value 0 gets through,
		// and the percent guard below maps it to offset 0 before mirroring.
		if (this.currentValue < 0
			|| this.currentValue > this.maxValue)
			return;

		float width  = getWidth();
		float height = getHeight();

		int paddingLeft   = getPaddingLeft();
		int paddingRight  = getPaddingRight();

		int   innerWidth  = (int)(width - paddingLeft - paddingRight);

		// Half the triangle's base. Dividing the height by √3 makes the base 2·height/√3, which
		// gives an equilateral triangle. Example: height 26 gives 15, so the base runs from dx -
		// 15 to dx + 15.
		int   markWidth  = Math.round(height / 1.7320508f);

		this.paint.reset();

		// マーカー
		{
			this.paint.setAntiAlias(true);

			this.paint.setStyle(Paint.Style.FILL);
			this.paint.setColor(this.markColor);

			// Example: current 30, max 120 and innerWidth 240 give percent 25 and offsetX 60. dx
			// is then 180 in RTL and 60 in LTR.
			float percent = (this.maxValue == 0)
				? 0.0f
				: (float)this.currentValue * 100.0f / (float)this.maxValue;
			float offsetX = percent * (float)innerWidth / 100.0f;
			float  dx     = (this.direction == View.LAYOUT_DIRECTION_RTL)
				? ((float)innerWidth - offsetX)
				: offsetX;

			// The path is reused across draws, so it is reset before the three points are added.
			// Drawing it with FILL style closes the outline without an explicit close.
			this.path.reset();
			this.path.moveTo(dx - markWidth + (float)paddingLeft, 0);
			this.path.lineTo(dx + markWidth + (float)paddingLeft, 0);
			this.path.lineTo(dx           + (float)paddingLeft, height);

			canvas.drawPath(this.path, this.paint);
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

	public void setMarkColor(int markColor) {
		this.markColor = markColor;
	}

	/**
	 * マーカーの範囲を設定する。
	 * 
	 * @param maxValue 最大値
	 */
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;

		postInvalidate();
	}

}
