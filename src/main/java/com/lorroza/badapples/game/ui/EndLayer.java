/*
 * Shows the end-of-level results: a title over a plank, a win or lose jingle, and buttons for
 * next, share, retry, quit, awards and scores. showForGameMode attaches the layer to the shared
 * BoardManager, records the board and play mode, and fades in the title. show() then picks which
 * buttons animate in. A tap slides the menu and title out and, after 0.5 s, a string-named
 * scheduled callback asks BoardManager to advance, retry or quit. Each scheduled callback
 * unschedules itself so it runs once. The Back key acts like Quit.
 */
package com.lorroza.badapples.game.ui;

import android.content.Intent;
import android.view.KeyEvent;

import com.lorroza.badapples.Config;
import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.GameSaveManager;
import com.lorroza.badapples.game.objects.ASprite;
import com.lorroza.badapples.game.records.ScoreServiceHandler;
import com.lorroza.badapples.ui.BAMenuItem;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.interfaces.KeyHandler;
import com.lorroza.badapples.utils.sounds.SoundManager;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

// The layer that holds the post-game results

public class EndLayer extends CCLayer implements KeyHandler {
	/**
	 * Created by showEndTitle and set back to null by the clear methods, so null means no title is
	 * on screen.
	 */
	ASprite endTitle;
	ASprite endPlank;
	boolean endTitleSlide;

	/**
	 * Set by showForGameMode; show() reads it to decide which buttons appear.
	 */
	BoardManager.BoardMode mode;	
	/**
	 * Read by playYouWin to pick the jingle; show() reads the BoardManager's play mode instead of
	 * this copy.
	 */
	BoardManager.PlayMode playMode;
	
	boolean willShowEndTitle = false;
	
	// Button items at end of game
	BAMenuItem shareItem, retryItem, returnItem, nextItem, awardsItem, scoresItem;
	
	
	// Initializes all endgame menu components
	public EndLayer() {
		// Social button
		shareItem = BAMenuItem.itemWithText("Share", 22, BAMenuItem.ButtonType.NORMAL_BUTTON, this, "onShareTap");
		// The 1.5 vertical anchor shifts the Share button's drawn position off its menu slot, and
		// Next Level does the same below. The tap handlers are named by string, so renaming a
		// public handler method breaks its button without a compile error.
		shareItem.setAnchorPoint(CGPoint.ccp(.5f, 1.5f));
		
		// Other end-level type buttons 
		retryItem = BAMenuItem.itemWithText("Retry", 22, BAMenuItem.ButtonType.NORMAL_BUTTON, this, "onRetryTap");
		returnItem = BAMenuItem.itemWithText("Quit", 22, BAMenuItem.ButtonType.NORMAL_BUTTON, this, "onReturnTap");
		
		nextItem = BAMenuItem.itemWithText("Next Level", 22, BAMenuItem.ButtonType.NORMAL_BUTTON, this, "onNextTap");		
		nextItem.setAnchorPoint(CGPoint.ccp(.5f, 1.5f));
		
		// Arrange them in a vertical list
		CCMenu menu = CCMenu.menu(nextItem, shareItem, retryItem, returnItem);
		// The menu sits at z 1, below the title and plank, which are added at z 150.
		this.addChild(menu, 1);
		// Zero padding stacks the items with no gap, from top to bottom in the order passed: Next,
		// Share, Retry, Quit.
		menu.alignItemsVertically(Utils.getScaledVal(0));
		menu.setPosition(Utils.getScaledCGPoint(130, 255));
		
		// Award and score buttons
		awardsItem = BAMenuItem.itemWithText("", 22, BAMenuItem.ButtonType.ACHIEVEMENTS_BUTTON, 
				ScoreServiceHandler.sharedScoreServiceHandler(), "onAwardsTap");
		scoresItem = BAMenuItem.itemWithText("", 22, BAMenuItem.ButtonType.LEADERS_BUTTON, 
				ScoreServiceHandler.sharedScoreServiceHandler(), "onScoresTap");

		// This second menu's handlers target the shared ScoreServiceHandler, so its taps never
		// reach this layer.
		menu = CCMenu.menu(awardsItem, scoresItem);
		this.addChild(menu, 1);
		// Negative padding pulls the two icon buttons slightly closer than their own heights.
		menu.alignItemsVertically(Utils.getScaledVal(-5));
		menu.setPosition(Utils.getScaledCGPoint(288, 280));
	}
	
	// -- Title show/hide functions -- 

	// Clean up title
	public void clearEndTitle(float dt) {
		// Unscheduling first makes a timed call run once. A direct call with 0 also cancels any
		// pending timed removal.
		unschedule("clearEndTitle");

		// The parent check and the null reset let repeated calls do nothing once the sprite is
		// gone.
		if (endTitle != null && endTitle.getParent() != null) {
			endTitle.getParent().removeChild(endTitle, true);
		}
		endTitle = null;
	}

