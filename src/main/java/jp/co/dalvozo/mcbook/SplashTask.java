/*
 * Plays a series of SplashFrame images over a container. onPreExecute adds a SplashAnimator to the
 * container. doInBackground then decodes each frame on a worker thread and publishes it, waiting
 * for the animation time plus the frame's stay before going on. onProgressUpdate runs on the UI
 * thread: it puts a copy of the bitmap into the animator's target slot, sets the color and
 * animations, and flips the view. mAnimator is the state these steps share. When the frames run
 * out, onPostExecute removes the splash unless callback reports that it has finished.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import jp.co.dalvozo.mecl.BitmapUtils;

final class SplashTask extends AsyncTask<SplashFrame, SplashTask.FrameData, Void> {
    /**
     * One shared alpha animation from 1 to 1 leaves the outgoing view unchanged. Its duration is
     * reset on every update to match the current in-animation.
     */
    private static final Animation NO_OP_ANIMATION = new AlphaAnimation(1.0f, 1.0f);

    private Context mContext;
    private ViewGroup mContainer;
    private SplashAnimator mAnimator;
    
    Finishable callback = null;

    public SplashTask(Context context, ViewGroup container) {
        mContext = context;
        mContainer = container;
    }

    static final class FrameData {
        public FrameData(Bitmap bitmap, int color, Animation animation) {
            this.bitmap = bitmap;
            this.color = color;
            this.animation = animation;
        }

        Bitmap bitmap;
        int color;
        Animation animation;
    }
    
    /**
     * wait is called while holding this object's monitor, which synchronized provides, and it
     * returns after the timeout. An interrupt is logged and ends the wait early.
     */
    private synchronized void sleepFor(long milliseconds) {
        try {
            this.wait(milliseconds);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the animator, recycles its bitmaps and clears the reference. The null check is on
     * mContainer only.
     */
    public final void removeSplash() {
        if (mContainer != null) {
            mContainer.removeView(mAnimator);
            mAnimator.recycleBitmaps();
            mAnimator = null;
        }
    }

    @Override
    protected Void doInBackground(SplashFrame... params) {
        DisplayMetrics m = mContext.getResources().getDisplayMetrics();
        // Decodes to a square box of the longest screen side. A 1080x1920 display gives a target
        // of 1920x1920.
        int desiredWidth = Math.max(m.widthPixels, m.heightPixels);
        int desiredHeight = desiredWidth;

        for (int i = 0, length = params.length; i < length; i++) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // The first decode only reads the image size into outWidth and outHeight. inSampleSize
            // is then derived from that size before the real decode.
            options.inJustDecodeBounds = true;
            options.inScaled = false;
            BitmapUtils.decodeResource(mContext.getResources(), params[i].mImageResId, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = BitmapUtils.getBitmapSampleSize(options.outWidth, options.outHeight, desiredWidth, desiredHeight);

            Bitmap bitmap = BitmapUtils.decodeResource(mContext.getResources(), params[i].mImageResId, options);
            if (bitmap == null) {
                // When decoding fails, the mor_ng drawable is shown in place of the missing image.
                bitmap = BitmapUtils.decodeResource(mContext.getResources(), R.drawable.mor_ng);
            }

            int color = params[i].mColor;
            Animation animation = AnimationUtils.loadAnimation(mContext, params[i].mAnimResId);

            publishProgress(new FrameData(bitmap, color, animation));

            long animDuration = animation.getDuration();
            long stay = params[i].mDuration;
            // Example: a 500 ms animation with the default 300 ms stay blocks this thread for 800
            // ms before the next frame.
            sleepFor(animDuration + stay);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(FrameData... values) {
        super.onProgressUpdate(values);

        if (mAnimator != null) {
            // Each publishProgress call passes exactly one FrameData, so only the first value is
            // used.
            FrameData firstOne = values[0];
            
            Bitmap bitmap = firstOne.bitmap;
            int index = mAnimator.getTargetIndex();
            if (mAnimator.bitmaps[index] != null) {
                mAnimator.bitmaps[index].recycle();
                mAnimator.bitmaps[index] = null;
            }
            // The animator keeps its own RGB_565 copy and frees any bitmap it held before. The
            // decoded original is recycled right after.
            mAnimator.bitmaps[index] = bitmap.copy(Bitmap.Config.RGB_565, false);
            mAnimator.imageViews[index].setImageBitmap(mAnimator.bitmaps[index]);
            bitmap.recycle();

            int color = firstOne.color;
            mAnimator.imageViews[mAnimator.getTargetIndex()].setBackgroundColor(color);

            Animation animation = firstOne.animation;
            mAnimator.flipper.setInAnimation(animation);

            Animation noOpAnimation = NO_OP_ANIMATION;
            // The out-animation lasts as long as the in-animation, so the old view stays visible
            // until the new one has fully appeared.
            noOpAnimation.setDuration(animation.computeDurationHint());
            mAnimator.flipper.setOutAnimation(noOpAnimation);

            // 最後の子が表示中なら先頭の子を末尾へ回してから次へ進める
            int lastChild = mAnimator.flipper.getChildCount() - 1;
            if (mAnimator.flipper.getDisplayedChild() >= lastChild) {
                View firstChild = mAnimator.flipper.getChildAt(0);
                mAnimator.flipper.removeViewAt(0);
                mAnimator.flipper.addView(firstChild);
            }
            mAnimator.flipper.showNext();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mContainer != null) {
            mAnimator = new SplashAnimator(mContext);
            ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
            for (int i = 0; i < mAnimator.imageViews.length; i++) {
                mAnimator.imageViews[i].setScaleType(scaleType);
            }
            mContainer.addView(mAnimator);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The splash is removed when there is no callback, or when the callback reports that it is
        // not finished. When it reports finished, the splash stays in the container.
        if (callback == null || !callback.isFinished()) {
            removeSplash();
        }
    }
    
    /**
     * Lets the owner report, when the task ends, whether it has already finished.
     */
    public static interface Finishable {
        boolean isFinished();
    }
}
