package com.garnobex.lavabubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StandInStore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The title, pack reel, stage grid and locked-pack screens, driven by taps and keys as a player would.
@RunWith(RobolectricTestRunner.class)
public class MenuFlowTest {
	@Before
	public void noPurchases() {
		StandInStore.clearPurchases();
	}

	private static GameHost atTitle() {
		GameHost h = new GameHost();
		h.toTitle();
		h.frames(20);
		h.drawChecked();
		return h;
	}

	// A tap at a point of the game view in game units; the view sits below the banner in the window.
	private static void tap(GameHost h, float x, float y) {
		int[] at = new int[2];
		h.main.engine.getLocationInWindow(at);
		float unit = 60f / h.main.level.columns;
		h.touch(MotionEvent.ACTION_DOWN, x + at[0] * unit, y + at[1] * unit);
		h.frames(6);
		h.touch(MotionEvent.ACTION_UP, x + at[0] * unit, y + at[1] * unit);
		h.frames(10);
	}

	// Taps the centre of the button the screen laid out last frame under this region tag.
	private static void tapRegion(GameHost h, int tag) {
		RegionTracker r = h.main.level.bubbleModel;
		for (int i = 0; i < r.regionCount; i++) {
			if (r.regionTags[i] == tag) {
				Rect b = r.regionBounds[i];
				tap(h, b.centerX(), b.centerY());
				return;
			}
		}
		throw new AssertionError("no region " + tag + " on screen " + h.main.level.state);
	}

	// Waits for the screen to be entered (a negative state is entered on a later tick).
	private static void on(GameHost h, int state) {
		h.runUntil(() -> h.main.level.state == state, 3000);
		h.frames(3);
	}

	// From the title to the pack reel, centred on the list slot given.
	private static GameState toPackReel(GameHost h, int slot) {
		GameState g = h.main.level;
		tapRegion(h, RegionTracker.regionTagPlay);
		on(h, GameState.STATE_LEVEL_SELECT);
		for (int i = 0; i < slot; i++) {
			tap(h, g.cellWidth / 2, g.cellHeight / 2 + g.scoreboard.itemSize);
			h.runUntil(() -> !g.scoreboard.snapping, 3000);
		}
		assertEquals(slot, g.scoreboard.index);
		h.drawChecked();
		return g;
	}

	@Test
	public void playOpensPackThenStageAndStartsTheFirstLevel() {
		GameHost h = atTitle();
		GameState g = toPackReel(h, 0);
		h.key(KeyEvent.KEYCODE_BACK);
		on(h, GameState.STATE_LEVEL_START);
		toPackReel(h, 0);
		tap(h, g.cellWidth / 2, g.cellHeight / 2);
		on(h, GameState.STATE_STAGE_SELECT);
		h.key(KeyEvent.KEYCODE_BACK);
		on(h, GameState.STATE_LEVEL_SELECT);
		tap(h, g.cellWidth / 2, g.cellHeight / 2);
		on(h, GameState.STATE_STAGE_SELECT);
		assertEquals(0, g.currentPack);
		h.drawChecked();
		// the first stage: left column of the first row
		tap(h, g.cellWidth / 2 - 1200, g.scoreboard.position + 920 + GameScreen.frameLimit);
		assertEquals(0, g.levelIndex);
		assertTrue("level read", g.bottomBound > 0 && g.timeLeft > 0);
		on(h, GameState.STATE_LOADED);
		assertTrue(g.shotController.active);
		assertEquals(GameMenu.STATE_TUTORIAL, g.shotController.state);
		h.drawChecked();
	}

	@Test
	public void lockedPackStaysLockedWhileTheStoreAnswersUnpaid() {
		// the billing service: the stand-in's answers, noting which product a purchase asks for
		StandInStore store = new StandInStore();
		String[] asked = new String[1];
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, new IInAppBillingService.Stub() {
			public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
				asked[0] = sku;
				return store.getBuyIntent(v, pkg, sku, type, payload);
			}

			public Bundle getPurchases(int v, String pkg, String type, String token) {
				return store.getPurchases(v, pkg, type, token);
			}
		});
		GameHost h = atTitle();
		GameState g = toPackReel(h, 1);
		tap(h, g.cellWidth / 2, g.cellHeight / 2);
		on(h, GameState.STATE_LOCKED_PACK);
		h.drawChecked();
		tapRegion(h, RegionTracker.regionTagUnlock);
		h.frames(10);
		assertEquals("com.garnobex.lavabubble.pack1", asked[0]);
		assertEquals(GameState.STATE_LOCKED_PACK, g.state);
		assertTrue(g.bitmaps.enabled);
		assertFalse(g.packManager.purchasing);
		h.key(KeyEvent.KEYCODE_BACK);
		on(h, GameState.STATE_LEVEL_SELECT);
	}

	@Test
	public void recordedPurchaseIsRestoredAndOpensThePack() {
		StandInStore.recordPurchase("com.garnobex.lavabubble.pack1");
		GameHost h = atTitle();
		GameState g = toPackReel(h, 1);
		assertFalse(g.bitmaps.enabled);
		tap(h, g.cellWidth / 2, g.cellHeight / 2);
		on(h, GameState.STATE_STAGE_SELECT);
		assertEquals(2, g.currentPack);
	}

	@Test
	public void exitFromTitleClosesTheActivity() {
		GameHost h = atTitle();
		GameState g = h.main.level;
		tapRegion(h, RegionTracker.regionTag7);
		on(h, GameState.STATE_OPTIONS);
		h.drawChecked();
		tapRegion(h, RegionTracker.regionTag0);
		on(h, GameState.STATE_LEVEL_START);
		// the promo prompt was shown, so Exit now asks in the popup
		tapRegion(h, RegionTracker.regionTag10);
		assertEquals(GameMenu.STATE_EXIT, g.shotController.state);
		assertTrue(g.shotController.active);
		tap(h, g.cellWidth / 2 - 650, g.cellHeight / 2 + 650);
		assertTrue(h.main.isFinishing());
	}

	@Test
	public void shareStartsAChooserInTheGameLanguage() {
		GameHost h = atTitle();
		GameState g = h.main.level;
		tapRegion(h, RegionTracker.regionTagMenu);
		assertEquals(GameMenu.STATE_INFO, g.shotController.state);
		tapRegion(h, RegionTracker.languageButton);
		assertEquals(1, g.languageIndex);
		h.key(KeyEvent.KEYCODE_BACK);
		assertFalse(g.shotController.active);
		tapRegion(h, RegionTracker.regionTagShare);
		Intent chooser = shadowOf(h.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438"));
	}
}
