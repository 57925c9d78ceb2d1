/*
 * Shows one bitmap inside FreeScrollView, drawn at the base class's scroll position and scale and
 * stretched horizontally by fitScale2. setDefaultScale sets the zoom range and the stretch, and
 * setBitmap or setDefaultScale recompute the content size and center. A GestureDetector sees each
 * touch before the base class and passes a confirmed single tap to the optional callback. Scroll
 * notifications from the base class are also passed to the callback.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class ImageScrollView extends FreeScrollView {
    public interface ImageScrollCallback {
        void onScrollChanged();
        boolean onSingleTap();
    }

    private final Paint paint2;
    private final Rect bitmapRect;
    private final RectF dstRect;
    private ImageScrollCallback callback;
    private Bitmap bitmap;
    private float defaultScale;
    /**
     * Applied to the bitmap width only, both in the content size and in drawing, so the image is
     * stretched horizontally by view_ratio / content_ratio.
     */
    private float fitScale2;
    private final GestureDetector gestureDetector;

    private final GestureDetector.OnGestureListener gestureListener2;
    private final GestureDetector.OnDoubleTapListener doubleTapListener2;

    public ImageScrollView(Context context) {
        super(context);
        paint2 = new Paint();
        bitmapRect = new Rect();
        dstRect = new RectF();
        callback = null;
        bitmap = null;
        defaultScale = 1f;
        fitScale2 = 1f;
        gestureListener2 = new GestureDetector.OnGestureListener() {
            public final boolean onDown(MotionEvent e) {
                return false;
            }

            public final void onLongPress(MotionEvent e) { }
            public final void onShowPress(MotionEvent e) { }

            public final boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        };
        doubleTapListener2 = new GestureDetector.OnDoubleTapListener() {

            public final boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            public final boolean onDoubleTapEvent(MotionEvent e) {
                if (callback != null) {
                    ImageScrollCallback current = callback;
                }
                return false;
            }

            public final boolean onSingleTapConfirmed(MotionEvent e) {
                if (callback != null) {
                    return callback.onSingleTap();
                }
                return false;
            }
        };
        // The plain gesture listener returns false from every method, so only onSingleTapConfirmed
        // can report a gesture as handled.
        gestureDetector = new GestureDetector(context, gestureListener2);
        gestureDetector.setOnDoubleTapListener(doubleTapListener2);
        // Zoom runs from defaultScale to three times it, so 1 to 3 until setDefaultScale changes
        // it.
        setMaxScaleRate(defaultScale * 3f);
        setMinScaleRate(defaultScale);
        setScaleStageCount(4);
    }

    private void updateScale() {
        if (bitmap != null) {
            // Only the width gets fitScale2; an 800x600 bitmap with fitScale2 1.25 gives content
            // 1000x600 centered at (500, 300). With no bitmap the content size is left as it was.
            int bmpW = Math.round(bitmap.getWidth() * fitScale2);
            int bmpH = bitmap.getHeight();
            setContentSize(bmpW, bmpH);
            setCenter(bmpW / 2, bmpH / 2);
            return;
        } else {
            return;
        }
    }

    @Override
    public final void notifyScrollChanged(boolean updateScale, float x, float y, float scale) {
        // The scroll position and scale arguments are ignored; the callback only learns that
        // something changed.
        if (callback != null) {
            callback.onScrollChanged();
            return;
        } else {
            return;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getDefaultScale() {
        return defaultScale;
    }

    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            paint2.reset();
            paint2.setFilterBitmap(true);
            PointF pt = getScrollPos();
            float scale = getScale();
            int bmpW = bitmap.getWidth();
            int bmpH = bitmap.getHeight();
            bitmapRect.set(0, 0, bmpW, bmpH);
            // Both axes get the current scale and the width also gets fitScale2; an 800 px bitmap
            // at scale 2 with fitScale2 1.25 becomes 2000 px wide before being shifted by the
            // negative scroll offset.
            dstRect.set(0.0F, 0.0F, (float)bmpW * scale * fitScale2, (float)bmpH * scale);
            dstRect.offset(-pt.x, -pt.y);
            canvas.drawBitmap(bitmap, bitmapRect, dstRect, paint2);
        }
        // Runs after the bitmap, so anything the base class draws lands on top of it.
        super.onDraw(canvas);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void setBitmap(Bitmap bmp) {
        bitmap = bmp;
        updateScale();
    }

    /**
     * With view_ratio 1.5 and content_ratio 1.0, fitScale2 is 1.5 and zoom runs from 1.0 to 3.0; a
     * content_ratio of 0 gives an infinite or NaN fitScale2 in float math, not an exception.
     */
    public void setDefaultScale(float view_ratio, float content_ratio) {
        defaultScale = content_ratio;
        fitScale2 = view_ratio / content_ratio;
        setMaxScaleRate(defaultScale * 3f);
        setMinScaleRate(defaultScale);
        updateScale();
    }

    /**
     * May be null; each use checks for null before calling it.
     */
    public void setImageScrollViewCallback(ImageScrollCallback cb) {
        callback = cb;
    }
}
