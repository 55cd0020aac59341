/*
 * Lists the current playlist's titles and, when one is tapped, fetches that track's metadata and
 * shows it in a dialog. onCreate registers a local receiver, then either starts a load of
 * PLAYLIST_FILE or shows the playlist the manager already holds. A not-loaded broadcast leads to
 * expanding and saving the sample playlist, and any other broadcast leads to showTracks. A tap
 * shows the progress dialog and starts a MetadataFetchTask whose callback ends in showTrackInfo.
 * The result objects come from four overridable factory methods and share state with this class
 * through its package-private fields and dialog methods.
 */
package alnovex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Lists the tracks of the playlist that Audio64820_PlaylistManager holds, and shows a tapped
 * track's info in dialog 2. The first start builds the sample playlist and saves it; later starts
 * load it.
 */
public class Audio64820 extends Activity {
	/**
	 * Used both to load and to save, so the expanded sample is written where the next start loads
	 * from.
	 */
	static final String PLAYLIST_FILE = "playlist";
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	/** The page that the last failed fetch returned instead of audio. */
	String lastBadHtml;
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	boolean showingTrackInfo;

	/**
	 * Starts empty rather than null. showTracks replaces it and fills the adapter in the same
	 * order, so a list position indexes the matching item.
	 */
	private List<AudioItem> tracks = Collections.emptyList();
	private ArrayAdapter<String> trackTitles;
	/** The views of the current track-info dialog, null until it is built. */
	private View trackInfoView;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions carry the manager's prefix, so only the suffix is tested. PLAYLIST_LOADED
			// and PLAYLIST_EXPANDED both fall through to showTracks.
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				expandSamplePlaylist();
			} else {
				showTracks();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist);
		trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.tracks);
		list.setAdapter(trackTitles);
		list.setOnItemClickListener((parent, view, position, id) -> fetchTrackInfo(tracks.get(position)));

		String broadcast = Audio64820_PlaylistManager.getActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
		filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
		filter.addAction(broadcast + "PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before any load starts, so the broadcast that answers the load cannot arrive
		// unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		if (Audio64820_PlaylistManager.getCurrentPlaylist() == null) {
			startService(Audio64820_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		} else {
			showTracks();
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * Makes a template playlist current and has the manager fill it from the sample arrays and
	 * save it.
	 */
	private void expandSamplePlaylist() {
		// The template holds only an id and a title from resources, and it is made current first
		// so the expand request has a playlist to fill.
		Audio64820_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(
				getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
		// The resource arrays travel by id. The save flag writes the filled playlist to
		// PLAYLIST_FILE, so later starts load it.
		startService(new Intent(Audio64820_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
				this, Audio64820_PlaylistManager.class)
				.putExtra(Audio64820_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(Audio64820_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(Audio64820_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(Audio64820_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(Audio64820_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
				.putExtra(Audio64820_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
	}

	private void showTracks() {
		// Precondition: the manager holds a current playlist, because this dereferences it at
		// once.
		Playlist playlist = Audio64820_PlaylistManager.getCurrentPlaylist();
		setTitle(playlist.title);
		tracks = playlist.tracks;
		trackTitles.clear();
		for (AudioItem track : tracks) {
			trackTitles.add(track.title);
		}
	}

	private void fetchTrackInfo(AudioItem item) {
		// Shown before the task starts. The not-found, listener and fallback paths each remove it
		// again.
		showDialog(DIALOG_PROGRESS);
		new MetadataFetchTask(item.file, createResultCallback(item)).start();
	}

	/**
	 * showTrackInfo and fetchTrackInfo reach the result classes only through these four methods,
	 * which subclasses override.
	 */
	MetadataFetchTask.ResultCallback createResultCallback(AudioItem item) {
		return new Audio64820_ResultCallback(this, item);
	}

	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio64820_TrackInfoListener(this, item);
	}

	Runnable createFallback(AudioItem item) {
		return new Audio64820_TrackInfoFallback(this, item);
	}

	Runnable createNotFound() {
		return new Audio64820_TrackInfoNotFound(this);
	}

	/**
	 * A null result means the fetch failed. A file with a tag gives its track info; one without
	 * shows the item's own title and description.
	 */
	void showTrackInfo(AudioItem item, LoadResult result) {
		if (result == null) {
			createNotFound().run();
			return;
		}
		TrackInfo trackInfo = result.getTrackInfo();
		if (trackInfo != null) {
			createTrackInfoListener(item).onTrackInfo(trackInfo);
		} else {
			createFallback(item).run();
		}
	}

	/** Forgets the track info shown before. */
	void clearTrackInfoState() {
		// Clears showingTrackInfo as well. Callers set it true again once the new values are in
		// place.
		showingTrackInfo = false;
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	/** Writes the track info fields into the dialog's views, when the dialog has been built. */
	void refreshTrackInfoViews() {
		// Null before the first build and right after prepareTrackInfoDialog. In that case
		// onCreateDialog fills the new views itself.
		if (trackInfoView == null) {
			return;
		}
		setText(R.id.track_info_title, trackInfoTitle);
		setText(R.id.track_info_artist, getString(R.string.track_info_artist, trackInfoArtist));
		setText(R.id.track_info_album, getString(R.string.track_info_album, trackInfoAlbum));
		setText(R.id.track_info_year, getString(R.string.track_info_year, trackInfoYear));
		setText(R.id.track_info_shoutcast, getString(R.string.track_info_shoutcast, trackInfoShoutcast));
		setText(R.id.track_info_description, trackInfoDescription);
	}

	private void setText(int id, String text) {
		((TextView) trackInfoView.findViewById(id)).setText(text);
	}

	/** Drops the dialog built for an earlier track, so that showDialog builds it anew. */
	void prepareTrackInfoDialog() {
		// Android keeps a dialog once onCreateDialog has made it. Removing it here makes the next
		// showDialog build fresh views.
		removeDialog(DIALOG_TRACK_INFO);
		trackInfoView = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_PROGRESS) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		}
		if (id == DIALOG_TRACK_INFO) {
			// Stored before refreshing, since refreshTrackInfoViews and setText find the text
			// views through this field.
			trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
			refreshTrackInfoViews();
			return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}
}
