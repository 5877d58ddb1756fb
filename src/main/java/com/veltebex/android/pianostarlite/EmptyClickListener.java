/*
 * Dialog click listener with an empty onClick; a button it is attached to runs no code of its own.
 */
package com.veltebex.android.pianostarlite;

import android.content.DialogInterface;

final class EmptyClickListener implements DialogInterface.OnClickListener {
   final MainActivity activity;
   EmptyClickListener(MainActivity mainActivity) {
      this.activity = mainActivity;
   }
   
   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
