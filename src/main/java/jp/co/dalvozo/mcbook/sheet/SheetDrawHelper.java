/*
 * Static drawing helpers for the page sheet: a gradient shadow along the spine between facing
 * pages, filled triangle arrows, and a copy of SheetParams text settings into a Bookform. The
 * drawing methods share one static Paint, Rect and Path, so each call resets the object it reuses
 * before drawing. A static check at class load records whether WebChromeClient exposes
 * getDefaultVideoPoster.
 */
package jp.co.dalvozo.mcbook.sheet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.webkit.WebChromeClient;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.SheetDrawUtils;

public final class SheetDrawHelper {
	
	/**
	 * Alpha ramps from transparent to half-opaque black, matched stop for stop with shadowStops;
	 * the light set holds the same ramp in white.
	 */
	private static final int[] shadowColorsDark = {
		0x00000000,
		0x20000000,
		0x40000000,
		0x80000000
	};
	
	private static final int[] shadowColorsLight = {
		0x00FFFFFF,
		0x20FFFFFF,
		0x40FFFFFF,
		0x80FFFFFF
	};
	
	/**
	 * Positions along the gradient; alpha stays low until 80% of the way to the spine centre, then
	 * rises steeply, so the shadow hugs the spine.
	 */
	private static final float[] shadowStops = {
		0f,
		0.8f,
		0.95f,
		1f
	};
	
	/**
	 * Shared scratch objects reused by every drawing call, so no drawing call allocates these per
	 * frame.
	 */
	private static final Paint fillPaint = new Paint();
	private static final Rect clipRect = new Rect();
	
	private static final Path arrowPath = new Path();
	
	public static final boolean hasVideoPosterApi;
	
	private static Bitmap bitmapCache;
	
	/**
	 * Draws nothing unless at least one of leftPage or rightPage is set. The band is nodoWidth
	 * wide and centred on width/2; for width 1000 and nodoWidth 40 it spans 480 to 520 before
	 * getDrawPositionX maps each edge.
	 */
	static void drawSpineShadow(Context context, Canvas canvas, int width, int height, boolean darkMode, boolean leftPage, boolean rightPage, SheetDrawUtils.SheetDrawParams drawParams) {
		synchronized (fillPaint) {
			if (leftPage || rightPage) {
				int nodoWidth = context.getResources().getDimensionPixelSize(R.dimen.mor_sheet_nodo_width);
				clipRect.set(drawParams.getDrawPositionX(width/2 - nodoWidth/2), 0, drawParams.getDrawPositionX(width/2 + nodoWidth/2), height);
				
				// The gradient runs from the band's left edge to its centre and MIRROR tiling
				// reflects it past the centre, so the darkest point sits on the spine. Dark mode
				// picks the white ramp so the shadow stays visible.
				LinearGradient lg = new LinearGradient(clipRect.left, 0, clipRect.centerX(), 0, darkMode ? shadowColorsLight : shadowColorsDark, shadowStops, Shader.TileMode.MIRROR);
				
				fillPaint.reset();
				fillPaint.setShader(lg);
				
				// The gradient is built on the full band before the rect is halved, so a single
				// page still gets its half of the centred shadow rather than a shifted one.
				if (leftPage && !rightPage) {
					clipRect.right = clipRect.centerX();
				} else if (rightPage && !leftPage) {
					clipRect.left = clipRect.centerX();
				}
				
				canvas.drawRect(clipRect, fillPaint);
			}
		}
	}
	
	static void drawLeftArrow(Canvas canvas, RectF arrowRect, int color) {
		fillPaint.reset();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(color);
		fillPaint.setStyle(Paint.Style.FILL);
		
		arrowPath.reset();
		arrowPath.moveTo(arrowRect.right, arrowRect.top);
		arrowPath.lineTo(arrowRect.left, arrowRect.centerY());
		arrowPath.lineTo(arrowRect.right, arrowRect.bottom);
		
		canvas.drawPath(arrowPath, fillPaint);
	}
	
	static void drawRightArrow(Canvas canvas, RectF arrowRect, int color) {
		fillPaint.reset();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(color);
		fillPaint.setStyle(Paint.Style.FILL);
		
		arrowPath.reset();
		arrowPath.moveTo(arrowRect.left, arrowRect.top);
		arrowPath.lineTo(arrowRect.right, arrowRect.centerY());
		arrowPath.lineTo(arrowRect.left, arrowRect.bottom);
		
		canvas.drawPath(arrowPath, fillPaint);
	}
	
	// WebChromeClient#getDefaultVideoPoster が存在するかを調べる
	static {
		// getMethod looks up the public no-argument method by reflection; a security refusal is
		// treated the same as the method being absent.
		boolean bApi;
		try {
			WebChromeClient.class.getMethod("getDefaultVideoPoster");
			bApi = true;
		} catch (SecurityException e) {
			bApi = false;
		} catch (NoSuchMethodException e) {
			bApi = false;
		}

		hasVideoPosterApi = bApi;
	}
	
	/**
	 * One charactorSize value sets both character height and width.
	 */
	static void applyTextSettings(SheetParams params, Bookform bookform) {
		bookform.setTextDir(params.direction);
        bookform.setbRuby(params.ruby);
        bookform.setDanNum(params.autoColumn);
        bookform.setfNoKanji(params.kanjiFont);
        bookform.setfNoKana(params.kanaFont);
        bookform.setfNoRoman(params.romanFont);
        bookform.setCharSizeH(params.charactorSize);
        bookform.setCharSizeW(params.charactorSize);
        bookform.setJiOkuri(params.charactorFeed);
        bookform.setGyoOkuri(params.lineFeed);
        bookform.setCharColor(params.textColor);
	}
	
}
