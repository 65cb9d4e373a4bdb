package com.cynelor.lagugeishaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports whether it is gone on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    /**
     * A null callback is allowed; the result is then dropped.
     */
    public FileDeleteTask(DeleteCallback callback) { this.callback = callback; }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false when the file is absent or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) { callback.onComplete(deleted); }
    }
}
