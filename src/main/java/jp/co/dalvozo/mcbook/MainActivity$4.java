package jp.co.dalvozo.mcbook;

final class MainActivity$4 implements Runnable
{
	final MainActivity activity;

	MainActivity$4(MainActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Fetches the alt text results from the current document manager.
	 */
	@Override
	public void run()
	{
		System.currentTimeMillis();
		activity.bookData.documentManager.getAlttextResults();
	}
}
