package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import java.io.File;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.interfaces.GestureHandler;
import jp.co.dalvozo.mcbook.interfaces.PageContent;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.ContentSources;
import jp.co.dalvozo.mcbook.data.BookTables;
import jp.co.dalvozo.mcbook.data.FileNameMapTable;
import jp.co.dalvozo.mcbook.data.FileNameTable;
import jp.co.dalvozo.mcbook.data.FigureTable;
import jp.co.dalvozo.mcbook.data.GroupTable;
import jp.co.dalvozo.mcbook.data.ImageTable;
import jp.co.dalvozo.mcbook.data.LabelTable;
import jp.co.dalvozo.mcbook.data.LinkTable;
import jp.co.dalvozo.mcbook.data.SvgAreaTable;
import jp.co.dalvozo.mcbook.data.SyncTable;
import jp.co.dalvozo.mcbook.data.TextRangeTable;
import jp.co.dalvozo.mcbook.data.VideoTable;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.DisplaySettings;
import jp.co.dalvozo.mcbook.preferences.Note;
import jp.co.dalvozo.mcbook.preferences.ViewSettings;
import jp.co.dalvozo.mcbook.readaloud.ReadAloudControl;
import jp.co.dalvozo.mcbook.sheet.SheetParams;
import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.IndexListView;
import jp.co.dalvozo.mcbook.widget.MCBookGestureGuideView;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.PopupMarkerMenuView;
import jp.co.dalvozo.mcbook.widget.PopupSelectionMenuView;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetGaijiInfo;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.SheetVideoInfo;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * Hosts the sheet view and supplies its drawing, content, gesture and menu callbacks. Most
 * callbacks read bookData and bookTables, which start out null.
 */
public class MainActivity extends Activity implements SheetView.PageUpdatedListener, SheetView.PreDrawListener, MenuView.SliderEventListener {

    /**
     * Routes loader results back to the activity only when they carry the tag this listener was
     * built with.
     */
    final class TaggedResultListener implements ResultListener {
        private final Object expectedTag;

        public TaggedResultListener(Object obj) {
            this.expectedTag = obj;
        }

        @Override
        public final void onIndexReady(int scaledPageIndex, Object obj) {
            // Results arriving after the activity started finishing are dropped.
            if (MainActivity.this.isFinishing()) {
                return;
            }
            // A result whose tag differs from the one this listener was created with navigates to
            // -1 instead of being applied.
            if (obj.equals(this.expectedTag)) {
                MainActivity.this.reportResult(scaledPageIndex);
            } else {
                MainActivity.this.navigateTo(-1);
            }
        }

        @Override
        public final void onDismiss2(Object obj) {
            if (MainActivity.this.isFinishing()) {
                return;
            }
            if (obj.equals(this.expectedTag)) {
                MainActivity.this.handleLoadFinished();
            } else {
                MainActivity.this.navigateTo(-1);
            }
        }

        @Override
        public final void onCodeResult(int result, Object obj) {
            if (MainActivity.this.isFinishing()) {
                return;
            }
            if (obj.equals(this.expectedTag)) {
                MainActivity.this.navigateTo(result);
            } else {
                MainActivity.this.navigateTo(-1);
            }
        }
    }

    long startTime;

    int resultCode = 0;
    String contentId = null;

    // book state
    BookSession bookData = null;
    ContentSource bookController = null;
    private String userId = null;
    ContextThemeWrapper dialogContext = null;

    // main UI widgets
    SheetView sheetView = null;
    private ConfigView configView = null;
    private MCBookGestureGuideView gestureGuideView = null;

    // parsed content tables
    BookTables bookTables = null;

    TextRangeTable.TextRange bookPosition = null;
    ReadAloudControl audioBook = null;
    ArrayList<Bookmark> bookmarks = null;
    ArrayList<Note> memos = null;

    Dialog indexDialog = null;
    private boolean isSeparating = false;

