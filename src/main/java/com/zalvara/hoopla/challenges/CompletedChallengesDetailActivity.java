/*
 * Gives BaseChallengeDetailActivity what it needs for a completed challenge: an adapter that draws
 * the header and winner rows, the stored winners of one page, and the winner sync. Paging, merging
 * and retry stay in the base class.
 */
package com.zalvara.hoopla.challenges;

import com.zalvara.hoopla.R;
import com.zalvara.hoopla.datamodel.Challenge;
import com.zalvara.hoopla.datamodel.Winner;
import com.zalvara.hoopla.utils.BaseArrayAdapter;
import com.zalvara.hoopla.utils.SyncHandler;

import java.util.ArrayList;

/**
 * Detail of a completed challenge: a header and its winners, synced and paged through ChallengesManager.
 */
public class CompletedChallengesDetailActivity extends BaseChallengeDetailActivity<Winner>
{
	@Override
	protected BaseArrayAdapter<Winner> createAdapter()
	{
		return new CompletedChallengesDetailListAdapter(this, R.layout.completed_challenges_detail_item, new ArrayList<Winner>());
	}

	@Override
	protected ArrayList<Winner> fetchPage(long challengeId, int pageNumber)
	{
		// Called once for each page from 0 to the current page; the base class drops the trailing
		// "more" row of every page except the last.
		return ChallengesManager.getInstance(this).fetchWinnersForChallenge(challengeId, pageNumber);
	}

	@Override
	protected void startSynchronization(Challenge challenge, boolean reset, SyncHandler handler)
	{
		// With reset true the base class, on success, goes back to showing only page 0; with false
		// it has just moved one page further.
		ChallengesManager.getInstance(this).startWinnersSynchronizationInBackground(challenge, reset, handler);
	}
}
