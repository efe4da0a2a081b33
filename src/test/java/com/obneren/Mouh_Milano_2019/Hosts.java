/*
 * Static helpers shared by the tests for driving services synchronously under Robolectric. run
 * creates an IntentService if needed, delivers one intent, and idles its worker looper and then
 * the main looper, so onHandleIntent and the broadcasts it posts are done when it returns. pump
 * repeats this for every started IntentService until none is queued. reset must come before a test
 * builds its services, since the state it clears is static and outlives a test.
 */
package com.obneren.Mouh_Milano_2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the host does for the tests: runs an IntentService's intent to its end, waits for
 * background work, and starts the stand-in stream server.
 */
final class Hosts {

    private Hosts() {
    }

    /**
     * Forgets what an earlier test left in static fields: the support library's local broadcast
     * manager, which keeps its receivers, and the registered cache maps.
     */
    static void reset() {
        // LocalBroadcastManager.getInstance makes a new manager, with no receivers, once this
        // static instance is null.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
    }

    static <T extends IntentService> T run(Class<T> service, Intent intent) {
        return run(Robolectric.buildService(service), intent);
    }

    static <T extends IntentService> T run(ServiceController<T> controller, Intent intent) {
        // mServiceLooper is set in IntentService.onCreate, so null means create has not run; this
        // lets one controller take several intents without being created twice.
        if (ReflectionHelpers.getField(controller.get(), "mServiceLooper") == null) {
            controller.create();
        }
        controller.withIntent(intent).startCommand(0, 1);
        // The worker looper runs onHandleIntent; the main looper then delivers what it posted,
        // such as local broadcasts.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Starts the stand-in stream server on the port that the settings name.
     */
    static StreamServer startServer(Context context) throws IOException {
        // Only the port of the live stream URL is used, so the server listens where the app's
        // stream setting points.
        StreamServer server = new StreamServer(Uri.parse(context.getString(R.string.live_stream_url)).getPort(),
                "Milano Radio");
        server.start();
        return server;
    }

    /**
     * Runs the IntentServices that were started, and those they start in turn; returns the
     * intents of the other services that were started.
     */
    @SuppressWarnings("unchecked")
    static List<Intent> pump(Application app) throws ClassNotFoundException {
        List<Intent> others = new ArrayList<>();
        Intent intent;
        // Idling the main looper first lets pending posts make their service starts before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                // An IntentService run here may start more services; they join the same queue and
                // are taken by later turns of this loop.
                run((Class<IntentService>) service, intent);
            } else {
                others.add(intent);
            }
        }
        return others;
    }
}
