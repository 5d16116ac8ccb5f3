/*
 * Plays a scripted cutscene for one of five cinematic types, then hands control to the overworld
 * or title scene. sceneForType stores the type in a static field before it builds the layer,
 * because the constructor, onEnter, play and doneCinematic all branch on it. The constructor
 * builds every sprite, bubble and button for that type under one cinematic node, and onEnter
 * starts the music and schedules the first play. play is a step machine keyed on showView. The
 * callbacks that end each step (panDidFinish, doneSpeech, sapCrack, the rot effect and touches)
 * bump showView and call play again, until donePlay or the skip button reaches doneCinematic.
 */
package com.lorroza.badapples.layers;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.objects.ASprite;
import com.lorroza.badapples.game.objects.SpeechBubble;
import com.lorroza.badapples.ui.BAMenuItem;
import com.lorroza.badapples.ui.ShadowText;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.Invocation;
import com.lorroza.badapples.utils.SaveDataHandler;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.cocosplus.CCAnimationCache;
import com.lorroza.badapples.utils.cocosplus.CCLayerPanDelegate;
import com.lorroza.badapples.utils.cocosplus.CCScenePan;
import com.lorroza.badapples.utils.cocosplus.CCSetTextureRect;
import com.lorroza.badapples.utils.cocosplus.CCTransitionLeaves;
import com.lorroza.badapples.utils.interfaces.SpeechBubbleDelegate;
import com.lorroza.badapples.utils.sounds.SoundManager;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.instant.CCInstantAction;
import org.cocos2d.actions.interval.CCAnimate;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCTintBy;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCAnimation;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCSpriteSheet;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccBlendFunc;
import org.cocos2d.types.ccColor3B;

/**
 * The layer passes itself as the delegate to the camera pan node and to every SpeechBubble, so
 * panDidFinish and doneSpeech arrive here and feed the same step counter.
 */
public class CinematicLayer extends CCLayer implements CCLayerPanDelegate, SpeechBubbleDelegate
{
	// Declarations
	
	// Cinematic types
	public enum CinematicType {STORY_INTRO, INVASION_INTRO, RESCUE_INTRO, STORY_VICTORY, RESCUE_VICTORY};
	
	// Tag constants
	private static final int CLEANUP_TAG = 3;
	
	// Number constants
	private static final int MAX_BAD_WRMS = 18;
	/**
	 * Length of bubble. doneCinematic walks all three slots and skips null ones, so types that
	 * create fewer bubbles still stop cleanly.
	 */
	private static final int MAX_SPEECH = 3;
	private static final int MAX_MESSAGE = 2;
	private static final int APPLE_NUM = 3;
	/**
	 * Number of frames in the rot effect. At 0.035 s per frame the effect runs 18 × 0.035 = 0.63
	 * s.
	 */
	private static final int ROT_FRAME_NUM = 18;
	/**
	 * Period of the shared animateCycle phase. The frame tables hold four entries, and rotate
	 * treats phases 1 and 3 as the tilted poses.
	 */
	private static final int ANIMATION_CYCLE = 4;
	
	// Framesets
	private static CGRect[] rotFrames = new CGRect[ROT_FRAME_NUM];
	
	// Counters
	int animateCycle;
	/**
	 * Frame counter for sapCrack. The first tick clamps it up to 1, so setting it to 0 before
	 * scheduling is enough to restart.
	 */
	int sapCycle;
	
	// Arrays
	ASprite[] badWrm = new ASprite[MAX_BAD_WRMS];
	/**
	 * Slots 0, 1 and 2 hold the red, green and gold apples that only STORY_INTRO creates.
	 * rotateRedApple, rotateGreenApple and rotateGoldApple address them by these indexes.
	 */
	ASprite[] apple = new ASprite[APPLE_NUM];
	/**
	 * Filled only by the types that create bubbles. play touches only the slots its current type
	 * created.
	 */
	SpeechBubble[] bubble = new SpeechBubble[MAX_SPEECH];
	/**
	 * Only STORY_VICTORY fills these. Steps 3 and 4 switch them on by opacity.
	 */
	ShadowText[] message = new ShadowText[MAX_MESSAGE];
	
	// Frames
	CGRect[] goodWrmFrame = new CGRect[ANIMATION_CYCLE];
	/**
	 * Crawl frames in the order 01, 02, 03, 02. Looping indexes 0 to 3 therefore plays a
	 * back-and-forth cycle without a jump from the last frame to the first.
	 */
	CGRect[] badWrmFrame = new CGRect[ANIMATION_CYCLE];
	
	// Buttons
	BAMenuItem nextButton, skipItem;

	// Layers and nodes
	CCScenePan panCamera;
	/**
	 * Parent of all scene content. Panning moves this node, while the skip menu is added to the
	 * layer itself, outside the panned node.
	 */
	CCNode cinematic;
	/**
	 * Index of the current step in play for the active type. It starts at 0 and is only ever
	 * incremented.
	 */
	int showView;
	
	// Sheets
	CCSpriteSheet SS, wormSS, fxSS;
	
	// Cinematic specific sprites
	CCSprite startBg;
	/**
	 * Exists only for INVASION_INTRO, where it is placed one screen above startBg.
	 */
	CCSprite startBg2;
	CCSprite bg;
	/**
	 * Exists only for RESCUE_INTRO. It starts hidden, one screen width to the left of its spot.
	 */
	ASprite baldwin;
	ASprite mac;
	/**
	 * Exists only for STORY_INTRO. sapCrack swaps its frames and rotateSap tilts it.
	 */
	ASprite sap;
	/**
	 * Scratch reference reused for several one-off sprites. Each assignment replaces the last, so
	 * it only points at the most recent one.
	 */
	ASprite img;
	ASprite goodWrm;
	
	// Queue
	Invocation introDoneInvocation;
	
	/**
	 * Static so that sceneForType can set it before the constructor reads it. It is shared by
	 * every instance.
	 */
	private static CinematicType type;

