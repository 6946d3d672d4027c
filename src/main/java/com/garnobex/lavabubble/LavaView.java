package com.garnobex.lavabubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.garnobex.lavabubble.objects.Bubble;
import com.garnobex.lavabubble.objects.Marker;

public class LavaView extends SurfaceView {
	// alignment: value / 3 picks the vertical anchor, value % 3 the horizontal one
	public static int FLAG_DEFAULT = 0, FLAG_CENTER = 1, FLAG_END = 2, FLAG_ALT = 3,
			FLAG_OFFSET = 4, FLAG_SHIFT = 5, FLAG_WRAP = 6, FLAG_FIT = 7, FLAG_FILL = 8;

	// ###############################################################
	/*
	 * Visual
	 */
	public static int GLYPH_WIDTH = 24, GLYPH_HEIGHT = 18, BUBBLE_LIMIT = 800,
			PARTICLE_SIZE = 128, BUBBLE_SIZE = 256, LARGE_SIZE = 336,
			MEDIUM_SIZE = 108, HALO_SIZE = 204, SPARKLE_SIZE = 192,
			PANEL_HEIGHT = 258;
	public static int ANCHOR_CENTER = FLAG_OFFSET, ANCHOR_CORNER = FLAG_FILL, BAR_MAX = PANEL_HEIGHT,
			SPARKLE_W = LARGE_SIZE, SPARKLE_H = MEDIUM_SIZE, SPRITE_MAX_W = HALO_SIZE, SPRITE_MAX_H = SPARKLE_SIZE;

	// glyph/sprite mapping tables
	public static int[] DIGIT_OFFSETS = new int[] { 0, 66, 114, 168, 222,
			288, 342, 402, 462, 522, 582 }, ALPHABET_OFFSETS = new int[] { 0,
			36, 66, 96, 126, 156, 180, 210, 240, 252, 276, 312, 336, 372,
			402, 432, 462, 492, 522, 552, 582, 612, 648, 690, 726, 762, 792,
			816, 834, 858, 882, 912, 942, 966, 990, 1014, 1038, 1050, 1062,
			1074, 1098, 1128, 1146, 1182, 1212, 1242, 1266, 1302, 1332, 1368,
			1392, 1422, 1452, 1488, 1524, 1560, 1590, 1620, 1650, 1680, 1710,
			1740, 1776, 1812, 1848, 1878, 1908, 1944, 1986, 2016, 2052, 2082,
			2106, 2148, 2178 }, ALPHABET_WIDTHS = new int[] { 30, 28, 29, 28,
			26, 24, 30, 28, 12, 24, 31, 24, 32, 28, 30, 26, 30, 29, 27, 28, 28,
			30, 40, 32, 30, 28, 24, 18, 24, 24, 26, 25, 24, 24, 24, 24, 10, 10,
			12, 22, 25, 14, 30, 28, 28, 24, 33, 26, 34, 24, 28, 28, 30, 30, 32,
			28, 30, 28, 26, 28, 26, 28, 32, 30, 29, 28, 35, 36, 28, 35, 26, 24,
			38, 28, }, SMALL_DIGIT_OFFSETS = new int[] { 0, 24, 42, 60, 78,
			102, 120, 144, 168, 192, 216 }, SMALL_DIGIT_WIDTHS = new int[] {
			22, 15, 17, 18, 22, 18, 20, 19, 20, 20 };
	// ###############################################################

	public Bitmap // all graphical assets
	bubbleShockBitmap, settingsButtonBitmap,
			brickBitmap,
			controlSheet,
			eyesBitmap, starOnBitmap, bonusTimeBitmap, bonusHeartBitmap, anchorSprite,
			disableStarBitmap, bubbleSheet, panelBackground, panelParts, tileSheet,
			levelNumsBitmap, ringBitmap, cornerSheet, edgeSheet, lockBitmap,
			starIcons, lightningBitmap, fontBitmap, closerBitmap, startButtonBitmap,
			exitButtonBitmap, dazzleBitmap, rightBorderBitmap, loadingBitmap, leftBorderBitmap,
			skyBitmap, reflectionBitmap, rateNowBitmap, noiseBitmap, levelSmallBitmap, background,
			mainTitleBitmap, logoBitmap, smallNumsBitmap, ccMusicBitmap, packBitmap, levelPacksBitmap,
			blackBitmap, packPreviewBitmap,
			questionBitmap, disableAdsBitmap, expectingResponseBitmap, needInternetBitmap, cannotConnectBitmap, hintSheet,
			languageButtonBitmap, laterBitmap,
			blueDownLightBitmap, blueUpLightBitmap, noThanksBitmap, squareCenterBitmap, menBitmap,
			buttonBitmap, iconsBitmap, glowBitmap;

	public Bitmap bubbleBitmap, bubbleSpinesBitmap, bubbleShadowBitmap;

	// drawing scale; positions are given in 1/60 and sprite regions in 1/6 of it
	public int scale;
	// ###############################################################
	private GameState world;
	private BubbleState controls;

