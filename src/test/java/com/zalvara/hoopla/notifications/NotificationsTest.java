/*
 * Drives the notifications tab of MainActivity under Robolectric against the scripted backend from
 * AppTestCase. It checks listing order and time-since labels, paging through a "More" row, empty
 * and failed syncs, and opening a row's detail. Each test first scripts the backend answers, then
 * opens the tab through openTab, which builds a fresh MainActivity and switches tabs, and finally
 * reads rows and request counts. The note helper builds the JSON for one notification and is
 * shared with PushTest.
 */
package com.zalvara.hoopla.notifications;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalvara.hoopla.AppTestCase;
import com.zalvara.hoopla.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTestCase {

    /** A notification as the backend sends it, created minutesAgo before now. */
    static String note(long id, long minutesAgo) {
        // The timestamp is formatted in the default time zone with no zone suffix; minutesAgo *
        // 60000 converts minutes to milliseconds, so note(6, 1500) is stamped 25 hours back.
        String at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        // owner_id is 5 for every note, so rows differ only by the id baked into headline, message
        // and owner name, which the assertions read back.
        return "{\"id\": " + id + ", \"headline\": \"Headline " + id + "\", \"message\": \"Message " + id
                + "\", \"owner_id\": 5, \"owner_name\": \"Owner " + id + "\", \"owner_avatar_url\": \"\", \"created_at\": \"" + at + "\"}";
    }

    /**
     * Set by openTab; retryBar and tappedRowOpensItsDetail search this activity.
     */
    private MainActivity activity;

    /**
     * Games get an empty answer before MainActivity is built, and idle() follows each step so the
     * work it started has run before the fragment tagged "notifications" is looked up after
     * switching to tab index 2.
     */
    private NotificationsFragment openTab() {
        backend.answer("games", "[]");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        idle();
        return (NotificationsFragment) activity.getSupportFragmentManager().findFragmentByTag("notifications");
    }

    private View retryBar() {
        // Finds the retry bar by the tag it carries inside the content view; it is null once the
        // bar is gone, which failedSyncShowsRetryBar relies on.
        return activity.findViewById(android.R.id.content).findViewWithTag("com.cocosw.undobar.UndoBarController");
    }

    @Test
    public void tabListsNotificationsNewestFirstWithTimeSince() {
        // Out of order, and one row without created_at, which is skipped.
        backend.answer("notifications", "[" + note(4, 90) + "," + note(1, 0) + "," + note(7, 3 * 1440 + 10) + ","
                + note(3, 5) + ", {\"id\": 8, \"headline\": \"Bad\"}," + note(6, 1500) + "," + note(2, 1) + ","
                + note(5, 180) + "]");
        ListView list = openTab().getListView();
        // Labels round down: note(4, 90) shows "1 hour ago" and note(6, 1500), 25 hours old, shows
        // "1 day ago"; the seven rows are ordered by created_at, so row i holds id i + 1.
        String[] since = {"just now", "1 minute ago", "5 minutes ago", "1 hour ago", "3 hours ago", "1 day ago", "3 days ago"};
        assertEquals(since.length, list.getCount());
        for (int i = 0; i < since.length; i++) {
            assertEquals(Arrays.asList("Owner " + (i + 1), "Headline " + (i + 1), since[i]), texts(row(list, i)));
        }
        assertEquals(1, backend.count("GET notifications"));
    }

    @Test
    public void moreBringsNextPage() {
        StringBuilder page = new StringBuilder("[");
        for (int id = 1; id <= 12; id++) {
            page.append(id > 1 ? "," : "").append(note(id, id * 10));
        }
        // The three-argument answer also gives the first page a next link to page 2; with twelve
        // notes the list shows ten of them plus a "More" row at position 10.
        backend.answer("notifications", page + "]", "notifications?page=2");
        backend.answer("notifications?page=2", "[" + note(13, 200) + "]");
        ListView list = openTab().getListView();
        assertEquals(11, list.getCount());
        assertEquals(Arrays.asList("More"), texts(row(list, 10)));

        // Tapping "More" must fetch page 2 exactly once, after which rows 10 and 11 hold owners 11
        // and 12.
        row(list, 10).performClick();
        idle();
        assertEquals(12, list.getCount());
        assertEquals("Owner 11", texts(row(list, 10)).get(0));
        assertEquals("Owner 12", texts(row(list, 11)).get(0));
        assertEquals(1, backend.count("GET notifications?page=2"));
    }

    @Test
    public void emptyNextPageKeepsTheStoredNotifications() {
        StringBuilder page = new StringBuilder("[");
        for (int id = 1; id <= 20; id++) {
            page.append(id > 1 ? "," : "").append(note(id, id * 10));
        }
        // An exactly full first page: its next link leads to an empty page.
        backend.answer("notifications", page + "]", "notifications?page=2");
        backend.answer("notifications?page=2", "[]");
        ListView list = openTab().getListView();
        row(list, 10).performClick();
        idle();

        // After the empty page all twenty stored notifications are listed, while the store's first
        // page, fetchNotifications(0), still returns 11 items.
        assertEquals(20, list.getCount());
        assertEquals(1, backend.count("GET notifications?page=2"));
        assertEquals(11, HooplaNotificationManager.getInstance(activity).fetchNotifications(0).size());
    }

    @Test
    public void emptyAnswerClearsListAndShowsNoDataMessage() {
        backend.answer("notifications", "[" + note(1, 0) + "]");
        assertEquals(1, openTab().getListView().getCount());
        // The second openTab builds a new activity, so this empty answer must replace the one
        // stored notification rather than leave it listed.
        backend.answer("notifications", "[]");
        NotificationsFragment fragment = openTab();
        assertEquals(0, fragment.getListView().getCount());
        assertTrue(texts(fragment.getView()).contains("You have no notifications."));
    }

    @Test
    public void failedSyncShowsRetryBar() {
        // A 500 status with no next link makes the sync fail, leaving the list empty and the retry
        // bar showing its message and button.
        backend.answer("notifications", 500, "{}", null);
        ListView list = openTab().getListView();
        assertEquals(0, list.getCount());
        assertEquals(Arrays.asList("Unable to connect", "Retry"), texts(retryBar()));

        // The retry button is child 1 of the bar; after tapping it the bar is removed and the same
        // ListView picks up the one new notification.
        backend.answer("notifications", "[" + note(1, 0) + "]");
        ((ViewGroup) retryBar()).getChildAt(1).performClick();
        idle();
        assertNull(retryBar());
        assertEquals(1, list.getCount());
    }

    @Test
    public void tappedRowOpensItsDetail() {
        backend.answer("notifications", "[" + note(1, 0) + "," + note(2, 5) + "]");
        ListView list = openTab().getListView();
        // Position 1 with id 2 is the second row, notification 2; the detail must be filled
        // without any GET under notifications/ being counted.
        list.performItemClick(row(list, 1), 1, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationsDetailActivity.class.getName(), started.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(NotificationsDetailActivity.class, started).setup().get();
        idle();
        assertTrue(texts(detail).containsAll(Arrays.asList("Owner 2", "Headline 2", "Message 2")));
        assertEquals(0, backend.count("GET notifications/"));
    }
}
