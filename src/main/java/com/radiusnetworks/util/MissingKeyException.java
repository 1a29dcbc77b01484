package com.radiusnetworks.util;

/**
 * Thrown when a key is missing
 */
public final class MissingKeyException extends IllegalArgumentException {
	final String key;

	public MissingKeyException(String key) {
		this("Missing key: ", key);
	}

	public MissingKeyException(String key, Throwable cause) {
		this("Missing key: ", key, cause);
	}

	/**
	 * The key is appended with no separator, so detailMessage must end with its own, as "Missing
	 * key: " does.
	 */
	public MissingKeyException(String detailMessage, String key) {
		super(detailMessage + key);
		this.key = key;
	}

	public MissingKeyException(String detailMessage, String key, Throwable cause) {
		super(detailMessage + key, cause);
		this.key = key;
	}

	/**
	 * Get the key that was absent
	 * @return the key that was absent
	 */
	public String getKey() {
		return key;
	}
}
