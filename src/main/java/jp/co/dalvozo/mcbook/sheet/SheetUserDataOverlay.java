/*
 * Draws a user's memos, highlights and one bookmark ribbon over a rendered text sheet, and turns
 * touches on them into listener callbacks. Positions kept in the PreferenceStore are shifted by
 * textNoOffset and turned into sheet rects through MeclDocumentManager.getTextRects.
 * drawBackground paints memo shading and highlight fills; drawForeground paints memo labels and
 * the bookmark icon. onSheetTouch tests bookmark, then highlight, then memo hit areas, each cached
 * in a Rect map that is built on first use. onSheetChanged must run whenever the sheet changes,
 * because it clears those caches and records the visible text range and view width that hit tests
 * and the icon position rely on.
 */
package jp.co.dalvozo.mcbook.sheet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.MeclDocumentManager;
import jp.co.dalvozo.mcbook.interfaces.PreferenceStore;
import jp.co.dalvozo.mcbook.interfaces.SheetPainter;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.Highlight;
import jp.co.dalvozo.mcbook.preferences.Note;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.SheetCharInfo;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;

/**
 * Callers set the public store and listener fields after construction. With store null nothing is
 * drawn and no touch is handled; with listener null every touch returns false.
 */
public final class SheetUserDataOverlay implements SheetPainter {
    /**
     * Every int passed to these callbacks is an index into the store's bookmark, highlight or note
     * list, taken from that list as it stands at touch time.
     */
    public static interface Listener {
        public void onBookmarkSelected(int i);

        public void onMarkerSelected(Rect rect, int i);

        public void onMemoSelected(int i);
    }

    /**
     * Static, so every instance shares it. Each use locks on it and calls reset first, so settings
     * such as a shadow layer do not leak from one drawing step into the next.
     */
    private static final Paint sharedPaint;
    private static final int bookmarkColor;
    private static final int bookmarkShadowColor;
    /**
     * Decoded by drawMemo the first time it gets a non-null Context, then reused by every
     * instance. While it is null, drawMemo draws the label but returns before the indicator box
     * and icon.
     */
    private static Bitmap memoIndicatorBitmap;
    private static final int memoBackgroundColor;
    private static final int memoLabelColor;
    private static final int memoShadowColor;

    static {
        sharedPaint = new Paint();
        // An alpha of 204 of 255 makes the bookmark background about 80% opaque, so the page shows
        // faintly through it.
        bookmarkColor = Color.argb(204, 255, 56, 64);
        bookmarkShadowColor = Color.argb(30, 0, 0, 0);
        memoIndicatorBitmap = null;
        // Gray at half alpha. drawBackground lays it under the text of each memo.
        memoBackgroundColor = Color.argb(128, 128, 128, 128);
        memoLabelColor = Color.argb(180, 0, 128, 255);
        memoShadowColor = Color.argb(30, 0, 0, 0);
    }

    private final float density;
    private final Path path;
    private final MeclDocumentManager layout;
    /**
     * Subtracted from every stored position before it is used as a sheet text number. The
     * constructor clamps a negative argument to 0.
     */
    private final int textNoOffset;
    public Listener listener;
    public PreferenceStore store;
    /**
     * Hit-test caches keyed by Rect value. Each is null until the first touch that needs it, and
     * onSheetChanged sets each back to null. A cache that is still null after a build attempt
     * means there was no store or no list, so the next touch tries again.
     */
    public Map<Rect, Bookmark> bookmarkRects;
    public Map<Rect, Highlight> markerRects;
    public Map<Rect, Note> memoRects;
    private final Context context;
    /**
     * Both stay -1 until the first onSheetChanged. Until then only a bookmark whose text number is
     * exactly -1 counts as in range for touch.
     */
    private int firstTextNo;
    private int lastTextNo;
    /**
     * Read by bookmarkIconRect to anchor the icon to the right edge. It stays 0 until
     * onSheetChanged sets it.
     */
    private int viewWidth;

