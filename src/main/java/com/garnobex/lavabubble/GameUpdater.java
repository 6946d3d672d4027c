/*
 * Runs one frame of game logic: it clears the bubble model, asks gameState.bitmaps to show,
 * advances a wrapping animation clock, then branches on screenState. In the play state,
 * gameState.state chooses between Physics for a shot, the swap action that closes the shot
 * controller, and GameScreen for any value outside ±STATE_LIMIT. Menu and splash states of either
 * sign go to StateUpdater. After the branch, an active shot controller handles input last, so it
 * sees whatever the branch changed in the same frame.
 */
package com.garnobex.lavabubble;

import android.content.Context;

import java.util.TimerTask;

public class GameUpdater
{
    /**
     * The three per-mode helpers are created once with the updater and reused on every call.
     */
    private Physics playLogic = new Physics();
    private GameScreen menuLogic = new GameScreen();
    private StateUpdater loadingLogic = new StateUpdater();

    public void update(Main main, TimerTask timerTask, Context context, GameState gameState, BubbleState bubbleState,BitmapLoader store,SoundManager soundManager)
    {
        gameState.bubbleModel.clear();
        gameState.bitmaps.requestShow();

        // animTime adds the frame step and wraps by subtracting 65536, so it stays below 65536
        // while a step is smaller than that; 65535.5 plus a step of 1.0 becomes 0.5.
        gameState.animTime += gameState.timer;
        if (gameState.animTime >= 65536.0f)
            gameState.animTime -= 65536.0f;

        if (gameState.screenState == GameState.STATE_PLAY)
        {
            // Only offsets strictly inside ±STATE_LIMIT are treated as actions; anything outside
            // runs the reel logic instead.
            if (gameState.state < GameState.STATE_LIMIT && gameState.state > -GameState.STATE_LIMIT)
            {
                if (gameState.state == GameState.ACTION_SHOOT)
                {
                    playLogic.update(context, gameState, store, bubbleState);
                }
                else if (gameState.state == GameState.ACTION_SWAP && bubbleState.wasLeftHeld)
                {
                    gameState.preferences.playButtonSound();

                    // Settings are persisted only when the controller was on its settings panel.
                    if (gameState.shotController.state == GameMenu.STATE_SETTINGS)
                        store.saveSettings(context);

                    gameState.shotController.deactivate();
                    // After the controller closes, STATE_START returns play to shooting; any other
                    // controller state hands the frame to tryAimSpecial.
                    if (gameState.shotController.state == GameMenu.STATE_START)
                    {
                        gameState.state = GameState.ACTION_SHOOT;
                    }
                    else
                    {
                        gameState.tryAimSpecial(context, store, bubbleState);
                    }
                }
            }
            else
            {
                // The GameScreen logic runs every frame in this branch, and a held left input
                // additionally closes the controller with a click sound.
                menuLogic.update(main, context, gameState, store, bubbleState);

                if (bubbleState.wasLeftHeld)
                {
                    gameState.preferences.playButtonSound();

                    if (gameState.shotController.state == GameMenu.STATE_SETTINGS)
                        store.saveSettings(context);

                    gameState.shotController.deactivate();
                }
            }

            // Within this method the bitmaps tick runs only in the play state, so its countdowns
            // do not advance on menu or splash screens.
            gameState.bitmaps.onTick(context,gameState.timer);
        }
        else if (gameState.screenState == GameState.STATE_MENU || gameState.screenState == -GameState.STATE_MENU ||
                gameState.screenState == GameState.STATE_SPLASH || gameState.screenState == -GameState.STATE_SPLASH)
        {
            loadingLogic.update(context, gameState, store,bubbleState);
        }


        // Runs after the screen branch whatever screenState is, so the controller works on state
        // that was already updated this frame.
        if (gameState.shotController.active)
        {
              gameState.shotController.handleInput(context, bubbleState,gameState,store);
        }
    }

}
