package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.SystemUiHelper;
import jp.co.dalvozo.mcbook.interfaces.AnchorTouchListener;
import jp.co.dalvozo.mcbook.interfaces.MediaController2;
import jp.co.dalvozo.mcbook.interfaces.PageRenderer;
import jp.co.dalvozo.mcbook.interfaces.PageSurface;
import jp.co.dalvozo.mcbook.interfaces.SelectionController;
import jp.co.dalvozo.mcbook.interfaces.SheetController;
import jp.co.dalvozo.mcbook.interfaces.ViewportController;
import jp.co.dalvozo.mcbook.data.BookTables;
import jp.co.dalvozo.mcbook.data.NoteTable;
import jp.co.dalvozo.mcbook.data.SvgAreaTable;
import jp.co.dalvozo.mcbook.data.TextRangeTable;
import jp.co.dalvozo.mcbook.data.TocTable;
import jp.co.dalvozo.mcbook.media.VideoMediaView;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.Highlight;
import jp.co.dalvozo.mcbook.preferences.Note;
import jp.co.dalvozo.mcbook.preferences.ViewSettings;
import jp.co.dalvozo.mcbook.readaloud.ReadAloudControl;
import jp.co.dalvozo.mcbook.sheet.FastForwardView;
import jp.co.dalvozo.mcbook.sheet.PinchFontSizeView;
import jp.co.dalvozo.mcbook.sheet.SeparationImageView;
import jp.co.dalvozo.mcbook.sheet.SheetPage;
import jp.co.dalvozo.mcbook.sheet.SheetUserDataOverlay;
import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mcbook.widget.AudioBookMenuView;
import jp.co.dalvozo.mcbook.widget.AudioMenuView;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.MCBookGestureGuideView;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.PopupMarkerMenuView;
import jp.co.dalvozo.mcbook.widget.PopupSelectionMenuView;
import jp.co.dalvozo.mcbook.widget.SearchView;
import jp.co.dalvozo.mcbook.widget.TableView;
import jp.co.dalvozo.mcbook.widget.ViewerMenu;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.ViewerInfo;
import android.content.BroadcastReceiver;
import android.content.DialogInterface.OnClickListener;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import jp.co.dalvozo.mcbook.config.ConfigValue;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.content.ContentSources;
import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mcbook.content.ViewerUtils;
import jp.co.dalvozo.mcbook.data.BookData2;
import jp.co.dalvozo.mcbook.data.DirectoryTable;
import jp.co.dalvozo.mcbook.data.FigureTable;
import jp.co.dalvozo.mcbook.data.FileNameMapTable;
import jp.co.dalvozo.mcbook.data.FileNameTable;
import jp.co.dalvozo.mcbook.data.GroupTable;
import jp.co.dalvozo.mcbook.data.ImageTable;
import jp.co.dalvozo.mcbook.data.LabelTable;
import jp.co.dalvozo.mcbook.data.LinkTable;
import jp.co.dalvozo.mcbook.data.BookInfoTable;
import jp.co.dalvozo.mcbook.data.SyncTable;
import jp.co.dalvozo.mcbook.data.VideoTable;
import jp.co.dalvozo.mcbook.data.VoiceSettingsTable;
import jp.co.dalvozo.mcbook.data.VtmlParamTable;
import jp.co.dalvozo.mcbook.readaloud.ReadAloudController;
import jp.co.dalvozo.mcbook.readaloud.VoiceTextPlayer;
import jp.co.dalvozo.mcbook.interfaces.GestureHandler;
import jp.co.dalvozo.mcbook.interfaces.PageContent;
import jp.co.dalvozo.mcbook.interfaces.PreferenceStore;
import jp.co.dalvozo.mcbook.media.MediaPlay;
import jp.co.dalvozo.mcbook.preferences.DisplaySettings;
import jp.co.dalvozo.mcbook.preferences.Marker;
import jp.co.dalvozo.mcbook.provider.BookmarkStore;
import jp.co.dalvozo.mcbook.provider.MarkersTable;
import jp.co.dalvozo.mcbook.provider.MemoTable;
import jp.co.dalvozo.mcbook.sheet.SelectionView;
import jp.co.dalvozo.mcbook.sheet.SheetParams;
import jp.co.dalvozo.mcbook.sheet.SheetTapAreaRatioView;
import jp.co.dalvozo.mcbook.sheet.SheetWebLayout;
import jp.co.dalvozo.mcbook.widget.FloatSheetController;
import jp.co.dalvozo.mcbook.widget.FloatWindowView;
import jp.co.dalvozo.mcbook.widget.IndexListView;
import jp.co.dalvozo.mcbook.widget.TapAreaSettingView;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetGaijiInfo;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetVideoInfo;
import android.content.pm.PackageInfo;
import jp.co.dalvozo.mcbook.data.NoteTable.NoteEntry;
import jp.co.dalvozo.mcbook.interfaces.SheetTouchHandler;
import jp.co.dalvozo.mcbook.readaloud.AbstractTtsPlayer;
import jp.co.dalvozo.mcbook.sheet.SheetHitRegionResolver;

/**
 * Activity that hosts the sheet view and owns the listeners for pages, anchors, the viewport,
 * audio and video.
 */
public class MainActivity extends Activity implements SheetView.PageUpdatedListener, SheetView.PreDrawListener, MenuView.SliderEventListener
{
    long startTimeMillis;
    long elapsedMillis;
    boolean isPaused = false;
    int resultCode = 0;
    /**
     * Only one load task is held at a time.
     */
    private AsyncTask<Object, String, Integer> currentTask;
    private SplashTask loadTask = null;
    String bookPath = null;
    String contentId = null;
    BookSession bookData = null;
    MeclDocumentManager tableDocument = null;
    ContentSource bookController = null;
    AssetManager assetManager = null;
    int contentIndex = -1;
    private String userId = null;
    Uri contentUri = null;
    MCBookViewerOptions viewerOptions = new MCBookViewerOptions();
    private boolean isFirstLaunch = true;
    private ContextThemeWrapper darkTheme = null;
    private ContextThemeWrapper audioThemeContext = null;
    private ContextThemeWrapper darkDialogTheme = null;
    private ContextThemeWrapper lightDialogTheme = null;
    ContextThemeWrapper themeContext = null;
    ContextThemeWrapper contextDialog = null;
    ContextThemeWrapper dialogContext = null;
    SheetView sheetView = null;
    private FastForwardView fastForwardView = null;
    private PinchFontSizeView pinchFontSizeView = null;
    private SheetUserDataOverlay sheetAnchorView = null;
    private SheetController searchController = null;
    SheetUserDataOverlay tableUserData = null;
    TableView tableView = null;
    MenuView menuView = null;
    private ViewerMenu bookmarkView = null;
    AudioMenuView audioMenuView = null;
    AudioBookMenuView audioBookMenuView = null;
    private SearchView searchView = null;
    private ConfigView configView = null;
    private PopupSelectionMenuView selectionMenuView = null;
    PopupMarkerMenuView markerMenuView = null;
    private SeparationImageView separationImageView = null;
    private MCBookGestureGuideView gestureGuideView = null;
    BookTables bookTables = null;
    private NoteTable noteTable = null;
    private TextRangeTable layoutInfo = null;
    TextRangeTable.TextRange currentSection = null;
    private TextRangeTable.TextRange nextSection = null;
    MediaController2 audioMedia = null;
    MediaController2 videoMedia = null;
    ReadAloudControl audioBook = null;
    private FontManager fontDownloadHelper = null;
    ArrayList<Bookmark> bookmarks = null;
    private ArrayList<Highlight> highlights = null;
    ArrayList<Note> memos = null;
    History history = null;
    private SheetChangeListener downloadState = null;
    Dialog bookmarkDialog = null;
    private Dialog dialogSearch = null;
    private Dialog dialogConfig = null;
    private Dialog configDialog = null;
    Dialog tapAreaDialog = null;
    Dialog indexDialog = null;
    private Dialog dialogExtra = null;
    private AlertDialog alertDialog;
    private Toast toast = null;
    private boolean isSeparating = false;
    boolean isMenuVisible = false;
    private boolean isLoading = false;
    private boolean firstPageShown = false;
    boolean isSearching = false;
    private boolean contentListRequested = false;
    private boolean contentListOpened = false;
    private final SystemUiHelper hideTimer = new SystemUiHelper();
    private boolean finishRequested = false;
    /**
     * getDocumentManager reads bookData.mapper, so bookData must be set before the source calls
     * it.
     */
    final ContentSource.SourceOwner bookProvider = new ContentSource.SourceOwner()
    {
        @Override
        public final MeclDocumentManager getDocumentManager()
        {
            return bookData.mapper;
        }
    };
    private ConnectivityReceiver closeReceiver = null;
    private int lastPageIndex = -1;
    final Handler handler = new MessageHandler(this);
    private String lastLookupKey = null;
    private SvgAreaTable lastLinkTable = null;

    // ---- Sheet page listener (page lifecycle, scroll, selection, gestures) ----

    final PageRenderer sheetListener = new PageRenderer()
    {
        @Override
        public final void onTouchDown()
        {
            // Collapse any expanded audio menus
            if (audioMenuView != null && audioMenuView.isExpanded())
                audioMenuView.collapse();
            if (audioBookMenuView != null && audioBookMenuView.isExpanded())
                audioBookMenuView.hideMenu();
        }

        @Override
        public final void onSelectionCleared()
        {
            closeFloatingMenus();
        }

        @Override
        public final boolean onBackKey(PageSurface sheetPage)
        {
            // On a locked page nothing is consumed and the caller handles back. Otherwise each
            // press closes only one thing, in this order: audio menu, audio book menu, then the
            // overlays.
            if (!isLocked(sheetPage))
            {
                if (audioMenuView != null && audioMenuView.isShown() && audioMenuView.isExpanded())
                {
                    audioMenuView.collapse();
                    return true;
                }

                if (audioBookMenuView != null && audioBookMenuView.isShown() && audioBookMenuView.isExpanded())
                {
                    audioBookMenuView.hideMenu();
                    return true;
                }

                // Back is consumed even when there is nothing to close.
                closeOverlays();
                return true;
            }
            return false;
        }

        @Override
        public final boolean onTap(PageSurface sheetPage)
        {
            // A tap on an unlocked page closes the overlays and is consumed.
            if (!isLocked(sheetPage))
            {
                closeOverlays();
                return true;
            }
            return false;
        }

        @Override
        public final boolean onPageScroll(PageSurface sheetPage, int scrollX, int scrollY, int velocity, int[] overscroll)
        {
            // Scrolling moves the gesture guide only while the page is unlocked. The
            // overscroll array is not written.
            if (!isLocked(sheetPage))
            {
                if (gestureGuideCallback != null)
                    gestureGuideCallback.onFlingDispatch(scrollX, scrollY, velocity);
                return true;
            }
            return false;
        }

        @Override
        public final void onGuideMove(PageSurface sheetPage, int x, int y, int fastForwardStatus)
        {
            // Propagate cursor movement to the gesture guide
            if (gestureGuideCallback != null)
            {
                sheetPage.getView();
                gestureGuideCallback.onMoveBy(x, y, fastForwardStatus);
            }
        }

        @Override
        public final boolean onSelectionStart(PageSurface sheetPage, SelectionController controller)
        {
            // Show the selection menu when there is a selection
            if (controller.hasSelection())
                showSelectionPopup(sheetPage, controller);
            return true;
        }

        @Override
        public final void clearSelectionFor(PageSurface sheetPage, SelectionController controller)
        {
            if (controller.hasSelection())
                showSelectionPopup(sheetPage, controller);
        }

        @Override
        public final void hideGuide(PageSurface sheetPage)
        {
            if (gestureGuideCallback != null)
            {
                sheetPage.getView();
                gestureGuideCallback.hideGuide();
            }
        }

        @Override
        public final void onSelectionDragEnd(PageSurface sheetPage, SelectionController controller)
        {
            // Show the selection menu when there is a selection
            if (controller.hasSelection())
                showSelectionPopup(sheetPage, controller);
        }

        @Override
        public final void onSheetReady(PageSurface sheetPage, SheetInfo sheetInfo)
        {
            // Show gesture guide highlight when page is ready in separation mode
            if (isSeparating && gestureGuideCallback != null)
            {
                View view = sheetPage.getView();
                gestureGuideCallback.setHighlighted(view, true);
            }
            ViewSettings settings = bookData.viewSettings;
            FontManager fontDownloadHelper = MainActivity.this.fontDownloadHelper;
            // The font check needs both a font manager and showDownloadFontMessage in the book's
            // view settings. Without either, the sheet-ready handling ends after the gesture guide
            // step.
            if (fontDownloadHelper != null && settings.showDownloadFontMessage)
            {
                List<FontManager.FontEntry> fontsToDownload = null;
                // The scan repeats on every ready sheet until initialized is set. That happens
                // only when no eligible font turns out to be missing.
                if (!fontDownloadHelper.initialized)
                {
                    // Check each font for availability and collect missing downloadable fonts
                    List<FontManager.FontEntry> missingFonts = new ArrayList<>();
                    // The sheet fills the progress array, which is then read by font id. A count
                    // above zero is what queues a missing font for the prompt below.
                    sheetInfo.getUsedFontNoList(fontDownloadHelper.progress);
                    ViewerInfo viewerInfo = fontDownloadHelper.registry.getViewerInfo();
                    int fontCount = viewerInfo.getFontCount();
                    boolean hasDownloadableFonts = false;
                    FontManager.FontEntry[] fonts = fontDownloadHelper.fonts;
                    if (fonts != null)
                    {
                        for (int i = 0; i < fonts.length; i++)
                        {
                            FontManager.FontEntry fontEntry = fonts[i];
                            // Entries with a nonzero state or already unlocked are skipped. Since
                            // every queued entry is unlocked below, each font is offered at most
                            // once.
                            if (fontEntry.state != 0 || fontEntry.unlocked)
                                continue;
                            int fontId = fontEntry.id;
                            boolean fontAvailable = false;
                            for (int fi = 0; fi < fontCount; fi++)
                            {
                                if (fontId == viewerInfo.getFontInfo(fi).getFontNo())
                                {
                                    fontAvailable = true;
                                    break;
                                }
                            }
                            if (!fontAvailable)
                            {
                                // Ids outside the progress array are never queued, but they still
                                // count as missing. This keeps initialized false, so the scan runs
                                // again on the next sheet.
                                if (fontId >= 0 && fontId < fontDownloadHelper.progress.length)
                                {
                                    int count = fontDownloadHelper.progress[fontId];
                                    if (count > 0)
                                        missingFonts.add(fontEntry);
                                }
                                hasDownloadableFonts = true;
                            }
                        }
                    }
                    // Example: font id 3 is missing with progress[3] = 2, and font id 5 is
                    // present. Then missingFonts is [3], hasDownloadableFonts is true and
                    // initialized stays false.
                    if (!hasDownloadableFonts)
                        fontDownloadHelper.initialized = true;
                    fontsToDownload = missingFonts;
                }
                if (fontsToDownload != null && !fontsToDownload.isEmpty())
                {
                    // Prompt user to download missing fonts
                    boolean networkAvailable = true;
                    try
                    {
                        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
                        networkAvailable = networkInfo != null && networkInfo.isConnected();
                    }
                    catch (SecurityException e)
                    {
                        // no network permission, assume available
                    }

                    // At most one dialog is shown per ready sheet. Every queued entry is still
                    // marked unlocked, including those past the first and all of them when the
                    // network is down, so none of them is offered again.
                    boolean dialogShown = false;
                    for (final FontManager.FontEntry entry : fontsToDownload)
                    {
                        // Marking the entry before the dialog means a later ready sheet cannot
                        // queue it a second time while this dialog is open.
                        entry.unlocked = true;
                        if (!dialogShown && networkAvailable)
                        {
                            dialogShown = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                            builder.setTitle(R.string.mor_alert_title_additional_font);
                            View view = View.inflate(dialogContext, R.layout.mor_checkbox_dialog, null);
                            View textView = view.findViewById(R.id.mor_checkbox_dialog_text);
                            if (textView instanceof TextView)
                                ((TextView) textView).setText(getString(R.string.mor_alert_font_is_downloadable_format, entry.name));
                            View checkBox = view.findViewById(R.id.mor_checkbox_dialog_check);
                            if (checkBox instanceof CheckBox)
                            {
                                CheckBox cb = (CheckBox) checkBox;
                                cb.setText(getString(R.string.mor_checkbox_dont_show_again));
                                // Checking the box clears showDownloadFontMessage. The font
                                // check above runs only while showDownloadFontMessage is true, so
                                // this stops all further prompts.
                                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                                {
                                    @Override
                                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                    {
                                        bookData.viewSettings.showDownloadFontMessage = !isChecked;
                                    }
                                });
                            }
                            builder.setView(view);
                            // The download starts only from the positive button. Cancel just
                            // closes the dialog and leaves the entry unlocked.
                            builder.setPositiveButton(R.string.mor_button_download, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    startFontDownload(MainActivity.this, entry);
                                    Toast.makeText(MainActivity.this, getString(R.string.mor_toast_download_font_start_format, entry.name), Toast.LENGTH_LONG).show();
                                }
                            });
                            builder.setNegativeButton(R.string.mor_button_cancel, null);
                            AlertDialog dialog = builder.create();
                            // Touches outside the dialog do not dismiss it, so the user has to
                            // pick download or cancel.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    }
                }
            }
        }

        @Override
        public final void onImageTap(SheetPage[] pages, int pageIndex, Rect rect)
        {
            showSeparationImage(MainActivity.this, pages, 0, rect);
        }

