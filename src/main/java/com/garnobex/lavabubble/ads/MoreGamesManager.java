/*
 * Keeps a list of promoted games in private app storage, plus rotating slot indices and bitmaps
 * for a menu, and decides when a promotion should be shown. The list comes from the saved file, or
 * on first run from a bundled XML asset that is then saved; startRefresh launches a RefreshThread
 * that fetches a remote XML index at most every six days, downloads images of new or newer games
 * and overwrites the saved list. tickCounter counts calls down to the next promotion, reset picks
 * slot indices, and updateMenu reloads the saved list and decodes one bitmap per slot.
 * pendingIndex is set by the refresh thread and read and cleared by tickCounter, reset and
 * updateMenu.
 */
package com.garnobex.lavabubble.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.garnobex.lavabubble.BitmapLoader;
import com.garnobex.lavabubble.GameState;

public class MoreGamesManager {
	/**
	 * prefixIndex picks one of these, and the prefix is put before every image name for downloads,
	 * saved files and asset lookups alike.
	 */
	public static final String[] imagePrefixes = new String[] { "med_", "large_" };
	/**
	 * Takes the value of pendingIndex each time updateMenu runs, so it holds the game that was
	 * pending at the last menu update, or -1.
	 */
	public int lastIndex;
	/**
	 * Position in the saved list of the last game downloaded by refreshGames, or -1 when none is
	 * waiting; above -1 it makes tickCounter return true at once and makes reset put that game in
	 * the first slot.
	 */
	public int pendingIndex;
	public boolean hasExtraSlots;
	/**
	 * Number of tickCounter calls between promotions once the countdown is running.
	 */
	public int showInterval;
	/**
	 * Ticks left before the next promotion; persisted as one byte in the "moregames" file, so only
	 * values 0 to 255 survive the round trip.
	 */
	public int showCounter;
	public GameEntryList games;
	public Bitmap newlineBitmap;
	/**
	 * The second to fourth slots follow the first through advanceSlots; the third and fourth are
	 * only moved and drawn when hasExtraSlots is true.
	 */
	public int secondIndex;
	public int thirdIndex;
	public int fourthIndex;
	public int firstIndex;
	public String ownId;
	public String ownType;
	/**
	 * True while a RefreshThread runs; startRefresh starts no other thread until the thread clears
	 * it.
	 */
	public boolean loading;
	public int maxNameLength;
	public Bitmap firstBitmap;
	public Bitmap secondBitmap;
	public Bitmap thirdBitmap;
	public Bitmap fourthBitmap;
	public int prefixIndex;

	public MoreGamesManager(Context context, String id, String type, int prefixIndex, int maxNameLength, int showInterval,
			boolean hasExtraSlots) {
		this.hasExtraSlots = hasExtraSlots;
		this.maxNameLength = maxNameLength;
		this.showInterval = showInterval;
		this.prefixIndex = prefixIndex;
		ownId = id;
		ownType = type;
		pendingIndex = -1;
		lastIndex = -1;
		// One below showInterval, matching the value tickCounter falls back to when no counter file
		// exists.
		showCounter = showInterval - 1;
		firstIndex = 0;
		secondIndex = 1;
		thirdIndex = 0;
		fourthIndex = 1;
		loading = false;

		// try to load game list from internal memory
		games = loadSavedList(context);

		// load index from asset if not loaded from internal memory
		if (games == null) {
			games = loadBundledList(context);
			// and save it to internal memory
			saveGameList(context, games);
		}
	}

	// download the images of one game
	private boolean downloadGameImages(Context context, GameEntry entry) {
		boolean allDownloaded = true;
		// Both the plain and the "flat_" image must download; the non-short-circuit & still
		// attempts the second after the first fails.
		allDownloaded = allDownloaded & downloadFile(context, imagePrefixes[prefixIndex] + entry.image);
		allDownloaded = allDownloaded & downloadFile(context, "flat_" + imagePrefixes[prefixIndex] + entry.image);
		return allDownloaded;
	}

