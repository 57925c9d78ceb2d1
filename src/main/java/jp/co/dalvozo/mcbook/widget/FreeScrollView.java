/*
 * Provides an abstract View that pans and zooms a content rectangle of contentWidth ×
 * contentHeight. onTouchEvent applies drags and pinches straight to scrollPos and relativeScale,
 * sets their targets, and posts animationRunnable. The runnable works in 10 ms frames: it carries
 * on a fling, eases the scale toward destRelativeScale around zoomFocus, springs out-of-range
 * positions back and fades the scrollbars, and it reposts itself while anything still moves. The
 * reported scale is relativeScale * fitScale, where fitScale makes the whole content fit the view
 * and updateScale recomputes it. Subclasses draw the content and hear of each change through
 * notifyScrollChanged.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 自由にスクロールやズームができるビューのための基本クラス。
 */
public abstract class FreeScrollView extends View {
	/**
	 * The alpha byte is zero so that onDraw can OR its own faded alpha into it.
	 */
	private static final int		scrollbarColor				= Color.argb(0, 128, 128, 128);
	
	/**
	 * Converts dp sizes, such as the bar thickness and the 8 dp drag slop, into pixels.
	 */
	private final float				density;		// 密度
	private GestureDetector			gestureDetector					= null;
	
	/**
	 * When true and the scaled content is larger than the view, drags and flings may pass the
	 * edge; animationRunnable then eases the position back.
	 */
	private boolean					overScrollableHorizontal		= true;
	private boolean					overScrollableVertical			= true;
	
	/**
	 * Unscaled content size; on screen it is multiplied by relativeScale * fitScale.
	 */
	public int						contentWidth					= 1024;
	public int						contentHeight					= 1024;
	
	/**
	 * スクロール位置。
	 */
	public PointF					scrollPos						= new PointF();
	
	/**
	 * 拡大縮小率。
	 */
	public float					fitScale						= 1.0F;
	/**
	 * Multiplier on top of fitScale; 1.0 shows the whole content fitted to the view.
	 */
	public float					relativeScale					= 1.0F;
	
	/**
	 * Absolute scale limits; updateScale divides them by fitScale to get minRelativeScale and
	 * maxRelativeScale.
	 */
	private float					maxScaleRate					= 1.0F;
	private float					minScaleRate					= 0.125F;
	private float					maxRelativeScale				= 4.0F;
	private float					minRelativeScale				= 1.0F;
	/**
	 * Relative scales that a double tap cycles through; updateScale overwrites them with a
	 * geometric series.
	 */
	private float[]					scaleStages						= {1.0F, 2.0F, 4.0F, 8.0F};
	
	/**
	 * Milliseconds below one 10 ms frame, carried into the next run.
	 */
	private int						pendingMillis					= 0;
	/**
	 * Zero means the animation is idle, so the next run counts as exactly one frame.
	 */
	private long					lastFrameTime					= 0;
	
	private PointF					lastTouchPos					= new PointF();
	private float					pinchDistance					= 0.0F;
	/**
	 * Per-frame scroll delta in pixels: set from the last drag move and decayed after release.
	 */
	private PointF					scrollVelocity					= new PointF();
	private float					destRelativeScale				= 1.0F;
	/**
	 * Zoom anchor in scaled content pixels; moving scrollPos by zoomFocus * (rate - 1) keeps this
	 * point at the same spot on screen.
	 */
	private PointF					zoomFocus						= new PointF();
	private boolean					dragging						= false;
	private boolean					doubleTapPending				= false;
	/**
	 * 0 means no touch, 1 one finger, 2 a pinch.
	 */
	private int						touchMode						= 0;
	
	private boolean					needsInvalidate					= false;
	/**
	 * Set to 50 on every change and lowered by 10 per idle frame, so the bars start to fade 5
	 * frames after movement stops.
	 */
	private int						scrollbarFadeDelay				= 0;
	private int						scrollbarAlpha					= 0;
	
	private Paint					paint							= new Paint();
	private RectF					scrollbarRect					= new RectF();
	
