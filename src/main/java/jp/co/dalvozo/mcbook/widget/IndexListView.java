/*
 * Builds a tabbed index panel with a table-of-contents tab plus bookmark, highlight (marker) and
 * memo tabs, inflating its own layout into this TabHost. The constructor builds each tab's content
 * view, adds it to the tab content frame under a numeric id, registers a TabSpec under the
 * matching string tag, and records the view in tabViews. Row taps and the "open" context-menu item
 * report a text position through IndexSelectionListener.onPageSelected. The "remove" item deletes
 * the entry through PreferenceStore and rebuilds that tab's list. The last chosen tag lives in a
 * static field, so a later instance reopens on the same tab, and showTab makes only the matching
 * view visible.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.ViewerStrings;
import jp.co.dalvozo.mcbook.interfaces.PreferenceStore;
import jp.co.dalvozo.mcbook.data.BookTables;
import jp.co.dalvozo.mcbook.data.NoteTable;
import jp.co.dalvozo.mcbook.data.TocTable;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.Highlight;
import jp.co.dalvozo.mcbook.preferences.Note;

public class IndexListView extends TabHost {
	/**
	 * Callback for selections. onPageSelected receives a text position: a TOC textPointer, a note
	 * startPointer, a bookmark position, or a highlight or memo startPosition. onItemSelected
	 * receives a memo row index and is fired only from the memo tab, right after onPageSelected.
	 */
	public interface IndexSelectionListener {
		void onPageSelected(int position);
		void onItemSelected(int position);
	}
	
	private final PreferenceStore userDataProvider;
	private final IndexSelectionListener selectionListener;
	
	/**
	 * Used only by buildTocView, to mark and scroll to the TOC row whose range contains this
	 * position.
	 */
	private int currentPosition = -1;
	/**
	 * Splits positions in two: values below it are body text and are formatted with
	 * ViewerStrings.getPositionText, while values at or above it are labelled through
	 * getNoteLabel.
	 */
	private int totalLength = -1;
	private TocTable tocData = null;
	private NoteTable noteData = null;
	/**
	 * Content views in the order their tabs were added. showTab walks this list, and the TOC view
	 * is absent when buildTocView returns null.
	 */
	private List<View> tabViews = new ArrayList<View>();
	
	// 前回のタブID
	private static String currentTabTag;
	
	/**
	 * Each tag pairs with the id of the same name. The tag names the TabSpec, the id is set on the
	 * content view, and showTab maps one to the other.
	 */
	private static final String TAG_TOC = "toc";
	private static final String TAG_BOOKMARK = "bookmark";
	private static final String TAG_HIGHLIGHTER = "highlighter";
	private static final String TAG_MEMO = "memo";
	private static final int ID_TOC = 1;
	private static final int ID_BOOKMARK = 2;
	private static final int ID_HIGHLIGHTER = 3;
	private static final int ID_MEMO = 4;
	
	public IndexListView(
		Context context, int currentPosition, int totalLength,
		BookTables tables, IndexSelectionListener listener, PreferenceStore provider
	) {
		super(context, null);
		
		// フィールドに値をセット
		this.currentPosition = currentPosition;
		this.totalLength = totalLength;
		selectionListener = listener;
		userDataProvider = provider;
		// With no tables, tocData and noteData stay null, so buildTocView yields no rows and the
		// TOC tab is left out.
		if (tables != null) {
			tocData = tables.linkMokujiTable;
			noteData = tables.noteTable;
		}
		
		// インデックスリスト用のタブレイアウトを生成
		TabHost tabHost = 
			(TabHost)inflate(context, R.layout.mor_index_list_tab, this);
		
		// Inflating with this as the root returns this, so tabHost is this view. setup() locates
		// the tab widget and the content frame in the inflated layout and must run before any
		// addTab.
		tabHost.setId(android.R.id.tabhost);
		tabHost.setup();
		
		FrameLayout contents = (FrameLayout)tabHost.findViewById(android.R.id.tabcontent);
		
		// 目次タブ
		View tocTabView = buildTocView();
		// The TOC tab is added only when there is at least one TOC or note row.
		if (tocTabView != null) {
			contents.addView(
				tocTabView,
				new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT
				)
			);
			TabHost.TabSpec tocSpec = tabHost.newTabSpec(TAG_TOC);
			tocSpec.setIndicator(getResources().getString(R.string.mor_index_tab_toc), null);
			// setContent(int) looks the view up inside the content frame when addTab runs. That is
			// why the view is added to contents, and its id is set in buildTocView, before this
			// point.
			tocSpec.setContent(ID_TOC);
			tabHost.addTab(tocSpec);
			tabViews.add(tocTabView);
		}
		
		// しおりタブ
		View bookmarkTabView = inflate(getContext(), R.layout.mor_index_list, null);
		// The bookmark, marker and memo tabs each inflate the shared list layout detached (null
		// root). The layout holds a list plus an empty-state text at the same spot.
		ListView bookmarkList = (ListView)bookmarkTabView.findViewById(R.id.list);
		bookmarkList.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				// The row index is applied to a freshly fetched bookmark list. This relies on it
				// being in the same order refreshBookmarkList used to build the rows, and the size
				// check stops an out-of-range get if the list has shrunk.
				public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// しおり選択時
					if (selectionListener != null &&
						userDataProvider != null) {
						// 表示位置を変更
						List<Bookmark> items = userDataProvider.getBookmarks();
						if (items != null &&
							position < items.size()) {
							selectionListener.onPageSelected(items.get(position).position);
						}
					}
				}
			}
		);
		// Handles both context-menu items. Item id 0 means open and id 1 means remove, matching
		// the ids given to menu.add below.
		final class BookmarkMenuItemClickListener
			implements MenuItem.OnMenuItemClickListener {
			public final boolean onMenuItemClick(MenuItem item) {
				// The menu comes from a long press on a ListView row, so the menu info is an
				// AdapterContextMenuInfo whose position is the row index.
				AdapterView.AdapterContextMenuInfo info =
					(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				
				switch (item.getItemId()) {
				case 0:
					// しおりを開く
					if (selectionListener != null &&
						userDataProvider != null) {
						// 表示位置を変更
						List<Bookmark> items = userDataProvider.getBookmarks();
						if (items != null &&
							info.position < items.size()) {
							selectionListener.onPageSelected(items.get(info.position).position);
						}
					}
					break;
					
				case 1:
					// しおりを削除
					if (userDataProvider != null) {
						// Removal is by row index, so the provider's order must match the rows
						// shown.
						userDataProvider.removeBookmark(info.position);
					}
					// 表示を更新
					View groupView = findViewById(android.R.id.tabcontent);
					if (groupView != null) {
						// The bookmark tab is found again by ID_BOOKMARK inside the content frame
						// and rebuilt, and the rebuild keeps the scroll offset.
						View listView = groupView.findViewById(ID_BOOKMARK);
						if (listView != null) {
							refreshBookmarkList(listView);
						}
					}
					break;
				}
				
				// Returns true for every item id, so the click is always treated as consumed.
				return true;
			}
		}
		bookmarkList.setOnCreateContextMenuListener(
			new View.OnCreateContextMenuListener() {
				public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					menu.setHeaderTitle(R.string.mor_bookmark_context_title);
					
					// A new handler is created each time the menu is built and is shared by both
					// items.
					BookmarkMenuItemClickListener clickListener = 
						new BookmarkMenuItemClickListener();
					
					menu.add(0, 0, 0, R.string.mor_userdata_action_open)
						.setOnMenuItemClickListener(clickListener);
					menu.add(0, 1, 0, R.string.mor_userdata_action_remove)
						.setOnMenuItemClickListener(clickListener);
				}
			}
		);
		
		TextView bookmarkText = (TextView)bookmarkTabView.findViewById(R.id.text);
		// The empty-state message is set before the first refresh, which decides whether the list
		// or this text is visible.
		bookmarkText.setText(getResources().getString(R.string.mor_bookmark_isnot_exist));
		// The id must be set before addTab so that setContent(ID_BOOKMARK) can find the view.
		bookmarkTabView.setId(ID_BOOKMARK);
		refreshBookmarkList(bookmarkTabView);
		
		if (bookmarkTabView != null) {
			contents.addView(
				bookmarkTabView,
				new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT
				)
			);
			TabHost.TabSpec bookmarkSpec = tabHost.newTabSpec(TAG_BOOKMARK);
			bookmarkSpec.setIndicator(getResources().getString(R.string.mor_index_tab_bookmark), null);
			bookmarkSpec.setContent(ID_BOOKMARK);
			tabHost.addTab(bookmarkSpec);
			tabViews.add(bookmarkTabView);
		}
		
		// マーカータブ
		View markerTabView = inflate(getContext(), R.layout.mor_index_list, null);
		ListView markerList = (ListView)markerTabView.findViewById(R.id.list);
		markerList.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// 選択時
					if (selectionListener != null &&
						userDataProvider != null) {
						// 表示位置を変更
						List<Highlight> items = userDataProvider.getHighlights();
						if (items != null &&
							position < items.size()) {
							// A highlight jumps to its start position, not its end.
							selectionListener.onPageSelected(items.get(position).startPosition);
						}
					}
				}
			}
		);
		final class MarkerMenuItemClickListener
			implements MenuItem.OnMenuItemClickListener {
			public final boolean onMenuItemClick(MenuItem item) {
				AdapterView.AdapterContextMenuInfo info =
					(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				
				switch (item.getItemId()) {
				case 0:
					// マーカーを開く
					if (selectionListener != null &&
						userDataProvider != null) {
						// 表示位置を変更
						List<Highlight> items = userDataProvider.getHighlights();
						if (items != null &&
							info.position < items.size()) {
							selectionListener.onPageSelected(items.get(info.position).startPosition);
						}
					}
					break;
					
				case 1:
					// マーカーを削除
					if (userDataProvider != null) {
						userDataProvider.removeHighlight(info.position);
					}
					// 表示を更新
					View groupView = findViewById(android.R.id.tabcontent);
					if (groupView != null) {
						View listView = groupView.findViewById(ID_HIGHLIGHTER);
						if (listView != null) {
							refreshMarkerList(listView);
						}
					}
					break;
				}
				return true;
			}
		}
		markerList.setOnCreateContextMenuListener(
			new View.OnCreateContextMenuListener() {
				public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					menu.setHeaderTitle(R.string.mor_marker_context_title);
					
					MarkerMenuItemClickListener clickListener = 
						new MarkerMenuItemClickListener(); 
					
					menu.add(0, 0, 0, R.string.mor_userdata_action_open)
						.setOnMenuItemClickListener(clickListener);
					menu.add(0, 1, 0, R.string.mor_userdata_action_remove)
						.setOnMenuItemClickListener(clickListener);
				}
			}
		);
		
		TextView markerText = (TextView)markerTabView.findViewById(R.id.text);
		markerText.setText(getResources().getString(R.string.mor_marker_isnot_exist));
		markerTabView.setId(ID_HIGHLIGHTER);
		refreshMarkerList(markerTabView);
		
		if (markerTabView != null) {
			contents.addView(
				markerTabView,
				new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT
				)
			);
			TabHost.TabSpec markerSpec = tabHost.newTabSpec(TAG_HIGHLIGHTER);
			markerSpec.setIndicator(getResources().getString(R.string.mor_index_tab_marker), null);
			markerSpec.setContent(ID_HIGHLIGHTER);
			tabHost.addTab(markerSpec);
			tabViews.add(markerTabView);
		}
		
		// メモタブ
		View memoTabView = inflate(getContext(), R.layout.mor_index_list, null);
		ListView memoList = (ListView)memoTabView.findViewById(R.id.list);
		memoList.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// 選択時
					if (selectionListener != null &&
						userDataProvider != null) {
						// 表示位置を変更
						List<Note> items = userDataProvider.getNotes();
						if (items != null &&
							position < items.size()) {
							// Memos report both the position and the row index, in that order.
							selectionListener.onPageSelected(items.get(position).startPosition);
							selectionListener.onItemSelected(position);
						}
					}
				}
			}
		);
		final class MemoMenuItemClickListener
			implements MenuItem.OnMenuItemClickListener {
			public final boolean onMenuItemClick(MenuItem item) {
				AdapterView.AdapterContextMenuInfo info =
					(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				
				switch (item.getItemId()) {
				case 0:
					// メモを開く
					if (selectionListener != null &&
						userDataProvider != null) {
						// 表示位置を変更
						List<Note> items = userDataProvider.getNotes();
						if (items != null &&
							info.position < items.size()) {
							selectionListener.onPageSelected(items.get(info.position).startPosition);
							selectionListener.onItemSelected(info.position);
						}
					}
					break;
					
				case 1:
					// メモを削除
					if (userDataProvider != null) {
						userDataProvider.removeNote(info.position);
					}
					// 表示を更新
					View groupView = findViewById(android.R.id.tabcontent);
					if (groupView != null) {
						View listView = groupView.findViewById(ID_MEMO);
						if (listView != null) {
							refreshMemoList(listView);
						}
					}
					break;
				}
				return true;
			}
		}
		memoList.setOnCreateContextMenuListener(
			new View.OnCreateContextMenuListener() {
				public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					menu.setHeaderTitle(R.string.mor_memo_context_title);
					
					MemoMenuItemClickListener clickListener =
						new MemoMenuItemClickListener();
					
					menu.add(0, 0, 0, R.string.mor_userdata_action_open)
						.setOnMenuItemClickListener(clickListener);
					menu.add(0, 1, 0, R.string.mor_userdata_action_remove)
						.setOnMenuItemClickListener(clickListener);
				}
			}
		);
		
		TextView memoText = (TextView)memoTabView.findViewById(R.id.text);
		memoText.setText(getResources().getString(R.string.mor_memo_isnot_exist));
		memoTabView.setId(ID_MEMO);
		refreshMemoList(memoTabView);
		
		if (memoTabView != null) {
			contents.addView(
				memoTabView,
				new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT
				)
			);
			TabHost.TabSpec memoSpec = tabHost.newTabSpec(TAG_MEMO);
			memoSpec.setIndicator(getResources().getString(R.string.mor_index_tab_memo), null);
			memoSpec.setContent(ID_MEMO);
			tabHost.addTab(memoSpec);
			tabViews.add(memoTabView);
		}
		
		// タブ
		{
			// Adjusts every tab indicator: each one is stretched to the full height, and its title
			// is centred and kept to one line with marquee ellipsizing.
			TabWidget tabWidget = tabHost.getTabWidget();
			int size = tabWidget.getTabCount();
			for (int i = 0; i < size; ++i) {
				View v = tabWidget.getChildTabViewAt(i);
				if (v != null) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					// 高さを変更
					params.height = FrameLayout.LayoutParams.FILL_PARENT;
					v.setLayoutParams(params);
				}
				
				// タブ内のテキスト
				View title = v.findViewById(android.R.id.title);
				// The centring rules are applied only when the title sits in a RelativeLayout;
				// other indicator layouts are left alone.
				if (title != null &&
					title.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams params = 
						(RelativeLayout.LayoutParams)title.getLayoutParams();
					// 下寄せを解除して中央寄せにする
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					title.setLayoutParams(params);
				}
				// テキストビューの場合
				if (title instanceof TextView) {
					// タブ内のテキストの表示行数
					TextView textView = (TextView)title;
					// 1行だけ表示
					textView.setMaxLines(1);
					textView.setSingleLine();
					// ループするスクロールにする
					textView.setEllipsize(
						TextUtils.TruncateAt.MARQUEE
					);
				}
			}
		}
		
		// 前回のタブID
		if (currentTabTag != null) {
			// The last tab is restored before the change listener is registered, so this switch
			// does not call showTab. That is why showTab is called explicitly at the end.
			tabHost.setCurrentTabByTag(currentTabTag);
		}
		
		tabHost.setOnTabChangedListener(
			new TabHost.OnTabChangeListener() {
				public final void onTabChanged(String tabId) {
					// タブ変更時に前回のタブIDを更新
					currentTabTag = tabId;
					// The tag is stored in the static field so the next instance opens on the same
					// tab.
					showTab(tabId);
				}
			}
		);
		
		// Syncs view visibility with whichever tab is current after the optional restore.
		if (currentTabTag != null) {
			showTab(tabHost.getCurrentTabTag());
		}
		else {
			showTab(tabHost.getCurrentTabTag());
		}
	}
	
	/** 目次ビューを生成 */
	private View buildTocView() {
		// Builds one row per TOC entry, then appends one row per note entry. It returns null when
		// there are no rows. Rows carry the keys label and position, and only the row containing
		// currentPosition also gets now.
		View tocTabView = null;
		List<Map<String, ?>> tocItems = new ArrayList<Map<String, ?>>();
		
		// 目次リスト
		int selection = -1;
		// The current-position text is formatted once and reused for the marked row.
		if (tocData != null &&
			tocData.items != null &&
			tocData.items.length > 0) {
			
			String currentPositionText =
				ViewerStrings.getPositionText(
					getContext(), null, currentPosition, totalLength
				);
			
			TocTable.TocEntry[] items = tocData.items;
			for (int i = 0; i < items.length; ++i) {
				// アイテムマップを生成
				Map<String, String> item = new HashMap<String, String>();
				
				item.put("label", new String(items[i].title != null ? items[i].title : ""));
				item.put("position",
					ViewerStrings.getPositionText(
						getContext(), null, items[i].textPointer, totalLength
					)
				);
				
				// 選択位置を計算
				if (selection == -1 &&
					items[0].textPointer <= currentPosition) {
					// Marks the first row whose range contains currentPosition. If currentPosition
					// is before items[0] nothing is marked. For example, with pointers 0, 100 and
					// 250: a currentPosition of 120 fails at i=0 (100 > 120 is false) and matches
					// at i=1; a currentPosition of 300 falls to the last-entry test and marks i=2.
					// The between test finds the range only when the pointers ascend.
					if (i + 1 >= items.length) {
						if (items[i].textPointer <= currentPosition) {
							selection = i;
							item.put("now",
								getResources().getString(R.string.mor_toc_current_position_format, currentPositionText)
							);
						}
					}
					else {
						if (items[i].textPointer <= currentPosition &&
							items[i+1].textPointer > currentPosition) {
							selection = i;
							item.put("now",
								getResources().getString(R.string.mor_toc_current_position_format, currentPositionText)
							);
						}
					}
				}
				
				tocItems.add(item);
			}
		}
		
		// Note rows follow the TOC rows in one list. Their position column shows the fixed note
		// title string rather than a formatted position.
		if (noteData != null &&
			noteData.items != null) {
			NoteTable.NoteEntry[] items = noteData.items;
			for (int i = 0; i < items.length; ++i) {
				NoteTable.NoteEntry entry = items[i];
				
				// アイテムマップを生成
				Map<String, String> item = new HashMap<String, String>();
				
				item.put("label", entry.title != null ? entry.title : "");
				item.put("position",
					getResources().getString(R.string.mor_note_title)
				);
				
				tocItems.add(item);
			}
		}
		
		if (tocItems.size() > 0) {
			// リストビュー
			tocTabView = inflate(getContext(), R.layout.mor_index_list, null);
			ListView tocList = (ListView)tocTabView.findViewById(R.id.list);
			
			// Rows without a now entry leave that view empty, because SimpleAdapter binds an empty
			// string for a missing key.
			SimpleAdapter adapter =
				new SimpleAdapter(
					getContext(), tocItems, R.layout.mor_index_list_item_toc,
					new String[] { "label", "position", "now" },
					new int[] { R.id.mor_contents_item_label, R.id.mor_contents_item_position, R.id.mor_contents_item_now }
				);
			tocList.setAdapter(adapter);
			tocList.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// 目次選択時
						if (selectionListener != null &&
							tocData != null) {
							
							TocTable.TocEntry[] tocItems = tocData.items;
							
							// 表示位置を変更
							int tocSize = tocItems != null ? tocItems.length : 0;
							if (position < tocSize) {
								selectionListener.onPageSelected(tocItems[position].textPointer);
							}
							else {
								int notePosition = position - tocSize;
								if (noteData != null &&
									noteData.items != null &&
									notePosition < noteData.items.length) {
									NoteTable.NoteEntry noteEntry = noteData.items[notePosition];
									selectionListener.onPageSelected(noteEntry.startPointer);
								}
							}
						}
					}
				}
			);
			// Scrolls so the marked current row sits at the top of the list.
			if (selection >= 0) {
				tocList.setSelectionFromTop(selection, 0);
			}
			
			// The id must match ID_TOC so that setContent and showTab can find this view.
			tocTabView.setId(ID_TOC);
		}
		
		return tocTabView;
	}
	
	/** ノートラベルを取得 */
	private String getNoteLabel(int textPointer) {
		// Looks up the note at this pointer. A missing note or an empty title yields the plain
		// note title string; otherwise the title is put into the note-position format.
		String noteText = "";
		if (noteData != null) {
			NoteTable.NoteEntry noteEntry =
				noteData.findByPointer(textPointer);
			if (noteEntry != null &&
				noteEntry.title != null) {
				noteText = noteEntry.title;
			}
		}
		
		if (TextUtils.isEmpty(noteText)) {
			return getResources().getString(R.string.mor_note_title);
		}
		
		return getResources().getString(R.string.mor_userdata_position_note_format, noteText);
	}
	
	/** しおりリスト更新 */
	private void refreshBookmarkList(View tabView) {
		// Rebuilds the whole adapter from getBookmarks on every call. It is used for the first
		// fill and after each removal.
		ListView bookmarkList = (ListView)tabView.findViewById(R.id.list);
		TextView bookmarkText = (TextView)tabView.findViewById(R.id.text);
		
		// しおり項目を取得
		List<Bookmark> items =
			userDataProvider != null ? userDataProvider.getBookmarks() : null;
		
		// しおり項目数
		if (items != null && !items.isEmpty()) {
			// 既存の表示位置を保持しておく
			int listPosition = 0;
			int itemPosition = 0;
			// Saves the first visible row and its pixel top before replacing the adapter, then
			// restores them afterwards so the list does not jump to the top. For example, row 3 at
			// top -20 is restored with setSelectionFromTop(3, -20). Before the first layout there
			// are no children, so 0, 0 is used.
			if (bookmarkList.getChildCount() > 0 ) {
				// 最上部のアイテム位置
				listPosition = bookmarkList.getFirstVisiblePosition();
				// アイテムの開始位置
				itemPosition = bookmarkList.getChildAt(0).getTop();
			}
			
			// しおりリスト
			List<Map<String, ?>> bookmarkItems = new ArrayList<Map<String, ?>>();
			
			for (Bookmark item : items) {
				// アイテムマップを生成
				Map<String, String> mapItem = new HashMap<String, String>();
				
				mapItem.put("title", item.label);
				// For a body-text position, the row shows a formatted position plus the title of
				// the TOC entry found for it. A note position gets the note label and empty text.
				if (item.position < totalLength) {
					mapItem.put("position",
						ViewerStrings.getPositionText(
							getContext(), null, item.position, totalLength
						)
					);
					String tocText = "";
					if (tocData != null) {
						TocTable.TocEntry tocEntry =
							tocData.findByTextPointer(item.position);
						if (tocEntry != null &&
							tocEntry.title != null) {
							tocText = tocEntry.title;
						}
					}
					mapItem.put("text", tocText);
				}
				else {
					mapItem.put("position", getNoteLabel(item.position));
					mapItem.put("text", "");
				}
				
				bookmarkItems.add(mapItem);
			}
			
			// しおりリスト
			SimpleAdapter adapter =
				new SimpleAdapter(
					getContext(), bookmarkItems, R.layout.mor_index_list_item_bookmark,
					new String[] { "title", "position", "text" },
					new int[] { R.id.mor_bookmark_item_title, R.id.mor_bookmark_item_position, R.id.mor_bookmark_item_text }
				);
			bookmarkList.setAdapter(adapter);
			
			// 既存の表示位置を復元
			bookmarkList.setSelectionFromTop(listPosition, itemPosition);
			
			// The list and the empty message occupy the same place, so exactly one of them is made
			// visible.
			bookmarkList.setVisibility(View.VISIBLE);
			bookmarkText.setVisibility(View.INVISIBLE);
		}
		else {
			// しおりが無い場合
			bookmarkList.setVisibility(View.INVISIBLE);
			bookmarkText.setVisibility(View.VISIBLE);
		}
	}
	
	/** マーカーリスト更新 */
	private void refreshMarkerList(View tabView) {
		// Rebuilds the highlight rows the same way as the bookmark list, keeping the scroll
		// offset.
		ListView markerList = (ListView)tabView.findViewById(R.id.list);
		TextView markerText = (TextView)tabView.findViewById(R.id.text);
		
		// ハイライト項目を取得
		List<Highlight> items =
			userDataProvider != null ? userDataProvider.getHighlights() : null;
		
		// ハイライト項目数
		if (items != null && !items.isEmpty()) {
			// 既存の表示位置を保持しておく
			int listPosition = 0;
			int itemPosition = 0;
			if (markerList.getChildCount() > 0 ) {
				// 最上部のアイテム位置
				listPosition = markerList.getFirstVisiblePosition();
				// アイテムの開始位置
				itemPosition = markerList.getChildAt(0).getTop();
			}
			
			// マーカーリスト
			List<Map<String, ?>> markerItems = new ArrayList<Map<String, ?>>();
			
			for (Highlight item : items) {
				// ハイライトマップを生成
				Map<String, Object> mapItem = new HashMap<String, Object>();
				
				// The color goes in as an object and is drawn by the view binder below, not as
				// text.
				mapItem.put("color", item.color);
				
				// はじめにハイライトのマーカーテキストを使う
				String text = item.text;
				
				// ハイライト用のマーカーテキストがない場合のみ検索
				if (TextUtils.isEmpty(text) &&
					userDataProvider != null) {
					// Only when the highlight has no stored text is the text fetched from the
					// provider for its start-to-end range.
					text = userDataProvider.getNoteText(item.startPosition, item.endPosition);
				}
				
				mapItem.put("text", text);
				if (item.startPosition < totalLength) {
					mapItem.put("position",
						ViewerStrings.getPositionText(getContext(), null, item.startPosition, totalLength)
					);
				}
				else {
					mapItem.put("position",
						getNoteLabel(item.startPosition)
					);
				}
				
				markerItems.add(mapItem);
			}
			
			// マーカーリスト
			SimpleAdapter adapter =
				new SimpleAdapter(
					getContext(), markerItems, R.layout.mor_index_list_item_marker,
					new String[] { "color", "text", "position" },
					new int[] { R.id.mor_marker_item_color, R.id.mor_marker_item_text, R.id.mor_marker_item_position }
				);
			adapter.setViewBinder(
				new SimpleAdapter.ViewBinder() {
					// Handles only the color view: a ColorIconView given an Integer gets that
					// color. Returning true skips SimpleAdapter's default binding, which is why
					// the map value is not bound as text; any other view returns false and gets
					// default text binding.
					public final boolean setViewValue(View v, Object x, String textRepresentation) {
						if (v.getId() == R.id.mor_marker_item_color) {
							if (x instanceof Integer &&
								v instanceof ColorIconView) {
								ColorIconView colorView = (ColorIconView)v;
								colorView.setColor((Integer)x);
							}
							return true;
						}
						return false;
					}
				}
			);
			markerList.setAdapter(adapter);
			
			// 既存の表示位置を復元
			markerList.setSelectionFromTop(listPosition, itemPosition);
			
			markerList.setVisibility(View.VISIBLE);
			markerText.setVisibility(View.INVISIBLE);
		}
		else {
			// ハイライトが無い場合
			markerList.setVisibility(View.INVISIBLE);
			markerText.setVisibility(View.VISIBLE);
		}
	}
	
	/** メモリスト更新 */
	private void refreshMemoList(View tabView) {
		// Rebuilds the memo rows with title, comment, position and marked text, keeping the scroll
		// offset as the other lists do.
		ListView memoList = (ListView)tabView.findViewById(R.id.list);
		TextView memoText = (TextView)tabView.findViewById(R.id.text);
		
		// ノート項目を取得
		List<Note> items =
			userDataProvider != null ? userDataProvider.getNotes() : null;
		
		// ノート項目数
		if (items != null && !items.isEmpty()) {
			// 既存の表示位置を保持しておく
			int listPosition = 0;
			int itemPosition = 0;
			if (memoList.getChildCount() > 0 ) {
				// 最上部のアイテム位置
				listPosition = memoList.getFirstVisiblePosition();
				// アイテムの開始位置
				itemPosition = memoList.getChildAt(0).getTop();
			}
			
			// メモリスト
			List<Map<String, ?>> memoItems = new ArrayList<Map<String, ?>>();
			
			for (Note item : items) {
				// アイテムマップを生成
				Map<String, String> mapItem = new HashMap<String, String>();
				
				mapItem.put("title", item.label);			// ノートのタイトル
				mapItem.put("content", item.comment);		// ノートの内容
				if (item.startPosition < totalLength) {
					mapItem.put("position",					// ノート位置
						ViewerStrings.getPositionText(getContext(), null, item.startPosition, totalLength)
					);
				}
				else {
					mapItem.put("position",					// ノート位置
						getNoteLabel(item.startPosition)
					);
				}
				mapItem.put("text", item.text);				// ノートのテキスト
				
				memoItems.add(mapItem);
			}
			
			// メモリスト
			SimpleAdapter adapter =
				new SimpleAdapter(
					getContext(), memoItems, R.layout.mor_index_list_item_memo,
					new String[] { "title", "content", "position", "text" },
					new int[] { R.id.mor_memo_item_title, R.id.mor_memo_item_content, R.id.mor_memo_item_position, R.id.mor_memo_item_text }
				);
			memoList.setAdapter(adapter);
			
			// 既存の表示位置を復元
			memoList.setSelectionFromTop(listPosition, itemPosition);
			
			memoList.setVisibility(View.VISIBLE);
			memoText.setVisibility(View.INVISIBLE);
		}
		else {
			// メモが無い場合
			memoList.setVisibility(View.INVISIBLE);
			memoText.setVisibility(View.VISIBLE);
		}
	}
	
	/** タブ表示更新 */
	private void showTab(String tabId) {
		// Stays 0 for an unknown tag. No content view has id 0, so every tab view would be hidden.
		int tabViewId = 0;
		
		if (tabId.equals(TAG_TOC)) {
			tabViewId = ID_TOC;
		}
		else if (tabId.equals(TAG_BOOKMARK)) {
			tabViewId = ID_BOOKMARK;
		}
		else if (tabId.equals(TAG_HIGHLIGHTER)) {
			tabViewId = ID_HIGHLIGHTER;
		}
		else if (tabId.equals(TAG_MEMO)) {
			tabViewId = ID_MEMO;
		}
		
		// 表示するView
		for (View tabView : tabViews) {
			// Makes only the view whose id matches the tab visible and hides all the others.
			if (tabView.getId() == tabViewId) {
				tabView.setVisibility(View.VISIBLE);
			}
			else {
				tabView.setVisibility(View.INVISIBLE);
			}
		}
	}
}
