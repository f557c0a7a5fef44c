/*
 * Maps Reward objects to the REWARD table through greenDAO's AbstractDao. Properties fixes each
 * column's ordinal. createTable lays out the columns in that order, bindValues writes each field
 * to statement slot ordinal+1, and both readEntity methods read from cursor column offset+ordinal,
 * so all four must change together. attachEntity gives each loaded or saved entity the session, so
 * that its Challenge link can resolve. _queryChallenge_Rewards serves the reverse lookup of all
 * rewards for one challenge.
 */
package com.zalvara.hoopla.datamodel;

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
 * DAO for table "REWARD".
*/
public class RewardDao extends AbstractDao<Reward, Long> {

    public static final String TABLENAME = "REWARD";

    /**
     * Properties of entity Reward.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are the ordinal, the Java type, the property name, the primary-key flag and
         * the column name. Only Id is the key, and it maps to "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AvatarUrl = new Property(1, String.class, "avatarUrl", false, "AVATAR_URL");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Rank = new Property(3, String.class, "rank", false, "RANK");
        public final static Property RankPosition = new Property(4, Long.class, "rankPosition", false, "RANK_POSITION");
        public final static Property ChallengeId = new Property(5, Long.class, "challengeId", false, "CHALLENGE_ID");
    };

    /**
     * Kept only so that attachEntity can pass it to each Reward; the base class receives its own
     * copy.
     */
    private DaoSession daoSession;

    /**
     * Built once on first use by _queryChallenge_Rewards and reused after that.
     */
    private Query<Reward> challenge_RewardsQuery;

    public RewardDao(DaoConfig config) {
        super(config);
    }
    
    public RewardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With true the statement starts "CREATE TABLE IF NOT EXISTS 'REWARD' (", so an existing
        // table is left alone instead of raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        String sql = "CREATE TABLE " + constraint + "'REWARD' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'AVATAR_URL' TEXT," + // 1: avatarUrl
                "'NAME' TEXT," + // 2: name
                "'RANK' TEXT," + // 3: rank
                "'RANK_POSITION' INTEGER," + // 4: rankPosition
                "'CHALLENGE_ID' INTEGER);"; // 5: challengeId
        db.execSQL(sql);
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'REWARD'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Reward entity) {
        // The statement is reused across entities, so old values are cleared first. A null field
        // then stays unbound and is written as NULL instead of carrying over the previous entity's
        // value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 as NULL, and SQLite then assigns a new key for the INTEGER
        // PRIMARY KEY column on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String avatarUrl = entity.getAvatarUrl();
        if (avatarUrl != null) {
            stmt.bindString(2, avatarUrl);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String rank = entity.getRank();
        if (rank != null) {
            stmt.bindString(4, rank);
        }
 
        Long rankPosition = entity.getRankPosition();
        if (rankPosition != null) {
            stmt.bindLong(5, rankPosition);
        }
 
        Long challengeId = entity.getChallengeId();
        if (challengeId != null) {
            // Slots are 1-based while property ordinals are 0-based: ChallengeId has ordinal 5 and
            // goes into slot 6.
            stmt.bindLong(6, challengeId);
        }
    }

    @Override
    protected void attachEntity(Reward entity) {
        super.attachEntity(entity);
        // Without this, getChallenge on the entity would throw the detached-entity DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the entity's columns start partway through a wider row. Column offset+0
        // is "_id".
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Reward readEntity(Cursor cursor, int offset) {
        // Builds a fresh entity. Each column that is SQL NULL becomes Java null rather than 0 or
        // an empty string.
        Reward entity = new Reward( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // avatarUrl
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // rank
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // rankPosition
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // challengeId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Reward entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAvatarUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRank(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRankPosition(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setChallengeId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Reward entity, long rowId) {
        // Because "_id" is an INTEGER PRIMARY KEY, the SQLite row id is the key, so it is copied
        // back into the entity.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Reward entity) {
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
    
    /** Internal query to resolve the "rewards" to-many relationship of Challenge. */
    public List<Reward> _queryChallenge_Rewards(Long challengeId) {
        // The lock only guards the one-time build, so two threads cannot both create the shared
        // query.
        synchronized (this) {
            if (challenge_RewardsQuery == null) {
                QueryBuilder<Reward> queryBuilder = queryBuilder();
                // eq(null) leaves a parameter slot at index 0, which each call fills below.
                queryBuilder.where(Properties.ChallengeId.eq(null));
                challenge_RewardsQuery = queryBuilder.build();
            }
        }
        // Each thread gets its own query instance, so setting the parameter here does not race
        // with other threads.
        Query<Reward> query = challenge_RewardsQuery.forCurrentThread();
        query.setParameter(0, challengeId);
        return query.list();
    }

}