	private final Runnable animationRunnable = new Runnable() {
		@Override
		public final void run() {
			long currentFrameTime = System.currentTimeMillis();
			
			// Example: 4 ms pending and 27 ms elapsed gives 31, so 3 frames run and 1 ms is kept.
			if (lastFrameTime == 0) {
				pendingMillis = 10;
			}
			else {
				pendingMillis += currentFrameTime - lastFrameTime;
			}
			
			// 10ミリ秒を1コマとして処理する
			final int frameCount = pendingMillis / 10;
			pendingMillis %= 10;
			
			lastFrameTime = currentFrameTime;
			
			// When no frame is due yet, keep polling so the time can build up.
			boolean			continueAnimation	= frameCount == 0;
			boolean			scaling				= false;
			boolean			scrollPosChanged	= false;
			boolean			overScrollable;
			int				viewWidth;
			int				viewHeight;
			int				contentDrawWidth;
			int				contentDrawHeight;
			float			newX;
			float			newY;
			float			scaleRate;
			
			for (int n = 0; n < frameCount; n++) {
				// 目標の拡大縮小率に少しずつ近づける
				if (touchMode < 2 && Math.round(contentWidth * ((relativeScale - destRelativeScale) * fitScale)) != 0) {
					scaleRate = (destRelativeScale * 0.09f + relativeScale * 0.90999997f) / relativeScale;
					// Example: focus 300, scroll 100 (screen x 200) and rate 1.09 give scroll 127
					// and focus 327, so the point stays at screen x 200.
					scrollPos.x += zoomFocus.x * (scaleRate - 1.0f);
					scrollPos.y += zoomFocus.y * (scaleRate - 1.0f);
					relativeScale *= scaleRate;
					zoomFocus.set(zoomFocus.x * scaleRate, zoomFocus.y * scaleRate);
					scaling = true;
					scrollPosChanged = true;
					continueAnimation = true;
				}
				
				// Inertia and spring-back only run while no finger is down.
				if (touchMode <= 0) {
					viewWidth			= getWidth();
					viewHeight			= getHeight();
					contentDrawWidth	= Math.round(contentWidth		* (relativeScale * fitScale));
					contentDrawHeight	= Math.round(contentHeight		* (relativeScale * fitScale));
					
					// A decay of 0.96 per frame takes a 20 px velocity under 0.01 after about 186
					// frames, nearly 1.9 s.
					scrollVelocity.x *= 0.96f;
					scrollVelocity.y *= 0.96f;
					
					if (Math.abs(scrollVelocity.x) >= 0.01f || Math.abs(scrollVelocity.y) >= 0.01f) {
						continueAnimation	= true;
						
						scrollPos.x += scrollVelocity.x;
						scrollPos.y += scrollVelocity.y;
						
						// Without overscroll the position is clamped at once.
						overScrollable = (overScrollableHorizontal && contentDrawWidth > viewWidth);
						if (!overScrollable) {
							newX = clampPosition(scrollPos.x, contentDrawWidth, viewWidth);
							
							if (scrollPos.x != newX) {
								scrollPos.x = newX;
							}
						}
						
						overScrollable = (overScrollableVertical && contentDrawHeight > viewHeight);
						if (!overScrollable) {
							newY = clampPosition(scrollPos.y, contentDrawHeight, viewHeight);
							
							if (scrollPos.y != newY) {
								scrollPos.y = newY;
							}
						}
						
						scrollPosChanged	= true;
					}
					
					// 範囲外にはみ出した位置を範囲内に戻す
					newX = clampPosition(scrollPos.x, contentDrawWidth, viewWidth);
					newY = clampPosition(scrollPos.y, contentDrawHeight, viewHeight);
					
					if (Math.round(newX - scrollPos.x) != 0) {
						scrollPos.x = (scaling ? newX : newX * 0.09f + scrollPos.x * 0.90999997f);
						scrollVelocity.x = 0.0f;
						scrollPosChanged = true;
					}
					
					if (Math.round(newY - scrollPos.y) != 0) {
						scrollPos.y = (scaling ? newY : newY * 0.09f + scrollPos.y * 0.90999997f);
						scrollVelocity.y = 0.0f;
						scrollPosChanged = true;
					}
				}
				
				// Once set, scrollPosChanged stays true for the rest of the frames in this run.
				if (scrollPosChanged) {
					notifyScrollChanged(false, scrollPos.x, scrollPos.y, relativeScale * fitScale);
					scrollbarFadeDelay = 50;
					needsInvalidate = true;
					continueAnimation = true;
				}
				
				if (scrollbarFadeDelay > 0) {
					// The countdown holds while a finger is down, so the bars stay visible. Alpha
					// rises 12 per frame and reaches 255 in 22 frames.
					if (touchMode == 0) scrollbarFadeDelay -= 10;
					if (scrollbarAlpha < 255) {
						scrollbarAlpha += 12;
						if (scrollbarAlpha > 255) scrollbarAlpha = 255;
						needsInvalidate = true;
					}
					continueAnimation = true;
				}
				else if (scrollbarAlpha > 0) {
					scrollbarAlpha -= 12;
					if (scrollbarAlpha < 0) scrollbarAlpha = 0;
					needsInvalidate = true;
					continueAnimation = true;
				}
			}
			
			// Invalidates at most once per run, however many frames were processed.
			if (needsInvalidate) {
				needsInvalidate = false;
				invalidate();
			}
			
			if (continueAnimation) {
				postDelayed(this, 10);
			}
			else {
				// Resets the timing so that the next post starts as a fresh first frame.
				pendingMillis	= 0;
				lastFrameTime	= 0;
			}
		}
	};
	
