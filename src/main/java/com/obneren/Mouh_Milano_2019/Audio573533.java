/*
 * Shows one playlist of audio tracks in a list with a transport bar (play, pause, previous, next,
 * seek bar, shuffle and repeat), and drives playback through a bound AudioService and file caching
 * through a bound AudioCacheService. The playlist is either built at once from resource arrays or,
 * when expandable, loaded or expanded by the Audio573533_PlaylistManager service, which reports
 * back through local broadcasts that replace mList and hand it to the player. mList is the shared
 * state: the player service may adopt it, the cache sync task reads it on a background thread, and
 * the adapter renders it. onStart binds both services and registers the receivers, and onStop
 * saves the list, unbinds and unregisters. Shuffle and repeat choices are stored in shared
 * preferences and read back before the list's or the service's own values.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is its own listener for the transport buttons, and also receives row clicks and
 * per-row context menu requests from ItemAdapter; refreshAdapter passes this instance to the
 * adapter in all three roles.
 */
public class Audio573533 extends AndromoActivity
        implements View.OnClickListener, ItemAdapter.ItemClickListener, ItemAdapter.ContextMenuCreator {

    /**
     * Used with showDialog and removeDialog: a row's info action first shows
     * DIALOG_GETTING_MEDIA_INFO while metadata is fetched, then removes it and shows
     * DIALOG_MEDIA_INFO with the results.
     */
    protected static final int DIALOG_MEDIA_INFO = 2;
    protected static final int DIALOG_GETTING_MEDIA_INFO = 3;

    private static boolean sDefaultFlag = true;

    /**
     * Static so every instance shares one checker; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentAccessChecker activityChecker = new AndromoActivity.ParentAccessChecker();

    private int                 mToolbarColor;
    private String              mStatusText;
    private AudioService        mService;
    private AudioServiceReceiver mAudioServiceReceiver;
    /**
     * Set only by mCacheConnection and cleared there or in onStop; mCacheService itself is not
     * cleared on disconnect.
     */
    private boolean             mCacheBound;
    private AudioCacheService   mCacheService;
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * A new task is created on each cache service connection and cancelled in onStop, so a stopped
     * activity does not keep reconciling the cache.
     */
    private PlaylistCacheSyncTask mCacheSyncTask;
    /**
     * Inflated afresh each time onCreateDialog builds the info dialog, filled in onPrepareDialog,
     * and read in onSaveInstanceState to capture its scroll offset.
     */
    private View                mInfoView;

    /**
     * The media info fields are written to the saved state and read back in onCreate, so an open
     * info dialog can be filled again after the activity is recreated.
     */
    int    mMediaInfoScrollY;
    String mMediaInfoTitle;
    String mMediaInfoAlbum;
    String mMediaInfoArtist;
    String mMediaInfoYear;
    String mMediaInfoShoutcast;
    String mMediaInfoDescription;
    /**
     * Non-null while metadata for this track is being fetched. It is saved as a parcelable so a
     * recreated activity knows a fetch was in progress, and cleared when results arrive, on
     * cancel, or in onDestroy.
     */
    AudioItem mPendingItem;
    /**
     * The running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it.
     */
    InfoTask mTask;

    /**
     * URI of the last stream whose status query failed with code -1 or -3. isNewHtml skips
     * querying it again. It is volatile so a write from a loader callback is seen by the thread
     * that next reads it, and it is kept across recreation.
     */
    volatile String mLastBad;

    private boolean             mPlaylistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0. It is consumed in
     * the same places as mAutoPlayTrack.
     */
    private boolean             mAutoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean             mConfigChanging;
    protected RecyclerView      mRecycler;
    protected LinearLayoutManager mLayoutManager;
    private MenuItem            mRefreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu applies it once the refresh item is found.
     */
    private boolean             mStartProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is saved with the instance state so a
     * recreated activity keeps the same menu.
     */
    private boolean             mNeedRefreshAction;
    boolean                     mShowingMediaInfo;
    private Playlist            mList;
    private CacheRequest        mCacheObserver;
    private SeekBar             mSeekbar;
    private TextView            mCurrentTime;
    private TextView            mTotalTime;
    private TextView            mTitleView;
    private ImageButton         mPlayButton;
    private ImageButton         mPauseButton;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once.
     */
    int                         mAppNameResId = -1;
    /**
     * Pending sound-setting request: the menu group (1, 2 or 3) and the list position. -1 in
     * either means no request is pending. Both survive the trips through the permission dialog and
     * the system settings screen.
     */
    private int                 mPermissionRequestCode = -1;
    private int                 mPermissionRequestArg = -1;
    private PlayerType          mPlayerType = PlayerType.STREAM;
    private Toast               mToast = null;
    /**
     * Placeholder colours; applyThemeColors overwrites both before the controls are tinted.
     */
    private int                 mActiveColor = -536870913;
    private int                 mInactiveColor = -536870913;
    /**
     * mServiceBinding is set as soon as bindService is called, so onStart does not bind a second
     * time before the connection callback sets mServiceBound.
     */
    private boolean             mServiceBound = false;
    private boolean             mServiceBinding = false;
    private boolean             mRingtoneEnabled = true;
    private boolean             mNotificationEnabled = true;
    private boolean             mAlarmEnabled = true;
    private boolean             mShareEnabled = true;
    private boolean             mShareMenuEnabled = true;
    /**
     * Flipped by each blinker tick to alternate the current time label.
     */
    private boolean             mBlinkVisible = false;
    private final Handler       mHandler = new Handler();
    private int                 mDisplayRotation = -1;
    /**
     * Track index requested by the launching intent. -1 means none. It is reset once used, so
     * playback starts only once.
     */
    private int                 mAutoPlayTrack = -1;

    /**
     * Called when the player service binds: takes the service instance from the binder, refreshes
     * the controls, then makes the service and the activity agree on one playlist before any
     * autoplay runs.
     */
    private ServiceConnection mPlayerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            mServiceBound = true;
            updatePlayerControls();

            // A paused track from this list resumes the blinking time label, as a Paused broadcast
            // would, because that broadcast may have arrived while the activity was stopped.
            if ((mService != null) && isCurrentPlaylist() && (mService.getState() == AudioService.PlaybackState.Paused)) {
                if (mBlinker != null) {
                    mBlinker.start();
                }
            }

            // If the service already holds a non-empty copy of the same list, the activity adopts
            // the service's instance so both share one current index and state. If the service
            // holds nothing, it gets mList. If it holds a different non-empty list, that list is
            // left alone.
            if ((mList != null) && (mService != null)) {
                Playlist servicesList = mService.getPlaylist();
                if ((servicesList != null) && (servicesList.size() != 0)) {
                    if (mList.isSameAs(servicesList)) {
                        mList = servicesList;
                        mService.startPosition = 0;
                        mService.setAutoPlay(false);
                        ItemAdapter adapter = (ItemAdapter)mRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicesList);
                        }
                    }
                }
                else {
                    mService.setPlaylist(mList);
                    mService.startPosition = 0;
                    mService.setAutoPlay(false);
                }
                // An autoplay track from the launching intent takes precedence over a pending
                // auto-play. Both are consumed here so that refreshAdapter does not start playback a
                // second time.
                if (mAutoPlayTrack >= 0) {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoPlayPending = false;
                }
                else if (mAutoPlayPending) {
                    playTrack(0);
                    mAutoPlayPending = false;
                }
            }
            // The icons are refreshed after the service connects because getCurrentShuffleMode and
            // getCurrentRepeatMode can fall back to the service's modes.
            updateShuffleIcon(getCurrentShuffleMode());
            updateRepeatIcon(getCurrentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // mService keeps its last value here; only onDestroy clears it.
            mServiceBound = false;
        }
    };

    /**
     * Connects to the cache service, loads the shared cache file and then switches to this
     * activity's own cache file. The sync task starts only after both, so it reads the right
     * entries.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            mCacheBound = true;
            mCacheService.loadCache("audio_cache.dat");
            mCacheService.switchCache("Audio573533_cache.dat");
            mCacheSyncTask = new PlaylistCacheSyncTask();
            mCacheSyncTask.activity = Audio573533.this;
            mCacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mCacheBound = false;
            mCacheObserver = null;
        }
    };

    // Toggles the current time label while playback is paused
    private Blinker mBlinker = new Blinker(new Runnable(){

        @Override
        public void run() {
            // mBlinkVisible starts false, so the first tick hides the label and the next shows it
            // again; stopBlinking forces it visible when the blinking ends.
            if (mCurrentTime != null) {
                if (mBlinkVisible) {
                    mCurrentTime.setVisibility(View.VISIBLE);
                }
                else {
                    mCurrentTime.setVisibility(View.INVISIBLE);
                }
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the current time once a second. It reposts itself only while the
     * service reports playing, so it stops by itself on pause or stop, and also when mService or
     * mSeekbar has become null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            int position;
            if (mService == null) { return; }
            if (mSeekbar != null) {
                position = mService.getPosition();
                // getPosition returns -1 when there is no position; the bar then receives -1 and
                // the label shows "0:00".
                if (position != -1) {
                    mSeekbar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    mSeekbar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (mService.isPlaying()) {
                    mSeekbar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Keeps the text in mStatusText even when the view is missing. It is saved in
     * onSaveInstanceState and compared against "no track" elsewhere.
     */
    private void setTitleText(String data) {
        // The text is stored even when no title view is found, so onSaveInstanceState and the "no
        // track" comparisons see what the label should say.
        mStatusText = data;
        if (mTitleView == null) {
            mTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (mTitleView != null) {
            mTitleView.setText(data);
        }
    }

    private void setTotalTimeText(String data) {
        // The view is looked up lazily and cached, so the method works even before the controls
        // stub is inflated; a missing view leaves the text unset.
        if (mTotalTime == null) {
            mTotalTime = (TextView)findViewById(R.id.time_total);
        }
        if (mTotalTime != null) {
            mTotalTime.setText(data);
        }
    }

    private void setCurrentTimeText(String data) {
        if (mCurrentTime == null) {
            mCurrentTime = (TextView)findViewById(R.id.time_current);
        }
        if (mCurrentTime != null) {
            mCurrentTime.setText(data);
        }
    }

    /**
     * Starts playback of a row: marks it current in mList, checks that the adapter has an item
     * there, hands mList to the service and sends a play intent carrying the index. Without an
     * adapter item, or without a bound service, nothing is sent.
     */
    private void playTrack(int position) {
        Intent playIntent;
        if (mList != null) {
            mList.setCurrentIndex(position);
        }
        // mRecycler is assumed non-null here; onCreate sets it before any caller can run.
        ItemAdapter adapter = (ItemAdapter)mRecycler.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(position);
        }
        if (track == null) { return; }
        if (mService != null) {
            mService.setPlaylist(mList);
            mService.startPosition = 0;
            mService.setAutoPlay(false);
            playIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Forgetting the title view makes the next updatePlayerControls call take the title
            // from the service's now-playing text instead of keeping the old label.
            mTitleView = null;
            // When the service is not yet bound, the play intent doubles as the bind intent; the
            // connection callback then refreshes the controls.
            if (!mServiceBound) {
                mServiceBinding = true;
                bindService(playIntent, mPlayerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    /**
     * True only when the bound service is playing this activity's list. It gates live progress,
     * seeking, previous and next, and every AudioServiceReceiver update.
     */
    private boolean isCurrentPlaylist() {
        return (mService != null) &&
                (mList != null) &&
                (mList.isSameAs(mService.getPlaylist()));
    }

    /**
     * Ringtones need a phone radio: PHONE_TYPE_NONE counts as unavailable, while a missing
     * TelephonyManager counts as available. Used to hide the ringtone option and to refuse
     * ringtone type 1.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False without a cache service or with a null or empty name, so callers can pass
     * cItem.path unchecked.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // getCacheFilePath maps the cached item's stored path to a file, and only an existing file
        // counts as available.
        return (mCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(mCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Builds the screen: inflates the transport bar, wires the buttons and the list, restores
     * saved state, reads the autoplay extra, then gets the playlist from one of three sources
     * before tinting the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio573533_activity_title);

        // The controls stub is inflated before the buttons are looked up, because play, pause,
        // prev, next, shuffle and repeat live in the inflated music_controls layout.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            controls.setInflatedId(View.NO_ID);
            View inflatedControls = controls.inflate();
            if (inflatedControls == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // mRecycler is used without a null check here and in many later methods, so the audio_main
        // layout must contain the recycler id.
        mRecycler = (RecyclerView)findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecycler.setLayoutManager(mLayoutManager);

        if (mAppNameResId == -1) {
            mAppNameResId = AppDetails.getAppNameId(this);
        }

        boolean restoringTrackInfo = false;
        // The keys read here must match the ones written in onSaveInstanceState; a missing key
        // yields null, false or the given default.
        if (savedInstanceState != null) {
            mShowingMediaInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad = savedInstanceState.getString("LastBad7Html");
            mPendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when an info dialog was open or a fetch was under way; it decides below whether
            // a cached playlist may be reused.
            restoringTrackInfo = mShowingMediaInfo || (mPendingItem != null);
            mMediaInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mMediaInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mMediaInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mMediaInfoYear = savedInstanceState.getString("TrackInfoYear");
            mMediaInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mMediaInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mMediaInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTitleText(mStatusText);
            }
            mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track should start automatically. A recreated activity has used the
            // extra up already.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The first track only starts when something sets this later. A fresh create starts with
        // nothing pending.
        mAutoPlayPending = false;

        // Three paths: the manager idle with an expandable list loads the saved list; the manager
        // idle with a fixed list builds it at once from resource arrays; the manager busy leaves
        // mList null until PlaylistManagerReceiver gets its broadcast.
        if (!Audio573533_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio573533_track_types, R.array.Audio573533_track_files);
            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;
                // A fresh screen accepts a saved list up to 86400000 ms old. While an info dialog
                // is open or being restored, 0 is passed instead.
                long maxAge = ((!mShowingMediaInfo && !restoringTrackInfo) ? 86400000L : 0L);
                loadPlaylist(maxAge);
            }
            else {
                // A fixed list is built synchronously, so the adapter can be filled in onCreate
                // without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio573533/playlist_5";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio573533_track_files,
                        R.array.Audio573533_track_titles, R.array.Audio573533_track_descriptions,
                        R.array.Audio573533_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getCurrentShuffleMode();
                tracks.repeatMode = getCurrentRepeatMode();
                tracks.activityClassName = getClass().getName();
                mList = tracks.build();
                refreshAdapter();
            }
        }
        else {
            // Only a fresh create works out expandability here; a recreated activity keeps the
            // values restored from the bundle.
            if (savedInstanceState == null) {
                mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio573533_track_types, R.array.Audio573533_track_files);
                mNeedRefreshAction = mPlaylistExpandable;
            }
            // Shows the spinner when an expansion is already running; if the menu does not exist
            // yet, the request is stored for onCreateOptionsMenu.
            if (Audio573533_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mDisplayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme instead of using a
        // given colour.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * type is a ringtone type: 1 ringtone, 2 notification, 4 alarm. The checks run in order:
     * storage mounted, playlist present, index valid, track not a live stream, and for a ringtone
     * a phone radio. Each failure shows a toast and starts nothing.
     */
    private void startSetRingtoneService(int position, int type) {
        Intent setRingtoneIntent;
        AudioItem track;

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (mList != null) {
            track = null;
            if (mList.isValidIndex(position)) {
                track = mList.getItem(position);
            }
            if (track != null) {
                if (track.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!isTelephonyAvailable() && (type == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The service gets the track, the playlist's folder and the type; its results come
                // back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.AUDIO_ITEM", track);
                setRingtoneIntent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.AUDIO_FOLDER", mList.folder);
                setRingtoneIntent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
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
     * Maps ringtone types 1, 2 and 4 to their labels and throws IllegalArgumentException for
     * anything else. Menu group 3 therefore has to be translated to type 4 before reaching here.
     */
    private String getTypeLabel(int type) {
        int typeLabel;
        switch (type) {
            case 1:
                typeLabel = R.string.ringtone;
                break;
            case 2:
                typeLabel = R.string.notification_sound;
                break;
            case 4:
                typeLabel = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeLabel);
    }

    /**
     * Asks the manager service to read the saved list file, no older than maxAge milliseconds. The
     * outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the list instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylistIntent = new Intent("com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.action.LOAD",
                null, this, Audio573533_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573533_playlist.json");
        loadPlaylistIntent.putExtra("com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Rebuilds the list from its resource arrays in the manager service. A seed playlist with the
     * same id and the current modes is published through the manager's static setter before the
     * service starts. The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio573533_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio573533/playlist_5";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio573533_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573533_track_files);
        expandIntent.putExtra("com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573533_track_titles);
        expandIntent.putExtra("com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573533_track_descriptions);
        expandIntent.putExtra("com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573533_track_types);
        expandIntent.putExtra("com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573533_playlist.json");
        // Asks the manager to save the expanded list to the same file that loadPlaylist reads,
        // which is why the EXPANDED branch of the receiver does not call saveList.
        expandIntent.putExtra("com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Attaches or refreshes the adapter with mList, restores the saved scroll position, then runs
     * any pending autoplay. Autoplay needs both mList and a bound service; otherwise the request
     * stays pending for onServiceConnected.
     */
    private void refreshAdapter() {
        if (mRecycler == null) { return; }
        if (mRecycler.getAdapter() == null) {
            mRecycler.setAdapter(new ItemAdapter(this, this, this, mList, R.layout.audio_list_row_audio573533));
        }
        else {
            ItemAdapter adapter = (ItemAdapter)mRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mList);
            }
        }
        restoreListPosition();
        if ((mList != null) && (mService != null)) {
            if (mAutoPlayTrack >= 0) {
                boolean listsMatch = mList.isSameAs(mService.getPlaylist());
                // Playback starts only when the service is stopped or paused on another list, so
                // reopening the screen does not interrupt this list. With the service paused on
                // the same list, the request is dropped without playing.
                if (mService.isStopped() || (mService.isPaused() && !listsMatch)) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            }
            else if (mAutoPlayPending) {
                boolean listsMatch = mList.isSameAs(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !listsMatch)) {
                    playTrack(0);
                }
            }
            else { return; }
            mAutoPlayPending = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded into the same container onCreate used.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills the dialogs just before they appear. For track info, each optional section (artist,
     * album, year, stream status, description) has a heading, a divider and a text; all three are
     * shown when the value is non-empty and hidden with GONE otherwise. For the progress dialog,
     * it starts the right metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_MEDIA_INFO) {
            // Only filled while mShowingMediaInfo is set; otherwise the dialog keeps whatever its
            // views last held.
            if (mShowingMediaInfo && (mInfoView != null)) {
                final View view = mInfoView;
                TextView titleText = (TextView)view.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title is replaced by the track_has_no_title string, so the
                    // title line is never blank.
                    titleText.setText(((mMediaInfoTitle != null) && (mMediaInfoTitle.length() > 0)) ? mMediaInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = view.findViewById(R.id.artist_heading);
                View artistLine = view.findViewById(R.id.artist_line);
                TextView artistText = (TextView)view.findViewById(R.id.artist_text);
                if ((mMediaInfoArtist != null) && (mMediaInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(mMediaInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = view.findViewById(R.id.album_heading);
                View albumLine = view.findViewById(R.id.album_line);
                TextView albumText = (TextView)view.findViewById(R.id.album_text);
                if ((mMediaInfoAlbum != null) && (mMediaInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(mMediaInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = view.findViewById(R.id.year_heading);
                View yearLine = view.findViewById(R.id.year_line);
                TextView yearText = (TextView)view.findViewById(R.id.year_text);
                if ((mMediaInfoYear != null) && (mMediaInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(mMediaInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)view.findViewById(R.id.shoutcast_text);
                if ((mMediaInfoShoutcast != null) && (mMediaInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(mMediaInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = view.findViewById(R.id.description_heading);
                View descriptionLine = view.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)view.findViewById(R.id.description_text);
                if ((mMediaInfoDescription != null) && (mMediaInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(mMediaInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)view.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the saved scroll offset is applied after the dialog has
                            // been laid out, putting a restored dialog back where the user left
                            // it.
                            scroll.post(new Runnable(){

                                @Override
                                public void run() {
                                    scroll.scrollTo(0, mMediaInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_MEDIA_INFO) {
            // Three fetch paths: a live stream queries its status page, an asset is read through
            // the asset manager, and anything else goes through FileInfoTask with the URI. Each
            // path stores its task in mTask so cancelling the progress dialog can stop it.
            final AudioItem item = mPendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A stream whose URI equals mLastBad is not queried again and gets empty
                    // statistics at once.
                    if (isNewHtml(item.uri)) {
                        mPendingItem = item;
                        MediaLoader streamTask = new MediaLoader(new MediaLoader.LoadListener() {

                            @Override
                            public void onLoaded(ListenerStats stats) {
                                showMediaInfo(item, stats);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // A stream without a status page (-1 or -3) is remembered and not
                                // queried again; a passing failure is not.
                                if ((code == -3) || (code == -1)) {
                                    mLastBad = uri;
                                }
                                showMediaInfo(item, ListenerStats.empty());
                            }
                        });
                        mTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showMediaInfo(item, ListenerStats.empty());
                    return;
                }
                mPendingItem = item;
                InfoTask.InfoResponseReceiver infoListener = new InfoTask.InfoResponseReceiver() {

                    @Override
                    public void onTrackInfoReceived(String title, String album, String artist, String year) {
                        mTask = null;
                        mPendingItem = null;
                        removeDialog(DIALOG_GETTING_MEDIA_INFO);
                        mMediaInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                        mMediaInfoArtist = artist;
                        mMediaInfoAlbum = album;
                        mMediaInfoYear = year;
                        mMediaInfoShoutcast = "";
                        mMediaInfoDescription = item.description;
                        mMediaInfoScrollY = 0;
                        mShowingMediaInfo = true;
                        showDialog(DIALOG_MEDIA_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetFetchTask assetTask = new AssetFetchTask(infoListener);
                    mTask = assetTask;
                    try {
                        String filename = item.uri;
                        String folder = (mList != null) ? mList.folder : null;
                        // Builds the asset path from the playlist folder, for example folder
                        // "music" and file "a.mp3" give "music/a.mp3"; a null or empty folder uses
                        // the file name alone.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + filename : filename;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException ie) {
                        // When the asset cannot be opened, the dialog still opens with the
                        // playlist title and description and empty tag fields. The dialog changes
                        // go through the handler so they run after this prepare call has returned.
                        ie.printStackTrace();
                        mTask = null;
                        mPendingItem = null;
                        if (mHandler != null) {
                            mHandler.post(new Runnable(){

                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_MEDIA_INFO);
                                    mMediaInfoTitle = item.title;
                                    mMediaInfoArtist = "";
                                    mMediaInfoAlbum = "";
                                    mMediaInfoYear = "";
                                    mMediaInfoShoutcast = "";
                                    mMediaInfoDescription = item.description;
                                    mMediaInfoScrollY = 0;
                                    mShowingMediaInfo = true;
                                    showDialog(DIALOG_MEDIA_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(infoListener);
                mTask = fileTask;
                fileTask.execute(item.uri);
                return;
            }
            // No pending item, as after a lost restore, leaves nothing to fetch, so the progress
            // dialog is taken down on the next handler turn.
            if (mHandler != null) {
                mHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_MEDIA_INFO);
                    }
                });
            }
        }
    }

    /**
     * True for a non-null URI that is not the last failed stream. For example, after a -1 error
     * for URI X, a later info request for X skips the status query.
     */
    private boolean isNewHtml(String uri) {
        return ((uri != null) && !uri.equals(mLastBad));
    }

    /**
     * Receives stream statistics from the loader callbacks: the task state is cleared at once, and
     * the dialog work is posted to the main-thread handler. A stats object identical to
     * ListenerStats.empty() is treated as no data.
     */
    void showMediaInfo(final AudioItem item, final ListenerStats stats) {
        mTask = null;
        mPendingItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable(){

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_MEDIA_INFO);
                    if ((stats != null) && (stats != ListenerStats.empty())) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty stream title is appended below the playlist title after two
                        // line separators; otherwise the playlist title stands alone.
                        mMediaInfoTitle = stats.getTitle().length() > 0 ?
                                item.title + separator + separator + stats.getTitle() :
                                item.title;
                        // Builds the stream section one value per line: online when status is
                        // non-zero and offline otherwise, then current and unique listeners, peak,
                        // maximum, and bitrate.
                        mMediaInfoShoutcast = getString(stats.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else {
                        mMediaInfoTitle = item.title;
                        mMediaInfoShoutcast = "";
                    }
                    mMediaInfoArtist = "";
                    mMediaInfoAlbum = "";
                    mMediaInfoYear = "";
                    mMediaInfoDescription = item.description;
                    mMediaInfoScrollY = 0;
                    mShowingMediaInfo = true;
                    showDialog(DIALOG_MEDIA_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Creates the two managed dialogs. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        final ProgressDialog progress;
        final DialogInterface.OnClickListener listener;
        final DialogInterface.OnCancelListener cancelListener;

        switch (id) {

            case DIALOG_MEDIA_INFO:
                // The inflated view is kept in mInfoView so onPrepareDialog and
                // onSaveInstanceState work on the same views the dialog shows.
                mInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                listener = new DialogInterface.OnClickListener() {

                    // OK and cancel both clear the flag, so a closed dialog is not reopened after
                    // the activity is recreated.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mShowingMediaInfo = false;
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mShowingMediaInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(mInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;

            case DIALOG_GETTING_MEDIA_INFO:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mTask != null) {
                            mTask.cancel(true);
                            mTask = null;
                            mPendingItem = null;
                            removeDialog(DIALOG_GETTING_MEDIA_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancel gets its
     * own listener so every way out can be handled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses one Toast instance and only changes its text, so quick changes of shuffle or repeat
     * update one toast. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the system "modify system settings" screen
        if (requestCode == 50) {
            // If permission to write system settings was granted in the settings screen and a
            // request is pending, the flow moves on to the storage permission check; otherwise the
            // pending request is dropped.
            if (canWriteSettings()) {
                if ((mPermissionRequestCode != -1) && (mPermissionRequestArg != -1)) {
                    checkPermissionAndSetSound(mPermissionRequestCode, mPermissionRequestArg);
                }
            }
            else {
                mPermissionRequestCode = -1;
                mPermissionRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request first so it survives the trip to the system settings screen. OK opens
     * ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50, which onActivityResult
     * checks; Cancel, any other button or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int arg) {
        mPermissionRequestCode = type;
        mPermissionRequestArg = arg;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        mPermissionRequestCode = -1;
                        mPermissionRequestArg = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.obneren.Mouh_Milano_2019"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        mPermissionRequestCode = -1;
                        mPermissionRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mPermissionRequestCode = -1;
                mPermissionRequestArg = -1;
            }
        };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * Second step of setting a sound. Without WRITE_EXTERNAL_STORAGE it asks for the permission,
     * directly or after a rationale dialog, using the menu group as request code, and returns with
     * the request still pending for onRequestPermissionsResult. With the permission granted it
     * starts the service at once and clears the request.
     */
    private void checkPermissionAndSetSound(final int type, final int arg) {
        mPermissionRequestCode = type;
        mPermissionRequestArg = arg;
        int permissionCheckResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
            boolean needsRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!needsRationale) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            else {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPermissionRequestCode = -1;
                                mPermissionRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio573533.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        mPermissionRequestCode);
                                break;
                            default:
                                mPermissionRequestCode = -1;
                                mPermissionRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPermissionRequestCode = -1;
                        mPermissionRequestArg = -1;
                    }
                };
                showConfirmDialog(message, buttonListener, cancelListener);
            }
            return;
        }
        // Menu group ids 1..3 map to ringtone types 1, 2 and 4
        switch (type) {
            // Translates the menu group into a ringtone type; group 3 becomes type 4 because that
            // is the value getTypeLabel and the service expect.
            case 1:
                startSetRingtoneService(arg, 1);
                break;
            case 2:
                startSetRingtoneService(arg, 2);
                break;
            case 3:
                startSetRingtoneService(arg, 4);
                break;
            default:
                break;
        }
        mPermissionRequestCode = -1;
        mPermissionRequestArg = -1;
    }

    private boolean canWriteSettings() {
        // Below API level 23 there is no runtime check for writing system settings, so the
        // permission is treated as held.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (Settings.System.canWrite(this)) : true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the menu groups passed to requestPermissions; each starts the
        // matching sound type when the first result is granted. An empty results array, as for an
        // interrupted request, starts nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(mPermissionRequestArg, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(mPermissionRequestArg, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(mPermissionRequestArg, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including those handled by the
        // superclass.
        mPermissionRequestCode = -1;
        mPermissionRequestArg = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is always shown in the action bar with its icon;
        // otherwise it is removed from the menu.
        if (mShareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed is shown now that the item is known.
        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes; SEQUENTIAL maps to shuffle off
        // and every other mode to on. Repeat defaults to off unless the mode is ONE_TRACK or
        // ALL_TRACKS.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getCurrentRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Playlist.RepeatMode playlistRepeatMode;
        Playlist.ShuffleMode playlistShuffleMode;
        Intent shareIntent;
        String nowPlayingText;

        boolean handled = false;

        switch (item.getItemId()) {

            // Share text: when the service has a track, its now-playing text (unless it reads "no
            // track"), followed by the item's URI if shareable. Otherwise the current list item
            // goes through buildListeningText. If still empty, the app name is used. For example,
            // text "Song A" and a shareable URI U give the listening_to string for "Song A"
            // followed by a space and U.
            case R.id.share:
                nowPlayingText = "";
                if ((mService != null) && (mService.hasTrack())) {
                    String serviceText = mService.getNowPlayingText();
                    if ((serviceText != null) && (serviceText.length() > 0)
                            && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = mService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if ((mList != null) && (mList.getCurrentIndex() != -1)) {
                    nowPlayingText = buildListeningText(mList.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppDetails.getAppName(this, mAppNameResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (mService != null) {
                    startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                }
                handled = true;
                break;

            // The shuffle entries leave handled false, so the superclass also sees them after the
            // mode is changed.
            case R.id.shuffle_mode_off:
                playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playlistShuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                playlistShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playlistShuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries act only when a list exists; without one they fall through to the
                // superclass.
                if (mList != null) {
                    playlistRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(playlistRepeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (mList != null) {
                    playlistRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(playlistRepeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (mList != null) {
                    playlistRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(playlistRepeatMode, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Builds share text from tags. A non-empty title gets a parenthesised list of the non-empty
     * album, artist and year, separated by commas; for example, title T, artist A and year Y give
     * "T (A, Y)". A shareable URI is appended after a space. Without a title the URI alone is
     * used, and the result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Each entry's item id carries the row position and its group id picks the action;
     * onContextItemSelected reads both back. The info entry is added only when the row has an
     * item, and the ringtone entry only on devices with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((mList != null) && mList.isValidIndex(position)) {
            AudioItem item = mList.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mRingtoneEnabled &&
                    isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the row position; -1 means the item did not come from a row menu and
        // goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            Intent cacheIntent;
            switch (item.getGroupId()) {

                case 1:
                    // Sound entries first make sure system settings can be written, then the
                    // storage permission, before the service runs; each step may leave the screen
                    // and resume later through a callback.
                    if (mRingtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (mNotificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (mAlarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (mShareEnabled) {
                        Intent shareIntent = null;
                        // Same text as the toolbar share, but for the chosen row instead of the
                        // current track.
                        if (mList != null) {
                            AudioItem track = mList.getItem(position);
                            if (track != null) {
                                String nowListeningTo = buildListeningText(track);
                                if (nowListeningTo.length() == 0) {
                                    nowListeningTo = getString(R.string.listening_to, AppDetails.getAppName(this, mAppNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Stores the chosen item and shows the progress dialog; onPrepareDialog starts
                    // the fetch for mPendingItem.
                    if (mList == null) { break; }
                    AudioItem selected = mList.getItem(position);
                    if (selected != null) {
                        mPendingItem = selected;
                        showDialog(DIALOG_GETTING_MEDIA_INFO);
                    }
                    break;

                case 11:
                    // Download the track, then play it
                    if (mList != null) {
                        // Downloads the track and plays it when done: a PendingIntent will send
                        // AudioService a PLAY intent with the index, playlist id, manager prefs
                        // name, title, and a nested PendingIntent that reloads the saved list
                        // file. Separate request codes keep the two PendingIntents distinct. Live
                        // streams and tracks that are not cacheable are skipped.
                        AudioItem track = mList.getItem(position);
                        if ((track != null) && track.isCacheable() && !track.trackType.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = mList;
                            String title = track.title;
                            Intent playIntent = new Intent("com.obneren.Mouh_Milano_2019.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio573533_PlaylistManager.getPrefsName());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio573533_PlaylistManager.createLoadIntent(this, "Audio573533_playlist.json");
                            playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent that starts the service.
                                if (mCacheService != null) {
                                    mCacheService.download(track.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download only, with autoplay off, under the same cacheability and
                    // live-stream rules as above.
                    if (mList != null) {
                        AudioItem track = mList.getItem(position);
                        if ((track != null) && track.isCacheable() && !track.trackType.isLiveStream()) {
                            if (mCacheService == null) {
                                cacheIntent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else {
                                mCacheService.download(track.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((mList != null) && (mCacheService != null)) {
                        AudioItem track = mList.getItem(position);
                        if (track != null) {
                            mCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing, so a menu on another row cannot stop playback.
                    if ((mService != null) && (mList != null)
                            && mList.isSameAs(mService.getPlaylist()) && mList.isCurrentIndex(position)) {
                        mService.startPosition = 0;
                        mService.setAutoPlay(false);
                        startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
                    }
                    break;

                case 17:
                    if ((mService != null) && (mList != null)
                            && mList.isSameAs(mService.getPlaylist()) && mList.isCurrentIndex(position)) {
                        mService.startPosition = 0;
                        mService.setAutoPlay(false);
                        startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                    }
                    break;

                case 18:
                    // Rewind the track to its beginning
                    if ((mService != null) && (mList != null)) {
                        // Rewinds a row: the playing track is also seeked to 0, while any other
                        // row only has its stored cache position reset. The adapter redraws only
                        // when something changed.
                        boolean changed = false;
                        if (mList.isSameAs(mService.getPlaylist()) && mList.isCurrentIndex(position)) {
                            mService.startPosition = 0;
                            mService.setAutoPlay(false);
                            mService.seekTo(0);
                            if (mCacheService != null) {
                                mCacheService.setPosition(mList.uriAt(position), 0);
                            }
                            changed = true;
                        }
                        else if (mCacheService != null) {
                            mCacheService.setPosition(mList.uriAt(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = mRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Deletes the cached file, either directly or through a DELETE intent when the
                    // cache service is not bound.
                    if (mList != null) {
                        AudioItem track = mList.getItem(position);
                        if (track != null) {
                            if (mCacheService == null) {
                                cacheIntent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", track.uri);
                                startService(cacheIntent);
                            }
                            else {
                                mCacheService.deleteItem(track.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its preconditions were not met and nothing
        // was done.
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) { return; }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void stopBlinking() {
        // The label is left visible so blinking does not stop with the time hidden.
        if ((mBlinker != null) && (mCurrentTime != null)) {
            mBlinker.stop();
            mCurrentTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the player and cache services and registers the local receivers. Each step is skipped
     * when already done, so repeated starts do not double-bind or double-register; onStop undoes
     * all of it.
     */
    @Override
    public void onStart() {
        super.onStart();
        mPlayerType = PodcastPreferences.getPlayerType(this);

        if (!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;
            // The player is bound with a START intent, and the cache service is started before it
            // is bound, so it keeps running after onStop unbinds it.
            Intent playIntent = new Intent("com.obneren.Mouh_Milano_2019.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
            bindService(playIntent, mPlayerConnection, Context.BIND_AUTO_CREATE);
            startService(new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered with LocalBroadcastManager, so they only see broadcasts
        // sent through that manager inside this app.
        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obneren.Mouh_Milano_2019.broadcast.STATE_CHANGED");
            filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }
        if (mRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obneren.Mouh_Milano_2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mRingtoneReceiver, filter);
            }
        }
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
        updatePlayerControls();
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the list's playback state and
     * current index, into this activity's private preferences. commit writes synchronously.
     */
    private void saveListPosition() {
        if (mLayoutManager != null) {
            int pos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) { pos = 0; }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", pos);
                    if (mList != null) {
                        ed.putString("playerState", mList.playbackState.name());
                        ed.putInt("currentTrack", mList.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * A separate named preferences file holds the shuffle and repeat modes; scroll and track data
     * go to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.exampledev.Mouh_Milano_2019.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The default name makes OFF the result when nothing is stored; valueOf throws
        // IllegalArgumentException if the stored text is not a RepeatMode name.
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The stored mode wins. The list's or the service's mode, and finally OFF, are used only when
     * loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (mList != null) {
                mode = mList.repeatMode;
            }
            else if (mService != null) {
                mode = mService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same precedence as getCurrentRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode mode = loadPlaylistMode();
        if (mode == null) {
            if (mList != null) {
                mode = mList.shuffleMode;
            }
            else if (mService != null) {
                mode = mService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void updatePlayerControls() {
        // Looked up on every call because onStop clears mSeekbar.
        mSeekbar = (SeekBar)findViewById(R.id.seekbar);
        if (mSeekbar != null) {
            // Live controls only when the service plays this list; otherwise the else branch
            // resets everything to the idle "no track" state.
            if ((mService != null) && isCurrentPlaylist()) {
                mSeekbar.setEnabled(true);
                int currentTime;
                if (mService.hasTrack()) {
                    mSeekbar.setMax(mService.getDuration());
                    // The title is taken from the service only when no view is cached, no text is
                    // set, or it still reads "no track", so a title set by a broadcast is not
                    // replaced.
                    if ((mTitleView == null) || (mStatusText == null) || mStatusText.equals(getString(R.string.no_track))) {
                        setTitleText(mService.getNowPlayingText());
                    }
                    currentTime = mService.getPosition();
                    String timestamp;
                    if (currentTime != -1) {
                        mSeekbar.setProgress(currentTime);
                        timestamp = TimeFormat.format(currentTime);
                    }
                    else {
                        mSeekbar.setProgress(0);
                        timestamp = "0:00";
                    }
                    setCurrentTimeText(timestamp);
                    currentTime = mService.getDuration();
                    if (currentTime != -1) {
                        timestamp = TimeFormat.format(currentTime);
                    }
                    else {
                        timestamp = "0:00";
                    }
                    setTotalTimeText(timestamp);
                    // Starts the once-a-second progress loop only when playing; it stops by itself
                    // when playback ends.
                    if (mService.isPlaying()) {
                        mSeekbar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    mSeekbar.setProgress(0);
                }
                mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // User drags seek the service only while this list is current, but the
                        // time label follows the drag either way.
                        if (fromUser && (mService != null)) {
                            if (isCurrentPlaylist()) {
                                mService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(mService.isPlaying());
            }
            else {
                mSeekbar.setEnabled(false);
                mSeekbar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn so they match the idle state.
                RecyclerView.Adapter adapter = mRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play or pause is visible; pause shows only while playing this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isCurrentPlaylist());
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (showPause) {
                mPlayButton.setVisibility(View.GONE);
            }
            else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (showPause) {
                mPauseButton.setVisibility(View.VISIBLE);
            }
            else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) { return; }
        Intent playIntent;

        switch (v.getId()) {

            case R.id.play:
                if (mService != null) {
                    mService.setPlaylist(mList);
                    mService.startPosition = 0;
                    playIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                    // Plays the list's current index, or index 0 without a list. setAutoPlay is
                    // not changed here, unlike in playTrack.
                    playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", (mList != null ? mList.getCurrentIndex() : 0));
                    playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (mService != null) {
                    playIntent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                    startService(playIntent);
                }
                break;

            case R.id.stop:
                if (mService != null) {
                    playIntent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(playIntent);
                }
                break;

            case R.id.prev:
                // When the service is not playing this list, previous and next only move mList's
                // own index and redraw the rows, without starting playback.
                if (isCurrentPlaylist()) {
                    playIntent = new Intent(mService.getPreviousAction(), null, this, mService.getClass());
                    startService(playIntent);
                }
                else if (mList != null) {
                    mList.previous();
                    RecyclerView.Adapter adapter = mRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isCurrentPlaylist()) {
                    playIntent = new Intent(mService.getNextAction(), null, this, mService.getClass());
                    startService(playIntent);
                }
                else if (mList != null) {
                    mList.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and shows a confirmation toast.
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
                Playlist.RepeatMode mode = getCurrentRepeatMode();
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
                break;

            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so restoreListPosition finds it after the
        // activity returns or is recreated.
        saveListPosition();
        mConfigChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        mConfigChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match the ones onCreate reads. The scroll offset is read from
        // the live dialog only while it is shown; otherwise no offset is written and onCreate
        // falls back to 0.
        if (mPendingItem != null) {
            outState.putParcelable("GettingTrackInfo", mPendingItem);
        }
        outState.putString("LastBad7Html", mLastBad);
        outState.putBoolean("ShowingTrackInfo", mShowingMediaInfo);
        if (mShowingMediaInfo && (mInfoView != null)) {
            View scroll = mInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                mMediaInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", mMediaInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mMediaInfoTitle);
        outState.putString("TrackInfoAlbum", mMediaInfoAlbum);
        outState.putString("TrackInfoArtist", mMediaInfoArtist);
        outState.putString("TrackInfoYear", mMediaInfoYear);
        outState.putString("TrackInfoShoutcast", mMediaInfoShoutcast);
        outState.putString("TrackInfoDescription", mMediaInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        outState.putString("StatusText", mStatusText);
    }

    /**
     * Applies player broadcasts to the controls. Every broadcast is ignored while the service is
     * playing another list, so this screen shows only its own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) { return; }
            if ("com.obneren.Mouh_Milano_2019.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.STATE");
                intent.getIntExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {

                    // Preparing already shows the pause button and zeroed progress, so the
                    // controls react before playback starts.
                    case Preparing:
                        if (mService != null) {
                            setTitleText(mService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (mSeekbar != null) {
                            mSeekbar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Stopped:
                        if (mSeekbar == null) {
                            mSeekbar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (mSeekbar != null) {
                            mSeekbar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, a real track title is blanked, while "no track" is left as it
                        // is.
                        if ((mStatusText != null) && !mStatusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Paused:
                        // Pause keeps the position on screen and blinks the time label until
                        // playback resumes or stops.
                        updatePlayPauseButtons(false);
                        if (mBlinker != null) {
                            mBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = mRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obneren.Mouh_Milano_2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekbar != null) {
                    int progress = intent.getIntExtra("com.obneren.Mouh_Milano_2019.extra.SEEK_POSITION", 0);
                    mSeekbar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }
            else if ("com.obneren.Mouh_Milano_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes "no track". When the service is stopped and a
                // real title is shown, the label is blanked instead, as the Stopped state does.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((mService != null) && (mService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((mStatusText != null) && !mStatusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            }
            else if ("com.obneren.Mouh_Milano_2019.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            }
            else if ("com.obneren.Mouh_Milano_2019.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obneren.Mouh_Milano_2019.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the service's playlist in line with a freshly loaded copy of the same list
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Keeps the service on the fresh copy of its list. When the service's list equals mList,
        // the index is kept. When it differs but is the same list, the current item is located in
        // the loaded copy: first the service's own index if it still points at the playing item,
        // then indexOf, then a URI match. For example, a playing item moved from index 3 to 5
        // gives the loaded copy index 5. A different list returns at once.
        if ((mService != null) && (loadedPlaylist != null)) {
            Playlist nowPlaying = mService.getPlaylist();
            if (nowPlaying != null) {
                Playlist.prepare();
                if (!nowPlaying.isEqualTo(mList)) {
                    if (!nowPlaying.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int newIndex = nowPlaying.getCurrentIndex();
                    if ((newIndex == -1) || !AudioItem.areSame(nowPlaying.getItem(newIndex), mService.getCurrentItem())) {
                        AudioItem current = mService.getCurrentItem();
                        if (current != null) {
                            newIndex = loadedPlaylist.indexOf(current);
                            if (newIndex == -1) {
                                newIndex = loadedPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(newIndex)) {
                        loadedPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The loaded copy takes over the service's playback state, so the rows show the
                // right playing indicator.
                loadedPlaylist.playbackState = mService.getState();
            }
            mService.setPlaylist(loadedPlaylist);
            mService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded lists replace mList, keep the
     * stored shuffle and repeat modes, reach the service, and refresh the rows and icons. A failed
     * load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean keepServicePlaylist;
            if ("com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before mList is replaced, because it compares the service's list with
                // the old mList; it also requires a service, so the later setPlaylist call has
                // one.
                keepServicePlaylist = (mService != null)
                        && ((mService.getPlaylist() == null) || mService.getPlaylist().isSameAs(mList));
                Playlist.RepeatMode currentRepeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Audio573533_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    mList = loadedPlaylist;
                    mList.repeatMode = currentRepeatMode;
                    mList.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(mList);
                    refreshAdapter();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());
                    // A loaded list is saved back at once; an expanded one is not, because the
                    // expand request already asked the manager to save it.
                    saveList();
                    if (keepServicePlaylist) {
                        mService.setPlaylist(mList);
                        mService.startPosition = 0;
                    }
                    updatePlayerControls();
                    if ((mService != null) && isCurrentPlaylist() && (mService.getState() == AudioService.PlaybackState.Paused)) {
                        if (mBlinker != null) {
                            mBlinker.start();
                        }
                    }
                }
            }
            else if ("com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                keepServicePlaylist = (mService != null)
                        && ((mService.getPlaylist() == null) || mService.getPlaylist().isSameAs(mList));
                Playlist.RepeatMode currentRepeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Audio573533_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    mList = loadedPlaylist;
                    mList.repeatMode = currentRepeatMode;
                    mList.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(mList);
                    refreshAdapter();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());
                    if (keepServicePlaylist) {
                        mService.setPlaylist(mList);
                        mService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to update
            }
            else if ("com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes anything: it ends the spinner.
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

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list, the ad is reloaded and the list brought up to date: an
        // EXPANDED status re-expands, and a SAVED status reloads a file up to 86400000 ms old.
        if (mPlaylistExpandable) {
            AdHelper.reload();
            PlaylistStatus status = Audio573533_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void hideRefreshAction() {
        // Clears the spinner and any stored request for one, so a later onCreateOptionsMenu does
        // not show it again.
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(mRefreshMenuItem, null);
        }
        mStartProgressWhenReady = false;
    }

    protected void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL shows the inactive colour and SHUFFLE the active one; any other mode resets
        // the drawable and tints it inactive.
        ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = mInactiveColor;
                    break;
                case SHUFFLE:
                    color = mActiveColor;
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    protected void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK gets its own drawable. ONE_TRACK and ALL_TRACKS end with the active colour,
        // and OFF with the inactive one.
        ImageView b = (ImageView)findViewById(R.id.indicator_repeat);
        if (b != null) {
            int color;
            switch (mode) {
                case OFF:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = mInactiveColor;
                    break;
                case ONE_TRACK:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = mActiveColor;
                    break;
                case ALL_TRACKS:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(DisplayUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = mActiveColor;
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    protected void showRefreshAction() {
        // Before the menu exists, the request is only recorded; onCreateOptionsMenu shows the
        // spinner once it finds the refresh item.
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(mRefreshMenuItem, R.layout.refresh_progress);
            mStartProgressWhenReady = false;
        }
        else {
            mStartProgressWhenReady = true;
        }
    }

    /**
     * Shuffling reorders mList at once and redraws the rows; turning shuffle off only changes the
     * mode. The service's list is shuffled separately only when it lacks the same tracks as mList,
     * so an instance the activity shares with the service is not shuffled twice. The mode is then
     * stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (mList != null) {
            mList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                mList.shuffle();
                RecyclerView.Adapter adapter = mRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicesList;
        if (mService != null) {
            servicesList = mService.getPlaylist();
        }
        else {
            servicesList = null;
        }
        if (servicesList != null) {
            servicesList.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((mList != null) ? !servicesList.hasSameTracks(mList) : true)) {
                servicesList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on mList, updates the icon, and stores it under
     * REPEAT_MODE, which getCurrentRepeatMode reads before anything else.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (mService != null) {
            mService.setRepeatMode(mode);
        }
        if (mList != null) {
            mList.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Publishes mList as the manager's current playlist, then starts a SAVE request for the same
     * file loadPlaylist reads.
     */
    public void saveList() {
        Intent savePlaylistIntent = new Intent(
                "com.exampledev.Mouh_Milano_2019.Audio573533.PlaylistManager.action.SAVE",
                null, this, Audio573533_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.exampledev.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573533_playlist.json");
        Audio573533_PlaylistManager.setCurrentPlaylist(mList);
        startService(savePlaylistIntent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (mPlaylistExpandable && !Audio573533_PlaylistManager.isSavingOrExpanding(this)) {
            saveList();
        }
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
        // The player and cache connections were bound together in onStart, so they are unbound
        // together; checking mServiceBinding also releases a bind that has not connected yet.
        if (mServiceBound || mServiceBinding) {
            unbindService(mPlayerConnection);
            unbindService(mCacheConnection);
            mCacheBound = false;
            mServiceBound = false;
            mServiceBinding = false;
        }
        if (mAudioServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again; this also ends the
        // progress loop, which stops once mSeekbar is null.
        mTitleView = null;
        mSeekbar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch here keeps a late result from showing a dialog on a destroyed
        // activity.
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        mPendingItem = null;
        mService = null;
        super.onDestroy();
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
        return getString(R.string.Audio573533_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 derives the active colour from the toolbar theme; any other value is used as given. The
     * inactive colour is derived from the active one through the theme, or equals it when no theme
     * is found. Play, pause, previous, next and the text use the active colour, while shuffle and
     * repeat start inactive until their update methods run.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                mActiveColor = DisplayUtils.getActiveColor(DisplayUtils.themedContext(this, resId));
            }
        }
        else {
            mActiveColor = color;
        }
        mInactiveColor = mActiveColor;
        int resId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            mInactiveColor = DisplayUtils.getInactiveColor(DisplayUtils.themedContext(this, resId), mActiveColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(mActiveColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(mActiveColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(mInactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(mActiveColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int defaultBackgroundColor, int actionBarColor) {
        // A default background of -1 leaves the bar colour unchanged; actionBarColor is passed on,
        // where -1 means derive from the theme.
        if (defaultBackgroundColor != -1) {
            mToolbarColor = defaultBackgroundColor;
            LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(mToolbarColor);
            }
        }
        applyThemeColors(actionBarColor);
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
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return activityChecker.isReachable(this, "material");
    }

    // Reconciles cache entries of the list with the files on disk and the player state
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Set by mCacheConnection before execute. The task reads the activity's list and services
         * through it from the background thread.
         */
        Audio573533 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Returns whether any cache entry changed. With a bound player it also reconciles
            // playback states; without one it only checks downloaded files. Each loop checks
            // isCancelled, so onStop's cancel ends it early.
            Playlist playlist = activity.mList;
            boolean changed = false;
            if ((playlist != null) && (activity.mCacheService != null)) {
                boolean cacheReadable = NetworkPolicy.canUseCache();
                boolean downloadAllowed = NetworkPolicy.canDownload();
                if (activity.mService != null) {
                    boolean isCurrentList = activity.mList.isSameAs(activity.mService.getPlaylist());
                    // When this list is not the one playing, AudioItem.empty() is compared instead
                    // of a real item, which keeps the current-track rules below from applying.
                    AudioItem currentMediaItem = (isCurrentList ? activity.mService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.mList.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.mList.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.sameAs(currentMediaItem);
                        if (activity.mCacheService.containsKey(uri)) {
                            CacheItem cItem = activity.mCacheService.getCacheItem(uri);
                            // A pinned entry whose file is gone, or whose cache cannot be read
                            // now, is marked not cached. A downloaded entry that is not pinned is
                            // marked cached when its file exists and reset to NONE otherwise.
                            if (cItem.pinned) {
                                if (!(cacheReadable && activity.isCachedFileAvailable(cItem.path))) {
                                    activity.mCacheService.setCached(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheReadable && activity.isCachedFileAvailable(cItem.path)) {
                                    activity.mCacheService.setCached(uri, true);
                                }
                                else {
                                    activity.mCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cItem.state;
                            // Queued downloads resume only when the network policy allows
                            // downloading, and only for cacheable tracks that are not live
                            // streams.
                            if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    activity.mCacheService.download(item.uri);
                                }
                            }
                            else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!isCurrentList || !isCurrentTrack)) {
                                activity.mCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The playing track's entry follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. When the service is neither, the
                        // entry is left as it is.
                        if (isCurrentList && isCurrentTrack) {
                            CacheItem.CacheState newState;
                            if (activity.mService.isPlaying()) {
                                if (activity.mService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!activity.mService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.mCacheService.setState(uri, newState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a player, pinned entries with readable files and entries not in
                    // DOWNLOADED state are skipped; only the file checks run.
                    int trackCount = activity.mList.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = activity.mList.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.uri;
                        if (activity.mCacheService.containsKey(uri)) {
                            CacheItem cItem = activity.mCacheService.getCacheItem(uri);
                            if (cItem.pinned) {
                                if (cacheReadable && activity.isCachedFileAvailable(cItem.path)) {
                                    continue;
                                }
                                activity.mCacheService.setCached(uri, false);
                            }
                            else {
                                if (cItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheReadable && activity.isCachedFileAvailable(cItem.path)) {
                                    activity.mCacheService.setCached(uri, true);
                                }
                                else {
                                    activity.mCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground decides whether the rows are redrawn; a cancelled
            // task or a missing list view skips it.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated &&
                    (activity.mRecycler != null)) {
                RecyclerView.Adapter adapter = activity.mRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
