package com.veltebex.android.pianostarlite;

/**
 * Posted to the UI thread when playback is reset or a run completes: the idle images come back.
 */
final class IdleImagesRunnable implements Runnable {
   final MainActivity activity;

   IdleImagesRunnable(final MainActivity mainActivity) {
      this.activity = mainActivity;
   }

   @Override
   public final void run() {
      this.activity.playButton.setImageResource(android.R.drawable.ic_media_play);
      this.activity.autoPlayButton.setImageResource(android.R.drawable.ic_media_ff);
   }
}
