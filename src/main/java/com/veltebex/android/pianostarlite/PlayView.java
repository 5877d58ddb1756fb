/*
 * Draws a 14-key keyboard in the lower half of the view and a score of note bars above it, plays a
 * SoundPool sample for each touched key, and runs step or timed playback of a parsed MIDI track.
 * loadMusic and loadFile read the song bytes, and parseSong builds a MidiFile from them, takes the
 * notes of track 1 and maps each note to one of the 14 keys through soundIndex. onMeasure calls
 * updateLayout, which sets the rectangles, scales and key columns that keyAt, handleTouch and
 * onDraw all read. play, autoPlay, stop, halt and pause change the shared flags stopped, playing,
 * autoPlayMode and resetRequested, start worker threads or join the timer thread, and onDraw draws
 * from those flags and from currentIndex. startLoop sets loading and starts a sound-loading
 * thread; while loading is true, drawing shows only black and touches are ignored.
 */
package com.veltebex.android.pianostarlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.veltebex.android.compat.touch.MultiTouch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 再生屏幕のView
 */
public class PlayView extends View {

    /** 組み込みのMIDIデータ */
    static final byte[] midiTemplateBytes = new byte[] {
            77, 84, 104, 100, 0, 0, 0, 6, 0, 1, 0, 2, 0, 120, 77, 84,
            114, 107, 0, 0, 0, 30, 0, -1, 3, 0, 0, -1, 81, 3, 7, -95,
            32, 0, -1, 88, 4, 4, 2, 24, 8, 0, -1, 89, 2, 0, 0, -125,
            96, -1, 47, 0, 77, 84, 114, 107, 0, 0, 0, 48, 0, -64, 1, 0,
            -112, 48, 100, 120, -80, 0, 0, 10, 32, 0, 20, 1, 0, 10, 7, 100,
            10, 10, 64, 10, 11, 127, 10, 64, 0, 10, 91, 40, 10, 93, 0, 10,
            94, 0, -123, 100, -112, 48, 0, -125, 96, -1, 47, 0};

    /**
     * Octave that places key 0 at MIDI note (baseOctave + 1) * 12; a value of 4 gives note 60. The
     * first parseSong keeps whatever value this already holds, and every later parseSong derives
     * it from the song's notes.
     */
    int baseOctave;

    /** 基本音のMidi番号 */
    private int baseNote;

    /**
     * True when no playback run is active. play and autoPlay clear it; stopThread sets it before
     * it joins timerThread.
     */
    protected boolean stopped = true;

    /**
     * Tempo taken from track 0 by parseSong, or set by setBpm; msPerTick is computed from it.
     */
    protected int bpm = 120;

    /**
     * When true, onDraw subtracts leadInMillis from the elapsed time, so the timed score starts
     * moving one second late and sits above its start position until then.
     */
    boolean leadIn = false;

    /** 音源読み込み用スレッド */
    protected Thread loadThread = null;

    /**
     * Started together with timerThread by play and autoPlay; stopThread waits only for
     * timerThread.
     */
    private Thread redrawThread;

    /**
     * The thread that stopThread joins. play and autoPlay start a new one only when this is null
     * or no longer alive.
     */
    private Thread timerThread;

    /**
     * Delay, in milliseconds, that leadIn subtracts from the elapsed play time in onDraw.
     */
    final long leadInMillis = 1000L;

    long gapEndTime;

    long noteStartTime;

    long lastAdvanceTime;

    /**
     * Holds roughly 60000 / bpm, the number of milliseconds in one beat, with truncation at each
     * integer step. With timeDivision 480 and bpm 100: 60000 / 480 = 125, 480 * 100 / 100 = 480,
     * then 125 * 480 / 100 = 600. onDraw divides elapsed milliseconds by it to get beats.
     */
    long msPerTick;

    /**
     * Ticks per beat (song.timeDivision). Every tick-to-pixel conversion divides by it.
     */
    long timeDivision;

    /**
     * Set by loadMusic after its read succeeds; 1 selects R.raw.music2 and any other value selects
     * R.raw.music1.
     */
    protected int musicId = 0;

    /**
     * Path relative to MainActivity.musicPath. loadFile stores it before reading, so it keeps its
     * value even when that read fails.
     */
    protected String filePath = null;

    /** アプリケーション付属のファイルを利用しているかどうか */
    protected boolean fromResource = true;

    /**
     * onDraw measures the elapsed time for the timed score from this moment.
     */
    long playStartTime;

    /**
     * While true, onDraw draws the score area and note bars; while false, it draws only the
     * keyboard and the pressed-key overlays.
     */
    boolean playing = false;

    private float defaultZoom = 14f;

    /**
     * Keyboard picture. Its intrinsic size is the base of scale, widthScale, heightScale and
     * maxScale, and onDraw stretches it into keyboardRect.
     */
    private Drawable keyboardImage;

    /**
     * Translucent backdrop at alpha 80, stretched to scoreRect each time the score is drawn.
     */
    private Drawable scoreAreaImage;

    /**
     * Top cap of a note bar for keys whose keyTypes entry is not the black-key type.
     */
    private Drawable scoreUpImage;

    /**
     * Body tile for white-key bars. onDraw stacks it in steps of upHeight pixels and clips the
     * last tile.
     */
    private Drawable scoreBodyImage;

    /**
     * Bottom cap of a white-key note bar.
     */
    private Drawable scoreDownImage;

    /**
     * Top cap used for black-key bars (keyTypes value 5).
     */
    private Drawable scoreUpImage2;

    /**
     * Body tile for black-key bars, drawn the same way as scoreBodyImage.
     */
    private Drawable scoreBodyImage2;

    /**
     * Bottom cap for black-key bars.
     */
    private Drawable scoreDownImage2;

    /**
     * Overlay drawn on each key whose keyPlaying flag is set, indexed by the key's keyTypes value
     * 0 to 5. onDraw also takes its size from these images when it draws pressedKeysAlt.
     */
    private Drawable[] pressedKeys = new Drawable[6];

    /**
     * Guide overlay drawn on the key that the score says comes next, indexed the same way as
     * pressedKeys.
     */
    private Drawable[] pressedKeysAlt = new Drawable[6];

    /**
     * Created on the first draw in ratio mode and centred on the view size at that moment; null
     * means it has not been created yet.
     */
    private Drawable ratioWidthIcon = null;

    /**
     * Created and centred together with ratioWidthIcon, with alpha 120.
     */
    private Drawable ratioFrame = null;

    /**
     * Width of the design coordinate space used by keyXPositions and keyOffsetsDesign;
     * horizontalScale is viewWidth divided by this.
     */
    private final int designWidth = 1280;

    /**
     * Design height, used only for the keyboard's first bounds before onDraw sets them to
     * keyboardRect.
     */
    private final int designHeight = 400;

    private final int keyWidthOne = 40;

    private final int keyWidthTwo = 40;

    private final int keyWidthThree = 80;

    private final int keyWidthFour = 80;

    private final int keyWidthFive = 120;

    private final int keyWidthSix = 32;

    /** 利用可能領域の全幅 */
    private int viewWidth = 0;

    /**
     * Half the view height. It is the keyboard's height, and keyboardRect spans from keyboardY to
     * 2 * keyboardY.
     */
    private int keyboardY = 0;

    /**
     * Y where the keyboard area begins (height - keyboardY). For a height of 801, keyboardY is 400
     * and this is 401. Touches below it play keys; the score is drawn above it.
     */
    private int keyboardTop;

    /**
     * Width of one of the 8 white-key columns that keyAt divides x by. With viewWidth 1280 and
     * scale 1: (1280 - 32) / 8 = 156.
     */
    private int keyUnit = 0;

