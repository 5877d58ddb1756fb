/*
 * Main piano screen. onCreate gives each navigation-bar button its listener object and restores
 * the keyboard scale that saveKeyboardRatio stored in the "stores" preferences. It then either
 * blocks on a permission error dialog or picks a banner size from the screen size and starts an ad
 * load. Ad callbacks turn success or failure into Messages for the AdVisibilityHandler. The
 * PlayView follows the lifecycle: it is attached in onResume, paused in onPause, and released in
 * onStop, which also waits for its load thread. showChoiceDialog builds the tempo, music type,
 * built-in music and MIDI file dialogs, and other classes such as SoundLoader call the
 * loading-dialog helpers.
 */
package com.veltebex.android.pianostarlite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.veltebex.android.ui.NaviBarImageButton;
import com.veltebex.android.ui.NaviBarImageToggleButton;
import com.veltebex.android.ui.ads.AdsView;

public class MainActivity extends Activity implements AdListener {

    /**
     * Dialog ids understood by showChoiceDialog; any other id falls to the default case and shows
     * nothing.
     */
    static final int DIALOG_TEMPO = 10;
    static final int DIALOG_NOCHOICE_SELECT = 11;
    private static final int DIALOG_SINGLECHOICE_SELECT = 12;
    private static final int DIALOG_SINGLECHOICE_FILE_SELECT = 13;

    private final int defaultWidth = 240;
    /**
     * Taken from the AdsView, then overwritten with 90 when onCreate chooses the leaderboard size.
     */
    private int adHeight;

    PlayView playView;

    /**
     * Static, so every instance shares the folder set by the latest onCreate; the file dialog
     * lists this folder.
     */
    protected static String musicPath;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that builds the
     * activity; postIdleImages uses it.
     */
    protected final Handler handler;
    /**
     * Sorted .mid names from the last file dialog, in the same order as that dialog's rows.
     */
    String[] musicFiles;
    private ProgressDialog loadingDialog;

    private final String midiExtension = ".mid";
    /**
     * Read once, when the activity object is constructed.
     */
    private final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    AdView adView;
    private boolean ready = true;
    private boolean running = true;
    private boolean active = true;

    /**
     * Tempo at seek bar position 0; progressToBpm maps positions back to tempos.
     */
    private final int minTempo = 40;
    /**
     * Set to playView.musicId each time the music list dialog opens.
     */
    int selectedMusicIndex;

    /**
     * The only request code onActivityResult reacts to; it is a compile-time constant, so it can
     * serve as a case label.
     */
    private final int exitRequestCode = 9999;
    NaviBarImageButton playButton;
    NaviBarImageButton autoPlayButton;
    /**
     * Only ever set to true in this class, by onReceiveAd.
     */
    boolean adReceived = false;

    /**
     * Both handlers bind to the Looper of the constructing thread, so ad result messages are
     * handled on that thread.
     */
    public MainActivity() {
        handler = new Handler();
        messageHandler = new AdVisibilityHandler(this);
    }

    /**
     * Receives the ad result messages built by onReceiveAd and onFailedToReceiveAd.
     */
    private Handler messageHandler;

