/*
 * Covers a scene change with leaf sprites that blow across the screen while the old and new scenes
 * slide one screen width behind them. onEnter builds everything at once. It draws 192 main leaves
 * and 32 stragglers from one sprite sheet, and gives each a random frame, tilt, spin and flight.
 * It then starts the same delayed slide on both scenes and schedules a callback that ends the
 * transition after the full duration. The reverse flag mirrors the horizontal geometry so leaves
 * and scenes travel left to right, and onExit removes the leaf sheet by its tag.
 */
package com.lorroza.badapples.utils.cocosplus;

import com.badlogic.gdx.math.MathUtils;
import com.lorroza.badapples.game.objects.ASprite;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.Utils;

import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.transitions.CCTransitionScene;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class CCTransitionLeaves extends CCTransitionScene {
    public static CCTransitionLeaves transition(float t, CCScene s) {
        return new CCTransitionLeaves(t,s,false);
    }

    public static CCTransitionLeaves transition(float t, CCScene s, boolean reverse) {
        return new CCTransitionLeaves(t,s,reverse);
    }

    boolean reverse;

    private static final int LEAF_TYPES = 5;
    private static final int LEAF_NUM = 192;
    /**
     * Stragglers number a sixth of the main cloud, 192 / 6 = 32.
     */
    private static final int STRAGGLER_NUM = LEAF_NUM / 6;

    protected CCTransitionLeaves(float t, CCScene s, boolean new_reverse) {
        super(t, s);
        reverse = new_reverse;
    }

    @Override
    public void onEnter() {
        super.onEnter();

        Utils.loadSpriteSheet("Image/Sheets/UI/ui-leaves");

        CGSize window = CCDirector.sharedDirector().winSize();
        if (reverse)
            window.width *= -1f;

        CCTexture2D leafTexture =
                CCTextureCache.sharedTextureCache().addImage(Utils.getFileName("Image/Sheets/UI/ui-leaves","png"));
        CCSpriteSheet leafSS = CCSpriteSheet.spriteSheet(leafTexture, LEAF_NUM);
        leafSS.setTexture(CCTextureCache.sharedTextureCache().addImage(Utils.getFileName("Image/Sheets/UI/ui-leaves","png")));
        CGRect[] leafRect = new CGRect[LEAF_TYPES];
        leafRect[0] = Utils.getRectForFileName("leaf1.png");
        leafRect[1] = Utils.getRectForFileName("leaf2.png");
        leafRect[2] = Utils.getRectForFileName("leaf3.png");
        leafRect[3] = Utils.getRectForFileName("leaf4.png");
        leafRect[4] = Utils.getRectForFileName("leaf5.png");

        int i;

        // The spreads start at 35% of a width and half a height and shrink with each leaf. By the
        // last leaf x narrows to zero while y only narrows to a quarter height, so later leaves
        // pack toward the centre.
        float xSpread = window.width * .35f;
        float xRate = xSpread / LEAF_NUM;
        float ySpread = .5f * window.height;
        float yRate = ySpread / (LEAF_NUM * 2);

        for (i = 0; i < LEAF_NUM; i++) {
            int type = (int) (Math.random() * LEAF_TYPES);
            // For w = 800 the first leaf gets an x between 260 and 820, and the width added below
            // puts it at 1060 to 1620, past the right edge.
            float x = 0.5f * window.width - 0.5f * xSpread
                    + MathUtils.random() * (2f * xSpread);
            float y = 0.5f * window.height - ySpread
                    + MathUtils.random() * (2f * ySpread);

            // In reverse the width is -800, and this shift lands the same leaf between -260 and
            // -820, left of the screen.
            if (reverse)
                x -= window.width;

            ASprite leaf = ASprite.createWithSheet(leafSS, leafRect[type]);
            leaf.setRotation(MathUtils.random() * 360.f);
            leaf.setPosition(CGPoint.ccp(window.width + x, y));
            leafSS.addChild(leaf);
            // Spin ranges from -180 to +180 degrees. The move covers 2.25 widths plus up to half
            // the current spread, with up to 10 points of vertical drift either way, and takes
            // each main leaf past the opposite edge within the duration.
            leaf.runAction(CCRotateBy.action(duration, -180f + MathUtils.random()
                    * 361f));
            leaf.runAction(CCMoveBy.action(duration, CGPoint.ccp(-(window.width * 2.25f
                    + MathUtils.random() * (.5f * xSpread)), -10f + MathUtils
                    .random() * 20f)));

            xSpread -= xRate;
            ySpread -= yRate;

        }

        // Stragglers start 1.6 to 2.25 widths out, narrowing toward 1.6 as more are placed, so
        // they trail behind the main cloud.
        xSpread = window.width * .65f;
        xRate = xSpread / STRAGGLER_NUM;
        ySpread = .5f * window.height;
        yRate = ySpread / (STRAGGLER_NUM * 2);

        for (i = 0; i < STRAGGLER_NUM; i++) {
            int type = (int) (Math.random() * LEAF_TYPES);
            float x = 0.6f * window.width + MathUtils.random() * (xSpread);
            float y = 0.5f * window.height - ySpread
                    + MathUtils.random() * (2f * ySpread);

            if (reverse)
                x -= window.width;

            ASprite leaf = ASprite.createWithSheet(leafSS, leafRect[type]);
            leaf.setRotation(MathUtils.random() * 360.f);
            leaf.setPosition(CGPoint.ccp(window.width + x, y));
            leafSS.addChild(leaf);
            leaf.runAction(CCRotateBy.action(duration, -180f + MathUtils.random()
                    * 361f));
            leaf.runAction(CCMoveBy.action(duration, CGPoint.ccp(-(window.width * 2.25f
                    + MathUtils.random() * (.5f * xSpread)), -10f + MathUtils
                    .random() * 20f)));

            xSpread -= xRate;
            ySpread -= yRate;

        }

        addChild(leafSS, 2, 2);

        // The incoming scene waits one width to the side. Both scenes hold for 20% of the
        // duration, slide one width over 50%, then hold for 30%, so the swap happens while the
        // leaves are mid-flight.
        inScene.setPosition(CGPoint.ccp(window.width, 0f));
        CCSequence seq = CCSequence.actions(
                CCDelayTime.action(duration * .2f),
                CCMoveBy.action(duration * .5f, CGPoint.ccp(-window.width, 0f)),
                CCDelayTime.action(duration * .3f)
        );
        inScene.runAction(seq);
        // The outgoing scene gets a copy so that each scene runs its own action instance.
        outScene.runAction(seq.copy());
        // The sequence steps add up to the whole duration, so finish fires as the slide and the
        // leaf flights end.
        schedule("finish", duration);
    }

    public void finish(float dt) {
        unschedule("finish");
        finish();
    }

    @Override
    public void onExit() {
        DLog.i("REMOVING TRANSITION");
        // Tag 2 is the leaf sheet added in onEnter, removed here with cleanup before the base
        // class exits.
        removeChildByTag(2, true);
        super.onExit();
    }
}
