/*
 * Keeps an in-memory map of cached audio items and moves whole cache files to and from disk
 * through separate saver and loader services, reporting each stage by broadcast. Callers use the
 * CacheLoadTask methods or start intents, which turn into download, delete, save and load
 * requests. Three receivers registered in onCreate take results from the downloader, saver and
 * loader and update the shared state: cacheMap, the current cacheFileName, the saving and loading
 * flags with their file names, and pendingFileName. switchCache chains the steps in order: save
 * the current cache, then when the saver reports back, load the pending one. onDestroy unregisters
 * the receivers, saves the current cache once more and drops the map.
 */
package com.fennelio.musik1;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheLoadTask {

    /**
     * Each receiver is created and registered only once in onCreate, and onDestroy unregisters it
     * and sets it to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * External listener; the listener that onCreate and the LOADED handler attach to cacheMap
     * forwards each status change to it.
     */
    private CacheListener listener;

    /**
     * Name of the cache file currently held in cacheMap; it stays empty until a LOADED result
     * arrives, and while it is empty switchCache loads directly instead of saving first.
     */
    private String cacheFileName = "";
    private boolean saving;
    /**
     * File name of the save in flight; saver results for any other name are ignored, and saveCache
     * will not start a second save for this same name.
     */
    private String savingFileName;
    private boolean loading;
    /**
     * File name of the load in flight; only a loader result with this exact name is applied.
     */
    private String loadingFileName;
    /**
     * Cache file to load after the current save finishes; switchCache sets it and the saver
     * receiver uses it.
     */
    private String pendingFileName = "";

    /**
     * Starts as a fresh map so the delegating methods work before any load. A LOADED result
     * replaces it, and onDestroy sets it to null, which is why every delegate checks for null.
     */
    private CacheLoadTask cacheMap = new AudioCacheMap();

    /**
     * Relays downloader results for URIs that are already in cacheMap, updating their state and
     * rebroadcasting under the AudioCache action names with the same extras.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.fennelio.musik1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.fennelio.musik1.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Downloads for URIs missing from the map are ignored, so no AudioCache
                    // broadcast is sent for them.
                    if (cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.fennelio.musik1.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.fennelio.musik1.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.fennelio.musik1.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.fennelio.musik1.extra.TO_PATH", path);
                        sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.fennelio.musik1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.fennelio.musik1.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.fennelio.musik1.extra.TO_PATH");
                        // The item is marked complete before its status moves to DOWNLOADED, so
                        // anything that reacts to the status change already sees it as complete.
                        cacheMap.setComplete(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        // AUTOPLAY is passed along from the downloader, defaulting to false when
                        // absent.
                        boolean autoplay = intent.getBooleanExtra("com.fennelio.musik1.extra.AUTOPLAY", false);

                        Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.fennelio.musik1.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.fennelio.musik1.extra.FROM_URI", uri);
                        downloadedIntent.putExtra("com.fennelio.musik1.extra.TO_PATH", path);
                        downloadedIntent.putExtra("com.fennelio.musik1.extra.AUTOPLAY", autoplay);
                        sendBroadcast(downloadedIntent);
                    }
                }

            } else if ("com.fennelio.musik1.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String uri = intent.getStringExtra("com.fennelio.musik1.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cacheMap.contains(uri)) {
                        // The status changes, but no extra AudioCache broadcast is sent here.
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    }
                }

            } else if ("com.fennelio.musik1.FileDownloader.broadcast.ERROR".equals(action)) {

                String uri = intent.getStringExtra("com.fennelio.musik1.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);

                        // When the downloader gives a non-empty message, it goes out with the URI;
                        // otherwise only the URI is sent and ERROR_MESSAGE is omitted.
                        String error = intent.getStringExtra("com.fennelio.musik1.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastError(error, uri);
                        } else {
                            broadcastError(uri);
                        }
                    }
                }

            }
        }
    }

    /**
     * Handles the saver's result for the save in flight. Every outcome, whether saved, cancelled
     * or failed, clears the saving state and then starts any pending load, so a switch still goes
     * ahead if the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fennelio.musik1.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.fennelio.musik1.extra.FILENAME");
                // A result whose name differs from savingFileName, or has none, is stale and is
                // dropped.
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent saveCacheIntent = new Intent();
                    saveCacheIntent.setAction("com.fennelio.musik1.AudioCache.broadcast.SAVED");
                    saveCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveCacheIntent.putExtra("com.fennelio.musik1.extra.FILENAME", fileName);
                    sendBroadcast(saveCacheIntent);

                    saving = false;
                    savingFileName = "";

                    // Check if there is a pending load request and proceed with that too!
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // Example: current cache a.dat, switchCache("b.dat") set pending to b.dat
                        // and saved a.dat; when SAVED for a.dat arrives, loadCache("b.dat") starts
                        // the load and clears the pending name.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else if ("com.fennelio.musik1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.fennelio.musik1.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    // Check if there is a pending load request and proceed with that too!
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else if ("com.fennelio.musik1.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.fennelio.musik1.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    // Check if there is a pending load request and proceed with that too!
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }

            }
        }
    }

    /**
     * Handles the loader's result. LOADED adopts the loaded map and file name; cancel and error
     * only clear the loading state, so the previous map and cacheFileName remain in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fennelio.musik1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.fennelio.musik1.extra.FILENAME");

                // Only the most recent load counts: if b.dat was requested and then c.dat,
                // loadingFileName is c.dat, so a LOADED for b.dat is ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    cacheFileName = fileName;

                    // The loaded map replaces the old one entirely, so the old map's listener no
                    // longer applies and a new one has to be attached below.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.fennelio.musik1.extra.AUDIO_CACHE");

                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // Listen for status changes in the loaded cache
                    cacheMap.setListener(new CacheListener() {

                        @Override
						public void onStatusChanged(String uri, CacheItem.CacheState status) {
                            // Broadcast the change in status
                            broadcastStatusChange(uri, status);

                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }

                    });


                    // The AudioCache LOADED broadcast goes out before the loading flags are reset.
                    Intent loadCacheIntent = new Intent();
                    loadCacheIntent.setAction("com.fennelio.musik1.AudioCache.broadcast.LOADED");
                    loadCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadCacheIntent.putExtra("com.fennelio.musik1.extra.FILENAME", fileName);
                    sendBroadcast(loadCacheIntent);

                    loading = false;
                    loadingFileName = "";
                }

            } else if ("com.fennelio.musik1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.fennelio.musik1.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }

            } else if ("com.fennelio.musik1.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.fennelio.musik1.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }

            }

        }
    }

    private final Handler handler = new Handler();

    /**
     * Hands the whole map and the target name to the saver service; the result comes back through
     * AudioCacheSaverReceiver. Nothing happens for a null or empty name, a null map, or a name
     * already being saved.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    intent.putExtra("com.fennelio.musik1.extra.AUDIO_CACHE",
                            (AudioCacheMap) cacheMap);
                    intent.putExtra("com.fennelio.musik1.extra.FILENAME", fileName);

                    // The flags are set before the service starts, so a repeat call for the same
                    // name in the meantime is skipped by the check above.
                    saving = true;
                    savingFileName = fileName;
                    AudioCacheService.this.startService(intent);
                }
            }
        }
    }

    // From CacheLoadTask interface

    @Override
	public final CacheItem getItem(String uri) {
        // Each CacheLoadTask method below delegates to cacheMap and, when the map is null (after
        // onDestroy), returns a neutral value instead: CacheItem.empty(), an empty string, NONE or
        // false.
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
	public final String getCacheDirPath() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirPath();
        } else {
            return "";
        }
    }

    @Override
	public final void setListener(CacheListener listener) {
        // Only the external listener is stored here; the listener attached to cacheMap stays in
        // place and forwards changes to this one.
        this.listener = listener;
    }

    @Override
	public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }

        // NOTE: Progress changes are not broadcast here
    }

    @Override
	public final void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(uri, progress, status);
        }

        // NOTE: Progress changes are not broadcast here
    }

    @Override
	public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }

        // NOTE: We don't broadcast the change in status here
    }

    @Override
	public final void setFilePath(String uri, String filePath) {
        if (cacheMap != null) {
            cacheMap.setFilePath(uri, filePath);
        }

        // NOTE: We don't broadcast the change here
    }

    @Override
	public final void setComplete(String uri, boolean isComplete) {
        if (cacheMap != null) {
            cacheMap.setComplete(uri, isComplete);
        }

        // NOTE: We don't broadcast the change here
    }

    @Override
	public final boolean contains(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }

        return false;
    }

    @Override
	public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }

        return false;
    }

    @Override
	public final CacheItem.CacheState getStatus(String uri) {
        if (cacheMap != null) {
            return cacheMap.getStatus(uri);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    @Override
	public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        } else {
            return "";
        }
    }

    @Override
	public final String getFileName(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(uri);
        } else {
            return "";
        }
    }

    @Override
	public final String createFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.createFilePath(uri);
        } else {
            return "";
        }
    }

    // End of CacheLoadTask interface


    final void loadCache(String filename) {
        // Starts the loader service for a file; the result arrives through
        // AudioCacheLoaderReceiver. The current map is not saved first, which is what switchCache
        // adds.
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                // A repeat request for the file already loading is dropped; a request for a
                // different file starts a new load and takes over loadingFileName.
                if (!filename.equals(loadingFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.fennelio.musik1.extra.FILENAME", filename);

                    loading = true;
                    loadingFileName = filename;
                    AudioCacheService.this.startService(intent);

                    // The pending name is cleared once its load is under way, so the saver
                    // receiver does not start it again.
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Makes the named cache current. Precondition: filename must be non-null, since length() is
     * called on it directly; an empty name does nothing.
     */
    public final void switchCache(String filename) {

        if (filename.length() > 0) {
            // With no cache loaded yet, there is nothing to save, so the named file is loaded at
            // once.
            if (cacheFileName == null || cacheFileName.length() == 0) {
                loadCache(filename);

            } else if (!filename.equals(cacheFileName)) {
                // The load has to wait until the current cache is saved; the saver receiver starts
                // it when the save result arrives.
                pendingFileName = filename;
                saveCache(cacheFileName);

            } else {
                // No load or save is required, as the requested cache is the current cache.
                // Just make sure there are no pending loads...
                pendingFileName = "";
            }
        }

    }

    /**
     * Asks the downloader to cancel. The item moves to CANCELLED only later, when the downloader's
     * CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null) {

            if (uri != null && uri.length() > 0) {
                CacheItem.CacheState status = cacheMap.getStatus(uri);

                // Only a running download is cancelled
                if (status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.fennelio.musik1.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);

                    intent.putExtra("com.fennelio.musik1.extra.FROM_URI", uri);
                    this.startService(intent);
                }
            }

        }
    }

    /**
     * Returns true when the file is already cached on disk or when a download was started. It
     * returns false for a null map, a null or empty URI, or when downloading is disabled in
     * CachePreferences.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {

        if (cacheMap != null && uri != null && uri.length() > 0) {

            // First check if it's already downloaded
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getFilePath(uri);

                File file = new File(path);
                if (file.exists()) {
                    // The item is set to READY and ALREADY_IN_CACHE is broadcast with the same
                    // URI, path and AUTOPLAY extras as a finished download.
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);

                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.fennelio.musik1.AudioCache.broadcast.ALREADY_IN_CACHE");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.fennelio.musik1.extra.FROM_URI", uri);
                    downloadedIntent.putExtra("com.fennelio.musik1.extra.TO_PATH", path);
                    downloadedIntent.putExtra("com.fennelio.musik1.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloadedIntent);

                    return true;
                }
            }

            // Then check if downloading is enabled
            if (CachePreferences.isDownloadEnabled()) {
                // Set to QUEUED status
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(cacheMap.getCacheDirPath());
                // The cache directory is created if it is missing, since the target path is placed
                // under getCacheDirPath.
                cacheDir.mkdirs();

                // A new target path is created and stored for every download, and that stored path
                // is what goes to the downloader as TO_PATH.
                String path = cacheMap.createFilePath(uri);
                cacheMap.setFilePath(uri, path);

                // Call service
                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.fennelio.musik1.extra.FROM_URI", uri);
                intent.putExtra("com.fennelio.musik1.extra.TO_PATH", cacheMap.getFilePath(uri));

                // The downloader is told to accept audio types and to reject text/html responses,
                // so an error page is not saved as an audio file.
                intent.putExtra("com.fennelio.musik1.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.fennelio.musik1.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.fennelio.musik1.extra.OVERWRITE", overwrite);

                // Specify not to download HTML files
                ArrayList<String> blockTypes = new ArrayList<String>();
                blockTypes.add("text/html");
                intent.putStringArrayListExtra("com.fennelio.musik1.extra.UNACCEPTABLE_MIME_TYPES", blockTypes);

                startService(intent);

                return true;
            }

        }

        return false;
    }

    /**
     * Returns true whenever downloading is enabled and the URI is cached, even though the file is
     * deleted later on a background task; the outcome arrives as a DELETED or ERROR broadcast.
     */
    public final boolean deleteDownload(final String uri) {

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Only delete if downloading is enabled
            if (CachePreferences.isDownloadEnabled()) {
                if (cacheMap.isCached(uri)) {
                    final String path = cacheMap.getFilePath(uri);

                    // With a null or empty stored path, nothing is changed but the method still
                    // returns true.
                    if (path != null && path.length() > 0) {

                        // First check if it even exists.
                        File file = new File(path);
                        if (file.exists()) {
                            DeleteFileTask.DeleteCallback callback = new DeleteFileTask.DeleteCallback() {

                                @Override
								public final void onResult(boolean success) {

                                    // On success the entry stays in the map, set to incomplete and
                                    // READY, so it can be downloaded again.
                                    if (success) {
                                        // Only just deleted the file, so set the status to not completed
                                        cacheMap.setComplete(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);

                                    } else {
                                        // Unable to delete the file
                                        broadcastError(getString(R.string.unable_to_delete_file, path), uri);
                                    }

                                }
                            };

                            new DeleteFileTask(callback).execute(path);

                        } else {
                            // If the file is missing, just set the status to ready...
                            cacheMap.setComplete(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    @Override
	public IBinder onBind(Intent intent) {
        // Bound clients receive a LocalBinder built with this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * The status goes out as the enum constant's name, and the URI goes under the FILE key rather
     * than FROM_URI.
     */
    final void broadcastStatusChange(String uri, CacheItem.CacheState status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.fennelio.musik1.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.fennelio.musik1.extra.STATUS", status.name());
        statusIntent.putExtra("com.fennelio.musik1.extra.FILE", uri);
        sendBroadcast(statusIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.fennelio.musik1.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.fennelio.musik1.extra.FILENAME", fileName);
        sendBroadcast(cancelledIntent);
    }

    /**
     * Used for saver and loader failures, which have no URI, so the FILE extra is an empty string.
     */
    final void broadcastError() {
        broadcastError("", "");
    }

    void broadcastError(String uri) {
        broadcastError("", uri);
    }

    void broadcastError(String error, String uri) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.fennelio.musik1.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.fennelio.musik1.extra.FILE", uri);
        // ERROR_MESSAGE is added only when there is text, so receivers find no such key for errors
        // without a message.
        if (error != null && error.length() > 0) {
            errorIntent.putExtra("com.fennelio.musik1.extra.ERROR_MESSAGE", error);
        }
        sendBroadcast(errorIntent);
    }

    void broadcastDeleted(final String uri, String path) {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.fennelio.musik1.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra("com.fennelio.musik1.extra.FROM_URI", uri);
        deleteIntent.putExtra("com.fennelio.musik1.extra.TO_PATH", path);
        sendBroadcast(deleteIntent);
    }

    /**
     * Receivers are registered only when their field is null, so they are not registered twice.
     */
    @Override
	public void onCreate() {
        // The field starts as a fresh map, so this only replaces a null or EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }

        // This listener turns every map status change into a STATUS_CHANGE broadcast and then
        // passes it to the external listener, if one is set.
        cacheMap.setListener(new CacheListener() {

            @Override
			public void onStatusChanged(String uri, CacheItem.CacheState status) {
                // Broadcast the change in status
                broadcastStatusChange(uri, status);

                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }

        });

        if (downloaderReceiver == null) {
            IntentFilter activityFilter = new IntentFilter(
                    "com.fennelio.musik1.FileDownloader.broadcast.DOWNLOADED");
            activityFilter.addAction("com.fennelio.musik1.FileDownloader.broadcast.DOWNLOADING");
            activityFilter.addAction("com.fennelio.musik1.FileDownloader.broadcast.CANCELLED");
            activityFilter.addAction("com.fennelio.musik1.FileDownloader.broadcast.ERROR");
            activityFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, activityFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter activityFilter = new IntentFilter(
                    "com.fennelio.musik1.AudioCacheSaver.broadcast.SAVED");
            activityFilter.addAction("com.fennelio.musik1.AudioCacheSaver.broadcast.CANCELLED");
            activityFilter.addAction("com.fennelio.musik1.AudioCacheSaver.broadcast.ERROR");
            activityFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, activityFilter);

                // The saving and loading state is reset when each receiver is registered, so the
                // service starts with no save or load marked as in flight.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter activityFilter = new IntentFilter(
                    "com.fennelio.musik1.AudioCacheLoader.broadcast.LOADED");
            activityFilter.addAction("com.fennelio.musik1.AudioCacheLoader.broadcast.CANCELLED");
            activityFilter.addAction("com.fennelio.musik1.AudioCacheLoader.broadcast.ERROR");
            activityFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, activityFilter);

                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU), receivers registered at runtime take an export flag;
     * RECEIVER_NOT_EXPORTED limits them to broadcasts from this app, and older versions use the
     * call without the flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The saver receiver is unregistered first, so the result of the final save below never
     * reaches this service. savingFileName is cleared first as well, so the duplicate-name check
     * in saveCache cannot skip that save.
     */
    @Override
	public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Save the cache now
        saveCache(cacheFileName);

        // The final save has already taken the map, so only then are its listener and the map
        // itself released; the delegate methods return their neutral values from here on.
        if (cacheMap != null) {
            cacheMap.setListener(null);
        }

        cacheMap = null;
    }

    /**
     * Dispatches on the intent action. START does nothing beyond keeping the service started, and
     * SET_ITEM is accepted but ignored.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (!action.equals("com.fennelio.musik1.AudioCache.action.START")) {
            if (action.equals("com.fennelio.musik1.AudioCache.action.SAVE_CACHE")) {

                String filename = intent.getStringExtra("com.fennelio.musik1.extra.FILENAME");

                // SAVE_CACHE and LOAD_CACHE fall back to the default cache file name when FILENAME
                // is missing or empty.
                if (filename == null || filename.length() == 0) {
                    filename = "com.fennelio.musik1_cache.dat";
                }

                saveCache(filename);

            } else if (action.equals("com.fennelio.musik1.AudioCache.action.LOAD_CACHE")) {

                String filename = intent.getStringExtra("com.fennelio.musik1.extra.FILENAME");

                if (filename == null || filename.length() == 0) {
                    filename = "com.fennelio.musik1_cache.dat";
                }

                // This calls loadCache directly rather than switchCache, so the current map is
                // replaced without being saved first.
                loadCache(filename);

            } else if (action.equals("com.fennelio.musik1.AudioCache.action.SET_ITEM")) {
                // Nothing is done for this action
            } else if (action.equals("com.fennelio.musik1.AudioCache.action.DOWNLOAD")) {
                String uri = intent.getStringExtra("com.fennelio.musik1.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.fennelio.musik1.extra.OVERWRITE",
                        false);
                boolean autoplay = intent.getBooleanExtra("com.fennelio.musik1.extra.AUTOPLAY", false);

                download(uri, overwrite, autoplay);

            } else if (action.equals("com.fennelio.musik1.AudioCache.action.DELETE")) {
                String uri = intent.getStringExtra("com.fennelio.musik1.extra.FROM_URI");

                deleteDownload(uri);

            }
        }
        // With START_NOT_STICKY, the system does not restart the service after killing it unless
        // intents are still waiting to be delivered.
        return START_NOT_STICKY;
    }

    /**
     * Returning true means onRebind is called when clients bind again after all of them have
     * unbound.
     */
    @Override
	public boolean onUnbind(Intent intent) {
        return true;
    }

}
