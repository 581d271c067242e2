package com.fennelio.musik1;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.fennelio.musik1.AudioItem.StreamType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A list of tracks with a current index, a play order and the repeat and
 * shuffle modes. Indexes are list (display) indexes; when shuffling, the play
 * order is kept separately. Made by a PlaylistBuilder, stored by a Loader.
 */
public class Playlist {
    /** What happens at the end of a track. The names are saved in preferences. */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** The play order. The names are saved in preferences. */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** How the asset folder of a playlist is found. */
    public enum FolderMode {
        NONE, AUTOMATIC
    }

    /** Who moves to the next track: the user, or the end of a track. */
    public enum ExpandTrigger {
        MANUAL, AUTOMATIC
    }

    String id;
    String name;
    String folder;
    String owner;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    int currentIndex = -1;
    int position;
    long lastModified;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;

    private final List<AudioItem> items;
    /** The shuffled play order: list indexes. */
    private final int[] order;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Check whether the track arrays hold a container to expand.
     *
     * @return true when some entry has the type "playlist"; false when the
     *         arrays are missing
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        try {
            Resources r = context.getResources();
            String[] types = r.getStringArray(typesRes);
            int files = r.getStringArray(filesRes).length;
            for (int i = 0; i < types.length && i < files; i++) {
                if (StreamType.of(types[i]) == StreamType.PLAYLIST) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            // No arrays, nothing to expand.
        }
        return false;
    }

