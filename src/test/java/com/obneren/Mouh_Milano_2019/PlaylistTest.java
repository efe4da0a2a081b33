/*
 * Unit checks of Playlist and AudioItem with no service involved: items built from the Audio573533
 * resource arrays, index moves that stop at both ends, and shuffling that keeps every item and the
 * current one. They also cover parceling an item and saving and reading back a playlist file. The
 * helper builds a fresh four-item list for each test, so tests share no index or mode state.
 */
package com.obneren.Mouh_Milano_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist rules the screens and the service rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * The id given to the expander becomes the playlist's folder, as the first test checks.
     */
    private Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio573533/playlist_5";
        return expander.withResources(context, R.array.Audio573533_track_files,
                R.array.Audio573533_track_titles, R.array.Audio573533_track_descriptions,
                R.array.Audio573533_track_types).build();
    }

    @Test
    public void buildsItemsFromTheArraysAndTellsExpandableLists() {
        Playlist playlist = playlist();
        assertEquals(4, playlist.size());
        assertEquals("Audio573533/playlist_5", playlist.folder);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).isCacheable());
        assertTrue(playlist.getItem(3).trackType.isLiveStream());
        assertFalse(playlist.getItem(3).isCacheable());
        // isExpandable is false for the Audio573533 arrays and true for Audio573530's, so the
        // answer depends on what the arrays hold.
        assertFalse(Playlist.isExpandable(context, R.array.Audio573533_track_types, R.array.Audio573533_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio573530_track_types, R.array.Audio573530_track_files));
    }

    @Test
    public void movesWithinTheListAndStopsAtItsEnds() {
        Playlist playlist = playlist();
        // A new list has no current item, index -1; the first next moves it to 0.
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(playlist.isValidIndex(-1));
        assertFalse(playlist.isValidIndex(4));
        assertNull(playlist.getItem(4));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // previous at index 0 returns false and keeps the index; next at the last index does the
        // same.
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(3);
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertTrue(playlist.isCurrentIndex(2));
        // An index outside 0 to 3 is not kept; the current index falls back to -1.
        playlist.setCurrentIndex(7);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsEveryItemAndTheCurrentOne() {
        Playlist playlist = playlist();
        List<AudioItem> before = new ArrayList<>(playlist.items);
        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        // Shuffling is random, so ten rounds are run; each must keep the same four items and the
        // very same current item object.
        for (int i = 0; i < 10; i++) {
            playlist.shuffle();
            assertEquals(4, playlist.size());
            assertTrue(playlist.items.containsAll(before));
            assertTrue(current == playlist.getCurrentItem());
        }

        // A list built under SHUFFLE, as a screen builds it from the kept mode, comes shuffled.
        String[] files = new String[20];
        String[] types = new String[20];
        for (int i = 0; i < 20; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        // Twenty items make it very unlikely that a shuffle leaves the order unchanged, which
        // would make the final check fail.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio573533/playlist_5", "Shuffled");
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The same array serves as files, titles and descriptions, since only the track order is
        // compared.
        Playlist shuffled = expander.addTracks(files, files, files, types).build();
        assertEquals(20, shuffled.size());
        assertFalse(shuffled.hasSameTracks(new Playlist.PlaylistExpander("Audio573533/playlist_5", "Plain")
                .addTracks(files, files, files, types).build()));
    }

    @Test
    public void anItemSurvivesAParcel() {
        // Item 3 is the live stream, so the parcel must carry its STREAM track type and the artist
        // set on it.
        AudioItem item = playlist().getItem(3);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The read position is rewound to 0 before reading back what was just written.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertNotSame(item, copy);
        assertTrue(copy.sameAs(item));
        assertEquals("Live radio", copy.title);
        assertEquals("Artist", copy.artist);
        assertEquals(PlayerType.STREAM, copy.trackType);
        assertFalse(AudioItem.empty().sameAs(AudioItem.empty()));
    }

    @Test
    public void aSavedPlaylistReadsBackEqual() throws Exception {
        Playlist playlist = playlist();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.author = "Author";
        // save writes the current index, repeat mode, author and a timestamp; open reads that
        // timestamp before readPlaylist builds the list.
        new Playlist.PlaylistLoader(playlist).save(context, "saved.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "saved.json");
        // The timestamp is in milliseconds and must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        Playlist read = loader.readPlaylist(context);
        assertTrue(read.isSameAs(playlist) && read.hasSameTracks(playlist));
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals("Author", read.author);
        assertEquals(playlist.folder, read.folder);
    }
}
