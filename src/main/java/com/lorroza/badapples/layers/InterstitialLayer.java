/*
 * Builds a short-lived scene shown between game screens: it draws a region background, shows the
 * loading dialog, purges the shared animation, rect and director caches, and then hands off to the
 * next scene through scheduled callbacks. Every public factory funnels into sceneForType, which
 * stores the transition type, play mode, region and level on a new layer.
 * onEnterTransitionDidFinish picks the first callback from the type, and each callback unschedules
 * itself so it fires once. Callbacks chain by scheduling the next one: prepareBoard then
 * changeScene into the game, or unloadBoardManager then startTitle, quit or victory.
 */
package com.lorroza.badapples.layers;

import android.app.ProgressDialog;

import com.lorroza.badapples.Config;
import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.BoardManager.PlayMode;
import com.lorroza.badapples.game.BoardManager.RegionType;
import com.lorroza.badapples.game.HelpManager;
import com.lorroza.badapples.layers.CinematicLayer.CinematicType;
import com.lorroza.badapples.layers.OverworldLayer.MapType;
import com.lorroza.badapples.layers.TitleLayer.TitleType;
import com.lorroza.badapples.ui.Background;
import com.lorroza.badapples.utils.DialogHandler;
import com.lorroza.badapples.utils.cocosplus.CCAnimationCache;
import com.lorroza.badapples.utils.cocosplus.CCTransitionFade;
import com.lorroza.badapples.utils.cocosplus.CCTransitionLeaves;
import com.lorroza.badapples.utils.cocosplus.CGRectCacheHandler;
import com.lorroza.badapples.utils.sounds.SoundManager;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;

public class InterstitialLayer extends CCLayer {

	ProgressDialog dialog;
	
	private TransitionType type;
	private PlayMode mode;
	private RegionType region;
	/**
	 * Meaning depends on mode: a level number for story and rescue, 0 for a normal invasion, -100
	 * for an invasion loaded from user defaults, and for title transitions 1 selects the upgrade
	 * title in lite builds.
	 */
	private int level;
	
	/*
	 * For transitioning TO a new level or region
	 */
	public static CCScene sceneForStoryRegion(RegionType region, int level) {
		return sceneForType(TransitionType.TRANSITION_IN, PlayMode.STORY_MODE, region, level);
	}
	
	public static CCScene sceneForRecruitRegion(RegionType region, int level) {
		return sceneForType(TransitionType.TRANSITION_IN, PlayMode.RESCUE_MODE, region, level);
	}
	
	public static CCScene sceneForInvasionRegion(RegionType region) {
		return sceneForType(TransitionType.TRANSITION_IN, PlayMode.INVASION_MODE, region, 0);
	}
	
	public static CCScene sceneForInvasionUserDefaultsForRegion(RegionType region) {
		// A negative level fails prepareBoard's level >= 0 check, so the board is configured from
		// user defaults rather than from this region.
		return sceneForType(TransitionType.TRANSITION_IN, PlayMode.INVASION_MODE, region, -100);
	}
	
	public static CCScene sceneForTutorial() {
		// REGION_3 only chooses the background here; prepareBoard ignores region for the tutorial.
		return sceneForType(TransitionType.TRANSITION_IN, PlayMode.TUTORIAL_MODE, RegionType.REGION_3, 0);
	}
	
	/*
	 * For transitioning FROM a level or region
	 */
	
	public static CCScene sceneForOverworld(PlayMode mode, RegionType region) {
		return sceneForType(TransitionType.TRANSITION_MAP, mode, region, 0);
	}
	
	public static CCScene sceneForCinematic(PlayMode mode, RegionType region) {
		return sceneForType(TransitionType.TRANSITION_CINEMA, mode, region, 0);
	}
	
	public static CCScene sceneForQuitFrom(PlayMode mode, RegionType region) {
		return sceneForType(TransitionType.TRANSITION_OUT, mode, region, 0);
	}
	
