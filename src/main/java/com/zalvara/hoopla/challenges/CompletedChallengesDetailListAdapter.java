/*
 * Lists the winners of one finished challenge under a header row that describes the challenge.
 * getCount adds one row on top of the winners, getItemViewType maps position 0 to the header and
 * every later position p to winner p - 1, and getView inflates a layout per type on first use and
 * then binds through the holder kept in the view's tag. The header reads its challenge from the
 * first winner, so that winner feeds both the header and the first ranked row. Winner rows are
 * reset by cleanItemCell before fillCompletedChallengeItemCell highlights rows owned by the
 * logged-in user or by one of the user's teams.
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
import com.zalvara.hoopla.datamodel.User;
import com.zalvara.hoopla.datamodel.UserTeam;
import com.zalvara.hoopla.datamodel.Winner;
import com.zalvara.hoopla.utils.BaseArrayAdapter;
import com.zalvara.hoopla.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CompletedChallengesDetailListAdapter extends BaseArrayAdapter<Winner>
{
	/**
	 * Read once, after the superclass constructor has set the context; every highlight check in
	 * fillCompletedChallengeItemCell compares against this one user object.
	 */
	User user = UserManager.getInstance(getContext()).getLoggedUser();
	private LayoutInflater mInflater;
	/**
	 * Contestant type value that makes highlighting match the user's team ids instead of the
	 * user's own id.
	 */
	public static final String CHALLENGES_TEAM = "Team";
	
	public CompletedChallengesDetailListAdapter (Context context, int resource, ArrayList<Winner> items){
		super(context, resource, items);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getViewTypeCount() {
		// Header, winner row and show-more button each need their own layout, so a recycled view
		// is only handed back to a row of the same type.
		return 3;
	}	
	
	// one extra row for the header
	@Override
	public int getCount() {             
		// With 3 winners this returns 4: the header plus positions 1 to 3 for winners 0 to 2. An
		// empty list returns 0, so no header appears without winners.
		int realCount = super.getCount();
		return realCount>0? realCount+1 : 0;        
	}	
	
	@Override
	public int getItemViewType(int position) {
		
		// Rows after the header are shifted by one into the winner list, which is why the
		// show-more test reads item position - 1.
		if (position == 0 ) return TYPE_HEADER;
		else if ( ChallengesManager.isShowMoreObject(getItem(position -1) )) return TYPE_SHOW_MORE;	
		return TYPE_NORMAL;	
	}	
			
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		
		ItemViewHolder itemHolder;
		HeaderViewHolder headerHolder;
		int type = getItemViewType(position);
		// Views are built only when nothing is offered for reuse; a reused view already carries
		// the holder of its type in its tag.
		if( convertView == null ) {
			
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
				case TYPE_SHOW_MORE:
					// The show-more row gets no holder and no binding below; it is returned as
					// inflated.
					convertView = mInflater.inflate(R.layout.button_more, null);
					break;
				case TYPE_HEADER:
					headerHolder = new HeaderViewHolder();
					convertView = mInflater.inflate(R.layout.completed_challenges_detail_header, null);
					headerHolder.challengeImageView =  (ImageView)convertView.findViewById(R.id.challengeImageView);
					headerHolder.rewardImageView =  (ImageView)convertView.findViewById(R.id.rewardImageView);	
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
			
			// A recycled row may still carry another winner's highlight, so colours, typeface,
			// mask and texts go back to defaults before filling.
			cleanItemCell(hitem);
			
			fillCompletedChallengeItemCell(position, hitem);
		}
		else if( type == TYPE_HEADER )
		{
			HeaderViewHolder hitem = (HeaderViewHolder) convertView.getTag();
			fillCompletedChallengeHeaderCell(position, hitem);
		}
		
		return convertView;
    }	

	public static class HeaderViewHolder{
		
		public ImageView challengeImageView;

		public ImageView rewardImageView;

		public TextView challengeNameTextView;

		public TextView daysLeftTextView;

		public TextView daysNumberTextView;

		public TextView rulesTextView;
		}
	
	public static class ItemViewHolder{
		
		public  RelativeLayout playerDataLayout;
		
		public ImageView playerAvatar;

		public ImageView avatarMask;

		public TextView playerName;

		public TextView playerValueTextView;

		public TextView positionTextView;

		public TextView ordinalTextView;
	}
		
	/**
	 * Restores the unhighlighted look: white background, plain mask, orange rank and value, dark
	 * grey plain name and empty texts. The ordinal view stays empty because the fill step does not
	 * set it.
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
	 * Binds winner position - 1. For team challenges the winner's owner id is compared with each
	 * of the user's team ids, stopping at the first match; otherwise it is compared with the
	 * user's own id. Either match gives a green background, a highlighted mask and a dark grey
	 * bold name. Texts and avatar are set whether or not the row matched.
	 */
	private void fillCompletedChallengeItemCell(int position, ItemViewHolder holder)
	{				
		Winner currentWinner = this.getItem(position -1);
		Long myOwnerId = user.getId();
		
		// highlight the row if it belongs to one of the user's teams or to the user
		if(currentWinner.getChallenge().getContestentType().equals(CHALLENGES_TEAM))
		{
			List<UserTeam> teams = user.getTeams();
			
			for (int i = 0; i < teams.size(); i++)
			{				
				if (teams.get(i).getTeamId().equals(currentWinner.getOwnerId()))
				{
					holder.playerDataLayout.setBackgroundColor(getContext().getResources().getColor(R.color.green));
					holder.avatarMask.setBackgroundResource(R.drawable.avatar_mask_highlighted);
					holder.positionTextView.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
					holder.ordinalTextView.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
					holder.playerName.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
					holder.playerName.setTypeface(Typeface.DEFAULT_BOLD);
					holder.playerValueTextView.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
					break;
				}
			}				
		}
		else if(currentWinner.getOwnerId().equals(myOwnerId))
		{	
			holder.playerDataLayout.setBackgroundColor(getContext().getResources().getColor(R.color.green));
			holder.avatarMask.setBackgroundResource(R.drawable.avatar_mask_highlighted);
			holder.positionTextView.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
			holder.ordinalTextView.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
			holder.playerName.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
			holder.playerName.setTypeface(Typeface.DEFAULT_BOLD);
			holder.playerValueTextView.setTextColor(getContext().getResources().getColor(R.color.dark_grey));
		}
			
		loadCachedImage(currentWinner.getOwnerAvatarURL(), holder.playerAvatar, true, R.drawable.default_pic);
		holder.playerName.setText(currentWinner.getOwnerName());
		holder.playerValueTextView.setText(currentWinner.getValue());
		holder.positionTextView.setText(currentWinner.getRank());
	}
	
	/**
	 * Position 0 resolves to the first winner, whose challenge supplies name, end date, image and
	 * rules. The reward image comes from the first entry of that challenge's own winner list, so
	 * that list must not be empty.
	 */
	private void fillCompletedChallengeHeaderCell(int position, HeaderViewHolder holder)
	{		
		Winner currentWinner = this.getItem(position);
		
		Date now = new Date();
		int daysDiff = Utils.getDaysDifferenceFromDate(now, currentWinner.getChallenge().getEndDate());		
		
		holder.challengeNameTextView.setText(currentWinner.getChallenge().getName());
		holder.daysNumberTextView.setText(String.valueOf(daysDiff));
		
		loadCachedImage(currentWinner.getChallenge().getAvatarUrl(), holder.challengeImageView, false, R.drawable.default_image);
		loadCachedImage(currentWinner.getChallenge().getWinners().get(0).getRewardAvatarUrl(), holder.rewardImageView, false, R.drawable.default_image);
		holder.rulesTextView.setText(currentWinner.getChallenge().getRules());
		
		// Values below 2 take the singular string: a difference of 1, or of 0, shows day_ago,
		// while 5 shows days_ago.
		if(daysDiff < 2)
		{
			holder.daysLeftTextView.setText(R.string.day_ago);
		}
		else
		{
			holder.daysLeftTextView.setText(R.string.days_ago);
		}	
	}	
	
}
