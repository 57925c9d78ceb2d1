/*
 * Defines the common contract for a content store: subclasses open named entries as streams,
 * optionally report their byte length, and manage their own connection or file handle. readAll
 * builds on open by running a ReadTask on a new thread while the caller waits on the task's
 * monitor, then returns the bytes or null. ContentSources sets the two public flags after creation
 * to record which marker file could be read.
 */
package jp.co.dalvozo.mcbook.content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.dalvozo.mcbook.MeclDocumentManager;

public abstract class ContentSource {

    /**
     * 自分を保持しているオブジェクト.
     */
    public final SourceOwner owner;

    // mimetype / epubCompatibility.tbl が読み込めたかどうか
    public boolean mimetypeFound = false;
    public boolean epubCompatibility = false;

    public ContentSource(SourceOwner owner) {
        this.owner = owner;
    }

    public abstract boolean exists(String path);
    public abstract void disconnect();
    public abstract void closeResource();
    public abstract boolean isRemote();
    public abstract boolean isSeekable();
    /**
     * outLen may be null; when given, implementations write a known length to outLen[0] and
     * otherwise leave it unchanged.
     */
    public abstract InputStream open(String path, int[] outLen);

    /**
     * 保持するオブジェクト用インターフェース.
     */
    public interface SourceOwner {
        MeclDocumentManager getDocumentManager();
    }

    /**
     * Blocks until the task signals completion. Returns null when the task ran out of memory or
     * the entry could not be opened.
     */
    public final byte[] readAll(String name) {
        final ReadTask task = new ReadTask(name);
        // The lock is taken before the thread starts, and run synchronizes on the same task, so
        // its notify cannot fire until wait has released the lock; otherwise the notify could come
        // first and wait would block for good.
        synchronized (task) {
            new Thread(task).start();
            try {
                task.wait();
            } catch (InterruptedException e) {
                // NOP
            }
        }

        // Only OutOfMemoryError forces null; after an IOException, data keeps whatever was
        // assigned before the failure.
        if (task.error instanceof OutOfMemoryError) {
            return null;
        }

        return task.data;
    }

    public final class ReadTask implements Runnable {

        private final String name;
        byte[] data = null;
        Throwable error = null;

        public ReadTask(String name) {
            super();
            this.name = name;
        }

        @Override
        public final void run() {
            synchronized (this) {
                InputStream stream = null;
                ByteArrayOutputStream output = null;

                try {
                    // -1 marks the length as unknown; if the source leaves it unset or reports 0,
                    // the buffered path below is used.
                    int[] size = { -1 };
                    stream = open(name, size);
                    if (stream != null) {
                        // With a known size, bytes go straight into an exact-sized array,
                        // advancing offset d by each count n until read returns 0 or -1. For
                        // example, size 10000 may arrive as 8192 then 1808, after which the
                        // remaining length is 0 and read returns 0.
                        if (size[0] > 0) {
                            data = new byte[size[0]];
                            for (int n=0, d=0; (n = stream.read(data, d, size[0]-d)) > 0; d+=n) {
                                // NOP
                            }
                        } else {
                            // With an unknown size, 8 KiB chunks are copied into a growing buffer.
                            output = new ByteArrayOutputStream();
                            byte[] buf = new byte[8192];
                            for (int n=0; (n = stream.read(buf, 0, buf.length)) > 0;) {
                                output.write(buf, 0, n);
                            }
                            data = output.toByteArray();
                        }
                    }
                } catch (IOException e) {
                    error = e;
                } catch (OutOfMemoryError e2) {
                    error = e2;
                } finally {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException e) {
                    }

                    // Runs after every read, successful or not; HttpSource drops its connection
                    // here, while the zip and asset sources do nothing.
                    disconnect();
                }

                // Wakes the thread blocked in readAll, once the streams are closed and disconnect
                // has run.
                notify();
            }
        }
    }
}
