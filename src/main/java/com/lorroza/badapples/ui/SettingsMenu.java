/*
 * Builds and runs the game's options screen as a lazily created singleton cocos2d layer. A main
 * panel of toggle items reads its states from saved key-value settings and writes each tap back to
 * them. A credits panel is built, slid in, panned to and torn down on demand. Callers get the
 * instance through sharedSettingsMenu(), register an exit callback with setExitInvocationTarget,
 * call show() before display and hide() after. Panning between panels turns touches off, and the
 * pan camera's panDidFinish callback turns them back on, while the mode field decides what the
 * back button does.
 */
package com.lorroza.badapples.ui;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.lorroza.badapples.Config;
import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.GameSaveManager;
import com.lorroza.badapples.game.HelpManager;
import com.lorroza.badapples.game.objects.ASprite;
import com.lorroza.badapples.game.records.PlayerData;
import com.lorroza.badapples.layers.StatLayer;
import com.lorroza.badapples.utils.AdMobHandler;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.DialogHandler;
import com.lorroza.badapples.utils.Invocation;
import com.lorroza.badapples.utils.SaveDataHandler;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.cocosplus.CCLayerPanDelegate;
import com.lorroza.badapples.utils.cocosplus.CCScenePan;
import com.lorroza.badapples.utils.sounds.SoundManager;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;

/**
 * Acts as the pan delegate so the scene pan can report the end of each pan; onBackTap and
 * showCredits disable touches before panning, and only panDidFinish re-enables them.
 */
public class SettingsMenu extends CCLayer implements CCLayerPanDelegate {
	public static final int SETTING_MODE_NUM = 3;
	public static final int GROUND_TYPE_NUM = 4;
	/**
	 * Sizes the credits array; createCredits writes indices 0 through 14 by hand, so a smaller
	 * value would throw there and a larger one only adds empty nodes.
	 */
	public static final int CREDIT_LINE_NUM = 15;

	public static enum SettingsMode {
		MAIN_SETTINGS, CREDITS_SETTINGS, RESET_SETTINGS
	}

	public static enum GroundType {
		MAIN_GROUND, ACRES_GROUND, TROPICALA_GROUND, BRIGHTBOUGH_GROUND
	}

	/**
	 * Checked only by onCreditsTap and onResetTap; the other handlers rely on the item
	 * accessibility that enableTouches sets alongside it.
	 */
	boolean touchEnabled;

	CCScenePan panCamera;
	ASprite bg, bg_ground;
	CCNode mainContainer;
	ASprite plank;
	BAMenuItem opBgmItem;
	BAMenuItem opSfxItem;
	BAMenuItem opGhostItem;
	BAMenuItem opShakeItem;
	private BAMenuItem opHDItem;
	ASprite creditPlank;
	ASprite creditDirt;
	ShadowText copyright;
	/**
	 * One node per credit group so each can be slid on its own; every entry is null from
	 * removeCredits until the next createCredits.
	 */
	CCNode[] credits = new CCNode[CREDIT_LINE_NUM];
	BAMenuItem backItem;
	BAMenuItem resetItem;
	BAMenuItem gameCenterItem;
	BAMenuItem openFeintItem;
	BAMenuItem creditItem;
	CCNode creditContainer;
	BAMenuItem creditBackItem;
	/**
	 * Set to MAIN by showMain and showMainWithPan, CREDITS by showCredits, RESET by onResetTap; in
	 * onBackTap anything but CREDITS exits the menu.
	 */
	SettingsMode mode;
	Invocation exitTapInvocation;
	/**
	 * Starts false, so the reset item gets no intro and stays inaccessible until
	 * showResetButton(true) is called.
	 */
	boolean showReset;

	private static SettingsMenu sharedSettingsMenu = null;