	private int viewWidth, viewHeight;
	// screen
	private SurfaceHolder holder = null;
	public boolean useCanvasDraw, needsRedraw;
	private MenuScreenRenderer menuScreenRenderer;
	private LevelRenderer levelRenderer;
	private SplashRenderer splashRenderer;
	public Paint screenPaint, alphaPaint, smoothPaint, pixelPaint, screenSmoothPaint;
	
	private boolean sizeChanged;

	public LavaView(Context boothActivity) {
		super(boothActivity);
		// The drawing path is fixed here: view drawing through onDraw, or a surface holder used by
		// renderFrame.
		this.useCanvasDraw = ((Main) boothActivity).hasIcsApi;

		if (this.useCanvasDraw) {
			this.setWillNotDraw(false);
		} else {
			this.holder = this.getHolder();
		}

		this.needsRedraw = true;

		this.menuScreenRenderer = new MenuScreenRenderer();
		this.levelRenderer = new LevelRenderer();
		this.splashRenderer = new SplashRenderer();
		
		this.screenPaint = new Paint();
		PorterDuffXfermode scMode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
		this.screenPaint.setXfermode(scMode);
		
		this.alphaPaint = new Paint();
		
		this.smoothPaint = new Paint();
		this.smoothPaint.setAntiAlias(true);
		this.smoothPaint.setFilterBitmap(true);
		this.smoothPaint.setDither(true);
		
		this.pixelPaint = new Paint();
		this.pixelPaint.setAntiAlias(false);
		this.pixelPaint.setFilterBitmap(false);
		this.pixelPaint.setDither(true);

		PorterDuffXfermode scsMode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
		this.screenSmoothPaint = new Paint();
		this.screenSmoothPaint.setXfermode(scsMode);
		this.screenSmoothPaint.setAntiAlias(true);
		this.screenSmoothPaint.setFilterBitmap(true);
		this.screenSmoothPaint.setDither(true);
		this.sizeChanged = false;
	}

	/**
	 * Draws one of two strings, chosen by the language code.
	 * @param canvas canvas to draw on
	 * @param language 0 selects the first string, any other value the second
	 * @param stringEn first string
	 * @param stringRu second string
	 * @param x x position
	 * @param y y position
	 * @param kerning letter spacing
	 * @param sizeRatio width of characters without a glyph
	 * @param a opacity, used when not negative
	 * @param dotsPerPuff screen blend opacity, used when a is negative
	 * @param bubbly alignment
	 * @return x after the last drawn character
	 */
	public int drawLocalizedText(Canvas canvas, int language, String stringEn,
			String stringRu, int x, int y, int kerning, int sizeRatio, int a,
			int dotsPerPuff, int bubbly) {
		return language == 0 ? 
				drawText(canvas, stringEn, x, y, kerning, sizeRatio, a, dotsPerPuff, bubbly)
				: drawText(canvas, stringRu, x, y, kerning, sizeRatio, a, dotsPerPuff, bubbly);
	}

	/**
	 * Draws letter glyphs on canvas, and returns the x position after the
	 * last drawn character.
	 * @param canvas target canvas to draw the letters on
	 * @param string string of letters to be drawn
	 * @param x x position of the text
	 * @param y y position of the text
	 * @param kerning space between letters
	 * @param spaceGap width of characters without a glyph
	 * @param a opacity, used when not negative
	 * @param dotsPerPuff screen blend opacity, used when a is negative
	 * @param align alignment of the whole text
	 * @return x after the last drawn character
	 */
	public int drawText(Canvas canvas, String string, int x, int y, int kerning,
			int spaceGap, int a, int dotsPerPuff, int align) {
		Paint paint = null;
		int idx = 0, len = 0, cx = x, cy = y;
		// total width of the text, measured in the first pass
		int textWidth = -kerning;
		if (a >= 0) {
			a = (a > 255 ? 255 : a);
			alphaPaint.setAlpha(a);
			paint = alphaPaint;
		} else if (dotsPerPuff >= 0) {
			dotsPerPuff = (dotsPerPuff > 255 ? 255 : dotsPerPuff);
			screenPaint.setAlpha(dotsPerPuff);
			paint = screenPaint;
		}
		// The first pass only measures the text so the second pass can start at the aligned
		// position; both passes must map characters the same way or the width and the drawn glyphs
		// disagree.
		for (int loop = 0; loop < 2; loop++) {
			for (idx = 0; idx < string.length(); idx++) {
				len = string.charAt(idx);
				// the comma glyph is drawn lower
				int bit = len == 44 ? 70 : 0;
				// glyph index, or -1 for characters without a glyph
				len = (len >= 48 && len <= 57 ? len - 48 + 26
						: len >= 65 && len <= 90 ? len - 65
								: len >= 97 && len <= 122 ? len - 97
										: len >= 1040 && len <= 1071 ? len
												+ 42 - 1040 : len == 46 ? 36
												: len == 44 ? 37 : len == 33 ? 38
														: len == 63 ? 39
																: len == 35 ? 40
																		: len == 45 ? 41
																				: -1);
				if (loop == 0) {
					if (len >= 0)
						textWidth += ALPHABET_WIDTHS[len] * 10 + kerning;
					else
						textWidth += spaceGap;
				} else if (loop == 1) {
					if (len >= 0) {
						// Half the glyph width is added before and half after because each glyph
						// is drawn centered on cx.
						cx += ALPHABET_WIDTHS[len] * 5;
						// the alphabet sheet is split into rows of 726 units
						int offset = 0, bitmapOffset = ALPHABET_OFFSETS[len];
						// A stored offset of 1500 falls in the third row, giving x offset 48 and y
						// offset 60, which is two rows of 30.
						if (bitmapOffset >= 1452) {
							offset = 60;
							bitmapOffset -= 1452;
						} else if (bitmapOffset >= 726) {
							offset = 30;
							bitmapOffset -= 726;
						}
						drawBitmapRegion(canvas, fontBitmap, cx, cy + bit,
								bitmapOffset, offset,
								ALPHABET_OFFSETS[len + 1]
										- ALPHABET_OFFSETS[len], 30, paint,
								FLAG_CENTER);
						cx += ALPHABET_WIDTHS[len] * 5;
					} else
						cx += spaceGap;
					cx += kerning;
				}
			}
			if (loop == 0) {
				int width = 0, height = 0;
				// The vertical anchor uses a fixed text height of 300 units rather than a measured
				// one, so middle alignment moves up by 150.
				switch (align / 3) {
				default:
				case 0:
					height = 0;
					break;
				case 1:
					height = 150;
					break;
				case 2:
					height = 300;
					break;
				}
				switch (align % 3) {
				default:
				case 0:
					width = 0;
					break;
				case 1:
					width = textWidth / 2;
					break;
				case 2:
					width = textWidth;
					break;
				}
				cx -= width;
				cy -= height;
			}
		}
		return cx;
	}

