/*
 * Runnable that brings the PlayView's sounds in line with the user's settings. It reads tone,
 * percussion and base octave from the default shared preferences. When any of them changed, a
 * realign was requested or no SoundPool exists, it rebuilds the pool: for each note it patches the
 * shared MIDI template, writes it to a private file, loads that file into the pool and deletes it.
 * It then makes sure a song is loaded, clears held keys and touches, and in finally dismisses
 * MainActivity's loading dialog, clears the loading flag and requests a redraw.
 */
package com.veltebex.android.pianostarlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileOutputStream;

final class SoundLoader implements Runnable {
    final PlayView playView;

    private final MainActivity activity;

    SoundLoader(PlayView v, MainActivity activity) {
        this.playView = v;
        this.activity = activity;
    }

    @Override
    public final void run() {

        try {
            String filename;
            int i;
            FileOutputStream fos;
            boolean changed = false;

            // Cleared at the start, so only a failure during this run leaves it true.
            playView.soundError = false;
            Context context = playView.getContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            try {
                // Stored as a string with default "1"; a value that is not a number is logged and
                // leaves the current tone unchanged.
                int tone = Integer.parseInt(
                        prefs.getString(context.getText(R.string.setting_list_tone_key)
                                .toString(), "1"));

                if (tone != playView.tone) {
                    playView.tone = tone;
                    changed = true;
                }

            } catch (Throwable e) {
                Log.e(getClass().getName(), "Exception occurred", e);
            }

            boolean percussion = prefs.getBoolean(
                    context.getString(R.string.setting_check_percussion_key), false);

            if (percussion != playView.percussion) {
                playView.percussion = percussion;
                changed = true;
            }

            try {
                // Default "4"; a parse failure is logged and leaves the current octave unchanged.
                int baseOctave = Integer.parseInt(
                        prefs.getString(context.getText(R.string.setting_list_octave_key)
                                .toString(), "4"));

                if (baseOctave != playView.baseOctave) {
                    playView.baseOctave = baseOctave;
                    changed = true;
                }

            } catch (Throwable e) {
                Log.e(getClass().getName(), "Exception occurred", e);
            }

            // A requested realign forces a rebuild. The score style is read only when no realign
            // is pending and nothing is loaded yet, so it is not reapplied to a loaded song.
            if (playView.needsRealign) {
                changed = true;
            } else if (!playView.loaded) {
                playView.realTime = prefs.getBoolean(
                        context.getString(R.string.setting_check_scorestyle_key), true);
            }

            if (changed || playView.soundPool == null) {
                playView.resetPlayback();
                playView.releaseSounds();
                // Up to 14 sounds can play at once; old playback is reset and the old pool
                // released before the new pool is made.
                playView.soundPool = new SoundPool(14, AudioManager.STREAM_MUSIC, 0);

                try {
                    fos = null;
                    // One sound per entry of octaveMap; index i names the file and also indexes
                    // soundIds.
                    byte[] octaveMap = PlayView.noteNumbersForOctave(playView.baseOctave);

                    // The static template is patched in place, so the edits carry over to later
                    // runs. The percussion branch leaves byte 62 as the last non-percussion run
                    // wrote it.
                    if (!playView.percussion) {
                        PlayView.midiTemplateBytes[64] = (byte) 0x90;
                        PlayView.midiTemplateBytes[100] = (byte) 0x90;
                        PlayView.midiTemplateBytes[68] = (byte) 0xb0;
                        PlayView.midiTemplateBytes[62] = (byte) (playView.tone - 1);
                    } else {
                        PlayView.midiTemplateBytes[64] = (byte) 0x99;
                        PlayView.midiTemplateBytes[100] = (byte) 0x99;
                        PlayView.midiTemplateBytes[68] = (byte) 0xb9;
                    }

                    for (i = 0; i < octaveMap.length; i++) {
                        // Only the two note bytes change per note: i = 3 writes octaveMap[3] at
                        // offsets 65 and 101 and produces midi3.mid.
                        PlayView.midiTemplateBytes[65] = octaveMap[i];
                        PlayView.midiTemplateBytes[101] = octaveMap[i];
                        filename = "midi" + i + ".mid";

                        // The stream is closed in finally even if write fails; close errors are
                        // ignored, and a write error still reaches the outer catch.
                        try {
                            fos = playView.getContext().openFileOutput(filename,
                                    Context.MODE_PRIVATE);
                            fos.write(PlayView.midiTemplateBytes);
                        } finally {

                            if (fos != null) {

                                try {
                                    fos.close();
                                    fos = null;
                                } catch (Throwable e) {
                                    fos = null;
                                }
                            }
                        }

                        // If the pool was cleared while notes were being built, run stops here and
                        // goes straight to the finally block.
                        if (playView.soundPool != null) {
                            playView.soundIds[i] =
                                    playView.soundPool.load(playView.getContext()
                                            .getFileStreamPath(filename)
                                            .getAbsolutePath(), 1);
                            // The temporary file is deleted right after load is called, so no
                            // midiN.mid file remains in private storage.
                            playView.getContext().getFileStreamPath(filename).delete();
                        } else {
                            return;
                        }
                    }
                } catch (Throwable e) {
                    // A failure while building sounds is logged, marks soundError and sends an
                    // empty message to the view's handler; the rest of run continues with whatever
                    // sounds were loaded.
                    Log.e(getClass().getName(), "Exception occurred", e);
                    playView.soundError = true;
                    playView.handler.sendMessage(new Message());
                }
            }

            // With no song yet, the first music, id 0, is loaded.
            if (playView.song == null) {
                playView.musicId = 0;
                playView.loadMusic(playView.musicId);
            }

            // All keys are marked released and touches dropped, so nothing stays held across the
            // reload.
            for (i = 0; i < playView.keyPlaying.length; i++) {
                playView.keyPlaying[i] = false;
            }

            playView.activeTouches.clear();
            playView.needsRealign = false;
        } finally {

            // Without a sound pool the loading is left unfinished and any error is dropped
            if (playView.soundPool == null) {
                return;
            }

            // Reached only with a pool present: the dialog is dismissed and loading is marked
            // done.
            activity.dismissLoadingDialog();
            playView.loading = false;

            if (playView.soundPool == null) {
                activity.finish();
                return;
            }

            // postInvalidate, unlike invalidate, can request the redraw from whatever thread runs
            // this.
            playView.postInvalidate();
        }
    }
}
