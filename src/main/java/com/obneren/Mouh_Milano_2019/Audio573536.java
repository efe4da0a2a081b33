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
 * The activity is its own button listener, row-click listener and context-menu creator;
 * refreshList passes `this` in all three roles when it builds the ItemAdapter, so these interfaces
 * must stay implemented here.
 */
public class Audio573536 extends AndromoActivity implements View.OnClickListener, ItemAdapter.ItemClickListener, ItemAdapter.ContextMenuCreator {
    /**
     * Runs off the main thread once the cache service connects (cacheConnection starts it) and
     * reconciles each playlist entry's cache record with the files on disk, the network policy and
     * the playback service's current item. It returns whether any record was touched, so
     * onPostExecute knows whether to redraw the list; onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The redraw happens on the main thread and is skipped after onStop has cancelled the
            // task, or when doInBackground reported no change; recyclerView may already be gone if
            // the activity is torn down.
            if ((!isCancelled()) && (result.booleanValue()) && (recyclerView != null)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Both policy flags are read once per pass, so a network change during the loop takes
            // effect only on the next sync.
            boolean changed = false;
            if ((playlist != null) && (cacheService != null)) {
                final boolean allowCaching = NetworkPolicy.canUseCache();
                final boolean allowQueuing = NetworkPolicy.canDownload();
                // With the playback service bound, the pass also starts queued downloads and
                // mirrors the playing/paused state into the records; the else branch below only
                // reconciles cached flags.
                if (audioService != null) {
                    final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(); isCurrentItem is only acted on together with
                    // isCurrentPlaylist below, so no row of this playlist gets the live playing
                    // state.
                    final AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int n = playlist.size();
                    // isCancelled() is checked per item, so cancel(true) from onStop stops the
                    // pass between entries rather than after the whole list.
                    for (int i = 0; (i < n) && (!isCancelled()); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            // The item's uri is the key of its record in the cache service, here
                            // and in every cacheService call below.
                            final String filename = item.uri;
                            final boolean isCurrentItem = item.sameAs(currentItem);
                            if (cacheService.containsKey(filename)) {
                                final CacheItem ci = cacheService.getCacheItem(filename);
                                // A pinned entry stays cached only while caching is allowed and
                                // its file still exists; otherwise it is marked not cached.
                                if (ci.pinned) {
                                    if (!(allowCaching && cachedFileExists(ci.path))) {
                                        cacheService.setCached(filename, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && cachedFileExists(ci.path)) {
                                        cacheService.setCached(filename, true);
                                    } else {
                                        cacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the record fetched before the updates
                                // above, so a queued entry is judged by the state it had at the
                                // start of this item.
                                final CacheItem.CacheState cacheState = ci.state;
                                // Queued entries start downloading only when downloads are
                                // allowed, and only for cacheable items that are not live streams.
                                if ((allowQueuing) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isCacheable()) && (!item.trackType.isLiveStream())) cacheService.download(item.uri);
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && ((!isCurrentPlaylist) || (!isCurrentItem))) {
                                    cacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // the record as the checks above set it.
                            if ((isCurrentPlaylist) && (isCurrentItem)) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the pinned and downloaded checks run; the
                    // continue statements skip the change flag when a record already matches the
                    // disk.
                    final int n = playlist.size();
                    for (int i = 0; (i < n) && (!isCancelled()); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String filename = item.uri;
                            if (cacheService.containsKey(filename)) {
                                final CacheItem ci = cacheService.getCacheItem(filename);
                                if (ci.pinned) {
                                    if (allowCaching && cachedFileExists(ci.path)) continue;
                                    cacheService.setCached(filename, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    if (allowCaching && cachedFileExists(ci.path)) {
                                        cacheService.setCached(filename, true);
                                    } else {
                                        cacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // true means at least one record was rewritten and the list rows need redrawing.
            return changed;
        }

    }
    /**
     * Receives the playback service's local broadcasts while the activity is started; onStart
     * registers it and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist must not touch this screen's controls, and a null
            // service also ends here.
            if (!isPlayingThisPlaylist()) return;

            if ("com.obneren.Mouh_Milano_2019.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.STATE");
                intent.getIntExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; a missing or
                // unknown value makes valueOf throw.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {

                // While a track is being prepared the title shows the service's now-playing text,
                // the pause button replaces play, blinking stops and the position is reset to
                // zero.
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                    break;

                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused keeps the play button visible and starts the blinker, which flashes the
                // current-time label until stopBlinking is called.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) blinker.start();
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On stop the title is cleared, except when it already shows the no-track
                    // text, which is then left in place.
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) setTrackTitle("");
                    break;

                default:
                }

                // Every state change redraws the rows so their per-track indicators follow the
                // service; recyclerView is set in onCreate.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.obneren.Mouh_Milano_2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position value drives the seek bar and the current-time label, so
                    // both stay in the units of the service's duration used as the bar's maximum.
                    final int sp = intent.getIntExtra("com.obneren.Mouh_Milano_2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(sp);
                    setTimeCurrent(TimeFormat.format(sp));
                }

            } else if ("com.obneren.Mouh_Milano_2019.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.obneren.Mouh_Milano_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track message; when the service is
                // stopped and the title already shows something other than no-track, the new text
                // is replaced by an empty title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.obneren.Mouh_Milano_2019.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.ERROR_MESSAGE");
                // A service error message replaces the title; a broadcast without a message leaves
                // the title as it is.
                if (error != null) setTrackTitle(error);
            }
        }

    }
    /**
     * Receives the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylist, expandPlaylist and requestSavePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the service plays a different playlist, leave it alone; if it plays this one,
                // hand it the newly loaded playlist so playback continues.
                final boolean continuePlaying = (((audioService != null) && ((audioService.getPlaylist() == null) || 
                        (audioService.getPlaylist().isSameAs(playlist)))));
                // Modes are read before the playlist field is replaced so the new playlist object
                // carries the same shuffle and repeat settings as the screen.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded playlist over through its static current-playlist
                // slot rather than in the broadcast.
                final Playlist loadedPlaylist = Audio573536_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before refreshList so the adapter is bound to a playlist that
                    // already carries the service's current index and playback state.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is saved back through the manager, which also
                    // puts it in the manager's static slot.
                    requestSavePlaylist();
                    // continuePlaying was computed against the playlist held before the reload, so
                    // only a service that was idle or on this playlist is switched to the new
                    // object.
                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // If the service is paused on this playlist, the time label resumes blinking
                    // after updateControls has redrawn it.
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is expanded from the resource
                // arrays instead; that also starts the refresh spinner.
                expandPlaylist();
                
            } else if ("com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded case, except that no save request is sent here;
                // expandPlaylist already asks the manager to save after expanding.
                final boolean continuePlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || 
                        (audioService.getPlaylist().isSameAs(playlist))));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio573536_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist was delivered.
                stopRefreshAnimation();

            } else if ("com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only a failed expansion
                // needs a reaction, which stops the refresh spinner.
                final String statusStr = intent.getStringExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
                
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else if ("com.obneren.Mouh_Milano_2019.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentAccessChecker parentAccessChecker = new AndromoActivity.ParentAccessChecker();

    /**
     * Set when the cache service connects and cleared when it disconnects or onStop unbinds it.
     */
    private boolean cacheBound;
    
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private View trackInfoView;
    /**
     * The track-info fields hold the content of dialog 2; showTrackInfo or the info-task callback
     * fill them, onPrepareDialog displays them, and onSaveInstanceState and onCreate carry them
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while progress dialog 3 is up, and restoring
     * it in onCreate makes the playlist load with a maximum age of 0.
     */
    AudioItem gettingTrackInfoItem;
    InfoTask infoTask;
    /**
     * Uri of the last stream whose status lookup failed with code -1 or -3; volatile because it is
     * written from the loader's error callback and compared by isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * Mirrors the text last passed to setTrackTitle; compared with the no-track string to decide
     * whether the title may be replaced or cleared.
     */
    private String statusText;
    private static boolean defaultFlag = true;
    /**
     * Requests playing the first track once both the playlist and the service are available;
     * onCreate clears it, and refreshList or onServiceConnected clears it after use.
     */
    private boolean pendingAutoPlay;
    boolean showingTrackInfo;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist comes from the manager service (load, expand and save) rather than
     * being built directly from resources.
     */
    private boolean playlistIsExpandable;
    /**
     * -1 marks the app name id as not yet set; onCreate fills it.
     */
    int appNameResId = -1;

