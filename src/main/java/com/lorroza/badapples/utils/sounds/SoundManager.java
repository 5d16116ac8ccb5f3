package com.lorroza.badapples.utils.sounds;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.badlogic.gdx.math.MathUtils;
import com.lorroza.badapples.utils.SaveDataHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.cocos2d.nodes.CCDirector;

/**
 * All state is static. init() must run before any other method, or the maps and players are null.
 */
public class SoundManager {

    private static SoundPool                  	mSoundPool;           // SoundPool object for sound effects.
    private static MediaPlayer                	mMusic;               // MediaPlayer object for Background Music.
    private static AudioManager               	mAudioManager;

    private static HashMap<Integer, Sound>    	mSoundEffectMap;      		// HashMap containg all sound effects
    private static HashMap<Integer, Sound>    	mSoundEffectLoopingMap;		// HashMap containing all looping SFX's.
    private static HashMap<Integer, Long>	  	mSoundTimerMap;				// HashMap containing timers to ensure that effects aren't playing too often.
    private static int                        	mMusicKey;            		// Key for the sound that's playing, or to be played next.
    private static boolean                      mMusicMute;
    private static boolean                      mEffectMute;

    public static final int SFX_TAP 			= 0;
    public static final int SFX_LEAVES          = 1;
    public static final int SFX_WIN 			= 2;
    public static final int SFX_LOSE 			= 3;
    public static final int SFX_BOSS            = 29;
    public static final int SFX_BOSS_ATTACK 	= 4;
    public static final int SFX_BOSS_HIT 		= 5;
    public static final int SFX_BOSS_RUMBLE 	= 6;
    public static final int SFX_CHAIN 			= 7;
    public static final int SFX_ROOT_LOCK 		= 8;
    public static final int SFX_MATCH 			= 9;
    public static final int SFX_FALL			= 10;
    public static final int SFX_LAND			= 11;
    public static final int SFX_SWAP 			= 12;
    public static final int SFX_ROT 			= 13;
    public static final int SFX_WORM_JUMP       = 14;
    public static final int SFX_WORM_ATTACK 	= 15;
    public static final int SFX_WORM_DEATH 		= 16;

    public static final int SFX_POWERUP		    = 17;

    public static final int SFX_PU_BOMB			= 18;
    public static final int SFX_PU_SQUASH       = 19;
    public static final int SFX_PU_EGGPLANT     = 20;
    public static final int SFX_PU_PEPPER       = 21;
    public static final int SFX_PU_COCONUT	    = 22;

    public static final int SFX_PU_GOLDEN       = 23;

    public static final int SFX_TRUMPET         = 24;

    public static final int SFX_PU_PINEAPPLE	= 25;
    public static final int SFX_PU_BANANA		= 26;
    public static final int SFX_PU_GRANNY		= 27;
    public static final int SFX_PU_CRABAPPLE	= 28;

    public static final int BGM_ACR 			= 0;
    public static final int BGM_BOS 			= 1;
    public static final int BGM_BRI 			= 2;
    public static final int BGM_INV 			= 3;
    public static final int BGM_MNU 			= 4;
    public static final int BGM_TRP 			= 5;
    public static final int BGM_UNDEFINED		= -1;

    private static final int HIGH_PRIORITY = 2;
    private static final int NORMAL_PRIORITY = 1;
    private static final int LOW_PRIORITY = 0;


    public static void init() {
        // Initialise the sound pool for game and ui sound effects.
        mSoundPool 			        = new SoundPool(5, AudioManager.STREAM_MUSIC, 100);

        // Initiate the sound effect hashmap.
        mSoundEffectMap             = new HashMap<Integer, Sound>();// HashMap used to keep track of loaded sound effects
        mSoundEffectLoopingMap      = new HashMap<Integer, Sound>();// HashMap used to keep track of playing looping sound effects
        mSoundTimerMap			    = new HashMap<Integer, Long>();	// HashMap used to keep track of next play of non-looping sound effects.

        // Initiate the audio manager
        mAudioManager               = (AudioManager)CCDirector.theApp.getSystemService(Context.AUDIO_SERVICE);

        mMusicKey 				    = BGM_UNDEFINED;
        mMusic                      = new MediaPlayer(); // Media player for music.

        // Mute flags come from saved data and default to unmuted; the setters below do not save
        // them.
        mEffectMute                 = SaveDataHandler.loadBooleanForKey("sfx_muted", false);
        mMusicMute                  = SaveDataHandler.loadBooleanForKey("bgm_muted", false);
    }