    /**
     * One pixel below keyboardTop. keyAt measures y from here, and the key overlays are drawn from
     * here.
     */
    private int keyRowTop;

    /**
     * Maps design x coordinates to screen pixels; with viewWidth 640 it is 0.5, so design x 900
     * lands at 450.
     */
    private float horizontalScale = 1f;

    /** 画像原寸からの拡大率 */
    private float widthScale = 1f;

    /**
     * keyboardY divided by the keyboard image's intrinsic height. It scales the note images and
     * key overlays vertically.
     */
    private float heightScale = 1f;

    /**
     * Set by the first onMeasure. onDraw draws nothing but black before it, because the layout
     * fields are still zero.
     */
    private boolean measured = false;

    /**
     * Zoom of the keyboard image. 0 or less makes updateLayout fit the view width and store the
     * fitting value here; setScale changes it without a relayout.
     */
    private float scale = 0f;

    /**
     * Scale at which the keyboard image fills the view width; ratio-mode drags are clamped to it.
     */
    private float maxScale = 1f;

    /**
     * Keyboard area from y = keyboardY to 2 * keyboardY, with the width set by the current zoom.
     */
    private Rect keyboardRect = null;

    /**
     * Score area from the top of the view down to keyboardTop.
     */
    private Rect scoreRect = null;

    /**
     * While true, horizontal drags resize the keyboard instead of playing keys, and onDraw
     * overlays the ratio frame and icon.
     */
    private boolean ratioMode = false;

    /**
     * Overlay shape of each of the 14 keys, indexing pressedKeys and pressedKeysAlt. The value 5
     * marks a black key and also selects the second set of note-bar images.
     */
    private final int[] keyTypes = new int[] {0, 5, 1, 5, 2, 0, 5, 3, 5, 4, 5, 2, 0, 5};

    /**
     * Left edge of each key's overlay in design coordinates, scaled by horizontalScale when drawn.
     */
    private final int[] keyOffsetsDesign =
            new int[] {1, 91, 157, 278, 313, 468, 558, 623, 729, 779, 900, 934, 1090, 1180};

    /**
     * keyTypes value that selects the black-key note-bar images.
     */
    private final int blackKeyType = 5;

    /**
     * Maps a pointer id to its PianoKey, which holds the pointer's last position and key index.
     * handleTouch adds entries; up and cancel events remove them.
     */
    Hashtable<Integer, PianoKey> activeTouches = new Hashtable<Integer, PianoKey>();

    /**
     * Y of the first pointer at ACTION_DOWN. It is the base of the scroll delta, and it also gates
     * ACTION_POINTER_DOWN.
     */
    private int touchStartY;

    /**
     * Pixel drag kept between scrollNotes calls while the drag stays within the current note. It
     * is reset to 0 whenever currentIndex moves, and by play, autoPlay and halt.
     */
    private int scrollOffset = 0;

    /**
     * Left edge of each key's note bar in design coordinates, indexed by soundIndex and scaled by
     * horizontalScale.
     */
    private int[] keyXPositions =
            new int[] {8, 101, 194, 287, 377, 475, 567, 653, 737, 822, 909, 999, 1098, 1189};

    int tone = -1;

    boolean percussion = false;

    Handler handler = new SoundErrorHandler(this);

    /**
     * Makes the first parseSong keep the preset baseOctave; later calls derive it from the notes.
     */
    private boolean firstLoad = true;

    /**
     * Set by parseSong on every load after the first.
     */
    boolean needsRealign = false;

    /**
     * Set once parseSong has parsed and mapped a song without an exception.
     */
    protected boolean loaded = false;

    /**
     * While true, onDraw paints only the black background.
     */
    boolean soundError = false;

    /**
     * Set to null by releaseSounds. stopSounds checks for null; stopKey and the play call in
     * handleTouch expect a live pool.
     */
    SoundPool soundPool = null;

    /**
     * Sample id for each of the 14 keys, passed to SoundPool.play and unloaded by releaseSounds.
     */
    int[] soundIds = new int[14];

    /**
     * Stream id from the last SoundPool.play of each key; stopSounds skips entries still 0.
     */
    private int[] streamIds = new int[14];

    /** 鍵盤の状態 */
    boolean[] keyPlaying = new boolean[14];

    /**
     * True from construction and after startLoop. It blanks onDraw, makes onTouchEvent ignore
     * input, and makes pause release the sounds instead of stopping playback.
     */
    protected boolean loading = true;

    /**
     * Anti-aliased paint, used only for the white start line of the timed score.
     */
    private Paint paint;

    private int lastPressed = -1;

    private boolean seekPending = false;

    /**
     * Parsed song, set to null when a load or parse fails; setBpm reads its timeDivision.
     */
    MidiFile song = null;

    /**
     * Number of notes in track; the loops over notes stop before it.
     */
    int noteCount = 0;

    /**
     * Index of the lowest note drawn. In step mode it is also the note the player must press next;
     * stop, resetPlayback and the end of a step run put it back to 0.
     */
    int currentIndex = 0;

    /**
     * True for runs started by autoPlay and false for runs started by play. It decides which of
     * the two starts a press of play or autoPlay during a run will reset.
     */
    private boolean autoPlayMode = false;

    /**
     * When true, the timed score is drawn with offset 0, at its start position, and an upward drag
     * scrolls it. play, autoPlay, halt and pause set it; play, autoPlay and resetPlayback clear
     * it.
     */
    private boolean resetRequested = false;

    boolean leadInDone = false;

    /**
     * Set once an ACTION_MOVE above the keyboard starts a scroll. Later moves keep scrolling even
     * over the keys, until ACTION_UP clears it.
     */
    private boolean dragging = false;

    /**
     * True selects timed playback driven by the worker threads; false selects step mode, where
     * pressing the expected key moves on to the next note.
     */
    boolean realTime = true;

    /**
     * soundIndex of the note expected next in step mode; handleTouch compares each newly touched
     * key with it.
     */
    private int currentKey = -1;

    /**
     * Track 1 of the song, whose notes are drawn, stepped through and scrolled.
     */
    MidiTrack track;

    /**
     * X of the ACTION_DOWN that starts a ratio-mode resize drag.
     */
    private float touchStartX = 0f;

    /**
     * widthScale at the start of a resize drag; each move adds the drag distance to it.
     */
    private float startScale = 0f;

    /**
     * Loads every drawable once. The keyboard gets design bounds until onDraw sets them to
     * keyboardRect.
     */
    public PlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = context.getResources();
        this.keyboardImage = resources.getDrawable(R.drawable.keyboard);
        this.keyboardImage.setBounds(0, 0, this.designWidth, this.designHeight);
        this.pressedKeys[0] = resources.getDrawable(R.drawable.keydown0);
        this.pressedKeys[1] = resources.getDrawable(R.drawable.keydown1);
        this.pressedKeys[2] = resources.getDrawable(R.drawable.keydown2);
        this.pressedKeys[3] = resources.getDrawable(R.drawable.keydown3);
        this.pressedKeys[4] = resources.getDrawable(R.drawable.keydown4);
        this.pressedKeys[5] = resources.getDrawable(R.drawable.keydown5);
        this.pressedKeysAlt[0] = resources.getDrawable(R.drawable.keydown0_2);
        this.pressedKeysAlt[1] = resources.getDrawable(R.drawable.keydown1_2);
        this.pressedKeysAlt[2] = resources.getDrawable(R.drawable.keydown2_2);
        this.pressedKeysAlt[3] = resources.getDrawable(R.drawable.keydown3_2);
        this.pressedKeysAlt[4] = resources.getDrawable(R.drawable.keydown4_2);
        this.pressedKeysAlt[5] = resources.getDrawable(R.drawable.keydown5_2);

