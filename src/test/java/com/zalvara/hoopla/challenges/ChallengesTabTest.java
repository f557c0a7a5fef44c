/*
 * Exercises the Challenges tab of MainActivity. Buttons switch it between the active, upcoming and
 * completed lists, "more" rows page through each list, an empty list shows a no-data message with
 * its own retry, and failed syncs show a retry bar. start() launches the activity and caches its
 * fragment and list, which tab() and the assertions then share, so start() must run first. The
 * static builders produce the game and rank JSON the backend serves, and ChallengeDetailTest
 * reuses them. Answers are chosen by the longest matching prefix, so a short prefix answers a
 * whole family of requests.
 */
package com.zalvara.hoopla.challenges;

import android.app.Activity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvara.hoopla.AppTestCase;
import com.zalvara.hoopla.MainActivity;
import com.zalvara.hoopla.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;

/** The Challenges tab: its three lists, their "more" rows, the no-data state and the retry bar. */
public class ChallengesTabTest extends AppTestCase {

    /**
     * The exact no-data text of the active list; whether it is present shows which list is on
     * screen.
     */
    private static final String NO_ACTIVE = "There are no active challenges right now.";

    /**
     * Set by start() and shared by each test's later steps.
     */
    MainActivity main;
    ChallengesFragment fragment;
    ListView list;

