/*
 * Tests the track list activities against an HttpServer on a free local port, each of whose
 * contexts returns fixed bytes with a given status and content type. Each test sets the shared
 * static playlist to tracks pointing at that server, builds an activity and taps a row. It then
 * polls with Host.idleUntil while the fetch runs on another thread, and reads the resulting
 * dialogs, toasts and fields. The Before method clears the static playlist first, so one test's
 * playlist does not carry into the next.
 */
package alnovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The track list screens: the first start, and a tapped track's info fetched from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	private String base;

	/** 300 bytes of audio, then an ID3v1 tag when an artist is given. */
	private static byte[] mp3(String artist, String album, String year) {
		byte[] audio = new byte[300];
		Arrays.fill(audio, (byte) 0x55);
		if (artist == null) {
			return audio;
		}
		// An ID3v1 tag is the last 128 bytes of the file: TAG, then 30-byte title, artist and
		// album fields and a 4-byte year. copyOf leaves the rest of the tag, and any field's
		// unused bytes, as zeros.
		byte[] file = Arrays.copyOf(audio, audio.length + 128);
		String[] fields = {"TAG", "Song", artist, album, year};
		int[] sizes = {3, 30, 30, 30, 4};
		// offset advances by each field's size after that field is copied: 300, 303, 333, 363,
		// 393, ending at 397 of the 428 bytes. A value longer than its size would run into the
		// next field.
		for (int i = 0, offset = audio.length; i < fields.length; offset += sizes[i++]) {
			byte[] bytes = fields[i].getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(bytes, 0, file, offset, bytes.length);
		}
		return file;
	}

	private void serve(String path, int code, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The exact body length is sent before the body is written, and the response ends when
			// the stream closes.
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@Before
	public void startServer() throws Exception {
		Audio64820_PlaylistManager.setCurrentPlaylist(null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/tag.mp3", 200, "audio/mpeg", mp3("Ann Artist", "First Album", "1999"));
		serve("/plain.mp3", 200, "audio/mpeg", mp3(null, null, null));
		serve("/missing.mp3", 404, "text/html", "<html>gone</html>".getBytes(StandardCharsets.UTF_8));
		serve("/page.mp3", 200, "text/html", "<html>page</html>".getBytes(StandardCharsets.UTF_8));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Starts the screen on a playlist of the given paths of the local server. */
	private Audio64820 start(Class<? extends Audio64820> type, String... paths) {
		String[] files = new String[paths.length];
		String[] titles = new String[paths.length];
		String[] descriptions = new String[paths.length];
		String[] trackTypes = new String[paths.length];
		for (int i = 0; i < paths.length; i++) {
			files[i] = base + paths[i];
			titles[i] = "Track " + i;
			descriptions[i] = "About track " + i;
			trackTypes[i] = "audio/mpeg";
		}
		Audio64820_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("local", "Local")
				.addTracks(files, titles, descriptions, trackTypes).build());
		return Robolectric.buildActivity(type).setup().get();
	}

	/** Taps a row, which shows the progress dialog. */
	private static void tap(Audio64820 activity, int position) {
		ListView list = activity.findViewById(R.id.tracks);
		// performItemClick with a null view still calls the list's click listener with that
		// position and id.
		list.performItemClick(null, position, position);
		assertTrue(dialog(activity, Audio64820.DIALOG_PROGRESS) instanceof ProgressDialog);
	}

	/** The activity's dialog of that id; Robolectric forgets one that removeDialog removes. */
	private static Dialog dialog(Audio64820 activity, int id) {
		return shadowOf(activity).getDialogById(id);
	}

	private static String shown(Audio64820 activity, int id) {
		// Every field is read from the track info dialog, whatever id is passed; the id picks the
		// TextView inside it.
		return ((TextView) dialog(activity, Audio64820.DIALOG_TRACK_INFO).findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartBuildsTheSamplePlaylistAndLaterStartsLoadIt() throws Exception {
		// No playlist is current, so the first start builds the sample, and the services it starts
		// save it to PLAYLIST_FILE.
		Audio64820 first = Robolectric.buildActivity(Audio64820.class).setup().get();
		Host.runStartedServices();
		ListView list = first.findViewById(R.id.tracks);
		assertEquals(3, list.getCount());
		assertEquals("Harbour", list.getItemAtPosition(1));
		assertEquals("Sample playlist", first.getTitle().toString());
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(Audio64820.PLAYLIST_FILE).isFile());

		// Clearing the static playlist makes the later activity get its three tracks from the
		// saved file.
		Audio64820_PlaylistManager.setCurrentPlaylist(null);
		Audio64820 later = Robolectric.buildActivity(Audio56305.class).setup().get();
		Host.runStartedServices();
		assertEquals(PlaylistStatus.FRESH, Audio64820_PlaylistManager.readStatus(later));
		assertEquals(3, ((ListView) later.findViewById(R.id.tracks)).getCount());
	}

	@Test
	public void tappedTrackWithATagShowsItsArtistAlbumAndYear() throws Exception {
		for (Class<? extends Audio64820> type : Arrays.asList(
				Audio64820.class, Audio55523.class, Audio56148.class, Audio56305.class)) {
			Audio64820 activity = start(type, "/plain.mp3", "/tag.mp3");
			tap(activity, 1);
			// The fetch runs off the main thread, so the test polls; once showingTrackInfo is
			// true, the progress dialog must already be gone.
			Host.idleUntil(() -> activity.showingTrackInfo);
			assertNull(dialog(activity, Audio64820.DIALOG_PROGRESS));
			assertEquals("Track 1", shown(activity, R.id.track_info_title));
			assertEquals("Artist: Ann Artist", shown(activity, R.id.track_info_artist));
			assertEquals("Album: First Album", shown(activity, R.id.track_info_album));
			assertEquals("Year: 1999", shown(activity, R.id.track_info_year));
			assertEquals("About track 1", shown(activity, R.id.track_info_description));
		}
	}

	@Test
	public void trackWithoutATagShowsItsOwnTitleAndDescription() throws Exception {
		Audio64820 activity = start(Audio55523.class, "/plain.mp3");
		tap(activity, 0);
		Host.idleUntil(() -> activity.showingTrackInfo);
		assertEquals("Track 0", shown(activity, R.id.track_info_title));
		assertEquals("Artist: ", shown(activity, R.id.track_info_artist));
		assertEquals("Year: ", shown(activity, R.id.track_info_year));
		assertEquals("About track 0", shown(activity, R.id.track_info_description));
	}

	@Test
	public void errorStatusAndHtmlPageKeepThePageAndToast() throws Exception {
		String[][] cases = {{"/missing.mp3", "<html>gone</html>"}, {"/page.mp3", "<html>page</html>"}};
		// Index i of cases pairs with index i of types: the 404 runs on Audio56148 and the HTML
		// page on Audio56305.
		Class<?>[] types = {Audio56148.class, Audio56305.class};
		for (int i = 0; i < cases.length; i++) {
			// Resetting clears the previous case's toast; otherwise the wait below would return at
			// once.
			ShadowToast.reset();
			Audio64820 activity = start(types[i].asSubclass(Audio64820.class), cases[i][0]);
			tap(activity, 0);
			Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
			assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
			// Both a 404 and a 200 with an HTML content type leave the body text in lastBadHtml
			// and show no info dialog.
			assertEquals(cases[i][1], activity.lastBadHtml);
			assertNull(dialog(activity, Audio64820.DIALOG_PROGRESS));
			assertFalse(activity.showingTrackInfo);
		}
	}

	@Test
	public void secondTrackShowsItsOwnValuesNotTheFirstOnes() throws Exception {
		Audio64820 activity = start(Audio64820.class, "/tag.mp3", "/plain.mp3");
		tap(activity, 0);
		Host.idleUntil(() -> activity.showingTrackInfo);
		Dialog first = dialog(activity, Audio64820.DIALOG_TRACK_INFO);

		tap(activity, 1);
		// showingTrackInfo is already true from the first track, so the wait is on the progress
		// dialog going away instead.
		Host.idleUntil(() -> dialog(activity, Audio64820.DIALOG_PROGRESS) == null);
		assertTrue(activity.showingTrackInfo);
		// A new dialog object shows the second track's empty fields, so none of the first track's
		// tag values carry over.
		assertNotSame(first, dialog(activity, Audio64820.DIALOG_TRACK_INFO));
		assertEquals("Track 1", shown(activity, R.id.track_info_title));
		assertEquals("Artist: ", shown(activity, R.id.track_info_artist));
		assertEquals("Album: ", shown(activity, R.id.track_info_album));
		assertEquals("About track 1", shown(activity, R.id.track_info_description));
		assertNull(activity.lastBadHtml);
	}
}