	// Functions
	public void play()
	{
		// onEnter schedules play on a repeating one-second interval. Unscheduling here makes that
		// timer fire only once, and the call does no harm when play is invoked directly from a
		// callback.
		this.unschedule("play");

		// Every case returns after its step, except RESCUE_VICTORY, which breaks and so reaches
		// the trailing donePlay schedule.
		switch (type)
		{
			case STORY_INTRO:
				// Step 0 reveals the good worm, crawls it at 0.3 s per frame and fades the first
				// background in from black. No call in this step bumps showView, so step 1 waits
				// for a callback such as panDidFinish.
				if(showView == 0)
				{
					goodWrm.setVisible(true);

					panCamera.pan2X(goodWrm, CCScenePan.PanDirection.PAN_LEFT, 0.0f, CCScenePan.PanType.PAN_LINEAR);
					animateCycle = 0;
					schedule("crawlGood", 0.3f);
					introFadeIn(startBg);
					
					CCScenePan.node().pan(cinematic, CCScenePan.PanDirection.PAN_RIGHT, 1.8f, CCScenePan.PanType.PAN_LINEAR);
				}
				else if(showView == 1)
				{
					// Step 1 stops the crawl. sapCrack then runs at 0.1 s per tick and calls play
					// itself to reach step 2.
					unschedule("crawlGood");
					
					DLog.i("CRACK IT");
					
					SoundManager.stopBGM();
					SoundManager.playSoundEffect(SoundManager.SFX_PU_COCONUT, 0.05f);
					
					sapCycle = 0;
					schedule("sapCrack", 0.1f);
				}
				else if(showView == 2)
				{
					SoundManager.playSoundEffect(SoundManager.SFX_BOSS_RUMBLE, 0.05f);
					SoundManager.resumeBGM(SoundManager.BGM_BOS);
					
					// rot bumps showView to 3 at once and calls play when its effect ends. With a
					// delay of 0, step 3 starts about 0.63 s later.
					rot(goodWrm, 0, 1, "scn_wrm_bad01.png");
				}
				else if(showView == 3)
				{
					// From here rotateSap, crawlBad, rotateGreenApple and rotateGoldApple all
					// advance the one animateCycle counter. Each of them therefore sees the phase
					// moved by the others between its own ticks.
					schedule("rotateSap", 0.15f);
					schedule("crawlBad", 0.3f);
					// Raises the worm sheet by 300 scaled units after a 0.5 s pause, then reveals
					// the hidden worms.
					moveWormUp(300);
					panCamera.pan2X(cinematic, CCScenePan.PanDirection.PAN_UP, 3.0f);
					schedule("rotateGreenApple", 0.075f);
					schedule("rotateGoldApple", 0.075f);
				}
				else if(showView == 4)
				{
					unschedule("crawlBad");
					unschedule("rotateSap");

					while(cinematic.getChildByTag(CLEANUP_TAG) != null) cinematic.removeChildByTag(CLEANUP_TAG, true);
					while(SS.getChildByTag(CLEANUP_TAG) != null) SS.removeChildByTag(CLEANUP_TAG, true);
					
					// removeChildByTag drops one child per call, hence the loops above. Once the
					// tagged intro sprites are gone, this frees the textures that only they held.
					CCTextureCache.sharedTextureCache().removeUnusedTextures();
					
					// The following backgrounds are loaded as 32-bit textures. The default format
					// only affects textures created after it is set.
					CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
					
					// The new tiles sit at (2w, 2h) and (3w, 2h) in cinematic coordinates. bg_stat
					// is mirrored by its negative scaleX.
					bg = CCSprite.sprite("Image/Sprites/Backgrounds/Menus/" + Utils.getBackgroundFileName("bg_mm", "png"));
					bg.setAnchorPoint(CGPoint.zero());
					bg.setPosition(CGPoint.ccp(2.0f*Utils.getScaledWidth(), 2.0f*Utils.getScaledHeight()));
					cinematic.addChild(bg);
					
					bg.setScaleX(Utils.getBackgroundScaleX());
					bg.setScaleY(Utils.getBackgroundScaleY(true));
					
					// Nearest-neighbour sampling keeps the scaled background pixels sharp.
					bg.getTexture().setAliasTexParameters();
					
					bg = CCSprite.sprite("Image/Sprites/Backgrounds/Menus/" + Utils.getBackgroundFileName("bg_stat", "png"));
					bg.setAnchorPoint(CGPoint.zero());
					bg.setScaleX(-Utils.getBackgroundScaleX());
					bg.setScaleY(Utils.getBackgroundScaleY(true));
					bg.setPosition(CGPoint.ccp(3.0f*Utils.getScaledWidth(), 2.0f*Utils.getScaledHeight()));
					cinematic.addChild(bg);
					
					bg.getTexture().setAliasTexParameters();

					// The two portraits stand 100 scaled units in from the left and right edges of
					// the new tile.
					img = ASprite.createWithSheet(SS, Utils.getRectForFileName("scn_bld.png"));
					img.setPosition(CGPoint.ccp(2.0f*Utils.getScaledWidth() + Utils.getScaledX(100), 2.0f*Utils.getScaledHeight() + Utils.getScaledY(85)));
					SS.addChild(img, 1);
					
					img = ASprite.createWithSheet(SS, Utils.getRectForFileName("scn_mac_scd.png"));
					img.setPosition(CGPoint.ccp(3.0f*Utils.getScaledWidth() - Utils.getScaledX(100), 2.0f*Utils.getScaledHeight() + Utils.getScaledY(85)));
					SS.addChild(img, 1);
					
					// All three bubbles share one position, and bubble[1] is flipped for the other
					// speaker. Steps 7 to 9 bring them in one after another.
					bubble[0] = SpeechBubble.speechBubbleWithDelegate(this, Utils.getScaledVal(250), 4, "Squire Mac, come quickly! The Wormwits are infecting the citizens of Brightbough!");
					bubble[0].setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
					cinematic.addChild(bubble[0], 4);
					bubble[0].setPosition(CGPoint.ccp(2.0f*Utils.getScaledWidth() + Utils.getScaledX(35), 2.0f*Utils.getScaledHeight() + Utils.getScaledVal(200)));
					
					bubble[1] = SpeechBubble.speechBubbleWithDelegate(this, Utils.getScaledVal(250), 2, "Sir Baldwin? What can we do?");
					bubble[1].setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
					cinematic.addChild(bubble[1], 4);
					bubble[1].setPosition(CGPoint.ccp(2.0f*Utils.getScaledWidth() + Utils.getScaledX(35), 2.0f*Utils.getScaledHeight() + Utils.getScaledVal(200)));
					bubble[1].flipBubble();
					
					bubble[2] = SpeechBubble.speechBubbleWithDelegate(this, Utils.getScaledVal(250), 6, "I worry this could spread to the surrounding area... We must finish your training sooner than planned.");
					bubble[2].setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
					cinematic.addChild(bubble[2], 4);
					bubble[2].setPosition(CGPoint.ccp(2.0f*Utils.getScaledWidth() + Utils.getScaledX(35), 2.0f*Utils.getScaledHeight() + Utils.getScaledVal(200)));
					
					// rot bumps showView to 5 and calls play when the effect ends. Stopping
					// rotateGreenApple leaves only the gold apple's wobble running.
					rot(apple[1], 0.0f, 2, "obj_grn_rot.png");
					unschedule("rotateGreenApple");
					
					CCScenePan.node().pan2X(apple[0], CCScenePan.PanDirection.PAN_RIGHT, 0.0f);
					
					schedule("rotateRedApple", 0.15f);
				}
				else if(showView == 5)
				{
					// The 0.9 s delay holds back both the gold apple's frame swap and the effect,
					// so step 6 begins about 0.9 + 0.63 = 1.53 s later.
					rot(apple[2], 0.9f, 2, "obj_gld_rot.png");
					unschedule("rotateGoldApple");
				}
				else if(showView == 6)
				{
					// Step 6 stops the red apple's wobble and pans back to the right. The step
					// waits for panDidFinish.
					unschedule("rotateRedApple");
	
					panCamera.pan(cinematic, CCScenePan.PanDirection.PAN_RIGHT, 0.0f);
					
					SoundManager.playSoundEffect(SoundManager.SFX_ROT, 0.05f);
				}
				else if(showView == 7)
				{
					// Step 7 shows the first line. Each later step closes the current bubble and
					// opens the next one after 1.8 s, advancing through doneSpeech.
					bubble[0].showIntroWithDelay(0.3f);
				}
				else if(showView == 8)
				{
					bubble[0].showOutroWithDelay(0.0f);
					bubble[1].showIntroWithDelay(1.8f);
				}
				else if(showView == 9)
				{
					bubble[1].showOutroWithDelay(0.0f);
					bubble[2].showIntroWithDelay(1.8f);
				}
				else if(showView == 10)
				{
					// Step 10 ends the intro 0.1 s later through donePlay.
					schedule("donePlay", 0.1f);
				}
				return;
			case INVASION_INTRO:
				if(showView == 0)
				{
					// Step 0 starts the crawl, raises the worm sheet 50 scaled units and fades
					// both backgrounds and all 18 worms in from black over 1 s.
					schedule("crawlBad", 0.3f);
					moveWormUp(50);
					introFadeIn(startBg);
					introFadeIn(startBg2);
					for(int i=0; i<MAX_BAD_WRMS; i++) introFadeIn(badWrm[i]);
					panCamera.pan2X(cinematic, CCScenePan.PanDirection.PAN_UP, 0.0f);
					schedule("rotateMac", 0.15f);
				}
				else if(showView == 1)
				{
					// Step 1 freezes the worms and brings in the single speech line. Its
					// doneSpeech leads to step 2.
					unschedule("crawlBad");
					bubble[0].showIntroWithDelay(0.5f);
				}
				else if(showView == 2)
				{
					// Step 2 leaves the scene 0.5 s later.
					schedule("donePlay", 0.5f);
				}
				return;
			case RESCUE_INTRO:
				if(showView == 0)
				{
					// Step 0 starts Mac's wobble, plays the trumpet and reveals Baldwin, who
					// starts one screen to the left. The step waits for panDidFinish.
					schedule("rotateMac", 0.15f);
					
					SoundManager.playSoundEffect(SoundManager.SFX_TRUMPET);
					baldwin.setVisible(true);
					panCamera.pan(baldwin, CCScenePan.PanDirection.PAN_LEFT);
				}
				else if(showView == 1)
				{
					// Steps 1 to 4 walk through the three bubbles. Each doneSpeech moves to the
					// next line, and the last line schedules donePlay after 1 s.
					bubble[0].showIntroWithDelay(1.3f);
				}
				else if(showView == 2)
				{
					bubble[0].showOutroWithDelay(0.0f);
					bubble[1].showIntroWithDelay(1.8f);
				}
				else if(showView == 3)
				{
					bubble[1].showOutroWithDelay(0.0f);
					bubble[2].showIntroWithDelay(1.8f);
				}
				else if(showView == 4)
				{
					bubble[2].showOutroWithDelay(0.0f);
					
					schedule("donePlay", 1.0f);
				}
				return;
			case STORY_VICTORY:
				if(showView == 0)
				{
					// Step 0 fades the victory art in from black and opens the first line after
					// 1.3 s.
					introFadeIn(startBg);
					bubble[0].showIntroWithDelay(1.3f);
				}
				else if(showView == 1)
				{
					bubble[0].showOutroWithDelay(0.0f);
					bubble[1].showIntroWithDelay(1.8f);
				}
				else if(showView == 2)
				{
					bubble[1].showOutroWithDelay(0.0f);
					bubble[2].showIntroWithDelay(1.8f);
				}
				else if(showView == 3)
				{
					bubble[2].showOutroWithDelay(0.0f);
					// Step 3 closes the speech, shows the next button and turns touches on. From
					// here both ccTouchesEnded and the next button advance the step.
					nextButton.noIntroWithDelay(0.0f);
					setIsTouchEnabled(true);
					
					message[0].setOpacity(255);
				}
				else if(showView == 4)
				{
					// Step 4 swaps the first message for the second. Step 5 hides the button and
					// leaves after 1 s.
					message[0].setOpacity(0);
					message[1].setOpacity(255);
				}
				else if(showView == 5)
				{
					nextButton.noOutroWithDelay(0.0f);
					
					schedule("donePlay", 1.0f);
				}
				return;
			case RESCUE_VICTORY:
				if(showView == 0)
				{
					introFadeIn(startBg);
					bubble[0].showIntroWithDelay(1.3f);
				}
				else if(showView == 1)
				{
					bubble[0].showOutroWithDelay(0.0f);
					
					schedule("donePlay", 1.0f);
				}
				// break rather than return, so this path falls through to the trailing donePlay
				// schedule.
				break;
		}
		
		// Only RESCUE_VICTORY reaches this line. It schedules donePlay here after each of its
		// steps, so the cinematic ends even if no later callback arrives.
		this.schedule("donePlay", 5.0f);
	}
	
