/*
 * Answers cache questions from the external storage state alone: reading is allowed while storage
 * is mounted, even read-only, and writing only while it is mounted writable.
 */
package com.obneren.Mouh_Milano_2019;

import android.os.Environment;

/**
 * When the offline cache may be used. The cache lives on external storage: its files can be
 * played while the storage is readable, and downloads and deletes need it writable.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    public static boolean canUseCache() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still allows playing files that are already cached.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAvailable() {
        // Checks only the storage state, the same as canDownload.
        return canDownload();
    }
}
