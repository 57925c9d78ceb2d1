/*
 * Turns pages with simple view animations between two stacked image views instead of a drag-driven
 * curl. The caller first hands over the next page bitmap with setEffectPage. Then updatePage,
 * cancelTurn or isAnimating loads that bitmap into the hidden back view and starts a switch to
 * target 3, 2 or 1. The back view is raised and animated in. When its animation ends, or at once
 * when none applies, the bitmap moves to the front view, the back view is hidden and the listener
 * receives onProgress with the target.
 */
package jp.co.dalvozo.mcbook.sheet.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.interfaces.PageAnimator;
import jp.co.dalvozo.mcbook.interfaces.PageSurface;

public class SimpleAnimator extends FrameLayout implements PageAnimator {
	private final Animation slideInFromLeft;
	private final Animation slideOutToRight;
	private final Animation slideInFromRight;
	private final Animation slideOutToLeft;
	private final Animation fadeIn;
	private final Animation fadeOut;
	
	private PageAnimator.AnimationListener pageAnimationListener = null;
	private int pendingTarget;
	
	private boolean animating = false;
	
	private ImageView frontView = null; 
	private ImageView backView  = null;
	private Bitmap effectPage = null;
	private final PageSurface pageFlip;
	
	/**
	 * Mode 1 slides, mode 2 fades, and any other value switches without animation for targets 1
	 * and 2. popup also fades out the outgoing page instead of leaving it under the incoming one.
	 */
	private int mode = 0;
	private boolean popup = false;
	
	public SimpleAnimator(Context context, PageSurface pageFlip) {
		super(context);
		this.pageFlip = pageFlip;
		this.slideInFromLeft = loadAnimation(R.anim.mor_slide_in_from_left_to_right);
		this.slideOutToRight = loadAnimation(R.anim.mor_slide_out_from_left_to_right);
		this.slideInFromRight = loadAnimation(R.anim.mor_slide_in_from_right_to_left);
		this.slideOutToLeft = loadAnimation(R.anim.mor_slide_out_from_right_to_left);
		
		this.fadeIn = new AlphaAnimation(0.0f, 1.0f);
		// Both fades last 30 * 6 = 180 ms.
		this.fadeIn.setDuration(30 * 6);
		this.fadeOut = new AlphaAnimation(1.0f, 0.0f);
		this.fadeOut.setDuration(30 * 6);
		
		this.frontView = createImageView(context);
		addView(this.frontView);
		this.backView  = createImageView(context);
		this.backView.setVisibility(View.INVISIBLE);
		addView(this.backView);
	}
	
	private Animation loadAnimation(int id) {
		return AnimationUtils.loadAnimation(getContext(), id);
	}
	
	private ImageView createImageView(Context context) {
		// Draws nothing until a bitmap has been set, and holds that bitmap's lock while drawing so
		// drawing is serialized with other code locking the same bitmap.
		ImageView v = new ImageView(context) {
			private Bitmap bitmap = null;
			@Override
			protected void onDraw(Canvas canvas) {
				if (bitmap != null) {
					synchronized (bitmap) {
						super.onDraw(canvas);
					}
				}
			}
			@Override
			public void setImageBitmap(Bitmap bm) {
				bitmap = bm;
				super.setImageBitmap(bm);
			}
		};
		v.setScaleType(ImageView.ScaleType.FIT_XY);
		v.setId(0);
		return v;
	}
	
