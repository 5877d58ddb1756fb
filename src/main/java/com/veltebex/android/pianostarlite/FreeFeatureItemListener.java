/*
 * Handles a tap on an item of the list in alertDialog. The dialog is dismissed first. Position 1
 * then opens an alert that can't be cancelled and whose OK button goes to UpgradePromptListener;
 * every other position asks the activity for choice dialog 12.
 */
package com.veltebex.android.pianostarlite;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

final class FreeFeatureItemListener implements AdapterView.OnItemClickListener {
   final MainActivity activity;
   private final AlertDialog dialog;
   
   FreeFeatureItemListener(final MainActivity mainActivity, final AlertDialog alertDialog) {
      this.activity = mainActivity;
      this.dialog = alertDialog;
   }
   
   @Override
   public final void onItemClick(final AdapterView adapterView, final View view, final int position, final long id) {
      // ダイアログを閉じる
      try {
         // Any failure while dismissing is swallowed, so the item's action still runs.
         this.dialog.dismiss();
      } catch (final Throwable e) {
      }
      
      switch (position) {
      case 1:
         final AlertDialog alertDialog = new AlertDialog.Builder(this.activity)
            .setTitle(R.string.alert_for_free_title)
            .setMessage(R.string.alert_for_free_cantuse_message)
            .setPositiveButton(this.activity.getText(R.string.dialog_ok), new UpgradePromptListener(this))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .create();
         alertDialog.setCancelable(false); // 端末のバックキーによるキャンセルを不可に
         alertDialog.show();
         break;
      default:
         this.activity.showChoiceDialog(12);
         break;
      }
   }
}
