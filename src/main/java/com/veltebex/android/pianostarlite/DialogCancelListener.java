/*
 * Cancel listener with an empty onCancel, so cancelling the dialog runs no code here; the stored
 * activity is never read.
 */
package com.veltebex.android.pianostarlite;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
   final MainActivity activity;
   
   DialogCancelListener(final MainActivity mainActivity) {
      this.activity = mainActivity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
   }
}