        // The loop stops before index 5, so the five shapes 0 to 4 get alpha 80 and the black-key
        // shape gets 120 below.
        for(int i = 0; i < this.pressedKeys.length - 1; ++i) {
            this.pressedKeys[i].setAlpha(80);
            this.pressedKeysAlt[i].setAlpha(80);
        }

        this.pressedKeys[5].setAlpha(120);
        this.pressedKeysAlt[5].setAlpha(120);
        this.scoreAreaImage = resources.getDrawable(R.drawable.score_area);
        // Intrinsic bounds hold only until onDraw stretches it to scoreRect.
        this.scoreAreaImage.setBounds(0, 0, this.scoreAreaImage.getIntrinsicWidth(), this.scoreAreaImage.getIntrinsicHeight());
        this.scoreAreaImage.setAlpha(80);
        this.scoreUpImage = resources.getDrawable(R.drawable.score_up);
        this.scoreBodyImage = resources.getDrawable(R.drawable.score_body);
        this.scoreDownImage = resources.getDrawable(R.drawable.score_down);
        this.scoreUpImage2 = resources.getDrawable(R.drawable.score_up_2);
        this.scoreBodyImage2 = resources.getDrawable(R.drawable.score_body_2);
        this.scoreDownImage2 = resources.getDrawable(R.drawable.score_down_2);
        // The same color onDraw clears with.
        this.setBackgroundColor(Color.BLACK);
        // Only the start line of the timed score uses this paint.
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    /**
     * Moves currentIndex through the notes as the finger drags over the score, at a fixed 120
     * pixels per beat. delta is the upward drag plus the carried scrollOffset. A downward drag
     * (delta < 0) walks forward and an upward one walks back, adding each note's length and gap
     * until the total passes delta. If the total passes at the current note, the drag only grows
     * scrollOffset; otherwise currentIndex jumps, scrollOffset resets, and currentKey becomes that
     * note's key.
     */
    private void scrollNotes(int startY, int currentY) {
        int delta = startY - currentY + this.scrollOffset;
        if(delta < 0) {
            int index = this.currentIndex;
            long distance = 0L;

            while(index < this.noteCount) {
                MidiNote note = this.track.notes.get(index);
                // Converts ticks to pixels at 120 per beat; endTick 240 with timeDivision 480
                // gives 240 * 100 / 480 = 50, then 50 * 120 / 100 = 60. Each note counts its
                // length and, when positive, its gap before it.
                distance -= note.endTick * 100L / this.timeDivision * 120L / 100L;
                if(note.tick > 0L) {
                    distance -= note.tick * 100L / this.timeDivision * 120L / 100L;
                }

                // With notes of 120 pixels and currentIndex at 0: delta -50 stays on note 0 and
                // carries -50 in scrollOffset; delta -200 first passes at -240, so currentIndex
                // becomes 1.
                if(delta > distance) {
                    if(index == this.currentIndex) {
                        this.scrollOffset += delta;
                    } else {
                        this.currentIndex = index;
                        this.scrollOffset = 0;
                        this.invalidate();
                        this.currentKey = note.soundIndex;
                    }
                    break;
                }

                // Reaching the last note without passing delta clamps currentIndex to it.
                if(index != this.noteCount - 1) {
                    ++index;
                    continue;
                }

                this.currentIndex = index;
                this.scrollOffset = 0;
                this.invalidate();
                this.currentKey = note.soundIndex;
                break;
            }

            // No offset is carried while sitting on the last note.
            if(this.currentIndex == this.noteCount - 1) {
                this.scrollOffset = 0;
            }
        } else if(delta > 0 && this.currentIndex > 0) {
            int index = this.currentIndex;
            long distance = 0L;

            while(index >= 0) {
                MidiNote note = this.track.notes.get(index);
                distance += note.endTick * 100L / this.timeDivision * 120L / 100L;
                if(note.tick > 0L) {
                    distance += note.tick * 100L / this.timeDivision * 120L / 100L;
                }

                if(delta < distance) {
                    if(index == this.currentIndex) {
                        this.scrollOffset += delta;
                    } else {
                        // Lands one note before the note where the total passed delta, and never
                        // below 0.
                        this.currentIndex = index - 1;
                        if(this.currentIndex < 0) {
                            this.currentIndex = 0;
                        }

                        this.scrollOffset = 0;
                        this.invalidate();
                        this.currentKey = note.soundIndex;
                    }
                    break;
                }

                if(index != 0) {
                    --index;
                    continue;
                }

                // Reaching note 0 without passing delta clamps currentIndex to 0.
                this.currentIndex = index;
                this.scrollOffset = 0;
                this.invalidate();
                this.currentKey = note.soundIndex;
                break;
            }

            // No offset is carried while sitting on the first note.
            if(this.currentIndex == 0) {
                this.scrollOffset = 0;
            }
        }

    }

    /**
     * Sets every layout field from the view size and a zoom. A zoom of 0 or less fits the keyboard
     * image to the full width; a positive zoom sets the keyboard width from the image's intrinsic
     * width. With height 800, keyboardY is 400, so the keyboard spans y 400 to 800 and the score
     * spans y 0 to 400.
     */
    private void updateLayout(int width, int height, float newScale) {
        if(newScale <= 0.0F) {
            this.viewWidth = width;
            this.keyboardY = height / 2;
            this.heightScale = (float)this.keyboardY / this.keyboardImage.getIntrinsicHeight();
            this.horizontalScale = (float)this.viewWidth / this.designWidth;
            this.widthScale = this.scale = (float)this.viewWidth / this.keyboardImage.getIntrinsicWidth();
        } else {
            this.keyboardY = height / 2;
            this.heightScale = (float)this.keyboardY / this.keyboardImage.getIntrinsicHeight();
            this.viewWidth = Math.round(newScale * this.keyboardImage.getIntrinsicWidth());
            this.horizontalScale = (float)this.viewWidth / this.designWidth;
            this.widthScale = newScale;
            this.scale = newScale;
        }

        // Scale at which the image spans the whole view width, whatever zoom is in use.
        this.maxScale = (float)width / this.keyboardImage.getIntrinsicWidth();
        this.keyboardRect = new Rect(0, this.keyboardY, this.viewWidth, this.keyboardY * 2);
        // Strips a scaled 32-pixel margin and splits what is left into 8 white-key columns.
        this.keyUnit = (this.viewWidth - (int)Math.ceil(32.0F * this.scale)) / 8;
        this.keyboardTop = height - this.keyboardY;
        this.scoreRect = new Rect(0, 0, this.viewWidth, this.keyboardTop);
        this.keyRowTop = this.keyboardTop + 1;
    }

