package jp.co.dalvozo.mcbook;

final class MainActivity$56 implements SplashTask.Finishable
{
	final MainActivity activity;

	MainActivity$56(MainActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Reports the result as a side effect and always answers finished.
	 */
	@Override
	public boolean isFinished()
	{
		activity.reportResult(2);
		return true;
	}
}
