/*
 * Static entry points let a host app query and drive the MCBook viewer. Each content-reading call
 * first validates the content with checkContent, makes sure an unpacked cache copy exists with
 * prepareContentFile, and resolves the document ID with getFirstEntryText. It then reads book
 * tables or opens a MeclDocumentManager to produce table-of-contents entries, user data, search
 * hits or viewer settings. Results are returned directly, while the outcome code goes into the
 * shared static lastError, so callers read getLastError right after the call that set it.
 * showViewer starts the viewer activity and can register UserdataReceiver so user data changes
 * sent back by the viewer reach a listener; setUserdata and closeViewer send broadcasts in the
 * other direction, limited to the app's own package.
 */
package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.ContentSources;
import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mcbook.data.BookData2;
import jp.co.dalvozo.mcbook.data.BookTables;
import jp.co.dalvozo.mcbook.data.LabelTable;
import jp.co.dalvozo.mcbook.data.NoteTable;
import jp.co.dalvozo.mcbook.data.TextRangeTable;
import jp.co.dalvozo.mcbook.data.TocTable;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.DisplaySettings;
import jp.co.dalvozo.mcbook.preferences.Highlight;
import jp.co.dalvozo.mcbook.preferences.Note;
import jp.co.dalvozo.mcbook.preferences.ViewSettings;
import jp.co.dalvozo.mcbook.provider.BookmarkStore;
import jp.co.dalvozo.mcbook.provider.CommonSettingsTable;
import jp.co.dalvozo.mcbook.provider.ContentSettingsTable;
import jp.co.dalvozo.mcbook.provider.MarkersTable;
import jp.co.dalvozo.mcbook.provider.MemoTable;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * MCBook ビューアーを操作するクラス<br>
 */
public class MCBookViewer {
    /**
     * A single receiver instance is kept so showViewer can unregister the previous registration
     * before registering it again.
     */
    private static final UserdataReceiver userdataReceiver = new UserdataReceiver();
    /**
     * Set by the latest showViewer call and replaced each time, possibly with null;
     * UserdataReceiver drops broadcasts while it is null.
     */
    private static MCBookViewerListener viewerListener;
    /**
     * Outcome code of the latest getIndex, getUserdata, searchInContent, getViewerSettingInContent
     * or setUserdata call: 0 on success, -1, -2 or -3 from checkContent, or -4 from the callers.
     * clearCache, showViewer and closeViewer leave it unchanged.
     */
    private static long lastError;


    /**
     * Receives the USERDATA_CHANGED_FROM_VIEWER broadcast and forwards its decoded extras to
     * viewerListener.
     */
    static final class UserdataReceiver extends BroadcastReceiver {
        private UserdataReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            Log.d("MCBookViewer", "[onReceive] : context=" + context + ", intent=" + intent);

            // Checked first, so a receiver left registered after the listener was cleared does
            // nothing.
            if (viewerListener == null) {
                return;
            }

            String action = intent.getAction();

            // Only intents addressed to this app's package with the expected action pass; an
            // intent with no package set has getPackage() null, which never equals the package
            // name, so it is rejected.
            if (!TextUtils.equals(context.getPackageName(), intent.getPackage())
                    || !TextUtils.equals(action, "jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_FROM_VIEWER")) {
                return;
            }

            String contentUri = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_URI");
            String contentId = intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID");
            // A missing extra yields -1, which the userdataAction >= 0 check below rejects.
            int userdataAction = intent.getIntExtra("jp.co.dalvozo.mcbook.intent.extra.USERDATA_ACTION", -1);

            Serializable extra = intent.getSerializableExtra("jp.co.dalvozo.mcbook.intent.extra.USERDATA_CONTAINER");

