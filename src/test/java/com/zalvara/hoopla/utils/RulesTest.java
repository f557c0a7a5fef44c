/*
 * Checks shared rules of the data and networking helpers through RestClient, BaseManager,
 * UserManager and Utils rather than through screens. Requests go through call(), which issues a
 * RestClient GET and blocks on a queue until the SyncHandler delivers either the response
 * JSONObject or an Error; get() additionally requires success. Covered are wiping every DAO table,
 * following Link headers across pages, failures for error statuses, missing answers and malformed
 * JSON, date differences and ordinal suffixes, the show-more placeholder, and finding the logged
 * user's rank.
 */
package com.zalvara.hoopla.utils;

import com.zalvara.hoopla.AppTestCase;
import com.zalvara.hoopla.UserManager;
import com.zalvara.hoopla.datamodel.Challenge;
import com.zalvara.hoopla.datamodel.DaoSession;
import com.zalvara.hoopla.datamodel.Leaderboard;
import com.zalvara.hoopla.datamodel.Notification;
import com.zalvara.hoopla.datamodel.Rank;
import com.zalvara.hoopla.datamodel.RankSummary;
import com.zalvara.hoopla.datamodel.Reward;
import com.zalvara.hoopla.datamodel.User;
import com.zalvara.hoopla.datamodel.UserTeam;
import com.zalvara.hoopla.datamodel.Winner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.greenrobot.dao.AbstractDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RulesTest extends AppTestCase {

    @Test
    public void clearDatabaseEmptiesEveryTable() {
        // The DaoSession comes from UserManager's instance, whose logged user is checked after the
        // wipe.
        UserManager users = UserManager.getInstance(RuntimeEnvironment.getApplication());
        DaoSession s = users.getDaoSession();
        s.getChallengeDao().insert(new Challenge(1L));
        s.getLeaderboardDao().insert(new Leaderboard(2L, "Points", BaseManager.PLAYER, null));
        s.getNotificationDao().insert(new Notification(3L));
        s.getRankDao().insert(new Rank(4L));
        s.getRankSummaryDao().insert(new RankSummary(5L));
        s.getRewardDao().insert(new Reward(6L));
        s.getUserDao().insert(new User(1L, "Sam"));
        s.getUserTeamDao().insert(new UserTeam(null, 101L, "Reds", 1L));
        s.getWinnerDao().insert(new Winner(7L));
        // The same nine DAOs written above, so each table is checked before and after the wipe;
        // the table name is the assertion message so a failure names the table.
        List<AbstractDao<?, ?>> daos = Arrays.<AbstractDao<?, ?>>asList(s.getChallengeDao(), s.getLeaderboardDao(),
                s.getNotificationDao(), s.getRankDao(), s.getRankSummaryDao(), s.getRewardDao(), s.getUserDao(),
                s.getUserTeamDao(), s.getWinnerDao());
        for (AbstractDao<?, ?> dao : daos) {
            assertEquals(dao.getTablename(), 1, dao.count());
        }

        BaseManager.clearDatabase();

        for (AbstractDao<?, ?> dao : daos) {
            assertEquals(dao.getTablename(), 0, dao.count());
        }
        // Emptying the user table also leaves no logged user.
        assertNull(users.getLoggedUser());
    }

    @Test
    public void nextUrlFollowsOnlyRelNext() throws Exception {
        // Only the entry marked rel="next" is taken, whatever its place in the comma-separated
        // list; a Link with only prev, or no Link at all, gives PAGINATION_DONT_ASK_MORE.
        String link = "<http://h/games?page=1>; rel=\"prev\", <http://h/games?page=3>; rel=\"next\"";
        assertEquals("http://h/games?page=3", RestClient.getNextURL(new JSONObject().put("Link", link)));
        assertEquals(RestClient.PAGINATION_DONT_ASK_MORE,
                RestClient.getNextURL(new JSONObject().put("Link", "<http://h/games?page=1>; rel=\"prev\"")));
        assertEquals(RestClient.PAGINATION_DONT_ASK_MORE,
                RestClient.getNextURL(new JSONObject().put("Content-Type", "application/json")));
    }

    @Test
    public void storedNextLinkReachesTheNextPage() throws Exception {
        // answer returns the backend so calls chain; the third argument gives games a next link to
        // games?page=2.
        backend.answer("games", "[1]", "games?page=2").answer("games?page=2", "[2]");
        JSONObject first = get("games");
        String stored = RestClient.getNextURL(first.getJSONObject(RestClient.RESPONSE_HEADERS));
        // The stored link is absolute, prefixed with the backend's base URL, and
        // normalizeHTTPHeader turns it back into a path that get accepts.
        assertEquals(backend.url() + "games?page=2", stored);

        JSONObject second = get(RestClient.normalizeHTTPHeader(stored));
        assertEquals(2, ((JSONArray) second.get(RestClient.RESPONSE_DATA)).getInt(0));
        // Page 2 has no next link, so paging stops there, and exactly two GETs are made in order.
        assertEquals(RestClient.PAGINATION_DONT_ASK_MORE,
                RestClient.getNextURL(second.getJSONObject(RestClient.RESPONSE_HEADERS)));
        assertEquals(Arrays.asList("GET games", "GET games?page=2"), backend.requests);
    }

    @Test
    public void nonSuccessAnswersAndBadJsonReachOnFailure() throws Exception {
        // games answers 500, notifications is given no answer here, and leaderboards returns
        // cut-off JSON; each must reach onFailure as an Error.
        backend.answer("games", 500, "{}", null).answer("leaderboards", "{\"id\": ");
        for (String path : new String[]{"games", "notifications", "leaderboards"}) {
            Object result = call(path);
            assertTrue(path + " gave " + result, result instanceof Error);
        }
    }

    @Test
    public void dayAndMinuteDifferencesAndOrdinals() {
        Date b = new Date();
        long minute = 60 * 1000L;
        long day = 24 * 60 * minute;
        // Days truncate toward zero: 2 days 23 hours gives 2, minus 1 day 1 minute gives -1 rather
        // than -2, and one millisecond short of a day gives 0.
        assertEquals(2, Utils.getDaysDifferenceFromDate(new Date(b.getTime() + 2 * day + 23 * 60 * minute), b));
        assertEquals(-1, Utils.getDaysDifferenceFromDate(new Date(b.getTime() - day - minute), b));
        assertEquals(0, Utils.getDaysDifferenceFromDate(new Date(b.getTime() + day - 1), b));
        // Minutes also truncate, so 90 minutes 59.999 seconds gives 90; the result is the first
        // date minus the second, so b against b + 5 minutes is -5.
        assertEquals(90, Utils.getMinsDifferenceFromDate(new Date(b.getTime() + 90 * minute + 59999), b));
        assertEquals(-5, Utils.getMinsDifferenceFromDate(b, new Date(b.getTime() + 5 * minute)));

        // 11, 12, 13 and 111 take "th" despite ending in 1, 2 or 3, while 21, 22 and 23 take st,
        // nd and rd.
        long[] n = {1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 111};
        String[] suffix = {"st", "nd", "rd", "th", "th", "th", "th", "st", "nd", "rd", "th"};
        for (int i = 0; i < n.length; i++) {
            assertEquals(n[i] + suffix[i], n[i] + Utils.getOrdinalNumber(n[i]));
        }
    }

    @Test
    public void showMorePlaceholderIsRecognizedOnlyAsLastItem() {
        // The placeholder is an entity whose id is SHOW_MORE_ID; it counts only as the last list
        // item, while an entity with a null id or an empty list gives false.
        Challenge more = new Challenge(BaseManager.SHOW_MORE_ID);
        assertTrue(BaseManager.areThereMore(new ArrayList<Object>(Arrays.asList(new Challenge(1L), more))));
        assertFalse(BaseManager.areThereMore(new ArrayList<Object>(Arrays.asList(more, new Challenge(1L)))));
        assertFalse(BaseManager.areThereMore(new ArrayList<Object>(Arrays.asList(new Challenge()))));
        assertFalse(BaseManager.areThereMore(new ArrayList<Object>()));
        assertTrue(BaseManager.isShowMoreObject(new Rank(BaseManager.SHOW_MORE_ID)));
        assertFalse(BaseManager.isShowMoreObject(new Rank(5L)));
        assertFalse(BaseManager.isShowMoreObject(new Rank()));
    }

    @Test
    public void loggedUserRankPositionForPlayerAndTeam() {
        UserManager users = UserManager.getInstance(RuntimeEnvironment.getApplication());
        final LinkedBlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
        // Loads the logged user through the same handler and queue, waiting for a User to arrive
        // before any rank lookup.
        users.startUserSynchronization(handler(done));
        assertTrue(take(done) instanceof User);

        // User 1 is on team 101; owners are user ids in Player games and team ids in Team ones.
        List<RankSummary> ranks = Arrays.asList(rank(7L, 1L), rank(101L, 2L), rank(1L, 4L));
        // PLAYER matches the summary owned by user id 1, giving position 4; TEAM matches owner
        // 101, giving position 2; with no matching owner both return null.
        assertEquals(Long.valueOf(4), users.getLoggedUserRankPosition(BaseManager.PLAYER, ranks));
        assertEquals(Long.valueOf(2), users.getLoggedUserRankPosition(BaseManager.TEAM, ranks));
        List<RankSummary> others = Arrays.asList(rank(7L, 1L));
        assertNull(users.getLoggedUserRankPosition(BaseManager.PLAYER, others));
        assertNull(users.getLoggedUserRankPosition(BaseManager.TEAM, others));
    }

    private static RankSummary rank(Long ownerId, Long position) {
        // Only owner name, owner id and position are set; every other field is null.
        return new RankSummary(null, null, "owner " + ownerId, ownerId, null, position, null, null, null, null);
    }

    private JSONObject get(String path) {
        Object result = call(path);
        assertTrue(path + " gave " + result, result instanceof JSONObject);
        return (JSONObject) result;
    }

    /** GET path through RestClient: the JSONObject handed to onSuccess, or the Error of onFailure. */
    private static Object call(String path) {
        // A blocking queue hands the callback's result to the test thread whichever thread
        // delivers it.
        LinkedBlockingQueue<Object> result = new LinkedBlockingQueue<Object>();
        RestClient.getInstance(RuntimeEnvironment.getApplication()).get(path, null, handler(result));
        return take(result);
    }

    private static SyncHandler handler(final LinkedBlockingQueue<Object> result) {
        // Each callback adds its argument unchanged, so the caller gets back exactly the
        // JSONObject or Error that arrived.
        return new SyncHandler() {
            public void onSuccess(Object response) {
                result.add(response);
            }

            public void onFailure(Error error) {
                result.add(error);
            }
        };
    }

    private static Object take(LinkedBlockingQueue<Object> queue) {
        try {
            // Waits at most 20 seconds; a null poll means no callback came and fails with "no
            // answer".
            Object result = queue.poll(20, TimeUnit.SECONDS);
            assertTrue("no answer", result != null);
            return result;
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so the helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
