/*
 * Works as an IntentService: downloads run one at a time on its worker thread. Cancels are caught
 * in onStartCommand on the main thread and stored per URI with a timestamp in a concurrent map,
 * which the worker reads. Each request broadcasts DOWNLOADING, one PROGRESS per chunk, then
 * DOWNLOADED, CANCELLED or ERROR, and every broadcast copies all the request's extras. Bytes go to
 * TO_PATH plus ".part", which is renamed onto TO_PATH only after the whole body was read.
 */
package alnovex.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports each step as a local
 * broadcast that carries the request's extras. A CANCEL for a FROM_URI stops the downloads of that
 * URI requested before it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "example.app.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "example.app.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "example.app.extra.";

    /**
     * When a cancel was asked for, by URI. Written by onStartCommand on the main thread while the
     * worker thread reads it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which runs before any start command or queued intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here, because the queue would hand it over only after the running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP takes the current time, so it covers every request of
            // that URI stamped up to now; it replaces any earlier cancel time for the URI.
            cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
                    intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The CANCEL intent also reaches the queue through super.onStartCommand, but it already
        // took effect there, so it is skipped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // Example: a request stamped 1000 with a cancel stamped 1500 gives 1500 >= 1000, so it is
        // cancelled. A later request stamped 2000 still runs. A request without a stamp takes the
        // time it is handled.
        long requested = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis());
        if (isCancelled(fromUri, requested)) {
            broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
            return;
        }
        // Without OVERWRITE, an existing file counts as done and nothing is fetched.
        if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && file.exists()) {
            broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
            return;
        }
        broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));
        // A partial download sits only in this side file, never at TO_PATH.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Statuses 400 and above go to the catch as an IOException carrying the code and
            // message, so the part file is deleted and ERROR is sent.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is matched, so "text/html; charset=utf-8"
            // is compared as "text/html"; the error message shows the whole header value.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                broadcastManager.sendBroadcast(reply(intent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                        getString(R.string.unacceptable_type, type)));
                // The return is inside the try, so the finally still disconnects, and no part file
                // was created yet.
                return;
            }
            // This is -1 when the server sends no length, and it is passed to receivers unchanged
            // as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long read = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                int n;
                // Cancels are checked only after a read returns, so a stalled connection is left
                // only when the next chunk arrives or the read fails; the chunk read at that point
                // is dropped.
                while ((n = in.read(buffer)) > 0) {
                    if (isCancelled(fromUri, requested)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    // One PROGRESS per chunk of up to the buffer size, with the running byte
                    // count.
                    broadcastManager.sendBroadcast(reply(intent, "PROGRESS")
                            .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", read)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                }
            }
            // Checked again after the streams close, which covers both a break from the loop and a
            // cancel that came after the last chunk.
            if (isCancelled(fromUri, requested)) {
                part.delete();
                broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
            } else if (part.renameTo(file)) {
                broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
            } else {
                // Thrown so that the catch below deletes the part file and sends ERROR.
                throw new IOException("Unable to move " + part + " to " + file);
            }
        } catch (IOException e) {
            e.printStackTrace();
            part.delete();
            broadcastManager.sendBroadcast(reply(intent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A cancel applies only to requests stamped no later than it. Entries are never removed, so a
     * cancel keeps applying to any older stamp.
     */
    private boolean isCancelled(String fromUri, long requested) {
        Long cancelled = cancelTimes.get(fromUri);
        return cancelled != null && cancelled >= requested;
    }

    /** A broadcast that carries the request's extras. */
    private static Intent reply(Intent request, String name) {
        // All request extras are copied, so receivers can tell the download apart by FROM_URI or
        // TO_PATH.
        return new Intent(BROADCAST_PREFIX + name).putExtras(request).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
