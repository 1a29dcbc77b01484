/*
 * Maps GeoRegionSession objects to rows of the GEO_REGION_SESSION table and back for the greenDAO
 * base class. Each field's Properties ordinal appears in four places: as its column index in
 * createTable, as its statement parameter minus one in bindValues, and as its cursor offset in
 * both readers. These four places must change together. The three times are stored as epoch
 * milliseconds in INTEGER columns and the circle in REAL columns; any null field becomes SQL NULL
 * and is read back as null.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "GEO_REGION_SESSION".
 */
public class GeoRegionSessionDao extends AbstractDao<GeoRegionSession, Long> {

    public static final String TABLENAME = "GEO_REGION_SESSION";

    /**
     * Properties of entity GeoRegionSession.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EnteredAt = new Property(1, java.util.Date.class, "enteredAt", false, "ENTERED_AT");
        public final static Property ExitedAt = new Property(2, java.util.Date.class, "exitedAt", false, "EXITED_AT");
        public final static Property UploadedAt = new Property(3, java.util.Date.class, "uploadedAt", false, "UPLOADED_AT");
        public final static Property Latitude = new Property(4, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(5, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Radius = new Property(6, Double.class, "radius", false, "RADIUS");
    };

    public GeoRegionSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, creating the table a second time fails with an SQLite error;
        // true makes the second call a no-op.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"GEO_REGION_SESSION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ENTERED_AT\" INTEGER," + // 1: enteredAt
                "\"EXITED_AT\" INTEGER," + // 2: exitedAt
                "\"UPLOADED_AT\" INTEGER," + // 3: uploadedAt
                "\"LATITUDE\" REAL," + // 4: latitude
                "\"LONGITUDE\" REAL," + // 5: longitude
                "\"RADIUS\" REAL);"); // 6: radius
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists true gives DROP TABLE IF EXISTS, which does nothing when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GEO_REGION_SESSION\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GeoRegionSession entity) {
        // Clearing first means the parameters left unbound for null fields are NULL, not values
        // left over from the last entity bound to this reused statement.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        java.util.Date enteredAt = entity.getEnteredAt();
        if (enteredAt != null) {
            // getTime gives milliseconds since the epoch, and readEntity rebuilds the Date from
            // the same long, so the value round-trips exactly.
            stmt.bindLong(2, enteredAt.getTime());
        }
        java.util.Date exitedAt = entity.getExitedAt();
        if (exitedAt != null) {
            stmt.bindLong(3, exitedAt.getTime());
        }
        java.util.Date uploadedAt = entity.getUploadedAt();
        if (uploadedAt != null) {
            stmt.bindLong(4, uploadedAt.getTime());
        }
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            // Coordinates go in as REAL doubles; a latitude of 51.5 is bound as 51.5 to parameter
            // 5.
            stmt.bindDouble(5, latitude);
        }
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(6, longitude);
        }
        Double radius = entity.getRadius();
        if (radius != null) {
            stmt.bindDouble(7, radius);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 past the offset; a NULL id reads as null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GeoRegionSession readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's order, which matches the column order. offset shifts
        // all of them when the entity's columns don't start at 0.
        GeoRegionSession entity = new GeoRegionSession( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // enteredAt
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // exitedAt
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // uploadedAt
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // latitude
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // longitude
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6) // radius
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GeoRegionSession entity, int offset) {
        // Overwrites every field of an existing instance, so fields whose column is NULL become
        // null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEnteredAt(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setExitedAt(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setUploadedAt(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setLatitude(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setLongitude(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setRadius(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(GeoRegionSession entity, long rowId) {
        // Gives the entity the row id SQLite assigned, so a later update or delete can find the
        // row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GeoRegionSession entity) {
        // A null entity and one not yet inserted both yield a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True tells the base class the entity has setters, so stored rows can be updated and
        // reread into existing instances.
        return true;
    }
}
