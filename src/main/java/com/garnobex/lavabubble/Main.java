/*
 * Hosts the game as a full-screen activity. onCreate builds the view, models, sound, bitmaps, ads
 * and pack manager in dependency order. Touches, keys and accelerometer readings are written into
 * the shared BubbleState for the frame loop to consume. onResume releases cached resources (except
 * on the first run) and resumeGame restarts a Timer task every timerPeriodMs; onPause stops
 * sensors, ads, sound and vibration and sets paused. onActivityResult completes purchases that
 * InAppBilling started with request code 1001.
 */
package com.garnobex.lavabubble;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

import com.garnobex.lavabubble.ads.AdContainer;

public class Main extends Activity implements SensorEventListener {
	public static boolean slowMotion = false;
	public static boolean hasDpad = false;
	public static boolean searchKeyEnabled = false;
	/**
	 * Static tuning values shared across the game; timerPeriodMs is the frame period handed to the
	 * Timer.
	 */
	public static int gridCols = 10;
	public static int timerPeriodMs = 16;
	public static int levelCount = 6;
	public static int ratePromptDelay = 10;

	// instance state
	public boolean hasIcsApi;
	public AlertDialog pauseDialog;
	private Timer frameTimer;
	private AdContainer adContainer;
	LavaView engine;
	GameState level;
	BubbleState input;
	SoundManager soundManager;
	BitmapLoader bitmapLoader;
	Context context;
	GameUpdater gameUpdater;
	boolean menuOpen;
	boolean paused;
	boolean firstRun;
	long startTime;
	long frameStart;
	private SensorManager sensorManager;

	/**
	 * Converts screen pixels to game units by multiplying by 60/columns. Example: with 10 columns,
	 * x = 300 px becomes 1800. A top banner's height is subtracted from y first so that game
	 * coordinates start below the ad.
	 */
	private void handleTouch(MotionEvent touchEvent) {
		if (input == null) {
			return;
		}

		int viewOffset = 0;
		if (adContainer.enabled && adContainer.position == 0 && adContainer.shownNow) {
			viewOffset = viewOffset - adContainer.bannerHeight;
		}

		float gameX = touchEvent.getX() * 60.0F / level.columns;
		float gameY = (touchEvent.getY() + viewOffset) * 60.0F / level.columns;

		// A move counts only while input.visible is set, and it clears that flag, so at most one
		// move is recorded until the flag is set again. Velocity is the change since the stored
		// position.
		if (touchEvent.getAction() == MotionEvent.ACTION_MOVE && input.visible) {
			input.nextState = BubbleState.STATE_MOVED;
			input.velX = gameX - input.posX;
			input.velY = gameY - input.posY;
			input.posX = gameX;
			input.posY = gameY;
			input.visible = false;
		}

		if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
			input.nextState = BubbleState.STATE_FALLING;
			input.velX = gameX - input.posX;
			input.velY = gameY - input.posY;
			input.posX = gameX;
			input.posY = gameY;
			input.visible = false;
		}

