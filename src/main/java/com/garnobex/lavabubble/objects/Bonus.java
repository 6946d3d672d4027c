package com.garnobex.lavabubble.objects;

public class Bonus {
	public static final int TYPE_BOLT = 0, TYPE_MARKER = 1, TYPE_WALL = 2, TYPE_ANCHOR = 3;
	public float posX, posY;
	public int type;

	public Bonus(int posX, int posY, int type) {
		this.posX = posX;
		this.posY = posY;
		this.type = type;
	}
}
