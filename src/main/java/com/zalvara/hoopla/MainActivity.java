package com.zalvara.hoopla;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import com.cocosw.undobar.UndoBarController;
import com.zalvara.hoopla.challenges.ChallengesFragment;
import com.zalvara.hoopla.leaderboards.LeaderboardsFragment;
import com.zalvara.hoopla.notifications.HooplaNotificationManager;
import com.zalvara.hoopla.notifications.NotificationsFragment;
import com.zalvara.hoopla.utils.SyncHandler;

/**
 * The launcher activity: three tabs (Challenges, Leaderboards, Notifications), set up once the
 * signed-in user is stored, since the lists look the user up.
 */
public class MainActivity extends FragmentActivity {

    /** Index of the tab to open (0 Challenges, 1 Leaderboards, 2 Notifications). */
    public static final String EXTRA_SHOW_SPECIFIC_TAB = "showSpecificTab";

    /**
     * Tab tags: showMore finds the current tab's fragment by this tag, so the three must stay
     * distinct.
     */
    private static final String TAB_CHALLENGES = "challenges";
    private static final String TAB_LEADERBOARDS = "leaderboards";
    private static final String TAB_NOTIFICATIONS = "notifications";

    // Null until the tabs are set up.
    private FragmentTabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on a fresh start. A recreated activity keeps the same intent, which would otherwise
        // send the reset broadcast a second time.
        if (savedInstanceState == null) {
            resetUnreadNotifications(getIntent());
        }

        // With no stored user the tabs wait for the sync, and the content view stays empty until
        // it succeeds.
        if (UserManager.getInstance(this).getLoggedUser() == null) {
            synchronizeUser();
        } else {
            setupTabs();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that setupTabs, if it runs later once the user is fetched, reads the tab index
        // from this intent.
        setIntent(intent);
        resetUnreadNotifications(intent);
        // Before the tabs exist, the index is applied by setupTabs through getIntent() instead.
        if (mTabHost != null && intent.hasExtra(EXTRA_SHOW_SPECIFIC_TAB)) {
            mTabHost.setCurrentTab(intent.getIntExtra(EXTRA_SHOW_SPECIFIC_TAB, 0));
        }
    }

    /** Called by the "more" rows of the lists (android:onClick). */
    public void showMore(View v) {
        // A "more" click before the tabs are set up has no fragment to page.
        if (mTabHost == null) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
        if (fragment instanceof ChallengesFragment) {
            ((ChallengesFragment) fragment).showMore();
        } else if (fragment instanceof LeaderboardsFragment) {
            ((LeaderboardsFragment) fragment).showMore();
        } else if (fragment instanceof NotificationsFragment) {
            ((NotificationsFragment) fragment).showMore();
        }
    }

    /**
     * Fetches the signed-in user; a failure shows the retry bar, whose Retry tries again.
     */
    private void synchronizeUser() {
        UserManager.getInstance(this).startUserSynchronization(new SyncHandler() {
            @Override
            public void onSuccess(Object result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The sync can finish after the activity started closing; the layout is
                        // not built then.
                        if (isFinishing()) {
                            return;
                        }
                        setupTabs();
                    }
                });
            }

            @Override
            public void onFailure(Error error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        UndoBarController.show(MainActivity.this, getString(R.string.unable_to_connect),
                                new UndoBarController.UndoListener() {
                                    @Override
                                    public void onUndo(Parcelable token) {
                                        // Retry starts a whole new user sync with the same success
                                        // and failure handling.
                                        synchronizeUser();
                                    }
                                }, UndoBarController.RETRYSTYLE);
                    }
                });
            }
        });
    }

    /**
     * Sets the activity_main layout with its three tabs. The support FragmentTabHost fails when it
     * is attached to the window without tabs, so the tabs are added to the inflated layout before
     * it becomes the content view (until then, while the user is fetched, the content is empty).
     */
    private void setupTabs() {
        // A second call would inflate another layout and add the tab fragments again.
        if (mTabHost != null) {
            return;
        }
        View layout = getLayoutInflater().inflate(R.layout.activity_main, null);
        mTabHost = (FragmentTabHost) layout.findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        mTabHost.addTab(mTabHost.newTabSpec(TAB_CHALLENGES).setIndicator(getString(R.string.challenges)),
                ChallengesFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(TAB_LEADERBOARDS).setIndicator(getString(R.string.leaderboards)),
                LeaderboardsFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(TAB_NOTIFICATIONS).setIndicator(getString(R.string.notifications)),
                NotificationsFragment.class, null);
        // Without the extra the index is 0, the Challenges tab.
        mTabHost.setCurrentTab(getIntent().getIntExtra(EXTRA_SHOW_SPECIFIC_TAB, 0));
        setContentView(layout);
    }

    /**
     * Opened from a push (with EXTRA_SHOW_SPECIFIC_TAB): the unread push counter starts again.
     */
    private void resetUnreadNotifications(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_SHOW_SPECIFIC_TAB)) {
            // An explicit broadcast to the receiver class; it carries no extras, only the signal
            // to reset.
            sendBroadcast(new Intent(this, HooplaNotificationManager.NotificationBroadcastReceiver.class));
        }
    }
}
