package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.config.ConfigValue;
import jp.co.dalvozo.mcbook.content.StreamUtils;
import jp.co.dalvozo.mcbook.content.SystemUiHelper;
import jp.co.dalvozo.mcbook.interfaces.SelectionController;
import jp.co.dalvozo.mcbook.interfaces.SheetController;
import jp.co.dalvozo.mcbook.data.BookData2;
import jp.co.dalvozo.mcbook.data.BookTables;
import jp.co.dalvozo.mcbook.data.DirectoryTable;
import jp.co.dalvozo.mcbook.data.MetadataTable;
import jp.co.dalvozo.mcbook.data.NoteTable;
import jp.co.dalvozo.mcbook.data.TextRangeTable;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.DisplaySettings;
import jp.co.dalvozo.mcbook.preferences.Note;
import jp.co.dalvozo.mcbook.preferences.ViewerSettings;
import jp.co.dalvozo.mcbook.sheet.FastForwardView;
import jp.co.dalvozo.mcbook.sheet.PinchFontSizeView;
import jp.co.dalvozo.mcbook.sheet.SeparationImageView;
import jp.co.dalvozo.mcbook.sheet.SheetUserDataOverlay;
import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.FloatWindowView;
import jp.co.dalvozo.mcbook.widget.MCBookGestureGuideView;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.PopupMarkerMenuView;
import jp.co.dalvozo.mcbook.widget.PopupSelectionMenuView;
import jp.co.dalvozo.mcbook.widget.SearchView;
import jp.co.dalvozo.mcbook.widget.TableView;
import jp.co.dalvozo.mcbook.widget.TapAreaSettingView;
import jp.co.dalvozo.mcbook.widget.ViewerMenu;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * Activity that hosts the reader. It listens for page updates, pre-draw and slider events, and
 * owns the overlay views, which are rebuilt when the theme context changes.
 */
