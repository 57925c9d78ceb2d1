package jp.co.dalvozo.mcbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class MainActivity$40 extends WebViewClient
{
	final MainActivity activity;
	final View contentView;

	MainActivity$40(MainActivity activity, View contentView)
	{
		this.activity = activity;
		this.contentView = contentView;
	}

	/**
	 * The help dialog is built only once the page has loaded, so its content is ready when it
	 * opens.
	 */
	@Override
	public void onPageFinished(WebView view, String url)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity.dialogContext);
		builder.setTitle(R.string.mor_help_title);
		builder.setView(contentView);
		builder.setPositiveButton(R.string.mor_button_close, null);
		
		final Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.show();
		
		// Clearing the client keeps later loads in this view from opening another dialog.
		view.setWebViewClient(null);

		super.onPageFinished(view, url);
	}
}