	// save game list to internal memory
	private boolean saveGameList(Context context, GameEntryList gameList) {
		boolean saved = false;
		try {
			// loadSavedList reads this layout in the same order: an int storage version, an int
			// entry count, then per entry id, name, image and type as UTF strings, version as an
			// int, and url and text as UTF strings; changing the order on one side alone breaks
			// reading.
			FileOutputStream fileOut = context.openFileOutput("newgames.ind", Context.MODE_PRIVATE);
			ObjectOutputStream dataOut = new ObjectOutputStream(fileOut);

			try {
				// Storage version 0; loadSavedList discards a file holding any other value.
				dataOut.writeInt(0);

				int listSize = gameList.entryCount();

				dataOut.writeInt(listSize);

				for (int index = 0; index < listSize; index++) {
					GameEntry entry = gameList.getEntry(index);
					dataOut.writeUTF(entry.id);
					dataOut.writeUTF(entry.name);
					dataOut.writeUTF(entry.image);
					dataOut.writeUTF(entry.type);
					dataOut.writeInt(entry.version);
					dataOut.writeUTF(entry.url);
					dataOut.writeUTF(entry.text);
				}

			} catch (Exception e) {
				dataOut.flush();
				dataOut.close();
				fileOut.flush();
				fileOut.close();
				return saved;
			}
			dataOut.flush();
			dataOut.close();
			fileOut.flush();
			fileOut.close();

			saved = true;
		} catch (Exception e) {
		}

		return saved;
	}

