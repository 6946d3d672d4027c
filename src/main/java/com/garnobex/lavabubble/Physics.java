/*
 * Advances one frame of a level by mutating a GameState, and also triggers its sounds, popups,
 * progress saving and button handling. update is the single entry point; pushApart and moveToward
 * are its geometry helpers. Each frame runs in a fixed order: snapshot previous positions, read
 * tilt into the aim bubble, run sliders and path, wobble, chase and chain motion, then resolve
 * walls, bolts and level edges, then resolve markers, enemies, the target and bonuses. After that
 * it shrinks and removes popped bubbles, scrolls, moves anchors and ticks the end-of-level and
 * overlay timers. The later collision passes rely on prevPosX/prevPosY and the per-frame contacted
 * flag set at the start.
 */
package com.garnobex.lavabubble;

import android.content.Context;

import com.garnobex.lavabubble.objects.Anchor;
import com.garnobex.lavabubble.objects.Barrier;
import com.garnobex.lavabubble.objects.Bolt;
import com.garnobex.lavabubble.objects.Bonus;
import com.garnobex.lavabubble.objects.Bubble;
import com.garnobex.lavabubble.objects.Marker;
import com.garnobex.lavabubble.objects.MovingWall;

// Core physics and rules for a game state.

public class Physics {
  public static int DEAD_ZONE = 4;
  public static int MAX_SPEED = 800;
  /**
   * Equals the stretch that the 1 + |speed|/2500 formula gives at MAX_SPEED: 800/2500 + 1 = 1.32.
   * Every squash below clamps a half-axis to radius/1.32 so that a shape never deforms past that
   * speed-equivalent ratio.
   */
  public static float MAX_STRETCH_RATIO = MAX_SPEED * 1.0f / 2500.0f + 1.0f;

  // Convenience method for absolute value.
  private float abs(float f) {
    return f < 0 ? -f : f;
  }

  /**
   * Moves a and b in opposite directions along the line between them by minDistance*multiplier
   * each. When they are closer than that step, the step is the full offset vector, so each moves
   * away by their whole distance; the clamp also keeps coincident centres from dividing by zero only
   * when the step is nonzero.
   */
  private void pushApart(Bubble a, Bubble b, float minDistance, float multiplier) {
    // Each bubble moves minDistance*multiplier along the centre line when they are farther apart
    // than that. For example, with minDistance 50, multiplier 1 and centres 100 apart, the offset
    // is (dx, dy)*50/100, so each moves 50 units and the separation grows to 200.
    float distX = a.posX - b.posX;
    float distY = a.posY - b.posY;
    float dist = (float)Math.sqrt(distX*distX + distY*distY);
    if (dist <= minDistance * multiplier) dist = minDistance * multiplier;
    float offsetX = distX * minDistance * multiplier / dist;
    float offsetY = distY * minDistance * multiplier / dist;
    a.posX += offsetX;
    a.posY += offsetY;
    b.posX -= offsetX;
    b.posY -= offsetY;
  }

  /**
   * Steps b toward (tx, ty) by speed*multiplier and returns true on the step that reaches the
   * target. Callers use that flag to end a movement phase, as the chain-return logic does.
   */
  private boolean moveToward(Bubble b, float tx, float ty, int speed, float multiplier) {
    boolean arrived = false;
    float distX = tx - b.posX;
    float distY = ty - b.posY;
    float distTotal = (float)Math.sqrt(distX*distX + distY*distY);
    // Within one step, dividing by the step length instead of the true distance makes the move the
    // full remaining vector, so b lands exactly on the target. For example, with speed 70,
    // multiplier 1 and 35 units left, b moves 35 and true is returned.
    if (distTotal <= speed * multiplier) {
      distTotal = speed * multiplier;
      arrived = true;
    }
    b.posX += distX * speed * multiplier / distTotal;
    b.posY += distY * speed * multiplier / distTotal;
    return arrived;
  }

