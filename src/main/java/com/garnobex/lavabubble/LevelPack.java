/*
 * Holds one pack's index, product id, image id and unlocked flag as public fields set by the
 * constructor.
 */
package com.garnobex.lavabubble;

// One entry of PackManager.packs.
public class LevelPack {
	public int packIndex, imageId;
	public String sku;
	public boolean unlocked;

	public LevelPack(PackManager owner, int packIndex, String sku, String name, int imageId, boolean unlocked, boolean free) {
		this.packIndex = packIndex;
		this.sku = sku;
		this.imageId = imageId;
		this.unlocked = unlocked;
	}
}