	public SettingsMenu() {
		DLog.i("INIT SETTINGSMENU");
		touchEnabled = true;
		// Registers this layer as delegate, which is how panDidFinish gets called after each pan.
		panCamera = CCScenePan.scenePanWithDelegate(this);
		addChild(panCamera);

		// The default pixel format is global. Opaque backgrounds load as RGB_565, and the call
		// below must switch back to ARGB_8888 before the plank loads, or the plank loses its alpha.
		CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.RGB_565);
		bg = ASprite.createWithFile(Utils
				.getBackgroundFileName("Image/Sprites/Backgrounds/Menus/bg_opt",
						"png"));
		bg.setScaleX(Utils.getBackgroundScaleX());
		bg.setScaleY(Utils.getBackgroundScaleY(false));
		bg.getTexture().setAliasTexParameters();
		bg.setPosition(Utils.getScaledCGPoint(160f, 240f));
		// On a 480x800 screen the background drops 54 pixels; createCredits applies the same shift
		// to its own copy so both backgrounds line up.
		if (Utils.screenSize.width == 480f && Utils.screenSize.height == 800f) {
			bg.setPosition(CGPoint.ccp(bg.getPosition().x, bg.getPosition().y
					- 54f));
		}
		addChild(bg, 0);

		mainContainer = CCNode.node();
		addChild(mainContainer, 1);
		// Lite builds lower the whole panel by 30 scaled units while menu1Y and menu2Y rise by 5
		// and 20, so the toggles land at 270 - 30 = 240 and the lower pair at 160 - 30 = 130.
		if (Config.LITE_VERSION) {
			mainContainer.setPosition(Utils.getScaledCGPoint(0f, -30f));
		} else {
			mainContainer.setPosition(CGPoint.zero());
		}

		CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
		plank = BAMenuItem.plankWithSprite(CCSprite.sprite(Utils.getFileName(
				"Image/Sprites/Titles/title_options", "png")));
		plank.getTexture().setAliasTexParameters();
		// Left hidden here; showMain hands it to showPlank each time the main panel appears.
		plank.setVisible(false);
		mainContainer.addChild(plank, 2);

		float menu1Y = 265.f;
		float menu2Y = 140f;
		float backX = Utils.getScaledX(26f);
		float backY = Utils.getScaledHeight() - Utils.getScaledY(59f);
		if (Config.LITE_VERSION) {
			menu1Y += 5f;
			menu2Y += 20f;
		}

		CCMenu menu;
		opBgmItem = BAMenuItem.itemWithText("Music", 22,
				BAMenuItem.ButtonType.SETTING_BUTTON, this, "onBgmTap");
		opSfxItem = BAMenuItem.itemWithText("Sound FX", 22,
				BAMenuItem.ButtonType.SETTING_BUTTON_OP, this, "onSfxTap");
		opGhostItem = BAMenuItem.itemWithText("Show ghosts", 22,
				BAMenuItem.ButtonType.SETTING_BUTTON, this, "onGhostTap");
		opShakeItem = BAMenuItem.itemWithText("Shake to fall", 22,
				BAMenuItem.ButtonType.SETTING_BUTTON_OP, this, "onShakeTap");
		// The HD toggle exists only on 480-wide screens, so opHDItem is null elsewhere and
		// enableTouches, show, showMain and hideMain check for that.
		if (Utils.screenSize.width == 480f) {
			opHDItem = BAMenuItem.itemWithText("HD Graphics", 22,
					BAMenuItem.ButtonType.SETTING_BUTTON, this, "onHDTap");
			menu = CCMenu.menu(opBgmItem, opSfxItem, opGhostItem, opShakeItem,
					opHDItem);
		} else
			menu = CCMenu.menu(opBgmItem, opSfxItem, opGhostItem, opShakeItem);
		menu.alignItemsVertically(Utils.getScaledY(-10f));
		menu.setPosition(Utils.getScaledCGPoint(160f, menu1Y));
		mainContainer.addChild(menu, 2);

		creditItem = BAMenuItem.itemWithText("Credits", 22,
				BAMenuItem.ButtonType.SETTING_CREDITS_BUTTON, this,
				"onCreditsTap");
		resetItem = BAMenuItem.itemWithText("Reset Game Data", 22,
				BAMenuItem.ButtonType.SETTING_RESET_BUTTON, this, "onResetTap");
		// The differing anchors stagger the reset and credits items sideways and vertically even
		// though alignItemsVertically stacks them in one column.
		resetItem.setAnchorPoint(CGPoint.make(0.7f, 1f));
		creditItem.setAnchorPoint(CGPoint.make(0.3f, 1.5f));
		menu = CCMenu.menu(resetItem, creditItem);
		menu.alignItemsVertically(Utils.getScaledVal(-30));
		menu.setPosition(Utils.getScaledCGPoint(160f, menu2Y));
		mainContainer.addChild(menu, 2);
		showReset = false;