	/**
	 * Draws one frame of the glyph sheet, centered on the given point.
	 * @param canvas
	 * @param x middle x on canvas for the glyph
	 * @param y middle y on canvas for the glyph
	 * @param frame frame of the glyph sheet to render
	 */
	public void drawGlyphAt(Canvas canvas, float x, float y, int frame) {
		drawBitmapScaled(canvas, eyesBitmap, (int) x, (int) y,
				GLYPH_WIDTH * 10, GLYPH_HEIGHT * 10, frame * GLYPH_WIDTH, 0,
				GLYPH_WIDTH, GLYPH_HEIGHT, null, FLAG_OFFSET);
	}

	// ################################################################
	/*
	 * DRAWING METHODS
	 */

	/**
	 * Draws a number with the small digit sheet.
	 * @param canvas
	 * @param num
	 * @param x
	 * @param y
	 * @param kerning space between digits
	 * @param spaceGap width of characters without a glyph
	 * @param a opacity, used when not negative
	 * @param dotsPerPuff screen blend opacity, used when a is negative
	 * @param align
	 */
	public void drawNumber(Canvas canvas, int num, int x, int y, int kerning,
			int spaceGap, int a, int dotsPerPuff, int align) {
		Paint paint = null;
		String string = "" + num;
		int rx = x;
		// total width of the number, measured in the first pass
		int textWidth = -kerning;
		if (a >= 0) {
			a = (a > 255 ? 255 : a);
			alphaPaint.setAlpha(a);
			paint = alphaPaint;
		} else if (dotsPerPuff >= 0) {
			dotsPerPuff = (dotsPerPuff > 255 ? 255 : dotsPerPuff);
			screenPaint.setAlpha(dotsPerPuff);
			paint = screenPaint;
		}
		int offset = 0;
		for (int loop = 0; loop < 2; loop++) {
			for (int idx = 0; idx < string.length(); idx++) {
				offset = string.charAt(idx);
				// Only the characters 0 to 9 have glyphs; the minus sign of a negative number is
				// treated as a gap of spaceGap.
				int bit = (offset >= 48 && offset <= 57) ? offset - 48 : -1;
				if (loop == 0) {
					if (bit >= 0)
						textWidth += SMALL_DIGIT_WIDTHS[bit] * 10 + kerning;
					else
						textWidth += spaceGap;
				} else if (loop == 1) {
					if (bit >= 0) {
						rx += SMALL_DIGIT_WIDTHS[bit] * 5;
						drawBitmapRegion(canvas, smallNumsBitmap, rx, y,
								SMALL_DIGIT_OFFSETS[bit], 0,
								SMALL_DIGIT_OFFSETS[bit + 1]
										- SMALL_DIGIT_OFFSETS[bit], 30, paint,
								FLAG_CENTER);
						rx += SMALL_DIGIT_WIDTHS[bit] * 5;
					} else
						rx += spaceGap;
					rx += kerning;
				}
			}
			if (loop == 0) {
				int width = 0, height = 0;
				switch (align / 3) {
				default:
				case 0:
					height = 0;
					break;
				case 1:
					height = 150;
					break;
				case 2:
					height = 300;
					break;
				}
				switch (align % 3) {
				default:
				case 0:
					width = 0;
					break;
				case 1:
					width = textWidth / 2;
					break;
				case 2:
					width = textWidth;
					break;
				}
				rx -= width;
				y -= height;
			}
		}
	}

