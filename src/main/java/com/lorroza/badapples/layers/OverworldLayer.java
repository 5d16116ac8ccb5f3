/*
 * Builds and runs a paged level-select map for one of three modes (story, rescue, invasion), with
 * one page per region plus a leading tutorial page in story mode. sceneForType stores the mode in
 * a static field that the constructor and every later handler read, so it must be set before the
 * layer is built. The constructor builds the backgrounds, pages, level buttons (unlocked up to the
 * player's best level) and hidden zone labels. onEnter calls showMenu, which opens the last-used
 * page. CCPageView then calls dragStart, dragging and dragStop during swipes to disable buttons,
 * fade labels by scroll offset and swap the background, and taps replace the scene through
 * InterstitialLayer.
 */
package com.lorroza.badapples.layers;

import android.util.Log;
import android.view.KeyEvent;

import com.lorroza.badapples.Config;
import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.GameSaveManager;
import com.lorroza.badapples.game.HelpManager;
import com.lorroza.badapples.game.records.PlayerData;
import com.lorroza.badapples.game.records.RecordsManager;
import com.lorroza.badapples.game.records.ScoreServiceHandler;
import com.lorroza.badapples.ui.BAMenuItem;
import com.lorroza.badapples.ui.Background;
import com.lorroza.badapples.ui.ShadowText;
import com.lorroza.badapples.utils.AdMobHandler;
import com.lorroza.badapples.utils.BillingHandler;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.DialogHandler;
import com.lorroza.badapples.utils.SaveDataHandler;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.cocosplus.CCPageView;
import com.lorroza.badapples.utils.cocosplus.CCTransitionLeaves;
import com.lorroza.badapples.utils.cocosplus.CGRectCacheHandler;
import com.lorroza.badapples.utils.interfaces.KeyHandler;
import com.lorroza.badapples.utils.sounds.SoundManager;

