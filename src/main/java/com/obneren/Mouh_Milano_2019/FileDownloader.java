/*
 * Queued service that fetches one uri per request into a file. It streams the body into a ".part"
 * file beside the target and renames it into place only when the body is complete. Every stage is
 * broadcast locally, with the request's extras copied onto the broadcast. Cancels skip the queue:
 * their time is recorded per uri in a static map, and each request compares its own timestamp with
 * that map before it starts and after every chunk it reads.
 */
package com.obneren.Mouh_Milano_2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a source uri to a file, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR; each report carries the request's extras. A CANCEL stops the
 * downloads of its uri that were requested before it, running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.sampledev.Mouh_Milano_2019.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /**
     * The time of the last cancel of each uri.
     */
    private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken at once, not after the download it targets.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs as each intent arrives, before the worker thread reaches it, so a
        // cancel is recorded while the target download is still running. A cancel with no
        // TIMESTAMP extra uses the current time. The cancel intent is still queued, and
        // onHandleIntent drops it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancels.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"),
                    intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String uri, long requested) {
        Long cancelled = cancels.get(uri);
        // A cancel stamped 1000 stops requests stamped 900 or 1000 but not one stamped 1100. A
        // request without a TIMESTAMP extra counts as 0, so any cancel of its uri stops it.
        return cancelled != null && cancelled >= requested;
    }

    private void report(Intent request, String result) {
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast action ends in the result name, and it carries all of the request's
        // extras, so receivers can tell which uri and path it belongs to.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra(PREFIX + "extra.FROM_URI");
        long requested = request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        // Only a complete download is ever renamed to the target, so the exists check below never
        // sees a partial file.
        File part = new File(target.getPath() + ".part");
        if (isCancelled(uri, requested)) {
            report(request, "CANCELLED");
            return;
        }
        // Without OVERWRITE, an existing target counts as done and no connection is made.
        if (!request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
            report(request, "DOWNLOADED");
            return;
        }
        report(request, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 becomes an IOException, which the catch turns into an
            // ERROR report carrying its message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.download_failed, uri, connection.getResponseCode()));
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared. For example, "audio/mpeg;
            // charset=x" is checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(getString(R.string.download_not_audio, uri, type));
            }
            // getContentLength returns -1 when the server sends no length, and that value is
            // passed on as TOTAL_BYTES.
            long total = connection.getContentLength();
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException(getString(R.string.unable_to_write_file, dir.getPath()));
            }
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancels are checked once per read of up to 8192 bytes. The stream is closed
                    // before the part file is deleted.
                    if (isCancelled(uri, requested)) {
                        out.close();
                        part.delete();
                        report(request, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // reported starts at 0, so the first chunk always reports. After that, reports
                    // come at most once every 100 ms: with chunks at 0, 40 and 130 ms, the ones at
                    // 0 and 130 ms report.
                    if (System.currentTimeMillis() - reported >= 100) {
                        reported = System.currentTimeMillis();
                        // The progress extras go on a copy, so the request intent that later
                        // reports reuse stays unchanged.
                        report(new Intent(request).putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            // This reads as (exists && !delete) || !rename. It fails when an old target cannot be
            // removed, in which case no rename is tried, or when the rename itself fails.
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                throw new IOException(getString(R.string.unable_to_write_file, target.getPath()));
            }
            report(request, "DOWNLOADED");
        } catch (IOException e) {
            part.delete();
            report(new Intent(request).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()), "ERROR");
        } finally {
            // Runs on every exit, including the cancel return inside the read loop.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
