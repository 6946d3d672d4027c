/*
 * Plays short effects through a SoundPool, one looping MediaPlayer track and the device vibrator,
 * each behind its own on/off flag. initSounds must run before playSound has any effect: it creates
 * the pool and loads every effect, storing the pool ids in the SoundId fields that callers pass
 * back to playSound. releaseSounds drops the pool so a later initSounds rebuilds it. currentMusic
 * and musicPlaying track the music, so asking for the current track only restarts a stopped player
 * while a different id creates a new one.
 */
package com.garnobex.lavabubble;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Vibrator;

/**
 * Helper class to play sounds, vibrations, and music
 */
public class SoundManager
{
    /**
     * playMusic indexes this array directly, so a track id outside 0-3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] musicTracks = new int[]{R.raw.music0,R.raw.music1,R.raw.music2,R.raw.music3 };
    private SoundPool soundPool;
    private MediaPlayer musicPlayer = null;
    private Vibrator vibrator;

    public boolean musicEnabled = true;
    /**
     * -1 matches no track id, so the first playMusic call always creates a player.
     */
    public int currentMusic = -1;
    public boolean musicPlaying = false;
    public boolean soundOn = true;
    public boolean vibrateOn = true;

    /**
     * lastTrack is the highest index in musicTracks and also serves as the menu track.
     */
    public static int lastTrack = 3;
    public static float musicVolume = 0.667f;
    public static float maxVolume = 0.99f;
    public static float volumeHigh = 0.667f;
    public static float volumeLow = 0.333f;
    public static int MUSIC_MENU = lastTrack;
    /**
     * Static initializers copy these values once when the class loads, so later changes to
     * volumeHigh or maxVolume do not reach them.
     */
    public static float VOLUME_HIGH = volumeHigh, VOLUME_LOW = volumeLow, VOLUME_MID = 0.5f, VOLUME_BUBBLE = volumeHigh, VOLUME_UNLOCK = maxVolume;

    public int clickSoundId;
    public int star1SoundId;
    public int star2SoundId;
    public int star3SoundId;
    public int heartSoundId;
    public int electroBonusSoundId;
    public int electroLostSoundId;
    public int heartLostSoundId;
    public int finishSoundId;
    public int deadElectroSoundId;
    public int deadBubbleSoundId;
    public int closerSoundId;
    public int deformationSoundId;
    public int shockSoundId;
    public int buttonSoundId;


