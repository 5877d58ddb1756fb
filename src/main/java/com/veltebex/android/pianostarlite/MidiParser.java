/*
 * Turns the bytes of a Standard MIDI File into a MidiFile. parseMidi checks the 14-byte header,
 * accepts only format 1 and records the track count and time division. It then passes the offset
 * after the header to parseConductorTrack, which keeps only tempo, and passes the offset that
 * comes back to parsePlayTrack, which builds MidiNotes from the next track. Both track readers
 * walk a chunk by reading a variable-length delta time and one event in turn. They rely on small
 * helpers that read big-endian numbers and variable-length numbers and that match byte patterns.
 * Any parse error is thrown as a plain Exception.
 */
package com.veltebex.android.pianostarlite;

/**
 * MIDIファイルのバイト列を解析するパーサクラス
 *
 */
public final class MidiParser {
   /**
    * Holds the file ID plus the fixed 4-byte header length 6, so a single match checks both. The
    * 14-byte header is these 8 bytes followed by three 16-bit fields.
    */
   private static final byte[] headerChunk = new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 0x06};
   /**
    * Chunk ID that starts each track; the chunk's 4-byte big-endian length follows it directly.
    */
   private static final byte[] trackChunkHeader = new byte[] {'M', 'T', 'r', 'k'};

   /**
    * バイトデータをビッグエンディアンの数値として読み出す
    * 
    * @param bytes MIDIのバイトデータ
    * @param index 読み出し開始インデックス
    * @param length 読み出すバイトのバイト数
    * 
    * @return 1オクテットのバイトをビッグエンディアンで読み込んだ数値
    */
   private static int readBigEndian(final byte[] bytes, final int index, final int length) {
      // Each byte shifts the total left by 8, and the 0xff mask stops negative Java bytes from
      // sign-extending. For example, bytes 0x01 0xE0 give (0x01 << 8) + 0xE0 = 480.
      int num = 0;
      for (int i = index; i < index + length; i++) {
         num = (num << 8) + (bytes[i] & 0xff);
      }

      return num;
   }

   /**
    * byte配列とバイト列のインデクスを比較する
    * 
    * @param bytes  比較するバイト配列
    * @param index  比較する位置を表すインデクス
    * @param length  比較するバイト数
    * @param target  比較に使用するバイト配列
    * 
    * @return  true:等しい  false:等しくない
    */
   private static boolean matchesAt(final byte[] bytes, final int index, final int length, final byte[] target) {
      // The bounds test comes first, so a pattern that would run past the array end returns false
      // instead of throwing. target must hold at least length bytes.
      if (bytes.length >= index + length) {
         for (int i = index, j = 0; i < index + length; i++, j++) {
            if (bytes[i] != target[j]) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * バイト列からバイト配列が出現する位置を取得する
    * 
    * @param bytes  検索対象のバイト列
    * @param start  検索開始インデクス
    * @param target  比較に使用するバイト配列
    * 
    * @return 一致するバイト列の開始位置 : 見つからない場合-1
    */
   private static int indexOfBytes(final byte[] bytes, final int start, final byte[] target) {
      final int byteLength = bytes.length;
      final int targetLength = target.length;

      // The labelled continue abandons the current start position at the first mismatched byte. A
      // position is returned only once its last target byte also matches.
      nextIndex: for (int i = start; i < byteLength; i++) {
         for (int j = 0; j < targetLength; j++) {
            if (bytes[i + j] != target[j]) {
               continue nextIndex;
            } else if (j == targetLength - 1) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * バイト配列に存在する可変長数値を解析する
    * 
    * @param bytes MIDIのバイト配列
    * @param index 読み出し開始インデクス
    * 
    * @return 可変長バイトが表す数値と、その次のインデクスを含む数値配列
    */
   private static int[] readVariableLength(final byte[] bytes, final int index) {
      final int byteLength = bytes.length;
      int num = 0;
      int i = index;

      // Each byte adds its low 7 bits, most significant first, and a byte with the top bit clear
      // ends the number. For example, 0x81 0x48 gives (1 << 7) + 0x48 = 200, with the next index
      // two past index.
      for (; i < byteLength; i++) {
         final int nextByte = bytes[i] & 0xff;
         final int variableByte = nextByte & 0x7f;
         num = (num << 7) + variableByte;

         if (nextByte >> 7 == 0) {
            break;
         }
      }

      // result[0] is the value and result[1] the index just after its last byte. Callers set their
      // loop index to result[1] - 1 because the for loop's own increment adds the 1.
      final int[] result = new int[2];
      result[0] = num;
      result[1] = i + 1;

      return result;
   }

   /**
    * MIDIのバイト配列からコンダクタートラックを読み進める
    * 
    * @param midiFile 読み取ったMIDIファイルの内容
    * @param bytes MIDIのバイト配列
    * @param index トラックの開始インデクス
    * 
    * @return トラックを読み終えた位置のインデクス
    * 
    * @throws Exception パースに失敗した場合例外を投げる
    */
   private static int parseConductorTrack(final MidiFile midiFile, final byte[] bytes, final int index) throws Exception {
      // The chunk is rejected unless it starts with MTrk. Its end index is the chunk start plus 8
      // header bytes plus the declared length.
      if (matchesAt(bytes, index, trackChunkHeader.length, trackChunkHeader)) {
         final MidiTrack musicTrack = new MidiTrack();
         final int trackLength = readBigEndian(bytes, trackChunkHeader.length + index, 4);
         final int endIndex = trackChunkHeader.length + index + 4 + trackLength;

         // 条件トラック判別用のフラグ
         boolean isVariableLength = true;
         boolean trackEnded = false;
         boolean runningNoteOn = false;

         // Each pass handles either one delta time or one event, switched by isVariableLength.
         // Every branch leaves i on the last byte it used, so the loop's i++ lands on the next
         // item.
         int i = trackChunkHeader.length + index + 4;
         loop: for (; i < endIndex; i++) {
            if (isVariableLength) {
               // デルタタイムを読み飛ばす
               final int[] variableLength = readVariableLength(bytes, i);
               // Delta times are read here only to skip them; this track keeps no note timing.
               i = variableLength[1] - 1;
               isVariableLength = false;
            } else {
               // イベントの次はデルタタイム
               isVariableLength = true;
               int nextByte = bytes[i] & 0xff;

               if (nextByte == 0xff) {
                  // ステータスバイトが0xFFの場合の処理
                  final int eventTypeByte = bytes[i + 1] & 0xff;
                  int nextEventLength;
                  // Fixed-size meta events are skipped by adding their total size minus one. For
                  // example, FF 58 04 plus four data bytes is 7 bytes, so i += 6.
                  switch (eventTypeByte) {
                  case 0x00:
                     // シーケンス番号
                     i += 4;
                     break;
                  case 0x2f:
                     // トラックの終了
                     trackEnded = true;
                     i += 2;
                     break;
                  case 0x51:
                     // テンポ
                     musicTrack.tempo = 60000000 / readBigEndian(bytes, i + 3, 3);
                     i += 5;
                     break;
                  case 0x01:
                  case 0x02:
                  case 0x03:
                  case 0x04:
                  case 0x05:
                  case 0x06:
                  case 0x07:
                  case 0x7f:
                  default:
                     // 何かしらのメタイベント
                     final int[] variableLength = readVariableLength(bytes, i + 2);
                     nextEventLength = variableLength[1] - 1;
                     i = variableLength[0] + nextEventLength;
                     break;
                  case 0x20:
                     // チャンネルプリフィックス
                     i += 3;
                     break;
                  case 0x21:
                     // ポート番号
                     i += 3;
                     break;
                  case 0x54:
                     // SMTPEオフセット
                     i += 7;
                     break;
                  case 0x58:
                     // 拍子
                     i += 6;
                     break;
                  case 0x59:
                     // 調
                     i += 4;
                     break;
                  }
               } else if (nextByte == 0xf0) {
                  // SysExの処理
                  i = indexOfBytes(bytes, i + 1, new byte[] {(byte)0xf7});
                  runningNoteOn = false;
               } else {
                  // Note-off, note-on, key pressure, control change and pitch bend use i += 2 with
                  // continue, skipping the status plus two data bytes. Program change and channel
                  // pressure break to the i++ below the switch, skipping the status plus one data
                  // byte.
                  switch (nextByte & 0xf0) {
                  case 0x80:
                     // ノートオフ
                     i += 2;
                     continue loop;
                  case 0x90:
                     // ノートオン
                     i += 2;
                     // runningNoteOn stays set until a later non-note channel message or a SysEx
                     // clears it; a note-off leaves it unchanged.
                     runningNoteOn = true;
                     continue loop;
                  case 0xa0:
                     // ポリフォニックキープレッシャー
                     i += 2;
                     runningNoteOn = false;
                     continue loop;
                  case 0xb0:
                     // コントロールチェンジ
                     i += 2;
                     runningNoteOn = false;
                     continue loop;
                  case 0xc0:
                     // プログラムチェンジ
                     runningNoteOn = false;
                     break;
                  case 0xd0:
                     // チャンネルプレッシャー
                     runningNoteOn = false;
                     break;
                  case 0xe0:
                     // ピッチベンド
                     i += 2;
                     runningNoteOn = false;
                     continue loop;
                  default:
                     // The three ranges together cover 0x00–0x7F. Outside a note-on run, only
                     // bytes 0xF1–0xFE reach the throw, and an accepted data byte is skipped
                     // together with the byte after it.
                     if (!runningNoteOn && ( // ランニングステータスではなく、データバイトでもない
                           (nextByte < 0x00 || nextByte > 0x1f) &&
                           (nextByte < 0x20 || nextByte > 0x3f) &&
                           (nextByte < 0x40 || nextByte > 0x7f)
                           )) {
                        throw new Exception("Unknown control byte : index=" + i + " : 0x" + Integer.toHexString(nextByte).toUpperCase());
                     }
                     break;
                  }

                  // 2バイトのデータ
                  i++;
               }
            }
         }

         // 読み取ったトラックを追加
         midiFile.tracks.add(musicTrack);

         // テンポトラックの終端がきたかを確認
         if (!trackEnded) {
            // The chunk is rejected when its bytes run out before an FF 2F end-of-track event. By
            // that point the track has already been added to midiFile.
            throw new Exception("Conductor Track's bytes length is failure. : index=" + i);
         }
         
         // When the event sizes add up to the declared length, i stops at the chunk's end, which
         // is where the next chunk begins.
         return i;
      } else {
         throw new Exception("Header bytes is not match. : index=" + index);
      }
   }

   /**
    * MIDIのバイト配列から演奏情報を読み出す
    * 
    * @param midiFile 読み取ったMIDIファイルの内容
    * @param bytes MIDIのバイト配列
    * @param index トラックの開始インデクス
    * 
    * @return トラックを読み終えた位置のインデクス
    * 
    * @throws Exception パースに失敗した場合例外を投げる
    */
   private static int parsePlayTrack(final MidiFile midiFile, final byte[] bytes, final int index) throws Exception {
      // Uses the same chunk framing as the conductor track, but here delta times are summed and
      // turned into note timing.
      if (matchesAt(bytes, index, trackChunkHeader.length, trackChunkHeader)) {
         final MidiTrack musicTrack = new MidiTrack();
         final int headerAndLengthByteSize = trackChunkHeader.length + 4;
         final int musicTrackByteSize = readBigEndian(bytes, index + trackChunkHeader.length, 4);

         // delta sums every delta time since the last note start or note end, and is reset only at
         // those two points. So the rest before a note becomes its tick, and the time until its
         // end becomes its endTick. For example, note-on at delta 0, note-off after 480, then
         // note-on after 240 gives tick 0, endTick 480, then tick 240.
         int delta = 0;
         // 演奏トラック判別用のフラグ
         boolean isVariableLength = true;
         boolean trackEnded = false;
         // ランニングステータスのノートオンが続くか
         boolean runningNoteOn = false;
         // チャンネルを記録済みか
         boolean channelSet = false;

         // Only one sounding note is tracked. A new note-on replaces it, which leaves the earlier
         // note's endTick at its initial 0 if no end had arrived.
         MidiNote currentNote = null;

         int i = index + headerAndLengthByteSize;
         for (int end = i + musicTrackByteSize; i < end; i++) {
            if (isVariableLength) {
               int[] variableLength = readVariableLength(bytes, i);
               delta += variableLength[0];
               i = variableLength[1] - 1;
               isVariableLength = false;
            } else {
               // イベントの次はデルタタイム
               isVariableLength = true;
               int nextByte = bytes[i] & 0xff;

               if (nextByte == 0xff) {
                  // ステータスバイトが0xFFの場合の処理
                  final int eventTypeByte = bytes[i + 1] & 0xff;
                  int nextEventLength;
                  switch (eventTypeByte) {
                  case 0x00:
                     // シーケンス番号
                     i += 4;
                     break;
                  case 0x2f:
                     // トラックの終了
                     trackEnded = true;
                     i += 2;
                     break;
                  case 0x51:
                     // テンポ
                     i += 5;
                     break;
                  case 0x01:
                  case 0x02:
                  case 0x03:
                  case 0x04:
                  case 0x05:
                  case 0x06:
                  case 0x07:
                  case 0x7f:
                  default:
                     // 何かしらのメタイベント
                     i += 2;
                     final int[] variableLength = readVariableLength(bytes, i);
                     nextEventLength = variableLength[1] - 1;
                     i = variableLength[0] + nextEventLength;
                     break;
                  case 0x20:
                     // チャンネルプリフィックス
                     i += 3;
                     break;
                  case 0x21:
                     // ポート番号
                     i += 3;
                     break;
                  case 0x54:
                     // SMTPEオフセット
                     i += 7;
                     break;
                  case 0x58:
                     // 拍子
                     i += 6;
                     break;
                  case 0x59:
                     // 調
                     i += 4;
                     break;
                  }
               } else if (nextByte == 0xf0) {
                  // Sys Exの処理
                  runningNoteOn = false;
                  i = indexOfBytes(bytes, i + 1, new byte[] {(byte)0xf7});
               } else {
                  switch (nextByte & 0xf0) {
                  case 0x80:
                     // ノートオフ：鳴っているノートがあれば終了させる
                     runningNoteOn = false;
                     // A note-off with no current note leaves delta running, so its time adds to
                     // the next note's tick.
                     if (currentNote != null) {
                        currentNote.endTick = delta;
                        currentNote = null;
                        delta = 0;
                     }

                     i += 2;
                     break;
                  case 0x90:
                     // ノートオン
                     runningNoteOn = true;

                     // ベロシティが0のときはノートオフとして扱う
                     if (bytes[i + 2] == 0x00) {
                        // Velocity 0 ends the sounding note, as a note-off does; it never makes a
                        // note.
                        if (currentNote != null) {
                           currentNote.endTick = delta;
                           currentNote = null;
                           delta = 0;
                        }
                        i += 2;
                        break;
                     }

                     // チャンネルアドレスを記録
                     if (!channelSet) {
                        // The channel comes from the first note-on that has an explicit status
                        // byte; running-status notes never set it.
                        musicTrack.channel = nextByte & 0x0f;
                        channelSet = true;
                     }
                     // ノートイベントの作成
                     currentNote = new MidiNote();
                     // The note number and velocity are the two data bytes after the status byte;
                     // velocity 0 has already been handled above.
                     currentNote.noteNumber = bytes[i + 1];
                     currentNote.velocity = bytes[i + 2];
                     currentNote.tick = delta;
                     delta = 0;

                     // ノートイベントをトラックに追加
                     musicTrack.notes.add(currentNote);

                     i += 2;
                     break;
                  case 0xa0:
                     // ポリフォニックキープレッシャー
                     runningNoteOn = false;
                     i += 2;
                     break;
                  case 0xb0:
                     // コントロールチェンジ
                     runningNoteOn = false;
                     i += 2;
                     break;
                  case 0xc0:
                     // プログラムチェンジ
                     runningNoteOn = false;
                     // Each program change overwrites program, so the last one in the track wins.
                     musicTrack.program = bytes[i + 1];
                     i += 1;
                     break;
                  case 0xd0:
                     // チャンネルプレッシャー
                     runningNoteOn = false;
                     i += 1;
                     break;
                  case 0xe0:
                     // ピッチベンド
                     runningNoteOn = false;
                     i += 2;
                     break;
                  default:
                     // ステータスバイトの省略の処理
                     if (!runningNoteOn) {
                        if (nextByte >= 0x00 && nextByte <= 0x1f) {
                           i += 1;
                        } else if (nextByte >= 0x20 && nextByte <= 0x3f) {
                           i += 1;
                        } else if (nextByte >= 0x40 && nextByte <= 0x7f) {
                           i += 1;
                        } else {
                           throw new Exception("Unknown control byte : index=" + i + " : 0x" + Integer.toHexString(nextByte).toUpperCase());
                        }
                        break;
                     }

                     // ランニングステータスのノートオン（ベロシティ0はノートオフ）
                     if (bytes[i + 1] == 0x00) {
                        if (currentNote != null) {
                           currentNote.endTick = delta;
                           currentNote = null;
                           delta = 0;
                        }
                        i += 1;
                        break;
                     }
                     // ノートイベントの作成
                     currentNote = new MidiNote();
                     currentNote.noteNumber = bytes[i];
                     currentNote.velocity = bytes[i + 1];
                     currentNote.tick = delta;

                     // ノートイベントをトラックに追加
                     musicTrack.notes.add(currentNote);

                     i += 1;
                     delta = 0;
                     break;
                  }
               }
            }
         }

         // 読み取ったトラックを追加
         midiFile.tracks.add(musicTrack);

         // トラックの終端がきたかを確認
         if (!trackEnded) {
            throw new Exception("Play Track's bytes length is failure : index=" + i);
         }
         
         return i;
      } else {
         throw new Exception("Header bytes is not match. : index=" + index);
      }
   }

   /**
    * MIDIをパースして情報を返す
    * 
    * @param bytes パースするMIDIのバイト配列
    * 
    * @return パースして得たMIDI情報
    * 
    * @throws Exception パースに失敗した場合例外を投げる
    */
   protected static MidiFile parseMidi(final byte[] bytes) throws Exception {
      final MidiFile midiFile = new MidiFile();
      int index = 0;
      // After the 8 matched bytes come format, track count and time division, each a 16-bit
      // big-endian value.
      if (matchesAt(bytes, index, headerChunk.length, headerChunk)) {
         index += headerChunk.length;
         midiFile.format = readBigEndian(bytes, index, 2);

         // Only format 1 is accepted; files in any other format throw here.
         if (midiFile.format != 1) {
            throw new Exception("Unsupported version : " + midiFile.format);
         }

         index += 2;
         midiFile.trackCount = readBigEndian(bytes, index, 2);
         index += 2;
         midiFile.timeDivision = readBigEndian(bytes, index, 2);
         index += 2;

         // 条件テンポトラックの読み進め
         index = parseConductorTrack(midiFile, bytes, index);

         // 演奏トラックの読み進め
         parsePlayTrack(midiFile, bytes, index);
         
         // trackCount is recorded but not used to read more chunks. tracks ends up holding the
         // conductor track at index 0 and the track right after it at index 1.
         return midiFile;
      } else {
         throw new Exception("Header bytes is not match.");
      }
   }
}
