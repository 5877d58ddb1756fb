/*
 * Steps through playView.track.notes from currentIndex without sounding them, sleeping through
 * each note's timing and advancing currentIndex. A run that starts at index 0 with leadInDone
 * clear first waits leadInMillis with leadIn set. Each note then waits its tick gap and then its
 * endTick length. Both waits are scaled from ticks by msPerTick and timeDivision and shortened by
 * time already spent. The run ends when stopped is set or soundPool becomes null, and moving past
 * the last note marks it completed.
 */
package com.veltebex.android.pianostarlite;

final class SilentPlaybackTask implements Runnable {
   final PlayView playView;
   SilentPlaybackTask(PlayView playView) {
      this.playView = playView;
   }
   
   @Override
   public final void run() {
      int completed = 0;
      // -1 means no note has advanced yet in this run, so the first gap is slept in full with
      // nothing subtracted.
      playView.lastAdvanceTime = -1L;
      // リードイン区間の処理
      if (!playView.leadInDone && playView.currentIndex == 0) {
         // 今回はリードイン
         playView.leadIn = true;
         playView.playStartTime = System.currentTimeMillis();
         
         try {
            Thread.sleep(playView.leadInMillis);
         } catch (Throwable e) {
         }
         
         playView.leadIn = false; // フラグをリセット
         // Setting leadInDone stops a restart at index 0 from repeating the one-second lead-in until
         // a completed run clears it.
         playView.leadInDone = true;
      }
      
      // ループ
      while (!playView.stopped) {
         final MidiNote midiNote = playView.track.notes.get(playView.currentIndex);
         playView.playStartTime = System.currentTimeMillis();
         
         // 音符待ち
         if (midiNote.tick > 0L) {
            long delay;
            if (playView.lastAdvanceTime == -1L) {
               // Ticks are multiplied by 100 before dividing by timeDivision to keep two decimals
               // in integer math. For example, msPerTick 500, tick 240 and timeDivision 480 give
               // 240*100/480 = 50, then 500*50/100 = 250 ms.
               delay = playView.msPerTick * (midiNote.tick * 100L / playView.timeDivision) / 100L;
            } else {
               // Time since the previous note advanced is subtracted from the gap, so the work
               // done between notes does not lengthen it.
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
         
         // 音符の長さだけ待つ
         playView.noteStartTime = System.currentTimeMillis();
         long delay;
         if (midiNote.tick > 0L) {
            // A note that had a gap measures its length from gapEndTime; a note with tick 0
            // measures it from this pass's playStartTime.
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
         
         // If stopped was set during the wait, currentIndex is not advanced, so the next start
         // resumes on this same note.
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
      
      // An interrupted run only redraws. A completed run clears leadInDone and resets currentIndex
      // to 0, so the next start begins with the lead-in.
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
