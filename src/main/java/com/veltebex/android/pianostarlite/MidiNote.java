/*
 * One parsed note: tick gap before it, endTick length, pitch, velocity and sound index.
 */
package com.veltebex.android.pianostarlite;

/**
 * MIDIのノートイベントの情報を保持するクラス
 *
 */
public final class MidiNote {
   
   protected long tick = 0;
   protected byte noteNumber = 0;
   protected long endTick = 0;
   protected int velocity = 100;
   protected int soundIndex = 0;
}
