/*
 * Advances the splash and menu screens once per call, keyed on the sign of screenState: a negated
 * value means the screen is being entered, so that call resets stateTime and entered and loads the
 * screen's bitmaps. Both screens end by setting screenState to STATE_PLAY, with state sent to the
 * rate prompt when tickRateCountdown returns true. tickRateCountdown spends game.lives as its
 * countdown.
 */
package com.garnobex.lavabubble;

import android.content.Context;

import com.garnobex.lavabubble.ads.AdContainer;

/**
 * Drives state transitions for the splash and menu screens.
 */
public class StateUpdater {

  /**
   * Advances the current screen state by the elapsed timer.
   * Handles entry/exit logic for menu and splash screens.
   */
  public void update(Context activity, GameState game, BitmapLoader bitmaps, BubbleState input) {
    // The menu's entry block runs after its active block, so the entering call only resets; the
    // next call does the loading, the one after raises stateTime to 1, and the one after that
    // switches to play, leaving at least one call between loading and the switch.
    if (game.screenState == GameState.STATE_MENU || game.screenState == -GameState.STATE_MENU) {
      if (game.screenState == GameState.STATE_MENU) {
        if (game.stateTime > 0.0f) {
          bitmaps.recycleLoading();
          game.screenState = GameState.STATE_PLAY;
          game.redraw = true;
        }
        if (!game.entered) {
          game.preferences.initSounds(activity);
          bitmaps.loadUiBitmaps(activity, game.languageIndex);
          if (tickRateCountdown(activity, game)) {
            game.shotController.deactivate();
            // returnState is saved only when the state is not already the rate prompt, so a
            // repeated prompt keeps the earlier screen to return to.
            if (game.state != GameState.STATE_RATE_PROMPT && game.state != -GameState.STATE_RATE_PROMPT) {
              game.returnState = game.state;
            }
            game.screenState = GameState.STATE_PLAY;
            game.state = -GameState.STATE_RATE_PROMPT;
          } else {
            // The first entry with phase STATE_RATE_PROMPT copies the saved screen into phase.
            if (game.state == GameState.STATE_RATE_PROMPT) {
              game.state = game.returnState;
            }
            // States outside ±STATE_LIMIT are made negative; inside it, shoot and pause reload
            // game bitmaps and music, and shoot without an active shot controller opens the pause
            // popup at the screen centre and becomes ACTION_PAUSE.
            if (game.state < GameState.STATE_LIMIT && game.state > -GameState.STATE_LIMIT) {
              if (game.state == GameState.ACTION_SHOOT || game.state == GameState.ACTION_PAUSE) {
                bitmaps.loadGameBitmaps(activity);
                game.preferences.playMusicForState(activity, game);
                if (game.state == GameState.ACTION_SHOOT && !game.shotController.active) {
                  game.shotController.showPopup(activity, bitmaps, input, game,
                      game.cellWidth / 2, game.cellHeight / 2, GameMenu.STATE_PAUSED);
                  game.state = GameState.ACTION_PAUSE;
                }
              }
            } else {
              game.state = -GameState.abs(game.state);
            }
          }
          game.entered = true;
        } else {
          game.stateTime += 1.0f;
        }
      }
      if (game.screenState == -GameState.STATE_MENU) {
        game.screenState = GameState.STATE_MENU;
        game.stateTime = 0.0f;
        game.entered = false;
        bitmaps.loadMenuBitmaps(activity, game.languageIndex);
      }
    } else if (game.screenState == GameState.STATE_SPLASH || game.screenState == -GameState.STATE_SPLASH) {
      // The splash's entry block runs before its active block, so the entering call also starts
      // counting time.
      if (game.screenState == -GameState.STATE_SPLASH) {
        game.screenState = GameState.STATE_SPLASH;
        game.stateTime = 0.0f;
        game.entered = false;
        bitmaps.loadLogo(activity);
      }
      if (game.screenState == GameState.STATE_SPLASH) {
        // Splash time grows by the frame timer; the loading after LOAD_TIME happens once, guarded
        // by entered.
        game.stateTime += game.timer;
        if (game.stateTime >= GameState.LOAD_TIME && !game.entered) {
          bitmaps.loadUiBitmaps(activity, game.languageIndex);
          game.entered = true;
          bitmaps.loadLevelHeights(activity, 0);
          game.preferences.initSounds(activity);
          game.bitmaps.showBanner(activity, game);
        }
        if (game.stateTime >= GameState.SPLASH_TIME) {
          bitmaps.recycleLogo();
          game.bitmaps.showBlackBackground();
          // At SPLASH_TIME the logo is freed and play starts at -STEP, or the rate prompt opens
          // with -STEP saved as the state to return to.
          if (tickRateCountdown(activity, game)) {
            game.shotController.deactivate();
            game.returnState = -GameState.STEP;
            game.screenState = GameState.STATE_PLAY;
            game.state = -GameState.STATE_RATE_PROMPT;
          } else {
            game.redraw = true;
            game.screenState = GameState.STATE_PLAY;
            game.state = -GameState.STEP;
          }
        }
      }
    }
  }

  /**
   * Counts the rate prompt down unless it was answered (RATE_ACCEPTED or RATE_DECLINED) or the
   * phase is STATE_LOCKED_PACK.
   *
   * @return the network check's result once the countdown reaches zero, otherwise false.
   */
  public boolean tickRateCountdown(Context activity, GameState game) {
    // The countdown never goes below zero.
    if (game.lives != GameState.RATE_ACCEPTED && game.lives != GameState.RATE_DECLINED
        && GameState.abs(game.state) != GameState.STATE_LOCKED_PACK) {
      // Example: lives 2 returns false, then on the next call the network result with lives 0;
      // after that each call drops to -1, is reset to 0 and checks the network again.
      game.lives--;
      if (game.lives <= 0) {
        game.lives = 0;
        return AdContainer.isNetworkAvailable(activity);
      }
      return false;
    }
    return false;
  }
}
