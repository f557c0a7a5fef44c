/*
 * Shows the list of leaderboard summaries, opens a detail screen for a tapped item and keeps the
 * list in step with a background synchronization. Data is first read locally, page by page,
 * through LeaderboardsManager.fetchLeaderboards. initiateRefresh then starts a sync whose
 * callbacks reach refreshList, which moves to the UI thread to reload the list, toggle the
 * empty-state views and show a retry bar on failure. The last refresh arguments are kept so the
 * undo bar and the retry button can repeat the same sync. setRefreshing is overridden so the retry
 * button is hidden while the spinner runs.
 */
package com.zalvara.hoopla.leaderboards;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvara.hoopla.R;
import com.zalvara.hoopla.datamodel.Leaderboard;
import com.zalvara.hoopla.utils.SwipeRefreshListFragment;
import com.zalvara.hoopla.utils.SyncHandler;
import com.zalvara.hoopla.utils.Utils;
import com.cocosw.undobar.UndoBarController;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardsFragment extends SwipeRefreshListFragment
		implements UndoBarController.UndoListener{
	protected static final String TAG = LeaderboardsFragment.class.getSimpleName();

	private ArrayAdapter<Leaderboard> mLeaderboardAdapter;

	private ArrayList<Leaderboard> mLeaderboards;

	/**
	 * Index of the last page merged in by showMore; 0 means only the first page is shown.
	 */
	private int mCurrentPage = 0;

	// Values to manage undobar
	private boolean mLastResetListViewValue;
	private boolean mLastForceResetDatabaseValue;

	// Value to manage when there is no data to show

	private ImageView mOhNoImageView;
	private TextView mNoDataLeaderboardsTextView;
	Button noDataRetry;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_leaderboards, container, false);

		return super.onCreateView(view, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Page 0 of local data fills the list at once, before the forced sync started below
		// finishes.
		mLeaderboards =
				LeaderboardsManager.getInstance(getActivity()).fetchLeaderboards(0);

		// Create instance of our ListView Adapter
		mLeaderboardAdapter =
				new LeaderboardsListAdapter(
						getActivity(),
						R.layout.leaderboards_summary_item,
						mLeaderboards);
		setListAdapter(mLeaderboardAdapter);

		// Events
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
				Intent myIntent;

				myIntent = new Intent(getActivity(), LeaderboardDetailActivity.class);

				Leaderboard leaderboard = (Leaderboard) adapter.getItemAtPosition(position);
				// Only the leaderboard's id is passed in the intent.
				myIntent.putExtra(LeaderboardDetailActivity.LEADERBOARD_ID, leaderboard.getId());

				startActivity(myIntent);
			}
		});

		setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull-to-refresh first dismisses any retry bar, then runs a full sync that
				// resets the list and forces a database reset.
				UndoBarController.clear(getActivity());
				initiateRefresh(true, true);
			}
		});

		mOhNoImageView = (ImageView) view.findViewById(R.id.ohNoImageView);
		mNoDataLeaderboardsTextView = (TextView) view.findViewById(R.id.noDataLeaderboards);

		mOhNoImageView.setVisibility(View.INVISIBLE);
		mNoDataLeaderboardsTextView.setVisibility(View.INVISIBLE);

		noDataRetry = (Button) view.findViewById(R.id.noDataRetry);
		noDataRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UndoBarController.clear(getActivity());
				// Retrying repeats the last refresh with its stored arguments; onUndo does not use
				// the token, so null is fine.
				onUndo(null);
			}
		});

		// Through the override at the end of this class, this also hides the retry button.
		setRefreshing(true);
		initiateRefresh(true, true);

		if (mLeaderboards.size() == 0){
			noDataRetry.setVisibility(View.INVISIBLE);
		}

	}

	private void initiateRefresh(final boolean resetListView, final boolean forceResetDatabase) {
		// Remember these values (useful for UndoBarController's onUndo)
		mLastResetListViewValue = resetListView;
		mLastForceResetDatabaseValue = forceResetDatabase;
		LeaderboardsManager
				.getInstance(getActivity())
				.startSummarySynchronizationInBackground(forceResetDatabase, new SyncHandler() {


					@Override
					public void onSuccess(Object status) {
						// The sync finishes in the background, and the fragment may have been
						// detached by then; without an activity there is no UI to update.
						if (getActivity() != null) {
							// A SYNC_IN_PROGRESS status leaves the spinner running and the list
							// untouched.
							if (!status.equals(LeaderboardsManager.SYNC_IN_PROGRESS)) {
								refreshList(resetListView, false, status);
							}
						}
					}

					@Override
					public void onFailure(Error error) {
						if (getActivity() != null) {
							// A failure passes a null status; refreshList reads it only through
							// NO_ITEMS.equals in that path, which is false for null, so the
							// empty-state views are hidden.
							refreshList(resetListView, true, null);
						}
					}
				});
	}

	private void refreshList(final Boolean resetListView, final Boolean showErrorMessage, final Object status) {
		// Any exception while posting to the UI thread, such as getActivity() returning null, is
		// logged and swallowed.
		try {

			// Force UI updates to happen on the UI thread
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Calling setRefreshing(false) will cause the refresh progress bar to disappear
					setRefreshing(false);

					if (!showErrorMessage) {
						Utils.Log(TAG, "Synchronization finished.");
						if (resetListView) {
							// Only a resetting refresh rereads page 0; refreshes started from
							// showMore pass false and keep the merged pages.
							mLeaderboards = LeaderboardsManager.getInstance(getActivity()).fetchLeaderboards(0);
							onRefreshComplete(mLeaderboards);

							// An empty list not reported as NO_ITEMS is treated as a connection
							// problem: the retry button is hidden and the retry bar shown instead.
							if (mLeaderboards.size() == 0 && !status.equals(LeaderboardsManager.NO_ITEMS)){
								noDataRetry.setVisibility(View.INVISIBLE);
								UndoBarController.show(getActivity(), getString(R.string.unable_to_connect),
										LeaderboardsFragment.this, UndoBarController.RETRYSTYLE);
							}
						}
					} else {
						Utils.Log(TAG, "Synchronization finished (with errors).");
						UndoBarController.show(getActivity(), getString(R.string.unable_to_connect),
								LeaderboardsFragment.this, UndoBarController.RETRYSTYLE);
					}
					// NO_ITEMS shows the empty-state image and text; every other status, including
					// null from a failure, hides them.
					if (LeaderboardsManager.NO_ITEMS.equals(status)) {
							mOhNoImageView.setVisibility(View.VISIBLE);
							mNoDataLeaderboardsTextView.setVisibility(View.VISIBLE);


					} else {
						mOhNoImageView.setVisibility(View.INVISIBLE);
						mNoDataLeaderboardsTextView.setVisibility(View.INVISIBLE);
					}


					// Only the spinner: the retry button's visibility was settled above.
					LeaderboardsFragment.super.setRefreshing(false);
				}
				
			});
		} catch(Exception ex) {
			Utils.Log("Failed to try to update the UI.");
		}

	}

	private void onRefreshComplete(List<Leaderboard> result) {
		Utils.Log("onRefreshComplete");
		if (result != null) {
			// Scroll position is captured as the first visible index plus its child's pixel
			// offset, so the list returns to the same spot after clearing and refilling. For
			// example, item 4 scrolled 30px up gives index 4 and top -30.
			int index = getListView().getFirstVisiblePosition();
			View v = getListView().getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
	
			// Add the fetched data to the current adapter
			mLeaderboardAdapter.clear();
			for (Leaderboard leaderboard: result) {
				mLeaderboardAdapter.add(leaderboard);
			}
			mLeaderboardAdapter.notifyDataSetChanged();
			setRefreshing(false);
			
			// Restore the scrolling position
			mCurrentPage = 0;
			getListView().setSelectionFromTop(index, top);
		}
	}

	// UI events
	public void showMore() {
		// The page is advanced first and rolled back when the manager returns null, so a failed
		// fetch doesn't skip a page.
		mCurrentPage++;
		
		ArrayList<Leaderboard> list =
				LeaderboardsManager.getInstance(getActivity()).fetchLeaderboards(mCurrentPage);

		if (list == null) {
			mCurrentPage--;
		} else {
			mLeaderboards = mergeArrayLists(mLeaderboards, list);
		}

		// Same scroll capture as in onRefreshComplete, restored after the adapter is refilled.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		// Add the fetched data to the current adapter
		mLeaderboardAdapter.clear();
		for (Leaderboard leaderboard: mLeaderboards) {
			mLeaderboardAdapter.add(leaderboard);
		}
		mLeaderboardAdapter.notifyDataSetChanged();
		
		// Restore the scrolling position
		getListView().setSelectionFromTop(index, top);

		setRefreshing(true);
		// false, false keeps the merged list and forces no database reset; the callback then only
		// stops the spinner, updates the empty-state views and reports errors.
		initiateRefresh(false, false);
	}

	private ArrayList<Leaderboard> mergeArrayLists(ArrayList<Leaderboard> originalList,
				ArrayList<Leaderboard> newList) {
		ArrayList<Leaderboard> result = new ArrayList<Leaderboard>();

		// Copy all the items to our new result array
		result.addAll(originalList);

		// Remove the 'More' button if exist
		if (LeaderboardsManager.areThereMore(originalList)) {
			// The trailing element is the 'More' placeholder; dropping it keeps the placeholder
			// from ending up in the middle of the merged list.
			result.remove(result.size() - 1);
		}

		// Copy all the items to our new result array
		result.addAll(newList);

		return result;
	}

	@Override
	public void onUndo(Parcelable token) {
		// Perform the undo
		setRefreshing(true);
		// Repeats the most recent refresh exactly; for example, a failed pull-to-refresh retries
		// with true, true.
		initiateRefresh(mLastResetListViewValue, mLastForceResetDatabaseValue);
	}

	@Override
	public void setRefreshing(boolean refreshing) {
		if(noDataRetry != null){
			// The retry button is visible only when not refreshing, so refreshList ends with
			// super.setRefreshing to keep a hidden button hidden.
			noDataRetry.setVisibility(refreshing ? View.INVISIBLE : View.VISIBLE);
		}
		super.setRefreshing(refreshing);
	}
}
