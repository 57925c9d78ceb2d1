package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.ContentSources;
import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mcbook.content.SystemUiHelper;
import jp.co.dalvozo.mcbook.content.ViewerUtils;
import jp.co.dalvozo.mcbook.interfaces.MediaController2;
import jp.co.dalvozo.mcbook.interfaces.SheetController;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.Highlight;
import jp.co.dalvozo.mcbook.provider.BookPreferencesProvider;
import jp.co.dalvozo.mcbook.provider.BookmarkStore;
import jp.co.dalvozo.mcbook.provider.GlobalPreferencesProvider;
import jp.co.dalvozo.mcbook.readaloud.ReadAloudControl;
import jp.co.dalvozo.mcbook.sheet.SeparationImageView;
import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mcbook.sheet.SheetWebLayout;
import jp.co.dalvozo.mcbook.widget.AudioBookMenuView;
import jp.co.dalvozo.mcbook.widget.FloatWindowView;
import jp.co.dalvozo.mcbook.widget.IndexListView;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.SearchView;
import jp.co.dalvozo.mecl.MeCL;

public class MainActivity extends Activity implements SheetView.PageUpdatedListener, SheetView.PreDrawListener, MenuView.SliderEventListener {
	private static final int CHECK_PERMISSIONS_WRITE = 1;

	private AsyncTask<String, String, Integer> currentTask;

	long startTime;
	long endTime;

	/** サスペンドフラグ。 */
	boolean isPaused = false;

	int resultCode = 0;

	String contentId = null;

	BookSession bookData = null;
	MeclDocumentManager loader2 = null;

	ContentSource bookController = null;
	private String userId = null;

	Uri contentUri = null;

	MCBookViewerOptions viewerOptions = new MCBookViewerOptions();

	ContextThemeWrapper dialogContext = null;

	SheetView sheetView = null;

	private SheetController searchController = null;

	MenuView menuView = null;
	AudioBookMenuView audioBookMenuView = null;
	private SearchView searchView = null;
	private SeparationImageView separationImageView = null;

	MediaController2 audioMedia = null;

	MediaController2 annotationStore = null;
	ReadAloudControl audioBook = null;
	
	private FontManager fontDownloadHelper = null;

	ArrayList<Highlight> memos = null;
	private Dialog dialogExtra = null;
	private boolean isFinishingFlag = false;

	boolean isSearching = false;
	private final SystemUiHelper hideTimer = new SystemUiHelper();
	private boolean finishRequested = false;

	final ContentSource.SourceOwner bookProvider = new ContentSource.SourceOwner() {
		@Override
		public final MeclDocumentManager getSheetViewFromHost() {
			// Dereferences bookData, so this must only be called after bookData has been set.
			return bookData.document;
		}
	};

	private ConnectivityReceiver closeReceiver = null;

	final IndexListView.IndexSelectionListener indexListener = new IndexListView.IndexSelectionListener() {
		@Override
		public final void onPageSelected(int pageIndex) {
			// Jumps to the page first, then closes the index dialog.
			gotoPage(pageIndex, -1, true);
			indexDialog.dismiss();
		}

		@Override
		public final void onItemSelected(int index) {
			openIndexPage(index);
		}
	};

	FloatWindowView floatWindow = null;