	/**
	 * Draws a panel with six glowing parts and up to three stars.
	 * @param canvas
	 * @param x
	 * @param y
	 * @param levelGlow
	 * @param scoreGlow
	 * @param comboGlow
	 * @param movesGlow
	 * @param mudGlow
	 * @param cookieGlow
	 * @param animated whether the panel is fully opaque and shows the stars
	 * @param warn whether the panel is highlighted
	 * @param align
	 * @param time number of lit stars
	 */
	public void drawScorePanel(Canvas canvas, int x, int y, int levelGlow,
			int scoreGlow, int comboGlow, int movesGlow, int mudGlow,
			int cookieGlow, boolean animated, boolean warn, int align,
			int time) {
		// Multiplying by 1.5 and clamping lets glows from 170 upward reach full opacity; the int
		// is truncated after the float product.
		levelGlow *= 1.5f;
		if (levelGlow > 255)
			levelGlow = 255;
		scoreGlow *= 1.5f;
		if (scoreGlow > 255)
			scoreGlow = 255;
		comboGlow *= 1.5f;
		if (comboGlow > 255)
			comboGlow = 255;
		// Base panel
		if (animated) {
			drawBitmapRegion(canvas, panelBackground, x, y, 0, 0, 102, 186,
					null, align);
		} else {
			// When not animated, the whole panel is shown at about half strength, including the
			// glow layers.
			levelGlow /= 2;
			scoreGlow /= 2;
			comboGlow /= 2;
			movesGlow /= 2;
			mudGlow /= 2;
			cookieGlow /= 2;
			alphaPaint.setAlpha(127);
			drawBitmapRegion(canvas, panelBackground, x, y, 0, 0, 102, 186,
					alphaPaint, align);
		}
		if (warn) {
			screenPaint.setAlpha(255);
			drawBitmapRegion(canvas, panelBackground, x, y, 0, 0, 102, 186,
					screenPaint, align);
		}
		// When warned, the glow layers are painted twice with screen blending, which brightens
		// them further.
		for (int loop = 0; loop < (warn ? 2 : 1); loop++) {
			// Glows of 10 or less are skipped as invisible.
			if (levelGlow > 10) {
				screenPaint.setAlpha(levelGlow);
				drawBitmapRegion(canvas, panelParts, x, y + 480, 0, 0, 102, 80,
						screenPaint, align);
			}
			if (scoreGlow > 10) {
				screenPaint.setAlpha(scoreGlow);
				drawBitmapRegion(canvas, panelParts, x, y + 480, 102, 0, 102,
						80, screenPaint, align);
			}
			if (comboGlow > 10) {
				screenPaint.setAlpha(comboGlow);
				drawBitmapRegion(canvas, panelParts, x, y + 480, 204, 0, 102,
						80, screenPaint, align);
			}
			// bottom
			if (movesGlow > 10) {
				screenPaint.setAlpha(movesGlow);
				drawBitmapRegion(canvas, panelParts, x, y + 600, 0, 80, 102,
						94, screenPaint, align);
			}
			if (mudGlow > 10) {
				screenPaint.setAlpha(mudGlow);
				drawBitmapRegion(canvas, panelParts, x, y + 600, 102, 80, 102,
						94, screenPaint, align);
			}
			if (cookieGlow > 10) {
				screenPaint.setAlpha(cookieGlow);
				drawBitmapRegion(canvas, panelParts, x, y + 600, 204, 80, 102,
						94, screenPaint, align);
			}
		}
		if (animated) {
			// Each star uses row 30 of its column when lit and row 0 otherwise; time gives how
			// many of the three are lit, left to right.
			drawBitmapRegion(canvas, starIcons, x - 300, y + 1490, 0,
					time > 0 ? 30 : 0, 24, 30, null, align);
			drawBitmapRegion(canvas, starIcons, x, y + 1530, 24,
					time > 1 ? 30 : 0, 24, 30, null, align);
			drawBitmapRegion(canvas, starIcons, x + 300, y + 1490, 48,
					time > 2 ? 30 : 0, 24, 30, null, align);
		}
	}

