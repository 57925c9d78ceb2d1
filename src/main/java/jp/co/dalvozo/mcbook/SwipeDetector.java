package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 横方向のフリックを判定します。
 */
public final class SwipeDetector {
	private SwipeDetector() {
	}

	/**
	 * @return 左へのフリックなら {@link KeyEvent#KEYCODE_DPAD_LEFT}、右へのフリックなら
	 *         {@link KeyEvent#KEYCODE_DPAD_RIGHT}、横方向のフリックでなければ 0
	 */
	public static int detect(Context context, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		ViewConfiguration config = ViewConfiguration.get(context);
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();

		// 縦方向の動きが大きい、または移動量・速度が足りない場合はフリックとみなさない
		if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < config.getScaledTouchSlop()
				|| Math.abs(velocityX) < config.getScaledMinimumFlingVelocity()) {
			return 0;
		}
		return (dx < 0) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
	}
}
