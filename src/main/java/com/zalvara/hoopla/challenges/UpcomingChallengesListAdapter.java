/*
 * Lists upcoming challenges, one row per challenge plus show-more rows, each giving the challenge
 * name, rules and a day count until its start. getItemViewType maps positions straight onto items.
 * getView inflates a row once, stores its views in a ViewHolder tag and rebinds from the challenge
 * at that position.
 */
package com.zalvara.hoopla.challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvara.hoopla.R;
import com.zalvara.hoopla.datamodel.Challenge;
import com.zalvara.hoopla.utils.BaseArrayAdapter;
import com.zalvara.hoopla.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class UpcomingChallengesListAdapter extends BaseArrayAdapter<Challenge>
{
	private int index;
    private int top;
    private int CurrentStatus = 0;
    private LayoutInflater mInflater;
	
	public UpcomingChallengesListAdapter (Context context, int resource, ArrayList<Challenge> items)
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
		// No header here, so only challenge and show-more layouts are recycled.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) 
	{		
		// Positions map straight onto items because this list has no header row.
		if ( ChallengesManager.isShowMoreObject(getItem(position)) ) return TYPE_SHOW_MORE;	
		return TYPE_NORMAL;	
	}		
			
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{	
		ViewHolder holder;
		int type = getItemViewType(position);
		
		if( convertView == null ) {
			
			// Show-more rows also get a holder, but its fields stay null and are read only for
			// challenge rows.
			holder = new ViewHolder();
			
			switch (type)
			{
				case TYPE_NORMAL:
					convertView = mInflater.inflate(R.layout.upcoming_challenges_item, null);					
					holder.challengeNameTextView = (TextView)convertView.findViewById(R.id.challengeNameTextView);
					holder.daysNumberTextView = (TextView)convertView.findViewById(R.id.daysNumberTextView);
					holder.rulesTextView = (TextView)convertView.findViewById(R.id.rulesTextView);
					holder.daysToGoTextView = (TextView)convertView.findViewById(R.id.daysToGoTextView);					
					break;
				case TYPE_SHOW_MORE:
					convertView = mInflater.inflate(R.layout.button_more, null);					
					break;
			}
			
			convertView.setTag( holder );
		} else{
			
			holder = (ViewHolder) convertView.getTag();
		}
		
		 
		if( type == TYPE_NORMAL )
		{
			holder.challengeNameTextView.setText(this.getItem(position).getName());
			// Same argument order as the detail header: start date first, then now.
			int days = Utils.getDaysDifferenceFromDate(this.getItem(position).getStartDate(), new Date());
			holder.daysNumberTextView.setText(String.valueOf(days));
			holder.rulesTextView.setText(this.getItem(position).getRules());			
									
			// Only exactly 1 takes the singular here: 0 and 5 both show days_to_go. A negative
			// count sets neither string, so the label keeps whatever the reused view last held.
			if(days == 1)
			{
				holder.daysToGoTextView.setText(R.string.day_to_go);
			}
			else if(days == 0 || days > 1)
			{
				holder.daysToGoTextView.setText(R.string.days_to_go);
			}			
		}
		  
		return convertView;
    }	
	
	public static class ViewHolder
	{	
		// item
		public TextView challengeNameTextView;
		
		public TextView daysToGoTextView;
		
		public TextView daysNumberTextView;
		
		public TextView rulesTextView;	
	}
	
}
