/*
 * Draws a strip of vertical lines: grey separators, one tick per item value, and a thicker
 * highlighted tick for the selected item. Each line is placed by value / maxValue across the width
 * between the paddings. positionOf does this value-to-x mapping for every line and mirrors it for
 * right-to-left direction. onDraw paints separators first, then items, then the selected item, so
 * later lines cover earlier ones. Nothing is drawn until a value list is set, and any value above
 * maxValue is skipped.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PositionLineView extends View {

	private final boolean enabled = false;
	private final String  tag     = "PositionLineView";

	private final float density;
	private Paint paint;

	/**
	 * Item values. setValueList stores the caller's array reference, and getValueList hands that
	 * same reference back.
	 */
	private int[] valueList;
	private int   maxValue;

	private int[] separatorList;

	private int selectedIndex;

	private int direction;

	private int itemColor;
	private int activeItemColor;
	private int separatorColor;

	public PositionLineView(Context context) {
		this(context, null);
	}

	public PositionLineView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PositionLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.paint = new Paint();

		this.valueList     = null;
		// At -1, every non-negative value exceeds maxValue and is skipped until setMaxValue is
		// called.
		this.maxValue      = -1;
		this.separatorList = null;

		this.selectedIndex = -1;

		this.direction = View.LAYOUT_DIRECTION_RTL;

		this.itemColor       = Color.WHITE;
		this.activeItemColor = Color.RED;
		this.separatorColor  = 0x80808080;

		this.density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Returns x measured from the left padding. Example: maxValue 200, value 50 and innerWidth 400
	 * give percent 25 and x0 100. RTL then returns 400 - 100 = 300, while LTR returns 100. With
	 * maxValue 0, every value maps to x0 = 0 before mirroring.
	 */
	private float positionOf(int value, int innerWidth) {
		float percent = (this.maxValue == 0) ? 0.0f : (float)value * 100.0f / (float)this.maxValue;
		float x0      = percent * (float)innerWidth / 100.0f;

		return (this.direction == View.LAYOUT_DIRECTION_RTL)
			? ((float)innerWidth - x0) : x0;
	}

	/**
	 * 項目のページ番号リストを返す。
	 * 
	 * @return ページ番号リスト
	 */
	public int[] getValueList() {
		return this.valueList;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (this.valueList == null)
			return;

		float width  = getWidth();
		float height = getHeight();

		int paddingLeft   = getPaddingLeft();
		int paddingRight  = getPaddingRight();

		int   innerWidth  = (int)(width - paddingLeft - paddingRight);

		int   baseMargin = Math.round(4.0f * this.density);
		int    barMargin  = Math.round(3.0f * this.density);

		this.paint.reset();

		this.paint.setAntiAlias(true);

		// Round caps extend each line half its stroke width past its end points.
		this.paint.setStrokeCap(Paint.Cap.ROUND);

		// 区切り
		if (this.separatorList != null) {
			// Separators stop 2dp from the top and bottom, so they run longer than item ticks,
			// which are inset 4dp.
			int sepMargin = Math.round(2.0f * this.density);

			this.paint.setStrokeWidth(3.0f * this.density);
			this.paint.setColor(this.separatorColor);

			for (int i = 0; i < this.separatorList.length; i++) {
				if (this.separatorList[i] > this.maxValue) {
					continue;
				}

				float x = paddingLeft + Math.round(positionOf(this.separatorList[i], innerWidth));

				canvas.drawLine(x, sepMargin, x, height - sepMargin, this.paint);
			}
		}

		// 項目
		{
			this.paint.setStrokeWidth(1.0f * this.density);
			this.paint.setColor(this.itemColor);

			// 複数の項目を同じ点にマップすることを防ぐ
			int oldx = -1;

			for (int i = 0; i < this.valueList.length; i++) {
				if (this.valueList[i] > this.maxValue) {
					continue;
				}

				// x is rounded to a whole pixel before the comparison, so values less than a pixel
				// apart collapse into one tick.
				int x = Math.round(positionOf(this.valueList[i], innerWidth));

				if (x != oldx) {
					canvas.drawLine(paddingLeft + x, baseMargin, paddingLeft + x, height - baseMargin, this.paint);

					oldx = x;
				}
			}

			// 項目中のアクティブな位置
			if (0 <= this.selectedIndex && this.selectedIndex < this.valueList.length) {
				// Drawn last, at 2.5dp wide with a 3dp inset. It covers the item tick beneath it
				// and reaches 1dp further at each end.
				this.paint.setStrokeWidth(2.5f * this.density);
				this.paint.setColor(this.activeItemColor);

				int x = Math.round(positionOf(this.valueList[this.selectedIndex], innerWidth));

				canvas.drawLine(paddingLeft + x, barMargin, paddingLeft + x, height - barMargin, this.paint);
			}
		}
	}

	/**
	 * 項目中のアクティブな色を設定する。
	 * 
	 * @param activeItemColor 色
	 */
	public void setActiveItemColor(int activeItemColor) {
		this.activeItemColor = activeItemColor;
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
	 * 項目色を設定する。
	 * 
	 * @param itemColor 色
	 */
	public void setItemColor(int itemColor) {
		this.itemColor = itemColor;
	}

	/**
	 * バーの範囲を設定する。
	 * 
	 * @param maxValue 最大値
	 */
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;

		postInvalidate();
	}

	/**
	 * 項目中のアクティブ位置を設定する。
	 * 
	 * @param selectedIndex アクティブ位置
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;

		postInvalidate();
	}

	/**
	 * 項目の区切りを設定する。
	 * 
	 * @param separatorList 区切り位置
	 */
	public void setSeparatorList(int[] separatorList) {
		this.separatorList = separatorList;

		postInvalidate();
	}

	/**
	 * 項目のページ番号リストを設定する。
	 * 
	 * @param valueList ページ番号リスト
	 */
	public void setValueList(int[] valueList) {
		this.valueList = valueList;

		postInvalidate();
	}

}
