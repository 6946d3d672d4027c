/*
 * Re-places a background bubble at random: x anywhere between the lane bounds, upward speed from
 * -40 to -10, frame 0 to 3 and alpha 100 to 254.
 */
package com.garnobex.lavabubble.objects;

import com.garnobex.lavabubble.GameState;

// A small background bubble rising through the play area.
public class Anchor {
	public static final int COUNT = 16, MAX_COUNT = COUNT;
	public float posX, posY, speed;
	public int alpha, frame;

	public void respawn(GameState s, boolean initial) {
		posX = s.leftBound + (float) Math.random() * (s.rightBound - s.leftBound);
		// The first spawn lands within cellHeight of scrollY; later ones start 60 beyond that
		// span.
		posY = s.scrollY + (initial ? (float) Math.random() * s.cellHeight : s.cellHeight + 60);
		speed = -10 - (float) Math.random() * 30;
		frame = (int) (Math.random() * 4);
		alpha = 100 + (int) (Math.random() * 155);
	}
}
