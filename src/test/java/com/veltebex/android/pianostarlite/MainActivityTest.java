package com.veltebex.android.pianostarlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Builds MainActivity through its lifecycle and waits for the sounds and the first song. */
    static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.playView.loadThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startLoadsTheKeySoundsAndTheFirstSong() throws Exception {
        PlayView playView = start().playView;
        for (int soundId : playView.soundIds) {
            assertNotEquals(0, soundId);
        }
        assertEquals(14, playView.noteCount);
        assertEquals(60, ((MidiNote) playView.track.notes.get(0)).noteNumber);
        assertFalse(playView.idle);
    }
}
