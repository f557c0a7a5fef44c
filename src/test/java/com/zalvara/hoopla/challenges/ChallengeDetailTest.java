/*
 * Opens each of the three challenge detail screens the way a user would. It starts MainActivity,
 * switches the Challenges tab to a list, taps that list's first row, then builds the activity from
 * the intent the tap started. Backend answers are matched by the longest registered path prefix.
 * So "games?lifecycle_state=p" answers both the pre_game and post_game lists, while a longer
 * "games/11/ranks?page=2" takes over from "games/11/ranks". Each detail list is checked for a
 * header row, then ten entries plus a "more" row from an eleven-item first page, then every entry
 * once "more" has loaded page 2.
 */
package com.zalvara.hoopla.challenges;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zalvara.hoopla.AppTestCase;
import com.zalvara.hoopla.MainActivity;
import com.zalvara.hoopla.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.zalvara.hoopla.challenges.ChallengesTabTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The three challenge detail screens, opened from a tapped row of the Challenges tab. */
public class ChallengeDetailTest extends AppTestCase {

    /** Places from..to, owned by id p, but place 2 by 101 (the user's team) and named "P" + place. */
    static String ranks(int from, int to) {
        // Example: ranks(1, 3) gives places 1, 2 and 3, owned by 1, 101 and 3, and named P1, P2
        // and P3.
        String[] items = new String[to - from + 1];
        for (int p = from; p <= to; p++) {
            items[p - from] = rank(p == 2 ? 101 : p, "P" + p, p);
        }
        return arr(items);
    }

    static String rewards(int from, int to) {
        String[] items = new String[to - from + 1];
        for (int p = from; p <= to; p++) {
            // Each reward carries the rank label "No. p" and the name "Rp", so labels and names
            // can be matched after paging.
            items[p - from] = "{\"rank\": \"No. " + p + "\", \"name\": \"R" + p + "\", \"avatar_url\": \"\"}";
        }
        return arr(items);
    }

