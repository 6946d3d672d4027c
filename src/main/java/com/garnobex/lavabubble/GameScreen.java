/*
 * Runs the per-frame input and screen-change logic for the menu screens: a rate prompt, the
 * options and exit prompt screens, a title screen with animated bubbles, a vertical pack list, a
 * stage grid and a locked-pack screen. Each update call dispatches on gameState.state. A negated
 * state code selects that screen's entry step, which loads its background, music and bitmaps,
 * builds bubbles or sets up the reel, and then stores the positive code so that later frames run
 * the interactive branch. Interactive branches register their tap regions in
 * gameState.bubbleModel, resolve the touch into hitTag with findRegion, and act on buttons only
 * when bubbleState is locked and in STATE_FALLING. Most screen changes write a negative state and
 * set redraw, often followed by an immediate return. gameState.scoreboard, a ReelMotion, is shared
 * by the pack list and the stage grid and is set up again on each entry.
 */
package com.garnobex.lavabubble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import com.garnobex.lavabubble.ads.AdContainer;
import com.garnobex.lavabubble.objects.Bubble;

/**
 * Holds no instance fields. Everything update reads or changes comes from the GameState,
 * BitmapLoader and BubbleState passed in, apart from the static stageGridTop.
 */
public class GameScreen  {
	/**
	 * Added to the centre y of every stage cell in the stage-select hit test. Because it is
	 * public, static and not final, any change to it shifts every stage hit box by the same
	 * amount.
	 */
	public static int stageGridTop = 1000;

	
	/**
	 * Saves settings, then takes the target state from gameState.returnState. Any value whose magnitude
	 * reaches STATE_LIMIT is forced negative, so the next update runs that screen's entry branch.
	 * Loading states instead load game bitmaps, start music, show the pause popup and settle on
	 * STATE_LOADED.
	 */
	private void leaveRatePrompt(Context context, GameState gameState, BitmapLoader bitmapLoader, BubbleState bubbleState)
	{
		// Saving comes before the state switch, so it runs whichever branch follows. Callers
		// assign gameState.lives just before calling, so that value is already set when this save
		// runs.
		bitmapLoader.saveSettings(context);

		gameState.state = gameState.returnState;
		gameState.redraw = true;
		// The magnitude test accepts both signs. A returnState of STATE_LIMIT and one of
		// -STATE_LIMIT both end up as -STATE_LIMIT, because abs is taken before negating. Values
		// strictly inside the bounds keep their sign, so a returnState that is already negative is
		// stored unchanged.
		if (gameState.state >= GameState.STATE_LIMIT || gameState.state <= -GameState.STATE_LIMIT)
		{
			gameState.state = -GameState.abs(gameState.state);
		}
		else
		{
			if (gameState.state == GameState.STATE_LOADING
			 || gameState.state == GameState.STATE_LOADED) {
				// Game bitmaps are loaded here because the prompt's entry step loaded its own
				// background and button bitmaps. Both loading states end as STATE_LOADED.
				bitmapLoader.loadGameBitmaps(context);
				gameState.preferences.playMusicForState(context, gameState);
				// The popup is anchored at the screen centre (cellWidth / 2, cellHeight / 2), the
				// same anchor that every showPopup call in this class uses.
				gameState.shotController.showPopup(context, bitmapLoader, bubbleState, gameState, gameState.cellWidth / 2, gameState.cellHeight / 2, GameMenu.STATE_PAUSED);
				gameState.state = GameState.STATE_LOADED;
			}
		}
	}