import org.cocos2d.actions.instant.CCHide;
import org.cocos2d.actions.instant.CCShow;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class OverworldLayer extends CCLayer implements ContinueLayer.ContinueLayerDelegate, KeyHandler {
		
	public enum MapType{
		STORY_MAP,
		RESCUE_MAP,
		INVASION_MAP
	}
	
	/**
	 * Written by sceneForType and read by the constructor and the handlers; it is static, so every
	 * instance shares the mode last passed in.
	 */
	private static MapType type;
	
	CCMenu menu[] = new CCMenu[BoardManager.REGION_NUM];
	/**
	 * Indexed [region][level]; on invasion pages only slot 0 is filled, and a locked invasion page
	 * leaves even that null, hence the null checks in setBackground and dragStart.
	 */
	BAMenuItem item[][];
	/**
	 * Non-null only while the invasion resume prompt is shown; showZoneInfo and dragging use it to
	 * keep the high-score previews hidden.
	 */
	ContinueLayer continueLayer;
	Background bg[];
	/**
	 * Region whose background is in front; null until the first setBackground call, and passed on
	 * to the back and cinematic scenes.
	 */
	BoardManager.RegionType currPage;
	BAMenuItem marketItem;
	BAMenuItem moreItem;
	ShadowText zoneName[];
	/**
	 * Filled only in story mode; the other modes leave these null.
	 */
	ShadowText zoneScore[];
	
	/**
	 * Filled only in invasion mode, by createNewInvasionHighScoresForRegion.
	 */
	ContinueLayer.PreviewLayer zonePreview[];

	CCPageView pageView;
	
	BAMenuItem tutorial;
	ShadowText tutorialName;
	
	/**
	 * In story and rescue this is a flat level index across all pages; in invasion it becomes the
	 * highest unlocked page index.
	 */
	int bestLevel;
	
	BAMenuItem backItem;
	BAMenuItem cinematicItem;
	BAMenuItem leaderboardItem;
	BAMenuItem awardsItem;
	CCMenu extras;
	
	/**
	 * The mode must be stored before the constructor runs because the constructor branches on it.
	 */
	public static CCScene sceneForType(MapType type)
	{
		OverworldLayer.type = type;
		CCScene scene = CCScene.node();		    	
    	scene.addChild(new OverworldLayer());
    	return scene;
	}
	
	/**
	 * Creates everything hidden or off screen; showMenu, called from onEnter, reveals it.
	 */
	protected OverworldLayer()
	{
		item = new BAMenuItem[BoardManager.REGION_NUM][BoardManager.LEVELS_PER_REGION];
		
		bg = new Background[BoardManager.REGION_NUM];
		zoneName = new ShadowText[BoardManager.REGION_NUM];
		zoneScore = new ShadowText[BoardManager.REGION_NUM];
		zonePreview = new ContinueLayer.PreviewLayer[BoardManager.REGION_NUM];
		for(int region = 0; region < BoardManager.REGION_NUM; region++)
		{			
	    	// The z-order is 2 for region 0, 1 for region 1 and 0 for region 2, so the first
	    	// region starts in front and setBackground reorders later.
	    	bg[region] = Background.backgroundForRegion(BoardManager.getRegionForOrdinal(region), false);
	    	bg[region].setAnchorPoint(CGPoint.zero());
	    	bg[region].setOpacity(255);
	    	addChild(bg[region], 3 - region - 1);
		}

		// The callbacks are named by string, so renaming dragStart, dragStop or dragging breaks
		// the swipe handling.
		pageView = CCPageView.pageViewWithTarget(this, "dragStart", "dragStop", "dragging");
		addChild(pageView, 3);
		
		// The tutorial page is added before any region page, so in story mode page index = region
		// index + 1, which dragStop and dragging correct for.
		if(type == MapType.STORY_MAP)
		{			
			CCNode newPage = CCNode.node();
			tutorial = BAMenuItem.itemWithText("Start", 22, BAMenuItem.ButtonType.NORMAL_BUTTON, this, "onTutorialTap");
			tutorial.setPosition(Utils.getScaledCGPoint(15, 80));
			tutorial.noIntroWithDelay(0);

			CCMenu tutMenu = CCMenu.menu(tutorial);
	    	tutMenu.setPosition(Utils.getScaledCGPoint(142, 7));
			
			
			newPage.addChild(tutMenu, 2);			
			
	    	newPage.setPosition(Utils.getScaledCGPoint(0, 0));
			pageView.addPage(newPage);

			// Starts transparent; only showZoneInfo and dragging make it visible.
			tutorialName = ShadowText.textCasualWithString("Tutorial", CGSize.make(Utils.getScaledWidth(), Utils.getScaledVal(80)), CCLabel.TextAlignment.CENTER, ccColor3B.ccc3(255, 255, 255), Utils.getScaledVal(40), Utils.getScaledCGPoint(160, 80));
			tutorialName.setOpacity(0);
			addChild(tutorialName, 5);	  
		}
		
		
		if(type == MapType.STORY_MAP)
			bestLevel = PlayerData.data().getBestLevel(PlayerData.SaveMode.SAVE_STORY);
		else if(type == MapType.RESCUE_MAP)
			bestLevel = PlayerData.data().getBestLevel(PlayerData.SaveMode.SAVE_RESCUE);
		else{
			// The story best level divided by levels per region gives the last unlocked invasion
			// page; with 15 levels per region, a best of 31 unlocks pages 0 to 2.
			bestLevel = PlayerData.data().getBestLevel(PlayerData.SaveMode.SAVE_STORY);
			bestLevel /= BoardManager.LEVELS_PER_REGION;
			// Keeps page 0 unlocked for any negative result.
			if(bestLevel < 0)
				bestLevel = 0;
		}
		
		// level counts across all pages
		int level = 0;
		for(int pagenumx = 0; pagenumx < BoardManager.REGION_NUM; pagenumx++)
		{
			CCNode newPage = CCNode.node();
			newPage.setPosition(CGPoint.zero());
			
			menu[pagenumx] = CCMenu.menu();
	    	menu[pagenumx].setPosition(Utils.getScaledCGPoint(142, 7));
			
			newPage.addChild(menu[pagenumx], 2);
			
	    	
			pageView.addPage(newPage);
			
			// Invasion pages carry one start button instead of a level grid.
			if(type == MapType.INVASION_MAP)
			{
				if(pagenumx > bestLevel)
				{
					String text = "Unlock "+BoardManager.getRegionLabel(BoardManager.getRegionForOrdinal(pagenumx))+"\n"
					+ "in Story Mode\nto fight the \nInvasion";
					ShadowText lockedLabel = ShadowText.textCasualWithString(text, CGSize.make(Utils.getScaledWidth(), Utils.getScaledHeight()), CCLabel.TextAlignment.CENTER, ccColor3B.ccc3(255, 255, 255),  Utils.getScaledVal(30), Utils.getScaledCGPoint(157, 0));
					newPage.addChild(lockedLabel, 2);
					
					// The menu is dropped and nulled, so a locked page has no buttons at all.
					newPage.removeChild(menu[pagenumx], true);
					menu[pagenumx] = null;
				}
				else
				{
					item[pagenumx][0] = BAMenuItem.itemWithText("Start Game", 22, BAMenuItem.ButtonType.NORMAL_BUTTON, this, "onInvasionTap");
					item[pagenumx][0].setPosition(Utils.getScaledCGPoint(15, 0));
					menu[pagenumx].addChild(item[pagenumx][0], 0);
					item[pagenumx][0].noIntroWithDelay(0);
				}
			}
			else
				for(int itemnumx = 0; itemnumx < BoardManager.LEVELS_PER_REGION; itemnumx++)
				{
					// Lays out five columns per row, filling rows from the top; item 7 lands in
					// column 2, row 1, at scaled offset (18, 60) from the menu.
					int x = 0, y = 0;
					y = itemnumx / 5;
					x = itemnumx % 5;
					
					String itemText = String.valueOf(itemnumx + 1);
					// The fifteenth slot of each story page is the boss level.
					if(itemnumx == 14 && type == MapType.STORY_MAP)
						item[pagenumx][itemnumx] = BAMenuItem.itemWithText(itemText, 22, BAMenuItem.ButtonType.LEVEL_BOSS_BUTTON, this, "onItemTap");
					else
					{

						if(pagenumx == BoardManager.RegionType.REGION_1.ordinal())
							item[pagenumx][itemnumx] = BAMenuItem.itemWithText(itemText, 22, BAMenuItem.ButtonType.HIGHLAND_LEVEL_BUTTON, this, "onItemTap");
						else if(pagenumx == BoardManager.RegionType.REGION_2.ordinal())
							item[pagenumx][itemnumx] = BAMenuItem.itemWithText(itemText, 22, BAMenuItem.ButtonType.TROPICALA_LEVEL_BUTTON, this, "onItemTap");
						else
							item[pagenumx][itemnumx] = BAMenuItem.itemWithText(itemText, 22, BAMenuItem.ButtonType.BRIGHTBOUGH_LEVEL_BUTTON, this, "onItemTap");
					}
					
					menu[pagenumx].addChild(item[pagenumx][itemnumx], 0);
					
			    	item[pagenumx][itemnumx].setPosition(Utils.getScaledCGPoint(x * 62 - 106, 142 - y * 82));
			    	item[pagenumx][itemnumx].setVisible(false);
				    item[pagenumx][itemnumx].setAntiAliasTexParameters();
					// level is the flat index across pages, so the items are unlocked in order
					// through bestLevel and every item after it is locked.
					if(level > bestLevel)
			    	{
			    		item[pagenumx][itemnumx].setIsAccessible(false);
			    	}
			    	else
			    	{
		    			item[pagenumx][itemnumx].setIsAccessible(true);
			    	
			    		// In story, levels before the best are highlighted and the current best is
			    		// not; in rescue, a level is marked cleared when its saved result is above
			    		// zero.
			    		if(type == MapType.STORY_MAP)
			    		{
			    			if(level == bestLevel)
			    				item[pagenumx][itemnumx].setIsHighlighted(false);
			    			else
			    				item[pagenumx][itemnumx].setIsHighlighted(true);
			    		}
			    		else if(type == MapType.RESCUE_MAP)
			    			item[pagenumx][itemnumx].setIsCleared(PlayerData.data().getResult(PlayerData.SaveMode.SAVE_RESCUE, itemnumx, BoardManager.getRegionForOrdinal(pagenumx)) > 0);
			    	}
			    	item[pagenumx][itemnumx].noIntroWithDelay(0);
			    	// Counts every slot, locked or not, which keeps it in step with the flat index
			    	// used in onItemTap.
			    	level++;
				}
		}
		
		// Parked off screen and untouchable until showMenu moves it to y 205.
		pageView.setPosition(Utils.getScaledCGPoint(0, 1080));
		pageView.setVisible(false);
		pageView.setIsTouchEnabled(false);
		for(int pagenumx = 0; pagenumx < BoardManager.REGION_NUM; pagenumx++)
		{
			zoneName[pagenumx] = ShadowText.textCasualWithString(BoardManager.getRegionLabel(BoardManager.getRegionForOrdinal(pagenumx)), CGSize.make(Utils.getScaledWidth(), Utils.getScaledVal(80)), CCLabel.TextAlignment.CENTER, ccColor3B.ccc3(255, 255, 255), Utils.getScaledVal(40), Utils.getScaledCGPoint(160, 80));
			zoneName[pagenumx].setOpacity(0);
			addChild(zoneName[pagenumx], 5);
			// A stored score of 0 shows "Score: -" rather than a zero score.
			if(type == MapType.STORY_MAP)
			{
				int score = PlayerData.data().getResult(PlayerData.SaveMode.SAVE_STORY, BoardManager.getRegionForOrdinal(pagenumx));
				String scoreText;
				if(score == 0)
					scoreText = "Score: -";
				else
					scoreText = "Score: "+Utils.makeNumberString(score);
				zoneScore[pagenumx] = ShadowText.textCasualWithString(scoreText, CGSize.make(Utils.getScaledWidth(), Utils.getScaledVal(60)), CCLabel.TextAlignment.CENTER, ccColor3B.ccc3(255, 255, 255), Utils.getScaledVal(30), Utils.getScaledCGPoint(160, 50));
				zoneScore[pagenumx].setOpacity(0);
				addChild(zoneScore[pagenumx], 5);
			}
			else if(type != MapType.RESCUE_MAP)
			{
				// Reached only for invasion; rescue gets names without a score or preview.
				createNewInvasionHighScoresForRegion(BoardManager.getRegionForOrdinal(pagenumx));
			}
		}
		
		
		backItem = BAMenuItem.itemWithText("", 0, BAMenuItem.ButtonType.BACK_BUTTON, this, "onBackTap");
		CCMenu backMenu = CCMenu.menu(backItem);
		// The lite build places the top bar lower, at y 415 instead of 460.
		if(Config.LITE_VERSION)
			backMenu.setPosition(CGPoint.ccp(Utils.getScaledX(25), Utils.getScaledY(415)));
		else
			backMenu.setPosition(CGPoint.ccp(Utils.getScaledX(25), Utils.getScaledY(460)));
		addChild(backMenu, 6);
		
		
		cinematicItem = BAMenuItem.itemWithText("", 0, BAMenuItem.ButtonType.VIDEO_BUTTON, this, "onCinematicTap");
		// Both buttons target the shared score handler, which opens whichever board showZoneInfo
		// last set in activeLeaderboard.
		leaderboardItem = BAMenuItem.itemWithText("", 0, BAMenuItem.ButtonType.LEADERS_BUTTON, ScoreServiceHandler.sharedScoreServiceHandler(), "onScoresTap");
		awardsItem = BAMenuItem.itemWithText("", 0, BAMenuItem.ButtonType.ACHIEVEMENTS_BUTTON, ScoreServiceHandler.sharedScoreServiceHandler(), "onAwardsTap");
		extras = CCMenu.menu(cinematicItem, leaderboardItem, awardsItem);
		extras.alignItemsHorizontally(Utils.getScaledVal(-5));
		if(Config.LITE_VERSION)
			extras.setPosition(CGPoint.make(Utils.getScaledWidth() - Utils.getScaledX(48 + 10), Utils.getScaledY(415)));
		else
			extras.setPosition(CGPoint.make(Utils.getScaledWidth() - Utils.getScaledX(48 + 10), Utils.getScaledY(460)));
		addChild(extras, 5);
	}
		
	
	
		
	/**
	 * Building the page view and background waits until the layer is on stage.
	 */
	public void onEnter()
	{
		super.onEnter();
		SoundManager.resumeBGM(SoundManager.BGM_MNU);
		showMenu();
	}
	
	public void onExit()
	{
		super.onExit();
		AdMobHandler.fadeOutAd();
	}
	
	/**
	 * Runs once after the transition in, tearing down the board and help singletons left from
	 * gameplay and purging the rect and director caches.
	 */
	public void unloadBoardManager(float dt)
	{
		DLog.i("unloadBoardManager");
		// Unscheduling first makes this a one-shot callback.
		unschedule("unloadBoardManager");
		if(BoardManager.safeBoardManager() != null)
			if(BoardManager.safeBoardManager().getParent() != null)
				BoardManager.safeBoardManager().getParent().removeChild(BoardManager.safeBoardManager(), true);
		// The board is detached from its parent before shutdown.
		BoardManager.shutdownBoardManager();
		
		if(HelpManager.sharedHelpManager() != null)
			HelpManager.sharedHelpManager().removeFromParentAndCleanup(true);
		HelpManager.shutdownHelpManager();
		
		CGRectCacheHandler.purgeSharedRectCache();
		CCDirector.sharedDirector().purgeCachedData();
	}
	
	public void onEnterTransitionDidFinish()
	{
		DLog.i("OverworldLayer onEnterTransitionDidFinish");
		// Scheduled here rather than in onEnter, so teardown waits until the transition has
		// finished drawing.
		schedule("unloadBoardManager");
		AdMobHandler.fadeInAd();
		super.onEnterTransitionDidFinish();
	}
	
	/**
	 * Shows the invasion resume prompt, moving the page view down one screen height and disabling
	 * touch so only the ContinueLayer responds.
	 */
	private void configureForContinue()
	{
		
    	pageView.setVisible(false);
    	// A relative move, undone exactly by onNewGameSelected, so it depends on showMenu having
    	// placed the view first.
    	pageView.setPosition(CGPoint.ccpAdd(pageView.getPosition(), CGPoint.ccp(0, -Utils.getScaledHeight())));
    	pageView.setIsTouchEnabled(false);
    	setIsTouchEnabled(false);
    	hideZoneInfo(pageView.currPage);
    	
		continueLayer = ContinueLayer.layerWithDelegate(this);
		
		addChild(continueLayer, 4);
	}
	
	/**
	 * Discards the saved invasion run after submitting its score, then restores the map that
	 * configureForContinue hid.
	 */
	public void onNewGameSelected()
	{
		// The score is submitted before the saved data is cleared, so nothing is lost.
		GameSaveManager.sharedSaveManager().submitScoreFromUserDefaults();
		GameSaveManager.sharedSaveManager().clearUserDefaults();
		SaveDataHandler.synchronize();
		removeChild(continueLayer, true);
		continueLayer = null;

    	pageView.setVisible(true);
    	pageView.setPosition(CGPoint.ccpAdd(pageView.getPosition(), CGPoint.ccp(0, Utils.getScaledHeight())));
    	pageView.setIsTouchEnabled(true);
    	setIsTouchEnabled(true);
    	// The preview is rebuilt because the submitted score may have changed the region's best.
    	createNewInvasionHighScoresForRegion(BoardManager.getRegionForOrdinal(pageView.currPage));
    	showZoneInfo(pageView.currPage);
	}
	
	public void onContinueSelected()
	{
		// Resumes in the saved region, defaulting to REGION_1 when no key exists.
		CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, InterstitialLayer.sceneForInvasionUserDefaultsForRegion(BoardManager.getRegionForOrdinal(SaveDataHandler.loadIntegerForKey("resume_region", BoardManager.RegionType.REGION_1.ordinal())))));
	}
	
	/**
	 * Replaces any existing preview with one built from invasion result slot 1 (score) and slot 0
	 * (kills).
	 */
	private void createNewInvasionHighScoresForRegion(BoardManager.RegionType region)
	{
		if(zonePreview[region.ordinal()] != null)
			removeChild(zonePreview[region.ordinal()], true);
		int score = PlayerData.data().getResult(PlayerData.SaveMode.SAVE_INVASION, 1, region);
		int kills = PlayerData.data().getResult(PlayerData.SaveMode.SAVE_INVASION, 0, region);
		zonePreview[region.ordinal()] = ContinueLayer.PreviewLayer.highScoreForScore(score, kills);
		zonePreview[region.ordinal()].setPosition(Utils.getScaledCGPoint(160, 255));
		// Starts transparent, so it shows only when showZoneInfo fades it in.
		zonePreview[region.ordinal()].setOpacity(0);
		addChild(zonePreview[region.ordinal()], 5);
	}
	
	private void showBackWithIntro(boolean showEffect)
	{
		if(showEffect)
			backItem.slideIntroFrom(BAMenuItem.SlideDirection.SLIDE_RIGHT, 0);
		else
			backItem.noIntroWithDelay(0);
	}
	
	@SuppressWarnings("unused")
	public void onBackTap(Object sender)
	{
		// Disabled before the scene change, so the button does not respond again while leaving.
		backItem.setIsEnabled(false);
		CCDirector.sharedDirector().replaceScene(InterstitialLayer.sceneForTitleUpgrade(false, currPage));
	}
	@SuppressWarnings("unused")
	public void onMoreTap(Object sender)
	{
		CCDirector.sharedDirector().replaceScene(InterstitialLayer.sceneForTitleUpgrade(true, currPage));
	}
	
	@SuppressWarnings("unused")
	public void onMarketTap(Object sender)
	{
		// Without in-app billing support the player is told to update the store app instead.
		if(Utils.supportsInAppBilling)
		{
			BillingHandler.upgradeToFull();
		}
		else
		{
			DialogHandler.showAlertDialog("Android Market", "To purchase the full version of Bad Apples Battle Harvest you must first update your Android Market App to at least version 2.3.4.", "OK", this, null, null, null, null);
		}
	}
	
	/**
	 * Brings the background for bgid to the front, shows that zone's labels and enables only that
	 * page's buttons; in story, -1 or the tutorial ordinal selects the tutorial view.
	 */
	private void setBackground(int bgid)
	{
		// dragStop passes -1 for the tutorial page, because it subtracts one from the page index.
		if((type == MapType.STORY_MAP) && (bgid == BoardManager.RegionType.REGION_TUTORIAL.ordinal() || bgid == -1))
		{
			currPage = BoardManager.RegionType.REGION_TUTORIAL;
			{
				bg[BoardManager.RegionType.REGION_1.ordinal()].setVisible(false);
				bg[BoardManager.RegionType.REGION_1.ordinal()].setOpacity(0);
				bg[BoardManager.RegionType.REGION_2.ordinal()].setVisible(false);
				bg[BoardManager.RegionType.REGION_2.ordinal()].setOpacity(0);
				bg[BoardManager.RegionType.REGION_3.ordinal()].setVisible(true);
				fadeTo(255, bg[BoardManager.RegionType.REGION_3.ordinal()]);
				// The tutorial page reuses the REGION_3 background with the other two hidden.
				reorderChild(bg[BoardManager.RegionType.REGION_3.ordinal()], 1);
				showZoneInfo(BoardManager.RegionType.REGION_TUTORIAL.ordinal());
				hideZoneInfo(BoardManager.RegionType.REGION_1.ordinal());
				hideZoneInfo(BoardManager.RegionType.REGION_2.ordinal());
				hideZoneInfo(BoardManager.RegionType.REGION_3.ordinal());
			}
		}
		else
		{
			hideZoneInfo(BoardManager.RegionType.REGION_TUTORIAL.ordinal());
			for(int region = 0; region < BoardManager.REGION_NUM; region++)
			{
				boolean visiblePage = false;
				if(region == bgid)
				{
					visiblePage = true;
					// A fade starts only when the region changes; on the first call currPage is
					// null, and fadeTo returns at once because the constructor left every
					// background at 255.
					if((currPage == null) || (region != currPage.ordinal()))
					{
						// From REGION_NONE the background jumps to full opacity without a fade.
						if(currPage == BoardManager.RegionType.REGION_NONE)
							bg[region].setOpacity(255);
						else
							fadeTo(255, bg[region]);
						currPage = BoardManager.getRegionForOrdinal(region);
						reorderChild(bg[region], 1);
					}
					bg[region].setVisible(true);
					
					showZoneInfo(region);
				}
				else
				{
					// Unselected backgrounds drop to z 0 behind the selected one at z 1 instead of
					// being hidden.
					reorderChild(bg[region], 0);
					hideZoneInfo(region);
				}
				// Re-enables the buttons that dragStart disabled, but only on the visible page.
				for(int i = 0; i < BoardManager.LEVELS_PER_REGION; i++)
					if(item[region][i]!=null)
						item[region][i].setIsEnabled(visiblePage);
			}
		}
	}
	
	/**
	 * Reads the saved last region per mode; invasion prefers the saved run's region when a
	 * resumable game exists.
	 */
	public static BoardManager.RegionType getLastRegionFor(MapType type)
	{
		if(type == MapType.STORY_MAP)
			return BoardManager.getRegionForOrdinal(SaveDataHandler.loadIntegerForKey("storyLast", BoardManager.RegionType.REGION_TUTORIAL.ordinal()));
		else if(type == MapType.INVASION_MAP)
		{
			if(GameSaveManager.sharedSaveManager().hasUserDefaults())
			{
				return BoardManager.getRegionForOrdinal(SaveDataHandler.loadIntegerForKey("resume_region", BoardManager.RegionType.REGION_1.ordinal()));
			}
			else
				return BoardManager.getRegionForOrdinal(SaveDataHandler.loadIntegerForKey("invasionLast", BoardManager.RegionType.REGION_1.ordinal()));
		}
		else
			return BoardManager.getRegionForOrdinal(SaveDataHandler.loadIntegerForKey("rescueLast", BoardManager.RegionType.REGION_1.ordinal()));
	}
	
	/**
	 * Shows the top bar, places the page view and opens the last-used page; in invasion it also
	 * raises the resume prompt when a saved run exists.
	 */
	private void showMenu()
	{
		DLog.i("showMenu()");
		showBackWithIntro(false);
		showExtraWithIntro(false);
		
    	pageView.setVisible(true);
    	pageView.setPosition(Utils.getScaledCGPoint(0, 205));
    	pageView.setIsTouchEnabled(true);
    	setIsTouchEnabled(true);
    	BoardManager.RegionType region = getLastRegionFor(type);
    	int last;
		if(type == MapType.STORY_MAP)
		{
			// Adds one because page 0 is the tutorial; a missing key (-1) opens page 0.
			last = SaveDataHandler.loadIntegerForKey("storyLast", -1) + 1;
			ScoreServiceHandler.sharedScoreServiceHandler().activeLeaderboard = RecordsManager.getLeaderboardIdForPlayMode(BoardManager.PlayMode.STORY_MODE, BoardManager.getRegionForOrdinal(last));
		}
		else if(type == MapType.INVASION_MAP)
    	{
			if(GameSaveManager.sharedSaveManager().hasUserDefaults())
			{
				last = SaveDataHandler.loadIntegerForKey("resume_region", BoardManager.RegionType.REGION_1.ordinal());
				// Runs after the page view is positioned, because configureForContinue shifts it
				// relative to that position.
				configureForContinue();
			}
			else
				last = SaveDataHandler.loadIntegerForKey("invasionLast", BoardManager.RegionType.REGION_1.ordinal());
			ScoreServiceHandler.sharedScoreServiceHandler().activeLeaderboard = RecordsManager.getLeaderboardIdForPlayMode(BoardManager.PlayMode.INVASION_MODE, BoardManager.getRegionForOrdinal(last));
    	}
		else
		{
			last = SaveDataHandler.loadIntegerForKey("rescueLast", BoardManager.RegionType.REGION_1.ordinal());
			ScoreServiceHandler.sharedScoreServiceHandler().activeLeaderboard = RecordsManager.getLeaderboardIdForPlayMode(BoardManager.PlayMode.RESCUE_MODE, BoardManager.getRegionForOrdinal(last));
		}
		Log.e("", "last: "+last);
		// Out-of-range page indexes fall back to the first page.
		if(last >= 5)
    		last = 0;
		pageView.setPage(last);
		// In story the background uses the region ordinal, not the page index.
		setBackground(region.ordinal());		
		DLog.i("showMenu() - END");
	}
	
	@SuppressWarnings("unused")
	public void onItemTap(Object sender)
	{
		DLog.i("OverworldLayer onItemTap ");
		int levelIndex = 0;
		// levelIndex follows the same flat 0..44 order as level in the constructor, so a tap on a
		// locked item matches but starts nothing.
		for(int page = 0; page < BoardManager.REGION_NUM; page++)
		{
			for(int itemb = 0; itemb < BoardManager.LEVELS_PER_REGION; itemb++)
			{
				if(item[page][itemb] == sender)
				{
					// Tapping a locked item matches but starts nothing; the return still ends the
					// search.
					if(levelIndex <= bestLevel)
					{
						CCScene interScene;
						if(type == MapType.STORY_MAP)
							interScene = InterstitialLayer.sceneForStoryRegion(BoardManager.getRegionForOrdinal(page), itemb);
						else
							interScene = InterstitialLayer.sceneForRecruitRegion(BoardManager.getRegionForOrdinal(page), itemb);
						
						CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, interScene));
					}
					return;
				}
				levelIndex++;
			}
		}
	}
	
	@SuppressWarnings("unused")
	public void onInvasionTap(Object sender)
	{
		DLog.i("OverworldLayer onInvasionTap ");
		for(int page = 0; page < BoardManager.REGION_NUM; page++)
		{
			if(sender == item[page][0])
			{
					CCScene interScene;
					interScene = InterstitialLayer.sceneForInvasionRegion(BoardManager.getRegionForOrdinal(page));
					CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, interScene));
				break;
			}
		}
	}
	@SuppressWarnings("unused")
	public void onTutorialTap(Object sender)
	{
		CCDirector.sharedDirector().replaceScene(CCTransitionLeaves.transition(1.5f, InterstitialLayer.sceneForTutorial()));
	}
	
	@SuppressWarnings("unused")
	public void dragStart(CCPageView pview)
	{
		for(int page = 0; page < BoardManager.REGION_NUM; page++)
		{
			for(int itemb = 0; itemb < BoardManager.LEVELS_PER_REGION; itemb++)
			{
				if(item[page][itemb] != null)
					item[page][itemb].setIsEnabled(false);
			}
		}
	}
	
	@SuppressWarnings("unused")
	public void dragStop(CCPageView pview)
	{
		// Subtracts the tutorial page in story, so page 0 becomes -1 in setBackground.
		if(type == MapType.STORY_MAP)
			setBackground(pview.currPage - 1);
		else
			setBackground(pview.currPage);
	}
	
	// Fades the zone labels by how far each page is from the centre of the screen
	@SuppressWarnings("unused")
	public void dragging(CCNode container)
	{
		// The container's x goes negative as later pages scroll in, page i being centred at -i*w.
		double xpos = container.getPosition().x;
		double w = Utils.getScaledWidth();
		// Shifting by one width centres the first region page at 0 in story too.
		if(type == MapType.STORY_MAP)
			xpos += w;
		final double hw = w / 2.0d;
		int i = 0;
		for(i = 0; i < BoardManager.REGION_NUM; i++)
		{
			int opacity;
			// Each region is zeroed outside its one-screen window, centred at 0, -w and -2w,
			// because the formula rises again past half a page; inside, with w 320 and xpos -400
			// for i 1, |320-400| is 80, and |(80-160)/160|*255 gives 127.
			if(i == BoardManager.RegionType.REGION_1.ordinal() && (xpos >= hw || xpos < -hw))
				opacity = 0;
			else if(i ==  BoardManager.RegionType.REGION_2.ordinal() && (xpos >= -hw || xpos < -3.0d * hw))
				opacity = 0;
			else if(i ==  BoardManager.RegionType.REGION_3.ordinal() && (xpos >= -3.0d * hw || xpos < -5.0d * hw))
				opacity = 0;
			else
				opacity = (int) (Math.abs((Math.abs(i * w + xpos) - hw)/hw) * 255);
			
			if(zoneName[i] != null)
				zoneName[i].setOpacity(opacity);
			if(zoneScore[i] != null)
				zoneScore[i].setOpacity(opacity);
			// Previews stay hidden while the resume prompt covers the map.
			if(zonePreview[i] != null)
				if(continueLayer != null)
					zonePreview[i].setOpacity(0);
				else
					zonePreview[i].setOpacity(opacity);
		}
		// After the shift the tutorial page is centred at xpos w, so its window runs from hw to
		// 3hw.
		if(tutorialName != null)
			if((xpos >= 3 * hw) || (xpos < hw))
			{
				tutorialName.setOpacity(0);
			}
			else
				tutorialName.setOpacity((int) (Math.abs((Math.abs(-1 * w + xpos) - hw)/hw) * 255));
	}
	
	private void showExtraWithIntro(boolean showEffect)
	{
		if(showEffect)
		{
			cinematicItem.slideIntroFrom(BAMenuItem.SlideDirection.SLIDE_RIGHT, 0);
			leaderboardItem.slideIntroFrom(BAMenuItem.SlideDirection.SLIDE_RIGHT, 0);
			awardsItem.slideIntroFrom(BAMenuItem.SlideDirection.SLIDE_RIGHT, 0);
		}
		else
		{
			cinematicItem.noIntroWithDelay(0);
			leaderboardItem.noIntroWithDelay(0);
			awardsItem.noIntroWithDelay(0);
		}
	}
	
	/**
	 * Plays the cinematic for the current mode and the region in front.
	 */
	public void onCinematicTap(Object sender)
	{
		switch(type)
		{
		case STORY_MAP:
			CCDirector.sharedDirector().replaceScene(InterstitialLayer.sceneForCinematic(BoardManager.PlayMode.STORY_MODE, currPage));
			break;
		case RESCUE_MAP:
			CCDirector.sharedDirector().replaceScene(InterstitialLayer.sceneForCinematic(BoardManager.PlayMode.RESCUE_MODE, currPage));
			break;
		case INVASION_MAP:
			CCDirector.sharedDirector().replaceScene(InterstitialLayer.sceneForCinematic(BoardManager.PlayMode.INVASION_MODE, currPage));
			break;
			default:
				break;
		}
	}
	
	/**
	 * Points the leaderboard button at the board for this zone's mode and region, then fades in
	 * that zone's labels.
	 */
	private void showZoneInfo(int currZone)
	{
		if(type == MapType.STORY_MAP)
			ScoreServiceHandler.sharedScoreServiceHandler().activeLeaderboard = RecordsManager.getLeaderboardIdForPlayMode(BoardManager.PlayMode.STORY_MODE, BoardManager.getRegionForOrdinal(currZone));
		else if(type == MapType.INVASION_MAP)
	        ScoreServiceHandler.sharedScoreServiceHandler().activeLeaderboard = RecordsManager.getLeaderboardIdForPlayMode(BoardManager.PlayMode.INVASION_MODE, BoardManager.getRegionForOrdinal(currZone));
		else
			ScoreServiceHandler.sharedScoreServiceHandler().activeLeaderboard = RecordsManager.getLeaderboardIdForPlayMode(BoardManager.PlayMode.RESCUE_MODE, BoardManager.getRegionForOrdinal(currZone));
		
		if(BoardManager.getRegionForOrdinal(currZone) == BoardManager.RegionType.REGION_TUTORIAL)
		{
			fadeTo(255, tutorialName);
		}
		else if(currZone <= 3)
		{
			if(zoneName[currZone] != null)
				fadeTo(255, zoneName[currZone]);
			if(zoneScore[currZone] != null)
				fadeTo(255, zoneScore[currZone]);
			// The preview is not faded in while the resume prompt is up.
			if((continueLayer == null) && (zonePreview[currZone] != null))
			{
				DLog.i(" continueLayer null and zonePreview["+currZone+"] not null");
				fadeTo(255, zonePreview[currZone]);
			}
		}
	}
	
	private void hideZoneInfo(int currZone)
	{
		DLog.i("hideZoneInfo zone: "+currZone);
		// The tutorial check applies only in story, where tutorialName exists.
		if((type == MapType.STORY_MAP) && (BoardManager.getRegionForOrdinal(currZone) == BoardManager.RegionType.REGION_TUTORIAL))
		{
			fadeTo(0, tutorialName);
		}
		else if(currZone <= 3)
		{
			if(zoneName[currZone] != null)
				fadeTo(0, zoneName[currZone]);
			if(zoneScore[currZone] != null)
				fadeTo(0, zoneScore[currZone]);
			if(zonePreview[currZone] != null)
				fadeTo(0, zonePreview[currZone]);
		}
	}
	
	/**
	 * Fades target to value over 0.5 s after delay; fading to 0 hides the node at the end, and
	 * fading in shows it first.
	 */
	private void fadeTo(int value, CCSprite target, float delay)
	{
		// Stopping first cancels any fade still running, so quick swipes do not leave two fades
		// fighting.
		target.stopAllActions();
		// Already at the target opacity, nothing is queued, though running actions were still
		// stopped.
		if(value == target.getOpacity())
			return;
		CCIntervalAction delayAction = CCDelayTime.action(delay);
		CCIntervalAction fadeAction = CCFadeTo.action(0.5f, value);
		
		CCSequence seq;
		if(value == 0)
			seq = CCSequence.actions(delayAction, fadeAction, CCHide.action());
		else
			seq = CCSequence.actions(delayAction, CCShow.action(), fadeAction);
		target.runAction(seq);
	}
	
	private void fadeTo(int value, CCSprite target)
	{
		fadeTo(value, target, 0);
	}
	
	@Override
	public boolean HandleKeyEvent(KeyEvent event)
	{
		boolean ret = false;
		if(event.getAction() == KeyEvent.ACTION_UP)
		{
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				onBackTap(this);
				ret = true;
			}
		}
		return ret;
	}
}
