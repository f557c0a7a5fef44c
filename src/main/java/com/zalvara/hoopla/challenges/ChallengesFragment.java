package com.zalvara.hoopla.challenges;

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
import com.zalvara.hoopla.datamodel.Challenge;
import com.zalvara.hoopla.utils.BaseArrayAdapter;
import com.zalvara.hoopla.utils.SwipeRefreshListFragment;
import com.zalvara.hoopla.utils.SyncHandler;
import com.zalvara.hoopla.utils.Utils;
import com.cocosw.undobar.UndoBarController;

import java.util.ArrayList;

/**
 * Fragment implementation used to display and hold a reference to all the
 * challenges fragments
 * 
 */
public class ChallengesFragment extends SwipeRefreshListFragment implements UndoBarController.UndoListener {

	protected static final String TAG = ChallengesFragment.class
			.getSimpleName();
	
	public static final String CHALLENGES_ID = "challengesId";

    private static int STATUS_IDLE = 0;		//	If ChallengesFragment is on idle mode STATUS = 0
    private static int STATUS_ERROR = 1;	//	If ChallengesFragment is on error mode STATUS = 1
    private static int STATUS_SYNC = 2;		//	If ChallengesFragment is on sync mode STATUS = 2

	private ActiveChallengesListAdapter mActiveAdapter;				//	Adapter used to show all Active Challenges on the table
	private UpcomingChallengesListAdapter mUpcomingAdapter;			//	Adapter used to show all Upcoming Challenges on the table
	private CompletedChallengesListAdapter mCompletedAdapter;		//	Adapter used to show all Completed Challenges on the table

	private Button mActiveChallengesButton;							//	Button used to show just the Active Challenges
	private Button mUpcomingChallengesButton;						//	Button used to show just the Upcoming Challenges
	private Button mCompletedChallengesButton;						//	Button used to show just the Completed Challenges
	private Button mNoDataRetry;									//	Button used on No Data message to retry sync process

	private int mCurrentActivePage;									//	Index of current page that is being used to show Active Challenges on the table View
	private int mCurrentUpcomingPage;								//	Index of current page that is being used to show Upcoming Challenges on the table View
	private int mCurrentCompletedPage;								//	Index of current page that is being used to show Completed Challenges on the table View

	private String mCurrentChallengeType = ChallengesManager.ACTIVE_CHALLENGES;   		//	Current challenge type shown on the table View
	
	private View mRootView = null;									//	Android view used as the main view for the fragment
	
	private ImageView mOhNoImageView;	//	No data ImageView that will be shown when there are no challenges data available
	private TextView mNoDataActiveChallengesTextView;	//	No data TextView for active challenges that will be shown when there are no challenges data available
	private TextView mNoDataUpcompingChallengesTextView;	//	No data TextView for upcoming challenges that will be shown when there are no challenges data available
	private TextView mNoDataCompletedChallengesTextView;	//	No data TextView for completed challenges that will be shown when there are no challenges data available


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		// Call the base implementation
		mRootView = super.onCreateView(inflater.inflate(R.layout.fragment_challenges, container, false), container, savedInstanceState);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Menu setup happens before the list is filled so the fragment takes part in the options
		// menu.
		setHasOptionsMenu(true);
		// Initialize our list adapter
		mActiveAdapter = new ActiveChallengesListAdapter(getActivity(), R.layout.active_challenge_item, new ArrayList<Challenge>());
		mUpcomingAdapter = new UpcomingChallengesListAdapter(getActivity(), R.layout.upcoming_challenges_item, new ArrayList<Challenge>());
		mCompletedAdapter = new CompletedChallengesListAdapter(getActivity(), R.layout.completed_challenges_item, new ArrayList<Challenge>());
		getListView().setAdapter(mActiveAdapter);

