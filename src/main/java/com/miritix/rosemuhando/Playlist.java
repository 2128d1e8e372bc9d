/*
 * Holds one screen's tracks and the cursor that advance and previous move, either along the list
 * or along a shuffled permutation drawn so that the current track leads. PlaylistExpander turns
 * the four parallel resource string arrays into a Playlist, first replacing each podcast entry
 * with the items fetched from its RSS feed. build() is called after fromResources or expand.
 * PlaylistLoader writes a playlist to a private JSON file with a header holding the save time, and
 * reads it back. load must run before readPlaylist, which restores the tracks, modes, order and
 * current index.
 */
package com.miritix.rosemuhando;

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

/**
 * A screen's tracks with the cursor the player follows. Rows show the tracks in list order; the
 * play order is the list order, or a random permutation of it while shuffle is on.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSourceType { AUTOMATIC }

    /**
     * MANUAL is a press of next; TRACK_ENDED is the player reaching the end of a track, the one
     * case where ONE_TRACK repeats the track.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The playlist's key, e.g. "Audio544520/playlist_…"; the screen's simple name comes first. */
    public String id;
    /** The screen that shows this playlist. */
    public String activityClassName;
    public PlaylistSourceType sourceType;
    /** The assets folder of the asset tracks; null or empty for the top of the assets. */
    public String folder;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String copyright;
    public String languageTag;
    public String lastUpdated;
    public String baseUrl;
    public String album;
    /** The tracks as the four parallel resource arrays give them. */
    public String[] files, titles, descriptions, trackTypes;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The list is kept as passed in. Its size fixes the length of order, which is never
     * reallocated.
     */
    private final List<AudioItem> items;
    /**
     * Holds a permutation of the list indexes; order[k] is the index played k-th while shuffle is
     * on. Sequential play never reads it and builds a fresh identity order instead.
     */
    private int[] order;
    /** Whether order holds a drawn order yet; a shuffled playlist draws one before it first moves. */
    private boolean drawn;
    /**
     * -1 means no track is current. setCurrentIndex maps any out-of-range index to -1.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // Starts as the identity order, so a playlist that was never shuffled saves a plain
        // sequence.
        this.order = sequence(items.size());
    }

    /**
     * sequence(3) gives {0, 1, 2}, and a size of zero gives an empty array.
     */
    private static int[] sequence(int size) {
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * True when a track type is a podcast feed, so the list is built by expanding the feeds.
     */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        String[] types = context.getResources().getStringArray(typesArray);
        String[] files = context.getResources().getStringArray(filesArray);
        // Stops at the shorter of the two arrays. A podcast entry with an empty file does not
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.SourceType.fromCode(types[i]) == AudioItem.SourceType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Comparisons read only fields that are set when a playlist is built, so nothing needs to be
     * prepared; callers call this before comparing.
     */
    public static void prepareCompare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The uri the audio cache keeps the track under.
     */
    public String getItemKey(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list makes no track current. A track chosen while shuffle is on starts
     * a new play order, even when it is already the current one.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps a row index of -1 from matching when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so when there are duplicates the earliest index wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, though it may have been loaded or expanded again since.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even another playlist whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same places.
     */
    public boolean isIdenticalTo(Object other) {
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Sizes are compared first so that the loop below can index both lists up to size().
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same tracks, played in the same order.
     */
    public boolean hasSameTracks(Playlist other) {
        // Once isIdenticalTo passes, both order arrays have size() entries, so Arrays.equals
        // compares them position by position.
        return isIdenticalTo(other) && Arrays.equals(order, other.order);
    }

    /**
     * Draws a new play order. The current track comes first, so the tracks after it are the ones
     * still to be played.
     */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Every index except the current one is collected. With no current track, all of them
            // are.
            if (i != currentIndex) {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            // For example, with four tracks and track 2 current, the others [0, 1, 3] may shuffle
            // to [3, 0, 1], and the order becomes [2, 3, 0, 1].
            shuffled.add(0, currentIndex);
        }
        // The list always holds exactly size() indexes, so it overwrites every entry of order.
        for (int i = 0; i < shuffled.size(); i++) {
            order[i] = shuffled.get(i);
        }
        // Marks the order as drawn, so playOrder keeps it instead of drawing again.
        drawn = true;
    }

    private int[] playOrder() {
        // A playlist switched to shuffle before any track was chosen draws its order here, on its
        // first move.
        if (shuffleMode == ShuffleMode.SHUFFLE && !drawn) {
            shuffle();
        }
        // Sequential play ignores the stored order and uses a fresh identity order every time.
        return shuffleMode == ShuffleMode.SHUFFLE ? order : sequence(items.size());
    }

    private int playPosition(int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        // Also -1 when no track is current, which makes advance's +1 land on play position 0.
        return -1;
    }

    /**
     * Moves to the next track of the play order. At a track's end ONE_TRACK stays on it; past the
     * last track ALL_TRACKS (or ONE_TRACK on a press of next) wraps to the first, while OFF stays
     * and returns false. Without a current track the first one becomes current.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track at its end returns true without moving the cursor.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int[] playOrder = playOrder();
        // Example: with three tracks and the current one at play position 2, position becomes 3,
        // which equals the length, so the end-of-list rule below applies.
        int position = playPosition(playOrder) + 1;
        if (position == playOrder.length) {
            // OFF leaves the cursor on the last track. ONE_TRACK wraps here too, because its
            // TRACK_ENDED case has already returned.
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first one it wraps to the last
     * unless repeat is off, which stays and returns false.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        // With no current track, playPosition gives -1 and position becomes -2, so the branch
        // below picks position 0, the first track of the play order.
        int position = playPosition(playOrder) - 1;
        if (position < 0) {
            // The currentIndex test lets a playlist with no current track start even when repeat
            // is off.
            if (repeatMode == RepeatMode.OFF && currentIndex != -1) {
                return false;
            }
            // Wrapping goes from the first play position to the last, e.g. to position 2 of three.
            position = currentIndex == -1 ? 0 : playOrder.length - 1;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Builds a playlist from the four parallel track arrays. Expanding replaces each podcast
     * entry with the items of its feed.
     */
    public static class PlaylistExpander {
        /**
         * Used as both the connect timeout and the read timeout of each feed request, in
         * milliseconds.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String name;
        public PlaylistSourceType sourceType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String title;
        public String description;
        public String artwork;
        public String author;
        public String copyright;
        public String languageTag;
        public String lastUpdated;
        public String baseUrl;
        public String album;
        /**
         * These stay empty until fromResources or expand fills them, so build() on a fresh
         * expander gives an empty playlist.
         */
        public String[] files = {}, titles = {}, descriptions = {}, trackTypes = {};

        /**
         * The flags are volatile, so a change made on one thread is seen by others. pending starts
         * true and only expand clears it. running is true only while expand's loop runs.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * An expander for a screen; its tracks come from fromResources.
         */
        public PlaylistExpander(Context context) {
        }

        /**
         * An expander that rebuilds the playlist with this id and title.
         */
        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /**
         * Replaces all four arrays with the named string-array resources, which must be parallel,
         * and returns this for chaining.
         */
        public PlaylistExpander fromResources(Context context, int filesArray, int titlesArray, int descriptionsArray, int typesArray) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesArray);
            titles = resources.getStringArray(titlesArray);
            descriptions = resources.getStringArray(descriptionsArray);
            trackTypes = resources.getStringArray(typesArray);
            return this;
        }

        /**
         * Takes the four arrays and replaces each podcast entry with the items of its feed,
         * fetched over HTTP. The channel of a feed fills the playlist's title, description,
         * artwork, language, author, copyright and last update. If a feed fails to load, the
         * expansion fails and build() returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // pending is cleared before any work starts, so isPending turns false even if the
            // first feed fails.
            pending = false;
            running = true;
            List<String[]> tracks = new ArrayList<>();
            try {
                // Only the length of files bounds the loop, so types, titles and descriptions must
                // be at least as long. A cancel stops the loop between entries.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (AudioItem.SourceType.fromCode(types[i]) == AudioItem.SourceType.PODCAST) {
                        // A feed's rows take the entry's place in the list, so [local, feed with 3
                        // items, local] becomes five rows.
                        tracks.addAll(readFeed(files[i]));
                    } else {
                        tracks.add(new String[]{files[i], titles[i], descriptions[i], types[i]});
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // running is reset in finally, so isRunning turns false even when an exception
                // escapes the loop.
                running = false;
            }
            // The rows are split back into four fresh parallel arrays, replacing whatever
            // fromResources set.
            this.files = new String[tracks.size()];
            this.titles = new String[tracks.size()];
            this.descriptions = new String[tracks.size()];
            this.trackTypes = new String[tracks.size()];
            for (int i = 0; i < tracks.size(); i++) {
                this.files[i] = tracks.get(i)[0];
                this.titles[i] = tracks.get(i)[1];
                this.descriptions[i] = tracks.get(i)[2];
                this.trackTypes[i] = tracks.get(i)[3];
            }
            return this;
        }

        /**
         * The items of an RSS 2.0 feed, as file, title, description and type rows.
         */
        private List<String[]> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // Each feed gets its own connection, which the finally below disconnects.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Any status other than 200 fails the feed, and with it the whole expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(feedUrl + ": HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take the encoding from the document itself.
                    parser.setInput(in, null);
                    // The first tag must be rss; anything else is treated like an unreadable feed.
                    if (parser.nextTag() != XmlPullParser.START_TAG || !"rss".equals(parser.getName())) {
                        throw new IOException(feedUrl + " is not an RSS feed");
                    }
                    return readChannel(parser);
                }
            } finally {
                connection.disconnect();
            }
        }

        private List<String[]> readChannel(XmlPullParser parser) throws IOException, XmlPullParserException {
            List<String[]> tracks = new ArrayList<>();
            // item holds the row being built between an item start tag and its end tag, and is
            // null outside one.
            String[] item = null;
            // inImage keeps the channel image's url and title apart from the channel's own title.
            boolean inImage = false;
            // Walks every parse event up to the end of the document, stopping early on a cancel
            // with the rows read so far.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.END_TAG) {
                    // An item without an enclosure url is dropped, so only entries with a file
                    // become rows.
                    if ("item".equals(parser.getName()) && item != null) {
                        if (item[0] != null) {
                            tracks.add(item);
                        }
                        item = null;
                    } else if ("image".equals(parser.getName())) {
                        inImage = false;
                    }
                    // No other end tag needs action. The end tags of elements read with nextText
                    // are consumed by nextText itself.
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("item".equals(tag)) {
                    // A row starts with no file, an empty title, an empty description and the
                    // remote type code; later tags overwrite the first three.
                    item = new String[]{null, "", "", AudioItem.SourceType.REMOTE.code};
                } else if (item != null) {
                    if ("enclosure".equals(tag)) {
                        // getAttributeValue gives null when the enclosure has no url, so such a
                        // row stays dropped.
                        item[0] = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        item[1] = parser.nextText();
                    } else if ("description".equals(tag)) {
                        item[2] = parser.nextText();
                    }
                } else if ("image".equals(tag)) {
                    inImage = true;
                } else if ("url".equals(tag) && inImage) {
                    // Channel values go into the expander's own fields, so when there are several
                    // feeds, the last one to set a field wins.
                    artwork = parser.nextText();
                } else if ("title".equals(tag) && !inImage) {
                    title = parser.nextText();
                } else if ("description".equals(tag)) {
                    description = parser.nextText();
                } else if ("language".equals(tag)) {
                    languageTag = parser.nextText();
                } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                    author = parser.nextText();
                } else if ("copyright".equals(tag)) {
                    copyright = parser.nextText();
                } else if ("lastBuildDate".equals(tag)) {
                    lastUpdated = parser.nextText();
                }
            }
            return tracks;
        }

        /**
         * The playlist, or null when the expansion failed.
         */
        public Playlist build() {
            // A failed expansion gives null even when some rows were read.
            if (failed) {
                return null;
            }
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                // fromCode reads the type codes that the resource arrays hold.
                items.add(new AudioItem(AudioItem.SourceType.fromCode(trackTypes[i]), files[i], titles[i], descriptions[i]));
            }
            Playlist playlist = new Playlist(items);
            playlist.id = name;
            playlist.activityClassName = activityClassName;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.languageTag = languageTag;
            playlist.lastUpdated = lastUpdated;
            playlist.baseUrl = baseUrl;
            playlist.album = album;
            // The playlist shares these array objects with the expander rather than receiving
            // copies.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Built but not expanding yet.
         */
        public boolean isPending() {
            // A cancel before expand starts also ends the pending state.
            return pending && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in the app's private storage. The
     * file's header holds the time it was saved, which load reads for the staleness check.
     */
    public static class PlaylistLoader {

        public enum CancelState { NONE, CANCELLED }

        /**
         * load checks this between reads, so setting CANCELLED stops a read in progress.
         */
        public volatile CancelState cancelState = CancelState.NONE;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject content;
        /**
         * reading and writing are true only while load or save is inside its try block.
         */
        private volatile boolean reading;
        private volatile boolean writing;
        /**
         * Set by load: true when the parsed file has no header with savedAt.
         */
        private boolean failed;

        public PlaylistLoader() {
            // A loader without a playlist can load and read, but not save, because save
            // dereferences playlist.
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its header. A missing file throws FileNotFoundException, an
         * unreadable one IOException; a file without a header makes hasFailed() true.
         */
        public void load(Context context, String fileName) throws IOException {
            reading = true;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The file is read in 8 KB chunks, with a check for a cancel after each one.
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns without parsing, leaving content, failed and timestamp
                // as they were.
                if (isCancelled()) {
                    return;
                }
                // The bytes are decoded only once they are all in, so a multi-byte character split
                // across two chunks still decodes correctly.
                content = new JSONObject(bytes.toString("UTF-8"));
                JSONObject header = content.optJSONObject("header");
                // A file missing the header or its savedAt counts as failed but does not throw.
                failed = header == null || !header.has("savedAt");
                if (!failed) {
                    timestamp = header.getLong("savedAt");
                }
            } catch (JSONException e) {
                // Malformed JSON is rethrown as an IOException, so load throws only IOException.
                throw new IOException(fileName + " is not a playlist file", e);
            } finally {
                reading = false;
            }
        }

        /**
         * The playlist of the loaded file.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // This works on the content that the last completed load parsed, so load must run
                // first.
                JSONObject json = content.getJSONObject("playlist");
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // The type is stored by enum name, as save writes it, not by the code that
                    // fromCode reads.
                    AudioItem item = new AudioItem(AudioItem.SourceType.valueOf(track.getString("type")), track.getString("uri"),
                            track.optString("title", null), track.optString("description", null));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    item.composer = track.optString("composer", null);
                    item.genre = track.optString("genre", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.activityClassName = json.optString("activityClassName", null);
                loaded.folder = json.optString("folder", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.author = json.optString("author", null);
                loaded.copyright = json.optString("copyright", null);
                loaded.languageTag = json.optString("languageTag", null);
                loaded.lastUpdated = json.optString("lastUpdated", null);
                loaded.baseUrl = json.optString("baseUrl", null);
                loaded.album = json.optString("album", null);
                // sourceType is optional because save omits it when it is null.
                if (json.has("sourceType")) {
                    loaded.sourceType = PlaylistSourceType.valueOf(json.getString("sourceType"));
                }
                // A missing mode throws JSONException and an unknown name throws
                // IllegalArgumentException; both become the damaged-file IOException.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray order = json.getJSONArray("order");
                // Copies no more entries than either the file's order or the new playlist's order
                // holds.
                for (int i = 0; i < order.length() && i < loaded.order.length; i++) {
                    loaded.order[i] = order.getInt(i);
                }
                // An out-of-range index makes no track current.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("The playlist file is damaged", e);
            }
        }

        /**
         * Writes the playlist with a header holding the current time.
         */
        public void save(Context context, String fileName) throws IOException {
            writing = true;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("activityClassName", playlist.activityClassName);
                json.put("folder", playlist.folder);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("author", playlist.author);
                json.put("copyright", playlist.copyright);
                json.put("languageTag", playlist.languageTag);
                json.put("lastUpdated", playlist.lastUpdated);
                json.put("baseUrl", playlist.baseUrl);
                json.put("album", playlist.album);
                if (playlist.sourceType != null) {
                    json.put("sourceType", playlist.sourceType.name());
                }
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // The raw index is saved, -1 included, and readPlaylist restores it through
                // setCurrentIndex.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                JSONArray items = new JSONArray();
                for (int i = 0; i < playlist.items.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    // order and items are written with the same length, one entry per track.
                    order.put(playlist.order[i]);
                    // type is written by enum name to match readPlaylist's valueOf. Null fields
                    // are left out by put.
                    items.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("composer", item.composer).put("genre", item.genre));
                }
                json.put("order", order);
                json.put("items", items);
                // The top level holds a header object with savedAt beside the playlist object, the
                // layout that load and readPlaylist expect.
                JSONObject file = new JSONObject();
                // savedAt is the wall-clock time in milliseconds, which load later reads into
                // timestamp.
                file.put("header", new JSONObject().put("savedAt", System.currentTimeMillis()));
                file.put("playlist", json);
                // The whole document is built in memory first, so a JSON error throws before any
                // byte is written.
                out.write(file.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("Unable to write the playlist", e);
            } finally {
                writing = false;
            }
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        /**
         * True when the file was read but holds no header, so it is no saved playlist.
         */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }
    }
}
