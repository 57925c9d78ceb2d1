/*
 * A full-size View that draws the current page bitmap and runs a curl page turn, with CurlPageFlip
 * doing the geometry and two sibling overlay views plus an ImageView added to the host layout for
 * the flipping page and a fade. Three bitmap slots rotate: currentBitmap is drawn, effectBitmap is
 * the incoming page, and previousBitmap saves the current page when a flip starts so a cancelled
 * flip can restore it. A flip starts from onTouchDown or an automatic flip, beginFlip starts a 20
 * ms refresh loop, and each tick advanceFlip feeds touchPoint to pageFlip and steps it. finishFlip
 * chooses the end point and outcome, and once pageFlip stops moving, resetFlipState commits or
 * restores the bitmaps and reports 0, 1 or 2 to the listener. Many fields are package-visible
 * because CurlAnimationView reads and changes them directly.
 */
package jp.co.dalvozo.mcbook.sheet.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.dalvozo.mcbook.interfaces.PageAnimator;
import jp.co.dalvozo.mcbook.interfaces.PageSurface;

final class CurlCurrentPageView extends View {
	/**
	 * Reused by onDraw on every frame instead of being allocated per draw.
	 */
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();
	private final Paint bitmapPaint = new Paint();
	
	private final RelativeLayout parentLayout; // 親要素
	
	/**
	 * Supplies the reading direction; 0 selects left closing and any other value right closing,
	 * and a null source counts as 0.
	 */
	private final PageSurface directionSource;
	
	private final RectF pageRect = new RectF();

	/**
	 * Set by finishFlip and read when the flip closes to decide between committing effectBitmap
	 * and restoring previousBitmap.
	 */
	boolean flipCompleted = false;

	final CurlPageFlip pageFlip;

	Bitmap currentBitmap = null;
	Bitmap previousBitmap = null;
	Bitmap effectBitmap = null;

	/**
	 * Shows the outgoing page during the fade started by CurlAnimationView.updatePage.
	 */
	final ImageView pageImage;
	private final CurlBehindPageView backPageView;
	private final CurlShadowView frontPageView;	

	/**
	 * Latest clamped touch position, consumed on each advanceFlip tick; automatic flips shift it
	 * in place.
	 */
	PointF touchPoint = null;

	PageFlipCurrentState flipState;

	/**
	 * Holds the negation of the flag passed to setSheetFlag and is copied into
	 * pageFlip.spineFixed.
	 */
	private boolean inverseSheetFlag = false;

	PageAnimator.AnimationListener pageAnimationListener; // リスナー
	
