/*
 * Offers Java Sound one MIDI device that is both a Synthesizer and its own Receiver. A lookup for
 * either gets the same Port, which tracks only an open flag and drops every message sent to it.
 */
package src;

import java.util.Collections;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Stand-in for a sound device in the tests: this machine has no audio line, so Java's synthesizer
 * cannot open. A synthesizer that takes the messages and makes no sound; the pom makes it the
 * default synthesizer and receiver.
 */
public class SilentSynthesizer extends MidiDeviceProvider
{
    /**
     * One static instance, so every getDevice call shares the same open flag.
     */
    private static final Port PORT = new Port();

    public MidiDevice.Info[] getDeviceInfo()
    {
        return new MidiDevice.Info[] {Port.INFO};
    }

    public MidiDevice getDevice(MidiDevice.Info info)
    {
        // The info argument is ignored, so any info, including a foreign one, yields this port.
        return PORT;
    }

    static final class Port implements Synthesizer, Receiver
    {
        /**
         * MidiDevice.Info's constructor is protected, hence the empty anonymous subclass.
         */
        static final Info INFO = new Info("Silent synthesizer", "tests", "takes MIDI messages, makes no sound", "1") { };
        private boolean open;

        public Info getDeviceInfo() { return INFO; }
        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        /**
         * Per MidiDevice, -1 means timestamps are not supported, and -1 for receivers means no
         * limit.
         */
        public long getMicrosecondPosition() { return -1; }
        public int getMaxReceivers() { return -1; }
        /**
         * No transmitters, in line with getTransmitter throwing and getTransmitters being empty.
         */
        public int getMaxTransmitters() { return 0; }
        public Receiver getReceiver() { return this; }
        public List<Receiver> getReceivers() { return Collections.<Receiver>singletonList(this); }
        public Transmitter getTransmitter() throws MidiUnavailableException { throw new MidiUnavailableException("no input"); }
        public List<Transmitter> getTransmitters() { return Collections.<Transmitter>emptyList(); }
        /**
         * Drops messages whether or not the port is open.
         */
        public void send(MidiMessage message, long timeStamp) { }
        public int getMaxPolyphony() { return 0; }
        public long getLatency() { return 0; }
        /**
         * Empty arrays rather than null, so callers that loop over channels, voices or instruments
         * just find nothing.
         */
        public MidiChannel[] getChannels() { return new MidiChannel[0]; }
        public VoiceStatus[] getVoiceStatus() { return new VoiceStatus[0]; }
        public boolean isSoundbankSupported(Soundbank soundbank) { return false; }
        public boolean loadInstrument(Instrument instrument) { return false; }
        public void unloadInstrument(Instrument instrument) { }
        public boolean remapInstrument(Instrument from, Instrument to) { return false; }
        /**
         * Synthesizer allows null when there is no default soundbank.
         */
        public Soundbank getDefaultSoundbank() { return null; }
        public Instrument[] getAvailableInstruments() { return new Instrument[0]; }
        public Instrument[] getLoadedInstruments() { return new Instrument[0]; }
        public boolean loadAllInstruments(Soundbank soundbank) { return false; }
        public void unloadAllInstruments(Soundbank soundbank) { }
        public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) { return false; }
        public void unloadInstruments(Soundbank soundbank, Patch[] patchList) { }
    }
}
