/*
 * Holds shared state for one EPUB conversion: the ContentSource files are read from, the
 * ConvertOptions, a cancel flag and slots for container and content results. It also offers a
 * static helper that resolves a reference against the directory of the file containing it, which
 * ContentAnalyzer uses for manifest hrefs.
 */
package jp.co.dalvozo.epub;

import java.util.ArrayList;
import jp.co.dalvozo.mcbook.content.ContentSource;
import jp.co.dalvozo.mccimportepub.EpubImportConstants;
import jp.co.dalvozo.mccimportepub.EpubImportPlaceholder;

public final class EpubContext
{
    public SmilSession packageInfo;
    private EpubImportConstants[] pageObjects = null;
    private ArrayList<String> pageNames = null;
    private EpubImportPlaceholder[] objectTable = null;
    private ArrayList<String> pathList = null;

    public boolean cancelled = false;
    public EpubImporter containerInfo = null;
    public EpubData contentInfo = null;

    public final ContentSource fileReader;
    public final ConvertOptions options;

    /**
     * Plain option fields with their defaults; the package-private ones can be set only by code in
     * this package.
     */
    public static final class ConvertOptions
    {
        public boolean pageBreak = true;
        public boolean outputCss = false;
        public boolean debug = false;
        public int compatibilityMode = 0;
        public boolean embedFonts = false;

        boolean titlePage = false;
        boolean keepOriginal = false;
        private String[] ignoredPaths = null;
        public boolean autoFit = false;
        public boolean spreadMode = false;

        boolean linkCss = true;
        boolean reserved = false;
        boolean compressImages = false;
        public boolean verifyFiles = false;
        /**
         * When null, ContentAnalyzer skips opening each manifest item to read its file size.
         */
        Float scaleFactor = null;
        String outputName = null;
        Integer quality = null;
        boolean flatten = false;
        public Integer kinsoku = null;
        Integer vertRev = null;

        public boolean autoRepQuote = true;
        public int threadCount = 0;

        public Integer offset = null;
        public String coverName = null;
        public String customTitle = null;
        public String linkMapPath = null;
        /** Text put at the end when conversion stops at the progress limit */
        public String closingText = null;

        public int columnCount = 0;
        public Boolean logicHyphen = null;
        public boolean useEpubEmbeddedFont = false;
        public boolean forceEpubCompatibility = false;
        public boolean ttsEnabled = false;
        public boolean writeDefaultTtsParam = false;
        public String epubxVersion = null;
        public String userData = null;
    }

    // ==============================================================
    //
    // helper methods
    //
    // ==============================================================

    public static synchronized String resolveRelativePath(String basePath, String target)
    {
        // A null base is treated as empty, so a relative target is combined with an empty
        // directory.
        if (basePath == null) {
            basePath = "";
        }

        // ----- 参照先がスキーマを持つ場合 -----
        if (target.indexOf(':') >= 0) {
            if (target.startsWith("http:") == true || target.startsWith("https:") == true || target.startsWith("file:") == true) {
                // do nothing
            } else if (target.startsWith("audio:") == true) {
                // do nothing
            }
        } else {
            // ----- 相対パスの場合、参照元のファイルパスからパスを組み立てる -----
            String dirpath = "";
            // Keeps the base up to and including its last '/': "OEBPS/content.opf" gives "OEBPS/",
            // and a base with no '/' gives "".
            int pos = basePath.lastIndexOf('/');

            if (pos >= 0) {
                pos += 1;
                dirpath = basePath.substring(0, pos);
            }

            // target must be non-null, since indexOf is called on it above; the resolved path is
            // what gets returned.
            target = FileUtils.combinePath(dirpath, target);
        }

        return target;
    }

    public EpubContext(ContentSource fileReader, ConvertOptions options)
    {
        this.fileReader = fileReader;
        this.options = options;
    }
}
