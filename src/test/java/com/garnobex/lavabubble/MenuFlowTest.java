/*
 * Each test builds a fresh GameHost, waits for the title and drives the screens by tapping points
 * in game units, tapping tagged regions or sending keys, then checks GameState fields. The helpers
 * on and toPackReel carry the waiting: on blocks until GameState.state matches and then lets three
 * more frames run, so the new screen has added its regions before the next tap. Billing is
 * exercised through a service bound in the Robolectric shadow application, or through a purchase
 * recorded before the activity starts.
 */
package com.garnobex.lavabubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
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
		// Purchases are cleared through a static call before each test, so one recorded by
		// recordedPurchaseIsRestoredAndOpensThePack cannot unlock reel slot 1 in another test.
		StandInStore.clearPurchases();
	}

	private static GameHost atTitle() {
		GameHost h = new GameHost();
		h.toTitle();
		h.frames(20);
		return h;
	}

	// Waits for the screen to be entered (a negative state is entered on a later tick).
	private static void on(GameHost h, int state) {
		h.runUntil(() -> h.main.level.state == state, 3000);
		h.frames(3);
	}

	// From the title to the pack reel, centred on the list slot given.
	private static GameState toPackReel(GameHost h, int slot) {
		GameState g = h.main.level;
		h.tapRegion(RegionTracker.regionTagPlay);
		on(h, GameState.STATE_LEVEL_SELECT);
		// Each tap one reel item below centre moves the reel on by one slot, and waiting for
		// snapping to end keeps the next tap off a moving reel; for slot 1 the loop runs once.
		for (int i = 0; i < slot; i++) {
			h.tap(g.cellWidth / 2, g.cellHeight / 2 + g.scoreboard.itemSize);
			h.runUntil(() -> !g.scoreboard.snapping, 3000);
		}
		assertEquals(slot, g.scoreboard.index);
		h.frames(1);
		return g;
	}

	@Test
	public void playOpensPackThenStageAndStartsTheFirstLevel() {
		GameHost h = atTitle();
		GameState g = toPackReel(h, 0);
		// Back from the reel returns to the title, and the reel is then opened a second time along
		// the same path.
		h.key(KeyEvent.KEYCODE_BACK);
		on(h, GameState.STATE_LEVEL_START);
		toPackReel(h, 0);
		h.tap(g.cellWidth / 2, g.cellHeight / 2);
		on(h, GameState.STATE_STAGE_SELECT);
		// Back from the stage grid returns to the reel, where a centre tap opens pack 0 again.
		h.key(KeyEvent.KEYCODE_BACK);
		on(h, GameState.STATE_LEVEL_SELECT);
		h.tap(g.cellWidth / 2, g.cellHeight / 2);
		on(h, GameState.STATE_STAGE_SELECT);
		assertEquals(0, g.currentPack);
		h.frames(1);
		// the first stage: left column of the first row
		h.tap(g.cellWidth / 2 - 1200, g.scoreboard.position + 920 + GameScreen.stageGridTop);
		// These are checked straight after the tap, because tap already waits for the finger down
		// and up to be handled and then two more frames.
		assertEquals(0, g.levelIndex);
		assertTrue("level read", g.bottomBound > 0 && g.timeLeft > 0);
		on(h, GameState.STATE_LOADED);
		assertTrue(g.shotController.active);
		// The first stage opens with the tutorial popup over the loaded level.
		assertEquals(GameMenu.STATE_TUTORIAL, g.shotController.state);
		h.frames(1);
	}

	@Test
	public void lockedPackStaysLockedWhileTheStoreAnswersUnpaid() {
		// the billing service: the stand-in's answers, noting which product a purchase asks for
		StandInStore store = new StandInStore();
		String[] asked = new String[1];
		// The bound service is a Stub that passes each call to the store object and records the
		// product id of any buy request.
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
		h.tap(g.cellWidth / 2, g.cellHeight / 2);
		on(h, GameState.STATE_LOCKED_PACK);
		h.frames(1);
		h.tapRegion(RegionTracker.regionTagUnlock);
		h.frames(10);
		// The buy request named pack 1's product, but with no paid answer the screen stays on the
		// locked pack, ads stay enabled and purchasing is cleared.
		assertEquals("com.garnobex.lavabubble.pack1", asked[0]);
		assertEquals(GameState.STATE_LOCKED_PACK, g.state);
		assertTrue(g.bitmaps.enabled);
		assertFalse(g.packManager.purchasing);
		h.key(KeyEvent.KEYCODE_BACK);
		on(h, GameState.STATE_LEVEL_SELECT);
	}

	@Test
	public void recordedPurchaseIsRestoredAndOpensThePack() {
		// Recorded before the activity starts, so the purchase is restored during start-up.
		StandInStore.recordPurchase("com.garnobex.lavabubble.pack1");
		GameHost h = atTitle();
		GameState g = toPackReel(h, 1);
		// A restored purchase turns ads off.
		assertFalse(g.bitmaps.enabled);
		h.tap(g.cellWidth / 2, g.cellHeight / 2);
		on(h, GameState.STATE_STAGE_SELECT);
		// Reel slot 1 opens pack index 2.
		assertEquals(2, g.currentPack);
	}

	@Test
	public void exitFromTitleClosesTheActivity() {
		GameHost h = atTitle();
		GameState g = h.main.level;
		// regionTag7 opens the options screen and regionTag0 leaves it for the title.
		h.tapRegion(RegionTracker.regionTag7);
		on(h, GameState.STATE_OPTIONS);
		h.frames(1);
		h.tapRegion(RegionTracker.regionTag0);
		on(h, GameState.STATE_LEVEL_START);
		// the promo prompt was shown, so Exit now asks in the popup
		h.tapRegion(RegionTracker.regionTag10);
		assertEquals(GameMenu.STATE_EXIT, g.shotController.state);
		assertTrue(g.shotController.active);
		// The point 650 units left of and below centre is the popup button that finishes the
		// activity.
		h.tap(g.cellWidth / 2 - 650, g.cellHeight / 2 + 650);
		assertTrue(h.main.isFinishing());
	}

	@Test
	public void shareStartsAChooserInTheGameLanguage() {
		GameHost h = atTitle();
		GameState g = h.main.level;
		h.tapRegion(RegionTracker.regionTagMenu);
		assertEquals(GameMenu.STATE_INFO, g.shotController.state);
		// The language button sets languageIndex to 1, and back then closes the info popup.
		h.tapRegion(RegionTracker.languageButton);
		assertEquals(1, g.languageIndex);
		h.key(KeyEvent.KEYCODE_BACK);
		assertFalse(g.shotController.active);
		h.tapRegion(RegionTracker.regionTagShare);
		Intent chooser = shadowOf(h.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Only the start of the shared text is compared, against Unicode-escaped text in the
		// chosen language.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438"));
	}
}
