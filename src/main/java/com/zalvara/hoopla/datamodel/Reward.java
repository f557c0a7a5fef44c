/*
 * Holds one REWARD row in memory and links it to the Challenge it belongs to. RewardDao fills the
 * six column fields from a cursor and, through attachEntity, hands over the DaoSession.
 * getChallenge later uses that session to load the Challenge whose key is challengeId, and caches
 * it along with the key it was loaded for. setChallenge writes the object and the id together, so
 * the cache and the foreign key stay in step.
 */
package com.zalvara.hoopla.datamodel;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "REWARD".
 */
public class Reward {

    /**
     * Null until the row is inserted; RewardDao.updateKeyAfterInsert then stores the new row id
     * here.
     */
    private Long id;
    private String avatarUrl;
    private String name;
    private String rank;
    private Long rankPosition;
    /**
     * Foreign key of the owning Challenge. Changing it through setChallengeId makes the next
     * getChallenge reload.
     */
    private Long challengeId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Challenge challenge;
    /**
     * The challengeId that the cached challenge was loaded for. A mismatch with challengeId forces
     * a reload.
     */
    private Long challenge__resolvedKey;

    public Reward() {
    }

    public Reward(Long id) {
        this.id = id;
    }

    public Reward(Long id, String avatarUrl, String name, String rank, Long rankPosition, Long challengeId) {
        this.id = id;
        this.avatarUrl = avatarUrl;
        this.name = name;
        this.rank = rank;
        this.rankPosition = rankPosition;
        this.challengeId = challengeId;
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

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public Long getRankPosition() {
        return rankPosition;
    }

    public void setRankPosition(Long rankPosition) {
        this.rankPosition = rankPosition;
    }

    public Long getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(Long challengeId) {
        this.challengeId = challengeId;
    }

    /** To-one relationship, resolved on first access. */
    public Challenge getChallenge() {
        Long __key = this.challengeId;
        // Example: if the resolved key is 5 and setChallengeId(7) was called, 5 is not equal to 7,
        // so Challenge 7 is loaded. When challengeId is null, the resolved key stays null, so
        // every call takes this path again.
        if (challenge__resolvedKey == null || !challenge__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChallengeDao targetDao = daoSession.getChallengeDao();
            // The load runs outside the lock. Only the object and its key are swapped atomically
            // below.
            Challenge challengeNew = targetDao.load(__key);
            synchronized (this) {
                challenge = challengeNew;
                challenge__resolvedKey = __key;
            }
        }
        return challenge;
    }

    public void setChallenge(Challenge challenge) {
        synchronized (this) {
            this.challenge = challenge;
            challengeId = challenge == null ? null : challenge.getId();
            // Marks the given object as already resolved, so the next getChallenge returns it
            // without touching the database.
            challenge__resolvedKey = challengeId;
        }
    }

}
