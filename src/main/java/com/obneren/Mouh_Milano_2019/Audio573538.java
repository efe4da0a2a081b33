/*
 * Lists the tracks of one playlist, hands playback to AudioService and downloads to
 * AudioCacheService, and keeps a control bar of buttons, seek bar and title in step with
 * broadcasts from those services. onCreate either builds the playlist straight from resource
 * arrays or asks Audio573538_PlaylistManager to load or expand it. That manager's broadcasts then
 * swap the new list into both the activity and the service through PlaylistManagerReceiver.
 * onStart binds both services and registers three local receivers, and onStop saves the playlist,
 * unbinds the services and unregisters the receivers, so all service-driven UI work happens
 * between those two calls. Shuffle and repeat modes are stored in shared preferences and read back
 * on every query, while context menu choices, told apart by group id, set ringtones after
 * permission prompts, share text, manage cached copies or open a track info dialog.
 */
package com.obneren.Mouh_Milano_2019;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The three interfaces route input here: onClick serves the control bar buttons, onItemClick
 * starts the tapped row, and onCreateItemContextMenu fills each row's long-press menu, whose
 * choices come back through onContextItemSelected.
 */
public class Audio573538 extends AndromoActivity implements View.OnClickListener, ItemAdapter.ItemClickListener, ItemAdapter.ContextMenuCreator {
    // Audio list activity responsibilities:
    // Show song list.
    // Start service for playback.
    // Receive messages from service to keep UI in sync.

    // Static data.
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" key.
     */
    private static ParentAccessChecker themeChecker = new ParentAccessChecker();

    // Model.
    private LocalBroadcastManager broadcastManager;
    /**
     * Filled only in playbackConnection.onServiceConnected and cleared in onDestroy, so it is null
     * before binding completes; every use below checks for null first.
     */
    private AudioService audioService;
    /**
     * The list the adapter shows. PlaylistManagerReceiver and onServiceConnected may replace it,
     * and after connecting it can be the very object the service plays from, so index changes made
     * here then show up in the service too.
     */
    private Playlist playlist;
    /**
     * Set only by onToolbarSwatchReady when a real color rather than -1 arrives, and used as the
     * control bar background.
     */
    private int toolbarColor;

    /**
     * Control views are looked up lazily by their setters and then cached; onStop nulls titleView
     * and seekBar so the next lookup finds the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * serviceBound turns true once the connection reports in. serviceBinding is set just before
     * bindService so that onStart does not start a second bind while the first is still pending.
     * onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The last text handed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string so that message is not overwritten or cleared,
     * and it survives rotation through the saved instance state.
     */
    private String statusText;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null field means it is not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    protected LinearLayoutManager layoutManager;
    /**
     * Receives the playback service. On connect it syncs the service's playlist with this one,
     * replays any deferred start, and refreshes the controls and mode icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the null checks below cover
            // serviceReference.get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;
            // Runs before the playlist sync below, so it first draws whatever the service is doing
            // at this moment; later branches may start a track and redraw again.
            updateControls();

            // Playback paused on this same playlist resumes the blinking time display, which a
            // freshly created activity would otherwise not show.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist but does not start it: start
                // position 0 and auto play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    ItemAdapter adapter = (ItemAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track requested by the launching intent wins over pendingStart; both are
                // cleared so the start happens only once even if the service connects again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingStart = false;
                }
                else if (pendingStart) {
                    playTrackAt(0);
                    pendingStart = false;
                }
            }

            // getShuffleMode and getRepeatMode read the saved preferences first, so the icons show
            // the stored modes rather than whatever the service reports.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service. On connect it loads the shared cache file, switches to this
     * list's own cache file and starts a CacheSyncTask to reconcile the cache records with files
     * on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is loaded first and the list-specific file second, and the
            // sync task is started only after both calls return.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.switchCache("Audio573538_cache.dat");
            // The activity field must be set before execute because doInBackground reads the
            // playlist and both services through it; onStop cancels this task.
            loadTask = new CacheSyncTask();
            loadTask.activity = Audio573538.this;
            loadTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Cleared whenever the cache connection drops.
            cacheRequest = null;
        }
    };
    /**
     * True from cache connect until disconnect or onStop.
     */
    private boolean cacheBound;
    /**
     * The sync task started on each cache connect; onStop cancels it and drops the reference.
     */
    private CacheSyncTask loadTask;

    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it, and the share
     * actions pass it to AppDetails.getAppName for their fallback text.
     */
    int appNameResId = -1;

