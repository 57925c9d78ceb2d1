package jp.co.dalvozo.mcbook.sheet.animation;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Geometry of one page curl. The page point P under the finger is folded onto its image T; the
 * fold line is the perpendicular bisector of P and T, and the folded part of the page is mirrored
 * across it. The views read the results from the public quads after each step().
 *
 * Quads are kept in the order a, b, c, d: the grabbed corner (for an edge grab, the bottom corner
 * of that edge), the fold point on its horizontal edge, the other fold point, and the far end of
 * the grabbed vertical edge. A triangular fold repeats its last point in c and d.
 */
final class CurlPageFlip {

	enum PageFlipOrigin {
		PageFlipFromNowhere,
		PageFlipFromLeft,
		PageFlipFromRight,
		PageFlipFromLeftTop,
		PageFlipFromLeftBottom,
		PageFlipFromRightTop,
		PageFlipFromRightBottom
	}

	enum MCBVPageFlipFixedSpine {
		MCBVPageFlipFixedSpineLeft,
		MCBVPageFlipFixedSpineRight,
		MCBVPageFlipFixedSpineFree
	}

	static final class Quad {
		final PointF a = new PointF();
		final PointF b = new PointF();
		final PointF c = new PointF();
		final PointF d = new PointF();
		/**
		 * Rotation in radians that, after a horizontal mirror, maps the page onto its folded image.
		 * Set on corners only.
		 */
		float angle = 0;
	}

	static final class Line {
		final PointF a = new PointF();
		final PointF b = new PointF();
	}

	PageFlipOrigin origin = PageFlipOrigin.PageFlipFromNowhere;
	MCBVPageFlipFixedSpine fixedSpine;
	/**
	 * True while the page turns about a fixed spine; false turns a free sheet about the middle.
	 */
	boolean spineFixed;
	/**
	 * True when the grab is on the spine side, so the previous page is laid back over this one.
	 */
	boolean reverse = false;

	float pageWidth;
	float pageHeight;
	/**
	 * Part of the page, from each side, in which a touch grabs the page.
	 */
	float scale = 1f / 3f;

	/** Folded part of the page, in page (bitmap) coordinates. */
	final Quad pageQuad = new Quad();
	/** Folded part of the page on screen: the area uncovered by the fold. */
	final Quad behindQuad = new Quad();
	/** Shade band along the fold, on the side of the folded flap. */
	final Quad foldQuad = new Quad();
	/** The folded flap on screen. */
	final Quad corners = new Quad();
	/** From the fold line to the tip of the flap. */
	final Line gradientLine = new Line();

	private final RectF bounds = new RectF();
	private final PointF start = new PointF();
	private final PointF current = new PointF();
	private final PointF target = new PointF();
	private final PointF grab = new PointF();
	private boolean touching = false;

	CurlPageFlip(RectF rect, boolean spineFixed) {
		this.spineFixed = spineFixed;
		this.fixedSpine = spineFixed ? MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft : MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineFree;
		setBounds(rect);
	}

	final void setBounds(RectF rect) {
		bounds.set(rect);
		pageWidth = rect.width();
		pageHeight = rect.height();
	}

	private static boolean isRight(PageFlipOrigin o) {
		return o == PageFlipOrigin.PageFlipFromRight || o == PageFlipOrigin.PageFlipFromRightTop || o == PageFlipOrigin.PageFlipFromRightBottom;
	}

	private static boolean isLeft(PageFlipOrigin o) {
		return o == PageFlipOrigin.PageFlipFromLeft || o == PageFlipOrigin.PageFlipFromLeftTop || o == PageFlipOrigin.PageFlipFromLeftBottom;
	}

	/**
	 * The origin reduced to its side: FromLeft, FromRight or FromNowhere.
	 */
	final PageFlipOrigin currentOrigin() {
		if (isRight(origin)) {
			return PageFlipOrigin.PageFlipFromRight;
		}
		if (isLeft(origin)) {
			return PageFlipOrigin.PageFlipFromLeft;
		}
		return PageFlipOrigin.PageFlipFromNowhere;
	}

