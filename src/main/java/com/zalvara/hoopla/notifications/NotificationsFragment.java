/*
 * Shows stored notifications as a swipe-to-refresh list backed by HooplaNotificationManager. On
 * creation it first renders what the local table already holds, then starts a reset sync. Each
 * sync callback moves to the UI thread, reloads page 0 from the database when asked, and toggles
 * an empty-state image and text and a retry button. mCurrentPage tracks how many ten-row pages are
 * on screen; showMore loads the next stored page locally, then fetches the following server page
 * without resetting anything.
 */
package com.zalvara.hoopla.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvara.hoopla.R;
import com.zalvara.hoopla.datamodel.Notification;
import com.zalvara.hoopla.utils.BaseManager;
import com.zalvara.hoopla.utils.SwipeRefreshListFragment;
import com.zalvara.hoopla.utils.SyncHandler;
import com.zalvara.hoopla.utils.Utils;
import com.cocosw.undobar.UndoBarController;

import java.util.ArrayList;

public class NotificationsFragment extends SwipeRefreshListFragment implements UndoBarController.UndoListener {

    private static final String TAG = NotificationsFragment.class.getSimpleName();
    private ImageView mOhNoImageView;
    private TextView mNoDataNotificationsTextView;
    private Button mNoDataRetry;
    private NotificationsListAdapter mNotificationListAdapter;
    /**
     * Index of the last stored page on screen. It starts at 0 and is set back to 0 after every
     * list-resetting sync.
     */
    private int mCurrentPage;

    public NotificationsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater.inflate(R.layout.fragment_notifications, container, false), container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Add Empty Adapter
        mNotificationListAdapter = new NotificationsListAdapter(getActivity(), R.layout.item_notification_summary, new ArrayList<Notification>());
        setListAdapter(mNotificationListAdapter);

