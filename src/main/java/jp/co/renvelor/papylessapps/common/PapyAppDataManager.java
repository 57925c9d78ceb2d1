/*
 * Persists a single user-agent value in the app-private file papy_app_data, as one UTF-8 line of
 * the form UA=value. setUA overwrites the whole file with that line. getUA scans the lines for the
 * first UA= entry with a non-empty value, and returns an empty string when the file is absent or
 * reading fails.
 */
package jp.co.renvelor.papylessapps.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * PAPY appデータマネージャクラス
 *
 */

public class PapyAppDataManager {

	private final static String TAG = PapyAppDataManager.class.getSimpleName();

	private static final String COL_NAME_UA = "UA";

	/**
	 * UAを取得する
	 *
	 * @param context
	 *            コンテキスト
	 * @return UA
	 */
	public static String getUA(Context context) {
		// The empty string is the result for a missing file, for no usable UA line and for any I/O
		// error, so callers should treat it as unset.
		String ua = "";

		File f = context.getFileStreamPath("papy_app_data");
		if (!f.exists()) {
			return ua;
		}

		InputStream is = null;
		try {
			is = context.openFileInput("papy_app_data");

			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));

			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() < 1) {
					continue;
				}
				line.trim();
				if (!line.startsWith(COL_NAME_UA + "=")) {
					continue;
				}
				ua = line.substring((COL_NAME_UA + "=").length());

				// An empty value after UA= keeps the scan going; if no later line has a value, the
				// result stays empty.
				if (ua.length() < 1) {
					continue;
				}

				break;
			}

			is.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			// Closing here too releases the stream when reading throws before the close above.
			if( is != null ) try { is.close(); } catch (IOException e2) { e2.printStackTrace(); }
		}

		return ua;
	}

	/**
	 * UAを設定する
	 *
	 * @param context
	 *            コンテキスト
	 * @param new_ua
	 *            UA
	 */
	public static boolean setUA(Context context, String new_ua) {
		// An empty value is refused before the file is opened, so a stored UA is never replaced by
		// an empty one.
		if (new_ua.length() < 1) {
			return false;
		}

		try {
			// MODE_PRIVATE replaces the existing file, so any other lines it held are lost.
			FileOutputStream os = context.openFileOutput("papy_app_data",
					Context.MODE_PRIVATE);

			PrintWriter writer = new PrintWriter(new OutputStreamWriter(os,
					"UTF-8"));
			writer.print(COL_NAME_UA + "=" + new_ua + "\n");
			writer.close();
			// PrintWriter does not throw on write errors, so checkError is the only sign here that
			// the line was not written.
			if (writer.checkError()) {
				return false;
			}

			os.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

}
