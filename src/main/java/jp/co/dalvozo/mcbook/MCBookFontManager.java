/*
 * Lists the fonts a FontManager can download and lets callers start or cancel those downloads and
 * follow them through a simpler listener. The constructor loads the downloader's entries and wraps
 * each one with a non-empty url in an MCBookFontInfo. It stores those wrappers both in the array
 * returned by getFontInfos and in a map keyed by entry. downloadCallback uses that map to turn
 * FontManager callbacks into calls on the public listener.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MCBookFontManager {
	public interface MCBookFontDownloadListener {
		void onFinish(MCBookFontInfo font_info, int err);
		void onProgressUpdate(MCBookFontInfo font_info, int percent);
	}

	private final FontManager.FontEntry fontEntries[];
	private final MCBookFontInfo fontInfoArray[];
	private final Context context;
	private FontManager downloader = null;
	private final MCBookFontDownloadListener listener;
	/**
	 * Lets the callbacks turn a FontManager entry back into its wrapper; entries without a url are
	 * absent, so their callbacks forward a null MCBookFontInfo.
	 */
	private final Map<FontManager.FontEntry, MCBookFontInfo> infoByEntry;
	
	private final FontManager.Listener downloadCallback = new FontManager.Listener() {
		@Override
		public void onFinish(FontManager.FontEntry entry, int result) {
			if(listener != null) {
				MCBookFontInfo fontInfo = infoByEntry.get(entry);
				int err;
				// ダウンロード結果のコードを公開用のエラー値に変換する
				switch(result) {
					case 2:
						err = -1;
						break;
					// Codes 3 and 4 both become -2, and 6 and 7 both become -4, so the listener
					// cannot tell either pair apart; an unlisted code such as 1 becomes -255.
					case 3:
					case 4:
						err = -2;
						break;
					case 5:
						err = -3;
						break;
					case 6:
					case 7:
						err = -4;
						break;
					case 8:
						err = -5;
						break;
					case 0:
						err = 0;
						break;
					default:
						err = -255;
						break;
				}
				listener.onFinish(fontInfo, err);
			}
		}

		@Override
		public void onProgressUpdate(FontManager.FontEntry entry, boolean indeterminate, int progress) {
			// Indeterminate updates are dropped, so the listener only sees numeric progress
			// values.
			if(listener != null && !indeterminate) {
				MCBookFontInfo fontInfo = infoByEntry.get(entry);
				listener.onProgressUpdate(fontInfo, progress);
			}
		}
	};
	
	public MCBookFontManager(Context _context, MCBookFontDownloadListener _listener) {
		context = _context;
		listener = _listener;
		
		downloader = new FontManager(this.context, null);
		downloader.listener = downloadCallback;
		downloader.loadFonts();
		fontEntries = downloader.fonts;
		infoByEntry = new HashMap<FontManager.FontEntry, MCBookFontInfo>();
		
		List<MCBookFontInfo> list = new ArrayList<MCBookFontInfo>();
		
		for(int i = 0; i < fontEntries.length; i++) {
			FontManager.FontEntry entry = fontEntries[i];
			if(entry.url != null && entry.url.length() != 0) {
				MCBookFontInfo fontInfo = new MCBookFontInfo(entry);
				list.add(fontInfo);
				infoByEntry.put(entry, fontInfo);
			}
		}
		
		fontInfoArray = list.toArray(new MCBookFontInfo[list.size()]);
	}

	/**
	 * Requests cancellation of whichever of the entry's two tasks exist and resets its entryCount;
	 * a wrapper with a null entry is ignored.
	 */
	public void cancel(MCBookFontInfo info) {
		FontManager.FontEntry entry = info.entry;
		if(entry == null) {
			return;
		}
		if(entry.archiveTask != null) {
			entry.archiveTask.cancel(false);
		}
		if(entry.fontTask != null) {
			entry.fontTask.cancel(false);
		}
		entry.entryCount = 0;
	}
	
	public MCBookFontInfo[] getFontInfos() {
		return fontInfoArray;
	}
	
	/**
	 * Returns -1 without touching the downloader when the font is already downloaded; otherwise it
	 * passes the entry to FontManager and returns 0.
	 */
	public int startDownload(MCBookFontInfo fontInfo) {
		if(fontInfo.isDownloaded()) {
			return -1;
		}
		downloader.startDownload(fontInfo.entry);
		return 0;
	}
	
	public static class MCBookFontInfo {
		final FontManager.FontEntry entry;
		
		MCBookFontInfo(FontManager.FontEntry _entry) {
			entry = _entry;
		}
		public String getDisplayName() {
			return entry.name;
		}
		public int getSize() {
			return entry.unpackedSize;
		}
		public boolean isDownloaded() {
			return entry.state == 2;
		}
	}
}
