package com.dalledor.apps.iform.core.map;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.map.ZCDataRecordsLayer.LocationFavor;
import com.dalledor.apps.iform.core.map.ZCDataRecordsLayer.LocationFavorList;
import com.dalledor.apps.iform.core.util.RearrangeableListView;
import com.dalledor.apps.iform.core.util.ZLog;

/**
 * User can sort and choose the favor of the location data records layer
 * by the following dialog
 */
public class FavorDialog extends Dialog implements RearrangeableListView.RearrangeListener 
{
	public interface OnConfirmFavorClickListener
	{
		public void onConfirmFavorClick(FavorDialog dialog, LocationFavorList favor);
	}
	
	
	private ListView mCheckbox = null;
	private RearrangeableListView mListView = null;
	private ArrayAdapter mAdapter = null;
	private OnConfirmFavorClickListener mListener = null;
	
	/**
	 * Create the dialog with the list of location favors
	 * @param context
	 * @param favor - the favors in the list order
	 */
	public FavorDialog(Context context, LocationFavorList favor)
	{
		super(context);
		
		// Window is without title and can be closed by touching anywhere outside the dialog
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);

		// Inflate the layout
		setContentView(R.layout.map_favor);
		
		// Initialize the favor list
		mListView = (RearrangeableListView)findViewById(R.id.map_favor_list);
		// The adapter works directly on the favor list that was passed in. Reordering therefore
		// changes the caller's list before confirm is pressed.
		mAdapter = new ArrayAdapter<LocationFavor>(context, 
			android.R.layout.simple_list_item_1, favor);
		mListView.setAdapter(mAdapter);
		mListView.setRearrangeEnabled(true);
		mListView.setRearrangeListener(this);
		
		// Initialize checkbox - 
		// "top only"
		mCheckbox = (ListView)findViewById(R.id.map_favor_checkbox);
		// A one-row multiple-choice list stands in for a checkbox. Row 0 is the "top only" flag,
		// both when it is set here and when it is read on confirm.
		String[] items = { 
			context.getResources().getString(R.string.map_favor_top_only) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 
			android.R.layout.simple_list_item_multiple_choice, items);
		mCheckbox.setAdapter(adapter);
		if (favor.isFirstFavorOnly())
		{
			mCheckbox.setItemChecked(0, true);
		}
		
		// Initialize the confirm button
		ImageView btnApply = (ImageView)findViewById(R.id.map_dialog_confirm_button);
		btnApply.setClickable(true);
		btnApply.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onConfirmFavorClick(v);
				}
			});
		
		// Colorize the layout
		try
		{
			findViewById(R.id.titlebar).setBackgroundColor(ZCCompanyInfo.getSharedCompanyInfo().getBaseColorInt());
			int color = ZCCompanyInfo.getSharedCompanyInfo().getTopTextColorInt();
			TextView titleText = (TextView)findViewById(R.id.map_favor_title);
			titleText.setTextColor(color);
			// mutate() gives this icon its own state, so the tint does not spread to other uses of
			// action_bar_tick.
			Drawable icon = context.getResources().getDrawable(R.drawable.action_bar_tick).mutate();
			icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			btnApply.setImageDrawable(icon);
		}
		catch (Exception err)
		{
			// To avoid crash, ZCCompanyInfo.getSharedCompanyInfo() may return null
		}
	}
	
	/**
	 * This method is called when user picks the item
	 */
	@Override
	public void onGrab(int index)
	{
		ZLog.d(FavorDialog.class.getSimpleName(), "Item: " + index + " grabbed");
	}

	/**
	 * When user move the item, it's reflected immediately in the list
	 */
	@Override
	public boolean onRearrangeRequested(int from, int to)
	{
		boolean ret = false;
		
		// Only the target index is range-checked. Returning false rejects a drop outside the list.
		// Example: with 3 items, moving 0 to 2 removes the item, leaving 2, then inserts it at
		// index 2, which is the end.
		if (to >= 0 && to < mAdapter.getCount())
		{
			ZLog.d(FavorDialog.class.getSimpleName(), "From index: " + from + " to index: " + to);
			
			LocationFavor item = (LocationFavor)mAdapter.getItem(from);
			// The item is removed before it is inserted, so "to" is an index into the shortened
			// list.
			mAdapter.remove(item);
			mAdapter.insert(item, to);
			mAdapter.notifyDataSetChanged();
			
			ret = true;
		}
		
		return ret;
	}

	/**
	 * This method is called when user drops the item
	 */
	@Override
	public void onDrop()
	{
		ZLog.d(FavorDialog.class.getSimpleName(), "Item dropped");
	}
	
	public void setOnConfirmFavorClickListener(OnConfirmFavorClickListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * User clicks on the confirmation button; the sorted favors are passed to the listener
	 */
	public void onConfirmFavorClick(View view)
	{
		// A fresh list is built in the current adapter order, and the checkbox state is copied
		// onto it. Nothing happens without a listener. This method never dismisses the dialog;
		// that is left to the listener.
		int count = 0;
		
		if (mListener != null)
		{
			count = mAdapter.getCount();
			
			LocationFavorList list = new LocationFavorList();
			for (int i=0; i<count; i++)
			{
				list.add((LocationFavor)mAdapter.getItem(i));
			}
			
			boolean firstOnly = false;
			SparseBooleanArray checked = mCheckbox.getCheckedItemPositions();
			if (checked.get(0))
			{
				firstOnly = true;
			}
			list.setFirstFavorOnly(firstOnly);
			
			mListener.onConfirmFavorClick(this, list);
		}
	}

}
