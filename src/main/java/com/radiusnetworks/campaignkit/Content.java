/*
 * Holds one campaign content item built from JSON. The constructor wraps the JSON in a
 * NullAwareJSONObject and copies id, alert title, alert message, body and each attribute into
 * fields. The getters then return those fields exactly as they were read.
 */
package com.radiusnetworks.campaignkit;

import android.util.Log;

import com.radiusnetworks.campaignkit.tools.NullAwareJSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a campaign shows: an alert title and message, a body and attributes. Read from the
 * campaign server's "contents" and from the stored campaign kit file, which use the same keys.
 */
public class Content implements Serializable {

    protected static final String TAG = "Content";
    /**
     * Must stay unchanged so that campaigns serialized earlier can still be read back.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String message;
    private String body;
    /**
     * Never null. It starts empty and stays empty when the JSON has no attributes object.
     */
    private HashMap<String, String> attributes = new HashMap<String, String>();

    public Content(JSONObject json) {
        try {
            NullAwareJSONObject content = new NullAwareJSONObject(json);
            id = content.getString("id");
            title = content.getString("alert_title");
            message = content.getString("alert_message");
            body = content.getString("body");
            NullAwareJSONObject attributesJSON = content.getNullAwareJSONObject("attributes");
            if (attributesJSON != null) {
                for (Iterator<String> keys = attributesJSON.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Each value is read with getString and kept under its own key.
                    attributes.put(key, attributesJSON.getString(key));
                }
            }
        } catch (JSONException e) {
            // A JSONException stops reading where it happened. Fields after that point stay null
            // and attributes may be partly filled, but the content object is still built.
            Log.w(TAG, "JSONException in Content constructor: " + json, e);
        }
    }

    /**
     * The id as text, so a numeric id from the server and the stored text id compare equal.
     */
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getAttributes() {
        // Returns the live map, so changes made by a caller show in this content.
        return attributes;
    }

    @Override
    public String toString() {
        // Only id and title appear, so message, body and attributes stay out of logs.
        return "[Content: [id : " + id + "], [title : " + title + "]]";
    }
}
