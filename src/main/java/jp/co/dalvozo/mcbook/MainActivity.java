package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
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

/**
 * Activity that hosts the sheet view and owns the listeners for pages, anchors, the viewport,
 * audio and video.
 */
public class MainActivity extends Activity implements SheetView.PageUpdatedListener, SheetView.PreDrawListener, MenuView.SliderEventListener
{
    // Forwards results to the activity only when they carry the expected tag
    final class TagResultListener implements ResultListener
    {
        /**
         * This is compared with equals against the tag of every incoming result.
         */
        private final Object expectedTag;

        public TagResultListener(Object tag)
        {
            expectedTag = tag;
        }

        @Override
        public final void onIndexReady(int result, Object tag)
        {
            // Results that arrive while the activity is finishing are ignored, so no navigation or
            // UI work is started on a closing activity.
            if (isFinishing())
                return;

            // A result whose tag differs from the expected one is not dropped: it calls
            // navigateTo(-1) instead. The incoming tag must be non-null because equals is called
            // on it.
            if (tag.equals(expectedTag))
                onIndexDownloadComplete(result);
            else
                navigateTo(-1);
        }

        @Override
        public final void onDismiss2(Object tag)
        {
            if (isFinishing())
                return;

            if (tag.equals(expectedTag))
                onPlayerClosed();
            else
                navigateTo(-1);
        }

        @Override
        public final void onCodeResult(int code, Object tag)
        {
            if (isFinishing())
                return;

            // The result code is passed to navigateTo unchanged.
            if (tag.equals(expectedTag))
                navigateTo(code);
            else
                navigateTo(-1);
        }
    }

    long startTimeMillis;
    long elapsedMillis;
    boolean isPaused = false;
    int resultCode = 0;
    /**
     * Only one load task is held at a time.
     */
    private AsyncTask<String, String, Integer> currentTask;
    private SplashTask loadTask = null;
    String bookPath = null;
    String contentId = null;
    BookSession bookData = null;
    MeclDocumentManager loader2 = null;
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
    SheetUserDataOverlay sheetMediaView = null;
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
    BookTables bookData2 = null;
    private NoteTable mediaLinks = null;
    private TextRangeTable layoutInfo = null;
    TextRangeTable.TextRange bookPosition = null;
    private TextRangeTable.TextRange nextSection = null;
    MediaController2 audioMedia = null;
    MediaController2 annotationStore = null;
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
    Dialog dialogError = null;
    Dialog indexDialog = null;
    private Dialog dialogExtra = null;
    private AlertDialog alertDialog;
    private Toast toast = null;
    private boolean isSeparating = false;
    boolean isMenuVisible = false;
    private boolean isLoading = false;
    private boolean isFinishingFlag = false;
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
    final Handler handler = new speech(this);
    private String lastLookupKey = null;
    private SvgAreaTable lastLinkTable = null;

    // ---- Sheet page listener (page lifecycle, scroll, selection, gestures) ----