	/**
	 * Stores the type before constructing the layer, because the constructor branches on it.
	 * Returns a fresh scene holding the one new layer.
	 */
	public static CCScene sceneForType(CinematicType cinematicType)
	{
		CinematicLayer.type = cinematicType;
		
		CCScene scene = CCScene.node();
		CCLayer layer = new CinematicLayer();
		scene.addChild(layer);
		return scene;
	}
	
	protected CinematicLayer()
	{
		// w and h are the scaled screen size. The scenes are laid out as screen-sized tiles at
		// multiples of them, for example (w, h) or (2w, 2h), and the camera pans between these
		// tiles.
		float w = Utils.getScaledWidth();
		float h = Utils.getScaledHeight();
		
		// The pan node is a child of the layer, so its scheduled work runs while the layer is on
		// stage. doneCinematic stops it explicitly.
		panCamera = CCScenePan.scenePanWithDelegate(this);
		addChild(panCamera);
		
		cinematic = CCNode.node();
		
		showView = 0;
		
		// Initialize common sprite sheet
		Utils.loadSpriteSheet("Image/Sheets/Scenes/sheet_scenes");
		
		// Sprite sheets need transparency, so 32-bit format is set before either sheet is created.
		CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
		
		// SS and wormSS load the same scenes texture but are separate batch nodes. moveWormUp can
		// therefore lift every worm by moving wormSS alone, without shifting the other scene
		// sprites.
		SS = CCSpriteSheet.spriteSheet(Utils.getFileName("Image/Sheets/Scenes/sheet_scenes", "png"), 10);
		SS.setAnchorPoint(CGPoint.zero());
		cinematic.addChild(SS, 3);
		SS.setPosition(CGPoint.zero());
		
		wormSS = CCSpriteSheet.spriteSheet(Utils.getFileName("Image/Sheets/Scenes/sheet_scenes", "png"), 10);
		wormSS.setAnchorPoint(CGPoint.zero());
		cinematic.addChild(wormSS, 3);
		wormSS.setPosition(CGPoint.zero());
		
		switch(type)
		{
			case STORY_INTRO:
				// Starting bg
				CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.RGB_565);
				// Opaque backgrounds are loaded as 16-bit RGB_565. The format is switched back to
				// ARGB_8888 before each group of transparent sprites.
				startBg = CCSprite.sprite("Image/Sprites/Backgrounds/Menus/" + Utils.getBackgroundFileName("bg_opt", "png"));
				startBg.getTexture().setAliasTexParameters();
				startBg.setAnchorPoint(CGPoint.zero());
				startBg.setPosition(CGPoint.zero());
				// Starts fully black. introFadeIn later tints it by +255 on each channel over 1 s,
				// bringing it to full colour.
				startBg.setColor(ccColor3B.ccc3(0, 0, 0));
				startBg.setScaleX(Utils.getBackgroundScaleX());
				startBg.setScaleY(Utils.getBackgroundScaleY(true));
				
				// Add to layer
				this.cinematic.addChild(startBg, 0, CLEANUP_TAG);
				
				CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
				
				goodWrmFrame[0] = Utils.getRectForFileName("scn_wrm_good01.png");
				goodWrmFrame[1] = Utils.getRectForFileName("scn_wrm_good02.png");
				goodWrmFrame[2] = Utils.getRectForFileName("scn_wrm_good03.png");
				goodWrmFrame[3] = Utils.getRectForFileName("scn_wrm_good02.png");
				
				// Create the good worm
				goodWrm = ASprite.createWithSheet(SS, goodWrmFrame[0]);
				goodWrm.setVisible(false);
				// Placed half a screen to the left of the origin and hidden until step 0 reveals
				// it.
				goodWrm.setPosition(CGPoint.ccp(-w/2.0f, h/2.0f));
				SS.addChild(goodWrm, 2, CLEANUP_TAG);
				
				CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.RGB_565);
				
