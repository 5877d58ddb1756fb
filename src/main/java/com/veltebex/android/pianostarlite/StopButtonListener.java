package com.veltebex.android.pianostarlite;

import android.view.View;

/**
 * Ends playback and rewinds the score; the idle images come back.
 */
final class StopButtonListener implements View.OnClickListener {
   final MainActivity activity;

   StopButtonListener(final MainActivity mainActivity) {
      this.activity = mainActivity;
   }

   @Override
   public final void onClick(final View view) {
      this.activity.playView.stop();
      this.activity.postIdleImages();
   }
}
