/*
 * Binds a list of leaderboards to list rows, each showing the board's name plus avatars and rank
 * labels for up to six leading entries, and a separate "show more" row for items that
 * LeaderboardsManager flags. getView inflates one of two layouts and caches its view lookups in a
 * ViewHolder kept as the view's tag. It then fills normal rows through getPlayersAvatars and
 * getPlayersPositions. Avatars come from the list as reordered by sortRankSummary, which can move
 * the logged user's entry, or one of their teams, to the front. The first three slots are
 * highlighted when they belong to that user or team, using the user read once in the constructor.
 */
package com.zalvara.hoopla.leaderboards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvara.hoopla.R;
import com.zalvara.hoopla.UserManager;
import com.zalvara.hoopla.datamodel.Leaderboard;
import com.zalvara.hoopla.datamodel.RankSummary;
import com.zalvara.hoopla.datamodel.User;
import com.zalvara.hoopla.datamodel.UserTeam;
import com.zalvara.hoopla.utils.BaseArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardsListAdapter extends BaseArrayAdapter<Leaderboard> {

    /**
     * Created from the context's system service in the constructor and used to inflate rows of
     * both types.
     */
    private LayoutInflater mInflater;
    /**
     * Read once when the adapter is built, so every highlight compares owner ids against this
     * user's id or team ids, even if a different user logs in later.
     */
    private User user;

    public LeaderboardsListAdapter(Context context, int textViewResourceId, ArrayList<Leaderboard> objects) {
        super(context, textViewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        user = UserManager.getInstance(getContext()).getLoggedUser();
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, so the list only hands
        // a recycled view to a row of the same type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (LeaderboardsManager.isShowMoreObject(getItem(position))) {
            return TYPE_SHOW_MORE;
        }
        return TYPE_NORMAL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int type = getItemViewType(position);
        // A recycled view already carries its ViewHolder as its tag, so findViewById runs only
        // when a view is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_NORMAL:
                    convertView = mInflater.inflate(R.layout.leaderboards_summary_item, null);
                    holder.nameTextView = (TextView) convertView.findViewById(R.id.leaderboardName);
                    holder.rank1ImageView = (ImageView) convertView.findViewById(R.id.leaderboard1stImg);
                    holder.rank2ImageView = (ImageView) convertView.findViewById(R.id.leaderboard2ndImg);
                    holder.rank3ImageView = (ImageView) convertView.findViewById(R.id.leaderboard3rdImg);
                    holder.rank4ImageView = (ImageView) convertView.findViewById(R.id.leaderboard4thImg);
                    holder.rank5ImageView = (ImageView) convertView.findViewById(R.id.leaderboard5thImg);
                    holder.rank6ImageView = (ImageView) convertView.findViewById(R.id.leaderboard6thImg);
                    holder.rank1TextView = (TextView) convertView.findViewById(R.id.leaderboard1stLabel);
                    holder.rank2TextView = (TextView) convertView.findViewById(R.id.leaderboard2ndLabel);
                    holder.rank3TextView = (TextView) convertView.findViewById(R.id.leaderboard3rdLabel);
                    holder.rank4TextView = (TextView) convertView.findViewById(R.id.leaderboard4thLabel);
                    holder.rank5TextView = (TextView) convertView.findViewById(R.id.leaderboard5thLabel);
                    holder.rank6TextView = (TextView) convertView.findViewById(R.id.leaderboard6thLabel);
                    holder.rank2HighlightedMask = (ImageView) convertView.findViewById(R.id.leaderboard2ndImgMask);
                    holder.rank3HighlightedMask = (ImageView) convertView.findViewById(R.id.leaderboard3rdImgMask);
                    holder.firstPlaceBackground = (LinearLayout) convertView.findViewById(R.id.firstPlaceBackground);
                    break;
                // Show-more rows get an empty holder, and nothing reads it later because binding
                // below runs only for normal rows.
                case TYPE_SHOW_MORE:
                    convertView = mInflater.inflate(R.layout.button_more, null);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Images and labels are rebound on every call, because a recycled view still shows the
        // previous row's content.
        if (type == TYPE_NORMAL) {
            getPlayersAvatars(holder, position);
            getPlayersPositions(holder, position);
            holder.nameTextView.setText(getItem(position).getName());
        }
        return convertView;
    }

    private void getPlayersPositions(ViewHolder holder, int position) {
        // Labels read the list in the order received, not the order sortRankSummary produces for
        // the avatars.
        List<RankSummary> ranks = getItem(position).getRanksSummary();
        if (ranks.size() != 0) {
            // Labels two to six are hidden first so a recycled row shows no stale ranks, and each
            // reappears only if the list has an entry for it; the first label is never set here.
            // Example: three entries make labels 2 and 3 visible with the ranks of entries 1 and
            // 2, while labels 4 to 6 stay hidden.
            holder.rank2TextView.setVisibility(View.INVISIBLE);
            holder.rank3TextView.setVisibility(View.INVISIBLE);
            holder.rank4TextView.setVisibility(View.INVISIBLE);
            holder.rank5TextView.setVisibility(View.INVISIBLE);
            holder.rank6TextView.setVisibility(View.INVISIBLE);
            if (ranks.size() > 1) {
                holder.rank2TextView.setText(ranks.get(1).getRank());
                holder.rank2TextView.setVisibility(View.VISIBLE);
            }
            if (ranks.size() > 2) {
                holder.rank3TextView.setText(ranks.get(2).getRank());
                holder.rank3TextView.setVisibility(View.VISIBLE);
            }
            if (ranks.size() > 3) {
                holder.rank4TextView.setText(ranks.get(3).getRank());
                holder.rank4TextView.setVisibility(View.VISIBLE);
            }
            if (ranks.size() > 4) {
                holder.rank5TextView.setText(ranks.get(4).getRank());
                holder.rank5TextView.setVisibility(View.VISIBLE);
            }
            if (ranks.size() > 5) {
                holder.rank6TextView.setText(ranks.get(5).getRank());
                holder.rank6TextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void getPlayersAvatars(ViewHolder holder, int position) {
        List<RankSummary> summary = getItem(position).getRanksSummary();
        if (summary.size() != 0) {
            // The reordered list is used only for this method's avatars and highlights and is not
            // stored back on the leaderboard.
            List<RankSummary> ranks = sortRankSummary(summary, getItem(position).getType());
            holder.rank1ImageView.setVisibility(View.INVISIBLE);
            holder.rank2ImageView.setVisibility(View.INVISIBLE);
            holder.rank3ImageView.setVisibility(View.INVISIBLE);
            holder.rank4ImageView.setVisibility(View.INVISIBLE);
            holder.rank5ImageView.setVisibility(View.INVISIBLE);
            holder.rank6ImageView.setVisibility(View.INVISIBLE);

            /* Reset the first place background before highlighting the logged user */
            holder.firstPlaceBackground.setBackgroundResource(R.color.white);

            // Both masks are cleared before any slot can turn one back on, for the same recycling
            // reason as the background reset.
            holder.rank2HighlightedMask.setVisibility(View.GONE);
            holder.rank3HighlightedMask.setVisibility(View.GONE);

            // On team boards this flag lets at most one of the top three slots be highlighted: the
            // highest one holding any of the user's teams. Example: the user has teams A and B and
            // the ranks are [B, A, C], so first place turns green and A's mask stays hidden.
            // Individual boards ignore the flag and check each slot against the user's id.
            Boolean isBestTeamSelected = false;

            if (ranks.size() > 0) {
                holder.rank1ImageView.setVisibility(View.VISIBLE);
                loadCachedImage(ranks.get(0).getOwnerAvatarURL(), holder.rank1ImageView, true, R.drawable.default_pic);
                boolean isTeam = getItem(position).getType().equals(LeaderboardsManager.TEAM);
                if (isTeam) {
                    List<UserTeam> teams = user.getTeams();
                    for (int idx = 0; idx < teams.size(); idx++) {
                        if (ranks.get(0).getOwnerId().equals(teams.get(idx).getTeamId()) && !isBestTeamSelected) {
                            holder.firstPlaceBackground.setBackgroundResource(R.color.green);
                            isBestTeamSelected = true;
                        }
                    }
                } else {
                    if (ranks.get(0).getOwnerId().equals(user.getId())) {
                        holder.firstPlaceBackground.setBackgroundResource(R.color.green);
                    }
                }
            }
            if (ranks.size() > 1) {
                holder.rank2ImageView.setVisibility(View.VISIBLE);
                loadCachedImage(ranks.get(1).getOwnerAvatarURL(), holder.rank2ImageView, true, R.drawable.default_pic);
                if (getItem(position).getType().equals(LeaderboardsManager.TEAM)) {
                    List<UserTeam> teams = user.getTeams();
                    for (int idx = 0; idx < teams.size(); idx++) {
                        if (ranks.get(1).getOwnerId().equals(teams.get(idx).getTeamId()) && !isBestTeamSelected) {
                            holder.rank2HighlightedMask.setVisibility(View.VISIBLE);
                            isBestTeamSelected = true;
                        }
                    }
                } else {
                    if (ranks.get(1).getOwnerId().equals(user.getId())) {
                        holder.rank2HighlightedMask.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (ranks.size() > 2) {
                holder.rank3ImageView.setVisibility(View.VISIBLE);
                loadCachedImage(ranks.get(2).getOwnerAvatarURL(), holder.rank3ImageView, true, R.drawable.default_pic);

                if (getItem(position).getType().equals(LeaderboardsManager.TEAM)) {
                    List<UserTeam> teams = user.getTeams();
                    for (int idx = 0; idx < teams.size(); idx++) {
                        if (ranks.get(2).getOwnerId().equals(teams.get(idx).getTeamId()) && !isBestTeamSelected) {
                            holder.rank3HighlightedMask.setVisibility(View.VISIBLE);
                            isBestTeamSelected = true;
                        }
                    }
                } else {
                    if (ranks.get(2).getOwnerId().equals(user.getId())) {
                        holder.rank3HighlightedMask.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Slots four to six only show avatars and never get a highlight.
            if (ranks.size() > 3) {
                holder.rank4ImageView.setVisibility(View.VISIBLE);
                loadCachedImage(ranks.get(3).getOwnerAvatarURL(), holder.rank4ImageView, true, R.drawable.default_pic);
            }
            if (ranks.size() > 4) {
                holder.rank5ImageView.setVisibility(View.VISIBLE);
                loadCachedImage(ranks.get(4).getOwnerAvatarURL(), holder.rank5ImageView, true, R.drawable.default_pic);
            }
            if (ranks.size() > 5) {
                holder.rank6ImageView.setVisibility(View.VISIBLE);
                loadCachedImage(ranks.get(5).getOwnerAvatarURL(), holder.rank6ImageView, true, R.drawable.default_pic);
            }
        }
    }

    // When the logged user (or one of their teams) shares first place but is not listed first,
    // moves its entry to the front of the list.
    private List<RankSummary> sortRankSummary(List<RankSummary> ranks, String type) {
        // Filled with the moved entry at index 0, followed by the remaining entries.
        List<RankSummary> sortedItems = new ArrayList<RankSummary>();
        RankSummary myRank = LeaderboardsManager.getInstance(getContext()).getLoggedUserRank(type, ranks);
        // Reordering happens only when the user's rank position is 1 and the first entry belongs
        // to another owner; otherwise the input list is returned unchanged. Example: [X rank 1, U
        // rank 1, Y rank 3], with U the user, becomes [U, X, Y].
        if (myRank.getRankPosition() == 1 && (!myRank.getOwnerId().equals(ranks.get(0).getOwnerId()))) {
            List<UserTeam> teams = user.getTeams();
            if (type.equals(LeaderboardsManager.TEAM)) {
                // Finds the earliest entry after index 0 owned by any of the user's teams. The
                // inner break stops at the first matching team, and the outer break stops at the
                // first matching entry.
                for (int pos = 1; pos < ranks.size(); pos++) {
                    for (int idx = 0; idx < user.getTeams().size(); idx++) {
                        if (ranks.get(pos).getOwnerId().equals(teams.get(idx).getTeamId())) {
                            sortedItems.add(ranks.get(pos));
                            break;
                        }
                    }
                    if (sortedItems.size() > 0) {
                        break;
                    }
                }
            } else {
                // Takes the first entry after index 0 whose owner is the user.
                for (int idx = 1; idx < ranks.size(); idx++) {
                    if (ranks.get(idx).getOwnerId().equals(user.getId())) {
                        sortedItems.add(ranks.get(idx));
                        break;
                    }
                }
            }
            // Second pass appends the remaining entries, the original first entry included, so the
            // result keeps every entry of the input.
            if (type.equals(LeaderboardsManager.TEAM)) {
                for (int pos = 0; pos < ranks.size(); pos++) {
                    // Every entry but the one moved to the front is appended once, the user's other
                    // teams included.
                    if (ranks.get(pos) != sortedItems.get(0)) {
                        sortedItems.add(ranks.get(pos));
                    }
                }
            } else {
                for (int idx = 0; idx < ranks.size(); idx++) {
                    // Entries are skipped by owner id rather than by identity, so every entry with
                    // the user's id is left out of the rest, not only the one moved to the front.
                    if (!ranks.get(idx).getOwnerId().equals(user.getId())) {
                        sortedItems.add(ranks.get(idx));
                    }
                }
            }
        } else {
            return ranks;
        }
        return sortedItems;
    }

    /**
     * Holds a normal row's view lookups and is stored as the view's tag so recycled rows skip
     * findViewById; show-more rows carry an empty one.
     */
    public static class ViewHolder {
        /**
         * Switched between white and green to mark whether the first-place entry belongs to the
         * logged user or one of their teams.
         */
        public LinearLayout firstPlaceBackground;
        public ImageView rank1ImageView;
        public ImageView rank2ImageView;
        public ImageView rank3ImageView;
        public ImageView rank4ImageView;
        public ImageView rank5ImageView;
        public ImageView rank6ImageView;
        public ImageView rank2HighlightedMask;
        public ImageView rank3HighlightedMask;
        public ImageView rank4HighlightedMask;
        public ImageView rank5HighlightedMask;
        public ImageView rank6HighlightedMask;
        public TextView rank1TextView;
        public TextView rank2TextView;
        public TextView rank3TextView;
        public TextView rank4TextView;
        public TextView rank5TextView;
        public TextView rank6TextView;
        public TextView nameTextView;
    }

}
