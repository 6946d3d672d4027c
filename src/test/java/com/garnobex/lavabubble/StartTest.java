/*
 * Runs the splash through to the title, then pauses and resumes the controller. It checks that the
 * title comes back with the screen state at STATE_PLAY.
 */
package com.garnobex.lavabubble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashGivesWayToTitleAndResumeComesBack() {
		GameHost host = new GameHost();
		host.toTitle();
		host.frames(1);
		// the rate-prompt countdown is not due on this return
		host.main.level.lives = Main.ratePromptDelay;
		host.pause();
		host.controller.resume();
		host.toTitle();
		host.frames(1);
		assertEquals(GameState.STATE_PLAY, host.main.level.screenState);
	}
}
