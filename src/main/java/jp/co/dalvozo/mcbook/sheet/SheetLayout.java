/*
 * Lays interactive views over a rendered sheet: caption bitmaps, fading link markers,
 * previous/next buttons for multi-page images, audio buttons and touch areas for videos.
 * updateSheet is the entry point. It removes the views it added last time, draws captions, then
 * rebuilds links, page buttons, audio and video views in that order. Each kind of view is kept in
 * its own list so the next call removes exactly those views. The collaborator fields are set from
 * outside and may be null, and most steps skip whatever needs a missing one. After every layout
 * pass a posted runnable moves the video player over the active video's area.
 */
package jp.co.dalvozo.mcbook.sheet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.SwipeDetector;
import jp.co.dalvozo.mcbook.interfaces.MediaController2;
import jp.co.dalvozo.mcbook.interfaces.PageContent;
import jp.co.dalvozo.mcbook.interfaces.TextSource;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mcbook.widget.ScaledBitmapDrawable;
import jp.co.dalvozo.mecl.BitmapUtils;
import jp.co.dalvozo.mecl.SheetAudioInfo;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.SheetVideoInfo;

final class SheetLayout extends RelativeLayout {
    /**
     * Alpha 179 of 255 is about 70% opaque. These two fill caption backgrounds: white normally,
     * black when reverse is set.
     */
    private static final int whiteTranslucent = Color.argb(179, 255, 255, 255);
    private static final int blackTranslucent = Color.argb(179, 0, 0, 0);
    /**
     * Alpha 217 is about 85% opaque. These back the link markers: black behind the white icon, and
     * white behind the black icon in reverse mode.
     */
    private static final int blackDim = Color.argb(217, 0, 0, 0);
    private static final int whiteDim = Color.argb(217, 255, 255, 255);

    /**
     * Set by the owner before updateSheet runs, and any of them may be null. updateImageLinks
     * calls sheetSource.isSpread() when it must compute an anchor 9 draw rect, so sheetSource has
     * to be set in that case.
     */
    PageContent pathResolver = null;
    TextSource sheetSource = null;
    SheetDrawUtils.SheetDrawCallback drawCallback = null;
    MediaController2 audioPlayer = null;
    MediaController2 videoPlayer = null;

    /**
     * Each list holds only the views this layout added in the last rebuild. Removal goes through
     * these lists, so other children are left alone.
     */
    private ArrayList<FrameLayout> captionLayouts = new ArrayList<>();
    private ArrayList<ImageView> linkViews = new ArrayList<>();
    private ArrayList<ImageButton> pageButtons = new ArrayList<>();
    private ArrayList<AudioButton> audioViews = new ArrayList<>();
    /**
     * Converts dp to pixels: 40 dp is the minimum link marker size and 60 dp is the bottom band
     * used for caption checks near the page buttons.
     */
    private final float density;

    /**
     * The coordinate parent handed to the video player with every rect. When it is null, this
     * layout is used instead.
     */
    View rootView = null;
    private ArrayList<VideoContainer> videoViews = new ArrayList<>();

