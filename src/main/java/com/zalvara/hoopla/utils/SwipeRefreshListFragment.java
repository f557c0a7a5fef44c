package com.zalvara.hoopla.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zalvara.hoopla.R;

/**
 * A ListFragment whose content (a layout holding @android:id/list) is wrapped in a
 * SwipeRefreshLayout, so the list can be pulled down to refresh. Subclasses inflate their layout
 * and hand it to onCreateView(View, ViewGroup, Bundle), returning its result.
 */
public class SwipeRefreshListFragment extends ListFragment {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mLastListView;

    /**
     * Wraps the given layout in a SwipeRefreshLayout and returns the wrapper, which becomes the
     * fragment's view.
     */
    public View onCreateView(View layout, ViewGroup container, Bundle savedInstanceState) {
        // Callers must run this before setOnRefreshListener or setRefreshing, which use the layout
        // field without a null check.
        mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(layout.getContext());
        mSwipeRefreshLayout.addView(layout,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The wrapper fills its container, like the layout it wraps.
        mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Takes color resource ids, and the spinner cycles through the four.
        mSwipeRefreshLayout.setColorScheme(R.color.orange, R.color.green, R.color.dark_green, R.color.dark_grey);
        return mSwipeRefreshLayout;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * FragmentTabHost destroys the view of a tab's fragment when another tab is chosen, while the
     * fragment's sync callbacks may still arrive and update its list. Those updates then go to the
     * list of the destroyed view (no longer shown) instead of failing; a new view gets a new list.
     */
    @Override
    public ListView getListView() {
        // getView() is null once the tab's view is destroyed.
        if (getView() == null && mLastListView != null) {
            return mLastListView;
        }
        // While a view exists, the list is looked up again each time, so a newly created view
        // replaces the cached list.
        mLastListView = super.getListView();
        return mLastListView;
    }

    /**
     * The SwipeRefreshLayout's own child is the whole layout, which never scrolls; the pull must
     * start only when the fragment's list is at its top.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            View list = findViewById(android.R.id.list);
            // A missing or hidden list, for example with an empty view shown instead, counts as at
            // the top, so the pull still works.
            if (list == null || list.getVisibility() != View.VISIBLE) {
                return false;
            }
            if (list instanceof AbsListView) {
                AbsListView listView = (AbsListView) list;
                // An empty list is at the top. Otherwise it can scroll up when the first row is
                // not item 0, or when item 0's top (say -5) is above the top padding (say 0).
                return listView.getChildCount() > 0
                        && (listView.getFirstVisiblePosition() > 0
                        || listView.getChildAt(0).getTop() < listView.getPaddingTop());
            }
            // -1 asks about scrolling upward.
            return ViewCompat.canScrollVertically(list, -1);
        }
    }
}
