package src;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;
import static src.World.*;

/**
 * The story world played from a new game: the loading screen and the first room, walking and
 * walls, the door that stays shut until Zora has talked, her dialogue and the scripts behind it,
 * and the trip through the door to the yard and back.
 *
 * The methods play one session in order (NAME_ASCENDING): each starts where the one before left
 * the player, as a player goes on from one thing to the next.
 *
 * Map 0 (made by the world data): spawn on tile (1,1), Zora placed on (2,1), an object on (6,1)
 * that blocks, row 0 and column 0 walls, the door to the yard on (10,1), the way to the map list
 * on (3,6). Walking diagonally moves along a tile axis: right+down is tile x + 1, left+up x - 1,
 * left+down y + 1, right+up y - 1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest
{
    static final int GROUND = 0x3C7A3C, BRAK = 0xE08020, ZORA = 0xE070C0, PROMPT = 0x1E81A8;

    @Test
    public void a_newGameShowsTheLoadingScreenThenTheRoomWithThePlayerOnItsSpawnAndTheIntro() throws Exception
    {
        BrakCanvas canvas = Phone.toMenu();
        tap(Phone.FIRE);                       // Play
        Phone.waitFor("the Play page", () -> canvas.menu.currentNode == 1);
        tap(Phone.FIRE);                       // New game
        Phone.waitFor("the loading screen", () -> canvas.state == 128);
        Phone.waitFor("the world", () -> canvas.state == 16);
        Phone.waitFor("the intro message", () -> MapScene.state == 18, 30000);

        assertEquals(0, MapScene.currentMap);
        assertTile(1, 1);
        Phone.waitFor("the intro's first page", () -> "Welcome home, Brak!".equals(BrakCanvas.lastText));
        assertTrue("the room's ground is drawn", Phone.count(GROUND, 0, 0, 176, 160) > 2000);
        assertTrue("Zora's portrait is drawn", Phone.count(ZORA, 5, 171, 16, 16) > 150);

        tap(Phone.FIRE);
        Phone.waitFor("the intro's second page", () -> BrakCanvas.lastText.startsWith("Talk to me"));
        tap(Phone.SOFT_LEFT);
        Phone.waitFor("play after the intro", () -> MapScene.state == 17);
    }

    @Test
    public void b_digitsAndArrowsWalkThePlayerAndTheCameraFollows() throws Exception
    {
        walk("the room's middle (3,3)", () -> at(3, 3), '8');
        Thread.sleep(300);
        for (int[] key : new int[][] {{'6', 1, 0}, {'4', -1, 0}, {'8', 0, 1}, {'2', 0, -1},
                                      {Phone.RIGHT, 1, 0}, {Phone.LEFT, -1, 0}, {Phone.DOWN, 0, 1}, {Phone.UP, 0, -1}})
        {
            int x = Actor.player.pixelX, y = Actor.player.pixelY;
            hold(300, key[0]);
            String which = "key " + key[0];
            assertEquals(which + " moves across", key[1], Integer.signum(Actor.player.pixelX - x));
            assertEquals(which + " moves down", key[2], Integer.signum(Actor.player.pixelY - y));
        }

        Thread.sleep(300);
        assertEquals("the camera keeps the player in the middle", Actor.player.pixelX - BrakCanvas.midX - 18, MapScene.cameraX);
        assertEquals(Actor.player.pixelY - BrakCanvas.midY - 18, MapScene.cameraY);
        assertTrue("the player is drawn in the middle of the screen", Phone.count(BRAK, 80, 86, 16, 28) > 200);
    }

    @Test
    public void c_wallsAndBlockedObjectsStopThePlayer() throws Exception
    {
        walk("column 1", () -> Actor.player.tileX == 1, Phone.LEFT, Phone.UP);
        holdStill("the left wall (column 0)", Phone.LEFT, Phone.UP);
        assertEquals(1, Actor.player.tileX);

        walk("the spawn (1,1)", () -> at(1, 1), Phone.RIGHT, Phone.UP);
        holdStill("the top wall (row 0)", Phone.RIGHT, Phone.UP);
        assertTile(1, 1);

        walk("tile (5,1)", () -> at(5, 1), Phone.RIGHT, Phone.DOWN);
        holdStill("the object on (6,1)", Phone.RIGHT, Phone.DOWN);
        assertTile(5, 1);
    }

    @Test
    public void d_theDoorGivesNoPromptAndFireDoesNothingWhileItIsShut() throws Exception
    {
        toTheDoor();
        Thread.sleep(500);
        assertEquals("a shut door sets no prompt", -1, MapScene.activeChoice);
        assertEquals("no prompt panel", 0, Phone.count(PROMPT, 0, 160, 176, 60));
        for (int i = 0; i < 3; i++) { tap(Phone.FIRE); Thread.sleep(300); }
        assertEquals(17, MapScene.state);
        assertEquals(0, MapScene.currentMap);
    }

    @Test
    public void e_talkingToZoraOpensHerDialogueAndItsScriptOpensTheDoors() throws Exception
    {
        walk("tile (9,2)", () -> at(9, 2), Phone.LEFT);
        goTo(9, 3);
        goTo(2, 3);
        goTo(2, 1);                                  // onto Zora's tile (2,1)
        Phone.waitFor("the talk prompt", () -> MapScene.activeChoice == 2 && MapScene.targetIndex == 1);
        Phone.waitFor("the prompt panel", () -> Phone.count(PROMPT, 0, 180, 176, 40) > 500);

        talk();
        Phone.waitFor("Zora's first page", () -> BrakCanvas.lastText.startsWith("I opened the door"));
        assertTrue("Zora's portrait", Phone.count(ZORA, 5, 171, 16, 16) > 150);
        tap(Phone.SOFT_LEFT);
        Phone.waitFor("the second page", () -> BrakCanvas.lastText.startsWith("Four game spots"));
        tap(Phone.FIRE);
        Phone.waitFor("the dialogue closed", () -> MapScene.state == 17);

        assertEquals("every door opened", -1, BrakCanvas.saveData[1]);
        assertEquals("Zora stepped aside to (2,2)", 2, Actor.objects[1].tileX);
        assertEquals(2, Actor.objects[1].tileY);
    }

    @Test
    public void f_talkingAgainFiresTheTileWhoseConditionTheFirstTalkMadeTrue() throws Exception
    {
        goTo(2, 2);                                  // Zora's tile now
        for (int i = 0; i < 2; i++)
        {
            talk();
            Phone.waitFor("Zora's second answer", () -> "Have fun in the yard, Brak!".equals(BrakCanvas.lastText));
            tap(Phone.FIRE);
            Phone.waitFor("the dialogue closed", () -> MapScene.state == 17);
        }
    }

    @Test
    public void g_theOpenDoorPromptsWhileStoodOnAndTakesThePlayerToTheYardOnItsDoorAndBack() throws Exception
    {
        toTheDoor();
        Phone.waitFor("the door prompt", () -> MapScene.activeChoice == 1);
        Phone.waitFor("the prompt panel", () -> Phone.count(PROMPT, 0, 180, 176, 40) > 500);

        fireUntil("the yard", () -> MapScene.currentMap == 1 && MapScene.state == 17);
        assertTile(1, 3);
        assertEquals(1, Actor.player.mapIndex);
        Phone.waitFor("the way-back prompt", () -> MapScene.activeChoice == 1);
        assertTrue("the yard is drawn", Phone.count(GROUND, 0, 0, 176, 180) > 2000);
        goTo(2, 3);
        Phone.waitFor("the prompt gone off the door", () -> MapScene.activeChoice == -1);
        goTo(1, 3);
        Phone.waitFor("the prompt back on the door", () -> MapScene.activeChoice == 1);

        fireUntil("the house", () -> MapScene.currentMap == 0 && MapScene.state == 17);
        assertTile(10, 1);
    }

    @Test
    public void h_theWayToTheMapListOpensItOnItsFirstRowAndTakesThePlayerToTheChosenMap() throws Exception
    {
        goTo(9, 1);
        goTo(9, 3);
        goTo(3, 3);
        goTo(3, 6);
        Phone.waitFor("the prompt", () -> MapScene.activeChoice == 1);
        fireUntil("the map list", () -> MapScene.state == 16);
        // the house is no row of the list: the first row, the yard, is highlighted
        assertEquals(0, MapScene.menuCursor);

        fireUntil("the yard", () -> MapScene.currentMap == 1 && MapScene.state == 17);
        assertTile(6, 6);
    }

    private static void hold(long millis, int... keys) throws Exception
    {
        for (int k : keys) Phone.press(k);
        Thread.sleep(millis);
        for (int k : keys) Phone.release(k);
        Thread.sleep(200);
    }

    /**
     * Keeps pushing against something and checks that the player no longer walks. It may still
     * creep closer by less than one frame's step (5.3 px across, 2.7 down, as frames are
     * clamped to 128 ms): a long frame's step is refused where a later, shorter one still fits.
     * Walking on would cover about 25 px across in the 600 ms.
     */
    private static void holdStill(String what, int... keys) throws Exception
    {
        // both keys at once: one alone is a straight push, which slides along the obstacle
        for (int k : keys) Phone.display().keyPressed(k);
        try
        {
            Thread.sleep(800);
            int x = Actor.player.pixelX, y = Actor.player.pixelY;
            Thread.sleep(600);
            int dx = Math.abs(Actor.player.pixelX - x), dy = Math.abs(Actor.player.pixelY - y);
            assertTrue(what + " stops the player, moved " + dx + "," + dy, dx <= 6 && dy <= 3);
        }
        finally { for (int k : keys) Phone.display().keyReleased(k); }
        Thread.sleep(200);
    }

    /**
     * From the upper rooms of map 0 onto the door (10,1): down to row 3, along it to column 9, up
     * to (9,2), then right across the corner onto the door. Cells beside the way are free, so the
     * player need not walk exactly along a tile's middle.
     */
    private static void toTheDoor() throws Exception
    {
        goTo(Actor.player.tileX, 3);
        goTo(9, 3);
        goTo(9, 2);
        walk("the door (10,1)", () -> at(10, 1), Phone.RIGHT);
    }
}
