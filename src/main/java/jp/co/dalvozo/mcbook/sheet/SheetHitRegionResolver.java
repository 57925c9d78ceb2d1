/*
 * Maps a touch point in a w by h sheet to an action code. The area is cut into quarters on each
 * axis, the point is turned into one of twelve edge regions, and the tap-area table for the view's
 * direction picks the result. A touch in the middle cells of the two inner rows returns 3, and the
 * other callbacks do nothing.
 */
package jp.co.dalvozo.mcbook.sheet;

import jp.co.dalvozo.mcbook.interfaces.SheetTouchHandler;
import jp.co.dalvozo.mcbook.preferences.ViewSettings;

public final class SheetHitRegionResolver implements SheetTouchHandler
{
	private final ViewSettings settings;


	public SheetHitRegionResolver(ViewSettings settings)
	{
		this.settings = settings;
	}


	@Override
	public final int handleTouch(SheetView sheetView, int x, int y, int w, int h)
	{
		int res = 0;

		int hitIndex;

		// These are the quarter boundaries. For example, w=400 gives 100, 200 and 300, so x=150
		// falls in column 1.
		int x0 = w / 4;
		int x1 = w / 2;
		int x2 = (w * 3) / 4;

		int y0 = h / 4;
		int y1 = h / 2;
		int y2 = (h * 3) / 4;

		if (x < x0) {
			hitIndex = 0;
		}
		else if (x < x1) {
			hitIndex = 1;
		}
		else if (x < x2) {
			hitIndex = 2;
		}
		else {
			hitIndex = 3;
		}

		// The top row keeps the column index 0 to 3. The inner rows keep only the outer columns,
		// as 4 to 7.
		if (y < y0)
		{
		}
		else if (y < y1)
		{
			if (hitIndex == 0) {
				hitIndex = 4;
			}
			else if (hitIndex == 3) {
				hitIndex = 5;
			}
			else {
				hitIndex = -1;
			}
		}
		else if (y < y2)
		{
			if (hitIndex == 0) {
				hitIndex = 6;
			}
			else if (hitIndex == 3) {
				hitIndex = 7;
			}
			else {
				hitIndex = -1;
			}
		}
		else
		{
			// bottom row: one region per column
			if (hitIndex == 1) {
				hitIndex = 9;
			}
			else if (hitIndex == 2) {
				hitIndex = 10;
			}
			else if (hitIndex == 3) {
				hitIndex = 11;
			}
			else {
				hitIndex = 8;
			}
		}

		if (hitIndex == -1)
		{
			// Centre cells return 3 without reading the tap-area table, even when the view is
			// null.
			res = 3;
		}
		else if (sheetView != null)
		{
			// A direction of 1 selects the vertical table. A region past the table's length, or an
			// entry other than 1 or 2, leaves the result at 0.
			int[] tapArea = (sheetView.getParams().direction == 1) ? this.settings.verticalTapArea : this.settings.horizontalTapArea;
			if (hitIndex >= 0 && hitIndex < tapArea.length)
			{
				switch (tapArea[hitIndex])
				{
					case 1:
						res = 1;
						break;
					case 2:
						res = 2;
						break;
					default:
						break;
				}
			}
		}

		return res;
	}


	@Override
	public final void onTouchBegin()
	{
	}


	@Override
	public final void onTouchEnd()
	{
	}


	@Override
	public final void cancelTouch()
	{
	}


	@Override
	public final int getType()
	{
		return 0;
	}
}
