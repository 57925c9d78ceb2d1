/*
 * Grid of color swatches built from Highlight.markerColors. Each cell is a ColorIconView at least
 * iconSize square with the theme's selectable background. The grid's own selector is made fully
 * transparent, so any highlight comes from the cell views. ColorAdapter copies the colors at
 * construction and reuses recycled cells by only resetting their color.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.content.ViewerUtils;
import jp.co.dalvozo.mcbook.preferences.Highlight;

public class ColorPickerView extends GridView {
	/**
	 * Minimum width and height of each cell in pixels, read once from the dimension resource.
	 */
	private final int iconSize;

	public ColorPickerView(Context context) {
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		iconSize = getResources().getDimensionPixelSize(R.dimen.mor_color_icon_size);

		// セレクタ（選択項目の背景）を透明に
		setSelector(new ColorDrawable(Color.argb(0, 0, 0, 0)));
		// アダプタ
		setAdapter(new ColorAdapter(getContext(), Highlight.markerColors));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public final class ColorAdapter extends BaseAdapter {
		private Context context;
		private int[] colors;

		public ColorAdapter(Context context, int[] colors) {
			this.context = context;
			// Cloned so that later changes to the source array do not alter the grid's contents.
			this.colors = colors.clone();
		}

		@Override
		public final int getCount() {
			return colors.length;
		}

		@Override
		public final Object getItem(int position) {
			// Returns the color as a boxed Integer; item ids are simply positions.
			return colors[position];
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Only new cells get params, a minimum size and a background; recycled cells keep
			// these and just get a new color below.
			if ( view == null ) {
				view = new ColorIconView(context);
				view.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.WRAP_CONTENT,
					AbsListView.LayoutParams.WRAP_CONTENT
				));
				view.setMinimumWidth(iconSize);
				view.setMinimumHeight(iconSize);
				view.setBackgroundResource(ViewerUtils.getThemeResourceId(
					getContext(), R.attr.mcbookSelectableItemBackground
				));
			}

			if ( view instanceof ColorIconView ) {
				((ColorIconView)view).setColor(colors[position]);
			}

			return view;
		}
	}
}
