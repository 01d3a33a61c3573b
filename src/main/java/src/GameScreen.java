/*
 * Runs the game screen as a state machine on the static mode field: update advances logic and
 * paint draws, both switching on mode, and setMode does each mode's entry work. Loading is spread
 * over frames through stepCount, one step per call of initStep, initStepAlt or initLoad; loadMap
 * reads zones and the tile grid from /MAPZ, and loadScripts reads condition and action scripts
 * from /SKM plus the variant. In mode 17 each frame ticks Stage, moves the camera and checks
 * zones, interaction and scripts. Scripts change state shared with Stage, Play and Gfx and request
 * modes through nextMode and queuedMode. create must run first.
 */
package src;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

	public static int tileWidth = 16;
	public static int tileHeight = 18;
	/**
	 * Row count of the dialogLineColors table that parseText builds; dialogLines is sized 32 on
	 * its own.
	 */
	public static int maxDialogLines = 32;
	/**
	 * Indexed by mapIndex. A nonzero entry makes initStep load the GNDO/OBJO sheets with a
	 * chapter-dependent variant, lets drawWorld draw sprites lower on darkTileA/B ground, and
	 * makes nextChapter fade out and redo the lighting load step.
	 */
	public static final byte[] mapDarkFlags = new byte[]{0, 0, 0, 1, 1, 0, 1, -1};

	/**
	 * Caches mapDarkFlags[mapIndex] * (chapter + 1) from the last lighting load, so initStep step
	 * 17 rebuilds groundSheet and objectSheet only when it changes; -1 forces the first load.
	 * Example: flag 1 in chapter 2 gives 3.
	 */
	public int lightLevel = -1;

	/**
	 * Maps a mapIndex to the map-menu slot to highlight: setMode(16) and the shop's back key copy
	 * it into selectedIndex. Example: map 5 selects slot 1.
	 */
	public static final byte[] mapSlots = new byte[]{-1, 0, -2, 3, 5, 1, 2, 4};
	/**
	 * Filled by buildPartyTable once mapSheet exists: one {map id, menu x, menu y} row per slot,
	 * which pickNearest reads to move the selection.
	 */
	public static int[][] partyPositions;
	/**
	 * Map index behind each map-menu slot, set in the constructor. A slot is drawn and selectable
	 * when bit partyIds[i] of Gfx.flags[1] is set, its label is text 102 + id, and id 7 opens the
	 * upgrade shop instead of loading a map.
	 */
	public static int[] partyIds;
	/**
	 * Set when the right softkey leaves the map menu for the pause menu, so resuming from that
	 * menu returns to mode 16 instead of the world; entering mode 17 clears it.
	 */
	private static boolean exitRequested;
	public static int selectedIndex = 0;
	public static GameScreen instance;
	/**
	 * Bits follow the key table above keyPressed. Handlers zero it once they consume a press, and
	 * setMode zeroes it on every mode change, so a press never carries into the next mode.
	 */
	public static int inputKeys;
	public static int lastKeyParam;
	public static int peakMemory;
	public static boolean inDialog;
	/**
	 * Sprite index of the talk partner: condition 2 compares against it, mode 17 picks talk text
	 * from it, drawHint names it, and an outcome-2 fight raises this friend's score.
	 */
	public static int dialogTarget;
	/**
	 * Interaction offered on the player's tile: -1 none, 1 a door to another map (or to the map
	 * menu when the zone arg is -56), 3 the zone's minigame; 2 and 5 make fire set inDialog.
	 * checkZones keeps 2 when the player leaves a zone.
	 */
	public static int interactType;
	/**
	 * Panel fill colors chosen by a '>' digit in dialog text; parseText stores the chosen value
	 * per line.
	 */
	private static final int[] panelColors = new int[]{
		16764057, 16767098, 10079487
	};
	private int dialogLineCount;
	private int dialogLineIndex;
	private int dialogTicks;
	private int dialogWaitStart;
	/**
	 * Mode that the fade (mode 7) switches to once fadeAmount reaches Gfx.fadeMax; any value of 0
	 * or more also stops the idle count in runScripts.
	 */
	private int pendingMode;
	/**
	 * Holds mode 18 when openDialog runs while sprite loading (nextMode 6) is already requested;
	 * mode 6 enters it after populateSprites instead of mode 17 and resets it to 0.
	 */
	private int pendingModeAlt;
	private int[][] dialogLineColors;
	/**
	 * Mode to follow the current request: closeDialog moves it into nextMode, and runScripts parks
	 * a mode switch here when nextMode is already taken; -1 means none.
	 */
	private int queuedMode = -1;
	private boolean dialogTextDone;
	/**
	 * Start of the visible page within the current line; drawDialog adds the number of characters
	 * that fit per page, and dialogPrevCharPos keeps the previous page start for the final redraw.
	 */
	private int dialogCharPos;
	private int dialogPrevCharPos;
	private String[] dialogLines;
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static int scrollPos;
	/**
	 * Sprite index the camera centers on in each updateCamera; a negative value leaves cameraX and
	 * cameraY as they are before clamping.
	 */
	public static int trackedSprite;
	public static int mapCols;
	public static int mapRows;
	/**
	 * Ground frame ids (bits 24-31 of a tile word) on which sprites are drawn 10 px lower on maps
	 * with a nonzero mapDarkFlags entry.
	 */
	private static int darkTileA = 3;
	private static int darkTileB = 4;
	private int optionCursor;
	private int friendIndex;
	private int attribIndex;
	private boolean dialogsMuted;
	private int varIndex;
	public static int variant;              //variant: anti-rikus or anti-dex
	/**
	 * Height in pixels of the black bars drawn at top and bottom: mode 7 grows it from 0 to
	 * Gfx.fadeMax, mode 9 shrinks it from Gfx.fadeMax until it drops below 0.
	 */
	public int fadeAmount;
	/**
	 * Story stage 0..2. It picks the top-bar frame 16 + chapter and the lit sheet variant;
	 * nextChapter holds it at 2 and sets endingReached once it would pass 2.
	 */
	public static int chapter;
	public static boolean endingReached;
	public static boolean showWorld = true;
	/**
	 * Hint panel geometry, computed in create from the screen size; drawTransition tells the short
	 * hint panel from taller ones by h == panelHeight.
	 */
	public static int panelWidth;
	public static int panelHeight;
	public static int panelMargin;
	public static int panelX;
	public static int panelY;
	public static int barThickness;
	public static final int[] borderColorsFull = new int[]{
		0, 16696364, 16706742, 1002081
	};
	public static final int[] borderColorsMid = new int[]{
		0, 16696364, 1002081
	};
	public static final int[] borderColorsMin = new int[]{
		16696364
	};
	/**
	 * Equals 3, the number of colors in borderColorsMid; insets the menu header line.
	 */
	public static final int borderInset = borderColorsMid.length;
	public Gfx engine;
	/**
	 * Screen state read by update, paint and setMode: 0-3 load sequences from different start
	 * steps, 4 minigame in Play, 5 map-menu loading, 6 sprite loading, 7 fade out, 8 pause menu, 9
	 * fade in, 10 scrolling text, 11 two-item submenu, 12 teardown, 13 mission prompt, 14 stats
	 * table, 15 upgrade shop, 16 map menu, 17 walking, 18 dialog, 19 debug screen.
	 */
	public static int mode;
	/**
	 * Current loading step. drawHud fills (stepCount - stepBase) / (totalSteps - stepBase) of its
	 * bar, and in mode 6 paint increments it so update waits for painted frames.
	 */
	public int stepCount;
	public int stepBase;
	/**
	 * Requests a full world repaint: updateCamera then also lists kind 23 sprites, drawWorld keeps
	 * the tile sprite marks, and drawWorld clears the flag at its end.
	 */
	public boolean redrawNeeded = false;
	/**
	 * Fixed 32 by 32 grid indexed [x][y]; the bit layout is given where loadMap fills it. Cells
	 * outside mapCols by mapRows hold 1.
	 */
	public int[][] tileFlags = new int[32][32];
	private int menuCount;
	private int menuCursor;
	/**
	 * Text ids of the current menu rows, filled by setMode for modes 8 and 11; update picks the
	 * action by the id under menuCursor.
	 */
	private int[] menuItems = new int[9];
	private int firstVisibleCol;
	private int lastVisibleCol;
	/**
	 * Number of 56 px columns covering the screen, plus one. Example: a 176 px screen gives 176 /
	 * 56 = 3, plus 1, plus 1 for the 8 px remainder, so 5.
	 */
	private static final int visibleCols = Gfx.screenWidth / 56 + 1 + ((Gfx.screenWidth % 56) > 0 ? 1 : 0);
	public SpriteSheet portraitSheet;       //MMPI - map menu portraits
	public SpriteSheet mapSheet;            //MMPM - map menu background
	public SpriteSheet faceSheet;           //FACE
	public SpriteSheet iconSheetA;          //ICOA
	public SpriteSheet iconSheetC;          //ICOC
	public SpriteSheet spareSheet;
	public SpriteSheet groundSheet;         //dynamic - GNDI / GNDO
	public SpriteSheet decoSheet;           //dynamic - map decorations
	public SpriteSheet objectSheet;         //dynamic - OBJI / OBJO
	public SpriteSheet playerSheet;         //BRAK & ZORA
	private static boolean friendPopup = false;
	private static int popupFriend = 0;
	private static int friendGain = 0;
	private static boolean statsPopup = false;
	private static int popupTimer = 0;
	private static int popupCount = 0;
	/**
	 * Copies of the deltas being shown by the stat popup; once the popup ends drawWorld writes
	 * them back into Stage.pendingDeltas and zeroes them.
	 */
	private static int[] statDeltas = new int[6];
	private static boolean statDeltaPending = false;
	public long frameTime;
	public int frameDelta;
	/**
	 * Map being loaded or shown. previousMap chooses the arrival in loadMap: the door zone whose
	 * arg equals it, or any door for -99; no match leaves the player's position unchanged.
	 */
	public static int mapIndex;
	public static int previousMap;

	/**
	 * Set to mapIndex by loadMap; sprites are drawn, ticked and given sheets only when their map
	 * equals it, so it lags mapIndex between a script map change and the next load.
	 */
	public static int currentMap;

	public static int missionNumber;

	private static int spriteSlotCount = 16;
	/**
	 * Filled by loadMap from type 3 zones: the index is the zone's first arg, and the arrays hold
	 * its tile x and tile y; action 9 converts them to screen space.
	 */
	public static int[] spriteIds = new int[spriteSlotCount];
	public static int[] spriteVariants = new int[spriteSlotCount];
	public static int slotCount = 10;
	private static int[] dialogTextBases = new int[slotCount];
	private static int[] promptTextBases = new int[slotCount];
	private static int talkTextBase;
	/**
	 * Mode 10 text scroll: each frame adds delta * scrollSpeed to scrollAccum, and scrollAccum >>
	 * 8 characters are shown; the left softkey toggles scrollSpeed between 0 and Gfx.scrollRate.
	 */
	public int scrollSpeed;
	public int scrollAccum = 1;
	/**
	 * Music action for load step 14: 2 calls Gfx.fadeOutMusic, 1 calls Gfx.startMusic, then it is
	 * reset to 0.
	 */
	public static int loadMode;
	/**
	 * Script group now in tileScripts: -1 none, -2 after a negative id. initStep step 13 reloads
	 * only when Gfx.counters[7] differs, so a load that failed is tried again on the next load.
	 */
	private int loadedMapId = -1;
	/**
	 * Mode requested for the next walking frame, applied after checkInteract and before scripts
	 * run; -1 means none.
	 */
	public static int nextMode = -1;
	/**
	 * [0] holds condition lists and [1] action lists, each indexed [script][line][operand], with
	 * operand 0 as the opcode runScripts switches on.
	 */
	private short[][][][] tileScripts;
	public byte[] variables = new byte[32];
	/**
	 * Absolute System.currentTimeMillis deadlines set by action 19; condition 15 fails until
	 * frameTime reaches the deadline, and clearScripts zeroes them.
	 */
	private long[] timers = new long[4];
	/**
	 * One flag per script: a script is tested only while its flag is set, and runScripts clears it
	 * when the script fires, so scripts run once unless action 2 sets it again.
	 */
	public boolean[] scriptActive;
	public int scriptCount;
	/**
	 * scriptHeader is the first byte of the script resource and positions the offset table after
	 * the per-group counts; scriptSplit is the number of shared scripts placed before the group's
	 * own.
	 */
	private int scriptHeader;
	private int scriptSplit;
	/**
	 * Consecutive runScripts frames with nothing blocking: no dialog, mode request, stats popup or
	 * sprite 0..13 in state 3 or 5 on this map. Interaction, condition 24 and menu item 41 need at
	 * least 3.
	 */
	private int idleTicks;
	/**
	 * Indices of the sprites to draw this frame, collected and ordered by updateCamera; only the
	 * first activeSpriteCount are valid.
	 */
	private int[] activeSprites = new int[16];
	private int activeSpriteCount;
	public final String titleText = Gfx.text(53);
	/**
	 * Step at which the loading bar is full; setMode sets 23 for map loads and 3 for the map-menu
	 * load.
	 */
	private static int totalSteps = 22;
	public int mapCount;
	/**
	 * Music track per mapIndex; index 7 is played in the upgrade shop and index 8 in the map menu.
	 */
	public static int[] mapMusicIds = new int[]{2, 2, 7, 10, 7, 8, 9, 11, 12};
	public int currentTrack;
	/**
	 * Set when a load happens after the ending; mode 17 then swaps track 3 for the map's track
	 * once Gfx.hasTrack(3) is false.
	 */
	public boolean trackChangePending;
	/**
	 * When true loadMap skips the zone table by its stored length instead of parsing it again.
	 */
	public boolean mapDataLoaded;
	/**
	 * Zones per map: each row is type, x0, y0, x1, y1 in tiles with the end excluded, the extra
	 * count, then the extra args, each stored one less than in the file. Arg 0 sits at index 6 and
	 * arg 1 at index 7.
	 */
	public byte[][][] mapData;
	/**
	 * Index of the zone the player stands in, or -1; checkZones acts only when it changes.
	 */
	public int activeZone;

	/**
	 * Resets chapter and map state, builds the singleton, then derives the hint panel from the
	 * screen. Example: a 240 by 320 screen gives panelWidth 192, panelX centerX - 96 and panelY
	 * 320 - 25 - 5 = 290.
	 */
	public static GameScreen create(Gfx gfx) {
		chapter = 0;
		previousMap = -1;
		mapIndex = 0;
		instance = new GameScreen(gfx);
		GameScreen.panelWidth = Gfx.screenWidth - (Gfx.screenWidth / 5);
		GameScreen.panelHeight = 25;
		GameScreen.panelMargin = 5;
		GameScreen.panelX = Gfx.centerX - (panelWidth >> 1);
		GameScreen.panelY = Gfx.screenHeight - panelHeight - 5;
		GameScreen.barThickness = Gfx.lineHeight + 1;
		return instance;
	}

	/**
	 * Releases the current map track and tracks 4, 6 and 5, then drops the singleton, so create
	 * must run again before the screen is used.
	 */
	public static void dispose() {
		Gfx.resetText();
		if (instance != null && instance.currentTrack >= 0) {
			Gfx.releaseTrack(instance.currentTrack);
		}
		Gfx.releaseTrack(4);
		Gfx.releaseTrack(6);
		Gfx.releaseTrack(5);
		instance = null;
	}

	/**
	 * Clears dialog state and mode requests, fills the six map-menu slots, zeroes the Stage
	 * attribute, friend and choice tables and orders portraits by variant. Gfx.counters[8] must
	 * already hold the variant, since every text base below depends on it.
	 */
	private GameScreen(Gfx gfx) {
		loadedMapId = -1;
		friendPopup = false;
		statsPopup = false;
		inDialog = false;
		interactType = -1;
		inputKeys = 0;
		pendingMode = -1;
		queuedMode = -1;
		nextMode = -1;
		partyIds = new int[6];
		partyIds[0] = 1;
		partyIds[1] = 5;
		partyIds[2] = 6;
		partyIds[3] = 3;
		partyIds[4] = 7;
		partyIds[5] = 4;
		// Bit i of Gfx.flags[5] marks upgrade i as bought; its price becomes -1, while
		// handleUpgradeMenu refuses it by the same bit.
		for (int i = 0; i < upgradeTable.length; i++) {
			if ((Gfx.flags[5] & (1 << i)) != 0) {
				upgradeTable[i][2] = -1;
			}
		}
		variant = Gfx.counters[8];
		// Text bases differ per variant: dialogTextBases for script dialogs per mission group,
		// promptTextBases for mission prompts, and talkTextBase for character dialogs.
		dialogTextBases[0] = variant == 0 ? 138 : 339;
		dialogTextBases[1] = variant == 0 ? 165 : 361;
		dialogTextBases[2] = variant == 0 ? 173 : 367;
		dialogTextBases[3] = variant == 0 ? 196 : 373;
		dialogTextBases[4] = variant == 0 ? 218 : 381;
		dialogTextBases[5] = variant == 0 ? 246 : 390;
		dialogTextBases[6] = variant == 0 ? 268 : 397;
		dialogTextBases[7] = variant == 0 ? 281 : 403;
		dialogTextBases[8] = variant == 0 ? 310 : 414;
		dialogTextBases[9] = variant == 0 ? 329 : 0;
		promptTextBases[0] = variant == 0 ? 172 : 419;
		promptTextBases[1] = variant == 0 ? 191 : 420;
		promptTextBases[2] = variant == 0 ? 213 : 421;
		promptTextBases[3] = variant == 0 ? 240 : 423;
		promptTextBases[4] = variant == 0 ? 263 : 425;
		promptTextBases[5] = variant == 0 ? 279 : 427;
		promptTextBases[6] = variant == 0 ? 304 : 428;
		promptTextBases[7] = variant == 0 ? 324 : 430;
		promptTextBases[8] = variant == 0 ? 332 : 0;
		promptTextBases[9] = variant == 0 ? 333 : 0;
		talkTextBase = variant == 0 ? 334 : 431;
		for (int i = 0; i < 6; i++) {
			Stage.attribs[i] = 0;
		}
		for (int i = 0; i < 6; i++) {
			Stage.friendScores[i] = 0;
		}
		for (int i = 0; i < 6; i++) {
			Stage.pendingDeltas[i] = 0;
		}
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 6; j++) {
				Stage.choiceDeltas[i][j] = 0;
			}
		}
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 6; j++) {
				Stage.choiceFlags[i][j] = false;
			}
		}
		// Variant 1 swaps portrait frames 0 and 1; slots 2 to 5 keep their own index.
		if (variant == 1) {
			Stage.portraitOrder[0] = 1;
			Stage.portraitOrder[1] = 0;
		} else {
			Stage.portraitOrder[0] = 0;
			Stage.portraitOrder[1] = 1;
		}
		for (int i = 2; i <= 5; i++) {
			Stage.portraitOrder[i] = i;
		}
		fadeAmount = Gfx.fadeMax;
		exitRequested = false;
		engine = gfx;
	}

	/**
	 * Parses text textId into dialog lines and requests mode 18. If sprite loading (mode 6) is
	 * already requested, the dialog waits in pendingModeAlt and starts after the sprites load.
	 * With dialogsMuted the held keys are kept, so they drive the dialog too.
	 */
	private void openDialog(int textId) {
		inDialog = false;
		parseText(Gfx.text(textId));
		dialogCharPos = 0;
		dialogTextDone = false;
		if (!dialogsMuted) {
			inputKeys = 0;
		}
		redrawNeeded = true;
		if (nextMode == 6) {
			pendingModeAlt = 18;
			return;
		}
		nextMode = 18;
	}

	/**
	 * Finds the first zone whose rectangle holds the player's tile; a zone 2, 3, 5, 6 holds tiles
	 * x 2..4 and y 3..5. Nothing changes while the player stays in the active zone. Entering
	 * another zone sets the interaction from its type, and leaving all zones clears it unless it
	 * is a talk (2).
	 */
	private void checkZones() {
		byte zoneId = -1;
		byte zoneType = -1;
		Stage player = Stage.player;
		int i = 0;
		while (i < mapData[mapIndex].length) {
			if (player.tileX < mapData[mapIndex][i][1] || player.tileY < mapData[mapIndex][i][2] || player.tileX >= mapData[mapIndex][i][3] || player.tileY >= mapData[mapIndex][i][4]) {
				i++;
				continue;
			}
			if (activeZone == i) {
				return;
			}
			zoneId = mapData[mapIndex][i][0];
			activeZone = i;
			break;
		}
		if (activeZone < 0) {
			return;
		}
		// Only zones with at least one extra arg supply zoneType; otherwise it stays -1.
		if (zoneId >= 0 && mapData[mapIndex][activeZone][5] > 0) {
			zoneType = mapData[mapIndex][activeZone][6];
		}
		if (!(zoneId == 1 || zoneId == 4)) {
			if (zoneId == 5 && (Gfx.flags[2] & (1 << zoneType)) != 0) {
				interactType = 3;
				// pendingDeltas now refers to the same row array as choiceDeltas[zoneType], so
				// later changes to pendingDeltas land in that row.
				Stage.pendingDeltas = Stage.choiceDeltas[zoneType];
			} else if (zoneId == 2 && interactType != 2) {
				interactType = -1;
			}
		} else {
			byte zoneArg;
			// A door is offered when its target map's bit in Gfx.flags[1] is set, or when the arg
			// is -56, which checkInteract turns into the map menu.
			if ((zoneArg = mapData[mapIndex][activeZone][6]) >= 0 && (Gfx.flags[1] & (1 << zoneArg)) != 0 || zoneArg == -56) {
				interactType = 1;
			}
		}
		if (zoneId < 0 && activeZone != zoneId) {
			if (interactType != 2) {
				interactType = -1;
			}
			activeZone = -1;
		}
	}

	/**
	 * Zeroes every timer and deactivates the group's own scripts (indices scriptSplit and up);
	 * shared scripts keep their flags.
	 */
	private final void clearScripts() {
		for (int i = 0; i < 4; i++) {
			timers[i] = 0L;
		}
		for (int i = scriptSplit; i < scriptCount; i++) {
			scriptActive[i] = false;
		}
	}

	/**
	 * Reads script group mapId from /SKM plus the variant. Layout: header byte, split byte, one
	 * count byte per group, then at offset scriptHeader + 1 a table of 16-bit offsets. The skips
	 * add up so the stream sits at offsetA before the shared block. The group's block lies
	 * blockSize bytes after that block. A failure prints the trace and leaves loadedMapId as it
	 * was.
	 */
	private final void loadScripts(int mapId) {
		if (mapId < 0) {
			clearScripts();
			loadedMapId = -2;
			return;
		}
		tileScripts = null;
		tileScripts = new short[2][][][];
		InputStream resourceAsStream = getClass().getResourceAsStream(new StringBuffer().append("/SKM").append(variant).toString());
		DataInputStream stream = new DataInputStream(resourceAsStream);
		try {
			scriptHeader = stream.readUnsignedByte();
			scriptSplit = stream.readUnsignedByte();
			// Example with scriptHeader 12 and mapId 2: 2 bytes read, 2 skipped, the count read at
			// offset 4, then 12 - 2 - 2 = 8 skipped, so the table starts at offset 13.
			stream.skipBytes(mapId);
			scriptCount = scriptSplit + stream.readUnsignedByte();
			stream.skipBytes(scriptHeader - mapId - 2);
			int offsetA = stream.readUnsignedShort();
			int offsetB = stream.readUnsignedShort();
			stream.skipBytes(mapId << 1);
			int blockSize = stream.readUnsignedShort() - offsetB;
			// The stream has consumed scriptHeader + 7 + 2 * mapId bytes here, so this skip lands
			// on absolute offset offsetA.
			stream.skipBytes(offsetA - (scriptHeader + 7 + (mapId << 1)));
			// Pass 0 reads shared scripts 0..scriptSplit-1, conditions then actions; pass 1 skips
			// blockSize bytes and reads the group's scripts into the remaining indices, so both
			// sides of a script share one index.
			for (int pass = 0; pass < 2; pass++) {
				if (pass == 1) {
					stream.skipBytes(blockSize);
				}
				for (int side = 0; side < 2; side++) {
					if (pass == 0) {
						tileScripts[side] = new short[scriptCount][][];
					}
					for (int script = pass == 0 ? 0 : scriptSplit; script < (pass == 0 ? scriptSplit : scriptCount); script++) {
						tileScripts[side][script] = new short[stream.readUnsignedByte()][];
						for (int line = 0; line < tileScripts[side][script].length; line++) {
							// The low bit of the line header selects 16-bit operands and the rest
							// is the operand count: header 7 gives three shorts, header 6 three
							// signed bytes.
							int lineHeader = stream.readUnsignedByte();
							tileScripts[side][script][line] = new short[lineHeader >> 1];
							for (int op = 0; op < tileScripts[side][script][line].length; op++) {
								if ((lineHeader & 1) != 0) {
									tileScripts[side][script][line][op] = stream.readShort();
								} else {
									tileScripts[side][script][line][op] = (short) stream.readByte();
								}
							}
						}
					}
				}
			}
			scriptActive = new boolean[scriptCount];
			for (int i = 0; i < scriptCount; i++) {
				scriptActive[i] = true;
			}
			loadedMapId = mapId;
			stream.close();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Tests each active script's conditions in order and runs the actions of the first whose
	 * conditions all pass, then returns unless action 14 asked to go on to later scripts. It first
	 * counts idle frames for condition 24. Any exception ends the pass silently, and scripts that
	 * already fired stay inactive.
	 */
	private final void runScripts() {
		int continuePass = 0;
		int freeRun = 1;
		if (inDialog) {
			freeRun = 0;
		}
		if (pendingMode >= 0) {
			freeRun = 0;
		}
		if (nextMode >= 0) {
			freeRun = 0;
		}
		if (statsPopup) {
			freeRun = 0;
		}
		// Only sprites 0..13 are checked; one in state 3 or 5 on this map counts as busy.
		int spriteIndex = 14;
		while (--spriteIndex >= 0) {
			if ((Stage.sprites[spriteIndex].state == 3 || Stage.sprites[spriteIndex].state == 5) && currentMap == Stage.sprites[spriteIndex].map) {
				freeRun = 0;
				break;
			}
		}
		if (freeRun != 0) {
			idleTicks++;
		} else {
			idleTicks = 0;
		}
		try {
			for (int script = 0; script < scriptCount; script++) {
				if (scriptActive[script]) {
					boolean pass = true;
					short[][] conditions = tileScripts[0][script];
					for (int line = 0; line < conditions.length; line++) {
						// Conditions combine with AND and stop at the first failure; unknown
						// opcodes pass. Example: line {3, 2, 2, 30} passes when Stage.attribs[2] >
						// 30, because compare takes operand 2 as the operator and operand 3 as the
						// right side.
						switch (conditions[line][0]) {
							case 0:
								pass = false;
								break;
							case 2:
								if (inDialog && dialogTarget == conditions[line][1]) {
									break;
								}
								pass = false;
								break;
							case 3:
								pass = compare(Stage.attribs[conditions[line][1]], conditions[line][3], conditions[line][2]);
								break;
							case 4:
								pass = compare(Stage.friendScores[conditions[line][1]], conditions[line][3], conditions[line][2]);
								break;
							case 5:
								if (mapIndex != conditions[line][1]) {
									pass = false;
								}
								break;
							case 6:
								if (!inDialog) {
									pass = false;
								}
								break;
							case 7:
								if (variables[conditions[line][1]] != conditions[line][2]) {
									pass = false;
								}
								break;
							case 8:
								if (!Stage.sprites[conditions[line][1]].enabled) {
									pass = false;
								}
								break;
							case 14:
								// Operand 1 names a script in the same group: a shared script
								// tests index op1, a group script index op1 + scriptSplit; the
								// condition holds once that script is inactive.
								if (script < scriptSplit ? scriptActive[conditions[line][1]] : scriptActive[conditions[line][1] + scriptSplit]) {
									pass = false;
								}
								break;
							case 15:
								if (timers[conditions[line][1]] > frameTime) {
									pass = false;
								}
								break;
							case 16:
								if (Stage.sprites[conditions[line][1]].map != conditions[line][2]) {
									pass = false;
								}
								break;
							case 17:
								// Holds once the script just before this one is inactive.
								if (scriptActive[script - 1]) {
									pass = false;
								}
								break;
							case 18:
								if (Play.launchTarget == conditions[line][1] && Play.launchArmed) {
									break;
								}
								pass = false;
								break;
							case 19:
								if (Play.boardingDone && Play.launchArmed) {
									break;
								}
								pass = false;
								break;
							case 20:
								if (!Play.boardingDone && Play.launchArmed) {
									break;
								}
								pass = false;
								break;
							case 21: {
								boolean zoneMatch = false;
								if (activeZone >= 0 && mapData[mapIndex][activeZone][0] == conditions[line][1] && mapData[mapIndex][activeZone][5] > 0 && mapData[mapIndex][activeZone][6] == conditions[line][2]) {
									zoneMatch = true;
								}
								pass = zoneMatch;
								break;
							}
							case 22:
								if ((Gfx.flags[5] & (1 << conditions[line][1])) == 0) {
									pass = false;
								}
								break;
							case 23: {
								int progress = chapter;
								// Progress counts as 3 after the ending, so conditions can tell it
								// from chapter 2.
								if (endingReached) {
									progress = 3;
								}
								pass = compare(progress, conditions[line][2], conditions[line][1]);
								break;
							}
							case 24:
								if (idleTicks < 3) {
									pass = false;
								}
								break;
							case 25:
								pass = compare(Gfx.counters[7], conditions[line][2], conditions[line][1]);
								break;
							case 26:
								pass = false;
								break;
							default:
								break;
						}
						if (!pass) {
							break;
						}
					}
					if (pass) {
						// Firing clears the script's flag before its actions run, so action 2 can
						// set it again to fire on a later frame.
						scriptActive[script] = false;
						short[][] actions = tileScripts[1][script];
						for (int line = 0; line < actions.length; line++) {
							switch (actions[line][0]) {
								case 1: {
									// Dialog text ids are offset per group: shared scripts use
									// dialogTextBases[0], mission scripts dialogTextBases[mission + 1]. In variant 0
									// with mission 2 and operand 4 this gives text 196 + 4 = 200.
									int slotOffset = script < scriptSplit ? 0 : Gfx.counters[7] + 1;
									openDialog(actions[line][1] + dialogTextBases[slotOffset]);
									break;
								}
								case 2:
									scriptActive[script] = true;
									break;
								case 5:
									variables[actions[line][1]] = (byte) actions[line][2];
									break;
								case 6:
									Stage.sprites[actions[line][1]].setPos(actions[line][2], actions[line][3]);
									break;
								case 7:
									// For the player (sprite 0) going to another map this requests
									// a fade (mode 7) into load mode 1, parking it in queuedMode
									// if a request is pending. Other sprites below 11 drop their
									// sheet when sent away, or request sprite loading (mode 6)
									// when they arrive here without one.
									Stage.sprites[actions[line][1]].setPlace(actions[line][2], actions[line][3], actions[line][4]);
									if (actions[line][1] == 0) {
										if (actions[line][2] != mapIndex) {
											mapIndex = actions[line][2];
											pendingMode = 1;
											if (nextMode >= 0) {
												queuedMode = 7;
												break;
											}
											nextMode = 7;
										}
										break;
									} else if (actions[line][2] != mapIndex && Stage.sprites[actions[line][1]].sheet != null && actions[line][1] < 11) {
										Stage.sprites[actions[line][1]].sheet = null;
										break;
									} else if (actions[line][2] == mapIndex && Stage.sprites[actions[line][1]].sheet == null && actions[line][1] < 11) {
										if (nextMode == 18) {
											queuedMode = 6;
											break;
										}
										nextMode = 6;
									}
									break;
								case 8:
									Stage.setTileFlags(actions[line][1], actions[line][2], actions[line][3], actions[line][4]);
									break;
								case 9: {
									// Places the sprite at zone slot op2's screen position plus
									// 32, 16, stores op3 in pos[3] and sets state 3, which keeps
									// the idle count at 0 while it lasts.
									int[] spot = isoToScreen(spriteIds[actions[line][2]], spriteVariants[actions[line][2]]);
									Stage sprite;
									(sprite = Stage.sprites[actions[line][1]]).pos[0] = spot[0] + 32;
									sprite.pos[1] = spot[1] + 16;
									sprite.pos[3] = actions[line][3];
									sprite.state = 3;
									sprite.enabled = false;
									break;
								}
								case 13:
									Stage.sprites[actions[line][1]].setAnim(actions[line][2]);
									break;
								case 14:
									continuePass = 1;
									break;
								case 17: {
									Stage sprite;
									(sprite = Stage.sprites[actions[line][1]]).state = 5;
									sprite.pos[1] = 1;
									sprite.pos[2] = 0;
									break;
								}
								case 18:
									Stage.sprites[actions[line][1]].state = actions[line][2];
									break;
								case 19:
									timers[actions[line][1]] = frameTime + actions[line][2];
									break;
								case 20:
									Play.launchTarget = actions[line][1];
									Stage.pendingDeltas = Stage.choiceDeltas[actions[line][1]];
									// Starts minigame op1 with that row's stat deltas, now or
									// after the current mode request.
									if (nextMode < 0) {
										nextMode = 4;
										break;
									}
									queuedMode = 4;
									break;
								case 21:
									Play.launchArmed = false;
									break;
								case 22:
									Stage.sprites[actions[line][1]].map = actions[line][2];
									if (actions[line][2] != currentMap && Stage.sprites[actions[line][1]].sheet != null && actions[line][1] < 11) {
										Stage.sprites[actions[line][1]].sheet = null;
									}
									break;
								case 23:
									Gfx.counters[7] = actions[line][1];
									clearScripts();
									break;
								case 24: {
									// Sets bit op1 of Gfx.flags[0] to op2, which is meant as 0 or
									// 1: op1 3 and op2 1 clears bit 3, then ORs in 8.
									int mask = ~(1 << actions[line][1]);
									Gfx.flags[0] &= mask;
									Gfx.flags[0] |= actions[line][2] << actions[line][1];
									break;
								}
								case 25:
									if (actions[line][1] < 0) {
										// A negative operand sets every door bit at once.
										Gfx.flags[1] = -1;
										break;
									} else {
										Gfx.flags[1] |= 1 << actions[line][1];
										break;
									}
								case 26:
									Gfx.flags[2] |= 1 << actions[line][1];
									// Sprite 23 marks the minigame zone: it shows on this map once
									// its linked minigame is unlocked, and action 36 hides it
									// again.
									if (Stage.sprites[23].linkId == actions[line][1]) {
										Stage.sprites[23].map = currentMap;
									}
									break;
								case 27:
									inDialog = false;
									break;
								case 28:
									chapter = actions[line][1];
									nextChapter();
									break;
								case 29:
									pendingMode = 3;
									if (nextMode >= 0) {
										queuedMode = 7;
										break;
									}
									nextMode = 7;
									break;
								case 30:
									showWorld = actions[line][1] != 0;
									break;
								case 31:
									Stage.choiceDeltas[actions[line][1]][actions[line][2]] = actions[line][3];
									break;
								case 32:
									Stage.choiceFlags[actions[line][1]][actions[line][2]] = true;
									break;
								case 33:
									Gfx.flags[7] = actions[line][1];
									break;
								case 34:
									missionNumber = actions[line][1];
									break;
								case 35:
									// Adds with an upper clamp of 99 and no lower clamp.
									Stage.attribs[actions[line][1]] += actions[line][2];
									if (Stage.attribs[actions[line][1]] > 99) {
										Stage.attribs[actions[line][1]] = 99;
									}
									break;
								case 36:
									Gfx.flags[2] &= ~(1 << actions[line][1]);
									if (Stage.sprites[23].linkId == actions[line][1]) {
										Stage.sprites[23].map = -1;
									}
									break;
								case 37:
									Gfx.counters[9] = 1;
									break;
								default:
									break;
							}
						}
						// Only one script fires per frame unless action 14 was among its actions.
						if (continuePass == 0) {
							return;
						}
						continuePass = 0;
					}
				}
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Applies operator op to left and right: 0 is <, 1 is ==, 2 is >, and any other value is !=.
	 */
	private static boolean compare(int left, int right, int op) {
		boolean result;
		if (op == 0) {
			result = left < right;
		} else if (op == 1) {
			result = left == right;
		} else if (op == 2) {
			result = left > right;
		} else {
			result = left != right;
		}
		return result;
	}

	/**
	 * Acts on the offered interaction only when the player sprite is in state 0, the ending is not
	 * reached, there were at least 3 idle frames and fire is the sole key (inputKeys == 16); fire
	 * plus a direction does nothing. A door fades into load mode 1 with previousMap recorded for
	 * loadMap, while arg -56 loads the map menu through mode 5.
	 */
	private final void checkInteract() {
		if (interactType >= 0) {
			if (inputKeys == 0) {
				return;
			}
			if (endingReached) {
				return;
			}
			if (Stage.sprites[0].state != 0) {
				return;
			}
			if (idleTicks < 3) {
				// Below 3 idle frames the key is ignored and any talk flag is cleared.
				inDialog = false;
				return;
			}
			if (inputKeys == 16) {
				inputKeys = 0;
				if (interactType == 2 || interactType == 5) {
					inDialog = true;
				}
				if (interactType == 3) {
					Play.launchTarget = mapData[mapIndex][activeZone][6];
					setMode(4);
					return;
				}
				if (interactType == 1 && activeZone >= 0) {
					if (mapData[mapIndex][activeZone][6] != -56) {
						Gfx.counters[6] = 1;
						previousMap = mapIndex;
						mapIndex = mapData[mapIndex][activeZone][6];
						Stage.player.map = currentMap;
						pendingMode = 1;
						nextMode = 7;
						return;
					}
					setMode(5);
				}
			}
		}
	}

	/**
	 * Centers on trackedSprite and clamps to the map's extent in world pixels, then lists the
	 * sprites to draw and marks their tiles. Example with mapCols 10: isoToScreen(10, 0) has x
	 * 288, so cameraX is held at or below 256 - screenWidth; the left limit comes from
	 * isoToScreen(0, mapRows).
	 */
	private final void updateCamera() {
		if (trackedSprite >= 0) {
			cameraX = Stage.sprites[trackedSprite].screenX - Gfx.centerX - 32;
			cameraY = Stage.sprites[trackedSprite].screenY - Gfx.centerY - 32;
		}
		int[] corner = isoToScreen(mapCols, 0);
		if (cameraX > corner[0] - Gfx.screenWidth - 32) {
			cameraX = corner[0] - Gfx.screenWidth - 32;
		} else {
			int[] origin = isoToScreen(0, mapRows);
			if (cameraX < origin[0] + 32) {
				cameraX = origin[0] + 32;
			}
		}
		int[] far = isoToScreen(mapCols, mapRows);
		if (cameraY > far[1] - Gfx.screenHeight - 32) {
			cameraY = far[1] - Gfx.screenHeight - 32;
		} else if (far[1] > Gfx.screenHeight + 32 && cameraY < -96) {
			cameraY = -96;
		}
		firstVisibleCol = scrollPos / 56;
		lastVisibleCol = firstVisibleCol + visibleCols;
		if (lastVisibleCol >= mapCols) {
			lastVisibleCol = mapCols;
		}
		this.activeSpriteCount = 0;
		int spriteIndex = 30;
		while (--spriteIndex >= 0) {
			Stage sprite;
			// Kind 23 sprites are listed only in mode 17 or on a full redraw; the others need a
			// loaded sheet.
			if ((sprite = Stage.sprites[spriteIndex]).map != currentMap || (sprite.kind == 23 ? (mode != 17 && !redrawNeeded) : sprite.sheet == null)) {
				continue;
			}
			activeSprites[this.activeSpriteCount] = spriteIndex;
			this.activeSpriteCount++;
			// Bit 1 of the tile word tells drawWorld that a sprite stands here; drawWorld clears
			// it after drawing unless it is redrawing.
			tileFlags[sprite.tileX][sprite.tileY] |= 2;
		}
		if (this.activeSpriteCount > 1) {
			Stage[] sprites = Stage.sprites;
			int count = this.activeSpriteCount;
			// sort visible sprites by screen depth
			while (--count >= 0) {
				int inner = count;
				while (--inner >= 0) {
					// Each swap moves the larger screenY to the later slot, so sprites lower on
					// screen come last and draw over those behind them on the same tile.
					if (sprites[activeSprites[count]].screenY < sprites[activeSprites[inner]].screenY) {
						int swap = activeSprites[count];
						activeSprites[count] = activeSprites[inner];
						activeSprites[inner] = swap;
					}
				}
			}
			return;
		}
	}

	/**
	 * Advances the current mode by one frame of delta ms. A menu request from Gfx switches to mode
	 * 19 first; in mode 17 the scripts run only when no mode change was requested this frame.
	 */
	public final void update(int delta) {
		this.frameDelta = delta;
		frameTime = System.currentTimeMillis();
		if (Gfx.menuRequested) {
			setMode(19);
			Gfx.menuRequested = false;
			inputKeys = 0;
		}
		switch (mode) {
			case 0:
			case 1:
			case 2:
			case 3:
				// Platform 2 uses the shorter load sequence that ends in a minigame.
				if (Gfx.platform == 2) {
					initStepAlt();
					break;
				}
				initStep();
				break;
			case 4:
				if (Play.launchTarget == 2 || Play.launchTarget == 1 || Play.launchTarget == 4) {
					updateCamera();
				}
				Play.playKeys = inputKeys;
				Play.playParam = lastKeyParam;
				Play.update(delta);
				break;
			case 5:
				initLoad();
				break;
			case 6:
				// paint raises stepCount, so sprites load only after the loading text has been
				// painted three times.
				if (stepCount > 2) {
					populateSprites();
					if (pendingModeAlt > 0) {
						setMode(pendingModeAlt);
						pendingModeAlt = 0;
						break;
					}
					setMode(17);
				}
				break;
			case 7:
				if (fadeAmount < Gfx.fadeMax) {
					// The bars grow by a quarter of delta per frame, so delta 40 adds 10 px; once
					// at Gfx.fadeMax, pendingMode is entered.
					fadeAmount += delta >> 2;
					if (fadeAmount > Gfx.fadeMax) {
						fadeAmount = Gfx.fadeMax;
					}
					break;
				}
				setMode(pendingMode);
				break;
			case 8:
				// The right softkey leaves the pause menu; any other key falls through to the menu
				// handling shared with mode 11.
				if ((inputKeys & 256) != 0) {
					inputKeys = 0;
					if (exitRequested) {
						setMode(16);
						return;
					}
					setMode(17);
					return;
				}
			case 11:
				if ((inputKeys & 256) != 0) {
					inputKeys = 0;
					setMode(8);
				} else if ((inputKeys & 2) != 0) {
					menuCursor++;

					if (menuCursor >= menuCount) {
						menuCursor = 0;
					}
				} else if ((inputKeys & 1) != 0) {
					menuCursor--;

					if (menuCursor < 0) {
						menuCursor = menuCount - 1;
					}
				} else if ((inputKeys & 16) != 0 || (inputKeys & 64) != 0) {

					if ((menuItems[menuCursor]) == 59) {
						if (exitRequested) {
							setMode(16);
						} else {
							setMode(17);
						}
					} else if ((menuItems[menuCursor]) == 86) {
						setMode(13);
					} else if (menuItems[menuCursor] == 2) {
						setMode(14);

					} else if (menuItems[menuCursor] == 28 || menuItems[menuCursor] == 29) {
						// Items 28 and 29 are the two labels of the sound toggle: the text id
						// follows Gfx.counters[0], and turning sound on plays clip 5.
						Gfx.counters[0] ^= 1;
						menuItems[menuCursor] = 28 + Gfx.counters[0];
						Gfx.saveSettings(false);
						if (Gfx.counters[0] != 0) {
							Gfx.playClip(5, false);
						}
					} else if (menuItems[menuCursor] == 31 || menuItems[menuCursor] == 32) {
						Gfx.counters[3] ^= 1;
						menuItems[menuCursor] = 31 + Gfx.counters[3];
						Gfx.saveSettings(false);
					} else if (menuItems[menuCursor] == 16) {
						setMode(10);
					} else if ((menuItems[menuCursor]) == 41 && idleTicks > 3) {
						setMode(11);
					} else if (menuItems[menuCursor] == 40) {
						setMode(8);

					} else if (menuItems[menuCursor] == 39) {
						setMode(12);
					}
				}
				inputKeys = 0;
				break;
			case 9:
				if (fadeAmount < 0) {
					// When the fade-in ends during a timed transition, the average frame time sets
					// Gfx.transitionFlip and the fade starts over; with the flag set drawWorld
					// fills a flat background and skips ground tiles.
					if (Gfx.transitionActive) {
						Gfx.transitionActive = false;
						Gfx.transitionFlip = Gfx.transitionTime / Gfx.transitionFrames > Gfx.transitionLimit;
						setMode(9);
						break;
					}
					setMode(17);
					break;
				}
				if (Gfx.transitionActive) {
					Gfx.transitionFrames++;
					Gfx.transitionTime += this.frameDelta;
				}
				updateCamera();
				if (Gfx.transitionActive) {
					// During a timed transition the bars shrink twice as fast, by half of delta
					// per frame.
					fadeAmount -= delta >> 1;
					break;
				}
				fadeAmount -= delta >> 2;
				break;
			case 10:
				if ((inputKeys & 256) != 0) {
					setMode(8);
				}
				if ((inputKeys & 64) != 0) {
					redrawNeeded = true;
					if (scrollSpeed != 0) {
						scrollSpeed = 0;
					} else {
						scrollSpeed = Gfx.scrollRate;
					}
				}
				// Holding fire or down adds twice the normal amount on top: delta 50 at speed 4
				// adds 200, or 600 when held.
				scrollAccum += delta * scrollSpeed;
				if ((inputKeys & 16) == 0 && (inputKeys & 2) == 0) {
					inputKeys = 0;
					break;
				}
				scrollAccum += delta * scrollSpeed << 1;
				break;
			case 12:
				Gfx.flags[6]++;
				Gfx.startMusic();
				releaseAll();
				engine.pause(32);
				break;
			case 13:
				if ((inputKeys & 256) == 0 && (inputKeys & 16) == 0) {
					break;
				}
				setMode(8);
				break;
			case 14:
				if ((inputKeys & 256) == 0 && (inputKeys & 64) == 0) {
					break;
				}
				setMode(8);
				break;
			case 15:
			case 16:
				// Fire or left softkey confirms and right softkey goes back: the shop returns to
				// the map menu with mapIndex 7, and the map menu opens the pause menu with
				// exitRequested set.
				if ((inputKeys & 16) == 0 && (inputKeys & 64) == 0) {
					if ((inputKeys & 256) != 0) {
						if (mode == 15) {
							Gfx.releaseTrack(currentTrack);
							mapIndex = 7;
							setMode(16);
						} else {
							exitRequested = true;
							setMode(8);
						}
					}
				} else if (mode == 16) {
					previousMap = mapIndex;
					// Slot id 7 opens the shop; any other id loads that map from step 8, with
					// previousMap -56 choosing the door whose arg is -56 as the arrival.
					if (partyIds[selectedIndex] != 7) {
						previousMap = -56;
						mapIndex = partyIds[selectedIndex];
						Stage.player.map = mapIndex;
						setMode(1);
						break;
					} else {
						setMode(15);
						break;
					}
				}
				if (mode == 16) {
					pickNearest();
					break;
				}
				handleUpgradeMenu();
				break;
			case 17:
				// After the ending the map's own track replaces track 3 once that track is no
				// longer held.
				if (trackChangePending && !Gfx.hasTrack(3)) {
					Gfx.releaseTrack(currentTrack);
					currentTrack = mapMusicIds[mapIndex];
					Gfx.setTrack(currentTrack, -1, -1);
					Gfx.playClip(currentTrack, true);
					trackChangePending = false;
				}
				// The right softkey alone opens the pause menu instead of running a walking frame.
				if (inputKeys != 256) {
					Stage.tick(delta);
					// The camera is not moved while a fade (mode 7) is requested.
					if (nextMode != 7) {
						updateCamera();
					}
					checkZones();
					checkInteract();
					// A mode request from zones, interaction or a closed dialog is applied here,
					// before scripts run, and ends the frame.
					if (nextMode >= 0) {
						setMode(nextMode);
						nextMode = -1;
						return;
					}
					runScripts();
					// Talking to a sprite not yet marked done opens its dialog (text talkTextBase +
					// target - 1) and queues minigame 2 after it.
					if (inDialog && !Stage.sprites[dialogTarget].done) {
						inDialog = false;
						openDialog(talkTextBase + (dialogTarget - 1));
						Play.launchTarget = 2;
						queuedMode = 4;
					}
				} else {
					inputKeys = 0;
					setMode(8);
				}
				if (statsPopup) {
					popupTimer += delta;
					// The stats popup lasts 1200 ms per shown row plus 1200 ms, so two rows end
					// after 3600 ms.
					if (popupTimer > 1200 * (popupCount + 1)) {
						statsPopup = false;
						popupTimer = 0;
					}
				}
				break;
			case 18:
				updateCamera();
				for (int spriteIndex = 0; spriteIndex < 30; spriteIndex++) {
					Stage sprite;
					if ((sprite = Stage.sprites[spriteIndex]).sheet != null && sprite.map == currentMap) {
						// Sprites with linkId 1 keep their animation time during dialog but still
						// get a frame index.
						if (sprite.linkId != 1) {
							sprite.animTime += delta;
						}
						sprite.drawFrame = sprite.sheet.frameIndex(sprite.animFrame, sprite.animTime);
					}
				}
				break;
			default:
				break;
		}
		// Fire is cleared after a walking frame, so one press acts only once.
		if ((inputKeys & 16) != 0 && mode == 17) {
			inputKeys &= ~16;
		}
	}

	/**
	 * Splits text into dialog lines at each literal backslash-n pair and at markers. A '<' with a
	 * digit sets the face frame of the line that follows, a '>' with a digit its panel color from
	 * panelColors. Example: <2Hi\nYo gives lines Hi and Yo, both with face 2. Lines start with
	 * face -1 and color 16777215; text after the last marker or break becomes the final line.
	 */
	private void parseText(String text) {
		dialogLineColors = new int[maxDialogLines][2];
		for (int i = 0; i < maxDialogLines; i++) {
			dialogLineColors[i][0] = -1;
			dialogLineColors[i][1] = 16777215;
		}
		dialogLines = new String[32];
		dialogLineCount = 0;
		StringBuffer buffer = new StringBuffer(64);
		for (int i = 0; i < text.length(); i++) {
			char ch;
			if ((ch = text.charAt(i)) != '<' && ch != '>') {
				if (ch == '\\') {
					char next;
					if ((next = text.charAt(i + 1)) == 'n') {
						i++;
						dialogLines[dialogLineCount] = buffer.toString();
						dialogLineCount++;
						buffer.delete(0, buffer.length());
						// The new line takes the previous line's row array, so face and color
						// carry over.
						dialogLineColors[dialogLineCount] = dialogLineColors[dialogLineCount - 1];
					}
				} else {
					buffer.append(ch);
				}
			} else {
				// "<digit" picks the face, ">digit" the panel color
				if (buffer.length() != 0) {
					dialogLines[dialogLineCount] = buffer.toString();
					dialogLineCount++;
					buffer.delete(0, buffer.length());
				}
				i++;
				int digit = Character.digit(text.charAt(i), 10);
				if (ch == '<') {
					dialogLineColors[dialogLineCount][0] = digit;
				} else {
					dialogLineColors[dialogLineCount][1] = panelColors[digit];
				}
			}
		}
		dialogLines[dialogLineCount] = buffer.toString();

		dialogLineCount++;
		dialogLineIndex = 0;
	}


	/**
	 * Draws the current mode. Mode 19 also reads inputKeys here, moving its cursor and running its
	 * entries inside paint. At the end the largest heap use seen so far is kept in peakMemory.
	 */
	public final void paint(Graphics graphics) {
		switch (mode) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
				drawHud(graphics);
				break;
			case 4:
				if (Play.launchTarget == 4 || (Play.launchTarget == 1 && Play.boardingFlag && Play.boardingDone) || Play.refreshRequested) {
					Play.refreshRequested = false;
					updateCamera();
					drawWorld(graphics);
				}
				Play.paint(graphics);
				break;
			case 6: {
				// Counts painted frames for mode 6, whose update waits until the count passes 2.
				stepCount++;
				Gfx.drawText(graphics, Gfx.text(48), Gfx.centerX, Gfx.centerY, 1);
				break;
			}
			case 7:
				graphics.setClip(0, 0, Gfx.sceneWidth, Gfx.sceneHeight);
				graphics.setColor(0);
				graphics.fillRect(0, 0, Gfx.sceneWidth, fadeAmount);
				graphics.fillRect(0, Gfx.sceneHeight - fadeAmount, Gfx.sceneWidth, fadeAmount);
				break;
			case 8:
			case 10:
			case 11:
			case 13:
			case 14: {
				Gfx.setFont(Gfx.FONT_MAIN);
				int savedLineHeight = Gfx.lineHeight;
				// The panel fits six icon cells of frame width + 13 plus margins, and its height
				// holds one row per menu item plus two party lists. Example: icon width 20 gives 6
				// * 33 + 33 = 231 px.
				int panelW = (6 * (iconSheetA.frameWidths[1] + 13)) + 13 + 20;
				int panelH = ((1 + menuCount) * (Gfx.lineHeight + 2)) + (((iconSheetA.frameHeights[1] + (Gfx.lineHeight << 1)) + 8) << 1) + 40;
				drawTransition(graphics, 5, Gfx.centerX - (panelW >> 1), (Gfx.centerY - (panelH >> 1)) - 0, panelW, panelH);
				Gfx.lineHeight = savedLineHeight;
				break;
			}
			case 9:
				if (Gfx.transitionActive) {
					Gfx.fillScreen(graphics, 0);
					Gfx.setFont(Gfx.FONT_TITLE);
					Gfx.drawText(graphics, Gfx.text(48), Gfx.centerX, Gfx.centerY - Gfx.lineHeight, 1);
				} else if (showWorld) {
					drawWorld(graphics);
					drawTopBar(graphics);
				}
				graphics.setClip(0, 0, Gfx.sceneWidth, Gfx.sceneHeight);
				graphics.setColor(0);
				graphics.fillRect(0, 0, Gfx.sceneWidth, fadeAmount);
				graphics.fillRect(0, Gfx.sceneHeight - fadeAmount, Gfx.sceneWidth, fadeAmount);
				break;
			case 12:
				Gfx.fillScreen(graphics, 0);
				break;
			case 15: {
				Gfx.setFont(Gfx.FONT_MAIN);
				int innerW = (6 * (iconSheetA.frameWidths[1] + 13)) + 13;
				int innerH = (iconSheetA.frameHeights[1] + (Gfx.lineHeight << 1)) + 8 + 0;
				int outerH = ((7 * (Gfx.lineHeight + 2)) + (innerH << 1)) + 40;
				int boxW = innerW + 20;
				drawTransition(graphics, 6, (Gfx.centerX - (boxW >> 1)) - 2, (Gfx.centerY - (outerH >> 1)) - 2, boxW + 4, outerH + 4);
				break;
			}
			case 16:
				drawMenu(graphics);
				break;
			case 17:
				if (showWorld) {
					drawWorld(graphics);
					drawHint(graphics);
				} else {
					Gfx.fillScreen(graphics, 0);
				}
				drawTopBar(graphics);

				break;
			case 18:
				if (showWorld) {
					if (redrawNeeded) {
						drawWorld(graphics);
					}
				} else {
					Gfx.fillScreen(graphics, 0);
				}
				drawDialog(graphics);
				break;
			case 19: {
				Gfx.fillScreen(graphics, 16512);
				// Up and down move over 14 entries with wraparound; left and right change the
				// value of entries 0, 1, 2, 9, 10 and 12, which are then clamped.
				if ((inputKeys & 1) != 0) {
					optionCursor--;
				} else if ((inputKeys & 2) != 0) {
					optionCursor++;
				}
				if (optionCursor < 0) {
					optionCursor = 13;
				} else if (optionCursor > 13) {
					optionCursor = 0;
				}
				int delta = 0;
				if ((inputKeys & 8) != 0) {
					delta = -1;
				} else if ((inputKeys & 4) != 0) {
					delta = 1;
				}
				if (optionCursor == 0) {
					Gfx.counters[7] += delta;
				} else if (optionCursor == 1) {
					mapIndex += delta;
				} else if (optionCursor == 2) {
					Play.launchTarget += delta;
				} else if (optionCursor == 9) {
					friendIndex += delta;
				} else if (optionCursor == 10) {
					attribIndex += delta;
				} else if (optionCursor == 12) {
					varIndex += delta;
				}
				if (mapIndex < -1) {
					mapIndex = -1;
				}
				if (mapIndex > 6) {
					mapIndex = 6;
				}
				if (Play.launchTarget < 1) {
					Play.launchTarget = 1;
				}
				if (Play.launchTarget > 7) {
					Play.launchTarget = 7;
				}
				if (friendIndex < 1) {
					friendIndex = 1;
				}
				if (friendIndex > 5) {
					friendIndex = 5;
				}
				if (attribIndex < 0) {
					attribIndex = 0;
				}
				if (attribIndex > 5) {
					attribIndex = 5;
				}
				if (varIndex > 31) {
					varIndex = 31;
				}
				if (varIndex < 0) {
					varIndex = 0;
				}
				if ((inputKeys & 256) != 0) {
					setMode(17);
				}
				if ((inputKeys & 16) != 0 || (inputKeys & 64) != 0) {
					if (optionCursor == 2) {
						setMode(4);
					} else if (optionCursor == 3) {
						// Entry 3 sets the ending, raises Gfx.flags[6] and opens text 0; when that
						// dialog closes, queuedMode 7 fades into mode 3.
						endingReached = true;
						Gfx.flags[6]++;
						pendingMode = 3;
						queuedMode = 7;
						openDialog(0);
						setMode(17);
					} else if (optionCursor == 4) {
						loadMode = 2;
						setMode(0);
					} else if (optionCursor == 5) {
						Gfx.flags[1] = -1;
					} else if (optionCursor == 6) {
						Gfx.flags[2] = -1;
					} else if (optionCursor == 7) {
						// Clears bit 0 of every map tile.
						for (int x = 0; x < mapCols; x++) {
							for (int y = 0; y < mapRows; y++) {
								tileFlags[x][y] &= -2;
							}
						}
					} else if (optionCursor == 8) {
						resolveFight(5, false, true);
					} else if (optionCursor == 9) {
						if ((inputKeys & 64) != 0) {
							Stage.friendScores[friendIndex] += 10;
						} else {
							Stage.friendScores[friendIndex]++;
						}
						if (Stage.friendScores[friendIndex] > 50) {
							Stage.friendScores[friendIndex] = -50;
						}
					} else if (optionCursor == 10) {
						if ((inputKeys & 64) != 0) {
							Stage.attribs[attribIndex] += 10;
						} else {
							Stage.attribs[attribIndex]++;
						}
						if (Stage.attribs[attribIndex] > 50 && attribIndex != 5) {
							Stage.attribs[attribIndex] = -50;
						}
					} else if (optionCursor == 11) {
						dialogsMuted = !dialogsMuted;
						if (dialogsMuted) {
							Stage.dialogSpeed <<= 1;
						} else {
							Stage.dialogSpeed >>= 1;
						}
					} else if (optionCursor == 12) {
						if (variables[varIndex] != 0) {
							variables[varIndex] = 0;
						} else {
							variables[varIndex] = 1;
						}
					} else if (optionCursor == 13) {
						setMode(17);
					} else {
						// Entries 0 and 1 jump to mapIndex with previousMap -99, so any door is
						// the arrival; map -1 loads the map menu after setting map 1.
						Stage.player.state = 0;
						previousMap = -99;
						if (mapIndex < 0) {
							mapIndex = 1;
							setMode(5);
						} else {
							setMode(1);
						}
					}
				}
				Gfx.setFont(0);
				Gfx.setTextColor(0);
				String[] friendNames = new String[]{
					"", "Friend", "Mom", "Dad", "Thunder", "Clarence"
				};
				String[] attribNames = new String[]{
					"Evil", "Cool", "Tech", "Neat", "Moral", "Money"
				};
				Gfx.drawText(graphics, "ANTI-RIKUS (debug)", Gfx.debugTitleX, 5, 1);
				Gfx.setFont(1);
				Gfx.setTextColor(0);
				Gfx.drawText(graphics, new StringBuffer().append(optionCursor == 0 ? "# " : "").append("Mission script: ").append(Gfx.counters[7]).toString(), 8, 75, 0);
				Gfx.drawText(graphics, new StringBuffer().append(optionCursor == 1 ? "# " : "").append("Go to map: ").append(mapIndex).toString(), 8, 90, 0);
				Gfx.drawText(graphics, new StringBuffer().append(optionCursor == 2 ? "# " : "").append("Launch: ").append(Gfx.text(20 + (Play.launchTarget - 1))).toString(), 8, 105, 0);
				Gfx.drawText(graphics, new StringBuffer().append(optionCursor == 3 ? "# " : "").append("Save game").toString(), 8, 120, 0);
				Gfx.drawText(graphics, new StringBuffer().append(optionCursor == 4 ? "# " : "").append("Load game").toString(), 8, 135, 0);
				Gfx.drawText(graphics, new StringBuffer().append(optionCursor == 5 ? "# " : "").append("Unlock all maps").toString(), 8, 150, 0);
				Gfx.drawText(graphics, new StringBuffer().append(optionCursor == 6 ? "# " : "").append("Unlock all minigames").toString(), 8, 165, 0);
				Gfx.drawText(graphics, new StringBuffer().append(optionCursor == 7 ? "# " : "").append("Kill collisions").toString(), 8, 180, 0);
				Gfx.drawText(graphics, new StringBuffer().append(optionCursor == 8 ? "# " : "").append("Time pass over...").toString(), 8, 195, 0);
				Gfx.drawText(graphics, new StringBuffer().append(optionCursor == 9 ? "# " : "").append("Friend: ").append(friendNames[friendIndex]).append(" = ").append(Stage.friendScores[friendIndex]).toString(), 8, 210, 0);
				Gfx.drawText(graphics, new StringBuffer().append(optionCursor == 10 ? "# " : "").append("Attrib: ").append(attribNames[attribIndex]).append(" = ").append(Stage.attribs[attribIndex]).toString(), 8, 225, 0);
				Gfx.drawText(graphics, new StringBuffer().append(optionCursor == 11 ? "# " : "").append("Dialogs: ").append(dialogsMuted ? "No" : "Yes").toString(), 8, 240, 0);
				Gfx.drawText(graphics, new StringBuffer().append(optionCursor == 12 ? "# " : "").append("Var ").append(varIndex).append(": ").append(variables[varIndex]).toString(), 8, 255, 0);
				Gfx.drawText(graphics, new StringBuffer().append(optionCursor == 13 ? "# " : "").append("Exit!").toString(), 8, 270, 0);
				inputKeys = 0;
				break;
			}
			default:
				break;
		}
		if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() > peakMemory) {
			peakMemory = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
		}
	}

	/**
	 * Draws the dialog bar, the line's face and a box that grows over the first 350 ms, then types
	 * the line out page by page. Each page is drawn twice: dimmed in full, then in text color for
	 * the characters typed so far, one per 128 ms after the growth; at 862 ms that is four. Fire
	 * first shows the whole page, then turns it; a finished line advances on fire, left softkey or
	 * down, and the right softkey closes the dialog.
	 */
	private final void drawDialog(Graphics graphics) {
		int boxH = (Gfx.screenHeight / 3) - 18 + 0;
		int boxY = (Gfx.screenHeight - boxH) - 18 + 2;
		// Muted dialogs advance without input.
		int advance = dialogsMuted ? 1 : 0;
		int face = dialogLineColors[dialogLineIndex][0];
		int boxTextH = 60;
		int boxW = (Gfx.screenWidth - 60) - 10 - (faceSheet.frameWidths[0] - 2);
		dialogTicks += frameDelta;
		graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
		int barY = Gfx.screenHeight - 45;
		// The bar color depends on whether the line kept the default panel color.
		if (dialogLineColors[dialogLineIndex][1] == 16777215) {
			graphics.setColor(3104878);
		} else {
			graphics.setColor(7233583);
		}
		graphics.fillRect(0, barY, Gfx.screenWidth, 45);
		graphics.setColor(0);
		graphics.drawLine(0, barY, Gfx.screenWidth, barY);
		graphics.setColor(16762155);
		graphics.drawLine(0, barY + 1, Gfx.screenWidth, barY + 1);
		graphics.setColor(16772281);
		graphics.drawLine(0, barY + 2, Gfx.screenWidth, barY + 2);
		graphics.setColor(16762155);
		graphics.drawLine(0, barY + 3, Gfx.screenWidth, barY + 3);
		graphics.setColor(936803);
		graphics.drawLine(0, barY + 4, Gfx.screenWidth, barY + 4);
		graphics.setColor(537410);
		graphics.fillRect(0, Gfx.screenHeight - 18, Gfx.screenWidth, 18);
		int footerY = Gfx.screenHeight - 18;
		graphics.setColor(0);
		graphics.drawLine(0, footerY, Gfx.screenWidth, footerY);
		int textX = 65 + faceSheet.frameWidths[0];
		int textY = boxY;
		// Face 0 or less means no portrait: the box widens over the portrait area and text starts
		// at x 5.
		if (face > 0) {
			faceSheet.drawFrame(graphics, 5, footerY - 1, face);
		} else {
			boxW += (60 + faceSheet.frameWidths[0]);
			boxTextH = 0;
			textX = 5;
		}
		graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
		graphics.setColor(dialogLineColors[dialogLineIndex][1]);
		if (dialogTicks < 350) {
			// box grows during the first 350 ms
			int w = 28 + ((boxW - 28) * dialogTicks) / 350;
			int h = 28 + ((boxH - 28) * dialogTicks) / 350;
			graphics.fillRoundRect(textX, textY, w, h, 14, 14);
			graphics.setColor(0);
			graphics.drawRoundRect(textX, textY, w, h, 14, 14);
			graphics.drawRoundRect(textX + 1, textY + 1, w - 2, h - 2, 12, 12);
		} else {
			graphics.fillRoundRect(textX, textY, boxW, boxH, 14, 14);
			graphics.setColor(0);
			graphics.drawRoundRect(textX, textY, boxW, boxH, 14, 14);
			graphics.drawRoundRect(textX + 1, textY + 1, boxW - 2, boxH - 2, 12, 12);
			if (face > 0) {
				faceSheet.drawFrame(graphics, (textX - faceSheet.frameWidths[0]) + 2, ((boxY + boxH) - (boxTextH >> 1)) - (face == 2 || face == 5 ? 0 : boxTextH >> 3) - 0 - 2, 0);
			}
			textX += 4;
			textY += 4;
			int textH = boxH - 8 - 0;
			int textW = boxW - 8;
			Gfx.setFont(Gfx.FONT_BOLD);
			if (dialogCharPos < dialogLines[dialogLineIndex].length() - 1) {
				Gfx.setTextColor(Gfx.COLOR_DIM);
				int visibleA;
				// drawChars returns how many characters fit in the box; 0 means none fit and the
				// frame ends here.
				if ((visibleA = Gfx.drawChars(graphics, dialogLines[dialogLineIndex], textX, textY, dialogCharPos, dialogLines[dialogLineIndex].length(), textW + 3, textH)) == 0) {
					return;
				}
				Gfx.setTextColor(Gfx.COLOR_TEXT);
				int visibleB;
				if ((visibleB = Gfx.drawChars(graphics, dialogLines[dialogLineIndex], textX, textY, dialogCharPos, dialogTextDone ? dialogLines[dialogLineIndex].length() : dialogCharPos + ((dialogTicks - 350) >> 7), textW + 3, textH)) == 0) {
					return;
				}
				if (!dialogTextDone && (inputKeys & 16) != 0) {
					dialogTextDone = true;
					dialogWaitStart = dialogTicks;
					// With Gfx.autoAdvance set for the bold font, fire turns the page at once, or
					// marks the line finished when this page reaches its end.
					if (Gfx.autoAdvance[Gfx.FONT_BOLD] == 1) {
						if (dialogCharPos + visibleA >= dialogLines[dialogLineIndex].length()) {
							advance = 1;
						} else {
							inputKeys = 0;
							dialogPrevCharPos = dialogCharPos;
							dialogCharPos += visibleA;
							dialogTextDone = false;
						}
					}
				}
				if (visibleB >= visibleA) {
					if (dialogCharPos + visibleA >= dialogLines[dialogLineIndex].length() && (inputKeys & 16) != 0) {
						advance = 1;
					} else if ((dialogTicks - dialogWaitStart > 999000 && !dialogTextDone) || (inputKeys & 16) != 0) {
						inputKeys = 0;
						dialogPrevCharPos = dialogCharPos;
						dialogCharPos += visibleA;
						dialogTextDone = false;
						if (dialogCharPos < dialogLines[dialogLineIndex].length()) {
							// 351 skips the box growth, so the next page starts typing at once.
							dialogTicks = 351;
						}
					}
				}
			} else {
				advance = 1;
				Gfx.setTextColor(Gfx.COLOR_TEXT);
				Gfx.drawChars(graphics, dialogLines[dialogLineIndex], textX, textY, dialogPrevCharPos, dialogLines[dialogLineIndex].length(), textW, textH);
			}
			// dialogWaitStart follows the clock while a page is still typing, so the timed turn
			// counts from when typing ended.
			if (advance == 0 && !dialogTextDone) {
				dialogWaitStart = dialogTicks;
			}
		}
		if ((inputKeys & 2) != 0 || dialogsMuted) {
			inputKeys = 0;
			dialogTicks += frameDelta;
			if (advance != 0) {
				advanceDialog(graphics);
			}
		} else if ((inputKeys & 64) != 0 || (inputKeys & 16) != 0) {
			inputKeys = 0;
			if (advance != 0) {
				advanceDialog(graphics);
			}
		} else if ((inputKeys & 256) != 0) {
			inputKeys = 0;
			closeDialog();
			setMode(17);
		} else if (advance != 0 && dialogTicks - dialogWaitStart > 999000) {
			advanceDialog(graphics);
		}
		engine.drawSoftkey(graphics, 8, 9);
	}

	/**
	 * Moves to the next line and repaints the world behind it; past the last line the dialog
	 * closes and walking resumes, where any queued mode takes effect.
	 */
	private void advanceDialog(Graphics graphics) {
		dialogTextDone = false;
		dialogCharPos = 0;
		dialogLineIndex++;
		dialogTicks = 0;
		if (showWorld) {
			redrawNeeded = true;
			drawWorld(graphics);
			redrawNeeded = false;
		} else {
			Gfx.fillScreen(graphics, 0);
		}
		if (dialogLineIndex >= dialogLineCount) {
			closeDialog();
			setMode(17);
		}
	}

	/**
	 * Ends the dialog and passes its lines to Gfx.setDialogText; queuedMode becomes the next mode
	 * request, so a minigame or fade a script queued starts after the text.
	 */
	private void closeDialog() {
		inDialog = false;
		Gfx.setDialogText(dialogLines);
		dialogLineCount = 0;
		dialogLineIndex = 0;
		nextMode = queuedMode;
		queuedMode = -1;
	}

	/**
	 * Applies a minigame result. Platform 2 instead tears everything down and pauses the engine.
	 * Outcome 2 with applyStats raises the talk partner's friend score; other outcomes apply or
	 * take back the pending stat deltas and advance the chapter, while outcome 2 without
	 * applyStats only returns to walking.
	 */
	public final void resolveFight(int outcome, boolean applyStats, boolean bonusFlag) {
		if (Gfx.platform == 2) {
			releaseAll();
			Gfx.resetGraphics();
			engine.pause(32);
			engine.transition.state = 2;
			return;
		}
		Play.launchArmed = true;
		Gfx.counters[6] = 1;
		if (applyStats) {
			if (outcome == 2) {
				popupFriend = dialogTarget;
				// The gain is the gap from the friend's score to the lowest attribute flagged for
				// that friend, clamped to 0..5, plus 1 with bonusFlag when the gap allows.
				// Example: lowest 12 and score 9 give 3, or 4 with the bonus; with no flagged
				// attribute lowest stays 16777215 and the gain is 5.
				int lowest = 16777215;
				for (int i = 0; i < 6; i++) {
					if (Stage.choiceFlags[popupFriend][i] && Stage.attribs[i] < lowest) {
						lowest = Stage.attribs[i];
					}
				}
				friendGain = lowest - Stage.friendScores[popupFriend];
				if (friendGain > 5) {
					friendGain = 5;
				} else if (friendGain < 0) {
					friendGain = 0;
				}
				if (bonusFlag && friendGain < lowest - Stage.friendScores[popupFriend]) {
					friendGain++;
				}
				Stage.friendScores[popupFriend] += friendGain;
				if (Stage.friendScores[popupFriend] > 99) {
					Stage.friendScores[popupFriend] = 99;
				}
				friendPopup = true;
				popupCount = 1;
				statsPopup = true;
			} else {
				friendPopup = false;
				applyStatDeltas(true, bonusFlag);
			}
		} else if (outcome != 2) {
			friendPopup = false;
			applyStatDeltas(false, bonusFlag);
			// After a loss each friend score is capped at its lowest flagged attribute and kept at
			// 0 or more.
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 6; j++) {
					if (Stage.choiceFlags[i][j] && Stage.friendScores[i] > Stage.attribs[j]) {
						Stage.friendScores[i] = Stage.attribs[j];
						if (Stage.friendScores[i] < 0) {
							Stage.friendScores[i] = 0;
						}
					}
				}
			}
		}
		if (outcome != 2) {
			chapter++;
			nextChapter();
			return;
		}
		setMode(17);
	}

	/**
	 * Past chapter 2 it sets the ending, holds the chapter at 2 and resumes walking. On a map with
	 * a nonzero mapDarkFlags entry it fades into load mode 2, which starts at step 17 and reloads
	 * the ground and object sheets for the new chapter; otherwise walking resumes.
	 */
	private void nextChapter() {
		if (chapter > 2) {
			endingReached = true;
			chapter = 2;
		} else if (mapDarkFlags[mapIndex] != 0) {
			pendingMode = 2;
			setMode(7);
			return;
		}
		setMode(17);
	}

	/**
	 * Clears the screen and walks the isometric grid in screen rows: each row is 16 px lower, and
	 * each step along it moves 64 px right, tile x + 1 and tile y - 1. Ground is drawn at the
	 * current tile, decorations, objects and sprites at the tile one step back on both axes, so
	 * they cover ground drawn around them. Stat popups follow; an exception ends the frame
	 * silently.
	 */
	private final void drawWorld(Graphics graphics) {
		if (redrawNeeded) {
			updateCamera();
		}
		try {

			int limitY = Gfx.screenHeight + 192;
			int limitX = Gfx.screenWidth + 128;
			int[] startTile = screenToIso(cameraX, cameraY);
			// Starting one column back covers the tile corners at the left edge.
			startTile[0]--;
			int rowCol = startTile[0];
			int rowRow = startTile[1];
			graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, Gfx.screenWidth, Gfx.screenHeight);
			graphics.setColor(16776960);
			int parity = ((rowCol + rowRow) & 1) != 0 ? 1 : 0;
			int phase;
			// phase is the camera x within a 64 px span, kept non-negative: cameraX -10 with even
			// parity gives -10, so 54. Below 32 the first row change steps tile y, otherwise tile
			// x, and the two alternate after that.
			if ((phase = (cameraX + (parity != 0 ? 32 : 0)) % 64) < 0) {
				phase = 64 - -phase;
			}
			int px = 0;
			int py = 0;
			int stepSide = 0;
			if (phase < 32) {
				stepSide = 1;
			}
			int screenLeft = cameraX + 32;
			int screenTop = cameraY + 32;

			if (Gfx.transitionFlip) {
				graphics.setClip(0, 0, Gfx.sceneWidth, Gfx.sceneHeight);
				graphics.setColor(4469521);
				graphics.fillRect(0, 0, Gfx.sceneWidth, Gfx.sceneHeight);
			}
			while (py < limitY) {
				int tileA = rowCol;
				int tileB = rowRow;
				while (px < limitX) {
					// Tiles up to mapCols and mapRows inclusive are visited so the tile one step
					// back covers the last column and row; ground is drawn only inside the map.
					if (tileA >= 0 && tileB >= 0 && tileA <= mapCols && tileB <= mapRows) {
						int drawX = (tileA - tileB) * 32 - cameraX;
						int drawY = (tileA + tileB) * 16 - cameraY;
						if (tileA != mapCols && tileB != mapRows) {
							int groundId = (tileFlags[tileA][tileB] & 0xFF000000) >> 24;
							if (!Gfx.transitionFlip && groundId != 0 && tileA < mapCols && tileB < mapRows) {
								groundSheet.drawFrame(graphics, drawX, drawY, groundId);
							}
						}
						if (tileA > 0 && tileB > 0) {
							tileA--;
							tileB--;
							// The mask covers both decoration bytes and the object bits, so the
							// three lookups are skipped when none is set.
							if ((tileFlags[tileA][tileB] & 16777212) != 0) {
								drawX -= 32;
								drawY -= 64;
								int decoA;
								if ((decoA = (tileFlags[tileA][tileB] & 0xFF0000) >> 16) != 0) {
									decoSheet.drawFrame(graphics, drawX, drawY, decoA);
								}
								int decoB;
								if ((decoB = (tileFlags[tileA][tileB] & 0xFF00) >> 8) != 0) {
									decoSheet.drawFrame(graphics, drawX, drawY, decoB);
								}
								int objectId;
								if ((objectId = (tileFlags[tileA][tileB] & 0xFC) >> 2) != 0) {
									objectSheet.drawFrame(graphics, drawX, drawY, objectId);
								}
							}
							if ((tileFlags[tileA][tileB] & 2) != 0) {
								for (int s = 0; s < activeSpriteCount; s++) {
									Stage sprite;
									if ((sprite = Stage.sprites[activeSprites[s]]).tileX == tileA && sprite.tileY == tileB && sprite.sheet != null) {
										int groundAt = (tileFlags[tileA][tileB] & 0xFF000000) >> 24;
										// on outdoor maps sprites standing on these ground tiles are drawn 10 px lower
										int lift = mapDarkFlags[mapIndex] != 0 && (groundAt == darkTileA || groundAt == darkTileB) ? 10 : 0;
										if (Play.launchTarget != 4 || !Play.hideSprites || Play.boardingFlag) {
											sprite.sheet.drawFrame(graphics, sprite.screenX - screenLeft, sprite.screenY + lift - screenTop, sprite.animFrame, sprite.drawFrame);
										}
									}
								}
								if (!redrawNeeded) {
									// XOR clears the sprite mark set by updateCamera so it is
									// rebuilt next frame; during a full redraw the marks stay.
									tileFlags[tileA][tileB] ^= 2;
								}
							}
							tileA++;
							tileB++;
						}
					}
					tileA++;
					tileB--;
					px += 64;
				}
				px = 0;
				py += 16;
				if ((stepSide = stepSide == 0 ? 1 : 0) != 0) {
					rowCol++;
					continue;
				}
				rowRow++;
			}
			if (statsPopup) {
				Gfx.setFont(Gfx.FONT_MAIN);
				if (!friendPopup) {
					Stage player = Stage.player;
					int popupRow = 0;
					for (int i = 0; i < 6; i++) {
						if (statDeltas[i] != 0) {

							popupRow++;

							// Row n shows from (n - 1) * 1200 to n * 1200 + 1200 ms and rises 30
							// px per second: at popupTimer 1800 the first row has risen 54 px.
							if (popupTimer > ((popupRow - 1) * 1200) && popupTimer < (popupRow * 1200) + 1200) {
								String deltaText;
								int delta;
								// Variant 1 shows deltas negated except money (index 5).
								String valueText = Integer.toString(delta = variant == 0 ? Stage.pendingDeltas[i] : (i == 5) ? Stage.pendingDeltas[i] : -Stage.pendingDeltas[i]);
								if (delta >= 0) {
									deltaText = new StringBuffer().append("+").append(valueText).toString();
								} else {
									deltaText = valueText;
								}
								int rise = (((popupTimer - ((popupRow - 1) * 1200)) * 30) / 1000);
								int textY = ((player.screenY - cameraY) - rise) - 32 - 64 - 16;
								iconSheetA.drawFrame(graphics, (player.screenX - cameraX) - 32 - iconSheetA.frameOffsetX[i], textY, i);
								Gfx.drawText(graphics, deltaText, (player.screenX - cameraX) - 32, textY, 0);
							}
						}
						if (popupRow >= popupCount) {
							break;
						}
					}
				} else {
					Stage player = Stage.player;
					if (popupTimer > 0 && popupTimer < 1200) {
						String deltaText = new StringBuffer().append(variant == 0 ? "+" : "-").append(Integer.toString(friendGain)).toString();
						int rise = (popupTimer * 30) / 1000;
						int textY = ((player.screenY - cameraY) - rise) - 32 - 64 - 16;
						iconSheetC.drawFrame(graphics, (player.screenX - cameraX) - 32 - iconSheetC.frameOffsetX[Stage.portraitOrder[popupFriend]], textY, Stage.portraitOrder[popupFriend]);
						Gfx.drawText(graphics, deltaText, (player.screenX - cameraX) - 32, textY, 0);
					}
				}
			} else if (statDeltaPending) {
				// Once the popup is over, the shown deltas go back into pendingDeltas, restoring
				// the values they had before applyStatDeltas changed them.
				for (int i = 0; i < 6; i++) {
					Stage.pendingDeltas[i] = statDeltas[i];
				}
				for (int i = 0; i < 6; i++) {
					statDeltas[i] = 0;
				}
				statDeltaPending = false;
			}
			if (redrawNeeded) {
				redrawNeeded = false;
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Draws one bordered row of cells: six attributes with ICOA icons when isStats, or friend
	 * scores 1..5 with ICOC icons and a value/band limit from pickStatFont. Even friend columns
	 * use another text anchor and raise the icon 15 px. Variant 1 shows values negated except
	 * money, and its friend column 1 uses icon frame 0.
	 */
	private void drawPartyList(Graphics graphics, int titleId, int x, int y, int w, int h, boolean isStats) {
		Gfx.setFont(Gfx.FONT_MAIN);
		SpriteSheet iconSheet;
		int[] values;
		if (isStats) {
			iconSheet = iconSheetA;
			values = Stage.attribs;
		} else {
			iconSheet = iconSheetC;
			values = Stage.friendScores;
		}
		Gfx.drawText(graphics, Gfx.text(titleId), x + (w >> 1), y + Gfx.lineHeight + 2, 9);
		int rowH = (Gfx.lineHeight + 2) << 1;
		if (!isStats) {
			Gfx.setFont(Gfx.FONT_ALT);
		}
		int col = isStats ? 0 : 1;
		int cellX = x + 13 + (iconSheet.frameWidths[1] >> 1) + (isStats ? 0 : 2);
		while (col < 6) {
			int frame = col;
			if (!isStats && col == 1 && variant == 1) {
				frame = 0;
			}
			int maxValue = 0;
			if (!isStats) {
				maxValue = pickStatFont(values[col]);
			}
			int anchor = 9;
			int textDy = 0;
			int iconDy = 0;
			if (!isStats && col % 2 == 0) {
				anchor = 1;
				textDy = 4;
				iconDy = 15;
			}
			String valueText;
			if (variant != 0) {
				if (col != 5 || !isStats) {
					// In variant 1 a friend score 12 in the band ending at 20 shows as -12/-20.
					valueText = new StringBuffer().append(-values[col]).append(!isStats ? new StringBuffer().append("/").append(-maxValue).toString() : "").toString();
				} else {
					valueText = new StringBuffer().append(values[col]).append(!isStats ? new StringBuffer().append("/").append(-maxValue).toString() : "").toString();
				}
				if (col != 5 && isStats && values[col] >= 10) {
					Gfx.drawText(graphics, valueText, cellX - 2, y + rowH + textDy, anchor);
				} else {
					Gfx.drawText(graphics, valueText, cellX, y + rowH + textDy, anchor);
				}
			} else {
				valueText = new StringBuffer().append(values[col]).append(!isStats ? new StringBuffer().append("/").append(maxValue).toString() : "").toString();
				Gfx.drawText(graphics, valueText, cellX, y + rowH + textDy, anchor);
			}

			iconSheet.drawFrame(graphics, cellX, (y + rowH) + 2 - iconDy, frame);
			cellX += iconSheet.frameWidths[1] + 13 + (!isStats ? 6 : 0);
			col++;
		}
		if (!isStats) {
			Gfx.setFont(Gfx.FONT_MAIN);
			Gfx.setTextColor(Gfx.COLOR_TEXT);
		}
		graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
		graphics.drawRoundRect(x - 2, y, w + 4, h, 10, 10);
	}

	/**
	 * Sets the text color for a friend score and returns the top of its band of ten: 17 gives tier
	 * 1 and 20, 30 or more gives 99, negative values give 0. Color ids differ by variant except in
	 * band 0.
	 */
	private static int pickStatFont(int value) {
		int colorId = 0;
		int maxValue;
		if (value < 0) {
			if (variant == 0) {
				colorId = 1;
			} else {
				colorId = 3;
			}
			maxValue = 0;
		} else {
			int tier;
			switch (tier = value / 10) {
				case 0:
					if (variant == 0) {
						colorId = 0;
					} else {
						colorId = 0;
					}
					break;
				case 1:
					if (variant == 0) {
						colorId = 2;
					} else {
						colorId = 6;
					}
					break;
				case 2:
					if (variant == 0) {
						colorId = 3;
					} else {
						colorId = 1;
					}
					break;
				default:
					break;
			}
			maxValue = (tier + 1) * 10;
			if (tier > 2) {
				if (variant == 0) {
					colorId = 4;
				} else {
					colorId = 5;
				}
				maxValue = 99;
			}
		}
		Gfx.setTextColor(colorId);
		return maxValue;
	}

	/**
	 * Draws a frame with drawTransition and its text. A centered kind 0 panel is sized to the
	 * text, (length + 4) character widths capped at screen width minus 5; other panels widen to
	 * length + 3 widths only when the text does not fit. Kinds 0 and 3 center the text; others
	 * draw it left-aligned, with rightText right-aligned.
	 */
	public final void drawPanel(Graphics graphics, int x, int y, int w, int h, String leftText, String rightText, int kind, boolean centered) {
		graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
		Gfx.setFont(Gfx.FONT_MAIN);
		Gfx.setTextColor(Gfx.COLOR_TEXT);
		if (kind == 0 && centered) {
			if ((w = (leftText.length() + 4) * Gfx.charWidth) > Gfx.screenWidth - 5) {
				w = Gfx.screenWidth - 5;
			}
			x = Gfx.centerX - (w >> 1);
		} else if (w < (leftText.length() + 4) * Gfx.charWidth) {
			w = ((leftText.length() + 3) * Gfx.charWidth) + 0;
			x = Gfx.centerX - (w >> 1);
		}
		drawTransition(graphics, kind, x, y, w, h);
		if (kind != 3 && kind != 0) {
			if (rightText != null) {
				Gfx.drawText(graphics, leftText, x + 8, y + 4, 0);
				Gfx.drawText(graphics, rightText, ((x + w) - 2), y + 4, 2);
				return;
			}
			Gfx.drawText(graphics, leftText, x + 8, y + 4, 0);
			return;
		}
		Gfx.drawText(graphics, leftText, x + (w >> 1), y + 4, 1);
	}

	/**
	 * Draws face-sheet frame 16 + chapter at the right screen edge.
	 */
	private void drawTopBar(Graphics graphics) {
		faceSheet.drawFrame(graphics, Gfx.screenWidth, 0, 16 + chapter);
	}

	/**
	 * Shows a panel for the interaction on offer while walking with no popup: door name (text 87 +
	 * zone arg 1), talk label with the partner's name, minigame name, or text 136. Minigame hints
	 * add the stat deltas that game gives, talk hints the attribute icons flagged for the partner.
	 * An exception skips the hint.
	 */
	private final void drawHint(Graphics graphics) {
		try {
			if (interactType >= 0 && Stage.player.state == 0 && mode == 17 && !statsPopup) {
				String hintText = null;
				boolean hintCentered = true;
				int hintOffset = 0;
				switch (interactType) {
					case 1:
						hintText = Gfx.text(87 + mapData[mapIndex][activeZone][7]);
						break;
					case 2:
						hintText = Gfx.text(94);
						switch (dialogTarget) {
							case 1:
								if (variant != 0) {
									hintText = new StringBuffer().append(hintText).append(Gfx.text(6)).toString();
									break;
								} else {
									hintText = new StringBuffer().append(hintText).append(Gfx.text(7)).toString();
									break;
								}

							case 2:
								hintText = new StringBuffer().append(hintText).append(Gfx.text(112)).toString();
								break;
							case 3:
								hintText = new StringBuffer().append(hintText).append(Gfx.text(113)).toString();
								break;
							case 4:
								hintText = new StringBuffer().append(hintText).append(Gfx.text(114)).toString();
								break;
							case 5:
								hintText = new StringBuffer().append(hintText).append(Gfx.text(115)).toString();
								break;
							case 11:
							case 12:
								if (variant != 0) {
									hintText = new StringBuffer().append(hintText).append(Gfx.text(7)).toString();
									break;
								} else {
									hintText = new StringBuffer().append(hintText).append(Gfx.text(6)).toString();
									break;
								}

							case 13:
								if (variant == 0) {
									hintText = new StringBuffer().append(hintText).append(Gfx.text(7)).toString();
									break;
								} else {
									hintText = new StringBuffer().append(hintText).append(Gfx.text(6)).toString();
									break;
								}

							default:
								break;
						}
						hintOffset = 20;
						hintCentered = false;
						break;
					case 3:
						hintText = Gfx.text(20 + (mapData[mapIndex][activeZone][6] - 1));
						hintOffset = 20;
						hintCentered = false;
						break;
					case 4:
					default:
						break;
					case 5:
						hintText = Gfx.text(136);
						break;
				}
				drawPanel(graphics, panelX, panelY - hintOffset, panelWidth + 5, panelHeight + hintOffset, hintText, null, 0, hintCentered);
				if (interactType == 3) {
					popupCount = 0;
					int i = 0;
					while (i < 6) {
						if (Stage.pendingDeltas[i] != 0) {
							popupCount++;
						}
						i++;
					}
					// Deltas are spread evenly: panelWidth 192 with two deltas gives 64 px slots,
					// each step adding 4 px.
					int slotW = panelWidth / (popupCount + 1);
					int slotX = panelX + slotW;
					int i2 = 0;
					while (i2 < 6) {
						if (Stage.pendingDeltas[i2] != 0) {
							String signed;
							int sign;
							signed = Integer.toString(sign = variant == 0 ? Stage.pendingDeltas[i2] : (i2 == 5) ? Stage.pendingDeltas[i2] : -Stage.pendingDeltas[i2]);
							if (sign > 0) {
								signed = new StringBuffer().append("+").append(signed).toString();
							}
							graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
							iconSheetA.drawFrame(graphics, slotX - iconSheetA.frameOffsetX[i2], (panelY - hintOffset) + 23, i2);
							Gfx.drawText(graphics, signed, slotX + 2, (panelY - hintOffset) + 23, 0);
							slotX += slotW + 4;
						}
						i2++;
					}
					return;
				}
				if (interactType == 2) {
					String label = Gfx.text(variant == 0 ? 133 : 134);
					Gfx.drawText(graphics, label, panelX + 10, (panelY - hintOffset) + 23, 0);
					int labelW = Gfx.textWidth(label);
					popupCount = 0;
					for (int i = 0; i < 6; i++) {
						if (Stage.choiceFlags[dialogTarget][i]) {
							popupCount++;
						}
					}
					int gap = (panelWidth - labelW) / (popupCount + 1);
					int cursorX = panelX + gap + labelW;
					for (int i = 0; i < 6; i++) {
						if (Stage.choiceFlags[dialogTarget][i]) {
							graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
							iconSheetA.drawFrame(graphics, cursorX, (panelY - hintOffset) + 23, i);
							cursorX += gap;
						}
					}
					return;
				}
			}
			return;
		} catch (Exception ex) {
		}
	}

	/**
	 * Draws the loading screen: the title with a mission number, or text 48, and a progress bar.
	 * Example: stepCount 12 from base 8 with totalSteps 23 fills 4/15 of the bar.
	 */
	private final void drawHud(Graphics graphics) {
		Gfx.fillScreen(graphics, 0);
		Gfx.setFont(Gfx.FONT_TITLE);
		String hudText;
		if (mode == 3) {
			// Mode 3 shows Gfx.flags[6] + 1 after text 49, a count setMode(3) has just raised.
			hudText = new StringBuffer().append(Gfx.text(49)).append(Gfx.flags[6] + 1).toString();
		} else if (missionNumber > 0) {
			hudText = new StringBuffer().append(Gfx.text(49)).append(missionNumber).toString();
		} else {
			hudText = Gfx.text(48);
		}
		Gfx.drawText(graphics, hudText, Gfx.centerX, Gfx.centerY - Gfx.lineHeight, 1);
		int barW = Gfx.screenWidth - (Gfx.screenWidth >> 2);
		int barH = Gfx.screenHeight >> 4;
		int barX = Gfx.screenWidth >> 3;
		int barY = Gfx.screenHeight >> 1;
		graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
		graphics.setColor(8921617);
		graphics.fillRect(barX, barY, (barW * (stepCount - stepBase)) / (totalSteps - stepBase), barH);
		graphics.setColor(14500915);
		graphics.drawRect(barX, barY, barW, barH);
		Gfx.drawBorder(graphics);
		Gfx.setFont(Gfx.FONT_MAIN);
	}

	/**
	 * Enters newMode, clears input and does the mode's entry work: load modes set their first step
	 * and bar range, menus fill their items, shop and map menu switch tracks, and mode 17 restarts
	 * music, clears exitRequested and moves the camera.
	 */
	public final void setMode(int newMode) {
		mode = newMode;
		inputKeys = 0;
		switch (mode) {
			case 0:
				stepCount = 0;
				stepBase = stepCount;
				mapIndex = 0;
				previousMap = -1;
				currentTrack = -1;
				totalSteps = 23;
				return;
			case 1:
				// Load mode 1 starts at step 8, skipping the icon, face and player sheet loads;
				// mode 2 starts at 17 and only redoes lighting, sprites and the camera.
				stepCount = 8;
				stepBase = stepCount;
				totalSteps = 23;
				return;
			case 2:
				stepCount = 17;
				stepBase = stepCount;
				totalSteps = 23;
				return;
			case 3:
				Gfx.flags[6]++;
				loadMode = 1;
				chapter = 0;
				previousMap = -1;
				// A new run places the player on map 0 and reloads from step 8, with music started
				// at step 14.
				Stage.player.setPlace(0, 1, -1);
				mapIndex = 0;
				stepCount = 8;
				stepBase = stepCount;
				totalSteps = 23;
				return;
			case 4:
				if (currentTrack >= 0) {
					Gfx.stopTrack(currentTrack);
				}
				Play.init(this);
				Play.dispose();
				return;
			case 5:
				stepCount = 0;
				stepBase = stepCount;
				totalSteps = 3;
				return;
			case 6:
				stepCount = 0;
				return;
			case 7:
				fadeAmount = 0;
				return;
			case 8:
			case 11: {
				menuCursor = 0;
				int count = 0;
				if (newMode == 11) {
					menuItems[count++] = 39;
					menuItems[count++] = 40;
					redrawNeeded = true;
				} else {
					menuItems[count++] = 59;
					menuItems[count++] = 86;
					// Pause menu rows as text ids: 59 resumes, 86 shows the mission prompt, 28/29
					// toggles sound, 16 scrolls text 436, 41 opens the submenu.
					menuItems[count++] = 28 + Gfx.counters[0];
					menuItems[count++] = 16;
					menuItems[count++] = 41;
					redrawNeeded = true;
				}
				menuCount = count;
				if (currentTrack >= 0) {
					Gfx.stopTrack(currentTrack);
					return;
				}
				break;
			}
			case 9:
				fadeAmount = Gfx.fadeMax;
				Stage.tick(0);
				return;
			case 10:
			case 13:
				redrawNeeded = true;
				scrollAccum = 0;
				scrollSpeed = Gfx.scrollRate;
				return;
			case 14:
				return;
			case 15: {
				messageTimer = 0;
				messageText = null;
				upgradePurchased = false;
				selectedIndex = 0;
				// The previous track is released unless it is this map's own track.
				if (currentTrack >= 0 && currentTrack != mapMusicIds[mapIndex]) {
					Gfx.releaseTrack(currentTrack);
				}
				currentTrack = mapMusicIds[7];
				Gfx.setTrack(currentTrack, -1, -1);
				if (!Gfx.hasTrack(currentTrack) && Gfx.counters[0] != 0 && currentTrack >= 0) {
					Gfx.playClip(currentTrack, true);
					return;
				}
				break;
			}
			case 16: {
				selectedIndex = mapSlots[mapIndex];
				if (currentTrack >= 0 && currentTrack != mapMusicIds[mapIndex]) {
					Gfx.releaseTrack(currentTrack);
				}
				currentTrack = mapMusicIds[8];
				Gfx.setTrack(currentTrack, -1, -1);
				if (!Gfx.hasTrack(currentTrack) && Gfx.counters[0] != 0 && currentTrack >= 0) {
					Gfx.playClip(currentTrack, true);
				}
				selectedIndex = mapSlots[mapIndex];
				break;
			}
			case 17:
				if (!Gfx.hasTrack(currentTrack) && Gfx.counters[0] != 0 && currentTrack >= 0) {
					if (currentTrack == 3) {
						Gfx.playClip(currentTrack, false);
					} else {
						Gfx.playClip(currentTrack, true);
					}
				}
				exitRequested = false;
				updateCamera();
				return;
			case 18:
				dialogTicks = 0;
				return;
			default:
				break;
		}
	}

	/**
	 * Three-step map-menu load: reset Stage and load the portrait sheet, load the menu image and
	 * build slot positions, then enter the map menu.
	 */
	private final void initLoad() {
		switch (stepCount) {
			case 0:
				Stage.reset();
				System.gc();
				portraitSheet = new SpriteSheet("MMPI");
				break;
			case 1:
				mapSheet = new SpriteSheet("MMPM");
				buildPartyTable();
				break;
			case 2:
				setMode(16);
				break;
			default:
				break;
		}
		stepCount++;
	}

	/**
	 * For sprites 1..10 drops the sheet of any not on currentMap and loads one for those on it;
	 * sprite 1 takes its sheet by variant, the rest from Stage.sheetNames where set.
	 */
	private final void populateSprites() {
		int i = 11;
		while (--i > 0) {
			if (Stage.sprites[i].map != currentMap && Stage.sprites[i].sheet != null) {
				Stage.sprites[i].sheet = null;
			}
		}
		int j = 11;
		while (--j > 0) {
			if (Stage.sprites[j].map == currentMap && Stage.sprites[j].sheet == null) {
				if (j == 1) {
					if (variant != 0) {
						Stage.sprites[j].sheet = new SpriteSheet("BRAK");
						continue;
					}
					Stage.sprites[j].sheet = new SpriteSheet("ZORA");
					continue;
				}
				if (Stage.sheetNames[j] != null) {
					Stage.sprites[j].sheet = new SpriteSheet(Stage.sheetNames[j]);
				}
			}
		}
		Stage.refreshSprites();
		redrawNeeded = true;
	}

	/**
	 * Runs one load step per frame and raises stepCount. Steps without a case still count, so the
	 * bar moves evenly up to step 22, which enters the fade-in (mode 9) without raising it. The
	 * order matters: scripts load after the map, step 15 runs them with the ending cleared, and
	 * sprites load after the lighting sheets.
	 */
	private final void initStep() {
		System.gc();
		switch (stepCount) {
			case 0:
				iconSheetA = new SpriteSheet("ICOA");
				break;
			case 1:
				iconSheetC = new SpriteSheet("ICOC");
				break;
			case 2:
				faceSheet = new SpriteSheet("FACE");
				break;
			case 3:
				if (variant == 0) {
					playerSheet = new SpriteSheet("BRAK");
					break;
				}
				playerSheet = new SpriteSheet("ZORA");
				break;
			case 6:
				// Stage.init builds the sprite table that later steps read.
				Stage.init(instance);

				break;
			case 7: {
				Gfx.setTrack(6, 0, 0);
				Gfx.setTrack(5, 0, 0);
				break;
			}
			case 8:
				mapSheet = null;
				portraitSheet = null;
				break;
			case 10: {
				if (currentTrack >= 0 && currentTrack != mapMusicIds[mapIndex]) {
					Gfx.releaseTrack(currentTrack);
				}
				currentTrack = mapMusicIds[mapIndex];
				if (endingReached) {
					currentTrack = 3;
					trackChangePending = true;
					interactType = -1;
				}
				Gfx.setTrack(currentTrack, -1, -1);
				break;
			}
			case 12:
				loadMap(mapIndex);
				break;
			case 13:

				// Scripts reload only when the mission group changed.
				if (loadedMapId != Gfx.counters[7]) {
					loadScripts(Gfx.counters[7]);
				}
				break;
			case 14:
				if (loadMode == 2) {
					Gfx.fadeOutMusic();
				} else if (loadMode == 1) {
					Gfx.startMusic();
				}
				loadMode = 0;
				break;
			case 15:
				endingReached = false;
				runScripts();
				break;
			case 16: {
				decoSheet = null;
				String decoName = "deco png here";
				switch (mapIndex) {
					case 0:
						decoName = "BKRM";
						break;
					case 1:
						decoName = "BKHM";
						break;
					case 2:
						decoName = "TKRM";
						break;
					case 3:
						decoName = "JRKH";
						break;
					case 4:
						decoName = "THDH";
						break;
					case 5:
						decoName = "MRLN";
						break;
					case 6:
						decoName = "BTGS";
						break;
				}
				// The decoration sheet variant is the chapter on maps with a nonzero mapDarkFlags
				// entry and 0 elsewhere.
				decoSheet = new SpriteSheet(decoName, chapter * mapDarkFlags[mapIndex]);
				break;
			}
			case 17: {
				int newLightLevel;
				if ((newLightLevel = mapDarkFlags[mapIndex] + (chapter * mapDarkFlags[mapIndex])) != lightLevel) {
					lightLevel = newLightLevel;
					groundSheet = null;
					objectSheet = null;
					if (mapDarkFlags[mapIndex] == 0) {
						groundSheet = new SpriteSheet("GNDI", 0);
						objectSheet = new SpriteSheet("OBJI", 0);
					} else {
						groundSheet = new SpriteSheet("GNDO", chapter);
						objectSheet = new SpriteSheet("OBJO", chapter);
					}
					// Ground frame offsets of the freshly loaded sheet are shifted 32 px on both
					// axes.
					int sheetCount = groundSheet.frameCount;
					while (--sheetCount >= 0) {
						groundSheet.frameOffsetX[sheetCount] += 32;
						groundSheet.frameOffsetY[sheetCount] += 32;
					}
				}
				break;
			}
			case 18:
				populateSprites();
				break;
			case 21:
				Stage.tick(0);
				updateCamera();
				checkZones();
				break;
			case 22: {
				missionNumber = 0;
				setMode(9);
				return;
			}
		}
		System.gc();
		stepCount++;
	}

	/**
	 * Shorter load sequence for platform 2 that ends by launching Play directly. World assets load
	 * only when Gfx.selectedPlace is 1, 2, 4 or 7: map 4 for place 4, map 0 for the others.
	 */
	private final void initStepAlt() {
		switch (stepCount) {
			case 0:
				// Clock parity picks the variant, which is also stored in Gfx.counters[8].
				Play.variantSeed = (byte) (int) (System.currentTimeMillis() % 2L);
				variant = Play.variantSeed;
				Gfx.counters[8] = Play.variantSeed;
				iconSheetA = new SpriteSheet("ICOA");
				break;
			case 1:
				iconSheetC = new SpriteSheet("ICOC");
				faceSheet = new SpriteSheet("FACE");
				break;
			case 5:
				if (Gfx.selectedPlace != 2 && Gfx.selectedPlace != 1 && Gfx.selectedPlace != 4 && Gfx.selectedPlace != 7) {
					break;
				}
				if (variant == 0) {
					playerSheet = new SpriteSheet("BRAK");
					break;
				}
				playerSheet = new SpriteSheet("ZORA");
				break;
			case 12:
				if (Gfx.selectedPlace != 2 && Gfx.selectedPlace != 1 && Gfx.selectedPlace != 4 && Gfx.selectedPlace != 7) {
					break;
				}
				Stage.init(instance);
				break;
			case 13: {
				Gfx.setTrack(6, 0, 0);
				break;
			}
			case 14: {
				Gfx.setTrack(5, 0, 0);
				break;
			}
			case 15: {
				if (currentTrack >= 0 && currentTrack != mapMusicIds[mapIndex]) {
					Gfx.releaseTrack(currentTrack);
				}
				currentTrack = mapMusicIds[mapIndex];
				Gfx.setTrack(currentTrack, -1, -1);
				break;
			}
			case 16:
				if (Gfx.selectedPlace == 2 || Gfx.selectedPlace == 1 || Gfx.selectedPlace == 7) {
					loadMap(0);
					break;
				} else if (Gfx.selectedPlace == 4) {
					loadMap(4);
					break;
				}
				break;
			case 19: {
				decoSheet = null;
				String decoName = "deco png here";
				switch (mapIndex) {
					case 0:
						decoName = "BKRM";
						break;
					case 4:
						decoName = "THDH";
						break;
				}
				decoSheet = new SpriteSheet(decoName, 0);
				break;
			}
			case 20:
				groundSheet = null;
				objectSheet = null;
				if (mapDarkFlags[mapIndex] == 0) {
					groundSheet = new SpriteSheet("GNDI", 0);
					objectSheet = new SpriteSheet("OBJI", 0);
				} else {
					groundSheet = new SpriteSheet("GNDO", 0);
					objectSheet = new SpriteSheet("OBJO", 0);
				}
				if (groundSheet != null) {
					int sheetCount = groundSheet.frameCount;
					while (--sheetCount >= 0) {
						groundSheet.frameOffsetX[sheetCount] += 32;
						groundSheet.frameOffsetY[sheetCount] += 32;
					}
				}
				break;
			case 21:
				if (Gfx.selectedPlace != 2 && Gfx.selectedPlace != 1 && Gfx.selectedPlace != 4 && Gfx.selectedPlace != 7) {
					break;
				}
				Stage.refreshSprites();
				if (Gfx.selectedPlace != 7) {
					// Except for place 7, the player sprite is placed on the loaded map at 3, 1.
					Stage.sprites[0].setPlace(mapIndex, 3, 1);
				}
				break;
			case 22: {
				Play.launchTarget = Gfx.selectedPlace;
				if (Gfx.selectedPlace == 2 || Gfx.selectedPlace == 1 || Gfx.selectedPlace == 4 || Gfx.selectedPlace == 7) {
					cameraX = Stage.player.screenX - Gfx.centerX - 32;
					cameraY = Stage.player.screenY - Gfx.centerY - 32;
					updateCamera();
				}

				setMode(4);
				return;
			}
			default:
				break;
		}
		stepCount++;
	}

	/**
	 * Reads map newMapId from /MAPZ. The file starts with the zone table length; the table is
	 * parsed into mapData or skipped. A table of 4-byte offsets then leads to this map's grid:
	 * width, height, four bytes per tile for the upper tile bits, then one byte per tile ORed into
	 * the low bits. Last, it places the player at the arrival door and sprite 23 at the minigame
	 * zone. Errors end the load silently.
	 */
	private void loadMap(int newMapId) {
		try {
			InputStream resourceAsStream = getClass().getResourceAsStream("/MAPZ");
			DataInputStream stream = new DataInputStream(resourceAsStream);
			currentMap = mapIndex = newMapId;
			short skipLength = stream.readShort();
			if (!mapDataLoaded) {
				mapCount = stream.readUnsignedByte();
				mapData = new byte[mapCount][][];
				for (int map = 0; map < mapCount; map++) {
					mapData[map] = new byte[stream.readUnsignedByte()][];
					for (int zone = 0; zone < mapData[map].length; zone++) {
						// Row length is 6 plus the extra count, and index 5 keeps that count.
						mapData[map][zone] = new byte[6 + stream.readUnsignedByte()];
						mapData[map][zone][5] = (byte) (mapData[map][zone].length - 6);
						for (int field = 0; field < 5; field++) {
							mapData[map][zone][field] = (byte) stream.readUnsignedByte();
						}
						for (int extra = 0; extra < mapData[map][zone][5]; extra++) {
							// Extras are stored one less, so a file byte 0 becomes -1, which fails
							// the door test in checkZones.
							mapData[map][zone][6 + extra] = (byte) (stream.readUnsignedByte() - 1);
						}

					}
				}
			} else {
				stream.skipBytes(skipLength);
			}
			int i = spriteIds.length - 1;
			while (i >= 0) {
				GameScreen.spriteVariants[i] = 0;
				GameScreen.spriteIds[i] = 0;
				i--;
			}
			for (int zone = 0; zone < mapData[newMapId].length; zone++) {
				if (mapData[newMapId][zone][0] == 3) {
					// Type 3 zones record a tile position under slot arg 0 for action 9.
					spriteIds[mapData[newMapId][zone][6]] = mapData[newMapId][zone][1];
					spriteVariants[mapData[newMapId][zone][6]] = mapData[newMapId][zone][2];
				}
			}
			stream.skipBytes(newMapId * 4);
			// Skips to this map's entry in the table of 4-byte offsets, then by the offset read
			// there.
			stream.skipBytes(stream.readInt());
			mapCols = stream.readUnsignedByte();
			mapRows = stream.readUnsignedByte();
			// tile word: bits 24-31 ground, 16-23 and 8-15 decorations, 2-7 object, 1 sprite mark, 0 blocked
			for (int y = 0; y < 32; y++) {
				for (int x = 0; x < 32; x++) {
					tileFlags[x][y] = 0;
					if (y < mapRows && x < mapCols) {
						tileFlags[x][y] |= stream.readUnsignedByte() << 24;
						tileFlags[x][y] |= stream.readUnsignedByte() << 16;
						tileFlags[x][y] |= stream.readUnsignedByte() << 8;
						tileFlags[x][y] |= stream.readUnsignedByte() << 2;
					} else {
						tileFlags[x][y] = 1;
					}
				}
			}
			for (int y = 0; y < mapRows; y++) {
				for (int x = 0; x < mapCols; x++) {
					tileFlags[x][y] |= stream.readUnsignedByte();
				}
			}
			Stage.sprites[23].linkId = -1;
			Stage.sprites[23].map = -1;
			for (int zone = 0; zone < mapData[mapIndex].length; zone++) {
				byte zoneType;
				// The arrival door is the one whose arg equals previousMap; -99 accepts every
				// door, so the last one listed wins.
				if ((zoneType = mapData[mapIndex][zone][0]) == 1 && (mapData[mapIndex][zone][6] == previousMap || previousMap == -99)) {

					Stage.player.setPos(mapData[mapIndex][zone][1], mapData[mapIndex][zone][2]);
					Stage.player.map = mapIndex;
					Stage.player.state = 0;
					Stage.player.linkId = 0;


				}
				if (zoneType == 5) {
					Stage.sprites[23].linkId = mapData[mapIndex][zone][6];
					Stage.sprites[23].setPos(mapData[mapIndex][zone][1], mapData[mapIndex][zone][2]);
					if ((Gfx.flags[2] & (1 << mapData[mapIndex][zone][6])) != 0) {
						Stage.sprites[23].map = currentMap;
					}

				}
			}
			stream.close();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Drops every sheet and table the screen holds, clears Stage stats, choice flags and all 30
	 * sprite slots and resets stepCount, so the screen must load again before use.
	 */
	private final void releaseAll() {
		mapData = null;
		scriptActive = null;
		tileScripts = null;
		partyIds = null;
		partyPositions = null;
		dialogLineColors = null;
		decoSheet = null;
		faceSheet = null;
		groundSheet = null;
		iconSheetC = null;
		iconSheetA = null;
		mapSheet = null;
		portraitSheet = null;
		objectSheet = null;
		playerSheet = null;
		stepCount = 0;
		if (Stage.attribs != null) {
			for (int i = 0; i < 6; i++) {
				Stage.attribs[i] = 0;
			}
		}
		if (Stage.friendScores != null) {
			for (int i = 0; i < 6; i++) {
				Stage.friendScores[i] = 0;
			}
		}
		if (Stage.sprites != null) {
			for (int i = 0; 30 > i; i++) {
				Stage.sprites[i] = null;
			}
		}
		if (Stage.choiceFlags != null) {
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 6; j++) {
					Stage.choiceFlags[i][j] = false;
				}
			}
		}
		Stage.player = null;
		System.gc();
	}

	// key bits: 1 up, 2 down, 4 right, 8 left, 16 fire, 64 left softkey, 128 zero key, 256 right softkey
	public static final void keyPressed(int keyCode, int param) {
		// Direction keys set one bit and keypad params 49, 51, 55 and 57 set two for diagonals,
		// e.g. 49 gives 9, up plus left. keyCode -50 sets fire while walking and replaces all bits
		// with 64 elsewhere; keyCode -51 replaces them with 256.
		lastKeyParam = param;
		Play.lastKey = keyCode;
		if (keyCode == 2) {
			inputKeys |= 8;
		} else if (keyCode == 5) {
			inputKeys |= 4;
		} else if (keyCode == 6) {
			inputKeys |= 2;
		} else if (keyCode == 1) {
			inputKeys |= 1;
		} else if (param == 49) {
			inputKeys |= 9;
		} else if (param == 51) {
			inputKeys |= 5;
		} else if (param == 55) {
			inputKeys |= 10;
		} else if (param == 57) {
			inputKeys |= 6;
		} else if (keyCode == 8) {
			inputKeys |= 16;
		} else if (keyCode == 48) {
			inputKeys |= 128;
		} else if (keyCode == -50) {
			if (instance != null && mode == 17 && mode != 18) {
				inputKeys |= 16;
			} else {
				inputKeys = 64;
			}
		} else if (keyCode == -51) {
			inputKeys = 256;
		}
		// In dialog the left softkey also counts as fire.
		if (mode == 18 && (inputKeys & 64) != 0) {
			inputKeys |= 16;
		}
	}

	/**
	 * Clears the bits a direction or fire key set; softkey and zero-key bits stay until a handler
	 * clears inputKeys.
	 */
	public static final void keyReleased(int keyCode) {
		lastKeyParam = 0;
		if (keyCode == 2) {
			inputKeys &= ~8;
			return;
		}
		if (keyCode == 5) {
			inputKeys &= ~4;
			return;
		}
		if (keyCode == 6) {
			inputKeys &= ~2;
			return;
		}
		if (keyCode == 1) {
			inputKeys &= ~1;
			return;
		}
		if (keyCode == 49) {
			inputKeys &= ~9;
			return;
		}
		if (keyCode == 51) {
			inputKeys &= ~5;
			return;
		}
		if (keyCode == 55) {
			inputKeys &= ~10;
			return;
		}
		if (keyCode == 57) {
			inputKeys &= ~6;
			return;
		}
		if (keyCode == 8) {
			inputKeys &= ~16;
		}
	}

	/**
	 * Converts tile coordinates to world pixels for 64 by 32 diamonds, offset by -32 on both axes.
	 * Example: tile 3, 1 gives x (3 - 1) * 32 - 32 = 32 and y (3 + 1) * 16 - 32 = 32.
	 */
	public static int[] isoToScreen(int tileX, int tileY) {
		int[] screen;
		(screen = new int[2])[0] = ((tileX - tileY) * 32) - 32;
		screen[1] = ((tileX + tileY) * 16) - 32;
		return screen;
	}

	/**
	 * Finds the tile under a world pixel in 10-bit fixed point: x / 64 and (y + 32) / 32 are added
	 * for tile x and subtracted for tile y. Example: 64, 32 gives 1024 and 2048, so tile 3, 1; the
	 * shift rounds negative results down.
	 */
	public static int[] screenToIso(int screenX, int screenY) {
		int[] iso = new int[2];
		int diffX = -((screenX << 10) / 64);
		int sumY = ((screenY + 32) << 10) / 32;
		iso[0] = (-diffX + sumY) >> 10;
		iso[1] = (diffX + sumY) >> 10;
		return iso;
	}

	/**
	 * Shows text in the shop for ticks ms, counted down by handleUpgradeMenu.
	 */
	private final void setMessage(String text, int ticks) {
		this.messageTimer = ticks;
		this.messageText = text;
	}

	/**
	 * Draws the map-menu image centered, blacking the screen first when the image is smaller, then
	 * a portrait at each unlocked slot, an animated frame on the selected slot, and the selected
	 * slot's name in the hint panel.
	 */
	private void drawMenu(Graphics graphics) {
		int menuX = (Gfx.screenWidth - mapSheet.image.getWidth()) >> 1;
		int menuY = (Gfx.screenHeight - mapSheet.image.getHeight()) >> 1;
		graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
		if (menuX > 0 || menuY > 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, Gfx.screenWidth, Gfx.screenHeight);
		}
		graphics.drawImage(mapSheet.image, menuX, menuY, 0);
		for (int i = 0; i < 6; i++) {
			if ((Gfx.flags[1] & (1 << partyIds[i])) != 0) {
				portraitSheet.drawFrame(graphics, (menuX + mapSheet.partyX[i]) + portraitSheet.frameOffsetX[i], (menuY + mapSheet.partyY[i]) + portraitSheet.frameOffsetY[i], i);
			}
		}
		portraitSheet.drawFrame(graphics, (menuX + mapSheet.partyX[selectedIndex]) + portraitSheet.frameOffsetX[selectedIndex], (menuY + mapSheet.partyY[selectedIndex]) + portraitSheet.frameOffsetY[selectedIndex], 0, portraitSheet.frameIndex(0, (int) (frameTime & 0xffffffL)));
		drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, Gfx.text(102 + partyIds[selectedIndex]), null, 0, true);

	}


	/**
	 * Needs mapSheet, which initLoad step 1 loads just before calling this.
	 */
	private static void buildPartyTable() {
		partyPositions = null;
		partyPositions = new int[6][];
		for (int i = 0; i < 6; i++) {
			partyPositions[i] = new int[3];
			partyPositions[i][0] = partyIds[i];
			partyPositions[i][1] = instance.mapSheet.partyX[i];
			partyPositions[i][2] = instance.mapSheet.partyY[i];
		}
	}

	/**
	 * Applies Stage.pendingDeltas to the attributes and starts the stat popup. A gain keeps each
	 * delta and adds 1 with grow; a loss turns a delta of 0 or more into -1 and a negative one
	 * into 0. The original values go to statDeltas for display and are restored later. Example: a
	 * loss with delta 3 lowers that attribute by 1.
	 */
	private static void applyStatDeltas(boolean isGain, boolean grow) {
		statsPopup = true;
		popupTimer = 0;
		popupCount = 0;
		for (int i = 0; i < 6; i++) {
			if (Stage.pendingDeltas[i] != 0) {
				if (!isGain) {
					statDeltaPending = true;
					statDeltas[i] = Stage.pendingDeltas[i];
					if (Stage.pendingDeltas[i] >= 0) {
						Stage.pendingDeltas[i] = -1;
					} else {
						Stage.pendingDeltas[i] = 0;
					}
				} else {
					statDeltaPending = true;
					statDeltas[i] = Stage.pendingDeltas[i];
					if (grow) {
						Stage.pendingDeltas[i]++;
					}
				}
				Stage.attribs[i] += Stage.pendingDeltas[i];
				// Money (index 5) is capped at 999; other attributes stay within -99..99.
				if (Stage.attribs[i] > 999) {
					Stage.attribs[i] = 999;
				}
				if (Stage.attribs[i] > 99 && i != 5) {
					Stage.attribs[i] = 99;
				}
				if (Stage.attribs[i] < -99 && i != 5) {
					Stage.attribs[i] = -99;
				}
				popupCount++;
			}
		}
	}

	/**
	 * Moves the map-menu selection toward the pressed direction: candidates are unlocked slots on
	 * that side of the current one, and the nearest wins. Example pressing right: dx 40 and dy 12
	 * give 10 and 12, so distance isqrt(244).
	 */
	private static void pickNearest() {
		if (inputKeys != 0) {
			int[] candidates = new int[6];
			int count = 0;
			int dirX = 0;
			int dirY = 0;
			if ((inputKeys & 8) != 0) {
				dirX = -1;
			} else if ((inputKeys & 4) != 0) {
				dirX = 1;
			}
			if ((inputKeys & 1) != 0) {
				dirY = -1;
			} else if ((inputKeys & 2) != 0) {
				dirY = 1;
			}
			for (int i = 0; i < 6; i++) {
				if ((Gfx.flags[1] & (1 << partyIds[i])) != 0 && (dirX <= 0 || partyPositions[i][1] >= partyPositions[selectedIndex][1]) && (dirX >= 0 || partyPositions[i][1] <= partyPositions[selectedIndex][1]) && (dirY <= 0 || partyPositions[i][2] >= partyPositions[selectedIndex][2]) && (dirY >= 0 || partyPositions[i][2] <= partyPositions[selectedIndex][2]) && i != selectedIndex) {
					candidates[count++] = i;
				}
			}
			int best = -1;
			int bestDist = Integer.MAX_VALUE >> 3;
			for (int c = 0; c < count; c++) {
				// distance along the pressed axis counts less
				int dx = partyPositions[candidates[c]][1] - partyPositions[selectedIndex][1] >> (Math.abs(dirX) << 1);
				int dy = partyPositions[candidates[c]][2] - partyPositions[selectedIndex][2] >> (Math.abs(dirY) << 1);
				int dist;
				if ((dist = Gfx.isqrt((dx * dx) + (dy * dy))) < bestDist) {
					best = candidates[c];
					bestDist = dist;
				}
			}
			if (best >= 0) {
				selectedIndex = best;
			}
			inputKeys = 0;
			return;
		}
	}

	private int upgradeIndex;
	private int messageTimer;
	private String messageText;
	private int upgradeScroll;
	private boolean upgradePurchased;
	/**
	 * One row per upgrade: face-sheet frame shown in the shop, 0, then the price in money
	 * (Stage.attribs[5]); bit i of Gfx.flags[5] marks row i bought.
	 */
	private int[][] upgradeTable = new int[][]{
		{11, 0, 20},
		{12, 0, 25},
		{13, 0, 30},
		{14, 0, 50},
		{15, 0, 50}
	};

	/**
	 * Moves the shop cursor within the table and returns to the map menu on the right softkey.
	 * Fire or left softkey buys the selected upgrade if it is not owned and affordable, taking the
	 * price from money and setting its bit. Each outcome shows a message for 2500 ms.
	 */
	private void handleUpgradeMenu() {
		if ((inputKeys & 1) != 0 && upgradeIndex > 0) {
			upgradeIndex--;
		}
		if ((inputKeys & 2) != 0 && upgradeIndex < upgradeTable.length - 1) {
			upgradeIndex++;
		}
		if ((inputKeys & 256) != 0) {
			inputKeys = 0;
			selectedIndex = mapSlots[7];
			setMode(16);
		}
		if ((inputKeys & 16) != 0 || (inputKeys & 64) != 0) {
			if (upgradeTable.length == 0) {
				return;
			}
			if ((Gfx.flags[5] & (1 << upgradeIndex)) != 0) {
				Gfx.playClip(6, false);
				setMessage(Gfx.text(110), 2500);
				upgradePurchased = false;
			} else if (upgradeTable[upgradeIndex][2] > Stage.attribs[5]) {
				Gfx.playClip(6, false);
				setMessage(Gfx.text(116), 2500);
				upgradePurchased = false;
			} else {
				Gfx.playClip(5, false);
				setMessage(Gfx.text(118 + upgradeIndex), 2500);
				Stage.attribs[5] -= upgradeTable[upgradeIndex][2];
				Gfx.flags[5] |= 1 << upgradeIndex;
				upgradePurchased = true;
			}
		}
		inputKeys = 0;
		if (messageTimer > 0) {
			messageTimer -= frameDelta;
			if (messageTimer <= 0) {
				messageText = null;
			}
		}
	}

	/**
	 * Draws a framed panel of the given kind and, for some kinds, its content: 0-4 plain panels, 5
	 * the full menu screen with both party lists and the mode's content, 6 the upgrade shop, 7 a
	 * plain highlight box. The frame comes last as nested color rings: colors[k] is drawn k px in
	 * from each edge, and each corner as quarter arcs shrinking by k.
	 */
	public final void drawTransition(Graphics graphics, int kind, int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
		int[] colors = null;
		int radius = 0;
		int colorCount = 0;
		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				colorCount = (colors = borderColorsFull).length;
				radius = 12;
				if (kind == 3) {
					graphics.setColor(3846366);
				} else {
					graphics.setColor(1999272);
				}
				// Short panels are filled in one color; taller ones get a header band of
				// barThickness, a line, then the body.
				if (kind == 4 || kind == 3 || (kind == 0 && h == panelHeight)) {
					graphics.fillRect(x + colorCount, y + colorCount, w - (colorCount << 1), h - (colorCount << 1) + 1);
					break;
				}
				graphics.fillRect(x + colorCount, y + colorCount, w - (colorCount << 1), barThickness);
				graphics.setColor(936800);
				graphics.drawLine(x + colorCount, y + colorCount + barThickness, (x + w) - colorCount, y + colorCount + barThickness);
				graphics.setColor(3846366);
				graphics.fillRect(x + colorCount, y + colorCount + barThickness + 1, w - (colorCount << 1), (h - barThickness) - (colorCount << 1));
				break;
			case 5: {
				// The world or map menu behind the menu is painted only when redrawNeeded, so
				// otherwise the earlier frame stays.
				if (redrawNeeded) {
					if (showWorld) {
						if (!exitRequested) {
							drawWorld(graphics);
						} else if (mapSheet == null) {
							exitRequested = false;
							drawWorld(graphics);
						} else {
							drawMenu(graphics);
						}
					} else {
						Gfx.fillScreen(graphics, 0);
					}
					redrawNeeded = false;
				}
				graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
				graphics.setColor(3846366);
				graphics.fillRoundRect(x, y, w, h, 12, 12);
				int headerH = Gfx.lineHeight + 4;
				graphics.setColor(2064808);
				graphics.fillRect(x + 2, y + 2, w - 3, Gfx.lineHeight + 4);
				graphics.setColor(936800);
				graphics.drawLine(x + borderInset, (y + headerH) + 1, (x + w) - borderInset, (y + headerH) + 1);
				Gfx.drawText(graphics, titleText, x + (w >> 1), y + 2, 1);
				headerH += 11;
				int listW = (6 * (iconSheetA.frameWidths[1] + 13)) + 13;
				int listH = (iconSheetA.frameHeights[1] + (Gfx.lineHeight << 1)) + 8;
				drawPartyList(graphics, variant == 0 ? 77 : 79, x + 10 + 0, y + headerH, listW, listH, true);
				int secondY = headerH + (listH + 10);
				drawPartyList(graphics, variant == 0 ? 76 : 78, x + 10 + 0, y + secondY, listW, listH, false);
				int thirdY = secondY + (listH + 10);

				if (mode == 10 || mode == 13) {
					String prompt = Gfx.text(mode == 10 ? 436 : promptTextBases[Gfx.counters[7]] + Gfx.flags[7]);
					int textX = x + 10;
					int textY = y + thirdY + 5;
					int textW = w - 20;
					if (mode != 13) {
						// When the scroll reaches its end drawScrollText returns true and a right
						// softkey press is set, so the next update returns to the pause menu.
						if (Gfx.drawScrollText(graphics, prompt, textX, textY, textW, (h - thirdY) - 10 - 0, mode == 10 ? scrollAccum >> 8 : prompt.length(), 1)) {
							inputKeys = 256;
						}
					} else {
						if (!Gfx.flashing) {
							Gfx.setFont(Gfx.FONT_BOLD);
						}
						Gfx.setTextColor(Gfx.COLOR_TEXT);
						Gfx.drawText(graphics, prompt, textX + 1, textY + 1, textW, 0);
						Gfx.drawText(graphics, prompt, textX, textY + 1, textW, 0);
						Gfx.drawText(graphics, prompt, textX - 1, textY + 1, textW, 0);
						Gfx.setTextColor(Gfx.COLOR_HI);
						Gfx.drawText(graphics, prompt, textX, textY, textW, 0);
						Gfx.setFont(Gfx.FONT_MAIN);
						Gfx.setTextColor(Gfx.COLOR_TEXT);
					}
					engine.drawSoftkey(graphics, mode == 13 ? -1 : (scrollSpeed != 0 ? 3 : 0), 4);
				} else if (mode == 14) {

					int rowCount = 5;
					int[] rowValues = Stage.attribs;
					thirdY -= 4;
					Gfx.setFont(Gfx.FONT_MAIN);
					Gfx.drawText(graphics, Gfx.text(77), Gfx.centerX, y + thirdY, 1);
					int iconSize = iconSheetC.frameWidths[0];
					int cellW;
					int cellStride = (cellW = (iconSheetA.frameWidths[0] + 2) + ((iconSheetA.frameWidths[0] + 2) >> 2)) * 6;
					int cellH = Gfx.lineHeight - 3;
					int cellBoxH = iconSize + cellH;
					int cellLeft = Gfx.screenWidth - cellStride >> 1;
					int rowTop = thirdY + iconSize;
					SpriteSheet rowSheet = iconSheetA;
					int pass = 0;
					// Pass 0 draws the six attributes, pass 1 the five friend scores with values
					// and band limits; between passes the geometry switches to the friend icons.
					while (pass < 2) {
						for (int col = 0; col <= rowCount - 0; col++) {
							graphics.setColor(2064808);
							graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
							int cellOffset = cellW * col;
							if ((col & 1) != 0) {
								graphics.fillRect(cellLeft + cellOffset, y + rowTop + 0, cellW, iconSize + cellH);
							}
							rowSheet.drawFrame(graphics, (cellLeft + cellOffset) + (cellW >> 1), ((y + rowTop) + 0) + 1, pass == 0 ? col : col == 0 ? (variant == 0 ? 1 : 0) : col + 1);
							if (pass == 0) {
								Gfx.drawText(graphics, Integer.toString(variant != 0 && col != 5 ? -rowValues[col] : rowValues[col]), (cellLeft + cellOffset) + (cellW >> 1), ((y + rowTop) + 0) + iconSize - 3, 1);
							} else {
								int bandMax = pickStatFont(rowValues[col + 1]);
								Gfx.drawText(graphics, Integer.toString(variant == 0 ? rowValues[col + 1] : -rowValues[col + 1]), (cellLeft + cellOffset) + (cellW >> 1), ((y + 0) + rowTop) + iconSize + (iconSize >> 3), 1);
								Gfx.drawText(graphics, new StringBuffer().append("/").append(bandMax).toString(), (cellLeft + cellOffset) + (cellW >> 1), (((y + 0) + rowTop) + iconSize + (iconSize >> 3)) + Gfx.lineHeight + 2, 1);
							}
						}
						graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
						graphics.setColor(936800);
						graphics.drawRect(cellLeft - 2, (y + rowTop) - 2, cellStride + 3, cellBoxH + 3);
						if (pass == 0) {
							rowValues = Stage.friendScores;
							rowCount--;
							int labelY = rowTop + (cellBoxH + 3);
							Gfx.drawText(graphics, Gfx.text(76), Gfx.centerX, (y + labelY) - 2, 1);
							rowTop = labelY + (iconSize - 2);
							Gfx.setFont(Gfx.FONT_ALT);
							cellH = (Gfx.lineHeight * 3) - 1;
							cellBoxH = iconSize + cellH;
							cellStride = (cellW = (iconSheetC.frameWidths[0] + 2) + ((iconSheetC.frameWidths[0] + 2) >> 2)) * (rowCount + 1);
							cellLeft = Gfx.screenWidth - cellStride >> 1;
							rowSheet = iconSheetC;
						}
						pass++;
					}
					engine.drawSoftkey(graphics, 5, 4);
				} else {
					graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
					graphics.setColor(2064808);
					graphics.fillRect(x, y + thirdY + (menuCursor * (Gfx.lineHeight + 2)) + 0, w, Gfx.lineHeight);
					for (int i = 0; i < menuCount; i++) {
						if (menuItems[i] == 41 && idleTicks < 3) {
							Gfx.setTextColor(Gfx.COLOR_DIM);
						} else {
							Gfx.setTextColor(Gfx.COLOR_TEXT);
						}

						Gfx.drawText(graphics, Gfx.text(menuItems[i]), x + (w >> 1), y + thirdY + ((Gfx.lineHeight + 2) * i), 1);
					}

					Gfx.setTextColor(Gfx.COLOR_TEXT);
					engine.drawSoftkey(graphics, 5, 4);
				}
				colorCount = (colors = borderColorsMid).length;
				radius = 12;
				break;
			}
			case 6: {
				colorCount = (colors = borderColorsMid).length;
				radius = 8;
				graphics.setColor(3846366);
				graphics.fillRoundRect(x, y, w, h, 8, 8);
				Gfx.setFont(Gfx.FONT_MAIN);
				Gfx.lineHeight--;
				int innerH = Gfx.lineHeight + 9;
				Gfx.setFont(Gfx.FONT_MAIN);
				graphics.setColor(1999272);
				graphics.fillRect(x + 2, y + 2, w - 3, innerH + 4);
				graphics.setColor(936800);
				graphics.drawLine(x + 2, ((y + innerH) + 4) + 2, (x + w) - 2, ((y + innerH) + 4) + 2);
				Gfx.setFont(Gfx.FONT_TITLE);
				Gfx.drawText(graphics, Gfx.text(109), x + (w >> 1), y + 0, 1);
				Gfx.setFont(Gfx.FONT_MAIN);

				break;
			}
			case 7:
				colorCount = (colors = borderColorsMin).length;
				radius = 8;
				graphics.setColor(1999272);
				graphics.fillRoundRect(x, y, w, h, 8, 8);
				break;
			default:
				break;
		}
		graphics.setClip(x, y, w, h);
		// 0-3 draw the rounded corners, 4-7 the border edges
		int corner = 8;
		// Counts corner down from 7: 7 to 4 draw the edges, one line per color, 3 to 0 the rounded
		// corners; afterwards the kind-specific content is drawn over the frame.
		while (true) {
			if (--corner >= 0) {
				if (corner >= 4) {
					int lineX0 = x;
					int lineX1 = x;
					int lineY0 = y;
					int lineY1 = y;
					if (corner == 4 || corner == 5) {
						lineY0 += radius >> 1;
						lineY1 += (h - 1) - (radius >> 1);
					} else if (corner == 6 || corner == 7) {
						lineX0 += radius >> 1;
						lineX1 += (w - 1) - (radius >> 1);
					}
					for (int k = 0; k < colorCount; k++) {
						switch (corner) {
							case 4:

								lineX0 = x + k;
								lineX1 = x + k;
								break;
							case 5:

								lineX0 = (x + w) - 1 - k;
								lineX1 = (x + w) - 1 - k;
								break;
							case 6:

								lineY0 = y + k;
								lineY1 = y + k;
								break;
							case 7:

								lineY0 = (y + h) - 1 - k;
								lineY1 = (y + h) - 1 - k;
								break;
							default:
								break;
						}
						graphics.setColor(colors[k]);
						graphics.drawLine(lineX0, lineY0, lineX1, lineY1);
					}
				} else {
					int edgeX = x;
					int edgeY = y;
					int startAngle = 0;
					if (corner == 1 || corner == 3) {
						edgeX += w - radius;
					}
					if (corner == 2 || corner == 3) {
						edgeY += h - radius;
					}
					switch (corner) {
						case 0:
							startAngle = 90;
							break;
						case 2:
							startAngle = 180;
							break;
						case 3:
							startAngle = 270;
							break;
						default:
							break;
					}
					int baseX = edgeX;
					int baseY = edgeY;
					for (int k = 0; k <= colorCount; k++) {
						switch (corner) {
							case 0:
								edgeX = baseX + k;
								edgeY = baseY + k;
								break;
							case 1:

								edgeY = baseY + k;
								break;
							case 2:

								edgeX = baseX + k;
								break;
							default:
								break;
						}
						// The innermost arc takes the fill color of the panel area at that corner,
						// so the rounded corner blends into the body.
						if (k == colorCount) {
							switch (kind) {
								case 0:
								case 1:
								case 2:
								case 3:
									graphics.setColor(kind == 3 || (kind != 3 && h != panelHeight && (corner == 2 || corner == 3)) ? 3846366 : 1999272);
									break;
								case 5:
								case 6:
									if (corner == 0 || corner == 1) {
										graphics.setColor(1999272);
										break;
									} else if (corner == 2 || corner == 3) {
										graphics.setColor(3846366);
										break;
									}
									break;
								case 7:
									graphics.setColor(1999272);
									break;
								default:
									break;
							}
						} else {
							graphics.setColor(colors[k]);
						}
						graphics.fillArc(edgeX, edgeY, radius - k, radius - k, startAngle, 90);
					}
				}
			} else {
				switch (kind) {
					case 5:
						if (mode == 10 || mode == 13) {
							engine.drawSoftkey(graphics, mode == 13 ? -1 : (scrollSpeed != 0 ? 3 : 0), 4);
							return;
						} else {
							engine.drawSoftkey(graphics, 5, 4);
							break;
						}
					case 6: {
						Gfx.setFont(Gfx.FONT_MAIN);
						int lineH;
						int rowH = ((lineH = Gfx.lineHeight) << 2) - 6;
						int listX = x + 2 + 12;
						int itemH = faceSheet.frameHeights[14] + (faceSheet.frameHeights[14] >> 2) - 2;
						// Rows that fit below the header, minus one, set the scroll window, which
						// follows the cursor up or down.
						int visibleRows = ((Gfx.screenHeight - ((rowH + itemH) + 2)) - 15) / itemH - 1;
						if (upgradeIndex > upgradeScroll + visibleRows) {
							upgradeScroll = upgradeIndex - visibleRows;
						} else if (upgradeIndex < upgradeScroll) {
							upgradeScroll = upgradeIndex;
						}
						int selectedY = rowH + ((itemH + 3) * (upgradeIndex - upgradeScroll));
						int rowY = rowH + (itemH >> 1);
						drawTransition(graphics, 7, listX - 5, selectedY, Gfx.screenWidth - (listX << 1) + 10, itemH + 1);
						if (upgradeScroll > 0) {
							Gfx.drawText(graphics, Gfx.centerX, rowY + 14, Gfx.charWidth, Gfx.charWidth, 16777215, 0);
						}
						if (upgradeScroll < 0) {
							upgradeScroll = 0;
							upgradeIndex = 0;
						}
						int row = upgradeScroll;
						while (row <= upgradeScroll + visibleRows) {
							if (row < upgradeTable.length) {
								int cellY0 = rowY;
								int cellX0 = listX;
								faceSheet.drawFrame(graphics, cellX0 - (faceSheet.frameOffsetX[upgradeTable[row][0]] >> 1), (cellY0 - faceSheet.frameOffsetY[upgradeTable[row][0]]) - (faceSheet.frameHeights[upgradeTable[row][0]] >> 1), upgradeTable[row][0]);
								if (cellY0 - (itemH >> 1) != selectedY) {
									graphics.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
									graphics.setColor(936800);
									graphics.drawRoundRect(cellX0 - 5, cellY0 - (itemH >> 1), (Gfx.screenWidth - (cellX0 << 1)) + 9, itemH, 10, 10);
								}
								int nameX = cellX0 + (faceSheet.frameWidths[upgradeTable[1][0]] + 3);
								int nameY = cellY0 - (Gfx.lineHeight >> 1);
								// Bought upgrades are drawn dimmed in the bold font.
								if ((Gfx.flags[5] & (1 << row)) != 0) {
									Gfx.setFont(Gfx.FONT_BOLD);
									Gfx.setTextColor(Gfx.COLOR_DIM);
								} else {
									Gfx.setFont(Gfx.FONT_MAIN);
									Gfx.setTextColor(Gfx.COLOR_TEXT);
								}
								Gfx.drawText(graphics, Gfx.text(127 + row), nameX, (nameY - (lineH >> 1)) + 0, ((Gfx.screenWidth - nameX) - (Gfx.charWidth << 2)) - 0, 0);
								int iconIndex = 5;
								switch (row) {
									case 0:
										iconIndex = 1;
										break;
									case 1:
										iconIndex = 4;
										break;
									case 2:
										iconIndex = 0;
										break;
									case 3:
										iconIndex = 2;
										break;
									case 4:
										iconIndex = 3;
										break;
									default:
										break;
								}
								int iconGap = 2 * Gfx.charWidth;
								iconSheetA.drawFrame(graphics, nameX + iconGap, nameY + (lineH >> 1) + 2, iconIndex);
								Gfx.setFont(Gfx.FONT_ALT);
								Gfx.setTextColor(0);
								Gfx.drawText(graphics, "+10", (nameX + iconGap) + iconSheetA.frameWidths[5], nameY + (lineH >> 1) + 4, 0);
								String costText = new StringBuffer().append("").append(upgradeTable[row][2]).toString();
								Gfx.drawText(graphics, costText, Gfx.screenWidth - listX, nameY + 2, 2);
								iconSheetA.drawFrame(graphics, (Gfx.screenWidth - listX) - ((costText.length() * Gfx.charWidth) + 10), nameY, 5);
								Gfx.setFont(Gfx.FONT_MAIN);
								Gfx.setTextColor(Gfx.COLOR_TEXT);
							}
							rowY += itemH + 3;
							row++;
						}
						// Without a message the footer shows scroll arrows, text 126 and the
						// current money; a message replaces it, followed by text 117 after a
						// purchase.
						if (messageText == null) {
							int hintX = ((listX + 2) + (iconSheetA.frameWidths[5] << 1)) + (iconSheetA.frameWidths[5] >> 2) + (Integer.toString(Stage.attribs[5]).length() * Gfx.charWidth);
							int hintY = (rowY - (Gfx.lineHeight >> 1)) + 2;
							if (upgradeScroll + visibleRows < upgradeTable.length - 1) {
								graphics.setColor(16777215);
								graphics.drawLine(hintX, hintY + 4, hintX + 4, hintY);
								graphics.drawLine(hintX, hintY + 4, hintX - 4, hintY);
							}
							if (upgradeScroll > 0) {
								hintX += 10;
								graphics.setColor(16777215);
								graphics.drawLine(hintX, hintY, hintX + 4, hintY + 4);
								graphics.drawLine(hintX, hintY, hintX - 4, hintY + 4);
							}
							Gfx.setFont(Gfx.FONT_TITLE);
							String footer;
							int footerW = (footer = Gfx.text(126)).length() * Gfx.charWidth + lineH;
							int footerY = rowY + (-(itemH >> 1) + (itemH >> 3));
							drawTransition(graphics, 7, (Gfx.screenWidth - listX) - footerW - 0, footerY, footerW + 0, Gfx.lineHeight - 1);
							Gfx.drawText(graphics, footer, ((Gfx.screenWidth - listX) - footerW) + 6, footerY - 2, 0);
							int coinY = footerY + (itemH >> 3);
							Gfx.setFont(Gfx.FONT_MAIN);
							iconSheetA.drawFrame(graphics, listX + 5, coinY, 5);
							Gfx.drawText(graphics, new StringBuffer().append("").append(Stage.attribs[5]).toString(), ((listX + 2) + iconSheetA.frameWidths[5]) - 0, coinY, 0);
						} else {

							int msgY = rowY + (-(itemH >> 1) + (itemH >> 3) - 3);
							Gfx.drawText(graphics, messageText, listX, msgY, (Gfx.screenWidth - listX) - lineH, 1);
							if (upgradePurchased) {
								Gfx.drawText(graphics, Gfx.text(117), listX, msgY + Gfx.lineHeight, (Gfx.screenWidth - listX) - lineH, 1);
							}
						}

						engine.drawSoftkeyAt(graphics, 5, 1, Gfx.screenHeight - 15);

						engine.drawSoftkeyAt(graphics, 4, (Gfx.screenWidth - 18) - 1, Gfx.screenHeight - 15);
						return;
					}
					default:
						break;
				}
				return;
			}
		}
	}

}
