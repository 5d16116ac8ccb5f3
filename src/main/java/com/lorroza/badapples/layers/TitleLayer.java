/*
 * Builds the title screen as one layer holding several containers (load/upgrade, title menu,
 * stats, settings), which a CCScenePan camera slides on and off screen while `mode` records which
 * screen is active. onEnter chooses how to start from the TitleType: a delayed pan from the load
 * screen, the main menu placed directly, or the upgrade screen. Tap handlers set `mode`, turn
 * touches off and start pans; the panDidFinish delegate callback then turns touches back on for
 * whichever mode is current. Per-mode launch counts are read from SaveDataHandler at construction
 * and written back in onExit; a count of zero makes a mode's first launch play its intro cinematic
 * instead of the map.
 */
package com.lorroza.badapples.layers;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.lorroza.badapples.Config;
import com.lorroza.badapples.game.objects.ASprite;
import com.lorroza.badapples.game.records.ScoreServiceHandler;
import com.lorroza.badapples.ui.BAMenuItem;
import com.lorroza.badapples.ui.Background;
import com.lorroza.badapples.ui.SettingsMenu;
import com.lorroza.badapples.ui.ShadowText;
import com.lorroza.badapples.utils.AdMobHandler;
import com.lorroza.badapples.utils.BillingHandler;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.DialogHandler;
import com.lorroza.badapples.utils.SaveDataHandler;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.cocosplus.CCLayerPanDelegate;
import com.lorroza.badapples.utils.cocosplus.CCScenePan;
import com.lorroza.badapples.utils.cocosplus.CCTransitionLeaves;
import com.lorroza.badapples.utils.interfaces.KeyHandler;
import com.lorroza.badapples.utils.sounds.SoundManager;

import org.cocos2d.actions.ease.CCEaseSineInOut;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveBy;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

/**
 * {@link CCLayer} control for Title interface.
 * <p>
 * Contains all user interaction for title screen features such as Settings,
 * chapter selection, Awards. Will launch into a mode specific cinematic upon
 * the first selection of that mode.
 */
