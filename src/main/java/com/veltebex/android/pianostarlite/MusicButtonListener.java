/*
 * Click handler that opens the music-type choice dialog by passing DIALOG_NOCHOICE_SELECT to
 * MainActivity.showChoiceDialog.
 */
package com.veltebex.android.pianostarlite;

import android.view.View;

/**
 * Opens the music-type dialog.
 */
final class MusicButtonListener implements View.OnClickListener {
   final MainActivity activity;

   MusicButtonListener(final MainActivity mainActivity) {
      this.activity = mainActivity;
   }

   @Override
   public final void onClick(final View view) {
      this.activity.showChoiceDialog(MainActivity.DIALOG_NOCHOICE_SELECT);
   }
}
