/*
 * Reads part-based sprite data from the IMGZ resource and draws animation frames from it.
 * loadIndex must run first: it fills the static name and offset tables that loadSprite searches.
 * loadSprite then seeks to its entry and reads a part table (clip rectangles into one image) and
 * an animation table (for each frame, which parts are drawn and where). After that it loads the
 * image and builds a horizontally mirrored Sprite over it. getFrameIndex turns a tick into a frame
 * number, and paintAnimation draws that frame part by part, using for each part either a direct
 * drawImage or the mirrored Sprite; each paint method leaves the Graphics clip changed.
 */
package src;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Part-based animated sprite loaded from the IMGZ resource.
 * Each animation frame is drawn as a list of clipped image parts,
 * optionally mirrored and offset per part.
 */
public final class AnimatedSprite {

    /**
     * Wraps the whole image with TRANS_MIRROR and is used for parts whose flipped flag is true.
     */
    private Sprite sprite;
    public Image image;

    /**
     * Per-part tables indexed by part number: refX and refY locate the part inside the image,
     * partWidth and partHeight size it, originX and originY anchor it to the draw point, and
     * useSprite selects the mirrored Sprite path.
     */
    public int partCount;
    public int[] refX;
    public int[] refY;
    public int[] partWidth;
    public int[] partHeight;
    public int[] originX;
    public int[] originY;
    public boolean[] useSprite;

    /**
     * Per-animation tables indexed by animation number; partIndices, partDeltaX and partDeltaY are
     * further indexed by frame and then by slot within the frame.
     */
    private int animCount;
    public boolean[] loop;
    public boolean[] mirrored;
    public boolean[] sharedFrame;
    public boolean[] noOffset;
    public boolean[] reversed;
    public int[] frameDuration;
    public int[] animLength;
    public int[] partsPerFrame;
    public int[] frameNum;
    public int[][][] partIndices;
    public int[][][] partDeltaX;
    public int[][][] partDeltaY;
    private int frameFormat;

    /**
     * Directory of IMGZ entries filled by loadIndex: 4-byte names and each entry's byte offset
     * from the start of the resource.
     */
    public static String[] imageNames;
    public static int[] imageOffsets;
    public static int imageCount;

    /**
     * Layout is one unsigned count byte, then for each entry 4 name bytes and an unsigned short
     * offset. Any error is swallowed.
     */
    public static final void loadIndex() {
        try {
            DataInputStream dis = new DataInputStream(AnimatedSprite.class.getResourceAsStream("/IMGZ"));
            imageCount = dis.readUnsignedByte();
            imageOffsets = new int[imageCount];
            imageNames = new String[imageCount];
            byte[] buf = new byte[4];
            for (int i = 0; i < imageCount; i++) {
                dis.readFully(buf);
                imageNames[i] = new String(buf);
                imageOffsets[i] = dis.readUnsignedShort();
            }
            dis.close();
        } catch (Throwable e) {}
    }

    /**
     * Loads the entry called name with image index 0.
     */
    public AnimatedSprite(String name) {
        loadSprite(name, null, 0);
    }

    public AnimatedSprite(String name, int index) {
        loadSprite(name, null, index);
    }

