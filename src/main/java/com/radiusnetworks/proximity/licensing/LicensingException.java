/*
 * Unchecked; BeaconDataFactorySetter catches it and reports it as a beacon data error.
 */
package com.radiusnetworks.proximity.licensing;

/**
 * Thrown when the licence server has refused the licence.
 */
public class LicensingException extends RuntimeException {
    public LicensingException(String message) {
        super(message);
    }
}
