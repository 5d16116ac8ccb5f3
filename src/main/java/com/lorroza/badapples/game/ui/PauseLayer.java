/*
 * Builds the pause screen for a level once, in the constructor, and then reuses it.
 * showForPlayMode adds the region and level labels, deactivates the board, attaches the layer to
 * the board's parent and brings the buttons in. Tapping Options puts the shared settings menu one
 * screen below and pans the camera down to it, with touches off until panDidFinish turns them back
 * on. onSettingsExit pans back up and schedules cleanSettings to remove that container. Unpause
 * and Restart call cleanUp to detach the layer before resuming the board, and both quit buttons
 * send the player to the overworld.
 */
package com.lorroza.badapples.game.ui;

import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.BoardManager.PlayMode;
import com.lorroza.badapples.game.objects.ASprite;
import com.lorroza.badapples.game.records.ScoreServiceHandler;
import com.lorroza.badapples.ui.BAMenuItem;
import com.lorroza.badapples.ui.BAMenuItem.ButtonType;
import com.lorroza.badapples.ui.SettingsMenu;
import com.lorroza.badapples.ui.ShadowText;
import com.lorroza.badapples.utils.AdMobHandler;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.cocosplus.CCLayerPanDelegate;
import com.lorroza.badapples.utils.cocosplus.CCScenePan;
import com.lorroza.badapples.utils.cocosplus.CCScenePan.PanDirection;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCLabel.TextAlignment;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

/**
 * This class is the pause menu for each game mode level. The menu gives the player the options to
 * unpause, restart the level, open the settings menu or quit to the overworld.
 */
public class PauseLayer extends CCLayer implements CCLayerPanDelegate
{
    /**
     * Records which view the camera is on: onOptionsTap sets SETTINGS_MENU and onSettingsExit sets
     * PAUSE_MENU again.
     */
    public enum PauseMode
	{
		PAUSE_MENU, // displays in-game pause menu
		SETTINGS_MENU //switches camera to display settings menu
	}
	ASprite pausePlank;
	ASprite pauseTitle;
	BAMenuItem quitItem;
	BAMenuItem returnItem;
	BAMenuItem optionsItem;
	BAMenuItem restartItem;
	BAMenuItem awardsItem;
	BAMenuItem scoresItem;
	BAMenuItem unpauseItem;
	/**
	 * A new container is created on each options tap and removed again by cleanSettings.
	 */
	public CCNode settingsContainer;
	CCNode pauseContainer;
	public PauseMode pauseMode = PauseMode.PAUSE_MENU;
	/**
	 * The pan camera is created with this layer as its delegate, so it calls panDidFinish here
	 * when a pan ends.
	 */
	CCScenePan panCamera = CCScenePan.scenePanWithDelegate(this);
	ShadowText levelNumber;
	ShadowText regionName;
	PlayMode playMode;

