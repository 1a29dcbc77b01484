/*
 * Models one campaign: its active window, its recurrence limit, its linked places, fulfillment
 * places and content. It also holds per-device state: when it was detected, whether it was viewed
 * or fulfilled, and where it was found. It is built either from server JSON with ISO date strings
 * and embedded content, or through fromAttributes from stored attributes with epoch-millisecond
 * dates, resolving content and the found place against collections that are already loaded.
 * Detection is throttled through canDetectAfter, which detect sets and canDetect checks;
 * updateCampaign copies server-defined fields from a newer copy while keeping this copy's
 * detection and view state.
 */
package com.radiusnetworks.campaignkit;

import android.os.Build;
import android.util.Log;

import com.radiusnetworks.campaignkit.tools.MyLifecycleHandler;
import com.radiusnetworks.campaignkit.tools.NullAwareJSONArray;
import com.radiusnetworks.campaignkit.tools.NullAwareJSONObject;
import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Campaign implements Serializable {

  protected static final String TAG = "Campaign";
  private static final long serialVersionUID = -6204087693226673636L;

  private String id;
  private Date startAt;
  private Date endAt;
  private boolean foregroundOnly;
  /**
   * Seconds before the campaign may be detected again. A value of -1 means never again, and null
   * means detection is not throttled and detectedAt is not recorded.
   */
  private Long minRecurSecs;
  /**
   * Epoch milliseconds of the last detection, set by detect or read from stored attributes.
   */
  private Long detectedAt;
  /**
   * Earliest time a new detection is allowed; null means any time. detect and updateCampaign
   * change this Date in place, so a reference obtained from getCanDetectAfter sees those changes.
   */
  private Date canDetectAfter;
  private ArrayList<Integer> places;
  private ArrayList<Integer> redemptionPlaces;
  private boolean isViewed;
  private boolean isFound;
  private boolean isFulfilled;
  private int viewCount;
  private Content content;
  private Place foundAt;
  private Double triggerDistance;

  /**
   * Any exception while parsing is logged and swallowed. A malformed object therefore still yields
   * a Campaign that keeps whatever was parsed before the failure, with the remaining fields left
   * at their defaults, possibly including a null id.
   */
  public Campaign(JSONObject json, JSONArray content_data) {

    try {
      Log.d(TAG, "Creating Campaign with JSON: " + json + " and content: " + content_data);
      NullAwareJSONObject nullAwareJSON = new NullAwareJSONObject(json);

      id = nullAwareJSON.getString("id");

      startAt = dateFromString(nullAwareJSON.getString("start_at"));
      endAt = dateFromString(nullAwareJSON.getString("end_at"));

      foregroundOnly = nullAwareJSON.optBoolean("foreground_only", false);

      // This form takes min_recur_secs and trigger_distance as given, with no -1 default, and
      // never sets detectedAt or canDetectAfter.
      minRecurSecs = nullAwareJSON.getLong("min_recur_secs");
      triggerDistance = nullAwareJSON.getDouble("trigger_distance");

      places = new ArrayList<Integer>();
      redemptionPlaces = new ArrayList<Integer>();
      NullAwareJSONObject nullAwareJSONLinks = nullAwareJSON.getNullAwareJSONObject("links");
      if (nullAwareJSONLinks != null) {

        JSONArray jsonPlaces = nullAwareJSONLinks.getJSONArray("places");
        if (jsonPlaces != null) {
          for (int i = 0; i < jsonPlaces.length(); i++) {
            places.add(jsonPlaces.getInt(i));
          }
        }

        // Each content_data entry's id is compared with the content id from links. The loop does
        // not stop at a match, so when ids repeat the last matching entry wins.
        Integer contentId = nullAwareJSONLinks.getInteger("content");
        if (content_data != null && contentId != null) {
          for (int i = 0, len = content_data.length(); i < len; i++) {
            if (content_data.getJSONObject(i).getInt("id") == contentId) {
              content = new Content(content_data.getJSONObject(i));
            }
          }
        }
        /* Iterate through JSONArray of fulfillment_places containing ints */
        JSONArray jsonRedemptionPlaces = nullAwareJSONLinks.getJSONArray("fulfillment_places");
        if (jsonRedemptionPlaces != null) {
          for (int i = 0; i < jsonRedemptionPlaces.length(); i++) {
            redemptionPlaces.add(jsonRedemptionPlaces.getInt(i));
          }
        }
      }
    }
    catch (JSONException je) {
      Log.w(TAG, "JSONException in Campaign constructor:\n" + "JSON: " + json +
          "\nContent Data: " + content_data + "\nError: ", je);
    }
    catch (Exception e) {
      Log.e(TAG, "Error in Campaign constructor", e);
    }
  }

  private static final Date dateFromLong(Long unixTime) {
    return unixTime == null ? null : new Date(unixTime);
  }

  /**
   * Dates here are epoch milliseconds rather than strings. A missing min_recur_secs becomes -1,
   * which the block below turns into a canDetectAfter that never passes, provided detected_at is
   * present.
   */
  private Campaign(JSONObject json, Collection<Content> storedContents,
      Collection<Place> storedPlaces) throws JSONException {
    NullAwareJSONObject attributes = new NullAwareJSONObject(json);
    id = attributes.getString("id");
   
    startAt = dateFromLong(attributes.getLong("start_at"));
    endAt = dateFromLong(attributes.getLong("end_at"));

    foregroundOnly = attributes.optBoolean("foreground_only", false);

    minRecurSecs = attributes.optLong("min_recur_secs", -1L);
    triggerDistance = attributes.getDouble("trigger_distance");
    
    places = new ArrayList<Integer>();
    redemptionPlaces = new ArrayList<Integer>();
    detectedAt = attributes.getLong("detected_at");
    isViewed = attributes.optBoolean("viewed", false);
    isFulfilled = attributes.optBoolean("fulfilled", false);
    viewCount = attributes.optInt("view_count", 0);

    if (minRecurSecs != null && detectedAt != null) {
      // Example: detected_at 1,000,000 ms and min_recur_secs 60 give canDetectAfter 1,060,000 ms;
      // -1 gives never, as in detect().
      canDetectAfter = new Date(minRecurSecs == -1l ? Long.MAX_VALUE : detectedAt + minRecurSecs * 1000l);
    }

    // This code finds the Place the Campaign was last found at
    String placeId = attributes.getString("place");
    // The labeled break stops at the first stored place whose id matches. With no match, foundAt
    // stays null and isFound returns false.
    findPlace: if (placeId != null) {
      for (Place storedPlace : storedPlaces) {
        if (storedPlace.getId().equals(placeId)) {
          foundAt = storedPlace;
          break findPlace;
        }
      }
    }

    // Campaigns can belong to more than one Place, this code gets them
    NullAwareJSONArray jsonArray = attributes.getNullAwareJSONArray("places");
    if (jsonArray != null) {
      int len = jsonArray.length();
      for (int i = 0; i < len; i++) {
        places.add(jsonArray.getInteger(i));
      }
    }

    // Campaigns can have more than one fulfillment Place, this code gets them
    jsonArray = attributes.getNullAwareJSONArray("fulfillment_places");
    if (jsonArray != null) {
      int len = jsonArray.length();
      for (int i = 0; i < len; i++) {
        redemptionPlaces.add(jsonArray.getInteger(i));
      }
    }

    String contentId = attributes.getString("content");
    // Content is resolved the same way, with the first match winning. An unmatched or missing id
    // leaves content null.
    findContent: if (contentId != null) {
      for (Content storedContent : storedContents) {
        if (storedContent.getId().equals(contentId)) {
          content = storedContent;
          break findContent;
        }
      }
    }
  }

  /**
   * Unlike the public constructor, this lets a JSONException from the private constructor reach
   * the caller.
   */
  static final Campaign fromAttributes(JSONObject json, Collection<Content> contents,
      Collection<Place> places) throws JSONException {
    return new Campaign(json, contents, places);
  }

  /**
   * Replaces id, dates, places, content, trigger distance, fulfillment places and the foreground
   * flag with the values from newCampaign. It keeps detectedAt, the viewed, fulfilled and found
   * state, and the view count. canDetectAfter is adjusted only after minRecurSecs has been
   * replaced.
   */
  protected void updateCampaign(Campaign newCampaign) {
    Log.d(TAG, "updatingCampaign " + newCampaign);
    // apply the attributes of the new campaign
    id = newCampaign.getId();
    startAt = newCampaign.getStartAt();
    endAt = newCampaign.getEndAt();
    places = newCampaign.getPlaces();
    content = newCampaign.getContent();
    triggerDistance = newCampaign.triggerDistance;

    Long origRecurSecs = minRecurSecs;
    minRecurSecs = newCampaign.minRecurSecs;
    if (canDetectAfter == null) {
      // not yet detected, take the new campaign's value
      canDetectAfter = newCampaign.canDetectAfter;
    }
    else if (minRecurSecs == null) {
      // A null recurrence removes throttling altogether.
      canDetectAfter = null;
    }
    else if (minRecurSecs == -1l) {
      canDetectAfter = new Date(Long.MAX_VALUE);
    }
    else if (!origRecurSecs.equals(minRecurSecs)) {
      // set canDetectAfter relative to last detected
      canDetectAfter.setTime(detectedAt + (minRecurSecs * 1000l));
    }

    redemptionPlaces = newCampaign.getRedemptionPlaces();

    foregroundOnly = newCampaign.isForegroundOnly();

  }

  /**
   * Returns 0 when the id is null or not a decimal integer, because the NumberFormatException is
   * caught.
   */
  public int getIdAsInt() {
    int value = 0;
    try {
      value = Integer.parseInt(id);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }

  public String getId() {
    return id;
  }

  public Date getEndAt() {
    return endAt;
  }

  public Date getStartAt() {
    return startAt;
  }

  Content getContent() {
    return content;
  }

  protected Long getMinRecurSecs() {
    return minRecurSecs;
  }

  Date getCanDetectAfter() {
    return canDetectAfter;
  }

  ArrayList<Integer> getRedemptionPlaces() {
      return redemptionPlaces;
  }

  ArrayList<Integer> getPlaces() {
      return places;
  }

  /**
   * Indicates if this Campaign should only be delivered while the
   * containing application is in the foreground.
   * 
   * @return True if this Campaign should only be delivered while the application
   *   is within the foreground and false otherwise.
   */
  public boolean isForegroundOnly() {
    return foregroundOnly;
  }

/**
 * This method gets the title from the Campaign's content.
 * @return title of campaign, or null when it has no content.
 */
  public String getTitle() {
    return content == null ? null : content.getTitle();
  }
  
  public String getMessage() {
    return content.getMessage();
  }
  
  public String getBody() {
    return content.getBody();
  }
  
  /**
   * This method gets Campaign attributes from the Campaign's content.
   * @return Map of attributes.
   */
  public Map<String, String> getAttributes() {
    return content.getAttributes();
  }
  
  /**
   * This method is used to verify whether the Campaign registered is active or not.
   * @return true if the Campaign is active.
   */
  public boolean isActive() {
    boolean isActive = false;
    // Both bounds are exclusive, so the campaign is inactive at exactly startAt or endAt; a
    // missing bound makes it inactive.
    if (startAt != null && endAt != null) {


      Date currentDate = Calendar.getInstance().getTime();
      boolean isWithinDateBounds = (currentDate.after(startAt) && currentDate.before(endAt));
      // On API 14 and above, a foreground-only campaign is also active only while
      // MyLifecycleHandler reports the app in the foreground. On older versions the flag is
      // ignored.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        isActive = isWithinDateBounds && (!foregroundOnly || (foregroundOnly && MyLifecycleHandler.isApplicationInForeground()));
      }
      else {
        isActive = isWithinDateBounds;
      }



    }
    return isActive;
  }
  
  /**
   * This method is used to verify whether the Campaign registered is expired or not.
   * @return true if the Campaign is expired.
   */
  public boolean isExpired() {
    boolean isExpired = false;
    // Expired means the current time is strictly after endAt. With either bound missing, the
    // campaign is reported as not expired.
    if (startAt != null && endAt != null) {
      Date currentDate = Calendar.getInstance().getTime();
      isExpired = currentDate.after(endAt);
    }
    return isExpired;
  }
  
  public boolean isFound() {
    // saveAnalyticRecord sets foundAt only when a place is given. A found event without a place
    // therefore leaves this false unless a place was set earlier.
    return (foundAt != null);
  }

  public boolean isViewed() {
    return isViewed;
  }

  public int getViewCount() {
      return viewCount;
  }

    public boolean isFulfilled() {
      return isFulfilled;
  }

  public Place foundAt() {
    return foundAt;
  }

  Long getDetectedAt() {
    return detectedAt;
  }

  protected void saveAnalyticRecord(CampaignKitNotifier.CKAnalyticsType eventType) {
    saveAnalyticRecord(eventType, null);
  }

  /**
   * Mirrors an analytics event into local state. Found records the place, viewed sets the flag and
   * adds one to viewCount, and fulfilled sets its flag; any other event type changes nothing.
   */
  protected void saveAnalyticRecord(CampaignKitNotifier.CKAnalyticsType eventType, Place place) {
    if (eventType.equals(CampaignKitNotifier.CKAnalyticsType.found)) {
      setFound(true);
      if (place != null) {
        foundAt = place;
      }
    }
    else if (eventType.equals(CampaignKitNotifier.CKAnalyticsType.viewed)) {
      setViewed(true);
    }
    else if (eventType.equals(CampaignKitNotifier.CKAnalyticsType.fulfilled)) {
      setFulfilled(true);
    }
  }

  /**
   * Creates a Date when endAt is null, then moves it to epoch zero. From then on isActive returns
   * false, and isExpired returns true provided startAt is set.
   */
  void setExpired() {
    if (endAt == null) {
      endAt = new Date();
    }
    endAt.setTime(0l);
  }

  private void setFound(boolean isFound) {
    this.isFound = isFound;
  }

  private void setViewed(boolean isViewed) {
    this.isViewed = isViewed;
    if (isViewed)
        this.viewCount++;
  }

  private void setFulfilled(boolean isFulfilled) {
    this.isFulfilled = isFulfilled;
  }

  public boolean canDetect() {
    boolean canDetect;
    // With a null canDetectAfter, detection is allowed. Otherwise the current time must be
    // strictly after it, so a value of Long.MAX_VALUE blocks detection for good.
    if (canDetectAfter == null) {
      canDetect = true;
    }
    else {
      Date currentDate = Calendar.getInstance().getTime();
      canDetect = currentDate.after(canDetectAfter);
    }
    return canDetect;
  }

  protected void detect() {
    long unixTimeMillis = System.currentTimeMillis();
    detect(unixTimeMillis);
  }

  /**
   * Example: minRecurSecs 30 at 5,000 ms sets canDetectAfter to 35,000 ms and clears the viewed
   * and fulfilled flags; viewCount is not reduced. With a null minRecurSecs nothing changes, not
   * even detectedAt.
   */
  void detect(long unixTimeMillis) {
    if (minRecurSecs != null) {
      detectedAt = unixTimeMillis;
      if (minRecurSecs == -1) {
        // a value of -1 means the campaign is never detected again
        canDetectAfter = new Date(Long.MAX_VALUE);
      } else {
        if (canDetectAfter == null) {
          canDetectAfter = Calendar.getInstance().getTime();
        }
        setViewed(false);
        setFulfilled(false);
        canDetectAfter.setTime(unixTimeMillis + (minRecurSecs * 1000l));
      }
    }

  }

  protected boolean isConnectedToBeacon(ProximityKitBeacon beacon) {
    String stringData = beacon.getAttributes().get("ck_place_ids");
    return checkIsConnectedToPlace(stringData);
  }

  protected boolean isConnectedToGeofence(ProximityKitGeofenceRegion geofence) {
    String stringData = geofence.getAttributes().get("ck_place_ids");
    return checkIsConnectedToPlace(stringData);
  }

  /**
   * ck_place_ids holds a JSON array string, and the check succeeds on the first element equal to
   * an entry of places. Matching uses equals against Integer values, so an element parsed as a
   * string or a long does not match. A null string, a parse error or any other exception gives
   * false.
   */
  protected boolean checkIsConnectedToPlace(String stringData) {
    boolean connectedToPlace = false;
    if (stringData != null) {
      try {
        JSONArray jsonArray = new JSONArray(stringData);
        for (int i = 0; i < jsonArray.length(); i++) {
          if (places.contains(jsonArray.get(i))) {
            connectedToPlace = true;
            break;
          }
        }
      } catch (JSONException jsone) {
        Log.e(TAG, "JSONException while checking placeIds");
        jsone.printStackTrace();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    return connectedToPlace;
  }

  /**
   * Runs the same check as checkIsConnectedToPlace, against redemptionPlaces instead.
   */
  protected boolean checkIsConnectedToRedemptionPlace(String stringData) {
      boolean connectedToPlace = false;
      if (stringData != null) {
          try {
              JSONArray jsonArray = new JSONArray(stringData);
              for (int i = 0; i < jsonArray.length(); i++) {
                  if (redemptionPlaces.contains(jsonArray.get(i))) {
                      connectedToPlace = true;
                      break;
                  }
              }
          } catch (JSONException jsone) {
              Log.e(TAG, "JSONException while checking placeIds");
              jsone.printStackTrace();
          }
          catch (Exception e) {
              e.printStackTrace();
          }
      }
      return connectedToPlace;
  }

/**
 * Accepts only the UTC pattern with milliseconds and a literal Z, the same pattern AnalyticsEvent
 * writes. Null, empty or unparsable input yields null, and a null start or end then makes isActive
 * false.
 */
private Date dateFromString(String dateAsString) {
	  
	  Date date = null;
	  
	  if (dateAsString != null && dateAsString.length() != 0) {
	      SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	      parser.setTimeZone(TimeZone.getTimeZone("UTC"));
		  try {
			date = parser.parse(dateAsString);
		  } catch (ParseException e) {
			Log.w(TAG, "Parse Error while converting Date from String sent by server.");
		  }
	  }
	  return date;
  }

  @Override
  public boolean equals(Object obj) {
    //compare two campaigns - if the ids are the same
    if (!(obj instanceof Campaign)) {
      return false;
    } else {
      // Compares ids only, in line with hashCode, which also depends on the id alone.
      return ((Campaign) obj).id.equals(this.id);
    }
  }

  @Override
  public int hashCode() {
    return 109399 + id.hashCode();
  }

  @Override
  public String toString() {
    return new StringBuilder().append("[").append("Campaign").append(":")
        .append(" [").append("id").append(" : ").append(getId()).append("]").append(", [")
        .append("title").append(" : ").append(getTitle()).append("]").append("]").toString();
  }

  public Double getTriggerDistance() {
    return triggerDistance;
  }
}
