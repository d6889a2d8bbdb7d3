/*
 * Plays short effects through one SoundPool and a looping background track through one
 * MediaPlayer, with a single shared instance from get(). The constructor reads the SFX switch, BGM
 * switch and pack mode from preferences, then loads every clip once into two maps from logical key
 * to candidate sound IDs, one map per mode. play() drops disabled or too-frequent requests, picks
 * the map for the current mode and plays a random candidate. The BGM methods create, pause, resume
 * and release the MediaPlayer on demand; release() frees both players and clears the instance so
 * the next get() builds a fresh one.
 */
package com.telrorix.king.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.telrorix.king.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Centralised sound manager that unifies SFX (SoundPool) and a looping BGM track
 * (MediaPlayer). Two SFX pack modes are kept so users can pick:
 *   - "pro"    : the full pro sound pack on disk (btn1..btn8, win1..win8, loss, …)
 *   - "normal" : the simpler tones (click, wingame, losegame, dice_roll, …)
 *
 * BGM toggle is independent of SFX toggle.
 */
public class SoundManager {

    // Logical event keys
    public static final String CLICK        = "click";
    public static final String HOME         = "home";
    public static final String DICE         = "dice";
    public static final String COIN         = "coin";
    public static final String WIN          = "win";
    public static final String LOSE         = "lose";
    public static final String WIN_GAME     = "win_game";
    public static final String LOSE_GAME    = "lose_game";
    public static final String CANCEL       = "cancel";
    public static final String ERROR        = "error";
    public static final String DICE_LOW     = "dice_low";
    public static final String PLAYER50     = "player50";
    public static final String PLAYER6      = "player6";
    public static final String RANDOM6      = "random6";
    public static final String MATCH        = "match";
    public static final String LOWTIME      = "lowtime";

    /** Tick sound for the timer countdown. */
    public static final String TIMER_COUNT  = "timer_count";

    public static final String MODE_PRO    = "pro";
    public static final String MODE_NORMAL = "normal";

    /**
     * Set by get() and cleared by release(); the one shared instance.
     */
    private static SoundManager INSTANCE;
    private static final String PREFS_NAME = "sound_prefs";
    private static final String KEY_SFX_ENABLED = "sound_enabled";
    private static final String KEY_BGM_ENABLED = "bgm_enabled";
    private static final String KEY_MODE        = "sound_mode";
    /** Suppress repeated SFX of the same key (rapid double-tap). */
    private static final long DEDUPE_WINDOW_MS    = 350;
    /** Longer suppression for timer ticks and win/lose sounds. */
    private static final long DEDUPE_LONG_WINDOW_MS = 4000;

    /**
     * Key to SoundPool IDs for the pro pack; a key with several IDs plays one chosen at random.
     */
    private final Map<String, int[]> proPools    = new HashMap<>();
    /**
     * Normal-pack map; DICE_LOW, PLAYER50 and PLAYER6 have no entry here, so those keys are silent
     * in normal mode.
     */
    private final Map<String, int[]> normalPools = new HashMap<>();
    private final Random random = new Random();
    /**
     * Last time each logical key passed the repeat check, shared by both modes.
     */
    private final Map<String, Long> lastPlayedAt = new HashMap<>();

    private SoundPool pool;
    /**
     * Created lazily by startBgm and set back to null after stopBgm, an error or a failed release.
     */
    private MediaPlayer bgmPlayer;
    private Context appCtx;
    private SharedPreferences prefs;

    private boolean sfxEnabled = true;
    private boolean bgmEnabled = true;
    private String mode = MODE_NORMAL;