	/**
	 * Draws a number with the large digit sheet.
	 * @param canvas
	 * @param score
	 * @param x
	 * @param y
	 * @param kerning
	 * @param oneColor draws opaque when true, half transparent otherwise
	 * @param channel alignment
	 */
	public void drawScore(Canvas canvas, int score, int x, int y, int kerning,
			boolean oneColor, int channel) {
		alphaPaint.setAlpha(127);
		String string = "" + score;
		int len = string.length(), bit = -kerning;
		for (int i = 0; i < len; i++) {
			char c = string.charAt(i);
			// Non-digit characters such as a minus sign add no width here, but the drawing loop
			// still adds kerning for them.
			if (!(c < 48 || c > 57)) {
				c -= 48;
				// A digit's width is the gap between its offset and the next one, times 10 to turn
				// region units into position units; DIGIT_OFFSETS therefore has eleven entries.
				bit += (DIGIT_OFFSETS[c + 1] * 10)
						- (DIGIT_OFFSETS[c] * 10) + kerning;
			}
		}
		int height = 0, width = 0;
		switch (channel / 3) {
		default:
		case 0:
			height = 0;
			break;
		case 1:
			// The big digits are 84 units tall, so middle and bottom alignment shift by 420 and
			// 840 units.
			height = 420;
			break;
		case 2:
			height = 840;
			break;
		}
		switch (channel % 3) {
		default:
		case 0:
			width = 0;
			break;
		case 1:
			width = bit / 2;
			break;
		case 2:
			width = bit;
			break;
		}
		bit = x - width;
		int rx = bit, ry = y - height;
		for (int i = 0; i < len; i++) {
			char c = string.charAt(i);
			if (!(c < 48 || c > 57)) {
				c -= 48;
				bit = DIGIT_OFFSETS[c];
				int bit2 = DIGIT_OFFSETS[c + 1];
				if (oneColor)
					drawBitmapRegion(canvas, levelNumsBitmap, rx, ry, bit, 0, bit2
							- bit, 84, null, FLAG_DEFAULT);
				else
					drawBitmapRegion(canvas, levelNumsBitmap, rx, ry, bit, 0, bit2
							- bit, 84, alphaPaint, FLAG_DEFAULT);
				rx += DIGIT_OFFSETS[c + 1] * 10 - DIGIT_OFFSETS[c] * 10;
			}
			rx += kerning;
		}
	}

	/**
	 * draws and scales any bitmap on the surface
	 * @param canvas canvas to draw the bitmap on
	 * @param bitmap target bitmap
	 * @param dx x position on canvas for the bitmap
	 * @param dy y position on canvas for the bitmap
	 * @param dw width of the drawn bitmap
	 * @param dh height of the drawn bitmap
	 * @param sx x offset of top left corner of the region to draw from target bitmap
	 * @param sy y offset of top left corner of the region to draw from target bitmap
	 * @param sw width of the region to draw from the target bitmap
	 * @param sh height of the region to draw from the target bitmap
	 * @param paint paint to draw with, or null
	 * @param align aligned relative to which part of the bitmap
	 */
	public void drawBitmapScaled(Canvas canvas, Bitmap bitmap, int dx, int dy,
			int dw, int dh, int sx, int sy, int sw, int sh, Paint paint, int align) {
		int width = 0, height = 0;
		// Destination size is in 1/60 scale units while the source region is in 1/6 units, so a
		// source of 6 units needs a destination of 60 units to draw at its own size.
		dw = (scale * dw) / 60;
		dh = (scale * dh) / 60;
		sw = (scale * sw) / 6;
		sh = (scale * sh) / 6;
		sx = (scale * sx) / 6;
		sy = (scale * sy) / 6;
		switch (align / 3) {
		default:
		case 0:
			height = 0;
			break;
		case 1:
			height = dh / 2;
			break;
		case 2:
			height = dh;
			break;
		}
		switch (align % 3) {
		default:
		case 0:
			width = 0;
			break;
		case 1:
			width = dw / 2;
			break;
		case 2:
			width = dw;
			break;
		}
		// The anchor shift is subtracted after converting to pixels, so alignment is measured on
		// the scaled destination size.
		dx = (scale * dx) / 60 - width;
		dy = (scale * dy) / 60 - height;
		canvas.drawBitmap(bitmap, new Rect(sx, sy, sx + sw, sy + sh), new Rect(
				dx, dy, dx + dw, dy + dh), paint);
	}

	/**
	 * Draws a region of a bitmap at its own size.
	 * @param canvas
	 * @param bitmap
	 * @param x
	 * @param y
	 * @param srcX
	 * @param srcY
	 * @param srcW
	 * @param srcH
	 * @param paint
	 * @param align
	 */
	public void drawBitmapRegion(Canvas canvas, Bitmap bitmap, int x, int y,
			int srcX, int srcY, int srcW, int srcH, Paint paint, int align) {
		int width = 0, height = 0;
		// Region sizes and offsets are in units of one sixth of scale; with scale 3 a 30 unit tall
		// glyph row becomes 15 pixels, and the destination uses the same pixel size, so the region
		// is drawn unstretched.
		srcW = (scale * srcW) / 6;
		srcH = (scale * srcH) / 6;
		srcX = (scale * srcX) / 6;
		srcY = (scale * srcY) / 6;
		switch (align / 3) {
		default:
		case 0:
			height = 0;
			break;
		case 1:
			height = srcH / 2;
			break;
		case 2:
			height = srcH;
			break;
		}
		switch (align % 3) {
		default:
		case 0:
			width = 0;
			break;
		case 1:
			width = srcW / 2;
			break;
		case 2:
			width = srcW;
			break;
		}
		// Positions are in units where 60 equal one scale step, so x=600 with scale 3 lands at
		// pixel 30 before the anchor shift is subtracted.
		x = (scale * x) / 60 - width;
		y = (scale * y) / 60 - height;
		canvas.drawBitmap(bitmap, new Rect(srcX, srcY, srcX + srcW, srcY + srcH),
				new Rect(x, y, srcW + x, srcH + y), paint);
	}