		// A new press sets the destination to the press point and zeroes the velocity, so no stale
		// motion carries over.
		if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
			input.nextState = BubbleState.STATE_ACTIVE;
			input.posX = gameX;
			input.posY = gameY;
			input.destX = gameX;
			input.destY = gameY;
			input.velX = 0.0F;
			input.velY = 0.0F;
			input.visible = false;
		}
	}

	public void resumeGame() {
		paused = false;
		// The exit screen finishes the activity rather than resuming.
		if (level.screenState == GameState.STATE_EXIT) {
			finish();
		} else {
			input.reset();
			level.selectedColumn = -1;
			level.selectedRow = -1;
			level.targetColumn = -1;
			level.targetRow = -1;
			menuOpen = false;
			engine.needsRedraw = true;
			// Splash or main screens resume to the negated splash state and everything else to the
			// negated resume state; the popup icon is reloaded after resources were released.
			if (level.screenState == GameState.STATE_MAIN || level.screenState == GameState.STATE_SPLASH || level.screenState == -GameState.STATE_SPLASH) {
				level.screenState = -GameState.STATE_SPLASH;
			} else {
				level.screenState = -GameState.STATE_RESUME;
			}

			level.shotController.loadIcon(this, bitmapLoader, level.languageIndex);
			level.animTime = 0.0F;
			level.transitioning = false;
			firstRun = false;
			startTime = System.currentTimeMillis();
			// Schedules the frame loop with no initial delay.
			frameTimer.schedule(new GameLoopTask(this), 0L, timerPeriodMs);
		}
	}

	public void releaseResources() {
		bitmapLoader.recycleTempBitmaps();
		bitmapLoader.recycleAll();
		bitmapLoader.recycleGameBitmaps();
		bitmapLoader.recycleLogo();
		bitmapLoader.recycleLoading();
		soundManager.releaseSounds();
	}

	/**
	 * Dismisses any open pause dialog so it does not outlive the paused activity.
	 */
	public void pauseGame() {
		if (pauseDialog != null && pauseDialog.isShowing()) {
			pauseDialog.dismiss();
			pauseDialog = null;
		}

		paused = true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 is the request code buyProduct uses. purchasing is cleared whether or not the
		// purchase went through, and only a RESULT_OK reply carrying purchase JSON unlocks its
		// productId.
		if (requestCode == 1001 && level.packManager.adManager != null) {
			level.packManager.purchasing = false;
			if (data != null) {
				String responseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				if (responseData != null && resultCode == RESULT_OK) {
					try {
						JSONObject json = new JSONObject(responseData);
						String productId = json.getString("productId");
						level.packManager.adManager.consumePurchase(productId);
					} catch (JSONException ex) {
						// swallowed
					}
				}
			}
		}

	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		context = this;
		// The accelerometer is used only without a D-pad; onPause and onResume guard on the same
		// flag.
		if (!hasDpad) {
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		}

		pauseDialog = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			hasIcsApi = true;
		} else {
			hasIcsApi = false;
		}

		if (hasIcsApi) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		adContainer = new AdContainer(context, 0, false, true);
		engine = new LavaView(this);
		gameUpdater = new GameUpdater();
		input = new BubbleState();
		soundManager = new SoundManager(this);
		// Order matters here: level needs the sound manager, engine and ad container, and
		// bitmapLoader needs level.
		level = new GameState(this, soundManager, engine, adContainer);
		bitmapLoader = new BitmapLoader(engine, soundManager, level);
		engine.setModels(level, input);
		level.packManager = new PackManager(level, bitmapLoader, context);
		level.menu = level.packManager;
		// packCount is taken from the pack list just built above.
		level.packCount = level.packManager.packs.size();
		bitmapLoader.loadSettings(context);
		level.detectLanguage(context);
		adContainer.imageLoader.startRefresh(context, bitmapLoader);
		View root = adContainer.createContainer(context, engine, level, this);
		setContentView(root);

		try {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		} catch (Exception ex) {
			// swallowed
		}

		paused = false;
		firstRun = true;
		// The timer is created here but started by resumeGame from onResume, and onDestroy cancels
		// it.
		frameTimer = new Timer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		frameTimer.cancel();
		adContainer.resumeAds();
		if (level != null && level.packManager != null && level.packManager.adManager != null) {
			level.packManager.adManager.unbind();
			level.packManager.adManager = null;
		}

		// firstRun is still true only if resumeGame never got past its exit check, and only then
		// are the references dropped.
		if (firstRun) {
			engine = null;
			gameUpdater = null;
			input = null;
			soundManager = null;
			level = null;
			bitmapLoader = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu are swallowed on press and acted on in onKeyUp through the next-held
		// flags.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_SEARCH && searchKeyEnabled) {
			menuOpen = true;
		}
		if (hasDpad) {
			// Each D-pad key sets one held flag on press, and onKeyUp clears the same flag.
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				input.upHeld = true;
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				input.downHeld = true;
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				input.leftHeld = true;
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				input.rightHeld = true;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (input == null) {
			return super.onKeyUp(keyCode, event);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			input.nextLeftHeld = true;
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			input.nextRightHeld = true;
			return true;
		}
		if (hasDpad) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				input.upHeld = false;
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				input.downHeld = false;
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				input.leftHeld = false;
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				input.rightHeld = false;
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!hasDpad) {
			sensorManager.unregisterListener(this);
		}
		adContainer.pauseAds();
		if (soundManager != null) {
			soundManager.stopVibration();
			soundManager.stopMusic();
		}
		pauseGame();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (!hasDpad) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		}
		adContainer.onResume(this);
		// Cached bitmaps and sounds are released on every resume except the first, then the loop
		// restarts.
		if (!firstRun) {
			releaseResources();
		}
		resumeGame();
	}

	@Override
	public void onSensorChanged(SensorEvent sensorData) {
		if (input != null) {
			// While paused the axes are swapped and the new Y is negated, giving a different axis
			// mapping from live play.
			if (level.paused) {
				input.tiltX = sensorData.values[1];
				input.tiltY = -sensorData.values[0];
			} else {
				input.tiltX = sensorData.values[0];
				input.tiltY = sensorData.values[1];
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent touchEvent) {
		super.onTouchEvent(touchEvent);
		handleTouch(touchEvent);
		// Returning false after forwarding the event to handleTouch is what the frame loop relies
		// on; input is consumed through BubbleState, not the return value.
		return false;
	}
}
