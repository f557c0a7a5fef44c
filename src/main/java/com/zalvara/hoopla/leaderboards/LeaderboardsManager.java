/*
 * Mirrors server leaderboards into local DAO tables and serves them back in pages of ten. The
 * summary sync reads one page of leaderboards. For each one it fetches the top and relative
 * rankings in two chained requests and builds a LeaderboardHolder with the leader plus a window
 * around the logged user. It counts down the shared mLeaderboardCount until the last callback
 * writes the collected holders in one transaction on a new thread. The next leaderboard page URL
 * lives in a Utils property, while each leaderboard keeps its own next-rank URL for the full rank
 * sync. Network and property calls use the static context set by getInstance, so getInstance must
 * run before any sync.
 */
package com.zalvara.hoopla.leaderboards;

import android.content.Context;

import com.zalvara.hoopla.UserManager;
import com.zalvara.hoopla.datamodel.Leaderboard;
import com.zalvara.hoopla.datamodel.LeaderboardDao;
import com.zalvara.hoopla.datamodel.Rank;
import com.zalvara.hoopla.datamodel.RankDao;
import com.zalvara.hoopla.datamodel.RankSummary;
import com.zalvara.hoopla.datamodel.RankSummaryDao;
import com.zalvara.hoopla.datamodel.User;
import com.zalvara.hoopla.utils.BaseManager;
import com.zalvara.hoopla.utils.RestClient;
import com.zalvara.hoopla.utils.SyncHandler;
import com.zalvara.hoopla.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the DAOs taken from BaseManager's session and the sync state that the
 * asynchronous callbacks below read and change.
 */
public class LeaderboardsManager extends BaseManager {

    private static final String TAG = LeaderboardsManager.class.getSimpleName() + ":";
    /**
     * Page size for fetchLeaderboards; the same value also decides where the look-ahead query
     * starts.
     */
    private static final int LEADERBOARDS_PER_PAGE = 10;
    private static final int RANKS_PER_PAGE = 10;
    private static final String LEADERBOARDS_PATH = "leaderboards";
    /**
     * Formatted with a leaderboard id, so id 7 gives leaderboards/7/ranks, used by the ranking
     * views and by the full rank paging.
     */
    private static final String LEADERBOARDS_RANK_PATH = LEADERBOARDS_PATH + "/%d/ranks";
    /**
     * Key under which Utils keeps the URL of the next leaderboard page between summary syncs.
     */
    private static final String NEXT_LEADERBOARD_URL = "nextLeaderboardURL";

    private static LeaderboardsManager sInstance = null;
    /**
     * Replaced on every getInstance call and read by the RestClient and Utils.getInstance calls,
     * so the latest caller's context is the one in use.
     */
    private static Context context = null;

    /**
     * Set while a summary sync runs, so an overlapping call gets SYNC_IN_PROGRESS instead of a
     * second request; the full rank sync does not check it.
     */
    private boolean mSyncInProgress = false;
    /**
     * Number of leaderboards on the current page whose ranking callbacks have not yet returned;
     * the callback that brings it to zero persists the page.
     */
    private int mLeaderboardCount = 0;

    private LeaderboardDao mLeaderboardDao;
    private RankDao mRankDao;
    private RankSummaryDao mRankSummaryDao;


    private LeaderboardsManager(Context context) {
        super(context);

        // DAOs are taken once from the shared session; persistLeaderboardHolders also uses that
        // session for its transaction.
        mLeaderboardDao = getDaoSession().getLeaderboardDao();
        mRankDao = getDaoSession().getRankDao();
        mRankSummaryDao = getDaoSession().getRankSummaryDao();
    }

    public static LeaderboardsManager getInstance(Context pContext) {
        if (sInstance == null) {
            // Only the first call constructs the manager, so the DAO session comes from the first
            // context passed.
            sInstance = new LeaderboardsManager(pContext);
        }
        context = pContext;
        return sInstance;
    }

