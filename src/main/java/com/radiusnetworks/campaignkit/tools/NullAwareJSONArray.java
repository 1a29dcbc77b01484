/*
 * Wraps an org.json JSONArray behind a static factory that refuses null, and exposes only its
 * length and boxed integer reads by index.
 */
package com.radiusnetworks.campaignkit.tools;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings({"WeakerAccess"})
public final class NullAwareJSONArray {
    private final JSONArray array;

    // Throws so that no instance can exist without an array; instances come from wrap.
    private NullAwareJSONArray() {
        throw new AssertionError("Private constructor invoked! Use NullAwareJSONArray.wrap instead.");
    }

    private NullAwareJSONArray(final JSONArray array) {
        this.array = array;
    }

    @SuppressWarnings("unused")
    public static final NullAwareJSONArray wrap(final JSONArray array) {
        if (array == null) {
            throw new NullPointerException("Missing JSONArray.");
        }
        return new NullAwareJSONArray(array);
    }

    public Integer getInteger(final int index) throws JSONException {
        return array.getInt(index);
    }

    public int length() {
        return array.length();
    }
}
