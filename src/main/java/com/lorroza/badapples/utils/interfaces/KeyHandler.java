package com.lorroza.badapples.utils.interfaces;

import android.view.KeyEvent;

/**
 * Single callback whose boolean result tells the caller whether the event was consumed.
 */
public interface KeyHandler {
	/**
	 * Handle key events. Returning true/false depending on whether or not a
	 * handler handles the event.
	 * 
	 * @param event  The key event to handle.
	 * @return       True if the event was handled.
	 */
	public boolean HandleKeyEvent(KeyEvent event);
}
