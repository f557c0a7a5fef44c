/*
 * Renders one leaderboard's ranking. Each Rank becomes either a normal row with avatar, name, stat
 * value and position, or a single 'show more' button row when LeaderboardsManager recognizes it as
 * the placeholder. getView inflates a layout per row type and caches the child views in a
 * ViewHolder tag. For normal rows it then resets, fills and highlights, always in that order.
 * Highlighting compares the rank's owner with the logged-in user from UserManager, or with that
 * user's teams when the leaderboard is not a player leaderboard.
 */
package com.zalvara.hoopla.leaderboards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvara.hoopla.R;
import com.zalvara.hoopla.UserManager;
import com.zalvara.hoopla.datamodel.Rank;
import com.zalvara.hoopla.datamodel.User;
import com.zalvara.hoopla.datamodel.UserTeam;
import com.zalvara.hoopla.utils.BaseArrayAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardDetailListAdapter extends BaseArrayAdapter<Rank> {

	private LayoutInflater mInflater;

	ImageLoader imageLoader;
	DisplayImageOptions imageLoaderOptions;

	public LeaderboardDetailListAdapter(Context context, int textViewResourceId, ArrayList<Rank> items) {
		super(context, textViewResourceId, items);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}



	@Override
	public int getViewTypeCount() {
		// Two layouts, so the list recycles a convertView only into a row of the same type;
		// getView relies on this when it casts the tag and uses the holder's views.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return LeaderboardsManager
				.isShowMoreObject(getItem(position)) ? TYPE_SHOW_MORE : TYPE_NORMAL;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final int type = getItemViewType(position);

		ViewHolder holder;

		if (convertView == null) {
			// If it's not recycled, initialize some attributes
			holder = new ViewHolder();
			switch (type) {
				case TYPE_NORMAL:
					convertView = mInflater.inflate(R.layout.leaderboards_detail_item, null);

					holder.avatarImageView = (ImageView) convertView.findViewById(R.id.avatarImageView);
					holder.playerNameTextView = (TextView) convertView.findViewById(R.id.playerNameTextView);
					holder.playerStatTextView = (TextView) convertView.findViewById(R.id.playerStatTextView);
					holder.rankPositionTextView =  (TextView) convertView.findViewById(R.id.rankPositionTextView);
					holder.avatarMask = (ImageView) convertView.findViewById(R.id.avatarMask);
					break;
				case TYPE_SHOW_MORE:
					// The button row gets an empty holder whose fields stay null; that is fine
					// because only TYPE_NORMAL rows reach clearDataPlayer and the code after it.
					convertView = mInflater.inflate(R.layout.button_more, null);
					break;
			}

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access
			holder = (ViewHolder) convertView.getTag();
		}

		if (type == TYPE_NORMAL) {
			// A recycled row may still carry the green highlight from an earlier rank, so the
			// background is reset to white before setBackgroundColor decides again.
			convertView.setBackgroundResource(R.color.white);


			// Order matters: clearing first removes stale text and highlight colours, filling
			// comes next, and highlighting runs last so its mask and text colour override the
			// defaults.
			clearDataPlayer(holder);
			getDataPlayer(holder, position);
			setBackgroundColor(convertView, holder, getItem(position));

		}

		return convertView;
	}

	/**
	 * Puts a row back to its unhighlighted state before it is reused, the stat's text colour
	 * included.
	 */
	private void clearDataPlayer(ViewHolder holder) {
		holder.avatarImageView.setVisibility(View.INVISIBLE);
		holder.avatarMask.setBackgroundResource(R.drawable.avatar_mask);
		holder.playerNameTextView.setText("");
		holder.playerStatTextView.setText("");
		holder.playerStatTextView.setTextColor(getContext().getResources().getColor(R.color.orange));
		holder.rankPositionTextView.setText("");
	}

	private void getDataPlayer(ViewHolder holder, int position) {
		Rank currentRank = getItem(position);
		// Undoes the INVISIBLE set by clearDataPlayer just before; default_pic is passed along
		// with the avatar URL to the image load.
		holder.avatarImageView.setVisibility(View.VISIBLE);
		loadCachedImage(currentRank.getOwnerAvatarURL(), holder.avatarImageView, true,R.drawable.default_pic);
		holder.playerNameTextView.setText(currentRank.getOwnerName());
		holder.playerStatTextView.setText(currentRank.getValue());
		holder.rankPositionTextView.setText(currentRank.getRank());
	}

	private void setBackgroundColor(View view, ViewHolder holder
			, Rank currentRank) {
		// Player leaderboards match the logged user's own id; any other type matches against the
		// id of every team the user belongs to. For example, a user in teams 7 and 9 sees rows
		// owned by 7 or 9 highlighted.
		if (currentRank.getLeaderboard().getType().equals(LeaderboardsManager.PLAYER)){
			// A logged-in user is a precondition here, since getLoggedUser's result is
			// dereferenced without a check.
			User user = UserManager.getInstance(getContext()).getLoggedUser();
			if (user.getId().equals(currentRank.getOwnerId())){
				view.setBackgroundResource(R.color.green);

				holder.avatarMask.setBackgroundResource(R.drawable.avatar_mask_highlighted);
				holder.playerStatTextView.setTextColor(getContext().getResources().getColor(R.color.dark_grey));

			}
		}else {
			List<UserTeam> teams = UserManager.getInstance(getContext()).getLoggedUser().getTeams();
			// The loop does not stop at the first match; a later match just reapplies the same
			// highlight.
			for (int i = 0; i < teams.size(); i++){
				if (teams.get(i).getTeamId().equals(currentRank.getOwnerId())){
					view.setBackgroundResource(R.color.green);

					holder.avatarMask.setBackgroundResource(R.drawable.avatar_mask_highlighted);
					holder.playerStatTextView.setTextColor(getContext().getResources().getColor(R.color.dark_grey));

				}
			}
		}


	}



	/**
	 * Holds the child views found once at inflation, so rebinding a recycled row needs no
	 * findViewById calls.
	 */
	public static class ViewHolder {
		public ImageView avatarImageView;
		public ImageView avatarMask;
		public TextView playerNameTextView;
		public TextView playerStatTextView;
		public TextView rankPositionTextView;
	}
}
