package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mcbook.content.StreamUtils;
import jp.co.dalvozo.mcbook.interfaces.MediaController2;
import jp.co.dalvozo.mcbook.interfaces.SheetController;
import jp.co.dalvozo.mcbook.control.SheetTapArea;
import jp.co.dalvozo.mcbook.data.BookTables;
import jp.co.dalvozo.mcbook.data.LinkTable;
import jp.co.dalvozo.mcbook.data.NoteTable;
import jp.co.dalvozo.mcbook.data.SoundSyncTable;
import jp.co.dalvozo.mcbook.data.SoundTable;
import jp.co.dalvozo.mcbook.data.SvgAreaTable;
import jp.co.dalvozo.mcbook.data.TextRangeTable;
import jp.co.dalvozo.mcbook.data.VoiceTable;
import jp.co.dalvozo.mcbook.media.MediaPlay;
import jp.co.dalvozo.mcbook.media.VideoMediaView;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.ViewerPreferences;
import jp.co.dalvozo.mcbook.readaloud.BundledVoiceReadAloud;
import jp.co.dalvozo.mcbook.readaloud.ReadAloudControl;
import jp.co.dalvozo.mcbook.readaloud.SpeechReadAloud;
import jp.co.dalvozo.mcbook.readaloud.SyncedReadAloud;
import jp.co.dalvozo.mcbook.sheet.DefaultSheetTapArea;
import jp.co.dalvozo.mcbook.sheet.SelectionView;
import jp.co.dalvozo.mcbook.sheet.SheetParams;
import jp.co.dalvozo.mcbook.sheet.SheetTapAreaRatioView;
import jp.co.dalvozo.mcbook.sheet.SheetUserDataOverlay;
import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mcbook.widget.AudioBookMenuView;
import jp.co.dalvozo.mcbook.widget.AudioMenuView;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.FloatWindowView;
import jp.co.dalvozo.mcbook.widget.IndexListView;
import jp.co.dalvozo.mcbook.widget.MCBookGestureGuideView;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.SearchBarController;
import jp.co.dalvozo.mcbook.widget.SearchView;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.ViewerInfo;

public class MainActivity extends Activity implements SheetView.PageUpdatedListener, SheetView.PreDrawListener, MenuView.SliderEventListener {

    final Handler handler = new MainHandler(this);
    final IndexListView.IndexSelectionListener indexListener = new IndexListView.IndexSelectionListener() {
        @Override
        public final void onPageSelected(int pageNo) {
            // An index page jump has no highlight and resets to the sheet head first. The dialog
            // is dismissed afterwards.
            gotoPage(pageNo, -1, true);
            indexDialog.dismiss();
        }

        @Override
        public final void onItemSelected(int pos) {
            openIndexPage(pos);
        }
    };

    int resultCode = 0;
    String bookPath = null;
    String contentId = null;
    BookSession bookData = null;
    MeclDocumentManager loader2 = null;
    ContentSource bookController = null;
    AssetManager assetManager = null;
    int contentIndex = -1;
    long startTimeMillis,elapsedMillis;
    private String userId = null;
    Uri contentUri = null;

    MCBookViewerOptions viewerOptions = new MCBookViewerOptions();

    private ContextThemeWrapper darkTheme = null;
    private ContextThemeWrapper audioThemeContext = null;
    ContextThemeWrapper themeContext = null;
    private String lastLookupKey = null;
    private SvgAreaTable lastLinkTable = null;
    ContextThemeWrapper dialogContext = null;
    SheetView sheetView = null;
    private SheetUserDataOverlay sheetUserData = null;
    private SheetController searchController = null;
    private Dialog configDialog = null;
    ArrayList<Bookmark> bookmarks = null;
    MenuView menuView = null;
    AudioMenuView audioMenuView = null;
    AudioBookMenuView audioBookMenuView = null;

    private SearchView searchView = null;
    private ConfigView configView = null;
    private MCBookGestureGuideView gestureGuideView = null;
    MediaController2 audioMedia = null;
    MediaController2 annotationStore = null;
    ReadAloudControl audioBook = null;

    private FontManager fontDownloadHelper = null;

    BookTables bookData2 = null;
    private NoteTable mediaLinks = null;
    private TextRangeTable textRangeTable = null;

    History history = null;
    TextRangeTable.TextRange bookPosition = null;

    /**
     * 次文章箇所
     */
    private TextRangeTable.TextRange nextSection = null;

    private boolean sheetReady = false;
    boolean openingInProgress = false;
    private boolean finishRequested = false;

    FloatWindowView floatWindow = null;


    /**
     * Routes result callbacks for one request. Results for a different request object navigate
     * with -1 instead of the requested target. Nothing happens once the activity is finishing.
     */
    final class RequestResultListener implements ResultListener {
        private final Object request;
        public RequestResultListener(Object request) {
            this.request = request;
        }

