/*
 * Persists the campaign kit state held by CampaignKitManager in app-private storage and restores
 * it on load. Saving streams one JSON object to campaign_kit.dat through CampaignKitJsonWriter.
 * That object holds four arrays: triggered ids, campaigns, contents and places. Loading first
 * tries two Java-serialized files; if the campaign map from them loads, both go to the manager and
 * the files are deleted. Otherwise CampaignKitJsonReader parses the JSON file and hands campaigns
 * and triggered ids to a CampaignKitDataStore callback, which rebuilds the manager's map and
 * triggered list. Load and save both lock on the single repository instance.
 */
package com.radiusnetworks.campaignkit;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app Context used to open, create and delete the storage files, all of which live in
 * the app's private files directory.
 */
class CampaignKitRepository {

    /**
     * Reads the whole stream into one string, parses it as a JSON object and rebuilds domain
     * objects from it. A reader is single use: readIn closes the stream after the first read, so
     * each load needs a new reader.
     */
    static final class CampaignKitJsonReader {

        private static final String TAG = "CampaignKitJsonWriter";

        /**
         * Fallback buffer capacity, used only when available() throws; it sizes the StringBuffer
         * and does not limit how much is read.
         */
        private static final int EMPTY_KIT_CAPACITY = 67;

        private final BufferedReader in;

        /**
         * Byte count reported by available() at construction, used only as the starting capacity
         * of the read buffer; the buffer grows past it when the stream holds more.
         */
        private final int initialBlockEstimate;

        /**
         * Fails fast on a null stream, and decodes the bytes as UTF-8 so the text reads back the
         * same way the writer encoded it.
         */
        CampaignKitJsonReader( InputStream inputStream )
                throws UnsupportedEncodingException {

            if ( inputStream == null ) {
                throw new NullPointerException( "Missing input stream." );
            }

            int estimate;
            try {
                // available() may report fewer bytes than the stream holds, or zero; that only
                // costs buffer regrowth, never truncation.
                estimate = inputStream.available();
            }
            catch ( IOException ignored ) {
                Log.i( TAG,
                       "Unable to read initial input stream length. Using empty kit default." );
                estimate = EMPTY_KIT_CAPACITY;
            }
            initialBlockEstimate = estimate;

            in = new BufferedReader( new InputStreamReader( inputStream, UTF8 ) );
        }

        /**
         * Consumes and closes the stream, then calls store.setCampaigns at most once. Empty input,
         * or an object with no keys, leaves the store untouched, so the manager keeps whatever it
         * already had. Malformed JSON becomes a ReadFailure carrying the JSONException.
         */
        public void read( CampaignKitDataStore store ) throws ReadFailure {

            if ( store == null ) {
                throw new NullPointerException( "Missing data store." );
            }

            JSONObject data;
            try {
                data = readJSONObject();
            }
            catch ( JSONException e ) {
                throw new ReadFailure( "Unable to process stored JSON", e );
            }

            if ( ( data == null ) || ( data.length() == 0 ) ) {
                Log.i( TAG, "No campaign kit data stored on disk." );
            }
            else {
                // The store receives campaigns and triggered ids in one call, so it can match each
                // id to a campaign object.
                store.setCampaigns( extractCampaigns( data ), extractTriggeredIds( data ) );
            }
        }

