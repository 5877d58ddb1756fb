/*
 * One parsed track; the conductor track fills only tempo, while the play track fills channel,
 * program and notes.
 */
package com.veltebex.android.pianostarlite;

import java.util.ArrayList;

/**
 * MIDIのトラック情報を保持するクラス
 */
public final class MidiTrack {
   
   protected int channel    = 0;  // チャンネルアドレス
   protected int tempo      = 0;  // テンポ
   protected byte program   = 0;  // 音色
   protected ArrayList<MidiNote> notes = new ArrayList<MidiNote>(); // ノートのリスト
}
