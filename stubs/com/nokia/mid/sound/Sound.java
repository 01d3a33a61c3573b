/*
 * Stand-in for the Nokia sound API (com.nokia.mid.sound), which no registry serves. There is no
 * speaker here: it takes a tone or a data buffer and keeps the play state a device reports; a
 * non-looping play ends after its length (the tone's duration, or a nominal time for data).
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private static final long DATA_MILLIS = 1000L;

    private int state = SOUND_UNINITIALIZED;
    private long length;
    private long endTime;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public Sound(int freq, long duration)
    {
        length = duration;
        state = SOUND_STOPPED;
    }

    public void init(byte[] data, int type)
    {
        if (data == null) throw new NullPointerException();
        length = DATA_MILLIS;
        state = SOUND_STOPPED;
    }

    public void play(int loop)
    {
        if (state == SOUND_UNINITIALIZED) return;
        // loop 0 repeats until stopped
        endTime = loop == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + length * loop;
        state = SOUND_PLAYING;
    }

    public void stop()
    {
        if (state == SOUND_PLAYING) state = SOUND_STOPPED;
    }

    public void release()
    {
        state = SOUND_UNINITIALIZED;
    }

    public void setGain(int gain)
    {
    }

    public int getState()
    {
        if (state == SOUND_PLAYING && System.currentTimeMillis() >= endTime) state = SOUND_STOPPED;
        return state;
    }
}
