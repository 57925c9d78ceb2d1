/*
 * Prepares a book's cache directory in the background before the book is shown. In mode 0 it first
 * ensures the cache folder exists and trims sibling cache folders, then reads the recorded cache
 * version. If work remains, it either unpacks the source ZIP into the folder or runs the staged
 * EPUB conversion, which writes table files through the epub library. convertEpub stores its
 * EpubContext in bookSession so that cancelTask, called from another thread, can raise that
 * session's cancelled flag, which the stages poll between steps. The integer result reaches the
 * listener from onPostExecute, or as -1 from onCancelled when the task was cancelled.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.net.URI;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import jp.co.dalvozo.epub.ContainerAnalyzer;
import jp.co.dalvozo.epub.ContentAnalyzer;
import jp.co.dalvozo.epub.CssImportReader;
import jp.co.dalvozo.epub.EPUBError;
import jp.co.dalvozo.epub.EpubContext;
import jp.co.dalvozo.epub.EpubConverter;
import jp.co.dalvozo.epub.EpubData;
import jp.co.dalvozo.epub.EpubHolder;
import jp.co.dalvozo.epub.EpubImporter;
import jp.co.dalvozo.epub.EpubMccData;
import jp.co.dalvozo.epub.ImageSizeReader;
import jp.co.dalvozo.epub.FontRegistry;
import jp.co.dalvozo.epub.FootnoteCollector;
import jp.co.dalvozo.epub.SmilSession;
import jp.co.dalvozo.epub.SpinePreloader;
import jp.co.dalvozo.epub.TocParser;
import jp.co.dalvozo.epub.SmilVisitor;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mccimportepub.EpubImportSettings;
import jp.co.dalvozo.mccimportepub.IntPair;
import jp.co.dalvozo.mccimportepub.MCCConvMeCLtoV2;
import jp.co.dalvozo.mccimportepub.MCCImportSMIL;
import jp.co.dalvozo.mecl.Bookform;

/**
 * Result codes used here are 0 for success and -1 for cancellation. -2 means the cache folder
 * could not be made, -3 a malformed archive or failed conversion, -4 a read or write failure and
 * -5 a full disk; any non-zero code from CacheFiles.writeCacheVersion is passed through unchanged.
 */
final class BookUnpackTask extends AsyncTask<Object, String, Integer>{

    /**
     * Used only in mode 0: a file entry is unpacked only if the text matched by these combined
     * alternatives equals its whole name. For example, "0001/Text/body.txt" and a top-level
     * "cover.jpg" (no slash, so "[^/]+" admits it) are unpacked, while "0001/Image/p1.png" is
     * skipped. An unanchored pattern that matches only part of a longer name does not admit that
     * entry.
     */
    private static final String[] entryFilterPatterns =
    {
        "^\\d{4}/Audio/audio.tbl",
        "^\\d{4}/Html/html_files.tbl",
        "^\\d{4}/Html/html.tbl",
        "^\\d{4}/Sound/sound.tbl",
        "^\\d{4}/Sound/tts_param.tbl",
        "^\\d{4}/Sound/vtml_param.tbl",
        "^\\d{4}/Video/video.tbl",
        "^\\d{4}/Gaiji/gaiji.tbl",
        "^\\d{4}/Image/image.tbl",
        "^\\d{4}/Image/image_g.tbl",
        "^\\d{4}/Image/.+/image.tbl",
        "^\\d{4}/Info/.+",
        "^\\d{4}/Text/.+",
        "Fonts/font.tbl",
        "Fonts/.+\\.tmv",
        "Fonts/.+\\.tmh",
        "Fonts/.+\\.pit",
        "[^/]+"
    };

    /**
     * In every mode except 3, file entries under a four-digit folder's Image tree whose names end
     * in ".dat" plus any number of underscores are not unpacked. For example, both
     * "0001/Image/a/b.dat" and "0001/Image/b.dat__" are skipped.
     */
    private static final String[] datFilePatterns =
    {
        "^\\d{4}/Image/.+\\.dat[_]*"
    };

    /**
     * Receives the final result code once, from onPostExecute or onCancelled; it may be null, in
     * which case nothing is reported.
     */
    private final CacheFiles.OnPreparedListener listener;
    /**
     * Handed to the CacheFiles version read/write calls and to ImageSizeReader before EPUB
     * conversion.
     */
    private final Context appContext;
	/**
	 * Its mimetypeFound flag decides between EPUB conversion and plain unpacking in mode 0; it
	 * also backs the EpubContext file reader.
	 */
	private final ContentSource contentSource;
	/**
	 * Its path is opened directly as a local ZIP file for unpacking; for EPUB conversion its
	 * string form is re-parsed as a java.net.URI.
	 */
	private final Uri sourceUri;
	/**
	 * Destination folder for both unpacking and conversion output, and the folder whose cache
	 * version is read and written.
	 */
	private final File cacheDir;
	/**
	 * Selects the unpack filter and the cache version rules: 0 filtered unpack or EPUB conversion,
	 * 1 and 2 full unpack with differing "already done" versions, 3 full unpack including image
	 * .dat files.
	 */
	private final int mode;
	/**
	 * May be null; then the ConvertOptions keep their own defaults for the three viewer-controlled
	 * flags.
	 */
	private final MCBookViewerOptions viewerOptions;

	/**
	 * Set at the start of convertEpub and reset to null when conversion fails; cancelTask reads it
	 * to flag the running session, so it is null whenever no EPUB conversion has started.
	 */
	private EpubContext bookSession = null;

