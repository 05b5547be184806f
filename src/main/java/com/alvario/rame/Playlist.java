/*
 * Holds an ordered list of AudioItem tracks with a current index, and works out next and previous
 * moves under the shuffle and repeat modes from a play order that is rebuilt when its length no
 * longer matches the items. Playlists come from three places: Builder makes one item per resource
 * entry, PlaylistExpander also replaces each .pls or .m3u entry by the tracks it lists, and
 * PlaylistFile round-trips a playlist through JSON in private app storage with a save timestamp.
 * The expander and the file loader each keep a volatile state that another thread can set to
 * CANCELLED between steps. The static application context is set by whichever of these is given a
 * Context, and the expander uses it to open assets.
 */
package com.alvario.rame;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/** The track list of Audio542587 and how playback moves through it. */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    /** AUTOMATIC: the track ended; MANUAL: the next button. */
    public enum Advance { MANUAL, AUTOMATIC }
    /**
     * PlaylistExpander.build always stores AUTOMATIC, while Builder stores whatever its
     * creationMode field holds, which may be null.
     */
    public enum CreationMode { AUTOMATIC, MANUAL }

    /** Assets folder of the local tracks. */
    static final String FOLDER = "Audio542587";

    // The application context, kept by the code that gets one (Builder, isExpandable, loading a
    // file), so the PlaylistExpander, which the manager creates without one, can read assets.
    private static volatile Context appContext;
    /**
     * Shared by every playlist and created lazily by ensureInitialized; reshuffle calls that
     * itself, so callers need not.
     */
    private static Random random;

    public String id, name, title, imageUrl, description, category, folderPath;
    /**
     * The resource arrays the playlist was built from, kept beside the items and saved to JSON;
     * the copy constructor shares these same array objects rather than copying them.
     */
    public String[] titles, trackTypes;
    public CreationMode creationMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Only repeatMode is read by next and previous; repeatSetting is copied and saved alongside
     * it, and Builder sets both to the same value when it has a repeat setting.
     */
    public RepeatMode repeatMode = RepeatMode.OFF, repeatSetting = RepeatMode.OFF;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Indices into items in play order for SHUFFLE mode; null until order or reshuffle builds it,
     * and rebuilt whenever its length differs from the item count.
     */
    public ArrayList<Integer> shuffledItems;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex maps any out-of-range value to -1, while next and
     * previous only assign values taken from the play order.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The item list and shuffle order go into new lists, so adding or removing tracks on the copy
     * leaves the original alone, but the AudioItem objects themselves are shared.
     */
    public Playlist(Playlist other) {
        id = other.id;
        name = other.name;
        title = other.title;
        imageUrl = other.imageUrl;
        description = other.description;
        category = other.category;
        folderPath = other.folderPath;
        titles = other.titles;
        trackTypes = other.trackTypes;
        creationMode = other.creationMode;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        repeatSetting = other.repeatSetting;
        items = new ArrayList<>(other.items);
        shuffledItems = other.shuffledItems != null ? new ArrayList<>(other.shuffledItems) : null;
        playbackState = other.playbackState;
        currentIndex = other.currentIndex;
    }

    /**
     * Works on a copy of the file's playlist, so the file object keeps its own; file.playlist must
     * be non-null, as its fields are read straight away.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.playlist);
        setContext(context);
    }

    private static void setContext(Context context) {
        // A null context leaves the stored one in place; otherwise the application context is
        // preferred, with the given context used when that returns null.
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean canSelect(int i) {
        return isValidIndex(i) && items.get(i).isPlayable();
    }

    public String getItemFile(int i) {
        // Out-of-range indices give an empty string rather than null.
        return isValidIndex(i) ? items.get(i).uri : "";
    }

    // The play order: shuffledItems in SHUFFLE (made when missing or stale), else 0..size-1.
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A shuffle order of a different length means tracks were added or removed, so it is
            // rebuilt before use.
            if (shuffledItems == null || shuffledItems.size() != items.size()) {
                reshuffle();
            }
            return shuffledItems;
        }
        // SEQUENTIAL builds a new list on every call, so nothing done to it reaches shuffledItems.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Returns the new current index, or -1 when there is nothing to move to, in which case
     * currentIndex is left unchanged.
     */
    public int next(Advance advance) {
        List<Integer> order = order();
        // A current index missing from the order, such as -1, gives pos -1, which starts playback
        // at the first track of the order.
        int pos = order.indexOf(currentIndex);
        if (order.isEmpty()) {
            return -1;
        } else if (pos < 0) {
            currentIndex = order.get(0);
        } else if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        } else if (pos + 1 < order.size()) {
            currentIndex = order.get(pos + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else {
            return -1;
        }
        return currentIndex;
    }

    /**
     * Returns -1 only for an empty list: at the first position it wraps to the last under
     * ALL_TRACKS and otherwise stays on the first, and an index absent from the order also lands
     * on the first; ONE_TRACK is not consulted here.
     */
    public int previous() {
        List<Integer> order = order();
        int pos = order.indexOf(currentIndex);
        if (order.isEmpty()) {
            return -1;
        } else if (pos > 0) {
            currentIndex = order.get(pos - 1);
        } else if (pos == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            // With order [2, 0, 1] and current 2 (position 0), ALL_TRACKS moves to 1, while OFF
            // keeps 2.
            currentIndex = order.get(order.size() - 1);
        } else {
            currentIndex = order.get(0);
        }
        return currentIndex;
    }

    /** A new random order of all indices, the current one first. */
    public void reshuffle() {
        ensureInitialized();
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // The whole list is shuffled first and the current index is then moved to the front, so
        // switching shuffle on keeps the playing track and next continues into the random rest.
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value itself; remove with an int argument
            // would remove the element at that position instead.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffledItems = order;
    }

    public boolean isSameAs(Playlist other) {
        // Playlists with a null id never match, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** True when the resource file list holds a .pls or .m3u entry. */
    public static boolean isExpandable(Context c) {
        setContext(c);
        // Registers the context first, so a PlaylistExpander built afterwards can open assets; c
        // must be non-null.
        for (String file : c.getResources().getStringArray(R.array.Audio542587_track_files)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistFile(String file) {
        // Matching is on the lower-cased path before any '?', so 'list.M3U?x=1' counts as a
        // playlist.
        return isPls(file) || pathOf(file).endsWith(".m3u");
    }

    private static boolean isPls(String file) {
        return pathOf(file).endsWith(".pls");
    }

    // Lower-case, without a URL's query.
    private static String pathOf(String file) {
        String f = file == null ? "" : file.toLowerCase(Locale.US);
        int query = f.indexOf('?');
        return query >= 0 ? f.substring(0, query) : f;
    }

    private static String at(String[] a, int i) {
        // Missing or shorter arrays give an empty string for that column instead of failing, so
        // only the files array decides how many entries there are.
        return a != null && i < a.length ? a[i] : "";
    }

    private static AudioItem entry(String[] files, String[] titles, String[] descs, String[] types, int i) {
        return new AudioItem(at(files, i), at(titles, i), at(descs, i), AudioItem.Mode.fromType(at(types, i)));
    }

    /** Builds a playlist straight from the resource arrays (no expanding). */
    public static class Builder {
        enum Source { RESOURCES }

        String id;
        Source source;
        CreationMode creationMode;
        ShuffleMode shuffleSetting;
        RepeatMode repeatSetting;
        String ownerClassName;
        private String[] files, titles, descs, types;

        Builder(Context context) {
            setContext(context);
        }

        void setResources(String[] files, String[] titles, String[] descs, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descs = descs;
            this.types = types;
        }

        /**
         * Each file index becomes exactly one item with no .pls or .m3u expansion; the name is the
         * id, and null shuffle or repeat settings keep the defaults SEQUENTIAL and OFF.
         */
        Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = id;
            p.folderPath = FOLDER;
            p.creationMode = creationMode;
            p.titles = titles;
            p.trackTypes = types;
            if (repeatSetting != null) {
                p.repeatMode = p.repeatSetting = repeatSetting;
            }
            for (int i = 0; files != null && i < files.length; i++) {
                p.items.add(entry(files, titles, descs, types, i));
            }
            if (shuffleSetting != null) {
                p.shuffleMode = shuffleSetting;
            }
            return p;
        }
    }

    /** A playlist saved as JSON in the app's files dir, with the time it was saved. */
    public static class PlaylistFile {
        public enum SyncState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * PENDING until load or save runs; setting CANCELLED from another thread makes a load that
         * has not started skip, or keeps a finished read from being marked DONE.
         */
        public volatile SyncState syncState = SyncState.PENDING;
        public long timestamp;
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return syncState == SyncState.CANCELLED;
        }

        /** @throws java.io.FileNotFoundException when there is no such file; IOException when corrupt. */
        public void load(Context context, String name) throws IOException {
            setContext(context);
            // A load cancelled before it starts returns quietly and leaves playlist as it was.
            if (isCancelled()) {
                return;
            }
            syncState = SyncState.RUNNING;
            // A missing file makes openFileInput throw FileNotFoundException, an IOException, so
            // it passes through the catch and marks the state FAILED like any other read error.
            try (InputStream in = context.openFileInput(name)) {
                JSONObject o = new JSONObject(readAll(in));
                playlist = fromJson(o);
                // The playlist is assigned before the timestamp is read, so a file with no
                // timestamp fails the load but leaves the newly read playlist in place.
                timestamp = o.getLong("timestamp");
            } catch (IOException | JSONException | IllegalArgumentException e) {
                syncState = SyncState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // A cancel that arrives during the read keeps CANCELLED instead of DONE, though the
            // playlist has already been replaced.
            if (!isCancelled()) {
                syncState = SyncState.DONE;
            }
        }

        public void save(Context context, String name) throws IOException {
            if (playlist == null) {
                throw new IOException("no playlist");
            }
            syncState = SyncState.RUNNING;
            // The timestamp is taken before writing and stays set even if the write then fails.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                // The timestamp is written as one more key of the playlist's own JSON object,
                // which load reads back with getLong.
                out.write(toJson(playlist).put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                syncState = SyncState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            syncState = SyncState.DONE;
        }

        /**
         * Null fields are passed to put as null, which makes org.json leave the key out, so
         * fromJson's optString defaults apply to them when the file is read back.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("mode", item.mode.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", p.id).put("name", p.name).put("title", p.title)
                    .put("imageUrl", p.imageUrl).put("description", p.description)
                    .put("category", p.category).put("folderPath", p.folderPath)
                    .put("titles", p.titles != null ? new JSONArray(Arrays.asList(p.titles)) : null)
                    .put("trackTypes", p.trackTypes != null ? new JSONArray(Arrays.asList(p.trackTypes)) : null)
                    .put("creationMode", p.creationMode != null ? p.creationMode.name() : null)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("repeatSetting", p.repeatSetting.name()).put("items", items);
        }

        /**
         * shuffleMode, repeatMode, repeatSetting, items and each item's uri and mode are required:
         * a missing one throws JSONException and an unknown name throws IllegalArgumentException.
         * currentIndex, the shuffle order and playbackState are not stored, so a loaded playlist
         * starts with no current track.
         */
        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = o.optString("id", null);
            p.name = o.optString("name", null);
            p.title = o.optString("title", null);
            p.imageUrl = o.optString("imageUrl", null);
            p.description = o.optString("description", null);
            p.category = o.optString("category", null);
            p.folderPath = o.optString("folderPath", null);
            p.titles = strings(o.optJSONArray("titles"));
            p.trackTypes = strings(o.optJSONArray("trackTypes"));
            if (o.has("creationMode")) {
                p.creationMode = CreationMode.valueOf(o.getString("creationMode"));
            }
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.repeatSetting = RepeatMode.valueOf(o.getString("repeatSetting"));
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.getJSONObject(i);
                AudioItem item = new AudioItem(j.getString("uri"), j.optString("title", ""),
                        j.optString("description", ""), AudioItem.Mode.valueOf(j.getString("mode")));
                item.artist = j.optString("artist", null);
                item.album = j.optString("album", null);
                item.year = j.optString("year", null);
                p.items.add(item);
            }
            return p;
        }

        private static String[] strings(JSONArray a) throws JSONException {
            if (a == null) {
                return null;
            }
            String[] result = new String[a.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = a.getString(i);
            }
            return result;
        }
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8; used both for saved playlists and for
     * .pls and .m3u text.
     */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * Builds a playlist from the resource arrays, replacing each .pls/.m3u entry (an asset in
     * {@link #FOLDER} or an http(s) URL) by the entries it lists; one that can't be read stays as given.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public String title, imageUrl, description, category;
        /**
         * Checked before, during and after the track loop, so cancel from another thread makes
         * build return null at the next check.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        private final String id, name;
        private String[] files, titles, descs, types;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Keeps the given arrays as they are; build reads them only through at, so shorter title,
         * description or type arrays give empty strings.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descs = descs;
            this.types = types;
            return this;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /** @return the expanded playlist, or null when cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.RUNNING;
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.title = title;
            p.imageUrl = imageUrl;
            p.description = description;
            p.category = category;
            p.folderPath = FOLDER;
            p.creationMode = CreationMode.AUTOMATIC;
            p.titles = titles;
            p.trackTypes = types;
            for (int i = 0; files != null && i < files.length; i++) {
                // Returning null here leaves the state at CANCELLED, so a cancelled build is never
                // marked DONE.
                if (isCancelled()) {
                    return null;
                }
                AudioItem item = entry(files, titles, descs, types, i);
                List<AudioItem> listed = null;
                // Expansion goes one level deep: a .pls or .m3u named inside a listing is added as
                // an ordinary item.
                if (isPlaylistFile(item.uri)) {
                    try {
                        listed = parse(read(item.uri), item);
                    } catch (IOException e) {
                        // can't be read: stays as given
                    }
                }
                // An empty listing, such as a file with no entries, is treated like an unreadable
                // one, and the original entry is kept.
                if (listed != null && !listed.isEmpty()) {
                    p.items.addAll(listed);
                } else {
                    p.items.add(item);
                }
            }
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.DONE;
            return p;
        }

        /**
         * http and https URLs are fetched with 15-second connect and read timeouts, any other
         * scheme is refused, and plain names are opened as assets under FOLDER through the stored
         * application context.
         */
        private static String read(String file) throws IOException {
            if (file.regionMatches(true, 0, "http://", 0, 7) || file.regionMatches(true, 0, "https://", 0, 8)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream()) {
                    return readAll(in);
                } finally {
                    connection.disconnect();
                }
            }
            // With no stored context no asset can be opened, so the read fails and build keeps the
            // entry unexpanded.
            if (appContext == null || file.contains("://")) {
                throw new IOException("can't read " + file);
            }
            try (InputStream in = appContext.getAssets().open(FOLDER + "/" + file)) {
                return readAll(in);
            }
        }

        /** The entries a .pls (FileN/TitleN) or .m3u (non-# lines, #EXTINF titles) lists. */
        static List<AudioItem> parse(String text, AudioItem entry) {
            List<AudioItem> result = new ArrayList<>();
            // The format is chosen from the entry's extension, not from the text.
            boolean pls = isPls(entry.uri);
            // Keyed by entry number, so entries come out in numeric order (File2 before File10),
            // whatever their order in the file.
            TreeMap<Integer, String[]> plsEntries = new TreeMap<>();
            String extTitle = null;
            // Lines are split on LF or CRLF and trimmed, so indented lines still match.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (pls) {
                    String lower = line.toLowerCase(Locale.US);
                    int eq = line.indexOf('=');
                    boolean isFile = lower.startsWith("file"), isTitle = lower.startsWith("title");
                    if (eq < 0 || !(isFile || isTitle)) {
                        continue;
                    }
                    try {
                        // For 'File12=a.mp3' the text between the 4-letter prefix and '=' gives 12
                        // (5 letters for 'Title'); a line such as 'FileName=x' fails to parse and
                        // is skipped.
                        int n = Integer.parseInt(line.substring(isFile ? 4 : 5, eq).trim());
                        // File and Title lines with the same number fill one pair, in either
                        // order.
                        String[] pair = plsEntries.containsKey(n) ? plsEntries.get(n) : new String[2];
                        pair[isFile ? 0 : 1] = line.substring(eq + 1).trim();
                        plsEntries.put(n, pair);
                    } catch (NumberFormatException e) {
                        // not an entry line
                    }
                } else if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    int comma = line.indexOf(',');
                    // An #EXTINF title applies only to the next path line and is then cleared.
                    extTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    result.add(listed(entry, line, extTitle));
                    extTitle = null;
                }
            }
            // .pls entries are added only after the loop; an .m3u has already filled result line
            // by line and leaves plsEntries empty.
            for (String[] pair : plsEntries.values()) {
                // A Title with no matching File line is dropped.
                if (pair[0] != null && pair[0].length() > 0) {
                    result.add(listed(entry, pair[0], pair[1]));
                }
            }
            return result;
        }

        // A listed entry keeps the playlist entry's type and description (and title when it has none).
        private static AudioItem listed(AudioItem entry, String uri, String title) {
            // An empty title falls back to the entry's title as well.
            return new AudioItem(uri, title != null && title.length() > 0 ? title : entry.title,
                    entry.description, entry.mode);
        }
    }
}
