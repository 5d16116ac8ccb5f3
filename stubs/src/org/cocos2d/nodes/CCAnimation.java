// Stand-in for the cocos2d-android engine (renders nothing): a named list of frames (texture +
// rect) shown every delay seconds by CCAnimate.
package org.cocos2d.nodes;

import java.util.ArrayList;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGRect;

public class CCAnimation {
	private String name;
	private float delay;
	private ArrayList<CCTexture2D> textures = new ArrayList<CCTexture2D>();
	private ArrayList<CGRect> rects = new ArrayList<CGRect>();

	public static CCAnimation animation(String name, float delay) {
		CCAnimation a = new CCAnimation();
		a.name = name;
		a.delay = delay;
		return a;
	}

	public void addFrame(CCTexture2D tex, CGRect rect) {
		textures.add(tex);
		rects.add(rect);
	}

	public String name() { return name; }

	public float delay() { return delay; }

	public int frameCount() { return textures.size(); }

	public CCTexture2D frameTexture(int i) { return textures.get(i); }

	public CGRect frameRect(int i) { return rects.get(i); }
}
