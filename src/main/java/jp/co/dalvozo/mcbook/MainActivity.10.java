package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.dalvozo.mcbook.config.ConfigValue;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.ContentSources;
import jp.co.dalvozo.mcbook.content.OrientationHelper;
import jp.co.dalvozo.mcbook.content.SystemUiHelper;
import jp.co.dalvozo.mcbook.data.NoteTable;
import jp.co.dalvozo.mcbook.data.TextRangeTable;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.CommonSettings;
import jp.co.dalvozo.mcbook.preferences.Note;
import jp.co.dalvozo.mcbook.readaloud.ReadAloudControl;
import jp.co.dalvozo.mcbook.interfaces.MediaController2;
import jp.co.dalvozo.mcbook.interfaces.PageSurface;
import jp.co.dalvozo.mcbook.interfaces.SelectionController;
import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mcbook.widget.AudioBookMenuView;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.IndexListView;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.PopupMarkerMenuView;
import jp.co.dalvozo.mcbook.widget.PopupSelectionMenuView;
import jp.co.dalvozo.mecl.MeCL;

public class MainActivity extends Activity implements SheetView.PageUpdatedListener, SheetView.PreDrawListener,
        MenuView.SliderEventListener {
    private AlertDialog alertDialog;

    long startTimeMillis;
    long elapsedMillis;

    /** Result of the activity */
    int resultCode = 0;

    /** Splash display task */
    private SplashTask loadTask = null;

    /** Book directory */
    String bookPath = null;

    /** Content ID */
    String contentId = null;
    /** The document in this application */
    BookSession bookData = null;
    /** Book content source */
    ContentSource bookController = null;

    AssetManager assetManager = null;
    
    /** Content index */
    int contentIndex = -1;

    private String userId = null;

    /** Content URI */
    Uri contentUri = null;

    /** Option information passed by intent */
    MCBookViewerOptions viewerOptions = new MCBookViewerOptions();
    
    /** Whether the light theme is in use */
    private boolean isFirstLaunch = true;

    private ContextThemeWrapper darkTheme = null;
    private ContextThemeWrapper audioThemeContext = null; 
    private ContextThemeWrapper darkDialogTheme = null; 
    private ContextThemeWrapper lightDialogTheme = null; 
    ContextThemeWrapper themeContext = null; 
    ContextThemeWrapper contextDialog = null; 
    ContextThemeWrapper dialogContext = null; 

    /** Custom screen view */
    SheetView sheetView = null;

    /** Menu screen */
    MenuView menuView = null;
    /** Audio menu screen */
    AudioBookMenuView audioBookMenuView = null;

    /** Setting item view */
    private ConfigView configView = null;
    /** Text range selection menu view (popup) */
    private PopupSelectionMenuView selectionMenuView = null;
    /** Marker selection menu view (popup) */
    PopupMarkerMenuView markerMenuView = null;
    private NoteTable mediaLinks = null;
    private TextRangeTable layoutInfo = null;
    MediaController2 annotationStore = null;

    /** Audio book */
    ReadAloudControl audioBook = null;
    /** Bookmark file */
    ArrayList<Bookmark> bookmarks = null;
    /** Memo data */
    ArrayList<Note> memos = null;

    /** Memo dialog */
    private Dialog dialogSearch = null;
    /** Memo edit dialog */
    private Dialog dialogConfig = null;
    /** Setting dialog */
    private Dialog configDialog = null;

    /** Whether the first page has been displayed */
    private boolean isFinishingFlag = false;

    boolean isSearching = false;

    /** Whether the content list window is open */
    private boolean contentListOpened = false;
    
    private final SystemUiHelper hideTimer = new SystemUiHelper();
    
    /** Provides the document manager of the book data */
    final ContentSource.SourceOwner bookProvider = new ContentSource.SourceOwner() {
    	
		@Override
		public final MeclDocumentManager getSheetViewFromHost() {
			return bookData.mapper;
		}
	};

    private ConnectivityReceiver closeReceiver = null;

    /** Index list selection */
	final IndexListView.IndexSelectionListener indexListener = new IndexListView.IndexSelectionListener() {

		@Override
		public final void onPageSelected(int page) {
			gotoPage(page, -1, true);
			indexDialog.dismiss();
		}

		@Override
		public final void onItemSelected(int idx) {
			openIndexPage(idx);
		}
	};

    private ImageView coverView = null;
    
    /** Dispatches request results that belong to the given session */
	final class ResultListener implements RequestResultListener {
		
		/** Identity */
		private final Object sessionId;
		
		public ResultListener(Object sessionId) {
			this.sessionId = sessionId;
		}

		@Override
		public final void onIndexReady(int contentIndex, Object sessionId) {
			if (isFinishing()) {
				return;
			}
			
			// Only results tagged with this listener's session are handled. A result from any
			// other session navigates with -1 instead. Nothing is done once the activity is
			// finishing.
			if (sessionId.equals(this.sessionId)) {
				finishOnIndexReady(contentIndex);
			}
			else {
				navigateTo(-1);
			}
		}

		@Override
		public final void onDismiss2(Object sessionId) {
			if (isFinishing()) {
				return;
			}
			
			if (sessionId.equals(this.sessionId)) {
				finishOnDismiss2();
			}
			else {
				navigateTo(-1);
			}
		}
		
		@Override
		public final void onCodeResult(int code, Object sessionId) {
			if (isFinishing()) {
				return;
			}
			
			if (sessionId.equals(this.sessionId)) {
				navigateTo(code);
			}
			else {
				navigateTo(-1);
			}
		}
    }
    
	public final void showMemoEditDialog(final int listIndex, final String text, final int position, final int endPosition, final String comment, final String memo) {
		// Only one memo edit dialog can be open at a time. A second request while it is showing is
		// ignored.
		if (dialogConfig != null && dialogConfig.isShowing()) {
			return;
		}

		final View view = View.inflate(dialogContext, R.layout.mor_memo_edit_dialog, null);

		// The memo label is limited to 20 characters and the memo body to 140.
		InputFilter[] filters1 = {new InputFilter.LengthFilter(20)};
		InputFilter[] filters2 = {new InputFilter.LengthFilter(140)};

		((EditText)view.findViewById(R.id.mor_memo_dialog_label)).setFilters(filters1);
		((EditText)view.findViewById(R.id.mor_memo_dialog_comment)).setFilters(filters2);

		// Progress rate
		String str = getPositionText(position);
		((TextView)view.findViewById(R.id.mor_memo_dialog_percentage)).setText(str);

		// Chapter name
		str = getAnchorName(position);
		((TextView)view.findViewById(R.id.mor_memo_dialog_text)).setText(str);

		((EditText)view.findViewById(R.id.mor_memo_dialog_label)).setText(comment);
		((EditText)view.findViewById(R.id.mor_memo_dialog_comment)).setText(memo);

		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		// A non-negative listIndex edits the existing memo at that index, and a negative one
		// registers a new memo.
		builder.setTitle(listIndex>=0?R.string.mor_memo_edit_title:R.string.mor_memo_regist_title);
		builder.setView(view);

		builder.setPositiveButton(R.string.mor_button_save, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String comment = ((EditText)view.findViewById(R.id.mor_memo_dialog_label)).getText().toString();
				String memo = ((EditText)view.findViewById(R.id.mor_memo_dialog_comment)).getText().toString();

				// Both label and body are required. Pressing the button has already dismissed the
				// edit dialog, so the OK handler shows it again with the typed text still in it.
				// The return prevents a save.
				if(TextUtils.isEmpty(comment)||TextUtils.isEmpty(memo)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
					builder.setMessage(TextUtils.isEmpty(comment)?R.string.mor_title_is_empty:R.string.mor_memo_contents_is_empty);
					builder.setPositiveButton(R.string.mor_button_ok, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(dialogConfig!=null) dialogConfig.show();
						}
					});
					AlertDialog alert = builder.show();		
					alert.setCanceledOnTouchOutside(false);
					return;

				}

				if(listIndex>=0) {
					userdataListener.updateMemo(listIndex, comment, memo);
				}
				else {
					userdataListener.addMemo(position, endPosition, text, comment, memo);
				}
			}
		});

		if(listIndex>=0) {
            builder.setNeutralButton(R.string.mor_button_delete, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                    builder.setMessage(R.string.mor_alert_confirm_remove_memo);

                    builder.setPositiveButton(R.string.mor_button_yes, new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming deletes the memo through selectItem on the same index.
                            // Answering no reopens the edit dialog.
                            userdataListener.selectItem(listIndex);
                        }
                    });

                    builder.setNegativeButton(R.string.mor_button_no, new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(dialogConfig!=null) dialogConfig.show();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
		}

		builder.setNegativeButton(R.string.mor_button_cancel, null);

		dialogConfig = builder.show();
		dialogConfig.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialogConfig.setCanceledOnTouchOutside(false);
	}
	
	public final void showSelectionPopup(PageSurface surface, SelectionController selection) {
		if(surface != null && selection != null && selection.hasSelection()) {
			final View content = surface.getView();
			// Selection positions are relative to the surface, so the surface's text offset turns
			// them into book positions.
			final int start = selection.getSelectedStartPosition() + surface.getTextPositionOffset();
			final int end = selection.getSelectedEndPosition() + surface.getTextPositionOffset();
			final Rect rect = selection.getSelectionBaseRect();
        	Rect bounds = new Rect();
			// The base rect is moved into screen coordinates by the content view's visible origin.
			// If the view is not visible at all, the rect is left as it was.
			if(content.getGlobalVisibleRect(bounds)) { 
				rect.offset(bounds.left, bounds.top);
			}
			boolean removeReadAloud = false;

			// ReadAloud
			if(!surface.isLandscape() && !selection.isSelecting() && audioBook != null && !audioBook.isPlaying() && !audioBook.isPaused() && audioBook.isInRange(start, end)) {
				removeReadAloud = true;
			}
			
			// Both popup views are created lazily on first use, once, and start invisible. The
			// marker menu is only ever created together with the selection menu.
			if(selectionMenuView == null) {
				selectionMenuView = new PopupSelectionMenuView(contextDialog);
				selectionMenuView.setVisibility(View.INVISIBLE);
				RelativeLayout layout = (RelativeLayout)findViewById(R.id.mor_popup_layout);
				layout.addView(selectionMenuView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				selectionMenuView.setPopupSelectionMenuEventListener(selectionMenuCallback);
				selectionMenuView.setCommonSetting(bookData.commonSettings);

				if(markerMenuView == null) {
					markerMenuView = new PopupMarkerMenuView(contextDialog);
					markerMenuView.setVisibility(View.INVISIBLE);
					layout.addView(markerMenuView);
					markerMenuView.setPopupMarkerMenuEventListener(markerMenuCallback);
				}
				selectionMenuView.setPopupMarkerMenuView(markerMenuView);
			}
			selectionMenuView.setSelectionInfo(start, end);
			selectionMenuView.layoutMenuItems(selection.isSelecting(), audioBook != null, removeReadAloud, viewerOptions.shareEnabled);
			selectionMenuView.clearAnimation();
			// A popup position setting of 1 is passed through as 1, and any other value becomes 0.
			selectionMenuView.showAt(rect, (popupPositionSetting.get().intValue() == 1 ? 1 : 0));
		}
	}
    
    public final void closeFloatingMenus() {
    	if(selectionMenuView != null) selectionMenuView.hide();
    }

    public final void dismissPopups() {
    	if(markerMenuView != null) markerMenuView.hide();
    }
    
    /** Shows the memo at the given index */
	public final void openIndexPage(final int index) {
		// A second memo dialog is not opened while one is showing. An index outside memos throws.
		if(dialogSearch != null && dialogSearch.isShowing()) return;

		closeFloatingMenus();
		dismissPopups();

		final Note item = memos.get(index);
		final int position = item.startPosition;
		final String percentage = getPositionText(position);
		final String text = getAnchorName(position);

		View view = View.inflate(dialogContext, R.layout.mor_memo_dialog, null);

		((TextView)view.findViewById(R.id.mor_memo_dialog_label)).setText(item.label);
		((TextView)view.findViewById(R.id.mor_memo_dialog_percentage)).setText(percentage);
		((TextView)view.findViewById(R.id.mor_memo_dialog_text)).setText(text);
		((TextView)view.findViewById(R.id.mor_memo_dialog_comment)).setText(item.comment);

		View titleView = View.inflate(dialogContext, R.layout.mor_memo_dialog_title, null);

		titleView.findViewById(R.id.mor_memo_dialog_title_edit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeFloatingMenus();
				dismissPopups();

				// The memo is read again when clicked rather than captured, so the edit dialog
				// shows the list's current entry at that index.
				final Note item = memos.get(index);

				showMemoEditDialog(index, item.text, item.startPosition, item.endPosition, item.label, item.comment);
				if(dialogSearch != null) {
					dialogSearch.dismiss();
				}
			}
		});

		titleView.findViewById(R.id.mor_memo_dialog_title_delete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
				builder.setTitle("");
				builder.setMessage(R.string.mor_alert_confirm_remove_memo);

				builder.setPositiveButton(R.string.mor_button_yes, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(dialogSearch != null) {
							dialogSearch.dismiss();
						}

						userdataListener.selectItem(index);
					}
				});

				builder.setNegativeButton(R.string.mor_button_no, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setCustomTitle(titleView);
		builder.setView(view);

		dialogSearch = builder.show();
		dialogSearch.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialogSearch.setCanceledOnTouchOutside(true);
	}
	
    /** Callback after screen sizing (PreDrawListener) */
    @Override
    public final boolean onPreDraw() {
    	// Order matters: old resources are released before bookmarks, highlights and notes are
    	// reloaded. The sheet is then refreshed before jumping to an explicit opening position. A
    	// null opening position keeps the current page.
    	releaseResources();

    	loadBookmarks();
        loadHighlights();
        loadNotes();
        updateSheetDisplay();

        if (viewerOptions.openingPosition != null && sheetView != null) {
            gotoPage(viewerOptions.openingPosition.intValue(), -1, false);
        }
        clearPendingState();
        closeAudioMenu();
        return false;
    }

    /** Page system (PageUpdatedListener) */
    @Override
    public final void onPageUpdated(SheetView view, int first, int second, int third) {
    	if(sheetView == null) return;

    	// First display
        if (!isFinishingFlag) {
            sheetView.setVisibility(View.VISIBLE);

            if(loadTask != null) {
            	loadTask.removeSplash();
                loadTask = null;
            }

            if(audioBookMenuView != null) {
                // Any pending hide is removed first so that an older hide cannot close the freshly
                // shown menu early. The menu then hides itself after 5000 ms.
                audioBookMenuView.removeCallbacks(audioBookMenuView.hideRunnable);
                audioBookMenuView.showMenu();
                audioBookMenuView.postDelayed(audioBookMenuView.hideRunnable, 5000L);
            }
            hideTimer.applyDelayed(0L);
        }

        // Display completed
        isSearching = false;
        isFinishingFlag = true;

    	if(coverView != null && coverView.getVisibility() == View.VISIBLE) { 
    		coverView.setVisibility(View.INVISIBLE);
    		
    		// A local reference is kept because coverView is cleared right after the animation
    		// starts. The view detaches itself from its parent when the fade-out ends.
    		final ImageView cover = coverView;
    		Animation anim = AnimationUtils.loadAnimation(this, R.anim.mor_fade_out);
    		anim.setAnimationListener(new Animation.AnimationListener() {
				
    			@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					((ViewGroup)cover.getParent()).removeView(cover);
				}
			});

            coverView.startAnimation(anim);
    		coverView = null;
    	}
		hideProgress();
        if (menuView != null) menuView.syncPosition();
        closeFloatingMenus();
        dismissPopups();
        
        boolean isDark = sheetView.getParams().darkMode;
        // isFirstLaunch holds "light theme in use", so it is the inverse of darkMode. The theme
        // contexts are swapped only when that value actually changes. Popups get the opposite
        // theme to the page, and dialogs get the matching dialog theme.
        if (isFirstLaunch != !isDark) {
            isFirstLaunch = !isDark;
            themeContext = (isFirstLaunch ? audioThemeContext : darkTheme);
            contextDialog = (isFirstLaunch ? darkTheme : audioThemeContext);
            dialogContext = (isFirstLaunch ? lightDialogTheme : darkDialogTheme);
            boolean light = isFirstLaunch;
            // A light status bar is only used from Android M upward. Older versions always get the
            // dark status bar color.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            	light = isFirstLaunch;
            }
			else {
				light = false;
			}
            CompatUtils.setStatusBarColorCompat(getWindow(), CompatUtils.getColorCompat(getResources(), light ? R.color.mor_status_bar_light : R.color.mor_status_bar, getTheme()));
            hideTimer.setLightStatusBar(light);
            clearPendingState();
            closeAudioMenu();
    	}
    }
	
    /** Opens the setting dialog */
    public final void showConfigDialog(boolean scrool2top) {
    	// The dialog and its view are built on first use by the no-argument overload.
    	if (configDialog == null || configView == null) {
    		showConfigDialog();
    	}
    	
    	configView.showMainList();
    	
		if (scrool2top) {
			configView.setRootViewScrollY(0);
		}

		configView.updateFontSummary();
		configDialog.show();
	}

	@Override
    public final boolean onPositionSelected(int position) {
   		gotoPage(position, -1, true);
        return true;
    }

    @Override
    public final String getPreviewText(int position) {
		// Preview text for the slider is capped at 80 characters.
		return ViewerStrings.getPageText(bookData.mapper, layoutInfo, mediaLinks, position, -1, 80);
    }

    /** Applies the orientation lock setting and stores the current orientation */
    public final void applyOrientationSetting() {
        CommonSettings settings = bookData.commonSettings;
        if (settings.orientationLocked) {
            OrientationHelper.lockOrientation(this);
        } else {
            OrientationHelper.unlockOrientation(this);
        }
        // The current orientation is stored after locking or unlocking, so the setting reflects
        // what is actually applied.
        settings.orientation = getResources().getConfiguration().orientation;
    }

	final String formatBookmarkDate() {
        Date date = new Date();
    	String format = getString(R.string.mor_bookmark_date_format);
    	// The locale comes from AppConstants, not the device default, so the date text is the same
    	// on every device.
    	return new SimpleDateFormat(format, AppConstants.locale).format(date);
	}

    // ********************************************************************
    //     Activity event handler
    // ********************************************************************

    @Override
    public void onActivityResult(int requestCode, int activityResult, Intent data) {

        switch (requestCode) {
            // Request 1 returns the chosen content index in the "content" extra, defaulting to 0.
            // OK reports 8 and anything else reports 254. In both cases the content list counts as
            // closed.
            case 1:
                if (activityResult == Activity.RESULT_OK) {
                	if(sheetView != null) {
                    	sheetView.setVisibility(View.INVISIBLE);
                    }

                	contentIndex = data.getIntExtra("content", 0);
                	userId = errorMessage(contentIndex);
                	reportResult(8);

                	contentListOpened = false;
                }
                else {
                	reportResult(254);

                	contentListOpened = false;
                }
                break;
        }
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The Resources configuration still holds the old values until updateFrom below, which is
        // what makes this orientation comparison work. Moving the update above it would hide the
        // change.
        final Configuration oldConfig = getResources().getConfiguration();
        if (newConfig.orientation != oldConfig.orientation) {
            if (gestureGuideCallback != null) {
                gestureGuideCallback.onConfigurationChanged();
            }
        }

        getResources().getConfiguration().updateFrom(newConfig);
        // The sheet is redrawn only when an alert was showing and has been dismissed.
        if (alertDialog != null && alertDialog.isShowing()) {
        	if (alertDialog != null && alertDialog.isShowing()) {
        		alertDialog.dismiss();
        	}
        	updateSheetDisplay();
        }
    }

    /**
     * Callback when activity is created.
     * 
     * @param savedInstanceState If the activity is re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        startTimeMillis = System.currentTimeMillis();
        
        darkTheme = new ContextThemeWrapper(this, R.style.Dalvozo_Theme);
        audioThemeContext = new ContextThemeWrapper(this, R.style.Dalvozo_Theme_Light); 
        darkDialogTheme = new ContextThemeWrapper(this, R.style.Dalvozo_Theme_Dialog); 
        lightDialogTheme = new ContextThemeWrapper(this, R.style.Dalvozo_Theme_Light_Dialog);
        themeContext = (isFirstLaunch ? audioThemeContext : darkTheme); 
        contextDialog = (isFirstLaunch ? darkTheme : audioThemeContext);
        dialogContext = (isFirstLaunch ? lightDialogTheme : darkDialogTheme);
        boolean light = isFirstLaunch;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        	light = isFirstLaunch;
        }
		else {
			light = false;
		}
        CompatUtils.setStatusBarColorCompat(getWindow(), CompatUtils.getColorCompat(getResources(), light ? R.color.mor_status_bar_light : R.color.mor_status_bar, getTheme()));
        hideTimer.setLightStatusBar(light);

        // Native libraries are loaded before MeCL is first used.
        BookUtils.loadNativeLibraries(this, true);

        // Pass reference to app's Resources to MeCL
        MeCL.setResources(getResources());

        // Extract the information required for book generation from the passed intent.
        Intent intent = getIntent();
        
        // Content URI
        contentUri = intent.getData();

        MCBookViewerOptions options = viewerOptions;
        options.contentId = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID");
        options.contentVersion = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_VERSION");
        options.shopId = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.SHOP_ID");

        // Options specified at the time of start
        options.clearCacheFlg = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.CLEAR_CACHE", false);
        options.clearPreferenceFlg = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.CLEAR_USER_DATA", false);
        options.continueFlg = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.READ_FROM_TOP", true);
        // The opening position may be absent (null), which means no forced position. A non-Integer
        // extra would fail this cast.
        options.openingPosition = (Integer)intent.getSerializableExtra("jp.co.dalvozo.mcbook.intent.extra.READ_OPENING_POSITION");
        options.compatibilityMode = intent.getIntExtra("jp.co.dalvozo.mcbook.intent.extra.COMPATIBILITY_MODE", 0);
        options.spreadWithSmartphone = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.SPREAD_WITH_SMARTPHONE", false);
        options.shareEnabled = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.SHARE_ENABLED", true);
        options.useLeftCenterRightTapArea = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.USE_LEFT_CENTER_RIGHT_TAP_AREA", false);
        options.autoRepQuote = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.EXTRA_AUTO_REP_QUOTE", true);	// Default is true
        options.useEpubEmbeddedFont = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.USE_EPUB_EMBEDDED_FONT", false);
        options.fitPageSpreadCenterImageToScreen = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.EXTRA_FIT_PAGE_SPREAD_CENTER_IMAGE_TO_SCREEN", false);
        options.updateDRM = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.EXTRA_UPDATE_DRM", false);

        // MCBookViewer setting
        options.mcbookViewerSetting = (MCBookViewerSetting) intent.getSerializableExtra("jp.co.dalvozo.mcbook.intent.extra.MCBOOK_VIEWER_SETTING");
        
		// Make a book
		bookController = ContentSources.createSource(this, (contentUri != null ? contentUri.toString() : null), bookProvider);
		// The asset manager is only kept for seekable sources.
		if(bookController.isSeekable()) assetManager = getAssets(); 
		
		bookData = new BookSession(this);
        // Unless fonts are configured locally, a launch needs a content URI, content id and
        // content version. Failing here ends onCreate before any view, splash or receiver is set
        // up.
        if(!hasFontSettings() && (contentUri == null || viewerOptions.contentId == null || viewerOptions.contentVersion == null)) {
        	onLoadFailed(101);
        	return;
        }
        // The content id later becomes a directory name under the cache root (see the else branch
        // near the end), so it has to resolve inside that root.
        if(!hasFontSettings() && !isWithinCacheRoot(viewerOptions.contentId)) {
        	onLoadFailed(101);
        	return;
        }
        
        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = window.getAttributes();
			
			try {
				// The field is found by name at runtime, so any lookup or set failure is
				// swallowed. The window attributes are still written back below.
				Field f = WindowManager.LayoutParams.class.getField("layoutInDisplayCutoutMode");
				f.setInt(lp, 2);	// 2 == LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
			}
			catch(Exception e) {}
			
			window.setAttributes(lp);
		}

        // Set screen layout and confirm book information.
        setContentView(R.layout.mor_main);

        FrameLayout rootLayout = (FrameLayout)findViewById(R.id.mor_root_layout);
        View menuLayout = findViewById(R.id.mor_menu_layout);
		hideTimer.contentView = menuLayout;
		hideTimer.updateContentPadding();
		applyStatusBarMargin();

		AppInfo config = bookData.config;
		ArrayList<SplashFrame> splashFrames = new ArrayList<SplashFrame>();

		// Without the first splash, views are prepared right away. With it, they are prepared from
		// the splash task's callback, and only if the cover view is still present.
		if (config.mcBookSplashEnabled) {
			int color = config.mcBookSplashBackgroundColor;
			splashFrames.add(new SplashFrame(R.drawable.mor_splash_m, color, R.anim.mor_show_splash_m));
		}
		else {
			prepareViews();
		}

		if (config.publisherSplashEnabled) {
			int color = config.publisherSplashBackgroundColor;
			splashFrames.add(new SplashFrame(R.drawable.mor_splash_p, color, R.anim.mor_show_splash_p));
		}

		if (splashFrames.size() > 0) {
			loadTask = new SplashTask(this, rootLayout);
			loadTask.callback = new Runnable() {

				@Override
				public void run() {
					if (coverView != null) {
						prepareViews();
					}
				}
			};

			loadTask.execute(splashFrames.toArray(new SplashFrame[splashFrames.size()]));
		}

		String path;

		// With local font settings, the book is read from assets under the package name. Otherwise
		// it is read from the cache directory named by the content id, which was checked above.
		if (hasFontSettings()) {
			contentId = this.getPackageName();
			path = "assets";
		}
		else {
			contentId = viewerOptions.contentId;
			path = new File(CacheFiles.getCacheRoot(this), contentId).getAbsolutePath();
		}

		bookPath = path;
		
        // The receiver is registered at most once, and only for launches that carry a content URI.
        if(contentUri != null && closeReceiver == null) {
            closeReceiver = new ConnectivityReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("jp.co.dalvozo.mcbook.intent.action.CLOSE_VIEWER");
            filter.addAction("jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_TO_VIEWER");
            registerReceiver(closeReceiver, filter);
        }
        
        reportResult(1);
    }

    /**
     * Checks that the cache directory for this id stays inside the cache root once both paths are
     * canonicalized, so an id such as "../x" or one that reaches out through a symlink is
     * rejected. If canonicalization fails, the answer is false.
     */
    private boolean isWithinCacheRoot(String name) {
        try {
            String root = new File(CacheFiles.getCacheRoot(this), ".").getCanonicalPath();
            String dir = new File(CacheFiles.getCacheRoot(this), name).getCanonicalPath();
            // A separator is appended to the root before the prefix test so that a sibling such as
            // "cache2" does not pass for "cache". The root itself fails, because its canonical
            // form has no trailing separator. A root that already ends in a separator (the
            // filesystem root) is used as is.
            return dir.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }
}
