package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.config.ConfigValue;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.PermissionUtils;
import jp.co.dalvozo.mcbook.content.SystemUiHelper;
import jp.co.dalvozo.mcbook.interfaces.GestureHandler;
import jp.co.dalvozo.mcbook.interfaces.SheetController;
import jp.co.dalvozo.mcbook.data.TextRangeTable;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.Highlight;
import jp.co.dalvozo.mcbook.preferences.Note;
import jp.co.dalvozo.mcbook.provider.BookmarkStore;
import jp.co.dalvozo.mcbook.readaloud.ReadAloudControl;
import jp.co.dalvozo.mcbook.sheet.SeparationImageView;
import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.IndexListView;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mecl.ContentFileManager;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.SheetDrawUtils;

public class MainActivity extends Activity implements SheetView.PageUpdatedListener, SheetView.PreDrawListener, MenuView.SliderEventListener
{
	/**
	 * Accepts a verifier callback only when its tag equals the tag given here; any other tag is
	 * shown as a licensing error with code -1. A null tag throws from equals. Every callback stops
	 * early once the activity is finishing, so no dialog is opened on an activity that is going
	 * away.
	 */
	final class TaggedResultListener implements ResultListener {
		private final Object expectedTag;

		public TaggedResultListener(Object tag) {
			expectedTag = tag;
		}
		
		@Override
		public final void onIndexReady(int result, Object tag) {
			if (isFinishing()) {
				return;
			}
			
			// checkLicense passes a boxed Long, so this compares the values, not the objects.
			if (tag.equals(expectedTag)) {
				openIndexDialog(MainActivity.this, result);
			}
			else {
				navigateTo(-1);
			}
		}
		
		@Override
		public final void onDismiss2(Object tag) {
			if (isFinishing()) {
				return;
			}
			
			if (tag.equals(expectedTag)) {
				findBookPosition(MainActivity.this);
			}
			else {
				navigateTo(-1);
			}
		}
		
		@Override
		public final void onCodeResult(int code, Object tag) {
			if (isFinishing()) {
				return;
			}
			
			if (tag.equals(expectedTag)) {
				navigateTo(code);
			}
			else {
				navigateTo(-1);
			}
		}
	}
	
