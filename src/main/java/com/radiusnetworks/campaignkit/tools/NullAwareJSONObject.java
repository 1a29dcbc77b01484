/*
 * Wraps an org.json JSONObject so that reading a key that is absent or holds JSON null returns
 * Java null instead of throwing, by checking isNull before each typed getter. Nested objects and
 * arrays come back wrapped in the same null-aware way. The opt, keys and names methods pass
 * straight through to the wrapped object.
 */
package com.radiusnetworks.campaignkit.tools;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for <a href="http://developer.android.com/reference/org/json/JSONObject.html">{@code org.json.JSONObject}</a>
 * that check whether the given JSON "key" is
 * <a href="http://developer.android.com/reference/org/json/JSONObject.html#NULL">{@code JSONObject#NULL}</a>.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class NullAwareJSONObject {
    private final JSONObject jsonObject;

    private NullAwareJSONObject() {
        throw new AssertionError("Private constructor invoked! Use NullAwareJSONObject.wrap instead.");
    }

    // Accepts its argument without checking; wrap is the variant that throws NullPointerException
    // on null.
    public NullAwareJSONObject(final JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @SuppressWarnings("unused")
    public static final NullAwareJSONObject wrap(final JSONObject jsonObject) {
        if (jsonObject == null) {
            throw new NullPointerException("Missing JSONObject.");
        }
        return new NullAwareJSONObject(jsonObject);
    }

    // An absent or null key yields null; otherwise getJSONArray throws JSONException if the value
    // is not an array, and the array is wrapped.
    public NullAwareJSONArray getNullAwareJSONArray(final String name) throws JSONException {
        NullAwareJSONArray result = null;
        if (!jsonObject.isNull(name)) {
            result = NullAwareJSONArray.wrap(jsonObject.getJSONArray(name));
        }
        return result;
    }

    // Example: for {"a":null}, both getString("a") and getString("b") return null, so the JSON
    // null never reaches the wrapped getString.
    public String getString(final String name) throws JSONException {
        return jsonObject.isNull(name) ? null : jsonObject.getString(name);
    }

    public Boolean getBoolean(final String name) throws JSONException {
        return jsonObject.isNull(name) ? null : jsonObject.getBoolean(name);
    }

    public Double getDouble(final String name) throws JSONException {
        return jsonObject.isNull(name) ? null : jsonObject.getDouble(name);
    }

    public Long getLong(final String name) throws JSONException {
        return jsonObject.isNull(name) ? null : jsonObject.getLong(name);
    }

    public JSONArray getJSONArray(final String name) throws JSONException {
        return jsonObject.isNull(name) ? null : jsonObject.getJSONArray(name);
    }

    public JSONObject getJSONObject(final String name) throws JSONException {
        return jsonObject.isNull(name) ? null : jsonObject.getJSONObject(name);
    }

    public NullAwareJSONObject getNullAwareJSONObject(final String name) throws JSONException {
        return jsonObject.isNull(name) ? null : new NullAwareJSONObject(jsonObject.getJSONObject(name));
    }

    // Unlike getInteger below, this has no isNull check, so a missing or null key throws
    // JSONException; Place relies on this for the required id.
    public int getInt(final String name) throws JSONException {
        return jsonObject.getInt(name);
    }

    public Integer getInteger(final String name) throws JSONException {
        return jsonObject.isNull(name) ? null : jsonObject.getInt(name);
    }

    // The opt methods add no null check of their own and return the given default when org.json
    // cannot produce a value.
    public double optDouble(final String name, final double defaultValue) {
        return jsonObject.optDouble(name, defaultValue);
    }

    public int optInt(final String name, final int defaultValue) {
        return jsonObject.optInt(name, defaultValue);
    }

    public boolean optBoolean(final String name) {
        return jsonObject.optBoolean(name);
    }

    public boolean optBoolean(final String name, final boolean defaultValue) {
        return jsonObject.optBoolean(name, defaultValue);
    }

    // Iterates the wrapped object's keys; Place.fromAttributes reads each one through getString,
    // so JSON null values become null map entries.
    public Iterator<String> keys() {
        return jsonObject.keys();
    }

    public JSONArray names() {
        return jsonObject.names();
    }

    public Long optLong(final String name, final long defaultValue) {
        return jsonObject.optLong(name, defaultValue);
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }

    public String toString(int indentSpaces) throws JSONException {
        return jsonObject.toString(indentSpaces);
    }
}