	public static CCScene sceneForVictoryFrom(PlayMode mode, RegionType region) {
		return sceneForType(TransitionType.TRANSITION_VICTORY, mode, region, 0);
	}
	
	public static CCScene sceneForTitleUpgrade(boolean upgrade, RegionType region) {
		// The upgrade flag travels in the level slot as 1 or 0 and is read back by startTitle.
		return sceneForType(TransitionType.TRANSITION_TITLE, PlayMode.STORY_MODE, region, (upgrade ? 1 : 0));
	}
	
	/*
	 * Actual factory method for building the scene...
	 */
	
	private static CCScene sceneForType(TransitionType type, PlayMode mode, RegionType region, int level) {
		CCScene scene = CCScene.node();
		
		InterstitialLayer layer = new InterstitialLayer(type, mode, region, level);
		scene.addChild(layer);
		
		return scene;
	}
	
	public InterstitialLayer(TransitionType type, PlayMode mode, RegionType region, int level) {
		
		// Music stops as soon as the scene is built, before the outgoing screen's transition runs.
		SoundManager.stopBGM();
		
		this.type = type;
		this.mode = mode;
		this.region = region;
		this.level = level;
	}

	@Override
	public void onEnter() {
		
		// isGame chooses the background variant: map, cinema, and title with no live board use the
		// non-game look, while a title transition that leaves a running game keeps the game
		// background.
		boolean isGame = true;
		if (type == TransitionType.TRANSITION_MAP 
				|| (type == TransitionType.TRANSITION_TITLE && BoardManager.safeBoardManager() == null) 
				|| type == TransitionType.TRANSITION_CINEMA) {
			isGame = false;
		}
		
		// Map and cinema transitions leave the current music alone; a title transition stops it
		// only when leaving a game.
		switch (this.type) {
		case TRANSITION_IN:
			SoundManager.stopBGM();
			break;
		case TRANSITION_TITLE:
			if (BoardManager.safeBoardManager() != null) {
				SoundManager.stopBGM();
			}
			break;
		case TRANSITION_OUT:
		case TRANSITION_VICTORY:
			SoundManager.stopBGM();
			break;
		}
		
		// Any region not listed here gets no background.
		switch (this.region) {
		case REGION_1:
		case REGION_2:
		case REGION_3:
		case REGION_TUTORIAL:
			Background b = Background.backgroundForRegion(this.region, isGame);
			this.addChild(b);
			break;
		}
		
		// The background is added before super.onEnter so it is entered along with the layer's
		// other children.
		super.onEnter();
	}

	@Override
	public void onEnterTransitionDidFinish() {
		
		// The dialog stays up until the callback that replaces this scene, or unloadBoardManager,
		// calls stopLoading.
		DialogHandler.startLoading();
		
		super.onEnterTransitionDidFinish();
		
		// Scheduling defers the heavy work to a later frame instead of running it inside this
		// callback; the delays are 0.1s for board setup, 0.025s for the map and 0.015s otherwise.
		switch (this.type) {
		case TRANSITION_IN:
			this.schedule("prepareBoard", 0.1f);
			break;
		case TRANSITION_OUT:
		case TRANSITION_VICTORY:
			this.schedule("unloadBoardManager", 0.015f);
			break;
		case TRANSITION_TITLE:
			if (BoardManager.safeBoardManager() != null) {
				this.schedule("unloadBoardManager", 0.015f);
			} else {
				this.schedule("startTitle", 0.015f);
			}
			break;
		case TRANSITION_CINEMA:
			this.schedule("startCinema", 0.015f);
			break;
		case TRANSITION_MAP:
			this.schedule("startMap", 0.025f);
			break;
		}
		
		// These purges run right away, before any scheduled callback fires.
		CCAnimationCache.purgeSharedAnimationCache();
    	CGRectCacheHandler.purgeSharedRectCache();
    	CCDirector.sharedDirector().purgeCachedData();
	}
	
