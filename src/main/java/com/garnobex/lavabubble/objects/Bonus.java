/*
 * Holds a bonus's float position and one of the four TYPE_ codes; the constructor takes
 * whole-number coordinates.
 */
package com.garnobex.lavabubble.objects;

public class Bonus {
	public static final int TYPE_STAR = 0, TYPE_TIME = 1, TYPE_HEART = 2, TYPE_ANCHOR = 3;
	public float posX, posY;
	public int type;

	public Bonus(int posX, int posY, int type) {
		this.posX = posX;
		this.posY = posY;
		this.type = type;
	}
}
