/*
 * Shows the first screen: the constructor builds a full-screen background, the title sprite and a
 * hidden "Tap To Start" label. onEnter loads all sounds, prebuilds the title scene, then reveals
 * the label. The first touch plays a tap sound and swaps in the prebuilt title scene. A released
 * back key opens an exit dialog, whose Exit button calls onExitTap by name to finish the activity.
 */
package com.lorroza.badapples.layers;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lorroza.badapples.game.objects.ASprite;
import com.lorroza.badapples.ui.BAMenuItem;
import com.lorroza.badapples.ui.ShadowText;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.DialogHandler;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.interfaces.KeyHandler;
import com.lorroza.badapples.utils.sounds.SoundManager;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;

public class LoadLayer extends CCLayer implements KeyHandler {
	
	private ASprite bg;
	private ASprite gameTitle;
	private ShadowText tapToStartItem;
	private CCScene title;

	public static CCScene scene() {
		CCScene scene = CCScene.node();
		CCLayer layer = new LoadLayer();
		scene.addChild(layer);
		return scene;
	}

	protected LoadLayer() {
		// The default format applies to textures created after this call, so it must be set before
		// the sprites below load.
		CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
		
		bg = ASprite.createWithFile(Utils.getBackgroundFileName("Image/Sprites/Backgrounds/Menus/bg_load", "png"));
		bg.getTexture().setAliasTexParameters();
		// Zero position and anchor pin the bottom-left corner to the screen origin; separate X and
		// Y scales then stretch it to fill the screen.
		bg.setPosition(CGPoint.zero());
		bg.setAnchorPoint(CGPoint.zero());
		bg.setScaleX(Utils.getBackgroundScaleX());
		bg.setScaleY(Utils.getBackgroundScaleY(true));
		this.addChild(bg, 0);
		
		DLog.i("Screen Size: " + Utils.screenSize.toString());
		DLog.i("HD: " + Utils.isHD);
		DLog.i("Tablet: " + Utils.isTablet);
		DLog.i("Scale: " + Utils.getScale());
		DLog.i("ScaleX: " + Utils.getScaleX());
		DLog.i("ScaleY: " + Utils.getScaleY());
		
		gameTitle = ASprite.createWithFile(Utils.getFileName("Image/Sprites/Titles/title_main", "png"));
		gameTitle.getTexture().setAliasTexParameters();
		gameTitle.setPosition(Utils.getScaledCGPoint(160.0f, 240.0f));
		gameTitle.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
		this.addChild(gameTitle);
		
		tapToStartItem = ShadowText.textCasualWithString("Tap To Start", Utils.getScaledSize(180, 50), 
				CCLabel.TextAlignment.CENTER, BAMenuItem.getColor(BAMenuItem.ColorType.CASUAL_COLOR), 
				Utils.getScaledVal(28), Utils.getScaledCGPoint(158.0f, 180.0f));
		tapToStartItem.setAnchorPoint(CGPoint.ccp(0.5f, 0.5f));
		// The label stays hidden until onEnter has loaded sounds and built the title scene.
		tapToStartItem.setVisible(false);
		this.addChild(tapToStartItem, 5);
		
		this.setIsTouchEnabled(true);
	}
	
	@Override 
	public void onEnter() {
		super.onEnter();
		
		SoundManager.loadAllSounds();
		
		// Building the title scene here lets the first tap switch to it with no further loading.
		title = TitleLayer.sceneWithType(TitleLayer.TitleType.TITLE_LOAD);
		
		tapToStartItem.setVisible(true);
		this.setIsTouchEnabled(true);
	}
	
	public void onTransitionFinished() {
		DLog.i("LoadLayer Transition Finished");
	}

	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		DLog.i("ccTouchesBegan", "Touch Began");
		// Only the first tap replaces the scene; title is then cleared so later touches do
		// nothing. Every touch is consumed.
		if (title != null) {
			SoundManager.playSoundEffect(SoundManager.SFX_TAP, 0.01f);
			CCDirector.sharedDirector().replaceScene(title);
		}
		title = null;
		return true;
	}

	@Override
	public boolean HandleKeyEvent(KeyEvent event) {
		DLog.i("EndLayer HandleKeyEvent");
		
		// Only the release of the back key is handled; every other key event returns false.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The Exit button invokes onExitTap on this layer by name; Cancel has no target and
			// just closes the dialog.
			DialogHandler.showAlertDialog(
					"Exit Bad Apples: Battle Harvest", 
					"Do you want to exit the game?", 
					"Exit", 
					this, 
					"onExitTap", 
					"Cancel", 
					null,
					null);
			return true;
		}
		return false;
	}

	public void onExitTap() {
		CCDirector.theApp.finish();
	}

}
