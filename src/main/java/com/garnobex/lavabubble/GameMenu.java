/*
 * Drives the popup and overlay screens that sit over the game. activate, or showPopup, picks a
 * popup state, loads that state's icon into the owning view and lays out up to three trigger zones
 * on one horizontal line. update then runs each frame: it registers hit regions in
 * level.bubbleModel, smooths tilt on the start screen, applies settings toggles, and reports which
 * trigger a released touch landed on. handleInput turns that result into level changes. Touch
 * state is shared through BubbleState, whose locked flag is cleared on every activate.
 */
package com.garnobex.lavabubble;

import android.app.Activity;
import android.content.Context;

public class GameMenu {
	/**
	 * Y coordinate of the trigger line; a release must land within 600 units of it to count.
	 */
	public int hitLimit;
	public float elapsedTime;
	public int centerX;
	public int centerY;
	/**
	 * X centres of the trigger zones; only the first triggerCount entries, with their matching
	 * triggerAction values, are checked.
	 */
	public int[] triggerX;
	public int[] triggerAction;
	public int triggerCount;
	public int state;
	public boolean active;
	public int buttonX1;
	public int buttonY1;
	public int buttonX2;
	public int buttonY2;
	public int buttonX3;
	public int buttonY3;
	/**
	 * Smoothed tilt offset for the start screen; the prev pair holds the previous frame's value
	 * for the steadiness test.
	 */
	public int dragX;
	public int dragY;
	public int prevDragX;
	public int prevDragY;
	public static int STATE_IDLE = 0;
	public static int STATE_LEVEL_COMPLETE = 1;
	public static int STATE_LEVEL_FAILED = 2;
	public static int STATE_PAUSED = 3;
	public static int STATE_TIME_UP = 4;
	public static int STATE_EXIT = 5;
	/**
	 * STATE_READY and STATE_START share the value 10, so a test against either name matches the
	 * same state.
	 */
	public static int STATE_READY = 10;
	public static int STATE_START = 10;
	public static int STATE_SETTINGS = 11;
	public static int STATE_CONGRATS = 12;
	public static int STATE_HELP = 13;
	/**
	 * Assigned in the static block below: STATE_PLAY and STATE_PLAY_ALT are both 20.
	 */
	public static int STATE_PLAY;
	public static int STATE_PLAY_ALT;
	public static int STATE_BONUS;
	public static int STATE_BONUS_ALT;
	public static int ACTION_NONE = 0;
	public static int ACTION_LEFT = 1;
	public static int ACTION_RIGHT = 2;
	public static int ACTION_UP = 3;
	public static int ACTION_DOWN = 4;
	public static int ACTION_CONTINUE = 5;
	/**
	 * Both result codes are negative, so the action > RESULT_NONE test in handleInput separates
	 * them from trigger actions 0 to 5.
	 */
	public static int RESULT_NONE = -1;
	public static int RESULT_TILT_READY = -2;
	private LavaView owner;

	static {
		STATE_PLAY = 20;
		STATE_PLAY_ALT = 20;
		STATE_BONUS = 21;
		STATE_BONUS_ALT = 22;
	}
	/**
	 * Aliases: STATE_INFO equals STATE_SETTINGS (11), STATE_TUTORIAL equals STATE_HELP (13) and
	 * STATE_LOCKED equals STATE_BONUS (21).
	 */
	public static int STATE_INFO = STATE_SETTINGS, STATE_TUTORIAL = STATE_HELP, STATE_LOCKED = STATE_BONUS;

