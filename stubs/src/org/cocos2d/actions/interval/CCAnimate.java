// Stand-in for the cocos2d-android engine (renders nothing): shows a CCAnimation's frames in turn on its
// sprite (setTexture + setTextureRect); duration = frames * delay. With restoreOriginalFrame
// the sprite gets its texture and rect from before back on stop.
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGRect;

public class CCAnimate extends CCIntervalAction {
	private CCAnimation anim;
	private boolean restore;
	private CCTexture2D origTex;
	private CGRect origRect;
	private int shown;

	public static CCAnimate action(CCAnimation a) { return new CCAnimate(a, true); }

	public static CCAnimate action(CCAnimation a, boolean restoreOriginalFrame) { return new CCAnimate(a, restoreOriginalFrame); }

	protected CCAnimate(CCAnimation a, boolean r) {
		super(a.frameCount() * a.delay());
		anim = a;
		restore = r;
	}

	public void start(CCNode aTarget) {
		super.start(aTarget);
		CCSprite s = (CCSprite) aTarget;
		origTex = s.getTexture();
		origRect = s.getTextureRect() == null ? null : CGRect.make(s.getTextureRect());
		shown = -1;
	}

	public void update(float t) {
		int n = anim.frameCount(), i = Math.min((int) (t * n), n - 1);
		if (i < 0 || i == shown)
			return;
		shown = i;
		CCSprite s = (CCSprite) target;
		s.setTexture(anim.frameTexture(i));
		s.setTextureRect(anim.frameRect(i));
	}

	public void stop() {
		if (restore) {
			CCSprite s = (CCSprite) target;
			s.setTexture(origTex);
			if (origRect != null)
				s.setTextureRect(origRect);
		}
	}
}
