/*
 * Records a finished download in a named cache file that may not be the one held in memory, then
 * tells local listeners the outcome. onStartCommand puts the service in the foreground with the
 * saving notification before each intent joins the queue. onHandleIntent then runs on the worker
 * thread: it takes the in-memory map for the filename, or reads it from storage, or starts an
 * empty one when no file exists yet. It sets the entry, writes the whole map back and broadcasts
 * SAVED or ERROR, echoing the request's key, path and autoplay extras so the receiver can act on
 * the same track.
 */
package alnovex.app;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY cached at PATH in the cache file AUDIO_CACHE_FILENAME and saves that
 * file, for a download that ended after another cache file was opened. Runs as a foreground
 * service; broadcasts SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Every extra name is this prefix plus the bare name; requests and broadcasts share them.
     */
    private static final String EXTRA_PREFIX = "example.app.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start command, before the intent waits in the queue, so the service is in
        // the foreground while any write is pending.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped, and no broadcast is sent.
        if (intent == null || !"example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        // Stays ERROR unless the write below completes.
        String result = "ERROR";
        try {
            // The map of an open or recently open file is the one in memory; another is read.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file means nothing was saved under that name yet; starting empty
                    // still lets the download be recorded, and write then creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // Path, pin and DOWNLOADED are all set before the single write; the map tests show
            // that isCached also needs the pin, so the entry is cached when read back.
            map.setPath(key, path);
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            // A failed read or write is only logged, and the ERROR broadcast still carries the
            // same extras.
            e.printStackTrace();
        }
        Intent broadcast = new Intent("example.app.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
        broadcast.putExtra(EXTRA_PREFIX + "PATH", path);
        // AUTOPLAY defaults to false when the request lacks it, while AUTOPLAY_INTENT is forwarded
        // as given, null included.
        broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
        broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
