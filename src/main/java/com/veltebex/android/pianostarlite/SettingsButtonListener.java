package com.veltebex.android.pianostarlite;

import android.content.Intent;
import android.view.View;

/**
 * Opens the settings. Clearing loaded lets SoundLoader read the score style again on return.
 */
final class SettingsButtonListener implements View.OnClickListener {
   final MainActivity activity;

   SettingsButtonListener(final MainActivity mainActivity) {
      this.activity = mainActivity;
   }

   @Override
   public final void onClick(final View view) {
      this.activity.playView.loaded = false;
      this.activity.startActivity(new Intent(this.activity, SettingActivity.class));
   }
}
