/*
 * Gives BaseChallengeDetailActivity what it needs for an upcoming challenge: an adapter that draws
 * the header and reward rows, the stored rewards of one page, and the reward sync. Paging, merging
 * and retry stay in the base class.
 */
package com.zalvara.hoopla.challenges;

import com.zalvara.hoopla.R;
import com.zalvara.hoopla.datamodel.Challenge;
import com.zalvara.hoopla.datamodel.Reward;
import com.zalvara.hoopla.utils.BaseArrayAdapter;
import com.zalvara.hoopla.utils.SyncHandler;

import java.util.ArrayList;

/**
 * Detail of an upcoming challenge: a header and its rewards, synced and paged through ChallengesManager.
 */
public class UpcomingChallengesDetailActivity extends BaseChallengeDetailActivity<Reward>
{
	@Override
	protected BaseArrayAdapter<Reward> createAdapter()
	{
		return new UpcomingChallengesDetailListAdapter(this, R.layout.upcoming_challenge_detail_item, new ArrayList<Reward>());
	}

	@Override
	protected ArrayList<Reward> fetchPage(long challengeId, int pageNumber)
	{
		// Called once for each page from 0 to the current page; the base class drops the trailing
		// "more" row of every page except the last.
		return ChallengesManager.getInstance(this).fetchRewardsForChallenge(challengeId, pageNumber);
	}

	@Override
	protected void startSynchronization(Challenge challenge, boolean reset, SyncHandler handler)
	{
		// With reset true the base class, on success, goes back to showing only page 0; with false
		// it has just moved one page further.
		ChallengesManager.getInstance(this).startRewardsSynchronizationInBackground(challenge, reset, handler);
	}
}
