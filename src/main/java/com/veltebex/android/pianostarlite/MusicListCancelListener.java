/*
 * Dialog button handler for the bundled song list. It reopens the DIALOG_NOCHOICE_SELECT dialog,
 * so cancelling a song choice goes back to the music-type list instead of leaving the choice flow.
 */
package com.veltebex.android.pianostarlite;

import android.content.DialogInterface;

final class MusicListCancelListener implements DialogInterface.OnClickListener {
   final MainActivity activity;
   MusicListCancelListener(final MainActivity mainActivity) {
      this.activity = mainActivity;
   }

   @Override
   public final void onClick(final DialogInterface dialog, final int which) {
      // Opens the music-type dialog, the same action as FileListCancelListener.
      this.activity.showChoiceDialog(MainActivity.DIALOG_NOCHOICE_SELECT);
   }
}