        // Opens the detail screen for the tapped row, passing the row's id.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg) {
                Intent myIntent = new Intent(getActivity(), NotificationsDetailActivity.class);
                Notification selectedNotification = (Notification) parent.getItemAtPosition(position);
                myIntent.putExtra(NotificationsDetailActivity.NOTIFICATION_ID, selectedNotification.getId());
                startActivity(myIntent);
            }
        });

        // Pull-to-refresh discards both the stored paging URL and the pages on screen.
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startSynchronizationInBackground(true, true);
            }
        });

        mOhNoImageView = (ImageView) view.findViewById(R.id.ohNoImageView);
        mNoDataNotificationsTextView = (TextView) view.findViewById(R.id.noDataNotifications);
        mOhNoImageView.setVisibility(View.INVISIBLE);
        mNoDataNotificationsTextView.setVisibility(View.INVISIBLE);

        mNoDataRetry = (Button) view.findViewById(R.id.noDataRetry);

        // Retry hides itself and runs the same full sync as the undo bar's retry action.
        mNoDataRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNoDataRetry.setVisibility(View.INVISIBLE);
                onUndo(null);
            }
        });

        initializeData();
    }

    /**
     * Cached rows are shown before the network call, so the list is populated while the sync runs.
     */
    private void initializeData() {
        mNoDataRetry.setVisibility(View.INVISIBLE);
        loadNotificationForCurrentPage();
        mNotificationListAdapter.notifyDataSetChanged();
        startSynchronizationInBackground(true, true);
    }

    /**
     * Concatenates pages 0 through mCurrentPage from the database and hands them to fillAdapter.
     */
    private void loadNotificationForCurrentPage() {
        ArrayList<Notification> notification = new ArrayList<Notification>();
        for (int i = 0; i <= mCurrentPage; i++) {
            notification.addAll(HooplaNotificationManager.getInstance(getActivity()).fetchNotifications(i));
        }
        fillAdapter(notification);
    }

    /**
     * resetDatabase goes to the manager as resetNotifications, which restarts from the first
     * server page and empties the table. resetListView decides whether onRefreshComplete reloads
     * page 0 afterwards. Callbacks that arrive after the fragment is detached, when getActivity()
     * is null, are ignored.
     */
    private void startSynchronizationInBackground(final Boolean resetListView, final Boolean resetDatabase) {
        setRefreshing(true);

        HooplaNotificationManager.getInstance(getActivity()).startNotificationsSynchronization(resetDatabase, new SyncHandler() {
            @Override
            public void onSuccess(Object result) {
                if (getActivity() != null) {
                    refreshList(resetListView, false, result);
                }
            }

            @Override
            public void onFailure(Error error) {
                // true selects the error branch in refreshList.
                if (getActivity() != null) {
                    refreshList(resetListView, true, null);
                }
            }
        });
    }

    /**
     * The UI work is posted to the main thread because the manager may call back from another
     * thread. On success the spinner stops through onRefreshComplete; on error it stops directly
     * and a retry undo bar appears, with this fragment as listener, which leads to onUndo. The
     * empty-state views show only when result is NO_ITEMS, so an error hides them. The catch
     * covers only exceptions raised while posting, not errors inside run().
     */
    private void refreshList(final Boolean resetListView, final Boolean showErrorMessage, final Object result) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (!showErrorMessage) {
                        Utils.Log(TAG, "Synchronization finished.");

                        onRefreshComplete(resetListView);
                    } else {
                        Utils.Log(TAG, "Synchronization finished (with errors).");
                        setRefreshing(false);
                        UndoBarController.show(getActivity(), getString(R.string.unable_to_connect), NotificationsFragment.this, UndoBarController.RETRYSTYLE);
                    }


                    if (BaseManager.NO_ITEMS.equals(result)) {
                        mOhNoImageView.setVisibility(View.VISIBLE);
                        mNoDataNotificationsTextView.setVisibility(View.VISIBLE);
                    } else {
                        mOhNoImageView.setVisibility(View.INVISIBLE);
                        mNoDataNotificationsTextView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } catch (Exception e) {
            Utils.Log("Failed to try to update the UI.");
        }
    }

    /**
     * With resetListView false, as after showMore, the rows on screen are left as they are and
     * only the spinner stops.
     */
    private void onRefreshComplete(Boolean resetListView) {

        if (resetListView) {
            mCurrentPage = 0;
            loadNotificationForCurrentPage();
        }
        setRefreshing(false);
    }

    @Override
    public void onUndo(Parcelable token) {
        startSynchronizationInBackground(true, true);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        if (mNoDataRetry != null) {
            mNoDataRetry.setVisibility(refreshing ? View.INVISIBLE : View.VISIBLE);
        }

        super.setRefreshing(refreshing);
    }

    /**
     * Appends the next stored page to the rows on screen, replacing the trailing show-more row,
     * then requests the next server page with no reset. For example, with 10 rows and a
     * placeholder on screen and 25 rows stored, page 1 returns 10 rows plus a new placeholder,
     * giving 20 rows and one placeholder.
     */
    public void showMore() {
        mCurrentPage++;
        ArrayList<Notification> notifications = HooplaNotificationManager.getInstance(getActivity()).fetchNotifications(mCurrentPage);
        if (notifications == null)
            mCurrentPage--;
        notifications = mergeArrayLists(mNotificationListAdapter.getItems(), notifications);
        fillAdapter(notifications);
        startSynchronizationInBackground(false, false);
    }

    /**
     * Replaces the adapter contents without moving the scroll position. The first visible row's
     * index and its pixel offset from the top are captured before the clear and restored
     * afterwards.
     */
    private void fillAdapter(ArrayList<Notification> notifications) {
        //save index and top position
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        mNotificationListAdapter.clear();
        for (Notification notification : notifications) {
            mNotificationListAdapter.add(notification);
        }
        mNotificationListAdapter.notifyDataSetChanged();

        //set new index and top position
        getListView().setSelectionFromTop(index, top);
    }

    /**
     * Drops the last item of originalList when BaseManager.areThereMore reports true for it, so
     * the old show-more row does not end up between the two pages.
     */
    private ArrayList<Notification> mergeArrayLists(ArrayList<Notification> originalList, ArrayList<Notification> newList) {
        ArrayList<Notification> result = new ArrayList<Notification>();
        result.addAll(originalList);
        if (BaseManager.areThereMore(originalList))
            result.remove(result.size() - 1);
        result.addAll(newList);
        return result;
    }

    /**
     * Public entry point for a full reset sync, the same one that pull-to-refresh runs.
     */
    public void reloadNotificationsList() {
        startSynchronizationInBackground(true, true);
    }
}
