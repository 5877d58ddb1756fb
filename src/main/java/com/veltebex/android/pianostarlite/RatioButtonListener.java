/*
 * Click handler for the keyboard-width button. It flips the button, passes the new state to
 * PlayView.setRatioMode, and saves the keyboard ratio when the mode is turned off.
 */
package com.veltebex.android.pianostarlite;

import android.view.View;

import com.veltebex.android.ui.NaviBarImageToggleButton;

/**
 * Switches the keyboard-width mode with the button's state; leaving the mode stores the width.
 */
final class RatioButtonListener implements View.OnClickListener {
   final MainActivity activity;
   private final NaviBarImageToggleButton button;

   RatioButtonListener(final MainActivity mainActivity, final NaviBarImageToggleButton button) {
      this.activity = mainActivity;
      this.button = button;
   }

   @Override
   public final void onClick(final View view) {
      // The listener flips the state itself, so isChecked() below already reports the new mode.
      this.button.toggle();
      this.activity.playView.setRatioMode(this.button.isChecked());

      // Saving only on leaving stores the dragged width once; a new activity then reads it back.
      if (!this.button.isChecked()) {
         this.activity.saveKeyboardRatio();
      }
   }
}
