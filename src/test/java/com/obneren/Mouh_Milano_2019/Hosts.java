package com.obneren.Mouh_Milano_2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the Android host does for the tests: runs an IntentService's intent to its end.
 */
final class Hosts {

    private Hosts() {
    }

    static <T extends IntentService> T run(Class<T> service, Intent intent) {
        return run(Robolectric.buildService(service), intent);
    }

    static <T extends IntentService> T run(ServiceController<T> controller, Intent intent) {
        if (ReflectionHelpers.getField(controller.get(), "mServiceLooper") == null) {
            controller.create();
        }
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
