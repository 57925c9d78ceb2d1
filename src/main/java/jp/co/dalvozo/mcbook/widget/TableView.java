/*
 * Shows sheet 1 of a document as a zoomable tiled image, drawing each tile on demand by painting
 * the sheet through SheetDrawUtils into a bitmap. setTableSource sets up the document manager,
 * works out the content size from the bookform paper size and dpi, and loads the sheet info. A
 * posted runnable then sets the first scale and centre and builds the tile grid for each zoom
 * level. A GestureDetector receives touches first: single taps go to the custom painter and then
 * to anchors, while a long press starts a text selection that onTouchEvent drags and finishes. The
 * selection and page-surface callbacks mostly delegate to the document manager and return null
 * while no document is open.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import jp.co.dalvozo.mcbook.MeclDocumentManager;
import jp.co.dalvozo.mcbook.interfaces.AnchorTouchListener;
import jp.co.dalvozo.mcbook.interfaces.PageRenderer;
import jp.co.dalvozo.mcbook.interfaces.PageSurface;
import jp.co.dalvozo.mcbook.interfaces.SelectionController;
import jp.co.dalvozo.mcbook.interfaces.SheetPainter;
import jp.co.dalvozo.mcbook.interfaces.ViewportController;
import jp.co.dalvozo.mcbook.sheet.SheetParams;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;

public class TableView extends TiledImageView implements SelectionController.SelectionRenderer, PageSurface {

	private ViewportController panelController;
	/**
	 * True from a long press until the next ACTION_UP; while set, onTouchEvent treats move and up
	 * events as a selection drag instead of passing them to the base class.
	 */
	private boolean longPressActive = false;
	
	/**
	 * The tap, hit-test and setTableSource paths call this without a null check, so it must be set
	 * first.
	 */
	public MeclDocumentManager meclWrapper = null;
    	public SheetDrawUtils.SheetDrawCallback sheetDrawCallback = null;
	private PageRenderer sheetEventListener = null;
    	private AnchorTouchListener anchorEventListener = null;
    	public SelectionController sheetSelection = null;
    	private SheetPainter sheetUserData = null;
	/**
	 * Loaded in setTableSource; used both for image hit tests and as the sheet drawn into every
	 * tile.
	 */
	private SheetInfo sheetInfo = null;
    	/**
    	 * Picks the black or white fill in drawSheet; isFlipped reports sheetSettings.nega
    	 * instead, so the two can differ.
    	 */
    	private boolean negaMode = false;
    	/**
    	 * One instance is shared by every tile render, so renderTile locks it while loading the
    	 * values for one tile.
    	 */
    	private SheetDrawUtils.SheetDrawParams drawParams = new SheetDrawUtils.SheetDrawParams();
    	private int textPositionOffset = 0;
    	/**
    	 * Null until setTableSource runs; until then isFlipped and getDirection return fixed
    	 * defaults.
    	 */
    	private SheetParams sheetSettings = null;
    	/**
    	 * Reset to true on each ACTION_DOWN and cleared when that down closed the menu or unlocked
    	 * scrolling during search, so the tap that follows is swallowed.
    	 */
    	private boolean tapEnabled = true;
    	private boolean dragStarted = false;
    	/**
    	 * The long-press point in view pixels, because the drag threshold is measured on screen
    	 * and not in content units.
    	 */
    	private PointF touchOrigin = null;
    	/**
    	 * Turns the 30 dp drag threshold into pixels.
    	 */
    	private final float density;

    @Override
    public int getTextNoAt(int x, int y) {
        // Passes the coordinates to the manager unchanged and does no open-document check.
        return meclWrapper.getTextNoFromPosition(x, y);
    }

    @Override
    protected Bitmap loadTile(TileKey key) {
        // May return null when the tile rect is empty, the bitmap cannot be made, or drawing runs
        // out of memory.
        return renderTile(key);
    }

    @Override
    public void drawSelection(Canvas canvas, SheetInfo sheetInfo, SheetDrawUtils.SheetDrawParams drawParams) {
        drawSheet(canvas, sheetInfo, drawParams);
    }

    @Override
    public void notifyScrollChanged(boolean animated, float offsetX, float offsetY, float scaleDelta) {
        // After the base class updates, the selection controller gets the negated scroll offsets
        // and the current scale, so its scroll info stays in step with the view.
        super.notifyScrollChanged(animated, offsetX, offsetY, scaleDelta);
        if (sheetSelection != null) {
            sheetSelection.setScrollInfo(
                    -(int) getScrollPos().x,
                    -(int) getScrollPos().y,
                    getScale());
        }
    }

    @Override
    public Rect[] getSelectionRects(int startText, int endText, int[] coordBuffer) {
        if (meclWrapper == null || !meclWrapper.isOpened()) {
            return null;
        }
        return meclWrapper.getTextRects(startText, endText, coordBuffer);
    }

    @Override
    public SheetImgInfo getSheetImage(int x, int y) {
        // Returns the first image, in index order, whose view mode is non-zero and whose rect
        // contains the point. Images with view mode 0 never match, and the result is null before a
        // sheet is loaded.
        if (sheetInfo != null) {
            int count = sheetInfo.getImgCount();
            for (int i = 0; i < count; ++i) {
                SheetImgInfo imageInfo = sheetInfo.getImgInfo(i);
                if (imageInfo.getViewmode() != 0) {
                    Rect bounds = imageInfo.getImgRect();
                    if (bounds != null && bounds.contains(x, y)) {
                        return imageInfo;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public MeCL.FindAlttextResult findAltText(int textNo) {
        if (meclWrapper == null || !meclWrapper.isOpened()) {
            return null;
        }
        return meclWrapper.getAlttextResultAt(textNo);
    }

    @Override
    public int[] getWordRange(int position, int topTextNo) {
        if (meclWrapper == null || !meclWrapper.isOpened()) {
            return null;
        }
        return meclWrapper.getSentenceRange(position, topTextNo);
    }

    @Override
    public boolean isLandscape() {
        // Always true, whatever the device orientation.
        return true;
    }

    @Override
    public boolean isFlipped() {
        return sheetSettings != null ? sheetSettings.nega : false;
    }

    @Override
    public Bitmap getBackgroundBitmap() {
        return null;
    }

    @Override
    public SheetInfo getCurrentSheetInfo() {
        return sheetInfo;
    }

    @Override
    public int getDirection() {
        // Falls back to direction 1 before any source is set.
        return sheetSettings != null ? sheetSettings.direction : 1;
    }

    @Override
    public int getTextPositionOffset() {
        return textPositionOffset;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Adds the scroll offset and then divides by scale; e.g. viewX 100, scroll x 300, scale 2
     * gives content x 200.
     */
    private int toContentX(int viewX) {
        return (int) ((viewX + getScrollPos().x) / getScale());
    }

    private int toContentY(int viewY) {
        return (int) ((viewY + getScrollPos().y) / getScale());
    }

    /**
     * Only the long press does any work here; the other callbacks return false.
     */
    private final GestureDetector.OnGestureListener gestureListener =
            new GestureDetector.OnGestureListener() {
                @Override public boolean onDown(MotionEvent e) { return false; }
                @Override public void onShowPress(MotionEvent e) {}
                @Override public boolean onSingleTapUp(MotionEvent e) { return false; }
                @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    return false;
                }
                @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Selection restarts at the pressed point in content coordinates, and
                    // dragStarted is reset so the move threshold applies again.
                    longPressActive = true;
                    int cx = toContentX((int) e.getX());
                    int cy = toContentY((int) e.getY());
                    sheetSelection.clearSelectionState();
                    sheetSelection.extendSelection(cx, cy);
                    touchOrigin = new PointF(e.getX(), e.getY());
                    dragStarted = false;
                }
            };

    private final GestureDetector.OnDoubleTapListener doubleTapListener =
            new GestureDetector.OnDoubleTapListener() {
                @Override public boolean onDoubleTap(MotionEvent e) { return false; }
                @Override public boolean onDoubleTapEvent(MotionEvent e) { return false; }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // The checks run in a fixed order: tap enabled, clear the selection, close a
                    // shown selection menu, ask the custom painter, then look up an anchor. The
                    // first step that handles the tap ends it.
                    int cx = toContentX((int) e.getX());
                    int cy = toContentY((int) e.getY());
                    if (!tapEnabled) return true;

                    sheetSelection.clearSelectionState();

                    // When the selection menu was showing, the tap only closes popups and is not
                    // passed on.
                    if (panelController != null && panelController.isSelectionMenuShown()) {
                        panelController.closePopups();
                        return true;
                    }

                    // The painter gets the tap before anchors; returning true stops the anchor
                    // lookup.
                    if (sheetUserData != null
                            && sheetUserData.onSheetTouch(TableView.this, e, cx, cy)) {
                        return true;
                    }

                    // An anchor hit is consumed even when no listener is set; the listener always
                    // gets 0,0 as offsets.
                    AnchorInfo anchor = meclWrapper.getAnchorInfo(cx, cy);
                    if (anchor != null) {
                        if (anchorEventListener != null) {
                            anchorEventListener.onAnchorTouch(TableView.this, anchor, 0f, 0f);
                        }
                        return true;
                    }
                    // False means nothing on the sheet took the tap.
                    return false;
                }
            };

    private final GestureDetector gestureDetector;

    public TableView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        // Registering the double-tap listener makes single taps arrive through
        // onSingleTapConfirmed once the double-tap timeout has passed.
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setOnDoubleTapListener(doubleTapListener);
    }

    /**
     * key.rect is in pixels at the tile level's scale. drawParams gets the tile size, the negated
     * left and top as a translation, and the scale, so that region lands at the bitmap origin.
     * E.g. rect (256,512)-(512,768) gives offsets -256,-512 on a 256x256 ARGB_4444 bitmap.
     */
    private Bitmap renderTile(TileKey key) {
        Rect tileBounds = key.rect;
        Bitmap tileBitmap = null;
        if (tileBounds.width() > 0 && tileBounds.height() > 0) {
            tileBitmap = BitmapUtils.createBitmap(
                    tileBounds.width(), tileBounds.height(), Bitmap.Config.ARGB_4444);
            if (tileBitmap != null) {
                Canvas canvas = new Canvas(tileBitmap);
                synchronized (drawParams) {
                    drawParams.set(
                            tileBounds.width(),
                            tileBounds.height(),
                            -tileBounds.left,
                            -tileBounds.top,
                            key.scale);
                    // A failed draw recycles the bitmap and returns null, so no half-painted tile
                    // is cached.
                    if (!drawSheet(canvas, sheetInfo, drawParams)) {
                        tileBitmap.recycle();
                        tileBitmap = null;
                    }
                }
            }
        }
        return tileBitmap;
    }

    /**
     * Layers are painted in order: solid fill, sheet background, painter background, sheet
     * foreground, painter foreground, so later layers cover earlier ones. Width and height are the
     * unscaled content size, and the tile offset and scale come in drawParams.
     */
    private synchronized boolean drawSheet(Canvas canvas, SheetInfo sheetInfo, SheetDrawUtils.SheetDrawParams drawParams) {
        int width = getContentWidth();
        int height = getContentHeight();
        try {
            canvas.drawColor(negaMode ? Color.argb(255, 0, 0, 0) : Color.argb(255, 255, 255, 255));
            SheetDrawUtils.drawSheetBackgroundElements(
                    canvas, sheetInfo, width, height, negaMode, drawParams, sheetDrawCallback);
            if (sheetUserData != null) {
                sheetUserData.drawBackground(canvas, sheetSettings, drawParams);
            }
            SheetDrawUtils.drawSheetForegroundElements(
                    canvas, sheetInfo, width, height, null, negaMode, drawParams, sheetDrawCallback);
            if (sheetUserData != null) {
                sheetUserData.drawForeground(canvas, sheetInfo, sheetSettings, drawParams);
            }
            return true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees every event first; when it reports the event handled, none of the code
        // below runs.
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        // Action 0 is ACTION_DOWN. A down that closes the menu or unlocks scrolling while search
        // is shown disables the tap that would follow.
        if (ev.getAction() == 0) {
            tapEnabled = true;
            if (panelController != null) {
                if (panelController.isMenuShown()) {
                    panelController.closeMenuView();
                    tapEnabled = false;
                }
                if (panelController.isSearchShown()) {
                    panelController.setScrollLocked(false);
                    tapEnabled = false;
                }
            }
        }
        // Outside a long press, touches go to the base class; only a long-press selection is
        // handled here.
        if (!longPressActive) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move must pass 30 dp on either axis (60 px at density 2); smaller
                // moves are swallowed. Once past it, the listener clears the old selection and
                // hides its guide, dragging is marked, and popups close.
                if (!dragStarted) {
                    if (touchOrigin == null) return true;
                    int dx = (int) (ev.getX() - touchOrigin.x);
                    int dy = (int) (ev.getY() - touchOrigin.y);
                    int threshold = Math.round(30f * density);
                    if (Math.abs(dx) < threshold && Math.abs(dy) < threshold) {
                        return true;
                    }
                    if (sheetEventListener != null) {
                        sheetEventListener.clearSelectionFor(this, sheetSelection);
                        sheetEventListener.hideGuide(this);
                    }
                    dragStarted = true;
                    int startX = toContentX((int) ev.getX());
                    int startY = toContentY((int) ev.getY());
                    if (sheetSelection != null) {
                        sheetSelection.setMagnifyingPoint(startX, startY);
                        sheetSelection.setDragging(true);
                    }
                    if (panelController != null) {
                        panelController.closePopups();
                    }
                }
                // The magnifier follows every move, but the magnifying point moves only while a
                // text selection, not an image selection, exists.
                sheetSelection.setMagnifier(toContentX((int) ev.getX()), toContentY((int) ev.getY()));
                if (sheetSelection.hasSelection() && !sheetSelection.isImageSelection()) {
                    sheetSelection.setMagnifyingPoint(
                            toContentX((int) ev.getX()), toContentY((int) ev.getY()));
                }
                break;
            case MotionEvent.ACTION_UP:
                // A finished drag is reported to the listener; a long press released without
                // dragging makes the listener clear the selection instead.
                if (dragStarted) {
                    if (sheetEventListener != null) {
                        sheetEventListener.onSelectionDragEnd(this, sheetSelection);
                    }
                } else if (sheetEventListener != null) {
                    sheetEventListener.clearSelectionFor(this, sheetSelection);
                }
                // Ends long-press mode so that later touches go back to the base class.
                longPressActive = false;
                if (sheetSelection != null) {
                    sheetSelection.setDragging(false);
                }
                break;
            default:
                break;
        }
        // During a long press every event is consumed, including ones not handled in the switch.
        return true;
    }

    public void setAnchorEventListener(AnchorTouchListener listener) {
        anchorEventListener = listener;
    }

    public void setMeCLWrapper(MeclDocumentManager wrapper) {
        // Must be set before setTableSource and before any tap, since both use it without
        // checking.
        meclWrapper = wrapper;
    }

    public void setNega(boolean nega) {
        // Only affects tiles drawn afterwards; nothing is redrawn here.
        negaMode = nega;
    }

    public void setPanelController(ViewportController controller) {
        panelController = controller;
    }

    public void setSheetDrawCallback(SheetDrawUtils.SheetDrawCallback callback) {
        sheetDrawCallback = callback;
    }

    public void setSheetEventListener(PageRenderer listener) {
        sheetEventListener = listener;
    }

    public void setSheetSelection(SelectionController controller) {
        sheetSelection = controller;
    }

    public void setSheetUserData(SheetPainter painter) {
        sheetUserData = painter;
    }

    /**
     * Paper sizes are scaled by dpi/254000 and then 1 is added; e.g. width 2100000 at dpi 160
     * gives 336000000/254000 = 1322, then 1323.
     */
    public void setTableSource(
            String dataSource,
            String textDataSource,
            int textPositionOffset,
            final int targetTextNo,
            Bookform bookform,
            SheetParams sheetParams,
            int dpi) {

        this.textPositionOffset = textPositionOffset;
        // Works on a new SheetParams built from the caller's, so setting disableMihiraki does not
        // touch the argument.
        this.sheetSettings = new SheetParams(sheetParams);
        this.sheetSettings.disableMihiraki = 1;

        meclWrapper.setMihirakiDisabled(1);

        int paperW = bookform.getPaperSizeW() * dpi / 254000 + 1;
        int paperH = bookform.getPaperSizeH() * dpi / 254000 + 1;

        // The manager is set up in this order (initialize, bookform, data source, display size)
        // before expandPaperSize is asked for a new extent.
        meclWrapper.initialize();
        meclWrapper.setBookform(bookform);
        meclWrapper.setTextDataSource(dataSource, textDataSource);
        meclWrapper.setDisplaySize(paperW, paperH);

        int expandedWidth = meclWrapper.expandPaperSize();
        // A negative result keeps the computed size. Otherwise the value replaces the width when
        // the text direction is 1 and the height in all other cases, using float arithmetic.
        if (expandedWidth >= 0) {
            if (bookform.getTextDir() == 1) {
                paperW = (int) ((float) expandedWidth * dpi / 254000f) + 1;
            } else {
                paperH = (int) ((float) expandedWidth * dpi / 254000f) + 1;
            }
        }

        // Content size is set before the painter is told about the sheet, because onSheetChanged
        // receives getContentWidth.
        setContentSize(paperW, paperH);

        // Sheet number 1 is always the one displayed.
        sheetInfo = meclWrapper.getSheetInfoBySheetNo(1);
        if (sheetUserData != null) {
            sheetUserData.onSheetChanged(sheetInfo, getContentWidth());
        }

        // Posted, so the scale, centring and tile setup run on the view's message queue after this
        // method returns.
        post(new Runnable() {
            public void run() {
                Rect targetRect = null;
                // A negative target means no target. The field offset, not the parameter, is
                // subtracted at run time.
                if (targetTextNo >= 0) {
                    Rect[] rects = meclWrapper.getTextRects(
                            targetTextNo - TableView.this.textPositionOffset,
                            targetTextNo - TableView.this.textPositionOffset,
                            null);
                    if (rects != null && rects.length > 0) {
                        targetRect = rects[0];
                    }
                }
                // Starts at scale stage 2 and centres on the target's first rect. Without a target
                // and with direction 1, it centres on the top-right corner (content width, 0).
                setScale(getScaleStage(2));
                if (targetRect != null) {
                    setCenter(targetRect.centerX(), targetRect.centerY());
                } else if (sheetSettings.direction == 1) {
                    setCenter(getContentWidth(), 0);
                }

                int w = getContentWidth();
                int h = getContentHeight();
                // Tiles are 256 px squares; the scale limits and stage count come from zoomFactor,
                // minScale and maxLevel.
                tileWidth = 256;
                tileHeight = 256;
                setMaxScaleRate(zoomFactor);
                setMinScaleRate(minScale);
                setScaleStageCount(maxLevel);

                // Tile pyramid: each level halves the scale and the tile grid, at most 4 levels
                int tileCols = (Math.round(w * zoomFactor) - 1) / tileWidth + 1;
                // Counts use ceiling division; e.g. width 1000 at zoomFactor 2 is 2000 px, giving
                // (2000-1)/256+1 = 8 columns. Halving 8, 4, 2, 1 gives levelCount 4.
                int tileRows = (Math.round(h * zoomFactor) - 1) / tileHeight + 1;
                int levelCount = 1;
                for (int tc = tileCols, tr = tileRows; tc > 1 || tr > 1; levelCount++) {
                    tc = (tc - 1) / 2 + 1;
                    tr = (tr - 1) / 2 + 1;
                }
                if (levelCount > 4) {
                    levelCount = 4;
                }
                tiles = new Tile[levelCount][];
                columnsPerLevel = new int[levelCount];
                rowsPerLevel = new int[levelCount];
                levelScales = new float[levelCount];

                // Level 0 is at zoomFactor and each later level halves the scale. tileCols and
                // tileRows are reused here, so they still hold the level 0 counts because the loop
                // above halved copies.
                float curScale = zoomFactor;
                for (int lvl = 0;
                     lvl < levelCount;
                     lvl++, curScale /= 2f) {
                    tiles[lvl] = new Tile[tileCols * tileRows];
                    for (int t = 0; t < tiles[lvl].length; t++) {
                        tiles[lvl][t] = new Tile();
                    }
                    columnsPerLevel[lvl] = tileCols;
                    rowsPerLevel[lvl] = tileRows;
                    levelScales[lvl] = curScale;
                    tileCols = (tileCols - 1) / 2 + 1;
                    tileRows = (tileRows - 1) / 2 + 1;
                }

                // Inner tiles span exactly 256 px. The last column and row stop at the scaled
                // content edge, e.g. 2000 px wide leaves column 7 at 1792 to 2000, which is 208
                // px.
                for (int lvl = 0; lvl < tiles.length; lvl++) {
                    for (int t = 0; t < tiles[lvl].length; t++) {
                        int col = t % columnsPerLevel[lvl];
                        int row = t / columnsPerLevel[lvl];
                        int left = col * tileWidth;
                        int top = row * tileHeight;
                        int right = (col + 1) * tileWidth;
                        int bottom = (row + 1) * tileHeight;
                        if (col == columnsPerLevel[lvl] - 1) {
                            right = Math.round(getContentWidth() * levelScales[lvl]);
                        }
                        if (row == rowsPerLevel[lvl] - 1) {
                            bottom = Math.round(getContentHeight() * levelScales[lvl]);
                        }
                        tiles[lvl][t].key = new TileKey(
                                lvl, col, row, levelScales[lvl],
                                new Rect(left, top, right, bottom));
                    }
                }
            }
        });
    }
}
