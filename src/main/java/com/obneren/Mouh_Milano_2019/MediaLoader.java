/*
 * Fetches a stream server's status page on the worker thread, strips its markup and splits the
 * seven comma-separated fields into a ListenerStats. On failure, the worker thread records a code
 * in error, and onPostExecute passes it to the listener together with the uri.
 */
package com.obneren.Mouh_Milano_2019;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the listener statistics of a live stream from its server's status page, /7.html, whose
 * body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class MediaLoader extends InfoTask<String, ListenerStats> {

    /**
     * The stats, or why there are none: NO_STATUS_PAGE and NOT_A_STATUS_PAGE won't change for the
     * address, NOT_READ may pass.
     */
    public interface LoadListener {
        void onLoaded(ListenerStats stats);

        void onError(String uri, int code);
    }

    static final int NO_STATUS_PAGE = -1;
    static final int NOT_READ = -2;
    static final int NOT_A_STATUS_PAGE = -3;

    private final LoadListener listener;
    private String uri;
    private int error;

    public MediaLoader(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL page = new URL(new URL(uri), "/7.html");
            // A non-http scheme has no status page. "https" passes this check because it starts
            // with "http".
            if (!page.getProtocol().startsWith("http")) {
                error = NO_STATUS_PAGE;
                return null;
            }
            connection = (HttpURLConnection) page.openConnection();
            // The server serves its status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // A 5xx response may clear up later, so it gives NOT_READ; any other status, such
                // as 404, gives NO_STATUS_PAGE.
                error = code >= 500 ? NOT_READ : NO_STATUS_PAGE;
                return null;
            }
            InputStream in = connection.getInputStream();
            // Tags are removed before splitting: "<body>12,1,30,100,25,128,Song</body>" becomes
            // "12,1,30,100,25,128,Song".
            String body = new String(Playlist.readAll(in), "UTF-8").replaceAll("<[^>]*>", "").trim();
            in.close();
            // With a limit of 7, commas inside the song title stay in fields[6]: "...,128,Artist,
            // Title" gives the title "Artist, Title".
            String[] fields = body.split(",", 7);
            if (fields.length < 7) {
                error = NOT_A_STATUS_PAGE;
                return null;
            }
            return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            // A page with seven fields but a non-numeric count is not a status page.
            error = NOT_A_STATUS_PAGE;
        } catch (IOException e) {
            // MalformedURLException is an IOException, so an address that cannot be parsed gives
            // NO_STATUS_PAGE, while timeouts and other read failures give NOT_READ.
            error = e instanceof java.net.MalformedURLException ? NO_STATUS_PAGE : NOT_READ;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // A null result always comes with error already set by the worker thread.
        if (stats != null) {
            listener.onLoaded(stats);
        } else {
            listener.onError(uri, error);
        }
    }
}
