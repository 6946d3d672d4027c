/*
 * Keeps a fixed-size list of tagged rectangles and reports which one holds a bubble's previous
 * position. Callers clear the list, add regions, then call findRegion. It scans in insertion order
 * and returns the first match's tag, or -1 on a miss, recording the hit's index and its x offset
 * from the region centre.
 */
package com.garnobex.lavabubble;

import android.graphics.Rect;

// Linear time collision detection
public class RegionTracker {
	/**
	 * These are parallel arrays: entry i of regionBounds and regionTags describe the same region,
	 * and only the first regionCount entries are live.
	 */
	public Rect[] regionBounds;
	public int[] regionTags;
	public int regionCount;
	public int hitIndex;
	public int hitOffsetX;
	public static int maxRegions = 16;
	public static int regionTag0 = 0;
	public static int regionTag1 = 1;
	public static int regionTag2 = 2;
	public static int regionTag3 = 3;
	public static int regionTag4 = 4;
	public static int regionTag5 = 5;
	public static int regionTag6 = 6;
	public static int regionTag7 = 7;
	public static int regionTag8 = 8;
	public static int regionTag10 = 10;
	public static int regionTag11 = 11;
	public static int regionTag12 = 12;
	public static int regionTag13 = 13;
	public static int regionTag14 = 14;
	public static int regionTag15 = 15;
	public static int regionTag16 = 16;
	public static int regionTag17 = 17;
	public static int regionTag18 = 18;
	public static int regionTag19 = 19;
	public static int regionTag20 = 20;
	public static int regionTag21 = 21;
	public static int regionTag100 = 100;
    public static int regionTag101 = 101;
	public static int regionTagUnlock = regionTag3, soundButton = regionTag4, musicButton = regionTag5, speedSlider = regionTag6,
			languageButton = regionTag7, regionTagPlay = regionTag8, regionTagShare = regionTag15, vibrationButton = regionTag16,
			pauseButton = regionTag19, regionTagMenu = regionTag21;
    
	// Initialize collision detection region list
	public RegionTracker() {
		regionBounds = new Rect[maxRegions];
		regionTags = new int[maxRegions];
		regionCount = 0;
	}
	
	// Find a region in which a bubble lies
	public int findRegion(BubbleState bubble) {
		int regionTag = -1;
		hitIndex = -1;
		for(int i=0; i<regionCount; i++) {
			// Coordinates are truncated to int. Rect.contains includes the left and top edges but
			// not the right and bottom, so a region at xc=100 with width 50 matches x from 50 to
			// 149.
			if(regionBounds[i].contains((int)(bubble.prevX), (int)(bubble.prevY))) {
				hitIndex = i;
				regionTag = regionTags[i];
				// This is set only on a hit; a miss sets hitIndex to -1 but keeps the old offset.
				// A bubble at x=130 in that region gives 30.
				hitOffsetX = (int)(bubble.prevX) - regionBounds[i].centerX();
				break;
			}
		}
		return regionTag;
	}
	
	// Clear the region list
	public void clear() {
		regionCount = 0;
		hitIndex = -1;
		hitOffsetX = 0;
	}
	
	// Add a region to the list
	public void addRegion(int tag, int xc, int yc, int width, int height) {
		// Right now we're not checking to see if we ran out of array space
		Rect region = new Rect(xc-width, yc-height, xc+width, yc+height);
		// width and height are half-extents, so addRegion(tag, 100, 200, 50, 30) covers 50..150 by
		// 170..230.
		regionTags[regionCount] = tag;
		regionBounds[regionCount] = region;
		regionCount++;
	}
}
