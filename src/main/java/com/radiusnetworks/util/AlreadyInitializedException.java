/*
 * Defines an unchecked exception, a subtype of IllegalStateException, built from a message and
 * optionally a cause.
 */
package com.radiusnetworks.util;

/**
 * Thrown when singleton-scoped object is already initialized
 */
public class AlreadyInitializedException extends IllegalStateException {
    public AlreadyInitializedException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Keeps the cause as the underlying failure.
     */
    public AlreadyInitializedException(String message, Throwable cause) {
        super(message, cause);
    }
}
