/*
 * Game scene that hosts the shared board and help managers and forwards key events to its
 * children. Both managers are singletons, so each is added only if it has no parent yet. A banner
 * ad is faded in after the entry transition, but only on wider screens.
 */
package com.lorroza.badapples.layers;

import android.view.KeyEvent;

import com.lorroza.badapples.game.BoardManager;
import com.lorroza.badapples.game.HelpManager;
import com.lorroza.badapples.utils.AdMobHandler;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.Utils;
import com.lorroza.badapples.utils.interfaces.KeyHandler;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCNode;

public class GameLayer extends CCLayer implements KeyHandler 
{
	public static CCScene scene() 
	{
		CCScene scene = CCScene.node();
		CCLayer layer = new GameLayer();
		scene.addChild(layer);
		return (scene);
	}

	@Override
	public void onEnter() 
	{
		super.onEnter();
		
		// The parent check stops a singleton from being added a second time when the scene is
		// re-entered; z-order 200 puts help above the board at 1.
		if(BoardManager.sharedBoardManager().getParent() == null)
			addChild(BoardManager.sharedBoardManager(), 1);
		
		if(HelpManager.sharedHelpManager().getParent() == null)
			addChild(HelpManager.sharedHelpManager(), 200);
	}
	
	public void onEnterTransitionDidFinish()
	{
		super.onEnterTransitionDidFinish();
		// Ads appear only on screens at least 480 wide, and only once the transition has finished.
		if(Utils.screenSize.width  >= 480.0f)
			AdMobHandler.fadeInAd();
	}

	@Override
	public boolean HandleKeyEvent(KeyEvent event) 
	{
		DLog.i("GameLayer backbutton");
		boolean handled = false;
		// Children are asked in list order, and the first one that returns true ends the loop; if
		// none handles the event, false is returned.
		for (CCNode node : getChildren())
		{
			if (node instanceof KeyHandler)
			{
				if (((KeyHandler) node).HandleKeyEvent(event))
				{
					handled = true;
					break;
				}
			}
		}
		return handled;
	}
}
