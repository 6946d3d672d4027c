/*
 * Renders one frame of a level onto an Android Canvas, reading everything from a GameState and
 * drawing mostly through LavaView helper calls. draw paints in a fixed back-to-front order:
 * parallax sky bands and a scrolling noise strip, the optional side panel, then, under a clip to
 * the play area, anchor slots, barriers, markers, moving walls, bonuses, bubbles, zaps and bolts,
 * and last the unclipped flash effect and border strips. World rows become screen rows by
 * subtracting scrollY, and world units become canvas pixels as value * scale / 60 only where the
 * canvas is called directly. drawWaveBubbles runs once before and once after the bubble layers, so
 * its orbiting sprites pass behind and in front of them.
 */
package com.garnobex.lavabubble;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.FloatMath;

import com.garnobex.lavabubble.objects.Anchor;
import com.garnobex.lavabubble.objects.Barrier;
import com.garnobex.lavabubble.objects.Bolt;
import com.garnobex.lavabubble.objects.Bonus;
import com.garnobex.lavabubble.objects.Bubble;
import com.garnobex.lavabubble.objects.Marker;
import com.garnobex.lavabubble.objects.MovingWall;

public class LevelRenderer {

  /**
   * Offset that places the left sky band trackWidth units left of leftBound; half of it is also
   * the panel-width threshold that picks the level-number layout.
   */
  public static int trackWidth = 2040;

  /**
   * Draws 16 small sprites orbiting ref on an ellipse with radii halfWidth and halfHeight, each
   * index with its own frequencies so they drift apart. The sign of zz acts as depth: front false
   * draws only sprites with zz <= 0, front true only those with zz > 0. Alpha ranges from 146 to
   * 254, and the sprite cell alternates between sheet columns 48 and 60 by index parity.
   */
  private void drawWaveBubbles(Canvas canvas, LavaView view, Bubble ref, float time,
      boolean front, float scrollY) {
    float t = time / 10.0f;
    for (int i = 0; i < 16; i++) {
      float sx = (float) Math.sin((1.0f + i * 0.253f) * t);
      float cy = (float) Math.cos((1.0f + i * 0.187f) * t + i);
      float zz = (float) Math.sin((1.0f + i * 0.22f) * t + i);
      if (front == zz > 0) {
        int px = (int) (ref.halfWidth * sx + ref.posX);
        int py = (int) (ref.halfHeight * cy + ref.posY - scrollY);
        view.screenPaint.setAlpha((int) (200.0 + 54.0 * Math.cos((4.0f + i * 0.64f) * t + i)));
        view.drawBitmapScaled(canvas, view.bubbleSheet, px, py, 120, 120, 48 + (i % 2) * 12, 0, 12, 12, view.screenPaint, LavaView.FLAG_OFFSET);
      }
    }
  }

  /**
   * True when the bubble's centre, in screen rows, lies within one halfHeight of the range
   * 0..screenH, so a partly visible bubble still counts; e.g. halfHeight 300 and screenH 1000
   * accept rows -300 to 1300.
   */
  private boolean isOnScreen(Bubble bubble, float scrollY, int screenH) {
    float screenY = bubble.posY - scrollY;
    return screenY >= -bubble.halfHeight && screenY <= screenH + bubble.halfHeight;
  }

