/*
 * Handles a click on the auto-play button. It reads PlayView's stopped flag before and after
 * autoPlay(), then hands both values to PlayButtonListener.showRunning to update this button's
 * image.
 */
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
      // This is read before autoPlay() so the press can be told apart as a start, a stop, or
      // neither. When stopped is unchanged, the image stays as it is.
      final boolean wasStopped = playView.stopped;
      playView.autoPlay();
      PlayButtonListener.showRunning(this.activity.autoPlayButton, this.resources, wasStopped, playView.stopped,
            android.R.drawable.ic_media_ff);
   }
}
