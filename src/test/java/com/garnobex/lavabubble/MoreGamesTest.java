/*
 * Drives the more-games screen, the ad frame and the rate prompt on a running Main and checks
 * which VIEW intent each tap starts. The opened helper takes the next started activity, asserts it
 * is a VIEW and returns its data string, so each check uses up exactly one intent. One test runs a
 * local PromoServer over a temporary folder and points the game at it through the lavabubble.promo
 * system property, putting the previous value back afterwards so later tests get the bundled list.
 */
package com.garnobex.lavabubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import com.garnobex.lavabubble.ads.AdContainer;
import com.garnobex.lavabubble.ads.MoreGamesManager;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import promo.PromoServer;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {
	private static String opened(GameHost host) {
		Intent intent = shadowOf(host.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	// From the title's options shortcut to the more-games screen.
	private static MoreGamesManager toMoreGames(GameHost host) {
		host.toTitle();
		host.frames(10);
		// 400 units from the left and 400 above the bottom is the title's options shortcut.
		host.tap(400, host.main.level.cellHeight - 400);
		host.runUntil(() -> host.onScreen(GameState.STATE_OPTIONS), 2000);
		host.frames(1);
		return host.main.level.bitmaps.menu;
	}

	@Test
	public void promoTapOpensItsLinkAndOfflineShowsTheErrorDialog() {
		GameHost host = new GameHost();
		GameState g = host.main.level;
		MoreGamesManager menu = toMoreGames(host);
		// 1300 units above centre is the entry at firstIndex.
		host.tap(g.cellWidth / 2, g.cellHeight / 2 - 1300);
		assertEquals(menu.games.getEntry(menu.firstIndex).url, opened(host));

		ConnectivityManager net = (ConnectivityManager) host.main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the tap 1300 below centre shows the error dialog instead of
		// starting an activity.
		shadowOf(net).setActiveNetworkInfo(null);
		host.tap(g.cellWidth / 2, g.cellHeight / 2 + 1300);
		assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(host.main).getNextStartedActivity());
	}

	@Test
	public void refreshFromTheStandInServerReplacesTheBundledList() throws Exception {
		Path folder = Files.createTempDirectory("promo");
		// The list holds three apps, and only demo.three gets image files, copied from a bundled
		// asset under both its large_ and flat_large_ names.
		Files.writeString(folder.resolve("index2.txt"), "<apps>\n"
				+ "<app id=\"demo.one\" name=\"Demo One\" image=\"one.png\" type=\"game\" version=\"1\" url=\"https://example.com/one\" text=\"\"/>\n"
				+ "<app id=\"demo.two\" name=\"Demo Two\" image=\"two.png\" type=\"game\" version=\"1\" url=\"https://example.com/two\" text=\"\"/>\n"
				+ "<app id=\"demo.three\" name=\"Demo Three\" image=\"three.png\" type=\"game\" version=\"1\" url=\"https://example.com/three\" text=\"\"/>\n"
				+ "</apps>\n");
		Path image = Paths.get("src/main/assets/moregames/large_one.png");
		Files.copy(image, folder.resolve("large_three.png"));
		Files.copy(image, folder.resolve("flat_large_three.png"));
		PromoServer server = new PromoServer(folder.toFile());
		// setProperty returns the previous value, which is kept so the finally block can restore
		// or clear it.
		String setting = System.setProperty("lavabubble.promo", server.base());
		try {
			GameHost host = new GameHost();
			// Waits for the list load to finish before checking that the icon was saved in the
			// app's files folder.
			host.runUntil(() -> !host.main.level.bitmaps.menu.loading, 5000);
			assertTrue(new File(host.main.getFilesDir(), "flat_large_three.png").isFile());
			MoreGamesManager menu = toMoreGames(host);
			assertEquals(3, menu.games.entryCount());
			// the new game is shown first, with its downloaded icon
			assertEquals("demo.three", menu.games.getEntry(menu.firstIndex).id);
			assertNotNull(menu.firstBitmap);
		} finally {
			server.stop();
			if (setting == null)
				System.clearProperty("lavabubble.promo");
			else
				System.setProperty("lavabubble.promo", setting);
		}
	}

	@Test
	public void adFrameClickOpensTheShownEntrysLink() {
		GameHost host = new GameHost();
		host.toTitle();
		host.frames(10);
		AdContainer ads = host.main.level.bitmaps;
		// with ads on, Main's layout is the container AdContainer built
		assertEquals(ads.topLayout, ((ViewGroup) host.main.findViewById(android.R.id.content)).getChildAt(0));
		assertNotNull(ads.adFrame.getBackground());
		// The click opens the url of the entry at adIndex, the one the frame shows.
		ads.adFrame.performClick();
		assertEquals(ads.imageLoader.games.getEntry(ads.adIndex).url, opened(host));
	}

	@Test
	public void ratePromptOpensTheStorePage() throws Exception {
		// settings (format in BitmapLoader.saveSettings) whose rate countdown lives is down to 1
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("settings", Context.MODE_PRIVATE)) {
			out.write(new byte[] { 1, 1, 3, 6, 1, 0, 1, 1, 0, 0 });
		}
		GameHost host = new GameHost();
		// With the countdown at 1, start-up reaches the rate prompt without any taps.
		host.runUntil(() -> host.onScreen(GameState.STATE_RATE_PROMPT), 10000);
		host.frames(1);
		GameState g = host.main.level;
		// 800 units below centre is the prompt's button that opens the store page.
		host.tap(g.cellWidth / 2, g.cellHeight / 2 + 800);
		assertEquals("market://details?id=com.garnobex.lavabubble", opened(host));
	}
}
