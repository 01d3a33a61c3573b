/*
 * Reads sprite layouts from one packed resource and draws them by clipping rectangles out of a
 * sheet image. loadIndex must run first: it fills the static name and offset tables that every
 * constructor searches before loadSprite skips to the matching entry. Each entry holds frame
 * rectangles, anchors and flip flags, then sequences made of groups of positioned parts.
 * getFrameIndex turns a tick into a group number that drawGroup draws part by part through
 * drawPart, while drawFrame and drawFrameAuto draw a single frame. Mirroring uses the
 * DirectGraphics horizontal flip, with the sheet rectangle reflected across the image width.
 */
package src;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
  /**
   * Shared by all sprites and filled only by loadIndex; constructors read them to locate their
   * entry.
   */
  public static int entryCount;
  public static int[] entryOffsets;
  public static String[] entryNames;
  private DirectGraphics directGraphics;
  /**
   * When 1, each frame record starts with an extra byte whose value 1 marks the frame as flipped.
   */
  private int frameFlagMode;
  public Image image;
  public int frameCount;
  /**
   * Source rectangle of each frame in the sheet image, read as 0..255 but stored as bytes, so
   * values above 127 come back negative.
   */
  public byte[] frameOffsetX;
  public byte[] frameOffsetY;
  public byte[] frameWidth;
  public byte[] frameHeight;
  /**
   * Stored as the raw byte minus 127, so a raw 127 means no shift and a raw 130 means 3.
   */
  public byte[] frameAnchorX;
  public byte[] frameAnchorY;
  public boolean[] frameFlipped;
  private int sequenceCount;
  public boolean[] sequenceLoop;
  public boolean[] sequenceMirrored;
  /**
   * Ticks per group, derived when loading rather than read from the resource.
   */
  public short[] sequenceStep;
  public short[] sequenceLength;
  public byte[] partCount;
  public byte[] groupCount;
  /**
   * Indexed as [sequence][group][part]; each part names a frame and its offset from the draw
   * point.
   */
  public byte[][][] partIndices;
  public byte[][][] partOffsetX;
  public byte[][][] partOffsetY;

  /**
   * Must run before any Sprite is built; errors are swallowed, which can leave the tables null or
   * partly filled.
   */
  public static final void loadIndex()
  {
    try
    {
      InputStream resourceAsStream = Sprite.class.getResourceAsStream("/IMGZ");
      DataInputStream stream;
      // The first byte is the entry count, so at most 255 entries.
      entryCount = (stream = new DataInputStream(resourceAsStream)).readUnsignedByte();
      entryOffsets = new int[entryCount];
      entryNames = new String[entryCount];
      byte[] nameBytes = new byte[4];
      for (int i = 0; i < entryCount; i++)
      {
        // Each entry is a 4-byte name followed by an unsigned 16-bit offset counted from the start
        // of the resource.
        stream.readFully(nameBytes);
        // Decoded with the platform default charset and compared by equals in loadSprite.
        entryNames[i] = new String(nameBytes);
        entryOffsets[i] = stream.readUnsignedShort();
      }

      stream.close();
    }
    catch (Throwable ex)
    {
    }
  }

  public Sprite(String name)
  {
    this.loadSprite(name, null, 0);
  }

  public Sprite(String name, int index)
  {
    this.loadSprite(name, null, index);
  }

  private void loadSprite(String name, Image image, int imageIndex)
  {
    // With duplicate names the last match wins; with no match the index stays -1, so the offset
    // lookup throws inside the try and the sprite is left unloaded.
    int spriteIndex = -1;
    for (int k = 0; entryCount > k; k++)
    {
      if (entryNames[k].equals(name))
      {
        spriteIndex = k;
      }
    }

    // A new stream is opened for every sprite because the stored offsets count from the start of
    // the resource.
    InputStream resourceAsStream = Sprite.class.getResourceAsStream("/IMGZ");
    try
    {
      DataInputStream stream;
      (stream = new DataInputStream(resourceAsStream)).skipBytes(entryOffsets[spriteIndex]);
      // The first byte of each entry is read but not used.
      stream.readUnsignedByte();
      this.frameFlagMode = stream.readUnsignedByte();
      this.frameCount = stream.readUnsignedByte();
      this.frameOffsetX = new byte[this.frameCount];
      this.frameOffsetY = new byte[this.frameCount];
      this.frameWidth = new byte[this.frameCount];
      this.frameHeight = new byte[this.frameCount];
      this.frameAnchorX = new byte[this.frameCount];
      this.frameAnchorY = new byte[this.frameCount];
      this.frameFlipped = new boolean[this.frameCount];
      for (int frame = 0; frame < this.frameCount; frame++)
      {
        if (this.frameFlagMode == 1)
        {
          this.frameFlipped[frame] = stream.readUnsignedByte() == 1;
        }
        this.frameOffsetX[frame] = (byte)stream.readUnsignedByte();
        this.frameOffsetY[frame] = (byte)stream.readUnsignedByte();
        this.frameWidth[frame] = (byte)stream.readUnsignedByte();
        this.frameHeight[frame] = (byte)stream.readUnsignedByte();
        this.frameAnchorX[frame] = (byte)(stream.readUnsignedByte() - 127);
        this.frameAnchorY[frame] = (byte)(stream.readUnsignedByte() - 127);
      }

      this.sequenceCount = stream.readUnsignedByte();
      this.sequenceLoop = new boolean[this.sequenceCount];
      this.sequenceMirrored = new boolean[this.sequenceCount];
      this.sequenceStep = new short[this.sequenceCount];
      this.sequenceLength = new short[this.sequenceCount];
      this.partCount = new byte[this.sequenceCount];
      this.groupCount = new byte[this.sequenceCount];
      this.partIndices = new byte[this.sequenceCount][][];
      this.partOffsetX = new byte[this.sequenceCount][][];
      this.partOffsetY = new byte[this.sequenceCount][][];
      for (int seq = 0; seq < this.sequenceCount; seq++)
      {
        int seqFlags = stream.readUnsignedByte();
        this.sequenceLoop[seq] = (seqFlags & 1) != 0;
        // Mask 50 is 2 + 16 + 32, so any of those three bits marks the sequence as mirrored.
        this.sequenceMirrored[seq] = (seqFlags & 50) != 0;
        this.sequenceLength[seq] = (short)stream.readUnsignedShort();
        this.partCount[seq] = (byte)stream.readUnsignedByte();
        this.groupCount[seq] = (byte)stream.readUnsignedByte();
        // Adding 1 keeps the last tick below groupCount: length 10 with 3 groups gives step 4, and
        // tick 9 maps to group 2.
        this.sequenceStep[seq] = (short)(this.sequenceLength[seq] / this.groupCount[seq] + 1);
        this.partIndices[seq] = new byte[this.groupCount[seq]][];
        this.partOffsetX[seq] = new byte[this.groupCount[seq]][];
        this.partOffsetY[seq] = new byte[this.groupCount[seq]][];
        for (int group = 0; group < this.groupCount[seq]; group++)
        {
          this.partIndices[seq][group] = new byte[this.partCount[seq]];
          this.partOffsetX[seq][group] = new byte[this.partCount[seq]];
          this.partOffsetY[seq][group] = new byte[this.partCount[seq]];
          for (int part = 0; part < this.partCount[seq]; part++)
          {
            this.partIndices[seq][group][part] = (byte)stream.readUnsignedByte();
            this.partOffsetX[seq][group][part] = (byte)(stream.readUnsignedByte() - 127);
            this.partOffsetY[seq][group][part] = (byte)(stream.readUnsignedByte() - 127);
          }
        }
      }

      stream.close();
      // Both constructors pass null, so the image always comes from BrakCanvas.loadImage with the
      // name and index.
      if (image == null)
      {
        this.image = BrakCanvas.loadImage(name, imageIndex);
      }
      else
      {
        this.image = image;
      }
    }
    catch (Exception ex)
    {
      // On failure the stream is closed here, because the close on the normal path was never
      // reached.
      System.out.println("Sprite load error: " + name);
      try
      {
        resourceAsStream.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Looping sequences wrap the tick and others hold the last tick. With length 10 and step 3, tick
   * 25 gives group 1 when looping and 3 otherwise. Any exception, such as an out-of-range seq,
   * yields 0.
   */
  public final int getFrameIndex(int seq, int tick)
  {
    try
    {
      if (tick >= this.sequenceLength[seq])
      {
        if (this.sequenceLoop[seq])
        {
          tick %= this.sequenceLength[seq];
        }
        else
        {
          tick = this.sequenceLength[seq] - 1;
        }
      }
      return tick / this.sequenceStep[seq];
    }
    catch (Exception ex)
    {
      System.out.println("Error on anim_proces    i: " + seq + " (" + this.sequenceLength.length + ")");
      return 0;
    }
  }

  public final void drawGroup(Graphics graphics, int x, int y, int seq, int group)
  {
    // A negative sequence makes group act as a plain frame index.
    if (seq < 0)
    {
      this.drawFrame(graphics, x, y, group);
      return;
    }
    byte[] partIdx = this.partIndices[seq][group];
    byte[] offX = this.partOffsetX[seq][group];
    byte[] offY = this.partOffsetY[seq][group];
    // A mirrored sequence inverts each part's own flip flag. Parts are drawn from last to first,
    // so part 0 ends up on top.
    if (this.sequenceMirrored[seq])
    {
      int i = this.partCount[seq];
      while (--i >= 0)
      {
        this.drawPart(graphics, x, y, offX[i], offY[i], partIdx[i], !this.frameFlipped[partIdx[i]]);
      }
      return;
    }
    int i = this.partCount[seq];
    while (--i >= 0)
    {
      this.drawPart(graphics, x, y, offX[i], offY[i], partIdx[i], this.frameFlipped[partIdx[i]]);
    }
  }

  public final void drawFrame(Graphics graphics, int x, int y, int frameIdx)
  {
    // setClip replaces any earlier clip, so only the frame rectangle shows. With x 100 and anchor
    // 5, x1 is 95; with sheet offset 40 the image is drawn at 55, so sheet column 40 lands on 95.
    if (!this.frameFlipped[frameIdx])
    {
      int x1 = x - this.frameAnchorX[frameIdx];
      int y1 = y - this.frameAnchorY[frameIdx];
      graphics.setClip(x1, y1, this.frameWidth[frameIdx], this.frameHeight[frameIdx]);
      graphics.drawImage(this.image, x1 - this.frameOffsetX[frameIdx], y1 - this.frameOffsetY[frameIdx], 0);
      return;
    }
    int x1 = x - this.frameAnchorX[frameIdx];
    int y1 = y - this.frameAnchorY[frameIdx];
    graphics.setClip(x1, y1, this.frameWidth[frameIdx], this.frameHeight[frameIdx]);
    // The field keeps only the wrapper for the most recent Graphics and is fetched again on every
    // flipped draw.
    this.directGraphics = DirectUtils.getDirectGraphics(graphics);
    // In the mirrored image, a frame at offset ox with
    // width w starts at width - ox - w. A 100-wide image with ox 10 and w 20 puts it at 70.
    this.directGraphics.drawImage(this.image, x1 - (this.image.getWidth() - this.frameOffsetX[frameIdx] - this.frameWidth[frameIdx]), y1 - this.frameOffsetY[frameIdx], 0, DirectGraphics.FLIP_HORIZONTAL);
  }

  /**
   * Unlike drawFrame, clipRect intersects with the caller's current clip instead of replacing it,
   * so an outer clip still limits the frame.
   */
  private void drawFrameClipped(Graphics graphics, int x, int y, int frameIdx, boolean mirror)
  {
    if (mirror)
    {
      int x1 = x - this.frameAnchorX[frameIdx];
      int y1 = y - this.frameAnchorY[frameIdx];
      graphics.clipRect(x1, y1, this.frameWidth[frameIdx], this.frameHeight[frameIdx]);
      this.directGraphics = DirectUtils.getDirectGraphics(graphics);
      this.directGraphics.drawImage(this.image, x1 - (this.image.getWidth() - this.frameOffsetX[frameIdx] - this.frameWidth[frameIdx]), y1 - this.frameOffsetY[frameIdx], 0, DirectGraphics.FLIP_HORIZONTAL);
      return;
    }
    int x1 = x - this.frameAnchorX[frameIdx];
    int y1 = y - this.frameAnchorY[frameIdx];
    graphics.clipRect(x1, y1, this.frameWidth[frameIdx], this.frameHeight[frameIdx]);
    graphics.drawImage(this.image, x1 - this.frameOffsetX[frameIdx], y1 - this.frameOffsetY[frameIdx], 0);
  }

  public final void drawFrameAuto(Graphics graphics, int x, int y, int frameIdx)
  {
    this.drawFrameClipped(graphics, x, y, frameIdx, this.frameFlipped[frameIdx]);
  }

  /**
   * Parts are placed by their offset from x and y instead of the frame anchor. When mirrored, the
   * offset is reflected so the part's right edge sits at x - offX: offX 4 and width 10 give x1 = x
   * - 14.
   */
  private void drawPart(Graphics graphics, int x, int y, int offX, int offY, int frameIdx, boolean mirror)
  {
    if (mirror)
    {
      int x1 = x - (offX + this.frameWidth[frameIdx]);
      int y1 = y + offY;
      graphics.setClip(x1, y1, this.frameWidth[frameIdx], this.frameHeight[frameIdx]);
      this.directGraphics = DirectUtils.getDirectGraphics(graphics);
      // Same reflection as drawFrame: the frame starts at image width minus offset minus width
      // inside the flipped sheet.
      this.directGraphics.drawImage(this.image, x1 - this.image.getWidth() + this.frameOffsetX[frameIdx] + this.frameWidth[frameIdx], y1 - this.frameOffsetY[frameIdx], 0, DirectGraphics.FLIP_HORIZONTAL);
      return;
    }
    int x1 = x + offX;
    int y1 = y + offY;
    graphics.setClip(x1, y1, this.frameWidth[frameIdx], this.frameHeight[frameIdx]);
    graphics.drawImage(this.image, x1 - this.frameOffsetX[frameIdx], y1 - this.frameOffsetY[frameIdx], 0);
  }
}
