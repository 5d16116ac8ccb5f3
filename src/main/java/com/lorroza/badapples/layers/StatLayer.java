/*
 * Builds the statistics screen: a scaled background, a title on a plank, and eleven rows that pair
 * a caption with a formatted value from PlayerData. The constructor stores itself in a static
 * field and builds everything through update. update clears all children first, so it can be rerun
 * to refresh the figures. The static updateActive and updateLayer both rebuild that stored layer,
 * and onExit clears it.
 */
package com.lorroza.badapples.layers;

import android.graphics.Bitmap;

import com.lorroza.badapples.Config;
import com.lorroza.badapples.game.objects.ASprite;
import com.lorroza.badapples.game.records.PlayerData;
import com.lorroza.badapples.ui.BAMenuItem;
import com.lorroza.badapples.ui.ShadowText;
import com.lorroza.badapples.utils.Utils;

import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;

public class StatLayer extends CCNode {

	private static volatile StatLayer activeLayer;
	
	public static CCNode node() {
		return StatLayer.createLayer();
	}

	public static StatLayer createLayer() {
		return new StatLayer();
	}
	
	/**
	 * Throws NullPointerException unless a layer has been constructed and has not yet exited;
	 * updateLayer behaves the same way.
	 */
	public static void updateActive() {
		StatLayer.activeLayer.update();
	}
	
	public static void updateLayer() {
		activeLayer.update();
	}
	
	protected StatLayer() {
		super();

		// Each new layer becomes the target of the static refresh methods.
		StatLayer.activeLayer = this;
		
		setAnchorPoint(CGPoint.zero());
		update();
	}
	
	@Override
	public void onExit() {
		StatLayer.activeLayer = null;
		super.onExit();
	}
	
