/*
 * Holds one set of speech parameters for the book's voice output, built either from the
 * tab-separated vtml_param.tbl text or by converting a VoiceSettingsTable. A separate static path,
 * decryptToFile, decodes a MeCL mcrypt stream, reads it as EUC-JP, rewrites each row through
 * convertToCsv into quoted CSV and saves the result as Shift_JIS.
 */
package jp.co.dalvozo.mcbook.data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mcbook.content.ViewerUtils;
import jp.co.dalvozo.mecl.MeCL;

/**
 * VTMLパラメータテーブル
 */
public final class VtmlParamTable {

	/**
	 * VTMLパラメータ構造体クラス
	 */
	public static final class VtmlParam {
		/**
		 * These defaults apply when the table has no data row, a column is missing or a number
		 * can't be parsed.
		 */
		public int speed = 100;
		public int pitch = 100;
		public int volume = 100;
		public int endPause = 800;
		public int commaPause = 300;
		public String userDicFileName = null;
		public int speakerSetting = 1;
		public int defaultSpeaker = 0;
		public String vtmlTextPtr = null;

		@Override
		public String toString() {
			StringBuilder obj = new StringBuilder();

			obj.append("[");

			obj.append("speed=");
			obj.append(speed);
			obj.append(", ");
			obj.append("pitch=");
			obj.append(pitch);
			obj.append(", ");
			obj.append("volume=");
			obj.append(volume);
			obj.append(", ");
			obj.append("endPause=");
			obj.append(endPause);
			obj.append(", ");
			obj.append("commaPause=");
			obj.append(commaPause);
			obj.append(", ");
			obj.append("userDicFileName=");
			obj.append(userDicFileName);
			obj.append(", ");
			obj.append("speakerSetting=");
			obj.append(speakerSetting);
			obj.append(", ");
			obj.append("defaultSpeaker=");
			obj.append(defaultSpeaker);
			obj.append(", ");
			obj.append("vtmlTextPtr=");
			obj.append(vtmlTextPtr);

			obj.append("]");

			return obj.toString();
		}
	}

	public final VtmlParam item;

	public VtmlParamTable(String data) {

		ArrayList<VtmlParam> items = new ArrayList<VtmlParam>();

		String[] lines = data.split("(\r\n|\r|\n)");
		if (lines != null) {

			// 先頭2行は読み飛ばし、3行目から読む
			for (int i = 2; i < lines.length; i++) {

				// タブ区切り
				String[] parts = lines[i].split("\t", -1);

				// データ構築
				VtmlParam item = new VtmlParam();
				// Parsing stops at the first missing column; for a row with three columns, speed,
				// pitch and volume are set and the other fields keep their defaults.
				try {

					item.speed = TableUtil.parseIntOr(parts[0], 100); // 1列目は 話速
					item.pitch = TableUtil.parseIntOr(parts[1], 100);  // 二列目は 高さ
					item.volume = TableUtil.parseIntOr(parts[2], 100);          // 三列目は 音量
					item.endPause = TableUtil.parseIntOr(parts[3], 800);     // 四列目は 文末ポーズ
					item.commaPause = TableUtil.parseIntOr(parts[4], 300);                  // 五列目は 読点ポーズ
					item.userDicFileName = parts[5];           // 六列目は ユーザー辞書ファイル名
					item.speakerSetting = TableUtil.parseIntOr(parts[6], 1);              // 七列目は speaker設定
					item.defaultSpeaker = TableUtil.parseIntOr(parts[7], 0);              // 八列目は default_speaker設定
					item.vtmlTextPtr = parts[8];                  // 九列目はVTMLテキストの開始ポインタ

				} catch (IndexOutOfBoundsException e) {
				}

				items.add(item);

			}
		}

		// Only the first data row is kept; if nothing follows the two header lines, the item holds
		// all the defaults.
		this.item = (items.size() > 0) ? items.get(0) : new VtmlParam();
	}

