package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

import jp.co.dalvozo.mcbook.preferences.ViewSettings;
import jp.co.dalvozo.mcbook.widget.TapAreaSettingView;

final class MainActivity$27 implements DialogInterface.OnDismissListener
{
	final MainActivity activity;
	final TapAreaSettingView view;

	MainActivity$27(MainActivity activity, TapAreaSettingView view)
	{
		this.activity = activity;
		this.view = view;
	}

	/**
	 * Tap areas are saved to the view settings before the config dialog reappears and the sheet
	 * layout refreshes, so the refresh sees them.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		ViewSettings settings = activity.bookData.viewSettings;
		settings.setVerticalTapArea(view.getVerticalTapArea());
		settings.setHorizontalTapArea(view.getHorizontalTapArea());
		activity.showConfigDialog(false);
		MainActivity.refreshSheetLayout(activity);
	}
}
