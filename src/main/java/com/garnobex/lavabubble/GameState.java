/*
 * Holds the game's shared state: screen and phase codes, scroll and aim values, level and pack
 * progress, object lists, grid arrays and the helpers that draw buttons and menus. The constructor
 * takes in the view, sound manager and ad container, allocates the lists and arrays, and sizes the
 * layout from the current display through setDisplaySize. Many values have several names. The
 * static code constants reuse a few base numbers, and fields such as bubbles, levelData or shotXs
 * hold the same objects as bubbleList, grid or cellColors, so a write through one name shows
 * through the others. The remaining methods are small helpers for tilt speed, collision, scoring
 * and the start-of-shot check, which may open a popup through shotController.
 */
package com.garnobex.lavabubble;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.garnobex.lavabubble.ads.AdContainer;
import com.garnobex.lavabubble.objects.Anchor;
import com.garnobex.lavabubble.objects.Bubble;
import com.garnobex.lavabubble.objects.Barrier;
import com.garnobex.lavabubble.objects.Bolt;
import com.garnobex.lavabubble.objects.Bonus;
import com.garnobex.lavabubble.objects.Marker;
import com.garnobex.lavabubble.objects.MovingWall;

import java.util.ArrayList;

public class GameState {

	public static int ROWS = 21;
	/**
	 * grid holds CELLS_PER_ROW * ROWS = 840 chars; rowCounts, cellColors and cellFlags hold
	 * CELLS_PER_ROW (40) bytes each.
	 */
	public static int CELLS_PER_ROW = 40;
	public static int RATE_ACCEPTED = 127;
	public static int RATE_DECLINED = 126;
	public static int START_TILT_TOLERANCE = 100;
	public static int START_TILT_LIMIT = 300;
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
	 * Indexed by speedIndex, which defaults to 3 and so to the factor 1.0; isTiltAtStart scales
	 * the curve output by the chosen factor.
	 */
	public static float[] SPEED_FACTORS = { 0.667f, 0.78f, 0.9f, 1.0f, 1.2f, 1.4f, 1.667f };

	// app mode (screenState)
	public static int STATE_PLAY = TYPE_SINGLE, MODE_PLAY = TYPE_SINGLE;
	/**
	 * Names in a group share one value, e.g. STATE_MENU, STATE_RESUME, MODE_IDLE and MODE_OPTIONS
	 * are all 2, so comparisons cannot tell them apart.
	 */
	public static int STATE_MENU = TYPE_DOUBLE, STATE_RESUME = TYPE_DOUBLE, MODE_IDLE = TYPE_DOUBLE, MODE_OPTIONS = TYPE_DOUBLE;
	public static int STATE_SPLASH = TYPE_TRIPLE, STATE_LEVEL = TYPE_TRIPLE, MODE_INTRO = TYPE_TRIPLE, MODE_MENU = TYPE_TRIPLE;
	public static int STATE_MAIN = TYPE_100, STATE_EXIT = TYPE_101;
	// screen (state); a negative value enters that screen on the next tick
	public static int ACTION_SHOOT = SHOT_READY, SCROLL_REST = SHOT_READY, PHASE_READY = SHOT_READY, STATE_LOADING = SHOT_READY, PHASE_INTRO = SHOT_READY;
	public static int ACTION_SWAP = SHOT_FIRED, ACTION_PAUSE = SHOT_FIRED, SCROLL_HALF = SHOT_FIRED, PHASE_RUNNING = SHOT_FIRED, STATE_LOADED = SHOT_FIRED, PHASE_OUTRO = SHOT_FIRED;
	/**
	 * EVENT_A and EVENT_B are both 100, so this group and STATE_RATE_PROMPT and UNSET compare
	 * equal.
	 */
	public static int STATE_LIMIT = EVENT_A, ACTION_LIMIT = EVENT_A, PHASE_BOUND = EVENT_A, SCROLL_THRESHOLD = EVENT_A;
	public static int STATE_RATE_PROMPT = EVENT_B, UNSET = EVENT_B;
	public static int STATE_OPTIONS = EVENT_C, STATE_RECOMMEND = EVENT_C;
	public static int STATE_EXIT_PROMPT = EVENT_D, STATE_RECOMMEND_ALT = EVENT_D;
	public static int STATE_LEVEL_START = EVENT_E, STEP = EVENT_E, SCROLL_END = EVENT_E, STATE_WINNER = EVENT_E;
	public static int STATE_LEVEL_SELECT = EVENT_F, STATE_LEVEL_SCROLL = EVENT_F;
	public static int STATE_STAGE_SELECT = EVENT_G, STATE_LEVEL_GRID = EVENT_G;
	public static int STATE_STAGE_RESUME = EVENT_H, ACTION_LEAVE = EVENT_H, SCROLL_STEP = EVENT_H, SCROLL_FULL = EVENT_H;
	public static int STATE_LOCKED_PACK = EVENT_I, STATE_MAIN_MENU = EVENT_I, ANIM_NONE = EVENT_I, THEME_ALT = EVENT_I;
	// times in timer units (50 ms)
	public static int SPLASH_TIME = TIME_LIMIT, FADE_TIME = SCORE_STEP, LOAD_TIME = SHOT_DELAY, TRANSITION_TIME = MAX_LIVES;
	public static int FLASH_TIME = MAX_COMBO, PULSE_PERIOD = MAX_COMBO, GRAB_TIME = MIN_MATCH, FLASH_DURATION = MIN_MATCH;
	public static int TIME_BONUS = MAX_BONUS, LEVEL_DATA_SIZE = ROWS, SIZE_CLASS_LIMIT = SIZE_SMALL;
	
