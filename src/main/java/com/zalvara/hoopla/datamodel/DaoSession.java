/*
 * Builds one greenDAO session over a single SQLite database that owns a DAO for each of the nine
 * entity types. The constructor clones each shared DaoConfig, gives the clone its own identity
 * scope, builds the DAO from it and registers that DAO under its entity class. Entities loaded
 * through these DAOs receive this session, and Challenge's lazy relation getters reach RankDao and
 * the others through the getters here. clear() drops every cached entity across all nine scopes at
 * once.
 */
package com.zalvara.hoopla.datamodel;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the shared configs; each copy holds this session's identity scope for
     * one entity type.
     */
    private final DaoConfig leaderboardDaoConfig;
    private final DaoConfig rankDaoConfig;
    private final DaoConfig rankSummaryDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig userTeamDaoConfig;
    private final DaoConfig challengeDaoConfig;
    private final DaoConfig rewardDaoConfig;
    private final DaoConfig winnerDaoConfig;
    private final DaoConfig notificationDaoConfig;

    private final LeaderboardDao leaderboardDao;
    private final RankDao rankDao;
    private final RankSummaryDao rankSummaryDao;
    private final UserDao userDao;
    private final UserTeamDao userTeamDao;
    private final ChallengeDao challengeDao;
    private final RewardDao rewardDao;
    private final WinnerDao winnerDao;
    private final NotificationDao notificationDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The base session keeps the database handle that every DAO created below uses.
        super(db);

        // The shared map entry is cloned so that initIdentityScope attaches a cache to this
        // session only, not to other sessions built from the same map; a missing map entry fails
        // here with a NullPointerException.
        leaderboardDaoConfig = daoConfigMap.get(LeaderboardDao.class).clone();
        leaderboardDaoConfig.initIdentityScope(type);

        rankDaoConfig = daoConfigMap.get(RankDao.class).clone();
        rankDaoConfig.initIdentityScope(type);

        rankSummaryDaoConfig = daoConfigMap.get(RankSummaryDao.class).clone();
        rankSummaryDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        userTeamDaoConfig = daoConfigMap.get(UserTeamDao.class).clone();
        userTeamDaoConfig.initIdentityScope(type);

        challengeDaoConfig = daoConfigMap.get(ChallengeDao.class).clone();
        challengeDaoConfig.initIdentityScope(type);

        rewardDaoConfig = daoConfigMap.get(RewardDao.class).clone();
        rewardDaoConfig.initIdentityScope(type);

        winnerDaoConfig = daoConfigMap.get(WinnerDao.class).clone();
        winnerDaoConfig.initIdentityScope(type);

        notificationDaoConfig = daoConfigMap.get(NotificationDao.class).clone();
        notificationDaoConfig.initIdentityScope(type);

        // DAOs are created only after every config has its identity scope, and each receives this
        // session so it can pass it on to the entities it loads.
        leaderboardDao = new LeaderboardDao(leaderboardDaoConfig, this);
        rankDao = new RankDao(rankDaoConfig, this);
        rankSummaryDao = new RankSummaryDao(rankSummaryDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        userTeamDao = new UserTeamDao(userTeamDaoConfig, this);
        challengeDao = new ChallengeDao(challengeDaoConfig, this);
        rewardDao = new RewardDao(rewardDaoConfig, this);
        winnerDao = new WinnerDao(winnerDaoConfig, this);
        notificationDao = new NotificationDao(notificationDaoConfig, this);

        // Registration maps each entity class to its DAO so the base session's generic operations
        // can find the right DAO from an entity's class.
        registerDao(Leaderboard.class, leaderboardDao);
        registerDao(Rank.class, rankDao);
        registerDao(RankSummary.class, rankSummaryDao);
        registerDao(User.class, userDao);
        registerDao(UserTeam.class, userTeamDao);
        registerDao(Challenge.class, challengeDao);
        registerDao(Reward.class, rewardDao);
        registerDao(Winner.class, winnerDao);
        registerDao(Notification.class, notificationDao);
    }
    
    /**
     * Empties every identity scope, so later loads read fresh rows instead of returning cached
     * instances; entities already handed out keep their current field values.
     */
    public void clear() {
        leaderboardDaoConfig.getIdentityScope().clear();
        rankDaoConfig.getIdentityScope().clear();
        rankSummaryDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        userTeamDaoConfig.getIdentityScope().clear();
        challengeDaoConfig.getIdentityScope().clear();
        rewardDaoConfig.getIdentityScope().clear();
        winnerDaoConfig.getIdentityScope().clear();
        notificationDaoConfig.getIdentityScope().clear();
    }

    public LeaderboardDao getLeaderboardDao() {
        return leaderboardDao;
    }

    public RankDao getRankDao() {
        return rankDao;
    }

    public RankSummaryDao getRankSummaryDao() {
        return rankSummaryDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public UserTeamDao getUserTeamDao() {
        return userTeamDao;
    }

    public ChallengeDao getChallengeDao() {
        return challengeDao;
    }

    public RewardDao getRewardDao() {
        return rewardDao;
    }

    public WinnerDao getWinnerDao() {
        return winnerDao;
    }

    public NotificationDao getNotificationDao() {
        return notificationDao;
    }

}
