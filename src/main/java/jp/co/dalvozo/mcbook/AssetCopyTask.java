/*
 * Copies book media out of the APK assets into a destination directory on a background thread and
 * reports a result code to a listener. extractAssets first sets prefixLength and then calls
 * scanAssets, which walks the asset tree through the allowed directories and hands each leaf path
 * to a visitor. The visitor keeps only the media files that are not table files. Each kept file is
 * then decoded or copied under destDir, with numbered split parts joined into one stream first.
 * The codes are 0 for success, -1 for cancelled, -4 for an I/O error and -5 for a full device.
 */
package jp.co.dalvozo.mcbook;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.dalvozo.mecl.MeCL;

/**
 * アセット内の図書データを指定ディレクトリへ非同期に展開するタスクです。
 */
final class AssetCopyTask extends AsyncTask<Object, String, Integer> {

	/**
	 * 転記を行うアセット領域。
	 */
	private final AssetManager assets;
	/**
	 * 転記を行うアセット領域中のホームディレクトリ。
	 */
	private final String assetDir;
	/**
	 * 転記を行うファイルを格納するファイルディレクトリ。
	 */
	private final File destDir;
	/**
	 * 転記完了時に呼び出すリスナー。
	 */
	private final CacheFiles.OnPreparedListener listener;

	/**
	 * 探索対象とするディレクトリパターン群。
	 */
	private static final String[] dirPatterns = { "^\\d{4}$",
			"^\\d{4}/Audio", "^\\d{4}/Html", "^\\d{4}/Sound", "^\\d{4}/Video" };
	/**
	 * 転記対象から除外するテーブルファイルのパターン群。
	 */
	private static final String[] tablePatterns = { "^\\d{4}/Audio/audio.tbl",
			"^\\d{4}/Html/html_files.tbl", "^\\d{4}/Html/html.tbl",
			"^\\d{4}/Sound/sound.tbl", "^\\d{4}/Video/video.tbl" };
	/**
	 * 転記対象とするアセットパターン群。
	 */
	private static final String[] assetPatterns = { "^\\d{4}/Audio/.+",
			"^\\d{4}/Html/.+", "^\\d{4}/Sound/.+", "^\\d{4}/Video/.+" };
	/**
	 * {@link #dirPatterns} によって正規表現がコンパイルされたオブジェクト。
	 */
	private final Pattern dirPattern;
	/**
	 * ホームディレクトリ名の長さ。
	 */
	int prefixLength = 0;

	/**
	 * 指定した引数を用いてインスタンスを生成します。
	 *
	 * @param mgr      リソースにアクセスするアセットマネージャ。
	 * @param dirname  リソースを構成するファイルの格納ルート。
	 * @param extDest  リソースファイルを転記するファイルディレクトリ。
	 * @param listener 終了時に通知するリスナー。
	 */
	public AssetCopyTask(AssetManager mgr, String dirname, File extDest,
						 CacheFiles.OnPreparedListener listener) {
		assets = mgr;
		assetDir = dirname;
		destDir = extDest;
		this.listener = listener;
		// Only the directory filter is compiled here; the asset and table filters are compiled on
		// each extraction run.
		dirPattern = CacheFiles.compileAlternatives(dirPatterns);
	}