	public PauseLayer()
	{
		//init pan camera
		addChild(panCamera); // used to switch views
		// The plank, the title and all three menus go in this container, while the region and
		// level labels are added straight to the layer.
		pauseContainer = CCNode.node(); // used to animate menu
		pauseContainer.setPosition(Utils.getScaledCGPoint(0,0));
		addChild(pauseContainer);
		//init manu interface
		//  pause plank
		pausePlank = ASprite.createWithFile(Utils.getFileName("Image/Sprites/Other/title_plank","png"));
		// Alias texture parameters give nearest-pixel sampling, which keeps the scaled pixel art
		// sharp.
		pausePlank.getTexture().setAliasTexParameters();
		pauseContainer.addChild(pausePlank,150);
		//	pause title
		pauseTitle = ASprite.createWithFile(Utils.getFileName("Image/Sprites/Titles/title_paused","png"));
		pauseTitle.getTexture().setAliasTexParameters();
		pauseContainer.addChild(pauseTitle,150);
		pauseTitle.setPosition(CGPoint.ccp(Utils.getScaledX(130),Utils.getScaledY(350)));
		// The title and plank share the point (130,350) and z-order 150, so the title is drawn
		// over the plank.
		BAMenuItem.fade(pauseTitle, 0, 255, 0.25f, 0.125f);
		pausePlank.setPosition(CGPoint.ccp(Utils.getScaledX(130),Utils.getScaledY(350)));
		BAMenuItem.fade(pausePlank, 0, 255, 0.25f, 0.125f);
		// init buttons
		quitItem = BAMenuItem.itemWithText("Save & Quit", 22, ButtonType.NORMAL_BUTTON, this, "onQuitTap");
		// Both quit buttons call onQuitTap and only their labels differ; showForPlayMode brings in
		// quitItem only in invasion mode and returnItem in every other mode.
		returnItem = BAMenuItem.itemWithText("Quit", 22, ButtonType.NORMAL_BUTTON, this, "onQuitTap");
		optionsItem = BAMenuItem.itemWithText("Options", 22, ButtonType.NORMAL_BUTTON, this, "onOptionsTap");
		restartItem = BAMenuItem.itemWithText("Restart", 22, ButtonType.NORMAL_BUTTON, this, "onRestartTap");
		// The awards and scores buttons below send their taps to this shared handler, not to this
		// layer.
		ScoreServiceHandler.sharedScoreServiceHandler().setPosition(Utils.getScaledCGPoint(160,430));
		//	align menu and position
		CCMenu menu = CCMenu.menu(optionsItem, restartItem, quitItem, returnItem);
		// The default anchor y is the centre, 0.5; at -0.5 this last item is drawn one item height
		// higher, onto quitItem's slot just above it, so whichever quit button is shown sits in
		// the same place.
		returnItem.setAnchorPoint(0.5f, -0.5f);
		menu.alignItemsVertically(0);
		menu.setPosition(Utils.getScaledCGPoint(130,180));
		pauseContainer.addChild(menu);
		//awards and scores menu items
		awardsItem = BAMenuItem.itemWithText("", 22, ButtonType.ACHIEVEMENTS_BUTTON, ScoreServiceHandler.sharedScoreServiceHandler(), "onAwardsTap");
		scoresItem = BAMenuItem.itemWithText("", 22, ButtonType.LEADERS_BUTTON, ScoreServiceHandler.sharedScoreServiceHandler(), "onScoresTap");
		menu = CCMenu.menu(awardsItem,scoresItem);
		pauseContainer.addChild(menu,1);
		// The negative padding pulls the two icon buttons 5 scaled units into each other.
		menu.alignItemsVertically(Utils.getScaledVal(-5));
		menu.setPosition(Utils.getScaledCGPoint(288,300));
		//unpause
		unpauseItem = BAMenuItem.itemWithText("Unpause", 22, ButtonType.RESUME_BUTTON, this, "onUnpauseTap");
		menu = CCMenu.menu(unpauseItem);
		menu.setPosition(Utils.getScaledCGPoint(288,80));
		pauseContainer.addChild(menu);
	}
	/**
	 * @param mode : pass in the play mode
	 */
	public void showForPlayMode(PlayMode mode)
	{
		//init labels
		playMode = mode;
		String world = BoardManager.getRegionLabel(BoardManager.sharedBoardManager().currRegion);
		// currLevel is zero-based, so currLevel 0 is shown as "Story Level 1".
		int level = BoardManager.sharedBoardManager().currLevel + 1;
		// Labels from an earlier pause are removed first, so pausing again does not stack a second
		// copy on top.
		if (regionName != null)
		{
			regionName.removeFromParentAndCleanup(true);
		}
		regionName = null;
		regionName = ShadowText.textCasualWithString(world, Utils.getScaledSize(320,40), TextAlignment.CENTER, ccColor3B.ccc3(255,255,255), Utils.getScaledVal(25), Utils.getScaledCGPoint(130, 105));
		this.addChild(regionName);
		if (levelNumber != null)
		{
			levelNumber.removeFromParentAndCleanup(true);
		}
		levelNumber = null;
		// STORY_MODE falls through to BOSS_MODE, so both show "Story Level n". TUTORIAL_MODE and
		// any mode not listed leave levelNumber null, so no level label is added.
		switch (BoardManager.sharedBoardManager().playMode)
		{
		case STORY_MODE :
			;
		case BOSS_MODE :
		{
			levelNumber = ShadowText.textCasualWithString("Story Level " + level, Utils.getScaledSize(320,40), TextAlignment.CENTER, ccColor3B.ccc3(255,255,255), Utils.getScaledVal(25), Utils.getScaledCGPoint(130, 80));
		}
		break;
		case RESCUE_MODE :
		{
			levelNumber = ShadowText.textCasualWithString("Recruit Level " + level, Utils.getScaledSize(320,40), TextAlignment.CENTER, ccColor3B.ccc3(255,255,255), Utils.getScaledVal(25), Utils.getScaledCGPoint(130, 80));	
		}
		break;
		case INVASION_MODE :
		{
			levelNumber = ShadowText.textCasualWithString("Invasion", Utils.getScaledSize(320,40), TextAlignment.CENTER, ccColor3B.ccc3(255,255,255), Utils.getScaledVal(25), Utils.getScaledCGPoint(130, 80));	
		}
		break;
		case TUTORIAL_MODE :
			levelNumber = null;
		}
		if (levelNumber != null)
		{
			this.addChild(levelNumber);
		}
		//deactivate game
		BoardManager.sharedBoardManager().deactivate();
		//add to parent
		if (getParent() == null)
		{
			// The layer is only attached on the first pause or after cleanUp has detached it. Its
			// z-order of 12 is below the settings container's 14, so the settings menu draws on
			// top.
			BoardManager.sharedBoardManager().getParent().addChild(this,0xC);
		}
		//show buttons
		if (playMode == PlayMode.INVASION_MODE)
		{
			quitItem.noIntroWithDelay(0.f);	
		} else
		{
			returnItem.noIntroWithDelay(0.f);
		}
		unpauseItem.noIntroWithDelay(0.f);
		optionsItem.noIntroWithDelay(0.f);
		restartItem.noIntroWithDelay(0.f);
		scoresItem.noIntroWithDelay(0.f);
		awardsItem.noIntroWithDelay(0.f);
		//show ad
		if (Utils.screenSize.width < 480)
		{
			AdMobHandler.fadeInAd();
		}
	}

