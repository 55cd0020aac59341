/*
 * Loads a playlist from a file, expands a loaded playlist with tracks from string-array resources,
 * and saves playlists, one request at a time on the IntentService worker thread. Requests arrive
 * as intents carrying the action strings below, and results go out as local broadcasts: loaded,
 * not loaded, expanded, saved or error. The newest playlist sits in a static volatile field shared
 * with callers, and each status change is also written to private shared preferences so other
 * components can query it through readStatus. Cancel is handled in onStartCommand, before the
 * queued intent reaches onHandleIntent, by setting a flag and cancelling whichever loader or
 * builder is active. Expanding works on currentPlaylist, so a load or setCurrentPlaylist must come
 * first.
 */
package alnovex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass to load, expand and save playlists.
 */
public class Audio64820_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "example.app.Audio64820.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "example.app.PlaylistManager.extra.";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILES_RES_ID =  EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =  EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =  EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME =  EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so it is shared by every instance of the service and by the static accessors;
     * volatile because the worker thread writes it while other threads read it.
     */
    private static volatile Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the in-memory field, so any component holding a
     * context can ask without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a maximum age of 0, which loadPlaylist treats as "no age limit", so the 24-hour
     * default in onHandleIntent never applies to intents built here.
     */
    static Intent createLoadIntent(Context packageContext,
                                   String filename) {
        return new Intent(ACTION_LOAD, null, packageContext, Audio64820_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static final String PREFS_NAME = "example.app.Audio64820.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * In-memory copy of the last status set by this instance; broadcasts read it, while readStatus
     * reads the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Set only by a cancel request; once true, it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Loader and builder are kept in fields so onStartCommand and onDestroy, running on the main
     * thread, can cancel the work the worker thread is doing.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.Builder expander;

    public Audio64820_PlaylistManager() {
        super("Audio64820_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread even while onHandleIntent is busy, which is
            // why cancellation is acted on here; super still queues the cancel intent, and
            // onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (fileTask != null) {
                    // Cancellation of a load or save is signalled by setting the loader's state
                    // directly.
                    fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // If saving, allow it to finish.
        if (status != PlaylistStatus.SAVING && fileTask != null) {
            if (fileTask.isLoading() || fileTask.isSaving()) {
                fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
                // is absent.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(
                            filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist loaded just as
                    // cancel arrived is discarded and CANCELLED_LOADING is reported.
                    if (cancelled ||
                            (fileTask != null && fileTask.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(
                                    BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Allows the receiver to get the loaded
                            // playlist
                            currentPlaylist = playlist;
                            // Allows the receiver to be more specific
                            // about whether the loaded playlist applies
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(loaded);
                        }
                    } else {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell why no playlist came back.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a concurrent setCurrentPlaylist cannot change the
                // prototype partway through expansion.
                Playlist prototype = currentPlaylist;
                if (prototype != null) {
                    String prototypeId = prototype.id;

                    // All four resource ids are needed; a missing extra gives 0, which is not a
                    // valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prototype.id);
                        return;
                    } else if (prototype != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // Stored in the field before addTracks runs so a cancel request can
                            // reach the builder while tracks are being added.
                            expander = new Playlist.Builder(prototype.id, prototype.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The id and title go through the constructor; these copies carry
                                // the rest of the prototype's metadata over to the expanded
                                // playlist.
                                expander.description = prototype.description;
                                expander.album = prototype.album;
                                expander.artist = prototype.artist;
                                expander.artwork = prototype.artwork;
                                expanded = expander.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                    // Checked after build so a cancel during addTracks is reported as
                    // CANCELLED_EXPANDING rather than as success or error.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prototypeId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService learns of the expanded playlist before broadcast receivers
                        // do and before any save.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expanded.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs on the same worker thread after the expanded broadcast, so the
                            // status moves on from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, prototypeId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds when this intent is handled; a null
                // playlist or filename ends in ERROR_SAVING.
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String filename,
                                 long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader per request replaces the field, so cancellation always targets the current
        // file operation.
        fileTask = new Playlist.PlaylistLoader();

        if (fileTask != null) {
            try {
                long startTime = System.currentTimeMillis();
                fileTask.load(
                        this,
                        filename);
                // Status stays LOADING here; the caller then reports CANCELLED_LOADING if
                // cancelled, otherwise a not-loaded broadcast carrying LOADING.
                if (fileTask.isCancelled() || fileTask.isFailed()) {
                    // playlist will be null
                } else {
                    // Age is measured from when loading started. Example: start 10,000,
                    // lastModified 4,000 gives age 6,000, accepted under the 86,400,000 default; a
                    // lastModified later than the start gives a negative age, which is stale
                    // unless the maximum is 0 or less.
                    long playlistAge = startTime - fileTask.lastModified;

                    if (maxAgeMillisecs <= 0 ||
                            playlistAge >=0 &&
                                    playlistAge <= maxAgeMillisecs) {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // playlist will be null
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other I/O failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This constructor wraps an existing playlist for writing, unlike the no-argument one
            // used for reading.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent saved = new Intent();
                    saved.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(saved);
                    // Returning here is the only way past the error path; every failed check or
                    // exception falls through to ERROR_SAVING.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first so a broadcast built right afterwards carries the new status; commit
     * writes synchronously, so readStatus in another component sees the change as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences recentState = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (recentState != null) {
            SharedPreferences.Editor editor = recentState.edit();

            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences recentState = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (recentState != null && recentState.contains(STATUS_KEY)) {
            String statusName = recentState.getString(
                    STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Must be called after setStatus, since the broadcast carries the current status field; the
     * filename and playlist id extras are added only when given.
     */
    private void broadcastError(String filename, String prototypeId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_PREFIX + "ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (prototypeId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, prototypeId);
        }
        broadcaster.sendBroadcast(error);
    }
}
