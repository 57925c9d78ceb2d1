package jp.co.dalvozo.mecl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

/**
 * Draws a composed sheet onto a Canvas. Element positions are sheet pixels; SheetDrawParams maps
 * them onto the canvas. Characters come from the engine as pixels: the buffer handed to the
 * rasterize calls holds the width and height of the area in its first two ints, followed by that
 * many ARGB pixels row by row; x, y and scale place the sheet in that area as SheetDrawParams
 * does. A result of 0 or less means nothing was drawn.
 */
public final class SheetDrawUtils
{
	/**
	 * Maps sheet coordinates to a target of width x height pixels: x * scalingFactor + offsetX.
	 */
	public static class SheetDrawParams
	{
		public int width = 0;
		public int height = 0;
		public int offsetX = 0;
		public int offsetY = 0;
		public float scalingFactor = 1.0f;

		public void set(int width, int height, int offsetX, int offsetY, float scalingFactor)
		{
			this.width = width;
			this.height = height;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.scalingFactor = scalingFactor;
		}

		public int getDrawPositionX(int x)
		{
			return Math.round(x * scalingFactor) + offsetX;
		}

		public int getDrawPositionY(int y)
		{
			return Math.round(y * scalingFactor) + offsetY;
		}

		public int getDrawSize(int size)
		{
			return Math.round(size * scalingFactor);
		}

		public float getDrawSize(float size)
		{
			return size * scalingFactor;
		}
	}

	/**
	 * Supplies the bytes of images the sheet refers to; each method returns null when nothing can
	 * be read.
	 */
	public interface SheetDrawCallback
	{
		/**
		 * Draws in place of an image that cannot be decoded; rect is in canvas pixels.
		 */
		void drawAlternateImage(Canvas canvas, Rect rect, SheetDrawParams drawParams);
		byte[] getGaijiByteArray(SheetGaijiInfo sheetGaijiInfo);
		byte[] getImageByteArray(SheetImgInfo sheetImgInfo, int pageIndex);
		byte[] getVideoPosterByteArray(SheetVideoInfo sheetVideoInfo);
	}

	private static final Paint paint = new Paint();
	private static final Paint pitchPaint = new Paint();

	private static int linkColor = 0xFF0000FF;
	private static boolean disableLinkColor = false;
	private static boolean cjkEnabled = false;
	private static boolean fitPageSpreadCenterImageToScreen = false;

	private SheetDrawUtils()
	{
	}

	/**
	 * Only the default link colour is drawn on the Java side; the engine colours visited and
	 * reading links itself.
	 */
	static void setLinkColor(int defaultLinkColor, int visitedLinkColor, int readingLinkColor)
	{
		linkColor = defaultLinkColor;
	}

	static void setDisableLinkColor(boolean disable)
	{
		disableLinkColor = disable;
	}

	static void enableCJK()
	{
		cjkEnabled = true;
	}

	/**
	 * No viewer variant of this library sets the honto layout rules, so this is always false.
	 */
	public static boolean isHonto()
	{
		return false;
	}

	public static boolean isFitPageSpreadCenterImageToScreen()
	{
		return fitPageSpreadCenterImageToScreen;
	}

	public static void setFitPageSpreadCenterImageToScreen(boolean fit)
	{
		fitPageSpreadCenterImageToScreen = fit;
	}

	/**
	 * Pitch the engine asks for while composing. With CJK enabled, a proportional horizontal
	 * character gets the advance of the platform font at the nominal pitch; otherwise the nominal
	 * pitch stays.
	 */
	static int getPitch(int fontNo, int sheetNo, int charCode, boolean horizontal, boolean vertical, boolean proportional, int charPitch)
	{
		if (!cjkEnabled || !proportional || vertical || !Character.isValidCodePoint(charCode))
			return charPitch;
		synchronized (pitchPaint) {
			pitchPaint.setTextSize(charPitch);
			return Math.round(pitchPaint.measureText(new String(Character.toChars(charCode))));
		}
	}