    /**
     * Returns up to ten leaderboards sorted by name, followed by a Leaderboard with SHOW_MORE_ID
     * when a later row exists; callers must treat that last item as a cell, not data.
     */
    public ArrayList<Leaderboard> fetchLeaderboards(int pageNumber) {
        // Page numbers start at 0, so page 2 reads rows 20 through 29 ordered by name.
        int from = pageNumber * LEADERBOARDS_PER_PAGE;
        int limit = LEADERBOARDS_PER_PAGE;

        // Bring the requested page.
        ArrayList<Leaderboard> list = (ArrayList<Leaderboard>) mLeaderboardDao.queryBuilder()
                .offset(from)
                .limit(limit)
                .orderAsc(LeaderboardDao.Properties.Name)
                .list();

        // Always bring 10 more items to see if there are more pages.
        from = (pageNumber + 1) * LEADERBOARDS_PER_PAGE;
        // With 25 rows and page 1, the first query gives rows 10 to 19 and this one rows 20 to 24,
        // so the extra cell is added; on page 2 this query is empty and it is not.
        ArrayList<Leaderboard> nextPageList = (ArrayList<Leaderboard>) mLeaderboardDao.queryBuilder()
                .offset(from)
                .limit(limit)
                .orderAsc(LeaderboardDao.Properties.Name)
                .list();

        // If there are more pages add the "show more" cell
        if (nextPageList != null && nextPageList.size() > 0) {
            Leaderboard showMoreLeaderboard = new Leaderboard(SHOW_MORE_ID);
            list.add(showMoreLeaderboard);
        }

        return list;
    }

    public Leaderboard fetchLeaderboardById(Long leaderboardId) {
        // Loads by primary key, which the summary sync sets from the server's id.
        return mLeaderboardDao.load(leaderboardId);
    }

    /**
     * Same paging and SHOW_MORE_ID scheme as fetchLeaderboards, limited to one leaderboard and
     * ordered by the numeric rankPosition rather than the rank text.
     */
    public ArrayList<Rank> fetchRanksForLeaderboard(long leaderboardId, int pageNumber) {
        int from = pageNumber * RANKS_PER_PAGE;
        int limit = RANKS_PER_PAGE;

        // Bring the requested page.
        ArrayList<Rank> ranks = (ArrayList<Rank>) mRankDao.queryBuilder()
                .where(RankDao.Properties.LeaderboardId.eq(leaderboardId))
                .offset(from)
                .limit(limit)
                .orderAsc(RankDao.Properties.RankPosition)
                .list();

        // Always bring 10 more items to see if there are more pages.
        from = (pageNumber + 1) * RANKS_PER_PAGE;
        ArrayList<Rank> nextPageList = (ArrayList<Rank>) mRankDao.queryBuilder()
                .where(RankDao.Properties.LeaderboardId.eq(leaderboardId))
                .offset(from)
                .limit(limit)
                .orderAsc(RankDao.Properties.RankPosition)
                .list();

        // If there are more pages add the "show more" cell
        if (nextPageList != null && nextPageList.size() > 0) {
            Rank showMoreRank = new Rank(SHOW_MORE_ID);
            ranks.add(showMoreRank);
        }

        return ranks;
    }

    /**
     * Only builds an unsaved Leaderboard from the JSON id, name and type; it is inserted later by
     * persistLeaderboardHolders. A missing key throws JSONException to the caller.
     */
    private Leaderboard saveLeaderboard(JSONObject leaderboard) throws JSONException {

        Leaderboard newLeaderboard = new Leaderboard();
        newLeaderboard.setId(leaderboard.getLong("id"));
        newLeaderboard.setName(leaderboard.getString("name"));
        newLeaderboard.setType(leaderboard.getString("type"));

        return newLeaderboard;
    }

