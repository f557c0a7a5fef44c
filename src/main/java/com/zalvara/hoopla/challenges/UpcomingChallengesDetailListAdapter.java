/*
 * Shows one upcoming challenge as a header row followed by the rewards it offers. getCount adds
 * one row on top, position 0 is the header and position p shows reward p - 1. getView inflates
 * each type once and binds through the tagged holder. The header reads its challenge from the
 * first reward, so that reward feeds both the header and the first reward row.
 */
package com.zalvara.hoopla.challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvara.hoopla.R;
import com.zalvara.hoopla.datamodel.Challenge;
import com.zalvara.hoopla.datamodel.Reward;
import com.zalvara.hoopla.utils.BaseArrayAdapter;
import com.zalvara.hoopla.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class UpcomingChallengesDetailListAdapter extends BaseArrayAdapter<Reward>
{
	private LayoutInflater mInflater;
	
	public UpcomingChallengesDetailListAdapter (Context context, int resource, ArrayList<Reward> items)
	{		
		super(context, resource, items);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getViewTypeCount()
	{
		// Header, reward row and show-more button each need their own recycled layout.
		return 3;
	}	
	
	// one extra row for the header
	@Override
	public int getCount()
	{             
		// With 4 rewards this returns 5; with none it returns 0, so an empty list shows no header.
		int realCount = super.getCount();
		return realCount>0? realCount+1 : 0;        
	}	
	
	@Override
	public int getItemViewType(int position)
	{
		
		// Every row after the header is offset by one into the reward list.
		if (position == 0 ) return TYPE_HEADER;
		else if ( ChallengesManager.isShowMoreObject(getItem(position -1) )) return TYPE_SHOW_MORE;	
		return TYPE_NORMAL;	
	}		
			
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{	
		
		ItemViewHolder itemHolder;
		HeaderViewHolder headerHolder;
		int type = getItemViewType(position);
		if( convertView == null )
		{
			
			switch (type)
			{
				case TYPE_NORMAL:
					itemHolder = new ItemViewHolder();
					convertView = mInflater.inflate(R.layout.upcoming_challenge_detail_item, null);					
					itemHolder.rewardImageView = (ImageView)convertView.findViewById(R.id.rewardImageView);
					itemHolder.rewardRankTextView = (TextView)convertView.findViewById(R.id.rewardRankTextView);
					itemHolder.rewardDescriptionTextView = (TextView)convertView.findViewById(R.id.rewardDescriptionTextView);					
					convertView.setTag( itemHolder );
					break;
				case TYPE_SHOW_MORE:
					// Show-more rows get no holder and are returned as inflated.
					convertView = mInflater.inflate(R.layout.button_more, null);
					break;
				case TYPE_HEADER:
					headerHolder = new HeaderViewHolder();
					convertView = mInflater.inflate(R.layout.upcoming_challenges_detail_header, null);	
					headerHolder.challengeNameTextView =  (TextView)convertView.findViewById(R.id.challengeNameTextView);
					headerHolder.daysToGoTextView =  (TextView)convertView.findViewById(R.id.daysToGoTextView);
					headerHolder.daysNumberTextView =  (TextView)convertView.findViewById(R.id.daysNumberTextView);
					headerHolder.rulesTextView =  (TextView)convertView.findViewById(R.id.rulesTextView);	
					headerHolder.challengeImageView =  (ImageView)convertView.findViewById(R.id.challengeImageView);			
					convertView.setTag( headerHolder );
					break;
			}			
		}
		
		 
		if( type == TYPE_NORMAL )
		{
			ItemViewHolder hitem = (ItemViewHolder) convertView.getTag();
			
			fillUpcomingChallengeItemCell(position, hitem);
		}
		else if( type == TYPE_HEADER )
		{
			HeaderViewHolder hitem = (HeaderViewHolder) convertView.getTag();
			fillUpcomingChallengeHeaderCell(position, hitem);
		}
		
		return convertView;
    }		
	
	/**
	 * getItem(position) at the header's position 0 is the first reward, whose challenge supplies
	 * name, rules, image and start date. The count is Utils.getDaysDifferenceFromDate(startDate,
	 * now), and anything below 2, including 0 and 1, picks day_to_go.
	 */
	private void fillUpcomingChallengeHeaderCell(int position, HeaderViewHolder holder)
	{		
		Reward reward = this.getItem(position);			
		Challenge challenge = reward.getChallenge();		
		int days = Utils.getDaysDifferenceFromDate(challenge.getStartDate(), new Date());		
		
		holder.challengeNameTextView.setText(challenge.getName());
		holder.daysNumberTextView.setText(String.valueOf(days));		
		holder.rulesTextView.setText(challenge.getRules());	
		loadCachedImage(challenge.getAvatarUrl(), holder.challengeImageView, false, R.drawable.default_image);			
		
		if(days < 2)
		{
			holder.daysToGoTextView.setText(R.string.day_to_go);
		}
		else
		{
			holder.daysToGoTextView.setText(R.string.days_to_go);
		}		
				
	}
	
	/**
	 * Rank, name and image are all set on every bind, so a recycled reward row needs no reset
	 * step.
	 */
	private void fillUpcomingChallengeItemCell(int position, ItemViewHolder holder)
	{		
		Reward reward = this.getItem(position - 1);			
		
		holder.rewardRankTextView.setText(reward.getRank());	
		holder.rewardDescriptionTextView.setText(reward.getName());	
		loadCachedImage(reward.getAvatarUrl(), holder.rewardImageView, false, R.drawable.default_pic);
	}	
	
	public static class HeaderViewHolder
	{	
		public TextView challengeNameTextView;
		
		public TextView daysToGoTextView;
		
		public ImageView challengeImageView;
		
		public TextView daysNumberTextView;
		
		public TextView rulesTextView;			
	}
	
	public static class ItemViewHolder
	{	
		public ImageView rewardImageView;
		
		public TextView rewardRankTextView;

		public TextView rewardDescriptionTextView;	
		
	}
	
}
