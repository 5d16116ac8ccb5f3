package com.lorroza.badapples.utils.sounds;

public class Sound {
    public int id;                      // Sound ID in SoundPool
    public int playId;                  // Sound play ID, to stop tracking.
    public int key;                     // Sound key for SoundPool
    public int priority;                // Priority of the sound vs other sounds in the sound pool
    public long delay;                  // A delay to make sure that the effect isn't playing too often
    public int loopCount;               // Number of times to loop, -1 to loop forever

    /**
     * Every id starts at -1, meaning unset. A loopCount of 0 plays once, and a delay of 0 never
     * throttles.
     */
    protected Sound() {
        id          = -1;
        playId      = -1;
        key         = -1;
        priority    = -1;
        delay       = 0;
        loopCount   = 0;
    }
}
