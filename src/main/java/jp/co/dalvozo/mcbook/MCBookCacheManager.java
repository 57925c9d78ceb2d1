/*
 * Builds the on-disk cache for one book in two background passes and reports the outcome to a
 * CreateCacheListener. createCache checks the source, clears the cache when the stored signature
 * doesn't match, records the cache version and starts the first BookUnpackTask. initialCallback
 * may test-open the unpacked book and then starts the second pass. finalCallback compares cache
 * versions, saves the signature and closes the source. createCache refuses to start while
 * unpackTask is set.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.ContentSources;

public class MCBookCacheManager {

    public interface CreateCacheListener {
        public void onFinish(int resultCode);
    }

    private Context context = null;
    private BookUnpackTask unpackTask = null;
    private String viewerKey = null;
    private Uri contentUri = null;
    private String bookId = null;
    private String contentSignature = null;
    private int compatibilityMode = 0;
    private CreateCacheListener listener = null;

    private ContentSource contentSource = null;
    private int cacheVersion = -1;

    public MCBookCacheManager(Context context) {
        this.context = context;
    }

    /**
     * The return value is immediate: 0 when the first pass started, 1 when a task is already
     * running, and -3 when a local, non-seekable source has no file at the URI path. The final
     * result arrives later through listener.onFinish.
     */
    public int createCache(String viewerKey, Uri uri, String bookId, String contentSignature,
                           int compatibilityMode, CreateCacheListener listener) {
        BookUtils.loadNativeLibraries(context, false);
        if (null != unpackTask) return 1;
        // コンテンツアクセス実装の作成
        contentSource = ContentSources.createSource(null, null != uri ? uri.toString() : null, null);
        String path = null != uri ? uri.getPath() : null;
        // Remote or seekable sources skip the file-existence check.
        if (!contentSource.isRemote()
                && !contentSource.isSeekable()
                && !new File(path).exists()) {
            contentSource.closeResource();
            return -3;
        }
        // コンテンツ・シグネチャのチェック
        if (!BookUtils.isContentMatch(context, bookId, contentSignature)) {
            // キャッシュクリア
            BookUtils.clearCache(context, bookId);
        }
        this.viewerKey = viewerKey;
        this.contentUri = uri;
        this.bookId = bookId;
        this.contentSignature = contentSignature;
        this.compatibilityMode = compatibilityMode;
        this.listener = listener;
        // キャッシュ・バージョンの読み込み
        File cacheDir = CacheFiles.getCacheDirFor(context, bookId);
        // The version is read before unpacking so that finalCallback can tell whether the cache
        // changed.
        this.cacheVersion = CacheFiles.readCacheVersion(context, cacheDir);
        // キャッシュ作成タスク起動
        startTask(true, initialCallback);
        return 0;
    }

    private void startTask(final boolean showDialog, final CacheFiles.OnPreparedListener next) {
        // unpackTask is cleared before forwarding the result, so a createCache call made from the
        // listener is not rejected with 1.
        CacheFiles.OnPreparedListener callback = new CacheFiles.OnPreparedListener() {
            @Override
            public void onPrepared(int resultCode) {
                unpackTask = null;
                if (null != next) next.onPrepared(resultCode);
            }
        };

        MCBookViewerOptions options = new MCBookViewerOptions();
        options.compatibilityMode = compatibilityMode;

        File destDir = CacheFiles.getCacheDirFor(context, bookId);
        CacheFiles.getTempDir(context, bookId);

        // showDialog true passes mode 0 for the first pass; false passes 1 for the second.
        unpackTask = new BookUnpackTask(context, contentSource, contentUri, destDir, options, !showDialog ? 1 : 0, callback);
        unpackTask.execute("");
    }

    public void cancel() {
        if (null != unpackTask) unpackTask.cancelTask();
    }

    private CacheFiles.OnPreparedListener initialCallback = new CacheFiles.OnPreparedListener() {
        @Override
        public void onPrepared(int resultCode) {
            if (resultCode == 0) {
                // Only when the source found no mimetype is the unpacked book test-opened at
                // 1920×1080 and 320 dpi. Error 3 ends the run with -6 instead of starting the
                // second pass.
                if (!contentSource.mimetypeFound) {
                    MeclDocumentManager documentManager = new MeclDocumentManager();
                    int documentWidth = 1920;
                    int documentHeight = 1080;
                    int documentDpi = 320;
                    File cacheRoot = CacheFiles.getCacheRoot(context);
                    String bookPath = new File(cacheRoot, bookId).getAbsolutePath();
                    int errorNo = documentManager.open(bookPath, null, documentWidth, documentHeight, documentDpi, viewerKey);
                    documentManager.release();
                    if (errorNo == 3) {
                        contentSource.closeResource();
                        if (null != listener) listener.onFinish(-6);
                        return;
                    }
                }
                // 次の処理開始
                startTask(false, finalCallback);
            } else {
                unpackTask = null;
                // エラー時のみ閉じる
                contentSource.closeResource();
                if (null != listener) listener.onFinish(resultCode);
            }
        }
    };

    private CacheFiles.OnPreparedListener finalCallback = new CacheFiles.OnPreparedListener() {
        @Override
        public void onPrepared(int resultCode) {
            unpackTask = null;

            // Result 1 means the cache finished but its version equals the one read before; 0
            // means it changed. Failure codes pass through unchanged, and the signature is not
            // saved for them.
            if (resultCode == 0) {
                // キャッシュ作成後のバージョン取得
                File cacheDir = CacheFiles.getCacheDirFor(context, bookId);
                int newCacheVersion = CacheFiles.readCacheVersion(context, cacheDir);
                // バージョンが変わらなければ 1 を返す
                if (cacheVersion == newCacheVersion) resultCode = 1;
                // コンテンツ・シグネチャを保存
                BookUtils.saveContent(context, null, bookId, contentSignature);
            }
            // The source is closed on every path of the final pass. In the first pass it is closed
            // only on failure or -6, because the second pass still reads from it.
            contentSource.closeResource();
            if (null != listener) listener.onFinish(resultCode);
        }
    };
}
