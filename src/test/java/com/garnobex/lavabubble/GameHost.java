package com.garnobex.lavabubble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// Hosts Main as the device would: runs the main looper and draws the view whenever the game asks for a frame.
class GameHost {
	final ActivityController<Main> controller;
	final Main main;
	private Canvas canvas;

	GameHost() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
	}

	void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		if (!main.engine.needsRedraw && main.engine.getWidth() > 0) {
			if (canvas == null)
				canvas = new Canvas(Bitmap.createBitmap(main.engine.getWidth(), main.engine.getHeight(), Bitmap.Config.ARGB_8888));
			main.engine.draw(canvas);
		}
		try {
			Thread.sleep(4);
		} catch (InterruptedException e) {
		}
	}

	// Draws one frame outside the view so that a drawing fault is not swallowed.
	void drawChecked() {
		step();
		main.engine.drawFrame(canvas, main.level, main.input);
	}

	void runUntil(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			assertTrue("timed out in mode " + main.level.screenState + ", screen " + main.level.state, System.currentTimeMillis() < end);
			step();
		}
	}

	void frames(int n) {
		long t = System.currentTimeMillis() + n * 16L;
		while (System.currentTimeMillis() < t)
			step();
	}

	boolean onScreen(int state) {
		return main.level.screenState == GameState.STATE_PLAY && main.level.state == state;
	}

	void toTitle() {
		runUntil(() -> onScreen(GameState.STATE_LEVEL_START), 10000);
	}

	// A tap at a point given in game units (1/60 of a column).
	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(6);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(6);
	}

	void touch(int action, float x, float y) {
		float px = x * main.level.columns / 60f, py = y * main.level.columns / 60f;
		long t = SystemClock.uptimeMillis();
		main.onTouchEvent(MotionEvent.obtain(t, t, action, px, py, 0));
	}

	void key(int code) {
		main.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		main.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(6);
	}
}
