/*
 * Shows a non-cancelable sound file access error whenever any message arrives and ignores the
 * message's contents; its OK button goes to SoundErrorExitListener, which closes the screen. It is
 * built with the no-argument Handler constructor, so it runs on the Looper of the thread that
 * creates it.
 */
package com.veltebex.android.pianostarlite;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

final class SoundErrorHandler extends Handler {
    final PlayView playView;

    SoundErrorHandler(PlayView v) {
        this.playView = v;
    }

    @Override
    public final void handleMessage(Message msg) {
        AlertDialog errorDialog =
                new AlertDialog.Builder(playView.getContext())
                        .setTitle(R.string.error_dialog_title)
                        .setMessage(R.string.sound_file_access_error_dialog_description)
                        .setPositiveButton(R.string.dialog_ok,
                                new SoundErrorExitListener(this))
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
        errorDialog.setCancelable(false);
        errorDialog.show();
    }
}
