/*
 * Drives the game through the emulated phone in three tests that share one session. a_ plays a new
 * game into the yard, quits to the menu with a save, restarts the MIDlet, wipes saveData and
 * continues, then checks the day, doors, the actor in slot 1 and its script state. b_ pauses,
 * fills every saved field with seeded values, saves, overwrites, loads and compares, then puts the
 * game back and saves again. c_ quits from that pause, starts a new game over the save and checks
 * the fresh state. fill, saved and restore must walk the fields in one and the same order.
 */
package src;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;
import static src.World.*;

/**
 * Continue: progress saved by Quit to menu comes back in the world after the MIDlet is started
 * again. Then the rule under it, saving and loading give back every saved value, and the branch
 * beside it: New game after a save drops the saved progress.
 *
 * NAME_ASCENDING: one session goes on from method to method. The round trip needs a world to
 * save from and uses the one the Continue left; the start-over question needs a save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest
{
    @Test
    public void a_continueRestoresTheSavedDayDoorsScriptStateAndActorsInTheWorld() throws Exception
    {
        BrakCanvas canvas = newGame();

        // Zora's first talk opens the doors, marks her talk in the scripts and moves her to (2,2)
        talk();
        Phone.waitFor("her first answer", () -> BrakCanvas.lastText.startsWith("I opened the door"));
        closeDialogue();
        // through the door: the menu offers Continue once the player has left a room
        goTo(1, 3);
        goTo(9, 3);
        goTo(9, 2);
        walk("the door (10,1)", () -> at(10, 1), Phone.RIGHT);
        fireUntil("the yard", () -> MapScene.currentMap == 1 && MapScene.state == 17);

        // The right soft key opens the pause menu (state 8); five DOWNs put the cursor on Quit to
        // menu, whose question is state 11, and canvas state 32 with a menu is the main menu.
        tap(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", () -> MapScene.state == 8);
        for (int i = 0; i < 5; i++) tap(Phone.DOWN);
        tap(Phone.FIRE);                                   // Quit to menu
        Phone.waitFor("Yes/No", () -> MapScene.state == 11);
        tap(Phone.FIRE);                                   // Yes: saves
        Phone.waitFor("the main menu", () -> canvas.state == 32 && canvas.menu != null);
        // The day is read after the save, so it is the value the restarted game must bring back.
        int day = BrakCanvas.saveData[6];

        // the phone starts the game again; the saved values are not in memory then
        BrakCanvas again = Phone.restart();
        // Zeroing the static array after the restart means the values checked below can only have
        // come back through the save.
        Arrays.fill(BrakCanvas.saveData, 0);
        Phone.waitFor("the main menu", () -> again.state == 32 && again.menu != null, 30000);
        tap(Phone.FIRE);                                   // Play
        Phone.waitFor("the Play page", () -> again.menu.currentNode == 1);
        // With a save, Continue comes first on the Play page, so FIRE on the first item takes it.
        tap(Phone.FIRE);                                   // Continue: first on the page now
        Phone.waitFor("the loading screen", () -> again.state == 128);
        Phone.waitFor("the world", () -> again.state == 16 && MapScene.state == 17, 30000);
        // A second's wait lets an intro start if its script ran again; MapScene.state still 17
        // after it shows it did not.
        Thread.sleep(1000);
        assertEquals("no intro again: its script stays spent", 17, MapScene.state);

        assertEquals("the day", day, BrakCanvas.saveData[6]);
        // -1 in saveData[1] stands for the opened doors here, and c_ expects 0 once they are shut
        // again.
        assertEquals("the opened doors", -1, BrakCanvas.saveData[1]);
        assertEquals("Zora's map", 0, Actor.objects[1].mapIndex);
        assertEquals("Zora's place", "2,2", Actor.objects[1].tileX + "," + Actor.objects[1].tileY);
        assertTile(1, 1);
        talk();
        Phone.waitFor("the answer for a second talk", () -> "Have fun in the yard, Brak!".equals(BrakCanvas.lastText));
        closeDialogue();
    }

    @Test
    public void b_saveThenLoadGivesBackEverySavedValue() throws Exception
    {
        MapScene scene = Phone.canvas.scene;
        // Pausing keeps the game loop from changing the fields between the snapshots, the save and
        // the load.
        tap(Phone.SOFT_RIGHT);                             // paused: no frame changes them meanwhile
        Phone.waitFor("the pause menu", () -> MapScene.state == 8);

        // The snapshot taken before anything is changed is what the finally block puts back.
        List<Object> before = saved(scene);
        try
        {
            fill(scene, 1);
            List<Object> written = saved(scene);
            BrakCanvas.saveProgress();
            // Seed 2 overwrites the fields after the save, so matching the seed-1 snapshot after
            // loading shows that loadProgress read them from the save and did not just leave
            // memory as it was.
            fill(scene, 2);
            BrakCanvas.loadProgress();
            assertEquals(written, saved(scene));
            // Derived fields must be rebuilt from the loaded pixel place: for actor 1, seed 1 sets
            // pixelX 18, so posX must be 18 << 10 = 18432, and its tile must equal screenToTile of
            // the pixel place.
            for (int i = 1; i < 30; i++)
            {
                Actor o = Actor.objects[i];
                assertEquals(o.pixelX << 10, o.posX);
                assertArrayEquals(MapScene.screenToTile(o.pixelX, o.pixelY), new int[] {o.tileX, o.tileY});
            }
        }
        finally
        {
            // Restoring and then saving again leaves both memory and the save as they were before
            // the test, so c_ goes on from the same game.
            restore(scene, before);
            BrakCanvas.saveProgress();
        }
    }

    @Test
    public void c_newGameAfterASaveStartsAfreshOnceStartingOverIsConfirmed() throws Exception
    {
        BrakCanvas canvas = Phone.canvas;
        // b_ leaves the pause menu open; run on its own, the game may not be paused yet.
        if (MapScene.state != 8)
        {
            tap(Phone.SOFT_RIGHT);
            Phone.waitFor("the pause menu", () -> MapScene.state == 8);
        }
        for (int i = 0; i < 5; i++) tap(Phone.DOWN);
        tap(Phone.FIRE);                                         // Quit to menu
        Phone.waitFor("Yes/No", () -> MapScene.state == 11);
        tap(Phone.FIRE);                                         // Yes
        Phone.waitFor("the main menu", () -> canvas.state == 32 && canvas.menu != null);

        tap(Phone.FIRE);                                         // Play
        Phone.waitFor("the Play page", () -> canvas.menu.currentNode == 1);
        tap(Phone.DOWN);
        tap(Phone.FIRE);                                         // New game
        // Node 7 is the question asked when New game is chosen over an existing save; FIRE on its
        // first item answers Yes.
        Phone.waitFor("the start-over question", () -> canvas.menu.currentNode == 7);
        tap(Phone.FIRE);                                         // Yes
        Phone.waitFor("the intro of a new game", () -> canvas.state == 16 && MapScene.state == 18, 30000);
        Phone.waitFor("the intro's first page", () -> "Welcome home, Brak!".equals(BrakCanvas.lastText));
        // A new game starts at day 0, with the doors shut, the actor in slot 1 back at (2, 1) and
        // script byte 0 cleared, unlike the values a_ restored.
        assertEquals("day", 0, BrakCanvas.saveData[6]);
        assertEquals("the doors shut again", 0, BrakCanvas.saveData[1]);
        assertEquals("Zora on her first place", "2,1", Actor.objects[1].tileX + "," + Actor.objects[1].tileY);
        assertEquals("her first talk again", 0, canvas.scene.varBytes[0]);
    }

    // ---- the saved fields

    /** Distinct values in every saved field; seed 2 differs from seed 1 everywhere. */
    private static void fill(MapScene scene, int seed)
    {
        // Each slot gets its own value, growing with its index: for seed 1, saveData[0] is 99996
        // and saveData[1] is 199999.
        for (int i = 0; i < 8; i++) BrakCanvas.saveData[i] = seed * 100003 * (i + 1) - 7;
        for (int i = 0; i < 4; i++) Actor.pathBuffer[i] = seed * 10 - 50 * i - 3;
        for (int i = 0; i < 6; i++) Actor.mapValues[i] = seed * 11 + 7 * i;
        for (int i = 0; i < 5; i++) for (int j = 0; j < 4; j++) Actor.valueTable[i][j] = seed * 3 - i * 4 - j;
        for (int i = 0; i < 6; i++) for (int j = 0; j < 4; j++) Actor.mapFlags[i][j] = (i + j + seed) % 3 == 0;
        for (int i = 1; i < 30; i++)
        {
            Actor o = Actor.objects[i];
            o.pixelX = seed * 13 + i * 5;
            o.pixelY = seed * 7 - i * 3;
            // The map index runs from -1 to 7, so a negative value also goes through the save.
            o.mapIndex = (i + seed) % 9 - 1;
            o.direction = (i + seed) % 8;
            o.moveFlag = (i + seed) % 2;
            o.sequenceIndex = (i * seed) % 16;
            o.frame = (i + seed) % 4;
            o.mode = (i + 3 * seed) % 11;
            o.arrived = (i + seed) % 2 == 0;
            for (int j = 0; j < 4; j++) o.params[j] = seed * 1000 - i * 10 - j;
        }
        MiniGame.mode = seed + 1;
        MiniGame.won = seed == 1;
        MiniGame.paused = seed != 1;
        for (int i = 0; i < 32; i++) scene.varBytes[i] = (byte) (seed * 9 - i * 4);
        // Only the first tileTotal flags are set, the same span that saved() records and restore()
        // writes back.
        for (int i = 0; i < scene.tileTotal; i++) scene.tileVisible[i] = (i + seed) % 2 == 0;
    }

    /**
     * Flattens every saved field into one list of boxed values, so a single List.equals compares
     * them all; actor slot 0 is left out, as the loop starts at 1 and ends at 29.
     */
    private static List<Object> saved(MapScene scene)
    {
        List<Object> v = new ArrayList<>();
        for (int x : BrakCanvas.saveData) v.add(x);
        for (int x : Actor.pathBuffer) v.add(x);
        for (int x : Actor.mapValues) v.add(x);
        for (int[] row : Actor.valueTable) for (int x : row) v.add(x);
        for (boolean[] row : Actor.mapFlags) for (boolean x : row) v.add(x);
        for (int i = 1; i < 30; i++)
        {
            Actor o = Actor.objects[i];
            v.addAll(Arrays.asList(o.pixelX, o.pixelY, o.mapIndex, o.direction, o.moveFlag, o.sequenceIndex, o.frame, o.mode, o.arrived));
            for (int x : o.params) v.add(x);
        }
        v.addAll(Arrays.asList(MiniGame.mode, MiniGame.won, MiniGame.paused));
        for (byte x : scene.varBytes) v.add(x);
        // tileTotal is recorded ahead of the flags, and restore sets it before reading that many
        // flags back.
        v.add(scene.tileTotal);
        for (int i = 0; i < scene.tileTotal; i++) v.add(scene.tileVisible[i]);
        return v;
    }

    /** Puts back the values of saved(): the game goes on as it was. */
    private static void restore(MapScene scene, List<Object> v)
    {
        // k steps through the list in the order saved() appended, so each cast meets the type
        // written at that place; a change in either order makes a cast fail.
        int k = 0;
        for (int i = 0; i < 8; i++) BrakCanvas.saveData[i] = (Integer) v.get(k++);
        for (int i = 0; i < 4; i++) Actor.pathBuffer[i] = (Integer) v.get(k++);
        for (int i = 0; i < 6; i++) Actor.mapValues[i] = (Integer) v.get(k++);
        // Rows of valueTable and mapFlags are taken as four entries wide, as in fill.
        for (int[] row : Actor.valueTable) for (int j = 0; j < 4; j++) row[j] = (Integer) v.get(k++);
        for (boolean[] row : Actor.mapFlags) for (int j = 0; j < 4; j++) row[j] = (Boolean) v.get(k++);
        for (int i = 1; i < 30; i++)
        {
            Actor o = Actor.objects[i];
            o.pixelX = (Integer) v.get(k++);
            o.pixelY = (Integer) v.get(k++);
            o.mapIndex = (Integer) v.get(k++);
            o.direction = (Integer) v.get(k++);
            o.moveFlag = (Integer) v.get(k++);
            o.sequenceIndex = (Integer) v.get(k++);
            o.frame = (Integer) v.get(k++);
            o.mode = (Integer) v.get(k++);
            o.arrived = (Boolean) v.get(k++);
            for (int j = 0; j < 4; j++) o.params[j] = (Integer) v.get(k++);
        }
        MiniGame.mode = (Integer) v.get(k++);
        MiniGame.won = (Boolean) v.get(k++);
        MiniGame.paused = (Boolean) v.get(k++);
        for (int i = 0; i < 32; i++) scene.varBytes[i] = (Byte) v.get(k++);
        scene.tileTotal = (Integer) v.get(k++);
        for (int i = 0; i < scene.tileTotal; i++) scene.tileVisible[i] = (Boolean) v.get(k++);
    }
}
