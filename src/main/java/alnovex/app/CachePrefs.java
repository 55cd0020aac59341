/*
 * Copies two settings from the default shared preferences into static fields, so later reads need
 * no Context. load must run first; until it does, the getters give true and an empty directory.
 */
package alnovex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The audio cache settings, read from the app's shared preferences when AudioCacheService is
 * created: whether caching is on (by default it is) and the folder of the cached files (by
 * default one under the app's own storage).
 */
final class CachePrefs {
    static final String KEY_ENABLED = "audio_cache_enabled";
    static final String KEY_DIRECTORY = "audio_cache_directory";

    /**
     * Volatile, so values loaded on one thread are seen by readers on any other.
     */
    private static volatile boolean cacheEnabled = true;
    private static volatile String directory = "";

    private CachePrefs() {
    }

    static void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        cacheEnabled = prefs.getBoolean(KEY_ENABLED, true);
        // Without a stored value, the folder is "audio" under getFilesDir().
        directory = prefs.getString(KEY_DIRECTORY, new File(context.getFilesDir(), "audio").getPath());
    }

    static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    static String getDirectory() {
        return directory;
    }
}
