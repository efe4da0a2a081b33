package com.obneren.Mouh_Milano_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Every job on Audio573530, opened from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573530Test {

    private Device device;
    private Audio573530 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        screen = device.open(0);
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private List<Intent> select(int position, int group) throws Exception {
        screen.onContextItemSelected(new RowMenu(list, position).group(group));
        return device.pump();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        device.pump();
    }

    private void menu(int id) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        device.pump();
    }

    private String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Dialog trackInfo(int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so the info dialog is
        // created anew each time, as the platform would prepare it anew.
        screen.removeDialog(2);
        screen.showingTrackInfo = false;
        select(position, 6);
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            device.pump();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsTheTracksThroughItsPlaylistManager() throws Exception {
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("First server track", ((ItemAdapter) list.getAdapter()).getItem(4).title);
        assertTrue(screen.getFileStreamPath("Audio573530_playlist.json").exists());
        // Opened again with the server gone, the screen shows the list its manager saved.
        device.server.stop();
        RecyclerView again = (RecyclerView) device.open(0).findViewById(R.id.recycler);
        assertEquals(6, again.getAdapter().getItemCount());
    }

    @Test
    public void playsPausesSkipsAndStops() throws Exception {
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        device.pump();
        assertTrue(device.audio.isPlaying());
        assertEquals("Morning in Milan", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(screen.getComponentName(), shadowOf(shadowOf(device.audio).getLastForegroundNotification()
                .contentIntent).getSavedIntent().getComponent());

        click(R.id.pause);
        assertTrue(device.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(device.audio.isPlaying());
        click(R.id.next);
        assertEquals(1, device.audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, device.audio.getPlaylist().getCurrentIndex());
        menu(R.id.stop);
        assertTrue(device.audio.isStopped());
    }

    @Test
    public void keepsTheShuffleAndRepeatModes() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audio.getRepeatMode());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.obneren.Mouh_Milano_2019.AudioActivity", 0)
                .getString("REPEAT_MODE", ""));
    }

    @Test
    public void showsTheTagsOfAnAssetAndTheStatsOfTheStream() throws Exception {
        AssetFileDescriptor afd = screen.getAssets().openFd("Audio573530/playlist_2/track1.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        Dialog dialog = trackInfo(0);
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("Morning in Milan", text(dialog, R.id.title_text));

        dialog = trackInfo(3);
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Bitrate: 64"));
    }

    @Test
    public void remembersAStreamWithoutAStatusPageButNotAPassingFailure() throws Exception {
        AudioItem stream = ((ItemAdapter) list.getAdapter()).getItem(3);
        stream.uri = "http://localhost:1/stream";
        trackInfo(3);
        assertNull(screen.lastBadHtml);
        stream.uri = "rtsp://localhost/stream";
        trackInfo(3);
        assertEquals(stream.uri, screen.lastBadHtml);
        trackInfo(3);
        assertNull(screen.metadataTask);
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void setsAnAlarmSoundButNotFromTheStream() throws Exception {
        shadowOf(device.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        select(0, 3);
        assertTrue(Settings.System.getString(screen.getContentResolver(), Settings.System.ALARM_ALERT) != null);
        select(3, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesAndRefreshes() throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = device.pump().get(0);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Mouh Milano 2019"), share.getStringExtra(Intent.EXTRA_TEXT));
        share = select(2, 4).get(0);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(device.app.getString(R.string.remote_track_url)));
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        screen.getFileStreamPath("Audio573530_playlist.json").delete();
        menu(R.id.refresh);
        assertTrue(screen.getFileStreamPath("Audio573530_playlist.json").exists());
    }

    @Test
    public void downloadsATrackFromTheRowMenuAndDeletesIt() throws Exception {
        String uri = device.app.getString(R.string.remote_track_url);
        assertTrue(new RowMenu(list, 2).groups().containsAll(Arrays.asList(11, 12, 14)));
        assertFalse(new RowMenu(list, 0).groups().contains(12));
        select(2, 12);
        File file = new File(device.cache.getPath(uri));
        assertTrue(file.exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, device.cache.getCacheItem(uri).state);
        List<Integer> groups = new RowMenu(list, 2).groups();
        assertTrue(groups.contains(19) && !groups.contains(12));
        select(2, 19);
        for (int i = 0; i < 300 && file.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(file.exists());
    }
}
