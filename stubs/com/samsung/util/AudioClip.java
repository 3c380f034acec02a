// Stand-in for the Samsung phones' sound API (com.samsung.util.AudioClip), a device API that no
// registry serves. It keeps the clip's bytes and whether it is playing, with its loops and volume;
// it makes no sound.
package com.samsung.util;

public class AudioClip {
    public byte[] data;
    public boolean playing;
    public int loops;
    public int volume;

    public AudioClip(int type, byte[] data, int offset, int length) {
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    public void play(int loops, int volume) {
        this.loops = loops;
        this.volume = volume;
        // Nothing here ends playback, so playing stays true until stop, while a device clip stops
        // when its loops finish.
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
