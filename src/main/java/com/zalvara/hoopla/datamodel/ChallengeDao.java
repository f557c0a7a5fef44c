/*
 * Maps Challenge objects to and from the CHALLENGE SQLite table for greenDAO. The Properties
 * ordinals, the column order in createTable, the bind indexes in bindValues and the cursor offsets
 * in both readEntity methods follow one eleven-column order. A column added or moved must
 * therefore change all of them together. Fields that are null are stored as SQL NULL and dates as
 * millisecond INTEGER values. The id column is SQLite's row id, copied back onto an entity after
 * insert, and attached entities are handed the DAO's session.
 */
package com.zalvara.hoopla.datamodel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;


import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CHALLENGE".
*/
public class ChallengeDao extends AbstractDao<Challenge, Long> {

    public static final String TABLENAME = "CHALLENGE";

    /**
     * Properties of entity Challenge.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes the ordinal, Java type, field name, whether it is the primary key,
         * and the column name; only Id is the key, mapped to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AvatarUrl = new Property(1, String.class, "avatarUrl", false, "AVATAR_URL");
        public final static Property ContestentType = new Property(2, String.class, "contestentType", false, "CONTESTENT_TYPE");
        public final static Property LifecycleState = new Property(3, String.class, "lifecycleState", false, "LIFECYCLE_STATE");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property NextRankURL = new Property(5, String.class, "nextRankURL", false, "NEXT_RANK_URL");
        public final static Property NextRewardsURL = new Property(6, String.class, "nextRewardsURL", false, "NEXT_REWARDS_URL");
        public final static Property NextWinnersURL = new Property(7, String.class, "nextWinnersURL", false, "NEXT_WINNERS_URL");
        public final static Property Rules = new Property(8, String.class, "rules", false, "RULES");
        public final static Property StartDate = new Property(9, java.util.Date.class, "startDate", false, "START_DATE");
        public final static Property EndDate = new Property(10, java.util.Date.class, "endDate", false, "END_DATE");
    };

    /**
     * Null when the one-argument constructor is used; attachEntity then hands entities a null
     * session.
     */
    private DaoSession daoSession;

    public ChallengeDao(DaoConfig config) {
        super(config);
    }
    
    public ChallengeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement becomes CREATE TABLE IF NOT EXISTS 'CHALLENGE' (...), so
        // running it when the table already exists does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is declared INTEGER PRIMARY KEY, which makes it SQLite's row id: an insert without
        // an id gets a new one, which updateKeyAfterInsert copies back.
        String sql = "CREATE TABLE " + constraint + "'CHALLENGE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'AVATAR_URL' TEXT," + // 1: avatarUrl
                "'CONTESTENT_TYPE' TEXT," + // 2: contestentType
                "'LIFECYCLE_STATE' TEXT," + // 3: lifecycleState
                "'NAME' TEXT," + // 4: name
                "'NEXT_RANK_URL' TEXT," + // 5: nextRankURL
                "'NEXT_REWARDS_URL' TEXT," + // 6: nextRewardsURL
                "'NEXT_WINNERS_URL' TEXT," + // 7: nextWinnersURL
                "'RULES' TEXT," + // 8: rules
                "'START_DATE' INTEGER," + // 9: startDate
                "'END_DATE' INTEGER);"; // 10: endDate
        db.execSQL(sql);
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CHALLENGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Challenge entity) {
        // The statement is reused from entity to entity, so old bindings are cleared first. A
        // field skipped below is then bound as NULL instead of keeping the previous entity's
        // value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes start at 1 and equal the property ordinal plus 1: id (ordinal 0) binds
            // at 1 and endDate (ordinal 10) at 11.
            stmt.bindLong(1, id);
        }
 
        String avatarUrl = entity.getAvatarUrl();
        if (avatarUrl != null) {
            stmt.bindString(2, avatarUrl);
        }
 
        String contestentType = entity.getContestentType();
        if (contestentType != null) {
            stmt.bindString(3, contestentType);
        }
 
        String lifecycleState = entity.getLifecycleState();
        if (lifecycleState != null) {
            stmt.bindString(4, lifecycleState);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String nextRankURL = entity.getNextRankURL();
        if (nextRankURL != null) {
            stmt.bindString(6, nextRankURL);
        }
 
        String nextRewardsURL = entity.getNextRewardsURL();
        if (nextRewardsURL != null) {
            stmt.bindString(7, nextRewardsURL);
        }
 
        String nextWinnersURL = entity.getNextWinnersURL();
        if (nextWinnersURL != null) {
            stmt.bindString(8, nextWinnersURL);
        }
 
        String rules = entity.getRules();
        if (rules != null) {
            stmt.bindString(9, rules);
        }
 
        java.util.Date startDate = entity.getStartDate();
        if (startDate != null) {
            // Stored as milliseconds from getTime(); both readEntity methods turn the long back
            // into a Date.
            stmt.bindLong(10, startDate.getTime());
        }
 
        java.util.Date endDate = entity.getEndDate();
        if (endDate != null) {
            stmt.bindLong(11, endDate.getTime());
        }
    }

    @Override
    protected void attachEntity(Challenge entity) {
        super.attachEntity(entity);
        // Runs after the base class has attached the entity, and gives the entity this DAO's
        // session.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, so other columns may
        // come before it; a NULL id is read as null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Challenge readEntity(Cursor cursor, int offset) {
        // Builds a new object. Each column is checked with isNull first, so a NULL stays null
        // instead of being read as 0 or an empty value.
        Challenge entity = new Challenge( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // avatarUrl
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // contestentType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // lifecycleState
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // nextRankURL
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // nextRewardsURL
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // nextWinnersURL
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // rules
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)), // startDate
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)) // endDate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Challenge entity, int offset) {
        // Overwrites an existing object field by field, using the same offsets as the method
        // above; a NULL column sets its field to null rather than leaving the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAvatarUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContestentType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLifecycleState(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setNextRankURL(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setNextRewardsURL(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setNextWinnersURL(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setRules(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setStartDate(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setEndDate(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Challenge entity, long rowId) {
        // The row id returned by the insert becomes the entity's id, since _id is the table's row
        // id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Challenge entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO update and refresh existing rows of this table.
        return true;
    }
    
}
