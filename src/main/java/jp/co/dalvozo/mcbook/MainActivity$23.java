package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.content.ContentSources;

final class MainActivity$23 implements FontReader.Listener
{
	final MainActivity activity;

	MainActivity$23(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onResult(int result)
	{
		// Non-zero means failure; the book is released before the result is set.
		if(result != 0)
		{
			MainActivity.releaseBook(activity);
			activity.setResult(109);
		}
		else
			activity.bookController = ContentSources.createSource(this, activity.contentUri != null ? activity.contentUri.toString() : null, activity.bookProvider);
		// Reported on success and failure alike.
		activity.reportResult(4);
	}
}
