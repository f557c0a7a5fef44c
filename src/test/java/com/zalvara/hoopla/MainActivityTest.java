/*
 * Drives MainActivity through Robolectric against the shared test backend. On a first launch the
 * user is fetched once and stored before the three tabs appear. When that start fails, a retry bar
 * shows instead of tabs until a Retry succeeds. A launch intent can open the notifications tab
 * directly. Every launch or click that starts network work is followed by idle() before the
 * assertions, and the helpers read the tab host, its labels through the shadow, and the Retry
 * button from the content view.
 */
package com.zalvara.hoopla;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalvara.hoopla.datamodel.User;
import com.zalvara.hoopla.notifications.HooplaNotificationManager;
import com.zalvara.hoopla.notifications.NotificationsFragment;
import com.zalvara.hoopla.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startFetchesAndStoresUserThenShowsTabs() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        // Exactly one user request is expected, so the stored user read back below must come from
        // that single fetch.
        assertEquals(1, backend.count("GET user"));
        User user = UserManager.getInstance(a).getLoggedUser();
        assertEquals("Sam", user.getName());
        assertEquals(1L, (long) user.getId());
        assertEquals(101L, (long) user.getTeams().get(0).getTeamId());
        assertEquals(1, user.getTeams().size());
        assertEquals(Arrays.asList("Challenges", "Leaderboards", "Notifications"), tabs(a));
        // With no tab extra in the intent, the first tab, index 0, is current.
        assertEquals(0, tabHost(a).getCurrentTab());
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("challenges"));
    }

    @Test
    public void backendDownShowsRetryBarAndRetryShowsTabsOnceBackIn() throws Exception {
        // This backend is started and then stopped, so its URL points at a port that no longer
        // answers and the user fetch fails without any HTTP status.
        TestBackend down = new TestBackend();
        down.stop();
        Utils.getInstance(application()).saveProperty("serverUrl", down.url());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(texts(a).contains("Unable to connect"));
        // No tab host exists while the user could not be loaded.
        assertNull(tabHost(a));

        // Back, but still failing: Retry asks again and the bar comes back.
        Utils.getInstance(application()).saveProperty("serverUrl", backend.url());
        // A 500 for the user request keeps the bar. The count is 1 because this backend saw no
        // request before this Retry.
        backend.answer("user", 500, "{}", null);
        retry(a).performClick();
        idle();
        assertEquals(1, backend.count("GET user"));
        assertNotNull(retry(a));
        assertNull(UserManager.getInstance(a).getLoggedUser());

        // With the user answered and an empty games list, Retry builds the tabs and removes the
        // bar.
        backend.answer("user", USER).answer("games", "[]");
        retry(a).performClick();
        idle();
        assertNull(retry(a));
        assertFalse(texts(a).contains("Unable to connect"));
        assertEquals(Arrays.asList("Challenges", "Leaderboards", "Notifications"), tabs(a));
        assertEquals("Sam", UserManager.getInstance(a).getLoggedUser().getName());
    }

    @Test
    public void intentForTab2OpensNotificationsAndResetsUnreadCounter() {
        // The unread counter is preset to 3 so that its reset to 0 can be observed.
        Utils.getInstance(application()).saveProperty(HooplaNotificationManager.NOTIFICATION_COUNTER, 3);
        Intent intent = new Intent(application(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_SHOW_SPECIFIC_TAB, 2);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();

        assertEquals(2, tabHost(a).getCurrentTab());
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("notifications") instanceof NotificationsFragment);
        // Opening straight on tab 2 never creates the challenges fragment.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("challenges"));
        assertEquals(0, Utils.getInstance(a).getIntProperty(HooplaNotificationManager.NOTIFICATION_COUNTER));
    }

    private static android.app.Application application() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static FragmentTabHost tabHost(MainActivity a) {
        return (FragmentTabHost) a.findViewById(android.R.id.tabhost);
    }

    /** The tab labels (Robolectric's TabHost keeps the tabs out of the view tree). */
    private static List<String> tabs(MainActivity a) {
        ShadowTabHost host = Shadow.extract(tabHost(a));
        List<String> labels = new ArrayList<String>();
        for (String tag : new String[]{"challenges", "leaderboards", "notifications"}) {
            labels.add(((ShadowTabHost.ShadowTabSpec) Shadow.extract(host.getSpecByTag(tag))).getIndicatorLabel());
        }
        return labels;
    }

    /** The Retry button of the retry bar (a child of the content view), or null when none is shown. */
    private static Button retry(MainActivity a) {
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View bar = content.getChildAt(i);
            // Only one level below each content child is searched, and the loop condition skips
            // children that are not ViewGroups.
            for (int j = 0; bar instanceof ViewGroup && j < ((ViewGroup) bar).getChildCount(); j++) {
                View child = ((ViewGroup) bar).getChildAt(j);
                if (child instanceof Button && "Retry".contentEquals(((Button) child).getText())) {
                    return (Button) child;
                }
            }
        }
        return null;
    }
}