    /**
     * The sound request waiting on a permission prompt or on the system settings screen. Code 1, 2
     * or 3 picks ringtone, notification or alarm, and the index is the playlist position. Both go
     * back to -1 once the request finishes, is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // View.
    protected RecyclerView recyclerView;
    /**
     * Set by cacheConnection. When null, the cache actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * The refresh menu item, kept only while refreshNeeded is true. Null also means the menu has
     * not been built yet, which showRefreshAction checks.
     */
    private MenuItem refreshMenuItem;
    private CacheRequest cacheRequest;

    // Options and preferences.
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is made lazily and reused, so repeated mode taps replace the shown text instead of
     * queuing more toasts.
     */
    private Toast toast = null;

    // Start up options.
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be started once the service and playlist are both ready; onCreate resets
     * it to false.
     */
    private boolean pendingStart;
    /**
     * True when the resource track list needs expansion by the playlist manager. The playlist is
     * then loaded, saved and refreshed through that manager instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh menu item is kept, and is saved across rotation.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can apply
     * it once the refresh item is available.
     */
    private boolean progressPending;

    // Icon coloring.
    private int normalColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // Context menu options.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private SetRingtoneReceiver setRingtoneReceiver;
    // Toggles the current time display while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Flipped on each blinker tick. Starting false means the first tick hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so callbacks posted to it from loader tasks
     * run where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it reports playing, and stops rescheduling itself as
     * soon as isPlaying is false; updateControls starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the label shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Track information.
    String trackInfoTitle;
    /**
     * Together with the title field above, these fill the track info dialog (id 2). showTrackInfo
     * or the metadata listener in onPrepareDialog sets them, and onSaveInstanceState keeps them
     * across rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The last stream address whose status lookup failed with code -1 or -3. isNewHtml returns
     * false for it, so that stream is not queried again. volatile makes the write from the loader
     * callback visible to other threads.
     */
    volatile String lastHtml;
    /**
     * The display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * The track whose details are being fetched for the info dialog. It is set before
     * showDialog(3) and cleared when the fetch ends, is cancelled or onDestroy runs. It is saved
     * in onSaveInstanceState and read back in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata or stream lookup; the progress dialog's cancel and onDestroy stop it.
     */
    InfoTask pendingTask;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * True while dialog 2 is up, cleared by its OK button or by cancelling; the scroll offset
     * below is saved on rotation and reapplied after layout.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Builds the share line: the title, then in parentheses whichever of artist, album and year
     * are non-empty, joined by ", ", then the address when shareable. With title "Song", no
     * artist, album "Live" and year "1999" the text is "Song (Live, 1999)". Without a title only
     * the address is used. The text always goes through the listening_to format, even when it is
     * empty.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean anyArtist = !(artist == null || artist.length() == 0);
                boolean anyAlbum = !(album == null || album.length() == 0);
                boolean anyYear = !(year == null || year.length() == 0);
                // Parentheses appear only if at least one of the three fields has text, so a bare
                // title never ends in "()".
                if (anyArtist || anyAlbum || anyYear) {
                    text = title + " (";
                    if (anyArtist) {
                        text += artist;
                        if (anyAlbum) {
                            text += ", " + album;
                        }
                        if (anyYear) {
                            text += ", " + year;
                        }
                    }
                    else if (anyAlbum) {
                        text += album;
                        if (anyYear) {
                            text += ", " + year;
                        }
                    }
                    else if (anyYear) {
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }
                // hasShareableUri decides whether the address is added; it follows after one
                // space.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a ringtone, notification or alarm sound from a track once storage write access is held.
     * Without that access, the request is parked in the pending fields and the answer arrives in
     * onRequestPermissionsResult, which finishes the job. With access, the sound is set at once
     * and the pending fields are cleared.
     */
    private void requestWriteAndSet(int code, final int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale;
            // True after the user has declined once, so an explanation dialog comes before asking
            // again.
            shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio573538.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other outcome drop the pending
                                // request, just as cancelling the dialog does.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
            // Returning here leaves the pending fields set; the permission result callback uses
            // and then clears them.
            return;
        }

        // Codes other than 1, 2 and 3 set nothing, but they still clear the pending request below.
        switch (code) {
            case 1:
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read this list's saved JSON file, passing the maximum
     * age in milliseconds; the answer comes back as a broadcast handled by
     * PlaylistManagerReceiver. onCreate passes 0 while track info is shown or being restored, and
     * 86400000, one day, otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.action.LOAD", null, this, Audio573538_PlaylistManager.class);
        intent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573538_playlist.json");
        intent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True for any non-null value that differs from lastHtml. While lastHtml is still null, every
     * non-null address counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service on the track it
     * already has. If the service holds some other playlist, the new one is ignored. If the
     * service's list is not equal to the one shown, the current track is searched for in the new
     * list. The service's playback state is copied across, and then the service gets the new list
     * with start position 0. When the service has no playlist, the new list is handed over
     * directly.
     */
    private void restorePlaylistFromManager(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When isEqualTo holds, the index search is skipped and the new list keeps
                // whatever current index it arrived with.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is on within the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service reports as current. Otherwise the item is looked up in the new
                    // list, first as an item and then by address, giving -1 when nothing matches
                    // or nothing is current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the shown one, a
     * failed load triggers expansion from resources, and an expansion error hides the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since isSameAs must compare against the
                // list that was showing. It is also true when the service has no playlist at all,
                // and false when no service is bound.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read before the swap so the loaded list takes the modes currently
                // in force, not those stored in its file.
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio573538_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Update playlist and force update of repeat and shuffle modes and current index.
                    playlist = currentPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    restorePlaylistFromManager(playlist);

                    // Update adapter.
                    refreshList();

                    // Force icon updates for possible mode changes.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save playlist.
                    savePlaylist();

                    // Make sure the audio service has the updated playlist.
                    if (wasPlaying) {
                        // wasPlaying implies audioService was non-null when it was computed. The
                        // service gets the new list again here because restorePlaylistFromManager
                        // returns early for a list it does not match.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Force an update to playback controls.
                    updateControls();

                    // Paused playback on this list restarts the blinking time once the controls
                    // have been redrawn.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same replacement as for a loaded list, except that nothing is saved here,
                // since the expansion request already asked the manager to save afterwards, and
                // the controls are not redrawn.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio573538_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Update playlist and force update of repeat and shuffle modes and current index.
                    playlist = currentPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    restorePlaylistFromManager(playlist);

                    // Update adapter.
                    refreshList();

                    // Force icon updates for possible mode changes.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Make sure the audio service has the updated playlist.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner never outlives
                // the expansion.
                hideRefreshAction();
            }
            else if ("com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing the
     * dialog without pressing a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows one of play and pause and hides the other. The playing flag counts only while the
     * service plays this list, so a service busy with another playlist shows the play button here.
     * Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Explains the need, then opens the system screen where the user lets this package modify
     * system settings, with request code 50. onActivityResult picks up the pending request from
     * there.
     */
    private void requestWriteSettings(final int code, final int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Off draws with inactiveColor, the dimmed tint, while the one-track and all-tracks modes draw
     * with normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(DisplayUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the shown list, redraws the icon and stores the mode
     * under "REPEAT_MODE". commit writes synchronously, so the next getRepeatMode call reads the
     * new value. A message is toasted only when non-empty, and the options menu passes null to
     * avoid one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sequential uses the dimmed inactiveColor and shuffle uses normalColor. The shuffle case keeps
     * the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Turning shuffle on reorders the shown list and redraws it. The service's list gets its own
     * shuffle only when there is no shown list or hasSameTracks says the two differ. Turning
     * shuffle off only changes the mode fields here. The mode is stored under "PLAYLIST_MODE" with
     * a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || (!servicePlaylist.hasSameTracks(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the control bar. A color of -1 means take the toolbar theme's text color. inactiveColor
     * becomes a dimmed form of normalColor when a toolbar theme exists, and otherwise stays equal
     * to it.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarThemeId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                normalColor = (DisplayUtils.getActiveColor(DisplayUtils.themedContext(this, toolbarThemeId)));
            }
        }
        else {
            normalColor = (color);
        }
        // inactiveColor is reset before dimming so that it never keeps a value from an earlier call.
        inactiveColor = (normalColor);

        // The toolbar theme is looked up again here, because the first lookup above happens only
        // when color is -1.
        int toolbarThemeId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = DisplayUtils.getInactiveColor(DisplayUtils.themedContext(this, toolbarThemeId), normalColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the dimmed tint; updateShuffleIndicator and
        // updateRepeatIndicator later retint them from the current modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and, for a ringtone, that the device has
     * telephony. Each failure shows a toast and stops. The work itself is handed to
     * SetRingtoneService along with the item, the playlist folder and the sound type.
     */
    private void setSoundFromTrack(int index, int type) {
        if (!isExternalStorageMounted()) {
            String sound = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, sound), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    String sound = getSoundTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, sound), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    // You can't set a ringtone on a Wi-Fi only device.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Views are looked up lazily and cached. onStop clears only titleView and seekBar, so this one
     * stays bound to the same layout.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks position as current in the shown list, then fetches the row's item from the adapter,
     * which uses the same indices. When both the item and the service exist, the service gets this
     * playlist and a play intent for that index. The activity then binds if it is not yet bound,
     * and otherwise redraws the controls at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        ItemAdapter adapter = (ItemAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing titleView makes updateControls look the view up again and rewrite the title
            // with the new track's text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event"; the callers below ignore the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
    }

    /**
     * statusText is updated even when no title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A named private preference file that holds the repeat and shuffle modes; the list scroll
     * position goes to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.Mouh_Milano_2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are used only if
     * loadRepeatMode returns null, which happens only when no preferences object is available.
     * With nothing stored, loadRepeatMode already gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key reads as OFF, while a stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null ) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Works like loadRepeatMode, with "PLAYLIST_MODE" as the key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null ) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Encodes the action as the group id and the track position as the item id, and
     * onContextItemSelected reads both back. Group 6 is track info, groups 1 to 3 are the three
     * sound types and group 4 is sharing. The ringtone item also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results of setting a sound are not shown.
        }
    }

    /**
     * Applies playback broadcasts to the control bar. Everything is ignored while the service
     * plays another playlist, so these controls never show another list's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.obneren.Mouh_Milano_2019.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.STATE");
                intent.getIntExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button and resets progress, so the bar
                    // reacts before any audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateControls re-reads the duration and position and, if the service
                        // reports playing, starts the once-a-second polling.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been dropped by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Don't clear if set to display no media.
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any STATE_CHANGED broadcast, all rows are rebound, whatever the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obneren.Mouh_Milano_2019.broadcast.POSITION_CHANGED".equals(action)) {
                // Unlike the Stopped branch, this one does not look up a missing seek bar, so
                // position updates are dropped until the seek bar is found again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obneren.Mouh_Milano_2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.obneren.Mouh_Milano_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track message. A real text arriving while the service
                // is stopped is blanked, unless the no_track message is the one showing now.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Don't clear if set to display no media.
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.obneren.Mouh_Milano_2019.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Rebuilds the control bar from the service, looking the seek bar up again on each call. While
     * the service plays this list, the seek bar takes its duration and position, the title is
     * filled if unset, the time labels update, polling starts if playing, and a seek listener is
     * attached. Otherwise the bar is disabled, the labels reset to "0:00" and the title to
     * no_track.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when there is no title view yet, no text, or the
                    // no_track message, so a title already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Only update if haven't yet set title or currently set to display no media.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    timeText = (duration != -1 ? TimeFormat.format(duration) : "0:00");
                    setTotalTime(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBarIn, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this list is the one playing; the
                        // time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBarIn) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBarIn) { }
                });
                // audioService is non-null here because this branch requires
                // isPlayingThisPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the service's list is the same playlist as the shown one, whether or not audio is
     * actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Puts a progress view on the refresh item. If the menu is not built yet, progressPending
     * makes onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Also drops any spinner request that is still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * The shown list is set as the manager's current playlist before the save intent naming this
     * list's JSON file is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.action.SAVE",
            null, this, Audio573538_PlaylistManager.class);
        saveIntent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.FILENAME",
            "Audio573538_playlist.json");
        Audio573538_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Makes the manager rebuild the list from the resource arrays. An empty list carrying the id,
     * modes and activity name is set as current first, and the intent carries the array ids and
     * asks for a save afterwards. The reply is PLAYLIST_EXPANDED or an ERROR broadcast, and the
     * spinner shows in the meantime.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio573538_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio573538/playlist_9";

        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Playlist blankList = expander.build();
        Audio573538_PlaylistManager.setCurrentPlaylist(blankList);
        expandIntent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573538_track_files);
        expandIntent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573538_track_titles);
        expandIntent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573538_track_descriptions);
        expandIntent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573538_track_types);
        expandIntent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573538_playlist.json");
        expandIntent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its playlist
     * afterwards, then restores the saved scroll position. With a service present it may start a
     * deferred track; autoPlayTrack is cleared whether or not the track actually starts.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new ItemAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573538));
        }
        else {
            ItemAdapter adapter = (ItemAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A deferred start replaces playback only if the service is stopped, or
                // is paused on a different playlist. A pause on this same playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingStart) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // With no deferred start there is nothing to clear.
                return;
            }
            pendingStart = false;
        }
    }

    /**
     * A toolbar color of -1 leaves the control bar background untouched. The text color, -1
     * included, goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573538_activity_title);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Request code 50 comes back from the write settings screen. Once write settings is granted,
     * requestWriteAndSet runs again to check storage access and set the sound; a refusal drops the
     * pending request. Every result also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWriteAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the shown list to the service and plays its current index, or index 0 when there
     * is no list. Previous and next go through the service only when it plays this list; otherwise
     * they just move the list's selection and redraw the rows. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            // Nothing to do.
        }
        else if (view.getId() == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (view.getId() == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (view.getId() == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (view.getId() == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (view.getId() == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
        else {
            // Nothing to do.
        }
    }

    /**
     * The group id picks the action and the item id is the track position; an id of -1 goes to the
     * superclass. The sound types first need write settings access, then storage access. Groups 11
     * to 19 download, cancel, play, pause, stop, rewind or delete a track through the services,
     * and group 6 opens the info dialog.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String text;
        Intent intent;
        int groupId = item.getGroupId();
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            case 1:
                // Without write settings access, the settings screen comes first, and
                // onActivityResult resumes with the same code and index only if access is then
                // granted.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(1, index);
                    }
                    else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(2, index);
                    }
                    else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(3, index);
                    }
                    else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            text = describeTrack(selectedItem);
                            // describeTrack always returns formatted text, so this fallback to the
                            // app name applies only if that formatted text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppDetails.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track and plays it once the download ends. The play intent is wrapped
            // in a service PendingIntent and given to the cache service, either directly or inside
            // a DOWNLOAD intent when that service is not bound. Items that cannot be cached, and
            // live streams, are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.trackType.isLiveStream()) {
                        break;
                    }
                    // Distinct request codes from RequestCodes.next keep these PendingIntents from
                    // matching and replacing each other, since the request code is part of a
                    // PendingIntent's identity.
                    int requestCode = RequestCodes.next();
                    Playlist list = playlist;
                    String title = audioItem.title;
                    Intent autoPlayIntent = new Intent("com.obneren.Mouh_Milano_2019.audio.action.PLAY", null, this, AudioService.class);
                    autoPlayIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", index);
                    autoPlayIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
                    if (list != null) {
                        autoPlayIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_ID", list.id);
                    }
                    autoPlayIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio573538_PlaylistManager.getKeyPrefix());
                    if (title != null && !title.isEmpty()) {
                        autoPlayIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TITLE", title);
                    }
                    // A second PendingIntent, one that loads this list's JSON file, travels inside
                    // the play intent.
                    Intent loadIntent = Audio573538_PlaylistManager.createLoadIntent(this, "Audio573538_playlist.json");
                    autoPlayIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                break;
            // Downloads without auto play, through the bound service or through an intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        break;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        break;
                    }
                    break;
                }
                break;
            // Groups 14 and 15 both just start the track.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this list and index is its current
            // track.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewinds to 0 and needs both a service and a list. The current track of this list is
            // seeked to 0 and its cached position is reset. Any other track only has its stored
            // cache position reset, which needs the cache service. The rows redraw only if one of
            // these happened.
            case 18:
                boolean refreshed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String uri = playlist.uriAt(index);
                            audioCacheService.setPosition(uri, 0);
                        }
                        refreshed = true;
                    }
                    else if (audioCacheService != null) {
                        String uri = playlist.uriAt(index);
                        audioCacheService.setPosition(uri, 0);
                        refreshed = true;
                    }
                    if (refreshed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // that service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // The item is parked in pendingTrackItem and dialog 3 is shown; onPrepareDialog then
            // starts the metadata lookup for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the control bar into its stub, wires the buttons to onClick, sets up the list and
     * restores the saved fields. It then gets a playlist, either loading or building it when the
     * manager is idle or waiting for the manager's broadcast when it is busy. Finally it records
     * the display rotation and tints the bar from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio573538_activity_title);

        // Initialize playback controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With View.NO_ID the inflated controls keep the id from their own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedControls = stub.inflate();
            if (inflatedControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }
        final ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }
        final ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }
        final ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        // Initialize audio list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so item
        // changes do not relayout the list's container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize other.
        if (appNameResId == -1) {
            appNameResId = AppDetails.getAppNameId(this);
        }

        // Values saved in onSaveInstanceState come back here. Track info that was showing or being
        // fetched sets restoringTrackInfo, which forces a zero max age for the playlist load
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so a rotation does not replay the requested
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingStart = false;

        // When the manager is idle, an expandable list is loaded from its saved file, while a
        // fixed list is built right away from the four resource arrays and shown.
        if (!Audio573538_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio573538_track_types, R.array.Audio573538_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = (showingTrackInfo || restoringTrackInfo ? 0L : 86400000L);
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio573538/playlist_9";

                expander = expander.withResources(this, R.array.Audio573538_track_files, R.array.Audio573538_track_titles, R.array.Audio573538_track_descriptions, R.array.Audio573538_track_types);
                expander.expansionMode = (Playlist.ExpansionMode.AUTOMATIC);
                expander.shuffleMode = (getShuffleMode());
                expander.repeatMode = (getRepeatMode());
                expander.activityClassName = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // The manager is busy, and its broadcast will deliver the list. The flags are
            // recomputed only on a fresh start, since a restored state already carries them, and
            // an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio573538_track_types, R.array.Audio573538_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio573538_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adWrapper);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the initial colors from the toolbar theme; onToolbarSwatchReady may recolor
        // them later.
        applyToolbarColors(-1);
    }

    /**
     * Id 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Id 3 is the progress dialog shown while details are fetched. Other ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) builds a fresh one; with no task running, the dialog is
                        // only dismissed.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the bar or removed. The refresh item is kept only when
     * refreshNeeded, and a spinner requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adWrapper = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adWrapper);
    }

    /**
     * Cancels any running lookup and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share builds its text from the service's now playing text plus a shareable address, or else
     * from the shown list's current item, or else from the app name. Refresh saves the scroll
     * position before rebuilding the list. The shuffle items leave handled false, so the
     * superclass decides the result for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // The service's text is used only when it has a track, and the no_track message
                // itself is never shared.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        // Don't display if set to display no media.
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppDetails.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the list position every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, hiding the heading, line and text of each
     * empty section. Dialog 3 starts the lookup for pendingTrackItem: a stream status query for
     * live streams, or asset or file metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String htmlText;
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        htmlText = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                        textView.setText(htmlText);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's layout, when
                                // the description has a height to scroll through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // A final copy, so the listeners below keep this item even after pendingTrackItem
                // is cleared.
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null) {
                    if (pendingItem.trackType.isLiveStream()) {
                        // An address equal to lastHtml has already failed without a status page,
                        // so only the basic info is shown and no new query is made.
                        if (isNewHtml(pendingItem.uri)) {
                            pendingTrackItem = pendingItem;
                            MediaLoader.LoadListener streamListener = new MediaLoader.LoadListener() {
                                @Override
                                public void onLoaded(final ListenerStats stats) {
                                    pendingTask = null;
                                    showTrackInfo(pendingItem, stats);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    pendingTask = null;
                                    // A stream without a status page (-1 or -3) is remembered and
                                    // not queried again; a passing failure is not.
                                    if (code == -3 || code == -1) {
                                        lastHtml = uri;
                                    }
                                    showTrackInfo(pendingItem, ListenerStats.empty());
                                }
                            };
                            // The task is stored in pendingTask before execute so that the
                            // progress dialog's cancel can stop it.
                            MediaLoader task = new MediaLoader(streamListener);

                            pendingTask = task;
                            task.execute(pendingItem.uri);
                        }
                        else {
                            showTrackInfo(pendingItem, ListenerStats.empty());
                        }
                    }
                    else {
                        pendingTrackItem = pendingItem;
                        // Shared by the asset and file metadata tasks.
                        InfoTask.InfoResponseReceiver listener = new InfoTask.InfoResponseReceiver() {
                            @Override
                            public void onTrackInfoReceived(String title, String album, String artist, String year) {
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                // The stream status section is blanked here, because this path
                                // handles only tracks that are not live streams.
                                trackInfoShoutcast = "";
                                trackInfoDescription = pendingItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetFetchTask task = new AssetFetchTask(listener);
                            pendingTask = task;
                            try {
                                String assetPath = pendingItem.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset path:
                                // folder "music" and item "a.mp3" give "music/a.mp3".
                                if (!(audioFolder == null || "".equals(audioFolder))) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened still leads to the info dialog
                                // with basic details, posted to the handler.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(pendingItem, ListenerStats.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(listener);
                            pendingTask = task;
                            task.execute(pendingItem.uri);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio573538.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; repeat falls
     * back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match those requestWriteAndSet passes, and on a grant the sound is set for
     * pendingTrackIndex. The pending request is cleared afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When an expandable list comes back to the foreground, the ad is reloaded and the list is
     * refreshed from the manager's last status: expanded means expand again, and saved means load
     * the file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reload();

            PlaylistStatus status = Audio573538_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the fields that onCreate reads back, under the same keys. The info dialog's scroll
     * offset is read from the live view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services unless a bind is already in progress, and registers
     * the three local receivers. It then redraws the controls, which stay disabled until the
     * playback connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Setup playback service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playIntent = new Intent("com.obneren.Mouh_Milano_2019.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache service is started as well as bound, so unbinding in onStop does not by
            // itself end it.
            startService(new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize status text receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obneren.Mouh_Milano_2019.broadcast.STATE_CHANGED");
            filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Initialize ringtone receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obneren.Mouh_Milano_2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Initialize playlist manager receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.Mouh_Milano_2019.Audio573538.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops the cached seek
     * bar and title views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist.
        if (playlistExpandable) {
            if (!Audio573538_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Both connections are bound together in onStart, so both are unbound under the same
        // flags.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Scrolls to the saved "listIndex", or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * own preferences, along with the list's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The time view is forced visible, since the blinker may have stopped while the view was
     * hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below Build.VERSION_CODES.M the answer is always true; from M on, it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Clears the pending lookup and posts the dialog work to the main-thread handler, so it runs
     * there whichever thread calls this. Without stats, the title is the item's own. With stats, a
     * non-empty stream title is appended after a blank line, as in "Song", blank line, "Live Set",
     * and status lines list online or offline, listeners, peak, maximum and bitrate. Artist, album
     * and year are cleared.
     */
    void showTrackInfo(final AudioItem trackItem, final ListenerStats stats) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newline = System.getProperty("line.separator");
                        if (stats.getTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newline + newline + stats.getTitle();
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                        }
                        // A status of 0 reads as offline, and any other value as online.
                        trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Reconciles the cache service's records for every track of the shown list with the files on
     * disk and, when a playback service is present, with the playback state. It returns whether
     * any record changed, so onPostExecute redraws the list only then. Both loops stop early once
     * the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio573538 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheReadable = NetworkPolicy.canUseCache();
                boolean downloadAllowed = NetworkPolicy.canDownload();
                AudioItem currentItem;
                // With a playback service, besides the file checks, queued downloads are started
                // when allowed, stale playing or streaming marks on other tracks become STOPPED,
                // and the current track is marked as streaming, playing or paused.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // samePlaylist being false also blocks every current-track branch below.
                    currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.sameAs(currentItem);

                            // Actual cache status may be different from internal status due to external actions.
                            // Update if item is downloaded or pinned.
                            if (activity.audioCacheService.containsKey(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned record whose file is missing, or whose cache cannot be
                                // read, is marked not cached.
                                if (cacheItem.pinned) {
                                    boolean cached = false;
                                    if (cacheReadable && activity.audioCacheService != null && cacheItem.path != null) {
                                        if (cacheItem.path.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.path));
                                            if (file.exists()) {
                                                cached = true;
                                            }
                                        }
                                    }
                                    if (!cached) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = false;
                                    if (cacheReadable && activity.audioCacheService != null && cacheItem.path != null) {
                                        if (cacheItem.path.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.path));
                                            if (file.exists()) {
                                                cached = true;
                                            }
                                        }
                                    }
                                    if (cached) {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued track starts downloading only when the network policy
                                // allows it and the item is cacheable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update playing and paused items.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service, only the file checks run. Pinned records whose
                    // file is present, and records that are neither pinned nor downloaded, are
                    // skipped without counting as changed.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            // Actual cache status may be different from internal status due to external actions.
                            // Update if item is downloaded or pinned.
                            if (activity.audioCacheService.containsKey(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cached = false;
                                    if (cacheReadable && activity.audioCacheService != null && cacheItem.path != null) {
                                        if (cacheItem.path.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.path));
                                            if (file.exists()) {
                                                cached = true;
                                            }
                                        }
                                    }
                                    if (cached) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = false;
                                    if (cacheReadable && activity.audioCacheService != null && cacheItem.path != null) {
                                        if (cacheItem.path.length() > 0) {
                                            File file = new File(activity.audioCacheService.getCacheFilePath(cacheItem.path));
                                            if (file.exists()) {
                                                cached = true;
                                            }
                                        }
                                    }
                                    if (cached) {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here; a cancelled task leaves the list
            // untouched.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
