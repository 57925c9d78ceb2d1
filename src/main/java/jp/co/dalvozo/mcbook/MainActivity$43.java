package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class MainActivity$43 implements DialogInterface.OnClickListener
{
	final MainActivity activity;
	final String name;

	MainActivity$43(MainActivity activity, String name)
	{
		this.activity = activity;
		this.name = name;
	}

	/**
	 * Confirming removes the item with the captured name.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		MainActivity.removeItem(activity, name);
	}
}