	public void startTitle(float dt) {
		// Unscheduling first makes this selector a one-shot callback; the same pattern is used by
		// every callback below.
		this.unschedule("startTitle");
		
		CCScene scene;
		// Only sceneForTitleUpgrade(true, ...) sets level to 1, so only that path shows the
		// upgrade title.
		if (Config.LITE_VERSION && level == 1) {
			scene = TitleLayer.sceneWithType(TitleLayer.TitleType.TITLE_UPGRADE);
		} else {
			scene = TitleLayer.sceneWithType(TitleLayer.TitleType.TITLE_MAIN);
		}
    	
    	CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, scene, true));
    	
    	DialogHandler.stopLoading();
	}
	
	public void startMap(float dt) {
		this.unschedule("startMap");
		
		CCScene scene;
		// BOSS_MODE and any mode not listed return to the story map.
		switch (this.mode) {
		case STORY_MODE:
			scene = OverworldLayer.sceneForType(MapType.STORY_MAP);
			break;
		case BOSS_MODE:
			scene = OverworldLayer.sceneForType(MapType.STORY_MAP);
			break;
		case RESCUE_MODE:
			scene = OverworldLayer.sceneForType(MapType.RESCUE_MAP);
			break;
		case INVASION_MODE:
			scene = OverworldLayer.sceneForType(MapType.INVASION_MAP);
			break;
		default:
			scene = OverworldLayer.sceneForType(MapType.STORY_MAP);
			break;
		}
    	
    	CCDirector.sharedDirector().replaceScene(scene);
    	
    	DialogHandler.stopLoading();
	}
	
	public void startCinema(float dt) {
		this.unschedule("startCinema");
		
		CCScene scene;
		// BOSS_MODE and any mode not listed play the story intro.
		switch (this.mode) {
		case STORY_MODE:
			scene = CinematicLayer.sceneForType(CinematicType.STORY_INTRO);
			break;
		case BOSS_MODE:
			scene = CinematicLayer.sceneForType(CinematicType.STORY_INTRO);
			break;
		case RESCUE_MODE:
			scene = CinematicLayer.sceneForType(CinematicType.RESCUE_INTRO);
			break;
		case INVASION_MODE:
			scene = CinematicLayer.sceneForType(CinematicType.INVASION_INTRO);
			break;
		default:
			scene = CinematicLayer.sceneForType(CinematicType.STORY_INTRO);
		}
    	
    	CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, scene));
    	
    	DialogHandler.stopLoading();
	}
	
	public void unloadBoardManager(float dt) {
    	this.unschedule("unloadBoardManager");
    	
    	// Each node is detached with cleanup before its singleton is shut down, so nothing still
    	// in the scene graph refers to the shut-down instance.
    	if (BoardManager.safeBoardManager() != null){
    		BoardManager.safeBoardManager().removeFromParentAndCleanup(true);
    		
    		BoardManager.shutdownBoardManager();
    	}
    	
    	if (HelpManager.sharedHelpManager() != null) {
    		HelpManager.sharedHelpManager().removeFromParentAndCleanup(true);
    		
    		HelpManager.shutdownHelpManager();
    	}
    	
    	// After teardown the chain continues: title goes back to startTitle, quit returns to a map
    	// and victory to a cinematic.
    	switch (this.type) {
    	case TRANSITION_TITLE:
    		this.schedule("startTitle", 0.015f);
    		break;
    	case TRANSITION_IN:
    	case TRANSITION_OUT:
    		this.schedule("quit", 0.1f);
    		break;
    	case TRANSITION_VICTORY:
    		this.schedule("victory", 0.1f);
    		break;
    	}
    	
    	CCAnimationCache.purgeSharedAnimationCache();
    	CGRectCacheHandler.purgeSharedRectCache();
    	CCDirector.sharedDirector().purgeCachedData();
        
    	// The dialog is dismissed here, before quit or victory replace the scene.
    	DialogHandler.stopLoading();
	}
    
    public void quit(float dt) {
    	this.unschedule("quit");
    	
    	CCAnimationCache.purgeSharedAnimationCache();
    	CGRectCacheHandler.purgeSharedRectCache();
    	CCDirector.sharedDirector().purgeCachedData();
    	
    	// Invasion returns to the invasion map, rescue to the rescue map, and every other mode to
    	// the story map.
    	if (mode == PlayMode.INVASION_MODE) {
    		CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, 
    				OverworldLayer.sceneForType(OverworldLayer.MapType.INVASION_MAP)));
    	} else if (mode == PlayMode.RESCUE_MODE) {
    		CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, 
    				OverworldLayer.sceneForType(OverworldLayer.MapType.RESCUE_MAP)));
    	} else {
    		CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, 
    				OverworldLayer.sceneForType(OverworldLayer.MapType.STORY_MAP)));
    	}
    }
    
    public void victory(float dt) {
    	this.unschedule("victory");
    	
    	CCAnimationCache.purgeSharedAnimationCache();
    	CGRectCacheHandler.purgeSharedRectCache();
    	CCDirector.sharedDirector().purgeCachedData();
    	
    	// Only BOSS_MODE plays the story victory; every other mode plays the rescue victory.
    	if (mode == PlayMode.BOSS_MODE) {
    		CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, 
    				CinematicLayer.sceneForType(CinematicType.STORY_VICTORY)));
    	} else {
    		CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, 
    				CinematicLayer.sceneForType(CinematicType.RESCUE_VICTORY)));
    	}
    }
	
	public void prepareBoard(float dt) {
		this.unschedule("prepareBoard");
		
		CCAnimationCache.purgeSharedAnimationCache();
    	CGRectCacheHandler.purgeSharedRectCache();
    	CCDirector.sharedDirector().purgeCachedData();
		
		// Configures the shared board for the mode, then schedules changeScene 0.1s later to load
		// the game scene.
		switch (this.mode) {	
		case STORY_MODE:
			BoardManager.sharedBoardManager().configureForStoryLevel(level, region);
			break;
			
		case INVASION_MODE:
			// An ordinal is never negative, so the choice rests on level: 0 from
			// sceneForInvasionRegion configures that region, and -100 reads user defaults.
			if (region.ordinal() >= 0 && level >= 0) {
				BoardManager.sharedBoardManager().configureForInvasionInRegion(region);
			} else {
				BoardManager.sharedBoardManager().configureForInvasionFromUserDefaults();
			}
			break;
			
		case RESCUE_MODE:
			BoardManager.sharedBoardManager().configureForRescueLevel(level, region, true);
			break;
			
		case TUTORIAL_MODE:
			// The tutorial is always configured with 1, whatever level was passed.
			BoardManager.sharedBoardManager().configureForTutorial(1);
			break;
		default:
			// No board setup for this mode: fall back to the title screen
			CCDirector.sharedDirector().replaceScene(CCTransitionFade.transition(1.5f, TitleLayer.sceneWithType(TitleType.TITLE_MAIN)));
			return;
		}
		
		// Reached only when a mode above configured the board; the default branch returns without
		// it.
		this.schedule("changeScene", 0.1f);
	}
	
	public void changeScene(float dt) {
		this.unschedule("changeScene");
		
		CCScene scene = GameLayer.scene();
		
		CCDirector.sharedDirector().replaceScene(scene);
		
		DialogHandler.stopLoading();
	}
	
	@Override
	public void cleanup() {
		// Children, including the region background, are removed with cleanup before the layer's
		// own cleanup.
		this.removeAllChildren(true);
		
		super.cleanup();
	}
	
	/**
	 * MAP, CINEMA and TITLE lead to non-game scenes, IN builds a board, and OUT and VICTORY tear
	 * one down.
	 */
	public enum TransitionType {
		TRANSITION_MAP, 
		TRANSITION_CINEMA, 
		TRANSITION_TITLE, 
		TRANSITION_IN, 
		TRANSITION_OUT, 
		TRANSITION_VICTORY
	};

}
