/*
 * Paints the game menu overlay onto a Canvas, reading layout, colours and the menu state from
 * GameMenu, and timing, language and scores from GameState. When the menu is active, draw first
 * paints a background of outlined circles, using one layout below STATE_READY and another from it
 * upward. It then adds text and bitmaps for the current state, followed by a second, separately
 * tested chain of overlays for the result and pause states. Last it draws each trigger slot,
 * highlighting the one under an active or moving bubble. All drawing goes through the LavaView
 * helpers given to the constructor.
 */
package com.garnobex.lavabubble;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.FloatMath;

// Draws menu backgrounds, overlays and the action slots
public class GameMenuRenderer {

	private LavaView sprites;
	private GameMenu state;
	
	// For displaying tilt interface
	public static int hudOffsetY = -400;
	
	// Constructs renderer
	public GameMenuRenderer(LavaView sprites, GameMenu state) {
		this.sprites = sprites;
		this.state = state;
	}

	// For displaying UI that includes the bubble.
	private void drawSprites(Canvas canvas, LavaView sprites, int x, int y, int pixels) {
		// The shadow is larger than the bubble by a fixed border, 80 units at scale 3 and 60
		// otherwise, so a 400-unit bubble gets a 480- or 460-unit shadow.
		int borderPixels = sprites.scale == 3 ? 80 : 60;
		// The shadow goes first so the bubble drawn on the next line covers its middle; both
		// sample the whole BUBBLE_SIZE square of their bitmap.
		sprites.drawBitmapScaled(canvas, sprites.bubbleShadowBitmap, x, y, pixels + borderPixels, pixels + borderPixels, 0, 0, LavaView.BUBBLE_SIZE, LavaView.BUBBLE_SIZE, null, LavaView.FLAG_OFFSET);
		sprites.drawBitmapScaled(canvas, sprites.bubbleBitmap, x, y, pixels, pixels, 0, 0, LavaView.BUBBLE_SIZE, LavaView.BUBBLE_SIZE, null, LavaView.FLAG_OFFSET);
	}
	
