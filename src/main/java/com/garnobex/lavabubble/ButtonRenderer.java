/*
 * Paints the on-screen buttons tracked by a RegionTracker, choosing a sprite for each region by
 * its tag and centring it on that region's bounds. Each pass draws regions in index order, so
 * later regions paint over earlier ones. Small tile-sheet icons draw once, with screenPaint at
 * alpha 200, or 255 when hovered. Most other buttons draw once with no paint and again through
 * screenPaint at alpha 255 when hovered. Toggle-style buttons read GameState flags (paused, sound,
 * music, vibration, speedIndex) every frame to pick their sprite, and the two promo slots read
 * bitmaps and titles from the ad container.
 */
package com.garnobex.lavabubble;

import android.graphics.Canvas;
import android.util.FloatMath;

public class ButtonRenderer {
	/**
	 * Supplies the paints, sprite sheets and draw helpers; draw changes screenPaint's and
	 * alphaPaint's alpha and leaves them at the last value set.
	 */
	LavaView v;
	/**
	 * Read for regionCount, regionTags, regionBounds and hitIndex; a region is hovered when
	 * hitIndex equals its loop index.
	 */
	RegionTracker model;

	public ButtonRenderer(LavaView _v, RegionTracker _model) {
		v = _v;
		model = _model;
	}

