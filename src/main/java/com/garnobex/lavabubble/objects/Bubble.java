package com.garnobex.lavabubble.objects;

// A level bubble (aim, target, sprinklers, enemies) or a menu bubble.
public class Bubble {
	public static final int KIND_EMPTY = 0, TYPE_AIM = 1, TYPE_TARGET = 2, KIND_START = 3, KIND_FINISH = 4,
			TYPE_PATH = 5, TYPE_WOBBLE = 6, TYPE_CHASE = 7, TYPE_CHAIN = 8;
	/**
	 * These aliases share values: KIND_FALLING, KIND_SPECIAL and TYPE_AIM are all 1, so a type
	 * check cannot tell them apart.
	 */
	public static final int KIND_FALLING = TYPE_AIM, KIND_SPECIAL = TYPE_AIM, KIND_SHOOTER = TYPE_TARGET,
			KIND_PULSE = TYPE_CHASE, KIND_STAR = TYPE_CHAIN, KIND_HERO = TYPE_PATH, KIND_HERO_SPINES = TYPE_WOBBLE,
			KIND_HERO_SHOCK = TYPE_CHASE, TYPE_LARGE = KIND_START, TYPE_BRIGHT = KIND_FINISH;
	public static final float AGE_THRESHOLD = 5f;
	public static final int MAX_POINTS = 256;

	// mode: 0 = remove, 1 = normal, 2 = extra shot
	public int type, mode, keyframeIndex, keyframeCount;
	public float posX, posY, prevPosX, prevPosY, halfWidth, halfHeight, prevHalfWidth, prevHalfHeight;
	public float radius, minRadius, maxRadius, stretch, speedX, speedY, lifeTimer, keyframeTime;
	public float wobbleSpeed, wobblePhase, wobbleTime, anchorX, anchorY;
	// markerHit: hit by a marker; hidesBonus: hides a bonus, drawn with the lock until it pops
	public boolean contacted, stuck, popping, attracted, returning, markerHit, hidesBonus;
	// (x, y, duration) triples; pathPoints and coords are second names of the same array
	public float[] keyframes = new float[MAX_POINTS * 3];
	public float[] pathPoints = keyframes, coords = keyframes;

	public Bubble(int type, float stretch, float minRadius, float maxRadius, int mode, float wobbleSpeed, float wobblePhase) {
		this.type = type;
		this.stretch = stretch;
		this.minRadius = minRadius;
		this.maxRadius = maxRadius;
		this.mode = mode;
		this.wobbleSpeed = wobbleSpeed;
		this.wobblePhase = wobblePhase;
		// Every bubble starts at full size; minRadius is only stored.
		radius = halfWidth = halfHeight = maxRadius;
		// Each bubble gets its own random countdown, so blinks are not in step.
		restartBlinkTimer();
	}

	// Appends a path point; the first one also places the bubble.
	public void spawn(float x, float y, float duration) {
		// Past 256 points (768 floats) further calls are dropped without notice.
		if (keyframeCount >= MAX_POINTS)
			return;
		keyframes[keyframeCount * 3] = x;
		keyframes[keyframeCount * 3 + 1] = y;
		keyframes[keyframeCount * 3 + 2] = duration;
		// Only the first point places the bubble, and it sets the previous position too, so the
		// first frame shows no movement from the origin.
		if (keyframeCount == 0) {
			posX = prevPosX = x;
			posY = prevPosY = y;
		}
		keyframeCount++;
	}

	// Restarts the blink countdown.
	public void restartBlinkTimer() {
		// The countdown is random between 55 and 155.
		lifeTimer = AGE_THRESHOLD + 50 + (float) Math.random() * 100;
	}
}