    /**
     * These codes serve both as pending request codes and as permission request codes, so
     * onRequestPermissionsResult can map a grant back to the sound type.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * -1 means no sound request is pending; the pair survives the rationale dialog, the permission
     * prompt and the write-settings screen, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Overwritten from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so repeated toggles replace its text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Set by onToolbarSwatchReady when a swatch color arrives and used as the controls'
     * background.
     */
    private int toolbarColor;
    /**
     * Replaced by applyToolbarColors; updateShuffleIndicator and updateRepeatIndicator tint an
     * enabled mode with activeColor and a disabled one with inactiveColor.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The refresh menu item; null until the menu is created or when the menu removed it, which is
     * why the spinner helpers check it.
     */
    private MenuItem refreshItem;

    /**
     * serviceBound turns true on connection; bindingInProgress turns true when a bind is
     * requested. Together they stop onStart from binding twice and tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Feature switches that decide which context-menu entries are added and whether the share
     * action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped by the blinker on every tick to alternate the time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    private Playlist playlist;
    private CacheRequest cacheRequest;
    /**
     * The cache service first loads the shared cache file and then switches to this activity's own
     * file, in that order, in cacheConnection.
     */
    private static final String CACHED_DATA_FILENAME = "audio_cache.dat";
    private static final String LOCAL_CACHED_DATA_FILENAME = "Audio573536_cache.dat";

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitleView;
    /**
     * Created with the activity on the main thread; task callbacks post through it so dialog and
     * field updates happen there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once
     * by whichever of refreshList and onServiceConnected first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;


    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, so the result can be null; every use
            // below checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Redraws at once so a service that is already playing shows its position, duration
            // and buttons.
            updateControls();
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            // Make sure we're using the appropriate playlist
            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist is given this one, starting at position 0
                // without autoplay.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already plays an equivalent playlist, the activity adopts
                    // the service's instance so both share one current index and state, and the
                    // adapter is switched to it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final ItemAdapter adapter = (ItemAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    // Start by playing specified track
                    playTrack(autoPlayTrack);
                    // Clearing both fields ensures refreshList does not start the same request a
                    // second time.
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Start by playing first track
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are refreshed after the service is known, because getShuffleMode and
            // getRepeatMode can fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // On connection the cache service is loaded from the shared file, switched to this
            // activity's file, and then a fresh sync pass is started over the current playlist.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.loadCache(CACHED_DATA_FILENAME);
            cacheService.switchCache(LOCAL_CACHED_DATA_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService itself is kept; only the flags are cleared.
            cacheBound = false;
            cacheRequest = null;
        }
    };
    private AudioCacheService cacheService;

    /**
     * Refreshes the seek bar and current-time label from the service and re-posts itself every
     * 1000 ms while the service is playing; it stops rescheduling once playback stops or the seek
     * bar or service is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int sp = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (sp != -1) {
                        seekBar.setProgress(sp);
                        setTimeCurrent(TimeFormat.format(sp));
                    } else {
                        seekBar.setProgress(sp);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item's tags. For title "Song", artist "A", album empty and year
     * "2001" the inner text is "Song (A, 2001)"; with only an album "B" it is "Song (B)"; without
     * any tag it is just "Song". A shareable uri is appended after a space, and an untitled item
     * falls back to its uri. The result is wrapped in the listening_to format string, with an
     * empty inner text for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
		String str = "";
		if (item != null) {
    		final String title = item.title;
    		if ((title != null) && (title.length() > 0)) {
    			final String artist = item.artist;
    			final String album = item.album;
    			final String year = item.year;
    			final boolean hasArtist = (artist != null) && (artist.length() > 0);
    			final boolean hasAlbum = (album != null) && (album.length() > 0);
    			final boolean hasYear = (year != null) && (year.length() > 0);
    			if (hasArtist || hasAlbum || hasYear) {
    				str = title + " (";
    				if (hasArtist) {
    					str += artist;
    					if (hasAlbum) str += ", " + album;
    					if (hasYear) str += ", " + year;
    				} else if (hasAlbum) {
    					str += album;
    					if (hasYear) str += ", " + year;
    				} else if (hasYear) {
    					str += year;
    				}
    				str += ")";
    			} else {
    				str = title;
    			}
    			if (item.hasShareableUri()) {
    				if (str.length() > 0) str += " ";
    				str += item.uri;
    			}
    		} else {
    			final String uri = item.uri;
    			if ((uri != null) && (uri.length() > 0)) str = item.uri;
    		}
		}
		return getString(R.string.listening_to, str);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Private preferences file holding the shuffle and repeat modes; the list position lives
     * separately in the activity's own getPreferences file.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences("com.example.Mouh_Milano_2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Most UI paths gate on this: true only when the service is bound and its playlist counts as
     * the same as this activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Setting a sound copies the track to external storage, so setAsSound refuses unless the
     * storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A null or empty name, or no bound cache service, yields false; otherwise the cache service
     * maps the name to a path that is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * The view is looked up once and then reused; onStop does not clear it.
     */
    private void setTimeCurrent(String time) {
        if (timeCurrent == null) timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setText(time);        
    }