    public SheetUserDataOverlay(Context context, MeclDocumentManager textLayout, int offset) {
        super();
        this.path = new Path();
        this.listener = null;
        this.store = null;
        this.bookmarkRects = null;
        this.markerRects = null;
        this.memoRects = null;
        this.firstTextNo = -1;
        this.lastTextNo = -1;
        this.viewWidth = 0;
        // Used only in drawForeground, to scale the memo text size and the caption memo size.
        this.density = context.getResources().getDisplayMetrics().density;
        this.context = context;
        this.layout = textLayout;
        // A negative offset would push stored positions past their sheet text numbers, so it is
        // clamped to 0.
        if (offset >= 0) {
            this.textNoOffset = offset;
        } else {
            this.textNoOffset = 0;
        }
    }

    /**
     * Returns the index in the store's highlight list of the highlight under (x, y), or -1 when
     * there is no store, no list or no hit. The rect map is built on first use and lasts until
     * onSheetChanged clears it.
     */
    private int markerIndexAt(int x, int y) {
        if (this.markerRects == null) {
            Map<Rect, Highlight> map = null;
            if (this.store != null) {
                List<Highlight> list = this.store.getHighlights();
                if (list != null) {
                    map = new HashMap<>();
                    for (Highlight highlight : list) {
                        // Stored positions are absolute, so the offset is removed to get sheet
                        // text numbers. A highlight for which getTextRects returns null adds no
                        // hit area.
                        Rect[] rects = this.layout.getTextRects(highlight.startPosition - this.textNoOffset,
                                highlight.endPosition - this.textNoOffset, null);
                        if (rects != null) {
                            for (int i = 0; i < rects.length; ++i) {
                                map.put(rects[i], highlight);
                            }
                        }
                    }
                }

            }
            // If there was no store or no highlight list, this stores null, and the next call
            // builds the map again.
            this.markerRects = map;
        }
        int idx = -1;
        if (this.store == null) {
            return idx;
        }
        // The list is read again so that the returned index refers to the list the listener will
        // see. A cached highlight that the list no longer contains gives indexOf -1, which never
        // beats the starting -1.
        List<Highlight> list1 = this.store.getHighlights();
        if (list1 == null) {
            return idx;
        }
        if (this.markerRects == null) {
            return idx;
        }
        Iterator<Rect> it = this.markerRects.keySet().iterator();
        while (it.hasNext()) {
            Rect rect = it.next();
            if (rect.contains(x, y)) {
                int hlightIdx = list1.indexOf(this.markerRects.get(rect));
                // Where rects overlap, the highlight with the highest list index wins.
                // drawBackground paints the list in order, so that is the one seen on top. Rect keys
                // compare by value, so identical rects from two highlights keep only the one put
                // last.
                if (idx <= hlightIdx) {
                    idx = hlightIdx;
                }
            }
        }
        return idx;
    }

    /**
     * Reads three dimension resources on every call and returns a new Rect in view pixels, so
     * callers may move or resize it freely.
     */
    private Rect bookmarkIconRect() {
        int iconSize = this.context.getResources().
                getDimensionPixelSize(R.dimen.mor_userdata_bookmark_icon_size);
        int rightMargin = this.context.getResources().
                getDimensionPixelSize(R.dimen.mor_userdata_bookmark_icon_right_margin);
        int topMargin = this.context.getResources().
                getDimensionPixelSize(R.dimen.mor_userdata_bookmark_icon_top_margin);
        Rect rect = new Rect(0, 0, iconSize, iconSize);
        // Anchored to the top-right corner. For example, viewWidth 1080, size 48, right margin 16
        // gives left 1016 and right 1064. It relies on viewWidth from onSheetChanged; before that,
        // left is negative.
        rect.offset(this.viewWidth - iconSize - rightMargin, topMargin);
        return rect;
    }

