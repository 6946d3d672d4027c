package com.garnobex.lavabubble.objects;

// A line that closes behind the aim bubble.
public class Bolt {
	/**
	 * DURATION is another name for ACTIVE_TIME, so both give 20.
	 */
	public static final float HALF_THICKNESS = 60f, TRIGGER_OFFSET = 300f, ACTIVE_TIME = 20f, DURATION = ACTIVE_TIME;
	public float y, timer;
	public boolean active;

	/**
	 * A new bolt starts inactive with a zero timer; only y is set.
	 */
	public Bolt(int y) {
		this.y = y;
	}
}
