/*
 * Runs the same scenario against each playlist manager IntentService under a parameterized runner,
 * one run per screen. Each parameter pairs a screen name with the package prefix that its
 * manager's action, broadcast and extra names use, and the constructor derives the manager class
 * and those prefixes from it. The test seeds a current playlist, then sends EXPAND, then LOAD for
 * a good, a missing, an old and an empty file, then CANCEL, all through one service controller. It
 * checks the first broadcast of each run, its STATUS extra and the status kept in shared
 * preferences.
 */
package com.obneren.Mouh_Milano_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each playlist manager driven by its intents as a screen drives it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][]{
                {"Audio573530", "com.obneren"}, {"Audio573531", "com.sampledev"},
                {"Audio573532", "com.exampledev"}, {"Audio573533", "com.exampledev"},
                {"Audio573534", "com.obneren"}, {"Audio573535", "com.obneren"},
                {"Audio573536", "com.example"}, {"Audio573538", "com.example"},
                {"Audio573539", "com.obneren"},
                {"Audioplayer_1579450324_21a72fe688", "com.example"},
                {"Audioplayer_1579450796_669fb8060d", "com.example"}});
    }

    private final Class<? extends IntentService> manager;
    private final String actions;
    private final String extras;
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String owner, String pkg) throws Exception {
        // One owner's manager class is named AudioplayerPlaylistManager; every other is the owner
        // followed by _PlaylistManager, e.g. Audio573530 gives Audio573530_PlaylistManager, all in
        // the same Java package.
        String name = owner.startsWith("Audioplayer_1579450324") ? "AudioplayerPlaylistManager"
                : owner + "_PlaylistManager";
        manager = (Class<? extends IntentService>) Class.forName("com.obneren.Mouh_Milano_2019." + name);
        // Actions and broadcasts share one prefix ending in a dot, so the LOAD action is that
        // prefix plus action.LOAD; the extras prefix leaves the owner out.
        actions = pkg + ".Mouh_Milano_2019." + owner + ".PlaylistManager.";
        extras = pkg + ".Mouh_Milano_2019.PlaylistManager.extra.";
    }

    private Intent intent(String action, String filename) {
        return new Intent(actions + "action." + action, null, context, manager)
                .putExtra(extras + "FILENAME", filename);
    }

    /**
     * Clears the record first, so after a run received holds only that run's broadcasts; returns
     * the first, or null when none came.
     */
    private Intent run(ServiceController<? extends IntentService> controller, Intent intent) {
        received.clear();
        Hosts.run(controller, intent);
        return received.isEmpty() ? null : received.get(0);
    }

    private void assertBroadcast(Intent broadcast, String action, PlaylistStatus status) {
        assertEquals(actions + "broadcast." + action, broadcast.getAction());
        if (status != null) {
            assertEquals(status.name(), broadcast.getStringExtra(extras + "STATUS"));
        }
    }

    @Test
    public void expandsSavesLoadsAndCancels() throws Exception {
        // Reset comes before getInstance below, so the receiver is registered on a fresh manager.
        Hosts.reset();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(actions + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The seed playlist has only an id; EXPAND must keep that id while filling in four tracks.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.id = "Test/playlist_1";
        // setCurrentPlaylist is static on the manager, so the current playlist is shared by every
        // run and read back with getCurrentPlaylist.
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist",
                ReflectionHelpers.ClassParameter.from(Playlist.class, seed.build()));
        // One controller is created once and reused; Hosts.run then skips create, so the same
        // service instance handles every intent, including the CANCEL below.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();

        // With SAVE_AFTER_EXPANDING the run broadcasts EXPANDED first and SAVED second, and writes
        // the file to the app's private files.
        Intent expand = intent("EXPAND", "test_playlist.json")
                .putExtra(extras + "FILES_RES_ID", R.array.Audio573533_track_files)
                .putExtra(extras + "TITLES_RES_ID", R.array.Audio573533_track_titles)
                .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.Audio573533_track_descriptions)
                .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.Audio573533_track_types)
                .putExtra(extras + "SAVE_AFTER_EXPANDING", true);
        assertBroadcast(run(controller, expand), "PLAYLIST_EXPANDED", null);
        assertBroadcast(received.get(1), "PLAYLIST_SAVED", null);
        assertTrue(context.getFileStreamPath("test_playlist.json").exists());
        Playlist expanded = ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
        assertEquals(4, expanded.size());
        assertEquals("Test/playlist_1", expanded.id);

        assertBroadcast(run(controller, intent("LOAD", "test_playlist.json")), "PLAYLIST_LOADED", null);
        Playlist loaded = ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
        // LOAD replaces the current playlist with a new object holding the same tracks.
        assertTrue(loaded != expanded && loaded.hasSameTracks(expanded));
        // The status lives in preferences named by the action prefix without its final dot, under
        // the key STATUS.
        assertEquals(PlaylistStatus.FRESH.name(), context.getSharedPreferences(
                actions.substring(0, actions.length() - 1), Context.MODE_PRIVATE).getString("STATUS", ""));

        assertBroadcast(run(controller, intent("LOAD", "missing.json")), "PLAYLIST_NOT_LOADED",
                PlaylistStatus.NOT_FOUND);

        // Overwrites the saved file with a timestamp two days old (86400000 ms per day) and an
        // empty playlist, which the manager must report as STALE.
        try (FileOutputStream out = context.openFileOutput("test_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L)
                    + ",\"playlist\":{}}").getBytes("UTF-8"));
        }
        assertBroadcast(run(controller, intent("LOAD", "test_playlist.json")), "PLAYLIST_NOT_LOADED",
                PlaylistStatus.STALE);

        // A zero-length file exists but cannot be read as a playlist, giving ERROR_LOADING rather
        // than NOT_FOUND.
        context.openFileOutput("empty.json", Context.MODE_PRIVATE).close();
        assertBroadcast(run(controller, intent("LOAD", "empty.json")), "PLAYLIST_NOT_LOADED",
                PlaylistStatus.ERROR_LOADING);

        // After CANCEL, the later LOAD and EXPAND runs broadcast ERROR with a cancelled status
        // instead of doing their work.
        run(controller, new Intent(actions + "action.CANCEL", null, context, manager));
        assertBroadcast(run(controller, intent("LOAD", "test_playlist.json")), "ERROR",
                PlaylistStatus.CANCELLED_LOADING);
        assertBroadcast(run(controller, expand), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // The cancelled EXPAND sends only that ERROR, with no SAVED after it, and stores
        // CANCELLED_EXPANDING as the kept status.
        assertEquals(1, received.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), context.getSharedPreferences(
                actions.substring(0, actions.length() - 1), Context.MODE_PRIVATE).getString("STATUS", ""));
    }
}