    /**
     * Draws one memo label: a rounded box holding up to 10 characters of the note text, plus a
     * second rounded box holding the indicator bitmap. textDir 1 lays both boxes out along y and
     * rotates the text by 90 degrees; any other value lays them out along x. drawCaptionFrame true
     * places them inside the corner of rect, inset by the memo margin; false places them beside
     * the text line that rect covers.
     */
    private void drawMemo(Canvas canvas, Context drawContext, Note note, Rect rect, int textSize, int textDir, boolean drawCaptionFrame, SheetDrawUtils.SheetDrawParams params) {
        synchronized (sharedPaint) {
            sharedPaint.reset();
            int labelPadding = params.getDrawSize(this.context.getResources().
                    getDimensionPixelSize(R.dimen.mor_userdata_memo_label_padding));
            int iconPadding = params.getDrawSize(this.context.getResources().
                    getDimensionPixelSize(R.dimen.mor_userdata_memo_icon_padding));
            int iconMargin = params.getDrawSize(this.context.getResources().
                    getDimensionPixelSize(R.dimen.mor_userdata_memo_margin));
            float labelRound = params.getDrawSize(this.context.getResources().
                    getDimension(R.dimen.mor_userdata_memo_label_background_round));
            // The indicator is 6/5 of the text size. For example, textSize 20 passes 24.0 to
            // getDrawSize before rounding.
            int iconSize = Math.round(params.getDrawSize(6.0f * ((float) textSize) / 5.0f));
            int drawSize = params.getDrawSize(textSize);
            Paint textPaint = new Paint();
            Paint bkgrndPaint = new Paint();
            sharedPaint.setAntiAlias(true);
            sharedPaint.setFilterBitmap(true);
            // -1 is 0xFFFFFFFF, opaque white, so the text reads on the blue label.
            textPaint.setColor(-1);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(drawSize);
            bkgrndPaint.setColor(SheetUserDataOverlay.memoLabelColor);
            bkgrndPaint.setAntiAlias(true);
            bkgrndPaint.setShadowLayer(params.getDrawSize(this.context.getResources().getDimension(R.dimen.mor_userdata_memo_shadow_radius)),
                    params.getDrawSize(this.context.getResources().getDimension(R.dimen.mor_userdata_memo_shadow_offset_x)),
                    params.getDrawSize(this.context.getResources().getDimension(R.dimen.mor_userdata_memo_shadow_offset_y)),
                    SheetUserDataOverlay.memoShadowColor);
            // The bitmap is decoded only while it is still null, so later calls of every instance
            // reuse it.
            if (drawContext != null && SheetUserDataOverlay.memoIndicatorBitmap == null) {
                SheetUserDataOverlay.memoIndicatorBitmap = BitmapUtils.decodeResource(drawContext.getResources(), R.drawable.mor_memo_indicator);
            }
            RectF rectF = new RectF();
            String whatNote = note.text;
            float textLen = 0.0f;
            // Null text leaves textLen at 0 and skips the label, but the indicator is still drawn.
            // Longer text is cut, so a 14-character note becomes its first 10 characters plus
            // "...", 13 characters in all.
            if (whatNote != null) {
                if (whatNote.length() > 10) {
                    whatNote = whatNote.substring(0, 10) + "...";
                }
                // Summing the per-character widths gives the label's length along its run
                // direction.
                float[] textWidthArray = new float[whatNote.length()];
                textPaint.getTextWidths(whatNote, textWidthArray);

                for (int i = 0; i < whatNote.length(); ++i) {
                    textLen += textWidthArray[i];
                }
            }

            if (textDir == 1) {
                int iconRight;
                if (drawCaptionFrame) {
                    iconRight = params.getDrawPositionX(rect.right) - iconMargin;
                } else {
                    iconRight = params.getDrawPositionX(rect.right);
                    // With no caption frame, this addition and the subtraction on the next
                    // statement cancel each other, so the baseline x stays at rect.right. With a
                    // frame, the net move is -iconMargin + ascent - labelPadding; ascent is
                    // negative, so the baseline moves further left.
                    iconRight += -((int) textPaint.ascent()) + labelPadding;
                }

                iconRight += (int) textPaint.ascent() - labelPadding;
                int middleX;
                if (drawCaptionFrame) {
                    middleX = params.getDrawPositionY(rect.top) + iconMargin;
                } else {
                    middleX = params.getDrawPositionY(rect.top);
                    // Moves the label start down so that the indicator box, labelPadding +
                    // iconMargin + iconSize + 2 * iconPadding long, fits before the text.
                    middleX += drawSize - labelPadding - (iconMargin + iconSize + iconPadding * 2);
                }

                // The text is rotated, so its vertical baseline sits at x = iconRight. The box
                // spans from descent + padding left of it to -ascent + padding right of it;
                // rectBottom holds that right edge.
                float rectLeft = iconRight - ((int) textPaint.descent()) - labelPadding;
                int rectBottom = iconRight - (int) textPaint.ascent() + labelPadding;
                int middleBottom = middleX + labelPadding + iconMargin + iconSize + iconPadding * 2;
                // The box runs along y from labelPadding before the text start to textLen +
                // labelPadding past it.
                rectF.set(rectLeft, middleBottom - labelPadding, rectBottom, middleBottom + textLen + labelPadding);
                if (whatNote != null) {
                    canvas.drawRoundRect(rectF, labelRound, labelRound, bkgrndPaint);
                    canvas.save();
                    // Rotating about the baseline origin turns the text to run downward from
                    // (iconRight, middleBottom).
                    canvas.rotate(90.0f, (float) iconRight, (float) middleBottom);
                    canvas.drawText(whatNote, (float) iconRight, (float) middleBottom, textPaint);
                    canvas.restore();
                }

                // Returning here still releases the sharedPaint lock, since the return is inside
                // the synchronized block.
                if (SheetUserDataOverlay.memoIndicatorBitmap == null) {
                    return;
                }

                // The icon box sits above the label, flush with its right edge. Its bottom is
                // indBottom + iconPadding = rectF.top - iconMargin, which leaves an iconMargin
                // gap.
                int indLeft = (int) rectF.right - (iconSize + iconPadding);
                int indTop = (int) rectF.top - (iconMargin + iconSize + iconPadding);
                int indRight = indLeft + iconSize;
                int indBottom = indTop + iconSize;
                rectF.set(indLeft - iconPadding, indTop - iconPadding, indRight + iconPadding, indBottom + iconPadding);
                canvas.drawRoundRect(rectF, labelRound, labelRound, bkgrndPaint);
                // The whole bitmap is scaled into an iconSize square.
                canvas.drawBitmap(
                                SheetUserDataOverlay.memoIndicatorBitmap,
                                new Rect(0, 0, SheetUserDataOverlay.memoIndicatorBitmap
                                        .getWidth(),
                                        SheetUserDataOverlay.memoIndicatorBitmap
                                                .getHeight()),
                                new Rect(indLeft, indTop, indRight, indBottom),
                                SheetUserDataOverlay.sharedPaint);
            } else {
                int rectLeft;
                if (drawCaptionFrame) {
                    rectLeft = params.getDrawPositionX(rect.left);
                    rectLeft += iconMargin;
                } else {
                    rectLeft = params.getDrawPositionX(rect.left);
                    // Moves the text start right to leave room for the indicator box, like the
                    // vertical branch does along y.
                    rectLeft += drawSize - labelPadding - (iconMargin + iconSize + iconPadding * 2);
                }

                int middleLeft;
                if (drawCaptionFrame) {
                    middleLeft = params.getDrawPositionY(rect.top) + iconMargin;
                } else {
                    middleLeft = params.getDrawPositionY(rect.top);
                    // With no caption frame, rectTop2 on the next statements works out to exactly
                    // rect.top in draw coordinates, which becomes the text baseline. With a frame
                    // it lands at rect.top + iconMargin - ascent + labelPadding, so the whole
                    // label fits inside the image.
                    middleLeft += (int) textPaint.ascent() - labelPadding;
                }

                int rectRight = rectLeft + labelPadding + iconMargin + iconSize + iconPadding * 2;
                int rectTop2 = middleLeft - (int) textPaint.ascent() + labelPadding;
                // Reused as the label's top edge: the baseline minus padding, plus the negative
                // ascent.
                middleLeft = rectTop2 - labelPadding + (int) textPaint.ascent();
                rectF.set(rectRight - labelPadding, middleLeft, rectRight + textLen + labelPadding, (int) textPaint.descent() + rectTop2 + labelPadding);
                if (whatNote != null) {
                    canvas.drawRoundRect(rectF, labelRound, labelRound, bkgrndPaint);
                    canvas.drawText(whatNote, (float) rectRight, (float) rectTop2, textPaint);
                }

                if (SheetUserDataOverlay.memoIndicatorBitmap == null) {
                    return;
                }

                // Variables are reused for the icon box to the left of the label. Its right edge
                // works out to rectF.left - iconMargin, and its top lines up with the label's top.
                middleLeft = (int) rectF.left - (iconMargin + iconSize + iconPadding);
                rectLeft = (int) rectF.top + iconPadding;
                rectRight = middleLeft + iconSize;
                rectTop2 = rectLeft + iconSize;
                rectF.set(middleLeft - iconPadding, rectLeft - iconPadding, rectRight + iconPadding, rectTop2 + iconPadding);
                canvas.drawRoundRect(rectF, labelRound, labelRound, bkgrndPaint);
                canvas.drawBitmap(
                                SheetUserDataOverlay.memoIndicatorBitmap,
                                new Rect(0, 0, SheetUserDataOverlay.memoIndicatorBitmap
                                        .getWidth(),
                                        SheetUserDataOverlay.memoIndicatorBitmap
                                                .getHeight()),
                                new Rect(middleLeft, rectLeft, rectRight, rectTop2),
                                SheetUserDataOverlay.sharedPaint);
            }

        }
    }

