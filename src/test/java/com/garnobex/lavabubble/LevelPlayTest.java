package com.garnobex.lavabubble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import com.garnobex.lavabubble.objects.Bolt;
import com.garnobex.lavabubble.objects.Bonus;
import com.garnobex.lavabubble.objects.Bubble;
import com.garnobex.lavabubble.objects.MovingWall;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

// Plays the level files from the stage grid as a player does: taps, keys and accelerometer events
// on the running Main.
@RunWith(RobolectricTestRunner.class)
public class LevelPlayTest {
	private GameHost host;
	private GameState g;
	private MovingWall detour;
	private final Set<String> met = new HashSet<>();
	private final List<Integer> popups = new ArrayList<>();

	@Before
	public void deviceHasAnAccelerometer() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// tilt() looks the accelerometer up by type, so it must exist before Main starts.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@Test
	public void levelLoadsFromItsFileAndPlaysToTheCompletePopup() {
		toStageGrid();
		openStage(0);
		// levels/0/1: 760 high, 30 s, six bubbles (the code adds 14 sprinklers), one marker, six
		// bonuses, one wall, one bolt, one barrier
		assertEquals(760 * 20, g.bottomBound);
		assertEquals(30, g.timeLeft, 1);
		assertEquals(6 + 14, g.bubbles.size());
		// The order is markers, bonuses, walls, bolts, barriers.
		assertEquals(Arrays.asList(1, 6, 1, 1, 1), Arrays.asList(g.markers.size(), g.bonuses.size(), g.movingWalls.size(), g.bolts.size(), g.barriers.size()));
		play(false);
		assertEquals(GameMenu.STATE_LEVEL_COMPLETE, g.shotController.state);
		// alphaLevel holds the stars taken in this run; here all three.
		assertEquals(3, g.alphaLevel);
		assertTrue(g.bonuses.isEmpty());
		// the heart popped the wobbling enemy; the shield took the live marker
		assertTrue(g.bubbles.stream().noneMatch(b -> b.type == Bubble.TYPE_WOBBLE));
		assertEquals(new HashSet<>(Arrays.asList("wall", "barrier", "marker", "heart", "bolt")), met);
	}

	@Test
	public void completingALevelOpensTheNextStageAndSurvivesARestart() {
		toStageGrid();
		openStage(0);
		play(false);
		// points holds the run's time; the second run below must take longer.
		float firstTime = g.points;
		byte[] best = { g.bestScoreHigh[0], g.bestScoreLow[0] };
		popupButton(2); // menu
		host.runUntil(() -> g.state == GameState.STATE_STAGE_SELECT, 3000);
		// Stage 0 has three stars, stage 1 has opened with none, and the rest are still locked at
		// -1.
		assertArrayEquals(new byte[] { 3, 0, -1, -1 }, Arrays.copyOf(g.stageStates, 4));

		// restart: a new activity reads the progress file
		host.close();
		toStageGrid();
		assertArrayEquals(new byte[] { 3, 0, -1, -1 }, Arrays.copyOf(g.stageStates, 4));
		// The best time must come back byte for byte from the progress file.
		assertArrayEquals(best, new byte[] { g.bestScoreHigh[0], g.bestScoreLow[0] });
		// a slower run without stars keeps the stars and the time of the first
		openStage(0);
		// Idling before playing makes this run slower than the first.
		host.frames(20);
		play(true);
		assertEquals(GameMenu.STATE_LEVEL_COMPLETE, g.shotController.state);
		assertEquals(0, g.alphaLevel);
		assertTrue(g.points > firstTime);
		assertEquals(3, g.stageStates[0]);
		// A slower time does not replace the stored best.
		assertArrayEquals(best, new byte[] { g.bestScoreHigh[0], g.bestScoreLow[0] });
	}

