package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.fail;

/**
 * Runs the game in MicroEmulator's headless device, started as the README starts it, and plays
 * it with the phone's key codes. Each test class runs in a JVM of its own (see the pom).
 */
final class Phone
{
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static MainMIDlet midlet;
    static BrakCanvas canvas;

    interface Check
    {
        boolean ok() throws Exception;
    }

    /** Starts the MIDlet with a fresh in-memory record store and waits for its canvas. */
    static BrakCanvas start() throws Exception
    {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "src.MainMIDlet", "--propertiesjad", "target/brak.jad"});
        return shown();
    }

    /** Starts the MIDlet again in the same emulator: the record store is kept. */
    static BrakCanvas restart() throws Exception
    {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("a new MIDlet", () -> MIDletBridge.getCurrentMIDlet() != old);
        return shown();
    }

    private static BrakCanvas shown() throws Exception
    {
        waitFor("the canvas", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m instanceof MainMIDlet && Display.getDisplay(m).getCurrent() == ((MainMIDlet) m).gameCanvas;
        });
        midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        return canvas;
    }

    /** Starts the game and answers the first-run sound prompt with "on"; waits for the menu. */
    static BrakCanvas toMenu() throws Exception
    {
        start();
        waitFor("the sound prompt", () -> canvas.state == 70);
        answerSoundPrompt();
        waitFor("the main menu", () -> canvas.state == 32 && canvas.menu != null, 30000);
        // the first key only dismisses the "press a key" prompt
        key('0');
        waitFor("the prompt to go", () -> !BrakCanvas.promptShown);
        return canvas;
    }

    /** The prompt reads fire only in a paint while the key is down: hold it until one has. */
    static void answerSoundPrompt() throws Exception
    {
        display().keyPressed(FIRE);
        waitFor("the sound prompt to take the key", () -> canvas.state != 70);
        release(FIRE);
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, held long enough for a frame to see it. */
    static void key(int code) throws Exception
    {
        press(code);
        release(code);
    }

    static void press(int code) throws Exception
    {
        display().keyPressed(code);
        Thread.sleep(150);
    }

    static void release(int code) throws Exception
    {
        display().keyReleased(code);
        Thread.sleep(80);
    }

    static void keys(int... codes) throws Exception
    {
        for (int code : codes) key(code);
    }

    static void waitFor(String what, Check check) throws Exception
    {
        waitFor(what, check, 15000);
    }

    static void waitFor(String what, Check check, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            if (check.ok()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The screen's pixels as 0xRRGGBB, row by row. */
    static int[] screen()
    {
        javax.microedition.lcdui.Image image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
        return rgb;
    }

    /** Counts the pixels of one colour in a rectangle of the screen. */
    static int count(int color, int x, int y, int w, int h)
    {
        int[] rgb = screen();
        int n = 0;
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                if (rgb[j * BrakCanvas.screenWidth + i] == color) n++;
        return n;
    }
}
