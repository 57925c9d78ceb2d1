package jp.co.renvelor.papylessapps.viewer.image;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import co.renvelor.papyviewerlib.ImageViewTouch;

/**
 * ViewPager that lets a zoomed ImageViewTouch child consume drags and resets the zoom after a page
 * change.
 */
public class ImageViewTouchViewPager extends ViewPager {
    private static final String TAG = "ImageViewTouchViewPager";

    /** view pager object tag */
    public static final String VIEW_PAGER_OBJECT_TAG = "image#";

    private int previousPosition;
    private OnPageSelectedListener onPageSelectedListener;

    /**
     * Interface to listen ViewPager page selections.
     */
    public interface OnPageSelectedListener {
        /**
         * Called when a new page becomes selected.
         * 
         * @param position Position index of the new selected page.
         */
        void onPageSelected(int position);
    }

    /**
     * Interface to listen ViewPager page selections.
     * 
     * @param onPageSelectedListener The listener.
     */
    public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
        this.onPageSelectedListener = onPageSelectedListener;
    }

    /**
     * Constructor.
     * 
     * @param context The context.
     */
    public ImageViewTouchViewPager(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor.
     * 
     * @param context The context.
     * @param attrs The attributes.
     */
    public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Check if the ImageViewTouch can be scrolled or not.
     * 
     * @param v the view to check scrollable
     * @param checkV whether it needs to check if the view itself is an instance of 'ImageViewTouch'
     * @param dx the movement of the scroll
     * @param x the x position
     * @param y the y position
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // An ImageViewTouch decides by itself whether it can still pan by dx. While it can, the
        // pager does not take the drag to change pages. Other views use the default check.
        if (v instanceof ImageViewTouch) { return ((ImageViewTouch) v).canScroll(dx); }
        return super.canScroll(v, checkV, dx, x, y);
    }

    /**
     * Initializes the view pager.
     */
    private void init() {

        previousPosition = this.getCurrentItem();
        // This is the pager's only OnPageChangeListener. Calling setOnPageChangeListener again
        // would replace it and drop both the zoom reset and the onPageSelected forwarding.
        setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (onPageSelectedListener != null) {
                    onPageSelectedListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // ページ移動が確定したら表示中の画像の倍率を戻す
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    if (previousPosition != getCurrentItem()) {
                        try {
                            // Only views tagged "image#" + position are found here. A tagged view
                            // of another type throws ClassCastException, which leaves
                            // previousPosition unchanged.
                            final ImageViewTouch view = (ImageViewTouch) findViewWithTag(VIEW_PAGER_OBJECT_TAG + getCurrentItem());
                            if (view != null) {
                                view.zoomTo(1f, 300);
                            }
                            previousPosition = getCurrentItem();
                        } catch (ClassCastException e) {
                            Log.e(TAG, "This view pager should have only ImageViewTouch as a children.", e);
                        }
                    }
                }
            }

        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        ((Activity) getContext()).onTouchEvent(event);
        return super.onInterceptTouchEvent(event);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

}
