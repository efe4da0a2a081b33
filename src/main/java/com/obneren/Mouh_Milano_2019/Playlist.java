/*
 * Holds an ordered list of audio items with a cursor, currentIndex. previous and next move the
 * cursor according to the repeat mode, and setCurrentIndex, shuffle and fromJson keep it inside
 * the list or at -1. PlaylistExpander turns parallel resource arrays, some naming remote M3U
 * lists, into a finished list in build, which copies its own Playlist fields into a plain
 * Playlist. PlaylistLoader writes a playlist through toJson into a private file beside a save
 * timestamp, and reads it back in two calls: open, then readPlaylist. copy, toJson and fromJson
 * all use the reflective fields helper, so a new String field is carried by all three.
 */
package com.obneren.Mouh_Milano_2019;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index, the shuffle and repeat modes, and the
 * playback state of the service that plays it. Playlists are made by a PlaylistExpander and saved
 * and read back by a PlaylistLoader.
 */
public class Playlist {

    /**
     * Only build acts on SHUFFLE here, by reordering the built items once through shuffle.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Read by previous and next: ONE_TRACK matters only for a TRACK_ENDED advance, and ALL_TRACKS
     * wraps at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /**
     * MANUAL moves on to another track even under ONE_TRACK; TRACK_ENDED, the service's advance
     * when a track has played out, repeats it.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * The playlist id, such as "Audio573530/playlist_2". Two lists with one id are the same
     * playlist.
     */
    public String id;
    public String name;
    /**
     * Asset folder of the list's asset tracks; the id unless set otherwise.
     */
    public String folder;
    /**
     * Class name of the screen that owns the list, which the playback notification reopens.
     */
    public String activityClassName;
    /**
     * Both modes are saved by enum name in toJson and restored with valueOf in fromJson, so
     * renaming a constant makes older saved files fail to load.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Volatile, so a write from one thread is seen by readers on others without locking; copy
     * carries it, but toJson does not save it, so a loaded list starts Stopped.
     */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Descriptive fields that the playlist managers carry from a list to its expansion.
     */
    public String sourceUrl, created, author, version, fileName, extension, path, description,
            sourceName, url, sourcePath, category, language, artwork, location, date, title,
            modifiedTime, createdTime, artist, album, playbackMode, autoPlay;

    /**
     * currentIndex is not updated when this list is edited directly, so after an edit it may point
     * past the end; getCurrentItem then returns null.
     */
    public List<AudioItem> items = new ArrayList<>();

