/*
 * Extracts every entry of the zip file at zipPath into destDir on a background thread. The
 * listener first receives the entry count, then running counts through progressTask, and finally
 * one result code from clearListener. doInBackground creates destDir's parent, and extract creates
 * destDir itself. extract then walks the entries and checks that each resolved path stays inside
 * the destination. Directories are created, and files are copied in 8 KB chunks.
 */
package jp.co.dalvozo.mcbook.content;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class UnzipTask extends AsyncTask
{
  /**
   * Advanced for directory entries too, so it reaches the count sent to onEntryCount when
   * extraction finishes.
   */
  private int extractedCount;
  private String destDir;
  public UnzipTask.UnzipListener listener;
  private String zipPath;
  private final Handler handler;
  private byte[] buffer;
  private final Runnable progressTask;

  public UnzipTask(String zipPath, String destDir)
  {
    this.buffer = null;
    this.zipPath = null;
    this.destDir = null;
    this.extractedCount = 0;

    this.handler = new Handler();

    this.buffer = new byte[8192];

    this.progressTask = new Runnable()
    {
      public final void run()
      {
        handler.removeCallbacks(UnzipTask.this.progressTask);

        if (listener != null)
          listener.onProgress(extractedCount);
      }
    };
    this.zipPath = zipPath;
    this.destDir = destDir;
  }

  /**
   * Nulling the listener after onResult lets only the first of completion or cancellation be
   * reported; a null result becomes 1.
   */
  private void clearListener(Integer result) {
    if (listener != null) {
      int code = (result != null) ? result.intValue() : 1;

      listener.onResult(code);

      listener = null;
    }
  }

  private int extract()
  {
    ZipFile zipFile = null;
    try {
      File destination = new File(destDir);

      if (!destination.exists()) {
        destination.mkdirs();
      }

      // Canonical paths resolve "..", so the entry check compares real locations.
      String canonicalDest = destination.getCanonicalPath();

      zipFile = new ZipFile(new File(zipPath));
      Enumeration entries = zipFile.entries();

      if (listener != null) {
        listener.onEntryCount(zipFile.size());
      }

      extractedCount = 0;
      byte[] chunk = new byte[8192];

      while (entries.hasMoreElements())
      {
        // Cancellation is checked between entries only, and files already extracted remain on
        // disk.
        if (isCancelled()) {
          return 2;
        }

        ZipEntry entry = (ZipEntry)entries.nextElement();
        File target = new File(destination, entry.getName());

        // For a destination "/data/x", an entry "../y" resolves to "/data/y" and is rejected.
        // Appending the separator also rejects a sibling such as "/data/xy".
        String targetPath = target.getCanonicalPath();

        // Rejects entries that resolve outside the destination directory
        if (!targetPath.equals(canonicalDest) && !targetPath.startsWith(canonicalDest + File.separator))
          throw new SecurityException();
        if (entry.isDirectory()) {
          if (!(target.exists())) {
            target.mkdirs();
          }
        }
        else {
          BufferedInputStream localBufferedInputStream = null;
          BufferedOutputStream localBufferedOutputStream = null;
          try {
            localBufferedInputStream = new BufferedInputStream(zipFile.getInputStream(entry), 8192);

            // Entries may list a file before its directory, so parents are created on demand.
            if (!(target.getParentFile().exists())) {
              target.getParentFile().mkdirs();
            }

            // Opening without append overwrites any existing file at the target.
            localBufferedOutputStream = new BufferedOutputStream(new FileOutputStream(target), 8192);
            int i;
            while (true) {
              i = localBufferedInputStream.read(chunk, 0, 8192);
              if (i < 0) {
                break;
              }
              localBufferedOutputStream.write(chunk, 0, i);
            }
            localBufferedOutputStream.flush();
          }
          finally
          {
            if (localBufferedInputStream != null)
              localBufferedInputStream.close();
            if (localBufferedOutputStream != null)
              localBufferedOutputStream.close();
          }
        }

        extractedCount += 1;

        if (listener != null)
          handler.post(progressTask);
      }

      return 0;
    }
    catch (FileNotFoundException e)
    {
      return 3;
    }
    catch (IOException e)
    {
      if (e.getMessage() != null && e.getMessage().contains("No space left on device"))
      {
        return 5;
      }
      return 4;
    }
    catch (Exception e)
    {
      // Also receives the SecurityException from the path check, so an escaping entry ends
      // extraction with code 1.
      return 1;
    }
    finally
    {
      try
      {
        // Errors while closing are ignored so that they do not replace the code already chosen.
        if (zipFile != null)
          zipFile.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  protected final void onPreExecute()
  {
  }

  protected final Object doInBackground(Object[] params)
  {
    if (isCancelled()) {
      return Integer.valueOf(2);
    }

    if (this.buffer == null) {
      this.buffer = new byte[8192];
    }

    if (isCancelled()) {
      return Integer.valueOf(2);
    }

    // Only the parent is created here; extract creates destDir itself.
    File parentDir = new File(this.destDir).getParentFile();
    if (parentDir != null) {
      parentDir.mkdirs();
    }

    if (isCancelled()) {
      return Integer.valueOf(2);
    }

    int result = extract();
    // A completed extraction still reports 2 if cancellation arrived after the last entry.
    if ((result == 0) && (isCancelled())) {
      return Integer.valueOf(2);
    }

    return Integer.valueOf(result);
  }

  protected final void onProgressUpdate(Object[] values)
  {
  }

  protected final void onPostExecute(Object result)
  {
    clearListener((Integer)result);
  }

  protected final void onCancelled()
  {
    clearListener(Integer.valueOf(2));
    super.onCancelled();
  }

  public static abstract interface UnzipListener
  {
    /**
     * Called before the first entry with the total number of entries, directories included.
     */
    public abstract void onEntryCount(int paramInt);

    public abstract void onProgress(int paramInt);

    public abstract void onResult(int paramInt);
  }
}