	/**
	 * Returns RESULT_NONE while inactive, but elapsedTime still accumulates.
	 */
	public int update(Context context, BubbleState bubbleState, GameState level, BitmapLoader audio, float elapsedTime) {
		this.elapsedTime += elapsedTime;
		if (!active) {
			return RESULT_NONE;
		}

		// start state - drag animation and pause button
		if (state == STATE_START) {
			// Hit regions are added every frame, and activate clears them when a new popup opens.
			level.bubbleModel.addRegion(RegionTracker.pauseButton, centerX - 1300, centerY + GameMenuRenderer.hudOffsetY, 500, 500);

			prevDragX = dragX;
			prevDragY = dragY;
			// Each axis moves halfway toward its target, which is -speedFactor * curve(tilt) * 3
			// (the Y axis has no minus sign and subtracts tiltOffsetY first). Example: old 0 and
			// target 100 gives 50, then 75 on the next frame. Integer division truncates toward
			// zero.
			dragX = ((int) (-GameState.SPEED_FACTORS[level.speedIndex] * level.curve(bubbleState.tiltX) * 3.0F) + dragX) / 2;
			dragY = ((int) (GameState.SPEED_FACTORS[level.speedIndex] * level.curve(bubbleState.tiltY - level.tiltOffsetY) * 3.0F) + dragY) / 2;

			// Clamps the drag offsets to plus or minus SCREEN_WIDTH and SCREEN_HEIGHT, both 640.
			if (dragX > SCREEN_WIDTH) {
				dragX = SCREEN_WIDTH;
			} else if (dragX < -SCREEN_WIDTH) {
				dragX = -SCREEN_WIDTH;
			}

			if (dragY > SCREEN_HEIGHT) {
				dragY = SCREEN_HEIGHT;
			} else if (dragY < -SCREEN_HEIGHT) {
				dragY = -SCREEN_HEIGHT;
			}

			if (bubbleState.currentState != BubbleState.STATE_NONE) {
				int region = level.bubbleModel.findRegion(bubbleState);

				// Pause toggles only when a locked touch is released over the pause region, so
				// holding or dragging does nothing.
				if (bubbleState.locked && bubbleState.currentState == BubbleState.STATE_FALLING && region == RegionTracker.pauseButton) {
					level.preferences.playButtonSound();
					level.paused = !level.paused;
				}
			}

			// Needs both this frame and the previous one within tolerance on both axes, meaning
			// two steady frames in a row, before it reports the device ready.
			if (Math.abs(dragX) < GameState.START_TILT_TOLERANCE && Math.abs(dragY) < GameState.START_TILT_TOLERANCE
					&& Math.abs(prevDragX) < GameState.START_TILT_TOLERANCE && Math.abs(prevDragY) < GameState.START_TILT_TOLERANCE) {
				return RESULT_TILT_READY;
			}
		}

		// settings state - sound, music, vibration, speed, pause and language controls
		else if (state == STATE_SETTINGS) {
			level.bubbleModel.addRegion(RegionTracker.soundButton, centerX - 1000, centerY - 800, 500, 500);
			level.bubbleModel.addRegion(RegionTracker.musicButton, centerX, centerY - 800, 500, 500);
			level.bubbleModel.addRegion(RegionTracker.vibrationButton, centerX + 1000, centerY - 800, 500, 500);
			level.bubbleModel.addRegion(RegionTracker.speedSlider, centerX + 400, centerY - 50, 1600, 500);
			level.bubbleModel.addRegion(RegionTracker.pauseButton, centerX - 1400, centerY - 50, 500, 500);
			level.bubbleModel.addRegion(RegionTracker.languageButton, centerX, centerY + 730, 1200, 350);

			if (bubbleState.currentState != BubbleState.STATE_NONE) {
				int region = level.bubbleModel.findRegion(bubbleState);
				if (region == RegionTracker.speedSlider) {
					int speed;
					// Maps the touch offset inside the slider to a speed step of 300 units centred
					// on 3. The ±150 bias makes truncating division round half away from zero.
					// Example: offset 450 gives 600/300+3 = 5; offset -450 gives -600/300+3 = 1;
					// offset 100 gives 250/300+3 = 3. The result is then clamped to the range 0 to
					// 6.
					if (level.bubbleModel.hitOffsetX >= 0) {
						speed = (level.bubbleModel.hitOffsetX + 150) / 300 + 3;
					} else {
						speed = (level.bubbleModel.hitOffsetX - 150) / 300 + 3;
					}

					if (speed < 0) {
						speed = 0;
					} else if (speed > 6) {
						speed = 6;
					}

					level.speedIndex = (byte) speed;
				}

				// Buttons act only on the release of a locked touch; the slider above updates on
				// any touch state.
				if (bubbleState.locked && bubbleState.currentState == BubbleState.STATE_FALLING) {
					if (region == RegionTracker.musicButton) {
						// toggle music
						level.preferences.playButtonSound();
						// Music is stopped before the flag flips, so turning it off halts
						// playback. Turning it on plays menu music unless the absolute level state
						// is shoot or pause, which use the state's own track.
						if (level.preferences.musicEnabled) {
							level.preferences.stopMusic();
						}

						level.preferences.musicEnabled = !level.preferences.musicEnabled;
						if (level.preferences.musicEnabled) {
							if (GameState.abs(level.state) != GameState.ACTION_SHOOT && GameState.abs(level.state) != GameState.ACTION_PAUSE) {
								level.preferences.playMusic(context, SoundManager.MUSIC_MENU);
							} else {
								level.preferences.playMusicForState(context, level);
							}
						}
					} else if (region == RegionTracker.soundButton) {
						// toggle sound
						level.preferences.playButtonSound();
						level.preferences.soundOn = !level.preferences.soundOn;
						// The click plays once under the old setting and again after the sounds
						// are reinitialised under the new one.
						level.preferences.initSounds(context);
						level.preferences.playButtonSound();
					} else if (region == RegionTracker.vibrationButton) {
						// toggle vibration
						level.preferences.playButtonSound();
						level.preferences.stopVibration();
						level.preferences.vibrateOn = !level.preferences.vibrateOn;
					} else if (region == RegionTracker.pauseButton) {
						// pause button
						level.preferences.playButtonSound();
						level.paused = !level.paused;
					} else if (region == RegionTracker.languageButton) {
						// language toggle
						level.preferences.playButtonSound();
						// Cycles the language index between 0 and 1, then rebuilds the localized
						// button bitmaps and the popup icon for it.
						level.languageIndex = (level.languageIndex + 1) % 2;
						audio.recycleButtons();
						audio.loadLocalizedButtons(context, level.languageIndex);
						loadIcon(context, audio, level.languageIndex);
					}
				}
			}
		}

		// check configured trigger zones based on hit position and action
		for (int i = 0; i < triggerCount; i++) {
			if (bubbleState.locked && bubbleState.currentState == BubbleState.STATE_FALLING
					&& Math.abs(bubbleState.prevX - triggerX[i]) < 600.0F && Math.abs(bubbleState.prevY - hitLimit) < 600.0F) {
				return triggerAction[i];
			}
		}

		return RESULT_NONE;
	}