public class TitleLayer extends CCLayer implements CCLayerPanDelegate,
	KeyHandler {

	/**
	 * Number of gameplay items and total title items.
	 */
	public static final int GAMEPLAY_ITEM_NUM = 3;
	/**
	 * Sizes titleItem and bounds every loop over it; it equals the eight TitleItems constants,
	 * whose ordinals are the array indexes.
	 */
	public static final int TITLE_ITEM_NUM = 8;

	/**
	 * All menu items for TITLE_MAIN.
	 */
	public static enum TitleItems {
		/**
		 * The ordinals index titleItem, so the constant order is the slot order and the vertical
		 * menu order; adding a constant requires raising TITLE_ITEM_NUM.
		 */
		STORY_ITEM, INVASION_ITEM, RESCUE_ITEM, OPTIONS_ITEM, AWARDS_ITEM, SCORES_ITEM, STATS_ITEM, UPGRADE_ITEM
	}

	/**
	 * All menu modes for TITLE_MAIN.
	 */
	public static enum TitleMode {
		/**
		 * The current value steers onBackTap, HandleKeyEvent, panDidFinish, hideTitleMenuWithPan
		 * and the pan direction chosen in showTitleMenuWithPan.
		 */
		UNDEFINED_MENU, MAIN_MENU, CONTINUE_MENU, INVASION_MENU, STORY_MENU, SETTINGS_MENU, RESUME_MENU, STATS_MENU, UPGRADE_MENU
	}
	
	/**
	 * Types of title interfaces available.
	 */
	public static enum TitleType {
		/**
		 * onEnter starts TITLE_LOAD with a delayed pan off the load screen, TITLE_MAIN with the
		 * main menu placed without panning, and TITLE_UPGRADE on the upgrade screen.
		 */
		TITLE_LOAD, TITLE_MAIN, TITLE_UPGRADE
	}
	
	boolean isResumeMenu;

	// Title menu type.
	TitleType type;

	// Pan camera for title interface.
	CCScenePan panCamera;

	// TitleItems contained in menu container.
	BAMenuItem[] titleItem;

	// Exit button for upgrade menu.
	BAMenuItem downItem;

	// Market button for upgrade menu.
	BAMenuItem marketItem;

	// Exit button for statistics menu.
	BAMenuItem backItem;

	// Mode used to describe the current menu.
	TitleMode mode;

	// Launch count for each game mode.
	int gameLaunchCount;
	int storyLaunchCount;
	int invasionLaunchCount;
	int rescueLaunchCount;

	// Whether rating requests are allowed.
	boolean ratingAllowed;

	// Layer containing the background and main menu.
	CCNode titleContainer;

	// Layer containing statistics.
	CCNode statsContainer;

	// Layer containing the settings menu.
	CCNode settingsContainer;

	// Layer containing all upgrade information.
	CCNode upgradeContainer;

	// Layer containing the load screen and upgrade objects.
	CCNode loadContainer;

	// Background contained within Title Main
	Background bg;

	// Statistics layer contained within game.
	StatLayer statLayer;

	String appData;

	ASprite arcadePowerup, arcadePowerup_top;

	// Plank logo sprite in title background.
	ASprite plank;

	// items in the menu
	CCMenu titleMenu;

	/**
	 * Returns a scene holding the TitleLayer specified by the {@link TitleType}.
	 * 
	 * @param ptype
	 *            The type of Layer to return.
	 */
	public static CCScene sceneWithType(TitleType ptype) {
		// The constructor is protected, so callers outside the package get a layer only through
		// this method, wrapped in a new scene.
		CCScene scene = CCScene.node();
		CCLayer layer = new TitleLayer(ptype);
		scene.addChild(layer);
		return scene;
	}

	/**
	 * Class constructor that describes title game interface based on the
	 * provided TitleType.
	 * 
	 * @param ptype
	 *            The type of Layer to construct.
	 */
	protected TitleLayer(TitleType ptype) {
		super();

		// Set TitleType
		type = ptype;

		// Initialize memory up stored for TitleItems.
		titleItem = new BAMenuItem[TITLE_ITEM_NUM];

		// Initialize camera manager.
		panCamera = CCScenePan.scenePanWithDelegate(this);
		addChild(panCamera);

		// Retrieve launch counts.
		gameLaunchCount = SaveDataHandler.loadIntegerForKey("launch_count_game", 0);
		// Missing keys default to 0, which makes the matching tap handler play the intro
		// cinematic; ratingAllowed defaults to true.
		storyLaunchCount = SaveDataHandler.loadIntegerForKey("launch_count_story", 0);
		invasionLaunchCount = SaveDataHandler.loadIntegerForKey("launch_count_invasion", 0);
		rescueLaunchCount = SaveDataHandler.loadIntegerForKey("launch_count_rescue", 0);
		ratingAllowed = SaveDataHandler.loadBooleanForKey("allowRating", true);

		// Prepare Container which will contain all load related objects.
		loadContainer = CCNode.node();
		loadContainer.setPosition(CGPoint.zero());
		// Z orders put the load container at the back, title and stats at 1, settings at 2, and
		// the plank logo at 5 so it draws over every container.
		addChild(loadContainer, 0);

		// Prepare Container which will contain all title menu objects.
		titleContainer = CCNode.node();
		titleContainer.setPosition(CGPoint.zero());
		addChild(titleContainer, 1);
		titleContainer.setVisible(false);

		// Prepare Container which will contain all stats menu objects.
		statsContainer = CCNode.node();
		// Stats starts one scaled screen width to the left and settings one screen height below,
		// off screen, until a pan brings them in.
		statsContainer.setPosition(CGPoint.ccp(-Utils.getScaledWidth(), 0.0f));
		addChild(statsContainer, 1);
		statsContainer.setVisible(false);

		// Prepare Container which will contain all settings menu objects.
		settingsContainer = CCNode.node();
		settingsContainer.setPosition(CGPoint.ccp(0.0f, -Utils.getScaledHeight()));
		addChild(settingsContainer, 2);
		settingsContainer.setVisible(false);

		// Set up and add load sprites to container.
		setupLoadLayer();

		// Create extra layer for upgrade screen.
		if (Config.LITE_VERSION) {
			// Prepare Container which will contain all upgrade objects.
			upgradeContainer = CCNode.node();
			upgradeContainer.setPosition(CGPoint.zero());
			// The upgrade screen is a child of loadContainer, so panning loadContainer moves it
			// too; outside lite builds upgradeContainer, downItem and marketItem stay null.
			loadContainer.addChild(upgradeContainer);
			upgradeContainer.setVisible(false);

			// Set up and add upgrade sprites to container.
			setupUpgradeLayer();
		}

		// Initialize background loop for title.
		bg = Background.backgroundForMainMenu();
		bg.setAnchorPoint(CGPoint.zero());
		titleContainer.addChild(bg);

		// Initialize statistics overlay for title background.
		statLayer = StatLayer.createLayer();
		statLayer.setAnchorPoint(CGPoint.zero());
		statsContainer.addChild(statLayer);

		// Add plank logo to the layer.
		plank = ASprite.createWithFile(Utils.getFileName("Image/Sprites/Titles/title_main", "png"));
		plank.getTexture().setAliasTexParameters();
		addChild(plank, 5);
		plank.setVisible(false);
		// The scaled (160, 240) point is the start; the resting title position is 185 scaled units
		// higher, reached by the slide action or set directly in showTitleMenuWithPan.
		plank.setPosition(Utils.getScaledCGPoint(160.0f, 240.0f));
		plank.setVisible(true);

		// Create menu items.
		titleItem[TitleItems.STORY_ITEM.ordinal()] = BAMenuItem.itemWithText("Story", 22, BAMenuItem.ButtonType.NORMAL_BUTTON, this, "onStoryTap");
		titleItem[TitleItems.STORY_ITEM.ordinal()].setRotation(3.0f);
		titleItem[TitleItems.STORY_ITEM.ordinal()].setAnchorPoint(CGPoint.ccp(.68f, .5f));

		titleItem[TitleItems.INVASION_ITEM.ordinal()] = BAMenuItem.itemWithText("Invasion", 22, BAMenuItem.ButtonType.NORMAL_BUTTON, this, "onInvasionTap");
		titleItem[TitleItems.INVASION_ITEM.ordinal()].setRotation(-2.0f);
		titleItem[TitleItems.INVASION_ITEM.ordinal()].setAnchorPoint(CGPoint.ccp(.35f, .5f));

		titleItem[TitleItems.RESCUE_ITEM.ordinal()] = BAMenuItem.itemWithText("Recruit", 22, BAMenuItem.ButtonType.NORMAL_BUTTON, this, "onRescueTap");
		titleItem[TitleItems.RESCUE_ITEM.ordinal()].setRotation(3.0f);
		titleItem[TitleItems.RESCUE_ITEM.ordinal()].setAnchorPoint(CGPoint.ccp(.65f, .5f));

		titleItem[TitleItems.OPTIONS_ITEM.ordinal()] = BAMenuItem.itemWithText("Options", 22, BAMenuItem.ButtonType.NORMAL_BUTTON, this, "onOptionsTap");
		titleItem[TitleItems.OPTIONS_ITEM.ordinal()].setRotation(-2.0f);
		titleItem[TitleItems.OPTIONS_ITEM.ordinal()].setAnchorPoint(CGPoint.ccp(.40f, .5f));

		// Awards and Leaderboards invoke their selectors on the shared ScoreServiceHandler rather
		// than on this layer.
		titleItem[TitleItems.AWARDS_ITEM.ordinal()] = BAMenuItem.itemWithText("Awards", 22, BAMenuItem.ButtonType.NORMAL_BUTTON, ScoreServiceHandler.sharedScoreServiceHandler(), "onAwardsTap");
		titleItem[TitleItems.AWARDS_ITEM.ordinal()].setRotation(3.0f);
		titleItem[TitleItems.AWARDS_ITEM.ordinal()].setAnchorPoint(CGPoint.ccp(.65f, .5f));

		titleItem[TitleItems.SCORES_ITEM.ordinal()] = BAMenuItem.itemWithText("Leaderboards", 22, BAMenuItem.ButtonType.NORMAL_BUTTON, ScoreServiceHandler.sharedScoreServiceHandler(), "onScoresTap");
		titleItem[TitleItems.SCORES_ITEM.ordinal()].setRotation(-2.0f);
		titleItem[TitleItems.SCORES_ITEM.ordinal()].setAnchorPoint(CGPoint.ccp(.45f, .5f));

		// Stats menu item.
		titleItem[TitleItems.STATS_ITEM.ordinal()] = BAMenuItem.itemWithText("", 22, BAMenuItem.ButtonType.STAT_BUTTON, this, "onStatsTap");
		titleItem[TitleItems.STATS_ITEM.ordinal()].setAnchorPoint(CGPoint.ccp(1.45f, .5f));

		// Upgrade menu item.
		if (Config.LITE_VERSION) {
			// Outside lite builds this slot stays null, and every loop over titleItem skips null
			// entries.
			titleItem[TitleItems.UPGRADE_ITEM.ordinal()] = BAMenuItem.itemWithText("Upgrade", 22, BAMenuItem.ButtonType.NORMAL_BUTTON, this, "onUpgradeTap");
			titleItem[TitleItems.UPGRADE_ITEM.ordinal()].setAnchorPoint(CGPoint.ccp(.1f, -.7f));
		}

		// Add items to menu.
		titleMenu = CCMenu.menu();
		for (int i = 0; i < TITLE_ITEM_NUM; i++) {
			if (titleItem[i] != null) {
				titleMenu.addChild(titleItem[i], 0);
			}
		}

		// Align Vertically
		titleMenu.alignItemsVertically(Utils.getScaledY(-10.0f));
		titleMenu.setPosition(Utils.getScaledCGPoint(160.0f, 180.0f));
		titleContainer.addChild(titleMenu, 1);

		// Set up settings menu.
		if (SettingsMenu.sharedSettingsMenu().getParent() != null) {
			// The settings menu is a shared instance reused across scenes, so it is detached from
			// any earlier parent before being added here.
			SettingsMenu.sharedSettingsMenu().getParent().removeChild(SettingsMenu.sharedSettingsMenu(), true);
		}
		SettingsMenu.sharedSettingsMenu().setGroundOverlay(SettingsMenu.GroundType.MAIN_GROUND);
		SettingsMenu.sharedSettingsMenu().hide();
		settingsContainer.addChild(SettingsMenu.sharedSettingsMenu(), 1);

		// Back button for stats menu.
		backItem = BAMenuItem.itemWithText("", 0, BAMenuItem.ButtonType.BACK_BUTTON, this, "onBackTap");
		CCMenu menu = CCMenu.menu(backItem);
		// The negative x scale mirrors the back button horizontally at the current scale.
		backItem.setScaleX(-1.0f * Utils.getScale());
		backItem.noIntroWithDelay(0.0f);
		menu.setPosition(CGPoint.ccp(Utils.getScaledWidth() - Utils.getScaledX(25.0f), Utils.getScaledY(25.0f)));
		statsContainer.addChild(menu, 6);

		ScoreServiceHandler.sharedScoreServiceHandler().activeLeaderboard = null;

		// Undefined mode by default.
		mode = TitleMode.UNDEFINED_MENU;
	}

	/**
	 * Touch dispatch stays off until onEnterTransitionDidFinish or panDidFinish turns it back on;
	 * the load type waits 0.4 s before startMenu pans in the menu.
	 */
	public void onEnter() {
		super.onEnter();

		// Resume menu music and block touches.
		SoundManager.resumeBGM(SoundManager.BGM_MNU);
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);

		// Mark the title screen as initialized.
		DLog.e("Setting TITLE_INITILIAZED is true");
		Config.TITLE_INITIALIZED = true;
		
		// Start the menu depending on the title type.
		switch(type) {
		case TITLE_LOAD:
			schedule("startMenu",0.4f);
			break;
		case TITLE_MAIN:
			showTitleMenuWithPan(false);
			break;
		case TITLE_UPGRADE:
			showUpgradeMenuPan(false);
			break;
		}
	}

	/**
	 * For TITLE_LOAD, touches stay off here and are enabled only when the pan started by startMenu
	 * finishes.
	 */
	public void onEnterTransitionDidFinish() {
		if (type != TitleType.TITLE_LOAD) {
			CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
		}
		super.onEnterTransitionDidFinish();
	}

	/**
	 * Detaches the shared settings menu and clears its exit target so it no longer calls back into
	 * this layer; the game launch count was already saved in startMenu.
	 */
	public void onExit() {
		if (SettingsMenu.safeSettingsMenu() != null && SettingsMenu.safeSettingsMenu().getParent() != null) {
			SettingsMenu.safeSettingsMenu().getParent().removeChild(SettingsMenu.safeSettingsMenu(), true);
		}

		SaveDataHandler.saveIntegerForKey("launch_count_story", storyLaunchCount);
		SaveDataHandler.saveIntegerForKey("launch_count_invasion", invasionLaunchCount);
		SaveDataHandler.saveIntegerForKey("launch_count_rescue", rescueLaunchCount);
		SaveDataHandler.saveBooleanForKey("allowRating", ratingAllowed);

		if (SettingsMenu.safeSettingsMenu() != null) {
			SettingsMenu.safeSettingsMenu().setExitInvocationTarget(null, null);
			SettingsMenu.safeSettingsMenu().hideGroundOverlay();
		}
		super.onExit();
	}

	/**
	 * Unscheduling makes this run once per load; because mode is still UNDEFINED_MENU,
	 * showTitleMenuWithPan picks PAN_DOWN and pans away from the load screen.
	 */
	public void startMenu(float dt) {

		gameLaunchCount++;
		SaveDataHandler.saveIntegerForKey("launch_count_game", gameLaunchCount);

		unschedule("startMenu");
		showTitleMenuWithPan(true);
	}

	/**
	 * The default alpha pixel format is a static setting, so it also applies to textures loaded
	 * later elsewhere.
	 */
	private void setupLoadLayer() {
		// Prepare texture format and bit depth
		CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);

		// Load screen background.
		CCSprite bg_load = CCSprite.sprite(Utils.getBackgroundFileName("Image/Sprites/Backgrounds/Menus/bg_load", "png"));
		bg_load.getTexture().setAliasTexParameters();
		bg_load.setPosition(CGPoint.zero());
		bg_load.setAnchorPoint(CGPoint.zero());
		bg_load.setScaleX(Utils.getBackgroundScaleX());
		bg_load.setScaleY(Utils.getBackgroundScaleY(true));
		loadContainer.addChild(bg_load, 0);
	}

	/**
	 * The direction comes from the previous mode: UNDEFINED_MENU or UPGRADE_MENU gives PAN_DOWN,
	 * STATS_MENU gives PAN_RIGHT, anything else (settings) gives PAN_UP. Touch dispatch stays off
	 * until panDidFinish.
	 */
	private void showTitleMenuWithPan(boolean showPan) {
		titleContainer.setVisible(true);
		settingsContainer.setVisible(true);
		TitleMode wasMode = mode;
		mode = TitleMode.MAIN_MENU;

		CCScenePan.PanDirection dir = CCScenePan.PanDirection.PAN_UP;
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);

		if (wasMode == TitleMode.UNDEFINED_MENU || wasMode == TitleMode.UPGRADE_MENU) {
			dir = CCScenePan.PanDirection.PAN_DOWN;
		} else if (wasMode == TitleMode.STATS_MENU) {
			dir = CCScenePan.PanDirection.PAN_RIGHT;
		}

		// Place everything directly without panning.
		if (!showPan) {
			// Full builds discard the load container on the first direct show; lite builds keep it
			// hidden for the upgrade screen.
			if (!Config.LITE_VERSION) {
				removeChild(loadContainer, true);
				loadContainer = null;
			} else {
				loadContainer.setVisible(false);
				upgradeContainer.setVisible(false);
			}

			// Without panning, containers snap to their resting places: stats one width to the
			// left, title at the origin, load one height above.
			statsContainer.setPosition(CGPoint.ccp(-Utils.getScaledWidth(), 0.0f));
			titleContainer.setPosition(CGPoint.ccp(0.0f, 0.0f));
			if (loadContainer != null) {
				loadContainer.setPosition(CGPoint.ccp(0.0f, Utils.getScaledHeight()));
			}

			// Show the plank in its final position.
			BAMenuItem.showPlank(plank, BAMenuItem.SlideDirection.SLIDE_LEFT, false, 0.0f);
			plank.setPosition(CGPoint.ccp(Utils.getScaledX(160.0f), Utils.getScaledY(240.0f) + Utils.getScaledY(185.0f)));

			for (int i = 0; i < TITLE_ITEM_NUM; i++) {
				if (titleItem[i] != null) {
					titleItem[i].noIntroWithDelay(0.0f);
				}
			}

		} else {
			// Title starts one screen height below its rest and settings two below, keeping their
			// stacking while all three containers pan together.
			if (dir == CCScenePan.PanDirection.PAN_DOWN) {
				loadContainer.setVisible(true);
				titleContainer.setPosition(CGPoint.ccp(0.0f, -Utils.getScaledHeight()));

				for (int i = 0; i < TITLE_ITEM_NUM; i++) {
					if (titleItem[i] != null) {
						titleItem[i].noIntroWithDelay(0.0f);
					}
				}

				settingsContainer.setPosition(CGPoint.ccp(0.0f, -Utils.getScaledHeight() * 2));

				if (wasMode == TitleMode.UPGRADE_MENU) {
					panCamera.pan(settingsContainer, CCScenePan.PanDirection.PAN_DOWN);
				} else {
					// Animate Logo.
					CCIntervalAction slideTitle;
					// On the first entry from the load screen, the plank rises 185 scaled units
					// over 1.5 s with sine easing, ending where the direct path places it.
					slideTitle = CCEaseSineInOut.action(CCMoveBy.action(1.5f, CGPoint.ccp(0.0f, Utils.getScaledY(185.0f))));
					plank.runAction(slideTitle);
				}

				panCamera.pan(loadContainer, CCScenePan.PanDirection.PAN_DOWN);
				panCamera.pan(titleContainer, CCScenePan.PanDirection.PAN_DOWN);
				panCamera.pan(settingsContainer, CCScenePan.PanDirection.PAN_DOWN);
			} else if (dir == CCScenePan.PanDirection.PAN_RIGHT) {
				// Returning from stats moves the title pieces individually rather than
				// titleContainer, mirroring the stats branch of hideTitleMenuWithPan.
				panCamera.pan(bg, CCScenePan.PanDirection.PAN_RIGHT);
				panCamera.pan(titleMenu, CCScenePan.PanDirection.PAN_RIGHT);
				panCamera.pan(plank, CCScenePan.PanDirection.PAN_RIGHT);
				panCamera.pan(settingsContainer, CCScenePan.PanDirection.PAN_RIGHT);

			} else {
				// Returning from settings, the title container starts one screen height above its
				// rest and pans up with the plank.
				titleContainer.setPosition(CGPoint.ccp(0.0f, Utils.getScaledHeight()));

				for (int i = 0; i < TITLE_ITEM_NUM; i++) {
					if (titleItem[i] != null) {
						titleItem[i].noIntroWithDelay(0.0f);
					}
				}

				// Animate Logo.
				panCamera.pan(plank, CCScenePan.PanDirection.PAN_UP);

				// Animate Title Container.
				panCamera.pan(titleContainer, CCScenePan.PanDirection.PAN_UP);
			}
		}
	}

	/**
	 * Reads `mode`, which callers set first: onStatsTap assigns STATS_MENU, onUpgradeTap and
	 * onOptionsTap call the show method that assigns UPGRADE_MENU or SETTINGS_MENU, the last
	 * falling to the final branch.
	 */
	private void hideTitleMenuWithPan(boolean showPan) {

		// If the mode is STATS_MENU, pan out to the left.
		if (mode == TitleMode.STATS_MENU) {
			panCamera.pan(bg, CCScenePan.PanDirection.PAN_LEFT);
			panCamera.pan(titleMenu, CCScenePan.PanDirection.PAN_LEFT);
			panCamera.pan(plank, CCScenePan.PanDirection.PAN_LEFT);
			panCamera.pan(settingsContainer, CCScenePan.PanDirection.PAN_LEFT);
		}

		// If the mode is UPGRADE_MENU, pan out to the up.
		else if (mode == TitleMode.UPGRADE_MENU) {
			panCamera.pan(titleContainer, CCScenePan.PanDirection.PAN_UP);
			panCamera.pan(settingsContainer, CCScenePan.PanDirection.PAN_UP);
		} else {
			panCamera.pan(titleContainer, CCScenePan.PanDirection.PAN_DOWN);
			panCamera.pan(plank, CCScenePan.PanDirection.PAN_DOWN);
		}
	}

	/**
	 * Touches go off so a second tap during the 1.5 s transition cannot replace the scene again. A
	 * count of 0 plays the story intro; the count then becomes 1, so the next tap opens the story
	 * map. onExit stores the new count.
	 */
	public void onStoryTap(Object sender) {

		enableTouches(false);

		if (storyLaunchCount <= 0) {
			CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, CinematicLayer.sceneForType(CinematicLayer.CinematicType.STORY_INTRO)));
		} else {
			CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, OverworldLayer.sceneForType(OverworldLayer.MapType.STORY_MAP)));
		}

		++storyLaunchCount;
	}

	/**
	 * The show call runs first because it sets UPGRADE_MENU, which hideTitleMenuWithPan reads to
	 * pan the title up.
	 */
	public void onUpgradeTap(Object sender) {
		showUpgradeMenuPan(true);
		hideTitleMenuWithPan(true);
	}

	/**
	 * Same first-launch rule as onStoryTap: the invasion intro when the count is 0 or less,
	 * otherwise the invasion map.
	 */
	public void onInvasionTap(Object sender) {

		enableTouches(false);

		if (invasionLaunchCount <= 0) {
			CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, CinematicLayer.sceneForType(CinematicLayer.CinematicType.INVASION_INTRO)));
		} else {
			CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, OverworldLayer.sceneForType(OverworldLayer.MapType.INVASION_MAP)));
		}

		++invasionLaunchCount;
	}

	/**
	 * Same first-launch rule as onStoryTap, using the rescue intro, the rescue map and
	 * rescueLaunchCount.
	 */
	public void onRescueTap(Object sender) {

		enableTouches(false);

		if (rescueLaunchCount <= 0) {
			CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, CinematicLayer.sceneForType(CinematicLayer.CinematicType.RESCUE_INTRO)));
		} else {
			CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, OverworldLayer.sceneForType(OverworldLayer.MapType.RESCUE_MAP)));
		}

		++rescueLaunchCount;
	}

	/**
	 * Full builds drop the load container here, as the direct title path does; lite builds only
	 * hide it.
	 */
	public void onOptionsTap(Object sender) {
		if (!Config.LITE_VERSION) {
			removeChild(loadContainer, true);
			loadContainer = null;
		} else {
			loadContainer.setVisible(false);
		}
		showSettingsMenuPan(CCScenePan.PanDirection.PAN_DOWN);
		hideTitleMenuWithPan(true);
	}

	/**
	 * The mode is set before hiding so hideTitleMenuWithPan picks the left pan and the later
	 * return pans right.
	 */
	public void onStatsTap(Object sender) {
		mode = TitleMode.STATS_MENU;
		hideTitleMenuWithPan(true);
		showStatsMenu();
	}

	/**
	 * In STATS_MENU the back button is disabled and the ad faded before panning;
	 * showTitleMenuWithPan sees STATS_MENU and pans right. SETTINGS_MENU defers to the settings
	 * menu, whose exit returns through onSettingsExit.
	 */
	public void onBackTap(Object sender) {
		DLog.i("onBackTap in mode " + mode);
		switch (mode) {
			case CONTINUE_MENU:
				showTitleMenuWithPan(true);
				break;
	
			case STATS_MENU:
				backItem.setIsAccessible(false);
				AdMobHandler.fadeOutAd();
				showTitleMenuWithPan(true);
				hideStatsMenu();
				break;
	
			case SETTINGS_MENU:
				SettingsMenu.sharedSettingsMenu().onBackTap(null);
				break;
	
			default:
				showTitleMenuWithPan(false);
				break;
		}
	}

	/**
	 * Registers onSettingsExit as the exit callback; touches stay off until panDidFinish enables
	 * the settings menu's own touches.
	 */
	private void showSettingsMenuPan(CCScenePan.PanDirection direction) {
		settingsContainer.setVisible(true);
		mode = TitleMode.SETTINGS_MENU;
		enableTouches(false);

		SettingsMenu.sharedSettingsMenu().showResetButton(true);
		SettingsMenu.sharedSettingsMenu().setExitInvocationTarget(this, "onSettingsExit");
		SettingsMenu.sharedSettingsMenu().show();
		SettingsMenu.sharedSettingsMenu().setGroundOverlay(SettingsMenu.GroundType.MAIN_GROUND);
		panCamera.pan(settingsContainer, CCScenePan.PanDirection.PAN_DOWN);
	}

	private void hideSettingsMenu() {
		panCamera.pan(settingsContainer, CCScenePan.PanDirection.PAN_UP);
	}

	public void onSettingsExit() {
		// The settings may have reset the stored launch counts.
		storyLaunchCount = SaveDataHandler.loadIntegerForKey("launch_count_story", 0);
		invasionLaunchCount = SaveDataHandler.loadIntegerForKey("launch_count_invasion", 0);
		rescueLaunchCount = SaveDataHandler.loadIntegerForKey("launch_count_rescue", 0);
		// Mode is still SETTINGS_MENU here, so showTitleMenuWithPan chooses PAN_UP to bring the
		// title back.
		hideSettingsMenu();
		showTitleMenuWithPan(true);
	}

	private void showStatsMenu() {
		// Made visible so the panel shows while it pans in; panDidFinish hides it again after a
		// return to MAIN_MENU.
		enableTouches(false);
		panCamera.pan(statsContainer, CCScenePan.PanDirection.PAN_LEFT);
		statsContainer.setVisible(true);
	}

	private void hideStatsMenu() {
		panCamera.pan(statsContainer, CCScenePan.PanDirection.PAN_RIGHT);
	}

	public void panDidFinish() {
		// Global dispatch is restored on every finished pan; the branches below re-enable the
		// controls that belong to the current mode.
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);

		// If the mode is MAIN_MENU then re-enable touches for items and hide other containers.
		if (mode == TitleMode.MAIN_MENU) {
			// Re-enable touches on title menu.
			enableTouches(true);

			// Off-screen containers are hidden once back on the main menu; the null checks cover
			// full builds, where the load and upgrade containers may be gone or never made.
			statsContainer.setVisible(false);
			if (loadContainer != null) {
				loadContainer.setVisible(false);
			}

			if (upgradeContainer != null) {
				upgradeContainer.setVisible(false);
			}

			// Enable touches in settings
		} else if (mode == TitleMode.SETTINGS_MENU) {
			SettingsMenu.sharedSettingsMenu().enableTouches(true);

			// Fade in ad and enable the back button.
		} else if (mode == TitleMode.STATS_MENU) {
			AdMobHandler.fadeInAd();
			backItem.setIsAccessible(true);

			// Re-enable upgrade buttons.
		} else if (mode == TitleMode.UPGRADE_MENU) {
			downItem.setIsAccessible(true);
			marketItem.setIsAccessible(true);
		}
	}

	/****** UPGRADE MENU **************/

	private void setupUpgradeLayer() {
		// Prepare text banner
		String text = "Want to experience Bad Apples: Battle Harvest with no ads? Purchase the Ad Removal Upgrade and play ad-free!";
		String pleaseText = "Please note that some devices may take a few moments to activate your purchase after confirmation.";

		// Both texts are white, wrapped in a 250 by 260 scaled box, centered at scaled x 160 and
		// at y 220 and 120.
		ShadowText stext = ShadowText.textCasualWithString(text, Utils.getScaledSize(250, 260), CCLabel.TextAlignment.LEFT, ccColor3B.ccc3(255, 255, 255), Utils.getScaledVal(19), Utils.getScaledCGPoint(160.0f, 220.0f));
		upgradeContainer.addChild(stext, 2);
		stext = ShadowText.textCasualWithString(pleaseText, Utils.getScaledSize(250, 260), CCLabel.TextAlignment.LEFT, ccColor3B.ccc3(255, 255, 255), Utils.getScaledVal(19), Utils.getScaledCGPoint(160.0f, 120.0f));
		upgradeContainer.addChild(stext, 2);

		// The down button leaves the upgrade screen through onDownTap.
		downItem = BAMenuItem.itemWithText(null, 0, BAMenuItem.ButtonType.DOWN_BUTTON, this, "onDownTap");
		CCMenu menu = CCMenu.menu(downItem);
		downItem.noIntroWithDelay(0.0f);
		menu.setPosition(CGPoint.ccp(Utils.getScaledX(25.0f), Utils.getScaledY(25.0f)));
		upgradeContainer.addChild(menu, 6);

		marketItem = BAMenuItem.itemWithText("Android Market", 19, BAMenuItem.ButtonType.NORMAL_BUTTON, this, "onMarketTap");
		menu = CCMenu.menu(marketItem);
		marketItem.noIntroWithDelay(0.0f);
		menu.setPosition(Utils.getScaledCGPoint(160.0f, 80.0f));
		upgradeContainer.addChild(menu, 6);
	}

	/**
	 * Both buttons stay disabled until a later upgrade pan finishes; showTitleMenuWithPan sees
	 * UPGRADE_MENU and pans down.
	 */
	public void onDownTap(Object sender) {
		// Disable touches.
		downItem.setIsAccessible(false);
		marketItem.setIsAccessible(false);

		showTitleMenuWithPan(true);
		hideUpgradeMenu();
	}

	public void onMarketTap(Object sender) {

		// With in-app billing the purchase flow starts; otherwise an alert with only an OK button
		// explains the requirement.
		if(Utils.supportsInAppBilling) {

			BillingHandler.upgradeToFull();
		
		} else {
			DialogHandler.showAlertDialog(
				"Android Market", 
				"To remove ads from Bad Apples Battle Harvest you must have a network connection and an Android Market App of at least version 2.3.4.", 
				"OK", 
				this, 
				null, 
				null,
				null, 
				null);
		}
	}

	/**
	 * Needs a lite build, where upgradeContainer exists and loadContainer is kept. The no-pan
	 * path, used for TITLE_UPGRADE, places the plank directly at its resting point.
	 */
	private void showUpgradeMenuPan(boolean showPan) {
		mode = TitleMode.UPGRADE_MENU;
		enableTouches(false);

		loadContainer.setVisible(true);
		upgradeContainer.setVisible(true);

		if (showPan) {
			panCamera.pan(loadContainer, CCScenePan.PanDirection.PAN_UP);
		} else {
			BAMenuItem.showPlank(plank, BAMenuItem.SlideDirection.SLIDE_LEFT, false, 0.0f);
			plank.setPosition(CGPoint.ccp(Utils.getScaledX(160.0f), Utils.getScaledY(240.0f) + Utils.getScaledY(185.0f)));
		}
	}

	private void hideUpgradeMenu() {
		panCamera.pan(loadContainer, CCScenePan.PanDirection.PAN_DOWN);
	}

	@Override
	public boolean HandleKeyEvent(KeyEvent event) {

		boolean consumed = false;

		DLog.i("TitleLayer HandleKeyEvent: " + mode);
		
		// Only key releases while dispatch is on are handled, so back presses during a pan are
		// neither acted on nor consumed.
		if(CCTouchDispatcher.sharedDispatcher().getDispatchEvents() && event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:

					consumed = true;

					// Main menu asks before exiting, the upgrade screen leaves through onDownTap,
					// and other modes use onBackTap; only the back key returns true.
					if (mode == TitleMode.MAIN_MENU) {
		
						DialogHandler.showAlertDialog(
							"Exit Bad Apples: Battle Harvest", 
							"Do you want to exit the game?", 
							"Exit", 
							this, 
							"onExitTap", 
							"Cancel", 
							null,
							null);
					} else if (mode == TitleMode.UPGRADE_MENU) {
						onDownTap(null);
					} else {
						onBackTap(null);
					}
					break;
			}
		}
		return consumed;
	}

	public void onExitTap() {
		// Selector invoked by the Exit button of the dialog shown in HandleKeyEvent.
		CCDirector.theApp.finish();
	}


	// Disable menu items after initial tap.
	private void enableTouches(boolean enable) {

		// Disable touches to prevent clicking twice.
		CCTouchDispatcher.sharedDispatcher().setDispatchEvents(enable);
		// Switches the global dispatch and each title item together; the null slot left by
		// non-lite builds is skipped.
		for (BAMenuItem item : titleItem) {
			if (item != null) {
				item.setIsAccessible(enable);
			}
		}
	}

	// Remove children and detach from parent.
	public void cleanup() {
		// Children are cleaned up first, so the final detach passes false and skips a second
		// cleanup.
		removeAllChildren(true);
		super.cleanup();
		removeFromParentAndCleanup(false);
	}
}
