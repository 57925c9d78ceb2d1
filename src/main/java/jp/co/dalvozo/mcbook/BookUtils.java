/*
 * Static helpers for the reader. They measure the screen, load the native libraries, copy streams
 * and pick default fonts. They also keep each document's stored data: saving and deleting content
 * records, checking revisions, clearing caches and loading notes, markers and links, with an empty
 * list in place of null. restoreLinks and restoreMarkers move old serialized annotation files into
 * the current stores. They convert the saved positions through MeclDocumentManager, replace the
 * existing rows and then delete the old file so the move happens once.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.math.BigDecimal;
import java.util.ArrayList;

import jp.co.dalvozo.mcbook.content.FileUtils;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.Content;
import jp.co.dalvozo.mcbook.preferences.Highlight;
import jp.co.dalvozo.mcbook.preferences.LinkInfo;
import jp.co.dalvozo.mcbook.preferences.Marker;
import jp.co.dalvozo.mcbook.preferences.Note;
import jp.co.dalvozo.mcbook.provider.BookmarkStore;
import jp.co.dalvozo.mcbook.provider.CommonSettingsTable;
import jp.co.dalvozo.mcbook.provider.ContentSettingsTable;
import jp.co.dalvozo.mcbook.provider.ContentsTable;
import jp.co.dalvozo.mcbook.provider.MarkersTable;
import jp.co.dalvozo.mcbook.provider.MemoTable;
import jp.co.dalvozo.mcbook.sheet.SheetParams;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * 内部的に使用する各種ヘルパーメソッドから構成されたユーティリティクラス。
 */
@SuppressWarnings("javadoc")
public final class BookUtils {

	/**
	 * ステータスバーの高さを取得します。リソースが見つからない場合は {@code 0} を返します。
	 *
	 * @param context 画面サイズを取得するためのコンテキスト
	 * @return ステータスバーの大きさ (pixel)
	 */
	public static int getStatusBarHeight(ContextThemeWrapper context) {
		int top = 0;
		int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the resource does not exist, so the height stays 0.
		if (resourceId > 0) {
			top = context.getResources().getDimensionPixelSize(resourceId);
		}
		return top;
	}

	/**
	 * 端末スクリーンに応じたdpi値を取得します。<p>
	 * xdpiとDensityDpiの差が大きい端末ではDensityDpiの値を返します。</p>
	 *
	 * @param context DisplayMetricsを取得する為のコンテキスト。
	 * @return DisplayMetricsを元にして割り出したDPI値。
	 * @see android.util.DisplayMetrics
	 */
	public static int getScreenDpi(Context context) {
		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		int dpi = Math.round(displaymetrics.xdpi);
		// 誤差の許容値を設定
		float tolerance = 0.3f;
		float ratio = displaymetrics.xdpi / displaymetrics.densityDpi;

		// For example, xdpi 320 with densityDpi 320 gives a ratio of 1.0, and the rounded xdpi is
		// used. xdpi 160 with densityDpi 320 gives 0.5, which is more than 0.3 away from 1, so 320
		// is used.
		if (Math.abs(ratio - 1.0f) > tolerance) {
			dpi = displaymetrics.densityDpi;
		}

		return dpi;
	}

	/**
	 * 画面の対角サイズが6インチ以上か判定します。
	 *
	 * @param context DisplayMetricsを取得する為のコンテキスト。
	 * @return 6インチ以上であれば {@code true}
	 */
	public static boolean isLargeScreen(Context context) {
		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		int width = displaymetrics.widthPixels;
		int height = displaymetrics.heightPixels;
		float xdpi = displaymetrics.xdpi;
		// Both axes are divided by xdpi. For example, 1080×1920 at xdpi 400 gives about 5.51
		// inches.
		float inches = (float) Math.sqrt((float) Math.pow(width, 2.0) + (float) Math.pow(height, 2.0)) / xdpi;
		// 小数点第2位を四捨五入する
		return new BigDecimal(inches).setScale(1, BigDecimal.ROUND_HALF_UP).intValue() >= 6;
	}

