/*
 * Draws a bitmap as repeated horizontal bands behind a grid's children, before the children
 * themselves. The first band starts at the top of the first visible child, so the bands scroll
 * with the content.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;

import app.game.rentaapps.R;

public class MyGridView extends GridView
{
	private Bitmap background;
	private static final float DEFAULT_ROW_HEIGHT_DIP = 200.0f;

	public MyGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// 本棚背景
		background = BitmapFactory.decodeResource(getResources(), R.drawable.rack_dl_length_tab);
	}


	public MyGridView(Context context)
	{
		super(context);
		// 本棚背景
		background = BitmapFactory.decodeResource(getResources(), R.drawable.rack_dl_length_tab);
	}


	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		int ntop = 0;
		int nboxheight;

		// 縦スクロールしたとき用に先頭行の位置を取得する
		int nchildCount = this.getChildCount();
		// The first child's top can be negative after scrolling, so the first band may start above
		// the view.
		if (nchildCount > 0) ntop = getChildAt(0).getTop();

		{

			// 本棚の高さ（子がないか高さ0なら既定値）
			if (nchildCount > 0 && getChildAt(0).getHeight() > 0)
			{
				nboxheight = getChildAt(0).getHeight();
			}
			else
			{
				// Converts 200 dip to pixels with rounding; at density 2.0 this gives 400 px.
				nboxheight = (int) (DEFAULT_ROW_HEIGHT_DIP * getContext().getResources().getDisplayMetrics().density + 0.5f);
			}

			// 背景画像のサイズ
			int nwidth = background.getWidth();
			int nheight = background.getHeight();
			// 描画幅
			int ndivw = getWidth();
			int ndivh = nboxheight;
			// 描画エリア（本の背景）
			Rect dst = new Rect();

			// 描画元エリアを左上とサイズで規定
			Rect src = new Rect(0, 0, nwidth, nheight);
			// Bands are stacked at row height until they pass the bottom edge; each band stretches
			// the whole bitmap to fit.
			while (ntop < this.getHeight())
			{
				dst.set(0, ntop, 0 + ndivw, ntop + ndivh);
				canvas.drawBitmap(background, src, dst, null);
				ntop += ndivh;
			}
		}

		// Children are drawn after the bands, so they appear on top of the background.
		super.dispatchDraw(canvas);

	}
}
