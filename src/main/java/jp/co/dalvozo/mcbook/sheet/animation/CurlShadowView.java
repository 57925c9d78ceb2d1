/*
 * Draws the curled part of a page during a flip animation: a clip polygon built from the flip
 * corners, a scaled and rotated shadow image, the page image shifted or mirrored into the curl,
 * and a linear gradient over it. Each onDraw reads all geometry from the CurlPageFlip given at
 * construction, so the view keeps little state of its own besides curlPoint, the cached shadow
 * images and pageBitmap. onDraw picks a polygon builder by spine state (unfixed, fixed right, or
 * fixed left inline). That builder also sets curlPoint, which the shadow step reads next, so the
 * polygon must be built before the shadow is drawn. The page image is placed by buildMatrix, whose
 * last translation comes from a matching set of offset methods picked by the same spine state. Two
 * clips in a row then narrow the canvas: first the curl polygon, then the quad of the flip
 * corners.
 */
package jp.co.dalvozo.mcbook.sheet.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.interfaces.PageSurface;
import jp.co.dalvozo.mecl.BitmapUtils;

/**
 * Single-use drawing view: each frame rebuilds the clip polygon and the shadow anchor from
 * pageFlip and draws on top of whatever the canvas already holds; it has no touch or layout logic
 * of its own.
 */
final class CurlShadowView extends View {
    /**
     * Gradient stops used when the spine is fixed, the page is not flipped and there is no
     * background bitmap: nearly opaque white (alpha 220) to light grey and back to white (alpha
     * 208).
     */
    private static final int[] FRONT_GRADIENT_COLORS = {
            Color.argb(220, 255, 255, 255), Color.argb(220, 192, 192, 192),
            Color.argb(220, 192, 192, 192), Color.argb(208, 255, 255, 255) };
    /**
     * Gradient stops used when the spine is fixed, the page is not flipped and a background bitmap
     * exists: a faint white-to-black band at alpha 64 that fades to fully transparent at the end
     * of the gradient line.
     */
    private static final int[] BACK_GRADIENT_COLORS = {
            Color.argb(64, 255, 255, 255), Color.argb(64, 0, 0, 0), Color.argb(64, 0, 0, 0), Color.argb(0, 0, 0, 0)
    };
    /**
     * Gradient stops used when the spine is fixed and the page content reports it is flipped:
     * nearly opaque black to dark grey and back to black.
     */
    private static final int[] DARK_GRADIENT_COLORS = {
            Color.argb(220, 0, 0, 0), Color.argb(220, 64, 64, 64),
            Color.argb(220, 64, 64, 64), Color.argb(208, 0, 0, 0)};
    /**
     * Stop positions shared by every gradient in onDraw; LinearGradient needs as many positions as
     * colors, so each color array here must keep exactly four entries. The visible band lies
     * between 0.1 and 0.2 of the gradient line.
     */
    private static final float[] GRADIENT_POSITIONS = { 0.0f, 0.1f, 0.2f, 1.0f };

    /**
     * Area covered by the gradient rectangle; its width also sets the source column of the page
     * image when the spine is not fixed. The reference is stored as given, so changes the caller
     * makes to this RectF later are seen here too.
     */
    public final RectF bounds;

    /**
     * Reused for the background overlay and the gradient; it is reset before each use, so an alpha
     * or shader left over from one step does not carry into the next.
     */
    private final Paint paint = new Paint();
    /**
     * Scratch path rebuilt by every clipToPolygon call; only onDraw uses it, so it is not shared
     * between frames.
     */
    private final Path path = new Path();
    /**
     * Top-left anchor of the shadow image, written as a side effect by the polygon builders and
     * read later in the same onDraw. Branches that do not set it leave the previous frame's value
     * in place.
     */
    private final PointF curlPoint = new PointF();
    /**
     * Reused holder for the four flip corners, passed to the second clip so that no array is
     * allocated for it on each frame.
     */
    private final PointF[] cornerPoints = { new PointF(), new PointF(), new PointF(), new PointF() };

    /**
     * Page image drawn inside the curl; other code in the package assigns it. While it is null the
     * page image and background overlay are skipped, but the gradient is still drawn.
     */
    Bitmap pageBitmap = null;
    private final PageSurface pageContent;
    private final CurlPageFlip pageFlip;

    /**
     * Dark shadow image, decoded on first use and then kept for the life of the view.
     */
    private Bitmap shadowBitmap = null;
    /**
     * Light shadow image used when the page content reports it is flipped; decoded on first use
     * and then cached.
     */
    private Bitmap whiteShadowBitmap = null;
    /**
     * Four-entry color buffer refilled each frame for the gradient used when the spine is not
     * fixed.
     */
    private int[] gradientColors = new int[4];

    /**
     * Only stores references; no drawing resources are created until the first onDraw. pageContent
     * may be null, and every use below checks for that.
     */
    public CurlShadowView(Context context, RectF bounds, CurlPageFlip pageFlip, PageSurface pageContent) {
        super(context);

        this.bounds = bounds;
        this.pageFlip = pageFlip;
        this.pageContent = pageContent;
    }

    /**
     * Maps page-image pixels into the curl: scale, then shift by the offset, then rotate about the
     * canvas origin by the flip angle, then move to the curl offset. Because post-operations apply
     * in call order, a pixel p ends at R(S·p + offset) + curlOffset.
     */
    private Matrix buildMatrix(float scaleX, float scaleY, float offsetX, float offsetY) {
        Matrix matrix = new Matrix();

        matrix.postScale(scaleX, scaleY);
        matrix.postTranslate(offsetX, offsetY);
        // corners.angle is in radians, while Matrix.postRotate takes degrees; for example, an
        // angle of π/6 becomes 30 degrees.
        matrix.postRotate((float) (pageFlip.corners.angle * (180.0 / Math.PI)));

        // The final translation depends on spine state and flip origin; it is (0, 0) when the
        // spine is fixed but fixedSpine matches neither side.
        PointF pointF = getCurlOffset();
        matrix.postTranslate(pointF.x, pointF.y);

        return matrix;
    }

    /**
     * Integer bounding box of the first four points; it needs at least four entries and ignores
     * any beyond that. For example, (10.7,5.2), (50.9,5), (10,80.5), (51,81) give Rect(10, 5, 51,
     * 81).
     */
    private static Rect getBoundingRect(PointF[] corners) {
        float left = corners[0].x;
        float top = corners[0].y;
        float right = corners[0].x;
        float bottom = corners[0].y;

        // Starting at index 0 only compares the first point with itself, which changes nothing,
        // since the extremes were seeded from it.
        for(int i = 0; i < 4; ++i) {
            if(left > corners[i].x) {
                left = corners[i].x;
            }

            if(top > corners[i].y) {
                top = corners[i].y;
            }

            if(right < corners[i].x) {
                right = corners[i].x;
            }

            if(bottom < corners[i].y) {
                bottom = corners[i].y;
            }
        }

        // The int casts truncate toward zero, so both the size and the position can be off by up
        // to one pixel from the float box.
        return new Rect((int)left, (int)top, (int)right, (int)bottom);
    }

    /**
     * Narrows the canvas clip to the polygon traced by points, in array order, so the vertex order
     * decides the shape. The contour is not closed by hand; the clip uses the path's filled area,
     * which joins the last point back to the first.
     */
    private void clipToPolygon(Canvas canvas, PointF[] points) {
        // A null array leaves the current clip as it is. An empty array makes an empty path, which
        // clips away everything drawn after it.
        if(points == null) {
            return;
        }

        path.reset();

        for(int i = 0; i < points.length; ++i) {
            if(i == 0) {
                path.moveTo(points[i].x, points[i].y);
            }
            else {
                path.lineTo(points[i].x, points[i].y);
            }
        }

        // clipPath intersects with the clip already in place, and nothing here saves or restores
        // the canvas, so every later draw in the same onDraw stays inside this region.
        canvas.clipPath(path);
    }

