/*
 * Exercises AudioCacheMap directly, with no service. Listener calls are logged as strings in
 * events and compared as whole lists.
 */
package alnovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of AudioCacheMap that AudioCacheService rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private final List<String> events = new ArrayList<>();

	@Test
	public void statusListenerIsToldOnlyOfChanges() {
		AudioCacheMap map = new AudioCacheMap(null);
		map.statusListener = (key, status) -> events.add(key + " " + status);
		map.setStatus("a", CacheItem.Status.QUEUED);
		// Setting the same status again adds no event.
		map.setStatus("a", CacheItem.Status.QUEUED);
		map.setStatus("a", CacheItem.Status.DOWNLOADING);
		assertEquals(List.of("a QUEUED", "a DOWNLOADING"), events);
	}

	@Test
	public void cachedMeansPinned() {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath("a", "/music/a.mp3");
		map.setStatus("a", CacheItem.Status.DOWNLOADED);
		// A path and DOWNLOADED are not enough for isCached.
		assertFalse(map.isCached("a"));
		map.setPinned("a", true);
		assertTrue(map.isCached("a"));
	}

	@Test
	public void eachUriGetsItsOwnFileInTheDirectory() {
		// CachePrefs is loaded first, because the folder compared below is taken as the map's
		// directory.
		CachePrefs.load(RuntimeEnvironment.getApplication());
		AudioCacheMap map = new AudioCacheMap(null);
		String a = map.createPath("http://host/a.mp3");
		assertEquals(map.getDirectory(), new File(a).getParent());
		// The same URI always maps to the same file, and a different URI maps to another file.
		assertEquals(a, map.createPath("http://host/a.mp3"));
		assertNotEquals(a, map.createPath("http://host/b.mp3"));
	}

	@Test
	public void mergeAddsMissingEntriesAndDeletesTheOthersConflictingFile() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File mine = new File(dir, "mine.mp3");
		File theirs = new File(dir, "theirs.mp3");
		assertTrue(mine.createNewFile() && theirs.createNewFile());
		// Each deletion reports key, path and success, logged as one string.
		AudioCacheMap map = new AudioCacheMap((key, path, isSuccess) -> events.add(key + " " + path + " " + isSuccess));
		map.setPath("a", mine.getPath());
		map.setPinned("a", true);
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath("a", theirs.getPath());
		other.setPinned("a", true);
		other.setPath("b", "/music/b.mp3");
		other.setStatus("b", CacheItem.Status.ERROR);

		// b is copied over with its ERROR status, while a keeps this map's file. The other map's
		// file for a is deleted, and its result arrives later, hence the wait on events.
		map.merge(other);
		assertEquals(CacheItem.Status.ERROR, map.getStatus("b"));
		assertEquals(mine.getPath(), map.getPath("a"));
		Host.idleUntil(() -> !events.isEmpty());
		assertEquals(List.of("a " + theirs.getPath() + " true"), events);
		assertTrue(mine.exists());
		assertFalse(theirs.exists());
	}
}
