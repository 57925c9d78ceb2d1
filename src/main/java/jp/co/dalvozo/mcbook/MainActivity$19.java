package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class MainActivity$19 implements DialogInterface.OnClickListener
{
	final MainActivity activity;

	MainActivity$19(MainActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Any button of this dialog exits the viewer; which is ignored.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.exitViewer();
	}
}