        @Override
        public final void onIndexReady(int pageIndex, Object request) {
            if (isFinishing()) {
                return;
            }
            // request.equals is called on the argument, so a null request throws here.
            if (request.equals(this.request)) {
                MainActivity.navigateToPage(MainActivity.this, pageIndex);
            } else {
                navigateTo(-1);
            }
        }

        @Override
        public final void onDismiss2(Object request) {
            if (isFinishing()) {
                return;
            }
            if (request.equals(this.request)) {
                MainActivity.navigateToCurrentBookPage(MainActivity.this);
            } else {
                navigateTo(-1);
            }
        }

        @Override
        public final void onCodeResult(int i, Object request) {
            if (isFinishing()) {
                return;
            }
            if (request.equals(this.request)) {
                navigateTo(i);
            } else {
                navigateTo(-1);
            }
        }
    }

    /**
     * Builds a fresh sheet view and its tap area and selection overlay, installs fonts, and opens
     * the current sub-content. It then attaches the media players and menus. Any failure ends in
     * showError with a mapped code.
     */
    static void openSheet(MainActivity activity) {
        try {
            activity.clearSheet();
            FrameLayout sheetLayout = (FrameLayout) activity.findViewById(R.id.mor_sheet_layout);
            // The old sheet view is detached before a new one is built, so only one sheet stays in
            // the layout.
            removeFromParent(activity.sheetView);
            SheetView view = new SheetView(activity.themeContext);
            view.setContentTableCallback(activity.contentTableCallback);
            view.setSheetEventListener(activity.sheetEventListener);
            view.setAnchorEventListener(activity.anchorEventListener);
            view.setPanelController(activity.panelController);
            SheetTapArea tapArea;
            if (activity.viewerOptions.useLeftCenterRightTapArea) {
                SheetTapAreaRatioView ratioView = new SheetTapAreaRatioView(activity, activity.bookData.tapAreaRatio);
                tapArea = ratioView;
                view.addView(ratioView);
            } else {
                tapArea = new DefaultSheetTapArea(activity.bookData.tapAreaRatio);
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
            view.setValueControllers(activity.valueController);
            // -1 is the colour int 0xFFFFFFFF, which is opaque white.
            activity.sheetView.setBackgroundColor(-1);
            activity.sheetView.setVisibility(View.INVISIBLE);
            activity.sheetView.initialize();
            activity.sheetView.setSpreadWithSmartphone(activity.viewerOptions.spreadWithSmartphone);
            activity.sheetView.setVideoParentView(activity.findViewById(R.id.mor_video_layout));
            sheetLayout.addView(activity.sheetView);
            System.currentTimeMillis();
            MeclDocumentManager documentManager = activity.bookData.documentManager;
            ViewerInfo info = documentManager.getViewerInfo();
            FontManager fontManager = activity.fontDownloadHelper;
            boolean fontsUpdated;
            if (fontManager != null) {
                fontsUpdated = fontManager.hasDownloadedFonts;
                // Downloaded fonts are installed only when the font check is not skipped. A failed
                // install clears fontsUpdated, but the font info is refreshed either way.
                if (!activity.isFontCheckSkipped() && fontsUpdated) {
                    if (!activity.fontDownloadHelper.installFonts()) {
                        fontsUpdated = false;
                    }
                    info.updateFontInfo();
                }
            } else {
                fontsUpdated = false;
            }
            int status = documentManager.getLastError();
            int errorCode;
            if (status != 0) {
                errorCode = toErrorCode(status);
            } else if (fontsUpdated || info.getFontCount() != 0) {
                SheetView currentSheet = activity.sheetView;
                if (currentSheet == null) {
                    return;
                }
                currentSheet.setOnPreDrawListener(activity);
                activity.sheetView.setOnPageUpdatedListener(activity);
                activity.sheetView.setSheetDrawCallback(activity.sheetDrawCallback);
                SheetParams sheetParams = activity.bookData.sheetParams;
                SheetParamsSetup.apply(info, sheetParams);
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
                activity.bookData2 = tables;
                if (tables != null) {
                    activity.mediaLinks = tables.noteTable;
                }
                activity.bookData.bookTables = activity.bookData2;
                TextRangeTable rangeTable = activity.bookData2.textRangeTable;
                activity.textRangeTable = rangeTable;
                if (rangeTable != null) {
                    TextRangeTable.TextRange[] ranges = rangeTable.ranges;
                    if (ranges != null) {
                        // Section navigation is enabled only with two or more ranges. The first
                        // range becomes the current section and the second the next one. A single
                        // range clears the section limits with -1, -1.
                        if (ranges.length > 1) {
                            TextRangeTable.TextRange firstRange = activity.bookPosition = ranges[0];
                            activity.sheetView.setSectionRange(firstRange.startTextPointer,
                                    activity.bookPosition.endTextPointer);
                            activity.nextSection = ranges[1];
                        } else {
                            activity.sheetView.setSectionRange(-1, -1);
                        }
                    }
                }
                MeclDocumentManager sessionManager = activity.bookData.documentManager;
                ViewerPreferences preferences = activity.bookData.preferences;
                SoundSyncTable syncTable = activity.bookData2.soundSyncTable;
                VoiceTable voiceTable = activity.bookData2.voiceTable;
                InputStream stream = null;
                // A sound-sync table takes priority over a voice table. When both exist, only the
                // synced read-aloud is built.
                if (syncTable != null) {
                    File contentRoot = ContentPaths.getContentDirectory(activity, activity.contentId);
                    File cacheRoot = ContentPaths.getCacheDirectory(activity, activity.contentId);
                    String subContentDir = sessionManager.getViewerInfo().getContentDir(activity.contentIndex);
                    boolean localContent = activity.bookController.isDirectory || activity.bookController.isLocalFile;
                    activity.audioBook = new SyncedReadAloud(activity, sessionManager, contentRoot, cacheRoot,
                            subContentDir, syncTable, localContent);
                } else if (voiceTable != null) {
                    VoiceTable.Settings voice = voiceTable.settings;
                    if (voice != null) {
                        ReadAloudCallback callback = new ReadAloudCallback(activity);
                        String contentPath = ContentPaths.getContentDirectory(activity, activity.contentId).getAbsolutePath();
                        String cachePath = ContentPaths.getCacheDirectory(activity, activity.contentId).getAbsolutePath();
                        String decodedSoundPath;
                        // The voice sound file is decrypted into the cache directory under the
                        // same relative name. If the stream cannot be opened, decodedSoundPath
                        // becomes null and read-aloud is still built without it.
                        if (voice.soundFile != null) {
                            // Decrypt the voice sound file into the cache directory
                            String soundPath = activity.userId + "/Sound/" + voice.soundFile;
                            decodedSoundPath = cachePath + "/Sound/" + voice.soundFile;
                            // The target file is prepared before the output stream is opened on
                            // that path.
                            FileUtils.prepareFile(new File(decodedSoundPath));
                            FileOutputStream output = null;
                            try {
                                stream = activity.bookController.openStream(soundPath, null);
                                if (stream != null) {
                                    output = new FileOutputStream(decodedSoundPath);
                                    MeCL.decodeMcryptStreamToStream(stream, output);
                                } else {
                                    decodedSoundPath = null;
                                }
                            } catch (FileNotFoundException e) {
                                decodedSoundPath = null;
                            } finally {
                                StreamUtils.closeQuietly(stream);
                                StreamUtils.closeQuietly(output);
                            }
                        } else {
                            decodedSoundPath = null;
                            SoundTable soundTable = activity.bookData2.soundTable;
                            if (soundTable != null) {
                                SoundTable.Entry entry = soundTable.entry;
                                if (entry != null && !TextUtils.isEmpty(entry.soundFile)) {
                                    String soundPath = activity.userId + "/Sound/" + entry.soundFile;
                                    decodedSoundPath = cachePath + "/Sound/" + entry.soundFile;
                                    try {
                                        // Directory content is read straight from the file system.
                                        // Any other source is read through the content source's
                                        // stream.
                                        if (activity.bookController.isDirectory) {
                                            stream = new FileInputStream(contentPath + File.separator + soundPath);
                                        } else {
                                            stream = activity.bookController.openStream(soundPath, null);
                                        }
                                        // A decode failure is handled the same as a missing file:
                                        // read-aloud gets a null sound path.
                                        if (stream == null || !VoiceTable.decodeSound(stream, decodedSoundPath)) {
                                            decodedSoundPath = null;
                                        }
                                    } catch (FileNotFoundException e) {
                                        decodedSoundPath = null;
                                    } finally {
                                        StreamUtils.closeQuietly(stream);
                                    }
                                }
                            }
                        }
                        String backgroundSound = voice.backgroundSoundFile != null
                                ? activity.userId + "/Sound/" + voice.backgroundSoundFile : null;
                        SpeechReadAloud readAloud = new BundledVoiceReadAloud(activity, cachePath, decodedSoundPath,
                                backgroundSound, callback);
                        // The read-aloud is only kept if it reports itself available. Otherwise
                        // audioBook keeps its earlier value and none of the settings below are
                        // applied.
                        if (readAloud.isAvailable()) {
                            // Rate, pitch and volume are stored as percentages. For example, 150
                            // becomes 1.5 and 100 becomes 1.0.
                            readAloud.setRate(voice.rate / 100.0);
                            readAloud.setPitch(voice.pitch / 100.0);
                            readAloud.setVolumeLevel(voice.volume / 100.0);
                            readAloud.setVoice(voice.voice);
                            readAloud.setInterval(voice.interval);
                            readAloud.setMode(voice.mode);
                            // The saved state is restored first and then written back, so
                            // preferences hold the state as the read-aloud normalised it.
                            readAloud.restoreState(preferences.readAloudState);
                            preferences.readAloudState = readAloud.getState();
                            TextRangeTable.TextRange section = activity.bookPosition;
                            if (section != null) {
                                readAloud.sectionEnd = section.endTextPointer;
                            }
                            activity.audioBook = readAloud;
                        }
                    }
                }
                ReadAloudControl audioBook = activity.audioBook;
                if (audioBook != null) {
                    audioBook.setListener(new AudioBookListener(activity));
                }
                TextRangeTable.TextRange section = activity.bookPosition;
                int startPointer;
                int endPointer;
                if (section != null) {
                    // The range handed to openContent is shifted two places past the section range
                    // stored on the sheet at 263. For example, a section of 100..250 opens as
                    // 102..252. With no section, both ends stay -1.
                    startPointer = section.startTextPointer + 2;
                    endPointer = activity.bookPosition.endTextPointer + 2;
                } else {
                    startPointer = -1;
                    endPointer = -1;
                }
                int result = documentManager.openContent(contentDir, startPointer, endPointer);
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
                    TextRangeTable.TextRange firstSection = activity.bookPosition;
                    int sectionStart = firstSection != null ? firstSection.startTextPointer : 0;
                    (activity.sheetUserData = new SheetUserDataOverlay(activity, documentManager, sectionStart)).listener =
                            activity.userDataListener;
                    activity.sheetUserData.userDataCallback = activity.userDataCallback;
                    activity.sheetView.setSheetUserData(activity.sheetUserData);
                    MediaPlay play = new MediaPlay(activity);
                    play.setMediaEventListener(activity.mediaEventListener);
                    activity.audioMedia = play;
                    activity.sheetView.setAudioMedia(play);
                    VideoMediaView videoView = new VideoMediaView(activity.darkTheme);
                    videoView.setMediaEventListener(activity.mediaEventListener);
                    videoView.setPanelController(activity.panelController);
                    videoView.setVideoMediaViewCallback(activity.videoMediaViewCallback);
                    videoView.setTouchable(true);
                    activity.annotationStore = videoView;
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
                                new SearchBarController(activity, searchCallback);
                        SearchView currentSearchView = activity.searchView;
                        controller.setShown(currentSearchView != null ? currentSearchView.isShown() : false);
                    }
                    // The loader thread is started before sheetReady is set and onContentOpened
                    // runs, so the loader may run alongside them.
                    new Thread(new ContentLoader(activity)).start();
                    activity.sheetReady = true;
                    activity.onContentOpened();
                    return;
                }
                errorCode = toErrorCode(result);
            } else {
                errorCode = 106;
            }
            activity.showError(errorCode);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Calls show() on the search controller. It does nothing for books without a search
     * controller.
     */
    private void stopSearch() {
        SheetController controller = searchController;
        if (controller == null) {
            return;
        }
        controller.show();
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
        if (floatWindow == null) {
            return;
        }
        closeFloatingMenus();
        dismissPopups();
        floatWindow.hide();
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
        if (bookData2 != null) {
            linkTable = bookData2.linkTable;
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
     * Playback is stopped before the new level is applied. The font summary in the config view is
     * refreshed whether or not read-aloud exists.
     */
    public final void setAudioPosition(int pos) {
        if (audioBook != null) {
            audioBook.stop();
            audioBook.setVolume(pos);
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
        boolean inCurrentSection = bookPosition == null || nextSection == null;
        if (!inCurrentSection) {
            // The current section's end is inclusive here, but at 587 the next section's end is
            // exclusive. A pointer equal to nextSection.endTextPointer therefore falls through to
            // a jump inside the current section.
            if (pageIndex < bookPosition.startTextPointer || pageIndex > bookPosition.endTextPointer) {
                if (pageIndex < nextSection.startTextPointer || pageIndex >= nextSection.endTextPointer) {
                    inCurrentSection = true;
                } else {
                    if (mediaLinks != null) {
                        NoteTable.NoteEntry note = mediaLinks.findByPointer(pageIndex);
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
            int base = bookPosition != null ? bookPosition.startTextPointer : 0;
            if (highlightStart >= 0) {
                sheetView.jumpToTextRange(pageIndex - base, highlightStart - base);
            } else {
                sheetView.jumpToTextPosition(pageIndex - base, true);
            }
        }
    }

}
