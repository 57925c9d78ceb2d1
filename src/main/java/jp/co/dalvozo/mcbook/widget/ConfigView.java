/*
 * Builds the reader's settings panel: a main list of config items, plus font, font-download and
 * spacing sub-screens that slide in over it inside one shared FrameLayout. Callers must hand over
 * the value holders with setValueControllers before init, because init and the item builders read
 * those fields directly. init then builds the main list and attaches the shared content layout,
 * and every later sub-screen is added to that layout. Sub-screens are created on first use and
 * reused afterwards. The bar icon and the Back key step back one level through hideSubView, while
 * font-download rows follow setDownloadFontInfo, updateFontDownloadViews and a listener.
 */
package jp.co.dalvozo.mcbook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.dalvozo.mcbook.BookUtils;
import jp.co.dalvozo.mcbook.FontManager.FontEntry;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.interfaces.SheetTouchHandler;
import jp.co.dalvozo.mcbook.config.CheckboxConfigItem;
import jp.co.dalvozo.mcbook.config.ChoiceConfigItem;
import jp.co.dalvozo.mcbook.config.ConfigItem;
import jp.co.dalvozo.mcbook.config.ConfigListView;
import jp.co.dalvozo.mcbook.config.ConfigValue;
import jp.co.dalvozo.mcbook.config.RadioConfigItem;
import jp.co.dalvozo.mcbook.config.SeekBarConfigItem;
import jp.co.dalvozo.mcbook.config.TextConfigItem;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.content.ViewerUtils;
import jp.co.dalvozo.mcbook.readaloud.ReadAloudControl.SpeakerSet.Speaker;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * Handles its own clicks for the bar icon and the reset-to-default button, and can be installed as
 * a dialog key listener so that Back presses in a hosting dialog close sub-screens first.
 */
public class ConfigView extends LinearLayout implements DialogInterface.OnKeyListener, View.OnClickListener
{
    // ids of the items that are only shown while the detail section is expanded
    private static final int[] DETAIL_ITEM_IDS ={
        8,
        9,
        10,
        11,
        15,
        20
    };
    
    /**
     * Its validity flags decide which rows buildMainList creates and which options the font and
     * background choices offer.
     */
    private final ViewerInfo viewerInfo;
    /**
     * May be null, in which case no tap-area row is built. Otherwise its type picks between a row
     * that calls out to the listener and an inline slider.
     */
    private final SheetTouchHandler tapAreaInfo;
    /**
     * Mihiraki is offered when this is true or when the screen counts as large, provided the
     * viewer supports the option.
     */
    private final boolean mihirakiAllowed;
    /**
     * A speaker choice row is built only when there are at least two entries.
     */
    private final Speaker[] speakerInfos;

    /**
     * Row in the detail section that shows the current kanji font label as its subtitle and opens
     * the font sub-screen. It is created in init before buildMainList adds it.
     */
    private TextConfigItem fontItem = null;
    /**
     * Expand/collapse toggle row (id 7), which stays visible itself. Its title and icon switch
     * between show and hide states.
     */
    private TextConfigItem detailItem = null;

    /**
     * Created in buildMainList. It stacks the main list and each lazily built sub-screen, so one
     * of them is shown at a time by visibility.
     */
    private FrameLayout contentLayout = null;

    /**
     * Built in init from viewerInfo's fonts and bound to the kanji and kana controllers. They are
     * public so that code outside this class can read labels and counts.
     */
    public ChoiceConfigItem kanjiFontItem = null;
    public ChoiceConfigItem kanaFontItem = null;
    
    /**
     * The main list is built by buildMainList. The font list stays null until the font row is
     * first tapped or createFontList is called.
     */
    public ConfigListView	mainList = null;
    public ConfigListView   fontList = null;
    
    /**
     * Font-download rows keyed by font id. Only entries that were given a row get a holder, and
     * updateFontDownloadViews skips ids without one.
     */
    public View                     fontDownloadView = null;
    public SparseArray<FontItemHolder>  fontItemViews = new SparseArray<ConfigView.FontItemHolder>();
    
    /**
     * Built the first time the char-spacing row is tapped, then reused.
     */
    private ConfigListView		charSpacingList = null;
    
    /**
     * A null value means no download entry appears in the font list and no rows are built.
     */
    private FontEntry[] downloadFontInfos = null;
    
    /**
     * All controllers stay null until setValueControllers runs. Items hold the references that
     * exist when they are built, so setting controllers later does not reach existing items.
     */
    private ConfigValue<Integer>    directionController = null;
    private ConfigValue<Boolean>    mihirakiController = null;
    private ConfigValue<Boolean>    autoColumnController = null;
    private ConfigValue<Boolean>    rubyController = null;
    private ConfigValue<Integer>    kanjiFontController = null;
    private ConfigValue<Integer>    kanaFontController = null;
    private ConfigValue<Integer>    charSizeController = null;
    private ConfigValue<Integer>    lineSpacingController = null;
    private ConfigValue<Integer>    charSpacingController = null;
    private ConfigValue<Integer>    backgroundController = null;
    private ConfigValue<Integer>    pageEffectController = null;
    private ConfigValue<Integer>    tapAreaController = null;
    private ConfigValue<Integer>    searchController = null;
    private ConfigValue<Integer>    speakerController = null;
    
    /**
     * Tracks which way the detail toggle will act next. buildMainList always leaves it false
     * through collapseDetail.
     */
    public boolean detailExpanded = false;
    
    private OnDownloadFontListener downloadFontListener = null;
    private ConfigViewListener eventListener = null;
    
    /**
     * Read once from the theme in the constructor and applied to the detail toggle's title.
     */
    private int accentColor;
    
