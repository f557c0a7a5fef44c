package com.zalvara.hoopla.datamodel;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity mapped to table "CHALLENGE".
 */
public class Challenge {

    /**
     * Primary key; stays null until the entity is inserted, and the to-many queries below pass it
     * as the foreign key value, so a null id matches no child rows.
     */
    private Long id;
    private String avatarUrl;
    private String contestentType;
    private String lifecycleState;
    private String name;
    private String nextRankURL;
    private String nextRewardsURL;
    private String nextWinnersURL;
    private String rules;
    private java.util.Date startDate;
    private java.util.Date endDate;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ChallengeDao myDao;

    /**
     * Each list is null until first read; null means "not loaded yet", never "no children", so an
     * empty result is cached as an empty list.
     */
    private List<Rank> ranks;
    private List<RankSummary> ranksSummary;
    private List<Reward> rewards;
    private List<Winner> winners;

    public Challenge() {
    }

    public Challenge(Long id) {
        this.id = id;
    }

    public Challenge(Long id, String avatarUrl, String contestentType, String lifecycleState, String name, String nextRankURL, String nextRewardsURL, String nextWinnersURL, String rules, java.util.Date startDate, java.util.Date endDate) {
        this.id = id;
        this.avatarUrl = avatarUrl;
        this.contestentType = contestentType;
        this.lifecycleState = lifecycleState;
        this.name = name;
        this.nextRankURL = nextRankURL;
        this.nextRewardsURL = nextRewardsURL;
        this.nextWinnersURL = nextWinnersURL;
        this.rules = rules;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getChallengeDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getContestentType() {
        return contestentType;
    }

    public void setContestentType(String contestentType) {
        this.contestentType = contestentType;
    }

    public String getLifecycleState() {
        return lifecycleState;
    }

    public void setLifecycleState(String lifecycleState) {
        this.lifecycleState = lifecycleState;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNextRankURL() {
        return nextRankURL;
    }

    public void setNextRankURL(String nextRankURL) {
        this.nextRankURL = nextRankURL;
    }

    public String getNextRewardsURL() {
        return nextRewardsURL;
    }

    public void setNextRewardsURL(String nextRewardsURL) {
        this.nextRewardsURL = nextRewardsURL;
    }

    public String getNextWinnersURL() {
        return nextWinnersURL;
    }

    public void setNextWinnersURL(String nextWinnersURL) {
        this.nextWinnersURL = nextWinnersURL;
    }

    public String getRules() {
        return rules;
    }

    public void setRules(String rules) {
        this.rules = rules;
    }

    public java.util.Date getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    public java.util.Date getEndDate() {
        return endDate;
    }

    public void setEndDate(java.util.Date endDate) {
        this.endDate = endDate;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Rank> getRanks() {
        // The query runs outside the lock so a slow database read never blocks other synchronized
        // calls on this entity; two threads may both query, but only the first result is kept.
        if (ranks == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RankDao targetDao = daoSession.getRankDao();
            List<Rank> ranksNew = targetDao._queryChallenge_Ranks(id);
            synchronized (this) {
                // Checked again under the lock so a list already published by another thread is
                // not replaced, and callers holding that reference keep seeing the cached one.
                if(ranks == null) {
                    ranks = ranksNew;
                }
            }
        }
        return ranks;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetRanks() {
        // Synchronized on the same monitor as the publish step in getRanks, so a reset cannot
        // interleave with a half-done assignment.
        ranks = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<RankSummary> getRanksSummary() {
        // Same lazy pattern as getRanks: query outside the lock, publish inside it only if still
        // null.
        if (ranksSummary == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RankSummaryDao targetDao = daoSession.getRankSummaryDao();
            List<RankSummary> ranksSummaryNew = targetDao._queryChallenge_RanksSummary(id);
            synchronized (this) {
                if(ranksSummary == null) {
                    ranksSummary = ranksSummaryNew;
                }
            }
        }
        return ranksSummary;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetRanksSummary() {
        ranksSummary = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Reward> getRewards() {
        // Same lazy pattern as getRanks; the result is a snapshot, so rows added later appear only
        // after resetRewards.
        if (rewards == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RewardDao targetDao = daoSession.getRewardDao();
            List<Reward> rewardsNew = targetDao._queryChallenge_Rewards(id);
            synchronized (this) {
                if(rewards == null) {
                    rewards = rewardsNew;
                }
            }
        }
        return rewards;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetRewards() {
        rewards = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Winner> getWinners() {
        // Same lazy pattern as getRanks; call resetWinners after changing Winner rows to see them
        // here.
        if (winners == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            WinnerDao targetDao = daoSession.getWinnerDao();
            List<Winner> winnersNew = targetDao._queryChallenge_Winners(id);
            synchronized (this) {
                if(winners == null) {
                    winners = winnersNew;
                }
            }
        }
        return winners;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetWinners() {
        winners = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only through __setDaoSession, so an entity built with new and never loaded
        // or inserted fails here.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
