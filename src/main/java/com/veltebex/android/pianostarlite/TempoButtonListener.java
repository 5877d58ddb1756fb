/*
 * Click handler that shows MainActivity's DIALOG_TEMPO dialog; the tempo itself is applied later
 * by that dialog's OK handler.
 */
package com.veltebex.android.pianostarlite;

import android.view.View;

/**
 * Opens the tempo dialog.
 */
final class TempoButtonListener implements View.OnClickListener {
   final MainActivity activity;

   TempoButtonListener(final MainActivity mainActivity) {
      this.activity = mainActivity;
   }

   @Override
   public final void onClick(final View view) {
      this.activity.showChoiceDialog(MainActivity.DIALOG_TEMPO);
   }
}