	@Test
	public void backPausesAndContinueResumesOnADeviceWithADpad() {
		// The flag is static, so the finally block resets it for the tests that follow.
		Main.hasDpad = true;
		try {
			toStageGrid();
			// the countdown to the rate prompt is not due on the return below
			g.lives = Main.ratePromptDelay;
			openStage(0);
			holdDpadDownUntilLevel();
			Bubble aim = g.bubbles.get(0);
			float x = aim.posX;
			host.main.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
			host.frames(4);
			host.main.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
			host.frames(2);
			// Holding left moved the aim bubble left.
			assertTrue(aim.posX < x);

			host.key(KeyEvent.KEYCODE_BACK);
			assertPopup(GameMenu.STATE_PAUSED);
			x = aim.posX;
			float y = aim.posY;
			host.frames(10);
			// Zero tolerance: nothing may move while paused.
			assertEquals(x, aim.posX, 0);
			assertEquals(y, aim.posY, 0);
			popupButton(0);
			host.runUntil(() -> g.state == GameState.ACTION_SHOOT, 2000);
			host.frames(4);
			assertTrue(aim.posX < x);

			host.key(KeyEvent.KEYCODE_MENU);
			assertPopup(GameMenu.STATE_SETTINGS);
			host.key(KeyEvent.KEYCODE_BACK);
			// Back closes the settings popup and returns to the running level.
			host.runUntil(() -> g.state == GameState.ACTION_SHOOT && !g.shotController.active, 2000);

			// the pause tile beside the lane
			host.tap((g.cellWidth + g.rightBound) / 2 + 30, g.cellHeight - 2480);
			assertPopup(GameMenu.STATE_PAUSED);

			// to the background and back: the level comes back paused, drawn with live bitmaps
			host.pause();
			host.controller.resume();
			host.runUntil(() -> g.screenState == GameState.STATE_PLAY, 5000);
			host.frames(2);
			assertPopup(GameMenu.STATE_PAUSED);
			LavaView v = host.main.engine;
			// After a trip to the background, none of the level's bitmaps may have been recycled.
			for (Bitmap b : new Bitmap[] { v.skyBitmap, v.brickBitmap, v.bubbleBitmap, v.noiseBitmap, v.reflectionBitmap })
				assertFalse(b.isRecycled());
			popupButton(0);
			holdDpadDownUntilLevel();
		} finally {
			Main.hasDpad = false;
		}
	}

	@Test
	public void aLightTouchIsPushedBackAHardHitFailsAndTimeRunsOut() {
		toStageGrid();
		openStage(0);
		play(false);
		// y = 3 is the level hold used throughout; the next level starts from it.
		tilt(0, 3);
		popupButton(0); // next
		host.runUntil(() -> g.levelIndex == 1 && g.state == GameState.ACTION_SHOOT && !g.shotController.active, 5000);
		// level 2: a resting enemy in the lane and no heart
		Bubble aim = g.bubbles.get(0), enemy = g.bubbles.get(2);
		assertEquals(Bubble.TYPE_PATH, enemy.type);
		// tilted just past level the bubble creeps onto the enemy, is pushed back and rests against
		// it; tilted hard it bursts on it
		tilt(0, 5);
		host.runUntil(() -> aim.posY > enemy.posY - 1000, 3000);
		tilt(0, 3.4f);
		float nearest = 1e9f;
		for (int i = 0; i < 60; i++) {
			host.frames(1);
			assertFalse(aim.popping);
			nearest = Math.min(nearest, (float) Math.hypot(aim.posX - enemy.posX, aim.posY - enemy.posY));
		}
		// The bubble got within 50 units of touching the enemy without popping.
		assertTrue(nearest < aim.radius + enemy.radius + 50);
		tilt(0, 8);
		host.runUntil(() -> g.shotController.active, 5000);
		assertEquals(GameMenu.STATE_LEVEL_FAILED, g.shotController.state);

		// retry: the level starts again with its full time; waiting runs it out
		tilt(0, 3);
		popupButton(0);
		host.runUntil(() -> g.state == GameState.ACTION_SHOOT && !g.shotController.active, 5000);
		// A retry puts the aim bubble back at its start height and restores the full 8 s.
		assertEquals(800, g.bubbles.get(0).posY, 1);
		assertEquals(8, g.timeLeft, 0.5);
		// The 15 s wall-clock budget covers the level's 8 s.
		host.runUntil(() -> g.shotController.active, 15000);
		assertEquals(GameMenu.STATE_TIME_UP, g.shotController.state);
		popupButton(1); // menu
		host.runUntil(() -> g.state == GameState.STATE_STAGE_SELECT, 3000);
	}

