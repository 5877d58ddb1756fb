package com.veltebex.android.pianostarlite;

import android.widget.SeekBar;
import android.widget.TextView;

final class VolumeLabelListener implements SeekBar.OnSeekBarChangeListener {
   final MainActivity activity;
   private final TextView label;

   VolumeLabelListener(MainActivity mainActivity, TextView textView) {
      this.activity = mainActivity;
      this.label = textView;
   }

   @Override
   public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
      // ユーザ操作の場合
      if (fromUser) {
         this.label.setText(String.valueOf(MainActivity.progressToBpm(progress)));
      }
   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {
      return;
   }

   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {
      return;
   }
}
