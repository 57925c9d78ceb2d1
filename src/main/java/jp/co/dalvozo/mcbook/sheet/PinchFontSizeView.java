/*
 * Shows a transient overlay while the user pinches to change the font size: a glyph at the
 * starting size, an arrow, a glyph at the candidate size, and a row of twelve dots for levels 5 to
 * 16. showPreview sets both levels and fades the view in, hidePreview moves only the selected
 * level and commits it to the listener after a 200 ms quiet period, and clearPreview fades the
 * view out. The listener supplies and draws the preview character, so without
 * setPinchFontSizeCallback no glyphs are drawn and nothing is committed. All custom drawing
 * happens in dispatchDraw, on top of the inflated layout.
 */
package jp.co.dalvozo.mcbook.sheet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.ViewerMetrics;
import jp.co.dalvozo.mcbook.content.ViewerUtils;
import jp.co.dalvozo.mcbook.interfaces.PreviewController;

public class PinchFontSizeView extends LinearLayout implements PreviewController {
	private final Paint paint = new Paint();
	private final Rect bounds = new Rect();
	private final RectF iconRect = new RectF();
	private final float density;
	private final int baseFontSize;
	private final int accentColor;
	private final int disabledColor;
	private final int textColor;
	private final int layoutWidth;
	private PreviewController.PreviewListener callback = null;

	private int displayLevel = 0;
	private int selectedLevel = 0;
	/**
	 * Starts at the same CID that getDefaultPreviewCID returns and is replaced from the listener
	 * on each showPreview.
	 */
	private int previewCharCID = 0x34b;

	/**
	 * Reads selectedLevel when it runs, not when it is posted, so it reports the latest level.
	 */
	private final Runnable commitRunnable = new Runnable() {
		public final void run() {
			if (callback != null) {
				callback.onPreviewSelected(selectedLevel);
			}
		}
	};

	public PinchFontSizeView(Context context) {
		this(context, null);
	}

	public PinchFontSizeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		final Resources res = context.getResources();
		density = res.getDisplayMetrics().density;
		baseFontSize = Math.round(ViewerMetrics.getBaseFontSize(context));
		accentColor = ViewerUtils.getThemeColor(context, R.attr.mcbookAccentColor);
		disabledColor = ViewerUtils.getThemeColor(context, R.attr.mcbookDisabledColor);
		textColor = ViewerUtils.getThemeColor(context, android.R.attr.textColorPrimary);
		layoutWidth = getResources().getDimensionPixelSize(R.dimen.mor_pinchfontsize_layout_width);
		inflate(context, R.layout.mor_pinch_font_size, this);

