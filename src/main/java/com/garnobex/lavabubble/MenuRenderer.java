package com.garnobex.lavabubble;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

public class MenuRenderer {

  public void draw(LavaView view, GameState game, Canvas canvas) {
    if (game.screenState == GameState.STATE_SPLASH) {
      canvas.drawColor(Color.rgb(255, 255, 255));
      // The logo fades in over FADE_TIME, stays fully opaque, then fades out over the last
      // FADE_TIME before SPLASH_TIME.
      if (game.stateTime < GameState.FADE_TIME) {
        view.alphaPaint.setAlpha((int) (game.stateTime * 255.0f / GameState.FADE_TIME));
      } else if (game.stateTime > GameState.SPLASH_TIME - GameState.FADE_TIME) {
        view.alphaPaint.setAlpha((int) ((GameState.SPLASH_TIME - game.stateTime) * 255.0f / GameState.FADE_TIME));
      } else {
        view.alphaPaint.setAlpha(255);
      }

      int yOff = 0;
      if (game.bitmaps.swinging) {
        if (game.bitmaps.swingDir == 0) {
          // The logo offset is split by the column count, so a non-zero columns value is required
          // when swinging is set.
          yOff = -game.bitmaps.swingAmount * 30 / game.columns;
        } else {
          yOff = game.bitmaps.swingAmount * 30 / game.columns;
        }
      }
      view.drawBitmapAnchored(canvas, view.splashLogo,
          game.cellWidth / 2,
          game.cellHeight / 2 + yOff,
          view.alphaPaint, LavaView.FLAG_OFFSET);
    } else if (game.screenState == GameState.STATE_MENU) {
      canvas.drawBitmap(view.menuBackground,
          new Rect(0, 0, view.menuBackground.getWidth(), view.menuBackground.getHeight()),
          new Rect(0, 0, game.screenShort, game.screenLong),
          view.smoothPaint);

      // The title is drawn while phase is anything other than ANIM_NONE in either sign.
      if (game.phase != GameState.ANIM_NONE && game.phase != -GameState.ANIM_NONE) {
        view.drawBitmapAnchored(canvas, view.titleBitmap,
            game.cellWidth / 2, game.cellHeight / 4 - 200,
            null, LavaView.FLAG_OFFSET);
      }

      view.screenPaint.setAlpha(255);
      view.drawBitmapAnchored(canvas, view.playButton,
          game.cellWidth / 2,
          (int) (game.cellHeight * 0.7f),
          view.screenPaint, LavaView.FLAG_OFFSET);
    }
  }
}
