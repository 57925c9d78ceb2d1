package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.io.File;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mcbook.widget.IndexListView;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.ViewerInfo;

public class MainActivity extends Activity
	implements jp.co.dalvozo.mcbook.sheet.SheetView.PageUpdatedListener,
	jp.co.dalvozo.mcbook.sheet.SheetView.PreDrawListener,
	jp.co.dalvozo.mcbook.widget.MenuView.SliderEventListener
{
	long startTime;
	long endTime;
	// 処理結果
	int resultCode = 0;
	private ContentLoadTask loadTask = null;
	String bookPath = null;
	String contentId = null;
	BookSession bookData = null;
	AssetManager assetManager = null;
	int contentIndex = -1;
	private String userId = null;
	Uri contentUri = null;
	MCBookViewerOptions viewerOptions = new MCBookViewerOptions();
	ContextThemeWrapper themeContext = null;
	ContextThemeWrapper dialogContext = null;
	SheetView sheetView = null;
	jp.co.dalvozo.mcbook.data.position.BookPosition bookPosition = null;
	
	jp.co.dalvozo.mcbook.controller.AnnotationStore annotationStore = null;
	ArrayList<jp.co.dalvozo.mcbook.preferences.Bookmark> bookmarks = null;
	ArrayList<jp.co.dalvozo.mcbook.preferences.Memo> memos = null;
	
	// コンテンツリスト要求状態
	private boolean contentListRequested = false;
	// コンテンツリストオープン状態
	private boolean contentListOpened = false;
	// 終了要求状態
	private boolean finishRequested = false;

	// 読み込み中タスクの終了後に進む処理段階
	private int lastPageIndex = -1;
	
	final Handler handler = new MainHandler(this);

	// 目次選択リスナー
	final IndexListView.IndexSelectionListener indexListener = new IndexListView.IndexSelectionListener() {
		@Override
		public final void onPageSelected(int pageIndex) {
			// The page moves first and the index dialog is closed afterwards.
			gotoPage(pageIndex, -1, true);
			indexDialog.dismiss();
		}
		
		@Override
		public final void onItemSelected(int itemIndex) {
			openIndexPage(itemIndex);
		}
	};
	
	private ImageView coverView = null;
	private View overlayView = null;
	
	/**
	 * コールバック実行結果リスナ
	 */
    final class TaggedResultListener implements ResultListener {
    	// 期待値
    	private final Object expectedTag;
    	
    	/**
    	 * コンストラクタ
    	 * 
    	 * @param tag
    	 */
    	public TaggedResultListener(Object tag) {
    		this.expectedTag = tag;
    	}
    	
		@Override
		public final void onIndexReady(int resultCode, Object tag)
		{
			// Results that arrive after finishing are dropped. A tag that differs from the
			// expected one sends the flow to navigateTo(-1). tag must not be null, or equals
			// throws.
			if(isFinishing()) return;
			if(tag.equals(expectedTag)) {
				reportResult(MainActivity.this, resultCode);
			} else {
				navigateTo(-1);
			}
		}
		
		@Override
		public final void onDismiss2(Object tag)
		{
			if(isFinishing()) return;
			if(tag.equals(expectedTag)) {
				onViewerReady(MainActivity.this);
			} else {
				navigateTo(-1);
			}
		}

		@Override
		public final void onCodeResult(int resultCode, Object tag)
		{
			if(isFinishing()) return;
			if(tag.equals(expectedTag)) {
				navigateTo(resultCode);
			} else {
				navigateTo(-1);
			}
		}    	
    }

	/**
	 * 旧形式データの移行と表示設定の初期化を行い、次の処理段階へ進む
	 */
	static void initializeSettings(MainActivity activity) {
		System.currentTimeMillis();
		BookSession session = activity.bookData;
		AssetManager assets = activity.assetManager;
		String path = activity.bookPath;
		String id = activity.contentId;
		MCBookViewerSetting mcbookViewerSetting = activity.viewerOptions.mcbookViewerSetting;
		ContentRegistry registry = ContentRegistry.getInstance();
		ViewerInfo info = session.document.getViewerInfo();
		registry.fileSource = new jp.co.dalvozo.mcbook.data.BookFileSource(path, assets);
		File file = new File(path);
		BookDocument document = session.document;
		String name = file.getName();
		String contentDir = info.getContentDir(0);
		// 旧形式の設定ファイルがあれば現行の形式へ移し、ファイルを削除する
		Object legacy = LegacyDataMigrator.loadLegacySettings(activity, name);
		// The position is converted through the document before it becomes a bookmark. Each store
		// is cleared for this id before the insert, so only the migrated row remains.
		if (legacy instanceof LegacySettings) {
			LegacySettings legacySettings = (LegacySettings) legacy;
			int[] positions = document.convertPositions(new int[]{legacySettings.position});
			jp.co.dalvozo.mcbook.preferences.Bookmark bookmark = new jp.co.dalvozo.mcbook.preferences.Bookmark();
			bookmark.position = positions[0];
			jp.co.dalvozo.mcbook.provider.BookmarkStore.insert(activity, id, contentDir, bookmark);
			jp.co.dalvozo.mcbook.preferences.DisplaySettings display = new jp.co.dalvozo.mcbook.preferences.DisplaySettings();
			display.brightness = legacySettings.brightness;
			display.deviceRotation = legacySettings.deviceRotation;
			display.tapAreaType = legacySettings.tapAreaType;
			// The legacy value counts as true only when it is exactly 1.
			display.volumeKeyPaging = legacySettings.volumeKeyPaging == 1;
			display.setLeftTapArea(legacySettings.leftTapArea);
			display.setRightTapArea(legacySettings.rightTapArea);
			jp.co.dalvozo.mcbook.provider.DisplaySettingsStore.getInstance().delete(activity, id);
			jp.co.dalvozo.mcbook.provider.DisplaySettingsStore.getInstance().insert(activity, id, display);
			jp.co.dalvozo.mcbook.preferences.LayoutSettings layout = new jp.co.dalvozo.mcbook.preferences.LayoutSettings();
			layout.charSize = legacySettings.charSize;
			layout.lineFeed = legacySettings.lineFeed;
			layout.charFeed = legacySettings.charFeed;
			layout.fontType = legacySettings.fontType;
			layout.fontFace = legacySettings.fontFace;
			// The margin is reset to 0 and not taken from the legacy file.
			layout.marginSize = 0;
			layout.columnCount = legacySettings.columnCount;
			layout.direction = legacySettings.direction;
			layout.ruby = legacySettings.ruby;
			layout.autoColumns = legacySettings.autoColumns;
			layout.background = legacySettings.background;
			layout.reverseBackground = legacySettings.reverseBackground == 1;
			layout.pageEffect = legacySettings.pageEffect;
			layout.searchEngine = legacySettings.searchEngine;
			jp.co.dalvozo.mcbook.provider.LayoutSettingsStore.getInstance().delete(activity, id);
			jp.co.dalvozo.mcbook.provider.LayoutSettingsStore.getInstance().insert(activity, id, layout);
			// The legacy file is deleted last, so the migration above runs again on the next start
			// if it stops before this line.
			new File(activity.getFilesDir(), name).delete();
		}
		LegacyDataMigrator.migrateBookmarks(activity, document, name, id, contentDir);
		LegacyDataMigrator.migrateMemos(activity, document, name, id, contentDir);
		int charSize = 16;
		if (mcbookViewerSetting != null) {
			if (mcbookViewerSetting.defaultCompositionDirection != null) {
				info.setDirection(mcbookViewerSetting.defaultCompositionDirection.intValue() != 0 ? 1 : 0);
			}
			if (mcbookViewerSetting.defaultShowRuby != null) {
				info.setRuby(mcbookViewerSetting.defaultShowRuby.booleanValue() ? 1 : 0);
			}
			if (mcbookViewerSetting.defaultAutoColumns != null) {
				// True forces one column. False only turns a one-column setting back to 0 and
				// keeps any other column count.
				if (mcbookViewerSetting.defaultAutoColumns) {
					info.setDanNum(1);
				} else if (info.getDanNum() == 1) {
					info.setDanNum(0);
				}
			}
			if (mcbookViewerSetting.defaultNoSpread != null) {
				info.setDisableMihiraki(mcbookViewerSetting.defaultNoSpread.booleanValue() ? 1 : 0);
			}
			if (mcbookViewerSetting.defaultBackgroundImageNumber != null) {
				int intValue = mcbookViewerSetting.defaultBackgroundImageNumber;
				// Numbers 0 to 5 map to the plain, image 1, image 2, image 3, reverse and custom
				// validity checks. A number whose check fails, or any other number, leaves the
				// background unchanged.
				if (((intValue != 0
						? intValue != 1
						? intValue != 2
						? intValue != 3
						? intValue != 4 ? intValue == 5 && info.isBgCustomValidity() : info.isBgReverseValidity()
						: info.isBgImage3Validity() : info.isBgImage2Validity() : info.isBgImage1Validity()
						: info.isBgPlainValidity()) ? 1 : 0) != 0) {
					info.setBackground(mcbookViewerSetting.defaultBackgroundImageNumber);
				}
			}
			if (mcbookViewerSetting.defaultCharacterSize != null) {
				int intValue = mcbookViewerSetting.defaultCharacterSize;
				if (intValue < 5) {
					intValue = 5;
				} else if (intValue > 16) {
					intValue = 16;
				}
				// Clamped to 5..16 and then stored times ten. For example, 12 gives 120 and 3
				// gives 50.
				info.setCharSize(intValue * 10);
			}
			if (mcbookViewerSetting.defaultLineFeed != null) {
				// Scaled by ten, rounded and clamped to 15..19. For example, 1.75 gives 18 and 2.5
				// gives 19.
				int round = Math.round(mcbookViewerSetting.defaultLineFeed.floatValue() * 10.0F);
				if (round < 15) {
					round = 15;
				} else if (round > 19) {
					round = 19;
				}
				info.setLineFeed(round);
			}
			if (mcbookViewerSetting.defaultCharacterFeed != null) {
				// Scaled by ten, rounded and clamped to 10..14. For example, 1.2 gives 12 and 0.8
				// gives 10.
				int round = Math.round(mcbookViewerSetting.defaultCharacterFeed.floatValue() * 10.0F);
				if (round < 10) {
					round = 10;
				} else if (round > 14) {
					round = 14;
				}
				info.setCharFeed(round);
			}
			if (mcbookViewerSetting.defaultPageFeedEffectNumber != null) {
				int intValue = mcbookViewerSetting.defaultPageFeedEffectNumber;
				if (intValue >= 0 && intValue <= 3) {
					info.setPageEffect(intValue);
				}
			}
			if (mcbookViewerSetting.defaultSearchWebSiteNumber != null) {
				int intValue = mcbookViewerSetting.defaultSearchWebSiteNumber;
				if (intValue >= 0 && intValue <= 1) {
					info.setSearchEngine(intValue);
				}
			}
			if (mcbookViewerSetting.defaultDeviceRotation != null) {
				info.setDeviceRotation(mcbookViewerSetting.defaultDeviceRotation.booleanValue() ? 1 : 0);
			}
			// Only an explicit false is applied, so these menu flags can turn an item off but
			// never turn one on that the document disabled.
			if (mcbookViewerSetting.menuCompositionDirection != null && !mcbookViewerSetting.menuCompositionDirection) {
				info.setDirectionValidity(mcbookViewerSetting.menuCompositionDirection);
			}
			if (mcbookViewerSetting.menuShowRuby != null && !mcbookViewerSetting.menuShowRuby) {
				info.setRubyValidity(mcbookViewerSetting.menuShowRuby);
			}
			if (mcbookViewerSetting.menuAutoColumns != null && !mcbookViewerSetting.menuAutoColumns) {
				info.setAutoColumnValidity(mcbookViewerSetting.menuAutoColumns);
			}
			if (mcbookViewerSetting.menuNoSpread != null && !mcbookViewerSetting.menuNoSpread) {
				info.setMihirakiValidity(mcbookViewerSetting.menuNoSpread);
			}
			if (mcbookViewerSetting.menuBackgroundImageNumber != null && !mcbookViewerSetting.menuBackgroundImageNumber) {
				info.setBackgroundValidity(mcbookViewerSetting.menuBackgroundImageNumber);
			}
			if (mcbookViewerSetting.menuFont != null && !mcbookViewerSetting.menuFont) {
				info.setFontValidity(mcbookViewerSetting.menuFont);
			}
			if (mcbookViewerSetting.menuCharacterSize != null && !mcbookViewerSetting.menuCharacterSize) {
				info.setCharacterSizeValidity(mcbookViewerSetting.menuCharacterSize);
			}
			if (mcbookViewerSetting.menuShowStatusbar != null && !mcbookViewerSetting.menuShowStatusbar) {
				info.setShowStatusbarValidity(mcbookViewerSetting.menuShowStatusbar);
			}
			if (mcbookViewerSetting.menuShowGestureGuide != null && !mcbookViewerSetting.menuShowGestureGuide) {
				info.setShowGestureGuideValidity(mcbookViewerSetting.menuShowGestureGuide);
			}
			if (mcbookViewerSetting.menuShowMemoIcon != null && !mcbookViewerSetting.menuShowMemoIcon) {
				info.setShowMemoIconValidity(mcbookViewerSetting.menuShowMemoIcon);
			}
			if (mcbookViewerSetting.menuPageFeedEffectNumber != null && !mcbookViewerSetting.menuPageFeedEffectNumber) {
				info.setPageEffectValidity(mcbookViewerSetting.menuPageFeedEffectNumber);
			}
			if (mcbookViewerSetting.menuSearchWebSiteNumber != null && !mcbookViewerSetting.menuSearchWebSiteNumber) {
				info.setSearchWebSiteValidity(mcbookViewerSetting.menuSearchWebSiteNumber);
			}
			if (mcbookViewerSetting.menuTapArea != null && !mcbookViewerSetting.menuTapArea) {
				info.setTapAreaValidity(mcbookViewerSetting.menuTapArea);
			}
		}
		// Defaults from the document info are copied first, so values that are not stored keep the
		// document defaults.
		SettingsSync.copyDefaults(info, session.displaySettings);
		SettingsSync.copyDefaults(info, session.savedLayout);
		SettingsSync.copyDefaults(info, session.currentLayout);
		jp.co.dalvozo.mcbook.provider.DisplaySettingsStore.getInstance().load(activity, "", session.displaySettings);
		// 保存済みのレイアウト設定があればそれを使い、なければ既定値を保存側へ写す
		if (jp.co.dalvozo.mcbook.provider.LayoutSettingsStore.getInstance().load(activity, id, session.savedLayout)) {
			SettingsSync.copy(session.savedLayout, session.currentLayout);
		} else {
			SettingsSync.copy(session.currentLayout, session.savedLayout);
		}
		// These values are applied after the stored layout, so they take precedence over what the
		// user saved. They are then mirrored to the current layout.
		if (mcbookViewerSetting != null) {
			jp.co.dalvozo.mcbook.preferences.DisplaySettings displaySettings = session.displaySettings;
			if (mcbookViewerSetting.showStatusbar != null) {
				displaySettings.showStatusbar = mcbookViewerSetting.showStatusbar;
			}
			if (mcbookViewerSetting.showGestureGuide != null) {
				displaySettings.showGestureGuide = mcbookViewerSetting.showGestureGuide;
			}
			if (mcbookViewerSetting.showMemoIcon != null) {
				displaySettings.showMemoIcon = mcbookViewerSetting.showMemoIcon;
			}
			if (mcbookViewerSetting.deviceRotation != null) {
				displaySettings.deviceRotation = mcbookViewerSetting.deviceRotation;
			}
			if (mcbookViewerSetting.brightness != null) {
				// 0.4〜1.0 の明るさを 0〜128 の段階へ変換する
				displaySettings.brightness = Math.round((mcbookViewerSetting.brightness.floatValue() - 0.4F) / 0.6F * 128.0F);
			}
			jp.co.dalvozo.mcbook.preferences.LayoutSettings layoutSettings = session.savedLayout;
			if (mcbookViewerSetting.compositionDirection != null) {
				layoutSettings.direction = mcbookViewerSetting.compositionDirection.intValue() != 0 ? 1 : 0;
			}
			if (mcbookViewerSetting.showRuby != null) {
				layoutSettings.ruby = mcbookViewerSetting.showRuby.booleanValue() ? 1 : 0;
			}
			if (mcbookViewerSetting.autoColumns != null) {
				layoutSettings.autoColumns = mcbookViewerSetting.autoColumns.booleanValue() ? 1 : 0;
			}
			if (mcbookViewerSetting.noSpread != null) {
				layoutSettings.noSpread = mcbookViewerSetting.noSpread.booleanValue() ? 1 : 0;
			}
			if (mcbookViewerSetting.backgroundImageNumber != null) {
				int intValue = mcbookViewerSetting.backgroundImageNumber;
				// Uses the same number-to-validity mapping as the default background above, so
				// both paths accept the same values.
				if (((intValue != 0
						? intValue != 1
						? intValue != 2
						? intValue != 3
						? intValue != 4 ? intValue == 5 && info.isBgCustomValidity() : info.isBgReverseValidity()
						: info.isBgImage3Validity() : info.isBgImage2Validity() : info.isBgImage1Validity()
						: info.isBgPlainValidity()) ? 1 : 0) != 0) {
					// Number 4 is stored as background 0 with the reverse flag set, never as
					// background 4.
					if (mcbookViewerSetting.backgroundImageNumber.intValue() == 4) {
						layoutSettings.background = 0;
						layoutSettings.reverseBackground = true;
					} else {
						layoutSettings.background = mcbookViewerSetting.backgroundImageNumber;
						layoutSettings.reverseBackground = false;
					}
				}
			}
			// charSize starts at 16, so values below 5 give 50, values from 5 to 16 give ten times
			// the value, and values above 16 give 160.
			if (mcbookViewerSetting.characterSize != null) {
				int intValue = mcbookViewerSetting.characterSize;
				if (intValue < 5) {
					charSize = 5;
				} else if (intValue <= 16) {
					charSize = intValue;
				}
				layoutSettings.charSize = charSize * 10;
			}
			if (mcbookViewerSetting.lineFeed != null) {
				// Same 15..19 clamp as the default line feed. For example, 1.2 gives 15 and 1.8
				// gives 18.
				int round = Math.round(mcbookViewerSetting.lineFeed.floatValue() * 10.0F);
				int lineFeed = 15;
				if (round >= 15) {
					lineFeed = 19;
					if (round <= 19) {
						lineFeed = round;
					}
				}
				layoutSettings.lineFeed = lineFeed;
			}
			if (mcbookViewerSetting.characterFeed != null) {
				int round = Math.round(mcbookViewerSetting.characterFeed.floatValue() * 10.0F);
				layoutSettings.charFeed = round < 10 ? 10 : round > 14 ? 14 : round;
			}
			if (mcbookViewerSetting.pageFeedEffectNumber != null) {
				int intValue = mcbookViewerSetting.pageFeedEffectNumber;
				if (intValue >= 0 && intValue <= 3) {
					layoutSettings.pageEffect = intValue;
				}
			}
			if (mcbookViewerSetting.searchWebSiteNumber != null) {
				int intValue = mcbookViewerSetting.searchWebSiteNumber;
				if (intValue >= 0 && intValue <= 1) {
					layoutSettings.searchEngine = intValue;
				}
			}
			SettingsSync.copy(session.savedLayout, session.currentLayout);
		}
		ViewerInfo currentInfo = activity.bookData.document.getViewerInfo();
		activity.updateViewerSettings();
		int nextStep;
		// With a usable content list and more than one content, the flow goes to the list step.
		// Otherwise the first content is selected directly.
		if (activity.isContentListAvailable() && currentInfo.getContentCount() > 1) {
			nextStep = 7;
		} else {
			activity.contentIndex = 0;
			activity.userId = getSubContentId(0);
			nextStep = 8;
		}
		// 読み込みタスクが動いている間は次の段階を保留する
		ContentLoadTask loadTask = activity.loadTask;
		// While the load task is still running, the chosen step is parked in lastPageIndex, which
		// holds a step number here and not a page, and this method returns without advancing. Any
		// step still queued in lastPageIndex is not taken from this method.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			activity.lastPageIndex = nextStep;
			return;
		}
		activity.moveToStep(nextStep);
	}

	private void updateSheetDisplay() {
		if(gestureGuideCallback!=null){
			gestureGuideCallback.setHighlighted(sheetView, true);
		}
	}

	/**
	 * コンテンツリストを開く
	 */
	static void openContentList(MainActivity activity) {
		// The request flag is set even when the list is already open. contentListOpened keeps a
		// second list activity from being launched.
		activity.contentListRequested = true;
		if (!activity.contentListOpened) {
			activity.contentListOpened = true;
			Intent intent = new Intent(activity, ContentListActivity.class);
			intent.setData(activity.contentUri);
			intent.putExtra("CONTENT_ID", activity.contentId);
			activity.startActivityForResult(intent, 1);
		}
	}

	/**
	 * GUI部品を準備する
	 */
	private void prepareViews() {
		// プログレス表示
		if(overlayView == null) {
			final View progressView = View.inflate(themeContext, R.layout.mor_progress, null);
			// The progress view consumes every touch, so views underneath cannot be used while it
			// is attached.
			progressView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public final boolean onTouch(View view, MotionEvent event) {
					return true;
				}
			});
			overlayView = progressView;
		}
		// The same overlay instance is reused and attached only when detached, so calling this
		// after hideProgress shows it again.
		if(overlayView.getParent() == null) {
			final FrameLayout rootView = (FrameLayout)findViewById(R.id.mor_root_layout);
			rootView.addView(overlayView);
		}
	}

	/**
	 * 複数コンテンツの場合は表紙を表示してから次の段階へ進む
	 */
	static void showCover(MainActivity activity) {
		ViewerInfo info = activity.bookData.document.getViewerInfo();
		if (activity.isContentListAvailable() && info.getContentCount() > 1) {
			if (activity.coverView == null) {
				ViewerInfo currentInfo = activity.bookData.document.getViewerInfo();
				int backgroundColor = -16777216;
				Bitmap bitmap = null;
				byte[] coverImage = currentInfo.getCoverImage();
				if (coverImage != null) {
					bitmap = BitmapUtils.decodeByteArray(coverImage, 0, coverImage.length);
				}
				// 表紙画像がなければスプラッシュ画像を使う
				if (bitmap == null) {
					SplashConfig splashConfig = activity.bookData.splashConfig;
					int splashRes;
					if (splashConfig.useSplashM) {
						splashRes = R.drawable.mor_splash_m;
						backgroundColor = splashConfig.splashMColor;
					} else {
						splashRes = 0;
					}
					// When both splash options are set, the P image and its color replace the M
					// choice.
					if (splashConfig.useSplashP) {
						splashRes = R.drawable.mor_splash_p;
						backgroundColor = splashConfig.splashPColor;
					}
					bitmap = BitmapUtils.decodeResource(activity.getResources(), splashRes);
				}
				(activity.coverView = new ImageView(activity)).setVisibility(4);
				activity.coverView.setBackgroundColor(backgroundColor);
				activity.coverView.setImageBitmap(bitmap);
			}
			if (activity.coverView.getVisibility() != 0) {
				activity.coverView.setVisibility(0);
				FrameLayout rootLayout = (FrameLayout) activity.findViewById(R.id.mor_root_layout);
				// プログレス表示より下に重ねる
				int indexOfChild = rootLayout.indexOfChild(activity.overlayView);
				if (indexOfChild >= 0) {
					rootLayout.addView(activity.coverView, indexOfChild);
				} else {
					rootLayout.addView(activity.coverView);
				}
				activity.coverView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.mor_fade_in));
			}
		}
		// The flow always advances to step 10, whether or not a cover was shown.
		activity.moveToStep(10);
	}
	
	/**
	 * プログレスを非表示にする
	 */
	final void hideProgress() {
		// Removal is posted through the handler, so it runs after the current message and not
		// inside the caller.
		handler.post(new Runnable() {
			@Override
			public final void run() {
				if(overlayView != null) {
					final ViewParent viewParent = overlayView.getParent();
					if(viewParent instanceof ViewGroup) {
						((ViewGroup)viewParent).removeView(overlayView);
					}
				}
			}
		});
	}

	/**
	 * プログレスを表示して読み込みを開始する
	 */
	static void startContentLoading(MainActivity activity) {
		activity.prepareViews();
		activity.startLoading(false, new LoadCallback(activity));
	}
	
	/**
	 * ビューワー終了<br />
	 * <br />
	 */
	final void exitViewer() {
		// If a content list was requested but is closed, leaving the viewer returns to the list
		// step instead of finishing.
		if(contentListRequested && !isFinishing() && !contentListOpened) {
			moveToStep(7);
			return;
		}
		setResult(resultCode);
		finish();
		finishRequested = true;
	}
}
