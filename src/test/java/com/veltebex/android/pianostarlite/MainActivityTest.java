/*
 * Robolectric tests that drive MainActivity and its PlayView on a fixed landscape screen. start()
 * builds the activity through its lifecycle and joins the loading thread. Each test then clicks
 * buttons, sends touch events placed from the keyboard layout, or moves the lifecycle, and checks
 * PlayView's fields, the SoundPool shadow's played paths and the button images. Work posted to the
 * main looper runs only when idle() drains it, so helpers call it after each action. Playback
 * tests set a high BPM and join the timer and redraw threads, and storage tests write files from
 * the Midi helper into MainActivity.musicPath.
 */
package com.veltebex.android.pianostarlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veltebex.android.ui.NaviBarImageToggleButton;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The qualifiers fix an 800×600 dp landscape screen, so the view sizes, and with them the key
 * points that at() computes, are the same in each run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp-land")
public class MainActivityTest {

    /**
     * Platform drawable ids that image() compares against: PLAY and AUTO_PLAY are each button's
     * idle image, and PAUSE is shown while that button's playback runs.
     */
    private static final int PLAY = android.R.drawable.ic_media_play;
    private static final int PAUSE = android.R.drawable.ic_media_pause;
    private static final int AUTO_PLAY = android.R.drawable.ic_media_ff;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PlayView view;