	/**
	 * Area of the sheet an image occupies, in sheet pixels, cut to the sheet area. A spread-centre
	 * image spans the whole width with fitLarge, and is centred otherwise.
	 */
	static Rect getSheetImageClipRect(SheetImgInfo img, int areaWidth, int areaHeight, boolean fitLarge)
	{
		int x = img.getImgPosX();
		int w = img.getWidth();
		if (img.getSpreadPos() == 1) {
			x = fitLarge ? 0 : (areaWidth - w) / 2;
			w = fitLarge ? areaWidth : w;
		}
		Rect rect = new Rect(x, img.getImgPosY(), x + w, img.getImgPosY() + img.getHeight());
		if (!rect.intersect(0, 0, areaWidth, areaHeight))
			rect.setEmpty();
		return rect;
	}

	/**
	 * Where a decoded image of imageWidth x imageHeight is drawn: inside the image's area, or, for
	 * an image shown separately or one of no page (img null, as a linked image), inside the whole
	 * view, whether or not a spread is shown. The aspect ratio is kept and the image centred; with
	 * FIT_MODE_NONE it is never enlarged.
	 */
	public static Rect calculateSheetImageDrawRect(SheetImgInfo img, int viewWidth, int viewHeight, boolean spread, int imageWidth, int imageHeight)
	{
		Rect box = img == null || img.getViewmode() == SheetImgInfo.VIEW_MODE_SEPARATION
				? new Rect(0, 0, viewWidth, viewHeight) : new Rect(img.getImgRect());
		if (imageWidth <= 0 || imageHeight <= 0)
			return box;
		float scale = Math.min((float) box.width() / imageWidth, (float) box.height() / imageHeight);
		if (img != null && img.getFitmode() == SheetImgInfo.FIT_MODE_NONE && scale > 1.0f)
			scale = 1.0f;
		int w = Math.round(imageWidth * scale);
		int h = Math.round(imageHeight * scale);
		int left = box.left + (box.width() - w) / 2;
		int top = box.top + (box.height() - h) / 2;
		return new Rect(left, top, left + w, top + h);
	}

	/**
	 * Character backgrounds and boxes, which lie under images and text.
	 */
	public static void drawSheetBackgroundElements(Canvas canvas, SheetInfo sheetInfo, int width, int height, boolean nega, SheetDrawParams params, SheetDrawCallback callback)
	{
		if (sheetInfo == null)
			return;
		if (sheetInfo.bgs != null) {
			for (SheetBgInfo bg : sheetInfo.bgs)
				drawBg(canvas, bg, nega, params);
		}
		if (sheetInfo.rects != null) {
			for (SheetRectInfo rect : sheetInfo.rects)
				drawRect(canvas, rect, nega, params);
		}
	}

	/**
	 * Images, lines, characters and gaiji, in that order. width and height are the sheet size the
	 * images are fitted in.
	 */
	public static void drawSheetForegroundElements(Canvas canvas, SheetInfo sheetInfo, int width, int height, RangeColor[] colors, boolean nega, SheetDrawParams params, SheetDrawCallback callback)
	{
		if (sheetInfo == null)
			return;
		for (int i = 0; i < sheetInfo.getImgCount(); i++)
			drawImage(canvas, sheetInfo.getImgInfo(i), width, height, params, callback);
		if (sheetInfo.lines != null) {
			for (SheetLineInfo line : sheetInfo.lines)
				drawLine(canvas, line, nega, params);
		}
		drawSheetInfoCharacters(canvas, sheetInfo, colors, false, nega, params);
		drawSheetInfoGaijiImages(canvas, sheetInfo, colors, false, nega, params, callback);
	}

