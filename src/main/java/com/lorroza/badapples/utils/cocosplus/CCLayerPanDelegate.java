/*
 * Callback that CCScenePan calls when a pan sequence finishes.
 */
package com.lorroza.badapples.utils.cocosplus;

public interface CCLayerPanDelegate {

	public abstract void panDidFinish();
	
}
