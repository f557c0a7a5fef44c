package com.zalvara.hoopla;

import android.content.Context;

import com.zalvara.hoopla.datamodel.User;
import com.zalvara.hoopla.datamodel.UserDao;
import com.zalvara.hoopla.datamodel.UserTeam;
import com.zalvara.hoopla.datamodel.UserTeamDao;
import com.zalvara.hoopla.utils.BaseManager;
import com.zalvara.hoopla.utils.RestClient;
import com.zalvara.hoopla.utils.SyncHandler;
import com.zalvara.hoopla.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user and its teams, kept in the User and UserTeam tables and fetched from the
 * backend's "user" resource.
 */
public class UserManager extends BaseManager {

    private static final String TAG = UserManager.class.getSimpleName();
    private static final String USER_PATH = "user";

    /**
     * Created on first use; later calls ignore the context they pass.
     */
    private static UserManager sInstance;

    private UserDao mUserDao;
    private UserTeamDao mUserTeamDao;

    private UserManager(Context context) {
        super(context);
        mUserDao = getDaoSession().getUserDao();
        mUserTeamDao = getDaoSession().getUserTeamDao();
    }

    public static UserManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new UserManager(context);
        return sInstance;
    }

    /**
     * The stored user (its teams are read through getTeams()), or null while none is stored.
     */
    public User getLoggedUser() {
        // One row is enough because a sync deletes every stored user before inserting the new one.
        List<User> users = mUserDao.queryBuilder().limit(1).list();
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * Fetches the signed-in user and stores it with its teams in one transaction, in place of the
     * ones stored before. The handler gets the stored User, on the request's worker thread.
     */
    public void startUserSynchronization(final SyncHandler handler) {
        Utils.Log(TAG, "Synchronizing User...");
        RestClient.getInstance(getContext()).get(USER_PATH, null, new SyncHandler() {
            @Override
            public void onSuccess(Object responseBody) {
                final User user = new User();
                final List<UserTeam> teams = new ArrayList<UserTeam>();
                try {
                    // A missing "data", "id" or "name" throws JSONException, and the whole sync
                    // fails with nothing stored.
                    JSONObject userJson = ((JSONObject) responseBody).getJSONObject(RestClient.RESPONSE_DATA);
                    user.setId(userJson.getLong("id"));
                    user.setName(userJson.getString("name"));
                    // A missing "teams" array leaves the user with no teams; one team without id
                    // or name fails the whole sync.
                    JSONArray teamsJson = userJson.optJSONArray("teams");
                    for (int i = 0; teamsJson != null && i < teamsJson.length(); i++) {
                        JSONObject teamJson = teamsJson.getJSONObject(i);
                        UserTeam team = new UserTeam();
                        team.setTeamId(teamJson.getLong("id"));
                        team.setName(teamJson.getString("name"));
                        // Team rows point back to the user by its id, which getTeams() relies on.
                        team.setUserId(user.getId());
                        teams.add(team);
                    }
                } catch (JSONException e) {
                    Utils.Log(TAG, "Unexpected user answer: " + e.getMessage());
                    handler.onFailure(new Error("Error synchronizing with server"));
                    return;
                }

                try {
                    // One transaction: if any insert throws, the deletes roll back too, and the
                    // previously stored user and teams stay.
                    getDaoSession().runInTx(new Runnable() {
                        @Override
                        public void run() {
                            mUserTeamDao.deleteAll();
                            mUserDao.deleteAll();
                            // The inserted objects take the place of any cached ones, so
                            // getTeams() of the user read afterwards is loaded anew.
                            mUserDao.insert(user);
                            for (UserTeam team : teams) {
                                mUserTeamDao.insert(team);
                            }
                        }
                    });
                } catch (RuntimeException e) {
                    Utils.Log(TAG, "Error to persist user: " + e);
                    handler.onFailure(new Error("Error when try to persist."));
                    return;
                }
                // Reached only after the transaction has committed; each path calls the handler
                // exactly once.
                handler.onSuccess(user);
            }

            @Override
            public void onFailure(Error error) {
                Utils.Log(TAG, "Error Status: " + error.getMessage());
                // The underlying error is only logged; the caller gets a generic message.
                handler.onFailure(new Error("Error synchronizing with server"));
            }
        });
    }
}
