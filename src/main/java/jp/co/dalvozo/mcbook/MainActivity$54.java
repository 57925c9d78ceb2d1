package jp.co.dalvozo.mcbook;

final class MainActivity$54 implements Runnable
{
	final MainActivity activity;
	final int textNo;
	final int charIndex;
	final int length;
	final int[] areas;
	final int mode;

	MainActivity$54(MainActivity activity, int textNo, int charIndex, int length, int[] areas, int mode)
	{
		this.activity = activity;
		this.textNo = textNo;
		this.charIndex = charIndex;
		this.length = length;
		this.areas = areas;
		this.mode = mode;
	}

	/**
	 * Searches on the calling thread, then posts to the handler so hiding progress and showing the
	 * float window run on the handler's thread.
	 */
	@Override
	public void run()
	{
		MainActivity.searchText(activity, textNo, charIndex, length, areas, mode);
		
		activity.handler.post(new Runnable() {
			@Override
			public void run()
			{
				activity.hideProgress();
				activity.floatWindow.show();
			}
		});
	}
}
