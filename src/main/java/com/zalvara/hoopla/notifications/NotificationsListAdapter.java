/*
 * Renders notification rows for the list in two layouts: a summary row with avatar, owner name,
 * headline and relative age, and a show-more button for the placeholder item that paging appends.
 * Rows are recycled through a view holder stored in each view's tag. A recycled summary row is
 * blanked before it is filled, so stale text or an old avatar never shows while the new image
 * loads.
 */
package com.zalvara.hoopla.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvara.hoopla.R;
import com.zalvara.hoopla.datamodel.Notification;
import com.zalvara.hoopla.leaderboards.LeaderboardsManager;
import com.zalvara.hoopla.utils.BaseArrayAdapter;
import com.zalvara.hoopla.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class NotificationsListAdapter extends BaseArrayAdapter<Notification> {

    private static final String TAG = NotificationsListAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private int index;
    private int top;
    private int CurrentStatus = 0;

    public NotificationsListAdapter(Context context, int textViewResourceId, ArrayList<Notification> items) {
        super(context, textViewResourceId, items);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getCurrentStatus() {
        return CurrentStatus;
    }

    public void setCurrentStatus(int currentStatus) {
        CurrentStatus = currentStatus;
    }

    /**
     * Must cover the two values getItemViewType returns, so the ListView only recycles a view into
     * a row of the same kind.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The placeholder row is recognised by LeaderboardsManager.isShowMoreObject.
        if (LeaderboardsManager.isShowMoreObject(getItem(position)))
            return TYPE_SHOW_MORE;
        else
            return TYPE_NORMAL;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationsViewHolder notificationsViewHolder;
        int viewType = getItemViewType(position);
        // Show-more rows still get an empty holder as their tag. Only summary rows have the
        // holder's fields set, and only summary rows are filled below.
        if (convertView == null) {
            notificationsViewHolder = new NotificationsViewHolder();
            switch (viewType) {
                case TYPE_NORMAL:
                    convertView = mInflater.inflate(R.layout.item_notification_summary, null);
                    notificationsViewHolder.playerNameTextView = (TextView) convertView.findViewById(R.id.playerNameTextView);
                    notificationsViewHolder.playerAvatarImageView = (ImageView) convertView.findViewById(R.id.playerAvatarImageView);
                    notificationsViewHolder.headlineTextView = (TextView) convertView.findViewById(R.id.notificationHeadlineTextView);
                    notificationsViewHolder.timeLeftTextView = (TextView) convertView.findViewById(R.id.timeLeftTextView);
                    break;
                case TYPE_SHOW_MORE:
                    convertView = mInflater.inflate(R.layout.button_more, null);
                    break;
            }
            convertView.setTag(notificationsViewHolder);
        } else {
            notificationsViewHolder = (NotificationsViewHolder) convertView.getTag();
        }
        //fill data
        if (viewType == TYPE_NORMAL) {
            Notification notification = getItem(position);
            cleanCell(notificationsViewHolder);
            fillCell(notificationsViewHolder, notification);
        }

        return convertView;
    }

    private void cleanCell(NotificationsViewHolder notificationsViewHolder) {
        notificationsViewHolder.playerAvatarImageView.setImageResource(R.drawable.default_pic);
        notificationsViewHolder.playerNameTextView.setText("");
        notificationsViewHolder.headlineTextView.setText("");
        notificationsViewHolder.timeLeftTextView.setText("");
    }

    private void fillCell(NotificationsViewHolder notificationsViewHolder, Notification notification) {
        Date now = new Date();
        // The age is the whole-minute difference between now and createAt, as returned by
        // Utils.getMinsDifferenceFromDate.
        int minsSinceNotified = Utils.getMinsDifferenceFromDate(now, notification.getCreateAt());

        loadCachedImage(notification.getOwnerAvatarURL(), notificationsViewHolder.playerAvatarImageView, false, R.drawable.default_pic);
        notificationsViewHolder.playerNameTextView.setText(notification.getOwnerName());
        notificationsViewHolder.headlineTextView.setText(notification.getHeadline());
        notificationsViewHolder.timeLeftTextView.setText(timeSinceNotified(minsSinceNotified));
    }

    /**
     * Picks a count and a unit string. Zero or fewer minutes give just_now alone. 1 gives "1 "
     * plus minute_ago, 2 to 59 give minutes, 60 to 119 give one hour, 120 to 1439 give whole
     * hours, 1440 to 2879 give one day, and anything larger gives whole days. For 150 minutes,
     * hours is 2, so the text is "2 " plus hours_ago. For 3000 minutes, hours is 50 and days is 2,
     * so the text is "2 " plus days_ago.
     */
    private String timeSinceNotified(int mins) {

        int hours = (mins / 60);
        int days = (hours / 24);
        String timeSinceToReturn;

        if (mins <= 0) {
            timeSinceToReturn = getContext().getResources().getString(R.string.just_now);
        } else if (mins == 1) {
            timeSinceToReturn = getContext().getResources().getString(R.string.minute_ago);
        } else if (hours == 1) {
            mins = (mins / 60);
            timeSinceToReturn = getContext().getResources().getString(R.string.hour_ago);
        } else if (hours > 1 && mins <= 1439) {
            mins = hours;
            timeSinceToReturn = getContext().getResources().getString(R.string.hours_ago);
        } else if (days == 1) {
            mins = days;
            timeSinceToReturn = getContext().getResources().getString(R.string.day_ago);
        } else if (days > 1) {
            mins = days;
            timeSinceToReturn = getContext().getResources().getString(R.string.days_ago);
        } else {
            timeSinceToReturn = getContext().getResources().getString(R.string.minutes_ago);
        }


        String totalTimeResult;
        // The count is left off only when mins is 0 or below, which happens only in the just_now
        // case.
        if (mins <= 0) {
            totalTimeResult = timeSinceToReturn;
        } else {
            totalTimeResult = String.valueOf(mins) + " " + timeSinceToReturn;
        }

        return totalTimeResult;
    }

    /**
     * Holds the summary row's views; the fields stay null in the holder attached to show-more
     * rows.
     */
    static public class NotificationsViewHolder {
        public TextView playerNameTextView;
        public TextView headlineTextView;
        public ImageView playerAvatarImageView;
        public TextView timeLeftTextView;
    }
}