	/**
	 * The grab zone under a point: the outer part (scale) of each side, with the corners in the
	 * top and bottom quarter of that zone's height.
	 */
	final PageFlipOrigin originAt(PointF point) {
		float zoneW = pageWidth * scale;
		float cornerH = pageHeight * scale / 4;
		boolean top = point.y < bounds.top + cornerH;
		boolean bottom = point.y > bounds.bottom - cornerH;
		if (point.x < bounds.left + zoneW) {
			return top ? PageFlipOrigin.PageFlipFromLeftTop : bottom ? PageFlipOrigin.PageFlipFromLeftBottom : PageFlipOrigin.PageFlipFromLeft;
		}
		if (point.x > bounds.right - zoneW) {
			return top ? PageFlipOrigin.PageFlipFromRightTop : bottom ? PageFlipOrigin.PageFlipFromRightBottom : PageFlipOrigin.PageFlipFromRight;
		}
		return PageFlipOrigin.PageFlipFromNowhere;
	}

	// x of the line the page turns about, in page coordinates
	private float pivotX() {
		if (spineFixed && fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft) {
			return 0;
		}
		if (spineFixed && fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineRight) {
			return pageWidth;
		}
		return pageWidth / 2;
	}

	/**
	 * Starts a flip at the touch point. The origin must be set first; it decides the grabbed page
	 * point and whether the flip lays the previous page back.
	 */
	final void setStartPoint(PointF point) {
		start.set(point);
		current.set(point);
		target.set(point);
		touching = true;

		boolean right = isRight(origin);
		reverse = spineFixed && ((fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineRight && right)
				|| (fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft && !right));
		// A reverse flip grabs the free edge of the page coming back.
		grab.x = (right != reverse) ? pageWidth : 0;
		if (origin == PageFlipOrigin.PageFlipFromLeftTop || origin == PageFlipOrigin.PageFlipFromRightTop) {
			grab.y = 0;
		} else if (origin == PageFlipOrigin.PageFlipFromLeftBottom || origin == PageFlipOrigin.PageFlipFromRightBottom) {
			grab.y = pageHeight;
		} else {
			grab.y = Math.max(0, Math.min(pageHeight, point.y - bounds.top));
		}
		compute();
	}

	/**
	 * Sets the point the flip moves to. While flipping is false and the touch is still down (the
	 * start of a flip) the flip jumps there. Returns true while the flip has not reached it.
	 */
	final boolean updateTouchPoint(PointF point, boolean flipping) {
		if (point == null) {
			return false;
		}
		target.set(point);
		if (!flipping && touching) {
			current.set(point);
			compute();
		}
		return Math.abs(target.x - current.x) >= 1 || Math.abs(target.y - current.y) >= 1;
	}

	/**
	 * Moves one frame toward the target: half the distance while the finger is down, a quarter
	 * once released.
	 */
	final void step() {
		float dx = target.x - current.x;
		float dy = target.y - current.y;
		if (Math.abs(dx) < 1 && Math.abs(dy) < 1) {
			current.set(target);
		} else {
			float f = touching ? 0.5f : 0.25f;
			current.x += dx * f;
			current.y += dy * f;
		}
		compute();
	}

	final void finishTouch() {
		touching = false;
	}

	/**
	 * True when the finger has moved from its start toward the other side by more than a quarter
	 * of the grab zone.
	 */
	final boolean shouldComplete() {
		float moved = isRight(origin) ? start.x - target.x : target.x - start.x;
		return moved > pageWidth * scale / 4;
	}

	/**
	 * The touch point at which the flip is over: the page turned onto the other side of the pivot
	 * when completed, back where it started when not.
	 */
	final PointF getEndPoint(boolean completed) {
		PointF end = new PointF(start.x, start.y);
		if (completed) {
			float pivot = pivotX();
			if (reverse) {
				end.x += grab.x - pivot;
			} else {
				end.x += 2 * (pivot - grab.x);
			}
		}
		return end;
	}

	// The image T of the grabbed point for the current touch, in page coordinates
	private PointF foldedPoint() {
		float pivot = pivotX();
		PointF t = new PointF();
		if (reverse) {
			// Starts fully turned over the pivot and comes back twice as fast as the finger.
			t.x = 2 * pivot - grab.x + 2 * (current.x - start.x);
		} else {
			t.x = grab.x + (current.x - start.x);
		}
		t.y = grab.y + (current.y - start.y);

		if (origin == PageFlipOrigin.PageFlipFromLeft || origin == PageFlipOrigin.PageFlipFromRight) {
			// An edge turns about a vertical fold that stays on the page.
			t.y = grab.y;
			t.x = Math.max(-grab.x, Math.min(2 * pageWidth - grab.x, t.x));
		} else {
			// A corner never goes past its own horizontal edge, and stays within reach of the
			// two corners of the other side so that those never fold.
			t.y = (grab.y == 0) ? Math.max(0, t.y) : Math.min(pageHeight, t.y);
			float farX = pageWidth - grab.x;
			limit(t, farX, grab.y, pageWidth);
			limit(t, farX, pageHeight - grab.y, (float) Math.hypot(pageWidth, pageHeight));
		}
		return t;
	}

