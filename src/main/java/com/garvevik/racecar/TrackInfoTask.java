package com.garvevik.racecar;

import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's metadata in the background and hand it to a callback on
 * the main thread (not when the task is cancelled).
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    public interface Callback {
        void onTrackMetadata(TrackMetadata metadata);
    }

    /**
     * Must not be null; onPostExecute calls it without a check.
     */
    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * AsyncTask calls this on the main thread and skips it for a cancelled task, so the callback
     * is never told then.
     */
    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackMetadata(metadata);
    }
}
