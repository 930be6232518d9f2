/*
 * Models a playlist as public fields plus a private cursor, currentIndex. next and previous move
 * the cursor through the item order, or through the shuffleOrder permutation. PlaylistExpander
 * builds a fresh Playlist from parallel resource arrays. PlaylistLoader writes one to a data
 * stream and reads it back in the same field order, after which the constructor copies the loaded
 * fields. Both helpers keep a volatile state that another thread can read, or set to cancel their
 * work.
 */
package com.peltanix.yelyelpramukaoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its cursor, its play order and what happens at its end.
 */
public class Playlist {
    public enum ExpansionType { AUTOMATIC, MANUAL }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: a user asked for the next track; AUTOMATIC: the current track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String playlistId;
    public String name;
    public String folder;
    public String description;
    public String trackType;
    public String tag;
    public String path;
    public String className;
    public ExpansionType expansionType = ExpansionType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * When present, a permutation of item indexes: get(p) is the item at play position p. It is
     * used only while its size equals the item count.
     */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track. setCurrentIndex stores any value unchecked, and getCurrentItem
     * then returns null for an index out of range.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader whose playlist is set, either by a finished load or by the
        // PlaylistLoader(Playlist) constructor; a null one makes copy throw NullPointerException.
        // The context is not read.
        copy(loader.playlist, this);
    }

    private static void copy(Playlist from, Playlist to) {
        to.playlistId = from.playlistId;
        to.name = from.name;
        to.folder = from.folder;
        to.description = from.description;
        to.trackType = from.trackType;
        to.tag = from.tag;
        to.path = from.path;
        to.className = from.className;
        to.expansionType = from.expansionType;
        to.shuffleMode = from.shuffleMode;
        to.repeatMode = from.repeatMode;
        to.timestamp = from.timestamp;
        // The item list and shuffle order are the same objects in both playlists, so changes
        // through one show in the other. playerState is not copied.
        to.items = from.items;
        to.shuffleOrder = from.shuffleOrder;
        to.currentIndex = from.currentIndex;
    }

    /**
     * True when the app's tracks are not all bundled with it, so the playlist is built by the
     * playlist manager and kept in a file.
     */
    public static boolean isExpandable(Context context) {
        // valueOf throws IllegalArgumentException for a name that is not an AudioItem.Type; an
        // empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio455461_track_types))
            if (AudioItem.Type.valueOf(type) != AudioItem.Type.ASSET)
                return true;
        return false;
    }

    /**
     * Checks shared playlist state before a playlist is handed over; a playlist keeps no state
     * outside its own fields, so there is nothing to check.
     */
    public static void verifyState() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getMediaUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.mediaUri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The -1 check keeps row -1 from matching while no track is current.
        return index != -1 && index == currentIndex;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Both id and path must match, with null equal to null.
        return other != null && ObjectUtils.equal(playlistId, other.playlistId)
                && ObjectUtils.equal(path, other.path);
    }

    /** A new random play order. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        // Each call replaces the order with a new independent permutation of the current item
        // count.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** True when the tracks play in the shuffle order, which must fit the items. */
    private boolean isShuffled() {
        // The size check keeps a stale order, for example one left after items were replaced, from
        // indexing past the items; a mismatch falls back to sequential order.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    /** The place of the current track in the play order. */
    private int position() {
        // An index absent from the order, such as -1, gives indexOf -1, so next starts at position
        // 0.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track in the play order and returns its index, or -1 when there is none:
     * when the current track ends, ONE_TRACK plays it again; past the last track ALL_TRACKS
     * starts again at the first, OFF stops.
     */
    public int next(AdvanceMode mode) {
        if (size() == 0)
            return -1;
        // Only an AUTOMATIC advance repeats under ONE_TRACK. A MANUAL next moves on, and past the
        // last track it stops as OFF does.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        // Example: 3 sequential items with current 2 give position 3. ALL_TRACKS wraps to 0, while
        // OFF returns -1 and leaves currentIndex at 2.
        int position = position() + 1;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in the play order and returns its index: before the first
     * track ALL_TRACKS goes to the last, otherwise the first stays.
     */
    public int previous() {
        if (size() == 0)
            return -1;
        int position = position() - 1;
        // Example: at position 0, OFF stays on that track, while ALL_TRACKS with 4 items goes to
        // position 3. With no current track the position is -2, which is clamped the same way.
        if (position < 0)
            position = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from the track arrays of the app's resources.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { RUNNING, EXPANDING, RESOLVING, FINISHED, CANCELED }

        /**
         * Volatile, so a cancel() from another thread is seen by the loop in parse.
         */
        public volatile ExpanderState state = ExpanderState.RUNNING;
        public String playlistId;
        public String name;
        public String path;
        public String folder;
        public String description;
        public String trackType;
        public String tag;
        public String className;
        public ExpansionType expansionType = ExpansionType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public List<AudioItem> items;

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /** An expander for the playlist of the given screen. */
        public PlaylistExpander(Context context) {
            this(null, null);
            // Only className is set; the id and folder later fall back to path in build.
            className = context.getClass().getName();
        }

        public void cancel() {
            state = ExpanderState.CANCELED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELED;
        }

        /**
         * Makes one item from each entry of the four parallel arrays; the types are names of
         * AudioItem.Type. Arrays of unequal length give no items.
         */
        public PlaylistExpander parse(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.EXPANDING;
            // Cleared first, so a mismatched or cancelled parse leaves build an empty playlist
            // rather than an earlier result.
            items = null;
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                List<AudioItem> parsed = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // A cancel returns at once with state CANCELED, items null and timestamp
                    // unchanged.
                    if (isCancelled())
                        return this;
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.mediaUri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // An unknown type name makes valueOf throw IllegalArgumentException, which
                    // parse does not catch.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    parsed.add(builder.build());
                }
                items = parsed;
            }
            timestamp = System.currentTimeMillis();
            state = ExpanderState.FINISHED;
            return this;
        }

        /**
         * The playlist; its id and folder are its path unless they were given.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId != null ? playlistId : path;
            playlist.name = name;
            playlist.path = path;
            playlist.folder = folder != null ? folder : path;
            playlist.description = description;
            playlist.trackType = trackType;
            playlist.tag = tag;
            playlist.className = className;
            playlist.expansionType = expansionType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            // Without parsed items the playlist keeps its own new empty list.
            if (items != null)
                playlist.items = items;
            // SHUFFLE draws a fresh random order at every build.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Writes a playlist to a data stream and reads it back from a file of the app.
     */
    public static class PlaylistLoader {
        public enum LoaderState { READY, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.READY;
        /** When the playlist was built. */
        public long timestamp;
        /**
         * Null until set by the PlaylistLoader(Playlist) constructor or by a finished load.
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // A presence flag comes first, so null survives the round trip. writeUTF throws
            // UTFDataFormatException for a string whose encoding exceeds 65535 bytes.
            out.writeBoolean(value != null);
            if (value != null)
                out.writeUTF(value);
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        /**
         * The stream carries no field names, so this order must match load exactly; a new field
         * has to be added to both.
         */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            out.writeLong(p.timestamp);
            for (String value : new String[] {p.playlistId, p.name, p.folder, p.description,
                    p.trackType, p.tag, p.path, p.className})
                writeString(out, value);
            out.writeUTF(p.expansionType.name());
            out.writeUTF(p.shuffleMode.name());
            out.writeUTF(p.repeatMode.name());
            out.writeInt(p.currentIndex);
            out.writeInt(p.size());
            for (AudioItem item : p.items) {
                writeString(out, item.mediaUri);
                writeString(out, item.title);
                writeString(out, item.description);
                out.writeUTF(item.type.name());
            }
            // -1 marks a missing order, so load restores null rather than an empty list.
            out.writeInt(p.shuffleOrder != null ? p.shuffleOrder.size() : -1);
            if (p.shuffleOrder != null)
                for (int index : p.shuffleOrder)
                    out.writeInt(index);
        }

        /**
         * Reads the playlist file; FileNotFoundException when there is none. A cancel stops
         * the reading between tracks.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            // A missing file makes openFileInput throw FileNotFoundException before the try, and
            // state stays LOADING.
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                Playlist p = new Playlist();
                p.timestamp = timestamp = in.readLong();
                p.playlistId = readString(in);
                p.name = readString(in);
                p.folder = readString(in);
                p.description = readString(in);
                p.trackType = readString(in);
                p.tag = readString(in);
                p.path = readString(in);
                p.className = readString(in);
                p.expansionType = ExpansionType.valueOf(in.readUTF());
                p.shuffleMode = ShuffleMode.valueOf(in.readUTF());
                p.repeatMode = RepeatMode.valueOf(in.readUTF());
                p.currentIndex = in.readInt();
                for (int i = in.readInt(); i > 0; i--) {
                    // Returns with state still CANCELLED and playlist unchanged; the finally still
                    // closes the stream.
                    if (isCancelled())
                        return;
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.mediaUri = readString(in);
                    builder.title = readString(in);
                    builder.description = readString(in);
                    builder.type = AudioItem.Type.valueOf(in.readUTF());
                    p.items.add(builder.build());
                }
                int orderSize = in.readInt();
                if (orderSize >= 0) {
                    p.shuffleOrder = new ArrayList<>(orderSize);
                    for (int i = 0; i < orderSize; i++)
                        p.shuffleOrder.add(in.readInt());
                }
                // The playlist is replaced only after the whole file was read, so a failed load
                // keeps the earlier one.
                playlist = p;
                state = LoaderState.LOADED;
            }
            catch (IOException | IllegalArgumentException e) {
                // An unknown enum name sets FAILED and load returns normally, so the caller must
                // check state. An IOException, such as EOFException on a truncated file, is
                // rethrown.
                state = LoaderState.FAILED;
                if (e instanceof IOException)
                    throw (IOException) e;
            }
            finally {
                in.close();
            }
        }
    }
}
