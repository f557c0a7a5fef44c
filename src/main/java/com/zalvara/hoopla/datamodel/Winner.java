/*
 * Holds one WINNER row, with owner details, rank, value and reward image, and links it to its
 * Challenge. WinnerDao fills the nine column fields from a cursor and passes in the DaoSession.
 * getChallenge uses that session to load the Challenge keyed by challengeId and caches it with the
 * key it was loaded for. setChallenge updates the object, the id and the resolved key together, so
 * a later get returns the given object without a database read.
 */
package com.zalvara.hoopla.datamodel;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "WINNER".
 */
public class Winner {

    /**
     * Null until insert; WinnerDao.updateKeyAfterInsert fills it from the new row id.
     */
    private Long id;
    private String ownerName;
    private String ownerAvatarURL;
    private Long ownerId;
    private String rank;
    private Long rankPosition;
    private String value;
    private String rewardAvatarUrl;
    /**
     * Foreign key of the owning Challenge. WinnerDao._queryChallenge_Winners selects winners by
     * this value.
     */
    private Long challengeId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Challenge challenge;
    /**
     * The challengeId that the cached challenge belongs to. Any difference from challengeId
     * triggers a reload.
     */
    private Long challenge__resolvedKey;

    public Winner() {
    }

    public Winner(Long id) {
        this.id = id;
    }

    public Winner(Long id, String ownerName, String ownerAvatarURL, Long ownerId, String rank, Long rankPosition, String value, String rewardAvatarUrl, Long challengeId) {
        this.id = id;
        this.ownerName = ownerName;
        this.ownerAvatarURL = ownerAvatarURL;
        this.ownerId = ownerId;
        this.rank = rank;
        this.rankPosition = rankPosition;
        this.value = value;
        this.rewardAvatarUrl = rewardAvatarUrl;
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

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerAvatarURL() {
        return ownerAvatarURL;
    }

    public void setOwnerAvatarURL(String ownerAvatarURL) {
        this.ownerAvatarURL = ownerAvatarURL;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRewardAvatarUrl() {
        return rewardAvatarUrl;
    }

    public void setRewardAvatarUrl(String rewardAvatarUrl) {
        this.rewardAvatarUrl = rewardAvatarUrl;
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
        // Example: the cache was resolved for 3 and challengeId is still 3, so the cached object
        // is returned with no load. After setChallengeId(4), 3 no longer equals 4 and Challenge 4
        // is loaded. A null challengeId leaves the resolved key null, so each call loads again.
        if (challenge__resolvedKey == null || !challenge__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChallengeDao targetDao = daoSession.getChallengeDao();
            // Loading happens without the lock. Only the swap of the object and its key below is
            // synchronized.
            Challenge challengeNew = targetDao.load(__key);
            // The lock makes challenge and its resolved key change together, so another thread
            // never sees one updated without the other.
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
            // Setting the resolved key to the new id marks the given object as current. Setting
            // null clears both the link and the cache key.
            challenge__resolvedKey = challengeId;
        }
    }

}
