// Stand-in for the cocos2d-android engine (renders nothing): a 2D point.
package org.cocos2d.types;

/**
 * Each static helper returns a new point and leaves its arguments unchanged.
 */
public class CGPoint {
	public float x, y;

	public CGPoint() {}

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public static CGPoint ccp(float x, float y) { return new CGPoint(x, y); }
	public static CGPoint make(float x, float y) { return new CGPoint(x, y); }
	public static CGPoint zero() { return new CGPoint(0, 0); }
	public static CGPoint ccpAdd(CGPoint a, CGPoint b) { return new CGPoint(a.x + b.x, a.y + b.y); }
	public static CGPoint ccpSub(CGPoint a, CGPoint b) { return new CGPoint(a.x - b.x, a.y - b.y); }
	public static CGPoint ccpMult(CGPoint a, float s) { return new CGPoint(a.x * s, a.y * s); }
	public static boolean equalToPoint(CGPoint a, CGPoint b) { return a.x == b.x && a.y == b.y; }

	public String toString() { return "{" + x + ", " + y + "}"; }
}
