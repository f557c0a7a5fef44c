/*
 * Maps Rank entities to the RANK table for greenDAO: it creates and drops the table, binds entity
 * fields into statements and reads rows back into entities. Column order is fixed by the
 * Properties ordinals, which the CREATE statement, bindValues and readEntity all follow. Cached,
 * parameterized queries resolve the to-many rank lists of a leaderboard or a challenge by foreign
 * key. The "deep" methods join RANK with LEADERBOARD and CHALLENGE in one SELECT and fill a Rank
 * together with both related entities from each row.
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
 * DAO for table "RANK".
*/
public class RankDao extends AbstractDao<Rank, Long> {

    public static final String TABLENAME = "RANK";

    /**
     * Properties of entity Rank.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 9 are cursor offsets relative to the row start and, plus one, the
         * statement bind indexes; "_id" is the primary key.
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

    private DaoSession daoSession;

    private Query<Rank> leaderboard_RanksQuery;
    private Query<Rank> challenge_RanksQuery;
    private String selectDeep;

    public RankDao(DaoConfig config) {
        super(config);
    }
    
    public RankDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that is already present is a no-op instead of an
        // SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        String sql = "CREATE TABLE " + constraint + "'RANK' (" + //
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
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RANK'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Rank entity) {
        // Statements can be reused, so clearing first makes every null field below go in as SQL
        // NULL rather than a value left over from an earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound null id inserts NULL into the INTEGER PRIMARY KEY, so SQLite assigns a rowid,
        // which updateKeyAfterInsert then copies into the entity.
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
    protected void attachEntity(Rank entity) {
        // Passes this DAO's session to every Rank it tracks, so the entity is attached to the same
        // context as this DAO.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first Rank column, at the given offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Rank readEntity(Cursor cursor, int offset) {
        // The offset lets Rank columns sit anywhere in a wider row; in a deep join they start at
        // 0, followed by the Leaderboard and Challenge columns.
        Rank entity = new Rank( //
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
    public void readEntity(Cursor cursor, Rank entity, int offset) {
        // Overwrites every field of an existing instance in place from the row, including setting
        // absent columns to null.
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
    protected Long updateKeyAfterInsert(Rank entity, long rowId) {
        // Stores the SQLite-assigned rowid as the entity's id so later update or delete calls find
        // the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Rank entity) {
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
    
    /** Internal query to resolve the "ranks" to-many relationship of Leaderboard. */
    public List<Rank> _queryLeaderboard_Ranks(Long leaderboardId) {
        // The query is built once, under the DAO lock, with a placeholder value in parameter 0;
        // later calls reuse it.
        synchronized (this) {
            if (leaderboard_RanksQuery == null) {
                QueryBuilder<Rank> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.LeaderboardId.eq(null));
                leaderboard_RanksQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance for this thread, so setting the parameter here
        // does not disturb calls on other threads.
        Query<Rank> query = leaderboard_RanksQuery.forCurrentThread();
        query.setParameter(0, leaderboardId);
        return query.list();
    }

    /** Internal query to resolve the "ranks" to-many relationship of Challenge. */
    public List<Rank> _queryChallenge_Ranks(Long challengeId) {
        // Same pattern as the leaderboard query but filtered on CHALLENGE_ID; Challenge.getRanks
        // calls this with the challenge's id.
        synchronized (this) {
            if (challenge_RanksQuery == null) {
                QueryBuilder<Rank> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ChallengeId.eq(null));
                challenge_RanksQuery = queryBuilder.build();
            }
        }
        Query<Rank> query = challenge_RanksQuery.forCurrentThread();
        query.setParameter(0, challengeId);
        return query.list();
    }

    protected String getSelectDeep() {
        // Built on first use and cached; aliases T, T0 and T1 stand for RANK, LEADERBOARD and
        // CHALLENGE.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // The column order here, Rank then Leaderboard then Challenge, is the order
            // loadCurrentDeep reads offsets in.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getLeaderboardDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getChallengeDao().getAllColumns());
            builder.append(" FROM RANK T");
            // LEFT JOINs keep a Rank row even when its leaderboard or challenge id matches no row.
            builder.append(" LEFT JOIN LEADERBOARD T0 ON T.'LEADERBOARD_ID'=T0.'_id'");
            builder.append(" LEFT JOIN CHALLENGE T1 ON T.'CHALLENGE_ID'=T1.'_id'");
            // The trailing space lets callers append a clause such as "WHERE ..." directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Rank loadCurrentDeep(Cursor cursor, boolean lock) {
        // Rank columns start at 0; with ten Rank properties the Leaderboard columns begin at
        // offset 10.
        Rank entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        Leaderboard leaderboard = loadCurrentOther(daoSession.getLeaderboardDao(), cursor, offset);
        entity.setLeaderboard(leaderboard);
        // Advancing by the Leaderboard column count places the offset at the first Challenge
        // column, e.g. 10 + n for n Leaderboard columns.
        offset += daoSession.getLeaderboardDao().getAllColumns().length;

        Challenge challenge = loadCurrentOther(daoSession.getChallengeDao(), cursor, offset);
        entity.setChallenge(challenge);

        return entity;    
    }

    public Rank loadDeep(Long key) {
        // Requires a single-column primary key because only one key value is bound below.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is bound as text to the "_id" equality appended above.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            // No matching row yields null; more than one row is an error, since a key lookup must
            // be unique.
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load is not inside a caller-held identity-scope
            // lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Rank objects. */
    public List<Rank> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        // Presized to the row count; an empty cursor returns this empty list.
        List<Rank> list = new ArrayList<Rank>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop, which is why each row is
            // loaded with lock false; reserveRoom prepares it for count entries.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally keeps the scope usable even if reading a row throws.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<Rank> loadDeepAllAndCloseCursor(Cursor cursor) {
        // The cursor is closed whether loading succeeds or throws.
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Rank> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim after the deep SELECT, so it must begin with its own keyword
        // and may use the aliases T, T0 and T1, e.g. "WHERE T.'CHALLENGE_ID'=?" with argument "5".
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