	/**
	 * アセットを展開します。キャンセルされた場合は {@code -1} を返します。
	 *
	 * @return 非同期処理の終了コード。
	 */
	private Integer extractAssets() {
		if (isCancelled()) return -1;

		// ロード対象を選定
		AssetManager mgr = assets;
		String dirname = assetDir;
		Pattern assetPattern = CacheFiles.compileAlternatives(assetPatterns);
		Pattern tablePattern = CacheFiles.compileAlternatives(tablePatterns);
		final ArrayList<String> targets = new ArrayList<String>();
		// scanAssets reads this field, so it has to be set before the scan starts. For example,
		// "books" gives 6, so "books/0001/Html/a.dat" becomes "0001/Html/a.dat".
		prefixLength = (dirname.endsWith(File.separator) ? dirname : dirname
				+ File.separator).length();

		FileVisitor cb = new FileVisitor() {
			@Override
			public final void visit(String src) {
				String name = src.substring(prefixLength);
				Matcher m = assetPattern.matcher(name);
				Matcher tbl = tablePattern.matcher(name);
				// The match must cover the whole relative name, and table files are dropped. For
				// example, "0001/Html/p.dat" is kept, but "0001/Html/html.tbl" is not.
				if (m.find() && name.equals(m.group()) && !tbl.find()) {
					targets.add(name);
				}
			}
		};

		scanAssets(mgr, dirname, cb);

		if (isCancelled()) return -1;

		Iterator<String> it = targets.iterator();
		String src = null;
		InputStream is = null;
		ArrayList<InputStream> isList = new ArrayList<InputStream>();
		byte[] buff = new byte[1024];
		while (it.hasNext()) {

			src = it.next();

			try {
				is = assets.open(assetDir + File.separator + src);
				int partsNo = -1;
				if (src.length() > 2) {
					try {
						// The last two characters decide the case. "00" starts a joined chain,
						// "01" to "99" are later parts and are skipped, and anything non-numeric
						// is parsed as -1 and handled as a normal file.
						partsNo = Integer.parseInt(src.substring(src.length() - 2));
						if (partsNo == 0) {
							// 分割ファイルを連結して1つのストリームにする
							src = src.substring(0, src.length() - 2);
							int partIndex = 1;

							String filename;
							InputStream partStream;
							SequenceInputStream sis;
							// The parts "…01", "…02" and so on are appended until an open throws
							// FileNotFoundException. That exception sets partsNo to -1, so the
							// joined stream is still written under the name with "00" removed.
							while (partIndex < 100) {
								// 連番は2桁で指定する
								filename = String.format(
										AppConstants.LOCALE, "%s/%s%02d",
										assetDir, src, partIndex);

								partStream = assets.open(filename);
								sis = new SequenceInputStream(is, partStream);
								isList.add(partStream);
								is = sis;

								partIndex++;
							}
						}
					} catch (NumberFormatException e) {
						partsNo = -1;
					} catch (FileNotFoundException e) {
						partsNo = -1;
					}
				}

				// 連番が1以上の分割ファイルは先頭ファイルと連結済みのため処理しない
				if (partsNo <= 0) {
					String[] items = src.split("/");
					if (items.length > 2) {

						// ネイティブライブラリを使ってファイル名(basename)を取得する
						String volumeNo = items[0];
						String bookID = items[1];
						String urlstr = MeCL.getOriginalName("assets", volumeNo, bookID, new File(src).getName());
						// This continue still runs the finally block, so the stream chain is
						// closed.
						if (TextUtils.isEmpty(urlstr)) continue;

						File savedir = new File(new File(destDir, volumeNo), bookID);

						// 指定URLの保存先File
						File decodeFile = new File(savedir, urlstr);
						// urlstr (ファイル名) 部分は "html/hoge" も考えられる
						decodeFile.getParentFile().mkdirs();

						String destPath = decodeFile.getPath();
						boolean isDat = src.endsWith(".dat");
						boolean isDa2 = src.endsWith(".da2");

						if (isDat || isDa2) {
							int type = 0;
							if (isDa2) {
								type = 4;
							} else {
								type = 1;
							}

							// .da2 files are decoded with type 4 and .dat files with type 1. Every
							// other file is copied raw.
							MeCL.decodeStreamToFile(is, destPath, type);

						} else {
							int len = -1;
							RandomAccessFile out = new RandomAccessFile(decodeFile, "rw");
							try {
								// 先頭128バイトを空けて書き込む
								out.seek(128);
								while ((len = is.read(buff)) != -1) {
									out.write(buff, 0, len);
								}
							} finally {
								out.close();
							}
						}
					}
				}

			} catch (IOException e) {
				// Any I/O failure ends the whole run, and the remaining targets are not processed.
				if (e.getMessage() != null && e.getMessage().contains("No space left on device")) return -5;
				return -4;

			} finally {
				try {
					// Closing the outermost stream and every part stream listed in isList keeps
					// the next target from inheriting open streams.
					if (is != null) is.close();

					for (int i = 0, j = isList.size(); i < j; i++) {
						InputStream tis = isList.get(i);
						if (tis != null) tis.close();
					}
					isList.clear();

				} catch (IOException ioe) {

				}
			}
		}

		if (isCancelled()) return -1;

		return 0;
	}

	/**
	 * 指定したアセットマネージャーを基準としてアセットの再帰的ファイル探索を行います。
	 *
	 * @param mgr アセットマネージャー
	 * @param dirname ルートとして参照するパス
	 * @param callback コールバック
	 */
	private void scanAssets(AssetManager mgr, String dirname, FileVisitor callback){

		if (isCancelled()) return;
		if (callback == null) return;

		try {

			String[] filenames = null;
			boolean isTargetDir = true;
			boolean isFile = false;

			// The root path is shorter than prefixLength, so it is always entered. Below it, only
			// paths that match dirPattern are descended into.
			if (dirname.length() > prefixLength) {
				String name = dirname.substring(prefixLength);
				Matcher m = dirPattern.matcher(name);
				isTargetDir = m.find();
			}
			if (isTargetDir) {
				// 開くことができればファイルとみなす
				try {
					// A path that opens as a stream counts as a file. Otherwise it is listed, and
					// an empty or null listing also reaches visit.
					InputStream stream = mgr.open(dirname);
					if (stream != null) {
						isFile = true;
						stream.close();
						stream = null;
					}
				} catch (IOException e) {
				}

				if (!isFile) filenames = mgr.list(dirname);

				if (filenames == null || filenames.length <= 0) {
					callback.visit(dirname);

				} else {
					for (String filename : filenames) {
						scanAssets(mgr, dirname + File.separator + filename, callback);
						// Checking cancellation after each child stops the recursion early.
						if (isCancelled()) return;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * {@link #extractAssets()} を実行します。
	 *
	 * @param params 利用されない引数群。
	 * @return 非同期処理の終了コード。
	 */
	@Override
	protected final Integer doInBackground(Object... params) {
		return extractAssets();
	}

	@Override
	protected final void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (listener != null) {
			// AsyncTask does not call onPostExecute for a cancelled task, so on that path the
			// listener is not told.
			listener.onPrepared(result);
		}
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected final void onProgressUpdate(String... progress) {
		super.onProgressUpdate(progress);
	}

	/**
	 * Receives each leaf path during scanAssets, including the home directory prefix.
	 */
	interface FileVisitor {
		public void visit(String relativePath);
	}
}
