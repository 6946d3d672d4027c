/*
 * Moves a reel of equal-sized items: while held it follows the difference between the bubble's
 * previous and target coordinates, and after release it eases onto an item boundary. setup must
 * run first to set the item size, the lower limit and the start position; update is then called
 * once per frame with the current bubble state and timestep. The first falling frame after release
 * picks a direction, and later frames step toward the next boundary until it is crossed, then
 * align and record the new anchor. Each update ends by clamping position to minPosition at the
 * bottom and itemSize/2 at the top.
 */
package com.garnobex.lavabubble;

public class ReelMotion 
{
    // configurable spin parameters
    public static boolean forwardIfPositive = false;
    /**
     * Direction overrides at the ends: a release above 0 snaps with forwardIfPositive, and one
     * below minPosition + itemSize/2 snaps with forwardIfNegative.
     */
    public static boolean forwardIfNegative = true;
    /**
     * A release closer than this to the anchor has its snap direction flipped.
     */
    public static int snapThreshold = 300;
    public static boolean MODE_HORIZONTAL = true;
    public static boolean soundOn = false;
    /**
     * horizontal is compared with MODE_HORIZONTAL, so with these values true selects the X axis
     * and false the Y axis.
     */
    public static boolean DIRECTION_NEXT = false, DIRECTION_PREVIOUS = true, MODE_VERTICAL = false;

    // runtime spin state
    public int index;
    /**
     * Item n rests at position -itemSize*n, so positions run downward from 0 as the index grows.
     */
    public float position;
    public boolean horizontal;
    public boolean snapping;
    public float step;
    public float anchor;
    public float lastPosition;
	public int startIndex;
	public float itemSize;
    public int minPosition;
    public boolean forward;

    public void setup(int startIndex, int index, float itemSize, boolean horizontal, int minPosition)
    {
        // start spinning at an item-aligned position
    	this.startIndex = startIndex;
        this.index = index;
        this.horizontal = horizontal;
        this.itemSize = itemSize;
        this.minPosition = minPosition;

        // With itemSize 100 and index 3 the reel starts at -300; lastPosition starts at 0, so a
        // hold that begins before any release frame measures its delta from 0 and not from this
        // position.
        position = -itemSize * index;
        anchor = position;
        lastPosition = 0.0f;
        snapping = false;
    }

    /**
     * The centred slot is rounded to the nearest item: with itemSize 100 and position -260, (260 +
     * 50) / 100 = 3.1, giving index 3.
     */
    public void update(BubbleState bubble,float timestep)
   	{
        // determine which slot is centered based on current position
        index = (int) ((-position + itemSize / 2) / itemSize);

        // From STATE_STUCK upward the reel follows the bubble directly; below it the reel coasts
        // and snaps.
        if (bubble.currentState >= BubbleState.STATE_STUCK)
        {
            // The anchor is rewritten on every STATE_ACTIVE frame, so it ends up holding the
            // position of the last such frame.
            if (bubble.currentState == BubbleState.STATE_ACTIVE)
                anchor = position;

            snapping = false;

            // X drives a reel in MODE_HORIZONTAL, Y one in MODE_VERTICAL.
            if ( horizontal == MODE_HORIZONTAL )
                position = lastPosition + bubble.prevX - bubble.targetX;
            else
                position = lastPosition + bubble.prevY - bubble.targetY;

            // Clamping while held stops the reel leaving [minPosition, itemSize/2] even when the
            // drag goes further.
            if (position < minPosition) position = minPosition;
            if (position > itemSize/2) position = itemSize/2;
        }
        else
        {
            // Recording the resting position lets the next held phase add its delta to where the
            // reel stopped.
            lastPosition = position;
            if (bubble.currentState == BubbleState.STATE_FALLING && !snapping )
                {
            	// start snapping after the ball is fired
                    snapping = true;
                    // Forward means position will increase. With anchor -300 and a release at
                    // -200, forward starts true, but the gap of 100 is under snapThreshold, so it
                    // flips to false.
                    forward = position >= anchor;
                    // reverse the direction if released close to the anchor
                    if (Math.abs(position - anchor) < snapThreshold)
                        forward = !forward;
                    if (position > 0.0f)
                        forward = forwardIfPositive;
                    else if (position < minPosition + itemSize/2)
                        forward = forwardIfNegative;
                }
            else if (snapping )
            {

                // diff is the offset inside the current slot; adding 8 item widths keeps Java's
                // sign-preserving % non-negative for positions above -8*itemSize, e.g. itemSize
                // 1000 and position -2300 give 5700 % 1000 = 700.
                float diff = (position+ itemSize * 8) % itemSize;

                // apply easing so the reel settles on the target slot
                if (forward)
                {
                    // The forward step is 300 * timestep while diff is more than 500 short of
                    // itemSize, falling through 100 and 30 to 10 within the last 50; it is zero
                    // only if timestep is zero or diff is not below itemSize.
                    step = 0.0f;

                    if (diff < itemSize - 500.0f)
                        step = 200.0f * timestep;
                    if (diff < itemSize - 200.0f)
                        step += 70.0f * timestep;
                    if (diff < itemSize - 50.0f)
                        step += 20.0f * timestep;
                    if (diff < itemSize)
                        step += 10.0f * timestep;
                    // A crossed boundary shows as the new offset wrapping below the old one: diff
                    // 990 plus a step of 20 gives 10.
                    position += step;
                    // stop once the slot boundary has been passed
                    if ((step == 0.0f) || diff > ((position + (itemSize * 8)) % itemSize))
                    {
                    	snapping = false;
                    	// make sure the center slot is aligned to the main position
                    	position = (int)((position - itemSize/2)/itemSize)*itemSize;
                    	anchor = position;
                    }
                }
                else
                {
                    // Backward mirror: the step shrinks as diff nears 0 and reaches zero at diff
                    // 0, which ends the snap on an exact boundary.
                    step = 0.0f;

                    if (diff > 500.0f)
                        step = 200.0f * timestep;
                    if (diff > 200.0f)
                        step += 70.0f * timestep;
                    if (diff > 50.0f)
                        step += 20.0f * timestep;
                    if (diff > 0.0f)
                        step += 10.0f * timestep;

                    position -= step;
                    if ((step == 0.0f) || diff < ((position + (itemSize * 8)) % itemSize))
                    {
                    	snapping = false;
                    	// Same alignment as the forward case, so a reel stopped just past a
                    	// boundary lands on it: -2010 gives (-2510 / 1000) truncated to -2, which
                    	// is -2000.
                    	position = (int)((position - itemSize/2)/itemSize)*itemSize;
                    	anchor = position;
                    }
                }
            }
            // The final clamp also applies to the aligned position, so a snap can never leave the
            // reel outside its limits.
            if (position < minPosition) position = minPosition;
            if (position > itemSize/2) position = itemSize/2;
        }
   	}

}
