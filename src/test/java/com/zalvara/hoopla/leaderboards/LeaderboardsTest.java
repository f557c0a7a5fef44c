/*
 * Tests the Leaderboards tab and its detail screen against the test backend. openTab() starts
 * MainActivity with an empty games answer, switches to tab 1 and returns the leaderboard list. It
 * also stores the activity in main, which the later helpers read. openDetail() taps a row and
 * builds the detail activity from the intent that tap started. The tests cover summary rows with
 * the user's entry highlighted, paging through the "More" row, empty and failed syncs with their
 * retry controls, and the detail screen keeping stored ranks. All fixtures come from board() and
 * ranks() and are served by longest matching path prefix.
 */
package com.zalvara.hoopla.leaderboards;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalvara.hoopla.AppTestCase;
import com.zalvara.hoopla.MainActivity;
import com.zalvara.hoopla.R;
import com.zalvara.hoopla.utils.SyncHandler;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LeaderboardsTest extends AppTestCase {

    /**
     * Set by openTab(). color() and the later checks read it, so openTab() must run first.
     */
    private MainActivity main;

    @Test
    public void tabListsSummariesWithTheUsersEntryHighlighted() {
        backend.answer("leaderboards", "[" + board(1, "A", "Player") + "," + board(2, "B", "Player") + ","
                + board(3, "C", "Team") + "," + board(4, "D", "Player") + "," + board(5, "E", "Team") + "]");
        // Board 1: the user, owner 1, leads both the top and the relative rankings.
        backend.answer("leaderboards/1/ranks?display=top_rankings", ranks(1, 1, 2, 3, 4, 5, 6));
        backend.answer("leaderboards/1/ranks?display=relative_rankings", ranks(1, 1, 2, 3, 4, 5, 6));
        // Board 2: the user is second, so first place stays white and the second avatar gets its
        // mask.
        backend.answer("leaderboards/2/ranks?display=top_rankings", ranks(1, 7, 1, 3));
        backend.answer("leaderboards/2/ranks?display=relative_rankings", ranks(1, 7, 1, 3, 4, 5, 6));
        // Team 101 of the user in 10th place: the window is the leader, then 9th to 13th.
        backend.answer("leaderboards/3/ranks?display=top_rankings", ranks(1, 201, 202));
        backend.answer("leaderboards/3/ranks?display=relative_rankings", ranks(8, 208, 209, 101, 211, 212, 213));
        // The user ties for first but is listed second: their entry moves to the front, none is lost.
        backend.answer("leaderboards/4/ranks", ranks(1, 7, 1, 3, 4, 5, 6).replace("2nd", "1st"));
        // On a team board, a user on two teams whose team ties for first: each entry shows once.
        backend.answer("user", USER.replace("}]}", "}, {\"id\": 102, \"name\": \"Blues\"}]}"));
        // This shorter prefix serves both display kinds for board 5, and with only three teams
        // just three avatars show.
        backend.answer("leaderboards/5/ranks", ranks(1, 201, 101, 205).replace("2nd", "1st"));
        ListView list = openTab();

        // Five rows, one per board, and no More row.
        assertEquals(5, list.getCount());
        assertEquals(3, visibleAvatars(row(list, 4)));
        View first = row(list, 0), second = row(list, 1), team = row(list, 2);
        assertEquals(Arrays.asList("A", "1st", "2nd", "3rd", "4th", "5th", "6th"), texts(first));
        // The team board row shows the leader, then places 9 to 13 from the relative window.
        assertEquals(Arrays.asList("C", "1st", "9th", "10th", "11th", "12th", "13th"), texts(team));
        for (View row : new View[]{first, second, team, row(list, 3)}) {
            assertEquals(6, visibleAvatars(row));
        }
        // Board 4: the tied user, moved to the front, gets the green first place.
        assertHighlight(row(list, 3), R.color.green, false, false);
        assertHighlight(first, R.color.green, false, false);
        assertHighlight(second, R.color.white, true, false);
        // Team 101 is third in the window (1st, 9th, 10th), so the third mask shows.
        assertHighlight(team, R.color.white, false, true);
        // Each of the board's two rankings is requested once while the tab starts.
        assertEquals(1, backend.count("GET leaderboards/3/ranks?display=top_rankings"));
        assertEquals(1, backend.count("GET leaderboards/3/ranks?display=relative_rankings"));
    }

    @Test
    public void moreShowsTheNextPageAndSyncsTheFollowingOne() {
        StringBuilder boards = new StringBuilder("[");
        for (int i = 1; i <= 12; i++) {
            // Zero-padded names, L01 to L12.
            boards.append(i > 1 ? "," : "").append(board(i, String.format("L%02d", i), "Player"));
        }
        backend.answer("leaderboards", boards + "]", "leaderboards?page=2");
        backend.answer("leaderboards?page=2", "[" + board(13, "L13", "Player") + "]");
        backend.answer("leaderboards/", ranks(1, 1, 2, 3, 4, 5, 6));
        ListView list = openTab();

        // Eleven rows: ten boards and the More row.
        assertEquals(11, list.getCount());
        assertEquals(Arrays.asList("More"), texts(row(list, 10)));
        row(list, 10).performClick();
        idle();

        assertEquals(12, list.getCount());
        assertEquals("L12", texts(row(list, 11)).get(0));
        assertEquals(1, backend.count("GET leaderboards?page=2"));
        // The next server page is added to the stored pages without wiping them.
        assertEquals(3, LeaderboardsManager.getInstance(main).fetchLeaderboards(1).size());
    }

    @Test
    public void emptyNextPageKeepsTheStoredLeaderboards() {
        StringBuilder boards = new StringBuilder("[");
        for (int i = 1; i <= 20; i++) {
            boards.append(i > 1 ? "," : "").append(board(i, String.format("L%02d", i), "Player"));
        }
        // An exactly full first page: its next link leads to an empty page.
        backend.answer("leaderboards", boards + "]", "leaderboards?page=2");
        backend.answer("leaderboards?page=2", "[]");
        backend.answer("leaderboards/", ranks(1, 1, 2));
        ListView list = openTab();
        // Row 10 is the More row after the first ten boards.
        row(list, 10).performClick();
        idle();

        // All twenty boards show after More. The empty page 2 was fetched once, and store page 0
        // still holds eleven boards.
        assertEquals(20, list.getCount());
        assertEquals(1, backend.count("GET leaderboards?page=2"));
        assertEquals(11, LeaderboardsManager.getInstance(main).fetchLeaderboards(0).size());
    }

    @Test
    public void emptyAnswerShowsTheNoDataMessageAndItsRetrySyncsAgain() {
        backend.answer("leaderboards", "[]");
        ListView list = openTab();

        assertEquals(0, list.getCount());
        // An empty list is not a failure, so the message and image show without the retry bar.
        assertTrue(texts(main).contains("There are no leaderboards yet."));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ohNoImageView).getVisibility());
        assertFalse(texts(main).contains("Unable to connect"));

        backend.answer("leaderboards", "[" + board(1, "A", "Player") + "]");
        backend.answer("leaderboards/", ranks(1, 1, 2));
        // The no-data view's own Retry syncs again; once a board arrives, the no-data view turns
        // invisible.
        main.findViewById(R.id.noDataRetry).performClick();
        idle();
        assertEquals(1, list.getCount());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.noDataLeaderboards).getVisibility());
    }

    @Test
    public void failedSyncShowsRetryBarAndRetrySyncsAgain() {
        backend.answer("leaderboards", 500, "{}", null);
        ListView list = openTab();
        assertEquals(0, list.getCount());
        assertTrue(texts(main).contains("Unable to connect"));

        // Boards whose top or relative ranks fail or come empty are left out; none left is a failure too.
        backend.answer("leaderboards", "[" + board(1, "A", "Player") + "," + board(2, "B", "Player") + ","
                + board(3, "C", "Player") + "]");
        // Board 1's ranks fail with 500 for both display kinds, board 2's top ranks come back
        // empty and board 3's relative ranks come back empty.
        backend.answer("leaderboards/1/ranks", 500, "{}", null);
        backend.answer("leaderboards/2/ranks?display=top_rankings", "[]");
        backend.answer("leaderboards/3/ranks?display=top_rankings", ranks(1, 1));
        backend.answer("leaderboards/3/ranks?display=relative_rankings", "[]");
        // With every board left out, the result counts as a failure and the bar stays.
        retry(main);
        assertEquals(0, list.getCount());
        assertTrue(texts(main).contains("Unable to connect"));

        backend.answer("leaderboards/3/ranks?display=relative_rankings", ranks(1, 1, 2));
        retry(main);
        assertEquals(1, list.getCount());
        assertEquals("C", texts(row(list, 0)).get(0));
        assertFalse(texts(main).contains("Unable to connect"));
        // Board 3's top rankings were requested once per retry.
        assertEquals(2, backend.count("GET leaderboards/3/ranks?display=top_rankings"));
    }

    @Test
    public void tappedRowOpensItsRanksWithTheUsersRowHighlightedAndMore() {
        backend.answer("leaderboards", "[" + board(1, "A", "Player") + "," + board(2, "B", "Team") + "]");
        // Eleven ranks from place 1 with owner 1 in third, plus a next link to page 2.
        backend.answer("leaderboards/1/ranks", ranks(1, 5, 6, 1, 8, 9, 10, 11, 12, 13, 14, 15),
                "leaderboards/1/ranks?page=2");
        // Page 2 continues at place 12 with ten owners.
        backend.answer("leaderboards/1/ranks?page=2", ranks(12, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25));
        backend.answer("leaderboards/2/ranks", ranks(1, 201, 101, 203));
        ListView list = openTab();

        LeaderboardDetailActivity detail = openDetail(list, 0);
        ListView ranks = detail.getListView();
        assertEquals("A", detail.getTitle().toString());
        // Eleven rows: ten ranks and the More row.
        assertEquals(11, ranks.getCount());
        // Owner 1, the user, is at place 3, so the row reads P1 and "3 pts" and is green.
        assertEquals(Arrays.asList("3rd", "P1", "3 pts"), texts(row(ranks, 2)));
        assertEquals(color(R.color.green), background(row(ranks, 2)));
        assertEquals(color(R.color.white), background(row(ranks, 1)));

        row(ranks, 10).performClick();
        idle();
        // Twenty-one ranks are now known, shown as twenty rows plus a More row.
        assertEquals(21, ranks.getCount());
        assertEquals("11th", texts(row(ranks, 10)).get(0));
        assertEquals("20th", texts(row(ranks, 19)).get(0));
        assertEquals(Arrays.asList("More"), texts(row(ranks, 20)));

        ListView teamRanks = openDetail(list, 1).getListView();
        assertEquals(3, teamRanks.getCount());
        // Team 101, second in board 2, is the user's team and is highlighted.
        assertEquals(color(R.color.green), background(row(teamRanks, 1)));
        assertEquals(color(R.color.white), background(row(teamRanks, 0)));
    }

    @Test
    public void detailKeepsStoredRanksWhenItsSyncFailsOrComesEmpty() {
        backend.answer("leaderboards", "[" + board(1, "A", "Player") + "]");
        backend.answer("leaderboards/1/ranks", ranks(1, 1, 2));
        ListView list = openTab();
        openDetail(list, 0);

        // The second sync of this board's ranks fails, yet the two stored ranks still show along
        // with the bar.
        backend.answer("leaderboards/1/ranks", 500, "{}", null);
        Intent intent = new Intent(main, LeaderboardDetailActivity.class).putExtra(LeaderboardDetailActivity.LEADERBOARD_ID, 1L);
        LeaderboardDetailActivity again = Robolectric.buildActivity(LeaderboardDetailActivity.class, intent).setup().get();
        idle();
        assertEquals(2, again.getListView().getCount());
        assertTrue(texts(again).contains("Unable to connect"));

        backend.answer("leaderboards/1/ranks", "[]");
        retry(again);
        assertEquals(2, again.getListView().getCount());
        assertFalse(texts(again).contains("Unable to connect"));
        // Past the last page, a sync asks the server for nothing and still answers.
        final boolean[] answered = {false};
        LeaderboardsManager.getInstance(main).startRanksSynchronizationInBackground(
                LeaderboardsManager.getInstance(main).fetchLeaderboardById(1L), false, new SyncHandler() {
                    @Override
                    public void onSuccess(Object result) {
                        answered[0] = true;
                    }

                    @Override
                    public void onFailure(Error error) {
                    }
                });
        assertTrue(answered[0]);
        // Exact matching leaves out the tab's display requests. There are three detail ranks
        // requests, from the first open, the failed sync and the empty one, and none from this
        // last sync.
        assertEquals(3, countExact("GET leaderboards/1/ranks"));

        intent.putExtra(LeaderboardDetailActivity.LEADERBOARD_ID, 99L);
        // No leaderboard with id 99 is stored, so the reused intent makes the detail screen
        // finish.
        assertTrue(Robolectric.buildActivity(LeaderboardDetailActivity.class, intent).setup().get().isFinishing());
    }

    // --- helpers ---

    private ListView openTab() {
        // "games" answers every challenges request with an empty array.
        backend.answer("games", "[]");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        idle();
        return ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("leaderboards")).getListView();
    }

    private LeaderboardDetailActivity openDetail(ListView list, int position) {
        // The position is also passed as the item id.
        list.performItemClick(row(list, position), position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        LeaderboardDetailActivity detail = Robolectric.buildActivity(LeaderboardDetailActivity.class, intent).setup().get();
        idle();
        return detail;
    }

    private static void retry(android.app.Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // This assumes the retry bar is the last content child and its Retry button is the child
        // at index 1.
        View bar = content.getChildAt(content.getChildCount() - 1);
        ((ViewGroup) bar).getChildAt(1).performClick();
        idle();
    }

    private int countExact(String request) {
        int n = 0;
        // Unlike backend.count, this uses equals instead of startsWith, so requests with a query
        // string are not counted.
        for (String r : backend.requests) {
            n += r.equals(request) ? 1 : 0;
        }
        return n;
    }

    private int color(int id) {
        return main.getResources().getColor(id);
    }

    private static int background(View view) {
        // The view's background must be a ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * firstColor is the expected first-place background; second and third say whether the 2nd and
     * 3rd place masks are VISIBLE rather than GONE.
     */
    private void assertHighlight(View row, int firstColor, boolean second, boolean third) {
        assertEquals(color(firstColor), background(row.findViewById(R.id.firstPlaceBackground)));
        assertEquals(second ? View.VISIBLE : View.GONE, row.findViewById(R.id.leaderboard2ndImgMask).getVisibility());
        assertEquals(third ? View.VISIBLE : View.GONE, row.findViewById(R.id.leaderboard3rdImgMask).getVisibility());
    }

    /**
     * Counts how many of the six avatar slots are VISIBLE.
     */
    private static int visibleAvatars(View row) {
        int n = 0;
        for (int id : new int[]{R.id.leaderboard1stImg, R.id.leaderboard2ndImg, R.id.leaderboard3rdImg,
                R.id.leaderboard4thImg, R.id.leaderboard5thImg, R.id.leaderboard6thImg}) {
            n += row.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    private static String board(long id, String name, String type) {
        return "{\"id\": " + id + ", \"name\": \"" + name + "\", \"type\": \"" + type + "\"}";
    }

    /** Consecutive ranks from place first on, one per owner id (owner n is "Pn" with n pts). */
    private static String ranks(int first, long... owners) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < owners.length; i++) {
            int place = first + i;
            // Teens get "th"; otherwise the last digit picks st, nd, rd or th. For example, 12
            // gives "th" and 21 gives "st".
            String suffix = place % 100 / 10 == 1 ? "th" : place % 10 == 1 ? "st" : place % 10 == 2 ? "nd"
                    : place % 10 == 3 ? "rd" : "th";
            // Owner n is named "Pn", while value and raw_value are the place, so place 3 reads "3
            // pts".
            json.append(i > 0 ? "," : "").append("{\"owner_id\": ").append(owners[i])
                    .append(", \"owner_name\": \"P").append(owners[i]).append("\", \"owner_avatar_url\": \"\"")
                    .append(", \"rank\": \"").append(place).append(suffix).append("\", \"value\": \"")
                    .append(place).append(" pts\", \"raw_value\": ").append(place).append("}");
        }
        return json.append("]").toString();
    }
}