    public SheetLayout(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Maps a video's sheet position to the screen rect the player needs. Spread position 1 is
     * centred horizontally, or stretched to full width in the two fit modes. Example: parent 1000
     * wide and video 400 wide gives x = 300 and a rect from 300 to 700. The rect is then shifted
     * by the parent's visible top-left on screen. If the parent is not visible at all,
     * getGlobalVisibleRect returns false and the rect stays in parent coordinates.
     */
    private static Rect computeVideoRect(View parent, SheetVideoInfo videoInfo) {
        int x = videoInfo.getPosX();
        int y = videoInfo.getPosY();
        int w = videoInfo.getWidth();

        if (videoInfo.getSpreadPos() == 1) {
            if (SheetDrawUtils.isHonto() || SheetDrawUtils.isFitPageSpreadCenterImageToScreen()) {
                x = 0;
                w = parent.getWidth();
            } else {
                x = (parent.getWidth() - w) / 2;
            }
        }

        Rect videoRect = new Rect(x, y, x + w, y + videoInfo.getHeight());

        Rect parentRect = new Rect();
        if (parent.getGlobalVisibleRect(parentRect)) {
            videoRect.offset(parentRect.left, parentRect.top);
        }

        return videoRect;
    }

    /**
     * Adds one marker over a link area and plays a fade on it. The view is INVISIBLE, so it is
     * drawn only while its animation runs. It vanishes when the fade ends, but stays a child until
     * the next updateImageLinks removes it.
     */
    private void addLinkView(Rect linkRect, boolean reverse) {
        int w = Math.round(40 * density);
        int h = Math.round(40 * density);

        ImageView linkView = new ImageView(getContext());
        linkView.setScaleType(ImageView.ScaleType.CENTER);
        if (reverse) {
            linkView.setImageResource(R.drawable.mor_img_link_b);
            linkView.setBackgroundColor(whiteDim);
        } else {
            linkView.setImageResource(R.drawable.mor_img_link_w);
            linkView.setBackgroundColor(blackDim);
        }
        linkView.setVisibility(View.INVISIBLE);

        int l = linkRect.left;
        int t = linkRect.top;
        int rw = linkRect.width();
        int rh = linkRect.height();
        // small links are enlarged to the minimum size around their center
        if (rw < w) {
            l -= (w - rw) / 2;
            rw = w;
        }
        if (rh < h) {
            t -= (h - rh) / 2;
            rh = h;
        }
        // Top and left margins with no alignment rule place the marker at (l, t) inside this
        // layout. l or t can go negative after enlarging a link near an edge.
        LayoutParams params = new LayoutParams(rw, rh);
        params.setMargins(l, t, 0, 0);
        addView(linkView, params);

        linkViews.add(linkView);

        {
            // The fade in takes 0 to 300 ms, then the fade out runs from 300 to 2700 ms. The set
            // shares one interpolator because its constructor argument is true.
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(300);
            AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setStartOffset(300);
            fadeOut.setDuration(1200 * 2);

            AnimationSet anim = new AnimationSet(true);
            anim.addAnimation(fadeIn);
            anim.addAnimation(fadeOut);
            linkView.startAnimation(anim);
        }
    }

    /**
     * Rebuilds the previous/next button pairs. Only images with more than one page and view
     * position 1, 2 or 3 get a pair. Old buttons are removed first, even when sheetInfo is null.
     * Positions use the current width and height of this layout, so results depend on the layout
     * having been measured.
     */
    private void updatePageButtons(SheetInfo sheetInfo, int pageDirection) {
        int i, count = pageButtons.size();
        for (i = 0; i < count; i++) {
            removeView(pageButtons.get(i));
        }
        pageButtons.clear();

        if (sheetInfo == null) {
            return;
        }

        ArrayList<SheetPage> sheetImages = null;
        if (sheetSource != null) {
            sheetImages = sheetSource.getSheetImages();
        }

        if (sheetImages != null) {
            int minWidth = Math.round(60 * density);

            for (SheetPage sheetPage : sheetImages) {
                if (sheetPage.pageCount <= 1) {
                    continue;
                }

                int viewPosition = 0;
                if (sheetPage.imgInfo != null) {
                    viewPosition = sheetPage.imgInfo.getViewPosition();
                }
                if (viewPosition != 1 && viewPosition != 2 && viewPosition != 3) {
                    continue;
                }

                Rect rect = sheetPage.getImageRect();

                ImageButton firstButton = new ImageButton(getContext());
                // Every pair reuses ids 1 and 2. PageButtonListener compares a clicked view's id
                // only with its own pair, so ids only need to differ within a pair.
                firstButton.setId(1);
                firstButton.setImageResource(R.drawable.mor_ic_navigate_previous);
                ImageButton secondButton = new ImageButton(getContext());
                secondButton.setId(2);
                secondButton.setImageResource(R.drawable.mor_ic_navigate_next);

                // Both buttons get listeners holding the same pair and page. The listener tells
                // them apart by view id.
                firstButton.setOnClickListener(new PageButtonListener(sheetPage, firstButton, secondButton, sheetSource, pageDirection));
                secondButton.setOnClickListener(new PageButtonListener(sheetPage, firstButton, secondButton, sheetSource, pageDirection));

                // From here i holds the layout height, not a loop index.
                i = getHeight();
                int captionHeight = 0;
                if (sheetPage != null) {
                    SheetImgInfo imgInfo = sheetPage.imgInfo;
                    if (imgInfo != null) {
                        // lift the buttons above a caption that reaches the bottom area
                        int capPosY = imgInfo.getCapPosY();
                        if (i - minWidth < imgInfo.getCapHeight() + capPosY && i > capPosY) {
                            // Example: height 800, minWidth 120, caption at y 700 and 90 tall. 680
                            // < 790 and 800 > 700, so both buttons are lifted 100 px.
                            captionHeight = i - capPosY;
                        }
                    }
                }

                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // A left margin of rect.left with ALIGN_PARENT_LEFT lines the button up with the
                // image's left edge. The bottom margin lifts it above a caption.
                params.setMargins(rect.left, 0, 0, captionHeight);
                params.addRule(ALIGN_PARENT_LEFT);
                params.addRule(ALIGN_PARENT_BOTTOM);
                addView(firstButton, params);

                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The right margin is the gap from the image's right edge to the layout's right
                // edge, so this button lines up with the image's right side.
                params.setMargins(0, 0, getWidth() - rect.right, captionHeight);
                params.addRule(ALIGN_PARENT_RIGHT);
                params.addRule(ALIGN_PARENT_BOTTOM);
                addView(secondButton, params);

                // Sets the starting enabled state and alpha from the page's current index, before
                // any click happens.
                updateButtonStates(sheetPage, firstButton, secondButton, pageDirection);

                pageButtons.add(firstButton);
                pageButtons.add(secondButton);
            }
        }
    }

    /**
     * Rebuilds audio buttons and starts the first autoplay clip. No clip is started when reverse
     * is true. A clip is also not restarted when the player reports it is active on the same text
     * number.
     */
    private void updateAudioViews(SheetInfo sheetInfo, boolean reverse) {
        int i, count = audioViews.size();
        for (i = 0; i < count; i++) {
            removeView(audioViews.get(i));
        }
        audioViews.clear();

        if (sheetInfo == null) {
            return;
        }

        SheetAudioInfo autoPlayAudioInfo = null;

        count = sheetInfo.getAudioCount();
        for (i = 0; i < count; i++) {
            SheetAudioInfo audioInfo = sheetInfo.getAudioInfo(i);

            if (autoPlayAudioInfo == null && audioInfo.isbAutoplay() && !reverse) {
                autoPlayAudioInfo = audioInfo;
            }

            // Only clips with controls get a button. An autoplay clip without controls can still
            // start below but shows nothing.
            if (audioInfo.isbControls()) {
                AudioButton audioButton = new AudioButton(getContext(), audioInfo);
                audioButton.setOnClickListener(audioClickListener);
                audioButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // Size and position come straight from the audio info in layout pixels, with no
                // density scaling.
                LayoutParams params = new LayoutParams(audioInfo.getWidth(), audioInfo.getHeight());
                params.setMargins(audioInfo.getPosX(), audioInfo.getPosY(), 0, 0);
                addView(audioButton, params);

                audioViews.add(audioButton);
            }
        }

        // Icons reflect the player state before the autoplay below. A clip started there keeps its
        // play icon until refreshAudioIcons is called again.
        refreshAudioIcons();

        if (autoPlayAudioInfo != null && audioPlayer != null) {
            boolean paused = false;
            if (audioPlayer.isActive()) {
                int audioTextNo = audioPlayer.getTextNo();
                if (audioTextNo >= 0 && autoPlayAudioInfo != null && audioTextNo == autoPlayAudioInfo.getTextNo()) {
                    paused = true;
                }
            }
            if (!paused && pathResolver != null) {
                // The rate is reset to 1 before every start, here and in the click listener.
                audioPlayer.setPlaybackRate(1);
                // The text number passed here is what getTextNo later reports, and the matching
                // above relies on it.
                audioPlayer.play(pathResolver.prepareAudioFile(autoPlayAudioInfo.getpAudio()),
                        0, autoPlayAudioInfo.isbLoop(), autoPlayAudioInfo.getTextNo());
            }
        }
    }

    /**
     * Removes the old link markers and, unless noDim is set, adds new ones. Anchor ids 1, 2, 3, 4,
     * 6 and 7 mark the image's whole rect. Anchor 9 asks pathResolver for hit rects inside the
     * image's draw rect. Any other anchor id adds nothing.
     */
    private void updateImageLinks(SheetInfo sheetInfo, boolean reverse, boolean noDim) {
        int i, j, count = linkViews.size();
        for (i = 0; i < count; i++) {
            ImageView linkView = linkViews.get(i);
            // Stops a running fade before removal so the old marker's animation ends with it.
            linkView.clearAnimation();
            removeView(linkView);
        }
        linkViews.clear();

        if (sheetInfo == null) {
            return;
        }

        if (noDim) {
            return;
        }

        count = sheetInfo.getImgCount();

        for (i = 0; i < count; i++) {
            SheetImgInfo imgInfo = sheetInfo.getImgInfo(i);

            switch (imgInfo.getAnchorID()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                    addLinkView(imgInfo.getImgRect(), reverse);
                    break;
                case 9:
                    if (pathResolver != null) {
                        Rect rect = imgInfo.getDrawRect();
                        // The draw rect is cached on the image info. It is computed only the first
                        // time and only when the image bytes are available.
                        if (rect == null) {
                            byte[] imageData = null;
                            if (drawCallback != null) {
                                imageData = drawCallback.getImageByteArray(imgInfo, 0);
                            }

                            if (imageData != null) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Bounds-only decoding fills outWidth and outHeight without
                                // allocating pixels, which is all the rect calculation needs.
                                options.inJustDecodeBounds = true;
                                BitmapUtils.decodeByteArray(imageData, 0, imageData.length, options);

                                rect = SheetDrawUtils.calculateSheetImageDrawRect(imgInfo, getWidth(),
                                        getHeight(), sheetSource.isSpread(), options.outWidth, options.outHeight);
                                // The stored rect lets later rebuilds skip the decode. If the
                                // bytes were null, rect stays null and this image gets no markers.
                                imgInfo.setDrawRect(rect);
                            }
                        }

                        if (rect != null) {
                            Rect[] linkRects = pathResolver.getHitRects(rect);

                            if (linkRects != null) {
                                for (j = 0; j < linkRects.length; j++) {
                                    addLinkView(linkRects[j], reverse);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Sets each button's enabled state and alpha. When the direction is not 1 the buttons are
     * swapped, so the local firstButton is always the one whose click calls nextPage. Example:
     * pageCount 3 and pageIndex 2 disables the forward button at alpha 128 and enables the
     * backward one.
     */
    private static void updateButtonStates(SheetPage sheetPage, ImageButton firstButton, ImageButton secondButton, int pageDirection) {
        if (sheetPage == null) {
            return;
        }

        if (pageDirection != 1) {
            ImageButton tempButton = firstButton;

            firstButton = secondButton;
            secondButton = tempButton;
        }

        if (sheetPage.pageIndex < sheetPage.pageCount - 1) {
            firstButton.setEnabled(true);
            CompatUtils.setImageAlphaCompat(firstButton, 255);
        } else {
            firstButton.setEnabled(false);
            CompatUtils.setImageAlphaCompat(firstButton, 128);
        }

        if (sheetPage.pageIndex > 0) {
            secondButton.setEnabled(true);
            CompatUtils.setImageAlphaCompat(secondButton, 255);
        } else {
            secondButton.setEnabled(false);
            CompatUtils.setImageAlphaCompat(secondButton, 128);
        }
    }

    /**
     * Rebuilds video hit areas and positions the player. An active video on this sheet takes
     * priority over autoplay. If neither exists, the player rect is cleared.
     */
    private void updateVideoViews(SheetInfo sheetInfo, boolean reverse) {
        // The player rect is always given relative to rootView when it is set, otherwise relative
        // to this layout.
        View parent = rootView;

        if (parent == null) {
            parent = this;
        }

        int i, count = videoViews.size();
        for (i = 0; i < count; i++) {
            removeView(videoViews.get(i));
        }
        videoViews.clear();

        if (sheetInfo == null) {
            if (videoPlayer != null) {
                videoPlayer.setRect(parent, null);
            }
            return;
        }

        // -1 means there is no player or it is not active, so the match below never succeeds.
        int videoTextNo = videoPlayer != null ? (videoPlayer.isActive() ? videoPlayer.getTextNo() : -1) : -1;
        SheetVideoInfo pausedVideoInfo = null;
        SheetVideoInfo autoPlayVideoInfo = null;

        count = sheetInfo.getVideoCount();
        for (i = 0; i < count; i++) {
            SheetVideoInfo videoInfo = sheetInfo.getVideoInfo(i);

            // The first video whose text number matches the active player is the one to keep
            // showing, without restarting it.
            if (pausedVideoInfo == null && videoTextNo >= 0 && videoTextNo == videoInfo.getTextNo()) {
                pausedVideoInfo = videoInfo;
            }
            if (autoPlayVideoInfo == null && videoInfo.isbAutoplay() && !reverse) {
                autoPlayVideoInfo = videoInfo;
            }

            VideoContainer videoContainer = new VideoContainer(getContext(), videoInfo);
            // The screen rect is computed now and kept by the listener. layoutRunnable later moves
            // only the player, not these stored rects.
            videoContainer.setOnTouchListener(new VideoTouchListener(getContext(), parent,
                    computeVideoRect(this, videoInfo), videoInfo, sheetSource, pathResolver, videoPlayer));

            // This repeats computeVideoRect's x and width rule, without the screen offset, so the
            // touch container and the player rect line up. A change to one must be made in both.
            int x = videoInfo.getPosX();
            int w = videoInfo.getWidth();

            if (videoInfo.getSpreadPos() == 1) {
                if (SheetDrawUtils.isHonto() || SheetDrawUtils.isFitPageSpreadCenterImageToScreen()) {
                    x = 0;
                    w = getWidth();
                } else {
                    x = (getWidth() - w) / 2;
                }
            }

            LayoutParams params = new LayoutParams(w, videoInfo.getHeight());
            params.setMargins(x, videoInfo.getPosY(), 0, 0);
            addView(videoContainer, params);

            videoViews.add(videoContainer);
        }

        // An already active video is only repositioned. It is not restarted and autoplay is
        // ignored.
        if (pausedVideoInfo != null && videoPlayer != null) {
            videoPlayer.setRect(parent, computeVideoRect(this, pausedVideoInfo));
        } else if (autoPlayVideoInfo != null) {
            boolean paused = false;
            if (videoTextNo >= 0 && autoPlayVideoInfo != null && videoTextNo == autoPlayVideoInfo.getTextNo()) {
                paused = true;
            }

            if (videoPlayer != null) {
                videoPlayer.setRect(parent, computeVideoRect(this, autoPlayVideoInfo));

                if (!paused && pathResolver != null) {
                    videoPlayer.play(pathResolver.prepareVideoFile(autoPlayVideoInfo.getpVideoFile()),
                            0, autoPlayVideoInfo.isbLoop(), autoPlayVideoInfo.getTextNo());
                }
            }
        } else if (videoPlayer != null) {
            videoPlayer.setRect(parent, null);
        }
    }

    /**
     * Chooses each audio button's icon. The stop icon is shown when the player reports active with
     * the same file path. The play icon is shown when any player is set. The disabled icon is
     * shown when no player is set.
     */
    public final void refreshAudioIcons() {
        int i, count = audioViews.size();
        for (i = 0; i < count; i++) {
            AudioButton button = audioViews.get(i);
            SheetAudioInfo info = button.info;
            boolean available = false, playing = false;
            if (audioPlayer != null) {
                available = true;
                if (audioPlayer.isActive()) {
                    String audioPath = audioPlayer.getPath();
                    if (audioPath != null && info != null && pathResolver != null) {
                        playing = TextUtils.equals(audioPath, pathResolver.getAudioFilePath(info.getpAudio()));
                    }
                }
            }
            Resources res = getResources();
            Drawable drawable = CompatUtils.getDrawableCompat(res,
                    playing ? R.drawable.mor_btn_audio_stop : (available ? R.drawable.mor_btn_audio_play : R.drawable.mor_btn_audio_interdict),
                    getContext().getTheme());
            // A BitmapDrawable is rewrapped as ScaledBitmapDrawable around the same bitmap. Other
            // drawable types are set as loaded.
            if (drawable instanceof BitmapDrawable) {
                drawable = new ScaledBitmapDrawable(((BitmapDrawable) drawable).getBitmap());
            }
            button.setImageDrawable(drawable);
        }
    }

    /**
     * Entry point for showing a sheet. Caption layouts are rebuilt here, then each other overlay
     * kind is rebuilt by its own method. A null sheetInfo removes every overlay and clears the
     * video player rect.
     */
    public final void updateSheet(SheetInfo sheetInfo, int pageDirection, boolean reverse, boolean noDim) {
        int i, count = captionLayouts.size();
        for (i = 0; i < count; i++) {
            removeView(captionLayouts.get(i));
        }
        captionLayouts.clear();

        if (sheetInfo != null) {
            SheetDrawUtils.SheetDrawParams drawParams = new SheetDrawUtils.SheetDrawParams();

            count = sheetInfo.getImgCount();
            for (i = 0; i < count; i++) {
                SheetImgInfo imgInfo = sheetInfo.getImgInfo(i);

                // A caption is drawn only when it has a string, a positive full height from
                // sheetInfo and a non-zero view mode.
                if (imgInfo.getCapString() != null) {
                    int w = imgInfo.getImgRect().width();
                    int h = sheetInfo.getCaptionHeight(i);
                    if (h <= 0) {
                        continue;
                    }

                    // The draw parameters get the caption size and the negated caption position.
                    drawParams.set(w, h, -imgInfo.getCapPosX(), -imgInfo.getCapPosY(), 1);

                    if (imgInfo.getViewmode() != 0) {
                        // The bitmap uses 4 bits per channel. If createBitmap returns null, this
                        // caption is skipped.
                        Bitmap bitmap = BitmapUtils.createBitmap(w, h, Bitmap.Config.ARGB_4444);
                        if (bitmap != null) {
                            Canvas canvas = new Canvas(bitmap);
                            FrameLayout layout = (FrameLayout) View.inflate(getContext(), R.layout.mor_image_caption, null);

                            // In view mode 2 the caption is drawn with no translucent background
                            // fill.
                            if (imgInfo.getViewmode() != 2) {
                                canvas.drawColor(reverse ? blackTranslucent : whiteTranslucent);
                            }
                            SheetDrawUtils.drawSheetImageCaptionElements(canvas, sheetInfo, i, w, h, null, reverse, drawParams, drawCallback);

                            // When the full caption is taller than its box, the layout is clipped
                            // to capHeight and an indicator is shown. Example: h 300 and capHeight
                            // 200 gives a 200 px box and a visible indicator. The indicator hides
                            // itself on its first touch.
                            if (h > imgInfo.getCapHeight()) {
                                layout.findViewById(R.id.mor_image_caption_indicator).setVisibility(View.VISIBLE);
                                layout.findViewById(R.id.mor_image_caption_indicator).setOnTouchListener(new OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View view, MotionEvent event) {
                                        view.setVisibility(View.GONE);
                                        // Returning false leaves the event unconsumed by this
                                        // listener after it hides the indicator.
                                        return false;
                                    }
                                });
                            }

                            ((ImageView) layout.findViewById(R.id.mor_image_caption_image)).setImageBitmap(bitmap);
                            LayoutParams params = new LayoutParams(w, imgInfo.getCapHeight());
                            params.setMargins(imgInfo.getCapPosX(), imgInfo.getCapPosY(), 0, 0);
                            addView(layout, params);

                            captionLayouts.add(layout);
                        }
                    }
                }
            }
        }

        // The audio and video steps receive noDim as their reverse argument. Autoplay there is
        // therefore skipped when noDim is true, whatever reverse is.
        updateImageLinks(sheetInfo, reverse, noDim);
        updatePageButtons(sheetInfo, pageDirection);
        updateAudioViews(sheetInfo, noDim);
        updateVideoViews(sheetInfo, noDim);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Posting runs the player update after this layout pass finishes, so computeVideoRect sees
        // final positions. It is queued on every layout call.
        post(layoutRunnable);
        super.onLayout(changed, l, t, r, b);
    }

    private final OnClickListener audioClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof AudioButton) {
                // A clip counts as playing by the same path comparison refreshAudioIcons uses.
                // This listener does not refresh the icons itself.
                boolean playing = false;
                SheetAudioInfo audioInfo = ((AudioButton) v).info;
                if (audioInfo != null && audioPlayer != null) {
                    if (audioPlayer.isActive()) {
                        String audioPath = audioPlayer.getPath();
                        if (audioPath != null && audioInfo != null && pathResolver != null) {
                            playing = TextUtils.equals(audioPath, pathResolver.getAudioFilePath(audioInfo.getpAudio()));
                        }
                    }

                    // Tapping the clip that matches the player's path stops the player. Any
                    // other clip starts from position 0.
                    if (playing) {
                        if (audioPlayer != null) {
                            audioPlayer.stop();
                            return;
                        }
                    } else if (audioPlayer != null && pathResolver != null) {
                        audioPlayer.setPlaybackRate(1);
                        audioPlayer.play(pathResolver.prepareAudioFile(audioInfo.getpAudio()),
                                0, audioInfo.isbLoop(), audioInfo.getTextNo());
                        return;
                    }
                }
            }
        }
    };

    /**
     * After layout, moves the player over the active video on this sheet. If there is none, the
     * player rect is cleared.
     */
    private final Runnable layoutRunnable = new Runnable() {
        @Override
        public final void run() {
            if (videoPlayer != null) {
                View parent = rootView;

                if (parent == null) {
                    parent = SheetLayout.this;
                }

                SheetVideoInfo videoInfo = null;

                if (videoPlayer.isActive()) {
                    int videoTextNo = videoPlayer.getTextNo();
                    int i, count = videoViews.size();
                    // Only containers from the last updateVideoViews are searched, and the first
                    // matching text number wins.
                    for (i = 0; i < count; i++) {
                        VideoContainer videoContainer = videoViews.get(i);
                        SheetVideoInfo info = videoContainer.info;

                        if (info != null && videoTextNo >= 0 && videoTextNo == info.getTextNo()) {
                            videoInfo = info;
                            break;
                        }
                    }
                }

                if (videoInfo != null) {
                    videoPlayer.setRect(parent, computeVideoRect(SheetLayout.this, videoInfo));
                } else {
                    videoPlayer.setRect(parent, null);
                }
            }
        }
    };

    /**
     * An image button that keeps the audio info it was created for. The click listener and the
     * icon refresh read it.
     */
    static final class AudioButton extends ImageView {
        final SheetAudioInfo info;

        public AudioButton(Context context, SheetAudioInfo audioInfo) {
            super(context);
            info = audioInfo;
        }
    }

    /**
     * Listener attached to both buttons of one pair. The clicked view's id picks the button, and
     * direction decides whether that button moves forward. After a page move it updates both
     * buttons and asks the source to redraw the current page. The redraw is requested even when
     * the page is null.
     */
    static final class PageButtonListener implements OnClickListener {
        private final SheetPage sheetImage;
        private final ImageButton firstButton;
        private final ImageButton secondButton;
        private final int direction;
        private final TextSource sheetSource;

        public PageButtonListener(SheetPage sheetPage, ImageButton button1, ImageButton button2, TextSource source, int pageDirection) {
            sheetImage = sheetPage;
            firstButton = button1;
            secondButton = button2;
            sheetSource = source;
            direction = pageDirection;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (firstButton != null && id == firstButton.getId()) {
                if (sheetImage != null) {
                    if (direction == 1) {
                        sheetImage.nextPage();
                    } else {
                        sheetImage.prevPage();
                    }

                    updateButtonStates(sheetImage, firstButton, secondButton, direction);
                }
                if (sheetSource != null) {
                    sheetSource.redrawCurrentPage();
                }
            } else if (secondButton != null && id == secondButton.getId()) {
                if (sheetImage != null) {
                    if (direction == 1) {
                        sheetImage.prevPage();
                    } else {
                        sheetImage.nextPage();
                    }

                    updateButtonStates(sheetImage, firstButton, secondButton, direction);
                }
                if (sheetSource != null) {
                    sheetSource.redrawCurrentPage();
                }
            }
        }
    }

    /**
     * Touch area for one video, sized to the video's box. A centred play icon is added only when
     * the video has controls. layoutRunnable reads info to find the active video.
     */
    static final class VideoContainer extends RelativeLayout {
        final SheetVideoInfo info;

        public VideoContainer(Context context, SheetVideoInfo videoInfo) {
            super(context);

            info = videoInfo;

            if (videoInfo.isbControls()) {
                ImageView playButton = new ImageView(context);
                playButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                playButton.setImageResource(R.drawable.mor_btn_video_play);
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                addView(playButton, params);
            }
        }
    }

    /**
     * Feeds every touch event to a gesture detector. It always returns true, so this view consumes
     * the whole gesture and touches do not fall through to views beneath it. That also keeps later
     * events coming even though onDown returns false.
     */
    static final class VideoTouchListener implements OnTouchListener {
        private final GestureDetector detector;

        public VideoTouchListener(Context context, View parent,
                                  Rect videoRect, SheetVideoInfo videoInfo,
                                  TextSource source, PageContent provider, MediaController2 controller) {
            detector = new GestureDetector(context,
                    new VideoGestureListener(parent, videoRect, videoInfo, source, provider, controller)
            );
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            detector.onTouchEvent(event);
            return true;
        }
    }

    /**
     * Turns a swipe on a video area into a page turn and a tap into playback. The view, rect and
     * player come from the call that created the listener and are not refreshed afterwards.
     */
    static final class VideoGestureListener implements GestureDetector.OnGestureListener {
        private final View view;
        private final Rect rect;
        private final SheetVideoInfo videoInfo;
        private final TextSource sheetSource;
        private final PageContent resolver;
        private final MediaController2 player;

        public VideoGestureListener(View parent, Rect videoRect, SheetVideoInfo videoInfo,
                                    TextSource source, PageContent provider, MediaController2 controller) {
            view = parent;
            rect = videoRect;
            this.videoInfo = videoInfo;
            sheetSource = source;
            resolver = provider;
            player = controller;
        }

        @Override
        public final boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The platform may pass a null first event to onFling, so such flings are ignored.
            if (e1 == null || e2 == null) {
                return false;
            }

            // SwipeDetector reports a swipe as a d-pad key code. Left turns to the previous page
            // and right to the next; any other result is not handled.
            switch (SwipeDetector.detect(view.getContext(), e1, e2, velocityX, velocityY)) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    sheetSource.turnToPreviousPage();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    sheetSource.turnToNextPage();
                    return true;
            }

            return false;
        }

        @Override
        public final void onLongPress(MotionEvent e) {
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2,
                                      float distanceX, float distanceY) {
            return false;
        }

        @Override
        public final void onShowPress(MotionEvent e) {
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent event) {
            // Playback on tap needs controls on the video. A tap on a video without controls
            // returns false and plays nothing.
            if (view != null && rect != null && videoInfo != null
                    && player != null && videoInfo.isbControls()) {
                // Moves the player to the rect stored when the listener was built, then starts the
                // file from position 0 with the video's loop flag and text number.
                player.setRect(view, rect);
                player.play(resolver.prepareVideoFile(videoInfo.getpVideoFile()),
                        0, videoInfo.isbLoop(), videoInfo.getTextNo());
                return true;
            }
            return false;
        }
    }
}