    /**
     * Method used to load all SFX.
     */
    public static void loadAllSounds() {
        //Load all the required sound effects
        loadSoundEffect(SFX_TAP, 	"Sound/UI/ui_btn.ogg", 		0, NORMAL_PRIORITY);
        loadSoundEffect(SFX_LEAVES, "Sound/UI/ui_leaf.ogg", 	0, NORMAL_PRIORITY);
        loadSoundEffect(SFX_WIN,    "Sound/Game/stg_win.ogg", 	0, NORMAL_PRIORITY);
        loadSoundEffect(SFX_LOSE,   "Sound/Game/stg_lose.ogg",  0, NORMAL_PRIORITY);
        // Keys are map keys, so the load order and the out-of-sequence value 29 do not matter.
        loadSoundEffect(SFX_BOSS,   "Sound/Music/stg_boss.mp3", 0, NORMAL_PRIORITY);
        loadSoundEffect(SFX_BOSS_ATTACK,    "Sound/Game/sfx_boss_attack.ogg",   0, NORMAL_PRIORITY);
        loadSoundEffect(SFX_BOSS_HIT,       "Sound/Game/sfx_boss_hit.ogg", 0, NORMAL_PRIORITY);
        loadSoundEffect(SFX_BOSS_RUMBLE,    "Sound/Game/sfx_boss_rumble.ogg",   0, NORMAL_PRIORITY);

        loadSoundEffect(SFX_CHAIN,   "Sound/Game/sfx_chain.ogg",	    0, LOW_PRIORITY);
        loadSoundEffect(SFX_ROOT_LOCK,   "Sound/Game/sfx_creep_win.ogg", 0, LOW_PRIORITY);
        loadSoundEffect(SFX_MATCH, "Sound/Game/sfx_match.ogg", 	    0, LOW_PRIORITY);
        loadSoundEffect(SFX_FALL, "Sound/Game/sfx_obj_fall.ogg",    0, LOW_PRIORITY);
        loadSoundEffect(SFX_LAND, "Sound/Game/sfx_obj_land.ogg",    0, LOW_PRIORITY);
        loadSoundEffect(SFX_SWAP, "Sound/Game/sfx_obj_swap.ogg",    0, LOW_PRIORITY);
        loadSoundEffect(SFX_ROT, "Sound/Game/sfx_rot.ogg",		    0, LOW_PRIORITY);
        loadSoundEffect(SFX_WORM_JUMP, "Sound/Game/sfx_worm_jump.ogg",    0, LOW_PRIORITY);
        loadSoundEffect(SFX_WORM_ATTACK, "Sound/Game/sfx_worm_win.ogg",    	0, LOW_PRIORITY);
        loadSoundEffect(SFX_WORM_DEATH, "Sound/Game/sfx_worm_die.ogg",    0, LOW_PRIORITY);

        loadSoundEffect(SFX_POWERUP, "Sound/Game/sfx_pu_get.ogg",	0, LOW_PRIORITY);

        loadSoundEffect(SFX_PU_BOMB, 	"Sound/Game/sfx_pu_bomb.ogg",		0, NORMAL_PRIORITY);
        loadSoundEffect(SFX_PU_SQUASH,  "Sound/Game/sfx_pu_stomp.ogg",		0, NORMAL_PRIORITY);
        loadSoundEffect(SFX_PU_EGGPLANT,"Sound/Game/sfx_pu_drop.ogg",	    0, NORMAL_PRIORITY);
        loadSoundEffect(SFX_PU_PEPPER,  "Sound/Game/sfx_pu_fire_row.ogg",	0, NORMAL_PRIORITY);
        loadSoundEffect(SFX_PU_COCONUT, "Sound/Game/sfx_pu_coc.ogg",		0, NORMAL_PRIORITY);

        loadSoundEffect(SFX_PU_GOLDEN,  "Sound/Game/sfx_pu_elec_row.ogg",   0, NORMAL_PRIORITY);

        loadSoundEffect(SFX_TRUMPET,    "Sound/Game/sfx_trumpet.ogg",       0, HIGH_PRIORITY);

        loadSoundEffect(SFX_PU_PINEAPPLE,"Sound/Game/sfx_pu_slice.ogg",	    0, NORMAL_PRIORITY);
        loadSoundEffect(SFX_PU_BANANA,   "Sound/Game/sfx_pu_split.ogg",		0, NORMAL_PRIORITY);
        loadSoundEffect(SFX_PU_GRANNY,   "Sound/Game/sfx_pu_teeth.ogg",		0, NORMAL_PRIORITY);
        loadSoundEffect(SFX_PU_CRABAPPLE,"Sound/Game/sfx_pu_yell.ogg",      0, NORMAL_PRIORITY);
    }