	/**
	 * The caption of image index: backgrounds, boxes, lines, characters and gaiji. The canvas is
	 * width x height pixels; params place the caption's origin at its top-left corner.
	 */
	public static void drawSheetImageCaptionElements(Canvas canvas, SheetInfo sheetInfo, int index, int width, int height, RangeColor[] colors, boolean nega, SheetDrawParams params, SheetDrawCallback callback)
	{
		SheetImgInfo img = sheetInfo.getImgInfo(index);
		if (img == null || width <= 0 || height <= 0)
			return;
		for (int i = 0; i < img.getCapCharBgCount(); i++)
			drawBg(canvas, img.getCapCharBgInfo(i), nega, params);
		for (int i = 0; i < img.getCapRectCount(); i++)
			drawRect(canvas, img.getCapRectInfo(i), nega, params);
		for (int i = 0; i < img.getCapLineCount(); i++)
			drawLine(canvas, img.getCapLineInfo(i), nega, params);
		int[] area = newArea(width, height);
		if (sheetInfo.mecl.rasterizeCaptionChar(area, index) > 0)
			drawArea(canvas, area, nega);
		int saveCount = saveNegaLayer(canvas, nega);
		for (int i = 0; i < img.getCapGaijiCount(); i++)
			drawGaiji(canvas, img.getCapGaijiInfo(i), colors, false, params, callback);
		if (nega)
			canvas.restoreToCount(saveCount);
	}

	/**
	 * The sheet's characters over the params area, in the colours of the ranges they fall in.
	 * With clip set, only the params area is touched (always the case for characters).
	 */
	public static void drawSheetInfoCharacters(Canvas canvas, SheetInfo sheetInfo, RangeColor[] colors, boolean clip, boolean nega, SheetDrawParams params)
	{
		if (sheetInfo == null || params.width <= 0 || params.height <= 0)
			return;
		int[] area = newArea(params.width, params.height);
		if (sheetInfo.mecl.rasterizeChar(area, sheetInfo.sheetNo, params.offsetX, params.offsetY, 0, params.scalingFactor, colors, false) > 0)
			drawArea(canvas, area, nega);
	}

	/**
	 * Gaiji images of the sheet. One that falls in a colour range is tinted with it. With clip
	 * set, images outside the params area are skipped.
	 */
	public static void drawSheetInfoGaijiImages(Canvas canvas, SheetInfo sheetInfo, RangeColor[] colors, boolean clip, boolean nega, SheetDrawParams params, SheetDrawCallback callback)
	{
		if (sheetInfo == null || sheetInfo.gaijis == null)
			return;
		int saveCount = saveNegaLayer(canvas, nega);
		for (SheetGaijiInfo gaiji : sheetInfo.gaijis)
			drawGaiji(canvas, gaiji, colors, clip, params, callback);
		if (nega)
			canvas.restoreToCount(saveCount);
	}

	/**
	 * In nega mode, a layer that turns the colours of what is drawn on it around and keeps their
	 * alpha, as drawArea does; its save count for restoreToCount. Otherwise -1 and no layer.
	 */
	private static int saveNegaLayer(Canvas canvas, boolean nega)
	{
		if (!nega)
			return -1;
		Paint layerPaint = new Paint();
		layerPaint.setColorFilter(new ColorMatrixColorFilter(new float[] { -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 }));
		return canvas.saveLayer(null, layerPaint, Canvas.ALL_SAVE_FLAG);
	}

	private static int[] newArea(int width, int height)
	{
		int[] area = new int[2 + width * height];
		area[0] = width;
		area[1] = height;
		return area;
	}

	/**
	 * Nega mode turns the colours of drawn pixels around and keeps their alpha.
	 */
	private static void drawArea(Canvas canvas, int[] area, boolean nega)
	{
		if (nega) {
			for (int i = 2; i < area.length; i++) {
				if ((area[i] >>> 24) != 0)
					area[i] ^= 0x00FFFFFF;
			}
		}
		canvas.drawBitmap(area, 2, area[0], 0, 0, area[0], area[1], true, null);
	}

	private static int color(int color, boolean nega)
	{
		return nega ? color ^ 0x00FFFFFF : color;
	}

	private static Rect mapRect(SheetDrawParams params, int x, int y, int width, int height)
	{
		return new Rect(params.getDrawPositionX(x), params.getDrawPositionY(y), params.getDrawPositionX(x + width), params.getDrawPositionY(y + height));
	}

