package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.readaloud.ReadAloudControl;

final class MainActivity$6 implements ReadAloudControl.ReadAloudListener
{
	final MainActivity activity;

	MainActivity$6(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onStart()
	{
		if(activity.audioBookMenuView != null)
		{
			// 他のオーディオメニューが開いていたら閉じる
			if(activity.audioMenuView != null && activity.audioMenuView.isShown() && activity.audioMenuView.isOpen())
				activity.audioMenuView.close();
			
			// The audio book menu is shown and then reset on every start.
			activity.audioBookMenuView.show();
			activity.audioBookMenuView.reset();
		}
	}
	@Override
	public void onProgress(int textNo, int charIndex)
	{
		activity.sheetView.updateViewport(textNo, charIndex, !activity.isPaused);
	}
	@Override
	public void onStop()
	{
		if(activity.audioBookMenuView != null)
			activity.audioBookMenuView.reset();
	}
	@Override
	public void onSegmentChanged(int segmentIndex, int textNo)
	{
		// テキスト番号→その文字が含まれるシートのテキスト番号を取得。
		MeclDocumentManager mecl = activity.bookData.documentManager;
		// If the text number lies past the sheet's last text, the next sheet is used; the jump
		// goes to that sheet's top text number.
		int sheetNo = mecl.getSheetNoFromTextNo(textNo);
		int endTextNo = mecl.getSheetInfoBySheetNo(sheetNo).getLastTextNo();
		if(textNo > endTextNo)
			sheetNo++;
		endTextNo = mecl.getSheetInfoBySheetNo(sheetNo).getTopTextNo();
		activity.moveToTextPosition(segmentIndex);
		activity.sheetView.jumpToTextPosition(endTextNo, true);
	}
	@Override
	public void onFinish()
	{
		if(activity.audioBookMenuView != null)
			activity.audioBookMenuView.reset();
		activity.sheetView.updateViewport(-1, -1, true);
	}
}