	static void loadNativeLibraries(Context context, boolean force) {
		String libDir = "mor_lib";
		new File(context.getFilesDir(), libDir);

		// Only mecl is required, so a failure here propagates to the caller. The other libraries
		// are optional, and the two fonts load only when force is true.
		System.loadLibrary("mecl");

		try {
			System.loadLibrary("mccimportepub");
		} catch (Throwable e) {
			// 読み込めなくても続行する
		}

		if (force) {
			try {
				System.loadLibrary("vt_hikari_h16_8");
			} catch (Throwable e) {
				// 読み込めなくても続行する
			}
			try {
				System.loadLibrary("vt_ryo_h16_8");
			} catch (Throwable e) {
				// 読み込めなくても続行する
			}
		}
	}

	/**
	 * 指定したoutputStreamにinputStreamを書き込みます。
	 *
	 * @param inputStream  書き込みしたいストリーム
	 * @param outputStream 書き込み先ストリーム
	 * @param data         ストリームのデータを読み取る為の配列
	 * @throws IOException
	 */
	public static void copyStream(InputStream inputStream, OutputStream outputStream,
								  byte[] data) throws IOException {
		int byteRead;
		// Each read asks for up to 0x2000 bytes, so data must hold at least 8192 bytes. The loop
		// stops on 0 or -1 and does not close or flush either stream.
		while ((byteRead = inputStream.read(data, 0, 0x2000)) > 0) {
			outputStream.write(data, 0, byteRead);
		}
	}

	/**
	 * テキストフォントのデフォルトを選択します。
	 *
	 * @param info   フォントファミリー
	 * @param params 文字フォントの対応を記録するオブジェクト
	 */
	public static void resolveFontNumbers(ViewerInfo info, SheetParams params) {
		int kanji = 0;
		int kana = 0;
		int alphabet = 0;
		int numOfFonts = info.getFontCount();

		for (int i = 0; i < numOfFonts; ++i) {
			ViewerInfo.ViewerFontInfo font = info.getFontInfo(i);

			if (font.getFontType() == 0) {
				// A type-0 font overwrites kanji while kanji is still 0, and after that only the
				// requested number can replace it. For example, with fonts 3 and 5 and a request
				// for 7, the result is 3; a request for 5 gives 5.
				if (font.getFontNo() == params.kanjiFont || kanji == 0) {
					kanji = font.getFontNo();
				}
			} else if (font.getFontType() == 1) {
				// Kana and roman fonts are kept only on an exact number match and otherwise end up
				// as 0.
				if (font.getFontNo() == params.kanaFont) {
					kana = font.getFontNo();
				}
			}
			if (font.getFontNo() == params.romanFont) {
				alphabet = font.getFontNo();
			}
		}
		params.kanjiFont = kanji;
		params.kanaFont = kana;
		params.romanFont = alphabet;
	}