        /**
         * Rebuilds campaigns in three passes: places, then contents, then campaigns. The first two
         * lists are built first because Campaign.fromAttributes receives them to resolve the
         * references a stored campaign holds. A place or campaign that fails to build is logged
         * and skipped, so one bad entry does not drop the rest.
         */
        private Collection<Campaign> extractCampaigns( JSONObject data ) {

            ArrayList<Campaign> campaigns = new ArrayList<Campaign>();

            final JSONArray storedCampaigns = extractJSONArray( data,
                                                                LocalCampaignKitJsonKeys.CAMPAIGNS );
            // Without a campaigns array there is nothing to attach places or contents to, so
            // neither is read and the result is an empty list.
            if ( storedCampaigns == null ) {
                Log.w( TAG, "Unable to create campaigns from storage." );
            }
            else {

                //  the following contains the places campaigns were seen on disk...
                final JSONArray storedPlaces = extractJSONArray( data,
                                                                 LocalCampaignKitJsonKeys.PLACES );
                final ArrayList<Place> places = new ArrayList<Place>();
                if ( storedPlaces != null ) {
                    for ( int i = 0, len = storedPlaces.length(); i < len; ++i ) {

                        // optJSONObject yields null for an entry that is not an object, and that
                        // null is passed on as is; any exception from building the place is caught
                        // and logged below.
                        final JSONObject place = storedPlaces.optJSONObject( i );
                        try {
                            //  ... but are only used for extracting the place *data*...
                            places.add( Place.fromAttributes( place ) );
                        }
                        catch ( Exception e ) {
                            Log.w( TAG,
                                   "Failed generating place from local storage: " + place, e );
                        }
                    }
                }

                final JSONArray storedContents = extractJSONArray( data,
                                                                   LocalCampaignKitJsonKeys.CONTENTS );

                final ArrayList<Content> contents = new ArrayList<Content>();
                for ( int i = 0, len = storedContents.length(); i < len; ++i ) {
                    //  contents are just retained as possible campaign content...
                    contents.add( new Content( storedContents.optJSONObject( i ) ) );
                }

                // Each index is handled on its own, so a JSONException from one entry, such as a
                // non-object at that index, skips only that campaign.
                for ( int i = 0, len = storedCampaigns.length(); i < len; ++i ) {
                    try {
                        //  campaigns reference places and contents via ids, so satisfy those
                        //  references using whatever was read off disk
                        campaigns.add( Campaign.fromAttributes( storedCampaigns.getJSONObject( i ),
                                                                contents,
                                                                places ) );
                    }
                    catch ( JSONException e ) {
                        Log.w( TAG,
                               "Failed generating campaign from local storage: " +
                               storedCampaigns.opt( i ),
                               e );
                    }

                }
            }

            return campaigns;
        }

        /**
         * Returns null in three cases: the key is absent, its value is JSON null, or it holds
         * something other than an array (getJSONArray throws). Callers treat null as nothing
         * stored.
         */
        private static JSONArray extractJSONArray( JSONObject data, String key ) {

            final JSONArray array;
            if ( data.isNull( key ) ) {
                Log.w( TAG, "No \"" + key + "\" stored." );
                array = null;
            }
            else {
                JSONArray found = null;
                try {
                    found = data.getJSONArray( key );
                }
                catch ( JSONException e ) {
                    Log.w( TAG, "Failed extracting \"" + key + "\" from local store.", e );
                }
                array = found;
            }
            return array;
        }

        /**
         * Triggered ids are kept in stored order as text; optString turns a numeric entry such as
         * 12 into "12". A missing array gives an empty list.
         */
        private Collection<String> extractTriggeredIds( JSONObject data ) {

            final ArrayList<String> triggeredIds = new ArrayList<String>();

            final JSONArray storedIds = extractJSONArray( data,
                                                          LocalCampaignKitJsonKeys.TRIGGERED_IDS );
            if ( storedIds != null ) {
                for ( int i = 0, len = storedIds.length(); i < len; ++i ) {
                    triggeredIds.add( storedIds.optString( i ) );
                }
            }

            return triggeredIds;
        }

        /**
         * Joins every line with its terminator dropped; JSON never needs whitespace between
         * tokens, so a pretty-printed file still parses. An IOException part way through returns
         * the text read so far, which then usually fails to parse and surfaces as a ReadFailure.
         * The reader is closed in every case.
         */
        private String readIn() {

            final StringBuffer inputBuffer = new StringBuffer( initialBlockEstimate );
            try {
                String read;
                while ( ( read = in.readLine() ) != null ) {
                    inputBuffer.append( read );
                }
            }
            catch ( IOException e ) {
                Log.w( TAG, "Error reading campaign kit storage input stream", e );
            }
            finally {
                if ( in != null ) {
                    try {
                        in.close();
                    }
                    catch ( IOException e2 ) {
                        Log.e( TAG, "Unable to close campaign kit storage input stream", e2 );
                    }
                }
            }

            return inputBuffer.toString();
        }

