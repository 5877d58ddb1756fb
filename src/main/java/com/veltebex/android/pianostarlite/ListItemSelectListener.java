/*
 * Dialog button listener that loads the file in activity.musicFiles at the list's checked position
 * and then starts the play loop. That position must be a valid index into musicFiles, or the
 * lookup throws.
 */
package com.veltebex.android.pianostarlite;

import android.content.DialogInterface;
import android.widget.ListView;

final class ListItemSelectListener implements DialogInterface.OnClickListener {
   final MainActivity activity;
   private final ListView listView;

   ListItemSelectListener(final MainActivity mainActivity, final ListView listView) {
      this.activity = mainActivity;
      this.listView = listView;
   }

   @Override
   public final void onClick(final DialogInterface dialog, final int which) {
      activity.playView.loadFile(activity.musicFiles[this.listView.getCheckedItemPosition()]); // 選択されたエントリの楽曲を読み込む
      activity.playView.startLoop(activity);
   }
}
