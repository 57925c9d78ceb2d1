package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.sheet.SeparationImageView;

final class MainActivity$20 implements SeparationImageView.OnFinishListener
{
	final MainActivity activity;

	MainActivity$20(MainActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Finishing the separated image view closes the zoomed image.
	 */
	@Override
	public void onFinish()
	{
		activity.dismissZoomImage();
	}
}
