/*
 * Bridges KitApi's blocking request to a callback.
 */
package com.radiusnetworks.proximity.api;

import android.os.AsyncTask;

/**
 * Runs a {@link KitApi} request off the main thread and hands it to the callback on the thread
 * that executed this task.
 */
public class KitAsynchApi extends AsyncTask<Void, Void, KitApi> {
    private final KitApi api;
    private final KitAsynchApiCallback callback;

    public KitAsynchApi(KitApi api, KitAsynchApiCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    protected KitApi doInBackground(Void... params) {
        // Network and I/O failures are caught inside request, so they reach the callback through
        // the api's getters instead of ending the task.
        api.request();
        return api;
    }

    @Override
    protected void onPostExecute(KitApi result) {
        callback.requestComplete(result);
    }
}