    /**
     * Robolectric's paused main looper leaves posted work waiting; this runs all of it now, so
     * dialogs and image changes appear before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds MainActivity through its lifecycle and waits for the sounds and the first song. */
    private void start() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible, so the views are
        // laid out before at() reads their sizes.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = activity.playView;
        awaitLoad();
    }

    private void awaitLoad() throws InterruptedException {
        // Joining the loader first, then idling, lets the UI work that follows loading run before
        // any assertion.
        view.loadThread.join();
        idle();
    }

    /** Waits for the playback threads to end. */
    private void awaitPlayback() throws Exception {
        // These threads are private fields of PlayView, so they are read by reflection. A null
        // field means that thread was never started, and there is nothing to wait for.
        for (String name : new String[] {"timerThread", "redrawThread"}) {
            Field field = PlayView.class.getDeclaredField(name);
            field.setAccessible(true);
            Thread thread = (Thread) field.get(view);
            if (thread != null) {
                // The 20 s limit keeps a stuck playback from hanging the run; the assertions that
                // follow then fail instead.
                thread.join(20000);
            }
        }
        idle();
    }

    private static AlertDialog dialog() {
        // The most recently built alert dialog, which is the one a click just opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The last shown dialog with the given message; the loading dialog may stand after it. */
    private AlertDialog dialogSaying(int message) {
        // The scan runs to the end so the last match wins: shown dialogs add up across repeated
        // start() calls in one test.
        AlertDialog found = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && text(message).equals(shadowOf((AlertDialog) shown).getMessage())) {
                found = (AlertDialog) shown;
            }
        }
        // Fails when no dialog matched or when the match is no longer showing.
        assertTrue("no dialog says " + text(message), found != null && found.isShowing());
        return found;
    }

    private static void click(AlertDialog dialog, int button) {
        // Clicks one of the dialog's buttons and then runs whatever the click posted.
        dialog.getButton(button).performClick();
        idle();
    }

    private static int image(ImageButton button) {
        // Compares images as resource ids, so it works only for drawables created from a resource.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private void clickButton(int id) {
        // Clicks a view of the activity by id, then drains the looper as click() does.
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        // Resolves a string resource through the application.
        return app.getString(id);
    }

    /** A point on the given key, found from the view's size as the layout splits it. */
    private float[] at(int key) {
        // Width and height come from the laid-out view, so start() must have run first.
        int width = view.getWidth();
        int height = view.getHeight();
        // The keyboard is eight lower key columns of width unit, taken from the width after a
        // share of 32/1280 is removed. For a width of 1280 that share is 32 px, so unit = 1248 / 8
        // = 156.
        int unit = (width - (int) Math.ceil(32f * width / 1280f)) / 8;
        // In this table a digit gives the lower column of a key, and '-' marks a key that sits
        // only in the upper row. For example, key 5 maps to '3', giving x = 3·unit + unit/4 and a
        // point 4 px above the bottom.
        char lower = "0-1-23-4-5-67-".charAt(key);
        if (lower != '-') {
            return new float[] {unit * (lower - '0') + unit / 4f, height - 4};
        }
        // Upper keys read their column from the second table: key 6 gives '3', so x = 3·unit +
        // 3·unit/4 and y is 4 px below the middle.
        int column = "-0-1--3-4-5--7".charAt(key) - '0';
        return new float[] {unit * column + unit * 3 / 4f, height - height / 2 + 4};
    }

    private void touch(int action, float x, float y) {
        // A single-pointer event sent straight to onTouchEvent, with no dispatch through the
        // window.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void touch(int action, float[] point) {
        touch(action, point[0], point[1]);
    }

    private void twoFingers(int action, float[] first, float[] second) {
        // Builds a two-pointer event with pointer ids 0 and 1, at the two given points.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = (i == 0 ? first : second)[0];
            points[i].y = (i == 0 ? first : second)[1];
        }
        // OR-ing in index 1 marks the second finger as the one going down or up. The trailing
        // arguments (meta state, button state, precision, device, edge flags, source and flags)
        // are neutral.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                2, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void press(int key) {
        // A full tap, so the key is released again afterwards.
        touch(MotionEvent.ACTION_DOWN, at(key));
        touch(MotionEvent.ACTION_UP, at(key));
    }

    /** The key that a touch at the point sounds, or -1. */
    private int keyUnder(float x, float y) {
        // The key is read while the touch is still down. If several keys were playing, the highest
        // index wins, and the cancel that follows releases it so the next probe starts clear.
        touch(MotionEvent.ACTION_DOWN, x, y);
        int key = -1;
        for (int i = 0; i < 14; i++) {
            if (view.keyPlaying[i]) {
                key = i;
            }
        }
        touch(MotionEvent.ACTION_CANCEL, x, y);
        return key;
    }

    private String path(int key) {
        // Key k's sound is the app file midik.mid; for example, key 3 uses midi3.mid.
        return activity.getFileStreamPath("midi" + key + ".mid").getAbsolutePath();
    }

    private boolean played(int key) {
        // True when the SoundPool shadow has played that key's file.
        return shadowOf(view.soundPool).wasPathPlayed(path(key));
    }

    private MidiNote note(int index) {
        // The loaded track's note at that position, in play order.
        return view.track.notes.get(index);
    }

    @Test
    public void startLoadsTheKeySoundsAndTheFirstSong() throws Exception {
        start();
        // Every key must have a non-zero sound id after loading.
        for (int soundId : view.soundIds) {
            assertNotEquals(0, soundId);
        }
        // The first bundled song has 14 notes and begins on MIDI note 60.
        assertEquals(14, view.noteCount);
        assertEquals(60, note(0).noteNumber);
        // The loading dialog must be gone and the loading flag clear once start() returns.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(view.loading);
    }

    @Test
    public void withoutTheNetworkPermissionsTheErrorDialogEndsTheActivity() throws Exception {
        // Each pass keeps only one of the two network permissions in the requested list, so the
        // other one is missing.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        for (String granted : new String[] {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE}) {
            info.requestedPermissions = new String[] {granted};
            start();
            // dialogSaying is used because the loading dialog may be the latest one shown; OK on
            // the error must finish the activity.
            click(dialogSaying(R.string.unjust_permission_error), AlertDialog.BUTTON_POSITIVE);
            assertTrue(activity.isFinishing());
            // Without the permissions, no ad view was made.
            assertNull(activity.adView);
        }
    }

    @Test
    public void touchesPlayTheKeysUnderThem() throws Exception {
        start();
        touch(MotionEvent.ACTION_DOWN, at(0));
        assertTrue(view.keyPlaying[0]);
        assertTrue(played(0));
        // Sliding onto another key stops the first.
        touch(MotionEvent.ACTION_MOVE, at(2));
        assertFalse(view.keyPlaying[0]);
        assertTrue(view.keyPlaying[2] && played(2));
        // A second finger plays a second key, and lifting it stops that one alone.
        twoFingers(MotionEvent.ACTION_POINTER_DOWN, at(2), at(3));
        assertTrue(view.keyPlaying[3] && played(3));
        twoFingers(MotionEvent.ACTION_POINTER_UP, at(2), at(3));
        assertFalse(view.keyPlaying[3]);
        assertTrue(view.keyPlaying[2]);
        touch(MotionEvent.ACTION_UP, at(2));
        assertFalse(view.keyPlaying[2]);
        // A touch above the keyboard plays nothing.
        touch(MotionEvent.ACTION_DOWN, at(0)[0], 5);
        // A new boolean[14] is all false, so no key may be playing.
        assertArrayEquals(new boolean[14], view.keyPlaying);
    }

    @Test
    public void keyRowSplitsIntoUpperAndLowerHalves() throws Exception {
        start();
        // Keys 0 and 2 lie in neighbouring lower columns at the same offset, so their x distance
        // gives back the unit.
        int unit = (int) (at(2)[0] - at(0)[0]);
        // The upper y comes from an upper key and the lower y from a lower key, so each probe
        // lands in the intended row.
        float upper = at(1)[1];
        float lower = at(0)[1];
        // In the upper row, key 1 sounds at 0.25 and 1.25 units, and key 3 at 1.75 and 2.25 units.
        // Between 2.75 and 3.25 units no key sounds, and key 13 sounds at 7.75 units.
        assertEquals(1, keyUnder(unit / 4f, upper));
        assertEquals(1, keyUnder(unit * 1.25f, upper));
        assertEquals(3, keyUnder(unit * 1.75f, upper));
        assertEquals(3, keyUnder(unit * 2.25f, upper));
        assertEquals(-1, keyUnder(unit * 2.75f, upper));
        assertEquals(-1, keyUnder(unit * 3.25f, upper));
        assertEquals(13, keyUnder(unit * 7.75f, upper));
        // In the lower row, 7.5 units is key 12, and 8.5 units lies past the eighth column and
        // sounds nothing.
        assertEquals(12, keyUnder(unit * 7.5f, lower));
        assertEquals(-1, keyUnder(unit * 8.5f, lower));
    }

    @Test
    public void playAlongRunsToTheEndAtTheTempoAndRewinds() throws Exception {
        start();
        // At 1200 BPM a beat lasts 60000 / 1200 = 50 ms.
        view.setBpm(1200);
        long begin = System.currentTimeMillis();
        activity.playButton.performClick();
        // The image changes straight away, without idling, because showRunning sets it inside the
        // click.
        assertEquals(PAUSE, image(activity.playButton));
        awaitPlayback();
        // A one-second lead-in, then 16 beats of 50 ms.
        long took = System.currentTimeMillis() - begin;
        // Lead-in plus beats give 1000 + 16 × 50 = 1800 ms. The lower bound of 1750 leaves slack,
        // and 6000 allows for slow machines.
        assertTrue("took " + took, took >= 1750 && took < 6000);
        assertTrue(view.stopped);
        assertFalse(view.playing);
        assertEquals(0, view.currentIndex);
        assertEquals(PLAY, image(activity.playButton));

        // Two clicks with no idle in between: afterwards stopped must be true, playing still true,
        // and the button must show its idle image.
        activity.playButton.performClick();
        activity.playButton.performClick();
        idle();
        assertTrue(view.stopped);
        assertTrue(view.playing);
        assertEquals(PLAY, image(activity.playButton));
    }

    @Test
    public void stepModeWaitsForTheGuidedKey() throws Exception {
        // With the score-style preference off, PlayView loads in step mode, with realTime false.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(text(R.string.setting_check_scorestyle_key), false).commit();
        start();
        assertFalse(view.realTime);
        activity.playButton.performClick();
        // Key 2 is not the first note's key, so currentIndex must stay at 0.
        press(2);
        assertEquals(0, view.currentIndex);
        // Each correct key moves currentIndex on by exactly one. After the last note the run ends,
        // rewinds to 0 and brings back the play image.
        for (int i = 0; i < view.noteCount; i++) {
            assertEquals(i, view.currentIndex);
            press(note(i).soundIndex);
        }
        idle();
        assertEquals(PLAY, image(activity.playButton));
        assertEquals(0, view.currentIndex);
        assertTrue(view.stopped);
        assertFalse(view.playing);

        // Dragging the score down moves on by a note (120 px a beat), dragging it up goes back.
        activity.playButton.performClick();
        // y = 5 is above the keyboard, so the gesture drags the score instead of sounding a key.
        // 130 px down moves one note on, not two.
        touch(MotionEvent.ACTION_DOWN, 10, 5);
        touch(MotionEvent.ACTION_MOVE, 10, 135);
        touch(MotionEvent.ACTION_UP, 10, 135);
        assertEquals(1, view.currentIndex);
        touch(MotionEvent.ACTION_DOWN, 10, 135);
        touch(MotionEvent.ACTION_MOVE, 10, 5);
        assertEquals(0, view.currentIndex);
    }

    @Test
    public void autoPlayPlaysTheSongsNotes() throws Exception {
        start();
        view.setBpm(1200);
        activity.autoPlayButton.performClick();
        assertEquals(PAUSE, image(activity.autoPlayButton));
        awaitPlayback();
        // Counts how often each key should sound from the song's notes, then compares that with
        // how often the SoundPool shadow played each key's file.
        int[] expected = new int[14];
        for (int i = 0; i < view.noteCount; i++) {
            expected[note(i).soundIndex]++;
        }
        int[] played = new int[14];
        for (int key = 0; key < 14; key++) {
            played[key] = shadowOf(view.soundPool).getPathPlaybacks(path(key)).size();
        }
        assertArrayEquals(expected, played);
        assertTrue(view.stopped);
        assertEquals(0, view.currentIndex);
        // After the run ends, the auto-play button shows its idle image again.
        assertEquals(AUTO_PLAY, image(activity.autoPlayButton));
    }

    @Test
    public void stopEndsPlaybackAndRewinds() throws Exception {
        start();
        // At 600 BPM a beat lasts 100 ms. The loop polls every 10 ms for up to 500 × 10 ms = 5 s
        // until auto play reaches the third note.
        view.setBpm(600);
        activity.autoPlayButton.performClick();
        for (int i = 0; i < 500 && view.currentIndex < 2; i++) {
            Thread.sleep(10);
        }
        assertTrue(view.currentIndex >= 2);
        // Stopping mid-run must stop, rewind, and show the auto-play idle image once clickButton's
        // idle() has run the posted update.
        clickButton(R.id.stop_button);
        assertTrue(view.stopped);
        assertFalse(view.playing);
        assertEquals(0, view.currentIndex);
        assertEquals(AUTO_PLAY, image(activity.autoPlayButton));
    }

    @Test
    public void tempoDialogSetsTheTempoOnOkOnly() throws Exception {
        start();
        clickButton(R.id.tempo_button);
        AlertDialog dialog = dialog();
        SeekBar bar = dialog.findViewById(R.id.seekbar_tempo);
        TextView label = dialog.findViewById(R.id.text_tempo_value);
        // The dialog opens at 120 BPM, and one DPAD_RIGHT step moves the label to 130.
        assertEquals("120", label.getText().toString());
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("130", label.getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(130, view.bpm);
        // 461 equals 60000 / 130 in integer arithmetic, which is 461.5 cut down.
        assertEquals(461, view.msPerTick);

        clickButton(R.id.tempo_button);
        dialog = dialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar_tempo)).onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // Cancel after moving the bar left leaves the tempo at 130.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(130, view.bpm);
    }

    private ListView openSongList() {
        // Item 0 of the music-type list leads to the bundled song list, whose single-choice
        // ListView is returned.
        clickButton(R.id.music_button);
        ((ListView) dialog().findViewById(R.id.list_nochoice)).performItemClick(null, 0, 0);
        idle();
        return dialog().findViewById(R.id.list_singlechoice);
    }

    @Test
    public void choosingABundledSongLoadsItAndRebuildsTheSounds() throws Exception {
        start();
        SoundPool before = view.soundPool;
        ListView songs = openSongList();
        // The song now loaded is the one preselected in the list.
        assertEquals(0, songs.getCheckedItemPosition());
        songs.setItemChecked(1, true);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        awaitLoad();
        assertEquals(1, view.musicId);
        assertEquals(15, view.noteCount);
        // Changing the song builds a new SoundPool.
        assertNotSame(before, view.soundPool);

        // The playing song again reloads nothing.
        MidiFile song = view.song;
        Thread loader = view.loadThread;
        assertEquals(1, openSongList().getCheckedItemPosition());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertSame(song, view.song);
        // The same song object and the same loader thread show that no new load started.
        assertSame(loader, view.loadThread);

        // Cancel goes back to the type list.
        openSongList();
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(dialog().isShowing());
        assertTrue(dialog().findViewById(R.id.list_nochoice) != null);
    }

    @Test
    public void freeVersionRefusesStorageSongsWithANotice() throws Exception {
        start();
        clickButton(R.id.music_button);
        ((ListView) dialog().findViewById(R.id.list_nochoice)).performItemClick(null, 1, 1);
        idle();
        assertEquals(text(R.string.alert_for_free_cantuse_message), shadowOf(dialog()).getMessage());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog().findViewById(R.id.list_nochoice) != null);
        // The song source stays the bundled resources.
        assertTrue(view.fromResource);
    }

    @Test
    public void storageSongsAreListedAndLoaded() throws Exception {
        start();
        // musicPath is static, so the files are written before the dialog that lists them is
        // opened.
        File dir = new File(MainActivity.musicPath);
        dir.mkdirs();
        Files.write(new File(dir, "a.mid").toPath(), Midi.song(120, 62, 64));
        Files.write(new File(dir, "b.mid").toPath(), Midi.song(120, 65, 67, 69));
        // The .txt file must be left out: only the two .mid files are listed.
        Files.write(new File(dir, "notes.txt").toPath(), new byte[] {1});

        // Opens the storage file list directly, without going through the type dialog.
        activity.showChoiceDialog(13);
        ListView files = dialog().findViewById(R.id.list_singlechoice);
        assertEquals(2, files.getAdapter().getCount());
        // Checking item 1 loads b.mid, so a.mid is listed first.
        files.setItemChecked(1, true);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        awaitLoad();
        assertFalse(view.fromResource);
        // filePath holds the file's name, not its full path.
        assertEquals("b.mid", view.filePath);
        assertEquals(3, view.noteCount);
        assertEquals(65, note(0).noteNumber);

        // A file that is not MIDI shows the error, whose OK ends the activity.
        Files.write(new File(dir, "c.mid").toPath(), "not MIDI".getBytes());
        activity.showChoiceDialog(13);
        files = dialog().findViewById(R.id.list_singlechoice);
        // The new c.mid is listed third, after a.mid and b.mid.
        files.setItemChecked(2, true);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        awaitLoad();
        click(dialogSaying(R.string.midi_file_error_dialog_description), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsRebuildTheSoundsAndApplyTheScoreStyleOnReturn() throws Exception {
        start();
        clickButton(R.id.settings_button);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // The settings screen holds four preferences.
        assertEquals(4, settings.getPreferenceScreen().getPreferenceCount());
        ((ListPreference) settings.findPreference(text(R.string.setting_list_tone_key))).setValue("41");
        ((ListPreference) settings.findPreference(text(R.string.setting_list_octave_key))).setValue("5");
        ((CheckBoxPreference) settings.findPreference(text(R.string.setting_check_scorestyle_key))).setChecked(false);
        // Taking the activity through pause, stop, restart, start and resume acts as the return
        // from settings, and it reloads the sounds.
        controller.pause().stop().restart().start().resume();
        awaitLoad();
        // After the return, byte 62 of the template holds 40 for tone "41", byte 64 is 0x90 (a
        // MIDI note-on on channel 1), and byte 65 holds 85 for octave "5".
        assertEquals(40, PlayView.midiTemplateBytes[62]);
        assertEquals((byte) 0x90, PlayView.midiTemplateBytes[64]);
        assertEquals(85, PlayView.midiTemplateBytes[65]);
        assertEquals(5, view.baseOctave);
        // With score style unchecked, the reload switches to step mode.
        assertFalse(view.realTime);

        ((CheckBoxPreference) settings.findPreference(text(R.string.setting_check_percussion_key))).setChecked(true);
        SoundPool before = view.soundPool;
        // attach() rebuilds the sounds without a lifecycle pass. With percussion on, the status
        // bytes move to MIDI channel 10: 0x99 is a note-on there and 0xb9 a controller change.
        view.attach(activity);
        awaitLoad();
        assertNotSame(before, view.soundPool);
        assertEquals((byte) 0x99, PlayView.midiTemplateBytes[64]);
        assertEquals((byte) 0x99, PlayView.midiTemplateBytes[100]);
        assertEquals((byte) 0xb9, PlayView.midiTemplateBytes[68]);
    }

    @Test
    public void keyboardWidthIsDraggedStoredAndRestored() throws Exception {
        start();
        NaviBarImageToggleButton ratio = activity.findViewById(R.id.ratio_w_button);
        // The scale before any drag is the full width.
        float full = view.getScale();
        ratio.performClick();
        assertTrue(ratio.isChecked());
        touch(MotionEvent.ACTION_DOWN, 400, 50);
        // A drag 1280 px to the right cannot widen the keyboard beyond full.
        touch(MotionEvent.ACTION_MOVE, 400 + 1280, 50);
        assertEquals(full, view.getScale(), 0.001f);
        // A point 320 px left of the press must give full − 0.25, that is 320 / 1280 of the scale.
        touch(MotionEvent.ACTION_MOVE, 400 - 320, 50);
        assertEquals(full - 0.25f, view.getScale(), 0.001f);
        // Dragging in width mode must sound no key.
        assertArrayEquals(new boolean[14], view.keyPlaying);
        // Switching the mode off is what stores the width.
        ratio.performClick();
        assertFalse(ratio.isChecked());

        // A fresh MainActivity must read the stored scale back.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.playView.loadThread.join();
        assertEquals(full - 0.25f, again.playView.getScale(), 0.001f);
    }

    @Test
    public void helpButtonShowsTheHelp() throws Exception {
        start();
        clickButton(R.id.help_button);
        assertEquals(text(R.string.help_text), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void volumeKeysChangeTheMusicVolumeWithinItsRange() throws Exception {
        start();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The settings screen must handle the volume keys in the same way.
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (Activity screen : new Activity[] {activity, settings}) {
            // From max − 1, two VOLUME_UP presses reach max and stay there; each press must be
            // reported as handled.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
            for (int i = 0; i < 2; i++) {
                assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
                assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
            // From 1, two VOLUME_DOWN presses reach 0 and stay there.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
            for (int i = 0; i < 2; i++) {
                assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
                assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
    }

    @Test
    public void failedAdHidesTheRoomOnlyWhileNoAdWasReceived() throws Exception {
        start();
        View room = activity.findViewById(R.id.adsview1);
        // In this setup an ad counts as received after start.
        assertTrue(activity.adReceived);
        assertEquals(View.VISIBLE, room.getVisibility());
        // A failure after an ad has been received must keep the room.
        activity.onFailedToReceiveAd();
        idle();
        assertEquals(View.VISIBLE, room.getVisibility());

        // With no ad received, a failure hides both the room and the ad view, and a later received
        // ad shows both again.
        activity.adReceived = false;
        activity.onFailedToReceiveAd();
        idle();
        assertEquals(View.GONE, room.getVisibility());
        assertEquals(View.GONE, activity.adView.getVisibility());
        activity.onReceiveAd();
        idle();
        assertEquals(View.VISIBLE, room.getVisibility());
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
    }

    @Test
    public void leavingStopsPlaybackAndReleasesTheSoundsComingBackRebuildsThem() throws Exception {
        start();
        activity.autoPlayButton.performClick();
        // Pausing must stop the running auto play.
        controller.pause();
        assertTrue(view.stopped);
        controller.stop();
        // Stopping releases the SoundPool, and coming back must build a new one.
        assertNull(view.soundPool);
        controller.restart().start().resume();
        awaitLoad();
        assertNotNull(view.soundPool);
    }

    @Test
    public void notesOutsideTheKeyboardWrapOntoIt() throws Exception {
        start();
        File dir = new File(MainActivity.musicPath);
        dir.mkdirs();
        Files.write(new File(dir, "wide.mid").toPath(), Midi.song(120, 72, 62, 75, 59, 48, 73));
        // loadFile runs on the test thread, and its results are read straight after, with no wait.
        view.loadFile("wide.mid");
        // The first note above C or C sharp places the keyboard: 62 gives octave 4, from note 60.
        assertEquals(4, view.baseOctave);
        int[] keys = new int[view.noteCount];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = note(i).soundIndex;
        }
        // With the keyboard starting at note 60, notes shift by whole octaves into keys 0–13. 72 →
        // 12 and 62 → 2; 75 → 15 − 12 = 3; 59 → −1 + 12 = 11; 48 → −12 + 12 = 0; and 73 stays at
        // 13.
        assertArrayEquals(new int[] {12, 2, 3, 11, 0, 13}, keys);
    }

    @Test
    public void playbackTasksWaitTheGapsAndLengthsAtTheTempo() throws Exception {
        start();
        File dir = new File(MainActivity.musicPath);
        dir.mkdirs();
        // A gap of half a beat and a beat-long note, then half a beat's note.
        Files.write(new File(dir, "gaps.mid").toPath(), Midi.file(1, 480, Midi.conductor(120),
                Midi.track(0x81, 0x70, 0x90, 60, 100, 0x83, 0x60, 0x80, 60, 0,
                        0, 0x90, 62, 100, 0x81, 0x70, 0x80, 62, 0, 0, 0xff, 0x2f, 0)));
        view.loadFile("gaps.mid");
        view.setBpm(600);
        // 100 equals 60000 / 600, the same relation as 461 for 130 BPM.
        assertEquals(100, view.msPerTick);
        // Each task runs on the test thread, and each must finish stopped and rewound.
        for (Runnable task : new Runnable[] {new SilentPlaybackTask(view), new SoundPlaybackTask(view)}) {
            // Without the lead-in: 50 + 100 + 50 ms.
            view.leadInDone = true;
            // stopped is cleared so the task's loop runs instead of ending at once.
            view.stopped = false;
            long begin = System.currentTimeMillis();
            task.run();
            long took = System.currentTimeMillis() - begin;
            // 195 ms leaves 5 ms of slack below the 200 ms expected.
            assertTrue("took " + took, took >= 195 && took < 900);
            assertTrue(view.stopped);
            assertEquals(0, view.currentIndex);
        }
    }

    @Test
    public void soundAndFileErrorsShowDialogsWhoseOkEndsTheActivity() throws Exception {
        // A directory at the path of key 0's sound file keeps that file from being written, so
        // start() must show the sound-file error.
        File blocked = app.getFileStreamPath("midi0.mid");
        blocked.mkdirs();
        start();
        click(dialogSaying(R.string.sound_file_access_error_dialog_description), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // With the block removed, the second start loads normally, and a file missing from
        // musicPath then gives the MIDI error.
        blocked.delete();
        start();
        view.loadFile("missing.mid");
        click(dialogSaying(R.string.midi_file_error_dialog_description), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