	// コンストラクタ
	public CurlCurrentPageView(Context context, RelativeLayout host, PageSurface pageSurface) {
		super(context);
		
		parentLayout = host;
		directionSource = pageSurface;
		
		// pageFlip is still null here, so this only sets inverseSheetFlag to true, which the
		// CurlPageFlip constructor below then receives.
		setSheetFlag(false);

		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		// Display size is only a starting bound; onSizeChanged replaces it with the view's real
		// size.
		RectF rect = new RectF(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);

		setPageRect(rect);

		pageFlip = new CurlPageFlip(rect, inverseSheetFlag);
		flipState = PageFlipCurrentState.PageFlipCurrentStateNone;

		// Both overlays share pageRect and pageFlip with this view and start hidden;
		// startFlipAnimation makes them visible.
		frontPageView = new CurlShadowView(getContext(), pageRect, pageFlip, directionSource);
		frontPageView.setVisibility(View.INVISIBLE);
		parentLayout.addView(frontPageView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		backPageView  = new CurlBehindPageView(getContext(), pageRect, pageFlip, directionSource);
		backPageView.setVisibility(View.INVISIBLE);
		parentLayout.addView(backPageView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		pageImage = new ImageView(context);
        pageImage.setScaleType(ImageView.ScaleType.FIT_XY);
        pageImage.setVisibility(View.INVISIBLE);
        parentLayout.addView(pageImage, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	}
	
	// ページ領域をセット
	private void setPageRect(RectF rect) {
		pageRect.set(rect);
		updateFlipConfig();
	}

	// フリッップを更新
	private void updateFlipConfig() {
		// Needed because the constructor reaches here before pageFlip is assigned.
		if (pageFlip != null) {
			pageFlip.spineFixed = inverseSheetFlag;
			pageFlip.setBounds(pageRect);
			updateFlipSpine();
		}
	}
	
	// フリップする面を更新
	private void updateFlipSpine() {
		int direction = directionSource != null ? directionSource.getDirection() : 0;
		// With a fixed spine the free edge follows the direction: 0 fixes the left spine, anything
		// else the right.
		if (pageFlip.spineFixed) { // 裏表反転時
			// 固定する背の更新
			pageFlip.fixedSpine = (direction == 0) ? CurlPageFlip.MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft : CurlPageFlip.MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineRight;			
		} else {
			pageFlip.fixedSpine = CurlPageFlip.MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineFree;
		}
		// When currentOrigin reports the same side as the fixed spine, origin is set to that
		// side's plain value.
		if (pageFlip.fixedSpine == CurlPageFlip.MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineRight &&
				pageFlip.currentOrigin() == CurlPageFlip.PageFlipOrigin.PageFlipFromRight) {
			pageFlip.origin = CurlPageFlip.PageFlipOrigin.PageFlipFromRight;
		}
		if (pageFlip.fixedSpine == CurlPageFlip.MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft &&
				pageFlip.currentOrigin() == CurlPageFlip.PageFlipOrigin.PageFlipFromLeft) {
			pageFlip.origin = CurlPageFlip.PageFlipOrigin.PageFlipFromLeft;
		}

	}
	
	/**
	 * Derived from the direction as left for 0 and right otherwise; it decides which touch origins
	 * count as turning backward.
	 */
	enum PageFlipCloseType {
		LeftCloseType,
		RightCloseType
	}
	
	/**
	 * With an effect page present, a completed flip commits it and returns 1, while a cancelled
	 * one restores previousBitmap and returns 0 with effectBitmap kept for a retry. Without one
	 * nothing changes and 0 is returned.
	 */
	private int closeBitmapsForward() {
		int ret = 0;
        if (effectBitmap != null) {
        	if (flipCompleted) {
            	previousBitmap = null;
            	currentBitmap = effectBitmap;
            	effectBitmap = null;
            	
            	ret = 1;
        	} else {
        		currentBitmap = previousBitmap;
        		previousBitmap = null;

        		ret = 0; // アニメーションのキャンセルを通知
        	}
        }
        
		return ret;
	}
	
	/**
	 * Same as the forward case but returns 2 on completion.
	 */
	private int closeBitmapsBackward() {
		int ret = 0;
        if (effectBitmap != null) {
        	if (flipCompleted) {
    			previousBitmap = null;
    			currentBitmap = effectBitmap;
    			effectBitmap  = null;
    			
    			ret = 2;
    		} else {
    			currentBitmap = previousBitmap;
    			previousBitmap = null;
    			
    			ret = 0;
    		}
        }
		
		return ret;
	}
	
	/**
	 * A flip starting on the closing side counts as backward, any other origin as forward. For
	 * example, direction 1 with origin PageFlipFromRightTop calls closeBitmapsBackward and reports
	 * 2 if completed.
	 */
	private int selectCloseBitmaps() {
		int direction = directionSource != null ? directionSource.getDirection() : 0;
		PageFlipCloseType closeType = (direction == 0) ? PageFlipCloseType.LeftCloseType : PageFlipCloseType.RightCloseType;
    	if (!pageFlip.spineFixed) {
    		if (PageFlipCloseType.RightCloseType == closeType) {
        		if (pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromRightTop ||
        				pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromRight ||
        				pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromRightBottom) {
        			return closeBitmapsBackward();
        		} else {
    	        	return closeBitmapsForward();
        		}
    		} else {
	        	if (pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromLeftTop ||
	        			pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromLeft ||
	        			pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromLeftBottom) {
	        		return closeBitmapsBackward();
	    		} else {
		        	return closeBitmapsForward();
	    		}
    		}
    	} else {
    		if (PageFlipCloseType.RightCloseType == closeType) {
        		if (pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromRightTop ||
        				pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromRight ||
        				pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromRightBottom) {
        			return closeBitmapsBackward();
        		} else {
    	        	return closeBitmapsForward();
        		}
    		} else {
	        	if (pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromLeftTop ||
	        			pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromLeft ||
	        			pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromLeftBottom) {
	        		return closeBitmapsBackward();
	    		} else {
		        	return closeBitmapsForward();
	    		}
    		}    		
    	}
	}
	
	private void beginFlip() {
        // A still-running flip is closed first, so its bitmaps are settled and its result reported
        // before the new flip takes over.
        if (animating) {
            resetFlipState();
        }

        flipState = PageFlipCurrentState.PageFlipCurrentStateBegin;

        if (pageAnimationListener != null) {
        	pageAnimationListener.onAnimationEnd();
        }
        
        // Run once at once so the Begin state sets up the overlays before the first refresh tick.
        advanceFlip();

        // Posting only when not already animating keeps one refresh chain per flip.
        if (!animating) {
            animating = true;
            postDelayed(refreshRunnable, 20);
        }
    }

    private void advanceFlip() {

    	// A false result after finishFlip has set Completed or Cancelled means the page has
    	// reached its end point, so the flip is torn down and nothing more is stepped; while still
    	// dragging, a false result still steps.
    	if (!pageFlip.updateTouchPoint(touchPoint, flipState == PageFlipCurrentState.PageFlipCurrentStateFlipping)) {
    		if (flipState == PageFlipCurrentState.PageFlipCurrentStateCompleted || flipState == PageFlipCurrentState.PageFlipCurrentStateCancelled) {
                resetFlipState();
                hideFlipViews();
                invalidateAll();
                return;
    		}
        }

    	// Begin moves to Flipping right after the overlays are set up, so startFlipAnimation runs
    	// once per flip.
    	if (flipState == PageFlipCurrentState.PageFlipCurrentStateBegin) {
	        startFlipAnimation();
	        flipState = PageFlipCurrentState.PageFlipCurrentStateFlipping;
        }
    	
    	stepFlipAnimation();
 
    }
    
	/**
	 * Free-spine case: the shown helpers give both overlays effectBitmap whichever side the touch
	 * began on, while this view keeps drawing currentBitmap beneath them.
	 */
	private void assignRightBitmaps() {
    	if (pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromRightTop ||
    			pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromRight ||
    			pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromRightBottom) {
    		setFlippedBitmaps();
    	} else {
    		setUnflippedBitmaps();
    	}
    }

    private void assignLeftBitmaps() {
    	if (pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromLeftTop ||
    			pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromLeft ||
    			pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromLeftBottom) {
    		setFlippedBitmaps();
    	} else {
    		setUnflippedBitmaps();
    	}
    }

    private void setUnflippedBitmaps() {
    	frontPageView.pageBitmap = effectBitmap;
    	backPageView.pageBitmap = effectBitmap;
    }

    private void setFlippedBitmaps() {
    	frontPageView.pageBitmap = effectBitmap;
    	backPageView.pageBitmap = effectBitmap;
    }
    
    /**
     * Fixed-spine case, skipped when there is no effect page, which leaves the overlays with the
     * null bitmaps set by hideFlipViews.
     */
    private void assignRightSpineBitmaps() {
    	if (pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromRightTop ||
    			pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromRight ||
    			pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromRightBottom) {
    		if (effectBitmap != null) {
    			swapBitmapsOnFlip();
    		}
    	} else {
    		if (effectBitmap != null) {
    			showPreviousBitmaps();
    		}
    	}
    }
    
    private void assignLeftSpineBitmaps() {
    	if (pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromLeftTop ||
    			pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromLeft ||
    			pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromLeftBottom) {
    		if (effectBitmap != null) {
    			swapBitmapsOnFlip();
    		}
    	} else {
    		if (effectBitmap != null) {
    			showPreviousBitmaps();
    		}
    	}
    }
    
    /**
     * The page being lifted shows the current page and the page behind it shows the incoming one.
     */
    private void showPreviousBitmaps() {
    	frontPageView.pageBitmap = currentBitmap;
    	backPageView.pageBitmap = effectBitmap;
    }
    
    /**
     * currentBitmap switches to the incoming page straight away; previousBitmap, saved before this
     * runs, is what a cancelled flip restores.
     */
    private void swapBitmapsOnFlip() {
    	frontPageView.pageBitmap = effectBitmap;
    	backPageView.pageBitmap = currentBitmap;
    	currentBitmap = effectBitmap;
    }
	
	private void startFlipAnimation() {
        hideFlipViews();

        // Must be saved before the assign helpers run, because swapBitmapsOnFlip overwrites
        // currentBitmap.
        previousBitmap = currentBitmap;

        int direction = directionSource != null ? directionSource.getDirection() : 0;
        PageFlipCloseType closeType = (direction == 0) ? PageFlipCloseType.LeftCloseType : PageFlipCloseType.RightCloseType;
        
        if (!pageFlip.spineFixed) {
        	if (PageFlipCloseType.RightCloseType == closeType) {
	            assignRightBitmaps();
	        } else if (PageFlipCloseType.LeftCloseType == closeType) {
	            assignLeftBitmaps();
	        }
        } else {// 背を固定してめくる場合
	        if (PageFlipCloseType.RightCloseType == closeType) {
	        	assignRightSpineBitmaps();
	        } else if (PageFlipCloseType.LeftCloseType == closeType) {
	        	assignLeftSpineBitmaps();
	        }
        }
        
        // The back overlay is raised first and the front one last, so the front ends topmost above
        // the back, this view and the fade image.
        backPageView.setVisibility(View.VISIBLE);
        backPageView.bringToFront();
        frontPageView.setVisibility(View.VISIBLE);
        frontPageView.bringToFront();
    }

    private void stepFlipAnimation() {
    	pageFlip.step();
        invalidateAll();
    }

    final void invalidateAll() {
        // postInvalidate lets this run from any thread; all three views are redrawn because they
        // draw the same flip.
        postInvalidate();
        if (frontPageView != null) {
        	frontPageView.postInvalidate();
        }
        if (backPageView != null) {
        	backPageView.postInvalidate();
        }
    }
    
    private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// The loop ends on its own once resetFlipState clears animating.
			if (animating) {
			    advanceFlip();
			    postDelayed(this, 20);
			}
		}
	};
	
    /**
     * Values used here: 0 for cancellation or restore, 1 and 2 for completed forward and backward
     * closes, 3 when the current page is set.
     */
    final void notifyAnimationState(int state) {
    	if (pageAnimationListener != null) {
    		pageAnimationListener.onProgress(state);
    	}
    }
    
	/**
	 * true leaves the spine free; false fixes it on the side chosen by the direction.
	 */
	public final void setSheetFlag(boolean flag) {
		inverseSheetFlag = !flag; // 裏表を反転させる
    	updateFlipConfig();
    }

	public final boolean onTouchDown(float x, float y) {
		PointF pointF = clampToView(x, y);

		// Both pages are needed, since a flip draws one over the other.
		if (currentBitmap == null || effectBitmap == null) {
			return false;
		}
		
		PointF point = new PointF(pointF.x, pointF.y);
		
		CurlPageFlip.PageFlipOrigin pageFlipFromPoint = pageFlip.originAt(point);
		
		// A touch outside any flip origin during a flip abandons that flip instead of starting a
		// new one.
		if (flipState == PageFlipCurrentState.PageFlipCurrentStateFlipping &&
				pageFlipFromPoint == CurlPageFlip.PageFlipOrigin.PageFlipFromNowhere) {
			resetFlipState();
			invalidateAll();
			return false;
		}
		
		if (pageFlipFromPoint == CurlPageFlip.PageFlipOrigin.PageFlipFromNowhere) {
			return false;
		}

		touchPoint = point;
		// Closes any earlier flip before the new origin and start point overwrite pageFlip.
		resetFlipState();

		pageFlip.origin = pageFlipFromPoint;
		updateFlipSpine();

		pageFlip.setStartPoint(touchPoint);
		// flipState is None after the reset above, so the initial update is made as not dragging.
		pageFlip.updateTouchPoint(touchPoint, flipState == PageFlipCurrentState.PageFlipCurrentStateFlipping);

		beginFlip();

		return true;
	}

    /**
     * x is clamped into 0 to the view width.
     */
    final PointF clampToView(float x, float y) {
    	PointF point = new PointF(x, y);
    	if (0 > x) {
    		point.x = 0;
    	} else if (getWidth() < x) {
    		point.x = getWidth();
    	}

    	if (0 > y || getHeight() < y) {
    		point.y = getHeight();
    	}

    	return point;
    }

    public final boolean finishFlip() {
		// The outcome comes from pageFlip at release time; pointing touchPoint at the matching end
		// point lets later refresh ticks carry the page there, and teardown waits for advanceFlip.
		flipCompleted = pageFlip.shouldComplete();
		pageFlip.finishTouch();

		touchPoint = pageFlip.getEndPoint(flipCompleted);
		flipState = flipCompleted ? PageFlipCurrentState.PageFlipCurrentStateCompleted : PageFlipCurrentState.PageFlipCurrentStateCancelled;

		if (pageAnimationListener != null) {
			pageAnimationListener.onAnimationFinished(flipState == PageFlipCurrentState.PageFlipCurrentStateCancelled);
		}
		
		return flipCompleted;
	}

    final void resetFlipState() {
		// Closing and reporting happen only while animating is set and that flag is cleared first,
		// so repeated calls report once.
		flipState = PageFlipCurrentState.PageFlipCurrentStateNone;
		
		if (animating) {
			animating = false;
			invalidateAll();
			
			int cs = selectCloseBitmaps(); // アニメーション終了後の処理
			notifyAnimationState(cs);
		}
	}
   
	/**
	 * The overlays drop their bitmaps as well as hiding, so a new flip must assign them again.
	 */
	final void hideFlipViews() {
		frontPageView.setVisibility(View.INVISIBLE);
		frontPageView.pageBitmap = null;
		backPageView.setVisibility(View.INVISIBLE);
		backPageView.pageBitmap = null;
		
		invalidate();
	}

	/**
	 * Fakes a short drag. Start x is half a paper width in from the right edge for direction 0
	 * (left edge otherwise) and start y half a paper height above the bottom. With pageRect 1080
	 * wide by 1920 tall, pageWidth 540, pageHeight 1920 and scale 1, it starts at (810, 960),
	 * moves 135 left to 675 and up 1, then finishes at once so the refresh loop animates the rest.
	 */
	public final boolean autoFlipLeft() {
		if (effectBitmap == null) {
			notifyAnimationState(0); // アニメーションのキャンセルを通知
			return false;
		}

		int direction = directionSource != null ? directionSource.getDirection() : 0;
		PageFlipCloseType closeType = (direction == 0) ? PageFlipCloseType.LeftCloseType : PageFlipCloseType.RightCloseType;

		float paperW = pageFlip.pageWidth * pageFlip.scale;
		float paperH = pageFlip.pageHeight * pageFlip.scale;

		float deltaX = pageFlip.pageWidth/4;

		PointF startingPoint = new PointF();
		startingPoint.x = PageFlipCloseType.LeftCloseType == closeType ? pageRect.right - paperW/2 : pageRect.left + paperW/2;
		startingPoint.y = pageRect.bottom - paperH/2;

		try {
			// During a running flip no new touch is made and the existing touchPoint is moved
			// instead.
			if (!animating) {
				onTouchDown(startingPoint.x, startingPoint.y);
			}

			if (PageFlipCloseType.LeftCloseType == closeType) {
				touchPoint.x -= deltaX;
			} else {
				touchPoint.x += deltaX;
			}
			touchPoint.y -= 1;

			advanceFlip();
			finishFlip();

		} catch (Exception e) {
			e.printStackTrace();

			finishFlip();
			resetFlipState();
		}

		return true;
	}

	/**
	 * Mirror of autoFlipLeft: for direction 0 it starts half a paper width in from the left edge
	 * and drags right by pageWidth/4, otherwise from the right edge leftward.
	 */
	public final boolean autoFlipRight() {
		if (effectBitmap == null) {
			notifyAnimationState(0); // アニメーションのキャンセルを通知
			return false;
		}

		int direction = directionSource != null ? directionSource.getDirection() : 0;
		PageFlipCloseType closeType = (direction == 0) ? PageFlipCloseType.LeftCloseType : PageFlipCloseType.RightCloseType;

		float paperW = pageFlip.pageWidth * pageFlip.scale;
		float paperH = pageFlip.pageHeight * pageFlip.scale;

		float deltaX = pageFlip.pageWidth/4;

		PointF startingPoint = new PointF();
		startingPoint.x = PageFlipCloseType.LeftCloseType == closeType ? pageRect.left + paperW/2 : pageRect.right - paperW/2;
		startingPoint.y = pageRect.bottom - paperH/2;

		try {
			if (!animating) {
				onTouchDown(startingPoint.x, startingPoint.y);
			}

			if (PageFlipCloseType.LeftCloseType == closeType) {
				touchPoint.x += deltaX;
			} else {
				touchPoint.x -= deltaX;
			}
			touchPoint.y -= 1;

			advanceFlip();
			finishFlip();
		} catch (Exception e) {
			e.printStackTrace();

			finishFlip();
			resetFlipState();
		}

		return true;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The field is read once so the null check and the drawing use the same bitmap, and
		// locking it keeps this draw from overlapping other code holding the same lock.
		Bitmap bitmap = currentBitmap;
		if (bitmap != null) {
			synchronized (bitmap) {
				// The whole bitmap is stretched to the view size, with filtering to smooth the
				// scaling.
				srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
				dstRect.set(0, 0, getWidth(), getHeight());

				bitmapPaint.reset();
				bitmapPaint.setFilterBitmap(true);

				canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
			}
		}
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Keeps pageFlip's bounds and spine setting in step with the view's actual size.
		setPageRect(new RectF(0, 0, w, h));
	}

	/**
	 * Flip lifecycle: None, then Begin in beginFlip, Flipping on the first advanceFlip, Completed
	 * or Cancelled in finishFlip, and None again in resetFlipState.
	 */
	public enum PageFlipCurrentState {
		PageFlipCurrentStateNone,
		PageFlipCurrentStateBegin,
		PageFlipCurrentStateFlipping,
		PageFlipCurrentStateCancelled,
		PageFlipCurrentStateCompleted,
		PageFlipCurrentStateReady
	}
	
	/**
	 * Ends the fade started by CurlAnimationView.updatePage by clearing the image and reporting
	 * that the current page is set.
	 */
	final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation polAnimation) {	
        	
        }
        
        @Override
        public void onAnimationRepeat(Animation polAnimation) {
        	
        } 
        
        @Override
        public void onAnimationEnd(Animation polAnimation) {
        	if (pageImage != null) {
    			pageImage.setImageBitmap(null);
    			notifyAnimationState(3); // カレントページのセットを通知
        	}
        }
	};
	
	/**
	 * True from beginFlip until resetFlipState; it keeps the refresh loop running, gates the
	 * bitmap close step and is exposed through isEffectVisible.
	 */
	boolean animating = false;
}
