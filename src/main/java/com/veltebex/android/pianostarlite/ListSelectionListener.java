/*
 * Dialog button listener that loads music by the list's checked position through
 * playView.loadMusic and starts the play loop.
 */
package com.veltebex.android.pianostarlite;

import android.content.DialogInterface;
import android.widget.ListView;

final class ListSelectionListener implements DialogInterface.OnClickListener {
   final MainActivity activity;
   private final ListView listView;

   ListSelectionListener(MainActivity mainActivity, ListView listViewArg) {
      this.activity = mainActivity;
      this.listView = listViewArg;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Reloading is skipped only when both conditions hold: fromResource is set and
      // selectedMusicIndex equals the checked entry. In that case the loop is not restarted
      // either.
      if (activity.playView.fromResource && activity.selectedMusicIndex == this.listView.getCheckedItemPosition()) {
         // 同じ曲を選択した場合は再読み込みを行わない
         return;
      }
      activity.playView.loadMusic(listView.getCheckedItemPosition()); // 選択されたエントリの楽曲を読み込む
      activity.playView.startLoop(activity);
   }
}
