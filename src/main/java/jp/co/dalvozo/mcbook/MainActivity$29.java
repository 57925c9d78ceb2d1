package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

final class MainActivity$29 implements DialogInterface.OnCancelListener
{
	final MainActivity activity;
	final EditText editText;
	final String initialText;
	final int index;

	MainActivity$29(MainActivity activity, EditText editText, String initialText, int index)
	{
		this.activity = activity;
		this.editText = editText;
		this.initialText = initialText;
		this.index = index;
	}

	/**
	 * Cancelling the rename dialog commits the edit. Empty text shows a message and keeps the old
	 * name, and unchanged text is skipped.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		String text = editText.getText().toString();
		if(TextUtils.isEmpty(text))
		{
			MainActivity.showMessage(activity, activity.getString(R.string.mor_bookmark_empty_title));
		}
		else if(!TextUtils.equals(text, initialText))
			activity.userdataListener.renameBookmark(index, text);
	}
}