		setVisibility(INVISIBLE);
	}

	/**
	 * Redraws only when at least one level actually changes; postInvalidate may be called from any
	 * thread.
	 */
	private void setLevels(int dislevel, int sellevel) {
		boolean dirty = false;

		if (displayLevel != dislevel) {
			displayLevel = dislevel;
			dirty = true;
		}

		if (selectedLevel != sellevel) {
			selectedLevel = sellevel;
			dirty = true;
		}

		if (dirty) {
			postInvalidate();
		}
	}

	@Override
	public final void clearPreview() {
		// The visibility check makes repeated calls harmless; the fade-out still plays because an
		// animation draws the view even while it is INVISIBLE.
		if (getVisibility() == VISIBLE) {
			setVisibility(INVISIBLE);
			final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(200);
			startAnimation(animation);
		}
	}

	@Override
	public final void showPreview(int level) {
		if (callback != null) {
			// Fetched each time the preview opens, so a changed preview character is picked up.
			previewCharCID = callback.getPreviewCharCID();
		}
		setLevels(level, level);
		if (getVisibility() != VISIBLE) {
			setVisibility(VISIBLE);
			final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(200);
			startAnimation(animation);
		}
	}

	/**
	 * Debounces the commit. Each new level cancels the pending callback and restarts the 200 ms
	 * wait, so only the last level reported within that window reaches onPreviewSelected.
	 * displayLevel keeps the value from showPreview, so the starting size stays visible.
	 */
	@Override
	public final void hidePreview(int level) {
		// A repeated report of the current level neither redraws nor restarts the timer.
		if (level != selectedLevel) {
			setLevels(displayLevel, level);
			removeCallbacks(commitRunnable);
			postDelayed(commitRunnable, 200);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		final int w = getWidth();
		final int h = getHeight();
		int left = 0, areaWidth = w;

		// On wide views the drawing area is capped at layoutWidth and centred, e.g. w=1000 and
		// layoutWidth=600 give left=200 and areaWidth=600.
		if (w > layoutWidth) {
			left = (w / 2) - (layoutWidth / 2);
			areaWidth = layoutWidth;
		}

		final Rect bounds = this.bounds;

		final float decorationWidthRate = 0.3f;
		// The left 30% of the area holds the arrow and the two glyphs; the remaining 70% (set
		// further down) holds the dots.
		bounds.set(left, 0, left + Math.round(areaWidth * decorationWidthRate), h);

		final int bw = bounds.width(), bh = bounds.height();
		final int centerY = bounds.top + Math.round(bh * 0.5f);

		// draw icon between the two preview chars
		final float iconSize = bw * 0.14f;
		iconRect.set(0, 0, iconSize, iconSize);
		iconRect.offset(bounds.left + (bw / 2) - (iconSize / 2), centerY - (iconSize / 2));
		SheetDrawHelper.drawRightArrow(canvas, iconRect, accentColor);

		final int halfBw = (bw / 2);
		final int levelx1 = bounds.left + halfBw - Math.round(bw * 0.34f);
		final int levelx2 = bounds.left + halfBw + Math.round(bw * 0.34f);

		// draw display level (preview char)
		final int disFontSize = baseFontSize * displayLevel / 72;
		if (callback != null) {
			// The colour is passed with its alpha byte cleared.
			callback.drawPreviewChar(canvas, previewCharCID, levelx1 - (disFontSize / 2), centerY - (disFontSize / 2),
					disFontSize, disFontSize, textColor & 0x00ffffff);
		}

		// draw selected level (preview char)
		final int selFontSize = Math.round(baseFontSize * selectedLevel / 72);
		if (callback != null) {
			callback.drawPreviewChar(canvas, previewCharCID, levelx2 - (selFontSize / 2), centerY - (selFontSize / 2),
					selFontSize, selFontSize, textColor & 0x00ffffff);
		}

		bounds.set(left + Math.round(areaWidth * decorationWidthRate), 0, left + areaWidth, h);

		final int bw2 = bounds.width(), bh2 = bounds.height();
		final float start = 0.14f, length = 0.72f;
		final Paint paint = this.paint;

		paint.reset();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(density * 2.0f);

		// Each dot's radius is 0.225 of one twelfth of the dot area's width, e.g. bw2=480 gives 9
		// px.
		final float radius = 0.225f * bw2 / 12.0f;
		final int cy = bounds.top + Math.round(bh2 * 0.5f);

		final int circleRadius = Math.round(radius);

		// draw one dot per level (levels 5 to 16)
		for (int i = 0; i <= 11; i++) {
			final int level = i + 5;
			// The selected level and all levels below it are filled accent dots, the starting
			// level is an accent ring, and higher levels are rings in disabledColor.
			if (level != selectedLevel) {
				if (level == displayLevel) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(accentColor);
				} else if (level < selectedLevel) {
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					paint.setColor(accentColor);
				} else {
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(disabledColor);
				}
			} else {
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setColor(accentColor);
			}

			// Dots run evenly from 14% to 86% of the area width, e.g. i=11 gives 0.86*bw2.
			final int cx = bounds.left + Math.round((i * length / 11.0f + start) * bw2);
			canvas.drawCircle(cx, cy, circleRadius, paint);
		}
	}

	@Override
	public int getDefaultPreviewCID() {
		// Matches the initial value of previewCharCID.
		return 0x34b;
	}

	@Override
	public String getDefaultPreviewCIDString() {
		return "あ";
	}

	public void setPinchFontSizeCallback(PreviewController.PreviewListener callback) {
		this.callback = callback;
	}
}
