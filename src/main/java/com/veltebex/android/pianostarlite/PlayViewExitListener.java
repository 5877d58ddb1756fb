/*
 * Clicking releases the PlayView's sounds, marks loading as over, closes the dialog and ends the
 * hosting screen; this only works when the view's context is a MainActivity, otherwise the cast
 * fails.
 */
package com.veltebex.android.pianostarlite;

import android.content.DialogInterface;

final class PlayViewExitListener implements DialogInterface.OnClickListener {
	final PlayView playView;

	PlayViewExitListener(PlayView v) {
		this.playView = v;
	}

	/**
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		playView.releaseSounds();
		playView.loading = false;
		dialog.dismiss();
		((MainActivity)playView.getContext()).finish();
	}
}
