package com.fennelio.musik1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the playlist of
 * Audio280491. The current status is persisted in shared preferences so it can
 * be read with the static helpers, and results are reported as broadcasts. A
 * CANCEL intent cancels the running job and stops the service.
 */
public class Audio280491_PlaylistManager extends IntentService {
    private volatile PlaylistStatus       status;
    private volatile Playlist.Loader fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean              cancelled;

    private static Playlist loadedPlaylist;

    /**
     * Construct a PlaylistManager with an unknown status.
     */
    public Audio280491_PlaylistManager() {
        super("Audio280491_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Get the loaded playlist. May be null. The loaded playlist is set when a
     * playlist has been successfully loaded but not expanded, and also when the
     * playlist has been successfully expanded.
     *
     * @return The playlist that is loaded. May be null.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Get the status of the playlist manager class. Includes whether it's
     * loading, expanding, or saving, and whether it's had errors loading,
     * expanding, or saving.
     *
     * @param context
     *            A ContextWrapper instance in which the preferences are read
     * @return The PlaylistStatus for the service
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences("com.fennelio.musik1.Audio280491.PlaylistManager", Context.MODE_PRIVATE);

        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Set the loaded playlist.
     *
     * @param playlist
     *            The playlist that is already loaded. May be null.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Load a playlist from a file in internal storage. A playlist that is older
     * than the allowed age is reported as stale and not returned.
     *
     * @param filename
     *            A string filename to load from
     * @param allowableAge
     *            The maximum age in milliseconds; 0 or less allows any age
     * @return A playlist, if one could be loaded, from the save file. Could be
     *         null.
     */
    private Playlist loadPlaylist(String filename, long allowableAge) {
        Playlist playlist = null;

        fileLoader = new Playlist.Loader();

        if (fileLoader != null) {
            try {
                long nowTimeUtc = System.currentTimeMillis();

                fileLoader.load(this, filename);

                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    long age = nowTimeUtc - fileLoader.lastModified;

                    if (allowableAge <= 0 || (age >= 0 && age <= allowableAge)) {
                        playlist = fileLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Check whether the playlist service is expanding a playlist.
     *
     * @return true if the persisted status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus serviceStatus = readStatus(context);
        return (serviceStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Check whether the playlist service is loading or expanding a playlist.
     *
     * @return true if the persisted status is LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus serviceStatus = readStatus(context);
        return (serviceStatus == PlaylistStatus.LOADING || serviceStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Check whether the playlist service is saving or expanding a playlist.
     *
     * @return true if the persisted status is SAVING or EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus serviceStatus = readStatus(context);
        return (serviceStatus == PlaylistStatus.SAVING || serviceStatus == PlaylistStatus.EXPANDING);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            fileLoader = new Playlist.Loader(playlist);

            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.fennelio.musik1.Audio280491.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.fennelio.musik1.Audio280491.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Persist the status so it can be read with readStatus.
        SharedPreferences pref = getSharedPreferences("com.fennelio.musik1.Audio280491.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = null;

        if (pref != null) {
            edit = pref.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
            fileLoader.state = Playlist.Loader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String action;

        if (workIntent != null) {
            action = workIntent.getAction();

            if ("com.fennelio.musik1.Audio280491.PlaylistManager.action.LOAD".equals(action)) {
                // Report LOADING early so the status can be tracked.
                setStatus(PlaylistStatus.LOADING);

                // From the intent, read playlist name
                String filename = workIntent.getStringExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME");
                // and max age
                long maxAgeMilliseconds = workIntent.getLongExtra("com.fennelio.musik1.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // If cancel was used while the playlist was loading,
                    // do not set this as the currently loaded playlist.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // Broadcast a NOT_LOADED message
                            Intent intent = new Intent();
                            intent.setAction("com.fennelio.musik1.Audio280491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.STATUS", status.name());
                            intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(intent);
                        } else {
                            // Broadcast a LOADED message with the filename
                            Intent intent = new Intent();
                            intent.setAction("com.fennelio.musik1.Audio280491.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedPlaylist = playlist;

                            intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(intent);
                        }
                    }
                }

            } else if ("com.fennelio.musik1.Audio280491.PlaylistManager.action.EXPAND".equals(action)) {
                // Notify status that a playlist is expanding
                setStatus(PlaylistStatus.EXPANDING);

                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                Playlist playlist = loadedPlaylist;

                if (playlist != null) {
                    // Read parameters
                    String playlistId = playlist.id;
                    int filesId = workIntent.getIntExtra("com.fennelio.musik1.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = workIntent.getIntExtra("com.fennelio.musik1.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = workIntent.getIntExtra("com.fennelio.musik1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = workIntent.getIntExtra("com.fennelio.musik1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = workIntent.getStringExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME");
                    saveAfterExpanding = workIntent.getBooleanExtra("com.fennelio.musik1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        // Expand the loaded playlist with the track arrays
                        // from the resources
                        if (playlist != null) {
                            // Load the string arrays to expand
                            Resources r = getResources();
                            if (r != null) {
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] filesArray = r.getStringArray(filesId);
                                    String[] titlesArray = r.getStringArray(titlesId);
                                    String[] descriptionsArray = r.getStringArray(descriptionsId);
                                    String[] typesArray = r.getStringArray(trackTypesId);
                                    expander.currentIndex = playlist.currentIndex;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.position = playlist.position;
                                    expander.repeatMode = playlist.repeatMode;
                                    expandedPlaylist = expander.build(filesArray, titlesArray, descriptionsArray, typesArray).build();
                                }
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Copy this back to the persistent list and
                            // broadcast an expanded message
                            if (expandedPlaylist != null) {
                                Intent intent = new Intent();
                                intent.setAction("com.fennelio.musik1.Audio280491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);

                                loadedPlaylist = expandedPlaylist;

                                intent.putExtra("com.fennelio.musik1.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                                sendBroadcast(intent);
                            }

                            // And save it if appropriate
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.fennelio.musik1.Audio280491.PlaylistManager.action.SAVE".equals(action)) {
                // Report SAVING early so the status can be tracked.
                setStatus(PlaylistStatus.SAVING);

                // From the intent, read playlist name
                String filename = workIntent.getStringExtra("com.fennelio.musik1.PlaylistManager.extra.FILENAME");

                savePlaylist(loadedPlaylist, filename);

            } else if ("com.fennelio.musik1.Audio280491.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.fennelio.musik1.Audio280491.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.Loader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