	/**
	 * VoiceSettingsTable からの変換コンストラクタ
	 * @param aTable 変換元の TTSパラメータテーブル
	 */
	public VtmlParamTable(VoiceSettingsTable aTable) {
		// item is created before the null check, so a source without settings still yields a table
		// of defaults.
		this.item = new VtmlParam();
		VoiceSettingsTable.VoiceSettings srcitem = aTable.item;
		if (srcitem == null) {
			return;
		}
		// Source values are scaled by 100 and rounded, so a speed of 1.25 becomes 125; commaPause,
		// userDicFileName and vtmlTextPtr have no source value and keep their defaults.
		this.item.speed = Math.round(srcitem.speed * 100.f);
		this.item.pitch = Math.round(srcitem.pitch * 100.f);
		this.item.volume = Math.round(srcitem.volume * 100.f);
		this.item.endPause = srcitem.endPause;
		this.item.speakerSetting = srcitem.speakerSetting;
		this.item.defaultSpeaker = srcitem.defaultSpeaker;
	}

	/**
	 * MCryptデータを復号してCSV形式に変換し、Shift_JISでファイルへ書き出します
	 * @param mCryptInput    MCryptデータの入力ストリーム
	 * @param outputFilePath 出力ファイルへのパス
	 * @return true：成功、false：失敗
	 */
	public static boolean decryptToFile(InputStream mCryptInput, String outputFilePath) {
		String vtmlcsv = null;
		ByteArrayOutputStream decodefp = null;
		FileOutputStream outputStream = null;

		try {
			decodefp = new ByteArrayOutputStream();

			// The whole decoded result is buffered in memory before conversion.
			MeCL.decodeMcryptStreamToStream(mCryptInput, decodefp);
			String decodeStr = decodefp.toString("EUC-JP");
			vtmlcsv = convertToCsv(decodeStr);
		} catch (UnsupportedEncodingException e) {
			// do nothing
		} finally {
			ViewerUtils.closeQuietly(decodefp);
		}

		// vtmlcsv is null only when the EUC-JP decoding was unsupported; then nothing is written
		// and false is returned.
		boolean isSeccess = false;

		if (vtmlcsv != null) {
			File outputFile = new File(outputFilePath);
			FileUtils.createParentDirs(outputFile);

			try {
				outputStream = new FileOutputStream(outputFile);
				// Success is set only after the write returns; an IOException while opening or
				// writing leaves it false.
				outputStream.write(vtmlcsv.getBytes("Shift_JIS"));
				isSeccess = true;
			} catch (IOException e) {
				// do nothing
			} finally {
				ViewerUtils.closeQuietly(outputStream);
			}
		}

		return isSeccess;
	}

	/**
	 * カンマ区切りの各行の先頭2列を、品詞「普通名詞」を付けたCSV行に変換します
	 */
	private static String convertToCsv(String src) {
		StringBuilder outputCsvString = new StringBuilder();
		String[] lines = src.split("(\r\n|\r|\n)");
		String[] parts;
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				// Example: the line abc,def’g,x becomes "abc","def＾g","普通名詞", followed by CRLF;
				// columns after the second are dropped, and lines with fewer than two fields
				// produce nothing.
				parts = lines[i].split(",", -1);
				if (parts.length >= 2) {
					outputCsvString.append("\"");
					outputCsvString.append(parts[0]);
					outputCsvString.append("\"");

					outputCsvString.append(",");

					outputCsvString.append("\"");
					outputCsvString.append(parts[1].replace("’", "＾"));
					outputCsvString.append("\"");

					outputCsvString.append(",");
					outputCsvString.append("\"普通名詞\",");

					outputCsvString.append("\r\n");
				}
			}
		}
		return outputCsvString.toString();
	}

	@Override
	public String toString() {
		return "MCCContentVtmlParamTable [mItem=" + item + "]";
	}
}
