package src;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

/**
 * Plays either a generated tone or data from a "/name.dat" resource through a Nokia Sound.
 */
public final class SoundEffect
{
  private Sound sound;
  /**
   * Each effect keeps its own data, and resources longer than 350 bytes are cut off.
   */
  private byte[] soundBuffer = new byte[350];
  private int soundType;
  private int soundDuration;
  private String resourceName;

  /**
   * A type above 0 is a tone frequency played for duration, 0 selects the named resource, and
   * below 0 plays nothing. Releasing sound forces a reload on the next play.
   */
  public final void setSound(int soundType, int duration, String name)
  {
    this.resourceName = name;
    this.release();
    if (soundType != 0)
    {
      this.soundType = soundType;
      this.soundDuration = duration;
      return;
    }
    this.soundType = 0;
    this.soundDuration = 0;
  }

  private void loadSound(String name)
  {
    try
    {
      if (this.sound != null)
      {
        return;
      }
      DataInputStream stream;
      (stream = new DataInputStream(SoundEffect.class.getResourceAsStream("/" + name + ".dat"))).read(soundBuffer);
      stream.close();
      this.sound = new Sound(soundBuffer, 1);
      this.sound.setGain(255);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public final void play(boolean loop)
  {
    // Stop first so a new play never overlaps the previous one.
    this.stop();
    if (BrakCanvas.soundActive)
    {
      // positive type: tone of given frequency and duration
      if (this.soundType > 0)
      {
        this.release();
        this.sound = new Sound(this.soundType, this.soundDuration);
        this.sound.setGain(150);
        this.sound.play(1);
        return;
      }
      if (this.soundType < 0)
      {
        return;
      }
      this.loadSound(this.resourceName);
      if (this.sound == null)
      {
        return;
      }
      this.sound.init(soundBuffer, 1);
      if (loop)
      {
        // A loop count of 0 repeats until stopped.
        this.sound.play(0);
        return;
      }
      this.sound.play(1);
    }
  }

  public static boolean isEnabled()
  {
    return false;
  }

  public final boolean isPlaying()
  {
    return this.sound != null && this.sound.getState() == Sound.SOUND_PLAYING;
  }

  public final void stop()
  {
    if (this.sound == null)
    {
      return;
    }
    this.sound.stop();
  }

  public final void release()
  {
    this.stop();
    if (this.sound != null)
    {
      this.sound.release();
      this.sound = null;
    }
  }
}