	private static void limit(PointF p, float cx, float cy, float radius) {
		float dx = p.x - cx;
		float dy = p.y - cy;
		float len = (float) Math.hypot(dx, dy);
		if (len > radius) {
			p.x = cx + dx * radius / len;
			p.y = cy + dy * radius / len;
		}
	}

	private void compute() {
		float ox = bounds.left;
		float oy = bounds.top;
		PointF t = foldedPoint();
		float dx = t.x - grab.x;
		float dy = t.y - grab.y;
		float len = (float) Math.hypot(dx, dy);
		boolean edge = (origin == PageFlipOrigin.PageFlipFromLeft || origin == PageFlipOrigin.PageFlipFromRight);
		Quad q = pageQuad;

		if (len < 0.5f) {
			// Nothing folded yet
			float y = edge ? pageHeight : grab.y;
			set(q, grab.x, y, grab.x, y, grab.x, y, grab.x, y);
			copy(q, behindQuad, ox, oy);
			copy(q, corners, ox, oy);
			copy(q, foldQuad, ox, oy);
			corners.angle = 0;
			gradientLine.a.set(grab.x + ox, y + oy);
			gradientLine.b.set(grab.x + ox, y + oy);
			return;
		}

		// Unit normal of the fold toward T, and the midpoint of P and T on the fold
		float nx = dx / len;
		float ny = dy / len;
		float mx = (grab.x + t.x) / 2;
		float my = (grab.y + t.y) / 2;

		if (edge) {
			float xf = mx;
			set(q, grab.x, pageHeight, xf, pageHeight, xf, 0, grab.x, 0);
		} else {
			float otherY = pageHeight - grab.y;
			// Fold: nx * x + ny * y = k
			float k = nx * mx + ny * my;
			float hx = (k - ny * grab.y) / nx;
			float vy = (Math.abs(ny) < 1e-6f) ? Float.MAX_VALUE : (k - nx * grab.x) / ny;
			if (Math.min(grab.y, otherY) <= vy && vy <= Math.max(grab.y, otherY)) {
				set(q, grab.x, grab.y, hx, grab.y, grab.x, vy, grab.x, vy);
			} else {
				float ohx = (k - ny * otherY) / nx;
				set(q, grab.x, grab.y, hx, grab.y, ohx, otherY, grab.x, otherY);
			}
		}

		copy(q, behindQuad, ox, oy);
		reflect(q.a, corners.a, mx, my, nx, ny, ox, oy);
		reflect(q.b, corners.b, mx, my, nx, ny, ox, oy);
		reflect(q.c, corners.c, mx, my, nx, ny, ox, oy);
		reflect(q.d, corners.d, mx, my, nx, ny, ox, oy);
		// A reflection about a line at angle phi is a horizontal mirror followed by a rotation of
		// 2 * phi - pi. The fold runs along (-ny, nx).
		corners.angle = (float) (2 * Math.atan2(nx, -ny) - Math.PI);

		// b and c both lie on the fold
		float shade = len / 4;
		foldQuad.a.set(q.b.x + ox, q.b.y + oy);
		foldQuad.b.set(q.b.x + nx * shade + ox, q.b.y + ny * shade + oy);
		foldQuad.c.set(q.c.x + nx * shade + ox, q.c.y + ny * shade + oy);
		foldQuad.d.set(q.c.x + ox, q.c.y + oy);
		gradientLine.a.set(q.b.x + ox, q.b.y + oy);
		gradientLine.b.set(q.b.x + nx * len / 2 + ox, q.b.y + ny * len / 2 + oy);
	}

	private static void set(Quad q, float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy) {
		q.a.set(ax, ay);
		q.b.set(bx, by);
		q.c.set(cx, cy);
		q.d.set(dx, dy);
	}

	private static void copy(Quad from, Quad to, float ox, float oy) {
		to.a.set(from.a.x + ox, from.a.y + oy);
		to.b.set(from.b.x + ox, from.b.y + oy);
		to.c.set(from.c.x + ox, from.c.y + oy);
		to.d.set(from.d.x + ox, from.d.y + oy);
	}

	private static void reflect(PointF p, PointF out, float mx, float my, float nx, float ny, float ox, float oy) {
		float dist = (p.x - mx) * nx + (p.y - my) * ny;
		out.set(p.x - 2 * dist * nx + ox, p.y - 2 * dist * ny + oy);
	}
}
