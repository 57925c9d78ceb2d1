/*
 * Deletes a file or a whole directory tree at path on a background thread. collectFiles first
 * lists the tree depth-first into files, and deleteAll then deletes the entries in that order,
 * counting each one and checking for cancellation before each deletion. The result is 0 when done,
 * 2 when cancelled and 1 when an exception occurs. DeleteListener declares no methods, so the
 * listener field is only tested and cleared.
 */
package jp.co.dalvozo.mcbook.content;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;

public final class FileDeleteTask extends AsyncTask
{
  public static interface DeleteListener
  {
  }

  private int deletedCount;
  public FileDeleteTask.DeleteListener listener;
  private String path;
  private ArrayList<File> files;
  private final Handler handler;
  private byte[] buffer;
  private final Runnable progressTask;

  public FileDeleteTask(String path) {
    this.buffer = null;
    this.path = null;
    this.deletedCount = 0;
    // Filled once by collectFiles and read by index in deleteAll.
    this.files = new ArrayList<File>();

    this.handler = new Handler();

    this.buffer = new byte[8192];

    this.progressTask = new Runnable()
    {
      public final void run()
      {
        FileDeleteTask.this.handler.removeCallbacks(FileDeleteTask.this.progressTask);

        if (FileDeleteTask.this.listener != null)
        {
          FileDeleteTask.DeleteListener current = FileDeleteTask.this.listener;
          int count = deletedCount;
        }
      }
    };
    this.path = path;
  }

  private void clearListener(Integer result) {
    if (FileDeleteTask.this.listener != null) {
      int code = (result != null) ? result.intValue() : 1;

      listener = null;
    }
  }

  /**
   * A cancellation midway returns 2 with the earlier entries already removed.
   */
  private int deleteAll()
  {
    try {
      collectFiles(new File(path));

      if (listener != null) {
        files.size();
      }

      int size = files.size();
      deletedCount = 0;

      for (int i = 0; i < size; i++) {
        if (isCancelled()) {
          return 2;
        }

        File file = files.get(i);
        // The boolean result of delete is not checked, so deletedCount counts attempts rather than
        // confirmed deletions.
        file.delete();

        deletedCount += 1;

        if (listener != null) {
          handler.post(progressTask);
        }
      }

      return 0;
    } catch (Exception e) {
    }

    return 1;
  }

  // Collects children before their parent so directories are deleted after their contents
  private void collectFiles(File file)
  {
    // A missing root yields an empty list, and deleteAll then returns 0.
    if ((file == null) || (!file.exists())) {
      return;
    }

    // For a directory d holding file f, f is added before d. A null from listFiles still adds the
    // directory itself.
    if (!file.isFile()) {
      File[] children = file.listFiles();
      if (children != null) {
        int i = 0;

        while (i < children.length) {
          collectFiles(children[i]);
          i += 1;
        }
      }
    }

    files.add(file);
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

    int i = deleteAll();
    // A completed pass still reports 2 if the task was cancelled after the last deletion.
    if ((i == 0) && (isCancelled())) {
      return Integer.valueOf(2);
    }

    return Integer.valueOf(i);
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
}
