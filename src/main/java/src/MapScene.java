/*
 * Runs the map-exploration part of the game as a state machine: update(elapsed) advances the
 * current state each tick and paint(graphics) draws it, while most data lives in static fields
 * that Actor, MiniGame and BrakCanvas also read and write. Setup states run a loading pipeline one
 * step per tick (runSetup or runSetupAlt), which loads sprites and sounds, the room layout and
 * trigger tables from "/MAPZ", and the condition and effect scripts from "/SKM" plus worldIndex.
 * In STATE_PLAY each tick moves the actors, depth-sorts them, matches the player's tile against
 * trigger rectangles, handles confirm input and runs the scripts, which queue the next state
 * through pendingState or pendingAfterLine. Dialog lines, pause and quit menus, help, objective
 * and stats pages and the map list are drawn through drawDialog, drawBox and drawMenu. setFlag and
 * clearFlag turn key events into the inputFlags bit set that every state reads and usually clears
 * after acting on it.
 */
package src;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One instance exists at a time: enter creates it and stores it in instance, and leave drops it.
 * Nearly all game state is static, so the static fields keep their values between instances unless
 * the constructor or enter resets them.
 */
public final class MapScene {

    /**
     * Sizes slotValues and the lineStyles table that parseMessage builds. parseMessage also
     * allocates 32 lines, so a message can hold at most this many lines.
     */
    public static int slotCount = 32;

    /**
     * Built in runSetup step 10. Effect 31 reads slotMapA, where slotMapA[i] is i - 1 for i from 1
     * to 4, to turn a script slot number into a valueTable column.
     */
    public static int[] slotMapA;
    /**
     * slotMapB[k] is k + 1. drawEvents, the floating reward labels and the stats page use it to
     * pick the object whose sprite supplies the icon for reward slot k.
     */
    public static int[] slotMapB;
    /**
     * Built in runSetup step 10 with entries 1 and 2 swapped by worldIndex. releaseResources sets
     * it to null.
     */
    public static int[] slotMapC;
    /**
     * Maps a dialog portrait style, taken from parseMessage's '<' digit, to the object whose
     * sprite drawDialog draws. Entries 1 and 2 follow worldIndex.
     */
    public static int[] slotMapD;

    /**
     * Frame index per object, used when the object's sprite is drawn as an icon or portrait.
     * runSetup step 0 sets entry 0 to 17 and entries 1 to 4 to 2.
     */
    public static int[] slotValues = new int[MapScene.slotCount];

    /**
     * Indexed by currentMap, 0 to 7. A nonzero entry selects the OBJ0 object sprite in both setup
     * pipelines and lets drawMap shift actors on raised ground down by 10 px.
     */
    public static final byte[] outdoorFlags = {
        0, 0, 0, 1, 1, 0, 1, -1
    };

    /**
     * Initial list cursor for each map id when the map list opens; setState(STATE_MAP_LIST)
     * overrides it with the current map's row when that map is in the list.
     */
    public static final byte[] startIndices = {
        -1, 0, -2, 3, 5, 1, 2, 4
    };

    /**
     * Map ids in list order; bit mapOrder[i] of saveData[1] decides whether row i is offered.
     */
    public static int[] mapOrder;

    /**
     * Set when back is pressed on the map list. While it is set, resuming from the pause menu or
     * pressing back there returns to STATE_MAP_LIST instead of play. Entering STATE_PLAY and the
     * constructor clear it.
     */
    private static boolean pendingExit;
    /**
     * Filled by setState(STATE_MAP_LIST) with the mapOrder indices of the maps on offer. Only its
     * first menuCount entries are valid.
     */
    public static int[] menuSlots;
    /**
     * Number of rows in the map list. moveCursor wraps menuCursor within 0 to menuCount - 1.
     */
    private int menuCount;

    /**
     * Row of the map list under the cursor. setState(STATE_MAP_LIST) clamps it into range and
     * moveCursor wraps it.
     */
    public static int menuCursor = 0;
    /**
     * setFlag treats a null instance like being outside play, so a press of key code -50 then
     * becomes the 0x40 flag alone.
     */
    public static MapScene instance;
    /**
     * Bit set of pressed keys, built by setFlag: code 1 sets 1, code 6 sets 2, code 5 sets 4, code
     * 2 sets 8, code 8 sets 0x10, code 48 sets 0x80, code -50 sets 0x10 or 0x40, and code -51
     * replaces everything with 0x100. Most handlers reset it to 0 after acting so that one press
     * acts once. setState also clears it on every state change.
     */
    public static int inputFlags;
    /**
     * Last key argument from setFlag. STATE_MINIGAME passes it on as MiniGame.keyCode each tick.
     */
    public static int inputArg;
    /**
     * Highest used heap size seen so far; paint checks it after each frame.
     */
    public static int peakMemory;

    /**
     * Set by a confirm press while activeChoice is 2 or 5. Script conditions 2 and 6 test it, and
     * STATE_PLAY turns it into a message and mini-game when targetIndex's object is not
     * persistent. Messages, dialog close, effect 27 and a too-early confirm clear it.
     */
    public static boolean inRoom;

    /**
     * Object index read by script condition 2, the persistence check in STATE_PLAY, chooseOption's
     * reward slot and drawEvents' prompt suffix.
     */
    public static int targetIndex;
    /**
     * Prompt selected for the trigger the player stands in: -1 none, 1 from trigger kinds 1 and 4,
     * 3 from kind 5. checkMenuInput also acts on 2 and 5, and drawEvents picks the prompt text
     * from this value.
     */
    public static int activeChoice;

    /**
     * Text colours chosen by the '>' digit in parseMessage, so that digit must be 0 to 2.
     */
    private static final int[] messageColors = {
        16764057,
        16767098,
        10079487
    };

    /**
     * Number of parsed lines in lines; closeDialog resets it to 0.
     */
    private int lineCount;
    /**
     * Line that drawDialog shows. nextLine moves it on and closes the dialog after the last line.
     */
    private int lineIndex;
    /**
     * State entered when STATE_FADE has fully covered the screen. Effect 7 and a map exit set
     * STATE_SETUP, and effect 29 sets STATE_NEW_GAME.
     */
    private int afterFadeState;
    /**
     * State that STATE_FREEZE enters after its wait, instead of play. openMessage stores
     * STATE_SHOW_MESSAGE here when a freeze is already queued, and 0 means none.
     */
    private int deferredState;
    /**
     * Per parsed line: [0] is the portrait style (-1 none) and [1] the text colour (white by
     * default).
     */
    private int[][] lineStyles;
    /**
     * State handed to pendingState when the dialog closes; -1 means none. Scripts use it to chain
     * a fade or mini-game behind the message they open.
     */
    private int pendingAfterLine = -1;
    /**
     * Number of wrapped lines scrolled past in the current dialog line. It moves in steps of 3,
     * one page of drawDialog's text box.
     */
    private int scrollOffset;
    /**
     * Lines of the current message, filled by parseMessage and cleared by closeDialog.
     */
    private String[] lines;

    /**
     * Pixel position of the view's top-left corner in map space. sortActors recomputes it from
     * focusSlot each time it runs.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;

    /**
     * Object the camera follows. A negative value leaves cameraX and cameraY where they are.
     */
    public static int focusSlot;

    /**
     * Map size in tiles, read by loadRoom. tileFlags is 13 by 8, so the loaded map must fit within
     * 13 columns and 8 rows.
     */
    public static int mapCols;
    public static int mapRows;

    /**
     * Ground frame values on which actors are drawn 10 px lower on outdoor maps; drawMap compares
     * them with the top byte of tileFlags.
     */
    private static int raisedKindA = 3;
    private static int raisedKindB = 4;

    /**
     * While set, drawDialog treats every frame as a press and advances without input, and
     * openMessage leaves inputFlags alone.
     */
    private boolean sticky;

    /**
     * Copied from settings[8] by the constructor and set to 0 by runSetupAlt. It picks the "/SKM"
     * resource to load and swaps which of objects 0 and 1 appears as style 1 and style 2 in
     * slotMapC and slotMapD.
     */
    public static int worldIndex;

    /**
     * Height in pixels of the black bars drawn at the top and bottom of the screen. STATE_FADE
     * grows it from 0 to centerY, and STATE_ENTER_ZONE shrinks it from centerY until it goes below
     * 0.
     */
    public int transitionFrames;

    /**
     * Encounter counter, 0 to 2, used as an index into titleIds by drawCounter. Condition 23
     * compares it, and endChoice keeps it from going above 2.
     */
    public static int choiceCount;
    /**
     * Set by endChoice once choiceCount would pass 2. It makes condition 23 see 3 and blocks
     * checkMenuInput, and runSetup step 21 clears it.
     */
    public static boolean forceExit;
    /**
     * Effect 30 sets this. While false, STATE_PLAY and STATE_SHOW_MESSAGE fill the screen black
     * instead of drawing the map, and STATE_ENTER_ZONE skips the map.
     */
    public static boolean textEnabled = true;
    /**
     * panelWidth to infoY are the prompt panel layout, computed in enter from the canvas size.
     */
    public static int panelWidth;
    public static int panelHeight;
    public static int panelPad;
    public static int panelX;
    public static int panelY;
    public static int infoY;

    /**
     * Ring colours from the outermost ring inward. For styles 0 to 4 drawBox uses the array
     * length, 4, as the border width and draws one ring per entry.
     */
    public static final int[] frameColors = {
        0,
        16696364,
        16706742,
        1002081
    };

    /**
     * Its length, 3, is both frameInset and the number of rings drawn for style 5.
     */
    public static final int[] frameColorsShort = {
        0,
        16696364,
        1002081
    };

    /**
     * Inset of the style-5 page fill, equal to frameColorsShort.length (3), assigned in the static
     * block.
     */
    public static final int frameInset;

    /**
     * Canvas used for soft keys and for leaving to canvas state 32.
     */
    public BrakCanvas screen;

    // ===== State machine constants =====
    public static final int STATE_PRESETUP = 0;
    public static final int STATE_SETUP = 1;
    public static final int STATE_SETUP_ALT = 2;
    public static final int STATE_NEW_GAME = 3;
    public static final int STATE_MINIGAME = 4;
    public static final int STATE_LOAD = 5;
    public static final int STATE_FREEZE = 6;
    public static final int STATE_FADE = 7;
    public static final int STATE_PAUSE = 8;
    public static final int STATE_ENTER_ZONE = 9;
    public static final int STATE_HELP = 10;
    public static final int STATE_QUIT_CONFIRM = 11;
    public static final int STATE_QUIT = 12;
    public static final int STATE_OBJECTIVE = 13;
    public static final int STATE_STATS = 14;
    public static final int STATE_GAME_OVER = 15;
    public static final int STATE_MAP_LIST = 16;
    public static final int STATE_PLAY = 17;
    public static final int STATE_SHOW_MESSAGE = 18;

    /**
     * Current state, one of the STATE_ constants. Only setState assigns it, which also clears
     * inputFlags and sets up the new state.
     */
    public static int state;

    /**
     * Step to run next in runSetup or runSetupAlt. In STATE_FREEZE, paint counts frames with it
     * instead.
     */
    public int stepCounter;
    /**
     * First step of the current pipeline, so drawLoading's bar starts empty whatever step setState
     * chose.
     */
    public int stepStart;
    /**
     * Forces a full redraw: drawMap re-sorts actors first, the actor-present bits in tileFlags are
     * kept, and typeId 23 actors are sorted in outside play. drawMap clears it at the end.
     */
    public boolean redrawNeeded = false;

    /**
     * Packed cell data indexed [column][row]. The top byte holds the ground frame, bits 16 to 23
     * the wall frame, bits 8 to 15 the top frame, bits 2 to 7 the object frame, bit 1 marks an
     * actor on the cell for this frame, and bit 0 comes from bit 6 of the map data. Cells outside
     * the map hold 1.
     */
    public int[][] tileFlags = new int[13][8];

    /**
     * Number of valid entries in optionIds for the current menu.
     */
    private int optionCount;
    /**
     * Highlighted option; update wraps it at both ends.
     */
    private int optionIndex;
    /**
     * String ids of the pause or quit options, set by setState. update compares them to decide
     * what a selection does.
     */
    private int[] optionIds = new int[7];

    public Sprite spriteA;
    public Sprite spriteB;
    public Sprite groundAnim;
    public Sprite wallAnim;
    public Sprite objectAnim;
    public Sprite brakAnim;

    /**
     * Chooses the floating-label style: true shows a single "+N" for chooseOption's gain, false
     * shows one label per nonzero slot delta.
     */
    private static boolean bonusActive;
    /**
     * Slot in mapValues that the last single gain went to.
     */
    private static int rewardSlot;
    /**
     * Gain shown by the single "+N" label, 0 to 6.
     */
    private static int rewardAmount;
    /**
     * True while the reward animation runs. STATE_PLAY ends it once rewardTimer passes 1200 ms
     * times (rewardCount + 1).
     */
    private static boolean rewardActive;
    /**
     * Milliseconds since the reward animation started. STATE_PLAY adds elapsed to it each tick.
     */
    private static int rewardTimer;
    /**
     * Number of slots with a nonzero delta, counted by applySlotDeltas and drawEvents. It sets
     * both the length of the animation and how many labels drawMap shows.
     */
    private static int rewardCount;
    /**
     * Per-slot values saved by applySlotDeltas. drawMap writes them back into Actor.slotValues
     * after the animation.
     */
    private static int[] pendingDeltas;
    /**
     * Set while pendingDeltas holds values that drawMap has not yet restored.
     */
    private static boolean deltasPending;

    /**
     * Wall-clock time taken at the start of each update. Script timers are deadlines against this
     * value.
     */
    public long lastTickMillis;
    /**
     * Elapsed time passed to the current update call. The measuring pass in STATE_ENTER_ZONE adds
     * it to BrakCanvas.measuredTime.
     */
    public int frameDelta;

    /**
     * Map being shown or loaded. loadRoom sets it together with playerMap.
     */
    public static int currentMap;
    /**
     * Map the player came from, or -1 for none. loadRoom places the player at the kind-1 trigger
     * whose argument equals this value, and -99 matches any kind-1 trigger.
     */
    public static int previousMap;
    /**
     * Map on which actors are sorted, drawn and tested by the scripts, set by loadRoom.
     */
    public static int playerMap;

    /**
     * Number shown after string 33 on the loading screen when above 0. Effect 34 sets it and
     * runSetup step 22 resets it.
     */
    public static int currentAct;
    /**
     * Sizes mapEntryX and mapEntryY, so entry point ids run from 0 to 15.
     */
    private static int tileCacheSize;

    /**
     * Tile coordinates of each entry point, indexed by the first argument of the room's kind-3
     * triggers. loadRoom fills them and effect 9 moves objects to them.
     */
    public static int[] mapEntryX;
    public static int[] mapEntryY;

    /**
     * Capacity of scriptBaseA and scriptBaseB.
     */
    public static int scriptBaseCount;

    /**
     * String id bases for effect 1 messages: entry 0 for shared tiles and entry settings[7] + 1
     * for per-index tiles.
     */
    private static int[] scriptBaseA;
    /**
     * String id bases for the objective page, indexed by settings[7].
     */
    private static int[] scriptBaseB;
    /**
     * String id base of the message shown when the target object is not persistent; the id is
     * penaltyBase + targetIndex - 1.
     */
    private static int penaltyBase;

    /**
     * Help text speed per millisecond. The 0x40 flag toggles it between 0 and
     * BrakCanvas.animSpeed.
     */
    public int scrollSpeed;
    /**
     * Characters of help text revealed, in 1/256 of a character.
     */
    public int textProgress = 1;

    /**
     * Checked once at runSetup step 17: 2 loads progress, 1 saves it, and it is then reset to 0.
     * STATE_NEW_GAME sets it to 1.
     */
    public static int pendingLoad;
    /**
     * settings[7] value whose scripts are in tileData, or -1 before any load and -2 after a
     * negative index. runSetup step 17 reloads when this differs from settings[7].
     */
    private int loadedIndex = -1;
    /**
     * State queued for STATE_PLAY to enter on its next tick; -1 means none. openMessage, scripts,
     * checkMenuInput and closeDialog set it.
     */
    public static int pendingState;

    /**
     * Script tables from loadScripts, indexed [layer][tile][entry][field]. Layer 0 holds each
     * tile's conditions and layer 1 its effects, and field 0 of an entry is its code.
     */
    private short[][][][] tileData;
    /**
     * Script variables: effect 5 writes them and condition 7 tests them for equality.
     */
    public byte[] varBytes = new byte[32];
    /**
     * Four deadline slots in milliseconds. Effect 19 sets one to lastTickMillis plus a delay,
     * condition 15 passes once the deadline is reached, and clearTimers resets them to 0, which
     * passes at once.
     */
    private long[] timers = new long[4];
    /**
     * Whether each script tile is still armed. A tile is disarmed when it fires unless effect 2
     * re-arms it, and conditions 14 and 17 test other tiles' flags.
     */
    public boolean[] tileVisible;
    /**
     * Total script tiles: splitIndex shared tiles plus the tiles of the loaded index.
     */
    public int tileTotal;
    /**
     * Header length read from the "/SKM" stream and used to skip to its offset table.
     */
    private int headerSize;
    /**
     * Tiles below this index come from the shared part of the file and use scriptBaseA[0]; the
     * rest belong to the loaded settings[7] value.
     */
    private int splitIndex;
    /**
     * Consecutive applyScripts calls in which nothing was busy. A confirm in checkMenuInput,
     * condition 24 and the quit option all need it to be at least 3.
     */
    private int idleCount;
    /**
     * Indices of the actors to draw this frame in draw order; sortActors fills at most sortedCount
     * of its 16 entries.
     */
    private int[] sortedActors = new int[16];
    private int sortedCount;