	@Test
	public void theEighthStageHintsOnceAndItsHiddenStarIsTakenWithTheHeart() throws IOException {
		// Stages 1 to 7 have three stars each; the eighth is open with none.
		saveProgress(3, 3, 3, 3, 3, 3, 3, 0);
		toStageGrid();
		openStage(7);
		// the first stage of a run: how to play, the tilt hint, then the hidden-star hint
		assertEquals(Arrays.asList(GameMenu.STATE_HELP, GameMenu.STATE_BONUS_ALT, GameMenu.STATE_PLAY_ALT), popups);
		Bubble hider = g.bubbles.get(2);
		assertTrue(hider.hidesBonus);
		// Type 0 is the star bonus, placed exactly under the hiding bubble.
		assertTrue(g.bonuses.stream().anyMatch(b -> b.type == 0 && b.posX == hider.posX && b.posY == hider.posY));
		play(false);
		assertEquals(GameMenu.STATE_LEVEL_COMPLETE, g.shotController.state);
		assertEquals(3, g.alphaLevel);
		assertFalse(g.bubbles.contains(hider));
		popupButton(2); // menu
		host.runUntil(() -> g.state == GameState.STATE_STAGE_SELECT, 3000);
		popups.clear();
		openStage(7);
		// Reopening in the same run shows no hints.
		assertTrue(popups.isEmpty());
	}

	@Test
	public void stageSevenWaitsForFifteenStarsAndStageFiveRunsUpward() throws IOException {
		// Four stages of three stars give twelve, short of the fifteen stage 7 needs.
		saveProgress(3, 3, 3, 3, 0, 0, 0, -1);
		toStageGrid();
		tapStage(6); // twelve stars
		host.runUntil(() -> g.shotController.active, 3000);
		assertEquals(GameMenu.STATE_LOCKED, g.shotController.state);
		popupButton(0);
		openStage(4);
		assertEquals(GameState.SIDE_RIGHT, g.side);
		// An upward stage starts scrolled to the bottom of its lane.
		assertEquals(g.bottomBound - g.cellHeight, g.scrollY, 1);
		play(false);
		assertEquals(GameMenu.STATE_LEVEL_COMPLETE, g.shotController.state);
		assertEquals(3, g.alphaLevel);
		// the barrier carried the bubble up, and the bolt closed below it
		assertEquals(new HashSet<>(Arrays.asList("barrier", "bolt")), met);
	}

