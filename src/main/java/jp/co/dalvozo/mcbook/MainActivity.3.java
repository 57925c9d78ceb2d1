package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import jp.co.dalvozo.mcbook.data.BookDocument;
import jp.co.dalvozo.mcbook.data.BookHeader;
import jp.co.dalvozo.mcbook.data.BookTables;
import jp.co.dalvozo.mcbook.data.TextRangeTable;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.Note;
import jp.co.dalvozo.mcbook.sheet.SheetUserDataOverlay;
import jp.co.dalvozo.mcbook.sheet.SheetView;
import jp.co.dalvozo.mcbook.content.ViewerUtils;
import jp.co.dalvozo.mcbook.widget.AudioBookMenuView;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.IndexListView;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.PopupMarkerMenuView;
import jp.co.dalvozo.mcbook.widget.ViewerMenu;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.ViewerInfo;

public class MainActivity extends Activity implements SheetView.PageUpdatedListener, SheetView.PreDrawListener, MenuView.SliderEventListener {
	// ---- Fields ----

	/**
	 * コンテントID
	 */
	String contentId = null;
	/**
	 * 書籍のセッション
	 */
	BookSession bookData = null;

	ContextThemeWrapper contextDialog = null;
	ContextThemeWrapper dialogContext = null;

	/**
	 * 画面表示の状態
	 */
	SheetView sheetView = null;
	/**
	 * しおり・箇所の表示
	 */
	private ViewerMenu bookmarkView = null;
	/**
	 * AudioBookの再生・停止・速度を設定
	 */
	AudioBookMenuView audioBookMenuView = null;
	/**
	 * 表示設定
	 */
	private ConfigView configView = null;

	/**
	 * マーカーの編集
	 */
	PopupMarkerMenuView markerMenuView = null;
	//ユーザーデータ関係
	/**
	 * アプリでテーブル情報を保持するもの
	 */
	BookTables bookData2 = null;

	/**
	 * 表示位置に加算するテキスト位置の範囲
	 */
	TextRangeTable.TextRange bookPosition = null;
	/**
	 * しおり
	 */
	ArrayList<Bookmark> bookmarks = null;
	/**
	 * 箇所
	 */
	ArrayList<Note> memos = null;
	/**
	 * 履歴
	 */
	History history = null;

	/**
	 * 各種ダイアログの表示
	 */
	Dialog bookmarkDialog = null;
	Dialog indexDialog = null;

	/**
	 * 目次リストの項目選択
	 */
	final IndexListView.IndexListListener indexListener = new IndexListView.IndexListListener() {
		@Override
		public final void onIndexSelected(int index) {
			MainActivity.this.moveToPosition(index, -1, true);
			// Choosing a chapter closes the index, while selecting a memo leaves it to
			// openIndexPage.
			MainActivity.this.indexDialog.dismiss();
		}

		@Override
		public final void onMemoSelected(int index) {
			MainActivity.this.openIndexPage(index);
		}
	};

	/**
	 * 指定したタグの処理結果だけを受け取るリスナー
	 */
	final class TaggedTaskListener implements TaskListener {
		private final Object tag;

		public TaggedTaskListener(Object tag) {
			this.tag = tag;
		}

		/**
		 * Callbacks arriving after the activity starts finishing are dropped. A result whose tag
		 * differs from the one given at construction is reported as a failure with code -1,
		 * whatever the callback was.
		 */
		@Override
		public final void onProgress(int value, Object result) {
			if (MainActivity.this.isFinishing()) {
				return;
			}
			if (result.equals(tag)) {
				MainActivity.this.updateProgress(value);
				return;
			}
			MainActivity.this.onTaskFailed(-1);
		}

		@Override
		public final void onCompleted(Object result) {
			if (MainActivity.this.isFinishing()) {
				return;
			}
			if (result.equals(tag)) {
				MainActivity.this.onTaskCompleted();
				return;
			}
			MainActivity.this.onTaskFailed(-1);
		}

		@Override
		public final void onError(int code, Object result) {
			if (MainActivity.this.isFinishing()) {
				return;
			}
			if (result.equals(tag)) {
				MainActivity.this.onTaskFailed(code);
				return;
			}
			MainActivity.this.onTaskFailed(-1);
		}
	}