	public void deactivate() {
		active = false;
	}

	// handles bubble hit input and routes to appropriate level action
	public void handleInput(Context context, BubbleState bubbleState, GameState level, BitmapLoader audio) {
		int action = level.shotController.update(context, bubbleState, level, audio, level.timer);
		if (action > RESULT_NONE) {
			level.preferences.playButtonSound();
			level.shotController.deactivate();
			if (action == ACTION_DOWN) {
				level.state = -GameState.STATE_STAGE_RESUME;
				level.transitioning = true;
			} else if (action == ACTION_CONTINUE) {
				audio.loadLevel(context, level.levelIndex + 1, level.currentPack);
				level.tryShoot(context, audio, bubbleState);
			} else if (action == ACTION_RIGHT) {
				level.tryShoot(context, audio, bubbleState);
			} else if (action == ACTION_UP) {
				// Going up from the last stage shows the congratulations popup. When the next
				// stage cannot be unlocked with the current total it shows the STATE_BONUS popup
				// instead. Otherwise it advances levelIndex and loads the next level.
				if (level.stageCount == level.levelIndex + 1) {
					level.transitioning = true;
					level.state = -GameState.STATE_STAGE_RESUME;
					level.hoveredStage = level.levelIndex + 1;
					level.shotController.showPopup(context, audio, bubbleState, level, level.cellWidth / 2, level.cellHeight / 2, STATE_CONGRATS);
				} else if (!level.canAdvance(level.levelIndex + 1, level.totalCount())) {
					level.transitioning = true;
					level.state = -GameState.STATE_STAGE_RESUME;
					level.hoveredStage = level.levelIndex + 1;
					level.shotController.showPopup(context, audio, bubbleState, level, level.cellWidth / 2, level.cellHeight / 2, STATE_BONUS);
				} else {
					level.levelIndex++;
					audio.loadLevel(context, level.levelIndex + 1, level.currentPack);
					level.tryAimSpecial(context, audio, bubbleState);
				}
			} else if (action == ACTION_NONE) {
				if (GameState.abs(level.state) != GameState.ACTION_SHOOT && GameState.abs(level.state) != GameState.ACTION_PAUSE) {
					// The single-button popups are handled only when the absolute level state is
					// at least STATE_LIMIT.
					if (level.state >= GameState.STATE_LIMIT || level.state <= -GameState.STATE_LIMIT) {
						if (level.shotController.state == STATE_EXIT) {
							// The exit popup finishes the activity only when the absolute state is
							// SCROLL_END, and it saves settings first.
							if (GameState.abs(level.state) == GameState.SCROLL_END) {
								audio.saveSettings(context);
								((Activity) context).finish();
							}
						} else if (level.shotController.state == STATE_SETTINGS) {
							audio.saveSettings(context);
						} else if (level.shotController.state == STATE_BONUS || level.shotController.state == STATE_CONGRATS) {
							// Closing the bonus or congratulations popup clears the stage
							// highlight.
							level.hoveredStage = -1;
						}
					}
				} else {
					if (level.shotController.state == STATE_SETTINGS) {
						audio.saveSettings(context);
					}
					// Closing the help popup chains straight into the STATE_BONUS_ALT popup.
					if (level.shotController.state == STATE_HELP) {
						showPopup(context, audio, bubbleState, level, level.cellWidth / 2, level.cellHeight / 2, STATE_BONUS_ALT);
					} else {
						level.tryAimSpecial(context, audio, bubbleState);
					}
				}
			}
		} else if (action == RESULT_TILT_READY) {
			level.shotController.deactivate();
			level.state = GameState.ACTION_SHOOT;
		}
	}

