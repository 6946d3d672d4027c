/*
 * Draws the splash and menu screens from GameState: the splash is a logo on white that fades in
 * and out, and the menu is a full-screen background with an optional title and a loading image.
 */
package com.garnobex.lavabubble;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

public class SplashRenderer {

  public void draw(LavaView view, GameState game, Canvas canvas) {
    if (game.screenState == GameState.STATE_SPLASH) {
      canvas.drawColor(Color.rgb(255, 255, 255));
      // Logo alpha ramps from 0 to 255 over the first FADE_TIME, holds at 255, then falls back to
      // 0 over the last FADE_TIME before SPLASH_TIME.
      if (game.stateTime < GameState.FADE_TIME) {
        view.alphaPaint.setAlpha((int) (game.stateTime * 255.0f / GameState.FADE_TIME));
      } else if (game.stateTime > GameState.SPLASH_TIME - GameState.FADE_TIME) {
        view.alphaPaint.setAlpha((int) ((GameState.SPLASH_TIME - game.stateTime) * 255.0f / GameState.FADE_TIME));
      } else {
        view.alphaPaint.setAlpha(255);
      }

      // With a banner enabled, the logo moves by banner height * 30 / columns, up when position is
      // 0 and down otherwise.
      int yOff = 0;
      if (game.bitmaps.enabled) {
        if (game.bitmaps.position == 0) {
          yOff = -game.bitmaps.bannerHeight * 30 / game.columns;
        } else {
          yOff = game.bitmaps.bannerHeight * 30 / game.columns;
        }
      }
      view.drawBitmapAnchored(canvas, view.logoBitmap,
          game.cellWidth / 2,
          game.cellHeight / 2 + yOff,
          view.alphaPaint, LavaView.FLAG_OFFSET);
    } else if (game.screenState == GameState.STATE_MENU) {
      // Background stretched over the whole screen in canvas pixels.
      canvas.drawBitmap(view.background,
          new Rect(0, 0, view.background.getWidth(), view.background.getHeight()),
          new Rect(0, 0, game.screenShort, game.screenLong),
          view.smoothPaint);

      // The title is hidden while state is ANIM_NONE with either sign.
      if (game.state != GameState.ANIM_NONE && game.state != -GameState.ANIM_NONE) {
        view.drawBitmapAnchored(canvas, view.mainTitleBitmap,
            game.cellWidth / 2, game.cellHeight / 4 - 200,
            null, LavaView.FLAG_OFFSET);
      }

      view.screenPaint.setAlpha(255);
      view.drawBitmapAnchored(canvas, view.loadingBitmap,
          game.cellWidth / 2,
          (int) (game.cellHeight * 0.7f),
          view.screenPaint, LavaView.FLAG_OFFSET);
    }
  }
}
