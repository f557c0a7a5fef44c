package com.zalvara.hoopla.challenges;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.zalvara.hoopla.R;
import com.zalvara.hoopla.datamodel.Challenge;
import com.zalvara.hoopla.utils.BaseArrayAdapter;
import com.zalvara.hoopla.utils.SyncHandler;
import com.zalvara.hoopla.utils.Utils;
import com.cocosw.undobar.UndoBarController;

import java.util.ArrayList;

/**
 * Shared detail screen of one challenge (extra ChallengesFragment.CHALLENGES_ID): shows the rows
 * stored for pages 0 to the current page, syncs them from the backend and pages through them with
 * the "more" row. Subclasses name the adapter, the stored page and the sync to use.
 */
public abstract class BaseChallengeDetailActivity<T> extends ListActivity implements UndoBarController.UndoListener
{
	protected static final String TAG = BaseChallengeDetailActivity.class.getSimpleName();

	private Challenge mChallenge;				//	Challenge shown on this screen
	private BaseArrayAdapter<T> mAdapter;		//	Adapter holding the header, the rows and the "more" row
	private int mCurrentPage;					//	Index of the last stored page shown on the list
	private boolean mLastReset;					//	Reset flag of the last sync, used again by Retry

	protected abstract BaseArrayAdapter<T> createAdapter();

	protected abstract ArrayList<T> fetchPage(long challengeId, int pageNumber);

	protected abstract void startSynchronization(Challenge challenge, boolean reset, SyncHandler handler);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without the extra the id is -1.
		mChallenge = ChallengesManager.getInstance(this).fetchChallengeById(getIntent().getLongExtra(ChallengesFragment.CHALLENGES_ID, -1));
		// The challenge may have been deleted by a sync since the list was shown.
		if(mChallenge == null)
		{
			finish();
			return;
		}

		setTitle(mChallenge.getName());

		mAdapter = createAdapter();
		setListAdapter(mAdapter);

		// Stored rows are shown at once; the reset sync then reloads from the first server page.
		loadCurrentPages();
		startSynchronizationInBackground(true);
	}

	/**
	 * Fill the adapter with the stored pages 0 to the current page. Only the last page may keep
	 * its trailing "more" row.
	 */
	private void loadCurrentPages()
	{
		ArrayList<T> list = new ArrayList<T>();

		// The pages are read cumulatively. For example, mCurrentPage 2 reads pages 0, 1 and 2 and
		// joins them.
		for (int i = 0; i <= mCurrentPage; i++)
		{
			list = mergeArrayLists(list, fetchPage(mChallenge.getId(), i));
		}

		fillAdapter(list);
	}

	private void fillAdapter(ArrayList<T> list)
	{
		// Notification is turned off so that clear and addAll do not each redraw the list; the
		// single notify below redraws once.
		mAdapter.setNotifyOnChange(false);
		mAdapter.clear();
		mAdapter.addAll(list);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Merge old list with new list, dropping the "more" row that ends the old list
	 */
	private ArrayList<T> mergeArrayLists(ArrayList<T> originalList, ArrayList<T> newList)
	{
		// A new list is built, so the list the adapter is showing is not changed while it is being
		// merged.
		ArrayList<T> result = new ArrayList<T>(originalList);

		// Only the trailing marker of the earlier pages is dropped. For example, [a, b, more] plus
		// [c, d, more] gives [a, b, c, d, more].
		if (ChallengesManager.areThereMore(result))
		{
			result.remove(result.size() - 1);
		}

		result.addAll(newList);

		return result;
	}

	/**
	 * Sync the first server page (reset) or the next one, then refill the list on the UI thread.
	 * A failed sync shows the retry bar.
	 */
	private void startSynchronizationInBackground(final boolean reset)
	{
		// Kept so that Retry repeats the same kind of sync, reset or next page.
		mLastReset = reset;
		// Removes a retry bar left from an earlier failure before trying again.
		UndoBarController.clear(this);

		startSynchronization(mChallenge, reset, new SyncHandler() {
			@Override
			public void onSuccess(Object result) {
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.Log(TAG, "Synchronization finished. For challenge: " + mChallenge.getId());
						if(isFinishing())
						{
							return;
						}
						// A reset sync keeps only the first server page stored.
						if(reset)
						{
							mCurrentPage = 0;
						}
						loadCurrentPages();
					}
				});
			}

			@Override
			public void onFailure(Error error) {
				runOnUiThread(new Runnable() {
					public void run() {
						Utils.Log(TAG, "Synchronization finished (with errors). For challenge: " + mChallenge.getId());
						if(isFinishing())
						{
							return;
						}
						UndoBarController.show(BaseChallengeDetailActivity.this, getString(R.string.unable_to_connect), BaseChallengeDetailActivity.this, UndoBarController.RETRYSTYLE);
					}
				});
			}
		});
	}

	/**
	 * UndoListener - Retry runs the failed sync again.
	 */
	@Override
	public void onUndo(Parcelable token)
	{
		startSynchronizationInBackground(mLastReset);
	}

	/**
	 * Called by the "more" row (android:onClick of button_more): show the next stored page and
	 * sync the next server page.
	 */
	public void showMore(View view)
	{
		// The page is counted before the sync, so the stored next page shows at once; a successful
		// sync rereads pages 0 to this one.
		mCurrentPage++;

		fillAdapter(mergeArrayLists(mAdapter.getItems(), fetchPage(mChallenge.getId(), mCurrentPage)));

		// Not a reset: this fetches the next server page and keeps the pages already stored.
		startSynchronizationInBackground(false);
	}
}
