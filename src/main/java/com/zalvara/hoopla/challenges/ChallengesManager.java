/*
 * Keeps a local greenDAO store of challenges and their rank summaries, rewards, ranks and winners
 * in step with a paginated REST API, and reads that store back in fixed-size pages. A sync for one
 * lifecycle state fetches a page of challenges, then fires follow-up requests for each challenge
 * on it: rewards for upcoming ones, top and then relative ranks for active and completed ones. It
 * counts the replies down and, once all have answered, writes the collected holders in one
 * transaction on a new thread. The next-page URL for each state is kept as a stored property,
 * while per-challenge rank, reward and winner pages keep theirs on the Challenge row. Per-state
 * flags and counters are shared between these callbacks, so while a flag is set a second sync of
 * that state is refused.
 */
package com.zalvara.hoopla.challenges;

import android.content.Context;

import com.zalvara.hoopla.UserManager;
import com.zalvara.hoopla.datamodel.Challenge;
import com.zalvara.hoopla.datamodel.ChallengeDao;
import com.zalvara.hoopla.datamodel.Rank;
import com.zalvara.hoopla.datamodel.RankDao;
import com.zalvara.hoopla.datamodel.RankSummary;
import com.zalvara.hoopla.datamodel.RankSummaryDao;
import com.zalvara.hoopla.datamodel.Reward;
import com.zalvara.hoopla.datamodel.RewardDao;
import com.zalvara.hoopla.datamodel.User;
import com.zalvara.hoopla.datamodel.UserTeam;
import com.zalvara.hoopla.datamodel.Winner;
import com.zalvara.hoopla.datamodel.WinnerDao;
import com.zalvara.hoopla.utils.BaseManager;
import com.zalvara.hoopla.utils.RestClient;
import com.zalvara.hoopla.utils.SyncHandler;
import com.zalvara.hoopla.utils.Utils;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengesManager extends BaseManager {

    /**
     * Prefix for the log lines written when a challenge's follow-up request fails.
     */
    private static final String TAG = ChallengesManager.class.getSimpleName() + ":";

    /**
     * Also serves as the first-page URL: the reply callbacks compare their URL against it to tell
     * a first-page reply, which may wipe local rows, from a later page.
     */
    private static final String CHALLENGES_PATH = "games";
    /**
     * The %d is filled with the challenge id through String.format with Locale.US, so the id is
     * written with ASCII digits. The same path serves the top and relative rank requests during
     * sync and the lazy rank paging.
     */
    private static final String CHALLENGES_RANK_PATH = "games/%d/ranks";
    private static final String CHALLENGES_WINNER_PATH = "games/%d/winners";
    private static final String REWARD_PATH = "games/%d/rewards";

    /**
     * These values are sent as the lifecycle_state query parameter, stored on Challenge rows, and
     * used to pick the sort order and which flag, counter and stored URL a sync uses.
     */
    public static final String UPCOMING_CHALLENGES = "pre_game";
    public static final String ACTIVE_CHALLENGES = "in_progress";
    public static final String COMPLETED_CHALLENGES = "post_game";

    /**
     * Keys under which Utils stores the next page URL for each state; a null or empty value means
     * the next sync starts from the first page.
     */
    private static final String NEXT_ACTIVE_CHALLENGES_URL = "activeChallengesURL";
    private static final String NEXT_UPCOMING_CHALLENGES_URL = "upcomingChallengesURL";
    private static final String NEXT_COMPLETED_CHALLENGES_URL = "completeChallengesURL";

    /**
     * Page sizes for the local fetch methods only; they have no bearing on how many items the
     * server returns per page.
     */
    private static final int CHALLENGES_PER_PAGE = 5;
    private static final int RANKS_PER_PAGE = 10;
    private static final int WINNERS_PER_PAGE = 10;
    private static final int REWARDS_PER_PAGE = 10;

    /**
     * One guard per state, set when a sync of that state starts and cleared when its page
     * finishes, fails or has nothing to fetch; while set, another start for the same state returns
     * without calling its handler.
     */
    private boolean mSyncUpcomingInProgress = false;
    private boolean mSyncActiveInProgress = false;
    private boolean mSyncCompletedInProgress = false;

    /**
     * Number of per-challenge replies still outstanding for the current page of each state; armed
     * with the page size and counted down under the class lock.
     */
    private int mUpcomingCount;
    private int mActiveCount;
    private int mCompletedCount;

    /**
     * Taken once from the DAO session in the constructor and reused by every sync, fetch and
     * delete method.
     */
    private ChallengeDao mChallengeDao;
    private RankDao mRankDao;
    private RankSummaryDao mRankSummaryDao;
    private WinnerDao mWinnerDao;
    private RewardDao mRewardDao;

    /**
     * Single shared instance; the flags and counters above only guard against overlapping syncs
     * because every caller goes through this one object.
     */
    private static ChallengesManager sInstance;



    private ChallengesManager(Context context) {
        super(context);
        mChallengeDao = getDaoSession().getChallengeDao();
        mRankDao = getDaoSession().getRankDao();
        mRankSummaryDao = getDaoSession().getRankSummaryDao();
        mWinnerDao = getDaoSession().getWinnerDao();
        mRewardDao = getDaoSession().getRewardDao();
    }

    /**
     * Lazily creates the manager on the first call, built from that call's context; later calls
     * return the same object and their context is not used.
     */
    public static ChallengesManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ChallengesManager(context);
        }
        return sInstance;
    }


    //*******************************************
    //*******************************************
    //SYNCHRONIZATION SECTION
    //*******************************************
    //*******************************************

    public void startChallengesSyncrhonization(Boolean resetChallenges,
                                               String challengeStatus,
                                               final SyncHandler handler) {

        // Only the active and completed states take their guard flag here; any other status
        // string, not only the upcoming one, goes to the upcoming path, which checks and sets its
        // own flag. If the flag is already set the call returns without invoking the handler, so
        // the caller hears neither success nor failure.
        if (challengeStatus.equals(ACTIVE_CHALLENGES)
                || challengeStatus.equals(COMPLETED_CHALLENGES)) {

            if (challengeStatus.equals(ACTIVE_CHALLENGES)) {
                if (mSyncActiveInProgress) {
                    Utils.Log("Stop Synchronizing. Another Synchronizing is in progress");
                    return;
                } else {
                    mSyncActiveInProgress = true;
                }
            } else {
                if (mSyncCompletedInProgress) {
                    Utils.Log("Stop Synchronizing. Another Synchronizing is in progress");
                    return;
                } else {
                    mSyncCompletedInProgress = true;
                }
            }
            // The flag set above stays true until privateChallengesSyncrhonization, or one of its
            // asynchronous callbacks, releases it after handling the reply.
            privateChallengesSyncrhonization(resetChallenges, challengeStatus, handler);
        } else {
            //Upcoming Challenges
            privateUpcomingChallengesSynchronizationInBackground(resetChallenges, handler);
        }

    }

    //Synchronize challenges with lifecycleState UPCOMING
    private void privateUpcomingChallengesSynchronizationInBackground(final Boolean resetChallenges,
                                                                      final SyncHandler handler) {
        // Fetches one page of upcoming challenges and, for each challenge on it, its first page of
        // rewards; the page is written only after every reward request has answered. The stored
        // next URL decides which page is fetched, and a reset restarts at the first page and
        // replaces the stored upcoming rows.
        Utils.Log("Synchronizing Upcoming Challenges summary...");

        if (mSyncUpcomingInProgress) {
            Utils.Log("Stop Synchronizing. Other Synchronizing is in progress");
            return;
        } else {
            mSyncUpcomingInProgress = true;
        }

        String url = Utils.getInstance(getContext()).getStringProperty(NEXT_UPCOMING_CHALLENGES_URL);
        // A missing or empty stored URL, or a reset, starts again at CHALLENGES_PATH; otherwise
        // the stored next-page URL is passed through RestClient.normalizeHTTPHeader before use.
        if (url == null || url.equals("") || resetChallenges) {
            url = CHALLENGES_PATH;
        } else {
            url = RestClient.normalizeHTTPHeader(url);
        }

        HashMap<String, String> params = new HashMap<>();
        // The lifecycle_state filter is added to every upcoming request, including later pages
        // built from the stored URL.
        params.put("lifecycle_state", UPCOMING_CHALLENGES);

        // After the last page the stored value is the pagination sentinel, so no request is made
        // and the handler gets NO_MORE_PAGES at once. A reset never stops here, because the URL
        // was already replaced by CHALLENGES_PATH.
        if (url.equals(RestClient.PAGINATION_DONT_ASK_MORE)) {
            mSyncUpcomingInProgress = false;
            handler.onSuccess(NO_MORE_PAGES);
            return;
        }

        // Copied into a final local so the callback can compare it with CHALLENGES_PATH and tell a
        // first-page reply from a later one.
        final String finalUrl = url;
        RestClient.getInstance(getContext()).get(finalUrl, params, new SyncHandler() {
            @Override
            public void onSuccess(Object responseBody) {
                try {
                    final JSONArray challenges = ((JSONObject) responseBody).getJSONArray(RestClient.RESPONSE_DATA);
                    // An empty first page means the server has no challenges in this state, so the
                    // local rows for it are cleared. An empty later page only ends the paging.
                    if (challenges.length() == 0) {
                        //NO ITEMS FOR SYNCHRONIZE
                        if (finalUrl.equals(CHALLENGES_PATH)) {
                            deleteAllChallenges(UPCOMING_CHALLENGES);
                        }
                        // The next URL from the response headers is stored even for an empty page,
                        // so the following call continues from, or stops at, what the server
                        // reported.
                        Utils.getInstance(getContext()).saveProperty(NEXT_UPCOMING_CHALLENGES_URL, RestClient.getNextURL(((JSONObject) responseBody).getJSONObject(RestClient.RESPONSE_HEADERS)));
                        mSyncUpcomingInProgress = false;
                        handler.onSuccess(NO_ITEMS);
                    } else {
                        //SYNCHRONIZE ITEMS
                        final String nextUpcomingURL = RestClient.getNextURL(((JSONObject) responseBody).getJSONObject(RestClient.RESPONSE_HEADERS));
                        // The counter is armed with the page size before any reward request is
                        // sent. Each reward callback, success or failure, takes one off, and the
                        // callback that brings it to zero triggers the write. Example: a page of 3
                        // challenges where the second reward request fails ends with 2 holders
                        // written and the count at 0.
                        mUpcomingCount = challenges.length();
                        // Shared by all reward callbacks of this page and only touched inside the
                        // class lock.
                        final ArrayList<ChallengeHolder> challengeHolders = new ArrayList<>();
                        for (int index = 0; index < challenges.length(); index++) {
                            synchronizeRewards(
                                    challenges.getJSONObject(index),
                                    resetChallenges,
                                    new SyncHandler() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            // Locking on the class keeps the decrement, the add
                                            // and the zero check together, so two replies arriving
                                            // at once cannot both see zero or lose an update.
                                            synchronized (ChallengesManager.class) {
                                                mUpcomingCount -= 1;
                                                challengeHolders.add((ChallengeHolder) result);
                                                if (mUpcomingCount == 0) {
                                                    //COMPLETED UPCOMING SYNCHRONIZATION
                                                    mSyncUpcomingInProgress = false;
                                                    // persistChallengeHolders returns immediately and
                                                    // writes on its own thread, so the next URL below is
                                                    // saved while the write may still be running. The
                                                    // caller's handler hears SYNC_COMPLETED from that
                                                    // thread, not from this callback.
                                                    persistChallengeHolders(challengeHolders, resetChallenges, UPCOMING_CHALLENGES, handler);
                                                    Utils.getInstance(getContext()).saveProperty(NEXT_UPCOMING_CHALLENGES_URL, nextUpcomingURL);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Error error) {
                                            synchronized (ChallengesManager.class) {
                                                // A failed challenge still counts down, so one bad
                                                // reward request cannot stall the page. That
                                                // challenge is left out of the holders: without a
                                                // reset it keeps whatever rows it already had, and
                                                // with a reset it is deleted along with the rest of
                                                // the state.
                                                mUpcomingCount -= 1;

                                                Utils.Log(TAG + "Error: " + error.getStackTrace());
                                                if (mUpcomingCount == 0) {
                                                    mSyncUpcomingInProgress = false;
                                                    // The same write-and-save step as on success. A page
                                                    // where every reward request failed still ends with
                                                    // a write over an empty list, which on a reset
                                                    // clears the whole upcoming state.
                                                    persistChallengeHolders(challengeHolders, resetChallenges, UPCOMING_CHALLENGES, handler);
                                                    Utils.getInstance(getContext()).saveProperty(NEXT_UPCOMING_CHALLENGES_URL, nextUpcomingURL);
                                                }
                                            }
                                        }
                                    });
                        }
                    }
                } catch (JSONException e) {
                    // A malformed page reply, with no data array or header object, reports a
                    // generic failure and frees the upcoming flag so a later call can retry.
                    e.printStackTrace();
                    handler.onFailure(new Error("Error synchronizing with server"));
                    mSyncUpcomingInProgress = false;
                }
            }

            @Override
            public void onFailure(Error error) {
                // The page request itself failed, so nothing is deleted or written and the stored
                // next URL stays as it was; retrying asks for the same page.
                mSyncUpcomingInProgress = false;
                handler.onFailure(new Error("Error synchronizing with server"));
            }
        });
    }

    /**
     * Requests the first page of rewards for one challenge and, if any come back, turns the
     * challenge and its rewards into a ChallengeHolder passed to challengeHandler.onSuccess. An
     * empty rewards list is reported as a failure, so this path never writes an upcoming challenge
     * that has no rewards. The id is read before the request, so a challenge without one throws
     * JSONException to the caller.
     */
    private void synchronizeRewards(
            final JSONObject challenge,
            final Boolean resetChallenges,
            final SyncHandler challengeHandler) throws JSONException {

        final String url = String.format(Locale.US, REWARD_PATH, challenge.getLong("id"));

        RestClient.getInstance(getContext())
                .get(url,
                        null,
                        new SyncHandler() {
                            @Override
                            public void onSuccess(Object responseBody) {
                                try {

                                    /**
                                     * START SYNCHRONIZATION FOR Rewards FOR CHALLENGE
                                     */
                                    final JSONArray rewards = ((JSONObject) responseBody).getJSONArray(RestClient.RESPONSE_DATA);
                                    if (rewards.length() > 0) {
                                        // Rank summaries are passed as null here, so upcoming
                                        // holders carry only the challenge and its rewards.
                                        createChallengeHolder(challenge, null, rewards, challengeHandler);
                                    } else {
                                        challengeHandler.onFailure(new Error("Error synchronizing with server"));
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Catching Exception also covers a ParseException from the
                                    // challenge dates; the challenge is then counted as failed and
                                    // the page goes on without it.
                                    challengeHandler.onFailure(new Error(e));
                                }
                            }

                            @Override
                            public void onFailure(Error error) {
                                Utils.Log("Error Status: " + error.getMessage());
                                challengeHandler.onFailure(new Error("Error synchronizing with server"));
                            }
                        });
    }

    /**
     * Fetches one page of active or completed challenges and, for each challenge, a top-ranks
     * request followed by a relative-ranks request; the holders are written once every challenge
     * on the page has answered. Unlike the upcoming path, the guard flag was already set by the
     * caller, and the lifecycle_state parameter is added only when starting from the first page.
     */
    private void privateChallengesSyncrhonization(final Boolean resetChallenges,
                                                  final String challengeStatus,
                                                  final SyncHandler handler) {
        String url;
        if (challengeStatus.equals(ACTIVE_CHALLENGES)) {
            url = Utils.getInstance(getContext()).getStringProperty(NEXT_ACTIVE_CHALLENGES_URL);
        } else {
            url = Utils.getInstance(getContext()).getStringProperty(NEXT_COMPLETED_CHALLENGES_URL);
        }

        final HashMap<String, String> params = new HashMap<>();
        // On a first-page start the stored next URL is cleared before the request, so if the
        // request fails the next call starts from the first page again instead of resuming an
        // older page.
        if (url == null || url.equals("") || resetChallenges) {
            url = CHALLENGES_PATH;

            if (challengeStatus.equals(ACTIVE_CHALLENGES)) {
                Utils.getInstance(getContext()).saveProperty(NEXT_ACTIVE_CHALLENGES_URL, null);
                params.put("lifecycle_state", ACTIVE_CHALLENGES);
            } else {
                Utils.getInstance(getContext()).saveProperty(NEXT_COMPLETED_CHALLENGES_URL, null);
                params.put("lifecycle_state", COMPLETED_CHALLENGES);
            }
        } else {
            // Later pages send no extra parameters; any filter has to be carried in the stored URL
            // itself.
            url = RestClient.normalizeHTTPHeader(url);
        }

        // After the last page the stored value is the pagination sentinel, so this state's flag is
        // released and NO_MORE_PAGES is returned without a request.
        if (url.equals(RestClient.PAGINATION_DONT_ASK_MORE)) {
            if (challengeStatus.equals(ACTIVE_CHALLENGES)) {
                mSyncActiveInProgress = false;
            } else {
                mSyncCompletedInProgress = false;
            }
            handler.onSuccess(NO_MORE_PAGES);
            return;
        }

        final String finalUrl = url;
        RestClient.getInstance(getContext()).get(finalUrl,
                params,
                new SyncHandler() {
                    @Override
                    public void onSuccess(Object responseBody) {
                        try {
                            final JSONArray challenges = ((JSONObject) responseBody).getJSONArray(RestClient.RESPONSE_DATA);

                            // On an empty first page the local rows are deleted; an empty later
                            // page only ends the paging. The handler gets "noItems" and the status
                            // flag is released.
                            if (challenges.length() == 0) {
                                //NO ITEMS FOR SYNCHRONIZE
                                if (!finalUrl.equals(RestClient.PAGINATION_DONT_ASK_MORE)) {
                                    // Only a first-page reply, where finalUrl equals
                                    // CHALLENGES_PATH, wipes the local challenges of this state
                                    // together with their ranks, summaries, rewards and winners;
                                    // an empty later page keeps them.
                                    final String nextURL = RestClient.getNextURL(((JSONObject) responseBody).getJSONObject(RestClient.RESPONSE_HEADERS));
                                    if (challengeStatus.equals(ACTIVE_CHALLENGES)) {
                                        if (finalUrl.equals(CHALLENGES_PATH)) {
                                            deleteAllChallenges(ACTIVE_CHALLENGES);
                                        }
                                        Utils.getInstance(getContext()).saveProperty(NEXT_ACTIVE_CHALLENGES_URL, nextURL);
                                        mSyncActiveInProgress = false;
                                    } else {
                                        if (finalUrl.equals(CHALLENGES_PATH)) {
                                            deleteAllChallenges(COMPLETED_CHALLENGES);
                                        }
                                        Utils.getInstance(getContext()).saveProperty(NEXT_COMPLETED_CHALLENGES_URL, nextURL);
                                        mSyncCompletedInProgress = false;
                                    }
                                }
                                // NO_ITEMS is reported after the flag is released, so the handler
                                // can start another sync of the same state from inside its
                                // callback.
                                handler.onSuccess(NO_ITEMS);
                            } else {
                                //SYNCHRONIZE ITEMS
                                final String nextURL = RestClient.getNextURL(((JSONObject) responseBody).getJSONObject(RestClient.RESPONSE_HEADERS));

                                // One counting callback is built per page for the chosen state and
                                // shared by all challenges on it; the loop below hands it to each
                                // challenge's rank requests.
                                SyncHandler challengeHandler;

                                if (challengeStatus.equals(ACTIVE_CHALLENGES)) {
                                    // The same counting scheme as the upcoming path: armed with
                                    // the page size, counted down by each challenge's outcome, and
                                    // written when it reaches zero.
                                    mActiveCount = challenges.length();
                                    final ArrayList<ChallengeHolder> challengeHolders = new ArrayList<>();
                                    challengeHandler = new SyncHandler() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            synchronized (ChallengesManager.class) {
                                                mActiveCount -= 1;
                                                challengeHolders.add((ChallengeHolder) result);
                                                if (mActiveCount == 0) {
                                                    //COMPLETED ACTIVES SYNCHRONIZATION
                                                    mSyncActiveInProgress = false;
                                                    persistChallengeHolders(challengeHolders, resetChallenges, ACTIVE_CHALLENGES, handler);
                                                    Utils.getInstance(getContext()).saveProperty(NEXT_ACTIVE_CHALLENGES_URL, nextURL);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Error error) {
                                            synchronized (ChallengesManager.class) {
                                                // Failures count down too, so a challenge without
                                                // top or relative ranks is simply left out of the
                                                // written page.
                                                mActiveCount -= 1;

                                                Utils.Log(TAG + "Error: " + error.getStackTrace());
                                                if (mActiveCount == 0) {
                                                    //COMPLETED ACTIVES SYNCHRONIZATION
                                                    mSyncActiveInProgress = false;
                                                    persistChallengeHolders(challengeHolders, resetChallenges, ACTIVE_CHALLENGES, handler);
                                                    Utils.getInstance(getContext()).saveProperty(NEXT_ACTIVE_CHALLENGES_URL, nextURL);
                                                }
                                            }
                                        }
                                    };
                                } else {
                                    // Mirrors the active branch but uses the completed counter,
                                    // flag and stored URL key, so an active sync and a completed
                                    // sync do not block each other.
                                    mCompletedCount = challenges.length();
                                    final ArrayList<ChallengeHolder> challengeHolders = new ArrayList<>();
                                    challengeHandler = new SyncHandler() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            synchronized (ChallengesManager.class) {
                                                mCompletedCount -= 1;
                                                challengeHolders.add((ChallengeHolder) result);
                                                if (mCompletedCount == 0) {
                                                    //COMPLETED COMPLETED SYNCHRONIZATION
                                                    mSyncCompletedInProgress = false;
                                                    persistChallengeHolders(challengeHolders, resetChallenges, COMPLETED_CHALLENGES, handler);
                                                    Utils.getInstance(getContext()).saveProperty(NEXT_COMPLETED_CHALLENGES_URL, nextURL);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(Error error) {
                                            synchronized (ChallengesManager.class) {
                                                mCompletedCount -= 1;

                                                Utils.Log(TAG + "Error: " + error.getStackTrace());
                                                if (mCompletedCount == 0) {
                                                    //COMPLETED COMPLETED SYNCHRONIZATION
                                                    mSyncCompletedInProgress = false;
                                                    persistChallengeHolders(challengeHolders, resetChallenges, COMPLETED_CHALLENGES, handler);
                                                    Utils.getInstance(getContext()).saveProperty(NEXT_COMPLETED_CHALLENGES_URL, nextURL);
                                                }
                                            }
                                        }
                                    };
                                }

                                // The rank requests go out one per challenge and their replies can
                                // arrive in any order. Holders end up in arrival order, which does
                                // not change the result because each row is written by its key.
                                for (int i = 0; i < challenges.length(); i++) {
                                    startTopRanksSynchronization(
                                            challenges.getJSONObject(i),
                                            challengeHandler);
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed page reply releases this state's flag and reports a
                            // generic failure.
                            if (challengeStatus.equals(ACTIVE_CHALLENGES)) {
                                mSyncActiveInProgress = false;
                            } else {
                                mSyncCompletedInProgress = false;
                            }

                            handler.onFailure(new Error("Error synchronizing with server"));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Error error) {

                        // The page request failed, so nothing is deleted or written for this state
                        // and the flag is released for a retry.
                        if (challengeStatus.equals(ACTIVE_CHALLENGES)) {
                            mSyncActiveInProgress = false;
                        } else {
                            mSyncCompletedInProgress = false;
                        }
                        handler.onFailure(new Error("Error synchronizing with server"));
                    }
                });
    }

    /**
     * Writes a finished page on a new thread inside one DAO transaction. With resetChallenges,
     * every local challenge of the state is deleted first with its dependent rows, so the table
     * ends up holding just this page. Without a reset, challenges, summaries and rewards are
     * insertOrReplace'd by key and the other stored pages stay.
     */
    private void persistChallengeHolders(final ArrayList<ChallengeHolder> challengeHolders,
                                         final boolean resetChallenges,
                                         final String challengeStatus,
                                         final SyncHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getDaoSession().runInTx(new Runnable() {
                    @Override
                    public void run() {
                        if (resetChallenges) {
                            deleteAllChallenges(challengeStatus);
                        }
                        for (ChallengeHolder holder : challengeHolders) {
                            mChallengeDao.insertOrReplace(holder.getChallenge());

                            for (RankSummary summary : holder.getRankSummaries()) {
                                mRankSummaryDao.insertOrReplace(summary);
                            }

                            for (Reward reward : holder.getRewards()) {
                                mRewardDao.insertOrReplace(reward);
                            }
                        }
                        // The success callback runs on the worker thread inside the transaction,
                        // which greenDAO's runInTx commits only after this runnable returns; a
                        // handler that touches the UI has to move back to the main thread itself.
                        handler.onSuccess(SYNC_COMPLETED);
                    }
                });
            }
        }).start();
    }

    /**
     * First of two chained rank requests for an active or completed challenge: it asks the ranks
     * endpoint with display=top_rankings and, if anything comes back, continues with the relative
     * rankings. An empty top list counts as a failure for this challenge, which is then not
     * written with the page.
     */
    private void startTopRanksSynchronization(final JSONObject challenge,
                                              final SyncHandler challengeHandler) throws JSONException {
        final String url = String.format(Locale.US, CHALLENGES_RANK_PATH, challenge.getLong("id"));

        HashMap<String, String> params = new HashMap<>();
        params.put("display", "top_rankings");
        RestClient.getInstance(getContext())
                .get(url,
                        params,
                        new SyncHandler() {
                            @Override
                            public void onSuccess(Object responseBody) {
                                try {
                                    final JSONArray topRanks = ((JSONObject) responseBody).getJSONArray(RestClient.RESPONSE_DATA);

                                    if (topRanks.length() > 0) {
                                        startRelativeRanksSynchronization(
                                                challenge,
                                                topRanks,
                                                new SyncHandler() {
                                                    @Override
                                                    public void onSuccess(Object result) {
                                                        // The wrapper forwards both outcomes unchanged, so
                                                        // the page counter sees exactly one outcome per
                                                        // challenge.
                                                        challengeHandler.onSuccess(result);
                                                    }

                                                    @Override
                                                    public void onFailure(Error error) {
                                                        challengeHandler.onFailure(error);
                                                    }
                                                });
                                    } else {
                                        challengeHandler.onFailure(new Error("Not Top Ranks for challenge: " + challenge.getString("name")));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    challengeHandler.onFailure(new Error(e));
                                }
                            }

                            @Override
                            public void onFailure(Error error) {
                                Utils.Log("Error Status: " + error.getMessage());
                                challengeHandler.onFailure(new Error("Error synchronizing with server"));
                            }
                        });
    }

    /**
     * Second rank request: it fetches relative_rankings and builds the challenge's stored rank
     * summary from the first top-ranked entry followed by every relative entry. An empty relative
     * list is reported as a failure for the challenge.
     */
    private void startRelativeRanksSynchronization(final JSONObject challenge,
                                                   final JSONArray topRanks,
                                                   final SyncHandler challengeHandler) throws JSONException {
        final String url = String.format(Locale.US, CHALLENGES_RANK_PATH, challenge.getLong("id"));

        HashMap<String, String> params = new HashMap<>();
        params.put("display", "relative_rankings");
        RestClient.getInstance(getContext())
                .get(url,
                        params,
                        new SyncHandler() {
                            @Override
                            public void onSuccess(Object responseBody) {
                                try {

                                    /**
                                     * START SYNCHRONIZATION FOR Ranks FOR CHALLENGE
                                     */
                                    final JSONArray relativeRanks = ((JSONObject) responseBody).getJSONArray(RestClient.RESPONSE_DATA);
                                    if (relativeRanks.length() > 0) {

                                        // Example: top ranks [A, B, C] and relative ranks [X, Y]
                                        // give [A, X, Y]. Index 0 holds the leader from the top
                                        // list and the relative entries follow from index 1.
                                        JSONArray tempArray = new JSONArray();
                                        tempArray.put(topRanks.getJSONObject(0));
                                        for (int i = 0; i < relativeRanks.length(); i++) {
                                            // Writing at i + 1 places each relative entry right
                                            // after the leader, and the indices are filled in
                                            // order with no gaps.
                                            tempArray.put(i + 1, relativeRanks.getJSONObject(i));
                                        }

                                        createChallengeHolder(challenge,
                                                tempArray,
                                                null,
                                                challengeHandler);
                                    } else {
                                        challengeHandler.onFailure(new Error("Not Realtive Ranks for challenge: " + challenge.getString("name")));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    challengeHandler.onFailure(new Error(e));
                                }
                            }

                            @Override
                            public void onFailure(Error error) {
                                Utils.Log("Error Status: " + error.getMessage());
                                challengeHandler.onFailure(new Error("Error synchronizing with server"));
                            }
                        });
    }

    /**
     * Builds an unsaved ChallengeHolder from the JSON: the challenge plus either its rank
     * summaries or its rewards, whichever array is non-null, and passes it to
     * challengesHandler.onSuccess. Nothing here touches the database; persistChallengeHolders does
     * the writing. A JSON or date parse error propagates before the handler is called, so the
     * caller's catch reports it as a failure.
     */
    private void createChallengeHolder(JSONObject challenge, JSONArray ranksSummary, JSONArray rewards, SyncHandler challengesHandler) throws JSONException, ParseException {
        ChallengeHolder holder = new ChallengeHolder();
        Challenge newChallenge = saveChallenge(challenge);
        holder.setChallenge(newChallenge);
        if (ranksSummary != null) {
            holder.getRankSummaries().addAll(saveRanksSummary(newChallenge, ranksSummary));
        }
        if (rewards != null) {
            holder.getRewards().addAll(saveRewards(newChallenge, rewards));
        }
        challengesHandler.onSuccess(holder);
    }


    /*******************************************************/
    // BEGIN LAZY LOADING RANKS, REWARDS AND WINNERS
    /*******************************************************/

    public void startRanksSynchronizationInBackground(final Challenge challenge, final boolean resetRanks, final SyncHandler handler) {
        // Loads the next page of full rankings for one challenge, adds them to the Rank table and
        // stores the server's next URL on the Challenge row. Because the paging URL lives on the
        // challenge, each challenge pages on its own; a reset restarts at the first page and
        // replaces the existing ranks once data arrives.
        Utils.Log("Synchronizing Ranks Challenges...");
        String url = challenge.getNextRankURL();
        if (url == null || url.equals("") || resetRanks) {
            url = String.format(Locale.US, CHALLENGES_RANK_PATH, challenge.getId());
        }

        // With a reset the URL was already replaced by the first-page path, so a reset always
        // makes a request. The handler gets null both here and on success, so callers cannot tell
        // the two apart from the result.
        if (url.equals(RestClient.PAGINATION_DONT_ASK_MORE) && !resetRanks) {
            handler.onSuccess(null);
            return;
        }

        RestClient.getInstance(getContext()).get(url, null, new SyncHandler() {
            @Override
            public void onSuccess(Object responseBody) {
                try {

                    JSONArray ranks = ((JSONObject) responseBody).getJSONArray(RestClient.RESPONSE_DATA);

                    if (ranks.length() > 0) {

                        final String nextRanksURL = RestClient.getNextURL(((JSONObject) responseBody).getJSONObject(RestClient.RESPONSE_HEADERS));
                        // Old ranks are removed only after a non-empty reply, so a failed or empty
                        // reset leaves the previous ranks in place.
                        if (resetRanks) {
                            deleteRanksOnChallenge(challenge);
                        }
                        // Ranks are inserted one at a time outside a transaction, and the next URL
                        // is saved on the challenge only after all of them.
                        saveRanks(challenge, ranks);
                        challenge.setNextRankURL(nextRanksURL);
                        mChallengeDao.update(challenge);
                        handler.onSuccess(null);

                    } else {
                        // An empty reply leaves the stored next URL as it was, so the following
                        // call asks for the same page again.
                        Utils.Log("NO MORE RANKS FOR CHALLENGES: " + challenge.getId());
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
    }

    /**
     * Pages rewards the same way as ranks, except that the delete, the batch insert and the
     * next-URL update run in one DAO transaction, so a reset cannot leave the challenge with its
     * old rewards deleted and no new ones written. Reward positions come from saveRewards and
     * count from 0 within each page.
     */
    public void startRewardsSynchronizationInBackground(final Challenge challenge, final boolean resetRewards, final SyncHandler handler) {
        Utils.Log("Synchronizing Rewards challenges...");
        String url = challenge.getNextRewardsURL();

        if (url == null || url.equals("") || resetRewards) {
            url = String.format(Locale.US, REWARD_PATH, challenge.getId());
        }

        if (url.equals(RestClient.PAGINATION_DONT_ASK_MORE) && !resetRewards) {
            handler.onSuccess(null);
            return;
        }

        RestClient.getInstance(getContext()).get(url, null, new SyncHandler() {
            @Override
            public void onSuccess(Object responseBody) {
                try {

                    JSONArray rewards = ((JSONObject) responseBody).getJSONArray(RestClient.RESPONSE_DATA);

                    if (rewards.length() > 0) {

                        final String nextRewardsURL = RestClient.getNextURL(((JSONObject) responseBody).getJSONObject(RestClient.RESPONSE_HEADERS));
                        // Reward objects are built before the transaction, so a JSON error here
                        // stops the method before anything is deleted.
                        final ArrayList<Reward> rewardArrayList = saveRewards(challenge, rewards);

                        getDaoSession().runInTx(new Runnable() {
                            @Override
                            public void run() {
                                if (resetRewards) {
                                    deleteRewardsOnChallenge(challenge);
                                }
                                mRewardDao.insertInTx(rewardArrayList);
                                challenge.setNextRewardsURL(nextRewardsURL);
                                mChallengeDao.update(challenge);
                                // The handler runs inside the transaction, before it commits.
                                handler.onSuccess(null);
                            }
                        });

                    } else {
                        Utils.Log("NO MORE REWARDS FOR CHALLENGE: " + challenge.getId());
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
    }

    /**
     * Pages winners for one challenge the same way ranks are paged. Winners are inserted one at a
     * time, the next URL is saved on the challenge, and a reset deletes the older winners only
     * once a non-empty page has arrived.
     */
    public void startWinnersSynchronizationInBackground(final Challenge challenge, final boolean resetWinners, final SyncHandler handler) {
        Utils.Log("Synchronizing Winners Challenges...");
        String url = challenge.getNextWinnersURL();
        if (url == null || url.equals("") || resetWinners) {
            url = String.format(Locale.US, CHALLENGES_WINNER_PATH, challenge.getId());
        }

        if (url.equals(RestClient.PAGINATION_DONT_ASK_MORE) && !resetWinners) {
            handler.onSuccess(null);
            return;
        }

        RestClient.getInstance(getContext()).get(url, null, new SyncHandler() {
            @Override
            public void onSuccess(Object responseBody) {
                try {

                    JSONArray winners = ((JSONObject) responseBody).getJSONArray(RestClient.RESPONSE_DATA);

                    if (winners.length() > 0) {

                        final String nextWinnersURL = RestClient.getNextURL(((JSONObject) responseBody).getJSONObject(RestClient.RESPONSE_HEADERS));
                        if (resetWinners) {
                            deleteWinnersOnChallenge(challenge);
                        }
                        saveWinners(challenge, winners);
                        challenge.setNextWinnersURL(nextWinnersURL);
                        mChallengeDao.update(challenge);
                        handler.onSuccess(null);

                    } else {
                        Utils.Log("NO MORE WINNERS FOR CHALLENGE: " + challenge.getId());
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
    }

    /*******************************************************/
    // END LAZY LOADING RANKS, REWARDS AND WINNERS
    /*******************************************************/


    //*******************************************
    //*******************************************
    //DB INTERACTION SECTION
    //*******************************************
    //*******************************************

    public ArrayList<Challenge> fetchChallenges(String challengeType, int pageNumber) {
        // Reads page pageNumber, counting from 0, of stored challenges in one state,
        // CHALLENGES_PER_PAGE at a time. Upcoming sorts by start date, completed by end date
        // newest first, anything else by end date soonest first, each with name to break ties.
        // Example: page 1 reads offset 5 with limit 5, then probes offset 10; if the probe finds a
        // row, a Challenge with SHOW_MORE_ID is appended as a marker, giving up to 6 entries.
        int from;
        int limit;

        from = pageNumber * CHALLENGES_PER_PAGE;
        limit = CHALLENGES_PER_PAGE;

        final ArrayList<Challenge> list;

        QueryBuilder<Challenge> queryBuilder = mChallengeDao.queryBuilder().where(ChallengeDao.Properties.LifecycleState.eq(challengeType))
                .offset(from).limit(limit);
        if (challengeType.equals(UPCOMING_CHALLENGES)) {
            queryBuilder.orderAsc(ChallengeDao.Properties.StartDate, ChallengeDao.Properties.Name);
        } else if (challengeType.equals(COMPLETED_CHALLENGES)) {
            queryBuilder.orderDesc(ChallengeDao.Properties.EndDate, ChallengeDao.Properties.Name);
        } else {
            queryBuilder.orderAsc(ChallengeDao.Properties.EndDate, ChallengeDao.Properties.Name);
        }
        list = (ArrayList<Challenge>) queryBuilder.list();

        //look if there are more challenges for fetch
        from = (pageNumber + 1) * CHALLENGES_PER_PAGE;
        // The probe only checks whether more rows exist, so its sort order does not have to match
        // the page query.
        final ArrayList<Challenge> nextPageList = (ArrayList<Challenge>) mChallengeDao.queryBuilder()
                .where(ChallengeDao.Properties.LifecycleState.eq(challengeType))
                .offset(from).limit(limit)
                .orderAsc(ChallengeDao.Properties.Name)
                .list();

        if (nextPageList != null && nextPageList.size() > 0) {
            Challenge showMoreChallenge = new Challenge(SHOW_MORE_ID);
            list.add(showMoreChallenge);
        }
        return list;
    }

    /**
     * Loads by primary key through the DAO; greenDAO returns null when no row has that id.
     */
    public Challenge fetchChallengeById(Long challengeId) {
        return mChallengeDao.load(challengeId);
    }


    /**
     * Ranks of one challenge are paged by RankPosition, RANKS_PER_PAGE at a time, and a Rank with
     * SHOW_MORE_ID is appended when the next page has rows. Example: page 0 reads offsets 0 to 9
     * and probes from offset 10.
     */
    public ArrayList<Rank> fetchRanksForChallenge(long challengeId, int pageNumber) {
        int from;
        int limit;

        from = pageNumber * RANKS_PER_PAGE;
        limit = RANKS_PER_PAGE;

        ArrayList<Rank> ranks = (ArrayList<Rank>) mRankDao.queryBuilder()
                .where(RankDao.Properties.ChallengeId.eq(challengeId))
                .offset(from).limit(limit)
                .orderAsc(RankDao.Properties.RankPosition)
                .list();

        //look if there are more ranks for fetch
        from = (pageNumber + 1) * RANKS_PER_PAGE;
        final ArrayList<Rank> nextPageList = (ArrayList<Rank>) mRankDao.queryBuilder()
                .where(RankDao.Properties.ChallengeId.eq(challengeId))
                .offset(from).limit(limit)
                .orderAsc(RankDao.Properties.RankPosition)
                .list();

        if (nextPageList != null && nextPageList.size() > 0) {
            Rank showMoreRank = new Rank(SHOW_MORE_ID);
            ranks.add(showMoreRank);
        }
        return ranks;
    }


    /**
     * Rewards are paged the same way, ordered by RankPosition, with a Reward carrying SHOW_MORE_ID
     * appended when more rows exist.
     */
    public ArrayList<Reward> fetchRewardsForChallenge(long challengeId, int pageNumber) {
        int from;
        int limit;

        from = pageNumber * REWARDS_PER_PAGE;
        limit = REWARDS_PER_PAGE;

        ArrayList<Reward> reward = (ArrayList<Reward>) mRewardDao.queryBuilder()
                .where(RewardDao.Properties.ChallengeId.eq(challengeId))
                .offset(from).limit(limit)
                .orderAsc(RewardDao.Properties.RankPosition)
                .list();

        //look if there are more rewards for fetch
        from = (pageNumber + 1) * REWARDS_PER_PAGE;
        final ArrayList<Reward> nextPageList = (ArrayList<Reward>) mRewardDao.queryBuilder()
                .where(RewardDao.Properties.ChallengeId.eq(challengeId))
                .offset(from).limit(limit)
                .orderAsc(RewardDao.Properties.RankPosition)
                .list();

        if (nextPageList != null && nextPageList.size() > 0) {
            Reward showMoreReward = new Reward(SHOW_MORE_ID);
            reward.add(showMoreReward);
        }
        return reward;
    }

    /**
     * Winners are ordered by RankPosition, then by owner name for equal positions; a Winner with
     * SHOW_MORE_ID is appended when rows exist past this page.
     */
    public ArrayList<Winner> fetchWinnersForChallenge(long challengeId, int pageNumber) {
        int from;
        int limit;

        from = pageNumber * WINNERS_PER_PAGE;
        limit = WINNERS_PER_PAGE;

        ArrayList<Winner> winners = (ArrayList<Winner>) mWinnerDao.queryBuilder()
                .where(WinnerDao.Properties.ChallengeId.eq(challengeId))
                .offset(from).limit(limit)
                .orderAsc(WinnerDao.Properties.RankPosition, WinnerDao.Properties.OwnerName)
                .list();

        //look if there are more winners for fetch
        from = (pageNumber + 1) * WINNERS_PER_PAGE;
        final ArrayList<Winner> nextPageList = (ArrayList<Winner>) mWinnerDao.queryBuilder()
                .where(WinnerDao.Properties.ChallengeId.eq(challengeId))
                .offset(from).limit(limit)
                .orderAsc(WinnerDao.Properties.RankPosition)
                .list();

        if (nextPageList != null && nextPageList.size() > 0) {
            Winner showMoreWinners = new Winner(SHOW_MORE_ID);
            winners.add(showMoreWinners);
        }
        return winners;
    }


    //*******************************************
    //*******************************************
    //PRIVATE DB METHODS SECTION
    //*******************************************
    //*******************************************

    private Challenge saveChallenge(JSONObject challenge) throws JSONException, ParseException {
        // Only maps the challenge JSON onto a new, unsaved Challenge; the row is written later.
        // Dates are parsed with the pattern yyyy-MM-dd'T'HH:mm:ss in the device's default time
        // zone. SimpleDateFormat.parse ignores any text after the matched part, such as an offset,
        // but text that does not match the pattern throws ParseException. A new formatter is made
        // on each call, so concurrent callbacks never share one.
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        Challenge newChallenge = new Challenge();
        newChallenge.setId(challenge.getLong("id"));
        newChallenge.setAvatarUrl(challenge.getString("avatar_url"));
        newChallenge.setContestentType(challenge.getString("contestant_type"));
        newChallenge.setEndDate(formater.parse(challenge.getString("end_datetime")));
        newChallenge.setStartDate(formater.parse(challenge.getString("start_datetime")));
        newChallenge.setLifecycleState(challenge.getString("lifecycle_state"));
        newChallenge.setName(challenge.getString("name"));
        newChallenge.setRules(challenge.getString("rules"));
        return newChallenge;

    }

    /**
     * Inserts each rank straight into the Rank table. Both rank and rankPosition come from
     * getNumberForOrdinal applied to the rank string. insert adds new rows rather than replacing,
     * so loading a page again without a reset adds its ranks a second time.
     */
    private void saveRanks(Challenge challenge, JSONArray ranks) throws JSONException {
        for (int i = 0; i < ranks.length(); i++) {
            JSONObject tempRanks = ranks.getJSONObject(i);

            Rank rank = new Rank();
            rank.setOwnerAvatarURL(tempRanks.getString("owner_avatar_url"));
            rank.setChallenge(challenge);
            rank.setOwnerId(tempRanks.getLong("owner_id"));
            rank.setOwnerName(tempRanks.getString("owner_name"));
            rank.setRank(getNumberForOrdinal(tempRanks.getString("rank")));
            rank.setRankPosition(Long.valueOf(getNumberForOrdinal(tempRanks.getString("rank"))));
            rank.setValue(tempRanks.getString("value"));
            rank.setRawValue(tempRanks.getLong("raw_value"));
            mRankDao.insert(rank);
        }
    }

    /**
     * Builds RankSummary objects in array order without storing them; persistChallengeHolders
     * writes them with the rest of the page.
     */
    private ArrayList<RankSummary> saveRanksSummary(Challenge challenge, JSONArray ranksSummary) throws JSONException {
        ArrayList<RankSummary> rankSummaries = new ArrayList<>();
        for (int i = 0; i < ranksSummary.length(); i++) {
            JSONObject tempRanksSummary = ranksSummary.getJSONObject(i);

            RankSummary summary = new RankSummary();
            summary.setOwnerAvatarURL(tempRanksSummary.getString("owner_avatar_url"));
            summary.setChallenge(challenge);
            summary.setOwnerId(tempRanksSummary.getLong("owner_id"));
            summary.setOwnerName(tempRanksSummary.getString("owner_name"));
            summary.setRank(getNumberForOrdinal(tempRanksSummary.getString("rank")));
            summary.setRankPosition(Long.valueOf(getNumberForOrdinal(tempRanksSummary.getString("rank"))));
            summary.setValue(tempRanksSummary.getString("value"));
            summary.setRawValue(tempRanksSummary.getLong("raw_value"));
            rankSummaries.add(summary);
        }
        return rankSummaries;
    }

    /**
     * Builds Reward objects without storing them. rankPosition is the element's index in this
     * array, counting from 0, and the server's rank string is kept as given.
     */
    private ArrayList<Reward> saveRewards(Challenge challenge, JSONArray rewards) throws JSONException {

        ArrayList<Reward> rewardsArray = new ArrayList<>();
        for (int i = 0; i < rewards.length(); i++) {
            JSONObject tempReward = rewards.getJSONObject(i);

            Reward reward = new Reward();
            reward.setAvatarUrl(tempReward.getString("avatar_url"));
            reward.setChallenge(challenge);
            reward.setName(tempReward.getString("name"));
            reward.setRank(tempReward.getString("rank"));
            reward.setRankPosition((long) i);

            rewardsArray.add(reward);
        }
        return rewardsArray;
    }

    /**
     * Inserts each winner directly. Unlike ranks, the rank string is stored as given and only
     * rankPosition goes through getNumberForOrdinal.
     */
    private void saveWinners(Challenge challenge, JSONArray winners) throws JSONException {

        for (int i = 0; i < winners.length(); i++) {
            JSONObject tempWinner = winners.getJSONObject(i);

            Winner winner = new Winner();
            winner.setChallenge(challenge);
            winner.setOwnerName(tempWinner.getString("owner_name"));
            winner.setOwnerAvatarURL(tempWinner.getString("owner_avatar_url"));
            winner.setOwnerId(tempWinner.getLong("owner_id"));
            winner.setRank(tempWinner.getString("rank"));
            winner.setRankPosition(Long.valueOf(getNumberForOrdinal(tempWinner.getString("rank"))));
            winner.setValue(tempWinner.getString("value"));
            winner.setRewardAvatarUrl(tempWinner.getString("reward_avatar_url"));
            mWinnerDao.insert(winner);
        }
    }


    //*******************************************
    //*******************************************
    //DELETE SECTION
    //*******************************************
    //*******************************************

    private void deleteAllChallenges(String challengeStatus) {

        // Deletes every stored challenge of the given state together with its ranks, rank
        // summaries, rewards and winners, one challenge at a time.
        List<Challenge> challengesToDelete = mChallengeDao.queryBuilder().where(ChallengeDao.Properties.LifecycleState.eq(challengeStatus)).list();
        for (Challenge challenge : challengesToDelete) {
            deleteChallengeOnCascade(challenge.getId());
        }
    }

    /**
     * Dependent rows are deleted first and the challenge row last; an id that no longer loads is
     * skipped.
     */
    private void deleteChallengeOnCascade(Long challengeId) {
        Challenge challenge = mChallengeDao.load(challengeId);
        if (challenge == null) {
            return;
        }
        deleteRanksOnChallenge(challenge);
        deleteRankSummaryOnChallenges(challenge);
        deleteRewardsOnChallenge(challenge);
        deleteWinnersOnChallenge(challenge);
        mChallengeDao.delete(challenge);

    }

    /**
     * Bulk SQL delete by challenge id. executeDeleteWithoutDetachingEntities leaves any Winner
     * objects already cached by the DAO session in place.
     */
    private void deleteWinnersOnChallenge(Challenge challenge) {

        DeleteQuery<Winner> bd = mWinnerDao.queryBuilder()
                .where(WinnerDao.Properties.ChallengeId.eq(challenge.getId())).buildDelete();
        bd.executeDeleteWithoutDetachingEntities();
    }

    /**
     * The same bulk delete by challenge id for rewards.
     */
    private void deleteRewardsOnChallenge(Challenge challenge) {
        DeleteQuery<Reward> bd = mRewardDao.queryBuilder()
                .where(RewardDao.Properties.ChallengeId.eq(challenge.getId())).buildDelete();
        bd.executeDeleteWithoutDetachingEntities();
    }

    /**
     * The same bulk delete for rank summaries, used only by the cascading challenge delete.
     */
    private void deleteRankSummaryOnChallenges(Challenge challenge) {
        DeleteQuery<RankSummary> bd = mRankSummaryDao.queryBuilder()
                .where(RankSummaryDao.Properties.ChallengeId.eq(challenge.getId())).buildDelete();
        bd.executeDeleteWithoutDetachingEntities();
    }

    /**
     * The same bulk delete for full ranks, used by the cascade and by a ranks reset.
     */
    private void deleteRanksOnChallenge(Challenge challenge) {
        DeleteQuery<Rank> bd = mRankDao.queryBuilder()
                .where(RankDao.Properties.ChallengeId.eq(challenge.getId())).buildDelete();
        bd.executeDeleteWithoutDetachingEntities();
    }

    //*******************************************
    //*******************************************
    //HELPER SECTION
    //*******************************************
    //*******************************************
    public Long getPointsToFirstPlayer(final String challengeType, final List<RankSummary>  ranks) {

        // Returns how far the logged-in user trails the entry at index 0, measured in raw values;
        // for TEAM challenges it uses the first entry owned by any of the user's teams. Returns
        // null when no entry matches, including for an empty list. Example: leader raw value 1200
        // and user 950 give 250, and the leader itself gets 0.
        User user = UserManager.getInstance(getContext()).getLoggedUser();

        Long myOwnerId = user.getId();

        Long pointsToFirst = null;



        // For teams, entries are scanned in list order and the first entry whose owner id equals
        // any of the user's team ids is used; the inner break and the null check below stop both
        // loops at that match.
        if (challengeType.equals(TEAM)) {
            List<UserTeam> teams = user.getTeams();
            for (RankSummary currentRank : ranks) {
                for (int i = 0; i < teams.size(); i++) {
                    if (teams.get(i).getTeamId().equals(currentRank.getOwnerId())) {
                        pointsToFirst = ranks.get(0).getRawValue() - currentRank.getRawValue();
                        break;
                    }
                }
                if (pointsToFirst != null) {
                    break;
                }
            }
        } else {
            for (RankSummary currentRank : ranks) {
                if (currentRank.getOwnerId().equals(myOwnerId)) {
                    pointsToFirst = ranks.get(0).getRawValue() - currentRank.getRawValue();
                    break;
                }
            }
        }

        return pointsToFirst;
    }

    /**
     * Class for pack data to store
     */
    private class ChallengeHolder {
        /**
         * Carries one challenge with its rank summaries or rewards from the network callbacks to
         * persistChallengeHolders; nothing in it is stored until then.
         */
        private Challenge challenge;
        private ArrayList<RankSummary> rankSummaries;
        private ArrayList<Reward> rewards;

        public Challenge getChallenge() {
            return challenge;
        }

        public void setChallenge(Challenge challenge) {
            this.challenge = challenge;
        }

        public ArrayList<RankSummary> getRankSummaries() {
            return rankSummaries;
        }

        /**
         * Both lists start empty, so createChallengeHolder can addAll into them and
         * persistChallengeHolders can loop over them without null checks.
         */
        public ChallengeHolder() {
            this.rankSummaries = new ArrayList<>();
            this.rewards = new ArrayList<>();
        }

        public ArrayList<Reward> getRewards() {
            return rewards;
        }

    }
}
