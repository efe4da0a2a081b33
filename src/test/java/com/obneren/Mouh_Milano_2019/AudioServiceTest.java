/*
 * Drives AudioService under Robolectric by calling onStartCommand with the intents a screen would
 * send and advancing the main looper clock. It checks the state broadcasts, the current index and
 * the foreground notification. Every test starts from a playlist built from the Audio573533
 * resource arrays, whose four tracks the assertions rely on. A local receiver records every
 * broadcast in order, so the assertions compare sequences of states and actions. The ringtone test
 * runs SetRingtoneService the same way and checks the recorded broadcasts and the system setting.
 */
package com.obneren.Mouh_Milano_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * AudioService and SetRingtoneService driven by their intents as the screens drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "com.obneren.Mouh_Milano_2019.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the extra.STATE value when present, else the action without PREFIX, such as
     * "Playing" or "SetRingtoneService.ERROR".
     */
    private final List<String> received = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    private Device device;

    @Before
    public void setUp() throws Exception {
        // A new Device for each test; its audio service is the one under test, and tearDown stops
        // the device.
        device = new Device();
        service = device.audio;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"broadcast.STATE_CHANGED", "broadcast.TRACK_CHANGED",
                "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"}) {
            filter.addAction(PREFIX + name);
        }
        // Matches the CATEGORY_DEFAULT that SetRingtoneService adds to its broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                received.add(state != null ? state : intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio573533/playlist_5";
        expander.activityClassName = "com.obneren.Mouh_Milano_2019.Audio573533";
        // build runs on the test thread, and would fetch any PLAYLIST track over the network
        // there.
        playlist = expander.withResources(context, R.array.Audio573533_track_files,
                R.array.Audio573533_track_titles, R.array.Audio573533_track_descriptions,
                R.array.Audio573533_track_types).build();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private void send(String action, int index) {
        // Calls onStartCommand directly instead of starting the service, then runs all work queued
        // on the main looper.
        service.onStartCommand(new Intent(action, null, context, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
        // Also advances the main looper clock by 20 ms, which the assertions on Playing rely on.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    @Test
    public void playsPausesResumesAndStops() {
        service.setPlaylist(playlist);
        play(1);
        // Starting a stopped track broadcasts Preparing, then the track change, then Playing.
        assertEquals(java.util.Arrays.asList("Preparing", "broadcast.TRACK_CHANGED", "Playing"), received);
        assertTrue(service.isPlaying() && service.hasTrack());
        assertEquals("Navigli", service.getNowPlayingText());
        // Track 1 lasts 4000 ms in these resources; the end-of-track waits below go just past
        // that.
        assertEquals(4000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        play(1);
        assertTrue(service.isPlaying());
        assertEquals("Playing", received.get(received.size() - 1));
        // Resuming after a pause must not prepare the track again.
        assertFalse(received.subList(4, received.size()).contains("Preparing"));

        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        service.setPlaylist(playlist);
        play(3);
        // On the last track under OFF, a manual next stays put.
        send(service.getNextAction(), 0);
        assertEquals(3, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), 0);
        // ALL_TRACKS wraps both ways: next goes from 3 to 0, and previous goes from 0 back to 3.
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), 0);
        assertEquals(3, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(0);
        send(service.getPreviousAction(), 0);
        // Under OFF, previous from the first track stays at 0.
        assertEquals(0, playlist.getCurrentIndex());

        // A track that ends is repeated under ONE_TRACK, followed by the next under OFF, and the
        // last one ends the playback.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Waits just past the track's length so that the service's end-of-track advance runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4100));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(service.isStopped());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(3);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4100));
        assertTrue(service.isStopped());
    }

    @Test
    public void playsAPlaylistItDoesNotHoldOnceItsManagerLoadsIt() throws Exception {
        // Saves the playlist under the manager's file name so that its load intent can read it
        // back.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio573533_playlist.json");
        Intent load = Audio573533_PlaylistManager.createLoadIntent(context, "Audio573533_playlist.json");
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(PREFIX + "extra.TITLE", "Remote track")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        // The service does not hold this playlist yet, so it shows the title from the intent and
        // starts the load intent through the PendingIntent.
        service.onStartCommand(intent, 0, 1);
        assertEquals("Remote track", service.getNowPlayingText());
        // The load intent that the service started through the PendingIntent.
        Intent sent = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // After the manager handles the load intent, the assertions require the service to hold
        // the same playlist id at index 2 and to be streaming.
        Hosts.run(Audio573533_PlaylistManager.class, sent);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        assertTrue(service.getPlaylist().isSameAs(playlist));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying() && service.isStreaming());
    }

    @Test
    public void setsARingtoneFromAnAssetAndRefusesALiveStream() {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
                .putExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // Item 0 is an asset track, opened under playlist.folder.
        Hosts.run(SetRingtoneService.class, intent);
        assertEquals("SetRingtoneService.RINGTONE_SET", received.get(0));
        // ALARM_ALERT is the system setting that setActualDefaultRingtoneUri writes for
        // TYPE_ALARM.
        assertNotNull(Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));

        // Item 3 is the live stream, which onHandleIntent refuses before copying anything.
        Hosts.run(SetRingtoneService.class, intent.putExtra(
                PREFIX + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(3)));
        assertEquals("SetRingtoneService.ERROR", received.get(1));
    }
}
