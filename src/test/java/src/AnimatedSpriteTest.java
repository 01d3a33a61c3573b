/*
 * Checks AnimatedSprite against the FIRE entry of the sprite index: which frame a sequence shows
 * at a given time, and where frames land when painted on a blank 64x64 image. load runs once
 * before every test and must go in its order: Phone.start, then loadIndex, then the sprite built
 * from the index. Each drawing test paints at (32, 40) and hands assertDrawn a box and a colour
 * sampled with colour from FIRE.png, the sheet the frames are cut from.
 */
package src;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** FIRE in IMGZ: frames 0 and 1 are 16x16 with anchor (8, 16), frame 1 flipped; sequence 0 loops, 1 holds. */
public class AnimatedSpriteTest
{
    static AnimatedSprite fire;
    static Image sheet;

    @BeforeClass
    public static void load() throws Exception
    {
        Phone.start();
        AnimatedSprite.loadIndex();
        fire = new AnimatedSprite("FIRE");
        sheet = Image.createImage("/FIRE.png");
    }

    @Test
    public void sequencesLoopOrHoldTheirLastFrame()
    {
        // Sequence 0 shows frame 0 at 50, frame 1 at 250 and frame 0 again at 450, so it wraps
        // round; sequence 1 still shows frame 1 at 450, so it stays on its last frame.
        assertEquals(0, fire.getFrameIndex(0, 50));
        assertEquals(1, fire.getFrameIndex(0, 250));
        assertEquals(0, fire.getFrameIndex(0, 450));
        assertEquals(1, fire.getFrameIndex(1, 450));
    }

    @Test
    public void framesAreDrawnWhereTheyLieAndNowhereElse()
    {
        Image screen = Image.createImage(64, 64);
        fire.paintFrame(screen.getGraphics(), 32, 40, 0);
        // With anchor (8, 16), painting at (32, 40) puts the frame's top-left at (24, 24), so its
        // centre (32, 32) must carry the sheet's pixel (8, 8), the centre of frame 0.
        assertDrawn(screen, 24, 24, 16, 16, colour(sheet, 8, 8));
    }

    @Test
    public void aFlippedFrameIsCutFromTheMirroredSheet()
    {
        Image screen = Image.createImage(64, 64);
        fire.paintFrame(screen.getGraphics(), 32, 40, 1);
        // Frame 1 lies 16 pixels right of frame 0 on the sheet, so its centre is sampled at (24,
        // 8).
        assertDrawn(screen, 24, 24, 16, 16, colour(sheet, 16 + 8, 8));
    }

    @Test
    public void anAnimationFrameDrawsItsPartsAtTheirOffsets()
    {
        Image screen = Image.createImage(64, 64);
        fire.paintAnimation(screen.getGraphics(), 32, 40, 0, 0);
        assertDrawn(screen, 24, 24, 16, 16, colour(sheet, 8, 8));
    }

    @Test
    public void aClippedFrameKeepsTheCallersClip()
    {
        Image screen = Image.createImage(64, 64);
        Graphics g = screen.getGraphics();
        g.setClip(0, 0, 32, 64);
        fire.paintFrameClipped(g, 32, 40, 0);
        // The clip (0, 0, 32, 64) cuts the box at x 32, so only columns 24..31 are checked, and
        // (35, 30), inside the frame but right of the clip, must stay white.
        assertDrawn(screen, 24, 24, 8, 16, colour(sheet, 8, 8));
        assertEquals(0xffffff, colour(screen, 35, 30));
    }

    private static void assertDrawn(Image screen, int x, int y, int w, int h, int inside)
    {
        // Probes the centre and one pixel past each edge; for (24, 24, 16, 16) that is (32, 32)
        // inside and (23, 32), (40, 32), (32, 23), (32, 40) outside.
        assertEquals(inside, colour(screen, x + w / 2, y + h / 2));
        assertEquals(0xffffff, colour(screen, x - 1, y + h / 2));
        assertEquals(0xffffff, colour(screen, x + w, y + h / 2));
        assertEquals(0xffffff, colour(screen, x + w / 2, y - 1));
        assertEquals(0xffffff, colour(screen, x + w / 2, y + h));
    }

    private static int colour(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so the result compares with plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }
}