	// Cleanup plank
	public void clearEndPlank(float dt) {
		unschedule("clearEndPlank");

		if (endPlank != null && endPlank.getParent() != null) {
			endPlank.getParent().removeChild(endPlank, true);
		}
		endPlank = null;
	}

	// Slides title off screen
	private void hideEndTitle() {
		this.willShowEndTitle = false;

		if (endTitle != null) {
			// The slide runs for 0.5 s toward a point left of the screen, and removal is scheduled
			// for the same 0.5 s so the sprite goes once it has moved off.
			BAMenuItem.slide(endTitle, endTitle.getPosition(), Utils.getCenterX(), (int) -Utils.getScaledWidth(), 0.5f, 0.f);
			schedule("clearEndTitle", 0.5f);
		}	
		if (endPlank != null) {
			BAMenuItem.slide(endPlank, endPlank.getPosition(), Utils.getCenterX(), (int) -Utils.getScaledWidth(), 0.5f, 0.f);
			schedule("clearEndPlank", 0.5f);
		}
	}

	// Fades title onto screen
	private void showEndTitle(String img) { 
		this.willShowEndTitle = true;

		// Clearing any previous sprites and their pending removals first keeps repeated shows from
		// stacking titles.
		clearEndTitle(0);	
		clearEndPlank(0);	

		endTitleSlide = false;

		// Plank
		endPlank = ASprite.createWithFile(Utils.getFileName("Image/Sprites/Other/title_plank", "png"));
		// Alias parameters switch the texture to nearest-neighbour filtering, so the scaled image
		// stays sharp.
		endPlank.getTexture().setAliasTexParameters();
		this.addChild(endPlank, 150);

		// Title
		endTitle = ASprite.createWithFile(img);
		endTitle.getTexture().setAliasTexParameters();

		// The title is added after the plank at the same z order, so it draws on top of the plank.
		this.addChild(endTitle, 150);
		endTitle.setPosition(Utils.getScaledCGPoint(130, 350));
		// Title and plank fade in together at the same position, from opacity 0 to 255.
		BAMenuItem.fade(endTitle, 0, 255, 0.25f, 0.125f);

		endPlank.setPosition(Utils.getScaledCGPoint(130, 350));
		BAMenuItem.fade(endPlank, 0, 255, 0.25f, 0.125f);
	}

	// Show end game menu
	public void show() {
		// This layer is reused, and an invasion game over leaves Share and Quit shifted.
		shareItem.setAnchorPoint(CGPoint.ccp(.5f, 1.5f));
		// show() can run again on a reused layer, so Quit's anchor is reset before the
		// mode-specific layout.
		returnItem.setAnchorPoint(CGPoint.make(0.5f, 0.5f));
		if (mode == BoardManager.BoardMode.STAGE_CLEAR) {
			// Boss mode, or rescue mode on overall level 44, gets a Continue button and a shifted
			// Retry, and Quit is not brought in.
			if (BoardManager.sharedBoardManager().playMode == BoardManager.PlayMode.BOSS_MODE ||
				(BoardManager.sharedBoardManager().playMode == BoardManager.PlayMode.RESCUE_MODE &&
					BoardManager.sharedBoardManager().currOverallLevel == 44)) {

				nextItem.setLabelText("Continue");	
				retryItem.setAnchorPoint(CGPoint.make(0.5f, 1.5f));
				retryItem.noIntroWithDelay(0);
			}
			else {
				if (!(BoardManager.sharedBoardManager().playMode == BoardManager.PlayMode.RESCUE_MODE &&
					BoardManager.sharedBoardManager().currOverallLevel == 44))
					returnItem.noIntroWithDelay(0);

				nextItem.setLabelText("Next Level");	
			}

			// Next, scores, awards and Share appear on every stage clear.
			nextItem.noIntroWithDelay(0);
			scoresItem.noIntroWithDelay(0);
			awardsItem.noIntroWithDelay(0);

			shareItem.noIntroWithDelay(0);
		}
		else if (mode == BoardManager.BoardMode.GAME_OVER) {
			// Game over shows Quit, scores, awards and Retry, with Retry's anchor reset from any
			// earlier stage-clear shift.
			returnItem.noIntroWithDelay(0);

			scoresItem.noIntroWithDelay(0);
			awardsItem.noIntroWithDelay(0);
			retryItem.setAnchorPoint(CGPoint.make(0.5f, 0.5f));
			retryItem.noIntroWithDelay(0);

			// Invasion mode also shows Share. The y anchors 0, 2 and 1 restack Retry, Share and
			// Quit into new positions within their menu slots.
			if (BoardManager.sharedBoardManager().playMode == BoardManager.PlayMode.INVASION_MODE) {
				retryItem.setAnchorPoint(CGPoint.make(retryItem.getAnchorPoint().x, 0.f));
				shareItem.noIntroWithDelay(0);
				shareItem.setAnchorPoint(shareItem.getAnchorPoint().x, 2.f);
				
				returnItem.setAnchorPoint(CGPoint.make(0.5f, 1.f));
			}
		}
	}

