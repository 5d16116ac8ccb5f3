/*
 * Splash scene that shows the Default background image scaled to the screen. As soon as it is
 * entered, it records device specifications, plays the leaves sound and replaces itself with the
 * LoadLayer scene through a 1.5-second leaves transition.
 */
package com.lorroza.badapples.layers;

import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.cocosplus.CCTransitionLeaves;
import com.lorroza.badapples.utils.sounds.SoundManager;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class DefaultLayer extends CCLayer {
	public static CCScene scene() {
		CCScene scene = CCScene.node();

		CCLayer layer = new DefaultLayer();
		scene.addChild(layer);

		return(scene);
	}
	
	protected DefaultLayer() {
		String filePath = Utils.getBackgroundFileName("Default", "png");
		// Screens 800 or more wide use a fixed 400x640 image stretched per axis, e.g. 800x1280
		// scales by 2.0 on both.
		if(Utils.screenSize.width >= 800)
			filePath = "Default-400x640.png";
		CCSprite bg = CCSprite.sprite("Image/" + "Sprites/Splash/" + filePath);
		bg.getTexture().setAntiAliasTexParameters();
		bg.setAnchorPoint(CGPoint.zero());
		if(Utils.screenSize.width >= 800){
			bg.setScaleX(Utils.screenSize.width / 400.0f);
			bg.setScaleY(Utils.screenSize.height / 640.0f);
		}
		else{
			bg.setScaleX(Utils.getBackgroundScaleX());
			bg.setScaleY(Utils.getBackgroundScaleY(true));
		}
		addChild(bg);		
	}
	
	@Override
	public void onEnter() {
		super.onEnter();
		// Runs before LoadLayer.scene() is built on the next line.
		Utils.setDeviceSpecifications();
		
		SoundManager.playSoundEffect(SoundManager.SFX_LEAVES);
		
		CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, LoadLayer.scene()));
	}

}
