/*
 * Stand-in for the phone's Nokia UI API speaker (com.nokia.mid.sound.Sound): it keeps what it
 * is given and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    private int freq;
    private long duration;
    private byte[] data;
    private int type;
    private int gain;

    public Sound(int freq, long duration) {
        init(freq, duration);
    }

    public void init(int freq, long duration) {
        this.freq = freq;
        this.duration = duration;
        data = null;
    }

    public void init(byte[] data, int type) {
        if (data == null) throw new NullPointerException("no sound data");
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
    }
}
