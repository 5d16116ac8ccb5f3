/*
 * Plays a scripted cutscene on a cocos2d layer after a boss battle. A character sprite walks in, a
 * picture bubble pops up and shrinks away, the delegate is told the boss retreats, a speech bubble
 * talks, and the character walks off before the delegate gets endSceneDone. Each step runs with
 * scenePos as its index and ends by calling nextScene, either from an action queued with
 * CCCallFunc or through doneSpeech. nextScene bumps scenePos and dispatches to runScene, or to the
 * shorter final script once runFinalScene has set isFinal.
 */
package com.lorroza.badapples.game.objects;

import android.graphics.Bitmap;

import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.ui.ShadowText;
import com.lorroza.badapples.utils.BillingHandler;
import com.lorroza.badapples.utils.DialogHandler;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.cocosplus.CCEaseElasticOutPlus;
import com.lorroza.badapples.utils.interfaces.BossEndSceneDelegate;
import com.lorroza.badapples.utils.interfaces.SpeechBubbleDelegate;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;

public class BossEndScene extends CCLayer implements SpeechBubbleDelegate {
	SpeechBubble speech[] = new SpeechBubble[2];
	ShadowText message[] = new ShadowText[2];
	BossEndSceneDelegate delegate;
	ASprite mac, bubble;
	CCSpriteSheet SS;

	int scenePos;
	boolean isFinal;

	public static BossEndScene endSceneWithDelegate(BossEndSceneDelegate del, int battle) {
		return new BossEndScene(del, battle);
	}

	protected BossEndScene(BossEndSceneDelegate del, int battle) {
		delegate = del;

		// This is set before the sheet texture is created, so the sheet loads with full 8-bit
		// alpha.
		CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
		SS = CCSpriteSheet.spriteSheet(Utils.getFileName("Image/Sheets/Scenes/sheet_scenes", "png"));
		SS.setAnchorPoint(CGPoint.zero());
		addChild(SS, 3);
		SS.setPosition(CGPoint.zero());
		Utils.loadSpriteSheet("Image/Sheets/Scenes/sheet_scenes");

		// Battle 0 picks the Tropicala picture and line, and any other value picks Brightbough.
		if (battle == 0) {
			bubble = ASprite.createWithSheet(SS, Utils.getRectForFileName("scn_nep_trp.png"));
			speech[0] = SpeechBubble.speechBubbleWithDelegate(this, Utils.getScaledVal(250), 4,
					"Oh no! Nephridus and the Wormwits are headed for Tropicala! There's no time to lose!");
		} else {
			bubble = ASprite.createWithSheet(SS, Utils.getRectForFileName("scn_nep_bri.png"));
			speech[0] = SpeechBubble.speechBubbleWithDelegate(this, Utils.getScaledVal(250), 4,
					"Nephridus is retreating to Brightbough! It's time to stop him once and for all!");
		}

		isFinal = false;

		bubble.setPosition(Utils.getScaledCGPoint(136, 170));
		// Starting at scale 0 keeps the bubble hidden until showBubbleDelay grows it.
		bubble.setScale(0);
		SS.addChild(bubble);

		speech[0].setAnchorPoint(CGPoint.ccp(0.5f, 0));
		speech[0].setPosition(Utils.getScaledCGPoint(35, 110));
		addChild(speech[0]);

		mac = ASprite.createWithSheet(SS, Utils.getRectForFileName("scn_mac_dtm.png"));
		mac.setPosition(Utils.getScaledCGPoint(-100, 40));
		// The sprite starts off-screen left, at half size and mirrored. setScaleX and setScaleY
		// skip ASprite's scaling, so the global factor is multiplied in here.
		mac.setScaleX(-.5f * Utils.getScale());
		mac.setScaleY(.5f * Utils.getScale());
		SS.addChild(mac, 1);

		scenePos = 0;
	}

	public void nextScene() {
		scenePos++;

		if (isFinal) {
			runFinalScene();
		} else {
			runScene();
		}
	}

	@Override
	public void doneSpeech() {
		nextScene();
	}

	private void fadeObj(CCNode obj, int opacity) {
		CCIntervalAction action = CCFadeTo.action(0.5f, opacity);
		obj.runAction(action);
	}

	private void macTurn() {
		// A positive scaleX undoes the starting mirror so the sprite faces the other way.
		mac.setScaleX(.5f * Utils.getScale());
	}

	private void macIn() {
		mac.setPosition(Utils.getScaledCGPoint(-100, 40));

		CCIntervalAction move;
		CCCallFunc nextScene;
		CCIntervalAction fade;

		// CCCallFunc finds the method by this name, so renaming nextScene breaks every step.
		nextScene = CCCallFunc.action(this, "nextScene");
		// Moving 165 from x -100 leaves the sprite at x 65, in scaled units.
		move = CCMoveBy.action(0.5f, Utils.getScaledCGPoint(165, 0));
		fade = CCFadeIn.action(0.1f);

		mac.runAction(CCSequence.actions(fade, move, nextScene));
	}