	private static void drawBg(Canvas canvas, SheetBgInfo bg, boolean nega, SheetDrawParams params)
	{
		synchronized (paint) {
			paint.reset();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color(bg.color, nega));
			canvas.drawRect(mapRect(params, bg.posX, bg.posY, bg.width, bg.height), paint);
		}
	}

	private static void drawRect(Canvas canvas, SheetRectInfo rect, boolean nega, SheetDrawParams params)
	{
		Rect r = mapRect(params, rect.posX, rect.posY, rect.width, rect.height);
		synchronized (paint) {
			paint.reset();
			if ((rect.fillColor >>> 24) != 0) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(color(rect.fillColor, nega));
				canvas.drawRect(r, paint);
			}
			int borderColor = (rect.anchorID != 0 && !disableLinkColor) ? linkColor : rect.borderColor;
			if (rect.borderWidth > 0 && (borderColor >>> 24) != 0) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(params.getDrawSize((float) rect.borderWidth));
				paint.setColor(color(borderColor, nega));
				canvas.drawRect(r, paint);
			}
		}
	}

	private static void drawLine(Canvas canvas, SheetLineInfo line, boolean nega, SheetDrawParams params)
	{
		float width = Math.max(1.0f, params.getDrawSize((float) line.width));
		synchronized (paint) {
			paint.reset();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(width);
			paint.setColor(color((line.anchorID != 0 && !disableLinkColor) ? linkColor : line.color, nega));
			if (line.style == 1)
				paint.setPathEffect(new DashPathEffect(new float[] { width, width }, 0));
			else if (line.style == 2)
				paint.setPathEffect(new DashPathEffect(new float[] { width * 3, width * 2 }, 0));
			canvas.drawLine(params.getDrawPositionX(line.startX), params.getDrawPositionY(line.startY),
					params.getDrawPositionX(line.endX), params.getDrawPositionY(line.endY), paint);
		}
	}

	private static void drawImage(Canvas canvas, SheetImgInfo img, int width, int height, SheetDrawParams params, SheetDrawCallback callback)
	{
		byte[] data = callback != null ? callback.getImageByteArray(img, 0) : img.getImgFile();
		Bitmap bitmap = data != null ? BitmapUtils.decodeByteArray(data, 0, data.length) : null;
		if (bitmap == null) {
			Rect r = img.getImgRect();
			if (callback != null)
				callback.drawAlternateImage(canvas, mapRect(params, r.left, r.top, r.width(), r.height()), params);
			return;
		}
		Rect r = calculateSheetImageDrawRect(img, width, height, false, bitmap.getWidth(), bitmap.getHeight());
		synchronized (paint) {
			paint.reset();
			paint.setFilterBitmap(true);
			canvas.drawBitmap(bitmap, null, mapRect(params, r.left, r.top, r.width(), r.height()), paint);
		}
		bitmap.recycle();
	}

	private static void drawGaiji(Canvas canvas, SheetGaijiInfo gaiji, RangeColor[] colors, boolean clip, SheetDrawParams params, SheetDrawCallback callback)
	{
		Rect r = mapRect(params, gaiji.getPosX(), gaiji.getPosY(), gaiji.getWidth(), gaiji.getHeight());
		if (clip && !Rect.intersects(r, new Rect(0, 0, params.width, params.height)))
			return;
		byte[] data = callback != null ? callback.getGaijiByteArray(gaiji) : gaiji.getGaijiImgFile();
		Bitmap bitmap = data != null ? BitmapUtils.decodeByteArray(data, 0, data.length) : null;
		if (bitmap == null)
			return;
		synchronized (paint) {
			paint.reset();
			paint.setFilterBitmap(true);
			if (colors != null) {
				for (RangeColor range : colors) {
					if (range != null && gaiji.getTextNo() >= range.mStart && gaiji.getTextNo() <= range.mEnd)
						paint.setColorFilter(new PorterDuffColorFilter(range.mColor, PorterDuff.Mode.SRC_IN));
				}
			}
			canvas.drawBitmap(bitmap, null, r, paint);
		}
		bitmap.recycle();
	}
}
