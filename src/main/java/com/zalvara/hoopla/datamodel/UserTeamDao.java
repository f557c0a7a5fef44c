/*
 * Maps UserTeam objects to the USER_TEAM table through greenDAO's AbstractDao. Column order in
 * createTable, slot numbers in bindValues and cursor offsets in readEntity all follow the
 * Properties ordinals. No attachEntity override is needed, because UserTeam holds no session.
 * _queryUser_Teams returns the rows whose USER_ID matches a user, and User.getTeams calls it to
 * fill its cached list.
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
 * DAO for table "USER_TEAM".
*/
public class UserTeamDao extends AbstractDao<UserTeam, Long> {

    public static final String TABLENAME = "USER_TEAM";

    /**
     * Properties of entity UserTeam.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TeamId = new Property(1, Long.class, "teamId", false, "TEAM_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        /**
         * Ordinal 3, read at offset+3 and bound to slot 4. It is the filter column for the
         * per-user query.
         */
        public final static Property UserId = new Property(3, Long.class, "userId", false, "USER_ID");
    };

    /**
     * Built on the first call to _queryUser_Teams and shared after that.
     */
    private Query<UserTeam> user_TeamsQuery;

    public UserTeamDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the base class. No copy is kept, since no entity of this type needs
     * it.
     */
    public UserTeamDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The four columns appear in ordinal order 0 to 3, matching bindValues and readEntity.
        String sql = "CREATE TABLE " + constraint + "'USER_TEAM' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TEAM_ID' INTEGER," + // 1: teamId
                "'NAME' TEXT," + // 2: name
                "'USER_ID' INTEGER);"; // 3: userId
        db.execSQL(sql);
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER_TEAM'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, UserTeam entity) {
        // Clears the values left from the last entity, so each null field below is written as
        // NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long teamId = entity.getTeamId();
        if (teamId != null) {
            // Ordinal 1 maps to slot 2. The slot is always the ordinal plus one.
            stmt.bindLong(2, teamId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(4, userId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset+0, so a lookup can check the key without building an
        // entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UserTeam readEntity(Cursor cursor, int offset) {
        // Every column that is SQL NULL becomes a Java null; for example, a row with no USER_ID
        // yields userId == null.
        UserTeam entity = new UserTeam( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // teamId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // userId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UserTeam entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTeamId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(UserTeam entity, long rowId) {
        // The new row id becomes the key, because "_id" is the INTEGER PRIMARY KEY.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(UserTeam entity) {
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
    
    /** Internal query to resolve the "teams" to-many relationship of User. */
    public List<UserTeam> _queryUser_Teams(Long userId) {
        // Guards only the lazy build, so concurrent first calls create a single shared query.
        synchronized (this) {
            if (user_TeamsQuery == null) {
                QueryBuilder<UserTeam> queryBuilder = queryBuilder();
                // The null here is just a placeholder at parameter index 0, replaced on every
                // call.
                queryBuilder.where(Properties.UserId.eq(null));
                user_TeamsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance, so the setParameter call below does
        // not affect other threads.
        Query<UserTeam> query = user_TeamsQuery.forCurrentThread();
        query.setParameter(0, userId);
        return query.list();
    }

}
