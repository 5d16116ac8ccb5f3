package com.lorroza.badapples.utils.interfaces;

/**
 * Has a single no-argument callback, so implementers learn only that a speech bubble ended.
 */
public interface SpeechBubbleDelegate {
    public void doneSpeech();       // Method called when a speech bubble finishes.
}
