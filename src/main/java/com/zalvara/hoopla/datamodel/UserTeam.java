/*
 * Holds one USER_TEAM row: a team name and team id tied to a user through userId. Unlike Reward
 * and Winner, it keeps no session and has no lazy relation.
 */
package com.zalvara.hoopla.datamodel;

/**
 * Entity mapped to table "USER_TEAM".
 */
public class UserTeam {

    private Long id;
    /**
     * Compared by User.getTeamById. It is distinct from id, which is this row's own key.
     */
    private Long teamId;
    private String name;
    /**
     * Rows are grouped per user by this value in UserTeamDao._queryUser_Teams.
     */
    private Long userId;

    public UserTeam() {
    }

    public UserTeam(Long id) {
        this.id = id;
    }

    public UserTeam(Long id, Long teamId, String name, Long userId) {
        this.id = id;
        this.teamId = teamId;
        this.name = name;
        this.userId = userId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTeamId() {
        return teamId;
    }

    public void setTeamId(Long teamId) {
        this.teamId = teamId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

}
