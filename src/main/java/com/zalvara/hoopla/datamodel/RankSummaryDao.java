/*
 * Maps RankSummary entities to rows of the RANK_SUMMARY SQLite table through greenDAO's
 * AbstractDao. bindValues writes an entity's ten fields into a reused prepared statement by
 * position, and readKey and readEntity read them back from a cursor starting at a column offset.
 * Two cached queries, each run through a per-thread copy, list the rows that belong to one
 * leaderboard id or one challenge id. The deep-load methods build a single SELECT that left-joins
 * LEADERBOARD and CHALLENGE, then read the RankSummary, Leaderboard and Challenge from consecutive
 * column blocks of each row. The DaoSession passed at construction is handed to attached entities
 * and is used by the deep loads to reach the other two DAOs.
 */
package com.zalvara.hoopla.datamodel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;


import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "RANK_SUMMARY".
*/
public class RankSummaryDao extends AbstractDao<RankSummary, Long> {

    /**
     * Stays null when the one-argument constructor is used; attachEntity and every deep-load path
     * read it.
     */
    private DaoSession daoSession;
    public static final String TABLENAME = "RANK_SUMMARY";

    /**
     * Deep SELECT text, built on the first call to getSelectDeep and reused afterwards.
     */
    private String selectDeep;


    /**
     * Properties of entity RankSummary.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal. bindValues binds at ordinal plus one and
         * readEntity reads at offset plus ordinal, so the two must agree with this list.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property OwnerAvatarURL = new Property(1, String.class, "ownerAvatarURL", false, "OWNER_AVATAR_URL");
        public final static Property OwnerName = new Property(2, String.class, "ownerName", false, "OWNER_NAME");
        public final static Property OwnerId = new Property(3, Long.class, "ownerId", false, "OWNER_ID");
        public final static Property Rank = new Property(4, String.class, "rank", false, "RANK");
        public final static Property RankPosition = new Property(5, Long.class, "rankPosition", false, "RANK_POSITION");
        public final static Property Value = new Property(6, String.class, "value", false, "VALUE");
        public final static Property RawValue = new Property(7, Long.class, "rawValue", false, "RAW_VALUE");
        public final static Property LeaderboardId = new Property(8, Long.class, "leaderboardId", false, "LEADERBOARD_ID");
        public final static Property ChallengeId = new Property(9, Long.class, "challengeId", false, "CHALLENGE_ID");
    };

    /**
     * Built at most once under the DAO's monitor, then reused for every later call.
     */
    private Query<RankSummary> leaderboard_RanksSummaryQuery;
    private Query<RankSummary> challenge_RanksSummaryQuery;

    public RankSummaryDao(DaoConfig config) {
        super(config);
    }
    