    /** Starts the app, taps the first row of the list behind button and opens the started screen. */
    <T extends ListActivity> T open(Class<T> screen, int button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ChallengesFragment fragment = (ChallengesFragment) main.getSupportFragmentManager().findFragmentByTag("challenges");
        fragment.getView().findViewById(button).performClick();
        idle();
        ListView list = fragment.getListView();
        // Row 0 of the tab's list is the challenge tapped, and the started intent must name the
        // expected screen class.
        list.performItemClick(row(list, 0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T detail = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return detail;
    }

    static boolean highlighted(View row) {
        // A row counts as highlighted only when its playerData background is a ColorDrawable
        // exactly equal to R.color.green. Any other drawable type fails the cast.
        int green = row.getResources().getColor(R.color.green);
        return ((ColorDrawable) row.findViewById(R.id.playerData).getBackground()).getColor() == green;
    }

    /** Taps the "more" row, the last one of the list, and waits for the sync it starts. */
    static void more(ListView list) {
        // The "more" row sits at position count − 1.
        row(list, list.getCount() - 1).performClick();
        idle();
    }

    static String name(ListView list, int position) {
        return text(row(list, position), R.id.playerNameTextView);
    }

    @Test
    public void activeDetailShowsRanksAndMore() {
        backend.answer("games?lifecycle_state=in_progress", arr(game(11, "Sprint", "Player", "in_progress", 3)));
        backend.answer("games?lifecycle_state=p", "[]");
        // The prefix ending in "display=" answers the tab's ranking requests. The bare
        // "games/11/ranks" below answers the detail's request, which has no display parameter.
        backend.answer("games/11/ranks?display=", arr(rank(1, "Sam", 1)));
        backend.answer("games/11/ranks", ranks(1, 11), "games/11/ranks?page=2");
        backend.answer("games/11/ranks?page=2", ranks(12, 13));
        ListActivity detail = open(ActiveChallengesDetailActivity.class, R.id.activeChallengesButton);
        ListView list = detail.getListView();

        assertEquals("Sprint", detail.getTitle().toString());
        assertTrue(texts(row(list, 0)).containsAll(Arrays.asList("Sprint", "Rules 11")));
        // Twelve rows: the challenge header, places 1 to 10 and the more row. The eleventh rank
        // waits for "more".
        assertEquals(12, list.getCount());
        View third = row(list, 3);
        // Place 3 is worth 1000 − 30 = 970, shown as name, position, ordinal and stat.
        assertEquals("P3 3rd 970 pts", text(third, R.id.playerNameTextView) + " " + text(third, R.id.rankPositionTextView)
                + text(third, R.id.rankOrdinalTextView) + " " + text(third, R.id.playerStatTextView));
        // In a Player challenge the user's own row (place 1, owner 1) is highlighted.
        assertTrue(highlighted(row(list, 1)));
        // Place 2 is owned by 101, which in a Player challenge is not the user.
        assertFalse(highlighted(row(list, 2)));

        more(list);
        // Fourteen rows: the header plus all thirteen places, with no more row left.
        assertEquals(14, list.getCount());
        assertEquals("P13", name(list, 13));
    }

    @Test
    public void upcomingDetailShowsRewardsAndMore() {
        backend.answer("games?lifecycle_state=pre_game", arr(game(21, "Soon", "Player", "pre_game", 20)));
        backend.answer("games?lifecycle_state=in_progress", "[]");
        backend.answer("games?lifecycle_state=post_game", "[]");
        backend.answer("games/21/rewards", rewards(1, 11), "games/21/rewards?page=2");
        backend.answer("games/21/rewards?page=2", rewards(12, 13));
        ListActivity detail = open(UpcomingChallengesDetailActivity.class, R.id.upcomingChallengesButton);
        ListView list = detail.getListView();

        assertTrue(texts(row(list, 0)).containsAll(Arrays.asList("Soon", "Rules 21")));
        assertEquals(12, list.getCount());
        // Row 1 is the first reward, with its rank label and name joined by a space.
        assertEquals("No. 1 R1", text(row(list, 1), R.id.rewardRankTextView) + " " + text(row(list, 1), R.id.rewardDescriptionTextView));

        more(list);
        assertEquals(14, list.getCount());
        // Names are compared as sets, so the order in which the two pages merge is not checked.
        List<String> names = new ArrayList<String>();
        for (int i = 1; i < 14; i++) {
            names.add(text(row(list, i), R.id.rewardDescriptionTextView));
        }
        assertEquals(new HashSet<String>(Arrays.asList("R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8", "R9", "R10",
                "R11", "R12", "R13")), new HashSet<String>(names));
    }

    @Test
    public void completedTeamDetailHighlightsTheUsersTeamAndMore() {
        backend.answer("games?lifecycle_state=post_game", arr(game(31, "Final", "Team", "post_game", -3)));
        backend.answer("games?lifecycle_state=p", "[]");
        backend.answer("games?lifecycle_state=in_progress", "[]");
        // In this Team challenge the display prefix gives team 101 first place in the tab row.
        backend.answer("games/31/ranks?display=", arr(rank(101, "Reds", 1)));
        backend.answer("games/31/winners", ranks(1, 11), "games/31/winners?page=2");
        backend.answer("games/31/winners?page=2", ranks(12, 13));
        ListActivity detail = open(CompletedChallengesDetailActivity.class, R.id.completedChallengesButton);
        ListView list = detail.getListView();

        assertTrue(texts(row(list, 0)).containsAll(Arrays.asList("Final", "Rules 31")));
        assertEquals(12, list.getCount());
        assertEquals("P2", name(list, 2));
        // In a Team challenge owner 1 is a team, not the user.
        assertFalse(highlighted(row(list, 1)));
        // Place 2 belongs to 101, the user's team, so it is highlighted.
        assertTrue(highlighted(row(list, 2)));

        more(list);
        assertEquals(14, list.getCount());
        assertEquals("P13", name(list, 13));
    }

    @Test
    public void failedDetailSyncShowsRetryBarAndMissingChallengeCloses() {
        backend.answer("games?lifecycle_state=in_progress", arr(game(11, "Sprint", "Player", "in_progress", 3)));
        backend.answer("games?lifecycle_state=p", "[]");
        backend.answer("games/11/ranks?display=", arr(rank(1, "Sam", 1)));
        // The detail ranks fail with 500 while the longer display prefix still answers the tab, so
        // only the detail sync fails.
        backend.answer("games/11/ranks", 500, "{}", null);
        ListActivity detail = open(ActiveChallengesDetailActivity.class, R.id.activeChallengesButton);
        assertEquals(0, detail.getListView().getCount());
        Button retry = retryBar(detail);
        assertNotNull(retry);

        backend.answer("games/11/ranks", ranks(1, 2));
        retry.performClick();
        idle();
        // Three rows: the header and both ranks. With a single page there is no more row.
        assertEquals(3, detail.getListView().getCount());
        assertNull(retryBar(detail));

        // No challenge with id 99 is stored, so the detail screen is already finishing after
        // create().
        Intent gone = new Intent(RuntimeEnvironment.getApplication(), ActiveChallengesDetailActivity.class)
                .putExtra(ChallengesFragment.CHALLENGES_ID, 99L);
        assertTrue(Robolectric.buildActivity(ActiveChallengesDetailActivity.class, gone).create().get().isFinishing());
    }
}
