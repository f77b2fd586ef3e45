package com.galberia.onerefoisimenes;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells its callback on the main thread whether
 * all of them are gone. A path with no file counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {

        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {

        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {

        // True for an empty path list.
        boolean result = true;

        for (String path : paths) {
            File file = new File(path);
            // A failed delete makes the result false, but the loop goes on, so every other path is
            // still tried.
            if (file.exists() && !file.delete())
                result = false;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // Called once, whether or not every delete succeeded.
        callback.onComplete(result);
    }
}
