package com.garnobex.lavabubble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.garnobex.lavabubble.ads.AdContainer;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// Hosts Main as the device would: runs the main looper and draws a frame whenever the game's loop
// asks for one. Frames are drawn through drawFrame so that a drawing fault is not swallowed; a
// frame after a size change goes through the view's own onDraw, which applies the new size.
class GameHost {
	final ActivityController<Main> controller;
	final Main main;
	private Canvas canvas;
	private int drawn;

	GameHost() {
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
	}

	void step() {
		// This advances the main looper by 16 ms, about one frame at 60 Hz.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		LavaView view = main.engine;
		// needsRedraw being false means the loop asked for a frame. A zero width means layout has
		// not run yet, so nothing is drawn.
		if (!view.needsRedraw && view.getWidth() > 0) {
			// The canvas is sized once, from the first laid-out view, and reused for every frame.
			if (canvas == null) {
				canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
				// the game sizes its bitmaps itself and draws them at their pixel size
				canvas.setDensity(Bitmap.DENSITY_NONE);
			}
			if (resized(view)) {
				view.draw(canvas);
			} else {
				view.drawFrame(canvas, main.level, main.input);
				// The flag is set back so the same request is not drawn again on the next step.
				view.needsRedraw = true;
			}
			drawn++;
		}
		try {
			// A short real sleep lets other threads run between steps; an interrupt is ignored.
			Thread.sleep(4);
		} catch (InterruptedException e) {
		}
	}

	private static boolean resized(LavaView view) {
		try {
			// This reads the private sizeChanged flag; renaming it makes every step fail with an
			// AssertionError.
			Field f = LavaView.class.getDeclaredField("sizeChanged");
			f.setAccessible(true);
			return f.getBoolean(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void runUntil(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			// The deadline is wall-clock time, not looper time, and is checked before each step.
			assertTrue("timed out in mode " + main.level.screenState + ", screen " + main.level.state, System.currentTimeMillis() < end);
			step();
		}
	}

	// Runs until the loop has asked for n more frames.
	void frames(int n) {
		// This counts from frames already drawn. The budget is 5 s plus 100 ms per frame, e.g.
		// 7000 ms for n = 20.
		int end = drawn + n;
		runUntil(() -> drawn >= end, 5000 + n * 100L);
	}

	boolean onScreen(int state) {
		return main.level.screenState == GameState.STATE_PLAY && main.level.state == state;
	}

	// Sends the activity to the background and waits until its frame loop has stopped.
	void pause() {
		controller.pause();
		// Taking firstRun as true as the sign that the loop has stopped.
		runUntil(() -> main.firstRun, 2000);
	}

	// Closes the activity, as before a new start.
	void close() {
		pause();
		controller.stop().destroy();
	}

	void toTitle() {
		runUntil(() -> onScreen(GameState.STATE_LEVEL_START), 10000);
	}

	// A tap at a point of the game view in game units (1/60 of a column), held until the loop has
	// seen the finger down and then up. A banner on top pushes the view down; Main takes its height
	// off a touch's y.
	void tap(float x, float y) {
		AdContainer ads = main.level.bitmaps;
		// This converts the banner from pixels to game units. With columns 18 a unit is 0.3 px, so
		// a 150 px banner adds 500.
		if (ads.enabled && ads.position == 0 && ads.shownNow)
			y += ads.bannerHeight * 60f / main.level.columns;
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Waiting for the down to register keeps down and up from landing in the same loop tick.
		runUntil(() -> main.input.currentState == BubbleState.STATE_ACTIVE, 2000);
		touch(MotionEvent.ACTION_UP, x, y);
		runUntil(() -> main.input.currentState == BubbleState.STATE_NONE, 20000);
		frames(2);
	}

	// Taps the region that the current screen added under this tag, dx game units right of its centre.
	void tapRegion(int tag, int dx) {
		RegionTracker r = main.level.bubbleModel;
		// This retries for up to 20 frames, since a screen may add its regions a frame or more
		// after it appears.
		for (int n = 0; n < 20; n++, frames(1))
			for (int i = 0; i < r.regionCount; i++)
				if (r.regionTags[i] == tag) {
					Rect b = r.regionBounds[i];
					tap(b.centerX() + dx, b.centerY());
					return;
				}
		throw new AssertionError("no region " + tag + " on screen " + main.level.state);
	}

	void tapRegion(int tag) {
		tapRegion(tag, 0);
	}

	void touch(int action, float x, float y) {
		// One game unit is columns / 60 pixels: with columns 18, x = 3000 becomes 900 px.
		float px = x * main.level.columns / 60f, py = y * main.level.columns / 60f;
		long t = SystemClock.uptimeMillis();
		main.onTouchEvent(MotionEvent.obtain(t, t, action, px, py, 0));
	}

	void key(int code) {
		main.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		main.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		// Three frames give the loop time to act on the key.
		frames(3);
	}
}