	// Draws the game
	public void draw(Canvas canvas, int scale, GameState gameState, BubbleState bubbleState) {
		// Don't draw if the menu is not active
		if(state.active == false) {
			// Returning here also skips the trigger slots at the end of the method.
			return;
		}

		// Create graphics state
		Paint paint = new Paint();
		// One Paint per frame; it is reused for every circle and later for the level-complete
		// stars.
		paint.setAntiAlias(true);

		// Background made of overlapping circles
		if (state.state < GameMenu.STATE_READY) {

			// Black outline pass, then colored pass
			for (int pass = 0; pass < 2; pass++) {
				// Begin pass
				if (pass == 0) {
					// Outline circles are black
					paint.setColor(Color.rgb(0, 0, 0));
				}
				// Count down so that lower numbers are drawn on top
				for (int i = 12; i >= 0; i--) {
					int colorAlpha, colorRed, colorGreen, colorBlue;
					if (pass == 1) {
						// Blend between the two menu colors
						colorAlpha = i * i * 33 % 256;
						// The blend weight is i*i*33 mod 256, so each circle gets its own mix. For
						// i=1 it is 33, giving red = (buttonX1*33 + buttonY2*223)/256. For i=0 it
						// is 0, so the central circle takes buttonY2, buttonX3 and buttonY3
						// unchanged.
						colorRed = (state.buttonX1 * colorAlpha + state.buttonY2 * (256 - colorAlpha)) / 256;
						colorGreen = (state.buttonY1 * colorAlpha + state.buttonX3 * (256 - colorAlpha)) / 256;
						colorBlue = (state.buttonX2 * colorAlpha + state.buttonY3 * (256 - colorAlpha)) / 256;
						// Slightly dim all but the central circle
						if(colorAlpha != 0) {
							float alphaReduce = 0.98f;
							// Compound assignment on an int truncates the result back to int, so a
							// component of 200 becomes 196.
							colorRed *= alphaReduce;
							colorGreen *= alphaReduce;
							colorBlue *= alphaReduce;
						}
						paint.setColor(Color.rgb(colorRed, colorGreen, colorBlue));
					}
					int centerX, centerY;
					float zIndex;
					if (i == 0)	{
						// One large central circle
						centerX = state.centerX;
						centerY = state.centerY;
						// The radius is 40 units larger in pass 0, so each black circle shows as a
						// 40-unit rim around its coloured copy: 1840, then 1800 for the centre.
						zIndex = 1840 - pass * 40;
					}
					else {
						// Smaller circles placed around the center
						int ringRadius = i * i * 103 % 200 + 1450;
						// Each ring circle sits at distance ringRadius along an angle of i*0.6 rad
						// plus a (i*i%100)/300 jitter. For i=1, ringRadius is 103+1450=1553 and
						// the angle is about 0.603 rad, which puts the circle about 881 right of
						// and 1279 below the centre.
						centerX = (int) (FloatMath.sin(i * 0.6F + (0.0F + i * i % 100) / 300.0F) * ringRadius) + state.centerX;
						centerY = state.centerY + (int) (ringRadius * FloatMath.cos(i * 0.6F + (0.0F + i * i % 100) / 300.0F));
						// For i=1, cos(3)*100 truncates to -98, giving a radius of 442 in the
						// outline pass and 402 in the colour pass. Centres are then scaled by
						// scale/60 with integer division, so centerX 1800 at scale 3 lands on
						// pixel 90.
						zIndex = (int) (Math.cos(i * 3) * 100.0) + 540 - pass * 40;
					}
					// Scale proportional to scaling of screen
					canvas.drawCircle(centerX * scale / 60, centerY * scale / 60, zIndex * scale / 60.0F, paint);
				}
			}
		}
		
		else if (state.state >= GameMenu.STATE_READY) {
			
			// Black outline pass, then colored pass
			for (int pass = 0; pass < 2; pass++) {
				// Begin pass
				if (pass == 0) {
					// Outline circles are black
					paint.setColor(Color.rgb(0, 0, 0));
				}
				// Count down so that lower numbers are drawn on top
				for (int i = 16; i >= 0; i--) {
					int colorAlpha, colorRed, colorGreen, colorBlue;
					if (pass == 1) {
						// Blend between the two menu colors
						colorAlpha = i * i * 55 % 256;
						// The weight here is i*i*55 mod 256. Besides i=0, i=16 also gives 256*55
						// mod 256 = 0, so that ring circle also takes the second colour set
						// without dimming.
						colorRed = (state.buttonX1 * colorAlpha + state.buttonY2 * (256 - colorAlpha)) / 256;
						colorGreen = (state.buttonY1 * colorAlpha + state.buttonX3 * (256 - colorAlpha)) / 256;
						colorBlue = (state.buttonX2 * colorAlpha + state.buttonY3 * (256 - colorAlpha)) / 256;
						// Slightly dim all but the central circle
						if(colorAlpha != 0) {
							float alphaReduce = 0.98f;
							colorRed *= alphaReduce;
							colorGreen *= alphaReduce;
							colorBlue *= alphaReduce;
						}
						paint.setColor(Color.rgb(colorRed, colorGreen, colorBlue));
					}
					int centerX, centerY;
					float zIndex;
					if (i == 0) {
						// One large central circle
						centerX = state.centerX;
						centerY = state.centerY;
						// This is the first layout pushed out by 350 units, with 17 circles
						// instead of 13, so the centre radius is 2190 in the outline pass and 2150
						// in the colour pass.
						zIndex = 1840 - pass * 40 + 350;
					} else {
						// Smaller circles placed around the center
						int ringRadius = i * i * 73 % 200 + 1450 + 350;
						centerX = (int) (FloatMath.sin(i * 0.4F + (0.0F + i * i % 100) / 300.0F) * ringRadius) + state.centerX;
						centerY = state.centerY + (int) (ringRadius * FloatMath.cos(i * 0.4F + (0.0F + i * i % 100) / 300.0F));
						zIndex = (int) (Math.cos(i * 3) * 150.0) + 600 - pass * 40;
					}
					// Scale proportional to scaling of screen
					canvas.drawCircle(centerX * scale / 60, centerY * scale / 60, zIndex * scale / 60.0F, paint);
				}
			}
			
			// Each text branch below uses English when languageIndex is 0 and the Russian strings
			// for any other value.
			if(state.state == GameMenu.STATE_PLAY_ALT) {
				// Display info text
				if(gameState.languageIndex == 0) {
					this.sprites.drawText(canvas, "Some stars", state.centerX, state.centerY-900, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, "can be hidden", state.centerX, state.centerY-500, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, "in stationary", state.centerX, state.centerY-100, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, "enemy bubbles", state.centerX, state.centerY+300, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
				}
				else {// RUSSIAN
					this.sprites.drawText(canvas, "НЕКОТОРЫЕ", state.centerX, state.centerY-900, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, "ЗВЕЗДЫ СПРЯТАНЫ", state.centerX, state.centerY-500, 0, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, "В НЕПОДВИЖНЫХ", state.centerX, state.centerY-100, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, "ПУЗЫРЬКАХ", state.centerX, state.centerY+300, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
				}
			}
			else if(state.state == GameMenu.STATE_START) {
				// Display info text
				if(gameState.languageIndex == 0) {
					this.sprites.drawText(canvas, "Tilt the device", state.centerX, state.centerY+650, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, "to a start", state.centerX, state.centerY+1050, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, "position", state.centerX, state.centerY+1450, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
				}
				else {// RUSSIAN
					this.sprites.drawText(canvas, "НАКЛОНИТЕ В", state.centerX, state.centerY+650, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, "СТАРТОВУЮ", state.centerX, state.centerY+1050, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, "ПОЗИЦИЮ", state.centerX, state.centerY+1450, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
				}
				// Display glow effect
				this.sprites.drawBitmapAnchored(canvas, this.sprites.glowBitmap, state.centerX+150,
						state.centerY-1500, null, LavaView.FLAG_OFFSET);
				// Show animation of device tilting
				int frame = (((int)gameState.animTime)/8) % 4;
				// 0 1 2 1
				if(frame == 3) frame = 1;
				// (animTime/8) mod 4 with 3 folded back to 1 gives the sequence 0,1,2,1, each
				// frame lasting 8 ticks. The frame picks the 90x112 cell at x = frame*90, drawn
				// ten times larger. Below it, the pointer appears on two of every three ticks.
				// Both the pointer and the dragged bubble are shifted by the static hudOffsetY, so
				// changing that field moves them together in every renderer.
				this.sprites.drawBitmapScaled(canvas, this.sprites.menBitmap, state.centerX+1200, state.centerY-350,
						900, 1120, frame*90, 0, 90, 112, null, LavaView.FLAG_OFFSET);
				// Blinking pointer
				if((int)gameState.animTime%3 > 0)
					this.sprites.drawBitmapAnchored(canvas, this.sprites.squareCenterBitmap, state.centerX, state.centerY+hudOffsetY,
							null, LavaView.FLAG_OFFSET);
				// Display bubble at drag position
				drawSprites(canvas, this.sprites, state.centerX+state.dragX, state.centerY+state.dragY+hudOffsetY, 400);
			}
			else if(state.state == GameMenu.STATE_SETTINGS) {
				// Display glow effect
				this.sprites.drawBitmapAnchored(canvas, this.sprites.glowBitmap, state.centerX,
						state.centerY-1500, null, LavaView.FLAG_OFFSET);
			}
			else if(state.state == GameMenu.STATE_BONUS) {
				// Stars needed to unlock the pack
				if(gameState.languageIndex == 0) {
					this.sprites.drawText(canvas, "You need", state.centerX, state.centerY-800, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					// The int that drawText returns anchors the star drawn next: 2920 units left
					// of it here, and 1340 in the Russian branch. The required score comes from
					// levelScore(hoveredStage), and the stage is shown one-based.
					int x = this.sprites.drawText(canvas, (gameState.levelScore(gameState.hoveredStage))+"      to unlock", state.centerX, state.centerY-350, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, (gameState.hoveredStage+1)+" level", state.centerX, state.centerY+100, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					// Draw number (needed)
					float pulse = FloatMath.sin(gameState.animTime/2.0f)*0.1f+0.95f;
					// pulse = sin(animTime/2)*0.1+0.95 swings between 0.85 and 1.05, so the star
					// width moves between 544 and 672.
					this.sprites.drawBitmapScaled(canvas, this.sprites.starOnBitmap, x-2920,
							state.centerY-350, (int)(640.0f*pulse), (int)(pulse*600.0f), 0, 0, 128, 121, null, LavaView.FLAG_OFFSET);
					// Draw number (current)
					this.sprites.drawBitmapScaled(canvas, this.sprites.starOnBitmap, 300,
							gameState.cellHeight-300, 426, 400, 0, 0, 128, 121, null, LavaView.FLAG_OFFSET);
					// This count sits at a fixed spot measured from the left edge and cellHeight
					// rather than the menu centre. Its second-to-last number argument,
					// sin(animTime/2)*64+190, stays between 126 and 254 and pulses in step with
					// the star above.
					this.sprites.drawText(canvas, ""+gameState.totalCount(), 520, gameState.cellHeight-300,
							0, 120, -1, (int)(FloatMath.sin(gameState.animTime/2.0f)*64.0f+190.0f), LavaView.FLAG_ALT);
				}
				else {// RUSSIAN
					this.sprites.drawText(canvas, "ВАМ НУЖНО", state.centerX, state.centerY-800, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					int x = this.sprites.drawText(canvas, (gameState.levelScore(gameState.hoveredStage))+"      ДЛЯ", state.centerX, state.centerY-350, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, (gameState.hoveredStage+1)+" УРОВНЯ", state.centerX, state.centerY+100, 0, 120, -1, -1, LavaView.FLAG_OFFSET);
					// Draw number (needed)
					float pulse = FloatMath.sin(gameState.animTime/2.0f)*0.1f+0.95f;
					this.sprites.drawBitmapScaled(canvas, this.sprites.starOnBitmap, x-1340, state.centerY-350, (int)(640.0f*pulse), (int)(pulse*600.0f), 0, 0, 128, 121, null, LavaView.FLAG_OFFSET);
					// Draw number (current)
					this.sprites.drawBitmapScaled(canvas, this.sprites.starOnBitmap, 300,
							gameState.cellHeight-300, 426, 400, 0, 0, 128, 121, null, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, ""+gameState.totalCount(), 520, gameState.cellHeight-300,
							0, 120, -1, (int)(FloatMath.sin(gameState.animTime/2.0f)*64.0f+190.0f), LavaView.FLAG_ALT);
				}
					
			}
			else if(state.state == GameMenu.STATE_CONGRATS) {
				// Display glow effect
				this.sprites.drawBitmapAnchored(canvas, this.sprites.glowBitmap, state.centerX,
						state.centerY-1400, null, LavaView.FLAG_OFFSET);
				// Display info text
				if(gameState.languageIndex == 0) {
					this.sprites.drawText(canvas, "You have", state.centerX, state.centerY-600, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, "completed", state.centerX, state.centerY-200, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, "all levels", state.centerX, state.centerY+200, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, "in this pack", state.centerX, state.centerY+600, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
				}
				else {// RUSSIAN
					this.sprites.drawText(canvas, "ВЫ ПРОШЛИ", state.centerX, state.centerY-600, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, "ВСЕ УРОВНИ", state.centerX, state.centerY-200, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, "В ЭТОМ", state.centerX, state.centerY+200, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
					this.sprites.drawText(canvas, "НАБОРЕ", state.centerX, state.centerY+600, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
				}
			}
		}
		
		// Game failed message
		if(state.state == GameMenu.STATE_LEVEL_FAILED) {
			// Display a wobbling glow over the playing field
			this.sprites.drawBitmapAnchored(canvas, this.sprites.glowBitmap, state.centerX+(int)(20*Math.sin(gameState.animTime*2)),
					state.centerY-750+(int)(20*Math.cos(gameState.animTime*2.3f)), null, LavaView.FLAG_OFFSET);
		}
		else if(state.state == GameMenu.STATE_TIME_UP) {
			// This chain is tested apart from the background branches above, so these states also
			// get the circle layout their value selects. Like the failed-level glow, the clock
			// bitmap wobbles by up to 20 units, with different rates on x and y.
			this.sprites.drawBitmapAnchored(canvas, this.sprites.glowBitmap, state.centerX,
					state.centerY-800, null, LavaView.FLAG_OFFSET);
			this.sprites.drawBitmapScaled(canvas, this.sprites.bonusTimeBitmap, state.centerX-1000+(int)(20*Math.sin(gameState.animTime*1.5)),
					state.centerY-800+(int)(20*Math.cos(gameState.animTime*1.8f)),
					550, 550, 0, 0, 128, 128, null, LavaView.FLAG_OFFSET);
		}
		else if(state.state == GameMenu.STATE_PAUSED) {
			this.sprites.drawBitmapAnchored(canvas, this.sprites.glowBitmap, state.centerX,
					state.centerY-900, null, LavaView.FLAG_OFFSET);
		}
		else if(state.state == GameMenu.STATE_LEVEL_COMPLETE) {
			// Display a glowing completed message over the playing field
			this.sprites.drawBitmapAnchored(canvas, this.sprites.glowBitmap, state.centerX,
					state.centerY-900, null, LavaView.FLAG_OFFSET);
			// The stars sit at centerX-600, centerX and centerX+600; a star counts as earned when
			// its index is below alphaLevel.
			for(int i=0; i<3; i++) {
				float starScale;
				// While elapsedTime/10 < π/2, about 15.7 ticks, every star grows from scale 0 to 1
				// through 1-cos. After that, earned stars wobble between 0.875 and 1.125 with
				// divisors 3, 2.5 and 2 for i = 0, 1, 2, and unearned stars stay at 1.
				if(state.elapsedTime/10.0f < Math.PI/2)
					starScale = (float)(1.0f - Math.cos(state.elapsedTime/10.0f));
				else if(gameState.alphaLevel > i)
					starScale = (float)(1.0f - Math.sin(state.elapsedTime/(2.0f+((i+1)*2)%3*0.5f))/8.0f);
				else
					starScale = 1.0f;
				// Display stars
				if(gameState.alphaLevel > i) {	
					// Earned stars sample a 128x121 region and disabled stars a 56x53 one; both
					// are drawn at 560x530 times starScale.
					this.sprites.drawBitmapScaled(canvas, this.sprites.starOnBitmap,
							state.centerX+(i-1)*600, state.centerY-60, 
							(int)(560.0f*starScale), (int)(starScale*530.0f), 0, 0, 128, 121, paint, LavaView.FLAG_OFFSET);
				}
				else {
					this.sprites.drawBitmapScaled(canvas, this.sprites.disableStarBitmap,
							state.centerX+(i-1)*600, state.centerY-60,
							(int)(560.0f*starScale), (int)(starScale*530.0f), 0, 0, 56, 53, paint, LavaView.FLAG_OFFSET); 
				}
			}
		}
		else if(state.state == GameMenu.STATE_EXIT) {
			this.sprites.drawBitmapAnchored(canvas, this.sprites.glowBitmap, state.centerX+120,
					state.centerY-900, null, LavaView.FLAG_OFFSET);
		}
		else if(state.state == GameMenu.STATE_HELP) {
			// Animation frame, shown only in the second half of each 24-tick cycle
			int frame = (int)(state.elapsedTime / 24.0f) % 4 + 1;
			// elapsed/24 mod 4 + 1 cycles through 1 to 4, and the first 12 ticks of each 24-tick
			// cycle force frame 0. For example, elapsed 30 gives frame 0 and elapsed 40 gives
			// frame 2. Each frame is a 150x252 cell drawn ten times larger.
			frame = ((int)state.elapsedTime % 24) < 12 ? 0 : frame;
			this.sprites.drawBitmapScaled(canvas, this.sprites.glowBitmap,
					state.centerX, state.centerY-400, 1500, 2520, frame*150, 0, 150, 252, null, LavaView.FLAG_OFFSET);
		}
		else if(state.state == GameMenu.STATE_BONUS_ALT) {
			// Display info text
			if(gameState.languageIndex == 0) {
				// In both languages the controlSheet cell at x=726, 66x66, is drawn at 660x660
				// below the text, but its x position differs between the two branches.
				this.sprites.drawText(canvas, "If you have", state.centerX, state.centerY-900, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
				this.sprites.drawText(canvas, "problem with", state.centerX, state.centerY-500, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
				this.sprites.drawText(canvas, "gravity sensor", state.centerX, state.centerY-100, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
				this.sprites.drawText(canvas, "set       option", state.centerX, state.centerY+300, 10, 120, -1, -1, LavaView.FLAG_OFFSET);
				// Display how to set option
				this.sprites.drawBitmapScaled(canvas, this.sprites.controlSheet, state.centerX-340, state.centerY+420,
						660, 660, 726, 0, 66, 66, null, LavaView.FLAG_OFFSET);
			}
			else {// RUSSIAN
				this.sprites.drawText(canvas, "ЕСЛИ ГИРОСКОП", state.centerX, state.centerY-900, 0, 120, -1, -1, LavaView.FLAG_OFFSET);
				this.sprites.drawText(canvas, "БУДЕТ РАБОТАТЬ", state.centerX, state.centerY-500, 0, 120, -1, -1, LavaView.FLAG_OFFSET);
				this.sprites.drawText(canvas, "НЕПРАВИЛЬНО,", state.centerX, state.centerY-100, 0, 120, -1, -1, LavaView.FLAG_OFFSET);
				this.sprites.drawText(canvas, "ВКЛЮЧИТЕ        ", state.centerX, state.centerY+300, 0, 120, -1, -1, LavaView.FLAG_OFFSET);
				// Display how to set option
				this.sprites.drawBitmapScaled(canvas, this.sprites.controlSheet, state.centerX+1200, state.centerY+420,
						660, 660, 726, 0, 66, 66, null, LavaView.FLAG_OFFSET);
			}
		}
		
		// Draw slot values
		int slotNumber = GameMenu.RESULT_NONE;
		// Highlighting is checked only while the bubble is ACTIVE or MOVED; otherwise slotNumber
		// keeps RESULT_NONE.
		if(bubbleState.currentState == BubbleState.STATE_ACTIVE || 
				bubbleState.currentState == BubbleState.STATE_MOVED) {
			// A slot matches when the bubble's previous position is within 600 units of its x and
			// of hitLimit. The loop does not stop at a match, so when two slots match, the later
			// index wins.
			for(int i=0; i<state.triggerCount; i++) {
				// Highlight the slot the bubble is over
				if(Math.abs(bubbleState.prevX - state.triggerX[i]) < 600.0f &&
						Math.abs(bubbleState.prevY - state.hitLimit) < 600.0f)
					slotNumber = i;
			}
		}
		for(int i=0; i<state.triggerCount; i++) {
			this.sprites.drawBitmapAnchored(canvas, this.sprites.buttonBitmap,
					state.triggerX[i], state.hitLimit, null, LavaView.FLAG_OFFSET);
			if(slotNumber == i) {
				// The shared screenPaint is left at alpha 0xFF after this, for every later user of
				// it.
				this.sprites.screenPaint.setAlpha(0xFF);
				this.sprites.drawBitmapAnchored(canvas, this.sprites.buttonBitmap, state.triggerX[i],
						state.hitLimit, this.sprites.screenPaint, LavaView.FLAG_OFFSET);
			}
			// Icons are 54-unit cells in one strip, so action 2 samples x 108 to 162.
			this.sprites.drawBitmapRegion(canvas, this.sprites.iconsBitmap, state.triggerX[i], state.hitLimit,
					54*state.triggerAction[i], 0, 54, 54, null, LavaView.FLAG_OFFSET);
		}
	}
}
