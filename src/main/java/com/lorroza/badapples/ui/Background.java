/*
 * Builds a layered backdrop for the main menu or for a region, in a game or a non-game version.
 * The constructor picks a base image by region and, for game screens only, a grass overlay. It
 * loads both at background scale and places the overlay above the base. setOpacity forwards to
 * whichever child sprites were created.
 */
package com.lorroza.badapples.ui;

import android.graphics.Bitmap;

import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.utils.Utils;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;

public class Background extends CCSprite {
	public BoardManager.RegionType region;
	public boolean isGame;
	
	private CCSprite background;
	private CCSprite grassoverlay;
	
	public static Background backgroundForMainMenu() {
		return new Background(BoardManager.RegionType.REGION_1, false, true);
	}
	
	public static Background backgroundForRegion(BoardManager.RegionType pregion, boolean pisGame) {
		return new Background(pregion, pisGame, false);
	}
	
	protected Background(BoardManager.RegionType pregion, boolean pisGame, boolean isMainMenu) {
		this.region = pregion;
		this.isGame = pisGame;
		
		setAnchorPoint(CGPoint.zero());
		// gFile stays null for the main menu and non-game screens, so no overlay is made there and
		// overlayY goes unused.
		String bFile = null;
		String gFile = null;
		float overlayY;
		
		if(isMainMenu) {
			bFile = Utils.getBackgroundFileName("Image/Sprites/Backgrounds/Menus/bg_mm", "png");
			overlayY = Utils.getScaledY(-91.0f);
		} else {
			switch(this.region) {
				case REGION_2:
					if(pisGame) {
						bFile = Utils.getBackgroundFileName("Image/Sprites/Backgrounds/Tropicala/bg_trp_b", "png");
						gFile = Utils.getBackgroundFileName("Image/Sprites/Backgrounds/Menus/bg_opt_trp", "png");
					} else {
						bFile = Utils.getBackgroundFileName("Image/Sprites/Backgrounds/Tropicala/bg_trp_ls", "png");
					}
					
					overlayY = Utils.getScaledY(-82.0f);
					
					break;
				case REGION_3:
				case REGION_TUTORIAL:
					// The tutorial shares REGION_3's art and is stored as REGION_3, so callers
					// reading region see REGION_3.
					this.region = BoardManager.RegionType.REGION_3;
					
					if(pisGame) {
						bFile = Utils.getBackgroundFileName("Image/Sprites/Backgrounds/Brightbough/bg_bri_b", "png");
						gFile = Utils.getBackgroundFileName("Image/Sprites/Backgrounds/Menus/bg_opt_bri", "png");
					} else {
						bFile = Utils.getBackgroundFileName("Image/Sprites/Backgrounds/Brightbough/bg_bri_ls", "png");
					}
					
					overlayY = Utils.getScaledY(-103.0f);
					
					break;
				// REGION_1 and any other region use the Highland Acres art.
				default:
					if(pisGame) {
						bFile = Utils.getBackgroundFileName("Image/Sprites/Backgrounds/Highland Acres/bg_acr_b", "png");
						gFile = Utils.getBackgroundFileName("Image/Sprites/Backgrounds/Menus/bg_opt_acr", "png");
					} else {
						bFile = Utils.getBackgroundFileName("Image/Sprites/Backgrounds/Highland Acres/bg_acr_ls", "png");
					}
					
					overlayY = Utils.getScaledY(-92.0f);
					
					break;
			}
		}
	
		// On 480×800 the overlay drops 54 unscaled units to follow the base image's -54 shift
		// below; for REGION_2 it becomes getScaledY(-82) - 54.
		if(Utils.screenSize.width == 480 && Utils.screenSize.height == 800) {
			overlayY-=54;
		}
		
		CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);

		if(bFile != null) {
			background = CCSprite.sprite(bFile);
			background.setAnchorPoint(CGPoint.zero());
			background.setScaleX(Utils.getBackgroundScaleX());
			background.setScaleY(Utils.getBackgroundScaleY(true));
			
			if(Utils.screenSize.width == 480 && Utils.screenSize.height == 800) {
				background.setPosition(CGPoint.ccp(0, -54));
			}
			
			addChild(background);
		}

		if(gFile != null) {
			grassoverlay = CCSprite.sprite(gFile);
			grassoverlay.setAnchorPoint(CGPoint.zero());
			grassoverlay.setScaleX(Utils.getBackgroundScaleX());
			grassoverlay.setScaleY(Utils.getBackgroundScaleY(true));
			grassoverlay.setPosition(CGPoint.ccp(0, overlayY));
			
			// z 3 keeps the overlay above the base image, which is added at the default z.
			addChild(grassoverlay, 3);
		}
	}
	
	@Override
	public void setOpacity(int opacity) {
		// Opacity goes to each child that exists; the null checks cover screens built without an
		// overlay.
		if(background != null) {
			background.setOpacity(opacity);
		}
		
		if(grassoverlay != null) {
			grassoverlay.setOpacity(opacity);
		}
		
		super.setOpacity(opacity);
	}
}