    /**
     * Builds an unsaved RankSummary tied to the leaderboard; rankPosition comes from the rank text
     * through getNumberForOrdinal, while the text itself is kept in rank.
     */
    private RankSummary saveRankSummary(Leaderboard leaderboard, JSONObject rankSummary) throws JSONException {
        RankSummary newRankSummary = new RankSummary();
        newRankSummary.setLeaderboard(leaderboard);
        newRankSummary.setOwnerAvatarURL(rankSummary.getString("owner_avatar_url"));
        newRankSummary.setOwnerId(rankSummary.getLong("owner_id"));
        newRankSummary.setOwnerName(rankSummary.getString("owner_name"));
        newRankSummary.setRank(rankSummary.getString("rank"));
        newRankSummary.setValue(rankSummary.getString("value"));
        newRankSummary.setRankPosition(Long.valueOf(getNumberForOrdinal(rankSummary.getString("rank"))));

        return newRankSummary;
    }

    /**
     * Unlike the two builders above, inserts the Rank at once and outside any transaction, so
     * ranks parsed before a JSON error in the same page stay stored.
     */
    private void saveRank(Leaderboard leaderboard, JSONObject rank) throws JSONException {
        Rank newRank = new Rank();
        newRank.setLeaderboard(leaderboard);
        newRank.setOwnerAvatarURL(rank.getString("owner_avatar_url"));
        newRank.setOwnerId(rank.getLong("owner_id"));
        newRank.setOwnerName(rank.getString("owner_name"));
        newRank.setRank(rank.getString("rank"));
        newRank.setValue(rank.getString("value"));
        // rankPosition is the ordering key that fetchRanksForLeaderboard sorts on.
        newRank.setRankPosition(Long.valueOf(getNumberForOrdinal(rank.getString("rank"))));

        mRankDao.insert(newRank);
    }

    /**
     * Deletes each stored leaderboard after removing its ranks and summaries by leaderboard id;
     * both callers reach it only when the list is rebuilt from the first page.
     */
    private void deleteLeaderboardsOnCascade() {
        ArrayList<Leaderboard> list = (ArrayList<Leaderboard>) mLeaderboardDao.queryBuilder().list();
        for (Leaderboard leaderboard : list) {
            if (leaderboard != null) {

                deleteRanksOnLeaderboard(leaderboard);
                deleteRanksSummaryOnLeaderboard(leaderboard);
                mLeaderboardDao.delete(leaderboard);
            }
        }
    }

    private void deleteRanksOnLeaderboard(Leaderboard leaderboard) {
        // Removes every Rank of this leaderboard in one delete statement; the leaderboard row
        // itself is left for the caller.
        mRankDao.queryBuilder()
                .where(RankDao.Properties.LeaderboardId.eq(leaderboard.getId()))
                .buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
    }

    private void deleteRanksSummaryOnLeaderboard(Leaderboard leaderboard) {
        mRankSummaryDao.queryBuilder()
                .where(RankSummaryDao.Properties.LeaderboardId.eq(leaderboard.getId()))
                .buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
    }

