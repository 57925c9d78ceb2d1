/*
 * Stores and checks small marker files in a book cache directory, and maps book IDs and media
 * names onto cache paths. cachecheck.dat holds a per-device key followed by one version byte, and
 * readCacheVersion accepts it only when that key still matches. cachecheck2.dat holds seven random
 * bytes and a version byte, and only its last byte is checked. The copy methods turn entries named
 * "kind/id/.../file" into decrypted files with their original names. deleteCacheFiles clears data
 * files only under Fonts or Image folders.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Pattern;

import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mecl.MeCL;

public final class CacheFiles {

    /**
     * Callback that receives an int result code once preparation finishes.
     */
    interface OnPreparedListener {
        void onPrepared(int result);
    }

    // ** cachecheck.dat を読み、端末固有キーと一致すればキャッシュバージョン(0～2)を返す。それ以外は -1
    static int readCacheVersion(Context context, File cacheDir) {
        // The file layout is the bytes from computeCacheKey followed by one version byte, matching
        // what writeCacheVersion writes.
        File cache = new File(cacheDir, "cachecheck.dat");
        if (!cache.exists()) {
            return -1; }
        int version = -1;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(cache);
            // The buffer is sized from the file length, so the whole file is read in one pass
            // without growing the buffer.
            byte[] readBuf = new byte[(int)cache.length()];
            int numReaded = 0;
            // Reads until read returns 0 or -1, which covers short reads from the stream.
            while (true) {
                int read = inputStream.read(readBuf, numReaded, readBuf.length - numReaded);
                if (read > 0) {
                    numReaded += read;
                } else {
                    break;
                }
            }
            // An empty file skips the check and leaves version at -1.
            if (0 < readBuf.length) {
                // Every byte except the last is treated as the key. For a file of 17 bytes, the
                // key is 16 bytes and the version is byte 16.
                byte[] id = new byte[readBuf.length - 1];
                System.arraycopy(readBuf, 0, id, 0, id.length);
                // The key is computed again from the current ANDROID_ID and the current text file
                // length. A different device, or a changed aText.dat size, gives a different key,
                // and the result is -1.
                if (Arrays.equals(id, computeCacheKey(context, cacheDir))) {
                    // Only version bytes 0, 1 and 2 are accepted. Any other value leaves the
                    // result at -1.
                    switch (readBuf[readBuf.length - 1]) {
                    case 0:
                    case 1:
                    case 2:
                        version = readBuf[readBuf.length - 1];
                        break;
                    default:
                        break;
                    }
                }
            }
        } catch (FileNotFoundException e) {
        } catch (NumberFormatException e) {
        } catch (IOException e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return version;
    }

    /**
     * Writes the device key plus the low 8 bits of version. Returns 0 on success, -5 when the
     * failure message contains "No space left on device", and -4 for any other write failure.
     */
    static int writeCacheVersion(Context context, File cacheDir, int version) {
        int returnCode = 0;
        File cache = new File(cacheDir, "cachecheck.dat");
        if (cache.exists()) {
            // The old marker is deleted first, so a failed write leaves no stale marker.
            // readCacheVersion then reports -1.
            cache.delete();
        }
        byte[] key = computeCacheKey(context, cacheDir);
        byte[] info = new byte[key.length + 1];
        System.arraycopy(key, 0, info, 0, key.length);
        // The version goes into the last byte, which is the byte readCacheVersion takes apart from
        // the key.
        info[info.length - 1] = (byte)version;
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(cache);
            outputStream.write(info);
        } catch (IOException e) {
            // Full storage is told apart from other failures only by matching this text in the
            // exception message.
            boolean isStorageFull = e.getMessage() != null && e.getMessage().contains("No space left on device");
            if (isStorageFull) {
                returnCode = -5;
            } else {
                returnCode = -4;
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                } 
            }
        }
        return returnCode;
    }

    /**
     * Builds the key from the ANDROID_ID bytes, using the single byte 0 when the ID is empty. Each
     * byte is XORed with the complement of the low two bytes of the aText.dat length, taking even
     * positions and odd positions in turn.
     */
    private static byte[] computeCacheKey(Context context, File cacheDir) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] key = null;
        if (!TextUtils.isEmpty(androidId)) {
            key = androidId.getBytes();
        } else {
            key = new byte[]{0};
        }
        File tocFile = new File(cacheDir, "0001/Text/aText.dat");
        // A missing text file counts as length 0. The mask is then {0xFF, 0xFF}, so every key byte
        // is inverted.
        long tocFileLength = (tocFile.exists() ? tocFile.length() : 0);
        // Example: a length of 0x0123 gives torf = {~0x23, ~0x01} = {0xDC, 0xFE}. Key bytes at
        // even positions are XORed with 0xDC and bytes at odd positions with 0xFE.
        byte[] torf = {(byte)~(tocFileLength & 0xFF), (byte)~((tocFileLength >>> 8) & 0xFF)};
        for (int i = 0; i < key.length; i++) key[i] ^= torf[i % 2];
        return key;
    }

    // ** cachecheck2.dat の確認
    static int readLegacyCacheVersion(File cacheDir) {
        File cache = new File(cacheDir, "cachecheck2.dat");
        if (!cache.exists()) {
            return -1; }
        int version = -1;
        FileInputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(cache);
            outputStream = new ByteArrayOutputStream();
            // The file is copied through a 1 MiB buffer into memory, so its size need not be known
            // before reading.
            byte[] buffer = new byte[1024 * 1024];
            int numReaded = 0;
            while ((numReaded = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, numReaded);
            }
            byte[] readBuf = outputStream.toByteArray();
            if (0 < readBuf.length) {
                // Only the final byte matters, and any bytes before it are ignored. After
                // writeLegacyCacheVersion runs, this returns 1.
                switch (readBuf[readBuf.length - 1]) {
                case 0:
                case 1:
                case 2:
                    version = readBuf[readBuf.length - 1];
                    break;
                default:
                    break;
                }
            }
        } catch (FileNotFoundException e) {
        } catch (NumberFormatException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return version;
    }

    static int writeLegacyCacheVersion(File cacheDir) {
        int returnCode = 0;
        File cache = new File(cacheDir, "cachecheck2.dat");
        if (cache.exists()) {
            cache.delete();
        }
        Random random = new Random();
        // The marker is 8 bytes: 7 random bytes, then version 1 in the last position, where
        // readLegacyCacheVersion looks.
        byte[] info = new byte[8];
        byte[] rand = new byte[7];
        random.nextBytes(rand);
        System.arraycopy(rand, 0, info, 0, rand.length);
        info[info.length - 1] = 1;

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(cache);
            outputStream.write(info);
        } catch (IOException e) {
            // Uses the same return codes as writeCacheVersion: -5 when the message reports full
            // storage, -4 for any other IOException.
            boolean isStorageFull = e.getMessage() != null && e.getMessage().contains("No space left on device");
            if (isStorageFull) {
                returnCode = -5;
            } else {
                returnCode = -4;
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                } 
            }
        }
        return returnCode;
    }

    public static File getCacheRoot(Context context) {
        return new File(context.getFilesDir(), "mor_cache");
    }
    
    public static File getCacheDirFor(Context context, String bookId) {
        return new File(getCacheRoot(context), bookId);
    }
    
    public static File getTempDir(Context context, String bookId) {
        // This is the same path as getCacheDirFor(bookId) with a "Temporary" subfolder, built from
        // the same "mor_cache" name.
        return new File(context.getFilesDir(), "mor_cache" + File.separator + bookId + File.separator + "Temporary");
    }
    
    public static File getConvTempDir(Context context, String bookId) {
        // This is a sibling of the book directory, not a child of it. Book "B1" gives
        // mor_cache/B1_conv_temp_.
        return new File(context.getFilesDir(), "mor_cache" + File.separator + bookId + "_conv_temp_");
    }
    
    public static String getAudioPath(String bookAlias, String fileName) {
        return bookAlias + "/Audio/" + fileName;
    }
    
    public static String getVideoPath(String bookAlias, String fileName) {
        return bookAlias + "/Video/" + fileName;
    }

    /**
     * Joins the strings into one grouped alternation, so {"a", "b"} compiles "(a|b)". The strings
     * are not quoted, so any regex metacharacters in them take effect. The array must have at
     * least one element, because alternatives[0] is read unconditionally.
     */
    static Pattern compileAlternatives(String[] alternatives) {
        StringBuilder pattern = new StringBuilder();
        pattern.append("(").append(alternatives[0]);
        for (int i = 1; i < alternatives.length; i++) {
            pattern.append("|").append(alternatives[i]);
        }
        pattern.append(")");
        return Pattern.compile(pattern.toString());
    }

    /**
     * Walks the tree under file. A file is deleted only when it ends in .dat, .dat__, .da2 or
     * .da2__ and sits somewhere below a folder named Fonts or Image. Directories and all other
     * files are kept. For example, x/Image/sub/a.dat is deleted and x/Text/a.dat is kept.
     */
    static void deleteCacheFiles(File file, boolean insideExcludedFolder) {
        File files[] = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // Once a Fonts or Image folder is entered, the flag stays true for every
                    // deeper level.
                    boolean inside = insideExcludedFolder;
                    if (!inside) {
                        String name = files[i].getName();
                        if (name.equals("Fonts") || name.equals("Image")) {
                            inside = true;
                        }
                    }
                    deleteCacheFiles(files[i], inside);
                } else {
                    if (insideExcludedFolder) {
                        String fileName = files[i].getName();
                        if (fileName.endsWith(".dat") || fileName.endsWith(".dat__") || fileName.endsWith(".da2") || fileName.endsWith(".da2__")) {
                            files[i].delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Decrypts one cache entry to destDir/kind/id/originalName. Any subfolders between the book ID
     * and the file name are dropped in the destination. Returns -1 when the path has fewer than
     * three segments or no original name is found. Returns 0 when the destination already exists.
     * Otherwise it returns the result of decryptFileTo.
     */
    public static int copyCacheEntry(MeclDocumentManager docMan, File srcDir, File destDir, String srcEntryPath) {
        int rc = 0;
        String[] tokens = srcEntryPath.split("/");
        if (tokens.length > 2) {
            String bookKind = tokens[0];
            String bookId = tokens[1];
            String fileName = new File(srcEntryPath).getName();
            String originalName = MeCL.getOriginalName(srcDir.getAbsolutePath(), bookKind, bookId, fileName);
            // When a .dat name has no mapping, the same name with a .da2 suffix is tried, so
            // "p1.dat" is looked up as "p1.da2".
            if (originalName == null && fileName.endsWith(".dat")) {
                originalName = MeCL.getOriginalName(srcDir.getAbsolutePath(), bookKind, bookId, fileName.replaceAll("\\.dat$", "\\.da2"));
            }
            if (!TextUtils.isEmpty(originalName)) {
                File srcEntry = new File(srcDir, srcEntryPath);
                File destEntry = new File(destDir, bookKind + "/" + bookId + "/" + originalName);
                // An existing destination is never overwritten, and rc stays 0.
                if (!destEntry.exists()) {
                    FileUtils.createParentDirs(destEntry);
                    rc = docMan.decryptFileTo(srcEntry.getAbsolutePath(), destEntry.getAbsolutePath());
                }
            } else {
                rc = -1;
            }
        } else {
            rc = -1;
        }
        return rc;
    }

    /**
     * Recursive form of copyCacheEntry. Directories are walked depth first, and the returned code
     * is only that of the last child visited. An empty directory returns -1, as does a file whose
     * path is too short or whose name has no mapping.
     */
    public static int copyCacheTree(MeclDocumentManager docMan, File srcDir, File destDir, String srcEntryPath) {
        int rc = -1;
        File srcEntry = new File(srcDir, srcEntryPath);
        if (srcEntry.isDirectory()) {
            File[] children = srcEntry.listFiles();
            for (File child : children) {
                // Children are addressed relative to srcDir, so the kind and id segments stay the
                // first two tokens at every depth.
                rc = copyCacheTree(docMan, srcDir, destDir, srcEntryPath + "/" + child.getName());
            }
        } else {
            String[] tokens = srcEntryPath.split("/");
            if (tokens.length > 2) {
                String bookKind = tokens[0];
                String bookId = tokens[1];
                String fileName = new File(srcEntryPath).getName();
                String originalName = MeCL.getOriginalName(srcDir.getAbsolutePath(), bookKind, bookId, fileName);
                if (originalName == null && fileName.endsWith(".dat")) {
                    originalName = MeCL.getOriginalName(srcDir.getAbsolutePath(), bookKind, bookId, fileName.replaceAll("\\.dat$", "\\.da2"));
                }
                if (!TextUtils.isEmpty(originalName)) {
                    srcEntry = new File(srcDir, srcEntryPath);
                    File destEntry = new File(destDir, bookKind + "/" + bookId + "/" + originalName);
                    if (!destEntry.exists()) {
                        FileUtils.createParentDirs(destEntry);
                        rc = docMan.decryptFileTo(srcEntry.getAbsolutePath(), destEntry.getAbsolutePath());
                    } else {
                        rc = 0;
                    }
                }
            }
        }
        return rc;
    }

    public static File getExternalDataDir(Context context) {
        // The return value is discarded. The call is made for its side effect, since Android
        // creates the app's external files directory when it is missing.
        context.getExternalFilesDir(null);
        // Builds <external storage>/Android/data/<package name>, which is the parent of the
        // directory the previous call prepares.
        return new File(
                Environment.getExternalStorageDirectory(),
                "Android/data/" + context.getPackageName());
    }
}
