/*
 * Receives a ConfigurationApi after its request has run.
 */
package com.radiusnetworks.proximity.api;

public interface ConfigurationAsynchApiCallback {
    void requestComplete(ConfigurationApi api);
}