	/**
	 * Draws a whole bitmap, aligned at the given point.
	 * @param canvas
	 * @param bitmap
	 * @param x
	 * @param y
	 * @param paint
	 * @param align
	 */
	public void drawBitmapAnchored(Canvas canvas, Bitmap bitmap, int x, int y,
			Paint paint, int align) {
		int width = 0, height = 0;
		switch (align / 3) {
		default:
		case 0:
			height = 0;
			break;
		case 1:
			height = bitmap.getHeight() / 2;
			break;
		case 2:
			height = bitmap.getHeight();
			break;
		}
		switch (align % 3) {
		default:
		case 0:
			width = 0;
			break;
		case 1:
			width = bitmap.getWidth() / 2;
			break;
		case 2:
			width = bitmap.getWidth();
			break;
		}
		// The whole bitmap is drawn at its pixel size, so the anchor offsets come from the bitmap
		// itself and are already pixels, unlike the other draw methods.
		x = (scale * x) / 60 - width;
		y = (scale * y) / 60 - height;
		canvas.drawBitmap(bitmap, x, y, paint);
	}

	/**
	 * Draws a bubble, smoothed once it has reached its size limit.
	 * @param canvas
	 * @param bubble
	 * @param cameraY
	 */
	public void drawBubble(Canvas canvas, Bubble bubble, float cameraY) {
		int bitmapSize = 0, spreadSize = 0;
		// The padding added around the bubble sprite depends on whether scale is 3.
		bitmapSize = this.scale == 3 ? 80 : 60;
		spreadSize = this.scale == 3 ? 200 : 180;
		// Smaller bubbles are drawn without filtering; bubbles with maxSize from BUBBLE_LIMIT
		// upward use smoothPaint.
		if (bubble.maxRadius < BUBBLE_LIMIT) {
			if (bubble.mode > 1) {
				drawBitmapScaled(canvas, bubbleSpinesBitmap, (int) bubble.posX,
						(int) (bubble.posY - cameraY),
						(int) (bubble.halfWidth * 2) + spreadSize,
						(int) (bubble.halfHeight * 2) + spreadSize, 0, 0,
						BUBBLE_SIZE, BUBBLE_SIZE, null, FLAG_OFFSET);
			} else {
				drawBitmapScaled(canvas, bubbleShadowBitmap, (int) bubble.posX,
						(int) (bubble.posY - cameraY),
						(int) (bubble.halfWidth * 2) + bitmapSize,
						(int) (bubble.halfHeight * 2) + bitmapSize, 0, 0,
						BUBBLE_SIZE, BUBBLE_SIZE, null, FLAG_OFFSET);
			}
		} else if (bubble.mode > 1) {
			drawBitmapScaled(canvas, bubbleSpinesBitmap, (int) bubble.posX, (int) (bubble.posY - cameraY),
					(int) (bubble.halfWidth * 2) + spreadSize,
					(int) (bubble.halfHeight * 2) + spreadSize, 0, 0,
					BUBBLE_SIZE, BUBBLE_SIZE, smoothPaint, FLAG_OFFSET);
		} else {
			drawBitmapScaled(canvas, bubbleShadowBitmap, (int) bubble.posX, (int) (bubble.posY - cameraY),
					(int) (bubble.halfWidth * 2) + bitmapSize,
					(int) (bubble.halfHeight * 2) + bitmapSize, 0, 0, 
					BUBBLE_SIZE, BUBBLE_SIZE, this.smoothPaint, FLAG_OFFSET);
		}
	}

	/**
	 * Draws flickering sparkles on a bubble for each active marker within
	 * 3000 units above or below it.
	 * @param canvas
	 * @param state
	 * @param bubble
	 * @param cameraY
	 */
	public void drawBubbleSparkles(Canvas canvas, GameState state, Bubble bubble,
			float cameraY) {
		int count = state.markers.size();
		float posY = bubble.posY, top = 0;
		for (int i = 0; i < count; i++) {
			if (((Marker) state.markers.get(i)).isActive()) {
				top = ((Marker) state.markers.get(i)).posY;
				if (top >= posY && top < posY + 3000) {
					// The alpha is random each frame for flicker; its upper bound falls from 512
					// at the bubble to 0 at 3000 units away, clamped to 255, so markers within
					// about 1500 units can reach full brightness.
					int alpha = (int) (Math.random() * (3000 - top + posY) * 512.0 / 3000);
					if (alpha > 255)
						alpha = 255;
					screenPaint.setAlpha(alpha);
					drawBitmapScaled(canvas, blueDownLightBitmap, (int) bubble.posX,
							(int) (bubble.posY - cameraY),
							(int) (bubble.halfWidth * 2),
							(int) (bubble.halfHeight * 2), 0, 0, BUBBLE_SIZE,
							BUBBLE_SIZE, screenPaint, FLAG_OFFSET);
				}
				// A marker exactly at posY satisfies both ranges and draws both sparkle kinds.
				if (top <= posY && top > posY - 3000) {
					int alpha = (int) (Math.random() * (3000 - posY + top) * 512.0 / 3000);
					if (alpha > 255)
						alpha = 255;
					screenPaint.setAlpha(alpha);
					drawBitmapScaled(canvas, blueUpLightBitmap, (int) bubble.posX,
							(int) (bubble.posY - cameraY),
							(int) (bubble.halfWidth * 2),
							(int) (bubble.halfHeight * 2), 0, 0, BUBBLE_SIZE,
							BUBBLE_SIZE, screenPaint, FLAG_OFFSET);
				}
			}
		}
	}

