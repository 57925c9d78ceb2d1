package jp.co.dalvozo.mcbook;

import java.io.File;

import jp.co.dalvozo.mecl.MeCL;

final class MainActivity$34 implements MeCL.IContentFileManager
{
	final MainActivity activity;

	MainActivity$34(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean existsContentFile(String path)
	{
		// A missing or closed controller reports every file as absent.
		if(activity.bookController == null || activity.bookController.closed)
			return false;
		return activity.bookController.exists(path);
	}

	@Override
	public int prepareContentFile(String path)
	{
		if(activity.bookController == null)
			return -1;

		// Copies the file into the content directory under the same relative path; 0 means ready,
		// -1 means no controller or no target.
		if(activity.bookData2 != null)
		{
			File dest = new File(activity.bookData2.contentDir, path);
			ContentFiles.copyContentFile(activity.bookController, dest, path);
			return 0;
		}

		return -1;
	}
}
