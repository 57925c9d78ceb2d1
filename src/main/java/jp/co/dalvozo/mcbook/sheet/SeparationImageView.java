/*
 * Full-screen viewer that shows one of an array of sheet pages as a zoomable bitmap inside an
 * ImageScrollView, with an inflated panel overlay holding close and page buttons, a position label
 * and a caption. Callers supply pages with setImageSource and configure direction, view mode, draw
 * callback and an optional fixed rect. Each page change runs loadBitmap, updateScale and
 * updateControls in that order. Caption visibility depends on the current zoom and is re-checked
 * by captionRunnable, which is posted after scrolling, refitting and control updates.
 */
package jp.co.dalvozo.mcbook.sheet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dalvozo.mcbook.AppConstants;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.widget.FreeScrollView;
import jp.co.dalvozo.mcbook.widget.ImageScrollView;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.SheetDrawUtils;

public class SeparationImageView extends FrameLayout implements View.OnClickListener {

    public interface OnFinishListener {
        void onFinish();
    }

    private final ImageScrollView imageScrollView;
    /**
     * Pages being shown; setImageSource must set this before any method that reads its length,
     * such as setDirection.
     */
    private SheetPage[] images;
    /**
     * Index into images; setImageIndex changes it only for in-range values.
     */
    private int currentIndex = 0;
    /**
     * Set by updateControls when the current page has a caption and viewMode is 0; captionRunnable
     * does nothing while this is false.
     */
    private boolean captionVisible = false;
    /**
     * 0 selects the dark panel style and allows captions; any other value uses the light style.
     */
    private int viewMode = 1;
    private boolean mihiraki = false;
    /**
     * 1 makes the left button go to the next page and the right button go back; other values swap
     * them.
     */
    private int direction = 1;
    private SheetDrawUtils.SheetDrawCallback sheetDrawCallback = null;
    /**
     * When set, this replaces the computed draw rect in updateScale and supplies viewWidth and
     * viewHeight in onSizeChanged.
     */
    private Rect defaultRect = null;
    private int viewWidth, viewHeight;
    /**
     * Size of the last decoded bitmap; it stays zero until a decode succeeds, which keeps
     * updateScale from dividing by zero.
     */
    private int imageWidth, imageHeight;
    /**
     * Lets onSizeChanged apply the defaultRect fit and the stage-1 zoom only on the first size
     * change.
     */
    private boolean sizeInitialized = false;

    /**
     * Guards finish so the listener runs at most once.
     */
    private boolean finished = false;
    private OnFinishListener finishListener = null;

