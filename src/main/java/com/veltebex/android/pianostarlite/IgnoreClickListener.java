/*
 * Dialog click listener whose onClick does nothing; this class never uses the activity reference
 * it keeps.
 */
package com.veltebex.android.pianostarlite;

import android.content.DialogInterface;

final class IgnoreClickListener implements DialogInterface.OnClickListener {
   final MainActivity activity;
   IgnoreClickListener(final MainActivity mainActivity) {
      this.activity = mainActivity;
   }

   @Override
   public final void onClick(final DialogInterface dialog, final int which) {
   }
}
