/*
 * Sets up the SQLite schema for the data model and hands out DAO sessions over one open database.
 * The static create and drop methods each run the per-table DDL of the nine DAO classes, and the
 * open helpers call them: OpenHelper creates every table in a new database, and DevOpenHelper
 * drops and recreates them all when the stored version differs. A DaoMaster built on an open
 * database registers each DAO class, and each newSession passes that database and the shared
 * config map to a fresh DaoSession.
 */
package com.zalvara.hoopla.datamodel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 1): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * This value goes to SQLiteOpenHelper, so raising it makes Android call onUpgrade on existing
     * databases; with DevOpenHelper that deletes every row.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, any table that already exists makes its CREATE TABLE fail, and
        // the tables after it in this order are not created.
        LeaderboardDao.createTable(db, ifNotExists);
        RankDao.createTable(db, ifNotExists);
        RankSummaryDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        UserTeamDao.createTable(db, ifNotExists);
        ChallengeDao.createTable(db, ifNotExists);
        RewardDao.createTable(db, ifNotExists);
        WinnerDao.createTable(db, ifNotExists);
        NotificationDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // Passing true lets this run on a database where some tables were never created; with
        // false, a missing table stops the remaining drops.
        LeaderboardDao.dropTable(db, ifExists);
        RankDao.dropTable(db, ifExists);
        RankSummaryDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        UserTeamDao.dropTable(db, ifExists);
        ChallengeDao.dropTable(db, ifExists);
        RewardDao.dropTable(db, ifExists);
        WinnerDao.dropTable(db, ifExists);
        NotificationDao.dropTable(db, ifExists);
    }
    
    /**
     * Left abstract because onUpgrade is not implemented here, so each subclass must choose how an
     * older schema version is handled.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // SQLiteOpenHelper calls onCreate only for a database that has no tables from this
            // helper yet, so creating without IF NOT EXISTS is expected to succeed.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            // Rebuilds empty tables after the drop, so the database matches the current schema but
            // holds no earlier data.
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds the DAO's config (table name, properties, statements); the
        // sessions clone these, so a DAO class left out here fails in the DaoSession constructor.
        registerDaoClass(LeaderboardDao.class);
        registerDaoClass(RankDao.class);
        registerDaoClass(RankSummaryDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(UserTeamDao.class);
        registerDaoClass(ChallengeDao.class);
        registerDaoClass(RewardDao.class);
        registerDaoClass(WinnerDao.class);
        registerDaoClass(NotificationDao.class);
    }
    
    public DaoSession newSession() {
        // Uses the Session identity scope by default; the overload below lets the caller pick
        // another scope type for the same database and configs.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