	private void startTransition(int target) {
		Animation out = null;
		Animation in = null;
		// target 3 always fades, regardless of the mode
		if (target == 3) {
			in = fadeIn;
			if (popup) {
				out = fadeOut;
			}
		}
		else {
			switch (this.mode) {
			case 1:
				// Slide direction depends on both the surface direction and the target. Direction
				// 0 with target 1, or direction 1 with target 2, slides out to the left and in
				// from the right; direction 0 with target 2 slides the other way. A null surface
				// counts as direction 0.
				int direction = pageFlip != null ? pageFlip.getDirection() : 0;
				if (((direction == 0) && (target == 1)) ||
					((direction == 1) && (target == 2))) {
					out = slideOutToLeft;
					in  = slideInFromRight;
				}
				else {
					out = slideOutToRight;
					in  = slideInFromLeft;
				}
				break;
			case 2:
				in = fadeIn;
				if (popup) {
					out = fadeOut;
				}
				break;
			}
		}
		pendingTarget = target;
		// in is set whenever out is, so the listener always goes on the incoming animation, and
		// its end marks the end of the switch.
		if (isShown() && ((out != null) || (in != null))) {
			in.setAnimationListener(animationListener);
			// Raised so the incoming page draws over the outgoing one.
			backView.bringToFront();
			frontView.setVisibility(View.VISIBLE);
			backView.setVisibility(View.VISIBLE);
			if (out != null) {
				frontView.startAnimation(out);
			}
			if (in != null) {
				backView.startAnimation(in);
			}
		}
		else {
			// When the view is not shown or no animation applies, the switch and the progress
			// callback still happen, on a later pass of the UI message queue.
			post(new Runnable() {
				@Override
				public void run() {
					if (effectPage != null) {
						frontView.setImageBitmap(effectPage);
						effectPage = null;
					}
					frontView.setVisibility(View.VISIBLE);
					backView.setVisibility(View.INVISIBLE);
					if (pageAnimationListener != null) {
						pageAnimationListener.onProgress(pendingTarget);
					}
				}
			});
		}
	}
	
	/**
	 * Clears the busy flag read by isEffectVisible and detaches itself from the shared animation
	 * object. It then moves the pending page to the front view and reports the target saved in
	 * pendingTarget.
	 */
	private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation a) {
			animating = false;
			a.setAnimationListener(null);
			if (effectPage != null) {
				frontView.setImageBitmap(effectPage);
				effectPage = null;
			}
			frontView.setVisibility(View.VISIBLE);
			backView.setVisibility(View.INVISIBLE);
			if (pageAnimationListener != null) {
				pageAnimationListener.onProgress(pendingTarget);
			}
		}
		@Override
		public void onAnimationRepeat(Animation a) {
			
		}
		@Override
		public void onAnimationStart(Animation a) {
			animating = true;
		}
	};
	
	@Override
	protected void finalize() {
		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
	}	

	@Override
	public boolean onTouchStart(float x, float y) {
		return false;
	}

	@Override
	public boolean onTouchMove(float x, float y) {
		return false;
	}

	@Override
	public boolean updatePage(boolean animate) {
		// With a page set and animate true, this fades to the page. Otherwise it switches at
		// once, still reporting target 3.
		if (effectPage != null) {
			backView.setImageBitmap(effectPage);
			if (animate) {
				startTransition(3);
				return true;
			}
		}
		// Set here because this path skips startTransition, which is where the target is otherwise
		// stored.
		pendingTarget = 3;
		post(new Runnable() {
			@Override
			public void run() {
				if (effectPage != null) {
					frontView.setImageBitmap(effectPage);
					effectPage = null;
				}
				frontView.setVisibility(View.VISIBLE);
				backView.setVisibility(View.INVISIBLE);
				if (pageAnimationListener != null) {
					pageAnimationListener.onProgress(pendingTarget);
				}
			}
		});
		return true;
	}

	@Override
	public boolean onTouchEnd() {
		return false;
	}

	@Override
	public boolean cancelTurn() {
		// Target 2: in mode 1 with direction 0 this slides the new page in from the left.
		backView.setImageBitmap(effectPage);
		startTransition(2);
		return true;
	}

	@Override
	public boolean finishFlip() {
		return false;
	}

	@Override
	public boolean cancelFlip() {
		return false;
	}

	@Override
	public boolean isEffectVisible() {
		return animating;
	}

	@Override
	public boolean isAnimating() {
		backView.setImageBitmap(effectPage);
		startTransition(1);
		return true;
	}
	
	@Override
	public void setSheetFlag(boolean flag) {
		
	}

	@Override
	public void setPageAnimationListener(PageAnimator.AnimationListener listener) {
		pageAnimationListener = listener;
	}
	
	@Override
	public void setEffectPage(final Bitmap bitmap) {
		// Kept until the next switch moves it to the front view and clears it.
		effectPage = bitmap;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public void setPopup(boolean popup) {
		this.popup = popup;
	}
}
