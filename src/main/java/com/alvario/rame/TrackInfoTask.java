package com.alvario.rame;

import android.os.AsyncTask;

/**
 * Base of the track info tasks: loads one P in the background into an R, which the subclass hands
 * to its callback in onPostExecute (main thread; not called once cancelled).
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    @SafeVarargs
    @Override
    protected final R doInBackground(P... params) {
        return params.length > 0 ? load(params[0]) : null;
    }

    /** Runs on the background thread. */
    abstract R load(P param);
}