		// Both back items call onBackTap, which picks its action from mode rather than from which
		// item was tapped.
		backItem = BAMenuItem.itemWithText("", 0,
				BAMenuItem.ButtonType.UP_BUTTON, this, "onBackTap");
		menu = CCMenu.menu(backItem);
		menu.setPosition(backX, backY);
		mainContainer.addChild(menu, 60);

		// The credits panel starts one screen height below the origin; showCredits resets it to
		// the same offset before every pan.
		creditContainer = CCNode.node();
		addChild(creditContainer, 0);
		creditContainer.setPosition(CGPoint
				.make(0, -Utils.getScaledHeight()));

		creditBackItem = BAMenuItem.itemWithText("", 0,
				BAMenuItem.ButtonType.UP_BUTTON, this, "onBackTap");
		menu = CCMenu.menu(creditBackItem);
		menu.setPosition(backX, backY);
		creditContainer.addChild(menu, 61);
	}

	/**
	 * Sets the flag and the accessibility of every item, then applies the reset rule, then shows
	 * the ad only when touches come back on the main panel. After the credits pan ends,
	 * panDidFinish calls this with true but mode is CREDITS, so the ad fades out.
	 */
	public void enableTouches(boolean state) {
		touchEnabled = state;

		backItem.setIsAccessible(state);
		creditBackItem.setIsAccessible(state);

		opBgmItem.setIsAccessible(state);
		opSfxItem.setIsAccessible(state);
		opGhostItem.setIsAccessible(state);
		opShakeItem.setIsAccessible(state);
		if (opHDItem != null)
			opHDItem.setIsAccessible(state);
		resetItem.setIsAccessible(state);
		creditItem.setIsAccessible(state);
		// Must come after resetItem.setIsAccessible(state) above. While showReset is false, the
		// reset item stays inaccessible even when touches are being enabled.
		if (!showReset)
			resetItem.setIsAccessible(false);

		if (state && mode == SettingsMode.MAIN_SETTINGS)
			AdMobHandler.fadeInAd();
		else
			AdMobHandler.fadeOutAd();
	}

	/**
	 * Hiding plays the reset item's outro at once; showing plays nothing here, since the next
	 * showMain gives it an intro when showReset is true.
	 */
	public void showResetButton(boolean state) {
		showReset = state;
		if (!state)
			resetItem.noOutroWithDelay(0f);
	}

	/**
	 * Music and sound items are checked when the saved mute flag is false, and ghosts and shake
	 * default to on when nothing is saved. Credits are rebuilt, then hidden, so hideCredits always
	 * has nodes to slide.
	 */
	public void show() {
		opBgmItem.setIsChecked(!SaveDataHandler.loadBooleanForKey(
				"bgm_muted", false));
		opSfxItem.setIsChecked(!SaveDataHandler.loadBooleanForKey(
				"sfx_muted", false));
		opGhostItem.setIsChecked(SaveDataHandler.loadBooleanForKey(
				"show_ghosts", true));
		opShakeItem.setIsChecked(SaveDataHandler.loadBooleanForKey(
				"allow_shake", true));
		if (opHDItem != null)
			opHDItem.setIsChecked(Utils.isHD);
		createCredits();
		hideCredits();
		showBack();
		showMain();
	}

	/**
	 * Slides the credits out and then removes them straight away; removeCredits detaches the nodes
	 * with cleanup, which stops their running actions.
	 */
	public void hide() {
		hideCredits();
		hideBack();
		removeCredits();
		hideMain();
	}

	/**
	 * Drops any previous overlay first, so at most one ground sprite is attached. The sprite is
	 * anchored at its bottom-left and set at the screen top plus a negative scaled offset; for
	 * MAIN_GROUND on a full build that is not 480x800, the shifts are -75 and then -14.
	 */
	public void setGroundOverlay(GroundType ground_type) {
		hideGroundOverlay();
		int groundOffset = 0;
		// The ground art needs its alpha, so textures load in ARGB_8888 regardless of the format
		// last set.
		CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);

		switch (ground_type) {
		case MAIN_GROUND:
			bg_ground = ASprite
					.createWithFile(Utils
							.getBackgroundFileName(
									"Image/Sprites/Backgrounds/Menus/bg_opt_mm",
									"png"));
			groundOffset = -75;
			break;
		case ACRES_GROUND:
			bg_ground = ASprite
					.createWithFile(Utils
							.getBackgroundFileName(
									"Image/Sprites/Backgrounds/Menus/bg_opt_acr",
									"png"));
			groundOffset = -72;
			break;
		case TROPICALA_GROUND:
			bg_ground = ASprite
					.createWithFile(Utils
							.getBackgroundFileName(
									"Image/Sprites/Backgrounds/Menus/bg_opt_trp",
									"png"));
			groundOffset = -72;
			break;
		case BRIGHTBOUGH_GROUND:
			bg_ground = ASprite
					.createWithFile(Utils
							.getBackgroundFileName(
									"Image/Sprites/Backgrounds/Menus/bg_opt_bri",
									"png"));
			groundOffset = -83;
			break;
		}
		bg_ground.setAnchorPoint(CGPoint.make(0.0f, 0.0f));
		bg_ground.setScaleX(Utils.getBackgroundScaleX());
		bg_ground.setScaleY(Utils.getBackgroundScaleY(true));
		bg_ground.setVisible(true);
		bg_ground.getTexture().setAliasTexParameters();
		bg_ground.setPosition(CGPoint.make(0f, Utils.getScaledHeight()
				+ Utils.getScaledY(groundOffset)));
		if (Config.LITE_VERSION) {
			if (Utils.screenSize.width == 480f
					&& Utils.screenSize.height == 800f)
				bg_ground.setPosition(CGPoint.ccpAdd(bg_ground.getPosition(),
						Utils.getScaledCGPoint(0f, 0f)));
			else
				bg_ground.setPosition(CGPoint.ccpAdd(bg_ground.getPosition(),
						Utils.getScaledCGPoint(0f, 30f)));
		} else {
			if (Utils.screenSize.width == 480f
					&& Utils.screenSize.height == 800f)
				bg_ground.setPosition(CGPoint.ccpAdd(bg_ground.getPosition(),
						Utils.getScaledCGPoint(0f, -20f)));
			else
				bg_ground.setPosition(CGPoint.ccpAdd(bg_ground.getPosition(),
						Utils.getScaledCGPoint(0f, -14f)));
		}

		// Depth 0 keeps the ground under the menus and plank, which sit at depth 2 in the same
		// container.
		mainContainer.addChild(bg_ground, 0);
	}

	/**
	 * After detaching the sprite, purges unused textures so the overlay's image can be freed once
	 * nothing else holds it.
	 */
	public void hideGroundOverlay() {
		if (bg_ground != null)
			bg_ground.removeFromParentAndCleanup(true);
		bg_ground = null;

		CCTextureCache.sharedTextureCache().removeUnusedTextures();
	}

	/**
	 * The reset item gets an intro only when showReset is true, matching the rule in
	 * enableTouches.
	 */
	public void showMain() {
		mode = SettingsMode.MAIN_SETTINGS;

		BAMenuItem.showPlank(plank, BAMenuItem.SlideDirection.SLIDE_RIGHT, false, 0f);

		opBgmItem.noIntroWithDelay(0f);
		opSfxItem.noIntroWithDelay(0f);
		opGhostItem.noIntroWithDelay(0f);
		opShakeItem.noIntroWithDelay(0f);
		if (opHDItem != null)
			opHDItem.noIntroWithDelay(0f);
		if (showReset)
			resetItem.noIntroWithDelay(0f);
		creditItem.noIntroWithDelay(0f);
	}

	public void hideMain() {
		BAMenuItem.hidePlank(plank, BAMenuItem.SlideDirection.SLIDE_RIGHT, false, 0f);

		opBgmItem.noOutroWithDelay(0f);
		opSfxItem.noOutroWithDelay(0f);
		opGhostItem.noOutroWithDelay(0f);
		opShakeItem.noOutroWithDelay(0f);
		if (opHDItem != null)
			opHDItem.noOutroWithDelay(0f);
		if (showReset)
			resetItem.noOutroWithDelay(0f);
		creditItem.noOutroWithDelay(0f);
	}

	/**
	 * Pans the main container and the background as one; the credits container is moved separately
	 * by showCredits and hideCreditsWithPan.
	 */
	public void showMainWithPan(boolean faster, CCScenePan.PanDirection direction) {
		mode = SettingsMode.MAIN_SETTINGS;
		panCamera.pan(mainContainer, direction);
		panCamera.pan(bg, direction);
	}

	public void hideMainWithPan(boolean faster, CCScenePan.PanDirection direction) {
		panCamera.pan(mainContainer, direction);
		panCamera.pan(bg, direction);
	}

	/**
	 * The toggle's checked state is not reverted here; only the Cancel branch, onCancelTap, resets
	 * it to the current HD flag.
	 */
	public void onHDTap(Object sender) {
		String dialogString;
		if (Utils.isHD)
			dialogString = "Disabling HD graphics can help improve performance.  Restart the app for changes to take effect.";
		else
			dialogString = "Enabling HD graphics looks great but works best on newer devices.  Restart the app for changes to take effect.";
		DialogHandler.showAlertDialog("Bad Apples: Battle Harvest", dialogString,
				"Quit App", this, "onQuitTap", "Cancel", this, "onCancelTap");
	}

	/**
	 * Stores the opposite of the running HD flag as 0 or 1 (HD on saves 0) and closes the
	 * activity, so the choice applies on the next launch.
	 */
	public void onQuitTap() {
		SaveDataHandler.saveIntegerForKey("hd_graphics", Utils.isHD ? 0 : 1);
		CCDirector.theApp.finish();
	}

	public void onCancelTap() {
		opHDItem.setIsChecked(Utils.isHD);
	}

	public void onBgmTap(Object sender) {
		// Flips the stored mute flag. Music resumes only when the new state is unmuted.
		boolean muted = SaveDataHandler.loadBooleanForKey("bgm_muted",
				false) ? false : true;
		SoundManager.setMusicMute(muted);
		SaveDataHandler.saveBooleanForKey("bgm_muted", muted);
		if (!muted)
			SoundManager.resumeBGM();
	}

	/**
	 * Plays the tap effect only when unmuting, after setEffectMute, so the sound confirms the new
	 * state.
	 */
	public void onSfxTap(Object sender) {
		boolean muted = SaveDataHandler.loadBooleanForKey("sfx_muted",
				false) ? false : true;
		SoundManager.setEffectMute(muted);
		SaveDataHandler.saveBooleanForKey("sfx_muted", muted);
		if (!muted)
			SoundManager.playSoundEffect(SoundManager.SFX_TAP, 0.01f);
	}

	/**
	 * The saved default is true, so a first tap with nothing stored turns ghosts off; the live
	 * board is updated only if one exists, and the saved flag is written either way.
	 */
	public void onGhostTap(Object sender) {
		boolean enable = SaveDataHandler.loadBooleanForKey("show_ghosts",
				true) ? false : true;
		if (BoardManager.safeBoardManager() != null)
			BoardManager.safeBoardManager().setGhosting(enable);
		SaveDataHandler.saveBooleanForKey("show_ghosts", enable);
	}

	/**
	 * Toggles from the help manager's live isActive value rather than from a saved flag, then
	 * saves the new value.
	 */
	public void onTipsTap(Object sender) {
		boolean enable = HelpManager.sharedHelpManager().isActive ? false
				: true;
		HelpManager.sharedHelpManager().setIsActive(enable);
		SaveDataHandler.saveBooleanForKey("show_tips", enable);
	}

	/**
	 * Same pattern as onGhostTap: shake defaults to on, a live board is updated if present, and
	 * the flag is always saved.
	 */
	public void onShakeTap(Object sender) {
		boolean enable = SaveDataHandler.loadBooleanForKey("allow_shake",
				true) ? false : true;
		if (BoardManager.safeBoardManager() != null)
			BoardManager.safeBoardManager().setShaking(enable);
		SaveDataHandler.saveBooleanForKey("allow_shake", enable);
	}

	/**
	 * Main panel and credits container are both panned PAN_DOWN, so they move together; touches
	 * come back through panDidFinish.
	 */
	public void onCreditsTap(Object sender) {
		if (touchEnabled) {
			hideMainWithPan(true, CCScenePan.PanDirection.PAN_DOWN);
			showCredits();
		}
	}

	/**
	 * RESET mode keeps the ad hidden while the dialog is up, and onBackTap's default branch treats
	 * it like the main panel; Cancel has no selector, so it only closes the dialog.
	 */
	public void onResetTap(Object sender) {
		if (touchEnabled) {
			mode = SettingsMode.RESET_SETTINGS;
			DialogHandler
					.showAlertDialog(
							"Confirm Data Reset",
							"This will reset all progress and scores for all modes. This cannot be undone.",
							"Reset Data", this, "resetData", "Cancel", this,
							null);
		}
	}

	/**
	 * In-memory player data is reset right after the save manager clears its defaults, so screens
	 * reading PlayerData see zeroes before the stored keys are rewritten.
	 */
	public void resetData() {
		GameSaveManager.sharedSaveManager().clearUserDefaults();

		// Immediately change player data
		PlayerData.data().resetRoundStats();
		PlayerData.data().resetGameStats();
		PlayerData.data().resetGlobalStats();
		PlayerData.data().resetScores();

		// Clear user Defaults
		SaveDataHandler.saveBooleanForKey("allowRating", true);
		SaveDataHandler.saveIntegerForKey("launch_count_game", 0);
		SaveDataHandler.saveIntegerForKey("launch_count_story", 0);
		SaveDataHandler.saveIntegerForKey("launch_count_invasion", 0);
		SaveDataHandler.saveIntegerForKey("launch_count_rescue", 0);
		SaveDataHandler.saveBooleanForKey("first_play_invasion", true);
		// Region choices are stored as enum ordinals, so each mode restarts at REGION_1's ordinal.
		SaveDataHandler.saveIntegerForKey("storyLast",
				BoardManager.RegionType.REGION_1.ordinal());
		SaveDataHandler.saveIntegerForKey("invasionLast",
				BoardManager.RegionType.REGION_1.ordinal());
		SaveDataHandler.saveIntegerForKey("rescueLast",
				BoardManager.RegionType.REGION_1.ordinal());

		// Writes all keys above in one flush, before the stat layer reads anything back.
		SaveDataHandler.synchronize();

		StatLayer.updateLayer();
	}

	private void showBack() {
		backItem.noIntroWithDelay(0f);
	}

	private void hideBack() {
		backItem.noOutroWithDelay(0f);
	}

	@Override
	public void panDidFinish() {
		enableTouches(true);
	}

	/**
	 * Touches go off first so a second tap cannot start another pan; in the credits case both
	 * containers pan back up, and panDidFinish turns touches back on.
	 */
	public void onBackTap(Object sender) {
		enableTouches(false);
		switch (mode) {
		case CREDITS_SETTINGS:
			// Back to main settings
			enableTouches(false);
			hideCreditsWithPan();
			showMainWithPan(true, CCScenePan.PanDirection.PAN_UP);
			break;
		default:
			// Back to main menu
			if (exitTapInvocation != null)
				exitTapInvocation.invoke();
			else
				DLog.i("Erroneous settings menu callback for exit item.\n You must configure the callback function using the \"setExitInvocationTarget:selector:\" method.");
			break;
		}
	}

	/**
	 * Any old callback is cleared first, so a null target or selector leaves none and a later back
	 * tap only logs.
	 */
	public void setExitInvocationTarget(CCNode target, String selector) {
		exitTapInvocation = null;
		if (target != null && selector != null) {
			exitTapInvocation = new Invocation(target, selector);
		}
	}

	/**
	 * Cancels any scheduled call to this method, then detaches each credits node and nulls its
	 * reference, so repeated calls do nothing more.
	 */
	public void removeCredits() {
		unschedule("removeCredits");
		if (creditDirt != null) {
			creditDirt.removeFromParentAndCleanup(true);
			creditDirt = null;
		}
		if (creditPlank != null) {
			creditPlank.removeFromParentAndCleanup(true);
			creditPlank = null;
		}
		for (int i = 0; i < CREDIT_LINE_NUM; i++) {
			if (credits[i] != null) {
				credits[i].removeFromParentAndCleanup(true);
				credits[i] = null;
			}
		}
	}

	/**
	 * The left text is right-aligned in a 160-wide box at x -93, and the right text left-aligned
	 * in a 170-wide box at +93. Both are relative to a parent placed at screen center x, so the
	 * two columns meet in the middle.
	 */
	public void addCreditLineTo(CCNode Parent, float yPos, String txtLeft,
			String txtRight) {
		float xLoc1 = -93.f;
		float xLoc2 = 93.f;
		float creditLineFontSize = Utils.getScaledVal(16);
		Parent.addChild(ShadowText.textCasualWithString(txtLeft, Utils
				.getScaledSize(160, 60), CCLabel.TextAlignment.RIGHT, BAMenuItem
				.getColor(BAMenuItem.ColorType.HIGHLIGHT_COLOR), (int) creditLineFontSize,
				Utils.getScaledCGPoint(xLoc1, yPos)));
		Parent.addChild(ShadowText.textCasualWithString(txtRight, Utils
				.getScaledSize(170, 60), CCLabel.TextAlignment.LEFT, BAMenuItem
				.getColor(BAMenuItem.ColorType.STANDARD_COLOR), (int) creditLineFontSize,
				Utils.getScaledCGPoint(xLoc2, yPos)));
	}

	/**
	 * Starts by removing old credits so repeated show() calls never stack duplicates. It follows
	 * the constructor's texture format order: RGB_565 for the opaque dirt, then ARGB_8888 before
	 * the plank.
	 */
	public void createCredits() {
		removeCredits();

		CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.RGB_565);
		ASprite dirt = ASprite
				.createWithFile(Utils
						.getBackgroundFileName(
								"Image/Sprites/Backgrounds/Menus/bg_opt",
								"png"));
		dirt.setScaleX(Utils.getBackgroundScaleX());
		dirt.setScaleY(Utils.getBackgroundScaleY(false));
		dirt.getTexture().setAliasTexParameters();
		dirt.setPosition(Utils.getScaledCGPoint(160f, 240f));
		if (Utils.screenSize.width == 480f && Utils.screenSize.height == 800f) {
			dirt.setPosition(CGPoint.ccp(dirt.getPosition().x, dirt
					.getPosition().y
					- 54f));
		}

		creditContainer.addChild(dirt, 0);
		creditDirt = dirt;

		CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
		creditPlank = BAMenuItem.plankWithSprite(CCSprite.sprite(Utils
				.getFileName("Image/Sprites/Titles/title_credits", "png")));
		creditPlank.getTexture().setAliasTexParameters();
		creditPlank.setPosition(Utils.getScaledCGPoint(205f, 420f));
		creditPlank.setVisible(false);
		creditContainer.addChild(creditPlank);

		// Each group node starts hidden and one screen height below center, the same start point
		// that showCredits passes to slideY.
		for (int i = 0; i < CREDIT_LINE_NUM; i++) {
			credits[i] = CCNode.node();
			credits[i].setVisible(false);
			credits[i].setPosition(CGPoint
					.make(Utils.getCenterX(), -Utils.getScaledHeight()));
			creditContainer.addChild(credits[i], 1);
		}

		// Add credits
		float posY = 334.f;
		float spacing = 18.f;
		// The version label sits 63 scaled units below the top, apart from the posY rows.
		float ypos = Utils.getScaledHeight() - Utils.getScaledY(63f);
		String version_string = "1.0";

		// Get version number from the package info
		try {
			version_string = CCDirector.theApp.getPackageManager().getPackageInfo(
					CCDirector.theApp.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
		}
		credits[0].addChild(ShadowText.textCasualWithString("v"
				+ version_string, Utils.getScaledSize(320, 32),
				CCLabel.TextAlignment.RIGHT, BAMenuItem
						.getColor(BAMenuItem.ColorType.STANDARD_COLOR), Utils
						.getScaledVal(18), CGPoint.ccp(Utils.getScaledX(-15f),
						ypos)));
		addCreditLineTo(credits[1], posY, "Sam Carter",
				"VP of Product Development");
		posY = posY - 2 * spacing;
		addCreditLineTo(credits[2], posY, "Lee Porter", "Producer");
		posY = posY - spacing;
		addCreditLineTo(credits[3], posY, "Jordan Blake", "Technical Director");
		posY = posY - spacing;
		addCreditLineTo(credits[4], posY, "Robin Hale", "Lead Programmer");
		posY = posY - spacing;
		addCreditLineTo(credits[5], posY, "Kim Archer", "Programmer");
		posY = posY - spacing;
		addCreditLineTo(credits[6], posY, "Drew Fenwick", "Programmer");
		posY = posY - spacing;
		addCreditLineTo(credits[7], posY, "Pat Quinlan", "Programmer");
		posY = posY - spacing;
		addCreditLineTo(credits[8], posY, "Morgan Reed", "Lead Artist");
		posY = posY - spacing;
		addCreditLineTo(credits[9], posY, "Jesse Vance", "Game Designer");
		posY = posY - spacing;
		addCreditLineTo(credits[10], posY, "Taylor Brooks", "Marketing");
		posY = posY - spacing;

		credits[11]
				.addChild(ShadowText
						.textCasualWithString(
								"Additional Art by Avery Stone\nSound and Music by Riley Marsh",
								Utils.getScaledSize(300, 60),
								CCLabel.TextAlignment.CENTER,
								BAMenuItem
										.getColor(BAMenuItem.ColorType.STANDARD_COLOR),
								Utils.getScaledVal(17), Utils
										.getScaledCGPoint(5f, posY)));
		posY = posY - spacing * 3;

		credits[12].addChild(ShadowText.textCasualWithString(
				"Special thanks to:", Utils.getScaledSize(280, 60),
				CCLabel.TextAlignment.LEFT, BAMenuItem
						.getColor(BAMenuItem.ColorType.STANDARD_COLOR), Utils
						.getScaledVal(14), Utils.getScaledCGPoint(5f, posY)));
		posY = posY - spacing;
		credits[13]
				.addChild(ShadowText
						.textCasualWithString(
								"Dana Holt, Quinn Shaw, Reese Whitman, Ellis Grant, Skyler Moss, Parker Dean, our families, friends and loyal customers.",
								Utils.getScaledSize(280, 60),
								CCLabel.TextAlignment.LEFT,
								BAMenuItem
										.getColor(BAMenuItem.ColorType.HIGHLIGHT_COLOR),
								Utils.getScaledVal(14), Utils
										.getScaledCGPoint(5f, posY)));
		credits[14].addChild(ShadowText.textCasualWithString(
				"\u00a9 2008-2011 Orchard Games", Utils
						.getScaledSize(320, 60), CCLabel.TextAlignment.CENTER,
				BAMenuItem.getColor(BAMenuItem.ColorType.STANDARD_COLOR), Utils
						.getScaledVal(18), Utils.getScaledCGPoint(0f, 14f)));

	}

	/**
	 * Mode and touches are set before anything moves, and the container is reset below the screen
	 * so every pan starts from the same place. The plank, back item and credit nodes are started,
	 * then the container pan begins.
	 */
	private void showCredits() {
		mode = SettingsMode.CREDITS_SETTINGS;

		enableTouches(false);

		creditContainer.setPosition(CGPoint
				.make(0, -Utils.getScaledHeight()));

		BAMenuItem.showPlank(creditPlank, BAMenuItem.SlideDirection.SLIDE_RIGHT, false, 0f);

		creditBackItem.noIntroWithDelay(0f);

		// Move in credits
		for (int i = 0; i < CREDIT_LINE_NUM; i++) {
			BAMenuItem.slideY(credits[i], CGPoint.ccp(Utils.getCenterX(), 
					-Utils.getScaledHeight()), -Utils.getScaledHeight(),
					Utils.getScaledHeight(), 0f, 0f);
		}
		panCamera.pan(creditContainer, CCScenePan.PanDirection.PAN_DOWN);
	}

	/**
	 * Pans only the container; credit nodes keep their positions until hideCredits or the next
	 * showCredits moves them.
	 */
	private void hideCreditsWithPan() {
		panCamera.pan(creditContainer, CCScenePan.PanDirection.PAN_UP);
	}

	/**
	 * Each node is checked for null because removeCredits may already have cleared the array.
	 */
	private void hideCredits() {
		if (creditPlank != null) {
			creditPlank.setVisible(false);
		}
		// Move out credits
		for (int i = 0; i < CREDIT_LINE_NUM; i++) {
			if (credits[i] != null) {
				BAMenuItem.slide(credits[i], credits[i].getPosition(),
						Utils.getCenterX(), (int) Utils.getScaledWidth(), 0f,
						0f);
			}
		}
	}

	// Shutdown and Safe
	public static void shutdownSettingsMenu() {
		// Only drops the static reference; the layer is not removed from any parent here, and the
		// next sharedSettingsMenu() builds a new instance.
		if (sharedSettingsMenu != null)
			sharedSettingsMenu = null;
	}

	/**
	 * Returns null before the first sharedSettingsMenu() call or after shutdown, and never creates
	 * an instance.
	 */
	public static SettingsMenu safeSettingsMenu() {
		return sharedSettingsMenu;
	}

	// Static
	public static SettingsMenu sharedSettingsMenu() {
		// The first call runs the full constructor, loading textures and building every menu.
		if (sharedSettingsMenu == null) {
			sharedSettingsMenu = new SettingsMenu();
		}
		return sharedSettingsMenu;
	}
}
