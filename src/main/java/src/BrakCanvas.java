/*
 * Runs the whole application on one full-screen canvas. It drives a frame loop, a numbered state
 * machine and a set of static services shared by other classes. paint() always queues run()
 * through Display.callSerially, and run() waits out the frame, advances the game scene, starts any
 * queued sound and asks for another repaint; repaintReady makes paint draw at most once per tick.
 * changeState() switches between splash and text screens, the menu, a one-second loading screen
 * and the game scene, and key events are mapped to action codes and routed by state. The static
 * services are bitmap fonts and word wrapping, strings from the /LANG resource, record-store saves
 * of settings and progress, sound slots, and PNG palette swapping for image frames.
 */
package src;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class BrakCanvas extends FullCanvas implements Runnable
{
    /**
     * Static helpers such as loadImage, loadProgress and startNewGame reach the canvas through
     * this; init sets it before fonts load, and the constructor sets it again.
     */
    public static BrakCanvas instance;
    public Display display;
    public final MainMIDlet midlet;
    public MenuPage menu;
    public MapScene scene;
    public int state;
    private long stateStartTime;
    private long lastFrameTime;
    /**
     * Set by run() after each tick and cleared by paint() after drawing, so a paint that arrives
     * without a new tick draws nothing.
     */
    private boolean repaintReady;
    /**
     * Milliseconds since the previous tick, clamped to 128 in run(); the game scene advances by
     * this amount.
     */
    public int frameDelta = 1;
    public boolean paused = false;
    public boolean quitting = false;
    public static boolean promptShown = true;
    private Image splashImage;
    /**
     * Cursor on the first-run prompt (kept to 0 or 1) and on the language list (wrapped modulo
     * langCount).
     */
    private int menuIndex = 0;
    /**
     * Changed by up, down and fire presses on text screens: up sets it to -1, down and fire add
     * one, and releasing any of them resets it to 0.
     */
    private int keyHoldCount;
    /**
     * Scroll offset of the text screens in 1/256 pixel units, since drawState passes scrollPos >>
     * 8. A value of -1 marks a finished scroll, and the right soft key jumps it to 1048576 to end
     * the text at once.
     */
    private int scrollPos;
    /**
     * Set to fontHeight >> 2. With fontHeight 15 it is 3, so auto-scroll adds 300 per frame (about
     * 1.2 px), or 1200 (about 4.7 px) while fire or down is held.
     */
    public static int animSpeed;
    /**
     * Action code of the key currently held, as stored at the end of keyPressed; it is cleared on
     * release and on every state change.
     */
    private int lastKey;
    /**
     * Text scrolled by states 65 and 66; null leaves the screen with only its frame and soft keys.
     */
    private String pendingText;
    /**
     * Toggled by the left soft key on text screens; while false scrollPos stops growing and the
     * left soft key label changes.
     */
    private boolean autoScroll;
    /**
     * Set in the constructor as fontHeight plus an eighth of it. With fontHeight 15 that is 16,
     * and bottomY becomes 16 + 11 = 27.
     */
    public int lineHeight;
    public int footerHeight;
    public int bottomY;
    /**
     * Created once on the first showNotify; later shows restart the loop through callSerially
     * instead of a new thread.
     */
    Thread thread = null;
    private static String creditsText;
    /**
     * Read from the default-lang application property before init runs, so the first-run fallback
     * in loadConfig can store it; -1 ends up as language 0 in loadLanguage.
     */
    public static int defaultLang = -1;
    public static boolean demoMode = false;
    public static boolean measuringPass = false;
    public static boolean slowDevice = false;
    public static int measuredTicks;
    public static int measuredTime;
    public static int slowTickLimit = 100000;
    /**
     * Resource names without the ".png" suffix that loadImage appends.
     */
    public static String logoImageName = "LOGO";
    public static String turnImageName = "TURN";
    public static String menuImageName = "MENU";
    public static int pendingAction = 0;
    /**
     * Refreshed from settings[0] by every sound call.
     */
    public static boolean soundActive;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int itemHeight;
    public static int contentHeight;
    public static int midY;
    public static int contentWidth;
    public static int midX;
    /**
     * Set only by loadConfig when no settings record could be read.
     */
    public static boolean firstRun;
    public static int startMode;
    public static int selectedMiniGame;
    public static String appVersion;
    public static int langCount;
    /**
     * Absolute offset in /LANG of the chosen language's string block.
     */
    private static int langDataOffset;
    static Random rng;
    /**
     * Font used by measureText, drawText and wrapText; glyph tables are indexed
     * [fontIndex][character code].
     */
    public static int fontIndex;
    /**
     * Image frame of the current font; each frame is the same sheet loaded with a different
     * palette.
     */
    public static int frameIndex = 0;
    public static int fontCount = 1;
    public static int maxFontFrames = 7;
    /**
     * Number of image frames per font; only font 0 has any, and it has one.
     */
    public static int[] fontFrameCounts = {1, 0, 0, 0};
    public static int fontMode = 0;
    /**
     * Defaults overwritten by loadFonts from the metrics of glyph 65.
     */
    public static int charWidth = 9;
    public static int fontHeight = 15;
    /**
     * Output of wrapText. It is shared and static, so only one wrapped text exists at a time, with
     * at most 256 lines.
     */
    private static String[] wrappedLines = new String[256];
    private static StringBuffer lineBuf = new StringBuffer();
    private static StringBuffer wordBuf = new StringBuffer();
    public static int modeNone = 0;
    public static int modeSingle = 1;
    public static int modeMulti = 2;
    /**
     * modeSingle is static, so reading it through instance needs no object even while instance is
     * still null; defaultMode becomes 1.
     */
    public static int defaultMode = instance.modeSingle;
    /**
     * Cache key of wrapText, compared by reference with ==, so an equal but different String
     * object is wrapped again.
     */
    public static String lastText;
    public static int lineCount;
    private static int[] glyphCounts;
    private static short[][] glyphX;
    private static short[][] glyphY;
    public static byte[][] glyphWidths;
    private static byte[][] glyphHeights;
    private static Image[][] fontImages;
    /**
     * Eight ints written first in the progress record.
     */
    public static int[] saveData;
    /**
     * Nine values stored as shorts in the config record; settings[0] switches sound on or off and
     * settings[1] is the language index.
     */
    public static int[] settings;
    /**
     * One slot per sound id 0 to 12; loadSound fills slots and unloadSound empties them.
     */
    private static SoundEffect[] sounds;
    /**
     * Sound id queued by scheduleSound and started by processPending on the next tick; -1 means
     * nothing is queued.
     */
    private static int pendingId;
    private static boolean pendingLoop;
    /**
     * Four-byte scratch buffer used by readIntAt.
     */
    private static byte[] intBuf;
    /**
     * The first stringCount strings are held in memory; higher ids are read from /LANG through
     * stringOffsets, and only the last one read is kept in cachedString.
     */
    private static int stringCount;
    private static int offsetCount;
    private static int[] stringOffsets;
    private static String[] strings;
    private static int cachedIndex;
    private static String cachedString;

    static
    {
        Font.getFont(64, 0, 8);
        // The array sizes match the fixed loop counts elsewhere: 8 save ints, 9 settings and 13
        // sound slots.
        saveData = new int[8];
        settings = new int[9];
        sounds = new SoundEffect[13];
        pendingId = -1;
        pendingLoop = false;
        intBuf = new byte[4];
    }

    public BrakCanvas(MainMIDlet midlet)
    {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);

        // If the property is missing, appVersion stays null and the credits show "vnull".
        try { if (midlet.getAppProperty("MIDlet-Version") != null) appVersion = midlet.getAppProperty("MIDlet-Version"); }
        catch (Exception e) {}

        // Credits scrolled by state 66. They embed appVersion, so the version has to be read
        // before this string is built.
        creditsText = "The Brak Show\n" +
                "v" + appVersion + "\n" +
                "(c) 2007 Sample Media\n" +
                "Holdings, Ltd\n" +
                "\n" +
                "A Samplecorp Company\n" +
                "All Rights Reserved.\n" +
                "\n" +
                "Developed by\n" +
                "Example Games\n" +
                "games.example\n" +
                "\n" +
                "contact@games.example\n" +
                "\n" +
                "PRODUCER \n" +
                "Pat Sample\n" +
                "\n" +
                "LEAD PROGRAMMER \n" +
                "Lee Example\n" +
                "\n" +
                "PROGRAMMING \n" +
                "Sam Doe\n" +
                "Jo Roe\n" +
                "Kim Poe\n" +
                "\n" +
                "LEAD DESIGNER \n" +
                "Dana Moe\n" +
                "\n" +
                "ART \n" +
                "Ari Lowe\n" +
                "Bo Rowe\n" +
                "\n" +
                "PORTING \n" +
                "Cy Vale\n" +
                "\n" +
                "COMPOSER \n" +
                "Del Hale\n" +
                "\n" +
                "QUALITY ASSURANCE\n" +
                "Eli Dale\n" +
                "\n" +
                "EXECUTIVE\n" +
                "PRODUCER \n" +
                "Fay Gale\n" +
                "\n";

        // A missing or non-numeric property leaves defaultLang at -1.
        try { if (midlet.getAppProperty("default-lang") != null) defaultLang = Integer.parseInt(midlet.getAppProperty("default-lang")); }
        catch (Exception e) {}

        // Must run before lineHeight and animSpeed are computed, because loadFonts sets
        // fontHeight.
        init(this);

        lineHeight = fontHeight + (fontHeight >> 3);
        footerHeight = 11;
        bottomY = lineHeight + footerHeight;

        instance = this;

        // On first launch the sound prompt (state 70) comes first; otherwise the game goes
        // straight to the splash chain at 71.
        if (firstRun)
        {
            menuIndex = 0;
            changeState(70);
        }
        else changeState(71);

        setScreenSize(getWidth(), getHeight());

        animSpeed = fontHeight >> 2;
    }

    /**
     * Frees every sound slot and rewrites the existing settings record, then sets quitting so any
     * later run() returns without asking for another repaint, which ends the loop.
     */
    public final void quit()
    {
        unloadAllSounds();
        saveConfig(false);

        quitting = true;
        midlet.destroyApp(false);
    }

    /**
     * Derives layout values from the canvas size; for example a 176x208 screen gives itemHeight
     * 41, centerX 88 and centerY 104.
     */
    private static void setScreenSize(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
        contentHeight = screenHeight;
        contentWidth = screenWidth;
        itemHeight = contentHeight / 5;
        centerX = midX = screenWidth >> 1;
        centerY = midY = screenHeight >> 1;
    }

    /**
     * Called by the platform when the canvas becomes visible. The first call starts a thread that
     * runs run() once, and later calls queue run() directly. The paint/callSerially chain then
     * keeps the loop going.
     */
    protected final void showNotify()
    {
        if (!paused)
        {
            if (thread == null) { thread = new Thread(this); thread.start(); }
            else display.callSerially(this);
            // Resetting the clock stops the time spent hidden from showing up as one huge
            // frameDelta.
            lastFrameTime = System.currentTimeMillis();
            // Menu music is restored on every screen except the game (16) and the loading screen
            // (128).
            if (state != 16 && state != 128) initAudio();
            repaintReady = false;
            System.gc();
        }

        // Forces the scene and mini game to redraw completely after the screen was covered.
        if (scene != null) { scene.redrawNeeded = true; MiniGame.dirty = true; }
    }

	/**
	 * When the canvas is hidden while not paused, it pauses and then paints synchronously so the
	 * paused screen is already in place.
	 */
	protected final void hideNotify()
    {
        if (!paused)
        {
            pauseGame();
            repaint();
            serviceRepaints();
        }

        // Clearing the scene's input flags prevents keys from staying held after the canvas loses
        // focus.
        MapScene.inputFlags = 0;
    }

	/**
	 * paused is set first, so the nested hideNotify call skips its pause branch and only clears
	 * input flags instead of recursing.
	 */
	public final void pauseGame()
    {
        paused = true;
        // Only a running game is moved into the pause state; other scene states are left as they
        // are.
        if (scene != null && MapScene.state == MapScene.STATE_PLAY) scene.setState(MapScene.STATE_PAUSE);
        stopAllSounds();
        // Slot 1 holds the menu music; it is released entirely, and initAudio loads it again
        // later.
        unloadSound(1);
        hideNotify();
        // Pre-wraps pause string 8 so the first paused paint finds it in the wrapText cache.
        wrapText(getString(8), contentWidth);
    }

    /**
     * One tick of the loop. It runs on the event thread through callSerially, or once on the
     * thread started by showNotify.
     */
    public final void run()
    {
        if (quitting || paused)
        {
            // While paused, no update happens, but repaint keeps paint() and its callSerially
            // chain alive so a key press can resume.
            if (paused) { Thread.yield(); repaint(); repaintReady = true; }
            return;
        }

        long currentTime = System.currentTimeMillis();

        frameDelta = (int) (currentTime - lastFrameTime);
        lastFrameTime = currentTime;
        // Caps catch-up after a stall; a 300 ms gap counts as 128 ms.
        if (frameDelta > 128) frameDelta = 128;

        try
        {
            // Aims at about 45 ms per tick. A 20 ms frame sleeps 25 ms more, while frames of 40 ms
            // or longer, or of 0 ms, sleep only 5 ms.
            if (frameDelta < 40 && frameDelta > 0) Thread.sleep(45 - frameDelta);
            else Thread.sleep(5);
        }
        catch (InterruptedException e) { }

        // Only the game scene is advanced by time; other states change inside paint.
        if (state == 16) scene.update(frameDelta);
        // Starts any sound queued by scheduleSound during this tick or earlier.
        processPending();
        repaint();
        Thread.yield();
        repaintReady = true;
    }

	protected final void paint(Graphics graphics)
    {
        // Queuing the next run() before anything else keeps the loop alive even when nothing below
        // is drawn.
        display.callSerially(this);

        if (paused)
        {
            fillScreen(graphics, 0);
            wrapText(getString(8), contentWidth);
            // Passing midY as both height and scroll offset puts the first wrapped line at midY,
            // centred horizontally by flag 1.
            drawScrollingText(graphics, getString(8), midX, midY, contentWidth, midY, midY, 37);
            return;
        }

        try
        {
            if (repaintReady)
            {
                if (state == 128)
                {
                    fillScreen(graphics, 0);
                    drawFrame(graphics);
                    drawText(graphics, getString(32), midX, midY - fontHeight, 1);
                    graphics.setClip(0, 0, contentWidth, contentHeight);
                    graphics.setColor(14500915);
                    graphics.drawRect(contentWidth >> 3, midY, contentWidth - (contentWidth >> 2), contentHeight >> 4);
                    // The loading screen is shown for one second and then enters the game.
                    if (System.currentTimeMillis() - stateStartTime > 1000L) changeState(16);
                }
                else if (state == 16)
                {
                    try { scene.paint(graphics); }
                    catch (Exception e) { e.printStackTrace(); }
                }
                else if (state == 32) menu.paint(graphics);
                else if ((state & 64) != 0) drawState(graphics);

                repaintReady = false;
            }
        }
        catch (Exception e) { }
    }

    // 16: game, 32: menu, 128: loading screen, states with bit 64 set: splash and text screens
	public final void changeState(int newState)
    {
        // Before a new scene is built, the menu and its image are released, the old scene is left
        // and the garbage collector runs, so the two never coexist in memory.
        if (newState == 16)
        {
            stopSound(1);

            if (menu != null)
            {
                menu.releaseImage();
                menu = null;
            }

            MapScene.leave();
            System.gc();
            scene = MapScene.enter(this);
            scene.setState(MapScene.STATE_PRESETUP);
        }
        else if (newState == 32)
        {
            // Going back to the menu drops the scene; an existing menu keeps its object and only
            // rebuilds its links.
            if (scene != null) { MapScene.leave(); scene = null; }

            System.gc();
            try
            {
                if (menu == null) menu = new MenuPage(this);
                else menu.initLinks();
            }
            catch (Exception e) { e.printStackTrace(); }

            initAudio();
        }
        else if (newState == 33) { changeState(32); return; }
        else if (newState == 128) stateStartTime = System.currentTimeMillis();
        else if ((newState & 64) != 0)
        {
            // Among the bit-64 screens, 71 (first splash) starts the menu music, and 64 (logo)
            // needs no setup. Prompts 70 and 72 only reset the counters, and every other screen
            // also gets its text and auto-scroll.
            if (newState == 71) initAudio();
            else if (newState != 64)
            {
                if (newState != 70 && newState != 72)
                {
                    if (menu == null) menu = new MenuPage(this);

                    // State 65 shows string 64 and state 66 the credits; any other value leaves no
                    // text.
                    if (newState == 65) pendingText = getString(64);
                    else if (newState == 66) pendingText = creditsText;
                    else pendingText = null;

                    scrollPos = 0;
                    autoScroll = true;
                }

                keyHoldCount = 0;
                scrollPos = 0;
            }
        }

        // Restarting the frame clock keeps setup time in this method out of the next frameDelta.
        lastFrameTime = (int) System.currentTimeMillis();
        state = newState;
        lastKey = 0;
        // Cleared so the old screen is not drawn again under the new state before the next tick.
        repaintReady = false;
    }

    /**
     * Loads menu music slot 1 if it is missing and, when sound is on, queues it to loop. A slot
     * that exists while SoundEffect is disabled is left as it is by loadSound.
     */
    private static void initAudio()
    {
        if (!isSoundLoaded(1))
        {
            loadSound(1, 0, 0);
            if (settings[0] != 0) scheduleSound(1, true);
        }
    }

    /**
     * Draws the screens whose state has bit 64 set and moves them on: 71 shows one image for 2 s,
     * then 64 shows the logo for 2 s, then the menu opens.
     */
    private void drawState(Graphics graphics)
    {
        long currentTime = System.currentTimeMillis();

        if (state == 71)
        {
            fillScreen(graphics, 0);
            // A null splashImage marks the first frame of the screen, so the image is loaded and
            // the timer starts there.
            if (splashImage == null) { splashImage = loadImage(turnImageName, 0); stateStartTime = currentTime; }
            graphics.drawImage(splashImage, centerX - (splashImage.getWidth() >> 1), centerY - (splashImage.getHeight() >> 1), 0);
            if (currentTime - stateStartTime > 2000L) { splashImage = null; changeState(64); }
        }
        else if (state == 64)
        {
            fillScreen(graphics, 0);
            if (splashImage == null) { splashImage = loadImage(logoImageName, 0); stateStartTime = currentTime; }
            graphics.drawImage(splashImage, centerX - (splashImage.getWidth() >> 1), centerY - (splashImage.getHeight() >> 1), 0);

            if (currentTime - stateStartTime > 2000L) { splashImage = null; changeState(32); }
        }
        else if (state == 66 || state == 65)
        {
            fillScreen(graphics, 0);
            drawFrame(graphics);

            // A scrollPos of -1 marks a finished text, so the screen stops scrolling even if a
            // late paint arrives.
            if (pendingText != null && scrollPos >= 0)
            {
                if (autoScroll)
                    if (lastKey == 8 || lastKey == 6) scrollPos += 100 * ((animSpeed <<  2));
                    else scrollPos += 100 * animSpeed;

                if (drawScrollingText(graphics, pendingText, screenWidth >> 4, screenHeight >> 2, screenWidth - (screenWidth >> 3), screenHeight - ((screenHeight >> 2) + bottomY), scrollPos >> 8, 1))
                {
                    // When the scroll ends, the state is set directly rather than through
                    // changeState, so the menu object is reused and only its links are rebuilt.
                    menu.initLinks();
                    state = 32;
                    scrollPos = -1;
                }
            }

            drawSoftKeys(graphics, autoScroll ? 3 : 0, 4);
        }
        else if (state == 70)
        {
            // First-run prompt: two choices with the current one in angle brackets; a fire press
            // (the left soft key is turned into fire in keyPressed) confirms.
            if (firstRun)
            {
                if (lastKey != 8)
                {
                    fillScreen(graphics, 0);
                    drawText(graphics, (menuIndex == 0 ? ("<" + getString(24) + ">") : getString(24)), midX, midY - 10, 1);
                    drawText(graphics, (menuIndex == 1 ? ("<" + getString(23) + ">") : getString(23)), midX, midY + 10, 1);
                    drawSoftKeys(graphics, 5, -1);
                }

                if (lastKey == 8)
                {
                    firstRun = false;
                    // Choice 0 turns sound on, saves it and starts the intro through startNewGame.
                    // Choice 1 turns sound off and goes straight to the splash.
                    if (menuIndex == 0)
                    {
                        settings[0] = 1;
                        saveConfig(false);
                        startNewGame();
                    }
                    else { settings[0] = 0; changeState(71); }
                }
            }
        }
        else drawSoftKeys(graphics, -1, 2);
    }

    /**
     * A negative key index hides that side. The left label sits at x 4, the right one at
     * contentWidth - 17, and both sit 14 px above the bottom.
     */
    public final void drawSoftKeys(Graphics graphics, int leftKey, int rightKey)
    {
        if (leftKey >= 0) drawMenuItem(graphics, leftKey, 4, contentHeight - 11 - 3);
        if (rightKey >= 0) drawMenuItem(graphics, rightKey, contentWidth - 13 - 4, contentHeight - 11 - 3);
    }

    /**
     * The bar's top is screenHeight - bottomY + lineHeight - 3, which equals screenHeight -
     * footerHeight - 3. With footerHeight 11 it is a 14 px strip reaching the bottom edge.
     */
    public final void drawFooterBar(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(11347490);
        graphics.fillRect(0, screenHeight - bottomY + lineHeight - 3, screenWidth, footerHeight + 3);
    }

    protected final void keyPressed(int keyCode)
    {
        int action = 0;

        // While paused, a key press only resumes the game and is consumed; it is not passed on as
        // input.
        if (paused)
        {
            paused = false;
            showNotify();
            return;
        }

        if (paused) return;

        // Digit keys 2, 4, 6, 8 and 5 are mapped to the same codes that getGameAction returns for
        // up, left, right, down and fire (1, 2, 5, 6, 8). Other digits keep their character codes,
        // and the soft-key variants collapse to -51 and -50.
        switch (keyCode)
        {
            case -11: case -7: case -51: action = -51; break;   // soft keys
            case -6: case -50: action = -50; break;             // soft keys
            case 35: action = 35; break;                        // #
            case 42: action = 42; break;                        // *
            case 48: action = 48; break;                        // 0
            case 49: action = 49; break;                        // 1

            case 50: action = 1; break;                         // 2 -> up
            case 56: action = 6; break;                         // 8 -> down
            case 52: action = 2; break;                         // 4 -> left
            case 54: action = 5; break;                         // 6 -> right
            
            case 51: action = 51; break;                        // 3
            case 57: action = 57; break;                        // 9
            case 53: action = 8; break;                         // 5 -> fire
            case 55: action = 55; break;                        // 7

            default:
                action = getGameAction(keyCode);
                break;
        }

        if (state == 16)
        {
            MapScene.setFlag(action, keyCode);
        }
        else if (state == 70)
        {
            if (action == 1) menuIndex--;
            else if (action == 6) menuIndex++;
            else if (action == -50) { action = 8; }
            // Masking wraps the cursor between the two choices: -1 & 1 gives 1 and 2 & 1 gives 0.
            menuIndex &= 1;
        }
        else if (state == 72)
        {
            if (action == 1) menuIndex--;
            else if (action == 6) menuIndex++;
            else if (action == -50) { action = 8; }
            // Wraps around the language list; with three languages, -1 becomes 2 and 3 becomes 0.
            if (menuIndex < 0) menuIndex += langCount;
            menuIndex %= langCount;
        }
        else if (menu != null && state == 32)
        {
            menu.onKey(action);
        }
        else if (menu != null && (state & 64) != 0)
        {
            if (action == 1) keyHoldCount = -1;
            else if (action == 6) keyHoldCount++;
            else if (action == -51) scrollPos = 1048576;
            else if (action == 8) keyHoldCount++;
            else if (action == -50) { autoScroll = !autoScroll; lastKey = 0; }
        }

        // Stored after the remapping above, so drawState sees a left soft key on a prompt as fire
        // (8).
        lastKey = action;
    }

    /**
     * Mirrors the digit mapping of keyPressed so the same action is released; soft keys and the #
     * and * keys go through getGameAction instead.
     */
    protected final void keyReleased(int keyCode)
    {
        int action = 0;

        if (paused) return;

        switch (keyCode)
        {
            case 50: action = 1; break;   // 2
            case 56: action = 6; break;   // 8
            case 52: action = 2; break;   // 4
            case 54: action = 5; break;   // 6
            case 49: action = 49; break;
            case 51: action = 51; break;
            case 55: action = 55; break;
            case 57: action = 57; break;
            case 53: action = 8; break;
            default:
                action = getGameAction(keyCode);
                break;
        }

        lastKey = 0;

        // Releasing up, down or fire on a text screen resets keyHoldCount.
        if (state == 16) MapScene.clearFlag(action);
        else if ((state & 64) != 0)
            if (action == 1 || action == 6 || action == 8) keyHoldCount = 0;
    }

    /**
     * Maps a soft-key item to a string id; items 0 to 6, 8 and 9 have labels, and any other value
     * draws string 0.
     */
    private void drawMenuItem(Graphics graphics, int item, int x, int y)
    {
        int label = 0;

        switch (item)
        {
            case 0: label = 34; break;
            case 2: label = 38; break;
            case 4: label = 38; break;

            case 1: label = 4; break;
            case 8: label = 4; break;

            case 5: label = 39; break;
            case 6: label = 15; break;
            case 3: label = 40; break;
            case 9: label = 3; break;
        }

        // Flag 8 treats y as the baseline, and labels right of centre are right-aligned at x + 13
        // by flag 2. The extra 2 px drop is skipped while the scene's state is between 8 and 14.
        drawText(graphics, getString(label), x + (x < centerX ? 0 : 13), y + 11 + (scene != null && 8 <= MapScene.state && 14 >= MapScene.state ? 0 : 2), 8 | (x < centerX ? 0 : 2));
    }

    /**
     * Returns a value in 0 to limit - 1. The remainder has magnitude below limit, so Math.abs
     * cannot overflow, but limit must not be zero.
     */
    public static int randomInt(int limit)
    {
        return Math.abs(rng.nextInt() % limit);
    }

    /**
     * The order matters: loadLanguage reads settings[1], which loadConfig has just filled in or
     * defaulted.
     */
    private static void init(BrakCanvas canvas)
    {
        rng = new Random();
        instance = canvas;
        screenHeight = instance.getHeight();
        screenWidth = instance.getWidth();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        loadFonts();
        loadConfig();
        loadLanguage(settings[1]);
        Sprite.loadIndex();
    }

    /**
     * Selects a language in /LANG and loads its preloaded strings and the offsets of the rest. Any
     * failure is swallowed, leaving whatever arrays were already set.
     */
    private static void loadLanguage(int lang)
    {
        try
        {
            InputStream input = BrakCanvas.class.getResourceAsStream("/LANG");
            DataInputStream data = new DataInputStream(input);
            int offset;
            // The header holds one byte for the language count and one int offset per language,
            // then the shared counts.
            langCount = data.readUnsignedByte();
            if (lang < 0) lang = 0;
            // Out-of-range indexes, including -1, fall back to language 0, and the corrected index
            // is stored back in settings.
            if (lang >= langCount) lang = 0;
            settings[1] = lang;
            for (int i = 0; i < langCount; i++)
            {
                offset = data.readInt();
                if (i == lang) langDataOffset = offset;
            }
            stringOffsets = null;
            strings = null;
            System.gc();
            stringCount = data.readUnsignedShort();
            // 1: string lengths are stored as bytes, otherwise as shorts
            int lengthSize = data.readUnsignedByte();
            offsetCount = data.readUnsignedShort() - 1;
            stringOffsets = new int[offsetCount + 1];
            strings = new String[stringCount];
            cachedIndex = -1;
            // The header size is 1 + 4 * langCount + 2 + 1 + 2 bytes; with three languages it is
            // 18, so the stream skips langDataOffset - 18 more bytes.
            offset = langCount * 4 + 6;
            data.skipBytes(langDataOffset - offset);
            for (int i = 0; i < stringCount; i++)
            {
                int length;
                if (lengthSize == 1) length = data.readUnsignedByte();
                else length = data.readUnsignedShort();
                byte[] bytes = new byte[length];
                data.readFully(bytes);
                // Each preloaded string is a length (one or two bytes) followed by that many
                // ISO-8859-1 bytes.
                strings[i] = new String(bytes, "ISO-8859-1");
            }
            for (int i = 0; i < offsetCount; i++)
            {
                // Offsets of the strings that are not preloaded, measured from the start of the
                // file.
                stringOffsets[i] = data.readInt();
            }
            data.close();
        }
        catch (Exception e) { }
    }
    
    public static final String getString(int id)
    {
        // With 100 preloaded strings, id 5 comes from memory, while id 105 opens /LANG, skips
        // stringOffsets[5] bytes and reads a two-byte length.
        if (id < stringCount) return strings[id];
        
        // strings past the preloaded ones are read from the file on demand, caching the last one
        if (cachedIndex == id) return cachedString;
        
        try
        {
            InputStream inputStream = BrakCanvas.class.getResourceAsStream("/LANG");
            DataInputStream inputData = new DataInputStream(inputStream);
            inputData.skipBytes(stringOffsets[id - stringCount]);
            int length = 0;
            length = inputData.readUnsignedShort();
            byte[] bytes = new byte[length];
            inputData.readFully(bytes);
            inputData.close();
            cachedIndex = id;
            cachedString = new String(bytes, "ISO-8859-1");
            return cachedString;
        }
        catch (Exception e) { }
        // Returned when the file cannot be read; callers such as drawText then get a null string.
        return null;
    }

    /**
     * For each font, it loads the image frames and then the .fnt table. A frame k image is
     * loadImage index k, which patchPng receives as k - 1, so frame 0 keeps the original palette.
     */
    private static final void loadFonts()
    {
        try
        {
            glyphCounts = new int[fontCount];
            glyphX = new short[fontCount][];
            glyphY = new short[fontCount][];
            glyphWidths = new byte[fontCount][];
            glyphHeights = new byte[fontCount][];
            fontImages = new Image[fontCount][maxFontFrames];

            for (int j = 0; j < fontCount; j++)
            {
                for (int k = 0; k < fontFrameCounts[j]; k++)
                {
                    fontImages[j][k] = loadImage("FON" + j, k);
                }

                InputStream inputStream = BrakCanvas.class.getResourceAsStream("/FON" + j + ".fnt");
                DataInputStream data = new DataInputStream(inputStream);

                try
                {
                    // After a glyph-count byte, each glyph takes five bytes: character code, sheet
                    // x, sheet y, width and height. Codes must stay below 255 to fit the tables.
                    glyphCounts[j] = data.readUnsignedByte();
                    glyphX[j] = new short[255];
                    glyphY[j] = new short[255];
                    glyphWidths[j] = new byte[255];
                    glyphHeights[j] = new byte[255];

                    for (int k = 0; k < glyphCounts[j]; k++)
                    {
                        int ch = data.readUnsignedByte();
                        glyphX[j][ch] = (short) data.readUnsignedByte();
                        glyphY[j][ch] = (short) data.readUnsignedByte();
                        glyphWidths[j][ch] = (byte) data.readUnsignedByte();
                        glyphHeights[j][ch] = (byte) data.readUnsignedByte();
                    }

                    // Metrics come from glyph 65: charWidth from its width, fontHeight from its
                    // height. With several fonts the last one loaded wins.
                    charWidth = glyphWidths[j][65];
                    fontHeight = glyphHeights[j][65];
                }
                catch (Exception e) { }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clamps only from above; with a single-frame font, every request becomes frame 0.
     */
    public static void setFrame(int frame)
    {
        if (frame >= fontFrameCounts[fontIndex]) frame = fontFrameCounts[fontIndex] - 1;
        frameIndex = frame;
    }

    /**
     * Sums the glyph widths of the current font; for example, widths 9 and 8 give 17 for a
     * two-letter text.
     */
    public static final int measureText(String text)
    {
        int width = 0;
        byte[] widths = glyphWidths[fontIndex];

        for (int i = text.length(); --i >= 0; )
        {
            width += widths[text.charAt(i)];
        }

        return width;
    }

    /**
     * Draws each glyph by clipping to its cell and drawing the whole sheet shifted by the glyph's
     * sheet position, so only that glyph shows. Flags: 1 centres on x, 2 right-aligns, 4 keeps the
     * caller's clip, and 8 treats y as the baseline. It returns the x after the last glyph, or -1
     * for empty text.
     */
    public static final int drawText(Graphics g, String text, int x, int y, int flags)
    {
        if (text.length() == 0) return -1;

        Image image = fontImages[fontIndex][frameIndex];
        short[] sheetX = glyphX[fontIndex];
        short[] sheetY = glyphY[fontIndex];
        byte[] widths = glyphWidths[fontIndex];
        byte[] heights = glyphHeights[fontIndex];

        int i = 0;
        int forward = 1;
        int len = text.length();
        int replaceClip = 1;

        if (flags > 0)
        {
            if ((flags & 4) != 0) replaceClip = 0;
            if ((flags & 1) != 0) x -= measureText(text) >> 1;
            else if ((flags & 2) != 0) { forward = 0; i = len - 1; x -= widths[text.charAt(len - 1)]; }
            if ((flags & 8) != 0) y -= fontHeight;
        }

        while (true)
        {
            char ch = text.charAt(i);

            if (replaceClip != 0)
            {
                g.setClip(x, y, widths[ch], heights[ch]);
                g.drawImage(image, x - sheetX[ch], y - sheetY[ch], 0);
            }
            else
            {
                // The current clip is saved, narrowed to the glyph and then restored, so a
                // caller's clip box still limits every glyph.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();

                g.clipRect(x, y, widths[ch], heights[ch]);
                g.drawImage(image, x - sheetX[ch], y - sheetY[ch], 0);
                g.setClip(clipX, clipY, clipW, clipH);
            }

            if (forward != 0)
            {
                x += widths[ch];
                if (++i >= len) return x;
            }
            else
            {
                if (--i < 0) return x;
                x -= widths[text.charAt(i)];
            }
        }
    }

    public static final int wrapText(String text, int maxWidth)
    {
        // The cache ignores maxWidth, so wrapping the same String object again at a different
        // width returns the earlier lines.
        if (lastText == text) return lineCount;
        lineBuf.delete(0, lineBuf.length());
        wordBuf.delete(0, wordBuf.length());
        lastText = text;
        lineCount = 0;

        int lastIdx = text.length() - 1;
        // Widths start at charWidth as a margin. A word joins the line at a space, newline, comma,
        // colon or the last character. A line closes at a newline, when the width reaches
        // maxWidth, or at the end, and the unfinished word carries over to begin the next line.
        int totalWidth = charWidth;

        for (int idx = 0; idx <= lastIdx; ++idx)
        {
            char ch = text.charAt(idx);
            byte chWidth = glyphWidths[fontIndex][ch];

            // Newlines end a line but are never stored in it or counted in the width.
            if (ch != '\n') { totalWidth += chWidth; wordBuf.append(ch); }
            if (ch == ' ' || ch == '\n' || ch == ',' || ch == ':' || idx == lastIdx)
            {
                lineBuf.append(wordBuf);
                wordBuf.delete(0, wordBuf.length());
            }

            if (ch == '\n' || totalWidth >= maxWidth || idx == lastIdx)
            {
                // With charWidth 9, maxWidth 40 and 9 px glyphs, "ab cd" becomes "ab " once 'c'
                // pushes the width to 45. The carried word "c" restarts the width at 18, and the
                // last character closes "cd".
                totalWidth = charWidth + measureText(wordBuf.toString());
                // A leading space left from the previous break is dropped; trailing spaces stay.
                if (lineBuf.length() > 0 && lineBuf.charAt(0) == ' ') lineBuf.deleteCharAt(0);
                wrappedLines[lineCount] = lineBuf.toString();
                ++lineCount;
                lineBuf.delete(0, lineBuf.length());
            }
        }
        return lineCount;
    }

    /**
     * Draws the whole wrapped text with its first line at y. The height of (lines + 1) *
     * fontHeight together with a scroll offset of lines * fontHeight makes the start y + height -
     * fontHeight - scroll equal to y.
     */
    public static final void drawTextBox(Graphics graphics, String text, int x, int y, int maxWidth, int flags)
    {
        if (lastText != text) wrapText(text, maxWidth);
        drawScrollingText(graphics, text, x, y - fontHeight, maxWidth, lineCount * fontHeight + fontHeight, lineCount * fontHeight, flags | (64));
    }

    /**
     * The first line starts at y + height - scrollPos and later lines follow every fontHeight - 2
     * px, so a growing scrollPos moves the text up. It returns true once the text has scrolled out
     * of the box.
     */
    public static final boolean drawScrollingText(Graphics g, String text, int x, int y, int width, int height, int scrollPos, int flags)
    {
        if (lastText != text) wrapText(text, width);
        if (scrollPos >= 0x80000) return true;

        // Without flag 4 the text is clipped to the box and centred in it; setting flag 4
        // afterwards makes drawText keep that clip.
        if ((flags & 4) == 0) g.setClip(x, y, width, height);
        else g.setClip(0, 0, screenWidth, screenHeight);

        if ((flags & 4) == 0)
        {
            if ((flags & 1) != 0) x += width >> 1;
            flags |= 4;
        }

        int scrollLimit = scrollPos - height;
        int bottomBound = height + (y + fontHeight);
        int topBound = y - fontHeight;
        int totalHeight = lineCount * (fontHeight - 2);
        int lineIdx = 0;

        for (int lineY = height + y - scrollPos; lineY < bottomBound; lineY += (fontHeight - 2))
        {
            // Lines above the box are skipped but still counted, so lineIdx always matches the
            // line's position in the text.
            if (lineY > topBound && lineIdx < lineCount)
            {
                // Flag 0x20 ignores scrolling and centres the block vertically on the screen.
                if ((flags & 0x20) != 0) lineY = screenHeight / 2 - totalHeight / 2 + fontHeight * lineIdx;

                drawText(g, wrappedLines[lineIdx], x, lineY, flags);
            }
            ++lineIdx;
        }

        // With fontHeight 15 and 10 lines, totalHeight is 130; in a 100 px box, the method reports
        // the end once scrollPos exceeds 230.
        return scrollLimit > totalHeight;
    }

    /**
     * Reads the fields in exactly the order saveProgress writes them. A missing record or a short
     * read is swallowed, leaving fields read so far updated and the rest as they were, and
     * instance.scene must already exist.
     */
    public static final void loadProgress()
    {
        RecordStore record = null;
        RecordEnumeration enumeration = null;

        try
        {
            record = RecordStore.openRecordStore("scr_brak", true);
            enumeration = record.enumerateRecords(null, null, false);
            byte[] bytes = enumeration.nextRecord();
            ByteArrayInputStream input = new ByteArrayInputStream(bytes);
            DataInputStream data = new DataInputStream(input);

            int i = 0;

            for (i = 0; i < 8; i++)
            {
                saveData[i] = data.readInt();
            }

            for (i = 0; i < 4; i++)
            {
                Actor.pathBuffer[i] = data.readShort();
            }

            for (i = 0; i < 6; i++)
            {
                Actor.mapValues[i] = data.readByte();
            }

            for (i = 0; i < 5; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    Actor.valueTable[i][j] = data.readByte();
                }
            }

            for (i = 0; i < 6; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    Actor.mapFlags[i][j] = data.readBoolean();
                }
            }

            // Slot 0 of Actor.objects is not stored. Each of the other 29 takes 23 bytes: two
            // ints, six bytes, a boolean and four shorts.
            for (i = 1; i < 30; i++)
            {
                Actor o = Actor.objects[i];
                o.pixelX = data.readInt();
                o.pixelY = data.readInt();
                // Positions are kept in fixed point with 10 fraction bits, and the tile is worked
                // out again rather than stored.
                o.posX = o.pixelX << 10;
                o.posY = o.pixelY << 10;

                int[] tile = MapScene.screenToTile(o.pixelX, o.pixelY);

                o.tileX = tile[0];
                o.tileY = tile[1];
                o.mapIndex = data.readByte();
                o.direction = data.readByte();
                o.moveFlag = data.readByte();
                o.sequenceIndex = data.readByte();
                o.frame = data.readByte();
                o.mode = data.readByte();
                o.arrived = data.readBoolean();

                for (int j = 0; j < 4; j++)
                {
                    o.params[j] = data.readShort();
                }
            }

            MiniGame.mode = data.readByte();
            MiniGame.won = data.readBoolean();
            MiniGame.paused = data.readBoolean();

            for (i = 0; i < 32; i++)
            {
                instance.scene.varBytes[i] = data.readByte();
            }

            instance.scene.tileTotal = data.readByte();

            for (i = 0; i < instance.scene.tileTotal; i++)
            {
                instance.scene.tileVisible[i] = data.readBoolean();
            }

            // After a load the player always faces direction 6.
            Actor.player.direction = 6;
        }
        catch (Exception ex) { }

        try
        {
            if (enumeration != null) enumeration.destroy();
            if (record != null) record.closeRecordStore();
        }
        catch (Exception e) { }
    }

    /**
     * Writes settings first, then the progress record in the layout loadProgress expects. Without
     * tile flags that is 793 bytes, plus one byte per visible-tile flag.
     */
    public static final void saveProgress()
    {
        saveConfig(false);

        RecordStore record = null;

        try
        {
            record = RecordStore.openRecordStore("scr_brak", true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);

            int i = 0;

            for (i = 0; i < 8; i++)
            {
                data.writeInt(saveData[i]);
            }

            for (i = 0; i < 4; i++)
            {
                data.writeShort(Actor.pathBuffer[i]);
            }

            for (i = 0; i < 6; i++)
            {
                data.writeByte(Actor.mapValues[i]);
            }

            for (i = 0; i < 5; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    data.writeByte(Actor.valueTable[i][j]);
                }
            }

            for (i = 0; i < 6; i++)
            {
                for (int j = 0; j < 4; j++)
                {
                    data.writeBoolean(Actor.mapFlags[i][j]);
                }
            }

            for (i = 1; i < 30; i++)
            {
                Actor o = Actor.objects[i];
                data.writeInt(o.pixelX);
                data.writeInt(o.pixelY);
                data.writeByte(o.mapIndex);
                data.writeByte(o.direction);
                data.writeByte(o.moveFlag);
                data.writeByte(o.sequenceIndex);
                data.writeByte(o.frame);
                data.writeByte(o.mode);
                data.writeBoolean(o.arrived);

                for (int j = 0; j < 4; j++)
                {
                    data.writeShort(o.params[j]);
                }
            }

            data.writeByte(MiniGame.mode);
            data.writeBoolean(MiniGame.won);
            data.writeBoolean(MiniGame.paused);

            for (i = 0; i < 32; i++)
            {
                data.writeByte(instance.scene.varBytes[i]);
            }

            // The tile count is written as a single byte, so loadProgress reads it back with
            // readByte.
            data.writeByte(instance.scene.tileTotal);

            for (i = 0; i < instance.scene.tileTotal; i++)
            {
                data.writeBoolean(instance.scene.tileVisible[i]);
            }

            byte[] bytes = output.toByteArray();

            // The first save adds the record. Later saves overwrite record id 1, which is the
            // first id a record store hands out.
            if (record.getNumRecords() == 0) record.addRecord(bytes, 0, bytes.length);
            else record.setRecord(1, bytes, 0, bytes.length);
        }
        catch (Exception ex) { }

        try
        {
            if (record != null) record.closeRecordStore();
        }
        catch (Exception e) { }
    }

    /**
     * Reads nine shorts into settings. Any failure, such as an empty store, is treated as a first
     * launch.
     */
    public static final void loadConfig()
    {
        RecordStore record = null;
        RecordEnumeration enumeration = null;

        try
        {
            record = RecordStore.openRecordStore("cfg_brak", true);
            enumeration = record.enumerateRecords(null, null, false);
            byte[] bytes = enumeration.nextRecord();
            ByteArrayInputStream input = new ByteArrayInputStream(bytes);
            DataInputStream data = new DataInputStream(input);

            for (int i = 0; i < 9; i++)
            {
                settings[i] = data.readShort();
            }
        }
        catch (Exception e)
        {
            // no stored config yet: create it and mark the first launch
            settings[1] = defaultLang;
            // Adds the record, so later saves can overwrite record 1.
            saveConfig(true);
            firstRun = true;
        }

        try
        {
            if (enumeration != null) enumeration.destroy();
            if (record != null) record.closeRecordStore();
        }
        catch (Exception e) { }
    }

    /**
     * firstWrite chooses between adding a new record and overwriting record 1. Errors are
     * swallowed, so a failed save leaves the stored settings unchanged.
     */
    public static final void saveConfig(boolean firstWrite)
    {
        RecordStore record = null;

        try
        {
            record = RecordStore.openRecordStore("cfg_brak", true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);

            for (int i = 0; i < 9; i++)
            {
                data.writeShort(settings[i]);
            }

            byte[] bytes = output.toByteArray();

            if (firstWrite) record.addRecord(bytes, 0, bytes.length);
            else record.setRecord(1, bytes, 0, bytes.length);
        }
        catch (Exception ex) { }

        try
        {
            if (record != null) record.closeRecordStore();
        }
        catch (Exception e) { }
    }

    /**
     * Does nothing when sound is off. Otherwise it stops everything and queues the id, which run()
     * starts on the next tick through processPending.
     */
    public static void scheduleSound(int id, boolean loop)
    {
        soundActive = settings[0] != 0;

        if (settings[0] == 0) return;

        stopAllSounds();
        pendingId = id;
        pendingLoop = loop;
    }

    private static boolean playSoundNow(int id, boolean loop)
    {
        soundActive = settings[0] != 0;

        if (id >= 0 && id <= 13 - 1 && settings[0] != 0 && sounds[id] != null)
        {
            // Ids 0 and 1 stop other sounds before starting.
            if (id <= 1) stopAllSounds();
            sounds[id].play(loop);
        }

        // Always returns true, so processPending drops the queued id even when the slot is empty
        // or sound is off.
        return true;
    }

    public static boolean isSoundLoaded(int id)
    {
        soundActive = settings[0] != 0;
        // True only when the slot is filled and SoundEffect reports sound as enabled.
        if (id >= 0 && sounds[id] != null) return SoundEffect.isEnabled();
        return false;
    }

    public static boolean isSoundPlaying(int id)
    {
        return id >= 0 && id <= 13 - 1 && sounds[id] != null && sounds[id].isPlaying();
    }

    public static void stopSound(int id)
    {
        if (id >= 0 && id <= 13 - 1 && sounds[id] != null) sounds[id].stop();
    }

    public static void stopAllSounds()
    {
        // Starts at 1, so slot 0 is not stopped here.
        for (int i = 1; i < 13; i++)
        {
            stopSound(i);
        }
    }

    private static void processPending()
    {
        try
        {
            soundActive = settings[0] != 0;
            // Exceptions from playback are swallowed here; if one is thrown, pendingId stays set
            // and the same sound is tried again on the next tick.
            if (pendingId >= 0 && playSoundNow(pendingId, pendingLoop)) pendingId = -1;
        }
        catch (Exception ex) { }
    }

    /**
     * Only ids 1, 2, 5 and 6 have resources. It returns 0 when it creates a slot, and 1 for an
     * unknown id or a slot that is already filled.
     */
    public static int loadSound(int id, int type, int duration)
    {
        soundActive = settings[0] != 0;
        String path;

        switch (id)
        {
            case 1: path = "MENU"; break;
            case 2: path = "ENV_HOUSE"; break;
            case 5: path = "RIGHT"; break;
            case 6: path = "WRONG"; break;
            default: return 1;
        }

        if (sounds[id] == null)
        {
            sounds[id] = new SoundEffect();
            sounds[id].setSound(type, duration, path);
            return 0;
        }

        return 1;
    }

    /**
     * The id is not range-checked, so it must lie between 0 and 12.
     */
    public static int unloadSound(int id)
    {
        if (sounds[id] != null)
        {
            stopSound(id);
            sounds[id].release();
            sounds[id] = null;
        }
        return 0;
    }

    public static int unloadAllSounds()
    {
        for (int i = 0; i < 13; i++)
        {
            unloadSound(i);
        }
        return 0;
    }

    /**
     * Reads the named PNG resource byte by byte into memory and applies palette patching. Index 0
     * leaves the image unchanged, and an IOException returns null.
     */
    public static synchronized Image loadImage(String name, int index)
    {
        Image image = null;

        try
        {
            DataInputStream data = new DataInputStream(instance.getClass().getResourceAsStream("/" + name + ".png"));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int b;
            while ((b = data.read()) >= 0)
            {
                output.write(b);
            }
            data.close();
            byte[] bytes = patchPng(output.toByteArray(), index - 1);
            image = Image.createImage(bytes, 0, bytes.length);
        }
        catch (IOException e) { e.printStackTrace(); }

        return image;
    }

    // Copies the PNG chunk by chunk; with index >= 0 the chosen alternate palette chunk is renamed
    // to PLTE and the original PLTE to an ancillary chunk, the other alternate palettes are dropped.
    private static byte[] patchPng(byte[] data, int index)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(output);

        try
        {
            // The first 8 bytes are the PNG signature and are copied as they are.
            out.write(data, 0, 8);

            int offset = 8;
            int chunkSize = 0;
            int chunkId = 0;

            do
            {
                // Each chunk is a 4-byte length, a 4-byte id, the data and a 4-byte CRC. That is
                // why chunkSize + 12 bytes are copied starting 4 bytes before the id.
                chunkSize = readIntAt(data, offset);
                offset += 4;
                chunkId = readIntAt(data, offset);

                // Alternate palettes use consecutive ids from 1782666863, so palette index k has
                // id 1782666863 + k. The input array is renamed in place before copying.
                if (chunkId == 1782666863 + index && index >= 0)
                {
                    data[offset + 0] = 80;
                    data[offset + 1] = 76;
                    data[offset + 2] = 84;
                    data[offset + 3] = 69;
                    out.write(data, offset - 4, chunkSize + 12);
                }
                else if (chunkId == 1347179589)
                {
                    if (index >= 0)
                    {
                        data[offset + 0] = 116;
                        data[offset + 1] = 82;
                        data[offset + 2] = 83;
                        data[offset + 3] = 72;
                    }
                    else out.write(data, offset - 4, chunkSize + 12);
                }
                else if (chunkId < 1782666863 || chunkId > 1782666871) out.write(data, offset - 4, chunkSize + 12);

                // Moves past the data and the CRC to the next chunk's length. The loop stops after
                // handling the chunk whose id equals 1229278788.
                offset += 4 + chunkSize;
                offset += 4;
            }
            while (chunkId != 1229278788);
        }
        catch (Exception e) { e.printStackTrace(); }

        return output.toByteArray();
    }

    /**
     * Decodes four big-endian bytes, turning negative Java bytes into 0 to 255; for example {0, 0,
     * 1, 2} gives 258.
     */
    private static int bytesToInt(byte[] bytes)
    {
        int value = 0;
        for (int i = 0; i < 4; i++)
        {
            int shift = (4 - 1 - i) * 8;
            value |= (bytes[i] >= 0 ? bytes[i] : 256 + bytes[i]) << shift;
        }
        return value;
    }

    /**
     * Needs four bytes from offset onward; it copies them through the shared intBuf.
     */
    private static int readIntAt(byte[] data, int offset)
    {
        System.arraycopy(data, offset, intBuf, 0, 4);
        return bytesToInt(intBuf);
    }

    public static final void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws two nested 1-pixel rectangles inset by 1 and 2 pixels in two colours.
     */
    public static final void drawFrame(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(14856716);
        g.drawRect(1, 1, screenWidth - 2, screenHeight - 2);
        g.setColor(6179331);
        g.drawRect(2, 2, screenWidth - 4, screenHeight - 4);
    }

    /**
     * Integer square root by Newton's method, starting from value / 3 and running at most 16 steps
     * or until the guess stops changing. For 100 the guesses go 33, 18, 11, 10, 10, so it returns
     * 10. Values 0 to 2 start at 0, so the loop never runs and 0 is returned.
     */
    public static final int isqrt(int value)
    {
        int prev = 0;
        int next = value / 3;
        int iter = 16;

        while (iter-- > 0 && prev != next)
        {
            prev = next;
            next = (next + value / next) >> 1;
        }

        return next;
    }

    /**
     * Loads menu music if missing, queues it to loop (only if sound is on) and starts the splash
     * chain at state 71.
     */
    private static synchronized void startNewGame()
    {
        loadSound(1, 0, 0);
        scheduleSound(1, true);
        instance.changeState(71);
    }

    /**
     * Sets every element to null so the objects it referred to can be collected.
     */
    public static void clearArray(Object[] array)
    {
        for (int i = array.length; --i >= 0; ) array[i] = null;
    }
}