            // All four values must be present and the container must be an
            // MCBookUserdataContainer; otherwise the broadcast is ignored and the listener is not
            // called.
            if (contentUri != null && contentId != null && userdataAction >= 0
                    && extra instanceof MCBookUserdataContainer) {
                Uri uri = Uri.parse(contentUri);
                MCBookUserdataContainer container = (MCBookUserdataContainer) extra;

                viewerListener.onUserdataChanged(uri, contentId, userdataAction, container);
            }
        }
    }

    /**
     * Validates content before any other work and returns 0 or a negative code: -1 for an empty
     * content ID, -3 when a non-remote file is missing at the URI path, -2 when the keyphrase is
     * refused. On each error path it closes content itself; on 0 the resource stays open and the
     * caller must close it.
     */
    private static long checkContent(Context context, ContentSource content, Uri uri, String contentId, String keyphrase) {
        if (TextUtils.isEmpty(contentId)) {
            content.closeResource();
            return -1; // コンテントIDが未指定
        }

        String contentPath = null;

        if (uri != null) {
            contentPath = uri.getPath();
        }

        // Remote sources skip the file-existence test; local ones are checked at the URI's path.
        if (!content.isRemote() && !new File(contentPath).exists()) {
            content.closeResource();
            return -3; // 指定URIにコンテントが存在しない
        }

        // When mimetypeFound is set, any non-empty keyphrase is refused outright; otherwise the
        // keyphrase is tested by actually opening the cached copy.
        if (content.mimetypeFound) {
            if (!TextUtils.isEmpty(keyphrase)) {
                content.closeResource();
                return -2; // 不正なキーフレーズ
            }
        } else {
            // The cached copy is unpacked first because the trial open below reads it from the
            // cache root.
            prepareContentFile(context, uri, contentId);

            MeclDocumentManager mecl = new MeclDocumentManager();
            int rc;

            // The trial open is released at once; only a return code of 3 maps to -2, so any other
            // result lets the check pass.
            rc = mecl.open(new File(CacheFiles.getCacheRoot(context), contentId).getAbsolutePath(), null, 1920, 1080, 320, keyphrase);
            mecl.release();

            if (rc == 3) {
                content.closeResource();
                return -2; // 不正なキーフレーズ
            }
        }

        return 0;
    }

    /**
     * Returns the dirName of the first item in the book's contents list at mccPath, or null when
     * the list is missing or empty; callers use it as the document ID.
     */
    private static String getFirstEntryText(String mccPath) {
        String entry = null;
        BookData2 bookData = new BookData2(mccPath, null);

        if (bookData.contents != null && bookData.contents.items != null
                && bookData.contents.items.length > 0) {
            entry = bookData.contents.items[0].dirName;
        }

        return entry;
    }

    /**
     * Unpacks the content into its cache directory only when mimetypeFound is false and
     * readCacheVersion returns -1 for that directory. A cache with any other version is left as
     * is. The source created here belongs to this method and is closed before it returns.
     */
    private static void prepareContentFile(Context context, Uri uri, String contentId) {
        ContentSource content = ContentSources.createSource(context, uri != null ? uri.toString() : null, null);

        if (!content.mimetypeFound) {
            File destDir = CacheFiles.getCacheDirFor(context, contentId);
            int cacheVersion = CacheFiles.readCacheVersion(context, destDir);

            if (cacheVersion == -1) {
                BookUnpackTask.extractAndConvert(context, uri, destDir, cacheVersion, 0, null);
            }
        }

        content.closeResource();
    }

    /**
     * ビューアーを終了させる。<br>
     *
     * @param context Application Context
     */
    public static void closeViewer(Context context) {
        // Fire-and-forget: the broadcast is limited to this app's package, and no result or
        // lastError is set.
        Intent intent = new Intent("jp.co.dalvozo.mcbook.intent.action.CLOSE_VIEWER");

        intent.setPackage(context.getPackageName());

        context.sendBroadcast(intent);
    }

    /**
     * 指定コンテントの目次を返す。<br>
     *
     * @param context Application Context
     * @param uri コンテントの URI
     * @param contentId コンテントID
     * @param contentVersion コンテントバージョン ("option")
     * @param keyphrase キーフレーズ ("mcc" のみ有効)
     * @return 目次情報の配列
     */
    public static MCBookIndexData[] getIndex(Context context, Uri uri, String contentId, String contentVersion, String keyphrase) {
        // Returns null with lastError set to the checkContent code, or to -4 when no document
        // entry is found. It also returns null with lastError 0 when the book has no table of
        // contents, so callers must check getLastError to tell these apart.
        BookUtils.loadNativeLibraries(context, false);

        ContentSource content = ContentSources.createSource(null, uri != null ? uri.toString() : null, null);
        long rc = checkContent(context, content, uri, contentId, keyphrase);

        if (rc != 0) {
            lastError = rc;
            return null;
        }

        File cacheDir = CacheFiles.getCacheRoot(context);
        String mccPath = new File(cacheDir, contentId).getAbsolutePath();

        // Ensures the cache copy under cacheDir exists before its tables are read.
        prepareContentFile(context, uri, contentId);

        String docId = getFirstEntryText(mccPath);

        // The source is no longer needed once the entry ID is known; everything below reads only
        // the cache copy.
        content.closeResource();

        if (docId == null) {
            lastError = -4;
            return null;
        }

        BookTables tables = new BookTables(mccPath, docId, null);
        TocTable tocTable = tables.linkMokujiTable;
        MCBookIndexData[] indexes = null;

        // Each table-of-contents item becomes one index entry in the same order, with its text
        // pointer as textPosition.
        if (tocTable != null && tocTable.items != null) {
            indexes = new MCBookIndexData[tocTable.items.length];

            for (int i = 0; i < tocTable.items.length; i++) {
                indexes[i] = new MCBookIndexData();
                indexes[i].textPosition = tocTable.items[i].textPointer;
                indexes[i].title = tocTable.items[i].title;
            }
        }

        lastError = 0;
        return indexes;
    }

    /**
     * 最後のエラーを取得する。<br>
     *
     * @return エラーコード
     */
    public static long getLastError() {
        // Returns the code left by the most recent call that sets it; see lastError.
        return lastError;
    }

    /**
     * 指定コンテントに関連するユーザーデータを返す。<br>
     *
     * @param context Application Context
     * @param uri コンテントの URI
     * @param contentId コンテントID
     * @param contentVersion コンテントバージョン ("option")
     * @param keyphrase キーフレーズ ("mcc" のみ有効)
     * @param userdataTypes 取得するユーザーデータの種類
     * @param honbunLimit 本文の取得文字数
     * @return ユーザーデータのコンテナ
     */
    public static MCBookUserdataContainer getUserdata(Context context, Uri uri, String contentId, String contentVersion, String keyphrase, int userdataTypes, int honbunLimit) {
        // Collects the requested kinds of user data, then opens the document to add page text,
        // position labels and captions. Kinds not named in userdataTypes leave their container
        // field untouched. A requested kind with no stored rows gives an empty array, except the
        // current position, which becomes null.
        BookUtils.loadNativeLibraries(context, false);

        ContentSource content = ContentSources.createSource(null, uri != null ? uri.toString() : null, null);
        long rc = checkContent(context, content, uri, contentId, keyphrase);

        if (rc != 0) {
            lastError = rc;
            return null;
        }

        File cacheDir = CacheFiles.getCacheRoot(context);
        String mccPath = new File(cacheDir, contentId).getAbsolutePath();

        prepareContentFile(context, uri, contentId);

        String docId = getFirstEntryText(mccPath);

        // Unlike getIndex, a missing entry does not fail here: the literal ID "0001" is used and
        // the call continues.
        if (docId == null) {
            docId = "0001";
        }

        BookTables tables = new BookTables(mccPath, docId, null);
        TextRangeTable textRangeTable = tables.sectionTable;
        boolean doubleExpansion;

        // Only a section table with at least two items sets doubleExpansion to true. Highlights
        // and notes are upgraded with this flag before they are copied out.
        if (textRangeTable == null || textRangeTable.items == null
                || textRangeTable.items.length < 2) {
            doubleExpansion = false;
        } else {
            doubleExpansion = true;
        }

        MCBookUserdataContainer container = new MCBookUserdataContainer();

        jp.co.dalvozo.mcbook.provider.Database.reset();

        // The MCBookUserdata type values are distinct bits, so they also serve as the flags in
        // userdataTypes.
        if ((userdataTypes & MCBookUserdata.USERDATA_TYPE_CURRENT_POSITION) != 0) {
            // Only the earliest stored bookmark for this content and document is reported as the
            // current position.
            Bookmark bookmark = BookmarkStore.findEarliest(context, contentId, docId);

            if (bookmark != null) {
                container.currentPosition = new MCBookUserdata(MCBookUserdata.USERDATA_TYPE_CURRENT_POSITION);
                bookmark.toUserdata(container.currentPosition);
            } else {
                container.currentPosition = null;
            }
        }

        if ((userdataTypes & MCBookUserdata.USERDATA_TYPE_BOOKMARKS) != 0) {
            ArrayList<Bookmark> bookmarks;

            bookmarks = BookmarkStore.listAnnotations(context, contentId, docId);

            if (bookmarks != null) {
                // Each stored bookmark maps to one userdata entry at the same index, converted by
                // toUserdata.
                container.bookmarks = new MCBookUserdata[bookmarks.size()];

                for (int i = 0; i < container.bookmarks.length; i++) {
                    container.bookmarks[i] = new MCBookUserdata(MCBookUserdata.USERDATA_TYPE_BOOKMARKS);
                    bookmarks.get(i).toUserdata(container.bookmarks[i]);
                }
            } else {
                container.bookmarks = new MCBookUserdata[0];
            }
        }

        if ((userdataTypes & MCBookUserdata.USERDATA_TYPE_MARKERS) != 0) {
            ArrayList<Highlight> highlights;

            highlights = MarkersTable.getMarkers(context, contentId, docId);

            if (highlights != null) {
                Highlight highlight;

                container.markers = new MCBookUserdata[highlights.size()];

                // Each highlight is upgraded in place and then converted; the memo loop below
                // follows the same order.
                for (int i = 0; i < container.markers.length; i++) {
                    highlight = highlights.get(i);
                    highlight.upgradeVersion(doubleExpansion);
                    container.markers[i] = new MCBookUserdata(MCBookUserdata.USERDATA_TYPE_MARKERS);
                    highlight.toUserdata(container.markers[i]);
                }
            } else {
                container.markers = new MCBookUserdata[0];
            }
        }

        if ((userdataTypes & MCBookUserdata.USERDATA_TYPE_MEMOS) != 0) {
            ArrayList<Note> notes;

            notes = MemoTable.queryMemos(context, contentId, docId);

            if (notes != null) {
                Note note;

                container.memos = new MCBookUserdata[notes.size()];

                for (int i = 0; i < container.memos.length; i++) {
                    note = notes.get(i);
                    note.upgradeVersion(doubleExpansion);
                    container.memos[i] = new MCBookUserdata(MCBookUserdata.USERDATA_TYPE_MEMOS);
                    note.toUserdata(container.memos[i]);
                }
            } else {
                container.memos = new MCBookUserdata[0];
            }
        }

        // prepare viewer
        boolean ready = false;
        // The document is opened at the device's real screen size and density. ready becomes true
        // only when open, initialize and setDataSource all return 0, with -1, -1 as the data
        // range.
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int screenW = metrics.widthPixels;
        final int screenH = metrics.heightPixels;
        final int densityDpi = BookUtils.getScreenDpi(context);

        MeclDocumentManager mecl = new MeclDocumentManager();

        rc = mecl.open(mccPath, null, screenW, screenH, densityDpi, keyphrase);

        if (rc == 0) {
            rc = mecl.initialize();

            if (rc == 0) {
                rc = mecl.setDataSource(docId, -1, -1);

                if (rc == 0) {
                    // The book form is loaded and applied, and the sheet for text number 0 is
                    // requested, before any page text is read.
                    mecl.setBookform(mecl.loadBookform());

                    mecl.getSheetInfoByTextNo(0);

                    ready = true;
                }
            }
        }

        // set values
        String viewerAppVersion = ViewerStrings.getVersionName(context);
        // Version strings are computed once and applied to every entry, even when the document
        // failed to open. mccVersion depends on the manager and on mimetypeFound.
        String viewerVersion = context.getString(R.string.mor_viewer_version);
        String mccVersion = ViewerStrings.getMccVersion(mecl, content.mimetypeFound);

        if (container.currentPosition != null) {
            fillUserdataVersions(container.currentPosition, viewerAppVersion, viewerVersion, mccVersion);

            // Page text, position label and caption are filled only when the document opened
            // fully; otherwise those fields keep what toUserdata left in them.
            if (ready) {
                fillUserdataContent(container.currentPosition, context, mecl, tables, honbunLimit);
            }
        }

        if (container.bookmarks != null) {
            for (int i = 0; i < container.bookmarks.length; i++) {
                fillUserdataVersions(container.bookmarks[i], viewerAppVersion, viewerVersion, mccVersion);

                if (ready) {
                    fillUserdataContent(container.bookmarks[i], context, mecl, tables, honbunLimit);
                }
            }
        }

        if (container.markers != null) {
            for (int i = 0; i < container.markers.length; i++) {
                fillUserdataVersions(container.markers[i], viewerAppVersion, viewerVersion, mccVersion);

                if (ready) {
                    fillUserdataContent(container.markers[i], context, mecl, tables, honbunLimit);
                }
            }
        }

        if (container.memos != null) {
            for (int i = 0; i < container.memos.length; i++) {
                fillUserdataVersions(container.memos[i], viewerAppVersion, viewerVersion, mccVersion);

                if (ready) {
                    fillUserdataContent(container.memos[i], context, mecl, tables, honbunLimit);
                }
            }
        }

        // The manager is released whether or not it opened. The content source, open since
        // checkContent succeeded, is closed here.
        mecl.release();
        content.closeResource();

        // lastError is 0 even when the document failed to open, since only the display strings
        // depend on it.
        lastError = 0;
        return container;
    }

    /**
     * Fills the three display strings of one entry from an opened document. Page text runs from
     * textPosition to textPositionTail, or to -1 when no tail is set, limited by honbunLimit. The
     * position label is relative to the size of content 0. The caption uses textPosition as both
     * ends. It needs a manager that completed setDataSource.
     */
    private static void fillUserdataContent(MCBookUserdata userdata, Context context, MeclDocumentManager mecl, BookTables tables, int honbunLimit) {
        TextRangeTable textRangeTable = tables.sectionTable;
        NoteTable noteTable = tables.noteTable;
        LabelTable hashiraTable = tables.hashiraTable;

        userdata.honbunString = ViewerStrings.getPageText(mecl, textRangeTable, noteTable, userdata.textPosition, userdata.textPositionTail != null ? userdata.textPositionTail : -1, honbunLimit);
        userdata.positionLabelString = ViewerStrings.getPositionText(context, textRangeTable, userdata.textPosition, mecl.getViewerInfo().getContentSize(0));
        userdata.hashiraString = ViewerStrings.getAudioSyncCaption(context, hashiraTable, noteTable, null, userdata.textPosition, userdata.textPosition);
    }

    /**
     * Copies the shared version strings onto one entry.
     */
    private static void fillUserdataVersions(MCBookUserdata userdata, String viewerAppVersion, String viewerVersion, String mccVersion) {
        userdata.applicationVersion = viewerAppVersion;
        userdata.viewerVersion = viewerVersion;
        userdata.mccDataVersion = mccVersion;
    }

    /**
     * 指定コンテントを検索しヒットした結果を返す。<br>
     *
     * @param context Application Context
     * @param uri コンテントの URI
     * @param contentId コンテントID
     * @param contentVersion コンテントバージョン ("option")
     * @param keyphrase キーフレーズ ("mcc" のみ有効)
     * @param keyword キーワード
     * @param honbunLimit 本文の取得文字数
     * @return 検索結果の配列
     */
    public static MCBookSearchResult[] searchInContent(Context context, Uri uri, String contentId, String contentVersion, String keyphrase, String keyword, int honbunLimit) {
        // Runs a full-text search and returns one result per hit, with its text position and
        // display strings. Returns null with lastError set for checkContent failures, or -4 when
        // no document entry exists. Returns null with lastError 0 when the document cannot be
        // opened.
        BookUtils.loadNativeLibraries(context, false);

        ContentSource content = ContentSources.createSource(null, uri != null ? uri.toString() : null, null);
        long rc = checkContent(context, content, uri, contentId, keyphrase);

        if (rc != 0) {
            lastError = rc;
            return null;
        }

        File cacheDir = CacheFiles.getCacheRoot(context);
        String mccPath = new File(cacheDir, contentId).getAbsolutePath();

        prepareContentFile(context, uri, contentId);

        String docId = getFirstEntryText(mccPath);

        // Closed before the document is opened, because nothing below reads from the source.
        content.closeResource();

        if (docId == null) {
            lastError = -4;
            return null;
        }

        boolean ready = false;
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int screenW = metrics.widthPixels;
        final int screenH = metrics.heightPixels;
        final int densityDpi = BookUtils.getScreenDpi(context);

        TextRangeTable textRangeTable = null;
        LabelTable hashiraTable = null;
        NoteTable noteTable = null;
        MeclDocumentManager mecl = new MeclDocumentManager();

        rc = mecl.open(mccPath, null, screenW, screenH, densityDpi, keyphrase);

        if (rc == 0) {
            rc = mecl.initialize();

            if (rc == 0) {
                // Tables are built from the content directory the viewer info reports for index 0,
                // not from docId.
                String data = mecl.getViewerInfo().getContentDir(0);
                BookTables tables = new BookTables(mccPath, data, null);
                int start, end;

                textRangeTable = tables.sectionTable;
                hashiraTable = tables.hashiraTable;
                noteTable = tables.noteTable;

                // With at least two sections, the range is the first section's start and end
                // pointers, each plus 2; otherwise -1 and -1 are passed. Example: a first section
                // from 10 to 500 gives start 12 and end 502.
                if (textRangeTable == null || textRangeTable.items == null
                        || textRangeTable.items.length <= 1) {
                    start = -1;
                    end = -1;
                } else {
                    start = textRangeTable.items[0].startTextPointer + 2;
                    end = textRangeTable.items[0].endTextPointer + 2;
                }

                rc = mecl.setDataSource(docId, start, end);

                if (rc == 0) {
                    mecl.setBookform(mecl.loadBookform());

                    mecl.getSheetInfoByTextNo(0);

                    ready = true;
                }
            }
        }

        MCBookSearchResult[] results = null;

        if (ready) {
            // Two passes are used. The first call, with null arrays, only returns the hit count;
            // that count sizes the arrays the second call fills.
            int count = mecl.searchFullText(keyword, null, null);
            int[] textPos = new int[count];
            int[] pixelPos = new int[count];

            mecl.searchFullText(keyword, textPos, pixelPos);

            results = new MCBookSearchResult[count];

            for (int i = 0; i < count; i++) {
                results[i] = new MCBookSearchResult();
                results[i].textPosition = textPos[i];
                // With honbunLimit 0 or below, no page text is fetched and resultString is empty;
                // the tail is -1, as fillUserdataContent passes when no tail is set.
                results[i].resultString = honbunLimit > 0 ? ViewerStrings.getPageText(mecl, textRangeTable, noteTable, results[i].textPosition, -1, honbunLimit) : "";
                results[i].positionLabelString = ViewerStrings.getPositionText(context, textRangeTable, results[i].textPosition, mecl.getViewerInfo().getContentSize(0));
                // The caption is taken for the hit's single position, start and end alike.
                results[i].hashiraString = ViewerStrings.getAudioSyncCaption(context, hashiraTable, noteTable, null, results[i].textPosition, results[i].textPosition);
            }
        }

        mecl.release();
        lastError = 0;
        return results;
    }

    /**
     * Deletes the cached copy for contentId and, when clearAllData is true, all stored data for it
     * as well. Returns -1 without doing anything for a null context or an empty ID, else 0.
     * lastError is not changed.
     */
    public static long clearCache(Context context, String contentId, boolean clearAllData) {
        if (context == null || TextUtils.isEmpty(contentId)) {
            return -1;
        }

        BookUtils.clearCache(context, contentId);

        if (clearAllData) {
            BookUtils.deleteAllData(context, contentId);
        }

        return 0;
    }

    /**
     * Fills viewerSetting with default values and menu flags from the content's setting tables,
     * with stored per-content display settings and with common view settings. Any current value
     * still null then takes its default. Returns 0, a checkContent code, or -4 when neither
     * defaults nor stored display settings exist; with -4, viewerSetting is not written. The same
     * value is stored in lastError.
     */
    public static long getViewerSettingInContent(Context context, String keyphrase, Uri uri, String contentId, String contentVersion, MCBookViewerSetting viewerSetting) {
        BookUtils.loadNativeLibraries(context, false);

        long rc;
        ContentSource content = ContentSources.createSource(null, uri != null ? uri.toString() : null, null);

        rc = checkContent(context, content, uri, contentId, keyphrase);

        if (rc != 0) {
            lastError = rc;
            return lastError;
        }

        boolean hasDefaultValues = false;
        boolean available = false;
        File dir = CacheFiles.getCacheDirFor(context, contentId);
        final String dirPath = dir.getPath();
        byte[] viewSettingBytes = null;
        byte[] formBytes = null;

        // Cached table files are used only when isContentMatch accepts this ID and version;
        // otherwise both start as null.
        if (BookUtils.isContentMatch(context, contentId, contentVersion)) {
            viewSettingBytes = FileUtils.readBytes(new File(dirPath, "viewSetting.tbl"));
            formBytes = FileUtils.readBytes(new File(dirPath, "formSetting.tbl"));
        }

        // If either cached table is missing and mimetypeFound is false, both are read again from
        // the content source, replacing a single cached one.
        if (!content.mimetypeFound && (viewSettingBytes == null || formBytes == null)) {
            viewSettingBytes = content.readAll("viewSetting.tbl");
            formBytes = content.readAll("formSetting.tbl");
        }

        // read default values
        if (viewSettingBytes != null && formBytes != null) {
            // Defaults are parsed only when both tables are present; ViewerInfo combines the
            // validity flags and default values read from them.
            final int[] validity = MeCL.getViewerValidityOnMemory(viewSettingBytes);
            final int[] defaultValues = MeCL.getViewerDefaultValueOnMemory(viewSettingBytes, formBytes);
            final ViewerInfo viewerInfo = new ViewerInfo(null);

            viewerInfo.set(validity, defaultValues);

            // set default values
            viewerSetting.defaultCompositionDirection = viewerInfo.getDirection();
            viewerSetting.defaultShowRuby = viewerInfo.getRuby() != 0;
            // Auto columns default to true only when the column count is exactly 1.
            viewerSetting.defaultAutoColumns = viewerInfo.getDanNum() == 1;
            viewerSetting.defaultNoSpread = viewerInfo.getDisableMihiraki() != 0;
            viewerSetting.defaultBackgroundImageNumber = viewerInfo.getBackground();
            // Character size uses integer division by 10, while the feeds are multiplied by 0.1.
            // Example: a stored char size of 125 gives 12, and a line feed of 15 gives 1.5.
            viewerSetting.defaultCharacterSize = viewerInfo.getCharSize() / 10;
            viewerSetting.defaultLineFeed = viewerInfo.getLineFeed() * 0.1f;
            viewerSetting.defaultCharacterFeed = viewerInfo.getCharFeed() * 0.1f;
            viewerSetting.defaultPageFeedEffectNumber = viewerInfo.getPageEffect();
            viewerSetting.defaultSearchWebSiteNumber = viewerInfo.getSearchEngine();
            viewerSetting.defaultDeviceRotation = viewerInfo.getDeviceRotation() != 0;

            viewerSetting.menuCompositionDirection = viewerInfo.isDirectionValidity();
            viewerSetting.menuShowRuby = viewerInfo.isRubyValidity();
            viewerSetting.menuAutoColumns = viewerInfo.isAutoColumnValidity();
            viewerSetting.menuNoSpread = viewerInfo.isMihirakiValidity();
            viewerSetting.menuBackgroundImageNumber = viewerInfo.isBackgroundValidity();
            viewerSetting.menuFont = viewerInfo.isFontValidity();
            viewerSetting.menuCharacterSize = viewerInfo.isCharacterSizeValidity();
            viewerSetting.menuShowStatusbar = viewerInfo.isShowStatusbarValidity();
            viewerSetting.menuShowGestureGuide = viewerInfo.isShowGestureGuideValidity();
            viewerSetting.menuShowMemoIcon = viewerInfo.isShowMemoIconValidity();
            viewerSetting.menuPageFeedEffectNumber = viewerInfo.isPageEffectValidity();
            viewerSetting.menuSearchWebSiteNumber = viewerInfo.isSearchWebSiteValidity();
            viewerSetting.menuTapArea = viewerInfo.isTapAreaValidity();

            hasDefaultValues = true;
        }

        // read available settings
        DisplaySettings dispSettings = new DisplaySettings();

        // When nothing is stored for this content, the current-value fields keep the values they
        // came in with.
        if (ContentSettingsTable.getInstance().load(context, contentId, dispSettings)) {
            // set values
            viewerSetting.compositionDirection = dispSettings.direction;
            viewerSetting.showRuby = dispSettings.ruby != 0;
            viewerSetting.autoColumns = dispSettings.autoColumn != 0;
            viewerSetting.noSpread = dispSettings.disableMihiraki != 0;
            // The nega flag overrides the stored background and selects background number 4.
            viewerSetting.backgroundImageNumber = dispSettings.nega ? 4 : dispSettings.background;
            // Same scaling as the defaults: a fontSize of 160 gives characterSize 16, and a
            // lineFeed of 12 gives 1.2.
            viewerSetting.characterSize = dispSettings.fontSize / 10;
            viewerSetting.lineFeed = dispSettings.lineFeed / 10.0f;
            viewerSetting.characterFeed = dispSettings.charFeed / 10.0f;
            viewerSetting.pageFeedEffectNumber = dispSettings.pageEffect;
            viewerSetting.searchWebSiteNumber = dispSettings.webSearch;

            // available
            available = true;
        }

        // Common view settings and default fallbacks are applied whenever either source produced
        // data.
        if (available || hasDefaultValues) {
            ViewSettings viewSettings = new ViewSettings();
            boolean loaded;

            loaded = CommonSettingsTable.getInstance().load(context, contentId, viewSettings);

            // When nothing is stored for this content ID, the lookup is retried with an empty
            // content ID.
            if (!loaded) {
                loaded = CommonSettingsTable.getInstance().load(context, "", viewSettings);
            }

            if (loaded) {
                viewerSetting.showStatusbar = viewSettings.showStatusbar;
                viewerSetting.showGestureGuide = viewSettings.showGestureGuide;
                viewerSetting.showMemoIcon = viewSettings.showMemoIcon;
                viewerSetting.deviceRotation = viewSettings.sensorEnabled;
                // Brightness b becomes b * 0.6 / 128 + 0.4, so 0 gives 0.4, 64 gives 0.7 and 128
                // gives 1.0.
                viewerSetting.brightness = (viewSettings.brightness * 0.6f / 128.0f) + 0.4f;
            }

            // Each current value left null here takes the matching default field. If the tables
            // were not read, those default fields are whatever viewerSetting already held.
            if (viewerSetting.compositionDirection == null) {
                viewerSetting.compositionDirection = viewerSetting.defaultCompositionDirection;
            }

            if (viewerSetting.showRuby == null) {
                viewerSetting.showRuby = viewerSetting.defaultShowRuby;
            }

            if (viewerSetting.autoColumns == null) {
                viewerSetting.autoColumns = viewerSetting.defaultAutoColumns;
            }

            if (viewerSetting.noSpread == null) {
                viewerSetting.noSpread = viewerSetting.defaultNoSpread;
            }

            if (viewerSetting.backgroundImageNumber == null) {
                viewerSetting.backgroundImageNumber = viewerSetting.defaultBackgroundImageNumber;
            }

            if (viewerSetting.characterSize == null) {
                viewerSetting.characterSize = viewerSetting.defaultCharacterSize;
            }

            if (viewerSetting.lineFeed == null) {
                viewerSetting.lineFeed = viewerSetting.defaultLineFeed;
            }

            if (viewerSetting.characterFeed == null) {
                viewerSetting.characterFeed = viewerSetting.defaultCharacterFeed;
            }

            if (viewerSetting.pageFeedEffectNumber == null) {
                viewerSetting.pageFeedEffectNumber = viewerSetting.defaultPageFeedEffectNumber;
            }

            if (viewerSetting.searchWebSiteNumber == null) {
                viewerSetting.searchWebSiteNumber = viewerSetting.defaultSearchWebSiteNumber;
            }

            if (viewerSetting.deviceRotation == null) {
                viewerSetting.deviceRotation = viewerSetting.defaultDeviceRotation;
            }

            rc = 0;
        } else {
            rc = -4;
        }

        // Closed on both the success and -4 paths; checkContent closes the source itself on its
        // own error paths.
        content.closeResource();
        lastError = rc;
        return rc;
    }

    /**
     * 設定されたユーザーデータを MCBookViewer 及びに関連アプリに伝播する
     *
     * @param context Application Context
     * @param uri コンテントの URI
     * @param contentId コンテントID
     * @param keyphrase キーフレーズ ("mcc" のみ有効)
     * @param shouldAlert true: 通知トーストを表示, false: 通知トーストを表示しない
     * @param userdata ユーザーデータの種類とデータを含むコンテナ
     * @return 0: 正常終了, それ以外: エラーコード
     */
    public static long setUserdata(Context context, Uri uri, String contentId, String keyphrase, MCBookUserdataContainer userdata, boolean shouldAlert, boolean closeViewer) {
        // Writes the given user data into local storage and tells the viewer which kinds changed.
        // Each non-null array replaces everything stored for that kind under contentId, so an
        // empty array clears it and a null array leaves it alone. Entries with a mismatched type
        // or a failing checkValue are skipped without error. uri must be non-null, because its
        // string form goes into the broadcast.
        BookUtils.loadNativeLibraries(context, false);

        long rc;
        ContentSource content = ContentSources.createSource(null, uri != null ? uri.toString() : null, null);

        rc = checkContent(context, content, uri, contentId, keyphrase);

        if (rc != 0) {
            lastError = rc;
            return rc;
        }

        // Closed right away, because this method never opens the document.
        content.closeResource();

        File cacheDir = CacheFiles.getCacheRoot(context);
        String mccPath = new File(cacheDir, contentId).getAbsolutePath();
        // Reads whatever cache copy exists after checkContent; a missing entry falls back to
        // "0001", as in getUserdata.
        String docId = getFirstEntryText(mccPath);

        if (docId == null) {
            docId = "0001";
        }

        // Bit set of the kinds announced in the broadcast; a kind's bit is added only when that
        // kind was processed.
        int userdataTypes = 0;

        // The position is saved only when it has the current-position type and passes checkValue.
        if (userdata.currentPosition != null && userdata.currentPosition.getType() == MCBookUserdata.USERDATA_TYPE_CURRENT_POSITION
                && userdata.currentPosition.checkValue()) {
            Bookmark bookmark;

            bookmark = new Bookmark();

            bookmark.fromUserdata(userdata.currentPosition);

            BookmarkStore.save(context, contentId, docId, bookmark);
            // The current-position bit is announced only when closeViewer is true, although the
            // position is saved either way.
            userdataTypes |= (closeViewer ? MCBookUserdata.USERDATA_TYPE_CURRENT_POSITION : 0);
        }

        if (userdata.bookmarks != null) {
            // All bookmarks for the content are deleted before the valid entries are saved one by
            // one.
            BookmarkStore.deleteByContentId(context, contentId, false);

            for (int i = 0; i < userdata.bookmarks.length; i++) {
                if (userdata.bookmarks[i].getType() != MCBookUserdata.USERDATA_TYPE_BOOKMARKS
                        || !userdata.bookmarks[i].checkValue()) {
                    continue;
                }

                Bookmark bookmark;

                bookmark = new Bookmark();

                bookmark.fromUserdata(userdata.bookmarks[i]);

                BookmarkStore.saveAnnotation(context, contentId, docId, bookmark, false);
            }

            userdataTypes |= MCBookUserdata.USERDATA_TYPE_BOOKMARKS;
        }

        if (userdata.markers != null) {
            // A non-null marker array replaces all stored markers, as with bookmarks. The deleted
            // row count returned here is not used.
            MarkersTable.deleteByContentId(context, contentId);

            for (int i = 0; i < userdata.markers.length; i++) {
                if (userdata.markers[i].getType() != MCBookUserdata.USERDATA_TYPE_MARKERS
                        || !userdata.markers[i].checkValue()) {
                    continue;
                }

                Highlight marker;

                marker = new Highlight();

                MCBookUserdata src = userdata.markers[i];

                // Fields are copied only when set in the source, so null fields keep the values of
                // a new Highlight.
                if (src.UUID != null) {
                    marker.uuid = src.UUID;
                }

                if (src.timeStamp != null) {
                    marker.updateDate = src.timeStamp.getTime();
                }

                if (src.textPosition != null) {
                    marker.startPosition = src.textPosition;
                }

                if (src.textPositionTail != null) {
                    marker.endPosition = src.textPositionTail;
                }

                if (src.title != null) {
                    marker.text = src.title;
                }

                // Colour is set only when all three components are present, and it is always fully
                // opaque. Example: 255, 0, 0 gives 0xFFFF0000.
                if (src.colorRed != null && src.colorGreen != null && src.colorBlue != null) {
                    marker.color = Color.argb(0xFF, src.colorRed, src.colorGreen, src.colorBlue);
                }

                MarkersTable.saveMarker(context, contentId, docId, marker, false);
            }

            userdataTypes |= MCBookUserdata.USERDATA_TYPE_MARKERS;
        }

        if (userdata.memos != null) {
            // Memos follow the same replace-all and skip-invalid rules as bookmarks and markers.
            MemoTable.deleteByContentId(context, contentId);

            for (int i = 0; i < userdata.memos.length; i++) {
                if (userdata.memos[i].getType() != MCBookUserdata.USERDATA_TYPE_MEMOS
                        || !userdata.memos[i].checkValue()) {
                    continue;
                }

                Note memo;

                memo = new Note();

                MCBookUserdata src = userdata.memos[i];

                if (src.UUID != null) {
                    memo.uuid = src.UUID;
                }

                if (src.timeStamp != null) {
                    memo.updateDate = src.timeStamp.getTime();
                }

                if (src.textPosition != null) {
                    memo.startPosition = src.textPosition;
                }

                if (src.textPositionTail != null) {
                    memo.endPosition = src.textPositionTail;
                }

                if (src.title != null) {
                    // The userdata title becomes the memo label, while comment is copied into its
                    // own field.
                    memo.label = src.title;
                }

                if (src.comment != null) {
                    memo.comment = src.comment;
                }

                MemoTable.saveWithDate(context, contentId, docId, memo, false);
            }

            userdataTypes |= MCBookUserdata.USERDATA_TYPE_MEMOS;
        }

        // The broadcast is sent even when every kind was null, in which case USERDATA_TYPE is 0.
        // Like the other broadcasts, it is limited to this app's package.
        Intent intent = new Intent("jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_TO_VIEWER");

        intent.setPackage(context.getPackageName());
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_URI", uri.toString());
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID", contentId);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.USERDATA_TYPE", userdataTypes);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.SHOW_ALERT", shouldAlert);
        context.sendBroadcast(intent);

        lastError = 0;
        return 0;
    }

    /**
     * ビューアーを開いて指定コンテントを表示する<br>
     *
     * @param context Application Context
     * @param requestCode startActivityForResult のリクエストコード
     * @param uri コンテントの URI
     * @param options ビューアーのオプション
     * @return 0: 正常終了, -1: コンテントID又はコンテントバージョンが未指定, -2: 指定パスにコンテントが存在しない
     */
    public static long showViewer(Context context, int requestCode, Uri uri, MCBookViewerOptions options) {
        // Validates the options, resolves a directory to an .mcc file, then starts the viewer
        // activity for a result. context must be an Activity, since it is cast for
        // startActivityForResult. Returns -1 or -2 before anything is started.
        if (TextUtils.isEmpty(options.contentId) || TextUtils.isEmpty(options.contentVersion)) {
            return -1;
        }

        // Only file URIs and plain paths are checked. Other schemes are passed to the viewer unchanged.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            String path = uri.getPath();
            File file = new File(path);

            if (!file.exists()) {
                return -2; // 指定したディレクトリにコンテントが存在しない
            }

            // 実ファイルのみ検索する
            if (file.isDirectory()) {
                // Only regular files ending in .mcc are listed. File.listFiles gives no guaranteed
                // order, so with several matches which file is picked is not defined.
                File[] files = file.listFiles(mccFilter);

                if (files == null || files.length == 0) {
                    return -2; // 指定したディレクトリにコンテントが存在しない
                }

                // The URI is replaced by a file URI for the chosen .mcc file, and the viewer
                // receives that.
                uri = Uri.fromFile(files[0]);
            }
        }

        Intent intent = new Intent(context, MainActivity.class);

        intent.setData(uri);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID", options.contentId);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_VERSION", options.contentVersion);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.SHOP_ID", options.shopId);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CLEAR_CACHE", options.clearCacheFlg);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CLEAR_USER_DATA", options.clearPreferenceFlg);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.READ_FROM_TOP", options.continueFlg);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.READ_OPENING_POSITION", options.openingPosition);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.COMPATIBILITY_MODE", options.compatibilityMode);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.SPREAD_WITH_SMARTPHONE", options.spreadWithSmartphone);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.SHARE_ENABLED", options.shareEnabled);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.USE_LEFT_CENTER_RIGHT_TAP_AREA", options.useLeftCenterRightTapArea);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.EXTRA_AUTO_REP_QUOTE", options.autoRepQuote);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.USE_EPUB_EMBEDDED_FONT", options.useEpubEmbeddedFont);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.EXTRA_FIT_PAGE_SPREAD_CENTER_IMAGE_TO_SCREEN", options.fitPageSpreadCenterImageToScreen);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.EXTRA_UPDATE_DRM", options.updateDRM);
        intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.MCBOOK_VIEWER_SETTING", options.mcbookViewerSetting);

        // Replaced on every call, so a later showViewer without a listener silences the receiver
        // without unregistering it.
        viewerListener = options.mcbookViewerListener;

        if (viewerListener != null) {
            try {
                // Any earlier registration is dropped first so the receiver is never registered
                // twice; the IllegalArgumentException thrown when it was not registered is
                // ignored.
                context.unregisterReceiver(userdataReceiver);
            } catch (IllegalArgumentException e) {
            }

            IntentFilter filter = new IntentFilter();

            filter.addAction("jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_FROM_VIEWER");

            // From Android 13 on, the receiver is registered as not exported, so broadcasts from
            // other apps do not reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(userdataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(userdataReceiver, filter);
            }
        }

        ((Activity) context).startActivityForResult(intent, requestCode);
        return 0;
    }

    /**
     * Accepts only regular files whose names end in .mcc, in any letter case.
     */
    private static FilenameFilter mccFilter = new FilenameFilter() {
        @Override
        public final boolean accept(File dir, String filename) {
            // mccファイルのみ
            File file = new File(dir, filename);

            if (file.isFile()) {
                int len = filename.length();

                // The length check keeps substring in range. Example: "book.MCC" (8 characters)
                // yields ".MCC" and matches, while a 3-character name is rejected before substring
                // runs.
                if (len >= 4 && filename.substring(len - 4, len).equalsIgnoreCase(".mcc")) {
                    return true;
                }
            }

            return false;
        }
    };
}
