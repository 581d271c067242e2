package com.fennelio.musik1;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * The settings of the download cache, read from the default shared preferences.
 * Every method returns false while there is no application context.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    /**
     * Whether tracks may be downloaded at all: pref cache_download_enabled, default true.
     */
    public static boolean isDownloadEnabled() {
        Context context = AndromoApplication.getAppContext();
        return context != null
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cache_download_enabled", true);
    }

    /**
     * Whether queued tracks are downloaded without asking: downloads enabled, pref
     * cache_auto_download (default false) and a connected network.
     */
    public static boolean isAutoDownloadEnabled() {
        Context context = AndromoApplication.getAppContext();
        if (!isDownloadEnabled()
                || !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cache_auto_download", false)) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Whether the cached files can be reached: the external storage is mounted.
     */
    public static boolean isCacheAvailable() {
        return AndromoApplication.getAppContext() != null
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
