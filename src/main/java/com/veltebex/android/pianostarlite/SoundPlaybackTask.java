/*
 * Plays playView.track.notes from currentIndex through the SoundPool, one stream at a time. It
 * calls stopSounds first, then waits leadInMillis when starting at index 0 with leadInDone clear.
 * For each note it waits the tick gap, starts the sound for the note's soundIndex, waits its
 * endTick length and stops that stream before advancing currentIndex. Both waits are scaled from
 * ticks by msPerTick and timeDivision and shortened by time already spent, so delays in the loop
 * do not pile up. Setting stopped or clearing soundPool ends the run.
 */
package com.veltebex.android.pianostarlite;

final class SoundPlaybackTask implements Runnable {
   final PlayView playView;
   SoundPlaybackTask(PlayView playView) {
      this.playView = playView;
   }
   
   @Override
   public final void run() {
      int completed = 0;
      int streamId = 0;
      playView.lastAdvanceTime = -1L;
      playView.stopSounds();
      
      
      // リードイン区間の処理
      if (!playView.leadInDone && playView.currentIndex == 0) {
         // 今回はリードイン
         playView.leadIn = true;
         playView.playStartTime = System.currentTimeMillis();
         
         try {
            Thread.sleep(playView.leadInMillis);
         } catch (Throwable e) {
         }
         
         playView.leadIn = false;
         // leadInDone stops a restart at index 0 from repeating the one-second lead-in until a
         // completed run clears it.
         playView.leadInDone = true;
      }
      
      // ループ
      while (!playView.stopped) {
         MidiNote midiNote = playView.track.notes.get(playView.currentIndex);
         playView.playStartTime = System.currentTimeMillis();
         
         // 音符待ち
         if (midiNote.tick > 0L) {
            long delay;
            if (playView.lastAdvanceTime == -1L) {
               // The first gap of a run is slept in full. For example, msPerTick 600, tick 480 and
               // timeDivision 480 give 480*100/480 = 100, then 600*100/100 = 600 ms.
               delay = playView.msPerTick * (midiNote.tick * 100L / playView.timeDivision) / 100L;
            } else {
               // Time spent since the previous note advanced is taken off, which keeps the spacing
               // between note starts close to the computed gap.
               delay = playView.msPerTick * (midiNote.tick * 100L / playView.timeDivision) / 100L - (playView.playStartTime - playView.lastAdvanceTime);
            }
            
            if (delay > 0L) {
               try {
                  Thread.sleep(delay);
               } catch (Throwable e) {
               }
            }
            
            playView.gapEndTime = System.currentTimeMillis();
         }
         
         // 再生を中止するか判定
         if (playView.soundPool == null || playView.stopped) {
            break;
         }
         
         // 音符を鳴らし、その長さだけ待つ
         streamId = playView.soundPool.play(playView.soundIds[midiNote.soundIndex], 1.0F, 1.0F, 1, 0, 1.0F);
         playView.noteStartTime = System.currentTimeMillis();
         long delay;
         if (midiNote.tick > 0L) {
            // The length is counted from gapEndTime, so the time taken by the play call comes out
            // of it. For example, endTick 960 with msPerTick 600 and timeDivision 480 gives
            // 600*200/100 = 1200 ms, less that elapsed time.
            delay = playView.msPerTick * (midiNote.endTick * 100L / playView.timeDivision) / 100L - (playView.noteStartTime - playView.gapEndTime);
         } else {
            delay = playView.msPerTick * (midiNote.endTick * 100L / playView.timeDivision) / 100L - (playView.noteStartTime - playView.playStartTime);
         }
         
         if (delay > 0L) {
            try {
               Thread.sleep(delay);
            } catch (Throwable e) {
            }
         }
         
         // 再生を中止
         if (playView.soundPool == null) {
            break;
         }
         
         // 再生中の音を停止
         playView.soundPool.stop(streamId);
         // If stopped was set during the note, currentIndex stays put, so the next start replays
         // this note.
         if (!playView.stopped) {
            // 次の音符へ
            playView.currentIndex++;
            
            // 再生完了判定
            if (playView.currentIndex > playView.noteCount - 1) {
               playView.stopped = true;
               completed = 1;
            }
            
            playView.lastAdvanceTime = System.currentTimeMillis();
         }
      }
      
      // Only a completed run resets leadInDone and currentIndex and asks MainActivity to bring
      // back the idle images.
      if (completed == 0) {
         playView.postInvalidate();
      } else {
         // 再生完了後の処理
         playView.playing = false;
         playView.leadInDone = false;
         playView.postInvalidate();
         playView.currentIndex = 0;
         ((MainActivity)playView.getContext()).postIdleImages();
      }
   }
}
