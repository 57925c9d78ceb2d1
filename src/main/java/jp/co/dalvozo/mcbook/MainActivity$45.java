package jp.co.dalvozo.mcbook;

final class MainActivity$45 implements CacheFiles.OnPreparedListener
{
	final MainActivity activity;

	MainActivity$45(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onPrepared(int result)
	{
		// Only exactly 0 succeeds here; positive results fall through to the default failure code.
		switch(result)
		{
		case 0:
			MainActivity.initializeViewer(activity);
			activity.onViewerReady();
			break;
		case -3:
		case -4:
			activity.onLoadFailed(103);
			break;
		default:
			activity.onLoadFailed(104);
			break;
		}
	}
}