    /**
     * Fills each text rect of one highlight with a rounded rect in the highlight's color. The
     * corner radius is the dimension value as read, without getDrawSize.
     */
    private void drawMarker(Canvas canvas, Highlight highlight, Rect[] rectArray, boolean isNegative, SheetDrawUtils.SheetDrawParams params) {
        synchronized (sharedPaint) {
            sharedPaint.reset();
            float round = context.getResources().
                    getDimension(R.dimen.mor_userdata_marker_round);
            if (isNegative) {
                // Halve each RGB channel, keep alpha
                int color = highlight.color;
                // Masking with 0xFEFEFE clears each channel's low bit, so the shift cannot carry a
                // bit into the next channel. For example, 0xFFFF8040 becomes 0xFF7F4020.
                sharedPaint.setColor(color & 0xFF000000 | (color & 0xFEFEFE) >> 1);
            } else {
                sharedPaint.setColor(highlight.color);
            }

            RectF rectF = new RectF();
            // Each rect is in sheet coordinates, and the draw params map its corners to canvas
            // positions.
            for (int i = 0; i < rectArray.length; ++i) {
                rectF.set(params.getDrawPositionX(rectArray[i].left),
                        params.getDrawPositionY(rectArray[i].top),
                        params.getDrawPositionX(rectArray[i].right),
                        params.getDrawPositionY(rectArray[i].bottom));
                canvas.drawRoundRect(rectF, round, round, sharedPaint);
            }

        }
    }