    /**
     * Shows, moves and hides the gesture guide overlay in response to sheet gestures.
     */
    final GestureHandler gestureGuideCallback = new GestureHandler() {
        @Override
        public final boolean isDragging() {
            // Every gesture callback returns false when there is no guide view or the user turned
            // the guide off. A null settings object counts as enabled.
            if (MainActivity.this.gestureGuideView == null) {
                return false;
            }
            ViewSettings viewState = MainActivity.this.bookData.bookmarks;
            if (viewState != null && !viewState.showGestureGuide) {
                return false;
            }
            MCBookGestureGuideView guideView = MainActivity.this.gestureGuideView;
            // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE. The fade runs only when the
            // guide is currently shown.
            if (guideView.getVisibility() == 0) {
                guideView.setVisibility(4);
                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(300);
                guideView.startAnimation(fadeOut);
            }
            return true;
        }

        @Override
        public final boolean onMoveBy(int dx, int dy, int startAlignLeft) {
            if (MainActivity.this.gestureGuideView == null) {
                return false;
            }
            ViewSettings viewState = MainActivity.this.bookData.bookmarks;
            if (viewState != null && !viewState.showGestureGuide) {
                return false;
            }
            MCBookGestureGuideView guideView = MainActivity.this.gestureGuideView;
            guideView.moveGuide(dx, dy, startAlignLeft);
            // The guide moves on every call, but the fade-in is started only on the transition
            // from hidden to shown, so repeated moves do not restart it.
            if (guideView.getVisibility() != 0) {
                guideView.setVisibility(0);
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
                    ViewSettings viewState = MainActivity.this.bookData.bookmarks;
                    // alwaysShow overrides the user's gesture-guide setting. Only this method
                    // checks it.
                    if (!alwaysShow && viewState != null && !viewState.showGestureGuide) {
                        return false;
                    }
                    MCBookGestureGuideView guideView = MainActivity.this.gestureGuideView;
                    int readingDirection = (Integer) MainActivity.this.sheetModeConfig.getValue();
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
                    lp.gravity = 0;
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
        public final boolean isGestureEnabled() {
            if (MainActivity.this.gestureGuideView == null) {
                return false;
            }
            ViewSettings viewState = MainActivity.this.bookData.bookmarks;
            if (viewState != null && !viewState.showGestureGuide) {
                return false;
            }
            MCBookGestureGuideView guideView = MainActivity.this.gestureGuideView;
            // Clearing the animation stops any running fade, so the guide disappears at once
            // instead of finishing a pending one.
            guideView.setVisibility(4);
            guideView.clearAnimation();
            return true;
        }

        @Override
        public final boolean onFlingDispatch(int dx, int dy, int startAlignLeft) {
            if (MainActivity.this.gestureGuideView == null) {
                return false;
            }
            ViewSettings viewState = MainActivity.this.bookData.bookmarks;
            if (viewState != null && !viewState.showGestureGuide) {
                return false;
            }
            MCBookGestureGuideView guideView = MainActivity.this.gestureGuideView;
            guideView.moveGuide(dx, dy, startAlignLeft);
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
                        byte[] imageData = ContentFiles.readImageEntry(controller, tables, group.directoryName, bestImage);
                        return imageData;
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
        public final String getPageText(int bookPos, int pageTextPos) {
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
        public final String getPagePath(String audioFilename) {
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
        public final String getPageName(String str) {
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
        public final String getChapterTitle(String textId) {
            VideoTable videoTable = MainActivity.this.bookTables.videoTable;
            String str = null;
            if (videoTable != null) {
                VideoTable.VideoItem videoItem = videoTable.itemMap.get(textId);
                if (videoItem != null) {
                    str = videoItem.mccFileName;
                }
            }
            // Same copy-then-return scheme as getPageName, but it uses the video table and video
            // paths.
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
        }

        @Override
        public final void onDefaultClicked() {
            ViewSettings viewState = MainActivity.this.bookData.bookmarks;
            DisplaySettings displayState = MainActivity.this.bookData.viewState;
            ViewerInfo viewerInfo = MainActivity.this.bookData.mapper.getViewerInfo();
            SettingsCopier.readDisplayRotation(viewerInfo, viewState);
            SettingsCopier.readSearchEngine(viewerInfo, displayState);
            // Audio is stopped before the default sheet parameters are read and pushed to the
            // sheet view.
            MainActivity.this.stopAudio();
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
            MainActivity.this.userdataListener.removeBookmark(i);
        }

        @Override
        public final void onWebSearch(int i, int i2) {
            MainActivity.this.closeFloatingMenus();
            MainActivity.this.dismissPopups();
            String text = MainActivity.this.bookData.mapper.getTextByPosition(i, i2, -1);
            // Texts longer than 100 characters are rejected, and the message shows both the limit
            // and the actual length. Exactly 100 characters is allowed.
            if (text.length() > 100) {
                MainActivity.this.showMessage(MainActivity.this.getString(R.string.mor_error_web_search_length, 100, text.length()));
            } else {
                MainActivity.this.openWebSearch(text);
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
                if (MainActivity.this.bookTables != null && MainActivity.this.bookPosition != null) {
                    // Selection positions are made relative to the current text range's start
                    // pointer before playback. Start 1500 with startTextPointer 1200 plays from
                    // 300. Without both tables and a range, the absolute positions are passed
                    // unchanged.
                    startPos = startPosition - MainActivity.this.bookPosition.startTextPointer;
                    endPos = endPosition - MainActivity.this.bookPosition.startTextPointer;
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
            MainActivity.this.userdataListener.setHighlightColor(startPosition, endPosition, backcolor);
            return true;
        }

        @Override
        public final void onBody(int position, int bodyFrameIndex) {
            MainActivity.this.closeFloatingMenus();
            MainActivity.this.dismissPopups();
            String bodyText = MainActivity.this.bookData.mapper.getTextByPosition(position, bodyFrameIndex, -1);
            MainActivity.this.showMessageWithCode(bodyText, position);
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
                MainActivity.this.showMessage(MainActivity.this.getString(R.string.mor_error_share_length, 100, text.length()));
            } else {
                MainActivity.this.shareText(text);
            }
        }
    };

    final PopupMarkerMenuView.MarkerMenuEventListener markerMenuCallback = new PopupMarkerMenuView.MarkerMenuEventListener() {
        @Override
        public final void onMarkerDelete(int position) {
            MainActivity.this.closeFloatingMenus();
            MainActivity.this.dismissPopups();
            MainActivity.this.userdataListener.removeNote(position);
        }

        @Override
        public final void onMarkerColorChosen(int startPosition, int endPosition) {
            MainActivity.this.closeFloatingMenus();
            MainActivity.this.dismissPopups();
            MainActivity.this.clearPendingState();
            MainActivity.this.userdataListener.moveBookmark(startPosition, endPosition);
        }
    };

}
