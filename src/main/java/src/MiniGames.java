/*
 * Runs seven small mini games, chosen by gameMode 1..7, on shared static state: score, lives,
 * target, the gameOver and won flags, and the key fields the scene writes in. start loads the
 * mode's sprite sheets and must run before resetLevel, which builds the level data and opens
 * either play or the first-run help. Each frame, update(delta) runs the mode's own update while
 * state is 0, or drives the pause menu, quit confirmation and help screens; render then draws the
 * mode's scene with any menu on top. Positions and speeds are fixed point with 10 fractional bits,
 * advanced as speed * delta. Once gameOver is set, endTimer or a key leads to finishLevel, which
 * frees the level data, moves the stored difficulty for the mode one step and reports the result
 * through the scene's finishMiniGame.
 */
package src;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MiniGames {
   /**
    * Scene handed to start. It supplies the face sprites, frame time, text-scroll state and the
    * finishMiniGame callback, so start has to run before resetLevel, update or render.
    */
   public static GameScene canvas;
   /**
    * Number of filled entries in menuItems. setState fills either two or four, so the seven slots
    * are never all in use.
    */
   private static int menuSize;
   /**
    * Index of the highlighted menu entry. update wraps it into 0..menuSize-1, and setState resets
    * it to 0 each time it builds a menu.
    */
   private static int menuCursor;
   /**
    * String ids of the menu rows. update compares the highlighted id against fixed ids (59, 74,
    * 28/29, 16, 44, 40, 39) to pick the action, and drawMenu shows the matching strings.
    */
   private static int[] menuItems = new int[7];
   /**
    * Height of the bottom panel in the lane game. rowHeight and markerHeight are both derived from
    * it.
    */
   private static final int hudHeight = BrakCanvas.screenHeight / 3;
   private static final int columnWidth = BrakCanvas.screenWidth / 7;
   /**
    * Top of the first lane line inside that panel. The panel starts at screenHeight - hudHeight;
    * one font line plus 2 pixels of header is added, then 16 is taken off.
    */
   private static final int hudTop = BrakCanvas.screenHeight - hudHeight + BrakCanvas.fontHeight + 2 - 16;
   /**
    * Base speed multiplier for every mode. Speeds are added as speed * delta to fixed-point
    * positions (pixels << 10). Example: a speed of 224 over a delta of 16 adds 3584, which is 3.5
    * pixels.
    */
   private static int baseSpeed;
   /**
    * Two ints whose meaning depends on the mode. In the grid game they hold the picked [column,
    * row] cell, with -1 meaning no pick. In the board game they hold the map tile coordinates of
    * the board's origin.
    */
   private static int[] cursor;
   /**
    * In the rhythm game, the digit 1..9 pressed this frame, or 0 for none. In the recall game, the
    * last correctly entered digit, so the same key cannot count again straight away.
    */
   private static int lastDigit;
   /**
    * Selects the mini game, 1 to 7. It picks the sheet loaded in start, the setup branch in
    * resetLevel, the update and draw routines, and the difficulty field and first-run bit in
    * BrakCanvas.unlockFlags.
    */
   public static int gameMode;
   public static int score;
   public static int timeLeft;
   public static int lives;
   public static int scrollSpeed;
   /**
    * Screen state: 0 playing, 1 pause menu, 2 quit confirmation, 3 help opened from the pause
    * menu, 4 help shown on a mode's first run. setState also builds the menu and rewinds the help
    * text, so state changes go through it.
    */
   public static int state;
   /**
    * Time left after gameOver before the result is handed back. resetLevel sets it to 4000 and
    * update counts it down by delta.
    */
   public static int endTimer;
   public static int target;
   /**
    * A 3-bit value stored per mode in unlockFlags[4]. finishLevel raises it after a win, lowers it
    * after a loss and clamps it to 0..4.
    */
   public static int difficulty;
   public static boolean gameOver;
   public static boolean won;
   public static boolean dirty;
   /**
    * True on the first resetLevel of a mode. It is detected and recorded through bit gameMode of
    * unlockFlags[3], and it opens the help screen before play.
    */
   public static boolean firstRun;
   /**
    * Set when the whole screen must be redrawn. setState clears it again for every mode except 1,
    * 2, 4 and 7.
    */
   public static boolean repaint;
   /**
    * Used only where BrakCanvas.deviceType is 2. After game over the pause menu is shown once
    * more, with replay item 74 in place of resume item 59.
    */
   public static boolean secondChance;
   /**
    * Starts true each level and is cleared by any penalty. It is passed to finishMiniGame and adds
    * text 100 to a won result screen.
    */
   public static boolean noMistakes;
   /**
    * Bit mask of keys as the update code reads it. 1 and 2 move up and down or step through the
    * menu; 8 and 4 move left and right; 0x10 confirms or catches; 0x40 opens help or toggles text
    * scrolling; 0x100 opens or leaves menus.
    */
   public static int keys;
   /**
    * Raw key code. Digit keys arrive as character codes 48..57 ('0'..'9'), and the board and
    * recall games overwrite it in place.
    */
   public static int keyCode;
   /**
    * Direction input for the board game. updateBoard turns values 6, 2, 5 and 1 into key codes 56,
    * 52, 54 and 50, then clears it.
    */
   public static int directionKey;
   /**
    * Direction of the move in progress: 0 up and 2 down in the lane game, 3 left and 1 right in
    * the catch game, and 4 when idle.
    */
   private static int moveDir;
   /**
    * Player position as fixed point (posY, posX) and as pixels (screenY, screenX, each pos >> 10).
    * Every move updates the pixel copy right after the fixed-point value.
    */
   private static int posY;
   private static int screenY;
   private static int posX;
   private static int screenX;
   /**
    * Becomes true once the player has reached the lane chosen by the last move. New lane input is
    * read only while it is true.
    */
   public static boolean atTarget;
   /**
    * Current picture: a sprite part index in the shooter game, and an animation frame index in the
    * recall and catch games.
    */
   public static int frame;
   public static int animState;
   public static int animTime;
   /**
    * Board game knock-back time after a beam hit. While it is positive, moves are refused.
    */
   public static int recoverTimer;
   /**
    * Player lane: 0..2 in the lane game, 0..3 in the catch game. The board game reuses it as the
    * countdown to the next beam.
    */
   private static int lane;
   /**
    * Column last judged, so each column scores at most once. The board game reuses it as the
    * countdown to the next item.
    */
   private static int lastHit;
   /**
    * Invulnerability countdown after damage in the board and catch games. In the catch game's
    * menus it also holds back the replay entry.
    */
   private static int cooldown;
   /**
    * Copy of BrakCanvas.settings[8]. A value of 1 swaps which tiles or objects count as good, and
    * selects alternate sprite parts and animations.
    */
   public static int variant;
   /**
    * Per-slot object data for the shooter and catch games. A slot is free when its objY holds
    * -1000000. objX is a pixel x in the shooter and a lane index in the catch game.
    */
   private static int[] objX;
   private static int[] objY;
   private static int objSpeed;
   /**
    * Kind of each object. In the shooter: 7 or 8 for falling objects, 3 or 4 for background ones.
    * In the catch game: 0 or 1, where only 1 can be caught.
    */
   public static byte[] objType;
   private static int spawnTimer;
   private static int spawnDelay;
   /**
    * Tile grid indexed [row][column]. The rhythm game uses one row of digits 1..9, the lane game
    * three lanes of tile codes, and the recall game five digit sequences each ended by -1.
    */
   private static byte[][] grid;
   private static byte columnCount;
   /**
    * Recall game: time until the next shown digit. Grid game: time until the next cell may appear.
    */
   private static int stepTimer;
   /**
    * Lane game: the warning blink clock, which counts up while positive. Recall game: countdown of
    * the input prompt.
    */
   private static int flashTimer;
   /**
    * Fixed-point x of column 0. A column's pixel x is (scrollOffset >> 10) + column *
    * columnSpacing, so lowering this value scrolls everything left.
    */
   private static int scrollOffset;
   private static int scrollRate;
   private static int columnSpacing;
   /**
    * Number of columns that fit on screen at once, plus two. Drawing loops start at firstColumn
    * and cover this many columns.
    */
   private static final int visibleColumns;
   /**
    * First column whose right edge is still on screen, recomputed each update pass. Reaching the
    * last column ends the run.
    */
   private static int firstColumn;
   /**
    * Horizontal HUD positions: lives at a quarter of centerX, the score icon at 1.5 * centerX -
    * centerX / 8.
    */
   private static final int livesIconX;
   private static final int scoreIconX;
   /**
    * Left edge of the playfield in fixed point, one eighth of the width. Example: a 240-pixel
    * screen gives trackLeft 30 << 10 and laneWidth (240 - 60) / 4 = 45 pixels, so lane k is
    * centred at 30 + 45k + 22 pixels.
    */
   private static final int trackLeft;
   private static final int laneWidth;
   private static final int halfLaneWidth;
   public static AnimatedSprite arrowSprite0;
   public static AnimatedSprite arrowSprite1;
   public static AnimatedSprite arrowSprite2;
   public static AnimatedSprite bullSprite;
   public static AnimatedSprite clarSprite;
   public static AnimatedSprite correctIcon;
   public static AnimatedSprite neutralIcon;
   public static AnimatedSprite wrongIcon;
   public static AnimatedSprite spriteSheet;
   private static int[] animFrames;
   private static int[] animDir;
   private static int[] animClock;
   private static boolean[] caught;
   private static boolean[] fromRight;
   /**
    * Catch game: the sum of three bull sprite part heights. It serves as an object's vertical
    * reach for both hits and catches.
    */
   private static int spriteExtent;
   /**
    * Catch game: time left of the catch swing. Movement and input are blocked until it runs out.
    */
   private static int catchTimer;
   /**
    * Catch game: a short pause after turning or acting before the next key is accepted.
    */
   private static int inputDelay;
   /**
    * Lane game: penalties taken in a row. The third one starts the warning blink.
    */
   private static int missStreak;
   /**
    * Blink cycles shown so far. The warning stops after the fifth.
    */
   private static int warningBlinks;
   /**
    * Spacing between the three lane lines. Example: hudHeight 106 gives (106 - 18) / 3 - 2 = 27
    * pixels.
    */
   private static final int rowHeight;
   /**
    * Fixed-point y of lane 0, half a row plus 2 pixels below hudTop. startScreenY holds the same
    * value in pixels.
    */
   private static final int startY;
   private static final int startScreenY;
   /**
    * Fixed-point starting x in the lane game: one and a half sevenths of the screen width.
    */
   private static final int playerStartX;
   /**
    * Floating score text. scoreDelta is the number shown, effectY its rising fixed-point y, and
    * effectTimer the distance it still has to rise.
    */
   private static int scoreDelta;
   private static int effectY;
   private static int effectSpeed;
   private static int effectTimer;
   private static boolean effectActive;
   /**
    * Rhythm game hit zone, from 2/5 to 3/5 of the screen width. On a 240-pixel screen that is x
    * 96..144.
    */
   private static final int hitWidth;
   private static final int hitX;
   /**
    * Grid game cells, indexed [column][row]. cellState: -1 empty, 1 scores, 2 costs. cellPhase: 1
    * rising, 2 showing, 3 sinking. cellDone marks a cell already pressed. The board game reuses
    * cellState and cellDuration for its 3x3 board.
    */
   private static byte[][] cellState;
   private static byte[][] cellPhase;
   private static int[][] cellAge;
   private static int[][] cellOffset;
   private static int[][] cellDuration;
   private static int[][] cellY;
   private static boolean[][] cellDone;
   /**
    * Result of the last grid press: 0 none, 1 correct, 2 wrong. It is shown on the pressed cell
    * while feedbackTimer runs.
    */
   private static byte hitFeedback;
   private static int feedbackTimer;
   private static int headerHeight;
   private static int cellGap;
   private static int rowGap;
   private static int cellHeight;
   private static int cellWidth;
   /**
    * Fixed-point rest y of each grid row. Cells rise up to it and sink back below it.
    */
   private static int[] rowBaseY;
   /**
    * Sine and cosine tables scaled by 1024, with 31 entries whose first and last values are equal,
    * so indices 0..29 cover one turn. drawGrid uses them for the clock hand.
    */
   private static final int[] sinTable;
   private static final int[] cosTable;
   /**
    * Shooter path data: each object swings along parabolic arcs around objCenterX with half-width
    * objAmplitude. objAnchor is the y of the current arc's turning point and objPhase the x offset
    * there. The catch game reuses objAnchor and objPhase as x and y of 25 background decorations.
    */
   private static int[] objOffset;
   private static int[] objCenterX;
   private static int[] objAnchor;
   private static int[] objPhase;
   private static boolean[] objReversed;
   private static int[] lastBounce;
   private static int[] objAmplitude;
   /**
    * Shooter player hit box, derived from sprite part 5: half sizes to centre the box, and insets
    * that shrink it.
    */
   static int playerHalfWidth;
   static int playerInsetX;
   static int playerHalfHeight;
   static int playerInsetY;
   /**
    * Recall game timers. inputWindow is the time allowed for the next digit, animTimer the length
    * of the current reaction animation, and roundDelay the pause before a new sequence plays.
    */
   private static int inputWindow;
   private static int animTimer;
   private static int roundDelay;
   /**
    * Recall game: digits entered in the current attempt (drawn as circles), and the grid row whose
    * digits those circles show.
    */
   private static int entryCount;
   private static int entryRow;
   /**
    * Whether the last entered digit was right. It sets the colour of the newest circle.
    */
   private static boolean lastCorrect;
   /**
    * Recall game position. stepIndex is the digit being shown or expected; rowIndex is the
    * sequence in play, 0..4.
    */
   private static int stepIndex;
   private static int rowIndex;
   /**
    * True while the sequence is played back, false while the player enters it.
    */
   private static boolean showingSequence;
   /**
    * Short flash at each shown digit. While it is positive, all other recall logic waits.
    */
   private static int blinkTimer;
   /**
    * Recall game health. The player loses a leftLives point per failed sequence and the opponent a
    * rightLives point per success; either reaching 0 ends the game.
    */
   private static int leftLives;
   private static int rightLives;
   /**
    * Recall game animation ids for variant 0. Variant 1 adds 5 to each.
    */
   private static int animIdle;
   private static int animFail;
   private static int animSuccess;
   private static int animWin;
   private static int animLose;
   /**
    * Screen rectangle of the recall game's table. Its height is three quarters of its width.
    */
   private static int tableLeft;
   private static int tableTop;
   private static int tableRight;
   private static int tableBottom;
   /**
    * Row and height of the recall game's health bars, and the y of its digit button.
    */
   private static final int barY;
   private static final int barHeight;
   private static final int buttonY;
   private static final int digitWidth;
   /**
    * Number of digits in the first recall sequence, 1 to 4 depending on difficulty. Each following
    * row is one digit longer.
    */
   private static int sequenceLength;
   /**
    * Board game: false until the player's entry walk ends. Board logic and drawing wait for it.
    */
   public static boolean started;
   /**
    * Board size including the border ring. Only the inner 3x3 cells are playable.
    */
   private static int boardColumns;
   private static int boardRows;
   /**
    * Player's board cell, 1..3 on both axes. The cell arrays are indexed with these values minus
    * 1.
    */
   private static int playerColumn;
   private static int playerRow;
   /**
    * Six beams: 0..2 sweep a board column, 3..5 a board row. A beam warns for beamWarnTimer, then
    * fires for beamTimer; beamActive covers both stages.
    */
   private static int[] beamWarnTimer;
   private static int[] beamTimer;
   private static boolean[] beamActive;
   /**
    * Top and height of the player's marker stripe in the lane game panel.
    */
   private static final int markerHeight;
   private static final int markerTop;
   /**
    * Title shown on the menu panel, set each time drawMenu runs.
    */
   public static String message;

   static {
      int[][] offsets = {{-10, 0, -10, 0, -10, -10, -10, -10, -13, -10, -13, -10, -13, -13},
            {-10, 0, 10, 0, -10, -7, 10, 7, -7, -7, 7, 7, 7, -7},
            {-15, 0, 0, 0, -15, -10, 0, -5, -15, -10, -10, -5, -15, -10},
            {0, 0, 15, 0, 0, 5, 15, 10, 10, 5, 15, 10, 10, 15},
            {-15, 0, 0, 0, 0, -5, -15, -10, -5, -10, -10, -15, -15, -10},
            {15, 15, 15, 0, 0, 5, 15, 10, 5, 0, 10, 5, 5, 0}};
      // All the values below depend on the screen size BrakCanvas reports when the class loads.
      baseSpeed = 56;
      cursor = new int[2];
      lastDigit = 0;
      scrollSpeed = baseSpeed << 2;
      moveDir = -1;
      scrollRate = 0;
      columnSpacing = 48;
      // Example: a 240-pixel screen with 48-pixel spacing gives 5 + 2 = 7 columns.
      visibleColumns = BrakCanvas.screenWidth / columnSpacing + 2;
      livesIconX = BrakCanvas.centerX >> 2;
      scoreIconX = BrakCanvas.centerX + (BrakCanvas.centerX >> 1) - (BrakCanvas.centerX >> 3);
      trackLeft = BrakCanvas.screenWidth >> 3 << 10;
      // Subtraction binds before the shift, so this is ((W << 10) - 2 * trackLeft) >> 2: a quarter
      // of the width between the two margins.
      laneWidth = (BrakCanvas.screenWidth << 10) - (trackLeft << 1) >> 2;
      halfLaneWidth = laneWidth >> 1;
      missStreak = 0;
      // Three lane rows share the panel after 18 pixels of header and border, each row then losing
      // 2 more pixels.
      rowHeight = (hudHeight - 15 - 3) / 3 - 2;
      // Addition binds before the shift, so the whole pixel sum is converted to fixed point.
      startY = hudTop + (rowHeight >> 1) + 2 << 10;
      startScreenY = startY >> 10;
      playerStartX = columnWidth + (columnWidth >> 1) << 10;
      effectSpeed = baseSpeed * 1;
      hitWidth = BrakCanvas.screenWidth / 5;
      // The zone starts two fifths of the way across and is one fifth wide.
      hitX = hitWidth << 1;
      sinTable = new int[]{
         0,
         212,
         416,
         601,
         760,
         886,
         973,
         1024,
         1018,
         973,
         886,
         760,
         601,
         416,
         212,
         0,
         -212,
         -416,
         -601,
         -760,
         -886,
         -973,
         -1018,
         -1018,
         -1024,
         -886,
         -760,
         -601,
         -416,
         -212,
         0
      };
      cosTable = new int[]{
         1024,
         1001,
         935,
         828,
         685,
         512,
         316,
         0,
         -107,
         -316,
         -511,
         -685,
         -828,
         -935,
         -1001,
         -1024,
         -1001,
         -935,
         -828,
         -685,
         -512,
         -316,
         0,
         107,
         316,
         512,
         685,
         828,
         935,
         1001,
         1024
      };
      animIdle = 0;
      animFail = 1;
      animSuccess = 2;
      animWin = 3;
      animLose = 4;
      tableLeft = 5;
      tableTop = (BrakCanvas.panelY >> 1) - (BrakCanvas.panelY >> 3);
      tableRight = BrakCanvas.screenWidth - 5;
      // Table height is width / 4 * 3. Example: width 230 gives 57 * 3 = 171.
      tableBottom = tableTop + (tableRight - tableLeft) / 4 * 3;
      barY = (BrakCanvas.screenHeight >> 2) + 0;
      barHeight = BrakCanvas.screenHeight / 10 / 3;
      buttonY = BrakCanvas.screenHeight / 10;
      // Width of a digit in the default font. It places the row of entered-digit circles.
      digitWidth = Font.getDefaultFont().charWidth('2');
      sequenceLength = 1;
      boardColumns = 5;
      boardRows = 5;
      // The marker spans the panel height minus the header and the border on both sides.
      markerHeight = hudHeight - GameScene.panelHeaderHeight - (GameScene.panelBorder.length << 1) - 1;
      markerTop = GameScene.panelBorder.length + GameScene.panelHeaderHeight;
   }

   /**
    * Loads the sheets the chosen mode draws with. resetLevel reads sizes from them (spriteSheet in
    * modes 3, 5 and 6, bullSprite in mode 7), so this must run first.
    */
   public static void start(GameScene game) {
      canvas = game;
      // Modes 3..7 load "MIN" followed by the mode number. Mode 2 also stores its sheet in
      // canvas.miniGameSprite, which finishLevel clears. Mode 1 loads no such sheet and leaves
      // spriteSheet as it was.
      if (gameMode > 2) {
         spriteSheet = new AnimatedSprite("MIN" + gameMode);
      } else if (gameMode == 2) {
         canvas.miniGameSprite = new AnimatedSprite("MIN2");
         spriteSheet = canvas.miniGameSprite;
      }
      switch (gameMode) {
         case 1: {
            // Three copies of the arrow sheet, drawn for pending, hit and missed arrows.
            arrowSprite0 = new AnimatedSprite("ARWS", 0);
            arrowSprite1 = new AnimatedSprite("ARWS", 1);
            arrowSprite2 = new AnimatedSprite("ARWS", 2);
            return;
         }
         case 3: {
            // Overlay icons for a correct, a wrong and a neutral press in the grid game.
            correctIcon = new AnimatedSprite("IMPT", 0);
            wrongIcon = new AnimatedSprite("IMPT", 1);
            neutralIcon = new AnimatedSprite("IMPT", 2);
            return;
         }
         case 7: {
            bullSprite = new AnimatedSprite("BULL");
            clarSprite = new AnimatedSprite("CLAR");
            break;
         }

         default: {
            break;
         }
      }
   }

   /**
    * Starts or restarts the level of the current mode. It clears the shared result flags, reads
    * difficulty and first-run status, picks the opening state and builds the mode's data. canvas
    * and the sheets from start must already be set.
    */
   public static void resetLevel() {
      repaint = false;
      dirty = false;
      gameOver = false;
      won = false;
      score = 0;
      endTimer = 4000;
      secondChance = false;
      noMistakes = true;
      // The shift binds before the mask, so this reads bits 3*gameMode..3*gameMode+2 of
      // unlockFlags[4]. For mode 2 that is bits 6..8.
      difficulty = BrakCanvas.unlockFlags[4] >> 3 * gameMode & 7;

      // The first-run bit is set at once, so only the first call for a mode opens the help screen.
      if ((BrakCanvas.unlockFlags[3] & 1 << gameMode) == 0) {
         firstRun = true;
         BrakCanvas.unlockFlags[3] |= 1 << gameMode;
      } else {
         firstRun = false;
      }
      if (firstRun) {
         setState(4);
      } else {
         setState(0);
      }
      variant = BrakCanvas.settings[8];

      switch (gameMode) {
         case 1: {
            scrollSpeed = baseSpeed * 4;
            lives = 3;
            // Scroll rate 84 plus 6 per difficulty level.
            scrollRate = baseSpeed + (baseSpeed >> 1) + difficulty * 6;
            posY = startY;
            screenY = posY >> 10;
            posX = playerStartX;
            screenX = posX >> 10;
            lastHit = -1;
            Actor.player.frame = 4;
            // Columns start 40 pixels past the right edge and scroll in.
            scrollOffset = BrakCanvas.screenWidth + 40 << 10;
            columnCount = 20;
            grid = new byte[1][columnCount];

            // Random digits 1..9. A 5 is skipped by the update and draw code, so it never needs a
            // press.
            for (int i = 0; i < columnCount; i++) {
               grid[0][i] = (byte) (BrakCanvas.randomInt(9) + 1);
            }
            lastDigit = 0;
            columnSpacing = 64;
            BrakCanvas.playClip(1, 0, 0);
            return;
         }
         case 2: {
            scrollSpeed = baseSpeed * 4;
            // Lane game: reach 25 points before the last column arrives to win.
            target = 25;
            scrollRate = baseSpeed + (baseSpeed >> 1) + difficulty * 7;
            posY = startY;
            screenY = posY >> 10;
            posX = playerStartX;
            screenX = posX >> 10;
            atTarget = true;
            scrollOffset = BrakCanvas.screenWidth + 40 << 10;
            lastHit = -1;
            lane = 0;
            columnSpacing = 48;
            columnCount = 40;
            flashTimer = 0;
            missStreak = 0;
            warningBlinks = 0;
            // Tile codes: -1 empty, 0 good, 1 bad, 2 good bonus, 3 bad bonus, 8 ends the run.
            // Variant 1 swaps 0/1 and 2/3 at the end, and a tile touched in play gets 4 added.
            grid = new byte[3][columnCount];

            for (int row = 0; row < 3; row++) {
               for (int column = 0; column < columnCount; column++) {
                  grid[row][column] = -1;
               }
            }
            // The 40 columns are built in quarters of rising difficulty.
            int quarter = columnCount >> 2;
            int half = columnCount >> 1;
            int threeQuarters = (columnCount >> 1) + (columnCount >> 2);
            int pathLane = 1;
            int repeats = 0;
            int previousLane = -1;
            int bonusCount = 0;

            for (int column = 0; column < columnCount; column++) {
               // First half: one good tile per column. The same lane is never used three columns
               // running, because the third repeat is moved to the next lane.
               if (column < half) {
                  int row = BrakCanvas.randomInt(3);
                  if (previousLane == row) {
                     repeats++;
                  } else {
                     repeats = 0;
                  }
                  if (repeats > 1) {
                     row = (row + 1) % 3;
                     repeats = 0;
                  }
                  previousLane = row;
                  // After the first quarter, a second good tile in the next lane is added one time
                  // in four.
                  if (column < quarter) {
                     grid[row][column] = 0;
                  } else {
                     grid[row][column] = 0;
                     if (BrakCanvas.randomInt(4) == 0) {
                        int next = (row + 1) % 3;
                        grid[next][column] = 0;
                     }
                  }
               } else if (column < threeQuarters) {
                  int row = BrakCanvas.randomInt(3);
                  grid[row][column] = (byte) (0 + BrakCanvas.randomInt(2));
                  int next = (row + 1) % 3;
                  grid[next][column] = (byte) (0 + BrakCanvas.randomInt(2));
                  if (grid[next][column] == 0 && BrakCanvas.randomInt(1000) <= 333 && bonusCount < 2) {
                     grid[next][column] = 2;
                     bonusCount++;
                  }
               } else {
                  int row = pathLane;
                  if (BrakCanvas.randomInt(2) == 1) {
                     if (pathLane - 1 >= 0) {
                        pathLane--;
                     } else if (pathLane + 1 <= 2) {
                        pathLane++;
                     }
                  }
                  if (row == pathLane) {
                     if (++repeats > 1) {
                        if (pathLane - 1 >= 0) {
                           pathLane--;
                        } else if (pathLane + 1 <= 2) {
                           pathLane++;
                        }
                        repeats = 0;
                        row = pathLane;
                     }
                  } else {
                     repeats = 0;
                  }
                  grid[row][column] = 0;

                  // bonusCount is shared by all the passes, so the grid never holds more than
                  // three code-2 tiles.
                  if (BrakCanvas.randomInt(1000) <= 333 && bonusCount < 3) {
                     grid[row][column] = 2;
                     bonusCount++;
                  }
                  int second = (row + 1) % 3;
                  grid[second][column] = 1;
                  int third = (second + 1) % 3;
                  grid[third][column] = 1;
               }
            }

            // Clears two random early columns, possibly the same one twice, so the opening has
            // gaps.
            for (int pick = 0; pick < 2; pick++) {
               int column = BrakCanvas.randomInt(quarter);
               grid[0][column] = -1;
               grid[1][column] = -1;
               grid[2][column] = -1;
            }
            // Turns good tiles between columns quarter and half into bad ones. It cycles over that
            // range until at least five have changed; each good tile has a one-in-three chance per
            // visit.
            int column = quarter;
            int remaining = 5;

            while (remaining > 0) {
               for (int row = 0; row < 3; row++) {
                  int value;
                  if (grid[row][column] == 0 && (value = BrakCanvas.randomInt(3)) == 1) {
                     grid[row][column] = (byte) (0 + value);
                     remaining--;
                  }
               }
               if (column >= half) {
                  column = quarter;
               } else {
                  column++;
               }
            }
            // Second half: bad tiles become bad bonus tiles half the time. About one good tile in
            // three is either made a bonus (never in two neighbouring columns, and only while
            // fewer than three exist) or removed.
            int scan = half;
            int lastBonusColumn = 0;

            for (; scan < columnCount; scan++) {
               for (int row = 0; row < 3; row++) {
                  if (grid[row][scan] == 1) {
                     if (BrakCanvas.randomInt(2) == 1) {
                        grid[row][scan] = 3;
                     }
                  } else if (grid[row][scan] == 0 && BrakCanvas.randomInt(1000) < 333) {
                     if (BrakCanvas.randomInt(1000) > 500 && lastBonusColumn != scan - 1) {
                        if (bonusCount < 3) {
                           grid[row][scan] = 2;
                           lastBonusColumn = scan;
                           bonusCount++;
                        }
                     } else {
                        grid[row][scan] = -1;
                     }
                  }
               }
            }
            // One run-ending tile lands in a random lane of columns half..half+9, replacing
            // whatever was there.
            int offset = BrakCanvas.randomInt(10);
            int finishRow = BrakCanvas.randomInt(3);
            grid[finishRow][half + offset] = 8;
            int lastColumn = columnCount - 1;
            int row = 0;

            // search backwards from the last column for a tile to turn into the end marker
            while (scan != -1) {
               // The last-quarter pass put bad tiles (1, possibly turned to 3) in two lanes of the
               // final column, so the search stops in that column. scan, done with its column
               // pass, doubles as the stop flag.
               if (grid[row][lastColumn] == 3 || grid[row][lastColumn] == 1) {
                  grid[row][lastColumn] = 8;
                  scan = -1;
               }
               if (++row > 2) {
                  lastColumn--;
                  row = 0;
               }
            }

            // Variant 1 swaps good and bad codes, so the same layout scores the other way. -1 and
            // 8 stay as they are.
            if (variant == 1) {
               for (int swapRow = 0; swapRow < 3; swapRow++) {
                  for (int swapColumn = 0; swapColumn < columnCount; swapColumn++) {
                     switch (grid[swapRow][swapColumn]) {
                        case 0: {
                           grid[swapRow][swapColumn] = 1;
                           break;
                        }
                        case 1: {
                           grid[swapRow][swapColumn] = 0;
                           break;
                        }
                        case 2: {
                           grid[swapRow][swapColumn] = 3;
                           break;
                        }
                        case 3: {
                           grid[swapRow][swapColumn] = 2;
                           break;
                        }
                        default: {
                           break;
                        }
                     }
                  }
               }
               return;
            }
            break;
         }
         case 3:
            // Grid game: nine cells that rise, show for a while and sink.
            scrollSpeed = baseSpeed * 4 + difficulty * 8;
            cursor[0] = -1;
            cursor[1] = -1;
            cellState = new byte[3][3];
            cellPhase = new byte[3][3];
            cellAge = new int[3][3];
            cellOffset = new int[3][3];
            cellDuration = new int[3][3];
            cellY = new int[3][3];
            cellDone = new boolean[3][3];
            rowBaseY = new int[3];

            for (int column = 0; column < 3; column++) {
               for (int row = 0; row < 3; row++) {
                  cellState[column][row] = -1;
                  cellPhase[column][row] = 0;
                  cellAge[column][row] = 0;
                  cellOffset[column][row] = 0;
                  cellDuration[column][row] = 0;
                  cellY[column][row] = 0;
                  cellDone[column][row] = false;
               }
            }
            target = 10;
            // By precedence this is 30000 - ((difficulty + 1) << 11). Difficulty 0 leaves 27952,
            // shown as 27 seconds.
            timeLeft = 30000 - (difficulty + 1 << 1 << 10);
            spawnDelay = 2000;
            // The header is one and a half part-7 heights tall.
            headerHeight = spriteSheet.partHeight[7] + (spriteSheet.partHeight[7] >> 1);
            cellWidth = spriteSheet.partWidth[4];
            cellHeight = spriteSheet.partHeight[4];
            // Each cell is drawn as two halves of cellWidth, so three cells take 6 * cellWidth.
            // The remaining width is split into three gaps.
            cellGap = (BrakCanvas.screenWidth - 3 * (cellWidth << 1)) / 3;
            rowGap = 10;
            // Rest y of row 0 below the header. Each further row is two cell heights plus rowGap
            // lower.
            rowBaseY[0] = headerHeight + (headerHeight >> 1) + (headerHeight >> 2) + cellHeight << 10;
            rowBaseY[1] = (rowBaseY[0] >> 10) + rowGap + (cellHeight << 1) << 10;
            rowBaseY[2] = (rowBaseY[1] >> 10) + rowGap + (cellHeight << 1) << 10;
            return;
         case 4: {
            scrollSpeed = baseSpeed * 3;
            lives = 3;
            target = 5 + difficulty;
            cooldown = 0;
            recoverTimer = 0;
            cursor = new int[2];
            int tile;
            // Finds the last map entry of type 5 by scanning backwards; the board is placed
            // relative to it. The map must contain one, since with none the index reaches -1 and
            // the next access fails.
            for (tile = canvas.mapData[GameScene.mapId].length - 1; tile >= 0 && canvas.mapData[GameScene.mapId][tile][0] != 5; tile--) {
            }
            // The board origin is one tile left of and two tiles above that entry.
            cursor[0] = canvas.mapData[GameScene.mapId][tile][1] - 1;
            cursor[1] = canvas.mapData[GameScene.mapId][tile][2] - 2;
            // The player starts in the centre cell and walks there. params[0..1] hold the target
            // screen point (tile position plus 24, 12), mode 3 starts the walk, and armed stays
            // false until the player arrives.
            playerColumn = 2;
            playerRow = 2;

            int[] tileCoords = GameScene.tileToScreen(playerColumn + cursor[0], playerRow + cursor[1]);

            Actor.player.params[0] = tileCoords[0] + 24;
            Actor.player.params[1] = tileCoords[1] + 12;
            Actor.player.params[3] = 6;
            Actor.player.mode = 3;
            Actor.player.armed = false;
            started = false;

            // Board cells: 0 empty, 1 item, 2 beam, 3 beam over an item. cellDuration is an item's
            // remaining life.
            cellState = new byte[boardColumns - 2][boardRows - 2];
            cellDuration = new int[3][3];
            for (int column = 0; column < boardColumns - 2; column++) {
               for (int row = 0; row < boardRows - 2; row++) {
                  cellState[column][row] = 0;
                  cellDuration[column][row] = 0;
               }
            }

            beamWarnTimer = new int[6];
            beamTimer = new int[6];
            beamActive = new boolean[6];

            for (int i = 0; i < 6; ++i) {
               beamWarnTimer[i] = 0;
               beamTimer[i] = 0;
               beamActive[i] = false;
            }
            // in this game lane and lastHit serve as the beam and item spawn timers
            lane = 2000;
            lastHit = 5000;
            break;
         }
         case 5: {
            // Starting length is 1 + min(difficulty, 3). Row r holds that many digits plus r, then
            // a -1 mark. The longest row needs length + 5 slots, so the row width of length + 6
            // always fits.
            sequenceLength = 1 + (difficulty < 4 ? difficulty : 3);
            grid = new byte[5][sequenceLength + 6];
            // previous carries over from row to row, so no two neighbouring digits are equal, even
            // across rows. Digits are 1..9.
            byte previous = (byte) (1 + BrakCanvas.randomInt(9));

            for (int row = 0; row < 5; row++) {
               for (int step = 0; step < sequenceLength; step++) {
                  byte digit;
                  for (digit = (byte) (1 + BrakCanvas.randomInt(9)); previous == digit; digit = (byte) (1 + BrakCanvas.randomInt(9))) {
                  }
                  grid[row][step] = digit;
                  previous = digit;
               }
               grid[row][sequenceLength] = -1;
               // After the loop sequenceLength is 5 higher than it started. The next resetLevel
               // recomputes it.
               sequenceLength++;
            }
            leftLives = 5;
            rightLives = 5;
            stepIndex = 0;
            rowIndex = 0;
            // The first digit shows after 2000. During input the first digit gets 4000 and each
            // later one 2000.
            stepTimer = 2000;
            inputWindow = 2000;
            showingSequence = true;
            flashTimer = 0;
            animState = animIdle;
            animTime = 0;
            blinkTimer = 200;
            entryCount = 0;
            entryRow = 0;
            // Variant 0 uses animations 0..4 and variant 1 uses 5..9.
            frame = spriteSheet.getFrameIndex(variant == 0 ? 0 : 5, 0);
            return;
         }
         case 6:
            lives = 3;
            target = 10;
            scrollSpeed = baseSpeed * 4;
            // Fall speed 28 plus 8 per difficulty level.
            objSpeed = (baseSpeed >> 1) + (difficulty << 3);
            // The player starts at the left margin, one and a half panelY down.
            posY = BrakCanvas.panelY + (BrakCanvas.panelY >> 1) << 10;
            screenY = posY >> 10;
            posX = trackLeft;
            screenX = posX >> 10;
            atTarget = true;
            lastHit = -1;
            // Free slots hold -1000000 in objY, and the other fields are reset to match.
            objX = new int[16];
            objY = new int[16];
            objOffset = new int[16];
            objCenterX = new int[16];
            objType = new byte[16];
            objAnchor = new int[16];
            objPhase = new int[16];
            objReversed = new boolean[16];
            objAmplitude = new int[16];
            lastBounce = new int[16];

            for (int i = 0; i < 16; i++) {
               objX[i] = -1000000;
               objY[i] = -1000000;
               objOffset[i] = 0;
               objCenterX[i] = 0;
               objType[i] = 0;
               objAnchor[i] = -1000000;
               objPhase[i] = -1000000;
               objReversed[i] = false;
               objAmplitude[i] = -1000000;
               lastBounce[i] = -1000000;
            }
            columnCount = 20;
            grid = new byte[4][columnCount];
            // Sprite part 6 is the opening player picture. Parts 5/6, 10/11 and 12/13 are pairs
            // that face opposite ways.
            frame = 6;
            spawnDelay = 2000;
            // Hit box from part 5: half width and height centre it, and an eighth of the width (or
            // twice that) shrinks it.
            playerHalfWidth = spriteSheet.partWidth[5] >> 1;
            playerInsetX = spriteSheet.partWidth[5] >> 3;
            playerHalfHeight = spriteSheet.partHeight[5] >> 1;
            playerInsetY = spriteSheet.partWidth[5] >> 3 << 1;
            return;
         case 7:
            // Catch game: four lanes, move speed 168 plus 4 per difficulty level.
            scrollSpeed = baseSpeed * 3 + (difficulty << 2);
            lives = 3;
            target = 10;
            lane = 0;
            lastHit = -1;
            // Player y is set just below panelY, half a player part height further down.
            posY = BrakCanvas.panelY + (BrakCanvas.panelY >> 3) + (Actor.player.animation.partHeight[8] >> 1) << 10;
            screenY = posY >> 10;
            // The player starts centred in lane 0.
            posX = trackLeft + halfLaneWidth;
            screenX = posX >> 10;
            atTarget = true;
            inputDelay = 0;
            moveDir = 4;
            animState = 22;
            animTime = 0;
            objX = new int[16];
            objY = new int[16];
            objType = new byte[16];
            animFrames = new int[16];
            animDir = new int[16];
            animClock = new int[16];
            fromRight = new boolean[16];
            caught = new boolean[16];
            objAnchor = new int[25];
            objPhase = new int[25];

            // Decorations get random positions anywhere on screen.
            for (int i = 0; i < 25; i++) {
               objAnchor[i] = BrakCanvas.randomInt(BrakCanvas.screenWidth);
               objPhase[i] = BrakCanvas.randomInt(BrakCanvas.screenHeight);
            }
            for (int i = 0; i < 16; i++) {
               objX[i] = 0;
               objY[i] = -1000000;
               objType[i] = 0;
               animFrames[i] = 0;
               animDir[i] = 0;
               animClock[i] = 0;
               caught[i] = false;
            }
            // Object speed 45 plus 16 per difficulty level; 56 / 6 * 5 in integer math is 45.
            objSpeed = baseSpeed / 6 * 5 + (difficulty << 4);
            spriteExtent = bullSprite.partHeight[0] + bullSprite.partHeight[4] + bullSprite.partHeight[25];
            cooldown = 0;
            frame = Actor.player.animation.getFrameIndex(animState, animTime);
            return;
         default:
            break;
      }
   }

   /**
    * Advances one frame of delta time. In play it runs the mode's update, then handles the pause
    * and help keys. In the menus and help screens it handles navigation. Once gameOver is set, it
    * counts endTimer down and hands the level back.
    */
   public static void update(int delta) {
      switch (state) {
         case 0: {
            switch (gameMode) {
               case 1: {
                  updateRhythm(delta);
                  break;
               }
               case 2: {
                  updateLane(delta);
                  break;
               }
               case 3: {
                  updateGrid(delta);
                  break;
               }
               case 4: {
                  updateBoard(delta);
                  break;
               }
               case 5: {
                  updateRecall(delta);
                  break;
               }
               case 6: {
                  updateShooter(delta);
                  break;
               }
               case 7: {
                  updateCatch(delta);
                  break;
               }

               default: {
                  break;
               }
            }
            // Pause and help open only while the game runs. The key state is cleared either way.
            if ((keys & 0x100) != 0) {
               GameScene.keyState = 0;
               if (!gameOver) {
                  setState(1);
               }
            }
            if ((keys & 0x40) != 0) {
               GameScene.keyState = 0;
               if (!gameOver) {
                  setState(3);
               }
            }
            break;
         }
         case 1: {
            // In the pause menu, 0x100 resumes play, or opens the quit confirmation after game
            // over.
            if ((keys & 0x100) != 0) {
               GameScene.keyState = 0;
               if (gameOver) {
                  setState(2);
                  return;
               }
               setState(0);
               return;
            }
         }
         // no break: continues into the menu handling
         case 2: {
            // The catch game's replay entry stays blocked while this value is 0 or more.
            if (gameMode == 7) {
               cooldown -= delta;
            }

            if ((keys & 0x100) != 0) {
               GameScene.keyState = 0;
               setState(1);
            } else if ((keys & 2) != 0) {
               menuCursor++;
               if (menuCursor >= menuSize) {
                  menuCursor = 0;
               }
            } else if ((keys & 1) != 0) {
               menuCursor--;
               if (menuCursor < 0) {
                  menuCursor = menuSize - 1;
               }
            } else if ((keys & 0x10) != 0 || (keys & 0x40) != 0) {
               // 59 resumes play.
               if (menuItems[menuCursor] == 59) {
                  setState(0);
               } else if (menuItems[menuCursor] == 74) {
                  if (gameMode == 7 && cooldown >= 0) {
                     keys = 0;
                     keyCode = 0;
                     GameScene.keyState = 0;
                  } else {
                     resetLevel();
                     setState(0);
                  }
               } else if (menuItems[menuCursor] == 28 || menuItems[menuCursor] == 29) {
                  BrakCanvas.settings[0] ^= 1;
                  menuItems[menuCursor] = 28 + BrakCanvas.settings[0];
                  BrakCanvas.saveConfig(false);
                  if (gameMode == 1 && BrakCanvas.settings[0] != 0) {
                     BrakCanvas.playSound(1, true);
                  } else {
                     BrakCanvas.stopAllSounds();
                  }
               } else if (menuItems[menuCursor] == 45) {
                  gameOver = true;
                  won = true;
               } else if (menuItems[menuCursor] == 16) {
                  setState(3);
               } else if (menuItems[menuCursor] == 44) {
                  setState(2);
               } else if (menuItems[menuCursor] == 40) {
                  setState(1);
               } else if (menuItems[menuCursor] == 39) {
                  setState(0);
                  GameScene.keyState = 0;
                  gameOver = true;
                  won = false;
                  repaint = true;
                  if (BrakCanvas.deviceType == 2) {
                     finishLevel();
                  }
                  return;
               }
            }

            // Clearing the key state after every menu frame makes one press act only once.
            GameScene.keyState = 0;
            break;
         }
         case 3:
         case 4: {
            // 0x100 leaves help: back to the pause menu from state 3, into play from the first-run
            // help (state 4).
            if ((keys & 0x100) != 0) {
               if (state == 3) {
                  setState(1);
               } else {
                  setState(0);
               }

               GameScene.keyState = 0;
            }

            // 0x40 toggles automatic scrolling.
            if ((keys & 0x40) != 0) {
               if (canvas.textScrollSpeed != 0) {
                  canvas.textScrollSpeed = 0;
               } else {
                  canvas.textScrollSpeed = BrakCanvas.scrollSpeed;
               }

               GameScene.keyState = 0;
               repaint = true;
            }
            // The position advances by delta * speed. Holding 0x10 or key 2 adds twice that again,
            // so the text scrolls three times as fast.
            canvas.textScrollPos += delta * canvas.textScrollSpeed;
            if ((keys & 0x10) == 0 && (keys & 2) == 0) {
               break;
            }
            canvas.textScrollPos += delta * canvas.textScrollSpeed << 1;
            break;
         }
         default:
            break;
      }

      // Pressing 0x10 before the timer ends only zeroes it and swallows all keys. The hand-back
      // happens on the next frame, when endTimer is already at or below 0.
      if (gameOver) {
         endTimer -= delta;

         if ((keys & 0x10) != 0 || endTimer <= 0) {
            if (endTimer > 0) {
               endTimer = 0;
               keys = 0;
               GameScene.keyState = 0;
               keyCode = 0;
               GameScene.pendingKeys = 0;
               return;
            }
            // Where deviceType is 2, the first end shows the pause menu with the replay entry, and
            // later ends do nothing here; the player leaves through item 39 or replays through 74.
            // Elsewhere finishLevel runs.
            if (BrakCanvas.deviceType == 2) {
               if (!secondChance) {
                  secondChance = true;
                  setState(1);
                  return;
               }
            } else {
               finishLevel();
            }
         }
      }
   }

   /**
    * Ends the mini game. It drops the per-mode sprites and arrays, restores the player actor for
    * the modes that took it over, adjusts the stored difficulty and reports the result to the
    * scene.
    */
   private static void finishLevel() {
      bullSprite = null;
      clarSprite = null;
      wrongIcon = null;
      correctIcon = null;
      neutralIcon = null;
      grid = null;
      animFrames = null;
      animDir = null;
      animClock = null;
      fromRight = null;
      caught = null;
      objCenterX = null;
      objX = null;
      objY = null;
      beamWarnTimer = null;
      beamTimer = null;
      beamActive = null;
      cellState = null;
      cellOffset = null;
      cellAge = null;
      cellDone = null;
      cellDuration = null;
      cellY = null;
      cellPhase = null;
      canvas.miniGameSprite = null;
      // Modes 1, 2, 4 and 7 changed the shared player actor, so its normal mode and control are
      // restored.
      if (gameMode == 2 || gameMode == 1 || gameMode == 4 || gameMode == 7) {
         Actor.player.params[3] = 0;
         Actor.player.mode = 0;
         Actor.player.moveState = 0;
         Actor.player.armed = true;
         GameScene.focusSprite = 0;
      }
      started = false;
      // Difficulty moves one step per result and is clamped to 0..4. Example: mode 2 at level 3
      // becomes 4 after a win; that is written into bits 6..8 of unlockFlags[4] and the other bits
      // are kept.
      if (won) {
         difficulty++;
      } else {
         difficulty--;
      }
      if (difficulty > 4) {
         difficulty = 4;
      } else if (difficulty < 0) {
         difficulty = 0;
      }
      BrakCanvas.unlockFlags[4] = BrakCanvas.unlockFlags[4] & ~(7 << gameMode * 3) | difficulty << 3 * gameMode;
      // A loss never counts as flawless.
      if (!won) {
         noMistakes = false;
      }
      if (gameMode == 1) {
         BrakCanvas.releaseSound();
      }
      canvas.finishMiniGame(gameMode, won, noMistakes);
      // spriteSheet is cleared only after the callback has run.
      spriteSheet = null;
   }

   /**
    * Switches screens and builds the entry list for the menu states.
    */
   private static void setState(int newState) {
      state = newState;

      switch (state) {
         case 0: {
            repaint = true;
            break;
         }
         // Help opened from the pause menu rewinds the text, then also builds the pause menu,
         // which is shown again when help is left.
         case 3:
            canvas.textScrollPos = 0;
            canvas.textScrollSpeed = BrakCanvas.scrollSpeed;
            // no break: the pause menu is built as well
         case 1:
         case 2: {
            menuCursor = 0;
            int count = 0;

            // The quit confirmation offers 39 (quit) and 40 (back). The pause menu offers resume
            // (or replay on a second chance), then sound, help and quit.
            if (newState == 2) {
               menuItems[count++] = 39;
               menuItems[count++] = 40;
            } else {
               if (secondChance) {
                  menuItems[count++] = 74;
               } else {
                  menuItems[count++] = 59;
               }
               // 28 or 29, depending on the current sound setting.
               menuItems[count++] = BrakCanvas.settings[0] == 0 ? 28 : 29;
               menuItems[count++] = 16;
               menuItems[count++] = 44;
            }

            menuSize = count;
            repaint = true;
            break;
         }
         case 4:
            canvas.textScrollPos = 0;
            canvas.textScrollSpeed = BrakCanvas.scrollSpeed;
            repaint = true;
            break;
         default:
            break;
      }

      // Only modes 1, 2, 4 and 7 keep the repaint request.
      if (repaint && gameMode != 2 && gameMode != 1 && gameMode != 4 && gameMode != 7) {
         repaint = false;
      }
   }

   /**
    * Lane game step. It scrolls the tile grid left, moves the player between three lanes, and
    * scores each column once when the player's face box touches one of its tiles.
    */
   private static void updateLane(int delta) {
      // The score text rises by effectSpeed * delta. effectTimer starts at 30720 (30 << 10), so
      // the text travels 30 pixels before it stops showing.
      if (effectActive) {
         effectY -= effectSpeed * delta;
         effectTimer -= effectSpeed * delta;
         if (effectTimer <= 0) {
            effectActive = false;
         }
      }

      if (gameOver) {
         return;
      }
      scrollOffset -= delta * scrollRate;

      // Blink clock: it counts up, and each time it passes 1200 it restarts at 1 and records one
      // blink. After the fifth blink it stops at 0.
      if (flashTimer > 0) {
         flashTimer += delta;

         if (flashTimer > 1200) {
            flashTimer = 1;
            warningBlinks++;

            if (warningBlinks > 4) {
               flashTimer = 0;
            }
         }
      }

      // During a lane move, step towards the lane's fixed-point y without overshooting, and set
      // atTarget once there.
      if (!atTarget) {
         int step = delta * scrollSpeed;
         // Example: with startY 300 << 10 and rowHeight 27, lane 2 lies at (300 + 54) << 10.
         int laneY = startY + (rowHeight << 10) * lane;

         if (moveDir == 0) {
            if (posY > laneY) {
               posY -= step;
               if (posY < laneY) {
                  posY = laneY;
               }
            } else {
               atTarget = true;
            }
         } else if (posY < laneY) {
            posY += step;
            if (posY > laneY) {
               posY = laneY;
            }
         } else {
            atTarget = true;
         }
         screenY = posY >> 10;
      } else {
         // A new move is read only while standing. Pressing towards the edge still starts a move,
         // which ends the next frame because the lane stays the same.
         moveDir = 4;
         if ((keys & 1) != 0) {
            moveDir = 0;
            if (lane != 0) {
               lane--;
            }

            atTarget = false;
            GameScene.keyState = 0;
         } else if ((keys & 2) != 0) {
            moveDir = 2;
            if (lane != 2) {
               lane++;
            }

            atTarget = false;
            GameScene.keyState = 0;
         }
      }

      int hitFound = 0;

      // Columns are scanned left to right. The first one still on screen becomes firstColumn, and
      // if that is the last column the run ends, won when score has reached target.
      for (int col = 0; col < columnCount; col++) {
         int x;
         if ((x = (scrollOffset >> 10) + col * columnSpacing) + spriteSheet.partWidth[0] > 0) {
            if (hitFound == 0) {
               firstColumn = col;
               hitFound = 1;

               if (firstColumn == columnCount - 1) {
                  gameOver = true;
                  if (score >= target) {
                     won = true;
                  } else {
                     won = false;
                  }
               }
            }

            // Only columns that start left of the right edge can touch the player.
            if (x - spriteSheet.partWidth[0] < BrakCanvas.screenWidth) {
               for (int row = 0; row < 3; row++) {
                  byte tileType;
                  if ((tileType = grid[row][col]) != -1) {
                     AnimatedSprite face = canvas.faceSprites;

                     // The player box is centred on posX/posY and sized like face part 21; it is
                     // tested against the tile's anchor point (a zero-sized box) in its lane.
                     // lastHit stops a second tile in the same column from counting.
                     if (lastHit != col && intersects((posX >> 10) - (face.partWidth[21] >> 1), (posY >> 10) - (face.partHeight[21] >> 1), face.partWidth[21],
                           face.partHeight[21], x, (startY >> 10) + rowHeight * row, 0, 0)) {
                        // Tile 8 ends the run as a loss. The break leaves only the lane loop of
                        // this column.
                        if (tileType == 8) {
                           gameOver = true;
                           won = false;
                           break;
                        }
                        int points = 1;

                        // A plain tile is worth 1, code 2 is worth 3 and code 3 is worth 4.
                        if (tileType == 2) {
                           points = 3;
                        } else if (tileType == 3) {
                           points = 4;
                        }
                        lastHit = col;

                        // Variant 0 rewards 0 and 2, variant 1 rewards 1 and 3. Anything else
                        // takes the same amount off while the score is positive.
                        if (variant == 0 && (tileType == 0 || tileType == 2) || variant == 1 && (tileType == 1 || tileType == 3)) {
                           score += points;
                           BrakCanvas.playSound(5, false);
                           scoreDelta = points;
                           missStreak = 0;
                        } else {
                           if (score > 0) {
                              score -= points;
                           }
                           // Three penalties in a row start the five-blink warning.
                           missStreak++;
                           if (missStreak >= 3) {
                              flashTimer = 1;
                              missStreak = 0;
                              warningBlinks = 0;
                           }

                           noMistakes = false;
                           BrakCanvas.playSound(6, false);
                           scoreDelta = -points;
                        }
                        effectActive = true;
                        effectTimer = 30720;
                        effectY = posY;
                        // Adding 4 keeps the tile but switches it to its taken picture (codes
                        // 4..7).
                        grid[row][col] += 4;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Grid game step. It runs the countdown, speeds up as time runs out, spawns cells, moves each
    * cell through its phases, and scores digit key presses on the cell they name.
    */
   private static void updateGrid(int delta) {
      if (gameOver) {
         return;
      }
      timeLeft -= delta;

      if (timeLeft <= 0) {
         timeLeft = 0;
         gameOver = true;

         if (score >= target) {
            won = true;
         } else {
            won = false;
         }
      }

      int secondsLeft;
      // Pace is set by whole seconds left (timeLeft >> 10): slow from 25 up, medium from 10 up,
      // fast below 10. Higher difficulty moves faster and spawns sooner.
      if ((secondsLeft = timeLeft >> 10) >= 25) {
         scrollSpeed = (baseSpeed << 2) + difficulty * 2;
         spawnDelay = 2000 - difficulty * 150;
      } else if (secondsLeft >= 10) {
         scrollSpeed = baseSpeed * 5 + difficulty * 2;
         spawnDelay = 1000 - difficulty * 100;
      } else {
         scrollSpeed = baseSpeed * 6 + difficulty * 2;
         spawnDelay = 500 - difficulty * 50;
      }

      if (stepTimer <= 0) {
         int startIndex;
         // The cell comes from frameTime % 9: column = index % 3, row = index / 3. Because
         // frameTime % 3 equals index % 3, the type depends only on the column: columns 0 and 2
         // give type 1, column 1 gives type 2. An occupied cell skips this spawn, but the timer
         // restarts anyway.
         int startColumn = (startIndex = (int) (canvas.frameTime % 9L)) % 3;
         int startRow = startIndex / 3;
         stepTimer = spawnDelay;
         if (cellState[startColumn][startRow] == -1) {
            cellState[startColumn][startRow] = (byte) (canvas.frameTime % 3L % 2L + 1L);
            cellPhase[startColumn][startRow] = 1;
            cellDuration[startColumn][startRow] = spawnDelay;
            // New cells start two part-0 heights below their row's rest y and stay up for one
            // spawnDelay.
            cellY[startColumn][startRow] = rowBaseY[startRow] + (spriteSheet.partHeight[0] << 1 << 10);
         }
      } else {
         stepTimer -= delta;
      }

      for (int columnIndex = 0; columnIndex < 3; columnIndex++) {
         for (int rowIndex = 0; rowIndex < 3; rowIndex++) {
            if (cellState[columnIndex][rowIndex] != -1) {
               cellAge[columnIndex][rowIndex] += delta;
               // Phase 1 rises to the rest y (clamped). Phase 2 waits out cellDuration. Phase 3
               // sinks until two part heights below the rest y, then frees the cell and its
               // pressed mark.
               if (cellPhase[columnIndex][rowIndex] == 1) {
                  if (cellY[columnIndex][rowIndex] <= rowBaseY[rowIndex]) {
                     cellPhase[columnIndex][rowIndex] = 2;
                  } else {
                     cellY[columnIndex][rowIndex] -= scrollSpeed * delta;
                     if (cellY[columnIndex][rowIndex] < rowBaseY[rowIndex]) {
                        cellY[columnIndex][rowIndex] = rowBaseY[rowIndex];
                     }
                  }
               } else if (cellPhase[columnIndex][rowIndex] == 2) {
                  cellDuration[columnIndex][rowIndex] -= delta;
                  if (cellDuration[columnIndex][rowIndex] < 0) {
                     cellPhase[columnIndex][rowIndex] = 3;
                  }
               } else if (cellPhase[columnIndex][rowIndex] == 3) {
                  cellY[columnIndex][rowIndex] += scrollSpeed * delta;
                  if (cellY[columnIndex][rowIndex] > rowBaseY[rowIndex] + (spriteSheet.partHeight[0] << 1 << 10)) {
                     cellDone[columnIndex][rowIndex] = false;
                     cellState[columnIndex][rowIndex] = -1;
                  }
               }
            }
         }
      }

      // While feedback shows (300), the cursor stays on the pressed cell. Afterwards keys '1'..'9'
      // (codes 49..57) pick cells in reading order: row (code - 49) / 3, column (code - 49) % 3.
      // Code 0 clears the pick, and any other code keeps the last one.
      if (feedbackTimer <= 0) {
         hitFeedback = 0;
         switch (keyCode) {
            case 0: {
               cursor[1] = -1;
               cursor[0] = -1;
               break;
            }
            case 49: {
               cursor[1] = 0;
               cursor[0] = 0;
               break;
            }
            case 50: {
               cursor[1] = 0;
               cursor[0] = 1;
               break;
            }
            case 51: {
               cursor[1] = 0;
               cursor[0] = 2;
               break;
            }
            case 52: {
               cursor[1] = 1;
               cursor[0] = 0;
               break;
            }
            case 53: {
               cursor[1] = 1;
               cursor[0] = 1;
               break;
            }
            case 54: {
               cursor[1] = 1;
               cursor[0] = 2;
               break;
            }
            case 55: {
               cursor[1] = 2;
               cursor[0] = 0;
               break;
            }
            case 56: {
               cursor[1] = 2;
               cursor[0] = 1;
               break;
            }
            case 57: {
               cursor[1] = 2;
               cursor[0] = 2;
               break;
            }
            default: {
               break;
            }
         }
      } else {
         feedbackTimer -= delta;
      }

      // cellDone makes each cell count once per appearance. A cell counts in any phase, whether
      // rising, showing or sinking.
      if (cursor[1] != -1 && !cellDone[cursor[0]][cursor[1]]) {
         if (cellState[cursor[0]][cursor[1]] == 1) {
            score++;
            BrakCanvas.playSound(5, false);
            hitFeedback = 1;
            feedbackTimer = 300;
            cellDone[cursor[0]][cursor[1]] = true;
            return;
         }
         if (cellState[cursor[0]][cursor[1]] == 2) {
            if (score > 0) {
               score--;
            }
            noMistakes = false;
            BrakCanvas.playSound(6, false);
            hitFeedback = 2;
            feedbackTimer = 300;
            cellDone[cursor[0]][cursor[1]] = true;
         }
      }
   }

   /**
    * Board game step. It waits for the entry walk, runs the beam and item timers, moves the player
    * one cell per key, applies items and beam damage on the player's cell, then updates all
    * actors.
    */
   private static void updateBoard(int delta) {
      if (gameOver) {
         return;
      }
      // Until the player actor sets armed at the end of its entry walk, only the actors are
      // updated.
      if (!started) {
         Actor.updateAll(delta);
         if (!Actor.player.armed) {
            return;
         }
         GameScene.focusSprite = -1;
         started = true;
      }
      cooldown -= delta;

      // When the knock-back ends, 2000 of invulnerability begin and the player is set to mode 6
      // with params[3] 6.
      if (recoverTimer > 0) {
         recoverTimer -= delta;
         if (recoverTimer <= 0) {
            cooldown = 2000;
            Actor.player.params[3] = 6;
            Actor.player.mode = 6;
         }
      }
      lane -= delta;
      lastHit -= delta;

      // Beam timer: a random beam warns for 3000 unless it is already firing. The next beam comes
      // after 2000..6999.
      if (lane <= 0) {
         int beam = BrakCanvas.randomInt(6);
         if (beamTimer[beam] <= 0) {
            beamWarnTimer[beam] = 3000;
         }
         beamActive[beam] = true;
         lane = 2000 + BrakCanvas.randomInt(5000);
      }

      // Item timer: a random inner cell gets an item for 4000, but only if it is empty and outside
      // the player's row and column. Otherwise the timer stays at or below 0 and the attempt
      // repeats next frame.
      if (lastHit <= 0) {
         int column = BrakCanvas.randomInt(3);
         int row = BrakCanvas.randomInt(3);
         if (column != playerColumn - 1 && row != playerRow - 1 && cellState[column][row] == 0) {
            cellState[column][row] = 1;
            cellDuration[column][row] = 4000;
            lastHit = 4000;
         }
      }

      // When an item expires under a beam, the beam remains (3 becomes 2); anywhere else the cell
      // empties.
      for (int column = 0; column < boardColumns - 2; column++) {
         for (int row = 0; row < boardRows - 2; row++) {
            if (cellDuration[column][row] > 0) {
               cellDuration[column][row] -= delta;
               if (cellDuration[column][row] <= 0) {
                  if (cellState[column][row] == 3) {
                     cellState[column][row] = 2;
                  } else {
                     cellState[column][row] = 0;
                  }
               }
            }
         }
      }

      // When the warning ends, every cell on the beam's line turns to beam (items kept as 3) and
      // firing lasts 1500. When firing ends, 3 goes back to item, everything else to empty, and
      // the beam is free again.
      for (int beam = 0; beam < 6; beam++) {
         if (beamActive[beam]) {
            if (beamWarnTimer[beam] > 0) {
               beamWarnTimer[beam] -= delta;

               if (beamWarnTimer[beam] <= 0) {
                  for (int cell = 0; cell < 3; cell++) {
                     if (beam < 3) {
                        if (cellState[beam][cell] == 1) {
                           cellState[beam][cell] = 3;
                        } else {
                           cellState[beam][cell] = 2;
                        }
                     } else if (cellState[cell][beam - 3] == 1) {
                        cellState[cell][beam - 3] = 3;
                     } else {
                        cellState[cell][beam - 3] = 2;
                     }
                  }
                  beamTimer[beam] = 1500;
               }
            } else if (beamTimer[beam] > 0) {
               beamTimer[beam] -= delta;
               if (beamTimer[beam] <= 0) {
                  for (int cell = 0; cell < 3; cell++) {
                     if (beam < 3) {
                        if (cellState[beam][cell] == 3) {
                           cellState[beam][cell] = 1;
                        } else {
                           cellState[beam][cell] = 0;
                        }
                     } else if (cellState[cell][beam - 3] == 3) {
                        cellState[cell][beam - 3] = 1;
                     } else {
                        cellState[cell][beam - 3] = 0;
                     }
                  }
                  beamActive[beam] = false;
               }
            }
         }
      }

      // While standing, the direction input is translated into the matching digit key code.
      if (Actor.player.armed) {
         if (directionKey == 6) {
            keyCode = 56;
         } else if (directionKey == 2) {
            keyCode = 52;
         } else if (directionKey == 5) {
            keyCode = 54;
         } else if (directionKey == 1) {
            keyCode = 50;
         }
         directionKey = 0;
      }

      if (Actor.player.armed && keyCode != 0 && recoverTimer <= 0) {
         int previousColumn = playerColumn;
         int previousRow = playerRow;

         // Keys 2, 4, 6 and 8 (and direction values 1, 2, 5, 6) change both column and row; keys
         // 1, 3, 7 and 9 change only one axis. The result is clamped to the 3x3 board.
         switch (keyCode) {
            case 1:
            case 50: {
               playerColumn--;
               playerRow--;
               break;
            }
            case 2:
            case 52: {
               playerColumn--;
               playerRow++;
               break;
            }
            case 5:
            case 54: {
               playerColumn++;
               playerRow--;
               break;
            }
            case 6:
            case 56: {
               playerColumn++;
               playerRow++;
               break;
            }
            case 49: {
               playerColumn--;
               break;
            }
            case 51: {
               playerRow--;
               break;
            }
            case 55: {
               playerRow++;
               break;
            }
            case 57: {
               playerColumn++;
               break;
            }
            default: {
               break;
            }
         }

         if (playerColumn < 1) {
            playerColumn = 1;
         }

         if (playerColumn > 3) {
            playerColumn = 3;
         }

         if (playerRow < 1) {
            playerRow = 1;
         }

         if (playerRow > 3) {
            playerRow = 3;
         }

         // A real move sets armed to false, so the actor walks until the distance check below
         // passes.
         if (playerColumn != previousColumn || playerRow != previousRow) {
            Actor.player.armed = false;
         }
      }

      int[] position;
      int distanceX = Math.abs((position = GameScene.tileToScreen(playerColumn + cursor[0], playerRow + cursor[1]))[0] + 24 - Actor.player.cellX);
      int distanceY = Math.abs(position[1] + 12 - Actor.player.cellY);
      // This reduces to: not armed and at least 9 pixels (x plus y distance) from the cell's
      // target point keeps the walk going; otherwise the cell's contents apply. Example: 5 and 3
      // pixels away, total 8, counts as arrived.
      if (!Actor.player.armed && (Actor.player.armed || distanceX + distanceY >= 9)) {
         Actor.player.params[0] = position[0] + 24;
         Actor.player.params[1] = position[1] + 12;
         Actor.player.params[3] = 6;
         Actor.player.mode = 3;
      } else {
         if (cellState[playerColumn - 1][playerRow - 1] == 1) {
            score++;
            BrakCanvas.playSound(5, false);
            // Reaching exactly target ends the game; the score only grows by one here.
            if (score == target) {
               gameOver = true;
               won = true;
            }
            cellState[playerColumn - 1][playerRow - 1] = 0;
         }

         // Beams (2 or 3) hurt only once cooldown has run out. A hit costs a life, stops the walk,
         // knocks back for 1500 and gives 2000 of invulnerability. At 0 lives the game is lost and
         // the knock-back lasts 4000.
         if (cooldown <= 0 && (cellState[playerColumn - 1][playerRow - 1] == 2 || cellState[playerColumn - 1][playerRow - 1] == 3)) {
            lives--;
            noMistakes = false;
            Actor.player.armed = true;
            BrakCanvas.playSound(6, false);
            cooldown = 2000;
            recoverTimer = 1500;
            Actor.player.mode = 5;
            if (lives == 0) {
               gameOver = true;
               won = false;
               recoverTimer = 4000;
            }
         }
      }
      Actor.updateAll(delta);
   }

   /**
    * Recall game step. Timers are checked in priority order: digit blink, reaction animation,
    * sequence playback, input prompt, input window. When the window runs out, the attempt fails.
    */
   private static void updateRecall(int delta) {
      // After the end, only the final animation advances.
      if (gameOver) {
         animTime += delta;
         frame = spriteSheet.getFrameIndex(animState + (variant == 0 ? 0 : 5), animTime);
         return;
      }
      animTime += delta;
      if (blinkTimer > 0) {
         blinkTimer -= delta;
      } else if (animTimer > 0) {
         animTimer -= delta;
         // After a success the opponent loses a point and the shown entries move to the next row.
         // After a failure the player loses a point and that row is refilled.
         if (animTimer <= 0) {
            if (animState == animSuccess) {
               rightLives--;
               BrakCanvas.playSound(5, false);
               if (entryRow < 5) {
                  entryRow++;
               }
            } else if (animState == animFail) {
               leftLives--;
               noMistakes = false;

               // a failed row gets a fresh random sequence of the same length
               int length;
               // The length is found by walking to the -1 mark. The new digits are 1..9, and
               // neighbouring digits always differ.
               for (length = 0; grid[rowIndex][length] != -1; length++) {
               }
               byte previous = (byte) (1 + BrakCanvas.randomInt(9));
               for (int step = 0; step < length; step++) {
                  byte digit;
                  for (digit = (byte) (1 + BrakCanvas.randomInt(9)); previous == digit; digit = (byte) (1 + BrakCanvas.randomInt(9))) {
                  }
                  grid[rowIndex][step] = digit;
                  previous = digit;
               }
               grid[rowIndex][length] = -1;
            }

            // Five successes empty rightLives and win; five failures lose. Otherwise the state
            // returns to idle and the next sequence plays after roundDelay 2000.
            if (rightLives == 0) {
               gameOver = true;
               won = true;
               animState = animWin;
               animTime = 0;
            } else if (leftLives == 0) {
               gameOver = true;
               won = false;
               animState = animLose;
               animTime = 0;
            } else {
               animState = animIdle;
            }

            entryCount = 0;
            animTime = 0;
            roundDelay = 2000;
         }
      } else if (showingSequence) {
         // stepTimer runs only after roundDelay is over. Every 2000 the next digit shows with a
         // 200 blink until the -1 mark follows; then input starts with a 2200 prompt and 4000 for
         // the first digit.
         if (stepTimer > 0) {
            if (roundDelay > 0) {
               roundDelay -= delta;
            } else {
               stepTimer -= delta;
            }
         } else {
            if (grid[rowIndex][stepIndex + 1] == -1) {
               showingSequence = false;
               flashTimer = 2200;
               inputWindow = 4000;
               stepIndex = 0;
            } else {
               stepIndex++;
               blinkTimer = 200;
            }

            stepTimer = 2000;
         }
      } else if (flashTimer > 0) {
         flashTimer -= delta;
      } else if (inputWindow > 0) {
         // Digit keys 48..57 become values 0..9. Other codes are left unchanged.
         switch (keyCode) {
            case 48:
               keyCode = 0;
               break;
            case 49:
               keyCode = 1;
               break;
            case 50:
               keyCode = 2;
               break;
            case 51:
               keyCode = 3;
               break;
            case 52:
               keyCode = 4;
               break;
            case 53:
               keyCode = 5;
               break;
            case 54:
               keyCode = 6;
               break;
            case 55:
               keyCode = 7;
               break;
            case 56:
               keyCode = 8;
               break;
            case 57:
               keyCode = 9;
               break;
            default:
               break;
         }

         // The digit just entered correctly cannot count twice in a row, which does no harm since
         // neighbouring sequence digits always differ. 0 and negative codes are ignored, and any
         // other code is compared as it is.
         if (keyCode == lastDigit || keyCode < 0) {
            keyCode = 0;
         }

         if (keyCode != 0) {
            // Right digit: the row's last digit starts the success animation and the next row's
            // playback; any earlier digit gives 2000 for the next one.
            if (keyCode == grid[rowIndex][stepIndex]) {
               if (grid[rowIndex][stepIndex + 1] == -1) {
                  rowIndex++;
                  lastDigit = 0;
                  stepIndex = 0;
                  showingSequence = true;
                  animTimer = spriteSheet.animLength[animSuccess];
                  animState = animSuccess;
                  animTime = 0;
               } else {
                  stepIndex++;
                  inputWindow = 2000;
                  lastDigit = keyCode;
               }

               lastCorrect = true;
            } else {
               // Wrong digit: the row starts over, with the fail animation.
               lastCorrect = false;
               BrakCanvas.playSound(6, false);
               stepIndex = 0;
               showingSequence = true;
               animTimer = spriteSheet.animLength[animFail];
               animState = animFail;
               animTime = 0;
            }

            entryCount++;
         }

         // The window only runs down while input is awaited.
         inputWindow -= delta;
      } else {
         lastCorrect = false;
         BrakCanvas.playSound(6, false);
         stepIndex = 0;
         showingSequence = true;
         animTimer = spriteSheet.animLength[animFail];
         animState = animFail;
         animTime = 0;
      }

      frame = spriteSheet.getFrameIndex(animState + (variant == 0 ? 0 : 5), animTime);
   }

   /**
    * Shooter step. It moves the floating score text, spawns falling and background objects, moves
    * them on zigzag paths, moves the player with one direction key per frame and resolves
    * contacts.
    */
   private static void updateShooter(int delta) {
      if (effectActive) {
         effectY -= effectSpeed * delta;
         effectTimer -= effectSpeed * delta;
         if (effectTimer <= 0) {
            effectActive = false;
         }
      }

      if (gameOver) {
         return;
      }
      // Two spawners. spawnTimer puts a falling object in the lowest free slot every 1500..3499;
      // spawnDelay puts a background object in a high slot every 1000..3999.
      spawnTimer -= delta;
      spawnDelay -= delta;
      if (spawnTimer < 0) {
         for (int i = 0; i < 16; i++) {
            if (objY[i] == -1000000) {
               lastBounce[i] = -1000000;
               objX[i] = 0;
               objY[i] = 0;
               int roll = BrakCanvas.randomInt(3);
               // A roll of 0, 1, 2 gives types 7, 8, 7 in variant 0 and 8, 7, 8 in variant 1, so
               // the losing type (7 or 8 by variant) comes two times in three.
               objType[i] = (byte) (7 + (variant == 0 ? roll % 2 : -(roll % 2) + 1));
               int column = BrakCanvas.randomInt(5);
               // Centre of one of five lane-wide columns, in pixels. Columns other than 2 and 3
               // swing half a lane; columns 2 and 3 swing a full or half lane at random.
               objCenterX[i] = trackLeft + (laneWidth >> 1) + laneWidth * column >> 10;
               if (column != 2 && column != 3) {
                  objAmplitude[i] = laneWidth >> 1 >> 10;
               } else {
                  objAmplitude[i] = laneWidth >> BrakCanvas.randomInt(2) >> 10;
               }
               objOffset[i] = 0;
               objReversed[i] = false;
               objAnchor[i] = objAmplitude[i];
               objPhase[i] = -objAmplitude[i];
               spawnTimer = 1500 + BrakCanvas.randomInt(2000);
               break;
            }
         }
      }

      if (spawnDelay < 0) {
         // Scans down from slot 15 and stops at the first slot held by a falling object, so
         // background objects only use the top slots.
         for (int i = 15; i >= 0; i--) {
            if (objY[i] == -1000000) {
               objX[i] = 0;
               objY[i] = 0;
               objType[i] = (byte) (3 + BrakCanvas.randomInt(2));
               objCenterX[i] = BrakCanvas.randomInt(BrakCanvas.screenWidth);
               objAmplitude[i] = spriteSheet.partWidth[4] + (objType[i] == 3 ? 5 : 0);
               objOffset[i] = 0;
               objReversed[i] = false;
               objAnchor[i] = objAmplitude[i];
               objPhase[i] = -objAmplitude[i];
               spawnDelay = 1000 + BrakCanvas.randomInt(3000);
               break;
            }

            if (objType[i] != 3 && objType[i] != 4) {
               break;
            }
         }
      }

      // Objects below the bottom edge, by objOffset plus half a part-7 height, free their slot.
      for (int i = 0; i < 16; i++) {
         if (objY[i] > BrakCanvas.screenHeight + objOffset[i] + (spriteSheet.partHeight[7] >> 1) << 10) {
            objY[i] = -1000000;
         } else if (objY[i] != -1000000) {
            objY[i] += objSpeed * delta;
            int y = objY[i] >> 10;
            // objects swing along parabolic arcs that flip at each bounce
            if (!objReversed[i]) {
               // With A = objAmplitude, the starting anchor A and phase -A give an x offset of (y
               // - A)^2 / A - A: 0 at y 0, -A at y A, 0 at y 2A. At the bounce the anchor moves to
               // 3A, the phase to +A and the curve flips, giving 0 at 2A and +A at 3A. The path
               // zigzags between -A and +A with period 2A.
               objX[i] = (y - objAnchor[i]) * (y - objAnchor[i]) / objAmplitude[i] + objPhase[i];
            } else {
               objX[i] = -(y - objAnchor[i]) * (y - objAnchor[i]) / objAmplitude[i] + objPhase[i];
            }
            objX[i] += objCenterX[i];
            int current = objY[i] >> 10;
            int period;

            // Bounces lie at every multiple of 2A. lastBounce makes sure each one is taken only
            // once.
            for (int bounce = period = objAmplitude[i] << 1; bounce < BrakCanvas.screenHeight; bounce += period) {
               if (current > bounce && current < bounce + period && bounce != lastBounce[i]) {
                  lastBounce[i] = bounce;
                  objAnchor[i] += period;
                  objPhase[i] = -objPhase[i];
                  objReversed[i] = !objReversed[i];
                  break;
               }
            }
         }
      }

      // Only one direction per frame, in the priority up, down, left, right. Up moves only while
      // screenY is below two face heights; down only while it is above one and a half part-1
      // heights from the bottom. Left and right clamp to the screen.
      if ((keys & 1) != 0) {
         if (screenY > canvas.faceSprites.partHeight[21] << 1) {
            posY -= scrollSpeed * delta;
         }
      } else if ((keys & 2) != 0) {
         if (screenY < BrakCanvas.screenHeight - spriteSheet.partHeight[1] - (spriteSheet.partHeight[1] >> 1)) {
            posY += scrollSpeed * delta;
         }
      } else if ((keys & 8) != 0) {
         posX -= scrollSpeed * delta;
         if ((posX >> 10) - playerHalfWidth < 0) {
            posX = playerHalfWidth << 10;
         }

         // Moving left picks the left-facing part of the current pair; moving right picks the
         // right-facing one.
         switch (frame) {
            case 6: {
               frame = 5;
               break;
            }
            case 11: {
               frame = 10;
               break;
            }
            case 13: {
               frame = 12;
               break;
            }
            default: {
               break;
            }
         }
      } else if ((keys & 4) != 0) {
         posX += scrollSpeed * delta;
         if ((posX >> 10) + playerHalfWidth + 1 > BrakCanvas.screenWidth) {
            posX = BrakCanvas.screenWidth - playerHalfWidth - 1 << 10;
         }

         switch (frame) {
            case 5: {
               frame = 6;
               break;
            }
            case 10: {
               frame = 11;
               break;
            }
            case 12: {
               frame = 13;
               break;
            }
            default: {
               break;
            }
         }
      }

      screenX = posX >> 10;
      screenY = posY >> 10;

      for (int i = 0; i < 16; i++) {
         // Background objects (types 3 and 4) never collide.
         if (objY[i] != -1000000 && objType[i] != 3 && objType[i] != 4) {
            int width = spriteSheet.partWidth[objType[i]];
            int height = spriteSheet.partHeight[objType[i]];
            int boxX;
            int boxY;
            int boxWidth;
            int boxHeight;
            // Type 7 uses a box just inside its picture, the other type a half-size box. objY is
            // the bottom of the picture.
            if (objType[i] == 7) {
               boxX = objX[i] - (width >> 1) + 3;
               boxY = (objY[i] >> 10) - height + 3;
               boxWidth = width - (width >> 1) + 6;
               boxHeight = height - 6;
            } else {
               boxX = objX[i] - (width >> 2);
               boxY = (objY[i] >> 10) - height + (height >> 2);
               boxWidth = width - (width >> 1);
               boxHeight = height - (height >> 1);
            }

            // The player box is shrunk by the part-5 insets.
            if (intersects(screenX - playerHalfWidth + playerInsetX, screenY - playerHalfHeight + playerInsetX, spriteSheet.partWidth[5] - playerInsetY,
                  spriteSheet.partHeight[5] - playerInsetY, boxX, boxY, boxWidth, boxHeight)) {
               // Touching the losing type costs a life; the other type scores. The player picture
               // moves one pair on (5/6, then 10/11, then 12/13) on a life loss in variant 0 and
               // on a score in variant 1.
               int badType = variant == 0 ? 7 : 8;
               if (objType[i] == badType) {
                  lives--;
                  noMistakes = false;
                  scoreDelta = -1;
                  if (variant == 0) {
                     if (frame == 6) {
                        frame = 11;
                     } else if (frame == 5) {
                        frame = 10;
                     } else if (frame <= 11) {
                        frame += 2;
                     }
                  }
                  BrakCanvas.playSound(6, false);
               } else {
                  score++;
                  if (variant == 1) {
                     if (frame == 6) {
                        frame = 11;
                     } else if (frame == 5) {
                        frame = 10;
                     } else if (frame <= 11) {
                        frame += 2;
                     }
                  }

                  BrakCanvas.playSound(5, false);
                  scoreDelta = 1;
               }

               effectActive = true;
               effectTimer = 30720;
               effectY = objY[i];
               if (lives == 0) {
                  gameOver = true;
                  won = false;
               }
               // The game ends at 0 lives or at exactly target points.
               if (score == target) {
                  gameOver = true;
                  won = true;
               }

               objY[i] = -1000000;
            }
         }
      }
   }

   /**
    * Rhythm game step. It scrolls the digit row left under looping music and judges digit key
    * presses while a digit is inside the hit zone.
    */
   private static void updateRhythm(int delta) {
      // After a win the player switches between pictures 16 and 17 within every 1024 units of
      // frameTime.
      if (won) {
         Actor.player.frameIndex = Actor.player.animation.getFrameIndex(Actor.player.frame, (int) (canvas.frameTime & 0xffffffL));
         if ((canvas.frameTime & 0x3ffL) > 512L) {
            Actor.player.frame = 16;
         } else {
            Actor.player.frame = 17;
         }
      }

      if (gameOver) {
         if (BrakCanvas.isSoundPlaying(1)) {
            BrakCanvas.stopSound(1);
         }

         return;
      }
      if (!BrakCanvas.isSoundPlaying(1)) {
         BrakCanvas.playSound(1, true);
      }

      Actor.player.frameIndex = Actor.player.animation.getFrameIndex(Actor.player.frame, (int) (canvas.frameTime & 0xffffffL));
      scrollOffset -= delta * scrollRate;
      lastDigit = 0;
      // Keys '1'..'9' (codes 49..57) give 1..9. Any other key gives 0 and presses nothing.
      if (keyCode >= 49 && keyCode <= 57) {
         lastDigit = keyCode - 49 + 1;
      }

      int found = 0;

      for (int column = 0; column < columnCount; column++) {
         int x = (scrollOffset >> 10) + column * columnSpacing;
         if (x + arrowSprite0.partWidth[2] > 0) {
            if (found == 0) {
               firstColumn = column;
               found = 1;
               if (firstColumn == columnCount - 1) {
                  gameOver = true;
                  won = true;
                  Actor.player.frame = 17;
               }
            }

            // A press is judged on a column whose x is strictly inside the hit zone, that has not
            // been judged by a press yet, and whose digit is not 5. A 5 is never judged or drawn.
            if (grid[0][column] != 5 && lastDigit != 0 && x > hitX && x < hitX + hitWidth && lastHit != column) {
               // Right digit: adding 10 marks it hit (11..19, drawn green with "ok"), and the
               // player shows picture 16 for digits 1..4 or 17 for 6..9. A wrong digit costs a
               // life.
               if (grid[0][column] == lastDigit) {
                  lastHit = column;
                  score++;
                  if (grid[0][column] < 5) {
                     Actor.player.frame = 16;
                  } else {
                     Actor.player.frame = 17;
                  }

                  Actor.player.frameIndex = Actor.player.animation.getFrameIndex(Actor.player.frame, (int) (canvas.frameTime & 0xffffffL));
                  grid[0][column] += 10;
               } else {
                  missCell(column);
                  lastHit = column;
               }
            }

            // A digit still below 10 when its x passes the zone's left edge counts as missed.
            // Adding 20 makes it 21..29, so it is missed only once. Example: an unpressed 7
            // becomes 27 and is drawn red with "no".
            if (grid[0][column] < 10 && grid[0][column] != 5 && x < hitX) {
               missCell(column);
            }
         }
      }
   }

   /**
    * Costs a life, clears the flawless flag and marks the column missed by adding 20. With no
    * lives left the game ends as a loss.
    */
   private static void missCell(int column) {
      lives--;
      noMistakes = false;
      grid[0][column] += 20;
      if (lives == 0) {
         gameOver = true;
         won = false;
      }
   }

   /**
    * Catch game step. It moves the player between four lanes or swings to catch, spawns objects
    * that run up or down the lanes, and takes a life when one meets the player in the same lane.
    */
   private static void updateCatch(int delta) {
      if (gameOver) {
         return;
      }
      // Reaching target wins. cooldown 500 then holds back the replay entry in the menu.
      if (score >= target) {
         gameOver = true;
         won = true;
         cooldown = 500;
      }

      animTime += delta;
      if (inputDelay > 0) {
         inputDelay -= delta;
      }

      if (cooldown > 0) {
         cooldown -= delta;
      }
      // The catch swing blocks all movement and input. Afterwards the player stands in the
      // matching side state: 25 goes back to 24, anything else to 22.
      if (catchTimer > 0) {
         catchTimer -= delta;
         if (catchTimer <= 0) {
            if (animState == 25) {
               animState = 24;
            } else {
               animState = 22;
            }
         }
      } else if (!atTarget) {
         int step = delta * scrollSpeed;
         int laneX = trackLeft + laneWidth * lane + halfLaneWidth;
         if (moveDir == 3) {
            if (posX > laneX) {
               posX -= step;
               if (posX < laneX) {
                  posX = laneX;
               }
            } else {
               atTarget = true;
            }
         } else if (posX < laneX) {
            posX += step;
            if (posX > laneX) {
               posX = laneX;
            }
         } else {
            atTarget = true;
         }
         screenX = posX >> 10;
         if (atTarget) {
            if (animState == 14) {
               animState = 24;
            } else {
               animState = 22;
            }
         }
      } else {
         moveDir = 4;
         if (inputDelay > 0) {
            inputDelay -= delta;
         } else if ((keys & 8) != 0) {
            if (animState == 24 && inputDelay <= 0) {
               moveOrCatch(3);
            } else {
               animState = 24;
               inputDelay = 100;
               keys = 0;
            }
         } else if ((keys & 4) != 0) {
            if (animState == 22 && inputDelay <= 0) {
               moveOrCatch(1);
            } else {
               animState = 22;
               inputDelay = 100;
               keys = 0;
            }
         } else if ((keys & 0x10) != 0) {
            moveOrCatch(16);
         }
      }

      spawnTimer -= delta;
      if (spawnTimer < 0) {
         for (int i = 0; i < 16; i++) {
            if (objY[i] == -1000000) {
               // A roll of 1, 2, 3 gives types 1, 0, 1, so the catchable type 1 comes two times in
               // three.
               int roll = 1 + BrakCanvas.randomInt(3);
               objType[i] = (byte) (roll % 2);
               int column = BrakCanvas.randomInt(4);
               objX[i] = column;
               int side = BrakCanvas.randomInt(2);
               int blocked = 0;

               // An active object in the same lane with a different fromRight flag blocks this
               // spawn. spawnTimer stays negative, so the spawn is tried again next frame.
               for (int other = 0; other < 16; other++) {
                  if (objY[other] != -1000000 && objX[i] == objX[other] && fromRight[i] != fromRight[other]) {
                     blocked = 1;
                  }
               }

               if (blocked != 0) {
                  break;
               }
               // Objects from the right enter 100 pixels below the screen and move up. The others
               // start one part height above the top and move down.
               if (side == 0) {
                  fromRight[i] = true;
                  objY[i] = BrakCanvas.screenHeight + 100 << 10;
               } else {
                  fromRight[i] = false;
                  if (objType[i] == 0) {
                     objY[i] = -bullSprite.partHeight[animDir[i]] << 10;
                  } else {
                     objY[i] = -(clarSprite.partHeight[animDir[i]] << 10);
                  }
               }
               animClock[i] = 0;
               animDir[i] = 0;
               if (objType[i] == 0) {
                  animFrames[i] = bullSprite.getFrameIndex(animDir[i], animClock[i]);
               } else {
                  animFrames[i] = clarSprite.getFrameIndex(animDir[i] + 8, animClock[i]);
               }
               spawnTimer = 1000 + BrakCanvas.randomInt(2000);
               caught[i] = false;
               break;
            }
         }
      }

      // Objects leave at 100 pixels beyond either edge; -102400 is -100 << 10.
      for (int i = 0; i < 16; i++) {
         if (objY[i] != -1000000) {
            if (fromRight[i]) {
               if (objY[i] < -102400) {
                  objY[i] = -1000000;
               }
            } else if (objY[i] > BrakCanvas.screenHeight + 100 << 10) {
               objY[i] = -1000000;
            }

            if (objY[i] != -1000000) {
               // Type 1 animates twice as fast.
               if (objType[i] == 0) {
                  animClock[i] += delta;
               } else {
                  animClock[i] += delta * 2;
               }

               // With zero widths, intersects becomes a pure vertical test: the span from y -
               // spriteExtent to y against the point one part-43 height above screenY. Damage
               // needs the player's lane and an expired cooldown, which then runs for 3000.
               if (cooldown <= 0 && objX[i] == lane && intersects(0, (objY[i] >> 10) - spriteExtent, 0, spriteExtent, 0, screenY - Actor.player.animation.partHeight[43], 0, 0)) {
                  lives--;
                  noMistakes = false;
                  BrakCanvas.playSound(6, false);
                  cooldown = 3000;
               }

               // The picture direction depends on whether the player's lane is left of, equal to
               // or right of the object's: downward movers use 5, 4, 3 and upward movers 7, 0, 1.
               if (!fromRight[i]) {
                  if (lane < objX[i]) {
                     animDir[i] = 5;
                  } else if (lane > objX[i]) {
                     animDir[i] = 3;
                  } else {
                     animDir[i] = 4;
                  }
               } else if (lane < objX[i]) {
                  animDir[i] = 7;
               } else if (lane > objX[i]) {
                  animDir[i] = 1;
               } else {
                  animDir[i] = 0;
               }

               if (fromRight[i]) {
                  objY[i] -= objSpeed * delta;
               } else {
                  objY[i] += objSpeed * delta;
               }

               if (objType[i] == 0) {
                  animFrames[i] = bullSprite.getFrameIndex(animDir[i], animClock[i]);
               } else {
                  animFrames[i] = clarSprite.getFrameIndex(animDir[i] + 8, animClock[i]);
               }
            }
         }
      }

      if (lives == 0) {
         gameOver = true;
         won = false;
      }
      // The player frame comes from the current animation and its clock.
      frame = Actor.player.animation.getFrameIndex(animState, animTime);
   }

   /**
    * Handles one catch-game action: direction 3 or 1 moves one lane left or right, and 16 tries to
    * catch.
    */
   private static void moveOrCatch(int direction) {
      int catching = direction == 16 ? 1 : 0;
      int catchAnim = animState == 24 ? 25 : 23;
      int caughtAny = 0;
      int i = 0;

      while (i < 16) {
         // A catch takes the first active, not yet caught type-1 object in a neighbouring lane.
         // Its span, from a quarter extent above its top to a quarter extent below its y, must
         // contain the point two part-1 heights above screenY.
         if (objY[i] == -1000000 || caught[i] || objType[i] == 0 || catching == 0 || objX[i] != lane + 1 && objX[i] != lane - 1
               || !intersects(0, (objY[i] >> 10) - spriteExtent - (spriteExtent >> 2), 0, spriteExtent + (spriteExtent >> 1), 0,
                     screenY - (Actor.player.animation.partHeight[1] << 1), 0, 0)) {
            i++;
            continue;
         }
         caughtAny = 1;
         caught[i] = true;
         score++;
         BrakCanvas.playSound(5, false);
         // The swing points towards the caught object: 23 for the lane to the right, 25 for the
         // lane to the left.
         if (catching != 0 && objX[i] == lane + 1) {
            catchAnim = 23;
         } else {
            catchAnim = 25;
         }
         break;
      }

      // A move steps the lane (clamped to 0..3) and plays 14 for left or 10 for right. A catch
      // swings for 500 whether or not it hits; a miss plays 25 from state 24 and 23 otherwise.
      if (caughtAny == 0 && catching == 0) {
         moveDir = direction;
         if (lane != (direction == 3 ? 0 : 3)) {
            lane += direction == 3 ? -1 : 1;
         }

         atTarget = false;
         animState = 8 + (direction == 3 ? 6 : 2);
      } else {
         animState = catching != 0 ? catchAnim : direction == 3 ? 25 : 23;
         catchTimer = 500;
      }

      // A short pause and cleared keys make one press act only once.
      inputDelay = 10;
      keys = 0;
      GameScene.keyState = 0;
   }

   /**
    * Draws the current mode's scene in every state, then either the key hints (during play) or the
    * menu or help panel on top.
    */
   public static void render(Graphics graphics) {
      switch (state) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
            switch (gameMode) {
               case 1: {
                  drawRhythm(graphics);
                  break;
               }
               case 2: {
                  drawLane(graphics);
                  break;
               }
               case 3: {
                  drawGrid(graphics);
                  break;
               }
               case 4: {
                  drawBoard(graphics);
                  break;
               }
               case 5: {
                  drawTable(graphics);
                  break;
               }
               case 6: {
                  drawShooter(graphics);
                  break;
               }
               case 7: {
                  drawCatch(graphics);
                  break;
               }

               default: {
                  break;
               }
            }
            break;

         default:
            break;
      }

      // The full-screen clip is restored so the overlay is not cut by a mode's last clip.
      graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);

      if (state != 1 && state != 2 && state != 3 && state != 4) {
         canvas.renderer.drawKeyHints(graphics, 6, 3);
         return;
      }
      drawMenu(graphics);
   }

   /**
    * Centres the win or loss text at panelY. A flawless win adds text 100 below and raises the
    * first line by half a line, so both stay centred.
    */
   private static void drawResult(Graphics graphics) {
      BrakCanvas.setFontSet(BrakCanvas.fontLarge);
      int y = BrakCanvas.panelY - (BrakCanvas.fontHeight >> 1);
      int textId;

      if (won) {
         textId = 46;
         if (noMistakes) {
            y -= BrakCanvas.fontHeight >> 1;
         }
      } else {
         textId = 47;
      }

      BrakCanvas.drawText(graphics, BrakCanvas.getString(textId), BrakCanvas.centerX, y, 1);
      if (noMistakes && won) {
         BrakCanvas.drawText(graphics, BrakCanvas.getString(100), BrakCanvas.centerX, y + BrakCanvas.fontHeight, 1);
      }
   }

   /**
    * Draws the lane panel with score and target, the player's marker stripe, the visible tiles,
    * the face, the floating score and the warning box.
    */
   private static void drawLane(Graphics graphics) {
      BrakCanvas.setFontSet(BrakCanvas.fontSmall);
      graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      int panelWidth = BrakCanvas.screenWidth - 10;
      int boxTop = hudTop - BrakCanvas.fontHeight - 2;
      canvas.drawMessageBox(graphics, 5, boxTop, panelWidth, hudHeight, BrakCanvas.getString(65) + ": " + score,
            BrakCanvas.getString(73) + " " + target + " ", 2, false);
      if (gameOver) {
         drawResult(graphics);
         return;
      }
      graphics.setColor(6538988);
      graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      int faceWidth = canvas.faceSprites.partWidth[21 + variant];
      // The marker stripe is half a face wide, centred on the player's x, and spans the panel's
      // full inner height.
      graphics.fillRect(screenX - (faceWidth >> 2), boxTop + markerTop + 1, faceWidth >> 1, markerHeight);
      int clipX = 5 + GameScene.panelInset;
      int clipY = hudTop - BrakCanvas.fontHeight - 2;
      int clipWidth = panelWidth - GameScene.panelInset - GameScene.panelInset;
      int clipHeight = hudTop - BrakCanvas.fontHeight - 2 + hudHeight;
      int[] laneY = new int[3];
      laneY[0] = startScreenY;
      laneY[1] = startScreenY + rowHeight;
      laneY[2] = startScreenY + (rowHeight << 1);

      // Starts at firstColumn and covers visibleColumns. A column past the right edge ends the
      // loop by setting column to columnCount.
      for (int column = firstColumn; column < firstColumn + visibleColumns; column++) {
         int x;
         if (column < columnCount && (x = (scrollOffset >> 10) + column * columnSpacing) + spriteSheet.partWidth[0] > 0) {
            if (x - spriteSheet.partWidth[0] < BrakCanvas.screenWidth) {
               // Lanes are drawn bottom to top. Each tile is clipped to the panel interior and
               // then to its own part, and the sheet is drawn shifted by the part's frame offset
               // so only that part shows.
               for (int row = 2; row >= 0; row--) {
                  byte tile = grid[row][column];
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  if (tile != -1) {
                     int tileX = x - spriteSheet.anchorX[tile];
                     int tileY = laneY[row] - spriteSheet.anchorY[tile];
                     graphics.clipRect(tileX, tileY, spriteSheet.partWidth[tile], spriteSheet.partHeight[tile]);
                     graphics.drawImage(spriteSheet.image, tileX - spriteSheet.frameX[tile], tileY - spriteSheet.frameY[tile], 0);
                  }
               }
               continue;
            }
            column = columnCount;
         }
      }

      canvas.faceSprites.paintFrame(graphics, screenX + 0, screenY + 0, 21 + variant);
      if (effectActive) {
         BrakCanvas.drawText(graphics, (scoreDelta > 0 ? "+" : "") + scoreDelta, screenX + (canvas.faceSprites.partWidth[21] >> 1), effectY >> 10, 1);
      }

      // The warning shows for 900 of every 1200 units of frameTime while the blink clock runs,
      // with the sprite part for the current variant.
      if (flashTimer > 0 && canvas.frameTime % 1200L > 300L) {
         String warning = BrakCanvas.getString(101);
         int warningY = BrakCanvas.panelY - (BrakCanvas.fontHeight << 1);
         int warningWidth = (warning.length() + 2) * BrakCanvas.charWidth;
         canvas.drawMessageBox(graphics, BrakCanvas.centerX - (warningWidth >> 1), warningY, warningWidth, BrakCanvas.fontHeight * 3 + (BrakCanvas.fontHeight >> 1), warning,
               null, 3, false);
         spriteSheet.paintFrame(graphics, BrakCanvas.centerX, warningY + (BrakCanvas.fontHeight << 1) + (BrakCanvas.fontHeight >> 2), variant == 0 ? 0 : 1);
      }
   }

   /**
    * Draws the 3x3 cell board, the countdown clock and the score.
    */
   private static void drawGrid(Graphics graphics) {
      graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      graphics.setColor(3329278);
      graphics.fillRect(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      if (gameOver) {
         drawResult(graphics);
         return;
      }
      int x = cellGap >> 1;
      int y = headerHeight + (headerHeight >> 1) + (headerHeight >> 2);

      // Small screens pull the board up.
      if (BrakCanvas.screenHeight < 210) {
         y -= 15;
      }

      if (BrakCanvas.screenHeight < 117) {
         y--;
      }

      // Six lines, two per row. Even lines draw the black cell backs and top halves (parts 2, 3);
      // odd lines draw the cell pictures and bottom halves (parts 4, 5). Each cell is two halves
      // of cellWidth, left and right.
      for (int line = 0; line < 6; line++) {
         int part;
         if ((line & 1) == 0) {
            part = 2;
         } else {
            part = 4;
         }

         for (int column = 0; column < 3; column++) {
            if (part == 2) {
               graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
               graphics.setColor(0);
               graphics.fillRect(x, y, cellWidth << 1, cellHeight << 1);
            }

            int row = line / 2;
            if (cellState[column][row] != -1 && part == 4) {
               // The clip window ends at the bottom of the cell back, so rising and sinking
               // pictures appear from behind the lower edge.
               graphics.setClip(x, y - spriteSheet.partHeight[1] + cellHeight, cellWidth << 1, spriteSheet.partHeight[1]);
               if (cellState[column][row] == 1) {
                  spriteSheet.paintFrameClipped(graphics, x + spriteSheet.partWidth[part], (cellY[column][row] >> 10) + cellHeight, 0);
               } else {
                  spriteSheet.paintFrameClipped(graphics, x + spriteSheet.partWidth[part], (cellY[column][row] >> 10) + cellHeight, 1);
               }
            }

            drawCellMarker(graphics, x, y, column, row, part, 0);
            int rightX = x + spriteSheet.partWidth[part];
            drawCellMarker(graphics, rightX, y, column, row, part, 1);
            x = rightX + spriteSheet.partWidth[part] + cellGap;
         }

         x = cellGap >> 1;
         y += cellHeight;
         if ((line & 1) == 1) {
            y += rowGap;
         }

         if (BrakCanvas.screenHeight < 117) {
            y -= 2;
         }
      }

      spriteSheet.paintFrame(graphics, (BrakCanvas.screenWidth >> 2) - (cellWidth >> 1), headerHeight >> 1, 6);
      BrakCanvas.drawText(graphics, " 0:" + (timeLeft >> 10 < 10 ? "0" : "") + (timeLeft >> 10), (BrakCanvas.screenWidth >> 2) + 2 - 0,
            (headerHeight >> 1) - (BrakCanvas.fontHeight >> 1) + 0, 0);
      int clockX = (BrakCanvas.screenWidth >> 2) - (cellWidth >> 1);
      int clockY = headerHeight >> 1;
      // Hand index from whole seconds: (52 - seconds) % 30. Example: 27 seconds gives 25. The
      // index stays within 0..29 for up to 52 seconds, and the hand is 7 pixels long.
      int angle = (30 - (timeLeft >> 10) + 22) % 30;
      graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      graphics.setColor(0);
      graphics.drawLine(clockX, clockY, clockX + (cosTable[angle] * 7 >> 10), clockY + (sinTable[angle] * 7 >> 10));
      spriteSheet.paintFrame(graphics, (BrakCanvas.screenWidth >> 2) * 3 - (spriteSheet.partWidth[7] >> 1) - (BrakCanvas.charWidth << 1), headerHeight >> 1, 7);
      BrakCanvas.drawText(graphics, "x " + score + "/" + target, (BrakCanvas.screenWidth >> 2) * 3 + 2 - (BrakCanvas.charWidth << 1),
            (headerHeight >> 1) - (BrakCanvas.fontHeight >> 1) + 0, 0);
      graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      graphics.setColor(0);
      graphics.drawRect(0, headerHeight + 0, BrakCanvas.screenWidth, 1);
   }

   /**
    * Draws one half of a cell (part + offset). On the picked cell it adds the correct, wrong or
    * neutral icon at part index minus 2, which is 0..3.
    */
   private static void drawCellMarker(Graphics graphics, int x, int y, int column, int row, int part, int offset) {
      spriteSheet.paintFrame(graphics, x, y, part + offset);
      if (cursor[1] == row && cursor[0] == column) {
         if (hitFeedback == 1) {
            graphics.setColor(16768066);
            correctIcon.paintFrame(graphics, x, y, part + offset - 2);
            return;
         }
         if (hitFeedback == 2) {
            graphics.setColor(14566261);
            wrongIcon.paintFrame(graphics, x, y, part + offset - 2);
            return;
         }
         if (hitFeedback == 0) {
            graphics.setColor(828115);
            neutralIcon.paintFrame(graphics, x, y, part + offset - 2);
         }
      }
   }

   /**
    * Draws the board game in map coordinates shifted by the camera: grid lines, items, beams, beam
    * emitters, the HUD, the player and the result.
    */
   private static void drawBoard(Graphics graphics) {
      if (!started) {
         return;
      }
      graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      graphics.setColor(0);

      // Four lines in each direction from the board's edge tiles, each spanning 72 by 36 pixels.
      for (int line = 0; line < 4; line++) {
         int[] start = GameScene.tileToScreen(cursor[0], line + cursor[1]);
         graphics.drawLine(start[0] - GameScene.cameraX, start[1] - GameScene.cameraY, start[0] - GameScene.cameraX + 72, start[1] - GameScene.cameraY + 36);
         int[] other = GameScene.tileToScreen(line + cursor[0], cursor[1]);
         graphics.drawLine(other[0] - GameScene.cameraX, other[1] - GameScene.cameraY, other[0] - GameScene.cameraX - 72, other[1] - GameScene.cameraY + 36);
      }

      for (int column = 0; column < boardColumns - 2; column++) {
         for (int row = 0; row < boardRows - 2; row++) {
            if (cellState[column][row] == 1 || cellState[column][row] == 3) {
               int[] position = GameScene.tileToScreen(column + 1 + cursor[0], row + 1 + cursor[1]);
               spriteSheet.paintFrame(graphics, position[0] - GameScene.cameraX, position[1] - GameScene.cameraY, 4);
            }
         }
      }

      // index runs 3..1. beamTimer[index - 1] is the column beam for that line and beamTimer[index
      // - 1 + 3] the row beam; a firing beam is drawn as three red lines.
      for (int index = boardColumns - 2; index > 0; index--) {
         if (beamTimer[index - 1] > 0) {
            int[] from = GameScene.tileToScreen(index + cursor[0], 4 + cursor[1]);
            int[] to = GameScene.tileToScreen(index + cursor[0], 1 + cursor[1]);
            graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
            graphics.setColor(16711680);
            int offsetX = -GameScene.cameraX + 12;
            int offsetY = -GameScene.cameraY - 12 - 6;
            graphics.drawLine(from[0] + offsetX, from[1] + offsetY, to[0] + offsetX, to[1] + offsetY);
            graphics.drawLine(from[0] + offsetX - 1, from[1] + offsetY, to[0] + offsetX - 1, to[1] + offsetY);
            graphics.drawLine(from[0] + offsetX - 1, from[1] + offsetY, to[0] + offsetX - 1, to[1] + offsetY);
         }

         if (beamTimer[index - 1 + 3] > 0) {
            int[] from = GameScene.tileToScreen(4 + cursor[0], index + cursor[1]);
            int[] to = GameScene.tileToScreen(1 + cursor[0], index + cursor[1]);
            graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
            graphics.setColor(16711680);
            int offsetX = -GameScene.cameraX - 12;
            int offsetY = -GameScene.cameraY - 12 - 6;
            graphics.drawLine(from[0] + offsetX, from[1] + offsetY, to[0] + offsetX, to[1] + offsetY);
            graphics.drawLine(from[0] + offsetX - 1, from[1] + offsetY - 1, to[0] + offsetX - 1, to[1] + offsetY - 1);
            graphics.drawLine(from[0] + offsetX + 1, from[1] + offsetY + 1, to[0] + offsetX + 1, to[1] + offsetY + 1);
         }

         // While a beam warns, its emitters at both ends are hidden for half of every 256 units of
         // frameTime, so they blink.
         if (beamWarnTimer[index - 1] <= 0 || (canvas.frameTime & 0xffL) <= 127L) {
            int[] position = GameScene.tileToScreen(index + cursor[0], cursor[1]);
            spriteSheet.paintFrame(graphics, position[0] - GameScene.cameraX, position[1] - GameScene.cameraY, 0);
            int[] opposite = GameScene.tileToScreen(index + cursor[0], 4 + cursor[1]);
            spriteSheet.paintFrame(graphics, opposite[0] - GameScene.cameraX, opposite[1] - GameScene.cameraY, 3);
         }

         if (beamWarnTimer[index - 1 + 3] <= 0 || (canvas.frameTime & 0xffL) <= 127L) {
            int[] position = GameScene.tileToScreen(cursor[0], index + cursor[1]);
            spriteSheet.paintFrame(graphics, position[0] - GameScene.cameraX, position[1] - GameScene.cameraY, 1);
            int[] opposite = GameScene.tileToScreen(4 + cursor[0], index + cursor[1]);
            spriteSheet.paintFrame(graphics, opposite[0] - GameScene.cameraX, opposite[1] - GameScene.cameraY, 2);
         }
      }

      if (!gameOver) {
         drawHud(graphics, 5);
      }

      // During invulnerability the player blinks at the same rate, except while knocked back.
      if (cooldown <= 0 || (canvas.frameTime & 0xffL) <= 127L || recoverTimer > 0) {
         Actor.player.animation.paintAnimation(graphics, Actor.player.cellX - GameScene.cameraX - 24, Actor.player.cellY - GameScene.cameraY - 24, Actor.player.frame,
               Actor.player.frameIndex);
      }

      if (gameOver) {
         drawResult(graphics);
      }
   }

   /**
    * Draws the recall game: sky and ground, the two health bars, the table frame, the digit button
    * with the shown digit, the entered digits, the opponent's animation and the prompt.
    */
   private static void drawTable(Graphics graphics) {
      graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      graphics.setColor(7220470);
      int horizon = BrakCanvas.panelY - (BrakCanvas.panelY >> 2) - (BrakCanvas.panelY >> 3);
      graphics.fillRect(0, 0, BrakCanvas.screenWidth, horizon);

      for (int x = 0; x < BrakCanvas.screenWidth; x += spriteSheet.partWidth[0]) {
         spriteSheet.paintFrame(graphics, x, horizon, 0);
      }

      graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      graphics.setColor(7880266);
      graphics.fillRect(0, horizon + spriteSheet.partHeight[0], BrakCanvas.screenWidth, BrakCanvas.screenHeight - horizon);
      // Bars are in fixed point: margin an eighth of centerX, width two thirds of centerX, and a
      // fifth of the width per point. Example: centerX 120 gives a 15-pixel margin, an 80-pixel
      // width and 16 pixels per point.
      int margin = BrakCanvas.centerX << 10 >> 3;
      int barWidth;
      int leftFill = (barWidth = (BrakCanvas.centerX << 10) / 3 << 1) / 5 * leftLives;
      drawBar(graphics, margin, barWidth, leftFill, leftLives);
      drawBar(graphics, (BrakCanvas.screenWidth << 10) - margin - barWidth, barWidth, barWidth / 5 * rightLives, rightLives);
      BrakCanvas.setFontSet(BrakCanvas.fontLarge);
      BrakCanvas.drawText(graphics, "VS", BrakCanvas.centerX, barY - BrakCanvas.charWidth, 1);
      spriteSheet.paintFrame(graphics, tableLeft, tableTop, 1);
      spriteSheet.paintFrame(graphics, tableRight, tableTop, 2);
      spriteSheet.paintFrame(graphics, tableLeft, tableBottom, 3);
      spriteSheet.paintFrame(graphics, tableRight, tableBottom, 4);
      graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      graphics.setColor(0);
      // Paints black around the table frame.
      graphics.fillRect(0, 0, BrakCanvas.screenWidth, tableTop);
      graphics.fillRect(0, tableBottom, BrakCanvas.screenWidth, BrakCanvas.screenHeight - tableBottom);
      graphics.fillRect(0, tableTop, tableLeft, tableBottom);
      graphics.fillRect(tableRight, tableTop, tableLeft, tableBottom);
      if (gameOver) {
         BrakCanvas.setFontSet(BrakCanvas.fontLarge);
         drawResult(graphics);
         spriteSheet.paintAnimation(graphics, BrakCanvas.centerX, BrakCanvas.panelY + (BrakCanvas.panelY >> 2), animState + (variant == 0 ? 0 : 5), frame);
         return;
      }
      BrakCanvas.setFontSet(BrakCanvas.fontLarge);
      int buttonX = BrakCanvas.centerX - (BrakCanvas.fontHeight >> 1);
      int buttonTop = buttonY - BrakCanvas.charWidth;
      // During the digit blink the button is drawn small. Otherwise it gets a ring, and the
      // current digit is shown while playback runs after roundDelay, not during a reaction, and
      // only for rows 0..4.
      if (blinkTimer > 0) {
         graphics.setColor(16696364);
         graphics.fillRoundRect(buttonX - 1, buttonTop - 1, BrakCanvas.fontHeight + 2, BrakCanvas.fontHeight + 2, 10, 10);
         graphics.setColor(11043783);
         graphics.fillRoundRect(buttonX, buttonTop, BrakCanvas.fontHeight, BrakCanvas.fontHeight, 10, 10);
      } else {
         graphics.setColor(16696364);
         graphics.fillRoundRect(buttonX - 3, buttonTop - 3, BrakCanvas.fontHeight + 6, BrakCanvas.fontHeight + 6, 10, 10);
         graphics.setColor(16706742);
         graphics.fillRoundRect(buttonX - 2, buttonTop - 2, BrakCanvas.fontHeight + 4, BrakCanvas.fontHeight + 4, 10, 10);
         graphics.setColor(16696364);
         graphics.fillRoundRect(buttonX - 1, buttonTop - 1, BrakCanvas.fontHeight + 2, BrakCanvas.fontHeight + 2, 10, 10);
         graphics.setColor(1999272);
         graphics.fillRoundRect(buttonX, buttonTop, BrakCanvas.fontHeight, BrakCanvas.fontHeight, 10, 10);
         if (showingSequence && roundDelay <= 0) {
            graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
            BrakCanvas.setFontSet(BrakCanvas.fontLarge);
            if (rowIndex < 5 && animTimer <= 0) {
               BrakCanvas.drawText(graphics, Integer.toString(grid[rowIndex][stepIndex]), BrakCanvas.centerX, buttonTop, 1);
            }
         }
      }

      // Circles are 16 pixels wide on a 20-pixel pitch, started near the centre. All but the
      // newest share one colour; the newest shows right or wrong. The digits shown are the
      // sequence's own, taken from entryRow.
      int entryX = BrakCanvas.centerX - ((entryCount * 18 >> 1) - 8);
      graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);

      for (int entry = 0; entry < entryCount; entry++) {
         if (entry < entryCount - 1) {
            graphics.setColor(1927217);
         } else if (lastCorrect) {
            graphics.setColor(2005054);
         } else {
            graphics.setColor(12124935);
         }
         graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
         graphics.fillArc(entryX - 8, BrakCanvas.screenHeight - (digitWidth << 2) - 1, 16, 16, 0, 360);
         BrakCanvas.setFontSet(BrakCanvas.fontSmall);
         BrakCanvas.drawText(graphics, Integer.toString(grid[entryRow][entry]), entryX, BrakCanvas.screenHeight - (digitWidth << 2) - 0, 1);
         entryX += 20;
      }

      spriteSheet.paintAnimation(graphics, BrakCanvas.centerX, BrakCanvas.panelY + (BrakCanvas.panelY >> 2), animState + (variant == 0 ? 0 : 5), frame);
      if (flashTimer > 0) {
         graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
         BrakCanvas.setFontSet(BrakCanvas.fontLarge);
         int textId;
         // Prompt text 98 for the first 1100 of the 2200, then text 99.
         if (flashTimer > 1100) {
            textId = 98;
         } else {
            textId = 99;
         }
         BrakCanvas.drawText(graphics, BrakCanvas.getString(textId), BrakCanvas.centerX, BrakCanvas.panelY - ((BrakCanvas.charWidth << 1) - BrakCanvas.charWidth), 1);
      }
   }

   /**
    * x, width and fill are fixed point. When remaining is below 5, the whole inner bar is first
    * painted in the lost colour, then the fill is drawn on top from the left.
    */
   private static void drawBar(Graphics graphics, int x, int width, int fill, int remaining) {
      int left = x >> 10;
      int barWidth = width >> 10;
      int fillWidth = fill >> 10;
      graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      graphics.setColor(15062340);
      graphics.drawRect(left, barY, barWidth, barHeight);
      if (remaining < 5) {
         graphics.setColor(12525092);
         graphics.fillRect(left + 1, barY + 1, barWidth - 1, barHeight - 1);
      }

      graphics.setColor(828747);
      graphics.fillRect(left + 1, barY + 1, fillWidth - 1, barHeight - 1);
   }

   /**
    * Draws the shooter: background, objects back to front from slot 15, the player, the ground
    * strip, the HUD and the floating score.
    */
   private static void drawShooter(Graphics graphics) {
      graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      graphics.setColor(10779088);
      graphics.fillRect(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      BrakCanvas.setFontSet(BrakCanvas.fontSmall);
      if (gameOver) {
         drawResult(graphics);
         return;
      }
      for (int i = 15; i >= 0; i--) {
         if (objY[i] != -1000000) {
            // Background objects are drawn mirrored in y (screenHeight - y), so they rise from the
            // bottom; type 3 adds part 4 beside itself. Falling objects are drawn only once they
            // are on screen.
            if (objType[i] == 3) {
               spriteSheet.paintFrame(graphics, objX[i], BrakCanvas.screenHeight - (objY[i] - objOffset[i] >> 10), objType[i]);
               spriteSheet.paintFrame(graphics, objX[i] + 8, 11 + BrakCanvas.screenHeight - (objY[i] - objOffset[i] >> 10), objType[i] + 1);
            } else if (objType[i] == 4) {
               spriteSheet.paintFrame(graphics, objX[i], BrakCanvas.screenHeight - (objY[i] - objOffset[i] >> 10), objType[i]);
            } else if (objY[i] - objOffset[i] >> 10 >= 0) {
               spriteSheet.paintFrame(graphics, objX[i], objY[i] - objOffset[i] >> 10, objType[i]);
            }
         }
      }

      spriteSheet.paintFrame(graphics, screenX, screenY, frame);

      for (int x = 0; x < BrakCanvas.screenWidth; x += spriteSheet.partWidth[0]) {
         spriteSheet.paintFrame(graphics, x, BrakCanvas.screenHeight, 0);
      }

      spriteSheet.paintFrame(graphics, BrakCanvas.screenWidth >> 2, BrakCanvas.screenHeight, 1);
      spriteSheet.paintFrame(graphics, (BrakCanvas.screenWidth >> 2) + BrakCanvas.centerX, BrakCanvas.screenHeight, 2);
      // The HUD icon is part 9 or part 14, depending on the variant.
      drawHud(graphics, variant == 0 ? 9 : 14);
      AnimatedSprite face = canvas.faceSprites;
      if (effectActive) {
         if (scoreDelta > 0) {
            BrakCanvas.drawText(graphics, "+" + scoreDelta, screenX + (face.partWidth[21] >> 1), effectY >> 10, 1);
            return;
         }
         BrakCanvas.drawText(graphics, Integer.toString(scoreDelta), screenX + (face.partWidth[21] >> 1), effectY >> 10, 1);
      }
   }

   /**
    * Draws the rhythm strip at the bottom, the hit zone (brighter while a key is pressed during
    * play), the arrows with their digits or ok/no labels, and the lives HUD.
    */
   private static void drawRhythm(Graphics graphics) {
      int stripHeight = BrakCanvas.bottomBarHeight + 0;
      int arrowY = (stripHeight >> 1) + 0;
      int stripTop = BrakCanvas.screenHeight - stripHeight;
      graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      graphics.setColor(3846366);
      graphics.fillRect(0, stripTop, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      if (keyCode > 0 && state == 0) {
         graphics.setColor(10282239);
      } else {
         graphics.setColor(8767713);
      }

      graphics.fillRect(hitX, stripTop, hitWidth, BrakCanvas.screenHeight);
      graphics.setColor(0);
      graphics.drawLine(0, stripTop - 4, BrakCanvas.screenWidth, stripTop - 4);
      graphics.setColor(16696364);
      graphics.drawLine(0, stripTop - 3, BrakCanvas.screenWidth, stripTop - 3);
      graphics.setColor(16706742);
      graphics.drawLine(0, stripTop - 2, BrakCanvas.screenWidth, stripTop - 2);
      graphics.setColor(16696364);
      graphics.drawLine(0, stripTop - 1, BrakCanvas.screenWidth, stripTop - 1);
      graphics.setColor(1002081);
      graphics.drawLine(0, stripTop, BrakCanvas.screenWidth, stripTop);
      if (gameOver) {
         drawResult(graphics);
         return;
      }
      for (int column = firstColumn; column < firstColumn + visibleColumns; column++) {
         if (column < columnCount) {
            int x = (scrollOffset >> 10) + column * columnSpacing;
            int halfWidth = arrowSprite0.partWidth[2];
            if (x + halfWidth > 0) {
               byte tile = grid[0][column];
               if (x - halfWidth < BrakCanvas.screenWidth && tile != 5) {
                  int liftY = 0;
                  int shiftX = 0;
                  // nudge the label so it sits inside the arrow for the digit's direction
                  for (int base = 0; base < 20; base += 10) {
                     // Only bases 0 and 10 are checked, so pending and hit arrows are nudged but
                     // missed ones (20 and up) are not. Digits 1 and 3 lift the label 4 pixels and
                     // 7 and 9 drop it 3. Digits 1 and 7 move the arrow 2 and the label 4 pixels
                     // left; 3 and 9 move them right.
                     if (tile != 1 + base && tile != 3 + base) {
                        if (tile == 9 + base || tile == 7 + base) {
                           liftY = -3;
                        }
                     } else {
                        liftY = 4;
                     }

                     if (tile != 1 + base && tile != 7 + base) {
                        if (tile == 9 + base || tile == 3 + base) {
                           shiftX = -2;
                        }
                     } else {
                        shiftX = 2;
                     }
                  }

                  // Pending digits use sheet 0, hit ones (minus 10) sheet 1, and missed ones
                  // (minus 20) sheet 2.
                  if (tile < 10) {
                     graphics.setColor(0);
                     drawArrow(graphics, x, BrakCanvas.screenHeight - arrowY, tile, shiftX, arrowSprite0);
                  } else if (tile < 20) {
                     graphics.setColor(65280);
                     drawArrow(graphics, x, BrakCanvas.screenHeight - arrowY, tile - 10, shiftX, arrowSprite1);
                  } else {
                     graphics.setColor(16711680);
                     drawArrow(graphics, x, BrakCanvas.screenHeight - arrowY, tile - 20, shiftX, arrowSprite2);
                  }

                  int textShift = shiftX << 1;
                  BrakCanvas.setFontSet(BrakCanvas.fontSmall);
                  if (tile < 10) {
                     BrakCanvas.drawText(graphics, Integer.toString(tile), x + 0 - textShift, BrakCanvas.screenHeight - arrowY - (7 + liftY), 1);
                  } else {
                     String label;
                     if (tile < 20) {
                        label = "ok";
                     } else {
                        label = "no";
                     }
                     BrakCanvas.drawText(graphics, label, x - textShift, BrakCanvas.screenHeight - arrowY - (7 + liftY), 1);
                  }
               }
            } else {
               column = columnCount;
            }
         }
      }

      drawHud(graphics, -1);
   }

   /**
    * Digit d is part d - 1 of the sheet, drawn one pixel up and shifted left by shiftX.
    */
   private static void drawArrow(Graphics graphics, int x, int y, int tile, int shiftX, AnimatedSprite sprite) {
      sprite.paintFrame(graphics, x - shiftX, y - 1, tile - 1);
   }

   /**
    * Draws the catch game: background decorations, objects at their lane centres (caught ones
    * blinking), the player (blinking while invulnerable) and the HUD.
    */
   private static void drawCatch(Graphics graphics) {
      graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      graphics.setColor(104756);
      graphics.fillRect(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      if (gameOver) {
         drawResult(graphics);
         return;
      }
      for (int i = 0; i < 25; i++) {
         // Decorations cycle through parts 1..4; every fourth gets a second part offset by (2, 3).
         spriteSheet.paintFrame(graphics, objAnchor[i], objPhase[i], 1 + i % 4);
         if (i % 4 == 0) {
            spriteSheet.paintFrame(graphics, objAnchor[i] + 2, objPhase[i] + 3, 1 + (i + 1) % 4);
         }
      }

      for (int i = 0; i < 16; i++) {
         if (objY[i] != -1000000) {
            if (caught[i]) {
               if ((int) (canvas.frameTime & 0xffL) > 128) {
                  if (objType[i] == 0) {
                     bullSprite.paintAnimation(graphics, trackLeft + laneWidth * objX[i] + halfLaneWidth >> 10, objY[i] >> 10, animDir[i], animFrames[i]);
                  } else {
                     clarSprite.paintAnimation(graphics, trackLeft + laneWidth * objX[i] + halfLaneWidth >> 10, objY[i] >> 10, animDir[i] + 8, animFrames[i]);
                  }
               }
            } else if (objType[i] == 0) {
               bullSprite.paintAnimation(graphics, trackLeft + laneWidth * objX[i] + halfLaneWidth >> 10, objY[i] >> 10, animDir[i], animFrames[i]);
            } else {
               clarSprite.paintAnimation(graphics, trackLeft + laneWidth * objX[i] + halfLaneWidth >> 10, objY[i] >> 10, animDir[i] + 8, animFrames[i]);
            }
         }
      }

      if (cooldown <= 0 || (int) (canvas.frameTime & 0xffL) > 128) {
         Actor.player.animation.paintAnimation(graphics, screenX, screenY, animState, frame);
      }

      graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
      graphics.setColor(16711680);
      drawHud(graphics, 0);
   }

   /**
    * Draws lives on the left with the variant's face. Unless icon is -1, it also draws the icon
    * part with "x score/target" on the right.
    */
   private static void drawHud(Graphics graphics, int icon) {
      BrakCanvas.setFontSet(BrakCanvas.fontSmall);
      AnimatedSprite face;
      int iconY = (face = canvas.faceSprites).partHeight[21];
      face.paintFrame(graphics, livesIconX + 0, iconY + 0, variant == 0 ? 21 : 22);
      BrakCanvas.drawText(graphics, "x " + lives, livesIconX + (face.partWidth[21] >> 1) + BrakCanvas.charWidth + 1, iconY >> 1, 0);
      if (icon != -1) {
         spriteSheet.paintFrame(graphics, scoreIconX - (BrakCanvas.charWidth << 1), iconY + (spriteSheet.partHeight[icon] >> 1), icon);
         BrakCanvas.drawText(graphics, "x " + score + "/" + target, scoreIconX + (spriteSheet.partWidth[icon] >> 1) + BrakCanvas.charWidth + 1 - (BrakCanvas.charWidth << 1),
               iconY >> 1, 0);
      }
   }

   /**
    * Draws either the help text panel (states 3 and 4) or the menu panel sized to its entries,
    * each with a title and key hints.
    */
   private static void drawMenu(Graphics graphics) {
      int maxLen = 0;

      // The widest entry sets the menu width: characters times charWidth, plus 30.
      for (int idx = 0; idx < menuSize; idx++) {
         if (BrakCanvas.getString(menuItems[idx]).length() > maxLen) {
            maxLen = BrakCanvas.getString(menuItems[idx]).length();
         }
      }

      BrakCanvas.setFontSet(BrakCanvas.fontSmall);
      int boxW = BrakCanvas.centerX + (BrakCanvas.centerX >> 1) + 0;
      int boxH = BrakCanvas.panelY;
      int boxX = BrakCanvas.centerX - (boxW >> 1);
      // The lane game raises the panel above its bottom HUD.
      int boxY = (gameMode == 2 ? (BrakCanvas.panelY >> 1) + (boxH >> 2) : BrakCanvas.panelY) - (boxH >> 1);
      if (state == 4) {
         message = BrakCanvas.getString(16);
      } else if (state == 3) {
         message = BrakCanvas.getString(16);
      } else {
         // One row per entry plus the title, each fontHeight + 2 tall, plus 20.
         boxH = (1 + menuSize) * (BrakCanvas.fontHeight + 2) + 20;
         if (gameMode == 2) {
            boxY = (BrakCanvas.panelY >> 1) - (boxH >> 1) + (boxH >> 2);
         } else {
            boxY = BrakCanvas.panelY - (boxH >> 1);
         }
         boxW = maxLen * BrakCanvas.charWidth + 30;
         boxX = BrakCanvas.centerX - (boxW >> 1);
         message = BrakCanvas.getString(53);
      }

      BrakCanvas.setFontSet(BrakCanvas.fontSmall);
      canvas.drawPanel(graphics, 1, boxX, boxY, boxW, boxH);
      BrakCanvas.drawText(graphics, message, boxX + (boxW >> 1), boxY + 2 + 1, 1);
      int itemTop = BrakCanvas.fontHeight + 10;

      if (state != 4 && state != 3) {
         graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
         graphics.setColor(2064808);
         // The highlight bar sits under the cursor row, inside the panel border.
         graphics.fillRect(boxX + GameScene.panelBorder.length, boxY + itemTop + menuCursor * (BrakCanvas.fontHeight + 2), boxW - (GameScene.panelBorder.length << 1),
               BrakCanvas.fontHeight);

         for (int idx = 0; idx < menuSize; idx++) {
            BrakCanvas.drawText(graphics, BrakCanvas.getString(menuItems[idx]), boxX + (boxW >> 1), boxY + itemTop + (BrakCanvas.fontHeight + 2) * idx, 1);
         }

         canvas.renderer.drawKeyHints(graphics, 5, 4);
         return;
      }

      // Help text id is 437 + gameMode - 1, scrolled by textScrollPos >> 8. When drawTextBox
      // returns true, keyState is set to 256 (0x100).
      if (BrakCanvas.drawTextBox(graphics, BrakCanvas.getString(437 + gameMode - 1), boxX + 10, boxY + itemTop, boxW - 20, boxH - itemTop - BrakCanvas.fontHeight,
            canvas.textScrollPos >> 8, 1)) {
         GameScene.keyState = 256;
      }

      canvas.renderer.drawKeyHints(graphics, canvas.textScrollSpeed != 0 ? 3 : 0, 4);
   }

   /**
    * Edge-inclusive overlap test of two boxes. Touching edges count, and zero sizes turn a box
    * into a point or a line. Example: (0, 0, 10, 10) and (10, 5, 0, 0) overlap; (0, 0, 10, 10) and
    * (11, 5, 0, 0) do not.
    */
   private static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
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
