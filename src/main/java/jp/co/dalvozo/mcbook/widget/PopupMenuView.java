/*
 * Base popup that is placed next to an anchor rectangle inside its parent and animated in and out.
 * showAt records the anchor and placement and posts layoutRunnable, so the position is worked out
 * later on the message queue using the popup's current size. The runnable picks a spot that fits
 * the parent frame, applies it as margins, brings the popup to the front and shows it. hide
 * cancels any pending layout and fades the popup out.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.content.ViewerUtils;

public class PopupMenuView extends RelativeLayout {

	public PopupMenuView(Context context) {
		this(context, null);
	}

	public PopupMenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PopupMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setBackgroundResource(ViewerUtils.getThemeResourceId(getContext(), R.attr.mcbookPopupBackground));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// イベントを吸収
		return true;
	}

	public final void hide() {
		removeCallbacks(layoutRunnable); // レイアウト処理を中断する

		// The exit animation plays only on a visible-to-invisible change, so repeated hide calls
		// don't restart it.
		if (getVisibility() == View.VISIBLE) {
			setVisibility(View.INVISIBLE);
			clearAnimation();
			startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mor_popup_exit));
		}
	}

	public final void showAt(Rect anchor, int placement) {
		// A null anchor keeps the previous rectangle.
		if (anchor != null) {
			anchorRect.set(anchor);
		}
		this.placement = placement;

		// Removing before posting means several showAt calls in a row lead to one layout pass
		// using the last anchor and placement.
		removeCallbacks(layoutRunnable); // レイアウト処理を中断する
		post(layoutRunnable); // その後、キューに追加
	}

	/**
	 * Pixel gap applied only in placements 0 and 1.
	 */
	private final int selectionMarkSize = getResources().getDimensionPixelSize(R.dimen.mor_sheet_selection_mark_size);
	private final Rect anchorRect = new Rect();

	protected int placement = 1;

	private final Runnable layoutRunnable = new Runnable() {
		@Override
		public void run() {
			int frameWidth = 0;
			int frameHeight = 0;

			ViewParent parent = getParent();
			// Without a View parent the popup's own size is used as the frame.
			if (parent instanceof View) {
				View parentView = (View)parent;
				frameWidth = parentView.getWidth();
				frameHeight = parentView.getHeight();
			} else {
				frameWidth = getWidth();
				frameHeight = getHeight();
			}

			int width = getWidth();
			int height = getHeight();

			Rect anchorRect = PopupMenuView.this.anchorRect;
			Point point = new Point(0, 0);
			boolean horizontallyHalted = false;
			int offset;

			// Placement 0 prefers below the anchor, 1 prefers left of it, 2 centres below it; any
			// other value leaves the popup at 0,0.
			switch (placement) {
			case 0:
				offset = selectionMarkSize; // 選択範囲描画用の余裕

				point.y = anchorRect.bottom + offset;
				if (frameHeight - point.y < height) { // 下に表示すると収まらない場合
					point.y = anchorRect.top - height;
					if (point.y < 0) { // 上に表示しても入りきらない場合
						horizontallyHalted = true;
						point.y = frameHeight - height; // 下に貼り付ける
					}
				}

				// When neither below nor above fits, the popup is pinned to the frame bottom and
				// moved beside the anchor instead: right first, else left, else x 0.
				if (horizontallyHalted) {
					point.x = anchorRect.right;
					if (frameWidth - point.x < width) {
						point.x = anchorRect.left - width;
						if (point.x < 0) {
							point.x = 0;
						}
					}
				} else {
					// Starts at the anchor's centre rather than centring on it, and is pulled left
					// only as far as needed to fit.
					point.x = anchorRect.centerX();
					if (frameWidth - point.x < width) {
						point.x = frameWidth - width;
					}
				}
				break;

			case 1:
				offset = selectionMarkSize; // 選択範囲描画用の余裕

				point.x = anchorRect.left - width;
				if (point.x < 0) { // 左に表示すると収まらない場合
					point.x = anchorRect.right + offset;
					if (frameWidth - point.x < width) { // 右に表示しても入りきらない場合
						horizontallyHalted = true;
						point.x = 0; // 左に貼り付ける
					}
				}

				// Pinned at x 0, the popup goes below the anchor, else above, else at the top
				// edge.
				if (horizontallyHalted) {
					point.y = anchorRect.bottom;
					if (frameHeight - point.y < height) { // 下に表示すると収まらない場合
						point.y = anchorRect.top - height;
						if (point.y < 0) { // 上に表示しても入りきらない場合
							point.y = 0; // 上に貼り付ける
						}
					}
				} else {
					point.y = anchorRect.centerY();
					if (frameHeight - point.y < height) {
						point.y = frameHeight - height;
					}
				}
				break;

			case 2:
				point.y = anchorRect.bottom;
				if (frameHeight - point.y < height) { // 下に表示すると収まらない場合
					point.y = anchorRect.top - height;
					if (point.y < 0) { // 上に表示しても入りきらない場合
						point.y = frameHeight - height; // 下に貼り付ける
					}
				}

				// Example: anchor spanning x 100..180, popup 300 wide, frame 720: x = 140 - 150 =
				// -10, which passes the right-edge check and is then clamped to 0.
				point.x = anchorRect.centerX() - width / 2;
				if (frameWidth - point.x < width) {
					point.x = frameWidth - width;
				}

				if (point.x < 0) {
					point.x = 0;
				}
				break;
			}

			// The cast requires RelativeLayout.LayoutParams from the parent. The right and bottom
			// margins are the negated left and top ones, so the margins on each axis sum to zero.
			LayoutParams layoutParams = (LayoutParams)getLayoutParams();
			layoutParams.setMargins(point.x, point.y, -point.x, -point.y);
			setLayoutParams(layoutParams);

			bringToFront(); // 親ビューの子ビューリストの末尾に移動

			// Only a hidden popup gets the enter animation; laying out an already visible one just
			// moves it.
			if (getVisibility() != View.VISIBLE) {
				setVisibility(View.VISIBLE);
				clearAnimation();
				startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mor_popup_enter));
			}
		}
	};

}
