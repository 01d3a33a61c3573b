/*
 * Runs one of four mini-games from static state, picked by mode. resetLevel builds the round,
 * update advances it once per frame, and paint draws it, so resetLevel must run before the first
 * update and init before any drawing. update scales the frame time by 8/10 and sends screenState 0
 * to the current mode's game logic and states 1 to 4 to menu and text screens; paint draws the
 * game in each of those states and lays the menu over it in 1 to 4. Logic and painting share the
 * static fields, and several fields mean different things per mode, such as phaseTimer,
 * lastHitLane and cursorCell. Once finished is set, a countdown in update leads to finishGame, or
 * to the menu when BrakCanvas.startMode is 2; finishGame moves the stored level one step, saves it
 * and reports the result to scene.
 */
package src;

import javax.microedition.lcdui.Graphics;

/**
 * Static state and logic for four mini-games chosen by mode. Mode 1 is a digit track, 2 a
 * three-lane scroller, 3 a 3x3 field of holes, and 4 a walking scene. Values built with << 10 carry
 * 10 fraction bits.
 */
public final class MiniGame {
	public static MapScene scene;

	/**
	 * menuCount is the number of filled entries in menuItems, and menuCursor wraps inside
	 * 0..menuCount-1.
	 */
	private static int menuCount, menuCursor;
	/**
	 * Text ids of the current menu entries; setScreenState fills at most four of them.
	 */
	private static int[] menuItems = new int[7];
	private static final int hudHeight = BrakCanvas.centerY;
	/**
	 * A seventh of the content width; playerBaseX is built from it.
	 */
	private static final int laneHeight = BrakCanvas.contentWidth / 7;
	private static final int bottomEdge = BrakCanvas.centerY + MapScene.frameInset;
	// line end points used to draw the direction arrows; each direction picks one row for x and one for y
	private static final int[][] arrowLines = {
	{ -10, 0, -10, 0, -10, -10, -10, -10, -13, -10, -13, -10, -13, -13 },
	{ -10, 0, 10, 0, -10, -7, 10, 7, -7, -7, 7, 7, 7, -7 },
	{ -15, 0, 0, 0, -15, -10, 0, -5, -15, -10, -10, -5, -15, -10 },
	{ 0, 0, 15, 0, 0, 5, 15, 10, 10, 5, 15, 10, 10, 15 },
	{ -15, 0, 0, 0, 0, -5, -15, -10, -5, -10, -10, -15, -15, -10 },
	{ 15, 15, 15, 0, 0, 5, 15, 10, 5, 0, 10, 5, 5, 0 } };
	/**
	 * Base unit for the speeds: scrollSpeed starts at 56 << 2 = 224 and popupSpeed is 56, all
	 * added to fixed-point positions once per dt unit.
	 */
	private static int tileSize = 56;

	/**
	 * Two meanings by mode. In mode 3 it holds the selected hole as [first index, second index],
	 * with -1 meaning none. In mode 4 it is the tile origin of the grid, (2, 2), added to every
	 * cell position.
	 */
	private static int[] cursorCell = new int[2];
	private static int pressedDigit = 0;

	public static int mode, score, timeLeft, lives;
	public static int scrollSpeed = tileSize << 2;
	public static int screenState, timeLimit, goal, level;
	public static boolean finished, won, paused, firstRun, dirty, hintShown, untouched;
	/**
	 * keyState is a bit set tested for 0x100, 0x40, 0x10, 2 and 1. keyCode holds a key code, where
	 * 49 to 57 are the digit keys 1 to 9. pendingKey is turned into a keyCode by updateGrid.
	 */
	public static int keyState, keyCode, pendingKey;
	/**
	 * Mode 2 move direction: 0 toward lane 0, 2 toward lane 2, 4 idle.
	 */
	private static int moveDir = -1;
	/**
	 * playerY and playerX carry 10 fraction bits; the Pixel versions are the same values shifted
	 * down to whole pixels.
	 */
	private static int playerY, playerPixelY, playerX, playerPixelX;
	/**
	 * In mode 2, true while the player rests on a lane and accepts a new lane change.
	 */
	public static boolean trackStopped;
	/**
	 * Mode 2 uses this as the target lane, 0 to 2. Mode 4 uses it as the countdown to the next
	 * line warning.
	 */
	private static int phaseTimer;
	/**
	 * Modes 1 and 2 store the last column that scored, so one column counts once. Mode 4 uses it
	 * as the countdown to the next pickup spawn.
	 */
	private static int lastHitLane;
	/**
	 * Mode 4 time after a hazard hit during which no further life is lost and the player blinks.
	 */
	private static int cooldown;
	public static int soundOn;
	/**
	 * Mode 3 time between spawns, also used as the waiting time of a raised item.
	 */
	private static int spawnDelay;

	// track data for mini-games 1 and 2
	private static byte[][] trackGrid;
	private static byte trackLength;
	/**
	 * pulseTimer counts down to the next mode 3 spawn; flashTimer drives the mode 2 combo banner,
	 * with 0 meaning it is off.
	 */
	private static int pulseTimer, flashTimer;
	/**
	 * Fixed-point x of column 0; column c is drawn at (scrollPos >> 10) + c * laneStride, so
	 * lowering scrollPos moves the whole track left.
	 */
	private static int scrollPos;
	/**
	 * Amount taken off scrollPos per dt unit: 42 in mode 1 (28 + 14) and 56 in mode 2, that is
	 * 42/1024 and 56/1024 px.
	 */
	private static int scrollStep = 0;

	private static int laneStride = 36;
	/**
	 * Columns that fit across the screen plus two, so partly visible columns at both edges are
	 * drawn.
	 */
	private static final int visibleCount = BrakCanvas.contentWidth / laneStride + 2;
	private static int firstVisible;
	/**
	 * Left HUD anchor at a quarter of centerX; rightX sits at about 11/8 of centerX.
	 */
	private static final int leftX = BrakCanvas.centerX >> 2;
	private static final int rightX = BrakCanvas.centerX + (BrakCanvas.centerX >> 1) - (BrakCanvas.centerX >> 3);
	public static Sprite sprites;

	private static int comboCount = 0;
	private static int comboLevel;
	/**
	 * Height of one of three rows fitting in hudHeight minus an 18 px margin, minus 2.
	 */
	private static final int rowHeight = (hudHeight - 15 - 3) / 3 - 2;
	/**
	 * Addition binds before the shift: the sum is in pixels, and lane0Y, the lane 0 y in mode 2, has
	 * 10 fraction bits.
	 */
	private static final int lane0Y = bottomEdge + (rowHeight >> 1) + 2 << 10;
	/**
	 * Pixel y of lane 0, used by the mode 2 painter.
	 */
	private static final int baseY = lane0Y >> 10;
	/**
	 * One and a half laneHeight in fixed point; with laneHeight 25 it is (25 + 12) << 10, so 37
	 * px.
	 */
	private static final int playerBaseX = laneHeight + (laneHeight >> 1) << 10;
	/**
	 * Popup shown after a mode 2 hit: popupValue is the signed points, popupY a fixed-point y that
	 * rises, and popupTimer the fixed-point distance left to rise.
	 */
	private static int popupValue;
	private static int popupY;
	private static int popupSpeed = tileSize * 1;
	private static int popupTimer;
	private static boolean popupActive;

	private static final int laneWidth = BrakCanvas.contentWidth / 5;
	/**
	 * The mode 1 hit window covers x from laneX to laneX + laneWidth, the middle fifth of the
	 * width; with a width of 240 it is 96 to 144, open at both ends.
	 */
	private static final int laneX = laneWidth << 1;

	/**
	 * Hole and cell grids, indexed [first][second]. Mode 3 uses -1 for empty and 1 or 2 for the
	 * item kind. Mode 4 uses 0 empty, 1 pickup, 2 hazard and 3 pickup under a hazard.
	 */
	private static byte[][] cells;
	/**
	 * Mode 3 phase per hole, as updateHoles steps it.
	 */
	private static byte[][] cellStates;

	private static int[][] cellAge;


	private static int[][] cellHits;


	/**
	 * Mode 3 waiting time of a raised item; mode 4 remaining life of a pickup.
	 */
	private static int[][] cellCool;

	/**
	 * Fixed-point y of the item in each mode 3 hole; it sits at rowBase when fully raised and
	 * lower when sunk.
	 */
	private static int[][] cellY;
	/**
	 * Marks a mode 3 hole whose item already scored, so a held key cannot score it again.
	 */
	private static boolean[][] cellLit;

	/**
	 * Result of the last mode 3 selection: 0 none, 1 a good item, 2 a bad one. It picks the
	 * highlight colour.
	 */
	private static byte hitKind;

	/**
	 * While above 0, the mode 3 cursor stays frozen so the hit colour stays visible; each hit sets
	 * it to 300.
	 */
	private static int hitTimer;

	private static int rowY;
	private static int holeGap;
	private static int rowGap;

	private static int cellRadius;
	private static int cellHalfWidth;

	/**
	 * Fixed-point y of each hole row's rim, where a raised item stops.
	 */
	private static int[] rowBase;
	public static boolean started;

	/**
	 * Mode 4 walks a 5x5 tile area whose border holds the line emitters, leaving an inner 3x3
	 * field.
	 */
	private static int gridRows = 5, gridCols = 5;
	/**
	 * Mode 4 player cell in 1..3 on both axes; cells are indexed one less.
	 */
	private static int cursorRow, cursorCol;