    /**
     * Draws the page image, and the optional background overlay, inside the page quad's bounding
     * box. It crops by clipping rather than by source rectangle: the whole bitmap goes through
     * buildMatrix and the caller's clips hide the rest. It returns true on every path, including
     * early exits, so the gradient pass in onDraw always runs.
     */
    private boolean drawPageBitmap(Canvas canvas) {
        // Copies the quad corners into new points, so reading the bounds below does not touch
        // pageFlip's own objects.
        PointF[] points = new PointF[4];

        points[0] = new PointF(pageFlip.pageQuad.a.x, pageFlip.pageQuad.a.y);
        points[1] = new PointF(pageFlip.pageQuad.b.x, pageFlip.pageQuad.b.y);
        points[2] = new PointF(pageFlip.pageQuad.c.x, pageFlip.pageQuad.c.y);
        points[3] = new PointF(pageFlip.pageQuad.d.x, pageFlip.pageQuad.d.y);

        // Computes the same float bounding box as getBoundingRect, but keeps float values so each
        // branch can truncate them in its own way.
        float left = points[0].x;
        float top = points[0].y;
        float right = points[0].x;
        float bottom = points[0].y;

        for(int i = 0; i < 4; ++i) {
            if(left > points[i].x) {
                left = points[i].x;
            }

            if(top > points[i].y) {
                top = points[i].y;
            }

            if(right < points[i].x) {
                right = points[i].x;
            }

            if(bottom < points[i].y) {
                bottom = points[i].y;
            }
        }

        // Reads the field once, so a reassignment from elsewhere during this draw cannot swap the
        // bitmap between the null check and its use.
        Bitmap bitmap = pageBitmap;

        if(bitmap != null) {
            // Holds the bitmap's own monitor while drawing, so code that changes the pixels under
            // the same lock cannot run at the same time.
            synchronized (bitmap) {
                // With a fixed spine the source region starts at the quad's own top-left; without
                // one only its size is used and its x comes from the flip side.
                if (pageFlip.spineFixed) {
                    int x = (int) left;
                    int y = (int) top;
                    int width = (int) right - x;
                    int height = (int) bottom - y;

                    // A region that starts off the bitmap's top or left, or has no area, skips
                    // drawing; for example, a quad whose left edge is at -3 leaves the curl
                    // showing only the shadow and gradient.
                    if (x < 0 || y < 0 || width <= 0 || height <= 0) {
                        return true;
                    }

                    // A region that runs past the right or bottom of the bitmap also skips
                    // drawing, instead of showing pixels from outside the page.
                    if (bitmap.getWidth() < x + width || bitmap.getHeight() < y + height) {
                        return true;
                    }

                    // Mirrors horizontally so that the back of the page reads reversed: with x =
                    // 100 and width = 200, source column 300 maps to 0 and column 100 maps to 200,
                    // while row y maps to 0.
                    Matrix matrix = buildMatrix(-1, 1, x + width, -y);

                    canvas.drawBitmap(bitmap, matrix, null);

                    // An optional texture laid over the mirrored page, stretched to exactly the
                    // region's width and height.
                    Bitmap backgroundBitmap = (pageContent != null ? pageContent.getBackgroundBitmap() : null);

                    if (backgroundBitmap != null) {
                        // Scale factors stretch the whole background to the region; for example, a
                        // 400×600 texture on a 200×300 region scales by 0.5 in both directions. No
                        // mirroring is applied, unlike the page image.
                        matrix = buildMatrix((float) width / backgroundBitmap.getWidth(), (float) height / backgroundBitmap.getHeight(), 0, 0);

                        paint.reset();
                        // Alpha 190 out of 255 (about 75%) lets the mirrored page show faintly
                        // through the texture.
                        paint.setAlpha(190);

                        canvas.drawBitmap(backgroundBitmap, matrix, paint);
                    }
                } else {
                    // Here both edges are truncated before subtracting, so the width can differ by
                    // one pixel from the fixed-spine branch's width for the same quad.
                    int width = (int) right - (int) left;
                    int height = (int) bottom - (int) top;
                    // Flips from any right-side origin read from the bitmap's left edge; other
                    // origins read from its right edge. For example, with bounds 800 wide and a
                    // region 300 wide, x = 500.
                    int x = (int) (pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromRightTop ||
                            pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromRight ||
                            pageFlip.origin == CurlPageFlip.PageFlipOrigin.PageFlipFromRightBottom ? 0 : bounds.width() - width);
                    int y = (int) top;

                    if (x < 0 || y < 0 || width <= 0 || height <= 0) {
                        return true;
                    }

                    if (bitmap.getWidth() < x + width || bitmap.getHeight() < y + height) {
                        return true;
                    }

                    // No mirroring in this branch: the matrix only moves the source region's
                    // corner to the origin before the rotation and curl offset.
                    Matrix matrix = buildMatrix(1, 1, -x, -y);

                    canvas.drawBitmap(bitmap, matrix, null);
                }
            }
        }

        return true;
    }