	/**
	 * Draws one frame for the current mode of the game.
	 * @param canvas
	 * @param world
	 * @param controls
	 */
	public void drawFrame(Canvas canvas, GameState world, BubbleState controls) {
		if (world.screenState == GameState.STATE_SPLASH
				|| world.screenState == GameState.STATE_MENU) {
			this.splashRenderer.draw(this, world, canvas);
		} else if (world.screenState == GameState.STATE_PLAY) {
			// Screens (state 100 and up) use the menu screen renderer; play and pause use the level
			// renderer; any other phase draws neither but still draws the overlays below.
			if (world.state >= GameState.STATE_LIMIT)
				this.menuScreenRenderer.draw(this, world, canvas);
			else if (world.state == GameState.ACTION_SHOOT || 
					world.state == GameState.ACTION_PAUSE)
				this.levelRenderer.draw(this, world, canvas);
			if (world.shotController.active) {
				drawBitmapScaled(canvas, this.blackBitmap, 0, 0, world.cellWidth, 
						world.cellHeight, 0, 0, 6, 6, null, FLAG_DEFAULT);
				world.gameMenuRenderer.draw(canvas, this.scale, world, controls);
			}
			world.buttonRenderer.draw(canvas, world);
			world.bitmaps.refresh(this);
		}
	}

	/**
	 * Sets the state and controls that onDraw renders.
	 * @param worldState
	 * @param bubbleState
	 */
	public void setModels(GameState worldState, BubbleState bubbleState) {
		this.world = worldState;
		this.controls = bubbleState;
	}

	/**
	 * Draws a randomly chosen, randomly sized pop particle over a bubble.
	 * @param canvas
	 * @param bubble
	 * @param cameraY
	 */
	public void drawShockParticle(Canvas canvas, Bubble bubble, float cameraY) {
		// Alpha is random in 155 to 254, size is 2 to 4 times the radius, and one of four particle
		// frames is picked.
		this.screenPaint.setAlpha((int) (100.0 * Math.random() + 155));
		float variance = 2.0F + 2.0F * (float) Math.random();
		int sX = PARTICLE_SIZE * (int) (4 * Math.random());
		drawBitmapScaled(canvas, this.bubbleShockBitmap, (int) bubble.posX,
				(int) (bubble.posY - cameraY), (int) (bubble.halfWidth
						* variance), (int) (bubble.halfHeight * variance), sX, 0,
				PARTICLE_SIZE, PARTICLE_SIZE, this.screenPaint, FLAG_OFFSET);
	}

