/*
 * Declares two no-argument, no-result callbacks that any implementing class must provide.
 */
package com.lorroza.badapples.utils.interfaces;

public interface BossEndSceneDelegate {
    public void endSceneDone();
    public void endOfGameRetreat();
}
