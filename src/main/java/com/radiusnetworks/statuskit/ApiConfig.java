/*
 * Two getters from which status kit reads its server settings.
 */
package com.radiusnetworks.statuskit;

/**
 * Where status kit uploads go and the token it sends.
 */
public interface ApiConfig {
    String getUrl();

    String getToken();
}