    /**
     * Only stores its arguments; nothing is checked here, so a null cacheDir or contentSource
     * fails later inside doInBackground.
     */
    public BookUnpackTask(Context appContext, ContentSource contentSource, Uri sourceUri, File cacheDir, MCBookViewerOptions viewerOptions, int mode, CacheFiles.OnPreparedListener listener) {
        this.appContext = appContext;
        this.contentSource = contentSource;
        this.sourceUri = sourceUri;
        this.cacheDir = cacheDir;
        this.viewerOptions = viewerOptions;
        this.mode = mode;
        this.listener = listener;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //============== ZIP展開処理 ==============//
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    static int extractAndConvert(Context applicationContext, Uri sourceUri, File cacheDir, int cacheVersion, int mode, BookUnpackTask task) {
        // エントリ名のフィルタ用パターン生成
        Pattern extractionPattern = null;
        // The entry filter is compiled only for mode 0; other modes never read extractionPattern,
        // so it stays null there.
        if (mode == 0)
            extractionPattern = CacheFiles.compileAlternatives(entryFilterPatterns);
        // Compiled for every mode, although mode 3 never consults it.
        Pattern datFilePattern = CacheFiles.compileAlternatives(datFilePatterns);

        // ZIP展開
        int resultCode;
        ZipFile zipFile = null;
        InputStream input = null;
        OutputStream output = null;

        // One 256 KiB copy buffer is reused for every entry in the archive.
        byte[] buffer = new byte[256 * 1024];
        try {
            // The canonical root is compared against each entry's canonical path. The trailing
            // separator in rootPrefix keeps a sibling such as "/cache/bookX/a" from passing as
            // inside "/cache/book".
            String rootDir = cacheDir.getCanonicalPath();
            String rootPrefix = rootDir.endsWith(File.separator) ? rootDir : rootDir + File.separator;

            // sourceUri.getPath() must name a readable local file; a missing file surfaces as
            // FileNotFoundException or ZipException and is mapped to -4 or -3 below.
            zipFile = new ZipFile(sourceUri.getPath());

            // Set true after every entry, even skipped or directory ones, so it stays false only
            // when the archive has no entries at all.
            boolean fileExists = false;
            resultCode = 0;

            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = enumeration.nextElement();
                // The entry name is joined to cacheDir unchecked; the canonical-path test below
                // rejects names such as "../x" that would land outside the cache folder.
                File file = new File(cacheDir, zipEntry.getName());
                // ディレクトリトラバーサルチェック
                String entryPath = file.getCanonicalPath();
                if (!entryPath.equals(rootDir) && !entryPath.startsWith(rootPrefix)) {
                    // Caught below and reported as -3, so a single escaping entry aborts the whole
                    // unpack; files written before it remain on disk.
                    throw new SecurityException();
                }

                // Directory entries are created eagerly; an existing directory is left alone.
                if (zipEntry.isDirectory()) {
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                } else {
                    String entryName = zipEntry.getName();

                    // モード0の場合、パターンに一致しないエントリは除外
                    if (mode == 0) {
                        Matcher matcher = extractionPattern.matcher(entryName);
                        // find() plus the equality check requires the matched text to cover the
                        // entire name; a non-matching entry still counts toward fileExists.
                        if (!matcher.find() || !entryName.equals(matcher.group())) {
                            fileExists = true;
                            continue;
                        }
                    }

                    // 展開先にファイルがある場合はスキップ
                    if (file.exists()) {
                        fileExists = true;
                        continue;
                    }

                    // モード3以外で画像の.datファイルに一致する場合はスキップ
                    if (mode != 3) {
                        Matcher matcher = datFilePattern.matcher(entryName);
                        if (matcher.find() && entryName.equals(matcher.group())) {
                            fileExists = true;
                            continue;
                        }
                    }

                    // フォルダが存在しない場合は作成
                    File parent = file.getParentFile();
                    // Entries may arrive without a preceding directory entry, so the parent chain
                    // is created before the file is opened.
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }

                    // input and output live in the outer scope so the finally block can close
                    // whatever is still open when an exception escapes mid-copy.
                    input = zipFile.getInputStream(zipEntry);

                    output = new FileOutputStream(file);
                    int len;
                    // On a read or write error the partial file is deleted before rethrowing.
                    // Otherwise the exists() check above would skip the truncated file on the next
                    // run.
                    try {
                        while ((len = input.read(buffer)) != -1) {
                            output.write(buffer, 0, len);
                        }
                    } catch (IOException ex) {
                        output.close();
                        file.delete();
                        throw ex;
                    }
                    // Both streams are closed per entry so that large archives do not hold one
                    // descriptor per file until the end.
                    output.close();
                    input.close();
                }

                fileExists = true;
                // Cancellation is polled once per entry, after the entry is fully written, and
                // ends the loop with -1; files already written stay in place.
                if (task != null && task.isCancelled()) {
                    resultCode = -1;
                    break;
                }
            }

            // エントリが1つもない場合はエラー
            if (resultCode == 0 && !fileExists)
                resultCode = -3;
        } catch (UTFDataFormatException ex) {
            resultCode = -3;
        } catch (SecurityException ex) {
            resultCode = -3;
        } catch (ZipException ex) {
            // A malformed archive (an IOException too).
            resultCode = -3;
        } catch (FileNotFoundException ex) {
            // A source that cannot be opened or an output file that cannot be created gives -4.
            resultCode = -4;
        } catch (IOException ex) {
            // Any other I/O error is classified by its message: text containing the disk-full
            // phrase gives -5, everything else gives -4.
            final String diskFullMessage = "No space left on device";
            try {
                // 具体的な例外が存在しないのでメッセージで確認
                if (ex.getMessage() != null && ex.getMessage().contains(diskFullMessage)) {
                    resultCode = -5;
                } else {
                    resultCode = -4;
                }
            } catch (Throwable thr) {
                throw thr;
            }
        } catch (Throwable th) {
            throw th;
        } finally {
            // Each close is attempted independently and its failure is ignored, so an error from
            // one close cannot mask the result code already chosen.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    // 何もせず捨てる
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    // 何もせず捨てる
                }
            }

            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ex) {
                    // 何もせず捨てる
                }
            }
        }

        // Errors and cancellation return before any cache version is written, so a partial unpack
        // is not recorded as complete.
        if (resultCode != 0)
            return resultCode;

        // キャッシュバージョンを記録する
        if (mode == 0) {
            if (cacheVersion != 0) {
                resultCode = CacheFiles.writeCacheVersion(applicationContext, cacheDir, 0);
            }
        } else {
            if (cacheVersion != 1) {
                resultCode = CacheFiles.writeCacheVersion(applicationContext, cacheDir, 1);
            }
            CacheFiles.writeLegacyCacheVersion(cacheDir);
        }

        if (resultCode != 0)
            return resultCode;

        return 0;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //============== EPUBキャッシュ変換処理 ==============//
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    // EPUB変換処理
    private int convertEpub(File cacheDir) {
        // Must precede the conversion, since image density is read later through
        // ImageSizeReader.getDensityDpi().
        ImageSizeReader.setContext(appContext);

        try {
            // Font embedding, spread layout and automatic column count are fixed off here; file
            // verification is on, and kinsoku width and logical hyphenation come from
            // AppConstants.
            EpubContext.ConvertOptions options = new EpubContext.ConvertOptions();
            options.embedFonts = false;
            options.kinsoku = AppConstants.MAX_WIDTH;
            options.spreadMode = false;
            options.columnCount = 0;
            options.logicHyphen = AppConstants.LOGIC_HYPHEN;
            options.verifyFiles = true;
            if (viewerOptions != null) {
                options.compatibilityMode = viewerOptions.compatibilityMode;
                options.autoRepQuote = viewerOptions.autoRepQuote;
                options.useEpubEmbeddedFont = viewerOptions.useEpubEmbeddedFont;
            }

            // Stored in the field before any stage runs so that a concurrent cancelTask can set
            // session.cancelled on this very object.
            bookSession = new EpubContext(this.contentSource, options);

            // ブックセッション初期化
            EpubData data = new EpubData();
            data.contentUri = new URI(sourceUri.toString());
            data.convRootDir = cacheDir.getAbsolutePath();
            data.convBookDir = null;
            data.isBookNameDir = false;

            EpubContext session = bookSession;
            try {
                convert:
                {
                    // Cancellation is checked between every stage. Breaking out leaves
                    // data.isConverted false, so this method then returns -3. A cancelled AsyncTask
                    // reports through onCancelled with -1 instead, so the caller still sees -1.
                    if (session.cancelled)
                        break convert;

                    // 入力元・出力先の確認
                    if (!session.cancelled) {
                        // Input checks apply only when the reader is not remote: the path must be
                        // non-empty and name an existing, readable regular file.
                        String path = data.contentUri.getPath();
                        if (!session.fileReader.isRemote()) {
                            if (path == null || path.length() == 0) {
                                throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.INVALID_ARGUMENT,
                                        EPUBError.DETAIL_ERROR_CODE.FILE_READ_ERROR, path));
                            }
                            File sourceFile = new File(path);
                            if (!sourceFile.exists()) {
                                throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.INVALID_ARGUMENT,
                                        EPUBError.DETAIL_ERROR_CODE.FILE_READ_ERROR, path));
                            }
                            if (!sourceFile.isFile() || !sourceFile.canRead()) {
                                throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.INVALID_ARGUMENT,
                                        EPUBError.DETAIL_ERROR_CODE.FILE_READ_ERROR, path));
                            }
                        }
                        // The output root must be non-empty and must be a writable directory, or
                        // must be creatable; otherwise a FILE_WRITE_ERROR message is thrown.
                        String dir = data.convRootDir;
                        if (dir == null || dir.length() == 0) {
                            throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.INVALID_ARGUMENT,
                                    EPUBError.DETAIL_ERROR_CODE.FILE_WRITE_ERROR, dir));
                        }
                        if (!dir.endsWith("/")) {
                            dir = dir + "/";
                        }
                        File rootDir = new File(dir);
                        if (rootDir.exists()) {
                            if (rootDir.isFile()) {
                                throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.INVALID_ARGUMENT,
                                        EPUBError.DETAIL_ERROR_CODE.FILE_WRITE_ERROR, dir));
                            }
                            if (!rootDir.canWrite()) {
                                throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.INVALID_ARGUMENT,
                                        EPUBError.DETAIL_ERROR_CODE.FILE_WRITE_ERROR, dir));
                            }
                        } else if (!rootDir.mkdirs()) {
                            throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.INVALID_ARGUMENT,
                                    EPUBError.DETAIL_ERROR_CODE.FILE_WRITE_ERROR, dir));
                        }
                        data.convRootDir = dir;
                        // With convBookDir null, the book folder equals the root folder. For
                        // example, a cacheDir of "/data/c/b1" gives both convRootDir and
                        // convBookDir as "/data/c/b1/".
                        String bookDir = data.convBookDir;
                        if (bookDir != null && bookDir.length() != 0) {
                            dir = bookDir;
                        }
                        if (!dir.endsWith("/")) {
                            dir = dir + "/";
                        }
                        data.convBookDir = dir;
                        // Because isBookNameDir was set false above, this hashed-subfolder branch
                        // is not taken on this path.
                        if (data.isBookNameDir && path != null) {
                            String name = new File(path).getName();
                            dir = String.format("%s%s/", dir,
                                    name != null
                                    ? String.format("%08d", Integer.valueOf(Math.abs(name.hashCode())))
                                    : "tmp");
                        }
                        data.convBookDir = !dir.endsWith("/") ? dir + "/" : dir;
                    }
                    // The session must hold contentInfo before the holder and analyzers below read
                    // paths through it.
                    session.contentInfo = data;
                    if (session.cancelled)
                        break convert;

                    // 1. mimetypeの確認
                    session.contentInfo.contentUri.getPath();
                    // The "mimetype" entry, after trimming, must begin with
                    // "application/epub+zip". A different value throws INVALID_MIMETYPE, and an
                    // unreadable entry throws EPUB_FILE_ERROR unless cancellation intervened.
                    EpubHolder mimetypeChecker = new EpubHolder(session);
                    if (!mimetypeChecker.container.cancelled) {
                        String mimetype = jp.co.dalvozo.epub.FileUtils.readString(mimetypeChecker.container.fileReader, "mimetype", "UTF-8");
                        if (mimetype != null) {
                            mimetype = mimetype.trim();
                            if (!mimetype.startsWith("application/epub+zip")) {
                                throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.INVALID_MIMETYPE,
                                        EPUBError.DETAIL_ERROR_CODE.NONE, null));
                            }
                        }
                        if (!mimetypeChecker.container.cancelled && mimetype == null) {
                            throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.EPUB_FILE_ERROR,
                                    EPUBError.DETAIL_ERROR_CODE.FILE_READ_ERROR, "mimetype"));
                        }
                    }
                    if (!session.cancelled) {
                        // The importer is created before the SMIL session, which is built from it;
                        // the SMIL session is closed in the outer finally block.
                        session.containerInfo = new EpubImporter(session, session.options);
                        session.packageInfo = new SmilSession(session.containerInfo);
                        if (!session.cancelled) {
                            // 2. コンテナの解析
                            ContainerAnalyzer containerAnalyzer = new ContainerAnalyzer(session);
                            ContainerAnalyzer.ContainerResult container;
                            if (!containerAnalyzer.convert.cancelled) {
                                String containerPath = EpubContext.resolveRelativePath(".", "META-INF/container.xml");
                                String xml = jp.co.dalvozo.epub.FileUtils.readString(containerAnalyzer.convert.fileReader, containerPath, "UTF-8");
                                if (xml == null) {
                                    throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.CONTAINER_FILE_ERROR,
                                            EPUBError.DETAIL_ERROR_CODE.FILE_READ_ERROR, "META-INF/container.xml"));
                                }
                                if (!containerAnalyzer.convert.cancelled) {
                                    new SmilVisitor(containerAnalyzer).parse(xml, "UTF-8");
                                    if (!containerAnalyzer.convert.cancelled) {
                                        if (containerAnalyzer.result.path == null) {
                                            throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.CONTAINER_FILE_ERROR,
                                                    EPUBError.DETAIL_ERROR_CODE.MISSING_VALID_ROOTFILE_ELEMENT,
                                                    "META-INF/container.xml"));
                                        }
                                        container = containerAnalyzer.result;
                                    } else {
                                        container = null;
                                    }
                                } else {
                                    container = null;
                                }
                            } else {
                                container = null;
                            }
                            session.contentInfo.epubContainerResult = container;
                            if (!session.cancelled) {
                                // 3. パッケージ文書の解析
                                String opfPath = container.path;
                                ContentAnalyzer contentAnalyzer = new ContentAnalyzer(session, session.options);
                                ContentAnalyzer.PackageDocument packageInfo;
                                if (!contentAnalyzer.convert.cancelled) {
                                    contentAnalyzer.result.packageName = opfPath;
                                    String packagePath = EpubContext.resolveRelativePath(".", opfPath);
                                    String xml = jp.co.dalvozo.epub.FileUtils.readString(contentAnalyzer.convert.fileReader, packagePath, "UTF-8");
                                    if (xml == null) {
                                        throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.OPF_FILE_ERROR,
                                                EPUBError.DETAIL_ERROR_CODE.FILE_READ_ERROR, opfPath));
                                    }
                                    if (!contentAnalyzer.convert.cancelled) {
                                        new SmilVisitor(contentAnalyzer).parse(xml, "UTF-8");
                                        if (!contentAnalyzer.convert.cancelled) {
                                            ContentAnalyzer.PackageDocument parsed = contentAnalyzer.result;
                                            // The parsed package must have metadata, at least one
                                            // manifest item, a navigation item and at least one
                                            // spine itemref; each gap throws its own
                                            // OPF_FILE_ERROR detail code.
                                            if (parsed.metadata == null) {
                                                throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.OPF_FILE_ERROR,
                                                        EPUBError.DETAIL_ERROR_CODE.MISSING_METADATA_ELEMENT, opfPath));
                                            }
                                            if (parsed.manifest == null || parsed.manifest.itemsById == null
                                                    || parsed.manifest.itemsById.size() == 0) {
                                                throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.OPF_FILE_ERROR,
                                                        EPUBError.DETAIL_ERROR_CODE.MISSING_MANIFEST_ITEM_ELEMENT, opfPath));
                                            }
                                            if (parsed.manifest.navHref == null) {
                                                throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.OPF_FILE_ERROR,
                                                        EPUBError.DETAIL_ERROR_CODE.MISSING_MANIFEST_NAV_ITEM_ELEMENT, opfPath));
                                            }
                                            if (parsed.spine == null || parsed.spine.itemRefs == null
                                                    || parsed.spine.itemRefs.size() == 0) {
                                                throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.OPF_FILE_ERROR,
                                                        EPUBError.DETAIL_ERROR_CODE.MISSING_SPINE_ITEMREF_ELEMENT, opfPath));
                                            }
                                            packageInfo = contentAnalyzer.result;
                                        } else {
                                            packageInfo = null;
                                        }
                                    } else {
                                        packageInfo = null;
                                    }
                                } else {
                                    packageInfo = null;
                                }
                                // Forcing compatibility marks the metadata, which later writes 1
                                // into epubCompatibility.tbl.
                                if (session.options.forceEpubCompatibility) {
                                    packageInfo.metadata.ebpajCompatible = true;
                                }
                                session.contentInfo.epubContentResult = packageInfo;
                            }
                        }
                    }
                    if (session.cancelled)
                        break convert;

                    // 4. 目次の解析
                    if (!session.cancelled) {
                        // The table of contents is located through the manifest's navigation href,
                        // and its kind comes from navFlag.
                        ContentAnalyzer.PackageDocument packageInfo = session.contentInfo.epubContentResult;
                        int tocType = packageInfo.manifest.navFlag;
                        String tocHref = packageInfo.manifest.navHref;
                        TocParser tocParser = new TocParser(session);
                        TocParser.Toc toc;
                        if (!tocParser.context.cancelled) {
                            tocParser.toc.tocKind = tocType;
                            tocParser.toc.tocPath = tocHref;
                            if (!tocParser.context.cancelled) {
                                String tocPath = EpubContext.resolveRelativePath(".", tocHref);
                                String xml = jp.co.dalvozo.epub.FileUtils.readString(tocParser.context.fileReader, tocPath, "UTF-8");
                                if (xml == null) {
                                    throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.TOC_FILE_ERROR,
                                            EPUBError.DETAIL_ERROR_CODE.FILE_READ_ERROR, tocPath));
                                }
                                if (!tocParser.context.cancelled) {
                                    new SmilVisitor(tocParser).parse(xml, "UTF-8");
                                    if (!tocParser.context.cancelled) {
                                        toc = tocParser.toc;
                                    } else {
                                        toc = null;
                                    }
                                } else {
                                    toc = null;
                                }
                            } else {
                                toc = null;
                            }
                        } else {
                            toc = null;
                        }
                        session.contentInfo.epubTocResult = toc;
                    }
                    if (session.cancelled)
                        break convert;

                    // 5. SMILの準備
                    IntPair smilParams = new IntPair();
                    smilParams.first = 2;
                    smilParams.second = 0;
                    SmilSession smil = session.packageInfo;
                    if (smil.smil != null) {
                        MCCImportSMIL smilImporter = smil.smil;
                        if (smilImporter.handle == 0L) {
                            smilImporter.handle = smilImporter.nativeOpen(new int[]{smilParams.first, smilParams.second});
                        }
                    }

                    // 6. 変換処理実行
                    if (!session.cancelled) {
                        // deviceFontPathMap is taken before conversion and handed to FontRegistry
                        // below.
                        Map<String, Integer> itemIndexes = session.contentInfo.deviceFontPathMap;
                        ContentAnalyzer.PackageDocument packageInfo = session.contentInfo.epubContentResult;
                        boolean converterOpened = false;
                        try {
                            if (!session.cancelled) {
                                EpubImporter converter = session.containerInfo;
                                if (!converter.context.cancelled) {
                                    EpubImportSettings settings = new EpubImportSettings();
                                    settings.strictMode = false;
                                    settings.dpi = ImageSizeReader.getDensityDpi();
                                    boolean opened;
                                    // Opening succeeds only when both the importer and its MeCL
                                    // converter start without handles and both native opens return
                                    // non-zero. If the MeCL open fails, the importer is closed
                                    // again; any other outcome throws MCC_ERROR.
                                    if (converter.nativeHandle == 0L) {
                                        converter.nativeHandle = converter.nativeOpen(new int[]{settings.dpi,
                                                settings.strictMode ? 1 : 0});
                                        if (converter.nativeHandle != 0L) {
                                            MCCConvMeCLtoV2 meclConverter = converter.meclConverter;
                                            boolean meclOpened;
                                            if (meclConverter.handle == 0L) {
                                                meclConverter.handle = meclConverter.nativeOpen();
                                                meclOpened = meclConverter.handle != 0L;
                                            } else {
                                                meclOpened = false;
                                            }
                                            if (meclOpened) {
                                                opened = true;
                                            } else {
                                                converter.closeImporter();
                                                opened = false;
                                            }
                                        } else {
                                            opened = false;
                                        }
                                    } else {
                                        opened = false;
                                    }
                                    if (!opened) {
                                        throw new Exception(EPUBError.buildMessage(EPUBError.ERROR_CODE.MCC_ERROR,
                                                EPUBError.DETAIL_ERROR_CODE.NONE, null));
                                    }
                                    // A fresh native bookform handle is created after both opens;
                                    // the layout conversions below pass it back to native code.
                                    converter.bookformHandle = converter.nativeNewBookform();
                                }

                                // ここ以降は終了時に変換器を解放する
                                converterOpened = true;
                                conversion:
                                {
                                    if (session.cancelled)
                                        break conversion;
                                    // The font registry feeds the spine converter, and the
                                    // preloader runs over the spine before conversion begins.
                                    FontRegistry fontRegistry = new FontRegistry(session, itemIndexes, session.options);
                                    EpubConverter spineConverter = new EpubConverter(session, fontRegistry, session.options);
                                    if (session.cancelled)
                                        break conversion;
                                    new SpinePreloader(session, fontRegistry).run();
                                    if (session.cancelled)
                                        break conversion;
                                    ContentAnalyzer.PackageDocument.Manifest manifest = packageInfo.manifest;
                                    EpubImporter targetConverter = session.containerInfo;
                                    if (!session.cancelled) {
                                        // The registry takes the importer's font list and fills the
                                        // importer's font tables.
                                        fontRegistry.nativeFonts = targetConverter;
                                        fontRegistry.fontConfig = targetConverter.state;
                                        targetConverter.state.availableFontMap = fontRegistry.fontsByName;
                                        // Embedded fonts are handled only when enabled, and in a
                                        // fixed order: register the manifest's web fonts, resolve
                                        // the @font-face rules, then load them natively.
                                        if (session.options.useEpubEmbeddedFont) {
                                            fontRegistry.registerWebFonts(manifest);
                                            fontRegistry.resolveFontFaces();
                                            fontRegistry.loadNativeFonts();
                                        }
                                        spineConverter.convert();
                                    }
                                    if (session.cancelled)
                                        break conversion;

                                    // 組版設定の変換
                                    EpubImporter bookConverter = session.containerInfo;
                                    if (!bookConverter.context.cancelled) {
                                        Bookform bookform = bookConverter.getBookform();
                                        int danMode;
                                        if (bookform.getDanNum() == 1) {
                                            int columnCount = bookConverter.options.columnCount;
                                            if (columnCount == 1) {
                                                bookform.setDanNum(0);
                                                danMode = 0;
                                            } else if (columnCount > 1) {
                                                bookform.setDanNum(columnCount);
                                                danMode = 2;
                                            } else {
                                                danMode = 0;
                                            }
                                        } else {
                                            danMode = 2;
                                        }
                                        if (bookConverter.options.logicHyphen != null) {
                                            bookform.setbLogicHyphen(bookConverter.options.logicHyphen);
                                        }
                                        bookConverter.setBookform(bookform);
                                        // Text direction 1 is passed to native code as vertical
                                        // writing (1); every other direction is passed as 0.
                                        int verticalWriting = bookform.getTextDir() == 1 ? 1 : 0;
                                        boolean spreadView = bookConverter.options.spreadMode;
                                        MCCConvMeCLtoV2 meclConverter = bookConverter.meclConverter;
                                        long bookformHandle = bookConverter.bookformHandle;
                                        // Five native conversions run in order: view, form,
                                        // composition, paragraph style and character style. Each
                                        // is skipped once cancelled, and a null result leaves the
                                        // matching state field unchanged.
                                        String viewSetting = meclConverter.nativeConvViewSetting(meclConverter.handle,
                                                bookformHandle, danMode, verticalWriting, spreadView ? 1 : 0);
                                        if (viewSetting != null) {
                                            bookConverter.state.viewSettingTbl = viewSetting;
                                        }
                                        if (!bookConverter.context.cancelled) {
                                            MCCConvMeCLtoV2 formConverter = bookConverter.meclConverter;
                                            String formSetting = formConverter.nativeConvFormSetting(formConverter.handle,
                                                    bookConverter.bookformHandle);
                                            if (formSetting != null) {
                                                bookConverter.state.formSettingTbl = formSetting;
                                            }
                                            if (!bookConverter.context.cancelled) {
                                                MCCConvMeCLtoV2 compConverter = bookConverter.meclConverter;
                                                String compSetting = compConverter.nativeConvCompSetting(compConverter.handle,
                                                        bookConverter.bookformHandle);
                                                if (compSetting != null) {
                                                    bookConverter.state.compSettingTbl = compSetting;
                                                }
                                                if (!bookConverter.context.cancelled) {
                                                    MCCConvMeCLtoV2 paragConverter = bookConverter.meclConverter;
                                                    String paragraphStyle = paragConverter.nativeConvParagStyle(paragConverter.handle,
                                                            bookConverter.nativeHandle, bookConverter.bookformHandle);
                                                    if (paragraphStyle != null) {
                                                        bookConverter.state.paragStyleTbl = paragraphStyle;
                                                    }
                                                    if (!bookConverter.context.cancelled) {
                                                        MCCConvMeCLtoV2 charConverter = bookConverter.meclConverter;
                                                        String charStyle = charConverter.nativeConvCharStyle(charConverter.handle,
                                                                bookConverter.nativeHandle, bookConverter.bookformHandle);
                                                        if (charStyle != null) {
                                                            bookConverter.state.charStyleTbl = charStyle;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (session.cancelled)
                                        break conversion;
                                    // The importer's state is published as the MCC result only
                                    // when the conversion block finished without cancellation.
                                    session.contentInfo.epubMccResult = session.containerInfo.state;
                                }
                            }
                        } finally {
                            // converterOpened guards release() so that a failure before the
                            // importer setup does not release a converter that was never prepared.
                            if (converterOpened)
                                session.containerInfo.release();
                        }
                    }
                    if (session.cancelled)
                        break convert;

                    // 7. テーブルファイルの出力
                    if (!session.cancelled) {
                        // The cover path is the OPF's folder joined with the metadata cover href.
                        // For example, packageName "OEBPS/content.opf" with cover "img/c.jpg"
                        // passes "OEBPS" and "img/c.jpg" to combinePath.
                        ContentAnalyzer.PackageDocument packageInfo = session.contentInfo.epubContentResult;
                        TocParser.Toc toc = session.contentInfo.epubTocResult;
                        String coverImage = packageInfo.metadata.coverImage;
                        if (coverImage != null && coverImage.length() > 0) {
                            String coverPath = jp.co.dalvozo.epub.FileUtils.combinePath(new File(packageInfo.packageName).getParent(),
                                    packageInfo.metadata.coverImage);
                            session.containerInfo.setCoverImage(coverPath);
                        }
                        EpubImporter converter = session.containerInfo;
                        if (!converter.context.cancelled) {
                            String contentName = packageInfo.metadata.contentName;
                            if (!converter.context.cancelled) {
                                // contents.tbl holds a version line, a header row and one row
                                // pairing the content name with folder "0001", the folder under
                                // which the other tables below are written.
                                converter.writeText("contents.tbl",
                                        "2.0.400.200\r\n\u30b3\u30f3\u30c6\u30f3\u30c4\u540d\t\u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u540d\r\n"
                                        + String.format("%s\t%s\r\n", contentName, "0001"), true);
                            }
                            if (!converter.context.cancelled) {
                                String title = packageInfo.metadata.title;
                                String author = packageInfo.metadata.creator;
                                String publisher = packageInfo.metadata.publisher;
                                if (!converter.context.cancelled) {
                                    // bookInfo.tbl has 13 tab-separated fields. Title, author and
                                    // publisher each fill two columns; the second author, keywords
                                    // and the two image names are empty, and two columns take
                                    // fixed values.
                                    converter.writeText("bookInfo.tbl",
                                            "2.0.400.200\r\n\u66f8\u7c4d\u540d\t\u66f8\u7c4d\u540d\u3088\u307f\u304c\u306a\t\u8457\u8005\u540d1\t\u8457\u8005\u540d1\u3088\u307f\u304c\u306a\t\u8457\u8005\u540d2\t\u8457\u8005\u540d2\u3088\u307f\u304c\u306a\t\u51fa\u7248\u793e\u540d\t\u51fa\u7248\u793e\u540d\u3088\u307f\u304c\u306a\t\u30ad\u30fc\u30ef\u30fc\u30c9\t\u30bf\u30fc\u30b2\u30c3\u30c8\t\u30b8\u30e3\u30f3\u30eb\t\u8868\u7d19\u753b\u50cf\u30d5\u30a1\u30a4\u30eb\u540d\t\u30b5\u30e0\u30cd\u30a4\u30eb\u753b\u50cf\u30d5\u30a1\u30a4\u30eb\u540d\r\n"
                                            + String.format("%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
                                            title, title, author, author, "", "", publisher, publisher, "",
                                            "\u4e00\u822c", "\u305d\u306e\u4ed6",
                                            "", ""), true);
                                }
                                if (!converter.context.cancelled) {
                                    // The text stream is finished before the link, note and image
                                    // tables are written.
                                    converter.finishText(true, false);
                                    if (!converter.context.cancelled) {
                                        converter.writeTocLinkTable(toc);
                                        if (!converter.context.cancelled) {
                                            converter.writeNoteTable();
                                            if (!converter.context.cancelled) {
                                                // refImage.tbl is written with its header only; no
                                                // rows are added here.
                                                converter.writeText(String.format("%s/%s", "0001", "Info/refImage.tbl"),
                                                        "2.0.400.200\r\n\u7d44\u7248\u30c6\u30ad\u30b9\u30c8\u306e\u30d0\u30a4\u30c8\u6570\t\u30d5\u30a1\u30a4\u30eb\u540d\t\u30bf\u30a4\u30c8\u30eb\t\u30ad\u30e3\u30d7\u30b7\u30e7\u30f3\r\n",
                                                        true);
                                                converter.writeImageTables();
                                                if (converter.noteIndex != null && converter.noteIndex.count() > 0) {
                                                    FootnoteCollector sections = converter.noteIndex;
                                                    // section.tbl is written only when sections exist.
                                                    // With startPos 1200 and endPos 1500, the body row
                                                    // covers 0 to 1200 and the notes row 1200 to 1500;
                                                    // the notes begin exactly where the body ends. When
                                                    // there are no notes, the text passed on is null.
                                                    String sectionText = !sections.hasPositions() ? null
                                                            : "2.0.610.210\r\n\u30bb\u30af\u30b7\u30e7\u30f3\u540d\t\u958b\u59cb\u30c6\u30ad\u30b9\u30c8\u30dd\u30a4\u30f3\u30bf\t\u7d42\u4e86\u30c6\u30ad\u30b9\u30c8\u30dd\u30a4\u30f3\u30bf\r\n"
                                                            + String.format("%s\t%d\t%d\r\n",
                                                            "\u672c\u6587", Integer.valueOf(0),
                                                            Integer.valueOf(sections.startPos))
                                                            + String.format("%s\t%d\t%d\r\n",
                                                            "\u6ce8\u91c8", Integer.valueOf(sections.startPos),
                                                            Integer.valueOf(sections.endPos));
                                                    converter.writeText(String.format("%s/%s", "0001", "Info/section.tbl"),
                                                            sectionText, true);
                                                }
                                                converter.writeAudioTable();
                                                converter.writeVideoTable();
                                                converter.writeSvgTables();
                                                converter.writeHeadingTable();
                                                // When a SMIL importer exists, nativeCreateTables
                                                // stores a count in tableCounts[0], which becomes
                                                // pageIndex; without a handle the count stays 0.
                                                SmilSession smilSession = converter.context.packageInfo;
                                                if (smilSession.smil != null) {
                                                    int[] tableCounts = new int[1];
                                                    MCCImportSMIL smilImporter = smilSession.smil;
                                                    if (smilImporter.handle != 0L) {
                                                        smilImporter.nativeCreateTables(smilImporter.handle, tableCounts);
                                                    }
                                                    smilSession.pageIndex = tableCounts[0];
                                                }
                                                // A positive SMIL count writes sound files and skips
                                                // the TTS settings entirely; TTS settings are
                                                // written only when the option is on and conversion
                                                // is not cancelled.
                                                if (smilSession.pageIndex > 0) {
                                                    converter.writeSoundFiles();
                                                } else if (converter.options.ttsEnabled && !converter.context.cancelled) {
                                                    // 読み上げ設定の出力
                                                    EpubMccData.McbookSettings attachments = converter.state.mcbookSettings;
                                                    // Attached TTS or VTML parameters are written as
                                                    // they are and suppress the default. With
                                                    // attachments that have neither, the
                                                    // writeDefaultTtsParam option decides; with no
                                                    // attachments at all, the default is always written.
                                                    boolean writeDefault;
                                                    if (attachments != null) {
                                                        if (attachments.ttsParamData == null && attachments.vtmlParamData == null) {
                                                            writeDefault = converter.options.writeDefaultTtsParam;
                                                        } else {
                                                            if (attachments.ttsParamData != null) {
                                                                converter.writeFile(String.format("%s/%s/%s", "0001", "Sound",
                                                                        "tts_param.tbl"), attachments.ttsParamData, false);
                                                            }
                                                            if (attachments.ttsUserDicData != null) {
                                                                converter.writeFile(String.format("%s/%s/%s", "0001", "Sound",
                                                                        "tts_userDic.dat"), attachments.ttsUserDicData, false);
                                                            }
                                                            if (attachments.vtmlParamData != null) {
                                                                converter.writeFile(String.format("%s/%s/%s", "0001", "Sound",
                                                                        "vtml_param.tbl"), attachments.vtmlParamData, false);
                                                            }
                                                            if (attachments.vtmlUserDicData != null) {
                                                                converter.writeFile(String.format("%s/%s/%s", "0001", "Sound",
                                                                        "vtml_userDic.dat"), attachments.vtmlUserDicData, false);
                                                            }
                                                            writeDefault = false;
                                                        }
                                                    } else {
                                                        writeDefault = true;
                                                    }
                                                    if (writeDefault) {
                                                        // The default row is speed, pitch and volume 1.0,
                                                        // end pause 800, an empty user dictionary, speaker
                                                        // setting 1 and default speaker 0.
                                                        String ttsParams = String.format("%.1f\t%.1f\t%.1f\t%d\t%s\t%d\t%d\r\n",
                                                                Float.valueOf(1.0F),
                                                                Float.valueOf(1.0F),
                                                                Float.valueOf(1.0F),
                                                                Integer.valueOf(800), "",
                                                                Integer.valueOf(1), Integer.valueOf(0));
                                                        converter.writeText(String.format("%s/%s/%s", "0001", "Sound",
                                                                "tts_param.tbl"),
                                                                "2.0.520.210\r\nSpeed\tPitch\tVolume\tEndPause\tUserDic\tSpeakerSetting\tDefaultSpeaker\r\n"
                                                                + ttsParams, true);
                                                    }
                                                }
                                                converter.writeFontTable();
                                                converter.writeFontAliasTable();
                                                // epubCompatibility.tbl stores 1 when the metadata
                                                // is EBPAJ-compatible and 0 otherwise, under a
                                                // version line and a header line.
                                                boolean epubCompatible = packageInfo.metadata.ebpajCompatible;
                                                StringBuilder builder = new StringBuilder()
                                                        .append("2.0.400.200\r\nEBPAJ \u4e92\u63db\u7d44\u7248\r\n")
                                                        .append(String.format("%d\r\n", Integer.valueOf(epubCompatible ? 1 : 0)));
                                                converter.writeText(String.format("%s", "epubCompatibility.tbl"),
                                                        builder.toString(), true);
                                                // importInfo.tbl records the EPUBX version (a fixed
                                                // fallback string when the option is null), the
                                                // unique identifier, the modified value and the
                                                // EBPAJ guide version.
                                                String importInfo = String.format("%s\t%s\t%s\t%s\r\n",
                                                        converter.options.epubxVersion != null ? converter.options.epubxVersion : "20170418",
                                                        packageInfo.metadata.uniqueIdentifierValue, packageInfo.metadata.modified,
                                                        packageInfo.metadata.ebpajGuideVersion);
                                                converter.writeText(String.format("%s", "importInfo.tbl"),
                                                        "2.0.400.200\r\nEPUBX\u30d0\u30fc\u30b8\u30e7\u30f3\t\u30d5\u30a1\u30a4\u30ebID\t\u66f4\u65b0\u65e5\tEBPAJ\u30ac\u30a4\u30c9\u30d0\u30fc\u30b8\u30e7\u30f3\r\n"
                                                        + importInfo, true);
                                                // A userData option is written UTF-8 encoded as
                                                // user.dat, and any attached original is kept as
                                                // user_org.dat. Without the option, the attachment
                                                // itself, if present, becomes user.dat.
                                                if (converter.options.userData != null) {
                                                    byte[] bytes = converter.options.userData.getBytes("UTF-8");
                                                    converter.writeFile("user.dat", bytes, false);
                                                    EpubMccData.McbookSettings attachments = converter.state.mcbookSettings;
                                                    if (attachments != null && attachments.userData != null) {
                                                        converter.writeFile("user_org.dat", attachments.userData, false);
                                                    }
                                                } else {
                                                    EpubMccData.McbookSettings attachments = converter.state.mcbookSettings;
                                                    if (attachments != null && attachments.userData != null) {
                                                        converter.writeFile("user.dat", attachments.userData, false);
                                                    }
                                                }
                                                // shopID.dat is always created empty.
                                                converter.writeFile("shopID.dat", new byte[0], false);
                                                if (!converter.context.cancelled) {
                                                    converter.writeSettingsTables();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (!session.cancelled) {
                            // The final finishText uses the MCC data file; the link map is flushed
                            // only when a link-map path was configured.
                            session.containerInfo.finishText(session.containerInfo.state.mccDataFile, true);
                            if (session.options.linkMapPath != null) {
                                session.containerInfo.flushLinks();
                            }
                        }
                    }
                    if (session.cancelled)
                        break convert;

                    // Reached only when every stage completed without cancellation; any break
                    // leaves isConverted false, so the method falls through to -3.
                    data.isConverted = true;
                }
            } finally {
                try {
                    // Runs on success, break or exception. A close failure is ignored, including
                    // the null case when packageInfo was never created, and the shared CSS import
                    // cache is always cleared.
                    session.packageInfo.close();
                } catch (Exception ex) {
                    // 何もせず捨てる
                }
                CssImportReader.clearCache();
            }

            // A completed conversion records version 2. If the version write fails, its code is
            // returned; a cancellation that arrived after the last stage still yields -1.
            if (data.isConverted) {
                int resultCode = CacheFiles.writeCacheVersion(appContext, cacheDir, 2);
                if (resultCode != 0)
                    return resultCode;
                if (isCancelled())
                    return -1;
                return 0;
            }
        } catch (Exception | UnsatisfiedLinkError ex) {
            // 変換失敗
        }

        // On failure the session reference is dropped; on success it stays set.
        bookSession = null;
        return -3;
    }

    /**
     * Sets the session flag first so the EPUB pipeline stops at its next check, then cancels
     * without interrupting the thread; unpacking notices through isCancelled() after the current
     * entry.
     */
    public final void cancelTask() {
        EpubContext session = bookSession;
        if (session != null) {
            session.cancelled = true;
        }
        super.cancel(false);
    }

    /**
     * The parameters are ignored; all inputs come from the fields set in the constructor.
     */
    @Override
    protected final Integer doInBackground(Object[] parameters) {
        if (isCancelled())
            return -1;

        int resultCode;

        // ソース展開先ディレクトリのチェック
        if (mode == 0) {
            // In mode 0 the cache folder must already be a directory or be creatable; otherwise
            // the task returns -2.
            File cacheDir = this.cacheDir;
            boolean isExisting = cacheDir.exists();
            resultCode = (isExisting ? cacheDir.isDirectory() : cacheDir.mkdirs())
                    ? 0
                    : -2;
            if (resultCode != 0)
                return resultCode;

            // 更新日時を現在時刻にする
            cacheDir.setLastModified(System.currentTimeMillis());

            // 古いキャッシュの整理
            File cacheParentDir = cacheDir.getParentFile();
            // Siblings are walked in the order given by NewestFirstComparator. Indexes 0–4 are
            // kept; 5–49 lose their files unless the legacy version is -1 or 2, with the timestamp
            // restored afterwards; 50 onward are deleted whole. With 60 siblings, 5 are kept, 45
            // are checked and 10 are removed.
            File[] files = cacheParentDir.listFiles();
            if (files != null) {
                Arrays.sort(files, new NewestFirstComparator());
                for (int i = 0; i < files.length; i++) {
                    if (i < 5) continue;

                    if (i < 50) {

                        // 旧バージョンが-1でも2でもないキャッシュはファイルを削除し、更新日時は維持する
                        int version = CacheFiles.readLegacyCacheVersion(files[i]);
                        if (version == -1 || version == 2)
                            continue;

                        long timestamp = files[i].lastModified();
                        CacheFiles.deleteCacheFiles(files[i], false);
                        File fileRemove = new File(files[i], "cachecheck2.dat");
                        if (fileRemove.exists()) {
                            fileRemove.delete();
                        }
                        files[i].setLastModified(timestamp);

                    } else {

                        // 51番目以降はディレクトリごと削除
                        FileUtils.deleteRecursively(files[i]);

                    }
                }
            }

            // A cache folder without cachecheck.dat is wiped entirely. The version check then
            // reads from the missing folder, and the later unpack or conversion step recreates it
            // as it writes.
            if (!new File(cacheDir, "cachecheck.dat").exists()) {
                FileUtils.deleteRecursively(cacheDir);
            }
        }

        if (isCancelled())
            return -1;

        // キャッシュのバージョンチェック
        int cacheVersion = CacheFiles.readCacheVersion(appContext, cacheDir);

        // Mode 0 works only when the read version is -1, converting when a mimetype was found and
        // unpacking otherwise. Mode 1 is done at version 1 or 2, mode 2 at version 2, and mode 3
        // always unpacks.
        if (mode == 0) {
            if (cacheVersion != -1)
                return 0;
            if (contentSource.mimetypeFound) {
                resultCode = convertEpub(cacheDir);
            } else {
                resultCode = extractAndConvert(appContext, sourceUri, cacheDir, cacheVersion, mode, this);
            }
        } else {
            if (mode == 1) {
                if (cacheVersion == 1 || cacheVersion == 2)
                    return 0;
            } else if (mode == 2 && cacheVersion == 2) {
                return 0;
            }
            resultCode = extractAndConvert(appContext, sourceUri, cacheDir, cacheVersion, mode, this);
        }

        return resultCode;
    }

    /**
     * After cancel(), AsyncTask calls this instead of onPostExecute, so the listener receives -1
     * regardless of what doInBackground returned.
     */
    @Override
    protected final void onCancelled() {
        CacheFiles.OnPreparedListener listener = this.listener;
        if (listener != null)
            listener.onPrepared(-1);

        super.onCancelled();
    }

    /**
     * Delivers the doInBackground code unchanged on the UI thread, only when the task was not
     * cancelled.
     */
    @Override
    protected final void onPostExecute(Integer resultCode) {
        super.onPostExecute(resultCode);
        CacheFiles.OnPreparedListener listener = this.listener;
        if (listener != null)
            listener.onPrepared(resultCode);
    }

    /**
     * Only delegates to AsyncTask; no setup happens before the background work.
     */
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Only delegates to AsyncTask; nothing in this class publishes progress.
     */
    @Override
    protected final void onProgressUpdate(String[] values) {
        super.onProgressUpdate(values);
    }
}
