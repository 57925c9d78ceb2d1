/*
 * Tracks and draws a text or image selection as an overlay view on top of a rendered sheet page.
 * Edits are staged in pendingInfo by setSelection, extendSelection, selectPosition, selectImage
 * and clearSelectionState. setSelectionInfo then copies them into selectionInfo, caches the caret
 * rects of both ends and posts a redraw only when positions or the image flag changed. onDraw
 * fills the selection rects and repaints the selected characters in a highlight colour, then draws
 * either a magnifier strip (while pressing or dragging) or caret handles at both ends. Geometry
 * comes in sheet coordinates from a SelectionRenderer, and toViewX/toViewY map it to the view
 * using the scroll values from setScrollInfo.
 */
package jp.co.dalvozo.mcbook.sheet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import java.util.Arrays;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.interfaces.SelectionController;
import jp.co.dalvozo.mcbook.interfaces.PageSurface;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.RangeColor;
import jp.co.dalvozo.mecl.SheetCharInfo;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;

/**
 * Overlay view that acts as the SelectionController; selectionInfo holds what is drawn, and
 * pendingInfo is the scratch state being edited.
 */
public class SelectionView extends android.view.View implements SelectionController {
    final private float density;
    /**
     * Pixel size of a caret handle, read from a dimension resource; drawCaret uses it as the side
     * of the square that bounds the handle's arc.
     */
    final private int markSize;

    /**
     * Paint, rectF, tempRect and path are reused on every draw instead of being allocated per
     * frame; tempRect holds the selection bounds in drawSelectionRects.
     */
    final private Paint paint = new Paint();
    final private RectF rectF = new RectF();
    final private Rect tempRect = new Rect();
    final private Path path = new Path();
    /**
     * The single RangeColor entry that drawSelectionRects refills with the selected range and its
     * highlight colour on each call.
     */
    final private RangeColor rangeColor = new RangeColor();
    private SheetDrawUtils.SheetDrawCallback drawCallback = null; 
    private SelectionController.SelectionRenderer selectionCallback = null;
    private PageSurface sheetViewCallback = null; 
    /**
     * pressing or dragging turns on the magnifier, and searching changes colours and hides the
     * carets.
     */
    private boolean pressing = false;
    private boolean dragging = false;
    private boolean searching = false;
    /**
     * True after a tap on an empty selection; private extendSelection(int) then reselects a word
     * instead of extending the range.
     */
    private boolean tapSelecting = false;

    /**
     * onDraw and the getters read only selectionInfo; setSelectionInfo copies pendingInfo's fields
     * into it, but the rects array is shared by reference.
     */
    final private SelectionState selectionInfo = new SelectionState();
    final private SelectionState pendingInfo = new SelectionState();

    /**
     * Refreshed at the start of every onDraw from the view size and the current scroll offset and
     * scale.
     */
    private SheetDrawUtils.SheetDrawParams drawParams = new SheetDrawUtils.SheetDrawParams();
    private int scrollX = 0;
    private int scrollY = 0;
    private float scrollScale = 1.0f;

    /**
     * Sheet-coordinate rects of the first and last selected character, cached by setSelectionInfo;
     * onDraw places the caret handles from them and skips a caret whose rect is null.
     */
    private Rect startRect = null;
    private Rect endRect = null;
    
    private SheetDrawUtils.SheetDrawParams magnifierParams = new SheetDrawUtils.SheetDrawParams();
    /**
     * Magnifier focus point in sheet coordinates; onDraw converts it with toViewX/toViewY to place
     * the strip.
     */
    private int magnifyX = 0;
    private int magnifyY = 0;
    /**
     * Reused across frames and recreated only when the required strip size changes.
     */
    private Bitmap magnifierBitmap = null;
    
    /**
     * Shadow colours for the magnifier frame: the light one is used when the sheet view reports it
     * is flipped, the dark one otherwise.
     */
    final private static int shadowColorDark = Color.argb(192, 0, 0, 0);
    final private static int shadowColorLight = Color.argb(192, 255, 255, 255);

    /**
     * Selection snapshot. rects are in sheet coordinates, textPositions is the ordered pair [low,
     * high], and startTextPosition is the anchor while endTextPosition is the end being moved; -1
     * marks no position.
     */
    static final class SelectionState {
        Rect[] rects = null;
        /**
         * Handed to getSelectionRects; setSelection afterwards swaps the pair so that [0] <= [1].
         */
        int[] textPositions = new int[2];
        
        int startTextPosition = -1;
        int endTextPosition = 0;
        boolean isImageSelection = false;
        
