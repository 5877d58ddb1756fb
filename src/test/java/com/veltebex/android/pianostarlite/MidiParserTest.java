/*
 * Checks MidiParser.parseMidi against small files built with Midi, where track 0 is the conductor
 * and track 1 holds the notes. It asserts tempo in beats per minute, division, program, channel,
 * and each note's number, tick, endTick and velocity. In these cases a note's tick equals the
 * delta time before its note-on, and its endTick equals the ticks until it is released. Malformed
 * input must make parseMidi throw.
 */
package com.veltebex.android.pianostarlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MidiParserTest {

    /**
     * Index 1 skips the conductor track, which Midi.file puts first.
     */
    private static MidiNote note(MidiFile score, int index) {
        return score.tracks.get(1).notes.get(index);
    }

    @Test
    public void readsTempoDivisionNotesGapsAndLengths() throws Exception {
        byte[] data = Midi.file(1, 96, Midi.conductor(150), Midi.track(
                0, 0xff, 0x03, 2, 'P', 'n',        // track name
                0, 0xc0, 5,                         // program change
                0x60, 0x91, 62, 90,                 // gap 96, note on, channel 1
                0x30, 0x81, 62, 0,                  // length 48
                0x18, 0x91, 64, 80,                 // gap 24
                0x81, 0x40, 64, 0,                  // running status, velocity 0: length 192
                0x10, 65, 70,                       // running status note on, gap 16
                0x20, 0x91, 65, 0,                  // velocity 0 ends it: length 32
                0, 0xff, 0x2f, 0));
        MidiFile score = MidiParser.parseMidi(data);
        MidiTrack track = score.tracks.get(1);

        assertEquals(96, score.timeDivision);
        assertEquals(150, score.tracks.get(0).tempo);
        assertEquals(5, track.program);
        assertEquals(1, track.channel);
        assertEquals(3, track.notes.size());
        // Each row is note number, gap, length and velocity. The 192 is the two-byte delta 0x81
        // 0x40, which is (1 << 7) + 0x40.
        long[][] expected = {{62, 96, 48, 90}, {64, 24, 192, 80}, {65, 16, 32, 70}};
        for (int i = 0; i < 3; i++) {
            MidiNote n = note(score, i);
            assertEquals(expected[i][0], n.noteNumber);
            assertEquals(expected[i][1], n.tick);
            assertEquals(expected[i][2], n.endTick);
            assertEquals(expected[i][3], n.velocity);
        }
    }

    @Test
    public void skipsOtherMetaEventsAndReleasesThatEndNoNote() throws Exception {
        // The tempo bytes 0x07A120 are 500000 microseconds a beat, so 60000000 / 500000 gives the
        // asserted 120 beats per minute.
        byte[] conductor = Midi.track(0, 0xff, 0x09, 1, 'D', 0, 0xff, 0x51, 3, 7, 0xa1, 0x20, 0, 0xff, 0x2f, 0);
        byte[] data = Midi.file(1, 96, conductor, Midi.track(
                0, 0xff, 0x08, 1, 'P',              // program name, a meta type not listed
                0, 0x90, 60, 100,                   // chord: 60, then 64 by running status
                0, 64, 100,
                0x10, 64, 0,                        // ends 64, the note tracked: length 16
                0, 60, 0,                           // releases 60 with no note tracked
                0, 0x90, 67, 0,                     // the same with its status byte
                0, 0x80, 67, 64,                    // note-off, then another by running status
                0, 60, 64,
                0, 0xff, 0x2f, 0));
        MidiFile score = MidiParser.parseMidi(data);

        assertEquals(120, score.tracks.get(0).tempo);
        // Only the note-ons of 60 and 64 with velocity 100 make notes, and they stay in the order
        // they started. The velocity-0 note-on and the note-offs for 67 and 60 add none.
        assertEquals(2, score.tracks.get(1).notes.size());
        assertEquals(60, note(score, 0).noteNumber);
        assertEquals(64, note(score, 1).noteNumber);
        assertEquals(16, note(score, 1).endTick);
    }

    @Test
    public void refusesWhatItCannotRead() {
        byte[] notes = Midi.track(0, 0x90, 60, 100, 0x60, 0x80, 60, 0, 0, 0xff, 0x2f, 0);
        byte[] wrongHeader = Midi.file(1, 480, Midi.conductor(120), notes);
        // Byte 3 is the 'd' of MThd, so the header chunk id no longer matches.
        wrongHeader[3] = 'X';
        byte[] noEnd = Midi.file(1, 480, Midi.conductor(120), Midi.track(0, 0x90, 60, 100, 0x60, 0x80, 60, 0));

        // The cases are a bad header id, a format-0 file, and a note track with no end-of-track
        // event.
        for (byte[] data : new byte[][] {wrongHeader, Midi.file(0, 480, Midi.conductor(120), notes),
                noEnd}) {
            assertThrows(Exception.class, () -> MidiParser.parseMidi(data));
        }
    }
}
