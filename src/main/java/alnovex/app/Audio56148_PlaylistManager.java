/*
 * Runs playlist load, expand and save requests one at a time in the background, and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can query progress through the static helpers
 * even when the service is not running. The static lastPlaylist links the three actions: a load
 * stores its result there, an expand reads it and replaces it with the built playlist, and a save
 * writes out whatever it holds. A cancel request is handled in onStartCommand instead of waiting
 * in the queue. It sets flags on the running loader or builder, and the worker checks those flags
 * after each stage.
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

public class Audio56148_PlaylistManager extends IntentService
{
    /**
     * getActionPrefix returns a string that every ACTION_ and BROADCAST_ constant here begins
     * with, so prefix matching covers both sets.
     */
    private static final String BROADCAST_ACTION_BASE = "alnovex.app.Audio56148.PlaylistManager.broadcast.";
    private static final String ACTION_LOAD = "alnovex.app.Audio56148.PlaylistManager.action.LOAD";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND = "alnovex.app.Audio56148.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE = "alnovex.app.Audio56148.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = "alnovex.app.Audio56148.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_BASE + "ERROR";
    private static final String SHARED_PREFS_NAME = "alnovex.app.Audio56148.PlaylistManager";
    /**
     * The status is stored as the enum constant's name and read back with PlaylistStatus.valueOf.
     */
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "alnovex.app.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "alnovex.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "alnovex.app.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "alnovex.app.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "alnovex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "alnovex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "alnovex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "alnovex.app.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "alnovex.app.PlaylistManager.extra.STATUS";
    /**
     * In-memory copy of the last status set by this instance; broadcastError and the not-loaded
     * broadcast send its name, and onDestroy reads it from the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set from onStartCommand on the main thread and read by the worker in onHandleIntent, so
     * volatile keeps the write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * The builder and loader of the current operation are kept in fields so that a cancel or
     * onDestroy on the main thread can reach them while the worker uses them.
     */
    private volatile Playlist.Builder expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so a loaded or expanded playlist outlives this service instance, which is destroyed
     * once its queue of intents is empty.
     */
    private static volatile Playlist lastPlaylist;

    public Audio56148_PlaylistManager()
    {
        super("Audio56148_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, which tests maxAge > 0. An intent
     * built without this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio56148_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader was cancelled or failed, when the file is stale, or on an I/O
     * error. Only a cancelled or failed loader leaves the status at whatever the caller set,
     * usually LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        PlaylistStatus errorstatus;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return null;
        }
        try
        {
            // The time is captured before the read, so the age is measured from when loading began
            // rather than after a slow load.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed())
            {
                return playlist;
            }
            // A positive maximum age rejects playlists saved too long ago or in the future
            if (maxAge > 0L)
            {
                // Example: with maxAge 86,400,000 and a file modified 90,000,000 ms before now,
                // age exceeds maxAge and the result is STALE. A modification time after now gives
                // a negative age and is also STALE.
                long age = now - loader.lastModified;
                if (age < 0L || age > maxAge)
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException filenotfoundexception)
        {
            errorstatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
            errorstatus = PlaylistStatus.ERROR_LOADING;
        }
        // Reached only from the two catch blocks; every successful or stale path has already
        // returned.
        setStatus(errorstatus);
        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so it works from any component. It gives
     * UNKNOWN if no status was ever written, and valueOf throws IllegalArgumentException for a
     * stored string that is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains(SHARED_PREFS_KEY_STATUS))
        {
            return PlaylistStatus.valueOf(sharedpreferences.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        } else
        {
            return playliststatus;
        }
    }

    public static String getActionPrefix()
    {
        return "alnovex.app.Audio56148.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING, as an IOException does. On success the filename is sent with PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set before the write so that onDestroy sees it and leaves the loader's
            // state untouched while a save is under way.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is in preferences before any broadcast that
     * follows, and a receiver calling getStatus sees it.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString(SHARED_PREFS_KEY_STATUS, playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so each caller sets the failure status
     * first. The filename and playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both checks are true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
        // IntentService calls onCreate before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Resets the loader's state unless a save is in progress, then cancels a builder that has
        // started or is running, before the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.NOT_LOADING;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent returns without touching the status.
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 24 hours (86,400,000 ms) applies only when the extra is absent.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
            // The status moves from LOADING to ERROR_LOADING here, so observers may briefly see
            // LOADING for a request with no file.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist loaded = loadPlaylist(filename, maxAge);
            // The result is discarded if a cancel showed up through the flag, the loader or the
            // builder. Otherwise a non-null playlist is broadcast as loaded, and a null one is
            // broadcast as not loaded with a status that explains why (STALE, NOT_FOUND,
            // ERROR_LOADING, or still LOADING).
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
            {
                if (loaded != null)
                {
                    if (loaded != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is updated before the broadcast, so a receiver calling
                        // getLastPlaylist gets the new playlist.
                        lastPlaylist = loaded;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            // A cancelled load is reported as an error broadcast with CANCELLED_LOADING, whether
            // or not the load succeeded.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }
        if (ACTION_EXPAND.equals(action))
        {
            // Expanding works on lastPlaylist, so a load or setLastPlaylist must come first; with
            // none set, the status goes straight to ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist current = lastPlaylist;
            if (current == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = current.id;
            // All four array ids should be supplied. A missing extra reads as 0, which is not a
            // valid resource id, and getStringArray then throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding;
            // A null filename passes the empty-string test. If the save flag is set, savePlaylist
            // later rejects the null name and reports ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
            {
                saveAfterExpanding = true;
            } else
            {
                saveAfterExpanding = false;
            }
            Playlist playlist;
            Resources resources;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                playlist = null;
                return;
            } else
            if (current != null && (resources = getResources()) != null)
            {
                // The new builder keeps the source playlist's id and title and copies its other
                // metadata. Tracks come from the four arrays, read in parallel by addTracks.
                expander = new Playlist.Builder(current.id, current.title);
                if (expander != null)
                {
                    String files[] = resources.getStringArray(filesResId);
                    String titles[] = resources.getStringArray(titlesResId);
                    String descriptions[] = resources.getStringArray(descriptionsResId);
                    String trackTypes[] = resources.getStringArray(trackTypesResId);
                    expander.description = current.description;
                    expander.creator = current.creator;
                    expander.location = current.location;
                    expander.comment = current.comment;
                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                } else
                {
                    playlist = null;
                }
            } else
            {
                playlist = null;
            }
            // A cancel that arrives while the tracks are being built is caught here, even though
            // build() has returned, and the built playlist is then dropped.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null)
            {
                // On success the status becomes EXPANDED, AudioService is told, and lastPlaylist
                // is replaced before the broadcast. An optional save then moves the status on to
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    lastPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding)
                {
                    savePlaylist(playlist, filename);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if (ACTION_SAVE.equals(action))
        {
            // Saves whatever playlist the most recent load, expand or setLastPlaylist stored.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
     * intent being handled. The cancel intent is still passed to super and later reaches
     * onHandleIntent, where no branch matches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.NOT_LOADING;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