	private void update() {
		// Cleaning up every child first lets a rerun replace the screen rather than stack a second
		// copy on top of it.
		removeAllChildren(true);

		CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
		CCSprite bg = CCSprite.sprite(Utils.getBackgroundFileName("Image/Sprites/Backgrounds/Menus/bg_stat", "png"));
		bg.getTexture().setAliasTexParameters();
		bg.setAnchorPoint(CGPoint.zero());
		bg.setScaleX(Utils.getBackgroundScaleX());
		bg.setScaleY(Utils.getBackgroundScaleY(true));
		
		// On a 480×800 screen the background drops 54 units, the same shift Background applies.
		if(Utils.screenSize.width == 480 && Utils.screenSize.height == 800) {
			bg.setPosition(CGPoint.ccp(0, -54));
		}
		addChild(bg);


		// Content sits at half the scaled width, so child x values are offsets from the screen's
		// horizontal centre.
		CCNode content = CCNode.node();
		content.setPosition(CGPoint.ccp(Utils.getScaledWidth() * 0.5f, 0.0f));
		addChild(content);
		
		float y = Utils.getScaledY(375.0f);
		float spacing = -Utils.getScaledY(25.0f);
		
		ASprite statPlank = ASprite.createWithFile(Utils.getFileName("Image/Sprites/Other/title_plank", "png"));
		statPlank.getTexture().setAliasTexParameters();
		content.addChild(statPlank);
		
		ASprite statTitle = ASprite.createWithFile(Utils.getFileName("Image/Sprites/Titles/title_stats", "png"));
		statTitle.getTexture().setAliasTexParameters();
		content.addChild(statTitle);
		
		// Lite builds place the title and plank at scaled 400 instead of 420.
		if(Config.LITE_VERSION) {
			statTitle.setPosition(CGPoint.ccp(0, Utils.getScaledY(400)));
			statPlank.setPosition(CGPoint.ccp(0, Utils.getScaledY(400)));
		} else {
			statTitle.setPosition(CGPoint.ccp(0, Utils.getScaledY(420)));
			statPlank.setPosition(CGPoint.ccp(0, Utils.getScaledY(420)));	
		}
		
		BAMenuItem.fade(statTitle, 0, 255, 0.25f, 0.125f);
		BAMenuItem.fade(statPlank, 0, 255, 0.25f, 0.125f);

		// The first row lands at getScaledY(375) - getScaledY(25) - getScaledY(14); spacing is
		// negative, so each later row is one step lower.
		y+=spacing;
		y+=-Utils.getScaledY(14.0f);

		// Time played is formatted as a time string and the rest as numbers; the eleventh row,
		// Story Score, sits ten spacings below the first.
		addStatLineTo(content, y, "Time Played", Utils.makeTimeString(PlayerData.data().getGlobalStat(PlayerData.GlobalStatType.STAT_TIME_PLAYED))); y+=spacing;
		addStatLineTo(content, y, "Fruits Matched", Utils.makeNumberString(PlayerData.data().getGlobalStat(PlayerData.GlobalStatType.STAT_FRUITS_MATCHED))); y+=spacing;
		addStatLineTo(content, y, "Rotlings Matched", Utils.makeNumberString(PlayerData.data().getGlobalStat(PlayerData.GlobalStatType.STAT_ROTLINGS_MATCHED))); y+=spacing;
		addStatLineTo(content, y, "Matches Made", Utils.makeNumberString(PlayerData.data().getGlobalStat(PlayerData.GlobalStatType.STAT_MATCHES_MADE))); y+=spacing;
		addStatLineTo(content, y, "Heroes Used", Utils.makeNumberString(PlayerData.data().getGlobalStat(PlayerData.GlobalStatType.STAT_HEROES_USED))); y+=spacing;
		addStatLineTo(content, y, "Worms Killed", Utils.makeNumberString(PlayerData.data().getGlobalStat(PlayerData.GlobalStatType.STAT_WORMS_KILLED))); y+=spacing;
		addStatLineTo(content, y, "Heroes Lost", Utils.makeNumberString(PlayerData.data().getGlobalStat(PlayerData.GlobalStatType.STAT_HEROES_LOST))); y+=spacing;
		addStatLineTo(content, y, "Rotlings Created", Utils.makeNumberString(PlayerData.data().getGlobalStat(PlayerData.GlobalStatType.STAT_ROTLINGS_CREATED))); y+=spacing;
		addStatLineTo(content, y, "Levels Cleared", Utils.makeNumberString(PlayerData.data().getGlobalStat(PlayerData.GlobalStatType.STAT_LEVELS_CLEARED))); y+=spacing;
		addStatLineTo(content, y, "Times Defeated", Utils.makeNumberString(PlayerData.data().getGlobalStat(PlayerData.GlobalStatType.STAT_TIMES_DEFEATED))); y+=spacing;
		addStatLineTo(content, y, "Story Score", Utils.makeNumberString(PlayerData.data().getResult(PlayerData.SaveMode.SAVE_STORY)));
	}

	/**
	 * Caption and value share a height and a scaled 270×30 box. The caption box is centred 10
	 * scaled units right of centre and left-aligned; the value box is centred 10 left of centre
	 * and right-aligned.
	 */
	private void addStatLineTo(CCNode container, float posY, String label, String value) {
		float leftColumn = Utils.getScaledX(10.0f);
		float rightColumn = Utils.getScaledX(-10.0f);
		// Truncated to int when passed on, e.g. 22.7 becomes 22.
		float fontSize = Utils.getScaledVal(22);
		
		container.addChild(ShadowText.textCasualWithString(label, Utils.getScaledSize(270, 30), CCLabel.TextAlignment.LEFT, BAMenuItem.getColor(BAMenuItem.ColorType.STANDARD_COLOR), (int)fontSize, CGPoint.ccp(leftColumn, posY)));
		container.addChild(ShadowText.textCasualWithString(value, Utils.getScaledSize(270, 30), CCLabel.TextAlignment.RIGHT, BAMenuItem.getColor(BAMenuItem.ColorType.STANDARD_COLOR), (int)fontSize, CGPoint.ccp(rightColumn, posY)));
	}
}
