/*
 * Maps Winner objects to the nine-column WINNER table through greenDAO's AbstractDao. Properties
 * fixes an ordinal for each column. createTable declares the columns in that order, bindValues
 * writes each field to slot ordinal+1, and both readEntity methods read column offset+ordinal, so
 * adding or moving a column means changing all four in step. attachEntity gives each entity the
 * session, so that its Challenge link can load. _queryChallenge_Winners answers the reverse
 * question of which winners belong to one challenge.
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
 * DAO for table "WINNER".
*/
public class WinnerDao extends AbstractDao<Winner, Long> {

    public static final String TABLENAME = "WINNER";

    /**
     * Properties of entity Winner.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are the ordinal, the Java type, the property name, the primary-key flag and
         * the column name. Only Id is flagged as the key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property OwnerName = new Property(1, String.class, "ownerName", false, "OWNER_NAME");
        public final static Property OwnerAvatarURL = new Property(2, String.class, "ownerAvatarURL", false, "OWNER_AVATAR_URL");
        public final static Property OwnerId = new Property(3, Long.class, "ownerId", false, "OWNER_ID");
        public final static Property Rank = new Property(4, String.class, "rank", false, "RANK");
        public final static Property RankPosition = new Property(5, Long.class, "rankPosition", false, "RANK_POSITION");
        public final static Property Value = new Property(6, String.class, "value", false, "VALUE");
        public final static Property RewardAvatarUrl = new Property(7, String.class, "rewardAvatarUrl", false, "REWARD_AVATAR_URL");
        /**
         * Last ordinal, 8. It is bound to slot 9 and read at offset+8, and it is also the filter
         * for _queryChallenge_Winners.
         */
        public final static Property ChallengeId = new Property(8, Long.class, "challengeId", false, "CHALLENGE_ID");
    };

    /**
     * Kept only so that attachEntity can hand it to each Winner for lazy Challenge loading.
     */
    private DaoSession daoSession;

    /**
     * Lazily built once and reused for every winners-by-challenge lookup.
     */
    private Query<Winner> challenge_WinnersQuery;

    public WinnerDao(DaoConfig config) {
        super(config);
    }
    
    public WinnerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // true adds "IF NOT EXISTS ", so creating over an existing table does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here must match the ordinals 0 to 8 in Properties, because cursors are
        // read by position, not by name.
        String sql = "CREATE TABLE " + constraint + "'WINNER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'OWNER_NAME' TEXT," + // 1: ownerName
                "'OWNER_AVATAR_URL' TEXT," + // 2: ownerAvatarURL
                "'OWNER_ID' INTEGER," + // 3: ownerId
                "'RANK' TEXT," + // 4: rank
                "'RANK_POSITION' INTEGER," + // 5: rankPosition
                "'VALUE' TEXT," + // 6: value
                "'REWARD_AVATAR_URL' TEXT," + // 7: rewardAvatarUrl
                "'CHALLENGE_ID' INTEGER);"; // 8: challengeId
        db.execSQL(sql);
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'WINNER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Winner entity) {
        // The statement object is reused, so bindings left over from the previous entity are
        // cleared before any field is written. A null field then goes in as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // When id is null, slot 1 stays NULL, and SQLite generates the key for the INTEGER PRIMARY
        // KEY column.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String ownerName = entity.getOwnerName();
        if (ownerName != null) {
            stmt.bindString(2, ownerName);
        }
 
        String ownerAvatarURL = entity.getOwnerAvatarURL();
        if (ownerAvatarURL != null) {
            stmt.bindString(3, ownerAvatarURL);
        }
 
        Long ownerId = entity.getOwnerId();
        if (ownerId != null) {
            stmt.bindLong(4, ownerId);
        }
 
        String rank = entity.getRank();
        if (rank != null) {
            stmt.bindString(5, rank);
        }
 
        Long rankPosition = entity.getRankPosition();
        if (rankPosition != null) {
            stmt.bindLong(6, rankPosition);
        }
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(7, value);
        }
 
        String rewardAvatarUrl = entity.getRewardAvatarUrl();
        if (rewardAvatarUrl != null) {
            stmt.bindString(8, rewardAvatarUrl);
        }
 
        Long challengeId = entity.getChallengeId();
        if (challengeId != null) {
            // Slot 9 for ordinal 8: slots count from 1, ordinals from 0.
            stmt.bindLong(9, challengeId);
        }
    }

    @Override
    protected void attachEntity(Winner entity) {
        super.attachEntity(entity);
        // Gives the entity the session that getChallenge needs. Without it, that call throws the
        // detached-entity DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the key at offset+0, without building an entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Winner readEntity(Cursor cursor, int offset) {
        // The offset lets this entity's nine columns start anywhere in the row. Column offset+k
        // holds the property with ordinal k, and SQL NULL becomes Java null.
        Winner entity = new Winner( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ownerName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // ownerAvatarURL
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // ownerId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // rank
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // rankPosition
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // value
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // rewardAvatarUrl
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // challengeId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Winner entity, int offset) {
        // Refills an existing Winner in place with the same column order. Every field is
        // overwritten, including with null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOwnerName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOwnerAvatarURL(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOwnerId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setRank(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRankPosition(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setValue(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRewardAvatarUrl(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setChallengeId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Winner entity, long rowId) {
        // "_id" is an INTEGER PRIMARY KEY, so the SQLite row id returned by the insert is the
        // entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Winner entity) {
        // A null entity yields a null key rather than an exception.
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
    
    /** Internal query to resolve the "winners" to-many relationship of Challenge. */
    public List<Winner> _queryChallenge_Winners(Long challengeId) {
        // The lock covers only the one-time build, so concurrent first calls cannot each create
        // and store their own query.
        synchronized (this) {
            if (challenge_WinnersQuery == null) {
                QueryBuilder<Winner> queryBuilder = queryBuilder();
                // Produces a CHALLENGE_ID condition with a parameter at index 0. The null is
                // replaced on every call.
                queryBuilder.where(Properties.ChallengeId.eq(null));
                challenge_WinnersQuery = queryBuilder.build();
            }
        }
        // A thread-bound copy of the shared query keeps the parameter set below private to this
        // thread.
        Query<Winner> query = challenge_WinnersQuery.forCurrentThread();
        query.setParameter(0, challengeId);
        // Returns every WINNER row whose CHALLENGE_ID equals the given id, as a list.
        return query.list();
    }

}