	/**
	 * Shows a licensing error dialog whose only ways out finish the activity. It is built in a
	 * Runnable posted to handler, not inside the caller.
	 */
	private void navigateTo(int code)
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				final String reason;
				// Codes 1 to 6 have their own messages. Any other value, such as -1 from a tag
				// mismatch, is shown as its number.
				if (code == 1) {
					reason = getString(R.string.mor_alert_message_licensing_error_invalid_package_name);
				}
				else if (code == 2) {
					reason = getString(R.string.mor_alert_message_licensing_error_non_matching_uid);
				}
				else if (code == 3) {
					reason = getString(R.string.mor_alert_message_licensing_error_not_market_managed);
				}
				else if (code == 4) {
					reason = getString(R.string.mor_alert_message_licensing_error_check_in_progress);
				}
				else if (code == 5) {
					reason = getString(R.string.mor_alert_message_licensing_error_invalid_public_key);
				}
				else if (code == 6) {
					reason = getString(R.string.mor_alert_message_licensing_error_missing_permission);
				}
				else {
					reason = Integer.toString(code);
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
				builder.setMessage(getString(R.string.mor_alert_message_licensing_error, reason));
				builder.setPositiveButton(R.string.mor_button_quit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				// Back finishes the activity too, so no path leads past a licensing error.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				
				AlertDialog licenseDialog = builder.create();
				licenseDialog.setCanceledOnTouchOutside(false);
				licenseDialog.show();
			}
		});
	}
	
	long startTimeMillis;
	long elapsedMillis;
	int resultCode = Activity.RESULT_CANCELED;
	String bookPath = null;
	String contentId = null;
	BookSession bookData = null;
	ContentSource bookController = null;
	AssetManager assetManager = null;
	private String userId = null;
	Uri contentUri = null;
	MCBookViewerOptions viewerOptions = new MCBookViewerOptions();
	ContextThemeWrapper dialogContext = null;
	SheetView sheetView = null;
	private SheetController searchController = null;
	private ConfigView configView = null;
	private SeparationImageView separationImageView = null;
	TextRangeTable.TextRange bookPosition = null;
	ReadAloudControl audioBook = null;
	private FontManager fontDownloadHelper = null;
	ArrayList<Bookmark> bookmarks = null;
	private ArrayList<Highlight> highlights = null;
	ArrayList<Note> memos = null;
	private Dialog configDialog = null;
	Dialog dialogError = null;
	private final SystemUiHelper hideTimer = new SystemUiHelper();
	/**
	 * -1 means no step is pending. runPendingStep treats any value above 0 as a step to run.
	 */
	private int pendingStep = -1;
	final Handler handler = new speech(this);
	final IndexListView.IndexSelectionListener indexListener = new IndexListView.IndexSelectionListener() {
		@Override
		public final void onPageSelected(int textPosition) {
			gotoPage(textPosition, -1, true);
			indexDialog.dismiss();
		}
		
		@Override
		public final void onItemSelected(int item) {
			openIndexPage(item);
		}
	};
	/**
	 * Every hook is empty and both the default and current value are null. It only fills the last
	 * slot given to setValueControllers.
	 */
	private final ConfigValue<Integer> extraValueController = new ConfigValue<Integer>(ConfigView.EXTRA_INTEGER_VALUE, ConfigValue.DataType.INTEGER)
	{
		@Override
		protected Integer onDefaultValue() {
			return null;
		}
		
		@Override
		protected void onEnabled(Integer value) {
		}
		
		@Override
		protected void onDisabled(Integer value) {
		}
		
		@Override
		protected Integer onGetValue() {
			return null;
		}
		
		@Override
		protected void onSetValue(Integer newValue) {
		}
	};
	ResultListener pendingCallback = null;
	LicenseVerifier loader = null;
	
	/**
	 * The image is hidden at once but is removed from its parent only when the exit animation
	 * ends. View mode 0 zooms out and any other mode fades out.
	 */
	final void dismissZoomImage()
	{
		SeparationImageView imageView = separationImageView;
		if (imageView != null) {
			imageView.setVisibility(View.INVISIBLE);
			
			int animId = (imageView.getViewMode() == 0)
					? R.anim.mor_zoom_image_exit
					: R.anim.mor_fade_out;
			Animation anim = AnimationUtils.loadAnimation(this, animId);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The field is read again here rather than the captured local. If it was
					// cleared meanwhile, the removal and finishSeparationImage are skipped.
					View view = separationImageView;
					if (view != null) {
						ViewParent parent = view.getParent();
						if (parent instanceof ViewGroup) {
							ViewGroup containerView = (ViewGroup)parent;
							containerView.removeView(view);
						}
						
						finishSeparationImage(MainActivity.this);
					}
					
					// The guide highlight is cleared only when no search controller is ready.
					if (searchController == null || !searchController.isReady()) {
						GestureHandler guide = gestureGuideCallback;
						if (guide != null) {
							guide.setHighlighted(sheetView, false);
						}
					}
					
					showAlertWithId(getString(R.string.mor_zoom_mode_end_pop), Integer.valueOf(51));
				}
			});
			imageView.startAnimation(anim);
		}
	}
	
	/**
	 * On API 16 and later, the fullscreen flag is cleared and hideTimer handles system UI. Older
	 * versions use FLAG_FULLSCREEN instead.
	 */
	private void applyStatusBarMargin()
	{
		if (SystemUiHelper.isApi16OrLater()) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (hideTimer != null) {
				boolean isMultiWindowModeCompat = CompatUtils.isInMultiWindowModeCompat(this);
				// In multi-window mode, false is passed to apply.
				hideTimer.apply(getWindow(), !isMultiWindowModeCompat);
				
				// A top margin is needed only when navigation is hidden without immersive mode,
				// which keeps the sheet below the status bar.
				boolean shouldSetMargin = (!hideTimer.immersiveMode && hideTimer.hideNavigation);
				
				View sheetLayout = findViewById(R.id.mor_sheet_layout);
				if (sheetLayout != null) {
					ViewGroup.LayoutParams params = sheetLayout.getLayoutParams();
					if (params instanceof FrameLayout.LayoutParams) {
						// The margin starts at 0, so a margin left by an earlier call is removed
						// when none is needed.
						int topMargin = 0;
						
						if (shouldSetMargin) {
							topMargin = BookUtils.getScreenDpi(this);
							// When getScreenDpi gives 0 or less, a dimension resource is used
							// instead, with a separate one for Android M and later.
							if (topMargin <= 0) {
								Resources res = getResources();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									topMargin = res.getDimensionPixelSize(R.dimen.mor_sheet_status_bar_margin_material);
								}
								else {
									topMargin = res.getDimensionPixelSize(R.dimen.mor_sheet_status_bar_margin);
								}
							}
						}
						
						((FrameLayout.LayoutParams)params).setMargins(0, topMargin, 0, 0);
					}
				}
				
				return;
			}
		}
		else {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * If a storage permission must be asked for, this returns before any content work; nothing
	 * below runs in that call. Write is checked first. Read is checked only once write is granted
	 * or not declared. A permission the app does not declare counts as granted.
	 */
	static void prepareContent(MainActivity activity) {
		Uri uri = activity.contentUri;
		if (uri != null) {
			// Storage access is asked for before a content URI is opened
			boolean requested;
			if (Build.VERSION.SDK_INT >= 23) {
				if (PermissionUtils.isPermissionDeclared(activity, "android.permission.WRITE_EXTERNAL_STORAGE")
						&& activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
					activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
					requested = true;
				}
				else if (!PermissionUtils.isPermissionDeclared(activity, "android.permission.READ_EXTERNAL_STORAGE")
						|| activity.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == 0) {
					requested = false;
				}
				else {
					activity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
					requested = true;
				}
			}
			else {
				requested = false;
			}
			if (requested) {
				return;
			}
		}
		System.currentTimeMillis();
		String contentId = activity.contentId;
		String contentVersion = activity.viewerOptions.contentVersion;
		boolean clearCacheFlg = activity.viewerOptions.clearCacheFlg;
		boolean clearPreferenceFlg = activity.viewerOptions.clearPreferenceFlg;
		// Without continueFlg, the stored bookmarks for this content are cleared before opening.
		if (!activity.viewerOptions.continueFlg) {
			BookmarkStore.clear(activity, contentId);
		}
		// The cache is dropped when its version is stale or when clearCacheFlg forces it.
		if (!BookUtils.isCacheVersionCurrent(activity, contentId, contentVersion) || clearCacheFlg) {
			BookUtils.clearCache(activity, contentId);
		}
		if (clearPreferenceFlg) {
			BookUtils.clearPreferences(activity, contentId);
		}
		activity.runStep(4);
	}

	/**
	 * Builds a new ConfigView and Dialog on each call, after dismissing one that is still showing.
	 * It does not show the dialog. It returns before building anything while bookData.mapper is
	 * null.
	 */
	private void showConfigDialog() {
		Dialog dialog = configDialog;
		if (dialog != null && dialog.isShowing()) {
			configDialog.dismiss();
		}
		
		ConfigView configView = this.configView;
		if (configView != null) {
			configView.refreshLists();
		}
		
		MeclDocumentManager mappedView = bookData.mapper;
		if (mappedView == null) {
			return;
		}

		ReadAloudControl.Voice.Speaker[] speakers = null;
		// Speakers are fetched only when the layout's TTS item sets a nonzero speakerSetting;
		// otherwise null is passed.
		if (audioBook != null && bookData.layout != null && bookData.layout.ttsParamTable != null && bookData.layout.ttsParamTable.item != null && bookData.layout.ttsParamTable.item.speakerSetting != 0) {
			speakers = audioBook.getSpeakers();
		}
				
		ConfigView configView2 = new ConfigView(dialogContext, mappedView.getViewerInfo(), sheetView.getSheetTapArea(), speakers, viewerOptions.spreadWithSmartphone);
		this.configView = configView2;
		configView2.setOnConfigViewEventListener(configCallback);
		configView2.setValueControllers(sheetModeConfig, sheetOptionConfig, sheetOption2Config, sheetOption3Config, sheetColorConfig, sheetTintConfig, sheetSizeConfig, sheetSpacingConfig, sheetDirectionSetting, pageLayoutSetting, pageNumberSetting, fontSizeSetting, scrollOffsetSetting, extraValueController);
		configView2.init();
		FontManager fontManager = fontDownloadHelper;
		if (fontManager != null) {
			FontManager.FontEntry[] fontInfos = fontManager.fonts;
			configView2.setDownloadFontInfo(fontInfos);
			configView2.setOnDownloadFontListener(configListener);
		}
		
		Dialog configDialog2 = new Dialog(dialogContext);
		this.configDialog = configDialog2;
		// 1 is FEATURE_NO_TITLE. It must be requested before content is added.
		configDialog2.requestWindowFeature(1);
		// The size is wrap content wide and match parent tall.
		configDialog2.addContentView(configView2, new ViewGroup.LayoutParams(-2, -1));
		configDialog2.setOnKeyListener(configView2);
		configDialog2.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				if (sheetView != null) {
					sheetView.setProgressViewGravity(Gravity.LEFT|Gravity.TOP);
				}
				
				// The hide timer stays paused while the dialog is open. Dismissal restarts it with
				// no delay.
				hideTimer.pause();
			}
			
		});
		configDialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// While the error dialog is showing, the guide, the progress gravity and the
				// system UI are left as they are.
				if (dialogError == null || !dialogError.isShowing()) {
					GestureHandler guide = gestureGuideCallback;
					if (guide != null) {
						guide.setHighlighted(sheetView, false);
					}
	
					if (sheetView != null) {
						sheetView.setProgressViewGravity(Gravity.CENTER);
					}
	
					hideTimer.applyDelayed(0L);
				}
			}

		});
		configDialog2.setCancelable(true);
		configDialog2.setCanceledOnTouchOutside(true);
		// Flag 2 is FLAG_DIM_BEHIND, so the sheet is not dimmed behind the dialog.
		configDialog2.getWindow().clearFlags(2);
		
		WindowManager.LayoutParams params = configDialog.getWindow().getAttributes();
		params.width = getResources().getDimensionPixelSize(R.dimen.mor_config_width);
		params.height = -2;
		configDialog.getWindow().setAttributes(params);
	}
	
	/**
	 * The step runs before pendingStep is reset to -1, so a step stored during that call is lost.
	 * With no step pending, the viewer starts.
	 */
	static void runPendingStep(MainActivity activity) {
		int step = activity.pendingStep;
		if (step > 0) {
			activity.runStep(step);
			activity.pendingStep = -1;
			return;
		}
		activity.startViewer();
	}
	
	/**
	 * Moves the sheet to the earliest stored bookmark for this content and user. It does nothing
	 * without a sheet view or a bookmark.
	 */
	private void releaseResources() {
		if (sheetView != null) {
			Bookmark topBookmark = BookmarkStore.findEarliest(this, contentId, userId);
			if (topBookmark != null) {
				sheetView.jumpToTextPosition(topBookmark.position, true);
			}
		}
	}
	
	/**
	 * The key is read from a raw resource and decoded. A missing resource, an empty key, or an
	 * IllegalArgumentException while building the verifier all show code 5. Any other Throwable is
	 * passed on through sneakyThrow.
	 */
	static void checkLicense(MainActivity activity) {
		try {
			Long tag = System.currentTimeMillis();
			String androidId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
			InputStream input = null;
			ByteArrayOutputStream output = null;
			String publicKey;
			try {
				input = activity.getResources().openRawResource(R.raw.mor_key);
				output = new ByteArrayOutputStream();
				MeCL.decodeMcryptStreamToStream(input, output);
				publicKey = output.toString();
			}
			catch (Resources.NotFoundException e) {
				e.printStackTrace();
				publicKey = null;
			}
			finally {
				if (input != null) {
					try {
						input.close();
					}
					catch (IOException e) {
					}
				}
				if (output != null) {
					try {
						output.close();
					}
					catch (IOException e) {
					}
				}
			}
			if (publicKey != null && publicKey.length() != 0) {
				// Salt for the license response obfuscator
				byte[] salt = new byte[20];
				// The listener and the verifier get the same time-based tag, so a callback matches
				// only this check.
				activity.pendingCallback = activity.new TaggedResultListener(tag);
				activity.loader = null;
				try {
					LicenseObfuscator obfuscator = new LicenseObfuscator(salt, activity.getPackageName(), androidId);
					LicensePolicy policy = new LicensePolicy(activity, obfuscator);
					activity.loader = new LicenseVerifier(activity, policy, publicKey, tag);
					activity.loader.verify(activity.pendingCallback);
					return;
				}
				catch (IllegalArgumentException e) {
					activity.navigateTo(5);
					return;
				}
			}
			activity.navigateTo(5);
		}
		catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}
	
	private void loadBookmarks() {
		this.bookmarks = BookUtils.loadLinks(this, contentId, userId);
	}
	
	/**
	 * Step 5 runs through runTask only after the content is registered.
	 */
	static void registerContent(final MainActivity activity) {
		ContentRegistry.register(activity, activity.contentId);
		activity.runTask(true, new Runnable() {
			@Override
			public void run() {
				activity.runStep(5);
			}
		});
	}
	
	/**
	 * Must run after bookPosition is set, because whether it is set is read here and passed to
	 * each upgrade.
	 */
	private void loadHighlights() {
		this.highlights = BookUtils.loadMarkers(this, contentId, userId);
		boolean hasReference = (bookPosition != null);
		int markerCount = highlights.size();
		for (int i = 0; i < markerCount; ++i) {
			Highlight highlight = highlights.get(i);
			highlight.upgradeVersion(hasReference);
		}
	}
	
	/**
	 * Opens the document at the screen's pixel size and density. A nonzero open error or a failed
	 * validation (error 103, unless skipCheck is set) stops before step 6.
	 */
	static void openDocument(final MainActivity activity) {
		System.currentTimeMillis();
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		MeclDocumentManager document = new MeclDocumentManager();
		int error = document.open(activity.bookPath, activity.assetManager, displayMetrics.widthPixels, displayMetrics.heightPixels,
				BookUtils.getDisplayDensity(activity), activity.viewerOptions.shopId);
		if (error != 0) {
			activity.showError(toErrorCode(error));
			return;
		}
		// The file manager is set before validate so that the engine can read content files
		// through bookController.
		ContentFileManager fileManager = new ContentFileManager() {
			@Override
			public InputStream openFile(String path) {
				return activity.bookController.openFile(path);
			}
		};
		synchronized (document) {
			document.engine.setContentFileManager(fileManager);
		}
		if (!activity.bookController.skipCheck && document.validate() < 0) {
			activity.showError(103);
			return;
		}
		// Each engine call is guarded by isEngineReady and made while holding the document's lock.
		if (document.isEngineReady()) {
			synchronized (document) {
				document.engine.setViewerType(0);
			}
		}
		if (document.isEngineReady()) {
			synchronized (document) {
				document.engine.enableCJK();
			}
		}
		SheetDrawUtils.setFitPageSpreadCenterImageToScreen(activity.viewerOptions.fitPageSpreadCenterImageToScreen);
		activity.fontDownloadHelper = new FontManager(activity, document);
		activity.fontDownloadHelper.listener = activity.fontDownloadListener;
		// The document is published to SessionState and bookData.mapper before step 6 runs.
		// showConfigDialog does nothing until mapper is set.
		SessionState.getInstance().document = document;
		activity.bookData.mapper = document;
		BookUtils.storeContentInfo(activity, document.getViewerInfo(), activity.contentId, activity.viewerOptions.contentVersion);
		activity.runStep(6);
	}
	
	/**
	 * Must run after bookPosition is set, because whether it is set is read here and passed to
	 * each upgrade.
	 */
	private void loadNotes() {
		this.memos = BookUtils.loadNotes(this, contentId, userId);
		boolean hasReference = (bookPosition != null);
		int noteCount = memos.size();
		for (int i = 0; i < noteCount; ++i) {
			Note note = memos.get(i);
			note.upgradeVersion(hasReference);
		}
	}
}
