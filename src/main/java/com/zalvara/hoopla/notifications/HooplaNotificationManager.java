/*
 * Keeps the app's notifications in a local database table and keeps that table in step with the
 * server. One shared instance, obtained through getInstance, pulls pages from the REST endpoint
 * and saves the server's next-page URL as a stored property. It writes each page inside one DAO
 * transaction, and the list screen later reads ten-row pages back from the table. The
 * mSyncInProgress flag lets only one page request run at a time; the request's empty, stored,
 * error and failure branches clear it again. It also registers the device's push token with the
 * server and turns incoming push extras into a single system notification, whose unread counter
 * lives in a stored property that the nested receiver resets.
 */
package com.zalvara.hoopla.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zalvara.hoopla.MainActivity;
import com.zalvara.hoopla.R;
import com.zalvara.hoopla.datamodel.Notification;
import com.zalvara.hoopla.datamodel.NotificationDao;
import com.zalvara.hoopla.utils.BaseManager;
import com.zalvara.hoopla.utils.RestClient;
import com.zalvara.hoopla.utils.SyncHandler;
import com.zalvara.hoopla.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HooplaNotificationManager extends BaseManager {
    public final static String HOOPLA_REGISTERED = "hooplaRegistered";
    public static final String TAG = HooplaNotificationManager.class.toString();
    /**
     * Preferences key for the number of pushes shown since the user last dismissed the system
     * notification. showNotification reads and writes it, and NotificationBroadcastReceiver sets
     * it back to 0.
     */
    public static final String NOTIFICATION_COUNTER = "notificationCounter";
    public static final int HOOPLA_NOTIFICATION_ID = -421;
    /**
     * Preferences key that holds the server's next-page URL between syncs. When the value is
     * missing or empty, the next sync starts from NOTIFICATIONS_PATH.
     */
    private static final String NEXT_NOTIFICATION_URL = "nextNotificationUrl";
    /**
     * Page size for the local queries in fetchNotifications; it is used both as the limit and as
     * the step for offsets.
     */
    private static final int NOTIFICATIONS_PER_PAGE = 10;
    private static final String NOTIFICATIONS_PATH = "notifications";
    /**
     * Every push is posted under this one id, so a new push replaces the previous system
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    private static HooplaNotificationManager sInstance;
    private NotificationDao mNotificationDao;
    /**
     * Set when a page request starts and cleared when it ends. While it is set,
     * startNotificationsSynchronization returns without calling its handler.
     */
    private boolean mSyncInProgress = false;

    private HooplaNotificationManager(Context context) {
        super(context);
        mNotificationDao = getDaoSession().getNotificationDao();
    }

    /**
     * The instance is created lazily on the first call, and the Context passed then is the one
     * kept; contexts passed on later calls are ignored.
     */
    public static HooplaNotificationManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new HooplaNotificationManager(context);
        return sInstance;
    }

    /**
     * Reads one page of stored notifications, newest first, and appends a placeholder with
     * SHOW_MORE_ID when the table has rows beyond this page. For page 1 the page query uses offset
     * 10 and limit 10, and the probe uses offset 20. With 25 stored rows the probe finds 5, so the
     * result is 10 notifications plus the placeholder; with 20 rows it finds none and no
     * placeholder is added.
     */
    public ArrayList<Notification> fetchNotifications(int pageNumber) {
        int offset = pageNumber * NOTIFICATIONS_PER_PAGE;
        int limit = NOTIFICATIONS_PER_PAGE;
        ArrayList<Notification> notifications =
                (ArrayList<Notification>) mNotificationDao.queryBuilder().offset(offset).limit(limit).orderDesc(NotificationDao.Properties.CreateAt).list();
        // The probe only checks whether any row exists past the end of this page; its rows are
        // discarded.
        offset = (pageNumber + 1) * NOTIFICATIONS_PER_PAGE;
        ArrayList<Notification> nextPageNotification =
                (ArrayList<Notification>) mNotificationDao.queryBuilder().offset(offset).limit(limit).orderAsc(NotificationDao.Properties.CreateAt).list();
        if (nextPageNotification != null && nextPageNotification.size() > 0) {
            Notification showMore = new Notification(SHOW_MORE_ID);
            notifications.add(showMore);
        }
        return notifications;
    }

    /**
     * Returns the stored row for the id straight from the DAO, without contacting the server.
     */
    public Notification fetchNotification(Long notificationId) {
        return mNotificationDao.load(notificationId);
    }

    /**
     * Writes a page of server results inside one transaction. When resetNotifications is set, the
     * table is emptied first, so the first page replaces all stale rows; then each item is
     * inserted. An item that fails to map is logged and skipped rather than aborting the page.
     * After the inserts, in the same transaction block, the next URL is stored, the sync flag is
     * cleared and handler.onSuccess(null) is called.
     */
    private void saveNotifications(final JSONArray notifications, final boolean resetNotifications, final String nextNotificationUrl, final SyncHandler handler) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                getDaoSession().runInTx(new Runnable() {
                    @Override
                    public void run() {
                        if (resetNotifications)
                            deleteAllNotifications();
                        for (int i = 0; i < notifications.length(); i++) {
                            try {
                                saveNotification(notifications.getJSONObject(i));
                            } catch (Exception e) {
                                Utils.Log("Error to persist notification.");
                            }

                        }
                        Utils.getInstance(getContext()).saveProperty(HooplaNotificationManager.NEXT_NOTIFICATION_URL, nextNotificationUrl);
                        mSyncInProgress = false;
                        handler.onSuccess(null);
                    }
                });
            }
        });
        t.run();
    }

    /**
     * Maps one server JSON object to a Notification and upserts it by its id, so a notification
     * that arrives twice overwrites its earlier row instead of duplicating it. Throws
     * JSONException when any of the seven keys is missing or has the wrong type. Throws
     * ParseException when created_at does not start with the yyyy-MM-dd'T'HH:mm:ss pattern, which
     * is read in the device's default time zone.
     */
    private void saveNotification(JSONObject notificationJson) throws JSONException, ParseException {
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        Notification notification = new Notification();
        notification.setHeadline(notificationJson.getString("headline"));
        notification.setId(notificationJson.getLong("id"));
        notification.setMessage(notificationJson.getString("message"));
        notification.setOwnerAvatarURL(notificationJson.getString("owner_avatar_url"));
        notification.setOwnerId(notificationJson.getLong("owner_id"));
        notification.setOwnerName(notificationJson.getString("owner_name"));
        notification.setCreateAt(formater.parse(notificationJson.getString("created_at")));
        mNotificationDao.insertOrReplace(notification);
    }

    private void deleteAllNotifications() {
        mNotificationDao.deleteAll();
    }

    /**
     * Fetches the next page of notifications from the server and stores it. The URL comes from the
     * stored next-page property, or from NOTIFICATIONS_PATH when none is stored or
     * resetNotifications is true, so a reset always restarts at the first page. The handler
     * receives NO_ITEMS for an empty page, null after a stored page or when paging is done, and
     * onFailure on a JSON or network error.
     */
    public void startNotificationsSynchronization(final Boolean resetNotifications, final SyncHandler handler) {
        Utils.Log("Synchronizing Notifications...");
        // A call that arrives while another page request is running is dropped without calling its
        // handler; that caller's UI is updated only through the earlier call's handler.
        if (mSyncInProgress) {
            Utils.Log("Stop Synchronizing. Other Synchronizing is in progress");
            return;
        } else
            mSyncInProgress = true;

        String url = Utils.getInstance(getContext()).getStringProperty(NEXT_NOTIFICATION_URL);

        if (url == null || url.equals("") || resetNotifications)
            url = NOTIFICATIONS_PATH;
        else {
            // A stored next URL passes through RestClient.normalizeHTTPHeader before use; the
            // first-page path does not.
            url = RestClient.normalizeHTTPHeader(url);
        }

        // The handler compares finalUrl with NOTIFICATIONS_PATH to tell a first page from a later
        // one.
        final String finalUrl = url;
        // When the stored URL equals RestClient.PAGINATION_DONT_ASK_MORE, no request is made and
        // the handler gets onSuccess(null) at once.
        if (!url.equals(RestClient.PAGINATION_DONT_ASK_MORE)) {
            RestClient.getInstance(getContext()).get(finalUrl, null, new SyncHandler() {
                @Override
                public void onSuccess(Object responseBody) {
                    try {
                        JSONArray notifications = ((JSONObject) responseBody).getJSONArray(RestClient.RESPONSE_DATA);
                        // An empty first page clears the local table and reports "noItems", which
                        // the fragment uses to show its empty state. An empty later page only ends
                        // the paging.
                        if (notifications.length() == 0) {
                            if (finalUrl.equals(NOTIFICATIONS_PATH)) {
                                deleteAllNotifications();
                            }
                            Utils.getInstance(getContext()).saveProperty(NEXT_NOTIFICATION_URL, RestClient.getNextURL(((JSONObject) responseBody).getJSONObject(RestClient.RESPONSE_HEADERS)));
                            mSyncInProgress = false;
                            handler.onSuccess(NO_ITEMS);
                        } else {
                            String nextNotificationUrl = RestClient.getNextURL(((JSONObject) responseBody).getJSONObject(RestClient.RESPONSE_HEADERS));
                            // For a non-empty page, the sync flag is cleared and the handler is
                            // called only after saveNotifications has written the rows.
                            saveNotifications(notifications, resetNotifications, nextNotificationUrl, handler);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mSyncInProgress = false;
                        handler.onFailure(new Error("Error synchronizing with server"));
                    }
                }

                @Override
                public void onFailure(Error error) {
                    Utils.Log("Error Status: " + error.getMessage());
                    handler.onFailure(new Error("Error synchronizing with server"));
                    mSyncInProgress = false;
                }
            });
        } else {
            mSyncInProgress = false;
            handler.onSuccess(null);
        }
    }

    /**
     * Downloads one notification from notifications/<id> and upserts it. It leaves the paging URL
     * and mSyncInProgress untouched, so it does not block or get blocked by a list sync. The
     * success and persistence-failure callbacks both run from inside the transaction block.
     */
    public void startNotificationDetailSyncrhonization(long notificationId, final SyncHandler handler) {
        Utils.Log("Synchronizing Notification Detail...");
        String url = new StringBuffer()
                .append(NOTIFICATIONS_PATH)
                .append("/")
                .append(notificationId).toString();

        RestClient.getInstance(getContext()).get(url, null, new SyncHandler() {
            @Override
            public void onSuccess(Object responseBody) {
                try {
                    final JSONObject notification = ((JSONObject) responseBody).getJSONObject(RestClient.RESPONSE_DATA);
                    getDaoSession().runInTx(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                saveNotification(notification);
                            } catch (Exception e) {
                                handler.onFailure(new Error("Error when try to persist."));
                                return;
                            }
                            handler.onSuccess(null);
                        }
                    });
                } catch (JSONException e) {
                    handler.onFailure(new Error("Error when try to persist."));
                }
            }

            @Override
            public void onFailure(Error error) {
                Utils.Log("Error Status: " + error.getMessage());
                handler.onFailure(new Error("Error synchronizing with server"));
            }
        });
    }

    /**
     * Posts the token to user/devices as a device object holding the token and the platform name.
     * Only a successful post sets HOOPLA_REGISTERED to true; a failed post is ignored and leaves
     * the property as it was, and an empty id is only logged.
     */
    public void registerDeviceInHooplaServers(String registrationId) {
        if (!registrationId.isEmpty()) {
            JSONObject jsonRequest = new JSONObject();
            JSONObject devices = new JSONObject();
            try {
                devices.put("token", registrationId);
                devices.put("platform", "Android");
                jsonRequest.put("device", devices);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RestClient.getInstance(getContext()).post("user/devices", jsonRequest, new SyncHandler() {
                @Override
                public void onSuccess(Object result) {
                    Utils.Log(TAG, "Device registered properly.");
                    Utils.getInstance(getContext()).saveProperty(HooplaNotificationManager.HOOPLA_REGISTERED, true);
                }

                @Override
                public void onFailure(Error error) {

                }
            });
        } else {
            Utils.Log(TAG, "RegistrationId is empty");
        }
    }

    /**
     * Posts a system notification for a push whose extras carry an alert text and a
     * notification_id sent as a decimal string; pushes missing either, or with id 0, are dropped.
     * The stored counter counts pushes since the last dismissal. The first push shows its alert
     * and opens that notification's detail screen; later pushes open the main screen on tab 2 and
     * show a count. For example, with a stored counter of 2, the counter becomes 3, the text reads
     * "3 " followed by the unread-notifications string, and 3 is saved back.
     */
    public void showNotification(Bundle notificationExtras) {
        String msg = null;
        if (notificationExtras.containsKey("alert"))
            msg = notificationExtras.getString("alert");

        long notificationId = 0;
        if (notificationExtras.containsKey("notification_id"))
            notificationId = Long.valueOf(notificationExtras.getString("notification_id"));

        if (msg == null || notificationId == 0)
            return;

        NotificationManager mNotificationManager = (NotificationManager)
                getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getContext());
        mBuilder.setSmallIcon(R.drawable.ic_notification_white);
        mBuilder.setContentTitle(getContext().getResources().getString(R.string.app_name));

        int counter = Utils.getInstance(getContext()).getIntProperty(NOTIFICATION_COUNTER);

        // A stored value of -1 is treated as 0, meaning no pushes counted yet.
        if (counter == -1)
            counter = 0;


        Intent notificationDetailIntent = null;
        counter++;
        if (counter == 1) {
            notificationDetailIntent = new Intent(getContext(), NotificationsDetailActivity.class);
            notificationDetailIntent.putExtra(NotificationsDetailActivity.NOTIFICATION_ID, notificationId);
            notificationDetailIntent.putExtra(NotificationsDetailActivity.EXTRA_FROM_PUSH, true);
            notificationDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mBuilder.setContentText(msg);
        } else {
            notificationDetailIntent = new Intent(getContext(), MainActivity.class);
            notificationDetailIntent.putExtra(MainActivity.EXTRA_SHOW_SPECIFIC_TAB, 2);
            mBuilder.setContentText(counter + " " + getContext().getResources().getString(R.string.unread_notifications));
            mBuilder.setNumber(counter);
        }

        // The request code is the notification id, and FLAG_UPDATE_CURRENT replaces the extras of
        // a matching existing PendingIntent, so a repeat push carries the latest intent data.
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(),(int) notificationId, notificationDetailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        // Dismissing the notification fires NotificationBroadcastReceiver, which sets the counter
        // back to 0 so the next push is again treated as the first.
        mBuilder.setDeleteIntent(PendingIntent.getBroadcast(getContext(), 0, new Intent(getContext(), NotificationBroadcastReceiver.class), 0));

        // Saved before notify, so the next push reads the incremented value.
        Utils.getInstance(getContext()).saveProperty(NOTIFICATION_COUNTER, counter);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * A static nested class, so it can be created without an outer instance. It is reached through
     * the delete intent that showNotification sets.
     */
    public static class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //reset the counter of notifications
            Utils.getInstance(context).saveProperty(NOTIFICATION_COUNTER, 0);
        }
    }
}
