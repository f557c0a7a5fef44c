package com.zalvara.hoopla.datamodel;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity mapped to table "LEADERBOARD".
 */
public class Leaderboard {

    /**
     * Null until the entity is inserted; updateKeyAfterInsert then sets it to the SQLite row id.
     */
    private Long id;
    private String name;
    private String type;
    private String nextRankURL;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Null until first read; an empty result is cached as an empty list. */
    private List<RankSummary> ranksSummary;

    public Leaderboard() {
    }

    public Leaderboard(Long id) {
        this.id = id;
    }

    public Leaderboard(Long id, String name, String type, String nextRankURL) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.nextRankURL = nextRankURL;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNextRankURL() {
        return nextRankURL;
    }

    public void setNextRankURL(String nextRankURL) {
        this.nextRankURL = nextRankURL;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<RankSummary> getRanksSummary() {
        // Queried outside the lock; only the first result is published.
        if (ranksSummary == null) {
            // Only entities read or inserted through a DAO get a session, so a Leaderboard built
            // with new and never saved throws here.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RankSummaryDao targetDao = daoSession.getRankSummaryDao();
            // The result is cached, so RankSummary rows inserted after the first call do not show
            // up in the returned list.
            List<RankSummary> ranksSummaryNew = targetDao._queryLeaderboard_RanksSummary(id);
            synchronized (this) {
                if(ranksSummary == null) {
                    ranksSummary = ranksSummaryNew;
                }
            }
        }
        return ranksSummary;
    }

}
