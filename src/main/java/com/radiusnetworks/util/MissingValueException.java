/*
 * Signals, as an unchecked IllegalArgumentException, that a key has no value; the constructors
 * without a message delegate using a default prefix.
 */
package com.radiusnetworks.util;

/**
 * Thrown when a key's value is missing
 */
public final class MissingValueException extends IllegalArgumentException {
	final String key;

	public MissingValueException(String key) {
		this("No value set for key: ", key);
	}

	public MissingValueException(String key, Throwable cause) {
		this("No value set for key: ", key, cause);
	}

	public MissingValueException(String detailMessage, String key) {
		// The key is appended with no separator, so key "id" yields "No value set for key: id".
		super(detailMessage + key);
		this.key = key;
	}

	public MissingValueException(String detailMessage, String key, Throwable cause) {
		super(detailMessage + key, cause);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
