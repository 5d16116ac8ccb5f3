/*
 * Saves a resumable game to key-value storage through SaveDataHandler, then checks and reads it
 * back later. saveToUserDefaults flattens the board grid into a JSONArray and writes it with the
 * counters and the has_resume flag. Last, it stores a check string built from the values it just
 * wrote. hasUserDefaults rebuilds that string from storage and compares it with the stored one. On
 * a mismatch, or when fewer than 50 cells are stored, it resets every resume key.
 * sharedSaveManager creates one static instance on first use and returns it from then on.
 */
package com.lorroza.badapples.game;

import com.lorroza.badapples.game.objects.Fruit;
import com.lorroza.badapples.game.records.PlayerData;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.SaveDataHandler;

import org.json.JSONArray;

public class GameSaveManager {

    /**
     Saves a given {@link BoardManager.SaveState}
     @param saveState Contains the display state of the board, score, etc
     */
    public void saveToUserDefaults(BoardManager.SaveState saveState)
    {
        // An inactive save state returns at once, so any resume data stored earlier stays as it
        // was.
        if (!saveState.active) return;
        JSONArray data = new JSONArray();
        // Rows form the outer loop, so the array is row-major and cell (ix, iy) lands at index iy
        // * MAX_WIDTH + ix. For example, with a width of 8, cell (2, 1) goes to index 10.
        for (int iy = 0; iy < BoardManager.MAX_HEIGHT; iy++)
        {
            for (int ix = 0; ix < BoardManager.MAX_WIDTH; ix++)
            {
                data.put(saveState.data[ix][iy]);
            }
        }
        SaveDataHandler.saveJSONArrayForKey("resume_data", data);
        SaveDataHandler.saveIntegerForKey("resume_region", saveState.region.ordinal());
        SaveDataHandler.saveIntegerForKey("resume_score", saveState.score);
        SaveDataHandler.saveIntegerForKey("resume_hp", saveState.hp);
        SaveDataHandler.saveIntegerForKey("resume_kills", saveState.kills);
        SaveDataHandler.saveIntegerForKey("resume_worm_count", saveState.wormCount);
        SaveDataHandler.saveIntegerForKey("resume_hero_meter", saveState.heroMeter);
        SaveDataHandler.saveIntegerForKey("resume_hero_next", saveState.heroNext.ordinal());
        SaveDataHandler.saveIntegerForKey("resume_hero_num", saveState.heroNum);
        SaveDataHandler.saveIntegerForKey("resume_rounds", saveState.rounds);
        SaveDataHandler.saveBooleanForKey("has_resume", true);
        // formHashStringFromUserDefaults reads the keys back from storage rather than from
        // saveState, so it is called only after every value above has been written.
        SaveDataHandler.saveStringForKey("resume_hash", formHashStringFromUserDefaults());
        SaveDataHandler.synchronize();
    }

    /**
     * Sets has_resume to false and writes defaults to the resume keys, so hasUserDefaults returns
     * false at its first check until the next save.
     */
    public void clearUserDefaults()
    {
        DLog.i("Clearing user defaults");
        SaveDataHandler.saveBooleanForKey("has_resume", false);
        SaveDataHandler.saveIntegerForKey("resume_region", BoardManager.RegionType.REGION_1.ordinal());
        SaveDataHandler.saveIntegerForKey("resume_score", 0);
        SaveDataHandler.saveIntegerForKey("resume_hero_meter", 0);
        SaveDataHandler.saveIntegerForKey("resume_hero_next", 0);
        SaveDataHandler.saveIntegerForKey("resume_hp", 0);
        SaveDataHandler.saveIntegerForKey("resume_kills", 0);
        SaveDataHandler.saveStringForKey("resume_data", "");
        SaveDataHandler.saveStringForKey("resume_hash", "");
        SaveDataHandler.saveIntegerForKey("resume_rounds", 0);
        SaveDataHandler.saveIntegerForKey("resume_hero_num", 0);
    }

