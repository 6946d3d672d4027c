package com.garnobex.lavabubble;

import java.util.TimerTask;

/**
 * Periodic game loop task.
 * Responsible for measuring frame timing, clamping the timer delta, pumping
 * the main game sequencer, and triggering canvas invalidation for rendering.
 */
class GameLoopTask extends TimerTask {

  final Main main;

  GameLoopTask(Main main) {
    this.main = main;
  }

  @Override
  public void run() {
    // Nothing runs until the previous frame has been drawn and needsRedraw is set again.
    if (main.engine.needsRedraw) {
      main.frameStart = main.startTime;
      main.startTime = System.currentTimeMillis();
      if (main.menuOpen) {
        main.menuOpen = false;
        try {
          // After the menu closes, this blocks the timer thread for two seconds before the step is
          // taken.
          Thread.sleep(2000L);
        } catch (InterruptedException e) {
        }
      }
      if (main.paused) {
        main.releaseResources();
        main.firstRun = true;
        // A paused game cancels this task for good, so a new task has to be scheduled to resume.
        cancel();
      } else {
        // The timer is the elapsed time in 50 ms steps, halved in slow motion, then clamped to
        // [0, 20/gridCols]. This stops a long stall from causing a huge jump.
        main.level.timer = (main.startTime - main.frameStart) / 50.0f;
        if (Main.slowMotion) {
          main.level.timer /= 2.0f;
        }
        if (main.level.timer > 20.0f / Main.gridCols) {
          main.level.timer = 20.0f / Main.gridCols;
        }
        if (main.level.timer < 0.0f) {
          main.level.timer = 0.0f;
        }
        main.input.advance();
        if (Main.hasDpad) {
          main.input.applyTilt(main.level.timer);
        }
        main.gameUpdater.update((Main) main.context, this, main.context, main.level, main.input, main.bitmapLoader, main.soundManager);
        if (!main.level.redraw && main.level.state >= 0 && main.engine.needsRedraw) {
          main.engine.needsRedraw = false;
          // Newer APIs invalidate and draw on the UI thread. Older ones render directly from this
          // thread.
          if (main.hasIcsApi) {
            main.engine.postInvalidate();
          } else {
            main.engine.renderFrame(main.level, main.input);
          }
        }
        main.level.redraw = false;
      }
    }
  }
}
