/*
 * Builds a right-side drawer dialog holding a list of viewer menu items, and shows or dismisses
 * it. show creates the dialog and its ConfigListView on the first call and reuses them afterwards.
 * The listener and toggle fields are passed to the items only while that list is built, so they
 * must be assigned before the first show. Which optional items appear depends on ViewerInfo flags
 * checked at that moment.
 */
package jp.co.dalvozo.mcbook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.config.CheckboxConfigItem;
import jp.co.dalvozo.mcbook.config.ConfigItem;
import jp.co.dalvozo.mcbook.config.ConfigListView;
import jp.co.dalvozo.mcbook.config.ConfigValue;
import jp.co.dalvozo.mcbook.config.TextConfigItem;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.content.ViewerUtils;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * ビューのメニューを表示
 */
public final class ViewerMenu {
	/** メニュー表示のコンテキスト */
	public Context context = null;

	/**
	 * Checkbox values bound to the orientation and invert items when the list is built.
	 */
	public ConfigValue<Boolean> orientationToggle = null;
	public ConfigValue<Boolean> invertToggle = null;
	/**
	 * Click handler given to every text item in the menu.
	 */
	public View.OnClickListener itemClickListener = null;
	/**
	 * Created by the first show call; dismiss does nothing while it is null.
	 */
	public Dialog dialog = null;
	public ConfigListView configView = null;

	private final ViewerInfo viewerInfo;
	private final boolean snapshotEnabled;

	public ViewerMenu(final Context context, final ViewerInfo viewerInfo) {
		this.context = context;
		this.viewerInfo = viewerInfo;
		this.snapshotEnabled = false;
	}

	/**
	 * Adds items in display order: search, the optional orientation and invert checkboxes, text
	 * settings, the optional snapshot pair, help and info.
	 */
	private ConfigListView createMenuView(final Context context) {
		final ConfigListView menuView = new ConfigListView(context);

		final List<ConfigItem> items = new ArrayList<>();
		items.add(new TextConfigItem(MENU_SEARCH,
				context.getString(R.string.mor_menu_search),
				null,
				CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_ic_search, context.getTheme()),
				false,
				itemClickListener));	//	検索
		if (viewerInfo.isOrientationValidity()) {
			items.add(new CheckboxConfigItem(MENU_ORIENTATION,
					context.getString(R.string.mor_menu_orientation),
					CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_ic_screen_rotation, context.getTheme()),
					orientationToggle));	//	画面縦横固定
		}
		// The invert item needs both the background and the background-reverse flags of
		// ViewerInfo.
		if(viewerInfo.isBackgroundValidity() && viewerInfo.isBgReverseValidity()) {
			items.add(new CheckboxConfigItem(MENU_INVERT,
					context.getString(R.string.mor_menu_invert),
					CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_ic_invert, context.getTheme()),
					invertToggle));	//	文字色/背景色反転
		}
		items.add(new TextConfigItem(MENU_CONFIG,
				context.getString(R.string.mor_menu_config),
				null,
				CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_ic_text, context.getTheme()),
				false,
				itemClickListener));	//	テキスト表示設定
		// snapshotEnabled is final and set to false by the only constructor, so these two items
		// are never added.
		if (snapshotEnabled) {
			items.add(new TextConfigItem(MENU_SNAPSHOT_ONE,
					context.getString(R.string.mor_menu_snapshot_one),
					null,
					CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_ic_camera, context.getTheme()),
					false,
					itemClickListener));	//	スナップショット(１枚)
			items.add(new TextConfigItem(MENU_SNAPSHOT_ALL,
					context.getString(R.string.mor_menu_snapshot_all),
					null,
					CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_ic_camera, context.getTheme()),
					false,
					itemClickListener));	//	スナップショット(全頁)
		}
		items.add(new TextConfigItem(MENU_HELP,
				context.getString(R.string.mor_menu_help),
				null,
				CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_ic_help, context.getTheme()),
				false,
				itemClickListener));	//	ヘルプ
		items.add(new TextConfigItem(MENU_INFO,
				context.getString(R.string.mor_menu_info),
				null,
				CompatUtils.getDrawableCompat(context.getResources(), R.drawable.mor_ic_about, context.getTheme()),
				false,
				itemClickListener));	//	情報

		menuView.setConfigItems(items.toArray(new ConfigItem[items.size()]));

		return menuView;
	}

	/**
	 * メニューを閉じる。
	 */
	public final void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}
	
	/**
	 * メニューを表示
	 * @param animate アニメーション有効フラグ
	 */
	public final void show(final boolean animate) {
		// Built once; later calls only refresh the items and show the same dialog again.
		if (dialog == null) {
			configView = createMenuView(context);
			dialog = new Dialog(context, ViewerUtils.getThemeResourceId(context, R.attr.mcbookRightDrawerDialogStyle));
			dialog.setContentView(configView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			// With animate, the first show uses a fade; once shown, the listener switches the
			// window to the right-drawer animation in a later message and removes itself, so later
			// shows and dismissals slide.
			if (animate) {
				// 初回表示はフェードで表示し、表示後にドロワー用のアニメーションへ切り替える
				dialog.getWindow().setWindowAnimations(R.style.Dalvozo_Animation_Dialog_Fade);
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public final void onShow(DialogInterface dialog) {
						if (ViewerMenu.this.dialog == null)
							return;
						new Handler().post(new Runnable() {
							@Override
							public final void run() {
								if (ViewerMenu.this.dialog == null)
									return;
								ViewerMenu.this.dialog.getWindow().setWindowAnimations(R.style.Dalvozo_Animation_DrawerDialog_Right);
							}
						});
						ViewerMenu.this.dialog.setOnShowListener(null);
					}
				});
			}
			// Sizes the window to a fixed width from resources and the full height, pinned to the
			// right edge.
			final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = context.getResources().getDimensionPixelSize(R.dimen.mor_menu_list_width);
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			lp.gravity = Gravity.RIGHT;
            dialog.getWindow().setAttributes(lp);
		}
		configView.refreshItems();
		dialog.show();
	}

	/**
	 * Item ids handed to the menu entries, one distinct value per entry.
	 */
	public final static int MENU_SEARCH = 1;
	public final static int MENU_ORIENTATION = 2;
	public final static int MENU_INVERT = 3;
	public final static int MENU_CONFIG = 4;
	public final static int MENU_SNAPSHOT_ONE = 5;
	public final static int MENU_SNAPSHOT_ALL = 6;
	public final static int MENU_HELP = 7;
	public final static int MENU_INFO = 8;
}