    /**
     Creates a string containing all important fields from the save state
     @return  String containing all data
     */
    public String formHashStringFromUserDefaults()
    {
        // Fixed separator words are joined with each stored value in a set order. Saving and
        // checking both call this method, so a change here alters both sides alike, but check
        // strings already stored will no longer match.
        String hash = new String("Apple" + "false" + "Core");
        hash += SaveDataHandler.loadIntegerForKey("resume_region", BoardManager.RegionType.REGION_1.ordinal());
        hash += "will";
        hash += SaveDataHandler.loadIntegerForKey("resume_score", 0);
        hash += "certainly";
        hash += SaveDataHandler.loadIntegerForKey("resume_hp", 5);
        hash += "destroy";
        hash += SaveDataHandler.loadIntegerForKey("resume_kills", 0);
        hash += SaveDataHandler.loadIntegerForKey("resume_worm_count", 0);
        hash += "all";
        hash += SaveDataHandler.loadIntegerForKey("resume_hero_meter", 0);
        hash +=	SaveDataHandler.loadIntegerForKey("resume_hero_next", Fruit.FruitType.UNDEFINED.ordinal());
        hash += "comers";
        hash += SaveDataHandler.loadIntegerForKey("resume_hero_num", 0);
        hash += SaveDataHandler.loadIntegerForKey("resume_rounds", 0);
        hash += "wtfbbq";
        // Appends the array's JSON text, or "null" if none is stored, so a change to any single
        // board cell changes the whole string.
        hash += SaveDataHandler.loadJSONArrayForKey("resume_data", null);
        return hash;
    }

    public boolean hasUserDefaults()
    {
        // Without the flag there is nothing to check, and the stored keys are left alone.
        if (!SaveDataHandler.loadBooleanForKey("has_resume", false))
        {
            DLog.i("No saved game data is available");
            return false;
        }
        String formed = formHashStringFromUserDefaults();
        String saved = SaveDataHandler.loadStringForKey("resume_hash", "");
        DLog.i("Does \n" + formed + "\n equal \n" + saved);

        // A mismatch means the stored values differ from those present when the check string was
        // saved. All resume keys are reset so that state is not offered again.
        if (!formed.equals(saved))
        {
            DLog.i("Hash data is not correct, data has been manipulated or corrupted!");
            clearUserDefaults();
            return false;
        }
        JSONArray test = SaveDataHandler.loadJSONArrayForKey("resume_data", null);
        // A missing array, or one with fewer than 50 cells, is treated as having no usable board
        // and is cleared the same way.
        if (test == null || test.length() < 50)
        {
            DLog.i("   ERROR: No or insufficient field data was found!");
            clearUserDefaults();
            return false;
        }
        return true;
    }

    /**
     * Reads the stored region, score and kills, and records score and kills as invasion-mode
     * results only when they are above zero. Score is stored with 1 as the second argument and
     * kills with 0.
     */
    public void submitScoreFromUserDefaults()
    {
        BoardManager.RegionType region = BoardManager.getRegionForOrdinal
                (SaveDataHandler.loadIntegerForKey("resume_region", BoardManager.RegionType.REGION_1.ordinal()));
        int score = SaveDataHandler.loadIntegerForKey("resume_score", 0);
        int kills = SaveDataHandler.loadIntegerForKey("resume_kills", 0);
        if (score > 0)
        {
            // score
            PlayerData.data().storeResult(PlayerData.SaveMode.SAVE_INVASION, 1, region, score, false);
        }
        if (kills > 0)
        {
            // kills
            PlayerData.data().storeResult(PlayerData.SaveMode.SAVE_INVASION, 0, region, kills, false);
        }
    }

    /**
     * Created by sharedSaveManager on first call and set back to null by shutdownSaveManager.
     * Access to it has no locking.
     */
    private static GameSaveManager sharedGameSaveManager = null;

    /**	Destroys and deallocates the globally accessible singleton instance, {@link GameSaveManager#sharedSaveManager()} */
    public static void shutdownSaveManager()
    {
        if (sharedGameSaveManager == null)
            return;
        sharedGameSaveManager = null;
    }

    /**	Returns the globally accessed singleton instance of this class.
     @return Shared instance of {@link GameSaveManager} */
    public static GameSaveManager sharedSaveManager()
    {
        if (sharedGameSaveManager == null)
            sharedGameSaveManager = new GameSaveManager();
        return sharedGameSaveManager;
    }
    /**
     * Unlike sharedSaveManager, this never creates an instance. It returns null before the first
     * sharedSaveManager call and after shutdownSaveManager.
     */
    public static GameSaveManager safeSaveManager()
    {
        return sharedGameSaveManager;
    }
}
