/*
 * Resolves the app's display name, from its label string resource or from the label the package
 * manager reports.
 */
package com.obneren.Mouh_Milano_2019;

import android.content.Context;

/**
 * The app's name, for texts that name the app.
 */
public final class AppDetails {

    private AppDetails() {
    }

    /**
     * The string resource id of the app's label, or 0 when the label is not a resource.
     */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        // An id of 0 or less falls back to the package manager's label.
        return id > 0 ? context.getString(id)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
