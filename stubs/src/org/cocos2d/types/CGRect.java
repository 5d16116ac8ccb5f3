// Stand-in for the cocos2d-android engine (renders nothing): a rectangle (origin bottom left).
package org.cocos2d.types;

/**
 * containsPoint counts points on the edges as inside; make(r) gives an independent copy.
 */
public class CGRect {
	public CGPoint origin;
	public CGSize size;

	public CGRect() {
		this(0, 0, 0, 0);
	}

	public CGRect(float x, float y, float w, float h) {
		origin = new CGPoint(x, y);
		size = new CGSize(w, h);
	}

	public static CGRect make(float x, float y, float w, float h) { return new CGRect(x, y, w, h); }
	public static CGRect make(CGRect r) { return new CGRect(r.origin.x, r.origin.y, r.size.width, r.size.height); }

	public static boolean containsPoint(CGRect r, CGPoint p) {
		return p.x >= r.origin.x && p.y >= r.origin.y
			&& p.x <= r.origin.x + r.size.width && p.y <= r.origin.y + r.size.height;
	}

	public String toString() { return "{" + origin + ", " + size + "}"; }
}
