/*
 * Dialog button handler for the file list. Pressing it asks MainActivity to show
 * DIALOG_NOCHOICE_SELECT again; the dialog and the index of the pressed button are both ignored.
 */
package com.veltebex.android.pianostarlite;

import android.content.DialogInterface;

final class FileListCancelListener implements DialogInterface.OnClickListener {
   final MainActivity mainActivity;
   FileListCancelListener(final MainActivity mainActivity) {
      this.mainActivity = mainActivity;
   }
   
   @Override
   public final void onClick(final DialogInterface dialog, final int which) {
      // Opens the music-type dialog, the same action as MusicListCancelListener.
      this.mainActivity.showChoiceDialog(MainActivity.DIALOG_NOCHOICE_SELECT);
   }
}