    public SoundManager(Context context)
    {
        // vibrate and stopVibration both check vibrator for null before using it.
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Creates the SoundPool if sounds are enabled and it does not exist yet
     * @param context
     */
    public void initSounds(Context context)
    {
        // Nothing happens while sounds are off or a pool already exists, so repeated calls do not
        // reload the effects.
        if (soundOn)
        {
            if (soundPool == null)
            {
                // The pool lets up to 8 effects play at once on the music stream.
                soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
                loadSounds(context);
            }
        }
    }

    /**
     * Releases the SoundPool
     */
    public void releaseSounds()
    {
        if (soundPool != null)
        {
            // Clearing the field after release makes playSound a no-op and lets the next
            // initSounds build a fresh pool.
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * Loads sounds from raw
     * @param context
     */
    public void loadSounds(Context context)
    {
        // Each load returns an id at once while decoding continues, so a sound played straight
        // after loading may not be heard yet.
        clickSoundId = soundPool.load(context, R.raw.bubble_click, 1);
        star1SoundId = soundPool.load(context, R.raw.star1, 1);
        star2SoundId = soundPool.load(context, R.raw.star2, 1);
        star3SoundId = soundPool.load(context, R.raw.star3, 1);
        electroBonusSoundId = soundPool.load(context, R.raw.electro_bonus, 1);
        heartSoundId = soundPool.load(context, R.raw.heart, 1);
        electroLostSoundId = soundPool.load(context, R.raw.electro_lost, 1);
        deadBubbleSoundId = soundPool.load(context, R.raw.dead_bubble, 1);
        finishSoundId = soundPool.load(context, R.raw.finish, 1);
        heartLostSoundId = soundPool.load(context, R.raw.heart_lost, 1);
        deadElectroSoundId = soundPool.load(context, R.raw.dead_electro, 1);
        closerSoundId = soundPool.load(context, R.raw.closer, 1);
        deformationSoundId = soundPool.load(context, R.raw.deformation, 1);
        shockSoundId = soundPool.load(context, R.raw.shock, 1);
        buttonSoundId = soundPool.load(context, R.raw.click, 1);
    }


    /**
     * Cancels a running vibration
     */
    public void stopVibration()
    {
        // Both vibration calls are skipped when vibrateOn is false.
        if (this.vibrateOn && (vibrator!=null))
            vibrator.cancel();
    }

    public void vibrate(int duration)
    {
        if (this.vibrateOn && (vibrator!=null))
            vibrator.vibrate(duration);
    }

    /**
     * Plays sound
     * @param resId
     */
    public void playSound(int resId, float volume )
    {
        if (this.soundOn && (soundPool!=null))
        {
            // Volume is clamped to the range 0 to maxVolume, so 1.2 plays at 0.99 and -0.1 at 0.
            if (volume > maxVolume)
                volume = maxVolume;
            else if (volume < 0.0f)
                volume = 0.0f;

            // In slow motion every effect plays at half rate, which also lowers its pitch.
            if (Main.slowMotion)
                soundPool.play(resId, volume, volume, 1, 0, 0.5f);
            else                
                soundPool.play(resId, volume, volume, 1, 0, 1.0f);
        }
    }

    /**
     * Determine which track to play based on state
     * @param gameState
     */
    public void playMusicForState(Context context, GameState gameState)
    {
        // The track id is read from grid at levelIndex * ROWS + 20; with ROWS 30 and level 2 that
        // is cell 80, which must hold a value from 0 to 3.
        playMusic(context, gameState.grid[(gameState.levelIndex * GameState.ROWS) + 20]);
    }

    /**
     * play specific track (index into musicTracks, 0-3)
     * @param id
     */
    public void playMusic(Context context, int id)
    {
        if (musicEnabled)
        {
	    // The same id only restarts a stopped player; a new id stops a playing track before
	    // creating another.
	    if (id != currentMusic)
            {
	       if (musicPlaying)
               {
                  stopMusic();
                }

                // If create returns null, currentMusic and musicPlaying are left as they were, so
                // a later call with the same id tries again.
                musicPlayer = MediaPlayer.create(context,musicTracks[id]);
                if (musicPlayer != null )
                {            
		  currentMusic = id;
         	  musicPlayer.setVolume( musicVolume, musicVolume );
                  musicPlayer.setLooping( true );
                  musicPlayer.start();
                  musicPlaying = true;
                }
  	              
            } else
            {
               if (musicPlayer != null)
               {
                 if (!musicPlaying)
                 {
        	    musicPlayer.start();
        	    musicPlaying = true; 
                 }
               }                
            }
                       
        } 
    }

    /**
     * Stops and releases the current track; it has to be created again to play.
     */
    public void stopMusic()
    {
        if (musicEnabled)
        {
            // Only a track that is playing gets stopped and released, and nothing is stopped while
            // musicEnabled is false.
            if ((musicPlayer != null) && (musicPlaying))
            {
                musicPlayer.stop();
                musicPlayer.release();
                musicPlayer = null;
                // Resetting to -1 makes the next playMusic create a new player even for the same
                // id.
                currentMusic = -1;
                musicPlaying = false;
            }
        }
    }

    /*
     * Utility methods for vibration.
     */
    public void vibrateLong()
    {
        // Durations are in milliseconds: 200 for the long buzz and 100 for the short one.
        vibrate(200);
    }

    public void vibrateShort()
    {
        vibrate(100);
    }

    public void playButtonSound()
    {
        // Button clicks play the click resource at a fixed volume of 0.2.
        playSound( buttonSoundId, 0.2f);
    }
}