		// Set this list to process item clicks
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// Create a new challenge detail activity
				navigateToChallengeDetail((Challenge) adapter.getItemAtPosition(position));
			}
		});

		// Start a refresh when we detect a request to refresh
		setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// Sync Challenges Refresh
            	initiateRefresh(true, true);
            }
        });
		
		mOhNoImageView = (ImageView) view.findViewById(R.id.ohNoImageView);
		mNoDataActiveChallengesTextView = (TextView) view.findViewById(R.id.noDataActiveChallenges);
		mNoDataUpcompingChallengesTextView = (TextView) view.findViewById(R.id.noDataUpcomingChallenges);
		mNoDataCompletedChallengesTextView = (TextView) view.findViewById(R.id.noDataCompletedChallenges);
		
		mOhNoImageView.setVisibility(View.GONE);
		mNoDataActiveChallengesTextView.setVisibility(View.GONE);
		mNoDataUpcompingChallengesTextView.setVisibility(View.GONE);
		mNoDataCompletedChallengesTextView.setVisibility(View.GONE);

		mNoDataRetry = (Button) view.findViewById(R.id.noDataRetry);
		mNoDataRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry button is hidden at once so it can't be tapped again while the new
				// sync runs.
				mNoDataRetry.setVisibility(View.INVISIBLE);
                // Retry reuses the undo-bar path. The token is not used there, so null is passed.
                onUndo(null);
			}
		});

		// Initialize the user interface and actual data	
		initializeUI();
		initializeData();
		
		// We should update data from Sync
		initiateRefresh(true, true);    	
	}
	
	/**
     * Initialize ChallengesFragment user interface
     * 
     */	
	private void initializeUI(){
		// Get reference to the navigation challenges buttons buttons
		mActiveChallengesButton = (Button) mRootView.findViewById(R.id.activeChallengesButton);
		mActiveChallengesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openActiveChallenges();
			}
		});
		mActiveChallengesButton.setSelected(true);

		mUpcomingChallengesButton = (Button) mRootView.findViewById(R.id.upcomingChallengesButton);
		mUpcomingChallengesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openUpcomingChallenges();
			}
		});

		mCompletedChallengesButton = (Button) mRootView.findViewById(R.id.completedChallengesButton);
		mCompletedChallengesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openCompletedChallenges();
			}
		});
	}
	
	/**
     * Open Active Challenges table View
     * 
     */
	private void openActiveChallenges()
    {
        // Store this tab's scroll position in its own adapter before the list switches adapters,
        // so that setCurrentTabStatus can restore it when the user comes back to the tab.
        saveListPosition();

        mActiveChallengesButton.setSelected(true);
        mUpcomingChallengesButton.setSelected(false);
        mCompletedChallengesButton.setSelected(false);

        // This string must match the status passed to onRefreshComplete; only a sync for the
        // visible tab may swap the list or stop the refresh spinner.
        mCurrentChallengeType = ChallengesManager.ACTIVE_CHALLENGES;
        updateChallengesTab(ChallengesManager.ACTIVE_CHALLENGES);
        // The no-data views are shown on every tab switch, whatever the adapter holds.
        showNoDataMessage();
    }
	
	/**
     * Open Upcoming Challenges table View
     * 
     */
    private void openUpcomingChallenges()
    {
        //save the scrolling position before clearing out the adapter
        saveListPosition();

        mActiveChallengesButton.setSelected(false);
        mUpcomingChallengesButton.setSelected(true);
        mCompletedChallengesButton.setSelected(false);

        mCurrentChallengeType = ChallengesManager.UPCOMING_CHALLENGES;
        updateChallengesTab(ChallengesManager.UPCOMING_CHALLENGES);
        showNoDataMessage();
    }

    /**
     * Open Completed Challenges table View
     * 
     */
    private void openCompletedChallenges()
    {
        //save the scrolling position before clearing out the adapter
        saveListPosition();

        mActiveChallengesButton.setSelected(false);
        mUpcomingChallengesButton.setSelected(false);
        mCompletedChallengesButton.setSelected(true);

        mCurrentChallengeType = ChallengesManager.COMPLETED_CHALLENGES;
        updateChallengesTab(ChallengesManager.COMPLETED_CHALLENGES);
        showNoDataMessage();
    }
    
    /**
     * UndoListener - When hide undobar, refresh the challenges.
     * 
     */
    @Override
    public void onUndo(Parcelable token) {	    	
    	// Changes on message
    	setRefreshing(true);
    	
    	// Sync Challenges Refresh
    	initiateRefresh(true, true);
    }
    
    /**
     * Save the scroll position of the current table view
     * 
     */
    private void saveListPosition()
    {
        // Keep the first visible row and its pixel offset together; restoring only the index would
        // snap the row to the top edge.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list has no child view, so the offset falls back to 0.
        int top = (v == null) ? 0 : v.getTop();

        // The visible tab is identified by which adapter instance the list holds; anything other
        // than active or upcoming is treated as completed.
        if(getListView().getAdapter().equals(mActiveAdapter))
        {
            mActiveAdapter.setIndex(index);
            mActiveAdapter.setTop(top);
        }
        else if(getListView().getAdapter().equals(mUpcomingAdapter))
        {
            mUpcomingAdapter.setIndex(index);
            mUpcomingAdapter.setTop(top);
        }
        else
        {
            mCompletedAdapter.setIndex(index);
            mCompletedAdapter.setTop(top);
        }
    }
    
    /**
     * Start challenges synchronization.
     * 
     * @param resetListView when it is true the list view position will be reset.
     * @param forceResetDatabase when it is true the database will be cleaned up.
     */
    private void initiateRefresh(boolean resetListView, boolean forceResetDatabase)
    {
    	String currentStatus;
    	
        // Only the visible tab is marked as syncing and synced here; the other tabs keep their own
        // status.
        if(getListView().getAdapter().equals(mActiveAdapter))
        {
        	currentStatus = ChallengesManager.ACTIVE_CHALLENGES;
        	mActiveAdapter.setCurrentStatus(STATUS_SYNC);
        }        
        else if(getListView().getAdapter().equals(mUpcomingAdapter))
        {
        	currentStatus = ChallengesManager.UPCOMING_CHALLENGES;
        	mUpcomingAdapter.setCurrentStatus(STATUS_SYNC);            	
        }           
        else
        {
        	currentStatus = ChallengesManager.COMPLETED_CHALLENGES;
        	mCompletedAdapter.setCurrentStatus(STATUS_SYNC);            	
        }
        
        startSynchronizationInBackground(resetListView, forceResetDatabase, currentStatus);
    }
    
    /**
     * Initialize ChallengesFragment data
     * 
     */	
    private void initializeData()
    {
    	// Cached rows are loaded from ChallengesManager first, so the list has content before any
    	// network sync finishes.
    	mNoDataRetry.setVisibility(View.INVISIBLE);
    	
        // All three tabs start in sync mode because all three syncs below start at once.
        mActiveAdapter.setCurrentStatus(STATUS_SYNC);
        mUpcomingAdapter.setCurrentStatus(STATUS_SYNC);
        mCompletedAdapter.setCurrentStatus(STATUS_SYNC);

        loadActiveChallengesForCurrentPage();
        loadUpcomingChallengesForCurrentPage();
        loadCompletedChallengesForCurrentPage();

        // Start Synchronization for Challenges: IN-PROGRESS, PRE-GAME and POST-GAME
        startSynchronizationInBackground(true, true, ChallengesManager.ACTIVE_CHALLENGES);
        startSynchronizationInBackground(true, true, ChallengesManager.UPCOMING_CHALLENGES);
        startSynchronizationInBackground(true, true, ChallengesManager.COMPLETED_CHALLENGES);
        
        ((BaseArrayAdapter) getListView().getAdapter()).notifyDataSetChanged();
    }
    
    /**
     * Load completed challenges for current page
     * 
     */
    private void loadCompletedChallengesForCurrentPage()
    {
        // Pages 0 through the current page are fetched again, so a reload keeps every page already
        // shown. For example, with mCurrentCompletedPage = 2 this fetches pages 0, 1 and 2.
        ArrayList<Challenge> tempArray = new ArrayList<Challenge>();

        for (int i = 0; i <= mCurrentCompletedPage ; i++)
        {
            ArrayList<Challenge> pageArray = ChallengesManager.getInstance(getActivity()).fetchChallenges(ChallengesManager.COMPLETED_CHALLENGES, i);
            tempArray.addAll(pageArray);
        }

        //update our adapter
        mCompletedAdapter.clear();

        //fill the adapter
        for (Challenge item : tempArray)
        {
            mCompletedAdapter.add(item);
        }
    }
    
    /**
     * Load upcoming challenges for current page
     * 
     */
    private void loadUpcomingChallengesForCurrentPage()
    {
        ArrayList<Challenge> tempArray = new ArrayList<Challenge>();

        for (int i = 0; i <= mCurrentUpcomingPage ; i++)
        {
            ArrayList<Challenge> pageArray = ChallengesManager.getInstance(getActivity()).fetchChallenges(ChallengesManager.UPCOMING_CHALLENGES, i);
            tempArray.addAll(pageArray);
        }

        //update our adapter
        mUpcomingAdapter.clear();

        //fill the adapter
        for (Challenge item : tempArray)
        {
            mUpcomingAdapter.add(item);
        }
    }
    
    /**
     * Load active challenges for current page
     * 
     */
    private void loadActiveChallengesForCurrentPage()
    {
        ArrayList<Challenge> tempArray = new ArrayList<Challenge>();

        for (int i = 0; i <= mCurrentActivePage ; i++)
        {
            ArrayList<Challenge> pageArray = ChallengesManager.getInstance(getActivity()).fetchChallenges(ChallengesManager.ACTIVE_CHALLENGES, i);
            tempArray.addAll(pageArray);
        }

        //update our adapter
        mActiveAdapter.clear();

        //fill the adapter
        for (Challenge item : tempArray)
        {
            mActiveAdapter.add(item);
        }
    }
    
    /**
     * Start challenges synchronization in background.
     * 
     * @param resetListView when it is true the list view position will be reset.
     * @param resetDatabase when it is true the database will be cleaned up.
     * @param challengeStatus status of challenge for synchronization.
     */        
    private void startSynchronizationInBackground(final Boolean resetListView, Boolean resetDatabase, final String challengeStatus) {	
    	setRefreshing(true);
		
    	ChallengesManager.getInstance(getActivity()).startChallengesSyncrhonization(resetDatabase, challengeStatus, new SyncHandler() {
			@Override
			public void onSuccess(Object result) {
				Utils.Log(TAG, "Synchronization finished. For challenges: " + challengeStatus);
				// The fragment may have been detached before the sync returns. With no activity
				// there is no adapter to update or UI thread to post to, so the result is dropped.
				if(getActivity() != null){
					if(challengeStatus.equals(ChallengesManager.ACTIVE_CHALLENGES)){
						mActiveAdapter.setCurrentStatus(STATUS_IDLE);
					}
					else if(challengeStatus.equals(ChallengesManager.UPCOMING_CHALLENGES)){
						mUpcomingAdapter.setCurrentStatus(STATUS_IDLE);
					}
					else{
						mCompletedAdapter.setCurrentStatus(STATUS_IDLE);
					}
					
					// Passing false for showErrorMessage sends the success path to
					// onRefreshComplete.
					refreshList(resetListView, false, challengeStatus, result);
				}
			}

			@Override
			public void onFailure(Error error) {
				if (getActivity() != null) {
					if(challengeStatus.equals(ChallengesManager.ACTIVE_CHALLENGES)){
						mActiveAdapter.setCurrentStatus(STATUS_ERROR);
					}
					else if(challengeStatus.equals(ChallengesManager.UPCOMING_CHALLENGES)){
						mUpcomingAdapter.setCurrentStatus(STATUS_ERROR);
					}
					else{
						mCompletedAdapter.setCurrentStatus(STATUS_ERROR);
					}
					
					// Passing a null result means the "noItems" check in refreshList never matches
					// on failure.
					refreshList(resetListView, true, challengeStatus, null);
				}
			}
		});
    }
    
    /**
     * Update the list on the UI thread once a synchronization has finished
     * 
     */
    private void refreshList(final Boolean resetListView, final Boolean showErrorMessage, final String challengeStatus, final Object result) {		    	
    	// getActivity() can still become null between the callback's check and this call; the
    	// exception is logged instead of crashing.
    	try {
    		// The sync handler may call back off the main thread, and views may only be changed on
    		// the UI thread.
    		getActivity().runOnUiThread(new Runnable() {
    			public void run() {
    				if (!showErrorMessage) {
    					Utils.Log(TAG, "Synchronization finished.");

    					onRefreshComplete(resetListView, challengeStatus);
    				} else if (challengeStatus.equals(mCurrentChallengeType)) {
    					// As on success, only the visible tab's failure stops the spinner and shows
    					// the retry bar; a hidden tab shows it from its error status when opened.
    					Utils.Log(TAG, "Synchronization finished (with errors).");
    					
    					setRefreshing(false);
    					
    					// The retry bar names this fragment as its listener, so tapping retry runs
    					// onUndo and starts a new sync.
    					UndoBarController.show(getActivity(), getString(R.string.unable_to_connect), ChallengesFragment.this, UndoBarController.RETRYSTYLE);
    				}
    				// The sync reports an empty result with the string "noItems"; this check runs
    				// on both the success and the error path.
    				if(ChallengesManager.NO_ITEMS.equals(result))
    				{
    					showNoDataMessage();
    				}
    			}
    		});
    	} catch (Exception e) {
    		Utils.Log("Failed to try to update the UI.");
    	}
    }
    
    /**
     * Show no data message
     * 
     */
	private void showNoDataMessage()
    {
        // The selected button decides which no-data text is shown. If no button is selected,
        // visibility is left unchanged.
        if(mActiveChallengesButton.isSelected())
        {
            mOhNoImageView.setVisibility(View.VISIBLE);
            mNoDataActiveChallengesTextView.setVisibility(View.VISIBLE);
            mNoDataUpcompingChallengesTextView.setVisibility(View.GONE);
            mNoDataCompletedChallengesTextView.setVisibility(View.GONE);
        }
		else if(mUpcomingChallengesButton.isSelected())
        {
            mOhNoImageView.setVisibility(View.VISIBLE);
            mNoDataActiveChallengesTextView.setVisibility(View.GONE);
            mNoDataUpcompingChallengesTextView.setVisibility(View.VISIBLE);
            mNoDataCompletedChallengesTextView.setVisibility(View.GONE);
        }
        else if(mCompletedChallengesButton.isSelected())
        {
            mOhNoImageView.setVisibility(View.VISIBLE);
            mNoDataActiveChallengesTextView.setVisibility(View.GONE);
            mNoDataUpcompingChallengesTextView.setVisibility(View.GONE);
            mNoDataCompletedChallengesTextView.setVisibility(View.VISIBLE);
        }
    }
		
	/**
     * Designated handler when a sync challenges refresh has completed successfully
     * once we have the data for it
     * 
     */
    private void onRefreshComplete(Boolean resetListView, String challengeStatus)
    {
        if (challengeStatus.equals(ChallengesManager.ACTIVE_CHALLENGES))
        {
            // On a reset, the list goes back to page 0 and forgets its saved scroll position, so
            // the reloaded list opens at the top.
            if(resetListView)
            {
                mCurrentActivePage = 0;

                loadActiveChallengesForCurrentPage();

                mActiveAdapter.setIndex(0);
                mActiveAdapter.setTop(0);
            }
        }
        else if(challengeStatus.equals(ChallengesManager.UPCOMING_CHALLENGES))
        {
            if(resetListView)
            {
                mCurrentUpcomingPage = 0;

                loadUpcomingChallengesForCurrentPage();

                mUpcomingAdapter.setIndex(0);
                mUpcomingAdapter.setTop(0);
            }
        }
        else
        {
            if(resetListView)
            {
                mCurrentCompletedPage = 0;

                loadCompletedChallengesForCurrentPage();

                mCompletedAdapter.setIndex(0);
                mCompletedAdapter.setTop(0);
            }
        }

        // Syncs for tabs that are not visible only refill their adapters. This keeps a background
        // sync from switching the visible list or hiding the spinner of the tab being synced.
        if(challengeStatus.equals(mCurrentChallengeType))
        {
            updateChallengesTab(challengeStatus);
           					
        	setRefreshing(false);
        }
    }
    
    /**
     * Update table with current challenge type
     * 
     */
    private void updateChallengesTab(String challengeStatus)
    {
        if (challengeStatus.equals(ChallengesManager.ACTIVE_CHALLENGES))
        {
            // Setting the adapter again resets the ListView scroll, so setCurrentTabStatus
            // restores the saved position afterwards.
            getListView().setAdapter(mActiveAdapter);
            mActiveAdapter.notifyDataSetChanged();
        }
        else if(challengeStatus.equals(ChallengesManager.UPCOMING_CHALLENGES))
        {
            getListView().setAdapter(mUpcomingAdapter);
            mUpcomingAdapter.notifyDataSetChanged();
        }
        else
        {
            getListView().setAdapter(mCompletedAdapter);
            mCompletedAdapter.notifyDataSetChanged();
        }

        setCurrentTabStatus();
    }
    
    /**
     * Refresh only the current table view
     * 
     */
    private void setCurrentTabStatus()
    {
        // These defaults are always overwritten, because one of the three branches below always
        // runs.
        int status = STATUS_IDLE, count = 0;

        if(getListView().getAdapter().equals(mActiveAdapter))
        {        	
        	status = mActiveAdapter.getCurrentStatus();        	
        	count = mActiveAdapter.getCount();
        	
            // The position restored here is the one saveListPosition stored, or 0/0 after a reset.
            getListView().setSelectionFromTop(mActiveAdapter.getIndex(), mActiveAdapter.getTop());            
        }
        else if(getListView().getAdapter().equals(mUpcomingAdapter))
        {        	
        	status = mUpcomingAdapter.getCurrentStatus();
        	count = mUpcomingAdapter.getCount();
        	
            getListView().setSelectionFromTop(mUpcomingAdapter.getIndex(), mUpcomingAdapter.getTop());
        }
        else
        {
        	status = mCompletedAdapter.getCurrentStatus();
        	count = mCompletedAdapter.getCount();
        	
        	getListView().setSelectionFromTop(mCompletedAdapter.getIndex(), mCompletedAdapter.getTop());
        }

        // The undo bar, spinner and retry button are cleared first, then set again from the tab's
        // status, so nothing left over from the previous tab stays on screen.
        UndoBarController.clear(getActivity());
        setRefreshing(false);
        
        mNoDataRetry.setVisibility(View.INVISIBLE);

        if (status == STATUS_ERROR)
        {
            // A tab whose last sync failed shows the retry bar again every time it is opened.
            UndoBarController.show(getActivity(), getString(R.string.unable_to_connect), ChallengesFragment.this, UndoBarController.RETRYSTYLE);
        }
        else if (status == STATUS_SYNC)
        {
            setRefreshing(true);
        }
        else if (status == STATUS_IDLE && count == 0 )
        {	                
        	mNoDataRetry.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Navigate to challenge detail
     * 
     * @param challenge
     */
	private void navigateToChallengeDetail(Challenge challenge) {
		Intent myIntent = null;    
		
		// The detail activity is chosen by the visible adapter, and each one receives the
		// challenge id under CHALLENGES_ID.
		if(getListView().getAdapter().equals(mActiveAdapter))
        {
			myIntent = new Intent(getActivity(), ActiveChallengesDetailActivity.class);
        }        
        else if(getListView().getAdapter().equals(mUpcomingAdapter))
        {
        	myIntent = new Intent(getActivity(), UpcomingChallengesDetailActivity.class);
        }           
        else
        {
        	myIntent = new Intent(getActivity(), CompletedChallengesDetailActivity.class);
        }			
		
		myIntent.putExtra(CHALLENGES_ID, challenge.getId());
		startActivity(myIntent);
	}
	
	/**
     * Show more active challenges
     * 
     */
    private void showMoreActives()
    {
        // The page number moves forward before the fetch and steps back when the fetch returns
        // null, so the next call asks for the same page again.
        mCurrentActivePage++;

        ArrayList<Challenge> list = ChallengesManager.getInstance(getActivity()).fetchChallenges(ChallengesManager.ACTIVE_CHALLENGES, mCurrentActivePage);

        if(list == null)
        {
            mCurrentActivePage--;
        }

        // The new page is added after the rows already shown, not in place of them.
        list = mergeArrayLists(mActiveAdapter.getItems(), list);

        //retrieve the current selection
        int index = getListView().getFirstVisiblePosition();

        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        //update our adapter
        mActiveAdapter.clear();

        //fill the adapter
        for (Challenge item : list)
        {
            mActiveAdapter.add(item);
        }

        mActiveAdapter.notifyDataSetChanged();

        // Restoring the row and its offset keeps the rows the user was reading in place after the
        // adapter is refilled.
        getListView().setSelectionFromTop(index, top);

        // This passes false, false: the list position is kept and the database is not cleaned up,
        // unlike a pull-to-refresh.
        initiateRefresh(false, false);
    }

    /**
     * Show more upcoming challenges
     * 
     */
    private void showMoreUpcoming()
    {
        mCurrentUpcomingPage++;

        ArrayList<Challenge> list = ChallengesManager.getInstance(getActivity()).fetchChallenges(ChallengesManager.UPCOMING_CHALLENGES, mCurrentUpcomingPage);

        if(list == null)
        {
            mCurrentUpcomingPage--;
        }

        list = mergeArrayLists(mUpcomingAdapter.getItems(), list);

        //retrieve the current selection
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        //update our adapter
        mUpcomingAdapter.clear();

        //fill the adapter
        for (Challenge item : list)
        {
            mUpcomingAdapter.add(item);
        }

        mUpcomingAdapter.notifyDataSetChanged();

        getListView().setSelectionFromTop(index, top);

        initiateRefresh(false, false);
    }

    /**
     * Show more completed challenges
     * 
     */
    private void showMoreCompleted()
    {
        mCurrentCompletedPage++;

        ArrayList<Challenge> list = ChallengesManager.getInstance(getActivity()).fetchChallenges(ChallengesManager.COMPLETED_CHALLENGES, mCurrentCompletedPage);

        if(list == null)
        {
            mCurrentCompletedPage--;
        }

        list = mergeArrayLists(mCompletedAdapter.getItems(), list);

        //retrieve the current selection
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        //update our adapter
        mCompletedAdapter.clear();

        //fill the adapter
        for (Challenge item : list)
        {
            mCompletedAdapter.add(item);
        }

        mCompletedAdapter.notifyDataSetChanged();

        getListView().setSelectionFromTop(index, top);

        initiateRefresh(false, false);
    }
    
    /**
     * Merge old list with new list
     * 
     * @param originalList
     * @param newList
     * @return list of challenges with all data
     */
    private ArrayList<Challenge> mergeArrayLists( ArrayList<Challenge> originalList, ArrayList<Challenge> newList)
    {
        ArrayList<Challenge> result = new ArrayList<Challenge>();
        result.addAll(originalList);

        // If the original list ends with the "more" bar row, that row is dropped so it doesn't end
        // up between the old and new rows. For example, 10 challenges plus the bar, merged with a
        // page of 10, gives 20 rows before any new bar row from newList.
        if (ChallengesManager.areThereMore(originalList))
        {
            //remove the last item because it is the more bar item
            result.remove(result.size() -1);
        }

        result.addAll(newList);

        return result;
    }

    /**
     * Show more challenges generic function
     * 
     */
    public void showMore()
    {
        // The current position is saved first, so the tab keeps its scroll position after more
        // rows are added.
        saveListPosition();

        if(getListView().getAdapter().equals(mActiveAdapter))
        {
            showMoreActives();
        }
        else if(getListView().getAdapter().equals(mUpcomingAdapter))
        {
            showMoreUpcoming();
        }
        else
        {
            showMoreCompleted();
        }
    }
}
