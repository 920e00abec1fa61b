/*
 * Stand-in for the Nokia UI API's Sound (a device API no registry serves). The emulated phone
 * has no speaker: a tone is held and played silently.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private int gain = 255;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        if (data == null || type != FORMAT_TONE) {
            throw new IllegalArgumentException();
        }
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    public void play(int loop) {
        playing = data.length > 0 && gain > 0;
    }

    public void stop() {
        playing = false;
    }
}
