/*
 * Maps Notification objects to rows of the NOTIFICATION table for greenDAO's generic AbstractDao.
 * It follows the same column-order rule as the other DAOs: property ordinal n is cursor column
 * offset+n and statement index n+1, consistent across Properties, the DDL, bindValues and both
 * readEntity methods. A Date field is written as its millisecond value in an INTEGER column and
 * turned back into a Date on read. No session is kept and no entity is attached to one, because
 * Notification has no relations to resolve.
 */
package com.zalvara.hoopla.datamodel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;


import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "NOTIFICATION".
*/
public class NotificationDao extends AbstractDao<Notification, Long> {

    public static final String TABLENAME = "NOTIFICATION";

    /**
     * Properties of entity Notification.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 6 must match the DDL column order and the cursor offsets used in
         * readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Headline = new Property(1, String.class, "headline", false, "HEADLINE");
        public final static Property Message = new Property(2, String.class, "message", false, "MESSAGE");
        public final static Property OwnerAvatarURL = new Property(3, String.class, "ownerAvatarURL", false, "OWNER_AVATAR_URL");
        public final static Property OwnerId = new Property(4, Long.class, "ownerId", false, "OWNER_ID");
        public final static Property OwnerName = new Property(5, String.class, "ownerName", false, "OWNER_NAME");
        public final static Property CreateAt = new Property(6, java.util.Date.class, "createAt", false, "CREATE_AT");
    };

    public NotificationDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the base class; no attachEntity override exists, since Notification
     * has no session setter.
     */
    public NotificationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CREATE_AT is an INTEGER because dates are stored as epoch milliseconds; OWNER_ID is a
        // plain INTEGER with no foreign-key constraint.
        String sql = "CREATE TABLE " + constraint + "'NOTIFICATION' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'HEADLINE' TEXT," + // 1: headline
                "'MESSAGE' TEXT," + // 2: message
                "'OWNER_AVATAR_URL' TEXT," + // 3: ownerAvatarURL
                "'OWNER_ID' INTEGER," + // 4: ownerId
                "'OWNER_NAME' TEXT," + // 5: ownerName
                "'CREATE_AT' INTEGER);"; // 6: createAt
        db.execSQL(sql);
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NOTIFICATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Notification entity) {
        // Clearing matters because a null field below is skipped; without it a reused statement
        // would keep the previous notification's value in that column.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String headline = entity.getHeadline();
        if (headline != null) {
            stmt.bindString(2, headline);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(3, message);
        }
 
        String ownerAvatarURL = entity.getOwnerAvatarURL();
        if (ownerAvatarURL != null) {
            stmt.bindString(4, ownerAvatarURL);
        }
 
        Long ownerId = entity.getOwnerId();
        if (ownerId != null) {
            // Bound at index 5 because ownerId is ordinal 4.
            stmt.bindLong(5, ownerId);
        }
 
        String ownerName = entity.getOwnerName();
        if (ownerName != null) {
            stmt.bindString(6, ownerName);
        }
 
        java.util.Date createAt = entity.getCreateAt();
        if (createAt != null) {
            // For example, a date 1000 ms after the epoch is stored as 1000 at index 7 (ordinal
            // 6).
            stmt.bindLong(7, createAt.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key column yields null; the offset lets the row's columns start partway through a
        // wider cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Notification readEntity(Cursor cursor, int offset) {
        // Argument order must match the constructor's parameter order; createAt is rebuilt from
        // its stored millisecond value.
        Notification entity = new Notification( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // headline
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // message
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // ownerAvatarURL
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // ownerId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // ownerName
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)) // createAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Notification entity, int offset) {
        // Updates an existing instance in place, setting a field to null when its column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHeadline(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMessage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOwnerAvatarURL(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOwnerId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setOwnerName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCreateAt(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Notification entity, long rowId) {
        // For example, a notification inserted with a null id that becomes row 12 leaves getId()
        // returning 12.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Notification entity) {
        // A null entity yields a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
