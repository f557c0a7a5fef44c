/*
 * Draws the detail list of an active challenge from the ranks the detail activity loads. The list
 * starts with a header built from the first rank's challenge (name, days left, rules, image), then
 * has one row per rank. A "more" row appears where a rank item is the marker ChallengesManager
 * recognises. Rows owned by the signed-in user, or in a team challenge by one of their teams, are
 * highlighted. Highlighting only changes colours, so each reused row is first put back to the
 * plain look and then filled.
 */
package com.zalvara.hoopla.challenges;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvara.hoopla.R;
import com.zalvara.hoopla.UserManager;
import com.zalvara.hoopla.datamodel.Challenge;
import com.zalvara.hoopla.datamodel.Rank;
import com.zalvara.hoopla.datamodel.User;
import com.zalvara.hoopla.datamodel.UserTeam;
import com.zalvara.hoopla.utils.BaseArrayAdapter;
import com.zalvara.hoopla.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter for an active challenge's detail list, where position 0 is a header and every later
 * position p shows the rank at p - 1.
 */
public class ActiveChallengesDetailListAdapter extends BaseArrayAdapter<Rank>
{
	/**
	 * Read once, when the adapter is built (after the superclass constructor, so getContext() is
	 * already set); a user stored later is not seen by this adapter.
	 */
	User user = UserManager.getInstance(getContext()).getLoggedUser();
	private LayoutInflater mInflater;
	/**
	 * Contestant type whose ranks are owned by teams; it is compared with the challenge's type
	 * using equals, so the case must match.
	 */
	public static final String CHALLENGES_TEAM = "Team";
	
