package jp.co.dalvozo.mcbook;

import android.app.AlertDialog;

import java.io.InputStream;
import java.io.OutputStream;

import jp.co.dalvozo.mcbook.readaloud.AbstractTtsPlayer;
import jp.co.dalvozo.mecl.MeCL;

/**
 * Supplies text and file access from the current book to read-aloud.
 */
final class MainActivity$5 implements AbstractTtsPlayer.TextSource
{
	final MainActivity activity;

	MainActivity$5(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public byte[] readSkipTable(String path)
	{
		// Reads through the current book controller, relative to the content directory.
		return ContentFiles.readContentBytes(activity.bookController, activity.bookData2.contentDir, path);
	}

	@Override
	public byte[] readBytes(String str)
	{
		return MeCL.unicodeToSJIS(str);
	}

	@Override
	public int offsetPosition(int position, int offset)
	{
		MeclDocumentManager mecl = activity.bookData.documentManager;
		// Returns -1 when no document is open; findBreak does the same.
		return mecl.isOpened() ? mecl.getCharPosition(position, offset) : -1;
	}

	@Override
	public String getText(int startPosition, int endPosition, boolean isChromeVox, int[] lengthBuffer)
	{
		MeclDocumentManager mecl = activity.bookData.documentManager;
		if(mecl.isOpened())
		{
			if(mecl.isOpened())
				return mecl.mecl.getReadableText(startPosition, endPosition, isChromeVox, lengthBuffer);
		}
		// Returns null when the document is not open.
		return null;
	}

	@Override
	public int findBreak(String keyword, int searchOption, int[] areaList)
	{
		MeclDocumentManager mecl = activity.bookData.documentManager;
		return mecl.isOpened() ? mecl.findText(keyword, searchOption, areaList, true, true, false) : -1;
	}

	/**
	 * Shown when reading of the selected area finishes; tapping outside does not dismiss it.
	 */
	@Override
	public void onFinished()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity.dialogContext);
		builder.setTitle(activity.getString(R.string.mor_read_aloud_dialog_title));
		builder.setMessage(activity.getString(R.string.mor_read_aloud_selected_area_dialog_text));
		builder.setPositiveButton(activity.getString(R.string.mor_button_ok), null);
		
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public int copy(InputStream in, OutputStream os)
	{
		return MeCL.decodeMcryptStreamToStream(in, os);
	}
}