    /**
     * Looks up the seek bar if onStop cleared it, then zeroes both the bar and the label.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The stored key string differs from the constant's name; changing it would lose the shuffle
     * mode already saved by users.
     */
    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";

    /**
     * A missing key yields OFF, so null is returned only when no preferences object is available;
     * a stored name that is not a constant makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getPlayerPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getPlayerPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Because the saved value defaults to OFF, the fallbacks to the playlist, then the service,
     * run only when the preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // First get current mode
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if ((repeatMode == null)) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default when nothing else
     * supplies a mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // First get current mode
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if ((shuffleMode == null)) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // get the position of the item that's at the top of the view
            final int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    
            // Set implicit position to zero if no position is known
            int positionToSave = (position != RecyclerView.NO_POSITION) ? position : 0;
    
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LIST_INDEX, positionToSave);
                    if (playlist != null) {
                        // Besides the scroll index, the playlist's playback state name and current
                        // index are stored under the same activity preferences.
                        editor.putString(PREF_KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Treats a missing TelephonyManager as supported; only PHONE_TYPE_NONE rules out setting a
     * ringtone.
     */
    private boolean isPhoneSupported() {
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Replaces the refresh item's icon with the progress layout; if the menu has not been created
     * yet, the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag keeps a later menu creation from restarting a spinner that has already
     * been stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * From API 23 writing system settings needs a separate grant checked with
     * Settings.System.canWrite; earlier versions need none.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }
    private void updateControls() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Two layouts: when the service plays this playlist, the bar is enabled and filled
            // from the service; otherwise every control is reset to its idle look.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values from getPosition
                    // and from POSITION_CHANGED broadcasts map directly onto it.
                    seekBar.setMax(audioService.getDuration());
                    // If we don't already have the correct track title, set it.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) setTrackTitle(audioService.getNowPlayingText());
                    final int sp = audioService.getPosition();
                    if (sp != -1) {
                        seekBar.setProgress(sp);
                        setTimeCurrent(TimeFormat.format(sp));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTimeTotal((duration != -1) ? TimeFormat.format(duration) :  "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop while playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call. Only user drags seek, and only while
                // the service plays this playlist; the time label follows the thumb either way.
                if (seekBar != null) seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                    
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so no row keeps showing a playing or paused marker.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTimeTotal(final String time) {
        if (timeTotal == null) timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setText(time);        
    }

    /**
     * The sentinel -1, the value onCreate passes, means take the theme's active color. The inactive color is derived from the active one through the theme and falls
     * back to it when the theme has none.
     */
    private void applyToolbarColors(final int swatchColor) {
        if (swatchColor == -1) {
            int themeResourceId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                activeColor = DisplayUtils.getActiveColor(DisplayUtils.themedContext(this, themeResourceId));
            }
        } else {
            activeColor = swatchColor;
        }
        // The inactive color starts as the active one so the indicators get a defined tint before
        // the theme lookup below.
        inactiveColor = activeColor;
        int themeResourceId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            inactiveColor = DisplayUtils.getInactiveColor(DisplayUtils.themedContext(this, themeResourceId), activeColor);
        }

        // Play, pause, previous, next and the time and title labels get the active color; the
        // shuffle and repeat indicators start with the inactive color until the indicator updaters
        // retint them.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        final TextView title = (TextView)findViewById(R.id.track_title);
        if(title!=null) title.setTextColor(activeColor);
        
        final TextView current = (TextView)findViewById(R.id.time_current);
        if(current!=null) current.setTextColor(activeColor);
        
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        final TextView total = (TextView)findViewById(R.id.time_total);
        if(total!=null) total.setTextColor(activeColor);
        
        
    }

