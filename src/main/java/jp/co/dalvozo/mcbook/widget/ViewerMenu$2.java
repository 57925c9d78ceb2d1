package jp.co.dalvozo.mcbook.widget;

import android.app.Dialog;

/**
 * Runnable that dismisses the dialog passed to it when run.
 */
public final class ViewerMenu$2 implements Runnable {
	final ViewerMenu menu;
	final Dialog dialog;

	public ViewerMenu$2(ViewerMenu menu, Dialog dialog) {
		this.menu = menu;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		dialog.dismiss();
	}
}