  /**
   * Later sections cover earlier ones, so the section order is the drawing order. The canvas.save
   * below pairs with the canvas.restore after the game objects, which lifts the play-area clip
   * before the flash and border strips.
   */
  public void draw(LavaView view, GameState state, Canvas canvas) {
    int sc = view.scale;
    // Sky bitmap height converted from pixels to world units by * 60 / scale, the inverse of the
    // conversion used for playAreaL and playAreaR.
    int cloudH = (view.skyBitmap.getHeight() * 60) / sc;
    float scroll = state.scrollY;

    // Canvas pixel edges of the play area, used only by the direct canvas calls (noise tiles and
    // clipRect); the LavaView helpers take world units.
    final int playAreaL = (state.leftBound * sc) / 60;
    final int playAreaR = (state.rightBound * sc) / 60;

    // scrolling background layers
    canvas.save();
    // The sky scrolls at half speed. Unary minus binds to the cast before %, and Java's remainder
    // keeps the dividend's sign, so for a non-negative scroll the first band, after the loop's
    // first += cloudH, starts in (-cloudH, 0]. Example: cloudH 800 and scroll 1000 give -500 % 800
    // = -500, a start of -1300, and bands at -500, 300 and 1100.
    int cloudY = -(int) (scroll / 2.0f) % cloudH - cloudH;
    for (int band = 0; band < 3; ++band) {
      cloudY += cloudH;
      // Skips bands wholly above the screen or starting below its bottom.
      if (cloudY < state.cellHeight && cloudY > -cloudH) {
        view.drawBitmapAnchored(canvas, view.skyBitmap, state.rightBound, cloudY, null, LavaView.FLAG_DEFAULT);
        view.drawBitmapAnchored(canvas, view.skyBitmap, state.leftBound - trackWidth, cloudY, null, LavaView.FLAG_DEFAULT);
        view.drawBitmapScaled(canvas, view.reflectionBitmap, state.leftBound, cloudY, state.barrierWidth, cloudH,
            0, 0, view.reflectionBitmap.getWidth() * 6 / sc, view.reflectionBitmap.getHeight() * 6 / sc, null, LavaView.FLAG_DEFAULT);
      }
    }

    // The noise strip scrolls at full speed in canvas pixels, in tiles GameState.MAX_TIME tall,
    // stacked until screenLong is covered; if MAX_TIME were 300 and the pixel offset 700, tiles
    // would start at -100, 200, 500 and so on.
    int tileY = -(int) (sc * scroll / 60.0f) % GameState.MAX_TIME;
    while (tileY < state.screenLong) {
      canvas.drawBitmap(view.noiseBitmap, new Rect(0, 0, view.noiseBitmap.getWidth(), view.noiseBitmap.getHeight()),
          new Rect(playAreaL, tileY, playAreaR, tileY + GameState.MAX_TIME), null);
      tileY += GameState.MAX_TIME;
    }

    // side panel
    if (state.showPanel) {
      // Panel centre lies midway between the play area's right edge and the screen width, shifted
      // 30 units right.
      int panelX = (state.rightBound + state.cellWidth) / 2 + 30;
      float pulse;
      // While bonus1Timer runs, the time icon pulses with an amplitude proportional to the timer,
      // so the pulse dies down as it counts to zero and the size returns to 1.0.
      if (state.bonus1Timer > 0.0f) {
        pulse = 1.0f + FloatMath.sin(state.bonus1Timer / 2.0f) * state.bonus1Timer / GameState.PULSE_PERIOD * 0.667f;
      } else {
        pulse = 1.0f;
      }
      int pw = (int) (320f * pulse);
      int ph = (int) (pulse * 320f);
      view.drawBitmapScaled(canvas, view.bonusTimeBitmap, panelX, 400, pw, ph, 0, 0, 128, 128, null,
          LavaView.FLAG_OFFSET);
      // Adding 0.99 before truncating rounds the remaining time up unless it is within 0.01 of a
      // whole number: 3.2 shows 4, 3.0 shows 3.
      view.drawNumber(canvas, (int) (state.timeLeft + 0.99f), panelX, 740, 0, 0, -1, -1, LavaView.FLAG_OFFSET);
      // When the panel is at most trackWidth / 2 wide and the level number has two or more digits,
      // drawNumber is used; otherwise drawScore draws it at a different height.
      if (state.cellWidth - state.rightBound <= trackWidth / 2 && state.levelIndex + 1 >= 10) {
        view.drawNumber(canvas, state.levelIndex + 1, panelX, state.cellHeight - 680, 10, 0, -1, -1, LavaView.FLAG_OFFSET);
      } else {
        view.drawScore(canvas, state.levelIndex + 1, panelX, state.cellHeight - 880, -100, true, LavaView.FLAG_OFFSET);
      }
      view.drawBitmapAnchored(canvas, view.levelSmallBitmap, panelX, state.cellHeight - 380, null, LavaView.FLAG_OFFSET);

      int iconSpacing;
      int iconStartY;
      int iconGap;
      // Icon layout by screen size class: iconStartY is the first star's row, iconGap the step
      // between stars, and iconSpacing the extra gap before the heart and anchor icons.
      if (state.sizeClass <= GameState.SIZE_SMALL) {
        iconSpacing = 500;
        iconGap = 450;
        iconStartY = 1220;
      } else if (state.sizeClass == GameState.SIZE_MEDIUM) {
        iconSpacing = 540;
        iconGap = 480;
        iconStartY = 1300;
      } else if (state.sizeClass == GameState.SIZE_LARGE) {
        iconSpacing = 620;
        iconGap = 500;
        iconStartY = 1500;
      } else {
        iconSpacing = 700;
        iconGap = 550;
        iconStartY = 1600;
      }
      int iconX = (state.rightBound + state.cellWidth) / 2 + 30;

      // One star per alphaLevel; only the last star pulses while bonus0Timer runs, using the same
      // decaying formula around a base scale of 0.75.
      for (int i = 0; i < state.alphaLevel; i++) {
        float scale;
        if (state.bonus0Timer > 0 && i == state.alphaLevel - 1) {
          scale = 0.75f + FloatMath.sin(state.bonus0Timer / 2.0f) * state.bonus0Timer / GameState.PULSE_PERIOD * 0.5f;
        } else {
          scale = 0.75f;
        }
        view.drawBitmapScaled(canvas, view.starOnBitmap, iconX, iconStartY + iconGap * i,
            (int) (640f * scale), (int) (scale * 600f), 0, 0, 128, 121, null, LavaView.FLAG_OFFSET);
      }
      // The heart's row is two star gaps below the first star plus one iconSpacing, whatever the
      // number of stars drawn.
      if (state.aimBubble != null && state.aimBubble.mode > 1) {
        float scale;
        if (state.bonus2Timer > 0) {
          scale = 0.75f + FloatMath.sin(state.bonus2Timer / 2.0f) * state.bonus2Timer / GameState.PULSE_PERIOD * 0.5f;
        } else {
          scale = 0.75f;
        }
        view.drawBitmapScaled(canvas, view.bonusHeartBitmap, iconX, iconGap * 2 + iconStartY + iconSpacing,
            (int) (650f * scale), (int) (scale * 600f), 0, 0, 128, 116, null, LavaView.FLAG_OFFSET);
      }
      if (state.aimBubble != null && state.grabReady) {
        float scale;
        if (state.bonus3Timer > 0) {
          scale = 0.75f + FloatMath.sin(state.bonus3Timer / 2.0f) * state.bonus3Timer / GameState.PULSE_PERIOD * 0.5f;
        } else {
          scale = 0.75f;
        }
        // On size classes above SIZE_SMALL the anchor icon gets its own row one iconSpacing below
        // the heart; on small screens it uses the heart's row.
        if (state.sizeClass > GameState.SIZE_SMALL) {
          view.drawBitmapScaled(canvas, view.anchorSprite, iconX, iconSpacing * 2 + (iconGap * 2 + iconStartY),
              (int) (500f * scale), (int) (scale * 700f), 0, 0, 103, 128, null, LavaView.FLAG_OFFSET);
        } else {
          view.drawBitmapScaled(canvas, view.anchorSprite, iconX, iconGap * 2 + iconStartY + iconSpacing,
              (int) (500f * scale), (int) (scale * 700f), 0, 0, 103, 128, null, LavaView.FLAG_OFFSET);
        }
      }
    }

    // clip to the play area
    canvas.clipRect(playAreaL, 0, playAreaR, state.screenLong);
    // Everything from here to canvas.restore is clipped to the play area. Each of the first
    // Anchor.COUNT slots is drawn with its own alpha, its frame picking a 12-pixel cell of the
    // bubble sheet, so slots must hold at least Anchor.COUNT entries.
    for (int i = 0; i < Anchor.COUNT; ++i) {
      view.screenPaint.setAlpha(state.slots[i].alpha);
      view.drawBitmapRegion(canvas, view.bubbleSheet,
          (int) state.slots[i].posX, (int) (state.slots[i].posY - scroll),
          state.slots[i].frame * 12, 0, 12, 12, view.screenPaint, LavaView.FLAG_OFFSET);
    }

    int sz;

    // barriers
    sz = state.barriers.size();
    for (int i = 0; i < sz; i++) {
      Barrier b = (Barrier) state.barriers.get(i);

      // The ring at the barrier's start is drawn when within one ring height of the visible rows;
      // its alpha pulses between 175 and 255 with animTime.
      if (b.start - scroll >= -Barrier.HEIGHT && b.start - scroll < state.cellHeight + Barrier.HEIGHT) {
        view.screenSmoothPaint.setAlpha((int) (FloatMath.sin(state.animTime / 4.0f) * 40.0f) + 215);
        view.drawBitmapScaled(canvas, view.ringBitmap, state.leftBound, (int) (b.start - scroll),
            state.barrierWidth, Barrier.HEIGHT, 0, 0, 262, 38, view.screenSmoothPaint, LavaView.FLAG_ALT);
      }
      // Same test and drawing for the ring at the barrier's far end, start + length.
      if (b.start + b.length - scroll >= -Barrier.HEIGHT && b.start + b.length - scroll < state.cellHeight + Barrier.HEIGHT) {
        view.screenSmoothPaint.setAlpha((int) (FloatMath.sin(state.animTime / 4.0f) * 40.0f) + 215);
        view.drawBitmapScaled(canvas, view.ringBitmap, state.leftBound, (int) (b.start + b.length - scroll),
            state.barrierWidth, Barrier.HEIGHT, 0, 0, 262, 38, view.screenSmoothPaint, LavaView.FLAG_ALT);
      }

      // Skips the animated body unless some part of start..start+length, widened by one ring
      // height, is on screen.
      if (!(b.start + b.length - scroll >= -Barrier.HEIGHT && b.start - scroll <= state.cellHeight + Barrier.HEIGHT)) {
        continue;
      }
      view.screenPaint.setAlpha((int) (FloatMath.sin(state.animTime / 4.0f) * 50.0f) + 120);
      // Body rings are spaced SEGMENT apart and shifted by animTime * speed modulo SEGMENT so they
      // appear to flow; on SIDE_LEFT the shift grows downward, otherwise SEGMENT minus the shift
      // reverses the flow. Their alpha pulses between 70 and 170.
      for (int seg = 0; seg < b.length; seg += Barrier.SEGMENT) {
        int segStartY = (int) (seg + b.start - scroll);
        if (state.side == GameState.SIDE_LEFT) {
          segStartY = (int) (segStartY + state.animTime * b.speed % Barrier.SEGMENT);
        } else {
          segStartY = (int) (segStartY + (Barrier.SEGMENT - state.animTime * b.speed % Barrier.SEGMENT));
        }
        view.drawBitmapScaled(canvas, view.ringBitmap, state.leftBound, segStartY,
            state.barrierWidth, Barrier.HEIGHT, 0, 0, 262, 38, view.screenPaint, LavaView.FLAG_ALT);
      }
    }

    // markers
    sz = state.markers.size();
    for (int i = 0; i < sz; ++i) {
      // Each on-screen marker gets two eye sprites, one at each edge of the play area, cut from
      // columns 648 and 654 of the eyes sheet.
      int mz = (int) (((Marker) state.markers.get(i)).posY - scroll);
      if (mz >= 0 && mz < state.cellHeight) {
        view.drawBitmapRegion(canvas, view.eyesBitmap, state.leftBound, mz, 648, 0, 6, 12, null, LavaView.FLAG_ALT);
        view.drawBitmapRegion(canvas, view.eyesBitmap, state.rightBound - 10, mz, 654, 0, 6, 12, null, LavaView.FLAG_SHIFT);
      }
    }

    // moving walls
    sz = state.movingWalls.size();
    for (int i = 0; i < sz; i++) {
      MovingWall w = (MovingWall) state.movingWalls.get(i);
      // A wall is drawn when its span top..bottom overlaps the visible rows.
      if (w.bottom - scroll >= 0.0f && w.top - scroll < state.cellHeight) {
        // Brick fill inset 160 units on each side. Its source size is a tenth of the wall size
        // minus 32, capped to the sheet, and its source origin is top and left modulo the leftover
        // room, so different walls sample different parts of the texture while staying inside the
        // sheet; a 2000-unit-wide wall samples 168 columns unless capped.
        int tw = (int) (w.width / 10.0f - 32.0f);
        int th = (int) (w.height / 10.0f - 32.0f);
        if (tw > LavaView.SPRITE_MAX_W) tw = LavaView.SPRITE_MAX_W;
        if (th > LavaView.SPRITE_MAX_H) th = LavaView.SPRITE_MAX_H;
        view.drawBitmapScaled(canvas, view.brickBitmap, (int) (w.left + 160.0f),
            (int) (w.top - scroll + 160.0f),
            (int) (w.width - 320.0f), (int) (w.height - 320.0f),
            (int) w.top % (LavaView.SPRITE_MAX_W - tw + 1), (int) w.left % (LavaView.SPRITE_MAX_H - th + 1),
            tw, th, null, LavaView.FLAG_DEFAULT);
        // top edge
        int ew = (int) (w.width / 10.0f - 48.0f);
        // Source length of the horizontal borders, a tenth of the wall width minus 48 and capped
        // at BAR_MAX; width 2000 gives 152.
        if (ew > LavaView.BAR_MAX) ew = LavaView.BAR_MAX;
        // Top and bottom borders are 180 units thick and inset 240 units from each end; the top
        // reads from column 120 of the corner sheet and the bottom from the mirrored offset
        // BAR_MAX + 120 - ew.
        view.drawBitmapScaled(canvas, view.cornerSheet, (int) (w.left + 240.0f), (int) (w.top - scroll),
            (int) (w.width - 480.0f), 180, 120, 0, ew, 18, null, LavaView.FLAG_DEFAULT);
        // bottom edge
        view.drawBitmapScaled(canvas, view.cornerSheet, (int) (w.left + 240.0f), (int) (w.bottom - scroll),
            (int) (w.width - 480.0f), 180, LavaView.BAR_MAX + 120 - ew, 0, ew, 18, null, LavaView.FLAG_WRAP);
        // left edge
        int eh = (int) (w.height / 10.0f - 48.0f);
        // Vertical borders follow the same rule from the wall height, the left one from row 0 of
        // the edge sheet and the right one from row BAR_MAX - eh.
        if (eh > LavaView.BAR_MAX) eh = LavaView.BAR_MAX;
        view.drawBitmapScaled(canvas, view.edgeSheet, (int) w.left, (int) (w.top - scroll + 240.0f),
            180, (int) (w.height - 480.0f), 0, 0, 18, eh, null, LavaView.FLAG_DEFAULT);
        // right edge
        view.drawBitmapScaled(canvas, view.edgeSheet, (int) w.right, (int) (w.top - scroll + 240.0f),
            180, (int) (w.height - 480.0f), 0, LavaView.BAR_MAX - eh, 18, eh, null, LavaView.FLAG_END);
        // 4 corners
        view.drawBitmapRegion(canvas, view.cornerSheet, (int) w.left, (int) (w.top - scroll), 0, 0, 30, 30, null, LavaView.FLAG_DEFAULT);
        // The corners use consecutive 30-pixel cells of the corner sheet: top-left at 0, then
        // top-right 30, bottom-left 60 and bottom-right 90.
        view.drawBitmapRegion(canvas, view.cornerSheet, (int) w.right, (int) (w.top - scroll), 30, 0, 30, 30, null, LavaView.FLAG_END);
        view.drawBitmapRegion(canvas, view.cornerSheet, (int) w.left, (int) (w.bottom - scroll), 60, 0, 30, 30, null, LavaView.FLAG_WRAP);
        view.drawBitmapRegion(canvas, view.cornerSheet, (int) w.right, (int) (w.bottom - scroll), 90, 0, 30, 30, null, LavaView.FLAG_FILL);
      }
    }

    // game objects
    if (state.showPanel) {
      // Back half of the orbiting sprites, drawn before the bubbles so they cover it; the front
      // half is drawn after all game objects.
      if (state.aimBubble != null && state.grabReady) {
        drawWaveBubbles(canvas, view, state.aimBubble, state.animTime, false, scroll);
      }

      sz = state.bonuses.size();
      for (int i = 0; i < sz; i++) {
        Bonus bo = (Bonus) state.bonuses.get(i);
        // Each bonus pulses between scale 0.85 and 1.05, phase-shifted by its index so they do not
        // pulse together; the four types reuse the panel's icon bitmaps.
        float scale = 0.95f + FloatMath.sin(state.animTime / 2.0f + i) * 0.1f;
        if (bo.type == Bonus.TYPE_STAR) {
          view.drawBitmapScaled(canvas, view.starOnBitmap, (int) bo.posX, (int) (bo.posY - scroll),
              (int) (640f * scale), (int) (600f * scale), 0, 0, 128, 121, null, LavaView.FLAG_OFFSET);
        } else if (bo.type == Bonus.TYPE_HEART) {
          view.drawBitmapScaled(canvas, view.bonusHeartBitmap, (int) bo.posX, (int) (bo.posY - scroll),
              (int) (650f * scale), (int) (600f * scale), 0, 0, 128, 116, null, LavaView.FLAG_OFFSET);
        } else if (bo.type == Bonus.TYPE_TIME) {
          view.drawBitmapScaled(canvas, view.bonusTimeBitmap, (int) bo.posX, (int) (bo.posY - scroll),
              (int) (600f * scale), (int) (600f * scale), 0, 0, 128, 128, null, LavaView.FLAG_OFFSET);
        } else if (bo.type == Bonus.TYPE_ANCHOR) {
          view.drawBitmapScaled(canvas, view.anchorSprite, (int) bo.posX, (int) (bo.posY - scroll),
              (int) (500f * scale), (int) (700f * scale), 0, 0, 103, 128, null, LavaView.FLAG_OFFSET);
        }
      }

      // Bubbles are drawn in separate passes (bodies, outlines, sparkles, shock particles, icons),
      // so each layer of every bubble covers the previous layer of all bubbles; each pass repeats
      // the isOnScreen test.
      int bubbleCount = state.bubbles.size();
      for (int i = 0; i < bubbleCount; ++i) {
        Bubble bubble = (Bubble) state.bubbles.get(i);
        if (isOnScreen(bubble, scroll, state.cellHeight)) {
          view.drawBubble(canvas, bubble, scroll);
        }
      }
      for (int i = 0; i < bubbleCount; ++i) {
        Bubble bubble = (Bubble) state.bubbles.get(i);
        if (isOnScreen(bubble, scroll, state.cellHeight)) {
          view.drawBubbleOutline(canvas, bubble, scroll);
        }
      }
      for (int i = 0; i < bubbleCount; ++i) {
        Bubble bubble = (Bubble) state.bubbles.get(i);
        if (isOnScreen(bubble, scroll, state.cellHeight)) {
          view.drawBubbleSparkles(canvas, state, bubble, scroll);
        }
      }
      for (int i = 0; i < bubbleCount; i++) {
        Bubble bubble = (Bubble) state.bubbles.get(i);
        // Bubbles hit by a marker get two shock particles each frame.
        if (bubble.markerHit && isOnScreen(bubble, scroll, state.cellHeight)) {
          view.drawShockParticle(canvas, bubble, scroll);
          view.drawShockParticle(canvas, bubble, scroll);
        }
      }
      for (int i = 0; i < bubbleCount; i++) {
        Bubble bubble = (Bubble) state.bubbles.get(i);
        if (isOnScreen(bubble, scroll, state.cellHeight)) {
          view.drawBubbleIcons(canvas, state, bubble, scroll);
        }
      }
      for (int i = 0; i < bubbleCount; ++i) {
        Bubble bubble = (Bubble) state.bubbles.get(i);
        // Lock icon up and right of a bubble that hides a bonus and is not popping, offset by 0.8
        // radius on each axis; this pass has no on-screen test.
        if (bubble.hidesBonus && !bubble.popping) {
          view.drawBitmapAnchored(canvas, view.lockBitmap,
              (int) (bubble.posX + bubble.radius * 0.8f),
              (int) (bubble.posY - bubble.radius * 0.8f - scroll),
              null, LavaView.FLAG_OFFSET);
        }
      }

      // marker zap effects
      sz = state.markers.size();
      view.screenPaint.setAlpha(255);
      for (int i = 0; i < sz; i++) {
        Marker m = (Marker) state.markers.get(i);
        // Each active marker flashes a lightning strip across the play area with a fresh random
        // height every frame. halfH = 600 - rnd² * 500 lies in (100, 600] and favours large values
        // because rnd² is small for most rnd; rnd 0.5 gives 475. frm picks a cell of a 2 by 2
        // sheet, column frm % 2 and row frm / 2.
        if (m.isActive()) {
          int mcy = (int) (m.posY - scroll);
          float rnd = (float) Math.random();
          int halfH = (int) (600.0f - rnd * rnd * 500.0f);
          int frm = (int) (Math.random() * 4.0);
          // Skips strips whose span mcy ± halfH misses the screen.
          if (mcy + halfH >= 0 && mcy - halfH < state.cellHeight) {
            view.drawBitmapScaled(canvas, view.lightningBitmap, state.leftBound, mcy,
                state.rightBound - state.leftBound, halfH * 2,
                LavaView.SPARKLE_W * (frm % 2), (frm / 2) * LavaView.SPARKLE_H,
                LavaView.SPARKLE_W, LavaView.SPARKLE_H, view.screenPaint, LavaView.FLAG_ALT);
          }
        }
      }

      // bolt effects
      int boltCount = state.bolts.size();
      for (int i = 0; i < boltCount; i++) {
        Bolt bolt = (Bolt) state.bolts.get(i);
        if (bolt.active) {
          // Two closer sprites start at the play area's centre and move toward its edges as
          // bolt.timer approaches Bolt.DURATION, the left one at halfPlay - (halfPlay - leftBound)
          // * timer / DURATION and the right one mirrored; bounds 0 and 1000 with timer at half
          // DURATION place them at 250 and 750.
          int bCy = (int) (bolt.y - scroll);
          int halfPlay = (state.leftBound + state.rightBound) / 2;
          int lineX = (int) (halfPlay - (halfPlay - state.leftBound) * bolt.timer / Bolt.DURATION);
          // While the timer is positive each sprite jitters up to 25 units vertically and up to
          // 100 units outward.
          if (bolt.timer > 0.0f) {
            bCy = (int) (bCy - (50.0 * Math.random() - 25.0));
            lineX = (int) (lineX - 100.0 * Math.random());
          }
          view.drawBitmapAnchored(canvas, view.closerBitmap, lineX, bCy, null, LavaView.FLAG_SHIFT);
          // Recomputes from the unjittered position for the right-hand sprite.
          bCy = (int) (bolt.y - scroll);
          halfPlay = (state.leftBound + state.rightBound) / 2;
          lineX = (int) ((state.rightBound - halfPlay) * bolt.timer / Bolt.DURATION + halfPlay);
          if (bolt.timer > 0.0f) {
            bCy = (int) (bCy - (50.0 * Math.random() - 25.0));
            lineX = (int) (lineX + 100.0 * Math.random());
          }
          view.drawBitmapAnchored(canvas, view.closerBitmap, lineX, bCy, null, LavaView.FLAG_ALT);
        }
      }
    }

    // Front half of the orbiting sprites, over all bubbles.
    if (state.showPanel && state.aimBubble != null && state.grabReady) {
      drawWaveBubbles(canvas, view, state.aimBubble, state.animTime, true, scroll);
    }

    // Ends the play-area clip, so the flash and border strips below may extend past the play area.
    canvas.restore();

    // flash effect
    if (state.grabTimer > 0.0f) {
      // ff runs from 0 to 1 as grabTimer falls from FLASH_DURATION to zero, fading alpha from 255
      // to 1.
      float ff = 1.0f - state.grabTimer / GameState.FLASH_DURATION;
      view.screenPaint.setAlpha((int) (255f - 254f * ff));
      for (int i = 0; i < 32; i++) {
        // 32 sparks fly out from the grab point at angle i*i*3 radians, each at radius 200 + (1000
        // + 100 i) * ff, so higher indices travel farther.
        int sx = (int) (state.grabX + Math.cos(i * i * 3) * (200.0f + (i * 100 + 1000) * ff));
        int sy = (int) (state.grabY - scroll + Math.sin(i * i * 3) * (200.0f + (i * 100 + 1000) * ff));
        view.drawBitmapScaled(canvas, view.bubbleSheet, sx, sy, 120, 120, 48 + (i % 2) * 12, 0, 12, 12,
            view.screenPaint, LavaView.FLAG_OFFSET);
      }
      // A lightning cell at the grab marker grows to three times the play width and from 1200 to
      // 3600 units tall as ff reaches 1.
      int frm = (int) (Math.random() * 4.0);
      view.drawBitmapScaled(canvas, view.lightningBitmap, (state.leftBound + state.rightBound) / 2,
          (int) (state.grabMarkerY - scroll), (int) ((state.rightBound - state.leftBound) * (1.0f + 2.0f * ff)),
          (int) (1200f * (1.0f + 2.0f * ff)),
          LavaView.SPARKLE_W * (frm % 2), (frm / 2) * LavaView.SPARKLE_H, LavaView.SPARKLE_W, LavaView.SPARKLE_H,
          view.screenPaint, LavaView.FLAG_OFFSET);
    }

    // side strips at the play area edges
    view.drawBitmapScaled(canvas, view.dazzleBitmap, state.leftBound + 100, 0, 300, state.cellHeight, 0, 0, 30, 30, null, LavaView.FLAG_DEFAULT);
    // Border strips at both edges of the play area are drawn last, so they cover anything
    // overlapping those edges.
    view.drawBitmapScaled(canvas, view.rightBorderBitmap, state.rightBound - 10, 0, 180, state.cellHeight, 0, 0, 18, 30, null, LavaView.FLAG_DEFAULT);
    view.drawBitmapScaled(canvas, view.leftBorderBitmap, state.leftBound - 180, 0, 180, state.cellHeight, 0, 0, 18, 30, null, LavaView.FLAG_DEFAULT);
  }
}
