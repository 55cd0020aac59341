/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * to the app through local broadcasts. onHandleIntent dispatches on the action, which is the
 * action prefix plus a suffix. It runs loadPlaylist, the expand branch or savePlaylist, and each
 * of these records progress through setStatus. setStatus writes the status to a field and to
 * SharedPreferences, so the static getStatus helpers can read it without a service instance. The
 * playlist that was last loaded or expanded lives in the static currentPlaylist, which expand and
 * save then use as their input. Cancel intents act in onStartCommand, on the main thread, so they
 * can flag the loader and builder that the worker thread is currently using.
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

@SuppressWarnings("unused")
public class Audio55523_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last persisted status, so that error and not-loaded broadcasts can report why
	 * they happened.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives the service instance, which an IntentService stops once its queue is
	 * empty.
	 */
	private static volatile Playlist currentPlaylist = null;
	/**
	 * The loader, the builder and the flag are volatile because the worker thread writes them
	 * while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	private volatile boolean cancelled;
	/**
	 * Set in onCreate; every broadcast depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio55523_PlaylistManager() {
		super("Audio55523_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
				getActionPrefix() + getActionSuffixLoad(),
				null,
				context,
				Audio55523_PlaylistManager.class);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent that lacks this
		// extra gets a one-day default (86,400,000 ms) instead.
		intent.putExtra(getExtraPrefix() + getExtraSuffixFileName(),
				fileName);
		intent.putExtra(getExtraPrefix() + getExtraSuffixMaxAge(),
				0L);
		return intent;
	}

	/**
	 * Returns null on cancel, on failure, on a stale file or on an exception. A cancelled or
	 * failed loader leaves the status the caller set (LOADING) untouched.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist list = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long start = System.currentTimeMillis();

				loader.load(this, fileName);
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}

				// Loading started at 10,000,000 ms with a file last modified at 9,000,000 ms gives
				// an age of 1,000,000 ms, which is fresh under the one-day default. A negative
				// age, meaning a modification time in the future, also counts as stale.
				long age = start - loader.lastModified;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				list = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent stores it in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(list);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}

	/**
	 * Reads the persisted value, so any component in the app can ask for it; a stored string that
	 * names no constant would make valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			rc = PlaylistStatus.valueOf(s);
		}
		return rc;
	}

	/**
	 * EXPANDING counts as loading in isLoading and as saving in isSaving, because an expansion can
	 * end in a save.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status== PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status== PlaylistStatus.EXPANDING);
	}

	/**
	 * Bad input reports ERROR_SAVING with the file name, even when that name is null. The loader
	 * field is replaced so that cancel and onDestroy see the save, and onDestroy leaves it alone
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(getActionPrefix() + getActionSuffixBroadcastSaved());
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(getExtraPrefix() + getExtraSuffixFileName(), fileName);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so once this returns, getStatus elsewhere sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + getActionSuffixBroadcastError());
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which failure happened; the file name
		// and playlist id are added only when known.
		broadcast.putExtra(getExtraPrefix() + getExtraSuffixStatus(),
				status.name());
		if (fileName != null) {
			broadcast.putExtra(getExtraPrefix() + getExtraSuffixFileName(),
					fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(getExtraPrefix() + getExtraSuffixPlaylistId(),
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load in progress is marked cancelled, but a save is left to finish; a builder that has
		// started or is running is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + getActionSuffixLoad()).equals(action)) {
				// LOADING is persisted first so that observers see the request before any file
				// access.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(
						getExtraPrefix() + getExtraSuffixFileName());
				long maxAgeMillis = intent.getLongExtra(
						getExtraPrefix() + getExtraSuffixMaxAge(),
						24 * 60 * 60 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist list = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the null list, because a cancelled load also
					// returns null.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (list == null) {
						// Receivers get the failure status here: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING when the loader itself failed.
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + getActionSuffixBroadcastNotLoaded());
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(getExtraPrefix() + getExtraSuffixStatus(),
								status.name());
						broadcast.putExtra(getExtraPrefix() + getExtraSuffixFileName(), fileName);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						currentPlaylist = list;
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + getActionSuffixBroadcastLoaded());
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(getExtraPrefix() + getExtraSuffixFileName(), fileName);
						broadcast.putExtra(getExtraPrefix() + getExtraSuffixPlaylistId(), list.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ((getActionPrefix() + getActionSuffixExpand()).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String[] tracks;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				String playlistId = null;
				String source;
				Playlist list = null;
				// A local copy keeps this expansion on one playlist even if currentPlaylist is
				// replaced meanwhile.
				Playlist orig = currentPlaylist;
				if (orig != null) {
					playlistId = orig.id;
					Resources resources = getResources();
					// Missing resource id extras default to 0.
					int tracksId = intent.getIntExtra(
							getExtraPrefix() + getExtraSuffixTracks(), 0);
					int titlesId = intent.getIntExtra(
							getExtraPrefix() + getExtraSuffixTitles(), 0);
					int descriptionsId = intent.getIntExtra(
							getExtraPrefix() + getExtraSuffixDescriptions(), 0);
					int trackTypesId = intent.getIntExtra(
							getExtraPrefix() + getExtraSuffixTrackTypes(), 0);
					source = intent.getStringExtra(
							getExtraPrefix() + getExtraSuffixFileName());
					// Saving needs the extra set to true and a source that is not the empty
					// string.
					boolean shouldSave = (!("".equals(source)) &&
								intent.getBooleanExtra(
										getExtraPrefix() + getExtraSuffixSaveAfterExpanding(),
										false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig.id);
						return;
					} else if (orig != null && resources != null) {

						// The builder copies the id, title, description, artwork and sort order of
						// the original and adds the tracks from four parallel string arrays.
						expander = new Playlist.Builder(orig.id, orig.title);

						if (expander != null) {
							tracks = resources.getStringArray(tracksId);
							titles = resources.getStringArray(titlesId);
							descriptions = resources.getStringArray(descriptionsId);
							trackTypes = resources.getStringArray(trackTypesId);
							expander.description = orig.description;
							expander.thumbnail = orig.thumbnail;
							expander.artwork = orig.artwork;
							expander.sortOrder = orig.sortOrder;
							list = expander.addTracks(tracks, titles, descriptions, trackTypes)
									.build();
						}
					}
					// A cancelled builder is reported as cancelled even if it still returned a
					// list.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (list == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Order: AudioService is told first, then currentPlaylist is replaced and
						// EXPANDED is broadcast, and only then the optional save runs, so any
						// SAVED broadcast comes after it.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(list);
						currentPlaylist = list;
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() +
								getActionSuffixBroadcastExpanded());
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(getExtraPrefix() + getExtraSuffixPlaylistId(),
								list.id);
						broadcastManager.sendBroadcast(broadcast);
						if (shouldSave) {
							savePlaylist(list, source);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + getActionSuffixSave()).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds, which may be null and then reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(getExtraPrefix() + getExtraSuffixFileName()));
			} else if ((getActionPrefix() + getActionSuffixCancel()).equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Sets the flag and cancels the active loader and builder immediately, then stops the
			// service. The intent still goes to super and is queued, and onHandleIntent ignores it
			// there.
			if ((getActionPrefix() + getActionSuffixCancel()).equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Public so that other classes can build or match the actions, e.g. the prefix plus
	 * "action.LOAD", or the prefix plus "broadcast.PLAYLIST_LOADED" for results.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Preferences file holding the single "STATUS" key that setStatus writes and getStatus reads.
	 */
	private static final String PREFS_NAME = "alnovex.app.Audio55523.PlaylistManager";

	private static final String ACTION_PREFIX = "alnovex.app.Audio55523.PlaylistManager.";
	private static final String ACTION_SUFFIX_LOAD = "action.LOAD";
	private static final String ACTION_SUFFIX_SAVE = "action.SAVE";
	private static final String ACTION_SUFFIX_EXPAND = "action.EXPAND";
	private static final String ACTION_SUFFIX_CANCEL = "action.CANCEL";
	private static final String ACTION_SUFFIX_BROADCAST = "broadcast.";
	private static final String ACTION_SUFFIX_BROADCAST_LOADED = "PLAYLIST_LOADED";
	private static final String ACTION_SUFFIX_BROADCAST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String ACTION_SUFFIX_BROADCAST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String ACTION_SUFFIX_BROADCAST_SAVED = "PLAYLIST_SAVED";
	private static final String ACTION_SUFFIX_BROADCAST_ERROR = "ERROR";
	private static String getActionSuffixLoad() {
		return ACTION_SUFFIX_LOAD;
	}
	private static String getActionSuffixExpand() {
		return ACTION_SUFFIX_EXPAND;
	}
	private static String getActionSuffixSave() {
		return ACTION_SUFFIX_SAVE;
	}
	private static String getActionSuffixCancel() {
		return ACTION_SUFFIX_CANCEL;
	}
	private static String getActionSuffixBroadcast() {
		return ACTION_SUFFIX_BROADCAST;
	}
	private static String getActionSuffixBroadcastLoaded() {
		return getActionSuffixBroadcast() + ACTION_SUFFIX_BROADCAST_LOADED;
	}
	private static String getActionSuffixBroadcastNotLoaded() {
		return getActionSuffixBroadcast() + ACTION_SUFFIX_BROADCAST_NOT_LOADED;
	}
	private static String getActionSuffixBroadcastExpanded() {
		return getActionSuffixBroadcast() + ACTION_SUFFIX_BROADCAST_EXPANDED;
	}
	private static String getActionSuffixBroadcastSaved() {
		return getActionSuffixBroadcast() + ACTION_SUFFIX_BROADCAST_SAVED;
	}
	private static String getActionSuffixBroadcastError() {
		return getActionSuffixBroadcast() + ACTION_SUFFIX_BROADCAST_ERROR;
	}

	/**
	 * Extra keys use their own prefix, separate from the action prefix; the file name key is this
	 * prefix plus "FILENAME".
	 */
	private static final String EXTRA_PREFIX = "alnovex.app.PlaylistManager.extra.";
	private static final String EXTRA_SUFFIX_FILENAME = "FILENAME";
	private static final String EXTRA_SUFFIX_STATUS = "STATUS";
	private static final String EXTRA_SUFFIX_MAXAGE = "MAX_AGE_MILLISECS";
	private static final String EXTRA_SUFFIX_PLAYLISTID = "PLAYLIST_ID";
	private static final String EXTRA_SUFFIX_TRACKS = "FILES_RES_ID";
	private static final String EXTRA_SUFFIX_TITLES = "TITLES_RES_ID";
	private static final String EXTRA_SUFFIX_DESCRIPTIONS = "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SUFFIX_TRACK_TYPES = "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SUFFIX_SAVE = "SAVE_AFTER_EXPANDING";
	private static String getExtraPrefix() {
		return EXTRA_PREFIX;
	}
	private static String getExtraSuffixFileName() {
		return EXTRA_SUFFIX_FILENAME;
	}
	private static String getExtraSuffixStatus() {
		return EXTRA_SUFFIX_STATUS;
	}
	private static String getExtraSuffixMaxAge() {
		return EXTRA_SUFFIX_MAXAGE;
	}
	private static String getExtraSuffixPlaylistId() {
		return EXTRA_SUFFIX_PLAYLISTID;
	}
	private static String getExtraSuffixTracks() {
		return EXTRA_SUFFIX_TRACKS;
	}
	private static String getExtraSuffixTitles() {
		return EXTRA_SUFFIX_TITLES;
	}
	private static String getExtraSuffixDescriptions() {
		return EXTRA_SUFFIX_DESCRIPTIONS;
	}
	private static String getExtraSuffixTrackTypes() { return EXTRA_SUFFIX_TRACK_TYPES; }
	private static String getExtraSuffixSaveAfterExpanding() {
		return EXTRA_SUFFIX_SAVE;
	}
}