	// Show end game menu for given mode
	public void showForGameMode(BoardManager.BoardMode mode, BoardManager.PlayMode playMode) {
		// cleanUp detaches the layer from any earlier parent before it is added at z 13, so a
		// second call does not add it twice.
		this.cleanUp();
		BoardManager.sharedBoardManager().addChild(this, 13);

		this.mode = mode;
		this.playMode = playMode;

		if (this.mode == BoardManager.BoardMode.STAGE_CLEAR) {
			// The jingle is delayed 0.25 s through the scheduler instead of playing at once.
			schedule("playYouWin", 0.25f);
			this.showEndTitle(Utils.getFileName("Image/Sprites/Titles/title_stage_cleared", "png"));
		}
		else if (this.mode == BoardManager.BoardMode.GAME_OVER) {
			schedule("playYouLose", 0.25f);

			// Other play modes on game over get the jingle but no title.
			if (this.playMode == BoardManager.PlayMode.STORY_MODE || this.playMode == BoardManager.PlayMode.BOSS_MODE) {
				this.showEndTitle(Utils.getFileName("Image/Sprites/Titles/title_game_over", "png"));
			}
			else if (this.playMode == BoardManager.PlayMode.INVASION_MODE) {
				this.showEndTitle(Utils.getFileName("Image/Sprites/Titles/title_game_over", "png"));

				// Invasion mode alone wipes the stored save when the game is lost.
				GameSaveManager.sharedSaveManager().clearUserDefaults(); // Clear the saved game
			}
			else if (this.playMode == BoardManager.PlayMode.RESCUE_MODE) {
				this.showEndTitle(Utils.getFileName("Image/Sprites/Titles/title_try_again", "png"));
			}
		}
	}

	// Hides complete menu
	private void hideMenu() {
		// All six items get an outro, whichever ones show() brought in.
		awardsItem.noOutroWithDelay(0);
		scoresItem.noOutroWithDelay(0);

		nextItem.noOutroWithDelay(0);
		retryItem.noOutroWithDelay(0);
		returnItem.noOutroWithDelay(0);

		shareItem.noOutroWithDelay(0);
	}

	// -- BUTTON HANDLERS --

	// Next button
	public void onNextTap(Object sender) {
		// The 0.5 s delay matches the title slide, so the level changes after the outro has
		// played.
		schedule("delayedNext", 0.5f);
		hideMenu();
		hideEndTitle();
	}

	public void delayedNext(float dt) {
		unschedule("delayedNext");
		// The layer is detached before nextLevel runs, so BoardManager proceeds without it.
		cleanUp();

		BoardManager.sharedBoardManager().nextLevel();
	}


	// Retry button
	public void onRetryTap(Object sender) {
		hideMenu();
		hideEndTitle();
		schedule("delayedRetry", 0.5f);
	}

	public void delayedRetry(float dt) {
		unschedule("delayedRetry");
		// As with Next, the layer is detached before the level is restarted.
		cleanUp();

		BoardManager.sharedBoardManager().retryLevel();
	}


	// Return button
	public void onReturnTap(Object sender) {
		hideMenu();
		hideEndTitle();
		schedule("delayedReturn", 0.5f);
	}
	
	public void delayedReturn(float dt) {
		unschedule("delayedReturn");
		// Unlike Next and Retry, this path does not call cleanUp before leaving.
		BoardManager.sharedBoardManager().quitToOverworld();
	}

	// "See more" button
	public void onMoreTap(Object sender) {

	}


	// Win and lose jingles
	public void playYouWin(float dt) { 
		unschedule("playYouWin");
		// Uses the play mode captured in showForGameMode, so a boss clear plays the boss effect.
		if (playMode == BoardManager.PlayMode.BOSS_MODE) {
			SoundManager.playSoundEffect(SoundManager.SFX_BOSS);
		}
		else {
			SoundManager.playSoundEffect(SoundManager.SFX_WIN);
		}
	}
	public void playYouLose(float dt) { 
		unschedule("playYouLose");
		SoundManager.playSoundEffect(SoundManager.SFX_LOSE);
	}

	// -- SOCIAL MEDIA FUNCTIONS --

