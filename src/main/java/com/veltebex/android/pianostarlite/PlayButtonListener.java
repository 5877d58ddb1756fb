package com.veltebex.android.pianostarlite;

import android.content.res.Resources;
import android.view.View;

import com.veltebex.android.ui.NaviBarImageButton;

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
      showRunning(this.activity.playButton, this.resources, wasStopped, playView.stopped,
            android.R.drawable.ic_media_play);
   }

   /**
    * Where a press started or ended its playback, the button shows whether it now runs: the pause
    * image, or its own idle image. A press while the other playback runs changes nothing.
    */
   static void showRunning(final NaviBarImageButton button, final Resources resources,
         final boolean wasStopped, final boolean stopped, final int idleImage) {
      if (wasStopped != stopped) {
         button.setImageDrawable(resources.getDrawable(stopped
               ? idleImage : android.R.drawable.ic_media_pause));
      }
   }
}
