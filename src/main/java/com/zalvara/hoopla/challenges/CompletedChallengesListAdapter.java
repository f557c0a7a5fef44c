/*
 * Renders finished challenges, one row per challenge plus show-more rows, and styles each row by
 * the place the logged-in user reached. getView inflates a row once, keeps its views in a
 * ViewHolder tag, resets it with cleanCell and then asks ChallengesManager for the user's rank in
 * that challenge's rank summary. A null rank leaves the reset look. Rank 1 switches to the winning
 * style through fillFirstPlayerCell, and any other rank goes to fillPlayerCell, which shows the
 * leader's avatar and the user's position.
 */
package com.zalvara.hoopla.challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvara.hoopla.R;
import com.zalvara.hoopla.UserManager;
import com.zalvara.hoopla.datamodel.Challenge;
import com.zalvara.hoopla.datamodel.RankSummary;
import com.zalvara.hoopla.leaderboards.LeaderboardsManager;
import com.zalvara.hoopla.utils.BaseArrayAdapter;
import com.zalvara.hoopla.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CompletedChallengesListAdapter extends BaseArrayAdapter<Challenge>
{
	private int index;
    private int top;
    private int CurrentStatus = 0;
    private LayoutInflater mInflater;
	
	public CompletedChallengesListAdapter (Context context, int resource, ArrayList<Challenge> items)
	{		
		super(context, resource, items);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getIndex() 
	{
		return index;
	}

	public void setIndex(int index) 
	{
		this.index = index;
	}

	public int getTop() 
	{
		return top;
	}

	public void setTop(int top) 
	{
		this.top = top;
	}

	public int getCurrentStatus() 
	{
		return CurrentStatus;
	}

	public void setCurrentStatus(int currentStatus) 
	{
		CurrentStatus = currentStatus;
	}

	@Override
	public int getViewTypeCount()
	{
		// Only two row kinds exist here, challenge and show-more, because this list has no header
		// row.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position)
	{		
		// Positions map straight onto items because there is no header; the show-more test here
		// goes through LeaderboardsManager.
		if ( LeaderboardsManager.isShowMoreObject(getItem(position))) return TYPE_SHOW_MORE;	
		return TYPE_NORMAL;	
	}		
			
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{	
		ViewHolder holder;
		int type = getItemViewType(position);
		if( convertView == null )
		{
			// A holder is created for show-more rows too, but its fields stay null; only challenge
			// rows read them.
			holder = new ViewHolder();
			
			switch (type)
			{
				case TYPE_NORMAL:					
					convertView = mInflater.inflate(R.layout.completed_challenges_item, null);
					holder.challengeNameTextView = (TextView)convertView.findViewById(R.id.challengeNameTextView);
					holder.completedTextView = (TextView)convertView.findViewById(R.id.completedTextView);
					holder.firstPositionTextView = (TextView)convertView.findViewById(R.id.firstPositionTextView);
					holder.firstPlayerAvatar = (ImageView)convertView.findViewById(R.id.firstPlayerAvatar);			
					holder.completedChallengeBg = (ImageView)convertView.findViewById(R.id.completeChallengeBg);	
					holder.positionTextView = (TextView)convertView.findViewById(R.id.positionTextView);
					holder.ordinalTextView = (TextView)convertView.findViewById(R.id.ordinalTextView);
					holder.playerInfoLayout = (RelativeLayout)convertView.findViewById(R.id.playerInfoLayout);
					holder.youWonLayout = (RelativeLayout)convertView.findViewById(R.id.youWonLayout);									
					break;
				case TYPE_SHOW_MORE:
					convertView = mInflater.inflate(R.layout.button_more, null);					
					break;
			}
			
			convertView.setTag( holder );
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		 
		if( type == TYPE_NORMAL )
		{

			Challenge challenge = this.getItem(position);		
			
			// A recycled row may still show another challenge's winning style, so cleanCell runs
			// first. It also sets the name, which lets unranked rows still show it.
			cleanCell(holder, challenge);
			// When this is null, neither fill method runs and the row keeps the look cleanCell
			// gave it.
			Long userRank = ChallengesManager.getInstance(getContext()).getLoggedUserRankPosition(challenge.getContestentType(), challenge.getRanksSummary());
									
			//check if user is ranked
			if(userRank != null)
			{				
				//check if user is ranked first
				if(userRank.intValue() == 1)
				{
					fillFirstPlayerCell(holder, challenge);					
				}
				//if not first, fill regular cell
				else
				{
					fillPlayerCell(holder, challenge, userRank);
				}		
			}
		}
		  
		return convertView;
    }		
	
	/**
	 * Default look for a challenge row: completed background, player info shown, you-won panel
	 * hidden, white name, light completed text, orange first-position label, and the default
	 * avatar in place of any earlier image.
	 */
	private void cleanCell(ViewHolder holder, Challenge challenge)
	{		
		holder.completedChallengeBg.setBackgroundResource(R.drawable.completed_challenge_bg);	
		holder.playerInfoLayout.setVisibility(View.VISIBLE);
		holder.challengeNameTextView.setText(challenge.getName());
		holder.youWonLayout.setVisibility(View.INVISIBLE);
		holder.challengeNameTextView.setTextColor(getContext().getResources().getColor(R.color.white));
		holder.firstPlayerAvatar.setImageResource(R.drawable.default_pic);
		holder.completedTextView.setTextColor(getContext().getResources().getColor(R.color.light_white));
		holder.firstPositionTextView.setTextColor(getContext().getResources().getColor(R.color.orange));
	}
	
	/**
	 * Winning style: dark green texts, the winning background, and the you-won panel instead of
	 * the player info. The avatar comes from the first rank entry when its owner id equals the
	 * logged-in user's id; otherwise it comes from the entry ChallengesManager returns for the
	 * user under the challenge's contestant type. The rank list must not be empty.
	 */
	private void fillFirstPlayerCell(ViewHolder holder, Challenge challenge)
	{
		List<RankSummary> ranks = challenge.getRanksSummary();
		Long myOwnerId = UserManager.getInstance(getContext()).getLoggedUser().getId();		
		
		holder.completedChallengeBg.setBackgroundResource(R.drawable.winning_challenges_bg);			
		holder.playerInfoLayout.setVisibility(View.INVISIBLE);
		holder.challengeNameTextView.setText(challenge.getName());
		holder.youWonLayout.setVisibility(View.VISIBLE);			
		
		holder.challengeNameTextView.setTextColor(getContext().getResources().getColor(R.color.dark_green));
		holder.completedTextView.setTextColor(getContext().getResources().getColor(R.color.dark_green));
		holder.firstPositionTextView.setTextColor(getContext().getResources().getColor(R.color.dark_green));			
		
		if (ranks.get(0).getOwnerId().equals(myOwnerId))	
		{				
			loadCachedImage(ranks.get(0).getOwnerAvatarURL(), holder.firstPlayerAvatar, false, R.drawable.default_pic);
		}
		else
		{	
			RankSummary userRankSummary = ChallengesManager.getInstance(getContext()).getLoggedUserRank(challenge.getContestentType(), ranks);					
			loadCachedImage(userRankSummary.getOwnerAvatarURL(), holder.firstPlayerAvatar, false, R.drawable.default_pic);			
		}
	}
	
	/**
	 * The avatar is the first rank entry's, but the position texts show the user's own rank. For
	 * rank 3, positionTextView reads 3 and ordinalTextView gets Utils.getOrdinalNumber(3).
	 */
	private void fillPlayerCell(ViewHolder holder, Challenge challenge, Long userRank)
	{
		List<RankSummary> ranks = challenge.getRanksSummary();
		
		loadCachedImage(ranks.get(0).getOwnerAvatarURL(), holder.firstPlayerAvatar, false, R.drawable.default_pic);
		holder.challengeNameTextView.setText(challenge.getName());	
		holder.positionTextView.setText(String.valueOf(userRank));	
		holder.ordinalTextView.setText(Utils.getOrdinalNumber(userRank));
	}
	
	/**
	 * Cached child views of a challenge row; for show-more rows every field stays null.
	 */
	public static class ViewHolder
	{	
		public TextView challengeNameTextView;
		
		public TextView completedTextView;
		
		public TextView firstPositionTextView;
		
		public ImageView firstPlayerAvatar;	
		
		public ImageView completedChallengeBg;	
		
		public TextView positionTextView;

		public TextView ordinalTextView;

		public RelativeLayout playerInfoLayout;

		public RelativeLayout youWonLayout;
	}
	
}