	/**
	 * Takes six grid entries from this level's block, at offsets 0, 1, 2, 6, 7 and 8 from
	 * levelIndex*ROWS, and passes them to activate as three label x/y pairs. Example: levelIndex 2
	 * reads grid[2*ROWS], grid[2*ROWS+1] and so on.
	 */
	public void showPopup(Context context, BitmapLoader audio, BubbleState bubbleState, GameState level, int centerX, int centerY, int popupState) {
		int[] colors = new int[6];
		colors[0] = level.grid[level.levelIndex * GameState.ROWS + 0];
		colors[1] = level.grid[level.levelIndex * GameState.ROWS + 1];
		colors[2] = level.grid[level.levelIndex * GameState.ROWS + 2];
		colors[3] = level.grid[level.levelIndex * GameState.ROWS + 6];
		colors[4] = level.grid[level.levelIndex * GameState.ROWS + 7];
		colors[5] = level.grid[level.levelIndex * GameState.ROWS + 8];
		activate(context, audio, bubbleState, level, centerX, centerY, popupState, colors[0], colors[1], colors[2], colors[3], colors[4], colors[5]);
	}

	public void activate(Context context, BitmapLoader audio, BubbleState bubbleState, GameState level, int centerX, int centerY, int state, int label1X, int label1Y, int label2X, int label2Y, int label3X, int label3Y) {
		// Clearing the regions and unlocking input keeps a touch that began before the popup from
		// firing one of its buttons.
		level.bubbleModel.clear();
		bubbleState.locked = false;
		elapsedTime = 0.0F;
		this.centerX = centerX;
		this.centerY = centerY;
		buttonX1 = label1X;
		buttonY1 = label1Y;
		buttonX2 = label2X;
		buttonY2 = label2Y;
		buttonX3 = label3X;
		buttonY3 = label3Y;
		// The icon is decoded only when the state changes; reopening the same state keeps the
		// current bitmap.
		if (state != this.state) {
			this.state = state;
			loadIcon(context, audio, level.languageIndex);
		}

		active = true;
		// Default trigger line. States with no branch below, such as STATE_START, keep
		// triggerCount at 0 and report triggers only from update's own checks.
		hitLimit = centerY + 650;
		triggerCount = 0;
		if (state != STATE_LEVEL_FAILED && state != STATE_TIME_UP) {
			// Level complete has three buttons at -900, 0 and +900 around the centre, on a lower
			// line at centerY+750.
			if (state == STATE_LEVEL_COMPLETE) {
				hitLimit = centerY + 750;
				triggerCount = 3;
				triggerX[0] = centerX - 900;
				triggerAction[0] = ACTION_UP;
				triggerX[1] = centerX;
				triggerAction[1] = ACTION_CONTINUE;
				triggerX[2] = centerX + 900;
				triggerAction[2] = ACTION_DOWN;
			} else if (state == STATE_PAUSED) {
				triggerCount = 3;
				triggerX[0] = centerX - 900;
				triggerAction[0] = ACTION_RIGHT;
				triggerX[1] = centerX;
				triggerAction[1] = ACTION_CONTINUE;
				triggerX[2] = centerX + 900;
				triggerAction[2] = ACTION_DOWN;
			} else if (state == STATE_SETTINGS) {
				hitLimit = centerY + 1570;
				triggerCount = 1;
				triggerX[0] = centerX;
				triggerAction[0] = ACTION_NONE;
			} else if (state == STATE_BONUS) {
				hitLimit = centerY + 1450;
				triggerCount = 1;
				triggerX[0] = centerX;
				triggerAction[0] = ACTION_NONE;
			} else if (state == STATE_EXIT) {
				// The left button returns ACTION_NONE, which leads to the exit handling in
				// handleInput. ACTION_LEFT matches no branch there, so choosing it only closes the
				// popup.
				triggerCount = 2;
				triggerX[0] = centerX - 650;
				triggerAction[0] = ACTION_NONE;
				triggerX[1] = centerX + 650;
				triggerAction[1] = ACTION_LEFT;
			} else if (state == STATE_CONGRATS) {
				hitLimit = centerY + 1450;
				triggerCount = 1;
				triggerX[0] = centerX;
				triggerAction[0] = ACTION_NONE;
			} else if (state == STATE_HELP) {
				hitLimit = centerY + 1450;
				triggerCount = 1;
				triggerX[0] = centerX;
				triggerAction[0] = ACTION_NONE;
			} else if (state == STATE_PLAY_ALT) {
				hitLimit = centerY + 1450;
				triggerCount = 1;
				triggerX[0] = centerX;
				triggerAction[0] = ACTION_NONE;
			} else if (state == STATE_BONUS_ALT) {
				hitLimit = centerY + 1450;
				triggerCount = 1;
				triggerX[0] = centerX;
				triggerAction[0] = ACTION_NONE;
			}
		} else {
			// Level failed and time up share two buttons at ±650: continue and down.
			triggerCount = 2;
			triggerX[0] = centerX - 650;
			triggerAction[0] = ACTION_CONTINUE;
			triggerX[1] = centerX + 650;
			triggerAction[1] = ACTION_DOWN;
		}

	}

