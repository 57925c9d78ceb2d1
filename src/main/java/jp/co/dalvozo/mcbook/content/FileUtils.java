/*
 * Static helpers for local files: an MD5 hex digest, recursive deletion, copying, whole-file
 * reading, parent directory creation, and writing files and directory trees into a caller's
 * ZipOutputStream under names relative to a root path. The methods share no state. computeMd5,
 * copyFile and readBytes catch I/O errors and report failure as null or false. addToZip instead
 * lets IOException reach the caller, who owns the zip stream.
 */
package jp.co.dalvozo.mcbook.content;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUtils {

    /**
     * Reads the file in 4096-byte chunks into an MD5 digest and returns its 16 bytes as 32
     * lowercase hex characters. It returns null if the file cannot be opened or read, or if MD5 is
     * unavailable, and the stream is closed in every case.
     */
    public static String computeMd5(String path) {
        String md5 = null;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[4096];
            int len;
            while ((len = fis.read(buf, 0, 4096)) >= 0) {
                md.update(buf, 0, len);
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xff turns the signed byte into 0..255, and values below 0x10 get a
                // leading zero so every byte gives two digits: byte 0x0a gives "0a", and byte -1
                // becomes 0xff, giving "ff".
                sb.append(((digest[i] & 0xff) < 0x10) ? "0" + Integer.toHexString(digest[i] & 0xff) : Integer.toHexString(digest[i] & 0xff));
            }
            md5 = sb.toString();
        } catch (FileNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
                fis = null;
            }
        }

        return md5;
    }

    /**
     * Deletes depth first, children before their directory, because a directory can only be
     * deleted once it is empty. Null or non-existent input does nothing. Delete results are not
     * checked, so a file that cannot be deleted also keeps its parent directories, with no signal.
     */
    public static final void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isFile()) {
                file.delete();
                return;
            }

            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
            }
            file.delete();
        }
    }

    /**
     * Adds multiple files for zip.
     *
     * @param zos       ZipOutputStream for add
     * @param files     Files added
     * @param rootPath  prefix removed from the entry names.
     */
    public static void addToZip(ZipOutputStream zos, File[] files, String rootPath) throws IOException {
        // Missing files are skipped. A directory gets no entry of its own: its children are added
        // recursively with the same rootPath, so nested names stay relative to the original root,
        // and empty directories do not appear in the archive.
        for (File file : files) {
            if (!file.exists()) {
                continue;
            }

            if (file.isDirectory()) {
                addToZip(zos, file.listFiles(), rootPath);
                continue;
            }

            BufferedInputStream bis = null;
            FileInputStream fis = null;
            try {
                // Backslashes become '/', so entry names match on any platform. replaceFirst
                // matches rootPath as literal text. Example: "/data/book/img/a.png" with
                // rootPath "/data/book" gives "/img/a.png", and the leading slash is then dropped,
                // giving "img/a.png".
                String path = file.getPath().replace('\\', '/').replaceFirst(Pattern.quote(rootPath), "");
                if (path.startsWith("/")) {
                    path = path.substring(1, path.length());
                }

                // putNextEntry opens the entry, and everything written to zos until closeEntry
                // becomes its data.
                ZipEntry zipEntry = new ZipEntry(path);
                zos.putNextEntry(zipEntry);

                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis, 8 * 1024);

                byte[] buf = new byte[8 * 1024];
                int len;
                int size = 0;
                while ((len = bis.read(buf)) >= 0) {
                    zos.write(buf, 0, len);
                    zos.flush();
                    size += len;
                }
                zipEntry.setSize(size);
                zipEntry.setCompressedSize(size);
                zipEntry.setTime(file.lastModified());
                zos.closeEntry();
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                    }
                    bis = null;
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                    fis = null;
                }
            }
        }
    }

    /**
     * Copies src to dest in 1 MiB (1,048,576-byte) chunks, creating dest's missing parent
     * directories first and overwriting any existing dest. Returns true only after every byte is
     * written. A null or missing src returns false without touching dest, while dest must not be
     * null.
     */
    public static final boolean copyFile(File src, File dest) {
        boolean result = false;

        if (src != null && src.exists()) {
            File dir = dest.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }

            InputStream istream = null;
            OutputStream ostream = null;
            try {
                istream = new FileInputStream(src);
                ostream = new FileOutputStream(dest);
                byte[] buf = new byte[1024 * 1024];

                int len;
                while ((len = istream.read(buf)) != -1) {
                    ostream.write(buf, 0, len);
                }
                result = true;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (IOException e) {
                    }
                    istream = null;
                }
                if (ostream != null) {
                    try {
                        ostream.close();
                    } catch (IOException e) {
                    }
                    ostream = null;
                }
            }
        }

        return result;
    }

    /**
     * Returns the whole file as an array sized by file.length(), or null on any IOException,
     * including a file that cannot be opened.
     */
    public static byte[] readBytes(File file)
    {
        byte[] buf = null;

        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);

            int length = (int)file.length();
            buf = new byte[length]; //buffer to feed the data
            int readBytes = 0;
            int read;
            // Reads into the unfilled tail until it is full or the stream ends. Example: a 10-byte
            // file fills with one read of 10, then the next call asks for 0 bytes and returns 0,
            // ending the loop. An empty file gives an empty array at once.
            while ( (read=fis.read(buf, readBytes, length-readBytes)) > 0 )
            {
                readBytes += read;
            }
        }
        catch (IOException e)
        {
            buf = null;
        }
        finally
        {
            if(fis != null)
            {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        return buf;
    }

    /**
     * Creates any missing directories above file. A path with no parent, such as a bare file name,
     * is left alone, and a failed mkdirs goes unreported.
     */
    public static void createParentDirs(File file)
    {
        File dir = file.getParentFile();
        if(dir == null)
        {
            return;
        }

        if(!dir.exists())
        {
            dir.mkdirs();
        }
    }
}