	private void macInFromRight() {
		macTurn();
		// The sprite starts 50 past the right edge and, after the 100-unit move below, stops 50
		// inside it.
		mac.setPosition(CGPoint.ccp(Utils.getScaledWidth() + Utils.getScaledX(50), Utils.getScaledY(40)));

		CCIntervalAction move;
		CCCallFunc nextScene;
		CCIntervalAction fade;

		nextScene = CCCallFunc.action(this, "nextScene");
		move = CCMoveBy.action(0.5f, Utils.getScaledCGPoint(-100, 0));
		fade = CCFadeIn.action(0.1f);

		mac.runAction(CCSequence.actions(fade, move, nextScene));
	}

	private void macOutWithDelay(float time) {
		CCIntervalAction delay, move;
		CCCallFunc nextScene;
		CCIntervalAction fade;

		nextScene = CCCallFunc.action(this, "nextScene");
		// Moving a full screen width takes the sprite off the right side before it fades.
		move = CCMoveBy.action(0.75f, CGPoint.ccp(Utils.getScaledWidth(), 0));
		fade = CCFadeOut.action(0.1f);
		delay = CCDelayTime.action(time);

		mac.runAction(CCSequence.actions(delay, move, fade, nextScene));
	}

	private void showBubbleDelay(float time) {
		// Negative delays are clamped to 0 before they reach CCDelayTime.
		if (time < 0)
			time = 0;

		bubble.setScale(0);
		// Resetting scale and opacity lets the bubble show again even after clearAll has faded it.
		bubble.setOpacity(255);

		CCIntervalAction delay, scale;
		CCCallFunc nextScene;

		nextScene = CCCallFunc.action(this, "nextScene");
		scale = CCScaleTo.action(1, 1);
		delay = CCDelayTime.action(time);

		bubble.runAction(CCSequence.actions(delay, CCEaseElasticOutPlus.action(scale, 0.25f), nextScene));
	}

	private void hideBubbleDelay(float time) {
		if (time < 0)
			time = 0;

		CCIntervalAction delay, scale;
		CCCallFunc nextScene;

		nextScene = CCCallFunc.action(this, "nextScene");
		scale = CCScaleTo.action(1, 0);
		delay = CCDelayTime.action(time);

		bubble.runAction(CCSequence.actions(delay, CCEaseElasticOutPlus.action(scale, 0.25f), nextScene));
	}

	private void bossOut() {
		if (delegate != null)
			delegate.endOfGameRetreat();
		// No action is queued here, so the next step starts at once.
		nextScene();
	}

	public void runScene() {
		// Steps: 0 walk in, 1 bubble appears after 1 s, 2 bubble shrinks after 2.5 s, 3 retreat, 4
		// speech intro, 5 speech outro with walk-out. Any later position reports endSceneDone.
		if (scenePos == 0) {
			macIn();
		} else if (scenePos == 1) {
			showBubbleDelay(1);
		} else if (scenePos == 2) {
			hideBubbleDelay(2.5f);
		} else if (scenePos == 3) {
			bossOut();
		} else if (scenePos == 4) {
			// No CCCallFunc is queued here, so this step advances only when nextScene or
			// doneSpeech is called.
			speech[0].showIntroWithDelay(0.3f);
		} else if (scenePos == 5) {
			speech[0].showOutroWithDelay(0);
			macOutWithDelay(1);
		} else {
			if (delegate != null) {
				delegate.endSceneDone();
			}
		}
	}

	public void onMoreTap(Object sender) {
		BoardManager.sharedBoardManager().quitToUpgrade();
	}

	public void onMarketTap(Object sender) {
		// Uses in-app billing when the device supports it, and otherwise shows an alert instead.
		if (Utils.supportsInAppBilling) {
			BillingHandler.upgradeToFull();
		} else {
			DialogHandler.showAlertDialog(
					"Android Market",
					"To purchase the full version of Bad Apples Battle Harvest you must be connected to a network and have an Android Market App of at least version 2.3.4.",
					"OK", this, null, null, null, null);
		}
	}

	// final scene

	public void runFinalScene() {
		// Setting isFinal first keeps later nextScene calls on this script.
		isFinal = true;

		// Step 0 walks in from the right, and any later step reports endSceneDone.
		if (scenePos == 0) {
			macInFromRight();
		} else {
			if (delegate != null) {
				delegate.endSceneDone();
			}
		}
	}

	public void clearAll() {
		// Fades both sprites over 0.5 s without queuing nextScene, so the script does not advance.
		fadeObj(mac, 0);
		fadeObj(bubble, 0);
	}
}