	public int returnState;
	public boolean playing;
	public float timer;
	public float animTime;
	public int alphaLevel;
	public boolean loaded;
	public boolean redraw;
	public int leftBound;
	public float scrollY;
	public float dragDistance;
	public float aimAngle;
	public float aimX;
	public float aimY;
	public float targetAngle;
	public float fireSpeed;
	public float grabX;
	public float grabY;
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
	public Bubble bubbleB;
	public Bubble bubbleA;
	public float shotX;
	public float shotY;
	public float horizontalSpeed;
	public float verticalSpeed;
	public PackManager packManager;
	public int spawnRow;
	public int nextRow;
	public int minRow;
	public int stageCount;
	public int maxRow;
	public float dropSpeed;
	public int comboLevel;
	public int chainLength;
	public int popCount;
	public int fallCount;
	public boolean side;
	public float timeLeft;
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
	 * Must stay within SPEED_FACTORS' range, because isTiltAtStart indexes that array with it.
	 */
	public byte speedIndex = 3;
	public LavaView game;
	public SoundManager preferences;
	public AdContainer bitmaps;
	public boolean paused;
	public boolean ended;
	public int screenState;
	public int state;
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
	public boolean networkAvailable;
	public int aimState;
	public int hoveredPack;
	public boolean firstLaunch;
	public boolean specialAllowed;
	public int levelCountSetting;
	public int currentPack;
	public int levelIndex;
	public boolean transitionPending;
	public int frameTicks;
	public float tiltOffsetY;
	public RegionTracker bubbleModel;
	public ButtonRenderer buttonRenderer;
	public GameMenu shotController;
	public GameMenuRenderer gameMenuRenderer;
	public int lives, pendingState, pendingScroll, hitTag, hoveredStage = -1, packCount, selectedPack, stageRow, lastPack, pendingSaves;
	public int selectedColumn, selectedRow, targetColumn, targetRow;
	public float stateTime;
	public boolean entered, transitioning, hintShown;
	public int rightBound, bottomBound, barrierWidth, seed, brickIndex, skyIndex;
	public int cachedLevelIndex = -1, cachedSkyIndex = -1, cachedBrickIndex = -1;
	public float points, transitionTimer, grabTimer, grabMarkerY, bonus0Timer, bonus1Timer, bonus2Timer, bonus3Timer, pullX, pullY;
	public boolean grabReady, sliding, showPanel;
	// second names of objects that are set once
	public SoundManager soundManager;
	public LavaView atlas;
	public PackManager menu;
	public char[] levelData;
	public byte[] stageStates, shotXs, shotYs, bestScoreHigh, bestScoreLow;
	public ArrayList<Bubble> bubbles;
	public ArrayList<Bonus> bonuses;
	public ArrayList<Marker> markers;
	public ArrayList<MovingWall> movingWalls;
	public ArrayList<Bolt> bolts;
	public ArrayList<Barrier> barriers;
	