    // Clip polygon of the curled area and shadow anchor while the spine is not fixed.
    private PointF[] calculateCorners() {
        // Builds the clip polygon for an unfixed spine by switching on the flip origin and then on
        // how corners a–d are placed relative to each other. Most branches find na as the fourth
        // corner of a parallelogram, such as b + (c − a), and then push each corner outward with P
        // + (P − Q)/2. That stretches a segment such as b–c to twice its length about its
        // midpoint. Each branch also places curlPoint for the shadow.
        PointF a = pageFlip.corners.a;
        PointF b = pageFlip.corners.b;
        PointF c = pageFlip.corners.c;
        PointF d = pageFlip.corners.d;

        // Working copies start equal to the corners, so any origin or branch that changes nothing
        // still yields the plain corner quad.
        PointF mpa = new PointF(pageFlip.corners.a.x, pageFlip.corners.a.y);
        PointF mpb = new PointF(pageFlip.corners.b.x, pageFlip.corners.b.y);
        PointF mpc = new PointF(pageFlip.corners.c.x, pageFlip.corners.c.y);
        PointF mpd = new PointF(pageFlip.corners.d.x, pageFlip.corners.d.y);

        // na is always scratch space. nb and nd stay null unless a branch needs a six-vertex
        // polygon, which calculatePolygon detects through nb.
        PointF na = new PointF();
        PointF nb = null;
        PointF nd = null;

        switch (pageFlip.origin) {
            // Left-edge flips have four layouts: c above a with b right of c, two axis-aligned
            // degenerate shapes, b above a, and a left of b. When none matches, the polygon is the
            // bare corners and curlPoint keeps its last value.
            case PageFlipFromLeft:
                if(b.x > c.x && c.y < a.y) {
                    if(d.x != a.x) {
                        // na = d + (b − a) completes the parallelogram on a, b and d opposite a;
                        // for example, a = (0,100), b = (80,40), d = (20,140) give na = (100,80).
                        na.x = d.x - (a.x - b.x);
                        na.y = d.y - (a.y - b.y);

                        // Each point moves away from its partner by half their distance.
                        // Continuing the example, mpa = (0,100) + ((0,100) − (100,80))/2 =
                        // (−50,110).
                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - d.x) / 2;
                        mpb.y = b.y + (b.y - d.y) / 2;
                        // In this layout b and c themselves become the third and fourth vertices,
                        // and the two extra points nb and nd close the shape into a hexagon.
                        mpc.x = b.x;
                        mpc.y = b.y;
                        mpd.x = c.x;
                        mpd.y = c.y;

                        nb = new PointF();
                        nb.x = c.x + (c.x - a.x) / 2;
                        nb.y = c.y + (c.y - a.y) / 2;
                        nd = new PointF();
                        nd.x = d.x + (d.x - b.x) / 2;
                        nd.y = d.y + (d.y - b.y) / 2;

                        // The anchor lies beyond na, half of a→na further along: na + (na − a)/2.
                        curlPoint.set(na.x + (na.x - a.x) / 2, na.y + (na.y - a.y) / 2);
                    }
                    else if(a.x < b.x) {
                        na.x = b.x - (a.x - c.x);
                        na.y = b.y - (a.y - c.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(mpb.x, mpb.y);
                    }
                    else {
                        na.x = b.x - (a.x - c.x);
                        na.y = b.y - (a.y - c.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(na.x + (na.x - a.x) / 2, na.y + (na.y - a.y) / 2);
                    }
                }
                else if((a.x == d.x && a.y == b.y) || (a.x == b.x && a.y == c.y)) {
                    if(a.x != d.x || a.y != d.y) {
                        // When a and d differ, every corner is pushed away from its diagonal
                        // opposite (a from c, b from d), which enlarges the quad by half on each
                        // side about its center.
                        mpa.x = a.x + (a.x - c.x) / 2;
                        mpa.y = a.y + (a.y - c.y) / 2;
                        mpb.x = b.x + (b.x - d.x) / 2;
                        mpb.y = b.y + (b.y - d.y) / 2;
                        mpc.x = c.x + (c.x - a.x) / 2;
                        mpc.y = c.y + (c.y - a.y) / 2;
                        mpd.x = d.x + (d.x - b.x) / 2;
                        mpd.y = d.y + (d.y - b.y) / 2;

                        curlPoint.set(mpc.x, mpc.y);
                    }
                    else {
                        // a and d coincide here, so na is built by hand: c's x, and c's y shifted
                        // by the vertical step from b to a.
                        na.x = c.x;
                        na.y = c.y - (a.y - b.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(mpb.x, mpb.y);
                    }
                }
                else if(b.y < a.y) {
                    if(a.x != d.x || a.y != d.y) {
                        na.x = d.x - (a.x - b.x);
                        na.y = d.y - (a.y - b.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - d.x) / 2;
                        mpb.y = b.y + (b.y - d.y) / 2;
                        mpc.x = b.x;
                        mpc.y = b.y;
                        mpd.x = c.x;
                        mpd.y = c.y;

                        nb = new PointF();
                        nb.x = c.x + (c.x - a.x) / 2;
                        nb.y = d.y + (c.y - a.y) / 2;
                        nd = new PointF();
                        nd.x = d.x + (d.x - b.x) / 2;
                        nd.y = d.y + (d.y - b.y) / 2;

                        curlPoint.set(mpb.x, mpb.y);
                    }
                    else {
                        // The sign of the horizontal step is picked from whether a is left of b,
                        // but both arms give c.x + (b.x − a.x).
                        na.x = a.x < b.x ? c.x + (b.x - a.x) : c.x - (a.x - b.x);
                        na.y = c.y - (a.y - b.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(mpb.x, mpb.y);
                    }
                }
                else if(a.x < b.x) {
                    na.x = b.x - (a.x - c.x);
                    na.y = b.y + (c.y - a.y);

                    mpa.x = a.x + (a.x - na.x) / 2;
                    mpa.y = a.y + (a.y - na.y) / 2;
                    mpb.x = b.x + (b.x - c.x) / 2;
                    mpb.y = b.y + (b.y - c.y) / 2;
                    mpc.x = c.x + (c.x - b.x) / 2;
                    mpc.y = c.y + (c.y - b.y) / 2;
                    mpd.x = d.x + (d.x - na.x) / 2;
                    mpd.y = d.y + (d.y - na.y) / 2;

                    curlPoint.set(na.x + (na.x - a.x) / 2, na.y + (na.y - a.y) / 2);
                }
                break;

            // Top-left flips split only on whether a lines up with d and b, a coincides with d, or
            // neither; the anchor is always the pushed b.
            case PageFlipFromLeftTop:
                if(a.x == d.x && a.y == b.y) {
                    mpa.x = a.x + (a.x - c.x) / 2;
                    mpa.y = a.y + (a.y - c.y) / 2;
                    mpb.x = b.x + (b.x - d.x) / 2;
                    mpb.y = b.y + (b.y - d.y) / 2;
                    mpc.x = c.x + (c.x - a.x) / 2;
                    mpc.y = c.y + (c.y - a.y) / 2;
                    mpd.x = d.x + (d.x - b.x) / 2;
                    mpd.y = d.y + (d.y - b.y) / 2;

                    curlPoint.set(mpb.x, mpb.y);
                }
                else if(a.x == d.x && a.y == d.y) {
                    na.x = b.x - (a.x - c.x);
                    na.y = b.y - (a.y - c.y);

                    mpa.x = a.x + (a.x - na.x) / 2;
                    mpa.y = a.y + (a.y - na.y) / 2;
                    mpb.x = b.x + (b.x - c.x) / 2;
                    mpb.y = b.y + (b.y - c.y) / 2;
                    mpc.x = c.x + (c.x - b.x) / 2;
                    mpc.y = c.y + (c.y - b.y) / 2;
                    mpd.x = d.x + (d.x - na.x) / 2;
                    mpd.y = d.y + (d.y - na.y) / 2;

                    curlPoint.set(mpb.x, mpb.y);
                }
                else {
                    na.x = d.x - (a.x - b.x);
                    na.y = d.y - (a.y - b.y);

                    mpa.x = a.x + (a.x - na.x) / 2;
                    mpa.y = a.y + (a.y - na.y) / 2;
                    mpb.x = b.x + (b.x - d.x) / 2;
                    mpb.y = b.y + (b.y - d.y) / 2;
                    mpc.x = b.x;
                    mpc.y = b.y;
                    mpd.x = c.x;
                    mpd.y = c.y;

                    nb = new PointF();
                    nb.x = c.x + (c.x - a.x) / 2;
                    nb.y = d.y + (c.y - a.y) / 2;
                    nd = new PointF();
                    nd.x = d.x + (d.x - b.x) / 2;
                    nd.y = d.y + (d.y - b.y) / 2;

                    curlPoint.set(mpb.x, mpb.y);
                }
                break;

            // Bottom-left flips split three ways; whenever na is built, the anchor goes beyond na.
            case PageFlipFromLeftBottom:
                if(a.x == d.y && a.y == b.y) {
                    mpa.x = a.x + (a.x - c.x) / 2;
                    mpa.y = a.y + (a.y - c.y) / 2;
                    mpb.x = b.x + (b.x - d.x) / 2;
                    mpb.y = b.y + (b.y - d.y) / 2;
                    mpc.x = c.x + (c.x - a.x) / 2;
                    mpc.y = c.y + (c.y - a.y) / 2;
                    mpd.x = d.x + (d.x - b.x) / 2;
                    mpd.y = d.y + (d.y - b.y) / 2;

                    curlPoint.set(mpb.x, mpb.y);
                }
                else if(a.y != d.y) {
                    na.x = d.x - (a.x - b.x);
                    na.y = d.y - (a.y - b.y);

                    mpa.x = a.x + (a.x - na.x) / 2;
                    mpa.y = a.y + (a.y - na.y) / 2;
                    mpb.x = b.x + (b.x - d.x) / 2;
                    mpb.y = b.y + (b.y - d.y) / 2;
                    mpc.x = b.x;
                    mpc.y = b.y;
                    mpd.x = c.x;
                    mpd.y = c.y;

                    nb = new PointF();
                    nb.x = c.x + (c.x - a.x) / 2;
                    nb.y = d.y + (c.y - a.y) / 2;
                    nd = new PointF();
                    nd.x = d.x + (d.x - b.x) / 2;
                    nd.y = d.y + (d.y - b.y) / 2;

                    curlPoint.set(na.x + (na.x - a.x) / 2, na.y + (na.y - a.y) / 2);
                }
                else {
                    na.x = b.x - (a.x - c.x);
                    na.y = b.y - (a.y - c.y);

                    mpa.x = a.x + (a.x - na.x) / 2;
                    mpa.y = a.y + (a.y - na.y) / 2;
                    mpb.x = b.x + (b.x - c.x) / 2;
                    mpb.y = b.y + (b.y - c.y) / 2;
                    mpc.x = c.x + (c.x - b.x) / 2;
                    mpc.y = c.y + (c.y - b.y) / 2;
                    mpd.x = d.x + (d.x - na.x) / 2;
                    mpd.y = d.y + (d.y - na.y) / 2;

                    curlPoint.set(na.x + (na.x - a.x) / 2, na.y + (na.y - a.y) / 2);
                }
                break;

            // Right-edge flips mirror the left-edge logic: the first layout has b left of c and c
            // above a, then come the degenerate axis-aligned cases, then a coinciding with d, and
            // finally a general six-point case.
            case PageFlipFromRight:
                if(b.x < c.x && c.y < a.y) {
                    if(d.x != a.x) {
                        na.x = b.x + (d.x - a.x);
                        na.y = b.y - (a.y - d.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - d.x) / 2;
                        mpb.y = b.y + (b.y - d.y) / 2;
                        mpc.x = b.x;
                        mpc.y = b.y;
                        mpd.x = c.x;
                        mpd.y = c.y;

                        nb = new PointF();
                        nb.x = c.x + (c.x - a.x) / 2;
                        nb.y = c.y + (c.y - a.y) / 2;
                        nd = new PointF();
                        nd.x = d.x + (d.x - b.x) / 2;
                        nd.y = d.y + (d.y - b.y) / 2;

                        // The shadow is anchored at the outer extra vertex nd in this layout.
                        curlPoint.set(nd.x, nd.y);
                    }
                    else if(a.x > b.x) {
                        na.x = b.x + (c.x - a.x);
                        na.y = b.y - (a.y - c.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(mpa.x, mpa.y);
                    }
                    else {
                        na.x = c.x + (b.x - a.x);
                        na.y = c.y + (b.y - a.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(mpc.x, mpc.y);
                    }
                }
                else if(a.x == d.x && c.y == d.y) {
                    // Inside this branch a.x already equals d.x, so this test reduces to a.y ==
                    // d.y.
                    if(a.x == d.x && a.y == d.y) {
                        na.x = b.x + (c.x - a.x);
                        na.y = b.y;

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(mpa.x, mpa.y);
                    }
                    else {
                        mpa.x = a.x + (a.x - c.x) / 2;
                        mpa.y = a.y + (a.y - c.y) / 2;
                        mpb.x = b.x + (b.x - d.x) / 2;
                        mpb.y = b.y + (b.y - d.y) / 2;
                        mpc.x = c.x + (c.x - a.x) / 2;
                        mpc.y = c.y + (c.y - a.y) / 2;
                        mpd.x = d.x + (d.x - b.x) / 2;
                        mpd.y = d.y + (d.y - b.y) / 2;

                        curlPoint.set(mpd.x, mpd.y);
                    }
                }
                else if(a.x == d.x && a.y == d.y) {
                    if(a.x > b.x) {
                        na.x = c.x - (a.x - b.x);
                        na.y = c.y + (b.y - a.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(mpc.x, mpc.y);
                    }
                    else {
                        na.x = c.x + (b.x - a.x);
                        na.y = c.y - (a.y - b.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(mpa.x, mpa.y);
                    }
                }
                else {
                    na.x = d.x + (b.x - a.x);
                    na.y = d.y - (a.y - b.y);

                    mpa.x = a.x + (a.x - na.x) / 2;
                    mpa.y = a.y + (a.y - na.y) / 2;
                    mpb.x = b.x + (b.x - d.x) / 2;
                    mpb.y = b.y + (b.y - d.y) / 2;
                    mpc.x = b.x;
                    mpc.y = b.y;
                    mpd.x = c.x;
                    mpd.y = c.y;

                    nb = new PointF();
                    nb.x = c.x + (c.x - a.x) / 2;
                    nb.y = c.y + (c.y - a.y) / 2;
                    nd = new PointF();
                    nd.x = d.x + (d.x - b.x) / 2;
                    nd.y = d.y + (d.y - b.y) / 2;

                    curlPoint.set(mpa.x, mpa.y);
                }
                break;

            // Top-right flips use a single formula. For example, a = (200,0), b = (200,100), c =
            // (100,0) give na = (100,100), mpa = (250,−50), mpb = (250,150) and mpc = (50,−50);
            // the shadow anchors at mpa.
            case PageFlipFromRightTop:
                na.x = b.x + (c.x - a.x);
                na.y = b.y - (a.y - c.y);

                mpa.x = a.x + (a.x - na.x) / 2;
                mpa.y = a.y + (a.y - na.y) / 2;
                mpb.x = b.x + (b.x - c.x) / 2;
                mpb.y = b.y + (b.y - c.y) / 2;
                mpc.x = c.x + (c.x - b.x) / 2;
                mpc.y = c.y + (c.y - b.y) / 2;
                mpd.x = d.x + (d.x - na.x) / 2;
                mpd.y = d.y + (d.y - na.y) / 2;

                curlPoint.set(mpa.x, mpa.y);
                break;

            // Bottom-right flips use a six-point polygon while a and d have different y, and a
            // parallelogram otherwise.
            case PageFlipFromRightBottom:
                if(a.y != d.y) {
                    na.x = d.x + (b.x - a.x);
                    na.y = d.y + (b.y - a.y);

                    mpa.x = a.x + (a.x - na.x) / 2;
                    mpa.y = a.y + (a.y - na.y) / 2;
                    mpb.x = b.x + (b.x - d.x) / 2;
                    mpb.y = b.y + (b.y - d.y) / 2;
                    mpc.x = b.x;
                    mpc.y = b.y;
                    mpd.x = c.x;
                    mpd.y = c.y;

                    nb = new PointF();
                    nb.x = c.x + (c.x - a.x) / 2;
                    nb.y = c.y + (c.y - a.y) / 2;
                    nd = new PointF();
                    nd.x = d.x + (d.x - b.x) / 2;
                    nd.y = d.y + (d.y - b.y) / 2;

                    curlPoint.set(nd.x, nd.y);
                }
                else {
                    na.x = c.x + (b.x - a.x);
                    na.y = c.y + (b.y - a.y);

                    mpa.x = a.x + (a.x - na.x) / 2;
                    mpa.y = a.y + (a.y - na.y) / 2;
                    mpb.x = b.x + (b.x - c.x) / 2;
                    mpb.y = b.y + (b.y - c.y) / 2;
                    mpc.x = c.x + (c.x - b.x) / 2;
                    mpc.y = c.y + (c.y - b.y) / 2;
                    mpd.x = d.x + (d.x - na.x) / 2;
                    mpd.y = d.y + (d.y - na.y) / 2;

                    curlPoint.set(mpc.x, mpc.y);
                }
                break;

            // Any other origin keeps the plain corner quad and does not move curlPoint.
            default:
                break;
        }

        // The six-point form lists the vertices as mpa, mpb, mpc, mpd, nb, nd; clipToPolygon
        // traces them in that order.
        return calculatePolygon(mpa, mpb, mpc, mpd, nb, nd);
    }

    /**
     * Packs the points into the clip array: four entries when nb is null, six when it is not. The
     * points are stored as given, not copied. If nb is non-null, nd goes in as well, whatever its
     * value.
     */
    private static PointF[] calculatePolygon(PointF mpa, PointF mpb, PointF mpc, PointF mpd, PointF nb, PointF nd) {
        PointF[] points;

        if(nb != null) {
            points = new PointF[6];
            points[4] = nb;
            points[5] = nd;
        }
        else {
            points = new PointF[4];
        }

        points[0] = mpa;
        points[1] = mpb;
        points[2] = mpc;
        points[3] = mpd;

        return points;
    }

    // Clip polygon of the curled area and shadow anchor while the spine is fixed on the right.
    private PointF[] calculateRightSpineCorners() {
        // Same scheme as calculateCorners, used when the spine is fixed on the right; the layout
        // tests and some na formulas differ per branch. Only left-edge flips and plain right-edge
        // flips are handled here. Top-right and bottom-right origins fall to default, so the
        // polygon is the bare corners and curlPoint is left as it was.
        PointF a = pageFlip.corners.a;
        PointF b = pageFlip.corners.b;
        PointF c = pageFlip.corners.c;
        PointF d = pageFlip.corners.d;

        PointF mpa = new PointF(pageFlip.corners.a.x, pageFlip.corners.a.y);
        PointF mpb = new PointF(pageFlip.corners.b.x, pageFlip.corners.b.y);
        PointF mpc = new PointF(pageFlip.corners.c.x, pageFlip.corners.c.y);
        PointF mpd = new PointF(pageFlip.corners.d.x, pageFlip.corners.d.y);

        PointF na = new PointF();
        PointF nb = null;
        PointF nd = null;

        switch (pageFlip.origin) {
            case PageFlipFromLeft:
                if(b.x > c.x && c.y < a.y) {
                    if(d.x != a.x) {
                        na.x = d.x - (a.x - b.x);
                        na.y = d.y - (a.y - b.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - d.x) / 2;
                        mpb.y = b.y + (b.y - d.y) / 2;
                        mpc.x = b.x;
                        mpc.y = b.y;
                        mpd.x = c.x;
                        mpd.y = c.y;

                        nb = new PointF();
                        nb.x = c.x + (c.x - a.x) / 2;
                        nb.y = c.y + (c.y - a.y) / 2;
                        nd = new PointF();
                        nd.x = d.x + (d.x - b.x) / 2;
                        nd.y = d.y + (d.y - b.y) / 2;

                        curlPoint.set(na.x + (na.x - a.x) / 2, na.y + (na.y - a.y) / 2);
                    }
                    else if(a.x < b.x) {
                        na.x = b.x - (a.x - c.x);
                        na.y = b.y - (a.y - c.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(mpb.x, mpb.y);
                    }
                    else {
                        // Unlike the matching branch in calculateCorners, na here is c + (b − a),
                        // the parallelogram vertex opposite a on b and c.
                        na.x = c.x - (a.x - b.x);
                        na.y = c.y - (a.y - b.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(na.x + (na.x - a.x) / 2, na.y + (na.y - a.y) / 2);
                    }
                }
                else if(b.x == c.x && c.y == d.y) {
                    mpa.x = a.x + (a.x - c.x) / 2;
                    mpa.y = a.y + (a.y - c.y) / 2;
                    mpb.x = b.x + (b.x - d.x) / 2;
                    mpb.y = b.y + (b.y - d.y) / 2;
                    mpc.x = c.x + (c.x - a.x) / 2;
                    mpc.y = c.y + (c.y - a.y) / 2;
                    mpd.x = d.x + (d.x - b.x) / 2;
                    mpd.y = d.y + (d.y - b.y) / 2;

                    curlPoint.set(mpc.x, mpc.y);
                }
                else if(mpb.y < mpa.y) {
                    if(mpa.x == mpd.x && mpa.y == mpd.y) {
                        na.x = c.x + (b.x - a.x);
                        na.y = c.y - (a.y - b.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(mpb.x, mpb.y);
                    }
                    else {
                        na.x = d.x - (a.x - b.x);
                        na.y = d.y - (a.y - b.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - d.x) / 2;
                        mpb.y = b.y + (b.y - d.y) / 2;
                        mpc.x = b.x;
                        mpc.y = b.y;
                        mpd.x = c.x;
                        mpd.y = c.y;

                        nb = new PointF();
                        nb.x = c.x + (c.x - a.x) / 2;
                        nb.y = d.y + (c.y - a.y) / 2;
                        nd = new PointF();
                        nd.x = d.x + (d.x - b.x) / 2;
                        nd.y = d.y + (d.y - b.y) / 2;

                        curlPoint.set(mpb.x, mpb.y);
                    }
                }
                else if(mpa.x == mpd.x && mpa.y == mpd.y) {
                    na.x = c.x + (b.x - a.x);
                    na.y = c.y + (b.y - a.y);

                    mpa.x = a.x + (a.x - na.x) / 2;
                    mpa.y = a.y + (a.y - na.y) / 2;
                    mpb.x = b.x + (b.x - c.x) / 2;
                    mpb.y = b.y + (b.y - c.y) / 2;
                    mpc.x = c.x + (c.x - b.x) / 2;
                    mpc.y = c.y + (c.y - b.y) / 2;
                    mpd.x = d.x + (d.x - na.x) / 2;
                    mpd.y = d.y + (d.y - na.y) / 2;

                    curlPoint.set(na.x + (na.x - a.x) / 2, na.y + (na.y - a.y) / 2);
                }
                else {
                    na.x = d.x - (a.x - b.x);
                    na.y = d.y - (a.y - b.y);

                    mpa.x = a.x + (a.x - na.x) / 2;
                    mpa.y = a.y + (a.y - na.y) / 2;
                    mpb.x = b.x + (b.x - d.x) / 2;
                    mpb.y = b.y + (b.y - d.y) / 2;
                    mpc.x = b.x;
                    mpc.y = b.y;
                    mpd.x = c.x;
                    mpd.y = c.y;

                    nb = new PointF();
                    nb.x = c.x + (c.x - a.x) / 2;
                    nb.y = d.y + (c.y - a.y) / 2;
                    nd = new PointF();
                    nd.x = d.x + (d.x - b.x) / 2;
                    nd.y = d.y + (d.y - b.y) / 2;

                    curlPoint.set(mpb.x, mpb.y);
                }
                break;

            case PageFlipFromLeftTop:
                if(a.x == d.x && a.y == b.y) {
                    mpa.x = a.x + (a.x - c.x) / 2;
                    mpa.y = a.y + (a.y - c.y) / 2;
                    mpb.x = b.x + (b.x - d.x) / 2;
                    mpb.y = b.y + (b.y - d.y) / 2;
                    mpc.x = c.x + (c.x - a.x) / 2;
                    mpc.y = c.y + (c.y - a.y) / 2;
                    mpd.x = d.x + (d.x - b.x) / 2;
                    mpd.y = d.y + (d.y - b.y) / 2;

                    curlPoint.set(mpb.x, mpb.y);
                }
                else if(a.x == d.x && a.y == d.y) {
                    // mpa, mpb and mpc still hold a, b and c here, so na = b + (c − a), as in the
                    // neighboring branches.
                    na.x = mpb.x - (mpa.x - mpc.x);
                    na.y = mpb.y - (mpa.y - mpc.y);

                    mpa.x = a.x + (a.x - na.x) / 2;
                    mpa.y = a.y + (a.y - na.y) / 2;
                    mpb.x = b.x + (b.x - c.x) / 2;
                    mpb.y = b.y + (b.y - c.y) / 2;
                    mpc.x = c.x + (c.x - b.x) / 2;
                    mpc.y = c.y + (c.y - b.y) / 2;
                    mpd.x = d.x + (d.x - na.x) / 2;
                    mpd.y = d.y + (d.y - na.y) / 2;

                    curlPoint.set(mpb.x, mpb.y);
                }
                else {
                    na.x = d.x - (a.x - b.x);
                    na.y = d.y - (a.y - b.y);

                    mpa.x = a.x + (a.x - na.x) / 2;
                    mpa.y = a.y + (a.y - na.y) / 2;
                    mpb.x = b.x + (b.x - d.x) / 2;
                    mpb.y = b.y + (b.y - d.y) / 2;
                    mpc.x = b.x;
                    mpc.y = b.y;
                    mpd.x = c.x;
                    mpd.y = c.y;

                    nb = new PointF();
                    nb.x = c.x + (c.x - a.x) / 2;
                    nb.y = d.y + (c.y - a.y) / 2;
                    nd = new PointF();
                    nd.x = d.x + (d.x - b.x) / 2;
                    nd.y = d.y + (d.y - b.y) / 2;

                    curlPoint.set(mpb.x, mpb.y);
                }
                break;

            case PageFlipFromLeftBottom:
                if(a.x == d.y && a.y == b.y) {
                    mpa.x = a.x + (a.x - c.x) / 2;
                    mpa.y = a.y + (a.y - c.y) / 2;
                    mpb.x = b.x + (b.x - d.x) / 2;
                    mpb.y = b.y + (b.y - d.y) / 2;
                    mpc.x = c.x + (c.x - a.x) / 2;
                    mpc.y = c.y + (c.y - a.y) / 2;
                    mpd.x = d.x + (d.x - b.x) / 2;
                    mpd.y = d.y + (d.y - b.y) / 2;

                    curlPoint.set(mpb.x, mpb.y);
                }
                else if(a.y != d.y) {
                    na.x = d.x - (a.x - b.x);
                    na.y = d.y - (a.y - b.y);

                    mpa.x = a.x + (a.x - na.x) / 2;
                    mpa.y = a.y + (a.y - na.y) / 2;
                    mpb.x = b.x + (b.x - d.x) / 2;
                    mpb.y = b.y + (b.y - d.y) / 2;
                    mpc.x = b.x;
                    mpc.y = b.y;
                    mpd.x = c.x;
                    mpd.y = c.y;

                    nb = new PointF();
                    nb.x = c.x + (c.x - a.x) / 2;
                    nb.y = c.y + (c.y - a.y) / 2;
                    nd = new PointF();
                    nd.x = d.x + (d.x - b.x) / 2;
                    nd.y = d.y + (d.y - b.y) / 2;

                    curlPoint.set(na.x + (na.x - a.x) / 2, na.y + (na.y - a.y) / 2);
                }
                else {
                    na.x = b.x - (a.x - c.x);
                    na.y = b.y - (a.y - c.y);

                    mpa.x = a.x + (a.x - na.x) / 2;
                    mpa.y = a.y + (a.y - na.y) / 2;
                    mpb.x = b.x + (b.x - c.x) / 2;
                    mpb.y = b.y + (b.y - c.y) / 2;
                    mpc.x = c.x + (c.x - b.x) / 2;
                    mpc.y = c.y + (c.y - b.y) / 2;
                    mpd.x = d.x + (d.x - na.x) / 2;
                    mpd.y = d.y + (d.y - na.y) / 2;

                    curlPoint.set(na.x + (na.x - a.x) / 2, na.y + (na.y - a.y) / 2);
                }
                break;

            // Right-edge flips with a right spine are split by comparing a's y with those of b and
            // c: a between them, a below both, a above both, and then the degenerate and
            // coinciding-corner cases.
            case PageFlipFromRight:
                if(c.y < a.y && b.y > a.y) {
                    if(a.y != d.y) {
                        na.x = d.x - (a.x - b.x);
                        na.y = d.y - (a.y - b.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - d.x) / 2;
                        mpb.y = b.y + (b.y - d.y) / 2;
                        mpc.x = b.x;
                        mpc.y = b.y;
                        mpd.x = c.x;
                        mpd.y = c.y;

                        nb = new PointF();
                        nb.x = c.x + (c.x - a.x) / 2;
                        nb.y = c.y + (c.y - a.y) / 2;
                        nd = new PointF();
                        nd.x = d.x + (d.x - b.x) / 2;
                        nd.y = d.y + (d.y - b.y) / 2;

                        curlPoint.set(na.x + (na.x - a.x) / 2, na.y + (na.y - a.y) / 2);
                    }
                    else {
                        na.x = b.x - (a.x - c.x);
                        na.y = b.y - (a.y - c.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(na.x + (na.x - a.x) / 2, na.y + (na.y - a.y) / 2);
                    }
                }
                else if(a.y > b.y && a.y > c.y) {
                    na.x = c.x + (b.x - a.x);
                    na.y = c.y - (a.y - b.y);

                    mpa.x = a.x + (a.x - na.x) / 2;
                    mpa.y = a.y + (a.y - na.y) / 2;
                    mpb.x = b.x + (b.x - c.x) / 2;
                    mpb.y = b.y + (b.y - c.y) / 2;
                    mpc.x = c.x + (c.x - b.x) / 2;
                    mpc.y = c.y + (c.y - b.y) / 2;
                    mpd.x = d.x + (d.x - na.x) / 2;
                    mpd.y = d.y + (d.y - na.y) / 2;

                    curlPoint.set(mpb.x, mpb.y);
                }
                else if(a.y < b.y && a.y < c.y) {
                    // The mp points still equal the corners here, so na = c + (b − a).
                    na.x = c.x - (mpa.x - mpb.x);
                    na.y = c.y + (mpb.y - mpa.y);

                    // The compound forms work only because each mp point still holds its own
                    // corner; the result is the same as a + (a − na)/2 and its siblings.
                    // Reordering these lines, or changing an mp point earlier, would alter the
                    // outcome.
                    mpa.x += (mpa.x - na.x) / 2;
                    mpa.y += (mpa.y - na.y) / 2;
                    mpb.x += (mpb.x - c.x) / 2;
                    mpb.y += (mpb.y - c.y) / 2;
                    mpc.x += (mpc.x - b.x) / 2;
                    mpc.y += (mpc.y - b.y) / 2;
                    mpd.x += (mpd.x - na.x) / 2;
                    mpd.y += (mpd.y - na.y) / 2;

                    curlPoint.set(na.x + (na.x - a.x) / 2, na.y + (na.y - a.y) / 2);
                }
                else if(c.x == b.x && c.y == d.y) {
                    // b and c are kept as they are and only a and d are pushed outward, so the
                    // clip grows along one diagonal only.
                    mpa.x = a.x + (a.x - c.x) / 2;
                    mpa.y = a.y + (a.y - c.y) / 2;
                    mpb.x = b.x;
                    mpb.y = b.y;
                    mpc.x = c.x;
                    mpc.y = c.y;
                    mpd.x = d.x + (d.x - b.x) / 2;
                    mpd.y = d.y + (d.y - b.y) / 2;

                    // The anchor is c pushed again by half of a→c, i.e., c + (c − a)/2 plus a
                    // second half step.
                    curlPoint.set(mpc.x + (c.x - a.x) / 2, mpc.y + (c.y - a.y) / 2);
                }
                else if(a.x == d.x && a.y == d.y) {
                    if(a.x == b.x && a.y == c.y && a.y < b.y) {
                        na.x = b.x - (a.x - c.x);
                        na.y = b.y + (c.y - a.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        // This anchor uses the already pushed mpa rather than a, so it lies beyond
                        // na by half of mpa→na.
                        curlPoint.set(na.x + (na.x - mpa.x) / 2, na.y + (na.y - mpa.y) / 2);
                    }
                    else {
                        na.x = b.x - (a.x - c.x);
                        na.y = b.y + (c.y - a.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(mpb.x, mpb.y);
                    }
                }
                else {
                    na.x = d.x - (mpa.x - mpb.x);
                    na.y = d.y - (mpa.y - mpb.y);

                    mpa.x = a.x + (a.x - na.x) / 2;
                    mpa.y = a.y + (a.y - na.y) / 2;
                    mpb.x = b.x + (b.x - d.x) / 2;
                    mpb.y = b.y + (b.y - d.y) / 2;
                    mpc.x = b.x;
                    mpc.y = b.y;
                    mpd.x = c.x;
                    mpd.y = c.y;

                    nb = new PointF();
                    nb.x = c.x + (c.x - a.x) / 2;
                    nb.y = c.y + (c.y - a.y) / 2;
                    nd = new PointF();
                    nd.x = d.x + (d.x - b.x) / 2;
                    nd.y = d.y + (d.y - b.y) / 2;

                    curlPoint.set(mpb.x, mpb.y);
                }
                break;

            // Top-right and bottom-right origins end up here.
            default:
                break;
        }

        return calculatePolygon(mpa, mpb, mpc, mpd, nb, nd);
    }

    /**
     * Translation that puts the rotated page image into the curl, chosen by the same spine checks
     * as onDraw. It returns a new (0, 0) point when the spine is fixed but fixedSpine matches
     * neither side, or when the chosen method has no case for the origin.
     */
    private PointF getCurlOffset() {
        PointF pointF = new PointF();

        if(!pageFlip.spineFixed) {
            pointF = getUnfixedCurlOffset();
        }
        else if(pageFlip.fixedSpine == CurlPageFlip.MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineRight) {
            pointF = getRightSpineOffset();
        }
        else if(pageFlip.fixedSpine == CurlPageFlip.MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft) {
            pointF = getLeftSpineOffset();
        }

        return pointF;
    }

    /**
     * Offset for an unfixed spine: either one corner or a parallelogram vertex built from the
     * corners. Its branches follow calculateCorners, but several tests are not identical, so
     * changes to either method should be checked against the other. Each coordinate is truncated
     * to int before the arithmetic.
     */
    private PointF getUnfixedCurlOffset() {
        PointF pointF = new PointF();

        PointF a = pageFlip.corners.a;
        PointF b = pageFlip.corners.b;
        PointF c = pageFlip.corners.c;
        PointF d = pageFlip.corners.d;

        switch (pageFlip.origin) {
            case PageFlipFromLeft:
                if(b.x > c.x && c.y < a.y) {
                    if(d.x != a.x) {
                        // Truncating each term first changes the result: d.x = 10.6, a.x = 5.9 and
                        // b.x = 2.2 give 10 − (5 − 2) = 7, not the 6.9 that float arithmetic would
                        // give.
                        pointF.x = (int) d.x - ((int) a.x - (int) b.x);
                        pointF.y = (int) d.y - ((int) a.y - (int) b.y);
                    }
                    else if(a.x < b.x) {
                        pointF.x = (int) b.x;
                        pointF.y = (int) b.y;
                    }
                    else {
                        pointF.x = (int) b.x - ((int) a.x - (int) c.x);
                        pointF.y = (int) b.y - ((int) a.y - (int) c.y);
                    }
                }
                else if((a.x == d.x && a.y == b.y) || (a.x == b.x && a.y == c.y)) {
                    if(a.x == d.x && a.y == d.y) {
                        pointF.x = (int) b.x;
                        pointF.y = (int) b.y;
                    }
                    else {
                        pointF.x = (int) c.x;
                        pointF.y = (int) c.y;
                    }
                }
                else if(a.x < b.x && a.y < b.y) {
                    pointF.x = (int) b.x - ((int) a.x - (int) c.x);
                    pointF.y = (int) b.y + ((int) c.y - (int) a.y);
                }
                else {
                    pointF.x = (int) b.x;
                    pointF.y = (int) b.y;
                }
                break;

            // Top-left flips always start the image at b, which matches the anchor the polygon
            // builder picks for that origin.
            case PageFlipFromLeftTop:
                pointF.x = (int) b.x;
                pointF.y = (int) b.y;
                break;

            case PageFlipFromLeftBottom:
                if(a.y != d.y) {
                    pointF.x = (int) d.x - ((int) a.x - (int) b.x);
                    pointF.y = (int) d.y + ((int) b.y - (int) a.y);
                }
                else {
                    pointF.x = (int) b.x - ((int) a.x - (int) c.x);
                    pointF.y = (int) b.y + ((int) c.y - (int) a.y);
                }
                break;

            // Right-edge flips pick a corner without any arithmetic: d, a or c depending on
            // layout.
            case PageFlipFromRight:
                if(b.x < c.x && c.y < a.y) {
                    if(d.x != a.x) {
                        pointF.x = (int) d.x;
                        pointF.y = (int) d.y;
                    }
                    else if(a.x > b.x) {
                        pointF.x = (int) a.x;
                        pointF.y = (int) a.y;
                    }
                    else {
                        pointF.x = (int) c.x;
                        pointF.y = (int) c.y;
                    }
                }
                else if(a.x == d.x && c.y == d.y) {
                    pointF.x = (int) d.x;
                    pointF.y = (int) d.y;
                }
                else if(!(a.x > b.x)) {
                    pointF.x = (int) a.x;
                    pointF.y = (int) a.y;
                }
                else {
                    pointF.x = (int) c.x;
                    pointF.y = (int) c.y;
                }
                break;

            case PageFlipFromRightTop:
                pointF.x = (int) a.x;
                pointF.y = (int) a.y;
                break;

            case PageFlipFromRightBottom:
                if(a.y != d.y) {
                    pointF.x = (int) d.x;
                    pointF.y = (int) d.y;
                }
                else {
                    pointF.x = (int) c.x;
                    pointF.y = (int) c.y;
                }
                break;

            default:
                break;
        }

        return pointF;
    }

    /**
     * Offset for a right-fixed spine, with branches parallel to calculateRightSpineCorners. Only
     * left-edge and plain right-edge origins, including top-left and bottom-left, are handled;
     * top-right and bottom-right return (0, 0).
     */
    private PointF getRightSpineOffset() {
        PointF pointF = new PointF();

        PointF a = pageFlip.corners.a;
        PointF b = pageFlip.corners.b;
        PointF c = pageFlip.corners.c;
        PointF d = pageFlip.corners.d;

        switch (pageFlip.origin) {
            case PageFlipFromLeft:
                if(b.x > c.x && c.y < a.y) {
                    if(d.x != a.x) {
                        pointF.x = (int) d.x - ((int) a.x - (int) b.x);
                        pointF.y = (int) d.y - ((int) a.y - (int) b.y);
                    }
                    else if(!(a.x < b.x)) {
                        pointF.x = (int) b.x - ((int) a.x - (int) c.x);
                        pointF.y = (int) b.y - ((int) a.y - (int) c.y);
                    }
                    else {
                        pointF.x = (int) b.x;
                        pointF.y = (int) b.y;
                    }
                }
                else if(b.x == c.x && c.y == d.y) {
                    pointF.x = (int) c.x;
                    pointF.y = (int) c.y;
                }
                else if(a.x < b.x || (a.x == b.x && a.y == c.y && a.y < b.y)) {
                    pointF.x = (int) b.x - ((int) a.x - (int) c.x);
                    pointF.y = (int) b.y + ((int) c.y - (int) a.y);
                }
                else {
                    pointF.x = (int) b.x;
                    pointF.y = (int) b.y;
                }
                break;

            case PageFlipFromLeftTop:
                pointF.x = (int) b.x;
                pointF.y = (int) b.y;
                break;

            case PageFlipFromLeftBottom:
                if(a.y != d.y) {
                    pointF.x = (int) d.x - ((int) a.x - (int) b.x);
                    pointF.y = (int) d.y + ((int) b.y - (int) a.y);
                }
                else {
                    pointF.x = (int) b.x - ((int) a.x - (int) c.x);
                    pointF.y = (int) b.y + ((int) c.y - (int) a.y);
                }
                break;

            case PageFlipFromRight:
                // a lies vertically between c and b; the offset is b moved by c − a when a and d
                // share a y, and by d − a otherwise.
                if(c.y < a.y && b.y > a.y) {
                    if(a.y == d.y) {
                        pointF.x = (int) b.x - ((int) a.x - (int) c.x);
                        pointF.y = (int) b.y - ((int) a.y - (int) c.y);
                    }
                    else {
                        pointF.x = (int) b.x - ((int) a.x - (int) d.x);
                        pointF.y = (int) b.y - ((int) a.y - (int) d.y);
                    }
                }
                else if(a.y > b.y && a.y > c.y) {
                    pointF.x = (int) b.x;
                    pointF.y = (int) b.y;
                }
                else if(!(a.y < b.y) || !(a.y < c.y)) {
                    if(c.x == b.x && c.y == d.y) {
                        pointF.x = (int) c.x;
                        pointF.y = (int) c.y;
                    }
                    else if(a.x == b.x && a.y == c.y) {
                        pointF.x = (int) b.x - ((int) a.x - (int) c.x);
                        pointF.y = (int) b.y + ((int) c.y - (int) a.y);
                    }
                    else if(a.x == b.x && a.y == c.y && a.y < b.y) {
                        pointF.x = (int) b.x - ((int) c.x - (int) a.x);
                        pointF.y = (int) b.y - ((int) c.y - (int) a.y);
                    }
                    else {
                        pointF.x = (int) b.x;
                        pointF.y = (int) b.y;
                    }
                }
                else if(a.x < b.x && c.x < c.y) {
                    pointF.x = (int) c.x + ((int) b.x - (int) a.x);
                    pointF.y = (int) c.y + ((int) b.y - (int) a.y);
                }
                else {
                    pointF.x = (int) b.x - ((int) a.x - (int) d.x);
                    pointF.y = (int) b.y - ((int) a.y - (int) d.y);
                }
                break;

            default:
                break;
        }

        return pointF;
    }

    /**
     * Offset for a left-fixed spine; it covers the left, right, top-right and bottom-right
     * origins, which are the same ones the inline polygon code in onDraw handles.
     */
    private PointF getLeftSpineOffset() {
        PointF pointF = new PointF();

        PointF a = pageFlip.corners.a;
        PointF b = pageFlip.corners.b;
        PointF c = pageFlip.corners.c;
        PointF d = pageFlip.corners.d;

        switch (pageFlip.origin) {
            case PageFlipFromLeft:
                // With a above b, the image starts at d unless a shares d's x, in which case it
                // starts at c.
                if(a.y < b.y) {
                    if(a.x != d.x) {
                        pointF.x = (int) d.x;
                        pointF.y = (int) d.y;
                    }
                    else {
                        pointF.x = (int) c.x;
                        pointF.y = (int) c.y;
                    }
                }
                else if(a.x == d.x && a.y == b.y) {
                    pointF.x = (int) d.x;
                    pointF.y = (int) d.y;
                }
                else {
                    pointF.x = (int) a.x;
                    pointF.y = (int) a.y;
                }
                break;

            case PageFlipFromRight:
                if(b.x < c.x && c.y < a.y) {
                    if(d.x != a.x) {
                        pointF.x = (int) d.x;
                        pointF.y = (int) d.y;
                    }
                    else if(a.x > b.x) {
                        pointF.x = (int) a.x;
                        pointF.y = (int) a.y;
                    }
                    else {
                        pointF.x = (int) c.x;
                        pointF.y = (int) c.y;
                    }
                }
                else if(a.x == d.x && c.y == d.y) {
                    pointF.x = (int) d.x;
                    pointF.y = (int) d.y;
                }
                else if((a.x != d.x && a.y != d.y) || !(a.x > b.x)) {
                    pointF.x = (int) a.x;
                    pointF.y = (int) a.y;
                }
                else {
                    pointF.x = (int) c.x;
                    pointF.y = (int) c.y;
                }
                break;

            case PageFlipFromRightTop:
                pointF.x = (int) a.x;
                pointF.y = (int) a.y;
                break;

            case PageFlipFromRightBottom:
                if(a.y != d.y) {
                    pointF.x = (int) d.x;
                    pointF.y = (int) d.y;
                }
                else {
                    pointF.x = (int) c.x;
                    pointF.y = (int) c.y;
                }
                break;

            default:
                break;
        }

        return pointF;
    }

    /**
     * Draws one frame in fixed order: build the clip polygon and set curlPoint, clip, draw the
     * shadow, clip again to the corner quad, draw the page image, then draw the gradient. The
     * clips are never restored within this method, so each draw is limited by every clip made
     * before it.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // It stays null only when the spine is fixed with neither side set; clipToPolygon then
        // leaves the clip alone.
        PointF[] points = null;

        if(!pageFlip.spineFixed) {
            points = calculateCorners();
        }
        else if(pageFlip.fixedSpine == CurlPageFlip.MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineRight) {
            points = calculateRightSpineCorners();
        }
        else if(pageFlip.fixedSpine == CurlPageFlip.MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft) {
            // The left-fixed spine polygon is built inline with the same scheme as the other
            // builders. It covers left, right, top-right and bottom-right origins; the others keep
            // the bare corners and the previous curlPoint.
            PointF a = pageFlip.corners.a;
            PointF b = pageFlip.corners.b;
            PointF c = pageFlip.corners.c;
            PointF d = pageFlip.corners.d;

            PointF mpa = new PointF(pageFlip.corners.a.x, pageFlip.corners.a.y);
            PointF mpb = new PointF(pageFlip.corners.b.x, pageFlip.corners.b.y);
            PointF mpc = new PointF(pageFlip.corners.c.x, pageFlip.corners.c.y);
            PointF mpd = new PointF(pageFlip.corners.d.x, pageFlip.corners.d.y);

            PointF na = new PointF();
            PointF nb = null;
            PointF nd = null;

            switch (pageFlip.origin) {
                case PageFlipFromLeft:
                    if(a.y < b.y) {
                        // When a shares d's x, na = b + (c − a) and the result is a four-point
                        // parallelogram; otherwise the six-point form is used.
                        if(a.x == d.x) {
                            na.x = b.x + (c.x - a.x);
                            na.y = b.y + (c.y - a.y);

                            mpa.x = a.x + (a.x - na.x) / 2;
                            mpa.y = a.y + (a.y - na.y) / 2;
                            mpb.x = b.x + (b.x - c.x) / 2;
                            mpb.y = b.y + (b.y - c.y) / 2;
                            mpc.x = c.x + (c.x - b.x) / 2;
                            mpc.y = c.y + (c.y - b.y) / 2;
                            mpd.x = d.x + (d.x - na.x) / 2;
                            mpd.y = d.y + (d.y - na.y) / 2;

                            curlPoint.set(mpc.x, mpc.y);
                        }
                        else {
                            na.x = b.x + (d.x - a.x);
                            na.y = b.y - (a.y - d.y);

                            mpa.x = a.x + (a.x - na.x) / 2;
                            mpa.y = a.y + (a.y - na.y) / 2;
                            mpb.x = b.x + (b.x - d.x) / 2;
                            mpb.y = b.y + (b.y - d.y) / 2;
                            mpc.x = b.x;
                            mpc.y = b.y;
                            mpd.x = c.x;
                            mpd.y = c.y;

                            nb = new PointF();
                            // In this branch nb is c itself rather than c pushed away from a.
                            nb.x = c.x;
                            nb.y = c.y;
                            nd = new PointF();
                            nd.x = d.x + (d.x - b.x) / 2;
                            nd.y = d.y + (d.y - b.y) / 2;

                            // The second set overwrites the first, so the shadow here is anchored
                            // at nd.
                            curlPoint.set(na.x + (na.x - a.x) / 2, na.y + (na.y - a.y) / 2);
                            curlPoint.set(nd.x, nd.y);
                        }
                    }
                    else if(a.x == d.x && a.y == b.y) {
                        // Only a and d are pushed outward; b and c stay in place.
                        mpa.x = a.x + (a.x - c.x) / 2;
                        mpa.y = a.y + (a.y - c.y) / 2;
                        mpb.x = b.x;
                        mpb.y = b.y;
                        mpc.x = c.x;
                        mpc.y = c.y;
                        mpd.x = d.x + (d.x - b.x) / 2;
                        mpd.y = d.y + (d.y - b.y) / 2;

                        curlPoint.set(mpd.x, mpd.y);
                    }
                    else if(a.x == d.x) {
                        na.x = b.x + (c.x - a.x);
                        na.y = b.y - (a.y - c.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(mpa.x, mpa.y);
                    }
                    else {
                        na.x = b.x + (d.x - a.x);
                        na.y = b.y - (a.y - d.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(mpa.x, mpa.y);
                    }
                    break;

                case PageFlipFromRight:
                    if(b.x < c.x && c.y < a.y) {
                        if(d.x != a.x) {
                            na.x = d.x + (b.x - a.x);
                            na.y = d.y + (b.y - a.y);

                            mpa.x = a.x + (a.x - na.x) / 2;
                            mpa.y = a.y + (a.y - na.y) / 2;
                            mpb.x = b.x + (b.x - d.x) / 2;
                            mpb.y = b.y + (b.y - d.y) / 2;
                            mpc.x = b.x;
                            mpc.y = b.y;
                            mpd.x = c.x;
                            mpd.y = c.y;

                            nb = new PointF();
                            nb.x = c.x + (c.x - a.x) / 2;
                            nb.y = c.y + (c.y - a.y) / 2;
                            nd = new PointF();
                            nd.x = d.x + (d.x - b.x) / 2;
                            nd.y = d.y + (d.y - b.y) / 2;

                            curlPoint.set(nd.x, nd.y);
                        }
                        else if(a.x > b.x) {
                            na.x = b.x + (c.x - a.x);
                            na.y = b.y - (a.y - c.y);

                            mpa.x = a.x + (a.x - na.x) / 2;
                            mpa.y = a.y + (a.y - na.y) / 2;
                            mpb.x = b.x + (b.x - c.x) / 2;
                            mpb.y = b.y + (b.y - c.y) / 2;
                            mpc.x = c.x + (c.x - b.x) / 2;
                            mpc.y = c.y + (c.y - b.y) / 2;
                            mpd.x = d.x + (d.x - na.x) / 2;
                            mpd.y = d.y + (d.y - na.y) / 2;

                            curlPoint.set(mpa.x, mpa.y);
                        }
                        else {
                            na.x = c.x + (b.x - a.x);
                            na.y = c.y + (b.y - a.y);

                            mpa.x = a.x + (a.x - na.x) / 2;
                            mpa.y = a.y + (a.y - na.y) / 2;
                            mpb.x = b.x + (b.x - c.x) / 2;
                            mpb.y = b.y + (b.y - c.y) / 2;
                            mpc.x = c.x + (c.x - b.x) / 2;
                            mpc.y = c.y + (c.y - b.y) / 2;
                            mpd.x = d.x + (d.x - na.x) / 2;
                            mpd.y = d.y + (d.y - na.y) / 2;

                            curlPoint.set(mpc.x, mpc.y);
                        }
                    }
                    else if(a.x == d.x && c.y == d.y) {
                        if(a.x == d.x && a.y == d.y) {
                            na.x = b.x + (c.x - a.x);
                            na.y = b.y + (c.y - a.y);

                            mpa.x = a.x + (a.x - na.x) / 2;
                            mpa.y = a.y + (a.y - na.y) / 2;
                            mpb.x = b.x + (b.x - c.x) / 2;
                            mpb.y = b.y + (b.y - c.y) / 2;
                            mpc.x = c.x + (c.x - b.x) / 2;
                            mpc.y = c.y + (c.y - b.y) / 2;
                            mpd.x = d.x + (d.x - na.x) / 2;
                            mpd.y = d.y + (d.y - na.y) / 2;

                            curlPoint.set(mpa.x, mpa.y);
                        }
                        else {
                            mpa.x = a.x + (a.x - c.x) / 2;
                            mpa.y = a.y + (a.y - c.y) / 2;
                            mpb.x = b.x + (b.x - d.x) / 2;
                            mpb.y = b.y + (b.y - d.y) / 2;
                            mpc.x = c.x + (c.x - a.x) / 2;
                            mpc.y = c.y + (c.y - a.y) / 2;
                            mpd.x = d.x + (d.x - b.x) / 2;
                            mpd.y = d.y + (d.y - b.y) / 2;

                            curlPoint.set(mpd.x, mpd.y);
                        }
                    }
                    else if(a.x == d.x && a.y == d.y) {
                        if(a.x > b.x) {
                            na.x = c.x - (a.x - b.x);
                            na.y = c.y + (b.y - a.y);

                            mpa.x = a.x + (a.x - na.x) / 2;
                            mpa.y = a.y + (a.y - na.y) / 2;
                            mpb.x = b.x + (b.x - c.x) / 2;
                            mpb.y = b.y + (b.y - c.y) / 2;
                            mpc.x = c.x + (c.x - b.x) / 2;
                            mpc.y = c.y + (c.y - b.y) / 2;
                            mpd.x = d.x + (d.x - na.x) / 2;
                            mpd.y = d.y + (d.y - na.y) / 2;

                            curlPoint.set(mpc.x, mpc.y);
                        }
                        else {
                            na.x = c.x + (b.x - a.x);
                            na.y = c.y - (a.y - b.y);

                            mpa.x = a.x + (a.x - na.x) / 2;
                            mpa.y = a.y + (a.y - na.y) / 2;
                            mpb.x = b.x + (b.x - c.x) / 2;
                            mpb.y = b.y + (b.y - c.y) / 2;
                            mpc.x = c.x + (c.x - b.x) / 2;
                            mpc.y = c.y + (c.y - b.y) / 2;
                            mpd.x = d.x + (d.x - na.x) / 2;
                            mpd.y = d.y + (d.y - na.y) / 2;

                            curlPoint.set(mpa.x, mpa.y);
                        }
                    }
                    else {
                        na.x = b.x + (d.x - a.x);
                        na.y = b.y - (a.y - d.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - d.x) / 2;
                        mpb.y = b.y + (b.y - d.y) / 2;
                        mpc.x = b.x;
                        mpc.y = b.y;
                        mpd.x = c.x;
                        mpd.y = c.y;

                        nb = new PointF();
                        nb.x = c.x + (c.x - a.x) / 2;
                        nb.y = c.y + (c.y - a.y) / 2;
                        nd = new PointF();
                        nd.x = d.x + (d.x - b.x) / 2;
                        nd.y = d.y + (d.y - b.y) / 2;

                        curlPoint.set(mpa.x, mpa.y);
                    }
                    break;

                case PageFlipFromRightTop:
                    // The six-point form is used only when a differs from d on both axes; matching
                    // on either axis falls back to the parallelogram.
                    if(a.x != d.x && a.y != d.y) {
                        na.x = d.x + (b.x - a.x);
                        na.y = d.y - (a.y - b.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - d.x) / 2;
                        mpb.y = b.y + (b.y - d.y) / 2;
                        mpc.x = b.x;
                        mpc.y = b.y;
                        mpd.x = c.x;
                        mpd.y = c.y;

                        nb = new PointF();
                        nb.x = c.x + (c.x - a.x) / 2;
                        nb.y = c.y + (c.y - a.y) / 2;
                        nd = new PointF();
                        nd.x = d.x + (d.x - b.x) / 2;
                        nd.y = d.y + (d.y - b.y) / 2;

                        curlPoint.set(mpa.x, mpa.y);
                    }
                    else {
                        na.x = b.x + (c.x - a.x);
                        na.y = b.y - (a.y - c.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(mpa.x, mpa.y);
                    }
                    break;

                case PageFlipFromRightBottom:
                    if(a.y != d.y) {
                        na.x = b.x + (d.x - a.x);
                        na.y = b.y + (d.y - a.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - d.x) / 2;
                        mpb.y = b.y + (b.y - d.y) / 2;
                        mpc.x = b.x;
                        mpc.y = b.y;
                        mpd.x = c.x;
                        mpd.y = c.y;

                        nb = new PointF();
                        nb.x = c.x + (c.x - a.x) / 2;
                        nb.y = c.y + (c.y - a.y) / 2;
                        nd = new PointF();
                        nd.x = d.x + (d.x - b.x) / 2;
                        nd.y = d.y + (d.y - b.y) / 2;

                        curlPoint.set(nd.x, nd.y);
                    }
                    else {
                        na.x = c.x + (b.x - a.x);
                        na.y = c.y + (b.y - a.y);

                        mpa.x = a.x + (a.x - na.x) / 2;
                        mpa.y = a.y + (a.y - na.y) / 2;
                        mpb.x = b.x + (b.x - c.x) / 2;
                        mpb.y = b.y + (b.y - c.y) / 2;
                        mpc.x = c.x + (c.x - b.x) / 2;
                        mpc.y = c.y + (c.y - b.y) / 2;
                        mpd.x = d.x + (d.x - na.x) / 2;
                        mpd.y = d.y + (d.y - na.y) / 2;

                        curlPoint.set(mpc.x, mpc.y);
                    }
                    break;

                // Top-left and bottom-left origins end up here.
                default:
                    break;
            }

            points = calculatePolygon(mpa, mpb, mpc, mpd, nb, nd);
        }

        // This first clip limits the shadow, the page image and the gradient alike.
        clipToPolygon(canvas, points);

        // The page quad, not the flip corners, sets the shadow size.
        PointF[] bitmapPoints = new PointF[4];

        bitmapPoints[0] = new PointF(pageFlip.pageQuad.a.x, pageFlip.pageQuad.a.y);
        bitmapPoints[1] = new PointF(pageFlip.pageQuad.b.x, pageFlip.pageQuad.b.y);
        bitmapPoints[2] = new PointF(pageFlip.pageQuad.c.x, pageFlip.pageQuad.c.y);
        bitmapPoints[3] = new PointF(pageFlip.pageQuad.d.x, pageFlip.pageQuad.d.y);

        // Each call builds a new Rect from the same points, so width and height both come from the
        // same box.
        int shadowWidth = getBoundingRect(bitmapPoints).width();
        int shadowHeight = getBoundingRect(bitmapPoints).height();

        // Both operands test the width, so a quad with positive width but zero height still goes
        // through; the height then scales the shadow to zero rows.
        if(shadowWidth > 0 || shadowWidth > 0) {
            // The shadow is twice the quad's size, using integer halves: a 101×300 box gives extra
            // = 50, w = 201 and h = 300 + 2·150 = 600.
            int extra = shadowWidth / 2;
            int w = shadowWidth + 2 * extra;
            int h = shadowHeight + 2 * (shadowHeight / 2);
            Bitmap bitmap = null;
            // A null pageContent counts as not flipped, so the dark shadow is used.
            boolean isWhite = (pageContent != null ? pageContent.isFlipped() : false);

            if(isWhite) {
                if(whiteShadowBitmap == null) {
                    // Decoded once per image and then cached. If decoding returns null, the field
                    // stays null, so this frame skips the shadow and the next frame tries to
                    // decode again.
                    whiteShadowBitmap = BitmapUtils.decodeResource(getContext().getResources(), R.drawable.mor_shadow_white);
                }

                bitmap = whiteShadowBitmap;
            }
            else {
                if(shadowBitmap == null) {
                    shadowBitmap = BitmapUtils.decodeResource(getContext().getResources(), R.drawable.mor_shadow);
                }

                bitmap = shadowBitmap;
            }

            if(bitmap != null) {
                // The scale factors stretch the whole image to w×h; for example, a 100×200 image
                // scaled to 201×600 gets factors 2.01 and 3.
                float scaleX = (float) w / bitmap.getWidth();
                float scaleY = (float) h / bitmap.getHeight();

                // Scale, then rotate about the origin by the flip angle in degrees, then move the
                // image's top-left to curlPoint, so the shadow turns with the page and hangs from
                // the anchor.
                Matrix matrix = new Matrix();
                matrix.postScale(scaleX, scaleY);
                matrix.postRotate((float) (pageFlip.corners.angle * (180.0 / Math.PI)));
                matrix.postTranslate(curlPoint.x, curlPoint.y);

                canvas.drawBitmap(bitmap, matrix, null);
            }
        }

        // The current corners are copied into the reused holder, because the clip path is built
        // from these values at this moment.
        cornerPoints[0].set(pageFlip.corners.a.x, pageFlip.corners.a.y);
        cornerPoints[1].set(pageFlip.corners.b.x, pageFlip.corners.b.y);
        cornerPoints[2].set(pageFlip.corners.c.x, pageFlip.corners.c.y);
        cornerPoints[3].set(pageFlip.corners.d.x, pageFlip.corners.d.y);

        // Intersects with the curl polygon, so the page image and gradient appear only where both
        // shapes overlap, while the shadow drawn above was limited by the polygon alone.
        clipToPolygon(canvas, cornerPoints);

        // drawPageBitmap returns true on every path, so the gradient is drawn even when there is
        // no page image or its region was out of range.
        if(drawPageBitmap(canvas)) {
            paint.reset();

            int[] colors;
            Shader shader = null;
            // The gradient runs from a to b on the flip's gradient line; with CLAMP, points beyond
            // a take the first color and points beyond b the last.
            PointF a = pageFlip.gradientLine.a;
            PointF b = pageFlip.gradientLine.b;
            boolean isFlipped = (pageContent != null ? pageContent.isFlipped() : false);

            // An unfixed spine uses a band at alpha 64 that fades to transparent on both sides:
            // white when flipped, black otherwise.
            if(!pageFlip.spineFixed) {
                if(isFlipped) {
                    gradientColors[0] = Color.argb(0, 255, 255, 255);
                    gradientColors[1] = Color.argb(64, 255, 255, 255);
                    gradientColors[2] = Color.argb(64, 255, 255, 255);
                    gradientColors[3] = Color.argb(0, 255, 255, 255);

                    shader = new LinearGradient(a.x, a.y, b.x, b.y, gradientColors, GRADIENT_POSITIONS, Shader.TileMode.CLAMP);
                }
                else {
                    gradientColors[0] = Color.argb(0, 0, 0, 0);
                    gradientColors[1] = Color.argb(64, 0, 0, 0);
                    gradientColors[2] = Color.argb(64, 0, 0, 0);
                    gradientColors[3] = Color.argb(0, 0, 0, 0);

                    shader = new LinearGradient(a.x, a.y, b.x, b.y, gradientColors, GRADIENT_POSITIONS, Shader.TileMode.CLAMP);
                }
            }
            else {
                // A fixed spine picks one of the constant arrays: dark when flipped, otherwise
                // front or back depending on whether a background bitmap exists.
                if(isFlipped) {
                    colors = DARK_GRADIENT_COLORS;
                    shader = new LinearGradient(a.x, a.y, b.x, b.y, colors, GRADIENT_POSITIONS, Shader.TileMode.CLAMP);
                }
                else {
                    // The same background check as in drawPageBitmap, so the faint back gradient
                    // goes with the texture overlay.
                    Bitmap backgroundBitmap = (pageContent != null ? pageContent.getBackgroundBitmap() : null);

                    if (backgroundBitmap == null) {
                        colors = FRONT_GRADIENT_COLORS;
                    } else {
                        colors = BACK_GRADIENT_COLORS;
                    }

                    shader = new LinearGradient(a.x, a.y, b.x, b.y, colors, GRADIENT_POSITIONS, Shader.TileMode.CLAMP);
                }
            }

            // Setting the shader on the freshly reset paint means the gradient alone decides color
            // and alpha.
            paint.setShader(shader);
            // The rectangle covers the whole bounds, but the two clips leave only the overlap of
            // the curl polygon and the corner quad visible.
            canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, paint);
        }
    }
}
