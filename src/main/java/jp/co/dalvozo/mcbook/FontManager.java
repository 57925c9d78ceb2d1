/*
 * Manages a fixed catalogue of fonts: bundled data compiled into the app's raw resources, plus
 * optional fonts fetched as zip archives and unpacked into per-font directories under the external
 * data dir. loadFonts registers the bundled chunks with the document registry, builds the
 * FontEntry array, and marks downloadable fonts installed when their marker file exists.
 * startDownload runs a DownloadTask, checks the archive's MD5, and then hands off to startUnzip;
 * unzip success writes the marker file and registers the font. Each failure resets the entry to
 * state 0, reports through the Listener, clears both task fields and deletes the font directory.
 * All progress and completion reach the caller only through the optional Listener.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.content.DownloadTask;
import jp.co.dalvozo.mcbook.content.FileDeleteTask;
import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mcbook.content.UnzipTask;
import jp.co.dalvozo.mcbook.content.ViewerUtils;

public final class FontManager {
    /**
     * Prefix for every download URL, fixed once at class load; entries append an archive name to
     * it, so a change here moves every downloadable font at once.
     */
    private static final String BASE_URL;
    static SparseIntArray RES_ID_MAP = null;
    static SparseIntArray RES_ID_MAP_ALT = null;
    /**
     * Result of detectBundledFont, taken in the constructor; true only if the first bundled chunk
     * resource exists and yields at least one byte.
     */
    boolean bundledAvailable = true;
    private final Context context;
    /**
     * Catalogue built by loadFonts; stays null until then, and findFont returns null while it is
     * null.
     */
    FontEntry[] fonts = null;
    boolean initialized = false;
    /**
     * Optional receiver of progress and finish events; each callback checks it for null first, so
     * it can be set or cleared at any time.
     */
    Listener listener = null;
    /**
     * Target for font registration; when null, loadFonts skips the bundled chunks and registerFont
     * does nothing, leaving entries unregistered.
     */
    final MeclDocumentManager registry;
    int[] progress = new int[101];

    static {
        String str;
        if (Build.VERSION.SDK_INT < 21) {
            str = "http://fonts.example/Fonts/";
        } else {
            str = "https://fonts.example/Fonts/";
        }
        BASE_URL = str;
    }

    /**
     * Probes the raw resources during construction, so the context must already be able to open
     * them.
     */
    public FontManager(Context context, MeclDocumentManager registry) {
        this.context = context;
        this.registry = registry;
        this.bundledAvailable = detectBundledFont();
    }

    /**
     * Deletes a font directory asynchronously with an empty listener, so neither completion nor
     * failure of the delete is observed; callers go on without waiting for it.
     */
    private void deleteFontDir(String dir) {
        FileDeleteTask task = new FileDeleteTask(dir);
        task.listener = new FileDeleteTask.DeleteListener() {
        };
        task.execute(new String[0]);
    }

    /**
     * Unpacks a verified archive into the font's directory and, only on full success, writes the
     * marker file that loadFonts later checks to treat the font as installed. The task is stored
     * in fontTask after it starts, while archiveTask is still set from the download, which keeps
     * startDownload's busy guard active for the whole install.
     */
    private void startUnzip(final FontEntry font, final String archivePath, final String dir) {
        UnzipTask task = new UnzipTask(archivePath, dir);
        task.listener = new UnzipTask.UnzipListener() {
            @Override
            public final void onProgress(int progress) {
                if (font != null && FontManager.this.listener != null) {
                    // Reports unpacking as a percentage of the entry count from onEntryCount; for
                    // example 10 of 40 entries gives 10 * 100 / 40 = 25. The true flag marks this
                    // as the unpacking phase.
                    FontManager.this.listener.onProgressUpdate(font, true, progress * 100 / font.entryCount);
                }
            }

            @Override
            public final void onEntryCount(int num) {
                if (font != null) {
                    // Kept on the shared entry because onProgress divides by it.
                    font.entryCount = num;
                }
            }

            @Override
            public final void onResult(int result) {
                // Only result 0 continues to the marker step; any other code falls straight to the
                // failure path below with that code unchanged.
                if (result == 0) {
                    File file = new File(archivePath);
                    if (file.exists()) {
                        // The archive is removed only after a successful unpack; on failure the
                        // whole directory is deleted instead.
                        file.delete();
                    }
                    // Marker file telling that the font has been fully installed
                    try {
                        // The marker path is the font directory plus mor_ and the three-digit id,
                        // for example id 6 gives mor_data/mor_006/mor_006. createNewFile returning
                        // false because the file already exists is not treated as an error; only
                        // an IOException is.
                        new File(dir + String.format(AppConstants.LOCALE, "mor_%03d", Integer.valueOf(font.id))).createNewFile();
                        // State 2 is what loadFonts also assigns when it finds the marker, so a
                        // fresh install and a reload end in the same state.
                        font.state = 2;
                        registerFont(font);
                        if (FontManager.this.listener != null) {
                            FontManager.this.listener.onFinish(font, result);
                        }
                        // Clearing both tasks ends the busy guard in startDownload, so the same
                        // font can be downloaded again.
                        font.archiveTask = null;
                        font.fontTask = null;
                        return;
                    } catch (IOException e) {
                        // Without its marker the font is not installed: it fails as a write error.
                        result = 4;
                    }
                }
                // Failure path shared by a nonzero unzip result and a marker write error: the
                // entry is reset, listeners hear the code, and the partly filled directory is
                // removed.
                font.state = 0;
                if (FontManager.this.listener != null) {
                    FontManager.this.listener.onFinish(font, result);
                }
                font.archiveTask = null;
                font.fontTask = null;
                deleteFontDir(dir);
            }
        };
        task.execute(new String[0]);
        font.fontTask = task;
    }

    /**
     * Registers a font's split data files once, guarded by the registered flag. The pattern keeps
     * a literal %03d for the registry to fill: for id 7 it becomes the font dir plus
     * mor_007_%03d.dat, because %% in String.format yields a single percent sign.
     */
    private void registerFont(FontEntry font) {
        if (this.registry == null) {
            return;
        }
        // Both loadFonts and the unzip success path can call this for the same entry, so the flag
        // prevents a second addSplitFonts.
        if (!font.registered) {
            String dir = fontDir(font.id);
            String pattern = String.format(AppConstants.LOCALE, "%smor_%03d_%%03d.dat", dir, Integer.valueOf(font.id));
            this.registry.addSplitFonts(font.name, pattern, font.tmhResId, font.tmvResId, font.pitResId, font.flags, font.id);
            font.registered = true;
        }
    }

    /**
     * Reports whether the first bundled chunk is present and non-empty by skipping through it 4096
     * bytes at a time and summing the skipped counts; for a 10000-byte resource the skips are
     * 4096, 4096, 1808, then 0, giving 10000 and true.
     */
    private boolean detectBundledFont() {
        boolean found = false;
        InputStream inputStream = null;
        try {
            inputStream = this.context.getResources().openRawResource(R.raw.mor_001_000_dat);
            long total = 0L;
            while (true) {
                long skip = inputStream.skip(4096L);
                // skip may return 0 before the real end, which also stops the loop; only the total
                // being above 0 matters here.
                if (skip <= 0L) {
                    break;
                }
                total += skip;
            }
            if (total > 0L) {
                found = true;
            }
            return found;
        } catch (NoSuchFieldError | IOException e) {
        } finally {
            ViewerUtils.closeQuietly(inputStream);
        }
        return found;
    }

    /**
     * Linear search by id; returns the first match, or null when the catalogue is not loaded or
     * has no such id.
     */
    public final FontEntry findFont(int id) {
        FontEntry[] fontEntryArr = this.fonts;
        if (fontEntryArr != null) {
            for (int i = 0; i < fontEntryArr.length; i++) {
                FontEntry fontEntry = fontEntryArr[i];
                if (fontEntry.id == id) {
                    return fontEntry;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Starts fetching a font's archive into its directory. A null entry, or one whose archiveTask
     * is already set, is ignored, so repeated calls while a download or unpack is in progress do
     * nothing. The entry needs a url, since its file name comes from it.
     */
    public final void startDownload(final FontEntry font) {
        if (font == null || font.archiveTask != null) {
            return;
        }
        final String dir = fontDir(font.id);
        // Character 47 is '/', so the local file name is the URL's last path segment, for example
        // mor_006.zip, placed inside the font's directory.
        final String fileName = dir + font.url.substring(font.url.lastIndexOf(47) + 1);
        DownloadTask task = new DownloadTask(font.url, "mcbook", "epubx", fileName);
        task.listener = new DownloadTask.DownloadListener() {
            @Override
            public final void onProgress(int progress) {
                if (font != null && FontManager.this.listener != null) {
                    // Download percent is progress over the archive size; with size 5456057 and
                    // progress 2728028, 272802800 / 5456057 truncates to 49. The false flag marks
                    // the download phase.
                    FontManager.this.listener.onProgressUpdate(font, false, progress * 100 / font.size);
                }
            }

            @Override
            public final void onResult(int result) {
                if (result == 0) {
                    // TextUtils.equals also handles nulls, returning true when both are null. On a
                    // match, the archive goes to startUnzip and archiveTask stays set until unzip
                    // finishes.
                    if (TextUtils.equals(FileUtils.computeMd5(fileName), font.md5)) {
                        startUnzip(font, fileName, dir);
                        return;
                    }
                    // Checksum mismatch: reported with result code 8, then the same reset and
                    // directory delete as a failed download.
                    font.state = 0;
                    if (FontManager.this.listener != null) {
                        FontManager.this.listener.onFinish(font, 8);
                    }
                    font.archiveTask = null;
                    font.fontTask = null;
                    deleteFontDir(dir);
                    return;
                }
                // Any nonzero download result is passed on to the listener unchanged before the
                // entry is reset and its directory removed.
                font.state = 0;
                if (FontManager.this.listener != null) {
                    FontManager.this.listener.onFinish(font, result);
                }
                font.archiveTask = null;
                font.fontTask = null;
                deleteFontDir(dir);
            }
        };
        // The task starts before archiveTask and state are assigned; state 1 marks the entry as in
        // progress until a callback sets it to 0 or 2.
        task.execute(new String[0]);
        font.archiveTask = task;
        font.state = 1;
    }

    /**
     * Registers bundled data, builds the catalogue and restores installed states. It returns false
     * only when a bundled chunk resource is missing while a registry is present; in that case
     * fonts is left as it was, so findFont can still see null.
     */
    public final boolean loadFonts() {
        if (this.registry != null) {
            try {
                // Bundled split font data, each chunk covering 100 codes
                int[][] resIds = {{R.raw.mor_001_000_dat, R.raw.mor_001_000_dat__},
                        {R.raw.mor_001_001_dat, R.raw.mor_001_001_dat__},
                        {R.raw.mor_001_002_dat, R.raw.mor_001_002_dat__},
                        {R.raw.mor_001_003_dat, R.raw.mor_001_003_dat__},
                        {R.raw.mor_001_004_dat, R.raw.mor_001_004_dat__},
                        {R.raw.mor_001_005_dat, R.raw.mor_001_005_dat__},
                        {R.raw.mor_001_006_dat, R.raw.mor_001_006_dat__},
                        {R.raw.mor_001_007_dat, R.raw.mor_001_007_dat__},
                        {R.raw.mor_001_008_dat, R.raw.mor_001_008_dat__},
                        {R.raw.mor_001_009_dat, R.raw.mor_001_009_dat__},
                        {R.raw.mor_001_010_dat, R.raw.mor_001_010_dat__},
                        {R.raw.mor_001_011_dat, R.raw.mor_001_011_dat__},
                        {R.raw.mor_001_012_dat, R.raw.mor_001_012_dat__},
                        {R.raw.mor_001_013_dat, R.raw.mor_001_013_dat__},
                        {R.raw.mor_001_014_dat, R.raw.mor_001_014_dat__},
                        {R.raw.mor_001_015_dat, R.raw.mor_001_015_dat__},
                        {R.raw.mor_001_016_dat, R.raw.mor_001_016_dat__},
                        {R.raw.mor_001_017_dat, R.raw.mor_001_017_dat__},
                        {R.raw.mor_001_018_dat, R.raw.mor_001_018_dat__},
                        {R.raw.mor_001_019_dat, R.raw.mor_001_019_dat__},
                        {R.raw.mor_001_020_dat, R.raw.mor_001_020_dat__},
                        {R.raw.mor_001_021_dat, R.raw.mor_001_021_dat__},
                        {R.raw.mor_001_022_dat, R.raw.mor_001_022_dat__},
                        {R.raw.mor_001_023_dat, R.raw.mor_001_023_dat__},
                        {R.raw.mor_001_024_dat, R.raw.mor_001_024_dat__},
                        {R.raw.mor_001_025_dat, R.raw.mor_001_025_dat__},
                        {R.raw.mor_001_026_dat, R.raw.mor_001_026_dat__},
                        {R.raw.mor_001_027_dat, R.raw.mor_001_027_dat__},
                        {R.raw.mor_001_028_dat, R.raw.mor_001_028_dat__},
                        {R.raw.mor_001_029_dat, R.raw.mor_001_029_dat__},
                        {R.raw.mor_001_030_dat, R.raw.mor_001_030_dat__},
                        {R.raw.mor_001_031_dat, R.raw.mor_001_031_dat__},
                        {R.raw.mor_001_032_dat, R.raw.mor_001_032_dat__},
                        {R.raw.mor_001_033_dat, R.raw.mor_001_033_dat__},
                        {R.raw.mor_001_034_dat, R.raw.mor_001_034_dat__},
                        {R.raw.mor_001_035_dat, R.raw.mor_001_035_dat__},
                        {R.raw.mor_001_036_dat, R.raw.mor_001_036_dat__},
                        {R.raw.mor_001_037_dat, R.raw.mor_001_037_dat__},
                        {R.raw.mor_001_038_dat, R.raw.mor_001_038_dat__},
                        {R.raw.mor_001_039_dat, R.raw.mor_001_039_dat__},
                        {R.raw.mor_001_040_dat, R.raw.mor_001_040_dat__},
                        {R.raw.mor_001_041_dat, R.raw.mor_001_041_dat__},
                        {R.raw.mor_001_042_dat, R.raw.mor_001_042_dat__},
                        {R.raw.mor_001_043_dat, R.raw.mor_001_043_dat__},
                        {R.raw.mor_001_044_dat, R.raw.mor_001_044_dat__},
                        {R.raw.mor_001_045_dat, R.raw.mor_001_045_dat__},
                        {R.raw.mor_001_046_dat, R.raw.mor_001_046_dat__},
                        {R.raw.mor_001_047_dat, R.raw.mor_001_047_dat__},
                        {R.raw.mor_001_048_dat, R.raw.mor_001_048_dat__},
                        {R.raw.mor_001_049_dat, R.raw.mor_001_049_dat__},
                        {R.raw.mor_001_050_dat, R.raw.mor_001_050_dat__},
                        {R.raw.mor_001_051_dat, R.raw.mor_001_051_dat__},
                        {R.raw.mor_001_052_dat, R.raw.mor_001_052_dat__},
                        {R.raw.mor_001_053_dat, R.raw.mor_001_053_dat__},
                        {R.raw.mor_001_054_dat, R.raw.mor_001_054_dat__},
                        {R.raw.mor_001_055_dat, R.raw.mor_001_055_dat__},
                        {R.raw.mor_001_056_dat, R.raw.mor_001_056_dat__},
                        {R.raw.mor_001_057_dat, R.raw.mor_001_057_dat__},
                        {R.raw.mor_001_058_dat, R.raw.mor_001_058_dat__},
                        {R.raw.mor_001_059_dat, R.raw.mor_001_059_dat__},
                        {R.raw.mor_001_060_dat, R.raw.mor_001_060_dat__},
                        {R.raw.mor_001_061_dat, R.raw.mor_001_061_dat__},
                        {R.raw.mor_001_062_dat, R.raw.mor_001_062_dat__},
                        {R.raw.mor_001_063_dat, R.raw.mor_001_063_dat__},
                        {R.raw.mor_001_064_dat, R.raw.mor_001_064_dat__},
                        {R.raw.mor_001_065_dat, R.raw.mor_001_065_dat__},
                        {R.raw.mor_001_066_dat, R.raw.mor_001_066_dat__},
                        {R.raw.mor_001_067_dat, R.raw.mor_001_067_dat__},
                        {R.raw.mor_001_068_dat, R.raw.mor_001_068_dat__},
                        {R.raw.mor_001_069_dat, R.raw.mor_001_069_dat__},
                        {R.raw.mor_001_070_dat, R.raw.mor_001_070_dat__},
                        {R.raw.mor_001_071_dat, R.raw.mor_001_071_dat__},
                        {R.raw.mor_001_072_dat, R.raw.mor_001_072_dat__},
                        {R.raw.mor_001_073_dat, R.raw.mor_001_073_dat__},
                        {R.raw.mor_001_074_dat, R.raw.mor_001_074_dat__},
                        {R.raw.mor_001_075_dat, R.raw.mor_001_075_dat__},
                        {R.raw.mor_001_076_dat, R.raw.mor_001_076_dat__},
                        {R.raw.mor_001_077_dat, R.raw.mor_001_077_dat__},
                        {R.raw.mor_001_078_dat, R.raw.mor_001_078_dat__},
                        {R.raw.mor_001_079_dat, R.raw.mor_001_079_dat__},
                        {R.raw.mor_001_080_dat, R.raw.mor_001_080_dat__},
                        {R.raw.mor_001_081_dat, R.raw.mor_001_081_dat__},
                        {R.raw.mor_001_082_dat, R.raw.mor_001_082_dat__},
                        {R.raw.mor_001_083_dat, R.raw.mor_001_083_dat__},
                        {R.raw.mor_001_084_dat, R.raw.mor_001_084_dat__},
                        {R.raw.mor_001_085_dat, R.raw.mor_001_085_dat__},
                        {R.raw.mor_001_086_dat, R.raw.mor_001_086_dat__},
                        {R.raw.mor_001_087_dat, R.raw.mor_001_087_dat__},
                        {R.raw.mor_001_088_dat, R.raw.mor_001_088_dat__},
                        {R.raw.mor_001_089_dat, R.raw.mor_001_089_dat__},
                        {R.raw.mor_001_090_dat, R.raw.mor_001_090_dat__},
                        {R.raw.mor_001_091_dat, R.raw.mor_001_091_dat__},
                        {R.raw.mor_001_092_dat, R.raw.mor_001_092_dat__},
                        {R.raw.mor_001_093_dat, R.raw.mor_001_093_dat__},
                        {R.raw.mor_001_094_dat, R.raw.mor_001_094_dat__},
                        {R.raw.mor_001_095_dat, R.raw.mor_001_095_dat__},
                        {R.raw.mor_001_096_dat, R.raw.mor_001_096_dat__},
                        {R.raw.mor_001_097_dat, R.raw.mor_001_097_dat__},
                        {R.raw.mor_001_098_dat, R.raw.mor_001_098_dat__},
                        {R.raw.mor_001_099_dat, R.raw.mor_001_099_dat__},
                        {R.raw.mor_001_100_dat, R.raw.mor_001_100_dat__},
                        {R.raw.mor_001_101_dat, R.raw.mor_001_101_dat__},
                        {R.raw.mor_001_102_dat, R.raw.mor_001_102_dat__},
                        {R.raw.mor_001_103_dat, R.raw.mor_001_103_dat__},
                        {R.raw.mor_001_104_dat, R.raw.mor_001_104_dat__},
                        {R.raw.mor_001_105_dat, R.raw.mor_001_105_dat__},
                        {R.raw.mor_001_106_dat, R.raw.mor_001_106_dat__},
                        {R.raw.mor_001_107_dat, R.raw.mor_001_107_dat__},
                        {R.raw.mor_001_108_dat, R.raw.mor_001_108_dat__},
                        {R.raw.mor_001_109_dat, R.raw.mor_001_109_dat__},
                        {R.raw.mor_001_110_dat, R.raw.mor_001_110_dat__},
                        {R.raw.mor_001_111_dat, R.raw.mor_001_111_dat__},
                        {R.raw.mor_001_112_dat, R.raw.mor_001_112_dat__},
                        {R.raw.mor_001_113_dat, R.raw.mor_001_113_dat__},
                        {R.raw.mor_001_114_dat, R.raw.mor_001_114_dat__},
                        {R.raw.mor_001_115_dat, R.raw.mor_001_115_dat__},
                        {R.raw.mor_001_116_dat, R.raw.mor_001_116_dat__},
                        {R.raw.mor_001_117_dat, R.raw.mor_001_117_dat__},
                        {R.raw.mor_001_118_dat, R.raw.mor_001_118_dat__},
                        {R.raw.mor_001_119_dat, R.raw.mor_001_119_dat__},
                        {R.raw.mor_001_120_dat, R.raw.mor_001_120_dat__},
                        {R.raw.mor_001_121_dat, R.raw.mor_001_121_dat__},
                        {R.raw.mor_001_122_dat, R.raw.mor_001_122_dat__},
                        {R.raw.mor_001_123_dat, R.raw.mor_001_123_dat__},
                        {R.raw.mor_001_124_dat, R.raw.mor_001_124_dat__},
                        {R.raw.mor_001_125_dat, R.raw.mor_001_125_dat__},
                        {R.raw.mor_001_126_dat, R.raw.mor_001_126_dat__},
                        {R.raw.mor_001_127_dat, R.raw.mor_001_127_dat__},
                        {R.raw.mor_001_128_dat, R.raw.mor_001_128_dat__},
                        {R.raw.mor_001_129_dat, R.raw.mor_001_129_dat__},
                        {R.raw.mor_001_130_dat, R.raw.mor_001_130_dat__},
                        {R.raw.mor_001_131_dat, R.raw.mor_001_131_dat__},
                        {R.raw.mor_001_132_dat, R.raw.mor_001_132_dat__},
                        {R.raw.mor_001_133_dat, R.raw.mor_001_133_dat__},
                        {R.raw.mor_001_134_dat, R.raw.mor_001_134_dat__},
                        {R.raw.mor_001_135_dat, R.raw.mor_001_135_dat__},
                        {R.raw.mor_001_136_dat, R.raw.mor_001_136_dat__},
                        {R.raw.mor_001_137_dat, R.raw.mor_001_137_dat__},
                        {R.raw.mor_001_138_dat, R.raw.mor_001_138_dat__},
                        {R.raw.mor_001_139_dat, R.raw.mor_001_139_dat__},
                        {R.raw.mor_001_140_dat, R.raw.mor_001_140_dat__},
                        {R.raw.mor_001_141_dat, R.raw.mor_001_141_dat__},
                        {R.raw.mor_001_142_dat, R.raw.mor_001_142_dat__},
                        {R.raw.mor_001_143_dat, R.raw.mor_001_143_dat__},
                        {R.raw.mor_001_144_dat, R.raw.mor_001_144_dat__},
                        {R.raw.mor_001_145_dat, R.raw.mor_001_145_dat__},
                        {R.raw.mor_001_146_dat, R.raw.mor_001_146_dat__},
                        {R.raw.mor_001_147_dat, R.raw.mor_001_147_dat__},
                        {R.raw.mor_001_148_dat, R.raw.mor_001_148_dat__},
                        {R.raw.mor_001_149_dat, R.raw.mor_001_149_dat__},
                        {R.raw.mor_001_150_dat, R.raw.mor_001_150_dat__},
                        {R.raw.mor_001_151_dat, R.raw.mor_001_151_dat__},
                        {R.raw.mor_001_152_dat, R.raw.mor_001_152_dat__},
                        {R.raw.mor_001_153_dat, R.raw.mor_001_153_dat__},
                        {R.raw.mor_001_154_dat, R.raw.mor_001_154_dat__},
                        {R.raw.mor_001_155_dat, R.raw.mor_001_155_dat__},
                        {R.raw.mor_001_156_dat, R.raw.mor_001_156_dat__},
                        {R.raw.mor_001_157_dat, R.raw.mor_001_157_dat__},
                        {R.raw.mor_001_158_dat, R.raw.mor_001_158_dat__},
                        {R.raw.mor_001_159_dat, R.raw.mor_001_159_dat__},
                        {R.raw.mor_001_160_dat, R.raw.mor_001_160_dat__},
                        {R.raw.mor_001_161_dat, R.raw.mor_001_161_dat__},
                        {R.raw.mor_001_162_dat, R.raw.mor_001_162_dat__},
                        {R.raw.mor_001_163_dat, R.raw.mor_001_163_dat__},
                        {R.raw.mor_001_164_dat, R.raw.mor_001_164_dat__},
                        {R.raw.mor_001_165_dat, R.raw.mor_001_165_dat__},
                        {R.raw.mor_001_166_dat, R.raw.mor_001_166_dat__},
                        {R.raw.mor_001_167_dat, R.raw.mor_001_167_dat__},
                        {R.raw.mor_001_168_dat, R.raw.mor_001_168_dat__},
                        {R.raw.mor_001_169_dat, R.raw.mor_001_169_dat__},
                        {R.raw.mor_001_170_dat, R.raw.mor_001_170_dat__},
                        {R.raw.mor_001_171_dat, R.raw.mor_001_171_dat__},
                        {R.raw.mor_001_172_dat, R.raw.mor_001_172_dat__},
                        {R.raw.mor_001_173_dat, R.raw.mor_001_173_dat__},
                        {R.raw.mor_001_174_dat, R.raw.mor_001_174_dat__},
                        {R.raw.mor_001_175_dat, R.raw.mor_001_175_dat__},
                        {R.raw.mor_001_176_dat, R.raw.mor_001_176_dat__},
                        {R.raw.mor_001_177_dat, R.raw.mor_001_177_dat__},
                        {R.raw.mor_001_178_dat, R.raw.mor_001_178_dat__},
                        {R.raw.mor_001_179_dat, R.raw.mor_001_179_dat__},
                        {R.raw.mor_001_180_dat, R.raw.mor_001_180_dat__},
                        {R.raw.mor_001_181_dat, R.raw.mor_001_181_dat__},
                        {R.raw.mor_001_182_dat, R.raw.mor_001_182_dat__},
                        {R.raw.mor_001_183_dat, R.raw.mor_001_183_dat__},
                        {R.raw.mor_001_184_dat, R.raw.mor_001_184_dat__},
                        {R.raw.mor_001_185_dat, R.raw.mor_001_185_dat__},
                        {R.raw.mor_001_186_dat, R.raw.mor_001_186_dat__},
                        {R.raw.mor_001_187_dat, R.raw.mor_001_187_dat__},
                        {R.raw.mor_001_188_dat, R.raw.mor_001_188_dat__},
                        {R.raw.mor_001_189_dat, R.raw.mor_001_189_dat__},
                        {R.raw.mor_001_190_dat, R.raw.mor_001_190_dat__},
                        {R.raw.mor_001_191_dat, R.raw.mor_001_191_dat__},
                        {R.raw.mor_001_192_dat, R.raw.mor_001_192_dat__},
                        {R.raw.mor_001_193_dat, R.raw.mor_001_193_dat__},
                        {R.raw.mor_001_194_dat, R.raw.mor_001_194_dat__},
                        {R.raw.mor_001_195_dat, R.raw.mor_001_195_dat__},
                        {R.raw.mor_001_196_dat, R.raw.mor_001_196_dat__},
                        {R.raw.mor_001_197_dat, R.raw.mor_001_197_dat__},
                        {R.raw.mor_001_198_dat, R.raw.mor_001_198_dat__},
                        {R.raw.mor_001_199_dat, R.raw.mor_001_199_dat__},
                        {R.raw.mor_001_200_dat, R.raw.mor_001_200_dat__},
                        {R.raw.mor_001_201_dat, R.raw.mor_001_201_dat__},
                        {R.raw.mor_001_202_dat, R.raw.mor_001_202_dat__},
                        {R.raw.mor_001_203_dat, R.raw.mor_001_203_dat__},
                        {R.raw.mor_001_204_dat, R.raw.mor_001_204_dat__},
                        {R.raw.mor_001_205_dat, R.raw.mor_001_205_dat__},
                        {R.raw.mor_001_206_dat, R.raw.mor_001_206_dat__},
                        {R.raw.mor_001_207_dat, R.raw.mor_001_207_dat__},
                        {R.raw.mor_001_208_dat, R.raw.mor_001_208_dat__},
                        {R.raw.mor_001_209_dat, R.raw.mor_001_209_dat__},
                        {R.raw.mor_001_210_dat, R.raw.mor_001_210_dat__},
                        {R.raw.mor_001_211_dat, R.raw.mor_001_211_dat__},
                        {R.raw.mor_001_212_dat, R.raw.mor_001_212_dat__},
                        {R.raw.mor_001_213_dat, R.raw.mor_001_213_dat__},
                        {R.raw.mor_001_214_dat, R.raw.mor_001_214_dat__},
                        {R.raw.mor_001_215_dat, R.raw.mor_001_215_dat__},
                        {R.raw.mor_001_216_dat, R.raw.mor_001_216_dat__},
                        {R.raw.mor_001_217_dat, R.raw.mor_001_217_dat__},
                        {R.raw.mor_001_218_dat, R.raw.mor_001_218_dat__},
                        {R.raw.mor_001_219_dat, R.raw.mor_001_219_dat__},
                        {R.raw.mor_001_220_dat, R.raw.mor_001_220_dat__},
                        {R.raw.mor_001_221_dat, R.raw.mor_001_221_dat__},
                        {R.raw.mor_001_222_dat, R.raw.mor_001_222_dat__},
                        {R.raw.mor_001_223_dat, R.raw.mor_001_223_dat__},
                        {R.raw.mor_001_224_dat, R.raw.mor_001_224_dat__},
                        {R.raw.mor_001_225_dat, R.raw.mor_001_225_dat__},
                        {R.raw.mor_001_226_dat, R.raw.mor_001_226_dat__},
                        {R.raw.mor_001_227_dat, R.raw.mor_001_227_dat__},
                        {R.raw.mor_001_228_dat, R.raw.mor_001_228_dat__},
                        {R.raw.mor_001_229_dat, R.raw.mor_001_229_dat__},
                        {R.raw.mor_001_230_dat, R.raw.mor_001_230_dat__}};
                // The three metric resources are shared by all 231 bundled chunks.
                int tmhResId = R.raw.mor_001_tmh;
                int tmvResId = R.raw.mor_001_tmv;
                int pitResId = R.raw.mor_001_pit;
                // Chunk i covers codes i * 100 through (i + 1) * 100 - 1: i = 0 gives 0 to 99 and
                // i = 230 gives 23000 to 23099. The bound 231 must match the number of rows in
                // resIds.
                for (int i = 0; i < 231; i++) {
                    this.registry.addRawFont("\u30ea\u30e5\u30a6\u30df\u30f3 L", resIds[i], tmhResId, tmvResId,
                            pitResId, i * 100, (i + 1) * 100 - 1);
                }
            } catch (NoSuchFieldError e) {
                return false;
            }
        }
        // Each entry is built in its own try, so a missing resource field drops only that font
        // from the catalogue and the rest still load.
        ArrayList<FontEntry> list = new ArrayList<>();
        try {
            // The bundled entry has no URL, MD5 or sizes; loadFonts gives it state 3 and never
            // looks for a marker, and startDownload cannot use it because it needs a url.
            list.add(new FontEntry(1, "\u30ea\u30e5\u30a6\u30df\u30f3 L", null, null, 0, 0, 0, R.raw.mor_001_tmh,
                    R.raw.mor_001_tmv, R.raw.mor_001_pit));
        } catch (NoSuchFieldError e) {
        }
        try {
            // Arguments after the URL are the expected MD5 of the archive, its size (the download
            // progress divisor), the unpacked size, flags passed to addSplitFonts, and the three
            // metric resource ids.
            list.add(new FontEntry(6, "\u4e2d\u30b4\u30b7\u30c3\u30af BBB", BASE_URL + "mor_006.zip",
                    "90023436bcfe5c1ef50891f43d35d81f", 5456057, 8000000, 0, R.raw.mor_006_tmh, R.raw.mor_006_tmv,
                    R.raw.mor_006_pit));
        } catch (NoSuchFieldError e) {
        }
        try {
            list.add(new FontEntry(51, "\u30ea\u30e5\u30a6\u30df\u30f3 B", BASE_URL + "mor_051.zip",
                    "18d46a6e6bcf422bc416b008a614e574", 8814328, 12200000, 3, R.raw.mor_051_tmh, R.raw.mor_051_tmv,
                    R.raw.mor_051_pit));
        } catch (NoSuchFieldError e) {
        }
        try {
            list.add(new FontEntry(7, "\u592a\u30b4 B101", BASE_URL + "mor_007.zip", "c6545534c4a01142b3da03f77cea71f1",
                    7337676, 10100000, 3, R.raw.mor_007_tmh, R.raw.mor_007_tmv, R.raw.mor_007_pit));
        } catch (NoSuchFieldError e) {
        }
        // Array order follows the add order above, which is also the order findFont searches.
        this.fonts = list.toArray(new FontEntry[list.size()]);
        for (FontEntry font : this.fonts) {
            // Entries without a URL are treated as bundled: state 3, no marker check, and no
            // availability flag.
            if (font.url == null) {
                font.state = 3;
            } else {
                String dir = fontDir(font.id);
                // Same marker path that the unzip success path creates; its presence alone marks
                // the font installed and registers it, without checking the data files.
                if (new File(dir + String.format(AppConstants.LOCALE, "mor_%03d", Integer.valueOf(font.id))).exists()) {
                    font.state = 2;
                    registerFont(font);
                }
                MeclDocumentManager registry = this.registry;
                if (registry != null) {
                    int fontId = font.id;
                    synchronized (registry) {
                        // The availability flag is set for every downloadable font whether or not
                        // it is installed. The registry is locked while its mecl field is called.
                        registry.mecl.setAvailableFontFlag(fontId);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds the per-font directory with a trailing slash, for example id 51 gives external data
     * dir plus /mor_data/mor_051/; callers append file names directly, so the trailing slash must
     * stay.
     */
    public final String fontDir(int fontId) {
        return String.format(AppConstants.LOCALE, "%s/mor_data/mor_%03d/", CacheFiles.getExternalDataDir(this.context),
                Integer.valueOf(fontId));
    }

    /**
     * Mutable state for one catalogue font, shared between the manager and its task callbacks. The
     * identity and resource fields are fixed at construction; state, task references, entryCount
     * and registered change as downloads and registration proceed.
     */
    public static final class FontEntry {
        /**
         * Non-null from the start of a download until its final failure or the unzip outcome;
         * startDownload uses it as the busy guard.
         */
        public DownloadTask archiveTask = null;
        public UnzipTask fontTask = null;
        /**
         * Values assigned here: 0 idle or failed, 1 download started, 2 installed, 3 bundled.
         */
        public int state = 0;
        public int lastError = -1;
        public boolean verified = false;
        public boolean registered = false;
        public boolean unlocked = false;
        /**
         * Filled by the unzip task before progress is reported and used as the percentage divisor.
         */
        public int entryCount = 0;
        public final int id;
        public final String name;
        public final String url;
        public final String md5;
        public final int size;
        public final int unpackedSize;
        public final int flags;
        public final int tmhResId;
        public final int tmvResId;
        public final int pitResId;

        public FontEntry(int id, String name, String url, String md5, int size, int unpackedSize, int flags, int tmhResId, int tmvResId, int pitResId) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.md5 = md5;
            this.size = size;
            this.unpackedSize = unpackedSize;
            this.flags = flags;
            this.tmhResId = tmhResId;
            this.tmvResId = tmvResId;
            this.pitResId = pitResId;
        }
    }

    /**
     * Receives results with 0 for success, 8 for a checksum mismatch, 4 for a marker write error,
     * or a task's own nonzero code. Progress arrives as a whole-number percent, with unpacking
     * false while downloading and true while unzipping.
     */
    public interface Listener {
        void onFinish(FontEntry fontEntry, int result);

        void onProgressUpdate(FontEntry fontEntry, boolean unpacking, int percent);
    }
}
