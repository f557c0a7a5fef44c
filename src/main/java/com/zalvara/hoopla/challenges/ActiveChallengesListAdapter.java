package com.zalvara.hoopla.challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvara.hoopla.R;
import com.zalvara.hoopla.datamodel.Challenge;
import com.zalvara.hoopla.datamodel.RankSummary;
import com.zalvara.hoopla.utils.BaseArrayAdapter;
import com.zalvara.hoopla.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter for the list of active challenges: one row per challenge with the days left, the
 * leader's avatar and the signed-in user's place and points to first place, plus an optional
 * "more" row.
 */
public class ActiveChallengesListAdapter extends BaseArrayAdapter<Challenge>
{
	/**
	 * index, top and the current status are only stored and returned; nothing in this class reads
	 * them.
	 */
	private int index;
    private int top;
    private int CurrentStatus = 0;
    private LayoutInflater mInflater;
	
	public ActiveChallengesListAdapter (Context context, int resource, ArrayList<Challenge> items)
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
		// Normal and "more" rows only; this list has no header, so positions map straight to
		// items.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position)
	{		
		if ( ChallengesManager.isShowMoreObject(getItem(position)) ) return TYPE_SHOW_MORE;	
		return TYPE_NORMAL;	
	}		
			
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{	
		ViewHolder holder;
		int type = getItemViewType(position);
		
		// Recycled views come back with the same type, so the tag is always a ViewHolder.
		if( convertView == null )
		{
			holder = new ViewHolder();
			
			switch (type)
			{
				case TYPE_NORMAL:
					convertView = mInflater.inflate(R.layout.active_challenge_item, null);
					holder.challengeNameTextView = (TextView)convertView.findViewById(R.id.challengeNameTextView);
					holder.daysNumberTextView = (TextView)convertView.findViewById(R.id.daysNumberTextView);
					holder.daysToGoTextView = (TextView)convertView.findViewById(R.id.daysToGoTextView);
					holder.firstPlayerAvatar = (ImageView)convertView.findViewById(R.id.firstPlayerAvatar);
					holder.playerInfoLayout = (RelativeLayout)convertView.findViewById(R.id.playerInfoLayout);
					holder.positionTextView = (TextView)convertView.findViewById(R.id.positionTextView);
					holder.ordinalTextView = (TextView)convertView.findViewById(R.id.ordinalTextView);
					holder.pointsTextView = (TextView)convertView.findViewById(R.id.pointsTextView);
					break;
				case TYPE_SHOW_MORE:
					convertView = mInflater.inflate(R.layout.button_more, null);
					break;
			}
			
			// The "more" row also gets an empty holder; its fields are only used for type 0.
			convertView.setTag( holder );
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		if( type == TYPE_NORMAL )
		{
			fillChallengeCell(holder, this.getItem(position));
		}
		  
		return convertView;
    }
	
	private void fillChallengeCell(ViewHolder holder, Challenge challenge)
	{
		List<RankSummary> ranks = challenge.getRanksSummary();
		
		holder.challengeNameTextView.setText(challenge.getName());
		
		// The days are counted from now to the end date, as in the active detail header.
		int days = Utils.getDaysDifferenceFromDate(challenge.getEndDate(), new Date());
		holder.daysNumberTextView.setText(String.valueOf(days));
		
		// Only exactly 1 takes the singular wording.
		if(days == 1)
		{
			holder.daysToGoTextView.setText(R.string.day_to_go);
		}
		else
		{
			holder.daysToGoTextView.setText(R.string.days_to_go);
		}
		
		// The rank summary starts with the overall leader, so its first entry gives the avatar.
		String leaderAvatarURL = ranks.isEmpty() ? null : ranks.get(0).getOwnerAvatarURL();
		loadCachedImage(leaderAvatarURL, holder.firstPlayerAvatar, false, R.drawable.default_pic);
		
		// The user's place is shown only when the summary holds their row (or their team's); a
		// recycled row is emptied otherwise.
		ChallengesManager manager = ChallengesManager.getInstance(getContext());
		Long userRank = manager.getLoggedUserRankPosition(challenge.getContestentType(), ranks);
		Long pointsToFirst = manager.getPointsToFirstPlayer(challenge.getContestentType(), ranks);
		
		if(userRank != null)
		{
			holder.playerInfoLayout.setVisibility(View.VISIBLE);
			holder.positionTextView.setText(String.valueOf(userRank));
			holder.ordinalTextView.setText(Utils.getOrdinalNumber(userRank));
			// Points can be missing even when the place is known. The field is then emptied rather
			// than left over from a recycled row.
			holder.pointsTextView.setText(pointsToFirst == null ? "" : String.valueOf(pointsToFirst));
		}
		else
		{
			// INVISIBLE keeps the space the block takes, so rows keep the same height whether or
			// not the place is shown.
			holder.playerInfoLayout.setVisibility(View.INVISIBLE);
			holder.positionTextView.setText("");
			holder.ordinalTextView.setText("");
			holder.pointsTextView.setText("");
		}
	}
	
	public static class ViewHolder
	{	
		public TextView challengeNameTextView;
		
		public TextView daysNumberTextView;
		
		public TextView daysToGoTextView;
		
		public ImageView firstPlayerAvatar;
		
		public RelativeLayout playerInfoLayout;
		
		public TextView positionTextView;

		public TextView ordinalTextView;
		
		public TextView pointsTextView;
	}
	
}
