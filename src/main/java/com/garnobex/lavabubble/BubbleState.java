/*
 * Holds one bubble's per-frame state and input as public fields. reset sets every field to zero,
 * false or STATE_NONE, leaving only visible true. applyTilt turns held direction keys into a
 * clamped tilt. advance moves a frame on: it copies position, destination, velocity and state into
 * the prev and target fields, promotes nextState and clears the per-frame values. advance reads
 * nextState, destX/destY and nextLeftHeld/nextRightHeld, so these must be written before it runs.
 */
package com.garnobex.lavabubble;

public class BubbleState {
	public static int TAP_SLOP = 300;
	public static int STATE_ACTIVE = 2;
	public static int STATE_MOVED = 3;
	public static int STATE_STUCK = 2;
	public static int STATE_FALLING = 1;
	public static int STATE_NONE = 0;
	
	public boolean visible;
	public int currentState;
	public int previousState;
	public float prevX;
	public float prevY;
	public float prevVelX;
	public float prevVelY;
	public int nextState;
	public float targetX;
	public float targetY;
	public float posX;
	public float posY;
	public float velX;
	public float velY;
	public float destX;
	public float destY;
	public float tiltX;
	public float tiltY;
	public boolean leftHeld;
	public boolean rightHeld;
	public boolean upHeld;
	public boolean downHeld;
	public boolean locked;
	public boolean wasLeftHeld;
	public boolean wasRightHeld;
	public boolean nextLeftHeld;
	public boolean nextRightHeld;
	
	public BubbleState() {
		reset();
	}

	public void reset() {
		visible = true;
		currentState = STATE_NONE;
		previousState = STATE_NONE;
		prevX = 0;
		prevY = 0;
		prevVelX = 0;
		prevVelY = 0;
		nextState = STATE_NONE;
		posX = 0;
		posY = 0;
		velX = 0;
		velY = 0;
		destX = 0;
		destY = 0;
		leftHeld = false;
		locked = false;
		tiltX = 0;
		tiltY = 0;
		wasLeftHeld = false;
		wasRightHeld = false;
		nextLeftHeld = false;
		nextRightHeld = false;
		leftHeld = false;
		rightHeld = false;
		upHeld = false;
		downHeld = false;
	}
	
	// Moves the tilt by the held keys and clamps it to [-10, 10].
	public void applyTilt(float _d) {
		// Up wins when up and down are both held, and left wins over right; each call moves an
		// axis by 0.125 * _d, so _d = 8 steps it by 1.
		if (upHeld)
			tiltX = tiltX + 0.125f * _d;
		else {
			if (downHeld)
				tiltX = tiltX - 0.125f * _d;
		}
		if (leftHeld)
			tiltY = tiltY - 0.125f * _d;
		else {
			if (rightHeld)
				tiltY = tiltY + 0.125f * _d;
		}
	
		if (tiltX < -10)
			tiltX = -10;
		else {
			if (tiltX > 10)
				tiltX = 10;
		}
		if (tiltY < -10)
			tiltY = -10;
		else {
			if (tiltY > 10)
				tiltY = 10;
		}
	}
	public void advance() {
		prevX = posX;
		prevY = posY;
		targetX = destX;
		targetY = destY;
		prevVelX = velX;
		prevVelY = velY;
		previousState = currentState;
		// nextState is not cleared here, so a state repeats every frame until it is rewritten;
		// only STATE_FALLING resets it to STATE_NONE below.
		currentState = nextState;

		if (currentState == STATE_ACTIVE)
			locked = true;

		if (currentState == STATE_FALLING)
			nextState = STATE_NONE;

		// the lock is released once the position moves too far from the target
		if (locked) {
			// Uses the values just snapshotted. A gap of TAP_SLOP (300) or more on either axis clears
			// the lock.
			if ((Math.abs(prevX - targetX) >= TAP_SLOP) || (Math.abs(prevY - targetY) >= TAP_SLOP))
				locked = false;
		}

		velX = 0;
		velY = 0;
		visible = true;
		wasLeftHeld = nextLeftHeld;
		wasRightHeld = nextRightHeld;
		nextLeftHeld = false;
		nextRightHeld = false;
	}
}
