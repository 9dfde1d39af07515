package com.mivorio.dev883951.app1030207;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks with its header (id, title, ...), the folder its assets live in, the
 * repeat and shuffle modes, the current track and the player's state for it.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /**
     * Why the playlist moves on: MANUAL from the Next button, END_OF_TRACK when the player
     * finished a track (only then does ONE_TRACK repeat the same track).
     */
    public enum AdvanceType { MANUAL, END_OF_TRACK }

    /**
     * How a screen's playlist gets its podcast episodes: AUTOMATIC, by its playlist manager's
     * expansion.
     */
    public enum ExpandMode { AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    /** The assets folder an asset's uri is relative to; null when the uri is the whole path. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /**
     * Starts at 0, and may hold any value set from outside or loaded from a file; getItem then
     * gives null for an index out of range.
     */
    private int currentIndex;
    /** The shuffled play order (indices into items), made by shuffle(). */
    private int[] order;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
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

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The index of an equal item (same uri and metadata), or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (the same id), whatever tracks it holds now. */
    public boolean isSameAs(Playlist other) {
        // Two playlists without an id count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean matches(Object o) {
        return (o instanceof Playlist) && isSameAs((Playlist) o) && items.equals(((Playlist) o).items);
    }

    public boolean hasSameOrder(Playlist other) {
        // Two playlists that were never shuffled both have a null order and so count as having the
        // same order.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Makes a new random play order; the current track comes first, so the rest follow it.
     */
    public void shuffle() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            list.add(i);
        }
        Collections.shuffle(list);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value, not the element at that position. For
            // example, with 5 tracks and current track 3, the order may come out as [3, 0, 4, 1,
            // 2].
            list.remove(Integer.valueOf(currentIndex));
            list.add(0, currentIndex);
        }
        order = new int[list.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = list.get(i);
        }
    }

    private int[] sequence() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // A new order is made only when there is none or the track count changed, so the
            // shuffle order stays the same across calls.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(int[] sequence, int index) {
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track that plays next, in list or shuffle order, and returns its index. At a
     * track's end ONE_TRACK stays on the same track; past the last track ALL_TRACKS wraps to the
     * first, while OFF (and ONE_TRACK for MANUAL) returns -1 and leaves the current index as it
     * is. With no current track it moves to the first. -1 too for an empty playlist.
     */
    public int next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only at a track's end does ONE_TRACK repeat; a MANUAL advance goes on through the
        // sequence.
        if (advanceType == AdvanceType.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int[] sequence = sequence();
        // A current index not in the sequence gives -1 + 1 = 0, so playback starts at the first
        // track.
        int position = positionOf(sequence, currentIndex) + 1;
        if (position >= sequence.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = sequence[position];
        return currentIndex;
    }

    /**
     * Moves to the track before the current one, in list or shuffle order, and returns its index;
     * before the first track ALL_TRACKS wraps to the last, otherwise it stays on the first. -1 for
     * an empty playlist.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int[] sequence = sequence();
        // Not found gives -1, and Math.max below turns that into the first track.
        int position = positionOf(sequence, currentIndex);
        // For example, with 4 tracks and the current at position 0, position becomes 4 and the
        // track at position 3 is chosen.
        if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            position = sequence.length;
        }
        // At position 0 without ALL_TRACKS, max(-1, 0) keeps the first track.
        currentIndex = sequence[Math.max(position - 1, 0)];
        return currentIndex;
    }

    /**
     * Whether the arrays hold a podcast feed, which the playlist manager has to expand.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Only as many entries as the shorter array holds are checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (typeOf(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callers run this before matches(). matches() compares the two playlists as they are, so
     * there is nothing to prepare.
     */
    public static void verifyState() {
    }

    private static AudioItem.Type typeOf(String type) {
        // An unknown type name throws IllegalArgumentException. Locale.US keeps the upper-casing
        // the same on every device, so " podcast" always matches PODCAST.
        return AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.US));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Builds playlists: a screen adds its arrays as they are (addTracks); a playlist manager, on
     * its worker thread, expands them (expand), reading each podcast feed into remote tracks.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String id;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String category;
        public String folder;
        public ExpandMode expandMode;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the loops in expand and
         * parseFeed.
         */
        private volatile State state = State.PENDING;

        /** The screen's side: the tracks come from its arrays through addTracks. */
        public PlaylistExpander(Context context) {
        }

        /** The manager's side: the tracks come from expand. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds every entry of the arrays as it is (a feed is not read). */
        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] types = resources.getStringArray(typesId);
            // The titles, descriptions and types arrays must be at least as long as the files
            // array.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(typeOf(types[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        /**
         * Adds the entries in order, each podcast feed replaced by its episodes; the feed's
         * channel fills the header fields still empty. Blocks on the network. A feed that cannot
         * be read fails the expansion, and build() then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // An expansion runs once: a second call, or a call after a cancel, adds nothing.
            if (!moveTo(State.RUNNING)) {
                return this;
            }
            try {
                // A cancel is checked between entries; the tracks added so far stay, but build()
                // returns null.
                for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                    AudioItem.Type type = typeOf(types[i]);
                    if (type == AudioItem.Type.PODCAST) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    }
                }
                // After a cancel this does not apply, and the state stays CANCELLED.
                moveTo(State.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                moveTo(State.FAILED);
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 seconds for the connection, and 15 seconds for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status but 200 fails the expansion.
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, a prefixed tag keeps its full name, which is why
                // "itunes:author" is matched as it stands.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the document.
                parser.setInput(connection.getInputStream(), null);
                parseFeed(parser);
            } finally {
                // Disconnected in the finally block, so a parse failure frees the connection too.
                connection.disconnect();
            }
        }

        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            boolean inItem = false;
            boolean inImage = false;
            String text = null;
            String itemTitle = null;
            String itemDescription = null;
            String enclosure = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state != State.CANCELLED; event = parser.next()) {
                // getName() is null for text events; the comparisons put the literal first so that
                // never throws.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // Only the text after the latest start tag counts, so a parent's text before a
                    // child tag is dropped.
                    text = null;
                    if ("item".equals(name)) {
                        inItem = true;
                        itemTitle = itemDescription = enclosure = null;
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if ("enclosure".equals(name) && inItem) {
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.TEXT) {
                    // One element's text can come in several TEXT events, which are joined here.
                    text = (text == null) ? parser.getText() : text + parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    // An element with no text gives null, not an empty string.
                    String value = (text == null) ? null : text.trim();
                    text = null;
                    if ("item".equals(name)) {
                        inItem = false;
                        // An item without an enclosure url adds no track.
                        if (enclosure != null) {
                            items.add(new AudioItem(AudioItem.Type.REMOTE, enclosure, itemTitle, itemDescription));
                        }
                    } else if ("image".equals(name)) {
                        inImage = false;
                    } else if (inItem) {
                        if ("title".equals(name)) {
                            itemTitle = value;
                        } else if ("description".equals(name)) {
                            itemDescription = value;
                        }
                    } else if (inImage) {
                        if ("url".equals(name) && isEmpty(imageUrl)) {
                            imageUrl = value;
                        }
                    } else if ("title".equals(name) && isEmpty(title)) {
                        title = value;
                    } else if ("description".equals(name) && isEmpty(description)) {
                        description = value;
                    } else if ("itunes:author".equals(name) && isEmpty(author)) {
                        author = value;
                    } else if ("category".equals(name) && isEmpty(category)) {
                        category = value;
                    }
                }
            }
        }

        /** Changes the state unless a cancel came first. */
        private synchronized boolean moveTo(State newState) {
            // RUNNING can only follow PENDING, and nothing follows CANCELLED.
            if (state == State.CANCELLED || (newState == State.RUNNING && state != State.PENDING)) {
                return false;
            }
            state = newState;
            return true;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * Synchronized with moveTo, so a cancel cannot be overwritten between moveTo's check and
         * its write.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // A pending or running expander still builds, with the tracks added so far.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            // Copied, so tracks added later do not change a built playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.folder = folder;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. A manager sets state to
     * CANCELLED from another thread to stop a load between its steps.
     */
    public static class PlaylistLoader {

        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile because the manager sets it from another thread.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the playlist was saved (System.currentTimeMillis()). */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; throws FileNotFoundException when there is none and IOException when
         * it cannot be read or parsed (state FAILED). A cancel leaves the playlist unread.
         */
        public void load(Context context, String filename) throws IOException {
            // Nothing is read after a cancel.
            if (!moveTo(LoadState.LOADING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // The whole file is read into memory before it is parsed.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancel during the read returns with the state still CANCELLED and the playlist
                // as it was.
                if (state == LoadState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp, tracks, repeatMode, playlistMode or currentIndex throws
                // JSONException, reported below as an IOException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                moveTo(LoadState.LOADED);
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
                // Parse failures come out as IOException, so callers handle a single type.
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
        }

        /** Writes the playlist with the time of saving, which becomes timestamp. */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, save writes even after a cancel; the state then stays CANCELLED.
            moveTo(LoadState.SAVING);
            try {
                // Set before writing, so timestamp changes even when the write fails.
                timestamp = System.currentTimeMillis();
                byte[] bytes = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                moveTo(LoadState.SAVED);
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private synchronized boolean moveTo(LoadState newState) {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // org.json leaves out a key whose value is null, and fromJson's optString(...,
                // null) turns the missing key back into null.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                    .put("title", playlist.title).put("description", playlist.description)
                    .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                    .put("category", playlist.category).put("folder", playlist.folder)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("playlistMode", playlist.playlistMode.name())
                    .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Only the type and uri are required for a track; the other fields may be missing.
                AudioItem item = new AudioItem(AudioItem.Type.valueOf(track.getString("type")),
                        track.getString("uri"), track.optString("title", null), track.optString("description", null));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.category = json.optString("category", null);
            playlist.folder = json.optString("folder", null);
            // Modes are stored by name(), so renaming a constant makes older files unreadable.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