				// Break up start bg
				bg = CCSprite.sprite("Image/Sprites/Backgrounds/Menus/" + Utils.getBackgroundFileName("bg_opt", "png"));
				bg.getTexture().setAliasTexParameters();
				bg.setAnchorPoint(CGPoint.zero());
				bg.setPosition(CGPoint.ccp(w, 0.0f));
				bg.setScaleX(Utils.getBackgroundScaleX());
				bg.setScaleY(Utils.getBackgroundScaleY(true));
				
				// Add to layer
				this.cinematic.addChild(bg, 0, CLEANUP_TAG);
				
				CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
				
				// Add Sap
				sap = ASprite.createWithSheet(SS, Utils.getRectForFileName("scn_sap01.png"));
				// The sap sits 112 scaled units in from the right edge of the second tile.
				sap.setPosition(CGPoint.ccp(2.0f*w - Utils.getScaledX(112), Utils.getScaledY(202)));
				SS.addChild(sap, 1, CLEANUP_TAG);
				
				// Set up the timeline and frames for Bad Wrms
				badWrmFrame[0] = Utils.getRectForFileName("scn_wrm_bad01.png");
				badWrmFrame[1] = Utils.getRectForFileName("scn_wrm_bad02.png");
				badWrmFrame[2] = Utils.getRectForFileName("scn_wrm_bad03.png");
				badWrmFrame[3] = Utils.getRectForFileName("scn_wrm_bad02.png");
				
				// Create and add Bad Wrm positions
				for(int i=0; i<5; i++)
				{
					// Only slots 0 to 4 are created here. The other 13 slots stay null, and
					// crawlBad and showAllWorms skip them.
					badWrm[i] = ASprite.createWithSheet(wormSS, badWrmFrame[0]);
					badWrm[i].setRotation(-90);
					wormSS.addChild(badWrm[i], 2, CLEANUP_TAG);
				}
				
				// Worms 3 and 4 start below the bottom edge (negative y), so the upward move
				// brings them into view.
				badWrm[3].setPosition(CGPoint.ccp(w + Utils.getScaledX(100), -Utils.getScaledVal(20)));
				badWrm[4].setPosition(CGPoint.ccp(2.0f*w - Utils.getScaledX(50), -Utils.getScaledVal(80)));
				
				CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.RGB_565);
			
				// Break up start bg again
				bg = CCSprite.sprite("Image/Sprites/Backgrounds/Menus/" + Utils.getBackgroundFileName("bg_opt", "png"));
				bg.getTexture().setAliasTexParameters();
				bg.setAnchorPoint(CGPoint.zero());
				bg.setPosition(CGPoint.ccp(w, h));
				bg.setScaleX(Utils.getBackgroundScaleX());
				bg.setScaleY(Utils.getBackgroundScaleY(true));
				
				// Add to layer
				this.cinematic.addChild(bg, 0, CLEANUP_TAG);
				
				CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
				
				// Worm positions on the piece of start bg
				badWrm[0].setPosition(CGPoint.ccp(w + Utils.getScaledVal(100), h + Utils.getScaledVal(30)));
				// Worms 0 to 2 stay hidden until showAllWorms runs at the end of moveWormUp.
				badWrm[0].setVisible(false);
				badWrm[1].setPosition(CGPoint.ccp(w + Utils.getScaledVal(160), h - Utils.getScaledVal(100)));
				badWrm[1].setVisible(false);
				badWrm[2].setPosition(CGPoint.ccp(2.0f*w - Utils.getScaledVal(100), h - Utils.getScaledVal(20)));
				badWrm[2].setVisible(false);
				
				// Main menu bg
				bg = CCSprite.sprite("Image/Sprites/Backgrounds/Menus/" + Utils.getBackgroundFileName("bg_mm", "png"));
				bg.getTexture().setAliasTexParameters();
				bg.setAnchorPoint(CGPoint.zero());
				bg.setPosition(CGPoint.ccp(2.0f*w, 2.0f*h));
				// Mirrored main-menu tile. It has no CLEANUP_TAG, so the cleanup loops in step 4
				// keep it.
				bg.setScaleX(-1.0f*Utils.getBackgroundScaleX());
				bg.setScaleY(Utils.getBackgroundScaleY(true));
				
				// Add to layer
				this.cinematic.addChild(bg, 0);
					
				// Main menu overlay
				img = ASprite.createWithFile("Image/Sprites/Backgrounds/Menus/" + Utils.getBackgroundFileName("bg_opt_mm", "png"));
				// Overlay drawn 75 scaled units below the tile's lower edge. It uses z 4, above
				// the sprite sheets at z 3.
				img.getTexture().setAliasTexParameters();
				img.setAnchorPoint(CGPoint.zero());
				img.setPosition(CGPoint.ccp(2.0f*w, 2.0f*h - Utils.getScaledY(75)));
				img.setScaleX(-1.0f*Utils.getBackgroundScaleX());
				img.setScaleY(Utils.getBackgroundScaleY(true));
							
				// Add to layer
				this.cinematic.addChild(img, 4);
				
				CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.RGB_565);
				
				// Set up effects spritesheet
				fxSS = CCSpriteSheet.spriteSheet(Utils.getFileName("Image/Sheets/Effects/sheet_fx", "png"), 10);
				fxSS.setAnchorPoint(CGPoint.zero());
				cinematic.addChild(fxSS, 5);
				fxSS.setPosition(CGPoint.zero());
				// Additive blending (one × source + one × destination), so black areas of the rot
				// frames add nothing to the scene behind them.
				fxSS.setBlendFunc(new ccBlendFunc(GL10.GL_ONE, GL10.GL_ONE));
				
				Utils.loadSpriteSheet("Image/Sheets/Effects/sheet_fx");
				
				CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
				
				// Set up all rot frames
				for(int i=0; i<ROT_FRAME_NUM; i++)
				{
					// Create frame identifier
					String frameLabel = "fx_bad" + Utils.getIntPath(i+1) + ".png";
					
					// Frame names are built from i + 1, so indexes 0 to 17 hold frames 1 to 18.
					// rotFrames and fxSS are only set up in this case, and rot depends on both.
					rotFrames[i] = Utils.getRectForFileName(frameLabel);
				}
				
				// Store apples
				apple[2] = ASprite.createWithSheet(SS, Utils.getRectForFileName("obj_gld.png"));
				// The apples sit in the upper row around 2h. The gold one, 420 scaled units above
				// 2h, is the highest.
				apple[2].setPosition(CGPoint.ccp(w + Utils.getScaledX(110), 2.0f*h + Utils.getScaledY(420)));
				apple[2].setRotation(30.0f);
				SS.addChild(apple[2], 1);
				
				apple[1] = ASprite.createWithSheet(SS, Utils.getRectForFileName("obj_grn.png"));
				apple[1].setPosition(CGPoint.ccp(2.0f*w + -Utils.getScaledX(50), 2.0f*h + Utils.getScaledY(120)));
				apple[1].setRotation(30.0f);
				SS.addChild(apple[1], 1);
				
				apple[0] = ASprite.createWithSheet(SS, Utils.getRectForFileName("obj_red_n.png"));
				apple[0].setPosition(CGPoint.ccp(2.0f*w + Utils.getScaledX(100), 2.0f*h + Utils.getScaledY(80)));
				SS.addChild(apple[0], 1);
				break;
			case INVASION_INTRO:
				// Starting bg
				CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.RGB_565);
				
				// The same black-start background as in STORY_INTRO, plus a second copy one screen
				// above it.
				startBg = CCSprite.sprite("Image/Sprites/Backgrounds/Menus/" + Utils.getBackgroundFileName("bg_opt", "png"));
				startBg.getTexture().setAliasTexParameters();
				startBg.setAnchorPoint(CGPoint.zero());
				startBg.setPosition(CGPoint.zero());
				startBg.setColor(ccColor3B.ccc3(0, 0, 0));
				startBg.setScaleX(Utils.getBackgroundScaleX());
				startBg.setScaleY(Utils.getBackgroundScaleY(true));
				
				// Add the starting bg to layer
				cinematic.addChild(startBg);
				
				// Add a 2nd start bg above the first
				startBg2 = CCSprite.sprite("Image/Sprites/Backgrounds/Menus/" + Utils.getBackgroundFileName("bg_opt", "png"));
				startBg2.getTexture().setAliasTexParameters();
				startBg2.setAnchorPoint(CGPoint.zero());
				startBg2.setPosition(CGPoint.ccp(0.0f, h));
				startBg2.setColor(ccColor3B.ccc3(0, 0, 0));
				startBg2.setScaleX(Utils.getBackgroundScaleX());
				startBg2.setScaleY(Utils.getBackgroundScaleY(true));
				
				// Add the starting bg to layer
				cinematic.addChild(startBg2);
				
				CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
				
				// Set up the timeline and frames for Bad Wrms
				badWrmFrame[0] = Utils.getRectForFileName("scn_wrm_bad01.png");
				badWrmFrame[1] = Utils.getRectForFileName("scn_wrm_bad02.png");
				badWrmFrame[2] = Utils.getRectForFileName("scn_wrm_bad03.png");
				badWrmFrame[3] = Utils.getRectForFileName("scn_wrm_bad02.png");
				
				// Centre of the worm swarm: half the width across, 100 scaled units below the top.
				float midx = w/2.0f;
				float midy = h - Utils.getScaledY(100);
				
				// Create and add Bad Wrm positions
				for(int i=0; i<MAX_BAD_WRMS; i++)
				{
					// Worms are cut from SS's frames but added to wormSS. Both sheets load the
					// same texture.
					badWrm[i] = ASprite.createWithSheet(SS, badWrmFrame[0]);
					badWrm[i].setRotation(-90);
					badWrm[i].setColor(ccColor3B.ccc3(0, 0, 0));
					wormSS.addChild(badWrm[i], 2, CLEANUP_TAG);
					
					// The random offsets fall in [-140, 140) across and [-420, 420) up and down,
					// in design units, and the int cast truncates them. For example, a random
					// value of 0.75 gives 0.75 × 280 − 140 = 70.
					float offx = Utils.getScaledX((int)(Math.random()*280.0 - 140));
					float offy = Utils.getScaledY((int)(Math.random()*840.0 - 420));
					
					badWrm[i].setPosition(CGPoint.ccp(midx + offx, midy + offy));
				}
				
				// Main menu bg
				bg = CCSprite.sprite("Image/Sprites/Backgrounds/Menus/" + Utils.getBackgroundFileName("bg_mm", "png"));
				bg.getTexture().setAliasTexParameters();
				bg.setAnchorPoint(CGPoint.zero());
				// The main-menu and stat tiles sit side by side at height 2h. The upward pan at
				// step 0 brings them into view.
				bg.setPosition(CGPoint.ccp(0.0f, 2.0f*h));
				
				bg.setScaleX(Utils.getBackgroundScaleX());
				bg.setScaleY(Utils.getBackgroundScaleY(true));
				
				// Add to layer
				cinematic.addChild(bg, 0);
				
				// Main menu bg
				bg = CCSprite.sprite("Image/Sprites/Backgrounds/Menus/" + Utils.getBackgroundFileName("bg_stat", "png"));
				bg.getTexture().setAliasTexParameters();
				bg.setAnchorPoint(CGPoint.zero());
				bg.setPosition(CGPoint.ccp(w, 2.0f*h));
				bg.setScaleX(-Utils.getBackgroundScaleX());
				bg.setScaleY(Utils.getBackgroundScaleY(true));
				
				// Add to layer
				cinematic.addChild(bg, 0);
					
				// Main menu overlay
				img = ASprite.createWithFile("Image/Sprites/Backgrounds/Menus/" + Utils.getBackgroundFileName("bg_opt_mm", "png"));
				img.getTexture().setAliasTexParameters();
				img.setAnchorPoint(CGPoint.zero());
				img.setPosition(CGPoint.ccp(0.0f, 2.0f*h - Utils.getScaledY(75)));
				img.setScaleX(Utils.getBackgroundScaleX());
				img.setScaleY(Utils.getBackgroundScaleY(true));
							
				// Add to layer
				cinematic.addChild(img, 4);
				
				// Add mac and rec group
				img = ASprite.createWithSheet(SS, Utils.getRectForFileName("obj_group.png"));
				img.setPosition(CGPoint.ccp(Utils.getScaledX(120), 2.0f*h + Utils.getScaledY(80)));
				SS.addChild(img, 1);
				
				mac = ASprite.createWithSheet(SS, Utils.getRectForFileName("scn_mac_dtm.png"));
				mac.setPosition(CGPoint.ccp(Utils.getScaledX(260), 2.0f*h + Utils.getScaledY(70)));
				SS.addChild(mac, 1);
				
				// The only bubble in this type. Its doneSpeech moves to step 2.
				bubble[0] = SpeechBubble.speechBubbleWithDelegate(this, Utils.getScaledVal(250), 3, "Don't let them through! Hold them back as long as we can!");
				bubble[0].setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
				cinematic.addChild(bubble[0], 4);
				bubble[0].setPosition(Utils.getScaledX(45), 2.0f*Utils.getScaledHeight() + Utils.getScaledY(175));
				bubble[0].flipBubble();
				break;
			case RESCUE_INTRO:
				CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
				
				// Main menu bg
				bg = CCSprite.sprite("Image/Sprites/Backgrounds/Menus/" + Utils.getBackgroundFileName("bg_mm", "png"));
				bg.getTexture().setAliasTexParameters();
				bg.setAnchorPoint(CGPoint.zero());
				bg.setPosition(CGPoint.ccp(0.0f, 0.0f));
				bg.setScaleX(Utils.getBackgroundScaleX());
				bg.setScaleY(Utils.getBackgroundScaleY(true));
				
				// Add to layer
				cinematic.addChild(bg, 0);
				
				// Main menu bg
				bg = CCSprite.sprite("Image/Sprites/Backgrounds/Menus/" + Utils.getBackgroundFileName("bg_stat", "png"));
				bg.getTexture().setAliasTexParameters();
				bg.setAnchorPoint(CGPoint.zero());
				bg.setPosition(CGPoint.ccp(w, 0.0f));
				bg.setScaleX(-Utils.getBackgroundScaleX());
				bg.setScaleY(Utils.getBackgroundScaleY(true));
				
				// Add to layer
				cinematic.addChild(bg, 0);
					
				// Main menu overlay
				img = ASprite.createWithFile("Image/Sprites/Backgrounds/Menus/" + Utils.getBackgroundFileName("bg_opt_mm", "png"));
				img.getTexture().setAliasTexParameters();
				img.setAnchorPoint(CGPoint.zero());
				img.setPosition(CGPoint.ccp(0.0f, 2.0f*h - Utils.getScaledY(75)));
				img.setScaleX(Utils.getBackgroundScaleX());
				img.setScaleY(Utils.getBackgroundScaleY(true));
							
				// Add to layer
				cinematic.addChild(img, 4);
				
				// Add mac and rec group
				img = ASprite.createWithSheet(SS, Utils.getRectForFileName("obj_group.png"));
				img.setPosition(CGPoint.ccp(Utils.getScaledX(120), Utils.getScaledY(80)));
				SS.addChild(img, 1);
				
				mac = ASprite.createWithSheet(SS, Utils.getRectForFileName("scn_mac_rly.png"));
				mac.setPosition(CGPoint.ccp(Utils.getScaledX(280), Utils.getScaledY(70)));
				SS.addChild(mac, 1);
				
				baldwin = ASprite.createWithSheet(SS, Utils.getRectForFileName("scn_bld.png"));
				// x = 100 scaled − w places Baldwin one screen left of his spot at 100.
				baldwin.setPosition(CGPoint.ccp(Utils.getScaledX(100) - w, Utils.getScaledY(67)));
				SS.addChild(baldwin, 1);
				baldwin.setVisible(false);
				
				bubble[0] = SpeechBubble.speechBubbleWithDelegate(this, Utils.getScaledVal(250), 4, "That\u2019s the way to do it, lad! Rally the troops and build up our defenses!");
				bubble[0].setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
				cinematic.addChild(bubble[0], 4);
				bubble[0].setPosition(Utils.getScaledX(35), Utils.getScaledY(130));
				
				bubble[1] = SpeechBubble.speechBubbleWithDelegate(this, Utils.getScaledVal(250), 4, "Get each set of recruits into formation and they will head off for training.");
				bubble[1].setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
				cinematic.addChild(bubble[1], 4);
				bubble[1].setPosition(Utils.getScaledX(35), Utils.getScaledY(130));
				
				bubble[2] = SpeechBubble.speechBubbleWithDelegate(this, Utils.getScaledVal(250), 4, "Be as quick as you can, lad! Nephridus and the Wormwits are coming!");
				bubble[2].setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
				cinematic.addChild(bubble[2], 4);
				bubble[2].setPosition(Utils.getScaledX(35), Utils.getScaledY(130));
				break;
			case STORY_VICTORY:
				CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
				
				String filePath = Utils.getBackgroundFileName("bg_vic", "png");
				
				// Screens at least 800 wide use a fixed 400×640 image scaled by width/400 and
				// height/640. For example, 800×1280 gives a scale of 2.0 on both axes. Other
				// screens go through the Utils scale helpers.
				if(Utils.screenSize.width >= 800.0f)
				{
					filePath = "bg_vic-400x640.png";
				}
				
				startBg = CCSprite.sprite("Image/Sprites/Backgrounds/Menus/" + filePath);
				startBg.setAnchorPoint(CGPoint.zero());
				startBg.setPosition(CGPoint.ccp(0.0f, 0.0f));
				startBg.setColor(ccColor3B.ccc3(0, 0, 0));
				
				if(Utils.screenSize.width >= 800.0f)
				{
					startBg.setScaleX(Utils.screenSize.width / 400.0f);
					startBg.setScaleY(Utils.screenSize.height / 640.0f);
				}
				else
				{
					startBg.setScaleX(Utils.getBackgroundScaleX());
					startBg.setScaleY(Utils.getBackgroundScaleY(true));
				}
				
				// Add the starting bg to layer
				cinematic.addChild(startBg);
				
				bubble[0] = SpeechBubble.speechBubbleWithDelegate(this, Utils.getScaledVal(250), 4, "You've done it, lad! You've saved Brightbough and all of Orchardia!");
				bubble[0].setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
				cinematic.addChild(bubble[0], 4);
				bubble[0].setPosition(Utils.getScaledX(35), Utils.getScaledY(100));
				
				bubble[1] = SpeechBubble.speechBubbleWithDelegate(this, Utils.getScaledVal(250), 4, "I hope we've seen the last of Nephridus and his Wormwits!");
				bubble[1].setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
				cinematic.addChild(bubble[1], 4);
				bubble[1].setPosition(Utils.getScaledX(35), Utils.getScaledY(100));
				bubble[1].flipBubble();
				
				bubble[2] = SpeechBubble.speechBubbleWithDelegate(this, Utils.getScaledVal(250), 2, "Only time will tell, lad. Only time will tell...");
				bubble[2].setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
				cinematic.addChild(bubble[2], 4);
				bubble[2].setPosition(Utils.getScaledX(35), Utils.getScaledY(100));
				
				// Both messages start at opacity 0 and are made visible at steps 3 and 4.
				message[0] = ShadowText.textCasualWithString("Congratulations! You have completed Story Mode!", Utils.getScaledSize(300, 300), CCLabel.TextAlignment.CENTER, BAMenuItem.getColor(BAMenuItem.ColorType.STANDARD_COLOR), Utils.getScaledVal(40), CGPoint.ccp(Utils.getScaledX(168), Utils.getScaledY(240)));
				cinematic.addChild(message[0]);
				message[0].setOpacity(0);
				
				message[1] = ShadowText.textCasualWithString("Try Invasion and Recruit Modes to continue your adventures in Orchardia!", Utils.getScaledSize(285, 300), CCLabel.TextAlignment.CENTER, BAMenuItem.getColor(BAMenuItem.ColorType.STANDARD_COLOR), Utils.getScaledVal(35), CGPoint.ccp(Utils.getScaledX(168), Utils.getScaledY(240)));
				cinematic.addChild(message[1]);
				message[1].setOpacity(0);
				
				// The selector name resolves to the doneSpeech(Object) overload, which advances
				// the step just as a finished bubble does.
				nextButton = BAMenuItem.itemWithText("", Utils.getScaledVal(22), BAMenuItem.ButtonType.NEXT_BUTTON, this, "doneSpeech");
				cinematic.addChild(nextButton);
				nextButton.setPosition(CGPoint.ccp(Utils.getScaledWidth() - Utils.getScaledX(20), Utils.getScaledY(20)));
				break;
			case RESCUE_VICTORY:
				CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
				
				// filePath was declared in the STORY_VICTORY case. Switch cases share one scope,
				// so here it is only reassigned.
				filePath = Utils.getBackgroundFileName("bg_vic", "png");
				
				if(Utils.screenSize.width >= 800.0f)
				{
					filePath = "bg_vic-400x640.png";
				}
				
				startBg = CCSprite.sprite("Image/Sprites/Backgrounds/Menus/" + filePath);
				startBg.setAnchorPoint(CGPoint.zero());
				startBg.setPosition(CGPoint.zero());
				startBg.setColor(ccColor3B.ccc3(0, 0, 0));
				
				if(Utils.screenSize.width >= 800.0f)
				{
					startBg.setScaleX(Utils.screenSize.width / 400.0f);
					startBg.setScaleY(Utils.screenSize.height / 640.0f);
				}
				else
				{
					startBg.setScaleX(Utils.getBackgroundScaleX());
					startBg.setScaleY(Utils.getBackgroundScaleY(true));
				}
				
				// Add the starting bg to layer
				cinematic.addChild(startBg);
				
				bubble[0] = SpeechBubble.speechBubbleWithDelegate(this, Utils.getScaledVal(250), 4, "Good show, lad! Those recruits are trained and ready to fight!");
				bubble[0].setAnchorPoint(CGPoint.ccp(0.5f, 0.0f));
				cinematic.addChild(bubble[0], 4);
				bubble[0].setPosition(CGPoint.ccp(Utils.getScaledX(35), Utils.getScaledY(130)));
				
				break;
		}
		
		addChild(cinematic);
		
		// Cinematic controls
		skipItem = BAMenuItem.itemWithText("", Utils.getScaledVal(22), BAMenuItem.ButtonType.SKIP_BUTTON, this, "doneCinematic");
		CCMenu menu = CCMenu.menu(skipItem);
		menu.alignItemsVertically(-Utils.getScaledVal(15));
		menu.setPosition(CGPoint.ccp(w - Utils.getScaledVal(20), Utils.getScaledVal(20)));
		addChild(menu);
	}
	
	@Override
	public void onEnter()
	{
		super.onEnter();

		// The skip button is shown only once a launch count is above 1. The count is 0 on the
		// first viewing and 1 on the second, so skip first appears on the third. Each case also
		// starts its music, and play is then scheduled one second out.
		switch (type)
		{
			case STORY_INTRO:
				if(SaveDataHandler.loadIntegerForKey("launch_count_story", 0) > 1) skipItem.noIntroWithDelay(1.0f);
				SoundManager.resumeBGM(SoundManager.BGM_MNU);
				break;
			case INVASION_INTRO:
				if(SaveDataHandler.loadIntegerForKey("launch_count_invasion", 0) > 1) skipItem.noIntroWithDelay(1.0f);
				SoundManager.resumeBGM(SoundManager.BGM_BOS);
				break;
			case RESCUE_INTRO:
				if(SaveDataHandler.loadIntegerForKey("launch_count_rescue", 0) > 1) skipItem.noIntroWithDelay(1.0f);
				SoundManager.resumeBGM(SoundManager.BGM_BOS);
				break;
			case STORY_VICTORY:
				SoundManager.resumeBGM(SoundManager.BGM_MNU);
				break;
		}
		
		// Schedule the first part
		schedule("play", 1.0f);
	}
	
	/**
	 * Wraps the phase 0→1→2→3→0. Every crawl and rotate callback shares this counter.
	 */
	private void incrementAnimateCycle()
	{
		animateCycle++;
		if(animateCycle >= ANIMATION_CYCLE) animateCycle = 0;
	}
	
	/**
	 * With sapCycle at 0, the first tick clamps it to 1. Ticks one to four show sap frames 1 to 4,
	 * and the fifth shows frame 05 and advances the step. At 0.1 s per tick, that is about 0.5 s.
	 */
	public void sapCrack(float dt)
	{
		if(sapCycle < 1) sapCycle = 1;
		if(sapCycle < 5)
		{
			sap.setTextureRect(Utils.getRectForFileName("scn_sap" + Utils.getIntPath(sapCycle) + ".png"));
			sapCycle++;
		}
		else
		{
			sap.setTextureRect(Utils.getRectForFileName("scn_sap05.png"));
			unschedule("sapCrack");
			showView++;
			this.play();
		}
	}
	
	/**
	 * Slots are null-checked because STORY_INTRO fills only five of the eighteen.
	 */
	public void showAllWorms()
	{
		for(int i=0; i<MAX_BAD_WRMS; i++) if(badWrm[i] != null) badWrm[i].setVisible(true);
	}
	
	/**
	 * Runs a 0.5 s wait, a 3 s move by a scaled (0, distance), then showAllWorms, all on the worm
	 * sheet, so every worm moves together.
	 */
	private void moveWormUp(int distance)
	{
		CCCallFunc callFunc = CCCallFunc.action(this, "showAllWorms");
		CCIntervalAction delayTime = CCDelayTime.action(0.5f);
		CCIntervalAction move = CCMoveBy.action(3.0f, Utils.getScaledCGPoint(0.0f, distance));
		wormSS.runAction(CCSequence.actions(delayTime, move, callFunc));
	}
	
	/**
	 * Indexes at or above the cycle length fall back to frame 0.
	 */
	private void wormAnimate(ASprite wrm, boolean good, int next)
	{
		if(next >= ANIMATION_CYCLE) next = 0;
		
		if(good) wrm.setTextureRect(goodWrmFrame[next]);
		else wrm.setTextureRect(badWrmFrame[next]);
	}
	
	/**
	 * Advances the shared phase, then shows the matching good-worm frame.
	 */
	public void crawlGood(float dt)
	{
		incrementAnimateCycle();
		
		wormAnimate(goodWrm, true, animateCycle);
	}
	
	/**
	 * Advances the shared phase once per tick and gives every existing bad worm the same frame, so
	 * they crawl in step.
	 */
	public void crawlBad(float dt)
	{
		incrementAnimateCycle();
		
		for(int i=0; i<MAX_BAD_WRMS; i++)
		{
			if(badWrm[i] != null)
			{
				wormAnimate(badWrm[i], false, animateCycle);
			}
		}
	}
		
	// Function for rotting objects over regular sprites
	private void rot(CCNode obj, float dt, int scale, String fileName)
	{
		// Starts with an empty rectangle, so it shows nothing until the animation sets its frames.
		// It is centred on the target and scaled by scale.
		ASprite rot = ASprite.createWithSheet(fxSS, CGRect.make(0.0f, 0.0f, 0.0f, 0.0f));
		rot.setScale(scale);
		rot.setPosition(obj.getPosition());
		fxSS.addChild(rot);
		
		String animName = "rotPop";
		
		// The 18-frame animation is built once and then reused from the shared cache under the
		// name rotPop.
		CCAnimation anim = CCAnimationCache.sharedAnimationCache().animationByName(animName);
		
		if(anim == null)
		{
			anim = CCAnimation.animation(animName, 0.035f);
			
			for(int i=0; i<ROT_FRAME_NUM; i++)
			{
				anim.addFrame(fxSS.getTexture(), rotFrames[i]);
			}
			
			// Add to the cache so we can access it later
			CCAnimationCache.sharedAnimationCache().addAnimation(anim, animName);
		}
		
		// Bumped before the effect runs, so the play call at its end runs the next step.
		showView++;
		
		// false: the animation does not restore the sprite's original frame afterwards.
		CCAnimate effectAnimation = CCAnimate.action(anim, false);
		CCInstantAction callFunc = CCCallFunc.action(this, "play");
		CCInstantAction set = CCSetTextureRect.action(Utils.getRectForFileName(fileName));
		CCIntervalAction delay = CCDelayTime.action(dt);
		
		// After dt, the target swaps to its rotted frame. The effect sprite waits the same time on
		// its own copy of the delay, plays the animation, then calls play.
		obj.runAction(CCSequence.actions(delay, set));
		rot.runAction(CCSequence.actions(delay.copy(), effectAnimation, callFunc));
		
		SoundManager.playSoundEffect(SoundManager.SFX_ROT, 0.05f);
	}
	
	private void rotate(ASprite item, int degrees)
	{
		// Over four calls the phase runs 0, 1, 2, 3, giving rotations of 0, +degrees, 0, −degrees:
		// a wobble. The shared counter moves after each call.
		switch(animateCycle)
		{
			case 1:
				item.setRotation(degrees);
				break;
			case 3:
				item.setRotation(-degrees);
				break;
			default:
				item.setRotation(0.0f);
				break;
		}
		incrementAnimateCycle();
	}
	
	public void rotateSap(float dt)
	{
		rotate(sap, 5);
	}
	
	public void rotateGreenApple(float dt)
	{
		rotate(apple[1], 15);
	}
	
	public void rotateGoldApple(float dt)
	{
		rotate(apple[2], 15);
	}
	
	public void rotateRedApple(float dt)
	{
		rotate(apple[0], 30);
	}
	
	public void rotateMac(float dt)
	{
		rotate(mac, 5);
	}
	
	private void introFadeIn(CCSprite sprite)
	{
		// A tint-by of +255 on each channel over 1 s. Sprites started at black end at full colour.
		sprite.runAction(CCTintBy.action(1.0f, ccColor3B.ccc3(255, 255, 255)));
	}
	
	/**
	 * Scheduled selectors receive the frame delta. This overload serves schedule, while CCCallFunc
	 * calls the no-argument play.
	 */
	public void play(float dt)
	{
		play();
	}

	/**
	 * Callback from panCamera. Each finished pan advances one step.
	 */
	@Override
	public void panDidFinish()
	{
		showView++;
		this.play();
	}
	
	/**
	 * SpeechBubbleDelegate callback. Each call advances one step.
	 */
	@Override
	public void doneSpeech()
	{
		showView++;
		this.play();
	}
	
	/**
	 * Target of the next button's selector, which passes the sender.
	 */
	public void doneSpeech(Object sender)
	{
		doneSpeech();
	}

	/**
	 * Clears all schedules before leaving, so no crawl or rotate tick runs during the transition.
	 */
	public void donePlay(float dt)
	{
		this.unschedule("donePlay");
		this.unscheduleAllSelectors();
		
		doneCinematic();
	}
	
	/**
	 * Target of the skip button's selector.
	 */
	public void doneCinematic(Object sender)
	{
		doneCinematic();
	}
	
	/**
	 * Stops every selector and action on the layer, the camera, the bubbles and the effects before
	 * replacing the scene. This keeps any pending play, panDidFinish or doneSpeech callback from
	 * running after the switch. RESCUE_VICTORY takes the default branch to the title screen.
	 */
	private void doneCinematic()
	{
		this.unschedule("donePlay");
		
		this.unscheduleAllSelectors();
		this.stopAllActions();
		
		panCamera.unscheduleAllSelectors();
		panCamera.stopAllActions();
		
		for(int i=0; i<MAX_SPEECH; i++)
		{
			if(bubble[i] != null)
			{
				bubble[i].stopAllActions();
				bubble[i].unscheduleAllSelectors();
			}
		}
		
		// A rot effect still running would call play when it ends.
		if(fxSS != null && fxSS.getChildren() != null)
			for(CCNode child : fxSS.getChildren())
				child.stopAllActions();
		
		this.setIsTouchEnabled(false);

		switch (type)
		{
			// The launch counter is raised only when an intro ends, whether by finishing or by
			// skipping, and onEnter reads it to decide whether to show skip.
			case STORY_INTRO:
				CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, InterstitialLayer.sceneForOverworld(BoardManager.PlayMode.STORY_MODE, OverworldLayer.getLastRegionFor(OverworldLayer.MapType.STORY_MAP))));
				SaveDataHandler.saveIntegerForKey("launch_count_story", SaveDataHandler.loadIntegerForKey("launch_count_story", 0) + 1);
				break;
			case INVASION_INTRO:
				CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, InterstitialLayer.sceneForOverworld(BoardManager.PlayMode.INVASION_MODE, OverworldLayer.getLastRegionFor(OverworldLayer.MapType.INVASION_MAP))));
				SaveDataHandler.saveIntegerForKey("launch_count_invasion", SaveDataHandler.loadIntegerForKey("launch_count_invasion", 0) + 1);
				break;
			case RESCUE_INTRO:
				CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, InterstitialLayer.sceneForOverworld(BoardManager.PlayMode.RESCUE_MODE, OverworldLayer.getLastRegionFor(OverworldLayer.MapType.RESCUE_MAP))));
				SaveDataHandler.saveIntegerForKey("launch_count_rescue", SaveDataHandler.loadIntegerForKey("launch_count_rescue", 0) + 1);
				break;
			case STORY_VICTORY:
				CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, InterstitialLayer.sceneForOverworld(BoardManager.PlayMode.STORY_MODE, OverworldLayer.getLastRegionFor(OverworldLayer.MapType.STORY_MAP))));
				break;
			// The only type not listed is RESCUE_VICTORY, which returns to the main title screen.
			default:
				CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, TitleLayer.sceneWithType(TitleLayer.TitleType.TITLE_MAIN)));
				break;
		}
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent event)
	{
		// Touches are only enabled from step 3 of STORY_VICTORY. There, each tap advances one
		// step, as the next button does.
		showView++;
		this.play();
		
		return true;
	}
}