    /**
     * Same method as markerIndexAt, applied to notes. Where memo rects overlap, the note with the
     * highest list index wins, and the cache lasts until onSheetChanged.
     */
    private int memoIndexAt(int x, int y) {
        if (this.memoRects == null) {
            Map<Rect, Note> map = null;
            if (this.store != null) {
                List<Note> list = this.store.getNotes();
                if (list != null) {
                    map = new HashMap<>();
                    for (Note note : list) {
                        Rect[] rects = this.layout.getTextRects(note.startPosition - this.textNoOffset, note.endPosition - this.textNoOffset, null);
                        if (rects != null) {
                            for (int i = 0; i < rects.length; ++i) {
                                map.put(rects[i], note);
                            }
                        }
                    }
                }
            }
            this.memoRects = map;
        }
        int idx = -1;
        if (this.store == null) {
            return idx;
        }
        List<Note> list1 = this.store.getNotes();
        if (list1 == null) {
            return idx;
        }
        if (this.memoRects == null) {
            return idx;
        }
        Iterator<Rect> it = this.memoRects.keySet().iterator();
        while (it.hasNext()) {
            Rect rect = it.next();
            if (rect.contains(x, y)) {
                int hlightIdx = list1.indexOf(this.memoRects.get(rect));
                if (idx <= hlightIdx) {
                    idx = hlightIdx;
                }
            }
        }
        return idx;
    }