    /**
     * Helper method used to load sound effects.
     * @param key       Sound Key used to ID audio clip.
     * @param filePath  File path to audio clip.
     * @param loopCount Integer determining the number of loops.  0 for no loop, -1 to loop forever
     */
    private static void loadSoundEffect(int key, String filePath, int loopCount, int priority) {
        // Try to open the file.
        try {
            AssetFileDescriptor afd 	= CCDirector.theApp.getAssets().openFd(filePath);
            Sound sound 				= new Sound();
            sound.key 					= key;
            // SoundPool loads asynchronously, so an effect played before loading finishes may be
            // silent.
            sound.id					= mSoundPool.load(afd, 0);
            sound.loopCount			    = loopCount;
            // The delay in ms scales with the file size in bytes; a 25,000-byte file gives 500 ms
            // between plays.
            sound.delay				    = afd.getLength() / 50;
            sound.priority              = priority;
            mSoundEffectMap.put(key, sound);
            // Starting the timer at 0 makes the first play always pass the delay check.
            mSoundTimerMap.put(key, 0l);
            afd.close();
        } catch (IOException e) {
            // A failed load leaves the key out of both maps, so playSoundEffect silently skips it
            // later.
            e.printStackTrace();
        }
    }

    /**
     * Set up the background music to play
     * @param key  		Key for the music to play.
     * */
    private static void loadBGM(int key) {
        // An unknown key leaves this null, so openFd fails and the IOException is only printed.
        String fileName = null;
        switch(key) {
            case BGM_ACR:
                fileName = "bgm_acr.mp3";
                break;
            case BGM_BOS:
                fileName = "bgm_bos.mp3";
                break;
            case BGM_BRI:
                fileName = "bgm_bri.mp3";
                break;
            case BGM_INV:
                fileName = "bgm_inv.mp3";
                break;
            case BGM_MNU:
                fileName = "bgm_mnu.mp3";
                break;
            case BGM_TRP:
                fileName = "bgm_trp.mp3";
                break;
        }

        AssetFileDescriptor afd;
        try {
            afd 	= CCDirector.theApp.getAssets().openFd("Sound/Music/"+fileName);
            mMusic.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The stream type and looping must be set before prepare(). prepare() blocks, so
            // start() can follow at once.
            mMusic.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMusic.setLooping(true);
            mMusic.prepare();
            afd.close();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Main function used to play sound effects.  Sound effect specified by key.
     * @param key  	Key of the sound effect.
     */
    public static void playSoundEffect(int key) {
        // A rateVar of 0 plays at exactly the 1.0 rate.
        playSoundEffect(key, 0.0f);
    }

    /**
     * Main function used to play sound effects.  Sound effects specified by key.  Playback rate varied
     * @param key		Key of the sound effect.
     * @param rateVar	Amount of variation on the playback rate.
     */
    public static void playSoundEffect(int key, float rateVar) {
        playSoundEffect(key, rateVar, 1.0f);
    }

    /**
     * Main function used to play sound effects.  Sound effects specified by key.  Playback rate varied
     * @param key		Key of the sound effect.
     * @param rateVar	Amount of variation on the playback rate.
     * @param rate		Deafult playback rate.
     */
    public static void playSoundEffect(int key, float rateVar, float rate) {
        // Get the current volume, and determine the output.
        float volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // This is the ratio of the current to the maximum music-stream volume, e.g. 6 / 15 = 0.4
        // per channel.
        volume /= mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        playSoundEffect(key, volume, volume, rateVar, rate);
    }

    /**
     * Main function used to play sound effects.  Sound effects specified by key.  Volume and playback rate varied
     * @param vol1		Left volume level (0.0 --> 1.0)
     * @param vol2		Right volume level (0.0 --> 1.0)
     * @param key		Key of the sound effect.
     * @param rateVar	Amount of variation on the playback rate (0.0 --> 1.0)
     * @param rate		Default playback rate.
     */
    public static void playSoundEffect(int key, float vol1, float vol2, float rateVar, float rate) {
        if (!mEffectMute && mSoundEffectMap.containsKey(key)) {
            Sound sound 	= mSoundEffectMap.get(key);
            long curTime	= System.currentTimeMillis();
            // Calls within the delay window are dropped and do not reset the timer.
            if (curTime - mSoundTimerMap.get(key) > sound.delay) {
                mSoundTimerMap.put(key, curTime);
                // Only -1 counts as looping, and every effect loaded above uses 0, so none of them
                // enter the looping map.
                boolean looping = sound.loopCount == -1 ? true : false;
                // This picks a rate uniformly in [rate - rateVar, rate + rateVar], e.g. 1.0 +/-
                // 0.2 gives 0.8 to 1.2.
                rate = -rateVar + (MathUtils.random()*2.0f*rateVar) + rate;
                // The playId is overwritten on every play, so stop and pause reach only the latest
                // stream of this key.
                sound.playId = mSoundPool.play( sound.id, vol1, vol2, sound.priority, sound.loopCount, rate);
                if (looping) {
                    mSoundEffectLoopingMap.put(key, sound);
                }
            }
        }
    }

    /**
     * Main function used to play and resume music.  Music given by key.  While muted the key is
     * only kept, so that unmuting plays it.
     * @param key		Key to the music to be played.
     */
    public static void resumeBGM(int key) {
        if (mMusicMute)
            mMusicKey = key;
 		/*
 		 * If there is music that needs playing, and the same music isn't
 		 * being played, then stop the music and continue.
 		 */
        if (!mMusicMute && (mMusicKey != key || !mMusic.isPlaying())) {
            stopBGM();

            mMusicKey = key;
            // reset() returns the player to idle so a new data source can be set. Without it,
            // setDataSource throws.
            mMusic.reset();

            loadBGM(mMusicKey);

            mMusic.start();

            return;
        }

        return;
    }

    /**
     * Resume music at same key as current, if exists.
     */
    public static void resumeBGM() {
        // This does nothing until some track has been requested at least once.
        if (!mMusicMute && mMusicKey != BGM_UNDEFINED)
            resumeBGM(mMusicKey);
    }

    /**
     * The null check keeps this usable after release(). A stopped track restarts from the
     * beginning, because resumeBGM reloads it.
     */
    public static void stopBGM() {
        if (mMusic != null && mMusic.isPlaying()) {
            mMusic.stop();
        }
    }

    /**
     * Only looping effects are tracked, so one-shot effects cannot be stopped and just run to
     * their end.
     */
    public static void stopSoundEffect(int key) {
        if (mSoundEffectLoopingMap.containsKey(key)) {
            Sound sound = mSoundEffectLoopingMap.get(key);
            mSoundPool.stop(sound.playId);
            mSoundEffectLoopingMap.remove(key);
        }
    }

    public static void stopAllSoundEffects() {
        // Nothing is removed during iteration; the map is cleared afterwards to avoid a
        // ConcurrentModificationException.
        Iterator itt = mSoundEffectLoopingMap.keySet().iterator();
        while(itt.hasNext()) {
            int curKey = (Integer)itt.next();
            Sound curSound = mSoundEffectLoopingMap.get(curKey);
            mSoundPool.stop(curSound.playId);
        }

        mSoundEffectLoopingMap.clear();
    }

    /**
     * Loops are stopped before the pool is released. mMusic is nulled, so init() must run again
     * before any music call.
     */
    public static void release() {
        stopAllSoundEffects();
        mSoundPool.release();

        stopBGM();
        mMusic.release();
        mMusic = null;
    }

    /**
     * The entry stays in the looping map so resumeSoundEffect can continue the stream.
     */
    public static void pauseSoundEffect(int key) {
        if (mSoundEffectLoopingMap.containsKey(key)) {
            Sound sound = mSoundEffectLoopingMap.get(key);
            mSoundPool.pause(sound.playId);
        }
    }

    public static void pauseAllSoundEffects() {
        Iterator itt = mSoundEffectLoopingMap.keySet().iterator();
        while(itt.hasNext()) {
            int curKey = (Integer)itt.next();
            pauseSoundEffect(curKey);
        }
    }

    public static void resumeSoundEffect(int key) {
        if (mSoundEffectLoopingMap.containsKey(key)) {
            Sound sound = mSoundEffectLoopingMap.get(key);
            mSoundPool.resume(sound.playId);
        }
    }

    /**
     * Music is stopped, not paused, so resumeAll restarts the track from the start. Paused effects
     * are not resumed.
     */
    public static void pauseAll() {
        pauseAllSoundEffects();
        stopBGM();
    }

    public static void resumeAll() {
        resumeBGM();
    }

    /**
     * Unmuting does not restart the loops that muting stopped.
     */
    public static void setEffectMute(boolean val) {
        mEffectMute = val;
        if (mEffectMute) {
            stopAllSoundEffects();
        }
    }

    /**
     * Unmuting restarts the last requested track, if there is one.
     */
    public static void setMusicMute(boolean val) {
        mMusicMute = val;
        if (mMusicMute) {
            stopBGM();
        } else {
            resumeBGM();
        }
    }
}
