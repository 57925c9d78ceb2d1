package jp.co.dalvozo.mcbook;

import android.widget.FrameLayout;

import jp.co.dalvozo.mcbook.widget.FloatWindowView;

final class MainActivity$55 implements FloatWindowView.FloatWindowListener
{
	final MainActivity activity;

	MainActivity$55(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onHideStart()
	{
		activity.closeFloatingMenus();
		activity.dismissPopups();
	}
	/**
	 * The float window is removed from its layer before float and menu state are reset.
	 */
	@Override
	public void onHideEnd()
	{
		FrameLayout layer = (FrameLayout)activity.findViewById(R.id.mor_main_float_window_layer);
		layer.removeView(activity.floatWindow);
		MainActivity.resetFloatState(activity);
		MainActivity.restoreMenuState(activity);
		// Loading resumes, and the closed callback fires, only when a loader exists.
		if(activity.loader2 != null)
		{
			activity.loader2.resumeLoad();
			MainActivity.onFloatWindowClosed(activity);
		}
	}
}
