package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.widget.TapAreaSettingView;

final class MainActivity$26 implements TapAreaSettingView.OnTapAreaSettingEventListener
{
	final MainActivity activity;

	MainActivity$26(MainActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Backing out of the tap area settings dismisses the hosting dialog, if any.
	 */
	@Override
	public void onBack()
	{
		if(activity.dialogError != null)
			activity.dialogError.dismiss();
	}
}
