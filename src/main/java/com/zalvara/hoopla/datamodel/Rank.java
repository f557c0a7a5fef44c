/*
 * Holds one RANK row, including two foreign-key columns, leaderboardId and challengeId, each with
 * a lazily loaded to-one object. Each getter loads its target through the DaoSession when the
 * cached resolved key differs from the current foreign key, then caches the object with that key.
 * Each object setter writes the object, its id as the foreign key and the resolved key together,
 * so the next get returns it without a query. Resolving needs a session from __setDaoSession, or
 * the getter throws DaoException.
 */
package com.zalvara.hoopla.datamodel;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "RANK".
 */
public class Rank {

    private Long id;
    private String ownerAvatarURL;
    private String ownerName;
    private Long ownerId;
    private String rank;
    private Long rankPosition;
    private String value;
    private Long rawValue;
    /**
     * This id is the stored column; the leaderboard field below is only a cache of the row it
     * points to.
     */
    private Long leaderboardId;
    private Long challengeId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Holds the last loaded or set leaderboard; it is valid only while leaderboard__resolvedKey
     * equals leaderboardId.
     */
    private Leaderboard leaderboard;
    /**
     * The leaderboardId the cached leaderboard was resolved for; getLeaderboard loads again when
     * leaderboardId no longer equals it.
     */
    private Long leaderboard__resolvedKey;

    private Challenge challenge;
    /**
     * Plays the same role for challengeId as leaderboard__resolvedKey plays for leaderboardId.
     */
    private Long challenge__resolvedKey;

    public Rank() {
    }

    public Rank(Long id) {
        this.id = id;
    }

    /**
     * Relation caches start empty, so the first getLeaderboard or getChallenge call on this
     * instance runs a load.
     */
    public Rank(Long id, String ownerAvatarURL, String ownerName, Long ownerId, String rank, Long rankPosition, String value, Long rawValue, Long leaderboardId, Long challengeId) {
        this.id = id;
        this.ownerAvatarURL = ownerAvatarURL;
        this.ownerName = ownerName;
        this.ownerId = ownerId;
        this.rank = rank;
        this.rankPosition = rankPosition;
        this.value = value;
        this.rawValue = rawValue;
        this.leaderboardId = leaderboardId;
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

    public String getOwnerAvatarURL() {
        return ownerAvatarURL;
    }

    public void setOwnerAvatarURL(String ownerAvatarURL) {
        this.ownerAvatarURL = ownerAvatarURL;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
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

    public Long getRawValue() {
        return rawValue;
    }

    public void setRawValue(Long rawValue) {
        this.rawValue = rawValue;
    }

    public Long getLeaderboardId() {
        return leaderboardId;
    }

    /**
     * Changing the id leaves the cached object in place; the mismatch with the resolved key makes
     * the next getLeaderboard load again, e.g. resolved 3 and now 4 triggers a load of key 4.
     */
    public void setLeaderboardId(Long leaderboardId) {
        this.leaderboardId = leaderboardId;
    }

    public Long getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(Long challengeId) {
        this.challengeId = challengeId;
    }

    /** To-one relationship, resolved on first access. */
    public Leaderboard getLeaderboard() {
        Long __key = this.leaderboardId;
        // Loads when nothing has been resolved yet or when the foreign key changed since the last
        // resolve; with leaderboardId null the resolved key is set to null, so this branch runs
        // again on each call.
        if (leaderboard__resolvedKey == null || !leaderboard__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LeaderboardDao targetDao = daoSession.getLeaderboardDao();
            // The load runs outside the lock, so two threads may both query and the later
            // assignment remains.
            Leaderboard leaderboardNew = targetDao.load(__key);
            synchronized (this) {
                // Setting the object and its key under one lock keeps setLeaderboard from
                // interleaving between the two writes.
                leaderboard = leaderboardNew;
                leaderboard__resolvedKey = __key;
            }
        }
        return leaderboard;
    }

    public void setLeaderboard(Leaderboard leaderboard) {
        // Keeps the foreign key in step with the object, so the row stores the leaderboard's id.
        synchronized (this) {
            this.leaderboard = leaderboard;
            // A leaderboard whose id is null, or a null argument, sets the foreign key to null.
            leaderboardId = leaderboard == null ? null : leaderboard.getId();
            // For example, passing a leaderboard with id 7 makes both leaderboardId and the
            // resolved key 7, so getLeaderboard returns this object without a query.
            leaderboard__resolvedKey = leaderboardId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Challenge getChallenge() {
        Long __key = this.challengeId;
        // Same rule as getLeaderboard: loads when unresolved or when challengeId no longer equals
        // the resolved key.
        if (challenge__resolvedKey == null || !challenge__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChallengeDao targetDao = daoSession.getChallengeDao();
            // Loaded outside the lock; with concurrent callers the later assignment remains.
            Challenge challengeNew = targetDao.load(__key);
            synchronized (this) {
                challenge = challengeNew;
                challenge__resolvedKey = __key;
            }
        }
        return challenge;
    }

    public void setChallenge(Challenge challenge) {
        // Keeps the foreign key in step with the object, so the row stores the challenge's id.
        synchronized (this) {
            this.challenge = challenge;
            challengeId = challenge == null ? null : challenge.getId();
            // For example, a challenge with id 2 sets challengeId and the resolved key to 2, so
            // getChallenge returns it without a query.
            challenge__resolvedKey = challengeId;
        }
    }

}