	/**
	 * Called once per frame. The if/else chain picks one screen branch from the state held on
	 * entry. Branches that change the state usually return, so the new screen's entry step runs on
	 * the next call. The -STATE_OPTIONS and -STATE_EXIT_PROMPT entry checks are separate ifs, so
	 * they run in the same frame only when the options or exit branch above has not returned.
	 */
	public void update(Main main,
					   Context context,
					   GameState gameState,
					   BitmapLoader bitmapLoader,
					   BubbleState bubbleState)
	{
		// Elapsed-time value read once from gameState.timer. Every blink timer, keyframe advance,
		// bubble growth step and reel step below scales by it.
		float lifeTimer = gameState.timer;
		ReelMotion scoreboard = gameState.scoreboard;

		// Reset every frame, so hitTag stays -1 unless a branch resolves a touch. The locked-pack
		// branch depends on this, because it tests hitTag even on frames where findRegion was not
		// called.
		gameState.hitTag = -1;
		if (gameState.state == GameState.STATE_RATE_PROMPT)
		{

			// Called on every prompt frame, not only on entry.
			gameState.bitmaps.requestHide();

			if (gameState.bubbleA != null)
			{
				// The blink timer drains at twice the time step and restarts once it reaches zero
				// or goes below.
				gameState.bubbleA.lifeTimer -= lifeTimer * 2;

				if (gameState.bubbleA.lifeTimer <= 0) {
					gameState.bubbleA.restartBlinkTimer();
				}

				gameState.bubbleA.keyframeTime += lifeTimer;
				// keyframes is a flat array of (x, y, duration) triples, so index keyframeIndex *
				// 3 + 2 holds the current segment's duration. When the accumulated time reaches
				// that duration, the excess carries into the next segment and the index wraps
				// modulo keyframeCount.
				if (gameState.bubbleA.keyframeTime >= gameState.bubbleA.keyframes[gameState.bubbleA.keyframeIndex * 3 + 2])
				{
					gameState.bubbleA.keyframeTime -= gameState.bubbleA.keyframes[gameState.bubbleA.keyframeIndex * 3 + 2];
					gameState.bubbleA.keyframeIndex = (gameState.bubbleA.keyframeIndex + 1) % gameState.bubbleA.keyframeCount;
				}

				// interpolate the position between the current and the next keyframe
				int prev = gameState.bubbleA.keyframeIndex;
				int next = (gameState.bubbleA.keyframeIndex + 1) % gameState.bubbleA.keyframeCount;
				float fraction = gameState.bubbleA.keyframeTime;
				float scale = gameState.bubbleA.keyframes[prev * 3 + 2];
				// The position is a linear blend, (prev * (duration - t) + next * t) / duration.
				// Example: prev x 600, next x 1000, duration 50 and keyframeTime 10 give (600 * 40
				// + 1000 * 10) / 50 = 680.
				gameState.bubbleA.posX = gameState.bubbleA.keyframes[prev * 3 + 0] * (scale - fraction) + gameState.bubbleA.keyframes[next * 3 + 0] * (fraction);
				gameState.bubbleA.posX /= scale;
				gameState.bubbleA.posY = gameState.bubbleA.keyframes[prev * 3 + 1] * (scale - fraction) + gameState.bubbleA.keyframes[next * 3 + 1] * (fraction);
				gameState.bubbleA.posY /= scale;
			}

			// A 500 by 500 corner button at (cellWidth - 500, cellHeight - 500), plus three wide
			// buttons centred horizontally, which start 800 below the middle.
			gameState.bubbleModel.addRegion(RegionTracker.regionTag0, gameState.cellWidth - 500, gameState.cellHeight - 500, 500, 500);
			int offsetY = gameState.cellHeight / 2 + 800;
			int spacer = 800;
			// With sizeClass at SIZE_LARGE or above the rows are 900 apart, otherwise 800.
			// Example: cellHeight 4000 gives offsetY 2800, so the rows sit at 2800, 3600 and 4400
			// on the smaller size classes.
			if (gameState.sizeClass >= GameState.SIZE_LARGE)
			{
				spacer = 900;
			}
			gameState.bubbleModel.addRegion(RegionTracker.regionTag11, gameState.cellWidth / 2, offsetY, 1600, 450);
			gameState.bubbleModel.addRegion(RegionTracker.regionTag12, gameState.cellWidth / 2, offsetY + spacer, 1600, 450);
			gameState.bubbleModel.addRegion(RegionTracker.regionTag13, gameState.cellWidth / 2, offsetY + spacer + spacer, 1600, 450);

			// A held left input acts like pressing the corner button. Both call leaveRatePrompt with
			// the same next screen.
			if (bubbleState.wasLeftHeld)
			{
				gameState.preferences.playButtonSound();
				// lives is assigned before leaveRatePrompt is called, and that method's first step
				// is saveSettings.
				gameState.lives = Main.ratePromptDelay;
				leaveRatePrompt(context, gameState, bitmapLoader, bubbleState);
			}

			else
			{


				// findRegion matches the touch against the regions registered above. A button acts
				// only when bubbleState is locked and in STATE_FALLING; other touch states just
				// leave the resolved tag in hitTag.
				if (bubbleState.currentState != BubbleState.STATE_NONE)
				{
					gameState.hitTag = gameState.bubbleModel.findRegion(bubbleState);
					if (bubbleState.locked == true)
					{
						if (bubbleState.currentState == BubbleState.STATE_FALLING)
						{
							if (gameState.hitTag == RegionTracker.regionTag0)
							{
								// The corner button and regionTag12 both leave with
								// ratePromptDelay in lives, the same as the back input.
								gameState.preferences.playButtonSound();
								gameState.lives = Main.ratePromptDelay;
								leaveRatePrompt(context, gameState, bitmapLoader, bubbleState);
							}
							else if (gameState.hitTag == RegionTracker.regionTag11)
							{
								gameState.preferences.playButtonSound();
								// This button does not leave the prompt. It records RATE_ACCEPTED,
								// saves, and opens the store listing for this app's package. If no
								// activity accepts the market URI, the exception is caught and the
								// prompt stays up.
								gameState.lives = GameState.RATE_ACCEPTED;
								bitmapLoader.saveSettings(context);
								String url = "market://details?id="+context.getPackageName();
								try {
									context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
								}catch (Exception e) {
								}
							}
							else if (gameState.hitTag == RegionTracker.regionTag12)
							{
								gameState.preferences.playButtonSound();
								gameState.lives = Main.ratePromptDelay;
								leaveRatePrompt(context, gameState, bitmapLoader, bubbleState);
							}
							else if (gameState.hitTag == RegionTracker.regionTag13)
							{
								gameState.preferences.playButtonSound();
								// Differs from the corner and regionTag12 buttons only in the
								// lives value stored before leaving.
								gameState.lives = GameState.RATE_DECLINED;
								leaveRatePrompt(context, gameState, bitmapLoader, bubbleState);
							}

						}
					}

				}
			}
		}

		else if (gameState.state == -GameState.STATE_RATE_PROMPT)
		{
			gameState.bitmaps.requestHide();
			// Entry step for the prompt. The default bubble texture, background1 and the button
			// bitmaps for the current language load once here, and the positive state is stored so
			// later frames run the interactive branch.
			bitmapLoader.createDefaultBubbleTexture(context);
			bitmapLoader.setBackground(context, R.drawable.background1);
			bitmapLoader.loadButtonBitmaps(context, gameState.languageIndex);
			gameState.preferences.playMusic(context, SoundManager.MUSIC_MENU);
			gameState.redraw = true;
			gameState.state = GameState.STATE_RATE_PROMPT;

			gameState.bubbleA = null;
			// Only bubbleA is rebuilt for the prompt. The prompt branch never reads bubbleB.
			gameState.bubbleA = new Bubble(Bubble.TYPE_LARGE, 1f, 400f, 400f, 1, 1f, 1f);
			gameState.bubbleA.halfWidth = gameState.bubbleA.radius;
			gameState.bubbleA.halfHeight = gameState.bubbleA.radius;
			// The two spawn calls differ only in y, which is 500 apart.
			gameState.bubbleA.spawn(600, gameState.cellHeight / 2 - 2500, 50);
			gameState.bubbleA.spawn(600, gameState.cellHeight / 2 - 2000, 50);
		}

		else
		{
			// The options and exit prompt screens share one layout: two wide buttons above and
			// below the centre, a bottom-left button, a bottom-centre button, and a bottom-right
			// button. On the bottom-right button, the exit prompt registers regionTag18, which
			// quits, and options registers regionTag0, which returns to the title. Nothing is
			// registered or handled while shotController is active.
			if (gameState.state == GameState.STATE_OPTIONS 
					|| gameState.state == GameState.STATE_EXIT_PROMPT)
			{
				gameState.bitmaps.requestHide();
				if (gameState.shotController.active == false)
				{
					int offsetY = 0;
					// On SIZE_SMALL and below, the upper wide button moves down by 100 and the
					// lower one up by 200. Example: cellHeight 4000 gives 700 and 3300 normally,
					// and 600 and 3100 on small.
					if (gameState.sizeClass <= GameState.SIZE_SMALL)
					{
						offsetY = 200;
					}
					gameState.bubbleModel.addRegion(RegionTracker.regionTag100, gameState.cellWidth / 2 ,
							gameState.cellHeight / 2 - 1300 - offsetY / 2, 1700, 550);
					gameState.bubbleModel.addRegion(RegionTracker.regionTag101, gameState.cellWidth / 2 ,
							gameState.cellHeight / 2 + 1300 - offsetY, 1700, 550);
					if (gameState.state == GameState.STATE_EXIT_PROMPT)
					{
						gameState.bubbleModel.addRegion(RegionTracker.regionTag18, gameState.cellWidth - 500, gameState.cellHeight - 500, 500, 500);
					}
					else if (gameState.state == GameState.STATE_OPTIONS)
					{
						gameState.bubbleModel.addRegion(RegionTracker.regionTag0, gameState.cellWidth - 500, gameState.cellHeight - 500, 500, 500);
					}
					gameState.bubbleModel.addRegion(RegionTracker.regionTag17, 500, gameState.cellHeight - 500, 500, 500);
					gameState.bubbleModel.addRegion(RegionTracker.regionTag20, gameState.cellWidth / 2, gameState.cellHeight - 500, 500, 500);
					if (bubbleState.currentState != BubbleState.STATE_NONE)
					{
						gameState.hitTag = gameState.bubbleModel.findRegion(bubbleState);
						if (bubbleState.locked == true)
						{
							if (bubbleState.currentState == BubbleState.STATE_FALLING)
							{
								// Quitting saves settings and then finishes the Activity. context
								// must be an Activity here, or the cast throws.
								if (gameState.hitTag == RegionTracker.regionTag10
								 || gameState.hitTag == RegionTracker.regionTag18)
								{
									gameState.preferences.playButtonSound();
									bitmapLoader.saveSettings(context);
									((Activity) context).finish();
								}
								else if (gameState.hitTag == RegionTracker.regionTag100)
								{
									gameState.preferences.playButtonSound();
									// Opens the URL of the menu entry at firstIndex when the
									// network is available, and shows the error display otherwise.
									// The return skips the back-input check below for this frame.
									if (AdContainer.isNetworkAvailable(context)) {
										try {
											context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(gameState.bitmaps.menu.games.getEntry(gameState.bitmaps.menu.firstIndex).url)));
										} catch (Exception e) {
										}
									}
									else
									{
										gameState.bitmaps.showError(context, main, gameState.languageIndex);
									}
									return;
								}
								else if (gameState.hitTag == RegionTracker.regionTag101)
								{
									gameState.preferences.playButtonSound();
									// Same as the upper button, but for the entry at secondIndex.
									if (AdContainer.isNetworkAvailable(context)) {
										try {
											context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(gameState.bitmaps.menu.games.getEntry(gameState.bitmaps.menu.secondIndex).url)));
										} catch (Exception e) {
										}
									}
									else
									{
										gameState.bitmaps.showError(context, main, gameState.languageIndex);
									}
									return;
								}
								else if (gameState.hitTag == RegionTracker.regionTag0)
								{
									gameState.preferences.playButtonSound();
									// Returns to the title screen through its entry step, which
									// builds both title bubbles again.
									gameState.state = -GameState.STATE_LEVEL_START;											
									gameState.redraw = true;
									return;
								}
								else if (gameState.hitTag == RegionTracker.regionTag17)
								{
									gameState.preferences.playButtonSound();
									// Selects the entry at secondIndex, and then updateMenu
									// rebuilds the menu from that selection.
									gameState.bitmaps.menu.selectIndex(gameState.bitmaps.menu.secondIndex);
									gameState.bitmaps.menu.updateMenu(context, bitmapLoader, gameState);
								}
								else if (gameState.hitTag == RegionTracker.regionTag20)
								{
									gameState.preferences.playButtonSound();
									// Opens a store search URI when the network is available, and
									// shows the same error display as the link buttons otherwise.
									if (AdContainer.isNetworkAvailable(context)) {
										String url = "market://search?q=pub:northwindarcade";
										try {
											Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
											context.startActivity(intent);
										}catch (Exception e) {
										}
									}
									else
									{
										gameState.bitmaps.showError(context, main, gameState.languageIndex);
									}
								}
							}
						}

					}