	public GameState(Context _ctx, SoundManager _pref, LavaView _v, AdContainer _bitmaps) {
		game = _v;
		preferences = _pref;
		bitmaps = _bitmaps;
		soundManager = _pref;
		atlas = _v;
		paused = false;
		ended = false;
		screenState = STATE_MAIN;
		state = SHOT_IDLE;
		bubbleList = new ArrayList();
		bonusList = new ArrayList();
		flyingList = new ArrayList();
		fallingList = new ArrayList();
		popList = new ArrayList();
		stuckList = new ArrayList();
		// Each typed list is the same object as a raw one: bubbles/bubbleList, bonuses/bonusList,
		// markers/flyingList, movingWalls/stuckList, bolts/fallingList, barriers/popList. Clearing
		// one clears its partner.
		bubbles = bubbleList;
		bonuses = bonusList;
		markers = flyingList;
		movingWalls = stuckList;
		bolts = fallingList;
		barriers = popList;
		slots = new Anchor[Anchor.COUNT];
		grid = new char[CELLS_PER_ROW * ROWS];
		rowCounts = new byte[CELLS_PER_ROW];
		cellColors = new byte[CELLS_PER_ROW];
		cellFlags = new byte[CELLS_PER_ROW];
		// levelData is grid, stageStates is rowCounts, shotXs and bestScoreHigh are cellColors,
		// and shotYs and bestScoreLow are cellFlags.
		levelData = grid;
		stageStates = rowCounts;
		shotXs = bestScoreHigh = cellColors;
		shotYs = bestScoreLow = cellFlags;
		scoreboard = new ReelMotion();
		for (int i = 0; i < Anchor.COUNT; i++)
			slots[i] = new Anchor();

		sizeFixed = false;
		networkAvailable = false;
		aimState = 0;
		hoveredPack = -1;
		firstLaunch = true;
		specialAllowed = true;
		levelCountSetting = Main.levelCount;
		currentPack = 0;
		levelIndex = 0;
		transitionPending = false;
		frameTicks = 0;
		// isTiltAtStart subtracts this from tiltY before the curve, so a tiltY of 3 counts as
		// level.
		tiltOffsetY = 3;
		bubbleModel = new RegionTracker();
		// The renderers share the RegionTracker and GameMenu created here, so the hit recorded in
		// bubbleModel drives ButtonRenderer's highlight.
		buttonRenderer = new ButtonRenderer(_v, bubbleModel);
		shotController = new GameMenu(game);
		gameMenuRenderer = new GameMenuRenderer(_v, shotController);
		// Runs after game is assigned, because setDisplaySize writes game.scale. _ctx is cast to
		// Activity here and inside, so another Context type throws ClassCastException.
		setDisplaySize(_ctx, ((Activity)_ctx).getWindowManager().getDefaultDisplay().getWidth(), ((Activity)_ctx).getWindowManager().getDefaultDisplay().getHeight());
	}

	public static int abs(int i) {
		// Integer.MIN_VALUE comes back negative, since its negation overflows.
		return i <= 0 ? -i : i;
	}

	// Maps a tilt value to a speed: quadratic growth, capped, with a dead zone near zero.
	public float curve(float i) {
		if (i < 0) {
			i = i * 64 - i * i * 12;
			if (i < -Physics.MAX_SPEED)
				i = -Physics.MAX_SPEED;
			// Magnitudes below Physics.DEAD_ZONE count as a dead zone and return 0. The cap is
			// applied first.
			if (i > -Physics.DEAD_ZONE)
				i = 0;
		} else {
			// For i = 2: 128 + 48 = 176, then the result is capped at MAX_SPEED and zeroed below
			// DEAD_ZONE; the negative branch mirrors this, so -2 gives -176.
			i = i * 64 + i * i * 12;
			if (i > Physics.MAX_SPEED)
				i = Physics.MAX_SPEED;
			if (i < Physics.DEAD_ZONE)
				i = 0;
		}

		return i;
	}