	// Get social message given the parameters
	private String getSocialMsgShort(boolean sep) {

		String levelStr;
		String gameStr;
		String msg = "";

		String region = BoardManager.getRegionLabel(BoardManager.sharedBoardManager().currRegion);
		// The level is one-based within the region. For example, overall index 17 in region 2
		// gives 17 + 1 - 15 = 3, so the message reads "level 3".
		int level = (BoardManager.sharedBoardManager().currOverallLevel + 1);

		int score = BoardManager.sharedBoardManager().scoreActual;

		// Normalize level to number within region
		if (BoardManager.sharedBoardManager().currRegion == BoardManager.RegionType.REGION_2)
			level -= 15;
		else if (BoardManager.sharedBoardManager().currRegion == BoardManager.RegionType.REGION_3)
			level -= 30;

		// Appname 
		String APP_NAME_SHORT = "";
		// Config.LITE_VERSION selects which app name goes into every message.
		if (Config.LITE_VERSION) {
			APP_NAME_SHORT = "Bad Apples: Battle Harvest Lite";
		} else {
			APP_NAME_SHORT = "Bad Apples: Battle Harvest";
		}

		// Various social messages based on play mode
		switch (BoardManager.sharedBoardManager().playMode) {
		case STORY_MODE:
			levelStr = "level " + level;
			gameStr = "I just beat "+levelStr+" of "+ region + " in "+APP_NAME_SHORT+" & scored "+Utils.makeNumberString(score) + "!";

			if (!sep)
				gameStr += " Can you beat my score?";

			msg = gameStr;
			break;

		case INVASION_MODE:
			levelStr = "";

			gameStr = "I just scored " + Utils.makeNumberString(score) + " points in "+APP_NAME_SHORT+" Invasion Mode. ";

			// Both branches append the same text, so sep has no effect in Invasion mode.
			if (sep)
				gameStr += "Try to beat my score! ";
			else
				gameStr += "Try to beat my score! ";

			msg = levelStr + gameStr;
			break;

		case BOSS_MODE:
			boolean lastBoss = false;
			// Region 3 counts as the final boss, which gives the saving-Orchardia text. Other
			// regions name the rescued region.
			if ((BoardManager.sharedBoardManager().currRegion == BoardManager.RegionType.REGION_3)) {
				lastBoss = true;
			}

			if (lastBoss) {
				levelStr = "";
				if (sep) {
					gameStr = "I saved Orchardia from the evil Nephridus in " + APP_NAME_SHORT+ ". I'm a true produce hero!";

					msg = gameStr;
				}
				else {
					gameStr = "I just defeated Nephridus and saved Orchardia in " + APP_NAME_SHORT+ ". I'm a true produce hero!";
					msg = levelStr + gameStr;
				}
			}
			else {
				levelStr = "";
				if (sep) {
					gameStr = "I just rescued " + region + " in "+APP_NAME_SHORT+". I'm on the path to greatness!";
					msg = gameStr;
				}
				else {
					gameStr = "I just beat Nephridus and rescued " + region + " in "+APP_NAME_SHORT+". I'm on the path to greatness!";
					msg = levelStr + gameStr;
				}
			}

			break;

		case RESCUE_MODE:
			levelStr = "level " + level;

			if (sep) {
				gameStr = "Just solved Recruit Mode "+levelStr+" of "+ region+" in "+APP_NAME_SHORT + ". I rock at puzzles!";
				msg = gameStr;
			} else {
				gameStr = "I just solved puzzle " + levelStr + " of " + region + " in Recruit mode of " +APP_NAME_SHORT+ ". I rock at puzzles!";
				msg = gameStr;
			}
			break;
		// Any play mode not listed falls back to the final-victory message.
		default:
			gameStr = "I just defeated Nephridus and saved Orchardia in "+APP_NAME_SHORT + "! I'm a true produce hero!";
			msg = gameStr;
		}

		return msg;
	}

	// Share the social message through a chooser
	public void onShareTap(Object sender) {
        // An ACTION_SEND intent of type text/plain carries the subject and message, and the
        // chooser lets the user pick the receiving app.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Bad Apples: Battle Harvest");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getSocialMsgShort(false));
        CCDirector.theApp.startActivity(Intent.createChooser(sendIntent, "Bad Apples: Battle Harvest"));
		
	}
	// -- END SOCIAL MEDIA FUNCTIONS --


	/// Clean up deletion
	public void cleanUp() {
		// Both sprite removals run before the layer is detached, which also cancels any pending
		// timed removals.
		clearEndTitle(0);
		clearEndPlank(0);

		if (this.getParent() != null)
			this.getParent().removeChild(this, true);
	}

	@Override
	public boolean HandleKeyEvent(KeyEvent event) {
		DLog.i("EndLayer HandleKeyEvent");
		
		boolean returnVal = false;
		// Only key-up is handled, so one Back press triggers Quit once even though down and up
		// both arrive.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			int keycode = event.getKeyCode();
			
			if (keycode == KeyEvent.KEYCODE_BACK) {
				this.onReturnTap(this);
				returnVal = true;
			}
		}

		// Returns true only when Back is consumed; other keys and actions return false.
		return returnVal;
	}
}
