/*
 * OK-button handler for the alert built by FreeFeatureItemListener; it reaches the activity
 * through that listener's field and asks it for choice dialog 11.
 */
package com.veltebex.android.pianostarlite;

import android.content.DialogInterface;

final class UpgradePromptListener implements DialogInterface.OnClickListener {
   final FreeFeatureItemListener itemListener;

   UpgradePromptListener(final FreeFeatureItemListener freeFeatureItemListener) {
      this.itemListener = freeFeatureItemListener;
   }

   @Override
   public final void onClick(final DialogInterface dialog, final int which) {
      this.itemListener.activity.showChoiceDialog(11);
   }
}
