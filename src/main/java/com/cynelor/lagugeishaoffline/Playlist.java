package com.cynelor.lagugeishaoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play order (mode, repeat mode, shuffle order) and current track. Its
 * path names the list ("folder/name"); the id is the path, so the same list has the same id.
 */
public class Playlist
{
    /**
     * The play order that move() follows.
     */
    public enum Mode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Type { AUTOMATIC }

    /**
     * What moves to the next track: the user (MANUAL) or the end of the current track (COMPLETION).
     */
    public enum Trigger { MANUAL, COMPLETION }

    /**
     * setPath gives id the same value as path; both are public, so assigning only one of them
     * breaks that.
     */
    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String language;
    public String path;
    /** The asset folder of the bundled tracks: the directory part of path. */
    public String folder;
    public String ownerClassName;
    public Type type = Type.AUTOMATIC;
    public Mode mode = Mode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** When the list was built from its tracks, in milliseconds. */
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size()-1 from shuffle(); move() rebuilds it when it is null or its
     * length differs from items.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State state = AudioService.State.Stopped;
    /**
     * -1 means no track; setCurrentIndex accepts any value, and getCurrentItem gives null for one
     * out of range.
     */
    private int currentIndex = -1;

    private Playlist(String path)
    {
        setPath(path);
    }

