/*
 * Shows one notification in a detail screen. onCreate finds the views, makes sure the shared
 * ImageLoader is initialised and fills the views from the stored notification. When the screen
 * comes from a push, it also broadcasts to the manager's receiver and starts a detail sync. Both
 * sync callbacks hop to the UI thread: success refills the views through showNotification, and
 * failure shows a retry bar. Pressing Retry calls onUndo, which starts the same sync again.
 */
package com.zalvara.hoopla.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvara.hoopla.R;
import com.zalvara.hoopla.datamodel.Notification;
import com.zalvara.hoopla.utils.SyncHandler;
import com.zalvara.hoopla.utils.Utils;
import com.cocosw.undobar.UndoBarController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.DateFormat;

/**
 * One notification: sender's avatar and name, headline, message and when it came. Opened from a
 * push, the notification may not be stored yet, so it is synced first.
 */
public class NotificationsDetailActivity extends Activity implements UndoBarController.UndoListener {
    private static final String TAG = NotificationsDetailActivity.class.getSimpleName();

    /** Extra with the id (a long) of the notification to show. */
    public static final String NOTIFICATION_ID = "notificationId";
    /** Boolean extra, true when the screen is opened from a shown push. */
    public static final String EXTRA_FROM_PUSH = "fromPush";

    /**
     * Holds 0 when the extra is absent. showNotification and every sync request use this one id.
     */
    private long mNotificationId;

    private ImageView mAvatarImageView;
    private TextView mOwnerNameTextView;
    private TextView mDateTextView;
    private TextView mHeadlineTextView;
    private TextView mMessageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);

        mAvatarImageView = (ImageView) findViewById(R.id.notificationAvatarImageView);
        mOwnerNameTextView = (TextView) findViewById(R.id.notificationOwnerNameTextView);
        mDateTextView = (TextView) findViewById(R.id.notificationDateTextView);
        mHeadlineTextView = (TextView) findViewById(R.id.notificationHeadlineTextView);
        mMessageTextView = (TextView) findViewById(R.id.notificationMessageTextView);

        // The list adapters init the loader; this screen can be the first one opened (from a push).
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }

        mNotificationId = getIntent().getLongExtra(NOTIFICATION_ID, 0);

        // The stored copy is shown before any sync, so it appears at once. If nothing is stored
        // yet, the views stay empty until a successful sync calls this again.
        showNotification();

        // Only a push-opened screen syncs. When the screen is opened another way, the stored copy
        // is shown as it is.
        if (getIntent().getBooleanExtra(EXTRA_FROM_PUSH, false)) {
            // The push was seen: reset the unread counter.
            sendBroadcast(new Intent(this, HooplaNotificationManager.NotificationBroadcastReceiver.class));
            startSynchronization();
        }
    }

    /**
     * Fills the views from the stored notification; leaves them empty when it is not stored.
     */
    private void showNotification() {
        Notification notification = HooplaNotificationManager.getInstance(this).fetchNotification(mNotificationId);
        if (notification == null) {
            return;
        }

        // default_pic is shown while the avatar loads and when its URL is empty. Caching in memory
        // and on disk lets a reopened screen reuse the downloaded image.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_pic)
                .showImageOnLoading(R.drawable.default_pic)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().displayImage(notification.getOwnerAvatarURL(), mAvatarImageView, options);

        mOwnerNameTextView.setText(notification.getOwnerName());
        mHeadlineTextView.setText(notification.getHeadline());
        mMessageTextView.setText(notification.getMessage());
        // Formats the date in medium style and the time in short style, following the device's
        // default locale.
        mDateTextView.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(notification.getCreateAt()));
    }

    private void startSynchronization() {
        HooplaNotificationManager.getInstance(this).startNotificationDetailSyncrhonization(mNotificationId,
                new SyncHandler() {
                    @Override
                    public void onSuccess(Object result) {
                        // Called on a worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The callback can arrive after the user has left the screen.
                                // Skipping it then avoids filling the views of a finishing
                                // activity.
                                if (!isFinishing()) {
                                    showNotification();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Error error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    Utils.Log(TAG, "Synchronization finished (with errors).");
                                    // This is the retry-style bar with this activity as its
                                    // listener, so its button leads to onUndo.
                                    UndoBarController.show(NotificationsDetailActivity.this,
                                            getString(R.string.unable_to_connect),
                                            NotificationsDetailActivity.this, UndoBarController.RETRYSTYLE);
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public void onUndo(Parcelable token) {
        // Repeats the same detail sync for mNotificationId, and the bar is shown again if it fails
        // again.
        startSynchronization();
    }
}