        /**
         * Empty text yields null rather than an exception, and read treats that the same as an
         * object with no keys.
         */
        private JSONObject readJSONObject() throws JSONException {

            JSONObject data = null;
            final String rawJson = readIn();

            if ( ( rawJson != null ) && ( rawJson.length() != 0 ) ) {
                data = new JSONObject( rawJson );
            }

            return data;
        }

        /**
         * Checked wrapper so callers catch one type for any parse failure; the cause keeps the
         * underlying exception.
         */
        static class ReadFailure extends Exception {

            ReadFailure( String detailMessage, Throwable throwable ) {

                super( detailMessage, throwable );
            }

            ReadFailure( Throwable throwable ) {

                super( throwable );
            }

        }

    }

    /**
     * Streams one JSON object by hand, key by key, while each array value is built in memory with
     * org.json. Each instance writes one object and closes its stream in write, so it is single
     * use.
     */
    static final class CampaignKitJsonWriter {

        private static final String TAG = "CampaignKitJsonWriter";

        private static final String BEGIN_OBJECT_TOKEN = "{";

        private static final String NAME_SEPARATOR_TOKEN = ":";

        private static final String NAME_QUOTE = "\"";

        private static final String NEXT_NAME_SEPARATOR_TOKEN = ",";

        private static final String END_OBJECT_TOKEN = "}";

        /**
         * Substituted for any section whose JSON cannot be built, so the file stays a valid object
         * and the reader sees an empty array under that key.
         */
        private static final String EMPTY_LIST_JSON = "[]";

        private final BufferedWriter out;

        /**
         * True once a name has been written inside the current object, telling writeName to emit a
         * comma first; writeBeginObject resets it.
         */
        private boolean priorValue;

        CampaignKitJsonWriter( OutputStream outputStream )
                throws UnsupportedEncodingException {

            if ( outputStream == null ) {
                throw new NullPointerException( "Missing output stream." );
            }

            out = new BufferedWriter( new OutputStreamWriter( outputStream, UTF8 ) );

            priorValue = false;
        }

        /**
         * Writes the keys in a fixed order, building each value before writing it; for one
         * triggered campaign "a" the output starts {"triggered_campaigns":["a"],"campaigns":[. A
         * failure building one section is logged inside that section's helper and does not stop
         * the others. The stream is closed in every case. Because the writer is buffered, a disk
         * error may first appear at close. A close failure throws a WriteFailure, and that one
         * replaces any WriteFailure already thrown from the try block.
         */
        public void write( Collection<Campaign> cache, Collection<Campaign> triggered )
                throws WriteFailure {

            // Both collections are required; pass empty collections to store nothing.
            if ( ( cache == null ) || ( triggered == null ) ) {
                throw new NullPointerException();
            }

            try {

                //  begin {

                //  write the triggered list
                //      "triggered_campaigns":[...],
                //      "campaigns":[...],
                //      "contents":[...],
                //      "places":[...]

                writeBeginObject();
                writeName( LocalCampaignKitJsonKeys.TRIGGERED_IDS );
                writeValue( triggeredJson( triggered ) );

                writeName( LocalCampaignKitJsonKeys.CAMPAIGNS );
                writeValue( campaignsJson( cache ) );

                writeName( LocalCampaignKitJsonKeys.CONTENTS );
                writeValue( contentsJson( cache ) );

                writeName( LocalCampaignKitJsonKeys.PLACES );
                writeValue( placesJson( cache ) );

                writeEndObject();

            }
            catch ( IOException e ) {

                throw new WriteFailure( "Unable to persist Campaign cache.", e );
            }
            finally {

                try {
                    out.close();
                }
                catch ( IOException e ) {
                    Log.e( TAG, "Failed closing campaign kit output stream!", e );
                    throw new WriteFailure( "Unable to close campaign kit stream.", e );
                }
            }

        }

