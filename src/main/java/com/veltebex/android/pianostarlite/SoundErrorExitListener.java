/*
 * OK handler for the sound error dialog. Through its SoundErrorHandler it frees the PlayView's
 * sounds, clears the loading flag, dismisses the dialog and finishes the activity, which must be a
 * MainActivity or the cast throws.
 */
package com.veltebex.android.pianostarlite;

import android.content.DialogInterface;

final class SoundErrorExitListener implements DialogInterface.OnClickListener {
	final SoundErrorHandler errorHandler;

	SoundErrorExitListener(SoundErrorHandler eh) {
		this.errorHandler = eh;
	}

	/**
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		errorHandler.playView.releaseSounds();
		errorHandler.playView.loading = false;
		dialog.dismiss();
		((MainActivity)errorHandler.playView.getContext()).finish();
	}
}
