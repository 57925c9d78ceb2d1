package jp.co.dalvozo.mcbook;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

final class MainActivity$46 implements Animation.AnimationListener
{
	final MainActivity activity;
	final View view;

	MainActivity$46(MainActivity activity, View view)
	{
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}
	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}
	/**
	 * Removal is posted to a later message so the hierarchy is not changed while the animation end
	 * is still being dispatched.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		new Handler().post(new MainActivity$46$1(this));
	}
}
