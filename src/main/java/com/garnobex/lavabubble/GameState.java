package com.garnobex.lavabubble;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.garnobex.lavabubble.ads.AdContainer;
import com.garnobex.lavabubble.objects.Anchor;
import com.garnobex.lavabubble.objects.Bubble;

import java.util.ArrayList;

public class GameState {

	public static int ROWS = 21;
	public static int CELLS_PER_ROW = 40;
	public static int MAX_ALPHA = 127;
	public static int MAX_ALPHA_DIM = 126;
	public static int DEFAULT_ALPHA = 100;
	public static int AIM_LIMIT = 300;
	public static int MAX_SCORE = 2040;
	public static int MAX_TIME = 800;
	public static boolean SIDE_RIGHT = true;
	public static boolean SIDE_LEFT = false;
	public static int MAX_COMBO = 20;
	public static int TYPE_SINGLE = 1;
	public static int TYPE_DOUBLE = 2;
	public static int TYPE_TRIPLE = 3;
	public static int TYPE_100 = 100;
	public static int TYPE_101 = 101;
	public static int SHOT_IDLE = 0;
	public static int SHOT_READY = 1;
	public static int SHOT_FIRED = 2;
	/**
	 * EVENT_A and EVENT_B share the value 100.
	 */
	public static int EVENT_A = 100;
	public static int EVENT_B = 100;
	public static int EVENT_C = 101;
	public static int EVENT_D = 102;
	public static int EVENT_E = 103;
	public static int EVENT_F =104;
	public static int EVENT_G = 105;
	public static int EVENT_H = 106;
	public static int EVENT_I = 107;
	public static int SIZE_SMALL = 0;
	public static int SIZE_MEDIUM = 1;
	public static int SIZE_LARGE = 2;
	public static int SIZE_XL = 3;
	public static int SIZE_XXL = 4;
	public static final String LANGUAGE_NAMES[] = { "ENGLISH", "РУССКИЙ" };

	public static int TIME_LIMIT = 60;
	public static int SCORE_STEP = 10;
	public static int SHOT_DELAY = 30;
	public static int MAX_LIVES = 20;
	public static int MIN_MATCH = 10;
	public static int MAX_BONUS = 10;
	/**
	 * Indexed by speedIndex (0..6). Index 3 is the neutral factor 1.0.
	 */
	public static float[] SPEED_FACTORS = { 0.667f, 0.78f, 0.9f, 1.0f, 1.2f, 1.4f, 1.667f };
	
	public int score;
	public boolean playing;
	public float timer;
	public float animTime;
	public int alphaLevel;
	public boolean loaded;
	public boolean dirty;
	public float offsetX;
	public float offsetY;
	public float dragDistance;
	public float aimAngle;
	public float aimX;
	public float aimY;
	public float targetAngle;
	public float fireSpeed;
	public float hitX;
	public float hitY;
	public boolean autoAim;

	public boolean muted;
	public int gridScale;
	public int zoneTop;
	public int zoneBottom;
	public int zoneLeft;
	public int zoneRight;
	public int frameCount;
	public int languageIndex;
	public float gravity;
	public boolean wonLevel;
	public Bubble aimBubble;
	public Bubble nextBubble;
	public Bubble loadedBubble;
	public float shotX;
	public float shotY;
	public float shotVelX;
	public float shotVelY;
	public PackManager packManager;
	public int spawnRow;
	public int nextRow;
	public int minRow;
	public int activeRows;
	public int maxRow;
	public float dropSpeed;
	public int comboLevel;
	public int chainLength;
	public int popCount;
	public int fallCount;
	public boolean currentSide;
	public float remainingTime;
	public int lastIndex;
	public int columns;
	public int densityDpi;
	public int screenShort;
	public int screenLong;
	public int sizeClass;
	public int cellWidth;
	public int cellHeight;
	public int shotCount;
	/**
	 * Must stay within SPEED_FACTORS' range, because isAimClear indexes that array with it.
	 */
	public byte speedIndex = 3;
	public LavaView game;
	public SoundManager preferences;
	public AdContainer bitmaps;
	public boolean paused;
	public boolean finished;
	public int lastRegion;
	public int shotState;
	public ArrayList bubbleList;
	public ArrayList flyingList;
	public ArrayList stuckList;
	public ArrayList fallingList;
	public ArrayList popList;
	public ArrayList bonusList;
	public Anchor[] slots;
	public char[] grid;
	public byte[] rowCounts;
	public byte[] cellColors;
	public byte[] cellFlags;
	public ReelMotion scoreboard;
	public boolean sizeFixed;
	public boolean hasLoser;
	public int aimState;
	public int selectedIndex;
	public boolean needsSetup;
	public boolean specialAllowed;
	public int startLevel;
	public int aimMode;
	public int shotCounter;
	public boolean timerRunning;
	public int frameTicks;
	public float shotSpeed;
	public RegionTracker bubbleModel;
	public BubbleRenderer renderer;
	public GameMenu shotController;
	public SceneRenderer trajectory;
	