    /**
     * Updates every pointer in the event. A pointer already tracked that has moved onto another
     * key stops the old key's sound first; a new pointer gets a PianoKey. sameKey is true only for
     * a tracked pointer that stayed on its key, so a held finger neither restarts its sound nor
     * counts as a new press in step mode.
     */
    private void handleTouch(MotionEvent event) {
        int count = MultiTouch.getPointerCount(event);

        for(int i = 0; i < count; ++i) {
            int pointerId = MultiTouch.getPointerId(event, i);
            PianoKey key = this.activeTouches.get(pointerId);
            boolean sameKey;
            if(key != null) {
                key.positionX = MultiTouch.getX(event, i);
                key.positionY = MultiTouch.getY(event, i);
                int index = this.keyAt((int)key.positionX, (int)key.positionY);
                if(index != key.index) {
                    if(key.index >= 0) {
                        this.stopKey(key.index);
                    }

                    key.index = index;
                    sameKey = false;
                } else {
                    sameKey = true;
                }
            } else {
                key = new PianoKey(this, MultiTouch.getX(event, i), MultiTouch.getY(event, i));
                this.activeTouches.put(pointerId, key);
                key.index = this.keyAt((int)key.positionX, (int)key.positionY);
                sameKey = false;
            }

            // keyAt returns -1 outside the keys, and then nothing plays.
            if(key.index >= 0) {
                if(!this.keyPlaying[key.index]) {
                    // Both volumes 1, priority 1, no loop, normal rate. soundPool must be loaded
                    // here; touches reach this method only while loading is false.
                    this.streamIds[key.index] = this.soundPool.play(this.soundIds[key.index], 1.0F, 1.0F, 1, 0, 1.0F);
                    this.keyPlaying[key.index] = true;
                }

                // ステップ再生中に正しい鍵盤が押されたら次の音へ進む
                if(!sameKey && !this.autoPlayMode && this.playing && !this.realTime && !this.stopped
                        && this.currentKey == key.index) {
                    // Each correct press moves the expected key on to the next note. After the
                    // last note, the step run ends, rewinds to note 0 and asks MainActivity to
                    // post its idle images.
                    if(this.currentIndex < this.noteCount - 1) {
                        ++this.currentIndex;
                        this.currentKey = this.track.notes.get(this.currentIndex).soundIndex;
                    } else {
                        this.stopped = true;
                        this.playing = false;
                        this.leadInDone = false;
                        this.currentIndex = 0;
                        ((MainActivity)this.getContext()).postIdleImages();
                    }
                }
            }
        }

    }

