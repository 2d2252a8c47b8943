package com.samsung.util;

/**
 * Stand-in for the sound API of one maker's phones, so that SamplePlayer compiles. It is built
 * with the project but left out of the MIDlet jar: a phone supplies the real class, and where
 * javax.microedition.media.Player exists (as in MicroEmulator) MidiPlayer never uses it. It plays
 * nothing; it only keeps whether the clip is playing.
 */
public class AudioClip {
    private boolean playing = false;

    /**
     * Every argument is ignored here, while the phone's class builds its clip from these bytes.
     */
    public AudioClip(int type, byte[] data, int offset, int length) {
    }

    public void play(int loop, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