	/**
	 * Draws a pair of glyphs on a bubble, chosen by its kind and state. Does
	 * NOT draw the bubble itself.
	 * @param canvas
	 * @param world
	 * @param bubble
	 * @param cameraY
	 */
	public void drawBubbleIcons(Canvas canvas, GameState world, Bubble bubble,
			float cameraY) {
		int leftFrame = 0, starFrame = 21, rightFrame = 13;
		if (bubble.type == Bubble.KIND_EMPTY)
			return;
		int offsetY, frame;
		if (bubble.type == Bubble.KIND_FALLING) {
			// Falling speed picks frames 0 to 6; a speed of 0 gives frame 3, and each 50 units of
			// upward speed moves one frame higher.
			int count = (int) (-bubble.speedY / 50.0F + 3.5F);
			if (count >= 0)
				leftFrame = (count > 6 ? 6 : count);
			offsetY = 30;
			frame = leftFrame;
		} else if (bubble.type == Bubble.KIND_SHOOTER) {
			offsetY = 30;
			frame = 13;
			leftFrame = 13;
		} else if (bubble.type >= Bubble.TYPE_PATH) {
			int blinkFrame;
			if (bubble.type == Bubble.KIND_PULSE) {
				blinkFrame = (int) (bubble.lifeTimer / 3.0F) % 7 != 0
						&& (int) (bubble.lifeTimer / 2.0F) % 9 != 0 ? 21 : 15;
				if (!bubble.attracted && bubble.radius == bubble.maxRadius) {
					frame = 22;
				} else {
					frame = 22;
					blinkFrame = 21;
				}
			} else {
				frame = 22;
				blinkFrame = 21;
			}
			if (bubble.type == Bubble.KIND_STAR) {
				int lookFrame;
				if (bubble.attracted) {
					lookFrame = 15;
				} else if (world.aimBubble != null) {
					// look towards the launch bubble
					lookFrame = (int) ((world.aimBubble.posX - bubble.posX) / 750.0F) * 2 + 21;
					if (lookFrame < 17)
						lookFrame = 17;
					else if (lookFrame > 25)
						lookFrame = 25;
				} else {
					lookFrame = 21;
				}
				if (!bubble.returning)
					starFrame = lookFrame;
				frame = starFrame + 1;
			} else {
				starFrame = blinkFrame;
			}
			leftFrame = starFrame;
			offsetY = -30;
		} else {
			if (world.aimBubble != null) {
				// With no launch bubble the middle frame 1 is used; otherwise distance in steps of
				// 500 picks 0 to 2, and base frames 7, 9 or 11 alternate with the next frame as
				// animTime advances.
				int count = (int) ((world.aimBubble.posX - bubble.posX) / 500.0F + 1.5F);
				if (count >= 0)
					leftFrame = (count > 2 ? 2 : count);
			} else {
				leftFrame = 1;
			}
			int base = leftFrame * 2 + 7;
			frame = (int) (world.animTime / 2.0F) % 2 + base;
			if (bubble.posY < world.cellHeight / 2) {
				offsetY = -60;
				leftFrame = frame;
			} else {
				offsetY = 60;
				leftFrame = frame;
			}
		}
		int shiftY = offsetY - (int) (bubble.speedX / 6.0F);
		float radius = bubble.halfWidth;
		if (radius > bubble.maxRadius) {
			radius = bubble.maxRadius;
		}
		// Young bubbles keep frame 13 on the left, and the right glyph stays at 13 until the
		// bubble ages.
		if (bubble.lifeTimer < Bubble.AGE_THRESHOLD) {
			leftFrame = 13;
		} else {
			rightFrame = frame;
		}
		if (bubble.popping) {
			// Popping bubbles with maxSize under 200 draw no glyphs at all.
			if (bubble.maxRadius < 200.0F) {
				return;
			}
			leftFrame = 14;
			rightFrame = 14;
		}
		drawGlyphAt(canvas, bubble.posX - radius * 0.4F, bubble.posY
				- shiftY - cameraY, leftFrame);
		drawGlyphAt(canvas, radius * 0.4F + bubble.posX, bubble.posY
				- shiftY - cameraY, rightFrame);
	}
	
	/**
	 * Draws a frame through the surface holder. If the size has changed, the
	 * display size is updated first.
	 * @param world 
	 * @param controls
	 */
	public void renderFrame(GameState world, BubbleState controls) {
		// The size flag is cleared before the display size is applied, so a size change arriving
		// meanwhile triggers another update on the next frame.
		if (this.sizeChanged) {
			this.sizeChanged = false;
			world.setDisplaySize(this.getContext(), this.viewWidth, this.viewHeight);
			world.sizeFixed = true;
		}
		// Frames are skipped while the surface is invalid or cannot be locked; a locked canvas is
		// always posted, even if drawing threw.
		if (this.holder.getSurface().isValid()) {
			Canvas canvas = this.holder.lockCanvas(null);
			if (canvas != null) {
				try {
					drawFrame(canvas, world, controls);
				} catch (Exception e) {}
				this.holder.unlockCanvasAndPost(canvas);
			}
		}
		this.needsRedraw = true;
	}

	/**
	 * Draws a bubble's outline, smoothed once it has reached its size limit.
	 * @param canvas
	 * @param bubble
	 * @param cameraY
	 */
	public void drawBubbleOutline(Canvas canvas, Bubble bubble, float cameraY) {
		if (bubble.maxRadius < BUBBLE_LIMIT) {
			drawBitmapScaled(canvas, this.bubbleBitmap, (int) bubble.posX, (int) (bubble.posY - cameraY), (int) (bubble.halfWidth * 2),
					(int) (bubble.halfHeight * 2), 0, 0, BUBBLE_SIZE, BUBBLE_SIZE, null, FLAG_OFFSET);
		} else {
			drawBitmapScaled(canvas, this.bubbleBitmap, (int) bubble.posX, (int) (bubble.posY - cameraY), (int) (bubble.halfWidth * 2),
					(int) (bubble.halfHeight * 2), 0, 0, BUBBLE_SIZE, BUBBLE_SIZE, this.smoothPaint, FLAG_OFFSET);
		}
	}

	/*
	 * Used when drawing goes through the view instead of the surface holder.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// When drawing goes through the surface holder, this does nothing.
		if (this.useCanvasDraw) {
			if (this.sizeChanged) {
				this.sizeChanged = false;
				// world must be set through setModels before the first onDraw.
				this.world.setDisplaySize(this.getContext(), this.viewWidth, this.viewHeight);
				this.world.sizeFixed = true;
			}
			try {
				drawFrame(canvas,this.world, this.controls);
			} catch (Exception e) {}
			this.needsRedraw = true;
		}
	}

	/**
	 * Remembers the new size; the display size is updated before the next
	 * frame is drawn.
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a flag is set here because the display size is applied on the drawing path, before
		// the next frame.
		this.sizeChanged = true;
		this.viewWidth = w;
		this.viewHeight = h;
	}
	
} // end of Lavaview