    /**
     * Header text of every style-5 page.
     */
    public final String title = BrakCanvas.getString(37);
    /**
     * String ids of the counter title, indexed by choiceCount 0 to 2.
     */
    public static int[] titleIds;
    /**
     * Step at which drawLoading's bar is full; setState sets it to 23, or 3 for STATE_LOAD.
     */
    private static int maxStep;

    /**
     * Number of maps in the "/MAPZ" trigger header.
     */
    public int mapCount;
    /**
     * Sound id per map for indices 0 to 6; index 7 is used by STATE_GAME_OVER and index 8 by
     * STATE_MAP_LIST.
     */
    public static int[] bgmIds;
    /**
     * Sound id of the loaded track, or -1 for none.
     */
    public int currentBgm;
    /**
     * While set, STATE_PLAY waits until sound 2 is no longer loaded, then switches to the current
     * map's track and clears this flag.
     */
    public boolean musicPending;
    /**
     * The trigger header of "/MAPZ" is parsed on the first loadRoom call only; later calls skip
     * it.
     */
    public boolean mapHeaderLoaded;
    /**
     * Trigger records per map. Bytes 0 to 4 are kind, minimum tile x and y, and exclusive maximum
     * x and y; byte 5 is the argument count; arguments follow from byte 6, each stored one less
     * than in the file.
     */
    public byte[][][] mapScripts;
    /**
     * Index of the trigger rectangle the player was last found in, or -1. updateTrigger recomputes
     * the prompt only when this changes.
     */
    public int activeTrigger;

    /**
     * Rows of three values. The constructor sets the third value of row i to -1 when bit i of
     * saveData[5] is set.
     */
    private int[][] menuSpec = {
        { 11, 0, 20 },
        { 12, 0, 25 },
        { 13, 0, 30 },
        { 14, 0, 50 },
        { 15, 0, 50 }
    };

    static {
        // frameColorsShort has three entries, so frameInset is 3.
        frameInset = frameColorsShort.length;
        MapScene.bonusActive = false;
        MapScene.rewardSlot = 0;
        MapScene.rewardAmount = 0;
        MapScene.rewardActive = false;
        MapScene.rewardTimer = 0;
        MapScene.rewardCount = 0;
        // One entry per reward slot 0 to 3.
        MapScene.pendingDeltas = new int[4];
        MapScene.deltasPending = false;
        MapScene.tileCacheSize = 16;
        // Entry points are indexed by trigger argument, so a kind-3 trigger argument must be below
        // tileCacheSize.
        MapScene.mapEntryX = new int[MapScene.tileCacheSize];
        MapScene.mapEntryY = new int[MapScene.tileCacheSize];
        // scriptBaseA and scriptBaseB hold scriptBaseCount (10) entries; the constructor fills
        // indices 0 to 6.
        MapScene.scriptBaseCount = 10;
        MapScene.scriptBaseA = new int[MapScene.scriptBaseCount];
        MapScene.scriptBaseB = new int[MapScene.scriptBaseCount];
        // -1 means no state is queued.
        MapScene.pendingState = -1;
        MapScene.titleIds = new int[]{ 45, 46, 47 };
        // Replaced by setState before drawLoading uses it.
        MapScene.maxStep = 22;
        // Nine entries: maps 0 to 6, then 7 for game over and 8 for the map list.
        MapScene.bgmIds = new int[]{ 2, 2, 2, 2, 2, 2, 2, 2, 2 };
    }

    /**
     * Resets the counter and map fields, creates the single MapScene instance and computes the
     * prompt panel layout from the canvas size. The caller then drives the instance through
     * setState, update and paint.
     */
    public static MapScene enter(BrakCanvas canvas) {
        choiceCount = 0;
        previousMap = -1;
        currentMap = 0;
        instance = new MapScene(canvas);

        // dialog box layout
        panelWidth = Math.max(
            BrakCanvas.contentWidth - BrakCanvas.contentWidth / 5,
            110);
        panelHeight = 24;
        panelPad = 5;
        // Centres the panel horizontally and places it 5 px above the bottom of the content area.
        panelX = BrakCanvas.midX - (panelWidth >> 1);
        panelY = BrakCanvas.contentHeight - panelHeight - 5;
        // Height of the header band that drawBox styles 0 to 4 draw above the body.
        infoY = BrakCanvas.fontHeight;

        return instance;
    }

    /**
     * Stops all sounds, unloads the current track and the fixed sound slots, and drops instance.
     */
    public static void leave() {
        // Releases the current track and sound slots 5 and 6, which runSetup steps 13 to 15 loaded.
        BrakCanvas.stopAllSounds();

        // currentBgm is -1 when no track has been loaded.
        if (instance != null && instance.currentBgm >= 0) {
            BrakCanvas.unloadSound(instance.currentBgm);
        }

        BrakCanvas.unloadSound(5);
        BrakCanvas.unloadSound(6);
        BrakCanvas.unloadSound(5);

        // Clearing instance makes setFlag treat later presses of key -50 as outside play.
        instance = null;
    }