    /** Converts a tempo seek bar position into a tempo value. */
    static int progressToBpm(int progress) {
        // Position p maps to 40 + 10p, so 8 gives 120. showChoiceDialog maps the other way with
        // (bpm - 40) / 10, which truncates: 125 shows as position 8 and reads back as 120.
        return progress * 10 + 40;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case exitRequestCode:

            // Any result other than RESULT_OK, including a cancelled child activity, closes this
            // screen; other request codes are ignored.
            if (resultCode != RESULT_OK) {
                finish();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        playView = (PlayView) findViewById(R.id.PlayView);
        NaviBarImageToggleButton ratioButton =
                (NaviBarImageToggleButton) findViewById(R.id.ratio_w_button);
        ratioButton.setOnClickListener(new RatioButtonListener(this, ratioButton));
        ((NaviBarImageButton) findViewById(R.id.help_button))
                        .setOnClickListener(new HelpButtonListener(this));
        musicPath = storageDir + "/veltebex.com/PianoStar/musics/";
        Resources resources = getResources();
        playButton = (NaviBarImageButton) findViewById(R.id.play_button);
        NaviBarImageButton stopButton = (NaviBarImageButton) findViewById(R.id.stop_button);
        autoPlayButton = (NaviBarImageButton) findViewById(R.id.auto_play_button);
        NaviBarImageButton tempoButton = (NaviBarImageButton) findViewById(R.id.tempo_button);
        NaviBarImageButton musicButton = (NaviBarImageButton) findViewById(R.id.music_button);
        NaviBarImageButton settingsButton = (NaviBarImageButton) findViewById(R.id.settings_button);
        playButton.setOnClickListener(new PlayButtonListener(this, resources));
        stopButton.setOnClickListener(new StopButtonListener(this));
        autoPlayButton.setOnClickListener(new AutoPlayButtonListener(this, resources));
        tempoButton.setOnClickListener(new TempoButtonListener(this));
        musicButton.setOnClickListener(new MusicButtonListener(this));
        settingsButton.setOnClickListener(new SettingsButtonListener(this));
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("stores", Context.MODE_PRIVATE);
        // 0 when no ratio has been saved yet; passed to setScale unchanged.
        float w = prefs.getFloat("keyboard_ratio_w", 0);
        playView.setScale(w);
        PackageManager packageManager = getApplicationContext().getPackageManager();

        // Missing either INTERNET or ACCESS_NETWORK_STATE shows a non-cancelable error and skips
        // both the ad setup and the keep-screen-on flag below.
        if (packageManager.checkPermission(Manifest.permission.INTERNET, getPackageName())
                != PackageManager.PERMISSION_GRANTED) {
            showPermissionDialog();
        } else if (packageManager.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE,
                getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            showPermissionDialog();
        } else {
            AdsView adsView = (AdsView) findViewById(R.id.adsview1);
            adHeight = adsView.getAdHeight();
            LinearLayout layout = (LinearLayout) findViewById(R.id.ads_top_linearlayout);
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            Configuration config = this.getResources().getConfiguration();
            int portraitWidth = dm.widthPixels, portraitHeight = dm.heightPixels;

            // In any non-portrait orientation the sides are swapped, so portraitWidth and
            // portraitHeight describe the device held upright.
            if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
                portraitWidth = dm.heightPixels;
                portraitHeight = dm.widthPixels;
            }

            AdSize size = AdSize.BANNER;
            String admobID = "YOUR_ADMOB_PUBLISHER_ID";
            // The thresholds are 728 and 468 density-independent units converted to pixels; at
            // density 2.0 they are 1456 and 936. Both screen sides must reach a threshold, so the
            // shorter side decides: 1600x2560 gets the leaderboard, 1080x1920 the IAB banner and
            // 720x1280 the plain banner.
            int leaderboardWidth = Math.round(728 * dm.density);
            int iabBannerWidth = Math.round(468 * dm.density);
            int ads = 0;

            if (dm.widthPixels >= leaderboardWidth && dm.heightPixels >= leaderboardWidth) {
                adHeight = 90;
                ads = 3;
                adsView.setScreenSize(portraitWidth, portraitHeight);
            } else {
                ads = 0;
                adsView.setScreenHeight(portraitHeight);

                if (dm.widthPixels >= iabBannerWidth && dm.heightPixels >= iabBannerWidth) {
                    ads = 2;
                }
            }

            // ads 0 keeps the default BANNER size.
            switch (ads) {
            case 2:
                size = AdSize.IAB_BANNER;
                break;
            case 3:
                size = AdSize.IAB_LEADERBOARD;
                break;
            }

            adView = new AdView(this, size, admobID);
            layout.addView(adView);
            adView.setAdListener(this);
            AdRequest request = new AdRequest();
            adView.loadAd(request);
            Window window = getWindow();
            // Keeps the display on while this window is shown; this only happens on the ad branch.
            window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public final void onPresentScreen() {}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulled after destroy so later null checks skip it.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        playView.clearTouches();
    }

    @Override
    public final void onFailedToReceiveAd() {
        // Same message shape as onReceiveAd but with isGetSuccess false; it is sent rather than
        // handled inline, so the visibility change runs on messageHandler's thread.
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putBoolean("isGetSuccess", false);
        data.putBoolean("isTopAds", true);
        msg.setData(data);
        messageHandler.sendMessage(msg);
    }

    @Override
    public final void onDismissScreen() {}

    @Override
    public final void onLeaveApplication() {}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc = false;

        // Volume keys move the music stream by one step, clamped to 0..max, show the system volume
        // UI and return true so the key is consumed. With max 15 and current 15, volume up stays
        // at 15. All other keys get the default handling.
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

    @Override
    public final void onReceiveAd() {
        // The flag is set before the message is sent, so it is already true when the handler runs.
        adReceived = true;
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putBoolean("isGetSuccess", true);
        data.putBoolean("isTopAds", true);
        msg.setData(data);
        messageHandler.sendMessage(msg);
    }

    @Override
    protected void onPause() {
        // The PlayView is paused before the superclass call.
        playView.pause();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, a new ad is requested only if the ad view exists and has not been hidden with
        // GONE.
        if (this.adView != null && adView.getVisibility() != View.GONE) {
            AdRequest request = new AdRequest();
            this.adView.loadAd(request);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The PlayView is given this activity again each time the screen comes to the foreground.
        playView.attach(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        playView.release();

        if (adView != null) {
            adView.destroy();
        }

        if (playView.loadThread != null) {
            boolean retry = true;

            // join is retried until it returns without throwing, so an interrupt cannot end the
            // wait. This blocks the calling thread until loading finishes, and the reference is
            // cleared only after that.
            while (retry) {
                try {
                    playView.loadThread.join();
                    retry = false;
                } catch (Throwable ignore) {
                    // Empty
                }
            }

            playView.loadThread = null;
        }
    }

    /**
     * The dialog is non-cancelable, so Back does not close it; only the OK button's
     * PermissionErrorListener acts.
     */
    private void showPermissionDialog() {
        AlertDialog errorDialog =
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error_dialog_title)
                        .setMessage(R.string.unjust_permission_error)
                        .setPositiveButton(R.string.dialog_ok,
                                new PermissionErrorListener(this))
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
        errorDialog.setCancelable(false);
        errorDialog.show();
    }

    /**
     * Any failure, including a null loadingDialog when none was shown, is swallowed, and the field
     * is always reset to null, so a second call does nothing harmful.
     */
    protected final void dismissLoadingDialog() {

        try {
            loadingDialog.dismiss();
        } catch (Throwable ignore) {
            // Empty
        }

        loadingDialog = null;
    }

    /**
     * Runs IdleImagesRunnable through handler, so a caller on another thread gets it executed on
     * the handler's thread.
     */
    protected final void postIdleImages() {
        handler.post(new IdleImagesRunnable(this));
    }

    protected final void showChoiceDialog(int id) {

        switch (id) {
        // The seek bar starts at (bpm - 40) / 10, so 100 bpm gives position 6. OK hands the seek
        // bar to TempoDialogOkListener.
        case DIALOG_TEMPO:
            View layoutTempo = LayoutInflater.from(this).inflate(R.layout.tempo_dialog, null);
            final TextView textTempoValue = (TextView) layoutTempo.findViewById(R.id.text_tempo_value);
            SeekBar tempoSeekBar = (SeekBar) layoutTempo.findViewById(R.id.seekbar_tempo);
            textTempoValue.setText(String.valueOf(playView.bpm));
            tempoSeekBar.setProgress((playView.bpm-minTempo)/10);
            AlertDialog tempoDialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getText(R.string.tempo_title))
            .setView(layoutTempo).setCancelable(true)
            .setPositiveButton(getText(R.string.dialog_ok), new TempoDialogOkListener(this, tempoSeekBar))
            .setNegativeButton(getText(R.string.dialog_cancel), new EmptyClickListener(this))
            .create();
            // The label listener is attached after the initial setProgress, so setting the start
            // position does not pass through it.
            tempoSeekBar.setOnSeekBarChangeListener(new TempoLabelListener(this, textTempoValue));
            tempoDialog.show();
            break;
        // The music type list has only a Cancel button; item taps go to FreeFeatureItemListener,
        // which also receives the dialog.
        case DIALOG_NOCHOICE_SELECT:
            View layoutMusicSelect = LayoutInflater.from(this).inflate(R.layout.nochoice_select_dialog, null);
            ListView listViewSelect = (ListView) layoutMusicSelect.findViewById(R.id.list_nochoice);
            final AlertDialog selectDialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getText(R.string.music_type_select_dialog_title))
            .setView(layoutMusicSelect)
            .setCancelable(true)
            .setNegativeButton(getText(R.string.dialog_cancel), new IgnoreClickListener(this))
            .create();
            String[] arrayMusicSelect = getResources().getStringArray(R.array.music_type_list);
            ArrayAdapter<String> adaptMusicSelect = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arrayMusicSelect);
            listViewSelect.setAdapter(adaptMusicSelect);
            listViewSelect.setOnItemClickListener(new FreeFeatureItemListener(this, selectDialog));
            selectDialog.show();
            break;
        case DIALOG_SINGLECHOICE_SELECT:
            View layoutSingleChoice = LayoutInflater.from(this).inflate(R.layout.singlechoice_select_dialog, null);
            final ListView listChangeMusic = (ListView) layoutSingleChoice.findViewById(R.id.list_singlechoice);
            AlertDialog changeDialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getText(R.string.music_select_dialog_title))
            .setView(layoutSingleChoice)
            .setCancelable(true)
            .setPositiveButton(getText(R.string.dialog_ok), new ListSelectionListener(this, listChangeMusic))
            .setNegativeButton(getText(R.string.dialog_cancel), new MusicListCancelListener(this))
            .create();

