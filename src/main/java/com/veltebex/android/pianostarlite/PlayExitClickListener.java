package com.veltebex.android.pianostarlite;

import android.content.DialogInterface;

/**
 * Dialog handler that ends playback: sounds are released and loading is cleared before the dialog
 * closes and the activity finishes.
 */
final class PlayExitClickListener implements DialogInterface.OnClickListener {
   final PlayView playView;
   PlayExitClickListener(PlayView playView) {
      this.playView = playView;
   }
   
   @Override
   public final void onClick(final DialogInterface dialog, final int which) {
      playView.releaseSounds();
      playView.loading = false;
      dialog.dismiss();
      ((MainActivity)playView.getContext()).finish();
   }
}
