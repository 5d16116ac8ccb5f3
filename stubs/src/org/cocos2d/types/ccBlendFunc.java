// Stand-in for the cocos2d-android engine (renders nothing): a blend function pair (kept, unused).
package org.cocos2d.types;

public class ccBlendFunc {
	public int src, dst;

	public ccBlendFunc(int src, int dst) {
		this.src = src;
		this.dst = dst;
	}
}