    /**
     * Every setter here leaves it either -1 or an index that was valid in items when it was set.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no track current.
     */
    public void setCurrentIndex(int index) {
        // With 4 items, both setCurrentIndex(4) and setCurrentIndex(-2) give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false while nothing is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        // Null both for an index outside the list and for an item whose uri is null.
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.areSame rather than equals and returns the first match, so a
            // duplicated track reports its earlier position.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped and a null argument never matches; the first match
            // wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, told by its id; the other list may be another copy of it.
     */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even a list whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isEqualTo(Object other) {
        // Identity only: a list from copy or fromJson is never equal to its source under this
        // test; isSameAs and hasSameTracks compare by id and by tracks.
        return other == this;
    }

    /**
     * True for the same tracks in the same order.
     */
    public boolean hasSameTracks(Playlist other) {
        // Lists of different lengths differ at once; otherwise the items are compared by position,
        // so the same tracks in another order give false.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The class of the screen that owns the list: the one set, else the one its id begins with,
     * as in "Audio573530/playlist_2".
     */
    String ownerClassName() {
        // A set activityClassName always wins; with none, an id that lacks a '/' or starts with
        // one gives null. With id "Audio573530/playlist_2" the result is the package name plus
        // ".Audio573530".
        if (activityClassName != null || id == null || id.indexOf('/') <= 0) {
            return activityClassName;
        }
        return Playlist.class.getPackage().getName() + "." + id.substring(0, id.indexOf('/'));
    }

    /**
     * The owning screen's offline cache, such as "Audio573530_cache.dat", while it is loaded.
     */
    AudioCacheMap ownerCache() {
        String owner = ownerClassName();
        // Keeps the simple name after the last dot and appends "_cache.dat", so
        // "com.obneren.Mouh_Milano_2019.Audio573530" looks up "Audio573530_cache.dat"; null when
        // there is no owner.
        return owner == null ? null
                : AudioCacheService.findMap(owner.substring(owner.lastIndexOf('.') + 1) + "_cache.dat");
    }

    /**
     * Called before a screen compares its list with the service's; there is nothing to prepare.
     */
    public static void prepare() {
    }

    /**
     * True when a track of the arrays names a remote playlist, whose tracks must be fetched on a
     * worker thread: such a list goes through its playlist manager.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter array, so unequal lengths never throw; only the types are examined
        // and the file names are not read.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PlayerType.parse(types[i]) == PlayerType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves back one track; from the first track only ALL_TRACKS wraps to the last.
     */
    public boolean previous() {
        // An empty list never moves, and currentIndex is left as it was.
        if (items.isEmpty()) {
            return false;
        }
        // With nothing current, the first track becomes current rather than the last. At 0 with 4
        // items, ALL_TRACKS gives 3, while OFF or ONE_TRACK return false and stay at 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (currentIndex == -1) {
            currentIndex = 0;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves on one track. A track that ended is repeated under ONE_TRACK; past the last track only
     * ALL_TRACKS wraps to the first. False when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // From no current track, index 0 is chosen whatever the reason or repeat mode.
        if (currentIndex == -1) {
            currentIndex = 0;
        } else if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        } else if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Puts the items in a random order; the current item stays current.
     */
    public void shuffle() {
        // The item is taken before shuffling because the old index means nothing afterwards.
        // List.indexOf then finds it by equals, not by areSame.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // With nothing current, the index stays -1.
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * The instance fields, which copies and saved files carry.
     */
    private static List<Field> fields() {
        List<Field> fields = new ArrayList<>();
        // Takes only the fields Playlist itself declares, so PlaylistExpander's stage, tracks and
        // expansionMode are never copied or saved; static and synthetic fields are skipped.
        for (Field field : Playlist.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                // Needed so that the private currentIndex can be read and written.
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * A plain playlist with this one's fields and a list of its own.
     */
    Playlist copy() {
        Playlist copy = new Playlist();
        try {
            for (Field field : fields()) {
                // Assigns each field's reference, so the strings and enums are shared and
                // currentIndex and playbackState carry over.
                field.set(copy, field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Replaces the items reference copied by the loop, so adding or removing tracks on the
        // copy leaves this list alone; the AudioItem objects are still shared.
        copy.items = new ArrayList<>(items);
        return copy;
    }

    /**
     * Writes every String field under its own name, skipping nulls through putOpt, then the modes,
     * the index and one object per item; playbackState is not written.
     */
    JSONObject toJson() throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        for (Field field : fields()) {
            if (field.getType() == String.class) {
                json.putOpt(field.getName(), field.get(this));
            }
        }
        // Saved as enum names so that fromJson can restore them with valueOf.
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        // A current index of -1 is saved as is, and setCurrentIndex in fromJson keeps it.
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            // Each item keeps only uri, title, description and track type; org.json drops a key
            // whose value is null, so a null title or description is left out.
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.trackType.name()));
        }
        return json.put("items", array);
    }

    /**
     * Reads back what toJson writes. The modes, items, index and each item's uri and type are
     * required: getString, getJSONArray and getInt throw JSONException when they are missing, and
     * valueOf throws IllegalArgumentException on an unknown name.
     */
    static Playlist fromJson(JSONObject json) throws JSONException, IllegalAccessException {
        Playlist playlist = new Playlist();
        for (Field field : fields()) {
            if (field.getType() == String.class && json.has(field.getName())) {
                // Only keys that are present are set, so absent fields stay null as in a new
                // Playlist.
                field.set(playlist, json.getString(field.getName()));
            }
        }
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // A missing title or description comes back through optString as an empty string, not
            // null.
            playlist.items.add(new AudioItem(item.getString("uri"), item.optString("title"),
                    item.optString("description"), PlayerType.valueOf(item.getString("type"))));
        }
        // Set last, after the items exist, because setCurrentIndex checks the index against items;
        // set earlier, it would always become -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Saves a playlist with the time of the save as JSON in the app's private files, and reads it
     * back: open reads the file and its timestamp, readPlaylist the playlist.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, READING, WRITING, FAILED, DONE, CANCELLED }

        /**
         * Written from the main thread to cancel; a cancel is kept to the end.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * Epoch milliseconds of the save, read by open.
         */
        public long timestamp;

        /**
         * Null from the no-argument constructor; only save reads it.
         */
        private final Playlist playlist;
        /**
         * The parsed file from open, kept for readPlaylist; it stays null until an open parses a
         * non-blank file.
         */
        private JSONObject saved;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * True after an open that found an empty file, which holds no playlist.
         */
        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void open(Context context, String filename) throws IOException {
            // READING is set before the file is opened, so it stays READING when openFileInput
            // throws.
            setState(LoaderState.READING);
            InputStream in = context.openFileInput(filename);
            try {
                // The whole file is read by readAll and decoded as UTF-8, the encoding save
                // writes.
                String text = new String(readAll(in), "UTF-8");
                // A blank file sets FAILED and returns without throwing, leaving saved as it was,
                // so readPlaylist then throws unless an earlier open succeeded.
                if (text.trim().isEmpty()) {
                    setState(LoaderState.FAILED);
                    return;
                }
                saved = new JSONObject(text);
                // A file without a numeric timestamp fails here and is rethrown as an IOException
                // wrapping the JSONException.
                timestamp = saved.getLong("timestamp");
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } finally {
                // Closes the stream on every path, including the return for a blank file.
                in.close();
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            if (saved == null) {
                throw new IOException("No playlist was opened");
            }
            try {
                // Only the "playlist" object is parsed; a bad item or unknown enum name ends in
                // FAILED and an IOException.
                Playlist result = fromJson(saved.getJSONObject("playlist"));
                setState(LoaderState.DONE);
                return result;
            } catch (JSONException | IllegalAccessException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.WRITING);
            // MODE_PRIVATE replaces an existing file of that name rather than appending to it.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // Wraps the playlist as {"timestamp", "playlist"}, the layout that open and
                // readPlaylist expect.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", playlist.toJson());
                out.write(json.toString().getBytes("UTF-8"));
                setState(LoaderState.DONE);
            } catch (JSONException | IllegalAccessException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Reads in 8192-byte chunks until read returns -1; the caller closes the stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Builds a playlist from four parallel arrays of track files, titles, descriptions and types,
     * in a random order under SHUFFLE. A PLAYLIST track names a remote M3U list, which build
     * fetches and expands into its entries, so a list holding one is built on a worker thread.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * Stages of build; stage is volatile, so a cancel from another thread is seen by the
         * checks in build.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int FINISHED = 2;
        private static final int CANCELLED = 3;

        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;

        private volatile int stage = PENDING;
        /**
         * Each entry is {file, title, description, type}, in the order addTracks received them.
         */
        private final List<String[]> tracks = new ArrayList<>();

        /**
         * A screen's expander; the context it gives withResources supplies the tracks.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // Iterates over files, so the titles, descriptions and types must each be at least as
            // long as files or an ArrayIndexOutOfBoundsException is thrown; extra entries are
            // ignored.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[]{files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        public void cancel() {
            // Only sets a flag: a fetch under way runs to its end, and build then returns null.
            stage = CANCELLED;
        }

        public boolean isCancelled() {
            return stage == CANCELLED;
        }

        public boolean isPending() {
            return stage == PENDING;
        }

        public boolean isRunning() {
            return stage == RUNNING;
        }

        /**
         * The playlist, or null when a remote list could not be read or the expander was
         * cancelled.
         */
        public Playlist build() {
            // A cancel before build starts returns null at once, without fetching.
            if (stage == CANCELLED) {
                return null;
            }
            stage = RUNNING;
            try {
                // Starts from the items already on the expander, then appends each track's items
                // in track order.
                List<AudioItem> list = new ArrayList<>(items);
                for (String[] track : tracks) {
                    PlayerType type = PlayerType.parse(track[3]);
                    if (type == PlayerType.PLAYLIST) {
                        // A PLAYLIST track adds every entry of the remote list; its title is not
                        // used, and each entry takes its description.
                        list.addAll(fetchEntries(track[0], track[2]));
                    } else {
                        list.add(new AudioItem(track[0], track[1], track[2], type));
                    }
                }
                // copy gives a plain Playlist with id, name, modes and the other Playlist fields,
                // but not this expander's stage or tracks; its items are then replaced by the
                // built list.
                Playlist playlist = copy();
                playlist.items = list;
                if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                if (playlist.folder == null) {
                    // The folder falls back to the id, so with the id "Audio573533/playlist_5",
                    // SetRingtoneService opens asset tracks under that path.
                    playlist.folder = id;
                }
                // A cancel during the work still discards the built list.
                return stage == CANCELLED ? null : playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Only RUNNING becomes FINISHED, so a cancel during build stays CANCELLED.
                if (stage == RUNNING) {
                    stage = FINISHED;
                }
            }
        }

        /**
         * The entries of an M3U list: each line that is not a comment is a track, titled by the
         * #EXTINF line before it or else by its file name.
         */
        private static List<AudioItem> fetchEntries(String address, String description)
                throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Connecting and reading each time out after 10 s, so a stalled server ends the build
            // with an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any final status other than 200 fails the whole fetch.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // An #EXTINF line with a comma sets the title of the next entry:
                    // "#EXTINF:123,Song" gives "Song".
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Each entry resolves against the list's own address, so a bare file name
                        // lands in the list's directory and an absolute address is kept.
                        String uri = new URL(new URL(address), line).toString();
                        entries.add(new AudioItem(uri, title != null ? title
                                : uri.substring(uri.lastIndexOf('/') + 1), description, PlayerType.FILE));
                        // Reset so that an #EXTINF title applies to one entry only.
                        title = null;
                    }
                }
            } finally {
                // Disconnects even when the status check throws.
                connection.disconnect();
            }
            return entries;
        }
    }
}
