/*
 * Provides the shared helpers that the table classes use to read and parse book data: readTextFile
 * loads a whole file as UTF-16 text via readBytes, parseVersionInfo splits a version line, and
 * parseIntOr and parseFloatOr turn malformed numbers into defaults chosen by the caller.
 */
package jp.co.dalvozo.mcbook.data;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class TableUtil {
	/**
	 * バージョン情報の文字列を解析します
	 * @param data タブ区切りのバージョン情報
	 * @return バージョン情報。メジャー・マイナーバージョンが取れない場合は null
	 */
	public static VersionInfo parseVersionInfo(String data) {
		VersionInfo versionInfo = new VersionInfo();

		String[] parts = data.split("\t", -1);
		if (parts.length > 0) {
			String[] version = parts[0].split("\\.", -1);
			if (version.length >= 3) {
				versionInfo.majorVersion = parseIntOr(version[0], -1);
				versionInfo.minorVersion = parseIntOr(version[1], -1);
				versionInfo.makerVersion = parseIntOr(version[2], -1);
			}
			if (version.length >= 4) {
				versionInfo.tableVersion = parseIntOr(version[3], -1);
			}
		}
		if (parts.length >= 2) {
			versionInfo.extended = parseIntOr(parts[1], -1);
		}
		if (versionInfo.majorVersion < 0 || versionInfo.minorVersion < 0) {
			versionInfo = null;
		}

		return versionInfo;
	}

	/**
	 * UTF-16 のテキストファイルを読み込みます
	 * AssetManager が指定された場合はアセットから、null の場合はファイルから読み込む
	 * @param fileName 対象のファイル
	 * @param assets 対象のアセットマネージャー
	 * @return 読み込んだ文字列。読み込めない場合は null
	 */
	public static String readTextFile(String fileName, AssetManager assets) {
		byte[] contentBuf = readBytes(fileName, assets);
		if (contentBuf != null) {
			try {
				// Java's UTF-16 decoder picks the byte order from a leading BOM and assumes
				// big-endian when there is none.
				return new String(contentBuf, "UTF-16");
			} catch (UnsupportedEncodingException e) {
				; // do nothing
			}
		}
		return null;
	}

	/**
	 * バージョン情報構造体クラス
	 */
	public static final class VersionInfo {
		public int majorVersion = -1;
		public int minorVersion = -1;
		public int makerVersion = -1;
		public int tableVersion = -1;
		public int extended = -1;

		@Override
		public String toString() {
			StringBuilder obj = new StringBuilder();

			obj.append("{ ");

			obj.append("mccMajorVersion=");
			obj.append(this.majorVersion);
			obj.append(", ");
			obj.append("mccMinorVersion=");
			obj.append(this.minorVersion);
			obj.append(", ");
			obj.append("makerVersion=");
			obj.append(this.makerVersion);
			obj.append(", ");
			obj.append("tableVersion=");
			obj.append(this.tableVersion);
			obj.append(", ");
			obj.append("extended=");
			obj.append(this.extended);

			obj.append(" }");
			return obj.toString();
		}
	}

	/**
	 * 数値文字列を変換して返します
	 * @param part 数値文字列
	 * @param defaultValue 変換できない場合の値
	 * @return 変換した値
	 */
	static int parseIntOr(String part, int defaultValue) {
		try {
			// A null part also throws NumberFormatException here, so it yields defaultValue.
			return Integer.parseInt(part);
		} catch (NumberFormatException e) {
			; // do nothing
		}
		return defaultValue;
	}

	static float parseFloatOr(String part, float defaultValue) {
		try {
			return Float.parseFloat(part);
		} catch (NumberFormatException e) {
			; // do nothing
		}
		return defaultValue;
	}

	/**
	 * ファイルの内容をバイト列として読み込みます
	 * AssetManager が指定された場合はアセットから、null の場合はファイルから読み込む
	 * @param fileName 対象のファイル
	 * @param assets 対象のアセットマネージャー
	 * @return byte[] のデータを返す
	 */
	private static byte[] readBytes(String fileName, AssetManager assets) {
		byte buf[] = null;
		InputStream in = null;

		try {
			if (assets != null) {
				// サイズを調べるため一度読み飛ばし、開き直す
				in = assets.open(fileName);
				int size = 0;
				long ret;
				while ((ret = in.skip(Integer.MAX_VALUE)) > 0) {
					size += ret;
				}

				in.close();
				in = assets.open(fileName);

				buf = new byte[size];

			} else {
				File file = new File(fileName);

				in = new FileInputStream(file);

				buf = new byte[(int)file.length()];
			}

			// Reads until the buffer is full or the stream ends: once remainSize is 0, read
			// returns 0 and the loop stops, so bytes beyond the measured size are never read.
			int totalCount = 0;
			while (true) {
				int remainSize = buf.length - totalCount;
				int count = in.read(buf, totalCount, remainSize);
				if (count <= 0) {
					break;
				}
				totalCount += count;
			}

		} catch (FileNotFoundException e) {
			// A file that can't be opened leaves buf null, which readTextFile turns into a null
			// result.
			; // do nothing
		} catch (IOException e) {
			// 読み込み途中で失敗した場合は、確保済みのバッファをそのまま返す
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
		}

		return buf;
	}
}
