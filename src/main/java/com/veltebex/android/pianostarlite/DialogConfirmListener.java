package com.veltebex.android.pianostarlite;

import android.content.DialogInterface;

final class DialogConfirmListener implements DialogInterface.OnClickListener {
   final MainActivity mainActivity;
   DialogConfirmListener(final MainActivity mainActivity) {
      this.mainActivity = mainActivity;
   }
   
   @Override
   public final void onClick(final DialogInterface dialog, final int which) {
      // Opens choice dialog 11, the same action as DialogOkListener.
      this.mainActivity.showChoiceDialog(11);
   }
}
