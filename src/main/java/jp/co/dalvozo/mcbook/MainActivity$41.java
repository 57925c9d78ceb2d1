package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class MainActivity$41 implements DialogInterface.OnClickListener
{
	final MainActivity activity;
	final String name;

	MainActivity$41(MainActivity activity, String name)
	{
		this.activity = activity;
		this.name = name;
	}

	/**
	 * Confirming deletes the file named when the dialog was built.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		MainActivity.deleteFile(activity, name);
	}
}
