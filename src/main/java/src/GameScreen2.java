/*
 * Runs the map-exploration part of a game, driven by a per-frame update(int) followed by
 * render(Graphics), both of which switch on the static screenMode that setScreenMode changes and
 * initialises. Loading is spread over many frames: stepLoad, stepMinigameLoad or stepMinimapLoad
 * do one step per call, reading zone and tile data with loadMap and trigger scripts with
 * loadScript. In play mode 17 the entities advance, checkTriggerZone and handleAction react to the
 * zone under the player, and runScripts evaluates condition lists and runs action lists that show
 * dialogs, move entities and change progress bits. Mode changes requested mid-frame go through
 * nextAction, with queuedNext and queuedState holding one more mode while another is pending. Most
 * state is static and shared with the key callbacks and with the Entity, Hud and GameCanvas
 * classes.
 */
package src;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 {
    public static int gridStep = 16;
    public static int halfTileWidth = 18;
    public static int maxLines = 32;
    /**
     * Indexed by currentMap. A nonzero entry makes loading pick the second ground set plus an
     * object set in a warnings-dependent variant, lifts entities on raisedTileA or raisedTileB
     * ground by 10 pixels, and makes checkStrike go through a transition.
     */
    public static final byte[] stateHeights = {0, 0, 0, 1, 1, 0, 1, -1};
    /**
     * Key of the ground and object sprite sets now held, computed as stateHeights[map] * (1 +
     * warnings); a map with entry 1 and warnings 2 gives 3. Starting at -1 forces the first load,
     * and a changed key forces a reload.
     */
    public int cachedLevel = -1;
    /**
     * Starting minimap row for each currentMap, used before the list of unlocked maps is built; a
     * negative or out-of-range start later falls back to row 0.
     */
    public static final byte[] minimapDefaults = {-1, 0, -2, 3, 5, 1, 2, 4};
    /**
     * Map ids the minimap can list, in display order; map id m is listed only when bit m of
     * GameCanvas.savedInts[1] is set.
     */
    public static int[] mapIds;
    /**
     * Set when the menu was opened from the minimap, so that leaving the menu returns to mode 16
     * instead of play mode 17.
     */
    private static boolean returnToMinimap;
    /**
     * Rows of the minimap: ids of the unlocked maps, of which only the first menuCount entries are
     * valid.
     */
    public static int[] menuIds = new int[8];
    private int menuCount;
    /**
     * Selected minimap row, an index into menuIds, not a map id.
     */
    public static int menuIndex = 0;
    public static GameScreen2 instance;
    /**
     * Bit mask of pressed input as used by the modes: bits 1 and 2 step selections back and
     * forward, bits 4 and 8 change debug values, 0x10 and 0x40 confirm, 0x100 backs out or opens
     * the menu. Many handlers reset it to 0 once they consume a press.
     */
    public static int keyState;
    public static int keyCode;
    public static int peakMemory;
    /**
     * Set while a talk has been requested. Script condition 2 and 6 test it, and showDialog and
     * closeDialog clear it.
     */
    public static boolean talking;
    /**
     * Entity index of the talk partner. It selects the friend text, the row of Entity.deltaSeen
     * shown in the prompt and the friend whose value applyChoice raises.
     */
    public static int talkTarget;
    /**
     * What the action key does in the current zone: 1 travels through the zone, 2 and 5 start
     * talking, 3 launches the zone's minigame, -1 does nothing.
     */
    public static int actionType;
    /**
     * Colors chosen by the digit after a '>' marker in dialog text; the digit indexes this array.
     */
    private static final int[] textColors = {16764057, 16767098, 10079487};
    private int dialogLineCount;
    private int dialogLine;
    /**
     * Mode entered when the closing transition of mode 7 finishes, for example 1 to reload a map
     * from step 8 or 2 to reload only the tile sets.
     */
    private int nextState;
    /**
     * Mode to enter after a zone sprite reload (mode 6) instead of play mode 17; 0 means none.
     */
    private int queuedState;
    private int[][] lineStyles;
    /**
     * Second pending mode, used when nextAction is already taken. closeDialog moves it into
     * nextAction, so the mode starts once the dialog ends.
     */
    private int queuedNext = -1;
    /**
     * First visible wrapped row of the current dialog line; it grows by 3 because the dialog box
     * shows three rows.
     */
    private int textScroll;
    private String[] dialogLines;
    /**
     * Pixel offset of the view in the isometric space produced by toScreen; updateCamera clamps it
     * to the map's corners.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int viewOffsetX;
    /**
     * Entity index the camera centres on; a negative value leaves the camera where it is.
     */
    public static int focusEntity;
    /**
     * Map size in tiles as read by loadMap; tileFlags holds at most 32 by 32.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Ground frame numbers that count as raised on maps with a nonzero stateHeights entry.
     */
    private static int raisedTileA = 3;
    private static int raisedTileB = 4;
    private int debugSelection;
    private int debugFriend;
    private int debugAttrib;
    /**
     * Toggled from the debug screen; while true, drawDialog advances pages every frame and
     * showDialog leaves keyState alone.
     */
    private boolean hideDialog;
    private int debugVar;
    /**
     * Copied from GameCanvas.settings[8] (or rolled at random in stepMinigameLoad). It selects the
     * string ranges, the sprites for slot 1 and the title, and whether most attribute values are
     * shown negated.
     */
    public static int gameVariant;
    public int transitionOffset;
    /**
     * Strike count 0 to 2, shown through warningTextIds; checkStrike turns a third strike into
     * gameOver and keeps the value at 2.
     */
    public static int warnings;
    public static boolean gameOver;
    /**
     * When false, play and dialog modes fill the screen black instead of drawing the map; script
     * action 30 sets it.
     */
    public static boolean showWorld = true;
    /**
     * Bottom action panel geometry, set once in create from the canvas size.
     */
    public static int panelWidth;
    public static int panelHeight;
    public static int panelMargin;
    public static int panelX;
    public static int panelY;
    public static int headerHeight;
    public static final int[] borderColors = {0, 16696364, 16706742, 1002081};
    public static final int[] thinBorderColors = {0, 16696364, 1002081};
    public static final int[] roundBorderColors = {16696364};
    /**
     * Equals the length of thinBorderColors, 3, and insets the style 5 box fill.
     */
    public static final int borderWidth = GameScreen2.thinBorderColors.length;
    public GameCanvas display;
    /**
     * Current mode. update and render both dispatch on it, and setScreenMode is the only place in
     * this class that assigns it.
     */
    public static int screenMode;
    /**
     * Loading progress. stepMax is the step a load started from, so drawLoading fills (stepCounter
     * - stepMax) / (stepTotal - stepMax) of the bar. In mode 6 render uses stepCounter as a frame
     * counter.
     */
    public int stepCounter;
    public int stepMax;
    /**
     * Forces updateCamera and a full world draw on the next frame, and keeps the per-tile entity
     * bit from being cleared during that draw; drawWorld resets it.
     */
    public boolean needsRedraw = false;
    /**
     * Packed tile data indexed [x][y]: bits 24 to 31 ground frame, 16 to 23 decoration frame, 8 to
     * 15 overlay frame, 2 to 7 object frame, bit 1 "an entity stands here" (set in updateCamera,
     * cleared in drawWorld) and bit 0 from the map's last layer. Tiles outside the map hold just
     * 1.
     */
    public int[][] tileFlags = new int[32][32];
    private int menuItemCount;
    private int menuSelection;
    /**
     * String ids of the current menu rows; the id also decides what confirming the row does in
     * update.
     */
    private int[] menuItems = new int[9];
    private int firstColumn;
    private int lastColumn;
    /**
     * Columns of 18 pixels needed to cover the screen plus one; a width of 176 gives 9 + 1 + 1 =
     * 11.
     */
    private static final int visibleColumns = GameCanvas.width / 18 + 1 + (GameCanvas.width % 18 > 0 ? 1 : 0);
    public Sprite iconA;
    public Sprite iconC;
    public Sprite extraSprite;
    public Sprite groundTiles;
    public Sprite backdrop;
    public Sprite objectTiles;
    public Sprite titleLogo;
    /**
     * Chooses which popup drawWorld shows: true for a single friend increase after a talk, false
     * for the list of attribute changes.
     */
    private static boolean showDelta = false;
    private static int deltaFriend = 0;
    private static int friendDelta = 0;
    private static boolean showingDelta = false;
    /**
     * Milliseconds since the popups started; update ends them once it passes 1200 * (deltaCount +
     * 1).
     */
    private static int deltaTimer = 0;
    /**
     * Number of values in the current popup list; it also lengthens the popup time.
     */
    private static int deltaCount = 0;
    /**
     * Values of Entity.deltas before applyDeltas changed them; drawWorld writes them back and
     * zeroes this array once the popups end.
     */
    private static int[] deltaSnapshot = new int[6];
    /**
     * Set by applyDeltas so that drawWorld restores Entity.deltas from deltaSnapshot after the
     * popups end.
     */
    private static boolean deltaRestore = false;
    public long frameTime;
    public int frameDelta;
    public static int currentMap;
    public static int previousMap;
    public static int currentZone;
    public static int missionNumber;
    private static int maxSpawns = 16;
    /**
     * Tile positions of spawn points, filled by loadMap from type 3 zones and read by script
     * action 9; the zone's first extra value is the slot.
     */
    public static int[] spawnX = new int[GameScreen2.maxSpawns];
    public static int[] spawnY = new int[GameScreen2.maxSpawns];
    public static int missionCount = 12;
    public static int commonStringCount;
    public static int[] missionStringCounts;
    public static String[] missionStrings;
    public static String[] commonStrings;
    public static boolean missionChanged;
    /**
     * First string index of each block. Entry 0 starts the common strings and mission script s
     * uses entry s + 1. In variant 1 every entry is 0.
     */
    public static int[] missionStringStart = new int[GameScreen2.missionCount];
    /**
     * First text string of each mission script, used for step 20 of loading and for the mode 13
     * text together with GameCanvas.savedInts[7].
     */
    private static int[] missionTextStart = new int[GameScreen2.missionCount];
    private static int[] missionTextCount = new int[GameScreen2.missionCount];
    /**
     * First friend text; showDialog reads ids from here up to four past it with getString instead
     * of getDialogString.
     */
    private static int friendTextStart;
    /**
     * Scroll rate of mode 10, 0 when paused; scrollPos is kept with 8 extra bits and drawn as
     * scrollPos >> 8.
     */
    public int scrollSpeed;
    public int scrollPos = 1;
    /**
     * Read at step 14 of loading: 2 loads saved progress, 1 saves it, then it is reset to 0.
     */
    public static int nextMode;
    /**
     * Mission script now held in scriptData; -1 means none, and -2 means a negative script was
     * requested, which only reset the triggers.
     */
    public static int loadedScript = -1;
    /**
     * Mode to switch to at the next play update, -1 when none; the play update applies it before
     * running scripts.
     */
    public static int nextAction = -1;
    /**
     * Indexed [part][trigger][entry][value]. Part 0 holds each trigger's conditions and part 1 its
     * actions, and value 0 of an entry is its opcode.
     */
    private short[][][][] scriptData;
    /**
     * Script variables: action 5 sets one, condition 7 compares one, and the debug screen flips
     * one between 0 and 1.
     */
    public byte[] varValues = new byte[32];
    /**
     * Four absolute times in milliseconds; action 19 sets one ahead of frameTime and condition 15
     * waits until frameTime reaches it.
     */
    private long[] timers = new long[4];
    /**
     * One flag per trigger. Indexes below globalTriggerCount belong to the global script and the
     * rest to the mission script; a trigger is only evaluated while its flag is set.
     */
    public boolean[] triggerActive;
    public int triggerCount;
    private int scriptCount;
    /**
     * Number of global triggers, which sit in front of the mission triggers in every per-trigger
     * array.
     */
    private int globalTriggerCount;
    /**
     * Consecutive play frames with no talk, pending mode, popup or moving entity; conditions, the
     * action key and menu item 41 all need at least 3.
     */
    private int idleFrames;
    /**
     * Indexes of the entities drawn this frame, sorted by posY in updateCamera; visibleCount
     * entries are valid.
     */
    private int[] visibleEntities = new int[16];
    private int visibleCount;
    public final String title = GameCanvas.getString(53);
    /**
     * String ids of the strike indicator, indexed by warnings 0 to 2.
     */
    public static int[] warningTextIds = {95, 96, 97};
    /**
     * Step number at which the current load counts as complete for the progress bar.
     */
    private static int stepTotal = 22;
    public int mapCount;
    /**
     * Id passed to GameCanvas.startScreen while each map is shown; entry 8 is taken for the
     * minimap.
     */
    public static int[] mapMusic = {2, 2, 7, 10, 7, 8, 9, 11, 12};
    public int musicId;
    /**
     * Set by loading when gameOver chose id 3; the play update then swaps back to the map's own id
     * once screen 3 is no longer ready.
     */
    public boolean pendingMusic;
    /**
     * When true, loadMap skips the zone table and keeps the mapScript already in memory.
     */
    public boolean mapDataCached;
    /**
     * Zone table per map. Each zone is [type, x0, y0, x1, y1, extraCount, extras...] with x1 and
     * y1 exclusive; extras are stored one lower than in the file, so 0 in the file becomes -1.
     */
    public byte[][][] mapScript;
    /**
     * Index of the zone the player stands in, or -1 for none; checkTriggerZone keeps it and many
     * actions read the zone's extras through it.
     */
    public int currentTrigger;

    /**
     * Creates the single screen, resets strike and map history and lays out the action panel: four
     * fifths of the width, centred, 24 pixels tall and 5 pixels above the bottom. A width of 176
     * gives panelWidth 141 and panelX = midX - 70.
     */
    public static GameScreen2 create(GameCanvas canvas) {
        warnings = 0;
        previousMap = -1;
        currentMap = 0;
        instance = new GameScreen2(canvas);
        panelWidth = GameCanvas.width - GameCanvas.width / 5;
        panelHeight = 24;
        panelMargin = 5;
        panelX = GameCanvas.midX - (panelWidth >> 1);
        panelY = GameCanvas.bottomY - panelHeight - 5;
        headerHeight = GameCanvas.lineHeight + 0;
        return instance;
    }

    /**
     * Stops every screen, destroys the current music id and screens 4, 5 and 6, then drops the
     * instance so keyPressed no longer reaches it.
     */
    public static void clearAll() {
        GameCanvas.stopAllScreens();
        if (instance != null && instance.musicId >= 0) {
            GameCanvas.destroyScreen(instance.musicId);
        }
        GameCanvas.destroyScreen(4);
        GameCanvas.destroyScreen(6);
        GameCanvas.destroyScreen(5);
        instance = null;
    }

    /**
     * Resets the static talk, action and script state and chooses string ranges by gameVariant. It
     * also zeroes the attribute, friend and delta tables in Entity and makes slotOrder the
     * identity, so a new game starts clean.
     */
    private GameScreen2(GameCanvas canvas) {
        loadedScript = -1;
        nextAction = -1;
        showDelta = false;
        showingDelta = false;
        talking = false;
        actionType = -1;
        keyState = 0;
        nextState = -1;
        queuedNext = -1;
        nextAction = -1;
        mapIds = new int[5];
        mapIds[0] = 1;
        mapIds[1] = 4;
        mapIds[2] = 6;
        mapIds[3] = 3;
        mapIds[4] = 5;
        gameVariant = GameCanvas.settings[8];
        // Variant 0 has 27 common strings and per-mission string and text counts; variant 1 has
        // its own smaller counts.
        if (gameVariant == 0) {
            missionStringCounts = new int[missionCount];
            commonStringCount = 27;
            missionStringCounts[0] = 7;
            missionStringCounts[1] = 18;
            missionStringCounts[2] = 17;
            missionStringCounts[3] = 22;
            missionStringCounts[4] = 17;
            missionStringCounts[5] = 11;
            missionStringCounts[6] = 23;
            missionStringCounts[7] = 14;
            missionStringCounts[8] = 3;
            missionStringCounts[9] = 0;
            missionTextCount[0] = 1;
            missionTextCount[1] = 5;
            missionTextCount[2] = 5;
            missionTextCount[3] = 6;
            missionTextCount[4] = 5;
            missionTextCount[5] = 2;
            missionTextCount[6] = 6;
            missionTextCount[7] = 5;
            missionTextCount[8] = 1;
            missionTextCount[9] = 1;
        } else {
            missionStringCounts = new int[missionCount];
            commonStringCount = 2;
            missionStringCounts[0] = 6;
            missionStringCounts[1] = 6;
            missionStringCounts[2] = 8;
            missionStringCounts[3] = 9;
            missionStringCounts[4] = 7;
            missionStringCounts[5] = 6;
            missionStringCounts[6] = 11;
            missionStringCounts[7] = 5;
            missionStringCounts[8] = 0;
            missionTextCount[0] = 1;
            missionTextCount[1] = 1;
            missionTextCount[2] = 2;
            missionTextCount[3] = 2;
            missionTextCount[4] = 2;
            missionTextCount[5] = 1;
            missionTextCount[6] = 2;
            missionTextCount[7] = 1;
            missionTextCount[8] = 0;
        }
        // Start indexes only exist for variant 0; variant 1 leaves them all at 0.
        missionStringStart[0] = gameVariant == 0 ? 122 : 0;
        missionStringStart[1] = gameVariant == 0 ? 149 : 0;
        missionStringStart[2] = gameVariant == 0 ? 157 : 0;
        missionStringStart[3] = gameVariant == 0 ? 180 : 0;
        missionStringStart[4] = gameVariant == 0 ? 202 : 0;
        missionStringStart[5] = gameVariant == 0 ? 230 : 0;
        missionStringStart[6] = gameVariant == 0 ? 252 : 0;
        missionStringStart[7] = gameVariant == 0 ? 265 : 0;
        missionStringStart[8] = gameVariant == 0 ? 294 : 0;
        missionStringStart[9] = gameVariant == 0 ? 313 : 0;
        missionTextStart[0] = gameVariant == 0 ? 156 : 0;
        missionTextStart[1] = gameVariant == 0 ? 175 : 0;
        missionTextStart[2] = gameVariant == 0 ? 197 : 0;
        missionTextStart[3] = gameVariant == 0 ? 224 : 0;
        missionTextStart[4] = gameVariant == 0 ? 247 : 0;
        missionTextStart[5] = gameVariant == 0 ? 263 : 0;
        missionTextStart[6] = gameVariant == 0 ? 288 : 0;
        missionTextStart[7] = gameVariant == 0 ? 308 : 0;
        missionTextStart[8] = gameVariant == 0 ? 316 : 0;
        missionTextStart[9] = gameVariant == 0 ? 317 : 0;
        friendTextStart = gameVariant == 0 ? 318 : 0;
        // Zeroes six attributes, six friends, the active delta row, all eight delta rows and the
        // seen matrix.
        for (int attrib = 0; attrib < 6; attrib++) {
            Entity.attribs[attrib] = 0;
        }
        for (int friend = 0; friend < 6; friend++) {
            Entity.friends[friend] = 0;
        }
        for (int attrib = 0; attrib < 6; attrib++) {
            Entity.deltas[attrib] = 0;
        }
        for (int row = 0; row < 8; row++) {
            for (int column = 0; column < 6; column++) {
                Entity.deltaTable[row][column] = 0;
            }
        }
        for (int friend = 0; friend < 6; friend++) {
            for (int attrib = 0; attrib < 6; attrib++) {
                Entity.deltaSeen[friend][attrib] = false;
            }
        }
        Entity.slotOrder[0] = 0;
        Entity.slotOrder[1] = 1;
        Entity.slotOrder[3] = 3;
        Entity.slotOrder[2] = 2;
        Entity.slotOrder[4] = 4;
        Entity.slotOrder[5] = 5;
        // Starts fully closed, so the first frame of the intro reveal shows black bars.
        transitionOffset = GameCanvas.centerY;
        returnToMinimap = false;
        display = canvas;
    }

    /**
     * Parses the text into dialog lines and asks for dialog mode 18 on the next play update. If a
     * zone sprite reload (6) is already pending, 18 goes into queuedState and starts after the
     * reload.
     */
    private void showDialog(int textId) {
        // Variant 0 gives the range 318 to 322; other ids come from the dialog table.
        if (textId >= friendTextStart && textId < friendTextStart + 6 - 1) {
            parseDialog(GameCanvas.getString(textId));
        } else {
            parseDialog(GameCanvas.getDialogString(textId));
        }
        talking = false;
        textScroll = 0;
        // With hideDialog set the current key state is kept, so debug skipping works.
        if (!hideDialog) {
            keyState = 0;
        }
        needsRedraw = true;
        if (nextAction == 6) {
            queuedState = 18;
            return;
        }
        nextAction = 18;
    }

    /**
     * Finds the zone rectangle that contains the player's tile and sets actionType from the zone
     * type. It does nothing while the player stays in the same zone, and clears the zone when the
     * player leaves all of them.
     */
    private void checkTriggerZone() {
        try {
            byte zoneType = -1;
            byte zoneTarget = -1;
            Entity player = Entity.player;
            int zone = 0;
            // A player at tile (5, 7) is inside zone [.., 4, 6, 8, 9] because 4 <= 5 < 8 and 6 <=
            // 7 < 9; the first matching zone in table order wins.
            while (zone < mapScript[currentMap].length) {
                if (player.tileX < mapScript[currentMap][zone][1] || player.tileY < mapScript[currentMap][zone][2]
                        || player.tileX >= mapScript[currentMap][zone][3] || player.tileY >= mapScript[currentMap][zone][4]) {
                    zone++;
                    continue;
                }
                // Same zone as before: actionType stays as it was.
                if (currentTrigger == zone) {
                    return;
                }
                zoneType = mapScript[currentMap][zone][0];
                currentTrigger = zone;
                break;
            }
            if (currentTrigger < 0) {
                return;
            }
            // The first extra of a zone is its target: a map for travel zones, a minigame for type
            // 5, a slot for spawn zones.
            if (zoneType >= 0 && mapScript[currentMap][currentTrigger][5] > 0) {
                zoneTarget = mapScript[currentMap][currentTrigger][6];
            }
            // Types 1 and 4 enable travel when the target map's bit in savedInts[1] is set, or
            // when the target is -56, which handleAction turns into the minimap.
            if (zoneType != 1 && zoneType != 4) {
                // Type 5 offers its minigame only once its bit in savedInts[2] is set, and makes
                // that minigame's row of deltaTable the active deltas so the prompt can show them.
                if (zoneType == 5 && (GameCanvas.savedInts[2] & 1 << zoneTarget) != 0) {
                    actionType = 3;
                    Entity.deltas = Entity.deltaTable[zoneTarget];
                } else if (zoneType == 2 && actionType != 2) {
                    actionType = -1;
                }
            } else {
                byte target;
                if ((target = mapScript[currentMap][currentTrigger][6]) >= 0 && (GameCanvas.savedInts[1] & 1 << target) != 0
                        || target == -56) {
                    actionType = 1;
                }
            }
            // No zone found: forget the zone and clear the action unless it is a talk.
            if (zoneType < 0 && currentTrigger != zoneType) {
                if (actionType != 2) {
                    actionType = -1;
                }
                currentTrigger = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the four script timers and re-arms nothing: mission triggers are disabled while the
     * global ones keep their state.
     */
    private final void resetTriggers() {
        for (int timer = 0; timer < 4; timer++) {
            timers[timer] = 0L;
        }
        for (int trigger = this.globalTriggerCount; trigger < triggerCount; trigger++) {
            triggerActive[trigger] = false;
        }
    }

    /**
     * Reads the global triggers and those of one mission script from resource "/SKM" plus
     * gameVariant, replacing scriptData and re-enabling every trigger. A negative script only
     * resets the triggers.
     */
    private final void loadScript(int script) {
        if (script < 0) {
            resetTriggers();
            loadedScript = -2;
            return;
        }
        scriptData = null;
        scriptData = new short[2][][][];
        // The header holds two count bytes, one trigger-count byte per script, then at byte
        // scriptCount + 1 the data offset, the global block size and a table of per-script block
        // offsets.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/SKM" + gameVariant));
        try {
            scriptCount = stream.readUnsignedByte();
            globalTriggerCount = stream.readUnsignedByte();
            // With scriptCount 10 and script 3: the count is at byte 5, the skip of 5 reaches byte
            // 11 for dataOffset and globalSize, the skip of 6 reaches the script's offset at byte
            // 21, and reading it leaves the stream at byte 23, which is 10 + 7 + 6.
            stream.skipBytes(script);
            triggerCount = globalTriggerCount + stream.readUnsignedByte();
            stream.skipBytes(scriptCount - script - 2);
            int dataOffset = stream.readUnsignedShort();
            int globalSize = stream.readUnsignedShort();
            stream.skipBytes(script << 1);
            // The script block offset minus the global block size is the gap between the end of
            // the global triggers and the start of this script's triggers.
            int skipSize = stream.readUnsignedShort() - globalSize;
            // Moves the stream exactly to dataOffset, where the global conditions start.
            stream.skipBytes(dataOffset - (scriptCount + 7 + (script << 1)));
            // Global triggers first, then the ones of the selected mission script.
            for (int section = 0; section < 2; section++) {
                if (section == 1) {
                    stream.skipBytes(skipSize);
                }
                for (int part = 0; part < 2; part++) {
                    if (section == 0) {
                        scriptData[part] = new short[triggerCount][][];
                    }
                    for (int trigger = section == 0 ? 0 : globalTriggerCount; trigger < (section == 0 ? globalTriggerCount : triggerCount); trigger++) {
                        // Each trigger starts with its entry count.
                        scriptData[part][trigger] = new short[stream.readUnsignedByte()][];
                        for (int entry = 0; entry < scriptData[part][trigger].length; entry++) {
                            int header = stream.readUnsignedByte();
                            // Entry header: the upper seven bits give the value count and bit 0
                            // chooses signed 16-bit values over signed bytes; header 7 reads three
                            // shorts and header 6 reads three bytes.
                            scriptData[part][trigger][entry] = new short[header >> 1];
                            for (int value = 0; value < scriptData[part][trigger][entry].length; value++) {
                                if ((header & 1) != 0) {
                                    scriptData[part][trigger][entry][value] = stream.readShort();
                                } else {
                                    scriptData[part][trigger][entry][value] = stream.readByte();
                                }
                            }
                        }
                    }
                }
            }
            // Every trigger, global ones included, starts armed after a load; on a read error
            // loadedScript keeps its old value.
            triggerActive = new boolean[triggerCount];
            for (int trigger = 0; trigger < triggerCount; trigger++) {
                triggerActive[trigger] = true;
            }
            loadedScript = script;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Updates idleFrames, then fires at most one armed trigger whose conditions all hold, unless
     * one of its actions is 14, which lets the scan continue with later triggers. A fired trigger
     * is disarmed before its actions run, so it fires once unless action 2 re-arms it. Any
     * exception ends the pass silently.
     */
    private final void runScripts() {
        boolean repeat = false;
        boolean idle = true;
        if (talking) {
            idle = false;
        }
        if (queuedNext >= 0) {
            idle = false;
        }
        if (nextAction >= 0) {
            idle = false;
        }
        if (showingDelta) {
            idle = false;
        }
        // Entities 13 down to 0 in mode 3 or 5 in the current zone are on the move, which blocks
        // idle.
        int index = 14;
        while (--index >= 0) {
            if ((Entity.entities[index].mode == 3 || Entity.entities[index].mode == 5) && currentZone == Entity.entities[index].zone) {
                idle = false;
                break;
            }
        }
        if (idle) {
            idleFrames++;
        } else {
            idleFrames = 0;
        }
        try {
            for (int trigger = 0; trigger < triggerCount; trigger++) {
                if (triggerActive[trigger]) {
                    boolean met = true;
                    short[][] conditions = scriptData[0][trigger];
                    // Conditions are ANDed; the first failing one stops the list.
                    for (int step = 0; step < conditions.length; step++) {
                        switch (conditions[step][0]) {
                            case 0:
                                met = false;
                                break;
                            case 2:
                                if (talking && talkTarget == conditions[step][1]) {
                                    break;
                                }
                                met = false;
                                break;
                            case 3:
                                // Entry layout [3, attribute, op, reference]: for example [3, 2,
                                // 2, 10] holds when attribute 2 is above 10.
                                met = compare(Entity.attribs[conditions[step][1]], conditions[step][3], conditions[step][2]);
                                break;
                            case 4:
                                met = compare(Entity.friends[conditions[step][1]], conditions[step][3], conditions[step][2]);
                                break;
                            case 5:
                                if (currentMap != conditions[step][1]) {
                                    met = false;
                                }
                                break;
                            case 6:
                                if (!talking) {
                                    met = false;
                                }
                                break;
                            case 7:
                                if (varValues[conditions[step][1]] != conditions[step][2]) {
                                    met = false;
                                }
                                break;
                            case 8:
                                if (!Entity.entities[conditions[step][1]].active) {
                                    met = false;
                                }
                                break;
                            case 14:
                                // The referenced trigger must already have fired. A global trigger
                                // names another global index, while a mission trigger's number is
                                // relative to the mission block.
                                if (trigger < globalTriggerCount) {
                                    if (triggerActive[conditions[step][1]]) {
                                        met = false;
                                    }
                                    break;
                                }
                                if (triggerActive[conditions[step][1] + globalTriggerCount]) {
                                    met = false;
                                }
                                break;
                            case 15:
                                // Holds once the current frame time has reached the stored time.
                                if (timers[conditions[step][1]] > frameTime) {
                                    met = false;
                                }
                                break;
                            case 16:
                                if (Entity.entities[conditions[step][1]].zone != conditions[step][2]) {
                                    met = false;
                                }
                                break;
                            case 17:
                                // Holds once the trigger just before this one has fired.
                                if (triggerActive[trigger - 1]) {
                                    met = false;
                                }
                                break;
                            case 18:
                                if (Hud.launchMode == conditions[step][1] && Hud.finished) {
                                    break;
                                }
                                met = false;
                                break;
                            case 19:
                                if (Hud.success && Hud.finished) {
                                    break;
                                }
                                met = false;
                                break;
                            case 20:
                                if (!Hud.success && Hud.finished) {
                                    break;
                                }
                                met = false;
                                break;
                            case 21:
                                {
                                    boolean inZone = false;
                                    // Holds while the player's zone has the given type and its
                                    // first extra equals the given value.
                                    if (currentTrigger >= 0 && mapScript[currentMap][currentTrigger][0] == conditions[step][1]
                                            && mapScript[currentMap][currentTrigger][5] > 0
                                            && mapScript[currentMap][currentTrigger][6] == conditions[step][2]) {
                                        inZone = true;
                                    }
                                    met = inZone;
                                    break;
                                }
                            case 22:
                                // Holds when the given bit of savedInts[5] is set.
                                if ((GameCanvas.savedInts[5] & 1 << conditions[step][1]) == 0) {
                                    met = false;
                                }
                                break;
                            case 23:
                                {
                                    // Strike level for comparison, 3 once the game is over; entry
                                    // layout [23, op, reference].
                                    int level = warnings;
                                    if (gameOver) {
                                        level = 3;
                                    }
                                    met = compare(level, conditions[step][2], conditions[step][1]);
                                    break;
                                }
                            case 24:
                                if (idleFrames < 3) {
                                    met = false;
                                }
                                break;
                            case 25:
                                met = compare(GameCanvas.settings[7], conditions[step][2], conditions[step][1]);
                                break;
                            case 26:
                                met = true;
                                break;
                            default:
                                break;
                        }
                        if (!met) {
                            break;
                        }
                    }
                    // Condition opcodes 0 always fail, 26 always pass, and codes not listed leave
                    // the result unchanged.
                    if (met) {
                        triggerActive[trigger] = false;
                        short[][] actions = scriptData[1][trigger];
                        for (int step = 0; step < actions.length; step++) {
                            switch (actions[step][0]) {
                                case 1:
                                    {
                                        // Dialog ids are relative to the global block for global
                                        // triggers and to the current mission's block otherwise;
                                        // in variant 0 with mission 2 the base is
                                        // missionStringStart[3], 180.
                                        int offset = trigger < globalTriggerCount ? 0 : GameCanvas.settings[7] + 1;
                                        showDialog(actions[step][1] + missionStringStart[offset]);
                                        break;
                                    }
                                case 2:
                                    triggerActive[trigger] = true;
                                    break;
                                case 5:
                                    varValues[actions[step][1]] = (byte) actions[step][2];
                                    break;
                                case 6:
                                    Entity.entities[actions[step][1]].setPosition(actions[step][2], actions[step][3]);
                                    break;
                                case 7:
                                    Entity.entities[actions[step][1]].setAnim(actions[step][2], actions[step][3], actions[step][4]);
                                    // Moving the player to another map requests a transition (mode
                                    // 7) that reloads from step 8, queued if another mode is
                                    // pending.
                                    if (actions[step][1] == 0) {
                                        if (actions[step][2] != currentMap) {
                                            currentMap = actions[step][2];
                                            nextState = 1;
                                            if (nextAction >= 0) {
                                                queuedNext = 7;
                                                break;
                                            }
                                            nextAction = 7;
                                        }
                                        break;
                                    }
                                    // Other sprite-holding entities below 11 drop their sprite
                                    // when moved off the shown map and ask for a zone sprite
                                    // reload when they arrive without one, after a pending dialog
                                    // if there is one.
                                    if (actions[step][2] != currentMap && Entity.entities[actions[step][1]].sprite != null && actions[step][1] < 11) {
                                        Entity.entities[actions[step][1]].sprite = null;
                                        break;
                                    }
                                    if (actions[step][2] == currentMap && Entity.entities[actions[step][1]].sprite == null && actions[step][1] < 11) {
                                        if (nextAction == 18) {
                                            queuedNext = 6;
                                            break;
                                        }
                                        nextAction = 6;
                                    }
                                    break;
                                case 8:
                                    Entity.scriptAction(actions[step][1], actions[step][2], actions[step][3], actions[step][4]);
                                    break;
                                case 9:
                                    {
                                        // Sends the entity walking to a spawn point: the target is
                                        // the spawn's screen position shifted by 18 and 9 pixels,
                                        // and the entity is marked inactive while moving.
                                        int[] target = toScreen(spawnX[actions[step][2]], spawnY[actions[step][2]]);
                                        Entity mover;
                                        (mover = Entity.entities[actions[step][1]]).params[0] = target[0] + 18;
                                        mover.params[1] = target[1] + 9;
                                        mover.params[3] = actions[step][3];
                                        mover.mode = 3;
                                        mover.active = false;
                                        break;
                                    }
                                case 13:
                                    Entity.entities[actions[step][1]].setState(actions[step][2]);
                                    break;
                                case 14:
                                    repeat = true;
                                    break;
                                case 17:
                                    {
                                        Entity mover;
                                        (mover = Entity.entities[actions[step][1]]).mode = 5;
                                        mover.params[1] = 1;
                                        mover.params[2] = 0;
                                        break;
                                    }
                                case 18:
                                    Entity.entities[actions[step][1]].mode = actions[step][2];
                                    break;
                                case 19:
                                    // Entry [19, timer, milliseconds]; condition 15 waits on it.
                                    timers[actions[step][1]] = frameTime + actions[step][2];
                                    break;
                                case 20:
                                    Hud.launchMode = actions[step][1];
                                    // Starts a minigame with that minigame's delta row now, or
                                    // after the pending mode.
                                    Entity.deltas = Entity.deltaTable[actions[step][1]];
                                    if (nextAction < 0) {
                                        nextAction = 4;
                                        break;
                                    }
                                    queuedNext = 4;
                                    break;
                                case 21:
                                    Hud.finished = false;
                                    break;
                                case 22:
                                    Entity.entities[actions[step][1]].zone = actions[step][2];
                                    if (actions[step][2] != currentZone && Entity.entities[actions[step][1]].sprite != null && actions[step][1] < 11) {
                                        Entity.entities[actions[step][1]].sprite = null;
                                    }
                                    break;
                                case 23:
                                    GameCanvas.settings[7] = actions[step][1];
                                    resetTriggers();
                                    break;
                                case 24:
                                    {
                                        // Sets bit n of savedInts[0] to the given value; n 3 with
                                        // value 1 clears bit 3 and then ORs in 8.
                                        GameCanvas.savedInts[0] &= ~(1 << actions[step][1]);
                                        GameCanvas.savedInts[0] |= actions[step][2] << actions[step][1];
                                        break;
                                    }
                                case 25:
                                    if (actions[step][1] < 0) {
                                        // A negative map unlocks every map by setting all bits.
                                        GameCanvas.savedInts[1] = -1;
                                        break;
                                    }
                                    GameCanvas.savedInts[1] |= 1 << actions[step][1];
                                    break;
                                case 26:
                                    GameCanvas.savedInts[2] |= 1 << actions[step][1];
                                    // Entity 23 is the minigame marker placed by loadMap; it
                                    // appears when its minigame is unlocked here and disappears on
                                    // action 36.
                                    if (Entity.entities[23].linkId == actions[step][1]) {
                                        Entity.entities[23].zone = currentZone;
                                    }
                                    break;
                                case 27:
                                    talking = false;
                                    break;
                                case 28:
                                    // The strike count can be set directly; checkStrike then
                                    // chooses the next mode.
                                    warnings = actions[step][1];
                                    checkStrike();
                                    break;
                                case 29:
                                    // A transition that ends in mode 3, which reloads map 0 and
                                    // saves progress.
                                    nextState = 3;
                                    if (nextAction >= 0) {
                                        queuedNext = 7;
                                        break;
                                    }
                                    nextAction = 7;
                                    break;
                                case 30:
                                    showWorld = actions[step][1] != 0;
                                    break;
                                case 31:
                                    Entity.deltaTable[actions[step][1]][actions[step][2]] = actions[step][3];
                                    break;
                                case 32:
                                    Entity.deltaSeen[actions[step][1]][actions[step][2]] = true;
                                    break;
                                case 33:
                                    GameCanvas.savedInts[7] = actions[step][1];
                                    break;
                                case 34:
                                    missionNumber = actions[step][1];
                                    break;
                                case 35:
                                    // Attributes are capped at 99 here with no lower cap.
                                    Entity.attribs[actions[step][1]] += actions[step][2];
                                    if (Entity.attribs[actions[step][1]] > 99) {
                                        Entity.attribs[actions[step][1]] = 99;
                                    }
                                    break;
                                case 36:
                                    GameCanvas.savedInts[2] &= ~(1 << actions[step][1]);
                                    if (Entity.entities[23].linkId == actions[step][1]) {
                                        Entity.entities[23].zone = -1;
                                    }
                                    break;
                                case 37:
                                    GameCanvas.settings[9] = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Without action 14 only one trigger fires per call.
                        if (!repeat) {
                            return;
                        }
                        repeat = false;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // op: 0 less, 1 equal, 2 greater, otherwise not equal
    private static boolean compare(int value, int reference, int op) {
        // compare(3, 5, 0) is true because 3 < 5, and compare(3, 5, 7) is true because any other
        // op tests inequality.
        boolean result;
        if (op == 0) {
            result = value < reference;
        } else if (op == 1) {
            result = value == reference;
        } else if (op == 2) {
            result = value > reference;
        } else {
            result = value != reference;
        }
        return result;
    }

    /**
     * Acts on the confirm key in play mode for the zone's action. The checks are ordered so that
     * nothing happens while the player is moving, the game is over or the scene is not idle for
     * three frames.
     */
    private final void handleAction() {
        try {
            if (actionType < 0) {
                return;
            }
            if (keyState == 0) {
                return;
            }
            if (gameOver) {
                return;
            }
            if (Entity.entities[0].mode != 0) {
                return;
            }
            // A busy scene also cancels any talk request.
            if (idleFrames < 3) {
                talking = false;
                return;
            }
            // Only the confirm bit alone counts; a press combined with a direction is ignored.
            if (keyState != 16) {
                return;
            }
            keyState = 0;
            if (actionType == 2 || actionType == 5) {
                talking = true;
            }
            // Type 5 zones store the minigame in their first extra; mode 4 hands control to Hud.
            if (actionType == 3) {
                Hud.launchMode = mapScript[currentMap][currentTrigger][6];
                setScreenMode(4);
            } else {
                if (actionType != 1 || currentTrigger < 0) {
                    return;
                }
                // The -56 target opens the minimap through its three-step load.
                if (mapScript[currentMap][currentTrigger][6] == -56) {
                    setScreenMode(5);
                    return;
                }
                // previousMap lets loadMap place the player at the new map's entrance whose first
                // extra names the map just left.
                GameCanvas.settings[6] = 1;
                previousMap = currentMap;
                currentMap = mapScript[currentMap][currentTrigger][6];
                Entity.player.zone = currentZone;
                nextState = 1;
                nextAction = 7;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Centres the camera on focusEntity, clamps it to the map's projected corners, works out the
     * visible columns and builds visibleEntities, marking each entity's tile with bit 2 for
     * drawWorld.
     */
    private final void updateCamera() {
        if (focusEntity >= 0) {
            // The extra 18 matches the offset that toScreen subtracts.
            cameraX = Entity.entities[focusEntity].posX - GameCanvas.midX - 18;
            cameraY = Entity.entities[focusEntity].posY - GameCanvas.midY - 18;
        }
        // toScreen(mapWidth, 0) gives x = mapWidth * 18 - 18; a 20-tile map on a 176-pixel screen
        // limits cameraX to 342 - 176 - 18 = 148.
        int[] rightCorner = toScreen(mapWidth, 0);
        if (cameraX > rightCorner[0] - GameCanvas.width - 18) {
            cameraX = rightCorner[0] - GameCanvas.width - 18;
        } else {
            // The left limit is only checked when the right one did not apply; toScreen(0,
            // mapHeight) puts it at -18 * mapHeight.
            int[] leftCorner = toScreen(0, mapHeight);
            if (cameraX < leftCorner[0] + 18) {
                cameraX = leftCorner[0] + 18;
            }
        }
        // The lowest camera position keeps the bottom corner on screen; -54 is the highest, used
        // only when the map is taller than the view.
        int[] bottomCorner = toScreen(mapWidth, mapHeight);
        if (cameraY > bottomCorner[1] - GameCanvas.bottomY - 18) {
            cameraY = bottomCorner[1] - GameCanvas.bottomY - 18;
        } else if (bottomCorner[1] > GameCanvas.bottomY + 18 && cameraY < -54) {
            cameraY = -54;
        }
        firstColumn = viewOffsetX / 18;
        lastColumn = firstColumn + visibleColumns;
        if (lastColumn >= mapWidth) {
            lastColumn = mapWidth;
        }
        this.visibleCount = 0;
        // Entities 29 down to 0 in the current zone count; the marker kind 23 only shows in play
        // mode or on a full redraw, the others only with a sprite.
        int index = 30;
        while (--index >= 0) {
            Entity entity;
            if ((entity = Entity.entities[index]).zone != currentZone
                    || (entity.kind == 23 ? screenMode != 17 && !needsRedraw : entity.sprite == null)) {
                continue;
            }
            visibleEntities[this.visibleCount] = index;
            this.visibleCount++;
            tileFlags[entity.tileX][entity.tileY] |= 2;
        }
        // Sort visible entities by screen depth.
        if (this.visibleCount > 1) {
            Entity[] entities = Entity.entities;
            int outer = this.visibleCount;
            // After each outer pass the entry at outer holds the largest posY of the slots up to
            // it, so the list ends sorted by ascending posY and lower entities draw later.
            while (--outer >= 0) {
                int inner = outer;
                while (--inner >= 0) {
                    if (entities[visibleEntities[outer]].posY < entities[visibleEntities[inner]].posY) {
                        int swap = visibleEntities[outer];
                        visibleEntities[outer] = visibleEntities[inner];
                        visibleEntities[inner] = swap;
                    }
                }
            }
        }
    }

    /**
     * Advances the current mode by one frame of delta milliseconds, taking the input gathered in
     * keyState and switching modes through setScreenMode.
     */
    public final void update(int delta) {
        frameDelta = delta;
        frameTime = System.currentTimeMillis();
        // A configuration request opens the debug screen, which render handles.
        if (GameCanvas.hasConfig) {
            setScreenMode(19);
            GameCanvas.hasConfig = false;
            keyState = 0;
        }
        switch (screenMode) {
            case 0:
            case 1:
            case 2:
            case 3:
                // With two unlocked levels the minigame-only loader is used instead of the full
                // map loader.
                if (GameCanvas.unlockedLevels == 2) {
                    stepMinigameLoad();
                    break;
                }
                stepLoad();
                break;
            case 4:
                // These minigame kinds keep the map visible behind the HUD, so the camera keeps
                // tracking.
                if (Hud.launchMode == 2 || Hud.launchMode == 1 || Hud.launchMode == 4) {
                    updateCamera();
                }
                Hud.inputKeys = keyState;
                Hud.inputCode = keyCode;
                Hud.update(delta);
                break;
            case 5:
                stepMinimapLoad();
                break;
            case 6:
                // render increments stepCounter in mode 6, so the reload waits until the wait text
                // has been drawn for three frames.
                if (stepCounter > 2) {
                    reloadZoneSprites();
                    if (queuedState > 0) {
                        setScreenMode(queuedState);
                        queuedState = 0;
                        break;
                    }
                    setScreenMode(17);
                }
                break;
            case 7:
                // The black bars grow by delta / 8 pixels per frame until they meet at centerY; a
                // 40 ms frame adds 5.
                if (transitionOffset < GameCanvas.centerY) {
                    transitionOffset += delta >> 3;
                    if (transitionOffset > GameCanvas.centerY) {
                        transitionOffset = GameCanvas.centerY;
                    }
                    break;
                }
                setScreenMode(nextState);
                break;
            case 8:
                // Back from the main menu returns to the minimap or to play, according to where
                // the menu came from.
                if ((keyState & 0x100) != 0) {
                    keyState = 0;
                    if (returnToMinimap) {
                        setScreenMode(16);
                        return;
                    }
                    setScreenMode(17);
                    return;
                }
                // falls through to the shared menu handling
            case 11:
                // Reached only from mode 11 or from mode 8 without back; back in mode 11 returns
                // to the main menu.
                if ((keyState & 0x100) != 0) {
                    keyState = 0;
                    setScreenMode(8);
                } else if ((keyState & 2) != 0) {
                    menuSelection++;
                    if (menuSelection >= menuItemCount) {
                        menuSelection = 0;
                    }
                } else if ((keyState & 1) != 0) {
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = menuItemCount - 1;
                    }
                } else if ((keyState & 0x10) != 0 || (keyState & 0x40) != 0) {
                    // Confirm acts on the selected row's string id: 59 leaves the menu, 86 opens
                    // text mode 13, 2 opens the stats mode 14, 16 opens the scrolling text mode
                    // 10, 41 opens mode 11 only when idle, 40 returns to mode 8 and 39 opens mode
                    // 12.
                    if (menuItems[menuSelection] == 59) {
                        if (returnToMinimap) {
                            setScreenMode(16);
                        } else {
                            setScreenMode(17);
                        }
                    } else if (menuItems[menuSelection] == 86) {
                        setScreenMode(13);
                    } else if (menuItems[menuSelection] == 2) {
                        setScreenMode(14);
                    } else if (menuItems[menuSelection] != 28 && menuItems[menuSelection] != 29) {
                        if (menuItems[menuSelection] != 31 && menuItems[menuSelection] != 32) {
                            if (menuItems[menuSelection] == 16) {
                                setScreenMode(10);
                            } else if (menuItems[menuSelection] == 41 && idleFrames > 3) {
                                setScreenMode(11);
                            } else if (menuItems[menuSelection] == 40) {
                                setScreenMode(8);
                            } else if (menuItems[menuSelection] == 39) {
                                setScreenMode(12);
                            }
                        } else {
                            // The row shows the new state: with settings[3] at 0 the toggle makes
                            // it 1 and the row id 32.
                            GameCanvas.settings[3] ^= 1;
                            menuItems[menuSelection] = 31 + GameCanvas.settings[3];
                            GameCanvas.saveSettings(false);
                        }
                    } else {
                        // Same toggle for settings[0] between rows 28 and 29, saved at once.
                        GameCanvas.settings[0] ^= 1;
                        menuItems[menuSelection] = 28 + GameCanvas.settings[0];
                        GameCanvas.saveSettings(false);
                    }
                }
                keyState = 0;
                break;
            case 9:
                // The intro reveal shrinks the bars until they are gone, then play starts.
                if (transitionOffset < 0) {
                    if (GameCanvas.hintShown) {
                        GameCanvas.hintShown = false;
                        // While hintShown is set every frame adds to timeLeft and elapsed; at the
                        // end the average frame time elapsed / timeLeft compared with timeLimit
                        // sets debugMode, and the reveal restarts.
                        GameCanvas.debugMode = GameCanvas.elapsed / GameCanvas.timeLeft > GameCanvas.timeLimit;
                        setScreenMode(9);
                        break;
                    }
                    setScreenMode(17);
                    break;
                }
                if (GameCanvas.hintShown) {
                    GameCanvas.timeLeft++;
                    GameCanvas.elapsed += frameDelta;
                }
                updateCamera();
                if (GameCanvas.hintShown) {
                    // The reveal runs four times as fast during the measuring pass.
                    transitionOffset -= delta >> 1;
                    break;
                }
                transitionOffset -= delta >> 3;
                break;
            case 10:
                if ((keyState & 0x100) != 0) {
                    setScreenMode(8);
                }
                // Each press of 0x40 pauses or resumes the auto-scroll.
                if ((keyState & 0x40) != 0) {
                    needsRedraw = true;
                    if (scrollSpeed != 0) {
                        scrollSpeed = 0;
                    } else {
                        scrollSpeed = GameCanvas.moveSpeed;
                    }
                }
                // At delta 50 and speed 2 this adds 250, about one text unit after the shift by 8
                // in drawBox; holding 0x10 or bit 2 adds delta * speed * 2 more.
                scrollPos += delta * scrollSpeed * 5 >> 1;
                if ((keyState & 0x10) == 0 && (keyState & 2) == 0) {
                    keyState = 0;
                    break;
                }
                scrollPos += delta * scrollSpeed << 1;
                break;
            case 12:
                // Counts the save, stores progress, frees everything and hands control back to the
                // canvas mode 32.
                GameCanvas.savedInts[6]++;
                GameCanvas.saveProgress();
                releaseAll();
                display.setMode(32);
                break;
            case 13:
                if ((keyState & 0x100) == 0 && (keyState & 0x10) == 0) {
                    break;
                }
                setScreenMode(8);
                break;
            case 14:
                if ((keyState & 0x100) == 0 && (keyState & 0x40) == 0) {
                    break;
                }
                setScreenMode(8);
                break;
            case 16:
                // On the minimap, confirm enters the selected map and back opens the menu with
                // returnToMinimap set.
                if ((keyState & 0x10) == 0 && (keyState & 0x40) == 0) {
                    if ((keyState & 0x100) != 0) {
                        if (screenMode == 15) {
                            currentMap = 7;
                            setScreenMode(16);
                        } else {
                            returnToMinimap = true;
                            setScreenMode(8);
                        }
                    }
                } else {
                    System.out.println("4:00:11 PM. minimap_hover: " + menuIndex);
                    // previousMap -56 makes loadMap use the map's entrance whose first extra is
                    // -56, and mode 1 reloads from step 8.
                    if (screenMode == 16) {
                        previousMap = currentMap;
                        System.out.println("4:00:19 PM");
                        previousMap = -56;
                        currentMap = menuIds[menuIndex];
                        System.out.println("4:00:23 PM");
                        Entity.player.zone = currentMap;
                        setScreenMode(1);
                        System.out.println("4:00:29 PM");
                        break;
                    }
                }
                handleMinimapKeys();
                break;
            case 17:
                // A delayed music change: once screen 3 is no longer ready, the map's own id
                // replaces it.
                if (pendingMusic && !GameCanvas.isScreenReady(3)) {
                    GameCanvas.destroyScreen(musicId);
                    musicId = mapMusic[currentMap];
                    pendingMusic = false;
                }
                // Back (exactly 256) opens the menu; any other state runs one play frame.
                if (keyState != 256) {
                    Entity.advance(delta);
                    // The camera stays put while a map change is pending.
                    if (nextAction != 7) {
                        updateCamera();
                    }
                    checkTriggerZone();
                    handleAction();
                    // A pending mode is entered before the scripts run, so scripts only run on
                    // frames without a mode change.
                    if (nextAction >= 0) {
                        setScreenMode(nextAction);
                        nextAction = -1;
                        return;
                    }
                    runScripts();
                    // A talk whose partner is not done shows the partner's friend text and queues
                    // the talk minigame (launch mode 2) for when the dialog closes.
                    if (talking && !Entity.entities[talkTarget].done) {
                        talking = false;
                        showDialog(friendTextStart + (talkTarget - 1));
                        Hud.launchMode = 2;
                        queuedNext = 4;
                    }
                } else {
                    keyState = 0;
                    setScreenMode(8);
                }
                // Each popup value gets 1200 ms, plus one more period.
                if (showingDelta) {
                    deltaTimer += delta;
                    if (deltaTimer > 1200 * (deltaCount + 1)) {
                        showingDelta = false;
                        deltaTimer = 0;
                    }
                }
                break;
            case 18:
                updateCamera();
                // Dialog mode keeps the current zone's entities animated behind the box; linkId 1
                // entities hold their frame.
                for (int index = 0; index < 30; index++) {
                    Entity entity;
                    if ((entity = Entity.entities[index]).sprite != null && entity.zone == currentZone) {
                        if (entity.linkId != 1) {
                            entity.animTimer += delta;
                        }
                        entity.drawFrame = entity.sprite.animate(entity.animFrame, entity.animTimer);
                    }
                }
                break;
            default:
                break;
        }
        // Confirm is consumed in play mode so a held key does not fire again.
        if ((keyState & 0x10) != 0 && screenMode == 17) {
            keyState &= ~0x10;
        }
    }

    // Splits dialog text into lines; <n sets the portrait, >n the text color, \n breaks a line.
    private void parseDialog(String text) {
        // Every line starts with no portrait (-1) and the default color.
        lineStyles = new int[maxLines][2];
        for (int line = 0; line < maxLines; line++) {
            lineStyles[line][0] = -1;
            lineStyles[line][1] = 16777215;
        }
        dialogLines = new String[32];
        dialogLineCount = 0;
        StringBuffer buffer = new StringBuffer(64);
        for (int pos = 0; pos < text.length(); pos++) {
            char ch;
            if ((ch = text.charAt(pos)) != '<' && ch != '>') {
                // A backslash followed by 'n' (two characters) ends a line and the next line
                // inherits its portrait and color; a backslash followed by anything else is
                // dropped.
                if (ch == '\\') {
                    if (text.charAt(pos + 1) == 'n') {
                        pos++;
                        dialogLines[dialogLineCount] = buffer.toString();
                        dialogLineCount++;
                        buffer.delete(0, buffer.length());
                        lineStyles[dialogLineCount] = lineStyles[dialogLineCount - 1];
                    }
                } else {
                    buffer.append(ch);
                }
            } else {
                if (buffer.length() != 0) {
                    dialogLines[dialogLineCount] = buffer.toString();
                    dialogLineCount++;
                    buffer.delete(0, buffer.length());
                }
                pos++;
                // The marker digit must be 0-2 for colors (textColors has 3 entries). A
                // non-digit gives -1.
                int digit = Character.digit(text.charAt(pos), 10);
                if (ch == '<') {
                    lineStyles[dialogLineCount][0] = digit;
                } else {
                    lineStyles[dialogLineCount][1] = textColors[digit];
                }
            }
        }
        dialogLines[dialogLineCount] = buffer.toString();
        dialogLineCount++;
        dialogLine = 0;
    }

    /**
     * Draws the current mode and tracks the highest heap use seen. The debug mode 19 also reads
     * and consumes input here.
     */
    public final void render(Graphics graphics) {
        switch (screenMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
                drawLoading(graphics);
                break;
            case 4:
                // Minigame kind 4 fills the screen with one color; kind 1 after a successful ready
                // state, or any refresh request, redraws the map behind the HUD.
                if (Hud.launchMode == 4) {
                    if (Hud.refresh) {
                        Hud.refresh = false;
                    }
                    updateCamera();
                    GameCanvas.fillScreen(graphics, 104756);
                } else if (Hud.launchMode == 1 && Hud.ready && Hud.success || Hud.refresh) {
                    Hud.refresh = false;
                    updateCamera();
                    drawWorld(graphics);
                }
                Hud.render(graphics);
                break;
            case 6:
                {
                    // Counts drawn frames for the reload wait in update.
                    stepCounter++;
                    GameCanvas.drawString(graphics, GameCanvas.getString(48), GameCanvas.midX, GameCanvas.midY, 1);
                    break;
                }
            case 7:
                // Black bars of transitionOffset pixels from the top and bottom edges.
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, transitionOffset);
                graphics.fillRect(0, GameCanvas.screenHeight - transitionOffset, GameCanvas.screenWidth, transitionOffset);
                break;
            case 8:
            case 10:
            case 11:
            case 13:
            case 14:
                {
                    // drawBox style 6 lowers lineHeight, so the value is restored after drawing.
                    int savedLineHeight = GameCanvas.lineHeight;
                    drawBox(graphics, 5, 0, 0, GameCanvas.width - 1, GameCanvas.bottomY - 1);
                    GameCanvas.lineHeight = savedLineHeight;
                    break;
                }
            case 9:
                // During the timing pass only the wait text is shown.
                if (GameCanvas.hintShown) {
                    GameCanvas.fillScreen(graphics, 0);
                    GameCanvas.drawString(graphics, GameCanvas.getString(48), GameCanvas.midX, GameCanvas.midY - GameCanvas.lineHeight, 1);
                } else if (showWorld) {
                    drawWorld(graphics);
                    drawWarnings(graphics);
                }
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, transitionOffset);
                graphics.fillRect(0, GameCanvas.screenHeight - transitionOffset, GameCanvas.screenWidth, transitionOffset);
                break;
            case 12:
                GameCanvas.fillScreen(graphics, 0);
                break;
            case 16:
                drawMinimap(graphics);
                break;
            case 17:
                if (showWorld) {
                    drawWorld(graphics);
                    drawActionPrompt(graphics);
                } else {
                    GameCanvas.fillScreen(graphics, 0);
                }
                drawWarnings(graphics);
                break;
            case 18:
                if (showWorld) {
                    if (needsRedraw) {
                        drawWorld(graphics);
                    }
                } else {
                    GameCanvas.fillScreen(graphics, 0);
                }
                drawDialog(graphics);
                break;
            case 19:
                {
                    // Bits 1 and 2 move the selection through 14 rows with wrap-around, and bits 8
                    // and 4 lower or raise the selected value.
                    GameCanvas.fillScreen(graphics, 16512);
                    if ((keyState & 1) != 0) {
                        debugSelection--;
                    } else if ((keyState & 2) != 0) {
                        debugSelection++;
                    }
                    if (debugSelection < 0) {
                        debugSelection = 13;
                    } else if (debugSelection > 13) {
                        debugSelection = 0;
                    }
                    int change = 0;
                    if ((keyState & 8) != 0) {
                        change = -1;
                    } else if ((keyState & 4) != 0) {
                        change = 1;
                    }
                    if (debugSelection == 0) {
                        GameCanvas.settings[7] += change;
                    } else if (debugSelection == 1) {
                        currentMap += change;
                    } else if (debugSelection == 2) {
                        Hud.launchMode += change;
                    } else if (debugSelection == 9) {
                        debugFriend += change;
                    } else if (debugSelection == 10) {
                        debugAttrib += change;
                    } else if (debugSelection == 12) {
                        debugVar += change;
                    }
                    // Map choice is clamped to -1..6, launch kind to 1..7, friend to 1..5,
                    // attribute to 0..5 and variable to 0..31.
                    if (currentMap < -1) {
                        currentMap = -1;
                    }
                    if (currentMap > 6) {
                        currentMap = 6;
                    }
                    if (Hud.launchMode < 1) {
                        Hud.launchMode = 1;
                    }
                    if (Hud.launchMode > 7) {
                        Hud.launchMode = 7;
                    }
                    if (debugFriend < 1) {
                        debugFriend = 1;
                    }
                    if (debugFriend > 5) {
                        debugFriend = 5;
                    }
                    if (debugAttrib < 0) {
                        debugAttrib = 0;
                    }
                    if (debugAttrib > 5) {
                        debugAttrib = 5;
                    }
                    if (debugVar > 31) {
                        debugVar = 31;
                    }
                    if (debugVar < 0) {
                        debugVar = 0;
                    }
                    if ((keyState & 0x100) != 0) {
                        setScreenMode(17);
                    }
                    if ((keyState & 0x10) != 0 || (keyState & 0x40) != 0) {
                        if (debugSelection == 2) {
                            setScreenMode(4);
                        } else if (debugSelection == 3) {
                            // Row 3 ends the game, counts a save and queues the mode 3 reload
                            // behind a dialog.
                            gameOver = true;
                            GameCanvas.savedInts[6]++;
                            nextState = 3;
                            queuedNext = 7;
                            showDialog(0);
                            setScreenMode(17);
                        } else if (debugSelection == 4) {
                            nextMode = 2;
                            setScreenMode(0);
                        } else if (debugSelection == 5) {
                            GameCanvas.savedInts[1] = -1;
                        } else if (debugSelection == 6) {
                            GameCanvas.savedInts[2] = -1;
                        } else if (debugSelection == 7) {
                            for (int tileX = 0; tileX < mapWidth; tileX++) {
                                for (int tileY = 0; tileY < mapHeight; tileY++) {
                                    tileFlags[tileX][tileY] &= ~1;
                                }
                            }
                        } else if (debugSelection == 8) {
                            // Row 8 applies a failed non-talk result with bonus, as a minigame
                            // ending would.
                            applyChoice(5, false, true);
                        } else if (debugSelection == 9) {
                            if ((keyState & 0x40) != 0) {
                                Entity.friends[debugFriend] += 10;
                            } else {
                                Entity.friends[debugFriend]++;
                            }
                            // Friends wrap from above 50 to -50; attribute 5 is exempt from the
                            // wrap.
                            if (Entity.friends[debugFriend] > 50) {
                                Entity.friends[debugFriend] = -50;
                            }
                        } else if (debugSelection == 10) {
                            if ((keyState & 0x40) != 0) {
                                Entity.attribs[debugAttrib] += 10;
                            } else {
                                Entity.attribs[debugAttrib]++;
                            }
                            if (Entity.attribs[debugAttrib] > 50 && debugAttrib != 5) {
                                Entity.attribs[debugAttrib] = -50;
                            }
                        } else if (debugSelection == 11) {
                            // Toggling dialogs also shifts Entity.flagMask one bit.
                            hideDialog = !hideDialog;
                            if (hideDialog) {
                                Entity.flagMask <<= 1;
                            } else {
                                Entity.flagMask >>= 1;
                            }
                        } else if (debugSelection == 12) {
                            if (varValues[debugVar] != 0) {
                                varValues[debugVar] = 0;
                            } else {
                                varValues[debugVar] = 1;
                            }
                        } else if (debugSelection == 13) {
                            setScreenMode(17);
                        } else {
                            // Rows 0 and 1 enter the chosen map. previousMap -99 matches every
                            // entrance, so the last type 1 zone in table order places the player;
                            // map -1 goes to the minimap with map 1.
                            Entity.player.mode = 0;
                            previousMap = -99;
                            if (currentMap < 0) {
                                currentMap = 1;
                                setScreenMode(5);
                            } else {
                                setScreenMode(1);
                            }
                        }
                    }
                    GameCanvas.setFontStyle(0);
                    String[] friendNames = {"", "Friend", "Mom", "Dad", "Thunder", "Clarence"};
                    String[] attribNames = {"Evil", "Cool", "Tech", "Neat", "Moral", "Money"};
                    GameCanvas.setFontStyle(0);
                    // Rows are 9 pixels apart; "# " marks the selected row.
                    GameCanvas.drawString(graphics, (debugSelection == 0 ? "# " : "") + "Mission script: " + GameCanvas.settings[7], 8, 0, 0);
                    GameCanvas.drawString(graphics, (debugSelection == 1 ? "# " : "") + "Go to map: " + currentMap, 8, 9, 0);
                    GameCanvas.drawString(graphics, (debugSelection == 2 ? "# " : "") + "Launch: " + GameCanvas.getString(20 + (Hud.launchMode - 1)), 8, 18, 0);
                    GameCanvas.drawString(graphics, (debugSelection == 3 ? "# " : "") + "Save game", 8, 27, 0);
                    GameCanvas.drawString(graphics, (debugSelection == 4 ? "# " : "") + "Load game", 8, 36, 0);
                    GameCanvas.drawString(graphics, (debugSelection == 5 ? "# " : "") + "Unlock all maps", 8, 45, 0);
                    GameCanvas.drawString(graphics, (debugSelection == 6 ? "# " : "") + "Unlock all minigames", 8, 54, 0);
                    GameCanvas.drawString(graphics, (debugSelection == 7 ? "# " : "") + "Kill collisions", 8, 63, 0);
                    GameCanvas.drawString(graphics, (debugSelection == 8 ? "# " : "") + "Time pass over...", 8, 72, 0);
                    GameCanvas.drawString(graphics, (debugSelection == 9 ? "# " : "") + "Friend: " + friendNames[debugFriend] + " = " + Entity.friends[debugFriend], 8, 81, 0);
                    GameCanvas.drawString(graphics, (debugSelection == 10 ? "# " : "") + "Attrib: " + attribNames[debugAttrib] + " = " + Entity.attribs[debugAttrib], 8, 90, 0);
                    GameCanvas.drawString(graphics, (debugSelection == 11 ? "# " : "") + "Dialogs: " + (hideDialog ? "No" : "Yes"), 8, 99, 0);
                    GameCanvas.drawString(graphics, (debugSelection == 12 ? "# " : "") + "Var " + debugVar + ": " + varValues[debugVar], 8, 108, 0);
                    GameCanvas.drawString(graphics, (debugSelection == 13 ? "# " : "") + "Exit!", 8, 117, 0);
                    keyState = 0;
                    break;
                }
            default:
                break;
        }
        // Used heap is total minus free memory from the runtime.
        if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() > peakMemory) {
            peakMemory = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        }
    }

    /**
     * Draws the dialog box with portrait and three rows of the current line, then reads input to
     * scroll, advance or close.
     */
    private final void drawDialog(Graphics graphics) {
        boolean pageDone = hideDialog;
        int portrait = lineStyles[dialogLine][0];
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);
        int boxTop = GameCanvas.bottomY - 58;
        // Lines with the default color get one background and colored lines another.
        if (lineStyles[dialogLine][1] == 16777215) {
            graphics.setColor(3104878);
        } else {
            graphics.setColor(7233583);
        }
        graphics.fillRect(0, boxTop, GameCanvas.width, 58);
        int[] edgeColors = {0, 16762155, 16772281, 16762155, 936803};
        for (int row = 0; row < 5; row++) {
            graphics.setColor(edgeColors[row]);
            graphics.drawLine(0, boxTop + row, GameCanvas.width, boxTop + row);
        }
        graphics.setColor(537410);
        int footerTop = GameCanvas.bottomY - 14;
        graphics.fillRect(0, footerTop, GameCanvas.width, 14);
        graphics.setColor(0);
        graphics.drawLine(0, footerTop, GameCanvas.width, footerTop);
        int textX = 25;
        int textTop = GameCanvas.bottomY - 58;
        // A positive portrait draws frame portrait - 1 and indents the text to 27 pixels;
        // otherwise text starts at 7.
        if (portrait > 0) {
            iconC.drawFrame(graphics, 13, GameCanvas.bottomY - 58 + 10, portrait - 1);
        } else {
            textX = 5;
        }
        graphics.setColor(lineStyles[dialogLine][1]);
        textX += 2;
        int textY = textTop + 4;
        int textWidth = GameCanvas.width - textX - 1;
        int lines = GameCanvas.countLines(dialogLines[dialogLine], textWidth);
        GameCanvas.drawScrollingText(graphics, dialogLines[dialogLine], textX, textY, textWidth, 43, 43 + textScroll * GameCanvas.lineHeight + 2, 0);
        // Three rows are visible; a line of 7 rows scrolls 0, 3, 6 and is done at 6 because 6 + 3
        // >= 7.
        if (textScroll + 3 >= lines || lines <= 3) {
            pageDone = true;
        }
        // Confirm scrolls three rows or, on a finished page, moves to the next line; back closes
        // the whole dialog.
        if ((keyState & 2) == 0 && !hideDialog) {
            if ((keyState & 0x40) == 0 && (keyState & 0x10) == 0) {
                if ((keyState & 0x100) != 0) {
                    keyState = 0;
                    closeDialog();
                    setScreenMode(17);
                }
            } else {
                keyState = 0;
                if (pageDone) {
                    nextDialogPage();
                } else {
                    textScroll += 3;
                }
            }
        } else {
            // Bit 2 or hideDialog moves on only when the page is finished.
            keyState = 0;
            if (pageDone) {
                nextDialogPage();
            }
        }
        display.drawSoftKeys(graphics, 8, 9);
    }

    /**
     * Moves to the next dialog line and returns to play after the last.
     */
    private void nextDialogPage() {
        textScroll = 0;
        dialogLine++;
        if (dialogLine >= dialogLineCount) {
            closeDialog();
            setScreenMode(17);
        }
    }

    /**
     * Ends the dialog and turns the queued mode into the pending one, so a talk minigame queued as
     * 4 starts on the next play update.
     */
    private void closeDialog() {
        talking = false;
        GameCanvas.freeStrings(dialogLines);
        dialogLineCount = 0;
        dialogLine = 0;
        nextAction = queuedNext;
        queuedNext = -1;
    }

    /**
     * Applies the result of a minigame of the given type: for a talk (type 2) it raises one
     * friend, for other types it changes attributes and adds a strike. With two unlocked levels it
     * instead frees everything and returns to the canvas.
     */
    public final void applyChoice(int type, boolean success, boolean bonus) {
        if (GameCanvas.unlockedLevels == 2) {
            releaseAll();
            GameCanvas.loadSettings();
            display.setMode(32);
            display.scene.state = 2;
            return;
        }
        // Marks the minigame finished for script conditions 18 to 20.
        Hud.finished = true;
        GameCanvas.settings[6] = 1;
        if (success) {
            if (type == 2) {
                deltaFriend = talkTarget;
                // The lowest attribute the partner has seen limits the friend; with no attribute
                // seen the limit stays very large and the increase becomes 5.
                int lowest = 16777215;
                for (int attrib = 0; attrib < 6; attrib++) {
                    if (Entity.deltaSeen[deltaFriend][attrib] && Entity.attribs[attrib] < lowest) {
                        lowest = Entity.attribs[attrib];
                    }
                }
                // Attributes seen 12 and 8 with the friend at 5 give a gap of 3 and an increase of
                // 3; the bonus adds one only while the increase is below the gap, so a gap of 10
                // gives 5 + 1.
                friendDelta = lowest - Entity.friends[deltaFriend];
                if (friendDelta > 5) {
                    friendDelta = 5;
                } else if (friendDelta < 0) {
                    friendDelta = 0;
                }
                if (bonus && friendDelta < lowest - Entity.friends[deltaFriend]) {
                    friendDelta++;
                }
                Entity.friends[deltaFriend] += friendDelta;
                if (Entity.friends[deltaFriend] > 99) {
                    Entity.friends[deltaFriend] = 99;
                }
                showDelta = true;
                deltaCount = 1;
                showingDelta = true;
            } else {
                showDelta = false;
                applyDeltas(true, bonus);
            }
        } else if (type != 2) {
            showDelta = false;
            applyDeltas(false, bonus);
            for (int friend = 0; friend < 6; friend++) {
                for (int attrib = 0; attrib < 6; attrib++) {
                    if (Entity.deltaSeen[friend][attrib] && Entity.friends[friend] > Entity.attribs[attrib]) {
                        Entity.friends[friend] = Entity.attribs[attrib];
                        if (Entity.friends[friend] < 0) {
                            Entity.friends[friend] = 0;
                        }
                    }
                }
            }
        }
        // Non-talk results add a strike, and checkStrike picks the next mode.
        if (type != 2) {
            warnings++;
            checkStrike();
            return;
        }
        setScreenMode(17);
    }

    private void checkStrike() {
        // A third warning ends the game and keeps warnings at 2, the last index of warningTextIds.
        if (warnings > 2) {
            gameOver = true;
            warnings = 2;
        } else if (stateHeights[currentMap] != 0) {
            nextState = 2;
            setScreenMode(7);
            return;
        }
        setScreenMode(17);
    }

    /**
     * Draws the isometric map row by row with ground, decorations, objects and entities, then the
     * floating popups for attribute or friend changes. Any exception ends the frame quietly.
     */
    private final void drawWorld(Graphics graphics) {
        if (needsRedraw) {
            updateCamera();
        }
        try {
            int drawHeight = GameCanvas.bottomY + 108;
            int drawWidth = GameCanvas.width + 72;
            // Starts one tile left of the tile under the camera so the left edge is covered.
            int[] startTile = toTile(cameraX, cameraY);
            startTile[0]--;
            int rowX = startTile[0];
            int rowY = startTile[1];
            graphics.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.bottomY);
            graphics.setColor(16776960);
            // The row parity and camera x decide whether the first row step moves x or y, keeping
            // rows aligned to the 36-pixel diamond grid.
            boolean oddRow = (rowX + rowY & 1) != 0;
            int phase;
            if ((phase = (cameraX + (oddRow ? 18 : 0)) % 36) < 0) {
                phase = 36 - -phase;
            }
            int screenX = 0;
            int screenY = 0;
            boolean advanceX = false;
            if (phase < 18) {
                advanceX = true;
            }
            int originX = cameraX + 18;
            int originY = cameraY + 18;
            if (GameCanvas.debugMode) {
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(4469521);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            // Walks the isometric grid in screen rows, drawing ground, decorations and entities.
            for (; screenY < drawHeight; screenY += 9) {
                int tileX = rowX;
                int tileY = rowY;
                // Each step of 36 pixels to the right is tileX + 1 and tileY - 1, which keeps the
                // same screen row.
                for (; screenX < drawWidth; screenX += 36) {
                    if (tileX >= 0 && tileY >= 0 && tileX <= mapWidth && tileY <= mapHeight) {
                        // Same projection as toScreen without the -18.
                        int drawX = (tileX - tileY) * 18 - cameraX;
                        int drawY = (tileX + tileY) * 9 - cameraY;
                        if (tileX != mapWidth && tileY != mapHeight) {
                            int ground = (tileFlags[tileX][tileY] & ~0xffffff) >> 24;
                            if (!GameCanvas.debugMode && ground != 0 && tileX < mapWidth && tileY < mapHeight) {
                                groundTiles.drawFrame(graphics, drawX, drawY, ground);
                            }
                        }
                        // Tall contents are drawn for the tile one step up on screen (both
                        // coordinates one lower), after this tile's ground and 18 pixels higher.
                        if (tileX > 0 && tileY > 0) {
                            tileX--;
                            tileY--;
                            if ((tileFlags[tileX][tileY] & 0xfffffc) != 0) {
                                drawX -= 18;
                                drawY -= 36;
                                int decoration;
                                if ((decoration = (tileFlags[tileX][tileY] & 0xff0000) >> 16) != 0) {
                                    backdrop.drawFrame(graphics, drawX, drawY, decoration);
                                }
                                int overlay;
                                if ((overlay = (tileFlags[tileX][tileY] & 0xff00) >> 8) != 0) {
                                    backdrop.drawFrame(graphics, drawX, drawY, overlay);
                                }
                                int object;
                                if ((object = (tileFlags[tileX][tileY] & 0xfc) >> 2) != 0) {
                                    // Object 1 on map 1 is drawn as a white outline instead of a
                                    // sprite frame.
                                    if (currentMap == 1 && object == 1) {
                                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                        graphics.setColor(16777215);
                                        graphics.setStrokeStyle(1);
                                        graphics.drawLine(drawX - 18, drawY - 18 + 9, drawX - 18, drawY - 18 - 36 + 9);
                                        graphics.drawLine(drawX - 18, drawY - 18 - 36 + 9, drawX, drawY - 36 - 18);
                                        graphics.drawLine(drawX, drawY - 36 - 18, drawX, drawY - 18);
                                        graphics.drawLine(drawX, drawY - 18, drawX - 18, drawY - 18 + 9);
                                        graphics.setStrokeStyle(0);
                                    } else {
                                        objectTiles.drawFrame(graphics, drawX, drawY, object);
                                    }
                                }
                            }
                            // Bit 2 was set by updateCamera; only entities on this tile are drawn
                            // here.
                            if ((tileFlags[tileX][tileY] & 2) != 0) {
                                for (int visible = 0; visible < visibleCount; visible++) {
                                    Entity entity;
                                    if ((entity = Entity.entities[visibleEntities[visible]]).tileX == tileX && entity.tileY == tileY) {
                                        if (entity.kind == 23) {
                                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                            int size = GameCanvas.lineHeight;
                                            int markerX = entity.posX - originX - size + 3;
                                            int markerY = entity.posY - originY - (size >> 1);
                                            graphics.setColor(16631080);
                                            graphics.drawRect(markerX, markerY, size, size);
                                            graphics.setColor(3846368);
                                            graphics.fillRect(markerX + 1, markerY + 1, size - 1, size - 1);
                                            GameCanvas.drawString(graphics, "M", markerX + (size >> 1), markerY, 1);
                                        } else if (entity.sprite != null) {
                                            int ground = (tileFlags[tileX][tileY] & ~0xffffff) >> 24;
                                            // Raised ground lifts the sprite by 10 pixels on maps
                                            // with a nonzero height.
                                            int lift = stateHeights[currentMap] != 0 && (ground == raisedTileA || ground == raisedTileB) ? 10 : 0;
                                            if (Hud.launchMode != 4 || !Hud.hideActors || Hud.ready) {
                                                entity.sprite.drawAnim(graphics, entity.posX - originX, entity.posY + lift - originY, entity.animFrame, entity.drawFrame);
                                            }
                                        }
                                    }
                                }
                                // During a full redraw the bit is left set for the next frame.
                                if (!needsRedraw) {
                                    tileFlags[tileX][tileY] ^= 2;
                                }
                            }
                            tileX++;
                            tileY++;
                        }
                    }
                    // Next tile to the right on the same screen row.
                    tileX++;
                    tileY--;
                }
                screenX = 0;
                // Each row is 9 pixels lower and alternates between x + 1 and y + 1.
                advanceX = !advanceX;
                if (advanceX) {
                    rowX++;
                } else {
                    rowY++;
                }
            }
            if (showingDelta) {
                if (!showDelta) {
                    Entity player = Entity.player;
                    int shown = 0;
                    for (int attrib = 0; attrib < 6; attrib++) {
                        if (deltaSnapshot[attrib] != 0) {
                            shown++;
                            // The nth changed value shows from (n - 1) * 1200 ms to n * 1200 +
                            // 1200 ms, so neighbouring popups overlap.
                            if (deltaTimer > (shown - 1) * 1200 && deltaTimer < shown * 1200 + 1200) {
                                int value;
                                String label = Integer.toString(value = gameVariant == 0 ? Entity.deltas[attrib]
                                        : attrib == 5 ? Entity.deltas[attrib] : -Entity.deltas[attrib]);
                                if (value >= 0) {
                                    label = "+" + label;
                                }
                                // Rises 30 pixels per second; at 1800 ms the second popup is 600
                                // ms in and 18 pixels up.
                                int rise = (deltaTimer - (shown - 1) * 1200) * 30 / 1000;
                                int labelY = player.posY - cameraY - rise - 18 - 36 - 9;
                                iconA.drawFrame(graphics, player.posX - cameraX - 18 - iconA.offsetX[attrib], labelY, attrib);
                                GameCanvas.drawString(graphics, label, player.posX - cameraX - 18, labelY, 0);
                            }
                        }
                        if (shown >= deltaCount) {
                            break;
                        }
                    }
                } else {
                    // The friend popup shows during the first 1200 ms with the friend's icon
                    // through slotOrder.
                    Entity player = Entity.player;
                    if (deltaTimer > 0 && deltaTimer < 1200) {
                        String label = (gameVariant == 0 ? "+" : "-") + Integer.toString(friendDelta);
                        int rise = deltaTimer * 30 / 1000;
                        int labelY = player.posY - cameraY - rise - 18 - 36 - 9;
                        iconC.drawFrame(graphics, player.posX - cameraX - 18 - iconC.offsetX[Entity.slotOrder[deltaFriend]], labelY, Entity.slotOrder[deltaFriend]);
                        GameCanvas.drawString(graphics, label, player.posX - cameraX - 18, labelY, 0);
                    }
                }
            } else if (deltaRestore) {
                // After the popups, the deltas changed by applyDeltas return to their saved
                // values.
                for (int attrib = 0; attrib < 6; attrib++) {
                    Entity.deltas[attrib] = deltaSnapshot[attrib];
                }
                for (int attrib = 0; attrib < 6; attrib++) {
                    deltaSnapshot[attrib] = 0;
                }
                deltaRestore = false;
            }
            if (needsRedraw) {
                needsRedraw = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets the font style for a value and returns the next limit at which it is shown: tens give
     * the limit, so 14 returns 20, 35 and above return 99 and negatives return 0.
     */
    private static int attribLimit(int value) {
        int style = 0;
        int limit;
        if (value < 0) {
            if (gameVariant == 0) {
                style = 1;
            } else {
                style = 3;
            }
            limit = 0;
        } else {
            int tier;
            switch (tier = value / 10) {
                case 0:
                    if (gameVariant == 0) {
                        style = 0;
                        break;
                    }
                    style = 0;
                    break;
                case 1:
                    if (gameVariant == 0) {
                        style = 2;
                        break;
                    }
                    style = 6;
                    break;
                case 2:
                    if (gameVariant == 0) {
                        style = 3;
                        break;
                    }
                    style = 1;
                    break;
                default:
                    break;
            }
            // Tier 1 gives (1 + 1) * 10 = 20.
            limit = (tier + 1) * 10;
            if (tier > 2) {
                if (gameVariant == 0) {
                    style = 4;
                } else {
                    style = 5;
                }
                limit = 99;
            }
        }
        GameCanvas.setFontStyle(style);
        return limit;
    }

    /**
     * Draws a box with text, sizing it to the text when asked: centred text for styles 0 and 3,
     * left text with an optional right-aligned value for the others.
     */
    public final void drawPanel(Graphics graphics, int x, int y, int w, int h, String text, String valueText, int style, boolean fitText) {
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);
        GameCanvas.setFontStyle(GameCanvas.normalStyle);
        // Fit width is (length + 3) character widths, at most the screen width minus 5, centred.
        if (style == 0 && fitText) {
            if ((w = (text.length() + 3) * GameCanvas.charWidth) > GameCanvas.width - 5) {
                w = GameCanvas.width - 5;
            }
            x = GameCanvas.midX - (w >> 1);
        } else if (w < (text.length() + 3) * GameCanvas.charWidth) {
            w = (text.length() + 0) * GameCanvas.charWidth + (GameCanvas.charWidth >> 2);
            x = GameCanvas.midX - (w >> 1);
        }
        drawBox(graphics, style, x, y, w, h);
        if (style != 3 && style != 0) {
            if (valueText != null) {
                GameCanvas.drawString(graphics, text, x + 8, y + 4, 0);
                GameCanvas.drawString(graphics, valueText, x + w - 2, y + 4, 2);
                return;
            }
            GameCanvas.drawString(graphics, text, x + 8, y + 4, 0);
            return;
        }
        GameCanvas.drawString(graphics, text, x + (w >> 1), y + 4, 1);
    }

    /**
     * Shows the strike indicator at the top right; warnings must be 0 to 2.
     */
    private static void drawWarnings(Graphics graphics) {
        GameCanvas.drawString(graphics, GameCanvas.getString(warningTextIds[warnings]), GameCanvas.width - 1, 1, 2);
    }

    /**
     * Shows the action panel for the current zone in play mode, with the minigame's attribute
     * changes or the partner's seen attributes in a second row.
     */
    private final void drawActionPrompt(Graphics graphics) {
        try {
            if (actionType >= 0 && Entity.player.mode == 0 && screenMode == 17 && !showingDelta) {
                String text = null;
                boolean fitText = true;
                int extraHeight = 0;
                switch (actionType) {
                    case 1:
                        // The zone's second extra picks the prompt string from 87 on.
                        text = GameCanvas.getString(87 + mapScript[currentMap][currentTrigger][7]);
                        break;
                    case 2:
                        // The talk prompt adds the partner's name; some partners change name by
                        // variant.
                        text = GameCanvas.getString(94);
                        switch (talkTarget) {
                            case 1:
                                if (gameVariant != 0) {
                                    text = text + GameCanvas.getString(6);
                                    break;
                                }
                                text = text + GameCanvas.getString(7);
                                break;
                            case 2:
                                text = text + GameCanvas.getString(112);
                                break;
                            case 3:
                                text = text + GameCanvas.getString(113);
                                break;
                            case 4:
                                text = text + GameCanvas.getString(114);
                                break;
                            case 5:
                                text = text + GameCanvas.getString(115);
                                break;
                            case 11:
                            case 12:
                                if (gameVariant != 0) {
                                    text = text + GameCanvas.getString(7);
                                    break;
                                }
                                text = text + GameCanvas.getString(6);
                                break;
                            case 13:
                                if (gameVariant == 0) {
                                    text = text + GameCanvas.getString(7);
                                    break;
                                }
                                text = text + GameCanvas.getString(6);
                                break;
                            default:
                                break;
                        }
                        // Talk and minigame prompts use a panel 20 pixels taller for the icon row.
                        extraHeight = 20;
                        fitText = false;
                        break;
                    case 3:
                        // Minigame names start at string 20, as in the debug list.
                        text = GameCanvas.getString(20 + mapScript[currentMap][currentTrigger][6] - 1);
                        extraHeight = 20;
                        fitText = false;
                        break;
                    case 5:
                        text = GameCanvas.getString(120);
                        break;
                    default:
                        break;
                }
                drawPanel(graphics, panelX, panelY - extraHeight, panelWidth + 5, panelHeight + extraHeight, text, null, 0, fitText);
                if (actionType == 3) {
                    // Counts the nonzero deltas; panel width 141 with 2 of them gives a spacing of
                    // 47, so icons at panelX + 47 and + 98.
                    deltaCount = 0;
                    for (int attrib = 0; attrib < 6; attrib++) {
                        if (Entity.deltas[attrib] != 0) {
                            deltaCount++;
                        }
                    }
                    int spacing = panelWidth / (deltaCount + 1);
                    int iconX = panelX + spacing;
                    for (int attrib = 0; attrib < 6; attrib++) {
                        if (Entity.deltas[attrib] != 0) {
                            int value;
                            // Variant 1 shows every value negated except index 5.
                            String label = Integer.toString(value = gameVariant == 0 ? Entity.deltas[attrib]
                                    : attrib == 5 ? Entity.deltas[attrib] : -Entity.deltas[attrib]);
                            if (value > 0) {
                                label = "+" + label;
                            }
                            graphics.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);
                            iconA.drawFrame(graphics, iconX - iconA.offsetX[attrib], panelY - extraHeight + 23, attrib);
                            GameCanvas.drawString(graphics, label, iconX + 2, panelY - extraHeight + 23, 0);
                            iconX += spacing + 4;
                        }
                    }
                    return;
                }
                // After the label, the partner's seen attributes are spread over the remaining
                // width.
                if (actionType == 2) {
                    String label = GameCanvas.getString(gameVariant == 0 ? 117 : 118);
                    GameCanvas.drawString(graphics, label, panelX + 10, panelY - extraHeight + 23, 0);
                    int labelWidth = GameCanvas.measureTextWidth(label);
                    deltaCount = 0;
                    for (int attrib = 0; attrib < 6; attrib++) {
                        if (Entity.deltaSeen[talkTarget][attrib]) {
                            deltaCount++;
                        }
                    }
                    int spacing = (panelWidth - labelWidth) / (deltaCount + 1);
                    int iconX = panelX + spacing + labelWidth;
                    for (int attrib = 0; attrib < 6; attrib++) {
                        if (Entity.deltaSeen[talkTarget][attrib]) {
                            iconA.drawFrame(graphics, iconX, panelY - extraHeight + 23, attrib);
                            iconX += spacing;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the loading title and a progress bar for the current load.
     */
    private final void drawLoading(Graphics graphics) {
        GameCanvas.fillScreen(graphics, 0);
        String text;
        // Mode 3 shows string 49 with the next save number, a set missionNumber shows it with that
        // number, otherwise string 48.
        if (screenMode == 3) {
            text = GameCanvas.getString(49) + (GameCanvas.savedInts[6] + 1);
        } else if (missionNumber > 0) {
            text = GameCanvas.getString(49) + missionNumber;
        } else {
            text = GameCanvas.getString(48);
        }
        GameCanvas.drawString(graphics, text, GameCanvas.midX, GameCanvas.midY - GameCanvas.lineHeight, 1);
        int barWidth = GameCanvas.width - (GameCanvas.width >> 2);
        int barHeight = GameCanvas.bottomY >> 4;
        int barX = GameCanvas.width >> 3;
        int barY = GameCanvas.bottomY >> 1;
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);
        graphics.setColor(8921617);
        // A mode 1 load with stepMax 8 and stepTotal 23 at step 15 fills 7/15 of the bar.
        graphics.fillRect(barX, barY, barWidth * (stepCounter - stepMax) / (stepTotal - stepMax), barHeight);
        graphics.setColor(14500915);
        graphics.drawRect(barX, barY, barWidth, barHeight);
        GameCanvas.drawOverlay(graphics);
    }

    /**
     * Switches mode and prepares it; every switch clears keyState so a press never carries into
     * the new mode.
     */
    public final void setScreenMode(int mode) {
        screenMode = mode;
        keyState = 0;
        switch (screenMode) {
            // Mode 0 loads everything from step 0 for map 0.
            case 0:
                stepCounter = 0;
                stepMax = stepCounter;
                currentMap = 0;
                previousMap = -1;
                musicId = -1;
                stepTotal = 23;
                return;
            // Mode 1 reloads the map from step 8, keeping sprites, strings and entities.
            case 1:
                System.out.println("4:00:47 PM");
                stepCounter = 8;
                stepMax = stepCounter;
                stepTotal = 23;
                return;
            // Mode 2 reloads only the backdrop and tile sets from step 17.
            case 2:
                stepCounter = 17;
                stepMax = stepCounter;
                stepTotal = 23;
                return;
            // Mode 3 counts a save, sets nextMode so step 14 saves, clears strikes and reloads map
            // 0 with the player reset.
            case 3:
                GameCanvas.savedInts[6]++;
                nextMode = 1;
                warnings = 0;
                previousMap = -1;
                Entity.player.setAnim(0, 1, -1);
                currentMap = 0;
                stepCounter = 8;
                stepMax = stepCounter;
                stepTotal = 23;
                return;
            // The minigame takes over from the music id and from Hud's previous state.
            case 4:
                if (musicId >= 0) {
                    GameCanvas.stopScreen(musicId);
                }
                Hud.attach(this);
                Hud.release();
                return;
            // The minimap load runs three steps.
            case 5:
                stepCounter = 0;
                stepMax = stepCounter;
                stepTotal = 3;
                return;
            case 6:
                stepCounter = 0;
                return;
            // The closing transition starts with no bars.
            case 7:
                transitionOffset = 0;
                return;
            case 8:
            case 11:
                {
                    // Mode 11 holds two rows and mode 8 six; the toggle row shows the current
                    // settings[0].
                    menuSelection = 0;
                    int count = 0;
                    if (mode == 11) {
                        menuItems[count++] = 39;
                        menuItems[count++] = 40;
                        needsRedraw = true;
                    } else {
                        menuItems[count++] = 59;
                        menuItems[count++] = 2;
                        menuItems[count++] = 86;
                        menuItems[count++] = 28 + GameCanvas.settings[0];
                        menuItems[count++] = 16;
                        menuItems[count++] = 41;
                        needsRedraw = true;
                    }
                    menuItemCount = count;
                    if (musicId >= 0) {
                        GameCanvas.stopScreen(musicId);
                        return;
                    }
                    break;
                }
            // The intro reveal starts fully closed and places the entities before the first draw.
            case 9:
                transitionOffset = GameCanvas.centerY;
                Entity.advance(0);
                return;
            // Both text modes restart the scroll at the top at the default speed.
            case 10:
            case 13:
                needsRedraw = true;
                scrollPos = 0;
                scrollSpeed = GameCanvas.moveSpeed;
                return;
            case 14:
                return;
            case 16:
                // This uses the default index for the map, then the map's row if it is unlocked.
                // Only unlocked maps are listed, and menuIndex is a row of that list.
                menuIndex = minimapDefaults[currentMap];
                menuCount = 0;
                for (int map = 0; map < mapIds.length; map++) {
                    if ((GameCanvas.savedInts[1] & 1 << mapIds[map]) != 0) {
                        if (currentMap == mapIds[map]) {
                            menuIndex = menuCount;
                        }
                        menuIds[menuCount++] = mapIds[map];
                    }
                }
                // With savedInts[1] holding bits 1, 3 and 4 and currentMap 4, the rows are [1, 4,
                // 3] and row 1 is selected.
                if (menuIndex < 0 || menuIndex >= menuCount) {
                    menuIndex = 0;
                }
                // The map's music is destroyed unless it is the current map's own.
                if (musicId >= 0 && musicId != mapMusic[currentMap]) {
                    GameCanvas.destroyScreen(musicId);
                }
                musicId = mapMusic[8];
                break;
            case 17:
                // On entering play, returnToMinimap is cleared when the music screen is not ready
                // and settings[0] is nonzero.
                if (!GameCanvas.isScreenReady(musicId) && GameCanvas.settings[0] != 0) {
                    returnToMinimap = false;
                }
                updateCamera();
                return;
            case 18:
                return;
            default:
                break;
        }
    }

    /**
     * One step per frame: clear entities, collect garbage, then show the minimap.
     */
    private final void stepMinimapLoad() {
        switch (stepCounter) {
            case 0:
                Entity.clearAll();
                break;
            case 1:
                System.gc();
                break;
            case 2:
                setScreenMode(16);
                break;
            default:
                break;
        }
        stepCounter++;
    }

    /**
     * Loads sprites for slots 10 down to 1 that are in the current zone and frees the others; the
     * player in slot 0 is untouched.
     */
    private final void reloadZoneSprites() {
        int index = 11;
        while (--index > 0) {
            if (Entity.entities[index].zone != currentZone && Entity.entities[index].sprite != null) {
                Entity.entities[index].sprite = null;
            }
        }
        int slot = 11;
        while (--slot > 0) {
            if (Entity.entities[slot].zone == currentZone && Entity.entities[slot].sprite == null) {
                // Slot 1's sprite depends on gameVariant; other slots load by name only when they
                // have one.
                if (slot == 1) {
                    if (gameVariant != 0) {
                        Entity.entities[slot].sprite = new Sprite("BRAK");
                        continue;
                    }
                    Entity.entities[slot].sprite = new Sprite("ZORA");
                    continue;
                }
                if (Entity.ENTITY_NAMES[slot] != null) {
                    Entity.entities[slot].sprite = new Sprite(Entity.ENTITY_NAMES[slot]);
                }
            }
        }
        // Entities refresh after the sprite change and the next frame redraws everything.
        Entity.refreshAll();
        needsRedraw = true;
    }

    /**
     * One loading step per call, with garbage collection before and after; steps without a case
     * only advance the counter. Step 22 ends the load by entering the intro reveal.
     */
    private final void stepLoad() {
        System.gc();
        switch (stepCounter) {
            case 0:
                iconA = new Sprite("ICOA");
                break;
            case 1:
                iconC = new Sprite("ICOC");
                break;
            case 3:
                if (gameVariant == 0) {
                    titleLogo = new Sprite("BRAK");
                    break;
                }
                titleLogo = new Sprite("ZORA");
                break;
            case 4:
                commonStrings = GameCanvas.getStrings(missionStringStart[0], commonStringCount);
                break;
            case 6:
                Entity.load(instance);
                break;
            case 7:
                {
                    GameCanvas.startScreen(6, 0, 0);
                    GameCanvas.startScreen(5, 0, 0);
                    break;
                }
            case 10:
                {
                    // The map's music replaces the previous one unless they match; a game over
                    // swaps in id 3 and sets pendingMusic so play restores the map's id later.
                    if (musicId >= 0 && musicId != mapMusic[currentMap]) {
                        GameCanvas.destroyScreen(musicId);
                    }
                    musicId = mapMusic[currentMap];
                    if (gameOver) {
                        musicId = 3;
                        pendingMusic = true;
                        actionType = -1;
                    }
                    GameCanvas.startScreen(musicId, -1, -1);
                    break;
                }
            case 11:
                {
                    // Slot sprites 10 to 1 are freed so step 18 loads them for the new zone.
                    int slot = 11;
                    while (--slot > 0) {
                        Entity.entities[slot].sprite = null;
                    }
                    break;
                }
            case 12:
                {
                    // A changed mission script frees the mission strings and marks steps 13, 19
                    // and 20 to reload.
                    if (loadedScript != GameCanvas.settings[7]) {
                        missionChanged = true;
                        missionStrings = null;
                    }
                    backdrop = null;
                    // Old sprites are freed before loadMap reads the new map, keeping memory low.
                    if (stateHeights[currentMap] + warnings * stateHeights[currentMap] != cachedLevel) {
                        groundTiles = null;
                        objectTiles = null;
                    }
                    System.gc();
                    loadMap(currentMap);
                    System.gc();
                    break;
                }
            case 13:
                if (missionChanged) {
                    // Only a changed mission reloads the scripts.
                    loadScript(GameCanvas.settings[7]);
                }
                break;
            case 14:
                // Progress is loaded or saved here, after the map is in place.
                if (nextMode == 2) {
                    GameCanvas.loadProgress();
                } else if (nextMode == 1) {
                    GameCanvas.saveProgress();
                }
                nextMode = 0;
                break;
            case 15:
                // Scripts get one pass during loading, with the game-over flag cleared.
                gameOver = false;
                runScripts();
                break;
            case 16:
                {
                    String backdropName = "deco png here";
                    switch (currentMap) {
                        case 0:
                            backdropName = "BKRM";
                            break;
                        case 1:
                            backdropName = "BKHM";
                            break;
                        case 2:
                            backdropName = "TKRM";
                            break;
                        case 3:
                            backdropName = "JRKH";
                            break;
                        case 4:
                            backdropName = "THDH";
                            break;
                        case 5:
                            backdropName = "MRLN";
                            break;
                        case 6:
                            backdropName = "BTGS";
                            break;
                        default:
                            break;
                    }
                    // The backdrop frame set follows the strike count on maps with a height.
                    backdrop = new Sprite(backdropName, warnings * stateHeights[currentMap]);
                    break;
                }
            case 17:
                {
                    int level;
                    // Tile sets only reload when the level key changed; their frame offsets shift
                    // by 18 to match the tile origin used by drawWorld.
                    if ((level = stateHeights[currentMap] + warnings * stateHeights[currentMap]) != cachedLevel) {
                        cachedLevel = level;
                        groundTiles = null;
                        objectTiles = null;
                        if (stateHeights[currentMap] == 0) {
                            groundTiles = new Sprite("GNDI", 0);
                        } else {
                            groundTiles = new Sprite("GNDO", warnings);
                            objectTiles = new Sprite("OBJO", warnings);
                        }
                        int frame = groundTiles.frameCount;
                        while (--frame >= 0) {
                            groundTiles.offsetX[frame] += 18;
                            groundTiles.offsetY[frame] += 18;
                        }
                    }
                    break;
                }
            case 18:
                reloadZoneSprites();
                break;
            case 19:
                // Mission script s reads its strings from block s + 1 with count s; in variant 0
                // script 2 starts at 180 and reads 17.
                if (missionChanged) {
                    missionStrings = GameCanvas.getStrings(missionStringStart[loadedScript + 1], missionStringCounts[loadedScript]);
                }
                break;
            case 20:
                // Mission texts are requested but not kept here.
                if (missionChanged) {
                    GameCanvas.getStrings(missionTextStart[loadedScript], missionTextCount[loadedScript]);
                }
                break;
            case 21:
                // The new map is settled: entities placed, camera set, zone checked.
                missionChanged = false;
                Entity.advance(0);
                updateCamera();
                checkTriggerZone();
                break;
            case 22:
                missionNumber = 0;
                setScreenMode(9);
                return;
            default:
                break;
        }
        System.gc();
        stepCounter++;
    }

    /**
     * Loads only what a minigame needs, one step per call, when two levels are unlocked, then
     * starts the minigame. GameCanvas.barOffset picks the kind.
     */
    private final void stepMinigameLoad() {
        switch (stepCounter) {
            case 0:
                // The variant is 0 or 1 by the parity of the clock in milliseconds and is stored
                // in settings.
                Hud.variantRoll = (byte) (System.currentTimeMillis() % 2L);
                gameVariant = Hud.variantRoll;
                GameCanvas.settings[8] = Hud.variantRoll;
                iconA = new Sprite("ICOA");
                break;
            case 1:
                iconC = new Sprite("ICOC");
                break;
            case 5:
                // Kinds 1, 2, 4 and 7 use a map, so they also need the title, entities and a map.
                if (GameCanvas.barOffset != 2 && GameCanvas.barOffset != 1 && GameCanvas.barOffset != 4 && GameCanvas.barOffset != 7) {
                    break;
                }
                if (gameVariant == 0) {
                    titleLogo = new Sprite("BRAK");
                    break;
                }
                titleLogo = new Sprite("ZORA");
                break;
            case 6:
                commonStrings = GameCanvas.getStrings(missionStringStart[0], commonStringCount);
                break;
            case 7:
                {
                    GameCanvas.getStrings(324, 8);
                    break;
                }
            case 12:
                if (GameCanvas.barOffset != 2 && GameCanvas.barOffset != 1 && GameCanvas.barOffset != 4 && GameCanvas.barOffset != 7) {
                    break;
                }
                Entity.load(instance);
                break;
            case 13:
                {
                    GameCanvas.startScreen(6, 0, 0);
                    break;
                }
            case 14:
                {
                    GameCanvas.startScreen(5, 0, 0);
                    break;
                }
            case 15:
                {
                    if (musicId >= 0 && musicId != mapMusic[currentMap]) {
                        GameCanvas.destroyScreen(musicId);
                    }
                    musicId = mapMusic[currentMap];
                    GameCanvas.startScreen(musicId, -1, -1);
                    break;
                }
            // Kind 4 loads map 4 and kinds 1, 2 and 7 load map 0.
            case 16:
                if (GameCanvas.barOffset != 2 && GameCanvas.barOffset != 1 && GameCanvas.barOffset != 7) {
                    if (GameCanvas.barOffset == 4) {
                        loadMap(4);
                    }
                    break;
                }
                loadMap(0);
                break;
            case 19:
                {
                    backdrop = null;
                    String backdropName = "deco png here";
                    switch (currentMap) {
                        case 0:
                            backdropName = "BKRM";
                            break;
                        case 4:
                            backdropName = "THDH";
                            break;
                        default:
                            break;
                    }
                    backdrop = new Sprite(backdropName, 0);
                    break;
                }
            case 20:
                groundTiles = null;
                objectTiles = null;
                if (stateHeights[currentMap] == 0) {
                    groundTiles = new Sprite("GNDI", 0);
                } else {
                    groundTiles = new Sprite("GNDO", 0);
                    objectTiles = new Sprite("OBJO", 0);
                }
                if (groundTiles != null) {
                    int frame = groundTiles.frameCount;
                    while (--frame >= 0) {
                        groundTiles.offsetX[frame] += 18;
                        groundTiles.offsetY[frame] += 18;
                    }
                }
                break;
            case 21:
                if (GameCanvas.barOffset != 2 && GameCanvas.barOffset != 1 && GameCanvas.barOffset != 4 && GameCanvas.barOffset != 7) {
                    break;
                }
                Entity.refreshAll();
                if (GameCanvas.barOffset != 7) {
                    Entity.entities[0].setAnim(currentMap, 3, 1);
                }
                break;
            case 22:
                // Map-based kinds centre the camera on the player before handing over to Hud.
                Hud.launchMode = GameCanvas.barOffset;
                if (GameCanvas.barOffset == 2 || GameCanvas.barOffset == 1 || GameCanvas.barOffset == 4 || GameCanvas.barOffset == 7) {
                    cameraX = Entity.player.posX - GameCanvas.midX - 18;
                    cameraY = Entity.player.posY - GameCanvas.midY - 18;
                    updateCamera();
                }
                setScreenMode(4);
                return;
            default:
                break;
        }
        stepCounter++;
    }

    /**
     * Reads resource "/MAPZ": a short size of the zone table, the table for all maps (parsed only
     * when not cached), then a table of 4-byte offsets and each map's tiles. It also places spawn
     * points, the player's entrance and the minigame marker.
     */
    private void loadMap(int map) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/MAPZ"));
            currentMap = map;
            currentZone = currentMap;
            // The size lets a cached load skip the zone table.
            short zoneDataSize = stream.readShort();
            if (!mapDataCached) {
                mapCount = stream.readUnsignedByte();
                mapScript = new byte[mapCount][][];
                for (int mapIndex = 0; mapIndex < mapCount; mapIndex++) {
                    mapScript[mapIndex] = new byte[stream.readUnsignedByte()][];
                    for (int zone = 0; zone < mapScript[mapIndex].length; zone++) {
                        // Each zone is six fixed bytes plus its extras, and [5] holds the extra
                        // count.
                        mapScript[mapIndex][zone] = new byte[6 + stream.readUnsignedByte()];
                        mapScript[mapIndex][zone][5] = (byte) (mapScript[mapIndex][zone].length - 6);
                        for (int field = 0; field < 5; field++) {
                            mapScript[mapIndex][zone][field] = (byte) stream.readUnsignedByte();
                        }
                        for (int extra = 0; extra < mapScript[mapIndex][zone][5]; extra++) {
                            // File values are stored one lower and cast to byte, so 0 becomes -1
                            // and values above 128 become negative.
                            mapScript[mapIndex][zone][6 + extra] = (byte) (stream.readUnsignedByte() - 1);
                        }
                    }
                }
            } else {
                stream.skipBytes(zoneDataSize);
            }
            // Spawn points are reset, then filled from type 3 zones, whose first extra is the
            // slot.
            for (int spawn = spawnX.length - 1; spawn >= 0; spawn--) {
                spawnY[spawn] = 0;
                spawnX[spawn] = 0;
            }
            for (int zone = 0; zone < mapScript[map].length; zone++) {
                if (mapScript[map][zone][0] == 3) {
                    spawnX[mapScript[map][zone][6]] = mapScript[map][zone][1];
                    spawnY[mapScript[map][zone][6]] = mapScript[map][zone][2];
                }
            }
            // The 4-byte entry for this map gives the distance from its end to the map's data.
            stream.skipBytes(map * 4);
            stream.skipBytes(stream.readInt());
            mapWidth = stream.readUnsignedByte();
            mapHeight = stream.readUnsignedByte();
            // Each map tile has four layer bytes in a row, read row by row in y; every tile
            // outside the map gets only bit 0.
            for (int tileY = 0; tileY < 32; tileY++) {
                for (int tileX = 0; tileX < 32; tileX++) {
                    tileFlags[tileX][tileY] = 0;
                    if (tileY < mapHeight && tileX < mapWidth) {
                        tileFlags[tileX][tileY] |= stream.readUnsignedByte() << 24;
                        tileFlags[tileX][tileY] |= stream.readUnsignedByte() << 16;
                        tileFlags[tileX][tileY] |= stream.readUnsignedByte() << 8;
                        tileFlags[tileX][tileY] |= stream.readUnsignedByte() << 2;
                    } else {
                        tileFlags[tileX][tileY] = 1;
                    }
                }
            }
            // A second pass ORs the low byte of each map tile.
            for (int tileY = 0; tileY < mapHeight; tileY++) {
                for (int tileX = 0; tileX < mapWidth; tileX++) {
                    tileFlags[tileX][tileY] |= stream.readUnsignedByte();
                }
            }
            // The marker entity 23 is hidden until a type 5 zone places it.
            Entity.entities[23].linkId = -1;
            Entity.entities[23].zone = -1;
            for (int zone = 0; zone < mapScript[currentMap].length; zone++) {
                byte zoneType;
                // Type 1 zones whose first extra equals previousMap, or any type 1 zone for -99,
                // place the player and reset its mode.
                if ((zoneType = mapScript[currentMap][zone][0]) == 1 && (mapScript[currentMap][zone][6] == previousMap || previousMap == -99)) {
                    Entity.player.setPosition(mapScript[currentMap][zone][1], mapScript[currentMap][zone][2]);
                    Entity.player.zone = currentMap;
                    Entity.player.mode = 0;
                    Entity.player.linkId = 0;
                }
                // A type 5 zone puts the marker at its position; it shows only when the minigame
                // is unlocked.
                if (zoneType == 5) {
                    Entity.entities[23].linkId = mapScript[currentMap][zone][6];
                    Entity.entities[23].setPosition(mapScript[currentMap][zone][1], mapScript[currentMap][zone][2]);
                    if ((GameCanvas.savedInts[2] & 1 << mapScript[currentMap][zone][6]) != 0) {
                        Entity.entities[23].zone = currentZone;
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Drops sprites, scripts, strings and zone data and clears the entity tables before control
     * returns to the canvas; entities are nulled, so Entity.load must run before play resumes.
     */
    private final void releaseAll() {
        mapScript = null;
        triggerActive = null;
        scriptData = null;
        mapIds = null;
        lineStyles = null;
        backdrop = null;
        groundTiles = null;
        iconC = null;
        iconA = null;
        objectTiles = null;
        titleLogo = null;
        stepCounter = 0;
        missionStrings = null;
        commonStrings = null;
        if (Entity.attribs != null) {
            for (int attrib = 0; attrib < 6; attrib++) {
                Entity.attribs[attrib] = 0;
            }
        }
        if (Entity.friends != null) {
            for (int friend = 0; friend < 6; friend++) {
                Entity.friends[friend] = 0;
            }
        }
        if (Entity.entities != null) {
            for (int index = 0; 30 > index; index++) {
                Entity.entities[index] = null;
            }
        }
        if (Entity.deltaSeen != null) {
            for (int friend = 0; friend < 6; friend++) {
                for (int attrib = 0; attrib < 6; attrib++) {
                    Entity.deltaSeen[friend][attrib] = false;
                }
            }
        }
        Entity.player = null;
        System.gc();
    }

    /**
     * Turns a key press into keyState bits. Codes 49, 51, 55 and 57 set two direction bits at once
     * (9, 5, 10 and 6), and actions -50 and -51 replace the whole state.
     */
    public static final void keyPressed(int action, int code) {
        keyCode = code;
        Hud.inputType = action;
        if (action == 2) {
            keyState |= 8;
        } else if (action == 5) {
            keyState |= 4;
        } else if (action == 6) {
            keyState |= 2;
        } else if (action == 1) {
            keyState |= 1;
        } else if (code == 49) {
            keyState |= 9;
        } else if (code == 51) {
            keyState |= 5;
        } else if (code == 55) {
            keyState |= 0xa;
        } else if (code == 57) {
            keyState |= 6;
        } else if (action == 8) {
            keyState |= 0x10;
        } else if (action == 48) {
            keyState |= 0x80;
        } else if (action == -50) {
            if (instance != null && screenMode == 17 && screenMode != 18) {
                keyState |= 0x10;
            } else {
                keyState = 64;
            }
        } else if (action == -51) {
            keyState = 256;
        }
        // In dialog mode bit 0x40 also sets confirm.
        if (screenMode == 18 && (keyState & 0x40) != 0) {
            keyState |= 0x10;
        }
    }

    /**
     * Clears the bits a press set for the same value; bits 0x40 and 0x100 are not cleared here, so
     * the modes reset keyState themselves.
     */
    public static final void keyReleased(int action) {
        keyCode = 0;
        if (action == 2) {
            keyState &= ~8;
            return;
        }
        if (action == 5) {
            keyState &= ~4;
            return;
        }
        if (action == 6) {
            keyState &= ~2;
            return;
        }
        if (action == 1) {
            keyState &= ~1;
            return;
        }
        if (action == 49) {
            keyState &= ~9;
            return;
        }
        if (action == 51) {
            keyState &= ~5;
            return;
        }
        if (action == 55) {
            keyState &= ~0xa;
            return;
        }
        if (action == 57) {
            keyState &= ~6;
            return;
        }
        if (action == 8) {
            keyState &= ~0x10;
        }
    }

    /**
     * Isometric projection with tiles 36 by 18 pixels: (3, 1) gives ((3 - 1) * 18 - 18, (3 + 1) *
     * 9 - 18) = (18, 18).
     */
    public static int[] toScreen(int tileX, int tileY) {
        int[] point;
        (point = new int[2])[0] = (tileX - tileY) * 18 - 18;
        point[1] = (tileX + tileY) * 9 - 18;
        return point;
    }

    // Fixed-point inverse of toScreen.
    public static int[] toTile(int screenX, int screenY) {
        int[] tile = new int[2];
        // Values are scaled by 1024 so the divisions keep fractions until the final shift; screen
        // (36, 0) gives across -1024 and down 1024, so tile (2, 0).
        int across = -((screenX << 10) / 36);
        int down = (screenY + 18 << 10) / 18;
        tile[0] = -across + down >> 10;
        tile[1] = across + down >> 10;
        return tile;
    }

    /**
     * Draws the list of unlocked maps with the selected row boxed.
     */
    private void drawMinimap(Graphics graphics) {
        // Centres the list vertically; rows are 15 pixels apart.
        int rowY = GameCanvas.bottomY - 6 - GameCanvas.lineHeight * menuCount + GameCanvas.lineHeight + 4 >> 1;
        drawBox(graphics, 0, 0, 0, GameCanvas.width, GameCanvas.bottomY);
        GameCanvas.drawString(graphics, GameCanvas.getString(116), GameCanvas.midX, 3, 1);
        for (int item = 0; item < menuCount; item++) {
            // Map names start at string 103 for map 1.
            String name = GameCanvas.getString(103 + menuIds[item] - 1);
            if (item == menuIndex) {
                drawBox(graphics, 0, 5, rowY, GameCanvas.width - 10, GameCanvas.lineHeight + 4);
                GameCanvas.drawString(graphics, GameCanvas.getString(103 + menuIds[menuIndex] - 1), GameCanvas.midX, rowY + 2, 1);
            } else {
                GameCanvas.drawString(graphics, name, GameCanvas.midX, rowY, 1);
            }
            rowY += 15;
        }
    }

    /**
     * Applies the active deltas to the attributes and saves the original deltas for the popups and
     * their later restore. A failure turns a positive delta into -1 and a negative one into 0, and
     * a success with bonus adds 1.
     */
    private static void applyDeltas(boolean success, boolean bonus) {
        showingDelta = true;
        deltaTimer = 0;
        deltaCount = 0;
        for (int attrib = 0; attrib < 6; attrib++) {
            if (Entity.deltas[attrib] != 0) {
                // A delta of +3 on failure gives -1 and a delta of -2 gives 0.
                if (!success) {
                    deltaRestore = true;
                    deltaSnapshot[attrib] = Entity.deltas[attrib];
                    if (Entity.deltas[attrib] >= 0) {
                        Entity.deltas[attrib] = -1;
                    } else {
                        Entity.deltas[attrib] = 0;
                    }
                } else {
                    deltaRestore = true;
                    deltaSnapshot[attrib] = Entity.deltas[attrib];
                    if (bonus) {
                        Entity.deltas[attrib]++;
                    }
                }
                // All attributes stop at 999 and all but index 5 stay within -99..99.
                Entity.attribs[attrib] += Entity.deltas[attrib];
                if (Entity.attribs[attrib] > 999) {
                    Entity.attribs[attrib] = 999;
                }
                if (Entity.attribs[attrib] > 99 && attrib != 5) {
                    Entity.attribs[attrib] = 99;
                }
                if (Entity.attribs[attrib] < -99 && attrib != 5) {
                    Entity.attribs[attrib] = -99;
                }
                deltaCount++;
            }
        }
    }

    /**
     * Moves the minimap selection with wrap-around, but only when exactly bit 1 or bit 2 is
     * pressed.
     */
    private void handleMinimapKeys() {
        switch (keyState) {
            case 1:
                if (menuIndex > 0) {
                    menuIndex--;
                    break;
                }
                menuIndex = menuCount - 1;
                break;
            case 2:
                if (menuIndex < menuCount - 1) {
                    menuIndex++;
                    break;
                }
                menuIndex = 0;
                break;
            default:
                break;
        }
        keyState = 0;
    }

    /**
     * Draws a bordered box in one of eight styles. Style 5 also draws the whole menu, stats or
     * text screen for the current mode, and style 6 lowers GameCanvas.lineHeight by one, which
     * callers must restore.
     */
    public final void drawBox(Graphics graphics, int style, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        int[] edgeColors = null;
        int cornerSize = 0;
        int edgeCount = 0;
        switch (style) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Styles 0 to 4 use the four-color border with a 12-pixel corner.
                edgeCount = (edgeColors = borderColors).length;
                cornerSize = 12;
                if (style == 3) {
                    graphics.setColor(3846366);
                } else {
                    graphics.setColor(1999272);
                }
                // A header band is drawn except for styles 3 and 4 and for style 0 boxes of panel
                // height.
                if (style != 4 && style != 3 && (style != 0 || h != panelHeight)) {
                    graphics.fillRect(x + edgeCount, y + edgeCount, w - (edgeCount << 1), headerHeight);
                    graphics.setColor(936800);
                    graphics.drawLine(x + edgeCount, y + edgeCount + headerHeight, x + w - edgeCount, y + edgeCount + headerHeight);
                    graphics.setColor(3846366);
                    graphics.fillRect(x + edgeCount, y + edgeCount + headerHeight + 1, w - (edgeCount << 1), h - headerHeight - (edgeCount << 1));
                    break;
                }
                graphics.fillRect(x + edgeCount, y + edgeCount, w - (edgeCount << 1), h - (edgeCount << 1) + 1);
                break;
            case 5:
                {
                    // Style 5 clears the screen and draws the titled full-screen panel.
                    GameCanvas.fillScreen(graphics, 0);
                    graphics.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);
                    graphics.setColor(3846366);
                    graphics.fillRect(x + borderWidth, y + borderWidth, w - (borderWidth << 1) + 1, h - (borderWidth << 1) + 1);
                    int titleHeight = GameCanvas.lineHeight + 0;
                    graphics.setColor(2064808);
                    graphics.fillRect(x + 2, y + 2, w - 3, GameCanvas.lineHeight + 0);
                    graphics.setColor(936800);
                    graphics.drawLine(x + borderWidth, y + titleHeight + 1, x + w - borderWidth, y + titleHeight + 1);
                    GameCanvas.drawString(graphics, title, x + (w >> 1), y + 0, 1);
                    titleHeight += 3;
                    int contentTop = titleHeight + (GameCanvas.lineHeight >> 3);
                    // Mode 14 shows the stats tables, modes 10 and 13 text, the others the menu
                    // rows.
                    if (screenMode != 10 && screenMode != 13) {
                        if (screenMode == 14) {
                            // Attribute table followed by the friendship table.
                            int columns = 5;
                            int[] values = Entity.attribs;
                            contentTop -= 4;
                            GameCanvas.drawString(graphics, GameCanvas.getString(77), GameCanvas.midX, y + contentTop, 1);
                            int iconHeight = iconC.frameHeights[0];
                            int cellWidth;
                            // Cell width is icon width + 2 plus a quarter of that; a 14-pixel icon
                            // gives 16 + 4 = 20 and six cells 120.
                            int tableWidth = (cellWidth = iconA.frameWidths[0] + 2 + (iconA.frameWidths[0] + 2 >> 2)) * 6;
                            int textHeight = GameCanvas.lineHeight - 3;
                            int tableHeight = iconHeight + textHeight + 2;
                            int tableX = GameCanvas.width - tableWidth >> 1;
                            int tableY = contentTop + iconHeight;
                            Sprite icons = iconA;
                            // The first table shows six attributes with icon frames 0 to 5; the
                            // second shows friends 1 to 5 with their icons and limits.
                            for (int table = 0; table < 2; table++) {
                                for (int column = 0; column <= columns - 0; column++) {
                                    graphics.setColor(2064808);
                                    graphics.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);
                                    int cellX = cellWidth * column;
                                    if ((column & 1) != 0) {
                                        graphics.fillRect(tableX + cellX, y + tableY + 0, cellWidth,
                                                iconHeight + textHeight + (table == 1 ? -14 : 0));
                                    }
                                    icons.drawFrame(graphics, tableX + cellX + (cellWidth >> 1), y + tableY + 0 + 1,
                                            table == 0 ? column : column == 0 ? gameVariant == 0 ? 1 : 0 : column + 1);
                                    if (table == 0) {
                                        GameCanvas.drawString(graphics, Integer.toString(gameVariant != 0 && column != 5 ? -values[column] : values[column]),
                                                tableX + cellX + (cellWidth >> 1), y + tableY + 0 + iconHeight - 3, 1);
                                    } else {
                                        // Friend values show a "/limit" line from attribLimit,
                                        // which also sets the font style.
                                        int limit = attribLimit(values[column + 1]);
                                        GameCanvas.drawString(graphics, Integer.toString(gameVariant == 0 ? values[column + 1] : -values[column + 1]),
                                                tableX + cellX + (cellWidth >> 1), y + 0 + tableY + iconHeight + (iconHeight >> 3), 1);
                                        GameCanvas.drawString(graphics, "/" + limit,
                                                tableX + cellX + (cellWidth >> 1), y + 0 + tableY + iconHeight + (iconHeight >> 3) + GameCanvas.lineHeight - 2, 1);
                                    }
                                }
                                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);
                                graphics.setColor(936800);
                                graphics.drawRect(tableX - 2, y + tableY - 2, tableWidth + 3, tableHeight + (table == 1 ? -11 : 1));
                                // After the first table the values, sizes, icon set and position
                                // switch to the friend table.
                                if (table == 0) {
                                    values = Entity.friends;
                                    columns--;
                                    int labelY = tableY + (tableHeight + 1);
                                    GameCanvas.drawString(graphics, GameCanvas.getString(76), GameCanvas.midX, y + labelY - 2, 1);
                                    tableY = labelY + (iconHeight - 2);
                                    textHeight = GameCanvas.lineHeight * 3 - 1;
                                    tableHeight = iconHeight + textHeight;
                                    tableWidth = (cellWidth = iconC.frameWidths[0] + 2 + (iconC.frameWidths[0] + 2 >> 2)) * (columns + 1);
                                    tableX = GameCanvas.width - tableWidth >> 1;
                                    icons = iconC;
                                }
                            }
                            display.drawSoftKeys(graphics, 5, 4);
                        } else {
                            graphics.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);
                            graphics.setColor(2064808);
                            // Highlight bar behind the selected row.
                            graphics.fillRect(x, y + contentTop + menuSelection * (GameCanvas.lineHeight + 0) + 1, w, GameCanvas.lineHeight);
                            for (int item = 0; item < menuItemCount; item++) {
                                // Row 41 is drawn disabled and struck through while the scene is
                                // busy.
                                if (menuItems[item] == 41 && idleFrames < 3) {
                                    GameCanvas.setFontStyle(GameCanvas.disabledStyle);
                                } else {
                                    GameCanvas.setFontStyle(GameCanvas.normalStyle);
                                }
                                int itemY = y + contentTop + (GameCanvas.lineHeight - 0) * item;
                                GameCanvas.drawString(graphics, GameCanvas.getString(menuItems[item]), x + (w >> 1), y + contentTop + (GameCanvas.lineHeight + 0) * item, 1);
                                if (menuItems[item] == 41 && idleFrames < 3) {
                                    int halfWidth = GameCanvas.measureTextWidth(GameCanvas.getString(menuItems[item])) >> 1;
                                    graphics.setClip(0, 0, GameCanvas.width, GameCanvas.bottomY);
                                    graphics.setColor(214748364);
                                    int strikeY = itemY + (GameCanvas.lineHeight >> 1);
                                    graphics.drawLine(x + (w >> 1) - halfWidth, strikeY, x + (w >> 1) + halfWidth, strikeY);
                                    strikeY++;
                                    graphics.drawLine(x + (w >> 1) - halfWidth, strikeY, x + (w >> 1) + halfWidth, strikeY);
                                }
                            }
                            GameCanvas.setFontStyle(GameCanvas.normalStyle);
                            display.drawSoftKeys(graphics, 5, 4);
                        }
                    } else {
                        // Mode 10 shows string 323; mode 13 shows the mission's text chosen by
                        // savedInts[7].
                        String text = GameCanvas.getString(screenMode == 10 ? 323 : missionTextStart[GameCanvas.settings[7]] + GameCanvas.savedInts[7]);
                        int textX = x + 10;
                        int textY = y + contentTop + 1;
                        int textWidth = w - 20;
                        if (screenMode != 13) {
                            // When scrolling reaches the end, keyState is set to 256 so mode 10
                            // returns to the menu.
                            if (GameCanvas.drawScrollingText(graphics, text, textX, textY, textWidth, h - contentTop - 2 - GameCanvas.lineHeight,
                                    screenMode == 10 ? scrollPos >> 8 : text.length(), 1)) {
                                keyState = 256;
                            }
                        } else {
                            // Mode 13 draws the text twice, in the normal and the highlight style.
                            GameCanvas.setFontStyle(GameCanvas.normalStyle);
                            GameCanvas.drawTextBlock(graphics, text, textX, textY, textWidth, 0);
                            GameCanvas.setFontStyle(GameCanvas.highlightStyle);
                            GameCanvas.drawTextBlock(graphics, text, textX, textY, textWidth, 0);
                            GameCanvas.setFontStyle(GameCanvas.normalStyle);
                        }
                        display.drawSoftKeys(graphics, screenMode == 13 ? -1 : scrollSpeed != 0 ? 3 : 0, 4);
                    }
                    edgeCount = (edgeColors = thinBorderColors).length;
                    cornerSize = 12;
                    break;
                }
            case 6:
                {
                    edgeCount = (edgeColors = thinBorderColors).length;
                    cornerSize = 8;
                    graphics.setColor(3846366);
                    graphics.fillRoundRect(x, y, w, h, 8, 8);
                    // Lowers the shared line height, which callers restore.
                    GameCanvas.lineHeight--;
                    int titleHeight = GameCanvas.lineHeight + 0;
                    graphics.setColor(1999272);
                    graphics.fillRect(x + 2, y + 2, w - 3, titleHeight + 0);
                    graphics.setColor(936800);
                    graphics.drawLine(x + 2, y + titleHeight + 0 + 2, x + w - 2, y + titleHeight + 0 + 2);
                    GameCanvas.drawString(graphics, GameCanvas.getString(109), x + (w >> 1), y + 2, 1);
                    break;
                }
            case 7:
                // Style 7 has a one-color border and rounded corners.
                edgeCount = (edgeColors = roundBorderColors).length;
                cornerSize = 8;
                graphics.setColor(1999272);
                graphics.fillRoundRect(x, y, w, h, 8, 8);
                break;
            default:
                break;
        }
        graphics.setClip(x, y, w, h);
        // Non-rounded styles draw one rectangle per border color, each one pixel further in.
        if (style != 7) {
            for (int edge = 0; edge < edgeCount; edge++) {
                graphics.setColor(edgeColors[edge]);
                graphics.drawRect(x + edge, y + edge, w - (edge << 1) - 1, h - (edge << 1) - 1);
            }
        } else {
            // Parts 0-3 are the rounded corners, 4-7 the straight edges.
            int part = 8;
            while (--part >= 0) {
                if (part < 4) {
                    int arcX = x;
                    int arcY = y;
                    int angle = 0;
                    // Parts 1 and 3 sit on the right, parts 2 and 3 at the bottom, and each corner
                    // has its own start angle.
                    if (part == 1 || part == 3) {
                        arcX += w - cornerSize;
                    }
                    if (part == 2 || part == 3) {
                        arcY += h - cornerSize;
                    }
                    switch (part) {
                        case 0:
                            angle = 90;
                            break;
                        case 2:
                            angle = 180;
                            break;
                        case 3:
                            angle = 270;
                            break;
                        default:
                            break;
                    }
                    int baseX = arcX;
                    int baseY = arcY;
                    // Arcs shrink by one pixel per ring; the last ring uses the fill color so the
                    // corner blends into the inside.
                    for (int ring = 0; ring <= edgeCount; ring++) {
                        switch (part) {
                            case 0:
                                arcX = baseX + ring;
                                arcY = baseY + ring;
                                break;
                            case 1:
                                arcY = baseY + ring;
                                break;
                            case 2:
                                arcX = baseX + ring;
                                break;
                            default:
                                break;
                        }
                        if (ring == edgeCount) {
                            switch (style) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    graphics.setColor(style != 3 && (style == 3 || h == panelHeight || part != 2 && part != 3) ? 1999272
                                            : 3846366);
                                    break;
                                case 5:
                                case 6:
                                    if (part != 0 && part != 1) {
                                        if (part != 2 && part != 3) {
                                            break;
                                        }
                                        graphics.setColor(3846366);
                                        break;
                                    }
                                    graphics.setColor(1999272);
                                    break;
                                case 7:
                                    graphics.setColor(1999272);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            graphics.setColor(edgeColors[ring]);
                        }
                        graphics.fillArc(arcX, arcY, cornerSize - ring, cornerSize - ring, angle, 90);
                    }
                    continue;
                }
                if (part >= 4) {
                    int startX = x;
                    int endX = x;
                    int startY = y;
                    int endY = y;
                    // Parts 4 and 5 are the left and right edges and 6 and 7 the top and bottom,
                    // each starting half a corner in.
                    if (part != 4 && part != 5) {
                        if (part == 6 || part == 7) {
                            startX += cornerSize >> 1;
                            endX += w - 1 - (cornerSize >> 1);
                        }
                    } else {
                        startY += cornerSize >> 1;
                        endY += h - 1 - (cornerSize >> 1);
                    }
                    for (int ring = 0; ring < edgeCount; ring++) {
                        switch (part) {
                            case 4:
                                startX = endX = x + ring;
                                break;
                            case 5:
                                startX = endX = x + w - 1 - ring;
                                break;
                            case 6:
                                startY = endY = y + ring;
                                break;
                            case 7:
                                startY = endY = y + h - 1 - ring;
                                break;
                            default:
                                break;
                        }
                        graphics.setColor(edgeColors[ring]);
                        graphics.drawLine(startX, startY, endX, endY);
                    }
                }
            }
        }
        // Style 5 soft keys are drawn again after the border; text modes show the pause state.
        switch (style) {
            case 5:
                if (screenMode != 10 && screenMode != 13) {
                    display.drawSoftKeys(graphics, 5, 4);
                    break;
                }
                display.drawSoftKeys(graphics, screenMode == 13 ? -1 : scrollSpeed != 0 ? 3 : 0, 4);
                return;
            default:
                break;
        }
    }
}