        /**
         * Campaigns come out sorted by id through toJson; any exception while building them falls
         * back to an empty array.
         */
        private String campaignsJson( Collection<Campaign> cache ) {

            String campaignsJSON;
            try {
                campaignsJSON = asJson( toJson( cache ) );
            }
            catch ( Exception e ) {
                Log.w( TAG, "Failed creating campaign JSON", e );
                campaignsJSON = EMPTY_LIST_JSON;
            }

            return campaignsJSON;
        }

        /**
         * Content objects can be shared between campaigns, so each is saved once here and
         * campaigns store only the content id.
         */
        private String contentsJson( Collection<Campaign> cache ) {

            String contentsJSON;
            try {
                contentsJSON = asJson( extractContents( cache ) );
            }
            catch ( Exception e ) {
                Log.w( TAG, "Failed creating contents JSON", e );
                contentsJSON = EMPTY_LIST_JSON;
            }

            return contentsJSON;
        }

        /**
         * Only the place each campaign was found at is saved here; campaigns keep their other
         * place references in their own "places" array.
         */
        private String placesJson( Collection<Campaign> cache ) {

            String json;
            try {
                json = asJson( extractPlaces( cache ) );
            }
            catch ( Exception e ) {
                Log.w( TAG, "Failed creating places campaigns were seen at", e );
                json = EMPTY_LIST_JSON;
            }

            return json;
        }

        /**
         * Only the ids of triggered campaigns are stored; the reader maps them back to campaign
         * objects read from the same file.
         */
        private String triggeredJson( Collection<Campaign> triggered ) {

            String json;
            try {
                json = asJson( extractIds( triggered ) );
            }
            catch ( Exception e ) {
                Log.w( TAG, "Failed creating triggered campaign JSON", e );
                json = EMPTY_LIST_JSON;
            }

            return json;
        }

        private void writeBeginObject() throws IOException {

            out.write( BEGIN_OBJECT_TOKEN );

            priorValue = false;
        }

        private void writeEndObject() throws IOException {

            out.write( END_OBJECT_TOKEN );
        }

        /**
         * Writes "name": with a leading comma after the first name. Names are written without JSON
         * escaping, so only plain keys such as those in LocalCampaignKitJsonKeys may be passed.
         */
        private void writeName( String name ) throws IOException {

            if ( priorValue ) {
                out.write( NEXT_NAME_SEPARATOR_TOKEN );
            }

            out.write( NAME_QUOTE );
            out.write( name );
            out.write( NAME_QUOTE );
            out.write( NAME_SEPARATOR_TOKEN );

            priorValue = true;
        }

        /**
         * Writes already serialized JSON verbatim; callers must pass one complete JSON value.
         */
        private void writeValue( String json ) throws IOException {

            out.write( json );

        }

        /**
         * Produces the campaign objects that the reader later passes to Campaign.fromAttributes.
         * Dates are saved as epoch milliseconds from Date.getTime(). Optional start, end, trigger
         * distance and content are left out when null rather than written as JSON null. Content is
         * stored by id, and the full object goes into the separate contents array. A JSONException
         * here, such as put rejecting a non-finite number, makes toJson skip the campaign.
         */
        private JSONObject asJson( Campaign campaign ) throws JSONException {

            final JSONObject serializedCampaign = new JSONObject();

            serializedCampaign.put( "id", campaign.getId() );

            if ( campaign.getStartAt() != null ) {
                serializedCampaign.put( "start_at", campaign.getStartAt().getTime() );
            }
            if ( campaign.getEndAt() != null ) {
                serializedCampaign.put( "end_at", campaign.getEndAt().getTime() );
            }
            serializedCampaign.put( "foreground_only", campaign.isForegroundOnly() );
            serializedCampaign.put( "min_recur_secs", campaign.getMinRecurSecs() );
            if ( campaign.getTriggerDistance() != null ) {
                serializedCampaign.put( "trigger_distance",
                                        campaign.getTriggerDistance().doubleValue() );
            }

            serializedCampaign.put( "viewed", campaign.isViewed() );
            serializedCampaign.put( "fulfilled", campaign.isFulfilled() );

            serializedCampaign.put( "view_count", campaign.getViewCount() );
            serializedCampaign.put( "detected_at", campaign.getDetectedAt() );

            // The "place" key is written only for found campaigns, and carries just the id of
            // foundAt().
            if ( campaign.isFound() ) {
                //  found campaigns only...
                serializedCampaign.put( "place", campaign.foundAt().getId() );
            }
            serializedCampaign.put( "places", new JSONArray( campaign.getPlaces() ) );

            if ( campaign.getContent() != null ) {
                serializedCampaign.put( "content", campaign.getContent().getId() );
            }

            serializedCampaign.put( "fulfillment_places",
                                    new JSONArray( campaign.getRedemptionPlaces() ) );

            return serializedCampaign;
        }

