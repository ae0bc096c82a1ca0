package com.mivorio.dev872461.app997192;

import android.os.AsyncTask;

/**
 * Base of the track info tasks: what doInBackground returns goes to the listener on the main
 * thread. A cancelled task never reaches onPostExecute, so its listener hears nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    private final AsyncTaskCompleteListener listener;

    TrackInfoTask(AsyncTaskCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        // The task itself is passed along with the result, null included, so the listener can see
        // which task finished.
        this.listener.onAsyncTaskComplete(this, result);
    }
}