        public final boolean hasRects() {
            // False for both a null array and an empty one, so neither counts as a selection.
            return (rects != null && rects.length > 0);
        }
        
        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("{ rects=");
            // When rects is null this appends the string "null" rather than an empty list.
            sb.append(rects != null ? TextUtils.join(",", rects) : null);
            sb.append(", textPositions=");
            sb.append(Arrays.toString(textPositions));
            sb.append(", startTextPosition=");
            sb.append(startTextPosition);
            sb.append(", endTextPosition=");
            sb.append(endTextPosition);
            sb.append(", isImageSelection=");
            sb.append(isImageSelection);
            sb.append(" }");

            return sb.toString();
        }
    }

    public SelectionView(Context context) {
        super(context);
        // Display density scales the magnifier size, its gap and shadow, and the corner radius of
        // the selection rects.
        density = context.getResources().getDisplayMetrics().density; 
        markSize = getResources().getDimensionPixelSize(R.dimen.mor_sheet_selection_mark_size); 
    }

    @Override
    public int getSelectionStartDistanceThreshould() {
        // A fixed pixel count that does not scale with density.
        return 30;
    }
    
    @Override
    public int getSelectedStartPosition() {
        // Returns the lower end of the ordered pair, whichever end is the anchor.
        return selectionInfo.textPositions[0];
    }

    @Override
    public int getSelectedEndPosition() {
        return selectionInfo.textPositions[1];
    }

    @Override
    public Rect getSelectionBaseRect() {
        if (selectionInfo.rects != null && selectionInfo.rects.length > 0) {
            Rect lastRect  = selectionInfo.rects[selectionInfo.rects.length - 1];
            if (lastRect != null) {
                return new Rect(
                    toViewX(lastRect.left),
                    toViewY(lastRect.top),
                    toViewX(lastRect.right),
                    toViewY(lastRect.bottom));
            }
        }

        return null;
    }

    @Override
    public void setPressing(boolean pressing) {
        // postInvalidate lets the controller call these setters from any thread.
        this.pressing = pressing;
        postInvalidate();
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
        postInvalidate();
    }

    @Override
    public void setMagnifyingPoint(int x, int y) {
        this.magnifyX = x;
        this.magnifyY = y;

        postInvalidate();
    }

    @Override
    public void setSearching(boolean searching) {
        this.searching = searching;
        // While searching, the whole overlay is tinted black at alpha 64 of 255; otherwise the
        // background is fully transparent.
        setBackgroundColor(searching ? Color.argb(64, 0, 0, 0) : Color.argb(0, 0, 0, 0)); 
        postInvalidate();
    }

    @Override
    public final boolean isImageSelection() {
        return (selectionInfo.isImageSelection);
    }

    @Override
    public final boolean hasSelection() {
        return (selectionInfo.hasRects());
    }

    @Override
    public final boolean isInSelection(int x, int y) {
        // x and y are tested against the rects as given, in sheet coordinates, with no scroll
        // conversion.
        if (selectionInfo.rects != null) {
            for (int i = 0 ; i < selectionInfo.rects.length ;i++) {
                if (selectionInfo.rects[i].contains(x, y)) {
                    return true;                 
                }
            }
        }
        
        return false;
    }

    @Override
    public synchronized void setScrollInfo(int scrollX, int scrollY, float scrollScale) {
        // These three values drive toViewX/toViewY and the magnifier offsets in onDraw.
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.scrollScale = scrollScale;
        postInvalidate();
    }

    /*
     * 選択中であれば座標(x, y)に近い側の端から選択範囲を変更し、
     * 未選択であれば座標(x, y)の画像または文字を選択する
     */
    @Override
    public final void extendSelection(int x, int y) {
        // A non-null pendingInfo.rects means a selection already exists; it is then extended from
        // whichever end is nearer the touch.
        if( null == selectionCallback ) { return; }
        if (pendingInfo.rects != null) {
            // Extending rather than reselecting, so private extendSelection keeps the anchor in
            // startTextPosition.
            tapSelecting = false;
            final Rect[] rectsStart = selectionCallback.getSelectionRects(pendingInfo.startTextPosition, pendingInfo.startTextPosition, null);
            final Rect[] rectsEnd = selectionCallback.getSelectionRects(pendingInfo.endTextPosition, pendingInfo.endTextPosition, null);
            
            if (rectsStart != null && rectsStart.length > 0 && rectsEnd != null && rectsEnd.length > 0) {
                // Squared distances to the two end-character centres are enough for the
                // comparison, so no square root is taken. Example: start at (100,50), end at
                // (100,200), touch at (100,60) gives dsStart 100 and dsEnd 19600, so the ends are
                // swapped and the start becomes the moving end.
                float dsStart = (float)(Math.pow(x - rectsStart[0].centerX(), 2) + Math.pow(y - rectsStart[0].centerY(), 2));
                float dsEnd = (float)(Math.pow(x - rectsEnd[0].centerX(), 2) + Math.pow(y - rectsEnd[0].centerY(), 2));

                if (dsStart < dsEnd) {
                     // 開始位置の方が近い場合のみ、現在の開始位置と終了位置を入れ替える
                    int tempStart = pendingInfo.startTextPosition;
                    pendingInfo.startTextPosition = pendingInfo.endTextPosition;
                    pendingInfo.endTextPosition = tempStart;
                }
            }
            else if( rectsStart != null && rectsStart.length > 0)
            {
                // 終了位置の矩形が取れない場合も開始位置と終了位置を入れ替える
                int tempStart = pendingInfo.startTextPosition;
                pendingInfo.startTextPosition = pendingInfo.endTextPosition;
                pendingInfo.endTextPosition = tempStart;
            }

            // -1 from getTextNoAt means no character is under the point. If it is not selectable,
            // the current end is applied again so the selection is still rebuilt from pendingInfo.
            int textNo = selectionCallback.getTextNoAt(x, y);
            if (isSelectable(textNo)) {
                extendSelection(textNo);
            } else {
                extendSelection(pendingInfo.endTextPosition);
            }
        } else {
            // No current selection: a hit image wins; otherwise the character under the point is
            // selected as a word or as a single character.
            tapSelecting = true;

            final SheetImgInfo sheetImgInfo = selectionCallback.getSheetImage(x, y);
            if (sheetImgInfo != null) {
                selectImage(sheetImgInfo);
            } else {
                int textNo = selectionCallback.getTextNoAt(x, y);
                selectTextAt(textNo);
            }
        }
    }

    @Override
    public final void clearSelectionState() {
        if( null == selectionCallback ) { return; }
        // Both ends become -1 and rects become null, so setSelectionInfo sees a change, clears
        // both caret rects and redraws. isImageSelection keeps its old value.
        pendingInfo.startTextPosition = -1;
        pendingInfo.endTextPosition = -1;
        pendingInfo.rects = null;
        pendingInfo.textPositions[0] = pendingInfo.startTextPosition;
        pendingInfo.textPositions[1] = pendingInfo.endTextPosition;
        setSelectionInfo(pendingInfo);       
    }

    @Override
    public final void setMagnifier(int x, int y) {
        if( null == selectionCallback ) { return; }
        // Extends only when a selectable character is under the point; otherwise the selection is
        // left unchanged. tapSelecting from the last extendSelection(x, y) decides whether this
        // reselects a word or moves the end.
        int textNo = selectionCallback.getTextNoAt(x, y);
        if (isSelectable(textNo)) {
            extendSelection(textNo);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawParams.set(getWidth(), getHeight(), scrollX, scrollY, scrollScale);

        // An image selection fills only the first rect, which selectImage sets to the image's
        // rect.
        if (selectionInfo.isImageSelection == true) {
            Rect[] sheetImgRects = selectionInfo.rects;
            final int color = searching ? -app.game.rentaapps.R.anim.mor_audio_menu_slide_in_bottom : 0x804e93e8;
            if (sheetImgRects != null) {
                synchronized (paint) {
                    if (sheetImgRects.length > 0) {
                        paint.reset();
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(color);
                        rectF.set(
                                drawParams.getDrawPositionX(sheetImgRects[0].left), drawParams.getDrawPositionY(sheetImgRects[0].top),
                                drawParams.getDrawPositionX(sheetImgRects[0].right), drawParams.getDrawPositionY(sheetImgRects[0].bottom));
                        canvas.drawRect(rectF, paint);
                    }
                }
            }
        } else {
            // Text selection: rects get rectColor, and the characters in textPositions are
            // repainted in readColor; searching swaps both colours.
            drawSelectionRects(canvas, selectionInfo.textPositions[0], selectionInfo.textPositions[1], 
                    selectionInfo.rects, searching ? 0xff0000 : 0xffffff, searching ? 0xffffffff : 0xff4e93e8, drawParams);
        }

        // draw magnifier.
        if ((pressing || dragging) && !isImageSelection()) {
            SheetInfo currentSheetInfo = (selectionCallback != null) ? selectionCallback.getCurrentSheetInfo() : null;

            if (currentSheetInfo != null) {
                // The direction starts from the sheet view (1 when there is none) and is then
                // replaced by the text direction of the character at the moving end.
                int dir = (sheetViewCallback != null) ? sheetViewCallback.getDirection() : 1;

                Rect posRect = null;
                if (selectionCallback != null) {
                    // startTextPosition > endTextPosition means the moving end is the lower
                    // position, textPositions[0]; otherwise it is textPositions[1]. posRect
                    // becomes that character's rect.
                    if (selectionInfo.startTextPosition > selectionInfo.endTextPosition) {
                        SheetCharInfo charInfo = currentSheetInfo.getCharInfoByTextNo(selectionInfo.textPositions[0]);
                        if (charInfo != null) {
                            dir = charInfo.getTextDir();
                        }

                        final Rect[] rects = selectionCallback.getSelectionRects(selectionInfo.textPositions[0], selectionInfo.textPositions[0], null);
                        if (rects != null && rects.length > 0) {
                            posRect = rects[0];
                        }
                    } else {
                        SheetCharInfo charInfo = currentSheetInfo.getCharInfoByTextNo(selectionInfo.textPositions[1]);
                        if (charInfo != null) {
                            dir = charInfo.getTextDir();
                        }

                        final Rect[] rects = selectionCallback.getSelectionRects(selectionInfo.textPositions[1], selectionInfo.textPositions[1], null);
                        if (rects != null && rects.length > 0) {
                            posRect = rects[0];
                        }
                    }
                }

                int bitmapWidth;
                int bitmapHeight;
                
                // Vertical text gets a full-height strip 60*density wide, and horizontal text a
                // full-width strip 60*density tall; with density 2 that is 120 px.
                if (dir == 1) { // 縦書き
                    bitmapWidth = Math.round(60 * density);
                    bitmapHeight = getHeight();
                } else {
                    bitmapWidth = getWidth();
                    bitmapHeight = Math.round(60 * density);
                }

                if (magnifierBitmap == null || magnifierBitmap.getWidth() != bitmapWidth || magnifierBitmap.getHeight() != bitmapHeight) {
                    magnifierBitmap = BitmapUtils.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                }

                if (magnifierBitmap != null) {
                    boolean flipped = (sheetViewCallback != null) ? sheetViewCallback.isFlipped() : false;
                    Canvas magnifying = new Canvas(magnifierBitmap);

                    // Default zoom when the moving end has no rect. Otherwise the character's size
                    // across the line is scaled to 45*density; for example, density 2 and width 30
                    // give 90/30 = 3.0.
                    float scaling = 1.5f;

                    if (posRect != null) {
                        if (dir == 1) {
                            if (posRect.width() > 0) {
                                scaling = (40 + 5) * density / posRect.width();
                            }
                        } else {
                            if (posRect.height() > 0) {
                                scaling = (40 + 5) * density / posRect.height();
                            }
                        }
                    }

                    final int scalingOffsetX;
                    final int scalingOffsetY;
                    if (dir == 1) { // 縦書き
                        // Across the line, the touch point is centred in the strip. Along the
                        // line, the offset is chosen so the magnified point lines up with its own
                        // on-screen position, magnifyY*scrollScale+scrollY.
                        scalingOffsetX = -(int)(this.magnifyX * scaling - bitmapWidth / 2);
                        scalingOffsetY = -(int)(this.magnifyY * scaling - (this.magnifyY * scrollScale + scrollY));
                    } else {
                        scalingOffsetX = -(int)(this.magnifyX * scaling - (this.magnifyX * scrollScale + scrollX));
                        scalingOffsetY = -(int)(this.magnifyY * scaling - bitmapHeight / 2);
                    }
                    
                    int offsetX = scalingOffsetX;
                    int offsetY = scalingOffsetY;

                    if (posRect != null) {
                        if (dir == 1) { // 縦書き
                            // With a known character rect, the across-line offset re-centres on
                            // that rect's centre instead of on the raw touch point.
                            offsetX = bitmapWidth / 2 + Math.round(-posRect.centerX() * scaling);
                        } else {
                            offsetY = bitmapHeight / 2 + Math.round(-posRect.centerY() * scaling);
                        }
                    }

                    // The renderer first draws the page into the bitmap, and the selection
                    // highlight is drawn over it with the non-search colours at the magnifier's
                    // scale.
                    synchronized (magnifierParams) {
                        magnifierParams.set(bitmapWidth, bitmapHeight, offsetX, offsetY, scaling);

                        if (selectionCallback != null) {
                            selectionCallback.drawSelection(magnifying, currentSheetInfo, magnifierParams);
                        }

                        drawSelectionRects(
                                magnifying,
                                selectionInfo.textPositions[0],
                                selectionInfo.textPositions[1],
                                selectionInfo.rects,
                                0xffffff, 0xff4e93e8,
                                magnifierParams);
                    }

                    int left = 0;
                    int top = 0;

                    if (dir == 1) { // 縦書き
                        // The strip sits 40*density before the touch point and moves after it when
                        // it would start past the edge. Example: density 2, strip width 120, view
                        // x 100 gives left = 100-120-80 = -100, so left becomes 100+80 = 180.
                        left = toViewX(this.magnifyX) - bitmapWidth + Math.round(-40 * density);
                        if( left < 0 )
                        {
                            left = toViewX(this.magnifyX) - Math.round(-40 * density);
                        }
                        top = 0;
                    } else {
                        left = 0;
                        top = toViewY(this.magnifyY) - bitmapHeight + Math.round(-40 * density);
                        if( top < 0 )
                        {
                            top = toViewY(this.magnifyY) - Math.round(-40 * density);
                        }
                    }
                    
                    rectF.set(left, top, left + bitmapWidth, top + bitmapHeight);
                    synchronized (paint) {
                        paint.reset();
                        // An opaque backing rect with a drop shadow is drawn first, white or black
                        // depending on flipped, so the bitmap appears framed.
                        paint.setColor(flipped ? 0xff000000 : 0xffffffff);
                        paint.setShadowLayer(density * 4, density * 1, density * 1, flipped ? shadowColorLight : shadowColorDark);
                        canvas.drawRect(rectF, paint);
                    }
                    
                    canvas.drawBitmap(magnifierBitmap, left, top, null);
                }
            }
        } else if (!searching && hasSelection()) {
            final SheetInfo currentSheetInfo = selectionCallback != null ? selectionCallback.getCurrentSheetInfo() : null;
            
            if (currentSheetInfo != null) {
                // The start caret follows the direction of the first selected character. It sits
                // at the top-right of startRect for vertical text and at the bottom-left for
                // horizontal text.
                SheetCharInfo charInfo = currentSheetInfo.getCharInfoByTextNo(selectionInfo.textPositions[0]);
                if (charInfo != null && startRect != null) {
                    boolean vertical;
                    int x;
                    int y;
    
                    if (charInfo.getTextDir() == 1) { // 縦書き
                        x = toViewX(startRect.right);
                        y = toViewY(startRect.top);
                        vertical = true;
                    } else {
                        x = toViewX(startRect.left);
                        y = toViewY(startRect.bottom);
                        vertical = false;
                    }
    
                    drawCaret(canvas, x, y, vertical, true);
                }

                charInfo = currentSheetInfo.getCharInfoByTextNo(selectionInfo.textPositions[1]);
                if (charInfo != null && endRect != null) {
                    boolean vertical;
                    int x;
                    int y;

                    // The end caret is anchored at the bottom-right of endRect in both directions;
                    // only its arc orientation differs.
                    if (charInfo.getTextDir() == 1) { // 縦書き
                        x = toViewX(endRect.right);
                        y = toViewY(endRect.bottom);
                        vertical = true;
                    } else {
                        x = toViewX(endRect.right);
                        y = toViewY(endRect.bottom);
                        vertical = false;
                    }
    
                    drawCaret(canvas, x, y, vertical, false);
                }
            }
        }

        super.onDraw(canvas);
    }

    /**
     * Builds a 270-degree arc in a markSize square next to (x, y) and closes it back to that
     * point, so the handle's corner points at the caret position. The start handle's square lies
     * above-right (vertical) or below-left (horizontal), and the end handle's square lies
     * below-right.
     */
    private void drawCaret(Canvas canvas, int x, int y, boolean vertical, boolean start) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(0xff146fe1);
        paint.setStyle(Paint.Style.FILL);

        path.reset();
        if (vertical) {
            if (start) {
                rectF.set(x, y - markSize, x + markSize, y);
                path.moveTo(x, y);
                path.addArc(rectF, 90, -270);
                path.lineTo(x, y);
            } else {
                rectF.set(x, y, x + markSize, y + markSize);
                path.moveTo(x, y);
                path.addArc(rectF, 270, 270);
                path.lineTo(x, y);
            }
        } else {
            if (start) {
                rectF.set(x - markSize, y, x, y + markSize);
                path.moveTo(x, y);
                path.addArc(rectF, 270, -270);
                path.lineTo(x, y);
            } else {
                rectF.set(x, y, x + markSize, y + markSize);
                path.moveTo(x, y);
                path.addArc(rectF, 270, 270);
                path.lineTo(x, y);
            }
        }

        canvas.drawPath(path, paint);
    }

    /**
     * Fills each rect as a rounded rectangle and unions them into sheet-coordinate bounds clipped
     * to the visible area. The canvas is then translated to the bounds' corner and the sheet's
     * gaiji images and characters are repainted there, with start..end drawn in readColor. Nothing
     * is drawn when there is no sheet, either position is -1, or rects is null.
     */
    private void drawSelectionRects(Canvas canvas, int start, int end, Rect[] rects, int readColor, int rectColor, SheetDrawUtils.SheetDrawParams drawParams) {
        SheetDrawUtils.SheetDrawParams clippedParams = drawParams;
        final SheetInfo currentSheetInfo = (selectionCallback != null) ? selectionCallback.getCurrentSheetInfo() : null;
        if (currentSheetInfo != null && start != -1 && end != -1 && rects != null) {
            // A 2dp corner radius, converted to the draw scale of these params.
            final float radius = drawParams.getDrawSize(2 * density);
            synchronized (paint) {
                paint.reset();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(rectColor);

                Rect selectionBounds = null;
                for (int i = 0; i < rects.length; i++) {
                    rectF.set(
                            drawParams.getDrawPositionX(rects[i].left), drawParams.getDrawPositionY(rects[i].top),
                            drawParams.getDrawPositionX(rects[i].right), drawParams.getDrawPositionY(rects[i].bottom));
                    canvas.drawRoundRect(rectF, radius, radius, paint);

                    if (selectionBounds == null) {
                        selectionBounds = tempRect;
                        selectionBounds.set(rects[i]);
                    } else {
                        selectionBounds.set(
                                Math.min(selectionBounds.left, rects[i].left),
                                Math.min(selectionBounds.top, rects[i].top),
                                Math.max(selectionBounds.right, rects[i].right),
                                Math.max(selectionBounds.bottom, rects[i].bottom));
                    }
                }

                if (selectionBounds != null) {
                    // The visible sheet range is -offset/scale to (-offset+size)/scale; for
                    // example, offsetX -200, scale 2 and width 1000 give 100..600.
                    selectionBounds.set(
                            Math.max(selectionBounds.left, Math.round(-drawParams.offsetX / drawParams.scalingFactor)),
                            Math.max(selectionBounds.top, Math.round(-drawParams.offsetY / drawParams.scalingFactor)),
                            Math.min(selectionBounds.right, Math.round((-drawParams.offsetX + drawParams.width) / drawParams.scalingFactor)),
                            Math.min(selectionBounds.bottom, Math.round((-drawParams.offsetY + drawParams.height) / drawParams.scalingFactor)));

                    final int startPosX = Math.round(selectionBounds.left * drawParams.scalingFactor);
                    final int startPosY = Math.round(selectionBounds.top * drawParams.scalingFactor);

                    canvas.save();
                    final Matrix matrix = new Matrix();
                    // setMatrix replaces the canvas transform with just this translation, so the
                    // clipped area's top-left lands at its on-screen pixel.
                    matrix.postTranslate(drawParams.offsetX + startPosX, drawParams.offsetY + startPosY);
                    canvas.setMatrix(matrix);

                    // Width and height are the clipped area in pixels; the negative offsets make
                    // the bounds' corner map to (0,0) in the translated canvas.
                    clippedParams = new SheetDrawUtils.SheetDrawParams();
                    clippedParams.set(
                            Math.round(selectionBounds.width() * drawParams.scalingFactor),
                            Math.round(selectionBounds.height() * drawParams.scalingFactor),
                            Math.round(-startPosX),
                            Math.round(-startPosY),
                            drawParams.scalingFactor);
                }

                // A selection scrolled fully off screen clips to zero or negative size and skips
                // the repaint. With an empty rects array, clippedParams stays the full drawParams.
                if (clippedParams.width > 0 && clippedParams.height > 0) {
                    final RangeColor[] changeColors = { rangeColor };
                    changeColors[0].mStart = start;
                    changeColors[0].mEnd = end;
                    changeColors[0].mColor = readColor;

                    SheetDrawUtils.drawSheetInfoGaijiImages(canvas, currentSheetInfo, null, true, false, clippedParams, drawCallback);
                    SheetDrawUtils.drawSheetInfoCharacters(canvas, currentSheetInfo, changeColors, true, false, clippedParams);
                }

                // restore is called only when save was, since both depend on selectionBounds being
                // set.
                if (selectionBounds != null) {
                    canvas.restore();
                }
            }
        }
    }

    private int toViewX(int x) {
        // Sheet to view: for example, x 40 at scale 1.5 with scrollX -20 gives 60-20 = 40.
        return Math.round(x * scrollScale) + scrollX;
    }

    private int toViewY(int y) {
        return Math.round(y * scrollScale) + scrollY;
    }

    /**
     * Stub that stores nothing; getSelectedUserDataIndex always returns -1.
     */
    public void setSelectedUserData(int index, int start, int end) {
    }

    public int getSelectedUserDataIndex() {
        return -1;
    }

    @Override
    public void setSelection(int start, int end) {
        final SheetInfo currentSheetInfo = selectionCallback.getCurrentSheetInfo();
        if (currentSheetInfo != null) {
            final MeCL.FindAlttextResult altFindResult = selectionCallback.findAltText(start);
            if (altFindResult != null) {
                if (altFindResult.targetCommandType == MeCL.FindAlttextResult.MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_GAIJI) {
                    start = altFindResult.targetCommandBeginTextNo;
                } else if (altFindResult.targetCommandType == MeCL.FindAlttextResult.MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_IMG) {
                    final int imgCount = currentSheetInfo.getImgCount();

                    for (int i = 0; i < imgCount; i++) {
                        final SheetImgInfo sheetImgInfo = currentSheetInfo.getImgInfo(i);
                        if (sheetImgInfo.getTextNo() == altFindResult.targetCommandBeginTextNo) {
                            selectImage(sheetImgInfo);
                            return;
                        }
                    }
                }
            }

            int endForFind = end;
            // Only gaiji alt text moves the end; image alt text at the end is left as is.
            final MeCL.FindAlttextResult alttextFindResult = selectionCallback.findAltText(endForFind);
            if (alttextFindResult != null &&
                    alttextFindResult.targetCommandType == MeCL.FindAlttextResult.MeCLUTIL_FINDALTTEXT_TARGETCOMMAND_GAIJI) {
                endForFind = alttextFindResult.targetCommandBeginTextNo;
            }

            pendingInfo.startTextPosition = start;
            pendingInfo.endTextPosition = endForFind;
            pendingInfo.isImageSelection = false;

            pendingInfo.rects = selectionCallback.getSelectionRects(pendingInfo.endTextPosition, pendingInfo.startTextPosition, pendingInfo.textPositions);

            // Keeps textPositions ordered; for example, {20, 10} becomes {10, 20}, while
            // start/endTextPosition keep the anchor and the moving end.
            if (pendingInfo.textPositions[0] > pendingInfo.textPositions[1]) {
                int tempPos = pendingInfo.textPositions[0];
                pendingInfo.textPositions[0] = pendingInfo.textPositions[1];
                pendingInfo.textPositions[1] = tempPos;
            }

            setSelectionInfo(pendingInfo);
        }
    }

    /**
     * Depends on selectionCallback being set; callers reach it only after their own null check.
     */
    private void selectTextAt(int pointTextPosition) {
        final SheetInfo currentSheetInfo = selectionCallback.getCurrentSheetInfo();
        if (currentSheetInfo == null) {
            return;
        }

        // A tap inside the current range keeps the existing selection. A tap elsewhere selects the
        // word from getWordRange, or the single character when no word is found.
        if (! selectionInfo.hasRects() || pointTextPosition < getSelectedStartPosition() || pointTextPosition > getSelectedEndPosition()) {
            if (isSelectable(pointTextPosition)) {
                // Expands to the word the renderer reports around the position, passing the
                // sheet's top text number; null falls back to a single character.
                int[] wordPositions = selectionCallback.getWordRange(pointTextPosition, currentSheetInfo.getTopTextNo());
                if (wordPositions != null) {
                    setSelection(wordPositions[0], wordPositions[1]);
                } else {
                    selectPosition(pointTextPosition);
                }
            }
        }
    }

    /**
     * A single-character selection; start and end are equal, so no reordering is needed.
     */
    private void selectPosition(int selectTextPosition) {
        if( null == selectionCallback ) { return; }

        pendingInfo.startTextPosition = selectTextPosition;
        pendingInfo.endTextPosition = selectTextPosition;
        pendingInfo.isImageSelection = false;
        pendingInfo.rects = selectionCallback.getSelectionRects(pendingInfo.startTextPosition, pendingInfo.endTextPosition, pendingInfo.textPositions);
        setSelectionInfo(pendingInfo);
    }

    private void extendSelection(int textPosition) {
        if( null == selectionCallback ) { return; }
        // In tap mode the position reselects a word. Otherwise the anchor is kept, except after an
        // image selection or with no anchor, where the range restarts at textPosition.
        if (textPosition >= 0) { // -1: 該当文字なし
            if (tapSelecting) {
                selectTextAt(textPosition);
            } else {
                if (pendingInfo.isImageSelection || pendingInfo.startTextPosition < 0) {
                    pendingInfo.startTextPosition = textPosition;
                }

                setSelection(pendingInfo.startTextPosition, textPosition);
            }
        }
    }

    private void selectImage(SheetImgInfo sheetImgInfo) {
        // The image's text number is both ends, and its image rect is the only rect; onDraw fills
        // just that rect.
        if( null == selectionCallback ) { return; }

        pendingInfo.startTextPosition = sheetImgInfo.getTextNo();
        pendingInfo.endTextPosition = sheetImgInfo.getTextNo();
        pendingInfo.isImageSelection = true;
        pendingInfo.rects = new Rect[]{sheetImgInfo.getImgRect()};
        pendingInfo.textPositions[0] = pendingInfo.startTextPosition;
        pendingInfo.textPositions[1] = pendingInfo.endTextPosition;

        setSelectionInfo(pendingInfo);
    }

    /**
     * True when the number maps to a gaiji entry or to a character whose isNormal is true; false
     * when the renderer has no current sheet.
     */
    private boolean isSelectable(int textNo) {
        SheetInfo currentSheetInfo = selectionCallback.getCurrentSheetInfo();

        if (currentSheetInfo != null) {
            // 外字画像を先に確認する
            if (currentSheetInfo.getGaijiInfoByTextNo(textNo) != null) {
                return true;
            }

            final SheetCharInfo charInfo = currentSheetInfo.getCharInfoByTextNo(textNo);
            if (charInfo != null && charInfo.isNormal()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The renderer supplies rects, text hit-testing, word ranges, alt-text lookup and page
     * drawing; many entry points return early until it is set.
     */
    public void setSelectionCallback(SelectionController.SelectionRenderer callback) {
        selectionCallback = callback;        
    }

    public void setSheetDrawCallback(SheetDrawUtils.SheetDrawCallback callback) {
        drawCallback = callback;        
    }

    public void setSheetViewCallback(PageSurface callback) {
        sheetViewCallback = callback;
    }
    
    /**
     * Calls CompatUtils.setLayerTypeCompat with LAYER_TYPE_SOFTWARE on every call, before updating
     * the state.
     */
    public synchronized void setSelectionInfo(SelectionState selState) {
        CompatUtils.setLayerTypeCompat(this, View.LAYER_TYPE_SOFTWARE);
        
        // Computed before copying. rects are not compared, so only a position or image-flag change
        // leads to a redraw.
        final boolean update = selectionInfo.textPositions[0] != selState.textPositions[0] || 
                selectionInfo.textPositions[1] != selState.textPositions[1] ||
                selectionInfo.startTextPosition != selState.startTextPosition || 
                selectionInfo.endTextPosition != selState.endTextPosition ||
                selectionInfo.isImageSelection != selState.isImageSelection;

        selectionInfo.rects = selState.rects;
        selectionInfo.textPositions[0] = selState.textPositions[0];
        selectionInfo.textPositions[1] = selState.textPositions[1];
        selectionInfo.startTextPosition = selState.startTextPosition;
        selectionInfo.endTextPosition = selState.endTextPosition;
        selectionInfo.isImageSelection = selState.isImageSelection;

        // The caret rects are recomputed from the renderer; a negative position leaves its rect
        // null, so onDraw draws no caret there.
        if( null != selectionCallback ) {
            startRect = null;
            endRect = null;
            
            if (selectionInfo.textPositions[0] >= 0) {
                Rect[] rectsStart = selectionCallback.getSelectionRects(selectionInfo.textPositions[0], selectionInfo.textPositions[0], null);
                if (rectsStart != null && rectsStart.length > 0) {
                    startRect = rectsStart[0];
                }
            }
    
            if (selectionInfo.textPositions[1] >= 0) {
                Rect[] rectsEnd = selectionCallback.getSelectionRects(selectionInfo.textPositions[1], selectionInfo.textPositions[1], null);
                if (rectsEnd != null && rectsEnd.length > 0) {
                    endRect = rectsEnd[0];
                }
            }
        }
            
        // The redraw request is posted through the view's handler and runs only when something
        // compared above changed.
        post(new Runnable() {
            public final void run() {
                if(update) { postInvalidate(); }
                }
            });
    }
}
