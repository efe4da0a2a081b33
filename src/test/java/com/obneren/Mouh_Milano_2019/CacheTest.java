/*
 * Exercises AudioCacheService end to end under Robolectric. Each test starts a local stream server
 * and registers a local-broadcast receiver that records the last dot-segment of every cache and
 * downloader broadcast. It then creates a fresh cache service on its own cache file. Downloads go
 * out as started IntentServices that Hosts.pump runs to completion, so checks on files, cache
 * states and broadcasts only hold after a pump. The cancel test instead drives FileDownloader by
 * hand, so that it can cancel the download between its start and its end.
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
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService with its helper services, downloading from the stand-in stream server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The cache and downloader broadcast actions begin with this prefix, and the loader's filename
     * extra is keyed by it too.
     */
    private static final String PREFIX = "com.sampledev.Mouh_Milano_2019.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Short names of received broadcasts, in arrival order; the receiver keeps only the text after
     * the last dot, so an action ending in .DOWNLOADED is stored as DOWNLOADED.
     */
    private final List<String> received = new ArrayList<>();
    private StreamServer server;
    private AudioCacheService cache;
    private String track;

    @Before
    public void setUp() throws Exception {
        // Clears the static broadcast manager and cache maps first, so receivers and maps left by
        // an earlier test do not see this test's broadcasts.
        Hosts.reset();
        server = Hosts.startServer(context);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        track = context.getString(R.string.remote_track_url);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The service is created but not started; switchCache points it at a test-only cache file,
        // and the pump runs any IntentService that switch started, so the map is ready before the
        // test body.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.switchCache("Test_cache.dat");
        Hosts.pump(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsATrackIntoTheCacheAndSavesIt() throws Exception {
        // The service goes to the foreground while the download runs; the pump below runs the
        // download to its end, after which the foreground must be stopped again.
        assertTrue(cache.download(track));
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        Hosts.pump(context);
        File file = new File(cache.getPath(track));
        assertTrue(file.exists());
        assertEquals(new File(cache.getDirectory()), file.getParentFile());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(track).state);
        assertTrue(received.contains("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The pass that saved the cache left a file that reads back with the download.
        Hosts.run(AudioCacheLoader.class, new Intent(context, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "Test_cache.dat"));
        // The map is looked up only after the loader has run, so it reflects what was read back
        // from the saved file.
        AudioCacheMap saved = AudioCacheService.findMap("Test_cache.dat");
        assertTrue(saved.isCached(track));
        assertEquals(file.getPath(), saved.getPath(track));
    }

    @Test
    public void playsADownloadedTrackThroughTheAutoplayIntent() throws Exception {
        // The autoplay PendingIntent wraps a PLAY start of AudioService; that is not an
        // IntentService, so Hosts.pump returns it instead of running it, which lets the test count
        // it.
        Intent play = new Intent("com.obneren.Mouh_Milano_2019.audio.action.PLAY", null, context, AudioService.class);
        PendingIntent autoplay = PendingIntent.getService(context, 1, play, 0);
        cache.download(track, false, true, autoplay);
        List<Intent> started = Hosts.pump(context);
        // Exactly one non-IntentService start came out of the pump: the autoplay intent.
        assertEquals(1, started.size());
        assertEquals(play.getAction(), started.get(0).getAction());

        // A track already in the cache plays at once.
        cache.download(track, false, true, autoplay);
        // The second request finds the track cached, so autoplay fires again without a download
        // and ALREADY_IN_CACHE is broadcast.
        assertEquals(1, Hosts.pump(context).size());
        assertTrue(received.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        // The query makes a distinct URL, with its own cache entry and path separate from the
        // other tests' track.
        String longTrack = track + "?seconds=60";
        cache.download(longTrack);
        // The downloader is built from the start request by hand rather than through Hosts.pump,
        // which would run it to its end before the cancel could be sent.
        Intent request = shadowOf(context).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request)
                .create().startCommand(0, 1);
        // Waits at most about 5 seconds (500 rounds of 10 ms), idling the main looper each round
        // so the first PROGRESS broadcast can be delivered.
        for (int i = 0; i < 500 && !received.contains("PROGRESS"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // cancelDownload starts another intent for the downloader; it goes to the same controller,
        // so the instance already downloading receives it.
        cache.cancelDownload(longTrack);
        Hosts.run(downloader, shadowOf(context).getNextStartedService());
        // Idles the downloader's worker looper and then the main one, so the cancel is handled and
        // its broadcasts reach the cache service before the state is checked.
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled download leaves the item CANCELLED and no file at its cache path.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(longTrack).state);
        assertFalse(new File(cache.getPath(longTrack)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
