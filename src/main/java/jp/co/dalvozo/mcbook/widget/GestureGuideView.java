/*
 * Draws a circular gesture guide overlay, with container and child sharing one Paint, Path and
 * RectF and the theme colors cached by loadColors. The container paints a filled, outlined
 * background circle and an optional small info line above its center, then lets its child draw on
 * top. The child draws accent arcs, triangle arrowheads and a larger guide label. setInfo pushes
 * the label, alignment mode and direction bit mask into the child and invalidates both views.
 * Geometry is centered on half of the mor_gesture_guide width and height dimensions, not on the
 * measured view size, and every length is scaled by display density.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.content.ViewerUtils;

/**
 * ジェスチャーガイドのオーバーレイ表示用キャンバスを持つコンテナView
 *
 */
public class GestureGuideView extends FrameLayout {
	/**
	 * Turns density-independent constants into pixels for both views; on a density of 2.0 the
	 * circle radius of 64 becomes 128 px.
	 */
	private final float density;
	private int accentColor;
	private int disabledColor;
	private int primaryTextColor;
	private int secondaryTextColor;
	private int menuBackgroundColor;

	// 描画用オブジェクト
	private Paint paint = new Paint();
	/**
	 * Reused by the inner arrow view on every onDraw, which resets the path or sets the rect
	 * before each use.
	 */
	private Path path = new Path();
	private RectF rect = new RectF();

	// 子Views
	private GestureArrowView foreGroundView = null;	// 縦横矢印描画用

	// 情報テキスト
	private String info = null;

	/**
	 * コンストラクタ
	 */
	@SuppressWarnings("deprecation")
	public GestureGuideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Read before the child is created because the child's onDraw reaches this field through
		// the outer instance.
		density = context.getResources().getDisplayMetrics().density;
		loadColors(context);

		// 描画用View
		foreGroundView = new GestureArrowView(context, attrs, defStyle);
		// Added after the colors are loaded and sized to fill this container, so its drawing
		// covers the whole guide area.
		addView(foreGroundView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	}

	/**
	 * 縦横矢印、ガイドテキストの色情報をロードする
	 */
	public final void loadColors(Context context) {
		// Colors are cached here and only read at draw time, so calling this again after a theme
		// change shows nothing new until the views are invalidated.
		accentColor          = ViewerUtils.getThemeColor(context, R.attr.mcbookAccentColor);
		disabledColor        = ViewerUtils.getThemeColor(context, R.attr.mcbookDisabledColor);
		primaryTextColor     = ViewerUtils.getThemeColor(context, android.R.attr.textColorPrimary);
		secondaryTextColor   = ViewerUtils.getThemeColor(context, android.R.attr.textColorSecondary);
		menuBackgroundColor  = ViewerUtils.getThemeColor(context, R.attr.mcbookMenuBackgroundTransparent);
	}

	/**
	 * 背景円と情報テキストを描画する
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The center comes from these resources on every draw, so a 300 px width gives cx 150
		// whatever size the view was laid out at.
		int width  = getResources().getDimensionPixelSize(R.dimen.mor_gesture_guide_width);
		int height = getResources().getDimensionPixelSize(R.dimen.mor_gesture_guide_height);
		int cx     = width / 2;
		int cy     = height / 2;

		// 背景円を描画
		paint.reset();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(density * 2);
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setColor(menuBackgroundColor);
		// The first pass fills the disc with the menu background, and the second outlines the same
		// radius in disabledColor with a stroke 2 density units wide.
		canvas.drawCircle(cx, cy, density * 64, paint);
		paint.setStyle(Style.STROKE);
		paint.setColor(disabledColor);
		canvas.drawCircle(cx, cy, density * 64, paint);

		// 情報テキストを上部に描画
		if (null != info) {
			paint.reset();
			paint.setAntiAlias(true);
			paint.setColor(secondaryTextColor);
			paint.setTextAlign(Align.CENTER);
			paint.setTextSize(density * 9);
			FontMetrics fm = paint.getFontMetrics();
			// The baseline sits 53 density units above center, shifted so the glyphs center on
			// that point; at density 1 with ascent -8 and descent 2, y = cy - 53 + 4 - 2 = cy -
			// 51.
			canvas.drawText(info, cx, cy + density * -53 - fm.ascent / 2 - fm.descent, paint);
		}

		// Called last so the child arrow view paints over the circle and the info text.
		super.dispatchDraw(canvas);
	}

	/**
	 * 縦横矢印描画用Viewを取得する
	 */
	public View getForeGroundView() {
		return foreGroundView;
	}

	/**
	 * 縦横矢印用Viewにテキストと矢印方向の対象を設定し再描画させる
	 */
	public void setInfo(String text, int align, int direction, String info) {
		// Both the child and this view are invalidated so the info text is redrawn too, and a
		// null info draws no text.
		foreGroundView.text           = text;
		foreGroundView.textAlignMode  = align;
		foreGroundView.directions     = direction;
		foreGroundView.postInvalidate();
		this.info                     = info;
		postInvalidate();
	}

	/**
	 * 縦横矢印描画用キャンバス
	 *
	 */
	final class GestureArrowView extends View {
		String text           = "";
		int    textAlignMode  = 2;	// 2:上, 1:左, 4:右
		/**
		 * Bit mask of arrows to show: 1 left, 2 up, 4 right, 8 down, combined with OR; 0 draws no
		 * arcs or arrowheads.
		 */
		int    directions     = 0;

