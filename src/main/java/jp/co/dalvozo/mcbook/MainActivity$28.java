package jp.co.dalvozo.mcbook;

import android.view.View;

final class MainActivity$28 implements View.OnClickListener
{
	final MainActivity activity;
	final int position;

	MainActivity$28(MainActivity activity, int position)
	{
		this.activity = activity;
		this.position = position;
	}

	@Override
	public void onClick(View v)
	{
		// Closes the bookmark list, if shown, then selects the bookmark at the captured position.
		if(activity.bookmarkDialog != null)
			activity.bookmarkDialog.dismiss();
		activity.userdataListener.onBookmarkSelected(position);
	}
}
