/*
 * Builds one emulated device for screen tests. It resets static state, mounts external storage and
 * makes every MediaPlayer source report the same media info. It creates AudioService and
 * AudioCacheService once and registers their binders, so a bindService from an activity reaches
 * these same instances, then starts the local stream server. Tests call open to go from the
 * launcher to a screen and pump to carry out whatever the screens started; stop shuts the server
 * down and belongs in tearDown.
 */
package com.obneren.Mouh_Milano_2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Android device the screens run on, as the host plays it: mounted storage, media that
 * plays for four seconds, the app's two bound services, the services started by the app run to
 * their end, and the stand-in stream server.
 */
final class Device {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    final StreamServer server;
    /**
     * The actions that the cache service was started with, in order.
     */
    final List<String> cacheActions = new ArrayList<>();

    Device() throws IOException {
        Hosts.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Robolectric's MediaInfo takes a duration and a preparation delay in
                // milliseconds: 4000 ms long, ready after 10 ms, for every data source.
                return new ShadowMediaPlayer.MediaInfo(4000, 10);
            }
        });
        // A file descriptor stands for the file it reads and where, so tags can be registered
        // for an asset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Keys take the form path@offset, so two descriptors for the same file and offset
                // map to one DataSource.
                return fileOf(fd) + "@" + offset;
            }
        });
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // bindService on the application returns these binders, so activities bind to the very
        // instances the test holds and pump feeds starts to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        // The cache service's binder is registered against an explicit intent for that service,
        // alongside its component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        server = Hosts.startServer(app);
    }

    /**
     * Resolves a descriptor to the path of the file it has open by reading its private fd number
     * and following the matching /proc/self/fd link; if that fails, the descriptor's own text is
     * used.
     */
    static String fileOf(FileDescriptor fd) {
        try {
            int number = ReflectionHelpers.getField(fd, "fd");
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toString();
        } catch (IOException e) {
            return fd.toString();
        }
    }

    void stop() {
        server.stop();
    }

    /**
     * Delivers the started services' intents until none is left, and lets 20 ms pass; returns
     * the intents of activities that were started.
     */
    @SuppressWarnings("unchecked")
    List<Intent> pump() throws ClassNotFoundException {
        List<Intent> activities = new ArrayList<>();
        boolean more = true;
        while (more) {
            more = false;
            // Each round first lets 20 ms of main-looper time pass, so delayed posts become due,
            // then drains the started services; the loop repeats while a round delivered any
            // start, since handling one may start more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                more = true;
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                // AudioService and the cache service starts go to the instances created above
                // rather than new ones, so their state carries across the test.
                if (service == AudioService.class) {
                    audio.onStartCommand(intent, 0, 1);
                } else if (service == AudioCacheService.class && intent.getAction() != null) {
                    // Robolectric lists binds with the starts; a bind has no action.
                    cacheActions.add(intent.getAction());
                    cache.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(service)) {
                    Hosts.run((Class<IntentService>) service, intent);
                }
            }
            // Activity starts are only collected, never launched.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                activities.add(intent);
            }
        }
        return activities;
    }

    /**
     * Opens the launcher and taps the screen at position; returns the screen, started.
     */
    <T extends Activity> T open(int position) throws ClassNotFoundException {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's list is found by android.R.id.list when the layout has one, otherwise as
        // the first child of the content view.
        ListView list = (ListView) launcher.findViewById(android.R.id.list) != null
                ? (ListView) launcher.findViewById(android.R.id.list)
                : (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Position serves as both position and id of the click; the launcher answers with an
        // activity start, read back from its shadow.
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // The screen is built from that intent and set up through resume, then pump runs the
        // service starts its creation made.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        pump();
        return activity;
    }
}
