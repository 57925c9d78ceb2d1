/*
 * Draws a large image as a pyramid of fixed-size tiles at several levels. Bitmaps for the level
 * that fits the zoom load on a background thread, and tiles fade in and out on the UI thread. A
 * scroll or visibility change runs updateTask, which picks the level, marks far-off tiles and
 * queues the visible idle tiles nearest the view centre first. loaderTask drains the queue through
 * loadTile and passes each bitmap to setTiledImageBitmap, which releases requests made redundant
 * on other levels. fadeTask steps alphas and recycles faded tiles, and all tile state is guarded
 * by the tiles array's lock.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.LinkedList;
import java.util.ListIterator;

public abstract class TiledImageView extends FreeScrollView {
	/**
	 * Queued load for one tile; priority is the squared pixel distance from the tile's centre to
	 * the view's centre, so smaller values are loaded first.
	 */
	static final class TileRequest {
		final int level, index, priority;
		
		public TileRequest(int level, int index, int priority) {
			this.level = level;
			this.index = index;
			this.priority = priority;
		}
	}	
	
	/**
	 * Identifies a tile for loadTile; the rect is copied in the constructor so later changes to
	 * the caller's Rect do not move the key.
	 */
	protected static final class TileKey {
		final int level;
		final int indexX, indexY;
		final float scale;
		final Rect rect;
		
		public TileKey(int level, int indexX, int indexY, float scale, Rect rect) {
			this.level  = level;
			this.indexX = indexX;
			this.indexY = indexY;
			this.scale  = scale;
			this.rect   = new Rect(rect);
		}
		
		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("{ level=");
			sb.append(level);
			sb.append(", indexX=");
			sb.append(indexX);
			sb.append(", indexY=");
			sb.append(indexY);
			sb.append(", scale=");
			sb.append(scale);
			sb.append(", rect=");
			sb.append(rect);
			sb.append(" }");
			return sb.toString();
		}
	}
	
	/**
	 * Per-tile state read and written under the tiles lock: state holds a TILE_STATE value, alpha
	 * is the fade level from 0 to 255, and fadingBitmap is a replaced image kept drawn opaque
	 * until the new bitmap has fully faded in.
	 */
	static final class Tile {
		public Bitmap   bitmap = null;
		public Bitmap   fadingBitmap = null;
		public int      state = 0;
		public int      alpha = 0;
		public TileKey  key = null;
	}
	
	public TiledImageView(final Context context) {
		super(context);
	}
	
	/**
	 * 指定タイルの読み込み状況に応じて、上下のレベルのタイルの要求状態を解除する。
	 */
	private void releaseRelatedTileRequests(int currentLevel, int currentIndex) {
		// Walks up the coarser levels first: a requested parent becomes idle once every child
		// under it at this level, clipped to the grid, has a bitmap or is off-screen. For example,
		// tile (3,2) at level 1 checks parent (1,1) at level 2 over children 2..3 in x and y, then
		// parent (0,0) at level 3 over children 0..3.
		final int columns = columnsPerLevel[currentLevel];
		final int rows = rowsPerLevel[currentLevel];
		final int indexX = currentIndex % columns;
		final int indexY = currentIndex / columns;
		int composeLevel = currentLevel + 1;
		int splitCount = 2;
		while (composeLevel < tiles.length) {
			final int composeIndexX = indexX / splitCount;
			final int composeIndexY = indexY / splitCount;
			final boolean composeFlag = tiles[composeLevel][composeIndexY * columnsPerLevel[composeLevel] + composeIndexX].state == TILE_STATE_REQUESTED;
			if (composeFlag == false) {
				splitCount *= 2;
				composeLevel++;
				continue;
			}
			
			boolean doComposeFlag = true;
			Loop:
			for (int y = composeIndexY * splitCount; y < (composeIndexY + 1) * splitCount; y++) {
				for (int x = composeIndexX * splitCount; x < (composeIndexX + 1) * splitCount; x++) {
					// Edge parents cover fewer children when the grid is not a multiple of
					// splitCount, so out-of-range positions are skipped rather than counted as
					// missing.
					if ( (x >= columns) || (y >= rows) )
						continue;
					final int i = y * columns + x;
						if ( (tiles[currentLevel][i].bitmap == null) && (tiles[currentLevel][i].state != TILE_STATE_CURRENT) ) {
							doComposeFlag = false;
							break Loop;
						}
				}
			}
			if ( doComposeFlag )
				tiles[composeLevel][composeIndexY * columnsPerLevel[composeLevel] + composeIndexX].state = TILE_STATE_IDLE;
			
			splitCount *= 2;
			composeLevel++;
		}
		// Then every finer-level tile under this one loses its request, since this tile already
		// covers that area; splitCount doubles per level, so two levels down a 4x4 block is
		// cleared.
		int decomposeLevel = currentLevel - 1;
		splitCount = 2;
		while (decomposeLevel >= 0) {
			for (int y = indexY * splitCount; y < (indexY + 1) * splitCount; y++) {
				for (int x = indexX * splitCount; x < (indexX + 1) * splitCount; x++) {
					if ( (x >= columnsPerLevel[decomposeLevel]) || (y >= rowsPerLevel[decomposeLevel]) )
						continue;
					final int i = y * columnsPerLevel[decomposeLevel] + x;
					if ( tiles[decomposeLevel][i].state == TILE_STATE_REQUESTED )
						tiles[decomposeLevel][i].state = TILE_STATE_IDLE;
				}
			}
			splitCount *= 2;
			decomposeLevel--;
		}
	}
	
	/**
	 * Runs on the loader thread; a null result leaves the tile requested but without a bitmap.
	 */
	protected abstract Bitmap loadTile(TileKey key);
	
	@Override
	public void notifyScrollChanged(boolean updateRequest, float px, float py, float scale) {
		// Each scroll change posts another delayed update; the first run to execute removes the
		// others still queued, so rapid scrolling collapses into one refresh.
		postDelayed(updateTask, 200L);
	}
	
	/**
	 * Drops requests on tiles overlapping the given regions at every level, moving each current
	 * image to fadingBitmap so it stays drawn until a replacement fades in.
	 */
	public final void demoteRegionTiles(Rect[] regions) {
		if (this.tiles == null)
			return;
		synchronized (tiles) {
			if (this.tiles == null)
				return;
			
			for (int currentLevel = this.tiles.length - 1; currentLevel >= 0; currentLevel--) {
				// Tile size in the regions' coordinates for this level; 256 at a level scale of
				// 0.5 gives 512, so a region from 600 to 1100 covers columns 1 and 2 (end index 3,
				// exclusive, clamped to the grid).
				final int tileWidth  = Math.round(this.tileWidth  / this.levelScales[currentLevel]);
				final int tileHeight = Math.round(this.tileHeight / this.levelScales[currentLevel]);
				
				for (int regionId = 0; regionId < regions.length; regionId++) {
					final int startIndexX = (regions[regionId].left / tileWidth) - 0;
					final int endIndexX = (regions[regionId].right / tileWidth ) + 1 + 0;
					final int startX = (startIndexX < 0) ? 0 : startIndexX;
					final int endX   = (endIndexX > this.columnsPerLevel[currentLevel]) ? this.columnsPerLevel[currentLevel] : endIndexX;
					
					final int startIndexY = (regions[regionId].top / tileHeight) - 0;
					final int endIndexY   = (regions[regionId].bottom / tileHeight) + 1 + 0;
					final int startY = (startIndexY < 0) ? 0 : startIndexY;
					final int endY   = (endIndexY > this.rowsPerLevel[currentLevel]) ? this.rowsPerLevel[currentLevel] : endIndexY;
					
					for (int y = startY; y < endY; y++) {
						for (int x = startX; x < endX; x++) {
							final int index = y * this.columnsPerLevel[currentLevel] + x;
							final Tile tile = this.tiles[currentLevel][index];
							if (tile.state == TILE_STATE_REQUESTED) {
								tile.state = TILE_STATE_IDLE;
								if (tile.bitmap != null) {
									tile.fadingBitmap = tile.bitmap;
									tile.bitmap = null;
								}
							}
						}
					}
				}
			}
			// Schedules a refresh so demoted tiles that are visible on the current level are
			// requested again.
			postDelayed(updateTask, 200L);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (tiles == null)
			return;
		synchronized (tiles) {
			if (tiles == null)
				return;
			
			paint3.reset();
			
			final PointF scrollPos = getScrollPos();
			final int scrollX = Math.round(scrollPos.x);
			final int scrollY = Math.round(scrollPos.y);
			final float scale = getScale();
			
			paint3.setFilterBitmap(true);
			
			// Paints from the coarsest level down to level 0 so finer tiles cover coarser ones;
			// each rect scales the grid position by the view scale over the level scale, minus the
			// scroll offset.
			for (int currentLevel = tiles.length - 1; currentLevel >= 0; currentLevel--) {
				for (int y = 0; y < rowsPerLevel[currentLevel]; y++) {
					for (int x = 0; x < columnsPerLevel[currentLevel]; x++) {
						int left   = Math.round(tileWidth  * x       * scale / levelScales[currentLevel]) - scrollX;
						int top    = Math.round(tileHeight * y       * scale / levelScales[currentLevel]) - scrollY;
						int right  = Math.round(tileWidth  * (x + 1) * scale / levelScales[currentLevel]) - scrollX;
						int bottom = Math.round(tileHeight * (y + 1) * scale / levelScales[currentLevel]) - scrollY;
						
						// The last column and row stretch to the content edge, since the final
						// tile can be narrower or shorter than a full tile.
						if ( x == (columnsPerLevel[currentLevel] - 1) ) {
							right = Math.round(getContentWidth() * scale) - scrollX;
						}
						if ( y == (rowsPerLevel[currentLevel] - 1) ) {
							bottom = Math.round(getContentHeight() * scale) - scrollY;
						}
						
						destRect.set(left, top, right, bottom);
						
						final int index = y * columnsPerLevel[currentLevel] + x;
						final Tile tile = tiles[currentLevel][index];
						
						if (tile.fadingBitmap != null) {
							paint3.setColor(Color.argb(255, 0, 0, 0));
							clipRect.set(0, 0, tile.fadingBitmap.getWidth(), tile.fadingBitmap.getHeight());
							canvas.drawBitmap(tile.fadingBitmap, clipRect, destRect, paint3);
						}
						
						if (tile.bitmap != null) {
							final int alpha;
							// Tiles fading out draw at double their alpha, capped at 255, so they
							// stay opaque until alpha drops below 128; alpha 100 draws as 200.
							if (tile.state != TILE_STATE_IDLE)
								alpha = tile.alpha;
							else
								alpha = (tile.alpha * 2 > 255) ? 255 : tile.alpha * 2;
							
							paint3.setColor(Color.argb(alpha, 0, 0, 0));
							
							clipRect.set(0, 0, tile.bitmap.getWidth(), tile.bitmap.getHeight());
							canvas.drawBitmap(tile.bitmap, clipRect, destRect, paint3);
						}
					}
				}
			}
		}
		super.onDraw(canvas);
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (visibility != View.VISIBLE) {
			// Hiding the window cancels all queued loads and requests; the loader then finds the
			// queue empty and ends.
			synchronized (pendingRequests) {
				pendingRequests.clear();
			}
			if (tiles != null) {
				synchronized (tiles) {
					for (Tile[] levelTiles : tiles) {
						for (Tile tile : levelTiles) {
							if (tile.state == TILE_STATE_REQUESTED)
								tile.state = TILE_STATE_IDLE;
						}
					}
				}
			}
		}
		else {
			// Becoming visible again re-evaluates which tiles to load.
			post(updateTask);
		}
		super.onWindowVisibilityChanged(visibility);
	}
	
	/**
	 * Called from the loader thread; alpha restarts at 0 so fadeTask fades the new image in.
	 */
	public void setTiledImageBitmap(TileKey key, Bitmap bitmap) {
		synchronized (tiles) {
			final int index = key.indexY * columnsPerLevel[key.level] + key.indexX;
			final Tile tile = tiles[key.level][index];
			tile.bitmap = bitmap;
			tile.alpha  = 0;
			// Only a requested tile on the level in use clears overlapping requests on other
			// levels.
			if ( (key.level == currentLevel) && (tile.state == TILE_STATE_REQUESTED) ) {
				releaseRelatedTileRequests(key.level, index);
			}
		}
		// Removing before posting leaves at most one fadeTask pending from this call.
		removeCallbacks(fadeTask);
		post(fadeTask);
	}
	
	/**
	 * TILE_STATE_CURRENT is set by updateTask on tiles lying more than one tile size outside the
	 * view; fadeTask releases such tiles at once instead of fading them.
	 */
	private static final int TILE_STATE_IDLE		= 0;
	private static final int TILE_STATE_CURRENT		= 2;
	private static final int TILE_STATE_REQUESTED	= 1;
	
	/**
	 * Reused by onDraw and updateTask so no drawing objects are allocated per tile.
	 */
	private final Paint paint3 = new Paint();
	private final Rect clipRect = new Rect();
	private final RectF destRect = new RectF();
	
	/**
	 * 現在表示対象のタイルのレベル。
	 * @see #tiles
	 */
	private int currentLevel = -1;
	
	/**
	 * Tile size in pixels at each level's own scale.
	 */
	int tileWidth = 256;
	int tileHeight = 256;
	
	/**
	 * updateTask divides the target scale by this before choosing a level.
	 */
	float zoomFactor = 2.0f;
	float minScale = 0.25f;
	int maxLevel = 4;
	
	/**
	 * Indexed as [level][y * columnsPerLevel[level] + x]; the request logic treats each tile as
	 * covering a 2x2 block of the level below.
	 */
	Tile[][] tiles = null;
	int[] columnsPerLevel = null;
	int[] rowsPerLevel = null;
	float[] levelScales = null;
	
	/**
	 * Kept in ascending priority order and guarded by its own lock, separate from the tiles lock.
	 */
	private LinkedList<TileRequest> pendingRequests = new LinkedList<TileRequest>();
	
	/**
	 * Nulled by the loader under the pendingRequests lock when the queue empties, so updateTask
	 * creates and starts a new thread for later requests.
	 */
	private Thread loaderThread = null;
	
	private final Runnable loaderTask = new Runnable() {
		@Override
		public final synchronized void run() {
			// The head request stays queued while it is processed and is removed only afterwards;
			// the loop ends once the queue is empty.
			while (true) {
				TileRequest request = null;
				synchronized (pendingRequests) {
					if (pendingRequests.size() > 0) {
						request = pendingRequests.getFirst();
					}
					else {
						loaderThread = null;
					}
				}
				if (request != null) {
					final Tile tile = tiles[request.level][request.index];
					// A request is stale if the level changed or the tile is no longer requested;
					// it is dropped without loading, and a still-requested tile returns to idle.
					if ( (request.level != currentLevel) || (tile.state != TILE_STATE_REQUESTED) ) {
						synchronized (tiles) {
							if (tile.state == TILE_STATE_REQUESTED) {
								tile.state = TILE_STATE_IDLE;
							}
						}
					}
					else {
						if ( tile.bitmap == null ) {
							final Bitmap bitmap = loadTile(tile.key);
							if (bitmap != null) {
								setTiledImageBitmap(tile.key, bitmap);
							}
						}
					}
					synchronized (pendingRequests) {
						pendingRequests.remove(request);
					}
				}
				else {
					break;
				}
			}
			// After draining, every loaded tile on the current level runs the release pass once
			// more.
			synchronized (tiles) {
				if ( (currentLevel >= 0) && (currentLevel < tiles.length) ) {
					for (int i = 0; i < tiles[currentLevel].length; i++) {
						if (tiles[currentLevel][i].bitmap != null) {
							releaseRelatedTileRequests(currentLevel, i);
						}
					}
				}
			}
		}
	};
	
	private final Runnable fadeTask = new Runnable() {
		@Override
		public final void run() {
			if (tiles == null)
				return;
			
			// Each 50 ms step takes 33 alpha from fading-out tiles (255 reaches zero in 8 steps)
			// and adds 67 to fading-in tiles (full in 4 steps); the task reposts itself while any
			// tile changed.
			boolean incomplete = false;
			synchronized (tiles) {
				for (int currentLevel = tiles.length - 1; currentLevel >= 0; currentLevel--) {
					for (int y = 0; y < rowsPerLevel[currentLevel]; y++) {
						for (int x = 0; x < columnsPerLevel[currentLevel]; x++) {
							final int index = y * columnsPerLevel[currentLevel] + x;
							final Tile tile = tiles[currentLevel][index];
							if (tile.bitmap == null) {
								continue;
							}
							if (tile.state == TILE_STATE_IDLE || tile.state == TILE_STATE_CURRENT) {
								if (tile.alpha > 0) {
									// Off-screen tiles skip the fade and are released on this same
									// pass.
									if (tile.state == TILE_STATE_CURRENT)
										tile.alpha = 0;
									else
										tile.alpha -= 33;
									incomplete = true;
								}
								// A fully faded tile's bitmap is recycled and dropped along with
								// any image under it; an idle tile already at alpha 0 is released
								// on its first pass.
								if (tile.alpha <= 0) {
									tile.alpha = 0;
									tile.bitmap.recycle();
									tile.bitmap = null;
									if (tile.fadingBitmap != null) {
										tile.fadingBitmap = null;
									}
								}
							}
							else {
								if (tile.alpha < 255) {
									tile.alpha += 67;
									if (tile.alpha >= 255) {
										tile.alpha = 255;
										if (tile.fadingBitmap != null) {
											tile.fadingBitmap = null;
										}
									}
									incomplete = true;
								}
							}
						}
					}
				}
				if (incomplete) {
					setInvalidate();
					postDelayed(fadeTask, 50);
				}
			}
		}
	};
	
	private final Runnable updateTask = new Runnable() {
		@Override
		public final void run() {
			if (tiles == null)
				return;
			
			synchronized (tiles) {
				// Cancels other queued runs so delayed posts from several scroll events collapse
				// into this one.
				removeCallbacks(updateTask);
				
				final int viewWidth = getWidth();
				final int viewHeight = getHeight();
				
				final PointF scrollPos = getScrollPos();
				final int scrollX = Math.round(scrollPos.x);
				final int scrollY = Math.round(scrollPos.y);
				final float scale = getScale();
				final float destScale = getDestScale() / zoomFactor;
				
				// Doubles the target scale until it reaches 0.6, counting the steps: a target of
				// 1.0 with zoomFactor 2 gives 0.5, one doubling to 1.0, so level 1, clamped to the
				// deepest level.
				int level = 0;
				float sc = destScale;
				while (sc < 0.6f) {
					sc *= 2.0f;
					level++;
				}
				if (level > tiles.length - 1) {
					level = tiles.length - 1;
				}
				currentLevel = level;
				
				for (int currentLevel = tiles.length - 1; currentLevel >= 0; currentLevel--) {
					for (int i = 0; i < tiles[currentLevel].length; i++) {
						final Tile tile = tiles[currentLevel][i];
						final Rect tileRect = tile.key.rect;
						
						final int dstLeft   = Math.round(tileRect.left   * scale / levelScales[currentLevel]) - scrollX;
						final int dstTop    = Math.round(tileRect.top    * scale / levelScales[currentLevel]) - scrollY;
						final int dstRight  = Math.round(tileRect.right  * scale / levelScales[currentLevel]) - scrollX;
						final int dstBottom = Math.round(tileRect.bottom * scale / levelScales[currentLevel]) - scrollY;
						
						destRect.set(dstLeft, dstTop, dstRight, dstBottom);
						// Tiles more than one tile size beyond the view edge are marked so
						// fadeTask releases them; tiles back inside that margin return to idle.
						if ( (destRect.right < -tileWidth) || (destRect.left >= viewWidth + tileWidth) || (destRect.bottom < -tileHeight) || (destRect.top >= viewHeight + tileHeight) ) {
							tile.state = TILE_STATE_CURRENT;
						}
						else if (tile.state == TILE_STATE_CURRENT) {
							tile.state = TILE_STATE_IDLE;
						}
						// Only idle tiles on the chosen level are queued, including ones that
						// already hold a bitmap; the loader skips loading those.
						if ( (currentLevel == TiledImageView.this.currentLevel) && (tile.state == TILE_STATE_IDLE) ) {
							final int distX = Math.abs((getWidth() / 2) - (int)destRect.centerX());
							final int distY = Math.abs((getHeight() / 2) - (int)destRect.centerY());
							if ( tiles[currentLevel][i].state != TILE_STATE_REQUESTED ) {
								tiles[currentLevel][i].state = TILE_STATE_REQUESTED;
								synchronized (pendingRequests) {
									TileRequest sortRequest = new TileRequest(currentLevel, i, distX * distX + distY * distY);
									boolean added = false;
									// Inserts before the first request with a larger priority,
									// keeping ascending order; ties go after existing entries.
									final ListIterator<TileRequest> iterator = pendingRequests.listIterator();
									while (iterator.hasNext()) {
										final TileRequest request = iterator.next();
										if (sortRequest.priority < request.priority) {
											iterator.previous();
											iterator.add(sortRequest);
											added = true;
											break;
										}
									}
									if (added == false) {
										iterator.add(sortRequest);
									}
									// The loader clears loaderThread under this same lock when it
									// finds the queue empty, so a fresh thread replaces one that
									// has finished draining.
									if (loaderThread == null) {
										loaderThread = new Thread(loaderTask);
									}
									if (loaderThread.isAlive() == false) {
										loaderThread.start();
									}
								}
							}
						}
					}
				}
				// Restarts the fade cycle so tiles just marked idle or off-screen begin fading.
				removeCallbacks(fadeTask);
				post(fadeTask);
			}
		}
	};
}
