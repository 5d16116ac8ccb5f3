/*
 * Builds the saved-game screen: a preview of the stored score, kills and lives read from
 * SaveDataHandler, plus one of two swappable menus. The Continue/New Game menu reports Continue
 * straight to the delegate, but New Game only swaps in a Yes/No confirmation menu; Yes notifies
 * the delegate and No swaps the first menu back. Each create method tears down both menus first,
 * so only one menu node is attached at a time, while the preview stays put. PreviewLayer is also
 * reused for a high-score variant through a second constructor.
 */
package com.lorroza.badapples.layers;

import com.lorroza.badapples.game.GameSaveManager;
import com.lorroza.badapples.game.objects.ASprite;
import com.lorroza.badapples.ui.BAMenuItem;
import com.lorroza.badapples.ui.BAMenuItem.ButtonType;
import com.lorroza.badapples.ui.ShadowText;
import com.lorroza.badapples.utils.SaveDataHandler;
import com.lorroza.badapples.utils.Utils;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.nodes.CCLabel.TextAlignment;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

import static org.cocos2d.types.ccColor3B.ccc3;

public class ContinueLayer extends CCLayer {
	/**
	 * Receives the two final choices; onNewGameSelected fires only after the player confirms with
	 * Yes.
	 */
	public static interface ContinueLayerDelegate {
		void onContinueSelected();
		void onNewGameSelected();
	}

	/**
	 * May be null; both tap handlers check it and otherwise do nothing.
	 */
	ContinueLayerDelegate delegate;

	CCNode continueMenu;
	BAMenuItem continueItem;
	BAMenuItem newGameItem;

	CCNode confirmMenu;
	BAMenuItem confirmYesItem;
	BAMenuItem confirmNoItem;

	/**
	 * Added once in the constructor and never touched by the menu create/destroy methods, so it
	 * survives every menu swap.
	 */
	PreviewLayer continuePreview;

	public static ContinueLayer layerWithDelegate(ContinueLayerDelegate pdelegate) {
		return(new ContinueLayer(pdelegate));
	}

	protected ContinueLayer(ContinueLayerDelegate pdelegate) {
		delegate = pdelegate;
		// Keys that were never saved come back as 0, so a missing save previews as all zeros.
		continuePreview = PreviewLayer.savePreviewForScore(
			SaveDataHandler.loadIntegerForKey("resume_score", 0),
			SaveDataHandler.loadIntegerForKey("resume_kills", 0),
			SaveDataHandler.loadIntegerForKey("resume_hp", 0));
		continuePreview.setPosition(Utils.getScaledCGPoint(160.0f, 255.0f));
		addChild(continuePreview);

		createContinueMenu();
	}

	private void createContinueMenu() {
		// Tearing down both menus first keeps exactly one menu node attached; in the constructor
		// both fields are still null.
		destroyContinueMenu();
		destroyConfirmMenu();

		continueMenu = CCNode.node();
		addChild(continueMenu);

		// Add the title
		continueMenu.addChild(ShadowText.textCasualWithString(
			"Current Save Data",
			Utils.getScaledSize(320, 40),
			TextAlignment.CENTER,
			ccc3(255, 255, 255),
			Utils.getScaledVal(32),
			Utils.getScaledCGPoint(170.0f, 380.0f)));

		// The last argument names the handler method as a string, so it must match the public
		// method names below exactly.
		continueItem = BAMenuItem.itemWithText("Continue", 22, ButtonType.NORMAL_BUTTON, this, "onContinueTap");
		newGameItem = BAMenuItem.itemWithText("New Game", 22, ButtonType.NORMAL_BUTTON, this, "onNewGameTap");
		CCMenu pmenu = CCMenu.menu(continueItem, newGameItem);
		pmenu.alignItemsVertically(Utils.getScaledVal(10));
		pmenu.setPosition(Utils.getScaledCGPoint(160.0f, 180.0f));
		continueMenu.addChild(pmenu, 1);

		continueItem.noIntroWithDelay(0.0f);
		newGameItem.noIntroWithDelay(0.0f);
	}

	private void destroyContinueMenu() {
		removeChild(continueMenu, true);
		continueMenu = null;
		continueItem = null;
		newGameItem = null;
	}

	private void createConfirmMenu() {
		destroyContinueMenu();
		destroyConfirmMenu();

		confirmMenu = CCNode.node();
		addChild(confirmMenu);

		// Add the title
		confirmMenu.addChild(ShadowText.textCasualWithString(
			"Delete Saved Game?",
			Utils.getScaledSize(320, 40),
			TextAlignment.CENTER,
			ccc3(255, 255, 255),
			Utils.getScaledVal(32),
			Utils.getScaledCGPoint(170.0f, 380.0f)));

		confirmYesItem = BAMenuItem.itemWithText("Yes", 22, ButtonType.NORMAL_BUTTON, this, "onConfirmYesTap");
		confirmNoItem = BAMenuItem.itemWithText("No", 22, ButtonType.NORMAL_BUTTON, this, "onConfirmNoTap");
		CCMenu pmenu = CCMenu.menu(confirmYesItem, confirmNoItem);
		pmenu.alignItemsVertically(Utils.getScaledVal(10));
		pmenu.setPosition(Utils.getScaledCGPoint(160.0f, 180.0f));
		confirmMenu.addChild(pmenu, 1);

		confirmYesItem.noIntroWithDelay(0.0f);
		confirmNoItem.noIntroWithDelay(0.0f);
	}

