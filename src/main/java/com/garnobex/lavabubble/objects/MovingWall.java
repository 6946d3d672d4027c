/*
 * Holds a rectangle whose right and bottom are derived once in the constructor and do not follow
 * later changes to the other fields.
 */
package com.garnobex.lavabubble.objects;

public class MovingWall {
	public float left, top, width, height, right, bottom;

	public MovingWall(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		right = left + width;
		bottom = top + height;
	}
}