  /**
   * Must be called once per frame. The list sizes read below stay valid until the removal pass
   * near the end, because no earlier step adds or removes bubbles.
   */
  public void update(Context c, GameState s, BitmapLoader l, BubbleState bs) {
    // s.timer scales every rate in this method, so all per-frame amounts below are per unit of tn.
    // The aim movement reads s.timer directly for the same value.
    float tn = s.timer;  // multiplier for time steps
    s.showPanel = true;
    s.hitTag = -1;
    int n = s.bubbles.size();
    int w = s.movingWalls.size();
    int bonusCount = s.bonuses.size();
    int p = s.bolts.size();
    s.aimBubble = null;
    if (!s.ended) {
      // Both button hit regions are registered again every frame while the level runs. findRegion
      // at the end of update matches the touch state against them.
      s.bubbleModel.addRegion(RegionTracker.regionTag1, (s.cellWidth+s.rightBound)/2+30, s.cellHeight-2480, 320, 320);
      s.bubbleModel.addRegion(RegionTracker.regionTag2, (s.cellWidth+s.rightBound)/2+30, s.cellHeight-1780, 320, 320);
    }
    // Set up for physics update
    for(int i=0; i<n; i++) {
      // The previous position and half-axes are stored before anything moves. The wall and bolt
      // passes use them to tell which side a bubble came from, and the deformation sound compares
      // against prevHalfWidth.
      Bubble bubbleCur = s.bubbles.get(i);
      // remember last frame position
      bubbleCur.prevPosX = bubbleCur.posX;
      bubbleCur.prevPosY = bubbleCur.posY;
      bubbleCur.prevHalfWidth = bubbleCur.halfWidth;
      bubbleCur.prevHalfHeight = bubbleCur.halfHeight;
      bubbleCur.contacted = false;
      // find aim bubble
      if (bubbleCur.type == Bubble.TYPE_AIM) {
        s.aimBubble = bubbleCur;
      }
    }
    // aimBubble is null whenever no TYPE_AIM bubble survived the last removal pass. For example,
    // after running out of time the aim bubble pops, shrinks to radius 0, is removed, and on the
    // next frame this branch ends the level with STATE_TIME_UP because timeLeft is no longer
    // positive.
    Bubble aimBubbleCur = s.aimBubble;
    // if aim bubble is already gone, mark end of level
    if (aimBubbleCur == null && !s.ended) {
      s.transitionTimer = 0.0f;
      s.transitionPending = true;
      s.ended = true;
      if (s.timeLeft > 0.0f) {
        s.pendingState = GameMenu.STATE_LEVEL_FAILED;
      }
      else {
        s.pendingState = GameMenu.STATE_TIME_UP;
      }
    }
    // Count level time
    if (aimBubbleCur != null && !s.ended && !aimBubbleCur.popping) {
      // Within this method points only grow with elapsed time, at the same rate timeLeft falls.
      // The stored score therefore reflects time spent, and the record check further down keeps
      // the lower value.
      s.points += 0.05f * tn;
      s.timeLeft -= 0.05f * tn;
      if (s.timeLeft <= 0.0f) {
        s.soundManager.playSound(s.soundManager.deadBubbleSoundId, SoundManager.VOLUME_HIGH);
        aimBubbleCur.stuck = true;
        aimBubbleCur.popping = true;
      }
    }
    // Buttons
    if (bs.wasLeftHeld && s.ended) {
      s.soundManager.playButtonSound();
      s.shotController.deactivate();
      s.state = -GameState.ACTION_LEAVE;
      s.transitioning = true;
    }
    if (bs.wasLeftHeld && !s.ended) {
      s.soundManager.playButtonSound();
      s.state = GameState.ACTION_PAUSE;
      s.shotController.showPopup(c, l, bs, s, s.cellWidth/2, s.cellHeight/2, GameMenu.STATE_PAUSED);
    }
    if (bs.wasRightHeld && !s.ended) {
      s.soundManager.playButtonSound();
      s.state = GameState.ACTION_PAUSE;
      s.shotController.showPopup(c, l, bs, s, s.cellWidth/2, s.cellHeight/2, GameMenu.STATE_SETTINGS);
    }
    // Move aim bubble
    if (aimBubbleCur != null) {
      if (!aimBubbleCur.stuck) {
        if (!s.sliding) {
          // While sliding, the barrier-set verticalSpeed from the previous frame is kept instead
          // of tilt. Only the vertical axis subtracts tiltOffsetY and gets the extra 1.5 factor.
          s.verticalSpeed = s.curve((bs.tiltY-s.tiltOffsetY) * GameState.SPEED_FACTORS[s.speedIndex] * 1.5f);
        }
        // The position moves with the speed chosen before this frame's barrier check. A barrier's
        // speed or stop therefore takes effect on the aim bubble's position one frame later.
        aimBubbleCur.posY += s.verticalSpeed * s.timer;
        aimBubbleCur.speedY = s.verticalSpeed;
        s.horizontalSpeed = s.curve(bs.tiltX * GameState.SPEED_FACTORS[s.speedIndex]);
        aimBubbleCur.posX -= s.horizontalSpeed * s.timer;
        aimBubbleCur.speedX = s.horizontalSpeed;
      }
      // Adjust aim bubble based on velocity
      if (aimBubbleCur.popping) {
        aimBubbleCur.stretch = 1.0f;
      }
      else {
        // Stretch grows linearly with vertical speed. For example, a speed of 500 gives 1.2, and
        // MAX_SPEED gives exactly MAX_STRETCH_RATIO.
        aimBubbleCur.stretch = 1.0f + abs(s.verticalSpeed) / 2500.0f;
      }
    }
    // Adjust for sliders
    boolean wasSliding = s.sliding;
    // The sliding flag is rebuilt from scratch each frame. It stays false when the aim bubble is
    // missing or stuck, which lets tilt control return on the next frame.
    s.sliding = false;
    if (aimBubbleCur != null && !aimBubbleCur.stuck) {
      int m = s.barriers.size();
      for(int i=0; i<m; i++) {
        Barrier barrierCur = s.barriers.get(i);
        if (aimBubbleCur.posY > barrierCur.start && aimBubbleCur.posY < barrierCur.start+barrierCur.length) {
          s.sliding = true;
          if (s.side == GameState.SIDE_LEFT) {
            s.verticalSpeed = barrierCur.speed;
          }
          else {
            s.verticalSpeed = -barrierCur.speed;
          }
          // The aim bubble is stopped at the barrier edge it entered from. On the left side, a
          // previous position at or past the far end snaps it to start+length; on the right side,
          // a previous position at or before start snaps it to start. In both cases the speed is
          // zeroed and sliding is cleared.
          if (s.side == GameState.SIDE_LEFT && aimBubbleCur.prevPosY >= barrierCur.start+barrierCur.length) {
            aimBubbleCur.posY = barrierCur.start+barrierCur.length;
            s.verticalSpeed = 0;
            s.sliding = false;
          }
          else if (s.side == GameState.SIDE_RIGHT && aimBubbleCur.prevPosY <= barrierCur.start) {
            aimBubbleCur.posY = barrierCur.start;
            s.verticalSpeed = 0;
            s.sliding = false;
          }
        }
      }
      // The low deformation sound plays only on the frame sliding begins, not on every frame spent
      // on a barrier.
      if (s.sliding && !wasSliding) {
        s.soundManager.playSound(s.soundManager.deformationSoundId, SoundManager.VOLUME_LOW);
      }
    }
    // Update for positions, stretching, moving patterns
    for(int i=0; i<n; i++) {
      Bubble bubbleCur = s.bubbles.get(i);
      // reset stretch at start of frame
      if (bubbleCur.type >= Bubble.TYPE_PATH) {
        // Path-type bubbles get their stretch recomputed each frame. Types other than the aim and
        // path types keep whatever stretch the contact code left on them.
        bubbleCur.stretch = 1.0f;
      }
      // lifeTimer falls by 2 per unit of tn. Once it is zero or below, restartBlinkTimer is called
      // on that frame.
      bubbleCur.lifeTimer -= 2.0f * tn;
      if (bubbleCur.lifeTimer <= 0) {
        bubbleCur.restartBlinkTimer();
      }
      if (bubbleCur.type >= Bubble.TYPE_PATH && !bubbleCur.stuck && !bubbleCur.attracted && !bubbleCur.returning) {
        bubbleCur.keyframeTime += 2.0f * tn;
        // pathPoints holds triples of x, y and duration per keyframe. When the elapsed time passes
        // the current duration, the overshoot carries into the next keyframe, and the index wraps
        // to 0 after the last one.
        if (bubbleCur.keyframeTime >= bubbleCur.pathPoints[bubbleCur.keyframeIndex*3+2]) {
          bubbleCur.keyframeTime -= bubbleCur.pathPoints[bubbleCur.keyframeIndex*3+2];
          bubbleCur.keyframeIndex = (bubbleCur.keyframeIndex + 1) % bubbleCur.keyframeCount;
        }
        int pathIndexA = bubbleCur.keyframeIndex;
        int pathIndexB = (bubbleCur.keyframeIndex+1) % bubbleCur.keyframeCount;
        float timeA = bubbleCur.keyframeTime;
        float timeB = bubbleCur.pathPoints[pathIndexA*3+2];
        // Linear interpolation from keyframe A toward the next keyframe B. For example, with a
        // duration of 100 and 25 elapsed, the position is 0.75*A + 0.25*B.
        bubbleCur.posX = (bubbleCur.pathPoints[pathIndexA*3+0] * (timeB-timeA) +
            bubbleCur.pathPoints[pathIndexB*3+0] * timeA) / timeB;
        bubbleCur.posY = (bubbleCur.pathPoints[pathIndexA*3+1] * (timeB-timeA) +
            bubbleCur.pathPoints[pathIndexB*3+1] * timeA) / timeB;
        // moving patterns are also stretched in proportion to their velocity
        if (bubbleCur.popping) {
          bubbleCur.stretch = 1.0f;
        }
        else {
          // The vertical distance moved this frame divided by tn gives a speed. It feeds the same
          // formula the aim bubble uses, so fast-moving path bubbles elongate vertically.
          bubbleCur.stretch = 1.0f + abs(bubbleCur.posY - bubbleCur.prevPosY) / tn / 2500.0f;
        }
      }
      if (bubbleCur.type == Bubble.TYPE_WOBBLE && !bubbleCur.stuck && !bubbleCur.popping) {
        bubbleCur.wobbleTime += tn;
        // The sine term maps the radius onto the range [minRadius, maxRadius]. sin = 1 gives
        // maxRadius and sin = -1 gives minRadius; wobbleSpeed sets the rate and wobblePhase the
        // offset.
        bubbleCur.radius = (float)((bubbleCur.maxRadius-bubbleCur.minRadius)*
            Math.sin(bubbleCur.wobbleTime*bubbleCur.wobbleSpeed+bubbleCur.wobblePhase)+
            bubbleCur.minRadius+bubbleCur.maxRadius) / 2.0f;
      }
      if (bubbleCur.type == Bubble.TYPE_CHASE && aimBubbleCur != null && !bubbleCur.stuck &&
          !bubbleCur.popping && !s.ended) {
        // Attraction starts within 120 plus both radii and ends only beyond twice the summed
        // radii. Between those two distances the previous attracted state is kept.
        if (s.circlesOverlap(bubbleCur.posX, bubbleCur.posY, aimBubbleCur.posX, aimBubbleCur.posY,
            120.f+(bubbleCur.maxRadius+aimBubbleCur.radius))) {
          // aim ball in attract range
          bubbleCur.attracted = true;
        }
        else {
          if (!s.circlesOverlap(bubbleCur.posX, bubbleCur.posY, aimBubbleCur.posX, aimBubbleCur.posY,
              (bubbleCur.maxRadius+aimBubbleCur.radius)*2)) {
            // aim ball lost
            bubbleCur.attracted = false;
          }
        }
        if (bubbleCur.attracted) {
          // The radius changes at sqrt(maxRadius - minRadius) per unit of tn and is clamped to the
          // range. For example, with 100 and 36, it moves 8 per unit and spans the range in 8
          // units.
          bubbleCur.radius += tn * Math.sqrt(bubbleCur.maxRadius - bubbleCur.minRadius);
          if (bubbleCur.radius >= bubbleCur.maxRadius) {
            bubbleCur.radius = bubbleCur.maxRadius;
          }
        }
        else {
          bubbleCur.radius -= tn * Math.sqrt(bubbleCur.maxRadius - bubbleCur.minRadius);
          if (bubbleCur.radius <= bubbleCur.minRadius) {
            bubbleCur.radius = bubbleCur.minRadius;
          }
        }
      }
      if (bubbleCur.type == Bubble.TYPE_CHAIN) {
        if (aimBubbleCur != null && !s.ended) {
          // The first frame within ten maxRadius of the aim bubble records the current spot as the
          // anchor. This is where the bubble is measured from when deciding to let go.
          if (!bubbleCur.attracted && s.circlesOverlap(bubbleCur.posX, bubbleCur.posY,
              aimBubbleCur.posX, aimBubbleCur.posY,10.0f*bubbleCur.maxRadius)) {
            bubbleCur.attracted = true;
            bubbleCur.returning = false;
            bubbleCur.anchorX = bubbleCur.posX;
            bubbleCur.anchorY = bubbleCur.posY;
          }
          // The chase stops only when the bubble is outside twenty maxRadius of both its anchor
          // and the aim bubble. It then heads back to its path.
          if (bubbleCur.attracted && !s.circlesOverlap(bubbleCur.posX, bubbleCur.posY,
              bubbleCur.anchorX, bubbleCur.anchorY,20.0f*bubbleCur.maxRadius) &&
              !s.circlesOverlap(bubbleCur.posX, bubbleCur.posY,
              aimBubbleCur.posX, aimBubbleCur.posY,20.0f*bubbleCur.maxRadius)) {
            bubbleCur.attracted = false;
            bubbleCur.returning = true;
          }
          if (bubbleCur.attracted) {
            moveToward(bubbleCur, aimBubbleCur.posX, aimBubbleCur.posY, 70, tn);
          }
        }
        else {
          if (bubbleCur.attracted) {
            bubbleCur.attracted = false;
            bubbleCur.returning = true;
          }
        }
        if (bubbleCur.returning && !bubbleCur.stuck) {
          // The return target is the current keyframe's point. Arriving there resets keyframeTime,
          // so path motion resumes from the start of that keyframe segment.
          if (moveToward(bubbleCur,
              bubbleCur.pathPoints[bubbleCur.keyframeIndex*3],
              bubbleCur.pathPoints[bubbleCur.keyframeIndex*3+1],100,tn)) {
            bubbleCur.returning = false;
            bubbleCur.keyframeTime = 0.0f;
          }
        }
      }
      // do stretching to match radius
      bubbleCur.halfHeight = bubbleCur.radius * bubbleCur.stretch;
      bubbleCur.halfWidth = bubbleCur.radius / bubbleCur.stretch;
      // don't stretch past limit
      if (bubbleCur.halfWidth < bubbleCur.radius / MAX_STRETCH_RATIO) {
        bubbleCur.halfWidth = bubbleCur.radius / MAX_STRETCH_RATIO;
        bubbleCur.stretch = bubbleCur.radius / bubbleCur.halfWidth;
        bubbleCur.halfHeight = bubbleCur.radius * bubbleCur.stretch;
      }
    }
    // check level bounds
    if (aimBubbleCur != null && (aimBubbleCur.type == Bubble.TYPE_AIM || aimBubbleCur.type >= Bubble.TYPE_PATH)) {
      // respect top boundary
      if (aimBubbleCur.posY - aimBubbleCur.halfHeight < aimBubbleCur.radius) {
        aimBubbleCur.halfHeight = aimBubbleCur.radius;
        aimBubbleCur.halfWidth = aimBubbleCur.radius;
      }
      if (aimBubbleCur.posY - aimBubbleCur.halfHeight < 0) {
        aimBubbleCur.posY = aimBubbleCur.halfHeight;
      }
      // respect bottom boundary
      if (aimBubbleCur.posY + aimBubbleCur.halfHeight > s.bottomBound-aimBubbleCur.radius) {
        aimBubbleCur.halfHeight = aimBubbleCur.radius;
        aimBubbleCur.halfWidth = aimBubbleCur.radius;
      }
      if (aimBubbleCur.posY + aimBubbleCur.halfHeight > s.bottomBound) {
        aimBubbleCur.posY = s.bottomBound - aimBubbleCur.halfHeight;
      }
      // respect left boundary
      if (aimBubbleCur.posX - aimBubbleCur.halfWidth < s.leftBound) {
        aimBubbleCur.halfWidth = aimBubbleCur.posX - s.leftBound;
        if (aimBubbleCur.halfWidth < aimBubbleCur.radius / MAX_STRETCH_RATIO)
          aimBubbleCur.halfWidth = aimBubbleCur.radius / MAX_STRETCH_RATIO;
        aimBubbleCur.stretch = aimBubbleCur.radius / aimBubbleCur.halfWidth;
        aimBubbleCur.halfHeight = aimBubbleCur.radius * aimBubbleCur.stretch;
        if (aimBubbleCur.posX - aimBubbleCur.halfWidth < s.leftBound) {
          aimBubbleCur.posX = s.leftBound + aimBubbleCur.halfWidth;
        }
      }
      // respect right boundary
      if (aimBubbleCur.posX + aimBubbleCur.halfWidth > s.rightBound) {
        aimBubbleCur.halfWidth = s.rightBound - aimBubbleCur.posX;
        if (aimBubbleCur.halfWidth < aimBubbleCur.radius / MAX_STRETCH_RATIO)
          aimBubbleCur.halfWidth = aimBubbleCur.radius / MAX_STRETCH_RATIO;
        aimBubbleCur.stretch = aimBubbleCur.radius / aimBubbleCur.halfWidth;
        aimBubbleCur.halfHeight = aimBubbleCur.radius * aimBubbleCur.stretch;
        if (aimBubbleCur.posX + aimBubbleCur.halfWidth > s.rightBound) {
          aimBubbleCur.posX = s.rightBound - aimBubbleCur.halfWidth;
        }
      }
    }
    // manage collisions with moving walls
    for(int i=0; i<w; i++) {
      // The wall test is an axis-aligned box overlap using the bubble's current half-axes. Every
      // bubble is tested against every wall.
      MovingWall wallCur = s.movingWalls.get(i);
      for(int j=0; j<n; j++) {
        Bubble bubbleCur = s.bubbles.get(j);
        if (bubbleCur.posY+bubbleCur.halfHeight > wallCur.top &&
            bubbleCur.posY-bubbleCur.halfHeight < wallCur.bottom &&
            bubbleCur.posX+bubbleCur.halfWidth > wallCur.left &&
            bubbleCur.posX-bubbleCur.halfWidth < wallCur.right) {
          // 2*prev - pos extrapolates one frame back along the motion to pick the side of entry.
          // For example, prevPosY 90, posY 110 and top 100 give 70, which is at or above the top,
          // so the bubble is treated as hitting from above. The branches are tried in the order
          // top, bottom, left, right.
          if (2.0f * bubbleCur.prevPosY - bubbleCur.posY <= wallCur.top) {
            // contacted limits reshaping to the first contact of the frame. A bubble already
            // squashed by another wall, a bolt or this pass is only repositioned, and the edge
            // pass below respects the same flag.
            if (!bubbleCur.contacted) {
              bubbleCur.halfHeight = wallCur.top - bubbleCur.posY;
              // don't stretch past limit
              if (bubbleCur.halfHeight < bubbleCur.radius / MAX_STRETCH_RATIO)
                bubbleCur.halfHeight = bubbleCur.radius / MAX_STRETCH_RATIO;
              // Vertical hits squash with stretch below 1. halfHeight shrinks to the gap and
              // halfWidth widens by the same factor.
              bubbleCur.stretch =  bubbleCur.halfHeight / bubbleCur.radius;
              bubbleCur.halfWidth = bubbleCur.radius / bubbleCur.stretch;
            }
            if (bubbleCur.posY + bubbleCur.halfHeight > wallCur.top) {
              bubbleCur.posY = wallCur.top - bubbleCur.halfHeight;
            }
            bubbleCur.contacted = true;
          }
          else if (2.0f * bubbleCur.prevPosY - bubbleCur.posY >= wallCur.bottom) {
            if (!bubbleCur.contacted) {
              bubbleCur.halfHeight = bubbleCur.posY - wallCur.bottom;
              if (bubbleCur.halfHeight < bubbleCur.radius / MAX_STRETCH_RATIO)
                bubbleCur.halfHeight = bubbleCur.radius / MAX_STRETCH_RATIO;
              bubbleCur.stretch =  bubbleCur.halfHeight / bubbleCur.radius;
              bubbleCur.halfWidth = bubbleCur.radius / bubbleCur.stretch;
            }
            if (bubbleCur.posY - bubbleCur.halfHeight < wallCur.bottom) {
              bubbleCur.posY = wallCur.bottom + bubbleCur.halfHeight;
            }
            bubbleCur.contacted = true;
          }
          else if (2.0f * bubbleCur.prevPosX - bubbleCur.posX <= wallCur.left) {
            if (!bubbleCur.contacted) {
              bubbleCur.halfWidth = wallCur.left - bubbleCur.posX;
              if (bubbleCur.halfWidth < bubbleCur.radius / MAX_STRETCH_RATIO)
                bubbleCur.halfWidth = bubbleCur.radius / MAX_STRETCH_RATIO;
              bubbleCur.stretch =  bubbleCur.radius / bubbleCur.halfWidth;
              bubbleCur.halfHeight = bubbleCur.radius * bubbleCur.stretch;
            }
            if (bubbleCur.posX + bubbleCur.halfWidth > wallCur.left) {
              bubbleCur.posX = wallCur.left - bubbleCur.halfWidth;
            }
            bubbleCur.contacted = true;
          }
          else if (2.0f * bubbleCur.prevPosX - bubbleCur.posX >= wallCur.right) {
            if (!bubbleCur.contacted) {
              bubbleCur.halfWidth = bubbleCur.posX - wallCur.right;
              if (bubbleCur.halfWidth < bubbleCur.radius / MAX_STRETCH_RATIO)
                bubbleCur.halfWidth = bubbleCur.radius / MAX_STRETCH_RATIO;
              bubbleCur.stretch =  bubbleCur.radius / bubbleCur.halfWidth;
              bubbleCur.halfHeight = bubbleCur.radius * bubbleCur.stretch;
            }
            if (bubbleCur.posX - bubbleCur.halfWidth < wallCur.right) {
              bubbleCur.posX = wallCur.right + bubbleCur.halfWidth;
            }
            bubbleCur.contacted = true;
          }
        }
      }
    }
    // Active bolts block bubbles; inactive ones trigger when the aim bubble passes them.
    if (aimBubbleCur != null) {
      for(int i=0; i<p; i++) {
        Bolt bolt = s.bolts.get(i);
        // An active bolt acts as a horizontal bar of thickness 2*HALF_THICKNESS at y. Its timer
        // counts down and is clamped at zero, but nothing in this method clears active.
        if (bolt.active) {
          bolt.timer -= tn;
          if (bolt.timer <= 0) {
            bolt.timer = 0.0f;
          }
          for(int j=0; j<n; j++) {
            Bubble bubbleCur = s.bubbles.get(j);
            // The bubble is blocked from above when its bottom edge, extended by the half
            // thickness, crossed the bar between the previous and current frame. The previous edge
            // uses prevHalfHeight.
            if (bubbleCur.posY+Bolt.HALF_THICKNESS+bubbleCur.halfHeight > bolt.y &&
                bubbleCur.prevPosY+Bolt.HALF_THICKNESS+bubbleCur.prevHalfHeight <= bolt.y) {
              if (!bubbleCur.contacted) {
                bubbleCur.halfHeight = bolt.y - Bolt.HALF_THICKNESS - bubbleCur.posY;
                if (bubbleCur.halfHeight < bubbleCur.radius / MAX_STRETCH_RATIO)
                  bubbleCur.halfHeight = bubbleCur.radius / MAX_STRETCH_RATIO;
                bubbleCur.stretch =  bubbleCur.halfHeight / bubbleCur.radius;
                bubbleCur.halfWidth = bubbleCur.radius / bubbleCur.stretch;
              }
              if (bubbleCur.posY > bolt.y - Bolt.HALF_THICKNESS - bubbleCur.halfHeight) {
                bubbleCur.posY = bolt.y - Bolt.HALF_THICKNESS - bubbleCur.halfHeight;
              }
              bubbleCur.contacted = true;
            }
            // The mirror case, where the top edge crossed the bar from below. A bubble can satisfy
            // both tests only if it jumped across the bar in one frame.
            if (bubbleCur.posY < bolt.y+Bolt.HALF_THICKNESS+bubbleCur.halfHeight &&
                bubbleCur.prevPosY >= bolt.y+Bolt.HALF_THICKNESS+bubbleCur.prevHalfHeight) {
              if (!bubbleCur.contacted) {
                bubbleCur.halfHeight = bubbleCur.posY - bolt.y - Bolt.HALF_THICKNESS;
                if (bubbleCur.halfHeight < bubbleCur.radius / MAX_STRETCH_RATIO)
                  bubbleCur.halfHeight = bubbleCur.radius / MAX_STRETCH_RATIO;
                bubbleCur.stretch =  bubbleCur.halfHeight / bubbleCur.radius;
                bubbleCur.halfWidth = bubbleCur.radius / bubbleCur.stretch;
              }
              if (bubbleCur.posY < bolt.y + Bolt.HALF_THICKNESS + bubbleCur.halfHeight) {
                bubbleCur.posY = bolt.y + Bolt.HALF_THICKNESS + bubbleCur.halfHeight;
              }
              bubbleCur.contacted = true;
            }
          }
        }
        // activate once the aim bubble passes the trigger line
        else if ((aimBubbleCur.posY < bolt.y + (s.side ? -Bolt.TRIGGER_OFFSET : Bolt.TRIGGER_OFFSET)) ==
            s.side) {
          // s.side is used as a boolean here. When it is true, activation happens once the aim
          // bubble is above y - TRIGGER_OFFSET; when it is false, once it is at or below y +
          // TRIGGER_OFFSET.
          bolt.active = true;
          bolt.timer = Bolt.ACTIVE_TIME;
          s.soundManager.playSound(s.soundManager.closerSoundId, SoundManager.VOLUME_HIGH);
        }
      }
    }
    // Similarly, all bubbles are constrained by edges.
    for(int i=0; i<n; i++) {
      Bubble bubbleCur = s.bubbles.get(i);
      // The edge pass covers every aim and path-type bubble, including the aim bubble a second
      // time. Unlike the aim-only pass above, it skips reshaping bubbles already marked contacted
      // this frame.
      if (bubbleCur.type == Bubble.TYPE_AIM || bubbleCur.type >= Bubble.TYPE_PATH) {
        if (bubbleCur.posY - bubbleCur.halfHeight < bubbleCur.radius) {
          bubbleCur.halfHeight = bubbleCur.radius;
          bubbleCur.halfWidth = bubbleCur.radius;
        }
        if (bubbleCur.posY - bubbleCur.halfHeight < 0) {
          bubbleCur.posY = bubbleCur.halfHeight;
        }
        if (bubbleCur.posY + bubbleCur.halfHeight > s.bottomBound-bubbleCur.radius) {
          bubbleCur.halfHeight = bubbleCur.radius;
          bubbleCur.halfWidth = bubbleCur.radius;
        }
        if (bubbleCur.posY + bubbleCur.halfHeight > s.bottomBound) {
          bubbleCur.posY = s.bottomBound - bubbleCur.halfHeight;
        }
        if (bubbleCur.posX - bubbleCur.halfWidth < s.leftBound) {
          if (!bubbleCur.contacted) {
            bubbleCur.halfWidth = bubbleCur.posX - s.leftBound;
            if (bubbleCur.halfWidth < bubbleCur.radius / MAX_STRETCH_RATIO)
              bubbleCur.halfWidth = bubbleCur.radius / MAX_STRETCH_RATIO;
            bubbleCur.stretch = bubbleCur.radius / bubbleCur.halfWidth;
            bubbleCur.halfHeight = bubbleCur.radius * bubbleCur.stretch;
          }
          if (bubbleCur.posX - bubbleCur.halfWidth < s.leftBound)
            bubbleCur.posX = s.leftBound + bubbleCur.halfWidth;
        }
        if (bubbleCur.posX + bubbleCur.halfWidth > s.rightBound) {
          if (!bubbleCur.contacted) {
            bubbleCur.halfWidth = s.rightBound - bubbleCur.posX;
            if (bubbleCur.halfWidth < bubbleCur.radius / MAX_STRETCH_RATIO)
              bubbleCur.halfWidth = bubbleCur.radius / MAX_STRETCH_RATIO;
            bubbleCur.stretch = bubbleCur.radius / bubbleCur.halfWidth;
            bubbleCur.halfHeight = bubbleCur.radius * bubbleCur.stretch;
          }
          if (bubbleCur.posX + bubbleCur.halfWidth > s.rightBound)
            bubbleCur.posX = s.rightBound - bubbleCur.halfWidth;
        }
      }
    }
    // make a bouncing-stop sound if aim bubble width changes quickly
    if (aimBubbleCur != null && aimBubbleCur.halfWidth != 0 && aimBubbleCur.prevHalfWidth != 0 &&
        !aimBubbleCur.popping) {
      // The zero checks guard the two divisions. A change of more than 1.4 times in either
      // direction plays the sound; for example, prev 100 to 70 gives a ratio of about 1.43.
      if (aimBubbleCur.halfWidth / aimBubbleCur.prevHalfWidth > 1.4f ||
          aimBubbleCur.prevHalfWidth / aimBubbleCur.halfWidth > 1.4f) {
        s.soundManager.playSound(s.soundManager.deformationSoundId, SoundManager.VOLUME_HIGH);
      }
    }
    // Manage markers
    int o = s.markers.size();
    for(int i=0; i<o; i++) {
      Marker marker = s.markers.get(i);
      boolean activePrev = marker.isActive();
      // Only a marker that switches to active during this update plays a sound. The volume depends
      // on vertical distance: under 3000 plays high, under 6000 plays mid, and anything farther is
      // silent.
      marker.update(tn);
      if (aimBubbleCur != null && !activePrev && marker.isActive()) {
        if (GameState.abs((int)(aimBubbleCur.posY-marker.posY)) < 3000) {
          s.soundManager.playSound(s.soundManager.shockSoundId, SoundManager.VOLUME_HIGH);
        }
        else if (GameState.abs((int)(aimBubbleCur.posY-marker.posY)) < 6000) {
          s.soundManager.playSound(s.soundManager.shockSoundId, SoundManager.VOLUME_MID);
        }
      }
    }
    // Hit the target if aim bubble comes near it.
    if (!s.ended && aimBubbleCur != null && !aimBubbleCur.popping) {
      for(int i=0; i<o; i++) {
        Marker marker = s.markers.get(i);
        // Only the vertical distance is compared, so a marker hits at any horizontal position once
        // it is within HIT_RADIUS plus the aim bubble's halfHeight.
        if (marker.isActive() && abs(aimBubbleCur.posY-marker.posY) <= Marker.HIT_RADIUS+aimBubbleCur.halfHeight) {
          // A stored grab absorbs one hit and resets that marker's charge. grabReady is cleared,
          // so a second active marker in range during the same loop pops the aim bubble.
          if (s.grabReady) {
            s.grabReady = false;
            marker.charge = 0;  // grab the target marker
            s.grabTimer = GameState.GRAB_TIME;
            s.grabX = aimBubbleCur.posX;
            s.grabY = aimBubbleCur.posY;
            s.grabMarkerY = marker.posY;
            s.soundManager.vibrateShort();
            s.soundManager.playSound(s.soundManager.electroLostSoundId, SoundManager.VOLUME_MID);
          }
          else {
            aimBubbleCur.popping = true;  // kill ball and level
            aimBubbleCur.mode = 1;
            aimBubbleCur.stuck = true;
            aimBubbleCur.markerHit = true;
            s.soundManager.vibrateLong();
            s.soundManager.playSound(s.soundManager.deadElectroSoundId, SoundManager.VOLUME_HIGH);
          }
        }
      }
    }
    // Aim bubble collides against moving objects.
    if (aimBubbleCur != null) {
      for(int i=0; i<n; i++) {
        Bubble b = s.bubbles.get(i);
        if (b.type >= Bubble.TYPE_PATH) {
          // This is an ellipse-weighted overlap test. dx² is scaled by both stretches and dy² is
          // divided by them, then compared with the squared sum of radii.
          if (!s.ended &&
              ((aimBubbleCur.posX-b.posX)*(aimBubbleCur.posX-b.posX)*aimBubbleCur.stretch*b.stretch +
                  (aimBubbleCur.posY-b.posY)*(aimBubbleCur.posY-b.posY)/aimBubbleCur.stretch/b.stretch <=
                  (aimBubbleCur.radius+b.radius)*(aimBubbleCur.radius+b.radius))) {
            // Mode 2 spends the extra life to pop the enemy. Mode 1 pushes the two apart and pops
            // the aim bubble only if they still overlap deeply.
            if (aimBubbleCur.mode == 2) {
              s.soundManager.vibrateShort();
              aimBubbleCur.mode = 1;  // remove special power
              moveToward(b, aimBubbleCur.posX, aimBubbleCur.posY, 50, tn);
              b.stuck = true;
              b.popping = true;
              s.soundManager.playSound(s.soundManager.heartLostSoundId, SoundManager.VOLUME_MID);
            }
            else if (aimBubbleCur.mode == 1 && !b.popping) {
              pushApart(aimBubbleCur, b, 50.0f, tn);  // slightly push the balls apart
              // 0.75 applies to squared distances, so the pop threshold is about 0.87 of the
              // summed radii after the push. The enemy stays stuck and grows 20 per unit of tn
              // while overlapping.
              if ((aimBubbleCur.posX-b.posX)*(aimBubbleCur.posX-b.posX)*aimBubbleCur.stretch*b.stretch +
                  (aimBubbleCur.posY-b.posY)*(aimBubbleCur.posY-b.posY)/aimBubbleCur.stretch/b.stretch <=
                  0.75f*(aimBubbleCur.radius+b.radius)*(aimBubbleCur.radius+b.radius)) {
                if (!aimBubbleCur.popping) {
                  s.soundManager.vibrateLong();
                  s.soundManager.playSound(s.soundManager.deadBubbleSoundId, SoundManager.VOLUME_HIGH);
                }
                aimBubbleCur.stuck = true;
                aimBubbleCur.popping = true;
                b.stuck = true;
                b.radius += 20.0f*tn;
              }
            }
          }
        }
        // try hitting the target with a ball
        else if (b.type == Bubble.TYPE_TARGET) {
          // Touching the target pulls the aim bubble onto it and sticks it on every frame of
          // overlap. Only the first such frame, while the level has not ended, records the
          // completion.
          if ((aimBubbleCur.posX-b.posX)*(aimBubbleCur.posX-b.posX)*aimBubbleCur.stretch*b.stretch +
              (aimBubbleCur.posY-b.posY)*(aimBubbleCur.posY-b.posY)/aimBubbleCur.stretch/b.stretch <=
              (aimBubbleCur.radius+b.radius)*(aimBubbleCur.radius+b.radius)) {
            moveToward(aimBubbleCur, b.posX, b.posY, 50, tn);  // slightly move aim ball onto target
            aimBubbleCur.stuck = true;
            if (!s.ended) {
              boolean levelChanged = false;
              // mark end of level
              s.transitionTimer = 0.0f;
              s.transitionPending = true;
              s.pendingState = GameMenu.STATE_LEVEL_COMPLETE;
              s.ended = true;
              // save level progress
              if (s.rowCounts[s.levelIndex] < s.alphaLevel) {
                s.rowCounts[s.levelIndex] = (byte)s.alphaLevel;
                levelChanged = true;
              }
              if (s.levelIndex+1 < s.rowCounts.length) {
                // unlock next level
                if (s.rowCounts[s.levelIndex+1] < 0) {
                  s.rowCounts[s.levelIndex+1] = 0;
                  levelChanged = true;
                }
              }
              // clamp score to the range of two bytes
              int score = (int)(s.points * 100.0f + 0.5f);
              if (score < 0) {
                score = 0;
              }
              if (score > 65535) {
                score = 65535;
              }
              // update score if it is a new record
              if (score < (s.bestScoreHigh[s.levelIndex]+128) * 256 +
                  s.bestScoreLow[s.levelIndex]+128) {
                s.bestScoreHigh[s.levelIndex] = (byte)(score / 256 - 128);
                s.bestScoreLow[s.levelIndex] = (byte)(score % 256 - 128);
                levelChanged = true;
              }
              // store the changed progress
              if (levelChanged) {
                // Progress is written only when the star count, unlock state or record actually
                // changed.
                l.saveProgress(c, s.currentPack, s.stageCount);
              }
            }
          }
        }
      }
    }
    // Evaluate aim ball's possible collisions with bonuses.
    if (aimBubbleCur != null) {
      // Iterating from the end lets remove(i) run without shifting bonuses that have not been
      // visited yet.
      for(int i=bonusCount-1; i>=0; i--) {
        Bonus bonus = s.bonuses.get(i);
        boolean used = false;
        // Each bonus is collected only when it can still add something: stars below 3, a heart
        // while mode is below 2, and an anchor while no grab is stored. Otherwise it stays in
        // place.
        if (s.circlesOverlap(aimBubbleCur.posX, aimBubbleCur.posY, bonus.posX, bonus.posY,
            200.f+aimBubbleCur.radius)) {
          if (bonus.type == Bonus.TYPE_STAR) {
            if (s.alphaLevel < 3) {
              used = true;
              s.alphaLevel++;
              s.bonus0Timer = GameState.FLASH_TIME;
              if (s.alphaLevel == 1) {
                s.soundManager.playSound(s.soundManager.star1SoundId, SoundManager.VOLUME_MID);
              }
              else if (s.alphaLevel == 2) {
                s.soundManager.playSound(s.soundManager.star2SoundId, SoundManager.VOLUME_MID);
              }
              else {
                s.soundManager.playSound(s.soundManager.star3SoundId, SoundManager.VOLUME_MID);
              }
            }
          }
          else if (bonus.type == Bonus.TYPE_TIME) {
            used = true;
            s.timeLeft += GameState.TIME_BONUS;
            // Time bonuses are capped at 998.9.
            if (s.timeLeft > 998.9f) {
              s.timeLeft = 998.9f;
            }
            s.bonus1Timer = GameState.FLASH_TIME;
            s.soundManager.playSound(s.soundManager.star1SoundId, SoundManager.VOLUME_MID);
          }
          else if (bonus.type == Bonus.TYPE_HEART) {
            if (aimBubbleCur.mode < 2) {
              used = true;
              aimBubbleCur.mode++;
              s.bonus2Timer = GameState.FLASH_TIME;
              s.soundManager.playSound(s.soundManager.heartSoundId, SoundManager.VOLUME_MID);
            }
          }
          else if (bonus.type == Bonus.TYPE_ANCHOR) {
            if (!s.grabReady) {
              used = true;
              s.grabReady = true;
              s.bonus3Timer = GameState.FLASH_TIME;
              s.soundManager.playSound(s.soundManager.electroBonusSoundId, SoundManager.VOLUME_MID);
            }
          }
        }
        if (used) {
          s.bonuses.remove(i);
        }
      }
    }
    // Disappear popping bubbles.
    for(int i=0; i<n; i++) {
      Bubble bubble = s.bubbles.get(i);
      if (bubble.popping) {
        // Popping bubbles shrink 35 per unit of tn. Once the radius reaches zero, mode 0 marks
        // them for the removal pass below; for example, radius 70 disappears after 2 units.
        bubble.radius -= 35.0f*tn;
        if (bubble.radius <= 0) {
          bubble.mode = 0;
        }
      }
    }
    // Adjust level scrolling
    if (aimBubbleCur != null) {
      // The view centres on the aim bubble and is clamped so that it never shows above 0 or below
      // bottomBound.
      s.scrollY = aimBubbleCur.posY - s.cellHeight/2;
      // ensure y position is within top and bottom boundaries
      if (s.scrollY < 0) {
        s.scrollY = 0;
      }
      else if (s.scrollY > s.bottomBound - s.cellHeight) {
        s.scrollY = s.bottomBound - s.cellHeight;
      }
    }
    // Move anchors and respawn those that left the top of the view.
    for(int i=0; i<Anchor.COUNT; i++) {
      Anchor slot = s.slots[i];
      // Anchors are fixed slots, and s.slots must hold at least Anchor.COUNT entries. An anchor
      // more than 60 units above the view top is respawned.
      slot.posY += slot.speed * tn;
      if (slot.posY < s.scrollY - 60.0f) {
        slot.respawn(s, false);
      }
    }
    // Remove used up bubbles.
    for(int i=s.bubbles.size()-1; i>=0; i--) {
      // Removal goes backwards so the indices of unvisited bubbles stay valid. This is the only
      // place bubbles leave the list.
      if (s.bubbles.get(i).mode == 0) {
        s.bubbles.remove(i);
      }
    }
    // Pause before opening the next screen.
    if (s.transitionPending) {
      // The end popup appears only after TRANSITION_TIME has elapsed since the level ended. The
      // finish sound plays only for a completed level.
      s.transitionTimer += tn;
      if (s.transitionTimer >= GameState.TRANSITION_TIME) {
        s.transitionPending = false;
        if (s.pendingState == GameMenu.STATE_LEVEL_COMPLETE) {
          s.soundManager.playSound(s.soundManager.finishSoundId, SoundManager.VOLUME_MID);
        }
        s.shotController.showPopup(c, l, bs, s, s.cellWidth/2, s.cellHeight/2, s.pendingState);
      }
    }
    // Handle button hovering and clicking
    if (!s.ended) {
      // hitTag stays -1 unless there is a current touch state. The action fires only when
      // bs.locked is set and the state is STATE_FALLING over one of the two regions registered at
      // the start.
      if (bs.currentState != BubbleState.STATE_NONE) {
        s.hitTag = s.bubbleModel.findRegion(bs);
      }
      if (bs.locked && bs.currentState == BubbleState.STATE_FALLING) {
        if (s.hitTag == RegionTracker.regionTag1) {
          s.soundManager.playButtonSound();
          s.state = GameState.ACTION_PAUSE;
          s.shotController.showPopup(c, l, bs, s, s.cellWidth/2, s.cellHeight/2, GameMenu.STATE_PAUSED);
        }
        else if (s.hitTag == RegionTracker.regionTag2) {
          s.soundManager.playButtonSound();
          s.state = GameState.ACTION_PAUSE;
          s.shotController.showPopup(c, l, bs, s, s.cellWidth/2, s.cellHeight/2, GameMenu.STATE_SETTINGS);
        }
      }
    }
    // Manage timers for fading information overlay
    if (s.bonus0Timer > 0.0f) {
      s.bonus0Timer -= tn;
    }
    else {
      s.bonus0Timer = 0.0f;
    }
    if (s.bonus3Timer > 0.0f) {
      s.bonus3Timer -= tn;
    }
    else {
      s.bonus3Timer = 0.0f;
    }
    if (s.bonus2Timer > 0.0f) {
      s.bonus2Timer -= tn;
    }
    else {
      s.bonus2Timer = 0.0f;
    }
    if (s.bonus1Timer > 0.0f) {
      s.bonus1Timer -= tn;
    }
    else {
      s.bonus1Timer = 0.0f;
    }
    if (s.grabTimer > 0.0f) {
      s.grabTimer -= tn;
    }
    else {
      s.grabTimer = 0.0f;
    }
  }
}