        /**
         * Overload chosen for Collection arguments: JSONArray wraps each element, so a collection
         * of strings becomes ["a","b"] and a collection of JSONObject becomes an array of objects.
         */
        private <E> String asJson( Collection<E> valueList ) {
            return new JSONArray( valueList ).toString();
        }

        /**
         * The id is required: failing to put it throws IllegalStateException, and extractContents
         * then drops the whole content. A failure in the later fields only truncates the object,
         * which keeps the fields already put.
         */
        private JSONObject asJson( Content content ) throws IllegalStateException {

            final JSONObject serializedContent = new JSONObject();

            try {
                serializedContent.put( "id", content.getId() );
            }
            catch ( JSONException e ) {
                throw new IllegalStateException( "Missing id for content: " + content, e );
            }

            // Everything below there is not considered *critical*
            // If it fails creation, just log it...
            try {
                serializedContent.put( "alert_title", content.getTitle() );
                serializedContent.put( "alert_message", content.getMessage() );
                serializedContent.put( "body", content.getBody() );

                // A missing attributes map is saved as an empty object so the key is always
                // present.
                if ( content.getAttributes() == null ) {
                    serializedContent.put( "attributes", new JSONObject() );
                }
                else {
                    serializedContent.put( "attributes", new JSONObject( content.getAttributes() ) );
                }
            }
            catch ( JSONException e ) {
                Log.w( TAG, "Failed creating JSON for content: " + content, e );
            }

            return serializedContent;
        }

        /**
         * Id and type are both required, and a failure on either drops the place. Name, region,
         * distance, rssi and attributes are best effort; a failure there keeps the fields already
         * put.
         */
        private JSONObject asJson( Place place ) throws IllegalStateException {

            final JSONObject serializedPlace = new JSONObject();

            try {
                serializedPlace.put( "id", place.getId() );
            }
            catch ( JSONException e ) {
                throw new IllegalStateException( "Missing id for place: " + place, e );
            }

            try {
                serializedPlace.put( "type", place.getPlaceType() );
            }
            catch ( JSONException e ) {
                throw new IllegalStateException( "Bad type for place: " + place, e );
            }

            // Everything below there is not considered *critical*
            // If it fails creation, just log it...
            try {
                serializedPlace.put( "name", place.getName() );
                serializedPlace.put( "region", place.getRegionString() );
                serializedPlace.put( "distance", place.getDistance() );
                serializedPlace.put( "rssi", place.getRssi() );
                serializedPlace.put( "attributes", new JSONObject( place.getAttributes() ) );
            }
            catch ( JSONException e ) {
                Log.w( TAG, "Failed creating JSON for place: " + place, e );
            }

            return serializedPlace;
        }

        /**
         * Deduplicates by content id with a TreeSet. If two campaigns reference contents with the
         * same id, only the first one met is kept, since TreeSet.add ignores an element that
         * compares equal. The result is sorted by id: contents c2, c1, c2 give [c1, c2]. The
         * comparator needs every content id to be non-null.
         */
        private Collection<JSONObject> extractContents( Collection<Campaign> cache ) {

            final TreeSet<Content> contents = new TreeSet<Content>( new Comparator<Content>() {
                public int compare( Content c1, Content c2 ) {
                    return c1.getId().compareTo( c2.getId() );
                }
            } );

            for ( Campaign campaign : cache ) {
                final Content content = campaign.getContent();
                if ( content != null ) {
                    contents.add( content );
                }
            }

            final Collection<JSONObject> serialized = new ArrayList<JSONObject>( contents.size() );
            for ( Content content : contents ) {
                try {
                    serialized.add( asJson( content ) );
                }
                catch ( IllegalStateException e ) {
                    Log.w( TAG, "Failed creating JSON for content: " + content, e );
                }
            }

            return serialized;
        }

