/*
 * Deletes one file off the main thread and passes File.delete's result to the callback on the main
 * thread. Only the first path given to execute is used; false covers both a missing file and a
 * failed delete.
 */
package com.bramedex.lampong;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean successful);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        callback.onResult(successful);
    }
}
