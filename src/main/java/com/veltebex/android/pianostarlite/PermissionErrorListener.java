/*
 * Dialog button handler that closes the dialog it was pressed in and then finishes the held
 * MainActivity.
 */
package com.veltebex.android.pianostarlite;

import android.content.DialogInterface;

/**
 * OK on the permission error ends the activity.
 */
final class PermissionErrorListener implements DialogInterface.OnClickListener {
   final MainActivity activity;

   PermissionErrorListener(final MainActivity mainActivity) {
      this.activity = mainActivity;
   }

   @Override
   public final void onClick(final DialogInterface dialog, final int which) {
      // The dialog is dismissed before finish() so it does not stay attached to a finishing
      // activity.
      dialog.dismiss();
      this.activity.finish();
   }
}
