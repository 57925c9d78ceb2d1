package co.renvelor.papyviewerlib;

import android.content.Context;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * ImageViewTouchBase with touch: pinch to zoom, drag to pan while zoomed, double tap to zoom in
 * step by step up to the largest zoom and then back to 1.
 */
public class ImageViewTouch extends ImageViewTouchBase {

    /** a pan smaller than this many pixels counts as no room to scroll */
    private static final float SCROLL_DELTA_THRESHOLD = 1f;

    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private int mDoubleTapDirection = 1;

    public ImageViewTouch(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() <= 1f || mScaleDetector.isInProgress()) {
                    return false;
                }
                panBy(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                callOnDoubleTap((int) e.getX(), (int) e.getY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Does what a double tap at (x, y) does: zooms in by one step about that point, or, once the
     * largest zoom is reached, back to 1. The new scale holds when this returns.
     */
    public void callOnDoubleTap(int x, int y) {
        float scale = getScale();
        float target;
        if (mDoubleTapDirection == 1) {
            target = scale * 2f;
            if (target >= mMaxZoom) {
                target = mMaxZoom;
                mDoubleTapDirection = -1;
            }
        } else {
            target = 1f;
            mDoubleTapDirection = 1;
        }
        zoomTo(target, x, y);
    }

    /**
     * @param dx horizontal drag (positive = to the right)
     * @return true while the zoomed bitmap can still pan that way
     */
    public boolean canScroll(int dx) {
        RectF rect = getBitmapRect();
        if (rect == null) {
            return false;
        }
        if (dx > 0) {
            return rect.left < -SCROLL_DELTA_THRESHOLD;
        }
        if (dx < 0) {
            return rect.right > getWidth() + SCROLL_DELTA_THRESHOLD;
        }
        return false;
    }
}
