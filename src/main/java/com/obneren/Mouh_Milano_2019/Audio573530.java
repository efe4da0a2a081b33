/*
 * Runs an Android screen that lists a playlist of audio tracks and controls an audio playback
 * service and an audio cache service, both bound in onStart and unbound in onStop. The playlist is
 * either built at once from resource arrays or loaded and expanded by a playlist manager service,
 * whose local broadcasts replace the shared playlist field and hand it to the playback service.
 * Playback state comes back through local broadcasts and a one-second progress runnable that keep
 * the seek bar, time labels, title and play/pause buttons current. Row context menus set ringtones
 * (after storage and system-settings permission steps), share text, show a track-info dialog
 * filled by background metadata tasks, and queue, cancel or delete cached downloads. Shuffle and
 * repeat modes are stored in shared preferences and read back before any playlist or service
 * value.
 */
package com.obneren.Mouh_Milano_2019;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener, row click listener and row context-menu builder, so the
 * adapter created in refreshPlaylistView calls back into onItemClick and onCreateItemContextMenu,
 * and the control-bar buttons wired in onCreate all route to onClick.
 */
public class Audio573530 extends AndromoActivity implements View.OnClickListener, ItemAdapter.ItemClickListener, ItemAdapter.ContextMenuCreator {

    private static boolean enabled = true;
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the "material" key.
     */
    private static AndromoActivity.ParentAccessChecker sActivityHelper = new AndromoActivity.ParentAccessChecker();
    /**
     * Lowercasing "Audio" and adding the suffix gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set only by onToolbarSwatchReady when a real swatch color arrives, then used as the control
     * bar's background.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle. It survives recreation through the "StatusText" key, and
     * updateControls and the service receiver compare it with the no_track string to decide
     * whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every caller
     * checks it for null, because onStart binds asynchronously and the UI can act before the
     * connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection arrives and cleared on disconnect or in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service. While it is null, the download, delete and autoplay actions fall back
     * to starting AudioCacheService with explicit intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started when the cache service connects and cancelled in onStop so it stops walking the
     * playlist once the activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for dialog 2 and refilled by onPrepareDialog; onSaveInstanceState
     * reads its scroll view to keep the description position.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They are filled by showTrackInfo or by the metadata
     * receivers, saved in onSaveInstanceState and restored in onCreate, so the dialog shows the
     * same text after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. onPrepareDialog for dialog 3 reads it, and it is
     * saved as "GettingTrackInfo" so a recreated activity still knows which item was pending.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it and
     * clear the reference.
     */
    InfoTask metadataTask;
    /**
     * Uri of a live-stream source that returned no usable listener stats. isNewHtml compares
     * against it so the same source is not fetched again; it is written from loader callbacks, and
     * volatile makes each write visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a playlist the manager must expand. It decides
     * whether onCreate loads through the manager, and whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by onServiceConnected and refreshPlaylistView, which play track 0 when it is set
     * and then clear it; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Member variables for playlist management.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListState can read the first fully visible row and restoreListIndex can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, present only after onCreateOptionsMenu kept it; null means a spinner
     * request must wait for the menu via progressRunning.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was requested while no menu item existed. onCreateOptionsMenu
     * then calls showRefreshMenu, and the flag survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and saved
     * as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is up; the dialog's OK and cancel listeners clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Local playlist shown in the list. Manager broadcasts replace it, and onServiceConnected may
     * swap in the service's own instance so both sides share one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest cacheServiceBinding;

    /**
     * The seek bar and time, title and button views are looked up lazily; onStop nulls seekBar and
     * trackTitleView so they are found again in the next visible session.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate resolves the app-name resource; the share actions use it for
     * fallback text when no track can be described.
     */
    int appNameResId = -1;
    /**
     * Ringtone request kept across permission prompts: type 1 is ringtone, 2 notification sound, 3
     * alarm sound, and the index is the playlist row. Both return to -1 once a request ends or is
     * declined.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Member variables for tracking player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Member variables for toast management.
     */
    private Toast toast = null;

    /*
     * Colors used for the player controls.
     */
    private int accentColor = -536870913;

    /**
     * Begins with the same value as accentColor and is recomputed from the toolbar theme in
     * applyThemeColors; shuffle and repeat icons use it when their mode is off.
     */
    private int inactiveIconColor = -536870913;

