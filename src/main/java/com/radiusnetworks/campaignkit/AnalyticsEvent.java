/*
 * Records one analytics event for a campaign and stamps it with its creation time as a UTC string.
 * It turns the event into a JSON object, using the server field names held in the constants below.
 * The place id stays null unless the four-argument constructor is used, and toJSON then leaves
 * place_id out.
 */
package com.radiusnetworks.campaignkit;

import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent implements Serializable {

    protected static final String TAG = "AnalyticsEvent";
    private static final long serialVersionUID = 4621859783401379749L;
    
    private int kitId;
    private CampaignKitNotifier.CKAnalyticsType type;
    private String timestamp;
    private int campaignId;
    /**
     * Boxed so that a missing place can be null; the three-argument constructor never sets it.
     */
    private Integer placeId;
    
    public AnalyticsEvent(int kitId, CampaignKitNotifier.CKAnalyticsType type, int campaignId) {
    	this.kitId = kitId;
    	this.type = type;
    	this.timestamp = stringFromDate(Calendar.getInstance().getTime());
    	this.campaignId = campaignId;
    }
    
    public AnalyticsEvent(int kitId, CampaignKitNotifier.CKAnalyticsType type, int campaignId, int placeId) {
    	this.kitId = kitId;
    	this.type = type;
    	this.timestamp = stringFromDate(Calendar.getInstance().getTime());
    	this.campaignId = campaignId;
    	this.placeId = placeId;
    }

    /**
     * Forces the formatter to UTC, so the literal Z in the pattern is accurate whatever the device
     * time zone is. Returns null if formatting throws, after logging the error.
     */
    private String stringFromDate(Date date) {
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
      	formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      	String formattedDate = null;
        try {
        	formattedDate = formatter.format(date);
		} catch (Exception e) {
			Log.e(TAG, "formatting Error while converting String from Date to send to server.");
			e.printStackTrace();
		}
        return formattedDate;
    }

    private final String KIT = "kit_id";
    private final String TYPE = "event_type";
    private final String TIMESTAMP = "triggered_at";
    private final String CAMPAIGN = "campaign_id";
    private final String PLACE = "place_id";

    /**
     * Builds a new object on every call, and any JSONException makes the whole result null. Under
     * org.json, putting a null value removes the key, so place_id appears only when a place was
     * given. The inner catch keeps a failure on that key from discarding the other fields.
     */
    public JSONObject toJSON() {
    	JSONObject eventJSON = null;
        try {
            eventJSON = new JSONObject();
            eventJSON.put(KIT, kitId);
            eventJSON.put(TYPE, type);
            eventJSON.put(TIMESTAMP, timestamp);
            eventJSON.put(CAMPAIGN, campaignId);
            try {
                eventJSON.put(PLACE, placeId);
            }
            catch (Exception e) {}

        } catch (JSONException je) {
            je.printStackTrace();
            eventJSON = null;
        }
        return eventJSON;
    }
    
    public String toJSONString() {
        return toJSON().toString();
    }
    
    @Override
    public String toString() {
    	StringBuilder value = new StringBuilder();
    	value.append("[").append("kitId").append(" : ").append(kitId).append("]");
    	value.append(", [").append("type").append(" : ").append(type).append("]");
    	value.append(", [").append("timestamp").append(" : ").append(timestamp).append("]");
    	value.append(", [").append("campaignId").append(" : ").append(campaignId).append("]");
    	value.append(", [").append("placeId").append(" : ").append(placeId == null ? "null" : placeId).append("]");
    	return value.toString();
    }

}
