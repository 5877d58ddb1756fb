/*
 * On each click, builds and shows a new AlertDialog with the help title, the help text and an info
 * icon. Its single OK button gets an EmptyClickListener tied to the activity.
 */
package com.veltebex.android.pianostarlite;

import android.app.AlertDialog;
import android.view.View;

/**
 * Shows what each button does.
 */
final class HelpButtonListener implements View.OnClickListener {
   final MainActivity activity;

   HelpButtonListener(final MainActivity mainActivity) {
      this.activity = mainActivity;
   }

   @Override
   public final void onClick(final View view) {
      // The activity is the dialog's context, so the dialog opens over MainActivity.
      new AlertDialog.Builder(this.activity)
         .setTitle(R.string.help_title)
         .setMessage(R.string.help_text)
         .setPositiveButton(R.string.dialog_ok, new EmptyClickListener(this.activity))
         .setIcon(android.R.drawable.ic_dialog_info)
         .show();
   }
}