	/**
	 * シート上のしおり・マーカー・箇所の操作
	 */
	final SheetUserDataOverlay.Listener sheetListener2 = new SheetUserDataOverlay.Listener() {

		@Override
		public final void onBookmarkClicked(final int index) {
			// Ignore taps while a bookmark dialog is already open so that two dialogs never stack.
			if (bookmarkDialog != null && bookmarkDialog.isShowing()) {
				return;
			}
			closeFloatingMenus();
			dismissPopups();

			Bookmark bookmark = bookmarks.get(index);

			// show dialog with delete and editbox
			final InputFilter[] filterArray = new InputFilter[1];
			// Bookmark labels are limited to 20 characters.
			final int maxLength = 20;
			filterArray[0] = new InputFilter.LengthFilter(maxLength);
			View view = View.inflate(dialogContext,
					R.layout.mor_bookmark_dialog, null);
			final EditText field1 = (EditText) view
					.findViewById(R.id.mor_bookmark_dialog_label);
			final String label = bookmark.label;
			field1.setText(label);
			field1.setFilters(filterArray);
			view.findViewById(R.id.mor_bookmark_dialog_delete)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public final void onClick(View view) {
							bookmarkDialog.dismiss();
							userdataListener.removeBookmark(index);
						}
					});
			// Window attributes are changed after show(), once the dialog has its window.
			bookmarkDialog = new AlertDialog.Builder(dialogContext).setView(
					view).show();

			WindowManager.LayoutParams layoutParams = bookmarkDialog
					.getWindow().getAttributes();
			layoutParams.gravity = Gravity.TOP;
			bookmarkDialog.getWindow().setAttributes(layoutParams);

			bookmarkDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						/*
						 * edited label or pressed BACK
						 */
						@Override
						public final void onCancel(DialogInterface dlg) {
							// Edits are saved only here, on cancel (BACK or touching outside), and
							// only when the text differs from the original label. The delete
							// button calls dismiss, which does not fire this listener, so a
							// pending rename is discarded on delete.
							bookmarkDialog = null;
							String name = field1.getText().toString();
							if (!TextUtils.equals(name, label)) {
								userdataListener.updateBookmark(index, name);
							}
							dlg.dismiss();
						}
					});

			bookmarkDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			bookmarkDialog.setCanceledOnTouchOutside(true);
		}

		@Override
		public final void onMarkerDragged(Rect marker, int startPointer) {
			closeFloatingMenus();
			// The popup is created and added to the popup layout only once, then reused for later
			// drags.
			if (markerMenuView == null) {
				markerMenuView = new PopupMarkerMenuView(contextDialog);
				markerMenuView.setVisibility(View.INVISIBLE);
				RelativeLayout frameLayout = (RelativeLayout) findViewById(R.id.mor_popup_layout);
				frameLayout.addView(markerMenuView);
				markerMenuView
						.setPopupMarkerMenuEventListener(markerMenuCallback);
			}
			markerMenuView.setSelectionInfo(startPointer);
			markerMenuView.setEditMode(false);

			int mode;
			// Sheet mode 1 is passed through as 1; any other value becomes 0.
			if (sheetModeConfig.getValue().intValue() == 1) {
				mode = 1;
			} else {
				mode = 0;
			}

			markerMenuView.showAt(marker, mode);
		}

		@Override
		public final void onMemoClicked(int pos) {
			openIndexPage(pos);
		}
	};

	/**
	 * メニューの項目を操作
	 */
	private final MenuView.MenuEventListener menuListener2 = new MenuView.MenuEventListener() {

		/**
		 * 閉じるボタン
		 */
		@Override
		public final void onHome() {
			exitViewer();
		}

		/**
		 * ブックマーク追加
		 */
		@Override
		public final void onAddBookmark() {
			int currentTextPointer = sheetView.getTextPositionHead();
			int pointer;
			if (bookPosition != null) {
				// The sheet reports positions relative to the current range; adding the range
				// start gives the absolute pointer. For example, head 150 with a start of 1000
				// stores 1150.
				pointer = currentTextPointer + bookPosition.startTextPointer;
	        } else {
	        	pointer = currentTextPointer;
	        }

			userdataListener.addBookmark(pointer);
			closeMenu();
		}

		/**
		 * 一覧表示
		 */
		@Override
		public final void onList() {
			ViewerMenu menu = bookmarkView;
			// The list always opens on its first tab.
			if (menu.tabs != null) {
				menu.tabs.select(0);
			}
			bookmarkView.show(false);
		}

		/**
		 * 目次ダイアログ
		 */
		@Override
		public final void onShowIndex() {
			if (indexDialog != null && indexDialog.isShowing()) {
				return;
			}

			int textPointer = sheetView.getDisplayTextPosition();
			int sectionLength = sheetView.getSectionLength();

			indexDialog = new Dialog(
					dialogContext,
					ViewerUtils
							.getThemeResourceId(dialogContext,
									R.attr.mcbookLeftDrawerDialogStyle));
			IndexListView view = new IndexListView(dialogContext,
					textPointer, sectionLength, bookData2, indexListener,
					userdataListener);

			// -2 and -1 are WRAP_CONTENT and MATCH_PARENT. The window size set below decides the
			// final size.
			indexDialog.addContentView(view, new ViewGroup.LayoutParams(-2,
					-1));
			indexDialog.setCancelable(true);
			indexDialog.setCanceledOnTouchOutside(true);

			WindowManager.LayoutParams layoutParams = indexDialog
					.getWindow().getAttributes();

			// A fixed width, full height and left gravity make the index appear as a drawer along
			// the left edge.
			int width = getResources().getDimensionPixelSize(R.dimen.mor_index_list_width);

			layoutParams.width = width;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

			layoutParams.gravity = Gravity.LEFT;
			indexDialog.getWindow().setAttributes(layoutParams);
			indexDialog.show();
		}

		/**
		 * 次へ進む
		 */
		@Override
		public final void onHistoryForward() {
			if (history != null) {
				History h = history;
				int textPointer = sheetView.getTextPositionHead();
				// The current head position is written into the present slot before moving, so
				// coming back later returns to where the reader left off. For example, with
				// positions [10, 50, 90], index 1 and head 60, the list becomes [10, 60, 90], the
				// index becomes 2 and onForward receives 90.
				int next = h.index + 1;
				if (next >= 0 && next < h.positions.size()) {
					if (h.index >= 0 && h.index < h.positions.size()) {
						h.positions.set(h.index, textPointer);
					}
					h.index = next;
					if (h.listener != null) {
						h.listener.onForward(h.positions.get(next).intValue());
					}
				}
			}
		}

		/**
		 * 戻る
		 */
		@Override
		public final void onHistoryBack() {
			if (history != null) {
				History h = history;
				int textPointer = sheetView.getTextPositionHead();
				// This mirrors onHistoryForward. Nothing happens at the first slot, and the
				// present slot is saved before stepping back.
				int previous = h.index - 1;
				if (previous >= 0 && previous < h.positions.size()) {
					if (h.index >= 0 && h.index < h.positions.size()) {
						h.positions.set(h.index, textPointer);
					}
					h.index = previous;
					if (h.listener != null) {
						h.listener.onBack(h.positions.get(previous).intValue());
					}
				}
			}
		}

		/**
		 * せっていをひらく
		 */
		@Override
		public final void onDownloadFont() {
			closeMenu();
			showConfigDialog(true);
			// The config view may still be null after showConfigDialog. The font and download
			// subviews are created lazily before switching to the download view.
			if (configView != null) {
				configView.closeSubViews();
				ConfigView view = configView;
				if (view.fontListView == null) {
					view.initFontListView();
				}
				if (view.downloadView == null) {
					view.initDownloadView();
				}
				view.updateDownloadList();
				view.updateViews();
				view.switchView(view.currentView, view.downloadView, false, true);
			}
		}
	};

	/**
	 * メニュー項目のクリック
	 */
	private final View.OnClickListener menuItemClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			int id = view.getId();
			if (id == 1) {
				closeMenu();
				bookmarkView.dismiss();
				startSearch("", -1);
				return;
			}
			if (id == 4) {
				closeMenu();
				bookmarkView.dismiss();
				showConfigDialog(true);
				return;
			}
			if (id == 5) {
				bookmarkView.dismiss();
				return;
			}
			if (id == 6) {
				bookmarkView.dismiss();
				return;
			}
			if (id == 7) {
				bookmarkView.dismiss();
				closeMenu();
				final MainActivity activity = MainActivity.this;
				File helpDir = new File(FileLocations.getBookDirectory(activity, activity.contentId), "Help");
				String indexHtml = null;
				ZipInputStream zipStream = null;
				try {
					zipStream = new ZipInputStream(activity.getResources().openRawResource(R.raw.mor_help));
					String indexFileName = activity.getString(R.string.mor_help_index_filename);
					byte[] buffer = new byte[8192];
					ZipEntry entry;
					while ((entry = zipStream.getNextEntry()) != null) {
						File entryFile = new File(helpDir, entry.getName());
						if (entry.isDirectory()) {
							entryFile.mkdirs();
							continue;
						}
						// The index page is kept in memory and loaded below with the help
						// directory as its base, so its relative links resolve to the extracted
						// files.
						if (TextUtils.equals(entry.getName(), indexFileName)) {
							// 目次ファイルは保存せず文字列として読み込む
							ByteArrayOutputStream byteStream = null;
							try {
								byteStream = new ByteArrayOutputStream();
								StreamUtils.copy(zipStream, byteStream, buffer);
								indexHtml = byteStream.toString("UTF-8");
							} catch (IOException e) {
							} finally {
								ViewerUtils.closeQuietly(byteStream);
							}
						} else if (!entryFile.exists()) {
							OutputStream fileStream = null;
							try {
								fileStream = new FileOutputStream(entryFile);
								StreamUtils.copy(zipStream, fileStream, buffer);
							} catch (IOException e) {
							} finally {
								ViewerUtils.closeQuietly(fileStream);
							}
						}
					}
				} catch (IOException e) {
				} finally {
					ViewerUtils.closeQuietly(zipStream);
				}
				final View helpView = View.inflate(activity.dialogContext, R.layout.mor_help, null);
				View webViewCandidate = helpView.findViewById(R.id.mor_help_webview);
				if (webViewCandidate instanceof WebView) {
					WebView webView = (WebView) webViewCandidate;
					webView.setBackgroundColor(0);
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {
							// The dialog is built only after the page finishes loading, so it
							// opens with the content already rendered.
							new AlertDialog.Builder(activity.dialogContext).setView(helpView).show();
						}
					});
					webView.loadDataWithBaseURL("file://" + helpDir.getAbsolutePath() + "/", indexHtml, "text/html", "UTF-8",
							null);
				}
				return;
			}
			if (id == 8) {
				bookmarkView.dismiss();
				closeMenu();
				final MainActivity activity = MainActivity.this;
				View infoView = View.inflate(activity.dialogContext, R.layout.mor_book_info, null);
				ViewerInfo info = activity.bookData.viewer.getViewerInfo();
				BookDocument document = BookRepository.getInstance().document;
				BookHeader header;
				BookHeader.Metadata metadata;
				// Without a document or header, metadata is null and the title, author and
				// publisher keep their layout values.
				if (document != null && (header = document.header) != null) {
					metadata = header.metadata;
				} else {
					metadata = null;
				}
				byte[] coverImage = info.getCoverImage();
				// The cover is made visible only when the bytes decode to a bitmap.
				if (coverImage != null) {
					Bitmap bitmap = BitmapUtils.decodeByteArray(coverImage, 0, coverImage.length);
					if (bitmap != null) {
						ImageView coverView = (ImageView) infoView.findViewById(R.id.mor_info_cover);
						coverView.setImageBitmap(bitmap);
						coverView.setVisibility(View.VISIBLE);
					}
				}
				if (metadata != null) {
					((TextView) infoView.findViewById(R.id.mor_info_title)).setText(metadata.title);
				}
				if (metadata != null) {
					((TextView) infoView.findViewById(R.id.mor_info_author)).setText(metadata.author);
				}
				if (metadata != null) {
					((TextView) infoView.findViewById(R.id.mor_info_publisher)).setText(metadata.publisher);
				}
				String colophoneText = info.getColophoneText();
				if (colophoneText != null) {
					((TextView) infoView.findViewById(R.id.mor_info_colophon)).setText(colophoneText);
				}
				infoView.findViewById(R.id.mor_info_about_viewer).setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(View v) {
						new AlertDialog.Builder(activity.dialogContext).setMessage(R.string.mor_info_about_viewer)
								.setPositiveButton(R.string.mor_button_close, null).show();
					}
				});
				new AlertDialog.Builder(activity.dialogContext).setTitle(R.string.mor_menu_info)
						.setPositiveButton(R.string.mor_button_close, null).setView(infoView).show();
			}
		}
	};

	/**
	 * 長押しでボタンの説明をトースト表示
	 */
	private final View.OnLongClickListener menuItemLongClickListener = new View.OnLongClickListener() {
		@Override
		public final boolean onLongClick(View view) {
			CharSequence description = view.getContentDescription();
			if (description != null) {
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				Rect frame = new Rect();
				view.getWindowVisibleDisplayFrame(frame);
				int left = location[0] - frame.left;
				int top = location[1] - frame.top;
				int width = view.getWidth();
				int height = view.getHeight();
				Toast toast = Toast.makeText(MainActivity.this, description, Toast.LENGTH_SHORT);
				int xOffset = left + width / 2;
				int horizontalGravity;
				// The toast anchors to whichever horizontal half holds the view's centre, with the
				// offset measured from that edge. For example, in a frame 1000 wide, a view at 800
				// with width 100 has its centre at 850, so the toast uses RIGHT with an offset of
				// 150.
				if (xOffset < frame.width() / 2) {
					horizontalGravity = Gravity.LEFT;
				} else {
					horizontalGravity = Gravity.RIGHT;
					xOffset = frame.width() - xOffset;
				}
				int gravity;
				int yOffset;
				// Views in the top quarter get the toast just below them; all others get it above,
				// measured from the bottom.
				if (top < frame.height() / 4) {
					gravity = horizontalGravity | Gravity.TOP;
					yOffset = top + height;
				} else {
					gravity = horizontalGravity | Gravity.BOTTOM;
					yOffset = frame.height() - top;
				}
				toast.setGravity(gravity, xOffset, yOffset);
				toast.show();
			}
			// The long press is always consumed, even when there is no description to show.
			return true;
		}
	};
}
