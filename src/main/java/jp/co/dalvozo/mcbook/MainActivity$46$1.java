package jp.co.dalvozo.mcbook;

import android.widget.FrameLayout;

final class MainActivity$46$1 implements Runnable
{
	final MainActivity$46 listener;

	MainActivity$46$1(MainActivity$46 listener)
	{
		this.listener = listener;
	}

	/**
	 * Removes the animated view from the root layout once the animation has ended.
	 */
	@Override
	public void run()
	{
		FrameLayout container = (FrameLayout)listener.activity.findViewById(R.id.mor_root_layout);
		container.removeView(listener.view);
	}
}