    /**
     * Reads saved settings before loading sounds, so the first play() already honours the stored
     * switches and mode.
     */
    private SoundManager(Context ctx) {
        appCtx = ctx.getApplicationContext();
        prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sfxEnabled = prefs.getBoolean(KEY_SFX_ENABLED, true);
        bgmEnabled = prefs.getBoolean(KEY_BGM_ENABLED, true);
        mode = prefs.getString(KEY_MODE, MODE_NORMAL);

        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most 8 effect streams can sound at once.
        pool = new SoundPool.Builder()
                .setMaxStreams(8)
                .setAudioAttributes(attrs)
                .build();

        // ----- PRO mode pack -----
        proPools.put(CLICK, new int[]{
                pool.load(appCtx, R.raw.btn1, 1), pool.load(appCtx, R.raw.btn2, 1),
                pool.load(appCtx, R.raw.btn3, 1), pool.load(appCtx, R.raw.btn4, 1),
                pool.load(appCtx, R.raw.btn5, 1), pool.load(appCtx, R.raw.btn6, 1),
                pool.load(appCtx, R.raw.btn7, 1), pool.load(appCtx, R.raw.btn8, 1)
        });
        // Eight win clips; each WIN request picks one at random.
        proPools.put(WIN, new int[]{
                pool.load(appCtx, R.raw.win1, 1), pool.load(appCtx, R.raw.win2, 1),
                pool.load(appCtx, R.raw.win3, 1), pool.load(appCtx, R.raw.win4, 1),
                pool.load(appCtx, R.raw.win5, 1), pool.load(appCtx, R.raw.win6, 1),
                pool.load(appCtx, R.raw.win7, 1), pool.load(appCtx, R.raw.win8, 1)
        });
        // Fourteen loss clips share the LOSE key.
        proPools.put(LOSE, new int[]{
                pool.load(appCtx, R.raw.loss, 1), pool.load(appCtx, R.raw.loss1, 1),
                pool.load(appCtx, R.raw.loss2, 1), pool.load(appCtx, R.raw.loss3, 1),
                pool.load(appCtx, R.raw.loss5, 1), pool.load(appCtx, R.raw.loss6, 1),
                pool.load(appCtx, R.raw.loss7, 1), pool.load(appCtx, R.raw.loss8, 1),
                pool.load(appCtx, R.raw.loss9, 1), pool.load(appCtx, R.raw.loss10, 1),
                pool.load(appCtx, R.raw.loss11, 1), pool.load(appCtx, R.raw.loss12, 1),
                pool.load(appCtx, R.raw.loss13, 1), pool.load(appCtx, R.raw.loss14, 1)
        });
        proPools.put(MATCH, new int[]{pool.load(appCtx, R.raw.matching, 1)});
        proPools.put(DICE, new int[]{pool.load(appCtx, R.raw.dice_roll, 1)});
        proPools.put(COIN, new int[]{pool.load(appCtx, R.raw.coin_sound, 1)});
        proPools.put(HOME, new int[]{pool.load(appCtx, R.raw.home, 1)});
        proPools.put(CANCEL, new int[]{pool.load(appCtx, R.raw.random1, 1)});
        proPools.put(ERROR, new int[]{pool.load(appCtx, R.raw.random2, 1)});
        proPools.put(DICE_LOW, new int[]{pool.load(appCtx, R.raw.random3, 1)});
        proPools.put(PLAYER50, new int[]{pool.load(appCtx, R.raw.random4, 1)});
        proPools.put(PLAYER6, new int[]{pool.load(appCtx, R.raw.random5, 1)});
        proPools.put(RANDOM6, new int[]{pool.load(appCtx, R.raw.random6, 1)});
        proPools.put(LOWTIME, new int[]{pool.load(appCtx, R.raw.lowtime, 1)});
        // In pro mode the timer tick reuses the matching clip loaded for MATCH, as a separate
        // SoundPool ID.
        proPools.put(TIMER_COUNT, new int[]{pool.load(appCtx, R.raw.matching, 1)});

        // WIN_GAME and LOSE_GAME share the same arrays as WIN and LOSE, so they offer the same
        // clips but keep their own repeat timestamps.
        proPools.put(WIN_GAME, proPools.get(WIN));
        proPools.put(LOSE_GAME, proPools.get(LOSE));

        // ----- NORMAL mode pack: one click sound shared by several keys -----
        int clickId = pool.load(appCtx, R.raw.click, 1);
        // Six keys share this one click ID, so in normal mode they all sound alike.
        normalPools.put(CLICK, new int[]{clickId});
        normalPools.put(CANCEL, new int[]{clickId});
        normalPools.put(ERROR, new int[]{clickId});
        normalPools.put(HOME, new int[]{clickId});
        normalPools.put(RANDOM6, new int[]{clickId});
        normalPools.put(MATCH, new int[]{clickId});
        normalPools.put(WIN, new int[]{pool.load(appCtx, R.raw.wingame, 1)});
        normalPools.put(LOSE, new int[]{pool.load(appCtx, R.raw.losegame, 1)});
        normalPools.put(DICE, new int[]{pool.load(appCtx, R.raw.dice_roll, 1)});
        normalPools.put(COIN, new int[]{pool.load(appCtx, R.raw.coin_sound, 1)});
        normalPools.put(LOWTIME, new int[]{pool.load(appCtx, R.raw.lowtime, 1)});
        normalPools.put(TIMER_COUNT, new int[]{pool.load(appCtx, R.raw.timercount, 1)});

        normalPools.put(WIN_GAME, normalPools.get(WIN));
        normalPools.put(LOSE_GAME, normalPools.get(LOSE));
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the Context of the first
     * call is the one used.
     */
    public static synchronized SoundManager get(Context ctx) {
        if (INSTANCE == null) INSTANCE = new SoundManager(ctx);
        return INSTANCE;
    }

    /**
     * Silent when effects are off, after release() has nulled the pool, or for a null key.
     */
    public void play(String logicalKey) {
        if (!sfxEnabled) return;
        if (pool == null) return;
        if (logicalKey == null) return;
        long now = System.currentTimeMillis();
        // Timer tick and result events use the long dedupe window.
        long window = (TIMER_COUNT.equals(logicalKey)
                || WIN_GAME.equals(logicalKey) || LOSE_GAME.equals(logicalKey)
                || WIN.equals(logicalKey)      || LOSE.equals(logicalKey))
                ? DEDUPE_LONG_WINDOW_MS : DEDUPE_WINDOW_MS;
        Long last = lastPlayedAt.get(logicalKey);
        // Repeats inside the window are dropped: a CLICK at 0 ms and another at 349 ms gives one
        // sound, while one at 350 ms plays; a WIN at 3,999 ms is dropped and one at 4,000 ms
        // plays.
        if (last != null && (now - last) < window) return;
        // The timestamp is stored before the mode lookup, so a key with no sounds in the current
        // mode still starts its window.
        lastPlayedAt.put(logicalKey, now);

        // Any stored mode other than "pro" uses the normal pack.
        Map<String, int[]> active = MODE_PRO.equals(mode) ? proPools : normalPools;
        int[] candidates = active.get(logicalKey);
        if (candidates == null || candidates.length == 0) return;
        // Uniform pick: pro CLICK has eight IDs, so each has a one-in-eight chance.
        int choice = candidates[random.nextInt(candidates.length)];
        try {
            // Both channels at full volume, priority 1, no loop, normal speed.
            pool.play(choice, 1f, 1f, 1, 0, 1f);
        } catch (Exception ignore) { }
    }

    /** Start looping BGM if currently enabled. */
    public void startBgm() {
        if (!bgmEnabled) return;
        if (appCtx == null) return;
        try {
            if (bgmPlayer == null) {
                // MediaPlayer.create returns null when the clip cannot be prepared, in which case
                // no music starts.
                bgmPlayer = MediaPlayer.create(appCtx, R.raw.bgm);
                if (bgmPlayer == null) return;
                bgmPlayer.setLooping(true);
                bgmPlayer.setVolume(0.35f, 0.35f);
                // On a playback error the player is released and the field cleared, so the next
                // startBgm builds a new one; returning true marks the error handled, so no
                // completion callback follows.
                bgmPlayer.setOnErrorListener((mp, what, extra) -> {
                    try { mp.release(); } catch (Exception ignore) { }
                    if (bgmPlayer == mp) bgmPlayer = null;
                    return true;
                });
            }
            // A player left by pauseBgm is still held here, so start() resumes from where it
            // paused.
            if (!bgmPlayer.isPlaying()) bgmPlayer.start();
        } catch (Exception ignore) { }
    }

    /** Pause (not release) so it can resume cleanly. */
    public void pauseBgm() {
        try {
            if (bgmPlayer != null && bgmPlayer.isPlaying()) bgmPlayer.pause();
        } catch (Exception ignore) { }
    }

    public void stopBgm() {
        try {
            if (bgmPlayer != null) {
                if (bgmPlayer.isPlaying()) bgmPlayer.stop();
                // Release frees the player, so the next startBgm builds a new one and the track
                // restarts from its beginning.
                bgmPlayer.release();
                bgmPlayer = null;
            }
        } catch (Exception ignore) { bgmPlayer = null; }
    }

    public boolean isSfxEnabled() { return sfxEnabled; }
    public boolean isBgmEnabled() { return bgmEnabled; }

    /** Alias of {@link #isSfxEnabled()}. */
    public boolean isEnabled() { return sfxEnabled; }

    public String getMode() { return mode; }
    public boolean isProMode() { return MODE_PRO.equals(mode); }
    public boolean isNormalMode() { return MODE_NORMAL.equals(mode); }

    public void setMode(String newMode) {
        // Values other than "pro" and "normal" are ignored, so the stored mode stays one of the
        // two.
        if (!MODE_PRO.equals(newMode) && !MODE_NORMAL.equals(newMode)) return;
        mode = newMode;
        if (prefs != null) prefs.edit().putString(KEY_MODE, newMode).apply();
    }

    /**
     * Turning pro off selects normal, and setNormalEnabled mirrors it, so exactly one pack is
     * always chosen.
     */
    public void setProEnabled(boolean enabled) { setMode(enabled ? MODE_PRO : MODE_NORMAL); }
    public void setNormalEnabled(boolean enabled) { setMode(enabled ? MODE_NORMAL : MODE_PRO); }

    public void setSfxEnabled(boolean enabled) {
        sfxEnabled = enabled;
        if (prefs != null) prefs.edit().putBoolean(KEY_SFX_ENABLED, enabled).apply();
    }

    /** Alias of {@link #setSfxEnabled(boolean)}. */
    public void setEnabled(boolean enabled) { setSfxEnabled(enabled); }

    public void setBgmEnabled(boolean enabled) {
        bgmEnabled = enabled;
        if (prefs != null) prefs.edit().putBoolean(KEY_BGM_ENABLED, enabled).apply();
        // The flag is set before startBgm is called because startBgm returns at once while BGM is
        // disabled.
        if (enabled) startBgm(); else stopBgm();
    }

    /**
     * After release this object plays nothing, since the pool is null and the maps are empty;
     * get() then builds and reloads a new instance.
     */
    public void release() {
        stopBgm();
        if (pool != null) {
            try { pool.release(); } catch (Exception ignore) { }
            pool = null;
        }
        proPools.clear();
        normalPools.clear();
        // Clearing the shared reference makes the next get() construct a fresh manager.
        INSTANCE = null;
    }
}
