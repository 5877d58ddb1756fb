/*
 * Dialog OK listener that turns the seek bar's progress into a BPM with MainActivity.progressToBpm
 * and applies it through playView.setBpm.
 */
package com.veltebex.android.pianostarlite;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.SeekBar;

final class TempoDialogOkListener implements DialogInterface.OnClickListener {
   final MainActivity activity;
   private final SeekBar seekBar;

   TempoDialogOkListener(final MainActivity mainActivity, final SeekBar seekBar) {
      this.activity = mainActivity;
      this.seekBar = seekBar;
   }
   
   @Override
   public final void onClick(final DialogInterface dialog, final int which) {
      // A failure in either call is logged with this class name and stack trace instead of
      // propagating.
      try {
         int newBpm = MainActivity.progressToBpm(this.seekBar.getProgress());
         
         this.activity.playView.setBpm(newBpm);
      } catch (final Throwable e) {
         Log.e(this.getClass().getName(), "Exception occurred", e);
      }
   }
}
