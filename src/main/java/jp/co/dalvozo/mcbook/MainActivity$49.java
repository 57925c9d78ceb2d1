package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class MainActivity$49 implements DialogInterface.OnClickListener
{
	final MainActivity activity;
	final int position;

	MainActivity$49(MainActivity activity, int position)
	{
		this.activity = activity;
		this.position = position;
	}

	/**
	 * Confirming opens the index page at the position captured when the dialog was built.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.openIndexPage(position);
	}
}
