package com.lorroza.badapples.utils.cocosplus;

import org.cocos2d.actions.instant.CCInstantAction;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGRect;

/**
 * An instant action that applies a texture rect once. The target must be a CCSprite.
 */
public class CCSetTextureRect extends CCInstantAction {

    private CGRect textureRect;

    /**
     * creates the action with the texture rect
     * @param aRect
     * @return An instance of CCSetTextureRect
     */
    public static CCSetTextureRect action (CGRect aRect) {
        return new CCSetTextureRect(aRect);
    }
    
    /** initializes the action with the texture rect
     * @param aRect 
     */
    protected CCSetTextureRect (CGRect aRect) {
        this.textureRect = aRect;
    }
    
    /**
     * override start()
     */
    @Override
    public void start (CCNode aTarget) {
        // Checked here, since the target is set only when the action starts.
        assert aTarget instanceof CCSprite : "target must be a CCSprite";
        super.start(aTarget);

        CCSprite sprite = (CCSprite) this.target;
        // The rect is applied when the action starts, not when it is created.
        sprite.setTextureRect(this.textureRect);
    }

}
