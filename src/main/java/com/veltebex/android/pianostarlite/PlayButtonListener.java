package com.veltebex.android.pianostarlite;

import android.content.res.Resources;
import android.view.View;

/**
 * Starts or stops playing along; the button shows a pause image while that playback runs.
 */
final class PlayButtonListener implements View.OnClickListener {
   final MainActivity activity;
   private final Resources resources;

   PlayButtonListener(final MainActivity mainActivity, final Resources resources) {
      this.activity = mainActivity;
      this.resources = resources;
   }

   @Override
   public final void onClick(final View view) {
      final PlayView playView = this.activity.playView;
      final boolean wasStopped = playView.stopped;
      playView.play();

      // Unchanged while the auto play runs, which play() leaves alone.
      if (wasStopped != playView.stopped) {
         this.activity.playButton.setImageDrawable(this.resources.getDrawable(playView.stopped
               ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause));
      }
   }
}