	// download images as files
	private boolean downloadFile(Context context, String fileName) {
		try {
			// The base address can be replaced through the "lavabubble.promo" system property, and
			// the image is saved locally under the same file name it has on the server.
			URL imageUrl = new URL(System.getProperty("lavabubble.promo", "https://downloads.example/games/") + fileName);
			HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);
			connection.connect();

			// follow HTTP 3xx redirects
			int code = connection.getResponseCode();
			// At most one redirect is followed: the Location header becomes the new address and a
			// fresh connection gets the same ten-second timeouts.
			if (code >= 300 && code < 400) {
				String newUrl = connection.getHeaderField("Location");
				connection.disconnect();
				imageUrl = new URL(newUrl);
				connection = (HttpURLConnection) imageUrl.openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.connect();
				code = connection.getResponseCode();
			}

			if (code == HttpURLConnection.HTTP_OK) {
				// The body is read through imageUrl.openStream(), a new connection to the possibly
				// redirected address, not through the connection whose status was checked.
				InputStream in = new BufferedInputStream(imageUrl.openStream());
				FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

				// Copies in 64 KiB chunks; a read or write error closes both streams and returns
				// false.
				byte[] data = new byte[64 * 1024];
				int count = -1;
				try {
					while ((count = in.read(data)) != -1) {
						out.write(data, 0, count);
					}

				} catch (Exception e) {
					out.flush();
					out.close();
					in.close();
					return false;
				}

				out.flush();
				out.close();
				in.close();
			}
			// Any exception from opening, connecting or copying returns false.
			connection.disconnect();
		} catch (Exception exception) {
			return false;
		}
		return true;
	}

	/**
	 * Each slot shows the entry after the one before it, so with extra slots the second, third and
	 * fourth slots show different games.
	 */
	private void advanceSlots(int index) {
		// Example with 4 games and index 3: secondIndex becomes 0, thirdIndex 1 and fourthIndex 2;
		// with only 2 games and index 0 the slots go 1, 0, 1, so slots repeat when there are fewer
		// games than slots.
		if (!hasExtraSlots) {
			secondIndex = nextSlot(index);
		} else {
			secondIndex = nextSlot(index);
			thirdIndex = nextSlot(secondIndex);
			fourthIndex = nextSlot(thirdIndex);
		}
	}

	// refresh the game list - download new games. this may take a while
	final void refreshGames(Context context, BitmapLoader callback) {
		// Once a download fails this stays false, and later new games are not downloaded at all.
		boolean allDownloaded = true;
		int newGamePos = -1;
		boolean haveNewGames = false;
		boolean downloadedAny = false;

		// get new index from web
		GameEntryList onlineIndex = fetchRemoteList();

		if (onlineIndex != null) {
			for (int index = 0; index < onlineIndex.entryCount(); index++) {

				// check which games are new
				GameEntry gameEntry = onlineIndex.getEntry(index);
				boolean isNew = true;
				// A remote game counts as new when its id is absent from the stored list or its
				// version is higher than every stored entry with that id.
				for (int innerIndex = 0; innerIndex < games.entryCount(); innerIndex++) {
					if (gameEntry.id.equals(games.getEntry(innerIndex).id)) {
						// game is already in list
						if (gameEntry.version <= games.getEntry(innerIndex).version) {
							isNew = false;
						}
					}
				}

				if (!isNew) {
					continue;
				}

				haveNewGames = true;
				// download related new images
				if (allDownloaded) {
					allDownloaded = allDownloaded & downloadGameImages(context, gameEntry);
					// store index of new item
					if (allDownloaded) {
						downloadedAny = true;
						// Position in the remote list, which is saved unchanged and re-filtered by
						// the same rules, so it stays a valid position in games after reloading.
						newGamePos = index;
					}
				}
			}

			// save downloaded index only if new games were downloaded without failure
			if (allDownloaded && downloadedAny) {
				saveGameList(context, onlineIndex);
				// remember the last downloaded game so it is shown next
				if (haveNewGames && (newGamePos > -1)) {
					pendingIndex = newGamePos;
				}
				showCounter = showInterval - 1;
			}
		}
		// The timestamp is written even when the fetch failed or nothing was new, so needsRefresh
		// holds off another attempt for six days either way.
		saveTimestamp(context);
	}

	// load bitmaps into memory from images saved in internal memory
	private void loadBitmaps(Context context, BitmapLoader callback, GameState gameState) {
		// The previous bitmaps are recycled first, so callers must not draw them after this call.
		recycleBitmaps();

		callback.setDensity(gameState.columns);

		// games is null when reloadBitmaps could not read the saved file; every slot bitmap then
		// stays null after recycleBitmaps.
		if (games != null) {

			// load local bitmaps from memory
			try {
				// Each slot first tries the downloaded copy in private storage, then the bundled
				// copy under the "moregames/" asset folder; if both fail the slot stays null.
				InputStream is = context.openFileInput(imagePrefixes[prefixIndex] + games.getEntry(firstIndex).image);
				firstBitmap = BitmapFactory.decodeStream(is, null, callback.argbOptions);
				is.close();
			} catch (Exception exception) {
				try {
					// if not existing, use static image from assets
					InputStream is = context.getAssets().open(
							"moregames/" + imagePrefixes[prefixIndex] + games.getEntry(firstIndex).image);
					firstBitmap = BitmapFactory.decodeStream(is, null, callback.argbOptions);
					is.close();
				} catch (Exception e) {

				}
			}

			try {
				InputStream is = context.openFileInput(imagePrefixes[prefixIndex] + games.getEntry(secondIndex).image);
				secondBitmap = BitmapFactory.decodeStream(is, null, callback.argbOptions);
				is.close();
			} catch (Exception exception) {
				try {
					// if not existing, use static image from assets
					InputStream is = context.getAssets().open(
							"moregames/" + imagePrefixes[prefixIndex] + games.getEntry(secondIndex).image);
					secondBitmap = BitmapFactory.decodeStream(is, null, callback.argbOptions);
					is.close();
				} catch (Exception e) {

				}
			}

			// Matches recycleBitmaps, which touches the third and fourth bitmaps only under the
			// same flag.
			if (hasExtraSlots) {
				try {
					InputStream is = context
							.openFileInput(imagePrefixes[prefixIndex] + games.getEntry(thirdIndex).image);
					thirdBitmap = BitmapFactory.decodeStream(is, null, callback.argbOptions);
					is.close();
				} catch (Exception exception) {
					try {
						// if not existing, use static image from assets
						InputStream is = context.getAssets().open(
								"moregames/" + imagePrefixes[prefixIndex] + games.getEntry(thirdIndex).image);
						thirdBitmap = BitmapFactory.decodeStream(is, null, callback.argbOptions);
						is.close();
					} catch (Exception e) {

					}
				}

				try {
					InputStream is = context.openFileInput(imagePrefixes[prefixIndex]
							+ games.getEntry(fourthIndex).image);
					fourthBitmap = BitmapFactory.decodeStream(is, null, callback.argbOptions);
					is.close();
				} catch (Exception exception) {
					try {
						// if not existing, use static image from assets
						InputStream is = context.getAssets().open(
								"moregames/" + imagePrefixes[prefixIndex] + games.getEntry(fourthIndex).image);
						fourthBitmap = BitmapFactory.decodeStream(is, null, callback.argbOptions);
						is.close();
					} catch (Exception e) {

					}
				}
			}

			try {
				// The newline image is read only from assets and is never downloaded.
				InputStream is = context.getAssets().open("moregames/newline.png");
				newlineBitmap = BitmapFactory.decodeStream(is, null, callback.argbOptions);
				is.close();
			} catch (Exception exception) {

			}
		}
	}

	public void recycleBitmaps() {
		if (firstBitmap != null) {
			firstBitmap.recycle();
		}
		if (secondBitmap != null) {
			secondBitmap.recycle();
		}
		if (hasExtraSlots) {
			if (thirdBitmap != null) {
				thirdBitmap.recycle();
			}
			if (fourthBitmap != null) {
				fourthBitmap.recycle();
			}
		}

		if (newlineBitmap != null) {
			newlineBitmap.recycle();
		}
		// a slot whose image is not found on the next load stays empty
		firstBitmap = secondBitmap = thirdBitmap = fourthBitmap = newlineBitmap = null;
	}

	private int nextSlot(int index) {
		// Wraps to 0 after the last entry, e.g. with 5 games index 4 gives 0.
		return (index + 1) % games.entryCount();
	}

	// fetch an XML index with the current game list
	private GameEntryList fetchRemoteList() {
		// Entries go through addEntry, so the returned list already excludes this game and other
		// types.
		GameEntryList remoteList = new GameEntryList(this);
		try {
			URL listUrl = new URL(System.getProperty("lavabubble.promo", "https://downloads.example/games/") + "index2.txt");
			HttpURLConnection urlConnection = (HttpURLConnection) listUrl.openConnection();
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.connect();

			// follow HTTP 3xx redirects
			int code = urlConnection.getResponseCode();
			if (code >= 300 && code < 400) {
				String newUrl = urlConnection.getHeaderField("Location");
				urlConnection.disconnect();
				listUrl = new URL(newUrl);
				urlConnection = (HttpURLConnection) listUrl.openConnection();
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.connect();
				code = urlConnection.getResponseCode();
			}

			if (code == HttpURLConnection.HTTP_OK) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				// Reads from the connection in use after any redirect.
				xpp.setInput(urlConnection.getInputStream(), "UTF-8");
				GameEntry currentEntry = null;

				int event = xpp.getEventType();

				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Each "app" start tag begins a new entry whose attributes are copied by
						// name; unknown attributes are ignored and missing ones keep their empty
						// defaults.
						if (xpp.getName().equals("app")) {
							currentEntry = new GameEntry(this);

							for (int attrIndex = 0; attrIndex < xpp.getAttributeCount(); attrIndex++) {
								String attrName = xpp.getAttributeName(attrIndex);
								String attrValue = xpp.getAttributeValue(attrIndex);

								if (attrName.equals("id")) {
									currentEntry.id = attrValue;
								}
								if (attrName.equals("name")) {
									currentEntry.name = attrValue;
								}
								if (attrName.equals("image")) {
									currentEntry.image = attrValue;
								}
								if (attrName.equals("type")) {
									currentEntry.type = attrValue;
								}
								if (attrName.equals("url")) {
									currentEntry.url = attrValue;
								}
								if (attrName.equals("text")) {
									currentEntry.text = attrValue;
								}
								if (attrName.equals("version")) {
									// A version that is not a number throws, and the catch below
									// turns the whole fetch into null.
									currentEntry.version = Integer.parseInt(attrValue);
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if (xpp.getName().equals("app")) {
							// The entry is added only at the closing "app" tag, after all its
							// attributes are set.
							remoteList.addEntry(currentEntry);
						}
						break;
					case XmlPullParser.TEXT:
						break;
					}

					event = xpp.next();
				}
			}
			urlConnection.disconnect();
		} catch (Exception e) {
			return null;
		}

		return remoteList;
	}

	public void selectIndex(int index) {
		// Puts the game after the given one first, e.g. with 3 games index 2 gives firstIndex 0
		// and secondIndex 1.
		this.firstIndex = (index + 1) % (games.entryCount());
		advanceSlots(firstIndex);
	}

	private GameEntryList loadBundledList(Context context) {
		return parseAssetList(context);
	}

	public void startRefresh(Context context, BitmapLoader callback) {
		// A thread starts only with network available, a timestamp at least six days old or
		// unreadable, and no refresh already running.
		if (AdContainer.isNetworkAvailable(context)) {

			if (needsRefresh(context)) {
				if (!loading) {
					loading = true;
					new RefreshThread(this, context, callback).start();
				}
			}
		}
	}

	public void updateMenu(Context context, BitmapLoader callback, GameState gameState) {
		reloadBitmaps(context, callback, gameState);
		// reset() reads pendingIndex, so it takes its pending branch only when called before this
		// clears it.
		lastIndex = pendingIndex;
		pendingIndex = -1;
	}

	// load game list and bitmaps
	private void reloadBitmaps(Context context, BitmapLoader callback, GameState gameState) {
		// Reloads from the saved file, not the bundled asset, so games becomes null if that file
		// is missing or unreadable.
		games = loadSavedList(context);
		loadBitmaps(context, callback, gameState);
	}

	// decreases counter, checks for internet, and returns true if new ad should
	// be shown
	public boolean tickCounter(Context context) {
		boolean showNewAd = false;

		// A game waiting from a refresh is shown at once and restarts the countdown.
		if (pendingIndex > -1) {
			resetCounter(context);
			showNewAd = true;
		} else {
			// Default kept when the counter file cannot be opened.
			showCounter = showInterval - 1;

			// retrieve counter value from internal memory
			try {
				InputStream fileInput = context.openFileInput("moregames");
				try {
					// read() gives one byte from 0 to 255, or -1 for an empty file; -1 decrements
					// to -2 and is clamped to 0 below.
					showCounter = fileInput.read();
				} catch (Exception e) {

				}
				fileInput.close();
			} catch (Exception e) {

			}

			// decrement counter
			showCounter--;
			// The clamp holds the counter at 0 while offline, so the promotion is shown on the
			// first tick that has network.
			if (showCounter < 0) {
				showCounter = 0;
			}

			// and depending on whether counter is down to 0, check for new ad
			if (AdContainer.isNetworkAvailable(context)) {

				// Example with showInterval 5 and no counter file: 4 becomes 3, then 2, 1 and 0 on
				// later calls, so the fourth call returns true; the counter then goes to 5 and the
				// next true comes five calls later.
				showNewAd = (showCounter == 0);
				if (showNewAd) {
					// Resets to showInterval, one more than the initial value, because the next call
					// decrements before comparing.
					showCounter = showInterval;
				}
			}

			// write counter to internal memory
			saveCounter(context);
		}
		return showNewAd;
	}

	// randomly selects a second image
	public void reset() {
		if (pendingIndex >= 0) {
			firstIndex = pendingIndex;
			// apps lies in 0 to entryCount - 1; advanceSlots(apps - 1) then makes secondIndex
			// equal apps, since nextSlot(-1) is 0, so the second slot may repeat the first.
			int apps = (int) (Math.random() * games.entryCount());
			if (apps < 0) {
				apps = 0;
			}
			apps = apps - 1;
			advanceSlots(apps);
		} else {
			firstIndex = randomIndex();
			advanceSlots(firstIndex);
		}
	}

	private int randomIndex() {
		// In 0 to entryCount - 1, because Math.random() returns values from 0 up to but not
		// including 1.
		return (int) (Math.random() * games.entryCount());
	}

	public void resetCounter(Context context) {
		// Same value tickCounter stores after a shown promotion, so both paths restart the
		// countdown alike.
		showCounter = showInterval;
		saveCounter(context);
	}

	private void saveCounter(Context context) {
		// write counter to internal memory
		try {
			OutputStream fileOutput = context.openFileOutput("moregames", Context.MODE_PRIVATE);
			try {
				// OutputStream.write(int) stores only the low eight bits, matching the single-byte
				// read in tickCounter.
				fileOutput.write(showCounter);
			} catch (Exception e) {

			}
			fileOutput.close();
		} catch (Exception e) {

		}
	}

	private boolean needsRefresh(Context context) {
		boolean refresh = true;
		try {
			// A missing or unreadable timestamp file leaves refresh true, so a refresh is due on
			// first run.
			FileInputStream fileIn = context.openFileInput("newgames.24h");
			ObjectInputStream dataIn = new ObjectInputStream(fileIn);

			try {
				long time = dataIn.readLong();
				long diff = System.currentTimeMillis() - time;

				// 1000 * 60 * 60 * 24 * 6 is 518,400,000 ms, six days, which still fits in an int
				// before the comparison with the long difference.
				refresh = (diff >= 1000 * 60 * 60 * 24 * 6);
			} catch (Exception e) {

			}

			dataIn.close();
			fileIn.close();
		} catch (Exception e) {

		}
		return refresh;
	}

	private boolean saveTimestamp(Context context) {
		boolean saved = false;

		long value = System.currentTimeMillis();
		try {
			// Written through an ObjectOutputStream because needsRefresh reads it with an
			// ObjectInputStream, which expects that stream's header.
			FileOutputStream fileOut = context.openFileOutput("newgames.24h", Context.MODE_PRIVATE);
			ObjectOutputStream dataOut = new ObjectOutputStream(fileOut);

			try {
				dataOut.writeLong(value);

			} catch (Exception e) {
				dataOut.flush();
				dataOut.close();
				fileOut.flush();
				fileOut.close();
				return saved;
			}
			dataOut.flush();
			dataOut.close();
			fileOut.flush();
			fileOut.close();

			saved = true;
		} catch (Exception e) {
		}

		return saved;
	}

	/**
	 * Returns null for a missing file, a storage version other than 0 or any read error; the
	 * constructor then falls back to the bundled list, while reloadBitmaps leaves games null.
	 */
	private GameEntryList loadSavedList(Context context) {
		GameEntryList newGames = new GameEntryList(this);
		try {
			FileInputStream fileIn = context.openFileInput("newgames.ind");
			ObjectInputStream dataIn = new ObjectInputStream(fileIn);

			try {
				int storageVersion = dataIn.readInt();
				if (storageVersion != 0) {
					dataIn.close();
					fileIn.close();
					return null;
				}

				int listSize = dataIn.readInt();
				for (int index = 0; index < listSize; index++) {
					GameEntry newEntry = new GameEntry(this);
					newEntry.id = dataIn.readUTF();
					newEntry.name = dataIn.readUTF();
					newEntry.image = dataIn.readUTF();
					newEntry.type = dataIn.readUTF();
					newEntry.version = dataIn.readInt();
					newEntry.url = dataIn.readUTF();
					newEntry.text = dataIn.readUTF();

					// Going through addEntry filters entries again against ownId and ownType and
					// recomputes their name lines with the current maxNameLength.
					newGames.addEntry(newEntry);
				}
			} catch (Exception e) {
				dataIn.close();
				fileIn.close();
				return null;
			}

			dataIn.close();
			fileIn.close();
		} catch (Exception e) {
			return null;
		}

		return newGames;
	}

	/**
	 * Same XML handling as fetchRemoteList, but reads the bundled "moregames/index.txt" asset; any
	 * error returns null.
	 */
	private GameEntryList parseAssetList(Context context) {
		GameEntryList newGames = new GameEntryList(this);
		InputStream localList = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			localList = context.getAssets().open("moregames/index.txt");
			xpp.setInput(localList, "UTF-8");
			GameEntry currentEntry = null;

			int event = xpp.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (xpp.getName().equals("app")) {
						currentEntry = new GameEntry(this);

						for (int attrIndex = 0; attrIndex < xpp.getAttributeCount(); attrIndex++) {
							String attrName = xpp.getAttributeName(attrIndex);
							String attrValue = xpp.getAttributeValue(attrIndex);

							if (attrName.equals("id")) {
								currentEntry.id = attrValue;
							}
							if (attrName.equals("name")) {
								currentEntry.name = attrValue;
							}
							if (attrName.equals("image")) {
								currentEntry.image = attrValue;
							}
							if (attrName.equals("type")) {
								currentEntry.type = attrValue;
							}
							if (attrName.equals("url")) {
								currentEntry.url = attrValue;
							}
							if (attrName.equals("text")) {
								currentEntry.text = attrValue;
							}
							if (attrName.equals("version")) {
								currentEntry.version = Integer.parseInt(attrValue);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (xpp.getName().equals("app")) {
						newGames.addEntry(currentEntry);
					}
					break;
				case XmlPullParser.TEXT:
					break;
				}

				event = xpp.next();
			}
			localList.close();
		} catch (Exception e) {
			// close the asset stream when parsing failed
			if (localList != null) {
				try {
					localList.close();
				} catch (Exception closeError) {
				}
			}
			return null;
		}

		return newGames;
	}
}