	/**
	 * Per line (0 to 2 along the first index, 3 to 5 along the second): warning time left, hazard
	 * time left, and whether the line is in its warn-then-fire cycle.
	 */
	private static int[] warnTimers;

	private static int[] hazardTimers;

	private static boolean[] lineActive;

	private static final int panelY = hudHeight - MapScene.infoY - (MapScene.frameColors.length << 1) - 1;

	private static final int panelOffset = MapScene.frameColors.length + MapScene.infoY;
	public static String title;

	/**
	 * Sets the scene used for drawing and input and loads the mini-game sprite sheet; finishGame
	 * clears sprites, so this has to run before each game.
	 */
	public static void init(MapScene mapScene) {
		scene = mapScene;
		sprites = new Sprite("MINI");
	}


	/**
	 * Starts a round of the current mode from the saved level and first-play bit, then builds the
	 * per-mode data. Every field read by the mode's update and paint is set here, so mode must be
	 * set first.
	 */
	public static void resetLevel() {
	
	dirty = false;
	paused = false;

	finished = false; // whether the win/loss info is displayed after mini-game is finished
	won = false; // whether mini-game is won
	score = 0;
	timeLimit = 4000;

	hintShown = false;
	
	untouched = true;
	
	// Each mode keeps a 3-bit level at bit mode * 3 of saveData[4]. For mode 2 and saveData[4] =
	// 256, (256 >> 6) & 7 gives 4.
	level = (BrakCanvas.saveData[4] >> mode * 3) & 7;
	
	// One bit per mode in saveData[3] marks that it was played; it is set at once, so only the
	// first call counts as a first run.
	if( (BrakCanvas.saveData[3] & (1 << mode) ) == 0 ) {
		// first play of the mini-game
		firstRun = true;
		BrakCanvas.saveData[3] |= 1 << mode;
	} else {
		firstRun = false;
	}
	
	// first played mini-game starts with the instructions screen
	if(firstRun)
		setScreenState( 4 );
	else
		setScreenState( 0 );
	

	// Copied from settings[8].
	soundOn = BrakCanvas.settings[8];

	switch( mode ) {
	case 1:
		// Mode 1: 20 random digit notes scroll left through the hit window, with 3 lives.
		scrollSpeed = tileSize << 2;
		lives = 3;

		scrollStep = (tileSize >> 1) + (tileSize >> 2);

		playerY = lane0Y;
		playerPixelY = playerY >> 10;
		playerX = playerBaseX;
		playerPixelX = playerX >> 10;
		lastHitLane = -1;

		Actor.player.sequenceIndex = 4;

		// scroll position of the sprite track
		scrollPos = (BrakCanvas.contentWidth + 40) << 10;

		// number of notes on the track
		trackLength = 20;

		// A single row, kept 2D so mode 1 and mode 2 share the track code.
		trackGrid = new byte[1][ trackLength ];

		// random digit 1-9 for each note
		for (int i = 0; i < trackLength; i++) {
			trackGrid[0][i] = (byte)(BrakCanvas.randomInt(9) + 1);
		}

		pressedDigit = 0;
		// Column spacing in pixels along the track.
		laneStride = 36;

		BrakCanvas.loadSound(1, 0, 0);

		break;
	case 2:
		scrollSpeed = tileSize << 2;
		// Mode 2: a three-lane track of 40 columns, won by reaching 25 points before the track
		// ends.
		goal = 25;

		scrollStep = tileSize;
		playerY = lane0Y;
		playerPixelY = playerY >> 10;
		playerX = playerBaseX;
		playerPixelX = playerX >> 10;
		// Starts at rest on lane 0, so the first up or down input is accepted.
		trackStopped = true;
		scrollPos = (BrakCanvas.contentWidth + 40) << 10;

		lastHitLane = -1;
		phaseTimer = 0;

		// set the dimensions
		laneStride = 36;
		trackLength = 40;
		flashTimer = 0;
		comboCount = 0;
		comboLevel = 0;

		// Item codes: -1 empty, 2 worth +1, 4 worth +3, 3 and 5 cost 1 and 4, 6 ends the round as
		// a loss, 7 an item already taken.
		trackGrid = new byte[3][trackLength];

		// clear all lanes
		for (int j = 0; j < 3; j++) {
			for (int i = 0; i < trackLength; i++) {
				trackGrid[j][i] = -1;
			}
		}

		// Column bounds of the quarters: with 40 columns they are 10, 20 and 30.
		int col1 = trackLength >> 2;
		int col2 = trackLength >> 1;
		int col3 = (trackLength >> 1) + (trackLength >> 2);
		int lastColumn = 1;
		int sameLaneCount = 0;
		int lastLane = -1;
		int chainCount = 0;
		int pick = 0;

		// fill the track
		for (int col = 0; col < trackLength; col++) {

			// First half: one +1 item per column in a random lane, and from column 10 on, a
			// one-in-four chance of a second +1 in the next lane.
			if (col < col2) {
				pick = BrakCanvas.randomInt(3);
				if (lastLane == pick) {
					sameLaneCount++;
				} else {
					sameLaneCount = 0;
				}

				/* force to make lane switch if too many items in a row */
				if (sameLaneCount > 1) {
					pick = (pick + 1) % 3;
					sameLaneCount = 0;
				}
				lastLane = pick;

				if (col < col1) {
					trackGrid[pick][col] = 2;
				} else {
					trackGrid[pick][col] = 2;
					if (BrakCanvas.randomInt(4) == 0) {
						int extraLane = (pick + 1) % 3;
						trackGrid[extraLane][col] = 2;
					}
				}
			} else if (col < col3) {
				// Third quarter: two neighbouring lanes each get a +1 item or an obstacle, and the
				// second lane's +1 may become a +3, at most twice in this quarter.
				pick = BrakCanvas.randomInt(3);
				trackGrid[pick][col] = (byte) (2 + BrakCanvas.randomInt(2));

				int randomLane = (pick + 1) % 3;
				trackGrid[randomLane][col] = (byte) (2 + BrakCanvas.randomInt(2));

				if (trackGrid[randomLane][col] == 2 && (BrakCanvas.randomInt(1000) <= 333) && chainCount < 2) {
					trackGrid[randomLane][col] = 4;
					chainCount++;
				}
			} else {
				// Last quarter: lastColumn walks between lanes 0 and 2 one step at a time, and the
				// item goes into prevLane. It is forced to switch after repeats, so each column
				// here has one item lane (2 or 4) and two obstacle lanes.
				int prevLane = lastColumn;
				if (BrakCanvas.randomInt(2) == 1) {
					if ((lastColumn - 1) >= 0) {
						lastColumn--;
					} else if ((lastColumn + 1) <= 2) {
						lastColumn++;
					}
				}
				if (prevLane == lastColumn) {
					sameLaneCount++;
					if (sameLaneCount > 1) {
						if ((lastColumn - 1) >= 0) {
							lastColumn--;
						} else if ((lastColumn + 1) <= 2) {
							lastColumn++;
						}
						sameLaneCount = 0;
						prevLane = lastColumn;
					}

				} else {
					sameLaneCount = 0;
				}
				trackGrid[prevLane][col] = 2;
				if ((BrakCanvas.randomInt(1000) <= 333) && chainCount < 3) {
					trackGrid[prevLane][col] = 4;
					chainCount++;
				}

				int lane1 = (prevLane + 1) % 3;
				trackGrid[lane1][col] = 3;
				int lane2 = (lane1 + 1) % 3;
				trackGrid[lane2][col] = 3;
			}
		}

		// create the gaps in the first part of the track
		for (int i = 0; i < 2; i++) {
			int r = BrakCanvas.randomInt(col1);
			trackGrid[0][r] = -1;
			trackGrid[1][r] = -1;
			trackGrid[2][r] = -1;
		}

		// Turns +1 items in columns col1 to col2 into obstacles, wrapping back to col1, until at
		// least five have changed. Several can change in one column, so the count can pass five.
		// Each of those columns holds a +1 item, so the loop ends.
		int toConvert = 5;
		int i = col1;
		while (toConvert > 0) {
			for (int lane = 0; lane < 3; lane++) {
				if (trackGrid[lane][i] == 2) {
					int prob = BrakCanvas.randomInt(3);
					if (prob == 1) {
						trackGrid[lane][i] = (byte) (2 + prob);
						toConvert--;
					}
				}
			}
			if (i >= col2) {
				i = col1;
			} else {
				i++;
			}
		}

		int randomLane = 0;
		int pickedCol = 0;

		// Second half: each obstacle 3 has about an even chance to become the heavier 5. About one
		// in three +1 items becomes a +3, with at most three +3s in the whole track and none in
		// the column right after the last one, or is removed.
		for (int col = col2; col < trackLength; col++) {
			for (int lane = 0; lane < 3; lane++) {
				if (trackGrid[lane][col] == 3) {
					pick = BrakCanvas.randomInt(2);
					if (pick == 1) {
						trackGrid[lane][col] = 5;
					}

				} else if (trackGrid[lane][col] == 2 && BrakCanvas.randomInt(1000) < 333) {
					if (BrakCanvas.randomInt(1000) > 500 && pickedCol != col - 1) {
						if (chainCount < 3) {
							trackGrid[lane][col] = 4;
							pickedCol = col;
							chainCount++;
						}
					} else {
						trackGrid[lane][col] = -1;
					}

				}
			}
		}

		// Places one round-ending item somewhere in columns 20 to 29.
		pickedCol = BrakCanvas.randomInt(10);
		randomLane = BrakCanvas.randomInt(3);

		trackGrid[randomLane][ col2 + pickedCol ] = 6;
		lastColumn = trackLength - 1;
		lastLane = 0;

		// turn the last obstacle on the track into the end marker
		while (pick != -1) {
			// The scan starts at the last column, whose two obstacle lanes always hold 3 or 5, so
			// it stops there and the track always ends with a 6.
			if (trackGrid[lastLane][lastColumn] == 5 || trackGrid[lastLane][lastColumn] == 3) {
				trackGrid[lastLane][lastColumn] = 6;
				pick = -1;
			}
			lastLane++;
			if (lastLane > 2) {
				lastColumn--;
				lastLane = 0;
			}
		}
		break;
		
	case 3:
		// updateHoles replaces this every frame according to the time left.
		scrollSpeed = (tileSize << 2) + level * 8;
		
		cursorCell[0] = -1;
		cursorCell[1] = -1;

		cells = new byte[3][3];
		cellStates = new byte[3][3];
		cellAge = new int[3][3];
		cellHits = new int[3][3];
		cellCool = new int[3][3];
		cellY = new int[3][3];
		cellLit = new boolean[3][3];
		rowBase = new int[3];

		// reset the holes
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				cells[row][col] = -1;
				cellStates[row][col] = 0;
				cellAge[row][col] = 0;
				cellHits[row][col] = 0;
				cellCool[row][col] = 0;
				cellY[row][col] = 0;
				cellLit[row][col] = false;
			}
		}