    /**
     * The last matching directory entry wins; if none matches, idx stays -1, indexing imageOffsets
     * throws, and the catch block only logs, leaving the fields unread.
     */
    private void loadSprite(String name, Image sharedImage, int imageIndex) {
        int idx = -1;
        for (int i = 0; i < imageCount; i++)
            if (imageNames[i].equals(name))
                idx = i;

        InputStream is = AnimatedSprite.class.getResourceAsStream("/IMGZ");
        try {
            DataInputStream dis = new DataInputStream(is);
            // Offsets count from the first byte of IMGZ, so a fresh stream is opened and skipped
            // forward to the entry.
            dis.skipBytes(imageOffsets[idx]);

            // headerFmt 1 stores part fields as bytes and any other value as unsigned shorts;
            // frameFormat 1 adds a leading useSprite byte to each part.
            int headerFmt = dis.readUnsignedByte();
            frameFormat = dis.readUnsignedByte();
            partCount = dis.readUnsignedByte();
            refX = new int[partCount];
            refY = new int[partCount];
            partWidth = new int[partCount];
            partHeight = new int[partCount];
            originX = new int[partCount];
            originY = new int[partCount];
            useSprite = new boolean[partCount];

            for (int i = 0; i < partCount; i++) {
                if (headerFmt == 1) {
                    if (frameFormat == 1)
                        useSprite[i] = dis.readUnsignedByte() == 1;
                    refX[i] = dis.readUnsignedByte();
                    refY[i] = dis.readUnsignedByte();
                    partWidth[i] = dis.readUnsignedByte();
                    partHeight[i] = dis.readUnsignedByte();
                    // Signed values are stored with a bias: a stored byte 130 gives 3, 127 gives 0
                    // and 0 gives -127.
                    originX[i] = dis.readUnsignedByte() - 127;
                    originY[i] = dis.readUnsignedByte() - 127;
                } else {
                    if (frameFormat == 1)
                        useSprite[i] = dis.readUnsignedByte() == 1;
                    refX[i] = dis.readUnsignedShort();
                    refY[i] = dis.readUnsignedShort();
                    partWidth[i] = dis.readUnsignedShort();
                    partHeight[i] = dis.readUnsignedShort();
                    // Same bias for the short form: a stored 32767 gives 0.
                    originX[i] = dis.readUnsignedShort() - 32767;
                    originY[i] = dis.readUnsignedShort() - 32767;
                }
            }

            animCount = dis.readUnsignedByte();
            loop = new boolean[animCount];
            mirrored = new boolean[animCount];
            sharedFrame = new boolean[animCount];
            noOffset = new boolean[animCount];
            reversed = new boolean[animCount];
            frameDuration = new int[animCount];
            animLength = new int[animCount];
            partsPerFrame = new int[animCount];
            frameNum = new int[animCount];
            partIndices = new int[animCount][][];
            partDeltaX = new int[animCount][][];
            partDeltaY = new int[animCount][][];

            for (int a = 0; a < animCount; a++) {
                // Flag bits: 1 loop, 2 mirrored, 4 noOffset, 8 sharedFrame.
                int flags = dis.readUnsignedByte();
                loop[a] = (flags & 1) != 0;
                mirrored[a] = (flags & 2) != 0;
                noOffset[a] = (flags & 4) != 0;
                sharedFrame[a] = (flags & 8) != 0;
                int offsetFmt = (flags & 0x16) >> 4;
                reversed[a] = (flags & 0x32) != 0;

                animLength[a] = dis.readUnsignedShort();
                partsPerFrame[a] = dis.readUnsignedByte();
                frameNum[a] = dis.readUnsignedByte();
                // Adding 1 keeps every tick inside the frame range: animLength 10 with frameNum 4
                // gives 10/4+1 = 3 ticks per frame, so ticks 0 to 9 map to frames 0 to 3.
                frameDuration[a] = animLength[a] / frameNum[a] + 1;

                partIndices[a] = new int[frameNum[a]][];
                partDeltaX[a] = new int[frameNum[a]][];
                partDeltaY[a] = new int[frameNum[a]][];

                for (int f = 0; f < frameNum[a]; f++) {
                    partIndices[a][f] = new int[partsPerFrame[a]];
                    partDeltaX[a][f] = new int[partsPerFrame[a]];
                    partDeltaY[a][f] = new int[partsPerFrame[a]];

                    for (int p = 0; p < partsPerFrame[a]; p++) {
                        // With sharedFrame set, only frame 0 stores part indices; later frames
                        // copy them but still read their own offsets unless noOffset is set.
                        if (sharedFrame[a] && f != 0) {
                            partIndices[a][f][p] = partIndices[a][0][p];
                        } else {
                            partIndices[a][f][p] = dis.readUnsignedByte();
                        }

                        // noOffset animations store no deltas in the resource, so zeros are filled
                        // in instead.
                        if (!noOffset[a]) {
                            if (offsetFmt == 0) {
                                partDeltaX[a][f][p] = dis.readUnsignedByte() - 127;
                                partDeltaY[a][f][p] = dis.readUnsignedByte() - 127;
                            } else {
                                partDeltaX[a][f][p] = dis.readUnsignedShort() - 32767;
                                partDeltaY[a][f][p] = dis.readUnsignedShort() - 32767;
                            }
                        } else {
                            partDeltaX[a][f][p] = 0;
                            partDeltaY[a][f][p] = 0;
                        }
                    }
                }
            }

            dis.close();

            // A shared image, when given, replaces loading one through BrakCanvas.loadImage.
            if (sharedImage == null)
                image = BrakCanvas.loadImage(name, imageIndex);
            else
                image = sharedImage;

            // The paint methods place this mirrored image with setRefPixelPosition, and the part's
            // clip rectangle limits what shows.
            sprite = new Sprite(image);
            sprite.defineReferencePixel(-1, 0);
            sprite.setTransform(Sprite.TRANS_MIRROR); // Flip
        } catch (Exception e) {
            System.out.println("Sprite load error: " + name);
            System.out.println("memoria rompio:" + MapScene.peakMemory);
            try {
                is.close();
            } catch (Exception ex) {}
        }
    }

    /**
     * Past the end, a looping animation with animLength 10 and frameDuration 3 turns tick 11 into
     * 1 and returns frame 0, while a non-looping one clamps to 9 and stays on frame 3. A bad anim
     * index is caught, logged and gives 0.
     */
    public final int getFrameIndex(int anim, int tick) {
        try {
            if (tick >= animLength[anim]) {
                if (loop[anim])
                    tick %= animLength[anim];
                else
                    tick = animLength[anim] - 1;
            }
            return tick / frameDuration[anim];
        } catch (Exception e) {
            System.out.println("Error on anim_proces    i: " + anim + " (" + animLength.length + ")");
            return 0;
        }
    }