    /**
     * Memo shading is drawn first and highlights after it, so a highlight covers the gray where
     * they overlap. Within each list, later items paint over earlier ones.
     */
    @Override
    public final void drawBackground(Canvas canvas, SheetParams settings, SheetDrawUtils.SheetDrawParams sheetDrawParams) {
        int i;
        if (this.store != null) {
            List<Note> list = this.store.getNotes();
            if (list != null) {
                for (Note note : list) {
                    Rect[] rects = this.layout.getTextRects(note.startPosition - this.textNoOffset,
                            note.endPosition - this.textNoOffset, null);
                    if (rects != null) {
                        // The lock is taken once per note that has rects, and the paint is reset
                        // inside it, because other painters may have changed the shared paint in
                        // between.
                        synchronized (SheetUserDataOverlay.sharedPaint) {
                            sharedPaint.reset();
                            sharedPaint.setColor(SheetUserDataOverlay.memoBackgroundColor);
                            sharedPaint.setAntiAlias(true);
                            float round = sheetDrawParams.getDrawSize(this.context.getResources().
                                    getDimension(R.dimen.mor_userdata_memo_background_round));
                            RectF rectF = new RectF();
                            for (i = 0; i < rects.length; ++i) {
                                rectF.set(sheetDrawParams.getDrawPositionX(rects[i].left),
                                        sheetDrawParams.getDrawPositionY(rects[i].top),
                                        sheetDrawParams.getDrawPositionX(rects[i].right),
                                        sheetDrawParams.getDrawPositionY(rects[i].bottom));
                                canvas.drawRoundRect(rectF, round, round, sharedPaint);
                            }

                        }
                    }
                }
            }
        }

        // When the sheet is in negative mode, drawMarker darkens each highlight color.
        boolean negative = settings.nega;
        if (this.store != null) {
            List<Highlight> markers = this.store.getHighlights();
            if (markers != null) {
                for (Highlight marker : markers) {
                    Rect[] rects = this.layout.getTextRects(marker.startPosition - this.textNoOffset,
                            marker.endPosition - this.textNoOffset, null);
                    if (rects != null) {
                        this.drawMarker(canvas, marker, rects, negative, sheetDrawParams);
                    }
                }
            }
        }

    }

