package com.garnobex.lavabubble.objects;

// A conveyor band from start to start + length.
public class Barrier {
	/**
	 * HEIGHT and SEGMENT are both 380.
	 */
	public static final int HEIGHT = 380, SEGMENT = 380;
	public int start, length, speed;

	/**
	 * The values are stored as given; nothing here checks them.
	 */
	public Barrier(int start, int length, int speed) {
		this.start = start;
		this.length = length;
		this.speed = speed;
	}
}
