/*
 * Runs one File.delete on a new thread for each execute call and posts the result through a
 * main-looper Handler, so the callback always runs on the main thread.
 */
package alnovex.app;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback on the main thread whether it did.
 */
final class FileDeleter {
    interface DeleteCallback {
        void onDeleted(boolean isSuccess);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // File.delete reports a missing file or a failed removal as false instead of throwing.
            boolean isSuccess = new File(path).delete();
            mainHandler.post(() -> callback.onDeleted(isSuccess));
        }, "FileDeleter").start();
    }
}