    /**
     * serviceBound is true once connected, serviceBinding while a bind is in flight. Together they
     * stop onStart from binding twice and tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags are true here and gate the ringtone, notification, alarm and share context
     * entries and the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Next visibility the blinker gives the current-time label; each blinker run flips it.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, so posted work runs on that thread's looper;
     * metadata callbacks post through it before touching dialogs or fields the UI reads.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, -1 when absent. It is
     * played once both the playlist and the service exist and is then reset, so a second
     * connection does not replay it.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Service connection to handle binding to media player.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrack completes; it stores the service,
        // reconciles playlists and plays any pending auto-play track before refreshing the mode
        // icons.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {

            // The binder carries a reference to the service object, which this casts to
            // AudioService; serviceBound is set whether or not that reference is still filled.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            // Display tracks, etc.
            updateControls();
            // Mirrors the Paused broadcast: when the service is already paused on this playlist
            // the current time flashes again after reconnection.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases: the service plays the same playlist, so the activity adopts the
            // service's instance and its current index; the service has no tracks, so it takes
            // ours; or it plays another non-empty playlist, which is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service already plays this playlist, so use its copy.
                        playlist = servicePlaylist;
                        // Resetting the start position and turning auto-play off makes handing
                        // over a playlist a silent change that starts nothing by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        ItemAdapter itemAdapter = (ItemAdapter) recyclerView.getAdapter();
                        if (itemAdapter != null)
                            itemAdapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // The service doesn't have an associated playlist so we'll just make the service
                    // use ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // If we have a pending auto-play position, jump to that track.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Both getters read the stored preference first, so the icons match the saved modes
            // even when the service's playlist says otherwise.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the bound flag is cleared; audioService keeps its last value until onDestroy or
            // a new connection replaces it.
            serviceBound = false;

        }
    };

    /**
     * Service connection to handle binding to audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the player connection: the binder holds a reference to the
            // cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheServiceBound = true;
            // The shared cache file is loaded first and then the activity's own cache file is
            // selected, so later lookups and downloads use the per-activity cache.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.switchCache("Audio573530_cache.dat");
            // The owner must be set before execute because doInBackground reads the owner's
            // playlist and services on a worker thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio573530.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping the binding object here means nothing keeps pointing at a disconnected
            // cache service.
            cacheServiceBinding = null;
        }
    };

    /**
     * Blinker (which will help make any stopped/paused items flash).
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips the current-time label between visible and invisible, so repeated runs
        // make it flash; resetTimeBlink stops the blinker and leaves the label visible.
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }

        }
    });

    /**
     * Reads the playback position, updates the seek bar and label, and reposts itself 1000 ms
     * later only while the service is playing, so pausing or stopping ends the loop without an
     * explicit cancel.
     */
    private Runnable progressRunnable = new Runnable() {

        public void run() {

            int position;

            if (audioService != null && seekBar != null) {
                position = audioService.getPosition();
                // A position of -1 means the service has none to report, so the label shows "0:00"
                // instead of formatting -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()
                ) {
                    seekBar.postDelayed(this, 1000);
                }
            }

        }
    };

    /**
     * Build the "listening to" text for an item.
     */
    private String describeItem(AudioItem item) {

        // Builds share text from the item's title, artist, album and year. For title "Song",
        // artist "A" and year "1999" with no album the inner text is "Song (A, 1999)"; album "B"
        // with no artist gives "Song (B, 1999)"; year alone gives "Song (1999)".
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // Shareable items also carry their uri after a space. An item without a title falls
                // back to its uri, and a null item gives an empty string. The result is always
                // wrapped in the listening_to format.
                description = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);

    }

    /**
     * Switch to modify ringtone selection process.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {

        // The type and row are stored first because the permission paths finish asynchronously in
        // onRequestPermissionsResult or the dialog listeners, which read them back.
        pendingRequestType = type;
        pendingItemIndex = itemIndex;

        // Without storage permission it either explains and then asks, or asks at once; the
        // request code is the ringtone type so onRequestPermissionsResult can map codes 1, 2 and 3
        // back to ringtone, notification and alarm.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation for why the permission is needed and request it after they acknowledge
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the stored field, which still holds
                                // the type passed to this method.
                                ActivityCompat.requestPermissions(Audio573530.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request so a later result cannot
                                // act on a stale row.
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // With permission already granted the type maps straight to its RingtoneManager
            // constant; an unknown type does nothing, and the pending fields are cleared either
            // way.
            switch (type) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }

    }

    /**
     * Launch the service to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        // Asks the playlist manager service to load the saved JSON playlist if it is no older than
        // maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter triggers expandPlaylist.
        Intent intent = new Intent("com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.action.LOAD", null,
                this, Audio573530_PlaylistManager.class);
        intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573530_playlist.json");
        intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Show base track information to the user together with the listener stats.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {

        // Clear the reference to an explicit content task.
        metadataTask = null;
        pendingItem = null;

        // Callers include loader callbacks, so all dialog and field work is posted to uiHandler;
        // the progress dialog 3 is removed before the info dialog 2 is shown.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    StringBuilder builder;

                    removeDialog(3);

                    // Stats count only when they are not the instance returned by
                    // ListenerStats.empty(). A non-empty stats title is placed after the item
                    // title, separated by two line separators.
                    if (stats != null && stats != ListenerStats.empty()) {
                        final String LF_STRING = System.getProperty("line.separator");

                        if (stats.getTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + LF_STRING
                                    + LF_STRING
                                    + stats.getTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        builder = new StringBuilder();

                        // User-friendly name of current status.
                        String statusString = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        builder.append(statusString).append(LF_STRING);

                        // Number of current listeners.
                        String currentListenersString = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        builder.append(currentListenersString).append(LF_STRING);

                        // Peak listeners.
                        String peakListenersString = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        builder.append(peakListenersString).append(LF_STRING);

                        // Maximum listeners.
                        String maxListenersString = getString(R.string.metadata_max_listeners, stats.maxListeners);
                        builder.append(maxListenersString).append(LF_STRING);

                        // Bit rate.
                        String bitrateString = getString(R.string.metadata_bitrate, stats.bitrate);
                        builder.append(bitrateString);
                        trackInfoShoutcast = builder.toString();

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Live-stream info has no tag fields, so artist, album and year are blanked
                    // and onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A fresh dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Set the shuffle mode in the audio service.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMessage) {

        // Applies the mode to the local playlist and to the service's playlist, redraws the icon,
        // stores the mode and optionally shows a toast. Menu callers pass null for the message so
        // no toast appears.
        Playlist localPlaylist = null;
        Playlist servicePlaylist = null;

        if (playlist != null) {
            localPlaylist = playlist;
            localPlaylist.shuffleMode = mode;
            // Switching to shuffle reorders the local list at once, so the adapter is told to
            // redraw its rows.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                localPlaylist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled again only when it does not already hold the same
            // tracks as the local list; when both are one object it was just shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (localPlaylist != null) {
                    if (!servicePlaylist.hasSameTracks(localPlaylist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Stored as the enum name under "PLAYLIST_MODE", which loadShuffleMode parses back with
        // valueOf; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);

    }

    /**
     * Adjust the shuffle icon per the current shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        // SHUFFLE only tints the current drawable with the accent color; every other mode also
        // resets the drawable and uses the inactive color.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {

            switch (mode) {

                case SHUFFLE:
                    // Shuffle is on. Make sure the indicator displays as such.
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    // Shuffle is off.
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }

    }

    /**
     * Adjust the repeat icon per the current repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        // ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
        // drawable and differ only in tint, accent versus inactive.
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {

            switch (mode) {
                case OFF:
                    // "repeat off" icon.
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // "repeat one" icon.
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    //"repeat all" icon.
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(DisplayUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }

    }

    /**
     * Set the repeat mode in the audio service.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastMessage) {

        // The service gets the mode first, then the local playlist, so both agree before the icon
        // and the stored "REPEAT_MODE" value are updated.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);


        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);

    }

    /**
     * Method that provides a consolidated means of showing a dialog to request
     * a permission.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // One click listener serves both buttons and switches on which button was pressed;
        // dismissing with back or outside the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Adjust the pause and play buttons based on player state.
     */
    private void updatePlayPauseButtons(boolean playerPlaying) {

        boolean playing;

        // Pause shows only when the service is playing and its playlist is this activity's. While
        // another playlist plays, the play button stays visible here, so exactly one of the two
        // buttons is shown.
        playing = (playerPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {

            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {

            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);

        }

    }

    /**
     * Method to determine whether the given source is different than the last
     * one that we found to be bad from an HTML page.
     */
    private boolean isNewHtml(String sourceUri) {

        // A null uri gives false, so no fetch starts for an item without a source; a uri equal to
        // the remembered bad source also gives false.
        return (sourceUri != null && !sourceUri.equals(lastBadHtml));
    }

    /**
     * Ask the user to allow modifying system settings before setting a ringtone.
     */
    private void setRingtoneWithSettingsPermission(int type, int itemIndex) {

        // The pending row and type are kept while the system write-settings screen is open;
        // onActivityResult with request code 50 resumes through setRingtoneWithPermission once
        // canWriteSettings turns true.
        pendingRequestType = type;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                Uri uri;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app only.
                        uri = Uri.parse("package:com.obneren.Mouh_Milano_2019");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });

    }

    /**
     * Point the given playlist at the track the audio service is on and hand it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Gives newPlaylist the service's current track and playback state, then hands it to the
        // service. When the service has no playlist it gets newPlaylist directly.
        int index;
        AudioItem item;

        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds a list equal to the current local one, its index
                // is taken to be right and the lookup is skipped.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing an unrelated playlist is left alone: the method returns
                    // without calling setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there matches the service's
                    // current item. Otherwise the item is searched in newPlaylist, first as an
                    // item and then by uri; for example, a current item that moved to row 2 gives
                    // index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list rows show whether the current track is playing
                // or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }

    }

    /**
     * Consolidated toast display method that avoids multiple instances.
     */
    private void showToast(final String message) {

        // One Toast instance is reused, so rapid taps replace its text instead of stacking toasts.
        // Null or empty messages are ignored.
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
     * Apply the primary theme color to UI elements.
     */
    private void applyThemeColors(int color) {

        // -1 means no explicit color, so the accent comes from the toolbar theme when one is set;
        // otherwise the given color is used as is.
        if (color == -1) {
            int themeRes;
            themeRes = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = DisplayUtils.getActiveColor(DisplayUtils.themedContext(this, themeRes));
            }
        } else {
            accentColor = color;
        }
        // The inactive color defaults to the accent and is replaced by a theme-derived variant
        // only when a toolbar theme exists.
        inactiveIconColor = accentColor;
        int themeRes;
        themeRes = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveIconColor = DisplayUtils.getInactiveColor(DisplayUtils.themedContext(this, themeRes), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode icons are tinted inactive here; updateShuffleIcon and updateRepeatIcon give
        // them the accent again when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and the row's item
     * exist, that the item is not a live stream, and for TYPE_RINGTONE that the device can take
     * calls. Only then does it start SetRingtoneService with the item, the playlist folder and the
     * type.
     */
    private void setRingtoneFromItem(final int itemIndex, final int ringtoneType) {

        String message;
        AudioItem item;
        Intent intent;

        // Make sure that external storage is available.
        if (isExternalStorageMounted()) {

            if (this.playlist != null) {

                item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {

                    // We cannot set rings from streaming items.
                    if (item.trackType.isLiveStream()) {

                        message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {

                        // Fire off the service to set the ringtone.
                        intent = new Intent(this, SetRingtoneService.class);

                        // Put extras.
                        intent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        // Start the service.
                        startService(intent);

                    }
                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                }

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }

        } else {

            message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Method to set the total time label.
     */
    private void setTotalTime(String value) {

        // The view is found on first use and cached; a missing view makes the call a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }

    }

    /**
     * Method to set the current time label.
     */
    private void setCurrentTime(String value) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }

    }

    /**
     * Start playing the track at the given index.
     */
    private void playTrack(int trackIndex) {

        // Moves the playlist to the row, hands the playlist to the service and starts a play
        // intent with the track index. It needs both a row item from the adapter and a connected
        // service, otherwise nothing is sent.
        Intent intent;
        AudioItem item;

        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        item = null;
        ItemAdapter itemAdapter;
        // Rows come from the adapter, which shows the same playlist, so a row index and a playlist
        // index name the same track.
        itemAdapter = (ItemAdapter) recyclerView.getAdapter();
        if (itemAdapter != null) {
            item = itemAdapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The action and target class come from the service itself, so the intent reaches the
            // service that is bound.
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Reset the track title view so that it gets looked up again.
            trackTitleView = null;
            // When not yet bound it binds with the same intent and returns; onServiceConnected
            // then refreshes the controls.
            if (!serviceBound) {

                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;

            }

            // Display tracks, etc.
            updateControls();

        }

    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, for example 7 gives
     * "Invalid type: 7".
     */
    private String getRingtoneTypeName(int ringtoneType) {

        String typeName = "";
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        typeName = getString(id);

        return (typeName);

    }

    /**
     * Method to set the status text field.
     */
    private void setTrackTitle(String status) {

        // The text is stored even when the view is missing, so it can still be saved in
        // onSaveInstanceState and restored later.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }

    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {

        // Asks the playlist manager to rebuild the playlist from the four resource arrays and save
        // the result to the same JSON file that loadPlaylist reads. The result comes back as a
        // PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio573530_PlaylistManager.class);
        // The expander uses the same key, modes and owner class as the list built in onCreate. The
        // built list reaches the manager through its static setCurrentPlaylist before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio573530/playlist_2";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio573530_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio573530_track_files);
        intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio573530_track_titles);
        intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio573530_track_descriptions);
        intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio573530_track_types);
        intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573530_playlist.json");
        intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshMenu();

    }

    /**
     * Show the playlist in the list and start any pending auto-play.
     */
    private void refreshPlaylistView() {

        // Shows the playlist, restores the scroll position and starts any pending auto-play.
        // Without a list view it does nothing at all.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its listener; later calls only swap
        // its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new ItemAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573530));
        } else {
            ItemAdapter itemAdapter = (ItemAdapter) recyclerView.getAdapter();
            if (itemAdapter != null) {
                itemAdapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row stored by saveListState.
        restoreListIndex();
        if (playlist != null && audioService != null) {
            // Java's && binds tighter than ||, so the check is stopped, or paused on a different
            // playlist; a playing service, or one paused on this list, is never interrupted. The
            // pending track is cleared even when nothing plays.
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // With no auto-play pending it returns early. A null service skips this whole
                // block so onServiceConnected can handle auto-play later.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }

    }

    @Override
    public final void onItemClick(int selected) {

        // A negative row, such as -1, means no valid row was clicked.
        if (selected < 0) {
            return;
        }
        playTrack(selected);
        getEventName();
        getActivityTitleForAnalytics();

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        AudioItem item;

        // Each entry's item id is the row position and its group id the action: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {

                // Display the track title.
                menu.setHeaderTitle(item.title);

                // Allow showing the metadata too.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set ringtone.
            if (ringtoneEnabled && canSetRingtone()) {
                // The ringtone entry also needs a device that can take calls.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Set notification sound.
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Set alarm sound.
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share the selection.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Both analytics helpers return fixed values: the activity title resource and the type
        // "Audio".
        return getString(R.string.Audio573530_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /*
     * Pull parent classes from resource file.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /*
     * The toolbar is enabled for this activity.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected boolean isParentReachable() {
        // The static helper decides reachability with the "material" key.
        return (sActivityHelper.isReachable(this, "material"));
    }

    /*
     * Method to indicate whether this activity is
     * considered a "detail" (leaf) activity or
     * navigational (branch) activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        boolean canWrite;

        switch (requestCode) {

            // Request code 50 comes from the write-settings screen opened in
            // setRingtoneWithSettingsPermission; once writing is allowed, the storage step resumes
            // with the stored type and row.
            case 50:

                canWrite = canWriteSettings();
                if (canWrite) {
                    // Both pending fields must still be set; a declined dialog has already reset
                    // them to -1.
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    // If the user returned without granting, the pending request is dropped.
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }

            default:
                break;

        }

        super.onActivityResult(requestCode, resultCode, intent);

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    public void onClick(View view) {

        Intent intent;

        if (view != null) {

            switch (view.getId()) {

                // Play hands the local playlist to the service and starts it at the playlist's
                // current index, or at 0 with no playlist.
                case R.id.play:
                    if (audioService != null) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();

                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local selection moves and the list redraws; nothing starts
                // playing.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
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
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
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
                    break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {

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
                    break;

                default:
                    break;

            }

        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int id;
        int groupId;
        AudioItem audioItem;
        int listIndex;
        Intent intent = null;

        id = item.getItemId();
        // An item id of -1 is not a row entry from this activity's menu, so the base class handles
        // it.
        if (id == -1) {
            return (super.onContextItemSelected(item));
        }

        // The item id is the row position and the group id selects the action, as set up in
        // onCreateItemContextMenu.
        groupId = item.getGroupId();
        listIndex = id;

        switch (groupId) {
            // Groups 1 to 3 share one path: without permission to write system settings the
            // settings screen comes first, otherwise the storage check and the ringtone service
            // follow.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, listIndex);
                    } else {
                        setRingtoneWithSettingsPermission(1, listIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, listIndex);
                    } else {
                        setRingtoneWithSettingsPermission(2, listIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, listIndex);
                    } else {
                        setRingtoneWithSettingsPermission(3, listIndex);
                    }
                }
                break;

            // Sharing sends plain text through an ACTION_SEND chooser, or shows an error toast
            // when the row or playlist is missing.
            case 4:
                if (shareEnabled) {
                    String desc = "";
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(listIndex);
                        if (audioItem != null) {
                            desc = describeItem(audioItem);
                            // Empty text falls back to the listening_to format filled with the
                            // app's name.
                            if (desc.length() == 0)
                                desc = getString(R.string.listening_to, AppDetails.getAppName(this, appNameResId));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // The item is parked in pendingItem and dialog 3 is shown; onPrepareDialog then starts
            // the metadata fetch for it.
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(listIndex);
                    if (audioItem != null) {

                        pendingItem = audioItem;
                        showDialog(3);

                    }
                }
                break;

            // Downloads the row and plays it when done. The play intent targets AudioService with
            // the row, playlist id, manager prefs name, title and a nested PendingIntent that
            // reloads the playlist file first.
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because PendingIntents
                        // that differ only in extras would otherwise match the same existing one.
                        int requestCode = RequestCodes.next();
                        Playlist list = this.playlist;
                        String title = audioItem.title;

                        // Intent that plays the item once it has been downloaded.
                        Intent playIntent = new Intent("com.obneren.Mouh_Milano_2019.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio573530_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio573530_PlaylistManager.createLoadIntent(this, "Audio573530_playlist.json");
                        playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service downloads directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the uri and the
                            // autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY", true);
                                intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download without autoplay, using the same cacheable and not-live-stream
            // checks.
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the choice is silently ignored.
            case 13:
                if (this.playlist != null && audioCacheService != null) {
                    audioItem = this.playlist.getItem(listIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the chosen row.
            case 14:
            case 15:
                playTrack(listIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Only when the service is playing this playlist at this track.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                    // Pausing or stopping also resets the start position and auto-play, so the
                    // service does not resume by itself.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Only when the service is playing this playlist at this track.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewinds a row to zero. For the row playing in this playlist the service seeks to 0
            // and the cached position is cleared; for any other row only the cached position is
            // cleared.
            case 18:
                if (audioService != null && this.playlist != null) {

                    boolean saved = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        // Reset the cached position too.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(playlist.uriAt(listIndex), 0);
                        }
                        saved = true;

                    }
                    else if (this.audioCacheService != null) {

                        audioCacheService.setPosition(playlist.uriAt(listIndex), 0);
                        saved = true;

                    }

                    // Rows show stored positions, so the list redraws only when something was
                    // actually reset.
                    if (saved) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
                break;

            // Deletes the cached copy, through the bound service when possible and otherwise by
            // starting it with a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(listIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed, even when its checks skipped the
        // action.
        return (true);

    }

    /**
     * Init receivers, etc. and create UI based on application data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Sets up the control bar and list, restores saved dialog and menu state, reads launch
        // extras, then builds the playlist or asks the manager for it. Theme colors come last
        // because they tint views inflated earlier in this method.
        Playlist.PlaylistExpander expander;
        Intent intent;
        boolean restoringTrackInfo;

        super.onCreate(savedInstanceState);

        // Get an instance of the local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title text.
        setToolbarTitle(R.string.Audio573530_activity_title);

        // Hook and display the control bar.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated from a stub; if inflation yields no view the stub is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id given in its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The list view must exist: later code dereferences recyclerView without checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; -1 marks it as not yet looked up.
        if (appNameResId == -1) {
            appNameResId = AppDetails.getAppNameId(this);
        }

        // restoringTrackInfo becomes true when the dialog was showing or a fetch was pending, and
        // that later shortens the playlist load age to 0.
        if (savedInstanceState != null) {

            // Track info dialog state.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Title text view status value.
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text only when one was saved.
            if (statusText != null)
                setTrackTitle(statusText);

            // State that may have been in progress.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Menu and expansion flags are restored so a recreated activity shows the same refresh
            // state.
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        else {

            restoringTrackInfo = false;

        }

        // If the activity was instantiated in response to a notification, pull its extras. A
        // recreated activity has used them up already.
        intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit track from the intent can auto-play on this start.
        autoPlayPending = false;

        // Create or restore the playlist.
        if (!Audio573530_PlaylistManager.isLoading(this)) {

            // Expandable playlists go through the manager: a LOAD with a maximum age of 86400000
            // ms (24 hours), or 0 while track info is being restored.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio573530_track_types,
                    R.array.Audio573530_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {

                // A playlist that needs no expansion is built here from the four resource arrays,
                // with the stored shuffle and repeat modes and this class as its owner, and shown
                // at once.
                expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio573530/playlist_2";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio573530_track_files,
                        R.array.Audio573530_track_titles, R.array.Audio573530_track_descriptions,
                        R.array.Audio573530_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();

            }

        }
        else {

            // While the manager is already loading, the flags are computed only on a fresh start;
            // on recreation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio573530_track_types,
                        R.array.Audio573530_track_files);
                refreshNeeded = playlistExpandable;
            }

            // The playlist manager is already busy expanding the playlist.
            if (Audio573530_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }

        }

        // Allow the use of the device's volume controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into the reserved layout.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // The rotation is read from the default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive colors from the toolbar theme; onToolbarSwatchReady
        // may later apply a swatch color instead.
        applyThemeColors(-1);

    }

    /**
     * Create a dialog for user input.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Dialog 3 is the indeterminate progress shown while metadata loads; dialog 2 is the
        // track-info dialog. Content is set in onPrepareDialog, since managed dialogs are created
        // once and then reused.
        Dialog dialog = null;

        switch (id) {

            case 3:
                ProgressDialog progress;
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item, so a late result cannot open the info dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                LayoutInflater inflater;

                inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder listBuilder;
                listBuilder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo so the dialog is not
                            // rebuilt after recreation.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = listBuilder.create();
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }

        return (dialog);

    }

    /*
     * Modify the system default option menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final boolean SHOW_AS_ACTION = true;

        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share stays as an always-visible action with its icon, or is removed outright when
        // sharing is off.
        if (shareMenuVisible) {
            // Adjust the appearance of the Share item if it's in the menu.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the Share item completely.
            menu.removeItem(R.id.share);
        }

        // Add or remove the Refresh item depending on whether we need to refresh.
        if (refreshNeeded) {
            // The refresh item is kept for expandable playlists; a spinner request made before the
            // menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base overload gets the inflater, the menu and the show-as-action flag.
        return (super.onCreateOptionsMenu(inflater, menu, SHOW_AS_ACTION));

    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        // A delayed ad request reloads into the same content layout.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    public void onDestroy() {

        // Cancels any metadata fetch so no callback runs after destruction; unbinding has already
        // happened in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();

    }

    /**
     * Perform desired action when supported player's menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for items handled here; the shuffle items leave handled false and so also
        // reach the base class.
        Intent intent = null;
        boolean handled = false;

        String title;
        String description;

        switch (item.getItemId()) {

            // This item only shows a fixed toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices from the menu apply only while a playlist exists.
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

            // Refresh stores the list position and re-expands the playlist through the manager.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                description = "";
                // The share text prefers the service's title when it has a track, skipping the "no
                // track" placeholder, and adds the uri for shareable items. Failing that it
                // describes the local current item, and as a last resort uses the app title.
                if (audioService != null && audioService.hasTrack()) {

                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, title);

                    final AudioItem currentItem;

                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (description.length() > 0)
                                description += " ";
                            description += currentItem.uri;
                        }
                    }

                } else if (playlist != null) {
                    // A current index of -1 means no track is selected, so there is nothing to
                    // describe and the fallback text is used.
                    if (playlist.getCurrentIndex() != -1) {
                        description = describeItem(playlist.getCurrentItem());
                    }
                }

                if (description.length() == 0)
                    description = getString(R.string.listening_to, AppDetails.getAppName(this, appNameResId));
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);

                startActivity(intent);
                handled = true;
                break;

            // Stop streaming.
            case R.id.stop:
                // Stop goes to the service through its stop action, and the item counts as handled
                // even without a service.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;

        }

        return handled ? handled : super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {

        super.onPause();

        // The list position is saved whenever the activity leaves the foreground, so onCreate and
        // the manager broadcasts can scroll back to it.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Dialog 2 is refilled from the track-info fields on each show; dialog 3 starts the
        // metadata fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Nothing is filled unless the dialog is meant to be showing and its view was
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView;
                String text;
                View line;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                // Artist.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // Each section's heading, divider line and text are shown together only when its
                // text is non-empty, and all hidden together otherwise.
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast stats.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView;

                        // Scroll to the saved position.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting the scroll defers it past this prepare step, so it applies after
                        // the new description text is in the view.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {

            // A live stream gets listener stats from MediaLoader; any other item gets tag data
            // from InfoTask. A missing item only closes the progress dialog.
            final AudioItem item = pendingItem;
            if (item != null) {

                if (item.trackType.isLiveStream()) {

                    // A live source already known to give no stats skips the fetch and shows the
                    // item without stats.
                    if (isNewHtml(item.uri)) {

                        pendingItem = item;
                        MediaLoader.LoadListener receiver = new MediaLoader.LoadListener() {
                            @Override
                            public void onLoaded(ListenerStats stats) {
                                // Remember a source that gave no stats so it isn't fetched again.
                                if (stats == null || stats == ListenerStats.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // A source without a status page (-1 or -3) is remembered and not
                                // fetched again; a passing failure is not. The item shows without
                                // stats either way.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = uri;
                                }
                                showTrackInfo(item, ListenerStats.empty());
                            }
                        };
                        // The task is kept in metadataTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        MediaLoader task = new MediaLoader(receiver);
                        metadataTask = task;
                        task.execute(item.uri);
                        return;

                    }

                    // Just show the item without listener stats.
                    showTrackInfo(item, ListenerStats.empty());
                    return;

                }

                // Non-live items answer through InfoResponseReceiver, which posts to uiHandler
                // before touching the dialogs.
                pendingItem = item;
                InfoTask.InfoResponseReceiver receiver = new InfoTask.InfoResponseReceiver() {
                    @Override
                    public void onTrackInfoReceived(final String title, final String album, final String artist, final String year) {
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    metadataTask = null;
                                    pendingItem = null;
                                    // An empty title from the tags falls back to the playlist
                                    // title; artist, album and year are shown as returned.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are read through a file descriptor from the asset manager; other items
                // hand their uri to FileInfoTask.
                if (item.isAsset()) {
                    AssetFetchTask task = new AssetFetchTask(receiver);
                    metadataTask = task;
                    try {
                        String assetPath = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when set: folder "audio" and uri "a.mp3"
                        // give "audio/a.mp3".
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            assetPath = audioFolder + "/" + assetPath;
                        }
                        task.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the dialog still shows the playlist's
                        // own title and description with empty tag fields.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                FileInfoTask task = new FileInfoTask(receiver);
                metadataTask = task;
                task.execute(item.uri);
                return;

            }

            // With no pending item the progress dialog is just removed.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Playlist.ShuffleMode mode;
        MenuItem item;
        MenuItem subItem;
        Playlist.RepeatMode repeatMode;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                mode = getShuffleMode();
                // The submenu entry for the current mode is checked; any shuffle mode other than
                // SEQUENTIAL checks shuffle_mode_on.
                subItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                // OFF is the default choice, so any repeat mode other than ONE_TRACK or ALL_TRACKS
                // checks repeat_mode_off.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;

                }
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:
                // The request code is the ringtone type; an empty result array, as when the prompt
                // is interrupted, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // Pending values are cleared after every result, granted or not.
        pendingRequestType = -1;
        pendingItemIndex = -1;

    }

    /**
     * Reload or re-expand the playlist when coming back to the activity.
     */
    @Override
    protected void onRestart() {

        PlaylistStatus status;

        super.onRestart();

        // Only manager-backed playlists are refreshed on return to the activity.
        if (playlistExpandable) {

            AdHelper.reload();

            // An EXPANDED status re-expands from resources; a SAVED status reloads the saved file
            // if it is at most 24 hours old; any other status does nothing.
            status = Audio573530_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that a configuration change is retaining the instance; onPause clears it again.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        View scrollView;

        super.onSaveInstanceState(outState);

        // A pending fetch item is saved so onCreate knows track info was in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise no value
        // is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Track info dialog contents.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Progress indicator.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        // Restored in onCreate so the refresh menu and expansion logic resume as before.
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Main status text.
        outState.putString("StatusText", statusText);

    }

    /**
     * Bind to the audio service and listen for any state changes or
     * notifications.
     */
    @Override
    public void onStart() {

        // Binds both services and registers the three local receivers, each only once; onStop
        // undoes all of it.
        super.onStart();

        // Get the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Prepare (but don't start) the audio player service.
        if (!serviceBound && !serviceBinding) {
            // Both binds happen together, so a single flag pair guards them, and onStop unbinds
            // both connections when either flag is set.
            serviceBinding = true;
            Intent intent = new Intent("com.obneren.Mouh_Milano_2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Hook and configure the receiver for notifications from the audio service.
        if (audioServiceReceiver == null) {

            // The receivers listen through LocalBroadcastManager, so only broadcasts sent within
            // this app's process arrive.
            IntentFilter filter;

            filter = new IntentFilter("com.obneren.Mouh_Milano_2019.broadcast.STATE_CHANGED");
            filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }

        }

        // Hook and configure the receiver for notifications from the ringtone service.
        if (setRingtoneReceiver == null) {

            IntentFilter filter;

            filter = new IntentFilter("com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obneren.Mouh_Milano_2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }

        }

        // Hook and configure the receiver for notifications from the playlist manager service.
        if (playlistManagerReceiver == null) {

            IntentFilter filter;

            filter = new IntentFilter("com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }

        }

        // The service may not be connected yet; updateControls then shows the stopped state until
        // onServiceConnected refreshes it.
        updateControls();

    }

    @Override
    public void onStop() {

        super.onStop();

        // Expandable playlists are saved unless the manager is already saving.
        if (playlistExpandable && !Audio573530_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancel any background tasks.
        if (cacheSyncTask != null) {
            // Cancelling the sync task stops its loop at the next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            // Both connections are unbound together because onStart binds them together.
            unbindService(cacheConnection);
            cacheServiceBound = false;
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is unregistered and nulled so the next onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next session looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Make sure we get rid of the refresh icon.
        hideRefreshMenu();

    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int colorizedPrimaryColor) {

        LinearLayout linearLayout;

        // -1 means no swatch color, so the control bar keeps its background; the colorized color
        // is still applied, and -1 there means derive from the theme.
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;
            linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(colorizedPrimaryColor);

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Whether the app may modify system settings.
     */
    private boolean canWriteSettings() {

        // Before API 23, writing settings needs no runtime grant, so the answer is true.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return (canWrite);

    }

    /**
     * Helper method to check to see whether the phone is capable of receiving
     * ringtones.
     */
    private boolean canSetRingtone() {

        // A device without a telephony service is treated as a phone; otherwise PHONE_TYPE_NONE
        // marks a device that cannot take calls.
        TelephonyManager telephonyManager;
        boolean isPhone = true;

        telephonyManager = (TelephonyManager) Audio573530.this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return (isPhone);

    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether the audio service is playing this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Uses the playlist's isSameAs, not reference identity, so a reloaded copy of the same
        // list still counts.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void showRefreshMenu() {

        boolean pending;

        // When the menu item exists the progress view replaces its icon; otherwise progressRunning
        // records the request.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // Show it once the menu is created.
            pending = true;
        }
        progressRunning = pending;

    }

    private void hideRefreshMenu() {

        // Removing the action view brings back the normal refresh icon.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;

    }

    /**
     * Set the UI based on the current state of the audio player.
     */
    private void updateControls() {

        // With the service on this playlist, the seek bar is enabled and set to the track's
        // duration and position, and progress ticks start if it is playing. Otherwise every
        // control is reset to the idle "no track" state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum and progress use the same units the service reports
                    // for duration and position, and TimeFormat formats them.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or the placeholder is
                    // showing, so a newer title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts the one-second progress loop, which stops itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener seeks only for user drags, and only while the service plays this
                // playlist; the label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // The idle branch also stops the blinker and redraws the list so no row stays marked
            // as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Hand the playlist to the playlist manager and ask it to save it.
     */
    private void savePlaylist() {

        // Passes the playlist to the manager through its static holder and asks it to save to the
        // same JSON file that loadPlaylist and expandPlaylist use.
        Intent intent = new Intent("com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.action.SAVE", null, this,
                Audio573530_PlaylistManager.class);
        intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573530_playlist.json");
        Audio573530_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    /**
     * Stop blinking the current time and make it visible.
     */
    private void resetTimeBlink() {

        // Both the blinker and the label must exist; afterwards the label is left visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    private SharedPreferences getPrefs() {
        // Mode preferences live in a named file shared by this code; the list position uses
        // getPreferences, which is the activity's own file.
        return getSharedPreferences("com.obneren.Mouh_Milano_2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the current playlist's repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // loadRepeatMode returns OFF when nothing is stored, so the playlist, service and OFF
        // fallbacks apply only when getPrefs returns null.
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

        return (mode);

    }

    /**
     * Get the current playlist's shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // Same order as getRepeatMode: stored value, then playlist, then service, then SEQUENTIAL.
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

        return (mode);

    }

    /**
     * Read the saved repeat mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {

            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        }

        return (mode);

    }

    /**
     * Read the saved shuffle mode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return (mode);

    }

    /**
     * Restore the list position.
     */
    private void restoreListIndex() {

        SharedPreferences prefs;
        int listIndex;

        // Defaults to row 0 when nothing was saved.
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Save the current list position.
     */
    private void saveListState() {

        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int listIndex = 0;

        if (layoutManager != null) {
            // -1, meaning no row is fully visible, is stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {

                        // Save the state of the audio player.
                        editor.putString("playerState", playlist.playbackState.name());

                        // Save the current track.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());

                    }

                    // commit writes synchronously, so the position is on disk before the activity
                    // moves on.
                    editor.commit();
                }
            }
        }

    }

    /**
     * Broadcast receiver to handle messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles playback broadcasts from the audio service. All of them are ignored while the
         * service plays a different playlist, so they cannot disturb this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action;
            String nowPlayingText;
            String extra;
            AudioService.PlaybackState state;
            int positionMillis;
            String errorMessage;
            RecyclerView.Adapter adapter;

            action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state name is parsed with valueOf; after any state change the list redraws so
            // row markers follow playback.
            if ("com.obneren.Mouh_Milano_2019.broadcast.STATE_CHANGED".equals(action)) {

                extra = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.STATE");
                intent.getIntExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    // Preparing shows the pause button, stops blinking and zeroes the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Stopped blanks the title unless the placeholder already shows, zeroes the
                    // time and shows play.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing refreshes all controls, which also restarts the progress loop.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        break;

                    // Paused shows play and starts the blinker so the time label flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    default:
                        break;

                }

                // Update the status of anything in the list.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.obneren.Mouh_Milano_2019.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates move the seek bar and label at once, without waiting for the
                // next tick.
                if (seekBar != null) {
                    positionMillis = intent.getIntExtra("com.obneren.Mouh_Milano_2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionMillis);
                    setCurrentTime(TimeFormat.format(positionMillis));
                }

            } else if ("com.obneren.Mouh_Milano_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty text shows the placeholder. A non-empty one is blanked while the
                // service is stopped and the placeholder is not showing.
                nowPlayingText = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.obneren.Mouh_Milano_2019.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.obneren.Mouh_Milano_2019.broadcast.ERROR".equals(action)) {

                errorMessage = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }

        }

    }

    /**
     * Broadcast receiver to handle messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    /**
     * Broadcast receiver to handle messages from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action;

            action = intent.getAction();

            if (!"com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obneren.Mouh_Milano_2019.SetRingtoneService.ERROR".equals(action);
            }

        }

    }

    /**
     * Broadcast receiver to handle messages from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles playlist manager results: a loaded or expanded playlist replaces the local one
         * and is synced to the service, and a missing saved playlist triggers expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            String extra;
            PlaylistStatus status;
            Playlist newPlaylist;
            boolean updatePlaylist;

            if ("com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Only update the service when it isn't playing another playlist.
                updatePlaylist = true;
                // Decided before the playlist is replaced: the service is updated only if it has
                // no playlist or has one that matches the old local list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updatePlaylist = false;
                }
                // The modes are read before replacing the list, so the loaded playlist takes the
                // stored modes rather than its own.
                final Playlist.RepeatMode REPEAT_MODE = getRepeatMode();
                final Playlist.ShuffleMode SHUFFLE_MODE = getShuffleMode();
                newPlaylist = Audio573530_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = REPEAT_MODE;
                    playlist.shuffleMode = SHUFFLE_MODE;

                    // Syncing first moves the new list to the service's current track, then the
                    // view, icons and file save follow.
                    syncServicePlaylist(playlist);

                    // Update the item adapter so that its items correspond to the tracks in the playlist.
                    refreshPlaylistView();

                    // Update the shuffle and repeat icons.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving straight after loading writes the mode changes above back to the
                    // file.
                    savePlaylist();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Display tracks, etc.
                    updateControls();
                    // As in onServiceConnected, a paused service on this list makes the time flash
                    // again.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

                }

            } else if ("com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();

            } else if ("com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Only update the service when it isn't playing another playlist.
                updatePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updatePlaylist = false;
                }
                final Playlist.RepeatMode REPEAT_MODE = getRepeatMode();
                final Playlist.ShuffleMode SHUFFLE_MODE = getShuffleMode();
                newPlaylist = Audio573530_PlaylistManager.getCurrentPlaylist();
                // Same handling as a load, without saving; the spinner is hidden even when no
                // playlist came back.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = REPEAT_MODE;
                    playlist.shuffleMode = SHUFFLE_MODE;

                    syncServicePlaylist(playlist);

                    // Update the item adapter so that its items correspond to the tracks in the playlist.
                    refreshPlaylistView();

                    // Update the shuffle and repeat icons.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }

                // Stop the refresh icon.
                hideRefreshMenu();

            } else if ("com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.obneren.Mouh_Milano_2019.Audio573530.PlaylistManager.broadcast.ERROR".equals(action)) {

                extra = intent.getStringExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf parses the status name; only ERROR_EXPANDING has handling here,
                    // which stops the refresh spinner.
                    status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }

            }

        }

    }

    private static boolean isCachedFile(Audio573530 activity, String path) {
        // True only when the cache service is bound, the path is non-empty and a file exists at
        // the cache path derived from it.
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Sync up availability of cached files. We need to make sure that any file that's supposed
     * to be saved actually is.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; the task reads its playlist and services from a worker
         * thread.
         */
        Audio573530 owner;

        /**
         * Walks the playlist and makes each cache entry match the files on disk and the service's
         * playback state, returning whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] inputs) {

            boolean running;
            boolean isCurrent;
            boolean cacheAllowed;
            boolean networkAvailable;
            CacheItem.CacheState state;
            CacheItem.CacheState originalState;
            CacheItem item;
            AudioItem audioItem;
            AudioItem currentAudioItem;
            int numItems;
            int i;
            String trackSource;
            boolean changedState = false;

            Playlist ownerPlaylist = owner.playlist;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // Both network checks are read once, before the loop.
                cacheAllowed = NetworkPolicy.canUseCache();
                networkAvailable = NetworkPolicy.canDownload();
                if (owner.audioService != null) {
                    // When the service plays another list, an empty item stands in for the current
                    // one, so no row matches as current.
                    running = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    if (running) {
                        currentAudioItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        currentAudioItem = AudioItem.empty();
                    }
                    numItems = owner.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (i = 0; i < numItems && !isCancelled(); i++) {
                        audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            trackSource = audioItem.uri;
                            isCurrent = audioItem.sameAs(currentAudioItem);
                            if (owner.audioCacheService.containsKey(trackSource)) {
                                item = owner.audioCacheService.getCacheItem(trackSource);
                                // A pinned entry whose file is gone, or whose cache use is no
                                // longer allowed, is unpinned.
                                if (item.pinned) {
                                    if (!(cacheAllowed && isCachedFile(owner, item.path))) {
                                        owner.audioCacheService.setCached(trackSource, false);
                                        changedState = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && isCachedFile(owner, item.path)) {
                                        owner.audioCacheService.setCached(trackSource, true);
                                    } else {
                                        owner.audioCacheService.setState(trackSource, CacheItem.CacheState.NONE);
                                    }
                                    changedState = true;
                                }
                                // A queued entry is downloaded when the network allows; a playing
                                // or streaming entry that is not the current track of this list is
                                // set to STOPPED.
                                originalState = item.state;
                                if (networkAvailable && originalState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((originalState == CacheItem.CacheState.PLAYING || originalState == CacheItem.CacheState.STREAMING)
                                        && (!running || !isCurrent)) {
                                    owner.audioCacheService.setState(trackSource, CacheItem.CacheState.STOPPED);
                                    changedState = true;
                                }
                            }

                            // Now check to see whether it's the one playing.
                            if (running && isCurrent) {
                                // The current track gets STREAMING, PLAYING or PAUSED from the
                                // service; a service that is neither playing nor paused leaves the
                                // entry as it is.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setState(trackSource, state);
                                changedState = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only pin and download reconciliation runs, and no
                    // playing state is touched.
                    numItems = owner.playlist.size();
                    for (i = 0; i < numItems && !isCancelled(); i++) {
                        audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            trackSource = audioItem.uri;
                            if (owner.audioCacheService.containsKey(trackSource)) {
                                item = owner.audioCacheService.getCacheItem(trackSource);
                                if (item.pinned) {
                                    if (cacheAllowed && isCachedFile(owner, item.path)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setCached(trackSource, false);
                                } else {
                                    // Unpinned entries are handled only in the DOWNLOADED state;
                                    // others are skipped.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && isCachedFile(owner, item.path)) {
                                        owner.audioCacheService.setCached(trackSource, true);
                                    } else {
                                        owner.audioCacheService.setState(trackSource, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedState = true;
                            }
                        }
                    }
                }
            }
            // Boolean autoboxing carries the flag to onPostExecute.
            return (changedState);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            RecyclerView.Adapter adapter;
            Boolean changedState = (Boolean) result;
            // The list redraws only if the task was not cancelled, something changed and the list
            // still exists.
            if (!isCancelled() && changedState && owner.recyclerView != null) {
                adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
