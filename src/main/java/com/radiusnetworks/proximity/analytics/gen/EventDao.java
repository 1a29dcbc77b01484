/*
 * Maps Event objects to rows of the EVENT table and back for the greenDAO base class, which calls
 * these methods during inserts, updates, loads and key lookups. Column positions are fixed by the
 * Properties ordinals. A property with ordinal n is statement parameter n+1 when binding and
 * cursor column offset+n when reading, and createTable declares the columns in that same order.
 * Dates travel as epoch milliseconds in INTEGER columns, and a null field is stored and read back
 * as SQL NULL.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "EVENT".
 */
public class EventDao extends AbstractDao<Event, Long> {

    public static final String TABLENAME = "EVENT";

    /**
     * Properties of entity Event.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EventType = new Property(1, String.class, "eventType", false, "EVENT_TYPE");
        public final static Property EventDetails = new Property(2, String.class, "eventDetails", false, "EVENT_DETAILS");
        public final static Property CreatedAt = new Property(3, java.util.Date.class, "createdAt", false, "CREATED_AT");
        public final static Property UploadedAt = new Property(4, java.util.Date.class, "uploadedAt", false, "UPLOADED_AT");
    };

    public EventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "EVENT" (...), so
        // running it on a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"EVENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"EVENT_TYPE\" TEXT," + // 1: eventType
                "\"EVENT_DETAILS\" TEXT," + // 2: eventDetails
                "\"CREATED_AT\" INTEGER," + // 3: createdAt
                "\"UPLOADED_AT\" INTEGER);"); // 4: uploadedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EVENT\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Event entity) {
        // Cleared first because the statement is reused. Any parameter skipped below for a null
        // field then binds as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite assigns the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String eventType = entity.getEventType();
        if (eventType != null) {
            stmt.bindString(2, eventType);
        }
        String eventDetails = entity.getEventDetails();
        if (eventDetails != null) {
            stmt.bindString(3, eventDetails);
        }
        java.util.Date createdAt = entity.getCreatedAt();
        if (createdAt != null) {
            // Stored as milliseconds since the epoch; a Date 1500 ms after the epoch becomes 1500.
            stmt.bindLong(4, createdAt.getTime());
        }
        java.util.Date uploadedAt = entity.getUploadedAt();
        if (uploadedAt != null) {
            stmt.bindLong(5, uploadedAt.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Event readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, because getLong on NULL yields 0 and would
        // turn an absent date into the epoch.
        Event entity = new Event( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // eventType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // eventDetails
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // createdAt
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)) // uploadedAt
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Event entity, int offset) {
        // Refreshes an existing instance in place, overwriting every field, including setting to
        // null those whose column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEventType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEventDetails(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCreatedAt(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setUploadedAt(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
    }

    @Override
    protected Long updateKeyAfterInsert(Event entity, long rowId) {
        // Writes the SQLite row id back into the entity, so it carries the key the database chose.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Event entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