    /**
     * Resets the static flags shared with Actor, fixes the map list order, reads worldIndex from
     * settings[8], fills the string id bases and zeroes Actor's value tables. The setup pipeline,
     * started through setState, does the loading afterwards.
     */
    private MapScene(BrakCanvas canvas) {
        Actor.doorOpen = false;
        MapScene.bonusActive = false;
        MapScene.rewardActive = false;
        MapScene.inRoom = false;
        MapScene.activeChoice = -1;
        MapScene.inputFlags = 0;
        this.afterFadeState = -1;
        this.pendingAfterLine = -1;
        MapScene.pendingState = -1;

        // The map list has at most four rows, one per mapOrder entry.
        MapScene.menuSlots = new int[4];
        MapScene.mapOrder = new int[4];
        // mapOrder gives the map ids of list rows 0 to 3: 1, 4, 3 and 5.
        MapScene.mapOrder[0] = 1;
        MapScene.mapOrder[1] = 4;
        MapScene.mapOrder[2] = 3;
        MapScene.mapOrder[3] = 5;

        // mark entries flagged in saveData[5]
        for (int menuIndex = 0; menuIndex < menuSpec.length; menuIndex++) {
            // Bit menuIndex of saveData[5] marks row menuIndex; a set bit replaces that row's
            // third value with -1.
            if (((BrakCanvas.saveData[5]) & (1 << menuIndex)) != 0) {
                menuSpec[menuIndex][2] = -1;
            }
        }

        // worldIndex must be 0 or 1, since slotMapC and slotMapD use 1 - worldIndex as an index.
        MapScene.worldIndex = BrakCanvas.settings[8];

        // Effect 1 adds its argument to one of these bases, so shared tiles use 74 and per-index
        // tiles use scriptBaseA[settings[7] + 1].
        MapScene.scriptBaseA[0] = 74;
        MapScene.scriptBaseA[1] = 88;
        MapScene.scriptBaseA[2] = 95;
        MapScene.scriptBaseA[3] = 110;
        MapScene.scriptBaseA[4] = 122;
        MapScene.scriptBaseA[5] = 133;
        MapScene.scriptBaseA[6] = 147;

        // String id bases for the STATE_OBJECTIVE text page, indexed by
        // settings[7] and offset by saveData[7], which effect 33 sets.
        MapScene.scriptBaseB[0] = 161;
        MapScene.scriptBaseB[1] = 162;
        MapScene.scriptBaseB[2] = 163 + 4;
        MapScene.scriptBaseB[3] = 167 + 4;
        MapScene.scriptBaseB[4] = 169 + 4;
        MapScene.scriptBaseB[5] = 171 + 4;
        MapScene.scriptBaseB[6] = 176 + 4;

        // The non-persistent target message is string penaltyBase + targetIndex - 1, so
        // targetIndex 1 gives string 70.
        MapScene.penaltyBase = 70;

        // clear Actor static state
        for (int i = 0; i < 4; i++) {
            // Zeroes the four slot values that applySlotDeltas changes and the stats page shows in
            // its first column.
            Actor.pathBuffer[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            // Zeroes the six values that chooseOption raises and the stats page shows as
            // value/cap.
            Actor.mapValues[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            Actor.slotValues[i] = 0;
        }
        // valueTable rows are the per-trigger delta sets that Actor.slotValues is pointed at.
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 4; j++) {
                Actor.valueTable[i][j] = 0;
            }
        }
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 4; j++) {
                Actor.mapFlags[i][j] = false;
            }
        }
        // actorValues ends up as 0, 1, 2, 3, 4, 5, each entry equal to its index.
        Actor.actorValues[0] = 0;
        Actor.actorValues[1] = 1;
        for (int i = 2; i <= 5; i++) {
            Actor.actorValues[i] = i;
        }

        // The bars start at full height; STATE_FADE resets them to 0 when it begins.
        this.transitionFrames = BrakCanvas.centerY;
        MapScene.pendingExit = false;
        this.screen = canvas;
    }

    /**
     * Loads string messageId into lines, resets scrolling and queues STATE_SHOW_MESSAGE. If a
     * freeze is already queued, the message is stored as the freeze's deferredState so that it
     * follows the freeze instead of replacing it.
     */
    private void openMessage(int messageId) {
        // A message ends any interaction, so checks on inRoom fail while it is shown.
        MapScene.inRoom = false;
        parseMessage(BrakCanvas.getString(messageId));
        this.scrollOffset = 0;

        // Without sticky, keys held when the message opens are dropped so they do not skip its
        // first line.
        if (!sticky) {
            MapScene.inputFlags = 0;
        }

        this.redrawNeeded = true;
        if (MapScene.pendingState == STATE_FREEZE) {
            this.deferredState = STATE_SHOW_MESSAGE;
        } else {
            MapScene.pendingState = STATE_SHOW_MESSAGE;
        }
    }

    /**
     * Finds the first trigger rectangle of currentMap that contains the player's tile and, when it
     * differs from the last one, derives activeChoice from its kind and first argument. A
     * rectangle contains the tile when min <= tile < max on both axes; trigger bytes {1, 2, 3, 5,
     * 6} contain tile (4, 5) because 2 <= 4 < 5 and 3 <= 5 < 6.
     */
    private void updateTrigger() {
        byte kind = -1;
        byte arg = -1;
        Actor player = Actor.player;

        int index = 0;
        while (index < mapScripts[MapScene.currentMap].length) {
            if (player.tileX >= mapScripts[MapScene.currentMap][index][1]
                && player.tileY >= mapScripts[MapScene.currentMap][index][2]
                && player.tileX < mapScripts[MapScene.currentMap][index][3]
                && player.tileY < mapScripts[MapScene.currentMap][index][4]) {

                // Standing in the same rectangle as before changes nothing, so the prompt is
                // worked out only on entering a rectangle.
                if (this.activeTrigger == index) {
                    return;
                }
                kind = mapScripts[MapScene.currentMap][index][0];
                this.activeTrigger = index;
                break;
            }
            index++;
        }

        // No rectangle matched and none was active, so there is nothing to clear.
        if (this.activeTrigger < 0) {
            return;
        }

        // arg is the trigger's first argument when it has one, and stays -1 otherwise.
        if (kind >= 0 && mapScripts[MapScene.currentMap][this.activeTrigger][5] > 0) {
            arg = mapScripts[MapScene.currentMap][this.activeTrigger][6];
        }

        // Kinds 1 and 4 offer an exit. A nonnegative argument is a map id, offered only when its
        // bit in saveData[1] is set; the argument -56 is offered regardless of saveData[1].
        if (kind == 1 || kind == 4) {
            byte type = mapScripts[MapScene.currentMap][this.activeTrigger][6];
            if (type >= 0) {
                if ((BrakCanvas.saveData[1] & (1 << type)) != 0) {
                    MapScene.activeChoice = 1;
                }
            } else if (type == -56) {
                MapScene.activeChoice = 1;
            }
        } else if (kind == 5) {
            // Kind 5 offers a mini-game when bit arg of saveData[2] is set.
            if ((BrakCanvas.saveData[2] & (1 << arg)) != 0) {
                MapScene.activeChoice = 3;
                // Actor.slotValues now refers to this valueTable row, so later changes through
                // Actor.slotValues (applySlotDeltas, the restore in drawMap) write into the row.
                Actor.slotValues = Actor.valueTable[arg];
            }
        } else if (kind == 2 && MapScene.activeChoice != 2) {
            // Kind 2 clears the prompt unless activeChoice is already 2.
            MapScene.activeChoice = -1;
        }

        // kind is still -1 here only when no rectangle matched, so leaving every rectangle clears
        // the trigger and the prompt, but keeps choice 2.
        if (kind < 0 && this.activeTrigger != kind) {
            if (MapScene.activeChoice != 2) {
                MapScene.activeChoice = -1;
            }
            this.activeTrigger = -1;
        }
    }

    /**
     * Zeroes all four timers, so every condition 15 passes, and disarms the per-index tiles from
     * splitIndex up, so only shared tiles can fire until scripts are loaded again.
     */
    private final void clearTimers() {
        for (int i = 0; i < 4; i++) {
            this.timers[i] = 0L;
        }
        for (int j = this.splitIndex; j < this.tileTotal; j++) {
            this.tileVisible[j] = false;
        }
    }

    /**
     * Reads the shared script tiles and the tiles for one settings[7] index from the "/SKM"
     * resource into tileData, then arms every tile. On a read error the trace is printed and
     * loadedIndex keeps its old value, so runSetup step 17 tries again on the next setup.
     */
    private final void loadScripts(int index) {
        // A negative index loads nothing; it disarms the per-index tiles and records -2 so that
        // step 17 does not reload for the same value.
        if (index < 0) {
            this.clearTimers();
            this.loadedIndex = -2;
            return;
        }

        // Drops the old tables before allocating the new ones.
        this.tileData = null;
        this.tileData = new short[2][][][];

        InputStream resourceAsStream = this.getClass().getResourceAsStream(
            new StringBuffer().append("/SKM").append(MapScene.worldIndex).toString());
        DataInputStream stream = new DataInputStream(resourceAsStream);

        try {
            // The first two bytes are the header length and the number of shared tiles.
            this.headerSize = stream.readUnsignedByte();
            this.splitIndex = stream.readUnsignedByte();

            // Byte 2 + index holds the tile count for this index, added to splitIndex to give
            // tileTotal.
            stream.skipBytes(index);
            this.tileTotal = this.splitIndex + stream.readUnsignedByte();
            // Moves to offset headerSize + 1, where two shorts give the start of the shared data
            // and the base of the per-index offsets.
            stream.skipBytes(this.headerSize - index - 2);

            int sharedOffset = stream.readUnsignedShort();
            int indexBase = stream.readUnsignedShort();

            // The per-index offset table starts at headerSize + 5, two bytes per index.
            stream.skipBytes(index << 1);

            // dataSkip is this index's data position after the end of the shared data: its table
            // entry less indexBase.
            int dataSkip = stream.readUnsignedShort() - indexBase;
            // The stream is at headerSize + 7 + 2 * index here, so this skip lands exactly on
            // sharedOffset, the start of the shared data.
            stream.skipBytes(sharedOffset - (this.headerSize + 7 + (index << 1)));

            // Pass 0 reads the shared tiles 0 to splitIndex - 1; pass 1 skips to this index's data
            // and reads tiles splitIndex to tileTotal - 1. Each pass reads all condition lists
            // (layer 0) before all effect lists (layer 1).
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 1) {
                    stream.skipBytes(dataSkip);
                }
                for (int layer = 0; layer < 2; layer++) {
                    if (pass == 0) {
                        // Both layers get tileTotal slots on the first pass so that pass 1 can
                        // fill the upper part.
                        this.tileData[layer] = new short[this.tileTotal][][];
                    }
                    for (int tile = (pass == 0) ? 0 : this.splitIndex;
                         tile < ((pass == 0) ? this.splitIndex : this.tileTotal); tile++) {

                        // A tile starts with its entry count.
                        this.tileData[layer][tile] = new short[stream.readUnsignedByte()][];
                        for (int k = 0; k < this.tileData[layer][tile].length; k++) {
                            // The entry header's upper seven bits give the field count and its low
                            // bit the field width: header 7 means three 16-bit fields and header 6
                            // means three signed bytes.
                            int readUnsignedByte = stream.readUnsignedByte();
                            this.tileData[layer][tile][k] = new short[readUnsignedByte >> 1];
                            for (int n = 0; n < this.tileData[layer][tile][k].length; n++) {
                                if ((readUnsignedByte & 1) != 0) {
                                    this.tileData[layer][tile][k][n] = stream.readShort();
                                } else {
                                    this.tileData[layer][tile][k][n] = stream.readByte();
                                }
                            }
                        }
                    }
                }
            }

            // Every tile starts armed after a successful load.
            this.tileVisible = new boolean[this.tileTotal];
            for (int i = 0; i < this.tileTotal; i++) {
                this.tileVisible[i] = true;
            }

            this.loadedIndex = index;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The stream is closed whether or not the read succeeded.
        try {
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Map script engine: walks tileData, checking conditions (codes 0-26) and applying effects
     * (codes 1-36).
     */
    private final void applyScripts() {
        // Effect 14 sets this to let the loop go on past a fired tile; otherwise the first tile
        // that fires ends the call.
        int continueTiles = 0;
        int playerIdle = 1;

        // playerIdle does not stop the scripts; it only decides whether idleCount grows or resets.
        // idleCount counts consecutive calls with no dialog, no queued state, no reward animation
        // and no busy object.
        if (MapScene.inRoom) playerIdle = 0;
        if (this.pendingAfterLine >= 0) playerIdle = 0;
        if (MapScene.pendingState >= 0) playerIdle = 0;
        if (MapScene.rewardActive) playerIdle = 0;

        // Objects 0 to 13 on the player's map in modes 3, 5, 8 or 10 count as busy and keep
        // idleCount at 0.
        int i = 14;
        while (--i >= 0) {
            Actor actor;
            if (((actor = Actor.objects[i]).mode == 3 || actor.mode == 5
                 || ((actor.mode == 10 ? 1 : 0) | (actor.mode == 8 ? 1 : 0)) != 0)
                && MapScene.playerMap == actor.mapIndex) {
                playerIdle = 0;
                break;
            }
        }

        if (playerIdle != 0) {
            this.idleCount++;
        } else {
            this.idleCount = 0;
        }

        try {
            // Tiles are tried in index order, and disarmed tiles are skipped. All conditions of a
            // tile must hold; the first failing one stops the check, and unknown codes pass.
            for (int tile = 0; tile < this.tileTotal; tile++) {
                if (this.tileVisible[tile]) {
                    boolean ok = true;

                    // ---- Condition checking ----
                    short[][] conds = this.tileData[0][tile];
                    for (int c = 0; c < conds.length; c++) {
                        switch (conds[c][0]) {
                            // Code 0 never holds, so a tile with it in its conditions cannot fire.
                            case 0:
                                ok = false;
                                break;
                            case 2:
                                if (MapScene.inRoom && MapScene.targetIndex == conds[c][1]) {
                                    // pass
                                } else {
                                    ok = false;
                                }
                                break;
                            case 3:
                                // For codes 3 and 4, field 1 picks the value, field 3 is the
                                // operand and field 2 the operator for compareValues.
                                ok = compareValues(Actor.pathBuffer[conds[c][1]],
                                                   conds[c][3], conds[c][2]);
                                break;
                            case 4:
                                ok = compareValues(Actor.mapValues[conds[c][1]],
                                                   conds[c][3], conds[c][2]);
                                break;
                            case 5:
                                if (MapScene.currentMap != conds[c][1]) {
                                    ok = false;
                                }
                                break;
                            case 6:
                                if (!MapScene.inRoom) {
                                    ok = false;
                                }
                                break;
                            case 7:
                                if (this.varBytes[conds[c][1]] != conds[c][2]) {
                                    ok = false;
                                }
                                break;
                            case 8:
                                if (!Actor.objects[conds[c][1]].arrived) {
                                    ok = false;
                                }
                                break;
                            case 14:
                                // The referenced tile index is relative to the tile's own section,
                                // so with splitIndex 10 a per-index tile naming tile 1 tests tile
                                // 11. The condition holds only when that tile is disarmed.
                                if (tile < this.splitIndex
                                    ? this.tileVisible[conds[c][1]]
                                    : this.tileVisible[conds[c][1] + this.splitIndex]) {
                                    ok = false;
                                }
                                break;
                            case 15:
                                // Holds once the timer's deadline is at or before this tick's
                                // time; a cleared timer (0) always holds.
                                if (this.timers[conds[c][1]] > this.lastTickMillis) {
                                    ok = false;
                                }
                                break;
                            case 16:
                                if (Actor.objects[conds[c][1]].mapIndex != conds[c][2]) {
                                    ok = false;
                                }
                                break;
                            case 17:
                                // Holds only when the tile just before this one has already fired,
                                // which chains tiles in order.
                                if (this.tileVisible[tile - 1]) {
                                    ok = false;
                                }
                                break;
                            case 18:
                                if (MiniGame.mode == conds[c][1] && MiniGame.paused) {
                                    // pass
                                } else {
                                    ok = false;
                                }
                                break;
                            case 19:
                                if (MiniGame.won && MiniGame.paused) {
                                    // pass
                                } else {
                                    ok = false;
                                }
                                break;
                            case 20:
                                if (!MiniGame.won && MiniGame.paused) {
                                    // pass
                                } else {
                                    ok = false;
                                }
                                break;
                            case 21:
                                boolean match = false;
                                // Holds when the active trigger has kind field 1 and first
                                // argument field 2.
                                if (this.activeTrigger >= 0
                                    && mapScripts[MapScene.currentMap][this.activeTrigger][0] == conds[c][1]
                                    && mapScripts[MapScene.currentMap][this.activeTrigger][5] > 0
                                    && mapScripts[MapScene.currentMap][this.activeTrigger][6] == conds[c][2]) {
                                    match = true;
                                }
                                ok = match;
                                break;
                            case 23:
                                int count = MapScene.choiceCount;
                                // After forceExit the count compares as 3, one past the largest
                                // stored value.
                                if (MapScene.forceExit) count = 3;
                                ok = compareValues(count, conds[c][2], conds[c][1]);
                                break;
                            case 24:
                                // Needs at least three idle calls in a row, counting this one.
                                if (this.idleCount < 3) ok = false;
                                break;
                            // For codes 23 and 25, field 1 is the operator and field 2 the
                            // operand.
                            case 25:
                                ok = compareValues(BrakCanvas.settings[7],
                                                   conds[c][2], conds[c][1]);
                                break;
                            case 26:
                                ok = false;
                                break;
                            default:
                                break;
                        }
                        if (!ok) break;
                    }

                    if (!ok) continue;

                    // ---- Effects ----
                    this.tileVisible[tile] = false;
                    short[][] effects = this.tileData[1][tile];
                    for (int e = 0; e < effects.length; e++) {
                        switch (effects[e][0]) {
                            case 1: { // openMessage
                                // The message id adds the effect argument to a base. A shared tile
                                // with argument 5 opens string 74 + 5 = 79; a per-index tile with
                                // settings[7] 0 uses scriptBaseA[1], giving 88 + 5 = 93.
                                int slot = (tile < this.splitIndex) ? 0 : BrakCanvas.settings[7] + 1;
                                openMessage(effects[e][1] + scriptBaseA[slot]);
                                break;
                            }
                            case 2: // unhide tile
                                this.tileVisible[tile] = true;
                                break;
                            case 5: // varBytes[effects[x][1]] = effects[x][2]
                                this.varBytes[effects[e][1]] = (byte) effects[e][2];
                                break;
                            case 6: // setTile(objects[effects[x][1]], effects[x][2], effects[x][3])
                                Actor.objects[effects[e][1]].setTile(effects[e][2], effects[e][3]);
                                break;
                            case 7: // placeOnMap; player changing map starts a fade
                                Actor.objects[effects[e][1]].placeOnMap(effects[e][2], effects[e][3], effects[e][4]);
                                // Moving object 0 to another map starts a fade into setup. If a
                                // state is already queued, the fade is chained to run when the
                                // dialog closes instead of replacing it.
                                if (effects[e][1] == 0 && effects[e][2] != MapScene.currentMap) {
                                    MapScene.currentMap = effects[e][2];
                                    this.afterFadeState = STATE_SETUP;
                                    if (MapScene.pendingState >= 0) {
                                        this.pendingAfterLine = STATE_FADE;
                                    } else {
                                        MapScene.pendingState = STATE_FADE;
                                    }
                                }
                                break;
                            case 9: { // move to map entry
                                // The target pixel is the entry tile's screen corner plus (18, 9).
                                // Entry tile (2, 1) gives tileToScreen (0, 9), so the object heads
                                // for (18, 18) in mode 3 and condition 8 waits for arrived.
                                int[] pos = MapScene.tileToScreen(
                                    MapScene.mapEntryX[effects[e][2]],
                                    MapScene.mapEntryY[effects[e][2]]);
                                Actor actor = Actor.objects[effects[e][1]];
                                actor.params[0] = pos[0] + 18;
                                actor.params[1] = pos[1] + 9;
                                actor.params[3] = effects[e][3];
                                actor.mode = 3;
                                actor.arrived = false;
                                break;
                            }
                            case 13: // turnTo
                                Actor.objects[effects[e][1]].turnTo(effects[e][2]);
                                break;
                            case 14: // continue with the next tiles
                                continueTiles = 1;
                                break;
                            case 17: { // mode 5
                                Actor actor = Actor.objects[effects[e][1]];
                                actor.mode = 5;
                                actor.params[1] = 1;
                                actor.params[2] = 0;
                                break;
                            }
                            case 18: // setObjectMode
                                Actor.objects[effects[e][1]].mode = effects[e][2];
                                break;
                            case 19: { // setTimer
                                int slot = effects[e][1];
                                // Condition 15 on this slot passes once effects[e][2] milliseconds
                                // have gone by.
                                this.timers[slot] = this.lastTickMillis + effects[e][2];
                                break;
                            }
                            case 20: // startMiniGame
                                MiniGame.mode = effects[e][1];
                                // Actor.slotValues now aliases valueTable[mode], as in updateTrigger.
                                Actor.slotValues = Actor.valueTable[effects[e][1]];
                                // The mini-game starts on the next play tick, or after the dialog
                                // closes when a state is already queued.
                                if (MapScene.pendingState < 0) {
                                    MapScene.pendingState = STATE_MINIGAME;
                                } else {
                                    this.pendingAfterLine = STATE_MINIGAME;
                                }
                                break;
                            case 21: // resumeMiniGame
                                MiniGame.paused = false;
                                break;
                            case 22: // changeObjectKind
                                Actor.objects[effects[e][1]].mapIndex = effects[e][2];
                                if (effects[e][2] != MapScene.playerMap
                                    && Actor.objects[effects[e][1]].sprite != null
                                    && effects[e][1] < 11) {
                                }
                                break;
                            case 23: // settings[7]
                                // Changing settings[7] disarms the per-index tiles of the old
                                // value. loadedIndex no longer matches, so the next runSetup step
                                // 17 loads the new tables.
                                BrakCanvas.settings[7] = effects[e][1];
                                this.clearTimers();
                                break;
                            case 24: { // set one bit of saveData[0]
                                // Writes effects[e][2] into bit effects[e][1] after clearing it:
                                // bit 3 with value 1 first clears bit 3, then ORs in 8.
                                int mask = ~(1 << effects[e][1]);
                                BrakCanvas.saveData[0] = BrakCanvas.saveData[0] & mask;
                                BrakCanvas.saveData[0] = BrakCanvas.saveData[0]
                                    | (effects[e][2] << effects[e][1]);
                                break;
                            }
                            case 25: { // set bit of saveData[1] (all bits if negative)
                                if (effects[e][1] < 0) {
                                    BrakCanvas.saveData[1] = -1;
                                } else {
                                    BrakCanvas.saveData[1] = BrakCanvas.saveData[1]
                                        | (1 << effects[e][1]);
                                }
                                break;
                            }
                            case 26: // setSpecialFlag
                                // Object 23 appears on the player's map when its moveFlag equals
                                // the flag being set.
                                BrakCanvas.saveData[2] = BrakCanvas.saveData[2]
                                    | (1 << effects[e][1]);
                                if (Actor.objects[23].moveFlag == effects[e][1]) {
                                    Actor.objects[23].mapIndex = MapScene.playerMap;
                                }
                                break;
                            case 27: // endInteraction
                                MapScene.inRoom = false;
                                break;
                            case 28: // endEncounter
                                // endChoice then keeps choiceCount at most 2 and returns to play.
                                MapScene.choiceCount = effects[e][1];
                                this.endChoice();
                                break;
                            case 29: // fade to new game
                                this.afterFadeState = STATE_NEW_GAME;
                                if (MapScene.pendingState >= 0) {
                                    this.pendingAfterLine = STATE_FADE;
                                } else {
                                    MapScene.pendingState = STATE_FADE;
                                }
                                break;
                            case 30: // setCounterVisible
                                MapScene.textEnabled = effects[e][1] != 0;
                                break;
                            case 31: // Actor.valueTable[...] = value
                                // slotMapA shifts the slot down by one, so {31, 2, 3, 7} writes 7
                                // to valueTable[2][2].
                                Actor.valueTable[effects[e][1]][MapScene.slotMapA[effects[e][2]]] = effects[e][3];
                                break;
                            case 33: // BrakCanvas.saveData[7] = val
                                BrakCanvas.saveData[7] = effects[e][1];
                                break;
                            case 34: // currentAct = val
                                MapScene.currentAct = effects[e][1];
                                break;
                            case 36: // clearSpecialFlag
                                // Object 23 leaves the map when its moveFlag equals the flag being
                                // cleared.
                                BrakCanvas.saveData[2] = BrakCanvas.saveData[2]
                                    & ~(1 << effects[e][1]);
                                if (Actor.objects[23].moveFlag == effects[e][1]) {
                                    Actor.objects[23].mapIndex = -1;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Without effect 14 at most one tile fires per call, so a chain of tiles
                    // spreads over successive ticks.
                    if (continueTiles == 0) return;
                    continueTiles = 0;
                }
            }
        } catch (Exception ex) {
            // silently catch
        }
    }

    /**
     * Compares a and b for a script condition.
     * op=0: a<b, op=1: a==b, op=2: a>b, others: a!=b
     */
    private static boolean compareValues(int a, int b, int op) {
        // Operator values 0, 1 and 2 are tested first; any other value means inequality.
        if (op == 0) {
            return a < b;
        }
        if (op == 1) {
            return a == b;
        }
        if (op == 2) {
            return a > b;
        }
        return a != b;
    }


    /**
     * Acts on a single confirm press (inputFlags exactly 0x10) for the active prompt: it enters a
     * room for choices 2 and 5, starts a mini-game for choice 3, or leaves the map for choice 1.
     * It does nothing during a forced exit, while the player is moving, or before idleCount
     * reaches 3.
     */
    private final void checkMenuInput() {
        if (MapScene.activeChoice < 0) {
            return;
        }
        if (MapScene.inputFlags == 0) {
            return;
        }
        if (MapScene.forceExit) {
            return;
        }
        if (Actor.objects[0].mode != 0) {
            return;
        }
        if (this.idleCount < 3) {
            // A confirm that comes too early cancels an interaction instead of acting.
            MapScene.inRoom = false;
            return;
        }

        // Any other key combination is ignored here and left in inputFlags for later handlers.
        if (MapScene.inputFlags == 0x10) {
            MapScene.inputFlags = 0;
            if (MapScene.activeChoice == 2 || MapScene.activeChoice == 5) {
                MapScene.inRoom = true;
            }

            if (MapScene.activeChoice == 3) {
                // The mini-game mode is the trigger's first argument.
                MiniGame.mode = mapScripts[MapScene.currentMap][this.activeTrigger][6];
                setState(STATE_MINIGAME);
                return;
            }

            if (MapScene.activeChoice == 1 && this.activeTrigger >= 0) {
                // A map id argument fades to setup on that map. previousMap is recorded so that
                // loadRoom places the player at the kind-1 trigger leading back to this map.
                if (mapScripts[MapScene.currentMap][this.activeTrigger][6] != -56) {
                    // change map connection
                    BrakCanvas.settings[6] = 1;
                    MapScene.previousMap = MapScene.currentMap;
                    MapScene.currentMap = mapScripts[MapScene.currentMap][this.activeTrigger][6];
                    Actor.player.mapIndex = MapScene.playerMap;
                    this.afterFadeState = STATE_SETUP;
                    MapScene.pendingState = STATE_FADE;
                    return;
                }
                // The -56 argument goes through STATE_LOAD, which runs garbage collection and
                // opens the map list.
                setState(STATE_LOAD);
            }
        }
    }

    // Moves the camera to the focus object and sorts the visible actors by y.
    private void sortActors() {
        // Centres the camera on the focus object: with pixelX 200 and midX 88, cameraX becomes 200
        // - 88 - 18 = 94.
        if (MapScene.focusSlot >= 0) {
            MapScene.cameraX = Actor.objects[MapScene.focusSlot].pixelX - BrakCanvas.midX - 18;
            MapScene.cameraY = Actor.objects[MapScene.focusSlot].pixelY - BrakCanvas.midY - 18;
        }
        this.sortedCount = 0;
        int i = 30;
        while (--i >= 0) {
            Actor actor;
            // Actors on the player's map are listed when they have a sprite; a typeId 23 actor is
            // listed only during play or a full redraw.
            if ((actor = Actor.objects[i]).mapIndex == MapScene.playerMap
                && (actor.typeId == 23 ? (state == STATE_PLAY || this.redrawNeeded) : actor.sprite != null)) {
                this.sortedActors[this.sortedCount] = i;
                this.sortedCount = this.sortedCount + 1;
                // Bit 1 tells drawMap that this cell has an actor to draw.
                tileFlags[actor.tileX][actor.tileY] |= 2;
            }
        }
        // Pairwise swaps leave the list in ascending pixelY, so later entries are drawn on top; a
        // typeId 23 entry is always swapped toward the front.
        if (this.sortedCount > 1) {
            Actor[] objs = Actor.objects;
            int remaining = this.sortedCount;
            while (--remaining >= 0) {
                int j = remaining;
                while (--j >= 0) {
                    if (objs[this.sortedActors[remaining]].pixelY < objs[this.sortedActors[j]].pixelY
                        || objs[this.sortedActors[remaining]].typeId == 23) {
                        int temp = this.sortedActors[remaining];
                        this.sortedActors[remaining] = this.sortedActors[j];
                        this.sortedActors[j] = temp;
                    }
                }
            }
        }
    }

    /**
     * Runs one tick of the current state with elapsed milliseconds since the last one. States move
     * on only through setState, either directly or through the pendingState queue that STATE_PLAY
     * drains.
     */
    public final void update(int elapsed) {
        this.frameDelta = elapsed;
        // Script timers compare against this timestamp, so it is taken before anything else runs.
        this.lastTickMillis = System.currentTimeMillis();

        switch (state) {
            case STATE_PRESETUP:
            case STATE_SETUP:
            case STATE_SETUP_ALT:
            case STATE_NEW_GAME:
                // All four setup states share the step pipeline; setState only chose the starting
                // step. startMode 2 uses the alternate pipeline.
                if (BrakCanvas.startMode == 2) {
                    this.runSetupAlt();
                } else {
                    this.runSetup();
                }
                break;

            case STATE_MINIGAME:
                if (MiniGame.mode == 2 || MiniGame.mode == 1 || MiniGame.mode == 4) {
                    this.sortActors();
                }
                // The mini-game reads the same key state and argument that MapScene receives.
                MiniGame.keyState = MapScene.inputFlags;
                MiniGame.keyCode = MapScene.inputArg;
                MiniGame.update(elapsed);
                break;

            case STATE_LOAD:
                this.collectGarbage();
                break;

            case STATE_FREEZE:
                // paint counts frames in stepCounter, so the freeze ends after three frames have
                // been drawn.
                if (this.stepCounter > 2) {
                    if (this.deferredState > 0) {
                        this.setState(this.deferredState);
                        this.deferredState = 0;
                    } else {
                        this.setState(STATE_PLAY);
                    }
                }
                break;

            case STATE_FADE:
                // The bars grow by elapsed / 8 px per tick (elapsed 80 adds 10) and stop at
                // centerY; the tick after they reach it enters afterFadeState.
                if (this.transitionFrames < BrakCanvas.centerY) {
                    this.transitionFrames = this.transitionFrames + (elapsed >> 3);
                    if (this.transitionFrames > BrakCanvas.centerY) {
                        this.transitionFrames = BrakCanvas.centerY;
                    }
                } else {
                    this.setState(this.afterFadeState);
                }
                break;

            case STATE_PAUSE:
                // Without the back key STATE_PAUSE falls through into the STATE_QUIT_CONFIRM handler, so
                // both share option navigation. Back from pause resumes play, or returns to the
                // map list when pendingExit is set.
                if ((MapScene.inputFlags & 0x100) != 0) {
                    MapScene.inputFlags = 0;
                    if (MapScene.pendingExit) {
                        this.setState(STATE_MAP_LIST);
                        return;
                    }
                    this.setState(STATE_PLAY);
                    return;
                }
            case STATE_QUIT_CONFIRM:
                if ((MapScene.inputFlags & 0x100) != 0) {
                    MapScene.inputFlags = 0;
                    this.setState(STATE_PAUSE);
                } else if ((MapScene.inputFlags & 2) != 0) {
                    // Down moves to the next option and wraps to the first.
                    this.optionIndex = this.optionIndex + 1;
                    if (this.optionIndex >= this.optionCount) {
                        this.optionIndex = 0;
                    }
                } else if ((MapScene.inputFlags & 1) != 0) {
                    // Up moves to the previous option and wraps to the last.
                    this.optionIndex = this.optionIndex - 1;
                    if (this.optionIndex < 0) {
                        this.optionIndex = this.optionCount - 1;
                    }
                } else if ((MapScene.inputFlags & 0x10) != 0 || (MapScene.inputFlags & 0x40) != 0) {
                    // Option 34 resumes; it leads back to the map list when the pause was opened
                    // from there.
                    if (this.optionIds[this.optionIndex] == 34) {
                        if (MapScene.pendingExit) {
                            this.setState(STATE_MAP_LIST);
                        } else {
                            this.setState(STATE_PLAY);
                        }
                    } else if (this.optionIds[this.optionIndex] == 62) {
                        this.setState(STATE_OBJECTIVE);
                    } else if (this.optionIds[this.optionIndex] == 56) {
                        this.setState(STATE_STATS);
                    } else if (this.optionIds[this.optionIndex] == 23
                               || this.optionIds[this.optionIndex] == 24) {
                        // toggle sound
                        BrakCanvas.settings[0] = BrakCanvas.settings[0] ^ 1;
                        // The label id follows the new setting, 23 + settings[0], and the setting
                        // is saved at once.
                        this.optionIds[this.optionIndex] = 23 + BrakCanvas.settings[0];
                        BrakCanvas.saveConfig(false);
                        if (BrakCanvas.settings[0] != 0) {
                            BrakCanvas.scheduleSound(5, false);
                        }
                    } else if (this.optionIds[this.optionIndex] == 15) {
                        this.setState(STATE_HELP);
                    } else if (this.optionIds[this.optionIndex] == 27
                               && this.idleCount >= 3) {
                        this.setState(STATE_QUIT_CONFIRM);
                    } else if (this.optionIds[this.optionIndex] == 26) {
                        this.setState(STATE_PAUSE);
                    } else if (this.optionIds[this.optionIndex] == 25) {
                        this.setState(STATE_QUIT);
                    }
                }
                // Any key is consumed here, so holding a key does not repeat the action.
                MapScene.inputFlags = 0;
                break;

            case STATE_ENTER_ZONE:
                // The bars shrink each tick; once transitionFrames drops below 0 the zone is open.
                if (this.transitionFrames < 0) {
                    if (BrakCanvas.measuringPass) {
                        BrakCanvas.measuringPass = false;
                        // measuredTime and measuredTicks have summed elapsed time and ticks over
                        // the measuring pass, so slowDevice is set when the average tick took longer
                        // than slowTickLimit. The zone is then entered again at normal speed.
                        BrakCanvas.slowDevice = (BrakCanvas.measuredTime / BrakCanvas.measuredTicks) > BrakCanvas.slowTickLimit;
                        this.setState(STATE_ENTER_ZONE);
                    } else {
                        this.setState(STATE_PLAY);
                    }
                } else {
                    if (BrakCanvas.measuringPass) {
                        BrakCanvas.measuredTicks = BrakCanvas.measuredTicks + 1;
                        BrakCanvas.measuredTime += this.frameDelta;
                    }
                    this.sortActors();
                    if (BrakCanvas.measuringPass) {
                        // During the measuring pass the bars shrink by elapsed / 2 instead of
                        // elapsed / 8, four times faster.
                        this.transitionFrames = this.transitionFrames - (elapsed >> 1);
                    } else {
                        this.transitionFrames = this.transitionFrames - (elapsed >> 3);
                    }
                }
                break;

            case STATE_HELP:
                if ((MapScene.inputFlags & 0x100) != 0) {
                    // Back returns to the pause menu; the text is drawn from the start the next
                    // time help opens.
                    this.setState(STATE_PAUSE);
                }
                // The 0x40 flag pauses or resumes scrolling.
                if ((MapScene.inputFlags & 0x40) != 0) {
                    this.redrawNeeded = true;
                    if (this.scrollSpeed != 0) {
                        this.scrollSpeed = 0;
                    } else {
                        this.scrollSpeed = BrakCanvas.animSpeed;
                    }
                }
                // textProgress is in 1/256 of a character, as drawBox shifts it by 8; holding
                // confirm or down adds twice as much again. Example: scrollSpeed 4 and elapsed 64
                // add 256, one character.
                this.textProgress = this.textProgress + elapsed * this.scrollSpeed;
                // With neither confirm nor down held, input is cleared; while one is held the
                // flags stay set so the faster speed continues.
                if ((MapScene.inputFlags & 0x10) == 0 && (MapScene.inputFlags & 2) == 0) {
                    MapScene.inputFlags = 0;
                } else {
                    this.textProgress = this.textProgress + (elapsed * this.scrollSpeed << 1);
                }
                break;

            case STATE_QUIT:
                // Quitting counts in saveData[6] and saves progress before the resources are
                // dropped and the canvas leaves for state 32.
                BrakCanvas.saveData[6]++;
                BrakCanvas.saveProgress();
                this.releaseResources();
                this.screen.changeState(32);
                break;

            case STATE_OBJECTIVE:
                if ((MapScene.inputFlags & 0x100) != 0 || (MapScene.inputFlags & 0x10) != 0) {
                    this.setState(STATE_PAUSE);
                }
                break;

            case STATE_STATS:
                if ((MapScene.inputFlags & 0x100) != 0 || (MapScene.inputFlags & 0x40) != 0) {
                    this.setState(STATE_PAUSE);
                }
                break;

            case STATE_GAME_OVER:
            case STATE_MAP_LIST:
                // Keys other than confirm (0x10) and 0x40 reach this branch. Back from game over
                // opens the map list for map 7; back from the map list opens pause with
                // pendingExit set.
                if ((MapScene.inputFlags & 0x10) == 0 && (MapScene.inputFlags & 0x40) == 0) {
                    if ((MapScene.inputFlags & 0x100) != 0) {
                        if (state == STATE_GAME_OVER) {
                            MapScene.currentMap = 7;
                            this.setState(STATE_MAP_LIST);
                        } else {
                            MapScene.pendingExit = true;
                            this.setState(STATE_PAUSE);
                        }
                    }
                } else if (state == STATE_MAP_LIST) {
                    // Choosing a row loads the map at mapOrder[menuSlots[menuCursor]]. previousMap
                    // -56 makes loadRoom place the player at the kind-1 trigger whose argument is
                    // -56.
                    MapScene.previousMap = MapScene.currentMap;
                    if (MapScene.mapOrder[MapScene.menuCursor] != 7) {
                        MapScene.previousMap = -56;
                        MapScene.currentMap = MapScene.mapOrder[MapScene.menuSlots[MapScene.menuCursor]];
                        Actor.player.mapIndex = MapScene.currentMap;
                        this.setState(STATE_SETUP);
                        break;
                    }
                    this.setState(STATE_GAME_OVER);
                    break;
                }
                this.moveCursor();
                break;

            case STATE_PLAY:
                // The map's track replaces the current one once sound 2 is no longer loaded.
                if (this.musicPending && !BrakCanvas.isSoundLoaded(2)) {
                    BrakCanvas.unloadSound(this.currentBgm);
                    this.currentBgm = MapScene.bgmIds[MapScene.currentMap];
                    BrakCanvas.loadSound(this.currentBgm, -1, -1);
                    BrakCanvas.scheduleSound(this.currentBgm, true);
                    this.musicPending = false;
                }
                // A back press alone (flags exactly 256) opens pause instead of running the tick.
                if (MapScene.inputFlags != 256) {
                    Actor.updateAll(elapsed);
                    if (MapScene.pendingState != STATE_FADE) {
                        this.sortActors();
                    }
                    // Order matters: actors move before sorting, the trigger is matched at the new
                    // position, and confirm is handled for that trigger.
                    this.updateTrigger();
                    this.checkMenuInput();
                    // A state queued by the dialog, a trigger or the previous tick's scripts is
                    // entered now, and the scripts wait until play resumes.
                    if (MapScene.pendingState >= 0) {
                        this.setState(MapScene.pendingState);
                        MapScene.pendingState = -1;
                        return;
                    }
                    this.applyScripts();
                    // When the interaction's target object is not persistent, a message opens and
                    // mini-game mode 2 follows when it closes.
                    if (MapScene.inRoom && !Actor.objects[MapScene.targetIndex].persistent) {
                        MapScene.inRoom = false;
                        this.openMessage(penaltyBase + (MapScene.targetIndex - 1));
                        MiniGame.mode = 2;
                        this.pendingAfterLine = STATE_MINIGAME;
                    }
                } else {
                    MapScene.inputFlags = 0;
                    this.setState(STATE_PAUSE);
                }

                if (MapScene.rewardActive) {
                    MapScene.rewardTimer = MapScene.rewardTimer + elapsed;
                    // The animation lasts 1200 ms per counted slot plus 1200 ms; rewardCount 2
                    // ends it after 3600 ms.
                    if (MapScene.rewardTimer > 1200 * (MapScene.rewardCount + 1)) {
                        MapScene.rewardActive = false;
                        MapScene.rewardTimer = 0;
                    }
                }
                break;

            case STATE_SHOW_MESSAGE:
                // While a message is shown, actors on the map keep animating in place; moveFlag 1
                // holds the frame still.
                this.sortActors();
                for (int i = 0; i < 30; i++) {
                    Actor actor;
                    if ((actor = Actor.objects[i]).sprite != null
                        && actor.mapIndex == MapScene.playerMap) {
                        if (actor.moveFlag != 1) {
                            actor.animTime = actor.animTime + elapsed;
                        }
                        actor.frame = actor.sprite.getFrameIndex(actor.sequenceIndex, actor.animTime);
                    }
                }
                break;

            default:
                break;
        }

        // Confirm is dropped after a play tick so that holding it does not fire again on the next
        // tick.
        if ((MapScene.inputFlags & 0x10) != 0 && state == STATE_PLAY) {
            MapScene.inputFlags = MapScene.inputFlags & ~0x10;
        }
    }

    /**
     * Splits text into lines. '<' followed by a digit sets the portrait style and '>' followed by
     * a digit sets the colour index for the line that starts there, and either marker also ends
     * any pending text as a line. A backslash followed by 'n' ends a line and copies the style to
     * the next one. "<1Hi\nthere" gives lines "Hi" and "there", both with style 1 and white text.
     */
    private void parseMessage(String text) {
        // Every line starts with no portrait (-1) and white text.
        this.lineStyles = new int[slotCount][2];
        for (int i = 0; i < slotCount; i++) {
            this.lineStyles[i][0] = -1;
            this.lineStyles[i][1] = 0xffffff;
        }
        this.lines = new String[32];
        this.lineCount = 0;
        StringBuffer buffer = new StringBuffer(64);

        for (int i = 0; i < text.length(); i++) {
            char ch;
            if ((ch = text.charAt(i)) == '<' || ch == '>') {
                if (buffer.length() != 0) {
                    this.lines[this.lineCount] = buffer.toString();
                    this.lineCount++;
                    buffer.delete(0, buffer.length());
                }
                // The character after a marker is read as one decimal digit.
                i++;
                int digit = Character.digit(text.charAt(i), 10);
                if (ch == '<') {
                    this.lineStyles[this.lineCount][0] = digit;
                } else {
                    this.lineStyles[this.lineCount][1] = messageColors[digit];
                }
            } else if (ch == '\\') {
                char next;
                // A backslash that is not followed by 'n' is dropped.
                if ((next = text.charAt(i + 1)) == 'n') {
                    i++;
                    this.lines[this.lineCount] = buffer.toString();
                    this.lineCount++;
                    buffer.delete(0, buffer.length());
                    this.lineStyles[this.lineCount] = this.lineStyles[this.lineCount - 1];
                }
            } else {
                buffer.append(ch);
            }
        }
        // Whatever text is left becomes the last line, so a message always has at least one line,
        // possibly empty.
        this.lines[this.lineCount] = buffer.toString();
        this.lineCount++;
        this.lineIndex = 0;
    }

    /**
     * Draws the screen for the current state.
     */
    public final void paint(Graphics graphics) {
        // Draws the frame for the current state. STATE_FREEZE and drawDialog also advance state
        // from here, and paint records peak heap use after drawing.
        switch (state) {
            case STATE_PRESETUP:
            case STATE_SETUP:
            case STATE_SETUP_ALT:
            case STATE_NEW_GAME:
            case STATE_LOAD:
                this.drawLoading(graphics);
                break;
            case STATE_MINIGAME:
                // The map under a mini-game is redrawn only in mode 4, after a won and finished
                // mode 1, or when the mini-game marks itself dirty.
                if (MiniGame.mode == 4
                    || (MiniGame.mode == 1 && MiniGame.finished && MiniGame.won)
                    || MiniGame.dirty) {
                    MiniGame.dirty = false;
                    this.sortActors();
                    this.drawMap(graphics);
                }
                MiniGame.paint(graphics);
                break;
            case STATE_FREEZE: {
                // STATE_FREEZE ends once this count passes 2.
                this.stepCounter++;
                BrakCanvas.drawText(graphics, BrakCanvas.getString(32),
                    BrakCanvas.midX, BrakCanvas.midY, 1);
                break;
            }
            case STATE_FADE:
                graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
                graphics.setColor(0);
                // Two black bars of height transitionFrames close in from the top and bottom
                // edges.
                graphics.fillRect(0, 0, BrakCanvas.screenWidth, this.transitionFrames);
                graphics.fillRect(0, BrakCanvas.screenHeight - this.transitionFrames,
                    BrakCanvas.screenWidth, this.transitionFrames);
                break;
            case STATE_PAUSE:
            case STATE_HELP:
            case STATE_QUIT_CONFIRM:
            case STATE_OBJECTIVE:
            case STATE_STATS: {
                // fontHeight is put back afterwards so the page drawing cannot change it for later
                // frames.
                int savedFont = BrakCanvas.fontHeight;
                this.drawBox(graphics, 5, 0, 0,
                    BrakCanvas.contentWidth - 1, BrakCanvas.contentHeight - 1);
                BrakCanvas.fontHeight = savedFont;
                break;
            }
            case STATE_ENTER_ZONE:
                // The measuring pass draws only the loading text on black, not the map.
                if (BrakCanvas.measuringPass) {
                    BrakCanvas.fillScreen(graphics, 0);
                    BrakCanvas.drawText(graphics,
                        BrakCanvas.getString(32),
                        BrakCanvas.midX,
                        BrakCanvas.midY - BrakCanvas.fontHeight, 1);
                } else if (MapScene.textEnabled) {
                    this.drawMap(graphics);
                    drawCounter(graphics);
                }
                graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, BrakCanvas.screenWidth, this.transitionFrames);
                graphics.fillRect(0, BrakCanvas.screenHeight - this.transitionFrames,
                    BrakCanvas.screenWidth, this.transitionFrames);
                break;
            case STATE_QUIT:
                BrakCanvas.fillScreen(graphics, 0);
                break;
            case STATE_GAME_OVER:
                this.drawMenu(graphics);
                break;
            case STATE_MAP_LIST:
                this.drawMenu(graphics);
                break;
            case STATE_PLAY:
                if (MapScene.textEnabled) {
                    this.drawMap(graphics);
                    this.drawEvents(graphics);
                } else {
                    BrakCanvas.fillScreen(graphics, 0);
                }
                drawCounter(graphics);
                break;
            case STATE_SHOW_MESSAGE:
                if (MapScene.textEnabled) {
                    if (this.redrawNeeded) {
                        this.drawMap(graphics);
                    }
                } else {
                    BrakCanvas.fillScreen(graphics, 0);
                }
                this.drawDialog(graphics);
                break;
            default:
                break;
        }
        // Records the largest used heap, total minus free memory, seen after any frame.
        if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()
            > peakMemory) {
            peakMemory = (int) (Runtime.getRuntime().totalMemory()
                - Runtime.getRuntime().freeMemory());
        }
    }

    /**
     * Draws the message panel with the current line and handles its keys. Confirm, 0x40 or down
     * shows the next page of three wrapped lines, or the next line after the last page; back
     * closes the dialog.
     */
    private final void drawDialog(Graphics graphics) {
        int advance = this.sticky ? 1 : 0;
        int lineStyle = this.lineStyles[this.lineIndex][0];

        // bottom panel
        graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
        int boxY = BrakCanvas.contentHeight - 55;
        // The panel background changes when the line has a non-white text colour.
        if (this.lineStyles[this.lineIndex][1] == 0xffffff) {
            graphics.setColor(3104878);
        } else {
            graphics.setColor(7233583);
        }
        graphics.fillRect(0, boxY, BrakCanvas.contentWidth, 55);

        int[] stripColors = new int[]{ 0, 16762155, 16772281, 16762155, 936803 };
        for (int row = 0; row < 5; row++) {
            graphics.setColor(stripColors[row]);
            graphics.drawLine(0, boxY + row, BrakCanvas.contentWidth, boxY + row);
        }

        // bottom bar
        graphics.setColor(537410);
        int bottomBarY = BrakCanvas.contentHeight - 14;
        graphics.fillRect(0, bottomBarY, BrakCanvas.contentWidth, 14);
        graphics.setColor(0);
        graphics.drawLine(0, bottomBarY, BrakCanvas.contentWidth, bottomBarY);

        // portrait (lineStyle > 0)
        int textX = 25;
        int panelTop = BrakCanvas.contentHeight - 55;
        // A portrait style above 0 draws the slotMapD object's sprite at the left and moves the
        // text 20 px right.
        if (lineStyle > 0) {
            Actor.objects[slotMapD[lineStyle]].sprite.drawFrame(graphics,
                5, BrakCanvas.contentHeight - 55 + 6,
                slotValues[slotMapD[lineStyle]]);
        } else {
            textX = 5;
        }

        graphics.setColor(this.lineStyles[this.lineIndex][1]);
        textX += 2;
        int textY = panelTop + 4;
        int textWidth = BrakCanvas.contentWidth - textX - 1;
        int textHeight = BrakCanvas.contentHeight - 14 - textY;
        int wrapCount = BrakCanvas.wrapText(this.lines[this.lineIndex], textWidth);

        // scrolling message text
        BrakCanvas.drawScrollingText(graphics, this.lines[this.lineIndex],
            textX, textY, textWidth, textHeight,
            textHeight + this.scrollOffset * (BrakCanvas.fontHeight - 2) + 2, 0);

        // A line of seven wrapped lines shows pages starting at 0, 3 and 6; at offset 6, 6 + 3 >=
        // 7, so the next press moves to the next line.
        if (this.scrollOffset + 3 >= wrapCount || wrapCount <= 3) {
            advance = 1;
        }

        if ((MapScene.inputFlags & 0x40) != 0
            || (MapScene.inputFlags & 0x10) != 0
            || (MapScene.inputFlags & 2) != 0
            || this.sticky) {
            MapScene.inputFlags = 0;
            if (advance != 0) {
                this.nextLine();
            } else {
                this.scrollOffset += 3;
            }
        } else if ((MapScene.inputFlags & 0x100) != 0) {
            MapScene.inputFlags = 0;
            // closeDialog hands any queued pendingAfterLine to pendingState, so a chained fade or
            // mini-game still follows.
            this.closeDialog();
            this.setState(STATE_PLAY);
        }

        this.screen.drawSoftKeys(graphics, 8, 9);
    }

    /**
     * Shows the next line of text, or returns to play.
     */
    private void nextLine() {
        // Each new line starts from its first page.
        this.scrollOffset = 0;
        this.lineIndex++;
        if (this.lineIndex >= this.lineCount) {
            this.closeDialog();
            this.setState(STATE_PLAY);
        }
    }

    /**
     * Ends the message, clears the lines and moves pendingAfterLine into pendingState so that
     * STATE_PLAY enters it on its next tick.
     */
    private void closeDialog() {
        MapScene.inRoom = false;
        BrakCanvas.clearArray(this.lines);
        this.lineCount = 0;
        this.lineIndex = 0;
        MapScene.pendingState = this.pendingAfterLine;
        this.pendingAfterLine = -1;
    }

    /**
     * Handles a mini-game result, success or failure.
     */
    public final void chooseOption(int choice, boolean success, boolean step) {
        // In startMode 2 mode, results go straight back to canvas state 32.
        if (BrakCanvas.startMode == 2) {
            this.releaseResources();
            BrakCanvas.loadConfig();
            this.screen.changeState(32);
            this.screen.menu.currentNode = 2;
            return;
        }
        // Pausing the mini-game lets script conditions 18 to 20 see its result.
        MiniGame.paused = true;
        BrakCanvas.settings[6] = 1;
        if (success) {
            if (choice == 2) {
                MapScene.rewardSlot = MapScene.targetIndex;
                int limit;
                // The gain is pathBuffer[slot - 1] less mapValues[slot], clamped to 0 to 5; step
                // adds one more while still under the gap. Example: 20 and 2 give 18, clamped to
                // 5, then 6 with step. targetIndex must be at least 1.
                MapScene.rewardAmount = (limit = Actor.pathBuffer[MapScene.rewardSlot - 1])
                    - Actor.mapValues[MapScene.rewardSlot];
                if (MapScene.rewardAmount > 5) {
                    MapScene.rewardAmount = 5;
                } else if (MapScene.rewardAmount < 0) {
                    MapScene.rewardAmount = 0;
                }
                // The step bonus applies only while the gain is still below the full gap.
                if (step && MapScene.rewardAmount < limit
                    - Actor.mapValues[MapScene.rewardSlot]) {
                    MapScene.rewardAmount++;
                }
                Actor.mapValues[MapScene.rewardSlot] += MapScene.rewardAmount;
                // mapValues never exceeds 99.
                if (Actor.mapValues[MapScene.rewardSlot] > 99) {
                    Actor.mapValues[MapScene.rewardSlot] = 99;
                }
                MapScene.bonusActive = true;
                MapScene.rewardCount = 1;
                MapScene.rewardActive = true;
            } else {
                MapScene.bonusActive = false;
                // A win applies the trigger's slot deltas, each one more with step.
                applySlotDeltas(true, step);
            }
        } else if (choice != 2) {
            MapScene.bonusActive = false;
            // A loss replaces each delta: nonnegative deltas become -1 and negative deltas become
            // 0.
            applySlotDeltas(false, step);
            // After a loss, each mapValues entry is capped by every pathBuffer value its mapFlags row
            // selects, and not below 0.
            for (int flagIndex = 0; flagIndex < 6; flagIndex++) {
                for (int valueIndex = 0; valueIndex < 4; valueIndex++) {
                    if (Actor.mapFlags[flagIndex][valueIndex]
                        && Actor.mapValues[flagIndex] > Actor.pathBuffer[valueIndex]) {
                        Actor.mapValues[flagIndex] = Actor.pathBuffer[valueIndex];
                        if (Actor.mapValues[flagIndex] < 0) {
                            Actor.mapValues[flagIndex] = 0;
                        }
                    }
                }
            }
        }
        // A failed choice 2 changes no values and returns to play.
        if (choice != 2) {
            MapScene.choiceCount++;
            this.endChoice();
            return;
        }
        this.setState(STATE_PLAY);
    }

    /**
     * Passing two encounters sets forceExit and keeps choiceCount at 2, the last valid titleIds
     * index.
     */
    private void endChoice() {
        if (MapScene.choiceCount > 2) {
            MapScene.forceExit = true;
            MapScene.choiceCount = 2;
        }
        this.setState(STATE_PLAY);
    }

    /**
     * Draws the isometric tile map row by row (ground, walls, objects and actors), then the
     * floating reward values.
     */
    private final void drawMap(Graphics graphics) {
        // Recomputes the draw list first so a full redraw includes actors in their current cells.
        if (this.redrawNeeded) {
            this.sortActors();
        }

        // An open door flashes the whole screen white during the upper half of each 256 ms
        // interval of the system clock.
        if (Actor.doorOpen && (System.currentTimeMillis() & 255L) > 128L) {
            BrakCanvas.fillScreen(graphics, 16777215);
            return;
        }

        try {
            // The area covered extends 108 px below and 72 px right of the content so that tall
            // sprites at the edges still get drawn.
            int bottom = BrakCanvas.contentHeight + 108;
            int right = BrakCanvas.contentWidth + 72;
            // The first row starts one column left of the camera's tile so that the leftmost
            // partial tiles are covered.
            int[] tile = MapScene.screenToTile(cameraX, cameraY);
            tile[0] = tile[0] - 1;
            int startX = tile[0];
            int startY = tile[1];

            graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
            graphics.setColor(0xffff00);

            // parity and phase work out which way the first row steps, so that rows alternate
            // between x and y.
            int parity = (startX + startY & 1) != 0 ? 1 : 0;
            int phase;
            if ((phase = (cameraX + (parity != 0 ? 18 : 0)) % 36) < 0) {
                phase = 36 - -phase;
            }
            int colOffset = 0;
            int rowOffset = 0;
            int alt = 0;
            if (phase < 18) {
                alt = 1;
            }

            int camX = cameraX + 18;
            int camY = cameraY + 18;

            // With slowDevice the background is a flat fill and ground frames are skipped.
            if (BrakCanvas.slowDevice) {
                graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
                graphics.setColor(4469521);
                graphics.fillRect(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
            }

            // Each row is 9 px lower than the last and alternates between moving startX and
            // startY, so neighbouring rows sit half a tile apart. Each column is 36 px further
            // right, reached by tx + 1 and ty - 1.
            while (rowOffset < bottom) {
                int tx = startX;
                int ty = startY;

                while (colOffset < right) {
                    int sx, sy;
                    // Indices up to mapCols and mapRows inclusive are visited so that the last
                    // column and row of walls and objects are drawn from the cell beyond them.
                    if (tx >= 0 && ty >= 0 && tx <= MapScene.mapCols && ty <= MapScene.mapRows) {
                        // Isometric projection: tile (3, 1) with the camera at 0 lands at sx 36,
                        // sy 36.
                        sx = (tx - ty) * 18 - cameraX;
                        sy = (tx + ty) * 9 - cameraY;
                        int groundFlag;
                        if (tx != MapScene.mapCols && ty != MapScene.mapRows) {
                            groundFlag = (tileFlags[tx][ty] & -16777216) >> 24;
                            if (!BrakCanvas.slowDevice && groundFlag != 0
                                && tx < MapScene.mapCols && ty < MapScene.mapRows) {
                                groundAnim.drawFrame(graphics, sx, sy, groundFlag);
                            }
                        }

                        // Walls, objects and actors are drawn for the cell diagonally behind, (tx
                        // - 1, ty - 1), after this cell's ground, so they overlap the ground in
                        // front of them.
                        if (tx > 0 && ty > 0) {
                            tx--;
                            ty--;

                            // Any wall, top or object frame (bits 2 to 23) draws this layer,
                            // raised 18 px left and 36 px up.
                            if ((tileFlags[tx][ty] & 16777212) != 0) {
                                sx = sx - 18;
                                sy = sy - 36;

                                int wallFlag;
                                if ((wallFlag = (tileFlags[tx][ty] & 0xff0000) >> 16) != 0) {
                                    wallAnim.drawFrame(graphics, sx, sy, wallFlag);
                                }

                                int topFlag;
                                if ((topFlag = (tileFlags[tx][ty] & 0xff00) >> 8) != 0) {
                                    wallAnim.drawFrame(graphics, sx, sy, topFlag);
                                }

                                int objFlag;
                                if ((objFlag = (tileFlags[tx][ty] & 0xfc) >> 2) != 0) {
                                    // On map 1, object frame 1 is drawn as a white outline instead
                                    // of a sprite.
                                    if (MapScene.currentMap == 1 && objFlag == 1) {
                                        graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
                                        graphics.setColor(0xffffff);
                                        graphics.setStrokeStyle(1);
                                        graphics.drawLine(sx - 18, sy - 18 + 9,
                                            sx - 18, sy - 18 - 36 + 9);
                                        graphics.drawLine(sx - 18, sy - 18 - 36 + 9,
                                            sx, sy - 36 - 18);
                                        graphics.drawLine(sx, sy - 36 - 18,
                                            sx, sy - 18);
                                        graphics.drawLine(sx, sy - 18,
                                            sx - 18, sy - 18 + 9);
                                        graphics.setStrokeStyle(0);
                                    } else {
                                        objectAnim.drawFrame(graphics, sx, sy, objFlag);
                                    }
                                }
                            }

                            // actors (flag 2)
                            if ((tileFlags[tx][ty] & 2) != 0) {
                                for (int k = 0; k < this.sortedCount; k++) {
                                    Actor actor;
                                    if ((actor = Actor.objects[this.sortedActors[k]]).tileX == tx
                                        && actor.tileY == ty) {
                                        // typeId 23 actors are drawn as a filled box with the
                                        // letter "M".
                                        if (actor.typeId == 23) {
                                            graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
                                            int fh = BrakCanvas.fontHeight;
                                            int boxX = actor.pixelX - camX - fh + 3;
                                            int boxY2 = actor.pixelY - camY - (fh >> 1);
                                            int boxW = fh;
                                            int boxH = fh;
                                            graphics.setColor(16631080);
                                            graphics.drawRect(boxX, boxY2, boxW, boxH);
                                            graphics.setColor(3846368);
                                            graphics.fillRect(boxX + 1, boxY2 + 1, boxW - 1, boxH - 1);
                                            BrakCanvas.drawText(graphics, "M",
                                                boxX + (fh >> 1), boxY2, 1);
                                        } else if (actor.sprite != null) {
                                            int actorFlag = (tileFlags[tx][ty] & -16777216) >> 24;
                                            // On outdoor maps, actors standing on ground frames
                                            // raisedKindA or raisedKindB are shifted 10 px down.
                                            int lift = (MapScene.outdoorFlags[MapScene.currentMap] != 0
                                                && (actorFlag == MapScene.raisedKindA || actorFlag == MapScene.raisedKindB))
                                                ? 10 : 0;
                                            // Actors are hidden while a mode-4 mini-game has
                                            // started and is not finished.
                                            if (MiniGame.mode != 4 || !MiniGame.started || MiniGame.finished) {
                                                actor.sprite.drawGroup(graphics, actor.pixelX - camX,
                                                    actor.pixelY + lift - camY,
                                                    actor.sequenceIndex, actor.frame);
                                            }
                                        }
                                    }
                                }
                                // Clearing the actor bit after drawing makes the next sortActors
                                // mark only the current cells; a full redraw keeps the bits.
                                if (!this.redrawNeeded) {
                                    tileFlags[tx][ty] = tileFlags[tx][ty] ^ 2;
                                }
                            }
                            tx++;
                            ty++;
                        }
                    }
                    tx++;
                    ty--;
                    colOffset += 36;
                }

                colOffset = 0;
                if ((alt = (alt == 0 ? 1 : 0)) != 0) {
                    startX++;
                } else {
                    startY++;
                }
                rowOffset += 9;
            }

            // floating reward values
            if (MapScene.rewardActive) {
                if (!MapScene.bonusActive) {
                    Actor player = Actor.player;
                    int shown = 0;
                    for (int k = 0; k < 4; k++) {
                        if (MapScene.pendingDeltas[k] != 0) {
                            shown++;
                            // The n-th nonzero delta is shown from (n - 1) * 1200 ms until n *
                            // 1200 + 1200 ms, so consecutive labels overlap.
                            if (MapScene.rewardTimer > (shown - 1) * 1200
                                && MapScene.rewardTimer < shown * 1200 + 1200) {
                                int delta;
                                String label = Integer.toString(delta = Actor.slotValues[k]);
                                if (delta >= 0) {
                                    label = new StringBuffer().append("+").append(label).toString();
                                }
                                // Labels rise 30 px per second: 600 ms into a label's window it is
                                // 18 px up.
                                int rise = (MapScene.rewardTimer - (shown - 1) * 1200) * 30 / 1000;
                                int labelY = player.pixelY - cameraY - rise - 18 - 36 - 9;
                                Actor.objects[MapScene.slotMapB[k]].sprite.drawFrame(graphics,
                                    player.pixelX - cameraX - 36,
                                    labelY,
                                    MapScene.slotValues[MapScene.slotMapB[k]]);
                                BrakCanvas.drawText(graphics, label,
                                    player.pixelX - cameraX - 18,
                                    labelY, 0);
                            }
                        }
                        // The scan stops once as many labels as rewardCount have been counted.
                        if (shown >= MapScene.rewardCount) {
                            break;
                        }
                    }
                } else {
                    // single gain: +N floats up
                    Actor player = Actor.player;
                    // The single gain shows for the first 1200 ms of the animation.
                    if (MapScene.rewardTimer > 0 && MapScene.rewardTimer < 1200) {
                        String label = new StringBuffer().append("+")
                            .append(Integer.toString(MapScene.rewardAmount)).toString();
                        int rise = MapScene.rewardTimer * 30 / 1000;
                        int labelY = player.pixelY - cameraY - rise - 18 - 36 - 9;
                        BrakCanvas.drawText(graphics,
                            new StringBuffer().append(label).append(" ")
                                .append(BrakCanvas.getString(54)).toString(),
                            BrakCanvas.midX, labelY, 1);
                    }
                }
            } else if (MapScene.deltasPending) {
                for (int k = 0; k < 4; k++) {
                    // After the animation Actor.slotValues gets back the values applySlotDeltas saved;
                    // since Actor.slotValues may alias a valueTable row, that row is restored too. This
                    // only happens on frames where drawMap runs.
                    Actor.slotValues[k] = MapScene.pendingDeltas[k];
                }
                // The saved values are cleared so the next animation starts from zero.
                for (int k = 0; k < 4; k++) {
                    MapScene.pendingDeltas[k] = 0;
                }
                MapScene.deltasPending = false;
            }

            if (this.redrawNeeded) {
                this.redrawNeeded = false;
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Returns the cap for a value: the next multiple of 10 above it, or 99 from 30 up.
     * Example: value 23 gives 30, value 75 gives 99.
     */
    private static int valueCap(int value) {
        int result;
        // Negative values get a cap of 0.
        if (value < 0) {
            result = 0;
        } else {
            int tens;
            result = ((tens = value / 10) + 1) * 10;
            // tens above 2 means the value is 30 or more, which gives the fixed cap 99; 29 still
            // gives 30.
            if (tens > 2) {
                result = 99;
            }
        }
        return result;
    }

    /**
     * Draws a framed panel through drawBox, resizing it to its text when needed, then draws the
     * text: centred for styles 0 and 3, otherwise left-aligned with text2 right-aligned.
     */
    public final void drawPanel(Graphics graphics, int x, int y, int w, int h,
            String text, String text2, int style, boolean centered) {
        graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
        BrakCanvas.setFrame(BrakCanvas.fontMode);

        // Centred style-0 panels are sized to the text as (length + 3) * charWidth, at most
        // contentWidth - 5, and centred on midX. Example: 10 characters with charWidth 6 give 78 px.
        if (style == 0 && centered) {
            if ((w = (text.length() + 3) * BrakCanvas.charWidth) > BrakCanvas.contentWidth - 5) {
                w = BrakCanvas.contentWidth - 5;
            }
            x = BrakCanvas.midX - (w >> 1);
        } else if (w < (text.length() + 3) * BrakCanvas.charWidth) {
            // A panel too narrow for its text is widened to length * charWidth plus a quarter
            // charWidth and recentred.
            w = text.length() * BrakCanvas.charWidth + (BrakCanvas.charWidth >> 2);
            x = BrakCanvas.midX - (w >> 1);
        }

        this.drawBox(graphics, style, x, y, w, h);

        if (style != 3 && style != 0) {
            if (text2 != null) {
                BrakCanvas.drawText(graphics, text, x + 8, y + 4, 0);
                BrakCanvas.drawText(graphics, text2, x + w - 2, y + 4, 2);
            } else {
                BrakCanvas.drawText(graphics, text, x + 8, y + 4, 0);
            }
        } else {
            BrakCanvas.drawText(graphics, text, x + (w >> 1), y + 4, 1);
        }
    }

    /**
     * Draws the encounter count title at the top right.
     */
    private static void drawCounter(Graphics graphics) {
        // choiceCount must be 0 to 2 to index titleIds.
        BrakCanvas.drawText(graphics,
            BrakCanvas.getString(MapScene.titleIds[MapScene.choiceCount]),
            BrakCanvas.contentWidth - 1, 1, 2);
    }

    /**
     * Draws the prompt panel for the active choice, such as a map exit or a reward.
     */
    private final void drawEvents(Graphics graphics) {
        try {
            // The prompt shows only in play, while the player is idle and no reward animation
            // runs.
            if (MapScene.activeChoice >= 0
                && Actor.player.mode == 0
                && state == STATE_PLAY
                && !MapScene.rewardActive) {

                String text = null;
                boolean centered = true;
                int panelExtra = 0;

                switch (MapScene.activeChoice) {
                    case 1: // map exit
                        // An exit prompt uses string 9 plus the trigger's second argument, byte 7.
                        text = BrakCanvas.getString(9 + mapScripts[MapScene.currentMap][this.activeTrigger][7]);
                        break;
                    case 2:
                        text = BrakCanvas.getString(12);
                        // Choice 2 appends a suffix chosen by targetIndex; other targets get only
                        // string 12.
                        switch (MapScene.targetIndex) {
                            case 1:
                                text = new StringBuffer().append(text).append(BrakCanvas.getString(58)).toString();
                                break;
                            case 2:
                                text = new StringBuffer().append(text).append(BrakCanvas.getString(59)).toString();
                                break;
                            case 3:
                                text = new StringBuffer().append(text).append(BrakCanvas.getString(60)).toString();
                                break;
                            case 4:
                                text = new StringBuffer().append(text).append(BrakCanvas.getString(61)).toString();
                                break;
                            case 11:
                            case 12:
                                text = new StringBuffer().append(text).append(BrakCanvas.getString(57)).toString();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3: // reward panel
                        // A mini-game prompt uses string 19 + first argument - 1 and a panel 20 px
                        // taller, raised by the same amount.
                        text = BrakCanvas.getString(19 + mapScripts[MapScene.currentMap][this.activeTrigger][6] - 1);
                        panelExtra = 20;
                        centered = false;
                        break;
                    default:
                        break;
                }

                drawPanel(graphics, MapScene.panelX, MapScene.panelY - panelExtra,
                    MapScene.panelWidth + 5, MapScene.panelHeight + panelExtra,
                    text, null, 0, centered);

                if (MapScene.activeChoice == 3) {
                    // The row width is charWidth * 2 plus the icon width plus 2 for each nonzero
                    // slot, plus 1, then centred; with charWidth 6 and two 10 px icons it is 2 *
                    // (12 + 12) + 1 = 49.
                    int totalWidth = 0;
                    MapScene.rewardCount = 0;
                    for (int k = 0; k < 4; k++) {
                        // rewardCount is recounted here from the same slots that applySlotDeltas
                        // will use.
                        if (Actor.slotValues[k] != 0) {
                            MapScene.rewardCount++;
                            totalWidth += (BrakCanvas.charWidth << 1)
                                + (Actor.objects[MapScene.slotMapB[k]].sprite.frameWidth[MapScene.slotValues[MapScene.slotMapB[k]]] + 2);
                        }
                    }
                    totalWidth++;
                    int drawX = MapScene.panelX + (MapScene.panelWidth >> 1) - (totalWidth >> 1);
                    for (int k = 0; k < 4; k++) {
                        if (Actor.slotValues[k] != 0) {
                            int delta;
                            String label = Integer.toString(delta = Actor.slotValues[k]);
                            // Positive deltas get a "+" sign; negative ones already carry "-".
                            if (delta > 0) {
                                label = new StringBuffer().append("+").append(label).toString();
                            }
                            graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
                            Sprite sprite;
                            (sprite = Actor.objects[MapScene.slotMapB[k]].sprite).drawFrame(graphics,
                                drawX,
                                MapScene.panelY - panelExtra + 23,
                                MapScene.slotValues[MapScene.slotMapB[k]]);
                            int textX = drawX + (sprite.frameWidth[MapScene.slotValues[MapScene.slotMapB[k]]] + 1);
                            BrakCanvas.drawText(graphics, label,
                                textX,
                                MapScene.panelY - panelExtra + 23, 0);
                            // The next icon starts after this label's width plus 2 px.
                            drawX = textX + (label.length() * BrakCanvas.charWidth + 2);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Draws the loading screen: the progress bar and the act title.
     */
    private final void drawLoading(Graphics graphics) {
        BrakCanvas.fillScreen(graphics, 0);

        String text;
        // A new game shows string 33 with the next value of saveData[6], because setState has
        // already incremented it.
        if (state == STATE_NEW_GAME) {
            text = new StringBuffer().append(BrakCanvas.getString(33))
                .append(BrakCanvas.saveData[6] + 1).toString();
        } else if (MapScene.currentAct > 0) {
            text = new StringBuffer().append(BrakCanvas.getString(33))
                .append(MapScene.currentAct).toString();
        } else {
            text = BrakCanvas.getString(32);
        }

        BrakCanvas.drawText(graphics, text, BrakCanvas.midX,
            BrakCanvas.midY - BrakCanvas.fontHeight, 1);

        int barW = BrakCanvas.contentWidth - (BrakCanvas.contentWidth >> 2);
        int barH = BrakCanvas.contentHeight >> 4;
        int barX = BrakCanvas.contentWidth >> 3;
        int barY = BrakCanvas.contentHeight >> 1;

        graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
        graphics.setColor(8921617);
        // The fill grows with the steps done since stepStart. In STATE_SETUP, with stepStart 12
        // and maxStep 23, step 17 fills 5/11 of barW.
        graphics.fillRect(barX, barY, barW * (this.stepCounter - this.stepStart)
            / (MapScene.maxStep - this.stepStart), barH);
        graphics.setColor(14500915);
        graphics.drawRect(barX, barY, barW, barH);
        BrakCanvas.drawFrame(graphics);
    }

    /**
     * Switches state and initialises the fields the new state uses.
     */
    public final void setState(int newState) {
        // Sets state and prepares what the new state needs: setup step ranges, menu options, music
        // and transition heights. Setting the state does not run it; the next update and paint do.
        state = newState;
        // Every state change drops held keys so a press is not applied again in the new state.
        MapScene.inputFlags = 0;

        switch (state) {
            case STATE_PRESETUP: // 0
                // Setup start steps: 0 runs everything; 12 (STATE_SETUP, STATE_NEW_GAME) skips
                // sprite and slot setup; 17 (STATE_SETUP_ALT) also skips sound slots, music and
                // loadRoom. maxStep is used only by drawLoading.
                this.stepCounter = 0;
                this.stepStart = this.stepCounter;
                MapScene.currentMap = 0;
                MapScene.previousMap = -1;
                this.currentBgm = -1;
                MapScene.maxStep = 23;
                return;

            case STATE_SETUP: // 1
                this.stepCounter = 12;
                this.stepStart = this.stepCounter;
                MapScene.maxStep = 23;
                return;

            case STATE_SETUP_ALT: // 2
                this.stepCounter = 17;
                this.stepStart = this.stepCounter;
                MapScene.maxStep = 23;
                return;

            case STATE_NEW_GAME: // 3
                // A new game counts in saveData[6], marks progress for saving at step 17 and puts
                // the player on map 0.
                BrakCanvas.saveData[6]++;
                MapScene.pendingLoad = 1;
                MapScene.choiceCount = 0;
                MapScene.previousMap = -1;
                Actor.player.placeOnMap(0, 1, -1);
                MapScene.currentMap = 0;
                this.stepCounter = 12;
                this.stepStart = this.stepCounter;
                MapScene.maxStep = 23;
                return;

            case STATE_MINIGAME: // 4
                if (this.currentBgm >= 0) {
                    BrakCanvas.stopSound(this.currentBgm);
                }
                // The mini-game is initialised with this scene before its level is reset.
                MiniGame.init(this);
                MiniGame.resetLevel();
                return;

            case STATE_LOAD: // 5
                this.stepCounter = 0;
                this.stepStart = this.stepCounter;
                // Only three steps are counted for STATE_LOAD's loading bar.
                MapScene.maxStep = 3;
                return;

            case STATE_FREEZE: // 6
                this.stepCounter = 0;
                return;

            case STATE_FADE: // 7
                // The fade starts with no bars and grows them in update.
                this.transitionFrames = 0;
                return;

            case STATE_PAUSE: // 8
            case STATE_QUIT_CONFIRM: {  // 11
                this.optionIndex = 0;
                int optCount = 0;
                // The quit screen offers options 25 and 26; the pause menu offers six options,
                // with the sound label id following settings[0].
                if (newState == STATE_QUIT_CONFIRM) { // 11
                    optCount++;
                    this.optionIds[0] = 25;
                    optCount++;
                    this.optionIds[1] = 26;
                    this.redrawNeeded = true;
                } else { // 8 (PAUSE)
                    optCount++;
                    this.optionIds[0] = 34;
                    optCount++;
                    this.optionIds[1] = 56;
                    optCount++;
                    this.optionIds[2] = 62;
                    optCount++;
                    this.optionIds[3] = 23 + BrakCanvas.settings[0]; // sound toggle
                    optCount++;
                    this.optionIds[4] = 15;
                    optCount++;
                    this.optionIds[5] = 27;
                    this.redrawNeeded = true;
                }
                this.optionCount = optCount;
                // Music stops while a menu is open; STATE_PLAY schedules it again.
                if (this.currentBgm >= 0) {
                    BrakCanvas.stopSound(this.currentBgm);
                    return;
                }
                break;
            }

            case STATE_ENTER_ZONE: // 9
                // The zone opens from fully covered bars.
                this.transitionFrames = BrakCanvas.centerY;
                // Positions actors without advancing time before the first frame of the zone is
                // drawn.
                Actor.updateAll(0);
                return;

            case STATE_HELP: // 10
            case STATE_OBJECTIVE: // 13
                this.redrawNeeded = true;
                this.textProgress = 0;
                this.scrollSpeed = BrakCanvas.animSpeed;
                return;

            case STATE_STATS: // 14
                return;

            case STATE_GAME_OVER: { // 15
                MapScene.menuCursor = 0;
                // The current track is unloaded unless it is the current map's own track, then the
                // game-over track bgmIds[7] is loaded.
                if (this.currentBgm >= 0 && this.currentBgm != MapScene.bgmIds[MapScene.currentMap]) {
                    BrakCanvas.unloadSound(this.currentBgm);
                }
                this.currentBgm = MapScene.bgmIds[7];
                BrakCanvas.loadSound(this.currentBgm, -1, -1);
                if (!BrakCanvas.isSoundLoaded(this.currentBgm)
                    && BrakCanvas.settings[0] != 0 && this.currentBgm >= 0) {
                    BrakCanvas.scheduleSound(this.currentBgm, true);
                    return;
                }
                break;
            }

            case STATE_MAP_LIST: { // 16
                // menuSlots lists, in order, the mapOrder indices whose map bit is set in
                // saveData[1]; menuCursor is a row of that list, the first when the start index
                // is no row.
                MapScene.menuCursor = MapScene.startIndices[MapScene.currentMap];
                this.menuCount = 0;
                for (int i = 0; i < MapScene.mapOrder.length; i++) {
                    if ((BrakCanvas.saveData[1] & 1 << MapScene.mapOrder[i]) != 0) {
                        if (MapScene.currentMap == MapScene.mapOrder[i]) {
                            MapScene.menuCursor = this.menuCount;
                        }
                        MapScene.menuSlots[this.menuCount++] = i;
                    }
                }
                // Falls back to the first row when the start index is not a row of the list.
                if (MapScene.menuCursor < 0 || MapScene.menuCursor >= this.menuCount) {
                    MapScene.menuCursor = 0;
                }
                if (this.currentBgm >= 0 && this.currentBgm != MapScene.bgmIds[MapScene.currentMap]) {
                    BrakCanvas.unloadSound(this.currentBgm);
                }
                // The map list plays bgmIds[8].
                this.currentBgm = MapScene.bgmIds[8];
                BrakCanvas.loadSound(this.currentBgm, -1, -1);
                if (!BrakCanvas.isSoundLoaded(this.currentBgm)
                    && BrakCanvas.settings[0] != 0 && this.currentBgm >= 0) {
                    BrakCanvas.scheduleSound(this.currentBgm, true);
                }
                break;
            }

            case STATE_PLAY: // 17
                if (!BrakCanvas.isSoundLoaded(this.currentBgm)
                    && BrakCanvas.settings[0] != 0 && this.currentBgm >= 0) {
                    // Track 2 is scheduled with false and any other track with true.
                    if (this.currentBgm == 2) {
                        BrakCanvas.scheduleSound(this.currentBgm, false);
                    } else {
                        BrakCanvas.scheduleSound(this.currentBgm, true);
                    }
                }
                MapScene.pendingExit = false;
                // The draw list and camera are refreshed before the first play frame.
                this.sortActors();
                return;

            case STATE_SHOW_MESSAGE: // 18
                return;
            default:
                break;
        }
    }

    /**
     * Runs garbage collection, then opens the map list.
     */
    private final void collectGarbage() {
        System.gc();
        this.setState(STATE_MAP_LIST);
    }

    /**
     * Full setup pipeline; each call runs one step.
     */
    private final void runSetup() {
        // Runs the step in stepCounter and moves on by one, with garbage collection before and
        // after each step. Steps not listed below do nothing but still count toward the loading
        // bar. Step 22 enters STATE_ENTER_ZONE instead of counting on.
        System.gc();
        switch (this.stepCounter) {
            case 0: // slotValues
                // Icon frames: object 0 uses frame 17 and objects 1 to 4 use frame 2.
                MapScene.slotValues[0] = 17;
                for (int i = 1; i < 5; i++) {
                    MapScene.slotValues[i] = 2;
                }
                break;

            case 1: // Actor.init
                // Actor.init runs before the sprite steps because they assign sprites to
                // Actor.objects entries.
                Actor.init(instance);
                break;

            case 3: // FIRE sprite
                Actor.objects[15].sprite = new Sprite("FIRE");
                break;

            case 4: // MRBA sprite
                Actor.objects[6].sprite = new Sprite("MRBA");
                break;

            case 5: // BRAK sprite
                this.brakAnim = new Sprite("BRAK");
                Actor.objects[0].sprite = this.brakAnim;
                break;

            case 6: // ZORA sprite
                Actor.objects[1].sprite = new Sprite("ZORA");
                break;

            case 7: // MOMM sprite
                Actor.objects[2].sprite = new Sprite("MOMM");
                break;

            case 8: // DADD sprite
                Actor.objects[3].sprite = new Sprite("DADD");
                break;

            case 9: // THUN sprite
                Actor.objects[4].sprite = new Sprite("THUN");
                break;

            case 10: { // slot maps (slotMapC, slotMapD, slotMapB, slotMapA)
                MapScene.slotMapC = new int[30];
                // With worldIndex 1, slotMapC[1] is 1 and slotMapC[0] is 2; with worldIndex 0 it
                // is the other way round.
                MapScene.slotMapC[MapScene.worldIndex] = 1;
                MapScene.slotMapC[1 - MapScene.worldIndex] = 2;
                for (int i = 2; i <= 4; i++) {
                    MapScene.slotMapC[i] = i + 1;
                }
                MapScene.slotMapC[6] = 7;

                MapScene.slotMapD = new int[30];
                // With worldIndex 1, portrait style 1 draws object 1 and style 2 draws object 0.
                MapScene.slotMapD[1] = MapScene.worldIndex;
                MapScene.slotMapD[2] = 1 - MapScene.worldIndex;
                for (int i = 3; i <= 5; i++) {
                    MapScene.slotMapD[i] = i - 1;
                }
                MapScene.slotMapD[6] = 6;

                MapScene.slotMapB = new int[4];
                for (int i = 0; i < 4; i++) {
                    MapScene.slotMapB[i] = i + 1;
                }
                MapScene.slotMapA = new int[5];
                for (int i = 1; i < 5; i++) {
                    MapScene.slotMapA[i] = i - 1;
                }
                break;
            }

            case 12:
                Actor.assignSprites();
                break;

            case 13:
                BrakCanvas.loadSound(6, 0, 0);
                break;

            case 14:
                BrakCanvas.loadSound(5, 0, 0);
                break;

            case 15: {
                if (this.currentBgm >= 0 && this.currentBgm != MapScene.bgmIds[MapScene.currentMap]) {
                    BrakCanvas.unloadSound(this.currentBgm);
                }
                // The current map's track replaces the old one; the same track is kept loaded.
                this.currentBgm = MapScene.bgmIds[MapScene.currentMap];
                BrakCanvas.loadSound(this.currentBgm, -1, -1);
                break;
            }

            case 16:
                // loadRoom also sets playerMap and places the player at the matching entry
                // trigger.
                loadRoom(MapScene.currentMap);
                break;

            case 17: // loadScripts if needed + load/save progress
                // Scripts are reloaded only when settings[7] has changed since the last load.
                if (this.loadedIndex != BrakCanvas.settings[7]) {
                    this.loadScripts(BrakCanvas.settings[7]);
                }
                if (MapScene.pendingLoad == 2) {
                    BrakCanvas.loadProgress();
                } else if (MapScene.pendingLoad == 1) {
                    BrakCanvas.saveProgress();
                }
                MapScene.pendingLoad = 0;
                break;

            case 18:
                this.spriteA = Actor.objects[0].sprite;
                break;

            case 19: { // map sprites (groundAnim, wallAnim)
                this.groundAnim = null;
                this.wallAnim = null;
                this.objectAnim = null;
                int kind = 0;
                switch (MapScene.currentMap) {
                    case 0:
                        kind = 1;
                        break;
                    case 1:
                        kind = 0;
                        break;
                    case 3:
                        kind = 2;
                        break;
                    case 4:
                        kind = 3;
                        break;
                    case 5:
                        kind = 4;
                        break;
                    default:
                        break;
                }
                // Map 3 uses ground set 3 but wall set 2.
                if (MapScene.currentMap == 3) {
                    this.groundAnim = new Sprite("GRND", 3);
                } else {
                    this.groundAnim = new Sprite("GRND", kind);
                }
                this.wallAnim = new Sprite("WALL", kind);
                int count = this.groundAnim.frameCount;
                while (--count >= 0) {
                    // Each new ground sprite has its anchors moved 18 px right and down to line up
                    // with drawMap's tile corners.
                    this.groundAnim.frameAnchorX[count] += 18;
                    this.groundAnim.frameAnchorY[count] += 18;
                }
                break;
            }

            case 20: // object sprite (objectAnim)
                if (MapScene.outdoorFlags[MapScene.currentMap] != 0) {
                    this.objectAnim = new Sprite("OBJ0", 0);
                } else if (MapScene.currentMap == 0) {
                    this.objectAnim = new Sprite("OBJ1", 0);
                } else if (MapScene.currentMap == 1) {
                    this.objectAnim = new Sprite("OBJ2", 0);
                } else {
                    this.objectAnim = new Sprite("OBJ3", 0);
                }
                break;

            case 21: // applyScripts() + Actor.updateAll + updateTrigger
                MapScene.activeChoice = -1;
                MapScene.forceExit = false;
                // With the prompt and forced exit cleared, one script pass lets entry tiles fire
                // before the zone opens; updateTrigger then shows any prompt for the tile the
                // player starts on.
                this.applyScripts();
                Actor.updateAll(0);
                this.sortActors();
                this.updateTrigger();
                break;

            case 22: // currentAct = 0; setState(STATE_ENTER_ZONE)
                MapScene.currentAct = 0;
                // setState takes over here, so the step counter is not advanced.
                this.setState(STATE_ENTER_ZONE);
                return;
            default:
                break;
        }
        System.gc();
        this.stepCounter++;
    }

    /**
     * Setup pipeline used instead of runSetup when startMode is 2: loads the map and sprites for
     * BrakCanvas.selectedMiniGame, then enters the mini-game.
     */
    private final void runSetupAlt() {
        // Steps advance one per tick as in runSetup; MiniGame.mode ends up equal to
        // BrakCanvas.selectedMiniGame.
        switch (this.stepCounter) {
            // Steps not listed below do nothing but still count.
            case 0: // worldIndex = soundOn
                MiniGame.soundOn = 0;
                MapScene.worldIndex = MiniGame.soundOn;
                BrakCanvas.settings[8] = MiniGame.soundOn;
                break;

            case 2: {
                new Sprite("MINI");
                break;
            }

            case 5:
                // Only mini-games 1, 2 and 4 use the BRAK sprite and the map.
                if (BrakCanvas.selectedMiniGame == 2 || BrakCanvas.selectedMiniGame == 1 || BrakCanvas.selectedMiniGame == 4) {
                    this.brakAnim = new Sprite("BRAK");
                }
                break;

            case 12: // Actor.init
                Actor.init(instance);
                break;

            case 13:
                BrakCanvas.loadSound(6, 0, 0);
                break;

            case 16:
                if (BrakCanvas.selectedMiniGame == 2 || BrakCanvas.selectedMiniGame == 1) {
                    // Mini-games 1 and 2 play on room 0 and mini-game 4 on room 4; other modes
                    // load no room.
                    loadRoom(0);
                } else if (BrakCanvas.selectedMiniGame == 4) {
                    loadRoom(4);
                }
                break;

            case 17: { // map sprites (groundAnim, wallAnim)
                this.groundAnim = null;
                this.wallAnim = null;
                this.objectAnim = null;
                int kind = 0;
                switch (MapScene.currentMap) {
                    case 0:
                        kind = 1;
                        break;
                    case 4:
                        kind = 3;
                        break;
                    default:
                        break;
                }
                // Ground and walls share one set here, unlike runSetup's special case for map 3.
                this.groundAnim = new Sprite("GRND", kind);
                this.wallAnim = new Sprite("WALL", kind);
                int count = this.groundAnim.frameCount;
                while (--count >= 0) {
                    this.groundAnim.frameAnchorX[count] += 18;
                    this.groundAnim.frameAnchorY[count] += 18;
                }
                break;
            }

            case 18:
                if (MapScene.outdoorFlags[MapScene.currentMap] != 0) {
                    this.objectAnim = new Sprite("OBJ0", 0);
                } else {
                    this.objectAnim = new Sprite("OBJ1", 0);
                }
                break;

            case 19: // actor sprites
                if (BrakCanvas.selectedMiniGame == 3) {
                    Actor.objects[6].sprite = new Sprite("MRBA");
                }
                Actor.objects[MapScene.worldIndex].sprite = new Sprite("BRAK");
                Actor.objects[1 - MapScene.worldIndex].sprite = new Sprite("ZORA");
                this.spriteA = Actor.objects[0].sprite;
                if (BrakCanvas.selectedMiniGame != 3) {
                    // Except with selectedMiniGame 3, object 0 is placed on the current map before the
                    // mini-game starts.
                    Actor.objects[0].placeOnMap(MapScene.currentMap, 3, 1);
                }
                break;

            case 20:
                MiniGame.mode = BrakCanvas.selectedMiniGame;
                if (BrakCanvas.selectedMiniGame == 2 || BrakCanvas.selectedMiniGame == 1 || BrakCanvas.selectedMiniGame == 4) {
                    this.sortActors();
                }
                // The pipeline ends by entering the mini-game directly.
                this.setState(STATE_MINIGAME);
                return;
            default:
                break;
        }
        this.stepCounter++;
    }

    /**
     * Loads the given room from the MAPZ file.
     */
    private void loadRoom(int room) {
        try {
            InputStream resourceAsStream =
                this.getClass().getResourceAsStream("/MAPZ");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            MapScene.currentMap = room;
            MapScene.playerMap = MapScene.currentMap;

            // The first short is the header length, used to skip the header on later calls.
            short firstShort = stream.readShort();
            if (!this.mapHeaderLoaded) {
                this.mapHeaderLoaded = true;
                this.mapCount = stream.readUnsignedByte();
                this.mapScripts = new byte[this.mapCount][][];
                for (int mapIdx = 0; mapIdx < this.mapCount; mapIdx++) {
                    this.mapScripts[mapIdx] = new byte[stream.readUnsignedByte()][];
                    for (int trig = 0; trig < this.mapScripts[mapIdx].length; trig++) {
                        // Each trigger has an argument count, five bytes of kind and rectangle,
                        // then its arguments.
                        this.mapScripts[mapIdx][trig] = new byte[6 + stream.readUnsignedByte()];
                        this.mapScripts[mapIdx][trig][5] = (byte) (this.mapScripts[mapIdx][trig].length - 6);
                        for (int field = 0; field < 5; field++) {
                            this.mapScripts[mapIdx][trig][field] = (byte) stream.readUnsignedByte();
                        }
                        for (int slot = 0; slot < this.mapScripts[mapIdx][trig][5]; slot++) {
                            // Arguments are stored one less than in the file, so a 0 in the file
                            // reads as -1.
                            this.mapScripts[mapIdx][trig][6 + slot] = (byte) (stream.readUnsignedByte() - 1);
                        }
                    }
                }
            } else {
                stream.skipBytes(firstShort);
            }

            for (int idx = MapScene.mapEntryX.length - 1; idx >= 0; idx--) {
                MapScene.mapEntryY[idx] = 0;
                MapScene.mapEntryX[idx] = 0;
            }
            // Kind-3 triggers set entry points indexed by their first argument, which must be
            // below 16.
            for (int idx = 0; idx < this.mapScripts[room].length; idx++) {
                if (this.mapScripts[room][idx][0] == 3) {
                    MapScene.mapEntryX[this.mapScripts[room][idx][6]] = this.mapScripts[room][idx][1];
                    MapScene.mapEntryY[this.mapScripts[room][idx][6]] = this.mapScripts[room][idx][2];
                }
            }
            // Each room has a four-byte offset; the room's data starts that many bytes after the
            // offset is read.
            stream.skipBytes(room * 4);
            stream.skipBytes(stream.readInt());
            MapScene.mapCols = stream.readUnsignedByte();
            MapScene.mapRows = stream.readUnsignedByte();

            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 13; col++) {
                    this.tileFlags[col][row] = 0;
                    if (row < MapScene.mapRows && col < MapScene.mapCols) {
                        int readUnsignedByte;
                        // First tile byte: bit 7 becomes the ground frame, bit 6 becomes bit 0 and
                        // the low six bits the object frame. Second byte: the high nibble is the
                        // wall frame and the low nibble the top frame. Bytes 0xC5 and 0x32 give
                        // 0x01030215.
                        this.tileFlags[col][row] |= (readUnsignedByte = stream.readUnsignedByte()) >> 7 << 24;
                        this.tileFlags[col][row] |= readUnsignedByte >> 6 & 1;
                        this.tileFlags[col][row] |= (readUnsignedByte & 63) << 2;
                        int readUnsignedByte2;
                        this.tileFlags[col][row] |= (readUnsignedByte2 = stream.readUnsignedByte()) >> 4 << 16;
                        this.tileFlags[col][row] |= (readUnsignedByte2 & 15) << 8;
                    } else {
                        // Cells outside the room hold only bit 0.
                        this.tileFlags[col][row] = 1;
                    }
                }
            }

            // Object 23 is hidden until a kind-5 trigger places it.
            Actor.objects[23].moveFlag = -1;
            Actor.objects[23].mapIndex = -1;

            for (int idx = 0; idx < this.mapScripts[MapScene.currentMap].length; idx++) {
                byte kind;
                // A kind-1 trigger whose argument equals previousMap, or any kind-1 trigger when
                // previousMap is -99, sets the player's start tile; when several match, the last
                // one wins.
                if ((kind = this.mapScripts[MapScene.currentMap][idx][0]) == 1
                    && (this.mapScripts[MapScene.currentMap][idx][6] == MapScene.previousMap
                        || MapScene.previousMap == -99)) {
                    Actor.player.setTile(this.mapScripts[MapScene.currentMap][idx][1],
                        this.mapScripts[MapScene.currentMap][idx][2]);
                    Actor.player.mapIndex = MapScene.currentMap;
                    Actor.player.mode = 0;
                    Actor.player.moveFlag = 0;
                }
                if (kind == 5) {
                    Actor.objects[23].moveFlag = this.mapScripts[MapScene.currentMap][idx][6];
                    Actor.objects[23].setTile(this.mapScripts[MapScene.currentMap][idx][1],
                        this.mapScripts[MapScene.currentMap][idx][2]);
                    // Object 23 is shown only when its flag bit in saveData[2] is set.
                    if ((BrakCanvas.saveData[2] & 1 << this.mapScripts[MapScene.currentMap][idx][6]) != 0) {
                        Actor.objects[23].mapIndex = MapScene.playerMap;
                    }
                }
            }
            stream.close();
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Drops the game resource references and runs GC.
     */
    private final void releaseResources() {
        // Drops the map, script and sprite references, clears Actor's tables and objects, and runs
        // garbage collection; MapScene cannot draw or run a map again until a new setup.
        this.mapScripts = null;
        this.tileVisible = null;
        this.tileData = null;
        MapScene.mapOrder = null;
        MapScene.menuSlots = null;
        MapScene.slotMapB = null;
        MapScene.slotMapC = null;
        this.lineStyles = null;
        this.wallAnim = null;
        this.spriteA = null;
        this.groundAnim = null;
        this.spriteB = null;
        this.objectAnim = null;
        this.brakAnim = null;
        this.stepCounter = 0;
        if (Actor.pathBuffer != null) {
            for (int i = 0; i < 4; i++) {
                Actor.pathBuffer[i] = 0;
            }
        }
        if (Actor.mapValues != null) {
            for (int i = 0; i < 6; i++) {
                Actor.mapValues[i] = 0;
            }
        }
        if (Actor.objects != null) {
            // All 30 object slots are emptied; Actor.player is dropped below as well.
            for (int i = 0; 30 > i; i++) {
                Actor.objects[i] = null;
            }
        }
        if (Actor.mapFlags != null) {
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 4; j++) {
                    Actor.mapFlags[i][j] = false;
                }
            }
        }
        Actor.player = null;
        System.gc();
    }

    /**
     * Sets the input flags for a key press.
     */
    public static final void setFlag(int code, int arg) {
        // Records a key press in inputFlags. Codes 1, 2, 5 and 6 set single bits; key arguments
        // 49, 51, 55 and 57 set two bits at once (9, 5, 10 and 6), but only when the code is not
        // one of those four.
        MapScene.inputArg = arg;
        // The mini-game gets the raw code of every press.
        MiniGame.pendingKey = code;
        if (code == 2) {
            MapScene.inputFlags |= 8;
        } else if (code == 5) {
            MapScene.inputFlags |= 4;
        } else if (code == 6) {
            MapScene.inputFlags |= 2;
        } else if (code == 1) {
            MapScene.inputFlags |= 1;
        } else if (arg == 49) {
            MapScene.inputFlags |= 9;
        } else if (arg == 51) {
            MapScene.inputFlags |= 5;
        } else if (arg == 55) {
            MapScene.inputFlags |= 10;
        } else if (arg == 57) {
            MapScene.inputFlags |= 6;
        } else if (code == 8) {
            MapScene.inputFlags |= 16;
        } else if (code == 48) {
            MapScene.inputFlags |= 128;
        } else if (code == -50) {
            // Outside play, or with no instance, key -50 replaces all flags with 0x40 alone; in
            // play it adds confirm (0x10).
            if (MapScene.instance == null || state != STATE_PLAY || state == STATE_SHOW_MESSAGE) {
                MapScene.inputFlags = 64;
            } else {
                MapScene.inputFlags |= 16;
            }
        } else if (code == -51) {
            // Back replaces all other flags, so the handlers' equality tests with 256 see it
            // alone.
            MapScene.inputFlags = 256;
        }
        // In a message, the 0x40 flag also counts as confirm.
        if (state == STATE_SHOW_MESSAGE && (MapScene.inputFlags & 0x40) != 0) {
            MapScene.inputFlags |= 16;
        }
    }

    /**
     * Clears the input flags for a key release.
     */
    public static final void clearFlag(int code) {
        // Clears the bits that setFlag set for the same value; code 49 clears 9, the bits its key
        // argument sets. Codes 48, -50 and -51 are not cleared here; the state handlers reset
        // inputFlags after using them.
        MapScene.inputArg = 0;
        if (code == 2) {
            MapScene.inputFlags &= -9;
        } else if (code == 5) {
            MapScene.inputFlags &= -5;
        } else if (code == 6) {
            MapScene.inputFlags &= -3;
        } else if (code == 1) {
            MapScene.inputFlags &= -2;
        } else if (code == 49) {
            MapScene.inputFlags &= -10;
        } else if (code == 51) {
            MapScene.inputFlags &= -6;
        } else if (code == 55) {
            MapScene.inputFlags &= -11;
        } else if (code == 57) {
            MapScene.inputFlags &= -7;
        } else if (code == 8) {
            MapScene.inputFlags &= -17;
        }
    }

    /**
     * Gives the screen position of a tile's corner, 18 px left and up of drawMap's projection:
     * tile (2, 0) gives (18, 0).
     */
    public static int[] tileToScreen(int tileX, int tileY) {
        int[] result;
        (result = new int[2])[0] = (tileX - tileY) * 18 - 18;
        result[1] = (tileX + tileY) * 9 - 18;
        return result;
    }

    /**
     * Approximate inverse of tileToScreen in 10-bit fixed point: screen (36, 0) gives negX -1024
     * and sum 1024, so tile (2, 0).
     */
    public static int[] screenToTile(int screenX, int screenY) {
        int[] result = new int[2];
        int negX = -((screenX << 10) / 36);
        int sum = ((screenY + 18 << 10) / 18);
        result[0] = -negX + sum >> 10;
        result[1] = negX + sum >> 10;
        return result;
    }

    /**
     * Draws the list of available maps with the cursor row highlighted.
     */
    private void drawMenu(Graphics graphics) {
        // The list is centred vertically from its row count, with 15 px between rows.
        int y = (BrakCanvas.contentHeight - 6 - BrakCanvas.fontHeight * this.menuCount
            + BrakCanvas.fontHeight + 4) >> 1;
        this.drawBox(graphics, 0, 0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
        BrakCanvas.drawText(graphics, BrakCanvas.getString(63), BrakCanvas.midX, 3, 1);

        for (int i = 0; i < this.menuCount; i++) {
            // The string id is 51 + index - 1 for each mapOrder index.
            String text = BrakCanvas.getString(51 + MapScene.menuSlots[i] - 1);
            // The cursor row is drawn in a style-0 box 5 px in from each side.
            if (i == MapScene.menuCursor) {
                this.drawBox(graphics, 0, 5, y, BrakCanvas.contentWidth - 10,
                    BrakCanvas.fontHeight + 4);
                BrakCanvas.drawText(graphics,
                    BrakCanvas.getString(51 + MapScene.menuSlots[MapScene.menuCursor] - 1),
                    BrakCanvas.midX, y + 2, 1);
            } else {
                BrakCanvas.drawText(graphics, text, BrakCanvas.midX, y, 1);
            }
            y += 15;
        }
    }

    /**
     * Applies the current Actor.slotValues deltas to pathBuffer and starts the per-slot reward
     * animation. A win adds each nonzero delta, one more with bump; a loss adds -1 for a
     * nonnegative delta and 0 for a negative one. Results are kept between -99 and 99.
     */
    private static void applySlotDeltas(boolean gained, boolean bump) {
        // Starts the per-slot delta animation. Each nonzero Actor.slotValues slot is saved to
        // pendingDeltas so it can be restored after the animation.
        MapScene.rewardActive = true;
        MapScene.rewardTimer = 0;
        MapScene.rewardCount = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (Actor.slotValues[slot] != 0) {
                if (!gained) {
                    MapScene.deltasPending = true;
                    MapScene.pendingDeltas[slot] = Actor.slotValues[slot];
                    if (Actor.slotValues[slot] >= 0) {
                        Actor.slotValues[slot] = -1;
                    } else {
                        Actor.slotValues[slot] = 0;
                    }
                } else {
                    MapScene.deltasPending = true;
                    MapScene.pendingDeltas[slot] = Actor.slotValues[slot];
                    if (bump) {
                        Actor.slotValues[slot]++;
                    }
                }
                // A win of 3 with bump raises the slot by 4, from 10 to 14.
                Actor.pathBuffer[slot] += Actor.slotValues[slot];
                if (Actor.pathBuffer[slot] > 999) {
                    Actor.pathBuffer[slot] = 999;
                }
                if (Actor.pathBuffer[slot] > 99 && slot != 5) {
                    Actor.pathBuffer[slot] = 99;
                }
                if (Actor.pathBuffer[slot] < -99 && slot != 5) {
                    Actor.pathBuffer[slot] = -99;
                }
                // Each nonzero slot adds one label to the animation and 1200 ms to its length.
                MapScene.rewardCount++;
            }
        }
    }

    /**
     * Moves the list cursor up or down, wrapping at both ends.
     */
    private void moveCursor() {
        // Only a single up (1) or down (2) flag moves the cursor; anything else is ignored and
        // cleared.
        switch (MapScene.inputFlags) {
            case 1: // up
                if (MapScene.menuCursor > 0) {
                    MapScene.menuCursor--;
                } else {
                    MapScene.menuCursor = this.menuCount - 1;
                }
                break;
            case 2: // down
                if (MapScene.menuCursor < this.menuCount - 1) {
                    MapScene.menuCursor++;
                } else {
                    MapScene.menuCursor = 0;
                }
                break;
            default:
                break;
        }
        MapScene.inputFlags = 0;
    }

    /**
     * Draws a framed panel: styles 0 to 4 are plain panels, 5 a full-screen menu or text page.
     */
    public final void drawBox(Graphics graphics, int style, int x, int y, int w, int h) {
        // Draws the panel body for the style, then concentric rings in frameColors. Style 5 also
        // draws a full page: the stats columns, the option list or the help or objective text,
        // chosen by state.
        graphics.setClip(x, y, w, h);
        int borderWidth = 0;

        switch (style) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                borderWidth = MapScene.frameColors.length;
                if (style == 3) {
                    graphics.setColor(3846366);
                } else {
                    graphics.setColor(1999272);
                }
                // Styles 3 and 4, and style 0 at prompt height, get a single fill; other heights
                // get an infoY header band, a divider line and a body.
                if (style == 4 || style == 3
                    || (style == 0 && h == MapScene.panelHeight)) {
                    graphics.fillRect(x + borderWidth, y + borderWidth,
                        w - (borderWidth << 1),
                        h - (borderWidth << 1) + 1);
                } else {
                    graphics.fillRect(x + borderWidth, y + borderWidth,
                        w - (borderWidth << 1),
                        MapScene.infoY);
                    graphics.setColor(936800);
                    graphics.drawLine(x + borderWidth, y + borderWidth + MapScene.infoY,
                        x + w - borderWidth, y + borderWidth + MapScene.infoY);
                    graphics.setColor(3846366);
                    graphics.fillRect(x + borderWidth,
                        y + borderWidth + MapScene.infoY + 1,
                        w - (borderWidth << 1),
                        h - MapScene.infoY - (borderWidth << 1));
                }
                break;

            case 5: {
                BrakCanvas.fillScreen(graphics, 0);
                graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
                graphics.setColor(3846366);
                // The page fill is inset by frameInset on each side.
                graphics.fillRect(x + MapScene.frameInset, y + MapScene.frameInset,
                    w - (MapScene.frameInset << 1) + 1,
                    h - (MapScene.frameInset << 1) + 1);
                int headerH = BrakCanvas.fontHeight;
                graphics.setColor(2064808);
                graphics.fillRect(x + 2, y + 2, w - 3,
                    BrakCanvas.fontHeight - 3);
                graphics.setColor(936800);
                graphics.drawLine(x + MapScene.frameInset,
                    BrakCanvas.fontHeight - 1,
                    x + w - MapScene.frameInset,
                    BrakCanvas.fontHeight - 1);
                BrakCanvas.drawText(graphics, this.title, x + (w >> 1), y, 1);

                headerH += 3;
                int listTop = headerH + (BrakCanvas.fontHeight >> 3);
                // STATE_HELP (10) and STATE_OBJECTIVE (13) show text pages, STATE_STATS
                // (14) shows the stats columns, and other states show the option list.
                if (state != STATE_HELP && state != STATE_OBJECTIVE) {
                    if (state == STATE_STATS) {
                        int[] pathValues = Actor.pathBuffer;
                        listTop -= 4;
                        // two columns: pathBuffer first, then mapValues
                        BrakCanvas.drawText(graphics, BrakCanvas.getString(55),
                            BrakCanvas.midX >> 1, y + listTop, 1);
                        byte iconW;
                        // The icon width of object 4 sets both the icon column width and the row
                        // height.
                        byte rowH = iconW = Actor.objects[4].sprite.frameWidth[MapScene.slotValues[4]];
                        int boxW = iconW << 1;
                        int boxH = rowH * 4;
                        int startX = BrakCanvas.midX - boxW >> 1;
                        int rowBase = listTop + rowH;
                        // Pass 0 draws pathBuffer for slots 0 to 3; pass 1 switches to mapValues
                        // and a wider box further right.
                        for (int pass = 0; pass < 2; pass++) {
                            for (int r = 0; r <= 3; r++) {
                                graphics.setColor(2064808);
                                graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
                                int rowStep = rowH * r;
                                if ((r & 1) != 0) {
                                    // Odd rows get a shaded background.
                                    graphics.fillRect(startX, y + rowBase + rowStep, boxW, rowH);
                                }
                                Actor.objects[r + 1].sprite.drawFrame(graphics,
                                    startX + 2, y + rowBase + rowStep + 1,
                                    MapScene.slotValues[r + 1]);
                                if (pass == 0) {
                                    BrakCanvas.drawText(graphics, Integer.toString(pathValues[r]),
                                        startX + iconW + (iconW >> 1),
                                        y + rowBase + rowStep + 2, 1);
                                } else {
                                    // The second column shows mapValues against its valueCap cap:
                                    // 23 shows as 23/30.
                                    int cap = MapScene.valueCap(pathValues[r + 1]);
                                    BrakCanvas.drawText(graphics,
                                        new StringBuffer().append(pathValues[r + 1]).append("/").append(cap).toString(),
                                        startX + iconW + iconW - 1,
                                        y + rowBase + rowStep + 2, 1);
                                }
                            }
                            graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
                            graphics.setColor(936800);
                            graphics.drawRect(startX - 2, y + rowBase - 2, boxW + 3, boxH + 3);

                            if (pass == 0) {
                                pathValues = Actor.mapValues;
                                BrakCanvas.drawText(graphics, BrakCanvas.getString(54),
                                    BrakCanvas.midX + (BrakCanvas.midX >> 1) - (BrakCanvas.midX >> 3),
                                    y + rowBase - rowH, 1);
                                boxW = (iconW << 1) + iconW;
                                startX = BrakCanvas.contentWidth + (BrakCanvas.midX >> 2) + (BrakCanvas.midX >> 1) - boxW >> 1;
                            }
                        }
                        this.screen.drawSoftKeys(graphics, 5, 4);
                    } else {
                        graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
                        graphics.setColor(2064808);
                        // The highlight bar sits under the row at optionIndex.
                        graphics.fillRect(x, y + listTop + this.optionIndex * BrakCanvas.fontHeight + 1,
                            w, BrakCanvas.fontHeight);
                        for (int k = 0; k < this.optionCount; k++) {
                            int itemY = y + listTop + BrakCanvas.fontHeight * k;
                            BrakCanvas.drawText(graphics, BrakCanvas.getString(this.optionIds[k]),
                                x + (w >> 1), itemY, 1);
                            // Option 27 is struck through while idleCount is below 3, when update
                            // refuses it.
                            if (this.optionIds[k] == 27 && this.idleCount < 3) {
                                int halfW = BrakCanvas.measureText(BrakCanvas.getString(this.optionIds[k])) >> 1;
                                graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
                                graphics.setColor(214748364);
                                int lineY = itemY + (BrakCanvas.fontHeight >> 1);
                                graphics.drawLine(x + (w >> 1) - halfW, lineY, x + (w >> 1) + halfW, lineY);
                                lineY++;
                                graphics.drawLine(x + (w >> 1) - halfW, lineY, x + (w >> 1) + halfW, lineY);
                            }
                        }
                        this.screen.drawSoftKeys(graphics, 5, 4);
                    }
                } else {
                    // The objective text id is scriptBaseB[settings[7]] + saveData[7]; settings[7]
                    // 2 and saveData[7] 1 give 167 + 1 = 168.
                    String text = BrakCanvas.getString(state == STATE_HELP ? 64 : MapScene.scriptBaseB[BrakCanvas.settings[7]] + BrakCanvas.saveData[7]);
                    int textX = x + 10;
                    int textY = y + listTop + 1;
                    int textW = w - 20;
                    if (state != STATE_OBJECTIVE) {
                        // In STATE_HELP the text reveals textProgress >> 8 characters; once
                        // drawScrollingText returns true, the 0x100 flag makes the next tick
                        // return to pause.
                        if (BrakCanvas.drawScrollingText(graphics, text, textX, textY, textW,
                            h - listTop - 2 - BrakCanvas.fontHeight,
                            state == STATE_HELP ? this.textProgress >> 8 : text.length(), 1)) {
                            MapScene.inputFlags = 256;
                        }
                    } else {
                        // drawn without scrolling
                        BrakCanvas.drawTextBox(graphics, text, textX, textY, textW, 0);
                    }
                    this.screen.drawSoftKeys(graphics, state == STATE_OBJECTIVE ? -1 : (this.scrollSpeed != 0 ? 3 : 0), 4);
                }
                // Style 5 draws three rings, one per frameColorsShort entry.
                borderWidth = frameColorsShort.length;
                break;
            }
            default:
                break;
        }

        // frame rings
        graphics.setClip(x, y, w, h);
        if (style != 7) {
            // Each ring is one pixel further in and two pixels smaller than the one before.
            for (int ring = 0; ring < borderWidth; ring++) {
                graphics.setColor(MapScene.frameColors[ring]);
                graphics.drawRect(x + ring, y + ring,
                    w - (ring << 1) - 1,
                    h - (ring << 1) - 1);
            }
        }

        switch (style) {
            case 5:
                if (state != STATE_HELP && state != STATE_OBJECTIVE) {
                    this.screen.drawSoftKeys(graphics, 5, 4);
                    break;
                }
                this.screen.drawSoftKeys(graphics, state == STATE_OBJECTIVE ? -1 : (this.scrollSpeed != 0 ? 3 : 0), 4);
                return;
            default:
                break;
        }
    }
}