		goal = 10;
		
		// Shifts bind after the addition: (level + 1) << 11 is taken off 30000. Level 0 gives
		// 27952 units, which shows as 27 seconds since the time is shown as timeLeft >> 10; level
		// 4 gives 19760.
		timeLeft = 30000 - (level+1<<1<<10);

		spawnDelay = 2000;

		// The food sprite's frame height sizes the holes.
		byte foodHeight = Actor.objects[6].sprite.frameHeight[0];

		rowY = 21;
		// With a 16 px food frame, both are 8 + 1 = 9, so each hole is 18 px wide.
		cellHalfWidth = (foodHeight >> 1) + (foodHeight >> 4);
		cellRadius = (foodHeight >> 1) + (foodHeight >> 4);
		holeGap = (BrakCanvas.contentWidth - 3 * (cellHalfWidth << 1)) / 3;
		rowGap = 1;

		// Rim of row 0 at rowY * 1.75 + cellRadius; with rowY 21 and radius 9 that is 21 + 10 + 5
		// + 9 = 45 px. Each later row adds rowGap + 2 * cellRadius, giving 64 and 83.
		rowBase[0] = rowY + (rowY >> 1) + (rowY >> 2) + cellRadius << 10;
		rowBase[1] = (rowBase[0] >> 10) + rowGap + (cellRadius << 1) << 10;
		rowBase[2] = (rowBase[1] >> 10) + rowGap + (cellRadius << 1) << 10;

		break;
	case 4:
		// Mode 4: walk the 3x3 field, collect 5 + level pickups, and avoid the lines while they
		// fire, with 3 lives.
		scrollSpeed = tileSize * 3;
		lives = 3;

		goal = 5+level;

		cooldown = 0;

		// Here cursorCell is the grid's tile origin, so cell (r, c) is tile (r + 2, c + 2).
		cursorCell = new int[2];
		cursorCell[0] = 2;
		cursorCell[1] = 2;

		cursorRow = 2;
		cursorCol = 2;

		// Sends the player to the centre cell (2, 2) with the same target setup updateGrid uses;
		// updateGrid waits for arrival before the round starts.
		int[] pos = MapScene.tileToScreen(cursorRow + cursorCell[0], cursorCol + cursorCell[1]);

		Actor.player.params[0] = pos[0] + 18;
		Actor.player.params[1] = pos[1] +9 ;
		Actor.player.params[3] = 6;
		Actor.player.mode = 3;
		Actor.player.arrived = false;

		started = false;

		// 3x3 grid inside the border
		cells = new byte[gridRows - 2][gridCols - 2];
		cellCool = new int[3][3];

		// set cell contents to initial state
		for (int row = 0; row < gridRows - 2; row++) {
			for (int col = 0; col < gridCols - 2; col++) {
				cells[row][col] = (byte) (0);
				cellCool[row][col] = 0;
			}
		}

		// timers for the six lines (3 rows and 3 columns)
		warnTimers = new int[6];
		hazardTimers = new int[6];
		lineActive = new boolean[6];

		// set line timers to initial state
		for (int index = 0; index < 6; index++) {
			warnTimers[index] = 0;
			hazardTimers[index] = 0;
			lineActive[index] = false;
		}

		// The first line warning comes after 2000 units and the first pickup after 5000, since
		// lastHitLane is the pickup timer in this mode.
		phaseTimer = 2000;
		lastHitLane = 5000;

