package com.zalvara.hoopla.datamodel;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity mapped to table "USER".
 */
public class User {

    private Long id;
    private String name;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Null until first read; an empty result is cached as an empty list. */
    private List<UserTeam> teams;

    public User() {
    }

    public User(Long id) {
        this.id = id;
    }

    public User(Long id, String name) {
        this.id = id;
        this.name = name;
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

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<UserTeam> getTeams() {
        // Loaded once and then kept; rows added to or removed from USER_TEAM later are not seen
        // through this list.
        if (teams == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserTeamDao targetDao = daoSession.getUserTeamDao();
            List<UserTeam> teamsNew = targetDao._queryUser_Teams(id);
            // The query runs outside the lock; the second null check keeps the first stored list
            // when two threads race, so all callers share one list.
            synchronized (this) {
                if(teams == null) {
                    teams = teamsNew;
                }
            }
        }
        return teams;
    }

    /** Returns the team of this user whose teamId equals the given one, or null when there is none. */
    public UserTeam getTeamById(Long teamId) {
        // May load the teams and throw DaoException when detached. Teams with a null teamId are
        // skipped, a null argument never matches, and the first match wins over duplicates.
        for (UserTeam team : getTeams()) {
            if (team.getTeamId() != null && team.getTeamId().equals(teamId)) {
                return team;
            }
        }
        return null;
    }

}
