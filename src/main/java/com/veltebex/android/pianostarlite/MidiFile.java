/*
 * Holds a MIDI file's format, track count, time division and tracks; these start as zeros and an
 * empty list.
 */
package com.veltebex.android.pianostarlite;

import java.util.ArrayList;

public final class MidiFile {
    protected int format = 0;
    protected int trackCount = 0;
    protected int timeDivision = 0;
    protected ArrayList<MidiTrack> tracks = new ArrayList<MidiTrack>();
}
