/*
 * Runs the same user actions on each of the six audio screens, one run per row of screens(). setUp
 * opens the screen through Device. The helpers then act on it by row taps, context-menu groups,
 * option items or button clicks, and each calls device.pump() so queued work and started intents
 * settle before any assertion. The state that is checked comes from Device's shared fields (audio
 * service, cache, server) and from the screen's private fields, read by reflection. Those field
 * names differ per screen, so they come in as parameters.
 */
package com.obneren.Mouh_Milano_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * What a user does on each audio screen, opened from the launcher. Rows 0 and 1 are assets, 2 the
 * remote file, 3 the live stream; an expandable screen adds the server playlist's two tracks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Columns: a name that only labels the run, the launcher position device.open takes, and
        // whether the screen adds the server playlist and saves it to a file. The last two are the
        // names of the screen's private fields for the remembered bad stream and the running info
        // task; a wrong name fails only that row's run.
        return Arrays.asList(new Object[][]{
                {"Audio573530", 0, true, "lastBadHtml", "metadataTask"},
                {"Audio573533", 1, false, "mLastBad", "mTask"},
                {"Audio573534", 2, false, "lastBadHtml", "metadataTask"},
                {"Audio573536", 3, false, "lastBadHtml", "infoTask"},
                {"Audio573538", 4, true, "lastHtml", "pendingTask"},
                {"Audio573539", 5, false, "lastBadHtml", "infoTask"}});
    }

    private final int position;
    private final boolean expandable;
    private final String lastBadField;
    private final String taskField;
    private Device device;
    private Activity screen;
    private RecyclerView list;

    public ScreensTest(String name, int position, boolean expandable, String lastBadField, String taskField) {
        this.position = position;
        this.expandable = expandable;
        this.lastBadField = lastBadField;
        this.taskField = taskField;
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh Device, and tearDown stops it.
        device = new Device();
        screen = device.open(position);
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private String playlistFile() {
        // For the first row this gives Audio573530_playlist.json; only expandable screens write
        // it.
        return screen.getClass().getSimpleName() + "_playlist.json";
    }

    /**
     * Chooses the item of that group from the row's context menu, as a long press and then a tap
     * would. Returns the intents that device.pump() hands back.
     */
    private List<Intent> select(int row, int group) throws Exception {
        screen.onContextItemSelected(new RowMenu(list, row).group(group));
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

    private AudioItem item(int row) {
        return ((ItemAdapter) list.getAdapter()).getItem(row);
    }

    /**
     * Lays the list out again before each lookup, so the row has a bound view holder even after
     * taps or data changes.
     */
    private View row(int row) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private String title(int row) {
        return ((TextView) row(row).findViewById(R.id.item_title)).getText().toString();
    }

    private void tap(int row) throws Exception {
        row(row).performClick();
        device.pump();
    }

    /**
     * What the player reads for an item: an asset's file and place in it, or the item's address.
     */
    private DataSource source(AudioItem item) throws Exception {
        // This must equal the data source the screen gives the player and the metadata retriever,
        // because assertHolds and the retriever shadow compare by equality.
        if (!item.isAsset()) {
            return DataSource.toDataSource(item.uri, new HashMap<String, String>());
        }
        // Assets are opened under the playlist's folder, giving the same descriptor, offset and
        // length that the screen uses.
        AssetFileDescriptor afd = screen.getAssets().openFd(device.audio.getPlaylist().folder + "/" + item.uri);
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        return asset;
    }

    /**
     * The player holds the track of the row, and the bar and the notification show the title that
     * the row shows.
     */
    private void assertHolds(int row) throws Exception {
        // Reads the service's private player field; its shadow records the last data source that
        // was set.
        MediaPlayer player = ReflectionHelpers.getField(device.audio, "player");
        assertEquals(source(item(row)), shadowOf(player).getDataSource());
        String title = title(row);
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(title, String.valueOf(shadowOf(device.audio).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    private String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden fields read as null, so a tag that the dialog leaves out fails an equality check
        // against text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * The info dialog of a row once it shows, or null when the screen reports a failure instead.
     * Robolectric prepares a managed dialog only when it creates it, so it is created anew each
     * time, as the platform would prepare it anew.
     */
    private Dialog trackInfo(int row) throws Exception {
        // Drops managed dialog 2, so the next showDialog creates it again and prepares it with the
        // new row's data.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "removeDialog",
                ReflectionHelpers.ClassParameter.from(int.class, 2));
        // A new toast means the screen reported a failure, which ends the wait with null.
        int toasts = ShadowToast.shownToastCount();
        select(row, 6);
        // Waits up to 500 rounds of 10 ms, about five seconds, for the info to arrive.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title field tells the info dialog apart from any other dialog that may be the
            // latest.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
            device.pump();
        }
        return null;
    }

    @Test
    public void listsTheTracks() throws Exception {
        // Four fixed rows, plus the server playlist's two tracks on an expandable screen, for 6.
        assertEquals(expandable ? 6 : 4, list.getAdapter().getItemCount());
        assertEquals(expandable, screen.getFileStreamPath(playlistFile()).exists());
        if (expandable) {
            // Opened again with the server gone, the screen shows the list its manager saved.
            device.server.stop();
            RecyclerView again = (RecyclerView) device.open(position).findViewById(R.id.recycler);
            assertEquals("First server track", ((ItemAdapter) again.getAdapter()).getItem(4).title);
        }
    }

    @Test
    public void playsPausesSkipsAndStops() throws Exception {
        // Play with no row chosen starts row 0.
        click(R.id.play);
        assertTrue(device.audio.isPlaying());
        assertHolds(0);
        tap(1);
        assertTrue(device.audio.isPlaying());
        assertHolds(1);
        // While a track plays, the pause button is the one shown; after a pause, the play button
        // shows instead.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The notification's tap reopens this same screen class.
        assertEquals(screen.getComponentName(), shadowOf(shadowOf(device.audio).getLastForegroundNotification()
                .contentIntent).getSavedIntent().getComponent());

        click(R.id.pause);
        assertTrue(device.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(device.audio.isPlaying());
        // Trace: row 1 stays current through pause and play, next gives row 2, and two prevs give
        // 1 and then 0.
        click(R.id.next);
        assertHolds(2);
        click(R.id.prev);
        click(R.id.prev);
        assertHolds(0);
        menu(R.id.stop);
        assertTrue(device.audio.isStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void playsTheNotificationsTrackButNotAgainAfterARotation() throws Exception {
        tap(1);
        // Taken while row 1 plays, this is the intent the notification would send.
        Intent reopen = shadowOf(shadowOf(device.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        menu(R.id.stop);
        // A new screen built from that intent plays row 1 again, even though the service was
        // stopped.
        ActivityController<Activity> again = Robolectric.buildActivity((Class<Activity>) screen.getClass(), reopen).setup();
        screen = again.get();
        device.pump();
        assertTrue(device.audio.isPlaying());
        assertHolds(1);
        menu(R.id.stop);
        // Recreating hands the same intent to the new instance. The service must stay stopped, so
        // the screen may act on that intent only once.
        screen = again.recreate().get();
        device.pump();
        assertTrue(device.audio.isStopped());
    }

    @Test
    public void keepsTheShuffleAndRepeatModes() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audio.getShuffleMode());
        // A tap redraws the rows, so what they showed before is kept.
        List<String> shown = new ArrayList<>();
        for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
            shown.add(title(row));
        }
        // With shuffle on, a tap still plays the tapped row's own track, and every row keeps its
        // title.
        for (int row = 0; row < shown.size(); row++) {
            tap(row);
            assertHolds(row);
            assertEquals(shown.get(row), title(row));
        }
        // From the starting mode, one tap on the repeat indicator gives ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audio.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audio.getRepeatMode());
    }

    @Test
    public void showsTheTagsOfTracksAndTheStatsOfTheStream() throws Exception {
        // The retriever shadow serves metadata per data source, so these keys must equal what the
        // screen gives its retriever.
        DataSource asset = source(item(0));
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        Dialog dialog = trackInfo(0);
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        // With no title tag, the dialog falls back to the row's own title.
        assertEquals(item(0).title, text(dialog, R.id.title_text));

        DataSource file = source(item(2));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        dialog = trackInfo(2);
        // A title tag wins over the row's title.
        assertEquals("Tagged title", text(dialog, R.id.title_text));
        assertEquals("2019", text(dialog, R.id.year_text));

        dialog = trackInfo(3);
        // The stream's dialog shows figures from the server's status page rather than tags.
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Bitrate: 64"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void showsTheTrackInfoAskedForBeforeARotation() throws Exception {
        // A controller of its own, so that recreate() can be called on this screen.
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) screen.getClass(),
                screen.getIntent()).setup();
        screen = controller.get();
        device.pump();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        String title = item(0).title;
        // Asks for the info without pumping, so the rotation comes before the answer.
        screen.onContextItemSelected(new RowMenu(list, 0).group(6));
        screen = controller.recreate().get();
        // The platform brings back the progress dialog as it restores the screen, while an
        // expandable list is still loading; Robolectric keeps no managed dialogs to restore.
        screen.showDialog(3);
        Dialog dialog = null;
        // Waits up to about five seconds for the latest dialog to be the info dialog with a title
        // field.
        for (int i = 0; i < 500 && (dialog == null || dialog.findViewById(R.id.title_text) == null); i++) {
            Thread.sleep(10);
            device.pump();
            dialog = ShadowDialog.getLatestDialog();
        }
        // The recreated screen shows the info for the row asked for before the rotation.
        assertEquals(title, text(dialog, R.id.title_text));
    }

    @Test
    public void remembersAStreamWithoutAStatusPageButNotAPassingFailure() throws Exception {
        AudioItem stream = item(3);
        // An HTTP address whose status page can't be fetched is a passing failure, so nothing is
        // remembered.
        stream.uri = "http://localhost:1/stream";
        trackInfo(3);
        assertNull(ReflectionHelpers.getField(screen, lastBadField));
        // An rtsp address has no status page, so the screen remembers it in its field.
        stream.uri = "rtsp://localhost/stream";
        trackInfo(3);
        assertEquals(stream.uri, ReflectionHelpers.getField(screen, lastBadField));
        // Asked again for that address, the screen shows the dialog rather than a failure toast,
        // and leaves no info task running.
        assertTrue(trackInfo(3) != null);
        assertNull(ReflectionHelpers.getField(screen, taskField));
    }

    @Test
    public void setsAnAlarmSoundButNotFromTheStream() throws Exception {
        // Setting a sound needs this permission granted first.
        shadowOf(device.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Group 3 on an asset row sets the alarm sound, so ALARM_ALERT gets a value.
        select(0, 3);
        assertTrue(Settings.System.getString(screen.getContentResolver(), Settings.System.ALARM_ALERT) != null);
        // Group 2 on the stream row is refused with a toast that names the notification sound.
        select(3, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesGoesToTheCurrentTrackAndRefreshes() throws Exception {
        // With no track played yet, sharing from the options menu sends the app's own text. The
        // first pumped intent is the send intent.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = device.pump().get(0);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Mouh Milano 2019"), share.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing a remote row from its context menu ends the text with the row's address.
        share = select(2, 4).get(0);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(item(2).uri));
        // Nothing plays, so going to the current track only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        if (expandable) {
            // Refresh writes the deleted playlist file anew.
            screen.getFileStreamPath(playlistFile()).delete();
            menu(R.id.refresh);
            assertTrue(screen.getFileStreamPath(playlistFile()).exists());
        }
    }

    @Test
    public void downloadsATrackFromTheRowMenuAndDeletesIt() throws Exception {
        // The screen started the cache service, which keeps it while a download runs.
        assertEquals(Arrays.asList("com.sampledev.Mouh_Milano_2019.AudioCache.action.START"), device.cacheActions);
        String uri = item(2).uri;
        // A remote row offers groups 11, 12 and 14, while an asset row has no 12.
        assertTrue(new RowMenu(list, 2).groups().containsAll(Arrays.asList(11, 12, 14)));
        assertFalse(new RowMenu(list, 0).groups().contains(12));
        // Group 12 downloads the track; after the pump, the file is at its cache path and marked
        // DOWNLOADED.
        select(2, 12);
        File file = new File(device.cache.getPath(uri));
        assertTrue(file.exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, device.cache.getCacheItem(uri).state);
        // Once the track is downloaded, the menu offers 19 and no longer 12.
        List<Integer> groups = new RowMenu(list, 2).groups();
        assertTrue(groups.contains(19) && !groups.contains(12));
        // Deletion may finish after the pump, so the test polls the file for up to about three
        // seconds.
        select(2, 19);
        for (int i = 0; i < 300 && file.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(file.exists());
    }
}
