/*
 * Tests four playlist manager services that answer the same intents under different action
 * prefixes, driving each one through a single Manager helper. Manager builds intents from its
 * prefixes and starts them through the application so that Host runs the service. It then reads
 * the local broadcasts that Host.record collects, turning each into its name after the broadcast
 * prefix plus any STATUS extra. Each manager's static current playlist lasts between sends, so
 * each step sets it first. Files go to the application's private file directory under fixed names
 * such as list.
 */
package alnovex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each playlist manager through its own intents: load, expand with save and load back, then the
 * error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** One manager's names: its class, action prefix, extra prefix and current playlist. */
	private final class Manager {
		final Class<? extends IntentService> type;
		final String actions;
		final String extras;
		/**
		 * setCurrent and current are the manager's own static accessors, so the playlist they hold
		 * lasts across the sends of one test.
		 */
		final Consumer<Playlist> setCurrent;
		final Supplier<Playlist> current;
		/**
		 * broadcasts is the live list that the registered receiver fills; send and the cancel case
		 * clear it before each step.
		 */
		final List<Intent> broadcasts;

		Manager(Class<? extends IntentService> type, String actions, String extras,
				Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
			this.type = type;
			this.actions = actions;
			this.extras = extras;
			this.setCurrent = setCurrent;
			this.current = current;
			// Registering in the constructor means this instance receives only broadcasts sent
			// after it was built, under the actions prefix plus broadcast. plus one of these
			// names.
			broadcasts = Host.record(actions + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
					"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
		}

		Intent intent(String action) {
			return new Intent(actions + "action." + action, null, app, type);
		}

		Intent expandIntent(String filename) {
			// SAVE_AFTER_EXPANDING makes one expand request also save, so two broadcasts come back
			// in order: expanded, then saved.
			return intent("EXPAND")
					.putExtra(extras + "FILES_RES_ID", R.array.playlist_files)
					.putExtra(extras + "TITLES_RES_ID", R.array.playlist_titles)
					.putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
					.putExtra(extras + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
					.putExtra(extras + "FILENAME", filename)
					.putExtra(extras + "SAVE_AFTER_EXPANDING", true);
		}

		/** Starts the intent as a client would and returns the broadcasts it gave. */
		List<String> send(Intent intent) throws Exception {
			broadcasts.clear();
			app.startService(intent);
			Host.runStartedServices();
			return names();
		}

		List<String> names() {
			List<String> names = new ArrayList<>();
			for (Intent broadcast : broadcasts) {
				// For example, the prefix plus broadcast.ERROR carrying STATUS ERROR_SAVING
				// becomes ERROR ERROR_SAVING, and a broadcast with no STATUS keeps only its name.
				String name = broadcast.getAction().substring((actions + "broadcast.").length());
				String status = broadcast.getStringExtra(extras + "STATUS");
				names.add(status == null ? name : name + " " + status);
			}
			return names;
		}

		/** Load, expand with save, and load back. */
		void loadExpandAndLoadBack(Intent loadIntent) throws Exception {
			// No file named list exists yet, so the load ends in NOT_FOUND rather than in an
			// error.
			assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), send(loadIntent));

			setCurrent.accept(new Playlist.Builder("sample", "Sample").build());
			assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expandIntent("list")));
			assertTrue(app.getFileStreamPath("list").isFile());
			// The player is handed the expanded playlist, the one the manager keeps.
			assertSame(current.get(), AudioService.playlist);

			setCurrent.accept(null);
			assertEquals(List.of("PLAYLIST_LOADED"), send(loadIntent));
			assertEquals("sample", broadcasts.get(0).getStringExtra(extras + "PLAYLIST_ID"));
			Playlist loaded = current.get();
			assertEquals("Sample", loaded.title);
			String[] titles = loaded.tracks.stream().map(track -> track.title).toArray(String[]::new);
			assertArrayEquals(app.getResources().getStringArray(R.array.playlist_titles), titles);
			// Track order must survive the save and the load: the entries at index 1 and 2 are
			// checked against the values from the resource arrays.
			assertEquals("https://audio.example.org/harbour.mp3", loaded.tracks.get(1).file);
			assertEquals("Crickets after dusk", loaded.tracks.get(2).description);
		}

		void errorPaths() throws Exception {
			// With no current playlist, expand and save have nothing to work on and report errors,
			// while an empty filename makes the load fail with ERROR_LOADING rather than
			// NOT_LOADED.
			setCurrent.accept(null);
			assertEquals(List.of("ERROR ERROR_EXPANDING"), send(expandIntent("list")));
			assertEquals(List.of("ERROR ERROR_SAVING"), send(intent("SAVE").putExtra(extras + "FILENAME", "list")));
			assertEquals(List.of("ERROR ERROR_LOADING"), send(intent("LOAD").putExtra(extras + "FILENAME", "")));

			setCurrent.accept(new Playlist.Builder("sample", "Sample").build());
			assertEquals(List.of("PLAYLIST_SAVED"), send(intent("SAVE").putExtra(extras + "FILENAME", "list")));
			File file = app.getFileStreamPath("list");
			// Two days back (2 × 86400000 ms), set against a MAX_AGE_MILLISECS of one day, makes
			// the saved file older than allowed, so the load reports STALE.
			file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
			assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), send(intent("LOAD")
					.putExtra(extras + "FILENAME", "list").putExtra(extras + "MAX_AGE_MILLISECS", 86400000L)));

			// A file whose text cannot be read as a playlist is reported as PLAYLIST_NOT_LOADED
			// with ERROR_LOADING, unlike the empty filename above, which gives an ERROR broadcast.
			try (FileOutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
				out.write("not a playlist".getBytes());
			}
			assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"),
					send(intent("LOAD").putExtra(extras + "FILENAME", "bad")));

			// A cancel taken while the manager works drops the load it is doing.
			broadcasts.clear();
			Intent load = intent("LOAD").putExtra(extras + "FILENAME", "list");
			// The service is built directly rather than through startService, so both intents go
			// to one instance.
			IntentService manager = Robolectric.buildService(type).create().get();
			// CANCEL reaches the instance with startId 2 before the load does. Host.handle then
			// drains the worker, and Host.idle delivers the resulting broadcast.
			manager.onStartCommand(intent("CANCEL"), 0, 2);
			Host.handle(manager, load);
			Host.idle();
			assertEquals(List.of("ERROR CANCELLED_LOADING"), names());
		}
	}

	/**
	 * Each factory pairs a manager class with its own action prefix, so each Manager's receiver
	 * hears only its own service's broadcasts.
	 */
	private Manager audio55523() {
		return new Manager(Audio55523_PlaylistManager.class, "alnovex.app.Audio55523.PlaylistManager.",
				"alnovex.app.PlaylistManager.extra.", Audio55523_PlaylistManager::setCurrentPlaylist,
				Audio55523_PlaylistManager::getCurrentPlaylist);
	}

	private Manager audio56148() {
		return new Manager(Audio56148_PlaylistManager.class, "alnovex.app.Audio56148.PlaylistManager.",
				"alnovex.app.PlaylistManager.extra.", Audio56148_PlaylistManager::setLastPlaylist,
				Audio56148_PlaylistManager::getLastPlaylist);
	}

	private Manager audio56305() {
		return new Manager(Audio56305_PlaylistManager.class, "exampledev.app.Audio56305.PlaylistManager.",
				"exampledev.app.PlaylistManager.extra.", Audio56305_PlaylistManager::setCurrentPlaylist,
				Audio56305_PlaylistManager::getCurrentPlaylist);
	}

	private Manager audio64820() {
		return new Manager(Audio64820_PlaylistManager.class, "example.app.Audio64820.PlaylistManager.",
				"example.app.PlaylistManager.extra.", Audio64820_PlaylistManager::setCurrentPlaylist,
				Audio64820_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void audio55523LoadsExpandsSavesAndLoadsBack() throws Exception {
		audio55523().loadExpandAndLoadBack(Audio55523_PlaylistManager.createLoadIntent(app, "list"));
	}

	@Test
	public void audio56148LoadsExpandsSavesAndLoadsBack() throws Exception {
		audio56148().loadExpandAndLoadBack(Audio56148_PlaylistManager.createLoadIntent(app, "list"));
	}

	@Test
	public void audio56305LoadsExpandsSavesAndLoadsBack() throws Exception {
		audio56305().loadExpandAndLoadBack(Audio56305_PlaylistManager.createLoadIntent(app, "list"));
	}

	@Test
	public void audio64820LoadsExpandsSavesAndLoadsBack() throws Exception {
		audio64820().loadExpandAndLoadBack(Audio64820_PlaylistManager.createLoadIntent(app, "list"));
		// Besides the shared steps, this manager's readStatus must report FRESH after the load
		// back.
		assertEquals(PlaylistStatus.FRESH, Audio64820_PlaylistManager.readStatus(app));
	}

	@Test
	public void audio55523ErrorPaths() throws Exception {
		audio55523().errorPaths();
	}

	@Test
	public void audio56148ErrorPaths() throws Exception {
		audio56148().errorPaths();
	}

	@Test
	public void audio56305ErrorPaths() throws Exception {
		audio56305().errorPaths();
	}

	@Test
	public void audio64820ErrorPaths() throws Exception {
		audio64820().errorPaths();
	}
}