    /**
     * Tap-area slider (id 3, range 10 to 40) that reports drag start, drag end and every progress
     * change to the tap-area handler, for example so it can show and update the area while the
     * user drags.
     */
    static final class TapAreaItem extends SeekBarConfigItem
    {
        private final SheetTouchHandler tapArea;
        
        public TapAreaItem(String title, ConfigValue<Integer> value, SheetTouchHandler tapArea)
        {
            super(3, title, null, null, 10, 40, value);
            
            this.tapArea = tapArea;
        }

        @Override
        public final View createView(Context context)
        {
            final View view = super.createView(context);
            
            return view;
        }
        
        @Override
        public final void bind()
        {
            super.bind();
        }

        /**
         * cancelTouch runs on every progress change, including ones not made by the user (fromUser
         * false).
         */
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            super.onProgressChanged(seekBar, progress, fromUser);
            
            if (tapArea != null)
                tapArea.cancelTouch();
        }
        
        /**
         * Brackets a drag with onTouchBegin here and onTouchEnd in onStopTrackingTouch. Each call
         * is skipped when no handler was given.
         */
        @Override
        public final void onStartTrackingTouch(SeekBar seekBar)
        {
            super.onStartTrackingTouch(seekBar);
            
            if (tapArea != null)
                tapArea.onTouchBegin();
        }
        