    @Override
    public final void drawForeground(Canvas canvas, SheetInfo sheetInfo, SheetParams settings, SheetDrawUtils.SheetDrawParams sheetDrawParams) {
        if (this.store != null) {
            List<Note> notes = this.store.getNotes();
            if (notes != null) {
                // Gives charactorSize * density / 9, passed to drawMemo as its text size. For
                // example, charactorSize 18 at density 2 gives 18 * 2 * 160 / 1440 = 4.
                int margin = Math.round(((float) settings.charactorSize) * this.density * 160.0f / 1440.0f);

                for (Note note : notes) {
                    Rect[] rects = this.layout.getTextRects(note.startPosition - this.textNoOffset,
                            note.endPosition - this.textNoOffset, null);
                    int iconSize;
                    int direction;
                    Rect drawRect;
                    boolean drawCaptionFrame;
                    // A memo on text anchors on its first rect. Its direction comes from the
                    // character at its start, falling back to settings.direction when there is no
                    // char info.
                    if (rects != null && rects.length > 0) {
                        drawRect = rects[0];
                        direction = settings.direction;
                        SheetCharInfo charInfo = sheetInfo.getCharInfoByTextNo(note.startPosition - this.textNoOffset);
                        if (charInfo != null) {
                            direction = charInfo.getTextDir();
                        }
                        drawCaptionFrame = false;
                        iconSize = margin;
                    } else {
                        // A memo without text rects is drawn on the image it belongs to
                        SheetImgInfo captionImage = null;
                        // Only a zero-length memo can belong to an image. The first image with a
                        // nonzero view mode whose text number equals the memo's start is used.
                        if (sheetInfo != null && note.startPosition == note.endPosition) {
                            int imgCount = sheetInfo.getImgCount();
                            for (int i = 0; i < imgCount; ++i) {
                                SheetImgInfo sheetImgInfo = sheetInfo.getImgInfo(i);
                                if (sheetImgInfo.getViewmode() != 0 && sheetImgInfo.getTextNo() == note.startPosition - this.textNoOffset) {
                                    captionImage = sheetImgInfo;
                                    break;
                                }
                            }
                        }
                        if (captionImage == null) {
                            // A memo with neither text rects nor a matching image is not drawn.
                            continue;
                        }
                        drawRect = captionImage.getImgRect();
                        direction = 0;
                        drawCaptionFrame = true;
                        // Caption memos use a fixed 12 dp text size; for example, density 3 gives
                        // 36.
                        iconSize = Math.round(this.density * 12.0f);
                    }

                    // this.context is passed as drawContext, so the first memo drawn decodes the
                    // shared indicator bitmap.
                    this.drawMemo(canvas, context, note, drawRect, iconSize, direction, drawCaptionFrame, sheetDrawParams);
                }
            }
        }

        if (this.store != null) {
            List<Bookmark> bookmarks = this.store.getBookmarks();
            if (bookmarks != null) {
                for (Bookmark bookmark : bookmarks) {
                    int textNo = bookmark.position - this.textNoOffset;
                    // The range is inclusive at both ends and comes from the SheetInfo being
                    // drawn.
                    if (textNo < sheetInfo.getTopTextNo() || textNo > sheetInfo.getLastTextNo()) {
                        continue;
                    }

                    // The icon rect is in view pixels and is mapped through the draw params like
                    // any sheet rect.
                    Rect rect = this.bookmarkIconRect();
                    rect.set(sheetDrawParams.getDrawPositionX(rect.left),
                            sheetDrawParams.getDrawPositionY(rect.top),
                            sheetDrawParams.getDrawPositionX(rect.right),
                            sheetDrawParams.getDrawPositionY(rect.bottom));
                    synchronized (SheetUserDataOverlay.sharedPaint) {
                        sharedPaint.reset();
                        float labelRound = sheetDrawParams.getDrawSize(this.context.getResources().
                                getDimension(R.dimen.mor_userdata_memo_label_background_round));
                        sharedPaint.reset();
                        sharedPaint.setColor(SheetUserDataOverlay.bookmarkColor);
                        sharedPaint.setAntiAlias(true);
                        sharedPaint.setShadowLayer(sheetDrawParams.getDrawSize(this.context.getResources().
                                getDimension(R.dimen.mor_userdata_memo_shadow_radius)), sheetDrawParams
                                .getDrawSize(this.context.getResources().
                                        getDimension(R.dimen.mor_userdata_memo_shadow_offset_x)), sheetDrawParams
                                .getDrawSize(this.context.getResources().
                                        getDimension(R.dimen.mor_userdata_memo_shadow_offset_y)), SheetUserDataOverlay.bookmarkShadowColor);
                        // A rounded red square with a shadow is drawn first, then the white ribbon
                        // over it with the same paint.
                        RectF rectF2 = new RectF(rect);
                        canvas.drawRoundRect(rectF2, labelRound, labelRound, sharedPaint);
                        sharedPaint.setAntiAlias(true);
                        sharedPaint.setStyle(Paint.Style.FILL);
                        sharedPaint.setColor(-1);
                        int left = rect.left;
                        int top = rect.top;
                        int width = rect.width();
                        int height = rect.height();
                        // Bookmark ribbon shape
                        this.path.reset();
                        // The ribbon spans the middle third of the width and 12.5% to 87.5% of the
                        // height, with a notch at 73.3% that makes the V tail. For a 48 px icon
                        // that is x 16 to 32, y 6 to 42, with the notch at (24, 35.2).
                        this.path.moveTo(0.333333f * (float) width + (float) left,
                                0.125f * (float) height + (float) top);
                        this.path.lineTo(0.666667f * (float) width + (float) left,
                                0.125f * (float) height + (float) top);
                        this.path.lineTo(0.666667f * (float) width + (float) left,
                                0.875f * (float) height + (float) top);
                        this.path.lineTo((float) left + (float) width * 0.5f,
                                (float) top + (float) height * 0.733333f);
                        this.path.lineTo(0.333333f * (float) width + (float) left,
                                0.875f * (float) height + (float) top);
                        canvas.drawPath(this.path, sharedPaint);
                    }

                    // Only the first bookmark inside the visible range gets drawn, and this also
                    // ends drawForeground. onSheetTouch builds its hit area from the same first match, so
                    // both must change together.
                    return;
                }

            }
        }

    }