        @Override
        public final void onPageFling(PageSurface sheetPage, int x, int y, int velocity)
        {
            // Convert local coordinates to screen coordinates for gesture guide
            View view = sheetPage.getView();
            Rect rect = new Rect();
            // If the view has no visible rect, the coordinates are passed on still in local form.
            if (view.getGlobalVisibleRect(rect))
            {
                x += rect.left;
                y += rect.top;
            }
            if (gestureGuideCallback != null)
                gestureGuideCallback.onFlingDispatch(x, y, velocity);
        }
    };

    // ---- Anchor touch listener (link dispatch) ----

    final AnchorTouchListener anchorListener = new AnchorTouchListener()
    {
        @Override
        public final boolean onAnchorTouch(View view, AnchorInfo anchorInfo, float x, float y)
        {
            int type = anchorInfo.getAttrType();
            TocTable.TocEntry resolvedEntry;
            switch (type)
            {
                case 1:
                {
                    // Internal link - navigate to page position
                    resolvedEntry = null;
                    String label = anchorInfo.getAttrText();
                    if (label != null)
                    {
                        // Only one leading '#' is stripped, so "#ch2" is looked up as "ch2".
                        if (label.startsWith("#"))
                            label = label.substring(1);
                        if (bookTables != null)
                        {
                            // The mokuji link table is searched first. The hommon table is tried
                            // only when the mokuji table has no match.
                            TocTable mokujiTable = bookTables.linkMokujiTable;
                            if (mokujiTable != null)
                                resolvedEntry = mokujiTable.findByLabel(label);
                            if (resolvedEntry == null)
                            {
                                TocTable commonTable = bookTables.linkHommonTable;
                                if (commonTable != null)
                                    resolvedEntry = commonTable.findByLabel(label);
                            }
                            if (resolvedEntry != null)
                            {
                                type = resolvedEntry.textPointer;
                                gotoPage(type, -1, true);
                                return true;
                            }
                        }
                    }
                    // A label that is null or unresolved falls back to position 0, and the touch
                    // still counts as handled.
                    gotoPage(0, -1, true);
                    break;
                }

                case 2:
                    confirmOpenUrl(MainActivity.this, anchorInfo.getAttrText());
                    break;

                case 3:
                    displayImage(anchorInfo.getAttrText());
                    break;

                case 4:
                    playAudio(anchorInfo.getAttrText());
                    break;

                case 6:
                {
                    // "audio:" link - play it with the audio player at normal rate
                    String audioLink = anchorInfo.getAttrText();
                    // The six-character "audio:" prefix is removed, so "audio:track.mp3" plays
                    // "track.mp3" from offset 0. The rate is reset to 1.0 first. Links without the
                    // prefix, or with no audio player, do nothing but are still consumed.
                    if (audioLink.startsWith("audio:") && audioMedia != null)
                    {
                        audioMedia.setPlaybackRate(1.0F);
                        String audioName = audioLink.substring(6);
                        String audioPath = contentCallback.prepareAudioFile(audioName);
                        audioMedia.play(audioPath, 0, false, -1);
                    }
                    break;
                }

                case 7:
                    // Note link - look up the note table entry
                    if (noteTable != null)
                    {
                        String noteKey = anchorInfo.getAttrText();
                        // An unknown key shows nothing, yet the touch is still reported as
                        // handled.
                        NoteTable.NoteEntry noteEntry = noteTable.noteMap.get(noteKey);
                        if (noteEntry != null)
                            jumpTo(MainActivity.this, noteEntry.startPointer, noteEntry);
                    }
                    break;

                case 8:
                {
                    // Video playback - open it in SimpleVideoActivity
                    Intent intent = new Intent(MainActivity.this, SimpleVideoActivity.class);
                    ViewerInfo viewerInfo = bookData.mapper.getViewerInfo();
                    String tempDir = CacheFiles.getTempDir(MainActivity.this, contentId).getAbsolutePath();
                    String contentDir = viewerInfo.getContentDir(contentIndex);
                    String videoPath = anchorInfo.getAttrText();
                    // The film is copied out of the cache first, as its page does before playing it.
                    contentCallback.prepareVideoFile(videoPath.replaceFirst("^Video/", ""));
                    // The path is built as tempDir/contentDir/attrText. For example, ".../tmp" +
                    // "/" + "c01" + "/" + "v.mp4" gives ".../tmp/c01/v.mp4".
                    intent.setData(Uri.parse(tempDir + "/" + contentDir + "/" + videoPath));
                    startActivity(intent);
                    break;
                }

                case 9:
                {
                    // SVG area link - find matching area and dispatch
                    resolvedEntry = null;
                    // The area is matched by the link text and the touch point. With no match the
                    // touch is not consumed, so it reaches other handlers.
                    SvgAreaTable.SvgArea area = findLinkAt(anchorInfo.getAttrText(), x, y);
                    if (area == null)
                        return false;
                    switch (area.areaId)
                    {
                        // For areaId 1 the href is looked up in the hommon table only. The area is
                        // then re-dispatched through onAnchorTouch with a zero touch point.
                        case 1:
                            TocTable commonTable = bookTables.linkHommonTable;
                            if (commonTable != null)
                                resolvedEntry = commonTable.findByLabel(area.href);
                            if (resolvedEntry == null)
                                break;
                            anchorInfo = new AnchorInfo(area.href, area.areaId, resolvedEntry.textPointer);
                            onAnchorTouch(view, anchorInfo, 0, 0);
                            break;

                        case 2:
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                            // These area ids are re-dispatched with a zero third argument and a
                            // zero touch point.
                            anchorInfo = new AnchorInfo(area.href, area.areaId, 0);
                            onAnchorTouch(view, anchorInfo, 0, 0);
                            break;

                        default:
                            // Other area ids are ignored, but the touch still counts as handled.
                            break;
                    }
                    break;
                }

                // Unknown anchor types return false so the touch is not consumed.
                default:
                    return false;
            }
            return true;
        }
    };

    // ---- Menu / viewport controller ----

    final ViewportController menuListener = new ViewportController()
    {
        @Override
        public final void setScrollLocked(boolean lock)
        {
            // Locking hides the menus. Unlocking toggles the search result list instead of
            // reshowing them.
            if (lock)
            {
                hideMenus();
            }
            else if (searchView != null)
            {
                searchView.toggleResultList();
            }
        }

        @Override
        public final boolean isMenuShown()
        {
            if (menuView != null)
                return menuView.isShown();
            return false;
        }

        @Override
        public final void closeMenuView()
        {
            closeMenu(true);
        }

        @Override
        public final boolean isSearchShown()
        {
            // True when the search view is visible
            if (searchView != null)
                return searchView.isShown();
            return false;
        }

        @Override
        public final boolean isSelectionMenuShown()
        {
            // True when selection or marker menu is visible
            boolean hasSelection = selectionMenuView != null && selectionMenuView.isShown();
            // Reports true when either the selection menu or the marker menu is shown.
            if (!hasSelection && markerMenuView != null)
                return markerMenuView.isShown();
            return hasSelection;
        }

        @Override
        public final void closePopups()
        {
            closeFloatingMenus();
            dismissPopups();
        }
    };

    // ---- Audio playback listener ----

    private final MediaController2.PlayerListener mediaListener = new MediaController2.PlayerListener()
    {
        @Override
        public final void onPrepared(MediaController2 player)
        {
            if (player.getType() == 1)
            {
                // A type 1 player that has completed and is looping is resumed at once. In that case
                // reset and the menu fade-out are skipped.
                if (player.isCompleted() && player.isLooping())
                {
                    player.resume();
                    return;
                }
                player.reset();
                if (audioMenuView != null)
                {
                    AudioMenuView view = audioMenuView;
                    // The pending auto-hide is removed first so it cannot run after the buttons
                    // fade out.
                    view.removeCallbacks(view.autoCollapseTask);
                    // Animate expand/collapse buttons out
                    View expandLayout = view.findViewById(R.id.mor_layout_audio_menu_expand);
                    if (expandLayout != null && expandLayout.getVisibility() == View.VISIBLE)
                    {
                        expandLayout.setVisibility(View.INVISIBLE);
                        expandLayout.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.mor_fade_out));
                    }
                    View collapseLayout = view.findViewById(R.id.mor_layout_audio_menu_collapse);
                    if (collapseLayout != null && collapseLayout.getVisibility() == View.VISIBLE)
                    {
                        collapseLayout.setVisibility(View.INVISIBLE);
                        collapseLayout.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.mor_fade_out));
                    }
                }
                sheetView.clearSheetLayer();
            }
        }

        @Override
        public final void onStart(MediaController2 player)
        {
            if (player.getType() == 1)
            {
                if (audioMenuView != null)
                {
                    audioMenuView.updatePlayState();
                    // Show the menu with the current playback rate and hide it again after three seconds
                    AudioMenuView view = audioMenuView;
                    // Removing the callback before posting leaves only one pending hide, so the
                    // menu collapses 3000 ms after the latest start.
                    view.removeCallbacks(view.autoCollapseTask);
                    view.setPlaybackRate(view.audioMedia.getPlaybackRate());
                    view.expand();
                    view.postDelayed(view.autoCollapseTask, 3000L);
                    closeMenu(true);
                    // The audio book menu is closed so it is not expanded at the same time as the
                    // audio menu.
                    if (audioBookMenuView != null && audioBookMenuView.isShown() && audioBookMenuView.isExpanded())
                        audioBookMenuView.hideMenu();
                }
                sheetView.clearSheetLayer();
            }
        }

        @Override
        public final void onStop(MediaController2 player)
        {
            if (player.getType() == 1)
            {
                if (audioMenuView != null)
                    audioMenuView.updatePlayState();
            }
        }

        @Override
        public final void onCompletion(MediaController2 player)
        {
            if (player.getType() == 1)
            {
                if (audioMenuView != null)
                    audioMenuView.updatePlayState();
            }
        }

        @Override
        public final void onError(MediaController2 player, int errorCode)
        {
            // Only types 1 and 2 get a message. The player is stopped in every case except the
            // early return above.
            String message = null;
            switch (player.getType())
            {
                case 1:
                    message = getString(R.string.mor_alert_audio_failed);
                    break;
                case 2:
                    // Error -38 on a type 2 player returns before the stop below, so no dialog
                    // is shown and the player is left as it is.
                    if (errorCode == -38)
                        return;
                    message = getString(R.string.mor_alert_video_failed);
                    break;
            }
            if (message != null)
            {
                // Show error dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.mor_button_ok, null);
                builder.create().show();
            }
            // Stop the player on error
            if (player != null)
                player.stop();
        }
    };

    // ---- Video media view callback ----

    private VideoMediaView.VideoMediaViewCallback videoListener = new VideoMediaView.VideoMediaViewCallback()
    {
        @Override
        public final void onPreviousRequested()
        {
            // When the search window is shown, previous and next act on it instead of turning
            // pages.
            if (searchController != null && searchController.isWindowShown())
                searchController.turnToPreviousPage();
            else if (sheetView != null)
                sheetView.showPreviousPage();
        }

        @Override
        public final void onNextRequested()
        {
            if (searchController != null && searchController.isWindowShown())
                searchController.turnToNextPage();
            else if (sheetView != null)
                sheetView.showNextPage();
        }

        @Override
        public final void onFullScreenToggled(boolean isFullScreen)
        {
            // The audio menu layout is hidden in full screen and shown again when full screen
            // ends.
            View menuLayout = findViewById(R.id.mor_audio_menu_layout);
            if (menuLayout != null)
                menuLayout.setVisibility(isFullScreen ? View.INVISIBLE : View.VISIBLE);
        }
    };

    long startTime;

    // parsed content tables

    /**
     * Shows, moves and hides the gesture guide overlay in response to sheet gestures.
     */
    final GestureHandler gestureGuideCallback = new GestureHandler() {
        @Override
        public final boolean hideGuide() {
            // Every gesture callback returns false when there is no guide view or the user turned
            // the guide off. A null settings object counts as enabled.
            if (MainActivity.this.gestureGuideView == null) {
                return false;
            }
            ViewSettings viewState = MainActivity.this.bookData.viewSettings;
            if (viewState != null && !viewState.showGestureGuide) {
                return false;
            }
            MCBookGestureGuideView guideView = MainActivity.this.gestureGuideView;
            // The fade runs only when the guide is currently shown.
            if (guideView.getVisibility() == View.VISIBLE) {
                guideView.setVisibility(View.INVISIBLE);
                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(300);
                guideView.startAnimation(fadeOut);
            }
            return true;
        }

        @Override
        public final boolean onMoveBy(int x, int y, int fastForwardStatus) {
            if (MainActivity.this.gestureGuideView == null) {
                return false;
            }
            ViewSettings viewState = MainActivity.this.bookData.viewSettings;
            if (viewState != null && !viewState.showGestureGuide) {
                return false;
            }
            MCBookGestureGuideView guideView = MainActivity.this.gestureGuideView;
            guideView.moveGuide(x, y, fastForwardStatus);
            // The guide moves on every call, but the fade-in is started only on the transition
            // from hidden to shown, so repeated moves do not restart it.
            if (guideView.getVisibility() != View.VISIBLE) {
                guideView.setVisibility(View.VISIBLE);
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(300);
                guideView.startAnimation(fadeIn);
            }
            return true;
        }

        @Override
        public final boolean setHighlighted(View view, boolean alwaysShow) {
            if (MainActivity.this.gestureGuideView == null) {
                return false;
            }
            if (view instanceof SheetView) {
                SheetView sheetView = (SheetView) view;
                SheetInfo currentSheetInfo = sheetView.getCurrentSheetInfo();
                // A sheet with no current info marks the activity as separating and suppresses the
                // guide. The next call with info present clears the flag.
                if (currentSheetInfo == null) {
                    MainActivity.this.isSeparating = true;
                    return false;
                }
                MainActivity.this.isSeparating = false;
                // The guide is placed only on image-only pages or on popup sheets that are not the
                // last page. Other sheets fall through and still return true.
                if (sheetView.isImageOnlyPage() || (sheetView.popup && !currentSheetInfo.isLastPage())) {
                    Rect visibleRect = new Rect();
                    // When the view is not on screen, the view's own bounds at the origin are used
                    // so the guide still gets a position.
                    if (!view.getGlobalVisibleRect(visibleRect)) {
                        visibleRect.set(0, 0, view.getWidth(), view.getHeight());
                    }
                    ViewSettings viewState = MainActivity.this.bookData.viewSettings;
                    // alwaysShow overrides the user's gesture-guide setting. Only this method
                    // checks it.
                    if (!alwaysShow && viewState != null && !viewState.showGestureGuide) {
                        return false;
                    }
                    MCBookGestureGuideView guideView = MainActivity.this.gestureGuideView;
                    int readingDirection = (Integer) MainActivity.this.directionConfig.getValue();
                    int centerY = visibleRect.centerY();
                    int guideWidth = guideView.getWidth();
                    int guideHeight = guideView.getHeight();
                    int gravityForTurn;
                    int horizontalCenter;
                    // Reading direction 1 pins the guide to the left edge of the visible area, and
                    // anything else pins it to the right edge. With a visible rect from 0 to 1080
                    // and a 200 px guide, the left margin becomes 0 for direction 1 and 880
                    // otherwise.
                    if (readingDirection == 1) {
                        gravityForTurn = 1;
                        horizontalCenter = (guideWidth / 2) + visibleRect.left;
                    } else {
                        gravityForTurn = 4;
                        horizontalCenter = visibleRect.right - (guideWidth / 2);
                    }
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) guideView.getLayoutParams();
                    lp.gravity = Gravity.NO_GRAVITY;
                    lp.setMargins(horizontalCenter - (guideWidth / 2),
                            centerY - (guideHeight / 2),
                            guideView.getWidth() - (horizontalCenter + (guideWidth / 2)),
                            guideView.getHeight() - (centerY + (guideHeight / 2)));
                    guideView.setInfo(guideView.getResources().getString(R.string.mor_gesture_guide_next_page),
                            gravityForTurn, gravityForTurn, null);
                    guideView.setLayoutParams(lp);
                    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    fadeIn.setDuration(300);
                    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                    // The fade-out starts at 1300 ms, so the guide is fully visible from 300 ms to
                    // 1300 ms and gone by 1600 ms. The view's visibility flag is not changed here.
                    fadeOut.setStartOffset(1300);
                    fadeOut.setDuration(300);
                    AnimationSet animSet = new AnimationSet(true);
                    animSet.addAnimation(fadeIn);
                    animSet.addAnimation(fadeOut);
                    guideView.startAnimation(animSet);
                }
            }
            return true;
        }

        @Override
        public final boolean hideGuideNow() {
            if (MainActivity.this.gestureGuideView == null) {
                return false;
            }
            ViewSettings viewState = MainActivity.this.bookData.viewSettings;
            if (viewState != null && !viewState.showGestureGuide) {
                return false;
            }
            MCBookGestureGuideView guideView = MainActivity.this.gestureGuideView;
            // Clearing the animation stops any running fade, so the guide disappears at once
            // instead of finishing a pending one.
            guideView.setVisibility(View.INVISIBLE);
            guideView.clearAnimation();
            return true;
        }

        @Override
        public final boolean onFlingDispatch(int x, int y, int velocity) {
            if (MainActivity.this.gestureGuideView == null) {
                return false;
            }
            ViewSettings viewState = MainActivity.this.bookData.viewSettings;
            if (viewState != null && !viewState.showGestureGuide) {
                return false;
            }
            MCBookGestureGuideView guideView = MainActivity.this.gestureGuideView;
            guideView.moveGuide(x, y, velocity);
            return true;
        }
    };

    /**
     * Supplies raw bytes for gaiji, images and video posters drawn on a sheet. Each method returns
     * null when nothing can be read.
     */
    final SheetDrawUtils.SheetDrawCallback sheetDrawCallback = new SheetDrawUtils.SheetDrawCallback() {
        @Override
        public final void drawAlternateImage(Canvas canvas, Rect rect, SheetDrawUtils.SheetDrawParams drawParams) {
        }

        @Override
        public final byte[] getGaijiByteArray(SheetGaijiInfo sheetGaijiInfo) {
            ContentSource controller = MainActivity.this.bookController;
            BookTables tables = MainActivity.this.bookTables;
            String imageFile = sheetGaijiInfo.getpImgFile();
            // The result is null when there are no tables, no gaiji table, or no entry for the
            // image file.
            if (!(tables == null || tables.gaijiTable == null)) {
                FileNameMapTable.FileNameMapEntry entry = tables.gaijiTable.itemMap.get(imageFile);
                if (entry != null) {
                    String filePath;
                    // When a mimetype was found, the original file name is used as is. Otherwise
                    // the stored name is resolved under the content directory's Gaiji folder.
                    if (controller.mimetypeFound) {
                        filePath = entry.originalFileName;
                    } else {
                        filePath = ContentSources.resolveRelativePath(tables.contentDir + "/Gaiji/", entry.mccFileName);
                    }
                    return ContentFiles.readGaiji(controller, tables.bookPath, filePath);
                }
            }
            return null;
        }

        @Override
        public final byte[] getImageByteArray(SheetImgInfo sheetImgInfo, int pageIndex) {
            byte[] imageBytes;
            // Group mode 1 picks the best-fitting variant, 3 reads by page index, and 2 reads only
            // the alternate file. Any other mode tries the plain file first and falls back to the
            // alternate file when that read returns null.
            switch (sheetImgInfo.getGroupmode()) {
                case 1:
                    Rect rect = sheetImgInfo.getImgRect();
                    ContentSource controller = MainActivity.this.bookController;
                    BookTables tables = MainActivity.this.bookTables;
                    String filename = sheetImgInfo.getpImgFile();
                    int width = rect.width();
                    int height = rect.height();
                    GroupTable.GroupEntry group = ContentFiles.findImageGroup(tables, filename);
                    ImageTable.ImageEntry bestImage = null;
                    if (group != null && group.mccContentImage != null) {
                        ImageTable imageTable = group.mccContentImage;
                        if (imageTable.items != null) {
                            // pick the variant closest in aspect ratio, then closest in area
                            float aspectRatio = ((float) width) / ((float) height);
                            int imageArea = width * height;
                            float bestAspectDiff = Float.MAX_VALUE;
                            int bestAreaDiff = Integer.MAX_VALUE;
                            for (int i = 0; i < imageTable.items.length; i++) {
                                float aspectDiff;
                                int areaDiff;
                                int itemWidth = imageTable.items[i].width;
                                int itemHeight = imageTable.items[i].height;
                                // Items with a zero or negative side get the worst possible
                                // scores, so any item with valid dimensions that comes later
                                // replaces them. If every item is invalid, the first one is still
                                // chosen.
                                if (itemWidth <= 0 || itemHeight <= 0) {
                                    aspectDiff = Float.MAX_VALUE;
                                    areaDiff = Integer.MAX_VALUE;
                                } else {
                                    float itemAspect = ((float) itemWidth) / ((float) itemHeight);
                                    int itemArea = itemWidth * itemHeight;
                                    if (itemAspect <= aspectRatio) {
                                        aspectDiff = itemAspect / aspectRatio;
                                    } else {
                                        aspectDiff = aspectRatio / itemAspect;
                                    }
                                    aspectDiff = Math.abs(aspectDiff - 1.0f);
                                    areaDiff = Math.abs(itemArea - imageArea);
                                }
                                // The first item is always taken, so a non-empty list always
                                // yields a candidate. Later items replace it only when strictly
                                // better, so on a full tie the earlier item in the table is kept.
                                if (bestImage == null) {
                                    bestImage = imageTable.items[i];
                                } else if (bestAspectDiff == aspectDiff) {
                                    if (bestAreaDiff <= areaDiff) {
                                        continue;
                                    }
                                    bestImage = imageTable.items[i];
                                } else {
                                    if (!(bestAspectDiff > aspectDiff)) {
                                        continue;
                                    }
                                    bestImage = imageTable.items[i];
                                }
                                bestAspectDiff = aspectDiff;
                                bestAreaDiff = areaDiff;
                            }
                        }
                        return ContentFiles.readImageEntry(controller, tables, group.directoryName, bestImage);
                    }
                    return null;
                case 3:
                    return ContentFiles.readImage(MainActivity.this.bookController, MainActivity.this.bookTables, sheetImgInfo.getpImgFile(), pageIndex);
                case 2:
                    return ContentFiles.readAltFile(MainActivity.this.bookController, MainActivity.this.bookTables, sheetImgInfo.getpImgFile());
                default:
                    imageBytes = ContentFiles.readFile(MainActivity.this.bookController, MainActivity.this.bookTables, sheetImgInfo.getpImgFile());
                    if (imageBytes == null) {
                        return ContentFiles.readAltFile(MainActivity.this.bookController, MainActivity.this.bookTables, sheetImgInfo.getpImgFile());
                    }
                    return imageBytes;
            }
        }

        @Override
        public final byte[] getVideoPosterByteArray(SheetVideoInfo sheetVideoInfo) {
            String posterFile = sheetVideoInfo.getpPosterFile();
            byte[] posterBytes;
            // A video without a poster file gets no image. A failed read of the poster falls back
            // to the alternate file.
            if (posterFile != null) {
                posterBytes = ContentFiles.readFile(MainActivity.this.bookController, MainActivity.this.bookTables, posterFile);
                if (posterBytes == null) {
                    return ContentFiles.readAltFile(MainActivity.this.bookController, MainActivity.this.bookTables, posterFile);
                }
                return posterBytes;
            }
            return null;
        }
    };

    final PageContent contentCallback = new PageContent() {
        @Override
        public final String getHeadlineText(int bookPos, int pageTextPos) {
            LabelTable labelTable = null;
            SyncTable soundTable = null;
            if (MainActivity.this.bookTables != null) {
                labelTable = MainActivity.this.bookTables.hashiraTable;
                soundTable = MainActivity.this.bookTables.soundTable;
            }
            // Without loaded tables, the caption is built with null label and sound tables.
            return ViewerStrings.getAudioSyncCaption(MainActivity.this, labelTable, null, soundTable, bookPos, pageTextPos);
        }

        @Override
        public final String getAudioFilePath(String audioFilename) {
            return CacheFiles.getTempDir(MainActivity.this, MainActivity.this.contentId).getAbsolutePath() + "/" + CacheFiles.getAudioPath(MainActivity.this.userId, audioFilename);
        }

        @Override
        public final PageContent.PageData getPageData(int pageNumber) {
            PageContent.PageData pageData = null;
            if (MainActivity.this.bookTables != null) {
                FigureTable refImageTable = MainActivity.this.bookTables.refImageTable;
                if (refImageTable != null) {
                    FigureTable.FigureEntry matchingFigure = null;
                    if (refImageTable.items != null) {
                        // The whole table is scanned, so the winner is the last entry in table
                        // order whose text position is strictly below pageNumber. A figure
                        // positioned exactly at pageNumber is never chosen.
                        for (int i = 0; i < refImageTable.items.length; i++) {
                            if (refImageTable.items[i].textPosition < pageNumber) {
                                matchingFigure = refImageTable.items[i];
                            }
                        }
                    }
                    FigureTable.FigureEntry figureEntry = matchingFigure;
                    if (figureEntry != null) {
                        GroupTable imageGroupTable = MainActivity.this.bookTables.imageGroupTable;
                        GroupTable.GroupEntry groupEntry = imageGroupTable != null ? imageGroupTable.findGroup(figureEntry.fileName) : null;
                        if (groupEntry != null) {
                            ImageTable imageTable = groupEntry.mccContentImage;
                            // A matched group with no image list makes the whole call return null
                            // rather than falling back to the single-file branch.
                            if (imageTable == null || imageTable.items == null) {
                                return null;
                            }
                            pageData = new PageContent.PageData();
                            pageData.images = new byte[imageTable.items.length][];
                            // One image is read per group item by its index. Entries can be null
                            // when a read fails, and the array length still equals the item count.
                            for (int i2 = 0; i2 < imageTable.items.length; i2++) {
                                pageData.images[i2] = ContentFiles.readImage(MainActivity.this.bookController, MainActivity.this.bookTables, groupEntry.groupName, i2);
                            }
                            pageData.text = figureEntry.title;
                            pageData.title = figureEntry.caption;
                        } else {
                            // Without a matching group, the figure's own file is read as a single
                            // image.
                            PageContent.PageData pageData2 = new PageContent.PageData();
                            pageData2.images = new byte[1][];
                            pageData2.images[0] = ContentFiles.readFile(MainActivity.this.bookController, MainActivity.this.bookTables, figureEntry.fileName);
                            pageData2.text = figureEntry.title;
                            pageData2.title = figureEntry.caption;
                            pageData = pageData2;
                        }
                    }
                }
            }
            return pageData;
        }

        @Override
        public final Rect[] getHitRects(Rect rect) {
            AnchorInfo hitInfo = null;
            if (MainActivity.this.bookData.mapper != null) {
                hitInfo = MainActivity.this.bookData.mapper.getAnchorInfo(rect.centerX(), rect.centerY());
            }
            if (hitInfo != null && hitInfo.getAttrText() != null) {
                // the attribute text carries an 8-character prefix before the link label
                String anchorId = hitInfo.getAttrText().substring(8);
                LinkTable linkTable = MainActivity.this.bookTables != null ? MainActivity.this.bookTables.linkSvgTable : null;
                SvgAreaTable svgArea = null;
                if (linkTable != null) {
                    if (linkTable.items != null) {
                        // Only the first link whose label matches the anchor supplies the areas.
                        // The result is null when no link matches or the matched link has no
                        // areas.
                        for (int i = 0; i < linkTable.items.length; i++) {
                            LinkTable.LinkEntry link = linkTable.items[i];
                            if (TextUtils.equals(anchorId, link.label)) {
                                svgArea = link.linkSVGArea;
                                break;
                            }
                        }
                    }
                    SvgAreaTable table = svgArea;
                    if (table != null && table.items != null) {
                        Rect[] rects = new Rect[table.items.length];
                        for (int i2 = 0; i2 < table.items.length; i2++) {
                            // SVG area coordinates are fractions of the hit rect. With rect.left
                            // 100, width 200, x 0.25 and width 0.5, the result runs from 150 to
                            // 250. Each edge is rounded on its own, so the pixel width can differ
                            // by one from width times the fraction.
                            rects[i2] = new Rect(rect.left + Math.round(table.items[i2].x * ((float) rect.width())), rect.top + Math.round(table.items[i2].y * ((float) rect.height())), rect.left + Math.round((table.items[i2].x + table.items[i2].width) * ((float) rect.width())), rect.top + Math.round((table.items[i2].y + table.items[i2].height) * ((float) rect.height())));
                        }
                        return rects;
                    }
                }
            }
            return null;
        }

        @Override
        public final String prepareAudioFile(String str) {
            FileNameTable audioTable = MainActivity.this.bookTables.audioTable;
            String str2 = null;
            if (audioTable != null) {
                FileNameTable.FileNameEntry fileNameEntry = audioTable.itemMap.get(str);
                if (fileNameEntry != null) {
                    str2 = fileNameEntry.mccFileName;
                }
            }
            // The cache entry is copied under the stored file name, but the returned path is built
            // from the requested name.
            if (str2 != null) {
                File audioDirectory = CacheFiles.getCacheDirFor(MainActivity.this, MainActivity.this.contentId);
                File destinationDirectory = CacheFiles.getTempDir(MainActivity.this, MainActivity.this.contentId);
                String folder = CacheFiles.getAudioPath(MainActivity.this.userId, str2);
                CacheFiles.copyCacheEntry(MainActivity.this.bookData.mapper, audioDirectory, destinationDirectory, folder);
                return destinationDirectory.getAbsolutePath() + "/" + CacheFiles.getAudioPath(MainActivity.this.userId, str);
            }
            return null;
        }

        @Override
        public final String prepareVideoFile(String textId) {
            VideoTable videoTable = MainActivity.this.bookTables.videoTable;
            String str = null;
            if (videoTable != null) {
                VideoTable.VideoItem videoItem = videoTable.itemMap.get(textId);
                if (videoItem != null) {
                    str = videoItem.mccFileName;
                }
            }
            // Same copy-then-return scheme as prepareAudioFile, but it uses the video table and
            // video paths.
            if (str != null) {
                File audioDirectory = CacheFiles.getCacheDirFor(MainActivity.this, MainActivity.this.contentId);
                File destinationDirectory = CacheFiles.getTempDir(MainActivity.this, MainActivity.this.contentId);
                String folder = CacheFiles.getVideoPath(MainActivity.this.userId, str);
                CacheFiles.copyCacheEntry(MainActivity.this.bookData.mapper, audioDirectory, destinationDirectory, folder);
                return destinationDirectory.getAbsolutePath() + "/" + CacheFiles.getVideoPath(MainActivity.this.userId, textId);
            }
            return null;
        }
    };

    private final ConfigView.ConfigViewListener configCallback = new ConfigView.ConfigViewListener() {
        @Override
        public final void onBarIconClicked() {
            MainActivity.this.dismissDialog();
        }

        @Override
        public final void onTapAreaSettingClicked() {
            MainActivity.this.dismissDialog();
            MainActivity.this.hideMenus();
            MainActivity.showTapAreaSetting(MainActivity.this);
        }

        @Override
        public final void onDefaultClicked() {
            ViewSettings viewState = MainActivity.this.bookData.viewSettings;
            DisplaySettings displayState = MainActivity.this.bookData.viewState;
            ViewerInfo viewerInfo = MainActivity.this.bookData.mapper.getViewerInfo();
            SettingsCopier.readDisplayRotation(viewerInfo, viewState);
            SettingsCopier.readSearchEngine(viewerInfo, displayState);
            MainActivity.this.applyOrientationSetting();
            SheetParams params = MainActivity.this.bookData.sheet;
            SettingsCopier.readSheetParams(viewerInfo, params);
            // Font numbers are resolved after the default params are read and before they reach
            // the sheet view, so the view never receives unresolved fonts.
            BookUtils.resolveFontNumbers(viewerInfo, params);
            MainActivity.this.sheetView.updateParams(params);
            // The config view may be absent, and only its font summary needs refreshing.
            if (MainActivity.this.configView != null) {
                MainActivity.this.configView.updateFontSummary();
            }
        }
    };

    final IndexListView.IndexSelectionListener indexListener = new IndexListView.IndexSelectionListener() {
        @Override
        public final void onPageSelected(int i) {
            // The dialog is dismissed after navigation has been requested.
            MainActivity.this.gotoPage(i, -1, true);
            MainActivity.this.indexDialog.dismiss();
        }

        @Override
        public final void onItemSelected(int i) {
            MainActivity.this.openIndexPage(i);
        }
    };

    private final PopupSelectionMenuView.PopupSelectionMenuEventListener selectionMenuCallback = new PopupSelectionMenuView.PopupSelectionMenuEventListener() {
        @Override
        public final void onBookmark(int i) {
            MainActivity.this.closeFloatingMenus();
            MainActivity.this.dismissPopups();
            MainActivity.this.clearPendingState();
            MainActivity.this.userdataListener.addBookmark(i);
        }

        @Override
        public final void onWebSearch(int i, int i2) {
            MainActivity.this.closeFloatingMenus();
            MainActivity.this.dismissPopups();
            String text = MainActivity.this.bookData.mapper.getTextByPosition(i, i2, -1);
            // Texts longer than 100 characters are rejected, and the message shows both the limit
            // and the actual length. Exactly 100 characters is allowed.
            if (text.length() > 100) {
                MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_error_web_search_length, 100, text.length()));
            } else {
                MainActivity.searchWeb(MainActivity.this, text);
            }
        }

        @Override
        public final void onAudiobookPlay(int startPosition, int endPosition, boolean canResume) {
            int startPos;
            int endPos;
            // The selection is cleared only when playback cannot resume, so a resumable play keeps
            // the highlighted range.
            if (!canResume) {
                MainActivity.this.sheetView.clearSelection();
            }
            MainActivity.this.closeFloatingMenus();
            MainActivity.this.dismissPopups();
            if (MainActivity.this.audioBook != null) {
                if (MainActivity.this.bookTables != null && MainActivity.this.currentSection != null) {
                    // Selection positions are made relative to the current text range's start
                    // pointer before playback. Start 1500 with startTextPointer 1200 plays from
                    // 300. Without both tables and a range, the absolute positions are passed
                    // unchanged.
                    startPos = startPosition - MainActivity.this.currentSection.startTextPointer;
                    endPos = endPosition - MainActivity.this.currentSection.startTextPointer;
                } else {
                    startPos = startPosition;
                    endPos = endPosition;
                }
                MainActivity.this.audioBook.playFrom(startPos, endPos, canResume);
            }
        }

        @Override
        public final boolean onMarkerColorSelected(int startPosition, int endPosition, int backcolor) {
            MainActivity.this.closeFloatingMenus();
            MainActivity.this.dismissPopups();
            MainActivity.this.clearPendingState();
            MainActivity.this.userdataListener.addHighlight(startPosition, endPosition, backcolor);
            return true;
        }

        @Override
        public final void onBody(int position, int bodyFrameIndex) {
            MainActivity.this.closeFloatingMenus();
            MainActivity.this.dismissPopups();
            String bodyText = MainActivity.this.bookData.mapper.getTextByPosition(position, bodyFrameIndex, -1);
            MainActivity.this.showSearch(bodyText, position);
        }

        @Override
        public final void onMemo(int position, int endPosition) {
            // The text is read before the pending state and menus are cleared, while the positions
            // still match the selection.
            String memoSeed = MainActivity.this.bookData.mapper.getTextByPosition(position, endPosition, -1);
            MainActivity.this.clearPendingState();
            MainActivity.this.closeFloatingMenus();
            MainActivity.this.dismissPopups();
            int count = MainActivity.this.memos.size();
            // Duplicates are detected by start position only. The first memo with the same start
            // opens a yes/no prompt, and a new memo is not created in that case.
            for (int i = 0; i < count; i++) {
                if (MainActivity.this.memos.get(i).startPosition == position) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this.dialogContext);
                    builder.setMessage(R.string.mor_alert_duplicate_memo_position);
                    builder.setPositiveButton(R.string.mor_button_yes, new DuplicateMemoListener(MainActivity.this, i));
                    builder.setNegativeButton(R.string.mor_button_no, null);
                    builder.setCancelable(true);
                    builder.show();
                    return;
                }
            }
            // An index of -1 requests a new memo rather than an edit of an existing one.
            MainActivity.this.showMemoEditDialog(-1, memoSeed, position, endPosition, MainActivity.this.formatBookmarkDate(), null);
        }

        @Override
        public final void onShare(int i, int i2) {
            MainActivity.this.closeFloatingMenus();
            MainActivity.this.dismissPopups();
            String text = MainActivity.this.bookData.mapper.getTextByPosition(i, i2, -1);
            // Same 100-character limit as web search.
            if (text.length() > 100) {
                MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_error_share_length, 100, text.length()));
            } else {
                MainActivity.shareText(MainActivity.this, text);
            }
        }
    };

    final PopupMarkerMenuView.MarkerMenuEventListener markerMenuCallback = new PopupMarkerMenuView.MarkerMenuEventListener() {
        @Override
        public final void onMarkerDelete(int position) {
            MainActivity.this.closeFloatingMenus();
            MainActivity.this.dismissPopups();
            MainActivity.this.userdataListener.removeHighlight(position);
        }

        @Override
        public final void onMarkerColorChosen(int startPosition, int endPosition) {
            MainActivity.this.closeFloatingMenus();
            MainActivity.this.dismissPopups();
            MainActivity.this.clearPendingState();
            MainActivity.this.userdataListener.setHighlightColor(startPosition, endPosition);
        }
    };

	/**
	 * シート上のしおり・マーカー・箇所の操作
	 */
	final SheetUserDataOverlay.Listener sheetListener2 = new SheetUserDataOverlay.Listener() {

		@Override
		public final void onBookmarkSelected(final int index) {
			// Ignore taps while a bookmark dialog is already open so that two dialogs never stack.
			if (bookmarkDialog != null && bookmarkDialog.isShowing()) {
				return;
			}
			closeFloatingMenus();
			dismissPopups();

			Bookmark bookmark = bookmarks.get(index);

			// show dialog with delete and editbox
			final InputFilter[] filterArray = new InputFilter[1];
			// Bookmark labels are limited to 20 characters.
			final int maxLength = 20;
			filterArray[0] = new InputFilter.LengthFilter(maxLength);
			View view = View.inflate(dialogContext,
					R.layout.mor_bookmark_dialog, null);
			final EditText field1 = (EditText) view
					.findViewById(R.id.mor_bookmark_dialog_label);
			final String label = bookmark.label;
			field1.setText(label);
			field1.setFilters(filterArray);
			view.findViewById(R.id.mor_bookmark_dialog_delete)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public final void onClick(View view) {
							bookmarkDialog.dismiss();
							userdataListener.removeBookmark(index);
						}
					});
			// Window attributes are changed after show(), once the dialog has its window.
			bookmarkDialog = new AlertDialog.Builder(dialogContext).setView(
					view).show();

			WindowManager.LayoutParams layoutParams = bookmarkDialog
					.getWindow().getAttributes();
			layoutParams.gravity = Gravity.TOP;
			bookmarkDialog.getWindow().setAttributes(layoutParams);

			bookmarkDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						/*
						 * edited label or pressed BACK
						 */
						@Override
						public final void onCancel(DialogInterface dlg) {
							// Edits are saved only here, on cancel (BACK or touching outside), and
							// only when the text differs from the original label. The delete
							// button calls dismiss, which does not fire this listener, so a
							// pending rename is discarded on delete.
							bookmarkDialog = null;
							String name = field1.getText().toString();
							if (!TextUtils.equals(name, label)) {
								userdataListener.setBookmarkLabel(index, name);
							}
							dlg.dismiss();
						}
					});

			bookmarkDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			bookmarkDialog.setCanceledOnTouchOutside(true);
		}

		@Override
		public final void onMarkerSelected(Rect marker, int startPointer) {
			closeFloatingMenus();
			// The popup is created and added to the popup layout only once, then reused for later
			// drags.
			if (markerMenuView == null) {
				markerMenuView = new PopupMarkerMenuView(contextDialog);
				markerMenuView.setVisibility(View.INVISIBLE);
				RelativeLayout frameLayout = (RelativeLayout) findViewById(R.id.mor_popup_layout);
				frameLayout.addView(markerMenuView);
				markerMenuView
						.setPopupMarkerMenuEventListener(markerMenuCallback);
			}
			markerMenuView.setSelectionInfo(startPointer);
			markerMenuView.setEditMode(false);

			int mode;
			// Sheet mode 1 is passed through as 1; any other value becomes 0.
			if (directionConfig.getValue().intValue() == 1) {
				mode = 1;
			} else {
				mode = 0;
			}

			markerMenuView.showAt(marker, mode);
		}

		@Override
		public final void onMemoSelected(int pos) {
			openIndexPage(pos);
		}
	};

	/**
	 * メニューの項目を操作
	 */
	private final MenuView.MenuEventListener menuListener2 = new MenuView.MenuEventListener() {

		/**
		 * 閉じるボタン
		 */
		@Override
		public final void onHome() {
			exitViewer();
		}

		/**
		 * ブックマーク追加
		 */
		@Override
		public final void onAddBookmark() {
			int currentTextPointer = sheetView.getTextPositionHead();
			int pointer;
			if (currentSection != null) {
				// The sheet reports positions relative to the current range; adding the range
				// start gives the absolute pointer. For example, head 150 with a start of 1000
				// stores 1150.
				pointer = currentTextPointer + currentSection.startTextPointer;
	        } else {
	        	pointer = currentTextPointer;
	        }

			userdataListener.addBookmark(pointer);
			closeMenu(true);
		}

		/**
		 * 一覧表示
		 */
		@Override
		public final void onList() {
			ViewerMenu menu = bookmarkView;
			// The list always opens on its first tab.
			if (menu.configView != null) {
				menu.configView.scrollToOffset(0);
			}
			bookmarkView.show(false);
		}

		/**
		 * 目次ダイアログ
		 */
		@Override
		public final void onShowIndex() {
			if (indexDialog != null && indexDialog.isShowing()) {
				return;
			}

			int textPointer = sheetView.getDisplayTextPosition();
			int sectionLength = sheetView.getSectionLength();

			indexDialog = new Dialog(
					dialogContext,
					ViewerUtils
							.getThemeResourceId(dialogContext,
									R.attr.mcbookLeftDrawerDialogStyle));
			IndexListView view = new IndexListView(dialogContext,
					textPointer, sectionLength, bookTables, indexListener,
					userdataListener);

			// The window size set below decides the final size.
			indexDialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			indexDialog.setCancelable(true);
			indexDialog.setCanceledOnTouchOutside(true);

			WindowManager.LayoutParams layoutParams = indexDialog
					.getWindow().getAttributes();

			// A fixed width, full height and left gravity make the index appear as a drawer along
			// the left edge.
			int width = getResources().getDimensionPixelSize(R.dimen.mor_index_list_width);

			layoutParams.width = width;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

			layoutParams.gravity = Gravity.LEFT;
			indexDialog.getWindow().setAttributes(layoutParams);
			indexDialog.show();
		}

		/**
		 * 次へ進む
		 */
		@Override
		public final void onHistoryForward() {
			if (history != null) {
				History h = history;
				int textPointer = sheetView.getTextPositionHead();
				// The current head position is written into the present slot before moving, so
				// coming back later returns to where the reader left off. For example, with
				// positions [10, 50, 90], index 1 and head 60, the list becomes [10, 60, 90], the
				// index becomes 2 and onPageSelected receives 90.
				int next = h.index + 1;
				if (next >= 0 && next < h.positions.size()) {
					if (h.index >= 0 && h.index < h.positions.size()) {
						h.positions.set(h.index, textPointer);
					}
					h.index = next;
					if (h.listener != null) {
						h.listener.onPageSelected(h.positions.get(next).intValue());
					}
				}
			}
		}

		/**
		 * 戻る
		 */
		@Override
		public final void onHistoryBack() {
			if (history != null) {
				History h = history;
				int textPointer = sheetView.getTextPositionHead();
				// This mirrors onHistoryForward. Nothing happens at the first slot, and the
				// present slot is saved before stepping back.
				int previous = h.index - 1;
				if (previous >= 0 && previous < h.positions.size()) {
					if (h.index >= 0 && h.index < h.positions.size()) {
						h.positions.set(h.index, textPointer);
					}
					h.index = previous;
					if (h.listener != null) {
						h.listener.onPageChosen(h.positions.get(previous).intValue());
					}
				}
			}
		}

		/**
		 * せっていをひらく
		 */
		@Override
		public final void onDownloadFont() {
			closeMenu(true);
			showConfigDialog(true);
			// The config view may still be null after showConfigDialog. The font and download
			// subviews are created lazily before switching to the download view.
			if (configView != null) {
				configView.showMainList();
				ConfigView view = configView;
				if (view.fontList == null) {
					view.createFontList();
				}
				if (view.fontDownloadView == null) {
					view.createFontDownloadView();
				}
				view.updateFontDownloadViews();
				view.switchView(view.mainList, view.fontDownloadView, false, true);
			}
		}
	};

	/**
	 * メニュー項目のクリック
	 */
	private final View.OnClickListener menuItemClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			int id = view.getId();
			if (id == 1) {
				closeMenu(true);
				bookmarkView.dismiss();
				showSearch("", -1);
				return;
			}
			if (id == 4) {
				closeMenu(true);
				bookmarkView.dismiss();
				showConfigDialog(true);
				return;
			}
			if (id == 5) {
				bookmarkView.dismiss();
				return;
			}
			if (id == 6) {
				bookmarkView.dismiss();
				return;
			}
			if (id == 7) {
				bookmarkView.dismiss();
				closeMenu(true);
				final MainActivity activity = MainActivity.this;
				File helpDir = new File(CacheFiles.getCacheDirFor(activity, activity.contentId), "Help");
				String indexHtml = null;
				ZipInputStream zipStream = null;
				try {
					zipStream = new ZipInputStream(activity.getResources().openRawResource(R.raw.mor_help));
					String indexFileName = activity.getString(R.string.mor_help_index_filename);
					byte[] buffer = new byte[8192];
					ZipEntry entry;
					while ((entry = zipStream.getNextEntry()) != null) {
						File entryFile = new File(helpDir, entry.getName());
						if (entry.isDirectory()) {
							entryFile.mkdirs();
							continue;
						}
						// The index page is kept in memory and loaded below with the help
						// directory as its base, so its relative links resolve to the extracted
						// files.
						if (TextUtils.equals(entry.getName(), indexFileName)) {
							// 目次ファイルは保存せず文字列として読み込む
							ByteArrayOutputStream byteStream = null;
							try {
								byteStream = new ByteArrayOutputStream();
								BookUtils.copyStream(zipStream, byteStream, buffer);
								indexHtml = byteStream.toString("UTF-8");
							} catch (IOException e) {
								throw e;
							} finally {
								ViewerUtils.closeQuietly(byteStream);
							}
						} else if (!entryFile.exists()) {
							OutputStream fileStream = null;
							try {
								FileUtils.createParentDirs(entryFile);
								fileStream = new FileOutputStream(entryFile);
								BookUtils.copyStream(zipStream, fileStream, buffer);
							} catch (IOException e) {
								entryFile.delete();
								throw e;
							} finally {
								ViewerUtils.closeQuietly(fileStream);
							}
						}
					}
				} catch (IOException e) {
					showMessage(activity, activity.getString(R.string.mor_alert_no_storage));
					return;
				} finally {
					ViewerUtils.closeQuietly(zipStream);
				}
				final View helpView = View.inflate(activity.dialogContext, R.layout.mor_help, null);
				View webViewCandidate = helpView.findViewById(R.id.mor_help_webview);
				if (webViewCandidate instanceof WebView) {
					WebView webView = (WebView) webViewCandidate;
					webView.setBackgroundColor(0);
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {
							// The dialog is built only after the page finishes loading, so it
							// opens with the content already rendered.
							view.setWebViewClient(new WebViewClient());
							new AlertDialog.Builder(activity.dialogContext).setView(helpView).show();
						}
					});
					webView.loadDataWithBaseURL("file://" + helpDir.getAbsolutePath() + "/", indexHtml, "text/html", "UTF-8",
							null);
				}
				return;
			}
			if (id == 8) {
				bookmarkView.dismiss();
				closeMenu(true);
				final MainActivity activity = MainActivity.this;
				View infoView = View.inflate(activity.dialogContext, R.layout.mor_book_info, null);
				ViewerInfo info = activity.bookData.mapper.getViewerInfo();
				BookData2 document = AppState.getInstance().bookData;
				BookInfoTable header;
				BookInfoTable.BookInfo metadata;
				// Without a document or header, metadata is null and the title, author and
				// publisher keep their layout values.
				if (document != null && (header = document.bookInfo) != null) {
					metadata = header.item;
				} else {
					metadata = null;
				}
				byte[] coverImage = info.getCoverImage();
				// The cover is made visible only when the bytes decode to a bitmap.
				if (coverImage != null) {
					Bitmap bitmap = BitmapUtils.decodeByteArray(coverImage, 0, coverImage.length);
					if (bitmap != null) {
						ImageView coverView = (ImageView) infoView.findViewById(R.id.mor_info_cover);
						coverView.setImageBitmap(bitmap);
						coverView.setVisibility(View.VISIBLE);
					}
				}
				if (metadata != null) {
					((TextView) infoView.findViewById(R.id.mor_info_title)).setText(metadata.bookName);
				}
				if (metadata != null) {
					((TextView) infoView.findViewById(R.id.mor_info_author)).setText(metadata.authorName1);
				}
				if (metadata != null) {
					((TextView) infoView.findViewById(R.id.mor_info_publisher)).setText(metadata.publisherName);
				}
				String colophoneText = info.getColophoneText();
				if (colophoneText != null) {
					((TextView) infoView.findViewById(R.id.mor_info_colophon)).setText(colophoneText);
				}
				infoView.findViewById(R.id.mor_info_about_viewer).setOnClickListener(new ViewerInfoClickListener(activity));
				new AlertDialog.Builder(activity.dialogContext).setTitle(R.string.mor_menu_info)
						.setPositiveButton(R.string.mor_button_close, null).setView(infoView).show();
			}
		}
	};

	/**
	 * 長押しでボタンの説明をトースト表示
	 */
	private final View.OnLongClickListener menuItemLongClickListener = new View.OnLongClickListener() {
		@Override
		public final boolean onLongClick(View view) {
			CharSequence description = view.getContentDescription();
			if (description != null) {
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				Rect frame = new Rect();
				view.getWindowVisibleDisplayFrame(frame);
				int left = location[0] - frame.left;
				int top = location[1] - frame.top;
				int width = view.getWidth();
				int height = view.getHeight();
				Toast toast = Toast.makeText(MainActivity.this, description, Toast.LENGTH_SHORT);
				int xOffset = left + width / 2;
				int horizontalGravity;
				// The toast anchors to whichever horizontal half holds the view's centre, with the
				// offset measured from that edge. For example, in a frame 1000 wide, a view at 800
				// with width 100 has its centre at 850, so the toast uses RIGHT with an offset of
				// 150.
				if (xOffset < frame.width() / 2) {
					horizontalGravity = Gravity.LEFT;
				} else {
					horizontalGravity = Gravity.RIGHT;
					xOffset = frame.width() - xOffset;
				}
				int gravity;
				int yOffset;
				// Views in the top quarter get the toast just below them; all others get it above,
				// measured from the bottom.
				if (top < frame.height() / 4) {
					gravity = horizontalGravity | Gravity.TOP;
					yOffset = top + height;
				} else {
					gravity = horizontalGravity | Gravity.BOTTOM;
					yOffset = frame.height() - top;
				}
				toast.setGravity(gravity, xOffset, yOffset);
				toast.show();
			}
			// The long press is always consumed, even when there is no description to show.
			return true;
		}
	};

    /**
     * Annotation store backed by the in-memory lists. Every mutator follows the same order: update
     * the list, persist the change, notify listeners, show a toast, then apply the user data. The
     * apply code is 0 for an add, 2 for a change and 1 for a removal. If a list is null, or an
     * index is out of range, the call does nothing and gives no message.
     */
    final PreferenceStore userdataListener = new PreferenceStore() {
        @Override
        public final List<Bookmark> getBookmarks() {
            // Returns the live list rather than a copy, so callers see later changes and can
            // mutate it.
            return MainActivity.this.bookmarks;
        }

        @Override
        public final void addBookmark(int pos) {
            if (MainActivity.this.bookmarks != null) {
                // Only one bookmark may exist per position. A duplicate is rejected with a toast
                // naming the existing bookmark's label, and nothing is saved.
                for (Bookmark b : MainActivity.this.bookmarks) {
                    if (pos == b.position) {
                        MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_bookmark_resist_duplicate, new Object[]{b.label}));
                        return;
                    }
                }
                Bookmark bookmark = new Bookmark(pos, MainActivity.this.formatBookmarkDate());
                MainActivity.this.bookmarks.add(bookmark);
                BookmarkStore.saveAnnotation(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, bookmark, true);
                MainActivity.refreshSheet(MainActivity.this);
                MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_bookmark_resist_completed));
                MCBookUserdataContainer userdata = MainActivity.createUserdataContainer(MainActivity.this, bookmark);
                MainActivity.this.applyUserdata(0, userdata);
            }
        }

        @Override
        public final void setHighlightColor(int highlightIndex, int color) {
            if (MainActivity.this.highlights != null && highlightIndex >= 0 && highlightIndex < MainActivity.this.highlights.size()) {
                Highlight highlight = (Highlight) MainActivity.this.highlights.get(highlightIndex);
                // The highlight is changed in place, so every holder of the list sees the new
                // color before it is stored.
                highlight.color = color;
                MarkersTable.updateMarker(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, highlight);
                MainActivity.refreshSheet(MainActivity.this);
                MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_change_marker_color));
                MCBookUserdataContainer userdata = MainActivity.createUserdataContainer(MainActivity.this, highlight);
                MainActivity.this.applyUserdata(2, userdata);
            }
        }

        @Override
        public final void addHighlight(int start, int end, int option) {
            if (MainActivity.this.highlights != null) {
                // The highlighted text is captured once, when the highlight is created. It is not
                // refreshed if the mapping changes later.
                Highlight h = new Highlight(start, end, option, MainActivity.this.bookData.mapper.getTextByPosition(start, end, -1));
                MainActivity.this.highlights.add(h);
                MarkersTable.saveMarker(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, h, true);
                MainActivity.refreshSheet(MainActivity.this);
                MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_regist_marker_completed));
                MCBookUserdataContainer userdata = MainActivity.createUserdataContainer(MainActivity.this, h);
                MainActivity.this.applyUserdata(0, userdata);
            }
        }

        @Override
        public final void addNote(int start, int end, String label, String text, String comment) {
            if (MainActivity.this.memos != null) {
                Note n = new Note(start, end, label, text, comment);
                MainActivity.this.memos.add(n);
                // New notes are stored through saveWithDate. Edits in updateNote go through save.
                MemoTable.saveWithDate(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, n, true);
                MainActivity.refreshSheet(MainActivity.this);
                MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_regist_memo_completed));
                MCBookUserdataContainer userdata = MainActivity.createUserdataContainer(MainActivity.this, n);
                MainActivity.this.applyUserdata(0, userdata);
            }
        }

        @Override
        public final void setBookmarkLabel(int index, String label) {
            if (MainActivity.this.bookmarks != null && index >= 0 && index < MainActivity.this.bookmarks.size()) {
                Bookmark bm = (Bookmark) MainActivity.this.bookmarks.get(index);
                bm.label = label;
                BookmarkStore.saveAnnotation(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, bm, true);
                MainActivity.refreshSheet(MainActivity.this);
                MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_bookmark_change));
                MCBookUserdataContainer userdata = MainActivity.createUserdataContainer(MainActivity.this, bm);
                MainActivity.this.applyUserdata(2, userdata);
            }
        }

        @Override
        public final void updateNote(int pos, String label, String comment) {
            if (MainActivity.this.memos != null && pos >= 0 && pos < MainActivity.this.memos.size()) {
                Note n = (Note) MainActivity.this.memos.get(pos);
                n.label = label;
                n.comment = comment;
                MemoTable.save(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, n);
                MainActivity.refreshSheet(MainActivity.this);
                MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_change_memo));
                MCBookUserdataContainer userdata = MainActivity.createUserdataContainer(MainActivity.this, n);
                MainActivity.this.applyUserdata(2, userdata);
            }
        }

        @Override
        public final String getNoteText(int headCharPos, int tailCharPos) {
            return MainActivity.this.bookData.mapper.getTextByPosition(headCharPos, tailCharPos, -1);
        }

        @Override
        public final List<Highlight> getHighlights() {
            return MainActivity.this.highlights;
        }

        @Override
        public final void removeBookmark(int index) {
            if (MainActivity.this.bookmarks != null && index >= 0 && index < MainActivity.this.bookmarks.size()) {
                // The item is read before removal so that it can still be deleted from storage and
                // reported afterwards.
                Bookmark bookmark = (Bookmark) MainActivity.this.bookmarks.get(index);
                MainActivity.this.bookmarks.remove(index);
                BookmarkStore.deleteAnnotation(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, bookmark);
                MainActivity.refreshSheet(MainActivity.this);
                MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_remove_bookmark_completed));
                MCBookUserdataContainer userdata = MainActivity.createUserdataContainer(MainActivity.this, bookmark);
                MainActivity.this.applyUserdata(1, userdata);
            }
        }

        @Override
        public final List<Note> getNotes() {
            return MainActivity.this.memos;
        }

        @Override
        public final void removeHighlight(int pos) {
            if (MainActivity.this.highlights != null && pos >= 0 && pos < MainActivity.this.highlights.size()) {
                Highlight highlight = (Highlight) MainActivity.this.highlights.get(pos);
                MainActivity.this.highlights.remove(pos);
                MarkersTable.deleteMarker(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, highlight);
                MainActivity.refreshSheet(MainActivity.this);
                MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_remove_marker_completed));
                MCBookUserdataContainer userdata = MainActivity.createUserdataContainer(MainActivity.this, highlight);
                MainActivity.this.applyUserdata(1, userdata);
            }
        }

        @Override
        public final void removeNote(int pos) {
            if (MainActivity.this.memos != null && pos >= 0 && pos < MainActivity.this.memos.size()) {
                Note memo = (Note) MainActivity.this.memos.get(pos);
                MainActivity.this.memos.remove(pos);
                MemoTable.delete(MainActivity.this, MainActivity.this.contentId, MainActivity.this.userId, memo);
                MainActivity.refreshSheet(MainActivity.this);
                MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_remove_memo_completed));
                MCBookUserdataContainer userdata = MainActivity.createUserdataContainer(MainActivity.this, memo);
                MainActivity.this.applyUserdata(1, userdata);
            }
        }
    };
    private ImageView coverView = null;
    private View overlayView = null;


    private final ConfigView.OnDownloadFontListener configListener = new ConfigView.OnDownloadFontListener() {

        // Shows a notice, marks the font for deletion at exit and closes the font menu when a
        // helper exists.
        @Override
        public final void onDeleteRequested(int fontId) {
            if (MainActivity.this.fontDownloadHelper != null) {
                MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_toast_download_font_on_delete));
                FontManager fontManager = MainActivity.this.fontDownloadHelper;
                fontManager.findFont(fontId).verified = true;
                MainActivity.this.hideFontDownloadMenu();
            }
        }

        @Override
        public final void onDownloadRequested(int fontResId) {
            if (MainActivity.this.fontDownloadHelper == null) {
                return;
            }
            final FontManager.FontEntry entry = MainActivity.this.fontDownloadHelper.findFont(fontResId);
            final FontManager fontManager = MainActivity.this.fontDownloadHelper;
            FontManager.FontEntry current = fontManager.findFont(fontResId);
            FontManager.FontEntry entry2;
            // Look up the regular/bold counterpart of the requested font
            if (current.flags != 0 && current.flags != 1) {
                if (FontManager.RES_ID_MAP == null) {
                    (FontManager.RES_ID_MAP = new SparseIntArray()).put(3, 2);
                    FontManager.RES_ID_MAP.put(7, 6);
                    FontManager.RES_ID_MAP.put(8, 7);
                }
                // SparseIntArray.get returns 0 for a missing key, and that int is autoboxed, so
                // pairId is never null here. An unmapped id looks up font 0 first. The offset
                // fallback below runs only when that lookup finds nothing.
                Integer pairId = FontManager.RES_ID_MAP.get(fontResId);
                if (pairId != null) {
                    entry2 = fontManager.findFont(pairId.intValue());
                } else {
                    entry2 = null;
                }
                if (entry2 == null) {
                    // Fallback pairing assumes a bold id is its regular id plus 50. For example,
                    // 53 pairs with 3.
                    entry2 = fontManager.findFont(fontResId - 50);
                }
            } else {
                if (FontManager.RES_ID_MAP_ALT == null) {
                    (FontManager.RES_ID_MAP_ALT = new SparseIntArray()).put(2, 3);
                    FontManager.RES_ID_MAP_ALT.put(6, 7);
                    FontManager.RES_ID_MAP_ALT.put(7, 8);
                }
                Integer pairId = FontManager.RES_ID_MAP_ALT.get(fontResId);
                if (pairId != null) {
                    entry2 = fontManager.findFont(pairId.intValue());
                } else {
                    entry2 = null;
                }
                if (entry2 == null) {
                    entry2 = fontManager.findFont(fontResId + 50);
                }
            }
            // When the counterpart is not yet downloaded (state 0), a dialog offers to fetch it as
            // well. When the counterpart is already present and is a regular face, a toast is
            // shown instead. In both cases the requested font's download at the end of this method
            // starts without waiting for the dialog answer.
            if (entry2 != null) {
                if (entry2.state == 0) {
                    final FontManager.FontEntry pairEntry = entry2;
                    // The two dialog branches differ only in message text and in whether an
                    // outside touch dismisses the dialog. Choosing "no" only closes the dialog.
                    if (pairEntry.flags != 0 && pairEntry.flags != 1) {
                        new AlertDialog.Builder(MainActivity.this.dialogContext)
                        .setTitle(entry.name)
                        .setMessage(MainActivity.this.getString(R.string.mor_alert_download_font_start_confirm_no_pair_bold_font_format, new Object[]{pairEntry.name, pairEntry.name}))
                        .setPositiveButton(R.string.mor_button_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                MainActivity.startFontDownload(MainActivity.this, pairEntry);
                            }
                        })
                        .setNegativeButton(R.string.mor_button_no, null)
                        .create().show();
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this.dialogContext);
                        builder.setTitle(entry.name);
                        builder.setMessage(MainActivity.this.getString(R.string.mor_alert_download_font_start_confirm_no_pair_non_bold_font_format, new Object[]{pairEntry.name, pairEntry.name}));
                        final FontManager.FontEntry pairEntry2 = entry2;
                        builder.setPositiveButton(R.string.mor_button_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                MainActivity.startFontDownload(MainActivity.this, pairEntry2);
                            }
                        });
                        builder.setNegativeButton(R.string.mor_button_no, null);
                        AlertDialog create = builder.create();
                        create.setCanceledOnTouchOutside(false);
                        create.show();
                    }
                } else if (entry2.flags == 0 || entry2.flags == 1) {
                    Toast.makeText(MainActivity.this.themeContext, MainActivity.this.getString(R.string.mor_alert_download_font_start_confirm_bold_font_format, new Object[]{entry2.name}), Toast.LENGTH_LONG).show();
                }
            }
            // Runs whatever the pair lookup finds, so the requested font is always downloaded.
            MainActivity.startFontDownload(MainActivity.this, entry);
        }

        @Override
        public final void onDeleteCanceled(int fontId) {
            if (MainActivity.this.fontDownloadHelper != null) {
                FontManager fontManager = MainActivity.this.fontDownloadHelper;
                fontManager.findFont(fontId).verified = false;
                MainActivity.this.hideFontDownloadMenu();
            }
        }

        @Override
        public final void onDownloadCanceled(int fontResId) {
            FontManager.FontEntry entry = MainActivity.this.fontDownloadHelper.findFont(fontResId);
            if (entry != null) {
                // cancel(false) does not interrupt a task that is already running. Both the
                // archive task and the font task are cancelled, and the byte count is reset to 0
                // so progress starts over on the next attempt.
                if (entry.archiveTask != null) {
                    entry.archiveTask.cancel(false);
                }
                if (entry.fontTask != null) {
                    entry.fontTask.cancel(false);
                }
                entry.entryCount = 0;
            }
        }
    };

    private final FontManager.Listener fontDownloadListener = new FontManager.Listener() {
        // Status 0 means success. Device font info, the config view's font lists and the sheet are
        // all refreshed so the new font can be chosen and drawn. Status 2 is silent. Status 5
        // means no storage, 6 and 7 mean a network error, and 8 means a checksum mismatch. Any
        // other status is shown with its number. The font menu is hidden after every status.
        @Override
        public final void onFinish(FontManager.FontEntry entry, int status) {
            switch (status) {
                case 0:
                    MainActivity.this.bookData.mapper.getViewerInfo().updateFontInfo();
                    if (MainActivity.this.configView != null) {
                        ConfigView view = MainActivity.this.configView;
                        view.kanjiFontItem = view.createFontKanjiItem();
                        view.kanaFontItem = view.createFontKanaItem();
                        view.createFontList();
                    }
                    MainActivity.this.sheetView.requestPendingUpdate();
                    Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.mor_toast_download_font_done_format, new Object[]{entry.name}), Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    break;
                case 5:
                    MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_alert_no_storage));
                    break;
                case 6:
                case 7:
                    MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_alert_error_invalid_network));
                    break;
                case 8:
                    MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_alert_error_md5));
                    break;
                default:
                    MainActivity.showMessage(MainActivity.this, MainActivity.this.getString(R.string.mor_alert_error_unknown_format, new Object[]{Integer.valueOf(status)}));
                    break;
            }
            MainActivity.this.hideFontDownloadMenu();
        }

        @Override
        public final void onProgressUpdate(FontManager.FontEntry font, boolean isFontDownload, int downloadedMB) {
            MainActivity.this.applyFontSetting(font, isFontDownload, downloadedMB);
        }
    };

    /**
     * Config adapters map settings widgets onto the sheet parameters. Setters apply the new
     * parameters to the view at once. When there is no sheet view yet, the value is dropped rather
     * than stored. Getters other than orientationConfig read bookData without a null check, so they
     * need a loaded book.
     */
    private final ConfigValue<Boolean> negaConfig = new ConfigValue<Boolean>() {
        @Override
        public final Boolean getValue() {
            return Boolean.valueOf(MainActivity.this.bookData.sheet.nega);
        }

        @Override
        public final void setValue(Boolean value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                sheet.nega = value.booleanValue();
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
    private final ConfigValue<Boolean> orientationConfig = new ConfigValue<Boolean>() {
        @Override
        public final Boolean getValue() {
            // Reports false when no book is loaded. The stored flag is the inverse of the setting.
            return Boolean.valueOf(MainActivity.this.bookData != null ? !MainActivity.this.bookData.viewSettings.sensorEnabled : false);
        }

        @Override
        public final void setValue(Boolean value) {
            if (MainActivity.this.bookData != null) {
                MainActivity.this.bookData.viewSettings.sensorEnabled = !value.booleanValue();
            }
            MainActivity.this.applyOrientationSetting();
        }
    };
    final ConfigValue<Integer> directionConfig = new ConfigValue<Integer>() {
        @Override
        public final Integer getValue() {
            return Integer.valueOf(MainActivity.this.bookData.sheet.direction);
        }

        @Override
        public final void setValue(Integer value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                sheet.direction = value.intValue();
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
    private final ConfigValue<Boolean> mihirakiConfig = new ConfigValue<Boolean>() {
        @Override
        public final Boolean getValue() {
            return Boolean.valueOf(MainActivity.this.bookData.sheet.disableMihiraki != 0);
        }

        @Override
        public final void setValue(Boolean value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                // Boolean settings are stored as 1 or 0 in the sheet parameters.
                sheet.disableMihiraki = value.booleanValue() ? 1 : 0;
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
    private final ConfigValue<Boolean> autoColumnConfig = new ConfigValue<Boolean>() {
        @Override
        public final Boolean getValue() {
            return Boolean.valueOf(MainActivity.this.bookData.sheet.autoColumn != 0);
        }

        @Override
        public final void setValue(Boolean value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                sheet.autoColumn = value.booleanValue() ? 1 : 0;
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
    private final ConfigValue<Boolean> rubyConfig = new ConfigValue<Boolean>() {
        @Override
        public final Boolean getValue() {
            return Boolean.valueOf(MainActivity.this.bookData.sheet.ruby != 0);
        }

        @Override
        public final void setValue(Boolean value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                sheet.ruby = value.booleanValue() ? 1 : 0;
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
    private final ConfigValue<Integer> kanjiFontConfig = new ConfigValue<Integer>() {
        @Override
        public final Integer getValue() {
            return Integer.valueOf(MainActivity.this.bookData.sheet.kanjiFont);
        }

        @Override
        public final void setValue(Integer value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                // Kanji and roman fonts are always set together. The getter reads back only the
                // kanji font.
                sheet.kanjiFont = value.intValue();
                sheet.romanFont = value.intValue();
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
    private final ConfigValue<Integer> kanaFontConfig = new ConfigValue<Integer>() {
        @Override
        public final Integer getValue() {
            return Integer.valueOf(MainActivity.this.bookData.sheet.kanaFont);
        }

        @Override
        public final void setValue(Integer value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                sheet.kanaFont = value.intValue();
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
    private final ConfigValue<Integer> charSizeConfig = new ConfigValue<Integer>() {
        @Override
        public final Integer getValue() {
            // Size is stored at ten times the value the widget shows, and integer division
            // truncates. For example, 120 reads as 12, and 125 also reads as 12. Writing 12 stores
            // 120.
            return Integer.valueOf(MainActivity.this.bookData.sheet.charactorSize / 10);
        }

        @Override
        public final void setValue(Integer value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                sheet.setCharactorSize(value.intValue() * 10);
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };
    private final ConfigValue<Integer> lineSpacingConfig = new ConfigValue<Integer>() {
        @Override
        public final Integer getValue() {
            return Integer.valueOf(MainActivity.this.bookData.sheet.lineFeed);
        }

        @Override
        public final void setValue(Integer value) {
            if (MainActivity.this.sheetView != null) {
                SheetParams sheet = MainActivity.this.bookData.sheet;
                // Goes through the setter rather than the field, unlike most options here, so the
                // sheet can apply its own handling of the value.
                sheet.setLineFeed(value.intValue());
                MainActivity.this.sheetView.updateParams(sheet);
            }
        }
    };

    boolean canceled = false;
    boolean preparing = false;

    FloatWindowView floatWindowView = null;

    private final ConfigValue<Integer> charSpacingConfig = new ConfigValue<Integer>() {
        @Override
        public Integer getValue() {
            // Reads bookData without a null check, so it must only be called once the book is
            // loaded. The setter is ignored while there is no sheet view.
            return bookData.sheet.charactorFeed;
        }

        @Override
        public void setValue(Integer value) {
            if (sheetView != null) {
                SheetParams params = bookData.sheet;
                params.setCharactorFeed(value);
                sheetView.updateParams(params);
            }
        }
    };

    private final ConfigValue<Integer> backgroundConfig = new ConfigValue<Integer>() {
        @Override
        public Integer getValue() {
            SheetParams params = bookData.sheet;
            // 4 stands for negative display, not a background. When nega is set it is reported in
            // place of the stored background.
            return params.nega ? 4 : params.background;
        }

        @Override
        public void setValue(Integer value) {
            if (sheetView != null) {
                SheetParams params = bookData.sheet;
                int background = params.background;
                boolean nega = false;

                // 4 はネガ表示を表す
                if (value == 4) {
                    nega = true;
                }
                else {
                    background = value;
                }

                params.nega = nega;
                params.background = background;

                sheetView.updateParams(params);
            }
        }
    };

    private final ConfigValue<Integer> pageEffectConfig = new ConfigValue<Integer>() {
        @Override
        public Integer getValue() {
            return bookData.sheet.pageEffect;
        }

        @Override
        public void setValue(Integer value) {
            if (sheetView != null) {
                SheetParams params = bookData.sheet;
                params.pageEffect = value;

                sheetView.updateParams(params);
            }
        }
    };

    private final ConfigValue<Integer> tapAreaConfig = new ConfigValue<Integer>() {
        @Override
        public Integer getValue() {
            // Falls back to 30 when no book is loaded; the setter is ignored in that case.
            return (bookData != null) ? bookData.viewSettings.tapAreaRatio : 30;
        }

        @Override
        public void setValue(Integer value) {
            if (bookData != null) {
                bookData.viewSettings.setTapAreaRatio(value.intValue());
            }
        }
    };

    private final ConfigValue<Integer> webSearchConfig = new ConfigValue<Integer>() {
        @Override
        public Integer getValue() {
            return (bookData != null) ? bookData.viewState.webSearch : 0;
        }

        @Override
        public void setValue(Integer value) {
            if (bookData != null) {
                bookData.viewState.webSearch = value;
            }
        }
    };

    ResultListener resultListener = null;

    /**
     * These helpers set one field and return the value they stored, so they can be used inside an
     * expression.
     */
    static int setResultCodeTo109(MainActivity activity) {
        activity.resultCode = 109;
        return 109;
    }

    static boolean setCanceled(MainActivity activity) {
        activity.canceled = true;
        return true;
    }

    static AsyncTask clearCurrentTask(MainActivity activity) {
        activity.currentTask = null;
        return null;
    }

    static boolean clearPreparing(MainActivity activity) {
        activity.preparing = false;
        return false;
    }

    // 1件のユーザデータからコンテナを作る
    static MCBookUserdataContainer createUserdataContainer(MainActivity activity, Object data) {
        String applicationVersion = ViewerStrings.getVersionName(activity);
        String viewerVersion = activity.getString(R.string.mor_viewer_version);
        String mccDataVersion = ViewerStrings.getMccVersion(activity.bookData.mapper, activity.bookController.mimetypeFound);
        MCBookUserdataContainer container = new MCBookUserdataContainer();
        MCBookUserdata userdata;
        if (data instanceof Bookmark) {
            Bookmark bookmark = (Bookmark) data;
            container.bookmarks = new MCBookUserdata[1];
            container.bookmarks[0] = new MCBookUserdata(2);
            bookmark.toUserdata(container.bookmarks[0]);
            container.bookmarks[0].applicationVersion = applicationVersion;
            container.bookmarks[0].viewerVersion = viewerVersion;
            userdata = container.bookmarks[0];
        } else if (data instanceof Highlight) {
            Highlight marker = (Highlight) data;
            container.markers = new MCBookUserdata[1];
            container.markers[0] = new MCBookUserdata(4);
            marker.toUserdata(container.markers[0]);
            container.markers[0].applicationVersion = applicationVersion;
            container.markers[0].viewerVersion = viewerVersion;
            userdata = container.markers[0];
        } else {
            if (!(data instanceof Note)) {
                return container;
            }
            Note note = (Note) data;
            container.memos = new MCBookUserdata[1];
            container.memos[0] = new MCBookUserdata(8);
            note.toUserdata(container.memos[0]);
            container.memos[0].applicationVersion = applicationVersion;
            container.memos[0].viewerVersion = viewerVersion;
            userdata = container.memos[0];
        }
        userdata.mccDataVersion = mccDataVersion;
        return container;
    }

    /**
     * 指定位置を表示します。
     * @param pageIndex 表示位置
     * @param offset オフセット
     * @param note 付随情報
     */
    private void openLocation(int pageIndex, int offset, NoteEntry note) {
        // Does nothing until a sheet controller exists. Menus, expanded audio menus and the float
        // window are closed first so they do not cover the page being opened.
        if(searchController == null)
            return;
        
        closeMenu(true);

        if(audioMenuView != null) {
            if(audioMenuView.isShown() && audioMenuView.isExpanded()) {
                audioMenuView.collapse();
            }
        }
        if(audioBookMenuView != null) {
            if(audioBookMenuView.isShown() && audioBookMenuView.isExpanded()) {
                audioBookMenuView.hideMenu();
            }
        }
        hideFloatWindow();

        searchController.show(pageIndex, offset, note);
    }

    private void applyUserdata(int type, MCBookUserdataContainer container) {
        // Without a content URI nothing is broadcast.
        if(contentUri == null) {
            return;
        }

        Intent intent = new Intent("jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_FROM_VIEWER");
        // Limits delivery of the broadcast to receivers in this package.
        intent.setPackage(getPackageName());
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_URI", contentUri.toString());
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID", viewerOptions.contentId);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.USERDATA_ACTION", type);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.USERDATA_CONTAINER", container);
        sendBroadcast(intent);
    }

    /**
     * Accepts null and views that are not attached.
     */
    private static void dismissOverlay(View v) {
        if(v != null) {
            ViewParent parent = v.getParent();
            if(parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(v);
            }
        }
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Any failure to start the viewer, such as no app handling the URL, becomes a short "not
        // supported" toast.
        try {
            startActivity(intent);
        } catch(Exception e) {
            showAlertWithId(getString(R.string.mor_error_not_supported), null);
        }
    }

    private void showSearch(String text, int initialPosition) {
        if(this.searchView == null) {
            return;
        }

        closeMenu(false);

        this.searchView.startSearch(text, initialPosition);
        SearchView searchView = this.searchView;

        // The fade-in and onShown run only when the view becomes visible. Repeated searches just
        // refresh the result list.
        if(searchView.getVisibility() != View.VISIBLE) {
            searchView.setVisibility(View.VISIBLE);

            AlphaAnimation anime = new AlphaAnimation(0.0f, 1.0f);
            anime.setDuration(400);
            searchView.startAnimation(anime);
            if(searchView.searchListener != null) {
                searchView.searchListener.onSearchShown();
            }
        }

        searchView.showResultList(true);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setMessage(message);
        // The dialog can be closed only with its buttons. The negative button only cancels it.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, listener);
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showAlertWithId(String message, Integer gravity) {
        // Cancels the previous toast so that new messages replace it instead of queueing behind
        // it.
        if(this.toast != null)
            this.toast.cancel();

        this.toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);

        if(gravity != null) {
            this.toast.setGravity(gravity, 0, 0);
        }

        this.toast.show();
    }

    // 結果コードを設定し、エラーであれば警告を表示する
    static void applyResultCode(MainActivity activity, int code) {
        activity.resultCode = code;
        // The result is set before any alert, so it stands even if the user never confirms.
        activity.setResult(code);
        int messageId;
        switch (code) {
            case 101:
                messageId = R.string.mor_alert_invalid_param;
                break;
            case 102:
            case 103:
            case 106:
                messageId = R.string.mor_alert_invalid_content;
                break;
            case 104:
                messageId = R.string.mor_alert_no_storage;
                break;
            case 107:
                messageId = R.string.mor_alert_storage_permission_denied;
                break;
            default:
                activity.exitViewer();
                return;
        }
        String message = activity.getResources().getString(messageId);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.finish();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.dialogContext);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.mor_button_ok, listener);
        builder.create().show();
    }

    static void showTableWindow(MainActivity activity, int start, int end, int position, int[] bookformData) {
        activity.dismissPopups();
        // The window is built only when none exists, so a second call while a table is open has no
        // effect beyond closing popups.
        if (activity.floatWindowView == null) {
            activity.closeMenu(true);
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // The window is a square of 90% of the shorter screen side. For example, 1080x1920
            // gives 972x972.
            int size = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 9 / 10;
            activity.floatWindowView = new FloatWindowView(activity.themeContext);
            activity.floatWindowView.setVisibility(View.INVISIBLE);
            activity.floatWindowView.setFloatWindowEventListener(new FloatWindowCloseListener(activity));
            activity.floatWindowView.setSize(size, size);
            ((FrameLayout) activity.findViewById(R.id.mor_main_float_window_layer))
                    .addView(activity.floatWindowView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            activity.floatWindowView.setTitle(activity.getResources().getString(R.string.mor_table_title));
            activity.tableView = new TableView(activity);
            activity.tableView.setSheetDrawCallback(activity.sheetDrawCallback);
            activity.tableView.setSheetEventListener(activity.sheetListener);
            activity.tableView.setAnchorEventListener(activity.anchorListener);
            activity.tableView.setPanelController(activity.menuListener);
            FrameLayout contentLayout = activity.floatWindowView.getContentLayout();
            if (contentLayout != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                contentLayout.addView(activity.tableView, params);
                SelectionView selectionView = new SelectionView(activity);
                selectionView.setSheetViewCallback(activity.tableView);
                selectionView.setSelectionCallback(activity.tableView);
                contentLayout.addView(selectionView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                activity.tableView.setSheetSelection(selectionView);
            }
            SheetParams sheetParams = activity.bookData.sheet;
            activity.floatWindowView.setNega(sheetParams.nega);
            activity.tableView.setNega(sheetParams.nega);
            // Opening the document and parsing the table run off the UI thread; the window is
            // shown once they are done.
            new Thread(new SearchTextRunnable(activity, start, end, position, bookformData, size)).start();
        }
    }

    // 表示用のドキュメントを開き、表の内容を読み込む
    static void loadTable(MainActivity activity, int start, int end, int position, int[] bookformData, int size) {
        if (activity.tableView != null) {
            // Runs on the worker thread started by showTableWindow. It does nothing if the table
            // view has not been created.
            int dpi = BookUtils.getScreenDpi(activity);
            MeclDocumentManager document = new MeclDocumentManager();
            // Only a result of 0 counts as opened. On any other result tableDocument, the overlay
            // and the table view are left untouched, and the window stays empty.
            if (document.open(activity.bookPath, activity.assetManager, size, size, dpi, activity.viewerOptions.shopId) == 0) {
                activity.tableDocument = document;
                Bookform bookform = new Bookform(bookformData);
                String contentSubstring = activity.bookData.mapper.mecl.getContentSubstring(start, end);
                // The substring is cut at the end of the table, so the closing tag is added back.
                // A null substring gives an empty source rather than a failure.
                String tableSource = contentSubstring != null ? contentSubstring + "</TABLE>" : "";
                String contentDir = document.getViewerInfo().getContentDir(activity.contentIndex);
                activity.tableView.setMeCLWrapper(activity.tableDocument);
                TextRangeTable.TextRange range = activity.currentSection;
                // Example: start 100 with a section starting at 50 gives 148; without a range it gives
                // 98. The same offset goes to the overlay and to the table source, so user data
                // lines up with the table text.
                int tableOffset = (range != null ? start + range.startTextPointer : start) - 2;
                activity.tableUserData = new SheetUserDataOverlay(activity, activity.tableDocument, tableOffset);
                activity.tableUserData.listener = activity.sheetListener2;
                activity.tableUserData.store = activity.userdataListener;
                activity.tableView.setSheetUserData(activity.tableUserData);
                activity.tableView.setTableSource(contentDir, tableSource, tableOffset, position, bookform, activity.bookData.sheet, dpi);
            }
        }
    }

    static void jumpTo(MainActivity activity, int pageIndex, NoteEntry note) {
        activity.openLocation(pageIndex, -1, note);
    }

    static void confirmOpenUrl(MainActivity activity, String url) {
        activity.showConfirmDialog(activity.getString(R.string.mor_alert_connect_to_site, url), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.openUrl(url);
            }
        });
    }

    /**
     * The font list is refreshed even when there is no font manager.
     */
    static void startFontDownload(MainActivity activity, FontManager.FontEntry font) {
        FontManager fontManager = activity.fontDownloadHelper;
        if (fontManager != null) {
            fontManager.startDownload(font);
        }
        if (activity.configView != null) {
            activity.configView.updateFontDownloadViews();
        }
        if (font != null) {
            // Reports 0% as download progress, which also resets the font's lastError to 0.
            activity.applyFontSetting(font, false, 0);
        }
    }

    /**
     * Only one image view can be open; it clears itself when it finishes.
     */
    static void showSeparationImage(final MainActivity activity, SheetPage[] images, int viewMode, Rect rect) {
        if (activity.separationImageView == null) {
            activity.separationImageView = new SeparationImageView(activity);
            activity.separationImageView.setOnFinishListener(new SeparationImageView.OnFinishListener() {
                @Override
                public void onFinish() {
                    dismissOverlay(activity.separationImageView);
                    activity.separationImageView = null;
                }
            });
            activity.separationImageView.setSheetDrawCallback(activity.sheetDrawCallback);
            ((ViewGroup) activity.findViewById(R.id.mor_popup_layout)).addView(activity.separationImageView);
            activity.separationImageView.setViewMode(viewMode);
            MeclDocumentManager document = activity.bookData.mapper;
            activity.separationImageView.setMihiraki(document.isMihiraki());
            activity.separationImageView.setImageSource(images);
            if (rect != null) {
                activity.separationImageView.setDefaultRect(rect);
            }
            int animationId;
            // Mode 0 always uses a black background with a zoom-in. Other modes follow the page
            // direction and use white unless night mode is on.
            if (viewMode == 0) {
                activity.separationImageView.setDirection(0);
                activity.separationImageView.setBackgroundColor(Color.BLACK);
                animationId = R.anim.mor_zoom_image_enter;
            } else {
                activity.separationImageView.setDirection(activity.directionConfig.getValue().intValue());
                activity.separationImageView.setBackgroundColor(!activity.negaConfig.getValue().booleanValue() ? Color.WHITE : Color.BLACK);
                animationId = R.anim.mor_fade_in;
            }
            Animation animation = AnimationUtils.loadAnimation(activity, animationId);
            activity.separationImageView.startAnimation(animation);
            activity.separationImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * font must be non-null. percentage means unzip progress while unzipping and download progress
     * otherwise.
     */
    private void applyFontSetting(FontManager.FontEntry font, boolean unzipping, int percentage) {

        if(this.configView != null) {
            ConfigView.FontItemHolder holder = this.configView.fontItemViews.get(font.id);

            if(holder != null) {
                TextView textStatus = (TextView) holder.view.findViewById(R.id.mor_font_item_status);
                Resources res = this.configView.getResources();

                // Unzipping shows an indeterminate bar and disables cancel.
                if(unzipping) {
                    textStatus.setText(res.getString(R.string.mor_config_font_download_unzip_percentage_format, percentage));
                    ((ProgressBar) holder.view.findViewById(R.id.mor_font_item_progress)).setIndeterminate(true);
                    holder.view.findViewById(R.id.mor_font_item_cancel).setEnabled(false);

                } else {
                    textStatus.setText(res.getString(R.string.mor_config_font_download_download_percentage_format, percentage));

                    ((ProgressBar) holder.view.findViewById(R.id.mor_font_item_progress)).setIndeterminate(false);
                    ((ProgressBar) holder.view.findViewById(R.id.mor_font_item_progress)).setProgress(percentage);
                    holder.view.findViewById(R.id.mor_font_item_cancel).setEnabled(true);
                }
            }
        }

        // Progress is stored in lastError only for download updates, and only those reach the menu
        // view.
        if(!unzipping) {
            font.lastError = percentage;
        }

        // Set font download status to menu view
        if(!unzipping && this.menuView != null) {
            String fontName = font.name;

            MenuView menu = this.menuView;
            menu.menuLayout.findViewById(R.id.mor_menu_download_font_layout).setVisibility(View.VISIBLE);
            String fontStatus = menu.getResources().getString(R.string.mor_menu_download_font_format, fontName, percentage);
            TextView textView = (TextView) menu.menuLayout.findViewById(R.id.mor_menu_download_font_text);
            textView.setText(fontStatus);
        }
    }

    private void prepareBook(boolean showLoading, final CacheFiles.OnPreparedListener listener) {
        final long startTime = System.currentTimeMillis();

        // Clears currentTask before forwarding, so the stored task is released once preparation
        // ends.
        CacheFiles.OnPreparedListener tempListener = new CacheFiles.OnPreparedListener() {
        	@Override
			public void onPrepared(int status) {
        		MainActivity.clearCurrentTask(MainActivity.this);
        		if(listener != null) {
        			listener.onPrepared(status);
        		}
			}
        };

        // A seekable source shown with loading needs no copy. Completion is posted to the handler,
        // so the caller always gets it after this method returns, and only when a listener was
        // given.
        if(bookController.isSeekable() == true) {
            if(showLoading == true) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            tempListener.onPrepared(0);
                        }
                    }
                });
                return;
            }
            // A seekable source without loading is copied from the assets into the content's temp
            // directory.
            File tempDir = CacheFiles.getTempDir(this, contentId);
            currentTask = new AssetCopyTask(assetManager, bookPath, tempDir, tempListener);
            currentTask.execute("");
            return;
        }
        File cacheDir = CacheFiles.getCacheDirFor(this, contentId);
        CacheFiles.getTempDir(this, contentId);
        AsyncTask<Object, String, Integer> task;
        // Non-seekable content is unpacked into the cache directory. Mode 0 is used when loading
        // is shown, 2 otherwise.
        task = new BookUnpackTask(this, bookController, contentUri, cacheDir, viewerOptions,
                showLoading ? 0 : 2,
                tempListener);
        currentTask = task;
        task.execute("");
    }

    static void refreshSheet(MainActivity activity) {
        // Pages are invalidated before the search controller's document is released.
        activity.sheetView.invalidatePages();
        SheetController controller = activity.searchController;
        if (controller != null) {
            controller.releaseDocument();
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
      ViewerUtils.closeQuietly(reader);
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
      ViewerUtils.closeQuietly(reader2);
    }
    ((TextView) view.findViewById(R.id.mor_license_hts)).setText(builder2.toString());
    new AlertDialog.Builder(activity.dialogContext).setView(view).setPositiveButton(R.string.mor_button_close, null).show();
  }

  /**
   * Resets the sheet display and, if the search window is shown, turns it to its previous page.
   */
  static void resetOverlays(MainActivity activity) {
    activity.sheetView.resetDisplay();
    SheetController controller = activity.searchController;
    if (controller != null && controller.isWindowShown()) {
      activity.searchController.turnToPreviousPage();
    }
    if (activity.tableUserData != null) {
      TableView view = activity.tableView;
      if (view != null) {
        // Invalidates the whole content area as a single rect before the renderer is reset, so
        // nothing stale stays on screen.
        view.demoteRegionTiles(new Rect[]{new Rect(0, 0, view.getContentWidth(), view.getContentHeight())});
        view.sheetSelection.clearSelectionState();
      }
      SheetUserDataOverlay overlay = activity.tableUserData;
      if (overlay != null) {
        // Clearing all three hit-rect maps keeps rects from the earlier layout from surviving the
        // reset.
        overlay.bookmarkRects = null;
        overlay.markerRects = null;
        overlay.memoRects = null;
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
    activity.tableDocument = null;
    return null;
  }

  static void reportFinished(MainActivity activity) {
    activity.reportResult(1);
  }

  static boolean closeMenuWithDelay(MainActivity activity) {
    return activity.closeMenu(true);
  }

  /**
   * Shows the tap-area editor in a translucent full-screen dialog. It is stored in tapAreaDialog.
   */
  static void showTapAreaSetting(final MainActivity activity) {
    final TapAreaSettingView view = new TapAreaSettingView(activity);
    view.setOnTapAreaSettingEventListener(new TapAreaBackListener(activity));
    view.setValueControllers(activity.directionConfig);
    ViewSettings settings = activity.bookData.viewSettings;
    view.setTapArea(settings.verticalTapArea, settings.horizontalTapArea);
    (activity.tapAreaDialog = new Dialog(activity, android.R.style.Theme_Translucent)).requestWindowFeature(Window.FEATURE_NO_TITLE);
    activity.tapAreaDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    activity.tapAreaDialog.setCancelable(true);
    activity.tapAreaDialog.getWindow().setWindowAnimations(R.style.Dalvozo_Animation_Dialog);
    activity.tapAreaDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Dismissal by close, back or cancel always clears the field, so a later null check sees no
    // dialog.
    activity.tapAreaDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        clearTapAreaDialog(activity);
        new TapAreaDismissListener(activity, view).onDismiss(dialog);
      }
    });
    activity.tapAreaDialog.show();
  }

  static SeparationImageView clearSeparationImageView(MainActivity activity) {
    activity.separationImageView = null;
    return null;
  }

  static Dialog clearTapAreaDialog(MainActivity activity) {
    activity.tapAreaDialog = null;
    return null;
  }

  /**
   * Only the prompt shows the number without the scheme. dial still gets the original string. For
   * example, "tel:0312" is shown as "0312" and dialed as "tel:0312".
   */
  static void confirmDial(final MainActivity activity, final String tel) {
    String number = tel.startsWith("tel:") ? tel.substring(4) : tel;
    activity.showConfirmDialog(activity.getString(R.string.mor_alert_dial_the_number, number),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dial(activity, tel);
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

  static void confirmNewMail(final MainActivity activity, final String address) {
    activity.showConfirmDialog(activity.getString(R.string.mor_alert_create_new_mail),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            composeMail(activity, address);
          }
        });
  }

  static void showMessage(MainActivity activity, String message) {
    activity.showAlertWithId(message, (Integer) null);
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
  static void searchWeb(MainActivity activity, String query) {
    try {
      DisplaySettings settings = activity.bookData.viewState;
      confirmOpenUrl(activity, String.format(DisplaySettings.getWebSearchUrl(settings.webSearch),
          URLEncoder.encode(query, "UTF-8")));
    } catch (UnsupportedEncodingException e) {
      activity.showAlertWithId(activity.getString(R.string.mor_error_not_searchable), (Integer) null);
    }
  }

  /**
   * The result code is sent as the message's what value.
   */
  final void reportResult(int resultCode) {
    handler.sendEmptyMessage(resultCode);
  }

  final void runStep(int step) {
    reportResult(step);
  }

  final void moveToStep(int step) {
    reportResult(step);
  }

  /**
   * The launch steps posted through reportResult and run by MessageHandler: 1 permission and
   * cache, 2 splash finished, 3 DRM update (then licence and open), 4 register and unpack (runTask),
   * 5 open the engine, 6 settings, 7 content list, 8 cover, 9 licence check, 10 load; 254 ends the
   * viewer.
   */
  final void runFirstStep() {
    prepareContent(this);
  }

  final void runSecondStep() {
    runPendingStep(this);
  }

  final void runThirdStep() {
    checkDrmAndOpen(this);
  }

  final void runFourthStep() {
    registerContent(this);
  }

  final void runFifthStep() {
    openDocument(this);
  }

  final void runSixthStep() {
    initializeSettings(this);
  }

  final void runSeventhStep() {
    openContentList(this);
  }

  final void runEighthStep() {
    showCover(this);
  }

  final void runNinthStep() {
    checkLicense(this);
  }

  final void runTenthStep() {
    startContentLoading(this);
  }

  final void runFinalStep() {
    finishViewer(this);
  }

  final void handleResult(int code) {
    applyResultCode(this, code);
  }

  /**
   * The book is prepared first (unpacked, an EPUB converted: prepareBook with loading shown), so
   * that the checks and the engine read the book step 1 may have cleared. With checks, step 3
   * runs next (DRM update, licence check) and goes on to step 5 itself.
   */
  final void runTask(final boolean withChecks, final Runnable next) {
    prepareBook(true, new CacheFiles.OnPreparedListener() {
      @Override
      public void onPrepared(int result) {
        if (result < 0) {
          onLoadFailed(result == -3 || result == -4 ? 103 : 104);
        } else if (withChecks) {
          runStep(3);
        } else {
          next.run();
        }
      }
    });
  }

  /**
   * Run when the splash has finished and no step was parked.
   */
  final void startViewer() {
    if (coverView != null) {
      showProgress();
    }
  }

  /**
   * Only a sheet view can be locked (page turn, fast forward or selection drag under way).
   */
  static boolean isLocked(PageSurface page) {
    return page instanceof SheetView && ((SheetView) page).isLocked();
  }

  /**
   * Shows one image of the book, named by a link, in the zoom view. Nothing happens when it
   * cannot be read.
   */
  final void displayImage(String fileName) {
    byte[] bytes = ContentFiles.readFile(bookController, bookTables, fileName);
    if (bytes == null) {
      bytes = ContentFiles.readAltFile(bookController, bookTables, fileName);
    }
    if (bytes != null) {
      showSeparationImage(this, new SheetPage[]{new SheetPage(bytes, null, fileName)}, 0, null);
    }
  }

  /**
   * Plays a sound of the book, named by a link, from its start at normal rate.
   */
  final void playAudio(String fileName) {
    if (audioMedia != null) {
      String path = contentCallback.prepareAudioFile(fileName);
      if (path != null) {
        audioMedia.setPlaybackRate(1.0F);
        audioMedia.play(path, 0, false, -1);
      }
    }
  }

  /**
   * Closes the content source of the book; later file requests see no controller.
   */
  static void releaseBook(MainActivity activity) {
    if (activity.bookController != null) {
      activity.bookController.closeResource();
      activity.bookController = null;
    }
  }

  /**
   * Opens the content at index as the content list does: it becomes the current content and the
   * cover step runs.
   */
  final void openBook(int index) {
    contentIndex = index;
    userId = getContentDirName(index);
    reportResult(8);
  }

  /**
   * The content list needs the content URI (ContentListActivity reads the book from it).
   */
  final boolean isContentListAvailable() {
    return contentUri != null;
  }

  /**
   * Drops the section state of the sheet opened before, so a new open starts without stale
   * sections.
   */
  final void clearSheet() {
    sheetReady = false;
    sheetUserData = null;
    textRangeTable = null;
    currentSection = null;
    nextSection = null;
  }

  /**
   * The bundled fonts are not installed when the book's own embedded fonts are used.
   */
  final boolean isFontCheckSkipped() {
    return viewerOptions.useEpubEmbeddedFont;
  }

  /**
   * Marks the content as opened; onViewerReady refreshes the sheet only after this.
   */
  final void onContentOpened() {
    isLoading = true;
  }

  /**
   * Shows the progress overlay when the first page has not appeared 3 s after opening began.
   */
  static final class OpeningTimeout implements Runnable {
    final MainActivity activity;

    OpeningTimeout(MainActivity activity) {
      this.activity = activity;
    }

    @Override
    public void run() {
      if (activity.openingInProgress && !activity.firstPageShown && !activity.isFinishing()) {
        activity.showProgress();
      }
      activity.openingInProgress = false;
    }
  }

  static void removeFromParent(View view) {
    if (view != null && view.getParent() instanceof ViewGroup) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
  }

  static RuntimeException sneakyThrow(Throwable t) {
    throw MainActivity.<RuntimeException>sneakyThrow0(t);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> T sneakyThrow0(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Licence verifier: not licensed (reason 291 offers a retry).
   */
  static void openIndexDialog(MainActivity activity, int reason) {
    activity.handler.post(new UnlicensedDialog(activity, reason));
  }

  /**
   * Licence verifier: licensed. The launch steps go on as posted.
   */
  static void findBookPosition(MainActivity activity) {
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
  static void shareText(MainActivity activity, String text) {
    BookData2 book = AppState.getInstance().bookData;
    BookInfoTable table;
    BookInfoTable.BookInfo metadata;
    if (book != null && (table = book.bookInfo) != null) {
      metadata = table.item;
    } else {
      metadata = null;
    }
    Intent intent = new Intent("android.intent.action.SEND");
    intent.setType("text/plain");
    intent.putExtra("android.intent.extra.TEXT",
        metadata != null ? text + activity.getString(R.string.mor_share_quote_format, metadata.bookName, metadata.authorName1) : text);
    activity.startActivity(Intent.createChooser(intent,
        activity.getResources().getString(R.string.mor_select_menu_share)));
  }

  final void onLoadFailed(int code) {
	// Failures use what = 0xff, with the error code carried in arg1.
	handler.sendMessage(handler.obtainMessage(0xff, code, 0));
  }

  static void openLink(MainActivity activity, String url) {
    confirmOpenUrl(activity, url);
  }

  /**
   * True exactly when no content URI was given, so the book is read from the app's assets.
   */
  private boolean isAssetContent() {
	return contentUri == null;
  }

  /**
   * Returns the directory name for an index inside the table. Returns null for a negative or
   * too-large index, or when there is no book, table or item array.
   */
  private static String getContentDirName(int entryIndex) {
    final BookData2 d = AppState.getInstance().bookData;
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
	  firstPageShown = false;
	  sheetView.sendUpdateMessage();
	}
  }

  static void dial(MainActivity activity, String tel) {
    String prefix = tel.startsWith("tel:") ? "" : "tel:";
    Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(prefix + tel));
    try {
      activity.startActivity(intent);
    } catch (Exception e) {
      activity.showAlertWithId(activity.getString(R.string.mor_error_not_supported), (Integer) null);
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
    if (showing == true) showProgress();
    if (menuView == null) {
      menuView = new MenuView(themeContext);
      menuView.hideBars(false);
      menuView.setSheetController(sheetView);
      menuView.setValueControllers(directionConfig);
      menuView.setOnSliderEventListener(this);
      menuView.setUserDataController(userdataListener);
      menuView.setContentTables(bookTables);
      menuLayout.addView(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    } else menuView.setupViews(themeContext);
    // The home button is hidden only when there is no content URI and no content list was
    // requested.
    if (isAssetContent() && contentListRequested == false) {
      menuView.findViewById(R.id.mor_menu_home_btn).setVisibility(View.GONE);
    }
    menuView.setMenuViewEventListener(menuListener2);
    menuView.setMenuItemOnLongClickListener(menuItemLongClickListener);
    menuView.updateHistoryButtons(history);
    if (bookmarkView == null) {
      bookmarkView = new ViewerMenu(dialogContext, viewerInfo);
      bookmarkView.orientationToggle = orientationConfig;
      bookmarkView.invertToggle = negaConfig;
      bookmarkView.itemClickListener = menuItemClickListener;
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
            bookmarkView.configView.scrollToOffset(scrollY);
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
		    searchController.setSearching(true);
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
		    searchController.setSearching(false);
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
          return ViewerStrings.getPageText(bookData.mapper, layoutInfo, noteTable, beginTextPos, -1, 80);
        }
      });
      searchView.setSheetController(sheetView);
      searchView.setValueControllers(directionConfig);
      searchView.setContentTables(bookTables);
      menuLayout.addView(searchView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    } else searchView.inflateViews(themeContext);
    searchView.setButtonOnLongClickListener(menuItemLongClickListener);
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
        audioMode = configView.detailExpanded;
      }
      int scrollY = 0;
      if (configView != null) {
        scrollY = configView.getRootViewScrollY();
      }
      showConfigDialog();
      if (configView != null) {
        if (audioMode) configView.expandDetail();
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

  static void composeMail(MainActivity activity, String address) {
    String prefix = address.startsWith("mailto:") ? "" : "mailto:";
    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(prefix + address));
    try {
      activity.startActivity(intent);
    } catch (Exception e) {
      activity.showAlertWithId(activity.getString(R.string.mor_error_not_supported), (Integer) null);
    }
  }

  /**
   * Before currentSection.endTextPointer, the result is a percentage of the content size. For
   * example, 2500 of 10000 gives 25.0. Float division means a zero size yields Infinity or NaN,
   * not an exception. At or past the pointer, the note title is returned.
   */
  private String getPositionText(int textPos) {
    if (currentSection == null || textPos < currentSection.endTextPointer) {
      final float progressPercent = (float) textPos / bookData.mapper.getViewerInfo().getContentSize(contentIndex) * 100.0f;
      return getString(R.string.mor_common_position_value_format, Float.valueOf(progressPercent));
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

  static void showAlertDialog(MainActivity activity, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity.dialogContext);
    builder.setTitle(null);
    builder.setMessage(message);
    builder.setPositiveButton(R.string.mor_button_ok, null);
    AlertDialog dialog = builder.create();
    // Only the OK button closes this alert; a touch outside does not.
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  private String getAnchorName(int beginTextPos) {
    String pageTitle = ViewerStrings.getPageText(bookData.mapper, layoutInfo, noteTable, beginTextPos, -1, 80);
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
	/**
	 * -1 means no step is pending. runPendingStep treats any value above 0 as a step to run.
	 */
	private int pendingStep = -1;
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
						
						clearSeparationImageView(MainActivity.this);
					}
					
					// The guide highlight is cleared only when no search window is shown.
					if (searchController == null || !searchController.isWindowShown()) {
						GestureHandler guide = gestureGuideCallback;
						if (guide != null) {
							guide.setHighlighted(sheetView, false);
						}
					}
					
					showAlertWithId(getString(R.string.mor_zoom_mode_end_pop), Integer.valueOf(Gravity.TOP | Gravity.LEFT));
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
							topMargin = BookUtils.getStatusBarHeight(this);
							// When the system gives no status bar height, a dimension resource is used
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
				if (ViewerUtils.hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")
						&& activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
					activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
					requested = true;
				}
				else if (!ViewerUtils.hasPermission(activity, "android.permission.READ_EXTERNAL_STORAGE")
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
			BookmarkStore.deleteBookmark(activity, contentId);
		}
		// The cache is dropped when its version is stale or when clearCacheFlg forces it.
		if (!BookUtils.isContentMatch(activity, contentId, contentVersion) || clearCacheFlg) {
			BookUtils.clearCache(activity, contentId);
		}
		if (clearPreferenceFlg) {
			BookUtils.deleteAllData(activity, contentId);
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

		ReadAloudControl.SpeakerSet.Speaker[] speakers = null;
		// Speakers are fetched only when the layout's TTS item sets a nonzero speakerSetting;
		// otherwise null is passed.
		if (audioBook != null && bookData.tables != null && bookData.tables.ttsParamTable != null && bookData.tables.ttsParamTable.item != null && bookData.tables.ttsParamTable.item.speakerSetting != 0) {
			speakers = audioBook.getSpeakers();
		}
				
		ConfigView configView2 = new ConfigView(dialogContext, mappedView.getViewerInfo(), sheetView.getSheetTapArea(), speakers, viewerOptions.spreadWithSmartphone);
		this.configView = configView2;
		configView2.setOnConfigViewEventListener(configCallback);
		configView2.setValueControllers(directionConfig, mihirakiConfig, autoColumnConfig, rubyConfig, kanjiFontConfig, kanaFontConfig, charSizeConfig, lineSpacingConfig, charSpacingConfig, backgroundConfig, pageEffectConfig, tapAreaConfig, webSearchConfig, new SpeakerConfigValue(this));
		configView2.init();
		FontManager fontManager = fontDownloadHelper;
		if (fontManager != null) {
			FontManager.FontEntry[] fontInfos = fontManager.fonts;
			configView2.setDownloadFontInfo(fontInfos);
			configView2.setOnDownloadFontListener(configListener);
		}
		
		Dialog configDialog2 = new Dialog(dialogContext);
		this.configDialog = configDialog2;
		// It must be requested before content is added.
		configDialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The size is wrap content wide and match parent tall.
		configDialog2.addContentView(configView2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
				// While the tap-area dialog is showing, the guide, the progress gravity and the
				// system UI are left as they are.
				if (tapAreaDialog == null || !tapAreaDialog.isShowing()) {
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
		// The sheet is not dimmed behind the dialog.
		configDialog2.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		WindowManager.LayoutParams params = configDialog.getWindow().getAttributes();
		params.width = getResources().getDimensionPixelSize(R.dimen.mor_config_width);
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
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
	private void jumpToSavedPosition() {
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
		BookUtils.saveContent(activity, null, activity.contentId, activity.viewerOptions.contentVersion);
		activity.runTask(true, new Runnable() {
			@Override
			public void run() {
				activity.runStep(5);
			}
		});
	}
	
	/**
	 * Must run after currentSection is set, because whether it is set is read here and passed to
	 * each upgrade.
	 */
	private void loadHighlights() {
		this.highlights = BookUtils.loadMarkers(this, contentId, userId);
		boolean hasReference = (currentSection != null);
		int markerCount = highlights.size();
		for (int i = 0; i < markerCount; ++i) {
			Highlight highlight = highlights.get(i);
			highlight.upgradeVersion(hasReference);
		}
	}
	
	/**
	 * Opens the document at the screen's pixel size and density. A nonzero open error or a failed
	 * document initialization (error 103) stops before step 6.
	 */
	static void openDocument(final MainActivity activity) {
		System.currentTimeMillis();
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		MeclDocumentManager document = new MeclDocumentManager();
		int error = document.open(activity.bookPath, activity.assetManager, displayMetrics.widthPixels, displayMetrics.heightPixels,
				BookUtils.getScreenDpi(activity), activity.viewerOptions.shopId);
		if (error != 0) {
			activity.onLoadFailed(mapErrorCode(error));
			return;
		}
		// The file manager is set before initialize so that the engine can read content files
		// through bookController.
		MeCL.IContentFileManager fileManager = new ContentFileAccess(activity);
		synchronized (document) {
			document.mecl.setContentFileManager(fileManager);
		}
		if (document.initialize() != MeclDocumentManager.SUCCESS) {
			activity.onLoadFailed(103);
			return;
		}
		// Each engine call is guarded by isEngineReady and made while holding the document's lock.
		if (document.isOpened()) {
			synchronized (document) {
				document.mecl.setViewerType(0);
			}
		}
		if (document.isOpened()) {
			synchronized (document) {
				document.mecl.enableCJK();
			}
		}
		SheetDrawUtils.setFitPageSpreadCenterImageToScreen(activity.viewerOptions.fitPageSpreadCenterImageToScreen);
		activity.fontDownloadHelper = new FontManager(activity, document);
		activity.fontDownloadHelper.listener = activity.fontDownloadListener;
		// The document is published to AppState and bookData.mapper before step 6 runs.
		// showConfigDialog does nothing until mapper is set.
		AppState.getInstance().documentManager = document;
		activity.bookData.mapper = document;
		BookUtils.saveContent(activity, document.getViewerInfo(), activity.contentId, activity.viewerOptions.contentVersion);
		activity.runStep(6);
	}
	
	/**
	 * Must run after currentSection is set, because whether it is set is read here and passed to
	 * each upgrade.
	 */
	private void loadNotes() {
		this.memos = BookUtils.loadNotes(this, contentId, userId);
		boolean hasReference = (currentSection != null);
		int noteCount = memos.size();
		for (int i = 0; i < noteCount; ++i) {
			Note note = memos.get(i);
			note.upgradeVersion(hasReference);
		}
	}
	long endTime;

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
		ViewerInfo info = session.mapper.getViewerInfo();
		AppState.getInstance().bookData = new BookData2(path, assets);
		File file = new File(path);
		MeclDocumentManager document = session.mapper;
		String name = file.getName();
		String contentDir = info.getContentDir(0);
		// 旧形式の設定ファイルがあれば現行の形式へ移し、ファイルを削除する
		Object legacy = BookUtils.readObjectFile(activity, name);
		// The position is converted through the document before it becomes a bookmark. Each store
		// is cleared for this id before the insert, so only the migrated row remains.
		if (legacy instanceof TextSettings) {
			TextSettings legacySettings = (TextSettings) legacy;
			int[] positions = document.getTextPositions(new int[]{legacySettings.textPosition});
			jp.co.dalvozo.mcbook.preferences.Bookmark bookmark = new jp.co.dalvozo.mcbook.preferences.Bookmark();
			bookmark.position = positions[0];
			jp.co.dalvozo.mcbook.provider.BookmarkStore.deleteBookmark(activity, id);
			jp.co.dalvozo.mcbook.provider.BookmarkStore.save(activity, id, contentDir, bookmark);
			ViewSettings display = new ViewSettings();
			display.brightness = legacySettings.displayBrightness;
			display.sensorEnabled = legacySettings.sensorEnable;
			display.orientation = legacySettings.orientation;
			// The legacy value counts as true only when it is exactly 1.
			display.instructionEnabled = legacySettings.initInstruction == 1;
			display.setVerticalTapArea(legacySettings.verticalTapArea);
			display.setHorizontalTapArea(legacySettings.horizontalTapArea);
			jp.co.dalvozo.mcbook.provider.CommonSettingsTable.getInstance().deleteRow(activity, id);
			jp.co.dalvozo.mcbook.provider.CommonSettingsTable.getInstance().save(activity, id, display);
			DisplaySettings layout = new DisplaySettings();
			layout.fontSize = legacySettings.fontSize;
			layout.lineFeed = legacySettings.lineFeed;
			layout.charFeed = legacySettings.charFeed;
			layout.kanjiFont = legacySettings.fontIdKanji;
			layout.kanaFont = legacySettings.fontIdKana;
			layout.textColor = legacySettings.textColor;
			layout.direction = legacySettings.direction;
			layout.ruby = legacySettings.showRubyMode;
			layout.autoColumn = legacySettings.autoColumn;
			layout.background = legacySettings.background;
			layout.nega = legacySettings.backgroundReverse == 1;
			layout.pageEffect = legacySettings.pageEffect;
			layout.webSearch = legacySettings.webSearch;
			jp.co.dalvozo.mcbook.provider.ContentSettingsTable.getInstance().deleteRow(activity, id);
			jp.co.dalvozo.mcbook.provider.ContentSettingsTable.getInstance().save(activity, id, layout);
			// The legacy file is deleted last, so the migration above runs again on the next start
			// if it stops before this line.
			new File(activity.getFilesDir(), name).delete();
		}
		BookUtils.restoreLinks(activity, document, name, id, contentDir);
		BookUtils.restoreMarkers(activity, document, name, id, contentDir);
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
		SettingsCopier.readDisplayRotation(info, session.viewSettings);
		SettingsCopier.readSearchEngine(info, session.viewState);
		SettingsCopier.readSheetParams(info, session.sheet);
		jp.co.dalvozo.mcbook.provider.CommonSettingsTable.getInstance().load(activity, "", session.viewSettings);
		// 保存済みのレイアウト設定があればそれを使い、なければ既定値を保存側へ写す
		if (jp.co.dalvozo.mcbook.provider.ContentSettingsTable.getInstance().load(activity, id, session.viewState)) {
			SettingsCopier.applyPreferences(session.viewState, session.sheet);
		} else {
			SettingsCopier.applyPreferences(session.sheet, session.viewState);
		}
		// These values are applied after the stored layout, so they take precedence over what the
		// user saved. They are then mirrored to the current layout.
		if (mcbookViewerSetting != null) {
			ViewSettings displaySettings = session.viewSettings;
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
				displaySettings.sensorEnabled = mcbookViewerSetting.deviceRotation;
			}
			if (mcbookViewerSetting.brightness != null) {
				// 0.4〜1.0 の明るさを 0〜128 の段階へ変換する
				displaySettings.brightness = Math.round((mcbookViewerSetting.brightness.floatValue() - 0.4F) / 0.6F * 128.0F);
			}
			DisplaySettings layoutSettings = session.viewState;
			if (mcbookViewerSetting.compositionDirection != null) {
				layoutSettings.direction = mcbookViewerSetting.compositionDirection.intValue() != 0 ? 1 : 0;
			}
			if (mcbookViewerSetting.showRuby != null) {
				layoutSettings.ruby = mcbookViewerSetting.showRuby.booleanValue() ? 1 : 0;
			}
			if (mcbookViewerSetting.autoColumns != null) {
				layoutSettings.autoColumn = mcbookViewerSetting.autoColumns.booleanValue() ? 1 : 0;
			}
			if (mcbookViewerSetting.noSpread != null) {
				layoutSettings.disableMihiraki = mcbookViewerSetting.noSpread.booleanValue() ? 1 : 0;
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
						layoutSettings.nega = true;
					} else {
						layoutSettings.background = mcbookViewerSetting.backgroundImageNumber;
						layoutSettings.nega = false;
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
				layoutSettings.fontSize = charSize * 10;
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
					layoutSettings.webSearch = intValue;
				}
			}
			SettingsCopier.applyPreferences(session.viewState, session.sheet);
		}
		ViewerInfo currentInfo = activity.bookData.mapper.getViewerInfo();
		activity.applyOrientationSetting();
		int nextStep;
		// With a usable content list and more than one content, the flow goes to the list step.
		// Otherwise the first content is selected directly.
		if (activity.isContentListAvailable() && currentInfo.getContentCount() > 1) {
			nextStep = 7;
		} else {
			activity.contentIndex = 0;
			activity.userId = getContentDirName(0);
			nextStep = 8;
		}
		// 読み込みタスクが動いている間は次の段階を保留する
		SplashTask loadTask = activity.loadTask;
		// While the load task is still running, the chosen step is parked in pendingStep, and this
		// method returns without advancing. runPendingStep runs it once the splash has finished.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			activity.pendingStep = nextStep;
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
	private void showProgress() {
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
		ViewerInfo info = activity.bookData.mapper.getViewerInfo();
		if (activity.isContentListAvailable() && info.getContentCount() > 1) {
			if (activity.coverView == null) {
				ViewerInfo currentInfo = activity.bookData.mapper.getViewerInfo();
				int backgroundColor = Color.BLACK;
				Bitmap bitmap = null;
				byte[] coverImage = currentInfo.getCoverImage();
				if (coverImage != null) {
					bitmap = BitmapUtils.decodeByteArray(coverImage, 0, coverImage.length);
				}
				// 表紙画像がなければスプラッシュ画像を使う
				if (bitmap == null) {
					AppInfo splashConfig = activity.bookData.config;
					int splashRes;
					if (splashConfig.mcBookSplashEnabled) {
						splashRes = R.drawable.mor_splash_m;
						backgroundColor = splashConfig.mcBookSplashBackgroundColor;
					} else {
						splashRes = 0;
					}
					// When both splash options are set, the P image and its color replace the M
					// choice.
					if (splashConfig.publisherSplashEnabled) {
						splashRes = R.drawable.mor_splash_p;
						backgroundColor = splashConfig.publisherSplashBackgroundColor;
					}
					bitmap = BitmapUtils.decodeResource(activity.getResources(), splashRes);
				}
				(activity.coverView = new ImageView(activity)).setVisibility(View.INVISIBLE);
				activity.coverView.setBackgroundColor(backgroundColor);
				activity.coverView.setImageBitmap(bitmap);
			}
			if (activity.coverView.getVisibility() != View.VISIBLE) {
				activity.coverView.setVisibility(View.VISIBLE);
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
		activity.showProgress();
		activity.prepareBook(false, new LoadCallback(activity));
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
    private SheetUserDataOverlay sheetUserData = null;
    private TextRangeTable textRangeTable = null;

    private boolean sheetReady = false;
    boolean openingInProgress = false;

    /**
     * Builds a fresh sheet view and its tap area and selection overlay, installs fonts, and opens
     * the current sub-content. It then attaches the media players and menus. Any failure ends in
     * onLoadFailed with a mapped code.
     */
    static void openSheet(MainActivity activity) {
        try {
            activity.clearSheet();
            FrameLayout sheetLayout = (FrameLayout) activity.findViewById(R.id.mor_sheet_layout);
            // The old sheet view is detached before a new one is built, so only one sheet stays in
            // the layout.
            removeFromParent(activity.sheetView);
            SheetView view = new SheetView(activity.themeContext);
            view.setContentTableCallback(activity.contentCallback);
            view.setSheetEventListener(activity.sheetListener);
            view.setAnchorEventListener(activity.anchorListener);
            view.setPanelController(activity.menuListener);
            SheetTouchHandler tapArea;
            if (activity.viewerOptions.useLeftCenterRightTapArea) {
                SheetTapAreaRatioView ratioView = new SheetTapAreaRatioView(activity, activity.bookData.viewSettings);
                tapArea = ratioView;
                view.addView(ratioView);
            } else {
                tapArea = new SheetHitRegionResolver(activity.bookData.viewSettings);
            }
            view.setSheetTapArea(tapArea);
            SelectionView selectionView = new SelectionView(activity);
            selectionView.setSheetViewCallback(view);
            selectionView.setSelectionCallback(view);
            selectionView.setSheetDrawCallback(activity.sheetDrawCallback);
            view.addView(selectionView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            view.setSheetSelection(selectionView);
            activity.sheetView = view;
            view.setValueControllers(activity.charSizeConfig);
            activity.sheetView.setBackgroundColor(Color.WHITE);
            activity.sheetView.setVisibility(View.INVISIBLE);
            activity.sheetView.initialize();
            activity.sheetView.setSpreadWithSmartphone(activity.viewerOptions.spreadWithSmartphone);
            activity.sheetView.setVideoParentView(activity.findViewById(R.id.mor_video_layout));
            sheetLayout.addView(activity.sheetView);
            System.currentTimeMillis();
            MeclDocumentManager documentManager = activity.bookData.mapper;
            ViewerInfo info = documentManager.getViewerInfo();
            FontManager fontManager = activity.fontDownloadHelper;
            boolean fontsUpdated;
            if (fontManager != null) {
                fontsUpdated = fontManager.bundledAvailable;
                // Downloaded fonts are installed only when the font check is not skipped. A failed
                // install clears fontsUpdated, but the font info is refreshed either way.
                if (!activity.isFontCheckSkipped() && fontsUpdated) {
                    if (!activity.fontDownloadHelper.loadFonts()) {
                        fontsUpdated = false;
                    }
                    info.updateFontInfo();
                }
            } else {
                fontsUpdated = false;
            }
            int status = documentManager.initialize();
            int errorCode;
            if (status != 0) {
                errorCode = mapErrorCode(status);
            } else if (fontsUpdated || info.getFontCount() != 0) {
                SheetView currentSheet = activity.sheetView;
                if (currentSheet == null) {
                    return;
                }
                currentSheet.setOnPreDrawListener(activity);
                activity.sheetView.setOnPageUpdatedListener(activity);
                activity.sheetView.setSheetDrawCallback(activity.sheetDrawCallback);
                SheetParams sheetParams = activity.bookData.sheet;
                BookUtils.resolveFontNumbers(info, sheetParams);
                activity.sheetView.setMeCLWrapper(documentManager);
                activity.sheetView.setSheetParams(sheetParams, false);
                activity.sheetView.setContentId(activity.contentId);
                activity.sheetView.setSubContentIndex(activity.contentIndex);
                // The flag is set before the three-second timeout is posted, so the timeout always
                // sees an opening in progress.
                activity.openingInProgress = true;
                activity.handler.postDelayed(new OpeningTimeout(activity), 3000L);
                (activity.history = new History()).listener = new HistoryListener(activity);
                String contentDir = info.getContentDir(activity.contentIndex);
                BookTables tables = new BookTables(activity.bookPath, contentDir, activity.assetManager);
                activity.bookTables = tables;
                if (tables != null) {
                    activity.noteTable = tables.noteTable;
                }
                activity.bookData.tables = activity.bookTables;
                TextRangeTable rangeTable = activity.bookTables.sectionTable;
                activity.textRangeTable = rangeTable;
                if (rangeTable != null) {
                    TextRangeTable.TextRange[] ranges = rangeTable.items;
                    if (ranges != null) {
                        // Section navigation is enabled only with two or more ranges. The first
                        // range becomes the current section and the second the next one. A single
                        // range clears the section limits with -1, -1.
                        if (ranges.length > 1) {
                            TextRangeTable.TextRange firstRange = activity.currentSection = ranges[0];
                            activity.sheetView.setSectionRange(firstRange.startTextPointer,
                                    activity.currentSection.endTextPointer);
                            activity.nextSection = ranges[1];
                        } else {
                            activity.sheetView.setSectionRange(-1, -1);
                        }
                    }
                }
                MeclDocumentManager sessionManager = activity.bookData.mapper;
                DisplaySettings preferences = activity.bookData.viewState;
                SyncTable syncTable = activity.bookTables.soundTable;
                VtmlParamTable voiceTable = activity.bookTables.vtmlParamTable;
                InputStream stream = null;
                // A sound-sync table takes priority over a voice table. When both exist, only the
                // synced read-aloud is built.
                if (syncTable != null) {
                    File contentRoot = CacheFiles.getCacheDirFor(activity, activity.contentId);
                    File cacheRoot = CacheFiles.getTempDir(activity, activity.contentId);
                    String subContentDir = sessionManager.getViewerInfo().getContentDir(activity.contentIndex);
                    boolean localContent = activity.bookController.isSeekable() || !activity.bookController.isRemote();
                    activity.audioBook = new ReadAloudController(activity, sessionManager, contentRoot, cacheRoot,
                            subContentDir, syncTable, localContent);
                } else if (voiceTable != null) {
                    VtmlParamTable.VtmlParam voice = voiceTable.item;
                    if (voice != null) {
                        ReadAloudCallback callback = new ReadAloudCallback(activity);
                        String contentPath = CacheFiles.getCacheDirFor(activity, activity.contentId).getAbsolutePath();
                        String cachePath = CacheFiles.getTempDir(activity, activity.contentId).getAbsolutePath();
                        String decodedSoundPath;
                        // The user dictionary is decrypted into the cache directory under the
                        // same relative name. If the stream cannot be opened, decodedSoundPath
                        // becomes null and read-aloud is still built without it.
                        if (voice.userDicFileName != null) {
                            // Decrypt the user dictionary into the cache directory
                            String soundPath = activity.userId + "/Sound/" + voice.userDicFileName;
                            decodedSoundPath = cachePath + "/Sound/" + voice.userDicFileName;
                            // The target file is prepared before the output stream is opened on
                            // that path.
                            FileUtils.createParentDirs(new File(decodedSoundPath));
                            FileOutputStream output = null;
                            try {
                                stream = activity.bookController.open(soundPath, null);
                                if (stream != null) {
                                    output = new FileOutputStream(decodedSoundPath);
                                    MeCL.decodeMcryptStreamToStream(stream, output);
                                } else {
                                    decodedSoundPath = null;
                                }
                            } catch (FileNotFoundException e) {
                                decodedSoundPath = null;
                            } finally {
                                ViewerUtils.closeQuietly(stream);
                                ViewerUtils.closeQuietly(output);
                            }
                        } else {
                            decodedSoundPath = null;
                            VoiceSettingsTable soundTable = activity.bookTables.ttsParamTable;
                            if (soundTable != null) {
                                VoiceSettingsTable.VoiceSettings entry = soundTable.item;
                                if (entry != null && !TextUtils.isEmpty(entry.userDicFileName)) {
                                    String soundPath = activity.userId + "/Sound/" + entry.userDicFileName;
                                    decodedSoundPath = cachePath + "/Sound/" + entry.userDicFileName;
                                    try {
                                        // Directory content is read straight from the file system.
                                        // Any other source is read through the content source's
                                        // stream.
                                        if (activity.bookController.isSeekable()) {
                                            stream = new FileInputStream(contentPath + File.separator + soundPath);
                                        } else {
                                            stream = activity.bookController.open(soundPath, null);
                                        }
                                        // A decode failure is handled the same as a missing file:
                                        // read-aloud gets a null sound path.
                                        if (stream == null || !VtmlParamTable.decryptToFile(stream, decodedSoundPath)) {
                                            decodedSoundPath = null;
                                        }
                                    } catch (FileNotFoundException e) {
                                        decodedSoundPath = null;
                                    } finally {
                                        ViewerUtils.closeQuietly(stream);
                                    }
                                }
                            }
                        }
                        String backgroundSound = voice.vtmlTextPtr != null
                                ? activity.userId + "/Sound/" + voice.vtmlTextPtr : null;
                        AbstractTtsPlayer readAloud = new VoiceTextPlayer(activity, cachePath, decodedSoundPath,
                                backgroundSound, callback);
                        // The read-aloud is only kept if it reports itself available. Otherwise
                        // audioBook keeps its earlier value and none of the settings below are
                        // applied.
                        if (readAloud.isTrackAvailable()) {
                            // Rate, pitch and volume are stored as percentages. For example, 150
                            // becomes 1.5 and 100 becomes 1.0.
                            readAloud.setPlaybackRate(voice.speed / 100.0);
                            readAloud.setPitch(voice.pitch / 100.0);
                            readAloud.setVolume(voice.volume / 100.0);
                            readAloud.setSpeaker(voice.defaultSpeaker);
                            readAloud.setSentencePause(voice.endPause);
                            readAloud.setCommaPause(voice.commaPause);
                            // The saved state is restored first and then written back, so
                            // preferences hold the state as the read-aloud normalised it.
                            readAloud.setSpeaker(preferences.audioBookSpeaker);
                            preferences.audioBookSpeaker = readAloud.getVoiceId();
                            TextRangeTable.TextRange section = activity.currentSection;
                            if (section != null) {
                                readAloud.limitPos = section.endTextPointer;
                            }
                            activity.audioBook = readAloud;
                        }
                    }
                }
                ReadAloudControl audioBook = activity.audioBook;
                if (audioBook != null) {
                    audioBook.setListener(new AudioBookListener(activity));
                }
                TextRangeTable.TextRange section = activity.currentSection;
                int startPointer;
                int endPointer;
                if (section != null) {
                    // The range handed to openContent is shifted two places past the section range
                    // stored on the sheet at 263. For example, a section of 100..250 opens as
                    // 102..252. With no section, both ends stay -1.
                    startPointer = section.startTextPointer + 2;
                    endPointer = activity.currentSection.endTextPointer + 2;
                } else {
                    startPointer = -1;
                    endPointer = -1;
                }
                int result = documentManager.setDataSource(contentDir, startPointer, endPointer);
                // Zero means the content opened. Any other result is mapped through toErrorCode
                // and shown as an error.
                if (result == 0) {
                    (activity.gestureGuideView = new MCBookGestureGuideView(activity.themeContext, null, 0))
                            .setVisibility(View.INVISIBLE);
                    ((FrameLayout) activity.findViewById(R.id.mor_root_layout))
                            .addView(activity.gestureGuideView,
                            activity.getResources().getDimensionPixelSize(R.dimen.mor_gesture_guide_width),
                            activity.getResources().getDimensionPixelSize(R.dimen.mor_gesture_guide_height));
                    activity.configView = null;
                    TextRangeTable.TextRange firstSection = activity.currentSection;
                    int sectionStart = firstSection != null ? firstSection.startTextPointer : 0;
                    (activity.sheetUserData = new SheetUserDataOverlay(activity, documentManager, sectionStart)).listener =
                            activity.sheetListener2;
                    activity.sheetUserData.store = activity.userdataListener;
                    activity.sheetView.setSheetUserData(activity.sheetUserData);
                    MediaPlay play = new MediaPlay(activity);
                    play.setMediaEventListener(activity.mediaListener);
                    activity.audioMedia = play;
                    activity.sheetView.setAudioMedia(play);
                    VideoMediaView videoView = new VideoMediaView(activity.darkTheme);
                    videoView.setMediaEventListener(activity.mediaListener);
                    videoView.setPanelController(activity.menuListener);
                    videoView.setVideoMediaViewCallback(activity.videoListener);
                    videoView.setTouchable(true);
                    activity.videoMedia = videoView;
                    activity.sheetView.setVideoMedia(videoView);
                    RelativeLayout audioMenuLayout = (RelativeLayout) activity.findViewById(R.id.mor_audio_menu_layout);
                    // Any previous audio menu is removed first, so reopening does not stack menus
                    // in the layout.
                    removeFromParent(activity.audioMenuView);
                    (activity.audioMenuView = new AudioMenuView(activity.audioThemeContext)).setAudioMedia(activity.audioMedia);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    audioMenuLayout.addView(activity.audioMenuView, params);
                    if (activity.audioBook != null) {
                        removeFromParent(activity.audioBookMenuView);
                        (activity.audioBookMenuView = new AudioBookMenuView(activity.audioThemeContext))
                                .setAudioBook(activity.audioBook);
                        activity.audioBookMenuView.setSheetController(activity.sheetView);
                        RelativeLayout.LayoutParams bookParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        bookParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        audioMenuLayout.addView(activity.audioBookMenuView, bookParams);
                    }
                    // A search controller is created only when a next section exists, so
                    // searchController stays null for single-section books. It starts with the
                    // same visibility as any existing search view.
                    if (activity.nextSection != null) {
                        SearchBarCallback searchCallback = new SearchBarCallback(activity);
                        SheetController controller = activity.searchController =
                                new FloatSheetController(activity, searchCallback);
                        SearchView currentSearchView = activity.searchView;
                        controller.setSearching(currentSearchView != null ? currentSearchView.isShown() : false);
                    }
                    // The loader thread is started before sheetReady is set and onContentOpened
                    // runs, so the loader may run alongside them.
                    new Thread(new ContentLoader(activity)).start();
                    activity.sheetReady = true;
                    activity.onContentOpened();
                    return;
                }
                errorCode = mapErrorCode(result);
            } else {
                errorCode = 106;
            }
            activity.onLoadFailed(errorCode);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Calls dismiss() on the search controller. It does nothing for books without a search
     * controller.
     */
    private void stopSearch() {
        SheetController controller = searchController;
        if (controller == null) {
            return;
        }
        controller.dismiss();
    }

    /**
     * finish() is called before the flag is set, so code running inside finish() still sees the
     * flag as false.
     */
    static void finishViewer(MainActivity activity) {
        activity.finish();
        activity.finishRequested = true;
    }

    /**
     * Menus and popups are closed before the float window is hidden. It does nothing if no float
     * window exists.
     */
    private void hideFloatWindow() {
        if (floatWindowView == null) {
            return;
        }
        closeFloatingMenus();
        dismissPopups();
        floatWindowView.hide();
    }

    /**
     * When a DRM update is needed, steps 9 and 5 are not run here; only the update callback
     * continues from there. Otherwise both steps run, 9 before 5.
     */
    static void checkDrmAndOpen(MainActivity activity) {
        if (activity.viewerOptions.updateDRM
                && DrmUpdater.needsUpdate(activity.bookController, activity.bookPath, activity.assetManager)) {
            DrmUpdater.update(activity, activity.contentUri, activity.contentId, new DrmUpdateCallback(activity));
            return;
        }
        activity.runStep(9);
        activity.runStep(5);
    }

    private void hideFontDownloadMenu() {
        ConfigView configView = this.configView;
        if (configView != null) {
            configView.updateFontDownloadViews();
        }
        FontManager fontManager = this.fontDownloadHelper;
        if (fontManager != null) {
            FontManager.FontEntry[] fonts = fontManager.fonts;
            if (fonts != null) {
                // The menu stays open while any font is in state 1. Only when none is in that
                // state are all errors reset to -1 and the menu faded out over 400 ms.
                boolean isRunning = false;
                int i = 0;
                while (i < fonts.length) {
                    if (fonts[i].state == 1) {
                        isRunning = true;
                    }

                    i++;
                }
                if (!isRunning) {
                    FontManager fontManager2 = this.fontDownloadHelper;
                    if (fontManager2 != null) {
                        FontManager.FontEntry[] fonts2 = fontManager2.fonts;
                        if (fonts2 != null) {
                            int i2 = 0;
                            while (i2 < fonts2.length) {
                                fonts2[i2].lastError = -1;
                                i2++;
                            }
                        }
                    }
                    MenuView menuView = this.menuView;
                    if (menuView != null) {
                        View downloadMenu = menuView.menuLayout.findViewById(R.id.mor_menu_download_font_layout);
                        if (downloadMenu.getVisibility() == View.VISIBLE) {
                            downloadMenu.setVisibility(View.GONE);
                            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                            anim.setDuration(400L);
                            downloadMenu.startAnimation(anim);
                        }
                    }
                }
            }
        }
    }


    public final SvgAreaTable.SvgArea findLinkAt (String url, float x, float y) {
        LinkTable linkTable = null;
        // The first eight characters of the url are dropped before the label lookup. A url shorter
        // than eight characters throws here.
        String lookupKey = url.substring(8);
        if (bookTables != null) {
            linkTable = bookTables.linkSvgTable;
        }
        if (linkTable != null) {
            if (lastLookupKey == null || TextUtils.equals(lookupKey, lastLookupKey)) {
                lastLookupKey = null;
                lastLinkTable = null;
            }
            if (lastLinkTable == null) {
                LinkTable.LinkEntry[] items = linkTable.items;
                if (items != null) {
                    for (int i = 0; i < items.length; i++) {
                        LinkTable.LinkEntry linkEntry = items[i];
                        // Only the first entry whose label matches is used, and the result is
                        // cached in lastLinkTable for the next lookup.
                        if (TextUtils.equals(lookupKey, linkEntry.label)) {
                            lastLinkTable = linkEntry.linkSVGArea;
                            break;
                        }
                    }
                }
            }
            SvgAreaTable areaTable = lastLinkTable;
            if (areaTable != null) {
                SvgAreaTable.SvgArea matchedArea = null;
                // Areas are scanned from the last entry backwards, so where areas overlap the
                // later entry wins. Null entries and areas with negative width or height are
                // skipped. The edges count as inside, and a zero-size area still matches its exact
                // point.
                int i = areaTable.items != null ? areaTable.items.length - 1 : -1;
                while (true) {
                    if (i >= 0) {
                        SvgAreaTable.SvgArea region = areaTable.items[i];
                        if (region != null &&
                                0.0f <= region.width &&
                                0.0f <= region.height &&
                                region.x <= x && x <= region.x + region.width &&
                                region.y <= y && y <= region.y + region.height) {
                            matchedArea = region;
                            break;
                        }
                        i--;
                    } else {
                        break;
                    }
                }
                if (matchedArea != null) {
                    return matchedArea;
                }
            }
        }
        return null;
    }

    public final void dismissDialog() {
        if (this.configDialog != null) {
            this.configDialog.dismiss();
        }
    }

    /**
     * Playback is stopped before the new speaker is applied. The font summary in the config view is
     * refreshed whether or not read-aloud exists.
     */
    public final void setAudioPosition(int pos) {
        if (audioBook != null) {
            audioBook.stop();
            audioBook.setSpeaker(pos);
        }
        if (configView != null) {
            configView.updateFontSummary();
        }
    }

    /**
     * pageIndex is a text pointer, not a page number, since it is compared against section text
     * pointers. Negative values are ignored. A highlightStart of -1 means no highlighted range.
     */
    public final void gotoPage(int pageIndex, int highlightStart, boolean resetToStart) {
        if (pageIndex < 0) {
            return;
        }
        // With no section table, or only one range, every pointer counts as being in the current
        // section.
        boolean inCurrentSection = currentSection == null || nextSection == null;
        if (!inCurrentSection) {
            // The current section's end is inclusive here, but at 587 the next section's end is
            // exclusive. A pointer equal to nextSection.endTextPointer therefore falls through to
            // a jump inside the current section.
            if (pageIndex < currentSection.startTextPointer || pageIndex > currentSection.endTextPointer) {
                if (pageIndex < nextSection.startTextPointer || pageIndex >= nextSection.endTextPointer) {
                    inCurrentSection = true;
                } else {
                    if (noteTable != null) {
                        NoteTable.NoteEntry note = noteTable.findByPointer(pageIndex);
                        if (note != null) {
                            // A pointer inside the next section never jumps on this sheet. It
                            // opens through the note table instead, and does nothing if no note
                            // matches the pointer.
                            openLocation(pageIndex, highlightStart, note);
                        }
                    }
                }
            } else {
                // A jump within the current section first closes search and the float window.
                stopSearch();
                hideFloatWindow();
                inCurrentSection = true;
            }
        }
        if (inCurrentSection) {
            if (resetToStart) {
                moveToTextPosition(sheetView.getTextPositionHead());
            }
            // Jump targets are relative to the current section start. With a start of 1000,
            // pointer 1250 becomes offset 250, and a highlight start of 1200 becomes 200.
            int base = currentSection != null ? currentSection.startTextPointer : 0;
            if (highlightStart >= 0) {
                sheetView.jumpToTextRange(pageIndex - base, highlightStart - base);
            } else {
                sheetView.jumpToTextPosition(pageIndex - base, true);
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
					userdataListener.updateNote(listIndex, comment, memo);
				}
				else {
					userdataListener.addNote(position, endPosition, text, comment, memo);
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
                            // Confirming deletes the memo on the same index.
                            // Answering no reopens the edit dialog.
                            userdataListener.removeNote(listIndex);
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
			if(!surface.isLandscape() && !selection.isImageSelection() && audioBook != null && !audioBook.isPlaying() && !audioBook.isPaused() && audioBook.isInRange(start, end)) {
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
				selectionMenuView.setCommonSetting(bookData.viewSettings);

				if(markerMenuView == null) {
					markerMenuView = new PopupMarkerMenuView(contextDialog);
					markerMenuView.setVisibility(View.INVISIBLE);
					layout.addView(markerMenuView);
					markerMenuView.setPopupMarkerMenuEventListener(markerMenuCallback);
				}
				selectionMenuView.setPopupMarkerMenuView(markerMenuView);
			}
			selectionMenuView.setSelectionInfo(start, end);
			selectionMenuView.layoutMenuItems(selection.isImageSelection(), audioBook != null, removeReadAloud, viewerOptions.shareEnabled);
			selectionMenuView.clearAnimation();
			// Sheet mode 1 is passed through as 1, and any other value becomes 0.
			selectionMenuView.showAt(rect, (directionConfig.getValue().intValue() == 1 ? 1 : 0));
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

						userdataListener.removeNote(index);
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
    	// Order matters: the sheet jumps to the earliest saved bookmark before bookmarks,
    	// highlights and notes are reloaded. The sheet is then refreshed before jumping to an
    	// explicit opening position. A null opening position keeps the current page.
    	jumpToSavedPosition();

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
        if (!firstPageShown) {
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
        firstPageShown = true;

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
        
        boolean isDark = sheetView.getParams().nega;
        // isFirstLaunch holds "light theme in use", so it is the inverse of nega. The theme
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
		return ViewerStrings.getPageText(bookData.mapper, layoutInfo, noteTable, position, -1, 80);
    }

    /** Applies the orientation lock setting and stores the current orientation */
    public final void applyOrientationSetting() {
        ViewSettings settings = bookData.viewSettings;
        if (!settings.sensorEnabled) {
            ViewerUtils.lockCurrentOrientation(this);
        } else {
            ViewerUtils.unlockOrientation(this);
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
    	return new SimpleDateFormat(format, AppConstants.LOCALE).format(date);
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
                	userId = getContentDirName(contentIndex);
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

        // The orientation is compared with the one recorded at the previous change (or at
        // creation), since the Resources configuration may already hold the new values.
        if (newConfig.orientation != lastOrientation) {
            lastOrientation = newConfig.orientation;
            if (gestureGuideCallback != null) {
                gestureGuideCallback.hideGuideNow();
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
        lastOrientation = getResources().getConfiguration().orientation;
        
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
        // Unless the book is read from assets, a launch needs a content URI, content id and
        // content version. Failing here ends onCreate before any view, splash or receiver is set
        // up.
        if(!isAssetContent() && (contentUri == null || viewerOptions.contentId == null || viewerOptions.contentVersion == null)) {
        	onLoadFailed(101);
        	return;
        }
        // The content id later becomes a directory name under the cache root (see the else branch
        // near the end), so it has to resolve inside that root.
        if(!isAssetContent() && !isWithinCacheRoot(viewerOptions.contentId)) {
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
			showProgress();
		}

		if (config.publisherSplashEnabled) {
			int color = config.publisherSplashBackgroundColor;
			splashFrames.add(new SplashFrame(R.drawable.mor_splash_p, color, R.anim.mor_show_splash_p));
		}

		if (splashFrames.size() > 0) {
			loadTask = new SplashTask(this, rootLayout);
			loadTask.callback = new SplashFinishable(this);

			loadTask.execute(splashFrames.toArray(new SplashFrame[splashFrames.size()]));
		}

		String path;

		// With no content URI, the book is read from assets under the package name. Otherwise
		// it is read from the cache directory named by the content id, which was checked above.
		if (isAssetContent()) {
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

	private static final int CHECK_PERMISSIONS_WRITE = 1;

	private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    protected void onDestroy() {
		if (closeReceiver != null) {
			unregisterReceiver(closeReceiver);
			closeReceiver = null;
		}

		if (audioMedia != null) {
			audioMedia.release();
			audioMedia = null;
		}

		if (videoMedia != null) {
			videoMedia.release();
			videoMedia = null;
		}

		if (audioBook != null) {
			audioBook.release();
			audioBook = null;
		}

	    if (bookData != null && bookData.mapper != null) {
		    bookData.mapper.release();
	    }
	    if (searchController != null) {
		    searchController.releaseDocument();
	    }
        if (tableDocument != null) {
            tableDocument.release();
        }
        // A missing native library shows up here as UnsatisfiedLinkError. It is swallowed so the
        // rest of the cleanup still runs.
        try {
			MeCL.finalizeClass();
        } catch (UnsatisfiedLinkError e) {}

	    // Only fonts marked for deletion (verified) are removed from disk. Other downloaded fonts are kept.
	    if (fontDownloadHelper != null) {
		    if (fontDownloadHelper.fonts != null) {
				for (int i = 0; i < fontDownloadHelper.fonts.length; ++i) {
					final FontManager.FontEntry font = fontDownloadHelper.fonts[i];
					if (font.verified) {
						File folder = new File(fontDownloadHelper.fontDir(font.id));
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
            // audiobook, audio, video playback, search, float window, and finally web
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
	        	if (audioMedia.isActive()) {
			        audioMedia.stop();
			        showAlertWithId(getString(R.string.mor_toast_audio_stop), null);
			        isHandled = true;
		        }
	        }
	        if (!isHandled && videoMedia != null) {
		        if (videoMedia.isActive()) {
			        videoMedia.stop();

			        View menu = findViewById(R.id.mor_audio_menu_layout);
			        if (menu != null) {
				        menu.setVisibility(View.VISIBLE);
			        }
			        isHandled = true;
		        }
	        }
            if (!isHandled && searchController != null) {
                if (searchController.isWindowShown()) {
                	stopSearch();
                    isHandled = true;
                }
            }
            if (!isHandled) {
	            if ((floatWindowView != null) ? floatWindowView.isShown() : false) {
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
            // The menu key reacts only while firstPageShown is set, and never while a video is
            // shown full screen.
            if (menuView != null && firstPageShown) {
				if (videoMedia == null || !videoMedia.isFullScreen()) {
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
		        	showSearch(null, -1);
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
        if (videoMedia != null) {
	        videoMedia.stop();
        }
	    if (isFinishing()) {
		    // cancel(false) lets a running task finish its current work without interruption. Only
		    // the pending result is dropped.
		    if (currentTask != null && !currentTask.isCancelled()) {
				currentTask.cancel(false);
		    }
	    }

		// Position and settings are saved only when resultCode is 0, a content id and document
		// exist, and firstPageShown is set.
		if (resultCode == 0 &&
				contentId != null &&
				bookData.mapper != null &&
				firstPageShown) {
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
					String mccVer = ViewerStrings.getMccVersion(bookData.mapper, bookController.mimetypeFound);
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
			if (bookData.viewState != null) {
				// Copies the live sheet params into viewState before saving, so the stored copy
				// matches what is on screen.
				SettingsCopier.applyPreferences(bookData.sheet, bookData.viewState);
				jp.co.dalvozo.mcbook.provider.ContentSettingsTable.getInstance().save(this, contentId, bookData.viewState);
			}
			if (bookData.viewSettings != null) {
				jp.co.dalvozo.mcbook.provider.CommonSettingsTable.getInstance().save(this, "", bookData.viewSettings);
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
	        hideTimer.needsReapply = hasFocus;
	        // When the flags are applied and the window regains focus, a suspended helper stays
	        // suspended (pause again); otherwise the flags are reapplied with a 0 delay.
	        if (hideTimer.applied && hideTimer.needsReapply) {
		        if (hideTimer.suspended) {
			        hideTimer.pause();
		        } else {
			        hideTimer.applyDelayed(0L);
		        }
	        }
        }
        super.onWindowFocusChanged(hasFocus);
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
			    // USERDATA_TYPE is a bit mask: 1 jumps to the saved position, 2 reloads bookmarks, 4
			    // highlights and 8 notes. For example, 6 reloads bookmarks and highlights. Bit 1
			    // alone triggers no redraw and no alert.
			    if ((exchangeType & 1) != 0) {
				    jumpToSavedPosition();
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

	static final class HistoryListener implements History.PageListener
	{
		final MainActivity activity;

		HistoryListener(MainActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onHistoryChanged()
		{
			// The menu view may not exist yet, so it is only refreshed when present.
			if(activity.menuView != null)
				activity.menuView.updateHistoryButtons(activity.history);
		}
		@Override
		public void onPageSelected(int textNo)
		{
			activity.sheetView.jumpToTextPosition(textNo, true);
			if(activity.menuView != null)
			{
				activity.menuView.syncPosition();
				activity.menuView.updateHistoryButtons(activity.history);
			}
		}
		/**
		 * Handled the same as onPageSelected: jump, then sync the menu position and reload its history.
		 */
		@Override
		public void onPageChosen(int textNo)
		{
			activity.sheetView.jumpToTextPosition(textNo, true);
			if(activity.menuView != null)
			{
				activity.menuView.syncPosition();
				activity.menuView.updateHistoryButtons(activity.history);
			}
		}
	}

	/**
	 * Builds a sheet view and its overlays, and opens the document for one content range.
	 */
	static final class SearchBarCallback implements SheetController.SheetFactory
	{
		final MainActivity activity;

		SearchBarCallback(MainActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public SheetView getSheetViewFromHost()
		{
			SheetView sheetView = new SheetView(activity.themeContext);

			// 各種コールバック
			sheetView.setContentTableCallback(activity.contentCallback);
			sheetView.setSheetEventListener(activity.sheetListener);
			sheetView.setAnchorEventListener(activity.anchorListener);
			sheetView.setPanelController(activity.menuListener);

			// タップエリア設定
			SheetTouchHandler tapArea;
			// Only the ratio tap area is a child view; the hit-region resolver is never added to the
			// hierarchy.
			if(activity.viewerOptions.useLeftCenterRightTapArea)
			{
				tapArea = new SheetTapAreaRatioView(activity, activity.bookData.viewSettings);
				sheetView.addView((SheetTapAreaRatioView)tapArea);
			}
			else
				tapArea = new SheetHitRegionResolver(activity.bookData.viewSettings);
			sheetView.setSheetTapArea(tapArea);

			// The selection layer fills the sheet and uses the sheet view as both its view and
			// selection callback.
			SelectionView selection = new SelectionView(activity);
			selection.setSheetViewCallback(sheetView);
			selection.setSelectionCallback(sheetView);
			selection.setSheetDrawCallback(activity.sheetDrawCallback);
			sheetView.addView(selection, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			sheetView.setSheetSelection(selection);

			// ピンチインアウト
			PinchFontSizeView pinchFontSizeView = new PinchFontSizeView(activity.themeContext);
			pinchFontSizeView.setPinchFontSizeCallback(sheetView);
			// The pinch font size view spans the full width but only its own height, pinned to the
			// top.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.TOP;
			sheetView.addView(pinchFontSizeView, lp);
			sheetView.setSheetPinchFontSize(pinchFontSizeView);

			// 早送り
			FastForwardView fast = new FastForwardView(activity.themeContext);
			fast.setSheetViewCallback(sheetView);
			fast.setFastForwardCallback(sheetView);
			fast.setContentTableCallback(activity.contentCallback);
			// The fast-forward view fills the sheet and is shown as a popup.
			fast.setPopup(true);
			sheetView.addView(fast, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			sheetView.setSheetFastForward(fast);

			// その他初期設定
			sheetView.setAudioMedia(activity.audioMedia);
			sheetView.setVideoMedia(activity.videoMedia);
			// The video parent is looked up inside the root layout, so this needs the activity's
			// layout already set.
			sheetView.setVideoParentView(activity.findViewById(R.id.mor_root_layout).findViewById(R.id.mor_float_video_layout));
			sheetView.setSheetDrawCallback(activity.sheetDrawCallback);
			sheetView.setSubContentIndex(activity.contentIndex);

			return sheetView;
		}

		@Override
		public SheetUserDataOverlay createOverlay(MeclDocumentManager documentManager, NoteEntry content)
		{
			// The overlay starts two before the entry's start pointer, e.g. start pointer 10 gives 8.
			SheetUserDataOverlay painter = new SheetUserDataOverlay(activity, documentManager, content.startPointer - 2);
			painter.listener = activity.sheetListener2;
			painter.store = activity.userdataListener;
			return painter;
		}

		/**
		 * Returns null if open, initialize or setDataSource fails; each step runs only if the previous
		 * one returned 0.
		 */
		@Override
		public MeclDocumentManager createDocumentManager(int pageWidth, int pageHeight, NoteEntry content)
		{
			MeclDocumentManager documentManager = new MeclDocumentManager();
			int rc = documentManager.open(activity.bookPath, activity.assetManager, pageWidth, pageHeight, BookUtils.getScreenDpi((Context)activity), activity.viewerOptions.shopId);
			if(rc != 0)
				return null;
			rc = documentManager.initialize();
			if(rc != 0)
				return null;
			// The data source is limited to this entry's start and end pointers within the content
			// directory of the current content index.
			rc = documentManager.setDataSource(documentManager.getViewerInfo().getContentDir(activity.contentIndex), content.startPointer, content.endPointer);
			if(rc != 0)
				return null;

			return documentManager;
		}
		@Override
		public View getHostView()
		{
			return activity.findViewById(R.id.mor_root_layout);
		}

		@Override
		public ContextThemeWrapper getThemedContext()
		{
			return activity.themeContext;
		}

		@Override
		public SheetParams getSheetParams()
		{
			return activity.bookData.sheet;
		}

		/**
		 * Detaching closes the floating menus and popups.
		 */
		@Override
		public void detachController()
		{
			activity.closeFloatingMenus();
			activity.dismissPopups();
		}

		@Override
		public void attachController(SheetController sheet)
		{
			// No gesture guide is shown when the callback is unset.
			if(activity.gestureGuideCallback != null)
				activity.gestureGuideCallback.setHighlighted(sheet.getSheetView(), true);
		}
	}

	static final class ContentLoader implements Runnable
	{
		final MainActivity activity;

		ContentLoader(MainActivity activity)
		{
			this.activity = activity;
		}

		/**
		 * Fetches the alt text results from the current document manager.
		 */
		@Override
		public void run()
		{
			System.currentTimeMillis();
			activity.bookData.mapper.getAlttextResults();
		}
	}

	/**
	 * Supplies text and file access from the current book to read-aloud.
	 */
	static final class ReadAloudCallback implements AbstractTtsPlayer.TextSource
	{
		final MainActivity activity;

		ReadAloudCallback(MainActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public byte[] readSkipTable(String path)
		{
			// Reads through the current book controller, relative to the content directory.
			return ContentFiles.readContentBytes(activity.bookController, activity.bookTables.contentDir, path);
		}

		@Override
		public byte[] readBytes(String str)
		{
			return MeCL.unicodeToSJIS(str);
		}

		@Override
		public int offsetPosition(int position, int offset)
		{
			MeclDocumentManager mecl = activity.bookData.mapper;
			// Returns -1 when no document is open; findBreak does the same.
			return mecl.isOpened() ? mecl.getCharPosition(position, offset) : -1;
		}

		@Override
		public String getText(int startPosition, int endPosition, boolean isChromeVox, int[] lengthBuffer)
		{
			MeclDocumentManager mecl = activity.bookData.mapper;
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
			MeclDocumentManager mecl = activity.bookData.mapper;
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

	static final class AudioBookListener implements ReadAloudControl.ReadAloudListener
	{
		final MainActivity activity;

		AudioBookListener(MainActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onStart()
		{
			if(activity.audioBookMenuView != null)
			{
				// 他のオーディオメニューが開いていたら閉じる
				if(activity.audioMenuView != null && activity.audioMenuView.isShown() && activity.audioMenuView.isExpanded())
					activity.audioMenuView.collapse();

				// The audio book menu is shown and then reset on every start.
				activity.audioBookMenuView.showMenu();
				activity.audioBookMenuView.updateControls();
			}
		}
		@Override
		public void onProgress(int textNo, int charIndex)
		{
			activity.sheetView.updateViewport(textNo, charIndex, !activity.isPaused);
		}
		@Override
		public void onStop()
		{
			if(activity.audioBookMenuView != null)
				activity.audioBookMenuView.updateControls();
		}
		@Override
		public void onSegmentChanged(int segmentIndex, int textNo)
		{
			// テキスト番号→その文字が含まれるシートのテキスト番号を取得。
			MeclDocumentManager mecl = activity.bookData.mapper;
			// If the text number lies past the sheet's last text, the next sheet is used; the jump
			// goes to that sheet's top text number.
			int sheetNo = mecl.getSheetNoFromTextNo(textNo);
			int endTextNo = mecl.getSheetInfoBySheetNo(sheetNo).getLastTextNo();
			if(textNo > endTextNo)
				sheetNo++;
			endTextNo = mecl.getSheetInfoBySheetNo(sheetNo).getTopTextNo();
			activity.moveToTextPosition(segmentIndex);
			activity.sheetView.jumpToTextPosition(endTextNo, true);
		}
		@Override
		public void onFinish()
		{
			if(activity.audioBookMenuView != null)
				activity.audioBookMenuView.updateControls();
			activity.sheetView.updateViewport(-1, -1, true);
		}
	}

	static final class LoadCallback implements CacheFiles.OnPreparedListener
	{
		final MainActivity activity;

		LoadCallback(MainActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onPrepared(int result)
		{
			// Any non-negative result means prepared; -3 and -4 share one failure code, other
			// negatives get another.
			if(result >= 0)
			{
				MainActivity.openSheet(activity);
				return;
			}
			switch(result)
			{
			case -3:
			case -4:
				activity.onLoadFailed(103);
				break;
			default:
				activity.onLoadFailed(104);
				break;
			}
		}
	}

	static final class ExitClickListener implements DialogInterface.OnClickListener
	{
		final MainActivity activity;

		ExitClickListener(MainActivity activity)
		{
			this.activity = activity;
		}

		/**
		 * Any button of this dialog exits the viewer; which is ignored.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			activity.exitViewer();
		}
	}

	static final class ZoomImageFinishListener implements SeparationImageView.OnFinishListener
	{
		final MainActivity activity;

		ZoomImageFinishListener(MainActivity activity)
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

	static final class DrmUpdateCallback implements DrmUpdater.Listener
	{
		final MainActivity activity;

		DrmUpdateCallback(MainActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onResult(int result)
		{
			// Non-zero means failure; the book is released before the result is set.
			if(result != 0)
			{
				MainActivity.releaseBook(activity);
				activity.setResult(109);
			}
			else
				activity.bookController = ContentSources.createSource(activity, activity.contentUri != null ? activity.contentUri.toString() : null, activity.bookProvider);
			// Reported on success and failure alike.
			activity.reportResult(4);
		}
	}

	static final class TapAreaBackListener implements TapAreaSettingView.OnTapAreaSettingEventListener
	{
		final MainActivity activity;

		TapAreaBackListener(MainActivity activity)
		{
			this.activity = activity;
		}

		/**
		 * Backing out of the tap area settings dismisses the hosting dialog, if any.
		 */
		@Override
		public void onBack()
		{
			if(activity.tapAreaDialog != null)
				activity.tapAreaDialog.dismiss();
		}
	}

	static final class TapAreaDismissListener implements DialogInterface.OnDismissListener
	{
		final MainActivity activity;
		final TapAreaSettingView view;

		TapAreaDismissListener(MainActivity activity, TapAreaSettingView view)
		{
			this.activity = activity;
			this.view = view;
		}

		/**
		 * Tap areas are saved to the view settings before the config dialog reappears and the sheet
		 * layout refreshes, so the refresh sees them.
		 */
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			ViewSettings settings = activity.bookData.viewSettings;
			settings.setVerticalTapArea(view.getVerticalTapArea());
			settings.setHorizontalTapArea(view.getHorizontalTapArea());
			activity.showConfigDialog(false);
			MainActivity.refreshSheet(activity);
		}
	}

	static final class BookmarkClickListener implements View.OnClickListener
	{
		final MainActivity activity;
		final int position;

		BookmarkClickListener(MainActivity activity, int position)
		{
			this.activity = activity;
			this.position = position;
		}

		@Override
		public void onClick(View v)
		{
			// Closes the bookmark list, if shown, then selects the bookmark at the captured position.
			if(activity.bookmarkDialog != null)
				activity.bookmarkDialog.dismiss();
			activity.userdataListener.removeBookmark(position);
		}
	}

	static final class BookmarkRenameListener implements DialogInterface.OnCancelListener
	{
		final MainActivity activity;
		final EditText editText;
		final String initialText;
		final int index;

		BookmarkRenameListener(MainActivity activity, EditText editText, String initialText, int index)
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
				activity.userdataListener.setBookmarkLabel(index, text);
		}
	}

	static final class ViewerInfoClickListener implements View.OnClickListener
	{
		final MainActivity activity;

		ViewerInfoClickListener(MainActivity activity)
		{
			this.activity = activity;
		}

		/**
		 * Shows the viewer info dialog with app name and version, engine and viewer versions, user ID
		 * and a license button.
		 */
		@Override
		public void onClick(View v)
		{
			View dialogView = View.inflate(activity.dialogContext, R.layout.mor_viewer_info, null);

			ViewerInfo viewerInfo = activity.bookData.mapper.getViewerInfo();

			PackageManager pm = activity.getPackageManager();
			PackageInfo packageInfo = null;
			// If the package lookup fails, the app name stays empty and the title is empty.
			try
			{
				packageInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
			}
			catch(PackageManager.NameNotFoundException e)
			{
			}

			String appName = null;
			if(packageInfo != null)
				appName = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
			String appVersion = packageInfo != null ? packageInfo.versionName : null;
			if(appName == null)
				appName = "";
			// Without a version name the title is the bare app name.
			String appTitle;
			if(appVersion != null)
				appTitle = activity.getString(R.string.mor_application_name_format, appName, appVersion);
			else
				appTitle = appName;

			TextView title = (TextView)dialogView.findViewById(R.id.mor_info_title);
			title.setText(appTitle);

			// The user ID is zero-padded to eight digits, e.g. 42 becomes 00000042.
			String viewerName = String.format(AppConstants.LOCALE, "%s %08d", activity.getString(R.string.mor_user_id), viewerInfo.getUserId());
			String engineName = activity.getString(R.string.mor_system_version_format, activity.getString(R.string.mor_system_version));
			String viewerVersion = activity.getString(R.string.mor_viewer_version_format, activity.getString(R.string.mor_viewer_version));

			TextView sysVer = (TextView)dialogView.findViewById(R.id.mor_info_system_version);
			sysVer.setText(engineName);

			TextView viewVer = (TextView)dialogView.findViewById(R.id.mor_info_viewer_version);
			viewVer.setText(viewerVersion);

			TextView userId = (TextView)dialogView.findViewById(R.id.mor_info_user_id);
			// Negative user IDs show as Unknown instead of a padded number.
			if(viewerInfo.getUserId() < 0)
				viewerName = String.format(AppConstants.LOCALE, "%s Unknown", activity.getString(R.string.mor_user_id));
			userId.setText(viewerName);
			View licenseButton = dialogView.findViewById(R.id.mor_info_license);
			licenseButton.setOnClickListener(new LicenseClickListener(activity));

			// The close button has no listener; it only dismisses the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity.dialogContext);
			builder.
				setPositiveButton(R.string.mor_button_close, null).
				setView(dialogView).
				show();
		}
	}

	static final class ContentFileAccess implements MeCL.IContentFileManager
	{
		final MainActivity activity;

		ContentFileAccess(MainActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public boolean existsContentFile(String path)
		{
			// A missing (released) controller reports every file as absent.
			if(activity.bookController == null)
				return false;
			return activity.bookController.exists(path);
		}

		@Override
		public int prepareContentFile(String path)
		{
			if(activity.bookController == null)
				return -1;

			// Copies the file into the content directory under the same relative path; 0 means ready,
			// -1 means no controller or no target.
			if(activity.bookTables != null)
			{
				File dest = new File(activity.bookTables.contentDir, path);
				ContentFiles.copyContentFile(activity.bookController, dest, path);
				return 0;
			}

			return -1;
		}
	}

	static final class LicenseClickListener implements View.OnClickListener
	{
		final MainActivity activity;

		LicenseClickListener(MainActivity activity)
		{
			this.activity = activity;
		}

		/**
		 * Opens the license screen from the info dialog's license button.
		 */
		@Override
		public void onClick(View v)
		{
			MainActivity.showLicenseDialog(activity);
		}
	}

	static final class HelpWebViewClient extends WebViewClient
	{
		final MainActivity activity;
		final View contentView;

		HelpWebViewClient(MainActivity activity, View contentView)
		{
			this.activity = activity;
			this.contentView = contentView;
		}

		/**
		 * The help dialog is built only once the page has loaded, so its content is ready when it
		 * opens.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity.dialogContext);
			builder.setTitle(R.string.mor_help_title);
			builder.setView(contentView);
			builder.setPositiveButton(R.string.mor_button_close, null);

			final Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			dialog.show();

			// Clearing the client keeps later loads in this view from opening another dialog.
			view.setWebViewClient(null);

			super.onPageFinished(view, url);
		}
	}

	static final class DeleteFileListener implements DialogInterface.OnClickListener
	{
		final MainActivity activity;
		final String name;

		DeleteFileListener(MainActivity activity, String name)
		{
			this.activity = activity;
			this.name = name;
		}

		/**
		 * Confirming deletes the file named when the dialog was built.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			activity.deleteFile(name);
		}
	}

	static final class DeleteBookDataListener implements DialogInterface.OnClickListener
	{
		final MainActivity activity;
		final String name;

		DeleteBookDataListener(MainActivity activity, String name)
		{
			this.activity = activity;
			this.name = name;
		}

		/**
		 * Confirming deletes the book data stored under the captured name.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			BookUtils.deleteAllData(activity, name);
		}
	}

	static final class RemoveItemListener implements DialogInterface.OnClickListener
	{
		final MainActivity activity;
		final String name;

		RemoveItemListener(MainActivity activity, String name)
		{
			this.activity = activity;
			this.name = name;
		}

		/**
		 * Confirming removes the item with the captured name.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			BookUtils.clearCache(activity, name);
		}
	}

	static final class ViewerPreparedCallback implements CacheFiles.OnPreparedListener
	{
		final MainActivity activity;

		ViewerPreparedCallback(MainActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onPrepared(int result)
		{
			// Only exactly 0 succeeds here; positive results fall through to the default failure code.
			switch(result)
			{
			case 0:
				MainActivity.openSheet(activity);
				activity.onViewerReady();
				break;
			case -3:
			case -4:
				activity.onLoadFailed(103);
				break;
			default:
				activity.onLoadFailed(104);
				break;
			}
		}
	}

	static final class RemoveViewAnimationListener implements Animation.AnimationListener
	{
		final MainActivity activity;
		final View view;

		RemoveViewAnimationListener(MainActivity activity, View view)
		{
			this.activity = activity;
			this.view = view;
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
		}
		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
		/**
		 * Removal is posted to a later message so the hierarchy is not changed while the animation end
		 * is still being dispatched.
		 */
		@Override
		public void onAnimationEnd(Animation animation)
		{
			new Handler().post(new RemoveViewRunnable(this));
		}
	}

	static final class RemoveViewRunnable implements Runnable
	{
		final RemoveViewAnimationListener listener;

		RemoveViewRunnable(RemoveViewAnimationListener listener)
		{
			this.listener = listener;
		}

		/**
		 * Removes the animated view from the root layout once the animation has ended.
		 */
		@Override
		public void run()
		{
			FrameLayout container = (FrameLayout)listener.activity.findViewById(R.id.mor_root_layout);
			container.removeView(listener.view);
		}
	}

	static final class DuplicateMemoListener implements DialogInterface.OnClickListener
	{
		final MainActivity activity;
		final int position;

		DuplicateMemoListener(MainActivity activity, int position)
		{
			this.activity = activity;
			this.position = position;
		}

		/**
		 * Confirming opens the index page at the position captured when the dialog was built.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			activity.openIndexPage(position);
		}
	}

	static final class SearchTextRunnable implements Runnable
	{
		final MainActivity activity;
		final int textNo;
		final int charIndex;
		final int length;
		final int[] areas;
		final int mode;

		SearchTextRunnable(MainActivity activity, int textNo, int charIndex, int length, int[] areas, int mode)
		{
			this.activity = activity;
			this.textNo = textNo;
			this.charIndex = charIndex;
			this.length = length;
			this.areas = areas;
			this.mode = mode;
		}

		/**
		 * Loads the table on the calling thread, then posts to the handler so hiding progress and
		 * showing the float window run on the handler's thread.
		 */
		@Override
		public void run()
		{
			MainActivity.loadTable(activity, textNo, charIndex, length, areas, mode);

			activity.handler.post(new Runnable() {
				@Override
				public void run()
				{
					activity.hideProgress();
					activity.floatWindowView.show();
				}
			});
		}
	}

	static final class FloatWindowCloseListener implements FloatWindowView.FloatWindowListener
	{
		final MainActivity activity;

		FloatWindowCloseListener(MainActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onHideStart()
		{
			activity.closeFloatingMenus();
			activity.dismissPopups();
		}
		/**
		 * The float window is removed from its layer before float and menu state are reset.
		 */
		@Override
		public void onHideEnd()
		{
			FrameLayout layer = (FrameLayout)activity.findViewById(R.id.mor_main_float_window_layer);
			layer.removeView(activity.floatWindowView);
			MainActivity.clearFloatWindowView(activity);
			MainActivity.clearTableView(activity);
			// The table document is released, and the field cleared, only when a loader exists.
			if(activity.tableDocument != null)
			{
				activity.tableDocument.release();
				MainActivity.clearDocumentManager(activity);
			}
		}
	}

	static final class SplashFinishable implements SplashTask.Finishable
	{
		final MainActivity activity;

		SplashFinishable(MainActivity activity)
		{
			this.activity = activity;
		}

		/**
		 * Reports the result as a side effect and always answers finished.
		 */
		@Override
		public boolean isFinished()
		{
			activity.reportResult(2);
			return true;
		}
	}

	/**
	 * Binds the speaker setting to bookData.viewState.audioBookSpeaker, asking for confirmation first if audio
	 * is active.
	 */
	static final class SpeakerConfigValue implements ConfigValue {
	    final MainActivity activity;

	    SpeakerConfigValue(MainActivity mainActivity) {
	        this.activity = mainActivity;
	    }

	    @Override
	    public final Object getValue() {
	        return currentValue();
	    }

	    @Override
	    public final void setValue(Object o) {
	        Integer num = (Integer) o;
	        Integer currentValue = currentValue();
	        // A null or unchanged value does nothing, so choosing the current speaker again never
	        // shows the prompt.
	        if (num != null && currentValue != null && num.intValue() != currentValue.intValue()) {
	            int intValue = num.intValue();
	            // While audio is playing or paused, the change waits for the Continue button, which
	            // receives the new value. Cancel leaves the setting as it was.
	            if (this.activity.audioBook.isPlaying() || this.activity.audioBook.isPaused()) {
	                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity.dialogContext);
	                builder.setTitle(R.string.mor_config_speaker);
	                builder.setMessage(R.string.mor_config_speaker_confirm_playing);
	                builder.setPositiveButton(R.string.mor_button_continue, new SpeakerChangeListener(this, intValue));
	                builder.setNegativeButton(R.string.mor_button_cancel, null);
	                AlertDialog create = builder.create();
	                create.setCanceledOnTouchOutside(false);
	                create.show();
	            } else if (this.activity.bookData != null) {
	                this.activity.bookData.viewState.audioBookSpeaker = num;
	                this.activity.setAudioPosition(intValue);
	            }
	        }
	    }

	    /**
	     * Reports 0 when no book is loaded.
	     */
	    private Integer currentValue() {
	        return Integer.valueOf(this.activity.bookData != null ? this.activity.bookData.viewState.audioBookSpeaker : 0);
	    }
	}

	static final class SpeakerChangeListener implements DialogInterface.OnClickListener
	{
		final SpeakerConfigValue parent;
		final int position;

		SpeakerChangeListener(SpeakerConfigValue parent, int position)
		{
			this.parent = parent;
			this.position = position;
		}

		/**
		 * Ignored when no book data is loaded; otherwise stores the position, then passes it to
		 * setAudioPosition.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if(parent.activity.bookData != null)
			{
				parent.activity.bookData.viewState.audioBookSpeaker = position;
				parent.activity.setAudioPosition(position);
			}
		}
	}

	/**
	 * Shows the licensing alert. Every choice except Retry finishes the activity.
	 */
	static final class UnlicensedDialog implements Runnable {
	    final MainActivity this$0;
	    final int val$errorCode;

	    UnlicensedDialog(MainActivity mainActivity, int i) {
	        this.this$0 = mainActivity;
	        this.val$errorCode = i;
	    }

	    @Override
	    public final void run() {
	        DialogInterface.OnClickListener onClickListener;
	        AlertDialog.Builder builder = new AlertDialog.Builder(this.this$0.dialogContext);
	        int i;
	        // Only error code 291 offers Retry, which re-runs the loader with the pending callback.
	        // Any other code offers the store page instead.
	        if (this.val$errorCode == 291) {
	            builder.setMessage(R.string.mor_alert_message_unlicensed_retry);
	            i = R.string.mor_button_retry;
	            onClickListener = new DialogInterface.OnClickListener() {
	                @Override
	                public final void onClick(DialogInterface dialogInterface, int i) {
	                    UnlicensedDialog.this.this$0.loader.retry(UnlicensedDialog.this.this$0.pendingCallback);
	                }
	            };
	        } else {
	            builder.setMessage(R.string.mor_alert_message_unlicensed);
	            i = R.string.mor_button_go_to_store;
	            onClickListener = new DialogInterface.OnClickListener() {
	                @Override
	                public final void onClick(DialogInterface dialogInterface, int i) {
	                    // Opens the store listing for this app's own package, then finishes the
	                    // activity.
	                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + UnlicensedDialog.this.this$0.getPackageName()));
	                    UnlicensedDialog.this.this$0.startActivity(intent);
	                    UnlicensedDialog.this.this$0.finish();
	                }
	            };
	        }
	        builder.setPositiveButton(i, onClickListener);
	        builder.setNegativeButton(R.string.mor_button_quit, new DialogInterface.OnClickListener() {
	            @Override
	            public final void onClick(DialogInterface dialogInterface, int i) {
	                UnlicensedDialog.this.this$0.finish();
	            }
	        });
	        // Back-button cancel also quits, so the dialog cannot be closed without leaving or
	        // retrying.
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public final void onCancel(DialogInterface dialogInterface) {
	                UnlicensedDialog.this.this$0.finish();
	            }
	        });
	        AlertDialog create = builder.create();
	        // Outside touches are ignored for the same reason.
	        create.setCanceledOnTouchOutside(false);
	        create.show();
	    }
	}
}
