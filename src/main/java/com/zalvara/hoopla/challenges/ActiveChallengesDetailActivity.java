/*
 * Gives BaseChallengeDetailActivity what it needs for an active challenge: an adapter that draws
 * the header and rank rows, the stored ranks of one page, and the rank sync. Paging, merging and
 * retry stay in the base class.
 */
package com.zalvara.hoopla.challenges;

import com.zalvara.hoopla.R;
import com.zalvara.hoopla.datamodel.Challenge;
import com.zalvara.hoopla.datamodel.Rank;
import com.zalvara.hoopla.utils.BaseArrayAdapter;
import com.zalvara.hoopla.utils.SyncHandler;

import java.util.ArrayList;

/**
 * Detail of an active challenge: a header and its ranks, synced and paged through ChallengesManager.
 */
public class ActiveChallengesDetailActivity extends BaseChallengeDetailActivity<Rank>
{
	@Override
	protected BaseArrayAdapter<Rank> createAdapter()
	{
		return new ActiveChallengesDetailListAdapter(this, R.layout.completed_challenges_detail_item, new ArrayList<Rank>());
	}

	@Override
	protected ArrayList<Rank> fetchPage(long challengeId, int pageNumber)
	{
		// The base class calls this once for each page from 0 to its current page, and drops the
		// trailing "more" row of every page but the last.
		return ChallengesManager.getInstance(this).fetchRanksForChallenge(challengeId, pageNumber);
	}

	@Override
	protected void startSynchronization(Challenge challenge, boolean reset, SyncHandler handler)
	{
		ChallengesManager.getInstance(this).startRanksSynchronizationInBackground(challenge, reset, handler);
	}
}