        /**
         * Sorted and deduplicated, so a campaign triggered twice stores its id once.
         */
        private TreeSet<String> extractIds( Collection<Campaign> cache ) {

            final TreeSet<String> ids = new TreeSet<String>();

            for ( Campaign campaign : cache ) {
                ids.add( campaign.getId() );
            }

            return ids;
        }

        /**
         * Same id-based deduplication and ordering as extractContents, applied to the place each
         * campaign was found at; campaigns where foundAt() is null contribute nothing.
         */
        private Collection<JSONObject> extractPlaces( Collection<Campaign> cache ) {

            final TreeSet<Place> places = new TreeSet<Place>( new Comparator<Place>() {
                public int compare( Place p1, Place p2 ) {
                    return p1.getId().compareTo( p2.getId() );
                }
            } );

            for ( Campaign campaign : cache ) {
                final Place place = campaign.foundAt();
                if ( place != null ) {
                    places.add( place );
                }
            }

            final Collection<JSONObject> serialized = new ArrayList<JSONObject>( places.size() );
            for ( Place place : places ) {
                try {
                    serialized.add( asJson( place ) );
                }
                catch ( IllegalStateException e ) {
                    Log.w( TAG, "Failed creating JSON for place: " + place, e );
                }
            }

            return serialized;
        }

        /**
         * Orders serialized campaigns by their "id" value. Two campaigns with equal ids compare as
         * equal, so only the first is written; a campaign whose serialization throws JSONException
         * is logged and left out.
         */
        private TreeSet<JSONObject> toJson( Collection<Campaign> cache ) {

            final TreeSet<JSONObject> orderedCampaigns =
                    new TreeSet<JSONObject>( new Comparator<JSONObject>() {
                        public int compare( JSONObject lhs, JSONObject rhs ) {

                            return lhs.optString( "id" ).compareTo( rhs.optString( "id" ) );
                        }
                    } );

            for ( Campaign campaign : cache ) {
                try {
                    orderedCampaigns.add( asJson( campaign ) );
                }
                catch ( JSONException e ) {
                    Log.w( TAG, "Failed creating JSON for campaign: " + campaign, e );
                }
            }

            return orderedCampaigns;

        }

        /**
         * Checked failure for write; the cause is the IOException from writing or closing.
         */
        static class WriteFailure extends Exception {

            WriteFailure( String detailMessage, Throwable throwable ) {
                super( detailMessage, throwable );
            }

            WriteFailure( Throwable throwable ) {
                super( throwable );
            }

        }

    }

    /**
     * Receives what the reader decoded. The reader hands it a freshly built list of ids that
     * implementations may consume.
     */
    interface CampaignKitDataStore {

        void setCampaigns( Collection<Campaign> campaigns, Collection<String> triggeredCampaignIds );

    }

    /**
     * Names of the Java-serialized files that loadAll reads before the JSON file; both are deleted
     * after a successful load from them.
     */
    static final String CAMPAIGN_FILENAME = "campaign_data";

    static final String TRIGGERED_LIST_FILENAME = "triggered_list_data";

    private static final String UTF8 = "UTF-8";

    /**
     * Appears only in error messages; the streams themselves are opened with UTF8.
     */
    private static final String FILE_ENCODING = UTF8;

    private static final String TAG = "CampaignKitRepository";

    /**
     * The JSON file written by saveAll and read by readJson.
     */
    private static final String CAMPAIGN_KIT_FILENAME = "campaign_kit.dat";

    private static final String CREATE_FILE_ERROR_MESSAGE =
            "Could not create file (" + CAMPAIGN_KIT_FILENAME + ") for storage";

