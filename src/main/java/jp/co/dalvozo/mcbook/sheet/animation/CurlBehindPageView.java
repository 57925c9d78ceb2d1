/*
 * Draws the part of the page that shows behind a curling sheet. It clips to the quadrilateral in
 * the flip's behindQuad, copies the page bitmap into it unscaled, then lays a fading tint over it
 * that starts at the fold. Both quads are read from the shared CurlPageFlip on every draw, so the
 * caller updates them and invalidates this view to animate.
 */
package jp.co.dalvozo.mcbook.sheet.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;

import jp.co.dalvozo.mcbook.interfaces.PageSurface;

final class CurlBehindPageView extends View {
	private final RectF bounds;
	private final Paint paint = new Paint();
	private final Path path = new Path();
	private final Rect clipRect = new Rect();
	/**
	 * Reused on each draw to hold the four behindQuad corners, so onDraw allocates no points.
	 */
	private final PointF pointArray[] = new PointF[] { 
			new PointF(),new PointF(),new PointF(),new PointF()};

	private final CurlPageFlip pageFlip;
	private final PageSurface flipState;
	
	Bitmap pageBitmap = null;
	
	private static boolean debug = false;
	private static String TAG = "CurlBehindPageView";
	
	public CurlBehindPageView(Context context, RectF bounds, CurlPageFlip pageFlip, PageSurface pageTurner) {
		super(context);
		this.bounds = bounds;
		this.pageFlip = pageFlip;
		this.flipState = pageTurner;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (debug) Log.d(TAG, "[onDraw]<I>");
		
		super.onDraw(canvas);
		canvas.drawColor(0x00000000);
		
		boolean flipped = false;
		if (flipState != null) {
			flipped = flipState.isFlipped();
		}
		
		pointArray[0].set(
				this.pageFlip.behindQuad.a.x,
				this.pageFlip.behindQuad.a.y);
		pointArray[1].set(
				this.pageFlip.behindQuad.b.x,
				this.pageFlip.behindQuad.b.y);
		pointArray[2].set(
				this.pageFlip.behindQuad.c.x,
				this.pageFlip.behindQuad.c.y);
		pointArray[3].set(
				this.pageFlip.behindQuad.d.x,
				this.pageFlip.behindQuad.d.y);
		
		PointF points[] = pointArray;
		if (points != null) {
			// Corners a, b, c, d are joined in that order, so they must go around the quad for the
			// clip to be a simple polygon; the clip stays in force for the tint drawn below.
			path.reset();
			for (int i = 0; i < points.length; i++) {
				if (i == 0) path.moveTo(points[i].x, points[i].y);
				else path.lineTo(points[i].x, points[i].y);
			}
			canvas.clipPath(path);
		}
		
		if (pageBitmap != null) {
			// Source and destination rectangles are the same, so the bounds-sized top-left region
			// of the bitmap is copied one to one. The lock is the bitmap's own monitor, which the
			// image views in this package also take while drawing.
			synchronized (pageBitmap) {
				clipRect.left = 0;
				clipRect.top = 0;
				clipRect.right = (int)bounds.width();
				clipRect.bottom = (int)bounds.height();
				canvas.drawBitmap(pageBitmap, clipRect, clipRect, null);
			}
		}
		
		// The gradient runs from fold corner a to a point mirrored past a, away from b. With
		// a=(100,50) and b=(80,50) it ends at (120,50); CLAMP keeps alpha 80 on b's side of a and
		// full transparency beyond the end.
		float f1 = this.pageFlip.foldQuad.a.x;
		float f2 = this.pageFlip.foldQuad.a.y;
		float f3 = this.pageFlip.foldQuad.a.x
		 + (this.pageFlip.foldQuad.a.x - this.pageFlip.foldQuad.b.x);
		float f4 = this.pageFlip.foldQuad.a.y
		 + (this.pageFlip.foldQuad.a.y - this.pageFlip.foldQuad.b.y);
		
		LinearGradient localLinearGradient = null;
		if (this.pageFlip.reverse) {
				// White tint when the surface is flipped, black shade otherwise; the rectangle
				// spans the whole bounds, but only the clipped quad is painted.
				localLinearGradient = flipped ? new LinearGradient(f1, f2, f3, f4,Color.argb(80, 255, 255, 255), Color.argb(0, 255, 255, 255),Shader.TileMode.CLAMP) :
						new LinearGradient(f1, f2, f3, f4,Color.argb(80, 0, 0, 0), Color.argb(0, 0, 0, 0),Shader.TileMode.CLAMP);
		} else {
			localLinearGradient = flipped ? new LinearGradient(f1, f2, f3, f4,Color.argb(80, 255, 255, 255), Color.argb(0, 255, 255, 255),Shader.TileMode.CLAMP) : 
				new LinearGradient(f1, f2, f3, f4,Color.argb(80, 0, 0, 0), Color.argb(0, 0, 0, 0),Shader.TileMode.CLAMP);
		}
		paint.setShader(localLinearGradient);
		canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, paint);
		
		if (debug) Log.d(TAG, "[onDraw]<O>");
	}
}
