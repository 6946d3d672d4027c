/*
 * Produces the bitmaps the game draws, both by decoding drawables and by generating textures pixel
 * by pixel, and moves level, progress and settings data between files and the shared GameState.
 * Most loaders first call setDensity with constants.columns, so decodes scale by columns/6 against
 * a target density of 240. loadLevelHeights reads a pack's table into levelData. loadLevel then
 * parses one level file into GameState's object lists and calls loadGameBitmaps, which rebuilds
 * the bubble, reflection and noise textures from that level's row whenever the cached indices
 * differ. The recycle methods free bitmaps held in LavaView and set cache indices to -1 so the
 * next load decodes again; settings and progress are written and read back byte by byte in one
 * fixed order.
 */
package com.garnobex.lavabubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.garnobex.lavabubble.objects.Anchor;
import com.garnobex.lavabubble.objects.Barrier;
import com.garnobex.lavabubble.objects.Bolt;
import com.garnobex.lavabubble.objects.Bonus;
import com.garnobex.lavabubble.objects.Bubble;
import com.garnobex.lavabubble.objects.Marker;
import com.garnobex.lavabubble.objects.MovingWall;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Loads and generates bitmaps, and reads and writes level, progress and settings files

public class BitmapLoader {

	// references to the bitmap holder, the game state and the sound manager
	private LavaView imageCache;
	/**
	 * Shared game state. Level geometry, the object lists, the cached texture indices and the
	 * levelData table are all read and written through it.
	 */
	private GameState constants;
	/**
	 * Used only at the end of loadLevel, to start the music for the state just loaded.
	 */
	private SoundManager soundManager;

	// contains the last-loaded background ID
	private int currentBackgroundId;

	/**
	 * Static, so it is shared by every instance. loadLabels compares the pack index with it to
	 * skip a decode, and the constructor, recycleButtons and recycleAll set it to -1 so the next
	 * loadLabels call decodes again.
	 */
	public static int cachedPackIndex;

	// sprinkler bubble positions, three values per bubble: x / 20, y / 20, size / 10
	private static final char startPositions[] = {
		10,	5,	40,
		35,	4,	35,
		64,	0,	45,
		95,	0,	40,
		127,5,	40,
		160,2,	40,
		185,6,	40,
	};
	/**
	 * Same three-value layout as startPositions, for the seven bubbles at the far end. Here the y
	 * value is measured up from bottomBound instead of down from the top.
	 */
	private static final char endPositions[] = {
		15,	3,	40,
		45,	6,	35,
		70,	1,	40,
		100,0,	45,
		130,4,	35,
		155,1,	40,
		180,5,	40,
	};

	// decoding options for the various bitmaps

	// opaque RGB_565 bitmaps
	private BitmapFactory.Options bubbleOptions;
	// ARGB_4444 on old devices, ARGB_8888 otherwise
	public BitmapFactory.Options fastOptions;
	// full ARGB_8888 bitmaps
	public BitmapFactory.Options argbOptions;

	// brick images available to game
	private static final int brickIds[] = {
		R.drawable.brick0,
		R.drawable.brick1,
	};
	// sky images available to game
	private static final int skyIds[] = {
		R.drawable.sky0,
		R.drawable.sky1,
		R.drawable.sky2,
		R.drawable.sky3,
		R.drawable.sky4,
		R.drawable.sky5,
		R.drawable.sky0,
		R.drawable.sky7,
		R.drawable.sky8,
	};
	// level selection background
	private static final int selectIds[] = {
		R.drawable.selectpack,
		R.drawable.selectlevel,
	};
	/**
	 * Chosen by loadLabels in place of selectIds when prefix is non-zero. Both tables are indexed
	 * by the same pack number, so they must keep the same length and order.
	 */
	private static final int selectIdsRu[] = {
		R.drawable.selectpack_ru,
		R.drawable.selectlevel_ru,
	};

	/**
	 * Only stores references and prepares the three decode option sets; no bitmap is decoded here.
	 * inDensity stays unset until setDensity runs, which most load methods do first.
	 */
	public BitmapLoader(LavaView images, SoundManager soundManager, GameState gameInstance) {
		imageCache = images;
		constants = gameInstance;
		this.soundManager = soundManager;

		// no backgrounds have been loaded yet
		currentBackgroundId = 0;

		// no level pack is cached yet
		cachedPackIndex = -1;

		// The config picked here affects fastOptions only; the other two option sets fix their
		// config explicitly.
		Bitmap.Config config;
		if (Build.VERSION.SDK_INT < 19)
				config = Bitmap.Config.ARGB_4444;
			else
				config = Bitmap.Config.ARGB_8888;

		bubbleOptions = new BitmapFactory.Options();
		bubbleOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		bubbleOptions.inDither = true;
		// All three sets share a target density of 240. setDensity's inDensity of 1440/columns
		// makes the scale 240/inDensity, so columns of 6 decode at native size and columns of 4 at
		// two thirds.
		bubbleOptions.inTargetDensity = 240;

		fastOptions = new BitmapFactory.Options();
		fastOptions.inPreferredConfig = config;
		fastOptions.inDither = true;
		fastOptions.inTargetDensity = 240;

		argbOptions = new BitmapFactory.Options();
		argbOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		argbOptions.inTargetDensity = 240;

	}


