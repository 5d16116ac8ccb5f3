/*
 * A bare node whose two public methods have empty bodies, so calling them changes nothing.
 */
package com.lorroza.badapples.ui;

import org.cocos2d.nodes.CCNode;

public class LoadingBar extends CCNode {
	
	public void showAllLoadFruit()
	{
	}
    
	public void hideLoadText()
	{
	}
}