    void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        fragment = (ChallengesFragment) main.getSupportFragmentManager().findFragmentByTag("challenges");
        list = fragment.getListView();
    }

    void tab(int button) {
        fragment.getView().findViewById(button).performClick();
        idle();
    }

    /**
     * Builds one game object whose start is ten days before its end, both relative to now; a
     * negative endDays gives a finished game. Its rules read "Rules <id>".
     */
    static String game(long id, String name, String type, String state, int endDays) {
        return "{\"id\": " + id + ", \"name\": \"" + name + "\", \"avatar_url\": \"\", \"contestant_type\": \"" + type
                + "\", \"lifecycle_state\": \"" + state + "\", \"rules\": \"Rules " + id + "\", \"start_datetime\": \""
                + date(endDays - 10) + "\", \"end_datetime\": \"" + date(endDays) + "\"}";
    }

    static String date(int days) {
        // Locale.US keeps Latin digits in the timestamps even when a test changes the default
        // locale. The day count is multiplied as a long, so large offsets do not overflow int.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /** A rank (or winner) of place p, as the backend sends it. */
    static String rank(long owner, String name, int p) {
        // Teens (p % 100 / 10 == 1) and last digits 0 or 4 to 9 get "th"; otherwise the table
        // gives st, nd or rd. For example, 12 gives "th" and 23 gives "rd". Points are 1000 − 10p,
        // so place 2 scores 980.
        String suffix = p % 100 / 10 == 1 || p % 10 == 0 || p % 10 > 3 ? "th" : new String[]{"", "st", "nd", "rd"}[p % 10];
        return "{\"owner_id\": " + owner + ", \"owner_name\": \"" + name + "\", \"owner_avatar_url\": \"\", \"rank\": \"" + p + suffix
                + "\", \"value\": \"" + (1000 - 10 * p) + " pts\", \"raw_value\": " + (1000 - 10 * p) + ", \"reward_avatar_url\": \"\"}";
    }

    static String arr(String... items) {
        // Items are joined with ", " inside brackets; no items give "[]".
        return "[" + String.join(", ", items) + "]";
    }

    static String text(View row, int id) {
        // The view with the given id inside the row must be a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The Retry button of the retry bar shown on the activity, or null when none is shown. */
    static Button retryBar(Activity activity) {
        // Only a direct child of the content view that contains the "Unable to connect" text
        // counts as the bar; its first Button child is returned.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View bar = content.getChildAt(i);
            if (texts(bar).contains("Unable to connect")) {
                for (int j = 0; j < ((ViewGroup) bar).getChildCount(); j++) {
                    if (((ViewGroup) bar).getChildAt(j) instanceof Button) {
                        return (Button) ((ViewGroup) bar).getChildAt(j);
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void listsActiveUpcomingAndCompletedChallenges() {
        backend.answer("games?lifecycle_state=in_progress", arr(game(11, "Sprint", "Player", "in_progress", 3),
                game(12, "Unranked", "Player", "in_progress", 4)));
        // Top and relative rankings get separate answers, and the user appears only in the
        // relative ones, at place 2.
        backend.answer("games/11/ranks?display=top_rankings", arr(rank(7, "Lead", 1)));
        backend.answer("games/11/ranks?display=relative_rankings", arr(rank(1, "Sam", 2)));
        backend.answer("games?lifecycle_state=pre_game", arr(game(21, "Soon", "Player", "pre_game", 20),
                game(22, "NoRewards", "Player", "pre_game", 21)));
        backend.answer("games/21/rewards", "[{\"rank\": \"1st\", \"name\": \"Cup\", \"avatar_url\": \"\"}]");
        backend.answer("games/22/rewards", "[]");
        backend.answer("games?lifecycle_state=post_game", arr(game(31, "Won", "Player", "post_game", -1),
                game(32, "Lost", "Player", "post_game", -2)));
        // The "display=" prefix answers both ranking kinds of a completed game with the same list.
        backend.answer("games/31/ranks?display=", arr(rank(1, "Sam", 1)));
        backend.answer("games/32/ranks?display=", arr(rank(7, "Lead", 1), rank(1, "Sam", 3)));
        // Registering the same prefix again replaces the earlier answer, so the completed list has
        // three games, now including 33.
        backend.answer("games?lifecycle_state=post_game", arr(game(31, "Won", "Player", "post_game", -1),
                game(32, "Lost", "Player", "post_game", -2), game(33, "Unplaced", "Player", "post_game", -3)));
        backend.answer("games/33/ranks?display=", arr(rank(7, "Lead", 1), rank(8, "Next", 2)));
        start();

        // Game 12 has no ranks and game 22 no rewards: both are left out.
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("Sprint", text(row, R.id.challengeNameTextView));
        // The expected 10 equals the leader's raw value of 990 minus the user's 980.
        assertEquals("2nd 10", text(row, R.id.positionTextView) + text(row, R.id.ordinalTextView) + " " + text(row, R.id.pointsTextView));

        tab(R.id.upcomingChallengesButton);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Soon", text(row(list, 0), R.id.challengeNameTextView));
        assertEquals("Rules 21", text(row(list, 0), R.id.rulesTextView));

        tab(R.id.completedChallengesButton);
        assertEquals(3, list.getAdapter().getCount());
        // A challenge the user has no rank in still shows its name.
        assertEquals("Unplaced", text(row(list, 2), R.id.challengeNameTextView));
        View won = row(list, 0);
        View lost = row(list, 1);
        assertEquals("Won", text(won, R.id.challengeNameTextView));
        assertEquals(View.VISIBLE, won.findViewById(R.id.youWonLayout).getVisibility());
        // A won challenge shows the winner layout and hides the player info.
        assertEquals(View.INVISIBLE, won.findViewById(R.id.playerInfoLayout).getVisibility());
        assertEquals(View.INVISIBLE, lost.findViewById(R.id.youWonLayout).getVisibility());
        assertEquals("3rd", text(lost, R.id.positionTextView) + text(lost, R.id.ordinalTextView));

        tab(R.id.activeChallengesButton);
        assertEquals("Sprint", text(row(list, 0), R.id.challengeNameTextView));
        // After returning to Active no retry bar shows, because every sync in this test got an
        // answer.
        assertNull(retryBar(main));
    }

    @Test
    public void moreBringsTheNextPage() {
        String[] first = new String[11];
        for (int i = 0; i < 11; i++) {
            first[i] = game(i + 1, "G" + (i + 1), "Player", "in_progress", i + 1);
        }
        // Eleven games with a next link to page 2, which holds game 12.
        backend.answer("games?lifecycle_state=in_progress", arr(first), "games?page=2");
        backend.answer("games?page=2", arr(game(12, "G12", "Player", "in_progress", 12)));
        backend.answer("games?lifecycle_state=p", "[]");
        // The "games/" prefix answers every per-game ranks request with the user in first place,
        // so every game is kept.
        backend.answer("games/", arr(rank(1, "Sam", 1)));
        start();
        // Six rows: five games and the more row at position 5.
        assertEquals(6, list.getAdapter().getCount());

        row(list, 5).performClick();
        idle();
        // Eleven rows: ten games and the more row; page 2 was fetched once along the way.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("G10", text(row(list, 9), R.id.challengeNameTextView));
        assertEquals(1, backend.count("GET games?page=2"));

        // The server page fetched by the first "more" shows with the second; then no page is left.
        int requests = backend.count("GET games");
        row(list, 10).performClick();
        idle();
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("G12", text(row(list, 11), R.id.challengeNameTextView));
        // No further games request is made, because game 12 was already stored.
        assertEquals(requests, backend.count("GET games"));
    }

    @Test
    public void emptyNextPageKeepsTheStoredChallenges() {
        String[] active = new String[6];
        String[] upcoming = new String[6];
        for (int i = 0; i < 6; i++) {
            // Active ids are 11 to 16 and upcoming ids 31 to 36, six of each.
            active[i] = game(11 + i, "A" + i, "Player", "in_progress", i + 1);
            upcoming[i] = game(31 + i, "U" + i, "Player", "pre_game", 20 + i);
        }
        // Exactly full first pages: their next link leads to an empty page.
        backend.answer("games?lifecycle_state=in_progress", arr(active), "games?page=2");
        backend.answer("games?lifecycle_state=pre_game", arr(upcoming), "games?page=2");
        backend.answer("games?lifecycle_state=post_game", "[]");
        // One empty answer serves the page 2 requests of both lists.
        backend.answer("games?page=2", "[]");
        // "games/1" covers the ranks requests of games 11 to 16, and "games/3" the rewards
        // requests of games 31 to 36.
        backend.answer("games/1", arr(rank(1, "Sam", 1)));
        backend.answer("games/3", "[{\"rank\": \"1st\", \"name\": \"Cup\", \"avatar_url\": \"\"}]");
        start();
        row(list, 5).performClick();
        idle();
        tab(R.id.upcomingChallengesButton);
        row(list, 5).performClick();
        idle();

        // Two page 2 requests were made, one per list, and both came back empty.
        assertEquals(2, backend.count("GET games?page=2"));
        // Store page 0 still holds all six games of each state after the empty page.
        assertEquals(6, ChallengesManager.getInstance(main).fetchChallenges("in_progress", 0).size());
        assertEquals(6, ChallengesManager.getInstance(main).fetchChallenges("pre_game", 0).size());
        // The paging has ended, so one more asks the server for nothing.
        fragment.showMore();
        idle();
        assertEquals(2, backend.count("GET games?page=2"));
    }

    @Test
    public void requestPathsKeepLatinDigitsInAnArabicLocale() {
        Locale locale = Locale.getDefault();
        // If a request path were formatted with this locale's digits, it would not start with the
        // Latin-digit prefixes registered below, and the backend would answer 404.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            backend.answer("games?lifecycle_state=in_progress", arr(game(11, "Sprint", "Player", "in_progress", 3)));
            backend.answer("games?lifecycle_state=p", "[]");
            backend.answer("games/11/ranks", arr(rank(1, "Sam", 1)));
            backend.answer("leaderboards", "[{\"id\": 12, \"name\": \"Board\", \"type\": \"Player\"}]");
            backend.answer("leaderboards/12/ranks", arr(rank(1, "Sam", 1)));
            start();
            assertEquals(1, list.getAdapter().getCount());

            ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
            idle();
            assertEquals(1, ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("leaderboards")).getListView().getCount());
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void emptyAnswerShowsNoDataAndRetrySyncsAgain() {
        // "games?" answers all three lifecycle lists with an empty array.
        backend.answer("games?", "[]");
        start();
        View view = fragment.getView();
        assertTrue(texts(view).contains(NO_ACTIVE));
        // The no-data view has its own Retry button, separate from the retry bar.
        Button retry = (Button) view.findViewById(R.id.noDataRetry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        tab(R.id.upcomingChallengesButton);
        assertTrue(texts(view).contains("There are no upcoming challenges yet."));
        assertFalse(texts(view).contains(NO_ACTIVE));
        tab(R.id.activeChallengesButton);

        // The count is taken before the retry, so exactly one more active-list request is
        // expected.
        int syncs = backend.count("GET games?lifecycle_state=in_progress");
        backend.answer("games?lifecycle_state=in_progress", arr(game(11, "Sprint", "Player", "in_progress", 3)));
        backend.answer("games/11/ranks?display=", arr(rank(1, "Sam", 1)));
        retry.performClick();
        idle();
        assertEquals(syncs + 1, backend.count("GET games?lifecycle_state=in_progress"));
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(texts(view).contains(NO_ACTIVE));
    }

    @Test
    public void failedSyncShowsRetryBarAndRetrySyncsAgain() {
        // Every games list request gets a 500, so the start sync fails and the bar appears.
        backend.answer("games?", 500, "{}", null);
        start();
        Button retry = retryBar(main);
        assertNotNull(retry);
        assertEquals(0, list.getAdapter().getCount());

        // This longer prefix overrides the 500 for the active list only.
        backend.answer("games?lifecycle_state=in_progress", arr(game(11, "Sprint", "Player", "in_progress", 3)));
        backend.answer("games/11/ranks?display=", arr(rank(1, "Sam", 1)));
        retry.performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertNull(retryBar(main));

        // The upcoming sync failed too, so its tab shows the bar again.
        tab(R.id.upcomingChallengesButton);
        assertNotNull(retryBar(main));
    }
}
