package jp.co.dalvozo.mcbook;

import android.view.View;

final class MainActivity$35 implements View.OnClickListener
{
	final MainActivity activity;

	MainActivity$35(MainActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Opens the license screen from the info dialog's license button.
	 */
	@Override
	public void onClick(View v)
	{
		MainActivity.showLicense(activity);
	}
}