    /**
     * Rebuilds the playlist that file holds; the file has been loaded (its state is COMPLETED).
     */
    Playlist(PlaylistFile file, Context context)
    {
        try
        {
            read(file.json);
        }
        catch (JSONException ex)
        {
            // PlaylistFile.load has already read the same content without error
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Read from a bool resource, so it can differ by resource qualifier.
     */
    static boolean isExpandable(Context context)
    {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Called before a loaded playlist is compared with the service's; the playlists share no
     * state that needs refreshing.
     */
    static void touch()
    {
    }

    /**
     * The same list: the same path, whatever its tracks and order.
     */
    public boolean isSame(Playlist other)
    {
        // Two lists without a path count as the same.
        return other != null && ObjectUtils.equal(path, other.path);
    }

    public int size()
    {
        // A null items list counts as empty.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of the current track, -1 when there is none. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        // -1, or any index past the end, is never current.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order (in order, or along shuffleOrder when shuffling).
     * ONE_TRACK keeps the current track unless the move is MANUAL; at the last track ALL_TRACKS
     * (and a manual move under ONE_TRACK) wraps round to the first, OFF stops. Returns false when
     * there is no next track: the current one stays.
     */
    public boolean next(Trigger trigger)
    {
        // Only a COMPLETION move repeats; with no valid current track it falls through and starts
        // at the first track in play order.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger != Trigger.MANUAL && isValidIndex(currentIndex))
        {
            return true;
        }
        return move(1);
    }

    /**
     * Moves to the previous track in play order, by the rules of a manual next.
     */
    public boolean previous()
    {
        return move(-1);
    }

    /**
     * A new random shuffleOrder holding every index once.
     */
    public void shuffle()
    {
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < size(); index++)
        {
            order.add(index);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private boolean move(int step)
    {
        int size = size();
        if (size == 0)
        {
            return false;
        }
        boolean shuffled = mode == Mode.SHUFFLE;
        // Also rebuilt after tracks are added or removed; currentIndex is kept and looked up in
        // the new order.
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != size))
        {
            shuffle();
        }
        int position = 0;
        // without a current track, either move starts at the first one in play order
        if (isValidIndex(currentIndex))
        {
            // Example: shuffleOrder [2, 0, 3, 1] with current track 3 gives position 2, so next
            // plays track 1 and previous plays track 0.
            position = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + step;
            if (position < 0 || position >= size)
            {
                if (repeatMode == RepeatMode.OFF)
                {
                    return false;
                }
                // A single step overshoots by one: with size 4, -1 becomes 3 and 4 becomes 0.
                // Every mode but OFF wraps, so a manual move under ONE_TRACK does too.
                position = (position + size) % size;
            }
        }
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return true;
    }

    private void setPath(String path)
    {
        this.path = path;
        this.id = path;
        // Example: "music/rock/best" gives the folder "music/rock"; a null path or one without '/'
        // gives "".
        this.folder = (path != null && path.lastIndexOf('/') >= 0) ? path.substring(0, path.lastIndexOf('/')) : "";
    }

    private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] trackTypes, int index)
    {
        // titles, descriptions and trackTypes must be at least as long as files, or this throws
        // ArrayIndexOutOfBoundsException.
        return new AudioItem(files[index], titles[index], descriptions[index], AudioItem.TrackType.fromString(trackTypes[index]));
    }

    private JSONObject toJson() throws JSONException
    {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
        {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        // read() takes back every key written here. Enums are saved by constant name, so renaming
        // a constant makes older files fail to load.
        return new JSONObject().put("path", path).put("title", title).put("description", description)
            .put("category", category).put("author", author).put("language", language)
            .put("ownerClassName", ownerClassName).put("type", type.name()).put("mode", mode.name())
            .put("repeatMode", repeatMode.name()).put("timestamp", timestamp).put("currentIndex", currentIndex)
            .put("items", tracks).put("shuffleOrder", new JSONArray(shuffleOrder));
    }

    private void read(JSONObject json) throws JSONException
    {
        setPath(string(json, "path"));
        title = string(json, "title");
        description = string(json, "description");
        category = string(json, "category");
        author = string(json, "author");
        language = string(json, "language");
        ownerClassName = string(json, "ownerClassName");
        try
        {
            // valueOf throws IllegalArgumentException on an unknown name; turning it into a
            // JSONException lets load report FAILED like any other bad content.
            type = Type.valueOf(json.getString("type"));
            mode = Mode.valueOf(json.getString("mode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        }
        catch (IllegalArgumentException ex)
        {
            throw new JSONException(ex.getMessage());
        }
        timestamp = json.getLong("timestamp");
        // Restored as saved; it is not checked against the number of items.
        currentIndex = json.getInt("currentIndex");
        items = new ArrayList<>();
        JSONArray tracks = json.getJSONArray("items");
        for (int index = 0; index < tracks.length(); index++)
        {
            JSONObject track = tracks.getJSONObject(index);
            // FILE is a placeholder; the saved type replaces it below.
            AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"), string(track, "description"), AudioItem.TrackType.FILE);
            item.artist = string(track, "artist");
            item.album = string(track, "album");
            item.year = string(track, "year");
            // getString throws when "type" is missing, which fails the whole read.
            item.type = AudioItem.TrackType.fromString(track.getString("type"));
            items.add(item);
        }
        shuffleOrder = new ArrayList<>();
        // Restored as saved; if its length differs from items, move() replaces it.
        JSONArray order = json.getJSONArray("shuffleOrder");
        for (int index = 0; index < order.length(); index++)
        {
            shuffleOrder.add(order.getInt(index));
        }
    }

    /** A string value, null when the key is absent (org.json leaves out null values). */
    private static String string(JSONObject json, String key)
    {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Builds a playlist from the app's track arrays.
     */
    public static class Builder
    {
        public enum Origin { RESOURCES }

        public String path;
        public Origin origin;
        public Type type = Type.AUTOMATIC;
        public Mode mode = Mode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context)
        {
        }

        /** The four arrays line up index by index; a type string is "file" or "stream". */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Each call replaces the tracks of an earlier one.
            items.clear();
            for (int index = 0; index < files.length; index++)
            {
                items.add(track(files, titles, descriptions, trackTypes, index));
            }
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist(path);
            playlist.type = type;
            playlist.mode = mode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // A copy, so a later setTracks does not change a playlist already built.
            playlist.items = new ArrayList<>(items);
            playlist.timestamp = System.currentTimeMillis();
            // Each build gets its own random order, so two builds from one builder can play
            // differently.
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Builds the playlist of a source (its id, which is its path, and title) from the track
     * arrays. The playlist manager may cancel it from another thread; it then stops between
     * tracks and build() gives null.
     */
    public static class PlaylistExpander
    {
        public enum PlaylistExpanderState { PENDING, RUNNING, COMPLETED, CANCELLED }

        public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        public String description;
        public String category;
        public String author;
        public String language;
        private final Playlist playlist;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title)
        {
            playlist = new Playlist(id);
            playlist.title = title;
        }

        public void cancel()
        {
            cancelled = true;
            state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // A cancelled expander keeps the state CANCELLED.
            if (!cancelled)
            {
                state = PlaylistExpanderState.RUNNING;
            }
            // Checked before each track, so a cancel from another thread stops within one track;
            // tracks already added stay, but build() then gives null.
            for (int index = 0; index < files.length && !cancelled; index++)
            {
                playlist.items.add(track(files, titles, descriptions, trackTypes, index));
            }
            return this;
        }

        public Playlist build()
        {
            if (cancelled)
            {
                return null;
            }
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            playlist.timestamp = System.currentTimeMillis();
            playlist.shuffle();
            // Set last, so a thread that reads COMPLETED also sees the fields set above.
            state = PlaylistExpanderState.COMPLETED;
            return playlist;
        }
    }

    /**
     * The saved form of a playlist: a JSON object in an app-private file, with its save time.
     */
    public static class PlaylistFile
    {
        public enum PlaylistFileState { LOADING, SAVING, COMPLETED, FAILED, CANCELLED }

        /**
         * null until load runs; volatile so that the read loop sees a CANCELLED set from another
         * thread.
         */
        public volatile PlaylistFileState state;
        /** When the file was saved, in milliseconds. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
            // Written as "saved"; load reads it back into timestamp.
            this.timestamp = System.currentTimeMillis();
        }

        public boolean isCancelled()
        {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the app-private file (FileNotFoundException when there is none). Content that is
         * not a saved playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException
        {
            state = PlaylistFileState.LOADING;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try
            {
                byte[] buffer = new byte[8192];
                // Cancel is checked before each read of up to 8192 bytes.
                for (int count; !isCancelled() && (count = in.read(buffer)) != -1; )
                {
                    content.write(buffer, 0, count);
                }
            }
            finally
            {
                // Closed even when a read throws.
                in.close();
            }
            // After a cancel the state stays CANCELLED and json is left unset.
            if (isCancelled())
            {
                return;
            }
            try
            {
                // Decoded as UTF-8 because write encodes it that way.
                json = new JSONObject(content.toString("UTF-8"));
                timestamp = json.getLong("saved");
                new Playlist(null).read(json); // the content must be a whole playlist
                state = PlaylistFileState.COMPLETED;
            }
            catch (JSONException ex)
            {
                // A missing key, a wrong value type or an unknown enum name all end here as
                // FAILED; only I/O errors are thrown.
                state = PlaylistFileState.FAILED;
            }
        }

        public void write(DataOutputStream out) throws IOException
        {
            try
            {
                // The file is this one JSON text with no header or length; load reads to the end
                // of the file.
                out.write(playlist.toJson().put("saved", timestamp).toString().getBytes("UTF-8"));
            }
            catch (JSONException ex)
            {
                throw new IOException(ex);
            }
        }
    }
}
