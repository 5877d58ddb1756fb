package com.veltebex.android.pianostarlite;

import android.content.res.Resources;
import android.view.View;

/**
 * Starts or stops auto play; the button shows a pause image while it runs.
 */
final class AutoPlayButtonListener implements View.OnClickListener {
   final MainActivity activity;
   private final Resources resources;

   AutoPlayButtonListener(final MainActivity mainActivity, final Resources resources) {
      this.activity = mainActivity;
      this.resources = resources;
   }

   @Override
   public final void onClick(final View view) {
      final PlayView playView = this.activity.playView;
      final boolean wasStopped = playView.stopped;
      playView.playBackward();

      // Unchanged while playing along runs, which playBackward() leaves alone.
      if (wasStopped != playView.stopped) {
         this.activity.autoPlayButton.setImageDrawable(this.resources.getDrawable(playView.stopped
               ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause));
      }
   }
}
