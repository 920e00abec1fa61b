/*
 * Stand-in for the Nokia UI API's Sound (a device API no registry serves). The emulated phone
 * has no speaker: a tone is checked and played silently.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        if (data == null || type != FORMAT_TONE) {
            throw new IllegalArgumentException();
        }
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