    /**
     * A negative anim draws the single part numbered frame through paintFrame. Slots are painted
     * from the last down to 0, so slot 0 ends on top.
     */
    public final void paintAnimation(Graphics g, int x, int y, int anim, int frame) {
        if (anim < 0) {
            paintFrame(g, x, y, frame);
            return;
        }

        int[] indices = partIndices[anim][frame];

        // Without offsets each part sits at its own origin; reversed inverts each part's useSprite
        // choice, swapping drawImage and the mirrored Sprite.
        if (noOffset[anim]) {
            if (reversed[anim]) {
                for (int i = partsPerFrame[anim]; --i >= 0;)
                    paintPart(g, x, y, indices[i], !useSprite[indices[i]]);
            } else {
                for (int i = partsPerFrame[anim]; --i >= 0;)
                    paintPart(g, x, y, indices[i], useSprite[indices[i]]);
            }
        } else {
            int[] dx = partDeltaX[anim][frame];
            int[] dy = partDeltaY[anim][frame];
            // Reversed placement mirrors around x: dx 5 with width 10 becomes -15, so the part
            // spans x-15 to x-5 instead of x+5 to x+15.
            if (reversed[anim]) {
                for (int i = partsPerFrame[anim]; --i >= 0;)
                    paintPartAt(g, x, y, -dx[i] - partWidth[indices[i]], dy[i], indices[i], !useSprite[indices[i]]);
            } else {
                for (int i = partsPerFrame[anim]; --i >= 0;)
                    paintPartAt(g, x, y, dx[i], dy[i], indices[i], useSprite[indices[i]]);
            }
        }
    }

    /**
     * Puts the part's origin at (x, y) and replaces the clip with the part rectangle. It then
     * draws either the image shifted back by refX and refY, so only the part shows, or the
     * mirrored Sprite.
     */
    private void paintPart(Graphics g, int x, int y, int part, boolean flipped) {
        if (flipped) {
            int drawX = x - originX[part];
            int drawY = y - originY[part];
            g.setClip(drawX, drawY, partWidth[part], partHeight[part]);
            sprite.setRefPixelPosition(drawX + refX[part] + partWidth[part], drawY - refY[part]);
            sprite.paint(g);
        } else {
            int drawX = x - originX[part];
            int drawY = y - originY[part];
            g.setClip(drawX, drawY, partWidth[part], partHeight[part]);
            g.drawImage(image, drawX - refX[part], drawY - refY[part], 0);
        }
    }

    /**
     * Same drawing as paintPart, with the path chosen by the part's own useSprite flag.
     */
    public final void paintFrame(Graphics g, int x, int y, int part) {
        if (!useSprite[part]) {
            int drawX = x - originX[part];
            int drawY = y - originY[part];
            g.setClip(drawX, drawY, partWidth[part], partHeight[part]);
            g.drawImage(image, drawX - refX[part], drawY - refY[part], 0);
        } else {
            int drawX = x - originX[part];
            int drawY = y - originY[part];
            g.setClip(drawX, drawY, partWidth[part], partHeight[part]);
            sprite.setRefPixelPosition(drawX + refX[part] + partWidth[part], drawY - refY[part]);
            sprite.paint(g);
        }
    }

    /**
     * Like paintPart, but clipRect intersects the caller's clip instead of replacing it, so the
     * part also stays inside any region the caller set.
     */
    private void paintPartClipped(Graphics g, int x, int y, int part, boolean flipped) {
        if (flipped) {
            int drawX = x - originX[part];
            int drawY = y - originY[part];
            g.clipRect(drawX, drawY, partWidth[part], partHeight[part]);
            sprite.setRefPixelPosition(drawX + refX[part] + partWidth[part], drawY - refY[part]);
            sprite.paint(g);
        } else {
            int drawX = x - originX[part];
            int drawY = y - originY[part];
            g.clipRect(drawX, drawY, partWidth[part], partHeight[part]);
            g.drawImage(image, drawX - refX[part], drawY - refY[part], 0);
        }
    }

    public final void paintFrameClipped(Graphics g, int x, int y, int part) {
        paintPartClipped(g, x, y, part, useSprite[part]);
    }

    /**
     * The part's top-left goes at x+offX, y+offY, ignoring originX and originY, which
     * paintAnimation replaces with the frame's deltas.
     */
    private void paintPartAt(Graphics g, int x, int y, int offX, int offY, int part, boolean flipped) {
        if (flipped) {
            int drawX = x + offX;
            int drawY = y + offY;
            g.setClip(drawX, drawY, partWidth[part], partHeight[part]);
            sprite.setRefPixelPosition(drawX + refX[part] + partWidth[part], drawY - refY[part]);
            sprite.paint(g);
        } else {
            int drawX = x + offX;
            int drawY = y + offY;
            g.setClip(drawX, drawY, partWidth[part], partHeight[part]);
            g.drawImage(image, drawX - refX[part], drawY - refY[part], 0);
        }
    }
}
