/*
 * Keeps an in-memory map of cached audio items for the open cache file and drives separate
 * downloader, loader, saver and updater services by intent, reacting to their local broadcasts.
 * Most calls act on cacheMap, the map for currentFile. Maps of other files stay in a static table
 * keyed by file name, so a file opened again reuses its map and the saver can find the map it must
 * write. Status changes stamp lastChangeTime and finished saves set lastSaveTime; comparing the
 * two decides whether to save. Started downloads are counted and tracked by URI, and the
 * foreground notification stays up until the count reaches zero.
 */
package alnovex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it through intents handled in onStartCommand, or by binding and calling the public
 * final methods. Both paths end in the same helpers, so the current map and the download count
 * stay shared between them.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Assigned in onCreate. Every outgoing broadcast and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * currentFile starts as "", so the first open() sees no earlier file to save. loadingFile and
     * savingFile name the load or save in flight, with "" meaning none. They stop a second start
     * for the same file. nextFile names a file to load once the running save ends; the saver
     * receiver starts it and then clears it.
     */
    private String currentFile = "", nextFile = "", loadingFile, savingFile;
    /**
     * Example: a change at 1000 ms, a save starting at 1500 and another change at 1800. When SAVED
     * arrives, lastSaveTime becomes 1500, which is below 1800, so hasUnsavedChanges stays true.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    private NotificationManager notificationManager;
    /**
     * Built on first use and then reused, so the start and progress calls all update one
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * A single outside listener that statusListener forwards to. It is set by setStatusListener,
     * and null means no forwarding.
     */
    private AudioCacheInterface.StatusListener listener;

    /**
     * URIs whose download was started or seen starting and has not ended yet. It is created on the
     * first add and set back to null when it empties, so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download started by download() and lowered when a matching download ends. It
     * is clamped at zero, and reaching zero saves if needed and leaves the foreground state.
     */
    private int activeDownloads;
    /**
     * Static, so it outlives any one service instance for as long as the process lives. It is
     * created lazily by setCache. ConcurrentHashMap rejects null keys and values, which is why
     * callers keep empty names out and a null map turns into a remove.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Stores or, when map is null, removes the map for a file. A null or empty name is ignored, so
     * no entry is ever stored under "".
     */
    public static void setCache(String file, AudioCacheMap map) {
        if(file != null && file.length() > 0) {
            // Store mapping of files
            if(caches == null) caches = new ConcurrentHashMap<String, AudioCacheMap>();
            if(caches != null) {
                if(map != null)
                    caches.put(file, map);
                else
                    caches.remove(file);
            }
        }
    }

    /**
     * Returns null for a null or empty name, when no map was ever stored, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCache(String file) {
        if(file != null && file.length() > 0 && caches != null) {
            // Lookup previous mapping of files
            return caches.get(file);
        }
        return null;
    }

    /**
     * Loads cache preferences, creates the notification channel, makes sure a usable map exists
     * and registers four local receivers. Each registration is guarded by a null check on its
     * field, so a receiver is registered at most once per instance.
     */
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        CachePrefs.load(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Android 8 and later show no notification without a channel. The id "audio_cache" must
        // match the one given to the builder in getDownloadNotificationBuilder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already builds a map. This replaces a null or the shared
        // AudioCacheMap.EMPTY instance, so the listeners set next are not attached to a shared
        // object.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Only possible here, not in the field initializer, because statusListener is declared
        // after cacheMap and is still null when that initializer runs.
        cacheMap.statusListener = statusListener;

        if(downloaderReceiver == null) {
            // Every FileDownloader result is handled by FileDownloaderReceiver, which matches it
            // to the current map or to a download tracked as pending.
            IntentFilter filter = new IntentFilter("example.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("example.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("example.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("example.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("example.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // "" marks that no save is in flight. It is set only when the receiver that clears
                // it again was registered.
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("example.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("example.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("example.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if(updaterReceiver == null) {
            // AudioCacheUpdater writes downloads that finish for a file opened earlier into that
            // file's stored cache. Its replies close those downloads here.
            IntentFilter filter = new IntentFilter("example.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("example.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    // Local binding
    public IBinder onBind(Intent intent) {
        // Hands out a new binder around this instance on each bind, so bound clients call the
        // public final methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Unregisters all four receivers, saves unsaved changes, and detaches this service's listeners
     * from every map it knows. Detaching matters because the static caches outlive the service and
     * would otherwise keep calling into a destroyed instance.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is cleared, because startSaver needs the map and stores it in
        // caches for the saver. The saver receiver is already unregistered at this point, so
        // lastSaveTime will not advance for this save.
        persistIfChanged();
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        if(caches != null) {
            // So do the maps of files opened earlier, which kept this service's listeners.
            for(AudioCacheMap map : caches.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        cacheMap = null;
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action, so the intent and its action must be non-null. START and
     * SET_ITEM only make sure the service is running. START_NOT_STICKY means a killed service is
     * not recreated just to receive a null intent.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("example.app.AudioCache.action.START"))
        {
            // Nothing to do for this action
        }
        else if (action.equals("example.app.AudioCache.action.SAVE_CACHE"))
        {
            String file = intent.getStringExtra("example.app.extra.FILENAME");
            // An empty or missing name falls back to the open file. If both are empty, startSaver
            // ignores the request.
            if((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("example.app.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status change came after the
            // last completed save.
            if(!onlyIfChanged || hasUnsavedChanges()) saveCache(file);
        }
        else if (action.equals("example.app.AudioCache.action.LOAD_CACHE"))
        {
            String file = intent.getStringExtra("example.app.extra.FILENAME");
            if((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // A load by itself does not switch currentFile. The loader receiver adopts the result
            // only if the name equals currentFile when LOADED arrives.
            startLoader(file);
        }
        else if (action.equals("example.app.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do for this action
        }
        else if (action.equals("example.app.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("example.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("example.app.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("example.app.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not reported back to the sender of this intent.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("example.app.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
            // DELETE removes the downloaded file for a URI in the current map. The outcome arrives
            // later as a DELETED or ERROR broadcast.
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }


    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * of them unbound.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Saves the current map under currentFile only when unsaved changes exist. startSaver still
     * skips an empty currentFile or a save of that file already in flight.
     */
    private void persistIfChanged() {
        if(!hasUnsavedChanges()) return;
        startSaver(currentFile, cacheMap);
    }

    /**
     * Writes "notfound_" plus the name as true into the private "AudioCacheService" preferences.
     * mergeCache reads the same key and skips such files. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        // Remember that this cache file was not found
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map in caches under the file name before starting the saver, so the saver can
     * look it up by name. savingFile holds one name, so only the most recently started save is
     * tracked. Results for an earlier file are then ignored by the saver receiver. saveStartTime
     * is taken before the start, so changes made during the save stay unsaved.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.setCache(filename, map);
            intent.putExtra("example.app.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            // A service started this way must call startForeground soon after starting on Android
            // 8 and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename the open file. With no stored map, it creates an empty one, stores it and
     * starts a load to fill it. With a stored map, it reattaches this service's listeners and
     * adopts that map, first merging the previous current map into it when checkPrevious is set.
     * currentFile is updated in both branches.
     */
    private void switchCache(String filename, boolean checkPrevious) {
        AudioCacheMap existing = getCache(filename);
        if(existing == null) {
            // The new map is stored before the load starts, so the loader's result and later saves
            // refer to this instance by name.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            setCache(filename, cacheMap);
            startLoader(filename);
        } else {
            existing.deleteListener = deleteListener;
            existing.statusListener = statusListener;
            if(checkPrevious && cacheMap != null && existing != cacheMap) {
                // Merge entries from the previous map
                existing.merge(cacheMap);
            }
            cacheMap = existing;
        }
        currentFile = filename;
    }

    /**
     * A strict comparison: both values start at 0, so a fresh service has nothing to save, and a
     * save that started at the same millisecond as the last change counts as covering it.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Ongoing and alert-once, so the frequent progress updates replace the text and bar silently
     * without re-alerting.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always writes the current map, whatever name is passed. A SAVE_CACHE intent naming another
     * file therefore stores the current entries under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE and no message,
     * so receivers cannot tie it to a URI or file.
     */
    final void broadcastError() {
        // Send generic message not specific file
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("example.app.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("example.app.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Only one load per name runs at a time: loadingFile is cleared by the loader receiver on
     * LOADED for the current file, on CANCELLED and on ERROR. If the file was waiting in nextFile,
     * starting it here ends that wait.
     */
    final void startLoader(String file) {
        if(file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("example.app.extra.FILENAME", file);
            loadingFile = file;
            startService(intent);
            if(file.equals(nextFile)) nextFile = "";
        }
    }

    /**
     * Uses ArraySet, a compact set suited to the few downloads usually in flight.
     */
    private void addPending(String key) {
        if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * False for a null key and when nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Reports a finished download with its source URI and local path.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("example.app.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("example.app.extra.FROM_URI", key);
        broadcastIntent.putExtra("example.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports a removed cached file with its URI and former path.
     */
    final void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("example.app.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("example.app.extra.FROM_URI", key);
        broadcastIntent.putExtra("example.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Unlike broadcastError, ties the error to a URI and carries a message receivers can show.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("example.app.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("example.app.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("example.app.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports that a cache file has been loaded into or merged with the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("example.app.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports a cancelled load or save for the named file.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("example.app.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Given to every map this service creates or adopts. It turns the map's delete results into a
     * DELETED broadcast or a localized error that includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        public void onDeleted(String key, String path, boolean isSuccess) {
            if(isSuccess) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Java runs field initializers in textual order, so deleteListener above is already set when
     * this map is built.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached to every map this service adopts. Each status change stamps lastChangeTime, which
     * makes hasUnsavedChanges true until a later save completes, then sends STATUS_CHANGE with the
     * status name and forwards to the outside listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            // Send generic status change broadcast message to indicate cache has changed
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("example.app.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("example.app.extra.STATUS", status.name());
            broadcastIntent.putExtra("example.app.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Forward status update if registered
            if(listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles two kinds of load. A merge-and-delete load comes from mergeCache. A plain load comes
     * from startLoader and only matters if its file is still the open one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("example.app.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("example.app.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        boolean success = false;
                        // Example: currentFile "a" and a merge of "old". The map the loader stored
                        // as "old" absorbs a's entries, becomes the current map and is stored as
                        // "a". The file "old" is deleted, marked not found and dropped from
                        // caches, so it is never merged twice. Nothing happens if no map was
                        // stored under the name or if it is the open file.
                        if(filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap otherMap = getCache(filename);
                            if(otherMap != null) {
                                AudioCacheMap existing = otherMap;
                                if(existing != null) {
                                    existing.deleteListener = deleteListener;
                                    existing.statusListener = statusListener;
                                    if(existing != cacheMap && cacheMap != null) {
                                        existing.merge(cacheMap);
                                    }
                                    cacheMap = existing;
                                    // Re-registers under the open file, so reopening it or saving
                                    // it uses the merged map.
                                    AudioCacheService.setCache(currentFile, cacheMap);
                                }
                                success = true;
                                // Delete the merged cache file
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if(f.exists()) {
                                    // The outcome of deleting the merged file is not checked.
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                            public void onDeleted(boolean isSuccess) {}
                                        }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if(filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                            }
                        }
                        if(success) {
                            // Stamping a change makes the merged result count as unsaved, so
                            // persistIfChanged writes it later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if(filename.equals(currentFile)) {
                        // Adopts the map stored under the name and merges the previous current map
                        // into it. If nothing is stored, switchCache makes an empty map, and its
                        // startLoader call is skipped because loadingFile still equals the name;
                        // loadingFile is cleared only afterwards.
                        switchCache(filename, true);
                        if(filename.equals(nextFile)) nextFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if("example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("example.app.extra.FILENAME");
                // Only the load in flight is reported. A cancel for any other name is dropped.
                if(filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if("example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("example.app.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file is only recorded, so mergeCache skips it next
                // time. Otherwise, a missing file for the load in flight is reported as a generic
                // error.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if(filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if("example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("example.app.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without any broadcast.
                if(!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }

    }

    /**
     * Each of the three outcomes clears savingFile and then starts any load waiting in nextFile.
     * Only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("example.app.extra.FILENAME");
                // Results for any file other than the one being saved are ignored. lastSaveTime
                // advances only here, to when the save started: later changes may not be written.
                if(filename != null && filename.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("example.app.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("example.app.extra.FILENAME", filename);
                    // Relays the saver's result to clients under this service's own SAVED action.
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    // Load next if waiting
                    if(nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if("example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("example.app.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(filename);
                    savingFile = "";
                    // Load next if waiting
                    if(nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            } else if("example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("example.app.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // A failed save also leaves lastSaveTime unchanged, and the error carries no
                    // file name.
                    broadcastError();
                    savingFile = "";
                    // Load next if waiting
                    if(nextFile != null && nextFile.length() > 0) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }

    }

    /**
     * Each broadcast carries the cache file that was open when download() was called.
     * isCurrentAudioFile is true only while that file is still open. Status updates touch the
     * current map when the download belongs to the open file or when the map already has the key.
     * Ends of downloads lower the count when the download belongs to the open file or is pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("example.app.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentAudioFile = false;
            if(audioCacheFilename != null && audioCacheFilename.equals(currentFile)) isCurrentAudioFile = true;
            if("example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("example.app.extra.FROM_URI");
                // A download of another file whose key the current map happens to hold is also
                // tracked here.
                if(key != null && key.length() > 0 && (isCurrentAudioFile || cacheMap.containsEntry(key))) {
                    String path = intent.getStringExtra("example.app.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPending(key);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("example.app.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("example.app.extra.FROM_URI", key);
                    broadcastIntent.putExtra("example.app.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if("example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("example.app.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrentAudioFile || cacheMap.containsEntry(key)) {
                        String path = intent.getStringExtra("example.app.extra.TO_PATH");
                        // Both changes reach statusListener, so the download counts as an unsaved
                        // change.
                        cacheMap.setPinned(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("example.app.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("example.app.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                // A PendingIntent cancelled by its creator throws, and the
                                // autoplay is then skipped.
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed below, because isPending reads the
                        // set that removal empties.
                        boolean decrement = (isCurrentAudioFile || isPending(key));
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if(decrement) {
                            activeDownloads--;
                            // Clamping keeps the count from going negative. At zero the map is
                            // saved if changed and the foreground state ends, and
                            // stopForeground(true) also removes the notification.
                            if (activeDownloads <= 0) {
                                // Stop notification
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the branch above already updated the current map. The updater
                    // receives all extras of this broadcast plus the file, key and path, and its
                    // SAVED reply later closes the download.
                    if(!isCurrentAudioFile) {
                        // Update the cache file the download belongs to
                        String path = intent.getStringExtra("example.app.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty()
                            && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                "example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("example.app.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("example.app.extra.KEY", key);
                            updaterIntent.putExtra("example.app.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            // Progress only redraws the shared notification. It does not change the status of an
            // entry.
            if("example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("example.app.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrentAudioFile || cacheMap.containsEntry(key)) {
                        long bytesRead = intent.getLongExtra("example.app.extra.PROGRESS_BYTES", 0);
                        long contentLength = intent.getLongExtra("example.app.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("example.app.extra.TO_PATH");
                        String filename = "";
                        if(path != null) {
                            // Shows only the last path segment: "/data/files/audio/abc.mp3"
                            // becomes "abc.mp3". It falls back to a backslash, and with neither
                            // separator the whole path is shown.
                            int sep = path.lastIndexOf('/');
                            if(sep < 0) sep = path.lastIndexOf('\\');
                            filename = path;
                            if(sep >= 0) {
                                filename = path.substring(sep+1);
                            }
                        }
                        Notification notification = getDownloadNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)contentLength, (int)bytesRead, false)
                                .build();
                        // The same id that startForeground used, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if("example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("example.app.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if (isCurrentAudioFile || cacheMap.containsEntry(key)) {
                        // Marks the entry CANCELLED only when the download concerns the open file
                        // or a key the current map holds.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    }
                    // A download of a file opened earlier still ends here.
                    if(isCurrentAudioFile || isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Stop notification
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if("example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("example.app.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    // The downloader's message is relayed when present. Otherwise the generic
                    // error without a file is sent.
                    if (isCurrentAudioFile || cacheMap.containsEntry(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("example.app.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("example.app.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("example.app.extra.ERROR_MESSAGE", message);
                            broadcastIntent.putExtra("example.app.extra.FILE", key);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // A download of a file opened earlier still ends here.
                    if(isCurrentAudioFile || isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Stop notification
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Receives the updater's replies for downloads that finished for a file opened earlier. SAVED
     * always reports the download, and for pending keys it also ends the count. CANCELLED and
     * ERROR only end the count of pending keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("example.app.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("example.app.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("example.app.extra.AUTOPLAY", false);
                    // The autoplay extras came through the updater intent, which copied the
                    // download broadcast's extras.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("example.app.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a download still pending lowers the count. The DOWNLOADED broadcast
                    // goes out in both branches.
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Stop notification
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("example.app.extra.KEY");
                // A cancel for a key that is not pending changes nothing and sends nothing.
                if(key != null && key.length() > 0 && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        // Stop notification
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("example.app.extra.KEY");
                // An updater error closes the pending download without any broadcast to clients.
                if(key != null && key.length() > 0 && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        // Stop notification
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Holds one listener, so a new one replaces the old, and null stops forwarding.
     */
    public final void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Each setter is ignored after onDestroy has cleared cacheMap.
     */
    public final void setProgress(String key, int progress) {
        if(cacheMap != null) cacheMap.setProgress(key, progress);
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if(cacheMap != null) cacheMap.setStatus(key, status);
    }

    public final void setPinned(String key, boolean isPinned) {
        if(cacheMap != null) cacheMap.setPinned(key, isPinned);
    }

    /**
     * Shorthand for download without overwrite, autoplay or autoplay intent.
     */
    public final boolean enqueue(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * started. Returns false with no map, an empty URI, or caching disabled. A cached entry whose
     * file is gone falls through to a new download. overwrite only controls whether the cache
     * check above is skipped.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Enqueue a download
        if(isPending(fromUri)) {
            // Already downloading
            return true;
        }

        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Already cached, no need to download
            if(!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("example.app.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("example.app.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            // Each start raises the count and calls startForeground again, which keeps a single
            // notification up under the shared id.
            if (CachePrefs.isCacheEnabled()) {
                // Start foreground notification
                Notification notification = getDownloadNotificationBuilder()
                        .setContentText("")
                        .build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                // QUEUED lets cancelDownload find the entry before the downloader reports
                // DOWNLOADING.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                // The target path is fixed in the map before the request goes out, so getFilePath
                // answers before the download ends.
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("example.app.extra.FROM_URI", fromUri);
                intent.putExtra("example.app.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("example.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("example.app.extra.AUTOPLAY", autoplay);
                // Lets the result broadcasts be matched back to this file even if another file is
                // opened first.
                intent.putExtra("example.app.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("example.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("example.app.extra.OVERWRITE", false);
                // The downloader is asked to reject text/html responses.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Track until the download completes
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a non-null name. It skips the open file and names recorded as not found, and otherwise
     * asks the loader to load the file in merge-and-delete mode. The outcome is handled by
     * AudioCacheLoaderReceiver.
     */
    public final void mergeCache(String filename) {
        // Load another cache file and merge it into the current one, unless it was not found before
        if(filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if(!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("example.app.extra.FILENAME", filename);
                intent.putExtra("example.app.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public final void cancelDownload(String key) {
        if(cacheMap != null && key != null && key.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(key);
            // Only QUEUED or DOWNLOADING entries can be cancelled. The downloader's CANCELLED
            // broadcast then updates the status and the count.
            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("example.app.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                intent.putExtra("example.app.extra.FROM_URI", key);
                intent.putExtra("example.app.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("example.app.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached entry while caching is on, even when there is no path or the
     * file is already gone. Returns false otherwise. The map is captured, so a delete ending after
     * another file was opened still resets the entry in the map it came from.
     */
    public final boolean deleteCachedFile(final String key) {
        // Asynchronous delete
        if(cacheMap != null && key != null && key.length() > 0 && CachePrefs.isCacheEnabled() && cacheMap.isCached(key)) {
            // The entry is reset in this map even if another file is open when the delete ends.
            final AudioCacheMap map = cacheMap;
            final String path = cacheMap.getPath(key);
            if(path != null && path.length() > 0) {
                File f = new File(path);
                if(f.exists()) {
                    // Delete the file, and only then reset the entry in the cache
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                            public void onDeleted(boolean isSuccess) {
                                if(isSuccess) {
                                    map.setPinned(key, false);
                                    map.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    // Returns before the delete ends; success or failure arrives later as a
                    // broadcast.
                    return true;
                } else {
                    // File already gone, just reset the entry
                    cacheMap.setPinned(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Without a map, returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Reports false when no map exists.
     */
    public final boolean containsEntry(String key) {
        return (cacheMap != null) ? cacheMap.containsEntry(key) : false;
    }

    /**
     * Needs a non-null name. Opening the current name again does nothing. With no file open yet,
     * entries made so far are merged into the new file's map. Otherwise the current map is stored
     * and saved before switching without a merge.
     */
    public final void open(String filename) {
        // Open and possibly preload new one
        if(filename.length() > 0) {
            // After onDestroy clears the map, this empty branch falls through to switchCache,
            // which builds or adopts a map again.
            if(cacheMap == null) {
            } else if(filename.equals(currentFile)) {
                return;
            } else if(currentFile == null || currentFile.length() <= 0) {
                // Set new cache, but no need to save previous
                switchCache(filename, true);
                return;
            } else {
                // Save the current map
                setCache(currentFile, cacheMap);
                saveCache(currentFile);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Reports false when no map exists.
     */
    public final boolean isCached(final String uri){
        return (cacheMap != null) ? cacheMap.isCached(uri) : false;
    }

    /**
     * Without a map, returns "" instead of null.
     */
    public final String getFilePath(final String uri){
        // Resolve URL to filename used for local cache
        // This doesn't guarantee the file has been downloaded, i.e. exists in cache
        return (cacheMap != null) ? cacheMap.getPath(uri) : "";
    }

}