	// Writes pack 0's progress file as BitmapLoader.saveProgress does: the stars of each stage (-1
	// locked), then the two bytes of each stage's best time (127: none yet).
	private static void saveProgress(int... stars) throws IOException {
		// 8 stages give 24 bytes: 8 star bytes, then 16 time bytes, all filled with 127 first.
		byte[] file = new byte[stars.length * 3];
		Arrays.fill(file, (byte) 127);
		for (int i = 0; i < stars.length; i++)
			file[i] = (byte) stars[i];
		// Pack 0's file is named "0"; MODE_PRIVATE replaces any earlier contents.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("0", Context.MODE_PRIVATE)) {
			out.write(file);
		}
	}

	// Starts the game and goes from the title through the pack reel to the first pack's stage grid.
	private void toStageGrid() {
		host = new GameHost();
		g = host.main.level;
		host.toTitle();
		// tap() adds the banner height only while shownNow is true, so the banner must be showing
		// first.
		host.runUntil(() -> g.bitmaps.shownNow, 2000);
		host.tap(g.cellWidth / 2, g.cellHeight / 2 + 700);
		host.runUntil(() -> g.state == GameState.STATE_LEVEL_SELECT, 3000);
		host.tap(g.cellWidth / 2, g.cellHeight / 2);
		host.runUntil(() -> g.state == GameState.STATE_STAGE_SELECT, 3000);
	}

	// Taps stage i with the device held level; the first stage of a run shows how to play and the
	// sensor hint first. Returns once the level runs or waits for the device to be held level.
	private void openStage(int i) {
		tilt(0, 3);
		tapStage(i);
		host.runUntil(() -> g.state == GameState.ACTION_SHOOT || g.state == GameState.ACTION_PAUSE, 5000);
		// Every popup before the start popup is recorded and dismissed with its first button.
		while (g.shotController.active && g.shotController.state != GameMenu.STATE_START) {
			popups.add(g.shotController.state);
			popupButton(0);
		}
		host.runUntil(() -> g.state == GameState.ACTION_SHOOT || g.shotController.state == GameMenu.STATE_START, 3000);
	}

	private void tapStage(int i) {
		// Three columns 1400 apart and rows 2000 apart; even rows shift 200 right, odd rows 200
		// left. Stage 4 is at x = cellWidth / 2 - 200.
		host.tap(g.cellWidth / 2 + (i % 3 - 1) * 1400 - (i / 3 % 2 * 2 - 1) * 200, i / 3 * 2000 + 920 + GameScreen.stageGridTop + g.scoreboard.position);
	}

	private void holdDpadDownUntilLevel() {
		host.main.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		host.runUntil(() -> g.state == GameState.ACTION_SHOOT && !g.shotController.active, 5000);
		host.main.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
	}

	// Plays the running level until a popup shows: tilts down the lane towards the finish; a bubble
	// that landed on a wall is steered round the wall's free side; stars ahead are passed at the
	// lane's edge when asked.
	private void play(boolean skipStars) {
		host.runUntil(() -> {
			Bubble aim = null, finish = null;
			for (Bubble b : g.bubbles) {
				if (b.type == Bubble.TYPE_AIM)
					aim = b;
				if (b.type == Bubble.TYPE_TARGET)
					finish = b;
			}
			// Without an aim bubble the run is over; this only waits for the popup.
			if (aim == null)
				return g.shotController.active;
			float x = finish.posX;
			for (MovingWall w : g.movingWalls)
				if (aim.contacted && aim.posY < w.top && aim.posX + aim.radius > w.left && aim.posX - aim.radius < w.right)
					detour = w;
			// The detour ends once the bubble is a radius below the wall's bottom.
			if (detour != null && aim.posY > detour.bottom + aim.radius)
				detour = null;
			if (detour != null)
				x = detour.left - g.leftBound > g.rightBound - detour.right ? detour.left - aim.radius - 100 : detour.right + aim.radius + 100;
			for (Bonus b : g.bonuses)
				if (skipStars && b.type == 0 && b.posY + 600 > aim.posY) // a star not yet passed
					x = g.leftBound;
			float way = finish.posY > aim.posY ? 1 : -1; // down or up the lane
			// The sideways tilt is clamped to ±3, e.g. 400 units off gives 2. Going down the lane,
			// y is 4 while more than 300 off target, else 5.
			tilt(Math.max(-3, Math.min(3, (aim.posX - x) / 200)), 3 + way * (Math.abs(aim.posX - x) > 300 ? 1 : 2));
			if (aim.contacted)
				met.add("wall");
			if (g.sliding)
				met.add("barrier");
			if (g.grabTimer > 0)
				met.add("marker");
			if (aim.mode == 2)
				met.add("heart");
			for (Bolt b : g.bolts)
				if (b.active)
					met.add("bolt");
			return g.shotController.active;
		}, 20000);
	}

	private void tilt(float x, float y) {
		SensorManager sensors = (SensorManager) host.main.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, y, 9f }).build());
	}

	private void popupButton(int i) {
		// Popup buttons sit at triggerX[i], all on the row hitLimit.
		host.tap(g.shotController.triggerX[i], g.shotController.hitLimit);
	}

	private void assertPopup(int popup) {
		host.runUntil(() -> g.shotController.active, 2000);
		// An open popup always puts the game into ACTION_PAUSE.
		assertEquals(GameState.ACTION_PAUSE, g.state);
		assertEquals(popup, g.shotController.state);
	}

}