            String[] musicList = getResources().getStringArray(R.array.music_list);
            ArrayAdapter<String> musicAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, musicList);
            listChangeMusic.setAdapter(musicAdapter);
            listChangeMusic.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // The current music becomes the checked and visible row; setItemChecked is skipped
            // when that row is already checked.
            selectedMusicIndex = playView.musicId;
            if (listChangeMusic.getCheckedItemPosition() != selectedMusicIndex) {
                listChangeMusic.setItemChecked(selectedMusicIndex, true);
            }
            listChangeMusic.setSelection(selectedMusicIndex);
            changeDialog.show();
            break;

        case DIALOG_SINGLECHOICE_FILE_SELECT:
            View layoutFileChoice = LayoutInflater.from(this).inflate(R.layout.singlechoice_select_dialog, null);
            final ListView listChangeFile = (ListView) layoutFileChoice.findViewById(R.id.list_singlechoice);
            AlertDialog changeFileDialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getText(R.string.music_file_select_dialog_title))
            .setView(layoutFileChoice)
            .setCancelable(true)
            .setPositiveButton(getText(R.string.dialog_ok), new ListItemSelectListener(this, listChangeFile))
            .setNegativeButton(getText(R.string.dialog_cancel), new FileListCancelListener(this))
            .create();

            // Only names ending in lowercase .mid are listed. File.list returns null when the
            // folder is missing or unreadable, and that becomes an empty list. Sorting makes row i
            // match musicFiles[i].
            String[] names = new File(musicPath).list((dir, name) -> name.endsWith(midiExtension));
            musicFiles = names == null ? new String[0] : names;
            Arrays.sort(musicFiles);
            listChangeFile.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, musicFiles));
            listChangeFile.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Row 0 is checked unless playView.filePath equals one of the names exactly; a null
            // filePath or no match keeps the first row.
            int items = 0;

            if (playView.filePath != null) {

                for (int i = 0; i < musicFiles.length; i++) {

                    if (musicFiles[i].equals(playView.filePath)) {
                        items = i;
                        break;
                    }
                }
            }

            if (listChangeFile.getCheckedItemPosition() != items) {
                listChangeFile.setItemChecked(items, true);
            }

            listChangeFile.setSelection(items);
            changeFileDialog.show();
            break;
        default:
            break;
        }
    }

    /**
     * Writes the same "stores" file and key that onCreate reads; commit saves synchronously on the
     * calling thread.
     */
    protected final void saveKeyboardRatio() {
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("stores", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putFloat("keyboard_ratio_w", playView.getScale());
        ed.commit();
    }

    /**
     * Cancelable, with DialogCancelListener handling Back. Any failure while building or showing
     * it is swallowed, which can leave loadingDialog set to a dialog that never appeared.
     */
    protected final void showLoadingDialog() {

        try {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.now_loading));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(new DialogCancelListener(this));
            loadingDialog.show();
        } catch (Throwable ignore) {
            // Empty
        }
    }
}
