/*
 * Stores beacon sighting sessions in a local SQLite table until they are uploaded. track either
 * extends the beacon's open session or inserts a new one. An uploader then reads the pending
 * sessions up to a time with sessionsToUpload and stamps the same rows with markUploaded, so those
 * two calls must be given the same upTo.
 */
package com.radiusnetworks.statuskit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.radiusnetworks.statuskit.db.BeaconSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the sessions in SQLite: one open session per beacon, its last sighting moved on by every
 * ranging until it is uploaded.
 */
final class DatabaseSessionStore implements SessionStore {
    private static final String TABLE = "beacon_sessions";
    /**
     * The read and the mark share this condition, so both pick the same rows: not yet uploaded and
     * last seen at or before upTo. Example: with upTo at 1000 ms, a session last seen at 900 is
     * read and marked, while one last seen at 1200 is skipped and stays open.
     */
    private static final String PENDING_UP_TO = "uploaded_at IS NULL AND last_seen_at <= ?";

    private final SQLiteOpenHelper helper;
    /**
     * Written into a session only when it is inserted; later sightings never change it.
     */
    private final Integer teamId;

    DatabaseSessionStore(Context context, Integer teamId) {
        this.teamId = teamId;
        this.helper = new SQLiteOpenHelper(context.getApplicationContext(), "statuskit", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, id1 TEXT, id2 TEXT, id3 TEXT,"
                        + " first_seen_at INTEGER, last_seen_at INTEGER, rssi INTEGER, distance REAL,"
                        + " team_id INTEGER, uploaded_at INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    public void track(TrackableBeacon beacon, Calendar rangedAt) {
        ContentValues seen = new ContentValues();
        seen.put("last_seen_at", rangedAt.getTimeInMillis());
        seen.put("rssi", beacon.getRssi());
        seen.put("distance", beacon.getDistance());
        String[] identifiers = {beacon.getId1(), beacon.getId2(), beacon.getId3()};
        SQLiteDatabase db = helper.getWritableDatabase();
        // The update moves last_seen_at, rssi and distance of the beacon's open session. Only when
        // no row matched does the insert start a session, with first_seen_at set to this sighting.
        // Once a session is uploaded it no longer matches, so the next sighting starts a new
        // session.
        if (db.update(TABLE, seen, "uploaded_at IS NULL AND id1 = ? AND id2 = ? AND id3 = ?", identifiers) == 0) {
            seen.put("id1", beacon.getId1());
            seen.put("id2", beacon.getId2());
            seen.put("id3", beacon.getId3());
            seen.put("first_seen_at", rangedAt.getTimeInMillis());
            seen.put("team_id", teamId);
            db.insert(TABLE, null, seen);
        }
    }

    @Override
    public Iterator<BeaconSession> sessionsToUpload(Calendar upTo) {
        List<BeaconSession> sessions = new ArrayList<BeaconSession>();
        // Rows come ordered by first sighting. They are copied into a list and the cursor is
        // closed before returning, so the iterator needs no open cursor.
        Cursor cursor = helper.getReadableDatabase().query(TABLE,
                new String[]{"id1", "id2", "id3", "first_seen_at", "last_seen_at", "rssi", "distance", "team_id"},
                PENDING_UP_TO, new String[]{String.valueOf(upTo.getTimeInMillis())}, null, null, "first_seen_at");
        try {
            while (cursor.moveToNext()) {
                sessions.add(new BeaconSession(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getLong(4), cursor.getInt(5), cursor.getDouble(6),
                        cursor.isNull(7) ? null : cursor.getInt(7)));
            }
        } finally {
            cursor.close();
        }
        return sessions.iterator();
    }

    @Override
    public void markUploaded(Calendar upTo) {
        ContentValues uploaded = new ContentValues();
        uploaded.put("uploaded_at", upTo.getTimeInMillis());
        // If a sighting after upTo lands between the read and this update, that row no longer
        // matches, so it stays pending and is read again by the next upload.
        helper.getWritableDatabase().update(TABLE, uploaded, PENDING_UP_TO, new String[]{String.valueOf(upTo.getTimeInMillis())});
    }
}
