// Stand-in for the AdMob Android SDK (com.google.ads): banner sizes in density-independent pixels.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);

	final int width, height;

	private AdSize(int width, int height) { this.width = width; this.height = height; }
}