	/**
	 * Runs the outro on all seven buttons, including the quit button that was never brought in for
	 * this mode.
	 */
	private void hide()
	{
		quitItem.noOutroWithDelay(0.f);
		returnItem.noOutroWithDelay(0.f);
		unpauseItem.noOutroWithDelay(0.f);
		optionsItem.noOutroWithDelay(0.f);
		restartItem.noOutroWithDelay(0.f);
		scoresItem.noOutroWithDelay(0.f);
		awardsItem.noOutroWithDelay(0.f);
	}
	/**
	 * Cleans up layer.
	 */
	public void cleanUp()
	{
		if (getParent() != null)
		{
			getParent().removeChild(this, true);		
		}
		this.hide();
	}

	@Override
	public void onExit()
	{
		super.onExit();
	}


	@Override
	public void panDidFinish()
	{
		enableTouches(true);
		SettingsMenu.sharedSettingsMenu().enableTouches(true);
	}

	public void onOptionsTap(Object sender)
	{
		pauseMode = PauseMode.SETTINGS_MENU;
		//init settings menu
		settingsContainer = CCNode.node();
		// The container starts one scaled screen height below the origin, so panning the camera
		// down brings it into view.
		settingsContainer.setPosition(CGPoint.ccp(0,-Utils.getScaledHeight()));
		settingsContainer.setVisible(true);
		// SettingsMenu is a single shared instance, so cleanSettings must take it out of this
		// container before the next options tap puts it in a new one.
		settingsContainer.addChild(SettingsMenu.sharedSettingsMenu());	
		getParent().addChild(settingsContainer,0xE);
		SettingsMenu.sharedSettingsMenu().showResetButton(false);
		SettingsMenu.sharedSettingsMenu().show();
		// The settings menu's exit action calls onSettingsExit on this layer.
		SettingsMenu.sharedSettingsMenu().setExitInvocationTarget(this, "onSettingsExit");
		//change overlay color
		switch(BoardManager.sharedBoardManager().currRegion)
		{
		case REGION_3 : 
			SettingsMenu.sharedSettingsMenu().setGroundOverlay(SettingsMenu.GroundType.BRIGHTBOUGH_GROUND);
			break;
		case REGION_TUTORIAL :
			SettingsMenu.sharedSettingsMenu().setGroundOverlay(SettingsMenu.GroundType.BRIGHTBOUGH_GROUND);
			break;
		case REGION_2 :
			SettingsMenu.sharedSettingsMenu().setGroundOverlay(SettingsMenu.GroundType.TROPICALA_GROUND);
			break;
		case REGION_1 : 
			SettingsMenu.sharedSettingsMenu().setGroundOverlay(SettingsMenu.GroundType.ACRES_GROUND);
			break;
		default:
			SettingsMenu.sharedSettingsMenu().setGroundOverlay(SettingsMenu.GroundType.MAIN_GROUND);
			break;
		}
		//pan down
		enableTouches(false);
		panCamera.pan(getParent(), PanDirection.PAN_DOWN);
	}

