/*
 * Settings screen built from the R.xml.setting preference layout. PreferenceActivity saves edits
 * to the default shared preferences, and SoundLoader reads its tone, percussion, octave and
 * score-style keys from there. Volume keys move the music stream the same way as in MainActivity.
 */
package com.veltebex.android.pianostarlite;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

public class SettingActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc = false;

        // Volume up adds one and stops at the stream maximum; volume down subtracts one and stops
        // at 0. Both show the system volume UI and consume the key, while other keys get default
        // handling.
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
            volume = volume <= maxVolume ? volume : maxVolume;
            am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
            rc = true;
            break;

        case KeyEvent.KEYCODE_VOLUME_DOWN:
            AudioManager am2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int volume2 = am2.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
            volume2 = volume2 < 0 ? 0 : volume2;
            am2.setStreamVolume(AudioManager.STREAM_MUSIC, volume2, AudioManager.FLAG_SHOW_UI);
            rc = true;
            break;

        default:
            rc = super.onKeyDown(keyCode, event);
            break;
        }

        return rc;
    }
}
