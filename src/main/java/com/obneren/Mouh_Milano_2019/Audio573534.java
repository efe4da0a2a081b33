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

public class Audio573534 extends AndromoActivity implements
		View.OnClickListener, ItemAdapter.ItemClickListener, ItemAdapter.ContextMenuCreator {

	/**
	 * These ids are passed to showDialog and removeDialog, and onCreateDialog and onPrepareDialog
	 * switch on them.
	 */
	private static final int TRACKINFO = 2;
	private static final int INFO = 3;

	private static boolean firstRun = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable passes it the
	 * current activity.
	 */
	private static AndromoActivity.ParentAccessChecker parentChecker = new AndromoActivity.ParentAccessChecker();
	/**
	 * Last top swatch colour from onToolbarSwatchReady, used as the background of the controls
	 * bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. refreshSeekBar
	 * and AudioServiceReceiver compare it with the no_track string to decide whether to overwrite
	 * it, and it is saved as StatusText across recreation.
	 */
	private String statusText;
	/**
	 * Null until the player binding connects and again after onDestroy, so callers test it, or
	 * call isPlayingCurrent, before using it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Bound cache service, read by CacheSyncTask and the cache context actions; when it is null
	 * several of those actions start AudioCacheService with an intent instead.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Reconciliation task started each time the cache binding connects; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Track info dialog state: filled by fillTrackInfo or by the tag listener in onPrepareDialog,
	 * read by onPrepareDialog when TRACKINFO is shown, and saved in onSaveInstanceState so the
	 * dialog can be rebuilt after recreation. trackInfoScrollY is the vertical scroll offset of
	 * the dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the INFO dialog is up, null when no fetch is pending.
	 * It is saved as GettingTrackInfo, and onPrepareDialog reads it to start the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch; cancelled when the INFO dialog is cancelled and in onDestroy, and
	 * set to null once a result is delivered.
	 */
	InfoTask metadataTask;
	/**
	 * Uri of the last live stream whose status page failed with code -1 or -3; isNewHtml returns
	 * false for it, so onPrepareDialog shows the dialog without querying that stream again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track list has to be expanded by the playlist manager; it selects the
	 * load path in onCreate, the file save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once both the playlist and the service are ready;
	 * onServiceConnected and refreshAdapter clear it after use.
	 */
	private boolean autoPlayFirst;
	private boolean retainingConfig;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item while the menu exists and a refresh is possible, null otherwise;
	 * showRefreshAction swaps its action view for a spinner.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a spinner was requested before refreshItem existed, so onCreateOptionsMenu shows it
	 * once the item is created; saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; it is set true only for expandable
	 * playlists or restored from saved state.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the TRACKINFO dialog is meant to be visible; cleared by its OK button or by
	 * cancelling, and read in onCreate to choose the playlist load's maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown on screen. onServiceConnected may replace it with the service's own object,
	 * so changes to its index or modes can then reach playback state as well.
	 */
	private Playlist playlist;
	private CacheRequest cacheRequest;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves the app name resource, which is used for the fallback share text.
	 */
	int appNameResId = -1;
	/**
	 * Sound request waiting for a permission dialog or the settings screen; -1 in both means none.
	 * pendingType holds the menu code 1, 2 or 3 and doubles as the permission request code.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Default tints used until applyThemeColors derives the real ones from the toolbar theme or
	 * swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBinding marks a bind request sent but not yet ended, so onStart does not bind twice;
	 * onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Blink phase: true means the next blinker tick shows the current time, false means it hides
	 * it.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the UI thread; fetch callbacks use it
	 * to remove and show dialogs.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh start, -1 for none. Whichever of
	 * onServiceConnected and refreshAdapter runs with both a playlist and a service present
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Player binding. On connect it reconciles playlists: if the service holds a non-empty
	 * playlist that isSameAs ours, the activity adopts the service's object so both share index
	 * and state; if the service holds none, ours is handed over; a different playlist in the
	 * service is left playing untouched. Pending autoplay runs only after that.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// refreshSeekBar decides through isPlayingCurrent whether to show the service's track
			// or the empty state, so it can run before the playlist check.
			refreshSeekBar();
			// Reconnecting to a service already paused on this playlist restores the blinking time
			// display.
			if(audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if(playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if(oldPlaylist != null && oldPlaylist.size() != 0) {
					if(playlist.isSameAs(oldPlaylist)) {
						playlist = oldPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// The adapter is pointed at the adopted object too, so the rows read the
						// same current index as the service.
						ItemAdapter adapter = (ItemAdapter)playlistView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launching intent wins over autoPlayFirst; both are
				// cleared so the play request is sent once.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if(autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Cache binding. After loadCache and switchCache with the two cache file names, it starts
	 * CacheSyncTask, which needs cacheService set, to bring cache entries in line with the files
	 * on disk and the player state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.loadCache("audio_cache.dat");
			cacheService.switchCache("Audio573534_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio573534.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Losing the cache binding also drops the pending cache request.
			cacheRequest = null;
		}
	};

	// Toggles the current time view on and off while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		// INVISIBLE rather than GONE, so the time keeps its space and nearby views do not shift.
		@Override
		public final void run() {
			if(currentTimeView != null) {
				if(titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Polls the service every 1000 ms while it plays and reposts itself; it stops on its own once
	 * the service is not playing, and refreshSeekBar starts it again. A position of -1 means none
	 * and is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(formatTime(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if(audioService.isPlaying()) {
				seekBar.postDelayed(Audio573534.this.progressUpdater, 1000L);
			}

		}
	};

	/**
	 * Builds the listening_to text from the item: the title, then the non-empty album, artist and
	 * year in brackets joined by ", ", then the uri when hasShareableUri. Example: title Song, no
	 * album, artist Ann, year 1999 gives Song (Ann, 1999). Without a title the bare uri is used,
	 * and with neither an empty string is formatted in.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText;
		if (item != null && item.title != null && item.title.length() > 0) {
			nowPlayingText = item.title;
			String albumText = item.album;
			String artistText = item.artist;
			String yearText = item.year;
			boolean hasAlbum = albumText != null && albumText.length() > 0;
			boolean hasArtist = artistText != null && artistText.length() > 0;
			boolean hasYear = yearText != null && yearText.length() > 0;
			if (hasAlbum || hasArtist || hasYear) {
				nowPlayingText = nowPlayingText + " (";
				if (hasAlbum) {
					nowPlayingText = nowPlayingText + albumText;
					if (hasArtist) {
						nowPlayingText = nowPlayingText + ", " + artistText;
					}
					if (hasYear) {
						nowPlayingText = nowPlayingText + ", " + yearText;
					}
				} else if (hasArtist) {
					nowPlayingText += artistText;
					if (hasYear) {
						nowPlayingText = nowPlayingText + ", " + yearText;
					}
				} else if (hasYear) {
					nowPlayingText = nowPlayingText + yearText;
				}
				nowPlayingText = nowPlayingText + ")";
			}
			if (item.hasShareableUri()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText = nowPlayingText + " ";
				}
				nowPlayingText = nowPlayingText + item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			nowPlayingText = item.uri;
		} else {
			nowPlayingText = "";
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Below API 23 write-settings access needs no user grant, so only API 23 and up consult
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= 23) {
			if(!Settings.System.canWrite(this)) {
				canWrite = false;
			}
		}

		return canWrite;
	}

	/**
	 * Gives audio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * This file holds REPEAT_MODE and PLAYLIST_MODE; the list position
	 * goes to getPreferences instead.
	 */
	private SharedPreferences getAudioPrefs() {
		return this.getSharedPreferences("com.obneren.Mouh_Milano_2019.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Takes a sound type, 1 ringtone, 2 notification or 4 alarm, not a menu code;
	 * ensureStorageAndSet and onRequestPermissionsResult turn menu code 3 into 4 before setAsSound
	 * runs, and 3 or any other value here throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch(type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case 4:
				resId = R.string.alarm_sound;
		}

		return this.getString(resId);
	}

	/**
	 * A saved preference takes priority. readSavedRepeatMode falls back to OFF when nothing is
	 * stored, so the playlist, service and OFF fallbacks below are reached only when it returns
	 * null, which happens only if the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = this.readSavedRepeatMode();
		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode: saved PLAYLIST_MODE, then the playlist, then the
	 * service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = this.readSavedShuffleMode();
		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE means
	 * no phone, and the ringtone option is hidden.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts. A read-only mount fails this check.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * True for a non-null uri other than the last one whose status page failed, so a stream known
	 * to have no status page is not queried again.
	 */
	private boolean isNewHtml(String html) {
		boolean newHtml = false;
		if(html != null && !html.equals(this.lastBadHtml)) {
			newHtml = true;
		}

		return newHtml;
	}

	/**
	 * The cache key is mapped to a file path by the cache service and checked on disk; a null or
	 * empty path, or no bound cache service, counts as not available. CacheSyncTask calls this
	 * from its background work.
	 */
	private boolean isCachedFileAvailable(String path) {
		return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCacheFilePath(path)).exists();
	}

	private static String formatTime(int position) {
		return TimeFormat.format(position);
	}

	/**
	 * Most control updates are gated on this, so a service playing some other playlist does not
	 * drive this screen's seek bar, title or buttons.
	 */
	private boolean isPlayingCurrent() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. A fresh expander
	 * carrying the saved shuffle and repeat modes is published through the manager's static holder
	 * before the EXPAND intent is sent, with SAVE_AFTER_EXPANDING set. The spinner shown here is
	 * hidden by PlaylistManagerReceiver on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void loadExpandedPlaylist() {
		Intent intent = new Intent("com.obneren.Mouh_Milano_2019.Audio573534.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio573534_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio573534/playlist_6";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.activityClassName = this.getClass().getName();
		Audio573534_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573534_track_files);
		intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573534_track_titles);
		intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573534_track_descriptions);
		intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573534_track_types);
		intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573534_playlist.json");
		intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * Asks the manager to load the saved playlist file subject to maxAge in milliseconds;
	 * PlaylistManagerReceiver installs a loaded playlist, and a PLAYLIST_NOT_LOADED answer makes
	 * it expand from resources instead. onRestart, and onCreate in the usual case, pass 86400000
	 * ms, 24 hours.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent = new Intent("com.obneren.Mouh_Milano_2019.Audio573534.PlaylistManager.action.LOAD", null, this, Audio573534_PlaylistManager.class);
		intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573534_playlist.json");
		intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Marks the index as current on the screen's playlist, then, only when the adapter has an item
	 * there and the service is bound, hands the playlist to the service and sends a play intent
	 * carrying the index. Without a service only the current index moves.
	 */
	private void playTrack(int trackIndex) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		ItemAdapter adapter = (ItemAdapter)this.playlistView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = adapter.getItem(trackIndex);
		}

		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Dropping the cached title view lets refreshSeekBar take the service's now-playing
			// text, since it overwrites the title only when titleView is null or the status is
			// missing or no_track.
			this.titleView = null;
			// While unbound, binding with the play intent lets onServiceConnected refresh the
			// controls later.
			if(!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshSeekBar();
			}
		}

	}

	/**
	 * Defaults to OFF when no value is stored; a stored name that is not a RepeatMode constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences sharedPref = this.getAudioPrefs();
		Playlist.RepeatMode repMode = null;
		if(sharedPref != null) {
			String mode = sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repMode = Playlist.RepeatMode.valueOf(mode);
		}

		return repMode;
	}

	/**
	 * Same as readSavedRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences sharedPref = this.getAudioPrefs();
		Playlist.ShuffleMode shufMode = null;
		if(sharedPref != null) {
			String mode = sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shufMode = Playlist.ShuffleMode.valueOf(mode);
		}

		return shufMode;
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position. When both playlist and service are present it consumes a pending autoplay
	 * request.
	 */
	private void refreshAdapter() {
		if(this.playlistView != null) {
			if(this.playlistView.getAdapter() == null) {
				ItemAdapter adapter = new ItemAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio573534);
				this.playlistView.setAdapter(adapter);
			} else {
				ItemAdapter adapter = (ItemAdapter)this.playlistView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			this.restoreListPosition();
			if(this.playlist != null && this.audioService != null) {
				boolean samePlaylist;
				if(this.autoPlayTrack >= 0) {
					samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					// Parsed as isStopped() || (isPaused() && !samePlaylist): a stopped service
					// always starts the track, a paused one only when it is paused on a different
					// playlist, so a paused track of this list is not restarted. autoPlayTrack is
					// cleared whether or not it played.
					if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
						this.playTrack(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
				} else {
					if(!this.autoPlayFirst) {
						return;
					}

					samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
						this.playTrack(0);
					}
				}

				this.autoPlayFirst = false;
			}

		}
	}

	/**
	 * Re-finds the seek bar on each call because onStop drops the reference. When the service
	 * plays this playlist it sets range, position and times from the service, starts
	 * progressUpdater while playing and installs a listener that seeks on user drags; otherwise it
	 * disables seeking, shows the no_track state and redraws the list.
	 */
	private void refreshSeekBar() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.audioService != null && this.isPlayingCurrent()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when no title view is cached, no status text
					// exists or it reads no_track, so text set by a now-playing broadcast survives
					// a refresh.
					if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int pos = this.audioService.getPosition();
					String timeCurrent;
					// A position or duration of -1 means unknown and is shown as 0:00.
					if(pos != -1) {
						this.seekBar.setProgress(pos);
						timeCurrent = TimeFormat.format(pos);
					} else {
						this.seekBar.setProgress(0);
						timeCurrent = "0:00";
					}

					this.setCurrentTime(timeCurrent);
					int duration = this.audioService.getDuration();
					String timeTotal;
					if(duration != -1) {
						timeTotal = TimeFormat.format(duration);
					} else {
						timeTotal = "0:00";
					}

					this.setTotalTime(timeTotal);
					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Only user drags seek; setProgress calls made while following the service also
				// reach this listener with fromUser false and are ignored.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlayingCurrent()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(formatTime(progress));
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Stores the request, then asks whether to open the system write-settings screen for this
	 * package. That screen returns with request code 50 to onActivityResult, which continues
	 * through ensureStorageAndSet only if access was granted.
	 */
	private void requestSettingsPermission(final int type, final int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		String message = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The positive button opens the settings screen. The negative button, any other
				// button, and a cancel all drop the pending request.
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.obneren.Mouh_Milano_2019"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
				}

			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType=-1;
				pendingIndex =-1;
			}
		};
		this.showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place; a service without a
	 * playlist simply receives it. Callers assign this.playlist first, so isEqualTo compares the
	 * service's list with the new one. If they differ and are not the same playlist, the service
	 * keeps what it has. Otherwise the service's own index is kept when its item is the service's
	 * current item, else that item is looked up in the new list by item, then by uri. Example:
	 * current item at 3 in the old list and at 5 in the new one gives 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				if(!servicePlaylist.isEqualTo(this.playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state before the handover.
				newPlaylist.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * The playlist is published through the manager's static holder before the SAVE intent, so the
	 * manager can read the current object when it writes the file.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.obneren.Mouh_Milano_2019.Audio573534.PlaylistManager.action.SAVE", null, this, Audio573534_PlaylistManager.class);
		intent.putExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.FILENAME", "Audio573534_playlist.json");
		Audio573534_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * The scroll position lives in the activity's own preferences, separate from the mode
	 * preferences in getAudioPrefs; 0 when none is saved.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		if(settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}

		}
	}

	private void saveListPosition() {
		if(this.layoutManager != null) {
			// -1 means no row is fully visible; it is stored as 0 so a restore scrolls to the top.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);
					// Playback state and current index are stored beside the scroll position, and
					// commit writes them synchronously.
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}

		}
	}

	/**
	 * Used when playback stops; it also re-finds the seek bar if onStop dropped it.
	 */
	private void resetProgress() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	private void startBlinking() {
		if(this.blinker != null) {
			this.blinker.start();
		}
	}

	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index holding an item, not a
	 * live stream, and for ringtones (type 1) a device with telephony; each failure shows a long
	 * toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * type.
	 */
	private void setAsSound(int itemIndex, int type) {
		if(isExternalStorageMounted()) {
			if(this.playlist != null) {
				AudioItem item = null;
				if(this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				}

				if(item != null) {
					if(item.trackType.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					if(!hasTelephony() && type == 1) {
						String message = this.getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				} else {
					String message = this.getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				String message = this.getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time, total and title setters look their views up lazily and skip a missing view, so
	 * they can be called before the controls exist.
	 */
	private void setCurrentTime(String time) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}

	}

	private void setTotalTime(String time) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}

	}

	/**
	 * statusText is updated even when the view is missing, so later comparisons see the intended
	 * title.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if(this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.titleView != null) {
			this.titleView.setText(title);
		}

	}

	/**
	 * The blinker may stop in its hidden phase, so the time view is made visible again.
	 */
	private void stopBlinking() {
		if(this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * The flag is combined with isPlayingCurrent, so playback of another playlist shows Play here.
	 * Exactly one of play and pause is visible.
	 */
	private void updatePlayButtons(boolean podcastIsPlaying) {
		boolean isPlaying = podcastIsPlaying && this.isPlayingCurrent();
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * OFF and unknown modes tint with secondaryColor, while ONE_TRACK and ALL_TRACKS end up tinted
	 * with primaryColor; only ONE_TRACK uses the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView button = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(button != null) {
			switch(mode) {
				case OFF:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(DisplayUtils.getAttrColor(this, R.attr.colorPrimary));
					button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}

		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps whichever shuffle icon is already set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(button != null) {
			switch(mode) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
			}

		}
	}

	/**
	 * One listener serves OK and Cancel and tells them apart by the which argument; a back press
	 * or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * If the menu is not built yet, progressPending stays true and onCreateOptionsMenu shows the
	 * spinner later.
	 */
	private void showRefreshAction() {
		this.progressPending = true;
		if(this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			this.progressPending = false;
		}

	}

	/**
	 * A colour of -1 means none was supplied, so primaryColor comes from the toolbar theme when
	 * that attribute resolves and is otherwise left as it was. secondaryColor is the theme's
	 * inactive variant of primary, or primary itself without a theme. Play, pause, previous, next,
	 * title and both times use primary; shuffle and repeat use secondary.
	 */
	private void applyThemeColors(int primaryColor) {
		if(primaryColor == -1) {
			int themeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeResId != 0) {
				this.primaryColor = DisplayUtils.getActiveColor(DisplayUtils.themedContext(this, themeResId));
			}
		} else {
			this.primaryColor = primaryColor;
		}

		this.secondaryColor = this.primaryColor;
		int themeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeResId != 0) {
			this.secondaryColor = DisplayUtils.getInactiveColor(DisplayUtils.themedContext(this, themeResId), this.primaryColor);
		}

		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView view = (TextView)this.findViewById(R.id.track_title);
		if(view != null) {
			view.setTextColor(this.primaryColor);
		}

		view = (TextView)this.findViewById(R.id.time_current);
		if(view != null) {
			view.setTextColor(this.primaryColor);
		}

		imageView = (ImageView)this.findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (TextView)this.findViewById(R.id.time_total);
		if(view != null) {
			view.setTextColor(this.primaryColor);
		}

	}

	/**
	 * One Toast is kept and its text replaced, so repeated taps reuse it rather than creating a
	 * toast per tap; empty messages show nothing.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * Sets the mode on our playlist, shuffling it and redrawing the list for SHUFFLE, then on the
	 * service's playlist, which is shuffled only if it does not hold the same tracks as ours, so a
	 * shared or matching list is not shuffled a second time. The mode is persisted as
	 * PLAYLIST_MODE, which getShuffleMode reads first.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		Playlist servicePlaylist = null;
		if(this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isNewToRandom = true;
				if(this.playlist != null) {
					isNewToRandom = !servicePlaylist.hasSameTracks(this.playlist);
				}

				if(isNewToRandom) {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences settings = this.getAudioPrefs();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastMsg != null && toastMsg.length() > 0) {
			this.showToast(toastMsg);
		}

	}

	/**
	 * Sets the mode on the service and on our playlist, updates the icon and persists REPEAT_MODE,
	 * which getRepeatMode reads first. A null or empty toastMsg, as the options menu passes, shows
	 * no toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences settings = this.getAudioPrefs();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastMsg != null && toastMsg.length() > 0) {
			this.showToast(toastMsg);
		}

	}

	/**
	 * Also clears progressPending, so a later menu rebuild does not bring the spinner back.
	 */
	private void hideRefreshAction() {
		if(this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, null);
		}

		this.progressPending = false;
	}

	/**
	 * Takes menu code 1, 2 or 3 and records it as pending. Without storage write permission it
	 * shows a rationale dialog whose OK requests the permission, or requests it at once, using the
	 * code as request code so onRequestPermissionsResult knows which sound to set. With permission
	 * it sets the sound now, mapping code 3 to sound type 4, and clears the pending request.
	 */
	private void ensureStorageAndSet(int type, int itemIndex) {
		this.pendingType = type;
		this.pendingIndex = itemIndex;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button keeps the pending request alive.
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio573534.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}

					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				this.showConfirmDialog(message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			switch(type) {
				case 1:
					this.setAsSound(itemIndex, 1);
					break;
				case 2:
					this.setAsSound(itemIndex, 2);
					break;
				case 3:
					this.setAsSound(itemIndex, 4);
			}

			this.pendingType = -1;
			this.pendingIndex = -1;
		}

	}

	/**
	 * Fills the dialog fields for a live stream. With stats that are neither null nor the
	 * ListenerStats.empty() value, compared by reference, the stream title goes below the item
	 * title after a blank line, and status, listeners, peak, maximum and bitrate form the
	 * statistics block; otherwise only the item title is set. Artist, album and year are blanked
	 * since this path receives no tags.
	 */
	private void fillTrackInfo(AudioItem item, ListenerStats stats) {
		String shoutcast;
		if(stats != null && stats != ListenerStats.empty()) {
			String br = System.getProperty("line.separator");
			if(stats.getTitle().length() > 0) {
				this.trackInfoTitle = item.title + br + br + stats.getTitle();
			} else {
				this.trackInfoTitle = item.title;
			}

			shoutcast = new StringBuilder()
					.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(br)
					.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(br)
					.append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(br)
					.append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(br)
					.append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}

		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Called from the loader callbacks; the dialog switch is posted to the handler so it runs on
	 * the UI thread, and INFO is removed before TRACKINFO is shown with the scroll reset to the
	 * top.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		this.metadataTask = null;
		this.pendingItem = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(INFO);
					fillTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACKINFO);
					isNewHtml(item.uri);
				}
			});
		}

	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if(position >= 0) {
			this.playTrack(position);
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		}

	}

	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the row position, which onContextItemSelected reads back. The
	 * info entry needs an item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if(this.playlist != null && this.playlist.isValidIndex(pos)) {
			AudioItem item = this.playlist.getItem(pos);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationEnabled) {
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmEnabled) {
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareEnabled) {
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio573534_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission; the
	 * pending sound is retried only if access is now granted and both pending values are set, and
	 * dropped if access is still missing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if(this.pendingType != -1 && this.pendingIndex != -1) {
					this.ensureStorageAndSet(this.pendingType, this.pendingIndex);
				}
			} else {
				this.pendingType = -1;
				this.pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the screen's playlist to the service and plays its current index, or 0 without a
	 * playlist. Previous and next go through the service only while it plays this playlist;
	 * otherwise they move the local current index and redraw the list. Shuffle toggles, and repeat
	 * cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			int itemId = v.getId();
			if(itemId == R.id.play) {
				if(this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
					playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
					this.startService(playIntent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if(itemId == R.id.pause) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if(itemId == R.id.stop) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if(itemId == R.id.prev) {
				if(this.isPlayingCurrent()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(itemId == R.id.next) {
				if(this.isPlayingCurrent()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(itemId == R.id.indicator_shuffle) {
				if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if(itemId == R.id.indicator_repeat) {
				switch(this.getRepeatMode()) {
					case OFF:
						this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * The item id is the row position and the group id the action. -1 and unknown groups go to the
	 * superclass; each handled group returns true even when its preconditions fail and nothing
	 * happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int dataPos = item.getItemId();
		if(dataPos == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if(groupId == 6) {
			if(this.playlist != null) {
				AudioItem selected = this.playlist.getItem(dataPos);
				if(selected != null) {
					this.pendingItem = selected;
					this.showDialog(INFO);
				}
			}
			return true;
		}

		AudioItem audioItem;
		Intent serviceIntent;
		switch(groupId) {
			case 1:
				// Sound entries first need write-settings access; ensureStorageAndSet then deals
				// with the storage permission.
				if(this.ringtoneEnabled) {
					if(this.canWriteSettings()) {
						this.ensureStorageAndSet(1, dataPos);
					} else {
						this.requestSettingsPermission(1, dataPos);
					}
				}
				break;
			case 2:
				if(this.notificationEnabled) {
					if(this.canWriteSettings()) {
						this.ensureStorageAndSet(2, dataPos);
					} else {
						this.requestSettingsPermission(2, dataPos);
					}
				}
				break;
			case 3:
				if(this.alarmEnabled) {
					if(this.canWriteSettings()) {
						this.ensureStorageAndSet(3, dataPos);
					} else {
						this.requestSettingsPermission(3, dataPos);
					}
				}
				break;
			case 4:
				if(this.shareEnabled) {
					// Share text comes from buildNowPlayingText, with the app name as fallback
					// when it is empty.
					Intent shareIntent = null;
					if(this.playlist != null) {
						audioItem = this.playlist.getItem(dataPos);
						if(audioItem != null) {
							String text = this.buildNowPlayingText(audioItem);
							String shareText = text.length() == 0
									? this.getString(R.string.listening_to, AppDetails.getAppName(this, this.appNameResId))
									: text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			// Download then play: a PendingIntent that plays this row, tagged with playlist id,
			// manager prefix, title and a PendingIntent that reloads the saved playlist, goes to
			// the cache service as the intent to fire after the download, or into an AUTOPLAY
			// download intent when the cache service is unbound. Live streams and non-cacheable
			// items are skipped.
			case 11:
				if(this.playlist != null) {
					audioItem = this.playlist.getItem(dataPos);
					if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist current = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.obneren.Mouh_Milano_2019.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TRACK_INDEX", dataPos);
						playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
						if(current != null) {
							playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_ID", current.id);
						}

						playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_MANAGER_PREFIX", Audio573534_PlaylistManager.getPrefsName());
						if(title != null && !title.isEmpty()) {
							playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.TITLE", title);
						}

						Intent loadIntent = Audio573534_PlaylistManager.createLoadIntent(this, "Audio573534_playlist.json");
						playIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(pendingPlay != null) {
							if(this.cacheService != null) {
								this.cacheService.download(audioItem.uri, false, true, pendingPlay);
							} else {
								Intent downloadIntent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY_INTENT", pendingPlay);
								this.startService(downloadIntent);
							}

							getAnalyticsEventName();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only, with autoplay off.
			case 12:
				if(this.playlist != null) {
					audioItem = this.playlist.getItem(dataPos);
					if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						if(this.cacheService == null) {
							serviceIntent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.AUTOPLAY", false);
							this.startService(serviceIntent);
						} else {
							this.cacheService.download(audioItem.uri);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if(this.playlist != null && this.cacheService != null) {
					audioItem = this.playlist.getItem(dataPos);
					if(audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				this.playTrack(dataPos);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the service's current track of this
			// playlist, so these entries cannot touch another list's playback.
			case 16:
				if(this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(dataPos)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(serviceIntent);
				}
				break;
			case 17:
				if(this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(dataPos)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(serviceIntent);
				}
				break;
			// Rewinds the row to 0: for the service's current track it also seeks the player, and
			// the cache service's stored position is reset whenever it is bound. The list is
			// redrawn only if something changed.
			case 18:
				if(this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(dataPos)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if(this.cacheService != null) {
							this.cacheService.setPosition(this.playlist.uriAt(dataPos), 0);
						}
						changed = true;
					} else if(this.cacheService != null) {
						this.cacheService.setPosition(this.playlist.uriAt(dataPos), 0);
						changed = true;
					}

					if(changed) {
						RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, through the bound service or with a DELETE intent.
			case 19:
				if(this.playlist != null) {
					audioItem = this.playlist.getItem(dataPos);
					if(audioItem != null) {
						if(this.cacheService == null) {
							serviceIntent = new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.sampledev.Mouh_Milano_2019.extra.FROM_URI", audioItem.uri);
							this.startService(serviceIntent);
						} else {
							this.cacheService.deleteItem(audioItem.uri);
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
	 * The music-controls stub is inflated before the play, pause, prev, next, shuffle and repeat
	 * buttons are looked up. View.NO_ID lets the inflated view keep its own id.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio573534_activity_title);
		ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedControls = controlsStub.inflate();
			if(inflatedControls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)this.findViewById(R.id.prev);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)this.findViewById(R.id.next);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if(button != null) {
			button.setOnClickListener(this);
		}
		this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);
		if(this.appNameResId == -1) {
			this.appNameResId = AppDetails.getAppNameId(this);
		}
		// True when the track info dialog was showing or its data was still being fetched; it
		// lowers the playlist load's maximum age to 0 below.
		boolean restoringTrackInfo = false;
		if(savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.pendingItem != null) {
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// Autoplay is read only on a fresh start, so recreation does not replay the track.
		if(intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayFirst = false;
		// When the manager is not already loading, expandable playlists are loaded from the saved
		// file and arrive by broadcast, while fixed ones are built here from the resource arrays
		// and shown at once. When it is loading, its broadcast delivers the playlist, and only the
		// expandable flags and the spinner are set here.
		if(!Audio573534_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio573534_track_types, R.array.Audio573534_track_files);
			if(this.playlistExpandable) {
				this.refreshNeeded = true;
				// 86400000 ms, 24 hours, is the usual maximum age of the saved file.
				long maxAge = 86400000L;
				if(restoringTrackInfo || this.showingTrackInfo) {
					maxAge = 0L;
				}

				this.loadPlaylistWithMaxAge(maxAge);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio573534/playlist_6";
				playlistExpander = playlistExpander.withResources(this, R.array.Audio573534_track_files, R.array.Audio573534_track_titles, R.array.Audio573534_track_descriptions, R.array.Audio573534_track_types);
				playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				playlistExpander.shuffleMode = this.getShuffleMode();
				playlistExpander.repeatMode = this.getRepeatMode();
				playlistExpander.activityClassName = this.getClass().getName();
				this.playlist = playlistExpander.build();
				this.refreshAdapter();
			}
		} else {
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio573534_track_types, R.array.Audio573534_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}

			if(Audio573534_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// The volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
		WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display currentDisplay = windowManager.getDefaultDisplay();
		if(currentDisplay != null) {
			this.rotation = currentDisplay.getRotation();
		}

		// -1 makes applyThemeColors take the primary colour from the toolbar theme;
		// onToolbarSwatchReady can recolour later.
		this.applyThemeColors(-1);
	}

	/**
	 * The track info view is kept in a field so
	 * onPrepareDialog and onSaveInstanceState can reach its children. Closing it either way clears
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case TRACKINFO:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog so the next INFO request
				// builds a new one; with no task running the cancel leaves the state alone.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * refreshItem is kept only while a refresh is possible, and a
	 * spinner requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item = null;
		if (this.shareMenuEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}else {
			menu.removeItem(R.id.share);
		}
		if (this.refreshNeeded) {
			item = menu.findItem(R.id.refresh);
			this.refreshItem=item;
			if (this.progressPending) {
				this.showRefreshAction();
			}
		}else {
			this.refreshItem=null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	@Override
	public void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text plus a shareable uri while it has a track, then
	 * the playlist's current item, then the app name. The shuffle items leave handled false, so
	 * after applying the mode the item also reaches the superclass. Repeat items act only with a
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId){
			// This entry answers with the no_current_track toast in every case.
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, this.getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				this.saveListPosition();
				this.loadExpandedPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					handled = true;
					this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					handled = true;
					this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					handled = true;
					this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.share:
				handled = true;
				String shareText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = this.playlist.getCurrentItem();
					shareText = this.buildNowPlayingText(currentItem);
				}

				if (shareText.length() == 0) {
					shareText = this.getString(R.string.listening_to, AppDetails.getAppName(this, this.appNameResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(shareIntent);
				break;
			case R.id.shuffle_mode_off:
				this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				handled = true;
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
		}
		return handled?true:super.onOptionsItemSelected(item);
	}

	/**
	 * Scroll position and playback index are saved on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListPosition();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section's heading, divider and text are shown only when its field is non-empty and
		// set to GONE otherwise, so the dialog never shows an empty heading.
		if (id == TRACKINFO) {
			if (this.showingTrackInfo&&this.trackInfoView!=null) {
				TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleTextView!=null) {
					String title;
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						title = this.trackInfoTitle;
					}else {
						title = this.getString(R.string.track_has_no_title);
					}
					titleTextView.setText(title);
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(this.trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

				if (this.trackInfoAlbum!=null&&this.trackInfoAlbum.length()>0) {
					if (albumHeading!=null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine!=null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView!=null) {
						albumTextView.setText(this.trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}else {
					if (albumHeading!=null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine!=null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView!=null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

				if (this.trackInfoYear!=null&&this.trackInfoYear.length()>0) {
					if (yearHeading!=null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine!=null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView!=null) {
						yearTextView.setText(this.trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}else {
					if (yearHeading!=null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine!=null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView!=null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(this.trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading!=null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine!=null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView!=null) {
						descriptionTextView.setText(this.trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the scroll runs after the new text is laid out;
							// trackInfoScrollY restores the offset saved across recreation.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}else {
					if (descriptionHeading!=null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine!=null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView!=null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}else if (id == INFO) {
			// Runs each time INFO is shown, including a restored dialog after recreation with
			// pendingItem from saved state, so the fetch starts here. Live streams query their
			// status page unless known to fail; other items read tags from an asset descriptor or
			// a file. A null item just removes the dialog.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (this.isNewHtml(item.uri)) {
						this.pendingItem = item;
						MediaLoader task = new MediaLoader(new MediaLoader.LoadListener() {
							@Override
							public void onLoaded(ListenerStats stats) {
								showTrackInfo(item, stats);
							}


							@Override
							public void onError(String uri, int code) {
								// A stream without a status page (-1 or -3) is remembered and not
								// queried again; a passing failure is not.
								if (code == -3 || code == -1) {
									lastBadHtml = uri;
								}
								showTrackInfo(item, ListenerStats.empty());
							}
						});
						this.metadataTask = task;
						task.execute(item.uri);
					} else {
						this.showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					this.pendingItem = item;
					InfoTask.InfoResponseReceiver listener = new InfoTask.InfoResponseReceiver() {
						// Clears the fetch state at once, then posts the dialog swap; an empty
						// title falls back to the item's own title.
						@Override
						public void onTrackInfoReceived(final String title, final String album, final String artist, final String year) {
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(INFO);
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACKINFO);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetFetchTask assetTask = new AssetFetchTask(listener);
						this.metadataTask = assetTask;
						try {
							String path = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// Assets live under the playlist folder when it is non-empty: folder
							// audio and uri a.mp3 open audio/a.mp3.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
							assetTask.execute(this.getAssets().openFd(assetPath));
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch is dropped and the item is
							// shown without tags.
							e.printStackTrace();
							this.metadataTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(INFO);
										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACKINFO);
									}
								});
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(listener);
						this.metadataTask = fileInfoTask;
						fileInfoTask.execute(item.uri);
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries matching the current modes, read the same way
	 * as the indicators.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem item = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem item = repeatSubMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the menu codes from ensureStorageAndSet; code 3 sets sound type 4, the
	 * alarm. A denied or empty result sets nothing, and the pending request is cleared in all
	 * cases.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingIndex, 1);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingIndex, 2);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	/**
	 * Only expandable playlists refresh here: an EXPANDED status starts a new expansion and a
	 * SAVED status reloads the file within 24 hours; other statuses leave the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			AdHelper.reload();
			PlaylistStatus status = Audio573534_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.loadExpandedPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				this.loadPlaylistWithMaxAge(86400000L);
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
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate, including LastBad7Html. The scroll offset is read
	 * from the live dialog view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the player and starts and binds the cache service once per start, since the flags stop
	 * a second onStart before onStop from binding again. Receivers are registered with the local
	 * broadcast manager only when not already registered, and the controls are then refreshed from
	 * the current service state.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);

		if(!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent audioIntent = new Intent("com.obneren.Mouh_Milano_2019.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
			this.bindService(audioIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
			this.startService(new Intent("com.sampledev.Mouh_Milano_2019.AudioCache.action.START", null, this, AudioCacheService.class));
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obneren.Mouh_Milano_2019.broadcast.STATE_CHANGED");
			filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.POSITION_CHANGED");
			filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.TRACK_CHANGED");
			filter.addAction("com.obneren.Mouh_Milano_2019.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if(this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if(this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obneren.Mouh_Milano_2019.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);

			}
		}

		if(this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obneren.Mouh_Milano_2019.Audio573534.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obneren.Mouh_Milano_2019.Audio573534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obneren.Mouh_Milano_2019.Audio573534.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obneren.Mouh_Milano_2019.Audio573534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obneren.Mouh_Milano_2019.Audio573534.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		this.refreshSeekBar();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels cache
	 * reconciliation, unbinds both services together as onStart bound them together, and
	 * unregisters the receivers. View references are dropped so the next start looks them up
	 * again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(this.playlistExpandable && !Audio573534_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistFile();
		}

		if(this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if(this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playerConnection);
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if(this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if(this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	/**
	 * A top colour of -1 means none; the bottom colour goes to applyThemeColors, where -1 again
	 * means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int topColor, int bottomColor) {
		if(topColor != -1) {
			this.toolbarColor = topColor;
			LinearLayout llControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if(llControls != null) {
				llControls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(bottomColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.obneren.Mouh_Milano_2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.obneren.Mouh_Milano_2019.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

	/**
	 * Loaded and expanded playlists replace the screen's playlist but keep the user's repeat and
	 * shuffle modes. mustRestartAudio is computed before the replacement, against the old list, so
	 * the service gets the new list when it had none or held this screen's list. A loaded playlist
	 * is saved again; PLAYLIST_NOT_LOADED falls back to expansion, and of the error statuses only
	 * ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean mustRestartAudio;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist loadedPlaylist;
			if("com.obneren.Mouh_Milano_2019.Audio573534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				mustRestartAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio573534_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylistFile();
					if(mustRestartAudio) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshSeekBar();
					if(audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if("com.obneren.Mouh_Milano_2019.Audio573534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadExpandedPlaylist();
			} else if ("com.obneren.Mouh_Milano_2019.Audio573534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				mustRestartAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio573534_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if(mustRestartAudio) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.obneren.Mouh_Milano_2019.Audio573534.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.obneren.Mouh_Milano_2019.PlaylistManager.extra.STATUS");
				if(statusName == null) {
					return ;
				}

				// valueOf throws if the status name is not a PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch(status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores everything while the service plays another playlist. State changes set buttons,
	 * title and blinking and then redraw the list; position broadcasts move the seek bar; text
	 * broadcasts set the title, showing no_track for empty text and a blank title for text
	 * arriving while stopped; error messages replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingCurrent()) {
				return;
			}
			if ("com.obneren.Mouh_Milano_2019.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.STATE");
				intent.getIntExtra("com.obneren.Mouh_Milano_2019.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing already shows the pause button and a zeroed position.
						updatePlayButtons(true);
						stopBlinking();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						// A stop blanks the title unless it already reads no_track.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshSeekBar();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obneren.Mouh_Milano_2019.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.obneren.Mouh_Milano_2019.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				}
			} else {
				String nowPlaying;
				if ("com.obneren.Mouh_Milano_2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					nowPlaying = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.NOW_PLAYING_TEXT");
					if(nowPlaying != null && nowPlaying.length() != 0) {
						if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = getString(R.string.no_track);
					}

					setTrackTitle(nowPlaying);
				} else if ("com.obneren.Mouh_Milano_2019.broadcast.ERROR".equals(action)) {
					nowPlaying = intent.getStringExtra("com.obneren.Mouh_Milano_2019.extra.ERROR_MESSAGE");
					if(nowPlaying != null) {
						setTrackTitle(nowPlaying);
					}
				}
			}
		}
	}

	/**
	 * Background reconciliation of cache entries for each track of the activity's playlist,
	 * started after the cache binding connects; activity must be set before execute. It returns
	 * true when any entry changed, and onPostExecute then redraws the list unless cancelled. The
	 * loop checks isCancelled on each track so onStop can end it early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio573534 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist current = this.activity.playlist;
			boolean dirty = false;
			if(current != null && this.activity.cacheService != null) {
				boolean cacheReadable = NetworkPolicy.canUseCache();
				boolean downloadAllowed = NetworkPolicy.canDownload();
				// With the player bound, entries are also matched against playback: only the
				// service's current track of this playlist is marked PLAYING, STREAMING or PAUSED.
				if(this.activity.audioService != null) {
					boolean usingCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service plays another list, the AudioItem.empty() value is compared
					// with each track instead of a real current item.
					AudioItem currentItem = usingCurrent?this.activity.audioService.getCurrentItem():AudioItem.empty();
					int itemCount = this.activity.playlist.size();
					dirty = false;

					for(int i = 0; i < itemCount && !this.isCancelled(); ++i) {
						AudioItem track = this.activity.playlist.getItem(i);
						if(track != null) {
							String url = track.uri;
							boolean isCurrent = track.sameAs(currentItem);
							if(this.activity.cacheService.containsKey(url)) {
								CacheItem cached = this.activity.cacheService.getCacheItem(url);
								// A pinned entry is unmarked as cached when the cache cannot be
								// read or its file is gone.
								if(cached.pinned) {
									if(!(cacheReadable && this.activity.isCachedFileAvailable(cached.path))) {
										this.activity.cacheService.setCached(url, false);
										dirty = true;
									}
								} else if(cached.state == CacheItem.CacheState.DOWNLOADED) {
									if(cacheReadable && this.activity.isCachedFileAvailable(cached.path)) {
										this.activity.cacheService.setCached(url, true);
									} else {
										this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}

									dirty = true;
								}

								CacheItem.CacheState state = cached.state;
								// Queued downloads resume when downloads are allowed; a PLAYING or
								// STREAMING mark on a track that is not the current one becomes
								// STOPPED.
								if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if(track.isCacheable() && !track.trackType.isLiveStream()) {
										this.activity.cacheService.download(track.uri);
									}
								} else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!usingCurrent || !isCurrent)) {
									this.activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}

							// The current track's mark follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if(usingCurrent && isCurrent) {
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
									}

									dirty = true;
								} else if(this.activity.audioService.isPaused()) {
									this.activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without the player only the pinned and downloaded checks run; continue skips
					// entries that need no change, so they leave dirty untouched.
					int itemCount = this.activity.playlist.size();
					dirty = false;

					for(int index = 0; index < itemCount && !this.isCancelled(); ++index) {
						AudioItem track = this.activity.playlist.getItem(index);
						if(track != null) {
							String url = track.uri;
							if(this.activity.cacheService.containsKey(url)) {
								CacheItem cached = this.activity.cacheService.getCacheItem(url);
								if(cached.pinned) {
									if(cacheReadable && this.activity.isCachedFileAvailable(cached.path)) {
										continue;
									}

									this.activity.cacheService.setCached(url, false);
								} else {
									if(cached.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if(cacheReadable && this.activity.isCachedFileAvailable(cached.path)) {
										this.activity.cacheService.setCached(url, true);
									} else {
										this.activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}

								dirty = true;
							}
						}
					}
				}
			}

			return dirty;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// result is the boxed dirty flag returned by doInBackground.
			if(!this.isCancelled() && ((Boolean)result).booleanValue() && this.activity.playlistView != null) {
				RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}
}
