/*
 * Serves entries of a local zip file named by the URI's path. The ZipFile is opened lazily by the
 * first open or exists call and kept in a field for later lookups. Only closeResource closes it,
 * and the next call after that reopens it. Entry names are passed to ZipFile.getEntry exactly as
 * given.
 */
package jp.co.dalvozo.mcbook.content;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ZipSource extends ContentSource {

    private ZipFile zipFile = null;
    private URI uri = null;

    public ZipSource(SourceOwner owner, URI uri) {
        super(owner);
        this.uri = uri;
    }

    @Override
    public final InputStream open(String name, int[] outLen) {
        InputStream stream = null;

        try {
            if (zipFile == null) {
                // uri.getPath() is the decoded path; if opening throws, zipFile stays null and the
                // next call tries again.
                zipFile = new ZipFile(uri.getPath());
            }

            if (zipFile != null) {
                ZipEntry entry = zipFile.getEntry(name);
                if (entry != null) {
                    stream = zipFile.getInputStream(entry);

                    if (outLen != null) {
                        // getSize returns -1 for an unknown size, which readAll treats as no
                        // length and handles with the growing buffer.
                        long len = entry.getSize();
                        outLen[0] = (int)len;
                    }
                }
            }
        } catch (IOException e) {
        }

        return stream;
    }

    @Override
    public final boolean isRemote() {
        return false;
    }

    @Override
    public final boolean exists(String name) {
        boolean exists = false;

        try {
            if (zipFile == null) {
                zipFile = new ZipFile(uri.getPath());
            }

            if (zipFile != null && zipFile.getEntry(name) != null) {
            	exists = true;
            }
        } catch (IOException e) {
        	e.printStackTrace();
        }

        return exists;
    }

    @Override
    public final boolean isSeekable() {
        return false;
    }

    /**
     * Nothing is released per read, so the file stays open across the disconnect call that readAll
     * makes after each entry.
     */
    @Override
    public final void disconnect() {
        // NOP
    }

    @Override
    public final void closeResource() {
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException e) {
            }
            zipFile = null;
        }
    }
}