	// Draws every tracked region; the region under the pointer gets a full-alpha highlight pass.
	public void draw(Canvas _c, GameState _g) {		
		// Only the first regionCount entries are read, and a tag that matches no branch draws
		// nothing.
		for (int i = 0; i < model.regionCount; i++) {
			int n = model.regionTags[i];
			// hitIndex is one index, so at most one region per pass is hovered.
			boolean h = model.hitIndex == i;

			// Tile-sheet branches differ only in the offset passed before 0, 48, 48, a multiple of
			// 48 (48, 0, 96, 240, 288, 336, 144, 192). Adding such an icon means copying a branch
			// with a new offset. These draw a single time, so hovering only raises the alpha from
			// 200 to 255.
			if (n == RegionTracker.regionTag0) {
				v.screenPaint.setAlpha(h ? 255 : 200);
				v.drawBitmapScaled(_c, v.tileSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 480, 480, 48, 0, 48, 48, v.screenPaint, LavaView.ANCHOR_CENTER);
			} else if (n == RegionTracker.regionTag1) {
				v.screenPaint.setAlpha(h ? 255 : 200);
				v.drawBitmapScaled(_c, v.tileSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 480, 480, 0, 0, 48, 48, v.screenPaint, LavaView.ANCHOR_CENTER);
			} else if (n == RegionTracker.regionTag2) {
				v.screenPaint.setAlpha(h ? 255 : 200);
				v.drawBitmapScaled(_c, v.tileSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 480, 480, 96, 0, 48, 48, v.screenPaint, LavaView.ANCHOR_CENTER);
			} else if (n == RegionTracker.regionTag17) {
				v.screenPaint.setAlpha(h ? 255 : 200);
				v.drawBitmapScaled(_c, v.tileSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 480, 480, 240, 0, 48, 48, v.screenPaint, LavaView.ANCHOR_CENTER);
			} else if (n == RegionTracker.regionTag18) {
				v.screenPaint.setAlpha(h ? 255 : 200);
				v.drawBitmapScaled(_c, v.tileSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 480, 480, 288, 0, 48, 48, v.screenPaint, LavaView.ANCHOR_CENTER);
			} else if (n == RegionTracker.regionTag20) {
				v.screenPaint.setAlpha(h ? 255 : 200);
				v.drawBitmapScaled(_c, v.tileSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 480, 480, 336, 0, 48, 48, v.screenPaint, LavaView.ANCHOR_CENTER);
			} else if (n == RegionTracker.regionTagShare) {
				v.screenPaint.setAlpha(h ? 255 : 200);
				v.drawBitmapScaled(_c, v.tileSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 480, 480, 144, 0, 48, 48, v.screenPaint, LavaView.ANCHOR_CENTER);
			} else if (n == RegionTracker.regionTag14) {
				v.screenPaint.setAlpha(h ? 255 : 200);
				v.drawBitmapScaled(_c, v.tileSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 480, 480, 192, 0, 48, 48, v.screenPaint, LavaView.ANCHOR_CENTER);
			} else if (n == RegionTracker.regionTagUnlock) {
				// Without a network, the unlock hint draws faded through alphaPaint at alpha 100 and
				// gets no highlight pass.
				if (!_g.networkAvailable) {
					v.alphaPaint.setAlpha(100);
					v.drawBitmapAnchored(_c, v.hintSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), v.alphaPaint, LavaView.ANCHOR_CENTER);
				} else {
					v.drawBitmapAnchored(_c, v.hintSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), null, LavaView.ANCHOR_CENTER);
					if (h) {
						v.screenPaint.setAlpha(255);
						v.drawBitmapAnchored(_c, v.hintSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), v.screenPaint, LavaView.ANCHOR_CENTER);
					}
				}
			} else if (n == RegionTracker.pauseButton) {
				// The sprite offset switches between 726 and 792 with paused, so the icon follows
				// the pause flag; the hover pass repeats the same call through screenPaint.
				v.drawBitmapScaled(_c, v.controlSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 660, 660, _g.paused ? 726 : 792, 0, 66, 66, null, LavaView.ANCHOR_CENTER);
				if (h) {
					v.screenPaint.setAlpha(255);
					v.drawBitmapScaled(_c, v.controlSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 660, 660, _g.paused ? 726 : 792, 0, 66, 66, v.screenPaint, LavaView.ANCHOR_CENTER);
				}
			} else if (n == RegionTracker.soundButton) {
				// Sound, music and vibration follow the pause pattern, each taking its offset from
				// a preferences flag: 0 or 462 for soundOn, 66 or 528 for musicEnabled, 594 or 660
				// for vibrateOn.
				v.drawBitmapScaled(_c, v.controlSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 660, 660, _g.preferences.soundOn ? 0 : 462, 0, 66, 66, null, LavaView.ANCHOR_CENTER);
				if (h) {
					v.screenPaint.setAlpha(255);
					v.drawBitmapScaled(_c, v.controlSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 660, 660, _g.preferences.soundOn ? 0 : 462, 0, 66, 66, v.screenPaint, LavaView.ANCHOR_CENTER);
				}
			} else if (n == RegionTracker.musicButton) {
				v.drawBitmapScaled(_c, v.controlSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 660, 660, _g.preferences.musicEnabled ? 66 : 528, 0, 66, 66, null, LavaView.ANCHOR_CENTER);
				if (h) {
					v.screenPaint.setAlpha(255);
					v.drawBitmapScaled(_c, v.controlSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 660, 660, _g.preferences.musicEnabled ? 66 : 528, 0, 66, 66, v.screenPaint, LavaView.ANCHOR_CENTER);
				}
			} else if (n == RegionTracker.vibrationButton) {
				v.drawBitmapScaled(_c, v.controlSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 660, 660, _g.preferences.vibrateOn ? 594 : 660, 0, 66, 66, null, LavaView.ANCHOR_CENTER);
				if (h) {
					v.screenPaint.setAlpha(255);
					v.drawBitmapScaled(_c, v.controlSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 660, 660, _g.preferences.vibrateOn ? 594 : 660, 0, 66, 66, v.screenPaint, LavaView.ANCHOR_CENTER);
				}
			} else if (n == RegionTracker.speedSlider) {
				// The track has no hover pass; only the knob drawn after it gets one.
				v.drawBitmapScaled(_c, v.controlSheet, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), 2640, 660, 132, 0, 264, 66, null, LavaView.ANCHOR_CENTER);
				// slider knob offset follows the selected speed
				int knobOffsetX = (_g.speedIndex - 3) * 300;
				// speedIndex 3 centres the knob and each step moves it 300 units, so index 0 sits
				// at -900 and index 6 at +900, always 120 below the region's centre.
				v.drawBitmapScaled(_c, v.controlSheet, model.regionBounds[i].centerX() + knobOffsetX, model.regionBounds[i].centerY() + 120, 660, 660, 396, 0, 66, 66, null, LavaView.ANCHOR_CENTER);
				if (h) {
					v.screenPaint.setAlpha(255);
					v.drawBitmapScaled(_c, v.controlSheet, model.regionBounds[i].centerX() + knobOffsetX, model.regionBounds[i].centerY() + 120, 660, 660, 396, 0, 66, 66, v.screenPaint, LavaView.ANCHOR_CENTER);
				}
			} else if (n == RegionTracker.languageButton) {
				// From here the buttons draw a whole bitmap held by the view instead of a sheet
				// cell, then repeat it through screenPaint at alpha 255 when hovered.
				v.drawBitmapAnchored(_c, v.languageButtonBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), null, LavaView.ANCHOR_CENTER);
				if (h) {
					v.screenPaint.setAlpha(255);
					v.drawBitmapAnchored(_c, v.languageButtonBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), v.screenPaint, LavaView.ANCHOR_CENTER);
				}
			} else if (n == RegionTracker.regionTagPlay) {
				v.drawBitmapAnchored(_c, v.startButtonBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), null, LavaView.ANCHOR_CENTER);
				if (h) {
					v.screenPaint.setAlpha(255);
					v.drawBitmapAnchored(_c, v.startButtonBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), v.screenPaint, LavaView.ANCHOR_CENTER);
				}
			} else if (n == RegionTracker.regionTag10) {
				v.drawBitmapAnchored(_c, v.exitButtonBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), null, LavaView.ANCHOR_CENTER);
				if (h) {
					v.screenPaint.setAlpha(255);
					v.drawBitmapAnchored(_c, v.exitButtonBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), v.screenPaint, LavaView.ANCHOR_CENTER);
				}
			} else if (n == RegionTracker.regionTag11) {
				v.drawBitmapAnchored(_c, v.rateNowBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), null, LavaView.ANCHOR_CENTER);
				if (h) {
					v.screenPaint.setAlpha(255);
					v.drawBitmapAnchored(_c, v.rateNowBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), v.screenPaint, LavaView.ANCHOR_CENTER);
				}
			} else if (n == RegionTracker.regionTag13) {
				v.drawBitmapAnchored(_c, v.noThanksBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), null, LavaView.ANCHOR_CENTER);
				if (h) {
					v.screenPaint.setAlpha(255);
					v.drawBitmapAnchored(_c, v.noThanksBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), v.screenPaint, LavaView.ANCHOR_CENTER);
				}
			} else if (n == RegionTracker.regionTag12) {
				v.drawBitmapAnchored(_c, v.laterBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), null, LavaView.ANCHOR_CENTER);
				if (h) {
					v.screenPaint.setAlpha(255);
					v.drawBitmapAnchored(_c, v.laterBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), v.screenPaint, LavaView.ANCHOR_CENTER);
				}
			}  else if (n == RegionTracker.regionTag100) {
				// The promo image is skipped when it is null or recycled, but the title below
				// still draws, since getEntry(firstIndex) is read unconditionally.
				if (_g.bitmaps.promo.firstBitmap != null && !_g.bitmaps.promo.firstBitmap.isRecycled()) {
					v.drawBitmapAnchored(_c, _g.bitmaps.promo.firstBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), null, LavaView.ANCHOR_CENTER);
					if (h) {
						v.screenPaint.setAlpha(255);
						v.drawBitmapAnchored(_c, _g.bitmaps.promo.firstBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), v.screenPaint, LavaView.ANCHOR_CENTER);
					}
				}
				// The title draws in opaque white, centred 1100 units below the slot's centre.
				v.drawText(_c, _g.bitmaps.promo.games.getEntry(_g.bitmaps.promo.firstIndex).firstLine, model.regionBounds[i].centerX(), model.regionBounds[i].centerY() + 1100, 0, 120, 0xffffffff, 0xffffffff, LavaView.ANCHOR_CENTER);
				// The badge appears only when lastIndex is non-negative and newlineBitmap is
				// loaded, corner-anchored 250 right of and 270 below the region's bottom-right
				// edge.
				if (_g.bitmaps.promo.lastIndex >= 0 && _g.bitmaps.promo.newlineBitmap != null) {
					v.drawBitmapAnchored(_c, _g.bitmaps.promo.newlineBitmap, model.regionBounds[i].right + 250, model.regionBounds[i].bottom + 270, null, LavaView.ANCHOR_CORNER);
					// pulsing badge
					v.screenPaint.setAlpha((int) (0x7f + 0x7f * FloatMath.sin(_g.animTime/3f)));
					// Alpha is 127 + 127·sin(animTime/3), which runs from 0 to 254: animTime 0
					// gives 127, about 4.71 gives 254, and the cycle repeats every 6π, about 18.85
					// units. The plain copy underneath stays drawn throughout.
					v.drawBitmapAnchored(_c, _g.bitmaps.promo.newlineBitmap, model.regionBounds[i].right + 250, model.regionBounds[i].bottom + 270, v.screenPaint, LavaView.ANCHOR_CORNER);
				}
			} else if (n == RegionTracker.regionTag101) {
				// Same as the first slot, using secondBitmap and secondIndex, with no badge.
				if (_g.bitmaps.promo.secondBitmap != null && !_g.bitmaps.promo.secondBitmap.isRecycled()) {
					v.drawBitmapAnchored(_c, _g.bitmaps.promo.secondBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), null, LavaView.ANCHOR_CENTER);
					if (h) {
						v.screenPaint.setAlpha(255);
						v.drawBitmapAnchored(_c, _g.bitmaps.promo.secondBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), v.screenPaint, LavaView.ANCHOR_CENTER);
					}
				}
				v.drawText(_c, _g.bitmaps.promo.games.getEntry(_g.bitmaps.promo.secondIndex).firstLine, model.regionBounds[i].centerX(), model.regionBounds[i].centerY() + 1100, 0, 120, 0xffffffff, 0xffffffff, LavaView.ANCHOR_CENTER);
			} else if (n == RegionTracker.regionTagMenu) {
				v.drawBitmapAnchored(_c, v.settingsButtonBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), null, LavaView.ANCHOR_CENTER);
				if (h) {
					v.screenPaint.setAlpha(255);
					v.drawBitmapAnchored(_c, v.settingsButtonBitmap, model.regionBounds[i].centerX(), model.regionBounds[i].centerY(), v.screenPaint, LavaView.ANCHOR_CENTER);
				}
			}
		}
	}
}