    private static final String BAD_ENCODING_ERROR_MESSAGE =
            "IO failed for file (" +
            CAMPAIGN_KIT_FILENAME +
            ") due to unsupported encoding (" +
            FILE_ENCODING +
            ")";

    private static final String GENERAL_READ_ERROR_MESSAGE =
            "Failed reading from file (" + CAMPAIGN_KIT_FILENAME + ")";

    private static final String GENERAL_WRITE_ERROR_MESSAGE =
            "Failed writing to file (" + CAMPAIGN_KIT_FILENAME + ")";

    /**
     * Lazily created single instance; the Context passed on the first call is the one kept for all
     * later calls.
     */
    private static CampaignKitRepository _instance = null;

    private Context _context;

    // Static method returns singleton instance
    public static CampaignKitRepository getInstance( Context context ) {

        // Later calls return the same instance and ignore their context argument.
        if ( _instance == null ) {
            _instance = new CampaignKitRepository( context );
        }

        return _instance;
    }

    private CampaignKitRepository( Context context ) {
        Log.d( "Repository", "initializing repository" );
        this._context = context;
    }

    /**
     * Restores manager state, and does nothing when no manager instance exists. The serialized
     * campaign map takes precedence. When it loads, the triggered list comes from its own file, or
     * is null if that fails. Both files are then deleted, so later loads read the JSON file
     * instead. The JSON file is read only when the map cannot be loaded.
     */
    protected void loadAll() {

        final CampaignKitManager ckManager = CampaignKitManager.getInstance();
        if ( ckManager != null ) {

            // Locking on the repository keeps a load from reading the JSON file while saveAll is
            // rewriting it.
            synchronized ( this ) {

                final HashMap<String, Campaign> campaigns = loadCampaignsFromFile();
                if ( campaigns == null ) {
                    readJson( ckManager );
                }
                else {
                    ckManager.setCampaignMap( campaigns );
                    ckManager.setTriggeredCampaigns( loadTriggeredCampaignsFromFile() );

                    clearAllFiles();
                }
            }
        }
    }

    /**
     * Rewrites campaign_kit.dat from the manager's active and triggered campaigns; MODE_PRIVATE
     * replaces any previous content. Failures are logged and not rethrown.
     */
    protected void saveAll() {

        final CampaignKitManager ckManager = CampaignKitManager.getInstance();
        if ( ckManager != null ) {

            try {

                synchronized ( this ) {
                    final CampaignKitJsonWriter campaignKitStorage =
                            new CampaignKitJsonWriter( _context.openFileOutput( CAMPAIGN_KIT_FILENAME,
                                                                                Context.MODE_PRIVATE ) );
                    // Triggered campaigns are saved only as ids. On load, an id is restored only
                    // if a campaign with that id is among the saved active campaigns.
                    campaignKitStorage.write( ckManager.getActiveCampaigns(),
                                              ckManager.getTriggeredCampaigns() );
                }
            }
            catch ( UnsupportedEncodingException e ) {
                Log.e( TAG, BAD_ENCODING_ERROR_MESSAGE, e );
            }
            catch ( FileNotFoundException e ) {
                Log.e( TAG, CREATE_FILE_ERROR_MESSAGE, e );
            }
            catch ( CampaignKitJsonWriter.WriteFailure e ) {
                Log.e( TAG, GENERAL_WRITE_ERROR_MESSAGE, e );
            }
        }
    }

    /**
     * Rebuilds the manager's id map and triggered list from what the reader decoded. A triggered
     * id counts only if a campaign with that id was read, and each id is removed from the list
     * once matched. With campaigns a, b and triggered ids [b, x], the triggered list becomes [b]
     * and x is dropped. The triggered list follows campaign order, not stored id order.
     */
    private CampaignKitDataStore newDataStore( final CampaignKitManager manager ) {

        return new CampaignKitDataStore() {
            public void setCampaigns( Collection<Campaign> campaigns,
                                      Collection<String> triggeredCampaignIds ) {

                final HashMap<String, Campaign> campaignsMap =
                        new HashMap<String, Campaign>( campaigns.size() );

                final ArrayList<Campaign> triggeredCampaigns =
                        new ArrayList<Campaign>( triggeredCampaignIds.size() );
                for ( Campaign campaign : campaigns ) {
                    final String cid = campaign.getId();
                    // A later campaign with the same id replaces an earlier one in the map, while
                    // the consumed triggered id keeps the first one in the triggered list.
                    campaignsMap.put( cid, campaign );

                    if ( triggeredCampaignIds.remove( cid ) ) {
                        triggeredCampaigns.add( campaign );
                    }
                }

                manager.setCampaignMap( campaignsMap );
                manager.setTriggeredCampaigns( triggeredCampaigns );
            }
        };

    }