    /**
     * Fetches the next unread page of leaderboards, or the first page when none is stored or
     * resetLeaderboards is true. It reports SYNC_IN_PROGRESS, NO_ITEMS, NO_MORE_PAGES or, after
     * persisting, SYNC_COMPLETED through handler, and errors through onFailure.
     */
    public void startSummarySynchronizationInBackground(final boolean resetLeaderboards,
                                                        final SyncHandler handler) {

        Utils.Log("Synchronizing Summary Leaderboards summary...");

        if (mSyncInProgress) {
            /* Already running another synchronization. */
            Utils.Log("Another synchronization in progress...aborting.");
            handler.onSuccess(SYNC_IN_PROGRESS);
            return;
        }

        // Set before any request so a call arriving while this one waits on the network returns
        // early; each path that reports to handler clears it again.
        mSyncInProgress = true;
        String url = Utils.getInstance(context).getStringProperty(NEXT_LEADERBOARD_URL);
        if (url == null || url.equals("") || resetLeaderboards) {
            url = LEADERBOARDS_PATH; // First Leaderboard page.
        } else {
            // A stored URL is passed through RestClient.normalizeHTTPHeader before use; the
            // literal first-page path is not.
            url = RestClient.normalizeHTTPHeader(url);
        }

        // Kept final so the callback can tell a first-page request from a later one.
        final String finalUrl = url;
        // When the stored URL is RestClient.PAGINATION_DONT_ASK_MORE, nothing is requested and
        // NO_MORE_PAGES is returned at once; resetLeaderboards avoids this because it replaced the
        // URL above.
        if (!url.equals(RestClient.PAGINATION_DONT_ASK_MORE)) {
            RestClient.getInstance(LeaderboardsManager.context).get(url, null, new SyncHandler() {

                @Override
                public void onSuccess(Object responseBody) {
                    try {
                        JSONArray leaderboards = ((JSONObject) responseBody).getJSONArray(RestClient.RESPONSE_DATA);
                        // An empty first response wipes every stored leaderboard with its ranks
                        // and summaries; an empty later page only ends the paging.
                        if (leaderboards.length() == 0) {
                            if (finalUrl.equals(LEADERBOARDS_PATH)) {
                                deleteLeaderboardsOnCascade();
                            }
                            // Still stores the next URL from the response headers, so the
                            // following sync continues from there.
                            Utils.getInstance(context).saveProperty(NEXT_LEADERBOARD_URL, RestClient.getNextURL(
                                    ((JSONObject) responseBody).getJSONObject(RestClient.RESPONSE_HEADERS)));
                            mSyncInProgress = false;
                            handler.onSuccess(NO_ITEMS);
                        } else {

                            final String nextLeaderboardURL = RestClient.getNextURL(
                                    ((JSONObject) responseBody).getJSONObject(RestClient.RESPONSE_HEADERS));
                            // The counter starts at the page size, so 10 leaderboards mean ten
                            // pending callbacks, one per startTopRanksSynchronization call.
                            mLeaderboardCount = leaderboards.length();
                            // Filled only by successful callbacks, so failed leaderboards are left
                            // out of this page's write.
                            final ArrayList<LeaderboardHolder> leaderboardHolders = new ArrayList<>();

                            /**
                             * Requesting the ranks of each leaderboard asynchronously.
                             */
                            for (int i = 0; i < leaderboards.length(); i++) {
                                startTopRanksSynchronization(leaderboards.getJSONObject(i), new SyncHandler() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        // Callbacks may arrive on different threads, so the
                                        // decrement, add and zero test share the class lock and
                                        // only one callback sees the count reach zero.
                                        synchronized (LeaderboardsManager.class) {
                                            mLeaderboardCount--;
                                            leaderboardHolders.add((LeaderboardHolder) result);

                                            if (mLeaderboardCount == 0) {
                                                /* Just saving database info one time. */
                                                mSyncInProgress = false;
                                                // The last callback starts the write, whether it
                                                // succeeded or failed; the new Utils property is
                                                // saved right after the write thread starts, not
                                                // after it finishes.
                                                persistLeaderboardHolders(leaderboardHolders, handler, resetLeaderboards);
                                                Utils.getInstance(context).saveProperty(NEXT_LEADERBOARD_URL, nextLeaderboardURL);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Error error) {
                                        // A failure counts down like a success, so one bad
                                        // leaderboard does not stall the page; if all fail, the
                                        // write runs with an empty list, which with
                                        // resetLeaderboards still clears the tables.
                                        synchronized (LeaderboardsManager.class) {
                                            mLeaderboardCount--;
                                            Utils.Log(TAG + "Error: " + error.getStackTrace());
                                            if (mLeaderboardCount == 0) {
                                                /* Just saving database info one time. */
                                                mSyncInProgress = false;
                                                persistLeaderboardHolders(leaderboardHolders, handler, resetLeaderboards);
                                                Utils.getInstance(context).saveProperty(NEXT_LEADERBOARD_URL, nextLeaderboardURL);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        // Catches parse errors and a JSONException thrown by
                        // startTopRanksSynchronization inside the loop; the flag is released so
                        // later syncs can run.
                        e.printStackTrace();
                        handler.onFailure(new Error("Error synchronizing with server: " + e.getMessage()));
                        mSyncInProgress = false;
                    }
                }

                @Override
                public void onFailure(Error error) {
                    // The page request itself failed, so nothing has been written yet.
                    mSyncInProgress = false;
                    handler.onFailure(new Error("Error synchronizing with server: " + error.getMessage()));
                }
            });
        } else {
            mSyncInProgress = false;
            handler.onSuccess(NO_MORE_PAGES);
        }

    }

    /**
     * Writes one page of holders on a new thread inside a single transaction, so a reset wipe and
     * the new rows commit or roll back together.
     */
    private void persistLeaderboardHolders(final ArrayList<LeaderboardHolder> leaderboardHolders,
                                           final SyncHandler handler, final boolean resetLeaderboards) {
        /**
         * We will synchronize leaderboards with our base
         */
        new Thread(new Runnable() {
            @Override
            public void run() {
                LeaderboardsManager.this.getDaoSession().runInTx(new Runnable() {
                    @Override
                    public void run() {

                        if (resetLeaderboards) {
                            deleteLeaderboardsOnCascade();
                        }

                        for (LeaderboardHolder holder : leaderboardHolders) {
                            // insertOrReplace keys on the server id, so a leaderboard seen again
                            // overwrites its row.
                            mLeaderboardDao.insertOrReplace(holder.getLeaderboard());

                            for (RankSummary summary : holder.getRankSummaries()) {
                                mRankSummaryDao.insertOrReplace(summary);
                            }
                        }

                        // Called on the worker thread from inside the transaction, before runInTx
                        // returns, so handler code runs off the caller's thread.
                        handler.onSuccess(SYNC_COMPLETED);
                    }
                });
            }
        }).start();

    }

    /**
     * First of two chained requests per leaderboard: asks leaderboards/{id}/ranks with
     * display=top_rankings and passes a non-empty list on to the relative request; an empty list
     * is reported as failure.
     */
    private void startTopRanksSynchronization(final JSONObject leaderboard, final SyncHandler leaderboardHandler)
            throws JSONException {
        // Throws JSONException to the caller's loop when the leaderboard JSON lacks an id, before
        // any request is made.
        String url = String.format(Locale.US, LEADERBOARDS_RANK_PATH, leaderboard.getLong("id"));
        HashMap<String, String> params = new HashMap<>();
        params.put("display", "top_rankings");
        RestClient.getInstance(LeaderboardsManager.context).get(url, params, new SyncHandler() {

            @Override
            public void onSuccess(Object responseBody) {
                try {

                    final JSONArray topRanks = ((JSONObject) responseBody).getJSONArray(RestClient.RESPONSE_DATA);
                    if (topRanks.length() > 0) {
                        startRelativeRanksSynchronization(leaderboard, topRanks, new SyncHandler() {
                            @Override
                            public void onSuccess(Object result) {
                                leaderboardHandler.onSuccess(result);
                            }

                            @Override
                            public void onFailure(Error error) {
                                leaderboardHandler.onFailure(error);
                            }
                        });
                    } else {
                        // With no top ranks there is no leader entry, so this leaderboard gets no
                        // holder on this page.
                        leaderboardHandler.onFailure(new Error("Error synchronizing with server"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions become failures so the countdown in the summary sync still
                    // advances.
                    leaderboardHandler.onFailure(new Error(e));
                }

            }

            @Override
            public void onFailure(Error error) {
                Utils.Log("Error Status: " + error.getMessage());
                leaderboardHandler.onFailure(new Error("Error synchronizing with server: " + error.getMessage()));
            }
        });

    }

    /**
     * Second request of the chain, on the same path with display=relative_rankings;
     * createLeaderboardHolder runs only when both lists are non-empty.
     */
    private void startRelativeRanksSynchronization(final JSONObject leaderboard, final JSONArray topRanks,
                                                   final SyncHandler leaderboardHandler)
            throws JSONException {
        String url = String.format(Locale.US, LEADERBOARDS_RANK_PATH, leaderboard.getLong("id"));
        HashMap<String, String> params = new HashMap<>();
        params.put("display", "relative_rankings");
        RestClient.getInstance(context).get(url, params, new SyncHandler() {

            @Override
            public void onSuccess(Object responseBody) {
                try {
                    JSONArray relativeRanks = ((JSONObject) responseBody).getJSONArray(RestClient.RESPONSE_DATA);
                    if (relativeRanks.length() > 0) {
                        createLeaderboardHolder(leaderboard, topRanks, relativeRanks, leaderboardHandler);
                    } else {
                        leaderboardHandler.onFailure(new Error("Error synchronizing with server"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    leaderboardHandler.onFailure(new Error(e));
                }
            }

            @Override
            public void onFailure(Error error) {
                Utils.Log("Error Status: " + error.getMessage());
                leaderboardHandler.onFailure(new Error("Error synchronizing with server: " + error.getMessage()));
            }

        });
    }

    /**
     * Builds the holder from both lists and hands it to leaderboardHandler. Its first summary is
     * top rank 0, then a window of relative ranks around the logged user. A JSONException becomes
     * a failure; other exceptions reach the caller's catch.
     */
    private void createLeaderboardHolder(JSONObject leaderboard, JSONArray topRanks, JSONArray relativeRanks,
                                         SyncHandler leaderboardHandler) throws JSONException {

        try {
            LeaderboardHolder holder = new LeaderboardHolder();

            /* First is the leaderboard. */
            Leaderboard newLeaderboard = saveLeaderboard(leaderboard);
            holder.setLeaderboard(newLeaderboard);

            /* Second is the leader position. */
            holder.getRankSummaries().add(saveRankSummary(newLeaderboard, topRanks.getJSONObject(0)));

            // Ends as the position of the first relative entry owned by the logged user, or by one
            // of the user's teams on team boards; if none matches it equals
            // relativeRanks.length().
            int indexOfCurrentUser = 0;
            // We need to show current user rank position.
            User loggedUser = UserManager.getInstance(getContext()).getLoggedUser();

            // TEAM boards list team owners, so the match is on the user's teams rather than on the
            // user id.
            if (newLeaderboard.getType().equals(TEAM)) {
                for (int k = 0; k < relativeRanks.length(); k++) {
                    // Take the index of the user's team.
                    if (loggedUser.getTeamById(relativeRanks.getJSONObject(k).getLong("owner_id")) != null)
                        break;

                    indexOfCurrentUser++;
                }
            } else {
                // For other boards owner_id is compared with the logged user's id.
                for (int i = 0; i < relativeRanks.length(); i++) {
                    // Take the index of the current logged user.
                    if (loggedUser.getId().equals(relativeRanks.getJSONObject(i).getLong("owner_id")))
                        break;
                    indexOfCurrentUser++;
                }
            }

            /**
             * If the current user is one of the first two relative ranks,
             * the relative ranks 1 to 5 are shown after the leader.
             * Otherwise the ranks from the one before the current user
             * up to three after it are shown.
             */
            if (indexOfCurrentUser < 2) {
                // Index 0 or 1 adds relative entries 1 to 5 when ten exist; entry 0 is never added
                // here, and fewer entries shorten the list.
                for (int i = 1; i < 6 && i < relativeRanks.length(); i++) {
                    holder.getRankSummaries().add(saveRankSummary(newLeaderboard, relativeRanks.getJSONObject(i)));
                }
            } else {
                /* Paint the rank for current user. */
                for (int i = indexOfCurrentUser - 1; i <= indexOfCurrentUser + 3 && i < relativeRanks.length(); i++) {
                    // With index 5 and ten entries this adds entries 4 through 8; with no match
                    // among four entries the index is 4, so only entry 3 is added.
                    holder.getRankSummaries().add(saveRankSummary(newLeaderboard, relativeRanks.getJSONObject(i)));
                }
            }

            // The holder is still unsaved; it is written once the whole page has reported.
            leaderboardHandler.onSuccess(holder);
        } catch (JSONException e) {
            // A missing key in any entry drops this leaderboard from the page instead of passing
            // on a partial holder.
            leaderboardHandler.onFailure(new Error("Error persist leadeboard."));
        }
    }

    /**
     * Pages through all ranks of one leaderboard using the next-rank URL kept on the leaderboard
     * itself; resetRanks restarts at the first page. Ranks go straight to the database, and
     * handler gets null on every success.
     */
    public void startRanksSynchronizationInBackground(final Leaderboard leaderboard, final boolean resetRanks,
                                                      final SyncHandler handler) {

        Utils.Log("Synchronizing Ranks Leaderboards...");
        String url = leaderboard.getNextRankURL();
        if (url == null || url.equals("") || resetRanks) {
            url = String.format(Locale.US, LEADERBOARDS_RANK_PATH, leaderboard.getId());
        }

        // Without a reset, a stored PAGINATION_DONT_ASK_MORE URL ends paging with a plain success
        // and no request.
        if (!url.equals(RestClient.PAGINATION_DONT_ASK_MORE) || resetRanks) {
            RestClient.getInstance(LeaderboardsManager.context).get(url, null, new SyncHandler() {

                @Override
                public void onSuccess(Object responseBody) {

                    try {
                        JSONArray ranks = ((JSONObject) responseBody).getJSONArray(RestClient.RESPONSE_DATA);
                        if (ranks.length() > 0) {
                            final String nextRanksURL = RestClient.getNextURL(
                                    ((JSONObject) responseBody).getJSONObject(RestClient.RESPONSE_HEADERS));

                            if (resetRanks) {
                                // Old ranks are removed only after a non-empty first page has
                                // arrived, so a failed or empty reset keeps the previous ranks.
                                deleteRanksOnLeaderboard(leaderboard);
                            }

                            for (int i = 0; i < ranks.length(); i++) {
                                saveRank(leaderboard, ranks.getJSONObject(i));
                            }

                            // Saved on the entity so the next call continues from this page.
                            leaderboard.setNextRankURL(nextRanksURL);
                            mLeaderboardDao.update(leaderboard);

                            handler.onSuccess(null);
                        } else {
                            Utils.Log("NO MORE RANKS FOR LEADERBOARD: " + leaderboard.getId());
                            // An empty page is not an error, and the stored next-rank URL is left
                            // unchanged.
                            handler.onSuccess(null);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.onFailure(new Error("Error synchronizing with server: " + e.getMessage()));
                    }
                }

                @Override
                public void onFailure(Error error) {
                    handler.onFailure(new Error("Error synchronizing with server: " + error.getMessage()));
                }
            });
        } else {
            handler.onSuccess(null);
        }
    }

    /**
     * Pairs an unsaved leaderboard with its ordered summaries while the page countdown runs;
     * persistLeaderboardHolders reads both.
     */
    private class LeaderboardHolder {
        Leaderboard leaderboard;
        /**
         * Created empty so createLeaderboardHolder can add to it through the getter.
         */
        ArrayList<RankSummary> rankSummaries = new ArrayList<>();

        public ArrayList<RankSummary> getRankSummaries() {
            return rankSummaries;
        }

        public Leaderboard getLeaderboard() {
            return leaderboard;
        }

        public void setLeaderboard(Leaderboard leaderboard) {
            this.leaderboard = leaderboard;
        }
    }
}