	public ActiveChallengesDetailListAdapter (Context context, int resource, ArrayList<Rank> items)
	{
		super(context, resource, items);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getViewTypeCount()
	{
		// Header, normal and "more" rows. ListView keeps one recycling pool per type, so a
		// convertView passed to getView always has the same type as its position.
		return 3;
	}	
	
	// one extra row for the header
	@Override
	public int getCount()
	{             
		int realCount = super.getCount();
		// Example: 20 ranks give 21 rows, while no ranks give 0 rows, so no header is drawn over
		// an empty list.
		return realCount>0? realCount+1 : 0;        
	}	
	
	@Override
	public int getItemViewType(int position)
	{
		// Any position other than 0 checks the item one before it, so position 5 checks item 4 for
		// the "more" marker.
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
		
		// Views are built only when ListView has none to reuse; the findViewById lookups run once
		// per view and are kept as its tag.
		if( convertView == null )
		{
			switch (type)
			{
				case TYPE_NORMAL:
					itemHolder = new ItemViewHolder();
					convertView = mInflater.inflate(R.layout.completed_challenges_detail_item, null);					
					itemHolder.playerDataLayout = (RelativeLayout)convertView.findViewById(R.id.playerData);
					itemHolder.playerAvatar = (ImageView)convertView.findViewById(R.id.avatarImageView);
					itemHolder.avatarMask = (ImageView)convertView.findViewById(R.id.avatarMask);
					itemHolder.playerName = (TextView)convertView.findViewById(R.id.playerNameTextView);
					itemHolder.playerValueTextView = (TextView)convertView.findViewById(R.id.playerStatTextView);
					itemHolder.positionTextView = (TextView)convertView.findViewById(R.id.rankPositionTextView);
					itemHolder.ordinalTextView = (TextView)convertView.findViewById(R.id.rankOrdinalTextView);
					convertView.setTag( itemHolder );
					break;
				// The "more" row gets no tag and is never filled; its click reaches the activity's
				// showMore through the layout's onClick.
				case TYPE_SHOW_MORE:
					convertView = mInflater.inflate(R.layout.button_more, null);
					break;
				case TYPE_HEADER:
					headerHolder = new HeaderViewHolder();
					convertView = mInflater.inflate(R.layout.active_challenges_detail_header, null);
					headerHolder.challengeImageView =  (ImageView)convertView.findViewById(R.id.challengeImageView);
					headerHolder.challengeNameTextView =  (TextView)convertView.findViewById(R.id.challengeNameTextView);	
					headerHolder.daysLeftTextView =  (TextView)convertView.findViewById(R.id.daysLeftTextView);	
					headerHolder.daysNumberTextView =  (TextView)convertView.findViewById(R.id.daysNumberTextView);	
					headerHolder.rulesTextView =  (TextView)convertView.findViewById(R.id.rulesTextView);		
					convertView.setTag( headerHolder );
					break;
			}			
		}
		 
		if( type == TYPE_NORMAL )
		{
			ItemViewHolder hitem = (ItemViewHolder) convertView.getTag();
			
			// A recycled row can still carry the highlight from the previous rank, so it is reset
			// to the plain look before it is filled.
			cleanItemCell(hitem);
			
			// Gets the list position, not the rank index; the fill method subtracts the header row
			// itself.
			fillActiveChallengeItemCell(position, hitem);
		}
		else if( type == TYPE_HEADER )
		{
			HeaderViewHolder hitem = (HeaderViewHolder) convertView.getTag();
			fillActiveChallengeHeaderCell(position, hitem);
		}
		
		return convertView;
    }	

	/**
	 * Keeps the header's views so a reused header is refilled without new lookups.
	 */
	public static class HeaderViewHolder
	{
		public ImageView challengeImageView;

		public TextView challengeNameTextView;

		public TextView daysLeftTextView;

		public TextView daysNumberTextView;

		public TextView rulesTextView;
	}
	
	public static class ItemViewHolder
	{
		public RelativeLayout playerDataLayout;
		
		public ImageView playerAvatar;

		public ImageView avatarMask;

		public TextView playerName;

		public TextView playerValueTextView;

		public TextView positionTextView;

		public TextView ordinalTextView;
	}
		
	/**
	 * Undoes every change highlightItemCell makes (background, mask, colours, bold name) and
	 * empties the texts, so a row that showed the user's rank does not stay green when it is
	 * reused for another rank.
	 */
	private void cleanItemCell(ItemViewHolder holder)
	{
		holder.playerDataLayout.setBackgroundColor(getContext().getResources().getColor(R.color.white));
		holder.avatarMask.setBackgroundResource(R.drawable.avatar_mask);
		holder.positionTextView.setTextColor(getContext().getResources().getColor(R.color.orange));
		holder.positionTextView.setText("");
		holder.ordinalTextView.setTextColor(getContext().getResources().getColor(R.color.orange));
		holder.ordinalTextView.setText("");
		holder.playerName.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
		holder.playerName.setTypeface(Typeface.DEFAULT);
		holder.playerName.setText("");
		holder.playerValueTextView.setTextColor(getContext().getResources().getColor(R.color.orange));
		holder.playerValueTextView.setText("");
	}
	
	/**
	 * Changes only colours, the mask and the name's weight. The caller sets the texts afterwards,
	 * so calling this before filling loses nothing.
	 */
	private void highlightItemCell(ItemViewHolder holder)
	{
		holder.playerDataLayout.setBackgroundColor(getContext().getResources().getColor(R.color.green));
		holder.avatarMask.setBackgroundResource(R.drawable.avatar_mask_highlighted);
		holder.positionTextView.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
		holder.ordinalTextView.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
		holder.playerName.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
		holder.playerName.setTypeface(Typeface.DEFAULT_BOLD);
		holder.playerValueTextView.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
	}
	
	private void fillActiveChallengeItemCell(int position, ItemViewHolder holder)
	{				
		// Row 1 shows rank 0, row 2 shows rank 1, and so on.
		Rank currentRank = this.getItem(position -1);
		
		// highlight the row if it belongs to one of the user's teams or to the user
		if(currentRank.getChallenge().getContestentType().equals(CHALLENGES_TEAM))
		{
			// Example: if the user's teams have ids 7 and 9, a rank owned by 9 is highlighted and
			// the loop stops. A user with no teams leaves every team row plain.
			List<UserTeam> teams = user.getTeams();
			
			for (int i = 0; i < teams.size(); i++)
			{				
				if (teams.get(i).getTeamId().equals(currentRank.getOwnerId()))
				{
					highlightItemCell(holder);
					break;
				}
			}				
		}
		else if(currentRank.getOwnerId().equals(user.getId()))
		{	
			// In a challenge that is not a team challenge, the owner id is compared with the
			// user's own id; both are Long and equals compares them by value.
			highlightItemCell(holder);
		}
		
		loadCachedImage(currentRank.getOwnerAvatarURL(), holder.playerAvatar, true, R.drawable.default_pic);
		holder.playerName.setText(currentRank.getOwnerName());
		holder.playerValueTextView.setText(currentRank.getValue());
		// Ranks are stored without their suffix ("3"), so the ordinal is added back from the place.
		holder.positionTextView.setText(currentRank.getRank());
		holder.ordinalTextView.setText(Utils.getOrdinalNumber(currentRank.getRankPosition()));
	}
	
	private void fillActiveChallengeHeaderCell(int position, HeaderViewHolder holder)
	{		
		// The header reads the item at its own position, 0, which is the first rank, and takes the
		// challenge data from it.
		Challenge challenge = this.getItem(position).getChallenge();
		
		// The days are counted from now to the end date.
		int days = Utils.getDaysDifferenceFromDate(challenge.getEndDate(), new Date());		
		
		holder.challengeNameTextView.setText(challenge.getName());
		holder.daysNumberTextView.setText(String.valueOf(days));
		holder.rulesTextView.setText(challenge.getRules());
		loadCachedImage(challenge.getAvatarUrl(), holder.challengeImageView, false, R.drawable.default_image);
		
		// Example: an end date one day away shows "1" with the singular day_left string; a count
		// of 0, 2 or below zero takes the plural string.
		if(days == 1)
		{
			holder.daysLeftTextView.setText(R.string.day_left);
		}
		else
		{
			holder.daysLeftTextView.setText(R.string.days_left);
		}	
	}	
	
}
