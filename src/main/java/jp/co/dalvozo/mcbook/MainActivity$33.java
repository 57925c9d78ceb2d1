package jp.co.dalvozo.mcbook;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import jp.co.dalvozo.mecl.ViewerInfo;

final class MainActivity$33 implements View.OnClickListener
{
	final MainActivity activity;

	MainActivity$33(MainActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Shows the viewer info dialog with app name and version, engine and viewer versions, user ID
	 * and a license button.
	 */
	@Override
	public void onClick(View v)
	{
		View dialogView = View.inflate(activity.dialogContext, R.layout.mor_viewer_info, null);
		
		ViewerInfo viewerInfo = activity.bookData.documentManager.getViewerInfo();

		PackageManager pm = activity.getPackageManager();
		PackageInfo packageInfo = null;
		// If the package lookup fails, the app name stays empty and the title is empty.
		try
		{
			packageInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		}
		catch(PackageManager.NameNotFoundException e)
		{
		}

		String appName = null;
		if(packageInfo != null)
			appName = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
		String appVersion = packageInfo != null ? packageInfo.versionName : null;
		if(appName == null)
			appName = "";
		// Without a version name the title is the bare app name.
		String appTitle;
		if(appVersion != null)
			appTitle = activity.getString(R.string.mor_application_name_format, appName, appVersion);
		else
			appTitle = appName;

		TextView title = (TextView)dialogView.findViewById(R.id.mor_info_title);
		title.setText(appTitle);

		// The user ID is zero-padded to eight digits, e.g. 42 becomes 00000042.
		String viewerName = String.format(AppConstants.LOCALE, "%s %08d", activity.getString(R.string.mor_user_id), viewerInfo.getUserId());
		String engineName = activity.getString(R.string.mor_system_version_format, activity.getString(R.string.mor_system_version));
		String viewerVersion = activity.getString(R.string.mor_viewer_version_format, activity.getString(R.string.mor_viewer_version));

		TextView sysVer = (TextView)dialogView.findViewById(R.id.mor_info_system_version);
		sysVer.setText(engineName);

		TextView viewVer = (TextView)dialogView.findViewById(R.id.mor_info_viewer_version);
		viewVer.setText(viewerVersion);

		TextView userId = (TextView)dialogView.findViewById(R.id.mor_info_user_id);
		// Negative user IDs show as Unknown instead of a padded number.
		if(viewerInfo.getUserId() < 0)
			viewerName = String.format(AppConstants.LOCALE, "%s Unknown", activity.getString(R.string.mor_user_id));
		userId.setText(viewerName);
		View licenseButton = dialogView.findViewById(R.id.mor_info_license);
		licenseButton.setOnClickListener(new MainActivity$35(activity));
		
		// The close button has no listener; it only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity.dialogContext);
		builder.
			setPositiveButton(R.string.mor_button_close, null).
			setView(dialogView).
			show();
	}
}