	// creates a noise texture of half the given size
	private Bitmap renderNoiseTexture(int seed, int width, int height, int red1, int green1, int blue1, int red2, int green2, int blue2) {
		// 200 color levels
		int[] redArray = new int[200];
		int[] greenArray = new int[200];
		int[] blueArray = new int[200];

		// gradient there and back
		for (int i = 0; i < 100; i++) {
			// Entry i blends colour1 into colour2 as i runs 0..99, weighted (99-i) and i over 100,
			// so the ends reach only 99% of each colour. For example, red1 200 and red2 0 give 198
			// at i=0 and 0 at i=99. The mirror copy makes entries 100..199 run back again, so
			// levels taken modulo 200 meet without a seam.
			redArray[i] = (red1 * (99 - i) + red2 * i) / 100;
			redArray[199 - i] = redArray[i];
			greenArray[i] = (green1 * (99 - i) + green2 * i) / 100;
			greenArray[199 - i] = greenArray[i];
			blueArray[i] = (blue1 * (99 - i) + blue2 * i) / 100;
			blueArray[199 - i] = blueArray[i];
		}

		// main halved dimensions
		int longside = width / 2;
		int shortside = height / 2;
		// quarters of the halved dimensions
		int quarterLong = longside / 4;
		int quarterShort = shortside / 4;
		// sixteenths of the halved dimensions
		int longEighth = longside / 16;
		// Example: a width of 640 gives longside 320, quarterLong 80 and longEighth 20. The
		// 20-wide seed block grows to 80 after the first zoom by four and to 320 after the second,
		// so the two zoom passes depend on these exact ratios.
		int shortEighth = shortside / 16;

		// intermediate array holding color levels
		int[] intArray = new int[longside * shortside];

		// xpix and previous feed each result back into the next cosine, so the seed block is a
		// fixed chain for a given seed and size. cos+1 lies in 0..2, which gives levels 0..800.
		int xpix = 1, previous = 1;
		// fill the top left corner with pseudo random levels
		for (int y = 0; y < shortEighth; y++)
			for (int x = 0; x < longEighth; x++) {
				double damp = Math.cos(xpix * x + previous * y + previous + x + previous * seed) + 1d;
				xpix = (int)(damp * 400d);
				intArray[y * longside + x] = xpix;
				previous = xpix;
			}
		// zoom top left corner four times
		for (int y = quarterShort-1; y >= 0; y--) {
			// Runs from the far corner back toward the origin. Each source cell (y/4, x/4) is
			// never right of or below its target, so it is read before this loop overwrites it; a
			// forward loop would copy values that were already zoomed.
			for (int x = quarterLong-1; x >= 0; x--) {
				intArray[y * longside + x] = intArray[y / 4 * longside + x / 4];
			}
		}

		// smooth the zoomed area several times
		for (int repeat = 0; repeat < 3; repeat++) {
			// Each cell becomes the mean of its four neighbours, leaving out itself. The update is
			// in place, so cells already visited feed later ones, and the reverse pass that
			// follows repeats the average from the opposite corner. Horizontal neighbours wrap
			// over the full longside row, while vertical ones wrap within quarterShort.
			for (int y = 0; y < quarterShort; y++)
				for (int x = 0; x < quarterLong; x++) {
					intArray[y * longside + x] = (
						intArray[((x + 1) % longside) + y * longside]
						+ intArray[((y + 1) % quarterShort) * longside + x]
						+ intArray[((x - 1 + longside) % longside) + y * longside]
						+ intArray[((y - 1 + quarterShort) % quarterShort) * longside + x]
						) / 4;
				}

			for (int y = quarterShort - 1; y >= 0; y--) {
				for (int x = quarterLong - 1; x >= 0; x--) {
					intArray[y * longside + x] = (
							intArray[((x + 1) % longside) + y * longside]
							+ intArray[((y + 1) % quarterShort) * longside + x]
							+ intArray[((x - 1 + longside) % longside) + y * longside]
							+ intArray[((y - 1 + quarterShort) % quarterShort) * longside + x]
							) / 4;
				}
			}

		}

		// zoom the quarter to the whole area
		for (int y = shortside-1; y >= 0; y--) {
			// Same back-to-front copy as the first zoom, now spreading the smoothed quarter over
			// the whole halved area in four-by-four blocks.
			for (int x = longside-1; x >= 0; x--) {
				intArray[y * longside + x] = intArray[y / 4 * longside + x / 4];
			}
		}

		// smooth again several times
		for (int repeat = 0; repeat < 3; repeat++) {
			// Same two-direction averaging over the whole area, this time with both axes wrapping
			// over the full halved size, which blurs the block edges left by the zoom.
			for (int y = 0; y < shortside; y++)
				for (int x = 0; x < longside; x++) {
					intArray[y * longside + x] = (
							intArray[((x + 1) % longside) + y * longside]
									+ intArray[((y + 1) % shortside) * longside + x]
									+ intArray[((x - 1 + longside) % longside) + y * longside]
									+ intArray[((y - 1 + shortside) % shortside) * longside + x]
					) / 4;
				}

			for (int y = shortside - 1; y >= 0; y--) {
				for (int x = longside - 1; x >= 0; x--) {
					intArray[y * longside + x] = (
							intArray[((x + 1) % longside) + y * longside]
									+ intArray[((y + 1) % shortside) * longside + x]
									+ intArray[((x - 1 + longside) % longside) + y * longside]
									+ intArray[((y - 1 + shortside) % shortside) * longside + x]
					) / 4;
				}
			}

		}

		// map levels to gradient colors
		for (int y = 0; y < shortside; y++) {
			for (int x = 0; x < longside; x++) {
				// Levels stay non-negative because the seeds are non-negative and averaging keeps
				// them so; % 200 folds levels up to 800 through the gradient four times. Alpha
				// 0x18 is 24 of 255. The red table lands in the lowest byte, which Android's ARGB
				// ints read as blue, and the blue table lands in the red byte.
				intArray[y * longside + x] = 0x18000000 + redArray[intArray[y * longside + x] % 200] + greenArray[intArray[y * longside + x] % 200] * 0x100 + blueArray[intArray[y * longside + x] % 200] * 0x10000;
			}
		}

		// The result is longside by shortside, which is half the requested width and half the
		// height.
		Bitmap bmResult = Bitmap.createBitmap(intArray, 0, longside, longside, shortside, Bitmap.Config.ARGB_8888);
		return bmResult;
	}

