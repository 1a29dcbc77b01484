/*
 * Maps RegionSession objects to rows of the REGION_SESSION table and back for the greenDAO base
 * class. Unlike EventDao and GeoRegionSessionDao, it keeps its DaoSession and hands it to each
 * entity it attaches. A property's ordinal is its column index in createTable, its parameter index
 * minus one in bindValues and its cursor offset in the readers. Times are stored as epoch
 * milliseconds, the major and minor numbers as INTEGER and the region UUID as TEXT; every null
 * field becomes SQL NULL.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "REGION_SESSION".
 */
public class RegionSessionDao extends AbstractDao<RegionSession, Long> {

    public static final String TABLENAME = "REGION_SESSION";

    /**
     * Properties of entity RegionSession.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EnteredAt = new Property(1, java.util.Date.class, "enteredAt", false, "ENTERED_AT");
        public final static Property ExitedAt = new Property(2, java.util.Date.class, "exitedAt", false, "EXITED_AT");
        public final static Property UploadedAt = new Property(3, java.util.Date.class, "uploadedAt", false, "UPLOADED_AT");
        public final static Property RegionMajor = new Property(4, Integer.class, "regionMajor", false, "REGION_MAJOR");
        public final static Property RegionMinor = new Property(5, Integer.class, "regionMinor", false, "REGION_MINOR");
        public final static Property RegionUUID = new Property(6, String.class, "regionUUID", false, "REGION_UUID");
    };

    /**
     * Kept to pass to entities in attachEntity, its only use here.
     */
    private DaoSession daoSession;

    public RegionSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here fixes the cursor offsets that readEntity uses, so inserting a
        // column mid-list would shift them.
        db.execSQL("CREATE TABLE " + constraint + "\"REGION_SESSION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ENTERED_AT\" INTEGER," + // 1: enteredAt
                "\"EXITED_AT\" INTEGER," + // 2: exitedAt
                "\"UPLOADED_AT\" INTEGER," + // 3: uploadedAt
                "\"REGION_MAJOR\" INTEGER," + // 4: regionMajor
                "\"REGION_MINOR\" INTEGER," + // 5: regionMinor
                "\"REGION_UUID\" TEXT);"); // 6: regionUUID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REGION_SESSION\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, RegionSession entity) {
        // Without clearing, a null field would keep the value bound for the previous entity on
        // this reused statement instead of becoming NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        java.util.Date enteredAt = entity.getEnteredAt();
        if (enteredAt != null) {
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
        Integer regionMajor = entity.getRegionMajor();
        if (regionMajor != null) {
            // Integer values are widened to long for binding; a major of 7 is stored as 7 and read
            // back with getInt.
            stmt.bindLong(5, regionMajor);
        }
        Integer regionMinor = entity.getRegionMinor();
        if (regionMinor != null) {
            stmt.bindLong(6, regionMinor);
        }
        String regionUUID = entity.getRegionUUID();
        if (regionUUID != null) {
            // The UUID goes in as whatever text the entity holds; no format check is made here.
            stmt.bindString(7, regionUUID);
        }
    }

    @Override
    protected void attachEntity(RegionSession entity) {
        // Calls super first, so the base class finishes its own attachment before the entity is
        // given the session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public RegionSession readEntity(Cursor cursor, int offset) {
        // A NULL REGION_MAJOR or REGION_MINOR comes back as null rather than 0, so a missing
        // number stays distinct from a zero.
        RegionSession entity = new RegionSession( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // enteredAt
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // exitedAt
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // uploadedAt
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // regionMajor
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // regionMinor
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // regionUUID
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, RegionSession entity, int offset) {
        // Fills an existing instance field by field from the same columns, so fields whose column
        // is NULL become null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEnteredAt(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setExitedAt(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setUploadedAt(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setRegionMajor(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setRegionMinor(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setRegionUUID(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(RegionSession entity, long rowId) {
        // After insert the entity receives the row id SQLite assigned, which getKey then reports.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(RegionSession entity) {
        // Null for a null entity and for one whose id was never set.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True tells the base class that stored rows may be updated and reread into existing
        // instances.
        return true;
    }
}