	public GameState(Context _ctx, SoundManager _pref, LavaView _v, AdContainer _bitmaps) {
		game = _v;
		preferences = _pref;
		bitmaps = _bitmaps;
		paused = false;
		finished = false;
		lastRegion = TYPE_100;
		shotState = SHOT_IDLE;
		bubbleList = new ArrayList();
		bonusList = new ArrayList();
		flyingList = new ArrayList();
		fallingList = new ArrayList();
		popList = new ArrayList();
		stuckList = new ArrayList();
		slots = new Anchor[Anchor.COUNT];
		grid = new char[CELLS_PER_ROW * ROWS];
		rowCounts = new byte[CELLS_PER_ROW];
		cellColors = new byte[CELLS_PER_ROW];
		cellFlags = new byte[CELLS_PER_ROW];
		scoreboard = new ReelMotion();
		for (int i = 0; i < Anchor.COUNT; i++)
			slots[i] = new Anchor();

		sizeFixed = false;
		hasLoser = false;
		aimState = 0;
		selectedIndex = -1;
		needsSetup = true;
		specialAllowed = true;
		startLevel = Main.levelCount;
		aimMode = 0;
		shotCounter = 0;
		timerRunning = false;
		frameTicks = 0;
		shotSpeed = 3;
		bubbleModel = new RegionTracker();
		renderer = new BubbleRenderer(_v, bubbleModel);
		shotController = new GameMenu(game);
		trajectory = new SceneRenderer(_v, shotController);
		// This runs last, after game is assigned, because setDisplaySize writes game.scale.
		setDisplaySize(_ctx, ((Activity)_ctx).getWindowManager().getDefaultDisplay().getWidth(), ((Activity)_ctx).getWindowManager().getDefaultDisplay().getHeight());
	}

	public static int abs(int i) {
		// For Integer.MIN_VALUE, the negation overflows and the result stays negative.
		return i <= 0 ? -i : i;
	}

	// Maps a tilt value to a speed: quadratic growth, capped, with a dead zone near zero.
	public float curve(float i) {
		if (i < 0) {
			// The square term is subtracted here so the result grows in the same direction as i.
			// For example, i=-1 gives -64-12 = -76.
			i = i * 64 - i * i * 12;
			if (i < -Physics.MAX_SPEED)
				i = -Physics.MAX_SPEED;
			// Magnitudes below Physics.ITERATIONS count as a dead zone and return 0. The cap is
			// applied first.
			if (i > -Physics.ITERATIONS)
				i = 0;
		} else {
			i = i * 64 + i * i * 12;
			if (i > Physics.MAX_SPEED)
				i = Physics.MAX_SPEED;
			if (i < Physics.ITERATIONS)
				i = 0;
		}

		return i;
	}

	public int totalCount() {
		int n = 0;
		// Only the first activeRows entries are counted, and negative counts are ignored.
		for (int i = 0; i < activeRows; i++)
			if (rowCounts[i] > 0)
				n += rowCounts[i];
		return n;
	}

	public int levelScore(int l) {
		// For example, level 3 needs 6 and level 6 needs 15.
		return l * 3 - 3;
	}

