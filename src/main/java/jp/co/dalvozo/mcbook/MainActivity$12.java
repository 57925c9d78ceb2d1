package jp.co.dalvozo.mcbook;

final class MainActivity$12 implements CacheFiles.OnPreparedListener
{
	final MainActivity activity;

	MainActivity$12(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onPrepared(int result)
	{
		// Any non-negative result means prepared; -3 and -4 share one failure code, other
		// negatives get another.
		if(result >= 0)
		{
			MainActivity.onBookPrepared(activity);
			return;
		}
		switch(result)
		{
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
