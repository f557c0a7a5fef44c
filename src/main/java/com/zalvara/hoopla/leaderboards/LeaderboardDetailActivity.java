package com.zalvara.hoopla.leaderboards;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.zalvara.hoopla.R;
import com.zalvara.hoopla.datamodel.Leaderboard;
import com.zalvara.hoopla.datamodel.Rank;
import com.zalvara.hoopla.utils.BaseManager;
import com.zalvara.hoopla.utils.SyncHandler;
import com.zalvara.hoopla.utils.Utils;
import com.cocosw.undobar.UndoBarController;

import java.util.ArrayList;

/**
 * One leaderboard's ranks. The stored pages are shown at once, then the first server page is
 * synced and the list refilled; "more" shows the next stored page and syncs the next server page.
 */
public class LeaderboardDetailActivity extends ListActivity implements UndoBarController.UndoListener {
    private static final String TAG = LeaderboardDetailActivity.class.getSimpleName();

    /** Extra with the id (a Long) of the leaderboard to show. */
    public static final String LEADERBOARD_ID = "leaderboardId";

    private Leaderboard mLeaderboard;
    private LeaderboardDetailListAdapter mRanksAdapter;
    private int mCurrentPage = 0;

    // Remembered so that Retry repeats the last sync request.
    private boolean mLastResetRanksValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives 0. The null check below closes the screen for any id the manager
        // returns no leaderboard for.
        long leaderboardId = getIntent().getLongExtra(LEADERBOARD_ID, 0);
        mLeaderboard = LeaderboardsManager.getInstance(this).fetchLeaderboardById(leaderboardId);
        if (mLeaderboard == null) {
            Utils.Log(TAG, "Unknown leaderboard: " + leaderboardId);
            finish();
            return;
        }

        setTitle(mLeaderboard.getName());

        mRanksAdapter = new LeaderboardDetailListAdapter(this, R.layout.leaderboards_detail_item,
                fetchStoredRanks());
        setListAdapter(mRanksAdapter);

        // true starts with the first server page. When it succeeds, the list is refilled from
        // stored pages 0 to mCurrentPage.
        startSynchronization(true);
    }

    /**
     * Stored pages 0 to mCurrentPage, with only the last page's "more" row kept.
     */
    private ArrayList<Rank> fetchStoredRanks() {
        ArrayList<Rank> ranks = new ArrayList<Rank>();
        // The bound is inclusive: with mCurrentPage 2, pages 0, 1 and 2 are read.
        for (int i = 0; i <= mCurrentPage; i++) {
            ranks = mergeArrayLists(ranks,
                    LeaderboardsManager.getInstance(this).fetchRanksForLeaderboard(mLeaderboard.getId(), i));
        }
        return ranks;
    }

    private void startSynchronization(final boolean resetRanks) {
        // Saved before the request is made, so onUndo repeats the same kind of sync.
        mLastResetRanksValue = resetRanks;
        // Hides the Retry bar left by an earlier failure.
        UndoBarController.clear(this);
        LeaderboardsManager.getInstance(this).startRanksSynchronizationInBackground(mLeaderboard, resetRanks,
                new SyncHandler() {
                    @Override
                    public void onSuccess(Object status) {
                        // Called on a worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The answer can arrive after the screen is closed. The list is
                                // then not touched.
                                if (!isFinishing()) {
                                    Utils.Log(TAG, "Synchronization finished.");
                                    fillAdapter(fetchStoredRanks());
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
                                    UndoBarController.show(LeaderboardDetailActivity.this,
                                            getString(R.string.unable_to_connect),
                                            LeaderboardDetailActivity.this, UndoBarController.RETRYSTYLE);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Replaces the list's rows and keeps the scroll position.
     */
    private void fillAdapter(ArrayList<Rank> ranks) {
        // The position is read before clear(), which empties the list. top is the first visible
        // row's offset, for example -20 when it is partly scrolled off; with no rows it is 0.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        mRanksAdapter.clear();
        for (Rank rank : ranks) {
            mRanksAdapter.add(rank);
        }
        mRanksAdapter.notifyDataSetChanged();

        getListView().setSelectionFromTop(index, top);
    }

    /**
     * Drops the trailing "more" row of the original list before the new page is appended.
     */
    private ArrayList<Rank> mergeArrayLists(ArrayList<Rank> originalList, ArrayList<Rank> newList) {
        ArrayList<Rank> result = new ArrayList<Rank>();
        result.addAll(originalList);
        // Example: [r1, r2, more] + [r3, more] gives [r1, r2, r3, more].
        if (BaseManager.areThereMore(originalList)) {
            result.remove(result.size() - 1);
        }
        result.addAll(newList);
        return result;
    }

    // UI events: android:onClick of the "more" row's button.
    public void showMore(View view) {
        // Incremented before the read, so later calls to fetchStoredRanks include this page.
        mCurrentPage++;
        ArrayList<Rank> nextPage =
                LeaderboardsManager.getInstance(this).fetchRanksForLeaderboard(mLeaderboard.getId(), mCurrentPage);
        fillAdapter(mergeArrayLists(mRanksAdapter.getItems(), nextPage));
        // false: the next server page is added to the stored ones instead of starting over.
        startSynchronization(false);
    }

    @Override
    public void onUndo(Parcelable token) {
        // A failed first-page sync is retried as a reset, and a failed "more" sync is retried as a
        // "more".
        startSynchronization(mLastResetRanksValue);
    }
}
