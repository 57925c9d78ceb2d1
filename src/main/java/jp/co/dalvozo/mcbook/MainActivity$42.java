package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class MainActivity$42 implements DialogInterface.OnClickListener
{
	final MainActivity activity;
	final String name;

	MainActivity$42(MainActivity activity, String name)
	{
		this.activity = activity;
		this.name = name;
	}

	/**
	 * Confirming deletes the book data stored under the captured name.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		MainActivity.deleteBookData(activity, name);
	}
}
