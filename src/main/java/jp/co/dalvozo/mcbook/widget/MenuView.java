/*
 * Provides the reader's overlay menu: a top bar of buttons, a bottom bar holding a page slider,
 * and a strip of quick-access chips (memos, highlights, bookmarks, table of contents) that appears
 * while the slider is dragged. Touch events on the slider drive a mode state machine. Vertical
 * finger position picks a mode, refreshSliderState redraws the chips and quick-access line for
 * that mode, and onStopTrackingTouch jumps to the slider position or the nearest entry, or
 * resyncs, depending on the final mode. Positions are kept relative to an optional first section:
 * sectionStart and sectionEnd shift and scale values between absolute text pointers and slider
 * units. A TextSource, a PreferenceStore and the book tables must be set before dragging in
 * quick-access modes, because those paths read them without null checks.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import jp.co.dalvozo.mcbook.HistoryState;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.config.ConfigValue;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.content.ViewerUtils;
import jp.co.dalvozo.mcbook.interfaces.TextSource;
import jp.co.dalvozo.mcbook.interfaces.PreferenceStore;
import jp.co.dalvozo.mcbook.data.BookTables;
import jp.co.dalvozo.mcbook.data.NoteTable;
import jp.co.dalvozo.mcbook.data.TocTable;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.Highlight;
import jp.co.dalvozo.mcbook.preferences.Note;

/**
 * Also acts as click listener for the bar buttons, touch listener for the slider and both bars,
 * and change listener for the slider.
 */