	/**
	 * Switches the global touch dispatcher as well as this layer's buttons, so it turns input on
	 * or off for every layer, and fades the ad in step with it.
	 */
	private void enableTouches(boolean enable)
	{
		if (enable)
		{
			AdMobHandler.fadeInAd();
			CCTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
			unpauseItem.setIsAccessible(true);
			optionsItem.setIsAccessible(true);
			restartItem.setIsAccessible(true);
			quitItem.setIsAccessible(true);
			returnItem.setIsAccessible(true);
			awardsItem.setIsAccessible(true);
			scoresItem.setIsAccessible(true);
		}
		else 
		{
			AdMobHandler.fadeOutAd();
			CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);
			unpauseItem.setIsAccessible(false);
			optionsItem.setIsAccessible(false);
			restartItem.setIsAccessible(false);
			quitItem.setIsAccessible(false);
			returnItem.setIsAccessible(false);
			awardsItem.setIsAccessible(false);
			scoresItem.setIsAccessible(false);
		}
	}

	public void onRestartTap(Object sender)
	{	
		// The layer is detached before the level is retried, so the pause menu does not stay over
		// the restarted board.
		this.cleanUp();
		BoardManager.sharedBoardManager().gameVisible(true);
		BoardManager.sharedBoardManager().retryLevel();
	}

	public void onSettingsExit()
	{
		pauseMode = PauseMode.PAUSE_MENU;
		// Touches are turned off for the pan back up, and the settings menu's own buttons too,
		// because panDidFinish will turn both sets on again.
		panCamera.pan(getParent(), PanDirection.PAN_UP);
		enableTouches(false);
		SettingsMenu.sharedSettingsMenu().enableTouches(false);
		//cleanup settings menu
		this.schedule("cleanSettings", 1.5f);
	}

	/**
	 * Cleans up the settings menu 
	 * @param dt : delta time
	 */
	public void cleanSettings(float dt)
	{
		// Unscheduling first makes this a one-shot callback, not a timer that repeats every 1.5
		// seconds.
		unschedule("cleanSettings");
		SettingsMenu.sharedSettingsMenu().hideGroundOverlay();
		settingsContainer.removeChild(SettingsMenu.sharedSettingsMenu(), true);
		// Needs this layer to still have a parent, because the container was added to that parent
		// in onOptionsTap.
		getParent().removeChild(settingsContainer,true);
	}

	public void onBackTap(Object sender)
	{
		SettingsMenu.sharedSettingsMenu().hideGroundOverlay();
		getParent().removeChild(SettingsMenu.sharedSettingsMenu(),true);
	}

	public void onQuitTap(Object sender)
	{
		// The ad is faded out before leaving, since it was faded in when the pause screen was
		// shown on narrow screens.
		AdMobHandler.fadeOutAd();
		BoardManager.sharedBoardManager().quitToOverworld();
	}

	public void onUnpauseTap(Object sender)
	{
		this.cleanUp();
		BoardManager.sharedBoardManager().gameVisible(true);
	}
}