    public RankSummaryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS 'RANK_SUMMARY'
        // (...), so running it against an existing table leaves that table as it is.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        String sql = "CREATE TABLE " + constraint + "'RANK_SUMMARY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'OWNER_AVATAR_URL' TEXT," + // 1: ownerAvatarURL
                "'OWNER_NAME' TEXT," + // 2: ownerName
                "'OWNER_ID' INTEGER," + // 3: ownerId
                "'RANK' TEXT," + // 4: rank
                "'RANK_POSITION' INTEGER," + // 5: rankPosition
                "'VALUE' TEXT," + // 6: value
                "'RAW_VALUE' INTEGER," + // 7: rawValue
                "'LEADERBOARD_ID' INTEGER," + // 8: leaderboardId
                "'CHALLENGE_ID' INTEGER);"; // 9: challengeId
        db.execSQL(sql);
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RANK_SUMMARY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RankSummary entity) {
        // The statement is reused between entities and a null field is simply not bound, so
        // without this clear a null field would keep the previous entity's value instead of
        // becoming SQL NULL.
        stmt.clearBindings();
 
        // Bind indexes are 1-based, one more than the property ordinal; for example rawValue,
        // ordinal 7, binds at index 8. A null id leaves _id unbound, so SQLite chooses the INTEGER
        // PRIMARY KEY value on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String ownerAvatarURL = entity.getOwnerAvatarURL();
        if (ownerAvatarURL != null) {
            stmt.bindString(2, ownerAvatarURL);
        }
 
        String ownerName = entity.getOwnerName();
        if (ownerName != null) {
            stmt.bindString(3, ownerName);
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
 
        Long rawValue = entity.getRawValue();
        if (rawValue != null) {
            stmt.bindLong(8, rawValue);
        }
 
        Long leaderboardId = entity.getLeaderboardId();
        if (leaderboardId != null) {
            stmt.bindLong(9, leaderboardId);
        }
 
        Long challengeId = entity.getChallengeId();
        if (challengeId != null) {
            stmt.bindLong(10, challengeId);
        }
    }

    @Override
    protected void attachEntity(RankSummary entity) {
        super.attachEntity(entity);
        // Runs after the base class has attached the entity, giving it the session this DAO was
        // built with.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block. The isNull check yields null for a
        // NULL _id, because getLong alone would return 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RankSummary readEntity(Cursor cursor, int offset) {
        // Arguments follow the Properties ordinals. The offset lets this block sit after other
        // columns in a row, as it does at offset 0 of a deep-load row.
        RankSummary entity = new RankSummary( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ownerAvatarURL
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // ownerName
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // ownerId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // rank
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // rankPosition
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // value
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // rawValue
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // leaderboardId
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9) // challengeId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RankSummary entity, int offset) {
        // Refills an existing entity in place, with the same order and null handling as the
        // constructor-based read above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOwnerAvatarURL(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOwnerName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOwnerId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setRank(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRankPosition(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setValue(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRawValue(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setLeaderboardId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setChallengeId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RankSummary entity, long rowId) {
        // For a table with an INTEGER PRIMARY KEY, the row id returned by the insert equals _id,
        // so the entity takes on its generated key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RankSummary entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows the base class to run updates on stored rows of this entity.
        return true;
    }
    
    /** Internal query to resolve the "leaderboard_RanksSummary" to-many relationship of Leaderboard. */
    public List<RankSummary> _queryLeaderboard_RanksSummary(Long leaderboardId) {
        // The lock only covers the one-time build, so two threads cannot both build and assign the
        // cached query. The eq(null) is a placeholder parameter that is replaced on each call.
        synchronized (this) {
            if (leaderboard_RanksSummaryQuery == null) {
                QueryBuilder<RankSummary> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.LeaderboardId.eq(null));
                leaderboard_RanksSummaryQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a Query bound to the calling thread, so setting the parameter
        // does not affect other threads using the same cached query.
        Query<RankSummary> query = leaderboard_RanksSummaryQuery.forCurrentThread();
        // Parameter 0 is the eq placeholder; for example, leaderboardId 5 lists the rows with
        // LEADERBOARD_ID = 5.
        query.setParameter(0, leaderboardId);
        return query.list();
    }

    /** Internal query to resolve the "challenge_RanksSummary" to-many relationship of Challenge. */
    public List<RankSummary> _queryChallenge_RanksSummary(Long challengeId) {
        // Same lazy, locked build as the leaderboard query, filtering on CHALLENGE_ID instead.
        synchronized (this) {
            if (challenge_RanksSummaryQuery == null) {
                QueryBuilder<RankSummary> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ChallengeId.eq(null));
                challenge_RanksSummaryQuery = queryBuilder.build();
            }
        }
        Query<RankSummary> query = challenge_RanksSummaryQuery.forCurrentThread();
        query.setParameter(0, challengeId);
        return query.list();
    }

    protected String getSelectDeep() {
        if (selectDeep == null) {
            // Columns are emitted as T, then T0, then T1. loadCurrentDeep reads the blocks at
            // offsets in that same order.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getLeaderboardDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getChallengeDao().getAllColumns());
            builder.append(" FROM RANK_SUMMARY T");
            // LEFT JOIN keeps rank rows whose leaderboard or challenge id is null or matches no
            // row; the joined columns then come back NULL.
            builder.append(" LEFT JOIN LEADERBOARD T0 ON T.'LEADERBOARD_ID'=T0.'_id'");
            builder.append(" LEFT JOIN CHALLENGE T1 ON T.'CHALLENGE_ID'=T1.'_id'");
            // The trailing space lets callers append a WHERE clause directly after the FROM part.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected RankSummary loadCurrentDeep(Cursor cursor, boolean lock) {
        RankSummary entity = loadCurrent(cursor, 0, lock);
        // RankSummary has ten columns, so Leaderboard columns start at offset 10, and Challenge
        // columns start at 10 plus the Leaderboard column count.
        int offset = getAllColumns().length;

        // loadCurrentOther reads the other DAO's entity from the block that begins at offset.
        Leaderboard leaderboard = loadCurrentOther(daoSession.getLeaderboardDao(), cursor, offset);
        entity.setLeaderboard(leaderboard);
        offset += daoSession.getLeaderboardDao().getAllColumns().length;

        Challenge challenge = loadCurrentOther(daoSession.getChallengeDao(), cursor, offset);
        entity.setChallenge(challenge);

        return entity;    
    }

    public RankSummary loadDeep(Long key) {
        // Checks that the table has a single primary key column, because the WHERE clause binds
        // exactly one key value.
        assertSinglePk();
        if (key == null) {
            return null;
        }
    
        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // rawQuery takes string arguments, so the key is bound as its decimal text.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null. More than one row throws IllegalStateException with the row
            // count.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock true because this single load does not hold the identity-scope lock,
            // unlike the list path.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closes the cursor on every path, including the early null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new RankSummary objects. */
    public List<RankSummary> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<RankSummary> list = new ArrayList<RankSummary>(count);
        
        if (cursor.moveToFirst()) {
            // The identity-scope lock is taken once for the whole loop, and room is reserved for
            // count entries before the loop starts.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    // Passes false because the scope lock, when present, is already held by this
                    // method.
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * The cursor is closed even if reading fails; loadAllDeepFromCursor itself leaves closing to
     * its caller.
     */
    protected List<RankSummary> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<RankSummary> queryDeep(String where, String... selectionArg) {
        // The where text is appended raw after the deep SELECT, so columns must use the T, T0 or
        // T1 aliases; for example, queryDeep("WHERE T.RANK_POSITION <= ?", "3").
        String sql = getSelectDeep() + where;
        Cursor cursor = db.rawQuery(sql, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