    /**
     * Called before playlists are compared. Playlists keep no shared state, so
     * there is nothing to do.
     */
    static void syncState() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return The item at the list index, or null when the index is invalid.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return The uri of the item at the list index (its cache key), or null.
     */
    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Set the current index: a valid index or -1; anything else is ignored.
     */
    void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** @return The list index at a place in the play order. */
    private int playAt(int place) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[place] : place;
    }

    /** @return The place of the current index in the play order. */
    private int currentPlace() {
        for (int place = 0; place < items.size(); place++) {
            if (playAt(place) == currentIndex) {
                return place;
            }
        }
        return -1;
    }

    /**
     * Move to the next item in play order; from -1 to the first. With an
     * AUTOMATIC trigger ONE_TRACK stays on the item. At the end ALL_TRACKS and
     * a MANUAL trigger wrap; otherwise the index is left unchanged.
     *
     * @return true when there is an item to play
     */
    boolean advance(ExpandTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        int place = currentPlace();
        if (place != -1 && trigger == ExpandTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        place++;
        if (place == items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS && trigger != ExpandTrigger.MANUAL) {
                return false;
            }
            place = 0;
        }
        currentIndex = playAt(place);
        return true;
    }

    /**
     * Move one step back in play order; from -1 to the first. At the first
     * item it wraps only with ALL_TRACKS, otherwise it stays there.
     *
     * @return true when there is an item to play
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int place = currentPlace();
        if (place == -1) {
            place = 0;
        } else if (place > 0) {
            place--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            place = items.size() - 1;
        }
        currentIndex = playAt(place);
        return true;
    }

    /**
     * Make a new random play order, with the current item first. The items
     * and the current index do not move.
     */
    void shuffle() {
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        for (int place = 0; place < order.length; place++) {
            order[place] = rest.get(place);
        }
    }

    /**
     * Same content: the same id and the same uris in list order. Index, play
     * order, modes and state are ignored.
     */
    boolean isSameAs(Playlist o) {
        if (o == null || !Objects.equals(id, o.id) || o.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!Objects.equals(items.get(i).uri, o.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Full current equality: the same content, current index and play order.
     */
    boolean matches(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) o;
        if (!isSameAs(p) || currentIndex != p.currentIndex) {
            return false;
        }
        for (int place = 0; place < items.size(); place++) {
            if (playAt(place) != p.playAt(place)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when o has the same items in the same play order.
     */
    boolean containsAll(Playlist o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.size() != size()) {
            return false;
        }
        for (int place = 0; place < items.size(); place++) {
            if (!items.get(playAt(place)).equals(o.items.get(o.playAt(place)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a Playlist, either from the track arrays of the resources (screens,
     * on the UI thread) or from string arrays whose "playlist" entries are
     * expanded (managers, on a worker thread, cancellable).
     */
    public static class PlaylistBuilder {
        private enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        String key;
        FolderMode folderMode = FolderMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String owner;
        int currentIndex = -1;
        int position;
        long lastModified;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        private final Context context;
        private final String displayName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        PlaylistBuilder(Context context) {
            this.context = context;
            this.displayName = null;
        }

        PlaylistBuilder(String id, String name) {
            this.context = AndromoApplication.getAppContext();
            this.key = id;
            this.displayName = name;
        }

        /**
         * Add one item per file, with the title, description and type of the
         * same index. No network.
         *
         * @return this builder
         */
        PlaylistBuilder withResources(Context context, int files, int titles, int descr, int types) {
            Resources r = context.getResources();
            add(r.getStringArray(files), r.getStringArray(titles), r.getStringArray(descr), r.getStringArray(types), false);
            return this;
        }

        /**
         * Like withResources, but "playlist" entries are read (asset or URL)
         * and expanded into stream items. Checks for cancellation between
         * entries; fails only when nothing could be built.
         *
         * @return this builder
         */
        PlaylistBuilder build(String[] files, String[] titles, String[] descr, String[] types) {
            setState(State.RUNNING);
            add(files, titles, descr, types, true);
            setState(items.isEmpty() ? State.FAILED : State.DONE);
            return this;
        }

        /**
         * @return The playlist, or null after a failed or cancelled expansion.
         */
        Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist p = new Playlist(new ArrayList<AudioItem>(items));
            p.id = key;
            p.name = displayName;
            p.owner = owner;
            p.folder = "";
            if (folderMode == FolderMode.AUTOMATIC) {
                for (AudioItem item : items) {
                    if (item.isAsset()) {
                        p.folder = findFolder(item.uri);
                        break;
                    }
                }
            }
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.setCurrentIndex(currentIndex);
            p.position = position;
            p.lastModified = lastModified;
            p.titles = titles;
            p.descriptions = descriptions;
            p.trackTypes = trackTypes;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        synchronized void cancel() {
            state = State.CANCELLED;
        }

        private synchronized void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        private void add(String[] files, String[] titles, String[] descr, String[] types, boolean expandContainers) {
            this.titles = titles;
            this.descriptions = descr;
            this.trackTypes = types;
            lastModified = System.currentTimeMillis();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String title = entry(titles, i);
                String description = entry(descr, i);
                StreamType type = StreamType.of(entry(types, i));
                if (expandContainers && type == StreamType.PLAYLIST) {
                    try {
                        items.addAll(expand(files[i], title, description));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description, null, null, null, type));
                }
            }
        }

        private static String entry(String[] array, int i) {
            return array != null && i < array.length ? array[i] : "";
        }

        /**
         * Read an .m3u or .pls file, asset or URL, into stream items. Entries
         * without a title of their own get the title of the container.
         */
        private List<AudioItem> expand(String uri, String title, String description) throws IOException {
            AudioItem container = new AudioItem(uri, title, description, null, null, null, StreamType.PLAYLIST);
            InputStream in;
            if (container.isStream()) {
                URLConnection connection = new URL(uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                String folder = findFolder(uri);
                in = context.getAssets().open(folder.length() > 0 ? folder + "/" + uri : uri);
            }
            List<String> lines = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().length() > 0) {
                        lines.add(line.trim());
                    }
                }
            } finally {
                reader.close();
            }

            List<AudioItem> result = new ArrayList<AudioItem>();
            if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
                // PLS: FileN=uri and TitleN=title
                Map<String, String> names = new HashMap<String, String>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    if (eq > 5 && line.regionMatches(true, 0, "Title", 0, 5)) {
                        names.put(line.substring(5, eq), line.substring(eq + 1).trim());
                    }
                }
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    if (eq > 4 && line.regionMatches(true, 0, "File", 0, 4)) {
                        result.add(streamItem(line.substring(eq + 1).trim(), names.get(line.substring(4, eq)), container));
                    }
                }
            } else {
                // M3U: #EXTINF:length,title before each uri
                String name = null;
                for (String line : lines) {
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        int comma = line.indexOf(',');
                        name = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!line.startsWith("#")) {
                        result.add(streamItem(line, name, container));
                        name = null;
                    }
                }
            }
            return result;
        }

        private static AudioItem streamItem(String uri, String name, AudioItem container) {
            String title = name != null && name.length() > 0 ? name : container.title;
            return new AudioItem(uri, title, container.description, null, null, null, StreamType.STREAM);
        }

        /**
         * @return The asset directory holding the file, "" for the root or
         *         when it is not found.
         */
        private String findFolder(String file) {
            String folder = search(context.getAssets(), "", file);
            return folder != null ? folder : "";
        }

        private static String search(AssetManager assets, String dir, String file) {
            String[] names;
            try {
                names = assets.list(dir);
            } catch (IOException e) {
                return null;
            }
            if (names == null) {
                return null;
            }
            if (Arrays.asList(names).contains(file)) {
                return dir;
            }
            for (String name : names) {
                String found = search(assets, dir.length() > 0 ? dir + "/" + name : name, file);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }

    /**
     * Loads a playlist from, or saves it to, a JSON file in the app's private
     * files. The managers may set CANCELLED from another thread.
     */
    public static class Loader {
        public enum State {
            PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        volatile State state = State.PENDING;
        /** When the file was saved. */
        long lastModified;
        private Playlist playlist;

        /** A loader to load with. */
        Loader() {
        }

        /** A loader to save the playlist with. */
        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Load the file. Damaged content sets FAILED.
         *
         * @throws java.io.FileNotFoundException
         *             when there is no such file
         */
        void load(Context context, String file) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.LOADING;
            String text;
            try {
                text = readAll(context.openFileInput(file));
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (state == State.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist p = fromJson(json);
                lastModified = json.getLong("savedAt");
                playlist = p;
                state = State.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        /**
         * @return The loaded playlist, or null when not loaded.
         */
        Playlist read(Context context) throws IOException {
            return state == State.LOADED ? playlist : null;
        }

        /**
         * Save the playlist with the time now: write a temporary file, then
         * rename it.
         */
        void save(Context context, String file) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.SAVING;
            lastModified = System.currentTimeMillis();
            byte[] data;
            try {
                data = toJson(playlist, lastModified).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            String temp = file + ".tmp";
            OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            if (state == State.CANCELLED) {
                context.deleteFile(temp);
                return;
            }
            if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(file))) {
                throw new IOException("Cannot rename " + temp + " to " + file);
            }
            state = State.SAVED;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return bytes.toString("UTF-8");
        }

        private static JSONObject toJson(Playlist p, long savedAt) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("savedAt", savedAt);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("owner", p.owner);
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("playerState", p.playerState.name());
            json.put("currentIndex", p.currentIndex);
            json.put("position", p.position);
            json.put("lastModified", p.lastModified);
            json.put("titles", p.titles != null ? new JSONArray(Arrays.asList(p.titles)) : null);
            json.put("descriptions", p.descriptions != null ? new JSONArray(Arrays.asList(p.descriptions)) : null);
            json.put("trackTypes", p.trackTypes != null ? new JSONArray(Arrays.asList(p.trackTypes)) : null);
            JSONArray items = new JSONArray();
            JSONArray order = new JSONArray();
            for (int i = 0; i < p.items.size(); i++) {
                AudioItem item = p.items.get(i);
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("type", item.type.name()));
                order.put(p.order[i]);
            }
            json.put("items", items);
            json.put("order", order);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                items.add(new AudioItem(o.getString("uri"), o.optString("title", null),
                        o.optString("description", null), o.optString("artist", null), o.optString("album", null),
                        o.optString("year", null), StreamType.valueOf(o.getString("type"))));
            }
            Playlist p = new Playlist(items);
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.owner = json.optString("owner", null);
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            p.setCurrentIndex(json.getInt("currentIndex"));
            p.position = json.getInt("position");
            p.lastModified = json.getLong("lastModified");
            p.titles = strings(json.optJSONArray("titles"));
            p.descriptions = strings(json.optJSONArray("descriptions"));
            p.trackTypes = strings(json.optJSONArray("trackTypes"));
            JSONArray order = json.getJSONArray("order");
            if (order.length() != items.size()) {
                throw new JSONException("Bad play order");
            }
            for (int i = 0; i < order.length(); i++) {
                p.order[i] = order.getInt(i);
                if (!p.isValidIndex(p.order[i])) {
                    throw new JSONException("Bad play order");
                }
            }
            return p;
        }

        private static String[] strings(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }
    }
}
