package src;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;
import static src.World.*;

/**
 * The world's pause menu (right soft key), played through from a new game: Resume, the Stats and
 * Objective pages, the sound switch, the Help text, and Quit to menu with its No and Yes.
 * Options, in order: 0 Resume, 1 Stats, 2 Objective, 3 Sound, 4 Help, 5 Quit to menu.
 */
public class PauseMenuTest
{
    static final int ZORA = 0xE070C0;

    @Test
    public void everyPauseOptionWorksAndYesSavesAndReturnsToTheMainMenu() throws Exception
    {
        BrakCanvas canvas = newGame();
        Thread.sleep(500);                                 // a few idle frames: Quit needs them

        pause();
        tap(Phone.FIRE);                                   // Resume
        Phone.waitFor("play again", () -> MapScene.state == 17);

        pause();
        choose(1);                                               // Stats
        Phone.waitFor("the Stats page", () -> MapScene.state == 14);
        Phone.waitFor("the actors' icons on it", () -> Phone.count(ZORA, 0, 0, 176, 220) > 100);
        tap(Phone.SOFT_RIGHT);
        Phone.waitFor("back on the pause menu", () -> MapScene.state == 8);

        choose(2);                                               // Objective
        Phone.waitFor("the Objective page", () -> MapScene.state == 13);
        Phone.waitFor("the objective text", () -> BrakCanvas.lastText == BrakCanvas.getString(161));
        tap(Phone.FIRE);
        Phone.waitFor("back on the pause menu", () -> MapScene.state == 8);

        choose(3);                                               // Sound on/off: off
        Phone.waitFor("the sound switched off", () -> BrakCanvas.settings[0] == 0);
        assertEquals("the switch is saved", 0, storedSettings().readShort());
        tap(Phone.FIRE);                                   // the cursor stays on it: on
        Phone.waitFor("the sound switched on", () -> BrakCanvas.settings[0] == 1);
        assertEquals("the switch is saved", 1, storedSettings().readShort());
        assertEquals("the menu stays", 8, MapScene.state);
        tap(Phone.SOFT_RIGHT);                             // back: play
        Phone.waitFor("play again", () -> MapScene.state == 17);
        pause();

        choose(4);                                               // Help
        Phone.waitFor("the Help page", () -> MapScene.state == 10);
        Phone.waitFor("the help text", () -> BrakCanvas.lastText == BrakCanvas.getString(64));
        tap(Phone.SOFT_RIGHT);
        Phone.waitFor("back on the pause menu", () -> MapScene.state == 8);

        choose(5);                                               // Quit to menu
        Phone.waitFor("the Yes/No question", () -> MapScene.state == 11);
        tap(Phone.DOWN);
        tap(Phone.FIRE);                                   // No
        Phone.waitFor("back on the pause menu", () -> MapScene.state == 8);

        choose(5);
        Phone.waitFor("the Yes/No question", () -> MapScene.state == 11);
        tap(Phone.FIRE);                                   // Yes
        Phone.waitFor("the main menu", () -> canvas.state == 32 && canvas.menu != null);
        assertEquals(0, canvas.menu.currentNode);
        assertNull("the world is left", canvas.scene);

        DataInputStream saved = stored("scr_brak");
        for (int i = 0; i < 8; i++) assertEquals("saved progress value " + i, BrakCanvas.saveData[i], saved.readInt());
        assertEquals("the save holds what the intro's script did (Zora talkable)", 2, BrakCanvas.saveData[0]);
    }

    private static void pause() throws Exception
    {
        tap(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", () -> MapScene.state == 8);
    }

    /** Moves down to an option of the pause menu (which opens on its first) and selects it. */
    private static void choose(int option) throws Exception
    {
        for (int i = 0; i < option; i++) tap(Phone.DOWN);
        tap(Phone.FIRE);
    }

    private static DataInputStream storedSettings() throws Exception
    {
        return stored("cfg_brak");
    }

    private static DataInputStream stored(String name) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try { return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))); }
        finally { store.closeRecordStore(); }
    }
}