	/**
	 * Recolours the bubble drawable with a three-stop gradient. Each pixel's green value sets its
	 * place: colour a at 0, colour b at 128, and approaching colour c at 255, while alpha is
	 * copied unchanged. Example with createDefaultBubbleTexture's colours: green 64 gives a green
	 * channel of 180 + 30*64/128 = 195. Channels stay within 0..255 when all nine inputs do.
	 */
	private Bitmap renderBubbleTexture(Context context, int ar, int ag, int ab, int br, int bg, int bb, int cr, int cg, int cb) {
		Bitmap bmBubble = BitmapFactory.decodeResource(context.getResources(), R.drawable.bubble, bubbleOptions);
		int imageWidth = bmBubble.getWidth();
		int imageHeight = bmBubble.getHeight();
		int length = imageWidth * imageHeight;
		int[] intArray = new int[length];
		bmBubble.getPixels(intArray, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		// The pixels are already copied into intArray, so the decoded source bitmap is no longer
		// needed.
		bmBubble.recycle();
		for (int i = 0; i < length; i++) {
			// extracts alpha
			int alpha = intArray[i] & 0xFF000000;
			// green channel selects the position in the three color gradient
			int hue = (intArray[i] & 0x00FF00) >> 8;
			int red, green, blue;
			if (hue < 128) {
				red = ar + (br - ar) * hue / 128;
				green = ag + (bg - ag) * hue / 128;
				blue = ab + (bb - ab) * hue / 128;
			} else {
				red = br + (cr - br) * (hue - 128) / 128;
				green = bg + (cg - bg) * (hue - 128) / 128;
				blue = bb + (cb - bb) * (hue - 128) / 128;
			}
			// combine result
			intArray[i] = alpha + red * 0x10000 + green * 0x100 + blue;
		}
		Bitmap bmResult = Bitmap.createBitmap(intArray, 0, imageWidth, imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		return bmResult;
	}

	// cuts a strip out of the given bitmap and rotates it
	private Bitmap renderWaveStrip(Context context, Bitmap bmReflect, int offset, int density) {
		if (bmReflect != null) {
			// At density 6 the strip is 18 pixels by BAR_MAX. Other densities scale both sides by
			// density/6, the same factor setDensity gives the decodes.
			int texWidth = 18 * density / 6;
			int texHeight = LavaView.BAR_MAX * density / 6;

			int length = texWidth * texHeight;
			int[] intArray = new int[length];
			int[] intArray2 = new int[length];

			// Reads a region texHeight wide and texWidth tall, starting at x 120*density/6 and at
			// row offset*18*density/6, so each offset step moves down one strip. getPixels throws
			// IllegalArgumentException if the region runs past the source bitmap.
			bmReflect.getPixels(intArray, 0, texHeight, 120 * density / 6, offset * 18 * density / 6, texHeight, texWidth);

			// swap rows and columns
			for (int x = 0; x < texWidth; x++)
				for (int y = 0; y < texHeight; y++)
					intArray2[y * texWidth + x] = intArray[x * texHeight + y];

			// After the transpose the horizontal source band stands upright, texWidth wide and
			// texHeight tall.
			Bitmap bmWaveStrip = Bitmap.createBitmap(intArray2, 0, texWidth, texWidth, texHeight, Bitmap.Config.ARGB_8888);
			return bmWaveStrip;
		} else
			return null;
	}

	/**
	 * Turns the sky into a tinted reflection, half as wide as side and half as tall as the sky.
	 * The image is grayed and box-blurred, then sampled through an arcsine curve across the width
	 * and through row pairs down the height. Each sample is brightened with a sine and scaled by
	 * the red, green and blue factors.
	 */
	private Bitmap createBlurredReflection(Bitmap bitmap, int side, int red, int green, int blue) {
		int shift;
		int shifted;
		int lean;
		int intensity;
		int x, y, x1, x2;
		int y1;
		int y2;
		int row1, row2;
		int power;
		int hue;
		int index;
		int bright1, bright2, brightness;
		int valueRed, valueGreen, valueBlue;

		int half = side / 2;
		int quarter = half / 2;
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();
		// dual treats the source as two copies side by side; a column that falls in the second
		// copy is read from rows shifted down by half the image height.
		int dual = imageWidth * 2;
		int halfheight = imageHeight / 2;
		int[] src = new int[imageWidth * imageHeight];
		bitmap.getPixels(src, 0, imageWidth, 0, 0, imageWidth, imageHeight);

		// convert to gray levels
		for (y = 0; y < imageHeight; y++)
			for (x = 0; x < imageWidth; x++) {
				index = y * imageWidth + x;
				hue = src[index] & 0xFFFFFF;
				// hue>>16 is red because the alpha byte was masked off. The sum of the three
				// channels divided by 3 gives a gray level of 0..255.
				power = (hue >> 16) + ((hue & 0xFF) + (hue >> 8 & 0xFF));
				src[index] = power / 3;
			}

		// blur image with box matrix
		for (y = 1; y < imageHeight - 1; y++)
			for (x = 1; x < imageWidth - 1; x++) {
				index = y * imageWidth + x;
				// Averages the four neighbours, not the pixel itself, in place and in forward
				// order, so the left and upper neighbours are already blurred. The one-pixel
				// border is skipped so every index stays inside the image.
				src[index] = (src[(x + 1) + y * imageWidth] + src[(x - 1) + y * imageWidth] + src[x + y * imageWidth + imageWidth] + src[x + y * imageWidth - imageWidth]) / 4;
			}

		// wrap the image around a sphere
		int[] dest = new int[half * halfheight];
		for (y = 0; y < halfheight; y++) {
			y1 = y * 2;
			y2 = y1 + 1;
			for (x = 0; x < half; x++) {
				// The asin argument runs from about 1 at x=0 to -1 at x=half, so the source column
				// goes from about 2.57*half down to about -0.57*half, moving fastest near the
				// edges as on a sphere. Adding imageWidth*4 keeps the value positive before %
				// dual, as long as the curve stays within four widths of zero.
				shifted = ((int) (Math.asin((0.0F + half - x - quarter) / half * 2.0F) * half + half) + imageWidth * 4) % dual;
				shift = (shifted + 1) % dual;
				// A column in the second copy (shifted >= imageWidth) adds halfheight to its row.
				// shift is the next column over, used for the second sample.
				lean = shifted / imageWidth % 2 * halfheight;
				intensity = shift / imageWidth % 2 * halfheight;
				x1 = shifted % imageWidth;
				x2 = shift % imageWidth;
				// Rows 2y and 2y+1 are sampled, which halves the height. % imageHeight wraps rows
				// that the half-height offset pushes past the bottom.
				row1 = (lean + y1) % imageHeight;
				row2 = (intensity + y2) % imageHeight;
				bright1 = src[row1 * imageWidth + x1];
				bright2 = src[row2 * imageWidth + x2];
				// The first and last terms read the same pixels as bright1 and bright2, so this is
				// simply their mean. sin(pi*g/512) maps gray 0..255 onto 0..254 along a curve that
				// lifts mid-tones; for example, g 128 gives sin(pi/4)*255 = 180.
				brightness = (int)(Math.sin(Math.PI * ((src[x1 + row1 * imageWidth] + (bright1 + bright2) + src[x2 + row2 * imageWidth]) / 4) / 512.0) * 255.0);

				// The factors arrive as levelData values doubled, up to 510 for byte-sized
				// entries, so products can pass 255 and are capped. Example: brightness 180 with a
				// factor of 300 gives 180*300/256 = 210.
				valueBlue = brightness * blue / 256;
				if (valueBlue > 255)
					valueBlue = 255;
				valueGreen = brightness * green / 256;
				if (valueGreen > 255)
					valueGreen = 255;
				valueRed = brightness * red / 256;
				if (valueRed > 255)
					valueRed = 255;
				// Subtracting 0x1000000 makes the int 0xFF000000 plus the channels, so every pixel
				// is fully opaque, with red in bits 16-23 and blue in the low byte.
				dest[y * half + x] = valueBlue - 0x1000000 + valueGreen * 0x100 + 0x10000 * valueRed;
			}
		}

		Bitmap bmReflect = Bitmap.createBitmap(dest, 0, half, half, halfheight, Bitmap.Config.ARGB_8888);
		return bmReflect;
	}

	// RGB lamp with the red channel as gray
	private Bitmap createRgbLampBitmap(Context context) {
		Bitmap bmRgbLamp = BitmapFactory.decodeResource(context.getResources(), R.drawable.rgblamp, argbOptions);
		int imageWidth = bmRgbLamp.getWidth();
		int length = imageWidth * bmRgbLamp.getHeight();
		int[] intArray = new int[length];
		bmRgbLamp.getPixels(intArray, 0, imageWidth, 0, 0, imageWidth, bmRgbLamp.getHeight());
		int[] intArray2 = new int[length];
		int value;

		for (int i = 0; i < length; i++) {
			value = intArray[i];
			int red = (value & 0xFF0000) >> 16;
			// red channel is copied to all three channels
			intArray2[i] = (red << 16) + ((value & 0xFF000000) + red + (red << 8));
		}

		// The source is recycled only after createBitmap has copied the pixels, and its height is
		// still read on this line, so the recycle must stay after it.
		Bitmap bmResult = Bitmap.createBitmap(intArray2, 0, imageWidth, imageWidth, bmRgbLamp.getHeight(), Bitmap.Config.ARGB_8888);
		bmRgbLamp.recycle();
		return bmResult;
	}

	// combine two lines of the lamp into red, green and blue strips
	private Bitmap createRgbStripBitmap(Context context) {
		Bitmap bmRgbLamp = BitmapFactory.decodeResource(context.getResources(), R.drawable.rgblamp, argbOptions);
		int imageWidth = bmRgbLamp.getWidth();
		// Each output row is three source widths long, split into a red third, a green third and a
		// blue third.
		int lineWidth = imageWidth * 3;
		int length = imageWidth * 2;
		int height = bmRgbLamp.getHeight();
		int[] intArray = new int[imageWidth * height];
		// The four row limits are fixed fractions of a height of 186. At height 186 the left band
		// is rows 48..127 (80 rows) and the right band rows 60..153 (94 rows), so the result is
		// 174 rows tall.
		int leftTop = height * 48 / 186;
		int leftBottom = height * 128 / 186;
		int rightTop = height * 60 / 186;
		int rightBottom = height * 154 / 186;
		int value;

		bmRgbLamp.getPixels(intArray, 0, imageWidth, 0, 0, imageWidth, height);

		int[] intLeds = new int[(leftBottom - leftTop + rightBottom - rightTop) * lineWidth];

		int alpha, blue;
		for (int x = 0; x < imageWidth; x++) {
			for (int y = leftTop; y < leftBottom; y++) {
				value = intArray[y * imageWidth + x];
				alpha = value & 0xFF000000;
				// The left band uses the source's blue channel as its level.
				blue = value & 0xFF;
				// The offset length (two widths) is the blue third, imageWidth is the green third,
				// and no offset is the red third. Each copy keeps the source alpha.
				intLeds[x + (y - leftTop) * lineWidth + length] = alpha + blue;
				intLeds[x + (y - leftTop) * lineWidth + imageWidth] = alpha + (blue << 8);
				intLeds[x + (y - leftTop) * lineWidth] = alpha + (blue << 16);
			}
			for (int y = rightTop; y < rightBottom; y++) {
				value = intArray[y * imageWidth + x];
				alpha = value & 0xFF000000;
				// The right band uses the green channel instead, and its rows are stacked below
				// the left band's rows.
				blue = (value & 0xFF00) >> 8;
				intLeds[x + (y - rightTop + leftBottom - leftTop) * lineWidth + length] = alpha + blue;
				intLeds[x + (y - rightTop + leftBottom - leftTop) * lineWidth + imageWidth] = alpha + (blue << 8);
				intLeds[x + (y - rightTop + leftBottom - leftTop) * lineWidth] = alpha + (blue << 16);
			}
		}

		Bitmap bmResult = Bitmap.createBitmap(intLeds, 0, lineWidth, lineWidth, rightBottom - rightTop + leftBottom - leftTop, Bitmap.Config.ARGB_8888);
		bmRgbLamp.recycle();
		return bmResult;
	}

	// recycles the temporary bitmap and the background
	public void recycleTempBitmaps() {
		// The fields keep their references after recycle; loadPreview and loadMenuBitmaps replace
		// them with new bitmaps.
		if (imageCache.packPreviewBitmap != null) imageCache.packPreviewBitmap.recycle();
		if (imageCache.background != null) imageCache.background.recycle();
	}

	// set source density for the following bitmap loads
	public void setDensity(int density) {
		// A density of 0 is skipped, which avoids dividing by zero and leaves the previous
		// inDensity in place. Example: 6 gives 1440/6 = 240, equal to the target, so there is no
		// scaling.
		if (density != 0) {
			bubbleOptions.inDensity = 1440 / density;
			fastOptions.inDensity = 1440 / density;
			argbOptions.inDensity = 1440 / density;
		}

	}

	/**
	 * Builds bubbleBitmap from fixed colours instead of a levelData row, so it needs no loaded
	 * pack.
	 */
	public void createDefaultBubbleTexture(Context context) {
		// bubble texture with preset colors
		imageCache.bubbleBitmap = renderBubbleTexture(context, 255, 180, 0, 255, 210, 0, 255, 255, 0);

		// force the level textures to be rebuilt on the next level load
		constants.cachedLevelIndex = -1;
	}

	// rate dialog buttons
	public void loadButtonBitmaps(Context context, int prefix) {
		// prefix 0 picks the base drawables and any other value picks the _ru variants. Density is
		// set first so these buttons scale like the other UI decodes.
		setDensity(constants.columns);
		imageCache.rateNowBitmap = BitmapFactory.decodeResource(context.getResources(), prefix == 0 ? R.drawable.buttonratenow : R.drawable.buttonratenow_ru, argbOptions);
		imageCache.laterBitmap = BitmapFactory.decodeResource(context.getResources(), prefix == 0 ? R.drawable.buttonlater : R.drawable.buttonlater_ru, argbOptions);
		imageCache.noThanksBitmap = BitmapFactory.decodeResource(context.getResources(), prefix == 0 ? R.drawable.buttonnothanks : R.drawable.buttonnothanks_ru, argbOptions);

	}


	// load level from file
	public void loadLevel(Context context, int levelIndex, int packIndex) {

		// default start side, a special bubble may change it
		constants.side = GameState.SIDE_RIGHT;

		// clean all previous data because new will be loaded
		constants.bubbles.clear();
		constants.markers.clear();
		constants.bonuses.clear();
		constants.movingWalls.clear();
		constants.bolts.clear();
		constants.barriers.clear();

		InputStream datafile;
		int value1, value2, value3, value4, value5;

		try {
			// Level files live in assets at levels/<pack>/<level>. If opening fails, the lists
			// stay empty, the header fields keep their previous values, and the rest of the method
			// still runs.
			datafile = context.getAssets().open("levels/" + packIndex +"/" + levelIndex + "");
			try {
				// scan byte by byte
				value1 = datafile.read();
				// Multi-byte fields in this format are little-endian, low byte first, and
				// distances are stored divided by 20. Example: bytes 100 and 1 give (100+256)*20 =
				// 7120.
				value2 = datafile.read();
				constants.bottomBound = (value1 + value2 * 0x100) * 20;
				constants.barrierWidth = datafile.read() * 20;
				// leftBound centres barrierWidth on cellWidth and then shifts it 320 to the left;
				// the check below moves it right so rightBound is at least cellWidth - MAX_SCORE.
				// Example with cellWidth 1280 and barrierWidth 400: leftBound is 640-320-200 = 120
				// and rightBound 520 before the check.
				constants.leftBound = constants.cellWidth / 2 - 320 - constants.barrierWidth / 2;
				if (constants.barrierWidth + constants.leftBound < constants.cellWidth - GameState.MAX_SCORE)
					constants.leftBound += constants.cellWidth - GameState.MAX_SCORE - constants.barrierWidth - constants.leftBound;
				constants.rightBound = constants.barrierWidth + constants.leftBound;
				
				// A single byte, so 0..255; at end of file read() returns -1 and timeLeft becomes
				// -1.
				constants.timeLeft = datafile.read();

				// read bubbles and the points of each of them
				value1 = datafile.read();
				// Each bubble record is five bytes, then a point count, then four bytes per point.
				// A count of -1 at end of file skips the loop.
				for (int bcount = 0; bcount < value1; bcount++) {
					int kind = datafile.read();
					int bubbleX = datafile.read(), bubbleY = datafile.read();
					int movementX = datafile.read(), movementY = datafile.read();
					// Positions are stored divided by 10. The speed argument is 4/(movementX+1),
					// so 0 gives 4 and 3 gives 1; the angle is pi*movementY/128, so 64 gives pi/2.
					constants.bubbles.add(new Bubble(kind, 1f, bubbleX * 10, bubbleY * 10, 1, 4f / (movementX + 1f), (float)(Math.PI * movementY / 128)));
					int points = datafile.read();
					for (int i = 0; i < points; i++) {
						value2 = datafile.read();
						value3 = datafile.read();
						value4 = datafile.read();
						value5 = datafile.read();
						// Point x is measured leftward from rightBound, and y is a little-endian
						// pair times 20. The last byte divides 2000, so it must be non-zero (40
						// gives 50); a zero raises ArithmeticException, which the IOException
						// handlers here do not catch.
						constants.bubbles.get(constants.bubbles.size() - 1).spawn(constants.rightBound - value2 * 20, (value3 + value4 * 256) * 20, 2000 / value5);
					}
					// the special bubble decides the start side
					if (kind == Bubble.KIND_SPECIAL)
						constants.side = constants.bubbles.get(constants.bubbles.size() - 1).coords[1] > constants.bottomBound / 2;
				}

				// markers, bonuses, moving walls, bolts and barriers follow only if the seed matches
				value1 = datafile.read();
				// If this byte differs from constants.seed, markers, bonuses, walls, bolts and
				// barriers stay empty and the bubbles read above are cleared, so only the
				// sprinklers added later remain.
				if (value1 == constants.seed) {

					int count = datafile.read();
					for (int i = 0; i < count; i++) {
						value1 = datafile.read();
						value2 = datafile.read();
						value3 = datafile.read();
						value4 = datafile.read();
						value5 = datafile.read();
						int value6 = datafile.read();
						// A marker record is six bytes: a little-endian position times 20, a value
						// scaled by 1/400 (200 gives 0.5), one plain byte, and a little-endian
						// 16-bit value.
						constants.markers.add(new Marker((value1 + value2 * 0x100) * 20, 1f * value3 / 400f, 0f, value4, value5 + value6 * 256));
					}
					value1 = datafile.read();
					for (int i = 0; i < value1; i++) {
						value2 = datafile.read();
						value3 = datafile.read();
						value4 = datafile.read();
						value5 = datafile.read();
						// A bonus record is four bytes: x leftward from rightBound times 20, a
						// little-endian y times 20, and one plain byte.
						constants.bonuses.add(new Bonus(constants.rightBound - value2 * 20, (value3 + value4 * 256) * 20, value5));
					}
					value1 = datafile.read();
					for (int i = 0; i < value1; i++) {
						value2 = datafile.read();
						value3 = datafile.read();
						value4 = datafile.read();
						value5 = datafile.read();
						int value6 = datafile.read();
						// A wall record is five bytes. value5*20 is both the width and an extra
						// leftward shift, so x plus the width equals rightBound - value2*20.
						// Example: value2 3 and value5 5 give x = rightBound - 160 and width 100.
						constants.movingWalls.add(new MovingWall(constants.rightBound - value2 * 20 - value5 * 20, (value3 + value4 * 256) * 20, value5 * 20, value6 * 20));
					}

					value1 = datafile.read();
					for (int i = 0; i < value1; i++) {
						value2 = datafile.read();
						value3 = datafile.read();
						// A bolt record is a single little-endian position times 20.
						constants.bolts.add(new Bolt((value2 + value3 * 256) * 20));
					}
					value1 = datafile.read();
					for (int i = 0; i < value1; i++) {
						value2 = datafile.read();
						value3 = datafile.read();
						value4 = datafile.read();
						value5 = datafile.read();
						int value6 = datafile.read();
						// A barrier record is five bytes: a little-endian pair times 20, a second
						// pair also low byte first (value4 then value5) times 20, and a byte times
						// 4.
						constants.barriers.add(new Barrier((value2 + value3 * 256) * 20, (value5 * 256 + value4) * 20, value6 * 4));
					}
				} else {
					// level does not match the seed, so drop the bubbles
					constants.bubbles.clear();
				}

			} catch (IOException e) {

			}

			// Reached both after a complete parse and after a swallowed read failure, because the
			// inner catch returns control here.
			datafile.close();

		} catch (IOException e) {

		}

		// determine textures
		constants.brickIndex = constants.levelData[constants.levelIndex * GameState.ROWS + 19];
		// Columns 18 and 19 of the level's row in levelData pick the sky and brick. The row comes
		// from constants.levelIndex, not the levelIndex argument, so the caller must set that
		// field first.
		constants.skyIndex = constants.levelData[constants.levelIndex * GameState.ROWS + 18];

		// Called after the header is parsed, because the generated textures use barrierWidth and
		// bottomBound.
		loadGameBitmaps(context);

		// reset the level state
		constants.scrollY = 0f;
		constants.horizontalSpeed = 0f;
		constants.verticalSpeed = 0f;
		constants.ended = false;
		constants.alphaLevel = 0;
		constants.pullX = 0f;
		constants.pullY = 0f;
		constants.grabX = 0f;
		constants.grabY = 0f;
		constants.grabTimer = 0f;
		constants.points = 0;

		constants.transitionPending = false;
		constants.grabReady = false;
		constants.sliding = false;
		
		// mark resting bubbles of these kinds that already touch a bonus
		for (int i = 0; i < constants.bubbles.size(); i++) {
			Bubble bubble = constants.bubbles.get(i);
			// Only bubbles with a keyframeCount of 1 are checked, and the flag is set if any bonus
			// lies within the bubble's radius. The flag is set here but never cleared, which holds
			// because every bubble in the list was just created.
			if (bubble.type == Bubble.KIND_HERO || bubble.type == Bubble.KIND_HERO_SPINES || bubble.type == Bubble.KIND_HERO_SHOCK)
				if (bubble.keyframeCount == 1) {
					for (int j = 0; j < constants.bonuses.size(); j++) {
						Bonus bonus = constants.bonuses.get(j);
						if (constants.circlesOverlap(bubble.posX, bubble.posY, bonus.posX, bonus.posY, bubble.radius))
							bubble.hidesBonus = true;
					}
				}
			
		}

		// add sprinkler bubbles at both ends of the level
		for (int i = 0; i < 7; i++) {

			// Seven pairs, one per triple in startPositions and endPositions, so both tables must
			// keep seven rows.
			Bubble bubble;

			// bubble at the first listed location
			value1 = startPositions[i * 3 + 2] * 10 + (wrapIndex(constants.levelIndex + constants.seed + i, 6) * 4);
			// Size is the table value times 10 plus four times a wrapIndex in -6..6, so it varies
			// by up to 24 either way. Example: table value 40 and levelIndex+seed+i = 5 give
			// 5%13-6 = -1, so the size is 396. This bubble gets the start kind when the level
			// starts on the right.
			bubble = new Bubble(constants.side == GameState.SIDE_RIGHT ? Bubble.KIND_START : Bubble.KIND_FINISH, 1f, value1, value1, 1, 0f, 0f);
			// x is rightBound minus the table x times 20, offset by up to 50 either way; y is the
			// table y times 20, also offset by up to 50. No randomness is involved, so the same
			// level and seed always give the same layout.
			bubble.spawn(constants.rightBound - (startPositions[i * 3] * 20 + (wrapIndex(constants.levelIndex * i + constants.seed + i, 5) * 10)), startPositions[i * 3 + 1] * 20 + (wrapIndex(constants.levelIndex * constants.seed + 42 - i, 5) * 10), 66);
			constants.bubbles.add(bubble);

			// bubble at the second listed location
			value1 = endPositions[i * 3 + 2] * 10 + (wrapIndex(constants.levelIndex * i + constants.seed + i, 6) * 4);
			bubble = new Bubble(constants.side == GameState.SIDE_LEFT ? Bubble.KIND_START : Bubble.KIND_FINISH, 1f, value1, value1, 1, 0f, 0f);
			// The far-end y counts up from bottomBound before the wrap offset is added.
			bubble.spawn(constants.rightBound - (endPositions[i * 3] * 20 + (wrapIndex(constants.levelIndex + constants.seed + i, 5) * 10)), constants.bottomBound - (endPositions[i * 3 + 1] * 20) + (wrapIndex(constants.levelIndex + constants.seed + i * 2, 5) * 10), 66);
			constants.bubbles.add(bubble);
		}
		
		// Runs after every bubble, sprinklers included, is in the list and the bounds are set.
		for (int i = 0; i < Anchor.MAX_COUNT; i++) constants.slots[i].respawn(constants, true);

		// scroll to the start side
		constants.scrollY = constants.side == GameState.SIDE_LEFT ? 0 : constants.bottomBound - constants.cellHeight;

		soundManager.playMusicForState(context, constants);

		constants.pendingScroll = 0;

		constants.showPanel = false;

	}

	/**
	 * Decodes the selection background for pack levelNum only when it differs from
	 * cachedPackIndex. levelNum indexes two-entry tables, so only 0 and 1 are valid. prefix 0
	 * picks selectIds and any other value picks selectIdsRu; the old bitmap is recycled first
	 * unless it is already recycled.
	 */
	public void loadLabels(Context context, LavaView images, int levelNum, int prefix) {

		// loads the selection bitmap only if it changed

		if (cachedPackIndex != levelNum) {

			cachedPackIndex = levelNum;

			if (images.packBitmap != null && !images.packBitmap.isRecycled())
				images.packBitmap.recycle();
			if (prefix == 0)
				images.packBitmap = decodeBitmap(context, selectIds[levelNum]);
			else
				images.packBitmap = decodeBitmap(context, selectIdsRu[levelNum]);
		}

	}

	// recycles the game and menu bitmaps
	public void recycleAll() {

		// Bitmaps are recycled but the fields keep their references; loadUiBitmaps reassigns them,
		// and for that reason it checks mainTitleBitmap.isRecycled.
		if (imageCache.eyesBitmap != null) imageCache.eyesBitmap.recycle();
		if (imageCache.dazzleBitmap != null) imageCache.dazzleBitmap.recycle();
		if (imageCache.leftBorderBitmap != null) imageCache.leftBorderBitmap.recycle();
		if (imageCache.rightBorderBitmap != null) imageCache.rightBorderBitmap.recycle();

		if (imageCache.bubbleShadowBitmap != null) imageCache.bubbleShadowBitmap.recycle();
		if (imageCache.bubbleSpinesBitmap != null) imageCache.bubbleSpinesBitmap.recycle();
		if (imageCache.lightningBitmap != null) imageCache.lightningBitmap.recycle();
		if (imageCache.bubbleSheet != null) imageCache.bubbleSheet.recycle();
		if (imageCache.blueDownLightBitmap != null) imageCache.blueDownLightBitmap.recycle();
		if (imageCache.blueUpLightBitmap != null) imageCache.blueUpLightBitmap.recycle();
		if (imageCache.bubbleShockBitmap != null) imageCache.bubbleShockBitmap.recycle();
		if (imageCache.cornerSheet != null) imageCache.cornerSheet.recycle();
		if (imageCache.closerBitmap != null) imageCache.closerBitmap.recycle();
		if (imageCache.panelBackground != null) imageCache.panelBackground.recycle();
		if (imageCache.panelParts != null) imageCache.panelParts.recycle();
		if (imageCache.edgeSheet != null) imageCache.edgeSheet.recycle();
		if (imageCache.questionBitmap != null) imageCache.questionBitmap.recycle();
		if (imageCache.lockBitmap != null) imageCache.lockBitmap.recycle();
		if (imageCache.ringBitmap != null) imageCache.ringBitmap.recycle();
		if (imageCache.menBitmap != null) imageCache.menBitmap.recycle();
		if (imageCache.ccMusicBitmap != null) imageCache.ccMusicBitmap.recycle();
		if (imageCache.fontBitmap != null) imageCache.fontBitmap.recycle();
		if (imageCache.levelNumsBitmap != null) imageCache.levelNumsBitmap.recycle();
		if (imageCache.iconsBitmap != null) imageCache.iconsBitmap.recycle();
		if (imageCache.disableStarBitmap != null) imageCache.disableStarBitmap.recycle();
		if (imageCache.starIcons != null) imageCache.starIcons.recycle();
		if (imageCache.smallNumsBitmap != null) imageCache.smallNumsBitmap.recycle();
		if (imageCache.tileSheet != null) imageCache.tileSheet.recycle();
		if (imageCache.squareCenterBitmap != null) imageCache.squareCenterBitmap.recycle();
		if (imageCache.blackBitmap != null) imageCache.blackBitmap.recycle();
		if (imageCache.controlSheet != null) imageCache.controlSheet.recycle();
		if (imageCache.mainTitleBitmap != null) imageCache.mainTitleBitmap.recycle();
		if (imageCache.anchorSprite != null) imageCache.anchorSprite.recycle();
		if (imageCache.bonusHeartBitmap != null) imageCache.bonusHeartBitmap.recycle();
		if (imageCache.starOnBitmap != null) imageCache.starOnBitmap.recycle();
		if (imageCache.bonusTimeBitmap != null) imageCache.bonusTimeBitmap.recycle();
		if (imageCache.levelPacksBitmap != null) imageCache.levelPacksBitmap.recycle();

		// This also sets cachedPackIndex to -1, as the last line of this method does again.
		recycleButtons();

		constants.bitmaps.imageLoader.recycleBitmaps();

		if (imageCache.buttonBitmap != null) imageCache.buttonBitmap.recycle();
		// Because cachedPackIndex is reset below, the next loadLabels call decodes a fresh
		// packBitmap.
		if (imageCache.packBitmap != null) imageCache.packBitmap.recycle();

		cachedPackIndex = -1;
	}

	// loads the level textures, reusing them where possible
	public void loadGameBitmaps(Context context) {
		setDensity(constants.columns);
		// The sky also reloads when the field is null, so the first call works even if
		// cachedSkyIndex already equals skyIndex.
		if ((constants.cachedSkyIndex != constants.skyIndex) || (imageCache.skyBitmap == null)) {
			if (imageCache.skyBitmap != null) imageCache.skyBitmap.recycle();
			imageCache.skyBitmap = BitmapFactory.decodeResource(context.getResources(), skyIds[constants.skyIndex], bubbleOptions);
			constants.cachedSkyIndex = constants.skyIndex;
		}

		// The brick reloads only when its index changes; recycleGameBitmaps sets cachedBrickIndex
		// to -1 to force a reload.
		if (constants.cachedBrickIndex != constants.brickIndex) {
			imageCache.brickBitmap = BitmapFactory.decodeResource(context.getResources(), brickIds[constants.brickIndex], bubbleOptions);
			constants.cachedBrickIndex = constants.brickIndex;
		}

		// rebuild the generated textures when the level changed
		if (constants.cachedLevelIndex != constants.levelIndex) {
			if (imageCache.bubbleBitmap != null) imageCache.bubbleBitmap.recycle();
			// In each levelData row, entries 0-8 are the bubble's three gradient stops, 9-14 the
			// two noise colours, and 15-17 the reflection tint.
			imageCache.bubbleBitmap = renderBubbleTexture(context, constants.levelData[constants.levelIndex * GameState.ROWS + 0], constants.levelData[constants.levelIndex * GameState.ROWS + 1], constants.levelData[constants.levelIndex * GameState.ROWS + 2], constants.levelData[constants.levelIndex * GameState.ROWS + 3], constants.levelData[constants.levelIndex * GameState.ROWS + 4], constants.levelData[constants.levelIndex * GameState.ROWS + 5], constants.levelData[constants.levelIndex * GameState.ROWS + 6], constants.levelData[constants.levelIndex * GameState.ROWS + 7], constants.levelData[constants.levelIndex * GameState.ROWS + 8]);

			// rebuild reflection bitmap from the sky
			if (imageCache.reflectionBitmap != null) imageCache.reflectionBitmap.recycle();
			// Needs skyBitmap loaded above. side is barrierWidth scaled by columns/60, and the
			// reflection is half that wide. The tint is doubled, so a stored 128 gives a factor of
			// 256, which leaves the channel at the brightness value.
			imageCache.reflectionBitmap = createBlurredReflection(imageCache.skyBitmap, constants.barrierWidth * constants.columns / 60, constants.levelData[constants.levelIndex * GameState.ROWS + 15] * 2, constants.levelData[constants.levelIndex * GameState.ROWS + 16] * 2, constants.levelData[constants.levelIndex * GameState.ROWS + 17] * 2);

			// rebuild noise bitmap
			if (imageCache.noiseBitmap != null) imageCache.noiseBitmap.recycle();
			// The seed is (levelIndex + barrierWidth + bottomBound) % 1024 + 1, so 3 + 400 + 2000
			// gives 356. The texture is half the scaled barrier width and half MAX_TIME.
			imageCache.noiseBitmap = renderNoiseTexture((constants.levelIndex + constants.barrierWidth + constants.bottomBound) % 1024 + 1, constants.barrierWidth * constants.columns / 60, GameState.MAX_TIME, constants.levelData[constants.levelIndex * GameState.ROWS + 9], constants.levelData[constants.levelIndex * GameState.ROWS + 10], constants.levelData[constants.levelIndex * GameState.ROWS + 11], constants.levelData[constants.levelIndex * GameState.ROWS + 12], constants.levelData[constants.levelIndex * GameState.ROWS + 13], constants.levelData[constants.levelIndex * GameState.ROWS + 14]);

			constants.cachedLevelIndex = constants.levelIndex;
		}
	}

	/**
	 * Decodes the in-game and menu UI sheets into imageCache, builds the three derived panel
	 * textures, then loads the localized buttons. Most decodes use full ARGB; squareCenter and
	 * levelPacks use fastOptions, and bubbleShock and ring use the opaque RGB_565 set. The derived
	 * bitmaps come last because edgeSheet is cut from cornerSheet, which is decoded above.
	 */
	public void loadUiBitmaps(Context context, int locale) {
		setDensity(constants.columns);

		imageCache.dazzleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.dazzle, argbOptions);
		imageCache.leftBorderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.leftborder, argbOptions);
		imageCache.rightBorderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rightborder, argbOptions);
		imageCache.eyesBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.eyes, argbOptions);
		imageCache.bubbleShadowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bubbleshadow, argbOptions);
		imageCache.bubbleSpinesBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bubblespines, argbOptions);
		imageCache.lightningBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.lightning, argbOptions);
		imageCache.bubbleSheet = BitmapFactory.decodeResource(context.getResources(), R.drawable.waterbubbles, argbOptions);
		imageCache.blueDownLightBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bluedownlight, argbOptions);
		imageCache.blueUpLightBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.blueuplight, argbOptions);
		imageCache.bubbleShockBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bubbleshock, bubbleOptions);
		imageCache.cornerSheet = BitmapFactory.decodeResource(context.getResources(), R.drawable.wallframe, argbOptions);
		imageCache.closerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.closer, argbOptions);

		imageCache.squareCenterBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.squarecenter, fastOptions);
		imageCache.menBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.men, argbOptions);
		imageCache.ringBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ring, bubbleOptions);
		imageCache.lockBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.lock, argbOptions);
		imageCache.questionBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.question, argbOptions);

		imageCache.bonusHeartBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bonusheart, argbOptions);
		imageCache.starOnBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bonusstar, argbOptions);
		imageCache.bonusTimeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bonustime, argbOptions);
		imageCache.anchorSprite = BitmapFactory.decodeResource(context.getResources(), R.drawable.bonuselectro, argbOptions);

		imageCache.controlSheet = BitmapFactory.decodeResource(context.getResources(), R.drawable.settingsbuttons, argbOptions);
		imageCache.ccMusicBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ccmusic, argbOptions);
		imageCache.fontBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arialfont, argbOptions);

		imageCache.levelPacksBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.levelpacks, fastOptions);
		imageCache.levelNumsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.levelnums, argbOptions);
		imageCache.buttonBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.button, argbOptions);
		imageCache.iconsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icons, argbOptions);
		imageCache.disableStarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.disablestar, argbOptions);
		imageCache.starIcons = BitmapFactory.decodeResource(context.getResources(), R.drawable.levelstars, argbOptions);

		imageCache.smallNumsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.smallnums, argbOptions);

		imageCache.tileSheet = BitmapFactory.decodeResource(context.getResources(), R.drawable.smallbuttons, argbOptions);
		imageCache.blackBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.black, argbOptions);

		imageCache.panelBackground = createRgbLampBitmap(context);
		imageCache.panelParts = createRgbStripBitmap(context);
		// Offset 0 takes the first strip from cornerSheet; renderWaveStrip returns null if
		// cornerSheet is null.
		imageCache.edgeSheet = renderWaveStrip(context, imageCache.cornerSheet, 0, constants.columns);

		loadLocalizedButtons(context, locale);


		// reload the title only if missing or recycled
		if (imageCache.mainTitleBitmap != null) {
			if (imageCache.mainTitleBitmap.isRecycled()) imageCache.mainTitleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.maintitle, argbOptions);
		} else
			imageCache.mainTitleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.maintitle, argbOptions);


	}

	/**
	 * Resets stageCount entries to defaults, then fills rowCounts, shotXs and shotYs for one pack
	 * from a private file named by the pack number. It reads three blocks of levelNumCount bytes
	 * in the order saveProgress writes them. A missing file leaves the defaults, and a short read
	 * leaves the remaining entries as reset.
	 */
	public void loadProgress(Context context, int levelNum, int levelNumCount) {

		// reset progress, only the first level is open
		for (int i = 0; i < constants.stageCount; i++) {
			constants.rowCounts[i] = (i == 0) ? (byte) 0 : (byte) -1;
			constants.shotXs[i] = (byte) 127;
			constants.shotYs[i] = (byte) 127;
		}

		InputStream datafile;

		try {

			datafile = context.openFileInput(levelNum + "");

			try {

				datafile.read(constants.rowCounts, 0, levelNumCount);
				datafile.read(constants.shotXs, 0, levelNumCount);
				datafile.read(constants.shotYs, 0, levelNumCount);

			} catch (IOException e) {

			}

			datafile.close();

		} catch (IOException e) {

		}

	}

	/**
	 * Recycles the bitmaps loadLocalizedButtons decodes, plus glowBitmap and the rate dialog
	 * buttons. Resetting cachedPackIndex makes loadLabels decode again.
	 */
	public void recycleButtons() {

		cachedPackIndex = -1;

		if (imageCache.glowBitmap != null) imageCache.glowBitmap.recycle();
		if (imageCache.disableAdsBitmap != null) imageCache.disableAdsBitmap.recycle();
		if (imageCache.expectingResponseBitmap != null) imageCache.expectingResponseBitmap.recycle();
		if (imageCache.needInternetBitmap != null) imageCache.needInternetBitmap.recycle();
		if (imageCache.cannotConnectBitmap != null) imageCache.cannotConnectBitmap.recycle();
		if (imageCache.levelSmallBitmap != null) imageCache.levelSmallBitmap.recycle();
		if (imageCache.languageButtonBitmap != null) imageCache.languageButtonBitmap.recycle();
		if (imageCache.hintSheet != null) imageCache.hintSheet.recycle();
		if (imageCache.exitButtonBitmap != null) imageCache.exitButtonBitmap.recycle();
		if (imageCache.settingsButtonBitmap != null) imageCache.settingsButtonBitmap.recycle();
		if (imageCache.startButtonBitmap != null) imageCache.startButtonBitmap.recycle();
		// rate dialog buttons
		if (imageCache.rateNowBitmap != null) imageCache.rateNowBitmap.recycle();
		if (imageCache.noThanksBitmap != null) imageCache.noThanksBitmap.recycle();
		if (imageCache.laterBitmap != null) imageCache.laterBitmap.recycle();

	}

	/**
	 * Paired with recycleLogo, which recycles the bitmap without clearing the field.
	 */
	public void loadLogo(Context context) {
		setDensity(constants.columns);
		imageCache.logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.garnobex, argbOptions);
	}

	/**
	 * prefix 0 selects the base drawables and any other value the _ru variants. No setDensity call
	 * is made here, so the decodes use whatever inDensity was set last; loadUiBitmaps sets it just
	 * before calling this. The three text messages and disableAds use the opaque set.
	 */
	public void loadLocalizedButtons(Context context, int prefix) {

		imageCache.languageButtonBitmap = BitmapFactory.decodeResource(context.getResources(), prefix == 0 ? R.drawable.languagebutton : R.drawable.languagebutton_ru, argbOptions);

		imageCache.hintSheet = BitmapFactory.decodeResource(context.getResources(), prefix == 0 ? R.drawable.unlockbutton : R.drawable.unlockbutton_ru, argbOptions);
		imageCache.settingsButtonBitmap = BitmapFactory.decodeResource(context.getResources(), prefix == 0 ? R.drawable.buttonsettings : R.drawable.buttonsettings_ru, argbOptions);
			
		imageCache.startButtonBitmap = BitmapFactory.decodeResource(context.getResources(), prefix == 0 ? R.drawable.startbutton : R.drawable.startbutton_ru, argbOptions);
		imageCache.exitButtonBitmap = BitmapFactory.decodeResource(context.getResources(), prefix == 0 ? R.drawable.exitbutton : R.drawable.exitbutton_ru, argbOptions);

		imageCache.levelSmallBitmap = BitmapFactory.decodeResource(context.getResources(), prefix == 0 ? R.drawable.levelsmall : R.drawable.levelsmall_ru, argbOptions);

		// text messages
		imageCache.expectingResponseBitmap = BitmapFactory.decodeResource(context.getResources(), prefix == 0 ? R.drawable.textexpectingserverresponse : R.drawable.textexpectingserverresponse_ru, bubbleOptions);
		imageCache.needInternetBitmap = BitmapFactory.decodeResource(context.getResources(), prefix == 0 ? R.drawable.textyouneedinternet : R.drawable.textyouneedinternet_ru, bubbleOptions);
		imageCache.cannotConnectBitmap = BitmapFactory.decodeResource(context.getResources(), prefix == 0 ? R.drawable.textcannotconnect : R.drawable.textcannotconnect_ru, bubbleOptions);

		imageCache.disableAdsBitmap = BitmapFactory.decodeResource(context.getResources(), prefix == 0 ? R.drawable.disableads : R.drawable.disableads_ru, bubbleOptions);

	}

	/**
	 * Writes rowCounts, shotXs and shotYs, levelNumCount bytes each, to a private file named by
	 * the pack number, replacing any earlier file. The block order must match loadProgress. Write
	 * failures are ignored.
	 */
	public void saveProgress(Context context, int levelNum, int levelNumCount) {
		OutputStream datafile;

		// file name is the level pack number
		try {

			datafile = context.openFileOutput(levelNum + "", Context.MODE_PRIVATE);

			try {

				datafile.write(constants.rowCounts, 0, levelNumCount);
				datafile.write(constants.shotXs, 0, levelNumCount);
				datafile.write(constants.shotYs, 0, levelNumCount);

			} catch (IOException e) {

			}

			// Reached after the inner catch, so the stream is closed even when a write fails.
			datafile.close();

		} catch (IOException e) {

		}

	}

	public void recycleGameBitmaps() {

		if (imageCache.noiseBitmap != null) imageCache.noiseBitmap.recycle();
		if (imageCache.bubbleBitmap != null) imageCache.bubbleBitmap.recycle();
		if (imageCache.skyBitmap != null) imageCache.skyBitmap.recycle();
		if (imageCache.reflectionBitmap != null) imageCache.reflectionBitmap.recycle();
		if (imageCache.brickBitmap != null) imageCache.brickBitmap.recycle();
		// All three cache indices become -1 so the next loadGameBitmaps decodes the sky and brick
		// and rebuilds the generated textures, since the fields still point at recycled bitmaps.
		constants.cachedLevelIndex = constants.cachedSkyIndex = constants.cachedBrickIndex = -1;

	}

	// saves sound, music, sound level, level count, vibration, lives, hint status and language
	public void saveSettings(Context context) {

		OutputStream setfile;

		try {

			// Ten bytes, one per value, in the exact order loadSettings reads them.
			// OutputStream.write(int) keeps only the low 8 bits, so speedIndex, levelCountSetting
			// and lives must fit 0..255, and a languageIndex of -1 is stored as 255 and read back
			// as 255.
			setfile = context.openFileOutput("settings", Context.MODE_PRIVATE);

			try {

				// sound
				setfile.write((constants.preferences.soundOn) ? 1 : 0);
				// music
				setfile.write((constants.preferences.musicEnabled) ? 1 : 0);
				setfile.write(constants.speedIndex);
				setfile.write(constants.levelCountSetting);
				// vibration
				setfile.write((constants.preferences.vibrateOn) ? 1 : 0);
				// unused byte
				setfile.write(0);
				// lives count
				setfile.write(constants.lives);
				setfile.write((constants.bitmaps.enabled) ? 1 : 0);

				setfile.write((constants.hintShown) ? 1 : 0);
				setfile.write(constants.languageIndex);

			} catch (IOException e) {

			}

			setfile.close();

		} catch (IOException e) {

		}

	}

	// loads title, loading text and menu background
	public void loadMenuBitmaps(Context context, int locale) {
		setDensity(constants.columns);

		imageCache.mainTitleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.maintitle, argbOptions);
		
		imageCache.loadingBitmap = BitmapFactory.decodeResource(context.getResources(), locale == 0 ? R.drawable.loading : R.drawable.loading_ru, argbOptions);

		if (imageCache.background != null) imageCache.background.recycle();

		// The alternative background is chosen only when state equals THEME_ALT.
		int resId = (constants.state == GameState.THEME_ALT) ? R.drawable.background1 : R.drawable.background0;

		imageCache.background = BitmapFactory.decodeResource(context.getResources(), resId, argbOptions);
		// Recording the id lets setBackground skip decoding the same background a second time.
		currentBackgroundId = resId;

	}

	public void recycleLogo() {
		if (imageCache.logoBitmap != null) {
			imageCache.logoBitmap.recycle();
		}
	}

	/**
	 * Defaults are set first, so a missing or short file still leaves usable values. Bytes are
	 * then read in saveSettings order, and the corrections at the end run whether or not the file
	 * opened.
	 */
	public void loadSettings(Context context) {
		// settings: sound, music, sound level, level count, vibration, unused, lives, music flag, hint shown, language
		InputStream setfile;

		constants.preferences.soundOn = true;
		constants.preferences.musicEnabled = true;
		constants.speedIndex = 3;
		constants.levelCountSetting = Main.levelCount;
		constants.preferences.vibrateOn = true;
		constants.bitmaps.enabled = true;
		constants.lives = 3;
		constants.hintShown = false;
		constants.languageIndex = -1;

		try {

			setfile = context.openFileInput("settings");

			try {

				// past the end of a short file read() gives -1, and the flags that default on stay on
				constants.preferences.soundOn = (setfile.read() != 0);
				constants.preferences.musicEnabled = (setfile.read() != 0);
				// The byte cast turns an end-of-file -1 into -1 and a stored 255 into -1 as well;
				// both are replaced by 3 after the file is closed.
				constants.speedIndex = (byte) setfile.read();
				constants.levelCountSetting = setfile.read();
				constants.preferences.vibrateOn = (setfile.read() != 0);
				// unused byte
				setfile.read();
				constants.lives = setfile.read();
				constants.bitmaps.enabled = (setfile.read() != 0);

				// Compared with 1, so an end-of-file -1 reads as false, unlike the != 0 flags
				// above.
				constants.hintShown = (setfile.read() == 1);
				// A short file yields -1, the same as the default, while a stored 255 stays 255.
				constants.languageIndex = setfile.read();

				if (constants.lives < 0)
					constants.lives = 3;

			} catch (IOException e) {

			}

			setfile.close();

		} catch (IOException e) {

			// file not found

		}

		// implement corrections on settings
		if (constants.speedIndex < 0) constants.speedIndex = 3;
		// levelCountSetting is a plain read() result, so only end of file gives -1 here.
		if (constants.levelCountSetting < 0) constants.levelCountSetting = Main.levelCount;
		// Each load takes one life off a positive stored count, so a saved 3 loads as 2, while a
		// stored 0 stays 0.
		if (constants.lives > 0) constants.lives--;

	}

	// loads the background only if it differs from the current one
	public void setBackground(Context context, int resId) {
		if (currentBackgroundId != resId) {
			if (imageCache.background != null) imageCache.background.recycle();
			// Decoded without options, so none of this class's option sets or the density from
			// setDensity apply.
			imageCache.background = BitmapFactory.decodeResource(context.getResources(), resId);
			currentBackgroundId = resId;
		}
	}

	public void recycleLoading() {
		if (imageCache.loadingBitmap != null) imageCache.loadingBitmap.recycle();
	}

	/**
	 * This class keeps no reference to the result, except where loadLabels stores it in
	 * packBitmap.
	 */
	public Bitmap decodeBitmap(Context context, int resId) {
		setDensity(constants.columns);
		return BitmapFactory.decodeResource(context.getResources(), resId, argbOptions);
	}

	/**
	 * Same as decodeBitmap but with fastOptions, which means ARGB_4444 below API 19.
	 */
	public Bitmap decodeBitmapFast(Context context, int resId) {
		setDensity(constants.columns);
		return BitmapFactory.decodeResource(context.getResources(), resId, fastOptions);
	}

	// replaces the temporary bitmap
	public void loadPreview(Context context, int resId) {
		setDensity(constants.columns);
		if (imageCache.packPreviewBitmap != null) imageCache.packPreviewBitmap.recycle();
		imageCache.packPreviewBitmap = BitmapFactory.decodeResource(context.getResources(), resId, fastOptions);

	}

	/**
	 * Reads the table file levels/<pack>/0: a stageCount byte, then stageCount * ROWS bytes into
	 * levelData, one row per level, whose columns loadLevel and loadGameBitmaps read. levelData
	 * must hold at least that many entries.
	 */
	public void loadLevelHeights(Context context, int levelId) {

		// reads the level count and the level data table of a pack
		InputStream datafile;
		int value;

		try {
			datafile = context.getAssets().open("levels/" + levelId + "/0");
			try {
				constants.stageCount = datafile.read();
				// another pack's level with the same number has other colours
				constants.cachedLevelIndex = -1;

				for (int i = 0; i < constants.stageCount * GameState.ROWS; i++) {
					value = datafile.read();
					// A byte past the end reads as -1 and is stored as char 65535.
					constants.levelData[i] = (char) value;
				}

			} catch (IOException e) {

			}

			datafile.close();

		} catch (IOException e) {

		}


	}

	// maps a value into the range -second..second
	private int wrapIndex(int first, int second) {
		// The modulus is 2*second+1, so a non-negative first cycles through -second..second; for
		// example, wrapIndex(20, 5) is 20 % 11 - 5 = 4. Java's % keeps the dividend's sign, so a
		// negative first gives values below -second, such as -1 giving -6.
		return ((first) % (second * 2 + 1)) - second;
	}

}
