/*
 * Maps BeaconSession objects to the BEACON_SESSION SQLite table for greenDAO. Properties fixes
 * each field's ordinal, which is at once its column position and cursor offset; its bind index is
 * the ordinal plus one. createTable, bindValues and both readEntity methods must keep that same
 * order. Dates are stored as epoch milliseconds, and every column is nullable. The region query
 * serves RegionSession's beaconSessionList and selects rows by REGION_SESSION_ID.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "BEACON_SESSION".
 */
public class BeaconSessionDao extends AbstractDao<BeaconSession, Long> {

    public static final String TABLENAME = "BEACON_SESSION";

    /**
     * Properties of entity BeaconSession.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary key property, mapped to the _id column rather than ID.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FirstDetectedAt = new Property(1, java.util.Date.class, "firstDetectedAt", false, "FIRST_DETECTED_AT");
        public final static Property LastDetectedAt = new Property(2, java.util.Date.class, "lastDetectedAt", false, "LAST_DETECTED_AT");
        public final static Property UploadedAt = new Property(3, java.util.Date.class, "uploadedAt", false, "UPLOADED_AT");
        public final static Property BeaconUUID = new Property(4, String.class, "beaconUUID", false, "BEACON_UUID");
        public final static Property BeaconMajor = new Property(5, Integer.class, "beaconMajor", false, "BEACON_MAJOR");
        public final static Property BeaconMinor = new Property(6, Integer.class, "beaconMinor", false, "BEACON_MINOR");
        public final static Property RegionSessionId = new Property(7, Long.class, "regionSessionId", false, "REGION_SESSION_ID");
    };

    /**
     * Built once on first use and then reused. It is guarded by this DAO's monitor.
     */
    private Query<BeaconSession> regionSession_BeaconSessionListQuery;

    public BeaconSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists.
        // DaoMaster.OpenHelper passes false on a fresh database.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY aliases SQLite's rowid, so inserting with a null id assigns the
        // next row id. REGION_SESSION_ID is a plain integer with no foreign key constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"BEACON_SESSION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"FIRST_DETECTED_AT\" INTEGER," + // 1: firstDetectedAt
                "\"LAST_DETECTED_AT\" INTEGER," + // 2: lastDetectedAt
                "\"UPLOADED_AT\" INTEGER," + // 3: uploadedAt
                "\"BEACON_UUID\" TEXT," + // 4: beaconUUID
                "\"BEACON_MAJOR\" INTEGER," + // 5: beaconMajor
                "\"BEACON_MINOR\" INTEGER," + // 6: beaconMinor
                "\"REGION_SESSION_ID\" INTEGER);"); // 7: regionSessionId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists avoids an error when the table was never created. DevOpenHelper's upgrade
        // passes true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BEACON_SESSION\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BeaconSession entity) {
        // Clearing first matters because null fields are skipped. Without it, a reused statement
        // would keep the previous entity's value in that slot instead of NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // The bind index is the property ordinal plus one, since SQLite indices start at 1. An
            // unbound id lets SQLite pick the row id.
            stmt.bindLong(1, id);
        }
        java.util.Date firstDetectedAt = entity.getFirstDetectedAt();
        if (firstDetectedAt != null) {
            // Dates are stored as getTime() milliseconds and rebuilt with new Date(long) on read,
            // so the value round-trips exactly.
            stmt.bindLong(2, firstDetectedAt.getTime());
        }
        java.util.Date lastDetectedAt = entity.getLastDetectedAt();
        if (lastDetectedAt != null) {
            stmt.bindLong(3, lastDetectedAt.getTime());
        }
        java.util.Date uploadedAt = entity.getUploadedAt();
        if (uploadedAt != null) {
            stmt.bindLong(4, uploadedAt.getTime());
        }
        String beaconUUID = entity.getBeaconUUID();
        if (beaconUUID != null) {
            stmt.bindString(5, beaconUUID);
        }
        Integer beaconMajor = entity.getBeaconMajor();
        if (beaconMajor != null) {
            stmt.bindLong(6, beaconMajor);
        }
        Integer beaconMinor = entity.getBeaconMinor();
        if (beaconMinor != null) {
            stmt.bindLong(7, beaconMinor);
        }
        Long regionSessionId = entity.getRegionSessionId();
        if (regionSessionId != null) {
            stmt.bindLong(8, regionSessionId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; the key sits at its first
        // column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BeaconSession readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, because getLong and getInt can return 0 for
        // NULL and would turn a missing value into a real 0.
        BeaconSession entity = new BeaconSession( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // firstDetectedAt
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // lastDetectedAt
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // uploadedAt
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // beaconUUID
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // beaconMajor
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // beaconMinor
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // regionSessionId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BeaconSession entity, int offset) {
        // Refreshes an existing object in place, in the same column order as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFirstDetectedAt(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setLastDetectedAt(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setUploadedAt(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setBeaconUUID(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setBeaconMajor(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setBeaconMinor(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setRegionSessionId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(BeaconSession entity, long rowId) {
        // Writes the SQLite row id back into the entity, so the object carries its key once it has
        // been inserted.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BeaconSession entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True lets greenDAO update existing rows by key, not only insert them.
        return true;
    }

    /** Internal query to resolve the "beaconSessionList" to-many relationship of RegionSession. */
    public List<BeaconSession> _queryRegionSession_BeaconSessionList(Long regionSessionId) {
        synchronized (this) {
            // The placeholder eq(null) only shapes the query. setParameter(0, ...) replaces its
            // value on each call.
            if (regionSession_BeaconSessionListQuery == null) {
                QueryBuilder<BeaconSession> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.RegionSessionId.eq(null));
                regionSession_BeaconSessionListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the query, so setting the parameter
        // cannot race with another thread's call.
        Query<BeaconSession> query = regionSession_BeaconSessionListQuery.forCurrentThread();
        query.setParameter(0, regionSessionId);
        // A null regionSessionId becomes an equality test against NULL, which matches no rows in
        // SQL.
        return query.list();
    }
}