public class MenuView extends FrameLayout implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Drag modes: EMPTY means a plain slider drag, MAIN means the finger is over the cancel area,
	 * and the other four pick a quick-access list.
	 */
	private static final int MENU_MODE_EMPTY = 0;
	private static final int MENU_MODE_MAIN = 1;
	private static final int MENU_MODE_TOC = 2;
	private static final int MENU_MODE_BOOKMARK = 3;
	private static final int MENU_MODE_MARKER = 4;
	private static final int MENU_MODE_MEMO = 5;

	/**
	 * Theme accent colour, read in setupViews; used for the position mark, the active quick-access
	 * item and the default label background.
	 */
	private int accentColor; 

	/**
	 * Pixel values read once from dimension resources in the constructor; positionPopup uses them
	 * to lift the popup above the finger and to size its margins.
	 */
	private final int popupOffset;
	private final int popupLayoutSize;


	/**
	 * Callbacks for slider use: onPositionSelected receives an absolute text position (section
	 * offset already added), and getPreviewText supplies the text for a quick-access preview.
	 */
	public interface SliderEventListener {
		/**
		 * スライダーの位置が選択された時のコールバック
		 */
		boolean onPositionSelected(int position);
		/**
		 * May return null; buildPreviewText formats null as an empty string.
		 */
		String getPreviewText(int position);
	}

	/**
	 * Button callbacks forwarded from onClick; each one is skipped when no listener is set.
	 */
	public interface MenuEventListener {
		/**
		 * 目次アイコンをタップした時のコールバック
		 */
		void onShowIndex();

		/**
		 * ホームアイコンをタップした時のコールバック
		 */
		void onHome();

		/**
		 * しおりアイコンをタップした時のコールバック
		 */
		void onAddBookmark();

		/**
		 * リストアイコンをタップした時のコールバック
		 */
		void onList();

		/**
		 * フォントダウンロードボタンをタップした時のコールバック
		 */
		void onDownloadFont();

		/**
		 * 履歴の戻る
		 */
		void onHistoryBack();
		/**
		 * 履歴の進む
		 */
		void onHistoryForward();
	}

	/**
	 * Set in setupViews, which can take a different context from the one given to the constructor.
	 */
	private Context context = null;
	/**
	 * Replaced each time setupViews runs, so any reference held to an old child view goes stale.
	 */
	public ViewGroup menuLayout = null;
	/**
	 * Must be set before any drag in a quick-access mode and before getSectionLength runs without
	 * sections, since both call it unchecked.
	 */
	public TextSource sheetController = null;
	public PageSelector pageSelector;
	/**
	 * Supplies the slider direction; when null, getDirection falls back to 1.
	 */
	private ConfigValue<Integer> valueControllers = null;
	private PositionMarkView positionMark;
	private TextView positionText;
	private TextView positionPopup = null;
	private View sliderFunctionLayout;
	private TextView memoView;
	private TextView markerView;
	private TextView bookmarkView;
	private TextView tocView;
	private TextView cancelView;

	/* データ */
	private PreferenceStore userDataController = null;
	/**
	 * Table of contents entries; a non-empty item list sets hasToc, which shows the TOC chip.
	 */
	private TocTable tableOfContents = null;
	/**
	 * Looked up by absolute text pointer in formatPositionLabel to label entries that lie past the
	 * current section.
	 */
	private NoteTable quickAccessTable = null;

	private PositionMarkView quickAccessPositionMark = null;
	private PositionLineView quickAccessPositionLine = null;
	private PositionLabelView quickAccessPositionLabel = null;
	private TextView quickAccessTitleText = null;
	private TextView quickAccessLabelText = null;
	private TextView quickAccessPreviewText = null;
	private TextView quickAccessPositionText = null;

	/* リスナ */
	private SliderEventListener sliderListener = null;
	/**
	 * Only the last listener set is kept; setting null silences the button callbacks.
	 */
	private MenuEventListener menuListener = null;

	/**
	 * Derived in setContentTables from the TOC item count and controls the TOC chip's visibility.
	 */
	private boolean hasToc = false;
	/**
	 * Current drag mode, written by onTouch and read by refreshSliderState and
	 * onStopTrackingTouch.
	 */
	private int menuMode = MENU_MODE_EMPTY;
	/**
	 * Mode seen by the previous refreshSliderState run; the position line is rebuilt only when
	 * menuMode differs from it.
	 */
	private int lastMenuMode = MENU_MODE_EMPTY;
	/**
	 * Section-relative position of the quick-access entry nearest the thumb, or -1 when none is
	 * selected; onStopTrackingTouch jumps there.
	 */
	private int quickAccessIndex = -1;
	/**
	 * Range of the first section in text pointers; both stay -1 unless the book has more than one
	 * section, and any negative value turns off offset and scaling.
	 */
	private int sectionStart = -1;
	private int sectionEnd = -1;
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch; while true, syncPosition does
	 * nothing.
	 */
	private boolean touchingPageSelector = false;

	public MenuView(Context context) {
		this(context, null);
	}

	public MenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Reads the popup dimensions before setupViews so positionPopup has them from the first touch
	 * onward.
	 */
	public MenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Turning off clipping lets children such as the popup and the fade animations draw
		// outside their own bounds.
		setClipChildren(false);

		popupOffset = getResources().getDimensionPixelOffset(R.dimen.mor_menu_position_popup_offset);
		popupLayoutSize = getResources().getDimensionPixelSize(R.dimen.mor_menu_position_popup_layout_size);

		// On this first call menuLayout is still null, so setupViews keeps its defaults and hides
		// both bars.
		setupViews(context);
	}

	/**
	 * Sets the page selector to one before the text tail and then to the tail itself; syncPosition
	 * then moves it to the display position unless the slider is being touched.
	 */
	private final Runnable updatePositionTask = new Runnable() {
		@Override
		public final void run() {
			if (sheetController != null && pageSelector != null) {
				// Both calls need sheetController and pageSelector, which is why the null check
				// above guards them.
				pageSelector.setPagePosition(sheetController.getTextPositionTail() - 1);
				pageSelector.setPagePosition(sheetController.getTextPositionTail());
				syncPosition();
			}
		}
	};

	/* 更新処理を予約する */
	public final void scheduleRefresh() {
		// Runs the refresh after 50 ms on the view's message queue; each call posts another run
		// and does not replace earlier ones.
		postDelayed(updatePositionTask, 50);
	}

	/* メニューを再構成する */
	public final void setupViews(Context context) {
		// Rebuilds the whole menu by inflating fresh layouts. Visible bars, position text and
		// slider max, progress and direction are copied from the old layout first, and the old
		// layout is removed at the end.
		this.context = context;
		this.accentColor = ViewerUtils.getThemeColor(this.context, R.attr.mcbookAccentColor);
		/*--------------------------------------------------------------------------------------------------------------
		 * 部品を生成して配置する
		 */
		View oldLayout = menuLayout;
		// Defaults used on the first call, when no previous layout exists: hidden bars, empty
		// text, max 0 so no slider restore, direction 1.
		boolean shown = false;
		String text = null;
		int max = 0;
		int progress = 0;
		int direction = 1;
		// The old views must be read here, before the new inflate reassigns menuLayout and the
		// field references.
		if (menuLayout != null) {
			shown = isShown();
			if (positionText.getText() != null) {
				text = positionText.getText().toString();
			}
			max = pageSelector.getMax();
			progress = pageSelector.getProgress();
			direction = pageSelector.getDirection();
		}

		/* メニュー本体 */
		addView(menuLayout = (ViewGroup) View.inflate(this.context, R.layout.mor_menu, null));

		/* スライダ下の入力機能部 */
		RelativeLayout.LayoutParams params = null;
		// The chip strip is placed above the bottom bar by a RelativeLayout rule, so the mor_menu
		// root is expected to be a RelativeLayout containing mor_menu_bottom_layout.
		View view = View.inflate(this.context, R.layout.mor_menu_slider_function, null);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, R.id.mor_menu_bottom_layout);
		menuLayout.addView(view, params);

		/* ポジションポップアップ */
		positionPopup = (TextView) View.inflate(this.context, R.layout.mor_menu_position_popup, null);
		// The popup starts INVISIBLE and not GONE, so it keeps its measured size, which
		// positionPopup reads to centre it.
		positionPopup.setVisibility(View.INVISIBLE);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		menuLayout.addView(positionPopup, params);


		/* 各種コンポーネントの参照を取得 */
		pageSelector = (PageSelector) menuLayout.findViewById(R.id.mor_menu_page_selector);
		positionText = (TextView) menuLayout.findViewById(R.id.mor_menu_position_text);
		positionMark = (PositionMarkView) menuLayout.findViewById(R.id.mor_menu_position_mark);
		positionMark.setMarkColor(this.accentColor);

		sliderFunctionLayout = menuLayout.findViewById(R.id.mor_menu_slider_function_layout);
		memoView = (TextView) menuLayout.findViewById(R.id.mor_menu_slider_memo);
		markerView = (TextView) menuLayout.findViewById(R.id.mor_menu_slider_marker);
		bookmarkView = (TextView) menuLayout.findViewById(R.id.mor_menu_slider_bookmark);
		tocView = (TextView) menuLayout.findViewById(R.id.mor_menu_slider_toc);
		cancelView = (TextView) menuLayout.findViewById(R.id.mor_menu_slider_cancel);
		// Background tint is applied only on API 21 and later; on older devices the chips keep
		// their plain backgrounds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int[][] states = new int[][]{ new int[]{} };
			int[] colors = new int[]{ ViewerUtils.getThemeColor(this.context, R.attr.mcbookAccentColor) };
			ColorStateList tintList = new ColorStateList(states, colors);
			CompatUtils.setBackgroundTintCompat(memoView, tintList);
			CompatUtils.setBackgroundTintCompat(markerView, tintList);
			CompatUtils.setBackgroundTintCompat(bookmarkView, tintList);
			CompatUtils.setBackgroundTintCompat(tocView, tintList);
			CompatUtils.setBackgroundTintCompat(cancelView, tintList);
		}

		quickAccessPositionMark = (PositionMarkView) menuLayout.findViewById(R.id.mor_menu_slider_quick_access_position_mark);
		// Quick-access views take their colours from the theme's primary and secondary text
		// colours; the active item uses the accent.
		quickAccessPositionMark.setMarkColor(ViewerUtils.getThemeColor(this.context, android.R.attr.textColorPrimary));

		quickAccessPositionLine = (PositionLineView) menuLayout.findViewById(R.id.mor_menu_slider_quick_access_position_line);
		quickAccessPositionLine.setItemColor(ViewerUtils.getThemeColor(this.context, android.R.attr.textColorSecondary));
		quickAccessPositionLine.setActiveItemColor(this.accentColor);

		quickAccessPositionLabel = (PositionLabelView) menuLayout.findViewById(R.id.mor_menu_slider_quick_access_position_label);
		quickAccessPositionLabel.setLabelTextColor(Color.WHITE);

		quickAccessTitleText = (TextView) menuLayout.findViewById(R.id.mor_menu_slider_quick_access_title_text);
		quickAccessLabelText = (TextView) menuLayout.findViewById(R.id.mor_menu_slider_quick_access_label_text);
		quickAccessPreviewText = (TextView) menuLayout.findViewById(R.id.mor_menu_slider_quick_access_preview_text);
		quickAccessPositionText = (TextView) menuLayout.findViewById(R.id.mor_menu_slider_quick_access_position_text);

		/* ボタン類にイベントを設定 */
		menuLayout.findViewById(R.id.mor_menu_show_index_btn).setOnClickListener(this);
		menuLayout.findViewById(R.id.mor_menu_history_back_btn).setOnClickListener(this);
		menuLayout.findViewById(R.id.mor_menu_history_forward_btn).setOnClickListener(this);
		menuLayout.findViewById(R.id.mor_menu_home_btn).setOnClickListener(this);
		menuLayout.findViewById(R.id.mor_menu_add_bookmark_btn).setOnClickListener(this);
		menuLayout.findViewById(R.id.mor_menu_list).setOnClickListener(this);
		menuLayout.findViewById(R.id.mor_menu_download_font_layout).setOnClickListener(this);
		pageSelector.setOnSeekBarChangeListener(this);
		pageSelector.setOnTouchListener(this);
		menuLayout.findViewById(R.id.mor_menu_top_layout).setOnTouchListener(this);
		menuLayout.findViewById(R.id.mor_menu_bottom_layout).setOnTouchListener(this);

		/* 表示状態を復元 */
		if (shown == false) {
			// Called without animation so a rebuild does not play a slide-out; on the first call
			// this hides both bars.
			hideBars(false);
		}
		// A max of 0 means there was no earlier slider state, so the new selector keeps its layout
		// defaults.
		if (max > 0) {
			pageSelector.setMax(max);
			pageSelector.setProgress(progress);
			pageSelector.setDirection(direction);
		}
		positionText.setText(text);

		/* 旧メニューは不要なので削除しておく */
		if (oldLayout != null) {
			// Removes the old layout from whichever parent holds it; with the new one already
			// added, the menu is never left without content.
			ViewParent parent = oldLayout.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(oldLayout);
			}
		}
	}

	/**
	 * ポジション表示などの表示用文字列を作成する
	 */
	private String formatPositionLabel(int position, int maxValue, boolean quickaccess) {
		String ret;
		// Quick-access entries at or past the section length belong to another section, so they
		// are labelled with the matching note label looked up by absolute pointer
		// (quickAccessIndex plus offset) instead of a percentage. This branch reads the
		// quickAccessIndex field, not the position argument.
		if (quickaccess && quickAccessIndex >= getSectionLength()) {
			String noteText = "";
			if (quickAccessTable != null) {
				NoteTable.NoteEntry entry = quickAccessTable.findByPointer(quickAccessIndex + getSectionOffset());
				if (entry != null) {
					noteText = entry.label;
				}
			}
			ret = getResources().getString(R.string.mor_menu_quick_access_position_note_format, noteText);
		} else {
			// Percentage of maxValue in float; for example position 250 with maxValue 500 gives
			// 50.0 before formatting. The float division means a maxValue of 0 does not throw.
			float pos = (position * 100f / maxValue);
			ret = getContext().getString(R.string.mor_common_position_value_format, pos);
		}
		return ret;
	}

	/* ポジション文字列を更新する */
	private void updatePositionText(int position) {
		// Writes the same percentage, relative to the section length, to both the bar's position
		// text and the floating popup.
		String positionStr = formatPositionLabel(position, getSectionLength(), false);

		positionText.setText(positionStr);
		positionPopup.setText(positionStr);
	}

	/* ポジションポップアップを移動する */
	private void positionPopup(int x, int y) {
		// x and y arrive in screen coordinates from onTouch and are used as margins inside this
		// view.
		final int layoutWidth = getWidth();
		final int layoutHeight = getHeight();
		final int itemWidth = positionPopup.getWidth();
		final int itemHeight = positionPopup.getHeight();

		// Centres the popup horizontally on the finger and lifts it by half its height plus
		// popupOffset. For example, with a layout width of 1000 and a popup width of 200, x = 950
		// becomes 850 and is then clamped to 800.
		x -= itemWidth / 2;
		y += -itemHeight / 2 - popupOffset;
		// The right edge is clamped first and the left edge second, so a popup wider than the
		// layout ends up at x = 0.
		if (x > layoutWidth - itemWidth) {
			x = layoutWidth - itemWidth;
		}
		if (x < 0) {
			x = 0;
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) positionPopup.getLayoutParams();
		// Right and bottom margins use the fixed popupLayoutSize, so the popup's box has that size
		// whatever its text.
		params.setMargins(x, y, layoutWidth - (x + popupLayoutSize), layoutHeight - (y + popupLayoutSize));
		positionPopup.setLayoutParams(params);
	}

	/* ポジションポップアップを表示する */
	private void showPopup() {
		// The fade runs only on a real change, so repeated calls during ACTION_MOVE do not restart
		// it.
		if (positionPopup.getVisibility() != View.VISIBLE) {
			positionPopup.setVisibility(View.VISIBLE);
			positionPopup.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mor_fade_in));
		}
	}

	/* ポジションポップアップを非表示にする */
	private void hidePopup() {
		// Set INVISIBLE rather than GONE, so the popup keeps its size for the next positionPopup
		// call.
		if (positionPopup.getVisibility() == View.VISIBLE) {
			positionPopup.setVisibility(View.INVISIBLE);
			positionPopup.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mor_fade_out));
		}
	}

	/* 使い方ポップアップを表示する */
	private void showSliderUsage() {
		// The usage hint is optional in the layout; a missing view is skipped.
		View slider = menuLayout.findViewById(R.id.mor_menu_slider_usage);
		if (slider != null && slider.getVisibility() != View.VISIBLE) {
			slider.setVisibility(View.VISIBLE);
			slider.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mor_fade_in));
		}
	}

	/* 使い方ポップアップを隠す */
	private void hideSliderUsage() {
		View slider = menuLayout.findViewById(R.id.mor_menu_slider_usage);
		if (slider != null && slider.getVisibility() == View.VISIBLE) {
			slider.setVisibility(View.INVISIBLE);
			slider.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mor_fade_out));
		}
	}

	/* スライダに関する状態を更新する */
	private void refreshSliderState() {
		// Redraws everything that depends on menuMode: chip visibility and selection, fades of the
		// chip strip, top bar and quick-access panel, and, in the four list modes, the entry
		// nearest the thumb with its labels. It ends by saving menuMode to lastMenuMode.
		int lineCount = 0;
		int progress;
		String noteText = null;
		String positionText = null;
		String previewText = null;
		int color = Color.TRANSPARENT;

		List<Bookmark> dataBookmarks = null;
		List<Highlight> dataHighlights = null;
		List<Note> dataMemos = null;
		// Without a PreferenceStore all three lists stay null, which hides the memo, marker and
		// bookmark chips.
		if (userDataController != null) {
			dataBookmarks = userDataController.getBookmarks();
			dataHighlights = userDataController.getHighlights();
			dataMemos = userDataController.getNotes();
		}

		// Each chip is shown only when its list has at least one entry and is marked selected only
		// when it matches the current mode.
		if (dataMemos != null && dataMemos.size() > 0) {
			/* めも */
			memoView.setVisibility(View.VISIBLE);
			if (menuMode == MENU_MODE_MEMO) {
				memoView.setSelected(true);
			} else {
				memoView.setSelected(false);
			}
		} else {
			memoView.setVisibility(View.GONE);
		}

		if (dataHighlights != null && dataHighlights.size() > 0) {
			/* ハイライト */
			markerView.setVisibility(View.VISIBLE);
			if (menuMode == MENU_MODE_MARKER) {
				markerView.setSelected(true);
			} else {
				markerView.setSelected(false);
			}
		} else {
			markerView.setVisibility(View.GONE);
		}

		if (dataBookmarks != null && dataBookmarks.size() > 0) {
			/* しおり */
			bookmarkView.setVisibility(View.VISIBLE);
			if (menuMode == MENU_MODE_BOOKMARK) {
				bookmarkView.setSelected(true);
			} else {
				bookmarkView.setSelected(false);
			}
		} else {
			bookmarkView.setVisibility(View.GONE);
		}

		if (hasToc) {
			/* 目次 */
			tocView.setVisibility(View.VISIBLE);
			if (menuMode == MENU_MODE_TOC) {
				tocView.setSelected(true);
			} else {
				tocView.setSelected(false);
			}
		} else {
			tocView.setVisibility(View.GONE);
		}

		// The cancel chip is always visible and is selected when the finger is over the strip but
		// not over any list chip.
		if (menuMode == MENU_MODE_MAIN) {
			cancelView.setSelected(true);
		} else {
			cancelView.setSelected(false);
		}

		/* スライダ下の入力機能部のアニメーション */
		View goAppear = menuLayout.findViewById(R.id.mor_menu_slider_function_layout);
		// The chip strip fades in during any non-EMPTY mode and out again in EMPTY; the top bar
		// below does the opposite, so the two never show together.
		if (goAppear instanceof View) {
			if (menuMode != MENU_MODE_EMPTY) {
				if (goAppear.getVisibility() != View.VISIBLE) {
					goAppear.setVisibility(View.VISIBLE);
					AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setDuration(200);
					goAppear.setAnimation(animation);
				}
			} else {
				if (goAppear.getVisibility() == View.VISIBLE) {
					goAppear.setVisibility(View.INVISIBLE);
					AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
					animation.setDuration(200);
					goAppear.setAnimation(animation);
				}
			}
		}

		/* メニュー上段部分のアニメーション */
		goAppear = menuLayout.findViewById(R.id.mor_menu_top_layout);
		// The top bar fades out while a chip mode is active, freeing that area for the
		// quick-access panel.
		if (goAppear instanceof View) {
			if (menuMode != MENU_MODE_EMPTY) {
				if (goAppear.getVisibility() == View.VISIBLE) {
					goAppear.setVisibility(View.INVISIBLE);
					AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
					animation.setDuration(200);
					goAppear.setAnimation(animation);
				}
			} else {
				if (goAppear.getVisibility() != View.VISIBLE) {
					goAppear.setVisibility(View.VISIBLE);
					AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setDuration(200);
					goAppear.setAnimation(animation);
				}
			}
		}

		/* スライダ上のクイックアクセス機能のアニメーション */
		goAppear = menuLayout.findViewById(R.id.mor_menu_slider_quick_access_layout);
		if (goAppear instanceof View) {
			// The quick-access panel shows only in the four list modes, not in MAIN or EMPTY.
			if (menuMode == MENU_MODE_MARKER || menuMode == MENU_MODE_BOOKMARK || menuMode == MENU_MODE_MEMO || menuMode == MENU_MODE_TOC) {
				if (goAppear.getVisibility() != View.VISIBLE) {
					goAppear.setVisibility(View.VISIBLE);
					AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setDuration(200);
					goAppear.setAnimation(animation);
				}
			} else {
				if (goAppear.getVisibility() == View.VISIBLE) {
					goAppear.setVisibility(View.INVISIBLE);
					AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
					animation.setDuration(200);
					goAppear.setAnimation(animation);
				}
			}
		}

		/* スライダ上のクイックアクセス機能の入力機能部を更新 */
		if (menuMode == MENU_MODE_MARKER || menuMode == MENU_MODE_BOOKMARK || menuMode == MENU_MODE_MEMO || menuMode == MENU_MODE_TOC) {
			// The line's range, markers and separators are rebuilt only when the mode has just
			// changed, not on every move event.
			if (menuMode != lastMenuMode) {
				int posMax = -1;
				int separators[] = null;

				switch (menuMode) {
				// TOC positions are measured against the section length only, with separators at
				// both ends.
				case MENU_MODE_TOC:
					posMax = getSectionLength();
					separators = new int[] { 0, posMax };
					break;
				case MENU_MODE_MARKER:
				case MENU_MODE_BOOKMARK:
				case MENU_MODE_MEMO:
					// User data spans the whole text. For example, with a section of 100 to 600
					// and a last text position of 1000, posMax is 900 and the separators are 0,
					// 500 and 900, marking where the section ends.
					posMax = sheetController.getLastTextPosition() - getSectionOffset();
					if (sectionStart >= 0 && sectionEnd >= 0) {
						separators = new int[] { 0, sectionEnd - getSectionOffset(), sheetController.getLastTextPosition() - getSectionOffset() };
					} else {
						separators = new int[] { 0, posMax };
					}
					break;
				}

				int positions[] = null;
				switch (menuMode) {
				case MENU_MODE_TOC:
					TocTable.TocEntry[] entries = (tableOfContents != null) ? tableOfContents.items : null;
					if (entries != null && entries.length > 0) {
						positions = new int[entries.length];
						// Each entry's pointer is shifted by the section offset so it sits on the
						// same scale as the line.
						for (int i = 0; i < entries.length; i += 1) {
							positions[i] = entries[i].textPointer - getSectionOffset();
						}
					}
					break;
				case MENU_MODE_MARKER:
					if (dataHighlights != null) {
						lineCount = dataHighlights.size();
						if (lineCount > 0) {
							positions = new int[lineCount];
							for (int i = 0; i < lineCount; i += 1) {
								positions[i] = dataHighlights.get(i).startPosition - getSectionOffset();
							}
						}
					}
					break;
				case MENU_MODE_BOOKMARK:
					if (dataBookmarks != null) {
						lineCount = dataBookmarks.size();
						if (lineCount > 0) {
							positions = new int[lineCount];
							for (int i = 0; i < lineCount; i += 1) {
								positions[i] = dataBookmarks.get(i).position - getSectionOffset();
							}
						}
					}
					break;
				case MENU_MODE_MEMO:
					if (dataMemos != null) {
						lineCount = dataMemos.size();
						if (lineCount > 0) {
							positions = new int[lineCount];
							for (int i = 0; i < lineCount; i += 1) {
								positions[i] = dataMemos.get(i).startPosition - getSectionOffset();
							}
						}
					}
					break;
				}
				quickAccessPositionLine.setMaxValue(posMax);
				quickAccessPositionLine.setValueList(positions);
				quickAccessPositionLine.setSeparatorList(separators);

				quickAccessPositionMark.setCurrentValue(sheetController.getDisplayTextPosition());
				quickAccessPositionMark.setMaxValue(posMax);

				quickAccessPositionLabel.setMaxValue(posMax);
			}

			// The direction is applied on every refresh, so a change in the config value shows
			// without a mode switch.
			int valueDirection = getDirection();
			quickAccessPositionLine.setDirection(valueDirection);
			quickAccessPositionMark.setDirection(valueDirection);
			quickAccessPositionLabel.setDirection(valueDirection);

			// Starts from the slider's page position, which is relative to the section.
			progress = pageSelector.getPagePosition();
			if (menuMode == MENU_MODE_MEMO || menuMode == MENU_MODE_MARKER || menuMode == MENU_MODE_BOOKMARK) {
				if (sectionStart >= 0 && sectionEnd >= 0) {
					// Scales the slider value from section units to whole-text units for user
					// data. For example, 250 in a 500-long section with a last position of 1000
					// becomes 500.
					progress = (int) ((float) progress * sheetController.getLastTextPosition() / getSectionLength());
				}
			}

			// Picks the entry nearest the scaled progress; the strict comparison keeps the first
			// entry on ties, and an empty list leaves index at -1.
			int[] positions = quickAccessPositionLine.getValueList();
			int min = Integer.MAX_VALUE;
			int index = -1;
			for (int i = 0; i < positions.length; i += 1) {
				int diff = Math.abs(positions[i] - progress);
				if (diff < min) {
					index = i;
					min = diff;
				}
			}
			// From here on, progress holds the list index of the nearest entry and no longer a
			// text position.
			progress = index;

			quickAccessPositionLine.setSelectedIndex(progress);

			// Reset first, so that when no entry matches, the label shows no selection and
			// onStopTrackingTouch does nothing.
			quickAccessIndex = -1;
			int titleText = 0;
			switch (menuMode) {
			case MENU_MODE_TOC: {
				titleText = R.string.mor_menu_slider_toc;
				TocTable.TocEntry[] entries = (tableOfContents != null) ? tableOfContents.items : null;
				// Stores the entry's section-relative position in quickAccessIndex, which drives
				// the label, the percentage text and the jump on release.
				if (entries != null && progress >= 0 && progress < entries.length) {
					TocTable.TocEntry entry = entries[progress];
					quickAccessIndex = entry.textPointer - getSectionOffset();
					positionText = formatPositionLabel(quickAccessIndex, getSectionLength(), false);

					noteText = entry.title; 
				}
				break;
			}
			case MENU_MODE_MARKER:
				titleText = R.string.mor_menu_slider_marker;
				if (dataHighlights != null && progress >= 0 && progress < dataHighlights.size()) {
					Highlight highlight = dataHighlights.get(progress);
					quickAccessIndex = highlight.startPosition - getSectionOffset();
					positionText = formatPositionLabel(quickAccessIndex, getSectionLength(), true);
					color = highlight.color;

					noteText = highlight.text;
					// A highlight with no text of its own falls back to the note text stored for
					// its start-to-end range.
					if (TextUtils.isEmpty(noteText) && userDataController != null) {
						noteText = userDataController.getNoteText(highlight.startPosition, highlight.endPosition);
					}

					previewText = buildPreviewText(quickAccessIndex + getSectionOffset());
				}
				break;
			case MENU_MODE_BOOKMARK:
				titleText = R.string.mor_menu_slider_bookmark;
				if (dataBookmarks != null && progress >= 0 && progress < dataBookmarks.size()) {
					Bookmark bookmark = dataBookmarks.get(progress);
					quickAccessIndex = bookmark.position - getSectionOffset();
					positionText = formatPositionLabel(quickAccessIndex, getSectionLength(), true);

					noteText = bookmark.label;

					previewText = buildPreviewText(quickAccessIndex + getSectionOffset());
				}
				break;
			case MENU_MODE_MEMO:
				titleText = R.string.mor_menu_slider_memo;
				if (dataMemos != null && progress >= 0 && progress < dataMemos.size()) {
					Note memo = dataMemos.get(progress);
					quickAccessIndex = memo.startPosition - getSectionOffset();
					positionText = formatPositionLabel(quickAccessIndex, getSectionLength(), true);

					noteText = memo.text;

					previewText = buildPreviewText(quickAccessIndex + getSectionOffset());
				}
				break;
			}

			/* ポジション表示部の更新 */
			quickAccessPositionLabel.setCurrentValue(quickAccessIndex);
			quickAccessPositionLabel.setLabel(noteText);
			// A highlight carries its own colour, so its label shows black text on that colour;
			// every other entry shows white text on the accent colour.
			quickAccessPositionLabel.setLabelTextColor((color != Color.TRANSPARENT) ? Color.BLACK : Color.WHITE);
			quickAccessPositionLabel.setLabelBackgroundColor((color != Color.TRANSPARENT) ? color : accentColor);

			/* ラベルを表示 */
			if (titleText != 0) {
				quickAccessTitleText.setText(titleText);
			} else {
				quickAccessTitleText.setText(null);
			}
			quickAccessLabelText.setText(noteText);
			quickAccessPreviewText.setText(previewText);
			quickAccessPositionText.setText(positionText);
		}

		// Saved even in EMPTY and MAIN modes, so returning to a list mode always counts as a
		// change and rebuilds the line.
		lastMenuMode = menuMode;
	}

	/**
	 * プレビューテキストを作成する
	 */
	private String buildPreviewText(int position) {
		// Returns an empty string without a slider listener; otherwise the listener's text, or an
		// empty string if it returns null, goes through the preview format.
		String preview = "";

		if (sliderListener != null) {
			preview = sliderListener.getPreviewText(position);
			preview = getContext().getString(R.string.mor_common_preview_format, preview != null ? preview : "");
		}

		return preview;
	}

	/**
	 * 履歴ボタン状態を更新する
	 */
	public final void updateHistoryButtons(HistoryState state) {
		// state must not be null; each history button is enabled and coloured with the accent or
		// the disabled theme colour to match it.
		boolean enabled;

		View buttonView = this.menuLayout.findViewById(R.id.mor_menu_history_back_btn);
		if (buttonView instanceof TextView) {
			// Buttons are updated only when the view found is a TextView, since the colour change
			// needs setTextColor.
			enabled = state.canGoBack();
			buttonView.setEnabled(enabled);
			((TextView) buttonView).setTextColor(ViewerUtils.getThemeColor(this.context, (enabled? R.attr.mcbookAccentColor : R.attr.mcbookDisabledColor)));
		}

		buttonView = this.menuLayout.findViewById(R.id.mor_menu_history_forward_btn);
		if (buttonView instanceof TextView) {
			enabled = state.canGoForward();
			buttonView.setEnabled(enabled);
			((TextView) buttonView).setTextColor(ViewerUtils.getThemeColor(this.context, (enabled? R.attr.mcbookAccentColor : R.attr.mcbookDisabledColor)));
		}
	}

	/**
	 * メニューの上下のバーを隠す
	 * @return バーの表示・非表示が変わったらtrue
	 */
	public final boolean hideBars(boolean animation) {
		// Hides the top and bottom bars and returns true if either was visible; calling it again
		// returns false.
		boolean changed = false;

		/* 頭バーを隠す */
		View menuBar = menuLayout.findViewById(R.id.mor_menu_top_layout);
		if (menuBar.getVisibility() == View.VISIBLE) {
			changed = true;
			menuBar.setVisibility(View.INVISIBLE);
			// Plays a slide-out only when asked; without animation the bars just vanish, which
			// setupViews relies on.
			if (animation) {
				menuBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mor_menu_slide_out_top));
			}
		}

		/* お尻バーを隠す */
		menuBar = menuLayout.findViewById(R.id.mor_menu_bottom_layout);
		if (menuBar.getVisibility() == View.VISIBLE) {
			changed = true;
			menuBar.setVisibility(View.INVISIBLE);
			if (animation) {
				menuBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mor_menu_slide_out_bottom));
			}
		}

		return changed;
	}

	public final void syncPosition() {
		/* ページセレクタタッチ時には処理しない */
		if (touchingPageSelector) {
			// While the user drags, the slider and labels are left alone so the dragged position
			// is not overwritten.
			return;
		}

		// Moves the position mark, slider and labels to the reader's display position, scaled to
		// the section length.
		if (sheetController != null) {
			int position = sheetController.getDisplayTextPosition();

			positionMark.setCurrentValue(position);
			positionMark.setMaxValue(getSectionLength());
			positionMark.setDirection(getDirection());

			pageSelector.setPagePosition(position);
			updatePositionText(position);
		}
	}

	/**
	 * Without sections the whole text length is used. For example, with sections 100 to 600 it
	 * returns 500 and getSectionOffset returns 100.
	 */
	public int getSectionLength() {
		if (sectionStart >= 0 && sectionEnd >= 0) {
			return sectionEnd - sectionStart;
		} else {
			return sheetController.getLastTextPosition();
		}
	}

	/**
	 * Added to slider values to turn them into absolute text positions and subtracted to go back.
	 */
	private int getSectionOffset() {
		if (sectionStart >= 0 && sectionEnd >= 0) {
			return sectionStart;
		} else {
			return 0;
		}
	}
 
	/**
	 * Defaults to 1 when no config value is set.
	 */
	public int getDirection() {
		int direction = 1;
		if (valueControllers != null) {
			direction = valueControllers.getValue();
		}
		return direction;
	}

	/**
	 * Overrides View.isShown to mean that at least one of the two bars is VISIBLE, so it no longer
	 * reflects this view's own attachment or visibility.
	 */
	@Override
	public boolean isShown() {
		boolean result = false;

		View menuBar = menuLayout.findViewById(R.id.mor_menu_top_layout);
		if (menuBar.getVisibility() == View.VISIBLE) {
			result = true;
		} else if (menuLayout.findViewById(R.id.mor_menu_bottom_layout).getVisibility() == View.VISIBLE) {
			result = true;
		}

		return result;
	}

	/**
	 * Sends each button id to its matching MenuEventListener callback; ids not matched and a
	 * missing listener are ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.mor_menu_add_bookmark_btn) {
			/* ブックマーク付加ボタン */
			if (menuListener != null) {
				menuListener.onAddBookmark();
			}
			return;
		} else if (v.getId() == R.id.mor_menu_show_index_btn) {
			/* 目次ボタン */
			if (menuListener != null) {
				menuListener.onShowIndex();
			}
			return;
		} else if (v.getId() == R.id.mor_menu_list) {
			/* リストボタン */
			if (menuListener != null) {
				menuListener.onList();
			}
			return;
		} else if (v.getId() == R.id.mor_menu_home_btn) {
			/* ホームボタン */
			if (menuListener != null) {
				menuListener.onHome();
			}
			return;
		} else if (v.getId() == R.id.mor_menu_history_back_btn) {
			/* 履歴の戻る */
			if (menuListener != null) {
				menuListener.onHistoryBack();
			}
			return;
		} else if (v.getId() == R.id.mor_menu_history_forward_btn) {
			/* 履歴の進む */
			if (menuListener != null) {
				menuListener.onHistoryForward();
			}
			return;
		} else if (v.getId() == R.id.mor_menu_download_font_layout) {
			/* フォントダウンロード */
			if (menuListener != null) {
				menuListener.onDownloadFont();
			}
			return;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags update the text; setProgress calls from code fall through.
		if (fromUser) {
			// In a plain drag the text follows the slider; in any chip mode it keeps showing the
			// reader's current display position.
			if (menuMode == MENU_MODE_EMPTY) {
				int position;
				if (seekBar instanceof PageSelector) {
					position = ((PageSelector) seekBar).getPagePosition();
				} else {
					position = progress;
				}
				updatePositionText(getSectionOffset() + position);
			} else {
				// The section offset is added here too, on top of the display position.
				int position = sheetController.getDisplayTextPosition();
				updatePositionText(getSectionOffset() + position);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// The mark is shown only during a drag and hidden again in onStopTrackingTouch.
		positionMark.setVisibility(View.VISIBLE);

		setTouchingPageSelector(true);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// menuMode still holds the mode chosen during the drag, because the ACTION_UP branch of
		// onTouch, which runs before the SeekBar's own handling, leaves it unchanged.
		positionMark.setVisibility(View.INVISIBLE);

		setTouchingPageSelector(false);

		int position;

		// The final mode decides the result: EMPTY jumps to the slider position, MAIN jumps
		// nowhere and resyncs, and a list mode jumps to the selected entry.
		switch (menuMode) {
		case MENU_MODE_EMPTY:
			position = seekBar.getProgress();
			if (seekBar instanceof PageSelector) {
				position = ((PageSelector) seekBar).getPagePosition();
			}

			if (sliderListener != null) {
				sliderListener.onPositionSelected(getSectionOffset() + position);
			}
			break;
		// Cancelling puts the slider back at the reading position, since syncPosition now runs
		// with touching cleared.
		case MENU_MODE_MAIN:
			syncPosition();
			break;
		case MENU_MODE_TOC:
		case MENU_MODE_BOOKMARK:
		case MENU_MODE_MARKER:
		case MENU_MODE_MEMO:
			// Nothing happens when no entry was selected (-1).
			position = quickAccessIndex;
			if (position >= 0) {
				if (sliderListener != null) {
					sliderListener.onPositionSelected(getSectionOffset() + position);
				}

				// An entry at or past the section length lies outside the shown section, so the
				// slider is resynced to the reading position.
				if (sectionStart >= 0 && sectionEnd >= 0) {
					if (quickAccessIndex >= getSectionLength()) {
						syncPosition();
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only slider touches are handled; the listener returns false for them so the SeekBar
		// still gets each event, and returns true for the two bars so touches there are consumed.
		boolean ret = true;

		if (view.getId() == R.id.mor_menu_page_selector) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Touches are ignored while both bars are hidden, leaving the mode and popup as
				// they were.
				if (isShown() == false) {
					break;
				}

				int x;
				int y;

				x = Math.round(event.getX());
				y = Math.round(event.getY());

				if (view instanceof PageSelector) {
					PageSelector pageSelector = (PageSelector) view; 
					// A mirrored selector has a flipped x axis, so x is flipped to match where the
					// thumb is drawn.
					if (pageSelector.mirrored) {
						x = view.getWidth() - x;
					}
				}

				Rect rect = new Rect();
				// Converts to screen coordinates so they can be compared with the chips' global
				// rectangles and used as popup margins.
				if (view.getGlobalVisibleRect(rect)) {
					x += rect.left;
					y += rect.top;
				}

				showSliderUsage();
				positionPopup(x, y);
				showPopup();

				// Every new drag starts as a plain slider drag, with no chip mode left over from
				// the last one.
				menuMode = MENU_MODE_EMPTY;
				refreshSliderState();

				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (isShown() == false) {
					break;
				}

				int x;
				int y;

				x = Math.round(event.getX());
				y = Math.round(event.getY());

				if (view instanceof PageSelector) {
					PageSelector pageSelector = (PageSelector) view; 
					if (pageSelector.mirrored) {
						x = view.getWidth() - x;
					}
				}

				Rect rect = new Rect();
				if (view.getGlobalVisibleRect(rect)) {
					x += rect.left;
					y += rect.top;
				}

				/* 選択エリア判定 */
				sliderFunctionLayout.getGlobalVisibleRect(rect);
				// Only the vertical coordinate is tested: above the bottom of the chip strip
				// selects a chip or cancel, anywhere lower means a plain drag.
				if (y < rect.bottom) {
					int checkPosition = MENU_MODE_MAIN;

					// The do-while(false) loop is a block that break can leave at the first hit;
					// chips are checked in the order memo, marker, bookmark, TOC, and hidden chips
					// are skipped.
					do {
						if (memoView.getVisibility() == View.VISIBLE) {
							memoView.getGlobalVisibleRect(rect);
							if (y >= rect.top && y < rect.bottom) {
								checkPosition = MENU_MODE_MEMO;
								break;
							}
						}
						if (markerView.getVisibility() == View.VISIBLE) {
							markerView.getGlobalVisibleRect(rect);
							if (y >= rect.top && y < rect.bottom) {
								checkPosition = MENU_MODE_MARKER;
								break;
							}
						}
						if (bookmarkView.getVisibility() == View.VISIBLE) {
							bookmarkView.getGlobalVisibleRect(rect);
							if (y >= rect.top && y < rect.bottom) {
								checkPosition = MENU_MODE_BOOKMARK;
								break;
							}
						}
						if (tocView.getVisibility() == View.VISIBLE) {
							tocView.getGlobalVisibleRect(rect);
							if (y >= rect.top && y < rect.bottom) {
								checkPosition = MENU_MODE_TOC;
								break;
							}
						}
					} while (false);

					// A finger inside the strip but over no visible chip falls back to MAIN, the
					// cancel area.
					menuMode = checkPosition;
				} else {
					// Below the strip the drag is plain again, even after a chip was chosen
					// earlier in the same gesture.
					menuMode = MENU_MODE_EMPTY;
				}

				// The popup moves with the finger in every mode but is shown only in a plain drag.
				positionPopup(x, y);
				if (menuMode == MENU_MODE_EMPTY) {
					showSliderUsage();
					showPopup();
				} else {
					hideSliderUsage();
					hidePopup();
				}

				refreshSliderState();

				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				// Hides the hint, popup and chip strip and restores the top bar, but leaves
				// menuMode for onStopTrackingTouch to read.
				if (isShown() == false) {
					break;
				}

				hideSliderUsage();

				hidePopup();

				View goAppear = menuLayout.findViewById(R.id.mor_menu_slider_function_layout);
				if (goAppear instanceof View) {
					if (goAppear.getVisibility() == View.VISIBLE) {
						goAppear.setVisibility(View.INVISIBLE);
						AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
						animation.setDuration(200);
						goAppear.setAnimation(animation);
					}
				}

				goAppear = menuLayout.findViewById(R.id.mor_menu_top_layout);
				if (goAppear instanceof View) {
					if (goAppear.getVisibility() != View.VISIBLE) {
						goAppear.setVisibility(View.VISIBLE);
						AlphaAnimation animation = new AlphaAnimation(0f, 1.0f);
						animation.setDuration(200);
						goAppear.setAnimation(animation);
					}
				}

				break;
			}
			}

			// Returning false lets the SeekBar also run its own handling, including the tracking
			// callbacks.
			ret = false;
		} else {
			// Touches on the top and bottom bars are consumed here.
			ret = true;
		}

		return ret;
	}

	/* セットアップ */
	public void setValueControllers(ConfigValue<Integer> controllers) {
		// The direction is read from this value on each getDirection call, not copied.
		this.valueControllers = controllers;
	}
	public void setSheetController(TextSource controller) {
		this.sheetController = controller;
	}
	public void setUserDataController(PreferenceStore controller) {
		this.userDataController = controller;
	}
	public void setContentTables(BookTables tables) {
		// A null argument leaves the tables and section range unchanged, yet hasToc is still
		// recomputed below.
		if (tables != null) {
			this.tableOfContents = tables.linkMokujiTable;
			this.quickAccessTable = tables.noteTable;

			// A section range is set only when there are at least two sections, and then it is the
			// first one's; with one section the range is cleared, and with no section table it is
			// left as it was.
			if (tables.sectionTable != null && tables.sectionTable.items != null) {
				final int tableCount = tables.sectionTable.items.length;
				if (tableCount > 1) {
					this.sectionStart = tables.sectionTable.items[0].startTextPointer;
					this.sectionEnd = tables.sectionTable.items[0].endTextPointer;
				} else {
					this.sectionStart = -1;
					this.sectionEnd = -1;
				}
			}
		}

		// Computed from the stored table, not from the argument, so it stays correct after a null
		// call.
		hasToc = false;
		TocTable.TocEntry[] items = (tableOfContents != null) ? tableOfContents.items : null;
		if (items != null && items.length > 0) {
			hasToc = true;
		}
	}

	/**
	 * Also called by the tracking callbacks; setting true from outside stops syncPosition until it
	 * is cleared.
	 */
	public void setTouchingPageSelector(boolean touching) {
		touchingPageSelector = touching;
	}

	/*--------------------------------------------------------------------------------------------------------------
	 * リスナ類の設定
	 */
	public void setOnSliderEventListener(SliderEventListener listener) {
		// Needed for drag jumps and previews; without it a drag only moves the slider and labels.
		this.sliderListener = listener;
	}
	public void setMenuViewEventListener(MenuEventListener listener) {
		this.menuListener = listener;
	}
	/* メニュー各ボタンにロングタップリスナを設定 */
	public void setMenuItemOnLongClickListener(View.OnLongClickListener listener){
		// Only these four buttons get the long-click listener, and it must be set again after
		// setupViews, because the rebuild creates new buttons without it.
		menuLayout.findViewById(R.id.mor_menu_show_index_btn).setOnLongClickListener(listener); 
		menuLayout.findViewById(R.id.mor_menu_home_btn).setOnLongClickListener(listener); 
		menuLayout.findViewById(R.id.mor_menu_add_bookmark_btn).setOnLongClickListener(listener);
		menuLayout.findViewById(R.id.mor_menu_list).setOnLongClickListener(listener);
	}

}
