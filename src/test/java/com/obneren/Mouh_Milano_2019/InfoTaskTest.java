package com.obneren.Mouh_Milano_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * The tag and stats tasks against the stand-in stream server.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private StreamServer server;
    private final Object[] result = new Object[2];

    @Before
    public void setUp() throws Exception {
        server = Hosts.startServer(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private final MediaLoader.LoadListener statsListener = new MediaLoader.LoadListener() {
        @Override
        public void onLoaded(ListenerStats stats) {
            result[0] = stats;
        }

        @Override
        public void onError(String uri, int code) {
            result[0] = uri;
            result[1] = code;
        }
    };

    @Test
    public void readsTheStatsOfAStreamFromItsServer() throws Exception {
        String stream = context.getString(R.string.live_stream_url);
        InputStream listener = new URL(stream).openStream();
        listener.read();
        new MediaLoader(statsListener).execute(stream);
        Hosts.await(result);
        ListenerStats stats = (ListenerStats) result[0];
        assertEquals(1, stats.currentListeners);
        assertEquals(1, stats.uniqueListeners);
        assertEquals(64, stats.bitrate);
        assertEquals("Milano Radio", stats.getTitle());
        listener.close();
    }

    @Test
    public void tellsAnAddressWithoutAStatusPageFromAPassingFailure() throws Exception {
        new MediaLoader(statsListener).execute("rtsp://localhost/live");
        Hosts.await(result);
        assertEquals(-1, result[1]);
        result[0] = null;
        new MediaLoader(statsListener).execute("http://localhost:1/live");
        Hosts.await(result);
        assertEquals("http://localhost:1/live", result[0]);
        assertEquals(-2, result[1]);
    }

    @Test
    public void readsTheTagsOfARemoteFile() throws Exception {
        String file = context.getString(R.string.remote_track_url);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        final String[] tags = new String[4];
        new FileInfoTask(new InfoTask.InfoResponseReceiver() {
            @Override
            public void onTrackInfoReceived(String title, String album, String artist, String year) {
                tags[0] = title;
                tags[2] = artist;
                result[0] = "done";
            }
        }).execute(file);
        Hosts.await(result);
        assertEquals("Artist", tags[2]);
        assertNull(tags[0]);
    }
}