	/**
	 * ジェスチャーイベントの検出のためのリスナー。
	 */
	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		// Declines every gesture; it is needed only to build the GestureDetector that delivers
		// double-tap events.
		@Override
		public final boolean onDown(MotionEvent event) {
			return false;
		}
		
		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
		
		@Override
		public final void onLongPress(MotionEvent event) {
			return;
		}
		
		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
		
		@Override
		public final void onShowPress(MotionEvent event) {
			return;
		}
		
		@Override
		public final boolean onSingleTapUp(MotionEvent event) {
			return false;
		}
	};
	
	/**
	 * ダブルタップイベントの検出のためのリスナー。
	 */
	private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
		@Override
		public final boolean onDoubleTap(MotionEvent event) {
			return false;
		}
		
		@Override
		public final boolean onDoubleTapEvent(MotionEvent event) {
			// The second tap's DOWN arms the zoom; a drag past the slop in onTouchEvent clears
			// doubleTapPending, so that UP does nothing.
			boolean				handled	= false;
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:		// タッチしたとき
				doubleTapPending = true;
				break;
			
			case MotionEvent.ACTION_UP:			// ダブルタップが完了したとき
				if (doubleTapPending) {
					handled = true;
					
					if (scaleStages != null) {
						if (scaleStages.length > 0) {
							float	newDestScale	= scaleStages[0];
							
							// Chooses the first stage more than 1% above the current target, and
							// wraps to stage 0 when none is; with stages 1, 2, 4, 8 a target of 2
							// gives 4 and a target of 8 gives 1.
							for (int n = 1; n < scaleStages.length; n++) {
								if (destRelativeScale < scaleStages[n] * 0.99f) {
									newDestScale = scaleStages[n];
									break;
								}
							}
							
							destRelativeScale	= (newDestScale < minRelativeScale ? minRelativeScale : newDestScale);
						}
						
						// The tap point in scaled content pixels; the runnable keeps it under the
						// finger while easing.
						zoomFocus.set(event.getX() + scrollPos.x, event.getY() + scrollPos.y);
					}
				}
				
				doubleTapPending = false;
				break;
			
			case MotionEvent.ACTION_CANCEL:		// ダブルタップがキャンセルされたとき
				doubleTapPending = false;
				break;
			}
			
			return handled;
		}
		
		@Override
		public final boolean onSingleTapConfirmed(MotionEvent event) {
			return false;
		}
	};
	
	public FreeScrollView(Context context) {
		super(context);
		
		final DisplayMetrics	dm	= context.getResources().getDisplayMetrics();
		this.density	= dm.density;
	}
	
	/**
	 * 表示の座標を制限する。
	 * 
	 * @param		pos				座標
	 * @param		contentSize		コンテンツのサイズ
	 * @param		viewSize		ビューのサイズ
	 * @return		制限した座標
	 */
	public static float clampPosition(float pos, int contentSize, int viewSize) {
		// Smaller content is centred with integer halves: content 600 in view 1000 gives -200.
		// Otherwise the position is clamped to 0..content - view, e.g. 0..1000 for 2000 in 1000.
		if (contentSize < viewSize) {
			return contentSize / 2 - viewSize / 2;
		}
		else {
			return (pos < 0 ? 0 : (pos > contentSize - viewSize ? contentSize - viewSize : pos));
		}
	}
	
	private void updateScale() {
		// Skipped while the view or content has no size; the previous fitScale is then used below.
		if (getWidth() > 0 && getHeight() > 0 && contentWidth > 0 && contentHeight > 0) {
			final float	newScaleX		= getWidth()	/ (float) contentWidth;
			final float	newScaleY		= getHeight()	/ (float) contentHeight;
			
			// Converts the relative scales to absolute ones and back around the new fitScale, so
			// the on-screen scale is unchanged: fit 0.5 with relative 2 becomes fit 0.25 with
			// relative 4.
			destRelativeScale	*= fitScale;
			relativeScale		*= fitScale;
			fitScale			= Math.min(newScaleX, newScaleY);
			destRelativeScale	/= fitScale;
			relativeScale		/= fitScale;
		}
		
		// fitScale cancels, so this is maxScaleRate / minScaleRate, 8 by default.
		final float		scaleRange	= (maxScaleRate / fitScale) / (minScaleRate / fitScale);
		
		maxRelativeScale	= maxScaleRate	/ fitScale;
		minRelativeScale	= minScaleRate	/ fitScale;
		
		for (int n = 0; n < scaleStages.length; n++) {
			// Stage n is the relative minimum times range^(n / (count - 1)). With the defaults and
			// fit 0.5 this gives 0.25, 0.5, 1 and 2. Math.max avoids dividing by zero for a single
			// stage.
			scaleStages[n] = (float) Math.pow(scaleRange, (float) n / Math.max(1, scaleStages.length - 1)) * (minScaleRate / fitScale);
		}
		
		setInvalidate();
	}
	
	/**
	 * 倍率を取得する。
	 * 
	 * @param		index		倍率の段階の番号
	 * @return		倍率
	 */
	public final float getScaleStage(int index) {
		// Returns an absolute scale; an index past the end gives fitScale, the whole-content fit.
		return (index < scaleStages.length ? scaleStages[index] * fitScale : fitScale);
	}
	
	/**
	 * スクロールの位置が変更されたときに呼び出される。
	 * 
	 * @param		touching	タッチ操作による変更のときはtrue
	 * @param		posX		スクロールの位置（X座標）
	 * @param		posY		スクロールの位置（Y座標）
	 * @param		scale		拡大縮小率
	 */
	public abstract void notifyScrollChanged(boolean touching, float posX, float posY, float scale);
	
	/**
	 * コンテンツの高さを取得する。
	 * 
	 * @return		コンテンツの高さ
	 */
	public int getContentHeight() {
		return contentHeight;
	}
	
	/**
	 * コンテンツの幅を取得する。
	 * 
	 * @return		コンテンツの幅
	 */
	public int getContentWidth() {
		return contentWidth;
	}
	
	/**
	 * 目標の拡大縮小率を取得する。
	 * 
	 * @return		拡大縮小率
	 */
	public float getDestScale() {
		return destRelativeScale * fitScale;
	}
	
	/**
	 * 拡大縮小率を取得する。
	 * 
	 * @return		拡大縮小率
	 */
	public float getScale() {
		return relativeScale * fitScale;
	}
	
	/**
	 * スクロールしている位置を取得する。
	 * 
	 * @return		スクロールしている位置
	 */
	public PointF getScrollPos() {
		return scrollPos;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		paint.reset();
		
		int				viewWidth			= getWidth();
		int				viewHeight			= getHeight();
		// Bars are 4 dp thick and at least 24 dp long.
		int				barThickness		= Math.round(4.0f * density);
		int				barLength			= Math.round(24.0f * density);
		int				barBottom			= viewHeight - barThickness;
		int				size;
		
		float			position;
		
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1.0f * density);
		
		if (scrollbarAlpha > 0) {
			if (contentWidth * (relativeScale * fitScale) > viewWidth) {
				// Fraction of the scroll range, clamped because overscroll can go past either end.
				position	= scrollPos.x / (contentWidth * (relativeScale * fitScale) - viewWidth);
				position	= (position > 1.0f ? 1.0f : (position < 0.0f ? 0.0f : position));
				// The length is proportional to the visible share: view 1000 over content 4000
				// gives 250 px.
				size		= Math.round(viewWidth * viewWidth / (contentWidth * (relativeScale * fitScale)));
				size		= (size < barLength ? barLength : size);
				position	= Math.round(position * (viewWidth - size));
				
				scrollbarRect.set(position, barBottom, position + size, viewHeight);
				
				paint.setStyle(Paint.Style.FILL);
				// Caps the opacity at 192 of 255 while scrollbarAlpha fades from 0 to 255.
				paint.setColor(scrollbarColor | ((scrollbarAlpha * 192 / 255) << 24));
				canvas.drawRect(scrollbarRect, paint);
			}
			
			if (contentHeight * (relativeScale * fitScale) > viewHeight) {
				position	= scrollPos.y / (contentHeight * (relativeScale * fitScale) - viewHeight);
				position	= (position > 1.0f ? 1.0f : (position < 0.0f ? 0.0f : position));
				size		= Math.round(viewHeight * viewHeight / (contentHeight * (relativeScale * fitScale)));
				size		= (size < barLength ? barLength : size);
				position	= Math.round(position * (viewHeight - size));
				
				scrollbarRect.set(viewWidth - barThickness, position, viewWidth, position + size);
				
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(scrollbarColor | ((scrollbarAlpha * 192 / 255) << 24));
				canvas.drawRect(scrollbarRect, paint);
			}
		}
		
		super.onDraw(canvas);
	}
	
	@Override
	protected void onSizeChanged(int viewWidth, int viewHeight, int oldViewWidth, int oldViewHeight) {
		updateScale();
		
		// 中央の位置を保つ
		scrollPos.x += oldViewWidth / 2  - viewWidth  / 2;
		scrollPos.y += oldViewHeight / 2  - viewHeight / 2;
		
		// getWidth already returns the new size, so this clamps against the new view.
		scrollPos.x = clampPosition(scrollPos.x, Math.round(contentWidth * (relativeScale * fitScale)), getWidth());
		scrollPos.y = clampPosition(scrollPos.y, Math.round(contentHeight * (relativeScale * fitScale)), getHeight());
		
		super.onSizeChanged(viewWidth, viewHeight, oldViewWidth, oldViewHeight);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:			// 画面をタッチしたとき
			// Touching stops any fling in progress.
			touchMode = 1;
			scrollVelocity.set(0.0f, 0.0f);
			lastTouchPos.set(event.getX(), event.getY());
			break;
		
		case MotionEvent.ACTION_MOVE:			// スクロールなどのジェスチャを行っているとき
			// Other actions are ignored by the switch, so pinch mode lasts until the final
			// ACTION_UP or a cancel.
			if (touchMode == 2) {
				if (event.getPointerCount() < 2)	break;
				
				float				dx, dy, scaleRate;
				
				dx = event.getX(0) - event.getX(1);
				dy = event.getY(0) - event.getY(1);
				final float	newPinchDistance	= (float) Math.sqrt(dx * dx + dy * dy);
				
				// The ratio of finger distances, e.g. 200 to 220 px gives 1.1.
				scaleRate	= newPinchDistance / pinchDistance;
				
				relativeScale		*= scaleRate;
				destRelativeScale	 = relativeScale;
				
				// relativeScale itself is left unclamped here; only the target is clamped, so
				// after release the runnable eases the scale back within the limits.
				destRelativeScale = (
					relativeScale < minRelativeScale ?
					(destRelativeScale = minRelativeScale) : (
					relativeScale > maxRelativeScale ?
					maxRelativeScale : relativeScale
				));
				
				// Uses the midpoint between the two fingers as the zoom anchor.
				zoomFocus.x	 = (event.getX(0) + event.getX(1)) / 2 + scrollPos.x;
				zoomFocus.y	 = (event.getY(0) + event.getY(1)) / 2 + scrollPos.y;
				
				scrollPos.x += zoomFocus.x * (scaleRate - 1.0f);
				scrollPos.y += zoomFocus.y * (scaleRate - 1.0f);
				
				zoomFocus.set(zoomFocus.x * scaleRate, zoomFocus.y * scaleRate);
				
				// During a pinch the position is always clamped, with no overscroll.
				scrollPos.x = clampPosition(scrollPos.x, Math.round(contentWidth * (relativeScale * fitScale)), getWidth());
				scrollPos.y = clampPosition(scrollPos.y, Math.round(contentHeight * (relativeScale * fitScale)), getHeight());
				
				pinchDistance = newPinchDistance;
			}
			else {
				if (touchMode != 1) break;
				
				final float distanceX = lastTouchPos.x - event.getX();
				final float distanceY = lastTouchPos.y - event.getY();
				
				// A drag starts after 8 dp on either axis; after that every move scrolls.
				if (!dragging && !(Math.abs(distanceX) >= 8.0f * density) && !(Math.abs(distanceY) >= 8.0f * density))	break;
				
				dragging			= true;
				doubleTapPending	= false;
				// The last move delta also becomes the fling velocity once the finger lifts.
				scrollVelocity.set(distanceX, distanceY);
				scrollPos.offset(scrollVelocity.x, scrollVelocity.y);
				lastTouchPos.set(event.getX(), event.getY());
				
				int					viewWidth			= getWidth();
				int					viewHeight			= getHeight();
				int					contentDrawWidth	= Math.round(contentWidth		* (relativeScale * fitScale));
				int					contentDrawHeight	= Math.round(contentHeight		* (relativeScale * fitScale));
				
				boolean				overScrollable;
				float				newX;
				float				newY;
				
				overScrollable = (overScrollableHorizontal && contentDrawWidth > viewWidth);
				if (!overScrollable) {
					newX = clampPosition(scrollPos.x, contentDrawWidth, viewWidth);
					
					if (scrollPos.x != newX) {
						scrollPos.x = newX;
					}
				}
				
				overScrollable = (overScrollableVertical && contentDrawHeight > viewHeight);
				if (!overScrollable) {
					newY = clampPosition(scrollPos.y, contentDrawHeight, viewHeight);
					
					if (scrollPos.y != newY) {
						scrollPos.y = newY;
					}
				}
			}
			
			scrollbarFadeDelay = 50;
			notifyScrollChanged(true, scrollPos.x, scrollPos.y, relativeScale * fitScale);
			
			// Removing before posting leaves at most one pending runnable.
			removeCallbacks(animationRunnable);
			post(animationRunnable);
			needsInvalidate = true;
			break;
		
		// Release hands over to the runnable for fling, spring-back and scale easing.
		case MotionEvent.ACTION_UP:				// 「ACTION_DOWN」で画面をタッチしてから離したとき
			touchMode = 0;
			dragging = false;
			
			removeCallbacks(animationRunnable);
			post(animationRunnable);
			
			break;
		
		case MotionEvent.ACTION_POINTER_2_DOWN:	// 2つ目の指をつけたとき
			touchMode		= 2;
			scrollVelocity.set(0.0f, 0.0f);
			
			// The starting finger distance, the base for the first pinch ratio.
			final float		dx	= event.getX(0) - event.getX(1);
			final float		dy	= event.getY(0) - event.getY(1);
			
			pinchDistance		= (float) Math.sqrt(dx * dx + dy * dy);
			break;
		
		case MotionEvent.ACTION_CANCEL:			// ジェスチャがキャンセルされたとき
			touchMode = 0;
			dragging = false;
			doubleTapPending = false;
			break;
		
		}
		
		// Built on the first touch. Every event is passed on after the view's own handling, and
		// true keeps the rest of the gesture coming here.
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(getContext(), gestureListener);
			gestureDetector.setOnDoubleTapListener(doubleTapListener);
		}
		
		gestureDetector.onTouchEvent(event);
		
		return true;
	}
	
	/**
	 * 指定した位置がビューの中央になるようにスクロールする。
	 * 
	 * @param		x		コンテンツ上のX座標
	 * @param		y		コンテンツ上のY座標
	 */
	public void setCenter(int x, int y) {
		// Converts to scaled pixels and subtracts half the view: x 500 at scale 2 in a 1000 px
		// view gives 500.
		final float posX = clampPosition(x * relativeScale * fitScale - getWidth() / 2, Math.round(contentWidth * (relativeScale * fitScale)), getWidth());
		final float posY = clampPosition(y * relativeScale * fitScale - getHeight() / 2, Math.round(contentHeight * (relativeScale * fitScale)), getHeight());
		
		scrollPos.set(posX, posY);
		
		scrollbarFadeDelay = 50;
		notifyScrollChanged(false, scrollPos.x, scrollPos.y, relativeScale * fitScale);
		
		removeCallbacks(animationRunnable);
		post(animationRunnable);
	}
	
	/**
	 * 表示するコンテンツのサイズを設定する。
	 * 
	 * @param		width		表示するコンテンツの幅
	 * @param		height		表示するコンテンツの高さ
	 */
	public void setContentSize(int width, int height) {
		this.contentWidth	= width;
		this.contentHeight	= height;
		
		// Recomputes fitScale and the stages for the new size, then brings the position back into
		// range.
		updateScale();
		
		scrollPos.x = clampPosition(scrollPos.x, Math.round(contentWidth * (relativeScale * fitScale)), getWidth());
		scrollPos.y = clampPosition(scrollPos.y, Math.round(contentHeight * (relativeScale * fitScale)), getHeight());
	}
	
	/**
	 * 表示を再描画させる。
	 */
	public void setInvalidate() {
		needsInvalidate = true;
		
		removeCallbacks(animationRunnable);
		post(animationRunnable);
	}
	
	/**
	 * 拡大率を設定する。
	 * 
	 * @param		scaleRate		拡大率
	 */
	public void setMaxScaleRate(float scaleRate) {
		// Updates the limits and stages but leaves the current scale unclamped.
		this.maxScaleRate = scaleRate;
		updateScale();
	}
	
	/**
	 * 縮小率を設定する。
	 * 
	 * @param		scaleRate		縮小率
	 */
	public void setMinScaleRate(float scaleRate) {
		this.minScaleRate = scaleRate;
		updateScale();
	}
	
	/**
	 * 水平方向のオーバースクロールを許可するかどうかを設定する。
	 * 
	 * @param		enabled			許可する場合はtrue
	 */
	public void setOverScrollableHorizontal(boolean enabled) {
		overScrollableHorizontal = enabled;
	}
	
	/**
	 * 垂直方向のオーバースクロールを許可するかどうかを設定する。
	 * 
	 * @param		enabled			許可する場合はtrue
	 */
	public void setOverScrollableVertical(boolean enabled) {
		overScrollableVertical = enabled;
	}
	
	/**
	 * 拡大縮小率を設定する。
	 * 
	 * @param		scale			拡大縮小率
	 */
	public void setScale(float scale) {
		// Zooms instantly around the view centre, clamped to the relative limits. The position is
		// not clamped here; the posted runnable springs it back.
		destRelativeScale = scale / fitScale;
		
		if (destRelativeScale < minRelativeScale) {
			destRelativeScale = minRelativeScale;
		}
		else if (destRelativeScale > maxRelativeScale) {
			destRelativeScale = maxRelativeScale;
		}
		
		final float	scaleRate	= destRelativeScale / relativeScale;
		
		// scrollPos + half the view is the content point at the centre: scroll 0 in a 1000 px view
		// at rate 2 moves the centre 500 to 1000, so scroll becomes 500.
		scrollPos.x += (scrollPos.x + getWidth() / 2)  * (scaleRate - 1.0f);
		scrollPos.y += (scrollPos.y + getHeight() / 2) * (scaleRate - 1.0f);
		relativeScale = destRelativeScale;
		
		scrollbarFadeDelay = 50;
		notifyScrollChanged(false, scrollPos.x, scrollPos.y, relativeScale * fitScale);
		
		removeCallbacks(animationRunnable);
		post(animationRunnable);
	}
	
	/**
	 * 倍率の設定数を変更する。
	 * 
	 * @param		count		設定数
	 */
	public void setScaleStageCount(int count) {
		// A count of zero or less is ignored; a new array holds zeros until updateScale fills it.
		if (count > 0) {
			if (scaleStages == null || scaleStages.length != count) {
				scaleStages = new float[count];
			}
			
			updateScale();
		}
	}
}
