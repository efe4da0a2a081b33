/*
 * Android screen that lists one playlist of audio tracks and drives playback through a bound
 * AudioService, while AudioCacheService handles downloads and a playlist manager service loads,
 * expands and saves the list. The playlist is either built at once from resource arrays or
 * requested from the manager, whose results arrive as local broadcasts on PlaylistManagerReceiver
 * and are handed to the service by adoptPlaylist. Player broadcasts and a once-a-second poll keep
 * the seek bar, times, title and play/pause buttons current, but only while the service is playing
 * this same playlist. Row taps play tracks, and row context menus show track info, set sounds
 * after permission checks, share, and manage cached copies. onStart binds both services and
 * registers three receivers, and onStop undoes all of it, so service references are null until a
 * connection completes.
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
 * Receives ItemAdapter's row taps and context-menu requests; the position passed back is used
 * directly as an index into playlist, as playTrackAt and the context handlers show.
 */
public class Audio573539 extends AndromoActivity implements View.OnClickListener,
		ItemAdapter.ItemClickListener, ItemAdapter.ContextMenuCreator {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable hands it this activity and a fixed argument to
	 * decide whether the parent screen can be reached.
	 */
	private static ParentAccessChecker parentAccess = new ParentAccessChecker();

	/**
	 * -1 means not looked up yet; onCreate fills it once from AppDetails, and both share paths use
	 * it to name the app when no track text is available.
	 */
	int appNameResId = -1;
	/**
	 * Last default swatch colour from onToolbarSwatchReady, painted behind the music controls; it
	 * is only assigned when that callback gets something other than -1.
	 */
	private int swatchColor;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by playerConnection once binding completes and cleared in onDestroy; playback paths test
	 * it for null first, because taps and broadcasts can arrive before the connection exists.
	 */
	private AudioService audioService;
	/**
	 * Becomes true only in onServiceConnected. bindRequested, declared below, marks that
	 * bindService was already called, so onStart does not bind a second time while the first
	 * connection is pending.
	 */
	private boolean serviceBound = false;

	/**
	 * Filled by cacheConnection; the cache-related context actions fall back to sending intents to
	 * AudioCacheService while this is still null.
	 */
	private AudioCacheService cacheService;

	protected RecyclerView trackList;
	private MenuItem refreshItem;

	/**
	 * When true, refreshPlaylistAdapter or the player connection starts track 0; onCreate resets
	 * it to false on every creation.
	 */
	private boolean autoPlayPending;
	/**
	 * Keeps the refresh action in the options menu; true only for playlists that go through the
	 * manager, and carried across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Decided by Playlist.isExpandable from the track type and file arrays; when true the playlist
	 * is loaded, saved and refreshed through the manager service instead of being built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * start the spinner once refreshItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Running cache reconciliation pass, started by cacheConnection and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Mirror of the text last written by setTitleText; compared with the no_track string to decide
	 * whether newer player text may replace it, and saved across recreation.
	 */
	private String statusText;

	private Playlist playlist;
	/**
	 * -1 means nothing pending. The code field holds 1, 2 or 3 for ringtone, notification or
	 * alarm; the type field actually carries the list position of the chosen track, which
	 * setItemAsSound receives as its position argument.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	protected LinearLayoutManager layoutManager;

	/**
	 * Starting tints only: applyToolbarColors, called at the end of onCreate and again from
	 * onToolbarSwatchReady, replaces both. activeColor tints the transport buttons and times,
	 * inactiveColor the shuffle and repeat indicators when they are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	private TextView titleView;
	private CacheRequest cacheRequest;

	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
	 * means none, and whichever of refreshPlaylistAdapter or the player connection acts on it
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean alarmEnabled = true;

	/**
	 * True while the track info dialog is showing; cleared by that dialog's OK and cancel
	 * listeners and saved so a recreated activity knows it was open.
	 */
	boolean showingTrackInfo;

	/**
	 * URI of the last live stream whose info query failed with code -1 or -3; isDifferentFromLast
	 * compares against it so that stream is not queried again.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog; reset to 0 whenever freshly fetched info is shown.
	 */
	int infoScrollY;
	/**
	 * Values shown by the info dialog, filled by the local tag callback or by fillStreamInfo; a
	 * null or empty value hides that section of the dialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private View infoView;
	/**
	 * Track whose info is being fetched; non-null only while the progress dialog is working, and
	 * saved so a recreated activity can tell a fetch was under way.
	 */
	AudioItem trackInfoItem;

	/**
	 * Feature switches checked both when a row's context menu is built and when its items are
	 * handled; all start true and no method here changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Running info fetch, one of MediaLoader, AssetFetchTask or FileInfoTask; cancelled when the
	 * progress dialog is cancelled or the activity is destroyed.
	 */
	InfoTask infoTask;

	private boolean cacheBound;
	private boolean bindRequested = false;
	/**
	 * Visibility the blinker applies to the current-time view on its next tick; it flips each
	 * time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread's looper; used to move dialog and
	 * toast changes out of info callbacks.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with this activity and a fixed argument.
		return parentAccess.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screen class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio573539_activity_title);
	}

	/**
	 * Empty body without a super call, so nothing runs when the user leaves the screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the three receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio573539_activity_title);

		// Fills the music_controls stub with the controls layout, so the play, pause, skip,
		// shuffle and repeat buttons looked up below can exist.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Every control is optional in the layout; only those found get this activity as click
		// listener, and onClick tells them apart by view id.
		if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Used without a null check here and in later methods; its adapter is attached later by
		// refreshPlaylistAdapter.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Looked up once; after recreation the field is -1 again, so this runs on every creation.
		if (appNameResId == -1) {
			appNameResId = AppDetails.getAppNameId(this);
		}

		// True when the info dialog was open or a fetch was running before recreation; it lowers
		// the playlist age limit below to 0.
		boolean hasTrackInfoDialog = false;

		if (savedInstanceState != null) {
			// The activity has been destroyed and recreated.
			hasTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hasTrackInfoDialog;
			// Keys must match exactly those written by onSaveInstanceState, or the value silently
			// comes back null, false or 0.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still under way counts as an open info dialog for the playlist load below.
			if (trackInfoItem != null) { hasTrackInfoDialog = true; }
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back at once rather than waiting for the player service to
			// report.
			if (statusText != null) { setTitleText(statusText); }
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Only a fresh launch reads the auto-play extra; after recreation the same intent still
		// carries it, and reading it again would replay the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// First branch: the manager is idle, so this activity decides how to obtain the playlist.
		// Else branch: the manager is already loading or expanding, and its broadcast will deliver
		// the playlist to playlistReceiver.
		if (! Audio573539_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio573539_track_types, R.array.Audio573539_track_files);
			// The age limit passed to the manager is 86400000 ms, which is 24 hours, or 0 when the
			// info dialog was open or being fetched.
			if (playlistExpandable) {
				// Playlist can be expanded asynchronously.
				needRefreshAction = true;

				// Load playlist asynchronously. If we are viewing track info, do not refresh from
				// the server.
				loadPlaylist(!showingTrackInfo && !hasTrackInfoDialog ? 86400000L : 0L);
			} else {
				// Playlist can be created synchronously.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same id string that expandPlaylist assigns. The resource arrays, shuffle and
				// repeat modes from preferences, and this class name are set before build, and the
				// result is attached to the list at once.
				expander.id = "Audio573539/playlist_10";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio573539_track_files, R.array.Audio573539_track_titles,
						R.array.Audio573539_track_descriptions, R.array.Audio573539_track_types);
				resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceExpander.shuffleMode = this.getShuffleMode();
				resourceExpander.repeatMode = this.getRepeatMode();
				resourceExpander.activityClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Only a fresh launch computes these flags here; after recreation they were restored
			// from the bundle above.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio573539_track_types, R.array.Audio573539_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the spinner for an expansion already running; if the menu isn't built yet,
			// showRefreshSpinner defers it.
			if (Audio573539_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is only recorded here.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take its colours from the toolbar theme;
		// onToolbarSwatchReady repaints later with a real colour.
		applyToolbarColors(-1);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read anew on every start, so a preference change takes effect when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds both services once per start; bindRequested stops a second bind while the first is
		// pending, and onStop clears the flags. The cache service is also started, so it keeps
		// running after onStop unbinds.
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.obneren.Mouh_Milano_2019.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			startService(new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.START", null, this, AudioCacheService.class));
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if onStop released the previous one,
		// keeping one registration of each.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obneren.Mouh_Milano_2019.broadcast.STATE_CHANGED");
			filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.POSITION_CHANGED");
			filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.TRACK_CHANGED");
			filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obneren.Mouh_Milano_2019.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the player connects, audioService is null and the controls show the idle state.
		updatePlayerUi();
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Stores the first fully visible row and the playlist's position in activity preferences,
		// so restoreListScroll can return there.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags that the activity is being recreated for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-driven playlists are refreshed on return: an EXPANDED status starts a new
		// expansion and a SAVED one a load accepting a copy up to 24 hours old; other statuses
		// leave the list alone.
		if (playlistExpandable) {
			AdHelper.reload();
			PlaylistStatus status = Audio573539_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Expandable lists are saved unless the manager is already saving them.
		if (playlistExpandable) {
			if (!Audio573539_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancelled before unbinding, so its loop stops at the next isCancelled check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both connections are released together, and all three flags reset so the next onStart
		// binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes setTitleText and updatePlayerUi look them up again after
		// a restart; a null titleView also lets updatePlayerUi replace the title with the
		// service's now-playing text.
		titleView = null;
		seekBar = null;

		// The menu item keeps no spinner after stop.
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int primaryColor) {
		// -1 means no default swatch, so the controls background stays as it was, but the primary
		// colour is still applied to the control tints.
		if (defaultColor != -1) {
			swatchColor = defaultColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(primaryColor);
	}


	@Override
	public void onDestroy()
	{
		// Stops any info fetch so its callback does not reach a destroyed activity's dialogs.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		// Drops the service reference; playerConnection sets it again if a new connection is made.
		audioService = null;
		super.onDestroy();
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Same ad container as onCreate uses.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		// Managed dialog ids: 2 is the track info view, 3 the spinner shown while info is fetched.
		// Contents are set in onPrepareDialog, which runs on every showDialog.
		switch (id) {
			case 2:
				// Track info.
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in infoView so onPrepareDialog and onSaveInstanceState can reach its fields
				// and scroll view.
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Both ways of closing clear showingTrackInfo, so the dialog is
								// not saved as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner stops the fetch and drops the item; removeDialog discards
				// dialog 3 so it is built again next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Set track info dialog (if used).
		if (id == 2 && showingTrackInfo && infoView != null) {
			// Every section follows one rule: a non-empty value shows its heading, divider and
			// text, while null or empty hides all three. Only the title always shows, falling back
			// to track_has_no_title.
			TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				String title = trackTitle;
				if (title == null || title.length() == 0) {
					title = getString(R.string.track_has_no_title);
				}
				titleTextView.setText(title);
			}

			View artistHeading = infoView.findViewById(R.id.artist_heading);
			View artistLine = infoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
				if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
				if (artistTextView != null) {
					artistTextView.setText(trackArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
				if (artistLine != null) { artistLine.setVisibility(View.GONE); }
				if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
			}

			View albumHeading = infoView.findViewById(R.id.album_heading);
			View albumLine = infoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
				if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
				if (albumTextView != null) {
					albumTextView.setText(trackAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
				if (albumLine != null) { albumLine.setVisibility(View.GONE); }
				if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
			}

			View yearHeading = infoView.findViewById(R.id.year_heading);
			View yearLine = infoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
				if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
				if (yearTextView != null) {
					yearTextView.setText(trackYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
				if (yearLine != null) { yearLine.setVisibility(View.GONE); }
				if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
			}

			View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
				if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
				if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
				if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
			}

			View descriptionHeading = infoView.findViewById(R.id.description_heading);
			View descriptionLine = infoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
				if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					// The saved offset is applied in a posted runnable so it runs after the
					// dialog's views are laid out; infoScrollY is read when the runnable runs, not
					// now.
					ScrollView scrollView =
							(ScrollView) infoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						final ScrollView scrollView_f = scrollView;
						scrollView_f.post(new Runnable() {
							public void run() {
								scrollView_f.scrollTo(0, Audio573539.this.infoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
				if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
				if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
			}
		} else if (id == 3) {
			// Dialog 3 triggers the actual fetch: live streams are queried through MediaLoader,
			// other tracks have their tags read by AssetFetchTask or FileInfoTask. Every path ends
			// by removing dialog 3 and showing either dialog 2 or an error toast.
			AudioItem ai = trackInfoItem;
			if (ai != null) {
				if (ai.trackType.isLiveStream()) {
					// A null URI, or one equal to lastBadHtml, skips the network query.
					if (isDifferentFromLast(ai.uri)) {
						trackInfoItem = ai;
						MediaLoader.LoadListener infoListener = new MediaLoader.LoadListener() {
							public void onLoaded(ListenerStats stats) {
								showTrackInfo(ai, stats);
							}

							public void onError(String uri, int errorCode) {
								// Clearing both fields ends the fetch before the toast and the
								// dialog removal.
								trackInfoItem = null;
								infoTask = null;
								// A stream without a status page (-1 or -3) is remembered and not
								// queried again; a passing failure is not.
								if (errorCode == -3 || errorCode == -1) {
									lastBadHtml = uri;
								}

								showToast(getString(R.string.error_getting_track_info));
								removeDialog(3);
							}
						};
						// Kept in infoTask so cancelling dialog 3 or destroying the activity can
						// cancel it.
						MediaLoader mediaLoader = new MediaLoader(infoListener);
						infoTask = mediaLoader;
						mediaLoader.execute(ai.uri);
					} else {
						// This URL has already failed once; show what is known without retrying.
						showTrackInfo(ai, ListenerStats.empty());
					}
				} else {
					trackInfoItem = ai;
					// The audio file is on the device; read its info locally.
					InfoTask.InfoResponseReceiver infoListener = new InfoTask.InfoResponseReceiver() {
						// Runs once the tags are read and swaps dialog 3 for dialog 2.
						public void onTrackInfoReceived(String title, String album, String artist, String year) {
							trackInfoItem = null;
							infoTask = null;

							// An empty title tag falls back to the item's title, and the
							// description is the item's; shoutcast stays empty for local files.
							trackTitle = title != null && title.length() > 0 ? title : ai.title;
							trackArtist = artist;
							trackAlbum = album;
							trackYear = year;
							trackShoutcast = "";
							trackDescription = ai.description;
							infoScrollY = 0;
							showingTrackInfo = true;
							removeDialog(3);
							showDialog(2);
						}
					};

					// Assets are opened through the asset manager with the playlist's folder as
					// prefix when set: a folder of "audio" and a URI of "song.mp3" open
					// "audio/song.mp3".
					if (ai.isAsset()) {
						AssetFetchTask getAssetInfoTask = new AssetFetchTask(infoListener);
						infoTask = getAssetInfoTask;
						try {
							String path = ai.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							getAssetInfoTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// On failure the fetch is abandoned, and the dialog removal and toast
							// are posted to uiHandler, so they run after onPrepareDialog returns.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										showToast(getString(R.string.error_getting_track_info));
									}
								});
							}
						}
					} else {
						// Any other non-stream track's URI is handed to FileInfoTask.
						FileInfoTask getFileInfoTask = new FileInfoTask(infoListener);
						infoTask = getFileInfoTask;
						getFileInfoTask.execute(ai.uri);
					}
				}
			} else {
				// No item to fetch: dialog 3 is removed again and an error toast shown.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						public void run() {
							removeDialog(3);
							showToast(getString(R.string.error_getting_track_info));
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the options menu from XML.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share item is forced onto the toolbar with its own icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			// Configure the share menu item.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only when the refresh action applies; a spinner requested earlier,
		// while refreshItem was null, starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Always answers with the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				// Stop is sent as an intent to the service's own stop action, so it needs the
				// bound service to know the action name.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.repeat_mode_off:
				// Repeat items act only when a playlist exists; without one they go to the
				// superclass handler.
				if (playlist != null){
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null){
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null){
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on: {
				// Shuffle items apply even without a playlist, since setShuffleMode also updates
				// the service's playlist and the saved preference.
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.refresh:
				// Saves the scroll row first, because the expanded playlist is later attached
				// through refreshPlaylistAdapter, which reads it back.
				saveListState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// Share text comes, in order, from the service's now-playing text (unless it reads
				// no_track) plus a shareable track URI, else from this playlist's current item,
				// else from the app name.
				String detailText = "";

				if (audioService != null && audioService.hasTrack()) {
					String statusText = audioService.getNowPlayingText();
					if (statusText != null && statusText.length() > 0 &&
							! statusText.equals(this.getString(R.string.no_track))) {
						detailText = this.getString(R.string.listening_to, statusText);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.hasShareableUri()) {
						if (detailText.length() > 0) {
							detailText += " ";
						}
						detailText += ai.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					detailText = buildListeningText(playlist.getCurrentItem());
				}
				if (detailText.length() == 0) {
					String appName = AppDetails.getAppName(this, this.appNameResId);
					detailText = getString(R.string.listening_to, appName);
				}

				// Pass the detail text to the share activity.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, detailText);
				startActivity(shareIntent);
				handled = true;
				break;
		}

		if (! handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries matching the current modes each time the menu opens; any
		// repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = shuffleSubMenu.findItem(id);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = repeatSubMenu.findItem(id);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Writes the keys that onCreate reads back. The info item is stored only while a fetch is
		// running, so its absence on restore means none was.
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Scroll is captured only while the info dialog is open; otherwise the key is missing and
		// onCreate falls back to 0.
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		// Request code 50 is the return from the write-settings screen opened by
		// requestSettingsPermission. If writing is now allowed the stored request continues to the
		// storage permission step; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 come from requestStoragePermissionAndSet and pick ringtone,
		// notification or alarm, while pendingRequestType holds the track position. An empty
		// result array counts as refusal, and the pending pair is cleared whatever the outcome.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	public void onClick(View view) {
		if (view == null) { return; }
		int id = view.getId();
		// Play hands this playlist to the service and starts at its current index, or 0 without a
		// playlist, from the beginning of the track.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service only when it is playing this playlist;
			// otherwise they just move this playlist's cursor and redraw the rows, without
			// starting playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle, announcing the new mode in a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new mode.
			switch (getRepeatMode()) {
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
	}

	/**
	 * When the service is missing or on another playlist, the controls reset to 0:00 and the
	 * no_track title. Otherwise the seek bar range is the service's duration and its progress the
	 * current position, and while playing a progress update is scheduled a second later.
	 */
	private void updatePlayerUi() {
		// Looked up on every call because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || ! isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopTitleBlink();

				// Refresh adapter.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only if no title view is cached or it
					// shows no_track, so a message such as a player error stays visible.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					// A position or duration of -1 is shown as 0:00.
					if (currentPosition == -1) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						// The Runnable is a way of queueing up something to do in the future.
						// Here, it means update the UI about once a second as long as the song is playing
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on each call; it seeks only for user drags and only
				// while the service still plays this playlist, but always updates the time text.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) { /*intentionally blank*/ }
					public void onStartTrackingTouch(SeekBar seekBar) { /*intentionally blank*/ }
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (Audio573539.this.isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when wantPlayer is true and the service
	 * is on this playlist. Buttons not found earlier are looked up again.
	 */
	private void updatePlayPauseButtons(boolean wantPlayer) {
		boolean isPlaying = wantPlayer && isPlayingThisPlaylist();
		if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Called by ItemAdapter when a track is clicked.
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; any other row plays at once.
		if (position < 0) { return; }

		playTrackAt(position);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	// Context menu creation.
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		// Each item's id is the row position and its group id the action, which is how
		// onContextItemSelected knows what to do and to which track. An invalid position leaves
		// the menu empty.
		if (playlist == null || ! playlist.isValidIndex(position)) { return; }

		AudioItem ai = playlist.getItem(position);
		if (ai != null) {
			menu.setHeaderTitle(ai.title);
			menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony; hasTelephony counts a missing telephony service
		// as present.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	// Context menu handler.
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id carries the row position given when the menu was built; -1 goes straight to
		// the superclass.
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		Intent intent = null;
		switch (groupId) {
			// Remembers the item and opens the spinner dialog; onPrepareDialog for id 3 then
			// starts the fetch.
			case MENU_GROUP_INFO:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						trackInfoItem = ai;
						showDialog(3);
					}
				}
				break;
			case MENU_GROUP_RINGTONE:
				// Setting a sound needs write-settings permission first, then storage permission;
				// the codes 1, 2 and 3 travel through both steps to select the sound type.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(1, position);
					} else {
						requestSettingsPermission(1, position);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(2, position);
					} else {
						requestSettingsPermission(2, position);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(3, position);
					} else {
						requestSettingsPermission(3, position);
					}
				}
				break;
			case MENU_GROUP_SHARE:
				// Shares a text built from the row's item; buildListeningText formats it with the
				// listening_to string.
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							String detailText = buildListeningText(ai);
							if (detailText.length() == 0) {
								String appName = AppDetails.getAppName(this, appNameResId);
								detailText = getString(R.string.listening_to, appName);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, detailText);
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
			// Downloads the track and gives the cache service a PendingIntent that plays it once
			// ready; live streams and items that are not cacheable are skipped.
			case 11:
				// Cache the track and play it when ready.
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null && ai.isCacheable() && ! ai.trackType.isLiveStream()) {

						final int requestCode = RequestCodes.next();

						final Playlist current = playlist;
						final String title = ai.title;

						// The play request carries what the service needs to find the track
						// without this activity: index, playlist id, the manager's preference
						// name, the title when non-empty, and a PendingIntent that reloads the
						// saved playlist file.
						Intent playIntent = new Intent("com.obneren.Mouh_Milano_2019.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
						if (current != null) {
							playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_ID", current.id);
						}
						playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_MANAGER_PREFIX",
								Audio573539_PlaylistManager.getPrefsName());
						if (title != null && ! title.isEmpty()) {
							playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TITLE", title);
						}
						Intent loadIntent = Audio573539_PlaylistManager.createLoadIntent(
								this, "Audio573539_playlist.json");
						playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingPlayIntent = PendingIntent.getService(
								this, requestCode, playIntent, 0);

						if (pendingPlayIntent != null) {
							if (cacheService != null) {
								cacheService.download(ai.uri, false, true, pendingPlayIntent);
							} else {
								// The cache service is not connected; start the download through an intent.
								intent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", ai.uri);
								intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY", true);
								intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(intent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a plain download without autoplay, directly when the cache service is bound
			// or through a DOWNLOAD intent otherwise.
			case 12:
				// Download the track into the cache.
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null && ai.isCacheable() && ! ai.trackType.isLiveStream()) {
						if (cacheService == null) {
							intent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", ai.uri);
							intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.download(ai.uri);
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service; without it nothing happens.
			case 13:
				// Stop caching the track.
				if (playlist != null && cacheService != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						cacheService.cancelDownload(ai.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Both play the row immediately, the same as a tap.
				playTrackAt(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the service's current track on this same
			// playlist; auto-play is switched off first.
			case 16:
				// Pause.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Stop.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the current track the player seeks to 0 and the cache's saved position is reset;
			// for any other track only the cache position is reset, which needs the cache service.
			// Rows redraw only if something changed.
			case 18:
				// Back to the beginning of the track.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.uriAt(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.uriAt(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the track from the cache.
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						// Same bound or unbound split as the download cases.
						if (cacheService == null) {
							intent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", ai.uri);
							startService(intent);
						} else {
							cacheService.deleteItem(ai.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * True when no TelephonyManager is available or the device reports any phone type; only
	 * PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
	 * and for ringtones a telephony device, with a toast for each failure. Only then is
	 * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setItemAsSound(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem ai = null;
				if (playlist.isValidIndex(position)) {
					ai = playlist.getItem(position);
				}
				if (ai != null) {
					if (ai.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent getRingtoneIntent = new Intent(this, SetRingtoneService.class);
						getRingtoneIntent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.AUDIO_ITEM", ai);
						getRingtoneIntent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						getRingtoneIntent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(getRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the request first, since the system's answer returns later through
	 * onRequestPermissionsResult. With permission already granted the sound is set at once and the
	 * pending pair cleared; otherwise permission is requested, preceded by an explanation when the
	 * platform asks for one.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int type) {
		pendingRequestCode = requestCode;
		pendingRequestType = type;
		int hasPermission =
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowRationale) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Both buttons share this listener, so which tells OK from Cancel;
								// anything but OK drops the pending request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio573539.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setItemAsSound(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(type, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the user to open the system write-settings screen for this package; the answer returns
	 * to onActivityResult under request code 50, with the pending pair kept until then.
	 */
	private void requestSettingsPermission(int requestCode, int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.obneren.Mouh_Milano_2019"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		boolean result;
		// Before API 23 writing system settings needs no runtime grant, so the answer is always
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	private boolean isPlayingThisPlaylist() {
		// Whether the service's current playlist is this activity's playlist.
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * False for a null URI or one equal to lastBadHtml; while lastBadHtml is null, any non-null
	 * URI counts as different.
	 */
	private boolean isDifferentFromLast(String uri) {
		return uri != null && ! uri.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once and posts the dialog swap to uiHandler, where dialog 3 is
	 * replaced by dialog 2 filled with the stream's info.
	 */
	void showTrackInfo(final AudioItem ai, final ListenerStats stats) {
		infoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					fillStreamInfo(ai, stats);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLast(ai.uri);
				}
			});
		}
	}

	/**
	 * With stats, the stream's own title is appended after a blank line, so "Radio" with stream
	 * title "Song" reads "Radio", an empty line, then "Song"; the shoutcast section lists status,
	 * listeners, peak, maximum and bitrate, one per line. Without stats only the item title shows,
	 * and artist, album and year are always blank for streams.
	 */
	private void fillStreamInfo(AudioItem ai, ListenerStats stats) {
		String shoutcastText;
		if (stats != null && stats != ListenerStats.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackTitle = stats.getTitle().length() > 0
					? ai.title + lineSeparator + lineSeparator + stats.getTitle()
					: ai.title;
			// A status of 0 reads as offline, any other value as online.
			shoutcastText = new StringBuilder()
					.append(getString(stats.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(stats.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(stats.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(stats.bitrate))).toString();
		} else {
			trackTitle = ai.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = ai.description;
	}

	/**
	 * Applies the mode to this playlist, reshuffling it and redrawing rows when turning shuffle
	 * on, then to the service's playlist, which is shuffled separately only if it does not hold
	 * the same tracks. The mode is saved under PLAYLIST_MODE, which getShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu callers pass null, so only the toolbar toggle shows a toast.
		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * Pushes the mode to the service and this playlist, recolours the icon and saves it under
	 * REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * Shuffle keeps the current drawable and tints it active; sequential and any other mode show
	 * the plain shuffle drawable tinted inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable
	 * and differ only by inactive versus active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(DisplayUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reuses one Toast, created on first use, changing its text each time; null or empty messages
	 * are ignored.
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
	 * Stops the pause blinker and makes the time visible again, since the blinker may have left it
	 * invisible.
	 */
	private void stopTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so
	 * playback started from another list does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! isPlayingThisPlaylist()) { return; }

			if ("com.obneren.Mouh_Milano_2019.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.STATE");
				intent.getIntExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState) {
					// Preparing shows the new title and the pause button with progress reset;
					// Stopped resets progress and blanks the title unless it already reads
					// no_track; Playing resyncs everything, which schedules progress updates;
					// Paused starts the blink.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) { blinker.start(); }
						break;
					default:
						break;
				}

				// Refresh adapter.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obneren.Mouh_Milano_2019.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar and time to the position reported by the service, 0 if the extra
				// is absent.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.obneren.Mouh_Milano_2019.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
			} else if ("com.obneren.Mouh_Milano_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While the service is stopped and the title shows
				// something other than no_track, the title is blanked instead.
				String text = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTitleText(text);
			} else if ("com.obneren.Mouh_Milano_2019.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.obneren.Mouh_Milano_2019.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing one leaves it unchanged.
				String message = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.obneren.Mouh_Milano_2019.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both swap in the manager's current playlist with the present repeat and
	 * shuffle modes, reconcile it with the service and rebuild the list. LOADED also saves it and
	 * refreshes the player controls, while EXPANDED hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced: true when the service has no playlist or
				// is on the old one, which decides whether the service is given the new list
				// below.
				boolean isPlayingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// Read before the swap, so the new playlist inherits the current modes rather than
				// whatever the manager stored.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio573539_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Saving right after a load keeps the manager's copy in step with the modes
					// just applied.
					savePlaylist();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();
					// If playback of this list is paused, the time blink resumes on the new list.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) { blinker.start(); }
					}
				}

			} else if ("com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Doesn't exist. Expand it.
				expandPlaylist();
			} else if ("com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio573539_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshSpinner();

			} else if ("com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, stopping the refresh spinner; valueOf throws
				// for an unknown status name.
				String statusStr = intent.getStringExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's per-track records into line with the files
	 * on disk and the player's state, and reports whether anything changed. The activity field
	 * must be set before execute, because the pass reads that activity's playlist and services.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio573539 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// If the cache is not readable, every file check below fails, so pinned items lose
				// their cached mark and downloaded ones drop to NONE.
				boolean cacheReadable = NetworkPolicy.canUseCache();
				boolean downloadAllowed = NetworkPolicy.canDownload();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service plays another list, AudioItem.empty() is used so no row
					// matches as playing.
					AudioItem playingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n && ! this.isCancelled(); ++i) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							boolean isPlayingThisItem = ai.sameAs(playingItem);
							if (activity.cacheService.containsKey(uri)) {
								CacheItem ci = activity.cacheService.getCacheItem(uri);
								// A pinned item stays marked cached only while its cache file
								// exists; a downloaded item is marked cached if its file exists
								// and reset to NONE if not. Example: a DOWNLOADED record whose
								// file was deleted becomes NONE and changed turns true.
								if (ci.pinned) {
									// Don't show as pinned unless it is still in the cache.
									boolean inCache = cacheReadable && activity.cacheService != null &&
											ci.path != null &&
											ci.path.length() > 0 &&
											new File(activity.cacheService.getCacheFilePath(ci.path)).exists();
									if (! inCache) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean inCache = cacheReadable && activity.cacheService != null &&
											ci.path != null &&
											ci.path.length() > 0 &&
											new File(activity.cacheService.getCacheFilePath(ci.path)).exists();
									if (inCache) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// QUEUED downloads restart when NetworkPolicy allows downloading;
								// PLAYING or STREAMING records for anything but the service's
								// current item become STOPPED.
								CacheItem.CacheState state = ci.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									// Resume queued downloads.
									if (ai.isCacheable() && ! ai.trackType.isLiveStream()) {
										activity.cacheService.download(ai.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Items marked as playing that are no longer playing are stopped.
									if (! (isPlayingThisPlaylist && isPlayingThisItem) ) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// Restore the state of the item being played.
							if (isPlayingThisPlaylist && isPlayingThisItem) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState state =
											activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.cacheService.setState(uri, state);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the file checks run.
					int n = activity.playlist.size();
					for (int i = 0; i < n  && ! isCancelled(); ++i) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							if (activity.cacheService.containsKey(uri)) {
								CacheItem ci = activity.cacheService.getCacheItem(uri);
								if (ci.pinned) {
									boolean inCache = cacheReadable && activity.cacheService != null &&
											ci.path != null && ci.path.length() > 0 &&
											new File(activity.cacheService.getCacheFilePath(ci.path)).exists();
									if (! inCache) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean inCache = cacheReadable && activity.cacheService != null &&
											ci.path != null && ci.path.length() > 0 &&
											new File(activity.cacheService.getCacheFilePath(ci.path)).exists();
									if (inCache) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only if the pass changed something and was not cancelled.
			Boolean changed = (Boolean) result;
			if (! this.isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Hands newPlaylist to the service. If the service already holds a playlist that differs from
	 * this activity's, the new list is only adopted when it is the same playlist as the service's;
	 * otherwise the method returns and the service keeps its own list.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index is -1 or points at an item other than the one it is
					// playing, the playing item is looked up in the new list, first as an item and
					// then by URI. An index still -1, or otherwise invalid, leaves the new list's
					// selection alone.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// playlist, always with start position 0.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it to
	 * Audio573539_playlist.json afterwards. A playlist built with only the id and current modes is
	 * first set as the manager's current one; the result returns as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio573539_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio573539/playlist_10";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio573539_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio573539_track_files);
		expandIntent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio573539_track_titles);
		expandIntent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio573539_track_descriptions);
		expandIntent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio573539_track_types);
		expandIntent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573539_playlist.json");
		expandIntent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshSpinner();
	}

	private void showRefreshSpinner() {
		// Without a menu item yet, only the flag is set, and onCreateOptionsMenu starts the
		// spinner later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// The menu is not ready yet; start the spinner once it is.
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		// Cleared either way, so a deferred spinner request does not start after the work has
		// ended.
		startProgressWhenReady = false;
	}

	/**
	 * The age limit is passed through to the manager: 86400000 from onCreate and onRestart, or 0
	 * after the info dialog was involved. The result returns as PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.action.LOAD", null,
				this, Audio573539_PlaylistManager.class);
		loadIntent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573539_playlist.json");
		loadIntent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.obneren.Mouh_Milano_2019.Audio573539.PlaylistManager.action.SAVE", null,
				this, Audio573539_PlaylistManager.class);
		saveIntent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573539_playlist.json");
		// This playlist is set as the manager's current one before the SAVE request goes out.
		Audio573539_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Creates the adapter on first use and afterwards just points it at the new playlist, then
	 * restores the scroll row. With a bound service it also carries out a pending auto-play; for
	 * example autoPlayTrack 3 with the service stopped plays track 3 and resets the request to -1.
	 */
	private void refreshPlaylistAdapter() {
		if (trackList == null) { return; }
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new ItemAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio573539));
		} else {
			ItemAdapter adapter = (ItemAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {
			// A requested track plays only when the service is stopped, or is paused on a
			// different list. The request is consumed either way so it runs once.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
			} else {
				// Nothing was pending, so the flag reset below is skipped.
				return;
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// Holds the shuffle and repeat modes; the list position uses the separate activity-private
		// preferences.
		return this.getSharedPreferences("com.obneren.Mouh_Milano_2019.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The saved preference comes first; the playlist, the service and then SEQUENTIAL are used
		// only when no preferences are available. The lookup defaults to SEQUENTIAL, so a first
		// run reads SEQUENTIAL.
		Playlist.ShuffleMode result = loadShufflePref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same order as getShuffleMode; an unset preference reads as OFF.
		Playlist.RepeatMode result = loadRepeatPref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	private Playlist.ShuffleMode loadShufflePref() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode result = null;
		if (prefs != null) {
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
			// name.
			result = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}
		return result;
	}

	private Playlist.RepeatMode loadRepeatPref() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode result = null;
		if (prefs != null) {
			String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
			// name.
			result = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String getEventKey() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by saveListState, or to the top when none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, when no row is fully visible, is saved as 0; the playlist's playback
			// state and current index are written alongside.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Selects the row in this playlist, then, if the adapter has an item there and the service is
	 * known, hands the playlist to the service and sends a play request for that index with
	 * auto-play off and start position 0.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem ai = null;
		ItemAdapter adapter = (ItemAdapter) trackList.getAdapter();
		if (adapter != null) { ai = adapter.getItem(position); }

		if (ai != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, Audio573539.this, audioService.getClass());
			intent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", position);
			startService(intent);

			// Force the player to reconnect its views.
			titleView = null;

			// If the service is not bound, the play intent itself is used to bind again; otherwise
			// the controls refresh at once.
			if (! serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	// ServiceConnection implementation.
	private ServiceConnection playerConnection = new ServiceConnection() {
		// An empty service receives this playlist; a service already holding the same playlist
		// becomes the source, replacing this activity's copy and the adapter's. A pending
		// auto-play track then wins over autoPlayPending, and the mode icons are refreshed.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updatePlayerUi();

			// Reconnecting to a paused player of this list restarts the time blink.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) { blinker.start(); }
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					ItemAdapter adapter = (ItemAdapter) trackList.getAdapter();
					if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
				}

				// A pending auto-play track takes priority over autoPlayPending, and both are cleared
				// once acted on.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Calls loadCache and then switchCache with this screen's cache name, then starts a
		// CacheSyncTask so the rows show current cache states.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.loadCache("audio_cache.dat");
			cacheService.switchCache("Audio573539_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio573539.this;
			cacheTask.execute();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache request is dropped along with the connection.
			cacheRequest = null;
		}
	};

	private void setTotalTimeText(String value) {
		// Looked up on first use, since the controls come from the inflated stub.
		if (totalTimeView == null) { totalTimeView = (TextView) findViewById(R.id.time_total); }
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void setCurrentTimeText(String value) {
		// Also read by the blinker and stopTitleBlink, which only act once this view has been
		// found.
		if (currentTimeView == null) { currentTimeView = (TextView) findViewById(R.id.time_current); }
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	// Toggles the current time display while playback is paused.
	private Blinker blinker = new Blinker(
		new Runnable() {
			// Each tick flips the current-time view between visible and invisible; Paused states
			// start the blinker and stopTitleBlink stops it.
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = ! blinkVisible;
				}
			}
	});

	private void setTitleText(String value) {
		// statusText changes even when no title view exists, so onSaveInstanceState and the
		// receivers see the latest text.
		statusText = value;
		if (titleView == null) { titleView = (TextView) findViewById(R.id.track_title); }
		if (titleView != null) {
			titleView.setText(value);
		}
	}

	/**
	 * Polls the player position and reposts itself every 1000 ms while playing, so updates stop
	 * once playback ends or the service is gone; a -1 position shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {

			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Update the UI about once a second as long as the song is playing.
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// The same click listener handles both buttons, so callers switch on the button id;
		// cancelListener handles dismissal by cancelling.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private String getSoundTypeName(int soundType) {
		int id;
		// Maps a RingtoneManager type to its display name for toasts; any other value throws
		// IllegalArgumentException.
		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(id);
	}

	private String buildListeningText(AudioItem ai) {
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)",
		// followed by a space and the URI if it is shareable. An item without a title uses its URI
		// alone. The result is always formatted with listening_to.
		String detailText = "";
		if (ai != null) {
			String title = ai.title;
			if (title != null && title.length() > 0) {
				String artist = ai.artist;
				String album = ai.album;
				String year = ai.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (ai.hasShareableUri()) {
					if (title.length() > 0) { title += " "; }
					title += ai.uri;
				}

				detailText = title;
			} else {
				String uri = ai.uri;
				if (uri != null && uri.length() > 0) {
					detailText = ai.uri;
				}
			}
		}
		return getString(R.string.listening_to, detailText);
	}

	private Toast toast = null;

	private void applyToolbarColors(int textColor) {
		// -1 derives the active colour from the toolbar theme, keeping the current one when the
		// theme attribute is absent; any other value is used directly. The inactive colour is
		// derived from the active one when the theme exists and otherwise equals it.
		if (textColor == -1) {
			int toolbarTheme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = DisplayUtils.getActiveColor(DisplayUtils.themedContext(this, toolbarTheme));
				activeColor = textColor;
			}
		} else {
			this.activeColor = textColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = DisplayUtils.getInactiveColor(DisplayUtils.themedContext(this, toolbarTheme), activeColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Group ids for the row context menu; ringtone, notification and alarm share the values 1, 2
	 * and 3 with the request codes used when setting sounds.
	 */
	private static final int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;

	/**
	 * Intent extra read in onCreate for the track to play at launch.
	 */
	private static final String AUTO_PLAY = "AutoPlayTrack";
}