    @Override
    protected void onDestroy() {
		if (closeReceiver != null) {
			unregisterReceiver(closeReceiver);
			closeReceiver = null;
		}

		if (audioMedia != null) {
			audioMedia.reset();
			audioMedia = null;
		}

		if (annotationStore != null) {
			annotationStore.reset();
			annotationStore = null;
		}

		if (audioBook != null) {
			audioBook.resume();
			audioBook = null;
		}

	    if (bookData != null && bookData.document != null) {
		    bookData.document.release();
	    }
	    if (searchController != null) {
		    searchController.refresh();
	    }
        if (loader2 != null) {
            loader2.release();
        }
        // A missing native library shows up here as UnsatisfiedLinkError. It is swallowed so the
        // rest of the cleanup still runs.
        try {
			MeCL.finalizeClass();
        } catch (UnsatisfiedLinkError e) {}

	    // Only fonts marked isTemporary are removed from disk. Other downloaded fonts are kept.
	    if (fontDownloadHelper != null) {
		    if (fontDownloadHelper.entries != null) {
				for (int i = 0; i < fontDownloadHelper.entries.length; ++i) {
					final FontManager.FontEntry font = fontDownloadHelper.entries[i];
					if (font.isTemporary) {
						File folder = new File(fontDownloadHelper.getFilePath(font.id));
						if (folder.exists()) {
							FileUtils.deleteRecursively(folder);
						}
					}
				}
		    }
	    }

	    // Runs even when contentId is null, so it relies on CacheFiles.getTempDir handling that
	    // case.
	    FileUtils.deleteRecursively(CacheFiles.getTempDir(this, contentId));

	    if (bookController != null) {
            bookController.closeResource();
		}

        super.onDestroy();
        // Ends the whole process, so every cleanup step above must finish before this line.
        // Nothing placed after it runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Starting tracking on key down is what makes event.isTracking() true in onKeyUp. A
            // back key-up without a matching tracked key-down is ignored there.
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.isCanceled()) {
            return true;
        }

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (!event.isTracking()) {
            	return true;
            }

            // Back closes one layer at a time, in this order: zoomed image or menu, then
            // audiobook, audio, annotation playback, search, float window, and finally web
            // history. Only when nothing was open does it exit the viewer.
            boolean isHandled = false;
            if (separationImageView != null && separationImageView.isShown()) {
	    	    dismissZoomImage();
	    	    isHandled = true;
            } else if (menuView != null && menuView.isShown()) {
                closeMenu(true);
                isHandled = true;
            }
            // The search result list is toggled even if an earlier step already handled the key.
            if (searchView != null) {
	            if (searchView.toggleResultList()) {
		            isHandled = true;
	            }
            }
            if (!isHandled && audioBook != null) {
	            if (audioBook.isPlaying() || audioBook.isPaused()) {
	            	audioBook.stop();
		            showAlertWithId(getString(R.string.mor_toast_audiobook_stop), null);
		            isHandled = true;
	            }
            }
	        if (!isHandled && audioMedia != null) {
	        	if (audioMedia.isPaused()) {
			        audioMedia.release();
			        showAlertWithId(getString(R.string.mor_toast_audio_stop), null);
			        isHandled = true;
		        }
	        }
	        if (!isHandled && annotationStore != null) {
		        if (annotationStore.isPaused()) {
			        annotationStore.release();

			        View menu = findViewById(R.id.mor_audio_menu_layout);
			        if (menu != null) {
				        menu.setVisibility(View.VISIBLE);
			        }
			        isHandled = true;
		        }
	        }
            if (!isHandled && searchController != null) {
                if (searchController.isReady()) {
                	stopSearch();
                    isHandled = true;
                }
            }
            if (!isHandled) {
	            if ((floatWindow != null) ? floatWindow.isShown() : false) {
	            	hideFloatWindow();
	            	isHandled = true;
	            }
            }
            if (!isHandled && sheetView != null) {
            	// Web レイアウト表示中は、フォーカスのある WebView の履歴を戻る
            	if (sheetView.webLayout != null && sheetView.webLayout.getVisibility() == View.VISIBLE) {
            		SheetWebLayout webLayout = sheetView.webLayout;
            		if (webLayout.webViews != null) {
            			for (int i = 0; i < webLayout.webViews.length; ++i) {
            				if (webLayout.webViews[i] != null && webLayout.webViews[i].hasFocus()
            						&& webLayout.webViews[i].canGoBack()) {
            					webLayout.webViews[i].goBack();
            					isHandled = true;
            					break;
            				}
            			}
            		}
	            }
            }
            // While a search is running, Back never exits the viewer, even when nothing was
            // closed.
            if (isSearching) {
                isHandled = true;
            }
            // A handled key returns false. Only the exit path returns true.
            if (isHandled) {
                return false;
            }