    private void requestSavePlaylist() {
        // The manager reads the playlist from its static slot, so setCurrentPlaylist must run
        // before the service is started; the file name matches the one used by loadPlaylist and
        // expandPlaylist.
        final Intent intent = new Intent("com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.action.SAVE", null, this, Audio573536_PlaylistManager.class);
        intent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573536_playlist.json");
        Audio573536_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the playback state and current track of the service's playlist over to the given one
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; when the service has no playlist, the
        // new one is simply handed to it.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service's playlist is compared with the playlist field, which the receivers
                // have already replaced with newPlaylist; when they are equal, only the playback
                // state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service busy with a different playlist keeps its own and is not handed
                    // this one.
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used when its entry matches the item the service
                    // is playing; otherwise the playing item is searched for in the new playlist,
                    // first as an item and then by uri, and -1 means it was not found.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new playlist is ignored, leaving its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void stopBlinking() {
        // Visibility is restored because the blinker may stop while the label is hidden.
        if ((blinker != null) && (timeCurrent != null)) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible; pause shows only while the service is playing
        // this playlist.
        final boolean usingPause = (isPlaying) && (isPlayingThisPlaylist());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (usingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (usingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int position) {
        // The index is set on the local playlist before the service receives it, so the play
        // intent's TRACK_INDEX and the playlist agree.
        if (playlist != null) playlist.setCurrentIndex(position);
        final ItemAdapter adapter = (ItemAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter; without an adapter, an item or a service the call
        // does nothing beyond moving the local index.
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", position);
            // startService keeps the service running independently of binding; the bind below is
            // only made when no connection exists yet.
            startService(serviceIntent);
            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;        
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so later comparisons still see the
        // intended text.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);        
    }

    /**
     * Each tick shows or hides the current-time label and flips blinkOn; Blinker decides the
     * timing.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = 0;
            // SEQUENTIAL resets the icon and tints it inactive, SHUFFLE keeps the icon and tints
            // it active, and any other mode resets it to inactive and returns early.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the local playlist and redraws the list; turning it
            // off only records the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        final Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when there is no local playlist or the two
            // do not hold the same tracks.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !svcPlaylist.hasSameTracks(playlist) : true)) svcPlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is saved so getShuffleMode and the next onCreate pick it up.
                editor.putString(PREF_KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // Menu paths pass null, so only the indicator button shows a toast.
        if ((toastMsg != null) && (toastMsg.length() > 0))  showToast(toastMsg);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = 0;
            // OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon
            // and ALL_TRACKS the plain icon, both in the active color; the final filter call
            // applies the chosen color.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(DisplayUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // The mode goes to the service, the local playlist, the indicator and the preferences, so
        // every later reader sees the same value.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) showToast(toastMsg);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the `which` argument; dismissing
     * the dialog with back or an outside tap reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
        dialogBuilder.setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private String getSoundName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are passed by this class; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    private void setAsSound(int position, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and no ringtone on a device without phone support; each failure shows a toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if ((!isPhoneSupported()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist's asset folder and the sound type go to
                    // SetRingtoneService, which reports back through RINGTONE_SET or ERROR
                    // broadcasts.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setSoundWithPermission(int requestCode, int position) {
        // The pending values are stored first because every path below finishes asynchronously in
        // a dialog callback or onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(Audio573536.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the dialog's OK issues the request with the pending code so
            // the result maps back to the same sound type; declining or cancelling clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio573536.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio573536.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(Audio573536.this.getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The request code doubles as the sound selector in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio573536.this, 
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                        requestCode);
            }
        } else {
            // Permission enabled
            switch (requestCode) {
            // Storage write permission is already held, so the sound is set at once and the
            // pending values are cleared.
            case REQUEST_CODE_SET_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // Stored so onActivityResult can resume the request after the user returns from the system
        // settings screen.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this package only; the result returns
                        // with REQUEST_CODE_WRITE_SETTINGS.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(Audio573536.this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code selects the sound type and the stored pendingPosition selects the
        // track; only the first grant result is checked because a single permission is requested.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending values are cleared whatever the outcome, so a later grant cannot reuse a stale
        // position.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created once with empty text and then retargeted, so a new message replaces a
            // visible one.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * False for null or for the uri last recorded in lastBadHtml; onPrepareDialog then shows info
     * without querying the stream again.
     */
    private boolean isNewHtml(String html) {
        if (html != null) {
            return (!html.equals(lastBadHtml));
        } else {
            return false;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The checker receives the fixed key "material" as given.
        return parentAccessChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573536_activity_title);
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the music_controls stub, the recycler and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int indicatorColor) {
        // -1 means no swatch: the controls keep their background, but the indicator colors are
        // still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(indicatorColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        // The base class is notified first, then the ad is loaded into the content ad layout.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio573536_activity_title);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID as the inflated id keeps the inflated layout's own id, so music_controls can
            // still be found by onToolbarSwatchReady.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        // Listeners are attached only to buttons the layout actually contains; onClick dispatches
        // on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, so layout passes can skip measuring the
        // RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) appNameResId = AppDetails.getAppNameId(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restores everything onSaveInstanceState wrote, under the same keys.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An interrupted info fetch counts as restoring track info, which changes the maximum
            // playlist age used below.
            if (gettingTrackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreating the activity does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is not already loading, an expandable playlist is requested from the
        // saved file; otherwise the playlist is built synchronously from resources.
        if (!Audio573536_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio573536_track_types, R.array.Audio573536_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The saved file is accepted if younger than 86,400,000 ms, one day; while track
                // info is being restored a maximum age of 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as expandPlaylist uses, so both paths describe the same playlist.
                expander.id = "Audio573536/playlist_8";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio573536_track_files,
                        R.array.Audio573536_track_titles, R.array.Audio573536_track_descriptions, R.array.Audio573536_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // A load is already running and its broadcast will deliver the playlist; on recreation
            // the flags come from the bundle, otherwise they are recomputed here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio573536_track_types, R.array.Audio573536_track_files);
            }
            // Shows the spinner when the running job is an expansion.
            if (Audio573536_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // -1 makes applyToolbarColors take the active color from the toolbar theme.
        applyToolbarColors(-1);
    }
    
    private void expandPlaylist() {
        // The manager is seeded with a playlist built only from the id and modes, while the
        // resource arrays travel as extras for it to expand; it saves the result and answers with
        // PLAYLIST_EXPANDED or ERROR, either of which stops the spinner started here.
        final Intent intent = new Intent("com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573536_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio573536/playlist_8";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio573536_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573536_track_files);
        intent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573536_track_titles);
        intent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573536_track_descriptions);
        intent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573536_track_types);
        intent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573536_playlist.json");
        intent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView == null) return;
        // The adapter is created once; later calls only hand it the current playlist.
        if (recyclerView.getAdapter()==null) {
            // create adapter
            recyclerView.setAdapter(new ItemAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573536));
        } else {
            // update adapter
            final ItemAdapter adapter = (ItemAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position is restored after the adapter is set so the saved index refers to the
        // new rows.
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // An explicit track request plays only when the service is stopped, or paused on a
            // different playlist; either way the request is consumed. With no service yet, the
            // request stays for onServiceConnected.
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // If nothing is playing yet and a track was requested, play it now.
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!isSamePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track or a pending first-track request there is nothing to
                // start.
                if (!pendingAutoPlay) return;
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!isSamePlaylist))) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones onCreate reads, including the LastBad7Html spelling.
        if (gettingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is shown;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Get current value before saving
                trackInfoScrollY = scrollView.getScrollY();
                // Save current value
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public final void onItemClick(int clickedView) {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (clickedView < 0) return;
        playTrack(clickedView);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if ((playlist != null) && (playlist.isValidIndex(itemPosition))) {
            final AudioItem selectedItem = playlist.getItem(itemPosition);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // The track-info entry is offered only for a non-null item.
                menu.add(6, itemPosition, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires phone support, matching the check setAsSound makes.
            if ((ringtoneEnabled) && (isPhoneSupported())) {
                menu.add(1, itemPosition, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemPosition, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemPosition, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, itemPosition, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        // Entries without a row position belong to the base class.
        if (position == -1) return super.onContextItemSelected(item);
        final int groupId = item.getGroupId();
        // Track info opens progress dialog 3; its onPrepareDialog starts the fetch for
        // gettingTrackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                final AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    gettingTrackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound type first needs the write-settings grant, then storage permission;
            // requestWriteSettingsPermission resumes the same flow after the settings screen.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:
                // Shares the row's now-playing text as plain text, falling back to the app name
                // when that text is empty.
                if (shareContextEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            final String nowPlayingText = buildNowPlayingText(selectedItem);
                            final String shareText = (nowPlayingText.length() == 0)
                                    ? getString(R.string.listening_to, AppDetails.getAppName(this, appNameResId)) : nowPlayingText;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) startActivity(sendIntent);
                }
                break;
            // Downloads a cacheable, non-live track and plays it when done: the PendingIntent
            // starts AudioService's play action with the track index, playlist id, manager prefix,
            // title, and a second PendingIntent that reloads the saved playlist file.
            case 11:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.trackType.isLiveStream())) {
                        // Each PendingIntent gets a fresh request code; with flags 0 a matching
                        // existing PendingIntent would be reused, carrying an earlier row's
                        // extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = selectedItem.title;
                        final Intent playIntent = new Intent("com.obneren.Mouh_Milano_2019.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_MANAGER_PREFIX", Audio573536_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio573536_PlaylistManager.createLoadIntent(this, "Audio573536_playlist.json");
                        playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // The bound cache service is called directly; without it the same
                            // request goes out as a DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, through the bound service or a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && (selectedItem.isCacheable()) && (!selectedItem.trackType.isLiveStream())) {
                        if (cacheService == null) {
                            final Intent downloadIntent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) cacheService.cancelDownload(selectedItem.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the service is currently playing from this
            // playlist; other rows do nothing.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the playing row the service seeks to 0 and the cached position is reset; for any
            // other row only the cached position is reset, which needs the cache service. The list
            // is redrawn only if something was rewound.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean rewound = false;
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setPosition(playlist.uriAt(position), 0);
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.uriAt(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the row's cached file through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            final Intent deleteIntent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Start playing
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise they only move the local playlist's index and redraw the list.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with
                // a toast.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved each time the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expandable playlist is refreshed according to the manager's last status:
        // EXPANDED expands again, SAVED reloads the file with a one-day maximum age.
        if (playlistIsExpandable) {
            AdHelper.reload();
            PlaylistStatus playlistStatus = Audio573536_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry matching the current shuffle mode.
                MenuItem item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The repeat submenu is checked the same way, with OFF as the default entry.
                int repeatId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(repeatId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem!=null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                // Set custom icon for Share item
                if (shareItem!=null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }            
        } else {
            // Remove share item
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshItem = null;
            // Remove refresh item
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {

        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // Returning false lets the base class also see the shuffle items.
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
        case R.id.refresh:
            // The list position is saved before expanding so the reloaded list can scroll back to
            // it.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
            
        case R.id.share:
            String nowPlayingText = "";
            // With a track in the service, the text is listening_to with the service's title plus
            // a shareable uri; otherwise it is built from the local current item. If both are
            // empty the app name is shared, e.g. listening_to applied to the app name.
            if ((audioService != null) && (audioService.hasTrack())) {
                final String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.hasShareableUri())) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppDetails.getAppName(this, appNameResId));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            this.startActivity(sendIntent);

            handled = true;
            break;

        default:
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private void loadPlaylist(long maxPlaylistAge) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no file younger
        // than the given age exists.
        final Intent intent = new Intent("com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.action.LOAD", null, this, Audio573536_PlaylistManager.class);
        intent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573536_playlist.json");
        intent.putExtra("com.example.Mouh_Milano_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only once per start; startService keeps both services running after onStop
        // unbinds.
        if ((!serviceBound) && (!bindingInProgress)) {
            //Start Audio service
            bindingInProgress = true;
            final Intent serviceIntent = new Intent("com.obneren.Mouh_Milano_2019.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            startService(new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered on the local broadcast manager only, so they see broadcasts
        // sent in-process through LocalBroadcastManager.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.obneren.Mouh_Milano_2019.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obneren.Mouh_Milano_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obneren.Mouh_Milano_2019.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obneren.Mouh_Milano_2019.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obneren.Mouh_Milano_2019.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obneren.Mouh_Milano_2019.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.Mouh_Milano_2019.Audio573536.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        
        // Brings the controls up to date even before the service connects.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if ((playlistIsExpandable) && !Audio573536_PlaylistManager.isSavingOrExpanding(this)) {
            requestSavePlaylist();
        }
        if (cacheSyncTask!=null) {
            // Cancelling interrupts the sync task so it stops between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both connections are unbound together, and all three flags are cleared so the next
        // onStart binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            bindingInProgress = false;
        } 
        
        // Receivers are removed so no broadcast reaches a stopped activity.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the helpers look them up again after restart.
        trackTitleView = null;        
        seekBar = null;
        
        stopRefreshAnimation();
    }

    void showTrackInfo(final AudioItem item, final ListenerStats metadata) {
        // Clears the fetch state at once; the dialog work is posted to the main thread because
        // this can be called from a loader callback.
        infoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // Stats count as present only when the object is not the shared empty
                    // instance; the stream title is then appended to the item title after a blank
                    // line.
                    if ((metadata != null) && (metadata != ListenerStats.empty())) {
                        final String separator = System.getProperty("line.separator");
                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getTitle();                        
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text; the remaining lines show
                        // current and unique, peak and maximum listeners and the bitrate, one per
                        // line.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+
                                    separator+
                                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)+
                                    separator+                          
                                    getString(R.string.metadata_peak_listeners, metadata.peakListeners)+
                                    separator+                          
                                    getString(R.string.metadata_max_listeners, metadata.maxListeners)+
                                    separator+                          
                                    getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams have no tag fields, so artist, album and year are blanked and their
                    // rows hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: a grant resumes the stored request, a refusal
        // clears it.
        if (REQUEST_CODE_WRITE_SETTINGS == requestCode) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        // The base class receives every result after this handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                // The info view is inflated once with the dialog and kept in trackInfoView so
                // onPrepareDialog and onSaveInstanceState can read it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both mark the dialog closed, so it is not re-shown
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                result = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so it is rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog: fills the info dialog from the trackInfo fields and hides each
        // heading, divider and text trio whose value is empty.
        if (id == 2) {
            View view = trackInfoView;
            if (showingTrackInfo && view != null) {
                TextView text = (TextView) view.findViewById(R.id.title_text);
                // A missing or empty title shows the no-title text.
                if (text != null) text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                
                View heading = view.findViewById(R.id.artist_heading);
                View line = view.findViewById(R.id.artist_line);
                text = (TextView) view.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = view.findViewById(R.id.album_heading);
                line = view.findViewById(R.id.album_line);
                text = (TextView) view.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = view.findViewById(R.id.year_heading);
                line = view.findViewById(R.id.year_line);
                text = (TextView) view.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = view.findViewById(R.id.shoutcast_heading);
                line = view.findViewById(R.id.shoutcast_line);
                text = (TextView) view.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = view.findViewById(R.id.description_heading);
                line = view.findViewById(R.id.description_line);
                text = (TextView) view.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the description has been laid out;
                        // otherwise the saved offset could exceed the content height.
                        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            
        } else if (id == 3) {
            // Preparing the progress dialog is what starts the fetch for the selected item.
            if (gettingTrackInfoItem != null) {
                final AudioItem item = gettingTrackInfoItem;
                if (item.trackType.isLiveStream()) {
                    // A stream whose status lookup failed before is not queried again; its info is
                    // shown at once without stats.
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        final MediaLoader.LoadListener callback = new MediaLoader.LoadListener() {

                            @Override
                            public void onLoaded(ListenerStats metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // A stream without a status page (-1 or -3) is remembered and not
                                // queried again; a passing failure is not.
                                if ((code == -3) || (code == -1)) {
                                    lastBadHtml = uri;
                                }
                                showTrackInfo(item, ListenerStats.empty());
                            }
                        };
                        // The loader is kept in infoTask so cancelling the progress dialog or
                        // onDestroy can stop it.
                        final MediaLoader shoutcastTask = new MediaLoader(callback);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;

                    final InfoTask.InfoResponseReceiver callback = new InfoTask.InfoResponseReceiver() {

                        @Override
                        public void onTrackInfoReceived(String title, String album, String artist, String year) {
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                            // An empty tag title falls back to the item's own title.
                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                    };

                    // Assets are opened relative to the playlist folder; for folder "audio" and
                    // uri "a.mp3" the path is "audio/a.mp3". An empty or missing folder uses the
                    // uri alone.
                    if (item.isAsset()) {
                        // Open asset and execute
                        final AssetFetchTask assetTask = new AssetFetchTask(callback);
                        infoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String audioPath = (playlist != null) ? playlist.folder : null;
                            if ((audioPath != null) && (!"".equals(audioPath))) assetPath = audioPath + "/" + assetPath;
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            // If the asset cannot be opened, a title-only dialog is posted to the
                            // main thread instead.
                            if (handler != null) handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                    isNewHtml(item.uri);
                                }
                            });
                        }
                    } else {
                        // Execute on file
                        final FileInfoTask fileTask = new FileInfoTask(callback);
                        infoTask = fileTask;
                        // Non-asset items are read from their uri by FileInfoTask.
                        fileTask.execute(item.uri);
                    }
                }

            } else {
                // Without an item to fetch, a "could not find track" dialog is shown instead.
                if (handler != null) handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                        trackInfoTitle = getString(R.string.could_not_find_track);
                        trackInfoShoutcast = getString(R.string.no_descriptive_info_available);
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = getString(R.string.no_descriptive_info_available);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewHtml(null);
                    }
                });
            }
            
        }
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callback cannot show dialogs on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

}
