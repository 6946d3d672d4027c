package com.garnobex.lavabubble.objects;

// An electric line that charges up and is live while its charge is at the threshold or above.
public class Marker {
	public static final float HIT_RADIUS = 100f;
	public float posY, rate, charge;
	public int threshold, period;

	public Marker(float posY, float rate, float charge, int threshold, int period) {
		this.posY = posY;
		this.rate = rate;
		this.charge = charge;
		this.threshold = threshold;
		this.period = period;
	}

	public void update(float tn) {
		charge += rate * tn;
		// The charge wraps by one period, e.g. period 100, charge 98 and a step of 5 give 3. With
		// a period of 0 or less it never wraps.
		if (period > 0 && charge >= period)
			charge -= period;
	}

	public boolean isActive() {
		// This is inclusive: a charge equal to the threshold is already live.
		return charge >= threshold;
	}
}