	public void detectLanguage(Context _ctx) {
		try {
			// The language is detected only while languageIndex is -1, so a stored choice is kept.
			// Any failure falls back to 0.
			if (languageIndex == -1) {
				String s = _ctx.getResources().getConfiguration().locale.getLanguage().toLowerCase();
				if (s.equals("ru") || s.equals("uk") || s.equals("be"))
					languageIndex = 1;
				else
					languageIndex = 0;
			}
		} catch (Exception e) {
			languageIndex = 0;
		}
	}
	
	public void setDisplaySize(Context _ctx, int _w, int _h) {
		DisplayMetrics dm = new DisplayMetrics();

		((Activity) _ctx).getWindowManager().getDefaultDisplay().getMetrics(dm);
		densityDpi = dm.densityDpi;
		// The width and height are swapped so that _w is always the longer side, whatever the
		// orientation.
		if (_w < _h) {
			int o = _w;
			_w = _h;
			_h = o;
		}
		screenShort = _h;
		screenLong = _w;
		// Once sizeFixed is set, columns stays as it was, and only the cell sizes are recomputed.
		if (sizeFixed == false) {
			if (screenShort < screenLong)
				columns = screenShort / 80;
			else
				columns = screenLong / 80;
			if (columns >= 10)
				columns--;
			if (columns > 12)
				columns = 12;
			game.scale = columns;
		}
		// Sizes are in 1/60 units per column. For example, with 720x1280 and 8 columns, cellWidth
		// is 5400 and cellHeight is 9600, which is SIZE_XXL.
		cellWidth = (screenShort * 60) / columns;
		cellHeight = (screenLong * 60) / columns;
		if (cellHeight < 6400)
			sizeClass = SIZE_SMALL;
		else if (cellHeight < 7200)
			sizeClass = SIZE_MEDIUM;
		else if (cellHeight < 7790)
			sizeClass = SIZE_LARGE;
		else if (cellHeight < 8540)
			sizeClass = SIZE_XL;
		else
			sizeClass = SIZE_XXL;
	}
	
	public void tryShoot(Context _ctx, BitmapLoader _b, BubbleState _u) {
		if (isAimClear(_u))
			shotState = SHOT_READY;
		else {
			// The popup goes on the current side, 3000 units from the matching edge.
			shotController.showPopup(_ctx, _b, _u, this, cellWidth/2, currentSide == SIDE_RIGHT ? cellHeight-3000 : 3000, GameMenu.STATE_START);
			shotState = SHOT_FIRED;
		}
	}
	public boolean circlesOverlap(float _x1, float _y1, float _x2, float _y2, float radius) {
		// Values are divided by 1000 before squaring to keep the float products small. The
		// comparison is inclusive, so touching circles count as overlapping.
		float a = _x1 / 1000f;
		float b = _x2 / 1000f;
		float c = _y1 / 1000f;
		float d = _y2 / 1000f;
		float r = radius / 1000f;
		if ((a - b) * (a - b) + (c - d) * (c - d) <= r * r)
			return true;
		return false;
	}

	public boolean canAdvance(int level, int score) {
		// Only every third level has a score gate. Other levels always pass.
		if ((level % 3 != 0) || (score >= levelScore(level)))
			return true;
		return false;
	}
	// True when the tilt-driven motion stays inside AIM_LIMIT on both axes.
	public boolean isAimClear(BubbleState _u) {
        int x = (int) (-SPEED_FACTORS[speedIndex] * curve(_u.tiltX) * 3);
        // The y axis is offset by shotSpeed before the curve is applied. The x result is negated.
        int y = (int) (SPEED_FACTORS[speedIndex] * curve(_u.tiltY - shotSpeed) * 3);
        if ((Math.abs(x) < AIM_LIMIT) && (Math.abs(y) < AIM_LIMIT))
        	return true;
		return false;
	}
	public void tryAimSpecial(Context _ctx, BitmapLoader _b, BubbleState _u) {
		
		// The special popup shows at most once per GameState, on the 7th shot while aimMode is 0.
		// Otherwise the call falls through to the normal shot.
		if (specialAllowed && (aimMode == 0) && (shotCounter == 7)) {
			specialAllowed = false;
			shotController.showPopup(_ctx, _b, _u, this, cellWidth/2, cellHeight/2, GameMenu.STATE_PLAY_ALT);
			shotState = SHOT_FIRED;
		} else {
			tryShoot(_ctx, _b, _u);
		}
	}
}