            // 閉じるものが何も残っていなければビューアを終了
	        exitViewer();
            return true;

        case KeyEvent.KEYCODE_MENU:
            // The menu key reacts only while isFinishingFlag is set, and never while annotation
            // playback is playing.
            if (menuView != null && isFinishingFlag) {
				if (annotationStore == null || !annotationStore.isPlaying()) {
					if (menuView.isShown()) {
						closeMenu(true);
					} else {
						closeOverlays();
					}
				}
            }
            return true;

        case KeyEvent.KEYCODE_SEARCH:
        	if (searchView != null) {
		        if (searchView.isShown()) {
				    hideMenus();
		        } else {
		        	showMessageWithCode(null, -1);
		        }
	        }
            return true;

        default:
        	break;
        }

        return super.onKeyUp(keyCode, event);
    }

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		applyStatusBarMargin();

		super.onMultiWindowModeChanged(isInMultiWindowMode);
	}

	/*
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
		isPaused = true;
        if (annotationStore != null) {
	        annotationStore.release();
        }
	    if (isFinishing()) {
		    // cancel(false) lets a running task finish its current work without interruption. Only
		    // the pending result is dropped.
		    if (currentTask != null && !currentTask.isCancelled()) {
				currentTask.cancel(false);
		    }
	    }

		// Position and settings are saved only when resultCode is 0, a content id and document
		// exist, and isFinishingFlag is set.
		if (resultCode == 0 &&
				contentId != null &&
				bookData.document != null &&
				isFinishingFlag) {
			if (sheetView != null) {
				// 現在の表示位置を保存する
				int position = (sheetView.getTextPositionHead() + sheetView.getTextPositionTail()) / 2;
				if (position >= 0) {
					Bookmark bookmark = BookmarkStore.findEarliest(this, contentId, userId);
					// updateMode is 0 when a new bookmark is created and 2 when the earliest
					// existing one is overwritten.
					int updateMode = 0;
					if (bookmark == null) {
						bookmark = new Bookmark();
					} else {
						updateMode = 2;
					}

					bookmark.position = position;
					BookmarkStore.save(this, contentId, userId, bookmark);

					String appVer = ViewerStrings.getVersionName(this);
					String viewerVer = getString(R.string.mor_viewer_version);
					String mccVer = ViewerStrings.getMccVersion(bookData.document, bookController.mimetypeFound);
					MCBookUserdataContainer container = new MCBookUserdataContainer();
					container.currentPosition = new MCBookUserdata(1);
					bookmark.toUserdata(container.currentPosition);
					container.currentPosition.applicationVersion = appVer;
					container.currentPosition.viewerVersion = viewerVer;
					container.currentPosition.mccDataVersion = mccVer;

					applyUserdata(updateMode, container);
				}
			}

			// 設定を保存
			if (bookData.bookPreferences != null) {
				// Copies the live config into bookPreferences before saving, so the stored copy
				// matches what is on screen.
				SettingsUtils.update(bookData.config, bookData.bookPreferences);
				BookPreferencesProvider.getInstance().save(this, contentId, bookData.bookPreferences);
			}
			if (bookData.globalPreferences != null) {
				GlobalPreferencesProvider.getInstance().save(this, "", bookData.globalPreferences);
			}
		}

	    // Menus are closed only when the activity is merely pausing, not when it is finishing.
	    if (!isFinishing()) {
		    closeMenu(true);
		    hideMenus();
	    }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case CHECK_PERMISSIONS_WRITE:
				// An empty grantResults, as happens when the request is interrupted, counts as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					bookController = ContentSources.createSource(this, contentUri != null ? contentUri.toString() : null, bookProvider);
					reportResult(1);
				} else {
					onLoadFailed(107);
				}
				break;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/*
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
	    // The wake lock is acquired again on resume and on every user interaction. It applies only
	    // when a timeout is configured.
	    if (AppConstants.wakeLockTimeout != null) {
		    ViewerUtils.acquireWakeLock(this, AppConstants.wakeLockTimeout.longValue());
	    }
    }

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onUserInteraction() {
		if (AppConstants.wakeLockTimeout != null) {
			ViewerUtils.acquireWakeLock(this, AppConstants.wakeLockTimeout.longValue());
		}
		super.onUserInteraction();
	}

	/*
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hideTimer != null) {
	        hideTimer.hasWindowFocus = hasFocus;
	        // When the helper is enabled and the window regains focus, a running timer is
	        // restarted; otherwise one is started with a 0 delay.
	        if (hideTimer.enabled && hideTimer.hasWindowFocus) {
		        if (hideTimer.running) {
			        hideTimer.restart();
		        } else {
			        hideTimer.start(0L);
		        }
	        }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Forwards task callbacks only when the tag matches the one this listener was created with.
     * Any other tag is answered with navigateTo(-1). The tag passed in must not be null, because
     * equals is called on it.
     */
    final class TaskResultListener implements ResultListener {
    	private final Object expectedTag;

    	public TaskResultListener(Object expectedTag) {
    		this.expectedTag = expectedTag;
	    }

	    @Override
	    public final void onIndexReady(int result, Object tag) {
	    	// Results that arrive after the activity has started finishing are dropped.
	    	if (isFinishing()) {
	    		return;
		    }

	    	if (tag.equals(expectedTag)) {
	    		onTaskResult(result);
		    } else {
	    		navigateTo(-1);
		    }
	    }

	    @Override
	    public final void onDismiss2(Object tag) {
	    	if (isFinishing()) {
	    		return;
		    }

	    	if (tag.equals(expectedTag)) {
			    onTaskCompleted();
		    } else {
	    		navigateTo(-1);
		    }
	    }

	    @Override
	    public final void onCodeResult(int result, Object tag) {
	    	if (isFinishing()) {
	    		return;
		    }

	    	if (tag.equals(expectedTag)) {
	    		navigateTo(result);
		    } else {
	    		navigateTo(-1);
		    }
	    }
    }

	/**
	 * メッセージ ハンドラ。
	 */
	static final class MessageHandler extends Handler {
		
		/**
		 * Held weakly so that queued messages do not keep a destroyed activity alive.
		 */
		private WeakReference<MainActivity> activityRef;

		public MessageHandler(MainActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		/**
		 * メッセージを処理します。
		 *
		 * @param msg メッセージ
		 */
		@Override
		public final void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			// Steps are not run once the activity is finishing or a finish has been requested.
			if (activity.isFinishing() || activity.finishRequested) {
				return;
			}

			// メッセージ番号ごとの処理を呼び出す
			switch (msg.what) {
			    // Codes 1 to 10 are the numbered steps and 254 is the final one. 255 delivers a
			    // result in arg1. Any other code is ignored.
			    case 1:
				    activity.runFirstStep();
				    return;
			    case 2:
				    activity.runSecondStep();
				    return;
			    case 3:
				    activity.runThirdStep();
				    return;
			    case 4:
				    activity.runFourthStep();
				    return;
			    case 5:
				    activity.runFifthStep();
				    return;
			    case 6:
				    activity.runSixthStep();
				    return;
			    case 7:
				    activity.runSeventhStep();
				    return;
			    case 8:
				    activity.runEighthStep();
				    return;
			    case 9:
				    activity.runNinthStep();
				    return;
			    case 10:
				    activity.runTenthStep();
				    return;
			    case 254:
				    activity.runFinalStep();
				    return;
			    case 255:
				    activity.handleResult(msg.arg1);
				    return;
			    default:
				    break;
			}
		}
	}

    final class ConnectivityReceiver extends BroadcastReceiver {
	    private ConnectivityReceiver() {}

	    @Override
	    public void onReceive(Context context, Intent intent) {
		    if (contentUri == null) {
			    return;
		    }
		    // Only broadcasts whose explicit package is this app are handled. An intent with no
		    // package set is ignored.
		    if (!TextUtils.equals(context.getPackageName(), intent.getPackage())) {
			    return;
		    }
		    String action = intent.getAction();
		    if (TextUtils.equals(action, "jp.co.dalvozo.mcbook.intent.action.CLOSE_VIEWER")) {
			    exitViewer();
		    } else if (TextUtils.equals(action, "jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_TO_VIEWER")) {
			    String targetUri = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_URI");
			    String targetId = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID");
			    // Both the URI and the content id must match this viewer's book; otherwise the
			    // change is meant for another book.
			    if (!TextUtils.equals(targetUri, contentUri.toString())) {
				    return;
			    }
			    if (!TextUtils.equals(targetId, viewerOptions.contentId)) {
				    return;
			    }

			    int exchangeType = intent.getIntExtra("jp.co.dalvozo.mcbook.intent.extra.USERDATA_TYPE", 0);
			    boolean showAlert = intent.getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.SHOW_ALERT", false);
			    boolean needsRedraw = false;
			    // USERDATA_TYPE is a bit mask: 1 releases resources, 2 reloads bookmarks, 4
			    // highlights and 8 notes. For example, 6 reloads bookmarks and highlights. Bit 1
			    // alone triggers no redraw and no alert.
			    if ((exchangeType & 1) != 0) {
				    releaseResources();
			    }
			    boolean isBookmarkChanged = false;
			    if ((exchangeType & 2) != 0) {
				    loadBookmarks();
				    needsRedraw = true;
				    isBookmarkChanged = true;
			    }
			    boolean isHighlightChanged = false;
			    if ((exchangeType & 4) != 0) {
				    loadHighlights();
				    needsRedraw = true;
				    isHighlightChanged = true;
			    }
			    boolean isNoteChanged = false;
			    if ((exchangeType & 8) != 0) {
				    loadNotes();
				    needsRedraw = true;
				    isNoteChanged = true;
			    }

			    if (needsRedraw) {
				    if (sheetView != null) {
					    sheetView.requestPendingUpdate();
				    }
			    }

			    if (showAlert) {
				    StringBuilder message = new StringBuilder();
				    if (isBookmarkChanged) {
					    message.append(getString(R.string.mor_userdata_overwrite_alert_bookmark));
				    }
				    // Builds a list of the changed items. With all three, bookmarks is followed by
				    // a comma, then markers, then "and" memos. With two items, they are joined by
				    // "and".
				    if (isHighlightChanged) {
					    if (message.length() > 0) {
						    if (isNoteChanged) {
							    message.append(getString(R.string.mor_userdata_overwrite_alert_comma));
						    } else {
							    message.append(getString(R.string.mor_userdata_overwrite_alert_and));
						    }
					    }
					    message.append(getString(R.string.mor_userdata_overwrite_alert_marker));
				    }
				    if (isNoteChanged) {
					    if (message.length() > 0) {
						    message.append(getString(R.string.mor_userdata_overwrite_alert_and));
					    }
					    message.append(getString(R.string.mor_userdata_overwrite_alert_memo));
				    }

				    if (message.length() > 0) {
					    message.append(getString(R.string.mor_userdata_overwrite_alert_body));

					    // Any earlier alert is dismissed first, so only one overwrite alert is on
					    // screen at a time.
					    if (dialogExtra != null && dialogExtra.isShowing()) {
						    dialogExtra.dismiss();
					    }

						AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
					    builder.setTitle(R.string.mor_userdata_overwrite_alert_title);
					    builder.setMessage(message.toString());
					    builder.setPositiveButton(R.string.mor_button_ok, null);

					    dialogExtra = builder.create();
					    dialogExtra.show();
				    }
			    }
		    }
	    }
    }
}
