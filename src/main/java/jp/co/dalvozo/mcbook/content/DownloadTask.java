/*
 * Downloads one URL with HTTP GET into the file at destPath on a background thread and reports one
 * integer result code to a listener. onPreExecute arms a ten-minute watchdog. doInBackground runs
 * download, which creates the parent directory and then runs fetch under a process-wide lock.
 * fetch streams the body in 32 KB chunks, optionally decoding deflate, and posts byte counts to
 * the listener. Its exceptions become codes. clearListener delivers the first result and drops the
 * listener.
 */
package jp.co.dalvozo.mcbook.content;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public final class DownloadTask extends AsyncTask
{
  /**
   * Static, so fetch calls from every DownloadTask in the process run one at a time, not just
   * calls on one task.
   */
  private static Object lock = new Object();

  private String password = null;
  private String url = null;
  private String user = null;
  private String destPath = null;
  private int downloaded = 0;
  public DownloadListener listener;
  /**
   * The no-argument constructor binds it to the constructing thread's looper, so progressTask runs
   * on that thread.
   */
  private final Handler handler = new Handler();
  private byte[] buffer = new byte[32768];
  /**
   * Posted from onPreExecute; after ten minutes it reports code 6 through clearListener and then
   * cancels with interruption.
   */
  private final Runnable timeoutTask = new Runnable()
  {
    public final void run()
    {
      clearListener(Integer.valueOf(6));
      cancel(true);
    }
  };
  /**
   * Removing its own pending copies first makes a burst of posts from the read loop collapse into
   * one callback with the latest count.
   */
  private final Runnable progressTask = new Runnable()
  {
    public final void run()
    {
      handler.removeCallbacks(DownloadTask.this.progressTask);

      if (listener != null)
        listener.onProgress(downloaded);
    }
  };

  public DownloadTask(String url, String user, String password, String destPath) {
    this.url = url;
    this.user = user;
    this.password = password;
    this.destPath = destPath;
  }

  /**
   * The listener is nulled after onResult, so only the first of timeout, cancellation or
   * completion is reported; a null result is reported as 1.
   */
  private void clearListener(Integer result) {
    if (this.listener != null) {
      int code = (result != null) ? result.intValue() : 1;

      this.listener.onResult(code);
      this.listener = null;
    }
  }

  protected final void onPreExecute()
  {
    new Handler().postDelayed(timeoutTask, 600000L);
  }

  protected final Object doInBackground(Object[] params)
  {
    return download();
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

  /**
   * Cancellation is polled between steps; a nonzero fetch code is returned unchanged, and a
   * successful fetch becomes 2 if the task was cancelled meanwhile.
   */
  private Integer download() {
    if (isCancelled()) {
      return Integer.valueOf(2);
    }

    if (this.buffer == null) {
      this.buffer = new byte[32768];
    }

    if (isCancelled()) {
      return Integer.valueOf(2);
    }

    File parentDir = new File(this.destPath).getParentFile();
    if (parentDir != null) {
      parentDir.mkdirs();
    }

    if (isCancelled()) {
      return Integer.valueOf(2);
    }

    int result;
    synchronized (lock) {
      result = fetch();
    }

    if (result != 0)
    {
      return Integer.valueOf(result);
    }

    if (isCancelled()) {
      return Integer.valueOf(2);
    }

    return Integer.valueOf(result);
  }

  private int fetch() {
    HttpURLConnection connection = null;

    try
    {
      URL source = new URL(url);
      // For example, a path "/a%20b c" becomes "/a%2520b%20c" here and "/a%20b%20c" after the
      // replacement below.
      URI uri = new URI(source.getProtocol(), null, source.getHost(), source.getPort(), source.getPath(), source.getQuery(), null);

      // The URI constructor quotes '%' as well, so escapes already in the URL are restored.
      connection = (HttpURLConnection)new URL(uri.toASCIIString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1")).openConnection();

      connection.setRequestMethod("GET");
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(30000);

      // Only a deflate Content-Encoding is decoded below; the body is written as received for any
      // other encoding.
      connection.addRequestProperty("Accept-Encoding", "deflate,sdch");

      if (!(TextUtils.isEmpty(user))) {
        String credentials = user + ":" + password;

        // NO_WRAP keeps the Base64 text on one line, as a header value needs.
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
      }

      connection.connect();

      String contentEncoding = connection.getContentEncoding();

      connection.getResponseCode();

      InputStream input;
      if ((contentEncoding != null) && (contentEncoding.equalsIgnoreCase("deflate"))) {
        input = new InflaterInputStream(connection.getInputStream(), new Inflater());
      }
      else {
        input = connection.getInputStream();
      }

      BufferedInputStream in = new BufferedInputStream(input, 32768);
      // Passing false truncates any existing file, so each run rewrites it from the start.
      BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destPath, false), 32768);

      boolean cancelled = false;
      try {
        // Counts bytes written to the file, which are the decoded bytes when deflate is in use.
        downloaded = 0;

        while (true) {
          int read = in.read(buffer);

          if (read < 0) {
            out.flush();
            break;
          }

          out.write(buffer, 0, read);

          downloaded += read;

          if (listener != null) {
            handler.post(progressTask);
          }

          // Checked after each chunk is written, so a cancelled download keeps the bytes read so
          // far in the file and yields 2.
          if (isCancelled()) {
            cancelled = true;
            break;
          }
        }
      } finally {
        if (input != null)
          input.close();
        out.close();
        in.close();
      }

      return cancelled ? 2 : 0;
    }
    catch (FileNotFoundException e)
    {
      // Raised both for an error status such as 404 from the server and when destPath cannot be
      // opened.
      return 3;
    }
    catch (SocketTimeoutException e)
    {
      // These handlers sit before the IOException handler because their exceptions extend it. A
      // timeout or an unknown host gives 6, the same code as the watchdog.
      return 6;
    }
    catch (UnknownHostException e)
    {
      return 6;
    }
    catch (SocketException e)
    {
      return 7;
    }
    catch (IOException e)
    {
      // A full disk is recognized only from the message text; any other IOException gives 4.
      if (e.getMessage() != null && e.getMessage().contains("No space left on device"))
      {
        return 5;
      }
      return 4;
    }
    catch (Exception e)
    {
      return 1;
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
  }

  public static abstract interface DownloadListener
  {
    /**
     * Receives the cumulative byte count on the handler's thread.
     */
    public abstract void onProgress(int paramInt);

    /**
     * Called at most once with 0 on success, 2 on cancellation, or a failure code from fetch or
     * the watchdog.
     */
    public abstract void onResult(int paramInt);
  }
}
