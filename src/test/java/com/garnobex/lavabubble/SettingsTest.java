/*
 * Robolectric tests that drive a GameHost through the title screen and its menus by tapping
 * regions and running frames. One test checks that sound and speed changes survive into a fresh
 * host. Another checks that the language button swaps the index and the settings images. A third
 * checks that music moves from the menu track to the track named in the level table. The last
 * checks that an empty settings file leaves every toggle at its default. Each test starts from
 * atTitle.
 */
package com.garnobex.lavabubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import java.io.InputStream;
import java.io.OutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Every data source gets a 60000 ms duration and no preparation delay, so the music checks can
	 * see tracks playing.
	 */
	@Before
	public void playableMusic() {
		// the shadow player plays any data source it is told about
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/**
	 * Builds a fresh host and brings it to the title screen. The three frames let the title settle
	 * before any taps.
	 */
	private static GameHost atTitle() {
		GameHost host = new GameHost();
		host.toTitle();
		// the rate-prompt countdown stays off
		host.main.level.lives = Main.ratePromptDelay;
		host.frames(3);
		return host;
	}

	/**
	 * Checks that the menu tap opened the controller in its settings state, then draws three
	 * frames before the next tap lands.
	 */
	private static void openSettings(GameHost host) {
		host.tapRegion(RegionTracker.regionTagMenu, 0);
		assertTrue(host.main.level.shotController.active);
		assertEquals(GameMenu.STATE_SETTINGS, host.main.level.shotController.state);
		host.frames(3);
	}

	@Test
	public void toggleAndSpeedAreSavedAndComeBackAfterRestart() {
		GameHost host = atTitle();
		openSettings(host);
		host.tapRegion(RegionTracker.soundButton, 0);
		assertFalse(host.main.soundManager.soundOn);
		// the slider's top step is 900 right of its centre
		host.tapRegion(RegionTracker.speedSlider, 900);
		// Index 6 is the top speed step that the far-right tap selects.
		assertEquals(6, host.main.level.speedIndex);
		// Back closes the menu; closing the host then ends the first run before a second host
		// reads the saved settings.
		host.key(KeyEvent.KEYCODE_BACK);
		assertFalse(host.main.level.shotController.active);
		host.close();

		host = atTitle();
		assertFalse(host.main.soundManager.soundOn);
		assertEquals(6, host.main.level.speedIndex);
		// Music was never touched, so it must still be on.
		assertTrue(host.main.soundManager.musicEnabled);
	}

	@Test
	public void languageButtonSwitchesLanguageAndItsImages() {
		GameHost host = atTitle();
		// Languages start at index 0; one tap moves to index 1, whose images are the _ru
		// drawables.
		assertEquals(0, host.main.level.languageIndex);
		openSettings(host);
		host.tapRegion(RegionTracker.languageButton, 0);
		LavaView view = host.main.engine;
		assertEquals(1, host.main.level.languageIndex);
		assertEquals(R.drawable.languagebutton_ru, shadowOf(view.languageButtonBitmap).getCreatedFromResId());
		assertEquals(R.drawable.buttonsettings_ru, shadowOf(view.settingsButtonBitmap).getCreatedFromResId());
		assertEquals(R.drawable.settings_ru, shadowOf(view.glowBitmap).getCreatedFromResId());
		// One frame draws with the swapped bitmaps.
		host.frames(1);
	}

	@Test
	public void musicChangesBetweenMenuAndLevel() throws Exception {
		GameHost host = atTitle();
		SoundManager sound = host.main.soundManager;
		assertEquals(SoundManager.MUSIC_MENU, sound.currentMusic);
		assertTrue(sound.musicPlaying);
		GameState g = host.main.level;
		host.tapRegion(RegionTracker.regionTagPlay, 0);
		// Each screen change is waited for with a bounded runUntil rather than a fixed frame
		// count.
		host.runUntil(() -> host.onScreen(GameState.STATE_LEVEL_SELECT), 2000);
		host.frames(3);
		// The centre of the first cell picks the first pack.
		host.tap(g.cellWidth / 2, g.cellHeight / 2);
		host.runUntil(() -> host.onScreen(GameState.STATE_STAGE_SELECT), 2000);
		host.frames(3);
		// Stage select still counts as menu, so the menu track keeps playing.
		assertEquals(SoundManager.MUSIC_MENU, sound.currentMusic);
		// stage 1 sits in the first row's left column
		host.tap(g.cellWidth / 2 - 1200, g.scoreboard.position + 920 + GameScreen.stageGridTop);
		// the level's images take a while to load
		host.runUntil(() -> g.state < GameState.STATE_LIMIT, 20000);
		assertEquals(0, g.levelIndex);
		// the track is byte 20 of the level's row in the pack table, after the stage count
		InputStream table = RuntimeEnvironment.getApplication().getAssets().open("levels/0/0");
		table.skip(1 + 20);
		int track = table.read();
		// The level's track must differ from the menu track, or the switch could not be seen.
		assertNotEquals(SoundManager.MUSIC_MENU, track);
		assertEquals(track, sound.currentMusic);
		assertTrue(sound.musicPlaying);
	}

	@Test
	public void shortSettingsFileKeepsDefaults() throws Exception {
		// a write cut short leaves an empty file
		OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("settings", 0);
		out.close();
		GameHost host = atTitle();
		// ads stay on, so locked packs stay locked
		assertTrue(host.main.level.bitmaps.enabled);
		assertTrue(host.main.soundManager.soundOn);
		assertTrue(host.main.soundManager.musicEnabled);
		assertTrue(host.main.soundManager.vibrateOn);
	}
}