		public GestureArrowView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		protected final void onDraw(Canvas canvas) {
			int width     = getResources().getDimensionPixelSize(R.dimen.mor_gesture_guide_width);
			int height    = getResources().getDimensionPixelSize(R.dimen.mor_gesture_guide_height);
			// radius matches the background circle, and radius2 puts the arrowhead bases 6 density
			// units outside it; trisize is the base width and trisize2 the arrowhead depth.
			int radius    = Math.round(density * 64f);
			int radius2   = Math.round(density * 70f);
			int trisize   = Math.round(density * 22f);
			int trisize2  = Math.round(density * 11f);
			int fontsize  = Math.round(density * 15f);
			int cx        = width / 2;
			int cy        = height / 2;

			// 方向ごとの円弧を描画
			paint.reset();
			paint.setAntiAlias(true);
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(Math.round(density * 2));
			paint.setStrokeCap(Cap.SQUARE);
			paint.setColor(accentColor);
			rect.set(0, 0, radius * 2, radius * 2);
			// Centers the bounding square of the circle on (cx, cy) so the arcs lie on the
			// background circle's edge.
			rect.offset(cx - rect.width() / 2, cy - rect.height() / 2);
			// Angles run clockwise from the positive x axis, so each 90 degree arc is centered on
			// its direction: 135 to 225 left, 225 to 315 up, 315 to 45 right, 45 to 135 down.
			if ((directions & 1) != 0) canvas.drawArc(rect, 135, 90, false, paint);
			if ((directions & 2) != 0) canvas.drawArc(rect, 225, 90, false, paint);
			if ((directions & 4) != 0) canvas.drawArc(rect, 315, 90, false, paint);
			if ((directions & 8) != 0) canvas.drawArc(rect, 45, 90, false, paint);

			paint.reset();
			paint.setAntiAlias(true);
			paint.setStyle(Style.FILL);
			paint.setColor(accentColor);
			// 左向き三角
			if ((directions & 1) != 0) {
				path.reset();
				// At density 1 the base runs from (cx-70, cy-11) to (cx-70, cy+11) and the apex is
				// at (cx-81, cy); the other three triangles mirror this on their axes.
				path.moveTo(cx - radius2,				cy - trisize / 2);
				path.lineTo(cx - radius2,				cy + trisize / 2);
				path.lineTo(cx - (radius2 + trisize2),	cy);
				canvas.drawPath(path, paint);
			}
			// 上向き三角
			if ((directions & 2) != 0) {
				path.reset();
				path.moveTo(cx - (trisize / 2),	cy - radius2);
				path.lineTo(cx + (trisize / 2),	cy - radius2);
				path.lineTo(cx,					cy - (radius2 + trisize2));
				canvas.drawPath(path, paint);
			}
			// 右向き三角
			if ((directions & 4) != 0) {
				path.reset();
				path.moveTo(cx + radius2,				cy - trisize / 2);
				path.lineTo(cx + radius2,				cy + trisize / 2);
				path.lineTo(cx + (radius2 + trisize2),	cy);
				canvas.drawPath(path, paint);
			}
			// 下向き三角
			if ((directions & 8) != 0) {
				path.reset();
				path.moveTo(cx - (trisize / 2),	cy + radius2);
				path.lineTo(cx + (trisize / 2),	cy + radius2);
				path.lineTo(cx,					cy + (radius2 + trisize2));
				canvas.drawPath(path, paint);
			}

			// ガイドテキストを描画
			if (!TextUtils.isEmpty(text)) {
				paint.reset();
				paint.setAntiAlias(true);
				paint.setColor(primaryTextColor);
				if (textAlignMode == 2) {
					paint.setTextAlign(Align.CENTER);
					paint.setTextSize(fontsize);
					FontMetrics fm = paint.getFontMetrics();
					// A label of seven or more characters sits lower, 22 rather than 38 density
					// units above center; a six-character label at density 2 gets ofs_y = -76.
					float ofs_px = (text.length() >= 7) ? -22f : -38f;	// 文字数7以上 or それ以下
					int   ofs_y  = Math.round(density * ofs_px);
					canvas.drawText(text, cx, cy + ofs_y - fm.ascent / 2 - fm.descent, paint);
				} else if (textAlignMode == 1) {
					paint.setTextAlign(Align.LEFT);
					paint.setTextSize(fontsize);
					FontMetrics fm = paint.getFontMetrics();
					// Left alignment starts the text 50 density units left of center; the
					// right-aligned branch ends it 50 units right. A textAlignMode other than 2, 1
					// or 4 draws no label.
					int ofs_x = Math.round(density * -50);
					canvas.drawText(text, cx + ofs_x, cy - fm.ascent / 2 - fm.descent, paint);
				} else if (textAlignMode == 4) {
					paint.setTextAlign(Align.RIGHT);
					paint.setTextSize(fontsize);
					FontMetrics fm = paint.getFontMetrics();
					int ofs_x = Math.round(density * 50);
					canvas.drawText(text, cx + ofs_x, cy - fm.ascent / 2 - fm.descent, paint);
				}
			}

			super.onDraw(canvas);
		}
	}
}
