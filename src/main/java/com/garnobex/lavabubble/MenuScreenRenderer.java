/*
 * Paints one of the game's menu screens onto a Canvas, picking the screen from the value of
 * state.state: a rate prompt, a recommendation header, a logo screen, a scrolling pack list, a
 * stage grid or a locked-pack screen. Each branch first stretches view.background over the screen
 * and then draws through LavaView helpers, using layout and animation values read from GameState.
 * The branches are separate if blocks, so only the one matching state.state draws. LavaView's
 * shared screenPaint and alphaPaint keep their alpha between calls, which is why branches set
 * alpha before use and reset screenPaint to 255 in places.
 */
package com.garnobex.lavabubble;

import android.graphics.Canvas;

/**
 * Holds no fields, so a single instance can be reused for every frame, with all input coming
 * through draw's arguments.
 */
public class MenuScreenRenderer {
    
    /**
     * Returns nothing; state must already hold menu, scoreboard, grid and rowCounts for the scroll
     * and grid screens, because those branches dereference them without null checks.
     */
    public void draw(LavaView view, GameState state, Canvas canvas) {
        // Used only by the two level-selection branches, where the background is drawn columns *
        // 10 taller than the screen so it can be shifted by the scroll position.
        int columns = state.columns;
        int levelIdx;
        
        // =====================================================================
        // Rate prompt overlay
        // =====================================================================
        if (state.state == GameState.STATE_RATE_PROMPT) {
            // The whole background bitmap is scaled into the screenShort x screenLong rectangle,
            // which covers the previous frame's content.
            canvas.drawBitmap(view.background, new android.graphics.Rect(0, 0, view.background.getWidth(), view.background.getHeight()), new android.graphics.Rect(0, 0, state.screenShort, state.screenLong), view.smoothPaint);
            
            // Floating sprite decoration
            for (int i = 0; i < 9; i++) {
                // Each of the nine sprites gets a phase 2 * i apart so they move out of step;
                // pulse stays in 0.75..1.25 because the sine is in -1..1.
                float phase = 2.0f * i;
                float pulse = (float)(1.0 + 0.25 * android.util.FloatMath.sin(state.animTime / 2.0f + phase));
                // bx swings cellWidth / 3 either side of the centre and by does the same with
                // cellHeight, each at its own speed; for example, at animTime 0 sprite 0 sits at
                // cellWidth / 2 + cellWidth / 3 with pulse 1.0, giving a 640 x 600 draw of the 128
                // x 121 source region.
                int bx = (int)(state.cellWidth / 2 + state.cellWidth * android.util.FloatMath.cos(state.animTime * 0.05f + phase) / 3.0f);
                int by = (int)(state.cellHeight / 2 + state.cellHeight * android.util.FloatMath.sin(phase * 7.0f + 1.0f + state.animTime * 0.07f) / 3.0f);
                view.drawBitmapScaled(canvas, view.starOnBitmap, bx, by, (int)(640.0f * pulse), (int)(600.0f * pulse), 0, 0, 128, 121, null, view.FLAG_OFFSET);
            }
            
            // The bubble is drawn in three passes (fill, outline, icons), and only when bubbleA
            // exists.
            if (state.bubbleA != null) {
                view.drawBubble(canvas, state.bubbleA, 0.0f);
                view.drawBubbleOutline(canvas, state.bubbleA, 0.0f);
                view.drawBubbleIcons(canvas, state, state.bubbleA, 0.0f);
            }
            
            // Index 0 shows three English lines spaced 500 apart, ending 550 above centre; any
            // other index shows five Cyrillic lines on the same spacing, ending 50 above centre.
            if (state.languageIndex == 0) {
                view.drawText(canvas, "IF YOU LIKE", state.cellWidth / 2, state.cellHeight / 2 - 1550, 0, 120, -1, -1, view.FLAG_OFFSET);
                view.drawText(canvas, "THIS GAME", state.cellWidth / 2, state.cellHeight / 2 - 1050, 0, 120, -1, -1, view.FLAG_OFFSET);
                view.drawText(canvas, "PLEASE RATE IT", state.cellWidth / 2, state.cellHeight / 2 - 550, 0, 120, -1, -1, view.FLAG_OFFSET);
            } else {
                view.drawText(canvas, "ЕСЛИ НРАВИТСЯ", state.cellWidth / 2, state.cellHeight / 2 - 2050, 0, 120, -1, -1, view.FLAG_OFFSET);
                view.drawText(canvas, "ЭТА ИГРА,", state.cellWidth / 2, state.cellHeight / 2 - 1550, 0, 120, -1, -1, view.FLAG_OFFSET);
                view.drawText(canvas, "ПОЖАЛУЙСТА,", state.cellWidth / 2, state.cellHeight / 2 - 1050, 0, 120, -1, -1, view.FLAG_OFFSET);
                view.drawText(canvas, "ОЦЕНИТЕ ЕЕ", state.cellWidth / 2, state.cellHeight / 2 - 550, 0, 120, -1, -1, view.FLAG_OFFSET);
                view.drawText(canvas, "ЗВЕЗДАМИ", state.cellWidth / 2, state.cellHeight / 2 - 50, 0, 120, -1, -1, view.FLAG_OFFSET);
            }
        }
        
        // =====================================================================
        // Recommendation screen ("We recommend / These games")
        // =====================================================================
        if (state.state == GameState.STATE_RECOMMEND || state.state == GameState.STATE_RECOMMEND_ALT) {
            canvas.drawBitmap(view.background, new android.graphics.Rect(0, 0, view.background.getWidth(), view.background.getHeight()), new android.graphics.Rect(0, 0, state.screenShort, state.screenLong), view.smoothPaint);
            // Above the size limit both header lines are drawn; otherwise only the first line,
            // placed at 1050 instead of 1200 above the quarter-height mark.
            if (state.sizeClass > GameState.SIZE_CLASS_LIMIT) {
                view.drawLocalizedText(canvas, state.languageIndex, "WE RECOMMEND", "МЫ РЕКОМЕНДУЕМ", state.cellWidth / 2, state.cellHeight / 4 - 1200, 0, 120, -1, -1, view.FLAG_OFFSET);
                view.drawLocalizedText(canvas, state.languageIndex, "THESE GAMES", "ЭТИ ИГРЫ", state.cellWidth / 2, state.cellHeight / 4 - 800, 0, 120, -1, -1, view.FLAG_OFFSET);
            } else {
                view.drawLocalizedText(canvas, state.languageIndex, "WE RECOMMEND", "МЫ РЕКОМЕНДУЕМ", state.cellWidth / 2, state.cellHeight / 4 - 1050, 0, 120, -1, -1, view.FLAG_OFFSET);
            }
        }
        
        // =====================================================================
        // Logo screen
        // =====================================================================
        if (state.state == GameState.STATE_WINNER) {
            canvas.drawBitmap(view.background, new android.graphics.Rect(0, 0, view.background.getWidth(), view.background.getHeight()), new android.graphics.Rect(0, 0, state.screenShort, state.screenLong), view.smoothPaint);
            
            // All fills are drawn before any outline, and all outlines before any icons, so one
            // bubble's fill never covers the other's outline or icons.
            if (state.bubbleA != null) view.drawBubble(canvas, state.bubbleA, 0.0f);
            if (state.bubbleB != null) view.drawBubble(canvas, state.bubbleB, 0.0f);
            if (state.bubbleA != null) view.drawBubbleOutline(canvas, state.bubbleA, 0.0f);
            if (state.bubbleB != null) view.drawBubbleOutline(canvas, state.bubbleB, 0.0f);
            if (state.bubbleA != null) view.drawBubbleIcons(canvas, state, state.bubbleA, 0.0f);
            if (state.bubbleB != null) view.drawBubbleIcons(canvas, state, state.bubbleB, 0.0f);
            
            // The title is drawn once opaque here and again at the same spot below with a varying
            // alpha, so the second copy brightens and fades over the first.
            view.drawBitmapAnchored(canvas, view.mainTitleBitmap, state.cellWidth / 2, state.cellHeight / 4 - 200, null, view.FLAG_OFFSET);
            
            // Pulsing logo overlay
            view.screenPaint.setAlpha((int)(android.util.FloatMath.sin(state.animTime / 5.0f) * 63.0f + Math.sin(state.animTime / 3.0f) * 63.0) + 127);
            // The alpha set just before is two sines of about ±63 each plus 127, which stays
            // within 1..253 and so inside the 0..255 paint range.
            view.drawBitmapAnchored(canvas, view.mainTitleBitmap, state.cellWidth / 2, state.cellHeight / 4 - 200, view.screenPaint, view.FLAG_OFFSET);
            // Resetting to 255 makes the following bitmap opaque and leaves screenPaint at full
            // alpha for later users.
            view.screenPaint.setAlpha(255);
            view.drawBitmapAnchored(canvas, view.ccMusicBitmap, state.cellWidth, state.cellHeight, view.screenPaint, view.FLAG_FILL);
        }
        
        // =====================================================================
        // Level selection - scrolling
        // =====================================================================
        if (state.state == GameState.STATE_LEVEL_SCROLL) {
            // Background shifted by the scroll position
            int bgShift = (int)(state.scoreboard.position * 10.0f * columns / state.scoreboard.minPosition);
            // bgShift is position * 10 * columns / minPosition, clamped to 0..columns*10-1; with
            // columns 8 and position half of minPosition it is 40, so the background, drawn 80
            // taller, is shifted up by 40.
            if (bgShift < 0) bgShift = 0;
            if (bgShift >= columns * 10) bgShift = columns * 10 - 1;
            canvas.drawBitmap(view.background, new android.graphics.Rect(0, 0, view.background.getWidth(), view.background.getHeight()), new android.graphics.Rect(0, -bgShift, state.screenShort, state.screenLong + columns * 10 - bgShift), view.smoothPaint);
            
            // The pack header's y follows scoreboard.position, so it scrolls with the list.
            view.drawBitmapAnchored(canvas, view.packBitmap, state.cellWidth / 2, (int)state.scoreboard.position + 1400, null, view.FLAG_OFFSET);
            for (levelIdx = 0; levelIdx < state.packCount; levelIdx++) {
                // Each icon is itemSize below the previous one, offset by the scroll position.
                int iconY = state.cellHeight / 2 + (int)(levelIdx * state.scoreboard.itemSize) + (int)state.scoreboard.position;
                // The source tile is 180 x 180 at x = packIndex * 180 in levelPacksBitmap; for
                // example, packIndex 2 reads x 360..540.
                view.drawBitmapRegion(canvas, view.levelPacksBitmap, state.cellWidth / 2, iconY, (state.menu.entries.get(levelIdx)).packIndex * 180, 0, 180, 180, null, view.FLAG_OFFSET);
                // The hovered pack is drawn a second time over itself with screenPaint at full
                // alpha.
                if (levelIdx == state.hoveredPack) {
                    view.screenPaint.setAlpha(255);
                    view.drawBitmapRegion(canvas, view.levelPacksBitmap, state.cellWidth / 2, iconY, (state.menu.entries.get(levelIdx)).packIndex * 180, 0, 180, 180, view.screenPaint, view.FLAG_OFFSET);
                }
                // The name is looked up by the entry's packIndex in the two parallel name arrays
                // and drawn 1100 below the icon.
                view.drawLocalizedText(canvas, state.languageIndex,
                        PackManager.packNames[(state.menu.entries.get(levelIdx)).packIndex], PackManager.packNamesLocalized[(state.menu.entries.get(levelIdx)).packIndex],
                        state.cellWidth / 2, iconY + 1100, 0, 120, -1, -1, view.FLAG_OFFSET);
            }
        }
        
        // =====================================================================
        // Level selection - grid
        // =====================================================================
        if (state.state == GameState.STATE_LEVEL_GRID) {
            // Same clamped background shift as the scrolling screen.
            int bgShift2 = (int)(state.scoreboard.position * 10.0f * columns / state.scoreboard.minPosition);
            if (bgShift2 < 0) bgShift2 = 0;
            if (bgShift2 >= columns * 10) bgShift2 = columns * 10 - 1;
            canvas.drawBitmap(view.background, new android.graphics.Rect(0, 0, view.background.getWidth(), view.background.getHeight()), new android.graphics.Rect(0, -bgShift2, state.screenShort, state.screenLong + columns * 10 - bgShift2), view.smoothPaint);
            
            view.drawBitmapAnchored(canvas, view.packBitmap, state.cellWidth / 2, (int)state.scoreboard.position + 450, null, view.FLAG_OFFSET);
            
            for (levelIdx = 0; levelIdx < state.stageCount; levelIdx++) {
                boolean canGoNext = state.canAdvance(levelIdx, state.totalCount());
                // Stages lie in rows of three at -1400, 0 and +1400 from centre, with even rows
                // nudged +200 and odd rows -200; for example, stage 4 is column 1 of row 1, giving
                // cellWidth / 2 - 200.
                int gridX = state.cellWidth / 2 + (levelIdx % 3 - 1) * 1400 - ((levelIdx / 3 % 2) * 2 - 1) * 200;
                // Rows are 2000 apart, starting at GameScreen.stageGridTop plus the scroll
                // position.
                int gridY = levelIdx / 3 * 2000 + (int)state.scoreboard.position + GameScreen.stageGridTop;
                
                // Rows lying wholly above -1860 or at or below cellHeight are skipped.
                if (gridY >= -1860 && gridY < state.cellHeight) {
                    // Each stage's values are read from grid with stride LEVEL_DATA_SIZE, at
                    // offsets 15..17 and 3..5; rowCounts is passed both as a non-negative flag and
                    // as its raw value.
                    view.drawScorePanel(canvas, gridX, gridY,
                            state.grid[15 + levelIdx * GameState.LEVEL_DATA_SIZE], state.grid[16 + levelIdx * GameState.LEVEL_DATA_SIZE], state.grid[17 + levelIdx * GameState.LEVEL_DATA_SIZE],
                            state.grid[3 + levelIdx * GameState.LEVEL_DATA_SIZE], state.grid[4 + levelIdx * GameState.LEVEL_DATA_SIZE], state.grid[5 + levelIdx * GameState.LEVEL_DATA_SIZE],
                            state.rowCounts[levelIdx] >= 0, levelIdx == state.hoveredStage, view.FLAG_CENTER, state.rowCounts[levelIdx]);
                    // The shown number is 1-based, and it is drawn with a true flag only when
                    // rowCounts is non-negative and canAdvance holds.
                    view.drawScore(canvas, levelIdx + 1, gridX, gridY + 700, -100, state.rowCounts[levelIdx] >= 0 && canGoNext, view.FLAG_CENTER);
                    
                    // Applies only to stages 3, 6, 9 and so on, and only when advancing is blocked
                    // or rowCounts is negative; the number and star are then dimmed to 127 alpha
                    // when rowCounts is negative.
                    if (levelIdx % 3 == 0 && levelIdx > 0 && (!canGoNext || state.rowCounts[levelIdx] < 0)) {
                        int bestScore = state.levelScore(levelIdx);
                        view.drawNumber(canvas, bestScore, gridX, gridY + 230, 0, 0, (state.rowCounts[levelIdx] >= 0) ? -1 : 127, -1, view.FLAG_OFFSET);
                        if (state.rowCounts[levelIdx] >= 0) {
                            view.drawBitmapScaled(canvas, view.starOnBitmap, gridX + 270, gridY + 230, 213, 199, 0, 0, 128, 121, null, view.FLAG_OFFSET);
                        } else {
                            // alphaPaint is left at 127 afterwards.
                            view.alphaPaint.setAlpha(127);
                            view.drawBitmapScaled(canvas, view.starOnBitmap, gridX + 270, gridY + 230, 213, 199, 0, 0, 128, 121, view.alphaPaint, view.FLAG_OFFSET);
                        }
                    }
                }
            }
            
            // Total count in the corner
            int totalStars = state.totalCount();
            // The corner star and total appear only when totalCount is positive.
            if (totalStars > 0) {
                view.drawBitmapScaled(canvas, view.starOnBitmap, 300, state.cellHeight - 300, 426, 400, 0, 0, 128, 121, null, view.FLAG_OFFSET);
                view.drawText(canvas, "" + totalStars, 520, state.cellHeight - 300, 0, 120, -1, -1, view.FLAG_ALT);
            }
        }
        
        // =====================================================================
        // Locked pack
        // =====================================================================
        if (state.state == GameState.STATE_LOCKED_PACK) {
            // Locked-pack screen: the background is stretched to full screen without the scroll
            // shift.
            canvas.drawBitmap(view.background, new android.graphics.Rect(0, 0, view.background.getWidth(), view.background.getHeight()), new android.graphics.Rect(0, 0, state.screenShort, state.screenLong), view.smoothPaint);
            
            view.drawBitmapAnchored(canvas, view.packPreviewBitmap, state.cellWidth / 2, state.cellHeight / 2 - 1000, null, view.FLAG_OFFSET);
            view.drawBitmapAnchored(canvas, view.questionBitmap, state.cellWidth / 2 - 1600, state.cellHeight / 2 + 350, null, view.FLAG_OFFSET);
            
            // Star badge
            if (state.bitmaps.enabled) {
                // The badge needs state.bitmaps.enabled and is drawn fully opaque.
                view.screenPaint.setAlpha(255);
                view.drawBitmapAnchored(canvas, view.disableAdsBitmap, state.cellWidth / 2 + 380, state.cellHeight / 2 + 1500, view.screenPaint, view.FLAG_OFFSET);
            }
            
            // Pack name
            int packIdx = state.currentPack;
            // The name comes from currentPack rather than from a menu entry.
            view.drawLocalizedText(canvas, state.languageIndex,
                    PackManager.packNames[packIdx], PackManager.packNamesLocalized[packIdx],
                    state.cellWidth / 2, state.cellHeight / 2 + 1100, 0, 120, -1, -1, view.FLAG_OFFSET);
            
            // When connected, it shows the waiting image while purchasing, or the no-internet
            // image when the network is unavailable, and otherwise nothing; when not connected, it
            // shows the cannot-connect image 200 higher than the other two.
            if (state.menu.connected) {
                if (state.menu.purchasing) {
                    // Drawn twice: a steady layer and a pulsing layer
                    for (int layer = 0; layer < 2; layer++) {
                        // Layer 0 is a steady 200 alpha; layer 1 swings between 27 and 227 and is
                        // drawn on top of it, so the image never fully disappears.
                        if (layer == 0) {
                            view.screenPaint.setAlpha(200);
                        } else {
                            view.screenPaint.setAlpha((int)(android.util.FloatMath.sin(state.animTime / 8.0f) * 100.0f + 127.0f));
                        }
                        view.drawBitmapAnchored(canvas, view.expectingResponseBitmap, state.cellWidth / 2, state.cellHeight - 250, view.screenPaint, view.FLAG_OFFSET);
                    }
                } else if (!state.networkAvailable) {
                    view.screenPaint.setAlpha(255);
                    view.drawBitmapAnchored(canvas, view.needInternetBitmap, state.cellWidth / 2, state.cellHeight - 250, view.screenPaint, view.FLAG_OFFSET);
                }
            } else {
                view.screenPaint.setAlpha(255);
                view.drawBitmapAnchored(canvas, view.cannotConnectBitmap, state.cellWidth / 2, state.cellHeight - 450, view.screenPaint, view.FLAG_OFFSET);
            }
        }
    }
}
