package src;

import static org.junit.Assert.assertEquals;

/** Playing the world with keys as a player would: walking to tiles, talking, firing on a spot. */
final class World
{
    /** Play > New game, through the intro message. */
    static BrakCanvas newGame() throws Exception
    {
        BrakCanvas canvas = Phone.toMenu();
        tap(Phone.FIRE);                                   // Play
        Phone.waitFor("the Play page", () -> canvas.menu.currentNode == 1);
        tap(Phone.FIRE);                                   // New game
        Phone.waitFor("the intro message", () -> canvas.state == 16 && MapScene.state == 18, 30000);
        closeDialogue();
        return canvas;
    }

    /** A key press held long enough for a slow frame to see it (holding does not repeat here). */
    static void tap(int code) throws Exception
    {
        Phone.press(code);
        Thread.sleep(200);
        Phone.release(code);
    }

    static void talk() throws Exception
    {
        fireUntil("a dialogue", () -> MapScene.state == 18);
    }

    static void closeDialogue() throws Exception
    {
        while (MapScene.state == 18) { tap(Phone.FIRE); Thread.sleep(200); }
        Phone.waitFor("play", () -> MapScene.state == 17);
    }

    /** Fire acts only once the scripts have seen a few idle frames: press again as a player would. */
    static void fireUntil(String what, Phone.Check check) throws Exception
    {
        for (int i = 0; i < 10 && !check.ok(); i++)
        {
            tap(Phone.FIRE);
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end && !check.ok() && MapScene.state == 17) Thread.sleep(50);
            // a state change (a fade, a setup) is waited out before trying again
            while (System.currentTimeMillis() < end + 20000 && !check.ok() && MapScene.state != 17) Thread.sleep(50);
        }
        Phone.waitFor(what, check);
    }

    static boolean at(int x, int y)
    {
        return Actor.player.tileX == x && Actor.player.tileY == y;
    }

    static void assertTile(int x, int y)
    {
        assertEquals("player tile", x + "," + y, Actor.player.tileX + "," + Actor.player.tileY);
    }

    /** Holds the keys until the check passes. */
    static void walk(String what, Phone.Check until, int... keys) throws Exception
    {
        for (int k : keys) Phone.press(k);
        try { Phone.waitFor(what, until, 30000); }
        catch (AssertionError e) { throw new AssertionError(e.getMessage() + ", the player stays on " + Actor.player.tileX + "," + Actor.player.tileY + " cell " + Actor.player.pixelX + "," + Actor.player.pixelY + " state " + MapScene.state); }
        finally { for (int k : keys) Phone.release(k); }
        Thread.sleep(200);
    }

    /**
     * Walks to the middle of a tile in the same row or column, as a player steers: holds the
     * diagonal pair that moves along the tile axis and lets go near the tile's middle.
     */
    static void goTo(int tx, int ty) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end)
        {
            double ex = tx + 0.5 - tileX(), ey = ty + 0.5 - tileY();
            int[] keys;
            if (Math.abs(ex) > 0.2) keys = ex > 0 ? new int[] {Phone.RIGHT, Phone.DOWN} : new int[] {Phone.LEFT, Phone.UP};
            else if (Math.abs(ey) > 0.2) keys = ey > 0 ? new int[] {Phone.LEFT, Phone.DOWN} : new int[] {Phone.RIGHT, Phone.UP};
            else break;
            boolean alongX = Math.abs(ex) > 0.2;
            double start = alongX ? ex : ey;
            for (int k : keys) Phone.display().keyPressed(k);
            long stop = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < stop)
            {
                double e = alongX ? tx + 0.5 - tileX() : ty + 0.5 - tileY();
                if (Math.abs(e) <= 0.2 || e * start < 0) break;
                Thread.sleep(15);
            }
            for (int k : keys) Phone.display().keyReleased(k);
            Thread.sleep(150);
        }
        assertTile(tx, ty);
    }

    /** The player's position in tile units (tile (x, y) spans x..x+1, y..y+1). */
    static double tileX()
    {
        return Actor.player.pixelX / 36.0 + (Actor.player.pixelY + 18) / 18.0;
    }

    static double tileY()
    {
        return -Actor.player.pixelX / 36.0 + (Actor.player.pixelY + 18) / 18.0;
    }
}