    /**
     * A missing file is expected, such as before the first save, and leaves the manager untouched;
     * unreadable JSON is logged and also leaves it untouched.
     */
    private void readJson( CampaignKitManager ckManager ) {

        try {

            // The reader takes over this stream and closes it once it has been read.
            final InputStream in = _context.openFileInput( CAMPAIGN_KIT_FILENAME );
            final CampaignKitJsonReader reader = new CampaignKitJsonReader( in );

            reader.read( newDataStore( ckManager ) );

        }
        catch ( UnsupportedEncodingException e ) {
            Log.e( TAG, BAD_ENCODING_ERROR_MESSAGE, e );
        }
        catch ( FileNotFoundException ignored ) {
            // not exactly an error: happens.
        }
        catch ( CampaignKitJsonReader.ReadFailure e ) {
            Log.e( TAG, GENERAL_READ_ERROR_MESSAGE, e );
        }

    }

    /**
     * Returns null for a missing file, a failed read or a class that cannot be resolved; loadAll
     * takes null as the signal to read the JSON file. The cast checks only the HashMap type, not
     * its key and value types.
     */
    @SuppressWarnings("unchecked") protected HashMap<String, Campaign> loadCampaignsFromFile() {

        try ( final FileInputStream fis = _context.openFileInput( CAMPAIGN_FILENAME );
              final ObjectInputStream ois = new ObjectInputStream( fis ) ) {

            return (HashMap<String, Campaign>) ois.readObject();
        }
        catch ( ClassNotFoundException e ) {
            Log.e( TAG, "Serialization failed finding expected class", e );
        }
        catch ( FileNotFoundException e ) {
            // not exactly an error: happens.
        }
        catch ( IOException e ) {
            Log.e( TAG, "Loading campaigns failed", e );
        }

        return null;
    }

    /**
     * Same contract as loadCampaignsFromFile; loadAll passes a null result to the manager as is.
     */
    @SuppressWarnings("unchecked") protected ArrayList<Campaign> loadTriggeredCampaignsFromFile() {
        try ( final FileInputStream fis = _context.openFileInput( TRIGGERED_LIST_FILENAME );
              final ObjectInputStream ois = new ObjectInputStream( fis ) ) {

            return (ArrayList<Campaign>) ois.readObject();
        }
        catch ( ClassNotFoundException e ) {
            Log.e( TAG, "Serialization failed finding expected class", e );
        }
        catch ( FileNotFoundException e ) {
            // not exactly an error: happens.
        }
        catch ( IOException e ) {
            Log.e( TAG, "Loading triggered campaigns failed", e );
        }


        return null;
    }

    /**
     * Context.deleteFile returns false for an absent file rather than throwing, so calling this
     * when the files are already gone is harmless.
     */
    protected void clearAllFiles() {
        try {
            _context.deleteFile( CAMPAIGN_FILENAME );
            _context.deleteFile( TRIGGERED_LIST_FILENAME );
        }
        catch ( Exception e ) {
            Log.e( TAG, "Failed deleting old files", e );
        }
    }

    /**
     * Top-level keys shared by writer and reader; changing one means files written with the old
     * key are no longer read under it.
     */
    static final class LocalCampaignKitJsonKeys {

        static final String TRIGGERED_IDS = "triggered_campaigns";
        static final String CAMPAIGNS = "campaigns";
        static final String CONTENTS = "contents";
        static final String PLACES = "places";

    }

}
