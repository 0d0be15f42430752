// Stand-in for Nokia's UI API (com.nokia.mid.sound.Sound): the emulated
// phone has no speaker; a sound is over as soon as it is played, so it is
// always stopped.
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_STOPPED = 0;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public int getState() {
        return SOUND_STOPPED;
    }
}