    @Override
    public final boolean onSheetTouch(View view, MotionEvent motionEvent, int x, int y) {
        int idx;
        if (this.listener != null) {
            if (this.store == null) {
                return false;
            }
            List<Bookmark> bookmarks = this.store.getBookmarks();
            // An empty or missing bookmark list skips straight to the highlight test.
            if (bookmarks != null && bookmarks.size() > 0) {

                if (this.bookmarkRects == null) {
                    Map<Rect, Bookmark> map = null;
                    if (this.store != null) {
                        bookmarks = this.store.getBookmarks();
                        if (bookmarks != null) {

                            map = new HashMap<Rect, Bookmark>();
                            for (Bookmark bookmark : bookmarks) {
                                idx = bookmark.position - this.textNoOffset;
                                // This uses the range saved at the last onSheetChanged, while
                                // drawForeground checks the SheetInfo it is given.
                                if (idx >= this.firstTextNo && idx <= this.lastTextNo) {
                                    // Touch area is twice the icon size
                                    Rect rect = this.bookmarkIconRect();
                                    // Growing each side by half the size doubles it. For example,
                                    // a 48 px icon at left 1016, top 16 becomes a 96 px square
                                    // from (992, -8).
                                    int width = rect.width();
                                    int height = rect.height();
                                    rect.left -= width / 2;
                                    rect.top -= height / 2;
                                    rect.right += width / 2;
                                    rect.bottom += height / 2;
                                    map.put(rect, bookmark);
                                    // Only one touch area is kept, for the first bookmark in
                                    // range, so it matches the single ribbon drawForeground draws.
                                    break;
                                }
                            }
                        }
                    }

                    // A null map, for no store or no list, is rebuilt on the next touch.
                    this.bookmarkRects = map;
                }
                idx = -1;
                if (this.store != null) {
                    List<Bookmark> bookmarkList = this.store.getBookmarks();
                    if (bookmarkList != null && this.bookmarkRects != null) {

                        Iterator<Rect> it = this.bookmarkRects.keySet().iterator();
                        while (it.hasNext()) {
                            Rect rect = it.next();
                            if (rect.contains(x, y)) {
                                int hlightIdx = bookmarkList.indexOf(this.bookmarkRects.get(rect));
                                if (idx <= hlightIdx) {
                                    idx = hlightIdx;
                                }
                            }
                        }
                    }
                }

                // Only a hit sends the bookmark callback; a miss falls through to the highlight
                // test.
                if (idx >= 0) {
                    this.listener.onBookmarkSelected(idx);
                    return true;
                }
            }

            List<Highlight> markers;
            // The highlight index comes from the cached hit areas, and the highlight is then
            // fetched from the same list to get its rects.
            if ((markers = this.store.getHighlights()) != null && markers.size() > 0 && (idx = this.markerIndexAt(x, y)) >= 0) {

                Highlight marker = markers.get(idx);
                Rect[] rects = this.layout.getTextRects(marker.startPosition - this.textNoOffset, marker.endPosition
                        - this.textNoOffset, null);
                if (rects != null && rects.length > 0) {
                    // The last text rect marks where the highlight ends. Offsetting by the event
                    // position minus the sheet position moves it into view coordinates; for
                    // example, sheet (100, 200) with event (110, 260) shifts it by (10, 60).
                    Rect rect = rects[rects.length - 1];
                    rect.offset(((int) motionEvent.getX()) - x, ((int) motionEvent.getY()) - y);
                    if (rect != null) {
                        Rect rect2 = new Rect();
                        // When the view has a visible area on screen, a copy is shifted into
                        // screen coordinates. Otherwise the listener gets the rect in view
                        // coordinates.
                        if (view.getGlobalVisibleRect(rect2)) {
                            rect = new Rect(rect);
                            rect.offset(rect2.left, rect2.top);
                        }
                    }

                    this.listener.onMarkerSelected(rect, idx);
                    return true;
                }
            }

            List<Note> notes;
            // The memo test runs last, so a memo under a highlight is reported only where no
            // highlight rect covers the touch.
            if ((notes = this.store.getNotes()) != null && notes.size() > 0 && (idx = this.memoIndexAt(x, y)) >= 0) {
                this.listener.onMemoSelected(idx);
                return true;
            }
            return false;
        }

        return false;
    }

    @Override
    public final boolean onSheetChanged(SheetInfo sheetInfo, int width) {
        this.bookmarkRects = null;
        this.markerRects = null;
        this.memoRects = null;
        this.firstTextNo = sheetInfo.getTopTextNo();
        this.lastTextNo = sheetInfo.getLastTextNo();
        this.viewWidth = width;
        return true;
    }
}
