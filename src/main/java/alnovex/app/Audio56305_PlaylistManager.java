/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast whose action begins with the shared prefix.
 * Each step's status is written to SharedPreferences, so the static helpers can query progress
 * from any ContextWrapper. The static currentPlaylist holds the last loaded or expanded playlist.
 * EXPAND uses it as its template and SAVE writes it out. A CANCEL intent takes effect in
 * onStartCommand, on the main thread, where it flags the instance and cancels whatever loader or
 * builder is active.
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

public class Audio56305_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a destroyed service instance while the process lives, and is shared
	 * with the static accessors.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory mirror of the persisted status; broadcastError and the not-loaded broadcast read
	 * it as their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so onStartCommand and onDestroy can reach the loader currently in use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;	
	private LocalBroadcastManager broadcastManager;	

	public Audio56305_PlaylistManager() {
		super("Audio56305_PlaylistManager");
	}
	
	/**
	 * A max age of 0 switches off the age check in loadPlaylist, so a load started this way
	 * accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(Audio56305_PlaylistManager.getActionPrefix() + "action.LOAD", 
				null, context, Audio56305_PlaylistManager.class);
		intent.putExtra("exampledev.app.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("exampledev.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;		
	}
	
	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IOException. Only in
	 * the first two cases is status left unchanged, normally still LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if(loader.isCancelled() || loader.isFailed()) {
					return result;
				}
				// For example, startTime 1,000,000 and lastModified 900,000 give age 100,000. That
				// is fresh with a one-day limit and stale with a 50,000 limit. A negative age,
				// from a modification time in the future, also counts as stale.
				long age = startTime - loader.lastModified;
				if(maxAgeMillis > 0 && ( (age < 0) || (age > maxAgeMillis) ) ) {
					setStatus(PlaylistStatus.STALE);					
					return null;
				} else {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sets currentPlaylist and
					// broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
			} catch(FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return result;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			} 			
			
		}
		return result;
	}
	
	/**
	 * If the stored name matches no PlaylistStatus constant, valueOf throws
	 * IllegalArgumentException instead of returning UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("exampledev.app.Audio56305.PlaylistManager", MODE_PRIVATE);
		if(sharedPreferences != null) {
			if(sharedPreferences.contains("STATUS"))
				result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return result;
	}

	public static String getActionPrefix() {
		return "exampledev.app.Audio56305.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio56305_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist, or a null or empty filename, ends the save with ERROR_SAVING and an
		// error broadcast, and nothing is written.
		if((playlist == null || playlistFilename == null) || ("".equals(playlistFilename)) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field means a CANCEL arriving during the save targets this save
		// loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
		try {
			loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(Audio56305_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra("exampledev.app.PlaylistManager.extra.FILENAME", playlistFilename);
			broadcastManager.sendBroadcast(playlistSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;			
		}
		
	}
	
	/**
	 * commit writes synchronously, so readStatus called from another thread right after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences sharedPreferences = 
				getSharedPreferences("exampledev.app.Audio56305.PlaylistManager", MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}		
	}

	/**
	 * The STATUS extra is whatever status holds now, so every caller sets the status before
	 * calling this.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(Audio56305_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra("exampledev.app.PlaylistManager.extra.STATUS", status.name() );
		if(playlistFilename != null)
			playlistErrorIntent.putExtra("exampledev.app.PlaylistManager.extra.FILENAME", playlistFilename);
		if(playlistId != null) 
			playlistErrorIntent.putExtra("exampledev.app.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		broadcastManager.sendBroadcast(playlistErrorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		// While status is SAVING the loader is left untouched. Otherwise an active load or save
		// loader is marked CANCELLED.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isLoading() || loader.isSaving() ) ) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander!= null && (expander.isRunning() || expander.isStarted() ) )
			expander.cancel();
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		String action = intent.getAction();
		// Actions are matched by exact string, built from getActionPrefix. An action matching none
		// of the four branches is ignored.
		if((Audio56305_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String playlistFilename = intent.getStringExtra("exampledev.app.PlaylistManager.extra.FILENAME");
			// Without the extra, a playlist older than one day (86,400,000 ms) is treated as
			// stale. createLoadIntent always passes 0.
			long maxAgeMillis = intent.getLongExtra("exampledev.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if(playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
			// This check runs after loading finishes, so even a successfully loaded playlist is
			// dropped and reported as CANCELLED_LOADING. The expander test also sees a builder
			// left over from an earlier EXPAND in this instance.
			if(cancelled || 
					(loader!= null && loader.isCancelled()) 
					||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			if(playlist != null) {
				if(playlist != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(Audio56305_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before sending, so receivers calling
					// getCurrentPlaylist get the new playlist.
					Audio56305_PlaylistManager.currentPlaylist = playlist;
					playlistLoadedIntent.putExtra("exampledev.app.PlaylistManager.extra.FILENAME", playlistFilename);
					playlistLoadedIntent.putExtra("exampledev.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
			} else {
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(Audio56305_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
				// when the loader reported cancelled or failed.
				playlistNotLoadedIntent.putExtra("exampledev.app.PlaylistManager.extra.STATUS", status.name() );
				playlistNotLoadedIntent.putExtra("exampledev.app.PlaylistManager.extra.FILENAME", playlistFilename);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
			}
			return;
		}
		
		if((Audio56305_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Audio56305_PlaylistManager.currentPlaylist; // The playlist we will use as a template to expand further files etc
			Playlist expandedPlaylist = null;
			if(playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null );
				return;
			}

			String playlistId = playlist.id;
			// All four resource ids default to 0 when absent. They are resolved with
			// getStringArray below.
			int filesResId = intent.getIntExtra("exampledev.app.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("exampledev.app.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("exampledev.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra("exampledev.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);		
			String playlistFilename = intent.getStringExtra("exampledev.app.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty-string test, so with the flag set, savePlaylist
			// then reports ERROR_SAVING.
			boolean save = 
					!"".equals(playlistFilename)
						&&  intent.getBooleanExtra("exampledev.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if(playlist != null) {			
				Resources resources = getResources();
				if(resources != null) {
					expander = new Playlist.Builder(playlist.id, playlist.title);
					if(expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(typesResId);
						// The template's source paths are copied so the expanded playlist keeps
						// the same file locations.
						expander.fileListPath = playlist.fileListPath;
						expander.descriptionsPath = playlist.descriptionsPath;
						expander.titlesPath = playlist.titlesPath;
						expander.trackTypesPath = playlist.trackTypesPath;
						expandedPlaylist = expander
							.addTracks(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}
			// Catches a builder cancelled from onStartCommand while build was running.
			if(expander != null && expander.isCancelled() ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist before currentPlaylist is replaced
				// and PLAYLIST_EXPANDED is sent.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if(expandedPlaylist != null) {
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(Audio56305_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio56305_PlaylistManager.currentPlaylist = expandedPlaylist;
					playlistExpandedIntent.putExtra("exampledev.app.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(playlistExpandedIntent);
				}
				// The save runs only after the EXPANDED broadcast, moving status on to SAVING and
				// then SAVED or ERROR_SAVING.
				if(save) {
					savePlaylist(expandedPlaylist, playlistFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		
		if ((Audio56305_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
			// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is no
			// current playlist or filename.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("exampledev.app.PlaylistManager.extra.FILENAME"));
			return;
		}
		
		if ((Audio56305_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
			return; // Cancelling is handled in onStartCommand().
		}		
	}

	/**
	 * This runs on the main thread as each intent arrives, before it is queued, so CANCEL can stop
	 * the work already in progress. The CANCEL intent itself still goes to super and is later
	 * ignored by onHandleIntent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if((Audio56305_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
