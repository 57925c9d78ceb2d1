package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class MainActivity$75$1 implements DialogInterface.OnClickListener
{
	final MainActivity$75 parent;
	final int position;

	MainActivity$75$1(MainActivity$75 parent, int position)
	{
		this.parent = parent;
		this.position = position;
	}

	/**
	 * Ignored when no book data is loaded; otherwise stores the position, then passes it to
	 * setAudioPosition.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(parent.activity.bookData != null)
		{
			parent.activity.bookData.state.currentPosition = position;
			parent.activity.setAudioPosition(position);
		}
	}
}