					// On the exit prompt the back input quits, like the bottom-right button; on
					// options it returns to the title. Both paths return, so the entry checks
					// below do not run this frame.
					if (bubbleState.wasLeftHeld)
					{
						gameState.preferences.playButtonSound();
						if (gameState.state == GameState.STATE_EXIT_PROMPT)
						{
							bitmapLoader.saveSettings(context);
							((Activity) context).finish();
							return;
						}
						else
						{
							gameState.state = -GameState.STATE_LEVEL_START;											
							gameState.redraw = true;
							return;
						}
					}

				}
			}

			if (gameState.state == -GameState.STATE_OPTIONS)
			{
				// Entry to options. Setting ended to true makes the title screen's exit button
				// show the exit popup from then on instead of opening the exit prompt screen.
				gameState.ended = true;
				gameState.bitmaps.requestHide();
				gameState.preferences.playMusic(context, SoundManager.MUSIC_MENU);
				bitmapLoader.setBackground(context, R.drawable.background0);
				gameState.redraw = true;
				gameState.state = GameState.STATE_OPTIONS;
				gameState.bitmaps.menu.updateMenu(context, bitmapLoader, gameState);
			}

			// Matches the options entry except for the state stored. In both, the positive state
			// is set before updateMenu runs.
			if (gameState.state == -GameState.STATE_EXIT_PROMPT)
			{
				gameState.ended = true;
				gameState.bitmaps.requestHide();
				gameState.preferences.playMusic(context, SoundManager.MUSIC_MENU);
				bitmapLoader.setBackground(context, R.drawable.background0);
				gameState.redraw = true;
				gameState.state = GameState.STATE_EXIT_PROMPT;
				gameState.bitmaps.menu.updateMenu(context, bitmapLoader, gameState);
			}

			// Title screen. Both bubbles follow their keyframes in the same way as on the rate
			// prompt. Buttons are registered and handled only while shotController is inactive;
			// otherwise only the back input acts, on the popup.
			if (gameState.state == GameState.STATE_LEVEL_START)
			{

				if (gameState.bubbleA != null)
				{
					gameState.bubbleA.lifeTimer -= lifeTimer * 2;

					if (gameState.bubbleA.lifeTimer <= 0) {
						gameState.bubbleA.restartBlinkTimer();
					}

					gameState.bubbleA.keyframeTime += lifeTimer;
					if (gameState.bubbleA.keyframeTime >= gameState.bubbleA.keyframes[gameState.bubbleA.keyframeIndex * 3 + 2])
					{
						gameState.bubbleA.keyframeTime -= gameState.bubbleA.keyframes[gameState.bubbleA.keyframeIndex * 3 + 2];
						gameState.bubbleA.keyframeIndex = (gameState.bubbleA.keyframeIndex + 1) % gameState.bubbleA.keyframeCount;
					}

					int prev = gameState.bubbleA.keyframeIndex;
					int next = (gameState.bubbleA.keyframeIndex + 1) % gameState.bubbleA.keyframeCount;
					float fraction = gameState.bubbleA.keyframeTime;
					float scale = gameState.bubbleA.keyframes[prev * 3 + 2];
					gameState.bubbleA.posX = gameState.bubbleA.keyframes[prev * 3 + 0] * (scale - fraction) + gameState.bubbleA.keyframes[next * 3 + 0] * (fraction);
					gameState.bubbleA.posX /= scale;
					gameState.bubbleA.posY = gameState.bubbleA.keyframes[prev * 3 + 1] * (scale - fraction) + gameState.bubbleA.keyframes[next * 3 + 1] * (fraction);
					gameState.bubbleA.posY /= scale;
				}

				// bubbleB advances exactly like bubbleA. Either bubble is null once burst and is
				// skipped until the next title entry creates it again.
				if (gameState.bubbleB != null)
				{
					gameState.bubbleB.lifeTimer -= lifeTimer * 2;

					if (gameState.bubbleB.lifeTimer <= 0) {
						gameState.bubbleB.restartBlinkTimer();
					}

					gameState.bubbleB.keyframeTime += lifeTimer;
					if (gameState.bubbleB.keyframeTime >= gameState.bubbleB.keyframes[gameState.bubbleB.keyframeIndex * 3 + 2])
					{
						gameState.bubbleB.keyframeTime -= gameState.bubbleB.keyframes[gameState.bubbleB.keyframeIndex * 3 + 2];
						gameState.bubbleB.keyframeIndex = (gameState.bubbleB.keyframeIndex + 1) % gameState.bubbleB.keyframeCount;
					}

					int prev = gameState.bubbleB.keyframeIndex;
					int next = (gameState.bubbleB.keyframeIndex + 1) % gameState.bubbleB.keyframeCount;
					float fraction = gameState.bubbleB.keyframeTime;
					float scale = gameState.bubbleB.keyframes[prev * 3 + 2];
					gameState.bubbleB.posX = gameState.bubbleB.keyframes[prev * 3 + 0] * (scale - fraction) + gameState.bubbleB.keyframes[next * 3 + 0] * (fraction);
					gameState.bubbleB.posX /= scale;
					gameState.bubbleB.posY = gameState.bubbleB.keyframes[prev * 3 + 1] * (scale - fraction) + gameState.bubbleB.keyframes[next * 3 + 1] * (fraction);
					gameState.bubbleB.posY /= scale;
				}

				if (gameState.shotController.active == false)
				{
					// Two 400 by 400 buttons at x 400, one at cellHeight - 400 and one at
					// cellHeight - 1200.
					gameState.bubbleModel.addRegion(RegionTracker.regionTag7, 400, gameState.cellHeight - 400, 400, 400);
					gameState.bubbleModel.addRegion(RegionTracker.regionTagShare, 400, gameState.cellHeight - 1200, 400, 400);
					int offsetY = gameState.cellHeight / 2 + 700;
					int spacer;
					int gap;
					// The play, menu and regionTag10 buttons stack from offsetY, at offsetY,
					// offsetY + gap and offsetY + gap + spacer. Example: cellHeight 4000 on
					// SIZE_MEDIUM gives 2700, 3900 and 4800. In any size class other than the
					// three named ones, offsetY drops by 300.
					if (gameState.sizeClass >= GameState.SIZE_LARGE)
					{
						spacer = 1000;
						gap = 1400;
					}
					else if (gameState.sizeClass == GameState.SIZE_MEDIUM)
					{
						spacer = 900;
						gap = 1200;
					}
					else if (gameState.sizeClass == GameState.SIZE_SMALL)
					{
						spacer = 800;
						gap = 1000;
					}
					else
					{
						offsetY -= 300;
						spacer = 800;
						gap = 1000;
					}
					gameState.bubbleModel.addRegion(RegionTracker.regionTagPlay, gameState.cellWidth / 2, offsetY, 1700, 550);
					gameState.bubbleModel.addRegion(RegionTracker.regionTagMenu, gameState.cellWidth / 2, offsetY + gap, 1600, 450);
					gameState.bubbleModel.addRegion(RegionTracker.regionTag10, gameState.cellWidth / 2, offsetY + gap + spacer, 1600, 450);

					if (bubbleState.currentState != BubbleState.STATE_NONE)
					{
						// holding a finger on a bubble inflates it until it bursts
						if (gameState.bubbleA != null && gameState.circlesOverlap(gameState.bubbleA.posX, gameState.bubbleA.posY, bubbleState.prevX, bubbleState.prevY, 100f + gameState.bubbleA.radius))
						{
							// The hit radius is the bubble radius plus 100. Each frame of contact
							// zeroes the blink timer and adds 5 times the time step to the radius,
							// with halfWidth and halfHeight kept equal to it. Once the radius
							// passes 1500, the bubble is dropped and a sound plays. Example: a
							// radius of 400 with a step of 1 needs 221 frames to reach 1505.
							gameState.bubbleA.lifeTimer = 0f;
							gameState.bubbleA.radius += 5f * lifeTimer;
							gameState.bubbleA.halfWidth = gameState.bubbleA.radius;
							gameState.bubbleA.halfHeight = gameState.bubbleA.radius;
							if (gameState.bubbleA.radius > 1500f)
							{
								gameState.bubbleA = null;
								gameState.preferences.playSound(gameState.preferences.clickSoundId, SoundManager.VOLUME_BUBBLE);
							}
						}
						if (gameState.bubbleB != null && gameState.circlesOverlap(gameState.bubbleB.posX, gameState.bubbleB.posY, bubbleState.prevX, bubbleState.prevY, 100f + gameState.bubbleB.radius))
						{
							gameState.bubbleB.lifeTimer = 0f;
							gameState.bubbleB.radius += 5f * lifeTimer;
							gameState.bubbleB.halfWidth = gameState.bubbleB.radius;
							gameState.bubbleB.halfHeight = gameState.bubbleB.radius;
							if (gameState.bubbleB.radius > 1500f)
							{
								gameState.bubbleB = null;
								gameState.preferences.playSound(gameState.preferences.clickSoundId, SoundManager.VOLUME_BUBBLE);
							}
						}

						// Regions are resolved after the bubble check, so one touch can both grow
						// a bubble and hit a button.
						gameState.hitTag = gameState.bubbleModel.findRegion(bubbleState);
						if (bubbleState.locked == true && bubbleState.currentState == BubbleState.STATE_FALLING)
						{
							if (gameState.hitTag == RegionTracker.regionTagPlay)
							{
								gameState.preferences.playButtonSound();
								gameState.redraw = true;
								gameState.state = -GameState.STATE_LEVEL_SELECT;
								return;
							}
							// The exit button opens the exit prompt screen only while
							// bitmaps.enabled is set and ended is false. Otherwise it shows the
							// exit popup.
							if (gameState.hitTag == RegionTracker.regionTag10)
							{
								gameState.preferences.playButtonSound();
								if (gameState.bitmaps.enabled && !gameState.ended)
								{
									gameState.redraw = true;
									gameState.state = -GameState.STATE_EXIT_PROMPT;
									gameState.bitmaps.menu.reset();
								}
								else
								{
									gameState.shotController.showPopup(context, bitmapLoader, bubbleState, gameState, gameState.cellWidth / 2, gameState.cellHeight / 2, GameMenu.STATE_EXIT);
								}
							}
							else if (gameState.hitTag == RegionTracker.regionTagMenu)
							{
								gameState.preferences.playButtonSound();
								gameState.shotController.showPopup(context, bitmapLoader, bubbleState, gameState, gameState.cellWidth / 2, gameState.cellHeight / 2, GameMenu.STATE_INFO);
							}
							else if (gameState.hitTag == RegionTracker.regionTag7)
							{
								gameState.preferences.playButtonSound();
								// Pending saves are written once and the counter is cleared before
								// options opens.
								if (gameState.pendingSaves > 0)
								{
									gameState.pendingSaves = 0;
									bitmapLoader.saveSettings(context);
								}
								gameState.redraw = true;
								gameState.state = -GameState.STATE_OPTIONS;
								// The menu is reset and its counter restarted here, before the
								// options entry step calls updateMenu.
								gameState.bitmaps.menu.reset();
								gameState.bitmaps.menu.resetCounter(context);
							}
							else if (gameState.hitTag == RegionTracker.regionTagShare)
							{
								gameState.preferences.playButtonSound();
								// Builds a plain-text share through a chooser. languageIndex 0
								// picks the first set of texts and any other index picks the
								// second set. Both sets carry the store link for this package, and
								// a failure to start the chooser is caught.
								try {
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									if (gameState.languageIndex == 0)
									{
										intent.putExtra(Intent.EXTRA_SUBJECT, "LAVA BUBBLE ADVENTURE for Android");
										intent.putExtra(Intent.EXTRA_TEXT, "Download LAVA BUBBLE ADVENTURE! https://play.google.com/store/apps/details?id=" + context.getPackageName());
										context.startActivity(Intent.createChooser(intent, "Share \"LAVA BUBBLE ADVENTURE\""));
									}
									else
									{
										intent.putExtra(Intent.EXTRA_SUBJECT, "\u0418\u0433\u0440\u0430 LAVA BUBBLE ADVENTURE \u0434\u043b\u044f Android");
										intent.putExtra(Intent.EXTRA_TEXT, "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438 \u0438\u0433\u0440\u0443 LAVA BUBBLE ADVENTURE! https://play.google.com/store/apps/details?id=" + context.getPackageName());
										context.startActivity(Intent.createChooser(intent, "\u041f\u043e\u0434\u0435\u043b\u0438\u0442\u044c\u0441\u044f \u0438\u0433\u0440\u043e\u0439 \"LAVA BUBBLE ADVENTURE\""));
									}
								} catch (Exception e) {
								}
							}
						}
					}

					if (bubbleState.wasLeftHeld)
					{
						// The back flag is cleared here; no other branch in this method clears it.
						// The exit prompt screen opens only when bitmaps.enabled is set and
						// menu.tickCounter returns true. Otherwise the exit popup shows.
						bubbleState.wasLeftHeld = false;
						gameState.preferences.playButtonSound();
						if (gameState.bitmaps.enabled && gameState.bitmaps.menu.tickCounter(context))
						{
							gameState.redraw = true;
							gameState.state = -GameState.STATE_EXIT_PROMPT;
							gameState.bitmaps.menu.reset();
						}
						else
						{
							gameState.shotController.showPopup(context, bitmapLoader, bubbleState, gameState, gameState.cellWidth / 2, gameState.cellHeight / 2, GameMenu.STATE_EXIT);
						}
					}

					if (bubbleState.wasRightHeld)
					{
						gameState.preferences.playButtonSound();
						// The right input opens the same info popup as the menu button.
						gameState.shotController.showPopup(context, bitmapLoader, bubbleState, gameState, gameState.cellWidth / 2, gameState.cellHeight / 2, GameMenu.STATE_INFO);
					}
				}
				else if (bubbleState.wasLeftHeld)
				{
					gameState.preferences.playButtonSound();
					// While a popup is active, the back input finishes the Activity if the popup
					// is in STATE_EXIT, and otherwise closes the popup.
					if (gameState.shotController.state == GameMenu.STATE_EXIT)
					{
						((Activity) context).finish();
					}
					else
					{
						gameState.shotController.deactivate();
					}
				}

			}
			else if (gameState.state == -GameState.STATE_LEVEL_START)
			{
				bitmapLoader.createDefaultBubbleTexture(context);
				bitmapLoader.setBackground(context, R.drawable.background0);
				gameState.preferences.playMusic(context, SoundManager.MUSIC_MENU);
				gameState.redraw = true;
				gameState.state = GameState.STATE_LEVEL_START;

				gameState.bubbleA = null;
				gameState.bubbleB = null;
				// Title entry. Both bubbles are created from scratch and given 16 spawn calls
				// each, at random points with x in 0 to cellWidth - 1 and y in 0 to cellHeight -
				// 1, and a random third argument from 100 to 199.
				gameState.bubbleA = new Bubble(Bubble.TYPE_LARGE, 1f, 400f, 400f, 1, 1f, 1f);
				gameState.bubbleB = new Bubble(Bubble.TYPE_BRIGHT, 1f, 450f, 450f, 1, 1f, 1f);
				gameState.bubbleA.halfWidth = gameState.bubbleA.radius;
				gameState.bubbleA.halfHeight = gameState.bubbleA.radius;
				gameState.bubbleB.halfWidth = gameState.bubbleB.radius;
				gameState.bubbleB.halfHeight = gameState.bubbleB.radius;
				for (int i = 0; i < 16; i++)
				{
					gameState.bubbleA.spawn((int) (Math.random() * gameState.cellWidth), (int) (Math.random() * gameState.cellHeight),
							(int) (Math.random() * 100.0 + 100.0));
					gameState.bubbleB.spawn((int) (Math.random() * gameState.cellWidth), (int) (Math.random() * gameState.cellHeight),
							(int) (Math.random() * 100.0 + 100.0));
				}
			}
			else
			{
				if (gameState.state == GameState.STATE_LEVEL_SELECT)
				{
					gameState.bubbleModel.addRegion(RegionTracker.regionTag0, gameState.cellWidth - 500, gameState.cellHeight - 500, 500, 500);
					gameState.hoveredPack = -1;
					// Pack list. The reel moves from the touch every frame. hoveredPack becomes
					// the last pack whose row centre, cellHeight / 2 + i * itemSize + position,
					// lies within 1000 of the touch y. Example: cellHeight 4000, itemSize 3200 and
					// position -3200 put pack 1's centre at 2000, so a touch at y 2600 hovers pack
					// 1.
					scoreboard.update(bubbleState, lifeTimer);
					if (bubbleState.currentState != BubbleState.STATE_NONE)
					{
						for (int i = 0; i < gameState.packCount; i++)
						{
							if (Math.abs(bubbleState.prevY - (gameState.cellHeight / 2 + i * gameState.scoreboard.itemSize + (int) scoreboard.position)) <= 1000.0F)
							{
								gameState.hoveredPack = i;
							}
						}
					}
					// The back input is checked before taps and returns to the title.
					if (bubbleState.wasLeftHeld)
					{
						gameState.preferences.playButtonSound();
						gameState.state = -GameState.STATE_LEVEL_START;
						gameState.redraw = true;
						return;
					}
					if (bubbleState.currentState != BubbleState.STATE_NONE)
					{
						gameState.hitTag = gameState.bubbleModel.findRegion(bubbleState);
						if (bubbleState.currentState == BubbleState.STATE_FALLING && bubbleState.locked)
						{
							if (gameState.hitTag == RegionTracker.regionTag0)
							{
								gameState.preferences.playButtonSound();
								gameState.state = -GameState.STATE_LEVEL_START;
								gameState.redraw = true;
								return;
							}
							// A tap on the pack at the reel's current index opens that pack. A tap
							// on any other hovered pack nudges the reel 100 times the time step
							// toward it and sets snapping and a direction.
							if (gameState.hoveredPack >= 0)
							{
								if (gameState.hoveredPack == scoreboard.index)
								{
									gameState.preferences.playButtonSound();
									// The list is read at the reel slot; the pack id picks the level files.
									gameState.currentPack = ((LevelPack) gameState.packManager.items.get(gameState.hoveredPack)).packIndex;
									// A locked pack goes to the locked-pack screen only while
									// bitmaps.enabled is set. Otherwise, and for unlocked packs,
									// stage select opens at row 0 with the pack's level heights
									// and progress loaded.
									if (!((LevelPack) gameState.packManager.items.get(gameState.hoveredPack)).unlocked && gameState.bitmaps.enabled)
									{
										gameState.state = -GameState.STATE_LOCKED_PACK;
										gameState.redraw = true;
									}
									else
									{
										gameState.state = -GameState.STATE_STAGE_SELECT;
										gameState.redraw = true;
										gameState.stageRow = 0;
										bitmapLoader.loadLevelHeights(context, gameState.currentPack);
										bitmapLoader.loadProgress(context, gameState.currentPack, gameState.stageCount);
									}
									// Set before returning because the locked-pack screen reads
									// the pack at selectedPack for its preview and purchase.
									gameState.selectedPack = scoreboard.index;
									return;
								}
								// tapping a neighbouring pack scrolls the reel towards it
								if (gameState.hoveredPack > scoreboard.index)
								{
									scoreboard.snapping = true;
									scoreboard.forward = ReelMotion.DIRECTION_NEXT;
									scoreboard.position -= 100f * lifeTimer;
								}
								else
								{
									scoreboard.snapping = true;
									scoreboard.forward = ReelMotion.DIRECTION_PREVIOUS;
									scoreboard.position += 100f * lifeTimer;
								}
							}
						}
					}
					// The list entry step passes selectedPack to the reel setup as its start
					// index, so the list reopens at the last pack shown.
					gameState.selectedPack = scoreboard.index;
				}
				if (gameState.state == -GameState.STATE_LEVEL_SELECT)
				{
					gameState.state = GameState.STATE_LEVEL_SELECT;
					gameState.redraw = true;
					gameState.lastPack = -1;
					gameState.hoveredPack = -1;
					// Sets up the reel with packCount items, 3200 per item, vertical. The final
					// argument grows with the count: 4 packs give -(3 * 3200) - 1600 = -11200.
					scoreboard.setup(gameState.packCount, gameState.selectedPack, 3200f, ReelMotion.MODE_VERTICAL, -(gameState.packCount - 1) * 3200 - 1600);
					gameState.preferences.playMusic(context, SoundManager.MUSIC_MENU);
					bitmapLoader.setBackground(context, R.drawable.background3);
					bitmapLoader.loadLabels(context, gameState.atlas, 0, gameState.languageIndex);
				}
				else
				{
					if (gameState.state == GameState.STATE_STAGE_SELECT)
					{
						gameState.preferences.playMusic(context, SoundManager.MUSIC_MENU);
						// Music is requested on every stage-select frame. While a popup is active,
						// only the back input is read, and it clears hoveredStage.
						if (gameState.shotController.active)
						{
							if (bubbleState.wasLeftHeld)
							{
								gameState.hoveredStage = -1;
							}
						}
						else
						{
							gameState.bubbleModel.addRegion(RegionTracker.regionTag0, gameState.cellWidth - 500, gameState.cellHeight - 500, 500, 500);
							gameState.hoveredStage = -1;
							scoreboard.update(bubbleState, lifeTimer);
							// stageRow follows the reel index, and the stage entry step passes it
							// back to the reel setup.
							gameState.stageRow = scoreboard.index;
							if (bubbleState.currentState != BubbleState.STATE_NONE)
							{
								gameState.hitTag = gameState.bubbleModel.findRegion(bubbleState);
								if (gameState.hitTag == RegionTracker.regionTag0 && bubbleState.locked && bubbleState.currentState == BubbleState.STATE_FALLING)
								{
									gameState.preferences.playButtonSound();
									gameState.state = -GameState.STATE_LEVEL_SELECT;
									gameState.redraw = true;
									return;
								}
								// stages are laid out three per row, with every other row shifted sideways
								for (int i = 0; i < gameState.stageCount; i++)
								{
									// Only stages with a non-negative state are hit-tested.
									// Columns sit at -1400, 0 and +1400 from the centre. Even rows
									// shift right by 200 and odd rows shift left by 200. Rows are
									// 2000 apart and scroll with the reel. Each hit box is 1020
									// wide and 1840 tall. Example: stage 4 with cellWidth 2400,
									// position 0 and stageGridTop 1000 centres at x 1000 and y
									// 3920.
									if (gameState.stageStates[i] >= 0)
									{
										int stageX = gameState.cellWidth / 2 + (i % 3 - 1) * 1400 - (i / 3 % 2 * 2 - 1) * 200;
										int stageY = i / 3 * 2000 + (int) gameState.scoreboard.position + 920 + stageGridTop;
										if (Math.abs(bubbleState.prevY - stageY) <= 920.0F && Math.abs(bubbleState.prevX - stageX) <= 510.0F)
										{
											gameState.hoveredStage = i;
										}
									}
								}
								if (gameState.hoveredStage >= 0 && bubbleState.currentState == BubbleState.STATE_FALLING && bubbleState.locked)
								{
									gameState.preferences.playButtonSound();
									// A stage that canAdvance accepts loads with levelIndex + 1.
									// On first launch the state goes straight to STATE_LOADED with
									// the tutorial popup, and firstLaunch is cleared; otherwise
									// tryAimSpecial runs. A refused stage shows the locked popup
									// and stays on this screen.
									if (gameState.canAdvance(gameState.hoveredStage, gameState.totalCount()))
									{
										gameState.redraw = true;
										gameState.levelIndex = gameState.hoveredStage;
										bitmapLoader.loadLevel(context, gameState.levelIndex + 1, gameState.currentPack);
										if (gameState.firstLaunch)
										{
											gameState.state = GameState.STATE_LOADED;
											gameState.shotController.showPopup(context, bitmapLoader, bubbleState, gameState, gameState.cellWidth / 2, gameState.cellHeight / 2, GameMenu.STATE_TUTORIAL);
											gameState.firstLaunch = false;
											return;
										}
										gameState.tryAimSpecial(context, bitmapLoader, bubbleState);
										return;
									}
									gameState.shotController.showPopup(context, bitmapLoader, bubbleState, gameState, gameState.cellWidth / 2, gameState.cellHeight / 2, GameMenu.STATE_LOCKED);
								}
							}
							if (bubbleState.wasLeftHeld)
							{
								gameState.preferences.playButtonSound();
								gameState.state = -GameState.STATE_LEVEL_SELECT;
								gameState.redraw = true;
								return;
							}
						}
					}
					// Both -STATE_STAGE_SELECT and -STATE_STAGE_RESUME lead to the stage entry
					// step at the end. Every other state passes through the locked-pack checks.
					if (gameState.state != -GameState.STATE_STAGE_SELECT && gameState.state != -GameState.STATE_STAGE_RESUME)
					{
						if (gameState.state == GameState.STATE_LOCKED_PACK)
						{
							gameState.bitmaps.requestHide();
							// networkAvailable is read again each frame. With
							// packManager.connected set, the unlock button is registered, unless
							// packManager.purchasing is set, at three quarters of the height plus
							// 500, or plus 660 on small sizes. Otherwise only the back button is
							// registered, moved to the centre at that same height. Example:
							// cellHeight 4000 gives y 3500.
							gameState.networkAvailable = AdContainer.isNetworkAvailable(context);
							if (gameState.packManager.connected)
							{
								gameState.bubbleModel.addRegion(RegionTracker.regionTag0, gameState.cellWidth - 500, gameState.cellHeight - 500, 500, 500);
								int offsetY = (int) (gameState.cellHeight * 0.75F) + 500;
								if (gameState.sizeClass <= GameState.SIZE_SMALL)
								{
									offsetY += 160;
								}
								if (!gameState.packManager.purchasing)
								{
									gameState.bubbleModel.addRegion(RegionTracker.regionTagUnlock, gameState.cellWidth / 2, offsetY, 1700, 550);
								}
							}
							else
							{
								gameState.bubbleModel.addRegion(RegionTracker.regionTag0, gameState.cellWidth / 2, (int) (gameState.cellHeight * 0.75F) + 500, 500, 500);
							}
							if (bubbleState.currentState != BubbleState.STATE_NONE)
							{
								gameState.hitTag = gameState.bubbleModel.findRegion(bubbleState);
							}
							// Without a network, an unlock hit is cleared, so the button ignores
							// taps while it stays registered.
							if (!gameState.networkAvailable && gameState.hitTag == RegionTracker.regionTagUnlock)
							{
								gameState.hitTag = -1;
							}
							if (bubbleState.currentState == BubbleState.STATE_FALLING && bubbleState.locked)
							{
								if (gameState.hitTag == RegionTracker.regionTagUnlock)
								{
									gameState.preferences.playButtonSound();
									// Starts the purchase for the sku of the pack at selectedPack.
									// The state does not change here.
									gameState.packManager.adManager.buyProduct(((LevelPack) gameState.packManager.items.get(gameState.selectedPack)).sku);
								}
								else if (gameState.hitTag == RegionTracker.regionTag0)
								{
									gameState.preferences.playButtonSound();
									gameState.state = -GameState.STATE_LEVEL_SELECT;
									gameState.redraw = true;
									return;
								}
							}
							if (bubbleState.wasLeftHeld)
							{
								gameState.preferences.playButtonSound();
								gameState.state = -GameState.STATE_LEVEL_SELECT;
								gameState.redraw = true;
								return;
							}
							// Once bitmaps.enabled is false, this screen plays the unlock sound
							// and opens stage select with the pack's heights and progress loaded.
							if (!gameState.bitmaps.enabled)
							{
								gameState.preferences.playSound(gameState.preferences.finishSoundId, SoundManager.VOLUME_UNLOCK);
								gameState.state = -GameState.STATE_STAGE_SELECT;
								gameState.redraw = true;
								bitmapLoader.loadLevelHeights(context, gameState.currentPack);
								bitmapLoader.loadProgress(context, gameState.currentPack, gameState.stageCount);
								return;
							}
						}
						if (gameState.state == -GameState.STATE_LOCKED_PACK)
						{
							gameState.bitmaps.requestHide();
							// Locked-pack entry shows background1 and the preview image of the
							// pack at selectedPack.
							gameState.state = GameState.STATE_LOCKED_PACK;
							gameState.redraw = true;
							bitmapLoader.setBackground(context, R.drawable.background1);
							bitmapLoader.loadPreview(context, ((LevelPack) gameState.packManager.items.get(gameState.selectedPack)).imageId);
							gameState.preferences.playMusic(context, SoundManager.MUSIC_MENU);
						}
					}
					else
					{
						gameState.redraw = true;
						// hoveredStage is cleared only on a fresh stage-select entry with no popup
						// active. A resume entry, or an entry while a popup is up, keeps the
						// current hover.
						if (gameState.state == -GameState.STATE_STAGE_SELECT && !gameState.shotController.active)
						{
							gameState.hoveredStage = -1;
						}
						gameState.state = GameState.STATE_STAGE_SELECT;
						// (stageCount + 2) / 3 rounds up to whole rows of three, so 10 stages give
						// 4 rows. With cellHeight 4000 the last argument is -8000 - 1000 + 4000 -
						// 2000 = -7000. Unlike the pack-list entry, the reel is also updated in
						// this entry frame.
						scoreboard.setup((gameState.stageCount + 2) / 3, gameState.stageRow, 2000f, ReelMotion.MODE_VERTICAL,
								-((gameState.stageCount + 2) / 3) * 2000 - 1000 + (gameState.cellHeight + 1000) / 2000 * 2000 - 2000);
						scoreboard.update(bubbleState, lifeTimer);
						bitmapLoader.setBackground(context, R.drawable.background2);
						bitmapLoader.loadLabels(context, gameState.atlas, 1, gameState.languageIndex);
					}
				}
			}
		}
	}
}
