/*
 * Typed wrapper over KitAsynchApi for configuration requests.
 */
package com.radiusnetworks.proximity.api;

/**
 * Runs a {@link ConfigurationApi} request off the main thread and hands it to the callback on the
 * thread that executed this task.
 */
public class ConfigurationAsynchApi extends KitAsynchApi {

    public ConfigurationAsynchApi(final ConfigurationApi api, final ConfigurationAsynchApiCallback callback) {
        super(api, new KitAsynchApiCallback() {
            @Override
            public void requestComplete(KitApi completed) {
                // Passes the captured ConfigurationApi, the same object the task ran, so the
                // callback gets it without a cast from KitApi.
                callback.requestComplete(api);
            }
        });
    }
}
