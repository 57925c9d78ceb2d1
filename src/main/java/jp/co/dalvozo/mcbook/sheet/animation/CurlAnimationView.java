/*
 * Adapts the curl page turn to the PageAnimator interface by forwarding each call to one
 * CurlCurrentPageView and reading or writing that view's package-visible state directly. Touch
 * start and move go to the view's gesture handling, automatic flips go to its autoFlipRight and
 * autoFlipLeft, and finishing or cancelling ends the flip there. updatePage commits the pending
 * effect page without a curl, optionally fading the old page out. Progress is reported through the
 * listener set here, using the view's numeric states.
 */
package jp.co.dalvozo.mcbook.sheet.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import jp.co.dalvozo.mcbook.interfaces.PageAnimator;
import jp.co.dalvozo.mcbook.interfaces.PageSurface;

public class CurlAnimationView extends RelativeLayout implements PageAnimator {
	
	private final CurlCurrentPageView curlPageView;
	
	// コンストラクタ
	public CurlAnimationView(Context context, PageSurface pageSurface) {
		super(context);
		// The page view adds its overlay views to this layout while it is constructed; adding the
		// page view itself afterwards puts it above them until a flip brings the overlays forward.
		curlPageView = new CurlCurrentPageView(context, this, pageSurface);
		addView(curlPageView);
	}

	// 自動めくり（右）
	@Override
	public final boolean isAnimating() {
		// Starts a full automatic turn toward the right rather than only reporting state; it
		// returns false and reports state 0 when no effect page is set.
		return curlPageView.autoFlipRight();
	}
	
	// ユーザーのタッチイベントをセット
	@Override
	public final boolean onTouchStart(float x, float y) {
		if (curlPageView.onTouchDown(x, y)) {
			return true;
		} else {
			return false;
		}
	}
	
	// ページの更新
	@Override
	public final boolean updatePage(boolean animate) {
		// curleffectに状態遷移させる
		CurlCurrentPageView pageView = curlPageView;
		// A running flip is cut short as not completed, so resetFlipState restores the page saved
		// when the flip began instead of committing the new one, and false tells the caller no
		// page change happened.
		if (pageView.flipState != CurlCurrentPageView.PageFlipCurrentState.PageFlipCurrentStateNone) { // アニメーション中だった場合は即座に終了状態にする
			pageView.flipCompleted = false;
			pageView.resetFlipState();
			pageView.hideFlipViews();
			pageView.invalidateAll();
			pageView.notifyAnimationState(3); // カレントページのセットを通知
			
			return false;
		} else { // アニメーション中のでない場合はページの更新を行う
			if (pageView.effectBitmap == null) {
				pageView.notifyAnimationState(0); // アニメーションのキャンセルを通知
				return false;
			} else {
				// Rotates bitmaps so the effect page becomes current and the old one is kept only
				// long enough to fade over it.
				pageView.previousBitmap = pageView.currentBitmap;
				pageView.currentBitmap = pageView.effectBitmap;
				pageView.effectBitmap = null;
				pageView.invalidateAll();
					
				// The old page is shown in the ImageView above everything and faded from opaque to
				// transparent over 120 ms; the view's animationListener reports state 3 when the
				// fade ends, otherwise state 3 is reported at once.
				if (pageView.isShown() && animate) {
					pageView.pageImage.setImageBitmap(pageView.previousBitmap);
					pageView.pageImage.bringToFront();
					AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
					alphaAnimation.setAnimationListener(pageView.animationListener);
					alphaAnimation.setDuration(120);
					pageView.pageImage.startAnimation(alphaAnimation);
				} else {
					pageView.notifyAnimationState(3); // カレントページのセットを通知
				}
					
				return true;
			}
		}
	}

	// 自動めくり（左）
	@Override
	public final boolean cancelTurn() {
		// Starts a full automatic turn toward the left.
		return curlPageView.autoFlipLeft();
	}
		
	// タッチ座標を移動
	@Override
	public final boolean onTouchMove(float x, float y) {
		CurlCurrentPageView pageView = curlPageView;
		// Coordinates are clamped first so a drag past the view's edges still feeds a usable
		// point.
		PointF pointF = pageView.clampToView(x, y);

		// The assignment result is never null, so this returns true exactly when a flip is in the
		// Flipping state; the stored point is picked up on the view's next refresh tick.
		return (pageView.flipState == CurlCurrentPageView.PageFlipCurrentState.PageFlipCurrentStateFlipping) ?
				(pageView.touchPoint = new PointF(pointF.x, pointF.y)) != null : false;
	}

	// タッチ終了
	@Override
	public final boolean onTouchEnd() {
		// Does nothing; the flip is ended by finishFlip or cancelFlip.
		return true;
	}

	// めくりを終了し、完了したかを返す
	@Override
	public final boolean finishFlip() {
		return curlPageView.finishFlip();
	}

	// めくりをキャンセルして終了する
	@Override
	public final boolean cancelFlip() {
		CurlCurrentPageView pageView = curlPageView;

		// Forcing flipCompleted false before asking for the end point makes the page head back to
		// its start and the state become Cancelled, whatever distance was dragged.
		pageView.flipCompleted = false;
		pageView.pageFlip.finishTouch();
		pageView.touchPoint = pageView.pageFlip.getEndPoint(pageView.flipCompleted);
		pageView.flipState = pageView.flipCompleted ? CurlCurrentPageView.PageFlipCurrentState.PageFlipCurrentStateCompleted : CurlCurrentPageView.PageFlipCurrentState.PageFlipCurrentStateCancelled;

		if (pageView.pageAnimationListener != null) {
			pageView.pageAnimationListener.onAnimationFinished(pageView.flipState == CurlCurrentPageView.PageFlipCurrentState.PageFlipCurrentStateCancelled);
		}

		// Unlike finishFlip, teardown happens immediately: bitmaps are closed, overlays hidden and
		// everything redrawn without waiting for the refresh loop.
		pageView.resetFlipState();
		pageView.hideFlipViews();
		pageView.invalidateAll();

		return pageView.flipCompleted ? true : false;
	}	

	@Override
	public final boolean isEffectVisible() {
		// True from the start of a flip until the view resets its flip state.
		return curlPageView.animating;
	}

	// 自身の参照を返す
	public PageAnimator getInterface() {
		return this;
	}
	
	// 次のページをセット
	@Override
	public void setEffectPage(Bitmap page) {
		// The incoming page; gestures and automatic flips are refused while it is null.
		curlPageView.effectBitmap = page;
	}
	
	// アニメーションのリスナーをセット
	@Override
	public void setPageAnimationListener(AnimationListener l) {
		curlPageView.pageAnimationListener = l;
	}
	
	// 裏表
	@Override
	public void setSheetFlag(boolean flag) {
		curlPageView.setSheetFlag(flag);
	}
	
}