		break;
	default:
		break;
	}

	}

	/**
	 * Advances one frame. State 0 runs the game and watches for the menu bits, states 1 and 2 run
	 * the menus, and states 3 and 4 scroll text. After that, a finished round counts down
	 * timeLimit before it is handed on.
	 */
	public static void update(int elapsed) {
		// Time is slowed to 8/10: an elapsed of 50 gives dt 40.
		int dt = elapsed * 8 / 10;
		switch (screenState) {
		case 0:
			switch (mode) {
			case 1:
				updateSequence(dt);
				break;
			case 2:
				updateLanes(dt);
				break;
			case 3:
				updateHoles(dt);
				break;
			case 4:
				updateGrid(dt);
				break;
			default:
				break;
			}
			// Bit 0x100 opens the menu and 0x40 opens the help text, only while the round is still
			// running.
			if ((keyState & 0x100) != 0) {
				MapScene.inputFlags = 0;
				if (!finished) {
					setScreenState(1);
				}
			}
			if ((keyState & 0x40) != 0) {
				MapScene.inputFlags = 0;
				if (!finished) {
					setScreenState(3);
				}
			}
			break;
		case 1:
			// In the menu, 0x100 resumes play, or moves to the second menu once the round is
			// finished; the return keeps the fall-through below from seeing the same bit.
			if ((keyState & 0x100) != 0) {
				MapScene.inputFlags = 0;
				if (finished) {
					setScreenState(2);
					return;
				}
				setScreenState(0);
				return;
			}
			// falls through to the menu handling
		case 2:
			if ((keyState & 0x100) != 0) {
				MapScene.inputFlags = 0;
				setScreenState(1);
			} else if ((keyState & 2) != 0) {
				menuCursor++;
				if (menuCursor >= menuCount) {
					menuCursor = 0;
				}
			} else if ((keyState & 1) != 0) {
				menuCursor--;
				if (menuCursor < 0) {
					menuCursor = menuCount - 1;
				}
			} else if ((keyState & 0x10) != 0 || (keyState & 0x40) != 0) {
				// menu entries are text ids
				if (menuItems[menuCursor] == 34) {
					setScreenState(0);
				} else if (menuItems[menuCursor] == 44) {
					resetLevel();
					setScreenState(0);
				} else if (menuItems[menuCursor] != 23 && menuItems[menuCursor] != 24) {
					if (menuItems[menuCursor] == 29) {
						finished = true;
						won = true;
					} else if (menuItems[menuCursor] == 15) {
						setScreenState(3);
					} else if (menuItems[menuCursor] == 28) {
						setScreenState(2);
					} else if (menuItems[menuCursor] == 26) {
						setScreenState(1);
					} else if (menuItems[menuCursor] == 25) {
						setScreenState(0);
						MapScene.inputFlags = 0;
						finished = true;
						won = false;
						dirty = true;
						if (BrakCanvas.startMode == 2) {
							finishGame();
						}
						return;
					}
				} else {
					// sound on/off entry
					BrakCanvas.settings[0] ^= 1;
					menuItems[menuCursor] = 23 + BrakCanvas.settings[0];
					BrakCanvas.saveConfig(false);
					if (mode == 1 && BrakCanvas.settings[0] != 0) {
						BrakCanvas.scheduleSound(1, true);
					} else {
						BrakCanvas.stopAllSounds();
					}
				}
			}
			// Input is taken once per frame, so a held key moves the cursor only one step.
			MapScene.inputFlags = 0;
			break;
		case 3:
		case 4:
			if ((keyState & 0x100) != 0) {
				if (screenState == 3) {
					setScreenState(1);
				} else {
					setScreenState(0);
				}
				MapScene.inputFlags = 0;
			}
			// Bit 0x40 pauses or resumes the text scroll.
			if ((keyState & 0x40) != 0) {
				if (scene.scrollSpeed != 0) {
					scene.scrollSpeed = 0;
				} else {
					scene.scrollSpeed = BrakCanvas.animSpeed;
				}
				MapScene.inputFlags = 0;
				dirty = true;
			}
			// textProgress grows by dt * scrollSpeed per frame, and holding 0x10 or 2 adds twice
			// that again, so the scroll runs three times as fast. paintMenu reads it shifted down
			// by 8.
			scene.textProgress += dt * scene.scrollSpeed;
			if ((keyState & 0x10) == 0 && (keyState & 2) == 0) {
				break;
			}
			scene.textProgress += dt * scene.scrollSpeed << 1;
			break;
		default:
			break;
		}
		// A finished round shows its result for timeLimit, 4000 from resetLevel. Pressing 0x10
		// early sets it to 0 and clears the input for this frame, so the next frame drops below 0
		// and goes on.
		if (finished) {
			timeLimit -= dt;
			if ((keyState & 0x10) != 0 || timeLimit <= 0) {
				if (timeLimit > 0) {
					timeLimit = 0;
					keyState = 0;
					MapScene.inputFlags = 0;
					keyCode = 0;
					MapScene.inputArg = 0;
					return;
				}
				// When startMode is 2, the menu opens once with hintShown set, which offers
				// restart (44); after that, this branch does nothing.
				if (BrakCanvas.startMode == 2) {
					if (!hintShown) {
						hintShown = true;
						setScreenState(1);
						return;
					}
				} else {
					finishGame();
				}
			}
		}
	}

	/**
	 * Releases the per-mode arrays, moves the level one step toward the result and stores it, then
	 * reports to scene. sprites is cleared, so init has to run again before the next game draws.
	 */
	private static void finishGame() {
		warnTimers = null;
		hazardTimers = null;
		lineActive = null;
		cells = null;
		cellHits = null;
		cellAge = null;
		cellLit = null;
		cellCool = null;
		cellY = null;
		cellStates = null;
		// These modes move the player actor, so its walk state and the scene focus are reset.
		if (mode == 2 || mode == 1 || mode == 4) {
			Actor.player.params[3] = 0;
			Actor.player.mode = 0;
			Actor.player.moveFlag = 0;
			Actor.player.arrived = true;
			MapScene.focusSlot = 0;
		}
		started = false;
		// The level goes up one on a win and down one on a loss, kept in 0..4: a win at 4 stays 4,
		// a loss at 0 stays 0.
		if (won) {
			level++;
		} else {
			level--;
		}
		if (level > 4) {
			level = 4;
		} else if (level < 0) {
			level = 0;
		}
		// store the level of this mini-game in its 3-bit slot
		BrakCanvas.saveData[4] = BrakCanvas.saveData[4] & ~(7 << mode * 3) | level << 3 * mode;
		if (!won) {
			untouched = false;
		}
		if (mode == 1) {
			BrakCanvas.unloadSound(1);
		}
		// untouched is cleared here on a loss, so scene only sees it as true after a win with no
		// penalty.
		scene.chooseOption(mode, won, untouched);
		sprites = null;
	}

	/**
	 * Switches screens and sets up what the new one needs: state 3 and 4 reset the text scroll,
	 * and states 1 to 3 rebuild the menu list with the cursor on the first entry.
	 */
	private static void setScreenState(int state) {
		screenState = state;
		switch (screenState) {
		case 0:
			dirty = true;
			break;
		case 3:
			scene.textProgress = 0;
			scene.scrollSpeed = BrakCanvas.animSpeed;
			// falls through to build the menu
		case 1:
		case 2: {
			menuCursor = 0;
			int count = 0;
			// The second menu holds just 25 and 26.
			if (state == 2) {
				menuItems[count++] = 25;
				menuItems[count++] = 26;
			} else {
				if (hintShown) {
					menuItems[count++] = 44;
				} else {
					menuItems[count++] = 34;
				}
				menuItems[count++] = BrakCanvas.settings[0] == 0 ? 23 : 24;
				menuItems[count++] = 15;
				menuItems[count++] = 28;
			}
			menuCount = count;
			dirty = true;
			break;
		}
		case 4:
			scene.textProgress = 0;
			scene.scrollSpeed = BrakCanvas.animSpeed;
			dirty = true;
			break;
		default:
			break;
		}
		// dirty is kept only in modes 1, 2 and 4.
		if (dirty && mode != 2 && mode != 1 && mode != 4) {
			dirty = false;
		}
	}

	/**
	 * Mode 2 frame: moves the popup, scrolls the track, runs the combo banner, moves the player
	 * between lanes and scores items that touch the player box.
	 */
	private static void updateLanes(int dt) {
		// The popup rises popupSpeed per dt unit until it has covered popupTimer's 20 px, for
		// example 20480 / 56, so about 366 units.
		if (popupActive) {
			popupY -= popupSpeed * dt;
			popupTimer -= popupSpeed * dt;
			if (popupTimer <= 0) {
				popupActive = false;
			}
		}
		if (finished) {
			return;
		}
		scrollPos -= dt * scrollStep;
		// The banner restarts every 1200 units and raises comboLevel; after five cycles comboLevel
		// passes 4 and the banner turns off.
		if (flashTimer > 0) {
			flashTimer += dt;
			if (flashTimer > 1200) {
				flashTimer = 1;
				comboLevel++;
				if (comboLevel > 4) {
					flashTimer = 0;
				}
			}
		}
		if (!trackStopped) {
			int step = dt * scrollSpeed;
			// The target is lane 0's y plus one lane height per lane, using the width of frame 2
			// as the spacing, as paintLanes does. For lane 2 it is one fixed-point unit less.
			int target = lane0Y + (sprites.frameWidth[2] << 10) * phaseTimer;
			if (phaseTimer == 2) {
				target--;
			}
			// Moves playerY toward the target by dt * scrollSpeed and clamps it there; once the
			// target is reached, trackStopped returns to true.
			if (moveDir == 0) {
				if (playerY > target) {
					playerY -= step;
					if (playerY < target) {
						playerY = target;
					}
				} else {
					trackStopped = true;
				}
			} else if (playerY < target) {
				playerY += step;
				if (playerY > target) {
					playerY = target;
				}
			} else {
				trackStopped = true;
			}
			playerPixelY = playerY >> 10;
		} else {
			// Lane changes are only taken at rest; a press at an outer lane still starts a move
			// that ends at once.
			moveDir = 4;
			if ((keyState & 1) != 0) {
				moveDir = 0;
				if (phaseTimer != 0) {
					phaseTimer--;
				}
				trackStopped = false;
				MapScene.inputFlags = 0;
			} else if ((keyState & 2) != 0) {
				moveDir = 2;
				if (phaseTimer != 2) {
					phaseTimer++;
				}
				trackStopped = false;
				MapScene.inputFlags = 0;
			}
		}
		// The first column whose right edge is still on screen becomes firstVisible; when that is
		// the last column the track is over, and the round is won if score has reached goal.
		boolean foundFirst = false;
		for (int col = 0; col < trackLength; col++) {
			int x = (scrollPos >> 10) + col * laneStride;
			if (x + sprites.frameWidth[2] > 0) {
				if (!foundFirst) {
					firstVisible = col;
					foundFirst = true;
					if (firstVisible == trackLength - 1) {
						finished = true;
						if (score >= goal) {
							won = true;
						} else {
							won = false;
						}
					}
				}
				if (x - sprites.frameWidth[2] < BrakCanvas.contentWidth) {
					for (int lane = 0; lane < 3; lane++) {
						byte item = trackGrid[lane][col];
						// The player box is centred on (playerX, playerY) and tested against a
						// zero-size point at the item. lastHitLane holds the last column hit, so a
						// column counts only once, even across lanes.
						if (item != -1 && lastHitLane != col && intersects(
								(playerX >> 10) - (scene.spriteA.frameWidth[17] >> 1),
								(playerY >> 10) - (scene.spriteA.frameHeight[17] >> 1),
								scene.spriteA.frameWidth[17], scene.spriteA.frameHeight[17], x,
								(lane0Y >> 10) + sprites.frameWidth[2] * lane, 0, 0)) {
							// Touching a 6 ends the round as a loss; the break only leaves the
							// lane loop.
							if (item == 6) {
								finished = true;
								won = false;
								break;
							}
							// Points: 4 gives 3, 5 gives 4, and any other item gives 1.
							int points = 1;
							if (item == 4) {
								points = 3;
							} else if (item == 5) {
								points = 4;
							}
							lastHitLane = col;
							// Obstacles take points off only while the score is above 0, and three
							// obstacle hits with no good item between them start the banner.
							if (item != 2 && item != 4) {
								if (score > 0) {
									score -= points;
								}
								comboCount++;
								if (comboCount >= 3) {
									flashTimer = 1;
									comboCount = 0;
									comboLevel = 0;
								}
								untouched = false;
								BrakCanvas.scheduleSound(6, false);
								popupValue = -points;
							} else {
								score += points;
								popupValue = points;
								comboCount = 0;
							}
							popupActive = true;
							// The popup rises 20 px, which is 20 << 10.
							popupTimer = 20480;
							popupY = playerY;
							// Marks the item taken so it is drawn with frame 7.
							trackGrid[lane][col] = 7;
						}
					}
				}
			}
		}
	}

	/**
	 * Mode 3 frame: counts the time down, sets speed and spawn rate by the time left, spawns
	 * items, moves each hole through its phases, and scores the hole selected by a digit key.
	 */
	private static void updateHoles(int dt) {
		if (finished) {
			return;
		}
		timeLeft -= dt;
		if (timeLeft <= 0) {
			timeLeft = 0;
			finished = true;
			if (score >= goal) {
				won = true;
			} else {
				won = false;
			}
		}
		// Three phases by whole seconds left: 25 and over, 10 to 24, and under 10. Each is faster
		// and spawns more often, and higher levels are faster again; at level 2 the first phase
		// spawns every 1700.
		int seconds = timeLeft >> 10;
		if (seconds >= 25) {
			scrollSpeed = (tileSize << 2) + level * 2;
			spawnDelay = 2000 - level * 150;
		} else if (seconds >= 10) {
			scrollSpeed = tileSize * 5 + level * 2;
			spawnDelay = 1000 - level * 100;
		} else {
			scrollSpeed = tileSize * 6 + level * 2;
			spawnDelay = 500 - level * 50;
		}
		if (pulseTimer <= 0) {
			// The hole and the item kind come from scene.lastTickMillis. time % 3 of 0 or 2 gives kind 1 and
			// 1 gives kind 2, so kind 1 comes up twice as often. An occupied hole skips the spawn,
			// but the timer restarts anyway.
			int cell = (int) (scene.lastTickMillis % 9L);
			int col = cell % 3;
			int row = cell / 3;
			pulseTimer = spawnDelay;
			// cell % 3 is used as the first index, the same order cursorCell uses.
			if (cells[col][row] == -1) {
				cells[col][row] = (byte) (scene.lastTickMillis % 3L % 2L + 1L);
				cellStates[col][row] = 1;
				cellCool[col][row] = spawnDelay;
				// A new item starts two food frame heights below its rim and rises from there.
				cellY[col][row] = rowBase[row] + (sprites.frameHeight[0] << 1 << 10);
			}
		} else {
			pulseTimer -= dt;
		}
		// states: 1 rising, 2 waiting, 3 sinking
		for (int col = 0; col < 3; col++) {
			for (int row = 0; row < 3; row++) {
				if (cells[col][row] != -1) {
					// cellAge only counts up.
					cellAge[col][row] += dt;
					if (cellStates[col][row] == 1) {
						if (cellY[col][row] <= rowBase[row]) {
							cellStates[col][row] = 2;
						} else {
							// Rises by scrollSpeed per dt unit, stopping at the rim, then waits
							// for cellCool before it sinks.
							cellY[col][row] -= scrollSpeed * dt;
							if (cellY[col][row] < rowBase[row]) {
								cellY[col][row] = rowBase[row];
							}
						}
					} else if (cellStates[col][row] == 2) {
						cellCool[col][row] -= dt;
						if (cellCool[col][row] < 0) {
							cellStates[col][row] = 3;
						}
					} else if (cellStates[col][row] == 3) {
						cellY[col][row] += scrollSpeed * dt;
						// Once it is back at its start depth, the hole empties and its lit mark
						// clears, so a new item there can score.
						if (cellY[col][row] > rowBase[row] + (sprites.frameHeight[0] << 1 << 10)) {
							cellLit[col][row] = false;
							cells[col][row] = -1;
						}
					}
				}
			}
		}
		if (hitTimer <= 0) {
			hitKind = 0;
			// digit keys 1-9 select a hole
			switch (keyCode) {
			case 0:
				cursorCell[1] = -1;
				cursorCell[0] = -1;
				break;
			case 49:
				cursorCell[1] = 0;
				cursorCell[0] = 0;
				break;
			case 50:
				cursorCell[1] = 0;
				cursorCell[0] = 1;
				break;
			case 51:
				cursorCell[1] = 0;
				cursorCell[0] = 2;
				break;
			case 52:
				cursorCell[1] = 1;
				cursorCell[0] = 0;
				break;
			case 53:
				cursorCell[1] = 1;
				cursorCell[0] = 1;
				break;
			case 54:
				cursorCell[1] = 1;
				cursorCell[0] = 2;
				break;
			case 55:
				cursorCell[1] = 2;
				cursorCell[0] = 0;
				break;
			case 56:
				cursorCell[1] = 2;
				cursorCell[0] = 1;
				break;
			case 57:
				cursorCell[1] = 2;
				cursorCell[0] = 2;
				break;
			default:
				break;
			}
		} else {
			hitTimer -= dt;
		}
		// Scores the selected hole only if it has an item that has not yet scored; a +1 item
		// returns early, and a bad item takes a point off only while the score is above 0.
		if (cursorCell[1] != -1 && !cellLit[cursorCell[0]][cursorCell[1]]) {
			if (cells[cursorCell[0]][cursorCell[1]] == 1) {
				score++;
				BrakCanvas.scheduleSound(5, false);
				hitKind = 1;
				hitTimer = 300;
				cellLit[cursorCell[0]][cursorCell[1]] = true;
				return;
			}
			if (cells[cursorCell[0]][cursorCell[1]] == 2) {
				if (score > 0) {
					score--;
				}
				untouched = false;
				BrakCanvas.scheduleSound(6, false);
				hitKind = 2;
				hitTimer = 300;
				cellLit[cursorCell[0]][cursorCell[1]] = true;
			}
		}
	}

	/**
	 * Mode 4 frame: waits for the player to reach the start cell, runs the pickup and line timers,
	 * moves the player one cell per key, then resolves the cell the player stands on.
	 */
	private static void updateGrid(int dt) {
		if (finished) {
			return;
		}
		if (!started) {
			// wait until the player reached the start cell
			Actor.updateAll(dt);
			if (!Actor.player.arrived) {
				return;
			}
			MapScene.focusSlot = -1;
			started = true;
		}
		// All three timers run down by dt; phaseTimer and lastHitLane are the line and pickup
		// timers here.
		cooldown -= dt;
		phaseTimer -= dt;
		lastHitLane -= dt;
		if (phaseTimer <= 0) {
			// A line that is firing keeps its hazard time; a line still warning starts its 3000
			// warning again.
			int line = BrakCanvas.randomInt(6);
			if (hazardTimers[line] <= 0) {
				warnTimers[line] = 3000;
			}
			lineActive[line] = true;
			phaseTimer = 2000 + BrakCanvas.randomInt(5000);
		}
		if (lastHitLane <= 0) {
			int col = BrakCanvas.randomInt(3);
			int row = BrakCanvas.randomInt(3);
			// A pickup only spawns on an empty cell outside the player's row and column. A failed
			// try leaves the timer at or below 0, so it tries again next frame.
			if (col != cursorRow - 1 && row != cursorCol - 1 && cells[col][row] == 0) {
				cells[col][row] = 1;
				cellCool[col][row] = 4000;
				lastHitLane = 4000;
			}
		}
		for (int col = 0; col < gridRows - 2; col++) {
			for (int row = 0; row < gridCols - 2; row++) {
				if (cellCool[col][row] > 0) {
					cellCool[col][row] -= dt;
					if (cellCool[col][row] <= 0) {
						// An expired pickup under a hazard (3) leaves the hazard (2); any other
						// expired cell empties.
						if (cells[col][row] == 3) {
							cells[col][row] = 2;
						} else {
							cells[col][row] = 0;
						}
					}
				}
			}
		}
		// lines 0-2 run along the first index, lines 3-5 along the second
		for (int line = 0; line < 6; line++) {
			if (lineActive[line]) {
				if (warnTimers[line] > 0) {
					warnTimers[line] -= dt;
					// When the warning ends, the line fires for 1500: pickups become 3 and the
					// other cells 2. When the hazard ends, 3 turns back into a pickup and the rest
					// empty.
					if (warnTimers[line] <= 0) {
						for (int k = 0; k < 3; k++) {
							if (line < 3) {
								if (cells[line][k] == 1) {
									cells[line][k] = 3;
								} else {
									cells[line][k] = 2;
								}
							} else if (cells[k][line - 3] == 1) {
								cells[k][line - 3] = 3;
							} else {
								cells[k][line - 3] = 2;
							}
						}
						hazardTimers[line] = 1500;
					}
				} else if (hazardTimers[line] > 0) {
					hazardTimers[line] -= dt;
					if (hazardTimers[line] <= 0) {
						for (int k = 0; k < 3; k++) {
							if (line < 3) {
								if (cells[line][k] == 3) {
									cells[line][k] = 1;
								} else {
									cells[line][k] = 0;
								}
							} else if (cells[k][line - 3] == 3) {
								cells[k][line - 3] = 1;
							} else {
								cells[k][line - 3] = 0;
							}
						}
						lineActive[line] = false;
					}
				}
			}
		}
		if (Actor.player.arrived) {
			// pendingKey values 6, 2, 5 and 1 become digit key codes 8, 4, 6 and 2, so they go
			// through the same move table. They are only used once the player has arrived.
			if (pendingKey == 6) {
				keyCode = 56;
			} else if (pendingKey == 2) {
				keyCode = 52;
			} else if (pendingKey == 5) {
				keyCode = 54;
			} else if (pendingKey == 1) {
				keyCode = 50;
			}
			pendingKey = 0;
		}
		if (Actor.player.arrived && keyCode != 0) {
			int prevRow = cursorRow;
			int prevCol = cursorCol;
			// Codes 1, 2, 5, 6 and digits 2, 4, 6, 8 move both cell indices together; digits 1, 3,
			// 7 and 9 move one index.
			switch (keyCode) {
			case 1:
			case 50:
				cursorRow--;
				cursorCol--;
				break;
			case 2:
			case 52:
				cursorRow--;
				cursorCol++;
				break;
			case 5:
			case 54:
				cursorRow++;
				cursorCol--;
				break;
			case 6:
			case 56:
				cursorRow++;
				cursorCol++;
				break;
			case 49:
				cursorRow--;
				break;
			case 51:
				cursorCol--;
				break;
			case 55:
				cursorCol++;
				break;
			case 57:
				cursorRow++;
				break;
			default:
				break;
			}
			// Kept inside the inner field, 1 to 3, so the border tiles are never entered.
			if (cursorRow < 1) {
				cursorRow = 1;
			}
			if (cursorRow > 3) {
				cursorRow = 3;
			}
			if (cursorCol < 1) {
				cursorCol = 1;
			}
			if (cursorCol > 3) {
				cursorCol = 3;
			}
			if (cursorRow != prevRow || cursorCol != prevCol) {
				Actor.player.arrived = false;
			}
		}
		int[] pos = MapScene.tileToScreen(cursorRow + cursorCell[0], cursorCol + cursorCell[1]);
		int dx = Math.abs(pos[0] + 18 - Actor.player.pixelX);
		int dy = Math.abs(pos[1] + 9 - Actor.player.pixelY);
		// The second test is always true when the first is, so this comes down to not arrived and
		// at least 6 px away (dx + dy). Then the walk target is sent again; otherwise the cell
		// under the player is resolved, every frame while at rest.
		if (!Actor.player.arrived && (Actor.player.arrived || dx + dy >= 6)) {
			Actor.player.params[0] = pos[0] + 18;
			Actor.player.params[1] = pos[1] + 9;
			Actor.player.params[3] = 6;
			Actor.player.mode = 3;
		} else {
			// Taking a pickup reaching goal exactly ends the round as a win; the cell and its
			// timer are cleared.
			if (cells[cursorRow - 1][cursorCol - 1] == 1) {
				score++;
				BrakCanvas.scheduleSound(5, false);
				if (score == goal) {
					finished = true;
					won = true;
				}
				cells[cursorRow - 1][cursorCol - 1] = 0;
				cellCool[cursorRow - 1][cursorCol - 1] = 0;
			}
			// A hazard costs a life at most once per 2000 of cooldown. It also marks the player
			// arrived, so the walk stops and new keys are accepted.
			if (cooldown <= 0 && (cells[cursorRow - 1][cursorCol - 1] == 2 || cells[cursorRow - 1][cursorCol - 1] == 3)) {
				lives--;
				untouched = false;
				Actor.player.arrived = true;
				BrakCanvas.scheduleSound(6, false);
				cooldown = 2000;
				if (lives == 0) {
					finished = true;
					won = false;
				}
			}
		}
		Actor.updateAll(dt);
	}

	/**
	 * Mode 1 frame: keeps the track sound looping, scrolls the notes, and judges the first-hit
	 * notes in the hit window against the digit held down.
	 */
	private static void updateSequence(int dt) {
		if (finished) {
			if (BrakCanvas.isSoundPlaying(1)) {
				BrakCanvas.stopSound(1);
			}
			return;
		}
		if (!BrakCanvas.isSoundPlaying(1)) {
			BrakCanvas.scheduleSound(1, true);
		}
		scrollPos -= dt * scrollStep;
		pressedDigit = 0;
		// digit keys 1-9
		if (keyCode >= 49 && keyCode <= 57) {
			// Key code 49 is digit 1, so 54 gives 6.
			pressedDigit = keyCode - 49 + 1;
		}
		boolean foundFirst = false;
		for (int col = 0; col < trackLength; col++) {
			int x = (scrollPos >> 10) + col * laneStride;
			// Notes are about 20 px wide, so a note counts as on screen until x + 10 falls to 0 or
			// below.
			if (x + 10 > 0) {
				if (!foundFirst) {
					firstVisible = col;
					foundFirst = true;
					if (firstVisible == trackLength - 1) {
						finished = true;
						won = true;
					}
				}
				// A digit judges every open note inside the window, not only the first one. A note
				// of 5 is never judged or drawn, and lastHitLane stops one note from being judged
				// twice.
				if (trackGrid[0][col] != 5 && pressedDigit != 0 && x > laneX && x < laneX + laneWidth && lastHitLane != col) {
					if (trackGrid[0][col] == pressedDigit) {
						lastHitLane = col;
						score++;
						// Adding 10 marks a hit; notes 11 to 19 are skipped by the passing check
						// below.
						trackGrid[0][col] += 10;
					} else {
						missNote(col);
						lastHitLane = col;
					}
				}
				// An open note that passes the window's left edge counts as missed.
				if (trackGrid[0][col] < 10 && trackGrid[0][col] != 5 && x < laneX) {
					missNote(col);
				}
			}
		}
	}

	/**
	 * Adding 20 marks the note missed, taking it out of judging, and costs a life; the third miss
	 * ends the round as a loss.
	 */
	private static void missNote(int col) {
		lives--;
		untouched = false;
		dirty = true;
		trackGrid[0][col] += 20;
		if (lives == 0) {
			finished = true;
			won = false;
		}
	}

	/**
	 * Draws the game for any screen state, then lays the menu or text over it in states 1 to 4, or
	 * draws the play soft keys in state 0.
	 */
	public static void paint(Graphics graphics) {
		switch (screenState) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			switch (mode) {
			case 1:
				paintSequence(graphics);
				break;
			case 2:
				paintLanes(graphics);
				break;
			case 3:
				paintHoles(graphics);
				break;
			case 4:
				paintGrid(graphics);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
		if (screenState != 1 && screenState != 2 && screenState != 3 && screenState != 4) {
			scene.screen.drawSoftKeys(graphics, 6, 3);
			return;
		}
		paintMenu(graphics);
	}

	/**
	 * Draws the win or loss box in the middle of the screen. A win with no penalty makes the box
	 * half a line taller and adds the text 48 below.
	 */
	private static void paintResult(Graphics graphics) {
		int y = BrakCanvas.centerY - (BrakCanvas.fontHeight >> 1);
		int textId;
		if (won) {
			textId = 30;
			if (untouched) {
				y -= BrakCanvas.fontHeight >> 1;
			}
		} else {
			textId = 31;
		}
		scene.drawBox(graphics, 4, (BrakCanvas.centerX >> 1) - 6,
				BrakCanvas.centerY - BrakCanvas.fontHeight - (untouched && won ? BrakCanvas.fontHeight >> 1 : 0),
				BrakCanvas.centerX + 12, (BrakCanvas.fontHeight << 1) + (untouched && won ? BrakCanvas.fontHeight : 0));
		BrakCanvas.drawText(graphics, BrakCanvas.getString(textId), BrakCanvas.centerX, y, 1);
		if (untouched && won) {
			BrakCanvas.drawText(graphics, BrakCanvas.getString(48), BrakCanvas.centerX, y + BrakCanvas.fontHeight, 1);
		}
	}

	/**
	 * Draws the score panel, the player's column marker, the visible track items, the player, the
	 * popup and the combo banner; a finished round shows only the panel and result.
	 */
	private static void paintLanes(Graphics graphics) {
		graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
		int width = BrakCanvas.contentWidth - 10;
		int top = bottomEdge - BrakCanvas.fontHeight - 2;
		scene.drawPanel(graphics, 5, top, width, hudHeight, "" + BrakCanvas.getString(41) + ":" + score,
				BrakCanvas.getString(43) + "" + goal + " ", 2, false);
		if (finished) {
			paintResult(graphics);
			return;
		}
		graphics.setColor(6538988);
		graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
		byte iconWidth = scene.spriteA.frameWidth[17];
		graphics.fillRect(playerPixelX - (iconWidth >> 2), top + panelOffset + 1, iconWidth >> 1, panelY);
		int clipX = 5 + MapScene.frameInset;
		int clipY = bottomEdge - BrakCanvas.fontHeight - 2;
		int clipW = width - MapScene.frameInset - MapScene.frameInset;
		int clipH = bottomEdge - BrakCanvas.fontHeight - 2 + hudHeight;
		// Lane y values use the width of frame 2 as lane height, the same spacing updateLanes uses
		// for collisions.
		int[] laneY = new int[3];
		laneY[0] = baseY + 1;
		laneY[1] = baseY + sprites.frameWidth[2] + 1;
		laneY[2] = baseY + (sprites.frameWidth[2] << 1) + 1;
		for (int col = firstVisible; col < firstVisible + visibleCount; col++) {
			if (col < trackLength) {
				int x = (scrollPos >> 10) + col * laneStride;
				if (x + sprites.frameWidth[2] > 0) {
					if (x - sprites.frameWidth[2] < BrakCanvas.contentWidth) {
						// Lanes are drawn from 2 up to 0, so an item in a higher lane overlaps the
						// one in the lane below.
						for (int lane = 2; lane >= 0; lane--) {
							byte item = trackGrid[lane][col];
							graphics.setClip(clipX, clipY, clipW, clipH);
							if (item != -1) {
								int drawX = x - sprites.frameAnchorX[item];
								int drawY = laneY[lane] - sprites.frameAnchorY[item];
								// Each item is cut out of the sprite sheet by narrowing the clip
								// to its frame and drawing the whole image offset by the frame's
								// sheet position.
								graphics.clipRect(drawX, drawY, sprites.frameWidth[item], sprites.frameHeight[item]);
								graphics.drawImage(sprites.image, drawX - sprites.frameOffsetX[item], drawY - sprites.frameOffsetY[item], 0);
							}
						}
					} else {
						// rest of the track is off screen
						col = trackLength;
					}
				}
			}
		}
		scene.spriteA.drawFrame(graphics, playerPixelX - 9, playerPixelY - 5, 17);
		if (popupActive) {
			BrakCanvas.drawText(graphics, (popupValue > 0 ? "+" : "") + popupValue,
					playerPixelX + (scene.spriteA.frameWidth[17] >> 1), popupY >> 10, 1);
		}
		// The banner shows during the part of each 1200-tick cycle past 300.
		if (flashTimer > 0 && scene.lastTickMillis % 1200L > 300L) {
			String text = BrakCanvas.getString(49);
			int boxWidth = (text.length() + 2) * BrakCanvas.charWidth;
			scene.drawPanel(graphics, BrakCanvas.centerX - (boxWidth >> 1), 0, boxWidth,
					BrakCanvas.fontHeight * 3 + (BrakCanvas.fontHeight >> 1), text, null, 3, false);
			sprites.drawFrame(graphics, BrakCanvas.centerX, (BrakCanvas.fontHeight << 1) + (BrakCanvas.fontHeight >> 2), 2);
		}
	}

	/**
	 * Draws the mode 3 field: six half-rows of hole ellipses, the items showing through the lower
	 * halves, the selection ring, and the timer and score line.
	 */
	private static void paintHoles(Graphics graphics) {
		graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
		graphics.setColor(3329278);
		graphics.fillRect(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
		if (finished) {
			paintResult(graphics);
			return;
		}
		Sprite food = Actor.objects[6].sprite;
		int x = holeGap;
		int y = rowY + (rowY >> 1);
		// each row of holes is drawn as an upper and a lower half
		for (int half = 0; half < 6; half++) {
			int part;
			if ((half & 1) == 0) {
				part = 2;
			} else {
				part = 4;
			}
			for (int col = 0; col < 3; col++) {
				graphics.setColor(0);
				graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
				if (part == 2) {
					// Upper half arcs cover 0 to 180 degrees; the lower half is drawn one radius
					// lower, so the two halves make one ellipse of height 2 * cellRadius.
					graphics.fillArc(x, y, cellHalfWidth << 1, cellRadius << 1, 0, 180);
				} else {
					graphics.fillArc(x, y - cellRadius, cellHalfWidth << 1, cellRadius << 1, 180, 180);
				}
				int row = half / 2;
				if (cells[col][row] != -1 && part == 4) {
					// The clip ends at the hole's lower rim, so an item sunk below it is hidden.
					graphics.setClip(x, y - sprites.frameHeight[13] + cellRadius, cellHalfWidth << 1, sprites.frameHeight[13]);
					if (cells[col][row] == 1) {
						food.drawFrameAuto(graphics, x, (cellY[col][row] >> 10) + cellRadius - sprites.frameHeight[13], 2);
					} else {
						sprites.drawFrameAuto(graphics, x, (cellY[col][row] >> 10) + cellRadius, 13);
					}
				}
				paintHoleHighlight(graphics, x, y, col, row, part, 0);
				int center = x + cellHalfWidth;
				paintHoleHighlight(graphics, center, y, col, row, part, 1);
				// The next hole starts half a gap after the end of this one, so holes sit 2 *
				// cellHalfWidth + holeGap / 2 apart.
				x = center + cellHalfWidth + (holeGap >> 1);
			}
			x = holeGap;
			y += cellRadius;
			if ((half & 1) == 1) {
				y += rowGap;
			}
		}
		// The time shows as whole seconds, timeLeft >> 10, with a leading zero below 10.
		BrakCanvas.drawText(graphics, " 0:" + (timeLeft >> 10 < 10 ? "0" : "") + (timeLeft >> 10),
				(BrakCanvas.contentWidth >> 2) - BrakCanvas.charWidth, (rowY >> 1) - (BrakCanvas.fontHeight >> 1) + 2, 1);
		food.drawFrame(graphics, (BrakCanvas.contentWidth >> 2) * 3 - food.frameWidth[0] - (BrakCanvas.charWidth << 1), 2, 0);
		BrakCanvas.drawText(graphics, "x " + score + "/" + goal,
				(BrakCanvas.contentWidth >> 2) * 3 + 2 - (BrakCanvas.charWidth << 1), (rowY >> 1) - (BrakCanvas.fontHeight >> 1) + 2, 0);
		graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
		graphics.setColor(0);
		graphics.drawRect(0, rowY + 5, BrakCanvas.contentWidth, 1);
	}

	/**
	 * Draws three nested rings around the selected hole, coloured by hitKind. The rings are only
	 * drawn for the lower-half pass with the centre x, so they lie over the item.
	 */
	private static void paintHoleHighlight(Graphics graphics, int x, int y, int col, int row, int part, int side) {
		if (cursorCell[1] == row && cursorCell[0] == col) {
			if (hitKind == 1) {
				graphics.setColor(16768066);
			} else if (hitKind == 2) {
				graphics.setColor(14566261);
			} else if (hitKind == 0) {
				graphics.setColor(828115);
			}
			if (part == 4 && side == 1) {
				graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
				graphics.drawArc(x - cellHalfWidth, y - cellRadius, (cellHalfWidth << 1) - 1, cellRadius << 1, 0, 360);
				graphics.drawArc(x - cellHalfWidth - 1, y - cellRadius - 1, (cellHalfWidth << 1) + 1, (cellRadius << 1) + 2, 0, 360);
				graphics.drawArc(x - cellHalfWidth - 2, y - cellRadius - 2, (cellHalfWidth << 1) + 3, (cellRadius << 1) + 4, 0, 360);
			}
		}
	}

	/**
	 * Draws the mode 4 grid, pickups, firing lines, emitters and player, with the HUD while
	 * running and the result once finished; nothing is drawn before the start cell is reached.
	 */
	private static void paintGrid(Graphics graphics) {
		if (!started) {
			return;
		}
		graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
		graphics.setColor(0);
		// Four lines each way mark the three cells along each axis; each tile edge goes 54 px
		// across and 27 px down.
		for (int i = 0; i < 4; i++) {
			int[] pos = MapScene.tileToScreen(cursorCell[0], i + cursorCell[1]);
			graphics.drawLine(pos[0] - MapScene.cameraX, pos[1] - MapScene.cameraY,
					pos[0] - MapScene.cameraX + 54, pos[1] - MapScene.cameraY + 27);
			int[] pos2 = MapScene.tileToScreen(i + cursorCell[0], cursorCell[1]);
			graphics.drawLine(pos2[0] - MapScene.cameraX, pos2[1] - MapScene.cameraY,
					pos2[0] - MapScene.cameraX - 54, pos2[1] - MapScene.cameraY + 27);
		}
		for (int col = 0; col < gridRows - 2; col++) {
			for (int row = 0; row < gridCols - 2; row++) {
				if (cells[col][row] == 1 || cells[col][row] == 3) {
					int[] pos = MapScene.tileToScreen(col + 1 + cursorCell[0], row + 1 + cursorCell[1]);
					sprites.drawFrame(graphics, pos[0] - MapScene.cameraX, pos[1] - MapScene.cameraY, 12);
				}
			}
		}
		// Lines run from 3 down to 1. hazardTimers[line - 1] are the first-index lines and [line
		// + 2] the second-index ones, each drawn as three offset strokes.
		for (int line = gridRows - 2; line > 0; line--) {
			if (hazardTimers[line - 1] > 0) {
				int[] from = MapScene.tileToScreen(line + cursorCell[0], 4 + cursorCell[1]);
				int[] to = MapScene.tileToScreen(line + cursorCell[0], 1 + cursorCell[1]);
				graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
				graphics.setColor(16711680);
				int offX = -MapScene.cameraX + 9;
				int offY = -MapScene.cameraY - 9 - 4;
				graphics.drawLine(from[0] + offX, from[1] + offY, to[0] + offX, to[1] + offY);
				graphics.drawLine(from[0] + offX - 1, from[1] + offY, to[0] + offX - 1, to[1] + offY);
				graphics.drawLine(from[0] + offX + 1, from[1] + offY, to[0] + offX + 1, to[1] + offY);
			}
			if (hazardTimers[line - 1 + 3] > 0) {
				int[] from = MapScene.tileToScreen(4 + cursorCell[0], line + cursorCell[1]);
				int[] to = MapScene.tileToScreen(1 + cursorCell[0], line + cursorCell[1]);
				graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
				graphics.setColor(16711680);
				int offX = -MapScene.cameraX - 9;
				int offY = -MapScene.cameraY - 9 - 4;
				graphics.drawLine(from[0] + offX, from[1] + offY, to[0] + offX, to[1] + offY);
				graphics.drawLine(from[0] + offX - 1, from[1] + offY - 1, to[0] + offX - 1, to[1] + offY - 1);
				graphics.drawLine(from[0] + offX + 1, from[1] + offY + 1, to[0] + offX + 1, to[1] + offY + 1);
			}
			// blink while the line timer is running
			if (warnTimers[line - 1] <= 0 || (scene.lastTickMillis & 0xffL) <= 127L) {
				int[] pos = MapScene.tileToScreen(line + cursorCell[0], cursorCell[1]);
				sprites.drawFrame(graphics, pos[0] - MapScene.cameraX, pos[1] - MapScene.cameraY, 8);
				int[] pos2 = MapScene.tileToScreen(line + cursorCell[0], 4 + cursorCell[1]);
				sprites.drawFrame(graphics, pos2[0] - MapScene.cameraX, pos2[1] - MapScene.cameraY, 11);
			}
			if (warnTimers[line - 1 + 3] <= 0 || (scene.lastTickMillis & 0xffL) <= 127L) {
				int[] pos = MapScene.tileToScreen(cursorCell[0], line + cursorCell[1]);
				sprites.drawFrame(graphics, pos[0] - MapScene.cameraX, pos[1] - MapScene.cameraY, 9);
				int[] pos2 = MapScene.tileToScreen(4 + cursorCell[0], line + cursorCell[1]);
				sprites.drawFrame(graphics, pos2[0] - MapScene.cameraX, pos2[1] - MapScene.cameraY, 10);
			}
		}
		if (!finished) {
			paintHud(graphics, 12);
		}
		// The player blinks the same way during the hit cooldown.
		if (cooldown <= 0 || (scene.lastTickMillis & 0xffL) <= 127L) {
			Actor.player.sprite.drawGroup(graphics, Actor.player.pixelX - MapScene.cameraX - 18,
					Actor.player.pixelY - MapScene.cameraY - 18, Actor.player.sequenceIndex, Actor.player.frame);
		}
		if (finished) {
			paintResult(graphics);
		}
	}

	/**
	 * Draws the mode 1 note bar with the hit window lit while a key is down, then the notes as
	 * arrows with their digit or a hit or miss label, then the lives HUD.
	 */
	private static void paintSequence(Graphics graphics) {
		int barHeight = scene.screen.footerHeight + 10;
		int noteOffset = (barHeight >> 1) + 5;
		int barTop = BrakCanvas.contentHeight - barHeight;
		graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
		graphics.setColor(3846366);
		graphics.fillRect(0, barTop, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
		if (keyCode > 0 && screenState == 0) {
			graphics.setColor(10282239);
		} else {
			graphics.setColor(8767713);
		}
		graphics.fillRect(laneX, barTop, laneWidth, BrakCanvas.contentHeight);
		graphics.setColor(0);
		graphics.drawLine(0, barTop - 4, BrakCanvas.contentWidth, barTop - 4);
		graphics.setColor(16696364);
		graphics.drawLine(0, barTop - 3, BrakCanvas.contentWidth, barTop - 3);
		graphics.setColor(16706742);
		graphics.drawLine(0, barTop - 2, BrakCanvas.contentWidth, barTop - 2);
		graphics.setColor(16696364);
		graphics.drawLine(0, barTop - 1, BrakCanvas.contentWidth, barTop - 1);
		graphics.setColor(1002081);
		graphics.drawLine(0, barTop, BrakCanvas.contentWidth, barTop);
		if (finished) {
			paintResult(graphics);
			return;
		}
		// notes below 10 are open, +10 hit, +20 missed
		for (int col = firstVisible; col < firstVisible + visibleCount; col++) {
			if (col < trackLength) {
				int x = (scrollPos >> 10) + col * laneStride;
				if (x + 10 > 0) {
					byte note = trackGrid[0][col];
					if (x - 10 < BrakCanvas.contentWidth && note != 5) {
						if (note < 10) {
							graphics.setColor(0);
							paintArrow(graphics, x, BrakCanvas.contentHeight - noteOffset, note);
						} else if (note < 20) {
							graphics.setColor(65280);
							paintArrow(graphics, x, BrakCanvas.contentHeight - noteOffset, note - 10);
						} else {
							graphics.setColor(16711680);
							paintArrow(graphics, x, BrakCanvas.contentHeight - noteOffset, note - 20);
						}
						if (note < 10) {
							// Digit 1 is nudged 3 px to the right.
							BrakCanvas.drawText(graphics, Integer.toString(note), x + (note == 1 ? 3 : 0),
									BrakCanvas.contentHeight - noteOffset - 7, 1);
						} else {
							String label;
							if (note < 20) {
								label = "ok";
							} else {
								label = "no";
							}
							BrakCanvas.drawText(graphics, label, x, BrakCanvas.contentHeight - noteOffset - 7, 1);
						}
					}
				} else {
					col = trackLength;
				}
			}
		}
		paintHud(graphics, -1);
	}

	// draws the arrow for a keypad direction from the line table
	private static void paintArrow(Graphics graphics, int x, int y, int direction) {
		int sign = 1;
		int offX = 0;
		int offY = 0;
		int xRow = 0;
		int yRow = 1;
		// Each direction sets a row pair, a mirror sign and an offset. Directions 1, 2 and 4
		// mirror another arrow's shape, and 6 and any other value use rows 0 and 1.
		switch (direction) {
		case 1:
			offX = -3;
			offY = 8;
			xRow = 4;
			yRow = 5;
			sign = -1;
			break;
		case 2:
			xRow = 1;
			yRow = 0;
			sign = -1;
			offY = -8;
			break;
		case 3:
			offX = 6;
			offY = -7;
			xRow = 2;
			yRow = 3;
			break;
		case 4:
			sign = -1;
			offX = -8;
			break;
		case 6:
			offX = 6;
			break;
		case 7:
			offX = -6;
			offY = 7;
			xRow = 3;
			yRow = 2;
			break;
		case 8:
			xRow = 1;
			yRow = 0;
			offY = 8;
			break;
		case 9:
			offX = 6;
			offY = -8;
			xRow = 4;
			yRow = 5;
			break;
		default:
			break;
		}
		graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
		// Seven segments, each taken from a pair of values in the chosen rows.
		for (int i = 0; i < 13; i += 2) {
			graphics.drawLine(x + sign * arrowLines[xRow][i] + offX, y + sign * arrowLines[yRow][i] + offY,
					x + sign * arrowLines[xRow][i + 1] + offX, y + sign * arrowLines[yRow][i + 1] + offY);
		}
	}

	/**
	 * Draws the lives counter on the left; if frame is not -1, it also draws that frame with
	 * score/goal on the right.
	 */
	private static void paintHud(Graphics graphics, int frame) {
		byte iconHeight = scene.spriteA.frameHeight[17];
		scene.spriteA.drawFrame(graphics, leftX - 9, iconHeight - 6, 17);
		BrakCanvas.drawText(graphics, "x " + lives,
				leftX + (scene.spriteA.frameWidth[17] >> 1) + BrakCanvas.charWidth + 1, iconHeight >> 1, 0);
		if (frame != -1) {
			sprites.drawFrame(graphics, rightX - (BrakCanvas.charWidth << 1), iconHeight + (sprites.frameHeight[frame] >> 1), frame);
			BrakCanvas.drawText(graphics, "x " + score + "/" + goal,
					rightX + (sprites.frameWidth[frame] >> 1) + BrakCanvas.charWidth + 1 - (BrakCanvas.charWidth << 1),
					iconHeight >> 1, 0);
		}
	}

	/**
	 * Menu states 1 and 2 get a box sized to the entries with a cursor bar. States 3 and 4 get a
	 * fixed-size box of scrolling help text for the mode, and state 4 adds a heading above it.
	 */
	private static void paintMenu(Graphics graphics) {
		int maxLength = 0;
		for (int i = 0; i < menuCount; i++) {
			if (BrakCanvas.getString(menuItems[i]).length() > maxLength) {
				maxLength = BrakCanvas.getString(menuItems[i]).length();
			}
		}
		int boxWidth = BrakCanvas.centerX + (BrakCanvas.centerX >> 1) + 20;
		int boxHeight = BrakCanvas.centerY + (BrakCanvas.centerY >> 1);
		int boxX = BrakCanvas.centerX - (boxWidth >> 1);
		int boxY = BrakCanvas.centerY - (boxHeight >> 1);
		if (screenState == 4) {
			title = BrakCanvas.getString(15);
			if (mode == 3) {
				graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
				graphics.setColor(3329278);
				graphics.fillRect(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
			}
			BrakCanvas.drawText(graphics, BrakCanvas.getString(19 + mode - 1), BrakCanvas.centerX, boxY - BrakCanvas.fontHeight, 1);
		} else if (screenState == 3) {
			title = BrakCanvas.getString(15);
		} else {
			// One row for the title plus one per entry: three entries and a 10 px font give 4 * 10
			// + 14 = 54 px.
			boxHeight = (1 + menuCount) * BrakCanvas.fontHeight + 14;
			boxY = BrakCanvas.centerY - (boxHeight >> 1);
			boxWidth = maxLength * BrakCanvas.charWidth + 21;
			boxX = BrakCanvas.centerX - (boxWidth >> 1);
			title = BrakCanvas.getString(37);
		}
		scene.drawBox(graphics, 1, boxX, boxY, boxWidth, boxHeight);
		BrakCanvas.drawText(graphics, title, boxX + (boxWidth >> 1), boxY + 3, 1);
		int listTop = BrakCanvas.fontHeight + 7;
		if (screenState != 4 && screenState != 3) {
			graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
			graphics.setColor(2064808);
			graphics.fillRect(boxX + MapScene.frameColors.length, boxY + listTop + menuCursor * BrakCanvas.fontHeight,
					boxWidth - (MapScene.frameColors.length << 1), BrakCanvas.fontHeight);
			for (int i = 0; i < menuCount; i++) {
				BrakCanvas.drawText(graphics, BrakCanvas.getString(menuItems[i]), boxX + (boxWidth >> 1),
						boxY + listTop + BrakCanvas.fontHeight * i, 1);
			}
			if (mode == 2) {
				graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
				graphics.setColor(0);
				graphics.fillRect(0, BrakCanvas.contentHeight - BrakCanvas.fontHeight + 2, BrakCanvas.contentWidth,
						BrakCanvas.fontHeight - 2);
			}
			scene.screen.drawSoftKeys(graphics, 5, 4);
			return;
		}
		// The scroll position is textProgress >> 8; when drawScrollingText returns true,
		// inputFlags is set to 256.
		if (BrakCanvas.drawScrollingText(graphics, BrakCanvas.getString(66 + mode - 1), boxX + 10, boxY + listTop, boxWidth - 20,
				boxHeight - listTop - BrakCanvas.fontHeight, scene.textProgress >> 8, 1)) {
			MapScene.inputFlags = 256;
		}
		scene.screen.drawSoftKeys(graphics, scene.scrollSpeed != 0 ? 3 : 0, screenState == 4 ? 9 : 4);
	}

	// rectangle overlap test
	private static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Edges are inclusive, so shapes that only touch count as overlapping; a size of 0 makes
		// the second shape a point test.
		if (y1 + h1 < y2) {
			return false;
		}
		if (y1 > y2 + h2) {
			return false;
		}
		if (x1 + w1 < x2) {
			return false;
		}
		if (x1 > x2 + w2) {
			return false;
		}
		return true;
	}

}