	private void destroyConfirmMenu() {
		removeChild(confirmMenu, true);
		confirmMenu = null;
		confirmYesItem = null;
		confirmNoItem = null;
	}

	// Called when the continue button is tapped
	public void onContinueTap(Object sender) {
		if (delegate != null) delegate.onContinueSelected();
	}
	// Called when the new game button is tapped
	public void onNewGameTap(Object sender) {
		// Does not notify the delegate; it replaces the menu with the confirmation step.
		createConfirmMenu();
	}

	// Called when the yes button is tapped
	public void onConfirmYesTap(Object sender) {
		if (delegate != null) delegate.onNewGameSelected();
	}
	// Called when the no button is tapped
	public void onConfirmNoTap(Object sender) {
		createContinueMenu();
	}

	public static class PreviewLayer extends ASprite {
		/**
		 * Label and value are drawn into the same 245-wide box at the same point, one left-aligned
		 * and one right-aligned, so they share a row with the label at its left edge and the value
		 * at its right. The 28-point size is scaled by multHD and truncated to int.
		 */
		private void addLineAt(float ypos, String label, String content) {
			final float fontSize = Utils.multHD * 28;
			addChild(ShadowText.textCasualWithString(
				label,
				CGSize.make(Utils.multHD * 245, Utils.multHD * 40),
				TextAlignment.LEFT,
				ccc3(255, 255, 255),
				(int)fontSize,
				CGPoint.ccp(0.0f, ypos)));

			addChild(ShadowText.textCasualWithString(
				content,
				CGSize.make(Utils.multHD * 245, Utils.multHD * 40),
				TextAlignment.RIGHT,
				ccc3(255, 255, 255),
				(int)fontSize,
				CGPoint.ccp(0.0f, ypos)));
		}

		/**
		 * Rows are drawn only when the save manager reports user defaults; otherwise the sprite
		 * stays empty. Rows sit at 25, 61 and 97 times multHD, stepping by 36 each.
		 */
		public PreviewLayer(int pscore, int pkills, int php) {
			if (GameSaveManager.sharedSaveManager().hasUserDefaults()) {
				String score = Utils.makeNumberString(pscore);
				String kills = Utils.makeNumberString(pkills);
				String hp = Utils.makeNumberString(php);

				float ypos = Utils.multHD * 25;
				float yspacing = Utils.multHD * 36;

				addLineAt(ypos, "Score:", score);
				ypos += yspacing;

				addLineAt(ypos, "Worms Killed:", kills);
				ypos += yspacing;

				addLineAt(ypos, "Lives Left:", hp);
			}
		}

		public static PreviewLayer savePreviewForScore(int pscore, int pkills, int php) {
			return(new PreviewLayer(pscore, pkills, php));
		}

		/**
		 * High-score variant: a zero score or kill count is shown as N/A. Rows land at 76 and 112
		 * times multHD, and the header at 154 (112 plus 42).
		 */
		protected PreviewLayer(int pscore, int pkills) {
			String score;
			if (pscore == 0) score = "N/A";
			else score = Utils.makeNumberString(pscore);
			String kills;
			if (pkills == 0) kills = "N/A";
			else kills = Utils.makeNumberString(pkills);

			float ypos = Utils.multHD * 40;
			final float yspacing = Utils.multHD * 36;

			ypos += yspacing;
			addLineAt(ypos, "Score:", score);
			ypos += yspacing;
			addLineAt(ypos, "Worms Killed:", kills);
			ypos += Utils.multHD * 42;
			addChild(ShadowText.textCasualWithString(
				"Current High Scores:",
				Utils.getScaledSize(320, 40),
				TextAlignment.CENTER,
				ccc3(255, 255, 255),
				(int)(Utils.multHD * 26),
				CGPoint.ccp(0.0f, ypos)));
		}

		public static PreviewLayer highScoreForScore(int pscore, int pkills) {
			return(new PreviewLayer(pscore, pkills));
		}

		/**
		 * Every child must be a CCSprite, because each one is cast before its opacity is set.
		 */
		public void setOpacity(int opacity) {
			for (int i = 0; i < getChildren().size(); i++) {
				CCSprite child = (CCSprite)getChildren().get(i);
				child.setOpacity(opacity);
			}
			super.setOpacity(opacity);
		}
	}
}
