package com.veltebex.android.pianostarlite;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
   final MainActivity activity;
   DialogOkListener(final MainActivity mainActivity) {
      this.activity = mainActivity;
   }

   @Override
   public final void onClick(final DialogInterface dialog, final int which) {
      // Opens choice dialog 11, the same action as DialogConfirmListener.
      this.activity.showChoiceDialog(11);
   }
}