	/**
	 * {@link java.io.ObjectInputStream} によるファイルの読み込みを行います。
	 *
	 * @param context  ファイルストリームを作成するためのコンテキスト
	 * @param fileName ファイル名
	 * @return ファイルに書き込まれたデータ 読み込めない場合は {@code null}
	 */
	static Object readObjectFile(Context context, String fileName) {
		Object data = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			// The file is read from the app's private files directory. A missing, corrupt or
			// unreadable file returns null.
			fis = context.openFileInput(fileName);
			ois = new ObjectInputStream(fis);
			data = ois.readObject();
		} catch (StreamCorruptedException e) {
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			try {
				if (ois != null) ois.close();
				if (fis != null) fis.close();
			} catch (IOException e) {
			}
		}
		return data;
	}

	/**
	 * {@link ViewerInfo} から読み取ったコンテンツの書き込みを行います。
	 *
	 * @param context      書き込みを行うコンテキスト
	 * @param bookInfo     必要な情報を保持するインスタンス
	 * @param documentKey ドキュメントのキー
	 * @param contentId   コンテンツを識別するID
	 */
	static void saveContent(Context context, ViewerInfo bookInfo, String documentKey, String contentId) {
		// An existing record is updated rather than replaced. With a null bookInfo its old fields
		// are kept, but the revision is always overwritten.
		Content bookData = ContentsTable.getContent(context, documentKey);
		if (bookData == null) bookData = new Content();
		if (bookInfo != null) SettingsCopier.readBookInfo(bookInfo, bookData);
		bookData.revision = contentId;
		ContentsTable.saveContent(context, documentKey, bookData);
	}

	/**
	 * 指定したコンテンツのすべての連結データを削除します。
	 *
	 * @param context     削除を行うためのコンテキスト
	 * @param documentKey 削除するデータを特定するキー
	 */
	static void deleteAllData(Context context, String documentKey) {
		// コンテンツレコードの削除
		ContentsTable.deleteContent(context, documentKey);
		// Both settings tables are cleared for the same key as the content record.
		CommonSettingsTable.getInstance().deleteRow(context, documentKey);
		ContentSettingsTable.getInstance().deleteRow(context, documentKey);
		// しおりレコードの削除
		BookmarkStore.deleteByContentId(context, documentKey, true);
		// マーカーレコードの削除
		MarkersTable.deleteByContentId(context, documentKey);
		// メモレコードの削除
		MemoTable.deleteByContentId(context, documentKey);
	}

	/**
	 * 指定したコンテンツのキャッシュをすべて削除します。
	 *
	 * @param context アプリケーションのコンテキスト
	 * @param documentKey   コンテンツを識別する為のキー
	 */
	static void clearCache(Context context, String documentKey) {
		// コンテンツ対応のキャッシュファイルディレクトリを削除
		FileUtils.deleteRecursively(CacheFiles.getCacheDirFor(context, documentKey));
	}

	/**
	 * Returns true only when contentId is not empty and the stored record's revision, written by
	 * saveContent, equals it.
	 */
	static boolean isContentMatch(Context context, String documentKey, String contentId) {
		if (!TextUtils.isEmpty(contentId)) {
			Content contentData = ContentsTable.getContent(context, documentKey);
			if (contentData != null) {
				if (TextUtils.equals(contentId, contentData.revision)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 指定したコンテンツに定義されたメモをロードします。
	 *
	 * @param context     メモ情報にアクセスするためのコンテキスト。
	 * @param contentId   コンテンツの持つID。
	 * @param userId ユーザーの持つID。
	 * @return コンテンツのメモリスト。
	 */
	static ArrayList<Note> loadNotes(Context context, String contentId, String userId) {
		ArrayList<Note> notes = null;
		notes = MemoTable.queryMemos(context, contentId, userId);
		// The empty list lets callers iterate without a null check. loadMarkers and loadLinks
		// follow the same rule.
		if (notes == null) notes = new ArrayList<Note>();
		return notes;
	}

	/**
	 * 指定したコンテンツに定義されたマーカーをロードします。
	 *
	 * @param context   マーカー情報にアクセスするためのコンテキスト。
	 * @param contentId コンテンツの持つID。
	 * @param userId ユーザーの持つID。
	 * @return マーカーリスト。
	 */
	static ArrayList<Highlight> loadMarkers(Context context, String contentId, String userId) {
		ArrayList<Highlight> markers = null;
		markers = MarkersTable.getMarkers(context, contentId, userId);
		if (markers == null) {
			markers = new ArrayList<Highlight>();
		}
		return markers;
	}

	/**
	 * 指定したコンテンツに定義されたリンクをすべて読み込みます。
	 *
	 * @param context   アプリケーションのコンテキスト
	 * @param contentId コンテンツのID
	 * @param userId ユーザーを特定するID
	 * @return コンテンツのリンク配列 存在しない場合は非 {@code null} の空配列
	 */
	static ArrayList<Bookmark> loadLinks(Context context, String contentId, String userId) {
		ArrayList<Bookmark> linkList = BookmarkStore.listAnnotations(context, contentId, userId);
		if (linkList == null) {
			linkList = new ArrayList<Bookmark>();
		}
		return linkList;
	}

	/**
	 * 指定したコンテンツにあるリンクデータの再マッピングを行います。
	 *
	 * @param context        マッピング対象ファイルがあるコンテキスト
	 * @param manager      再マッピングを行うセッション
	 * @param documentKey    読み込むファイル名の元となるキー
	 * @param contentId   コンテンツの持つID
	 * @param userId ユーザーの持つID
	 */
	static void restoreLinks(Context context, MeclDocumentManager manager, String documentKey,
							 String contentId, String userId) {
		// The old file is named after documentKey, while the migrated bookmarks are stored under
		// contentId.
		String linkFileKey = documentKey + "_bkf";
		// ファイルが存在していなければ何もせず終了
		Object o = readObjectFile(context, linkFileKey);
		if (!(o instanceof ArrayList<?>)) {
			return;
		}

		@SuppressWarnings("unchecked")
		ArrayList<LinkInfo> outdatedLinks = (ArrayList<LinkInfo>) o;
		Bookmark[] userLinks = new Bookmark[outdatedLinks.size()];
		int[] mPosition = new int[outdatedLinks.size()];

		// 変換が必要なリンクの割り出し
		int counter = 0;
		// The order is kept, so mTextPosition[i] belongs to userLinks[i], and the manager must
		// return at least one entry per link.
		for (LinkInfo link : outdatedLinks) {
			userLinks[counter] = new Bookmark();
			userLinks[counter].position = link.pageIndex;
			userLinks[counter].label = link.url;
			mPosition[counter] = userLinks[counter].position;
			++counter;
		}

		// 古いインデックスからテキスト座標への変換
		int[] mTextPosition = manager.getTextPositions(mPosition);

		// 現座標でのリンクを生成するために既存データを消去
		BookmarkStore.deleteByContentId(context, contentId, false);
		for (int i = 0; i < userLinks.length; ++i) {
			// 座標の更新
			userLinks[i].position = mTextPosition[i];
			BookmarkStore.saveAnnotation(context, contentId, userId, userLinks[i], true);
		}

		// 移行済みのリンク情報を処分
		File deleteReference = new File(context.getFilesDir(), linkFileKey);
		// Deleting the file makes a later call return early, because readObjectFile then gives
		// null.
		deleteReference.delete();
	}

	/**
	 * 指定したコンテンツにあるマーカーデータの再マッピングを行います。
	 *
	 * @param context         マッピング対象ファイルがあるコンテキスト
	 * @param manager       再マッピングを行うセッション
	 * @param documentKey   読み込むファイル名の元となるキー
	 * @param contentId    コンテンツの持つID
	 * @param userId ユーザーの持つID
	 */
	static void restoreMarkers(Context context, MeclDocumentManager manager, String documentKey, String contentId, String userId) {
		String markerFileKey = documentKey + "_mkr";
		// ファイルが存在していなければ何もせず終了
		Object o = readObjectFile(context, markerFileKey);
		if (!(o instanceof ArrayList<?>)) {
			return;
		}

		@SuppressWarnings("unchecked")
		ArrayList<Marker> outdatedMarkers = (ArrayList<Marker>) o;
		Highlight[] userMarkers = new Highlight[outdatedMarkers.size()];
		// Two slots are used per marker. For example, 2 markers give [s0, e0, s1, e1].
		int[] mPositions = new int[outdatedMarkers.size() * 2];

		// 変換が必要なマーカーの割り出し
		int counter = 0;
		for (Marker marker : outdatedMarkers) {
			userMarkers[counter] = new Highlight();
			userMarkers[counter].startPosition = marker.startTextPosition;
			userMarkers[counter].endPosition = marker.endTextPosition;
			userMarkers[counter].color = marker.color;
			userMarkers[counter].text = marker.text;
			mPositions[counter * 2] = userMarkers[counter].startPosition;
			mPositions[(counter * 2) + 1] = userMarkers[counter].endPosition;
			++counter;
		}

		// 古いインデックスからテキスト座標への変換
		int[] mTextPositions = manager.getTextPositions(mPositions);

		// 現座標でのマーカーを生成するために既存データを消去
		MarkersTable.deleteByContentId(context, contentId);
		// The converted start and end values are read back from the same even and odd slots.
		for (int i = 0; i < userMarkers.length; ++i) {
			// 座標の更新
			userMarkers[i].startPosition = mTextPositions[i * 2];
			userMarkers[i].endPosition = mTextPositions[(i * 2) + 1];
			MarkersTable.saveMarker(context, contentId, userId, userMarkers[i], true);
		}

		// 移行済みのマーカー情報を処分
		File deleteReference = new File(context.getFilesDir(), markerFileKey);
		// With the file gone, the migration does not run again.
		deleteReference.delete();
	}
}