	public int totalCount() {
		int n = 0;
		// stageCount must not exceed rowCounts' 40 entries; zero and negative counts are skipped.
		for (int i = 0; i < stageCount; i++)
			if (rowCounts[i] > 0)
				n += rowCounts[i];
		return n;
	}

	public int levelScore(int l) {
		// Level 3 needs 6 points, level 6 needs 15, and level 1 needs 0.
		return l * 3 - 3;
	}

	public void detectLanguage(Context _ctx) {
		try {
			// Acts only while languageIndex is -1, so an index already set is kept. Russian,
			// Ukrainian and Belarusian locales give 1, matching LANGUAGE_NAMES, and any other
			// locale or any exception gives 0.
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
		if (_w < _h) {
			int o = _w;
			_w = _h;
			_h = o;
		}
		screenShort = _h;
		screenLong = _w;
		if (sizeFixed == false) {
			// After the swap screenShort is never larger, so columns comes from the short side.
			// For example 720 / 80 = 9 stays 9, 1080 gives 13, reduced to 12, and 1440 gives 18,
			// reduced to 17 and capped at 12.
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
		cellWidth = (screenShort * 60) / columns;
		// With 720 by 1280 and 9 columns, cellWidth = 4800 and cellHeight = 8533, which is under
		// 8540 and gives SIZE_XL; 1080 by 1920 with 12 columns gives 9600 and SIZE_XXL.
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
		// On failure the STATE_START popup opens at x = cellWidth/2 and y = cellHeight - 3000 for
		// SIDE_RIGHT or 3000 otherwise, and state becomes ACTION_PAUSE instead of ACTION_SHOOT.
		if (isTiltAtStart(_u))
			state = ACTION_SHOOT;
		else {
			shotController.showPopup(_ctx, _b, _u, this, cellWidth/2, side == SIDE_RIGHT ? cellHeight-3000 : 3000, GameMenu.STATE_START);
			state = ACTION_PAUSE;
		}
	}
	public boolean circlesOverlap(float _x1, float _y1, float _x2, float _y2, float radius) {
		float a = _x1 / 1000f;
		float b = _x2 / 1000f;
		float c = _y1 / 1000f;
		float d = _y2 / 1000f;
		float r = radius / 1000f;
		// Inputs are scaled down by 1000 before squaring, and touching counts as overlap: points
		// 3000 apart with radius 3000 give 9 <= 9, true.
		if ((a - b) * (a - b) + (c - d) * (c - d) <= r * r)
			return true;
		return false;
	}

	public boolean canAdvance(int level, int score) {
		// Only every third level is gated: level 4 passes with any score, and level 3 needs at
		// least 6.
		if ((level % 3 != 0) || (score >= levelScore(level)))
			return true;
		return false;
	}
	// True when the tilt-driven motion stays inside START_TILT_LIMIT on both axes.
	public boolean isTiltAtStart(BubbleState _u) {
        int x = (int) (-SPEED_FACTORS[speedIndex] * curve(_u.tiltX) * 3);
        // The y axis is offset by tiltOffsetY before the curve is applied. The x result is negated.
        int y = (int) (SPEED_FACTORS[speedIndex] * curve(_u.tiltY - tiltOffsetY) * 3);
        // At factor 1.0 the curve result must stay below 100 in magnitude, since it is tripled. An
        // x tilt of 0 and a y tilt equal to tiltOffsetY both give 0 and pass.
        if ((Math.abs(x) < START_TILT_LIMIT) && (Math.abs(y) < START_TILT_LIMIT))
        	return true;
		return false;
	}
	public void tryAimSpecial(Context _ctx, BitmapLoader _b, BubbleState _u) {
		
		// Fires only for pack 0, level index 7, and clears specialAllowed first, so every later
		// call goes straight to tryShoot.
		if (specialAllowed && (currentPack == 0) && (levelIndex == 7)) {
			specialAllowed = false;
			shotController.showPopup(_ctx, _b, _u, this, cellWidth/2, cellHeight/2, GameMenu.STATE_PLAY_ALT);
			state = ACTION_PAUSE;
		} else {
			tryShoot(_ctx, _b, _u);
		}
	}
}
