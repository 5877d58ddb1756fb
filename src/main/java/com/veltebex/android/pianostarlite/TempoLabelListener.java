/*
 * Keeps the tempo dialog's label showing the BPM for the seek bar's position while the user moves
 * it. It converts the position with MainActivity.progressToBpm, the same conversion the OK handler
 * applies.
 */
package com.veltebex.android.pianostarlite;

import android.widget.SeekBar;
import android.widget.TextView;

final class TempoLabelListener implements SeekBar.OnSeekBarChangeListener {
   final MainActivity activity;
   private final TextView label;

   TempoLabelListener(MainActivity mainActivity, TextView textView) {
      this.activity = mainActivity;
      this.label = textView;
   }

   @Override
   public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
      // ユーザ操作の場合
      if (fromUser) {
         // Changes made in code are not user changes and leave the label alone. In the test, one
         // DPAD_RIGHT step turns the label from 120 to 130.
         this.label.setText(String.valueOf(MainActivity.progressToBpm(progress)));
      }
   }

   /**
    * Touch start and end need no action here.
    */
   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