public class MainActivity extends Activity
                          implements SheetView.PageUpdatedListener,
                          			 SheetView.PreDrawListener,
                          			 MenuView.SliderEventListener
{
  long elapsedMillis;
  int resultCode = 0;

  String contentId = null;
  BookSession bookData = null;
  MeclDocumentManager loader2 = null;
  int contentIndex = -1;
  Uri contentUri = null;

  ContextThemeWrapper themeContext = null;
  ContextThemeWrapper dialogContext = null;
  SheetView sheetView = null;
  private FastForwardView fastForwardView = null;
  private PinchFontSizeView pinchFontSizeView = null;
  private SheetController searchController = null;
  SheetUserDataOverlay sheetMediaView = null;
  TableView tableView = null;
  MenuView menuView = null;
  private ViewerMenu bookmarkView = null;
  private SearchView searchView = null;
  private ConfigView configView = null;
  private PopupSelectionMenuView selectionMenuView = null;
  PopupMarkerMenuView markerMenuView = null;
  private SeparationImageView separationImageView = null;
  private MCBookGestureGuideView gestureGuideView = null;
  BookTables bookData2 = null;
  private NoteTable mediaLinks = null;
  private TextRangeTable layoutInfo = null;
  TextRangeTable.TextRange bookPosition = null;
  ArrayList<Bookmark> bookmarks = null;
  ArrayList<Note> memos = null;
  History history = null;
  private Dialog configDialog = null;
  Dialog dialogError = null;

  boolean isMenuVisible = false;
  private boolean isLoading = false;
  private boolean isFinishingFlag = false;
  private boolean contentListRequested = false;
  private final SystemUiHelper hideTimer = new SystemUiHelper();
  final Handler handler = new MainActivityHandler(this);
  private View overlayView = null;
  FloatWindowView floatWindowView = null;

  /**
   * Receives async task results. Any result whose tag does not equal the tag given at construction
   * goes to navigateTo(-1). Results that arrive while the activity is finishing are dropped. The
   * incoming tag must be non-null, since equals is called on it.
   */
  final class TaskResultListener implements ResultListener {
    private final Object expectedTag;
    public TaskResultListener(Object tag) {
      expectedTag = tag;
    }
    @Override
    public final void onIndexReady(int uniqueId, Object tag) {
      if (isFinishing()) return;
      if (tag.equals(expectedTag) == false)
        navigateTo(-1);
      else
        postIndexReady(MainActivity.this, uniqueId);
    }
    @Override
    public final void onCodeResult(int code, Object tag) {
      if (isFinishing()) return;
      if (tag.equals(expectedTag) == false)
        navigateTo(-1);
      else
        navigateTo(code);
    }
    @Override
    public final void onDismiss2(Object tag) {
      if (isFinishing()) return;
      if (tag.equals(expectedTag) == false)
        navigateTo(-1);
      else
        reportFinished(MainActivity.this);
    }
  }

  /**
   * Builds the license dialog from two raw resources. Both are decoded with the platform default
   * charset and read one char at a time. The second file also keeps whatever text was read before
   * an IOException.
   */
  static void showLicenseDialog(MainActivity activity) {
    View view = View.inflate(activity.dialogContext, R.layout.mor_license, null);
    StringBuilder builder = new StringBuilder();
    builder.append(activity.getString(R.string.mor_license_ftl_header));
    BufferedReader reader = null;
    // A read error keeps whatever text was read so far
    try {
      reader = new BufferedReader(new InputStreamReader(activity.getResources()
          .openRawResource(R.raw.mor_ftl_license)));
      int read;
      while ((read = reader.read()) != -1) {
        builder.append((char) read);
      }
    } catch (IOException e) {
    } finally {
      StreamUtils.closeQuietly(reader);
    }
    ((TextView) view.findViewById(R.id.mor_license_freetype)).setText(builder.toString());
    StringBuilder builder2 = new StringBuilder();
    BufferedReader reader2 = null;
    try {
      reader2 = new BufferedReader(new InputStreamReader(activity.getResources()
          .openRawResource(R.raw.mor_hts_engine_api_copyright)));
      int read;
      while ((read = reader2.read()) != -1) {
        builder2.append((char) read);
      }
    } catch (IOException e) {
    } finally {
      StreamUtils.closeQuietly(reader2);
    }
    ((TextView) view.findViewById(R.id.mor_license_hts)).setText(builder2.toString());
    new AlertDialog.Builder(activity.dialogContext).setView(view).setPositiveButton(R.string.mor_button_close, null).show();
  }

  /**
   * Resets the sheet display and hides the search controller if it is showing.
   */
  static void resetOverlays(MainActivity activity) {
    activity.sheetView.resetDisplay();
    SheetController controller = activity.searchController;
    if (controller != null && controller.isShowing()) {
      activity.searchController.hide();
    }
    if (activity.sheetMediaView != null) {
      TableView view = activity.tableView;
      if (view != null) {
        // Invalidates the whole content area as a single rect before the renderer is reset, so
        // nothing stale stays on screen.
        view.invalidateRegions(new Rect[]{new Rect(0, 0, view.getContentWidth(), view.getContentHeight())});
        view.renderer.reset();
      }
      SheetUserDataOverlay overlay = activity.sheetMediaView;
      if (overlay != null) {
        // Clearing all three targets keeps a highlight from an earlier press or hover from
        // surviving the reset.
        overlay.currentTarget = null;
        overlay.pressedTarget = null;
        overlay.hoverTarget = null;
      }
    }
  }

  /**
   * These clear helpers always return null.
   */
  static FloatWindowView clearFloatWindowView(MainActivity activity) {
    activity.floatWindowView = null;
    return null;
  }

  static TableView clearTableView(MainActivity activity) {
    activity.tableView = null;
    return null;
  }

  static MeclDocumentManager clearDocumentManager(MainActivity activity) {
    activity.loader2 = null;
    return null;
  }

  static void reportFinished(MainActivity activity) {
    activity.reportResult(1);
  }

  static boolean closeMenuWithDelay(MainActivity activity) {
    return activity.closeMenu(true);
  }

  /**
   * Shows the tap-area editor in a translucent full-screen dialog. It is stored in dialogError, so
   * it shares that field with other dialogs.
   */
  static void showTapAreaSetting(final MainActivity activity) {
    final TapAreaSettingView view = new TapAreaSettingView(activity);
    view.setOnTapAreaSettingEventListener(new TapAreaSettingView.OnTapAreaSettingEventListener() {
      @Override
      public void onClose() {
        if (activity.dialogError != null) {
          activity.dialogError.dismiss();
        }
      }
    });
    view.setValueControllers(activity.sheetModeConfig);
    DisplaySettings settings = activity.bookData.displaySettings;
    view.setTapArea(settings.tapAreaStart, settings.tapAreaEnd);
    (activity.dialogError = new Dialog(activity, android.R.style.Theme_Translucent)).requestWindowFeature(1);
    activity.dialogError.setContentView(view, new ViewGroup.LayoutParams(-1, -1));
    activity.dialogError.setCancelable(true);
    activity.dialogError.getWindow().setWindowAnimations(R.style.Dalvozo_Animation_Dialog);
    // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN.
    activity.dialogError.getWindow().addFlags(1024);
    // Dismissal by close, back or cancel always clears the field, so a later null check sees no
    // dialog.
    activity.dialogError.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        clearErrorDialog(activity);
      }
    });
    activity.dialogError.show();
  }

  static SeparationImageView clearSeparationImageView(MainActivity activity) {
    activity.separationImageView = null;
    return null;
  }

  static Dialog clearErrorDialog(MainActivity activity) {
    activity.dialogError = null;
    return null;
  }

  /**
   * Only the prompt shows the number without the scheme. dial still gets the original string. For
   * example, "tel:0312" is shown as "0312" and dialed as "tel:0312".
   */
  static void confirmDial(final MainActivity activity, final String s1) {
    String number = s1.startsWith("tel:") ? s1.substring(4) : s1;
    activity.showConfirmDialog(activity.getString(R.string.mor_alert_dial_the_number, number),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dial(activity, s1);
          }
        });
  }

  /**
   * Hides the bars and returns what hideBars reports. The system UI hide is scheduled 400 ms later
   * only when animating and the search view is not visible, so an open search keeps the UI shown.
   */
  private boolean closeMenu(boolean animate) {
    boolean ret = (menuView != null) ? menuView.hideBars(true) : false;
    if ((searchView == null || searchView.getVisibility() != View.VISIBLE) && animate) {
      hideTimer.applyDelayed(400L);
    }
    return ret;
  }

  static void confirmNewMail(final MainActivity activity, final String s1) {
    activity.showConfirmDialog(activity.getString(R.string.mor_alert_create_new_mail),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            composeMail(activity, s1);
          }
        });
  }

  static void showMessage(MainActivity activity, String s1) {
    activity.showAlert(s1, (Integer) null);
  }

  // Translates an internal error code into a result code
  private static int mapErrorCode(int code) {
	switch (code) {
    case 0:
      return 0;
    case 2:
      return 104;
    case 3:
      return 102;
    case 4:
      return 105;
	}
	return 103;
  }

  /**
   * The query is form-encoded as UTF-8 before it goes into the URL, so "a b&c" becomes "a+b%26c".
   */
  static void searchWeb(MainActivity activity, String s1) {
    try {
      ViewerSettings settings = activity.bookData.viewerSettings;
      activity.openUrl(String.format(SearchUrls.FORMAT, ViewerSettings.engineKey(settings.searchEngine),
          URLEncoder.encode(s1, "UTF-8")));
    } catch (UnsupportedEncodingException e) {
      activity.showAlert(activity.getString(R.string.mor_error_not_searchable), (Integer) null);
    }
  }

  /**
   * The result code is sent as the message's what value.
   */
  final void reportResult(int resultCode) {
    handler.sendEmptyMessage(resultCode);
  }

  /**
   * openBook runs later on the handler's thread, not inside the result callback.
   */
  static void postIndexReady(final MainActivity activity, final int index) {
    activity.handler.post(new Runnable() {
      @Override
      public void run() {
        activity.openBook(index);
      }
    });
  }

  /**
   * Shares the text through a chooser. The title and author quote is appended only when the
   * current book has metadata; otherwise the text is sent as is.
   */
  static void shareText(MainActivity activity, String s1) {
    BookData2 book = AppState.getInstance().currentBook;
    MetadataTable table;
    MetadataTable.Metadata metadata;
    if (book != null && (table = book.metadataTable) != null) {
      metadata = table.metadata;
    } else {
      metadata = null;
    }
    Intent intent = new Intent("android.intent.action.SEND");
    intent.setType("text/plain");
    intent.putExtra("android.intent.extra.TEXT",
        metadata != null ? s1 + activity.getString(R.string.mor_share_quote_format, metadata.title, metadata.author) : s1);
    activity.startActivity(Intent.createChooser(intent,
        activity.getResources().getString(R.string.mor_select_menu_share)));
  }

  final void onLoadFailed(int code) {
	// Failures use what = 0xff, with the error code carried in arg1.
	handler.sendMessage(handler.obtainMessage(0xff, code, 0));
  }

  static void openLink(MainActivity activity, String s1) {
    activity.openUrl(s1);
  }

  /**
   * True exactly when no content URI was given.
   */
  private boolean hasFontSettings() {
	return contentUri == null;
  }

  /**
   * Returns the directory name for an index inside the table. Returns null for a negative or
   * too-large index, or when there is no book, table or item array.
   */
  private static String errorMessage(int entryIndex) {
    final BookData2 d = AppState.getInstance().currentBook;
    if (d != null) {
      final DirectoryTable table = d.contents;
      if (table != null) {
        final DirectoryTable.DirectoryItem[] items = table.items;
        return (items != null && entryIndex >= 0 && entryIndex < items.length)
            ? items[entryIndex].dirName : null;
      }
    }
    return null;
  }

  final void onViewerReady() {
	// Runs only when both flags are set. The timestamp and flag are reset before the update
	// message is sent.
	if ((isMenuVisible && isLoading) == true) {
	  elapsedMillis = System.currentTimeMillis();
	  isFinishingFlag = false;
	  sheetView.sendUpdateMessage();
	}
  }

  static void dial(MainActivity activity, String s1) {
    String prefix = s1.startsWith("tel:") ? "" : "tel:";
    Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(prefix + s1));
    try {
      activity.startActivity(intent);
    } catch (Exception e) {
      activity.showAlert(activity.getString(R.string.mor_error_not_supported), (Integer) null);
    }
  }

  /**
   * Re-applies themeContext and dialogContext to every overlay. Views that already exist are
   * re-inflated, not replaced, so listeners and state carry over.
   */
  private void clearPendingState() {
    RelativeLayout menuLayout = (RelativeLayout) findViewById(R.id.mor_menu_layout);
    ViewerInfo viewerInfo = bookData.mapper.getViewerInfo();
    boolean showing = (overlayView != null) && (overlayView.getParent() instanceof ViewGroup);
    dismissOverlay(overlayView);
    overlayView = null;
    // Views are prepared again only if the dismissed overlay was attached to a parent.
    if (showing == true) prepareViews();
    if (menuView == null) {
      menuView = new MenuView(themeContext);
      menuView.hideBars(false);
      menuView.setSheetController(sheetView);
      menuView.setValueControllers(sheetModeConfig);
      menuView.setOnSliderEventListener(this);
      menuView.setUserDataController(userdataListener);
      menuView.setContentTables(bookData2);
      menuLayout.addView(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    } else menuView.setupViews(themeContext);
    // The home button is hidden only when there is no content URI and no content list was
    // requested.
    if (hasFontSettings() && contentListRequested == false) {
      menuView.findViewById(R.id.mor_menu_home_btn).setVisibility(View.GONE);
    }
    menuView.setMenuViewEventListener(menuListener2);
    menuView.setMenuItemOnLongClickListener(tooltipLongClickListener);
    menuView.updateHistoryButtons(history);
    if (bookmarkView == null) {
      bookmarkView = new ViewerMenu(dialogContext, viewerInfo);
      ConfigValue<Boolean> pageTurnConfig = this.pageTurnConfig;
      ConfigValue<Boolean> sheetFlagConfig = this.sheetFlagConfig;
      bookmarkView.orientationToggle = pageTurnConfig;
      bookmarkView.invertToggle = sheetFlagConfig;
      bookmarkView.itemOnClickListener = menuItemClickListener;
    } else {
      bookmarkView.context = dialogContext;
      // A showing bookmark dialog is rebuilt in place. The fields are nulled first so show(true)
      // creates a new dialog. The old one fades out on a later message, so the two never vanish at
      // once. Its scroll offset is then restored.
      if (bookmarkView.dialog != null) {
        final Dialog d = bookmarkView.dialog;
        int scrollY = (bookmarkView.configView != null) ? bookmarkView.configView.getScrollY() : 0;
        bookmarkView.dialog = null;
        bookmarkView.configView = null;
        if (d.isShowing()) {
          d.getWindow().setWindowAnimations(R.style.Dalvozo_Animation_Dialog_Fade);
          new Handler().post(new Runnable() {
            public void run() {
              d.dismiss();
            }
          });
          bookmarkView.show(true);
          if (bookmarkView.configView != null) {
            bookmarkView.configView.toMegabytes(scrollY);
          }
        }
      }
    }
    if (searchView == null) {
      searchView = new SearchView(themeContext);
      searchView.setVisibility(View.INVISIBLE);
      searchView.setSearchListener(new SearchView.SearchListener() {
        @Override
    	public void onSearchShown() {
		  hideTimer.pause();
		  final SelectionController s2 = sheetView.getSheetSelection();
		  if (s2 != null) s2.setSearching(true);
		  if (searchController != null)
		    searchController.setVisible(true);
	    }
        @Override
	    public void onHitSelected(int beginTextPos, int len) {
	  	  gotoPage(beginTextPos, len, false);
	    }
        @Override
	    public void onSearchClosed() {
		  hideTimer.applyDelayed(400L);
		  final SelectionController s2 = sheetView.getSheetSelection();
		  if (s2 != null) s2.setSearching(false);
		  if (searchController != null) {
		    searchController.setVisible(false);
		  }
		  moveToTextPosition(searchView.getOriginalPosition());
		  sheetView.clearSelection();
		  if (searchController != null) {
		    final SheetView sheet2 = searchController.getSheetView();
		    if (sheet2 != null) {
		      sheet2.clearSelection();
		    }
		  }
	    }
      });
      searchView.setSearchController(new SearchView.SearchController() {
        @Override
        public int search(String query, int[] index, int[] length) {
          return bookData.mapper.searchFullText(query, index, length);
        }
        @Override
        public String getPreviewText(int beginTextPos) {
          return ViewerStrings.getPageText(bookData.mapper, layoutInfo, mediaLinks, beginTextPos, -1, 80);
        }
      });
      searchView.setSheetController(sheetView);
      searchView.setValueControllers(sheetModeConfig);
      searchView.setContentTables(bookData2);
      menuLayout.addView(searchView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    } else searchView.inflateViews(themeContext);
    searchView.setButtonOnLongClickListener(tooltipLongClickListener);
    dismissOverlay(selectionMenuView);
    selectionMenuView = null;
    dismissOverlay(markerMenuView);
    markerMenuView = null;
    // The config dialog is recreated with the same audio mode and scroll offset, and shown again
    // only if it was showing. Without a dialog, both fields are reset so they stay paired.
    if (configDialog != null && configView != null) {
      boolean shown = configDialog.isShowing();
      boolean audioMode = false;
      if (configView != null) {
        audioMode = configView.audioMode;
      }
      int scrollY = 0;
      if (configView != null) {
        scrollY = configView.getRootViewScrollY();
      }
      createConfigDialog();
      if (configView != null) {
        if (audioMode) configView.showAudioMode();
        configView.setRootViewScrollY(scrollY);
      }
      if (shown) showConfigDialog(false);
    }
    else {
      configDialog = null;
      configView = null;
    }
    if (gestureGuideView != null) gestureGuideView.loadColors(themeContext);
  }

  /**
   * Only records the position in history. It is a no-op when there is no history.
   */
  final void moveToTextPosition(int textPos) {
    if (history == null) return;
    history.add(textPos);
  }

  static void composeMail(MainActivity activity, String s1) {
    String prefix = s1.startsWith("mailto:") ? "" : "mailto:";
    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(prefix + s1));
    try {
      activity.startActivity(intent);
    } catch (Exception e) {
      activity.showAlert(activity.getString(R.string.mor_error_not_supported), (Integer) null);
    }
  }

  /**
   * Before bookPosition.endTextPointer, the result is a percentage of the content size. For
   * example, 2500 of 10000 gives 25.0. Float division means a zero size yields Infinity or NaN,
   * not an exception. At or past the pointer, the note title is returned.
   */
  private String getPositionText(int textPos) {
    if (bookPosition == null || textPos < bookPosition.endTextPointer) {
      final float progressPercent = (float) textPos / bookData.mapper.getViewerInfo().getContentSize(contentIndex) * 100.0f;
      final String ret = getString(R.string.mor_common_position_value_format, Float.valueOf(progressPercent));
      return ret;
    }
    return getString(R.string.mor_note_title);
  }

  /**
   * Replaces both sheet overlays. The old views are removed first so repeated calls never stack
   * copies. The pinch view is pinned to the top with wrap height; the fast-forward view fills the
   * sheet.
   */
  private void closeAudioMenu() {
    sheetView.inflateProgress(themeContext);
    dismissOverlay(pinchFontSizeView);
    pinchFontSizeView = new PinchFontSizeView(themeContext);
    pinchFontSizeView.setPinchFontSizeCallback(sheetView);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.TOP;
    sheetView.addView(pinchFontSizeView, layoutParams);
    sheetView.setSheetPinchFontSize(pinchFontSizeView);
    dismissOverlay(fastForwardView);
    fastForwardView = new FastForwardView(themeContext);
    fastForwardView.setSheetViewCallback(sheetView);
    fastForwardView.setFastForwardCallback(sheetView);
    fastForwardView.setContentTableCallback(contentCallback);
    fastForwardView.setPopup(false);
    layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    sheetView.addView(fastForwardView, layoutParams);
    sheetView.setSheetFastForward(fastForwardView);
  }

  static void showAlertDialog(MainActivity activity, String s1) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity.dialogContext);
    builder.setTitle(null);
    builder.setMessage(s1);
    builder.setPositiveButton(R.string.mor_button_ok, null);
    AlertDialog dialog = builder.create();
    // Only the OK button closes this alert; a touch outside does not.
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  private String getAnchorName(int beginTextPos) {
    String pageTitle = ViewerStrings.getPageText(bookData.mapper, layoutInfo, mediaLinks, beginTextPos, -1, 80);
    // A missing preview is formatted as an empty string.
    pageTitle = getString(R.string.mor_common_preview_format, (pageTitle != null) ? pageTitle : "");
    return pageTitle;
  }

  /**
   * Shows the menu bars and keeps them up by pausing the hide timer. A bar is animated in only if
   * it is not already visible, so an open bar does not replay the slide.
   */
  private void closeOverlays() {
    if (menuView == null) return;
    hideMenus();
    hideTimer.pause();
    if (menuView != null) {
      View topMenu = menuView.menuLayout.findViewById(R.id.mor_menu_top_layout);
      if (topMenu.getVisibility() != View.VISIBLE) {
        topMenu.setVisibility(View.VISIBLE);
        topMenu.startAnimation(AnimationUtils.loadAnimation(
            menuView.getContext(), R.anim.mor_menu_slide_in_top));
      }
      View bottomMenu = menuView.menuLayout.findViewById(R.id.mor_menu_bottom_layout);
      if (bottomMenu.getVisibility() != View.VISIBLE) {
        bottomMenu.setVisibility(View.VISIBLE);
        bottomMenu.startAnimation(AnimationUtils.loadAnimation(
            menuView.getContext(), R.anim.mor_menu_slide_in_bottom));
      }
      // The page selector is synced to the current direction, section length and displayed
      // position each time the bars open.
      menuView.pageSelector.setDirection(menuView.getDirection());
      menuView.pageSelector.setMax(menuView.getSectionLength());
      menuView.pageSelector.setPagePosition(menuView.sheetController.getDisplayTextPosition());
      menuView.syncPosition();
    }
  }

  /**
   * A no-op until the search view has been created.
   */
  private void hideMenus() {
    if (searchView == null) return;
    searchView.hideWithFade();
  }
}
