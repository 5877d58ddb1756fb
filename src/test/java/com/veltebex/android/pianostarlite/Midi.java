package com.veltebex.android.pianostarlite;

import java.io.ByteArrayOutputStream;

/** Builds MIDI files for the tests. */
final class Midi {

    /** MThd with the given format and division, then the given tracks. */
    static byte[] file(int format, int division, byte[]... tracks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(bytes('M', 'T', 'h', 'd', 0, 0, 0, 6, 0, format, 0, tracks.length,
                division >> 8, division & 0xff));
        for (byte[] track : tracks) {
            out.writeBytes(track);
        }
        return out.toByteArray();
    }

    /** An MTrk chunk holding the given events. */
    static byte[] track(int... events) {
        int n = events.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(bytes('M', 'T', 'r', 'k', n >> 24, (n >> 16) & 0xff, (n >> 8) & 0xff, n & 0xff));
        out.writeBytes(bytes(events));
        return out.toByteArray();
    }

    /** A conductor track with the tempo in beats per minute and its end. */
    static byte[] conductor(int bpm) {
        int micros = 60000000 / bpm;
        return track(0, 0xff, 0x51, 3, micros >> 16, (micros >> 8) & 0xff, micros & 0xff, 0, 0xff, 0x2f, 0);
    }

    /** A format-1 song at 480 ticks a beat: quarter notes one after another. */
    static byte[] song(int bpm, int... notes) {
        int[] events = new int[notes.length * 9 + 4];
        for (int i = 0; i < notes.length; i++) {
            int[] note = {0, 0x90, notes[i], 100, 0x83, 0x60, 0x80, notes[i], 0};
            System.arraycopy(note, 0, events, i * 9, 9);
        }
        System.arraycopy(new int[] {0, 0xff, 0x2f, 0}, 0, events, notes.length * 9, 4);
        return file(1, 480, conductor(bpm), track(events));
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }
}
