/*
 * start spawns a thread that runs fetch. fetch opens the URL and sorts the answer by status and
 * content type: audio is read in full keeping only the last bytes, while an error or HTML body is
 * read as text. Every outcome reaches the callback through a main-looper handler, never on the
 * fetching thread. Failures call onError and then onResult(null) in one posted task, so a caller
 * waiting only on onResult still finishes.
 */
package alnovex.app;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Fetches a track's URL on a background thread and hands what it read to a callback on the main
 * thread. Audio gives onResult with the file's last bytes. An HTTP error status gives
 * onError(body, -1), an HTML page onError(body, -3) and no connection onError(null, -2), each
 * followed by onResult(null).
 */
final class MetadataFetchTask {
	static final int ERROR_HTTP_STATUS = -1;
	static final int ERROR_NO_CONNECTION = -2;
	static final int ERROR_HTML = -3;

	interface ResultCallback {
		void onResult(LoadResult result);

		void onError(String html, int code);
	}

	private final String url;
	private final ResultCallback callback;
	/**
	 * Bound to the main looper whichever thread constructs the task.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	MetadataFetchTask(String url, ResultCallback callback) {
		this.url = url;
		this.callback = callback;
	}

	void start() {
		new Thread(this::fetch, "MetadataFetchTask").start();
	}

	private void fetch() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			int code = connection.getResponseCode();
			if (code >= 400) {
				// getErrorStream can give null, which readText turns into an empty body.
				fail(readText(connection.getErrorStream()), ERROR_HTTP_STATUS);
				return;
			}
			String type = connection.getContentType();
			if (type != null && type.startsWith("text/html")) {
				fail(readText(connection.getInputStream()), ERROR_HTML);
				return;
			}
			byte[] tail = readTail(connection.getInputStream());
			mainHandler.post(() -> callback.onResult(new LoadResult(tail)));
		} catch (IOException e) {
			// Any IOException counts as no connection, including one thrown while reading a body.
			fail(null, ERROR_NO_CONNECTION);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void fail(String html, int code) {
		mainHandler.post(() -> {
			callback.onError(html, code);
			callback.onResult(null);
		});
	}

	/** Reads the whole stream and keeps only its last TAG_SIZE bytes. */
	private static byte[] readTail(InputStream in) throws IOException {
		byte[] tail = new byte[0];
		try (InputStream stream = in) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = stream.read(buffer)) > 0) {
				byte[] joined = Arrays.copyOf(tail, tail.length + n);
				System.arraycopy(buffer, 0, joined, tail.length, n);
				// Only the last 128 bytes are kept after each read, so memory stays bounded.
				// Example: reads of 100 then 100 bytes give tail 100, then joined 200, trimmed to
				// its last 128.
				tail = Arrays.copyOfRange(joined, Math.max(0, joined.length - LoadResult.TAG_SIZE), joined.length);
			}
		}
		return tail;
	}

	private static String readText(InputStream in) throws IOException {
		// A missing stream reads as an empty body.
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream stream = in) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = stream.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