    /**
     * Parses the bytes, reads the tempo from track 0 and the notes from track 1, fixes the base
     * octave and maps every note to a key, then rewinds. Any Throwable, such as a parse failure,
     * fewer than two tracks or an empty note list on a later load, clears song and shows a dialog
     * that cannot be cancelled.
     */
    private void parseSong(byte[] data) {
        try {
            this.song = MidiParser.parseMidi(data);
            this.timeDivision = this.song.timeDivision;
            this.bpm = this.song.tracks.get(0).tempo;
            // With timeDivision 120 and bpm 120: 60000 / 120 = 500, 120 * 100 / 120 = 100, then
            // 500 * 100 / 100 = 500 milliseconds per beat.
            this.msPerTick = 60000 / this.song.timeDivision * (this.song.timeDivision * 100 / this.bpm) / 100;
            this.track = this.song.tracks.get(1);
            this.noteCount = this.track.notes.size();
            if(!this.firstLoad) {
                this.needsRealign = true;
                boolean found = false;

                for(int i = 0; i < this.noteCount; ++i) {
                    MidiNote note = this.track.notes.get(i);
                    // Takes the octave of the first note whose pitch class is above 1. For note
                    // 64: 64 % 12 = 4, so baseOctave = 64 / 12 - 1 = 4 and baseNote = 60. Note 61
                    // (class 1) is skipped.
                    if(note.noteNumber % 12 > 1) {
                        this.baseOctave = note.noteNumber / 12 - 1;
                        this.baseNote = (this.baseOctave + 1) * 12;
                        found = true;
                        break;
                    }
                }

                // When every note has pitch class 0 or 1, the first note sets the octave; note 61
                // gives baseOctave 4.
                if(!found) {
                    this.baseOctave = this.track.notes.get(0).noteNumber / 12 - 1;
                    this.baseNote = (this.baseOctave + 1) * 12;
                }
            } else {
                this.firstLoad = false;
                this.baseNote = (this.baseOctave + 1) * 12;
            }

            // 各音符を14個の鍵盤のどれかに割り当てる
            for(int i = 0; i < this.noteCount; ++i) {
                MidiNote note = this.track.notes.get(i);
                byte noteNumber = note.noteNumber;
                int length = this.streamIds.length;
                // Keeps indexes 0 to 13 and wraps the others by 12. With baseNote 60: note 76
                // gives 16, and 16 % 12 = 4; note 74 gives 14, and 14 % 12 = 2. Note 58 gives -2,
                // and -2 % 12 = -2, plus 12 is 10. Note 48 gives -12, and -12 % 12 = 0.
                int index = noteNumber - this.baseNote;
                if(index > length - 1) {
                    length -= 2;
                    index %= length;
                } else if(index < 0) {
                    index %= length - 2;
                    if(index < 0) {
                        length -= 2;
                        index += length;
                    }
                }

                note.soundIndex = index;
            }

            // Rewinds. resetPlayback below repeats this and also has MainActivity bring back the
            // idle images.
            this.currentIndex = 0;
            // Runs only when parsing and mapping finished without throwing.
            this.loaded = true;
            this.playing = false;
            this.resetPlayback();
        } catch (Throwable e) {
            Log.e(this.getClass().getName(), "Error occurred", e);
            this.song = null;
            AlertDialog dialog = new AlertDialog.Builder(this.getContext())
                    .setTitle(R.string.error_dialog_title)
                    .setMessage(R.string.midi_file_error_dialog_description)
                    .setPositiveButton(R.string.dialog_ok, new PlayExitClickListener(this))
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Reads the whole stream in 10240-byte chunks until read returns a negative count. The finally
     * block closes the stream even on that return path and ignores any error from close.
     */
    private static byte[] readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[10240];

            while(true) {
                int read = stream.read(buffer);
                if(read < 0) {
                    return output.toByteArray();
                }

                output.write(buffer, 0, read);
            }
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    /** 座標にある鍵盤の番号を返す（鍵盤がなければ-1） */
    private int keyAt(int x, int y) {
        // The upper half of the keyboard (offsetY up to keyboardY / 2) holds the black keys, which
        // straddle column edges; the lower half maps columns 0 to 7 to keys 0, 2, 4, 5, 7, 9, 11
        // and 12. With keyUnit 156, x = 200 lies in column 1 at offset 44, below 78, so it is key
        // 1; x = 250 is at offset 94, so it is key 3. Needs updateLayout to have run, or keyUnit
        // is 0 and the division fails.
        int key = 1;
        if(y >= this.keyboardTop) {
            int offsetY = y - this.keyRowTop;
            int column = x / this.keyUnit;
            // y equal to keyboardTop gives offsetY -1, which still counts as the upper row.
            if(offsetY <= this.keyboardY / 2) {
                switch(column) {
                    case 0:
                        return key;
                    case 1:
                        if(x - this.keyUnit * 1 >= this.keyUnit / 2) {
                            key = 3;
                        }
                        return key;
                    case 2:
                        if(x - this.keyUnit * 2 < this.keyUnit / 2) {
                            return 3;
                        }
                        break;
                    case 3:
                        if(x - this.keyUnit * 3 > this.keyUnit / 2) {
                            return 6;
                        }
                        break;
                    case 4:
                        return x - this.keyUnit * 4 < this.keyUnit / 2 ? 6 : 8;
                    case 5:
                        return x - this.keyUnit * 5 < this.keyUnit / 2 ? 8 : 10;
                    case 6:
                        if(x - this.keyUnit * 6 < this.keyUnit / 2) {
                            return 10;
                        }
                        break;
                    case 7:
                        if(x - this.keyUnit * 7 > this.keyUnit / 2) {
                            return 13;
                        }
                        break;
                    default:
                        break;
                }

                // Upper-row spots with no black key, and columns past 7, fall through to -1.
                key = -1;
            } else {
                switch(column) {
                    case 0:
                        key = 0;
                        break;
                    case 1:
                        key = 2;
                        break;
                    case 2:
                        key = 4;
                        break;
                    case 3:
                        key = 5;
                        break;
                    case 4:
                        key = 7;
                        break;
                    case 5:
                        key = 9;
                        break;
                    case 6:
                        key = 11;
                        break;
                    case 7:
                        key = 12;
                        break;
                    default:
                        key = -1;
                        break;
                }
            }
        } else {
            key = -1;
        }

        return key;
    }

    /**
     * Returns 14 consecutive MIDI numbers starting at (octave + 1) * 12, so octave 2 gives 36 to
     * 49. Octave 4, and every value with no case of its own, gets the default run starting at 60.
     * Each call builds a new array.
     */
    static byte[] noteNumbersForOctave(int octave) {
        byte[] notes;
        switch(octave) {
            case 0:
                notes = new byte[] {12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25};
                break;
            case 1:
                notes = new byte[] {24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37};
                break;
            case 2:
                notes = new byte[] {36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49};
                break;
            case 3:
                notes = new byte[] {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61};
                break;
            case 5:
                notes = new byte[] {72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85};
                break;
            case 6:
                notes = new byte[] {84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97};
                break;
            case 7:
                notes = new byte[] {96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109};
                break;
            case 8:
                notes = new byte[] {108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121};
                break;
            default:
                notes = new byte[] {60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73};
                break;
        }

        return notes;
    }

    /**
     * Stops the key's last stream and clears its pressed flag; soundPool must not be null.
     */
    private void stopKey(int index) {
        this.soundPool.stop(this.streamIds[index]);
        this.keyPlaying[index] = false;
    }

    /**
     * Sets stopped, then waits for timerThread to end, retrying after each interrupt. It returns
     * only once the thread has finished, so it must not run on timerThread itself, where join
     * would never return.
     */
    private void stopThread() {
        boolean waiting = true;
        this.stopped = true;
        if(this.timerThread != null) {
            while(waiting) {
                try {
                    this.timerThread.join();
                    waiting = false;
                } catch (InterruptedException e) {
                }
            }

            this.timerThread = null;
        }
    }

    /**
     * Stops the last stream of every key that has been played; keyPlaying is left as it is.
     */
    final void stopSounds() {
        if(this.soundPool != null) {
            for(int i = 0; i < this.streamIds.length; ++i) {
                if(this.streamIds[i] != 0 && this.soundPool != null) {
                    this.soundPool.stop(this.streamIds[i]);
                }
            }
        }

    }

    /**
     * Rewinds to the first note and clears the run state. The context must be a MainActivity, or
     * the cast throws.
     */
    final void resetPlayback() {
        this.currentIndex = 0;
        this.leadInDone = false;
        this.resetRequested = false;
        this.playing = false;
        ((MainActivity)this.getContext()).postIdleImages();
    }

    /**
     * While loading, this only releases the sounds. While running, it flags a reset and sets
     * playing so the score is drawn at its start position, then stops the timer thread and all
     * sounds.
     */
    protected final void pause() {
        if(this.loading) {
            this.releaseSounds();
        } else if(!this.stopped) {
            this.resetRequested = true;
            this.playing = true;
            this.stopThread();
            this.stopSounds();
        }

    }

    /**
     * Stores the zoom only; it takes effect at the next onMeasure.
     */
    protected final void setScale(float newScale) {
        this.scale = newScale;
    }

    /**
     * Stops the timer thread before parseSong replaces song and track. Id 1 reads R.raw.music2 and
     * any other id reads R.raw.music1. parseSong catches its own errors, so this catch handles
     * read failures only, and then musicId and fromResource keep their old values.
     */
    protected final void loadMusic(int id) {
        this.stopThread();
        Resources resources = this.getResources();

        try {
            byte[] data;
            switch(id) {
                case 1:
                    data = readStream(resources.openRawResource(R.raw.music2));
                    break;
                default:
                    data = readStream(resources.openRawResource(R.raw.music1));
                    break;
            }

            this.musicId = id;
            this.fromResource = true;
            this.parseSong(data);
        } catch (Throwable e) {
            Log.e(this.getClass().getName(), "Error occurred", e);
            this.song = null;
            AlertDialog dialog = new AlertDialog.Builder(this.getContext())
                    .setTitle(R.string.error_dialog_title)
                    .setMessage(R.string.midi_file_error_dialog_description)
                    .setPositiveButton(R.string.dialog_ok, new PlayViewExitListener(this))
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Clears two flags, then starts sound loading through startLoop.
     */
    public final void attach(MainActivity activity) {
        this.lastPressed = -1;
        this.seekPending = false;
        this.startLoop(activity);
    }

    /**
     * Stops the timer thread, then reads MainActivity.musicPath + path in 10240-byte chunks and
     * parses the bytes. fromResource is cleared before the read, so it stays false when the file
     * cannot be opened. The finally block closes the stream and ignores close errors.
     */
    protected final void loadFile(String path) {
        this.stopThread();
        this.filePath = path;
        FileInputStream stream = null;

        try {
            this.fromResource = false;
            stream = new FileInputStream(new File(MainActivity.musicPath + path));
            byte[] buffer = new byte[10240];
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            while(true) {
                int read = stream.read(buffer);
                if(read < 0) {
                    this.parseSong(output.toByteArray());
                    break;
                }

                output.write(buffer, 0, read);
            }
        } catch (Throwable e) {
            Log.e(this.getClass().getName(), "Error occurred", e);
            this.song = null;
            AlertDialog dialog = new AlertDialog.Builder(this.getContext())
                    .setTitle(R.string.error_dialog_title)
                    .setMessage(R.string.midi_file_error_dialog_description)
                    .setPositiveButton(R.string.dialog_ok, new PlayViewCloseListener(this))
                    .setIcon(android.R.drawable.ic_dialog_alert).create();
            dialog.setCancelable(false);
            dialog.show();
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * postInvalidate queues the redraw, so this works when called from any thread.
     */
    protected final void setRatioMode(boolean enabled) {
        this.ratioMode = enabled;
        this.postInvalidate();
    }

    /**
     * Stops the streams and the timer thread before the pool is released, because both need a live
     * pool or touch the run state.
     */
    protected final void release() {
        this.stopSounds();
        this.stopThread();
        this.releaseSounds();
    }

    /**
     * Recomputes msPerTick for the new tempo; song must be loaded and newBpm must not be 0. With
     * timeDivision 480 and bpm 60: 60000 / 480 = 125, 48000 / 60 = 800, then 125 * 800 / 100 =
     * 1000 ms.
     */
    protected final void setBpm(int newBpm) {
        this.bpm = newBpm;
        this.msPerTick = 60000 / this.song.timeDivision * (this.song.timeDivision * 100 / this.bpm) / 100;
    }

    /**
     * Dismisses any loading dialog before showing a new one so they do not stack. Then sets
     * loading, which blocks drawing and touch, and loads the sounds on a new thread.
     */
    protected final void startLoop(MainActivity activity) {
        activity.dismissLoadingDialog();
        activity.showLoadingDialog();
        this.loading = true;
        this.loadThread = new Thread(new SoundLoader(this, activity));
        this.loadThread.start();
    }

    /**
     * Forgets every tracked pointer and stops the timer thread; sounds and keyPlaying flags are
     * left as they are.
     */
    public final void clearTouches() {
        this.activeTouches.clear();
        this.stopThread();
    }

    /**
     * Unloads every key's sample, releases the pool and sets it to null, so a second call does
     * nothing.
     */
    protected final void releaseSounds() {
        if(this.soundPool != null) {
            for(int i = 0; i < this.soundIds.length; ++i) {
                this.soundPool.unload(this.soundIds[i]);
            }

            this.soundPool.release();
            this.soundPool = null;
        }

    }

    /**
     * From a stopped state, step mode starts with no threads and only sets the expected key, which
     * requires a loaded track. Timed mode starts RedrawLoop and SilentPlaybackTask, but only once
     * the old timer thread has ended; otherwise the flags change while stopped stays true. A press
     * during a non-auto run instead requests a reset and stops the timer thread, leaving the score
     * shown at its start.
     */
    protected final void play() {
        if(this.stopped) {
            this.autoPlayMode = false;
            this.playing = true;
            this.resetRequested = false;
            if(!this.realTime) {
                this.currentKey = this.track.notes.get(this.currentIndex).soundIndex;
                this.invalidate();
                this.stopped = false;
            } else if(this.timerThread == null || !this.timerThread.isAlive()) {
                this.stopped = false;
                this.redrawThread = new Thread(new RedrawLoop(this));
                this.redrawThread.start();
                this.timerThread = new Thread(new SilentPlaybackTask(this));
                this.timerThread.start();
            }
        } else if(!this.autoPlayMode) {
            this.resetRequested = true;
            this.playing = true;
            this.scrollOffset = 0;
            this.stopThread();
            this.invalidate();
        }

    }

    /**
     * currentIndex is reset after invalidate, which only schedules a redraw, so the next onDraw
     * already sees index 0.
     */
    protected final void stop() {
        this.stopThread();
        this.playing = false;
        this.autoPlayMode = false;
        this.leadInDone = false;
        this.invalidate();
        this.currentIndex = 0;
    }

    /**
     * Works like play but starts RedrawTask and SoundPlaybackTask, with no step mode. A second
     * press during an auto run requests a reset and stops the timer thread.
     */
    protected final void autoPlay() {
        if(this.stopped) {
            this.autoPlayMode = true;
            this.playing = true;
            this.resetRequested = false;
            if(this.timerThread == null || !this.timerThread.isAlive()) {
                this.stopped = false;
                this.redrawThread = new Thread(new RedrawTask(this));
                this.redrawThread.start();
                this.timerThread = new Thread(new SoundPlaybackTask(this));
                this.timerThread.start();
            }
        } else if(this.autoPlayMode) {
            this.resetRequested = true;
            this.playing = true;
            this.scrollOffset = 0;
            this.stopThread();
            this.invalidate();
        }

    }

    /**
     * Always silences the streams; only a run in progress is also flagged for reset and has its
     * timer thread stopped.
     */
    protected final void halt() {
        this.stopSounds();
        if(!this.stopped) {
            this.resetRequested = true;
            this.scrollOffset = 0;
            this.stopThread();
            this.invalidate();
        }

    }

    protected final float getScale() {
        return this.scale;
    }

    /**
     * Draws the score when playing, then the keyboard, the key overlays and the ratio overlay.
     * Step mode stacks notes upward from keyboardTop starting at currentIndex. Timed mode shifts
     * the same stack down by the pixels that match the elapsed beats. A note's height is its beats
     * times beatHeight.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        // Nothing but black until sounds are loaded and a layout exists.
        if(!this.loading && this.measured && !this.soundError) {
            int noteWidth = (int)Math.ceil(this.scoreUpImage.getIntrinsicWidth() * this.widthScale);
            int upHeight = (int)Math.ceil(this.scoreUpImage.getIntrinsicHeight() * this.heightScale);
            int downHeight = (int)Math.ceil(this.scoreDownImage.getIntrinsicHeight() * this.heightScale);
            // Pixel height of one beat: the scaled body, top and bottom images together. endTick
            // 240 with timeDivision 480 and beatHeight 90 gives 240 * 100 / 480 = 50, then 50 * 90
            // / 100 = 45 pixels.
            int beatHeight = (int)Math.ceil(this.scoreBodyImage.getIntrinsicHeight() * this.heightScale) + upHeight + downHeight;
            int guideKey;
            if(this.playing) {
                this.scoreAreaImage.setBounds(this.scoreRect);
                this.scoreAreaImage.draw(canvas);
                // Step mode: the gap before the first visible note is ignored, so that note sits
                // directly on the keyboard.
                if(!this.realTime && !this.autoPlayMode) {
                    long bottom = this.keyboardTop;
                    int first = this.currentIndex;
                    guideKey = -1;

                    for(int index = first; index < this.noteCount; ++index) {
                        MidiNote note = this.track.notes.get(index);
                        if(index != first && note.tick > 0L) {
                            bottom -= note.tick * 100L / this.timeDivision * beatHeight / 100L;
                        }

                        long length = note.endTick * 100L / this.timeDivision * beatHeight / 100L;
                        int left = (int)Math.ceil(this.keyXPositions[note.soundIndex] * this.horizontalScale);
                        int top = (int)(bottom - length);
                        int height = (int)length;
                        // A bar taller than its cap is drawn as a top cap, full body tiles each
                        // upHeight tall, one clipped partial tile and a bottom cap. With height
                        // 70, upHeight 20 and downHeight 20: rest 30 gives one full tile, rest 10
                        // gives a 10-pixel clipped tile, and 20 + 20 + 10 + 20 = 70.
                        if(height > upHeight) {
                            if(this.keyTypes[note.soundIndex] != this.blackKeyType) {
                                this.scoreUpImage.setBounds(left, top, noteWidth + left, top + upHeight);
                                this.scoreUpImage.draw(canvas);
                                int rest = height - upHeight - downHeight;
                                int bodyTop = top + upHeight;

                                for(; rest >= upHeight; rest -= upHeight) {
                                    this.scoreBodyImage.setBounds(left, bodyTop, noteWidth + left, bodyTop + upHeight);
                                    this.scoreBodyImage.draw(canvas);
                                    bodyTop += upHeight;
                                }

                                canvas.save();
                                canvas.clipRect(left, bodyTop, noteWidth + left, bodyTop + rest);
                                this.scoreBodyImage.setBounds(left, bodyTop, noteWidth + left, bodyTop + upHeight);
                                this.scoreBodyImage.draw(canvas);
                                int downTop = bodyTop + rest;
                                canvas.restore();
                                this.scoreDownImage.setBounds(left, downTop, noteWidth + left, downTop + downHeight);
                                // Black-key bars are drawn the same way with the second image set.
                                this.scoreDownImage.draw(canvas);
                            } else {
                                this.scoreUpImage2.setBounds(left, top, noteWidth + left, top + upHeight);
                                this.scoreUpImage2.draw(canvas);
                                int rest = height - upHeight - downHeight;
                                int bodyTop = top + upHeight;

                                for(; rest >= upHeight; rest -= upHeight) {
                                    this.scoreBodyImage2.setBounds(left, bodyTop, noteWidth + left, bodyTop + upHeight);
                                    this.scoreBodyImage2.draw(canvas);
                                    bodyTop += upHeight;
                                }

                                canvas.save();
                                canvas.clipRect(left, bodyTop, noteWidth + left, bodyTop + rest);
                                this.scoreBodyImage2.setBounds(left, bodyTop, noteWidth + left, bodyTop + upHeight);
                                this.scoreBodyImage2.draw(canvas);
                                int downTop = bodyTop + rest;
                                canvas.restore();
                                this.scoreDownImage2.setBounds(left, downTop, noteWidth + left, downTop + downHeight);
                                this.scoreDownImage2.draw(canvas);
                            }
                        } else if(this.keyTypes[note.soundIndex] != this.blackKeyType) {
                            int half = height / 2;
                            canvas.save();
                            canvas.clipRect(left, top, noteWidth + left, top + half);
                            this.scoreUpImage.setBounds(left, top, noteWidth + left, top + upHeight);
                            this.scoreUpImage.draw(canvas);
                            canvas.restore();
                            int lowerTop = top + half;
                            int lowerHeight = height - half;
                            canvas.save();
                            canvas.clipRect(left, lowerTop, noteWidth + left, lowerTop + lowerHeight);
                            this.scoreDownImage.setBounds(left, lowerTop - (downHeight - lowerHeight), noteWidth + left, lowerTop - (downHeight - lowerHeight) + upHeight);
                            this.scoreDownImage.draw(canvas);
                            canvas.restore();
                        } else {
                            int half = height / 2;
                            canvas.save();
                            canvas.clipRect(left, top, noteWidth + left, top + half);
                            this.scoreUpImage2.setBounds(left, top, noteWidth + left, top + upHeight);
                            this.scoreUpImage2.draw(canvas);
                            canvas.restore();
                            int lowerTop = top + half;
                            int lowerHeight = height - half;
                            canvas.save();
                            canvas.clipRect(left, lowerTop, noteWidth + left, lowerTop + lowerHeight);
                            this.scoreDownImage2.setBounds(left, lowerTop - (downHeight - lowerHeight), noteWidth + left, lowerTop - (downHeight - lowerHeight) + upHeight);
                            this.scoreDownImage2.draw(canvas);
                            canvas.restore();
                        }

                        // Only a step run in progress highlights the key of the first visible
                        // note.
                        if(index == first && !this.stopped) {
                            guideKey = note.soundIndex;
                        }

                        bottom -= length;
                        // Stops once the stack reaches the top of the view.
                        if(bottom <= 0L) {
                            break;
                        }
                    }
                } else {
                    long bottom = this.keyboardTop;
                    int offset;
                    // A requested reset freezes the timed score at its start position with no
                    // guide key.
                    if(this.resetRequested) {
                        offset = 0;
                        guideKey = -1;
                    } else {
                        long elapsed = System.currentTimeMillis() - this.playStartTime;
                        if(this.leadIn) {
                            // elapsed 1500, msPerTick 500 and beatHeight 90: without lead-in, 1500
                            // * 100 / 500 = 300 and 300 * 90 / 100 = 270 pixels. With lead-in,
                            // (1500 - 1000) * 1000 / 500 = 1000 and 1000 * 90 / 1000 = 90 pixels.
                            // Before the lead-in ends, the offset is negative.
                            offset = (int)((elapsed - this.leadInMillis) * 1000L / this.msPerTick * beatHeight / 1000L);
                        } else {
                            offset = (int)(elapsed * 100L / this.msPerTick * beatHeight / 100L);
                        }
                        guideKey = -1;
                    }

                    for(int index = this.currentIndex; index < this.noteCount; ++index) {
                        MidiNote note = this.track.notes.get(index);
                        // Unlike step mode, the first note's gap is counted too, so the song
                        // starts that far above the keyboard.
                        if(note.tick > 0L) {
                            bottom -= note.tick * 100L / this.timeDivision * beatHeight / 100L;
                        }

                        long length = note.endTick * 100L / this.timeDivision * beatHeight / 100L;
                        int left = (int)Math.ceil(this.keyXPositions[note.soundIndex] * this.horizontalScale);
                        int top = (int)(bottom - length) + offset;
                        // Both branches put the white start line at keyboardTop + offset, which
                        // moves down with the score. It is drawn only while currentIndex is 0.
                        if(index == 0) {
                            this.paint.setColor(Color.WHITE);
                            if(note.tick > 0L) {
                                int lineY = (int)(offset + bottom + note.tick * 100L / this.timeDivision * beatHeight / 100L);
                                canvas.drawLine(0.0F, lineY, this.getWidth(), lineY, this.paint);
                            } else {
                                canvas.drawLine(0.0F, (int)length + top, this.getWidth(), (int)length + top, this.paint);
                            }
                        }

                        int height = (int)length;
                        if(height > upHeight) {
                            if(this.keyTypes[note.soundIndex] != this.blackKeyType) {
                                this.scoreUpImage.setBounds(left, top, noteWidth + left, upHeight + top);
                                this.scoreUpImage.draw(canvas);
                                int rest = height - upHeight - downHeight;
                                int bodyTop = top + upHeight;

                                for(; rest >= upHeight; rest -= upHeight) {
                                    this.scoreBodyImage.setBounds(left, bodyTop, noteWidth + left, upHeight + bodyTop);
                                    this.scoreBodyImage.draw(canvas);
                                    bodyTop += upHeight;
                                }

                                canvas.save();
                                canvas.clipRect(left, bodyTop, noteWidth + left, bodyTop + rest);
                                this.scoreBodyImage.setBounds(left, bodyTop, noteWidth + left, upHeight + bodyTop);
                                this.scoreBodyImage.draw(canvas);
                                int downTop = bodyTop + rest;
                                canvas.restore();
                                this.scoreDownImage.setBounds(left, downTop, noteWidth + left, downHeight + downTop);
                                this.scoreDownImage.draw(canvas);
                            } else {
                                this.scoreUpImage2.setBounds(left, top, noteWidth + left, top + upHeight);
                                this.scoreUpImage2.draw(canvas);
                                int rest = height - upHeight - downHeight;
                                int bodyTop = top + upHeight;

                                for(; rest >= upHeight; rest -= upHeight) {
                                    this.scoreBodyImage2.setBounds(left, bodyTop, noteWidth + left, bodyTop + upHeight);
                                    this.scoreBodyImage2.draw(canvas);
                                    bodyTop += upHeight;
                                }

                                canvas.save();
                                canvas.clipRect(left, bodyTop, noteWidth + left, bodyTop + rest);
                                this.scoreBodyImage2.setBounds(left, bodyTop, noteWidth + left, bodyTop + upHeight);
                                this.scoreBodyImage2.draw(canvas);
                                int downTop = bodyTop + rest;
                                canvas.restore();
                                this.scoreDownImage2.setBounds(left, downTop, noteWidth + left, downTop + downHeight);
                                this.scoreDownImage2.draw(canvas);
                            }
                        } else if(this.keyTypes[note.soundIndex] != this.blackKeyType) {
                            int half = height / 2;
                            canvas.save();
                            canvas.clipRect(left, top, noteWidth + left, top + half);
                            this.scoreUpImage.setBounds(left, top, noteWidth + left, top + upHeight);
                            this.scoreUpImage.draw(canvas);
                            canvas.restore();
                            int lowerTop = top + half;
                            int lowerHeight = height - half;
                            canvas.save();
                            canvas.clipRect(left, lowerTop, noteWidth + left, lowerTop + lowerHeight);
                            this.scoreDownImage.setBounds(left, lowerTop - (downHeight - lowerHeight), noteWidth + left, lowerTop - (downHeight - lowerHeight) + upHeight);
                            this.scoreDownImage.draw(canvas);
                            canvas.restore();
                        } else {
                            int half = height / 2;
                            canvas.save();
                            canvas.clipRect(left, top, noteWidth + left, top + half);
                            this.scoreUpImage2.setBounds(left, top, noteWidth + left, top + upHeight);
                            this.scoreUpImage2.draw(canvas);
                            canvas.restore();
                            int lowerTop = top + half;
                            int lowerHeight = height - half;
                            canvas.save();
                            canvas.clipRect(left, lowerTop, noteWidth + left, lowerTop + lowerHeight);
                            this.scoreDownImage2.setBounds(left, lowerTop - (downHeight - lowerHeight), noteWidth + left, lowerTop - (downHeight - lowerHeight) + upHeight);
                            this.scoreDownImage2.draw(canvas);
                            canvas.restore();
                        }

                        // The current note's key is highlighted once the bottom of its bar has
                        // passed keyboardTop.
                        if(index == this.currentIndex && (int)length + top > this.keyboardTop) {
                            guideKey = note.soundIndex;
                        }

                        bottom -= length;
                        // Stops once the shifted stack has passed the top of the view.
                        if(offset + bottom <= 0L) {
                            break;
                        }
                    }
                }
            } else {
                guideKey = -1;
            }

            // The keyboard is drawn after the notes, so it covers bars that have moved below
            // keyboardTop.
            this.keyboardImage.setBounds(this.keyboardRect);
            this.keyboardImage.draw(canvas);
            int rowTop = this.keyRowTop;

            // The guide overlay is drawn first, so a key that is also pressed shows the pressed
            // overlay on top. Both overlays take their size from the pressedKeys images.
            for(int key = 0; key < 14; ++key) {
                if(guideKey == key) {
                    float x = this.keyOffsetsDesign[key] * this.horizontalScale;
                    this.pressedKeysAlt[this.keyTypes[key]].setBounds((int)Math.ceil(x), rowTop, (int)Math.ceil(x + this.pressedKeys[this.keyTypes[key]].getIntrinsicWidth() * this.widthScale), Math.round(this.pressedKeys[this.keyTypes[key]].getIntrinsicHeight() * this.heightScale) + rowTop);
                    this.pressedKeysAlt[this.keyTypes[key]].draw(canvas);
                }

                if(this.keyPlaying[key]) {
                    float x = this.keyOffsetsDesign[key] * this.horizontalScale;
                    this.pressedKeys[this.keyTypes[key]].setBounds((int)Math.ceil(x), rowTop, (int)Math.ceil(x + this.pressedKeys[this.keyTypes[key]].getIntrinsicWidth() * this.widthScale), Math.round(this.pressedKeys[this.keyTypes[key]].getIntrinsicHeight() * this.heightScale) + rowTop);
                    this.pressedKeys[this.keyTypes[key]].draw(canvas);
                }
            }

            if(this.ratioMode) {
                // Built once, centred on the view size at the first ratio-mode draw, and kept at
                // that position afterwards.
                if(this.ratioWidthIcon == null) {
                    Resources resources = this.getContext().getResources();
                    this.ratioFrame = resources.getDrawable(R.drawable.ratio_frame);
                    int frameLeft = (this.getWidth() - this.ratioFrame.getIntrinsicWidth()) / 2;
                    int frameTop = (this.getHeight() - this.ratioFrame.getIntrinsicHeight()) / 2;
                    this.ratioFrame.setBounds(frameLeft, frameTop, this.ratioFrame.getIntrinsicWidth() + frameLeft, this.ratioFrame.getIntrinsicHeight() + frameTop);
                    this.ratioFrame.setAlpha(120);
                    this.ratioWidthIcon = resources.getDrawable(R.drawable.ratio_w);
                    int iconLeft = (this.getWidth() - this.ratioWidthIcon.getIntrinsicWidth()) / 2;
                    int iconTop = (this.getHeight() - this.ratioWidthIcon.getIntrinsicHeight()) / 2;
                    this.ratioWidthIcon.setBounds(iconLeft, iconTop, this.ratioWidthIcon.getIntrinsicWidth() + iconLeft, this.ratioWidthIcon.getIntrinsicHeight() + iconTop);
                }

                this.ratioFrame.draw(canvas);
                this.ratioWidthIcon.draw(canvas);
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Recomputes the layout at every measure with the current zoom; a zoom of 0 fits the
        // width.
        this.updateLayout(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec), this.scale);
        this.measured = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed but ignored while loading.
        if(!this.loading) {
            int action = event.getAction();
            int maskedAction = MultiTouch.ACTION_MASK & action;
            PianoKey key;
            int index;
            int pointerId;
            // Ratio mode turns a horizontal drag into a new zoom: the drag distance divided by the
            // image's intrinsic width is added to startScale. With intrinsic width 1280 and
            // startScale 0.8, a 128-pixel drag to the right gives 0.9. Values above maxScale are
            // clamped, and values at or below heightScale / 2 are ignored.
            if(this.ratioMode) {
                switch(maskedAction) {
                    case MotionEvent.ACTION_DOWN:
                        this.touchStartX = event.getX();
                        this.startScale = this.widthScale;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float newScale = (event.getX() - this.touchStartX) / this.keyboardImage.getIntrinsicWidth() + this.startScale;
                        if(newScale <= this.maxScale && newScale > this.heightScale / 2.0F) {
                            this.updateLayout(this.getWidth(), this.getHeight(), newScale);
                            this.invalidate();
                        } else if(newScale > this.maxScale) {
                            this.updateLayout(this.getWidth(), this.getHeight(), this.maxScale);
                            this.invalidate();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                switch(maskedAction) {
                    case MotionEvent.ACTION_DOWN:
                        // A press starting in the score area does not play a key.
                        this.touchStartY = (int)MultiTouch.getY(event, 0);
                        if(this.touchStartY > this.keyboardTop) {
                            this.handleTouch(event);
                            this.invalidate();
                        }
                        break;
                    // For every pointer, stops both the key under its stored position and the key
                    // under its lift position, so a key stops even if the two differ. Only pointer
                    // 0's entry is removed from activeTouches.
                    case MotionEvent.ACTION_UP:
                        int count = MultiTouch.getPointerCount(event);

                        for(int i = 0; i < count; ++i) {
                            pointerId = MultiTouch.getPointerId(event, i);
                            key = this.activeTouches.get(pointerId);
                            if(key != null) {
                                index = this.keyAt((int)key.positionX, (int)key.positionY);
                                if(index >= 0) {
                                    this.stopKey(index);
                                }
                            }

                            index = this.keyAt((int)MultiTouch.getX(event, i), (int)MultiTouch.getY(event, i));
                            if(index >= 0) {
                                this.stopKey(index);
                            }
                        }

                        this.activeTouches.remove(Integer.valueOf(MultiTouch.getPointerId(event, 0)));
                        this.invalidate();
                        this.dragging = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int y = (int)MultiTouch.getY(event, 0);
                        // Over the keys, a move either continues a scroll or slides the touch onto
                        // other keys. Above them, a scroll starts only when the score is held at
                        // its start after a reset or during a step run.
                        if(y > this.keyboardTop) {
                            if(this.dragging) {
                                this.scrollNotes(this.touchStartY, (int)MultiTouch.getY(event, 0));
                            } else {
                                this.handleTouch(event);
                                this.invalidate();
                            }
                        } else if(this.resetRequested && this.playing || !this.realTime && this.playing && !this.autoPlayMode) {
                            this.dragging = true;
                            this.scrollNotes(this.touchStartY, y);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture silences every sounding key and forgets all
                        // pointers.
                        for(int i = 0; i < 14; ++i) {
                            if(this.keyPlaying[i]) {
                                this.stopKey(i);
                            }
                        }

                        this.activeTouches.clear();
                        this.invalidate();
                        break;
                    default:
                        // A second finger plays only when the first finger went down on the
                        // keyboard, since touchStartY belongs to the first pointer.
                        if(maskedAction == MultiTouch.ACTION_POINTER_DOWN) {
                            if(this.touchStartY > this.keyboardTop) {
                                this.handleTouch(event);
                                this.invalidate();
                            }
                        } else if(maskedAction == MultiTouch.ACTION_POINTER_UP) {
                            // Gets the index of the lifting pointer from the action bits using the
                            // MultiTouch mask and shift.
                            int pointerIndex = (action & MultiTouch.ACTION_POINTER_INDEX_MASK) >> MultiTouch.ACTION_POINTER_INDEX_SHIFT;
                            pointerId = MultiTouch.getPointerId(event, pointerIndex);
                            key = this.activeTouches.get(pointerId);
                            if(key != null) {
                                index = this.keyAt((int)key.positionX, (int)key.positionY);
                                if(index >= 0) {
                                    this.stopKey(index);
                                }
                            }

                            this.activeTouches.remove(Integer.valueOf(pointerId));
                            index = this.keyAt((int)MultiTouch.getX(event, pointerIndex), (int)MultiTouch.getY(event, pointerIndex));
                            if(index >= 0) {
                                this.stopKey(index);
                            }
                        }
                        break;
                }
            }
        }

        // Returning true for every event, ACTION_DOWN included, keeps the later events of each
        // gesture coming to this view.
        return true;
    }
}
