package com.zalvara.hoopla.datamodel;

/**
 * Entity mapped to table "RANK_SUMMARY": the columns and relations of Rank.
 */
public class RankSummary extends Rank {

    /**
     * Adds no fields. Every column, getter and lazy relation comes from Rank.
     */
    public RankSummary() {
    }

    public RankSummary(Long id) {
        super(id);
    }

    public RankSummary(Long id, String ownerAvatarURL, String ownerName, Long ownerId, String rank, Long rankPosition, String value, Long rawValue, Long leaderboardId, Long challengeId) {
        super(id, ownerAvatarURL, ownerName, ownerId, rank, rankPosition, value, rawValue, leaderboardId, challengeId);
    }

}
