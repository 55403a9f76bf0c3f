/*
 * Exposes a PageEditController to a ListView: counts, items, ids, view types and enabled state are
 * delegated to it, and the controller builds or refreshes the rows. The controller reports changes
 * through the listener registered here, either for the whole list or for one row.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class PageEditListAdapter extends BaseAdapter implements PageEditController.DataChangedListener {
	
	private LayoutInflater mInflater;
	private final PageEditController mController;
	private final ListView mListView;
	
	public PageEditListAdapter(Context context, PageEditController controller, ListView listView)
	{
		mController = controller;
		mController.setOnDataChangedListener(this);
		mInflater = LayoutInflater.from(context);
		
		// The listener is registered before loading and mListView is set after it, so a one-row
		// callback made during the load finds it null and is ignored.
		mController.loadPageData();
		
		mListView = listView;
	}
	
	public int getCount() {
		return mController.getCount();
	}

	public Object getItem(int position) {
		return mController.getItem(position);
	}

	public int getItemViewType(int position) {
		return mController.getItemViewType(position);
	}
	
	public int getViewTypeCount() {
		return mController.getViewTypeCount();
	}

	public long getItemId(int position) {
		return mController.getItemId(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View result;
		
		// With no recycled view the controller builds one; otherwise it rewrites the given view in
		// place.
		if(convertView == null) {
			result = mController.createView(position, mInflater, parent);
		}
		else {
			mController.updateView(position, convertView, parent);
			result = convertView;
		}

		return result;
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isEnabled(int position) {
		return mController.isEnabled(position);
	}

	public void onDataChanged() {
		notifyDataSetChanged();
	}
	
	public void onDataChanged(int index) {
		if (mListView != null) {
			final int firstVisible = mListView.getFirstVisiblePosition();
			final int lastVisible = mListView.getLastVisiblePosition();
			
			if (index >= firstVisible && index <= lastVisible)
			{
				// Children are numbered from the first visible row: with rows 10 to 15 on screen,
				// index 12 is child 2. Off-screen rows are skipped and drawn fresh when scrolled
				// in.
				View oldView = mListView.getChildAt(index - firstVisible);
				getView(index, oldView, mListView);
			}
		}
	}
}
