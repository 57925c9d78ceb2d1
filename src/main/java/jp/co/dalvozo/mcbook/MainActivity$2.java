package jp.co.dalvozo.mcbook;

final class MainActivity$2 implements PageHistory.PageListener
{
	final MainActivity activity;

	MainActivity$2(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onHistoryChanged()
	{
		// The menu view may not exist yet, so it is only refreshed when present.
		if(activity.menuView != null)
			activity.menuView.setHistory(activity.history);
	}
	@Override
	public void onPageSelected(int textNo)
	{
		activity.sheetView.jumpToTextPosition(textNo, true);
		if(activity.menuView != null)
		{
			activity.menuView.reset();
			activity.menuView.setHistory(activity.history);
		}
	}
	/**
	 * Handled the same as onPageSelected: jump, then reset the menu and reload its history.
	 */
	@Override
	public void onPageChosen(int textNo)
	{
		activity.sheetView.jumpToTextPosition(textNo, true);
		if(activity.menuView != null)
		{
			activity.menuView.reset();
			activity.menuView.setHistory(activity.history);
		}
	}
}
