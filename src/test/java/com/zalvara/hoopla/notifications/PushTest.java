/*
 * Simulates push-service broadcasts to check how received pushes become system notifications and
 * how device registration reaches the server. Pushes go through push(), which broadcasts a RECEIVE
 * intent; shown() reads back the single posted notification from the NotificationManager shadow,
 * and open() fires its content intent to learn which activity it starts. Tests cover one push
 * opening its detail, several unread pushes collapsing into a count that opens the notifications
 * tab, resetting that count by opening or clearing, rejected pushes, and the REGISTRATION
 * broadcast that posts the token to user/devices and records success in shared preferences.
 */
package com.zalvara.hoopla.notifications;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.ViewGroup;

import com.zalvara.hoopla.AppTestCase;
import com.zalvara.hoopla.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the push service's broadcast; null extras are left out. */
    private void broadcast(String action, String... extras) {
        Intent intent = new Intent(action);
        // Extras must come in key/value pairs; a null value drops that key, letting tests send a
        // push missing its alert or id.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] != null) {
                intent.putExtra(extras[i], extras[i + 1]);
            }
        }
        // idle() after sending lets the receivers and any work they start run before the caller
        // asserts.
        app.sendBroadcast(intent);
        idle();
    }

    private void push(String alert, String id) {
        broadcast("com.google.android.c2dm.intent.RECEIVE", "alert", alert, "notification_id", id);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification shown() {
        // Also asserts exactly one notification is posted, so collapsed pushes are checked as one
        // notification rather than several.
        assertEquals(1, notifications().size());
        return notifications().getAllNotifications().get(0);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Taps the notification: sends its content intent and returns the activity it starts. */
    private Intent open(Notification n) throws Exception {
        // Sending the PendingIntent starts its activity through the application, so the started
        // intent is read from the application's shadow.
        n.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pushShowsNotificationThatOpensItsSyncedDetail() throws Exception {
        // The detail is fetched from notifications/7 only after opening, and exactly once.
        backend.answer("notifications/7", NotificationsTest.note(7, 0));
        push("You moved up!", "7");
        Notification n = shown();
        assertEquals("Hoopla", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You moved up!", text(n));

        Intent intent = open(n);
        assertEquals(NotificationsDetailActivity.class.getName(), intent.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(NotificationsDetailActivity.class, intent).setup().get();
        idle();
        assertEquals(1, backend.count("GET notifications/7"));
        assertTrue(texts(detail).containsAll(Arrays.asList("Owner 7", "Headline 7", "Message 7")));

        // Opening the detail resets the unread count, so the next push shows its own alert rather
        // than a count.
        push("Seen, so single again", "8");
        assertEquals("Seen, so single again", text(shown()));
    }

    @Test
    public void failedDetailSyncShowsRetryBar() throws Exception {
        // No answer is scripted for notifications/7, so the detail's fetch fails and the retry bar
        // appears in the detail activity.
        push("Hi", "7");
        Activity detail = Robolectric.buildActivity(NotificationsDetailActivity.class, open(shown())).setup().get();
        idle();
        assertTrue(texts(detail).containsAll(Arrays.asList("Unable to connect", "Retry")));

        // With an answer now scripted, tapping child 1 of the bar (Retry) loads the message and
        // drops the error text.
        backend.answer("notifications/7", NotificationsTest.note(7, 0));
        ((ViewGroup) detail.findViewById(android.R.id.content).findViewWithTag("com.cocosw.undobar.UndoBarController"))
                .getChildAt(1).performClick();
        idle();
        assertFalse(texts(detail).contains("Unable to connect"));
        assertTrue(texts(detail).contains("Message 7"));
    }

    @Test
    public void secondUnreadPushOpensMainScreenOnNotificationsTab() throws Exception {
        // Opening the count notification lands on the notifications tab, whose list sync needs an
        // answer.
        backend.answer("notifications", "[]");
        push("First", "7");
        push("Second", "8");
        Notification n = shown();
        // Two unread pushes collapse: the text becomes the count, Notification.number is 2, and
        // the intent targets MainActivity instead of a detail.
        assertEquals("2 unread notifications", text(n));
        assertEquals(2, n.number);

        Intent intent = open(n);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        assertEquals("notifications", tabs.getCurrentTabTag());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("notifications"));

        push("Seen, so single again", "9");
        assertEquals("Seen, so single again", text(shown()));
    }

    @Test
    public void clearingTheNotificationResetsTheCount() throws Exception {
        push("First", "7");
        push("Second", "8");
        // The delete intent fires when the notification is cleared; after it the third push shows
        // alone and the fourth brings the count back to 2.
        shown().deleteIntent.send();
        idle();
        push("Third", "9");
        assertEquals("Third", text(shown()));
        push("Fourth", "10");
        assertEquals("2 unread notifications", text(shown()));
    }

    @Test
    public void pushWithoutAlertOrIdShowsNothing() {
        // A missing alert, a missing id, an id of "0" and a broadcast with no extras must each
        // post nothing.
        push(null, "7");
        push("Hi", null);
        push("Hi", "0");
        broadcast("com.google.android.c2dm.intent.RECEIVE");
        assertEquals(0, notifications().size());
    }

    @Test
    public void registrationIdIsSentToServer() throws Exception {
        backend.answer("user/devices", 201, "{}", null);
        broadcast("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "tok-1");
        assertEquals(1, backend.count("POST user/devices"));
        // backend.bodies lines up with backend.requests, so the POST body is found at that
        // request's index and read as a "device" object holding token and platform.
        JSONObject device = new JSONObject(backend.bodies.get(backend.requests.indexOf("POST user/devices"))).getJSONObject("device");
        assertEquals("tok-1", device.getString("token"));
        assertEquals("Android", device.getString("platform"));
        assertTrue(registered());
    }

    @Test
    public void emptyOrRefusedRegistrationLeavesDeviceUnregistered() {
        // An empty registration id and a missing one send no POST; a 500 answer still sends one
        // POST but leaves the flag false.
        broadcast("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "");
        broadcast("com.google.android.c2dm.intent.REGISTRATION");
        assertEquals(0, backend.count("POST"));
        backend.answer("user/devices", 500, "{}", null);
        broadcast("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "tok-1");
        assertEquals(1, backend.count("POST user/devices"));
        assertFalse(registered());
    }

    private boolean registered() {
        // HOOPLA_REGISTERED lives in the "hoopla" preferences and reads false when never written.
        return app.getSharedPreferences("hoopla", Context.MODE_PRIVATE)
                .getBoolean(HooplaNotificationManager.HOOPLA_REGISTERED, false);
    }
}
