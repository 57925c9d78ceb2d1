/*
 * Drives an in-book text search panel: a query from the edit box goes to the SearchController,
 * which returns hit ranges, and the user then moves between hits with the arrow buttons, the page
 * seek bar or a result list. The selection is kept in shared fields: hits, hitIndex, hitStart and
 * hitEnd. refreshViews pushes that state to every sub-view and, when asked, reports it to
 * SearchListener. The result list rows are built on a background thread that holds the same lock
 * as performSearch and then post back to the UI thread. setContentTables and setValueControllers
 * should be called before setSheetController, because setSheetController calls startSearch, which
 * reads the section offset and the direction.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.mcbook.AppConstants;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.ViewerStrings;
import jp.co.dalvozo.mcbook.config.ConfigValue;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.content.ViewerUtils;
import jp.co.dalvozo.mcbook.data.BookTables;
import jp.co.dalvozo.mcbook.data.LabelTable;
import jp.co.dalvozo.mcbook.data.NoteTable;
import jp.co.dalvozo.mcbook.interfaces.TextSource;

public class SearchView extends LinearLayout implements View.OnClickListener, View.OnTouchListener, android.widget.SeekBar.OnSeekBarChangeListener {

    /**
     * Text position the reader was at when startSearch last ran; the return button restores
     * hitStart to it, and it stays -1 until a sheet is set.
     */
    private int originalPosition = -1;

    private String query = null;
    /**
     * Hit ranges in the order the controller returned them, or null when there is no query or no
     * match; hitIndex indexes into this array.
     */
    private MatchRange[] hits = null;
    /**
     * -1 means no hit is selected; hitStart then acts as an anchor position from which the next or
     * previous step picks the nearest hit.
     */
    private int hitIndex = -1;
    private int hitStart = -1;
    private int hitEnd = -1;

    private Context context = null;

    private TextSource sheet = null;

    private ConfigValue<Integer> directionValue = null;

    private LabelTable contentInfo = null;
    private NoteTable contentOption = null;

    private View rootView = null;
    private TextView previewView = null;
    private TextView headlineView = null;
    private TextView hitCountView = null;
    private TextView positionView = null;
    private PositionLineView positionLineView = null;
    private PageSelector pageSelector = null;
    private View clearButton = null;
    private EditText wordEditText = null;
    /**
     * Marks the result list rows as out of date; loadResultList rebuilds them only while this is
     * true, so a repeated show of the panel does not redo the work.
     */
    private boolean resultsStale = true;

    /**
     * Bounds of the first section in text positions, or -1 when they are not set; position
     * percentages and offsets are measured against this range.
     */
    private int sectionStart = -1;
    private int sectionEnd = -1;

    //
    // リスナー
    //

    public SearchListener searchListener = null;

    private SearchController searchController = null;

    public SearchView(Context context) {
        super(context);

        inflateViews(context);
    }

    @Override
    public boolean onTouch(View v, MotionEvent evt) {
        // イベントは食って終わり
        return true;
    }

    @Override
    public void onClick(View v) {
        // The same clicks are also wired as long-click targets elsewhere, so taps on hidden
        // buttons are dropped here rather than acting on stale state.
        if (!v.isShown()) {
            return;
        }

        int id = v.getId();

        // The left button passes 0 and the right passes 1; stepHit maps them to previous or next
        // according to the reading direction.
        if (id == R.id.mor_search_left) {
            stepHit(0);
            hideKeyboard(wordEditText);
        } else if (id == R.id.mor_search_right) {
            stepHit(1);
            hideKeyboard(wordEditText);
        } else if (id == R.id.mor_search_return) {
            // 戻す
            hitStart = originalPosition;
            hitIndex = -1;
            // With hitIndex at -1 and notify on, refreshViews reports
            // onHitSelected(originalPosition, -1), which tells the listener to jump back without
            // marking a hit.
            refreshViews(true, true);
            hideKeyboard(wordEditText);
        } else if (id == R.id.mor_search_clear) {
            if (wordEditText != null) {
                wordEditText.setText("");
            }
        } else if (id == R.id.mor_search_result_list_show) {
            // リスト表示
            showResultList(true);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The selector reports text positions, so the chosen hit is the first one starting after
        // the thumb, or the last hit if none does. With starts 10, 50 and 90, progress 60 selects
        // index 2, and progress 95 also selects index 2.
        if (fromUser && hits != null) {
            if (seekBar instanceof PageSelector) {
                progress = ((PageSelector) seekBar).getPagePosition();
            }

            // 選択位置を変更する
            int selected = hits.length - 1;

            for (int i = 0; i < hits.length; ++i) {
                if (progress < hits[i].start) {
                    selected = i;
                    break;
                }
            }

            if (hitIndex != selected) {
                hitIndex = selected;
                hitStart = hits[hitIndex].start;
                hitEnd = hits[hitIndex].end;

                refreshViews(true, true);
            } else {
                // When the hit does not change, the thumb is snapped back to the current hit's
                // start so that it always rests on a hit.
                updatePageSelector();
            }
        } else {
            updatePageSelector();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    /**
     * direction is 0 for the left button and 1 for the right. With the default reading direction
     * of 1, right means previous and left means next; with any other value the mapping flips.
     */
    private void stepHit(int direction) {
        int dir = getDirection();

        if ((dir == 1 && direction != 0) ||
            (dir != 1 && direction == 0)) {
            // 戻る
            selectPrevious();
        }
        else if (hits != null) {
            // 進む
            if (hitIndex == -1) {
                hitIndex = 0;

                for (int i = 0; i < hits.length; ++i) {
                    if (hitStart <= hits[i].start) {
                        hitIndex = i;
                        break;
                    }
                }
            } else if (hitIndex == hits.length - 1) {
                hitIndex = 0;
            } else {
                hitIndex++;
            }

            hitStart = hits[hitIndex].start;
            hitEnd = hits[hitIndex].end;

            refreshViews(true, true);
        }
    }

    /**
     * Mirrors the forward step. From the anchor it takes the last hit starting at or before
     * hitStart; with starts 10, 50 and 90, anchor 60 gives index 1 and anchor 5 wraps to index 2.
     * From index 0 it wraps to the last hit.
     */
    private void selectPrevious() {
        if (hits == null) {
            return;
        }

        if (hitIndex == -1) {
            hitIndex = hits.length - 1;

            for (int i = hits.length - 1; i >= 0; --i) {
                if (hitStart >= hits[i].start) {
                    hitIndex = i;
                    break;
                }
            }
        } else if (hitIndex == 0) {
            hitIndex = hits.length - 1;
        } else {
            hitIndex--;
        }

        hitStart = hits[hitIndex].start;
        hitEnd = hits[hitIndex].end;

        refreshViews(true, true);
    }

    /**
     * Falls back to 1 when no direction setting has been supplied, which is the value that makes
     * the left button step forward.
     */
    private int getDirection() {
        int result = 1;

        if (directionValue != null) {
            result = directionValue.getValue();
        }

        return result;
    }

    /**
     * The controller's preview text for the hit is wrapped in the preview format string and
     * HTML-escaped. Then the first occurrence of the query in the result is wrapped in a red font
     * tag, for use with fromHtmlCompat.
     */
    private String buildPreview(int index) {
        String result = "";

        if (searchController != null) {
            if (hits != null && index >= 0 && index < hits.length) {
                String str = searchController.getPreviewText(hits[index].start);

                result = TextUtils.htmlEncode(getContext().getString(R.string.mor_common_preview_format, (str != null ? str : "")));
            }
        }

        if (result != null && query != null) {
            int i = result.indexOf(query);
            if (i >= 0) {
                int j = query.length();
                result = result.substring(0, i) + "<font color=\"#ff0000\">" + result.substring(i, i + j) + "</font>" + result.substring(i + j);
            }
        }

        return result;
    }

    private String getPositionText(int index) {
        String result = "";

        if (searchController != null) {
            if (hits != null && index >= 0 && index < hits.length) {
                // A hit lying past the end of the section gets the note-title string instead of a
                // percentage.
                if (hits[index].start - getSectionOffset() > getSectionLength()) {
                    result = getResources().getString(R.string.mor_note_title);
                } else {
                    // Percentage within the section. With a section of 1000 to 3000 and a hit at
                    // 1500, this gives (1500 - 1000) * 100 / 2000 = 25.0.
                    float pos = (hits[index].start - getSectionOffset()) * 100.0f / getSectionLength();
                    result = getResources().getString(R.string.mor_common_position_value_format, pos);
                }
            }
        }

        return result;
    }

    /**
     * Both bounds must be set before the section is used; otherwise positions count from the start
     * of the whole text.
     */
    private int getSectionOffset() {
        return (sectionStart >= 0 && sectionEnd >= 0) ? sectionStart : 0;
    }

    private int getSectionLength() {
        int result;

        if (sectionStart >= 0 && sectionEnd >= 0) {
            result = sectionEnd - sectionStart;
        } else {
            // Without section bounds the whole text length is used, and 1 when no sheet is
            // attached yet.
            result = (sheet != null) ? sheet.getLastTextPosition() : 1;
        }

        return result;
    }

    /**
     * notify reports the selection to searchListener, and alt_position scrolls the result list to
     * the selected row. Callers pass false for notify during setup and searching, so that only
     * user navigation moves the reader.
     */
    private void refreshViews(boolean notify, boolean alt_position) {
        previewView.setText(CompatUtils.fromHtmlCompat(buildPreview(hitIndex)));
        // The headline is the caption for the hit's start position, taken from the header and note
        // tables; it is blank when no hit is selected.
        headlineView.setText(hitIndex != -1 ? ViewerStrings.getAudioSyncCaption(getContext(), contentInfo, contentOption, null, hitStart, hitStart) : null);

        if (hits != null) {
            if (hitIndex != -1) {
                hitCountView.setText(getResources().getString(R.string.mor_menu_search_hit_count_selected_format, hitIndex + 1, hits.length));

                positionView.setText(String.format("%s%s", getResources().getString(R.string.mor_common_position_label), getPositionText(hitIndex)));
                positionView.setVisibility(View.VISIBLE);
            } else {
                hitCountView.setText(getResources().getString(R.string.mor_menu_search_hit_count_format, hits.length));

                positionView.setVisibility(View.GONE);
            }
        } else {
            hitCountView.setText(getResources().getString(R.string.mor_menu_search_hit_count_format, 0));

            positionView.setVisibility(View.GONE);
        }

        positionLineView.setSelectedIndex(hitIndex);

        updatePageSelector();

        ListView resultListView = (ListView) findViewById(R.id.mor_search_result_list);

        ResultAdapter adapter = (ResultAdapter) resultListView.getAdapter();

        // The adapter exists only once the list has been loaded; refreshing it redraws the
        // selected-row markers, which are read from hitIndex at bind time.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (alt_position) {
            scrollToCurrent();
        }

        if (notify && sheet != null && hits != null) {
            if (hitIndex != -1) {
                if (searchListener != null) {
                    searchListener.onHitSelected(hitStart, hitEnd);
                }
            } else if (hitStart != -1) {
                if (searchListener != null) {
                    searchListener.onHitSelected(hitStart, -1);
                }
            }
        }
    }

    /**
     * Gives the position line one marker per hit start, scaled to the full text length; null
     * clears the markers when there are no hits.
     */
    private void updatePositionLine() {
        if (sheet != null) {
            positionLineView.setMaxValue(sheet.getLastTextPosition());

            int[] values = null;

            if (hits != null) {
                values = new int[hits.length];

                for (int i = 0; i < values.length; ++i) {
                    values[i] = hits[i].start;
                }
            }

            positionLineView.setValueList(values);
        }
    }

    private void updatePageSelector() {
        if (sheet != null) {
            pageSelector.setDirection(getDirection());
            pageSelector.setMax(sheet.getLastTextPosition());
            pageSelector.setPagePosition(hitStart);
        }
    }

    /**
     * Centres the selected row, using the first visible child's height as the row height. For a
     * list 800 pixels high with 100-pixel rows, the row is placed 350 pixels from the top.
     */
    private void scrollToCurrent() {
        if (hitIndex < 0) {
            return;
        }

        ListView list = (ListView) findViewById(R.id.mor_search_result_list);

        int h = 0;
        View view = list.getChildAt(0);

        if (view != null) {
            h = view.getHeight();
        }

        list.setSelectionFromTop(hitIndex, list.getHeight() / 2 - h / 2);
    }

    private void hideKeyboard(View v) {
        InputMethodManager inputMthodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        inputMthodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Reverses showResultList: the list panel slides left by its width less the toggle button, and
     * the collapsed layout fades in as it slides from that offset back to 0.
     */
    private void hideResultList() {
        int buttonWidth = getResources().getDimensionPixelSize(R.dimen.mor_search_list_toggle_button_width);

        findViewById(R.id.mor_search_result_list_hide_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.mor_search_result_list_show_layout).setVisibility(View.INVISIBLE);

        int w = findViewById(R.id.mor_search_result_list_show_layout).getWidth() - buttonWidth;

        Animation anim1 = new TranslateAnimation(0, -w, 0, 0);
        anim1.setDuration(400);

        findViewById(R.id.mor_search_result_list_show_layout).startAnimation(anim1);

        AnimationSet anim2 = new AnimationSet(false);

        anim2.addAnimation(new AlphaAnimation(0.0f, 1.0f));
        anim2.addAnimation(new TranslateAnimation(w, 0, 0, 0));
        anim2.setDuration(400);

        findViewById(R.id.mor_search_result_list_hide_layout).startAnimation(anim2);
    }

    /**
     * Runs under the lock on this, so the background row builder never sees hits while they are
     * being replaced.
     */
    private void performSearch(String word, int offset) {
        synchronized(this) {
            query = word;

            hits = null;
            hitIndex = -1;

            if (searchController != null && sheet != null) {
                // The controller is called twice: first with null arrays to get the number of
                // hits, then with arrays of that size to receive the start and end positions.
                int n = searchController.search(query, null, null);

                if (n > 0) {
                    int[] hits_start = new int[n];
                    int[] hits_end = new int[n];

                    int i = searchController.search(query, hits_start, hits_end);

                    hits = new MatchRange[n];

                    for (i = 0; i < n; ++i) {
                        hits[i] = new MatchRange(hits_start[i], hits_end[i]);

                        // A hit that contains offset is preselected. The loop does not break, so
                        // when several hits contain it the last one wins; with offset -1, none is
                        // selected and hitStart stays as the anchor.
                        if (offset >= 0 && offset >= hits[i].start && offset <= hits[i].end) {
                            hitIndex = i;
                            hitStart = hits[hitIndex].start;
                            hitEnd = hits[hitIndex].end;
                        }
                    }
                }

                resultsStale = true;

                // The list is rebuilt at once only while its panel is open; otherwise it stays
                // stale until showResultList calls loadResultList.
                if (findViewById(R.id.mor_search_result_list_show_layout).getVisibility() == View.VISIBLE) {
                    loadResultList();
                }

                updatePositionLine();
                // Neither notifies nor scrolls, so a new search does not move the reader until the
                // user picks a hit.
                refreshViews(false, false);
            }
        }
    }

    /**
     * Rows are built off the UI thread, because each one needs a caption and a preview text per
     * hit; the progress layout covers the list until the posted block hides it.
     */
    private void loadResultList() {
        if (!resultsStale) {
            return;
        }

        resultsStale = false;

        showProgress();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

                // Locks on the view so the rows match one complete hits array from performSearch.
                synchronized(SearchView.this) {
                    if (hits != null) {
                        for (int i = 0; i < hits.length; ++i) {
                            Map<String, Object> map = new HashMap<String, Object>();

                            map.put("index", String.format(AppConstants.LOCALE, "%d", i + 1));
                            map.put("position", getPositionText(i));
                            map.put("headline", ViewerStrings.getAudioSyncCaption(getContext(), contentInfo, contentOption, null, hits[i].start, hits[i].start));
                            map.put("preview", buildPreview(i));

                            items.add(map);
                        }
                    }
                }

                // Adapter, click handling and scrolling must run on the UI thread, so they are
                // posted back to this view.
                SearchView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        SearchView.this.findViewById(R.id.mor_search_progress_layout).setVisibility(View.INVISIBLE);

                        ListView resultListView = (ListView) SearchView.this.findViewById(R.id.mor_search_result_list);

                        resultListView.setAdapter(new ResultAdapter(items));

                        resultListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                                // Bounds are checked again because a newer search may have
                                // replaced hits since these rows were built.
                                if (hits != null && index >= 0 && index < hits.length) {
                                    if (hitIndex != index) {
                                        hitIndex = index;
                                        hitStart = hits[hitIndex].start;
                                        hitEnd = hits[hitIndex].end;

                                        // Scrolling is skipped here because the tapped row is
                                        // already in view.
                                        refreshViews(true, false);
                                    }
                                }
                            }
                        });

                        scrollToCurrent();
                    }
                });
            }
        }).start();
    }

    private void showProgress() {
        findViewById(R.id.mor_search_progress_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Binds the prepared row maps, keyed by index, position, headline and preview. The selected
     * row shows a dot and the selected separator, and all other rows show the plain separator.
     */
    final class ResultAdapter extends BaseAdapter {

        List<Map<String, Object>> items = null;

        public ResultAdapter(List<Map<String, Object>> items) {
            this.items = items;
        }

        @Override
        public final int getCount() {
            int result = 0;

            if (items != null) {
                result = items.size();
            }

            return result;
        }

        @Override
        public final Object getItem(int position) {
            Object result = null;

            if (items != null && position >= 0 && position < items.size()) {
                result = items.get(position);
            }

            return result;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;

            if (result == null) {
                // Rows are inflated with the context stored by inflateViews when no recycled view
                // is passed in.
                result = View.inflate(context, R.layout.mor_search_result_list_item, null);
            }

            if (items != null && position >= 0 && position < items.size()) {
                boolean selected = (position == hitIndex);

                Map<String, Object> map = items.get(position);
                Object value = map.get("index");

                if (value instanceof String) {
                    ((TextView) result.findViewById(R.id.mor_search_result_list_item_index)).setText((String) value);
                }

                value = map.get("position");

                if (value instanceof String) {
                    ((TextView) result.findViewById(R.id.mor_search_result_list_item_position)).setText((String) value);
                }

                value = map.get("headline");

                if (value instanceof String) {
                    ((TextView) result.findViewById(R.id.mor_search_result_list_item_headline)).setText((String) value);
                }

                value = map.get("preview");

                if (value instanceof String) {
                    ((TextView) result.findViewById(R.id.mor_search_result_list_item_preview)).setText(CompatUtils.fromHtmlCompat((String) value));
                }

                result.findViewById(R.id.mor_search_result_list_item_dot).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                result.findViewById(R.id.mor_search_result_list_item_separator_selected).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                result.findViewById(R.id.mor_search_result_list_item_separator).setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
            }

            return result;
        }

    }

    /**
     * Start and end text positions of one hit, as filled in by SearchController.search.
     */
    static final class MatchRange {

        public int start;
        public int end;

        public MatchRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

    }

    //************************************
    // 公開
    //************************************

    public interface SearchController {

        /**
         * Called first with null arrays, when it must return the hit count, and then with arrays
         * of that length, which it fills with each hit's start and end.
         */
        public int search(String word, int[] hits_start, int[] hits_end);
        public String getPreviewText(int position);

    }

    public interface SearchListener {

        public void onSearchShown();
        /**
         * end is -1 when only a position is being restored and no hit is selected.
         */
        public void onHitSelected(int start, int end);
        public void onSearchClosed();

    }

    /**
     * Can run again on an existing instance to rebuild the layout. It records whether the result
     * list panel was open, detaches the old root, inflates a new one, rewires every listener and
     * reopens the panel without animation.
     */
    public final void inflateViews(Context context) {
        this.context = context;

        boolean resultsVisible = false;

        if (rootView != null) {
            resultsVisible = rootView.findViewById(R.id.mor_search_result_list_show_layout).getVisibility() == View.VISIBLE;

            ViewParent parent = rootView.getParent();

            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
            }
        }

        // The new root gets new child views, so every cached view reference below must be looked
        // up again from it.
        rootView = View.inflate(context, R.layout.mor_search, null);
        addView(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        previewView = (TextView) rootView.findViewById(R.id.mor_search_preview);
        headlineView = (TextView) rootView.findViewById(R.id.mor_search_headline);
        hitCountView = (TextView) rootView.findViewById(R.id.mor_search_hit_count);
        positionView = (TextView) rootView.findViewById(R.id.mor_search_current_position);

        positionLineView = (PositionLineView) rootView.findViewById(R.id.mor_search_position_line);
        positionLineView.setItemColor(ViewerUtils.getThemeColor(context, android.R.attr.textColorPrimary));

        pageSelector = (PageSelector) rootView.findViewById(R.id.mor_search_distribution);

        if (pageSelector != null) {
            pageSelector.setOnSeekBarChangeListener(this);
        }

        wordEditText = (EditText) rootView.findViewById(R.id.mor_search_word);

        if (wordEditText != null) {
            wordEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key release starts the search, so one Enter press searches once;
                    // the offset of -1 means no hit is preselected.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                        performSearch(wordEditText.getText().toString(), -1);

                        hideKeyboard(wordEditText);

                        return true;
                    }

                    return false;
                }
            });

            wordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Do nothing
                    } else {
                        hideKeyboard(v);
                    }
                }
            });

            wordEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (clearButton != null) {
                        clearButton.setVisibility((s.length() == 0) ? View.GONE : View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            // The hint puts a search icon 1.25 times the text size, for example 50 pixels for
            // 40-pixel text, on the middle of three spaces, ahead of the hint string.
            int iconSize = (int) (wordEditText.getTextSize() * 1.25);
            Drawable icon = CompatUtils.getDrawableCompat(getResources(), R.drawable.mor_search_hint, getContext().getTheme());

            icon.setBounds(0, 0, iconSize, iconSize);

            SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
            ssb.setSpan(new ImageSpan(icon), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(getResources().getString(R.string.mor_menu_search_hint));

            wordEditText.setHint(ssb);
        }

        clearButton = rootView.findViewById(R.id.mor_search_clear);

        rootView.findViewById(R.id.mor_search_left).setOnClickListener(this);
        rootView.findViewById(R.id.mor_search_right).setOnClickListener(this);
        rootView.findViewById(R.id.mor_search_return).setOnClickListener(this);
        clearButton.setOnClickListener(this);
        rootView.findViewById(R.id.mor_search_result_list_show).setOnClickListener(this);

        ((ListView) rootView.findViewById(R.id.mor_search_result_list)).setScrollingCacheEnabled(false);

        // These panels consume every touch through onTouch, so taps on them do not reach the views
        // beneath the search overlay.
        rootView.findViewById(R.id.mor_top_search_panel).setOnTouchListener(this);
        rootView.findViewById(R.id.mor_bottom_search_panel).setOnTouchListener(this);
        rootView.findViewById(R.id.mor_search_result_list_show_layout).setOnTouchListener(this);

        // Forces the list rows to be rebuilt, because the newly inflated ListView has no adapter.
        resultsStale = true;
        updatePositionLine();
        refreshViews(false, true);

        if (resultsVisible) {
            showResultList(false);
        }
    }

    /**
     * Applies the reading direction to the selectors and to the arrow buttons' accessibility
     * labels, then anchors at the top of the current page. The page position is shifted by the
     * section offset into whole-text positions, and it becomes both originalPosition and hitStart.
     */
    public final void startSearch(String word, int initial_position) {
        if (sheet != null) {
            int direction = getDirection();

            pageSelector.setDirection(direction);
            positionLineView.setDirection(direction);

            // Matches stepHit: with a direction other than 0 the left button is described as next
            // and the right as previous.
            String strLeft = getResources().getString((direction != 0) ? R.string.mor_content_description_search_next : R.string.mor_content_description_search_previous);
            String strRight = getResources().getString((direction != 0) ? R.string.mor_content_description_search_previous : R.string.mor_content_description_search_next);

            findViewById(R.id.mor_search_left).setContentDescription(strLeft);
            findViewById(R.id.mor_search_right).setContentDescription(strRight);

            hitIndex = -1;
            originalPosition = hitStart = sheet.getTextPositionHead() + getSectionOffset();

            if (word != null && word.length() > 0) {
                performSearch(word, initial_position);
            } else {
                refreshViews(false, false);
            }
        }
    }

    /**
     * The panel is made visible before loading, because loadResultList's results are placed in the
     * list inside it. With animation, the panel slides in from the left and the collapsed layout
     * fades out to the right.
     */
    public final void showResultList(boolean animation) {
        int buttonWidth = getResources().getDimensionPixelSize(R.dimen.mor_search_list_toggle_button_width);

        findViewById(R.id.mor_search_result_list_hide_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.mor_search_result_list_show_layout).setVisibility(View.VISIBLE);

        int w = findViewById(R.id.mor_search_result_list_show_layout).getWidth() - buttonWidth;

        loadResultList();

        if (animation) {
            Animation anim1 = new TranslateAnimation(-w, 0, 0, 0);
            anim1.setDuration(400);

            findViewById(R.id.mor_search_result_list_show_layout).startAnimation(anim1);

            AnimationSet anim2 = new AnimationSet(false);

            anim2.addAnimation(new AlphaAnimation(1.0f, 0.0f));
            anim2.addAnimation(new TranslateAnimation(0, w, 0, 0));
            anim2.setDuration(400);

            findViewById(R.id.mor_search_result_list_hide_layout).startAnimation(anim2);
        }
    }

    /**
     * Each call closes one layer: first the result list panel if it is open, then the whole search
     * view. It returns false only when the view was already not visible.
     */
    public final boolean toggleResultList() {
        boolean result = false;

        if (getVisibility() == View.VISIBLE) {
            if (findViewById(R.id.mor_search_result_list_show_layout).getVisibility() == View.VISIBLE) {
                hideResultList();
            } else {
                hideWithFade();
            }

            result = true;
        }

        return result;
    }

    /**
     * The view is made invisible before the fade starts; the animation still plays over it, and
     * the listener is told the search has closed.
     */
    public final void hideWithFade() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.INVISIBLE);

            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(400);
            startAnimation(anim);

            if (searchListener != null) {
                searchListener.onSearchClosed();
            }
        }
    }

    public int getOriginalPosition() {
        return originalPosition;
    }

    /**
     * Unlike the base method, this checks only this view's own visibility and ignores its
     * ancestors.
     */
    @Override
    public boolean isShown() {
        return getVisibility() == View.VISIBLE;
    }

    public void setButtonOnLongClickListener(View.OnLongClickListener listener) {
        findViewById(R.id.mor_search_left).setOnLongClickListener(listener);
        findViewById(R.id.mor_search_right).setOnLongClickListener(listener);
        findViewById(R.id.mor_search_return).setOnLongClickListener(listener);
        findViewById(R.id.mor_search_result_list_show).setOnLongClickListener(listener);
    }

    /**
     * A null tables argument, or one without a section table, leaves the earlier values in place.
     * Section bounds are taken from the first section only when there is more than one section;
     * otherwise they are cleared so the whole text is used.
     */
    public void setContentTables(BookTables tables) {
        if (tables != null) {
            contentInfo = tables.hashiraTable;
            contentOption = tables.noteTable;

            if (tables.sectionTable != null && tables.sectionTable.items != null) {
                if (tables.sectionTable.items.length > 1) {
                    sectionStart = tables.sectionTable.items[0].startTextPointer;
                    sectionEnd = tables.sectionTable.items[0].endTextPointer;
                } else {
                    sectionStart = sectionEnd = -1;
                }
            }
        }
    }

    public void setSearchController(SearchController controller) {
        searchController = controller;
    }

    public void setSearchListener(SearchListener listener) {
        searchListener = listener;
    }

    /**
     * Also resets the search anchor through startSearch, so the tables and direction value should
     * already be set when this is called.
     */
    public void setSheetController(TextSource controller) {
        sheet = controller;

        startSearch(null, -1);
    }

    public void setValueControllers(ConfigValue<Integer> directionValue) {
        this.directionValue = directionValue;
    }

    /**
     * On becoming visible, the word box takes focus and shows the last query with the cursor at
     * its end. It is rewritten only if its text differs, so unchanged text and its cursor are left
     * as they are.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            if (wordEditText != null) {
                wordEditText.requestFocus();

                if (query != null && query.length() > 0) {
                    if (!wordEditText.getText().toString().equals(query)) {
                        wordEditText.setText(query);
                        wordEditText.setSelection(query.length());
                    }
                }
            }
        }

        super.setVisibility(visibility);
    }

}