        @Override
        public final void onStopTrackingTouch(SeekBar seekBar)
        {
            super.onStopTrackingTouch(seekBar);
            
            if (tapArea != null)
                tapArea.onTouchEnd();
        }
    }

    /**
     * Slider row that also shows its current value as a formatted number under the title. It keeps
     * the context so it can format that text after construction.
     */
    static final class CharSpacingItem extends SeekBarConfigItem
    {
        private final Context context;
        
        public CharSpacingItem(Context context, int id, String title, String leftLabel, String rightLabel, int min, int max, ConfigValue<Integer> value)
        {
            super(id, title, leftLabel, rightLabel, min, max, value);
            
            this.context = context;
        }
        
        /**
         * Does nothing until createView has set view, so calls before the row exists are harmless.
         */
        private void updateCharSpacingText()
        {
            if (view != null)
            {
                TextView text = (TextView) view.findViewById(R.id.mor_config_item_textview_value);
                
                // Maps the stored value to value/10 - 1. For example, 15 gives 0.5, 19 gives 0.9,
                // and 10 gives 0.0.
                float percent = (value.getValue() / 10.0f) - 1;
                text.setText(context.getString(R.string.mor_config_char_spacing_format, percent));
            }
        }

        @Override
        public final View createView(Context context)
        {
            final View view = super.createView(context);
            
            // The base slider row leaves this label alone. Here it is shown and filled at once, so
            // the row opens with the current value instead of empty text.
            view.findViewById(R.id.mor_config_item_textview_value).setVisibility(View.VISIBLE);
            updateCharSpacingText();
                    
            return view;
        }
        
        @Override
        public final void bind()
        {
            super.bind();
        }

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            super.onProgressChanged(seekBar, progress, fromUser);
            
            // Re-formats after the base class has handled the change, so the label follows the
            // slider while dragging.
            updateCharSpacingText();
        }
    }
    
    /**
     * Converts a byte count to mebibytes as a float. For example, 1048576 gives 1.0 and 3145728
     * gives 3.0.
     */
    private static float toMegabytes(int val)
    {
		return val / 1024.0f / 1024.0f;
    }
    
    /**
     * Sets the bar title for the screen being shown. The footer is visible only with the main
     * list.
     */
    private void updateTitle(View showView)
    {
    	if (showView.equals(mainList))
    	{
    		TextView text = (TextView) findViewById(R.id.mor_config_bar_text);
            text.setText(getContext().getString(R.string.mor_config));
            findViewById(R.id.mor_config_content_footer).setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		TextView text = (TextView) findViewById(R.id.mor_config_bar_text);
    		// Stays empty when showView matches none of the known sub-screens.
    		String title = "";
    		
    		if (showView.equals(fontList))
    			title = getContext().getString(R.string.mor_config_font);
    		else if (showView.equals(fontDownloadView))
    			title = getContext().getString(R.string.mor_config_font_additional_download);
    		else if (showView.equals(charSpacingList))
    			title = getContext().getString(R.string.mor_config_char_spacing);
            
    		text.setText(title);
    		findViewById(R.id.mor_config_content_footer).setVisibility(View.GONE);
    	}
    }
    
    /**
     * Animated switch. next true slides forward (the new view enters from the right) and false
     * slides back.
     */
    private void slideTo(View from, View to, boolean next)
    {
    	switchView(from, to, true, next);
    }
    
    /**
     * Only stores inputs and inflates the layout. Items are not built until setValueControllers
     * and then init have run.
     */
    public ConfigView(Context context, ViewerInfo viewerInfo, SheetTouchHandler tapAreaInfo, Speaker[] speakerInfos, boolean mihirakiAllowed)
    {
        super(context, null);
        
        this.viewerInfo = viewerInfo;
        this.tapAreaInfo = tapAreaInfo;
        this.speakerInfos = speakerInfos;
        this.mihirakiAllowed = mihirakiAllowed;
        this.accentColor = ViewerUtils.getThemeColor(getContext(), R.attr.mcbookAccentColor);
        
        // Inflates mor_config directly into this LinearLayout, so the bar, body and footer views
        // found below are this view's children.
        inflate(context, R.layout.mor_config, this);
        
		findViewById(R.id.mor_config_bar_icon).setOnClickListener(this);
		findViewById(R.id.mor_config_default).setOnClickListener(this);
    }
    
    /**
     * Must run after setValueControllers. It reads kanjiFontController right away, and the font
     * items bind to the controllers it holds at this point.
     */
    public final void init()
    {
        this.kanjiFontItem = createFontKanjiItem();
        this.kanaFontItem = createFontKanaItem();
        
        // Font row (id 11), subtitled with the label of the current kanji font value. A tap builds
        // the font list on first use and slides to it.
        this.fontItem = new TextConfigItem(11, getResources().getString(R.string.mor_config_font),
                this.kanjiFontItem.getLabelForValue(kanjiFontController.getValue()), null, true, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (fontList == null)
                    createFontList();
                
                slideTo(mainList, fontList, true);
            }
        });
        
        // Detail toggle (id 7), starting in the collapsed "show" state with the expand-more icon.
        this.detailItem = new TextConfigItem(7, getResources().getString(R.string.mor_config_detail_show), null, 
        		CompatUtils.getDrawableCompat(getResources(), ViewerUtils.getThemeResourceId(getContext(), R.attr.mcbookExpandMoreIcon), null), false, new View.OnClickListener()
        		{
					@Override
					public void onClick(View v)
					{
						if (detailExpanded)
							collapseDetail();
						else
							expandDetail();
					}
        		});

        this.detailItem.setTitleColor(accentColor);
        
        // buildMainList adds fontItem and detailItem to the list and finishes with collapseDetail,
        // so both must exist before this call.
        buildMainList();
        
        // contentLayout was just created by buildMainList, so this attaches the whole stack of
        // lists to the body area, filling it.
        if (contentLayout != null)
            ((ViewGroup) findViewById(R.id.mor_config_content_body)).addView(contentLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
    
    /**
     * Hides viewFrom and shows viewTo at once; the optional 200 ms slide only animates that
     * change. The title and footer are updated to match viewTo.
     */
    public final void switchView(View viewFrom, View viewTo, boolean animate, boolean next)
    {
        // The main list is made INVISIBLE rather than GONE, so it keeps its layout while a
        // sub-screen covers it. Sub-screens are removed from layout.
        if (viewFrom == mainList)
            viewFrom.setVisibility(View.INVISIBLE);
        else
            viewFrom.setVisibility(View.GONE);
        
        viewTo.setVisibility(View.VISIBLE);
        
        if (animate)
        {
            TranslateAnimation hideAnim;
            TranslateAnimation showAnim;
            
            // Offsets are in pixels of this view's width. With width 1080 and next true, the old
            // view moves from 0 to -1080 while the new one comes in from 1080 to 0.
            if (next)
            {
                hideAnim = new TranslateAnimation(0, -getWidth(), 0, 0);
                showAnim = new TranslateAnimation(getWidth(), 0, 0, 0);
            }
            else
            {
                hideAnim = new TranslateAnimation(0, getWidth(), 0, 0);
                showAnim = new TranslateAnimation(-getWidth(), 0, 0, 0);
            }
            
            hideAnim.setDuration(200);
            viewFrom.startAnimation(hideAnim);
            showAnim.setDuration(200);
            viewTo.startAnimation(showAnim);
        }
        
        // The title changes at once rather than when the animation ends.
        updateTitle(viewTo);
    }
    
    /**
     * Collects every viewer font of type 0 into a choice item (id 12), keeping viewerInfo's order.
     * It binds to kanjiFontController as set at call time.
     */
    public final ChoiceConfigItem createFontKanjiItem()
    {
        final ArrayList<Integer> fontNoList = new ArrayList<Integer>();
        final ArrayList<String> fontLabelList = new ArrayList<String>();
        
        for (int i = 0, count = this.viewerInfo.getFontCount(); i < count; i++)
        {
            ViewerInfo.ViewerFontInfo info = this.viewerInfo.getFontInfo(i);
            
            // Only type 0 fonts belong here. Type 1 fonts go to the kana list below.
            if (info.getFontType() == 0)
            {
                fontNoList.add(info.getFontNo());
                fontLabelList.add(info.getFontLabel());
            }
        }

        return new ChoiceConfigItem(12, getResources().getString(R.string.mor_config_font_kanji), 
                fontNoList.toArray(new Integer[fontNoList.size()]), 
                fontLabelList.toArray(new String[fontLabelList.size()]), 
                kanjiFontController); 
    }
    
    /**
     * Like the kanji list but for type 1 fonts (id 13). It always puts the "same as kanji" entry
     * with value 0 first.
     */
    public final ChoiceConfigItem createFontKanaItem()
    {
        final ArrayList<Integer> fontNoList = new ArrayList<Integer>();
        final ArrayList<String> fontLabelList = new ArrayList<String>();
        
        // This leading entry means the item's count is at least 1, which is why createFontList
        // needs a count above 1 before showing it.
        fontNoList.add(0);
        fontLabelList.add(getResources().getString(R.string.mor_config_font_kana_same));
        
        for (int i = 0, count = this.viewerInfo.getFontCount(); i < count; i++)
        {
            ViewerInfo.ViewerFontInfo info = this.viewerInfo.getFontInfo(i);
            
            if (info.getFontType() == 1)
            {
                fontNoList.add(info.getFontNo());
                fontLabelList.add(info.getFontLabel());
            }
        }

        return new ChoiceConfigItem(13, getResources().getString(R.string.mor_config_font_kana), 
                fontNoList.toArray(new Integer[fontNoList.size()]), 
                fontLabelList.toArray(new String[fontLabelList.size()]), 
                kanaFontController); 
    }
    
    /**
     * Jumps back to the main list without animation by hiding every sub-screen that exists.
     */
    public final void showMainList()
    {
        if (mainList != null)
            mainList.setVisibility(View.VISIBLE);
        
        if (charSpacingList != null)
            charSpacingList.setVisibility(View.GONE);
        
        if (fontList != null)
            fontList.setVisibility(View.GONE);
        
        if (fontDownloadView != null)
            fontDownloadView.setVisibility(View.GONE);
        
        updateTitle(mainList);
    }
    
    /**
     * Re-reads the kanji font label for the font row and redraws every list that exists, for
     * example after the font sub-screen closes.
     */
    public final void updateFontSummary()
    {
        final String summary = this.kanjiFontItem.getLabelForValue(this.kanjiFontController.getValue());
        
        if (this.fontItem != null)
            this.fontItem.setSubtitle(summary);

        if (mainList != null)
            mainList.refreshItems();
        
        if (fontList != null)
            fontList.refreshItems();
        
        if (charSpacingList != null)
            charSpacingList.refreshItems();
    }

    /**
     * Shows every detail row that exists in the list, then scrolls to the toggle row.
     */
    public final void expandDetail()
    {
        detailExpanded = true;
        
        detailItem.setTitle(getResources().getString(R.string.mor_config_detail_hide));
        detailItem.setIcon(CompatUtils.getDrawableCompat(getResources(), ViewerUtils.getThemeResourceId(getContext(), R.attr.mcbookExpandLessIcon), null));
        
        for (int i = 0; i < DETAIL_ITEM_IDS.length; i++)
            mainList.setConfigItemVisibility(DETAIL_ITEM_IDS[i], View.VISIBLE);
        
        // Scrolls to the toggle so the newly shown rows below it come into view.
        mainList.scrollToView(detailItem.getId());
    }
    
    /**
     * Reverses expandDetail by hiding the detail rows, without scrolling.
     */
    public final void collapseDetail()
    {
    	detailExpanded = false;
    	
    	detailItem.setTitle(getResources().getString(R.string.mor_config_detail_show));
        detailItem.setIcon(CompatUtils.getDrawableCompat(getResources(), ViewerUtils.getThemeResourceId(getContext(), R.attr.mcbookExpandMoreIcon), null));
    	
        for (int i = 0; i < DETAIL_ITEM_IDS.length; i++)
            mainList.setConfigItemVisibility(DETAIL_ITEM_IDS[i], View.GONE);
    }
    
    /**
     * Returns 0 before init has built the main list. It pairs with setRootViewScrollY to save and
     * restore the position.
     */
    public int getRootViewScrollY()
    {
        if (mainList != null)
            return mainList.getScrollY();
        
        return 0;
    }
    
    /**
     * Calls releaseItems on each list that has been built. Lists that were never created are
     * skipped.
     */
    public final void refreshLists()
    {
        if (mainList != null)
            mainList.releaseItems();
        
        if (fontList != null)
            fontList.releaseItems();
        
        if (charSpacingList != null)
            charSpacingList.releaseItems();
    }
    
    /**
     * Creates the font list once and adds it hidden to contentLayout. Each call rebuilds its
     * items, so a later call picks up new download info.
     */
    public final void createFontList()
    {
        if (fontList == null)
        {
            fontList = new ConfigListView(getContext());
            fontList.setVisibility(View.GONE);
            contentLayout.addView(fontList);
        }
        
        final ArrayList<ConfigItem> configItems = new ArrayList<ConfigItem>();

        // The kanji choice appears when at least one kanji font exists. The kana choice needs more
        // than its built-in "same" entry.
        if (kanjiFontItem.getCount() > 0)
            configItems.add(kanjiFontItem);
        
        if (kanaFontItem.getCount() > 1)
            configItems.add(kanaFontItem);
        
        // Download entry (id 14). A tap builds the download screen once, refreshes every row's
        // state, then slides forward to it.
        if (downloadFontInfos != null)
        {
            configItems.add(new TextConfigItem(14, getResources().getString(R.string.mor_config_font_additional_download), 
                    null, null, true, new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (fontDownloadView == null)
                        createFontDownloadView();
                    
                    updateFontDownloadViews();
                    
                    slideTo(fontList, fontDownloadView, true);
                }
            }));
        }
        
        final ConfigItem[] configItemsArray = configItems.toArray(new ConfigItem[configItems.size()]);
        fontList.setConfigItems(configItemsArray);
    }
    
    /**
     * Inflates the download screen and adds one row per download entry. Each row's buttons pass
     * the font id to downloadFontListener. The screen is added to contentLayout, so init must have
     * run.
     */
    public final void createFontDownloadView()
    {
        fontDownloadView = inflate(getContext(), R.layout.mor_config_display_font_download, null);
        
        if (downloadFontInfos != null)
        {
            for (int i = 0; i < downloadFontInfos.length; i++)
            {
                final FontEntry info = downloadFontInfos[i];
                
                // Entries with state 3 get no row and no holder, so updateFontDownloadViews passes
                // over them.
                if (info.state == 3)
                    continue;
                
                FontItemHolder holder = new FontItemHolder();
                LinearLayout itemView = (LinearLayout) inflate(ConfigView.this.getContext(), R.layout.mor_config_display_font_download_item, null);
                
                // A flags value of 2 or 3 selects the bold icon. Any other value uses the normal
                // icon.
                if (info.flags == 2 || info.flags == 3)
                    ((ImageView) itemView.findViewById(R.id.mor_font_item_icon)).setImageResource(R.drawable.mor_font_bold);
                else
                    ((ImageView) itemView.findViewById(R.id.mor_font_item_icon)).setImageResource(R.drawable.mor_font_normal);
                
                ((TextView) itemView.findViewById(R.id.mor_font_item_name)).setText(info.name);
                ((TextView) itemView.findViewById(R.id.mor_font_item_size)).setText(getResources().getString(R.string.mor_config_font_download_size_unzip_format, toMegabytes(info.unpackedSize)));
                
                // A tap goes nowhere if no listener is set, so setOnDownloadFontListener should be
                // called before the user can open this screen.
                itemView.findViewById(R.id.mor_font_item_delete).setTag(info.id);
                itemView.findViewById(R.id.mor_font_item_delete).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (downloadFontListener != null)
                            downloadFontListener.onDeleteRequested((Integer) view.getTag());
                    }
                });
                
                itemView.findViewById(R.id.mor_font_item_delete_cancel).setTag(info.id);
                itemView.findViewById(R.id.mor_font_item_delete_cancel).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (downloadFontListener != null)
                            downloadFontListener.onDeleteCanceled((Integer) view.getTag());
                    }
                });
                
                // Each button carries the font id as an Integer tag, and its listener reads it
                // back.
                itemView.findViewById(R.id.mor_font_item_cancel).setTag(info.id);
                itemView.findViewById(R.id.mor_font_item_cancel).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (downloadFontListener != null)
                            downloadFontListener.onDownloadCanceled((Integer) view.getTag());
                    }
                });
                
                itemView.findViewById(R.id.mor_font_item_download).setTag(info.id);
                itemView.findViewById(R.id.mor_font_item_download).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (downloadFontListener != null)
                            downloadFontListener.onDownloadRequested((Integer) view.getTag());
                    }
                });
                
                ((LinearLayout) fontDownloadView.findViewById(R.id.mor_config_font_download_layout)).addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                
                // The holder is keyed by font id, so a later update finds the row by info.id. A
                // repeated id replaces the earlier holder.
                holder.view = itemView;
                fontItemViews.put(info.id, holder);
            }
            
            // It starts hidden when rows were built. When there is no info it keeps the inflated
            // layout's own visibility.
            fontDownloadView.setVisibility(View.GONE);
        }
        
        // The screen joins the shared stack, and slideTo or switchView reveals it.
        contentLayout.addView(fontDownloadView);
    }
    
    /**
     * Brings every row in line with the current downloadFontInfos entries. It builds the screen
     * first if needed, so it is safe to call before the screen was opened.
     */
    public final void updateFontDownloadViews()
    {
        if (fontDownloadView == null)
            createFontDownloadView();
        
        if (fontDownloadView != null && downloadFontInfos != null)
        {
            for (int i = 0; i < downloadFontInfos.length; i++)
            {
                final FontEntry info = downloadFontInfos[i];
                final FontItemHolder holder = fontItemViews.get(info.id);
                
                // Entries without a row, such as state 3 or ids missing when the screen was built,
                // are skipped.
                if (holder != null)
                {
                    View view = holder.view;
                    
                    // State 2: the font is present. verified swaps the status text and which of
                    // delete and undo-delete is offered. For example, verified true shows the undo
                    // button and the scheduled-deletion status.
                    if (info.state == 2)
                    {
                        ((TextView) view.findViewById(R.id.mor_font_item_size)).setText(getResources().getString(R.string.mor_config_font_download_size_unzip_format, toMegabytes(info.unpackedSize)));
                        ((TextView) view.findViewById(R.id.mor_font_item_status)).setText((info.verified ? getResources().getString(R.string.mor_config_font_download_deletion_scheduled) : getResources().getString(R.string.mor_config_font_download_done)));
                        view.findViewById(R.id.mor_font_item_progress).setVisibility(View.GONE);
                        view.findViewById(R.id.mor_font_item_download).setVisibility(View.GONE);
                        view.findViewById(R.id.mor_font_item_cancel).setVisibility(View.GONE);
                        view.findViewById(R.id.mor_font_item_delete).setVisibility(!info.verified ? View.VISIBLE : View.GONE);
                        view.findViewById(R.id.mor_font_item_delete_cancel).setVisibility(info.verified ? View.VISIBLE : View.GONE);
                    }
                    else
                    {
                        // State 1 shows progress and a cancel button. Any other state shows the
                        // download button. Both hide the delete controls below.
                        if (info.state == 1)
                        {
                            ((TextView) view.findViewById(R.id.mor_font_item_size)).setText(getResources().getString(R.string.mor_config_font_download_size_zip_format, toMegabytes(info.unpackedSize)));
                            ((TextView) view.findViewById(R.id.mor_font_item_status)).setText(getResources().getString(R.string.mor_config_font_download_during));
                            view.findViewById(R.id.mor_font_item_progress).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.mor_font_item_download).setVisibility(View.GONE);
                            view.findViewById(R.id.mor_font_item_cancel).setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            ((TextView) view.findViewById(R.id.mor_font_item_size)).setText(getResources().getString(R.string.mor_config_font_download_size_zip_format, toMegabytes(info.unpackedSize)));
                            ((TextView) view.findViewById(R.id.mor_font_item_status)).setText(getResources().getString(R.string.mor_config_font_download_not));
                            view.findViewById(R.id.mor_font_item_progress).setVisibility(View.GONE);
                            view.findViewById(R.id.mor_font_item_download).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.mor_font_item_cancel).setVisibility(View.GONE);
                        }
                        
                        // Delete and undo-delete appear only in state 2, so they are cleared for
                        // every other state.
                        view.findViewById(R.id.mor_font_item_delete).setVisibility(View.GONE);
                        view.findViewById(R.id.mor_font_item_delete_cancel).setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    
    /**
     * The array is used as given, with no copy. Rows already built are only refreshed by
     * updateFontDownloadViews and are not rebuilt for new entries.
     */
    public void setDownloadFontInfo(final FontEntry[] infos)
    {
        downloadFontInfos = infos;
    }
    
    public void setOnConfigViewEventListener(ConfigViewListener listener)
    {
        eventListener = listener;
    }
    
    public void setOnDownloadFontListener(OnDownloadFontListener listener)
    {
        downloadFontListener = listener;
    }
    
    /**
     * Ignored before init. It is meant to restore a value read from getRootViewScrollY.
     */
    public void setRootViewScrollY(int y)
    {
        if (mainList != null)
		{
            mainList.scrollToOffset(y);
		}
    }
    
    /**
     * The bar icon acts as a back button while a sub-screen is open, and only calls the listener
     * from the main list. The default button asks for confirmation first.
     */
    @Override
    public void onClick(View view)
    {
        final int id = view.getId();
        
        if (id == R.id.mor_config_bar_icon)
        {
            if (isSubViewVisible())
                hideSubView();
            else if (eventListener != null)
                eventListener.onBarIconClicked();
        }
        else if (id == R.id.mor_config_default)
        {
            // Only the Yes button reaches onDefaultClicked, and the dialog simply closes on No.
            AlertDialog.Builder alertDlg = new AlertDialog.Builder(getContext());
            alertDlg.setMessage(R.string.mor_config_default_message);
            alertDlg.setPositiveButton(R.string.mor_button_yes,
                new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (eventListener != null)
                            eventListener.onDefaultClicked();
                    }
                }
            );
            alertDlg.setNegativeButton(R.string.mor_button_no, null);
            // Back can dismiss the dialog, but touches outside it do not.
            alertDlg.setCancelable(true);
            final AlertDialog alert = alertDlg.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }
    
    /**
     * Consumes every touch that reaches this view, so taps on empty panel areas do not fall
     * through to views underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return true;
    }
    
    /**
     * Handles Back only while a sub-screen is open. The down press is claimed and tracked, and the
     * up press steps back one level. Everything else returns false so the dialog keeps its default
     * handling, such as closing on Back from the main list.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (event.getAction())
        {
        case KeyEvent.ACTION_DOWN:
            // Claiming the down event makes the matching up event arrive here, so Back is not lost
            // to the dialog.
            if(keyCode == KeyEvent.KEYCODE_BACK && isSubViewVisible()) {
                event.startTracking();
                return true;
            }
            break;
            
        case KeyEvent.ACTION_UP:
            // A canceled up, for example after a long press was interrupted, does not navigate.
            if(keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled() && isSubViewVisible())
                return hideSubView();
            break;
        }
        
        return false;
    }
    
    /**
     * True when any sub-screen is showing. Since slideTo hides the screen it leaves, at most one
     * of these is expected to be visible.
     */
    private boolean isSubViewVisible()
    {
        if (charSpacingList != null && charSpacingList.getVisibility() == View.VISIBLE)
            return true;
        
        if (fontList != null && fontList.getVisibility() == View.VISIBLE)
            return true;
        
        if (fontDownloadView != null && fontDownloadView.getVisibility() == View.VISIBLE)
            return true;
        
        return false;
    }
    
    /**
     * Steps back one level. Char spacing and fonts return to the main list, while the download
     * screen returns to the font list. It returns false when already on the main list.
     */
    private boolean hideSubView()
    {
        if (charSpacingList != null && charSpacingList.getVisibility() == View.VISIBLE)
        {
        	slideTo(charSpacingList, mainList, false);
            return true;
        }
        
        if (fontList != null && fontList.getVisibility() == View.VISIBLE)
        {
        	slideTo(fontList, mainList, false);
        	
            // Refreshes the font row's subtitle and the lists, since the kanji font may have
            // changed on the sub-screen.
            updateFontSummary();
            
            return true;
        }
        
        if (fontDownloadView != null && fontDownloadView.getVisibility() == View.VISIBLE)
        {
        	// Goes back to the font list, not to the main list, keeping the two-level order.
        	slideTo(fontDownloadView, fontList, false);
                
            return true;
        }
        
        return false;
    }
    
    /**
     * Builds the shared content layout and fills the main list. Basic rows come first; the detail
     * toggle and its rows follow only if at least one detail row qualifies. It ends in the
     * collapsed state.
     */
    private void buildMainList()
    {
        // A new FrameLayout is created on each call. init adds it to the body, and the sub-screens
        // are added to it later.
        contentLayout = new FrameLayout(getContext());
        mainList = new ConfigListView(getContext());
        mainList.setBottomMargin(getResources().getDimensionPixelSize(R.dimen.mor_config_bottom_margin));
        
        final ArrayList<ConfigItem> configItems = new ArrayList<ConfigItem>();
        
        // Direction radio with values 1 for vertical and 0 for horizontal, in that display order.
        if (viewerInfo.isDirectionValidity())
            configItems.add(new RadioConfigItem(
                    new Integer[]{ 1, 0 }, 
                    new String[]{ getResources().getString(R.string.mor_config_direction_vertical), getResources().getString(R.string.mor_config_direction_horizontal) }, 
                    directionController));
        
        // Character size slider (id 2) with a range of 5 to 16 and no end labels.
        if (viewerInfo.isCharacterSizeValidity())
            configItems.add(new SeekBarConfigItem(2, getResources().getString(R.string.mor_config_char_size), null, null, 5, 16, charSizeController));
        
        if (viewerInfo.isTapAreaValidity())
        {
            ConfigItem configItem = null;
            
            if (tapAreaInfo != null)
            {
                final int type = tapAreaInfo.getType();
                
            	// Type 0 opens an outside tap-area setting through the listener, and type 1 uses
            	// the inline slider. Any other type adds no row.
            	if (type == 0)
            		configItem = new TextConfigItem(3, getResources().getString(R.string.mor_config_taparea), null, null, true, new View.OnClickListener()
            				{
								@Override
								public void onClick(View view)
								{
									if (eventListener != null)
		                                eventListener.onTapAreaSettingClicked();
								}
            				});
            	else if (type == 1)
            		configItem = new TapAreaItem(getResources().getString(R.string.mor_config_taparea), tapAreaController, tapAreaInfo);
            }
            
            if (configItem != null)
            	configItems.add(configItem);
        }
        
        if (viewerInfo.isPageEffectValidity())
            configItems.add(createPageEffectItem());
        
        if (viewerInfo.isBackgroundValidity())
            configItems.add(createBackgroundItem());
        
        // A single speaker offers no choice, so the row needs at least two.
        if (speakerInfos != null && speakerInfos.length > 1)
            configItems.add(createSpeakerItem());
        
        final ArrayList<ConfigItem> detailItems = new ArrayList<ConfigItem>();
        
        // These detail rows use the ids listed in DETAIL_ITEM_IDS (mihiraki 8, auto column 9, ruby
        // 10, font 11, char spacing 15, search 20), so collapseDetail can hide them.
        if (viewerInfo.isMihirakiValidity() && (mihirakiAllowed || BookUtils.isLargeScreen(getContext())))
        {
            final CheckboxConfigItem mihirakiItem = new CheckboxConfigItem(8, getResources().getString(R.string.mor_config_disable_mihiraki), null, mihirakiController);
            
            detailItems.add(mihirakiItem);
        }
        
        if (viewerInfo.isAutoColumnValidity())
        {
            final CheckboxConfigItem autoColumnItem = new CheckboxConfigItem(9, getResources().getString(R.string.mor_config_autocolumn), null, autoColumnController);
            
            detailItems.add(autoColumnItem);
        }
        
        if (viewerInfo.isRubyValidity())
        {
            final CheckboxConfigItem rubyItem = new CheckboxConfigItem(10, getResources().getString(R.string.mor_config_ruby), null, rubyController);
            
            detailItems.add(rubyItem);
        }
        
        if (viewerInfo.isFontValidity())
            detailItems.add(fontItem);
        
        // The char-spacing entry depends on character size support and also needs line spacing or
        // character spacing support.
        if (viewerInfo.isCharacterSizeValidity())
        {
            if (viewerInfo.isGyookuriValidity() || viewerInfo.isJiokuriValidity())
            {
                TextConfigItem charSpacingItem = new TextConfigItem(15,
                	getResources().getString(R.string.mor_config_char_spacing), 
                	null, 
                	null, 
                	true, 
                	new View.OnClickListener() {
    	                @Override
    	                public void onClick(View v) {
    	                    // The sub-list is built on first tap with whichever sliders viewerInfo
    	                    // supports, then reused on later taps.
    	                    if (charSpacingList == null) {
    	                        charSpacingList = new ConfigListView(getContext());
    	                        charSpacingList.setVisibility(View.GONE);
    	                        
    	                        final ArrayList<ConfigItem> configItems = new ArrayList<ConfigItem>();
    	                        
    	                        if (viewerInfo.isGyookuriValidity())
    	                        {
    	                        	// Line spacing slider (id 17) with a range of 15 to 19, shown
    	                        	// as 0.5 to 0.9. The character spacing slider below has ids 19
    	                        	// and a range of 10 to 14, shown as 0.0 to 0.4.
    	                        	CharSpacingItem configItem = new CharSpacingItem(getContext(), 17, getResources().getString(R.string.mor_config_char_line_spacing), getResources().getString(R.string.mor_config_char_line_spacing_min), getResources().getString(R.string.mor_config_char_line_spacing_max), 15, 19, lineSpacingController);
    	                            configItems.add(configItem);
    	                        }
    	                        
    	                        if (viewerInfo.isJiokuriValidity())
    	                        {
    	                        	CharSpacingItem configItem = new CharSpacingItem(getContext(), 19, getResources().getString(R.string.mor_config_char_char_spacing), getResources().getString(R.string.mor_config_char_char_spacing_min), getResources().getString(R.string.mor_config_char_char_spacing_max), 10, 14, charSpacingController);
    	                            configItems.add(configItem);
    	                        }
    	                        
    	                        final ConfigItem[] configItemsArray = configItems.toArray(new ConfigItem[configItems.size()]);
    	                        charSpacingList.setConfigItems(configItemsArray);
    	                        contentLayout.addView(charSpacingList);
    	                    }
    	                    
    	                    slideTo(mainList, charSpacingList, true);
    	                }
                    });
                
                detailItems.add(charSpacingItem);
            }
        }
        
        if (viewerInfo.isSearchWebSiteValidity())
            detailItems.add(createSearchItem());
        
        // The toggle is added only when it has rows to reveal, and it always sits directly above
        // them.
        if (detailItems.size() > 0)
        {
            configItems.add(detailItem);
            configItems.addAll(detailItems);
        }
        
        // When nothing is supported, a single message row (id 21) without title or click stands in
        // for the list.
        if (configItems.size() == 0)
            configItems.add(new TextConfigItem(21, null, getResources().getString(R.string.mor_config_noitem_message), null, false, null));

        final ConfigItem[] configItemsArray = configItems.toArray(new ConfigItem[configItems.size()]);
        mainList.setConfigItems(configItemsArray);
        contentLayout.addView(mainList, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
        // Hides the detail rows and resets the toggle, so every fresh list starts collapsed.
        collapseDetail();
    }
    
    /**
     * Fixed four-way page effect choice (id 4) with values 0 to 3 in display order.
     */
    private ChoiceConfigItem createPageEffectItem()
    {
        final Integer[] labelValues = new Integer[]{ 0, 1, 2, 3 };
        final String[] titles = new String[]
                {
                    getResources().getString(R.string.mor_config_pageeffect_none),
                    getResources().getString(R.string.mor_config_pageeffect_slide),
                    getResources().getString(R.string.mor_config_pageeffect_fade),
                    getResources().getString(R.string.mor_config_pageeffect_curl),
                };
        
        return new ChoiceConfigItem(4, getResources().getString(R.string.mor_config_pageeffect), labelValues, titles, pageEffectController);
    }
    
    /**
     * Builds the background choice (id 5) from supported options. num numbers the image entries in
     * the order they appear. For example, if only image 1, image 3 and custom are supported,
     * values 1, 3 and 5 are labelled 1, 2 and 3.
     */
    private ChoiceConfigItem createBackgroundItem()
    {
        int num = 1;
        final ArrayList<Integer> lvList = new ArrayList<Integer>();
        final ArrayList<String> titleList = new ArrayList<String>();
        
        if (viewerInfo.isBgPlainValidity())
        {
            lvList.add(0);
            titleList.add(getResources().getString(R.string.mor_config_background_none));
        }
        
        if (viewerInfo.isBgImage1Validity())
        {
            lvList.add(1);
            titleList.add(getResources().getString(R.string.mor_config_background_format, num++));
        }
        
        if (viewerInfo.isBgImage2Validity())
        {
            lvList.add(2);
            titleList.add(getResources().getString(R.string.mor_config_background_format, num++));
        }
        
        if (viewerInfo.isBgImage3Validity())
        {
            lvList.add(3);
            titleList.add(getResources().getString(R.string.mor_config_background_format, num++));
        }
        
        // Custom reuses num without incrementing it, because no numbered entry follows it.
        if (viewerInfo.isBgCustomValidity())
        {
            lvList.add(5);
            titleList.add(getResources().getString(R.string.mor_config_background_format, num));
        }
        
        // Reverse (value 4) is listed after custom (value 5), so the stored values are not in
        // display order.
        if (viewerInfo.isBgReverseValidity())
        {
            lvList.add(4);
            titleList.add(getResources().getString(R.string.mor_config_background_nega));
        }
        
        final Integer[] labelValues = lvList.toArray(new Integer[lvList.size()]);
        final String[] titles = titleList.toArray(new String[titleList.size()]);
        
        return new ChoiceConfigItem(5, getResources().getString(R.string.mor_config_background), labelValues, titles, backgroundController);
    }
    
    /**
     * Fixed two-entry search site choice (id 20) with values 0 and 1.
     */
    private ChoiceConfigItem createSearchItem()
    {
        final Integer[] labelValues = new Integer[]{ 0, 1 };
        final String[] titles = new String[]
                {
                    getResources().getString(R.string.mor_config_search_google),
                    getResources().getString(R.string.mor_config_search_yahoo),
                };
        
        return new ChoiceConfigItem(20, getResources().getString(R.string.mor_config_search), labelValues, titles, searchController);
    }
    
    /**
     * Speaker choice (id 6) whose stored values are each speaker's index field, not its array
     * position.
     */
    private ChoiceConfigItem createSpeakerItem()
    {
        final ArrayList<Integer> indexList = new ArrayList<Integer>();
        final ArrayList<String> nameList = new ArrayList<String>();
        
        if (speakerInfos != null)
        {
            for (int i = 0; i < speakerInfos.length; i++)
            {
                indexList.add(speakerInfos[i].index);
                nameList.add(speakerInfos[i].name);
            }
        }
        
        return new ChoiceConfigItem(6, getResources().getString(R.string.mor_config_speaker), 
            indexList.toArray(new Integer[indexList.size()]), 
            nameList.toArray(new String[nameList.size()]), 
            speakerController);
    }
    
    /**
     * Only stores references. It must be called before init, because items built afterwards
     * capture whatever these fields hold then.
     */
    public void setValueControllers(ConfigValue<Integer> directionController, 
                                    ConfigValue<Boolean> mihirakiController,
                                    ConfigValue<Boolean> autoColumnController,
                                    ConfigValue<Boolean> rubyController,
                                    ConfigValue<Integer> kanjiFontController,
                                    ConfigValue<Integer> kanaFontController,
                                    ConfigValue<Integer> charSizeController,
                                    ConfigValue<Integer> lineSpacingController,
                                    ConfigValue<Integer> charSpacingController,
                                    ConfigValue<Integer> backgroundController,
                                    ConfigValue<Integer> pageEffectController,
                                    ConfigValue<Integer> tapAreaController,
                                    ConfigValue<Integer> searchController,
                                    ConfigValue<Integer> speakerController)
    {
        this.directionController = directionController;
        this.mihirakiController = mihirakiController;
        this.autoColumnController = autoColumnController;
        this.rubyController = rubyController;
        this.kanjiFontController = kanjiFontController;
        this.kanaFontController = kanaFontController;
        this.charSizeController = charSizeController;
        this.lineSpacingController = lineSpacingController;
        this.charSpacingController = charSpacingController;
        this.backgroundController = backgroundController;
        this.pageEffectController = pageEffectController;
        this.tapAreaController = tapAreaController;
        this.searchController = searchController;
        this.speakerController = speakerController;
    }
    
    /**
     * Receives the font id read back from the tapped row button.
     */
    public static interface OnDownloadFontListener
    {
        public void onDeleteRequested(int fontId);
        public void onDeleteCanceled(int fontId);
        public void onDownloadRequested(int fontId);
        public void onDownloadCanceled(int fontId);
    }
    
    /**
     * Receives bar icon taps on the main list, taps on the outside tap-area setting row, and
     * confirmed reset requests.
     */
    public static interface ConfigViewListener
    {
        public void onBarIconClicked();
        public void onTapAreaSettingClicked();
        public void onDefaultClicked();
    }
    
    /**
     * Keeps the inflated row for a downloadable font so updateFontDownloadViews can change its
     * texts and buttons.
     */
    public final class FontItemHolder
    {
        public View view = null;
        private FontEntry info = null;
        
        FontItemHolder() {}
    }
}
