/*
 * Maps Leaderboard objects to rows of the LEADERBOARD table for greenDAO's generic AbstractDao.
 * The column order is shared by Properties, the CREATE TABLE text, bindValues and both readEntity
 * methods, so property ordinal n is cursor column offset+n and statement index n+1. When it is
 * built with a session, attachEntity gives every loaded or inserted Leaderboard that session,
 * which its lazy getRanksSummary needs. After an insert, updateKeyAfterInsert copies the SQLite
 * row id back into the entity.
 */
package com.zalvara.hoopla.datamodel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;


import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "LEADERBOARD".
*/
public class LeaderboardDao extends AbstractDao<Leaderboard, Long> {

    public static final String TABLENAME = "LEADERBOARD";

    /**
     * Properties of entity Leaderboard.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal, which must match the column position in the
         * DDL and the offset used when reading a cursor.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property NextRankURL = new Property(3, String.class, "nextRankURL", false, "NEXT_RANK_URL");
    };

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * and entities attached through this DAO throw DaoException when getRanksSummary has to query.
     */
    private DaoSession daoSession;

    public LeaderboardDao(DaoConfig config) {
        super(config);
    }
    
    public LeaderboardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY column is SQLite's row id, so inserting with a null id lets
        // SQLite assign the key.
        String sql = "CREATE TABLE " + constraint + "'LEADERBOARD' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'TYPE' TEXT," + // 2: type
                "'NEXT_RANK_URL' TEXT);"; // 3: nextRankURL
        db.execSQL(sql);
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LEADERBOARD'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Leaderboard entity) {
        // Statements are reused between entities, and a null field skips its bind below; clearing
        // first makes that column NULL rather than the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement indices start at 1, so property ordinal n binds at n+1; for example, name
            // (ordinal 1) binds at index 2.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        String nextRankURL = entity.getNextRankURL();
        if (nextRankURL != null) {
            stmt.bindString(4, nextRankURL);
        }
    }

    @Override
    protected void attachEntity(Leaderboard entity) {
        super.attachEntity(entity);
        // Runs after the base attach so each entity this DAO hands out can resolve its to-many
        // list through the session.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this entity's columns start partway through a wider row; a NULL column
        // yields a null key instead of a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Leaderboard readEntity(Cursor cursor, int offset) {
        Leaderboard entity = new Leaderboard( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // nextRankURL
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Leaderboard entity, int offset) {
        // Overwrites every field of an existing instance, so a column that is NULL clears the
        // matching field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNextRankURL(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Leaderboard entity, long rowId) {
        // For example, inserting a Leaderboard with a null id that SQLite stores as row 5 leaves
        // getId() returning 5.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Leaderboard entity) {
        // A null entity yields a null key instead of throwing.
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
