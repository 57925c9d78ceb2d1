/*
 * Shows an image book as either a horizontal pager or a vertical list. The page list comes from a
 * per-product index file. onCreate reads viewer preferences and the book row, then loads the index
 * and sets image quality and two-page spread from the largest page size, the orientation and
 * device memory. It builds the layout and picks the view from the book's view type or the saved
 * read direction. Both views share last_page, the seek bar and the page-number text, which swipes,
 * scrolls, seek-bar drags and button taps update through setSeekPosition, setVerticalSeekPosition
 * and pageFlip. onResume restores the saved page and onPause stores it.
 */
package jp.co.renvelor.papylessapps.viewer.image;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import app.game.rentaapps.R;

import co.renvelor.papyviewerlib.ImageViewTouch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.co.renvelor.papylessapps.common.PapyAppLogManager;
import jp.co.renvelor.papylessapps.common.PapyContentsResManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.data.bookdata.BookDataManager;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBManager;
import jp.co.renvelor.papylessapps.data.track.TrackLogManager;
import jp.co.renvelor.papylessapps.help.HelpImageActivity;

public class ImageViewerActivity extends Activity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    /**
     * Book view type that forces the vertical list and hides both direction buttons; onCreate
     * compares it with BookData.getView_type.
     */
    private static final String VIEW_TYPE_TATE = "t";
    /**
     * Product id from the launching intent; it keys the index file name, the book row, the saved
     * last page, the read history and the track log.
     */
    private String prd_id = "";
    private String view_type = "";
    private RelativeLayout main_layout;
    private LinearLayout layout_top ;
    private LinearLayout layout_bottom_right ;
    private LinearLayout layout_bottom_center ;
    private LinearLayout layout_bottom_left ;
    private ImageButton bottom_right_button;
    private ImageButton bottom_left_button;
    private ImageButton app_home_button;
    private ImageButton help_button;
    private ImageButton setting_button;
    private ImageButton scale_button;
    private ImageButton vertical_button;
    private ImageButton lateral_button;
    /**
     * True while the pager is the active view and false while the list is; button taps, seek-bar
     * moves and settingSeekPage all branch on it.
     */
    private boolean is_lateral;
    private VerticalListAdapterImage verticalListAdapter;
    private ListView  listImageView;
    /**
     * Spread preference. 0 lets setViwerImageQualityAndSpread decide from orientation, page size
     * and memory; 1 turns spread on in landscape only; any other value keeps it off.
     */
    private int spread_type = 0;
    /**
     * Transparent tap areas set up in findViews; in pager mode a tap moves one item back or
     * forward, and in list mode they do nothing.
     */
    private Button left_button;
    private Button right_button;

    private SeekBar seekBar;
    private TextView seek_no_text;

    /**
     * Display size, filled in onCreate before either view is built, because both adapters receive
     * it.
     */
    private Point disp_size;
    /**
     * Page index that onChangeReadDirection computes from the view being left and passes to
     * settingSeekPage for the view being shown.
     */
    private int direction_change_page;

    /**
     * Lines of the product's index file; getCotentsInfo reads page sizes from them and both
     * adapters receive the array. It is null when the file is absent or unreadable, and then only
     * the error dialog is shown.
     */
    String[] ar_index_str = null;

    /**
     * Orientation at creation: HORIZON in landscape and VERTICAL otherwise; it stays fixed for the
     * activity's life and is passed to the pager adapter.
     */
    private int dev_direction = PapylessCommClass.DEV_DIRECTION_VERTICAL;

    private CustomPagerAdapterImage adapter;
    private ImageViewTouchViewPager viewPager;

    /**
     * True when the pager shows two pages per item; a pager item index is then half a page index,
     * so callers multiply or divide by 2.
     */
    boolean flg_set_spread = false;
    /**
     * Taken from the img_view_fit preference, where 1 means true; passed to the pager adapter, and
     * in landscape it chooses the scale button icon.
     */
    private boolean flg_set_fit = true;
    /**
     * Preference flags for the quality toast (default on) and the rental-limit toast (default
     * off).
     */
    private boolean show_image_q_toast = false;
    private boolean show_limit_toast = false;
    /**
     * Read from img_view_show_top; with NONE, onCreate starts in full screen, and
     * switchHeaderFooter reads it again on every toggle.
     */
    private int type_full_screan = 0;
    /**
     * When true (the default), setViwerImageQualityAndSpread overwrites both quality values, and
     * the quality toast can appear.
     */
    private boolean flg_image_q_set_auto = true;

    private GestureDetector gestureDetector;

    private static final String DIRECTION_VERTICAL = "vertical";
    private static final String DIRECTION_LATERAL = "lateral";

    private static final int REQUEST_CODE_VIEWER_SETTING = 20001;

    /**
     * Boolean extra returned by the settings screen; true makes onActivityResult reopen the viewer
     * for the same product.
     */
    public static final String INTENT_KEY_RESTART_FLG = "restart";

    /**
     * Quality levels for spread and single pages, loaded from preferences and overwritten by the
     * auto rule. In onCreate, 2 gets the mid label, values above 2 get the low label, and 1 gets
     * none.
     */
    private int image_quality_spread = 2;
    private int image_quality_single = 2;
    /**
     * Binding side taken from the book row: 1 when getOpenlr() returns 0, and -1 otherwise. With 1
     * the page text counts from the start; with -1 it counts from the end. It is static, so every
     * instance of this activity shares it.
     */
    private static int open_style = -1;
    private DeviceInfo dev_info;

    /**
     * Page position kept in step with the seek bar; onPause saves it and onResume reloads it. In
     * spread mode it holds the page index (item * 2), not the pager item.
     */
    private int last_page = 0;
    private static final String TAG = ImageViewerActivity.class.getSimpleName();

    /**
     * Largest and smallest page sizes found by getCotentsInfo; max_page_size is compared with
     * HEIGHT_Q_BORDER to choose quality and spread.
     */
    private int max_page_size = 0;
    private int min_page_size = 0;

    /**
     * Page count from the book row; the seek bar runs from 0 to max_page - 1.
     */
    int max_page;
    ImageViewTouch mImage;

    Matrix imageMatrix;

    
    /**
     * Reads preferences and the book row and loads the index file; if the file is present, it sets
     * quality, spread, layout and the starting view. The track log, read history and read count
     * are written even when the index is missing and the error dialog is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        prd_id = getIntent().getStringExtra("prd_id");
        SharedPreferences pref = getSharedPreferences("co_renvelor_app_data",
                MODE_PRIVATE);

        image_quality_single = pref.getInt("img_view_image_quarity_single", PapylessCommClass.IMAGE_VIEWER_DEF_SINGLE_QUA);
        image_quality_spread = pref.getInt("img_view_image_quarity_spread", PapylessCommClass.IMAGE_VIEWER_DEF_SPREAD_QUA);
        flg_image_q_set_auto = pref.getBoolean("img_view_image_quarity_auto", true);

        type_full_screan = pref.getInt("img_view_show_top", PapylessCommClass.SCREAN_TYPE_TAP);

        // requestWindowFeature has to run before setContentView, which here happens only after the
        // index file has been read.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (type_full_screan == PapylessCommClass.SCREAN_TYPE_NONE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        show_image_q_toast = pref.getBoolean("img_view_imageq_toast", true);
        show_limit_toast = pref.getBoolean("img_view_limit_toast", false);

        spread_type = pref.getInt("img_view_spread", 0);
        // Fit is on only when the stored value is exactly 1, and the default is 1.
        flg_set_fit = false;
        if (pref.getInt("img_view_fit", 1) == 1) {
            flg_set_fit = true;
        }
        
        last_page = PapyDataManager.getLastPage(getApplicationContext(), prd_id, max_page, open_style);

        BookData book_data = getBookData(prd_id);
        // max_page and view_type come from the book row, so every use of them has to follow this
        // call.
        max_page = book_data.getPageMax();
        view_type = book_data.getView_type();
        Log.d(TAG, "max_page = " + max_page + "last_page=" + last_page);

        // A getOpenlr() value of 0 gives open_style 1 (pages numbered from the start); any other
        // value gives -1 (pages numbered from the end).
        int param = book_data.getOpenlr();
        if (param == 0) {

            Log.d(TAG, "open style = right:param="+ book_data.getOpenlr());
            open_style = 1 ;
            
        } else {
            Log.d(TAG, "open style = left:param="+ book_data.getOpenlr());
            open_style = -1 ;
        }
        
        PapyContentsResManager contents = new PapyContentsResManager();
        // This existence check only logs; getContentsData checks again and decides whether setup
        // continues.
        if(contents.papyResIsExists(this, "idx", prd_id)) {
            Log.d(TAG, "index file is existst.");
        }
        else {
            Log.e(TAG, "index file is not existst.");
        }
        
        if (show_limit_toast) {
            long end2_time = book_data.getRentalEndTime2();
            // An end time equal to 9999 shows no toast; any other value shows the formatted rental
            // end in a centred toast.
            if (end2_time != 9999) {
                String date_format = getString(R.string.pg_img_viewer_limit, book_data.getRentalEndDev());
                Toast toast= Toast.makeText(this, date_format, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        
        }
        
        // A null result shows a non-cancellable dialog that finishes the activity, and no view is
        // built in that case.
        if ((ar_index_str = getContentsData()) == null) {
            startErrorCheckDialog();
        } else {
            // getDeviceData and getCotentsInfo must run before setViwerImageQualityAndSpread,
            // which reads dev_info and max_page_size.
            dev_info = getDeviceData();
            getCotentsInfo(ar_index_str);
			
            Configuration cfg = getResources().getConfiguration();
			
            
            // Landscape is the only case where automatic spread can turn on.
            if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                dev_direction = PapylessCommClass.DEV_DIRECTION_HORIZON;
                Log.d(TAG, "rotate:Landscape");
            }
            else
            {
            	dev_direction = PapylessCommClass.DEV_DIRECTION_VERTICAL;
            	
            }

            String quality_label = "";
            // This call also sets flg_set_spread, which depends on the dev_direction set just
            // above, so the order matters.
            setViwerImageQualityAndSpread("");

            
            // The label follows the mode in use: spread quality when two pages share an item and
            // single quality otherwise. Quality 1 leaves the label empty.
            if (flg_set_spread)	{
                if (image_quality_spread == 2)	{
                    quality_label = getString(R.string.pg_img_viewer_quo_mid);
                }
                else if (image_quality_spread > 2)	{
                	quality_label = getString(R.string.pg_img_viewer_quo_low);
                }
            }
            else	{
                if (image_quality_single == 2)	{
                	quality_label = getString(R.string.pg_img_viewer_quo_mid);
                }
                else if (image_quality_single > 2)	{	
                	quality_label = getString(R.string.pg_img_viewer_quo_low);
                }
            }

			
        	// The toast is shown only when auto quality is on and the chosen quality is mid or
        	// low, i.e. quality_label was set.
        	if (show_image_q_toast)	{
        		if (flg_image_q_set_auto)	{
        			if (quality_label.length() > 0)	{
    		            Toast toast= Toast.makeText(this, getString(R.string.viewer_img_msg_set_low_auto), Toast.LENGTH_SHORT);
    		            toast.setGravity(8, 0, 0);
    		            toast.show();
        			}	
        		}
        	}

            // findViews depends on the open_style set above to choose which seek bar to use.
            setContentView(R.layout.activity_viewer_image);
            findViews();
            setListeners();

            gestureDetector = new GestureDetector(
                    this,
                    this);

            // Each bar is removed and added back so that it comes after the pager and list in the
            // RelativeLayout and draws above them; all bars start out shown.
            if (this.layout_top.getParent() != null) {
                main_layout.removeView(this.layout_top);
            }
            main_layout.addView(layout_top);

            if (this.layout_bottom_right.getParent() != null) {
                main_layout.removeView(this.layout_bottom_right);
            }
            main_layout.addView(layout_bottom_right);

            if (this.layout_bottom_center.getParent() != null) {
                main_layout.removeView(this.layout_bottom_center);
            }
            main_layout.addView(layout_bottom_center);

            if (this.layout_bottom_left.getParent() != null) {
                main_layout.removeView(this.layout_bottom_left);
            }
            main_layout.addView(layout_bottom_left);



            // disp_size has to be filled before createViewPager or createListView passes it to an
            // adapter.
            disp_size = new Point();
            PapylessCommClass.overrideGetSize(getWindowManager()
                    .getDefaultDisplay(), disp_size);

            // Progress runs from 0 to max_page - 1, one step per page index, in both modes.
            seekBar.setMax(max_page - 1);
            
            // Vertical-type books always use the list and cannot switch direction; other books use
            // the saved direction. A saved value that matches neither constant builds no view and
            // leaves is_lateral false.
            if(view_type != null && view_type.equals(VIEW_TYPE_TATE))
            {
                is_lateral = false ;
                
                vertical_button.setVisibility(View.INVISIBLE);
                lateral_button.setVisibility(View.INVISIBLE);
                createListView();
            }
            else
            {
                String direction_value = PapyDataManager.getReadDirection(getApplicationContext());
                switch(direction_value){
                case DIRECTION_LATERAL:
                {
                    is_lateral = true ;
                    createViewPager();
                    break;
                }
                case DIRECTION_VERTICAL:
                {
                    is_lateral = false ;
                    createListView();
                    break;
                }
                }
            }
            
            // In spread mode the icon is always the big one; otherwise only fit in landscape shows
            // the small one.
            if (flg_set_spread) {
                scale_button.setImageDrawable(getResources().getDrawable(
                        R.drawable.papy_ic_btn_big));
            } else {
                if (flg_set_fit) {
                    if (dev_direction == PapylessCommClass.DEV_DIRECTION_HORIZON) {

                        scale_button.setImageDrawable(getResources()
                                .getDrawable(R.drawable.papy_ic_btn_small));
                    } else {
                        scale_button.setImageDrawable(getResources()
                                .getDrawable(R.drawable.papy_ic_btn_big));
                    }
                } else {
                    scale_button.setImageDrawable(getResources().getDrawable(
                            R.drawable.papy_ic_btn_big));
                }
            }
            
        }

        
        // Runs whether or not the index loaded, so an open attempt is always logged.
        TrackLogManager.writeTrackLog(getApplicationContext(), TrackLogManager.TNO_FILE_OPEN_IMAGE, prd_id);
        TrackLogManager.startAsyncTrack(getApplicationContext());
        
        PapyDataManager.addReadHistory(getApplicationContext()
                , "read", prd_id);


        PapyAppLogManager
                .addReadCountAppViewer(getApplicationContext());

    }

    /**
     * Builds the pager adapter from the current spread, fit, orientation and quality settings and
     * links page changes to the seek state. It then hides the list, looking the list up first if
     * createListView has not run, and shows the scale and help buttons.
     */
    private void createViewPager() {
        viewPager = (ImageViewTouchViewPager) findViewById(R.id.view_pager);
        adapter = new CustomPagerAdapterImage(getApplicationContext(), 
                ar_index_str, prd_id, max_page, open_style, 
                flg_set_spread, flg_set_fit, dev_direction, disp_size);
        adapter.setImageQuality(image_quality_single, image_quality_spread);
        viewPager.setAdapter(adapter);

        // Each selected item goes through setSeekPosition with flg_move false, so last_page and
        // the seek bar follow swipes.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int currentPage) {
                Log.d(TAG, "setSeekPosition1=" + currentPage);
                setSeekPosition(currentPage, false);
            }
        });

        if(listImageView == null) {
            listImageView = (ListView) findViewById(R.id.vertical_list);
        }
        listImageView.setVisibility(View.INVISIBLE);
        
        vertical_button.setImageResource(R.drawable.tate_off);
        lateral_button.setImageResource(R.drawable.yoko_on);
        
        scale_button.setVisibility(View.VISIBLE);
        help_button.setVisibility(View.VISIBLE);
        
    }

    /**
     * Builds the list adapter with single-page quality only, since spread does not apply to the
     * list. It feeds scrolling into the seek bar, the text and last_page, then hides the pager and
     * the scale and help buttons.
     */
    private void createListView() {
        listImageView = (ListView) findViewById(R.id.vertical_list);
        verticalListAdapter = new VerticalListAdapterImage(getApplicationContext(), 
                ar_index_str, prd_id, max_page, disp_size);
        verticalListAdapter.setImageQuality(image_quality_single);
        listImageView = (ListView) findViewById(R.id.vertical_list);
        listImageView.setAdapter(verticalListAdapter);
        
        listImageView.setOnScrollListener(new OnScrollListener() {
            // Starts at 0, so scrolling that keeps row 0 first changes nothing.
            private int last_visible_page;

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (last_visible_page == firstVisibleItem) {
                    return;
                }
                
                // pages are listed last page first, so the seek position runs backwards
                if (last_visible_page > firstVisibleItem) {
                    // With max_page 10 and first visible row 3, seek_position is 6 and the text
                    // reads 4/10.
                    int seek_position = max_page - (firstVisibleItem + 1);
                    seekBar.setProgress(seek_position);
                    seek_no_text.setText(((max_page - seek_position)) + "/" + max_page);
                    last_visible_page = firstVisibleItem;
                    last_page = seek_position;
                }
                else if (last_visible_page < firstVisibleItem) {
                    int seek_position = max_page - (firstVisibleItem + 1);
                    seekBar.setProgress(seek_position);
                     // Once the last row is in view, the text shows max_page/max_page even if the
                     // first visible row would give a smaller number.
                     boolean flg_max = (totalItemCount == firstVisibleItem + visibleItemCount) ? true: false;
                     if (flg_max) {
                         seek_no_text.setText(max_page + "/" + max_page);
                     } else  {
                         seek_no_text.setText(((max_page - seek_position)) + "/" + max_page);
                     }
                     last_visible_page = firstVisibleItem;
                     last_page = seek_position;
                }

            }
        });
        
        
        // A row tap toggles the bars, as a confirmed single tap does in the pager.
        listImageView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switchHeaderFooter();
            }
        });
        listImageView.setVisibility(View.VISIBLE);
        
        if(viewPager == null) {
            viewPager = (ImageViewTouchViewPager) findViewById(R.id.view_pager);
        }
        viewPager.setVisibility(View.INVISIBLE);
        listImageView.setFastScrollEnabled(false);
        
        vertical_button.setImageResource(R.drawable.tate_on);
        lateral_button.setImageResource(R.drawable.yoko_off);
        
        scale_button.setVisibility(View.INVISIBLE);
        help_button.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * When the settings screen returns RESULT_OK with the restart flag, this activity finishes and
     * a new instance opens the same product, so onCreate reads every setting again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult:code=" + requestCode);
        switch(requestCode) {
        case REQUEST_CODE_VIEWER_SETTING:
            Log.d(TAG, "REQUEST_CODE_VIEWER_SETTING");
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "RESULT_OK");
                boolean flg_restart = data.getBooleanExtra(INTENT_KEY_RESTART_FLG, false);
                Log.d(TAG, "flg_restart="+ flg_restart);
                if(flg_restart) {
                    finish();
                    Intent restartIntent = new Intent(getApplicationContext(), ImageViewerActivity.class);
                    Log.d(TAG, "restart_prd_id="+ prd_id);
                    restartIntent.putExtra("prd_id", prd_id);
                    restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(restartIntent);
                }
            }
            break;
        }
    }

    /**
     * Reloads last_page from storage and moves the active view to it. This runs after onCreate and
     * after every return to the activity, so it sets the shown position.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(TrackLogManager.writeDailyPing(getApplicationContext())) {
            TrackLogManager.startAsyncTrack(getApplicationContext());
        }
        
        last_page = PapyDataManager.getLastPage(getApplicationContext(),
                prd_id, max_page, open_style);
        settingSeekPage(last_page);

        PapyAppLogManager.chkTodayAppUse(getApplicationContext());
    }
    
    /**
     * Moves the active view to a page index. In list mode it delegates to setVerticalSeekPosition
     * with a scroll. In pager mode, an index from 1 to max_page is applied, halved in spread mode;
     * any other index sends the pager to the last or first item by open_style. The item is then
     * set again from the same index in every case, so the second block's choice is the one that
     * stays.
     */
    private void settingSeekPage(int last_page) {
        Log.d(TAG, "last_page=" + last_page);

        if (is_lateral == false && listImageView != null) {
            setVerticalSeekPosition(last_page, true);
        } else if (is_lateral == true) {
            if (viewPager != null) {
                // Index 0 counts as no saved page and goes to the else branch.
                if (last_page > 0 && last_page <= max_page) {
                    Log.d(TAG, "last_page4=" + last_page);
                    if (flg_set_spread) {
                        // In spread mode, index 5 maps to item 2.
                        viewPager.setCurrentItem(last_page / 2);
                        setSeekPosition(last_page / 2, false);
                    } else {
                        viewPager.setCurrentItem(last_page);
                        setSeekPosition(last_page, false);
                    }
                    Log.d(TAG, "set_last_page=" + last_page);
                    Log.d(TAG, "last_page5=" + last_page);
                } else {
                    Log.d(TAG, "no_last_page=" + last_page);
                    Log.d(TAG, "last_page6=" + last_page);
                    if (open_style == -1) {
                        viewPager.setCurrentItem(adapter.getCount());
                        viewPager.invalidate();
                        seek_no_text.setText("1" + "/" + max_page);
                        seek_no_text.invalidate();
                    } else {
                        viewPager.setCurrentItem(0);
                        viewPager.invalidate();
                        seek_no_text.setText("1" + "/" + max_page);
                        seek_no_text.invalidate();
                    }
                }
                
                if (open_style == -1) {
                    if (flg_set_spread) {
                        Log.d(TAG, "setCurrentItem_01=" + last_page / 2);
                        viewPager.setCurrentItem(last_page / 2);
                    } else {
                        viewPager.setCurrentItem(last_page);
                    }
                    viewPager.invalidate();
                    // With max_page 10 and index 3, the text is 7/10; an index of 10 gives 0,
                    // which adjustSeekPage raises to 1.
                    seek_no_text.setText(adjustSeekPage((max_page - (last_page))) + "/" + max_page);
                    seek_no_text.invalidate();
                } else {
                    if (flg_set_spread) {
                        viewPager.setCurrentItem(last_page / 2);
                    } else {
                        viewPager.setCurrentItem(last_page);
                    }
                    viewPager.invalidate();
                    // Reads the parameter, not the field this.last_page. The two differ when
                    // called from onChangeReadDirection with direction_change_page.
                    seek_no_text.setText(adjustSeekPage((last_page + 1)) + "/" + max_page);
                    seek_no_text.invalidate();
                }
            }
        }
    }
    
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    

    /**
     * Switches between list and pager, building whichever is still missing, then carries the
     * current position across, updates the icons and buttons and saves the chosen direction. After
     * the first switch both views exist and are only shown or hidden.
     */
    private void onChangeReadDirection(String direction_value) {
        Log.d(TAG, "onChangeReadDirection()");

        if (listImageView == null || verticalListAdapter == null) {
            createListView();
        } 
        if (viewPager == null || adapter == null) {
            createViewPager();
        }
        switch (direction_value) {
        case DIRECTION_VERTICAL:
            {
                viewPager.setVisibility(View.INVISIBLE);
                listImageView.setVisibility(View.VISIBLE);
                is_lateral = false;
    
                // The list index counts from the end, as the pager item of a book with open_style -1
                // does; with open_style 1 the item counts from the start and is converted. In spread
                // mode that item is half the page number.
                direction_change_page = viewPager.getCurrentItem();
                if (flg_set_spread) {
                    // Spread item 3 with max_page 10 gives index 6; item 5 would give 10 and is
                    // capped at 9. With open_style 1, index 6 then becomes 3.
                    direction_change_page = Math.min(direction_change_page * 2, max_page - 1);
                }
                if (open_style == 1) {
                    direction_change_page = max_page - direction_change_page - 1;
                }
                // is_lateral is already false here, so settingSeekPage takes the list branch and
                // scrolls the list.
                settingSeekPage(direction_change_page);
                
                vertical_button.setImageResource(R.drawable.tate_on);
                lateral_button.setImageResource(R.drawable.yoko_off);
                
                scale_button.setVisibility(View.INVISIBLE);
                help_button.setVisibility(View.INVISIBLE);
                
                PapyDataManager.saveReadDirection(getApplicationContext(), DIRECTION_VERTICAL);
            }
            break;
            
        case DIRECTION_LATERAL:
            {
                listImageView.setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                is_lateral = true;
    
                // Converts the reversed list row to a page index. With max_page 10 and first
                // visible row 2, page index 7 is passed on; with open_style 1 the pager item counts
                // from the start and is converted back, as on the way in.
                direction_change_page = max_page- listImageView.getFirstVisiblePosition() - 1; 
                if (open_style == 1) {
                    direction_change_page = max_page - direction_change_page - 1;
                }
                // is_lateral is already true here, so settingSeekPage takes the pager branch.
                settingSeekPage(direction_change_page);
                
                vertical_button.setImageResource(R.drawable.tate_off);
                lateral_button.setImageResource(R.drawable.yoko_on);
                
                scale_button.setVisibility(View.VISIBLE);
                help_button.setVisibility(View.VISIBLE);
                
                PapyDataManager.saveReadDirection(getApplicationContext(), DIRECTION_LATERAL);
            }
            break;
        }
        
    }

    /**
     * Handles the scale button. In pager mode it simulates a double tap at (10, 10) on the current
     * page view, then updates the scale icon from the resulting scale; in list mode it does
     * nothing.
     */
    private void onDoubleTapImageViewTouch() {
        Log.d(TAG, "onDoubleTapImageViewTouch()");

        if (is_lateral)
        {
            View view = adapter.getCurrentView();
            if (view != null) {
                Log.d(TAG, "view is not null");
                // The class must match exactly, so a subclass of ImageViewTouch is not handled.
                if (view.getClass() == ImageViewTouch.class) {
                    Log.d(TAG, "class is match");
                    ImageViewTouch image_view = (ImageViewTouch) view; 
                    image_view.callOnDoubleTap(10, 10);
                }
            } 
            setScaleImage();
        } 
    }

    /**
     * Chooses the scale icon from the current view's scale: above 1.0 shows the big icon and 1.0
     * or below shows the small one. When no ImageViewTouch is found, flg_big stays true and the
     * big icon is shown.
     */
    private void setScaleImage() {
        Log.d(TAG, "setScaleImage()");
        
        
        boolean flg_big = true;
        View view;

        if (is_lateral) {
            view = adapter.getCurrentView();
        } else {
            // In list mode getSelectedView can return null or a view of another class, and either
            // case falls back to the big icon.
            view = listImageView.getSelectedView();
        }
        if (view != null) {
            Log.d(TAG, "view is not null");
            if (view.getClass() == ImageViewTouch.class) {
                Log.d(TAG, "class is match");
                ImageViewTouch image_view = (ImageViewTouch) view; 

                float scale = image_view.getScale();
                Log.d(TAG, "scale=" + scale);
                if (scale > 1.0f) {
                    flg_big = true;
                } else {
                    flg_big = false;
                }
            }
        }
        Log.d(TAG, "flg_big=" + flg_big);
        if (flg_big) {
            scale_button.setImageDrawable(getResources().getDrawable(R.drawable.papy_ic_btn_big));
        } else {
            scale_button.setImageDrawable(getResources().getDrawable(R.drawable.papy_ic_btn_small));
        }
    }

    /**
     * Looks up every control; the seek bar on the binding side is kept and the other is hidden, so
     * later code only uses seekBar.
     */
    private void findViews() {
        main_layout = (RelativeLayout) findViewById(R.id.MainLayout);
        layout_top = (LinearLayout) findViewById(R.id.linearLayoutTop);
        layout_bottom_right = (LinearLayout) findViewById(R.id.linearLayoutBottomRight);
        layout_bottom_center = (LinearLayout) findViewById(R.id.linearLayoutBottomCenter);
        layout_bottom_left = (LinearLayout) findViewById(R.id.linearLayoutBottomLeft);

        if (open_style == 1) {
            seekBar = (SeekBar) findViewById(R.id.SeekBarRight);
            ((SeekBar) findViewById(R.id.SeekBarLeft)).setVisibility(View.GONE);
        } else {
            ((SeekBar) findViewById(R.id.SeekBarRight)).setVisibility(View.GONE);
            seekBar = (SeekBar) findViewById(R.id.SeekBarLeft);

        }

        seek_no_text = (TextView) findViewById(R.id.seek_no_text);
        
        right_button = (Button) findViewById(R.id.right_button);
        left_button = (Button) findViewById(R.id.left_button);
        
        bottom_right_button = (ImageButton) findViewById(R.id.ViewerImage_Button_right);
        bottom_left_button = (ImageButton) findViewById(R.id.ViewerImage_Button_left);
        app_home_button = (ImageButton) findViewById(R.id.ViewerImage_Button_home);
        help_button = (ImageButton) findViewById(R.id.ViewerImage_Button_help);
        setting_button = (ImageButton) findViewById(R.id.ViewerImage_Button_setting);
        scale_button = (ImageButton) findViewById(R.id.ViewerImage_Button_scale);
        vertical_button = (ImageButton) findViewById(R.id.view_vertical_Button);
        lateral_button = (ImageButton) findViewById(R.id.view_lateral_Button);
        
        
        // The transparent background and whitespace-only text make these buttons invisible tap
        // areas.
        right_button.setBackgroundColor(Color.argb(0, 0, 0, 0));
        left_button.setBackgroundColor(Color.argb(0, 0, 0, 0));
        
        right_button.setText("\t\t\t   ");
        left_button.setText("\t\t\t   ");

    }

    /**
     * Each button gets its own listener instance; the listener dispatches by view id, so sharing
     * one instance would behave the same.
     */
    private void setListeners() {
        seekBar.setOnSeekBarChangeListener(new ImgViewerOnSeekBarChangeListener());
        right_button.setOnClickListener(new ViewerButtonClickListener());
        left_button.setOnClickListener(new ViewerButtonClickListener());
        bottom_right_button.setOnClickListener(new ViewerButtonClickListener());
        bottom_left_button.setOnClickListener(new ViewerButtonClickListener());
        app_home_button.setOnClickListener(new ViewerButtonClickListener());
        help_button.setOnClickListener(new ViewerButtonClickListener());
        setting_button.setOnClickListener(new ViewerButtonClickListener());
        scale_button.setOnClickListener(new ViewerButtonClickListener());
        vertical_button.setOnClickListener(new ViewerButtonClickListener());
        lateral_button.setOnClickListener(new ViewerButtonClickListener());
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stores last_page for this product each time the activity leaves the foreground; onResume
     * reads it back through getLastPage.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (viewPager != null) {
            Log.d(TAG, "getCurrentItem=" + viewPager.getCurrentItem());
        }

        Log.d(TAG, "last_page11=" + last_page);

        PapyDataManager.saveLastPage(getApplicationContext(), prd_id, last_page);
    }

    /**
     * Opens the database, converts the product's row to BookData, and closes the cursor and the
     * database before returning.
     */
    private BookData getBookData(String prd_id) {
        PapyDBAdapter db = new PapyDBAdapter(getApplicationContext());
        db.open();
        new BookDataManager();
        Cursor book_cursor = db.getBookData(prd_id);
        BookData book_data = PapyDBManager.convertCursorToBookData(book_cursor);
        book_cursor.close();
        db.close();
        return book_data;
    }

    /**
     * Sets the seek bar to a page index and shows max_page - index as the page number, never below
     * 1. With flg_move it also scrolls the list to row max_page - (index + 1); for example,
     * max_page 10 and index 2 give the text 8/10 and row 7. last_page is not written here, because
     * the list's scroll listener writes it.
     */
    private void setVerticalSeekPosition(int list_index, boolean flg_move) {
        seekBar.setProgress(list_index);
        int current_no = max_page - list_index ;
        if (current_no <= 0)	{	
            current_no = 1;
        }
        seek_no_text.setText(current_no + "/" + max_page);
        if (flg_move) {
            listImageView.setSelection(max_page - (list_index+1));
        }
    }

    /**
     * Turns a pager item into seek progress, last_page and page text. With flg_move true the call
     * came from a seek-bar drag, so progress and last_page are left as they are and only the text
     * follows. In spread mode with open_style 1 the progress is set even then, which snaps an odd
     * progress to the even index of its item.
     */
    private void setSeekPosition(int current_index, boolean flg_move) {

        if (flg_set_spread) {
            // Item 3 gives index 6; with max_page 10 the text is 6/10 for open_style 1 and 4/10
            // for -1.
            int half_no = current_index * 2;
            if (half_no > max_page) {
                half_no = max_page;
            }

            if (open_style == 1) {
                seekBar.setProgress(half_no);
                if (!flg_move) {
                    last_page = half_no;
                }

                Log.d(TAG, "last_page13=" + last_page);
            } else {
                if (half_no < 1) {
                    half_no = 1;
                }


                if (half_no > max_page) {
                    half_no = max_page;
                }

                if (flg_move == false) {
                    seekBar.setProgress(half_no);
                    last_page = half_no;
                }
            }

            if (open_style == 1) {
                seek_no_text.setText(adjustSeekPage(half_no) + "/" + max_page);
            } else {
                seek_no_text.setText(adjustSeekPage((max_page - half_no)) + "/" + max_page);
            }

        } else {
            if (open_style == 1) {
                if (flg_move == false) {

                    seekBar.setProgress(current_index);
                    last_page = current_index;
                }
            } else {
                // pos is clamped to 1..max_page, so sel_index2 equals current_index clamped to
                // 0..max_page - 1; with max_page 10, item 12 gives 9.
                int pos = (max_page - current_index);
                if ((pos <= 0)) {
                    pos = 1;
                }

                if ((pos > max_page)) {
                    pos = max_page;
                }

                int sel_index2 = max_page - pos;
                if (flg_move == false) {
                    seekBar.setProgress(sel_index2);
                    last_page = sel_index2;
                }

            }
            if (open_style == 1) {
                seek_no_text.setText(adjustSeekPage(current_index+1) + "/" + max_page);

            } else {
                // With max_page 10, item 12 gives -2, which adjustSeekPage raises to 1, so the
                // text is 1/10.
                seek_no_text.setText(adjustSeekPage((max_page - current_index)) + "/" + max_page);
            }
        }

    }



    /**
     * Moves the pager one item forward for a positive flag and one item back otherwise; the step
     * is one item in spread mode too, where an item holds two pages.
     */
    private void pageFlip(int reverse_flag) {
        int current_page = viewPager.getCurrentItem();
        int page_adjust = 1;

        if (reverse_flag > 0) {
            page_adjust = 1;
            current_page = current_page + page_adjust;
        } else {

            page_adjust = 1;

            current_page = current_page - page_adjust;
        }

        pageFlip(reverse_flag, current_page);
    }

    /**
     * Raises a 1-based page number to at least 1 for display; there is no upper limit.
     */
    private int adjustSeekPage(int current) {
        int cur_num = current;
        if (cur_num <= 0)	{	
            cur_num = 1;
        }
        return cur_num;
    }

    /**
     * Passes flg_move false, so the pager moves and last_page is updated.
     */
    private void pageFlip(int reverse_flag, int current_page) {
        boolean flg_move = false;
        pageFlip(reverse_flag, current_page, flg_move);
    }

    /**
     * Clamps the item and moves the pager unless flg_move is true (the seek bar is being dragged),
     * then updates the seek state through setSeekPosition.
     */
    private void pageFlip(int reverse_flag, int current_page, boolean flg_move) {
        
        // Values from max_page up become max_page - 1, and negatives become 0.
        if (max_page <= current_page) {
            current_page = max_page - 1;
        } else {
            if (current_page <= 0) {
                current_page = 0;
            }
        }

        if (flg_move == false) {
            Log.d(TAG, "pageFlip:set_page=" + current_page+ "current=" + viewPager.getCurrentItem());
            viewPager.setCurrentItem(current_page);
        }

        setSeekPosition(current_page, flg_move);
    }

    /**
     * Collects system and process memory figures into DeviceInfo; totalMem, availMem and threshold
     * are in MiB (bytes / 1024 / 1024). Before Jelly Bean totalMem is 0, so the > 1500 checks in
     * setViwerImageQualityAndSpread take the lower-memory branch.
     */
    private DeviceInfo getDeviceData() {
        long total = 0;
        long avail = 0;
        long threshold = 0;
        boolean lowMemory = false;
        int totalPrivate = 0;
        int totalPss = 0;
        int totalShared = 0;

        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        MemoryInfo outInfo = new MemoryInfo();
        am.getMemoryInfo(outInfo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            total = outInfo.totalMem/1024/1024;
        } else {
            total = 0;
        }
        
        avail = outInfo.availMem / 1024/ 1024;
        threshold = outInfo.threshold / 1024/ 1024;
        lowMemory = outInfo.lowMemory;

        Log.i("MemoryInfo", "availMem:" + (outInfo.availMem / 1024/ 1024));
        Log.i("MemoryInfo", "threshold:" + (outInfo.threshold/ 1024/ 1024));
        Log.i("MemoryInfo", "lowMemory:" + lowMemory);
        
        int pid = android.os.Process.myPid();
        // Only one pid is requested, so the result is read at index 0.
        Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(new int[]{pid});

        Log.i("ProcessMemoryInfo", "TotalPrivate:"+ memoryInfoArray[0].getTotalPrivateDirty());
        Log.i("ProcessMemoryInfo", "TotalPss:"+ memoryInfoArray[0].getTotalPss());
        Log.i("ProcessMemoryInfo", "TotalShared:"+ memoryInfoArray[0].getTotalSharedDirty());

        totalPrivate =  memoryInfoArray[0].getTotalPrivateDirty();
        totalPss =  memoryInfoArray[0].getTotalPss();
        totalShared =  memoryInfoArray[0].getTotalSharedDirty();

        return new DeviceInfo(total, avail, threshold, lowMemory, totalPrivate, totalPss, totalShared);
    }

    /**
     * Splits each index line on commas; a line with at least three fields adds its third field as
     * a page size to the max and min. A line such as "a,b,1200" gives 1200. A non-numeric third
     * field throws NumberFormatException, which is not caught here.
     */
    private void getCotentsInfo(String[] contents_arg) {

        for (int i = 0; i < contents_arg.length; i++) {
            String[] item = contents_arg[i].split(",");
            if (item.length >= 3) {
                int page_size = Integer.parseInt(item[2]);
                if (max_page_size < page_size) {
                    max_page_size = page_size;
                }

                if (min_page_size > page_size) {
                    min_page_size = page_size;
                }
            }
        }

    }

    /**
     * With auto quality on, single quality becomes 1. Spread quality becomes 1 unless pages exceed
     * HEIGHT_Q_BORDER on a device with 1500 MiB or less, where it becomes 2. For spread_type 0,
     * spread is on in landscape unless pages exceed the border, memory is 1500 MiB or less, and
     * spread quality is 1. For spread_type 1, spread is on in landscape; any other value keeps it
     * off.
     */
    private void setViwerImageQualityAndSpread(String contents_script) {
        if (flg_image_q_set_auto) {
            if (max_page_size > PapylessCommClass.HEIGHT_Q_BORDER) {
                Log.d(TAG, "quality auto set:over:" + max_page_size + ">" + PapylessCommClass.HEIGHT_Q_BORDER);
                if (dev_info.totalMem > 1500) {
                    image_quality_single = 1;
                    image_quality_spread = 1;
                } else {
                    image_quality_single = 1;
                    image_quality_spread = 2;
                }
            } else {
                Log.d(TAG, "quality auto set:height");
                image_quality_single = 1;
                image_quality_spread = 1;
            }
        }


        if (spread_type == 0) {
            flg_set_spread = false;

            if (dev_direction == PapylessCommClass.DEV_DIRECTION_HORIZON) {
                if (max_page_size > PapylessCommClass.HEIGHT_Q_BORDER) {
                    // In landscape with auto on, pages above the border and a totalMem of 1024,
                    // spread quality is 2, so spread turns on; in portrait it stays off.
                    if (dev_info.totalMem > 1500) {

                        flg_set_spread = true;

                    } else {
                        if (image_quality_spread > 1) {
                            flg_set_spread = true;
                        } else {
                            flg_set_spread = false;
                        }
                    }
                } else {
                    flg_set_spread = true;
                }
            } else {
                flg_set_spread = false;
            }

        } else {
            flg_set_spread = false;
            
            if((dev_direction == PapylessCommClass.DEV_DIRECTION_HORIZON)&& spread_type == 1) {
                flg_set_spread = true;
            }   
        }

        if (dev_info.lowMemory) {
            getString(R.string.pg_img_viewer_safty_mode_msg);
        }
    }

    /**
     * Updates the scale icon after a double tap; returning false leaves the event unconsumed.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        Log.v(TAG, "onDoubleTap");
        setScaleImage();
        return false;
    }
    
    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        Log.v(TAG, "onDoubleTapEvent");
        return false;
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.v(TAG, "onSingleTapUp");
        return false;
    }
    
    /**
     * A confirmed single tap, one that is not part of a double tap, toggles the bars.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        Log.v(TAG, "onSingleTapConfirmed");
        switchHeaderFooter();
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        
    }
    
    /**
     * Feeds touches that reach the activity into the gesture detector; the activity only receives
     * touches that no child view consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Toggles each bar on its own, by whether it is attached, so the four bars stay in step only
     * because they start attached together and are always toggled together.
     */
    private void switchHeaderFooter() {
        if(this.layout_top.getParent() == null) {
            main_layout.addView(this.layout_top);
            
			
            // Showing the bars leaves full screen for TAP and ALL; hiding them enters full screen
            // for TAP and NONE.
            if ((type_full_screan == PapylessCommClass.SCREAN_TYPE_TAP) || (type_full_screan == PapylessCommClass.SCREAN_TYPE_ALL))	{
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        else
        {
            main_layout.removeView(this.layout_top);
            if ((type_full_screan == PapylessCommClass.SCREAN_TYPE_TAP) || (type_full_screan == PapylessCommClass.SCREAN_TYPE_NONE))	{
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        if(this.layout_bottom_right.getParent() == null) {
            main_layout.addView(this.layout_bottom_right);
        }
        else
        {
            main_layout.removeView(this.layout_bottom_right);
        }

        if(this.layout_bottom_center.getParent() == null) {
            main_layout.addView(this.layout_bottom_center);
        }
        else
        {
            main_layout.removeView(this.layout_bottom_center);
        }

        if(this.layout_bottom_left.getParent() == null) {
            main_layout.addView(this.layout_bottom_left);
        }
        else
        {
            main_layout.removeView(this.layout_bottom_left);
        }
        
        main_layout.invalidate();
    }

    
    
    /**
     * Reads <prd_id>.idx from the app's private files and splits it on newlines; it returns null
     * when the file is absent or an IOException occurs.
     */
    private String[] getContentsData() {

        try {
            getResources().getAssets();
            String file_name = prd_id + ".idx";

            File index_file  = getFileStreamPath(file_name);
            if(index_file.exists())
            {
                Log.d(TAG, "index file is existst.");
            }
            else
            {
                Log.e(TAG, "index file is not existst.");
                return null;
            }
            InputStream is = openFileInput(file_name);
            try {

            int size;
            // The buffer is sized from available() and filled by a single read.
            size = is.available();
            Log.d(TAG, "file size_text=" + size);

            byte[] buffer = new byte[size];
            is.read(buffer);
            // Decoded with the platform default charset; a trailing newline adds no empty last
            // element, because split drops trailing empty strings.
            return new String(buffer).split("\n");
            } finally {
                is.close();
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The dialog is non-cancellable, so the OK button, which finishes the activity, is the only
     * way out.
     */
    private void startErrorCheckDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.pg_img_viewer_err_dlg_title));
        builder.setMessage(getString(R.string.pg_img_viewer_err_no_contents));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Dispatches every viewer button by view id. In pager mode the arrow buttons flip pager items;
     * in list mode they step the seek index by one. The transparent tap areas act only in pager
     * mode.
     */
    private class ViewerButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.ViewerImage_Button_home:
                finish();
                break;
                
            case R.id.ViewerImage_Button_help:
                Intent helpIntent = new Intent(getApplicationContext(), HelpImageActivity.class);
                startActivity(helpIntent);
                break;
            case R.id.ViewerImage_Button_setting:
                Intent  settingsIntent = new Intent(getApplicationContext(), ViewerImageSettings.class);
                // The result comes back in onActivityResult under REQUEST_CODE_VIEWER_SETTING.
                startActivityForResult(settingsIntent, REQUEST_CODE_VIEWER_SETTING);
                break;
            case R.id.ViewerImage_Button_scale:
                onDoubleTapImageViewTouch();
                break;  
            case R.id.view_vertical_Button:
                onChangeReadDirection(DIRECTION_VERTICAL);
                break;  
            case R.id.view_lateral_Button:
                onChangeReadDirection(DIRECTION_LATERAL);
                break;  
                
            case R.id.left_button:
                if (is_lateral) {
                    pageFlip(-1);
                }
                break;       
            case R.id.right_button:
                if (is_lateral) {
                    pageFlip(1);
                }
                break;   
            
            case R.id.ViewerImage_Button_left:
                if (is_lateral) {
                    pageFlip(-1);
                } else {
                    // Stepping down stops at index 0.
                    setVerticalSeekPosition(Math.max(seekBar.getProgress() - 1, 0), true);
                }
                break;
            case R.id.ViewerImage_Button_right:
                if (is_lateral) {
                    pageFlip(1);
                } else {
                    setVerticalSeekPosition(seekBar.getProgress() + 1, true);
                }
                break;
            default:
                break;
            }
        }
        
    }
    
    /**
     * Memory snapshot taken once in onCreate; other code reads only totalMem and lowMemory from
     * it.
     */
    @SuppressWarnings("unused")
    private class DeviceInfo
    {
        
        private long totalMem = 0;
        private long availMem = 0;
        private long threshold = 0;
        private boolean lowMemory = false;
        
        private int totalPrivate;
        private int totalPss;
        private int totalShared;
        
        private DeviceInfo(long totalMem, long availMem, long threshold, boolean lowMemory, int totalPrivate, int totalPss, int totalShared) {
            this.totalMem = totalMem;
            this.availMem = availMem;
            this.threshold = threshold;
            this.lowMemory = lowMemory;
            
            this.totalPrivate = totalPrivate;
            this.totalPss = totalPss;
            this.totalShared = totalShared;
        }
    }
    
    /**
     * A drag calls pageFlip with flg_move true, so the pager item stays put and only the page text
     * follows. On release the pager moves and last_page is written. In list mode a drag updates
     * only the text, and release scrolls the list. fromUser is not checked, so programmatic
     * setProgress calls land here too.
     */
    private class ImgViewerOnSeekBarChangeListener implements OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (is_lateral) {
                if (flg_set_spread && is_lateral) {
                    // In spread mode, progress 7 maps to item 3.
                    pageFlip(0, seekBar.getProgress() / 2, true);
                } else {
                    pageFlip(0, seekBar.getProgress(), true);
                }

            } else {
                if (listImageView == null) {

                    // Skips the update until the list exists.
                    return;
                }
                setVerticalSeekPosition(seekBar.getProgress(), false);
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (is_lateral) {
                if (flg_set_spread) {

                    pageFlip(0, seekBar.getProgress() / 2);

                } else {
                    pageFlip(0, seekBar.getProgress());
                }
            } else {
                setVerticalSeekPosition(seekBar.getProgress(), true);
            }
        }
    }   
}