    final PageRenderer sheetListener = new PageRenderer()
    {
        @Override
        public final void clearPage()
        {
            // Collapse any expanded audio menus
            if (audioMenuView != null && audioMenuView.isExpanded())
                audioMenuView.collapse();
            if (audioBookMenuView != null && audioBookMenuView.isExpanded())
                audioBookMenuView.hideMenu();
        }

        @Override
        public final void releasePage()
        {
            closeFloatingMenus();
        }

        @Override
        public final boolean onBackPressed(PageSurface sheetPage)
        {
            // On a locked page nothing is consumed and the caller handles back. Otherwise each
            // press closes only one thing, in this order: audio menu, audio book menu, then the
            // overlays.
            if (!sheetPage.isLocked())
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
            if (!sheetPage.isLocked())
            {
                closeOverlays();
                return true;
            }
            return false;
        }

        @Override
        public final boolean onScrollBy(PageSurface sheetPage, int scrollX, int scrollY, int velocity, int[] overscroll)
        {
            // Scrolling is handed to dispatchScroll only while the page is unlocked. The
            // overscroll array is passed through as received.
            if (!sheetPage.isLocked())
            {
                dispatchScroll(scrollX, scrollY, velocity, overscroll);
                return true;
            }
            return false;
        }

        @Override
        public final void onMoveBy(PageSurface sheetPage, int x, int y, int distance)
        {
            // Propagate cursor movement to the gesture guide
            if (gestureGuideCallback != null)
            {
                sheetPage.getView();
                gestureGuideCallback.onMoveBy(x, y, distance);
            }
        }

        @Override
        public final boolean onSelectionStarted(PageSurface sheetPage, SelectionController controller)
        {
            // Show the selection menu when there is a selection
            if (controller.hasSelection())
                showSelectionPopup(sheetPage, controller);
            return true;
        }

        @Override
        public final void onSelectionUpdated(PageSurface sheetPage, SelectionController controller)
        {
            if (controller.hasSelection())
                showSelectionPopup(sheetPage, controller);
        }

        @Override
        public final void onDragStart(PageSurface sheetPage)
        {
            if (gestureGuideCallback != null)
            {
                sheetPage.getView();
                gestureGuideCallback.onDragStarted();
            }
        }

        @Override
        public final void onSelectionEnded(PageSurface sheetPage, SelectionController controller)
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
            ViewSettings settings = bookData.bookmarks;
            FontManager fontDownloadHelper = MainActivity.this.fontDownloadHelper;
            // The font check needs both a font manager and gestureEnabled in the book's view
            // settings. Without either, the sheet-ready handling ends after the gesture guide
            // step.
            if (fontDownloadHelper != null && settings.gestureEnabled)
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
                                // Checking the box clears gestureEnabled. The font check above
                                // runs only while gestureEnabled is true, so this stops all
                                // further prompts.
                                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                                {
                                    @Override
                                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                                    {
                                        bookData.bookmarks.gestureEnabled = !isChecked;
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
                                    startFontDownload(entry);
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
        public final void onPagesPrepared(SheetPage[] pages, int pageIndex, Rect rect)
        {
            preparePageMedia(pages, pageIndex, rect);
        }

        @Override
        public final void onFlingDispatch(PageSurface sheetPage, int x, int y, int velocity)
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
                        if (bookData2 != null)
                        {
                            // The mokuji link table is searched first. The hommon table is tried
                            // only when the mokuji table has no match.
                            TocTable mokujiTable = bookData2.linkMokujiTable;
                            if (mokujiTable != null)
                                resolvedEntry = mokujiTable.findByLabel(label);
                            if (resolvedEntry == null)
                            {
                                TocTable commonTable = bookData2.linkHommonTable;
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
                    openUrl(anchorInfo.getAttrText());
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
                        String audioPath = mediaPathResolver.resolve(audioName);
                        audioMedia.play(audioPath, 0, false, -1);
                    }
                    break;
                }

                case 7:
                    // Note link - look up the note table entry
                    if (mediaLinks != null)
                    {
                        NoteTable noteTable = mediaLinks;
                        String noteKey = anchorInfo.getAttrText();
                        // An unknown key shows nothing, yet the touch is still reported as
                        // handled.
                        NoteTable.NoteEntry noteEntry = noteTable.noteMap.get(noteKey);
                        if (noteEntry != null)
                            showNote(noteEntry.startPointer, noteEntry);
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
                            TocTable commonTable = bookData2.linkHommonTable;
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
        public final boolean isScrollLocked()
        {
            if (menuView != null)
                return menuView.isShown();
            return false;
        }

        @Override
        public final void scrollNext()
        {
            syncAudioMenu();
        }

        @Override
        public final boolean isAtEnd()
        {
            // True when the search view is visible
            if (searchView != null)
                return searchView.isShown();
            return false;
        }

        @Override
        public final boolean isAtStart()
        {
            // True when selection or marker menu is visible
            boolean hasSelection = selectionMenuView != null && selectionMenuView.isShown();
            // Reports true when either the selection menu or the marker menu is shown.
            if (!hasSelection && markerMenuView != null)
                return markerMenuView.isShown();
            return hasSelection;
        }

        @Override
        public final void resetViewport()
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
                // A type 1 player that is both muted and seekable is stopped at once. In that case
                // prepare and the menu fade-out are skipped.
                if (player.isMuted() && player.isSeekable())
                {
                    player.stop();
                    return;
                }
                player.prepare();
                if (audioMenuView != null)
                {
                    AudioMenuView view = audioMenuView;
                    // The pending auto-hide is removed first so it cannot run after the buttons
                    // fade out.
                    view.removeCallbacks(view.autoHideRunnable);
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
                    view.removeCallbacks(view.autoHideRunnable);
                    view.setPlaybackRate(view.player.getPlaybackRate());
                    view.expand();
                    view.postDelayed(view.autoHideRunnable, 3000L);
                    syncAudioMenu();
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
        public final void onRelease(MediaController2 player)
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
            // Only types 1 and 2 get a message. The player is released in every case except the
            // early return above.
            String message = null;
            switch (player.getType())
            {
                case 1:
                    message = getString(R.string.mor_alert_audio_failed);
                    break;
                case 2:
                    // Error -38 on a type 2 player returns before the release below, so no dialog
                    // is shown and the player is left unreleased.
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
            // Release the player on error
            if (player != null)
                player.release();
        }
    };

    // ---- Video media view callback ----

    private VideoMediaView.VideoMediaViewCallback videoListener = new VideoMediaView.VideoMediaViewCallback()
    {
        @Override
        public final void onPreviousRequested()
        {
            // When the search controller is ready, previous and next act on it instead of turning
            // pages.
            if (searchController != null && searchController.isReady())
                searchController.hide();
            else if (sheetView != null)
                sheetView.showPreviousPage();
        }

        @Override
        public final void onNextRequested()
        {
            if (searchController != null && searchController.isReady())
                searchController.clearSelection();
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
}