	// loads the state-specific popup icon bitmap
	public void loadIcon(Context context, BitmapLoader audio, int language) {
		if (owner.glowBitmap != null) {
			owner.glowBitmap.recycle();
		}

		if (state > STATE_IDLE && state < STATE_PLAY) {
			if (state == STATE_HELP) {
				if (language == 0) {
					owner.glowBitmap = audio.decodeBitmapFast(context, GameMenu.ICONS_EN[state]);
				} else {
					owner.glowBitmap = audio.decodeBitmapFast(context, GameMenu.ICONS_RU[state]);
				}
			} else if (language == 0) {
				owner.glowBitmap = audio.decodeBitmap(context, GameMenu.ICONS_EN[state]);
			} else {
				owner.glowBitmap = audio.decodeBitmap(context, GameMenu.ICONS_RU[state]);
			}

		}
	}

	static {
		// Tables are indexed by state value and sized 14 to cover the largest index, 13. Unset
		// slots such as 0 and 6 to 9 stay 0.
		int[] en = new int[14];
		en[STATE_LEVEL_COMPLETE] = R.drawable.levelcomplete;
		en[STATE_LEVEL_FAILED] = R.drawable.levelfailed;
		en[STATE_PAUSED] = R.drawable.paused;
		en[STATE_TIME_UP] = R.drawable.timeisup;
		en[STATE_EXIT] = R.drawable.exit;
		en[STATE_READY] = R.drawable.ready;
		en[STATE_SETTINGS] = R.drawable.settings;
		en[STATE_CONGRATS] = R.drawable.congrats;
		en[STATE_HELP] = R.drawable.help;
		ICONS_EN = en;
		int[] ru = new int[14];
		ru[STATE_LEVEL_COMPLETE] = R.drawable.levelcomplete_ru;
		ru[STATE_LEVEL_FAILED] = R.drawable.levelfailed_ru;
		ru[STATE_PAUSED] = R.drawable.paused_ru;
		ru[STATE_TIME_UP] = R.drawable.timeisup_ru;
		ru[STATE_EXIT] = R.drawable.exit_ru;
		ru[STATE_READY] = R.drawable.ready_ru;
		ru[STATE_SETTINGS] = R.drawable.settings_ru;
		ru[STATE_CONGRATS] = R.drawable.congrats_ru;
		ru[STATE_HELP] = R.drawable.help;
		ICONS_RU = ru;
		// These are the limits used by the drag clamp in update.
		SCREEN_WIDTH = 640;
		SCREEN_HEIGHT = 640;
	}

	public static final int[] ICONS_EN;
	public static final int[] ICONS_RU;
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;

	public GameMenu(LavaView owner) {
		this.owner = owner;
		state = STATE_IDLE;
		active = false;
		// Three slots match the most triggers that any state in activate configures.
		triggerX = new int[3];
		triggerAction = new int[3];
		triggerCount = 0;
	}
}
