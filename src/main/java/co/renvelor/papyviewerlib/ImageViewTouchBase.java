package co.renvelor.papyviewerlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

/**
 * ImageView that shows its bitmap through a matrix: a base matrix that places the bitmap in the
 * view (by the display type), times a zoom/pan matrix. getScale() is the zoom on top of the base.
 */
public class ImageViewTouchBase extends ImageView {

    /** How the bitmap is placed at zoom 1. */
    public enum DisplayType {
        /** whole bitmap inside the view, centred */
        FIT_TO_SCREEN,
        /** bitmap scaled by the scale given to setDefScale, centred across, from the top if taller */
        FIT_TO_DEF
    }

    protected Matrix mBaseMatrix = new Matrix();
    protected Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final Interpolator mInterpolator = new DecelerateInterpolator();
    protected DisplayType mDisplayType = DisplayType.FIT_TO_SCREEN;
    protected float mDefScale = 1f;
    protected float mMinZoom = 1f;
    protected float mMaxZoom = 8f;
    private Bitmap mBitmap;
    private Matrix mInitMatrix;

    public ImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * @param bitmap image
     * @param matrix zoom/pan to start with (null = none)
     * @param minZoom smallest zoom
     * @param maxZoom largest zoom
     */
    public void setImageBitmap(Bitmap bitmap, Matrix matrix, float minZoom, float maxZoom) {
        super.setImageBitmap(bitmap);
        mBitmap = bitmap;
        mMinZoom = minZoom;
        mMaxZoom = maxZoom;
        mInitMatrix = (matrix == null) ? null : new Matrix(matrix);
        resetMatrix();
    }

    public void setDisplayType(DisplayType type) {
        mDisplayType = type;
        resetMatrix();
    }

    public void setDefScale(float scale) {
        mDefScale = scale;
        resetMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            resetMatrix();
        }
    }

    /** Places the bitmap by the display type and applies the starting zoom/pan. */
    protected void resetMatrix() {
        int vw = getWidth();
        int vh = getHeight();
        mBaseMatrix.reset();
        mSuppMatrix.reset();
        if (mBitmap != null && vw > 0 && vh > 0) {
            float bw = mBitmap.getWidth();
            float bh = mBitmap.getHeight();
            float s = (mDisplayType == DisplayType.FIT_TO_DEF) ? mDefScale : Math.min(vw / bw, vh / bh);
            mBaseMatrix.postScale(s, s);
            mBaseMatrix.postTranslate((vw - bw * s) / 2f, Math.max(0f, (vh - bh * s) / 2f));
            if (mInitMatrix != null) {
                mSuppMatrix.set(mInitMatrix);
            }
        }
        setImageMatrix(getImageViewMatrix());
    }

    protected Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    /** Bitmap bounds in view coordinates, or null without a bitmap. */
    protected RectF getBitmapRect() {
        if (mBitmap == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        getImageViewMatrix().mapRect(rect);
        return rect;
    }

    public float getScale() {
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /** Moves the bitmap so no gap shows where it is larger than the view; centres it where smaller. */
    protected void center() {
        RectF rect = getBitmapRect();
        if (rect == null) {
            return;
        }
        float dx = 0, dy = 0;
        int vw = getWidth();
        int vh = getHeight();
        if (rect.width() <= vw) {
            dx = (vw - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < vw) {
            dx = vw - rect.right;
        }
        if (rect.height() <= vh) {
            dy = (vh - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < vh) {
            dy = vh - rect.bottom;
        }
        mSuppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    protected void panBy(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        center();
    }

    /** Zoom about the view centre at once. */
    public void zoomTo(float scale) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /** Zoom about (centerX, centerY) at once, kept within the min and max zoom. */
    public void zoomTo(float scale, float centerX, float centerY) {
        scale = Math.max(mMinZoom, Math.min(mMaxZoom, scale));
        float delta = scale / getScale();
        mSuppMatrix.postScale(delta, delta, centerX, centerY);
        center();
    }

    /** Zoom about the view centre, animated over durationMs. */
    public void zoomTo(final float scale, final float durationMs) {
        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;
        final float oldScale = getScale();
        final float change = Math.max(mMinZoom, Math.min(mMaxZoom, scale)) - oldScale;
        final long start = SystemClock.uptimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / durationMs);
                zoomTo(oldScale + change * mInterpolator.getInterpolation(t), cx, cy);
                if (t < 1f) {
                    post(this);
                }
            }
        });
    }
}