    private final Runnable captionRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops other pending posts of this runnable, so a burst of scroll events collapses
            // into one check.
            removeCallbacks(captionRunnable);
            if (captionVisible) {
                View layout = findViewById(R.id.mor_image_caption);
                // Shows the caption only near the fitted scale: with a default scale of 0.5, a
                // scale of 0.505 gives a ratio of 1.01 and shows it, while 0.6 gives 1.2 and hides
                // it.
                if (imageScrollView.getScale() / imageScrollView.getDefaultScale() <= 1.01f) {
                    layout.setVisibility(VISIBLE);
                } else {
                    layout.setVisibility(GONE);
                }
            }
        }
    };

    private final ImageScrollView.ImageScrollCallback scrollCallback = new ImageScrollView.ImageScrollCallback() {
        @Override
        public final boolean onSingleTap() {
            View view = findViewById(R.id.mor_zoom_panel_top_layout);
            Animation anim;
            // Toggles the top panel with a 200 ms fade in or out; returning true reports the tap
            // as handled.
            if (view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.INVISIBLE);
                anim = new AlphaAnimation(1.0f, 0.0f);
            } else {
                view.setVisibility(View.VISIBLE);
                anim = new AlphaAnimation(0.0f, 1.0f);
            }
            anim.setDuration(200);
            view.startAnimation(anim);
            return true;
        }

        @Override
        public final void onScrollChanged() {
            // Re-checks caption visibility on the UI thread after each scroll or zoom change.
            post(captionRunnable);
        }
    };

    public SeparationImageView(Context context) {
        this(context, null);
    }

    public SeparationImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeparationImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageScrollView = new ImageScrollView(context);
        imageScrollView.setImageScrollViewCallback(scrollCallback);
        // The scroll view is added before the panel, so the FrameLayout draws the panel over the
        // image.
        addView(imageScrollView);

        final View v = inflate(getContext(), R.layout.mor_zoom_panel, null);
        addView(v);
        v.findViewById(R.id.mor_zoom_close).setOnClickListener(this);
        v.findViewById(R.id.mor_btn_transition_left).setOnClickListener(this);
        v.findViewById(R.id.mor_btn_transition_right).setOnClickListener(this);
        // Being focusable in touch mode lets this view keep focus and receive the key events
        // handled in onKeyUp.
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private void loadBitmap() {
        // Decodes the current page's bytes into a screen-sized bitmap; with no page or no bytes it
        // falls back to the mor_ng drawable. If every decode fails it returns early, leaving the
        // previous bitmap and imageWidth/imageHeight in place.
        final SheetPage image = getCurrentImage();
        final byte[] buf = image != null ? image.getImageBytes(sheetDrawCallback) : null;
        Bitmap bm = null;
        if (buf != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only reads the image dimensions into outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapUtils.decodeByteArray(buf, 0, buf.length, options);

            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The decode target is three times the display size on each axis, which leaves detail
            // for zooming in.
            final int displayWidth = metrics.widthPixels * 3;
            final int displayHeight = metrics.heightPixels * 3;

            options.inJustDecodeBounds = false;
            options.inSampleSize =
                    BitmapUtils.getBitmapSampleSize(
                            options.outWidth, options.outHeight, displayWidth, displayHeight);
            final int MAX_RETRY = 8; // デコード失敗時にサンプルサイズを倍にして再試行する回数の上限
            for (int retry = 0; retry < MAX_RETRY; retry++) {
                bm = BitmapUtils.decodeByteArray(buf, 0, buf.length, options);
                if (bm != null) {
                    break;
                }
                // Each failure halves the decoded resolution; starting from a sample size of 1,
                // the attempts use 1, 2, 4 and so on up to 128.
                options.inSampleSize *= 2;
            }
        } else {
            bm = BitmapUtils.decodeResource(getResources(), R.drawable.mor_ng);
        }
        if (bm == null) {
            return;
        }
        // Recorded for updateScale, which divides the target rect by these sizes.
        imageWidth = bm.getWidth();
        imageHeight = bm.getHeight();

        imageScrollView.setBitmap(bm);
    }

    private void updateControls() {
        final SheetPage image = getCurrentImage();

        findViewById(R.id.mor_zoom_panel).setVisibility(View.VISIBLE);

        final ImageView leftButton;
        final ImageView rightButton;
        // Buttons are resolved by role: leftButton here is always the next-page button and
        // rightButton the previous-page one, whichever side each sits on.
        if (direction == 1) {
            leftButton = (ImageView) findViewById(R.id.mor_btn_transition_left);
            rightButton = (ImageView) findViewById(R.id.mor_btn_transition_right);
        } else {
            leftButton = (ImageView) findViewById(R.id.mor_btn_transition_right);
            rightButton = (ImageView) findViewById(R.id.mor_btn_transition_left);
        }

        final int index = currentIndex;
        final int count = images.length;
        // With 0 or 1 pages there is nowhere to move, so both buttons are removed from the layout.
        if (count <= 1) {
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        } else {
            // Example with 3 pages at index 0: the next button shows, the previous one turns
            // invisible but keeps its space, and the label reads 1/3.
            if (index < count - 1) {
                leftButton.setEnabled(true);
                leftButton.setVisibility(View.VISIBLE);
            } else {
                leftButton.setEnabled(false);
                leftButton.setVisibility(View.INVISIBLE);
            }

            if (index > 0) {
                rightButton.setEnabled(true);
                rightButton.setVisibility(View.VISIBLE);
            } else {
                rightButton.setEnabled(false);
                rightButton.setVisibility(View.INVISIBLE);
            }
        }

        final View captionPanel = findViewById(R.id.mor_image_caption);

        final String caption = image != null ? image.getCaption() : null;
        // Captions appear only in view mode 0; captionRunnable then decides the panel's final
        // visibility from the zoom.
        if (!TextUtils.isEmpty(caption) && viewMode == 0) {
            captionVisible = true;

            final TextView captionView = (TextView) findViewById(R.id.mor_image_caption_label);
            captionView.setText(caption);
            post(captionRunnable);
        } else {
            captionVisible = false;
            captionPanel.setVisibility(View.GONE);
        }

        final TextView indexView = (TextView) findViewById(R.id.mor_image_index);
        // Shows a 1-based position, formatted with AppConstants.LOCALE.
        indexView.setText(
                String.format(AppConstants.LOCALE, "%d/%d", index + 1, images.length));
    }

    private void updateScale() {
        // Fits the current bitmap into defaultRect, or without one into the rect SheetDrawUtils
        // computes from the view size and the mihiraki flag, then resets zoom to that fit. It does
        // nothing until a bitmap has been decoded.
        final SheetPage image = getCurrentImage();
        if (image != null && imageWidth > 0 && imageHeight > 0) {
            Rect rect = defaultRect;
            if (rect == null) {
                rect = SheetDrawUtils.calculateSheetImageDrawRect(image.imgInfo,
                        viewWidth, viewHeight, mihiraki, imageWidth, imageHeight);
            }
            // Scales are set per axis: a 1000x800 rect over a 2000x1600 bitmap gives 0.5 on both.
            float defaultScaleX = (float) rect.width() / imageWidth;
            float defaultScaleY = (float) rect.height() / imageHeight;
            imageScrollView.setDefaultScale(defaultScaleX, defaultScaleY);
            imageScrollView.setScale(imageScrollView.getDefaultScale());
            // スクロール位置を表示範囲内に収める
            FreeScrollView scrollView = imageScrollView;
            // Content size is multiplied by fitScale times relativeScale before clamping.
            scrollView.scrollPos.x = FreeScrollView.clampPosition(scrollView.scrollPos.x,
                    Math.round(scrollView.contentWidth * (scrollView.fitScale * scrollView.relativeScale)),
                    scrollView.getWidth());
            scrollView.scrollPos.y = FreeScrollView.clampPosition(scrollView.scrollPos.y,
                    Math.round(scrollView.contentHeight * (scrollView.fitScale * scrollView.relativeScale)),
                    scrollView.getHeight());
            // postInvalidate requests a redraw without needing to be on the UI thread.
            scrollView.postInvalidate();

            // The zoom changed, so caption visibility must be evaluated again.
            post(captionRunnable);
        }
    }

    public int getViewMode() {
        return viewMode;
    }

    private void showPrevious() {
        setImageIndex(currentIndex - 1);
    }

    private void finish() {
        if (!finished) {
            finishListener.onFinish();
            finished = true;
        }
    }

    private SheetPage getCurrentImage() {
        int index = currentIndex;
        // Returns null for an out-of-range index, which includes any index into an empty array.
        if (0 <= index && index < images.length) {
            return images[index];
        }
        return null;
    }

    private void setImageIndex(int index) {
        // An out-of-range index keeps the current page but still reloads and refits it, so a click
        // past either end only redraws.
        if (0 <= index && index < images.length) {
            currentIndex = index;
        }
        // The order matters because updateScale needs the new imageWidth and imageHeight from
        // loadBitmap.
        loadBitmap();
        updateScale();
        updateControls();
    }

    /*
     * OnClickListener
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.mor_zoom_close) {
            finish();
        } else if (id == R.id.mor_btn_transition_left) {
            // Left goes back unless direction is 1, where it advances; the right button does the
            // reverse, matching the roles set in updateControls.
            if (direction != 1) {
                showPrevious();
            } else {
                setImageIndex(currentIndex + 1);
            }
        } else if (id == R.id.mor_btn_transition_right) {
            if (direction == 1) {
                showPrevious();
            } else {
                setImageIndex(currentIndex + 1);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Canceled key events are consumed without any action.
        if (event.isCanceled()) {
            return true;
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finish();
            return true;
        case KeyEvent.KEYCODE_MENU: {
            final View view = findViewById(R.id.mor_zoom_panel_bottom_layout);
            view.setVisibility(view.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
        return true;
        }
        // Every key-up, handled or not, is reported as consumed.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A fixed defaultRect, not the view's own size, sets the fit area.
        if (defaultRect != null) {
            viewWidth = defaultRect.width();
            viewHeight = defaultRect.height();
            if (!sizeInitialized) {
                updateScale();
                // On the first size change only, the fit is followed by a jump to the scroll
                // view's stage-1 scale.
                imageScrollView.setScale(imageScrollView.getScaleStage(1));
            }
        } else {
            viewWidth = w;
            viewHeight = h;
            // Without a fixed rect the fit is computed again on every resize, which resets zoom.
            updateScale();
        }
        sizeInitialized = true;
    }

    public void setDefaultRect(Rect rect) {
        defaultRect = rect;
    }

    public void setDirection(int direction) {
        this.direction = direction;
        // Refreshes the button roles at once; setImageSource must have run first.
        updateControls();
    }

    public void setImageSource(SheetPage[] images) {
        this.images = images;
        // A new source always restarts at the first page.
        currentIndex = 0;

        if (images.length <= 1) {
            findViewById(R.id.mor_zoom_panel_position_layout).setVisibility(View.GONE);
        }

        // Scale is not refit here; onSizeChanged or the next setImageIndex does that once the
        // sizes are known.
        loadBitmap();
        updateControls();
    }

    public void setMihiraki(boolean mihiraki) {
        this.mihiraki = mihiraki;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        finishListener = listener;
    }

    public void setSheetDrawCallback(SheetDrawUtils.SheetDrawCallback callback) {
        sheetDrawCallback = callback;
    }

    public void setViewMode(int mode) {
        // Only restyles the panel; caption visibility, which also depends on the mode, changes on
        // the next updateControls.
        viewMode = mode;
        if (mode == 0) {
            // Dark translucent bar (alpha 180 of 255) with the title hidden; the else branch uses
            // a light bar and shows the title.
            findViewById(R.id.mor_zoom_panel_top_content).setBackgroundColor(Color.argb(180, 0, 0, 0));
            findViewById(R.id.mor_zoom_panel_top_shadow).setBackgroundResource(R.drawable.mor_shadow_bottom_inverse);
            findViewById(R.id.mor_zoom_panel_title).setVisibility(View.INVISIBLE);
            ((ImageButton)findViewById(R.id.mor_zoom_close)).setImageResource(R.drawable.mor_ic_close);
        } else {
            findViewById(R.id.mor_zoom_panel_top_content).setBackgroundColor(Color.argb(180, 255, 255, 255));
            findViewById(R.id.mor_zoom_panel_top_shadow).setBackgroundResource(R.drawable.mor_shadow_bottom);
            findViewById(R.id.mor_zoom_panel_title).setVisibility(View.VISIBLE);
            ((ImageButton)findViewById(R.id.mor_zoom_close)).setImageResource(R.drawable.mor_ic_close_light);
        }
    }
}
